package com.qualevik.meon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part under Robolectric: media info for every sound, the menu started until its
 * loading thread is done, the activity that the game starts next, and a frame drawn as the screen
 * would draw it.
 */
final class Host {
	private Host() {
	}

	static GameManager game() {
		return (GameManager) RuntimeEnvironment.getApplication();
	}

	/** What Robolectric records as the data source of a player made from a raw sound. */
	static DataSource sound(int id) {
		return DataSource.toDataSource("android.resource://com.qualevik.meon/" + id);
	}

	static ActivityController<Meon> startMenu() throws InterruptedException {
		// A new process starts with the game's static flags cleared.
		for (String flag : new String[] { "mShowContinue", "mShowSolver", "mShowSlogan" }) {
			ReflectionHelpers.setStaticField(ClassicActivity.class, flag, false);
		}
		// Views animate as on a device: by the frames drawn, at the time of each frame.
		ShadowView.setUseRealViewAnimations(true);
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ActivityController<Meon> menu = Robolectric.buildActivity(Meon.class).setup().windowFocusChanged(true);
		for (int i = 0; i < 600 && game().getXmlLevels() == null; i++) {
			Thread.sleep(50);
		}
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		return menu;
	}

	/** Builds and starts the activity that the given one asked for last. */
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
			throw new AssertionError("not started: " + type.getSimpleName() + " (" + intent + ")");
		}
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
		if (controller.get() instanceof ClassicActivity) {
			// The game starts its first player before giving it a sound: a device reports that as a
			// player error, which Robolectric only does when told to emulate it.
			shadowOf(((ClassicActivity) controller.get()).mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		}
		return controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
	}

	/** Draws the whole window once, as a frame on the screen. */
	static Bitmap draw(Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		// A device's frame gives the views its time, which runs their animations.
		ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
		Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(frame));
		return frame;
	}

	/** Touches the centre of a board cell, as the finger would on the screen. */
	static void touch(Activity activity, int action, int col, int row) {
		View board = activity.findViewById(R.id.classicView);
		int dim = game().getDimSprite();
		int[] at = new int[2];
		board.getLocationInWindow(at);
		float x = at[0] + (board.getWidth() - 10 * dim) / 2 + col * dim + dim / 2;
		float y = at[1] + (board.getHeight() - 10 * dim) / 2 + row * dim + dim / 2;
		MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Drags the piece at one cell to another, with a frame drawn after the move as on a device. */
	static void drag(Activity activity, int[] from, int[] to) {
		touch(activity, MotionEvent.ACTION_DOWN, from[0], from[1]);
		touch(activity, MotionEvent.ACTION_MOVE, to[0], to[1]);
		draw(activity);
		touch(activity, MotionEvent.ACTION_UP, to[0], to[1]);
	}

	/** Lets time pass on the screen: frames drawn every 50 ms, so animations run and end. */
	static void run(Activity activity, long millis) {
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			draw(activity);
		}
	}
}
