package com.welranix.piano.receiver;

public interface MidiReceiver
{

    public void onNoteOn(int pianoIdx, int velocity, int any);

    public void onNoteOff(int pianoIdx, int velocity, int any);

    public void onProgramChange(int seq, int any);

    public void onSystemMessage(int length, int midiNote);

    public void onCustomMessage(int length, int customType);

}
