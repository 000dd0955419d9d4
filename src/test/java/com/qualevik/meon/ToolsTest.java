/*
 * Opens the screens that the game's tool buttons lead to and checks the result on the game screen.
 * Each test sets the current and max level on GameManager and the stored solution count in Soluce
 * before PlayTest.play starts the game, because the buttons read them when pressed. Activities
 * started by a button are built with Host.next, and dialogs and posted work are run by idling the
 * main looper. A shadow of the package manager lets the share list see the apps the test
 * registers.
 */
package com.qualevik.meon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ApplicationPackageManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualevik.meon.util.Soluce;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/** The game's buttons that open other screens: Goto, Solver and Share, and the solver screen. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
	private static int[][] solution(int level) {
		return Host.game().getXmlLevels().getTabLevel(level, true);
	}

	private static void idle() {
		// Runs the main looper's posted tasks, which deliver dialogs and purchase answers.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void gotoPicksAReachedLevelAndRefusesALockedOne() throws Exception {
		Host.game().setMaxLevel(5);
		ActivityController<ClassicActivity> play = PlayTest.play(false);
		play.get().findViewById(R.id.gotobtndef).performClick();
		// The game screen is paused and stopped as it would be under the goto screen, and
		// restarted later to take the new level.
		play.pause().stop();
		GotoActivity go = Host.next(play.get(), GotoActivity.class).get();
		GridView grid = (GridView) go.findViewById(R.id.gotoGrid);
		assertEquals(121, grid.getAdapter().getCount());
		assertEquals(R.drawable.mini_5, shadowOf(((ImageView) grid.getAdapter().getView(5, null, grid)).getDrawable()).getCreatedFromResId());
		// With max level 5, level 5 shows its thumbnail and level 6 the lock.
		assertEquals(R.drawable.cadena, shadowOf(((ImageView) grid.getAdapter().getView(6, null, grid)).getDrawable()).getCreatedFromResId());
		// Position 7 is past the max level, so nothing changes and the goto screen stays.
		grid.performItemClick(null, 7, 7);
		assertFalse(go.isFinishing());
		assertEquals(0, Host.game().getCurrentLevel());
		grid.performItemClick(null, 3, 3);
		assertTrue(go.isFinishing());

		play.restart().resume();
		Host.draw(play.get());
		assertEquals(3, Host.game().getCurrentLevel());
		// The restarted game loads level 3's start grid.
		assertArrayEquals(Host.game().getXmlLevels().getTabLevel(3, false), PlayTest.board(play.get()));
	}

	@Test
	public void solverButtonShowsAPassedLevelsSolutionSpendsAStoredOneOrOpensTheSolver() throws Exception {
		Host.game().setMaxLevel(3);
		ClassicActivity play = PlayTest.play(false).get();
		play.findViewById(R.id.solverbtndef).performClick();
		// Level 0 is below the max level 3, so the solution shows at once with the continue
		// overlay and no dialog.
		assertArrayEquals(solution(0), PlayTest.board(play));
		assertEquals(View.VISIBLE, play.findViewById(R.id.continueLayout).getVisibility());

		Host.game().setCurrentLevel(3);
		play = PlayTest.play(false).get();
		Soluce.setNbSoluce(2);
		play.findViewById(R.id.solverbtndef).performClick();
		// At the max level with two solutions stored, a dialog asks first; confirming spends one,
		// leaving 1.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, Soluce.getNbSoluce());
		assertArrayEquals(solution(3), PlayTest.board(play));

		Soluce.setNbSoluce(0);
		play = PlayTest.play(false).get();
		play.findViewById(R.id.solverbtndef).performClick();
		// With none stored, the button opens SolverActivity.
		Host.next(play, SolverActivity.class);
	}

	@Test
	public void solverScreenBuysAPackThatTheStandInAnswersUnpaid() throws Exception {
		Host.game().setCurrentLevel(2);
		Host.game().setMaxLevel(2);
		ActivityController<ClassicActivity> play = PlayTest.play(false);
		play.get().findViewById(R.id.solverbtndef).performClick();
		play.pause();
		SolverActivity solver = Host.next(play.get(), SolverActivity.class).get();
		idle();
		assertEquals(solver.getString(R.string.buytext), ((TextView) solver.findViewById(R.id.solvertext)).getText().toString());
		Button buy = (Button) solver.findViewById(R.id.buy_button);
		assertTrue(buy.isEnabled());
		buy.performClick();
		idle();
		// Pressing Buy in the test is answered as canceled, so no solution is added.
		assertEquals(solver.getText(R.string.purchase_canceled_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(0, Soluce.getNbSoluce());

		// Paid, as only a test may answer: the pack is stored and the game shows the solution.
		ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, "pack_5_solvers_meon", 1, 0, null);
		idle();
		assertEquals(5, Soluce.getNbSoluce());
		AlertDialog ok = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(solver.getText(R.string.purchase_ok_title), shadowOf(ok).getTitle());
		ok.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(solver.isFinishing());
		play.resume();
		// Back on the game, one of the five is spent, leaving 4, and level 2's solution is on the
		// board.
		assertEquals(4, Soluce.getNbSoluce());
		assertArrayEquals(solution(2), PlayTest.board(play.get()));
	}

	private static ResolveInfo app(String packageName, String label) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		// The activity name is the package name plus ".Send", which the share intent must target.
		info.activityInfo.name = packageName + ".Send";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = packageName;
		info.nonLocalizedLabel = label;
		return info;
	}

	/**
	 * Robolectric answers queryIntentActivityOptions with null; a device answers it, given no
	 * specific intents, as queryIntentActivities.
	 */
	@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
	public static class HostPackageManager extends ShadowApplicationPackageManager {
		@Implementation
		protected List<ResolveInfo> queryIntentActivityOptions(ComponentName caller, Intent[] specifics, Intent intent, int flags) {
			// Forwarding to queryIntentActivities lets the share list see the infos the test adds
			// for ACTION_SEND.
			return queryIntentActivities(intent, flags);
		}
	}

	@Test
	@Config(shadows = HostPackageManager.class)
	public void shareListsTheShareAppsAndSendsTheLevel() throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
		shadowOf(Host.game().getPackageManager()).addResolveInfoForIntent(send, app("com.example.mail", "Mail"));
		shadowOf(Host.game().getPackageManager()).addResolveInfoForIntent(send, app("com.example.notes", "Notes"));
		Host.game().setCurrentLevel(4);
		Host.game().setMaxLevel(4);
		ClassicActivity play = PlayTest.play(false).get();
		play.findViewById(R.id.sharebtndef).performClick();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// Only the app whose package contains a part from Consts.shareApps, here "mail", is
		// listed; the notes app is left out.
		assertEquals(1, list.getListView().getAdapter().getCount());
		assertEquals("Mail", list.getListView().getAdapter().getItem(0).toString());
		shadowOf(list).clickOnItem(0);
		Intent sent = shadowOf(play).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.example.mail.Send", sent.getComponent().getClassName());
		// The shared text is the max level message with $$$ replaced by the max level, 4.
		assertEquals(play.getString(R.string.txtShareStatutLevelMax).replace("$$$", "4"), sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
