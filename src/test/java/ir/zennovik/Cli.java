/*
 * Test helper that points System.out and System.err at one in-memory buffer, runs main.main with
 * the arguments, and puts the streams back in close. printed() reads the buffer so far, and await
 * polls a condition until it holds or about ten seconds pass. The streams are global, so a Cli
 * opened while another is open takes over all output until it closes. Each close restores the
 * streams that were set when its own Cli was built.
 */
package ir.zennovik;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the program's main and keeps what it prints, to standard output and error, until closed.
 */
class Cli implements AutoCloseable {
    static final String APP = "src/test/resources/app/app.xml";
    static final String ROOT = "src/test/resources/app/res";

    /**
     * These are whatever streams were set at construction, which may be another Cli's capture when
     * Cli objects overlap.
     */
    private final PrintStream out = System.out;
    private final PrintStream err = System.err;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    Cli(String... args) {
        // Autoflush makes text visible to printed() as soon as it is written.
        PrintStream capture = new PrintStream(printed, true, StandardCharsets.UTF_8);
        System.setOut(capture);
        System.setErr(capture);
        main.main(args);
    }

    String printed() {
        return printed.toString(StandardCharsets.UTF_8);
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The loop tries up to 100 times at 100 ms intervals. A last check then fails with what as
        // its message.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue(condition.getAsBoolean(), what);
    }

    @Override
    public void close() {
        System.setOut(out);
        System.setErr(err);
    }
}
