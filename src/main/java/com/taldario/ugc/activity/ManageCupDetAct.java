/*
 * Shows one coupon from the manage list, built from intent extras, and sets the title, status
 * text, buttons and request URL according to the tab (1 online, 2 under review, 4 offline, as the
 * switch comment says). The first button reopens ReleaseCupAct in edit mode with the raw extras.
 * The second button sends the tab's request to url through getJson. OnGetJson then confirms with a
 * dialog and finishes with result code 21, 22 or 24, one per tab.
 */
package com.taldario.ugc.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldario.framework.activity.TaldarioActivity;
import com.taldario.framework.entity.CommonProtoBufResult;
import com.taldario.framework.util.DDUtil;
import com.taldario.ugc.R;
import com.taldario.ugc.service.DDS;

/**
 * 管理优惠券详细页面
 */
public class ManageCupDetAct extends TaldarioActivity {
	
	/**
	 * Selects the screen mode through setTabDet and OnGetJson; only 1, 2 and 4 have branches
	 * there.
	 */
	private int tabId;
	private String cupId;
	private Button but1;
	private Button but2;
	private String date;
	private String clicks;
	private String explain;
	private String cupInfo;
	private String name;
	/**
	 * Holds the request URL for the second button; setTabDet overwrites whatever the intent
	 * supplied.
	 */
	private String url = "";
	private String dis_state;
	private String poiList;
	private String resStr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.release_cup_det);

		// Defaults to 1 (the online tab) when the extra is absent.
		tabId = getIntent().getIntExtra("tab", 1);
		cupId = getIntent().getStringExtra("cupId");
		name = DDUtil.getUserName(mthis);
		cupInfo = getIntent().getStringExtra("cupInfo");
		try {
			// Turns "%20" into spaces; if this throws, the raw extra is kept instead.
			explain = getIntent().getStringExtra("explain").replaceAll("%20", " ");
		} catch (Exception e) {
			e.printStackTrace();
			explain = getIntent().getStringExtra("explain");
		}
		String newExp = explain;
		
		// Both "__" and "##" become line breaks only in the displayed copy, so "a__b##c" shows as
		// three lines. explain keeps the markers and is passed unchanged to the edit screen.
		if(explain.contains("__") || explain.contains("##")){
			newExp = newExp.replace("__", "\r\n");
			newExp = newExp.replace("##", "\r\n");
		}

	
		clicks = getIntent().getStringExtra("clicks");
		date = getIntent().getStringExtra("date");
		poiList = getIntent().getStringExtra("poiList");
		dis_state = getIntent().getStringExtra("dis_state");

		String strDate= "";
		// Expects exactly one dash, "start-end", with each half converted by getDateChinese; any
		// other part count leaves strDate empty, and the label then shows nothing after it.
		String[] sdate = date.split("-");
		if(sdate.length ==2){
			strDate = DDS.getInstance().getDateChinese(sdate[0]);
			strDate +="-" + DDS.getInstance().getDateChinese(sdate[1]);
		}
		

		TextView txtName = (TextView) findViewById(R.id.rel_det_txt1);
		TextView txtPoiList = (TextView) findViewById(R.id.rel_det_poilist);
		if (!TextUtils.isEmpty(poiList) && poiList.length() > 0) {
			// Counts the comma-separated store entries, so "a,b,c" gives 3 stores.
			txtPoiList.setText("参与门店 (" + poiList.split(",").length + "家)");
		}
		TextView txtCupInfo = (TextView) findViewById(R.id.rel_det_txt2);
		TextView txtDate = (TextView) findViewById(R.id.rel_det_txt3);
		TextView txtExplain = (TextView) findViewById(R.id.rel_det_txt4);
		TextView txtContract = (TextView) findViewById(R.id.rel_det_contract);
		LinearLayout title = (LinearLayout) findViewById(R.id.rel_det_title);
		LinearLayout help = (LinearLayout) findViewById(R.id.rel_det_help);
		RelativeLayout butPoi = (RelativeLayout) findViewById(R.id.rel_rl_poi);
		url = getIntent().getStringExtra("url");
		
		title.setVisibility(View.VISIBLE);
		help.setVisibility(View.GONE);
		txtName.setText(name);
		txtCupInfo.setText(cupInfo);
		txtDate.setText("有效期：" + strDate);
		txtExplain.setText(newExp);

		but1 = (Button) findViewById(R.id.rel_det_btn1);
		but2 = (Button) findViewById(R.id.rel_det_btn2);

		but1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent newIt = new Intent();
				// Sets result code 12 for the caller before this screen finishes and the edit
				// screen takes its place.
				setResult(12, newIt);

				Intent it = new Intent(mthis, ReleaseCupAct.class);
				it.putExtra("tab", tabId);
				it.putExtra("isEdit", true);
				it.putExtra("cupId", cupId);
				it.putExtra("cupInfo", cupInfo);
				it.putExtra("explain", explain);
				it.putExtra("date", date);
				it.putExtra("poiList", poiList);

				startActivity(it);
				finish();
			}
		});
		but2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads the url field when clicked, so it uses the value setTabDet built rather
				// than the intent extra.
				getJson(url, true);
			}
		});
		
		butPoi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(mthis, ManageCupPoiAct.class);
				it.putExtra("cupId", cupId);
				it.putExtra("mtype", "cymd");
				it.putExtra("tab", tabId);
				startActivity(it);
			}
		});
		
		txtContract.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it1 = new Intent(mthis, AgreementAct.class);
				it1.putExtra("url", getResources().getString(
						R.string.rel_det_contract));
				it1.putExtra("title", "优惠券协议");
				startActivity(it1);
			}
		});
		// Must run after but1 and but2 are bound, because it sets their labels; it also fills url.
		setTabDet(tabId);

	}

	/**
	 * Builds the base URL with coupon_id and the current city's g_mapid, then appends type=0, 1 or
	 * 2 for tabs 1, 2 and 4. For example, tab 4 yields ...&type=2. Any other tab leaves url
	 * without a type and the buttons with their layout text.
	 */
	private String setTabDet(int tabId) {
		url = DDS.getInstance().getServiceUrl(mthis, R.string.manage_det_update)
				+ "?coupon_id=" + cupId
				+ "&g_mapid=" + DDS.getInstance().getCurrentCityId(mthis);

		TextView txtTitle = (TextView) findViewById(R.id.rel_det_txt7);
		switch (tabId) {
		case 1:
			txtTitle.setText("用户浏览量：" + clicks + "次");
			DDS.getInstance().setTitle(mthis, "在线优惠券");
			url = url + "&type=0";
			resStr = "下线";
			but1.setText("修 改");
			but2.setText("下 线");

			break;
		case 2:
			// dis_state "1" means under review and "2" means rejected; any other value keeps the
			// layout's text.
			if ("1".equals(dis_state)) {
				txtTitle.setText("您好，您的优惠券正在审核中...");
			} else if ("2".equals(dis_state)) {
				txtTitle.setText("您好，您的优惠券审核未通过，请继续修改");
			}
			DDS.getInstance().setTitle(mthis, "审核中优惠券");
			url = url + "&type=1";
			resStr = "撤销";
			but1.setText("修 改");
			but2.setText("撤 销");
			break;
		case 4:
			txtTitle.setText("历史用户浏览量：" + clicks + "次");
			DDS.getInstance().setTitle(mthis, "已下线优惠券");
			url = url + "&type=2";
			resStr = "上线";
			but1.setText("修 改");
			
			but2.setText("上 线");
			break;
		}
		
		return url;
	}

	@Override
	public void OnGetJson() {
		CommonProtoBufResult.Map map = rs_2.getInfoMap();
		// Only flag "1" shows a dialog. Each tab's OK button finishes with its own result code
		// (21, 22 or 24) so the caller can tell which list changed. super.OnGetJson runs whatever
		// the flag.
		String flag = map.get("flag");
		AlertDialog.Builder builder = null;
		if ("1".equals(flag)) {
			switch (tabId) {
			// 1:在线优惠券，2：审核中优惠券，4：已下线优惠券
				case 1:
		{
			// 下线
			String msg = "您的优惠券已成功下线。该优惠券已转至\"下线\"列表中";
			builder = new AlertDialog.Builder(
					mthis).setMessage(msg);
			builder.setPositiveButton("我知道了",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							Intent it = new Intent();
							setResult(21, it);
							finish();
						}
					});
			builder.show();
		}
			break;
			case 2:
	{
			// 撤销
			String msg = "您的优惠券已成功撤销";
			Intent it = new Intent();
			builder = new AlertDialog.Builder(
					mthis)
					.setMessage(msg);
			builder.setPositiveButton("我知道了",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							Intent it = new Intent();
							setResult(22, it);
							finish();
						}
					});
			builder.show();
	}
			break;
			case 4:
	{
			// 上线
			String msg = "您的优惠券上线要求已提交，已转至\"审核中\"列表，等待审核后，该优惠券才能正式上线";
			builder = new AlertDialog.Builder(
					mthis).setMessage(msg);
			builder.setPositiveButton("我知道了",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							Intent it = new Intent();
							setResult(24, it);
							finish();
						}
					});
			builder.show();
	}
			}
		}
	
		super.OnGetJson();
	}
}
