/*
 * Shows the dice view for the mode chosen on the menu and wires its controls to that view. Setup
 * reads LoadUtil.menuMode once. Classic mode gets plus and minus buttons that keep the dice count
 * in 1..6. Scene mode gets a luck button and a prompt picked by LoadUtil.sceneMode, and challenge
 * mode gets a different luck image and a fixed prompt. The roll and count actions call into
 * DiceSurfaceView and play a sound from LoadUtil when sound is on. The activity finishes itself on
 * Back, Power key-down and onStop, and on destroy it unregisters its receiver and stops the view's
 * render thread.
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
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;

public class DiceActivity extends Activity {
	private DiceSurfaceView mGLSurfaceView;
	private Button btnSet;
	private Button btnInfo;
	private Button btnRoll;
	private Button btnBack;
	private Button btnIncDiceNum;
	private Button btnDecDiceNum;
	private Button btnLuck;
	private ImageView imgNum;
	private TextView textInfo;
	/**
	 * The count starts at 5 and is kept between 1 and maxDiceNum by incDiceNumber and
	 * decDiceNumber.
	 */
	private int maxDiceNum = 6;
	private Switch swtSoundOn, swtShakeOn;
	/**
	 * These flags hold the settings between dialogs, because each dialog inflates new switches
	 * that are initialised from them.
	 */
	private boolean isSoundon = true;
	private boolean isShakeon = true;
	private int diceNum = 5;
	private long mExitTime;
    /**
     * This screen does not exit by itself on Home. It broadcasts the exit action, and
     * the menu's exitReceiver then ends the process.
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
					Toast.makeText(DiceActivity.this, "真实骰子已退出释放内存", Toast.LENGTH_SHORT).show();
					Intent intent2 = new Intent();
					intent2.setAction(getString(R.string.exit_action));
					sendBroadcast(intent2);
				}
			}
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);  //去除窗口标题
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);	//设置全屏模式
        setContentView(R.layout.activity_main);
        
        mGLSurfaceView = findViewById(R.id.diceView);
        mGLSurfaceView.requestFocus();
        mGLSurfaceView.setFocusableInTouchMode(true);

        addButtonListener();
        //注册home按键事件
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		// Unregistered in onDestroy.
		registerReceiver(homePressReceiver, intentFilter);
    }
    
    private void addButtonListener() {
    	btnInfo			= findViewById(R.id.btn_info);
    	btnSet			= findViewById(R.id.btn_set);
    	btnRoll			= findViewById(R.id.btn_roll);
    	btnIncDiceNum	= findViewById(R.id.btn_add);
    	btnDecDiceNum	= findViewById(R.id.btn_reduce);
    	imgNum			= findViewById(R.id.img_num);
    	btnLuck			= findViewById(R.id.btn_luck);
		textInfo		= findViewById(R.id.text_info);
		btnBack		= findViewById(R.id.btn_back);
		
		btnBack.setOnClickListener(new OnClickListener(){  
			public void onClick(View view ) {
				// Finishing returns to the menu screen that started this activity.
				finish();
			}
		});
    	
		btnInfo.setOnClickListener(new OnClickListener(){  
			public void onClick(View view ) {
				AlertDialog.Builder ab = new AlertDialog.Builder(DiceActivity.this);
				ab.create();
				LayoutInflater inflater = LayoutInflater.from(DiceActivity.this);
				// The default pop_info layout also covers any menuMode value that matches none of
				// the branches below.
				View customView = inflater.inflate(R.layout.pop_info, null);
				if(LoadUtil.menuMode == LoadUtil.MENU_MODE_CLASSIC) {
					customView = inflater.inflate(R.layout.pop_info, null);
				}
				else if(LoadUtil.menuMode == LoadUtil.MENU_MODE_SCENE) {
					customView = inflater.inflate(R.layout.pop_info_scene, null);
				}
				else if(LoadUtil.menuMode == LoadUtil.MENU_MODE_CHALLENGE) {
					customView = inflater.inflate(R.layout.pop_info_challenge, null);
				}
				ab.setView(customView);
				ab.show();
			}
		});
		
		btnSet.setOnClickListener(new OnClickListener() { 
			public void onClick(View view ) {
				AlertDialog.Builder ab = new AlertDialog.Builder(DiceActivity.this);
				ab.create();
				
				View customView = LayoutInflater.from(DiceActivity.this).inflate(R.layout.pop_dialog, null);
				// The switches are set from the flags before their listeners are attached, so this
				// initial setChecked does not fire them.
				swtSoundOn = customView.findViewById(R.id.swtSound);
				swtShakeOn = customView.findViewById(R.id.swtShake);
				swtSoundOn.setChecked(isSoundon);
				swtShakeOn.setChecked(isShakeon);
				ab.setView(customView);
				ab.show();
				
				swtSoundOn.setOnCheckedChangeListener(new OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChecked) {
							mGLSurfaceView.setIsSoundOn(true);
							isSoundon = true;
						}
						else {
							mGLSurfaceView.setIsSoundOn(false);
							isSoundon = false;
						}
					}
				});
				
				swtShakeOn.setOnCheckedChangeListener(new OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChecked) {
							mGLSurfaceView.setIsShakeOn(true);
							isShakeon = true;
							swtShakeOn.setChecked(true);
						}
						else {
							mGLSurfaceView.setIsShakeOn(false);
							isShakeon = false;
						}
					}
				});
				}
		});
		
		btnRoll.setOnClickListener(new OnClickListener() { 
			public void onClick(View view ) {
				btn_roll_clicked();
			}
		});

		// The layout is configured from the mode read here at creation, so a later change to
		// menuMode has no effect on this screen.
		if(LoadUtil.menuMode == LoadUtil.MENU_MODE_CLASSIC) {
			btnLuck.setVisibility(View.INVISIBLE);
			textInfo.setVisibility(View.INVISIBLE);
			btnIncDiceNum.setOnClickListener(new OnClickListener() {
				public void onClick(View view ) {
					incDiceNumber();
				}
			});

			btnDecDiceNum.setOnClickListener(new OnClickListener() {
				public void onClick(View view ) {
					decDiceNumber();
				}
			});
		}
		else if(LoadUtil.menuMode == LoadUtil.MENU_MODE_SCENE) {
			btnLuck.setBackgroundResource(R.drawable.btn_luck);
			btnLuck.setVisibility(View.VISIBLE);
			btnIncDiceNum.setVisibility(View.INVISIBLE);
			btnDecDiceNum.setVisibility(View.INVISIBLE);
			imgNum.setVisibility(View.INVISIBLE);
			textInfo.setVisibility(View.VISIBLE);
			// A sceneMode value that matches no branch leaves the text from the layout.
			if(LoadUtil.sceneMode == LoadUtil.SCENE_MODE_1) {
				textInfo.setText("真心话还是大冒险？我帮你选！");
			}
			else if(LoadUtil.sceneMode == LoadUtil.SCENE_MODE_2) {
				textInfo.setText("聚餐喝酒没气氛？我帮你来搞事情！");
			}
			else if(LoadUtil.sceneMode == LoadUtil.SCENE_MODE_3) {
				textInfo.setText("居家生活，其乐融融~");
			}
			else if(LoadUtil.sceneMode == LoadUtil.SCENE_MODE_4) {
				textInfo.setText("有分歧？交给我吧~");
			}
		}
		else if(LoadUtil.menuMode == LoadUtil.MENU_MODE_CHALLENGE) {
			btnLuck.setBackgroundResource(R.drawable.wuxing);
			btnLuck.setVisibility(View.VISIBLE);
			btnIncDiceNum.setVisibility(View.INVISIBLE);
			btnDecDiceNum.setVisibility(View.INVISIBLE);
			imgNum.setVisibility(View.INVISIBLE);
			textInfo.setVisibility(View.VISIBLE);
			textInfo.setText("你开始摇时已经做了决定。");
		}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        mGLSurfaceView.onResume();
    }

    @Override
    protected void onPause() {
    	super.onPause();
        mGLSurfaceView.onPause();
    }

	/**
	 * The count is sent to the view and the image refreshed even when the count is already at its
	 * maximum. For example, 5 becomes 6 and the image is looked up as R.drawable.dice6, while 6
	 * stays 6. If the lookup fails, the error is logged and resource id 0 is passed to
	 * setImageResource.
	 */
	public void incDiceNumber() {
		if(diceNum < maxDiceNum) {
			diceNum++;
		}
		mGLSurfaceView.setDiceNum(diceNum);
		String img_name = "dice" + diceNum;
		int img_id = 0;
		try {
			Field mImg = R.drawable.class.getField(img_name);
			// The field is static, so Field.getInt ignores the instance passed to it.
			img_id = mImg.getInt(new R.drawable());
		} catch (Exception e) {
			Log.e(img_name, e.toString());
		}
		imgNum.setImageResource(img_id);
		if(isSoundon) {
		LoadUtil.sp.play(LoadUtil.hm.get(2),            //播放的音乐Id
		    		DiceSurfaceView.sound_level,          //左声道音量
		    		DiceSurfaceView.sound_level,          //右声道音量
		            1,          //优先级，0最低
		            1,          //重复次数，-1表示无限循环
		            1);                        //播放速率
		}
	}
	
	/**
	 * Mirrors incDiceNumber with a floor of 1: for example, 2 becomes 1 and 1 stays 1.
	 */
	public void decDiceNumber() {
		if(diceNum > 1) {
			diceNum--;
		}
		mGLSurfaceView.setDiceNum(diceNum);
		String img_name = "dice" + diceNum;
		int img_id = 0;
		try {
			Field mImg = R.drawable.class.getField(img_name);
			img_id = mImg.getInt(new R.drawable());
		} catch (Exception e) {
			Log.e(img_name, e.toString());
		}
		imgNum.setImageResource(img_id);
		if(isSoundon) {
		LoadUtil.sp.play(LoadUtil.hm.get(2),            //播放的音乐Id
		    		DiceSurfaceView.sound_level,          //左声道音量
		    		DiceSurfaceView.sound_level,          //右声道音量
		            1,          //优先级，0最低
		            1,          //重复次数，-1表示无限循环
		            1);                        //播放速率
		}
	}
	
	/**
	 * A roll plays the sound stored under key 1, while a change in dice count plays the sound
	 * under key 2.
	 */
	public void btn_roll_clicked() {
		mGLSurfaceView.rollOnce();
		//点击，播放一个音频  
		if(isSoundon) {
			LoadUtil.sp.play(LoadUtil.hm.get(1),            //播放的音乐Id
		    		DiceSurfaceView.sound_level,          //左声道音量
		            DiceSurfaceView.sound_level,          //右声道音量
		            1,          //优先级，0最低
		            1,          //重复次数，-1表示无限循环
		            1);                        //播放速率
		}
	}

	/**
	 * Back, and a Power key-down that gets this far, only finish this screen, unlike the menu
	 * where they end the process. Home here calls System.exit directly.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		Log.w("LISTEN", "SCREEN_BACK");
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		else if (keyCode == KeyEvent.KEYCODE_POWER) {
			Log.w("LISTEN", "SCREEN_OFF");
			finish();
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			Log.w("LISTEN", "KEYCODE_VOLUME_DOWN");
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
		else if (keyCode == KeyEvent.KEYCODE_HOME) {
			Log.w("LISTEN", "KEYCODE_HOME");
			System.exit(0);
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

	/**
	 * Finishing whenever the screen is no longer visible means the app returns to the menu rather
	 * than to this screen.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(homePressReceiver);
		// The render thread is reached through the view's render_thread field and stopped after
		// the receiver is removed.
		mGLSurfaceView.render_thread.stopThread();
	}
}
