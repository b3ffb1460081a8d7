/*
 * Declares device-wide settings control for an administrator, and every method takes the admin
 * ComponentName first. Most settings come in pairs: a setter taking an int policy and returning a
 * boolean, and a getter returning that int. Two setters, setAutoTimeOffPolicy and
 * setScreenCapturePolicy, return void, so they give no success flag. Other calls act on the device
 * directly: wallpapers from Bitmaps, language from a Locale, system time with a time zone string,
 * a screen capture returned as a Bitmap, and reboot, shutdown and wipe.
 */
package com.vivo.enterprise.operation;

import android.content.ComponentName;
import android.graphics.Bitmap;

import java.util.List;
import java.util.Locale;

public interface DeviceOperationManager {
    public boolean setClipboardPolicy(ComponentName admin, int policy);

    public int getClipboardPolicy(ComponentName admin);

    /**
     * Takes a float size rather than an int policy, unlike the policy setters around it.
     */
    public boolean setFontSize(ComponentName admin, float fontSize);

    /**
     * Sets the time and the time zone in one call, with the time as a long and the zone as a
     * String.
     */
    public boolean setSysTime(ComponentName admin, long time, String timeZone);

    public boolean setDataTimePolicy(ComponentName admin, int policy);

    public int getDataTimePolicy(ComponentName admin);

    /**
     * Returns void, so a failed call is not reported; read the setting back with
     * getAutoTimeOffPolicy.
     */
    public void setAutoTimeOffPolicy(ComponentName admin, int policy);

    public int getAutoTimeOffPolicy(ComponentName admin);

    /**
     * Desktop and lock wallpapers are set separately from Bitmaps, apart from the int wallpaper
     * policy pair below.
     */
    public boolean setDesktopWallpaper(ComponentName admin, Bitmap wallpaper);

    public boolean setLockWallpaper(ComponentName admin, Bitmap wallpaper);

    public boolean setConfigWallpaperPolicy(ComponentName admin, int policy);

    public int getConfigWallpaperPolicy(ComponentName admin);

    public boolean setLocalePolicy(ComponentName admin, int policy);

    public int getLocalePolicy(ComponentName admin);

    public boolean setSystemLanguage(ComponentName admin, Locale locale);

    public boolean setScreenTimeoutPolicy(ComponentName admin, int policy);

    public int getScreenTimeoutPolicy(ComponentName admin);

    public boolean setSleepModePolicy(ComponentName admin, int policy);

    public int getSleepModePolicy(ComponentName admin);

    public boolean setQuickLaunchAppPolicy(ComponentName admin, int policy);

    public int getQuickLaunchAppPolicy(ComponentName admin);

    public boolean setEyeProtectionPolicy(ComponentName admin, int policy);

    public int getEyeProtectionPolicy(ComponentName admin);

    public boolean setGlobalNotificationPolicy(ComponentName admin, int policy);

    public int getGlobalNotificationPolicy(ComponentName admin);

    /**
     * A per-app notification policy keyed by package name; getAppNotification must be given the
     * same name to read it back.
     */
    public boolean setAppNotification(ComponentName admin, String packageName, int policy);

    public int getAppNotification(ComponentName admin, String packageName);

    public boolean setBrightnessPolicy(ComponentName admin, int policy);

    public int getBrightnessPolicy(ComponentName admin);

    public boolean setWlanAutoUpdateAppPolicy(ComponentName admin, int policy);

    public int getWlanAutoUpdateAppPolicy(ComponentName admin);

    public boolean setFunGamePolicy(ComponentName admin, int policy);

    public int getFunGamePolicy(ComponentName admin);

    public boolean setMockLocationPolicy(ComponentName admin, int policy);

    public int getMockLocationPolicy(ComponentName admin);

    /**
     * Returns void like setAutoTimeOffPolicy, so getScreenCapturePolicy is the only way to confirm
     * the value.
     */
    public void setScreenCapturePolicy(ComponentName admin, int policy);

    public int getScreenCapturePolicy(ComponentName admin);

    public boolean formatSDCard(ComponentName admin);

    public boolean setFileSharePolicy(ComponentName admin, int policy);

    public int getFileSharePolicy(ComponentName admin);

    public boolean setResetNetworkPolicy(ComponentName admin, int policy);

    public int getResetNetworkPolicy(ComponentName admin);

    public boolean setSystemUpgradePolicy(ComponentName admin, int policy);

    public int getSystemUpgradePolicy(ComponentName admin);

    public boolean setAccountModifyPolicy(ComponentName admin, int policy);

    public int getAccountModifyPolicy(ComponentName admin);

    public boolean setDataSavingPolicy(ComponentName admin, int policy);

    public int getDataSavingPolicy(ComponentName admin);

    public boolean setPowerSavingPolicy(ComponentName admin, int policy);

    public int getPowerSavingPolicy(ComponentName admin);

    public Bitmap captureScreen(ComponentName admin);

    public boolean setNavigationBarMode(ComponentName admin, int mode);

    /**
     * The hide-notification list is edited with add and delete taking package lists, clear taking
     * only the admin, and get returning the list. The type policy is a separate int pair.
     */
    public boolean addHideNotificationAppList(ComponentName admin, List<String> packageNames);

    public List<String> getHideNotificationAppList(ComponentName admin);

    public boolean setHideNotificationTypePolicy(ComponentName admin, int policy);

    public int getHideNotificationTypePolicy(ComponentName admin);

    public boolean deleteHideNotificationAppList(ComponentName admin, List<String> packageNames);

    public boolean clearHideNotificationAppList(ComponentName admin);

    public List<String> getBrowserHistory(ComponentName admin);

    /**
     * Takes a boolean instead of an int policy, and getSrceenOnState reads the state back as a
     * boolean.
     */
    public boolean keepSrceenOn(ComponentName admin, boolean keepOn);

    public boolean getSrceenOnState(ComponentName admin);

    public boolean setMagazineLockPolicy(ComponentName admin, int policy);

    /**
     * The getters for this and the next two reset policies are declared further down, next to the
     * backup pair.
     */
    public boolean setFactoryResetPolicy(ComponentName admin, int policy);

    public boolean setHardFactoryResetPolicy(ComponentName admin, int policy);

    public boolean setRestoreAllSettingPolicy(ComponentName admin, int policy);

    /**
     * Takes an int engine identifier instead of a policy; getAntiVirusEngine returns the same kind
     * of value.
     */
    public boolean setAntiVirusEngine(ComponentName admin, int engine);

    public int getAntiVirusEngine(ComponentName admin);

    public boolean setBackupPolicy(ComponentName admin, int policy);

    public int getBackupPolicy(ComponentName admin);

    public int getFactoryResetPolicy(ComponentName admin);

    public int getHardFactoryResetPolicy(ComponentName admin);

    public int getRestoreAllSettingPolicy(ComponentName admin);

    public boolean setScreenRefreshRate(ComponentName admin, int refreshRate);

    public boolean setHolidayWallpaperPolicy(ComponentName admin, int policy);

    public int getHolidayWallpaperPolicy(ComponentName admin);

    /**
     * Reboot, shutdown and wipe all return void, so the interface reports no result for them.
     */
    public void reboot(ComponentName admin);

    public void shutDown(ComponentName admin);

    public void wipeData(ComponentName admin);
}
