/*
 * Builds a settings screen whose top row either starts login or logs out, depending on whether the
 * stored user id is "-1". In the logged-out case it also hides the change-password row. The title
 * bar's right button opens a help page in BaseWebView. Four fixed rows, each a HashMap, fill a
 * ListView through ListAdapter. Item clicks are dispatched by position, so the order in which rows
 * are built must match the cases in onItemClick.
 */
package com.taldario.ugc.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.taldario.framework.activity.BaseWebView;
import com.taldario.framework.activity.TaldarioActivity;
import com.taldario.framework.util.DDUtil;
import com.taldario.framework.util.ILoginCallBack;
import com.taldario.ugc.R;
import com.taldario.ugc.service.DDS;
import com.taldario.ugc.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingActivity extends TaldarioActivity {
	RelativeLayout rlexit, rlpass;
	ListView listView;
	ArrayList mylist;
	BaseAdapter adapter;
	TextView tvUp, tvzhizhao;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		rlpass = (RelativeLayout) findViewById(R.id.rlpass);
		tvzhizhao = (TextView) findViewById(R.id.tvzhizhao);
		// A user id of "-1" means no one is logged in, so the top row is relabeled and the
		// password row and its divider line are hidden.
		if ("-1".equals(DDUtil.getUserId(mthis))) {
			tvzhizhao.setText("登录");
			rlpass.setVisibility(View.GONE);
			findViewById(R.id.zheline).setVisibility(View.GONE);
		}
		tvUp = (TextView) findViewById(R.id.tvUp);
		tvUp.setText(DDUtil.getUserPhone(mthis));
		rlexit = (RelativeLayout) findViewById(R.id.rlexit);
		rlexit.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The id is read again at click time, so the row chooses between login and logout
				// based on the current session, not on the state when the screen was created.
				if ("-1".equals(DDUtil.getUserId(mthis))) {
					// Only after a successful login does the callback open MainActivity and close
					// this screen.
					DDUtil.userLogin(mthis, new ILoginCallBack() {

						@Override
						public void OnLogin() {
							Intent i = new Intent(mthis, MainActivity.class);
							startActivity(i);
							finish();
						}
					});
				} else {
					DDUtil.showDialog(mthis, "你确认要注销吗?", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Logout clears the user, the static login callback and the saved city
							// name and id, then opens LoginActivity with "exit" set to true and
							// finishes this screen.
							UserManager userManager = UserManager.getInstance(mthis);
							userManager.userQuit(mthis);
							DDUtil.iLoginCallBack = null;
							DDUtil.setCurrentCityName(mthis, "");
							DDUtil.setCurrentCityId(mthis, 0);
							Intent i = new Intent(mthis, LoginActivity.class);
							i.putExtra("exit", true);
							startActivity(i);
							finish();
						}

					});
				}
			}
		});
		rlpass.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent i = new Intent(mthis, ChangePassActivity.class);
				startActivity(i);
			}
		});
		DDS.getInstance().setTitle(mthis, "设置", "帮助", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it1 = new Intent(mthis, BaseWebView.class);
				it1.putExtra("url", getResources().getString(R.string.help));
				it1.putExtra("title","帮助");
				startActivity(it1);
			}
		});
		mylist = new ArrayList();
		// Row positions are fixed: 0 feedback, 1 phone, 2 about, 3 update check. Rows 1 and 3 also
		// carry a "tel" value, which the adapter shows on the right; for row 3 it is the local
		// version name.
		for (int i = 0; i < 4; i++) {
			HashMap map = new HashMap();

			switch (i) {
			case 0:
				map.put("name", "我有意见");

				break;
			case 1:
				map.put("name", "客服电话");
				map.put("tel", "400-000-0000");
				break;
			case 2:
				map.put("name", "关于我们");

				break;
			case 3:
				map.put("name", "检查更新");
				map.put("tel", DDUtil.getLocalVerName(mthis));
				break;
			}
			mylist.add(map);
		}
		listView = (ListView) findViewById(R.id.list_view);

		adapter = new ListAdapter(this, mylist, R.layout.setting_item, new String[] { "name" },
				new int[] { R.id.name });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:
					Intent iMind = new Intent(mthis, IHaveMindActivity.class);
					startActivity(iMind);
					break;
				case 1:
					// The number is written here again instead of being read from row 1's map, so
					// both places must be changed together.
					String tel = "400-000-0000";
					// ACTION_DIAL only opens the dialer with the number filled in and does not
					// place the call.
					mthis.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel)));
					break;
				case 2:
					Intent iAbout = new Intent(mthis, AboutUsActivity.class);
					startActivity(iAbout);
					break;
				// 检查更新
				case 3:
					// The update URL is the service URL plus a query giving the client type and
					// the local version name.
					DDUtil.checkAppUpdate(mthis, true, DDS.getInstance().getServiceUrl(mthis, R.string.up_app) + "?client_type=android&app_version=" + DDUtil.getLocalVerName(mthis));
					break;

				default:
					break;
				}

			}

		});
	}

	// listview适配
	public class ListAdapter extends SimpleAdapter {

		Context context;

		/**
		 * The stored context is not used by getView, which inflates rows with mthis.
		 */
		public ListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			this.context = context;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// Each call inflates a new row instead of reusing convertView.
			try {
				HashMap map = new HashMap();
				ViewHolder holder = new ViewHolder();

				convertView = LayoutInflater.from(mthis).inflate(R.layout.setting_item, null);
				holder.tvtitle = (TextView) convertView.findViewById(R.id.tvtitle);

				holder.tvver = (TextView) convertView.findViewById(R.id.tvver);

				convertView.setTag(holder);
				// The row data is read from the outer mylist by position, which is the same list
				// that was passed to the constructor.
				HashMap<String, Object> listmap = (HashMap) mylist.get(position);

				String name = listmap.get("name") == null ? "" : listmap.get("name").toString();
				holder.tvtitle.setText(name);

				// A missing or empty "tel" hides tvver. For example, row 0 has no "tel", so its
				// tvver is GONE, while row 3 shows the version name.
				String tel = listmap.get("tel") == null ? "" : listmap.get("tel").toString();
				if (!"".equals(tel)) {
					holder.tvver.setVisibility(View.VISIBLE);
					holder.tvver.setText(tel);
				} else {
					holder.tvver.setVisibility(View.GONE);

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;

		}
	}

	/**
	 * Holds the title and right-hand text views of one settings row.
	 */
	class ViewHolder {
		public TextView tvtitle, tvver;
	}
}
