/*
 * Hosts intent-backed tabs in one activity group: onCreate inflates the tab layout and binds
 * gTabHost to the local activity manager, and each later setIntent call adds one tab whose content
 * activity is started from the given intent. onCreate must run before setIntent, since gTabHost is
 * only assigned there.
 */
package com.taldario.framework.activity;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.taldario.ugc.R;

public class BaseTabCust extends ActivityGroup {
	public final BaseTabCust mthis = this;
	public TabHost gTabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.g_tab_top);
        gTabHost = (TabHost)findViewById(android.R.id.tabhost);
        gTabHost.setup(this.getLocalActivityManager()); //子控件的动作，若不设置该句，将触发exception
        gTabHost.setPadding(0, 0, 0, 0);
	}
	
	/**
	 * resb must name a LinearLayout inside resourceID's layout, and its children are removed; the
	 * view resd becomes the tab indicator, and index, as a string, becomes the tab tag.
	 */
	public void setIntent(Intent intent,int resourceID,int resb,int resd,int index){
		 /*
		  * 动态设置每个Tab的容器界面,可通过LayoutInflater,一个xml布局文件设置每个Tab容器界面的风格
		  */
        LayoutInflater localInflater = LayoutInflater.from(this);
        View view = localInflater.inflate(resourceID, null);
        LinearLayout llc = (LinearLayout)view.findViewById(resb); 
		View v_img_ = view.findViewById(resd);
		
		llc.removeAllViews();
		
        gTabHost.addTab(gTabHost.newTabSpec(index+"")
                .setIndicator(v_img_)
        		.setContent(intent));
	}
}
