package com.gartarel.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartarel.util.PlayerFinder;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** MpvPlayer driving the real mpv through its JSON IPC socket. */
class MpvPlayerTest {

    @Test
    void drivesRealMpv() throws Exception {
        MpvPlayer mpv = new MpvPlayer(PlayerUnderTest.find(PlayerFinder.findMpv()));
        AtomicBoolean closed = new AtomicBoolean();
        AtomicInteger pauseChanges = new AtomicInteger();
        mpv.setOnClose(() -> closed.set(true));
        mpv.setOnPauseChange(pauseChanges::incrementAndGet);
        assertTrue(mpv.start(null), "mpv started and its IPC answered");
        try {
            mpv.loadFile(PlayerUnderTest.video());
            PlayerUnderTest.await("file loaded", () -> mpv.getDurationMs() == 30000);
            assertEquals("test.mp4", mpv.getFilename());

            mpv.setPaused(false);
            PlayerUnderTest.await("playing", () -> mpv.getPositionMs() > 500);
            Thread.sleep(600);
            assertFalse(mpv.isPaused(), "the poll reads the pause state, not another reply");
            assertEquals(30000, mpv.getDurationMs());

            mpv.setPaused(true);
            mpv.setPositionMs(20000);
            Thread.sleep(600);
            assertTrue(mpv.isPaused());
            assertEquals(20000, mpv.getPositionMs(), 300);
            assertEquals(30000, mpv.getDurationMs());
            assertEquals(0, pauseChanges.get(), "our own commands are not taken for the user's");
            mpv.displayMessage("Synced", 2);
        } finally {
            mpv.stop();
        }
        assertTrue(closed.get());
        assertFalse(mpv.isRunning());
    }
}
