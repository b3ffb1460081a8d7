// Part of the vivo enterprise SDK stand-in for a vivo device this machine lacks.
package com.vivo.enterprise.security;

import android.content.ComponentName;
import android.os.Bundle;

/**
 * Watermark settings travel as a Bundle both ways: the setter takes one with the admin component,
 * and the getter returns one for it.
 */
public interface ScreenDisplayManager {
    public boolean setSystemWaterMark(ComponentName admin, Bundle bundle);

    public Bundle getSystemWaterMark(ComponentName admin);
}
