// Part of the vivo enterprise SDK stand-in for a vivo device this machine lacks.
package com.vivo.enterprise.admin;

import android.content.ComponentName;

/**
 * Pairs a setter that takes an admin ComponentName and a flag with a getter that returns a
 * ComponentName.
 */
public interface DeviceAdminManager {
    public boolean setVivoAdmin(ComponentName admin, boolean enable);

    public ComponentName getVivoAdmin();
}
