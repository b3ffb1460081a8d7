/*
 * Declares phone-call recording control for an admin: an auto-record policy, manual start and
 * stop, a directory path and an int audio format. Each setter returns a boolean and each getter
 * returns its own type; VivoAudioRecordManagerImpl implements it.
 */
package com.vivo.enterprise.security;

import android.content.ComponentName;

public interface DeviceAudioRecordManager {
    public boolean setPhoneCallAutoRecordPolicy(ComponentName admin, int policy);

    public int getPhoneCallAutoRecordPolicy(ComponentName admin);

    public boolean startPhoneCallRecord(ComponentName admin);

    public boolean stopPhoneCallRecord(ComponentName admin);

    public boolean setPhoneCallAutoRecordDir(ComponentName admin, String dirPath);

    public String getPhoneCallAutoRecordDir(ComponentName admin);

    public boolean setPhoneCallAutoRecordAudioFormat(ComponentName admin, int audioFormat);

    public int getPhoneCallAutoRecordAudioFormat(ComponentName admin);
}
