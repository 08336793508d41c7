/*
 * Screen where a merchant completes or edits their profile: the shop name, a business-license
 * photo and a list of branches. On create it draws the screen from stored user data. It then asks
 * the base class to fetch the login data again through getJson with the login URL. The base class
 * puts the reply in rs_2 and calls OnGetJson, which on flag "1" calls initMain to save the info
 * map and redraw the status, name, branch count and branch list. The user status from DDUtil
 * decides the rules: "-1" needs a name, a license and at least one branch before submitting, and
 * "2" locks the name and license. Submitting with a new license goes through BaseCamera's doSubmit
 * and ends in submitFinishCallback, while a name-only change runs PullBackShop in the background.
 */
package com.taldario.ugc.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldario.framework.activity.BaseCamera;
import com.taldario.framework.controls.MuliItemList;
import com.taldario.framework.entity.CommonProtoBufResult;
import com.taldario.framework.image.ImageDownloader;
import com.taldario.framework.listener.OnMuliItemClickListener;
import com.taldario.framework.util.DDUtil;
import com.taldario.framework.util.NetUtil;
import com.taldario.framework.util.Tools;
import com.taldario.ugc.R;
import com.taldario.ugc.service.DDS;
import com.taldario.ugc.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 商家信息，如果未认证，提供商户名称、营业执照、分店的信息添加
 * 如果已经认证，则商户名称、营业执照不能修改，点击弹出对话框提示
 */
