/*
 * Shows the tariff page of the web server set in preferences inside a WebView under a fixed title;
 * back closes the screen.
 */
package com.velberen.vvipphone;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.vv.common.Common;
import com.vv.common.MyActivity;

/**
 * 资费说明: the web server's tariff page.
 */
public class TariffDescriptionActivity extends MyActivity {
	private TextView tvw_title;
	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tariffdescription);
		tvw_title = (TextView) findViewById(R.id.tvw_web_title);
		webView = (WebView) findViewById(R.id.webview);
		tvw_title.setText(R.string.tariff_description);
		// Built from the preferences that MyActivity.onCreate loads into sp, so super.onCreate
		// must come first.
		String url = "http://" + Common.getWeb(sp) + "/tariffDescription.action";
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
	}

	public void goBack(View v) {
		finish();
	}
}
