/*
 * Single callback carrying an int code with a String of digits.
 */
package com.vivo.enterprise.telecom;

public interface DTMFCallback {
    public void onCallback(int code, String digits);
}
