/*
 * Declares admin calls that choose the default launcher, browser, email, SMS and input-method
 * apps, and that keep a list of apps disabled in the recent-task list. It also declares calls that
 * back up app files or app data. Each default-app setter takes a disableOthers flag and pairs with
 * a getter that returns the chosen ComponentName. The data-backup calls report through the nested
 * callback, and each has an overload that adds an includeData flag.
 */
package com.vivo.enterprise.application;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

/**
 * Stub interface for DeviceApplicationManager
 */
public interface DeviceApplicationManager {
    boolean setDefaultLauncherApp(ComponentName admin, ComponentName componentName, boolean disableOthers);
    ComponentName getDefaultLauncherApp(ComponentName admin);
    boolean setDefaultBrowserApp(ComponentName admin, ComponentName componentName, boolean disableOthers);
    ComponentName getDefaultBrowserApp(ComponentName admin);
    boolean setDefaultEmailApp(ComponentName admin, ComponentName componentName, boolean disableOthers);
    ComponentName getDefaultEmailApp(ComponentName admin);
    boolean setDefaultSmsApp(ComponentName admin, ComponentName componentName, boolean disableOthers);
    ComponentName getDefaultSmsApp(ComponentName admin);
    boolean setDefaultInputMethodApp(ComponentName admin, ComponentName componentName, boolean disableOthers);
    ComponentName getDefaultInputMethodApp(ComponentName admin);
    boolean addApplicationDisabledInRecentTaskList(ComponentName admin, List<String> packages);
    boolean deleteApplicationDisabledInRecentTaskList(ComponentName admin, List<String> packages);
    boolean clearApplicationDisabledInRecentTaskList(ComponentName admin);
    List<String> getApplicationDisabledInRecentTaskList(ComponentName admin);
    /**
     * Only the two file-backup overloads take a Context in addition to the admin. The second
     * overload adds an isCover flag.
     */
    boolean backupAppFiles(Context context, ComponentName admin, String packageName, String sourceDir, String targetDir, int flag);
    boolean backupAppFiles(Context context, ComponentName admin, String packageName, String sourceDir, String targetDir, boolean isCover, int flag);
    /**
     * These overloads follow the backupAppFiles pair: one has no isCover argument and one has it,
     * and both return a long for the named target file.
     */
    long getBackupAppFileAttr(ComponentName admin, String packageName, String targetFile);
    long getBackupAppFileAttr(ComponentName admin, String packageName, String targetFile, boolean isCover);
    /**
     * Unlike backupAppFiles, this call takes an array of paths and a password and reports progress
     * asynchronously through the callback.
     */
    boolean backAppData(ComponentName admin, String packageName, String[] paths, String password, PackageBackupRestoreCallback callback);
    boolean backAppData(ComponentName admin, String packageName, boolean includeData, String[] paths, String password, PackageBackupRestoreCallback callback);
    boolean backAppExternalData(ComponentName admin, String packageName, String[] paths, String password, PackageBackupRestoreCallback callback);
    boolean backAppExternalData(ComponentName admin, String packageName, boolean includeData, String[] paths, String password, PackageBackupRestoreCallback callback);
    
    /**
     * Every callback method carries the jobId of its backup. onStart gives the total size,
     * onProgress gives the finished count together with total and finished sizes, onError gives an
     * error code and type, and onEnd gives the result.
     */
    interface PackageBackupRestoreCallback {
        void onStart(String jobId, int totalSize);
        void onError(String jobId, int errorCode, int errorType);
        void onProgress(String jobId, int finishedCount, long totalSize, long finishedSize);
        void onEnd(String jobId, int result);
    }
}
