/*
 * Keeps one shared ScreenDisplayManager, created on first use through double-checked locking on
 * the class. Its watermark calls return fixed results: setSystemWaterMark always returns false and
 * getSystemWaterMark always returns null, whatever admin or bundle is passed.
 */
package com.vivo.enterprise.impl;

import android.content.ComponentName;
import android.os.Bundle;

import com.vivo.enterprise.security.ScreenDisplayManager;

public class VivoScreenDisplayManagerImpl
implements ScreenDisplayManager {
    private static volatile VivoScreenDisplayManagerImpl sInstance;

    private VivoScreenDisplayManagerImpl() {
    }

    public static VivoScreenDisplayManagerImpl getInstance() {
        if (sInstance == null) {
            synchronized (VivoScreenDisplayManagerImpl.class) {
                // The second null check under the lock stops a racing thread from replacing an
                // instance another thread has just created.
                if (sInstance == null) {
                    sInstance = new VivoScreenDisplayManagerImpl();
                }
            }
        }
        return sInstance;
    }

    @Override
    public boolean setSystemWaterMark(ComponentName componentName, Bundle bundle) {
        return false;
    }

    @Override
    public Bundle getSystemWaterMark(ComponentName componentName) {
        return null;
    }
}
