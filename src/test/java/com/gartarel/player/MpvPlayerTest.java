/*
 * Starts a real mpv found on this system through MpvPlayer and loads the bundled 30-second test
 * video. It checks loading, play, pause, seek and the on-screen message through the player's API.
 * It then opens its own connection to mpv's IPC socket, as a second client, and changes pause and
 * position there. Each change must reach the pause and seek callbacks exactly once, in order,
 * carrying the new state. Stopping in finally must fire the close callback and leave the player
 * not running.
 */
package com.gartarel.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartarel.util.PlayerFinder;

import java.net.UnixDomainSocketAddress;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** MpvPlayer driving the real mpv through its JSON IPC socket. */
class MpvPlayerTest {

    @Test
    void drivesRealMpv() throws Exception {
        // find skips the test when there is no display or player, or when it runs as root.
        MpvPlayer mpv = new MpvPlayer(PlayerUnderTest.find(PlayerFinder.findMpv()));
        AtomicBoolean closed = new AtomicBoolean();
        AtomicInteger pauseChanges = new AtomicInteger();
        mpv.setOnClose(() -> closed.set(true));
        mpv.setOnPauseChange(pauseChanges::incrementAndGet);
        assertTrue(mpv.start(null), "mpv started and its IPC answered");
        try {
            mpv.loadFile(PlayerUnderTest.video());
            // 30000 ms is the length of the test video.
            PlayerUnderTest.await("file loaded", () -> mpv.getDurationMs() == 30000);
            assertEquals("test.mp4", mpv.getFilename());

            mpv.setPaused(false);
            PlayerUnderTest.await("playing", () -> mpv.getPositionMs() > 500);
            // The extra 600 ms lets the player's state be read again before checking that it
            // stayed unpaused.
            Thread.sleep(600);
            assertFalse(mpv.isPaused(), "the poll reads the pause state, not another reply");
            assertEquals(30000, mpv.getDurationMs());

            mpv.setPaused(true);
            mpv.setPositionMs(20000);
            Thread.sleep(600);
            assertTrue(mpv.isPaused());
            // The position may be off by up to 300 ms.
            assertEquals(20000, mpv.getPositionMs(), 300);
            assertEquals(30000, mpv.getDurationMs());
            assertEquals(0, pauseChanges.get(), "our own commands are not taken for the user's");
            mpv.displayMessage("Synced", 2);

            // What is done in mpv itself is told once, with the player's new state
            List<String> told = new CopyOnWriteArrayList<>();
            mpv.setOnPauseChange(() -> told.add("paused=" + mpv.isPaused()));
            mpv.setOnSeek(() -> told.add("seek to " + mpv.getPositionMs() / 1000));
            // The socket path is a private field; raw JSON IPC commands are written to it, one per
            // line.
            try (SocketChannel user = SocketChannel.open(UnixDomainSocketAddress.of((Path) PlayerUnderTest.field(mpv, "ipcPath")))) {
                user.write(StandardCharsets.UTF_8.encode("{\"command\":[\"set_property\",\"pause\",false]}\n"));
                // Each callback is awaited before the next command is sent, which fixes the order
                // checked below.
                PlayerUnderTest.await("play told", () -> told.size() == 1);
                user.write(StandardCharsets.UTF_8.encode("{\"command\":[\"seek\",\"5\",\"absolute\"]}\n"));
                PlayerUnderTest.await("seek told", () -> told.size() == 2);
            }
            // The extra wait lets any duplicate callback arrive before the exact list is compared.
            Thread.sleep(600);
            assertEquals(List.of("paused=false", "seek to 5"), told);
        } finally {
            mpv.stop();
        }
        assertTrue(closed.get());
        assertFalse(mpv.isRunning());
    }
}
