package com.obranix.dice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/** What the tests share: starting screens as the app does, doing the GL thread's part, exits. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/** Starts the menu and waits for its background thread to load the model and the sounds. */
	static MenuActivity startMenu() throws InterruptedException {
		LoadUtil.hm = null;
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		waitFor(() -> LoadUtil.hm != null && LoadUtil.hm.size() == 3);
		return menu;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses a button and starts the dice screen that it asked for. */
	static DiceActivity open(Activity screen, int buttonId) {
		return launch(screen, buttonId).get();
	}

	/** As open, returning the controller that drives the screen's lifecycle. */
	static ActivityController<DiceActivity> launch(Activity screen, int buttonId) {
		screen.findViewById(buttonId).performClick();
		idle();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(DiceActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(DiceActivity.class, next).setup();
	}

	/** Chooses the scene on the menu's dialog and enters it. */
	static DiceActivity openScene(MenuActivity menu) {
		menu.findViewById(R.id.btn_scene).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return Robolectric.buildActivity(DiceActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
	}

	static DiceSurfaceView diceView(DiceActivity dice) {
		return dice.findViewById(R.id.diceView);
	}

	/** Views whose RenderThread runs; JBullet's solvers made on one thread must not step at once. */
	private static final List<DiceSurfaceView> surfaces = new ArrayList<>();

	/** Does what Android's GL thread does when the surface comes up: returns the renderer. */
	static GLSurfaceView.Renderer createSurface(DiceActivity dice) throws InterruptedException {
		for (DiceSurfaceView view : surfaces) {
			waitFor(() -> view.render_thread.getState() == Thread.State.WAITING || view.render_thread.getState() == Thread.State.TERMINATED);
		}
		surfaces.add(diceView(dice));
		GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(diceView(dice), "mRenderer");
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 1080, 1920);
		return renderer;
	}

	/** All text that the latest dialog shows. */
	static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return text(dialog.getWindow().getDecorView());
	}

	private static String text(View view) {
		String s = view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				s += text(((ViewGroup) view).getChildAt(i));
			}
		}
		return s;
	}

	/** Fails if the screen's receiver in the given field is still registered. */
	static void assertUnregistered(Activity screen, String field) {
		BroadcastReceiver receiver = ReflectionHelpers.getField(screen, field);
		for (ShadowApplication.Wrapper registered : shadowOf(screen.getApplication()).getRegisteredReceivers()) {
			assertTrue(field, registered.getBroadcastReceiver() != receiver);
		}
	}

	static class Exit extends SecurityException {
	}

	/** Runs action and fails unless it calls System.exit. */
	static void expectExit(Runnable action) {
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new Exit();
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			action.run();
			fail("no exit");
		} catch (Exit e) {
			// expected
		} finally {
			System.setSecurityManager(old);
		}
	}
}
