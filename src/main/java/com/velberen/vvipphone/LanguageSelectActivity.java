/*
 * Lets the user pick English, traditional Chinese or simplified Chinese, marking the current
 * choice with a check image. The choice is read from and written to the "language" key of the
 * private SETTING_PREFERENCE preferences, with zh-rCN as the default. Common.LanguageChange is
 * called only when the pick differs from the value held in language. Leaving by the back arrow or
 * by the Back key reopens MainActivity with "checked" set to 3.
 */
package com.velberen.vvipphone;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.vv.common.Common;
import com.vv.common.MyActivity;

public class LanguageSelectActivity extends MyActivity implements View.OnClickListener {
    private RelativeLayout rl_English, rl_ChineseOld, rl_ChineseNew;
    private ImageView img_English, img_ChineseOld, img_ChineseNew;
    private SharedPreferences sharedPreferences;
    /**
     * Current language code. It is loaded in onCreate and replaced on every pick, so tapping the
     * same row again does not call LanguageChange a second time.
     */
    private String language = "";
    /**
     * These codes are compared against the stored preference value and are also the values written
     * back.
     */
    private static final String ENGLISH = "en";
    private static final String ZH_NEW = "zh-rCN";
    private static final String ZH_OLD = "zh-rTW";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_languageselect);
        rl_English = (RelativeLayout) findViewById(R.id.language_english);
        rl_ChineseOld = (RelativeLayout) findViewById(R.id.language_chinese_old);
        rl_ChineseNew = (RelativeLayout) findViewById(R.id.language_chinese_new);
        rl_English.setOnClickListener(this);
        rl_ChineseOld.setOnClickListener(this);
        rl_ChineseNew.setOnClickListener(this);
        img_English = (ImageView) findViewById(R.id.language_english_img);
        img_ChineseOld = (ImageView) findViewById(R.id.language_chinese_old_img);
        img_ChineseNew = (ImageView) findViewById(R.id.language_chinese_new_img);
        // Must be assigned before getLanguage runs, because getLanguage reads from it.
        sharedPreferences = getSharedPreferences("SETTING_PREFERENCE", MODE_PRIVATE);
        language = getLanguage();
        initLanguage();
    }

    /**
     * 返回键
     *
     * @param v
     */
    public void goBack(View v) {
        Intent intent = new Intent();
        intent.setClass(LanguageSelectActivity.this, MainActivity.class);
        // Passes checked 3, the same value onKeyDown uses, so both ways out land MainActivity on
        // the same choice.
        intent.putExtra("checked", 3);
        startActivity(intent);
        LanguageSelectActivity.this.finish();

    }

    /**
     * Any stored value other than en or zh-rTW, including an unknown one, shows the simplified
     * Chinese mark.
     */
    private void initLanguage() {
        if (ENGLISH.equals(language)) {
            img_English.setVisibility(View.VISIBLE);
            img_ChineseOld.setVisibility(View.GONE);
            img_ChineseNew.setVisibility(View.GONE);
        } else if (ZH_OLD.equals(language)) {
            img_English.setVisibility(View.GONE);
            img_ChineseOld.setVisibility(View.VISIBLE);
            img_ChineseNew.setVisibility(View.GONE);
        } else {
            img_English.setVisibility(View.GONE);
            img_ChineseOld.setVisibility(View.GONE);
            img_ChineseNew.setVisibility(View.VISIBLE);
        }
    }

    private String getLanguage() {
        String language = sharedPreferences.getString("language", ZH_NEW);
        return language;
    }

    @Override
    public void onClick(View v) {
        // Each case shows only its own mark, switches the language only if it changed, and then
        // records the code.
        switch (v.getId()) {
            case R.id.language_english:
                img_English.setVisibility(View.VISIBLE);
                img_ChineseOld.setVisibility(View.GONE);
                img_ChineseNew.setVisibility(View.GONE);
                if (!ENGLISH.equals(language)) {
                    Common.LanguageChange(LanguageSelectActivity.this, ENGLISH);
                }
                language = ENGLISH;
                break;
            case R.id.language_chinese_old:
                img_English.setVisibility(View.GONE);
                img_ChineseOld.setVisibility(View.VISIBLE);
                img_ChineseNew.setVisibility(View.GONE);
                if (!ZH_OLD.equals(language)) {
                    Common.LanguageChange(LanguageSelectActivity.this, ZH_OLD);
                }
                language = ZH_OLD;
                break;
            case R.id.language_chinese_new:
                img_English.setVisibility(View.GONE);
                img_ChineseOld.setVisibility(View.GONE);
                img_ChineseNew.setVisibility(View.VISIBLE);
                if (!ZH_NEW.equals(language)) {
                    Common.LanguageChange(LanguageSelectActivity.this, ZH_NEW);
                }
                language = ZH_NEW;
                break;

            // Other views leave language unchanged, but the commit below still writes it again.
            default:
                break;
        }
        // commit writes synchronously, so the stored choice is in place before the next
        // getLanguage call.
        sharedPreferences.edit().putString("language", language).commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.setClass(LanguageSelectActivity.this, MainActivity.class);
            intent.putExtra("checked", 3);
            startActivity(intent);
            LanguageSelectActivity.this.finish();
        }
        // The event is still passed to the superclass after this activity has been finished.
        return super.onKeyDown(keyCode, event);
    }
}
