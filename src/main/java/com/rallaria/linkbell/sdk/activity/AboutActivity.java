/*
 * Builds the About screen, which shows the app name, the version and a list of actions (rate,
 * share, privacy policy) whose contents depend on LinkBellSdkConfig.OEM_VENDOR. onCreate fills
 * mAboutSettingList, wraps it in the inner adapter and installs a click listener. Each row's
 * settingId is returned as its item id, and the listener dispatches on that id rather than on the
 * row position. The share action opens a dialog holding a QR code for the app's store page. Its
 * two buttons write either that QR image or a copy of the installed APK to a cache folder and hand
 * the file to other apps through a FileProvider URI.
 */
package com.rallaria.linkbell.sdk.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.baoyz.swipemenulistview.BaseSwipListAdapter;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ImmersionBarUtil;
import com.rallaria.linkbell.sdk.util.Paths;
import com.rallaria.linkbell.sdk.util.QRCodeCreater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Screen is closed by swiping back (via the base class) or by the toolbar's up arrow, which
 * onOptionsItemSelected maps to finish().
 */
public class AboutActivity extends SwipeBackBaseActivity {

    private Toolbar mToolbar;
    private TextView mVersionName;
    private TextView mTvProductName;
    private ListView mSettingListView;

    /**
     * Adapter and backing list share one list instance, so the list must be complete before the
     * adapter is attached in onCreate.
     */
    private AboutSettingListAdapter mAdpater;
    private List<AboutSettingItemInfo> mAboutSettingList = new ArrayList<>();

    /**
     * List adapter over AboutSettingItemInfo rows that only renders each row's name text; click
     * behaviour lives in mOnItemClickListener, keyed by the id from getItemId.
     */
    public class AboutSettingListAdapter extends BaseSwipListAdapter {
        private Context mContext;
        private List<AboutSettingItemInfo> mSettingList;

        /**
         * Keeps the caller's list by reference, not a copy, so later changes to it show up on the
         * next layout pass.
         */
        AboutSettingListAdapter(Context context, List<AboutSettingItemInfo> list) {
            mContext = context;
            mSettingList = list;
        }

        @Override
        public int getCount() {
            return mSettingList.size();
        }

        @Override
        public Object getItem(int position) {
            return mSettingList.get(position);
        }

        /**
         * Returns the fixed settingId, not the position, because rows are skipped per vendor: with
         * rate and privacy shown but share omitted, the privacy row would sit at position 1 yet
         * report id 2.
         */
        @Override
        public long getItemId(int position) {
            return mSettingList.get(position).settingId;
        }

        /**
         * Reuses convertView when given and finds its TextView through the holder stored in the
         * tag, so findViewById runs only once per inflated row.
         */
        @Override
        public View getView(int pos, View convertView, ViewGroup arg2) {
            View view = convertView;
            AboutSettingListItemHolder holder;
            if (view == null) {
                holder = new AboutSettingListItemHolder();
                view = (LayoutInflater.from(mContext)).inflate(R.layout.about_setting_list_item, null);
                holder.setting = (TextView) view
                        .findViewById(R.id.tv_doorbell_setting_item_name);

                view.setTag(holder);
            } else {
                holder = (AboutSettingListItemHolder) view.getTag();
            }
            // A settingNameRes of -1 skips setText, so a recycled row would keep the text of
            // whatever row it showed before.
            if (mSettingList.get(pos).settingNameRes!=-1)
                holder.setting.setText(mSettingList.get(pos).settingNameRes);

            return view;
        }

        /**
         * Per-row cache of the name view, stored in the row's tag.
         */
        private class AboutSettingListItemHolder {
            public TextView setting;
       }
    }


    /**
     * One row of the About list: a string resource for its label and one of the three
     * ABOUT_SETTING_ID_* values that the click listener compares against.
     */
    public class AboutSettingItemInfo{
        static final int ABOUT_SETTING_ID_RATE_APP = 0;
        static final int ABOUT_SETTING_ID_SHARE_APP = 1;
        static final int ABOUT_SETTING_ID_PRIVACY_POLICY = 2;
        int settingNameRes;
        int settingId;

    }

