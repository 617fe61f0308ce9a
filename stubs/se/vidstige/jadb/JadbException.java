/*
 * Stand-in for the jadb library's exception: the ADB server answered with a failure.
 */
package se.vidstige.jadb;

public class JadbException extends Exception {
    public JadbException(String message) {
        super(message);
    }
}
