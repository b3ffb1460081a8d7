// Part of the vivo enterprise SDK stand-in for a vivo device this machine lacks.
package com.vivo.enterprise.asr;

/**
 * Four callbacks; the resJson handed to onResult is what parseAsrText reads into text or null.
 */
public interface AsrCallback {
    void onResult(int resType, String resJson);
    void onStart();
    void onStop();
    void onError(int code, String message);
}
