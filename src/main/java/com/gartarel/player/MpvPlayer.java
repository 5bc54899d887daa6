/*
 * Runs mpv as a child process and controls it with JSON commands over a Unix domain socket.
 * start() launches mpv, drains its output, connects to the socket with retries, then schedules
 * poll() to read pause, time-pos, duration and filename and to fire callbacks when they change.
 * The setters raise settingState and stamp lastCommandTime so that poll() stays silent about
 * changes this class caused itself. sendCommand() is synchronized and reads until the reply with
 * its request_id, so replies to commands written directly by setPausedInternal() and stop() are
 * skipped there. Commands are dropped until start() has connected.
 */
package com.gartarel.player;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * mpv player controlled via JSON IPC over its Unix socket.
 *
 * Uses one persistent IPC connection and starts mpv with --idle=yes
 * so it stays alive after a file closes.
 */
public class MpvPlayer implements MediaPlayer {

    /**
     * Shared by all instances.
     */
    private static final Logger log = LoggerFactory.getLogger(MpvPlayer.class);
    private static final Gson gson = new Gson();

    private final String mpvPath;
    private Process mpvProcess;
    private SocketChannel socket;
    private BufferedReader reader;
    private PrintWriter writer;
    /**
     * running becomes true once the process starts and connected once the socket opens;
     * isRunning() needs both, and stop() clears both.
     */
    private volatile boolean running = false;
    private volatile boolean connected = false;

    private volatile String filename = "";
    private volatile long durationMs = 0;
    private volatile long positionMs = 0;
    private volatile boolean paused = true;
    private volatile long fileSizeBytes = 0;

    private int port;
    private final Path ipcPath;
    /**
     * Only changed inside the synchronized sendCommand(), so ids stay unique per connection.
     */
    private int requestId = 0;
    private ScheduledExecutorService poller;

    private Runnable onClose;
    private Runnable onFileChange;
    private Runnable onPauseChange;
    private Runnable onSeek;

    /** When true, we are programmatically changing state - suppress event firing */
    private volatile boolean settingState = false;

    /** Track last programmatic command time to debounce */
    private volatile long lastCommandTime = 0;
    /**
     * poll() fires no pause or seek callback within this many milliseconds of a setter. For
     * example, if setPaused() runs at t=1000 and a poll at t=1300 sees the change, 300 < 500, so
     * lastPaused is updated but onPauseChange does not run.
     */
    private static final long COMMAND_DEBOUNCE_MS = 500;

    /**
     * Last values poll() compared against; setPausedInternal() also writes lastPaused so its own
     * change is not reported as new.
     */
    private volatile String lastFilename = "";
    private volatile boolean lastPaused = true;

    public MpvPlayer(String mpvPath) {
        this.mpvPath = mpvPath;
        // The port only names the socket file: a draw of 37 gives 10237 and
        // gartarel-mpv-10237.sock in the temp directory.
        this.port = 10200 + new Random().nextInt(1000);
        this.ipcPath = Path.of(System.getProperty("java.io.tmpdir"), "gartarel-mpv-" + port + ".sock");
    }

