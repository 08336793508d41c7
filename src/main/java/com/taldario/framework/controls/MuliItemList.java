/*
 * Builds a vertical list of tappable rows from a list of maps. The constructor sizes the text
 * column from the screen and prepares shared layout params. addItem turns each map's city, name
 * and address into a two-line row with an arrow and puts dividers between rows. It places the rows
 * in an inner linear layout and adds that layout to this view. A click hands the row and its
 * position to the listener set through setOnMuliItemClick.
 */
package com.taldario.framework.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldario.framework.listener.OnMuliItemClickListener;
import com.taldario.framework.util.DDUtil;
import com.taldario.ugc.R;

import java.util.HashMap;
import java.util.List;

public class MuliItemList extends LinearLayout {

	OnMuliItemClickListener listener;
	LinearLayout linearLayout;
	int width = 240;
	int orientation = LinearLayout.HORIZONTAL;

	static final int VERTICAL = 0;
	static final int HORIZONTAL = 1;
	int itemNumber = 2;

	Context context;
	public LinearLayout.LayoutParams mLayoutParams1;
	public LinearLayout.LayoutParams mLayoutParams2;
	public RelativeLayout.LayoutParams mTemp;
	public RelativeLayout.LayoutParams mTemp2;
	public RelativeLayout.LayoutParams mTemp3;
	public RelativeLayout.LayoutParams mTemp4;


	public MuliItemList(Context context, AttributeSet attrs)
	{


		super(context, attrs);
		// Overwrites the default width: screen width minus 120 (a 480-wide display gives 360), or
		// 260 when DDUtil.display is null.
		if(DDUtil.display!=null){
			width = DDUtil.display.getWidth()-120;
		}else{
			width = 260;
		}
		this.context = context;
		buildLayout();

	}

	public void setOnMuliItemClick(OnMuliItemClickListener listener)
	{
		this.listener = listener;

	}

	public void clear()
	{
		// Removes the rows but leaves the inner layout attached to this view.
		this.linearLayout.removeAllViews();
	}

	private void buildLayout()
	{
		linearLayout = new LinearLayout(context);
		mLayoutParams1 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		mLayoutParams1.topMargin=20;
		mLayoutParams1.leftMargin=10;
		mLayoutParams1.bottomMargin=20;
		mLayoutParams1.rightMargin=10;
		linearLayout.setLayoutParams(mLayoutParams1);
		mLayoutParams2 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		// Shared by both text lines and by each row's text column, so every row gets the same
		// fixed width.
		mLayoutParams2.width=width;
		//1
		mTemp = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mTemp.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
		mTemp.leftMargin=10;
		mTemp.topMargin=30;
		mTemp.bottomMargin=20;

		//2
		mTemp2 = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mTemp2.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
		mTemp2.leftMargin=10;
		mTemp2.topMargin=30;
		mTemp2.bottomMargin=20;

		//3
		mTemp3 = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mTemp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
		mTemp3.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
		mTemp3.rightMargin=10;
		mTemp3.topMargin=30;
		mTemp3.bottomMargin=20;

		//4
		mTemp4 = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);



		linearLayout.setLayoutParams(DDUtil.FFlayoutParams);
		// Rows stack top to bottom inside the inner layout, which itself sits vertically in this
		// view.
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		this.setOrientation(LinearLayout.VERTICAL);
	}

	public void addItem(List li)
	{
		try {
			// itemNumber is reset to this list's size and is later used to leave out the divider
			// after the last row.
			itemNumber = li.size();
			for (int i = 0; i < itemNumber; i++) {

				// Each item has its own try block. A bad entry, such as one that is not a HashMap,
				// is printed and skipped while later rows are still built.
				try{
					HashMap ha = (HashMap)li.get(i);
					String city;
					// A missing city, name or address becomes an empty string, so a row never
					// shows "null".
					if(ha.get("city_name")==null){
						city="";
					}else{
						city=ha.get("city_name").toString();
					}
					String name;
					if(ha.get("name")==null){
						name="";
					}else{
						name=ha.get("name").toString();
					}
					String address;
					if(ha.get("address")==null){
						address="";
					}else{
						address=ha.get("address").toString();
					}

					//左边图片
					ImageView ivLeft = new ImageView(context);
					ivLeft.setBackgroundResource(R.drawable.arrow);

					TextView tv = new TextView(context);
					String strtv = city+"-"+name;
					// Text over 18 characters is cut to its first 16 plus "...", so a 20-character
					// string becomes 19 characters.
					if(strtv.length()>18){
						strtv = strtv.substring(0, 16)+"...";
					}
					tv.setText(strtv);
					tv.setTextColor(Color.BLACK);
					tv.setTextSize(16);
					tv.setMaxLines(16);
					tv.setLayoutParams(mLayoutParams2);
					tv.setSingleLine(true);
					TextView tv2 = new TextView(context);
					if(address.length()>18){
						address = address.substring(0, 16)+"...";
					}
					tv2.setText(address);
					tv2.setTextColor(Color.BLACK);
					tv2.setTextSize(14);
					tv.setMaxLines(17);
					tv2.setLayoutParams(mLayoutParams2);
					tv2.setSingleLine(true);

					ImageView ivRight = new ImageView(context);
					ivRight.setBackgroundResource(R.drawable.arrow);

					ImageView ivLine = new ImageView(context);
					ivLine.setBackgroundResource(R.drawable.privilege_line);




					LinearLayout ll = new LinearLayout(context);
					ll.setLayoutParams(mLayoutParams2);
					ll.setOrientation(LinearLayout.VERTICAL);
					ll.addView(tv);
					ll.addView(tv2);

					RelativeLayout dds = new RelativeLayout(context);
					dds.setLayoutParams(mTemp4);

					dds.addView(ll, mTemp2);
					dds.addView(ivRight, mTemp3);

					// The position i stored as the tag is read back on click, so the listener gets
					// the item's index in li.
					dds.setTag(i);
					dds.setBackgroundResource(R.drawable.mulilitem_bg);
					dds.setOnClickListener(new OnClickListener()
					{
						public void onClick(View arg0)
						{
							RelativeLayout rl = (RelativeLayout) arg0;
							// A listener must be set before any row is clicked; it receives the
							// clicked row and its index.
							listener.onMuliItemClick(rl, Integer.valueOf(arg0.getTag().toString()));
						}

					});
					linearLayout.addView(dds);
					linearLayout.setGravity(Gravity.FILL_VERTICAL);
					// Dividers go only between rows, with none after the last.
					if(i!=itemNumber-1)
					linearLayout.addView(ivLine);
				}catch(Exception e){
					e.printStackTrace();
				}
			}

			// The inner layout is added only after all rows are built.
			this.addView(linearLayout);

		}catch(Exception e){
			e.printStackTrace();
		}

	}
}
