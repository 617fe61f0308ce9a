/*
 * Stand-in for the jadb library's device: the serial that the ADB server lists.
 */
package se.vidstige.jadb;

public class JadbDevice {
    private final String serial;

    JadbDevice(String serial) {
        this.serial = serial;
    }

    public String getSerial() {
        return serial;
    }
}
