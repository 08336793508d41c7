/*
 * Shows the static about-us layout and sets its title through DDS, both before the base activity's
 * onCreate runs.
 */
package com.taldario.ugc.activity;

import android.os.Bundle;

import com.taldario.framework.activity.TaldarioActivity;
import com.taldario.ugc.R;
import com.taldario.ugc.service.DDS;

public class AboutUsActivity extends TaldarioActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.guanyuwomen);
		DDS.getInstance().setTitle(mthis,"关于我们");
		super.onCreate(savedInstanceState);
	}
}
