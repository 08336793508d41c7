package com.taldario.framework.activity;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.taldario.framework.entity.CommonProtoBufResult;
import com.taldario.framework.listener.OnGetBinListener;
import com.taldario.framework.util.NetUtil;
import com.taldario.ugc.R;

public class TaldarioActivity extends BaseActivity{
	
	public CommonProtoBufResult.rs rs_2;
	private Dialog mloadingDialog;
	/**
	 * 打开进度提示
	 * @param loadingText
	 * 提示消息
	 */
	public void loadingOn(final String loadingText) {
		// Runs on the UI thread, so this may be called from any thread. Each call closes the
		// dialog still open before it creates a new one, so loadingOff leaves none on screen.
		TaldarioActivity.this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				View vLoading = LayoutInflater.from(mthis).inflate(
						R.layout.g_loading_text, null);
				if (vLoading != null) {
					if (mloadingDialog != null)
						mloadingDialog.cancel();
					mloadingDialog = new Dialog(mthis, R.style.dialog);
					mloadingDialog.setContentView(vLoading);
					TextView txtLoading = (TextView) vLoading
							.findViewById(R.id.txtLoading);
					// A null or empty text shows the default loading message.
					if (TextUtils.isEmpty(loadingText)) {
						txtLoading.setText("加载中,请稍候...");
					} else {
						txtLoading.setText(loadingText);
					}
					mloadingDialog.show();
				}

			}
		});

	}
	
	/**
	 * 关闭进度提示
	 */
	public void loadingOff() {
		TaldarioActivity.this.runOnUiThread(new Runnable() {
			public void run() {
				// The dialog is null if loadingOn never ran.
				if (mloadingDialog != null)
					mloadingDialog.cancel();
			}
		});
	}
	
	
	/**
	 * 框架的异步请求
	 * 将一些处理过程封装起来
	 * @param url
	 * 请求路径
	 * @param isOpenLoading
	 * 是否开启加载提示
	 */
	public void getJson(String url,final boolean isOpenLoading){
		// Both callbacks call loadingOff even when no dialog was opened. This is harmless because
		// loadingOff checks for null.
		if(isOpenLoading)
			loadingOn(null);
		NetUtil.getBin(TaldarioActivity.this,url, new OnGetBinListener(){
			@Override
			public void onGet(int index) {
			}
			@Override
			public void onGetFinish(CommonProtoBufResult.rs bin, byte[] bt) {
				loadingOff();
				// rs_2 is assigned before OnGetJson so subclasses can read the result there.
				rs_2 = bin;
				OnGetJson();
			}

			@Override
			public void onGetBinError(String msg) {
				loadingOff();
				onGetError(msg);
			}
			
		});
	}
	/**
	 * 框架的异步请求
	 * 将一些处理过程封装起来
	 * @param url
	 * 	请求路径
	 * @param isOpenLoading
	 *   是否开启加载提示
	 * @param isPost
	 *   是否是post请求
	 */
	public void getJson(String url,final boolean isOpenLoading,final boolean isPost){
		if(isOpenLoading)
			loadingOn(null);
		// Same as the two-argument version, but isPost is passed on to NetUtil.getBin.
		NetUtil.getBin(TaldarioActivity.this,url, new OnGetBinListener(){
			@Override
			public void onGet(int index) {
			}
			@Override
			public void onGetFinish(CommonProtoBufResult.rs bin, byte[] bt) {
				loadingOff();
				rs_2 = bin;
				OnGetJson();
			}

			@Override
			public void onGetBinError(String msg) {
				loadingOff();
				onGetError(msg);
			}
			
		},isPost);
	}
	
	/**
	 * Hook for subclasses, called after a successful request once rs_2 holds the result.
	 */
	public void OnGetJson(){
		
	}
	
	/**
	 * Hook for subclasses, called with the error message after the loading dialog is closed.
	 */
	public void onGetError(String msg){
		
	}
}
