package com.taldario.framework.map;

import android.os.Bundle;
import android.widget.TextView;

import com.taldario.framework.activity.BaseActivity;
import com.taldario.ugc.R;

/**
 * The built-in map page: a plain map area (no map library is served) with a bubble that shows the
 * address and the point of the extras lat, lon and address.
 */
public class IntentOverlayDemo extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.itemizedoverlay);
		TextView popup = (TextView) findViewById(R.id.overlay_popup);
		popup.setText(getIntent().getStringExtra("address") + "\n"
				+ getIntent().getStringExtra("lat") + ", " + getIntent().getStringExtra("lon"));
	}
}
