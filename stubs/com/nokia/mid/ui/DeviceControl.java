/*
 * Stand-in for Nokia's com.nokia.mid.ui.DeviceControl, which no registry serves. The phone's
 * vibration motor is a device that this build does not have, so the call only runs and returns.
 * Only the member that the game calls is here.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
    /** Would run the vibration motor at the given intensity for duration milliseconds. */
    public static void startVibra(int frequency, long duration)
    {
    }
}
