/*
 * Serves as the merchant home screen. It first shows the merchant, coupon and user counts cached
 * in preferences, then refreshes them from the service through DataTask, which writes them back
 * under the same keys. Each onResume redraws the header from the stored shop status, starts a new
 * count fetch, and logs the user in again in the background through RefUserData. The header,
 * publish and manage entries each pass through DDUtil.userLogin, so they navigate only inside the
 * login callback. The back key marks the user logged out and exits the app.
 */
package com.taldario.ugc.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldario.framework.activity.TaldarioActivity;
import com.taldario.framework.entity.CommonProtoBufResult;
import com.taldario.framework.image.ImageDownloader;
import com.taldario.framework.prefer.Prefer;
import com.taldario.framework.util.DDUtil;
import com.taldario.framework.util.ILoginCallBack;
import com.taldario.framework.util.NetUtil;
import com.taldario.framework.util.Tools;
import com.taldario.ugc.R;
import com.taldario.ugc.service.DBS;
import com.taldario.ugc.service.DDS;
import com.taldario.ugc.user.UserManager;

public class MainActivity extends TaldarioActivity {

	ImageDownloader imageDownloader;

	TextView tvTitle;

	ImageView imglogo;

	TextView tvtel;

	TextView tvmuchuser;

	TextView tvcoupon;

	ImageView imgState;

	TextView tvmuchshop;

	LinearLayout llguanli;

	LinearLayout llfabu;

	RelativeLayout rltop;

	ImageView ivnew;

	RefUserData rfUserData;

	UserManager userManager;

	/**
	 * Adds no handling of its own, so the 1100 result from the shop-info screen reaches only the
	 * superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int responseCode,
			Intent data) {
		super.onActivityResult(requestCode, responseCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		checkVersion();
		// Must run before the setText calls below, because those use the view fields it assigns;
		// reordering them would dereference null views.
		initAllControls();
		
		// Shows the counts cached by the last DataTask under ac1/ac2/ac3 (merchant, coupon, user),
		// so the screen is filled before the network answers; on first launch the "" default
		// leaves them blank.
		tvmuchshop.setText(DDUtil
				.readPreferences(mthis, "ac1", ""));
		tvcoupon.setText(DDUtil.readPreferences(mthis, "ac2", ""));
		tvmuchuser.setText(DDUtil.readPreferences(mthis, "ac3", ""));

		imageDownloader = DDUtil.getImageDownloader(mthis,
				"/taldario/cache/ddcouponugc/images/");
		userManager = UserManager.getInstance(mthis);
		// The right-hand title button opens SettingActivity.
		DDS.getInstance().setTitle(mthis, "小橙券-商户版", "设置",
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent i = new Intent(mthis,
								SettingActivity.class);
						startActivity(i);
					}
				});
	}

	private void checkVersion() {
		// The check URL is the up_app service URL plus two query parameters, giving
		// base?client_type=android&app_version=<local version name>.
		DDUtil.checkAppUpdate(mthis, false, DDS.getInstance()
				.getServiceUrl(mthis, R.string.up_app)
				+ "?client_type=android"
				+ "&app_version="
				+ DDUtil.getLocalVerName(mthis));
	}


	@Override
	protected void onResume() {
		// Runs on every return to the screen, so each resume starts two background tasks: the
		// DataTask inside initMain and the RefUserData login below.
		initMain();
		RefUserData ref = new RefUserData();
		ref.execute();
		super.onResume();
	}

	/**
	 * Maps the stored status string to title and badge: "-1" shows the incomplete-info text with
	 * mode_1, "0" the same text with mode_2, "1" the shop name with mode_4, and "2" the shop name
	 * with mode_3. Any other value leaves both as they were. It then toggles ivnew from the
	 * new-coupon flag and starts a fresh DataTask.
	 */
	private void initMain() {
		DDUtil.getUserId(mthis);
		String shopstatus = DDUtil.getUserStatus(mthis);
		String shopname = DDUtil.getUserName(mthis);
		if ("-1".equals(shopstatus)) {
			tvTitle.setText("商户信息不完整");
			imgState.setBackgroundResource(R.drawable.mode_1);
		} else if ("1".equals(shopstatus)) {
			tvTitle.setText(shopname);
			imgState.setBackgroundResource(R.drawable.mode_4);
		} else if ("2".equals(shopstatus)) {
			tvTitle.setText(shopname);
			imgState.setBackgroundResource(R.drawable.mode_3);
		} else if ("0".equals(shopstatus)) {
			tvTitle.setText("商户信息不完整");
			imgState.setBackgroundResource(R.drawable.mode_2);
		}

		DDUtil.getUserImglog(mthis);
		if (DDUtil.getUserHasNewCoupon(mthis)) {
			ivnew.setVisibility(View.VISIBLE);
		} else {
			ivnew.setVisibility(View.GONE);
		}
		DDUtil.getUserId(mthis);
		DataTask dataTask = new DataTask();
		dataTask.execute();
	}

