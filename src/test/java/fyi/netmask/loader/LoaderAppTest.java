package fyi.netmask.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Drives the real loader window as a user does: clicks its buttons and reads the progress line under them. */
class LoaderAppTest {

    private static Path home;
    private static JFrame frame;

    @BeforeAll
    static void startWindow() throws Exception {
        home = Files.createTempDirectory("netmask-home-");
        System.setProperty("user.home", home.toString());
        LoaderApp.main(new String[0]);
        for (int i = 0; i < 100 && frame == null; i++) {
            Thread.sleep(100);
            for (Frame f : Frame.getFrames()) if (f.isShowing() && f instanceof JFrame j) frame = j;
        }
        assertNotNull(frame, "the loader window did not open");
    }

    private static Path mods() {
        return home.resolve(".minecraft").resolve("mods");
    }

    private static <T extends Component> List<T> all(Container parent, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : parent.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            if (c instanceof Container inner) found.addAll(all(inner, type));
        }
        return found;
    }

    private static JButton button(String text) {
        return all(frame.getContentPane(), JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElse(null);
    }

    /** Clicks the button and waits for the progress line (the lowest label) to show how the job ended. */
    private static String click(String text) throws Exception {
        JLabel progress = all(frame.getContentPane(), JLabel.class).stream().max(Comparator.comparingInt(Component::getY)).orElseThrow();
        SwingUtilities.invokeAndWait(() -> { progress.setText(" "); button(text).doClick(); });
        for (int i = 0; i < 300; i++) {
            String shown = progress.getText();
            if (!shown.isBlank() && !shown.startsWith("downloading") && !shown.startsWith("bundle downloaded")) return shown;
            Thread.sleep(100);
        }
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
        assertEquals("not installed.", click("uninstall"));
    }
}