public class NewShopInfoActivity extends BaseCamera {
	//声明MulityItem和EditText,Button
	MuliItemList muliList;
	EditText etShopname;
	Button btnOk;
	//声明TextView和LinearLayout
	TextView tvcount,tvZhizhao,tvStatus;
	LinearLayout ll5,llbottom;
	//声明RelativeLayout
	RelativeLayout rlmendian,ll4,poizhe;
	ArrayList mydata;
	ImageView myiv;
	/**
	 * dealPhoto opens the album or camera only while this is 1, and 1 is the only value this class
	 * ever assigns.
	 */
	int imgtype=1;
	ImageDownloader imageDownloader;
	/**
	 * url is the login URL built in onCreate and reused by every refresh and retry, so all of them
	 * send the same phone and password parameters.
	 */
	String uploadUrl,url;
	/**
	 * Set by selPicCallback once a license image decodes, and reset after a successful submit; the
	 * OK button uses it to choose between the full upload and the name-only update.
	 */
	boolean haszhizhao=false;
	boolean from=false;//true的时候提交认证后返回首页，false的时候直接关闭
	/**
	 * Maps of branch fields rebuilt by initMain, kept in the same order as muliList rows so a row
	 * click can be looked up by its position.
	 */
	ArrayList list;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The check is on the result code, not the request code, so any child that returns 999
		// reaches this branch.
		if(resultCode==999){
			// AddShopActivity is expected to set "upshop" to "1" when branch data changed; only
			// then is the login data fetched again, and the flag is reset first so a later return
			// does not fetch twice.
			String upshop=DDUtil.readPreferences(mthis, "upshop", "0");
			if(data!=null){
				//回填上一个页面输入的商户名
				String returnedName=data.getStringExtra("name")==null?"":data.getStringExtra("name");
				// A missing name becomes "", and "-1", which initMain also treats as no name, is
				// shown as an empty field.
				String shownName="-1".equals(returnedName)?"":returnedName;
				etShopname.setText(shownName);
			}
			if("1".equals(upshop)){
				DDUtil.writePreferences(mthis, "upshop", "0");
				String myurl=DDS.getInstance().getServiceUrl(mthis,
						R.string.user_login)
						+ "?mobile_number="
						+ NetUtil.encodeParam(DDUtil.getUserPhone(mthis))
						+ "&user_pwd="
						+ NetUtil.encodeParam(DDUtil.getUserPass(mthis));
				getJson(myurl, true, true);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	setContentView(R.layout.newshop_info);
    	super.onCreate(savedInstanceState);
    	from=getIntent().getBooleanExtra("from", false);
        poizhe=(RelativeLayout) findViewById(R.id.poizhe);
        etShopname=(EditText) findViewById(R.id.etShopname);
        tvcount=(TextView)findViewById(R.id.tvcount);
        tvZhizhao=(TextView)findViewById(R.id.tvZhizhao);
        tvStatus=(TextView)findViewById(R.id.tvStatus);
        llbottom=(LinearLayout)findViewById(R.id.llbottom);
        list=new ArrayList();
        btnOk=(Button)findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {   	
			@Override
			public void onClick(View v) {
		        // Once status is "-1" (not yet verified), an empty name, no chosen license or an
		        // empty branch list all block the submit; any other status only needs a non-empty
		        // name.
		        String name=DDUtil.getUserName(mthis).trim();//原始数据
		        String newname=etShopname.getText().toString().trim();//现在填写的名字 
			    if("-1".equals(DDUtil.getUserStatus(mthis))){
			        if("".equals(newname)||!haszhizhao||list.size()==0){
			        	DDUtil.showDialog(mthis, "商户名、营业执照、分店信息必须全部填写",null);
			        	return;
			        }
			    }else if("".equals(newname)){
			    	DDUtil.showDialog(mthis, "商户名不能为空",null);
			        return;
			    }
				// With a license chosen, the name and photo go together through doSubmit with
				// request code 100; otherwise only the name is sent.
				if(haszhizhao){
					doSubmit(100, "2", "正在上传");//提交认证数据，图片和商户名
				}else{
					
					loadingOn("修改中...");
					PullBackShop pullback=new PullBackShop();//只提交商户名
					pullback.execute();
				}
			}
        });
        rlmendian=(RelativeLayout) findViewById(R.id.rlmendian);
        rlmendian.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		// Status "2" offers only a dialog to cancel or call; any other status starts
        		// picking a license image through dealPhoto with a fresh ImageView.
        		if("2".equals(DDUtil.getUserStatus(mthis))){//已认证
                	AlertDialog.Builder b = new AlertDialog.Builder(mthis)
                	
            		.setTitle("提示：").setMessage("商户名称，营业执照已通过认证不能修改，若您要修改这2项可拨打客服电话：400-000-0000");	
            		b.setPositiveButton("放弃修改", new DialogInterface.OnClickListener() {
            			@Override
            			public void onClick(DialogInterface dialog, int which) {
            				dialog.dismiss();
            			}
            		}).setNegativeButton("拨打电话", new DialogInterface.OnClickListener() {
            			@Override
            			public void onClick(DialogInterface dialog, int which) {  
            				String tel="400-000-0000";
            				// ACTION_DIAL opens the dialer with the number filled in and does not
            				// place the call itself.
            				mthis.startActivity(new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+tel)));
            				dialog.dismiss();          			
            			}
            		}).create();
            		b.show();
                }else{              
                	myiv = new ImageView(mthis);
	    	    	dealPhoto(myiv);
                }
        	}
        });
		imageDownloader = DDUtil.getImageDownloader(mthis, "/taldario/cache/ddcouponugc/images/");
		ll5=(LinearLayout)findViewById(R.id.ll5);
		ll4=(RelativeLayout)findViewById(R.id.ll4);
		ll4.setOnClickListener(new View.OnClickListener() {
                   
			@Override
			public void onClick(View v) {  
				String shopname=etShopname.getText().toString().trim();
				// A branch cannot be added without a shop name, because the name is passed to
				// AddShopActivity under "myname".
				if("".equals(shopname)){
					DDUtil.showDialog(mthis, "必须填写商户名称才能添加门店", null);
					return;
				}
				Intent i = new Intent(mthis, AddShopActivity.class);
				i.putExtra("myname", shopname);
			   	startActivityForResult(i,999);
			}
		});
		muliList = (MuliItemList) findViewById(R.id.mulilist1);
		muliList.setOnMuliItemClick(new OnMuliItemClickListener() {
			@Override
			public void onMuliItemClick(RelativeLayout ll, int postion) {
				// The row's values are passed under "fix" for editing; maps built in initMain
				// never hold null because missing fields are stored as "", so the toString calls
				// cannot fail on them.
				if(list!=null){
					HashMap myMap = new HashMap();
					myMap=(HashMap)list.get(postion);
					
					Intent i = new Intent(mthis, AddShopActivity.class);
					i.putExtra("fix", true);
					i.putExtra("name", myMap.get("name").toString());
					i.putExtra("address", myMap.get("address").toString());
					i.putExtra("city_name", myMap.get("city_name").toString());
					i.putExtra("poi_id", myMap.get("poi_id").toString());
					i.putExtra("city_no", myMap.get("city_no").toString());
					i.putExtra("status", myMap.get("status").toString());
					i.putExtra("tel", myMap.get("tel").toString());
							
					startActivityForResult(i,999);
				}
				
			}
		});
		// The set_shop service is the target the base class's doSubmit uploads to.
		setUploadUrl(DDS.getInstance().getServiceUrl(mthis,
				R.string.set_shop));
		DDUtil.hideInput(mthis);
		url = DDS.getInstance().getServiceUrl(mthis,
					R.string.user_login)
					+ "?mobile_number="
					+ NetUtil.encodeParam(DDUtil.getUserPhone(mthis))
					+ "&user_pwd="
					+ NetUtil.encodeParam(DDUtil.getUserPass(mthis));
			// Draws first from stored data; if rs_2 is still null, getUserInfo catches the failure
			// and initMain hides the branch section.
			initMain();//初始化
			// each refresh of url is a POST, so the password goes in the body
			getJson(url, true, true);//审核，执照，商户名都可获取到认证状态数据由getJson方法共享取得
    }

	@Override
	public void OnGetJson() {
		if (rs_2!=null){
			try{
			CommonProtoBufResult.Map myMap = rs_2.getInfoMap();
			String flag = myMap.get("flag");
			String reason = myMap.get("reason");
			// Flag "1" redraws the screen and "0" offers a retry or a return home; any other flag,
			// or a missing one, changes nothing.
			if("1".equals(flag)){
				initMain();//更新UI显示
			}else if("0".equals(flag)){
				AlertDialog.Builder b = new AlertDialog.Builder(mthis)
				.setTitle("提示：").setMessage("刷新用户数据失败");	
		 		b.setPositiveButton("重新刷新", new DialogInterface.OnClickListener() {
		 			@Override
		 			public void onClick(DialogInterface dialog, int which) {
		 				getJson(url, true, true);
		 				dialog.dismiss();
		 			}
		 		}).setNegativeButton("回到主页", new DialogInterface.OnClickListener() {
		 			@Override
		 			public void onClick(DialogInterface dialog, int which) {  
		 				Intent i = new Intent(mthis, MainActivity.class);
		 				startActivity(i);
		 				finish();
		 				dialog.dismiss();          			
		 			}
		 		}).create();
		 		b.show();
			}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onGetError(String msg) {
		AlertDialog.Builder b = new AlertDialog.Builder(mthis)
		.setTitle("提示：").setMessage("网络出错，现在重试？");	
 		b.setPositiveButton("重试", new DialogInterface.OnClickListener() {
 			@Override
 			public void onClick(DialogInterface dialog, int which) {
 				getJson(url, true, true);
 				dialog.dismiss();
 			}
 		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
 			@Override
 			public void onClick(DialogInterface dialog, int which) {  
 				finish();       			
 			}
 		}).create();
 		b.show();
 		// The branch section is hidden because its rows would come from a reply that did not
 		// arrive.
 		ll5.setVisibility(View.GONE);
	}
	
	private void initMain(){
		CommonProtoBufResult.Map userMap = getUserInfo(mthis,rs_2);
		if (userMap!=null){
			UserManager userManager = UserManager.getInstance(mthis);
			// The refreshed info map is saved to UserManager before any of the status checks below
			// run.
			userManager.setUserLoginJson(userMap);
		}
		if("-1".equals(DDUtil.getUserStatus(mthis))){
     		DDS.getInstance().setTitle(mthis, "完善商户信息");
     	}else{
     		DDS.getInstance().setTitle(mthis, "商户信息");
     	}	
     	
     	// Verified: the bottom submit area is hidden, the name field is disabled and the poizhe
     	// area shows a locked-fields dialog when tapped.
     	if("2".equals(DDUtil.getUserStatus(mthis))){//已认证
     		tvStatus.setText("已认证");
     		llbottom.setVisibility(View.GONE);
     		etShopname.setEnabled(false);
     		poizhe.setOnClickListener(new View.OnClickListener() {   	
    			@Override
    			public void onClick(View v) {
    		 		AlertDialog.Builder b = new AlertDialog.Builder(mthis)		
    		    	.setTitle("提示：").setMessage("商户名称，营业执照已上传不能修改，若您要修改这2项可拨打客服电话：400-000-0000");	
    	    		b.setPositiveButton("放弃修改", new DialogInterface.OnClickListener() {
    	    			@Override
    	    			public void onClick(DialogInterface dialog, int which) {
    	    				dialog.dismiss();
    	    			}
    	    		}).setNegativeButton("拨打电话", new DialogInterface.OnClickListener() {
    	    			@Override
    	    			public void onClick(DialogInterface dialog, int which) {   
    	    				String tel="400-000-0000";
    	    				mthis.startActivity(new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+tel)));
    	    				dialog.dismiss();         			
    	    			}
    	    		}).create();
    	    		b.show();
    			}
    		});
     		tvZhizhao.setText("已上传执照");
     	}
     	if("1".equals(DDUtil.getUserStatus(mthis))){//认证中
     		tvStatus.setText("认证中");
     	}
     	String shopname = DDUtil.getUserName(mthis);
    	// "-1" marks an unset name, so the field is left as it is.
    	if (!"-1".equals(shopname)){
    		etShopname.setText(shopname);
    	}
    	String count = DDUtil.getUserShopNum(mthis);
    	try {
    		// A count that is not numeric makes valueOf throw, and the catch below then leaves the
    		// branch list as it was; for example "3" shows the text with 3 and a count of "0"
    		// hides the label.
    		if (Integer.valueOf(count)>0){
    			tvcount.setVisibility(View.VISIBLE);
    			tvcount.setText("现有门店: " + count + "家");
    		}else{
    			tvcount.setVisibility(View.GONE);
    		}
    		// Without a reply there is no branch data to list, so the section is hidden and
    		// drawing stops here.
    		if (rs_2==null){
        		ll5.setVisibility(View.GONE);
            	return;
        	}
    		int listcount = rs_2.getResultListList().size();
    		if (listcount>0){
        		// list and muliList are cleared together so row positions still match map indexes
        		// after a refresh.
        		list.clear();
        		muliList.clear();
        		ll5.setVisibility(View.VISIBLE);
        		for (CommonProtoBufResult.Map rmap : rs_2.getResultListList()) {  
        			HashMap map=new HashMap();
        			// Reply keys are renamed to the local keys, for example poi_name to name and
        			// poi_address to address, and null values become "".
        			map.put("name", rmap.get("poi_name") == null ? "" : rmap.get("poi_name").toString());
        			map.put("address", rmap.get("poi_address") == null ? "" : rmap.get("poi_address").toString());
        			map.put("city_name", rmap.get("city_name") == null ? "" : rmap.get("city_name").toString());
        			map.put("poi_id", rmap.get("poi_id") == null ? "" : rmap.get("poi_id").toString());
        			map.put("city_no", rmap.get("city_no") == null ? "" : rmap.get("city_no").toString());
        			map.put("status", rmap.get("status") == null ? "" : rmap.get("status").toString());
        			map.put("tel", rmap.get("tel") == null ? "" : rmap.get("tel").toString());
        			list.add(map);
        		}
        		
    			muliList.addItem(list);
        	}else{
        		ll5.setVisibility(View.GONE);
        	}
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
	}

	/**
	 * Returns the reply's info map, or null if any exception occurs, including a null reply.
	 */
	private CommonProtoBufResult.Map getUserInfo(Context context,CommonProtoBufResult.rs jsonObject) {	
		CommonProtoBufResult.Map infomap = null;
		try {
			infomap = jsonObject.getInfoMap();
		} catch (Resources.NotFoundException e) {	
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return infomap;	
	}
	
	@Override
	public void selPicCallback() {
		try {		
    	    // The picked image at imgpath is rounded and saved again as upload2.jpg; a null bitmap
    	    // leaves haszhizhao false, and the recycle call then throws, which leads to the error
    	    // dialog.
    	    Bitmap bmp = Tools.bmpRounded(Tools.bmpFromLocal(imgpath));
    	    if (bmp!=null){
    	    	tvStatus.setVisibility(View.VISIBLE);
    	    	haszhizhao=true;
    	    	tvStatus.setText("已选择");
    	    }
    	    Tools.bmpSave(mthis, Tools.getSysPath(mthis) + "/", "upload2.jpg", bmp);
			bmp.recycle();
        	System.gc();
		} catch (Exception e) {
			e.printStackTrace();
			selPicCallbackError();
		}
	    
	}

	@Override
	public void selPicCallbackError() {
		try {
			DDUtil.showDialog(mthis, "选择相册图片出错，请检查图片是否损坏!", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void submitFinishCallback(int requestcode) {
		// Only request code 100 counts as a finished license submit; any other code shows the
		// failure dialog.
		if(requestcode==100){
			getJson(url, false, true);
			haszhizhao=false;
			tvStatus.setText("认证中");
			AlertDialog.Builder b = new AlertDialog.Builder(mthis)
			.setTitle("提示：").setMessage("已提交认证……");	
			b.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// from decides whether the user is sent to MainActivity or simply returned to
					// the previous screen.
					if(from){
						Intent i = new Intent(mthis, MainActivity.class);
						startActivity(i);
						finish();
					}else{
						finish();
					}
				}
			}).create();
			b.show();
			// The temporary file is deleted only when the picked path and the base class's
			// dealPath are the same.
			if(imgpath.equals(dealPath)){
				try {
					Tools.delFile(dealPath);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}else{
			DDUtil.showDialog(mthis, "提交失败，请重试", null);
		}
	}
	
	private void dealPhoto(View view){
		boolean isblank = true;
   		if (isblank) {//在图片可拍摄的时候
   			String[] menu= {"从相册选择","拍照上传"};
   			//可以选择从相册还是拍照
   			new AlertDialog.Builder(mthis)
	   		.setTitle("请选择上传方式")
	   		.setItems(menu, new DialogInterface.OnClickListener() {
	       			
	       			@Override
	       			public void onClick(DialogInterface dialog, int which) {
	       				// Album and camera both target the same upload2.jpg path, which
	       				// selPicCallback later reads and writes again.
	       				imgpath=Tools.getSysPath(mthis)+"/upload2.jpg";
	       				if (which == 0) {
	       					if(imgtype==1){
	       					albumGet(imgpath);	//打开相册
	       					}
	       					
	       				} else if (which == 1) {
	       					if (imgtype == 1) {
	       						cameraGet(imgpath);//打开照相
	       					}
	       				}
	       			}
	       		}).create().show();
   		}
	}

	@Override
	protected void doSubmit(int requestCode, String type, String msg) {
		// One picture plus these form fields are what the base upload sends alongside the image.
		picnum=1;
		values.put("merchant_name",etShopname.getText().toString().trim());
		values.put("mobile_number", DDUtil.getUserPhone(mthis));
		values.put("user_id", DDUtil.getUserId(mthis));
		values.put("merchant_id", DDUtil.getUserShopid(mthis));
		super.doSubmit(requestCode, type, msg);
	}
	
	/**
	 * Posts the edited shop name to set_shop in the background; on flag "1" it logs in again and
	 * returns loginUser's result, otherwise the server's reason, and "" if anything throws.
	 */
	class PullBackShop extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String result ="";
            // This local url is separate from the activity's login url field; only the name is
            // encoded, and the ids are appended as they are.
            String url = DDS.getInstance().getServiceUrl(mthis,
    				R.string.set_shop) + "?merchant_name=" + NetUtil.encodeParam(etShopname.getText().toString())
    				+ "&merchant_id="+DDUtil.getUserShopid(mthis)+"&user_id="+DDUtil.getUserId(mthis);
            CommonProtoBufResult.rs rs1 = null;
    		try {
    			rs1 = CommonProtoBufResult.rs.parseFrom(NetUtil.getSourceByPOST(mthis,url, null));
    			CommonProtoBufResult.Map myMap=rs1.getInfoMap();
    			String flag=myMap.get("flag");
    			String reason=myMap.get("reason");
    			if("1".equals(flag)){
    				UserManager userManager = UserManager.getInstance(mthis);
    				result=userManager.loginUser(DDUtil.getUserPhone(mthis), DDUtil.getUserPass(mthis),mthis);
    			}else{
    				result=reason;
    			}
    	    } catch (Exception e) {
    			e.printStackTrace();
    		}
    		return result;
        }

        @Override
        protected void onPostExecute(String result) {
        	loadingOff();
        	// Only "1" from loginUser counts as success; a server reason or "" both lead to the
        	// retry dialog.
        	if("1".equals(result)){
        		initMain();//刷新界面
        		AlertDialog.Builder b = new AlertDialog.Builder(mthis)
				.setTitle("提示：").setMessage("已提交认证……");	
	     		b.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
	     			@Override
	     			public void onClick(DialogInterface dialog, int which) {
	     				dialog.dismiss();
	     				finish();                			
	     			}
	     		}).create();
	     		b.show();
        	}else{
        		AlertDialog.Builder b = new AlertDialog.Builder(mthis)		
           		.setTitle("提示：").setMessage("操作失败，重新提交?");	
           		b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
           			@Override
           			public void onClick(DialogInterface dialog, int which) {
           				loadingOn("修改中...");
           				// A new task is created for the retry because an AsyncTask instance can be
           				// executed only once.
           				PullBackShop pullback=new PullBackShop();
           				pullback.execute();  //修改商户名
           				dialog.dismiss();
           			}
           		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
           			@Override
           			public void onClick(DialogInterface dialog, int which) {             					       					
           				dialog.dismiss();
           			}
           		}).create();
           		b.show();
        	}
        }
    }
}
