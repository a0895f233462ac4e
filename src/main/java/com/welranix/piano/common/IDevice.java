package com.welranix.piano.common;

import com.welranix.piano.utils.Constants;

public interface IDevice<T> {

    // Keyboard API interfaces
    public void noteOn(int channel, int note, int velocity);

    public void noteOff(int channel, int note, int velocity);

    public String getVersion(int type);

    public void setParameter(int id, int value);

    public int getParameter(int id);

    /**
     * Determine if current device match with give device.
     *
     * @return <b>true</b> if sdk matches with give device, otherwise false.
     */
    public boolean match(T device);

    public boolean isConnected();

    public Constants.DeviceType getDeviceType();

    public boolean close();

}
