/*
 * Shows installed apps in a list, filtered by a display mode passed in the fragment arguments, and
 * lets the user check several of them to change their keep-screen-on, lock condition and lock mode
 * settings through PreferencesManager. AppListLoader builds AppEntry objects on a background
 * thread from PackageManager and the stored preferences, sorts them by label, and reloads when
 * packages change or when locale, UI mode, screen layout or density change. Ticking a check box
 * sets AppEntry.selected and the ListView's checked state together; the first checked item opens
 * an action mode whose menu items show single-choice dialogs. A chosen value is applied both to
 * the adapter entries and to the preferences. Closing the action mode stores null lock settings
 * for selected apps that don't keep the screen on, clears the selection and restarts the loader.
 */
package com.elrinia.android.keepscn.gui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.elrinia.android.keepscn.R;
import com.elrinia.android.keepscn.media.FaceDetection;
import com.elrinia.android.keepscn.prefs.LockCondition;
import com.elrinia.android.keepscn.prefs.LockMode;
import com.elrinia.android.keepscn.prefs.PreferencesManager;
import com.elrinia.android.util.PackageUtils;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppListFragment extends SherlockListFragment implements
		LoaderManager.LoaderCallbacks<List<AppListFragment.AppEntry>> {

	/**
	 * The mode is stored as a serializable argument so the fragment can read it back in onCreate,
	 * including after the system re-creates the fragment; without arguments onCreate falls back to
	 * ALL.
	 */
	public static AppListFragment newInstance(
			AppsDisplayMode appsDisplayMode) {
		Bundle args = new Bundle();
		args.putSerializable(DISPLAY_MODE_ATTR, appsDisplayMode);

		AppListFragment fragment = new AppListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * restartLoader with id 0 drops the current loader and builds a new AppListLoader through
	 * onCreateLoader, so preferences written since the last load are read again.
	 */
	public void refreshContent() {
		getLoaderManager().restartLoader(0, Bundle.EMPTY, this);
	}

	/**
	 * finish() leads to onDestroyActionMode, which clears the selection and sets mode back to
	 * null; a null mode means no action mode is open.
	 */
	public void closeActionModeIfOpened() {
		if (mode != null) {
			mode.finish();
		}
	}

	private static final String DISPLAY_MODE_ATTR = "displayMode";

	/**
	 * Callback for the contextual bar shown while apps are checked; each callback reads the
	 * current selection from displayAdapter instead of holding on to entries.
	 */
	private class AppListActionMode implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.app_list_contextual_menu,
					menu);
			// The count comes from the ListView's checked positions, while other callbacks read
			// AppEntry.selected; the check box listener keeps both in step.
			mode.setTitle(String.format(getResources().getString(
					R.string.selected_apps_counter), getCheckedItemsCount()));
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returns false when nothing is selected, telling the action mode that the menu was
			// not updated.
			AppEntry selection = displayAdapter.getFirstSelectedItem();
			boolean result = false;
			if (selection != null) {
				result = true;
				doPrepareActionMode(mode, menu, selection);
			}
			return result;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean result = false;

			// Only the first selected entry is passed on; it supplies the value preselected in the
			// dialog, while the chosen value is later applied to every selected position.
			AppEntry selection = displayAdapter.getFirstSelectedItem();

			if (selection != null) {
				result = handleActionItemClick(mode, item, selection);
			}

			return result;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Package names are gathered before the selection is cleared below, since afterwards
			// getSelectedItemsPositions would return an empty list. Only selected apps whose entry
			// does not keep the screen on get a null lock mode and lock condition.
			String[] packageNames = getNotKeepingScreenOnPackages(displayAdapter
					.getSelectedItemsPositions());
			preferencesManager.setLockMode(null, packageNames);
			preferencesManager.setLockCondition(null, packageNames);
			// Both selection records are reset: the ListView's checked positions, read by
			// getCheckedItemsCount, and the AppEntry flags, read by getFirstSelectedItem and
			// getSelectedItemsPositions.
			getListView().clearChoices();
			displayAdapter.clearSelection();
			displayAdapter.notifyDataSetChanged();
			// Setting mode to null lets the next checked box open a new action mode.
			AppListFragment.this.mode = null;
			refreshContent();
		}

		protected boolean handleActionItemClick(ActionMode mode,
				MenuItem item, AppEntry selection) {
			boolean result;

			switch (item.getItemId()) {
			case R.id.action_switch_lock_condition:
				// Both arrays are copied into ArrayLists because Arrays.asList returns a
				// fixed-size list and an entry may be removed below; codes and names must stay
				// aligned index by index.
				List<String> appLockConditionCodesList = new ArrayList<String>(
						Arrays.asList(getActivity().getResources()
								.getStringArray(
										R.array.app_lock_condition_codes)));
				List<String> appLockConditionNamesList = new ArrayList<String>(
						Arrays.asList(getActivity().getResources()
								.getStringArray(
										R.array.app_lock_condition_names)));

				if (!FaceDetection.isFaceDetectionSupported(getActivity())) {
					// remove LOCK_ONLY_IF_FACE_DETECTED option if face
					// detection is not supported by current device
					int idx = appLockConditionCodesList
							.indexOf(LockCondition.LOCK_ONLY_IF_FACE_DETECTED);
					// The same index is removed from both lists so each name still matches its
					// code.
					appLockConditionCodesList.remove(idx);
					appLockConditionNamesList.remove(idx);
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle(R.string.app_lock_condition_selection_dialog_title);
				// The preselected row is the entry's lock condition, or DO_NOT_LOCK when it has
				// none; if the code is not in the list, indexOf gives -1 and no row starts
				// checked.
				builder.setSingleChoiceItems(
						appLockConditionNamesList
								.toArray(new String[appLockConditionNamesList
										.size()]),
						appLockConditionCodesList.indexOf(selection
								.getLockCondition() == null ? LockCondition.DO_NOT_LOCK
								: selection.getLockCondition()),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								// which indexes the possibly shortened list, so the code is taken
								// from that list rather than from the resource array. Choosing
								// DO_NOT_LOCK turns keep-screen-on off for every selected app; any
								// other code turns it on, and the code itself is then stored as
								// the lock condition.
								String lockCondition = appLockConditionCodesList
										.get(which);
								setKeepScreenOn(displayAdapter
										.getSelectedItemsPositions(),
										!LockCondition.DO_NOT_LOCK.equals(lockCondition));
								setLockCondition(displayAdapter
										.getSelectedItemsPositions(),
										lockCondition);
								dialog.dismiss();
							}
						});
				builder.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				builder.create().show();
				
				result = true;
				break;

			default:
				result = false;
				break;
			}

			return result;
		}

		protected void doPrepareActionMode(ActionMode mode, Menu menu,
				AppEntry selection) {
			// do nothing
		}

		/**
		 * Updates each selected entry in the adapter, collects its package name at the same index,
		 * then writes all names to preferences in one call.
		 */
		private void setKeepScreenOn(List<Integer> itemsPositions,
				boolean keepScreenOn) {
			String[] appPackageNames = new String[itemsPositions.size()];
			for (int i = 0; i < itemsPositions.size(); i++) {
				int position = itemsPositions.get(i);
				displayAdapter.setKeepScreenOn(position, keepScreenOn);
				appPackageNames[i] = displayAdapter.getItem(position)
						.getPackageName();
			}

			preferencesManager.setKeepScreenOn(keepScreenOn, appPackageNames);
		}

		/**
		 * Same pattern as setKeepScreenOn: the adapter entry changes first, then one preferences
		 * call covers every selected package.
		 */
		private void setLockCondition(List<Integer> itemsPositions,
				String lockCondition) {
			String[] appPackageNames = new String[itemsPositions.size()];
			for (int i = 0; i < itemsPositions.size(); i++) {
				int position = itemsPositions.get(i);
				displayAdapter.setLockCondition(position, lockCondition);
				appPackageNames[i] = displayAdapter.getItem(position)
						.getPackageName();
			}

			preferencesManager.setLockCondition(lockCondition,
					appPackageNames);
		}

		/**
		 * Returns the selected packages whose entry has keepScreenOn false; the array is empty
		 * when nothing is selected or every selected app keeps the screen on.
		 */
		private String[] getNotKeepingScreenOnPackages(
				List<Integer> itemsPositions) {
			List<String> packageNames = new ArrayList<String>();
			for (int i = 0; i < itemsPositions.size(); i++) {
				AppEntry app = displayAdapter.getItem(itemsPositions.get(i));
				if (!app.isKeepScreenOn()) {
					packageNames.add(app.getPackageName());
				}
			}
			return packageNames.toArray(new String[packageNames.size()]);
		}
	}

	/**
	 * Used in KEEPING_SCREEN_ON mode; it adds the lock mode menu on top of the base menu, and item
	 * ids it does not handle go to the base handler.
	 */
	private class KeepingScreenOnAppListActionMode extends AppListActionMode {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			super.onCreateActionMode(mode, menu);
			mode.getMenuInflater().inflate(R.menu.lock_mode_contextual_menu,
					menu);
			return true;
		}

		@Override
		protected boolean handleActionItemClick(ActionMode mode,
				MenuItem item, AppEntry selection) {
			boolean result;

			switch (item.getItemId()) {
			case R.id.action_switch_lock_mode:
				createLockModeSelectionDialog(selection.getLockMode())
						.show();
				result = true;
				break;

			default:
				result = super.handleActionItemClick(mode, item, selection);
				break;
			}

			return result;
		}

		/**
		 * A null lock mode preselects GLOBAL. The names come straight from a resource array, so
		 * the codes and names arrays must be aligned index by index; no entries are removed here,
		 * so the fixed-size list from Arrays.asList is enough.
		 */
		private AlertDialog createLockModeSelectionDialog(String selection) {
			final List<String> appLockModeCodesList = Arrays
					.asList(getActivity().getResources().getStringArray(
							R.array.app_lock_mode_codes));
			AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity());
			builder.setTitle(R.string.app_lock_mode_selection_dialog_title);
			builder.setSingleChoiceItems(R.array.app_lock_mode_names, appLockModeCodesList
					.indexOf(selection == null ? LockMode.GLOBAL : selection),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							setLockMode(displayAdapter
									.getSelectedItemsPositions(),
									appLockModeCodesList.get(which));
							dialog.dismiss();
						}
					});
			builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			return builder.create();
		}

		/**
		 * The cast holds because this action mode is created only in KEEPING_SCREEN_ON mode,
		 * either by KeepingScreenOnAppListAdapter or by onLoadFinished, and onActivityCreated
		 * installs that adapter subclass in the same mode.
		 */
		private void setLockMode(List<Integer> itemsPositions,
				String lockMode) {
			String[] appPackageNames = new String[itemsPositions.size()];
			for (int i = 0; i < itemsPositions.size(); i++) {
				int position = itemsPositions.get(i);
				((KeepingScreenOnAppListAdapter) displayAdapter)
						.setLockMode(position, lockMode);
				appPackageNames[i] = displayAdapter.getItem(position)
						.getPackageName();
			}

			preferencesManager.setLockMode(lockMode, appPackageNames);
		}
	}

	/**
	 * Uses locale-aware collation of labels; loadInBackground calls loadLabel on every entry
	 * before sorting, so no label is null here.
	 */
	private static final Comparator<AppEntry> ALPHA_COMPARATOR = new Comparator<AppEntry>() {
		private final Collator sCollator = Collator.getInstance();

		@Override
		public int compare(AppEntry object1, AppEntry object2) {
			return sCollator.compare(object1.getLabel(), object2.getLabel());
		}
	};

	/**
	 * Helper class to look for interesting changes to the installed apps so
	 * that the loader can be updated.
	 */
	private static class PackageIntentReceiver extends BroadcastReceiver {
		/**
		 * The loader whose onContentChanged is called on each received broadcast.
		 */
		private final AppListLoader loader;

		/**
		 * Registers itself in the constructor, so creating the receiver starts listening;
		 * AppListLoader.onReset unregisters it. The second filter has no data scheme because a
		 * filter that declares a scheme only matches intents carrying a data URI, and the
		 * external-applications broadcasts have none.
		 */
		public PackageIntentReceiver(AppListLoader loader) {
			this.loader = loader;

			// Retrieve relevant intent actions and register the receiver for
			// package broadcast events
			IntentFilter filter = new IntentFilter();
			filter.addDataScheme("package");
			filter.addAction(Intent.ACTION_PACKAGE_ADDED);
			filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
			this.loader.getContext().registerReceiver(this, filter);

			// Register for events related to sdcard installation
			IntentFilter sdFilter = new IntentFilter();
			sdFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
			sdFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
			this.loader.getContext().registerReceiver(this, sdFilter);
		}

		/**
		 * onContentChanged forces a load if the loader is started; otherwise it sets the flag that
		 * onStartLoading checks with takeContentChanged.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Tell the loader about the change.
			loader.onContentChanged();
		}
	}

	/**
	 * A custom Loader that loads the installed applications to display.
	 */
	private static class AppListLoader extends
			AsyncTaskLoader<List<AppEntry>> {
		/**
		 * Holds the configuration seen at the last load, so onStartLoading can tell whether labels
		 * and icons need rebuilding.
		 */
		private final InterestingConfigChanges lastConfig = new InterestingConfigChanges();
		private final AppsDisplayMode displayMode;
		private final PreferencesManager preferences;
		private final PackageManager packageManager;
		/**
		 * Last delivered result, kept so onStartLoading can deliver it again at once without
		 * reloading.
		 */
		private List<AppEntry> apps;
		private PackageIntentReceiver packageObserver;

		public AppListLoader(Context context, AppsDisplayMode displayMode) {
			super(context);
			this.displayMode = displayMode;
			preferences = PreferencesManager.getInstance();
			packageManager = getContext().getPackageManager();
		}

		/**
		 * This is where the bulk of our work is done. This function is called
		 * in a background thread and should generate a new set of data to be
		 * published by the loader.
		 */
		@Override
		public List<AppEntry> loadInBackground() {
			// This local list of ApplicationInfo hides the apps field until the method returns.
			List<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();

			// Apps already configured in preferences are always listed; other apps need a launcher
			// activity and must not be in filteredApps. A NameNotFoundException, for example when
			// a package disappears between listing and lookup, skips that app.
			Set<String> packagesWithLaunchers = PackageUtils.getPackagesWithLauncherActivity(getContext());
			
			//load installed apps
			for (PackageInfo pckg : packageManager.getInstalledPackages(0)) {
				//already configured
				if(preferences.isAppConfigured(pckg.packageName)) {
					try {
						apps.add(packageManager.getApplicationInfo(pckg.packageName, 0));
					} catch (PackageManager.NameNotFoundException nnfe) {
					}
					continue;
				}
				
				//launcher not found
				if(!packagesWithLaunchers.contains(pckg.packageName)) {
					continue;
				}
				
				//filtered by list
				if(filteredApps.contains(pckg.packageName)) {
					continue;
				}
				
				try {
					apps.add(packageManager.getApplicationInfo(pckg.packageName, 0));
				} catch (PackageManager.NameNotFoundException nnfe) {
				}
			}

			// Create corresponding array of entries and load their labels.
			List<AppEntry> entries = new ArrayList<AppEntry>();
			for (ApplicationInfo app : apps) {
				boolean keepScreenOn = preferences.isKeepScreenOn(app.packageName);
				// ALL keeps every app, KEEPING_SCREEN_ON only apps with keepScreenOn true,
				// DO_NOT_KEEPING_SCREEN_ON only those with false. Example: in KEEPING_SCREEN_ON
				// mode an app with false makes all three clauses true, so it is skipped.
				if (AppsDisplayMode.ALL != displayMode
						&& (AppsDisplayMode.KEEPING_SCREEN_ON != displayMode || !keepScreenOn)
						&& (AppsDisplayMode.DO_NOT_KEEPING_SCREEN_ON != displayMode || keepScreenOn)) {
					continue;
				}
				
				// Passing the loader gives the entry the context and PackageManager it needs for
				// its label and icon.
				AppEntry entry = new AppEntry(this, app);
				entry.loadLabel();
				entry.setKeepScreenOn(keepScreenOn);
				entry.setLockMode(preferences.getLockMode(app.packageName));
				entry.setLockCondition(preferences
						.getLockCondition(app.packageName));
				entries.add(entry);
			}

			// Sort the list.
			Collections.sort(entries, ALPHA_COMPARATOR);

			return entries;
		}

		/**
		 * Called when there is new data to deliver to the client. The super
		 * class will take care of delivering it; the implementation here just
		 * adds a little more logic.
		 */
		@Override
		public void deliverResult(List<AppEntry> apps) {
			if (isReset()) {
				// An async query came in while the loader is stopped. We don't
				// need the result.
				if (apps != null) {
					releaseResources(apps);
				}
			}
			// The previous list is kept until the new one has been handed on, and only then
			// released.
			List<AppEntry> oldApps = this.apps;
			this.apps = apps;

			if (isStarted()) {
				// If the Loader is currently started, we can immediately
				// deliver its results.
				super.deliverResult(apps);
			}

			// At this point we can release the resources associated with
			// 'oldApps' if needed; now that the new result is delivered we
			// know that it is no longer in use.
			if (oldApps != null) {
				releaseResources(oldApps);
			}
		}

		/**
		 * Handles a request to start the Loader.
		 */
		@Override
		protected void onStartLoading() {
			// Order matters: a cached result is delivered first, then the package receiver is
			// created once, and a load is forced only if needed.
			if (apps != null) {
				// If we currently have a result available, deliver it
				// immediately.
				deliverResult(apps);
			}

			// Start watching for changes in the app data.
			if (packageObserver == null) {
				packageObserver = new PackageIntentReceiver(this);
			}

			// Has something interesting in the configuration changed since we
			// last built the app list?
			boolean configChange = lastConfig.applyNewConfig(getContext()
					.getResources());

			// A load starts when a broadcast flagged changed content, when nothing has been
			// loaded, or when applyNewConfig reports an interesting change; on the first start
			// apps is null, so a load always runs.
			if (takeContentChanged() || apps == null || configChange) {
				// If the data has changed since the last time it was loaded
				// or is not currently available, start a load.
				forceLoad();
			}
		}

		/**
		 * Handles a request to stop the Loader.
		 */
		@Override
		protected void onStopLoading() {
			// Attempt to cancel the current load task if possible.
			cancelLoad();
		}

		/**
		 * Handles a request to cancel a load.
		 */
		@Override
		public void onCanceled(List<AppEntry> apps) {
			super.onCanceled(apps);

			// At this point we can release the resources associated with 'apps'
			// if needed.
			releaseResources(apps);
		}

		/**
		 * Handles a request to completely reset the Loader.
		 */
		@Override
		protected void onReset() {
			// Stops loading, releases the cached list and unregisters the receiver, so no
			// broadcast reaches the loader after a reset.
			super.onReset();

			// Ensure the loader is stopped
			onStopLoading();

			// At this point we can release the resources associated with 'apps'
			// if needed.
			if (apps != null) {
				releaseResources(apps);
				apps = null;
			}

			// Stop monitoring for changes.
			if (packageObserver != null) {
				getContext().unregisterReceiver(packageObserver);
				packageObserver = null;
			}
		}

		/**
		 * Helper function to take care of releasing resources associated with an
		 * actively loaded data set.
		 */
		protected void releaseResources(List<AppEntry> apps) {
			// For a simple List<> there is nothing to do. For something like a
			// Cursor, we would close it here.
		}
		
		/**
		 * These packages are hidden unless already configured, because the filter is checked only
		 * after the isAppConfigured branch.
		 */
		private static final Set<String> filteredApps = new HashSet<String>();
		
		static {
			//Phone app
			filteredApps.add("com.android.phone");			
			//telephony providers
			filteredApps.add("com.android.providers.telephony");			
		}
	}

	/**
	 * Helper for determining if the configuration has changed in an interesting
	 * way so we need to rebuild the app list.
	 */
	private static class InterestingConfigChanges {
		private final Configuration lastConfiguration = new Configuration();
		private int lastDensity;

		/**
		 * updateFrom copies the current configuration into lastConfiguration and returns a bitmask
		 * of the fields that changed, so that part updates on every call. lastDensity is stored
		 * only when true is returned; example: on the first call lastDensity is 0, so a density of
		 * 320 returns true and stores 320.
		 */
		boolean applyNewConfig(Resources res) {
			int configChanges = lastConfiguration.updateFrom(res
					.getConfiguration());
			boolean densityChanged = lastDensity != res.getDisplayMetrics().densityDpi;
			if (densityChanged
					|| (configChanges & (ActivityInfo.CONFIG_LOCALE
							| ActivityInfo.CONFIG_UI_MODE | ActivityInfo.CONFIG_SCREEN_LAYOUT)) != 0) {
				lastDensity = res.getDisplayMetrics().densityDpi;
				return true;
			}
			return false;
		}
	}

	/**
	 * Helper class to hold everything we know about an application. This is
	 * basically a wrapping around ApplicationInfo that also includes its
	 * computed label.
	 */
	public static class AppEntry {
		/**
		 * Gives the entry the context for loading labels and icons and the loader's
		 * packageManager.
		 */
		private final AppListLoader loader;
		private final ApplicationInfo appInfo;
		
		private String label;
		private final File apkFile;
		/**
		 * Whether the APK file existed at the last loadLabel call; false makes the next call try
		 * again.
		 */
		private boolean mounted;

		private boolean keepScreenOn;

		private String lockMode;
		private String lockCondition;
		
		/**
		 * Selection flag mirrored by the ListView's checked state through the check box listener;
		 * other adapter methods read this flag.
		 */
		private boolean selected;

		public AppEntry(AppListLoader loader, ApplicationInfo appInfo) {
			this.loader = loader;
			this.appInfo = appInfo;
			
			// The APK path is kept so label and icon loading can first check that the file is
			// present.
			apkFile = new File(appInfo.sourceDir);
		}

		public String getLabel() {
			return label;
		}

		/**
		 * Reloads when there is no label yet or the APK was missing last time; a missing APK, or a
		 * null label from PackageManager, falls back to the package name.
		 */
		public void loadLabel() {
			if (label == null || !mounted) {
				if (!apkFile.exists()) {
					mounted = false;
					label = appInfo.packageName;
				} else {
					mounted = true;
					CharSequence l = appInfo.loadLabel(loader.getContext()
							.getPackageManager());
					label = l != null ? l.toString() : appInfo.packageName;
				}
			}
		}

		public String getLockMode() {
			return lockMode;
		}

		public void setLockMode(String lockMode) {
			this.lockMode = lockMode;
		}

		public String getLockCondition() {
			return lockCondition;
		}

		public void setLockCondition(String lockCondition) {
			this.lockCondition = lockCondition;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public boolean isKeepScreenOn() {
			return keepScreenOn;
		}

		public void setKeepScreenOn(boolean keepScreenOn) {
			this.keepScreenOn = keepScreenOn;
		}

		public String getPackageName() {
			return appInfo.packageName;
		}
		
		/**
		 * Reads the loader's private packageManager field, which works because both classes are
		 * nested in AppListFragment.
		 */
		public Drawable getIcon() {
			if (apkFile.exists()) {
				return appInfo.loadIcon(loader.packageManager);
			} else {
				// Fall back to the default app icon if the APK is missing
				return loader.getContext().getResources()
						.getDrawable(android.R.drawable.sym_def_app_icon);
			}
		}
	}

	/**
	 * Adapter that shows application entries with selection check boxes.
	 */
	private class AppListAdapter extends ArrayAdapter<AppEntry> {
		protected final LayoutInflater inflater;

		public AppListAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_1);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setData(List<AppEntry> data) {
			clear();
			if (data != null) {
				for (AppEntry appEntry : data) {
					add(appEntry);
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View result;

			// A recycled view already has its check box listener from createView; initView below
			// only refreshes the tag and state for the new position.
			if (convertView != null) {
				// Reuse the recycled view
				result = convertView;
			} else {
				result = createView(parent);
			}

			initView(result, position);

			return result;
		}

		protected View createView(ViewGroup parent) {
			View view = inflater.inflate(getViewLayoutId(), parent, false);
			CheckBox selector = (CheckBox) view.findViewById(R.id.selector);
			if (selector != null) {
				selector.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The tag is the position set by initView. Since initView sets the tag
						// before calling setChecked, the listener fired by that call writes the
						// item's own state back unchanged.
						int position = (Integer) buttonView.getTag();
						getItem(position).selected = isChecked;
						getListView().setItemChecked(position, isChecked);
						int checkedItemsCount = getCheckedItemsCount();
						// The first check opens the action mode from createActionMode, which
						// subclasses override; later changes retitle it and invalidate it so
						// onPrepareActionMode runs again; unchecking the last item closes it.
						if (checkedItemsCount > 0) {
							if (mode == null) {
								mode = ((SherlockFragmentActivity) getActivity())
										.startActionMode(createActionMode());
							}
							mode.setTitle(String.format(getResources()
									.getString(R.string.selected_apps_counter),
									checkedItemsCount));
							mode.invalidate();
						} else {
							closeActionModeIfOpened();
						}
					}
				});
			}
			return view;
		}

		protected AppListActionMode createActionMode() {
			return new AppListActionMode();
		}

		protected int getViewLayoutId() {
			return R.layout.app_list_item;
		}

		/**
		 * Each lookup is null-checked, so a layout without one of these views simply skips that
		 * part.
		 */
		protected void initView(View view, int itemPosition) {
			AppEntry item = getItem(itemPosition);

			CheckBox selector = (CheckBox) view.findViewById(R.id.selector);
			if (selector != null) {
				selector.setTag(itemPosition);
				selector.setChecked(item.isSelected());
			}

			ImageView appIcon = (ImageView) view.findViewById(R.id.icon);
			if (appIcon != null) {
				appIcon.setImageDrawable(item.getIcon());
			}

			TextView appLabel = (TextView) view.findViewById(R.id.text);
			if (appLabel != null) {
				appLabel.setText(item.getLabel());
			}

			ImageView keepScreenStatus = (ImageView) view
					.findViewById(R.id.keepScreenStatus);
			if (keepScreenStatus != null) {
				keepScreenStatus.setImageResource(getKeepScreenOnImageResource(item));
			}

			view.setBackgroundResource(getBackgroundResource(itemPosition));
		}

		/**
		 * Alternates row colors: even positions get the even color, odd ones the odd color.
		 */
		protected int getBackgroundResource(int itemPosition) {
			return itemPosition % 2 == 0 ? R.color.background_holo_dark_even
					: R.color.background_holo_dark_odd;
		}

		public void clearSelection() {
			for (int i = 0; i < getCount(); i++) {
				AppEntry item = getItem(i);
				if (item.isSelected()) {
					item.setSelected(false);
				}
			}
		}

		/**
		 * Returns the first selected entry in list order, or null when none is selected.
		 */
		public AppEntry getFirstSelectedItem() {
			for (int i = 0; i < getCount(); i++) {
				AppEntry item = getItem(i);
				if (item.isSelected()) {
					return item;
				}
			}
			return null;
		}

		public List<Integer> getSelectedItemsPositions() {
			List<Integer> result = new ArrayList<Integer>();
			for (int i = 0; i < getCount(); i++) {
				AppEntry item = getItem(i);
				if (item.isSelected()) {
					result.add(i);
				}
			}
			return result;
		}

		/**
		 * Out-of-range positions are ignored, and the list is redrawn only when the value actually
		 * changes.
		 */
		public void setKeepScreenOn(int itemPosition, boolean keepScreenOn) {
			if (itemPosition < 0 || itemPosition >= getCount()) {
				return;
			}

			AppEntry item = getItem(itemPosition);
			if (item.isKeepScreenOn() != keepScreenOn) {
				item.setKeepScreenOn(keepScreenOn);
				notifyDataSetChanged();
			}
		}

		public void setLockCondition(int itemPosition, String lockCondition) {
			if (itemPosition < 0 || itemPosition >= getCount()) {
				return;
			}

			AppEntry item = getItem(itemPosition);
			// Null-safe inequality check: null against "x" counts as a change, null against null
			// does not.
			if ((lockCondition == null && item.getLockCondition() != null)
					|| (lockCondition != null && !lockCondition.equals(item
							.getLockCondition()))) {
				item.setLockCondition(lockCondition);
				notifyDataSetChanged();
			}
		}

		/**
		 * An app not keeping the screen on, or with no lock condition, gets the off bulb.
		 * Otherwise LOCK_ALWAYS and LOCK_ONLY_IF_FACE_DETECTED each get their own icon, and any
		 * other code throws IllegalArgumentException.
		 */
		private int getKeepScreenOnImageResource(AppEntry item) {
			return !item.isKeepScreenOn() ? R.drawable.ic_bulb_turned_off
					: getLockConditionImageResource(item);
		}

		private int getLockConditionImageResource(AppEntry item) {
			String lockCondition = item.getLockCondition();
			return lockCondition != null ? getLockConditionImageResource(lockCondition)
					: R.drawable.ic_bulb_turned_off;
		}

		private int getLockConditionImageResource(String lockCondition) {
			int imageResource;

			if (LockCondition.LOCK_ALWAYS.equals(lockCondition)) {
				imageResource = R.drawable.ic_bulb_turned_on;
			} else if (LockCondition.LOCK_ONLY_IF_FACE_DETECTED.equals(lockCondition)) {
				imageResource = R.drawable.ic_bulb_turned_on_eye_lock;
			} else {
				throw new IllegalArgumentException("Unexpected lock condition: "
						+ lockCondition);
			}
			return imageResource;
		}
	}

	/**
	 * Adapter used in KEEPING_SCREEN_ON mode: it uses its own row layout with a lock mode icon and
	 * opens the lock-mode-aware action mode.
	 */
	private class KeepingScreenOnAppListAdapter extends AppListAdapter {

		public KeepingScreenOnAppListAdapter(Context context) {
			super(context);
		}

		protected int getViewLayoutId() {
			return R.layout.keeping_scn_on_app_list_item;
		}

		protected void initView(View view, int itemPosition) {
			super.initView(view, itemPosition);

			AppEntry item = getItem(itemPosition);
			ImageView lockModeIcon = (ImageView) view
					.findViewById(R.id.lockModeIcon);
			if (lockModeIcon != null) {
				lockModeIcon.setImageResource(getAppLockModeImageResource(item));
			}
		}

		protected AppListActionMode createActionMode() {
			return new KeepingScreenOnAppListActionMode();
		}

		/**
		 * Follows the same range check and null-safe change test as setLockCondition.
		 */
		public void setLockMode(int itemPosition, String lockMode) {
			if (itemPosition < 0 || itemPosition >= getCount()) {
				return;
			}

			AppEntry item = getItem(itemPosition);
			if ((lockMode == null && item.getLockMode() != null)
					|| (lockMode != null && !lockMode.equals(item
							.getLockMode()))) {
				item.setLockMode(lockMode);
				notifyDataSetChanged();
			}
		}

		/**
		 * When LockMode.isGlobal reports the entry's mode as global, the icon reflects the
		 * app-wide setting read from preferencesManager and uses the "_global" image variants. DIM
		 * and FULL are the only accepted codes; any other throws.
		 */
		private int getAppLockModeImageResource(AppEntry item) {
			String lockMode = item.getLockMode();
			int imageResource = !LockMode.isGlobal(lockMode) ? getLockModeImageResource(lockMode)
					: getGlobalLockModeImageResource(preferencesManager
							.getLockMode());
			return imageResource;
		}

		private int getLockModeImageResource(String lockMode) {
			int imageResource;

			if (LockMode.DIM.equals(lockMode)) {
				imageResource = R.drawable.ic_brightness_min;
			} else if (LockMode.FULL.equals(lockMode)) {
				imageResource = R.drawable.ic_brightness_max;
			} else {
				throw new IllegalArgumentException("Unexpected lock mode: "
						+ lockMode);
			}
			return imageResource;
		}
		
		private int getGlobalLockModeImageResource(String lockMode) {
			int imageResource;

			if (LockMode.DIM.equals(lockMode)) {
				imageResource = R.drawable.ic_brightness_min_global;
			} else if (LockMode.FULL.equals(lockMode)) {
				imageResource = R.drawable.ic_brightness_max_global;
			} else {
				throw new IllegalArgumentException("Unexpected global lock mode: "
						+ lockMode);
			}
			return imageResource;
		}
	}

	// This is the Adapter being used to display the list's data.
	private AppListAdapter displayAdapter;

	// Which apps are listed.
	private AppsDisplayMode displayMode;

	private PreferencesManager preferencesManager;

	/**
	 * The open action mode, or null; the check box listener, onLoadFinished and
	 * onDestroyActionMode read and reset it.
	 */
	private ActionMode mode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing arguments bundle falls back to ALL.
		preferencesManager = PreferencesManager.getInstance();
		displayMode = getArguments() != null ? (AppsDisplayMode) getArguments()
				.getSerializable(DISPLAY_MODE_ATTR) : AppsDisplayMode.ALL;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Give some text to display if there is no data.
		setEmptyText(getText(R.string.no_apps_msg));

		// Multiple choice mode is needed so setItemChecked can hold several positions for
		// getCheckedItemsCount to count.
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// The adapter type follows the display mode, and the cast in
		// KeepingScreenOnAppListActionMode.setLockMode relies on this.
		displayAdapter = isModeKeepingScreenOn() ? new KeepingScreenOnAppListAdapter(
				getActivity()) : new AppListAdapter(getActivity());
		setListAdapter(displayAdapter);

		// Start out with a progress indicator.
		setListShown(false);

		// Prepare the loader. Either re-connect with an existing one,
		// or start a new one.
		getLoaderManager().initLoader(0, Bundle.EMPTY, this);
	}

	@Override
	public Loader<List<AppEntry>> onCreateLoader(int id, Bundle args) {
		// This is called when a new Loader needs to be created. This
		// sample only has one Loader with no arguments, so it is simple.
		return new AppListLoader(getActivity(), displayMode);
	}

	/**
	 * setData replaces every entry with newly loaded ones, so AppEntry.selected starts false,
	 * while the ListView's checked positions are kept.
	 */
	@Override
	public void onLoadFinished(Loader<List<AppEntry>> loader,
			List<AppEntry> data) {
		// Set the new data in the displayAdapter.
		displayAdapter.setData(data);

		// The list should now be shown.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}

		// If the ListView still reports checked positions after the load, the action mode matching
		// the display mode is opened, or the open one is retitled and invalidated.
		int checkedItemsCount = getCheckedItemsCount();
		if (checkedItemsCount > 0) {
			if (mode == null) {
				mode = ((SherlockFragmentActivity) getActivity())
						.startActionMode(isModeKeepingScreenOn() ? new KeepingScreenOnAppListActionMode()
								: new AppListActionMode());
			}
			mode.setTitle(String.format(
					getResources().getString(R.string.selected_apps_counter),
					checkedItemsCount));
			mode.invalidate();
		}
		
	}

	@Override
	public void onLoaderReset(Loader<List<AppEntry>> loader) {
		// Clear the data in the displayAdapter.
		displayAdapter.setData(null);
	}

	/**
	 * Only true values are counted, because the array returned by getCheckedItemPositions can also
	 * hold unchecked positions stored as false.
	 */
	private int getCheckedItemsCount() {
		int count = 0;
		SparseBooleanArray checkedItemPositions = getListView()
				.getCheckedItemPositions();
		for (int i = 0; i < checkedItemPositions.size(); i++) {
			if (checkedItemPositions.valueAt(i)) {
				count++;
			}
		}
		return count;
	}

	private boolean isModeKeepingScreenOn() {
		return AppsDisplayMode.KEEPING_SCREEN_ON == displayMode;
	}
}
