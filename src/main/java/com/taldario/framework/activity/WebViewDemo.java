/*
 * Sets up the web layout and URL itself, then lets BaseWebView load the page.
 */
package com.taldario.framework.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.taldario.ugc.R;
import com.taldario.ugc.service.DDS;

public class WebViewDemo extends BaseWebView{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.base_web);
		gWebView = (WebView)findViewById(R.id.webview);
		gUrl = getIntent().getStringExtra("url");
		DDS.getInstance().setTitle(this, "Web页面");
		// Called after gWebView and gUrl are set, so BaseWebView's load check can use them.
		super.onCreate(savedInstanceState);
	}

}
