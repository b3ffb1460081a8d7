/*
 * Collects static accessors for the device-management, telecom, peripheral, security, speech and
 * camera manager interfaces, plus a suite version number and a VoIP support flag. In the code
 * shown every manager accessor returns null, getSuiteVersionCode returns 0 and isSupportVoip
 * returns false. Callers can compile against these types, but they get no working manager and must
 * treat a null result as unavailable. The class keeps no state, and the calls need no particular
 * order.
 */
package com.vivo.enterprise;

import com.vivo.enterprise.admin.DeviceAccessibilityManager;
import com.vivo.enterprise.admin.DeviceAdminManager;
import com.vivo.enterprise.admin.DeviceInfoManager;
import com.vivo.enterprise.application.DeviceAppPermissionManager;
import com.vivo.enterprise.application.DeviceAppRunningManager;
import com.vivo.enterprise.application.DeviceApplicationManager;
import com.vivo.enterprise.application.DevicePackageManager;
import com.vivo.enterprise.asr.ASRManager;
import com.vivo.enterprise.multiApp.DeviceMultiAppManager;
import com.vivo.enterprise.network.DeviceApnManager;
import com.vivo.enterprise.network.DeviceNetworkManager;
import com.vivo.enterprise.network.DeviceVpnManager;
import com.vivo.enterprise.ocr.OCRManager;
import com.vivo.enterprise.operation.DeviceKeyEventManager;
import com.vivo.enterprise.operation.DeviceOperationManager;
import com.vivo.enterprise.peripheral.DeviceBluetoothManager;
import com.vivo.enterprise.peripheral.DevicePeripheralManager;
import com.vivo.enterprise.peripheral.DeviceUsbManager;
import com.vivo.enterprise.peripheral.DeviceWlanManager;
import com.vivo.enterprise.security.CameraManager;
import com.vivo.enterprise.security.DeviceSecurityManager;
import com.vivo.enterprise.security.DeviceVoIPRecordManager;
import com.vivo.enterprise.telecom.DeviceCallManager;
import com.vivo.enterprise.telecom.DeviceSmsManager;
import com.vivo.enterprise.telecom.DeviceTelecomManager;
import com.vivo.enterprise.telecom.IVRManager;
import com.vivo.enterprise.tts.TTSManager;
import com.vivo.enterprise.user.DeviceUserManager;

/**
 * Stub class for VivoEnterpriseFactory
 */
public final class VivoEnterpriseFactory {
    /**
     * Each manager getter below returns null instead of an instance. A chained call such as
     * getApplicationManager().setDefaultLauncherApp(...) therefore throws NullPointerException
     * unless the result is checked first.
     */
    public static DeviceApplicationManager getApplicationManager() { return null; }
    public static DeviceAppPermissionManager getAppPermissionManager() { return null; }
    public static DeviceAppRunningManager getAppRunningManager() { return null; }
    public static DevicePackageManager getPackageManager() { return null; }
    public static DeviceApnManager getApnManager() { return null; }
    public static DeviceNetworkManager getNetworkManager() { return null; }
    public static DeviceVpnManager getVpnManager() { return null; }
    public static DeviceKeyEventManager getKeyEventManager() { return null; }
    public static DeviceOperationManager getOperationManager() { return null; }
    public static DeviceBluetoothManager getBluetoothManager() { return null; }
    public static DevicePeripheralManager getPeripheralManager() { return null; }
    public static DeviceUsbManager getUsbManager() { return null; }
    public static DeviceWlanManager getWlanManager() { return null; }
    public static DeviceSecurityManager getSecurityManager() { return null; }
    public static DeviceCallManager getCallManager() { return null; }
    public static DeviceSmsManager getSmsManager() { return null; }
    public static DeviceTelecomManager getTelecomManager() { return null; }
    public static DeviceAdminManager getAdminManager() { return null; }
    public static DeviceAccessibilityManager getAccessibilityManager() { return null; }
    public static DeviceInfoManager getDeviceInfoManager() { return null; }
    public static DeviceUserManager getUserManager() { return null; }
    /**
     * The speech and OCR getters also return null, so a caller must null-check before reaching
     * initASR or any similar setup call.
     */
    public static ASRManager getASRManager() { return null; }
    public static TTSManager getTTSManager() { return null; }
    public static OCRManager getOCRManager() { return null; }
    public static DeviceMultiAppManager getMultiAppManager() { return null; }
    /**
     * Always returns 0, so a caller that requires a minimum suite version, such as at least 1,
     * always treats the feature as absent.
     */
    public static int getSuiteVersionCode() { return 0; }
    /**
     * Always false here, so a caller that gates getVoIPManager on this flag never reaches it.
     * Calling getVoIPManager directly still yields null.
     */
    public static boolean isSupportVoip() { return false; }
    public static DeviceVoIPRecordManager getVoIPManager() { return null; }
    public static IVRManager getIVRManager() { return null; }
    public static CameraManager getCameraManager() { return null; }
}
