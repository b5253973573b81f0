/*
 * Robolectric tests of the dice screen: rolling, shaking, changing the dice count, the settings
 * dialog, help text, leaving the screen, building the physics box in each mode, and the shadow
 * matrix. Most tests open the screen from a fresh menu, call createSurface to do the GL thread's
 * part, and then read DiceSurfaceView's fields and the SoundPool shadow. Physics runs on
 * render_thread, not in the test, so the tests poll with waitFor instead of stepping the world.
 * The end of a roll is taken to be that thread going back to WAITING.
 */
package com.obranix.dice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.Switch;

import com.bulletphysics.collision.dispatch.CollisionObject;
import com.bulletphysics.linearmath.Transform;

import java.util.Random;

import javax.vecmath.Vector3f;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

public class DiceScreenTest extends AppTest {

	/** Opens classic mode, brings the surface up and waits for the dice to fall asleep in the air. */
	static DiceSurfaceView classicSurface(DiceActivity dice) throws InterruptedException {
		DiceSurfaceView view = diceView(dice);
		createSurface(dice);
		// Only the first diceNum dice are shown, so only those must stop being active before the
		// test goes on.
		waitFor(() -> view.mDiceList.subList(0, DiceSurfaceView.diceNum).stream().noneMatch(d -> d.body.isActive()));
		// Clears the landing sound that plays when the surface comes up, so later
		// wasResourcePlayed checks see only sounds caused by the test's own actions.
		shadowOf(LoadUtil.sp).clearPlayed();
		return view;
	}

	/** Waits until RenderThread has paused after its last pass. */
	static void waitForPause(DiceSurfaceView view) throws InterruptedException {
		// The sleep gives the roll time to wake the thread first; otherwise the thread could still
		// be WAITING from before the click and the wait would pass at once.
		Thread.sleep(200);
		waitFor(() -> view.render_thread.getState() == Thread.State.WAITING);
	}

	@Test
	public void rollSettlesDiceOnTheFloorInsideTheWalls() throws Exception {
		DiceActivity dice = open(startMenu(), R.id.btn_classic);
		DiceSurfaceView view = classicSurface(dice);
		// A die may come to rest on another; this roll lays all five on the floor.
		ReflectionHelpers.setField(view, "random", new Random(7));
		dice.findViewById(R.id.btn_roll).performClick();
		assertTrue(shadowOf(LoadUtil.sp).wasResourcePlayed(R.raw.shake));
		// Index 4 is the fifth and last of the five dice shown, so the click woke every shown die.
		assertTrue(view.mDiceList.get(4).body.isActive());
		waitForPause(view);
		for (Dice die : view.mDiceList.subList(0, 5)) {
			Vector3f p = die.body.getWorldTransform(new Transform()).origin;
			// On the floor a die's centre is 1.1 up, less the contact's small overlap; on another
			// die it would be near 3.3, on an edge above 1.5.
			assertEquals(p.toString(), 1.1f, p.y, 0.05f);
			assertTrue(p.toString(), Math.abs(p.x) < 8 && p.z > -16 && p.z < 8);
		}
	}

