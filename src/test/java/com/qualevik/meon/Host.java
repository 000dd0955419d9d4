package com.qualevik.meon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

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

	static ActivityController<Meon> startMenu() throws InterruptedException {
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
		Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(frame));
		return frame;
	}
}
