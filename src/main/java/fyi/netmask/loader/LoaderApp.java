/*
 * Installs a Minecraft mod jar into the platform mods folder from a small Swing window, and can
 * remove it again. The install button starts a worker thread. That thread either uses a jar and
 * manifest files found next to the loader or downloads them into a temporary directory. It then
 * checks the Ed25519 signature over the manifest payload, then checks that the jar's SHA-256
 * matches the hash inside that payload. Only after both checks pass does it copy the jar and write
 * a small JSON install record. All status text goes to the shared progress label, and every path
 * is derived from minecraftDir and loaderDir.
 */
package fyi.netmask.loader;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Minimal, dependency-free desktop loader (Swing). It installs {@code netmask-client.jar} into the
 * Minecraft mods folder after signature and SHA-256 verification, and can uninstall it.
 */
public final class LoaderApp {

    private static final Color BG = new Color(7, 8, 10);
    private static final Color PAPER_BG = new Color(243, 236, 220);
    private static final Color MUTED = new Color(155, 144, 126);
    private static final Color RED = new Color(141, 47, 36);
    private static final Color BLUE = new Color(181, 198, 230);
    private static final Color LINE = new Color(42, 39, 33);
    private static final String SOURCE = System.getProperty("netmask.loader.source", "https://client.downloads.example")
            .replaceAll("/+$", "");

    private final JFrame frame = new JFrame("Netmask Client — loader");
    private final JLabel status = new JLabel("ready");
    private final JLabel progress = new JLabel(" ");
    private final JTextArea log = new JTextArea();
    // created after the labels and log, which its constructor uses
    private final Surface surface = new Surface();

    public static void main(String[] args) {
        // Builds and shows the window on the Swing event thread rather than on the main thread.
        SwingUtilities.invokeLater(() -> new LoaderApp().show());
    }

    private void show() {
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // The size matches the absolute layout in Surface, whose widest component ends at x=884
        // and whose lowest ends at y=580.
        frame.setMinimumSize(new Dimension(940, 600));
        frame.setSize(940, 600);
        frame.setLocationRelativeTo(null);
        frame.setContentPane(surface);
        frame.setVisible(true);
    }

    /**
     * Root panel that places every component at fixed pixel coordinates and paints the branding,
     * grid and target path itself.
     */
    private final class Surface extends JPanel {
        private final JButton install = button("install client", 34);
        private final JButton remove = button("uninstall", 34);
        private final JButton folder = button("open mods folder", 34);

        Surface() {
            // A null layout means each child must get explicit bounds; any child without them
            // would stay at zero size and be invisible.
            setLayout(null);
            setBackground(BG);

            install.setBounds(54, 410, 250, 46);
            remove.setBounds(320, 410, 180, 46);
            folder.setBounds(516, 410, 250, 46);
            add(install); add(remove); add(folder);

            status.setForeground(MUTED);
            status.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
            status.setBounds(54, 486, 830, 24);
            add(status);

            progress.setForeground(BLUE);
            progress.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
            progress.setBounds(54, 510, 830, 24);
            add(progress);

            log.setEditable(false);
            log.setLineWrap(true);
            log.setWrapStyleWord(true);
            log.setBackground(new Color(11, 13, 17));
            log.setForeground(MUTED);
            log.setBorder(new EmptyBorder(10, 12, 10, 12));
            log.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
            JScrollPane sp = new JScrollPane(log);
            sp.setBorder(BorderFactory.createLineBorder(LINE));
            sp.setBounds(54, 540, 830, 40);
            // The log area is added but starts hidden, so lines appended to it are not shown
            // unless this pane is made visible.
            sp.setVisible(false);
            add(sp);

            install.addActionListener(e -> runInstall());
            remove.addActionListener(e -> runUninstall());
            folder.addActionListener(e -> openFolder());

            // Only the install button gets a hover colour change; on exit it returns to the shared
            // button background.
            install.addMouseListener(new java.awt.event.MouseAdapter() {
                public void mouseEntered(java.awt.event.MouseEvent e) { install.setBackground(new Color(255, 250, 236)); }
                public void mouseExited(java.awt.event.MouseEvent e) { install.setBackground(PAPER_BG); }
            });
        }

