/*
 * Robolectric tests of the app list screen. Three tabs, all apps, apps keeping the screen on and
 * apps not keeping it, each hold an AppListFragment found by tag. Each row shows a label, a bulb
 * status icon and a lock-mode icon. Ticking a row's checkbox opens a contextual ActionMode, read
 * here by reflection. Its menu opens a dialog, and the choice writes the per-app keep flag, lock
 * condition and lock mode through PreferencesManager. Lists fill off the main thread, so
 * fragment() polls until one has rows.
 */
package com.elrinia.android.keepscn.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.elrinia.android.keepscn.KeepScnApplication;
import com.elrinia.android.keepscn.R;
import com.elrinia.android.keepscn.TestSupport;
import com.elrinia.android.keepscn.prefs.PreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppListActivityTest {
	private KeepScnApplication application;
	private PreferencesManager prefs;
	private ActivityController<AppListActivity> controller;

	@Before
	public void setUp() {
		application = TestSupport.restartApplication();
		prefs = PreferencesManager.getInstance();
		// Five packages: Alpha, Beta and Phone have launcher activities, Gamma and Delta do not.
		TestSupport.install("com.b", "Beta", true);
		TestSupport.install("com.a", "Alpha", true);
		TestSupport.install("com.c", "Gamma", false);
		TestSupport.install("com.d", "Delta", false);
		TestSupport.install("com.android.phone", "Phone", true);
		// Delta is kept with the face condition and dim mode, so it is listed without a launcher.
		// Gamma is not listed, Phone never appears, and the app itself shows as KeepScn.
		prefs.setKeepScreenOn(true, "com.d");
		prefs.setLockCondition("LOCK_ONLY_IF_FACE_DETECTED", "com.d");
		prefs.setLockMode("DIM_LOCK", "com.d");
		controller = Robolectric.buildActivity(AppListActivity.class).setup();
	}

	@Test
	public void chosenAppsKeepScreenOnWithConditionAndMode() throws Exception {
		AppListFragment all = fragment("ALL");
		// Labels come sorted. Row 2 is Delta, whose face-detection condition gives the eye-lock
		// bulb; row 0 is Alpha, not kept, with the bulb off.
		assertEquals(Arrays.asList("Alpha", "Beta", "Delta", "KeepScn"), labels(all));
		assertEquals(R.drawable.ic_bulb_turned_on_eye_lock, icon(all, 2, R.id.keepScreenStatus));
		assertEquals(R.drawable.ic_bulb_turned_off, icon(all, 0, R.id.keepScreenStatus));

		// Ticking Alpha and Beta opens the selection mode, whose title counts 2.
		tick(all, 0);
		tick(all, 1);
		assertEquals(application.getString(R.string.selected_apps_counter, 2), mode(all).getTitle().toString());
		mode(all).getMenu().performIdentifierAction(R.id.action_switch_lock_condition, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With no front camera set up, only two conditions are offered; item 1, Always, keeps both
		// apps with LOCK_ALWAYS.
		assertArrayEquals(new CharSequence[] { "Do not keep on", "Always" }, shadowOf(dialog).getItems());
		shadowOf(dialog).clickOnItem(1);
		assertTrue(prefs.isKeepScreenOn("com.a") && prefs.isKeepScreenOn("com.b"));
		assertEquals("LOCK_ALWAYS", prefs.getLockCondition("com.b"));
		mode(all).finish();

		// Tab 1 lists kept apps, now Alpha, Beta and Delta. Alpha has no mode of its own and shows
		// the global icon; Delta's DIM_LOCK shows the minimum-brightness icon.
		controller.get().getSupportActionBar().setSelectedNavigationItem(1);
		AppListFragment keeping = fragment("KEEPING_SCREEN_ON");
		assertEquals(Arrays.asList("Alpha", "Beta", "Delta"), labels(keeping));
		assertEquals(R.drawable.ic_brightness_max_global, icon(keeping, 0, R.id.lockModeIcon));
		assertEquals(R.drawable.ic_brightness_min, icon(keeping, 2, R.id.lockModeIcon));
		tick(keeping, 0);
		mode(keeping).getMenu().performIdentifierAction(R.id.action_switch_lock_mode, 0);
		// Item 2 of the mode dialog gives Alpha DIM_LOCK.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("DIM_LOCK", prefs.getLockMode("com.a"));

		// The selected tab survives a recreation.
		controller.recreate();
		assertEquals(1, controller.get().getSupportActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void tabsFilterAppsAndListFollowsPackageChanges() throws Exception {
		controller.get().getSupportActionBar().setSelectedNavigationItem(2);
		AppListFragment notKeeping = fragment("DO_NOT_KEEPING_SCREEN_ON");
		// Tab 2 lists apps not kept, so the kept Delta is left out.
		assertEquals(Arrays.asList("Alpha", "Beta", "KeepScn"), labels(notKeeping));

		TestSupport.install("com.e", "Epsilon", true);
		// The list reloads in the background after the package-added broadcast, so the test idles
		// the main looper and polls for up to 5 seconds.
		application.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.e")));
		assertTrue(TestSupport.await(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return labels(notKeeping).contains("Epsilon");
		}, 5000));
	}

	@Test
	public void lockConditionOffersFaceOnlyWhereSupportedAndClosingClearsUnkeptApps() throws Exception {
		// A front camera in the camera info, together with the front-camera system feature, makes
		// the face condition a third dialog item.
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, front);
		shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
		AppListFragment all = fragment("ALL");

		tick(all, 0);
		mode(all).getMenu().performIdentifierAction(R.id.action_switch_lock_condition, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, shadowOf(dialog).getItems().length);
		shadowOf(dialog).clickOnItem(2);
		assertEquals("LOCK_ONLY_IF_FACE_DETECTED", prefs.getLockCondition("com.a"));

		// Do not keep on: the key goes; closing the mode clears what was left for the app.
		prefs.setLockMode("FULL_LOCK", "com.a");
		mode(all).getMenu().performIdentifierAction(R.id.action_switch_lock_condition, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertFalse(prefs.isKeepScreenOn("com.a"));
		mode(all).finish();
		assertNull(prefs.getLockMode("com.a"));
		assertNull(prefs.getLockCondition("com.a"));
	}

	private AppListFragment fragment(String tag) throws Exception {
		// A one-element array lets the lambda hand out the fragment, since a local it captures
		// must be effectively final.
		final AppListFragment[] fragment = new AppListFragment[1];
		assertTrue(TestSupport.await(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			fragment[0] = (AppListFragment) controller.get().getSupportFragmentManager().findFragmentByTag(tag);
			// A fragment counts as ready only once its adapter has rows, because the list fills
			// off the main thread.
			return fragment[0] != null && fragment[0].getListAdapter() != null
					&& fragment[0].getListAdapter().getCount() > 0;
		}, 5000));
		return fragment[0];
	}

	private static List<String> labels(AppListFragment fragment) {
		List<String> labels = new ArrayList<String>();
		ListAdapter adapter = fragment.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			labels.add(((TextView) row(fragment, i).findViewById(R.id.text)).getText().toString());
		}
		return labels;
	}

	private static View row(AppListFragment fragment, int position) {
		// A null convertView makes the adapter build a new row view on each call.
		return fragment.getListAdapter().getView(position, null, fragment.getListView());
	}

	private static int icon(AppListFragment fragment, int position, int viewId) {
		// Robolectric's drawable shadow records the resource the image came from, so icons compare
		// by resource id.
		return shadowOf(((ImageView) row(fragment, position).findViewById(viewId)).getDrawable()).getCreatedFromResId();
	}

	private static void tick(AppListFragment fragment, int position) {
		((CheckBox) row(fragment, position).findViewById(R.id.selector)).setChecked(true);
	}

	private static ActionMode mode(AppListFragment fragment) throws Exception {
		// The fragment keeps its ActionMode in a private field named mode, which is read by
		// reflection.
		Field mode = AppListFragment.class.getDeclaredField("mode");
		mode.setAccessible(true);
		return (ActionMode) mode.get(fragment);
	}
}
