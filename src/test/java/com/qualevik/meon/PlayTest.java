/*
 * Plays ClassicActivity as started from the menu's Play button and checks the board, level
 * counters, overlays, sounds and saved progress. Touches, clicks and frames go through Host, so
 * the board view lays out, animates and draws as on a device. move(level) reads the moved piece's
 * start and end cells from the level data, so the solving drags need no fixed cells. Level, max
 * level and preferences are set on the shared GameManager and preferences before play() is called,
 * because the game screen reads them when it starts. Grids are indexed [column][row].
 */
package com.qualevik.meon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.qualevik.meon.util.Soluce;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Playing: moves, next level, continue overlay, progress, tutorial, hints, menu button, music and sounds. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
	private static SharedPreferences prefs() {
		// The default preferences, which are the ones the menu and the game screen read.
		return PreferenceManager.getDefaultSharedPreferences(Host.game());
	}

	/** Starts the game from the menu's Play button, with the tutorial off unless asked. */
	static ActivityController<ClassicActivity> play(boolean tutorial) throws Exception {
		// Committed rather than applied, so the value is written before the menu starts.
		prefs().edit().putBoolean("tutoCheck", tutorial).commit();
		Meon menu = Host.startMenu().get();
		menu.findViewById(R.id.menu1def).performClick();
		// Host.next fails unless the Play button's last started intent names ClassicActivity.
		ActivityController<ClassicActivity> play = Host.next(menu, ClassicActivity.class);
		// One frame is drawn so the board has its size and first picture before any touch.
		Host.draw(play.get());
		return play;
	}

	static int[][] board(ClassicActivity play) {
		// The grid as the pieces stand now, after any moves, indexed [column][row].
		return ((ClassicView) play.findViewById(R.id.classicView)).getTabCurrentLevel();
	}

	/** The cell that a level's one moved piece leaves, and the cell of its solution. */
	static int[][] move(int level) {
		Levels levels = Host.game().getXmlLevels();
		int[][] start = levels.getTabLevel(level, false), sol = levels.getTabLevel(level, true);
		// Slot 0 gets the cell where start holds a piece (type above 1) and slot 1 the cell where
		// the solution put it. For example, start 4 at (3,2) with the solution's 4 at (5,6):
		// start[3][2] is 4, so move[0] is {3,2}; start[5][6] is 0, so move[1] is {5,6}. When more
		// cells differ, a later cell in the scan replaces an earlier one in the same slot.
		int[][] move = new int[2][];
		for (int x = 0; x < 10; x++) {
			for (int y = 0; y < 10; y++) {
				if (start[x][y] != sol[x][y]) {
					move[start[x][y] > 1 ? 0 : 1] = new int[] { x, y };
				}
			}
		}
		return move;
	}

	@Test
	public void solvingALevelPlaysTheSloganThenLoadsTheNext() throws Exception {
		ClassicActivity play = play(false).get();
		Host.drag(play, move(0)[0], move(0)[1]);
		// After one second the slogan has begun but the level is still 0; two more seconds are
		// needed before level 1 loads.
		Host.run(play, 1000);
		assertTrue(play.findViewById(R.id.sloganImg).getAnimation().hasStarted());
		assertEquals(0, Host.game().getCurrentLevel());
		Host.run(play, 2000);
		assertEquals(1, Host.game().getCurrentLevel());
		// Solving the highest reached level raises the max level with it, here from 0 to 1.
		assertEquals(1, Host.game().getMaxLevel());
		assertArrayEquals(Host.game().getXmlLevels().getTabLevel(1, false), board(play));
	}

	@Test
	public void theNextLevelShowsABeamWhereTheLastLevelsMeonStood() throws Exception {
		// Level 81's white meon at (8,7) is lit white; on level 82 the cell is empty in white light.
		Host.game().setCurrentLevel(81);
		Host.game().setMaxLevel(82);
		ClassicActivity play = play(false).get();
		// Level 81 is below the max level 82, so the solver button shows its solution with no
		// dialog, and the continue overlay moves to 82.
		play.findViewById(R.id.solverbtndef).performClick();
		Host.draw(play);
		play.findViewById(R.id.continueLayout).performClick();
		Host.run(play, 100);
		assertEquals(82, Host.game().getCurrentLevel());
		int dim = Host.game().getDimSprite();
		// Checks the centre pixel of cell (8,7) in a fresh frame against the centre pixel of
		// sprite s0_1.
		assertEquals(Host.game().getBmp("s0_1").getPixel(dim / 2, dim / 2), pixel(play, Host.draw(play), 8, 7));
	}

	@Test
	public void aGameScreenStartedWithoutTheMenusLoadingFinishes() {
		// As when the process comes back straight to the game: nothing loaded the sprites.
		ActivityController<ClassicActivity> play = Robolectric.buildActivity(ClassicActivity.class).create().start();
		// Built straight from Robolectric, with no menu to load sprites and levels, the screen
		// finishes itself on create and start.
		assertTrue(play.get().isFinishing());
		play.stop().destroy();
	}

	@Test
	public void theLevelNumberFollowsTheViewsSizeAndDigitsCropFromTheirStrip() throws Exception {
		Host.game().setCurrentLevel(5);
		ClassicActivity play = play(false).get();
		View number = play.findViewById(R.id.numLevelView);
		// Laid out again at 200 px wide with its own height, so the number must be placed against
		// the new right edge.
		number.layout(0, 0, 200, number.getHeight());
		Bitmap shown = Bitmap.createBitmap(200, number.getHeight(), Bitmap.Config.ARGB_8888);
		number.draw(new Canvas(shown));
		Drawable strip = Utils.getDraw("digit0");
		// The strip holds the ten digits side by side, so one digit is a tenth of its width; with
		// a 300 px strip, digit 5 starts at x 150 and is 30 px wide.
		int digit = Utils.getWidth(strip) / 10, height = Utils.getHeight(strip);
		Bitmap five = Utils.getRectBitmap(strip, 5 * digit, 0, digit, height);
		// Cropping digit 5 with getRectBitmap must give the same pixels as cropping the strip
		// after prepareBitmap at its own size.
		assertTrue(five.sameAs(Bitmap.createBitmap(Utils.prepareBitmap(strip, 10 * digit, height, false), 5 * digit, 0, digit, height)));
		// The digit's upper half shows at the new right edge; the level word covers the rest.
		int top = shown.getHeight() - 10 - height;
		assertTrue(Bitmap.createBitmap(shown, 200 - digit, top, digit, height / 2).sameAs(Bitmap.createBitmap(five, 0, 0, digit, height / 2)));
	}

	@Test
	public void pausePreferenceWaitsOnTheContinueOverlay() throws Exception {
		prefs().edit().putBoolean("pauseCheck", true).commit();
		ClassicActivity play = play(false).get();
		Host.drag(play, move(0)[0], move(0)[1]);
		// Three seconds is the time in which an unpaused game went from level 0 to 1, yet with the
		// pause set the level stays 0.
		Host.run(play, 3000);
		assertEquals(View.VISIBLE, play.findViewById(R.id.continueLayout).getVisibility());
		assertEquals(0, Host.game().getCurrentLevel());
		play.findViewById(R.id.continueLayout).performClick();
		Host.run(play, 100);
		assertEquals(View.INVISIBLE, play.findViewById(R.id.continueLayout).getVisibility());
		assertEquals(1, Host.game().getCurrentLevel());
	}

	@Test
	public void progressAndTheBoardPositionAreSavedAndRestored() throws Exception {
		ActivityController<ClassicActivity> play = play(false);
		// The piece goes to (1,8) instead of its solution cell, so the level stays unsolved and
		// the moved grid differs from the start grid.
		Host.drag(play.get(), move(0)[0], new int[] { 1, 8 });
		int[][] moved = board(play.get());
		assertEquals(4, moved[1][8]);
		// Pausing, stopping and destroying the screen is what makes it write its progress.
		play.pause().stop().destroy();
		assertEquals(0, prefs().getInt("levelCurrentSave", -1));

		ClassicActivity again = play(false).get();
		// A new game reopens the moved position, not level 0's start grid.
		assertArrayEquals(moved, board(again));
	}

	@Test
	public void tutorialPagesShowOnLevelsZeroToSixAndGoOnATouch() throws Exception {
		ClassicActivity play = play(true).get();
		TextView text = (TextView) play.findViewById(R.id.textTutoView);
		String[] pages = { "tuto0_0", "tuto0_1", "tuto0_2" };
		// Each touch on the tutorial view moves to the next page of level 0; after the third page
		// the text is empty.
		for (String page : pages) {
			assertEquals(play.getString(Utils.getIdText(page)), text.getText().toString());
			play.findViewById(R.id.tutorialView).performClick();
			Host.draw(play);
		}
		assertEquals("", text.getText().toString());

		Host.game().setCurrentLevel(6);
		play = play(true).get();
		// Level 6 still opens on its first page; level 7 opens on none.
		assertEquals(play.getString(R.string.tuto6_0), ((TextView) play.findViewById(R.id.textTutoView)).getText().toString());
		Host.game().setCurrentLevel(7);
		play = play(true).get();
		assertEquals("", ((TextView) play.findViewById(R.id.textTutoView)).getText().toString());
	}

	/** The centre pixel of a cell on the screen. */
	private static int pixel(ClassicActivity play, Bitmap frame, int col, int row) {
		View board = play.findViewById(R.id.classicView);
		int dim = Host.game().getDimSprite();
		int[] at = new int[2];
		board.getLocationInWindow(at);
		// The 10 by 10 board is centred in its view, so the offset is half the spare space. With a
		// 1000 px wide view and dim 90: (1000 - 900) / 2 = 50, and column 2 centres at at[0] + 50
		// + 180 + 45.
		return frame.getPixel(at[0] + (board.getWidth() - 10 * dim) / 2 + col * dim + dim / 2,
				at[1] + (board.getHeight() - 10 * dim) / 2 + row * dim + dim / 2);
	}

	/** Presses Hints and returns the hinted cell, found where the hint's sprite shows. */
	private static int hint(ClassicActivity play, int[][] hints) {
		play.findViewById(R.id.hintsbtndef).performClick();
		Bitmap frame = Host.draw(play);
		for (int h = 0; h < hints.length; h++) {
			// Piece types below 6 are drawn from sprites with four name parts, the others from
			// sprites with two.
			String sprite = hints[h][2] < 6 ? "s" + hints[h][2] + "_0_0_0" : "s" + hints[h][2] + "_0";
			int dim = Host.game().getDimSprite();
			// The first hint whose cell shows its sprite's centre pixel is returned; when none
			// matches, -1 is returned.
			if (pixel(play, frame, hints[h][0], hints[h][1]) == Host.game().getBmp(sprite).getPixel(dim / 2, dim / 2)) {
				return h;
			}
		}
		return -1;
	}

	@Test
	public void hintsShowOneOrAlternatelyTwoPiecesOfTheSolution() throws Exception {
		Host.game().setCurrentLevel(8);
		ClassicActivity play = play(false).get();
		String bin = Host.game().getXmlLevels().getBinLevel(8, true);
		int[][] hints = new int[2][];
		for (int h = 0; h < 2; h++) {
			// Each hint takes two bytes, from byte 15 on: 4 bits of row, 4 of column and 8 of
			// type. Hint 1 starts at bit (15 + 2) * 8 = 136. The array is stored as column, row,
			// type.
			int at = (15 + 2 * h) * 8;
			hints[h] = new int[] { Utils.binToDec(bin.substring(at + 4, at + 8)), Utils.binToDec(bin.substring(at, at + 4)),
					Utils.binToDec(bin.substring(at + 8, at + 16)) };
			assertEquals(hints[h][2], Host.game().getXmlLevels().getTabLevel(8, true)[hints[h][0]][hints[h][1]]);
		}
		// With two hints allowed, presses go hint 0, hint 1, hint 0.
		assertEquals(0, hint(play, hints));
		assertEquals(1, hint(play, hints));
		assertEquals(0, hint(play, hints));

		prefs().edit().putBoolean("twoHints", false).commit();
		play = play(false).get();
		assertEquals(0, hint(play, hints));
		// With twoHints off, every press shows hint 0.
		assertEquals(0, hint(play, hints));
	}

	@Test
	public void menuButtonGoesBackToTheMenu() throws Exception {
		ClassicActivity play = play(false).get();
		play.findViewById(R.id.menubtndef).performClick();
		// The menu button finishes the game screen, leaving the menu under it.
		assertTrue(play.isFinishing());
	}

	@Test
	public void musicFollowsTheLevelGroupAndSoundsTheMoves() throws Exception {
		ClassicActivity play = play(false).get();
		assertTrue(play.mp.isPlaying());
		// Level 0 plays amb_bleu; level 17 plays amb_vert.
		assertEquals(Host.sound(R.raw.amb_bleu), shadowOf(play.mp).getDataSource());
		Host.drag(play, move(0)[0], move(0)[1]);
		// The sound pool is a static field, so it is read again after each new game.
		SoundPool sounds = ReflectionHelpers.getStaticField(ClassicActivity.class, "soundPool");
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.snd_hit));
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.snd_meon_blanc));

		Host.game().setCurrentLevel(17);
		play = play(false).get();
		assertEquals(Host.sound(R.raw.amb_vert), shadowOf(play.mp).getDataSource());

		// Sounds and music are both off for the last game, so its move plays no hit sound and no
		// music plays.
		prefs().edit().putBoolean("sndCheck", false).putBoolean("musicCheck", false).commit();
		play = play(false).get();
		sounds = ReflectionHelpers.getStaticField(ClassicActivity.class, "soundPool");
		Host.drag(play, move(17)[0], move(17)[1]);
		assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.snd_hit));
		assertFalse(play.mp.isPlaying());
	}

	@Test
	public void aTouchNextToAPiecePicksItAndOnlyEmptyCellsTakeIt() throws Exception {
		ClassicActivity play = play(false).get();
		int[] source = move(0)[0];
		int[][] start = board(play);
		int meonX = 0, meonY = 0;
		for (int x = 0; x < 10; x++) {
			for (int y = 0; y < 10; y++) {
				if (start[x][y] == 6) {
					meonX = x;
					meonY = y;
				}
			}
		}
		int below = source[1] + 1;
		// A touch on the cell below the piece picks it and brings it to that cell: the touched
		// cell holds type 4 and the source is 0.
		Host.touch(play, MotionEvent.ACTION_DOWN, source[0], below);
		assertEquals(4, board(play)[source[0]][below]);
		assertEquals(0, board(play)[source[0]][source[1]]);
		Host.touch(play, MotionEvent.ACTION_MOVE, meonX, meonY);
		Host.touch(play, MotionEvent.ACTION_UP, meonX, meonY);
		// Dropping on the meon's cell leaves the meon there and the piece where it was.
		assertEquals(6, board(play)[meonX][meonY]);
		assertEquals(4, board(play)[source[0]][below]);
		Host.drag(play, new int[] { meonX, meonY }, new int[] { 0, 9 });
		assertEquals(6, board(play)[meonX][meonY]);
		// The meon cannot be dragged: it stays in its cell and (0,9) stays empty.
		assertEquals(0, board(play)[0][9]);
	}

	@Test
	public void finishingTheLastLevelOpensTheFinalScreen() throws Exception {
		Host.game().setCurrentLevel(120);
		Host.game().setMaxLevel(120);
		ClassicActivity play = play(false).get();
		// One stored solution makes the solver button ask, in a dialog, before spending it on
		// level 120.
		Soluce.setNbSoluce(1);
		play.findViewById(R.id.solverbtndef).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.draw(play);
		Host.touch(play, MotionEvent.ACTION_DOWN, 0, 0);
		Host.run(play, 3000);
		// Finishing level 120 sets the max level to 121 and finishes the game screen, which then
		// starts FinalActivity.
		assertEquals(121, Host.game().getMaxLevel());
		assertTrue(play.isFinishing());

		FinalActivity end = Host.next(play, FinalActivity.class).get();
		assertEquals(end.getString(R.string.finaltxt), ((TextView) end.findViewById(R.id.finalText)).getText().toString());
		assertTrue(end.mp.isPlaying());
		assertEquals(Host.sound(R.raw.amb_meon_2), shadowOf(end.mp).getDataSource());
		assertNotNull(end.findViewById(R.id.youDidIt).getAnimation());
		Host.run(end, 2000);
		// The meons' animations start again each time they end.
		shadowOf(Looper.getMainLooper()).idle();
		// After two seconds and an idle, meon1's animation has started again.
		assertTrue(end.findViewById(R.id.meon1).getAnimation().hasStarted());
		end.findViewById(R.id.menuBtnFinal).performClick();
		assertTrue(end.isFinishing());
	}
}