        @Override protected void paintComponent(Graphics gRaw) {
            // Draws on a copy of the Graphics object so antialiasing and colour changes do not
            // carry over to the child components, and the copy is released by the dispose call at
            // the end.
            final Graphics2D g = (Graphics2D) gRaw.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int w = getWidth(), h = getHeight();
            g.setPaint(new GradientPaint(0, 0, BG, w, h, new Color(18, 16, 13)));
            g.fillRect(0, 0, w, h);
            g.setColor(new Color(26, 23, 18));
            // Background grid with 32-pixel spacing, drawn across the panel's current width and
            // height.
            for (int x = 0; x < w; x += 32) g.drawLine(x, 0, x, h);
            for (int y = 0; y < h; y += 32) g.drawLine(0, y, w, y);

            // accent bar + wordmark
            g.setColor(RED);
            g.fillRoundRect(54, 64, 92, 6, 6, 6);
            g.setColor(PAPER_BG);
            g.setFont(new Font(Font.SERIF, Font.BOLD, 54));
            g.drawString("NETMASK", 52, 152);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
            g.setColor(MUTED);
            g.drawString("CLIENT / 1.21.11 FABRIC / VISUAL PREVIEW", 56, 184);

            g.setColor(LINE);
            g.drawLine(54, 214, w - 54, 214);
            g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
            g.setColor(BLUE);
            g.drawString("THE BOOK IS NOT THE CLIENT. THE CLIENT IS NOT THE ANSWER.", 56, 246);
            g.setColor(MUTED);
            g.drawString("This is a fictional premium shell. No gameplay modules are implemented.", 56, 270);
            g.drawString("The loader verifies SHA-256 and copies exactly one JAR into .minecraft/mods.", 56, 292);
            g.setColor(BLUE);
            g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 12));
            g.drawString("MADE BY QUILLFOX — HELL YEAH, MY BOYS FROM NETMASK", 56, 316);

