/*
 * Entry point for showing a plain dialog. The builder passes the base DialogFragment as the class
 * to instantiate, so show() creates a dialog with no subclass hooks. Returning this from self()
 * lets the inherited setters chain with this builder type.
 */
package com.elrinia.android.keepscn.dialogs;

import android.content.Context;
import android.support.v4.app.FragmentManager;

public class AlertDialogFragment extends DialogFragment {

	public static AlertDialogFragmentBuilder builder(final Context context, final FragmentManager fragmentManager) {
		return new AlertDialogFragmentBuilder(context, fragmentManager);
	}

	public static class AlertDialogFragmentBuilder extends AbstractDialogFragmentBuilder<AlertDialogFragmentBuilder> {
		private AlertDialogFragmentBuilder(Context context, FragmentManager fragmentManager) {
			super(context, fragmentManager, DialogFragment.class);
		}

		@Override
		protected AlertDialogFragmentBuilder self() {
			return this;
		}
	}
}
