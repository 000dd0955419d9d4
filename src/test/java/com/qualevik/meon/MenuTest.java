/*
 * Drives the launcher Meon under Robolectric and checks what the loaded game holds and what each
 * menu control opens. Each test starts its own menu through Host.startMenu, which waits for the
 * loading thread and idles the main looper before returning. Music and preference tests commit
 * default SharedPreferences before starting a menu, because the menu reads them as it starts. The
 * menu's music player is reached by reflection, and its data source is compared with Host.sound,
 * the resource URI Robolectric records.
 */
package com.qualevik.meon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The menu: start, About, options menu, preferences and Rate us. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	/**
	 * The field is looked up by its name "mp" at run time, so renaming it in Meon fails every
	 * music assertion here rather than the build.
	 */
	private static MediaPlayer music(Meon menu) {
		return ReflectionHelpers.getField(menu, "mp");
	}

	@Test
	public void startLoadsSpritesAndLevelsBehindTheProgressDialogWithMenuMusic() throws Exception {
		Meon menu = Host.startMenu().get();
		GameManager game = Host.game();
		// 180 sprites in the table and the sprite width equal to the size Utils computes from the
		// screen width show that the sprites were scaled to one board cell.
		assertEquals(180, game.getTabSprite().size());
		assertEquals(Utils.getDimSprite(game.getScreenWidth()), game.getDimSprite());
		assertEquals(game.getDimSprite(), game.getBmp("s2_0_0_0").getWidth());
		// Level 120's solution is the last entry, so reading it shows that the whole level file
		// was loaded.
		assertNotNull(game.getXmlLevels().getBinLevel(120, true));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(music(menu).isPlaying());
		// With no music preference written, track 2 plays, which matches the "2" default checked
		// in preferencesScreenWritesTheKeysTheGameReads.
		assertEquals(Host.sound(R.raw.amb_meon_2), shadowOf(music(menu)).getDataSource());
	}

	@Test
	public void menuMusicFollowsThePreferences() throws Exception {
		// Committed before startMenu so the value is on disk when the menu picks its track; "3"
		// must give amb_meon_3.
		PreferenceManager.getDefaultSharedPreferences(Host.game()).edit().putString("selectMusic", "3").commit();
		Meon menu = Host.startMenu().get();
		assertEquals(Host.sound(R.raw.amb_meon_3), shadowOf(music(menu)).getDataSource());

		// Only a menu started after the change is checked; the first menu keeps playing as it was.
		PreferenceManager.getDefaultSharedPreferences(Host.game()).edit().putBoolean("musicCheck", false).commit();
		assertFalse(music(Host.startMenu().get()).isPlaying());
	}

	@Test
	public void touchingTheTitleOpensAbout() throws Exception {
		Meon menu = Host.startMenu().get();
		// A lone ACTION_DOWN is enough to open About; no ACTION_UP is sent.
		menu.findViewById(R.id.titre).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertEquals(menu.getText(R.string.about), shadowOf(about).getTitle());
		assertEquals(menu.getText(R.string.about_mes), shadowOf(about).getMessage());
	}

	@Test
	public void optionsMenuOpensPreferencesAndCloses() throws Exception {
		Meon menu = Host.startMenu().get();
		RoboMenu options = new RoboMenu(menu);
		// Items are checked by index: 0 must be Preferences and 1 Close.
		menu.onCreateOptionsMenu(options);
		assertEquals("Preferences", options.getItem(0).getTitle().toString());
		assertEquals("Close", options.getItem(1).getTitle().toString());
		menu.onOptionsItemSelected(options.getItem(0));
		// Selecting Preferences only asks for the activity; the preferences screen is not built in
		// this test.
		assertEquals(EditPreferences.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		menu.onOptionsItemSelected(options.getItem(1));
		assertTrue(menu.isFinishing());
	}

	@Test
	public void preferencesScreenWritesTheKeysTheGameReads() throws Exception {
		Meon menu = Host.startMenu().get();
		menu.findViewById(R.id.optionsdef).performClick();
		EditPreferences prefs = Host.next(menu, EditPreferences.class).get();
		String[] checks = { "pauseCheck", "twoHints", "tutoCheck", "hapticCheck", "godCheck", "musicCheck", "sndCheck" };
		// Matched to checks by index, so changing the order of one array needs the same change in
		// the other.
		boolean[] defaults = { false, true, true, false, false, true, true };
		for (int i = 0; i < checks.length; i++) {
			assertEquals(checks[i], defaults[i], ((CheckBoxPreference) prefs.findPreference(checks[i])).isChecked());
		}
		assertEquals("2", ((ListPreference) prefs.findPreference("selectMusic")).getValue());

		((CheckBoxPreference) prefs.findPreference("pauseCheck")).setChecked(true);
		((CheckBoxPreference) prefs.findPreference("twoHints")).setChecked(false);
		// The changed checks are only seen through Meon's static getters after a menu is started
		// again.
		Host.startMenu();
		assertTrue(Meon.getPauseLevel());
		assertFalse(Meon.getTwoHints());
	}

	@Test
	public void rateUsOpensTheRateLink() throws Exception {
		Meon menu = Host.startMenu().get();
		menu.findViewById(R.id.rateusdef).performClick();
		Intent rate = shadowOf(menu).getNextStartedActivity();
		// Rate us must start an ACTION_VIEW intent whose data is the rate link.
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("http://apps.example/m/meon", rate.getDataString());
	}
}
