/*
 * Robolectric tests of the two menu screens, MenuActivity and ChallegeActivity. They cover the
 * launcher entry, the background load of the model and sounds, the layout of the dice screen in
 * each mode, the scene dialog's switches, the back, power and volume keys, and exits on home or on
 * the exit broadcast. Any System.exit call is caught with expectExit. Tests set LoadUtil's and
 * DiceSurfaceView's static fields directly, because those carry state from one screen and one test
 * to the next.
 */
package com.obranix.dice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class MenuTest extends AppTest {

	@Test
	public void launcherShowsMenuAndLoadsModelAndSounds() throws Exception {
		// Resolving the launcher intent checks that the manifest makes MenuActivity the app's
		// entry point.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.obranix.dice");
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		assertEquals(MenuActivity.class.getName(), launcher.activityInfo.name);
		// The statics are reset so that the menu really loads again; with diceVertices still set,
		// preLoadDiceObjData would return at once.
		LoadUtil.sp = null;
		LoadUtil.hm = null;
		LoadUtil.diceVertices = null;
		// Builds whichever class the manifest names, not MenuActivity directly.
		Activity menu = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
		for (int id : new int[] {R.id.btn_classic, R.id.btn_scene, R.id.btn_challenge, R.id.btn_info}) {
			assertTrue(menu.findViewById(id).isShown());
		}
		waitFor(() -> LoadUtil.hm != null && LoadUtil.hm.size() == 3);
		assertNotNull(LoadUtil.sp);
		// The three sounds are stored under the numbers 1, 2 and 4.
		assertTrue(LoadUtil.hm.containsKey(1) && LoadUtil.hm.containsKey(2) && LoadUtil.hm.containsKey(4));
		// 36 vertices of three floats each: 12 triangles, two for each face of the cube.
		assertEquals(36 * 3, LoadUtil.diceVertices.length);
	}

	@Test
	public void infoShowsTheGameDescription() throws Exception {
		startMenu().findViewById(R.id.btn_info).performClick();
		assertTrue(dialogText().contains("经典模式：一次掷1到6个骰子"));
	}

	@Test
	public void classicShowsFiveDiceAndTheCountButtons() throws Exception {
		DiceActivity dice = open(startMenu(), R.id.btn_classic);
		assertEquals(LoadUtil.MENU_MODE_CLASSIC, LoadUtil.menuMode);
		assertEquals(5, DiceSurfaceView.diceNum);
		assertEquals(6, DiceSurfaceView.maxDiceNum);
		for (int id : new int[] {R.id.btn_add, R.id.btn_reduce, R.id.img_num}) {
			assertEquals(View.VISIBLE, dice.findViewById(id).getVisibility());
		}
		assertEquals(View.INVISIBLE, dice.findViewById(R.id.btn_luck).getVisibility());
		assertEquals(View.INVISIBLE, dice.findViewById(R.id.text_info).getVisibility());
	}

	@Test
	public void sceneSwitchesKeepOneOnAndEnterWithItsSentence() throws Exception {
		// sceneMode is static and may keep a value from an earlier test, so it is set back to
		// scene 1 first.
		LoadUtil.sceneMode = LoadUtil.SCENE_MODE_1;
		MenuActivity menu = startMenu();
		menu.findViewById(R.id.btn_scene).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		Switch[] scenes = {dialog.findViewById(R.id.swt_scene_1), dialog.findViewById(R.id.swt_scene_2),
				dialog.findViewById(R.id.swt_scene_3), dialog.findViewById(R.id.swt_scene_4)};
		// Exactly one switch stays on: turning on switch 4 turns switch 1 off and sets scene 4.
		// Turning switch 4 off falls back to switch 1, and turning switch 1 off moves to switch 2.
		assertOnlyOn(scenes, 0);
		scenes[3].setChecked(true);
		assertOnlyOn(scenes, 3);
		assertEquals(LoadUtil.SCENE_MODE_4, LoadUtil.sceneMode);
		scenes[3].setChecked(false);
		assertOnlyOn(scenes, 0);
		scenes[0].setChecked(false);
		assertOnlyOn(scenes, 1);

		// The negative button only closes the dialog; no screen is started.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(menu).getNextStartedActivity());

		DiceActivity dice = openScene(menu);
		assertEquals(LoadUtil.MENU_MODE_SCENE, LoadUtil.menuMode);
		assertEquals(1, DiceSurfaceView.diceNum);
		assertEquals(View.VISIBLE, dice.findViewById(R.id.btn_luck).getVisibility());
		assertEquals(View.INVISIBLE, dice.findViewById(R.id.btn_add).getVisibility());
		// Switch 2 was left on above, so the screen shows the second scene's sentence.
		assertEquals("聚餐喝酒没气氛？我帮你来搞事情！", ((TextView) dice.findViewById(R.id.text_info)).getText().toString());
	}

	static void assertOnlyOn(Switch[] scenes, int on) {
		for (int i = 0; i < scenes.length; i++) {
			assertEquals("switch " + (i + 1), i == on, scenes[i].isChecked());
		}
	}

	@Test
	public void challengeShowsOneDieAndTheWuxing() throws Exception {
		DiceActivity dice = open(startMenu(), R.id.btn_challenge);
		assertEquals(LoadUtil.MENU_MODE_CHALLENGE, LoadUtil.menuMode);
		assertEquals(1, DiceSurfaceView.diceNum);
		View luck = dice.findViewById(R.id.btn_luck);
		assertEquals(View.VISIBLE, luck.getVisibility());
		// The luck button in challenge mode uses the wuxing drawable, compared by ConstantState.
		assertTrue(dice.getDrawable(R.drawable.wuxing).getConstantState() == luck.getBackground().getConstantState());
		assertEquals(View.INVISIBLE, dice.findViewById(R.id.img_num).getVisibility());
		assertEquals("你开始摇时已经做了决定。", ((TextView) dice.findViewById(R.id.text_info)).getText().toString());
	}

	static boolean press(Activity screen, int keyCode) {
		return screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	@Test
	public void backTwiceExitsAndVolumeKeysStayWithinZeroToOne() throws Exception {
		MenuActivity menu = startMenu();
		// The first back press only shows the toast; the second one exits, and the power key exits
		// at once.
		press(menu, KeyEvent.KEYCODE_BACK);
		assertEquals("再按一次退出程序释放内存", ShadowToast.getTextOfLatestToast());
		expectExit(() -> press(menu, KeyEvent.KEYCODE_BACK));
		expectExit(() -> press(menu, KeyEvent.KEYCODE_POWER));

		// The menu, the challenge menu and the dice screen must all handle the volume keys in the
		// same way.
		Activity[] screens = {menu, Robolectric.buildActivity(ChallegeActivity.class).setup().get(), open(menu, R.id.btn_classic)};
		for (Activity screen : screens) {
			// Traced: at 0.95, up would pass 1, so the level stays; down gives 0.85. At 0.05, down
			// would pass 0, so it stays; up gives 0.15. Mute sets 0.
			DiceSurfaceView.sound_level = 0.95f;
			press(screen, KeyEvent.KEYCODE_VOLUME_UP);
			assertEquals(0.95f, DiceSurfaceView.sound_level, 1e-5f);
			press(screen, KeyEvent.KEYCODE_VOLUME_DOWN);
			assertEquals(0.85f, DiceSurfaceView.sound_level, 1e-5f);
			DiceSurfaceView.sound_level = 0.05f;
			press(screen, KeyEvent.KEYCODE_VOLUME_DOWN);
			assertEquals(0.05f, DiceSurfaceView.sound_level, 1e-5f);
			press(screen, KeyEvent.KEYCODE_VOLUME_UP);
			assertEquals(0.15f, DiceSurfaceView.sound_level, 1e-5f);
			press(screen, KeyEvent.KEYCODE_VOLUME_MUTE);
			assertEquals(0f, DiceSurfaceView.sound_level, 0f);
		}
	}

	/**
	 * The broadcast sent for the home key or recent apps, with the cause in the "reason" extra.
	 */
	static Intent close(String reason) {
		return new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason);
	}

	@Test
	public void homeExitsFromTheMenuAndThroughTheExitBroadcastFromTheDiceScreen() throws Exception {
		MenuActivity menu = startMenu();
		// The recent-apps reason must not exit; only "homekey" does.
		menu.sendBroadcast(close("recentapps"));
		idle();
		expectExit(() -> {
			menu.sendBroadcast(close("homekey"));
			idle();
		});

		DiceActivity dice = open(menu, R.id.btn_classic);
		BroadcastReceiver home = ReflectionHelpers.getField(dice, "homePressReceiver");
		// The receiver is called directly, and the exit only comes when the main looper runs, so
		// the receiver posts the work instead of exiting at once.
		home.onReceive(dice, close("homekey"));
		expectExit(AppTest::idle);
	}

	@Test
	public void challegeMenuOpensEachModeAndExitsLikeTheMenu() throws Exception {
		startMenu();
		ActivityController<ChallegeActivity> controller = Robolectric.buildActivity(ChallegeActivity.class).setup();
		ChallegeActivity screen = controller.get();
		screen.findViewById(R.id.btn_info).performClick();
		assertTrue(dialogText().contains("经典模式：一次掷1到6个骰子"));
		int[][] modes = {{R.id.btn_classic, LoadUtil.MENU_MODE_CLASSIC}, {R.id.btn_scene, LoadUtil.MENU_MODE_SCENE},
				{R.id.btn_challenge, LoadUtil.MENU_MODE_CHALLENGE}};
		// Each button sets menuMode, and open checks that the started screen is DiceActivity.
		for (int[] mode : modes) {
			open(screen, mode[0]);
			assertEquals(mode[1], LoadUtil.menuMode);
		}
		press(screen, KeyEvent.KEYCODE_BACK);
		expectExit(() -> press(screen, KeyEvent.KEYCODE_BACK));
		expectExit(() -> {
			// The app's own exit broadcast, whose action string comes from resources, also ends
			// the process.
			screen.sendBroadcast(new Intent(screen.getString(R.string.exit_action)));
			idle();
		});
		expectExit(() -> {
			screen.sendBroadcast(close("homekey"));
			idle();
		});
		// Destroying the screen must unregister its home receiver.
		controller.pause().stop().destroy();
		assertUnregistered(screen, "homePressReceiver");
	}
}
