/*
 * Runs the game as a test: the menu, then Play through its button, with each screen saved as a PNG
 * under target and its views printed. Each screen is run for 100 ms first so that animations have
 * advanced before its frame is drawn. The printed tree is limited to visible views that have an
 * app id or a text.
 */
package com.qualevik.meon;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the game in Robolectric (README): the launcher Meon, then Play; prints what each screen
 * holds and saves them as target/meon-menu.png and target/meon-play.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Meon menu = Host.startMenu().get();
		show(menu, "menu");
		menu.findViewById(R.id.menu1def).performClick();
		ClassicActivity play = Host.next(menu, ClassicActivity.class).get();
		show(play, "play");
	}

	private static void show(android.app.Activity activity, String name) throws Exception {
		Host.run(activity, 100);
		Bitmap frame = Host.draw(activity);
		try (FileOutputStream out = new FileOutputStream("target/meon-" + name + ".png")) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + activity.getClass().getSimpleName() + " (target/meon-" + name + ".png)");
		print(activity.getWindow().getDecorView(), "  ");
	}

	private static void print(View v, String indent) {
		// A view that is not visible is skipped with all its children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Ids whose top byte is 0x7f come from the app's resources and print by name; framework
		// ids print as blank.
		String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : "";
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		// Views with no id and no text are not printed, but their children still are, one level
		// deeper.
		if (!id.isEmpty() || !text.isEmpty()) {
			System.out.println(indent + v.getClass().getSimpleName() + " " + id + text + " " + v.getWidth() + "x" + v.getHeight());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}
}
