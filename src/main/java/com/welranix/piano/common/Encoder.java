/*
 * Callbacks for note, program-change and system messages, bracketed by beginBlock and endBlock
 * calls.
 */
package com.welranix.piano.common;

public interface Encoder
{
    boolean beginBlock();

    void onNoteOn(int channel, int note, int velocity);

    void onNoteOff(int channel, int note, int velocity);

    void onProgramChange(int channel, int program);

    void onSystemMessage(byte... data);

    void endBlock();
}
