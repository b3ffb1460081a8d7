// Part of the vivo enterprise SDK stand-in for a vivo device this machine lacks.
package com.vivo.enterprise.application;

import android.content.ComponentName;

/**
 * The policy is one of Utils.PERMISSION_POLICY_PROMPT, _AUTO_GRANT or _AUTO_DENY.
 */
public interface DeviceAppPermissionManager {
    /**
     * Takes the admin component, the target package name and the int policy, and answers with a
     * boolean.
     */
    public boolean setAppPermissionPolicy(ComponentName admin, String packageName, int policy);
}
