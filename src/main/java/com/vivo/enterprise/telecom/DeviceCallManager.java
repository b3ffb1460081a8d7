/*
 * Declares call controls for an admin: a per-SIM-slot call policy, call limits by type, and
 * recording, forwarding and multi-call policies. It also holds black and white number lists of
 * TelecomNumRestrictionInfo entries. The two forwarding-strategy calls return void and take a
 * CallForwardCallback, whose onSetCallback and onGetCallback carry the outcome.
 */
package com.vivo.enterprise.telecom;

import android.content.ComponentName;

import com.vivo.enterprise.utils.TelecomNumRestrictionInfo;

import java.util.List;

public interface DeviceCallManager {
    /**
     * Keyed by slotId, so each slot's policy is set and read separately with the same slot number.
     */
    public boolean setPhoneCallSimPolicy(ComponentName admin, int slotId, int policy);

    public int getPhoneCallSimPolicy(ComponentName admin, int slotId);

    /**
     * Limits are keyed by type; getPhoneCallLimit must be given the same type to read a value
     * back.
     */
    public boolean setPhoneCallLimit(ComponentName admin, int type, int limit);

    public int getPhoneCallLimit(ComponentName admin, int type);

    public boolean setCallRecordPolicy(ComponentName admin, int policy);

    public int getCallRecordPolicy(ComponentName admin);

    public boolean setForwardCallPolicy(ComponentName admin, int policy);

    public int getForwardCallPolicy(ComponentName admin);

    /**
     * enable, reason, number and delay match the fields that onGetCallback reports, so a read can
     * be compared with what was set.
     */
    public void setCallForwardingStrategy(ComponentName admin, int slotId, boolean enable, int reason, String number, int delay, CallForwardCallback callback);

    /**
     * The reason selects which forwarding rule to query on the slot; the answer arrives in the
     * callback, not as a return value.
     */
    public void getCallForwardingStrategy(ComponentName admin, int slotId, int reason, CallForwardCallback callback);

    public boolean setMutliCallPolicy(ComponentName admin, int policy);

    public int getMutliCallPolicy(ComponentName admin);

    public boolean setCallBlackWhitePolicy(ComponentName admin, int policy);

    public int getCallBlackWhitePolicy(ComponentName admin);

    /**
     * The black and white lists have the same shape: add and delete take lists of
     * TelecomNumRestrictionInfo, clear takes only the admin, and get returns the list.
     */
    public boolean addCallBlackList(ComponentName admin, List<TelecomNumRestrictionInfo> infos);

    public List<TelecomNumRestrictionInfo> getCallBlackList(ComponentName admin);

    public boolean deleteCallBlackList(ComponentName admin, List<TelecomNumRestrictionInfo> infos);

    public boolean clearCallBlackList(ComponentName admin);

    public boolean addCallWhiteList(ComponentName admin, List<TelecomNumRestrictionInfo> infos);

    public List<TelecomNumRestrictionInfo> getCallWhiteList(ComponentName admin);

    public boolean deleteCallWhiteList(ComponentName admin, List<TelecomNumRestrictionInfo> infos);

    public boolean clearCallWhiteList(ComponentName admin);
}
