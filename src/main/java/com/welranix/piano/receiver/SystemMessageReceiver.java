/*
 * One callback per system message kind: start, continue, stop, song select and position, tune
 * request, time code, clock, sensing, reset and exclusive data.
 */
package com.welranix.piano.receiver;

public interface SystemMessageReceiver
{

    public void onStart();

    public void onContinue();

    public void onStop();

    public void onSongSelect(int song);

    public void onSongPosition(int position);

    public void onTuneRequest();

    public void onTimeCode(int frameType);

    public void onTimingClock();

    public void onActiveSensing();

    public void onSystemReset();

    public void onSystemExclusive(byte[] data);
}
