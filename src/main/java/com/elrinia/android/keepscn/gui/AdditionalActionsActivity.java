/*
 * Lists extra actions as rows and turns a tap into the matching intent. Each action is an
 * AdditionalAction subclass that only fixes a code, an icon, a title and a summary resource. The
 * adapter inflates a custom row and fills it from those resources. onListItemClick compares the
 * tapped item's code with the five constants to choose what to launch. Rows appear in the order
 * passed to Arrays.asList in onCreate.
 */
package com.elrinia.android.keepscn.gui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.elrinia.android.keepscn.R;
import com.elrinia.android.keepscn.util.KeepScnUtils;

import java.util.Arrays;
import java.util.List;

public class AdditionalActionsActivity extends SherlockListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Shows the Up affordance; its tap arrives in onOptionsItemSelected as android.R.id.home.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setListAdapter(new AdditionalActionAdapter(this,
				Arrays.asList(new ShareAdditionalAction(),
						new RateAdditionalAction(), new MoreAppsAction(),
						new DonateAdditionalAction(), new AboutAdditionalAction())));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, MainActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity in the task to the front and
			// drops the activities above it, instead of stacking a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View v, int position,
			long id) {
		// The adapter's items are AdditionalAction objects, so the row at position casts back to
		// its action. Codes are compared with equals against the constants, and a code matching
		// none of them does nothing.
		AdditionalAction action = (AdditionalAction) listView
				.getItemAtPosition(position);

		if (AdditionalAction.SHARE_ACTION_CODE.equals(action.code)) {
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("plain/text");

			emailIntent
					.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));

			// The store URL fills the share body's format placeholder, and the result is parsed as
			// HTML before being put in the extra.
			String appUrl = KeepScnUtils.getAppGooglePlayStoreUrl(this);
			emailIntent.putExtra(
					Intent.EXTRA_TEXT,
					Html.fromHtml(String.format(getString(
							R.string.additional_actions__share_email_body),
							appUrl)));

			// The chooser lists every app that handles ACTION_SEND, rather than using a default
			// one.
			startActivity(Intent.createChooser(emailIntent,
					getString(R.string.additional_actions__share_chooser)));
		} else if (AdditionalAction.RATE_ACTION_CODE.equals(action.code)) {
			// If no app handles the market scheme, startActivity throws ActivityNotFoundException
			// and a long toast is shown instead.
			try {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + getPackageName())));
			} catch (ActivityNotFoundException e) {
				Toast.makeText(
						this,
						R.string.additional_actions__could_not_launch_market,
						Toast.LENGTH_LONG).show();

			}
		} else if (AdditionalAction.MORE_APPS_ACTION_CODE.equals(action.code)) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("https://play.google.com/store/search?q=pub:Sample Publisher")));
		} else if (AdditionalAction.DONATE_ACTION_CODE.equals(action.code)) {
			startActivity(new Intent().setClass(this, DonationActivity.class));
		} else if (AdditionalAction.ABOUT_ACTION_CODE.equals(action.code)) {
			startActivity(new Intent().setClass(this, AboutActivity.class));
		}
	}

	/**
	 * Fixed description of one row. code drives the dispatch in onListItemClick, and the three
	 * resource ids drive the row's icon and texts. Titles and summaries are resolved from
	 * resources each time a row is bound.
	 */
	private static class AdditionalAction {
		public static final String SHARE_ACTION_CODE = "SHARE";
		public static final String RATE_ACTION_CODE = "RATE";
		public static final String MORE_APPS_ACTION_CODE = "MORE_APPS";
		public static final String DONATE_ACTION_CODE = "DONATE";
		public static final String ABOUT_ACTION_CODE = "ABOUT";

		private final String code;
		private final int iconResourceId;
		private final int titleResourceId;
		private final int summaryResourceId;

		public AdditionalAction(String code, int iconResourceId,
				int titleResourceId, int summaryResourceId) {
			this.code = code;
			this.iconResourceId = iconResourceId;
			this.titleResourceId = titleResourceId;
			this.summaryResourceId = summaryResourceId;
		}

		public String getTitle(Context context) {
			return getString(context, titleResourceId);
		}

		/**
		 * Overridable; AboutAdditionalAction formats the result with the version name.
		 */
		public String getSummary(Context context) {
			return getString(context, summaryResourceId);
		}

		private String getString(Context context, int resourceId) {
			return context.getResources().getString(resourceId);
		}

	}

	/**
	 * Binds each action to the custom row layout. getView is overridden and inflates its own
	 * layout, so the simple_list_item_1 id passed to super is not used for these rows.
	 */
	private class AdditionalActionAdapter extends
			ArrayAdapter<AdditionalAction> {

		private final LayoutInflater inflater;

		public AdditionalActionAdapter(Context context,
				List<AdditionalAction> actions) {
			super(context, android.R.layout.simple_list_item_1, actions);
			this.inflater = (LayoutInflater) context
					.getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			// A recycled row is reused and rebound. Every row comes from the same layout, so any
			// convertView has the three child views initView looks up.
			if (convertView != null) {
				view = convertView;
			} else {
				view = createView(parent);
			}
			initView(view, position);
			return view;
		}

		private View createView(ViewGroup parent) {
			// attachToRoot is false because the ListView adds the row itself. parent is passed so
			// the layout params from the XML are applied.
			return inflater.inflate(R.layout.additional_action_list_item,
					parent, false);
		}

		private void initView(View view, int position) {
			AdditionalAction item = getItem(position);

			ImageView icon = (ImageView) view
					.findViewById(R.id.additionalActionIcon);
			icon.setImageResource(item.iconResourceId);

			TextView title = (TextView) view
					.findViewById(R.id.additionalActionTitle);
			title.setText(item.getTitle(AdditionalActionsActivity.this));

			TextView summary = (TextView) view
					.findViewById(R.id.additionalActionSummary);
			summary.setText(item.getSummary(AdditionalActionsActivity.this));
		}
	}

	private static class AboutAdditionalAction extends AdditionalAction {
		public AboutAdditionalAction() {
			super(AdditionalAction.ABOUT_ACTION_CODE, R.drawable.ic_info,
					R.string.additional_actions__about,
					R.string.additional_actions__about_summary);
		}

		@Override
		public String getSummary(Context context) {
			return String.format(super.getSummary(context),
					KeepScnUtils.getAppVersionName(context));
		}
	}

	/**
	 * Like the other subclasses here, this one only binds a code, an icon and two strings and adds
	 * no behaviour.
	 */
	private static class DonateAdditionalAction extends AdditionalAction {
		public DonateAdditionalAction() {
			super(AdditionalAction.DONATE_ACTION_CODE,
					R.drawable.ic_dollar,
					R.string.additional_actions__support,
					R.string.additional_actions__support_summary);
		}
	}

	private static class MoreAppsAction extends AdditionalAction {
		public MoreAppsAction() {
			super(AdditionalAction.MORE_APPS_ACTION_CODE,
					R.drawable.ic_google_play,
					R.string.additional_actions__more_apps,
					R.string.additional_actions__more_apps_summary);
		}
	}

	private static class RateAdditionalAction extends AdditionalAction {
		public RateAdditionalAction() {
			super(AdditionalAction.RATE_ACTION_CODE, R.drawable.ic_star,
					R.string.additional_actions__rate,
					R.string.additional_actions__rate_summary);
		}
	}

	private static class ShareAdditionalAction extends AdditionalAction {
		public ShareAdditionalAction() {
			super(AdditionalAction.SHARE_ACTION_CODE, R.drawable.ic_email,
					R.string.additional_actions__share,
					R.string.additional_actions__share_summary);
		}
	}
}
