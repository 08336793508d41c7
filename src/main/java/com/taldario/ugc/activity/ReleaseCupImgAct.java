/*
 * Lets the user pick a display picture for the coupon just published, by camera or album through
 * the inherited BaseCamera methods, then previews and uploads it. The pick is written to imgpath,
 * while the preview reads upload2.jpg from the same system path. lay1 holds the pick buttons and
 * lay2 with lay3 the preview, and onKeyDown uses that visibility to let back return from preview
 * to picking. The upload adds the coupon id, title and name to the inherited values, and once it
 * finishes the success screen opens.
 */
package com.taldario.ugc.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldario.framework.activity.BaseCamera;
import com.taldario.framework.util.Tools;
import com.taldario.ugc.R;
import com.taldario.ugc.service.DDS;

/**
 * 优惠券图片发布
 */
public class ReleaseCupImgAct extends BaseCamera {
	private ImageView img1; // 预览图
	private LinearLayout lay1, lay3;
	private View lay2;
	private String name, cupInfo, cupId;
	private TextView txt1,txt2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.release_cup_img);
		DDS.getInstance().setTitle(mthis, "选择图片");
		name = this.getIntent().getStringExtra("name");
		cupInfo = this.getIntent().getStringExtra("cupInfo");
		cupId = this.getIntent().getStringExtra("cupId");
		imgpath = Tools.getSysPath(mthis) + "/upload.jpg";
		setUploadUrl(DDS.getInstance().getServiceUrl(mthis, R.string.rel_img_update));
		isNeedCut = true;

		Button butRelImg1 = (Button) this.findViewById(R.id.rel_img_btn1);
		Button butRelImg2 = (Button) this.findViewById(R.id.rel_img_btn2);
		Button butRelImg3 = (Button) this.findViewById(R.id.rel_img_btn3);
		Button butRelImg4 = (Button) this.findViewById(R.id.rel_img_btn4);
		lay1 = (LinearLayout) findViewById(R.id.rel_img_ll1);
		lay2 = findViewById(R.id.rel_img_up);
		lay3 = (LinearLayout) lay2.findViewById(R.id.rel_img_ll3);
		img1 = (ImageView) lay2.findViewById(R.id.rel_cup_img1);
		txt1=(TextView)lay2.findViewById(R.id.rel_imgup_txt1);
		txt2=(TextView)lay2.findViewById(R.id.rel_imgup_txt2);
		
		
		txt1.setText(name);
		txt2.setText(cupInfo);

		butRelImg1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cameraGet(imgpath);
			}
		});

		butRelImg2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				albumGet(imgpath);
			}
		});

		butRelImg3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Picking again restarts this same activity with the same extras, deletes the
				// picked file when dealPath is imgpath, and finishes the current instance.
				Intent it = new Intent(mthis, ReleaseCupImgAct.class);
				it.putExtra("name", name);
				it.putExtra("cupInfo", cupInfo);
				it.putExtra("cupId", cupId);
				startActivityForResult(it, 12);
				if(imgpath.equals(dealPath)){
					try {
						Tools.delFile(dealPath);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				ReleaseCupImgAct.this.finish();
			}
		});

		butRelImg4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 12 with empty type and message; the doSubmit override below adds
				// the coupon fields.
				doSubmit(12, "", "");
			}
		});
	}

	@Override
	public void selPicCallback() {
		lay3.setVisibility(View.VISIBLE);
		lay1.setVisibility(View.GONE);
		lay2.setVisibility(View.VISIBLE);
		Bitmap bmp = Tools.bmpFromLocal(Tools.getSysPath(mthis) + "/upload2.jpg");
		img1.setImageBitmap(bmp);
		DDS.getInstance().setTitle(mthis, "预览优惠券图片");
	}
	
	@Override
	public void selPicCallbackError(){

	}	

	@Override
	public void submitFinishCallback(int requestCode) {
		Intent it = new Intent(mthis, ReleaseCupSucAct.class);
		startActivityForResult(it, 12);
		if(imgpath.equals(dealPath)){
			try {
				Tools.delFile(dealPath);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		ReleaseCupImgAct.this.finish();
	}
	
	@Override
	protected void doSubmit(int requestCode, String type, String msg) {
		// These fields go into the inherited values before super.doSubmit, so they are set when
		// the upload is built; the coupon name is sent as dis_place.
		values.put("coupon_list", cupId);
		values.put("title", cupInfo);
		values.put("dis_place", name);
		super.doSubmit(requestCode, type, msg);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only while the preview is shown (lay1 gone) and switches back to
		// picking; any other key, or back while picking, goes to the base class.
		boolean isStop = false;
		if (lay1.getVisibility() == View.GONE) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				lay3.setVisibility(View.GONE);
				lay1.setVisibility(View.VISIBLE);
				lay2.setVisibility(View.GONE);
				isStop = true;
			}
		}
		if (!isStop)
			isStop = super.onKeyDown(keyCode, event);
		return isStop;
	}
}
