/*
 * Runs a dice table: a JBullet world holds box-shaped dice inside six static planes, a separate
 * thread steps it, and OpenGL ES 2.0 draws it. The constructor picks the table size and dice count
 * from LoadUtil.menuMode, builds the world and registers an accelerometer listener.
 * onSurfaceCreated then loads the dice and walls and starts the stepping thread once. rollOnce or
 * a sharp shake wakes that thread for a fixed number of steps, after which it pauses itself. The
 * stepping thread, the renderer, rollOnce and setDiceNum share the dice list and world under the
 * mDiceList lock, and take each die's own lock inside it.
 */
package com.obranix.dice;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

import com.bulletphysics.collision.broadphase.AxisSweep3;
import com.bulletphysics.collision.dispatch.CollisionConfiguration;
import com.bulletphysics.collision.dispatch.CollisionDispatcher;
import com.bulletphysics.collision.dispatch.CollisionObject;
import com.bulletphysics.collision.dispatch.DefaultCollisionConfiguration;
import com.bulletphysics.collision.shapes.BoxShape;
import com.bulletphysics.collision.shapes.CollisionShape;
import com.bulletphysics.collision.shapes.StaticPlaneShape;
import com.bulletphysics.dynamics.DiscreteDynamicsWorld;
import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.dynamics.constraintsolver.SequentialImpulseConstraintSolver;

import java.util.ArrayList;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.vecmath.Vector3f;

public class DiceSurfaceView extends GLSurfaceView{

	/**
	 * Set on the first surface creation. Until then rollOnce and shake events do nothing. It also
	 * keeps the stepping thread from being started twice, which Thread.start does not allow.
	 */
	private boolean inited=false;
	
	private Random random=new Random();
	
	/**
	 * These are static, so every instance shares them; the AttributeSet constructor overwrites
	 * both counts for each menu mode.
	 */
	public static int maxDiceNum=6;	//最大骰子数量
	public static int diceNum=5;	//当前骰子数量
	public static float sound_level=0.3f;
	
	private DiceRenderer mRenderer;
	/**
	 * This fixed step is passed to stepSimulation with up to 5 substeps per call. The thread also
	 * sleeps thread_sleep_value ms between calls.
	 */
	private float timeStep=1.0f/60.0f;	//60 steps/s
	private int thread_sleep_value=20;
	/**
	 * thread_count counts steps since the last wake and THREAD_COUNT is the limit. rollOnce sets
	 * the limit to 120 and a shake sets it to 180 before waking the thread.
	 */
	private int thread_count=0,THREAD_COUNT=125;
	
	public RenderThread render_thread=new RenderThread();
	DiscreteDynamicsWorld dynamicsWorld;
	public boolean isSoundOn=true;
	public boolean isShakeOn=true;
	private boolean isFirstRoll=true;
    SensorManager mSensorManager;	//定义系统传感器对象
    Sensor mAccelerSensor;	//定义加速度传感器对象
    SensorEventListener mSensorEventListener;	//加速度传感器监听器
	
    /**
     * mA* hold the last accelerometer reading and mD* its absolute change from the reading before.
     * The sensor listener writes them and the stepping thread reads them.
     */
    float mAx=0,mAy=0,mAz=0,mDx=0,mDy=0,mDz=0;
    
	/**
	 * The camera target; setCameraPostion derives cx, cy and cz from it.
	 */
	float tx=0.0f;
	float ty=0.0f;
	float tz=0.0f;
	
	float cx=0.0f;
	float cy=0.0f;
	float cz=-100;//镜头的z coord
	
	float angdegElevation=90;//仰视角
	public float angdegAzimuth=180;//观察视线与-z方向夹角（绕y轴）
	public float currSightDis=63;//当前观察视线长度 63调整自适应数值
	
