/*
 * Runs the start menu, which picks a dice mode and opens the dice screen, and ends the process for
 * the whole app. Each mode button stores its mode in the shared LoadUtil.menuMode before starting
 * DiceActivity, which reads that value while it builds its screen. Two receivers are registered in
 * onCreate and unregistered in onDestroy. One calls System.exit on a Home press, and the other
 * calls it on the app's exit broadcast, which DiceActivity sends. Key handling exits on a double
 * Back or on Power, and moves the shared DiceSurfaceView.sound_level in steps of 0.1.
 */
package com.obranix.dice;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

public class ChallegeActivity extends Activity {
	/**
	 * Time of the last Back press that showed the exit toast. It starts at 0, so the first Back
	 * press always shows the toast.
	 */
	private long mExitTime;
	private Button btnClassic;
	private Button btnScene;
	private Button btnChallenge;
	private Button btnAbout;
    /**
     * Matches ACTION_CLOSE_SYSTEM_DIALOGS only when the "reason" extra equals "homekey", so other
     * reasons for closing system dialogs are ignored.
     */
    private final BroadcastReceiver homePressReceiver = new BroadcastReceiver() {
		final String SYSTEM_DIALOG_REASON_KEY = "reason";
		final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
				if (reason != null && reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
					Log.w("LISTEN", "SYSTEM_DIALOG_REASON_HOME_KEY");
					Toast.makeText(ChallegeActivity.this, "真实骰子已退出释放内存", Toast.LENGTH_SHORT).show();
					System.exit(0);
				}
			}
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);  //去除窗口标题
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);	//设置全屏模式
        setContentView(R.layout.activity_menu);

        addButtonListener();
        //注册home按键事件
		IntentFilter intentFilter_home = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		// Each registration here has a matching unregisterReceiver in onDestroy.
		registerReceiver(homePressReceiver, intentFilter_home);
		
		//注册退出广播
		 IntentFilter intentFilter = new IntentFilter();
	        // The action name comes from the string resource, which is the same one DiceActivity
	        // broadcasts when Home is pressed there.
	        intentFilter.addAction(getString(R.string.exit_action));
	        registerReceiver(exitReceiver, intentFilter);
    }
    
    private void addButtonListener() {
    	btnClassic = findViewById(R.id.btn_classic);
    	btnScene = findViewById(R.id.btn_scene);
		btnChallenge = findViewById(R.id.btn_challenge);
		btnAbout = findViewById(R.id.btn_info);

		btnAbout.setOnClickListener(new OnClickListener(){  
			public void onClick(View view ) {
				AlertDialog.Builder ab = new AlertDialog.Builder(ChallegeActivity.this);
				ab.create();
				
				View customView = LayoutInflater.from(ChallegeActivity.this).inflate(R.layout.pop_i, null);
				ab.setView(customView);
				ab.show();
			}
		});
		
		// The mode is written before startActivity so DiceActivity already sees it when it sets up
		// its buttons.
		btnClassic.setOnClickListener(new OnClickListener() { 			public void onClick(View view ) {
				LoadUtil.menuMode = LoadUtil.MENU_MODE_CLASSIC;
				Intent intent = new Intent(ChallegeActivity.this, DiceActivity.class);
				startActivity(intent);
			}
		});
		btnScene.setOnClickListener(new OnClickListener() { 
			public void onClick(View view ) {
				LoadUtil.menuMode = LoadUtil.MENU_MODE_SCENE;
				Intent intent = new Intent(ChallegeActivity.this, DiceActivity.class);
				startActivity(intent);
			}
		});
		btnChallenge.setOnClickListener(new OnClickListener() { 
			public void onClick(View view ) {
				LoadUtil.menuMode = LoadUtil.MENU_MODE_CHALLENGE;
				Intent intent = new Intent(ChallegeActivity.this, DiceActivity.class);
				startActivity(intent);
			}
		});
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		Log.w("LISTEN", "SCREEN_BACK");
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// For example, a press at 10000 ms gives 10000 - 0 > 2000, so the toast shows and
			// 10000 is stored. A press at 11500 gives 1500, which exits, while a press at 12500
			// gives 2500 and shows the toast again.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, "再按一次退出程序释放内存", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			}
			else {
				System.exit(0);
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_POWER) {
			Log.w("LISTEN", "SCREEN_OFF");
			System.exit(0);
			event.startTracking();
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			Log.w("LISTEN", "KEYCODE_VOLUME_DOWN");
			// Lowering only while the level is at least 0.1, and raising only while it is at most
			// 0.9, keeps sound_level between 0 and about 1.
			if(DiceSurfaceView.sound_level >= 0.1f) {
				DiceSurfaceView.sound_level -= 0.1f;
			}
			event.startTracking();
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			Log.w("LISTEN", "KEYCODE_VOLUME_UP");
			if(DiceSurfaceView.sound_level <= 0.9f) {
				DiceSurfaceView.sound_level += 0.1f;
			}
			event.startTracking();
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
			Log.w("LISTEN", "KEYCODE_VOLUME_MUTE");
			DiceSurfaceView.sound_level = 0f;
			event.startTracking();
		}
		else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	//响应power
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret;
		if((event.getKeyCode() == KeyEvent.KEYCODE_POWER)) {
			Log.w("LISTEN", "SCREEN_OFF");
			System.exit(0);
			ret = true;
		}
		else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	unregisterReceiver(homePressReceiver);
    	unregisterReceiver(exitReceiver);
    }
	
    /**
     * Built by a field initializer, so it already exists when onCreate registers it.
     */
    BroadcastReceiver exitReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
             Log.w("LISTEN", "EXIT_ACTION");
             System.exit(0);
        }
       };
}
