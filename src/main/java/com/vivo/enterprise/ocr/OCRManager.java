/*
 * Declares the OCR engine lifecycle; ocrRectify returns nothing, while OcrCallback declares
 * onRectifyResult for a String result.
 */
package com.vivo.enterprise.ocr;

import android.content.ComponentName;

public interface OCRManager {
    public void initOCREngine(ComponentName admin, OcrCallback callback);

    public void destroyOCREngine(ComponentName admin);

    public void ocrRectify(ComponentName admin, String source);

    public boolean isSupportOCR(ComponentName admin);
}
