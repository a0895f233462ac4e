/*
 * A single callback that is handed received bytes along with a length.
 */
package com.welranix.piano.common;

public interface Decoder
{
    void onBytesReceived(int length, byte[] bytes);
}
