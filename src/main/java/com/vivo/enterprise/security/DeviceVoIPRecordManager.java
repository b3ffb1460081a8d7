/*
 * Declares VoIP auto-record settings for an admin, each as a boolean setter with a typed getter.
 * The settings are a mode, a policy, a directory path, an int audio format, and display policies
 * for the notification and the float window. A package-name list is kept with add, delete and
 * clear and read with getVoIPAutoRecordList. Unlike DeviceAudioRecordManager, it declares no
 * manual start or stop.
 */
package com.vivo.enterprise.security;

import android.content.ComponentName;

import java.util.List;

public interface DeviceVoIPRecordManager {
    /**
     * Mode and policy are two separate ints, each set and read on its own.
     */
    public boolean setVoIPAutoRecordMode(ComponentName admin, int mode);

    public int getVoIPAutoRecordMode(ComponentName admin);

    public boolean setVoIPAutoRecordPolicy(ComponentName admin, int policy);

    public int getVoIPAutoRecordPolicy(ComponentName admin);

    public boolean setVoIPAutoRecordDir(ComponentName admin, String dirPath);

    public String getVoIPAutoRecordDir(ComponentName admin);

    public boolean setVoIPAutoRecordAudioFormat(ComponentName admin, int audioFormat);

    public int getVoIPAutoRecordAudioFormat(ComponentName admin);

    /**
     * Notification and float-window display are separate policies, so each one needs its own
     * setter call.
     */
    public boolean setVoIPAutoRecordNotificationShowPolicy(ComponentName admin, int policy);

    public int getVoIPAutoRecordNotificationShowPolicy(ComponentName admin);

    public boolean setVoIPAutoRecordFloatWindowShowPolicy(ComponentName admin, int policy);

    public int getVoIPAutoRecordFloatWindowShowPolicy(ComponentName admin);

    /**
     * Add and delete take package lists, while clear takes only the admin.
     */
    public boolean addVoIPAutoRecordList(ComponentName admin, List<String> packageNames);

    public List<String> getVoIPAutoRecordList(ComponentName admin);

    public boolean deleteVoIPAutoRecordList(ComponentName admin, List<String> packageNames);

    public boolean clearVoIPAutoRecordList(ComponentName admin);
}
