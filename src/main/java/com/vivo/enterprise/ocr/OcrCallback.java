/*
 * Callback for OCR events: init success, an int error code with message, or a result string.
 */
package com.vivo.enterprise.ocr;

public interface OcrCallback {
    public void onInitSuccess();

    public void onError(int errorCode, String message);

    public void onRectifyResult(String result);
}
