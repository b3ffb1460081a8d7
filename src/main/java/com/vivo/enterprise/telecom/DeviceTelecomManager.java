/*
 * Declares telephony controls for an admin. These cover number masking through a policy, a number
 * type and a permission policy, plus airplane mode, SIM slot policy, SIM PIN operations, and
 * answering or ending a call. Two package lists, a mask-permission whitelist and a
 * phone-number-mask app list, follow the same add, get, delete and clear pattern. Most PIN calls
 * take a slotId, and several return int codes rather than booleans.
 */
package com.vivo.enterprise.telecom;

import android.content.ComponentName;

import java.util.List;

public interface DeviceTelecomManager {
    public boolean setMaskPolicy(ComponentName admin, int policy);

    public int getMaskPolicy(ComponentName admin);

    public boolean setMaskNumberType(ComponentName admin, int type);

    public int getMaskNumberType(ComponentName admin);

    public boolean setAirplaneModePolicy(ComponentName admin, int policy);

    public int getAirplaneModePolicy(ComponentName admin);

    public boolean setMaskPermissionPolicy(ComponentName admin, int policy);

    public int getMaskPermissionPolicy(ComponentName admin);

    public boolean addAppMaskPermissionWhiteList(ComponentName admin, List<String> packageNames);

    public List<String> getAppMaskPermissionWhiteList(ComponentName admin);

    public boolean deleteAppMaskPermissionWhiteList(ComponentName admin, List<String> packageNames);

    public boolean clearAppMaskPermissionWhiteList(ComponentName admin);

    public boolean addPhoneNumberMaskAppsList(ComponentName admin, List<String> packageNames);

    public List<String> getPhoneNumberMaskAppsList(ComponentName admin);

    public boolean deletePhoneNumberMaskAppsList(ComponentName admin, List<String> packageNames);

    public boolean clearPhoneNumberMaskAppsList(ComponentName admin);

    /**
     * Returns an int code rather than a boolean, checking the given pin against the SIM in slotId.
     */
    public int checkSimPin(ComponentName admin, String pin, int slotId);

    /**
     * Like checkSimPin it returns an int code, and it needs the current pin before the new one is
     * applied.
     */
    public int changePinLock(ComponentName admin, String oldPin, String newPin, int slotId);

    public int setPinLock(ComponentName admin, boolean enable, String pin, int slotId);

    /**
     * getPinLockPolicy is overloaded: this form reads one slot, while the form below takes only
     * the admin.
     */
    public int getPinLockPolicy(ComponentName admin, int slotId);

    public boolean isPinLockClosed(ComponentName admin, int slotId);

    public boolean setSimSlotPolicy(ComponentName admin, int policy);

    public int getSimSlotPolicy(ComponentName admin);

    public int getPinLockPolicy(ComponentName admin);

    /**
     * setPinLockPolicy is overloaded. This form takes a pin, an int policy and a slot and returns
     * an int. The next takes old and new pins and a slot, the same parameters as changePinLock,
     * and returns a boolean.
     */
    public int setPinLockPolicy(ComponentName admin, String pin, int policy, int slotId);

    public boolean setPinLockPolicy(ComponentName admin, String oldPin, String newPin, int slotId);

    public boolean answerCall(ComponentName admin);

    public boolean endCall(ComponentName admin);
}
