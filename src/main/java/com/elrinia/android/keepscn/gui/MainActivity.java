/*
 * Runs the main screen. Its buttons open the settings, help and additional-actions screens, and a
 * toggle starts or stops the apps monitoring service. The toggle is synced from the real service
 * state on create and resume, and while the screen is resumed a receiver follows the service's
 * started and stopped broadcasts. That receiver is registered in onResume and unregistered in
 * onPause, so the two calls must stay paired. Each resume also asks the home-screen widgets to
 * refresh and may show a one-time dialog whose positive button opens the Screen Manager page on
 * Google Play.
 */
package com.elrinia.android.keepscn.gui;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elrinia.android.keepscn.R;
import com.elrinia.android.keepscn.dialogs.AlertDialogFragment;
import com.elrinia.android.keepscn.dialogs.DialogFragment;
import com.elrinia.android.keepscn.prefs.PreferencesManager;
import com.elrinia.android.keepscn.service.AppsMonitoringService;
import com.elrinia.android.keepscn.util.KeepScnUtils;
import com.elrinia.android.keepscn.widget.KeepScreenWidgetProvider;
import com.elrinia.android.util.PackageUtils;

public class MainActivity extends FragmentActivity implements DialogFragment.DialogFragmentListener {
	/**
	 * This request code marks the Screen Manager dialog, so onButtonClicked can tell its result
	 * apart.
	 */
	private static final int SHOW_SCREEN_MANAGER_RQ = 100;
	/**
	 * A single instance is kept so that the receiver unregistered in onPause is the same object
	 * registered in onResume.
	 */
	private final BroadcastReceiver appsMonSvcToggleButtonUpdater = new AppsMonSvcToggleButtonUpdater();

	private ToggleButton appsMonSvcToggleButton;

	public void onSettingsClicked(final View view) {
		startActivity(new Intent().setClass(this, PreferencesActivity.class));
	}

	public void onHelpClicked(final View view) {
		startActivity(new Intent().setClass(this, HelpActivity.class));
	}

	public void onMoreActionsClicked(final View view) {
		startActivity(new Intent().setClass(this, AdditionalActionsActivity.class));
	}

	public void onToggleAppsMonServiceClicked(final View view) {
		final ToggleButton toggle = (ToggleButton) view;
		final boolean appsMonServiceRunning = KeepScnUtils.isAppsMonServiceRunning(this);

		// The toggle's new checked state is compared with whether the service is actually running.
		// The service is started or stopped only when the two differ, so a click that already
		// matches the service state does nothing.
		if (toggle.isChecked() && (!appsMonServiceRunning)) {
			startService(new Intent(this, AppsMonitoringService.class));
		} else if ((!toggle.isChecked()) && appsMonServiceRunning) {
			stopService(new Intent(this, AppsMonitoringService.class));
		}
	}

	public BroadcastReceiver getAppsMonSvcToggleButtonUpdater() {
		return appsMonSvcToggleButtonUpdater;
	}

	@Override
	public void onButtonClicked(DialogFragment dialog, int requestCode, int button) {
		// Only the positive button of the Screen Manager dialog opens the store page, and all
		// other button results are ignored.
		if (SHOW_SCREEN_MANAGER_RQ == requestCode && DialogFragment.isPositiveButton(button)) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PackageUtils.getPlayStoreUrl("com.elrinia.android.screenmanager"))));
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.main);

		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_launcher);

		final TextView lollipopWarning = (TextView) findViewById(R.id.android_lollipop_warning);
		// The warning is made visible only on API level 21 and above. On other levels it keeps the
		// visibility set in the layout.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			lollipopWarning.setVisibility(View.VISIBLE);
		}

		appsMonSvcToggleButton = (ToggleButton) findViewById(R.id.appsMonSvcToggleButton);

		updateWidgetState();
		updateAppsMonSvcToggleButtonState();
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateWidgetState();
		updateAppsMonSvcToggleButtonState();

		final IntentFilter filter = new IntentFilter();
		filter.addAction(AppsMonitoringService.SERVICE_STARTED_BROADCAST_ACTION);
		filter.addAction(AppsMonitoringService.SERVICE_STOPPED_BROADCAST_ACTION);
		// Registration happens on each resume so that the toggle follows service changes only
		// while the screen is visible.
		registerReceiver(appsMonSvcToggleButtonUpdater, filter);

		if (KeepScnUtils.needToShowSmAd(this)) {
			AlertDialogFragment.builder(this, getSupportFragmentManager()).setTitle(R.string.app_name)
			                   .setMessage(R.string.sm_ad_dialog_text)
			                   .setRequestCode(SHOW_SCREEN_MANAGER_RQ)
			                   .setPositiveButtonText("Google Play")
			                   .setNegativeButtonText(android.R.string.cancel)
			                   .show();

			// The dialog is marked as shown right after it is displayed, whichever button the user
			// later picks.
			PreferencesManager.getInstance().setSmAdvertisementDialogShown(true);
		}
	}

	@Override
	protected void onPause() {
		// The receiver is unregistered on every pause to balance the registration in onResume.
		unregisterReceiver(appsMonSvcToggleButtonUpdater);
		super.onPause();
	}

	private void updateWidgetState() {
		final Intent intent = new Intent(this, KeepScreenWidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		// The IDs of all placed widgets for this provider are sent with the update action, so the
		// provider refreshes each of them.
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
		        AppWidgetManager.getInstance(this)
		                        .getAppWidgetIds(new ComponentName(this, KeepScreenWidgetProvider.class)));
		sendBroadcast(intent);
	}

	private void updateAppsMonSvcToggleButtonState() {
		appsMonSvcToggleButton.setChecked(KeepScnUtils.isAppsMonServiceRunning(this));
	}

	private class AppsMonSvcToggleButtonUpdater extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// The toggle is changed only when its state differs from the broadcast, so a state the
			// user has already set by clicking is left as it is.
			if (AppsMonitoringService.SERVICE_STARTED_BROADCAST_ACTION.equals(action)) {
				if (!appsMonSvcToggleButton.isChecked()) {
					appsMonSvcToggleButton.setChecked(true);
				}
			} else if (AppsMonitoringService.SERVICE_STOPPED_BROADCAST_ACTION.equals(action)) {
				if (appsMonSvcToggleButton.isChecked()) {
					appsMonSvcToggleButton.setChecked(false);
				}
			}
		}
	}
}
