/*
 * Supplies a two-page guide to a ViewPager. Page 0 shows an image with the first title and
 * content. Page 1 hides the image and shows a row of five phone-brand options with the second
 * title and content. Each page is inflated fresh in instantiateItem, added to the container, and
 * returned as its own key object. That lets isViewFromObject compare by identity and destroyItem
 * remove the page directly. The adapter is also the click listener for the brand views, and
 * onClick opens AppPushPhoneSetting with the brand's display string and an integer type code.
 */
package com.rallaria.linkbell.sdk.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.activity.AppPushPhoneSetting;

public class AppPushGuideViewPagerAdapter extends PagerAdapter implements View.OnClickListener {

    private Context mContext;

    public AppPushGuideViewPagerAdapter(Context cont) {
        mContext = cont;
    }

    @Override
    public int getCount() {
        // The page count is fixed at two, and instantiateItem renders every position other than 0
        // as the second page.
        return 2;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object arg1) {
        // Identity comparison works because instantiateItem returns the inflated view itself as
        // the page key.
        return view == arg1;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The view is inflated with no parent and attached by the addView call at the end of this
        // method.
        View view = View.inflate(mContext, R.layout.item_app_push_guide_viewpager, null);
        ImageView imageview = (ImageView) view.findViewById(R.id.app_push_guide_adapter_iv);
        LinearLayout phoneSetting = (LinearLayout) view.findViewById(R.id.app_push_guide_adapter_ll_phone_setting);
        TextView samSung = (TextView) view.findViewById(R.id.app_push_guide_adapter_tx_samSung);
        TextView huaWei = (TextView) view.findViewById(R.id.app_push_guide_adapter_tx_huaWei);
        TextView xiaoMi = (TextView) view.findViewById(R.id.app_push_guide_adapter_tx_XiaoMi);
        TextView vivo = (TextView) view.findViewById(R.id.app_push_guide_adapter_tx_vivo);
        TextView oppo = (TextView) view.findViewById(R.id.app_push_guide_adapter_tx_oppo);
        TextView tx_title = (TextView) view.findViewById(R.id.app_push_guide_adapter_tx_title);
        TextView tx_content = (TextView) view.findViewById(R.id.app_push_guide_adapter_tx_content);

        if (position == 0) {
            phoneSetting.setVisibility(View.GONE);
            imageview.setVisibility(View.VISIBLE);
            tx_title.setText(mContext.getString(R.string.view_pager_adapter_one_title));
            tx_content.setText(mContext.getString(R.string.view_pager_adapter_one_content));
        } else {
            phoneSetting.setVisibility(View.VISIBLE);
            imageview.setVisibility(View.GONE);
            tx_title.setText(mContext.getString(R.string.view_pager_adapter_two_title));
            tx_content.setText(mContext.getString(R.string.view_pager_adapter_two_content));
        }
        // Listeners are set on both pages, but the brand row is GONE on page 0, so brand clicks
        // can only come from page 1.
        samSung.setOnClickListener(this);
        huaWei.setOnClickListener(this);
        xiaoMi.setOnClickListener(this);
        vivo.setOnClickListener(this);
        oppo.setOnClickListener(this);
        // The view must be in the container before it is returned, and destroyItem later removes
        // it by casting the same key back to a View.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public void onClick(View v) {
        // The branch is chosen by view id, and a click from any other id does nothing. Each branch
        // sends a "Phone" string and a "PhoneType" integer. The vivo branch sends 5 and the oppo
        // branch sends 4, so the codes do not follow the order of the branches.
        if (v.getId() == R.id.app_push_guide_adapter_tx_samSung) {
            Intent intent = new Intent(mContext, AppPushPhoneSetting.class);
            intent.putExtra("Phone", mContext.getString(R.string.samsung_phone));
            intent.putExtra("PhoneType", 1);
            mContext.startActivity(intent);

        } else if (v.getId() == R.id.app_push_guide_adapter_tx_huaWei) {
            Intent intent = new Intent(mContext, AppPushPhoneSetting.class);
            intent.putExtra("Phone", mContext.getString(R.string.HUAWEI_phone));
            intent.putExtra("PhoneType", 2);
            mContext.startActivity(intent);

        } else if (v.getId() == R.id.app_push_guide_adapter_tx_XiaoMi) {
            Intent intent = new Intent(mContext, AppPushPhoneSetting.class);
            intent.putExtra("Phone", mContext.getString(R.string.XiaoMi_phone));
            intent.putExtra("PhoneType", 3);
            mContext.startActivity(intent);

        } else if (v.getId() == R.id.app_push_guide_adapter_tx_vivo) {
            Intent intent = new Intent(mContext, AppPushPhoneSetting.class);
            intent.putExtra("Phone", mContext.getString(R.string.VIVO_phone));
            intent.putExtra("PhoneType", 5);
            mContext.startActivity(intent);

        } else if (v.getId() == R.id.app_push_guide_adapter_tx_oppo) {
            Intent intent = new Intent(mContext, AppPushPhoneSetting.class);
            intent.putExtra("Phone", mContext.getString(R.string.OPPO_phone));
            intent.putExtra("PhoneType", 4);
            mContext.startActivity(intent);

        }
    }
}
