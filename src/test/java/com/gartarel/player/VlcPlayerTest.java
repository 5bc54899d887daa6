/*
 * Starts a real VLC through VlcPlayer and loads the bundled 30-second test video. It checks that
 * the file-change callback fires, that the file loads paused, and that play, pause and seek work
 * through the API. It then opens its own TCP connection to the port the player uses and sends the
 * interface's text commands. Each change must reach the pause and seek callbacks exactly once, in
 * order, with the new state. Stopping in finally must fire the close callback and leave VLC not
 * running.
 */
package com.gartarel.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartarel.util.PlayerFinder;

import java.io.PrintWriter;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

/** VlcPlayer driving the real VLC 3 through the gartarel.lua interface. */
class VlcPlayerTest {

    @Test
    void drivesRealVlc() throws Exception {
        String vlcPath = PlayerUnderTest.find(PlayerFinder.findVlc());
        VlcPlayer vlc = new VlcPlayer(vlcPath);
        AtomicBoolean closed = new AtomicBoolean();
        AtomicBoolean fileChanged = new AtomicBoolean();
        vlc.setOnClose(() -> closed.set(true));
        vlc.setOnFileChange(() -> fileChanged.set(true));
        assertTrue(vlc.start(null), "VLC started and its interface answered");
        try {
            vlc.loadFile(PlayerUnderTest.video());
            // Both the duration and the file-change callback must arrive before the file counts as
            // loaded.
            PlayerUnderTest.await("file loaded", () -> vlc.getDurationMs() == 30000 && fileChanged.get());
            assertEquals("test.mp4", vlc.getFilename());
            assertTrue(vlc.isPaused(), "a file is loaded paused");

            vlc.setPaused(false);
            PlayerUnderTest.await("playing", () -> vlc.getPositionMs() > 500);
            assertFalse(vlc.isPaused());

            vlc.setPaused(true);
            vlc.setPositionMs(20000);
            Thread.sleep(600);
            assertTrue(vlc.isPaused());
            // The position may be off by up to 300 ms.
            assertEquals(20000, vlc.getPositionMs(), 300);
            vlc.displayMessage("Synced", 2);

            // What is done in VLC itself is told once, with the player's new state
            List<String> told = new CopyOnWriteArrayList<>();
            vlc.setOnPauseChange(() -> told.add("paused=" + vlc.isPaused()));
            vlc.setOnSeek(() -> told.add("seek to " + vlc.getPositionMs() / 1000));
            // The callbacks are set before this wait, so a late report of the earlier setPaused or
            // setPositionMs would be recorded and break the exact list below.
            Thread.sleep(500);
            // port is a private Integer field, unboxed by the cast; println with auto-flush sends
            // each command line at once.
            try (Socket user = new Socket("localhost", (int) PlayerUnderTest.field(vlc, "port"))) {
                PrintWriter out = new PrintWriter(user.getOutputStream(), true);
                out.println("set-playstate: playing");
                PlayerUnderTest.await("play told", () -> told.size() == 1);
                out.println("set-position: 5");
                PlayerUnderTest.await("seek told", () -> told.size() == 2);
            }
            // The extra wait lets any duplicate callback arrive before the list is compared.
            Thread.sleep(600);
            assertEquals(List.of("paused=false", "seek to 5"), told);
        } finally {
            vlc.stop();
        }
        assertTrue(closed.get());
        assertFalse(vlc.isRunning());
    }
}
