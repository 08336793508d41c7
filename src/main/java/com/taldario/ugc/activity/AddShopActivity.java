/*
 * Lets a merchant add a store or, when the fix extra is true, edit or delete an existing one. It
 * builds a query URL from the form fields and sends it on a background AsyncTask. The city comes
 * back from ChangeCityActivity through onActivityResult with result code 98 and fills cityid,
 * which both submit paths require. AddShopPost parses the response into a flag/reason map and
 * shows a success dialog, while DelShop reduces its response to a status string. The success
 * dialogs and the back key finish with result code 999 and the shop name, and confirmed saves set
 * the upshop preference to 1.
 */
package com.taldario.ugc.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldario.framework.activity.TaldarioActivity;
import com.taldario.framework.entity.CommonProtoBufResult;
import com.taldario.framework.util.DDUtil;
import com.taldario.framework.util.NetUtil;
import com.taldario.ugc.R;
import com.taldario.ugc.service.DBS;
import com.taldario.ugc.service.DDS;

import java.util.ArrayList;

public class AddShopActivity extends TaldarioActivity {
	EditText etmendian, etaddress, ettel;
	RelativeLayout rlcity;
	TextView tvcity, tvqu, tvshopname;
	Button btnok;
	/**
	 * Values of the store being edited, read from the intent only in fix mode; poi_id and city_no
	 * identify it in the update and delete requests and in the local history key.
	 */
	String name, address, city_name, poi_id, city_no, status, tel;
	/**
	 * cityid stays empty until a city is picked or fix mode copies city_no into it, and the empty
	 * value is what blocks submission.
	 */
	String cityname = "", cityid = "", shopname;
	LinearLayout lldel;
	/**
	 * True when editing an existing store; it selects the button handler's branch, shows the
	 * delete row and picks which success dialog appears.
	 */
	boolean fix = false;
	/**
	 * Optional list from the caller; after a successful add the new poi key is appended through
	 * DDS.addPoiCheckBox and returned in the result intent, and null means nothing is tracked.
	 */
	private ArrayList itArray;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 98 from the city picker is handled and requestCode is ignored;
		// Integer.valueOf throws if the returned id is not numeric.
		if (resultCode == 98) {
			cityname = data.getExtras().getString("city");
			cityid = data.getExtras().getString("cityid");
			if (!("").equals(cityname)) {
				// Shows the id with a leading 0 and a trailing dash, e.g. id 21 displays as 021-.
				tvqu.setText("0" + cityid + "-");
				tvcity.setText(cityname);
				// The chosen city is stored both in DDUtil and in DDS so later screens read the
				// same city.
				DDUtil.setCurrentCityName(mthis, cityname);
				DDUtil.setCurrentCityId(mthis, Integer.valueOf(cityid));
				DDS.getInstance().setCurrentCityId(mthis, Integer.valueOf(cityid));
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newaddshop);
		lldel = (LinearLayout) findViewById(R.id.lldel);
		fix = getIntent().getBooleanExtra("fix", false);
		DDUtil.hideInput(mthis);
		tvqu = (TextView) findViewById(R.id.tvqu);
		tvshopname = (TextView) findViewById(R.id.tvshopname);
		tvcity = (TextView) findViewById(R.id.tvcity);
		rlcity = (RelativeLayout) findViewById(R.id.rlcity);
		etmendian = (EditText) findViewById(R.id.etmendian);
		etaddress = (EditText) findViewById(R.id.etaddress);
		ettel = (EditText) findViewById(R.id.ettel);
		// A missing myname extra becomes empty, and -1 is treated the same as no name.
		shopname = getIntent().getStringExtra("myname") == null ? "" : getIntent().getStringExtra("myname");
		if ("-1".equals(shopname.trim())) {
			shopname = "";
		}
		if(getIntent() != null){
			itArray = getIntent().getParcelableArrayListExtra("itArray");
		}
		tvshopname.setText("商户名称: " + shopname);
		// With no passed name, the label falls back to the stored user name unless that value is
		// -1.
		if ("".equals(shopname) && !"-1".equals(DDUtil.getUserName(mthis))) {
			tvshopname.setText("商户名称: " + DDUtil.getUserName(mthis));
		}
		rlcity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(mthis, ChangeCityActivity.class);
				// The picker's answer is recognised by result code 98 in onActivityResult, not by
				// this request code.
				startActivityForResult(i, 98);
			}
		});
		DDS.getInstance().setTitle(mthis,"添加门店");
		btnok = (Button) findViewById(R.id.btnok);
		btnok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// In fix mode only the city is checked, so empty name or address fields are still
				// sent; poi_id comes from the intent read during fix-mode setup.
				if (fix) {
					if (cityid.equals("")) {
						DDUtil.showDialog(mthis, "请选择一个城市", null);
					} else {
						String strcity = tvcity.getText().toString();
						String poi_name = etmendian.getText().toString();
						String poi_address = etaddress.getText().toString();
						String tel = ettel.getText().toString();
						// The three text fields are URL-encoded with NetUtil.encodeParam, while
						// cityid and poi_id are appended as they are.
						String myurl = DDS.getInstance().getServiceUrl(mthis, R.string.updata_shop) + "?city_no=" + cityid + "&poi_id=" + poi_id + "&poi_name=" + NetUtil.encodeParam(poi_name) + "&poi_address=" + NetUtil.encodeParam(poi_address) + "&tel=" + NetUtil.encodeParam(tel);
						// Each AsyncTask's onPostExecute calls loadingOff, so every loadingOn here
						// is paired with one task.
						loadingOn(null);
						AddShopPost fixshop = new AddShopPost();
						fixshop.execute(myurl);
					}
				} else {
					String strmendian = etmendian.getText().toString();
					String straddress = etaddress.getText().toString();
					String strphone = ettel.getText().toString();
					//除电话外的字段必须全填
					if (("").equals(strmendian) || ("").equals(straddress) || ("").equals(cityid)) {
						DDUtil.showDialog(mthis, "除电话外所有项目必填", null);
					} else {
						loadingOn(null);
						// New stores are sent with fixed coordinates x=0 and y=0 and the merchant
						// id from DDUtil.getUserShopid.
						String url = DDS.getInstance().getServiceUrl(mthis, R.string.add_shop) + "?city_no=" + cityid + "&poi_name=" + NetUtil.encodeParam(strmendian) + "&poi_address=" + NetUtil.encodeParam(straddress) + "&tel=" + NetUtil.encodeParam(strphone) + "&x=0&y=0&merchant_id=" + DDUtil.getUserShopid(mthis);
						AddShopPost addshop = new AddShopPost();
						addshop.execute(url);
					}
				}
			}
		});
		// Fix-mode setup runs after the listeners are attached; it overwrites the shop name,
		// disables the city picker, shows the delete row and preloads the form, and any exception
		// here is printed, skipping the remaining steps.
		if (fix) {
			try {
				if (!"-1".equals(DDUtil.getUserName(mthis))) {
					tvshopname.setText("商户名称: " + DDUtil.getUserName(mthis));
				}
				shopname = DDUtil.getUserName(mthis);
				rlcity.setEnabled(false);
				lldel.setVisibility(View.VISIBLE);
				btnok.setText("确认修改");
				name = getIntent().getStringExtra("name");
				address = getIntent().getStringExtra("address");
				city_name = getIntent().getStringExtra("city_name");
				poi_id = getIntent().getStringExtra("poi_id");
				city_no = getIntent().getStringExtra("city_no");
				status = getIntent().getStringExtra("status");
				tel = getIntent().getStringExtra("tel");
				// Copying city_no into cityid lets the button handler's city check pass without
				// opening the picker.
				cityid = city_no;
				tvqu.setText("0" + cityid + "-");
				tvcity.setText(city_name);
				etmendian.setText(name);
				etaddress.setText(address);
				// Keeps only the piece after the first dash, e.g. 010-12345678 shows 12345678; a
				// number without a dash is shown whole.
				if (tel.contains("-")) {
					ettel.setText(tel.split("-")[1]);
				} else {
					ettel.setText(tel);
				}
				lldel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// The delete request identifies the store by poi_id together with the
						// merchant id.
						String delurl = DDS.getInstance().getServiceUrl(mthis, R.string.del_shop) + "?poi_id=" + poi_id + "&merchant_id=" + DDUtil.getUserShopid(mthis);
						loadingOn("删除中...");
						DelShop delShop = new DelShop();
						delShop.execute(delurl);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	//删除门店
	 class DelShop extends AsyncTask<String, Void, String> {

		@Override
		protected void onPostExecute(String result) {
			loadingOff();
			// result is 1 on success, empty when the request failed or returned nothing, and
			// otherwise the server's reason (flag 0) or the raw flag value.
			if ("1".equals(result)) {
				// The history key is poi_id and city_no joined by an underscore, e.g. poi 88 in
				// city 21 gives 88_21, the same form AddShopPost builds for new stores.
				DBS.getInstance(mthis).delPoiHistory(poi_id + "_" + city_no);
				AlertDialog.Builder b = new AlertDialog.Builder(mthis).setTitle("提示：").setMessage("删除成功");
				b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// upshop is written only once the user confirms the dialog, not when the
						// delete itself succeeds.
						DDUtil.writePreferences(mthis, "upshop", "1");
						Intent i = new Intent();
						i.putExtra("name", shopname);
						setResult(999, i);
						finish();
					}
				}).create();
				b.show();
			} else if ("".equals(result)) {
				DDUtil.showDialog(mthis, "网络异常，请稍后重试!", null);
			} else {
				DDUtil.showDialog(mthis, result, null);
			}
		}

		@Override
		protected String doInBackground(String... arg0) {
			// Starts empty so any failure path is reported as a network error by onPostExecute.
			String status = "";
			try {
				CommonProtoBufResult.rs myrs = NetUtil.getCommonJsonResult(mthis, arg0[0]);
				if(myrs != null){
					CommonProtoBufResult.Map map = myrs.getInfoMap();
					status = map.get("flag");
					if ("0".equals(status)) {
						status = map.get("reason");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				status = "";
			}
			return status;
		}
	}

	 /**
	  * Sends the built URL through NetUtil.getSourceByPOST and hands the parsed info map to
	  * onPostExecute, or null when the request or parsing fails.
	  */
	 class AddShopPost extends AsyncTask<String, Void, CommonProtoBufResult.Map> {

		@Override
		protected void onPostExecute(CommonProtoBufResult.Map result) {
			loadingOff();
			if (result != null) {
				try {
					String reason = "";
					String flag = result.get("flag");
					reason = result.get("reason");
					// The key is built before the flag is checked; it is only used when an add
					// succeeds.
					String newPid = result.get("poi_id") + "_" + result.get("city_no");
					if ("1".equals(flag)) {								
						if (fix) {
							AlertDialog.Builder b = new AlertDialog.Builder(mthis).setTitle("提示：").setMessage("修改成功");
							b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									DDUtil.writePreferences(mthis, "upshop", "1");
									Intent i = new Intent();
									i.putExtra("name", shopname);
									setResult(999, i);
									finish();
								}
							}).create();
							b.show();
						} else {
							// The caller's list is extended only when one was passed in, and the
							// updated list goes back in the result intent once the user finishes.
							if(itArray != null){
								itArray = DDS.getInstance().addPoiCheckBox(itArray,newPid);
							}
							AlertDialog.Builder b = new AlertDialog.Builder(mthis).setTitle("提示：").setMessage("添加成功,是否要继续添加门店");
							b.setPositiveButton(" 添加完毕", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									DDUtil.writePreferences(mthis, "upshop", "1");
									Intent i = new Intent();
									i.putExtra("name", shopname);
									if(itArray != null){
										i.putParcelableArrayListExtra("itArray",itArray);
									}
									setResult(999, i);
									finish();
								}
							}).setNegativeButton("继续添加", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									DDUtil.writePreferences(mthis, "upshop", "1");
									dialog.dismiss();
									etmendian.setText("");
									etaddress.setText("");
									ettel.setText("");
								}
							}).create();
							b.show();
						}
					} else {
						DDUtil.showDialog(mthis, reason, null);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(mthis, "网络连接出错", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected CommonProtoBufResult.Map doInBackground(String... arg0) {
			CommonProtoBufResult.Map map = null;
			try {
				// Any exception, including a parse failure, leaves map null, which onPostExecute
				// reports with the connection-error toast.
				CommonProtoBufResult.rs rs = CommonProtoBufResult.rs.parseFrom(NetUtil.getSourceByPOST(mthis, arg0[0], null));
				map = rs.getInfoMap();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return map;
		}
	}

	/**
	 * An empty error message from the base activity is replaced with a generic network error
	 * before it is shown.
	 */
	@Override
	public void onGetError(String msg) {
		if ("".equals(msg)) {
			msg = "网络异常，请稍后重试!";
		}
		DDUtil.showDialog(mthis, msg, null);
	}

	/**
	 * Applies the same flag/reason handling as AddShopPost.onPostExecute to the base activity's
	 * rs_2 result, so changes to the success dialogs need to be made in both places.
	 */
	@Override
	public void OnGetJson() {
		// When rs_2 is null nothing is shown; only a null info map produces the toast.
		if (rs_2 != null) {
			CommonProtoBufResult.Map map = rs_2.getInfoMap();
			if (map != null) {
				String reason = "";
				String flag = map.get("flag");
				reason = map.get("reason");
				String newPid = map.get("poi_id") + "_" + map.get("city_no");
				if ("1".equals(flag)) {
					if (fix) {
						AlertDialog.Builder b = new AlertDialog.Builder(mthis).setTitle("提示：").setMessage("修改成功");
						b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								DDUtil.writePreferences(mthis, "upshop", "1");
								Intent i = new Intent();
								i.putExtra("name", shopname);
								setResult(999, i);
								finish();
							}
						}).create();
						b.show();
					} else {
						if(itArray != null){
							itArray = DDS.getInstance().addPoiCheckBox(itArray,newPid);
						}
						AlertDialog.Builder b = new AlertDialog.Builder(mthis).setTitle("提示：").setMessage("添加成功,是否要继续添加门店");
						b.setPositiveButton(" 添加完毕", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								DDUtil.writePreferences(mthis, "upshop", "1");
								Intent i = new Intent();
								i.putExtra("name", shopname);
								if(itArray != null){
									i.putParcelableArrayListExtra("itArray",itArray);
								}
								setResult(999, i);
								finish();
							}
						}).setNegativeButton("继续添加", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								DDUtil.writePreferences(mthis, "upshop", "1");
								dialog.dismiss();
								etmendian.setText("");
								etaddress.setText("");
								ettel.setText("");
							}
						}).create();
						b.show();
					}
				} else {
					DDUtil.showDialog(mthis, reason, null);
				}
			} else {
				Toast.makeText(mthis, "网络连接出错", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// setPageRef runs for every key press, before the key is checked.
		setPageRef();
		// The first back press (not an auto-repeat) returns 999 with the shop name even if nothing
		// was saved.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			Intent i = new Intent();
			i.putExtra("name", shopname);
			setResult(999, i);
			this.finish();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);

		}
	}
	
	
}
