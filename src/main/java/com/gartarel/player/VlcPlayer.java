/*
 * Controls a VLC process through a Lua interface script copied into VLC's per-user Lua folder, and
 * talks to it with a line-based text protocol over a localhost TCP socket. start installs the
 * script, launches VLC on a random port, drains its output on a separate thread, then retries the
 * connection before a scheduled poller sends "." every 200 ms and parses the key/value reply. Each
 * parsed reply updates the volatile state that the getters read, and fires the file, pause and
 * seek callbacks. setPaused, setPositionMs and loadFile record debounce times, so that changes
 * this class asked for are not reported back as user actions. sendCommand is synchronized, so a
 * request and its reply from the poller thread and from a caller thread never interleave.
 */
package com.gartarel.player;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VlcPlayer implements MediaPlayer {
    private static final Logger log = LoggerFactory.getLogger(VlcPlayer.class);
    /**
     * Length of the window after a set call in which pause and position changes are treated as
     * echoes of that call.
     */
    private static final long DEBOUNCE_MS = 800;
    /**
     * At a 200 ms poll interval, normal playback moves about 0.2 s between polls, so a jump larger
     * than this counts as a seek.
     */
    private static final double SEEK_THRESHOLD_SECONDS = 2.0;
    
    private final String vlcPath;
    private Process vlcProcess;
    private Socket socket;
    private BufferedReader reader;
    private PrintWriter writer;
    /**
     * isRunning needs both flags: running turns true once the process is launched, and connected
     * turns true once the socket is open.
     */
    private volatile boolean running = false;
    private volatile boolean connected = false;

    private volatile String filename = "";
    private volatile long durationMs = 0;
    private volatile long positionMs = 0;
    private volatile boolean paused = true;
    private volatile long fileSizeBytes = 0;

    private int port;
    private ScheduledExecutorService poller;
    private Runnable onClose;
    private Runnable onFileChange;
    private Runnable onPauseChange;
    private Runnable onSeek;
    
    /**
     * Debounce timestamps and last-seen values, which each poll compares against the new reply.
     */
    private volatile long lastSetPausedTime = 0;
    private volatile long lastSetPositionTime = 0;
    private volatile boolean expectedPausedState = true;
    private volatile String lastFilename = "";
    private volatile boolean lastPaused = true;
    private volatile double lastPosition = 0.0;
    
    public VlcPlayer(String vlcPath) {
        this.vlcPath = vlcPath;
        // nextInt(1000) gives 0 to 999, so the port lies between 10123 and 11122. The same value
        // is passed to the script and used for the connection.
        this.port = 10123 + new Random().nextInt(1000);
    }
    
    @Override
    public boolean start(String initialFile) {
        try {
            // Installed before launch so VLC can find the script at startup. A failure here is
            // only logged, and the connect loop below then decides whether start succeeds.
            installLuaScript();
            
            List<String> cmd = new ArrayList<>();
            cmd.add(vlcPath);
            cmd.add("--extraintf=luaintf");
            cmd.add("--lua-intf=gartarel");
            // Tells the Lua script which port to listen on, so it matches the port the socket
            // connects to.
            cmd.add("--lua-config=gartarel={port=" + port + "}");
            cmd.add("--no-video-title-show");
            cmd.add("--play-and-pause");
            
            if (initialFile != null) {
                cmd.add(initialFile);
            }
            
            log.info("Starting VLC with GartaRel interface on port {}", port);
            ProcessBuilder pb = new ProcessBuilder(cmd);
            // Merges stderr into stdout so that one thread can drain both. A child process whose
            // pipe is never read can block once the pipe fills.
            pb.redirectErrorStream(true);
            vlcProcess = pb.start();
            running = true;

            // Logs VLC output until the stream ends, which happens when the process exits.
            new Thread(() -> {
                try {
                    BufferedReader br = new BufferedReader(new InputStreamReader(vlcProcess.getInputStream()));
                    String line;
                    while ((line = br.readLine()) != null) {
                        log.debug("VLC: {}", line);
                    }
                } catch (IOException e) {
                }
            }, "VLC-Output").start();

            Thread.sleep(2500);

            // Up to 20 attempts, each with a 1 s connect timeout plus a 300 ms pause on failure,
            // so this loop adds at most about 26 s after the initial 2.5 s wait.
            for (int i = 0; i < 20; i++) {
                try {
                    socket = new Socket();
                    socket.connect(new InetSocketAddress("localhost", port), 1000);
                    socket.setSoTimeout(500);
                    reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    writer = new PrintWriter(socket.getOutputStream(), true);
                    connected = true;
                    log.info("Connected to VLC GartaRel interface on port {}", port);
                    break;
                } catch (Exception e) {
                    log.debug("Waiting for VLC... ({})", e.getMessage());
                    Thread.sleep(300);
                }
            }
            
            if (!connected) {
                log.error("Failed to connect to VLC GartaRel interface. Make sure gartarel.lua is installed.");
                // stop also kills the process and runs onClose, so a failed start still notifies
                // the close listener.
                stop();
                return false;
            }

            startPolling();
            return true;
            
        } catch (Exception e) {
            log.error("Failed to start VLC: {}", e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * Copies the bundled script over any existing copy on every start. Every failure is logged as
     * a warning and never stops the launch.
     */
    private void installLuaScript() {
        try {
            String luaDir = getLuaInterfaceDir();
            if (luaDir == null) {
                log.warn("Could not determine VLC Lua directory");
                return;
            }

            Path luaPath = Paths.get(luaDir);
            Files.createDirectories(luaPath);

            Path targetFile = luaPath.resolve("gartarel.lua");
            try (InputStream is = getClass().getResourceAsStream("/lua/gartarel.lua")) {
                if (is != null) {
                    Files.copy(is, targetFile, StandardCopyOption.REPLACE_EXISTING);
                    log.info("Installed gartarel.lua to {}", targetFile);
                } else {
                    log.warn("gartarel.lua not found in resources");
                }
            }
        } catch (Exception e) {
            log.warn("Could not install Lua script: {}", e.getMessage());
        }
    }
    
    /**
     * Returns null only on Windows when APPDATA is unset. The macOS path and the fallback path are
     * built from user.home.
     */
    private String getLuaInterfaceDir() {
        String os = System.getProperty("os.name").toLowerCase();
        String home = System.getProperty("user.home");
        
        if (os.contains("win")) {
            String appdata = System.getenv("APPDATA");
            if (appdata != null) {
                return appdata + "\\vlc\\lua\\intf";
            }
        } else if (os.contains("mac")) {
            return home + "/Library/Application Support/org.videolan.vlc/lua/intf";
        } else {
            return home + "/.local/share/vlc/lua/intf";
        }
        return null;
    }
    
    private void startPolling() {
        poller = Executors.newSingleThreadScheduledExecutor();
        // The first poll runs after 500 ms and then every 200 ms on one thread, so polls never
        // overlap. poll catches its own exceptions because a task that throws would stop all later
        // runs.
        poller.scheduleAtFixedRate(this::poll, 500, 200, TimeUnit.MILLISECONDS);
    }
    
    private void poll() {
        if (!connected) return;
        
        try {
            String response = sendCommand(".");
            // A timeout or error skips this cycle and leaves all state as it was.
            if (response == null) return;

            parseResponse(response);

        } catch (Exception e) {
            log.debug("Poll error: {}", e.getMessage());
        }
    }
    
    /**
     * Each reply line has the form "key: value". Splitting at the first ": " keeps later colons in
     * the value, so "filename: a: b.mkv" gives the value "a: b.mkv". Unknown keys are ignored.
     */
    private void parseResponse(String response) {
        long now = System.currentTimeMillis();
        boolean withinSetPausedDebounce = (now - lastSetPausedTime) < DEBOUNCE_MS;
        boolean withinSetPositionDebounce = (now - lastSetPositionTime) < DEBOUNCE_MS;
        
        // Stays 0 when the reply has no usable position line, and that 0 is then used in the seek
        // check below.
        double currentPosition = 0;
        
        for (String line : response.split("\n")) {
            if (line.isEmpty()) continue;

            String[] parts = line.split(": ", 2);
            if (parts.length < 2) continue;

            String key = parts[0].trim();
            String value = parts[1].trim();
            
            switch (key) {
                case "filename" -> {
                    // An empty value or "no-input" keeps the previous filename. The callback fires
                    // only when the name differs from the last one seen.
                    if (!value.isEmpty() && !value.equals("no-input")) {
                        if (!value.equals(lastFilename)) {
                            lastFilename = value;
                            filename = value;
                            if (onFileChange != null) {
                                onFileChange.run();
                            }
                        }
                    }
                }
                case "position" -> {
                    try {
                        currentPosition = Double.parseDouble(value);
                        // Seconds are truncated to milliseconds, so 12.3456 becomes 12345.
                        positionMs = (long)(currentPosition * 1000);
                    } catch (NumberFormatException e) {}
                }
                case "duration" -> {
                    try {
                        durationMs = (long)(Double.parseDouble(value) * 1000);
                    } catch (NumberFormatException e) {}
                }
                case "playstate" -> {
                    // Any state other than "playing", including an unknown one, counts as paused.
                    boolean nowPaused = !"playing".equals(value);
                    
                    // Only transitions are handled. setPaused already updates lastPaused, so VLC
                    // confirming the requested state produces no transition here at all.
                    if (nowPaused != lastPaused) {
                        lastPaused = nowPaused;
                        paused = nowPaused;
                        // Inside the window, a change to the expected state is suppressed and any
                        // other change is reported. For example, after setPaused(false), a poll
                        // 300 ms later that reports paused fires onPauseChange.
                        if (withinSetPausedDebounce) {
                            if (nowPaused == expectedPausedState) {
                                log.debug("Pause state changed to expected value, suppressing callback");
                            } else {
                                log.debug("Pause state changed unexpectedly (expected {}, got {})", 
                                        expectedPausedState, nowPaused);
                                if (onPauseChange != null) {
                                    onPauseChange.run();
                                }
                            }
                        } else {
                            log.debug("Pause state changed by user: {} -> {}", !nowPaused, nowPaused);
                            if (onPauseChange != null) {
                                onPauseChange.run();
                            }
                        }
                    }
                }
            }
        }
        
        // A position jump outside our own set-position window is treated as a user seek
        if (!withinSetPositionDebounce && lastPosition > 0) {
            // Example: lastPosition 10.0 and a reply of 15.5 give a difference of 5.5 s, which is
            // above 2.0, so onSeek runs. A lastPosition of 0 skips the check, so the first
            // reported position is never a seek.
            double posDiff = Math.abs(currentPosition - lastPosition);
            if (posDiff > SEEK_THRESHOLD_SECONDS) {
                log.debug("Detected user seek: {} -> {} (diff: {}s)", lastPosition, currentPosition, posDiff);
                if (onSeek != null) {
                    onSeek.run();
                }
            }
        }
        // Updated on every poll, even inside a debounce window, so the next comparison uses this
        // reply.
        lastPosition = currentPosition;
    }
    
    /**
     * Sends one line, then reads lines until no more data is immediately available. A timeout on
     * any readLine discards the lines already read and returns null.
     */
    private synchronized String sendCommand(String cmd) {
        if (!connected || writer == null || reader == null) return null;
        
        try {
            writer.println(cmd);
            StringBuilder sb = new StringBuilder();
            String line;
            // Each readLine waits at most 300 ms, so a missing reply blocks the caller, or the
            // poller that holds the lock, for about that long.
            socket.setSoTimeout(300);
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
                if (!reader.ready()) break;
            }
            return sb.toString();
        } catch (SocketTimeoutException e) {
            return null;
        } catch (Exception e) {
            log.debug("Command error: {}", e.getMessage());
            return null;
        }
    }
    
    @Override
    public void stop() {
        running = false;
        // Cleared first so that later polls and commands return early.
        connected = false;
        
        if (poller != null) {
            // shutdownNow interrupts a poll that is running and cancels future ones.
            poller.shutdownNow();
        }
        
        try {
            sendCommand("close");
        } catch (Exception e) {}
        
        try { if (reader != null) reader.close(); } catch (Exception e) {}
        try { if (writer != null) writer.close(); } catch (Exception e) {}
        try { if (socket != null) socket.close(); } catch (Exception e) {}
        try { if (vlcProcess != null) vlcProcess.destroyForcibly(); } catch (Exception e) {}
        
        // Runs on whichever thread called stop, including the failure path inside start.
        if (onClose != null) {
            onClose.run();
        }
    }
    
    @Override
    public boolean isRunning() {
        return running && connected;
    }
    
    @Override
    public void loadFile(String path) {
        // Both windows are stamped so that the pause and position jumps caused by switching files
        // are not reported as user actions, and paused is expected.
        lastSetPausedTime = System.currentTimeMillis();
        lastSetPositionTime = System.currentTimeMillis();
        expectedPausedState = true;
        
        sendCommand("load-file: " + path);
        // Blocks the caller for 500 ms between loading and pausing.
        try { Thread.sleep(500); } catch (InterruptedException e) {}
        sendCommand("set-playstate: paused");
    }
    
    @Override
    public void setPaused(boolean p) {
        // Local state is updated right away, so isPaused reflects the request before the next poll
        // confirms it.
        lastSetPausedTime = System.currentTimeMillis();
        expectedPausedState = p;
        paused = p;
        lastPaused = p;
        log.debug("Setting paused to {} (will suppress callback for {}ms)", p, DEBOUNCE_MS);
        sendCommand("set-playstate: " + (p ? "paused" : "playing"));
    }
    
    @Override
    public boolean isPaused() {
        return paused;
    }
    
    @Override
    public void setPositionMs(long ms) {
        lastSetPositionTime = System.currentTimeMillis();
        positionMs = ms;
        // Stored in seconds so that the next poll compares against the target, not the old
        // position. For example, 90000 ms is sent as "set-position: 90.0".
        lastPosition = ms / 1000.0;
        log.debug("Setting position to {}ms (will suppress callback for {}ms)", ms, DEBOUNCE_MS);
        sendCommand("set-position: " + (ms / 1000.0));
    }
    
    @Override
    public long getPositionMs() {
        return positionMs;
    }
    
    @Override
    public long getDurationMs() {
        return durationMs;
    }
    
    @Override
    public String getFilename() {
        return filename;
    }
    
    @Override
    public long getFileSizeBytes() {
        return fileSizeBytes;
    }
    
    @Override
    public void displayMessage(String msg, int seconds) {
        // Sent as "display-osd: <seconds>, <msg>", for example "display-osd: 5, Ready".
        sendCommand("display-osd: " + seconds + ", " + msg);
    }
    
    @Override
    public void setOnClose(Runnable callback) {
        this.onClose = callback;
    }
    
    /**
     * The file, pause and seek callbacks run on the poller thread from inside parseResponse, so
     * they should not block it.
     */
    @Override
    public void setOnFileChange(Runnable callback) {
        this.onFileChange = callback;
    }
    
    @Override
    public void setOnPauseChange(Runnable callback) {
        this.onPauseChange = callback;
    }
    
    @Override
    public void setOnSeek(Runnable callback) {
        this.onSeek = callback;
    }
}
