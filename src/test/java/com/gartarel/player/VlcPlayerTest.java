package com.gartarel.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartarel.util.PlayerFinder;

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
            assertEquals(20000, vlc.getPositionMs(), 300);
            vlc.displayMessage("Synced", 2);
        } finally {
            vlc.stop();
        }
        assertTrue(closed.get());
        assertFalse(vlc.isRunning());
    }
}