    @Override
    public boolean start(String initialFile) {
        try {
            List<String> cmd = new ArrayList<>();
            cmd.add(mpvPath);
            // --idle keeps mpv alive with no file, --pause matches the initial paused = true,
            // --keep-open holds the last frame at end of file, and --force-window opens a window
            // even when idle.
            cmd.add("--idle=yes");
            cmd.add("--input-ipc-server=" + ipcPath);
            cmd.add("--pause");
            cmd.add("--keep-open=yes");
            cmd.add("--force-window=yes");
            if (initialFile != null) cmd.add(initialFile);

            log.info("Starting MPV with IPC on {}", ipcPath);
            ProcessBuilder pb = new ProcessBuilder(cmd);
            // With stderr merged into stdout, one drain thread empties the only pipe; an undrained
            // pipe can fill and block mpv.
            pb.redirectErrorStream(true);
            mpvProcess = pb.start();
            running = true;

            // Drain stdout
            new Thread(() -> {
                try {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(mpvProcess.getInputStream()));
                    String line;
                    while ((line = br.readLine()) != null) {
                        log.debug("MPV: {}", line);
                    }
                } catch (IOException ignored) {}
            }, "MPV-Output").start();

            // Wait for mpv to start and open IPC port
            Thread.sleep(2000);

            // After the fixed 2 s wait, up to 20 attempts 300 ms apart, so roughly 8 s in total
            // before giving up.
            for (int i = 0; i < 20; i++) {
                try {
                    socket = SocketChannel.open(UnixDomainSocketAddress.of(ipcPath));
                    reader = new BufferedReader(new InputStreamReader(Channels.newInputStream(socket)));
                    writer = new PrintWriter(Channels.newOutputStream(socket), true);
                    connected = true;
                    log.info("Connected to MPV IPC on {}", ipcPath);
                    break;
                } catch (Exception e) {
                    log.debug("Waiting for MPV... ({})", e.getMessage());
                    Thread.sleep(300);
                }
            }

            if (!connected) {
                log.error("Failed to connect to MPV IPC");
                // stop() also runs onClose, so a failed start still reports a close.
                stop();
                return false;
            }

            startPolling();
            return true;
        } catch (Exception e) {
            log.error("Failed to start MPV: {}", e.getMessage(), e);
            return false;
        }
    }

    private void startPolling() {
        poller = Executors.newSingleThreadScheduledExecutor();
        // First poll after 500 ms, then every 200 ms; a single-thread scheduler never overlaps
        // runs.
        poller.scheduleAtFixedRate(this::poll, 500, 200, TimeUnit.MILLISECONDS);
    }

    private void poll() {
        // Skips the whole cycle while a setter is issuing commands.
        if (!connected || settingState) return;
        try {
            // Get pause state
            JsonObject pauseResult = sendCommand("get_property", "pause");
            if (pauseResult != null && pauseResult.has("data")) {
                boolean nowPaused = pauseResult.get("data").getAsBoolean();
                // settingState is checked again because a setter may start while the sendCommand()
                // above is blocked.
                if (nowPaused != lastPaused && !settingState) {
                    lastPaused = nowPaused;
                    paused = nowPaused;
                    if (System.currentTimeMillis() - lastCommandTime > COMMAND_DEBOUNCE_MS) {
                        if (onPauseChange != null) onPauseChange.run();
                    }
                }
            }

            // Get time position
            JsonObject posResult = sendCommand("get_property", "time-pos");
            if (posResult != null && posResult.has("data") && !posResult.get("data").isJsonNull()) {
                // mpv reports seconds as a double: 12.345 becomes 12345 ms.
                long newPos = (long)(posResult.get("data").getAsDouble() * 1000);
                long oldPos = positionMs;
                positionMs = newPos;
                long diff = Math.abs(newPos - oldPos);
                // Only fire seek if position jumped more than 3 seconds and not from our command
                if (diff > 3000 && oldPos > 0 && !settingState
                        && System.currentTimeMillis() - lastCommandTime > COMMAND_DEBOUNCE_MS) {
                    if (onSeek != null) onSeek.run();
                }
            }

            // Get duration
            JsonObject durResult = sendCommand("get_property", "duration");
            if (durResult != null && durResult.has("data") && !durResult.get("data").isJsonNull()) {
                durationMs = (long)(durResult.get("data").getAsDouble() * 1000);
            }

            // Get filename - detect file changes
            JsonObject fnResult = sendCommand("get_property", "filename");
            if (fnResult != null && fnResult.has("data") && !fnResult.get("data").isJsonNull()) {
                String fn = fnResult.get("data").getAsString();
                // An empty name is ignored; the first non-empty name fires onFileChange because
                // lastFilename starts empty.
                if (!fn.isEmpty() && !fn.equals(lastFilename)) {
                    lastFilename = fn;
                    filename = fn;
                    if (onFileChange != null) onFileChange.run();
                }
            }
        } catch (Exception e) {
            log.debug("Poll error: {}", e.getMessage());
        }
    }

    /**
     * Synchronized so the poller and caller threads cannot interleave a write with another
     * thread's read of the reply.
     */
    private synchronized JsonObject sendCommand(String... args) {
        if (!connected || writer == null || reader == null) return null;
        try {
            JsonObject cmd = new JsonObject();
            JsonArray cmdArray = new JsonArray();
            for (String arg : args) {
                cmdArray.add(arg);
            }
            cmd.add("command", cmdArray);
            // Pre-increment makes the first id 1.
            cmd.addProperty("request_id", ++requestId);
            writer.println(gson.toJson(cmd));
            writer.flush();

            // Skip event lines and the replies to commands written without reading, up to this command's reply
            JsonObject reply;
            do {
                String response = reader.readLine();
                // End of stream means the socket closed.
                if (response == null) return null;
                reply = JsonParser.parseString(response).getAsJsonObject();
            } while (!reply.has("request_id") || reply.get("request_id").getAsInt() != requestId);
            return reply;
        } catch (Exception e) {
            log.debug("Command error: {}", e.getMessage());
            return null;
        }
    }

    @Override
    public void stop() {
        running = false;
        connected = false;
        // The poller is shut down before the streams close, so it stops issuing commands on a
        // closing socket.
        if (poller != null) poller.shutdownNow();
        try {
            JsonObject cmd = new JsonObject();
            JsonArray arr = new JsonArray();
            arr.add("quit");
            cmd.add("command", arr);
            if (writer != null) {
                // The writer was created with autoflush, so println sends the quit at once.
                writer.println(gson.toJson(cmd));
            }
        } catch (Exception ignored) {}

        try { if (reader != null) reader.close(); } catch (Exception ignored) {}
        try { if (writer != null) writer.close(); } catch (Exception ignored) {}
        try { if (socket != null) socket.close(); } catch (Exception ignored) {}
        // Kills the process even if the quit request was already handled.
        try { if (mpvProcess != null) mpvProcess.destroyForcibly(); } catch (Exception ignored) {}

        if (onClose != null) onClose.run();
    }

    @Override
    public boolean isRunning() {
        return running && connected;
    }

    @Override
    public void loadFile(String path) {
        // settingState stays raised across the 500 ms wait, so poll() skips those cycles while the
        // file loads.
        settingState = true;
        lastCommandTime = System.currentTimeMillis();
        sendCommand("loadfile", path, "replace");
        // An interrupt here is swallowed, and the pause is still sent.
        try { Thread.sleep(500); } catch (InterruptedException ignored) {}
        // Keep paused after load
        setPausedInternal(true);
        settingState = false;
    }

    @Override
    public void setPaused(boolean paused) {
        settingState = true;
        lastCommandTime = System.currentTimeMillis();
        setPausedInternal(paused);
        settingState = false;
    }

    private void setPausedInternal(boolean paused) {
        this.paused = paused;
        this.lastPaused = paused;
        JsonObject cmd = new JsonObject();
        JsonArray arr = new JsonArray();
        arr.add("set_property");
        arr.add("pause");
        // Added as a JSON boolean, which sendCommand() cannot send since it only takes strings.
        arr.add(paused);
        cmd.add("command", arr);
        if (writer != null) {
            writer.println(gson.toJson(cmd));
            writer.flush();
        }
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public void setPositionMs(long ms) {
        settingState = true;
        lastCommandTime = System.currentTimeMillis();
        // Stored first so getPositionMs() reports the target before the next poll.
        positionMs = ms;
        // Milliseconds become seconds: 90500 is sent as "90.5".
        sendCommand("seek", String.valueOf(ms / 1000.0), "absolute");
        settingState = false;
    }

    @Override
    public long getPositionMs() { return positionMs; }

    @Override
    public long getDurationMs() { return durationMs; }

    @Override
    public String getFilename() { return filename; }

    @Override
    public long getFileSizeBytes() { return fileSizeBytes; }

    @Override
    public void displayMessage(String msg, int seconds) {
        // mpv takes the duration in milliseconds, so 3 seconds is sent as "3000".
        sendCommand("show-text", msg, String.valueOf(seconds * 1000));
    }

    @Override
    public void setOnClose(Runnable callback) { this.onClose = callback; }

    @Override
    public void setOnFileChange(Runnable callback) { this.onFileChange = callback; }

    @Override
    public void setOnPauseChange(Runnable callback) { this.onPauseChange = callback; }

    @Override
    public void setOnSeek(Runnable callback) { this.onSeek = callback; }
}
