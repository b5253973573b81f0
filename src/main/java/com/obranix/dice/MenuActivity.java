/*
 * The main menu of a dice game. It goes full screen, wires four buttons and registers two
 * broadcast receivers that end the whole process on a Home press or on an exit broadcast. The
 * classic, scene and challenge choices write a mode into static fields of LoadUtil and then start
 * DiceActivity. The scene dialog keeps LoadUtil.sceneMode and four switches in step. A background
 * thread started in onCreate preloads the dice model and builds the shared sound pool. Back, Power
 * and the volume keys are handled here, and the volume keys change DiceSurfaceView.sound_level.
 */
package com.obranix.dice;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AlertDialog.Builder;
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
import android.widget.Switch;
import android.widget.Toast;

import java.util.HashMap;

public class MenuActivity extends Activity {

	private Button btnClassic;
	private Button btnScene;
	private Button btnChallenge;
	private Button btnAbout;
	private Switch swtScene1;
	private Switch swtScene2;
	private Switch swtScene3;
	private Switch swtScene4;
	
	/**
	 * ACTION_CLOSE_SYSTEM_DIALOGS arrives for several reasons. Only the "homekey" reason extra
	 * leads to exit; other reasons, or a missing extra, are ignored.
	 */
	private final BroadcastReceiver homePressReceiver = new BroadcastReceiver() {
	    final String SYSTEM_DIALOG_REASON_KEY = "reason";
	    final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (action.equals (Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
	            String reason = intent.getStringExtra (SYSTEM_DIALOG_REASON_KEY);
	            if (reason != null ) {
	                if (reason.equals (SYSTEM_DIALOG_REASON_HOME_KEY)) {
	                    Log.w("LISTEN", "SYSTEM_DIALOG_REASON_HOME_KEY");
		                Toast.makeText(MenuActivity.this, "真实骰子已退出释放内存", Toast.LENGTH_SHORT).show();
	                    // System.exit ends the whole process, including any running DiceActivity
	                    // and the loading thread, not just this activity.
	                    System.exit(0);
	                }
	            }
	        }
	    }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before setContentView, because Android rejects window feature requests
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏    
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);// 去掉状态栏 
		setContentView(R.layout.activity_menu);
		addButtonListener();
		
		//创建home键监听器
		IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		// Registered once per activity instance and released in onDestroy. The two calls must stay
		// paired, since unregistering a receiver that was never registered throws.
		registerReceiver(homePressReceiver, homeFilter);
        
		IntentFilter intentFilter = new IntentFilter();  
        // Any broadcast carrying the exit_action string ends the process through exitReceiver.
        intentFilter.addAction(this.getString(R.string.exit_action));  
        registerReceiver(exitReceiver, intentFilter);
        
