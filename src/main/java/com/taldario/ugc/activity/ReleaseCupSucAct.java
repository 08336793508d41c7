/*
 * Shown after a coupon is published. One button sets result 12 and finishes, so callers that check
 * for 12, such as ReleaseCupDetAct, close as well. The other button starts ReleaseCupAct to
 * publish another coupon and finishes without setting a result.
 */
package com.taldario.ugc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.taldario.framework.activity.TaldarioActivity;
import com.taldario.ugc.R;

/**
 * 优惠券发布成功
 * 
 */
public class ReleaseCupSucAct extends TaldarioActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.release_cup_img_ok);
		Button butRelImg6 = (Button) this.findViewById(R.id.rel_img_btn6);
		Button butRelImg5 = (Button) this.findViewById(R.id.rel_img_btn5);

		butRelImg5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it=new Intent();
				ReleaseCupSucAct.this.setResult(12, it);
				ReleaseCupSucAct.this.finish();	
			}
		});

		butRelImg6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mthis, ReleaseCupAct.class);
				startActivity(it);
				ReleaseCupSucAct.this.finish();
			}
		});
	}
}
