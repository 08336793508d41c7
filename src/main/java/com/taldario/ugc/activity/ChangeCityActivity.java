/*
 * Shows the list of opened cities as an alphabetically grouped ListView with a letter side bar and
 * a floating letter overlay. Tapping a city returns its name and id to the caller with result code
 * 98. The city list lives in the static list field, so once it is loaded later instances reuse it
 * without a request; otherwise onCreate fetches it and OnGetJson fills the list. Both paths build
 * a ListAdapter, whose constructor fills alphaIndexer and sections, and then scroll near the
 * current city. The letter listener reads those two fields, and the overlay window added in
 * initOverlay is removed again in onDestroy.
 */
package com.taldario.ugc.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldario.framework.activity.TaldarioActivity;
import com.taldario.framework.entity.CommonProtoBufResult;
import com.taldario.framework.util.DDUtil;
import com.taldario.framework.view.MyLetterListView;
import com.taldario.ugc.R;
import com.taldario.ugc.service.DDS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 选择城市
 * 
 * 
 */
public class ChangeCityActivity extends TaldarioActivity {
	private ListView personList;
	/**
	 * Maps an upper-case first letter, or "#", to the index of the first row in that group; each
	 * ListAdapter rebuilds it and the letter side bar listener reads it.
	 */
	private HashMap<String, Integer> alphaIndexer;
	private MyLetterListView letterListView;
	private Handler handler;
	private OverlayThread overlayThread;
	private TextView overlay;
	/**
	 * Has the same length as the list; only the first index of each letter group holds the letter,
	 * and the other slots stay null.
	 */
	private String[] sections;
	private BaseAdapter adapter;
	private TextView tvkaitong;
	private static final String NAME = "name";
	private static final String NUMBER = "g_mapid";
	private static final String SORT_KEY = "pinyin";
	/**
	 * Static, so the loaded cities outlive this activity and all its instances share them; a
	 * non-null value skips the network request in onCreate.
	 */
	public static List<CommonProtoBufResult.Map> list;
	ArrayList<String> ds = new ArrayList<String>();
	int count = 0;
	String currcity;
	/**
	 * The row the list scrolls to once it is filled; it stays 0 when the current city is not in
	 * the list.
	 */
	int currcityposition = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.city);
		// Read before the list is built, because both the position search and the check mark in
		// getView compare against it.
		currcity = DDUtil.getCurrentCityName(mthis);
		DDS.getInstance().setTitle(mthis, "选择城市");

		// 定义控件
		personList = (ListView) findViewById(R.id.list_view);
		letterListView = (MyLetterListView) findViewById(R.id.MyLetterListView01);
		letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
		tvkaitong = (TextView) findViewById(R.id.tvkaitong);
		alphaIndexer = new HashMap<String, Integer>();
		handler = new Handler();
		overlayThread = new OverlayThread();
		// The overlay must exist before any letter touch, since the listener sets its text and
		// visibility.
		initOverlay();

		personList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// 返回选中的城市名称和城市ID
					CommonProtoBufResult.Map record = list.get(position);
					String city = record.get(NAME);
					String cityid = record.get(NUMBER);
					Intent i = new Intent();
					i.putExtra("city", city);
					i.putExtra("cityid", cityid);
					// The caller receives result code 98 with the extras city and cityid, and
					// finish closes the picker right away.
					setResult(98, i);
					finish();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Cached list: fill the header count and the adapter without touching the network.
		if (list != null) {
			count = list.size();
			tvkaitong.setText("目前已开通" + count + "个城市,更多城市正在开通中");
			setAdapter(list);

			// 确定当前城市的位置
			for (int i = 0; i < list.size(); i++) {
				try {
					String temp = list.get(i).get("name");
					if (currcity.equals(temp)) {
						// 显示当前城市
						if (i - 2 > 0) {
							currcityposition = i - 2;
						} else {
							currcityposition = i;
						}
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			personList.setSelection(currcityposition);

		} else {
			// No cached list: request it; the reply is handled by the OnGetJson and onGetError
			// overrides below.
			getJson(DDS.getInstance().getServiceUrl(mthis, R.string.get_city_list) + "?dataversion=0.0.0",
					true);
		}

	}

	@Override
	public void onGetError(String msg) {
		// The retry sends the same request as onCreate.
		DDUtil.showDialog(mthis, "网络异常，现在重试?", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				getJson(DDS.getInstance().getServiceUrl(mthis, R.string.get_city_list) + "?dataversion=0.0.0",
						true);
				dialog.dismiss();
			}
		});
	}

	@Override
	public void OnGetJson() {
		if (rs_2 != null) {
			// Stores the reply in the static field, so later openings of this screen reuse it.
			list = rs_2.getResultListList();
			count = list.size();
			tvkaitong.setText("目前已开通" + count + "个城市,更多城市正在开通中");
			setAdapter(list);

			// 确定当前城市的位置
			for (int i = 0; i < list.size(); i++) {
				try {
					String temp = list.get(i).get("name");
					if (currcity.equals(temp)) {
						// 显示当前城市
						if (i - 2 > 0) {
							currcityposition = i - 2;
						} else {
							currcityposition = i;
						}
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			personList.setSelection(currcityposition);
		} else {
			// A null reply also offers to resend the same request.
			DDUtil.showDialog(mthis, "数据出错，请重试", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					getJson(
							DDS.getInstance().getServiceUrl(mthis, R.string.get_city_list) + "?dataversion=0.0.0",
							true);
					dialog.dismiss();
				}
			});
		}

	}

	private void setAdapter(List<CommonProtoBufResult.Map> list) {
		// Each call builds a fresh adapter, which also rebuilds alphaIndexer and sections for the
		// letter bar.
		adapter = new ListAdapter(this, list);
		personList.setAdapter(adapter);
	}

	private class ListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<CommonProtoBufResult.Map> list;

		@SuppressWarnings({ "rawtypes", "unchecked" })
		public ListAdapter(Context context, List<CommonProtoBufResult.Map> list) {
			this.inflater = LayoutInflater.from(context);
			this.list = list;
			// Replaces the activity's index fields, so the letter bar always follows the most
			// recently built list.
			alphaIndexer = new HashMap<String, Integer>();
			sections = new String[list.size()];

			for (int index = 0; index < list.size(); index++) {
				// 当前汉语拼音首字母
				CommonProtoBufResult.Map map = list.get(index);
				String currentStr = getAlpha(map.get(SORT_KEY).toString());
				// 上一个汉语拼音首字母，如果不存在为" "
				String previewStr = (index - 1) >= 0 ? getAlpha(list.get(index - 1).get(SORT_KEY)
						.toString()) : " ";
				// A row starts a group when its letter differs from the previous row's letter:
				// with pinyin values "beijing", "baoding", "chengdu" the index gets B→0 and C→2,
				// and sections becomes {"B", null, "C"}. If a letter reappears later, put keeps
				// only its last start index.
				if (!previewStr.equals(currentStr)) {
					String name = getAlpha(map.get(SORT_KEY).toString());
					alphaIndexer.put(name, index);
					sections[index] = name;
				}
			}
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Inflates only when there is no recycled row, and caches the child views in a
			// ViewHolder tag for reuse.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item, null);
				holder = new ViewHolder();
				holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
				holder.ivCheck = (ImageView) convertView.findViewById(R.id.ivcheck);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.number = (TextView) convertView.findViewById(R.id.number);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			CommonProtoBufResult.Map map = list.get(position);
			String name = map.get(NAME).toString();
			holder.name.setText(name);
			// The check mark shows on the row whose name equals the current city; every other row
			// gets GONE, so recycled rows do not keep a stale mark.
			if (name.equals(currcity)) {
				holder.ivCheck.setVisibility(View.VISIBLE);
			} else {
				holder.ivCheck.setVisibility(View.GONE);
			}

			// 这个传上来的数据是城市编号并非电话号码
			holder.number.setText("");

			// 当前汉语拼音首字母
			String currentStr = getAlpha(map.get(SORT_KEY).toString());
			// 上一个汉语拼音首字母，如果不存在为" "
			String previewStr = (position - 1) >= 0 ? getAlpha(list.get(position - 1).get(SORT_KEY)
					.toString()) : " ";
			// Same group-start rule as the constructor: the letter header shows only on the first
			// row of each group, and row 0 always shows one because its predecessor counts as " ".
			if (!previewStr.equals(currentStr)) {
				holder.alpha.setVisibility(View.VISIBLE);
				holder.alpha.setText(currentStr);
			} else {
				holder.alpha.setVisibility(View.GONE);
			}

			return convertView;
		}

		private class ViewHolder {
			TextView alpha;
			TextView name;
			TextView number;
			ImageView ivCheck;
		}
	}

	private class LetterListViewListener implements MyLetterListView.OnTouchingLetterChangedListener {
		@Override
		public void onTouchingLetterChanged(final String s) {
			// A letter with no group in the list is ignored, so nothing scrolls and no overlay
			// appears.
			if (alphaIndexer.get(s) != null) {
				int position = alphaIndexer.get(s);
				personList.setSelection(position);
				// sections holds a letter at every index stored in alphaIndexer, so this text is
				// never null here.
				overlay.setText(sections[position]);
				overlay.setVisibility(View.VISIBLE);
				// Cancels any pending hide first, so fast letter changes keep the overlay up until
				// 1.5 seconds after the last one.
				handler.removeCallbacks(overlayThread);
				// 延迟1.5秒后执行，让overlay为不可见
				handler.postDelayed(overlayThread, 1500);
			}
		}
	}

	// 设置overlay不可见
	private class OverlayThread implements Runnable {

		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}
	}

	// The overlay was added to the window manager, not to this window, so it is removed here.
	@Override
	protected void onDestroy() {
		((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(overlay);
		super.onDestroy();
	}

	// 初始化汉语拼音首字母弹出提示框
	private void initOverlay() {
		// Inflated with no parent and attached directly to the window manager, so it floats above
		// the list.
		overlay = (TextView) LayoutInflater.from(this).inflate(R.layout.overlay, null);
		overlay.setVisibility(View.INVISIBLE);

		// The window is not touchable and not focusable, so touches pass through to the list and
		// side bar beneath it.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(overlay, lp);
	}

	@SuppressWarnings("unused")
	private String getAlpha(String str) {
		// Returns the upper-cased first non-blank character when it is an ASCII letter, otherwise
		// "#": " shanghai" gives "S", "3d" gives "#", and null or blank gives "#".
		String sortStr;
		if (str == null) {
			sortStr = "#";
		} else if (str.trim().length() == 0) {
			sortStr = "#";
		} else {
			char c = str.trim().substring(0, 1).charAt(0);

			Pattern pattern = Pattern.compile("^[A-Za-z]+$");
			if (pattern.matcher(c + "").matches()) {
				sortStr = (c + "").toUpperCase();
			} else {
				sortStr = "#";
			}
		}

		return sortStr;
	}
}
