import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {
    @TempDir Path home;

    @BeforeEach
    void homeAsCache() {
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
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Launcher.main(new String[] {"--check"});
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().endsWith("Verified 2.1.0 (cached)" + System.lineSeparator()), printed.toString());
    }
}
