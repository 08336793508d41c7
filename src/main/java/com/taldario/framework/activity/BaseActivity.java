/*
 * Base activity that, on creation, sends the user to LogoActivity and finishes when DDUtil.actset
 * is null, unless this class is listed in UgcUtil.CanStartActivitys. It reads the caller's page
 * name from the CLASS_NAME extra and reports it to ClassIndex. It then registers itself with
 * DDUtil and checks the network. Every startActivity and startActivityForResult call tags the
 * outgoing intent with this page's name, so the next page can read it back as pre_className. The
 * back key sets result 1, finishes the activity and reports this page to ClassIndex again.
 */
package com.taldario.framework.activity;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;

import com.taldario.framework.analytics.ClassIndex;
import com.taldario.framework.util.DDUtil;
import com.taldario.framework.util.Tools;
import com.taldario.ugc.activity.LogoActivity;
import com.taldario.ugc.search.SearchUtilActivity;
import com.taldario.ugc.service.UgcUtil;

public abstract class BaseActivity extends Activity {
	public  static    final int  RESULT_OK       = 1;
	
	public  static    final int  CONN_ERROR     = 2;
	 public  static    final int  PREFER_ERROR   = 3;	
	 public  static    final int  JSON_ERROR      = 4;
	 
	
	
	    
		/**
	 * 如果是唤醒此Activity的页面Activity名称
	 */
	public static String CLASS_NAME="class_name";
	
	public String pre_className;
	/**
	 * jsonStr data
	 */
	public String json;
	
	private String classNameReal;
	
	
	String stype;
	private boolean needsearch=false;
	
	public boolean needaddClassNameToIntent=true; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When DDUtil.actset is null and this class's name is not in UgcUtil.CanStartActivitys,
		// the activity opens LogoActivity and finishes; onCreate carries on past finish(), so the
		// lines below still run.
		final String clname=getClass().getName();
		if(DDUtil.actset==null){
			boolean canfinish=true;
			for(String canString:UgcUtil.CanStartActivitys){
				if(canString.equals(clname)){
					canfinish=false;
					break;
				}
			}
			if(canfinish){
				Intent it=new Intent(this,LogoActivity.class);
				startActivity(it);
				finish();
			}
		}
		
		// A missing extra becomes "", so ClassIndex.getIndex gets an empty name rather than null
		// for a page opened without a caller.
		pre_className = getIntent().getStringExtra(CLASS_NAME);
		if(pre_className==null){
			pre_className="";
		};
		
				
		ClassIndex.getIndex(pre_className);
		DDUtil.addActivity(this);  
		Tools.checkNetWork(mthis);
	}

	public void addClassNameToIntent(Intent intent){
		try {
			if (intent != null) {
				// Puts this page's name in the intent, taken from classNameReal or, while that is
				// null, from DDUtil.getClassName(this); a receiving BaseActivity reads it back in
				// onCreate as pre_className.
				intent.putExtra(CLASS_NAME,
						(classNameReal == null ? DDUtil.getClassName(this)
								: classNameReal));
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		if(needaddClassNameToIntent){
			addClassNameToIntent(intent);
		}
		// The flag is reset after every launch, so setting needaddClassNameToIntent to false skips
		// tagging for the next launch only.
		needaddClassNameToIntent=true;
		super.startActivityForResult(intent, requestCode);
	}
	@Override
	public void startActivity(Intent intent) {
		if(needaddClassNameToIntent){
			addClassNameToIntent(intent);
		}
		needaddClassNameToIntent=true;
		super.startActivity(intent);
	}
	
	/**
	 * 监听返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a back press, with repeat count 0, sets result 1 (the value of
		// RESULT_OK here) and finishes; super.onKeyDown still runs afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			this.setResult(1);
			this.finish();
		}
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			ClassIndex.getIndex((classNameReal == null ? DDUtil
					.getClassName(this) : classNameReal));
			break;
		default:
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	protected void onActivityResult(int requestCode, int responseCode, Intent data) {

		super.onActivityResult(requestCode, responseCode, data);
		
	}

	/**
	 * Self-reference given to helpers such as Tools.checkNetWork; field initializers run at
	 * construction, so it is already set when onCreate uses it.
	 */
	public  final BaseActivity mthis = this;

	public boolean needLoactioninit = false;

	public void onLocationChanged(Location location) {
	}

	public void OnGetJsonMessage() {
	}

	/**
	 * "搜搜看"方法
	 */
	
	public void toSearch() {
		// Does nothing until setNeedsearch has supplied a type; the search page is started with
		// request code 99 and is tagged with this page's name like any other launch.
		if (needsearch&&stype!=null) {
			Intent intent = new Intent(this, SearchUtilActivity.class);
			intent.putExtra("stype", stype);
			
			startActivityForResult(intent, 99);
		}
	}

	public void setNeedsearch(String stype) {
		needsearch=true;
		this.stype = stype;
	}
	protected void needLoactioninit() {
	}
	public void setPageRef(){
		ClassIndex.getIndex((classNameReal == null ? DDUtil
				.getClassName(this) : classNameReal));
	}
}
