/*
 * Stand-in for the iFlytek MSC speech SDK (not on Maven Central; its cloud cannot be reached
 * here), with only the members the app calls.
 */
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
