/*
 * Login screen. It validates phone and password, then runs LoginTask, which calls
 * UserManager.loginUser on a background thread; "1" goes to doPost and other results are shown in
 * a dialog. doPost records islogin, then either hands control to a stored DDUtil.iLoginCallBack or
 * opens MainActivity. Three statistics counts are first shown from the preference keys ac1 to ac3,
 * then refreshed by DataTask from the app_info service, which also saves them for the next start.
 * Links lead to registration, password recovery and the dialer.
 */
package com.taldario.ugc.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldario.framework.activity.TaldarioActivity;
import com.taldario.framework.entity.CommonProtoBufResult;
import com.taldario.framework.util.DDUtil;
import com.taldario.framework.util.NetUtil;
import com.taldario.framework.util.Tools;
import com.taldario.ugc.R;
import com.taldario.ugc.service.DDS;
import com.taldario.ugc.user.UserManager;

public class LoginActivity extends TaldarioActivity {
		LinearLayout lltel;
		Button regbtn;
		EditText etPhone;
		EditText etPass;
		Button btnOk;
		UserManager userManager;
		TextView tvmuchshop;
		TextView tvcoupon;
		TextView tvmuchuser;
		TextView tvforget;
		/**
		 * Comes from the "exit" intent extra; when true, Back leaves the app instead of returning
		 * to the previous screen.
		 */
		boolean exit = false;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_login);
		exit=getIntent().getBooleanExtra("exit", false);
		initControls();
		DDS.getInstance().setTitle(mthis, "丁丁优惠-商户版");
		// Assigned during onCreate, before any click can arrive, so LoginTask always finds it set.
		userManager=UserManager.getInstance(mthis);
		/**上次缓存所需要显示的统计数字*/
		tvmuchshop.setText(DDUtil.readPreferences(mthis, "ac1", ""));
		tvcoupon.setText(DDUtil.readPreferences(mthis, "ac2", ""));
		tvmuchuser.setText(DDUtil.readPreferences(mthis, "ac3", ""));
		/**加载当前数据显示到控件*/
		DataTask dataTask=new DataTask();
		dataTask.execute();
	}

	
	private void initControls()
	{
		lltel=(LinearLayout)findViewById(R.id.lltel);
		lltel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The catch stops a failure to start the dialer, such as no app handling
				// ACTION_DIAL, from crashing the screen.
				try {
					
					String tel = "400-000-0000";
					mthis.startActivity(new Intent(Intent.ACTION_DIAL, Uri
							.parse("tel:" + tel)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
		tvmuchshop=(TextView)findViewById(R.id.tvmuchshop);
		tvcoupon=(TextView)findViewById(R.id.tvcoupon);
		tvmuchuser=(TextView)findViewById(R.id.tvmuchuser);
		regbtn=(Button)findViewById(R.id.regbtn);
		regbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i=new Intent(mthis,RegisterActivity.class);
				startActivity(i);
				
			}
		});
		etPass=(EditText)findViewById(R.id.etPass);
		etPhone=(EditText)findViewById(R.id.etPhone);
		btnOk=(Button)findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				// A blank or whitespace-only field shows a toast and sends nothing; the phone is
				// checked first, so only one message appears at a time.
				if (etPhone.getText().toString() == null
						|| "".equals(etPhone.getText().toString().trim())) {
					Toast.makeText(getApplicationContext(), "手机号不能为空",
							Toast.LENGTH_LONG).show();
				} else if (etPass.getText().toString() == null
						|| "".equals(etPass.getText().toString().trim())) {
					Toast.makeText(getApplicationContext(), "密码不能为空",
							Toast.LENGTH_LONG).show();
				} else {
					// The loading indicator shown here is removed in LoginTask.onPostExecute,
					// whatever the result.
					loadingOn("登录中...");
					// The values sent are the untrimmed field contents, so spaces around the input
					// reach loginUser even though the checks above trimmed them.
					String username = etPhone.getText().toString();
					String pass = etPass.getText().toString();
					LoginTask  login=new LoginTask();
					login.execute(username, pass);
				}	
			}
		});
		
		tvforget=(TextView)findViewById(R.id.tvforget);
		tvforget.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent i=new Intent(mthis,ForgetPassActivity.class);
				startActivity(i);
			}
		});
	}
	class LoginTask extends AsyncTask<String, Void, String>{
		@Override
		protected void onPostExecute(String result) {
			loadingOff();
			// "1" means success and goes to doPost; "5" shows a generic failure; any other string
			// is taken as a message and shown as it is.
			if (result.equals("1")) {
				doPost(result);
			} else if(result.equals("5")){
				DDUtil.showDialog(mthis,"登录失败", null);
			}else
			{
				DDUtil.showDialog(mthis,result, null);
			}
		}
		
		@Override
		protected String doInBackground(String... params) {
			String isloign =userManager.loginUser(params[0], params[1], mthis);
			return isloign;
		}
	}


	/**加载当前数据显示到控件*/
	class DataTask extends AsyncTask<String, Void, CommonProtoBufResult.Map>{
		
		@Override
		protected void onPostExecute(CommonProtoBufResult.Map map) {
			// The map is null when the request failed, which leaves the cached counts from
			// onCreate on screen.
			if (map != null) {
				try {
					String merchant_count = map.get("merchant_count");
					String coupon_count = map.get("coupon_count");
					String user_count = map.get("user_count");
					// Saved under the same ac1 to ac3 keys that onCreate reads, so the next launch
					// starts with these values before its own refresh.
					DDUtil.writePreferences(mthis, "ac1",merchant_count);
					DDUtil.writePreferences(mthis, "ac2",coupon_count);
					DDUtil.writePreferences(mthis, "ac3",user_count);
					LoginActivity.this.tvmuchshop.setText(merchant_count);
					LoginActivity.this.tvcoupon.setText(coupon_count);
					LoginActivity.this.tvmuchuser.setText(user_count);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected CommonProtoBufResult.Map doInBackground(String... arg0) {
			CommonProtoBufResult.Map map = null;
			try {
				String url=DDS.getInstance().getServiceUrl(mthis, R.string.app_info);
                CommonProtoBufResult.rs result = NetUtil.getCommonJsonResult(mthis, url);
                // A null result throws here and is caught, so the task returns null instead of
                // crashing.
                map = result.getInfoMap();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return map;
		}
		
	}
	
	/**
	 * Turns a login status string into feedback: known codes get fixed toasts, "1" completes the
	 * login, and any other string is shown as a toast.
	 */
	public void doPost(String result) {
		if (result.equals("2")) {
			Toast.makeText(getApplicationContext(), "用户名不能为空",
					Toast.LENGTH_LONG).show();
		} else if (result.equals("5")) {
			Toast.makeText(getApplicationContext(), "网络连接错误",
					Toast.LENGTH_LONG).show();
		} else if (result.equals("3")) {
			Toast.makeText(getApplicationContext(), "用密码不能为空",
					Toast.LENGTH_LONG).show();
		} else if (result.equals("1")) {
			DDUtil.showTip(mthis, "登录成功!");
			// Stores "1" under islogin in preferences before leaving the screen.
			DDUtil.writePreferences(mthis, "islogin", "1");
			// If a callback is stored, this screen finishes and the callback decides what comes
			// next; without one, MainActivity starts.
			if(DDUtil.iLoginCallBack!=null){
				finish();
				DDUtil.iLoginCallBack.OnLogin();
			}else
			{
				startActivity(new Intent(mthis,MainActivity.class));
				finish();
			}
		} else {
			Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG)
					.show();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only when the screen was opened with exit=true does the first Back press exit the app;
		// otherwise the default Back handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && exit) {
			Tools.exitApp(mthis);
			return false;
		}else
		{
			return super.onKeyDown(keyCode, event);
		}
	}
	
}
