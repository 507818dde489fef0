/*
 * Runs end-to-end tests of the loader window against a local HTTP server process that serves a
 * freshly signed client bundle from a temporary folder. Setup must go in order: point user.home at
 * a temp folder, start the server, put the URL it prints into netmask.loader.source, call
 * LoaderApp.main, then poll for the visible JFrame. Every test shares that one window, server and
 * served folder. So each test restores any served file it changes, and the BeforeEach deletes the
 * installed jar so tests start uninstalled in any order. Clicks run on the Swing event thread, and
 * results are read by polling the lowest label until it shows a final message.
 */
package fyi.netmask.loader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Drives the real loader window as a user does: clicks its buttons and reads the progress line under them. */
class LoaderAppTest {

    /**
     * The five files the server writes into the served folder; the beside-the-loader test moves
     * exactly these out and back, so a new bundle file must be listed here or the server keeps
     * serving it during that test.
     */
    private static final String[] BUNDLE = {"manifest.json", "manifest.payload", "manifest.sig", "manifest.pub", "netmask-client.jar"};
    private static Path home;
    private static Path served;
    private static Process server;
    private static JFrame frame;

    /** Starts the stand-in download server, then the window: the loader reads its source once, when first loaded. */
    @BeforeAll
    static void startWindow() throws Exception {
        home = Files.createTempDirectory("netmask-home-");
        // Must be set before LoaderApp.main runs, since the tests look for the mods folder and
        // install record under home/.minecraft.
        System.setProperty("user.home", home.toString());
        served = Files.createTempDirectory("netmask-served-");
        // Arguments are the served folder, the version 7.7.7 that the install record test expects,
        // and port 0 so the OS picks a free port; merging stderr means a startup error arrives on
        // the line read below.
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/DownloadServer.java", served.toString(), "7.7.7", "0").redirectErrorStream(true).start();
        // Blocks until the server prints its first line, or gives null if it exits first.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(line != null && line.contains(" at http://"), "stub server did not start: " + line);
        System.setProperty("netmask.loader.source", line.substring(line.indexOf(" at ") + 4));
        LoaderApp.main(new String[0]);
        // Up to 100 polls of 100 ms, about 10 seconds, because main may show the window later; if
        // several JFrames are showing, the last one in the list wins.
        for (int i = 0; i < 100 && frame == null; i++) {
            Thread.sleep(100);
            for (Frame f : Frame.getFrames()) if (f.isShowing() && f instanceof JFrame j) frame = j;
        }
        assertNotNull(frame, "the loader window did not open");
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    @BeforeEach
    void notInstalled() throws Exception {
        // Only the jar is removed; the mods folder itself may remain from an earlier test.
        Files.deleteIfExists(mods().resolve("netmask-client.jar"));
    }

    private static Path mods() {
        return home.resolve(".minecraft").resolve("mods");
    }

    /**
     * Depth-first: each child comes before its own descendants. A JButton is itself a Container,
     * so the search also descends into it.
     */
    private static <T extends Component> List<T> all(Container parent, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : parent.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            if (c instanceof Container inner) found.addAll(all(inner, type));
        }
        return found;
    }

    private static JButton button(String text) {
        // Exact text match; gives null when no button matches, so a renamed button fails in press
        // with a NullPointerException.
        return all(frame.getContentPane(), JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElse(null);
    }

    /** Clears the progress line (the lowest label), clicks the button and returns that line. */
    private static JLabel press(String text) throws Exception {
        // The progress line is taken as the label with the largest y, so placing another label
        // below it would make every test read the wrong text.
        JLabel progress = all(frame.getContentPane(), JLabel.class).stream().max(Comparator.comparingInt(Component::getY)).orElseThrow();
        // Reset and click share one invokeAndWait, so the blank is set before the handler can
        // write and click() cannot mistake an earlier result for this one.
        SwingUtilities.invokeAndWait(() -> { progress.setText(" "); button(text).doClick(); });
        return progress;
    }

    /** Clicks the button and waits for the progress line to show how the job ended. */
    private static String click(String text) throws Exception {
        JLabel progress = press(text);
        // Up to 300 polls of 100 ms, about 30 seconds; blank text and the "downloading" and
        // "bundle downloaded" messages count as still running, and any other text ends the wait.
        for (int i = 0; i < 300; i++) {
            String shown = progress.getText();
            if (!shown.isBlank() && !shown.startsWith("downloading") && !shown.startsWith("bundle downloaded")) return shown;
            Thread.sleep(100);
        }
        // fail always throws; its generic return type only lets this compile as a String.
        return fail("\"" + text + "\" did not finish: " + progress.getText());
    }

    @Test
    void windowOpensWithItsThreeJobs() {
        assertEquals("Netmask Client — loader", frame.getTitle());
        for (String text : new String[] {"install client", "uninstall", "open mods folder"}) assertNotNull(button(text), text);
    }

    @Test
    void uninstallRemovesTheJarThenSaysNotInstalled() throws Exception {
        Path jar = Files.createDirectories(mods()).resolve("netmask-client.jar");
        Files.write(jar, new byte[] {1});
        assertEquals("removed: " + jar, click("uninstall"));
        assertFalse(Files.exists(jar));
        // The second click checks the message shown when there is no jar to remove.
        assertEquals("not installed.", click("uninstall"));
    }

    @Test
    void installFromServerCopiesTheJarAndRecordsIt() throws Exception {
        Path target = mods().resolve("netmask-client.jar");
        assertEquals("installed: " + target, click("install client"));
        byte[] jar = Files.readAllBytes(served.resolve("netmask-client.jar"));
        assertArrayEquals(jar, Files.readAllBytes(target));
        String record = Files.readString(home.resolve(".minecraft").resolve("netmask-client-install.json"));
        // HexFormat.of() gives lowercase hex, the same form the server writes into the manifest.
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(jar));
        for (String field : new String[] {"\"version\": \"7.7.7\"", "\"sha256\": \"" + sha256 + "\"", "\"installed\": \"" + target + "\""})
            assertTrue(record.contains(field), record);
    }