    private TextView mTvProductNameTwo;
    private TextView mTxBestHomePolicyContext;

    private TextView mTxCopyright;
    private TextView mToolbarTitle;

    /**
     * Answers the base class's hook with false; what that controls is decided in the base class.
     */
    @Override
    protected boolean isShowWhiteBar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before ImmersionBarUtil.setTopBar and before the findViewById
        // calls, which look up views inside it.
        setContentView(R.layout.activity_about);
        ImmersionBarUtil.setTopBar(this, R.id.activity_about_top_view);

        mToolbar = findViewById(R.id.toolbar);
        mVersionName = findViewById(R.id.tv_app_version);
        mTvProductName = findViewById(R.id.tv_about_linkbell_name);
        mSettingListView = findViewById(R.id.lv_about_settings);
        mTvProductNameTwo = findViewById(R.id.tv_about_linkbell_name_two);
        mTxBestHomePolicyContext = findViewById(R.id.tx_best_home_bottom_policy_context);
        mTxCopyright = findViewById(R.id.tv_about_copyright);
        mToolbarTitle=findViewById(R.id.toolbar_title);

        // The toolbar's own title is blanked so only the separate mToolbarTitle text view shows
        // the screen title.
        mToolbar.setTitle("");
        mToolbarTitle.setText(R.string.drawer_menu_name_about);
        // setSupportActionBar must run before getSupportActionBar can return non-null; the up
        // arrow it enables arrives as android.R.id.home.
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        mTvProductName.setText(Paths.getAppName(this));
        mTvProductNameTwo.setText(R.string.about_linkbell_mini_smarthome);
        // Any vendor other than VENDOR_NONE hides both product-name lines.
        if (!LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_NONE)) {
            mTvProductName.setVisibility(View.GONE);
            mTvProductNameTwo.setVisibility(View.GONE);
        }
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_BESTHOME)) {
            mTxBestHomePolicyContext.setVisibility(View.VISIBLE);
            mTxCopyright.setVisibility(View.INVISIBLE);

            // Locates the first occurrence of the clickable phrase inside the full text; if the
            // full text were "Read the privacy policy" and the phrase "privacy policy",
            // startPosition would be 9 and the span would cover 9 to 23.
            String completeText = mTxBestHomePolicyContext.getText().toString();
            String onClickText = getString(R.string.best_home_privacy_policy_message_onclick);
            int startPosition = completeText.indexOf(onClickText);
            SpannableString spString = new SpannableString(completeText);
            // When the phrase is absent (indexOf gives -1), the text is left as laid out, with no
            // link.
            if (startPosition != -1) {
                spString.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        Intent intent = new Intent(AboutActivity.this, PrivacyPolicyActivity.class);
                        startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        super.updateDrawState(ds);
                        // Draws the link in the app's colour with no underline instead of the
                        // default link style.
                        ds.setColor(AboutActivity.this.getResources().getColor(R.color.CircleProgressView_text_Color));
                        ds.setUnderlineText(false);
                    }
                }, startPosition, startPosition + onClickText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                mTxBestHomePolicyContext.setText(spString);
                // Without LinkMovementMethod the TextView would not pass taps to the
                // ClickableSpan.
                mTxBestHomePolicyContext.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        PackageManager mPackageManager = getPackageManager();
        try {
            // On NameNotFoundException the version view keeps the text from the layout, and the
            // rest of onCreate still runs.
            PackageInfo info = mPackageManager.getPackageInfo(getPackageName(), 0);
            mVersionName.setText(
                    String.format(Locale.getDefault(), "Version:%s", info.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The rate row is added for every vendor and is always first.
        AboutSettingItemInfo rateAppItem = new AboutSettingItemInfo();
        rateAppItem.settingNameRes = R.string.about_page_evaluate;
        rateAppItem.settingId = AboutSettingItemInfo.ABOUT_SETTING_ID_RATE_APP;
        mAboutSettingList.add(rateAppItem);

        // The share row is left out only for VENDOR_THINK_PROTECTION.
        if (!LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_THINK_PROTECTION)) {
            AboutSettingItemInfo shareAppItem = new AboutSettingItemInfo();
            shareAppItem.settingNameRes = R.string.about_page_share_app;
            shareAppItem.settingId = AboutSettingItemInfo.ABOUT_SETTING_ID_SHARE_APP;
            mAboutSettingList.add(shareAppItem);


        }

        // The privacy policy row appears only for these four vendors; all others get no such row.
        if (LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_NONE)
                || LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_SAFE2HOME)
                || LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_METZLER)
                || LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_BESTHOME)

        ){
            AboutSettingItemInfo privacyPolicyItem = new AboutSettingItemInfo();
            privacyPolicyItem.settingNameRes = R.string.about_privacy_policy;
            privacyPolicyItem.settingId = AboutSettingItemInfo.ABOUT_SETTING_ID_PRIVACY_POLICY;
            mAboutSettingList.add(privacyPolicyItem);
        }

        // Built only after all rows are added, since the adapter reads the same list.
        mAdpater = new AboutSettingListAdapter(this, mAboutSettingList);
        mSettingListView.setAdapter(mAdpater);
        mSettingListView.setOnItemClickListener(mOnItemClickListener);
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Branches compare the row id from AboutSettingListAdapter.getItemId, so the order of
            // rows does not matter here.
            if(id == AboutSettingItemInfo.ABOUT_SETTING_ID_RATE_APP){
                try {
                    // Opens the store app via a market: URI; if no app handles it, startActivity
                    // throws ActivityNotFoundException, which the catch absorbs so nothing
                    // happens.
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if(id==AboutSettingItemInfo.ABOUT_SETTING_ID_SHARE_APP){

                // Dialog content comes entirely from the app_qrcode_share layout; the builder only
                // supplies the style.
                final AlertDialog.Builder normalDialog = new AlertDialog.Builder(AboutActivity.this,R.style.CustomAlertDialogStyle);
                LayoutInflater  inflater =(LayoutInflater)AboutActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // If no inflater is returned, the share row does nothing.
                if (inflater != null) {
                    View dialogView = inflater.inflate(R.layout.app_qrcode_share,null);
                    TextView tvAppQRcodeShareTitle = dialogView.findViewById(R.id.tv_app_qrcode_share_title);
                    ImageView ivQRcode = dialogView.findViewById(R.id.app_qrcode_share_qrcode);
                    Button btnAppQRcode = dialogView.findViewById(R.id.btn_app_share_qrcode);
                    Button btnApk = dialogView.findViewById(R.id.btn_app_share_apk);
                    ImageView ivCloseBtn = dialogView.findViewById(R.id.iv_app_qrcode_dialog_close);
                    ivCloseBtn.setVisibility(View.VISIBLE);
                    tvAppQRcodeShareTitle.setText(R.string.about_page_qr_share);
                    normalDialog.setView(dialogView);
                    // show() returns the live dialog, kept so the close icon can dismiss it.
                    final AlertDialog mDialog = normalDialog.show();
                    ivCloseBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mDialog.dismiss();
                        }
                    });
                    // Encodes the store web page for this package name with the launcher icon as
                    // logo; the result may be null, which the QR share button checks before using
                    // it.
                    final Bitmap bitmap = QRCodeCreater.createQRCodeWithLogo("https://play.google.com/store/apps/details?id="+getPackageName(), 500, QRCodeCreater.getResourceBitmap(AboutActivity.this,R.mipmap.ic_launcher));
                    ivQRcode.setImageBitmap(bitmap);

                    btnAppQRcode.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (bitmap == null) {
                                return;
                            }
                            // Folder comes from Paths.getCacheDirectory with argument 1; the APK
                            // copy uses argument 4.
                            final String dir = Paths.getCacheDirectory(AboutActivity.this, 1);
                            File folder = new File(dir);
                            // Sharing goes ahead only if the folder already exists or mkdirs
                            // creates it with its parents.
                            if (folder.exists() || folder.mkdirs()) {
                                // The file name is the app name plus .jpg, so each share
                                // overwrites the previous image.
                                final File file = new File(folder, Paths.getAppName(AboutActivity.this) + ".jpg");

                                try (FileOutputStream fos = new FileOutputStream(file)) {
                                    // JPEG at quality 100; if compress returns false no share
                                    // intent is sent.
                                    boolean success = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                    fos.flush();
                                    fos.close();

                                    if (success) {
                                        final Intent intent = new Intent(Intent.ACTION_SEND);
                                        intent.setType("image/jpg");
                                        // The read grant lets the receiving app open the content
                                        // URI without access to the app's files.
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        // The authority is the package name plus ".provider" and
                                        // must match a FileProvider declared under that name whose
                                        // paths include the cache folder.
                                        intent.putExtra(Intent.EXTRA_STREAM,
                                                FileProvider.getUriForFile(
                                                        AboutActivity.this, getPackageName() + ".provider", file));
                                        // A chooser lets the user pick the target app each time.
                                        startActivity(Intent.createChooser(intent, getString(R.string.qr_share_title)));
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

                    // Shares the installed APK by copying it to the cache, then sending it.
                    btnApk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ApplicationInfo app;
                            List<PackageInfo>  packages ;
                            PackageInfo info0 ;
                            PackageManager pm = getPackageManager();
                            if (pm != null) {
                                // Scans all installed packages for this app's own entry; its
                                // sourceDir is the path of the installed APK file.
                                packages = pm.getInstalledPackages(0);
                                for(int i = 0;i< packages.size();i++){
                                    info0 = packages.get(i);
                                    app = info0.applicationInfo;
                                    String pkname = app.packageName;
                                    if(pkname.equals(getPackageName())){
                                        File apkFile = new File(app.sourceDir);
                                        // The target path is the cache directory string joined
                                        // directly to the app name plus .apk; mkdirs on the parent
                                        // makes sure the folder exists before the output stream
                                        // opens.
                                        File newAppFile = new File(Paths.getCacheDirectory(AboutActivity.this, 4) + Paths.getAppName(AboutActivity.this) + ".apk");
                                        newAppFile.getParentFile().mkdirs();
                                        try (InputStream fis = new FileInputStream(apkFile);
                                             FileOutputStream fos = new FileOutputStream(newAppFile)) {
                                            // Copies in 1024-byte chunks until read returns -1 at
                                            // end of file, writing only the len bytes actually
                                            // read each time.
                                            byte[] buf = new byte[1024];
                                            int len;
                                            while((len=fis.read(buf))!=-1){
                                                fos.write(buf, 0, len);
                                            }
                                            fos.flush();
                                            fos.close();
                                            fis.close();
                                            Intent  intent = new Intent();
                                            intent.setAction(Intent.ACTION_SEND);
                                            // The wildcard MIME type lets any app that accepts a
                                            // stream be offered as target; the intent is started
                                            // directly, without a chooser.
                                            intent.setType("*/*");
                                            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                                                    AboutActivity.this, getPackageName() + ".provider", newAppFile));
                                            startActivity(intent);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    });

                }
            }else if(id==AboutSettingItemInfo.ABOUT_SETTING_ID_PRIVACY_POLICY){
                // The same PrivacyPolicyActivity is opened by the in-text link shown for
                // VENDOR_BESTHOME.
                Intent intent = new Intent(AboutActivity.this,PrivacyPolicyActivity.class);
                startActivity(intent);
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen; super is still called so other menu ids get default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


}
