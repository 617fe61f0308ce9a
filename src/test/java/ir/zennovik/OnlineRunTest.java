/*
 * Runs "run -pl online" against PanelServer on port 12998, which the zennovik.panel property
 * points to. java.io.tmpdir is moved into a temporary folder, so the token cache starts empty and
 * can be inspected there. Both properties are put back after all tests. PanelServer.main returns
 * once its server has started, and the server is never stopped.
 */
package ir.zennovik;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import panel.PanelServer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * run -pl online against the panel stand-in on this machine.
 */
class OnlineRunTest {
    private static String tmpdir;

    @BeforeAll
    static void startPanel(@TempDir Path dir) throws Exception {
        PanelServer.main(new String[]{"12998"});
        System.setProperty("zennovik.panel", "http://127.0.0.1:12998");
        // The original value is kept for restore.
        tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", dir.toString());
    }

    @AfterAll
    static void restore() {
        System.clearProperty("zennovik.panel");
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /**
     * The lines printed, the panel's among them.
     */
    private static List<String> runOnline(String... auth) {
        // The auth arguments are appended after the fixed run arguments.
        String[] args = {"run", "-f", Cli.APP, "-r", Cli.ROOT, "-pl", "online"};
        String[] all = new String[args.length + auth.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(auth, 0, all, args.length, auth.length);
        try (Cli cli = new Cli(all)) {
            // Each printed line becomes a list element, so contains("200") below needs a line that
            // is exactly "200".
            return cli.printed().lines().collect(Collectors.toList());
        }
    }

    @Test
    void signInCachesTheTokenThatThePanelAccepts() throws Exception {
        assertTrue(runOnline("-u", "ali", "-p", "secret").contains("200"));
        File folder = new File(System.getProperty("java.io.tmpdir"), "zennovik");
        // No one else may list the folder or read the tokens in it.
        assertTrue(PosixFilePermissions.toString(Files.getPosixFilePermissions(folder.toPath())).matches("rwx-.--.-"));
        File[] cached = folder.listFiles();
        // A single sign-in must leave exactly one cache file.
        assertEquals(1, cached.length);
        byte[] first = Files.readAllBytes(cached[0].toPath());
        // Within 30 minutes the cached token is used, and the file is not written again.
        assertTrue(runOnline("-u", "ali", "-p", "secret").contains("200"));
        // The bytes must be identical, which shows the file was not rewritten.
        assertArrayEquals(first, Files.readAllBytes(cached[0].toPath()));

        Properties properties = new Properties();
        try (FileInputStream input = new FileInputStream(cached[0])) {
            properties.load(input);
        }
        // The cache file is read as a properties file. A token the panel issued is accepted, and
        // an unknown one gets 401.
        assertTrue(runOnline("-t", properties.getProperty("token")).contains("200"));
        assertTrue(runOnline("-t", "not-issued").contains("401"));
    }

    @Test
    void runOnlineWithoutTokenOrSignInFails() {
        // A username without a password has no way to sign in, and no token is given.
        assertTrue(runOnline("-u", "ali").contains("Failed to Authenticate"));
    }
}
