/*
 * Callbacks for incoming note on and off, program change, system and custom messages, each given
 * as ints.
 */
package com.welranix.piano.receiver;

public interface MidiReceiver
{

    public void onNoteOn(int channel, int note, int velocity);

    public void onNoteOff(int channel, int note, int velocity);

    public void onProgramChange(int channel, int program);

    public void onSystemMessage(int type, int value);

    public void onCustomMessage(int type, int value);

}
