/*
 * Parses the arguments, ignoring the result, then prints the raw argument array.
 */
package ir.zennovik;

import java.util.Arrays;

public class main {
    public static void main(String[] args) {
        CommandLineHelper.getInstance().parseArguments(args);
        System.out.println(Arrays.toString(args));
    }
}
