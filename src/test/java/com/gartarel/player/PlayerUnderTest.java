package com.gartarel.player;

import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.util.function.BooleanSupplier;

/** What the tests of the real players share: the player under a display, the test video, waiting. */
final class PlayerUnderTest {
    private PlayerUnderTest() {}

    /** The player's path; skips the test without a display, the player, or as root (VLC refuses root). */
    static String find(String path) {
        // Without an X display the players cannot open a window.
        assumeTrue(System.getenv("DISPLAY") != null, "no display");
        assumeTrue(path != null, "player not installed");
        assumeTrue(!"root".equals(System.getProperty("user.name")), "players are not run as root");
        return path;
    }

    static String video() throws Exception {
        // The video must be a plain file on the classpath. A resource inside a jar has no file
        // URI.
        return new File(PlayerUnderTest.class.getResource("/test.mp4").toURI()).getAbsolutePath();
    }

    /** A private field of the player, to reach the player the way its user's own window does. */
    static Object field(Object player, String name) throws ReflectiveOperationException {
        var f = player.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(player);
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 100 × 100 ms, about 10 s. The condition is checked once more after the loop, so a
        // change during the last sleep still passes.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        if (!condition.getAsBoolean()) fail("never " + what);
    }
}
