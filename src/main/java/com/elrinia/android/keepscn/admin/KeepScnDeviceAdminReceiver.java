/*
 * Device-admin receiver that adds nothing to DeviceAdminReceiver's default behavior.
 */
package com.elrinia.android.keepscn.admin;

import android.app.admin.DeviceAdminReceiver;

public class KeepScnDeviceAdminReceiver extends DeviceAdminReceiver {
}
