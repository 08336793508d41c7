/*
 * Lets a user ask for a forgotten password to be sent by mobile number. The button handler checks
 * that the trimmed number is not empty, disables the button and runs ForgetPassAsy, which calls
 * the forget_pass service off the UI thread. The task returns the server's flag and keeps the
 * server's reason in a field that onPostExecute reads. On "1" a confirmation dialog appears and
 * the button stays disabled; on anything else the button is re-enabled and the reason is shown.
 */
package com.taldario.ugc.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.taldario.framework.activity.TaldarioActivity;
import com.taldario.framework.entity.CommonProtoBufResult;
import com.taldario.framework.util.DDUtil;
import com.taldario.framework.util.NetUtil;
import com.taldario.ugc.R;
import com.taldario.ugc.service.DDS;

public class ForgetPassActivity extends TaldarioActivity {
		EditText etNum;
		Button btnok;
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			setContentView(R.layout.forget);
			DDS.getInstance().setTitle(mthis, "忘记密码");
			etNum=(EditText)findViewById(R.id.etNum);
			btnok=(Button)findViewById(R.id.btnok);
			super.onCreate(savedInstanceState);

			btnok.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String phone=etNum.getText().toString().trim();
					if("".equals(phone))
					{
						DDUtil.showDialog(mthis, "手机号不能为空", null);
						return;
					}
					// Disabled before the task starts so repeated taps cannot send several
					// requests; only the failure branch in onPostExecute turns it back on.
					btnok.setEnabled(false);
					ForgetPassAsy forgetpass=new ForgetPassAsy();
					forgetpass.execute(phone);
				}
			});
		}
	  class ForgetPassAsy extends AsyncTask<String, Void, String>{
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask runs the second after the
		 * first, so the text is set before the dialog shows it.
		 */
		String  reason="";
			@Override
			protected void onPostExecute(String result) {
				if("1".equals(result))
				{
					DDUtil.showDialog(mthis, "您的密码已经发送到您注册时的手机上", null);
				}else
				{
					btnok.setEnabled(true);
					DDUtil.showDialog(mthis, reason, null);
				}
			}

			@Override
			protected String doInBackground(String... params) {
				String url=DDS.getInstance().getServiceUrl(mthis, R.string.forget_pass);
				// The trimmed number is appended as typed, e.g. 13800000000 gives the service URL
				// followed by ?mobile_number=13800000000.
				url+="?mobile_number="+params[0];
				CommonProtoBufResult.rs result=NetUtil.getCommonJsonResult(mthis, url);
				// No result at all is reported as a network error and mapped to flag "0", so
				// onPostExecute takes the failure branch.
				if(result==null){
					reason="网络异常";
					return "0";
				}
				CommonProtoBufResult.Map map = result.getInfoMap();
				// A missing flag counts as failure ("0") and a missing reason becomes an empty
				// string, so the failure dialog can appear with no text.
				String flag=  map.get("flag")==null?"0":map.get("flag").toString();
				reason=map.get("reason")==null?"":map.get("reason").toString();
				return flag;
			}
			
		}

}
