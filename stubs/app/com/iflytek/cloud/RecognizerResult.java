/*
 * Stand-in for the iFlytek MSC speech SDK (not on Maven Central; its cloud cannot be reached
 * here), with only the members the app calls.
 */
package com.iflytek.cloud;

public class RecognizerResult {
    private final String mResultString;

    public RecognizerResult(String resultString) {
        mResultString = resultString;
    }

    public String getResultString() {
        return mResultString;
    }
}
