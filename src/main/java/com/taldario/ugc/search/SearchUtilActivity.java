/*
 * Screen that shows the saved search history for the type given in the "stype" extra, filters it
 * as the user types, and returns the chosen text to its caller. Each non-empty edit re-runs
 * dbSearch, which reloads up to ten matching rows through DBS and installs a new adapter and click
 * listener. When there are results, one extra row with id "-1" is appended and acts as a "clear
 * history" entry. The button saves the trimmed text as history, then finishes with result code 99
 * and the text in the "stext" extra. The list field is read by dbSearch, the click handler and the
 * adapter, so all of them see the latest reload.
 */
package com.taldario.ugc.search;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.taldario.framework.activity.TaldarioActivity;
import com.taldario.ugc.R;
import com.taldario.ugc.service.DBS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchUtilActivity extends TaldarioActivity {
	private ArrayList<Map<String,String>> list;
	private ListView mList;
	private EditText mEdit;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.g_head_search);
		final String type = getIntent().getStringExtra("stype");
		mList = (ListView) findViewById(R.id.headSearch_list);
		mEdit = (EditText) findViewById(R.id.edit_head_search);
		mEdit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {
				// Clearing the field does not reload, so the last filtered list stays on screen.
				if (!"".equals(s.toString()))
					dbSearch(type,s.toString());		
			}
		});
		Button but = (Button) findViewById(R.id.but_head_search);
		but.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// setSearchHistory skips empty strings, so an empty search is not stored but is
				// still returned to the caller.
				String stext = mEdit.getText().toString().trim();
				
				DBS.getInstance(mthis).setSearchHistory(type,stext);
				
				Intent intent = new Intent();
				intent.putExtra("stext", stext);
				// The caller receives the text under "stext" with result code 99.
				setResult(99,intent);
				finish();
			}
		});
		// A null key makes getSearchHistory list this type's history unfiltered, newest first.
		dbSearch(type,null);
	}
	private void dbSearch(final String type,String key) {
		// The list is replaced on every search; the listeners and the adapter read this field
		// rather than a captured copy.
		list = DBS.getInstance(mthis).getSearchHistory(type, key);
			if (list != null) {
				// The sentinel is added only when there are results, so an empty history shows no
				// clear row. Example: 3 rows become 4 entries, and position 3 is the sentinel.
				if (list.size() > 0 ) {
					Map<String,String> map = new HashMap<String,String> ();
					map.put("id", "-1");
					map.put("str", "");
					list.add(map);
				}
				final ListAdapter mAdapter = new ListAdapter(this, list,
						R.layout.g_search_item, new String[] { "str" },
						new int[] { R.id.search_item_tv1 });
				mList.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
				mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
						String id_ =list.get(position).get("id");
						// The sentinel row asks for confirmation before deleting all history of
						// this type.
						if ("-1".equals(id_)) {
							AlertDialog dialog = new AlertDialog.Builder(
									mthis)
									.setMessage("确定要清除搜索记录吗？")
									.setTitle("友情提示")
									.setPositiveButton(
											"确定",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface arg0,
														int arg1) {
													DBS.getInstance(mthis).delAllSearchHistory(type);
													// Emptying the in-memory list as well makes the
													// re-set adapter show an empty screen without
													// querying again.
													list.clear();
													mList.setAdapter(mAdapter);
													mAdapter.notifyDataSetChanged();
												}
											})
									.setNegativeButton(
											"取消",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface arg0,
														int arg1) {
													arg0.dismiss();
												}
											}).create();
							dialog.show();
						} else {
							String str = list.get(position).get("str");
							// Setting the text fires afterTextChanged, which re-runs the search
							// filtered by the chosen entry.
							if (str.length() > 0) mEdit.setText(str);
						}
					}
				});
			}
		}
	/**
	 * Adds alternating row backgrounds and switches the arrow and the "clear" label for the
	 * sentinel row.
	 */
	public class ListAdapter extends SimpleAdapter {
		Context context;

		public ListAdapter(Context context, List<? extends Map<String, ?>> data,
				int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			this.context = context;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			// Even positions are gray and odd positions white; for example rows 0 and 2 are gray.
			if (position % 2 == 0)
				view.setBackgroundResource(R.color.gray_back);
			else
				view.setBackgroundResource(R.color.white);
		    // Reads the activity's list, which is the same object this adapter was built with.
		    String s = list.get(position).get("str");
		    String id = list.get(position).get("id");
		    ImageView g_item_arrow = (ImageView) view.findViewById(R.id.g_item_arrow);
		    TextView clear_history = (TextView)view.findViewById(R.id.clear_history);
			
			// The sentinel row is always gray, whatever its position.
			if ("-1".equals(id)) {
				g_item_arrow.setVisibility(View.GONE);
				clear_history.setVisibility(View.VISIBLE);
				view.setBackgroundResource(R.color.gray_back);
			} else {
				g_item_arrow.setVisibility(View.VISIBLE);
				clear_history.setVisibility(View.GONE);
			}
			return view;
		}
	}
}
