/*
 * Robolectric tests drive the app's screens through their real lifecycle: the settings screen, the
 * list of extra actions, and the about, donation and help screens. Each test builds its activity
 * with setup(), clicks views or list rows, and then reads from the activity's shadow what was
 * started or shown. getNextStartedActivity takes recorded intents in the order they were started,
 * so every check of a started screen must follow its own click in the same order. The click helper
 * finds a preference's row by identity in the list adapter, and nextStarted reduces the next
 * started intent to its class name.
 */
package com.elrinia.android.keepscn.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elrinia.android.keepscn.KeepScnApplication;
import com.elrinia.android.keepscn.R;
import com.elrinia.android.keepscn.TestSupport;
import com.elrinia.android.keepscn.admin.KeepScnDeviceAdminReceiver;
import com.elrinia.android.keepscn.prefs.PreferencesLogic;
import com.elrinia.android.keepscn.prefs.PreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private KeepScnApplication application;

	@Before
	public void setUp() {
		// A fresh application for each test, kept here to build the expected admin component and
		// to look up string resources.
		application = TestSupport.restartApplication();
	}

	@Test
	public void settingsStoreUnderServiceKeysAndOpenTheirScreens() {
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		// Each listed key must resolve to a preference on the screen. The key is passed as the
		// assertion message, so a missing one is named in the failure.
		for (String key : Arrays.asList(PreferencesLogic.PREF_AUTO_START_APP_MON_SVC, PreferencesLogic.PREF_LOCK_MODE,
				PreferencesLogic.PREF_KEEP_SCN_ON_WHILE_CHARGING, PreferencesLogic.PREF_CHARGING_LOCK_MODE,
				PreferencesLogic.PREF_TURN_SCN_OFF_USING_PROX_SENSOR, PreferencesLogic.PREF_SCN_OFF_DELAY,
				PreferencesLogic.PREF_DISABLE_SCN_TURN_OFF_IN_PORTRAIT,
				PreferencesLogic.PREF_DISABLE_SCN_TURN_OFF_IN_LANDSCAPE,
				PreferencesLogic.PREF_DISABLE_SCN_TURN_OFF_WHEN_FACING_DOWN)) {
			assertNotNull(key, activity.findPreference(key));
		}

		// Clicking the charging row toggles it. The new value must then be readable through
		// PreferencesManager, which shows that the screen and the manager share the key.
		click(activity, PreferencesLogic.PREF_KEEP_SCN_ON_WHILE_CHARGING);
		assertTrue(PreferencesManager.getInstance().isKeepScreenOnWhileCharging());

		click(activity, PreferencesLogic.PREF_ENABLE_ADMIN);
		// The admin request is the first intent started, so it is taken first; later clicks each
		// take their own intent in turn.
		Intent admin = shadowOf(activity).getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
		assertEquals(new ComponentName(application, KeepScnDeviceAdminReceiver.class),
				admin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

		// This row is looked up by a literal key, not by a PreferencesLogic constant.
		click(activity, "pref_apps");
		assertEquals(AppListActivity.class.getName(), nextStarted(activity));
		click(activity, PreferencesLogic.PREF_FACE_DETECTION);
		assertEquals(FaceDetectionPreferencesActivity.class.getName(), nextStarted(activity));

		// The home button in the action bar leads back to MainActivity.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), nextStarted(activity));
	}

	@Test
	public void moreActionsListsFiveRowsAndStartsEach() {
		AdditionalActionsActivity activity = Robolectric.buildActivity(AdditionalActionsActivity.class).setup().get();
		ListView list = activity.getListView();
		// Expected icons and titles by row position; the count check below ensures that the five
		// rows checked are all there is.
		int[] icons = { R.drawable.ic_email, R.drawable.ic_star, R.drawable.ic_google_play, R.drawable.ic_dollar,
				R.drawable.ic_info };
		String[] titles = { "Share", "Rate", "More apps", "Donate", "About" };
		assertEquals(5, list.getAdapter().getCount());
		for (int i = 0; i < icons.length; i++) {
			// Each row is built fresh from the adapter with no recycled view.
			View row = list.getAdapter().getView(i, null, list);
			// The drawable's shadow remembers the resource id it was created from, and that id is
			// what gets compared.
			assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.additionalActionIcon)).getDrawable())
					.getCreatedFromResId());
			assertEquals(titles[i], ((TextView) row.findViewById(R.id.additionalActionTitle)).getText().toString());
		}
		// Only the last row, About, carries a summary, and the summary holds the version.
		assertEquals("Version 1.0", ((TextView) list.getAdapter().getView(4, null, list)
				.findViewById(R.id.additionalActionSummary)).getText().toString());

		list.performItemClick(null, 0, 0);
		// Row 0 starts a chooser. The actual share intent is wrapped in its EXTRA_INTENT, and its
		// text must contain the app's store page address.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString()
				.contains("https://play.google.com/store/apps/details?id=com.elrinia.android.keepscn"));
		// Row 1 opens the store through a market: URI for this package.
		list.performItemClick(null, 1, 1);
		assertEquals("market://details?id=com.elrinia.android.keepscn",
				shadowOf(activity).getNextStartedActivity().getDataString());
		list.performItemClick(null, 2, 2);
		// Row 2 searches by publisher, so only the pub: part of its URI is checked.
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("pub:"));
		list.performItemClick(null, 3, 3);
		assertEquals(DonationActivity.class.getName(), nextStarted(activity));
		list.performItemClick(null, 4, 4);
		assertEquals(AboutActivity.class.getName(), nextStarted(activity));

		// From here on, started intents must resolve to an installed activity, and no market
		// handler exists. The rate row must therefore catch the failed start and show a toast.
		shadowOf(application).checkActivities(true);
		list.performItemClick(null, 1, 1);
		assertEquals(application.getString(R.string.additional_actions__could_not_launch_market),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutShowsVersionWithLinksAndCloses() {
		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		TextView text = (TextView) activity.findViewById(R.id.aboutText);
		// The about text is formatted with the version and holds exactly one link span.
		// LinkMovementMethod is what lets that link respond to taps.
		assertTrue(text.getText().toString().contains("version 1.0"));
		assertEquals(1, ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length);
		assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);

		activity.findViewById(R.id.aboutCloseButton).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void donationAnsweredUnpaidComplainsAndCloseFinishes() {
		DonationActivity activity = Robolectric.buildActivity(DonationActivity.class).setup().get();
		Spinner spinner = (Spinner) activity.findViewById(R.id.donation_google_play_store_spinner);
		// Three donation amounts are offered, and the first is labelled 1 USD.
		assertEquals(3, spinner.getAdapter().getCount());
		assertEquals("1 USD", spinner.getAdapter().getItem(0).toString());
		// Set-up succeeded and nothing owned was consumed: no dialog.
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());

		// Picks the third amount and presses Donate. Idling the main looper runs what the click
		// posted, so the dialogs below are in their settled state.
		spinner.setSelection(2);
		TestSupport.viewWithText(activity.findViewById(android.R.id.content), "Donate").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The first dialog shown is a progress dialog, already dismissed. The latest alert must be
		// showing and must name the third entry's item id.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		assertTrue(shown.get(0) instanceof ProgressDialog);
		assertFalse(shown.get(0).isShowing());
		AlertDialog complaint = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(complaint.isShowing());
		assertTrue(shadowOf(complaint).getMessage().toString().contains("donation_5"));

		TestSupport.viewWithText(activity.findViewById(android.R.id.content), "Close").performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void helpShowsText() {
		HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
		// viewWithText searches the content view for a view that shows the whole help string; a
		// null result means it was not found.
		assertNotNull(TestSupport.viewWithText(activity.findViewById(android.R.id.content),
				application.getString(R.string.help_text)));
	}

	/**
	 * Preference rows live in the activity's ListView. The row is found by comparing adapter items
	 * with the preference by identity, then clicked by its position. An unknown key ends the test
	 * with an AssertionError that names it.
	 */
	private static void click(PreferenceActivity activity, String key) {
		Preference preference = activity.findPreference(key);
		ListView list = activity.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == preference) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("No preference " + key);
	}

	/**
	 * Takes the next started activity intent from the shadow's record and returns only its target
	 * class name.
	 */
	private static String nextStarted(android.app.Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}
}