        // Loading runs off the UI thread so onCreate returns at once. Nothing waits for it, so
        // LoadUtil.sp and LoadUtil.hm can still be unset when a mode button is tapped right after
        // launch.
        new Thread(){
        	public void run() {
        		LoadUtil.preLoadDiceObjData("dice_1000.obj", getResources());//预先加载骰子obj文件数据
        		initSoundPool();
        	}
        }.start();
	}
    
	//初始化游戏音效
	public void initSoundPool(){
		// SoundPool(maxStreams, streamType, srcQuality): up to four sounds play at once, and 0 is
		// the default conversion quality.
		LoadUtil.sp=new SoundPool(4,AudioManager.STREAM_MUSIC,0);//最大通道，声音类型
	   	// The keys name the sounds, and the values are the sample IDs that SoundPool.load returns.
	   	LoadUtil.hm= new HashMap<Integer,Integer>();
	   	LoadUtil.hm.put(1, LoadUtil.sp.load(this, R.raw.shake, 1));//摇动
	   	LoadUtil.hm.put(2, LoadUtil.sp.load(this, R.raw.button, 1));//界面按钮
	  	LoadUtil.hm.put(4, LoadUtil.sp.load(this, R.raw.down, 1));//掉落
	}
	
	/*     按键响应事件            */
    private long mExitTime;
	/**
	 * Returning true for the handled keys consumes them. The volume keys then change only the
	 * game's own sound_level, not the system volume.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
    { 
        boolean flag=true;
        Log.w("LISTEN", "SCREEN_BACK");
        if((keyCode==KeyEvent.KEYCODE_BACK))
        {
            //两秒内再次按下返回键则退出
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                Toast.makeText(MenuActivity.this, "再按一次退出程序释放内存",
                        Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else {
            	System.exit(0);
            }
        }
        else if(keyCode == KeyEvent.KEYCODE_POWER)
        {
            Log.w("LISTEN", "SCREEN_OFF");
            System.exit(0);
            event.startTracking();
        }
        else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            Log.w("LISTEN", "KEYCODE_VOLUME_DOWN");
            // Lowers the level in steps of 0.1 and never by a full step below 0. Example: 0.15
            // becomes 0.05, and the next press leaves it unchanged.
            if(DiceSurfaceView.sound_level>=0.1f){
            	DiceSurfaceView.sound_level-=0.1f;
            }
            event.startTracking();
        }
        else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
            Log.w("LISTEN", "KEYCODE_VOLUME_UP");
            // Raises the level the same way, capped near 1. Example: 0.85 becomes 0.95, and the
            // next press leaves it unchanged.
            if(DiceSurfaceView.sound_level<=0.9f){
            	DiceSurfaceView.sound_level+=0.1f;
    	    }
            event.startTracking();
        }
        else if(keyCode == KeyEvent.KEYCODE_VOLUME_MUTE)
        {
        	 Log.w("LISTEN", "KEYCODE_VOLUME_MUTE");
            // After mute, Volume Up raises the level again from 0 in 0.1 steps.
            DiceSurfaceView.sound_level=0;
            event.startTracking();
        }
        else
        {
            // Any other key gets the default Activity handling and its result.
            flag=super.onKeyDown(keyCode,event);
        }
        return flag;
	}
	//接收到电源按钮，退出释放内存
	public boolean dispatchKeyEvent(KeyEvent event){
	    if(event.getKeyCode() == KeyEvent.KEYCODE_POWER)
	    {
	        Log.w("LISTEN", "SCREEN_OFF");
            System.exit(0);
	        return true;
	    }
	    return super.dispatchKeyEvent(event);
	}
	
	@Override
    protected void onDestroy() {
		super.onDestroy();
		// Releases both receivers that onCreate registered.
		unregisterReceiver(homePressReceiver);
		unregisterReceiver(exitReceiver);
	}
	//接收退出指令，退出程序释放内存
	BroadcastReceiver exitReceiver = new BroadcastReceiver () {          
        @Override  
        public void onReceive(Context context, Intent intent) {         
        	Log.w("LISTEN", "EXIT_ACTION");
        	System.exit(0);
        }
	};
	
	
	/**
	 * Must run after setContentView, because findViewById searches the content view.
	 */
	private void addButtonListener() {
		btnClassic = findViewById(R.id.btn_classic);
		btnScene = findViewById(R.id.btn_scene);
		btnChallenge = findViewById(R.id.btn_challenge);
		btnAbout = findViewById(R.id.btn_info);
		
		// 游戏说明
		btnAbout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Builder mBuilder=new AlertDialog.Builder(MenuActivity.this);
				mBuilder.create();
				LayoutInflater inflater = LayoutInflater.from(MenuActivity.this);
				// The view is inflated with a null parent because the dialog supplies its own
				// container.
				View mDialogView = inflater.inflate(R.layout.pop_i,null);
				mBuilder.setView(mDialogView);
				mBuilder.show();
			}
		});
		
		// 经典模式
		btnClassic.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// menuMode is set before startActivity so the mode is already in place when
				// DiceActivity starts.
				LoadUtil.menuMode=LoadUtil.MENU_MODE_CLASSIC;
				Intent intent = new Intent(MenuActivity.this, DiceActivity.class);
				MenuActivity.this.startActivity(intent);
			}
		});
		
		// 场景模式
		btnScene.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Builder mBuilder=new AlertDialog.Builder(MenuActivity.this);
				mBuilder.create();
				LayoutInflater inflater = LayoutInflater.from(MenuActivity.this);
				// Each tap inflates a fresh dialog view, and the switch fields are reassigned to
				// its views.
				View mDialogView = inflater.inflate(R.layout.pop_cj_select,null);
				// Cancel only dismisses the dialog. Any sceneMode change already made through the
				// switches stays in effect.
				mBuilder.setNegativeButton("取消", null);
				// sceneMode is already updated live by the switches, so Enter only sets menuMode
				// and starts the game.
				mBuilder.setPositiveButton("进入->", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						LoadUtil.menuMode=LoadUtil.MENU_MODE_SCENE;
						Intent intent = new Intent(MenuActivity.this, DiceActivity.class);
						MenuActivity.this.startActivity(intent);
					}
				});
				
				swtScene1=mDialogView.findViewById(R.id.swt_scene_1);
				swtScene2=mDialogView.findViewById(R.id.swt_scene_2);
				swtScene3=mDialogView.findViewById(R.id.swt_scene_3);
				swtScene4=mDialogView.findViewById(R.id.swt_scene_4);
				// The switches are set from the current sceneMode before any listener is attached,
				// so these calls run no listener. If sceneMode matches none of the four modes,
				// every switch starts off.
				if(LoadUtil.sceneMode==LoadUtil.SCENE_MODE_1){
					swtScene1.setChecked(true);
					swtScene2.setChecked(false);
					swtScene3.setChecked(false);
					swtScene4.setChecked(false);
				}else if(LoadUtil.sceneMode==LoadUtil.SCENE_MODE_2){
					swtScene1.setChecked(false);
					swtScene2.setChecked(true);
					swtScene3.setChecked(false);
					swtScene4.setChecked(false);
				}else if(LoadUtil.sceneMode==LoadUtil.SCENE_MODE_3){
					swtScene1.setChecked(false);
					swtScene2.setChecked(false);
					swtScene3.setChecked(true);
					swtScene4.setChecked(false);
				}else if(LoadUtil.sceneMode==LoadUtil.SCENE_MODE_4){
					swtScene1.setChecked(false);
					swtScene2.setChecked(false);
					swtScene3.setChecked(false);
					swtScene4.setChecked(true);
				}
				mBuilder.setView(mDialogView);
				mBuilder.show();
				
				// Turning a switch on sets its mode and clears the others. Those cleared switches
				// get isChecked false, but sceneMode no longer names them, so they do nothing.
				// Turning off the current switch moves the choice to the next one in the cycle
				// 1→2→3→4→1. Example: in mode 2, turning switch 2 off turns switch 3 on, whose
				// listener sets mode 3 and clears 1, 2 and 4.
				swtScene1.setOnCheckedChangeListener(new OnCheckedChangeListener(){
				    @Override
				    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)  {
				    	if(isChecked){
				    		LoadUtil.sceneMode=LoadUtil.SCENE_MODE_1;
				    		swtScene2.setChecked(false);
					    	swtScene3.setChecked(false);
					    	swtScene4.setChecked(false);
				    	}else{
				    		if(LoadUtil.sceneMode==LoadUtil.SCENE_MODE_1){
				    			swtScene2.setChecked(true);
				    		}
				    	}
				    }
				});
				
				swtScene2.setOnCheckedChangeListener(new OnCheckedChangeListener(){
				    @Override
				    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)  {
				    	if(isChecked){
				    		LoadUtil.sceneMode=LoadUtil.SCENE_MODE_2;
				    		swtScene1.setChecked(false);
				    		swtScene3.setChecked(false);
				    		swtScene4.setChecked(false);
				    	}else{
				    		if(LoadUtil.sceneMode==LoadUtil.SCENE_MODE_2){
				    			swtScene3.setChecked(true);
				    		}
				    	}
				    }
				});
				
				swtScene3.setOnCheckedChangeListener(new OnCheckedChangeListener(){
				    @Override
				    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)  {
				    	if(isChecked){
				    		LoadUtil.sceneMode=LoadUtil.SCENE_MODE_3;
				    		swtScene1.setChecked(false);
				    		swtScene2.setChecked(false);
				    		swtScene4.setChecked(false);
				    	}else{
				    		if(LoadUtil.sceneMode==LoadUtil.SCENE_MODE_3){
				    			swtScene4.setChecked(true);
				    		}
				    	}
				    }
				});
				
				swtScene4.setOnCheckedChangeListener(new OnCheckedChangeListener(){
				    @Override
				    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)  {
				    	if(isChecked){
				    		LoadUtil.sceneMode=LoadUtil.SCENE_MODE_4;
				    		swtScene1.setChecked(false);
				    		swtScene2.setChecked(false);
				    		swtScene3.setChecked(false);
				    	}else{
				    		if(LoadUtil.sceneMode==LoadUtil.SCENE_MODE_4){
				    			swtScene1.setChecked(true);
				    		}
				    	}
				    }
				});
			}
		});
		
		// 对谁任掷
		btnChallenge.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Challenge mode follows the same steps as classic mode, with a different menuMode
				// value.
				LoadUtil.menuMode=LoadUtil.MENU_MODE_CHALLENGE;
				Intent intent = new Intent(MenuActivity.this, DiceActivity.class);
				MenuActivity.this.startActivity(intent);
			}
		});
	}
}
