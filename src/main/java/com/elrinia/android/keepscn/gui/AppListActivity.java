/*
 * Hosts one app list fragment per display mode behind three action bar tabs and keeps the selected
 * tab across recreation. Each tab's TabListener creates its AppListFragment on first selection,
 * tagged with the mode's name, then attaches and detaches it as tabs change. onSaveInstanceState
 * stores the selected tab's mode. onCreate restores the selection by that mode's index in
 * displayModes.
 */
package com.elrinia.android.keepscn.gui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.elrinia.android.keepscn.R;

import java.util.Arrays;
import java.util.List;

public class AppListActivity extends SherlockFragmentActivity {

	private static final String APPS_DISPLAY_MODE_STATE = "AppsDisplayMode";

	/**
	 * Must follow the order of the addTab calls below, because restoring turns a saved mode into a
	 * tab position with indexOf.
	 */
	private final List<AppsDisplayMode> displayModes = Arrays.asList(
			AppsDisplayMode.ALL, AppsDisplayMode.KEEPING_SCREEN_ON,
			AppsDisplayMode.DO_NOT_KEEPING_SCREEN_ON);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		ActionBar.Tab tab = actionBar.newTab().setTag(AppsDisplayMode.ALL)
				.setText(R.string.dm_all)
				.setTabListener(new TabListener(this, AppsDisplayMode.ALL));
		actionBar.addTab(tab);
		tab = actionBar
				.newTab()
				.setTag(AppsDisplayMode.KEEPING_SCREEN_ON)
				.setText(R.string.dm_keeping_screen_on)
				.setTabListener(
						new TabListener(this,
								AppsDisplayMode.KEEPING_SCREEN_ON));
		actionBar.addTab(tab);
		tab = actionBar
				.newTab()
				.setTag(AppsDisplayMode.DO_NOT_KEEPING_SCREEN_ON)
				.setText(R.string.dm_not_keeping_screen_on)
				.setTabListener(
						new TabListener(this, AppsDisplayMode.DO_NOT_KEEPING_SCREEN_ON));
		actionBar.addTab(tab);

		// A restored mode is mapped to its tab index; e.g. a saved KEEPING_SCREEN_ON selects
		// position 1.
		if (savedInstanceState != null) {
			AppsDisplayMode displayMode = (AppsDisplayMode) savedInstanceState
					.getSerializable(APPS_DISPLAY_MODE_STATE);
			actionBar.setSelectedNavigationItem(displayModes.indexOf(displayMode));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		ActionBar actionBar = getSupportActionBar();
		// The tag set in onCreate is the tab's AppsDisplayMode, and that is the value saved.
		AppsDisplayMode displayMode = (AppsDisplayMode) actionBar
				.getSelectedTab().getTag();
		outState.putSerializable(APPS_DISPLAY_MODE_STATE, displayMode);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * One per tab. It owns that tab's fragment and keeps it alive between selections by attaching
	 * and detaching it, never removing it.
	 */
	public class TabListener implements ActionBar.TabListener {

		private AppListFragment fragment;
		/**
		 * False only after the constructor has found and detached a fragment restored from saved
		 * state. The next selection reattaches that fragment without refreshing it and sets the
		 * flag back, so later selections refresh.
		 */
		private boolean needRefresh = true;
		private final AppsDisplayMode displayMode;

		public TabListener(FragmentActivity activity,
				AppsDisplayMode displayMode) {
			this.displayMode = displayMode;
			// Check to see if we already have a fragment for this tab, probably
			// from a previously saved state. If so, deactivate it, because our
			// initial state is that a tab isn't shown.
			fragment = (AppListFragment) activity.getSupportFragmentManager()
					.findFragmentByTag(displayMode.name());
			if (fragment != null && !fragment.isDetached()) {
				FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
				ft.detach(fragment);
				ft.commit();
				needRefresh = false;
			}
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// With no existing fragment, a new one is added under the mode's name; that tag is how
			// the constructor finds it after recreation. A newly created fragment is not refreshed
			// here.
			if (fragment == null) {
				fragment = AppListFragment.newInstance(displayMode);
				ft.add(android.R.id.content, fragment, displayMode.name());
			} else {
				// Reattaching shows the same fragment instance again. refreshContent reloads its
				// list, except on the first selection after a restore.
				ft.attach(fragment);
				if (needRefresh) {
					fragment.refreshContent();
				} else {
					needRefresh = true;
				}
			}
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			if (fragment != null) {
				fragment.closeActionModeIfOpened();
				ft.detach(fragment);
			}
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}
}
