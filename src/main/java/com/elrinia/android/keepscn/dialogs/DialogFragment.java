/*
 * Configurable alert dialog that reports its button clicks. A builder stores the title, icon,
 * message or layout, button texts, request code and extra data in an argument Bundle, and show()
 * instantiates the fragment class by name with those arguments. onActivityCreated resolves the
 * request code, and onCreateDialog reads the arguments back into an AlertDialog. When the dialog
 * is shown, the button handlers are replaced so that each click goes to the listener, which is the
 * target fragment or else the activity. The positive button first passes validateInput. Subclasses
 * plug in through onBindDialogView, onBuildDialog and validateInput.
 */
package com.elrinia.android.keepscn.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.SpannedString;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.Serializable;

public class DialogFragment extends android.support.v4.app.DialogFragment {
	/**
	 * These keys are written in createArguments and read by the private getters below, so the two
	 * sides must stay in step.
	 */
	private static final String MESSAGE_ARG = "Message";
	private static final String ICON_ARG = "Icon";
	private static final String TITLE_ARG = "Title";
	private static final String VIEW_LAYOUT_RES_ID_ARG = "ViewLayoutResId";
	private static final String POSITIVE_BUTTON_TEXT_ARG = "PositiveButtonText";
	private static final String NEUTRAL_BUTTON_TEXT_ARG = "NeutralButtonText";
	private static final String NEGATIVE_BUTTON_TEXT_ARG = "NegativeButtonText";
	private static final String REQUEST_CODE_ARG = "RequestCode";

	/**
	 * Helpers for the buttonId passed to DialogFragmentListener.onButtonClicked.
	 */
	public static boolean isPositiveButton(int buttonId) {
		return DialogInterface.BUTTON_POSITIVE == buttonId;
	}

	public static boolean isNeutralButton(int buttonId) {
		return DialogInterface.BUTTON_NEUTRAL == buttonId;
	}

	public static boolean isNegativeButton(int buttonId) {
		return DialogInterface.BUTTON_NEGATIVE == buttonId;
	}

	/**
	 * Set in onActivityCreated and passed back to the listener on every button click.
	 */
	private int requestCode;

