/*
 * Reports call-forwarding outcomes: an int result after setting, or the queried enabled state,
 * reason, number, delay and result.
 */
package com.vivo.enterprise.telecom;

public interface CallForwardCallback {
    public void onSetCallback(int result);

    public void onGetCallback(boolean enabled, int reason, String number, int delay, int result);
}
