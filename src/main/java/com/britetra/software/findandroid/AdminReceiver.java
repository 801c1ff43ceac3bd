package com.britetra.software.findandroid;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin that RegisterDeviceActivity.requestAdmin asks the system to enable; its
 * policies are in res/xml/device_admin.xml.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
