/*
 * Shows one of four guide pages, chosen by the "num" extra (default 1), and moves between them
 * with horizontal flings. Each move starts a fresh GuideActivity with the next or previous number
 * and finishes the current one, so only one page stays on the stack. Touches on the body view go
 * to a GestureDetector, which calls onFling to do the paging. Only page 4 shows a button that ends
 * the guide and starts the user login; MainActivity opens once the login callback fires. Back
 * exits the app.
 */
package com.taldario.ugc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.taldario.framework.activity.BaseActivity;
import com.taldario.framework.util.DDUtil;
import com.taldario.framework.util.ILoginCallBack;
import com.taldario.framework.util.Tools;
import com.taldario.ugc.R;

public class GuideActivity extends BaseActivity implements View.OnTouchListener,GestureDetector.OnGestureListener {
    Animation rightIn;
    /**
     * Page number from 1 to 4; it picks the background and limits paging in both directions.
     */
    int num;
    Button button_yd;
	@Override
	public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
       setContentView(R.layout.yindaopage);
       rightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
       num= getIntent().getIntExtra("num", 1);
       button_yd=(Button)findViewById(R.id.button_yd);
       RelativeLayout body=(RelativeLayout)findViewById(R.id.body);
       switch(num)
       {
       case 1: body.setBackgroundResource(R.drawable.im2);break;
       case 2: body.setBackgroundResource(R.drawable.im3);break;
       case 3: body.setBackgroundResource(R.drawable.im4);break;
       // Only the last page wires and shows the button, so pages 1 to 3 can be left only by
       // swiping.
       case 4: body.setBackgroundResource(R.drawable.im5);
       button_yd.setVisibility(View.VISIBLE);
       button_yd.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Finishing first takes the guide off the back stack; MainActivity starts only from
			// the callback, so nothing else opens from here if OnLogin is never called.
			finish();
			 //登录成功则自动跳转到主页面
			DDUtil.userLogin(mthis,new ILoginCallBack() {
				
				@Override
				public void OnLogin() {
					Intent it = new Intent(mthis, MainActivity.class);
					startActivity(it);
					finish();
				}
			});
		}
       });
       break;
       }
       body.setOnTouchListener(this);
       body.setLongClickable(true);
       detector = new GestureDetector(this);
	}
	
	//手势检测
		GestureDetector detector; 
		/**
		 * A horizontal move of more than 5 pixels at any nonzero horizontal speed counts as a page
		 * swipe.
		 */
		int FLING_MIN_DISTANCE = 5;

		int FLING_MIN_VELOCITY = 0;
	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		// When e1 lies right of e2 the swipe is leftward and the guide moves forward. Example: on
		// page 2, a move from x=300 to x=100 gives 200 > 5, so page 3 starts and this page
		// finishes; on page 4 num stays and nothing happens.
		if ((e1.getX() - e2.getX() > FLING_MIN_DISTANCE)
				&& (Math.abs(velocityX) > FLING_MIN_VELOCITY)) {
			Intent it=null;
			if(num<4){
				num++;
				 it = new Intent(
						mthis, GuideActivity.class);
				 it.putExtra("num", num);
			}
				if(it!=null)
				{
					startActivity(it);
					finish();
				}
		} else if ((e2.getX() - e1.getX() > FLING_MIN_DISTANCE)
				&& (Math.abs(velocityX) > FLING_MIN_VELOCITY)) {
			// A rightward swipe goes back only from pages 2 and 3; page 1 has no page before it
			// and page 4 does not go back.
			if(num>1&&num<4){
				num--;
				Intent it = new Intent(
						mthis, GuideActivity.class);
				 it.putExtra("num", num);
				startActivity(it);
				finish();
			}
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
		
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		// Every touch on the body is passed to the detector, which calls onFling when a fling
		// completes; its return value tells the view whether the touch was consumed.
		boolean result = detector.onTouchEvent(arg1);
		return result;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// The first Back press, not an auto-repeat, exits the whole app through Tools.exitApp
		// instead of returning to an earlier page.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
		{
			Tools.exitApp(mthis);
		}
		return false;
	}
}
