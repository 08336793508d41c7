/*
 * Sets the merchant's name as the title and sets up four tabs. Each tab runs ManageCupListAct with
 * a "tab" extra from 1 to 4, passed to the inherited setIntent with the tab_manage_cup layout, the
 * tablayout container and its own tab view.
 */
package com.taldario.ugc.activity;

import android.content.Intent;
import android.os.Bundle;

import com.taldario.framework.activity.BaseTabCust;
import com.taldario.framework.util.DDUtil;
import com.taldario.ugc.R;
import com.taldario.ugc.service.DDS;

/**
 * <b>功能描述：我的团购券列表Activity</b><br>
 */
public class ManageCupTabAct extends BaseTabCust {
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 标题显示商家信息
		DDS.getInstance().setTitle(mthis,
				DDUtil.getUserName(mthis));
		Intent it1 = new Intent(this, ManageCupListAct.class);
		it1.putExtra("tab", 1);
		setIntent(it1, R.layout.tab_manage_cup, R.id.tablayout, R.id.tab1, 1);
		Intent it2 = new Intent(this, ManageCupListAct.class);
		it2.putExtra("tab", 2);
		setIntent(it2, R.layout.tab_manage_cup, R.id.tablayout, R.id.tab2, 2);
		Intent it3 = new Intent(this, ManageCupListAct.class);
		it3.putExtra("tab", 3);
		setIntent(it3, R.layout.tab_manage_cup, R.id.tablayout, R.id.tab3, 3);
		Intent it4 = new Intent(this, ManageCupListAct.class);
		it4.putExtra("tab", 4);
		setIntent(it4, R.layout.tab_manage_cup, R.id.tablayout, R.id.tab4, 4);
	}
}
