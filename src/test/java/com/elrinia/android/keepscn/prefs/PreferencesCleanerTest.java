/*
 * Removing a package must erase its per-app settings, but a removal that is part of a replace must
 * leave them. Both cases are tested by delivering the removal broadcast to the receivers declared
 * in the manifest.
 */
package com.elrinia.android.keepscn.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.elrinia.android.keepscn.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesCleanerTest {

	@Test
	public void uninstallForgetsAppButReplaceKeepsIt() throws Exception {
		TestSupport.restartApplication();
		PreferencesManager prefs = PreferencesManager.getInstance();
		prefs.setKeepScreenOn(true, "com.a");
		prefs.setLockMode(LockMode.DIM, "com.a");
		prefs.setLockCondition(LockCondition.LOCK_ALWAYS, "com.a");

		// A replace sends the same removal action with EXTRA_REPLACING set to true, and the app's
		// values must survive it.
		TestSupport.deliverToManifestReceivers(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.a"))
				.putExtra(Intent.EXTRA_REPLACING, true));
		assertTrue(prefs.isKeepScreenOn("com.a"));
		assertEquals(LockMode.DIM, prefs.getLockMode("com.a"));

		TestSupport.deliverToManifestReceivers(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.a")));
		// A plain removal leaves the app unconfigured, with no lock mode or lock condition.
		assertFalse(prefs.isAppConfigured("com.a"));
		assertNull(prefs.getLockMode("com.a"));
		assertNull(prefs.getLockCondition("com.a"));
	}
}
