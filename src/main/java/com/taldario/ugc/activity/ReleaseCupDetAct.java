/*
 * Shows the details of a coupon draft that arrive as intent extras, and submits it to the server
 * once the agreement checkbox is ticked. Submitting calls the inherited getJson on the passed url,
 * and the response is handled in OnGetJson through rs_2. A flag of "1" closes every activity in
 * the application's shared list, marks the key_cup_rel preference and deletes the local draft
 * history for cupKey. It then offers a dialog that leads either to the success screen or to the
 * image screen with the returned coupon id. Result code 12 is passed back up the chain to close
 * this publishing flow.
 */
package com.taldario.ugc.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldario.framework.activity.TaldarioActivity;
import com.taldario.framework.util.Tools;
import com.taldario.ugc.R;
import com.taldario.ugc.application.DDApplication;
import com.taldario.ugc.service.DBS;
import com.taldario.ugc.service.DDS;

import java.util.ArrayList;

/**
 * 优惠券详情
 * 
 */
public class ReleaseCupDetAct extends TaldarioActivity {

	private String name;
	private String cupInfo;
	private String explain;
	private String url;
	private String cupKey;
	private String cupId;
	private String poiList;
	private CheckBox checkbox;
	private boolean isSuccess = false;
	
	/**
	 * Holds the application's own mActivities list, not a copy, so OnGetJson can finish activities
	 * that were registered elsewhere; it stays null if getApplication returns null.
	 */
	private ArrayList<Activity> activities;	//清除所有activity

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.release_cup_det);
		if(getApplication()!=null){
        	activities = ((DDApplication)getApplication()).mActivities;
        }
		DDS.getInstance().setTitle(mthis, "发布优惠券");
		name = this.getIntent().getStringExtra("name");
		cupInfo = this.getIntent().getStringExtra("cupInfo");
		explain = this.getIntent().getStringExtra("explain");
		url = this.getIntent().getStringExtra("url");
		cupKey = this.getIntent().getStringExtra("cupKey");
		poiList = this.getIntent().getStringExtra("poiList");
		String strDate = this.getIntent().getStringExtra("strDate");

		TextView txtName = (TextView) this.findViewById(R.id.rel_det_txt1);
		TextView txtPoiList = (TextView) this.findViewById(R.id.rel_det_poilist);
		// The store count is the number of comma-separated pieces, so "a,b,c" shows 3 and an empty
		// string still shows 1; the poiList extra must be present or split fails.
		txtPoiList.setText("参与门店 (" + poiList.split(",").length + "家)");
		TextView txtCupInfo = (TextView) this.findViewById(R.id.rel_det_txt2);
		TextView txtDate = (TextView) this.findViewById(R.id.rel_det_txt3);
		TextView txtExplain = (TextView) this.findViewById(R.id.rel_det_txt4);
		TextView txtContract =(TextView)this.findViewById(R.id.rel_det_contract);
		Button butEdit = (Button) this.findViewById(R.id.rel_det_btn1);
		Button butSubmit = (Button) this.findViewById(R.id.rel_det_btn2);
		RelativeLayout butPoiList = (RelativeLayout) this.findViewById(R.id.rel_rl_poi);
		checkbox=(CheckBox)this.findViewById(R.id.rel_det_cb);
		txtName.setText(name);
		txtCupInfo.setText(cupInfo);
		txtDate.setText("有效期：" + strDate);
		txtExplain.setText(explain);

		// Editing just finishes this screen, which brings back the screen below it in the stack.
		butEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReleaseCupDetAct.this.finish();
			}
		});

		butSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is sent until the agreement is accepted; otherwise only a tip is shown.
				if(checkbox.isChecked()){
					loadingOn("正在上传优惠券...");
					getJson(url, false, true);
				}else
				    Tools.showTip(mthis, "请先接受优惠券发布协议");
			}
		});
		
		butPoiList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(mthis, ReleaseCupPoiAct.class);
				it.putExtra("cupKey", cupKey);
				startActivity(it);
			}
		});
		
		txtContract.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent it=new Intent(mthis,AgreementAct.class);
				it.putExtra("url", getResources().getString(R.string.rel_det_contract));
				it.putExtra("title", "优惠券协议");
				startActivity(it);
			}
		});
	}

	@Override
	public void OnGetJson() {
		// Only the flag value "1" counts as success; any other response goes straight to
		// super.OnGetJson.
		if ("1".equals(rs_2.getInfoMap().get("flag"))) {
			if(activities!=null&&activities.size()>0){
	    		// Finishes each registered activity in list order so the earlier steps of the flow
	    		// are closed.
	    		for(int i=0;i<activities.size();i++){
	    			activities.get(i).finish();
	    			System.out.println("activity--"+activities.get(i)+"--finish");
	    		}
	    	}
			
			isSuccess=true;
			// The server's coupon_list value becomes cupId, which the image screen later uploads
			// with the picture.
			cupId = this.rs_2.getInfoMap().get("coupon_list");
			Tools.setPreferBoolean(mthis,"key_cup_rel", true);
			// Removes the saved draft for cupKey, the same key that ReleaseCupPoiAct reads store
			// history by.
			DBS.getInstance(mthis).delCupHistory(cupKey);
	        String title="优惠券发布成功";
	        String msg="您还可以制作一张优惠券展示图即有机会被推荐到首页";
			AlertDialog.Builder builder = new AlertDialog.Builder(mthis)
            .setTitle(title).setMessage(msg);
            // Choosing not to make an image opens the success screen and closes this one.
            builder.setPositiveButton("不制作", new DialogInterface.OnClickListener(){
            	@Override
            	public void onClick(DialogInterface dialog, int which) {
            			Intent it = new Intent(mthis, ReleaseCupSucAct.class);
            			startActivityForResult(it, 12);
            			ReleaseCupDetAct.this.finish();
            		}
            	})
            .create();
            // Choosing to make an image first sets result 12 for the caller, then opens the image
            // screen with name, cupInfo and cupId.
            builder.setNegativeButton("马上制作", new DialogInterface.OnClickListener(){
            	@Override
            	public void onClick(DialogInterface dialog, int which) {
            		Intent newIt=new Intent();
            		setResult(12, newIt);
            		Intent it = new Intent(mthis, ReleaseCupImgAct.class);
					it.putExtra("name", name);
					it.putExtra("cupInfo", cupInfo);
					it.putExtra("cupId", cupId);
					startActivityForResult(it, 12);
					ReleaseCupDetAct.this.finish();           		
            		}
            	});
            // Dismissing the dialog with back takes the same path as the "不制作" button.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
        		@Override
        		public void onCancel(DialogInterface dialog) {
        			Intent it = new Intent(mthis, ReleaseCupSucAct.class);
        			startActivityForResult(it, 12);
        			ReleaseCupDetAct.this.finish();
        		}
            });
            builder.show();
		}
		// Runs whatever the flag was, after any dialog has been shown.
		super.OnGetJson();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 12 from a child is passed on as this activity's own result 12 before finishing,
        // so each screen in the chain closes in turn.
        if(resultCode==12){
        	Intent newIt=new Intent();
    		setResult(12, newIt);
    		finish();
        }
	}
}