	@Test
	public void shakeRollsTheDiceUnlessTurnedOffInTheSettings() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		DiceActivity dice = open(startMenu(), R.id.btn_classic);
		DiceSurfaceView view = classicSurface(dice);
		// A weak reading of 2 along x, sent while shaking is still on; the checks below show that
		// neither it nor the strong reading sent with shaking off woke die 0.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {2, 0, 0}).build());
		dice.findViewById(R.id.btn_set).performClick();
		Switch shake = ShadowDialog.getLatestDialog().findViewById(R.id.swtShake);
		shake.setChecked(false);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {14, 0, 0}).build());
		assertFalse(view.mDiceList.get(0).body.isActive());
		assertFalse(shadowOf(LoadUtil.sp).wasResourcePlayed(R.raw.shake));

		// Turning the switch back on lets the same strong reading of 14 roll the dice and play the
		// shake sound.
		shake.setChecked(true);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {14, 0, 0}).build());
		assertTrue(view.mDiceList.get(0).body.isActive());
		assertTrue(shadowOf(LoadUtil.sp).wasResourcePlayed(R.raw.shake));
	}

	@Test
	public void addAndReduceKeepOneToSixDiceAndSendTheRestToSleep() throws Exception {
		DiceActivity dice = open(startMenu(), R.id.btn_classic);
		DiceSurfaceView view = classicSurface(dice);
		dice.findViewById(R.id.btn_roll).performClick();
		waitForPause(view);
		ImageView count = dice.findViewById(R.id.img_num);
		// Starting from five dice, two presses reach the maximum of six; the second press must not
		// go past it.
		for (int i = 0; i < 2; i++) {
			dice.findViewById(R.id.btn_add).performClick();
		}
		assertEquals(6, DiceSurfaceView.diceNum);
		assertSame(R.drawable.dice6, count);
		assertTrue(shadowOf(LoadUtil.sp).wasResourcePlayed(R.raw.button));
		// Six presses from six reach one after five presses, so the sixth press checks that the
		// count stops at one.
		for (int i = 0; i < 6; i++) {
			dice.findViewById(R.id.btn_reduce).performClick();
		}
		assertEquals(1, DiceSurfaceView.diceNum);
		assertSame(R.drawable.dice1, count);
		assertEquals(CollisionObject.ACTIVE_TAG, view.mDiceList.get(0).body.getActivationState());
		// Indices 1 to 4 are the dice hidden by the presses; index 5, the sixth die, is not
		// checked here.
		for (Dice die : view.mDiceList.subList(1, 5)) {
			assertEquals(CollisionObject.WANTS_DEACTIVATION, die.body.getActivationState());
		}
		// Hidden dice leave the world, so the shown die cannot hit them.
		for (Dice die : view.mDiceList) {
			assertEquals(die == view.mDiceList.get(0), view.dynamicsWorld.getCollisionObjectArray().contains(die.body));
		}
	}

	static void assertSame(int drawableId, ImageView image) {
		// getDrawable returns a new Drawable on each call, so the images are compared by their
		// shared ConstantState and not by identity.
		assertTrue(image.getContext().getDrawable(drawableId).getConstantState() == image.getDrawable().getConstantState());
	}

	@Test
	public void settingsShowAndChangeSoundAndShake() throws Exception {
		DiceActivity dice = open(startMenu(), R.id.btn_classic);
		DiceSurfaceView view = classicSurface(dice);
		dice.findViewById(R.id.btn_set).performClick();
		Switch sound = ShadowDialog.getLatestDialog().findViewById(R.id.swtSound);
		Switch shake = ShadowDialog.getLatestDialog().findViewById(R.id.swtShake);
		// Both switches start on, and each change reaches the view's fields at once, with no
		// confirm button.
		assertTrue(sound.isChecked() && shake.isChecked());
		sound.setChecked(false);
		shake.setChecked(false);
		assertFalse(view.isSoundOn || view.isShakeOn);
		dice.findViewById(R.id.btn_roll).performClick();
		assertFalse(shadowOf(LoadUtil.sp).wasResourcePlayed(R.raw.shake));

		dice.findViewById(R.id.btn_set).performClick();
		// The reopened dialog is built anew, so it has to read the current state and show both
		// switches off.
		sound = ShadowDialog.getLatestDialog().findViewById(R.id.swtSound);
		assertFalse(sound.isChecked() || ((Switch) ShadowDialog.getLatestDialog().findViewById(R.id.swtShake)).isChecked());
		sound.setChecked(true);
		assertTrue(view.isSoundOn);
	}

	@Test
	public void helpDependsOnTheMode() throws Exception {
		open(startMenu(), R.id.btn_classic).findViewById(R.id.btn_info).performClick();
		// Each mode shows its own help text; the test checks the opening words of each one.
		assertTrue(dialogText().contains("经典模式：用"));
		openScene(startMenu()).findViewById(R.id.btn_info).performClick();
		assertTrue(dialogText().contains("场景模式：一个骰子"));
		open(startMenu(), R.id.btn_challenge).findViewById(R.id.btn_info).performClick();
		assertTrue(dialogText().contains("对谁任掷：一个骰子"));
	}

	@Test
	public void backButtonAndBackKeyCloseTheDiceScreen() throws Exception {
		MenuActivity menu = startMenu();
		DiceActivity dice = open(menu, R.id.btn_classic);
		dice.findViewById(R.id.btn_back).performClick();
		assertTrue(dice.isFinishing());
		ActivityController<DiceActivity> screen = launch(menu, R.id.btn_classic);
		// The surface is created first so that render_thread is running when the back key arrives,
		// and destroying the screen must then end it.
		createSurface(screen.get());
		screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.get().isFinishing());
		// Once destroyed, the screen leaves no receiver and no physics thread behind.
		screen.pause().stop().destroy();
		assertUnregistered(screen.get(), "homePressReceiver");
		waitFor(() -> diceView(screen.get()).render_thread.getState() == Thread.State.TERMINATED);
	}

	@Test
	public void surfaceBuildsTheBoxAndDrawsInEveryMode() throws Exception {
		// Mode 0 is classic, 1 is scene and 2 is challenge.
		for (int mode = 0; mode < 3; mode++) {
			MenuActivity menu = startMenu();
			DiceActivity dice = mode == 1 ? openScene(menu) : open(menu, mode == 0 ? R.id.btn_classic : R.id.btn_challenge);
			shadowOf(LoadUtil.sp).clearPlayed();
			GLSurfaceView.Renderer renderer = createSurface(dice);
			DiceSurfaceView view = diceView(dice);
			// Classic mode builds all six dice even though five are shown; the other modes build
			// only one.
			assertEquals(mode == 0 ? 6 : 1, view.mDiceList.size());
			// Six box objects plus the shown dice: in classic mode 6 + 5 = 11, because the hidden
			// sixth die is not in the world.
			assertEquals(6 + DiceSurfaceView.diceNum, view.dynamicsWorld.getNumCollisionObjects());
			assertTrue(shadowOf(LoadUtil.sp).wasResourcePlayed(R.raw.down));
			renderer.onDrawFrame(null);
			// A recreated GL context rebuilds the box in place of the old one.
			renderer.onSurfaceCreated(null, null);
			// The count is the same after the recreate, so the old box was removed before the new
			// one was added.
			assertEquals(6 + DiceSurfaceView.diceNum, view.dynamicsWorld.getNumCollisionObjects());
		}
	}

	@Test
	public void shadowFallsOnTheFloorAwayFromTheLight() {
		MatrixState.setInitStack();
		MatrixState.setCamera(0, 63, 0.1f, 0, 0, 0, 0, 1, 0);
		MatrixState.setProjectFrustum(-0.5f, 0.5f, -1, 1, 2, 100);
		MatrixState.setLightLocation(2, 100, 0);
		// Column-major translation to (4, 50, 2). The light-to-point ray (2, -50, 2) reaches y = 0
		// after twice its length, at (6, 0, 4). Through the shadow matrix, the point becomes (300,
		// 2.5, 200, 50), which divides to (6, 0.05, 4).
		MatrixState.multiply(new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 4, 50, 2, 1});
		// Lit from (2, 100, 0), a point at (4, 50, 2) falls onto the floor at (6, 0.05, 4).
		float[] shadow = new float[4], floor = new float[4];
		// The result is used at once, because getShadowMatrix and getFinalMatrix return the same
		// shared array and the next call overwrites it.
		Matrix.multiplyMV(shadow, 0, MatrixState.getShadowMatrix(), 0, new float[] {0, 0, 0, 1}, 0);
		MatrixState.setInitStack();
		Matrix.multiplyMV(floor, 0, MatrixState.getFinalMatrix(), 0, new float[] {6, 0.05f, 4, 1}, 0);
		for (int i = 0; i < 3; i++) {
			// Both results are clip coordinates, so they are compared after dividing by w.
			assertEquals(floor[i] / floor[3], shadow[i] / shadow[3], 1e-4f);
		}
	}
}
