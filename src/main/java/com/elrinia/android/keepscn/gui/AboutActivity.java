/*
 * Shows the about screen. The about_text string resource is filled with the app's version name
 * through String.format and rendered as HTML, and the close button finishes the activity.
 */
package com.elrinia.android.keepscn.gui;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.elrinia.android.keepscn.R;
import com.elrinia.android.keepscn.util.KeepScnUtils;

public class AboutActivity extends SherlockActivity {

	private TextView aboutText;
	private Button closeButton;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.about);

		this.aboutText = (TextView) findViewById(R.id.aboutText);
		this.closeButton = (Button) findViewById(R.id.aboutCloseButton);

		// The link movement method lets taps on the HTML anchors open them; without it the links
		// would show but would not respond.
		aboutText.setMovementMethod(LinkMovementMethod.getInstance());
		aboutText.setText(Html.fromHtml(String.format(
				getString(R.string.about_text),
				KeepScnUtils.getAppVersionName(this))));

		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
