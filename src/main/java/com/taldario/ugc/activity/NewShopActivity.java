/*
 * Shows the newshop_list layout titled "选择门店", hides the soft keyboard and looks up ll1.
 */
package com.taldario.ugc.activity;

import android.os.Bundle;
import android.widget.RelativeLayout;

import com.taldario.framework.activity.TaldarioActivity;
import com.taldario.framework.util.DDUtil;
import com.taldario.ugc.R;
import com.taldario.ugc.service.DDS;

/**
 * <b>功能描述:添加门点选择Activity</b><br>
 */
public class NewShopActivity extends TaldarioActivity {
	RelativeLayout ll1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 加载页面
		setContentView(R.layout.newshop_list);
		// 设置标题
		DDS.getInstance().setTitle(mthis, "选择门店");

		// 隐藏软键盘
		DDUtil.hideInput(mthis);

		// 初始化所有控件
		initAllControls();
		// Runs after setContentView, the title and the lookup, so the inherited onCreate works on
		// a layout that is already set.
		super.onCreate(savedInstanceState);
	}

	/**
	 * <b>功能描述：初始化所有控件</b><br>
	 */
	private void initAllControls() {
		ll1 = (RelativeLayout) findViewById(R.id.ll1);
	}

}
