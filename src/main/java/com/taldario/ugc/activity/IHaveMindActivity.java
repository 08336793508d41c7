/*
 * Collects feedback text and sends it to the mymind service; a phone icon opens the dialer.
 * Submitting runs MindTask, whose doInBackground calls the inherited getJson with the encoded
 * content. The response comes back through the OnGetJson override, which reads the inherited rs_2
 * field. When the flag is "1" the input is cleared and a success dialog appears; any other outcome
 * shows nothing.
 */
package com.taldario.ugc.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.taldario.framework.activity.TaldarioActivity;
import com.taldario.framework.util.DDUtil;
import com.taldario.framework.util.NetUtil;
import com.taldario.ugc.R;
import com.taldario.ugc.service.DDS;

public class IHaveMindActivity extends TaldarioActivity {
		ImageView ivtel;
		EditText etContent;
		Button btnok;
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			setContentView(R.layout.ihavemind);
			DDS.getInstance().setTitle(mthis, "我有意见");
			ivtel=(ImageView)findViewById(R.id.ivtel);
			ivtel.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					String tel = "400-000-0000";
					// ACTION_DIAL only opens the dialer with the number filled in; the user still
					// places the call.
					mthis.startActivity(new Intent(Intent.ACTION_DIAL, Uri
							.parse("tel:" + tel)));
				}
			});
			
			etContent=(EditText)findViewById(R.id.etContent);
			btnok=(Button)findViewById(R.id.btnok);
			btnok.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					String strContent=etContent.getText().toString().trim();
					// Whitespace-only text trims to empty and is rejected before any request is
					// made.
					if("".equals(strContent))
					{
						DDUtil.showDialog(mthis, "请输入意见后再提交", null);
						return;
					}
					MindTask mind=new MindTask();
					mind.execute(strContent);
				}
			});
			super.onCreate(savedInstanceState);
		}
		
		@Override
		public void OnGetJson() {
			if(rs_2!=null)
			{
				String  flag=rs_2.getInfoMap().get("flag");
				// Only an explicit "1" counts as success; a missing flag or any other value leaves
				// the typed text in place.
				if("1".equals(flag))
				{
					etContent.setText("");
					DDUtil.showDialog(mthis, "提交成功", null);
				}
			}
		}
		class MindTask extends AsyncTask<String, Void, String>{

			@Override
			protected String doInBackground(String... arg0) {
				String url=DDS.getInstance().getServiceUrl(mthis, R.string.mymind);
				// The free text goes through NetUtil.encodeParam before it is appended as the
				// content query parameter.
				url+="?content=" + NetUtil.encodeParam(arg0[0]);
				// Returns null; the response is handled by OnGetJson, not by onPostExecute.
				getJson(url, true);
				return null;
			}
		
		}
}