	/**
	 * setLightPostion overwrites these from lightDis, lightElevation and lightAzimuth.
	 */
	float lx=100;
	float ly=100;
	float lz=0;
	float lightDis=100;//光源到原点的距离
	float lightElevation=120;//光线俯视角 （单位：度）
	public float lightAzimuth=0;//光线与-z方向夹角（绕y轴）
	
	
	/**
	 * Distances of the wall planes from the origin, read in onSurfaceCreated; the constructor sets
	 * them for each menu mode.
	 */
	int LeftRight=8;	//调整自适应数值
	int Top=16;	//调整自适应数值
	int Bottom=8;	//调整自适应数值
	int Front=6;	//调整自适应数值
	
	/**
	 * After surface creation this holds maxDiceNum dice, but only the first diceNum are stepped,
	 * drawn and kicked. Its monitor also guards dynamicsWorld.
	 */
	ArrayList<Dice> mDiceList=new ArrayList<Dice>();
	Dice mDice;
	/**
	 * Runs on the GL thread. Besides drawing, it rebuilds the physics world every time the GL
	 * surface is created.
	 */
	private class DiceRenderer implements Renderer {
		Background mBackground;
		@Override
		public void onDrawFrame(GL10 gl) {
	    	GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);     
	    	MatrixState.setCamera
	    		(
	    			cx,
	    			cy,
	    			cz,
	    			tx,
		    		ty,
		    		tz,
	    			0f, 
	    			1.0f, 
	    			0.0f
	    		); 

	    	MatrixState.setLightLocation(lx, ly, lz);
    		GLES20.glCullFace(GLES20.GL_FRONT);
    		GLES20.glEnable(GLES20.GL_BLEND);
    		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    		GLES20.glCullFace(GLES20.GL_BACK);
    		
	    	MatrixState.pushMatrix();
	    	mBackground.drawSelf();
	    	MatrixState.popMatrix();
		
