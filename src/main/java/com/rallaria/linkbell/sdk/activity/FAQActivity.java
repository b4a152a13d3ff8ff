/*
 * Lists FAQ titles and opens FAQWebViewActivity with the chosen title and the name of an HTML
 * page. getFAQList fills mFAQList before the adapter is created. When OEM_VENDOR equals
 * VENDOR_SAFE2HOME it adds nine fixed German titles; otherwise it adds five titles from string
 * resources. The click handler turns the row position back into a page name, so the order in which
 * getFAQList adds titles is what links each title to its page.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.SettingListAdapter;
import com.rallaria.linkbell.sdk.model.SettingItemInfo;

import java.util.ArrayList;
import java.util.List;

public class FAQActivity extends SwipeBackBaseActivity {

    private Toolbar mToolbar;

    private ListView mListView;
    private SettingListAdapter mFAQListAdapter;
    /**
     * Shared by the adapter and the click handler, which reads it by the clicked row position.
     */
    private List<SettingItemInfo> mFAQList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_faq);

        mToolbar = findViewById(R.id.toolbar);
        mListView = findViewById(R.id.lv_faqs);

        mToolbar.setTitle(R.string.drawer_menu_name_faq);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Filled before the adapter is built, so the list passed to it already holds every row.
        getFAQList();

        mFAQListAdapter = new SettingListAdapter(this, mFAQList, false);
        mListView.setAdapter(mFAQListAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);
    }

    /**
     * Appends without clearing, so it relies on onCreate calling it only once.
     */
    private void getFAQList() {

        // The vendor choice here has to match the one in the click handler, since the nine-row
        // branch is paired with the "safe2Home_Q" page names there.
        if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_SAFE2HOME)){
            // Safe2Home
            SettingItemInfo faq1 = new SettingItemInfo();
            faq1.settingName = "Das Gerät kennenlernen (Safe2Home Türklingel M8)";
            // Every FAQ row, in both branches, is added with type 0.
            faq1.type = 0;
            mFAQList.add(faq1);

            SettingItemInfo faq2 = new SettingItemInfo();
            faq2.settingName = "Das Gerät kennenlernen (Safe2Home Kamera mit Bewegungsmelder A6)";
            faq2.type = 0;
            mFAQList.add(faq2);

            SettingItemInfo faq3 = new SettingItemInfo();
            faq3.settingName = "Warum kann ich keine Verbindung zur smarten Türklingel (M8) / Kamera (A6) herstellen?";
            faq3.type = 0;
            mFAQList.add(faq3);

            SettingItemInfo faq4 = new SettingItemInfo();
            faq4.settingName = "Was ist zu machen, wenn ich keine Benachrichtigungen erhalte (Videoanruf / Nachricht)?";
            faq4.type = 0;
            mFAQList.add(faq4);

            SettingItemInfo faq5 = new SettingItemInfo();
            faq5.settingName = "Was ist zu machen, wenn ich mein Benutzername bzw. Passwort vergessen habe";
            faq5.type = 0;
            mFAQList.add(faq5);

            SettingItemInfo faq6 = new SettingItemInfo();
            faq6.settingName = "Das Abspielen von Videos meiner Überwachungskamera (A6) ist nicht mehr möglich";
            faq6.type = 0;
            mFAQList.add(faq6);

            SettingItemInfo faq7 = new SettingItemInfo();
            faq7.settingName = "Hat die Türklingel (M8) einen Diebstahlschutz?";
            faq7.type = 0;
            mFAQList.add(faq7);

            SettingItemInfo faq8 = new SettingItemInfo();
            faq8.settingName = "Bis zu welcher Gigabyte Größe (Micro-SD Karte) wird von der Überwachungskamera (A6) unterstützt?";
            faq8.type = 0;
            mFAQList.add(faq8);

            SettingItemInfo faq9 = new SettingItemInfo();
            faq9.settingName = "Bei meiner Türklimgel ist schon nach paar Wochen der Akku wieder leer.";
            faq9.type = 0;
            mFAQList.add(faq9);
        }else{
            SettingItemInfo faq1 = new SettingItemInfo();
            // In this branch titles come from string resources, so their text follows the device
            // language, while the page chosen on click depends only on the language check in the
            // handler.
            faq1.settingName = getString(R.string.faq_lear_linkbell_title);
            faq1.type = 0;
            mFAQList.add(faq1);

            SettingItemInfo faq2 = new SettingItemInfo();
            faq2.settingName = getString(R.string.faq_add_device_fail_title);
            faq2.type = 0;
            mFAQList.add(faq2);

            SettingItemInfo faq3 = new SettingItemInfo();
            faq3.settingName = getString(R.string.faq_connect_to_device_fail_title);
            faq3.type = 0;
            mFAQList.add(faq3);

            SettingItemInfo faq4 = new SettingItemInfo();
            faq4.settingName = getString(R.string.faq_cannot_receive_video_call_title);
            faq4.type = 0;
            mFAQList.add(faq4);

            SettingItemInfo faq5 = new SettingItemInfo();
            faq5.settingName = getString(R.string.faq_forgot_password_title);
            faq5.type = 0;
            mFAQList.add(faq5);
        }
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The title shown in the web view screen is the row's own text, taken from the list at
            // the clicked position.
            String title = mFAQList.get(position).settingName;

            Intent intent = new Intent(FAQActivity.this, FAQWebViewActivity.class);
            intent.putExtra("FAQ_TITLE", title);
            if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_SAFE2HOME)){
                // Page names are built from the 1-based position. For example, the third row
                // (position 2) gives "safe2Home_Q3.html", and the nine rows map to Q1 through Q9.
                intent.putExtra("FAQ_URL", "safe2Home_Q"+(position+1)+".html");
            }else{
                // A language code ending in "zh" selects the _cn pages; every other language gets
                // the _en pages.
                if (getResources().getConfiguration().locale.getLanguage().endsWith("zh")) {
                    // Positions 0 to 4 match the five titles added in getFAQList's else branch, in
                    // the same order, so each row in this branch sets a FAQ_URL extra.
                    if (position == 0) {
                        intent.putExtra("FAQ_URL", "faq_learn_linkbell_cn.html");
                    } else if (position == 1) {
                        intent.putExtra("FAQ_URL", "faq_add_device_fail_cn.html");
                    } else if (position == 2) {
                        intent.putExtra("FAQ_URL", "faq_connect_to_device_fail_cn.html");
                    } else if (position == 3) {
                        intent.putExtra("FAQ_URL", "faq_cannot_get_video_call_cn.html");
                    } else if (position == 4) {
                        intent.putExtra("FAQ_URL", "faq_forgot_password_cn.html");
                    }
                } else {
                    if (position == 0) {
                        intent.putExtra("FAQ_URL", "faq_learn_linkbell_en.html");
                    } else if (position == 1) {
                        intent.putExtra("FAQ_URL", "faq_add_device_fail_en.html");
                    } else if (position == 2) {
                        intent.putExtra("FAQ_URL", "faq_connect_to_device_fail_en.html");
                    } else if (position == 3) {
                        intent.putExtra("FAQ_URL", "faq_cannot_get_video_call_en.html");
                    } else if (position == 4) {
                        intent.putExtra("FAQ_URL", "faq_forgot_password_en.html");
                    }
                }
            }
            // The activity is started even if no FAQ_URL was put in the intent; it always carries
            // FAQ_TITLE.
            startActivity(intent);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the list, and the event is still passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
