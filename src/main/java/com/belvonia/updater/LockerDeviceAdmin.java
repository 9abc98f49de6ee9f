package com.belvonia.updater;

import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;

/** Device admin that guards this app against removal. */
public class LockerDeviceAdmin extends DeviceAdminReceiver {

    static ComponentName component(Context c) {
        return new ComponentName(c, LockerDeviceAdmin.class);
    }
}