    @Test
    void installUsesTheBundleBesideTheLoaderWithoutTheServer() throws Exception {
        // Relative to the working directory. With the whole bundle moved away the server answers
        // 404 for every file, so a successful install shows the local copy was used.
        Path beside = Path.of("target"); // the folder that holds target/classes, as the loader jar's folder
        try {
            for (String name : BUNDLE) Files.move(served.resolve(name), beside.resolve(name));
            Path target = mods().resolve("netmask-client.jar");
            assertEquals("installed: " + target, click("install client"));
            assertArrayEquals(Files.readAllBytes(beside.resolve("netmask-client.jar")), Files.readAllBytes(target));
        } finally {
            // Moves back only files that exist, so a failure partway through still restores the
            // served folder for later tests.
            for (String name : BUNDLE) if (Files.exists(beside.resolve(name))) Files.move(beside.resolve(name), served.resolve(name));
        }
    }

    @Test
    void installRefusesATamperedOrIncompleteBundle() throws Exception {
        // The payload changes but manifest.sig is still over the original, so the signature check
        // fails.
        assertRefused("manifest signature missing or invalid; refusing to install.", Map.of("manifest.payload", "{\"version\": \"6.6.6\"}".getBytes()));
        String mismatch = "integrity failure: client SHA-256 does not match manifest.";
        // The jar changes while the signed payload keeps the old jar's hash.
        assertRefused(mismatch, Map.of("netmask-client.jar", new byte[] {1, 2, 3}));
        String other = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(new byte[] {1, 2, 3}));
        // manifest.json is made to match the new jar, yet the install is still refused, so the
        // hash must come from the signed payload.
        assertRefused(mismatch, Map.of("netmask-client.jar", new byte[] {1, 2, 3}, // the unsigned manifest.json is not trusted
                "manifest.json", ("{\"version\": \"6.6.6\", \"client_sha256\": \"" + other + "\"}").getBytes()));
        // A fresh key signs it and is served as manifest.pub, so the signature verifies; the
        // refusal then comes from the missing client_sha256.
        assertRefused(mismatch, signed("{\"version\": \"6.6.6\"}")); // a signed manifest without the jar's SHA-256
        // Map.of rejects null values, so singletonMap carries the null that deletes the file; the
        // server then answers 404.
        assertRefused("install failed: HTTP 404 for manifest.sig", Collections.singletonMap("manifest.sig", null));
    }

    /** The payload, signed with a fresh key, as manifest.payload, manifest.sig and manifest.pub. */
    private static Map<String, byte[]> signed(String payload) throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        Signature ed = Signature.getInstance("Ed25519");
        ed.initSign(keys.getPrivate());
        ed.update(payload.getBytes());
        // Base64 text, the same form the server writes for manifest.sig and manifest.pub; the key
        // and signature are replaced together so they always match.
        return Map.of("manifest.payload", payload.getBytes(), "manifest.sig", Base64.getEncoder().encode(ed.sign()),
                "manifest.pub", Base64.getEncoder().encode(keys.getPublic().getEncoded()));
    }

    /** Replaces (or with null removes) served files, installs, expects the refusal and an empty mods folder. */
    private static void assertRefused(String expected, Map<String, byte[]> changes) throws Exception {
        // Originals are saved before each change, so the finally writes back exactly the touched
        // files, including any that were deleted.
        Map<String, byte[]> originals = new HashMap<>();
        try {
            for (Map.Entry<String, byte[]> change : changes.entrySet()) {
                Path file = served.resolve(change.getKey());
                originals.put(change.getKey(), Files.readAllBytes(file));
                if (change.getValue() == null) Files.delete(file); else Files.write(file, change.getValue());
            }
            assertEquals(expected, click("install client"));
            // Also checks that a refusal leaves no jar behind, since the BeforeEach already
            // cleared any earlier one.
            assertFalse(Files.exists(mods().resolve("netmask-client.jar")), changes.keySet().toString());
        } finally {
            for (Map.Entry<String, byte[]> original : originals.entrySet()) Files.write(served.resolve(original.getKey()), original.getValue());
        }
    }

    @Test
    void openModsFolderHandsItToTheDesktop() throws Exception {
        // Path.of throws a NullPointerException if FOLDER_OPENER_LOG is unset, so this test needs
        // that variable from the build.
        Path opened = Path.of(System.getenv("FOLDER_OPENER_LOG")); // the stand-in file manager's record, see pom.xml
        Files.deleteIfExists(opened);
        // Reads the line right after the click without waiting, so only a failure message written
        // during the click itself is caught.
        String shown = press("open mods folder").getText();
        assertFalse(shown.startsWith("could not open"), shown);
        assertTrue(Files.isDirectory(mods()));
        // Waits up to about 10 seconds for a non-empty record, since it is written outside this
        // thread.
        for (int i = 0; i < 100 && (!Files.exists(opened) || Files.size(opened) == 0); i++) Thread.sleep(100);
        // trim drops the trailing newline the record may end with.
        assertEquals("folder opener stand-in shows: " + mods(), Files.readString(opened).trim());
    }
}
