/*
 * Checked exception with no state; CLIRunOptions catches it and reports an authentication failure.
 */
package ir.zennovik.exceptions;

public class UnspecifiedAuthMethodException extends Exception {
}
