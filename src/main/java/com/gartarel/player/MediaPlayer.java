package com.gartarel.player;

/**
 * Interface for media player control.
 */
public interface MediaPlayer {
    boolean start(String initialFile);
    void stop();
    boolean isRunning();

    void loadFile(String path);
    void setPaused(boolean paused);
    boolean isPaused();
    void setPositionMs(long positionMs);
    long getPositionMs();
    long getDurationMs();
    String getFilename();
    long getFileSizeBytes();
    void displayMessage(String message, int durationSeconds);

    /** Set callback for when the player is stopped */
    void setOnClose(Runnable callback);
    /** Set callback for when the loaded file changes */
    void setOnFileChange(Runnable callback);
    /** Set callback for when user pauses/unpauses in the player */
    void setOnPauseChange(Runnable callback);
    /** Set callback for when user seeks in the player */
    void setOnSeek(Runnable callback);
}
