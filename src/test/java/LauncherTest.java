/*
 * Runs the Launcher entry points with user.home pointed at a per-test temporary directory. Tests
 * seed the directory at Launcher.cache() with Loopback.cacheClient and start no server. They then
 * check the icon written by --write-icon, the report printed by --check, the Swing Window's play
 * button, and the error from startClient.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {
    @TempDir Path home;

    @BeforeEach
    void homeAsCache() {
        // Runs before each test, so anything the launcher derives from user.home lands in that
        // test's temporary directory.
        System.setProperty("user.home", home.toString());
    }

    @Test
    void writeIconWritesA256PixelPng() throws Exception {
        Path png = home.resolve("icon.png");
        Launcher.main(new String[] {"--write-icon", png.toString()});
        BufferedImage image = ImageIO.read(png.toFile());
        assertEquals(256, image.getWidth());
        assertEquals(256, image.getHeight());
    }

    @Test
    void checkWithoutServerReportsTheCachedClient() throws Exception {
        Loopback.cacheClient(Launcher.cache(), "2.1.0");
        // System.out is swapped to capture the report and is restored in finally even if main
        // throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Launcher.main(new String[] {"--check"});
        } finally {
            System.setOut(out);
        }
        // Only the last printed line is fixed; earlier output may vary, so the full text is passed
        // as the failure message.
        assertTrue(printed.toString().endsWith("Verified 2.1.0 (cached)" + System.lineSeparator()), printed.toString());
    }

    @Test
    void windowWithoutServerOffersTheCachedClient() throws Exception {
        Loopback.cacheClient(Launcher.cache(), "2.1.0");
        AtomicReference<Launcher.Window> window = new AtomicReference<>();
        // The Window is built on the Swing event thread; invokeAndWait blocks until construction
        // is done.
        SwingUtilities.invokeAndWait(() -> window.set(new Launcher.Window()));
        // The button is enabled only some time after construction returns, so the test polls every
        // 50 ms for up to 20 seconds.
        long end = System.currentTimeMillis() + 20_000;
        while (!window.get().action.isEnabled() && System.currentTimeMillis() < end) Thread.sleep(50);
        // The button state is read and the window disposed on the event thread, which owns Swing
        // components.
        SwingUtilities.invokeAndWait(() -> {
            assertEquals("Play installed client", window.get().action.getText());
            assertTrue(window.get().action.isEnabled());
            window.get().dispose();
        });
    }

    @Test
    void startClientNeedsTheBundledJavaw() throws Exception {
        // The seeded client is valid, so the failure comes only from the absent runtime, with the
        // exact user-facing message.
        ClientUpdater.Ready ready = Loopback.cacheClient(Launcher.cache(), "2.1.0");
        assertEquals("The bundled Java runtime is missing. Reinstall the launcher.",
            assertThrows(IOException.class, () -> Launcher.startClient(ready)).getMessage());
    }
}
