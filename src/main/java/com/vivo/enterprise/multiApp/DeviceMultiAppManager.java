/*
 * Declares three boolean operations keyed by a package name, for installing, uninstalling and
 * querying multi-app packages, each taking the admin ComponentName first.
 */
package com.vivo.enterprise.multiApp;

import android.content.ComponentName;

public interface DeviceMultiAppManager {
    public boolean installMultiAppPackage(ComponentName admin, String packageName);

    public boolean uninstallMultiAppPackage(ComponentName admin, String packageName);

    public boolean isMultiAppExited(ComponentName admin, String packageName);
}