			// Held so the stepping thread cannot move bodies in mid-draw. Each die's lock is taken
			// inside it, in the same order the stepping thread, rollOnce and setDiceNum use.
			synchronized(mDiceList){
				int n=0;
		    	for(Dice di:mDiceList){
		    		// Only the first diceNum dice are drawn; setDiceNum takes the rest out of the
		    		// world.
		    		if(n>=diceNum){
		    			break;
		    		}n++;
		    		synchronized (di) {
		    			MatrixState.pushMatrix();
		    			MatrixState.scale(1.8f, 1.8f, 1.8f);
		    			di.drawSelf(0);
		    			di.drawSelf(1);
		    			MatrixState.popMatrix();
					}
		    	}
			}
	    	
			
		}
		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			GLES20.glViewport(0, 0, width, height);
			// The frustum spans ±aspect horizontally and ±1 vertically, with near 2 and far 100; a
			// 1080x1920 surface gives ±0.5625. Camera and light are recomputed here, before the
			// first frame draws.
			MatrixState.setProjectFrustum(-(float)width/height, (float)width/height, -1, 1, 2, 100);
			setCameraPostion();
			setLightPostion();
		}
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			GLES20.glClearColor(0.1f,0.1f,0.1f,1.0f); 
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);//open depth test
			GLES20.glDisable(GLES20.GL_CULL_FACE);
			MatrixState.setInitStack();
			
			//载入骰子
			// Rebuilds the world under the lock the physics thread steps it with; a recreated GL
			// context leaves no old body behind.
			synchronized(mDiceList){
				while(dynamicsWorld.getNumCollisionObjects()>0){
					dynamicsWorld.removeCollisionObject(dynamicsWorld.getCollisionObjectArray().getQuick(0));
				}
	            mDiceList.clear();
	            // Every die is loaded and added to the world, including those beyond diceNum;
	            // setDiceNum just below takes the extra ones back out.
	            for(int i=0;i<maxDiceNum;i++){
	            	mDice=LoadUtil.loadDiceObj("dice_1000.obj", getResources(), getContext());
	                mDice.init(boxShape,dynamicsWorld,1.0f,i*2,3.0f,0.0f);
	            	mDice.body.forceActivationState(CollisionObject.WANTS_DEACTIVATION);
	                mDiceList.add(mDice);
	            }
	            setDiceNum(diceNum);
            
		        // A StaticPlaneShape keeps bodies on the normal side of normal·p = constant.
		        // Classic values give a left wall at x=-8, a right wall at x=8, a top wall at
		        // z=-16, a bottom wall at z=8, a ceiling at y=6 and the floor at y=0. That is a 16
		        // by 24 box, 6 high.
		        CollisionShape planeShape_left= new StaticPlaneShape(new Vector3f(1,0,0), -LeftRight);
		        new Background(getContext(),0.0f,planeShape_left,dynamicsWorld);
		        CollisionShape planeShape_right= new StaticPlaneShape(new Vector3f(-1,0,0), -LeftRight);
		        new Background(getContext(),0.0f,planeShape_right,dynamicsWorld);
		        CollisionShape planeShape_top= new StaticPlaneShape(new Vector3f(0,0,1), -Top);
		        new Background(getContext(),0.0f,planeShape_top,dynamicsWorld);
		        CollisionShape planeShape_bottom= new StaticPlaneShape(new Vector3f(0,0,-1), -Bottom);
		        new Background(getContext(),0.0f,planeShape_bottom,dynamicsWorld);
		        CollisionShape planeShape_front= new StaticPlaneShape(new Vector3f(0,-1,0), -Front);
		        new Background(getContext(),0.0f,planeShape_front,dynamicsWorld);
		        planeShape= new StaticPlaneShape(new Vector3f(0,1,0), 0);
		        // Only the floor's Background is kept and drawn; the wall Background objects are
		        // not kept after construction.
		        mBackground = new Background(getContext(),0.0f,planeShape,dynamicsWorld);
			}
	        
	        LoadUtil.sp.play(LoadUtil.hm.get(4), sound_level, sound_level, 1, 1, 1);
	        
	        
			
			if(!inited)
			{
				inited=true;
				render_thread.start();
			}
		}
	}
	
	CollisionShape planeShape;
    CollisionShape boxShape;
	
	/**
	 * Builds no renderer, world or sensor listener; only the AttributeSet constructor, used when
	 * the view is inflated from a layout, does that.
	 */
	public DiceSurfaceView(Context context){
		super(context);
	}
	
	public DiceSurfaceView(Context context, AttributeSet attrs){
		super(context,attrs);
		
		// Scene and challenge modes use one die in a smaller 10 by 15 box and bring the camera in
		// to 38. Classic mode allows up to six dice in a 16 by 24 box. These must be set here,
		// before onSurfaceCreated reads them.
		if(LoadUtil.menuMode==LoadUtil.MENU_MODE_SCENE){
	    	diceNum=1;	//当前骰子数量
	    	maxDiceNum=1;	//最大骰子数量
	    	LeftRight=5;	//调整自适应数值
	    	Top=9;	//调整自适应数值
	    	Bottom=6;	//调整自适应数值
	    	Front=10;	//调整自适应数值
	    	currSightDis=38;
	    	Background.X=8*2;
	    	Background.Z=11*2;
		}
		else if(LoadUtil.menuMode==LoadUtil.MENU_MODE_CLASSIC){
	    	diceNum=5;	//当前骰子数量
	    	maxDiceNum=6;	//最大骰子数量
	    	LeftRight=8;	//调整自适应数值
	    	Top=16;	//调整自适应数值
	    	Bottom=8;	//调整自适应数值
	    	Front=6;	//调整自适应数值
	    	currSightDis=63;
	    	Background.X=8*3;
	    	Background.Z=12*3;
		}
		else if(LoadUtil.menuMode==LoadUtil.MENU_MODE_CHALLENGE){
	    	diceNum=1;	//当前骰子数量
	    	maxDiceNum=1;	//最大骰子数量
	    	LeftRight=5;	//调整自适应数值
	    	Top=9;	//调整自适应数值
	    	Bottom=6;	//调整自适应数值
	    	Front=10;	//调整自适应数值
	    	currSightDis=38;
	    	Background.X=8*2;
	    	Background.Z=11*2;
		}
		
        this.setEGLContextClientVersion(2); //设置使用OPENGL ES2.0
        mRenderer=new DiceRenderer();
        setRenderer(mRenderer);
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        // Creates dynamicsWorld and boxShape, which onSurfaceCreated fills and uses.
        this.initWorld();	//初始化物理世界
        
        mSensorManager=(SensorManager)this.getContext().getSystemService(Context.SENSOR_SERVICE);//获取系统传感器选项
        mAccelerSensor=mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);//获取系统加速度传感器对象
	    mSensorEventListener=new SensorEventListener(){

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
				
			}	 
			
			@Override
			public void onSensorChanged(SensorEvent event) {
                if(!inited||!isShakeOn){
                	return;
                }
				
				float[] values = event.values;	
				
				// The change is measured against the previous event, so a steady tilt never
				// triggers. Only an x change above 10 starts a roll; x going from -3 to 9 gives
				// 12.
				mDx=Math.abs(mAx-values[0]);
				mDy=Math.abs(mAy-values[1]);
				mDz=Math.abs(mAz-values[2]);
				
				mAx=values[0];
				mAy=values[1];
				mAz=values[2];
				if(mDx>10){
					//启动线程
					thread_sleep_value=20;
					// A shake runs the thread for 180 steps, against 120 for rollOnce, and sets no
					// velocity. The dice move only from the acceleration the step loop adds.
					thread_count=0;THREAD_COUNT=180;
					render_thread.resumeThread();	
					
					
					int n=0;
					// stepSimulation does not move sleeping bodies, so each shown die is activated
					// first.
					for(Dice di:mDiceList){
			    		if(n>=diceNum){
			    			break;
			    		}n++;
			    		synchronized (di) {
			    			RigidBody mbody=di.body;
							if(!mbody.isActive()){
								mbody.activate();
							}
						}
			    	}
			    	
					//播放音效
		            if(isSoundOn){
		            	if(LoadUtil.menuMode==LoadUtil.MENU_MODE_SCENE){
			            	LoadUtil.sp.play(LoadUtil.hm.get(1), sound_level, sound_level, 1, 0, 1);
		            	}else{
			            	LoadUtil.sp.play(LoadUtil.hm.get(1), sound_level, sound_level, 1, 1, 1);
		            	}
		            	
		            }
				}
			}
        };
	    // onPause and onResume later unregister and re-register this same listener.
	    mSensorManager.registerListener(mSensorEventListener,mAccelerSensor,SensorManager.SENSOR_DELAY_UI);
	}
	
	@Override
	public void onPause() {
		// 当系统执行onPause方法的时候该方法也会被运行
		// 此时取消注册事件
		mSensorManager.unregisterListener(mSensorEventListener, mAccelerSensor);
		super.onPause();
	}

	@Override
	public void onResume() {
		// 当系统执行onResume方法的时候该方法也会被运行
		// 此时注册事件
		mSensorManager.registerListener(mSensorEventListener, mAccelerSensor,
				SensorManager.SENSOR_DELAY_UI);
		super.onResume();
	}
	
	public void initWorld(){
		CollisionConfiguration collisionConfiguration = new DefaultCollisionConfiguration();
		CollisionDispatcher dispatcher = new CollisionDispatcher(collisionConfiguration);

		Vector3f worldAabbMin = new Vector3f(-1, 0, -1);
		Vector3f worldAabbMax = new Vector3f(1, 1, 1);
		int maxProxies = 1024;
		AxisSweep3 overlappingPairCache = new AxisSweep3(worldAabbMin, worldAabbMax, maxProxies);
		
		SequentialImpulseConstraintSolver solver = new SequentialImpulseConstraintSolver();
	
		dynamicsWorld = new DiscreteDynamicsWorld(dispatcher, overlappingPairCache, solver, collisionConfiguration);
	
		// Y is up: gravity pulls along -y, matching the floor normal (0,1,0) and the upward launch
		// in rollOnce.
		dynamicsWorld.setGravity(new Vector3f(0, -200, 0));
		
        // Half extents of 1.1 make each die collide as a cube of side 2.2, and all dice share this
        // one shape.
        boxShape= new BoxShape(new Vector3f(1.1f,1.1f,1.1f));
        
	}
	
    public void setLightPostion(){
		double angradElevation=Math.toRadians(lightElevation);//仰视角转化为弧度
		double angradAzimuth=Math.toRadians(lightAzimuth);//视线与-z方向夹角转化为弧度
		// Places the light on a sphere around the origin. With elevation 120 and azimuth 0, cos is
		// -0.5 and sin is about 0.866, which puts the light at (0, 86.6, 50).
		lx=(float)(-lightDis*Math.cos(angradElevation)*Math.sin(angradAzimuth));
		ly=(float)(lightDis*Math.sin(angradElevation));
		lz=(float)(-lightDis*Math.cos(angradElevation)*Math.cos(angradAzimuth));
    }
    
	public void setCameraPostion(){
		double angradElevation=Math.toRadians(angdegElevation);//仰视角转化为弧度
		double angradAzimuth=Math.toRadians(angdegAzimuth);//视线与-z方向夹角转化为弧度
		// Places the camera on a sphere around the target. At elevation 90 the cosine terms are
		// near zero, so the camera sits about currSightDis above the target, at y=63 in classic
		// mode, looking down.
		cx=(float)(tx-currSightDis*Math.cos(angradElevation)*Math.sin(angradAzimuth));
		cy=(float)(ty+currSightDis*Math.sin(angradElevation));
		cz=(float)(tz-currSightDis*Math.cos(angradElevation)*Math.cos(angradAzimuth));
	}
	
	
	/**
	 * Kicks each shown die up with a random speed and spin, and wakes the stepping thread for 120
	 * steps.
	 */
	public void rollOnce(){
		if(!inited){
			return;
		}
		setCameraPostion();  
		
		if(isFirstRoll){
			isFirstRoll=false;
		}
		
		//启动线程
		thread_sleep_value=20;
		thread_count=0;THREAD_COUNT=120;
		render_thread.resumeThread();	
    
        
		//初始化受力
		synchronized(mDiceList){
			int n=0;
	        for(Dice di:mDiceList){
	    		if(n>=diceNum){
	    			break;
	    		}
	    		n++;
	    		synchronized (di) {
	    			RigidBody mbody=di.body;
					if(!mbody.isActive()){
						mbody.activate();
					}
	    			// nextInt bounds are exclusive, so r_x is 0..149, r_y is 0..19 and r_z is
	    			// 0..199. r_z becomes the upward speed; for example 100, 10, 150 gives
	    			// velocity (-100, 150, -10) and spin (100, 10, 150).
	    			float r_x=random.nextInt(150);
	    			float r_y=random.nextInt(20);
	    			float r_z=random.nextInt(200);
		    		mbody.setLinearVelocity
		    		(
		    			new Vector3f
		    			(
		    				-r_x,
		    				r_z,
		    				-r_y
		    			)
		    		); 
		    		mbody.setAngularVelocity
		    		(
		    			new Vector3f
		    			(
		    				r_x,
		    				r_y,
		    				r_z
		    			)
		    		);
				}
			}
		}
	}
	
	/**
	 * Steps the physics world in bursts; all drawing stays in onDrawFrame.
	 */
	public class RenderThread extends Thread{
		
		private final Object lock = new Object();  
		private boolean pause = false;  
		private volatile boolean stop = false;
    
		/**
		 * stop is set before the wake, so a paused thread sees it at the loop check and leaves.
		 */
		void stopThread(){
			stop = true;
			resumeThread();
		}  
		
		void resumeThread() {  
			// pause is cleared before notifying, so a woken thread does not go straight back to
			// waiting.
			pause = false;  
			synchronized (lock) {
				lock.notifyAll();  
			}
		}  

 
		@Override
		public void run(){ 
			super.run();
			if(inited)
			{try{
				while(!stop){	
					if (pause) {  
						synchronized(lock){  
							try {  
								// Read again under lock, so a resumeThread since the check above
								// is not missed.
								if (pause) {
									lock.wait();
								}
							} catch (InterruptedException e) {  
								e.printStackTrace();  
							}  
							continue;
						}  
					}
				
					try{
						synchronized(mDiceList){
							dynamicsWorld.stepSimulation(timeStep,5);
							Log.w("THREAD","thread_count:"+mDiceList.size());
							int n=0;
					        for(Dice di:mDiceList){
					    		if(n>=diceNum){
					    			break;
					    		}
					    		n++;
					    		synchronized (di) {
					        		RigidBody mbody=di.body;
					        		Vector3f vs=new Vector3f();
					        		mbody.getLinearVelocity(vs);
					        		// 只有剧烈晃动时才把加速度叠加到骰子速度上
					        		float f_mAx=mAx;
					        		float f_mAy=mAy;
					        		float f_mAz=mAz;
					        		// An axis counts only when its last change was 16 or more. mD*
					        		// change only on the next sensor event, so a strong jolt adds
					        		// again on every step until then. For example, mAx=20 with
					        		// mDx=18 takes 240 off vs.z each step.
					        		if(mDx<16){
					        			f_mAx=0;
					        		}
					        		if(mDy<16){
					        			f_mAy=0;
					        		}
					        		if(mDz<16){
					        			f_mAz=0;
					        		}

					        		// Device y drives world x, device x drives world z and device
					        		// z drives world y, each scaled by 12.
					        		vs.x-=f_mAy*12;
					        		vs.z-=f_mAx*12;
					        		vs.y+=f_mAz*12;
					        		
					        		// A vertical speed under 0.8 either way is set to exactly
					        		// zero, and the horizontal speed is kept.
					        		if(Math.abs(vs.y)<0.8f){
					        			mbody.setLinearVelocity(new Vector3f(vs.x,0.0f,vs.z));
					        		}else{
					            	mbody.setLinearVelocity(vs);
					        		}
				            	}
					        }
						}
						Thread.sleep(thread_sleep_value);
						
						// The check comes before the increment. After a wake thread_count runs
						// 0..120, so 121 steps of at least 20 ms each, over 2.4 s, pass before the
						// pause; a shake's limit of 180 gives 181 steps.
						if(thread_count>=THREAD_COUNT){
							pause=true;
							thread_count=0;
						}
						thread_count++; 
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}catch(NullPointerException e){
				e.printStackTrace();
			}
			}
		}
	}
	/**
	 * Checked at the start of each accelerometer event. Turning it off makes shakes do nothing,
	 * but rollOnce still works.
	 */
	public void setIsShakeOn(boolean f){
		isShakeOn=f;
	}
	/**
	 * Gates only the shake sound; the sound in onSurfaceCreated plays either way.
	 */
	public void setIsSoundOn(boolean f){
		isSoundOn=f;
	}
	public void setDiceNum(int n){
		// Dice at index n and above are sent to sleep and taken out of the world, so the shown dice
		// cannot hit them. Raising n later puts them back where they lay.
		int index=0;
		synchronized(mDiceList){
	        for(Dice di:mDiceList){
	    		synchronized (di) {
	        		RigidBody body=di.body;
					
					if(index>=n){
						if(body.isActive()){
							body.forceActivationState(CollisionObject.WANTS_DEACTIVATION);
						}
						dynamicsWorld.removeRigidBody(body);
					}else if(body.getBroadphaseHandle()==null){
						dynamicsWorld.addRigidBody(body);
					}index++;
				}
			}
		}
        // Set after the loop. onSurfaceCreated also calls this with the current count to take out
        // the extra dice it just added.
        diceNum=n;
	}
}
