/*
 * Declares the calls an admin component uses to inspect and control running apps: listing
 * processes, run and power data, force-stopping or killing packages, and lock-task setup. It also
 * keeps four package lists (disabled, persistent, recent-task content hidden and
 * launch-disallowed), each with add, delete, clear and get calls. Every method except
 * isLockTaskPermitted takes the admin ComponentName as its first argument.
 */
package com.vivo.enterprise.application;

import android.app.ActivityManager;
import android.content.ComponentName;

import java.util.List;

/**
 * Stub interface for DeviceAppRunningManager
 */
public interface DeviceAppRunningManager {
    List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(ComponentName admin);
    boolean forceStopPackage(ComponentName admin, List<String> packages);
    boolean killProcess(ComponentName admin, List<String> packages);
    List<String[]> getAppRunInfo(ComponentName admin);
    List<String[]> getAppPowerUsage(ComponentName admin);
    /**
     * Each list family follows one pattern: add and delete take a package list and return a
     * success flag, clear empties the list, and get returns its current entries.
     */
    boolean addDisabledAppList(ComponentName admin, List<String> packages);
    boolean deleteDisabledAppList(ComponentName admin, List<String> packages);
    boolean clearDisabledAppList(ComponentName admin);
    List<String> getDisabledAppList(ComponentName admin);
    boolean addPersistentAppList(ComponentName admin, List<String> packages);
    boolean deletePersistentAppList(ComponentName admin, List<String> packages);
    boolean clearPersistentAppList(ComponentName admin);
    List<String> getPersistentAppList(ComponentName admin);
    boolean startLockApp(ComponentName admin, boolean appPermission);
    boolean addRecentTaskHideContentAppList(ComponentName admin, List<String> packages);
    boolean deleteRecentTaskHideContentAppList(ComponentName admin, List<String> packages);
    boolean clearRecentTaskHideContentAppList(ComponentName admin);
    List<String> getRecentTaskHideContentAppList(ComponentName admin);
    boolean addDisallowedLaunchAppList(ComponentName admin, List<String> packages);
    boolean deleteDisallowedLaunchAppList(ComponentName admin, List<String> packages);
    boolean clearDisallowedLaunchAppList(ComponentName admin);
    List<String> getDisallowedLaunchAppList(ComponentName admin);
    boolean setAppEncryptionAndHidePolicy(ComponentName admin, int policy);
    int getAppEncryptionAndHidePolicy(ComponentName admin);
    /**
     * The lock-task package and feature setters return void, unlike most setters here, so a caller
     * learns the outcome only by reading it back with the matching getter.
     */
    void setLockTaskPackages(ComponentName admin, String[] packages);
    String[] getLockTaskPackages(ComponentName admin);
    /**
     * This is the only method without an admin argument; it is queried by package name alone.
     */
    boolean isLockTaskPermitted(String pkg);
    void setLockTaskFeatures(ComponentName admin, int flags);
    int getLockTaskFeatures(ComponentName admin);
    String getTopAppPackage(ComponentName admin);
    boolean setCustomSettingsMenu(ComponentName admin, List<String> menus);
    boolean addDisabledAppListEnhanced(ComponentName admin, List<String> packages);
    /**
     * The boolean passed here shares its name with startLockApp, which takes a separate boolean of
     * its own.
     */
    boolean clearBackgroundApps(ComponentName admin, boolean startLockApp);
    boolean setComponentEnabledSetting(ComponentName admin, List<ComponentName> components, int state);
}