            g.setColor(new Color(11, 12, 15));
            g.fillRoundRect(54, 330, 830, 54, 12, 12);
            g.setColor(LINE);
            g.drawRoundRect(54, 330, 830, 54, 12, 12);
            g.setColor(PAPER_BG);
            g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 13));
            g.drawString("TARGET", 72, 354);
            g.setColor(MUTED);
            g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
            // The target directory is recomputed on every repaint from system properties and the
            // environment.
            g.drawString(minecraftDir().toString(), 72, 372);
            g.setColor(LINE);
            g.drawLine(54, 466, w - 54, 466);
            g.dispose();
        }
    }

    private JButton button(String text, int h) {
        JButton b = new JButton(text);
        b.setBackground(PAPER_BG);
        b.setForeground(new Color(20, 17, 12));
        b.setFont(new Font(Font.MONOSPACED, Font.BOLD, 13));
        b.setFocusPainted(false);
        b.setBorder(BorderFactory.createLineBorder(PAPER_BG));
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return b;
    }

    /**
     * Runs the whole install off the event thread so that network access, hashing and copying do
     * not freeze the window; any exception ends the run with its message in the progress label.
     */
    private void runInstall() {
        new Thread(() -> {
            try {
                Path bundle = loaderDir();
                Path source = clientJar();
                // The local bundle is used only when a client jar was found and all four manifest
                // files sit next to the loader; otherwise all five files are fetched fresh into a
                // new temporary directory.
                if (source == null || !Files.isRegularFile(bundle.resolve("manifest.json"))
                        || !Files.isRegularFile(bundle.resolve("manifest.payload"))
                        || !Files.isRegularFile(bundle.resolve("manifest.sig"))
                        || !Files.isRegularFile(bundle.resolve("manifest.pub"))) {
                    bundle = Files.createTempDirectory("netmask-loader-");
                    downloadBundle(bundle);
                    source = bundle.resolve("netmask-client.jar");
                }
                // The signature is checked first because the expected hash is read from
                // manifest.payload, and that hash means something only once the payload is proven
                // to be signed by the bundled key.
                if (!verifyManifestSignature(bundle)) {
                    progress.setText("manifest signature missing or invalid; refusing to install.");
                    return;
                }
                String expected = manifestHash(bundle);
                String actual = sha256(source);
                // A null result means the payload has no 64-hex-digit client_sha256 field, and
                // that also blocks the install; the case-insensitive compare lets the manifest use
                // capital hex digits while sha256 always returns lowercase.
                if (expected == null || !expected.equalsIgnoreCase(actual)) {
                    progress.setText("integrity failure: client SHA-256 does not match manifest.");
                    return;
                }
                Path modsDir = minecraftDir().resolve("mods");
                Files.createDirectories(modsDir);
                Path target = modsDir.resolve("netmask-client.jar");
                // Overwrites any jar already installed under the same name, so reinstalling
                // replaces the previous copy.
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                // escape the path so the JSON stays valid (e.g. Windows backslashes)
                String installed = target.toString().replace("\\", "\\\\").replace("\"", "\\\"");
                // The install record's version comes from manifest.payload, not manifest.json,
                // because manifestVersion reads the payload.
                Files.writeString(minecraftDir().resolve("netmask-client-install.json"),
                        "{\n  \"version\": \"" + manifestVersion(bundle) + "\",\n  \"sha256\": \"" + actual
                        + "\",\n  \"installed\": \"" + installed + "\"\n}\n",
                        StandardCharsets.UTF_8);
                progress.setText("installed: " + target);
                log.append("sha256 " + actual + "\n");
            } catch (Exception e) {
                progress.setText("install failed: " + e.getMessage());
            }
        }, "netmask-install").start();
    }

    /**
     * Downloads the four manifest files and the jar one after another into the target directory;
     * the first non-200 response throws, which leaves the files fetched so far in place.
     */
    private void downloadBundle(Path target) throws Exception {
        progress.setText("downloading client bundle from " + SOURCE);
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(java.time.Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        // Each pair is a local file name and the path appended to SOURCE; only the jar comes from
        // a different remote folder.
        String[][] files = {
                {"manifest.json", "/manifest.json"},
                {"manifest.payload", "/manifest.payload"},
                {"manifest.sig", "/manifest.sig"},
                {"manifest.pub", "/manifest.pub"},
                {"netmask-client.jar", "/downloads/netmask-client.jar"}
        };
        for (String[] file : files) {
            progress.setText("downloading " + file[0]);
            HttpRequest request = HttpRequest.newBuilder(URI.create(SOURCE + file[1]))
                    .timeout(java.time.Duration.ofSeconds(30))
                    .GET()
                    .build();
            // Each body is held fully in memory before it is written, with a 30-second limit per
            // request and a 10-second connect limit.
            HttpResponse<byte[]> response = client.send(request, HttpResponse.BodyHandlers.ofByteArray());
            if (response.statusCode() != 200) throw new IOException("HTTP " + response.statusCode() + " for " + file[0]);
            Files.write(target.resolve(file[0]), response.body());
        }
        progress.setText("bundle downloaded; verifying signature");
    }

    /**
     * Runs on the event thread and deletes only the jar; the install record JSON written during
     * install stays behind.
     */
    private void runUninstall() {
        try {
            Path target = minecraftDir().resolve("mods").resolve("netmask-client.jar");
            boolean deleted = Files.deleteIfExists(target);
            // deleteIfExists returns false when no jar is present, and that case is reported as
            // not installed instead of as an error.
            progress.setText(deleted ? "removed: " + target : "not installed.");
        } catch (Exception e) {
            progress.setText("uninstall failed: " + e.getMessage());
        }
    }

    private void openFolder() {
        try {
            Path folder = minecraftDir().resolve("mods");
            // The folder is created first so that the desktop open call has an existing directory
            // even before any install; where the Desktop API is missing, the path is shown as text
            // instead.
            Files.createDirectories(folder);
            if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(folder.toFile());
            else progress.setText(folder.toString());
        } catch (Exception e) {
            progress.setText("could not open: " + e.getMessage());
        }
    }

    /** The platform .minecraft directory (Windows: %APPDATA%, macOS: ~/Library/Application Support). */
    private static Path minecraftDir() {
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("win")) {
            String appData = System.getenv("APPDATA");
            if (appData != null && !appData.isBlank()) return Paths.get(appData, ".minecraft");
            return Paths.get(System.getProperty("user.home"), "AppData", "Roaming", ".minecraft");
        }
        if (os.contains("mac")) {
            // On macOS the folder name has no leading dot, unlike the other platforms.
            return Paths.get(System.getProperty("user.home"), "Library", "Application Support", "minecraft");
        }
        return Paths.get(System.getProperty("user.home"), ".minecraft");
    }

    /**
     * Directory holding the loader's code source: for a jar this is the jar's folder, and for a
     * class directory it is that directory's parent. If the location cannot be turned into a path,
     * it falls back to the absolute working directory.
     */
    private static Path loaderDir() {
        try {
            return Paths.get(LoaderApp.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        } catch (Exception ignored) {
            return Paths.get(".").toAbsolutePath();
        }
    }

    /**
     * Returns a jar placed next to the loader first. Otherwise it returns the netmask-client-*.jar
     * in ../client/build/libs whose name sorts highest as text, or null when neither exists.
     * Because the ordering is by string, "netmask-client-0.9.jar" wins over
     * "netmask-client-0.10.jar".
     */
    private static Path clientJar() throws IOException {
        Path local = loaderDir().resolve("netmask-client.jar");
        if (Files.isRegularFile(local)) return local;
        Path built = loaderDir().resolve("..").resolve("client").resolve("build").resolve("libs");
        if (Files.isDirectory(built)) {
            try (var stream = Files.list(built)) {
                return stream.filter(p -> p.getFileName().toString().startsWith("netmask-client-")
                        && p.getFileName().toString().endsWith(".jar"))
                        .max(java.util.Comparator.comparing(p -> p.getFileName().toString()))
                        .orElse(null);
            }
        }
        return null;
    }

    private static String manifestVersion(Path bundle) {
        // Takes the first "version" string value in the payload by regex rather than by full JSON
        // parsing, and uses "0.1.0" when no such field is found.
        Matcher m = Pattern.compile("\"version\"\\s*:\\s*\"([^\"]+)\"").matcher(readManifest(bundle));
        return m.find() ? m.group(1) : "0.1.0";
    }

    /** Extract client_sha256 from the signed manifest.payload, or null when it is missing. */
    private static String manifestHash(Path bundle) {
        // Only a value of exactly 64 hex digits matches, so a short or malformed hash gives null
        // rather than a wrong string.
        Matcher m = Pattern.compile("\"client_sha256\"\\s*:\\s*\"([0-9a-fA-F]{64})\"").matcher(readManifest(bundle));
        return m.find() ? m.group(1) : null;
    }

    /**
     * Returns true only when the Ed25519 signature in manifest.sig verifies against the raw bytes
     * of manifest.payload using the key in manifest.pub. Any missing file, bad Base64, unsupported
     * algorithm or key parse error gives false instead of throwing.
     */
    private static boolean verifyManifestSignature(Path bundle) {
        try {
            Path pubFile = bundle.resolve("manifest.pub");
            Path payloadFile = bundle.resolve("manifest.payload");
            Path sigFile = bundle.resolve("manifest.sig");
            if (!Files.isRegularFile(pubFile) || !Files.isRegularFile(payloadFile) || !Files.isRegularFile(sigFile)) {
                return false;
            }
            // The key file holds Base64 text of an X.509-encoded public key; trim removes a
            // trailing newline that would otherwise break decoding.
            byte[] keyBytes = Base64.getDecoder().decode(Files.readString(pubFile, StandardCharsets.UTF_8).trim());
            var key = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(keyBytes));
            var ed = Signature.getInstance("Ed25519");
            ed.initVerify(key);
            // The exact file bytes are signed, so any change to the payload, even in whitespace,
            // makes verification fail.
            ed.update(Files.readAllBytes(payloadFile));
            byte[] sig = Base64.getDecoder().decode(Files.readString(sigFile, StandardCharsets.UTF_8).trim());
            return ed.verify(sig);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Gives an empty string when the payload is missing or unreadable, so the regex lookups find
     * nothing and the hash lookup returns null.
     */
    private static String readManifest(Path bundle) {
        Path m = bundle.resolve("manifest.payload");
        try { return Files.isRegularFile(m) ? Files.readString(m, StandardCharsets.UTF_8) : ""; }
        catch (IOException e) { return ""; }
    }

    /**
     * Streams the file in 8 KB chunks so a large jar is never fully loaded into memory, and
     * returns 64 lowercase hex characters.
     */
    private static String sha256(Path file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) digest.update(buffer, 0, read);
        }
        StringBuilder sb = new StringBuilder();
        // Each byte becomes exactly two hex digits, with a negative byte such as -1 printed as
        // "ff", so the 32-byte digest yields a 64-character string that can be compared with the
        // manifest value.
        for (byte value : digest.digest()) sb.append(String.format("%02x", value));
        return sb.toString();
    }
}