	/**
	 * Fetches the app_info map off the main thread; onPostExecute runs on the UI thread, which is
	 * why it can touch the views.
	 */
	class DataTask extends AsyncTask<String, Void, CommonProtoBufResult.Map> {

		@Override
		protected void onPostExecute(CommonProtoBufResult.Map infoMap) {
			// A null map means the request threw, and the cached counts shown by onCreate stay on
			// screen.
			if(infoMap != null){
				try {
					String merchant_count = infoMap.get("merchant_count");
					String coupon_count = infoMap.get("coupon_count");
					String user_count = infoMap.get("user_count");
					// Persists before updating the views so the next onCreate shows these values.
					DDUtil
					.writePreferences(mthis, "ac1", merchant_count);
			DDUtil.writePreferences(mthis, "ac2", coupon_count);
			DDUtil.writePreferences(mthis, "ac3", user_count);
			tvmuchshop.setText(merchant_count);
			tvcoupon.setText(coupon_count);
			tvmuchuser.setText(user_count);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}

		@Override
		protected CommonProtoBufResult.Map doInBackground(String... params) {
			// Stays null on any exception in the request or in reading its map.
			CommonProtoBufResult.Map ret_map = null;
			try {
				CommonProtoBufResult.rs rs = NetUtil.getCommonJsonResult(
						mthis,
						DDS.getInstance().getServiceUrl(mthis,
								R.string.app_info));
				ret_map = rs.getInfoMap();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret_map;
		}
		
	}

	// 刷新更新用户数据
	class RefUserData extends AsyncTask<String, String, String> {

		@Override
		protected void onPostExecute(String result) {
			// The header is redrawn only when the login call returns "1".
			loadingOff();
			if (result.equals("1")) {
				initMain();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// Logs in again with the phone and password stored on the device and returns
			// UserManager's status string.
			return userManager.loginUser(
					DDUtil.getUserPhone(mthis),
					DDUtil.getUserPass(mthis), mthis);
		}

	}

	@Override
	public void OnGetJson() {
		if(rs_2!=null){
		
		CommonProtoBufResult.Map gsonMap = rs_2.getInfoMap();
		String status = gsonMap.get("Status");
		if ("0".equals(status)) {

		} else if ("1".equals(status)) {

		} else if ("2".equals(status)) {

		}
		if (gsonMap.get("merchant_name") != null) {
			String merchant_name = gsonMap.get("merchant_name");

		}}
	}

	/**
	 * Binds the views and wires the four click handlers. Every handler except the phone one runs
	 * its action only from inside the ILoginCallBack.
	 */
	private void initAllControls() {
		tvmuchshop = (TextView) findViewById(R.id.tvmuchshop);
		tvcoupon = (TextView) findViewById(R.id.tvcoupon);
		tvmuchuser = (TextView) findViewById(R.id.tvmuchuser);
		imgState = (ImageView) findViewById(R.id.imgState);
		tvTitle = (TextView) findViewById(R.id.tvTitle);

		tvtel = (TextView) findViewById(R.id.tvtel);
		tvtel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String tel = "400-000-0000";
					// ACTION_DIAL opens the dialer with the number filled in but places no call.
					// The catch covers a device with no app to handle the intent.
					mthis.startActivity(new Intent(Intent.ACTION_DIAL, Uri
							.parse("tel:" + tel)));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		ivnew = (ImageView) findViewById(R.id.ivnew);

		rltop = (RelativeLayout) findViewById(R.id.rltop);
		rltop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DDUtil.userLogin(mthis, new ILoginCallBack() {

					@Override
					public void OnLogin() {
						// Redraws the header before opening the shop-info screen with request code
						// 1100.
						initMain();
						Intent i = new Intent(mthis,
								NewShopInfoActivity.class);
						startActivityForResult(i, 1100);
					}
				});
			}
		});

		llfabu = (LinearLayout) findViewById(R.id.llfabu);
		llfabu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DDUtil.userLogin(mthis, new ILoginCallBack() {

					@Override
					public void OnLogin() {
						initMain();
						// In debug builds the publish screen opens without checking the shop
						// status.
						if (Prefer.DEBUG) {
							Intent i = new Intent(mthis,
									ReleaseCupAct.class);
							startActivity(i);
						} else {
							// Status "-1" shows a prompt to complete the shop info. The positive
							// button ("later") only dismisses it, while the negative button opens
							// NewShopInfoActivity.
							if ("-1".equals(DDUtil
									.getUserStatus(mthis))) {
								AlertDialog.Builder b = new AlertDialog.Builder(mthis)
										.setTitle("提示：").setMessage("请及时完善您的商户信息，以便您发布优惠券");
								b
										.setPositiveButton("稍后再说",
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();
													}
												})
										.setNegativeButton("马上完善",
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();
														Intent i = new Intent(
																mthis,
																NewShopInfoActivity.class);
														startActivity(i);
													}
												}).create();
								b.show();
							} else {
								Intent i = new Intent(mthis,
										ReleaseCupAct.class);
								startActivity(i);
							}
						}
					}
				});
			}
		});

		llguanli = (LinearLayout) findViewById(R.id.llguanli);
		llguanli.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DDUtil.userLogin(mthis, new ILoginCallBack() {

					@Override
					public void OnLogin() {
						// Unlike publish, the status is checked before initMain redraws the
						// header.
						if (!"-1"
								.equals(DDUtil.getUserStatus(mthis))) {
							initMain();
							// Manage opens only if the stored release flag is set or the local
							// database holds more than zero coupons; otherwise a plain message
							// dialog is shown.
							if (DDUtil.getUserReleaseCoupon(mthis) ||
									DBS.getInstance(mthis).getCupCount() > 0) {
								Intent i = new Intent(mthis,
										ManageCupTabAct.class);
								startActivity(i);
							} else {
								DDUtil.showDialog(mthis, "尚未有优惠券信息，请先发布一张优惠券", null);
							}
						} else {
							AlertDialog.Builder b = new AlertDialog.Builder(mthis)
									.setTitle("提示：").setMessage("请及时完善您的商户信息，以便您发布优惠券");
							b.setPositiveButton("稍后再说",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									})
									.setNegativeButton("马上完善",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													Intent i = new Intent(mthis,
															NewShopInfoActivity.class);
													startActivity(i);
												}
											}).create();
							b.show();
						}
					}
				});

			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of a held back key acts (repeat count 0): it stores "0" under
		// islogin and exits. The method returns false for every key and never calls super, so no
		// default key handling runs here.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			DDUtil.writePreferences(mthis, "islogin", "0");
			Tools.exitApp(mthis);
		}
		return false;
	}

}
