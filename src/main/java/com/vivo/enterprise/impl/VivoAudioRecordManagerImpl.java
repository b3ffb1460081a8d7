/*
 * Provides one lazily created shared DeviceAudioRecordManager whose methods ignore their arguments
 * and return fixed values. Each setter and the start and stop calls return false, the directory
 * getter returns null, the policy getter returns 6 and the audio format getter returns 1. The
 * constructor is private, so getInstance is the only way to obtain it.
 */
package com.vivo.enterprise.impl;

import android.content.ComponentName;

import com.vivo.enterprise.security.DeviceAudioRecordManager;

public class VivoAudioRecordManagerImpl
implements DeviceAudioRecordManager {
    /**
     * Volatile, so a thread that sees a non-null value in the unlocked check also sees a fully
     * constructed object under double-checked locking.
     */
    private static volatile VivoAudioRecordManagerImpl sInstance;

    private VivoAudioRecordManagerImpl() {
    }

    public static VivoAudioRecordManagerImpl getInstance() {
        if (sInstance == null) {
            synchronized (VivoAudioRecordManagerImpl.class) {
                // Checked again inside the lock because another thread may have created the
                // instance between the first check and taking the monitor. Without this check two
                // instances could be built.
                if (sInstance == null) {
                    sInstance = new VivoAudioRecordManagerImpl();
                }
            }
        }
        return sInstance;
    }

    @Override
    public boolean setPhoneCallAutoRecordPolicy(ComponentName componentName, int policy) {
        return false;
    }

    @Override
    public int getPhoneCallAutoRecordPolicy(ComponentName componentName) {
        return 6;
    }

    @Override
    public boolean startPhoneCallRecord(ComponentName componentName) {
        return false;
    }

    @Override
    public boolean stopPhoneCallRecord(ComponentName componentName) {
        return false;
    }

    @Override
    public boolean setPhoneCallAutoRecordDir(ComponentName componentName, String dirPath) {
        return false;
    }

    @Override
    public String getPhoneCallAutoRecordDir(ComponentName componentName) {
        return null;
    }

    @Override
    public boolean setPhoneCallAutoRecordAudioFormat(ComponentName componentName, int audioFormat) {
        return false;
    }

    @Override
    public int getPhoneCallAutoRecordAudioFormat(ComponentName componentName) {
        return 1;
    }
}
