/*
 * Displays the title extra above a WebView that loads the url extra; goBack closes the screen
 * rather than stepping back through the page history.
 */
package com.velberen.vvipphone;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.vv.common.MyActivity;

/**
 * Shows a web page: extras title and url.
 */
public class BaseWebActivity extends MyActivity {
	private TextView tvw_title;
	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_baseweb);
		tvw_title = (TextView) findViewById(R.id.tvw_web_title);
		webView = (WebView) findViewById(R.id.webview);
		tvw_title.setText(getIntent().getStringExtra("title"));
		// 链接在本页面内打开
		webView.setWebViewClient(new WebViewClient());
		// The client is set before loadUrl, so redirects of the first page also stay in the view.
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	/**
	 * 返回按钮事件
	 */
	public void goBack(View v) {
		finish();
	}
}
