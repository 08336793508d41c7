/*
 * Callback for a click on an item view, given the view and its position.
 */
package com.taldario.framework.listener;

import android.widget.RelativeLayout;

public interface OnMuliItemClickListener {
	public void onMuliItemClick(RelativeLayout itemView,int position);
}