	/**
	 * Reads values stored with setAdditionalData, which share the argument Bundle. An extra key
	 * equal to one of the key constants above is overwritten by the builder's own value.
	 */
	public Serializable getSerializable(String key) {
		return getArguments().getSerializable(key);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Fragment targetFragment = getTargetFragment();
		// With a target fragment, the code comes from setTargetFragment; otherwise it comes from
		// the arguments and falls back to 0.
		if (targetFragment != null) {
			requestCode = getTargetRequestCode();
		} else {
			requestCode = getArguments().getInt(REQUEST_CODE_ARG, AbstractDialogFragmentBuilder.DEFAULT_REQUEST_CODE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		Integer iconId = getIconId();
		// The icon is stored as a Serializable Integer, so null means none was set.
		if (iconId != null) {
			builder.setIcon(iconId);
		}

		String title = getTitle();
		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}

		// A message takes precedence: when both a message and a layout are set, the layout is
		// never inflated.
		CharSequence message = getMessage();
		if (message != null) {
			builder.setMessage(message);
		} else if (getViewLayoutResId() != null) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View view = inflater.inflate(getViewLayoutResId(), null);
			// Subclasses fill the inflated view before it is attached to the builder.
			onBindDialogView(view);
			builder.setView(view);
		}

		String positiveButtonText = getPositiveButtonText();
		if (positiveButtonText != null) {
			// The null listeners are placeholders. The real handlers are installed in onShow,
			// because the builder's own listeners dismiss the dialog automatically, which would
			// skip validation.
			builder.setPositiveButton(positiveButtonText, null);
		}

		String neutralButtonText = getNeutralButtonText();
		if (neutralButtonText != null) {
			builder.setNeutralButton(neutralButtonText, null);
		}

		String negativeButtonText = getNegativeButtonText();
		if (negativeButtonText != null) {
			builder.setNegativeButton(negativeButtonText, null);
		}

		// Runs after the standard parts are set, so a subclass can override or add to them.
		onBuildDialog(builder);

		final AlertDialog dialog = builder.create();

		// Read once at creation and used when the dialog is shown.
		final Point displaySize = getDisplaySize(getActivity());

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				final AlertDialog alertDialog = (AlertDialog) dialog;
				final View view = alertDialog.getWindow().getDecorView().findViewById(android.R.id.content);
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
				layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
				// The width is four fifths of the shorter screen side, so it stays the same in
				// both orientations; for a 1080×1920 display this is 1080*4/5 = 864.
				layoutParams.width = Math.min(displaySize.x, displaySize.y) * 4 / 5;
				view.setLayoutParams(layoutParams);

				// The negative and neutral buttons notify the listener and always dismiss.
				alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DialogFragmentListener listener = getDialogListener();
						if (listener != null) {
							listener.onButtonClicked(DialogFragment.this, requestCode, AlertDialog.BUTTON_NEGATIVE);
						}
						dialog.dismiss();
					}
				});

				alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DialogFragmentListener listener = getDialogListener();
						if (listener != null) {
							listener.onButtonClicked(DialogFragment.this, requestCode, AlertDialog.BUTTON_NEUTRAL);
						}
						dialog.dismiss();
					}
				});

				alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The positive button dismisses only when validation passes; otherwise the
						// dialog stays open with the error shown.
						if (onPositiveButtonClicked()) {
							DialogFragmentListener listener = getDialogListener();
							if (listener != null) {
								listener.onButtonClicked(DialogFragment.this, requestCode, AlertDialog.BUTTON_POSITIVE);
							}
							dialog.dismiss();
						}
					}
				});
			}
		});

		return dialog;
	}

	/**
	 * Returns false after marking the error, which keeps the dialog open.
	 */
	protected boolean onPositiveButtonClicked() {
		ValidationError validationError = validateInput();

		if (validationError != null) {
			onValidationError(validationError);
			return false;
		}

		return true;
	}

	/**
	 * By default there is no validation, so the positive button always succeeds.
	 */
	protected ValidationError validateInput() {
		return null;
	}

	protected void onValidationError(final ValidationError validationError) {
		// The error view is looked up in the dialog window and must be a TextView (an EditText
		// qualifies), or an IllegalStateException is thrown.
		View v = getDialog().getWindow().getDecorView().findViewById(validationError.getErrorViewId());
		if (!(v instanceof TextView)) {
			throw new IllegalStateException("Error view must be instance of TextView.");
		}

		TextView view = (TextView) v;
		// Focus is moved first so the error popup appears on the field being marked.
		view.requestFocusFromTouch();
		view.setError(validationError.getErrorMessage());
	}

	protected void onBindDialogView(final View view) {
	}

	protected void onBuildDialog(final AlertDialog.Builder builder) {
	}

	private Integer getIconId() {
		return (Integer) getArguments().getSerializable(ICON_ARG);
	}

	private String getTitle() {
		return getArguments().getString(TITLE_ARG);
	}

	private CharSequence getMessage() {
		return getArguments().getCharSequence(MESSAGE_ARG);
	}

	private Integer getViewLayoutResId() {
		return (Integer) getArguments().getSerializable(VIEW_LAYOUT_RES_ID_ARG);
	}

	private String getPositiveButtonText() {
		return getArguments().getString(POSITIVE_BUTTON_TEXT_ARG);
	}

	private String getNeutralButtonText() {
		return getArguments().getString(NEUTRAL_BUTTON_TEXT_ARG);
	}

	private String getNegativeButtonText() {
		return getArguments().getString(NEGATIVE_BUTTON_TEXT_ARG);
	}

	@SuppressWarnings("deprecation")
	private Point getDisplaySize(final Context context) {
		Point size = new Point();
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		size.set(display.getWidth(), display.getHeight());
		return size;
	}

	/**
	 * When a target fragment is set, only that fragment is considered, even if it is not a
	 * listener and the activity is. Returns null when neither the fragment nor the activity is a
	 * listener, and clicks are then not reported.
	 */
	private DialogFragmentListener getDialogListener() {
		Fragment targetFragment = getTargetFragment();
		if (targetFragment != null) {
			if (targetFragment instanceof DialogFragmentListener) {
				return (DialogFragmentListener) targetFragment;
			}
		} else if (getActivity() instanceof DialogFragmentListener) {
			return (DialogFragmentListener) getActivity();
		}
		return null;
	}

	/**
	 * Self-typed builder: B is the concrete subclass, so every setter returns that type through
	 * self().
	 */
	public abstract static class AbstractDialogFragmentBuilder<B extends AbstractDialogFragmentBuilder<B>> {
		private static final String DEFAULT_TAG = "DialogFragment";
		private static final int DEFAULT_REQUEST_CODE = 0;

		protected final Context context;
		protected final FragmentManager fragmentManager;
		protected final Class<? extends DialogFragment> fClass;

		/**
		 * Used as the fragment transaction tag in show().
		 */
		protected String tag = DEFAULT_TAG;

		protected Integer iconId;
		protected String title;
		protected CharSequence message;
		protected String positiveButtonText;
		protected String neutralButtonText;
		protected String negativeButtonText;

		protected Fragment targetFragment;
		protected int requestCode = DEFAULT_REQUEST_CODE;
		protected Integer viewLayoutResId;
		/**
		 * Copied into the arguments before the builder's own keys.
		 */
		protected final Bundle additionalData = new Bundle();

		protected AbstractDialogFragmentBuilder(Context context, FragmentManager fragmentManager, Class<? extends DialogFragment> fClass) {
			this.context = context;
			this.fragmentManager = fragmentManager;
			this.fClass = fClass;
		}

		public B setTag(String tag) {
			this.tag = tag;
			return self();
		}

		public B setIcon(int iconId) {
			this.iconId = iconId;
			return self();
		}

		public B setTitle(String title) {
			this.title = title;
			return self();
		}

		public B setTitle(int titleResId) {
			return setTitle(context.getString(titleResId));
		}

		public B setMessage(CharSequence message) {
			this.message = message;
			return self();
		}

		public B setMessage(int messageResId) {
			return setMessage(context.getText(messageResId));
		}

		public B setMessage(int resourceId, Object... formatArgs) {
			// The resource text is turned into HTML to keep its styling, formatted, and parsed
			// back into styled text. Format arguments are therefore read as HTML after
			// substitution.
			return setMessage(Html.fromHtml(String.format(Html.toHtml(new SpannedString(context.getText(resourceId))), formatArgs)));
		}

		public B setViewLayoutResId(Integer viewLayoutResId) {
			this.viewLayoutResId = viewLayoutResId;
			return self();
		}

		public B setPositiveButtonText(String positiveButtonText) {
			this.positiveButtonText = positiveButtonText;
			return self();
		}

		public B setPositiveButtonText(int positiveButtonTextResId) {
			return setPositiveButtonText(context.getString(positiveButtonTextResId));
		}

		public B setNeutralButtonText(String neutralButtonText) {
			this.neutralButtonText = neutralButtonText;
			return self();
		}

		public B setNeutralButtonText(int neutralButtonTextResId) {
			return setNeutralButtonText(context.getString(neutralButtonTextResId));
		}

		public B setNegativeButtonText(String negativeButtonText) {
			this.negativeButtonText = negativeButtonText;
			return self();
		}

		public B setNegativeButtonText(int negativeButtonTextResId) {
			return setNegativeButtonText(context.getString(negativeButtonTextResId));
		}

		public B setRequestCode(int requestCode) {
			this.requestCode = requestCode;
			return self();
		}

		public B setTargetFragment(Fragment targetFragment, int requestCode) {
			this.targetFragment = targetFragment;
			this.requestCode = requestCode;
			return self();
		}

		public B setAdditionalData(String key, Serializable data) {
			additionalData.putSerializable(key, data);
			return self();
		}

		public DialogFragment show() {
			Bundle args = createArguments();
			// Fragment.instantiate needs fClass to have a public no-argument constructor.
			DialogFragment fragment = (DialogFragment) Fragment.instantiate(context, fClass.getName(), args);
			// Only one of two routes carries the request code: setTargetFragment when a target is
			// set, or the argument Bundle that onActivityCreated reads.
			if (targetFragment != null) {
				fragment.setTargetFragment(targetFragment, requestCode);
			} else {
				args.putInt(REQUEST_CODE_ARG, requestCode);
			}
			fragment.show(fragmentManager, tag);

			return fragment;
		}

		/**
		 * Protected so that subclass builders can add their own arguments to the Bundle.
		 */
		protected Bundle createArguments() {
			Bundle args = new Bundle();
			args.putAll(additionalData);
			args.putString(TITLE_ARG, title);
			args.putSerializable(ICON_ARG, iconId);
			args.putCharSequence(MESSAGE_ARG, message);
			args.putString(POSITIVE_BUTTON_TEXT_ARG, positiveButtonText);
			args.putString(NEUTRAL_BUTTON_TEXT_ARG, neutralButtonText);
			args.putString(NEGATIVE_BUTTON_TEXT_ARG, negativeButtonText);
			args.putSerializable(VIEW_LAYOUT_RES_ID_ARG, viewLayoutResId);

			return args;
		}

		protected abstract B self();
	}

	/**
	 * Implemented by the target fragment or the hosting activity. buttonId is one of the
	 * DialogInterface BUTTON_* constants.
	 */
	public interface DialogFragmentListener {
		void onButtonClicked(DialogFragment dialog, int requestCode, int buttonId);
	}

	/**
	 * Pairs the id of the field to mark with the message shown on it by onValidationError.
	 */
	protected static class ValidationError {
		private final int errorViewId;
		private final String errorMessage;

		public ValidationError(int errorViewId, String errorMessage) {
			this.errorViewId = errorViewId;
			this.errorMessage = errorMessage;
		}

		public int getErrorViewId() {
			return errorViewId;
		}

		public String getErrorMessage() {
			return errorMessage;
		}
	}
}
