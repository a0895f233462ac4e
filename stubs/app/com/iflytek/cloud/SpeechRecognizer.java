/*
 * Stand-in for the iFlytek MSC speech SDK (not on Maven Central; its cloud cannot be reached
 * here), with only the members the app calls.
 */
package com.iflytek.cloud;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {
    private final Map<String, String> mParams = new HashMap<String, String>();
    private RecognizerListener mListener;

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        if (listener != null) {
            listener.onInit(ErrorCode.SUCCESS);
        }
        return recognizer;
    }

    /** Keeps the value; ("params", null) clears every value. */
    public boolean setParameter(String key, String value) {
        if ("params".equals(key) && value == null) {
            mParams.clear();
        } else {
            mParams.put(key, value);
        }
        return true;
    }

    public int startListening(RecognizerListener listener) {
        mListener = listener;
        return ErrorCode.SUCCESS;
    }

    public boolean isListening() {
        return mListener != null;
    }

    public void stopListening() {
        mListener = null;
    }

    public void cancel() {
        mListener = null;
    }
}
