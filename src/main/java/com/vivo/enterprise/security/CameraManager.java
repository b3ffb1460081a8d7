/*
 * Declares an administrator's camera controls. These are an int whitelist policy with its getter,
 * and a package-name whitelist changed by add, delete and clear and read back as a list. A photo
 * watermark profile is set and returned as a Bundle.
 */
package com.vivo.enterprise.security;

import android.content.ComponentName;
import android.os.Bundle;

import java.util.List;

public interface CameraManager {
    public boolean setCameraWhiteListPolicy(ComponentName admin, int policy);

    public int getCameraWhiteListPolicy(ComponentName admin);

    public boolean addCameraWhiteList(ComponentName admin, List<String> packageNames);

    public boolean deleteCameraWhiteList(ComponentName admin, List<String> packageNames);

    public boolean clearCameraWhiteList(ComponentName admin);

    public List<String> getCameraWhiteList(ComponentName admin);

    public boolean setPhotoWaterMarkProfile(ComponentName admin, Bundle profile);

    public Bundle getPhotoWaterMarkProfile(ComponentName admin);
}
