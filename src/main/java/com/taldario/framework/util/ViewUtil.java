/*
 * View helpers for Android widgets: a toast for short messages, and a text watcher that caps an
 * EditText's length while showing a remaining-characters hint in a TextView. The watcher keeps the
 * latest text from onTextChanged and checks it in afterTextChanged.
 */
package com.taldario.framework.util;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class ViewUtil {
	/**
	 * 显示错误信息气泡
	 * 
	 * @param mthis
	 * @param str
	 */
	public static void showTip(Context mthis, String str) {
		Toast.makeText(mthis, str, 2000).show();
	}

	/**
	 * 输入框限制最大字数
	 * 
	 * @param mthis
	 * @param editTxt
	 * @param max
	 * @param tip
	 */
	public static void editMaxSize(final Context mthis,
			final EditText editTxt, final int max, final TextView tip) {
		editTxt.addTextChangedListener(new TextWatcher() {

			private CharSequence temp;
			private int selectionStart;
			private int selectionEnd;

			// Keeps the latest text so afterTextChanged can compare its length with max.
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				temp = s;
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {
				selectionStart = editTxt.getSelectionStart();
				selectionEnd = editTxt.getSelectionEnd();
				int edSize = editTxt.getText().length();
				if (temp.length() > max) {
					// Over the limit, the character before the cursor through the selection end is
					// removed and the cursor is put back where it was. With max 10 and length 7,
					// the hint instead reads 剩3字.
					s.delete(selectionStart - 1, selectionEnd);
					int tempSelection = selectionEnd;
					editTxt.setText(s);
					editTxt.setSelection(tempSelection);
					tip.setText("已超过字数限制");
				} else {
					tip.setText("剩" + (max - edSize) + "字");
				}
			}
		});
	}
}
