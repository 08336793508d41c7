/*
 * Shows a web page whose url and title arrive as intent extras, filling the base class's gWebView
 * and gUrl before its onCreate runs.
 */
package com.taldario.ugc.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.taldario.framework.activity.BaseWebView;
import com.taldario.ugc.R;
import com.taldario.ugc.service.DDS;

public class AgreementAct extends BaseWebView{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.agreement);
		gWebView = (WebView)findViewById(R.id.webview);
		gUrl = getIntent().getStringExtra("url");
		String title = getIntent().getStringExtra("title");
		DDS.getInstance().setTitle(mthis, title);
		super.onCreate(savedInstanceState);
		// The button is looked up after super.onCreate and only closes the page.
		Button but = (Button)findViewById(R.id.agr_btn);
		but.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
}
