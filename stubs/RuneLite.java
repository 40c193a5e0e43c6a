/*
 * A stand-in for the game client, which can't be had here. It bears the class name that the launcher's
 * checkJar() requires, and stubs/serve builds it into a jar whose manifest Main-Class names it.
 */
package net.runelite.client;

import java.nio.file.Path;
import java.util.Arrays;

public final class RuneLite {
    public static void main(String[] args) {
        System.out.println("Stand-in game client running in " + Path.of("").toAbsolutePath()
            + " with arguments " + Arrays.toString(args));
    }
}
