/*
 * Shows a web page in an activity; the URL and optional title come from the launching intent
 * unless a subclass set gUrl first, and the page is loaded only when the URL looks like http,
 * https or file.
 */
package com.taldario.framework.activity;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.taldario.framework.util.Tools;
import com.taldario.ugc.R;

public class BaseWebView extends BaseActivity{
	
	public WebView gWebView;
	public String gUrl = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		if(gWebView!=null&&gUrl!=null&&(gUrl.contains("http:")||gUrl.contains("https:")||gUrl.contains("file://")))
			{
				Tools.setWebView(this,gWebView, gUrl);
			}
			
	}

	private void init(){
		Intent intent = this.getIntent();
		// Runs only while gUrl is still null, so a subclass that preset gUrl keeps its own layout
		// and view.
		if(gUrl==null&&intent.getStringExtra("url")!=null){
			gUrl = intent.getStringExtra("url");
			setContentView(R.layout.base_web);
			gWebView = (WebView)findViewById(R.id.webview);
			if(intent.getStringExtra("title")!=null){
				String title = intent.getStringExtra("title");
				TextView txtTitle = (TextView)findViewById(R.id.g_head_top_tv);
				txtTitle.setText(title);
			}
		}
	}

}
