/*
 * Runs a console test harness that opens one TCP connection per simulated user to a sync server,
 * speaks the JSP packet protocol, and fakes a media player's position and play state so the server
 * can be exercised without real players. main parses flags into a SimulationConfig, starts each
 * SimulatedUser on a pool thread, optionally starts a random action generator, then blocks in the
 * console loop until quit, after which it disconnects every user and interrupts the pool. Each
 * user runs a receive loop plus background threads for position ticking, position reports and
 * clock sync. These threads share the user's volatile player fields and a synchronized send path.
 * Console commands and random actions only reach the server once a user's connection state allows
 * them.
 */
package com.gartarel.client;

import com.gartarel.protocol.ConnectionState;
import com.gartarel.protocol.JSP;
import com.gartarel.protocol.PacketBuffer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GartaRel Simulation Client
 *
 * Allows testing GartaRel synchronization without actual media players.
 *
 * Commands:
 *   help                     - Show available commands
 *   play                     - Simulate playback start
 *   pause                    - Simulate playback pause
 *   seek <seconds>           - Simulate seeking to position
 *   ready                    - Set ready state
 *   unready                  - Unset ready state
 *   desync <seconds>         - Artificially desync by X seconds
 *   lag <ms>                 - Simulate network lag
 *   status                   - Show current status
 *   chat <message>           - Send chat message
 *   quit                     - Disconnect and exit
 */
public class SimulationClient {

    private static final Logger log = LoggerFactory.getLogger(SimulationClient.class);

    // ANSI colors
    private static final String RESET = "\u001B[0m";
    private static final String RED = "\u001B[31m";
    private static final String GREEN = "\u001B[32m";
    private static final String YELLOW = "\u001B[33m";
    private static final String BLUE = "\u001B[34m";
    private static final String PURPLE = "\u001B[35m";
    private static final String CYAN = "\u001B[36m";

    /**
     * Palette cycled by user index, so user i gets USER_COLORS[i % 5]; the sixth user reuses the
     * first color.
     */
    private static final String[] USER_COLORS = {GREEN, YELLOW, BLUE, PURPLE, CYAN};

    /**
     * Users must be submitted before the console starts, because runCLI blocks the main thread
     * until quit and only then does cleanup run.
     */
    public static void main(String[] args) {
        SimulationConfig config = parseArgs(args);

        printBanner();

        log.info(CYAN + "Starting GartaRel Simulation Environment" + RESET);
        log.info("Server: {}:{}", config.server, config.port);
        log.info("Room: {}", config.room);
        log.info("Simulated users: {}", config.userCount);
        log.info("File duration: {}ms ({})", config.fileDurationMs, formatTime(config.fileDurationMs));
        log.info("Actions enabled: {}", config.enableActions);
        log.info("Latency simulation: {}ms", config.latencyMs);
        log.info("");

        // Create simulated users
        List<SimulatedUser> users = new ArrayList<>();
        // One thread per user, since each SimulatedUser.run stays in its receive loop for the
        // whole session, plus one for the optional action simulator; with fewer threads, later
        // users would wait in the queue until an earlier session ended.
        ExecutorService executor = Executors.newFixedThreadPool(config.userCount + 1);

        for (int i = 0; i < config.userCount; i++) {
            String username = "SimUser" + (i + 1);
            String color = USER_COLORS[i % USER_COLORS.length];
            SimulatedUser user = new SimulatedUser(config, username, color, i);
            users.add(user);
            executor.submit(user);
        }

        // Start action simulator if enabled
        if (config.enableActions) {
            // The simulator reads the same users list; the list is not modified after this loop,
            // so both threads only read it.
            executor.submit(() -> runActionSimulator(users, config));
        }

        // Run CLI
        runCLI(users, config);

        // Cleanup
        log.info(YELLOW + "Shutting down simulation..." + RESET);
        // Disconnect clears each user's flags and closes its socket, which ends that user's
        // receive loop.
        for (SimulatedUser user : users) {
            user.disconnect();
        }
        // shutdownNow interrupts the pool threads, which ends the action simulator's sleep with
        // InterruptedException.
        executor.shutdownNow();
    }

    /**
     * The banner is printed between CYAN and RESET so all of it takes the color.
     */
    private static void printBanner() {
        System.out.println(CYAN);
        System.out.println("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
        System.out.println("║        GartaRel Simulation Environment v1.0              ║");
        System.out.println("║   Test synchronization without real media players     ║");
        System.out.println("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");
        System.out.println(RESET);
    }

    // ==================== CLI INTERFACE ====================

    private static void runCLI(List<SimulatedUser> users, SimulationConfig config) {
        Scanner scanner = new Scanner(System.in);

        printHelp();

        // Loops until quit, exit or q returns; any exception from a command, such as a
        // NumberFormatException from a non-numeric user number, is caught below and printed so the
        // loop continues.
        while (true) {
            System.out.print(CYAN + "\nsim> " + RESET);
            String line = scanner.nextLine().trim();

            if (line.isEmpty()) continue;

            String[] parts = line.split("\\s+");
            String cmd = parts[0].toLowerCase();

            try {
                switch (cmd) {
                    case "help", "h", "?" -> printHelp();

                    case "status", "s" -> printStatus(users);

                    case "play" -> {
                        // User numbers typed on the console are 1-based: "play 2" selects index 1,
                        // and no argument selects user 1. An out-of-range number is silently
                        // ignored.
                        int playUser = parts.length > 1 ? Integer.parseInt(parts[1]) - 1 : 0;
                        if (playUser >= 0 && playUser < users.size()) {
                            users.get(playUser).play();
                        }
                    }

                    case "pause" -> {
                        int pauseUser = parts.length > 1 ? Integer.parseInt(parts[1]) - 1 : 0;
                        if (pauseUser >= 0 && pauseUser < users.size()) {
                            users.get(pauseUser).pause();
                        }
                    }

                    case "seek" -> {
                        // With two arguments the first is the user and the second the seconds;
                        // with one it is only the seconds for user 1. Example: "seek 2 90" gives
                        // index 1 and 90 * 1000 = 90000 ms, while "seek 90" gives index 0 and the
                        // same position.
                        int seekUser = parts.length > 2 ? Integer.parseInt(parts[1]) - 1 : 0;
                        long seekPos = parts.length > 2 ? Long.parseLong(parts[2]) :
                                       parts.length > 1 ? Long.parseLong(parts[1]) : 0;
                        if (seekUser >= 0 && seekUser < users.size()) {
                            users.get(seekUser).seek(seekPos * 1000);
                        }
                    }

                    case "ready" -> {
                        // -1 marks "no argument" and targets every user; "ready 0" also parses to
                        // 0 - 1 = -1 and so readies everyone.
                        int readyUser = parts.length > 1 ? Integer.parseInt(parts[1]) - 1 : -1;
                        if (readyUser == -1) {
                            for (SimulatedUser u : users) u.setReady(true);
                        } else if (readyUser >= 0 && readyUser < users.size()) {
                            users.get(readyUser).setReady(true);
                        }
                    }

                    case "unready" -> {
                        // Same rules as ready: no argument, or 0, clears the flag on every user.
                        int unreadyUser = parts.length > 1 ? Integer.parseInt(parts[1]) - 1 : -1;
                        if (unreadyUser == -1) {
                            for (SimulatedUser u : users) u.setReady(false);
                        } else if (unreadyUser >= 0 && unreadyUser < users.size()) {
                            users.get(unreadyUser).setReady(false);
                        }
                    }

                    case "desync" -> {
                        int desyncUser = parts.length > 2 ? Integer.parseInt(parts[1]) - 1 : 0;
                        // Seconds become milliseconds here; with no argument user 1 is shifted by
                        // a default 5000 ms. Negative values are accepted and shift the position
                        // backwards.
                        long desyncMs = parts.length > 2 ? Long.parseLong(parts[2]) * 1000 :
                                        parts.length > 1 ? Long.parseLong(parts[1]) * 1000 : 5000;
                        if (desyncUser >= 0 && desyncUser < users.size()) {
                            users.get(desyncUser).simulateDesync(desyncMs);
                        }
                    }

                    case "lag" -> {
                        int lagUser = parts.length > 2 ? Integer.parseInt(parts[1]) - 1 : 0;
                        // Unlike seek and desync, lag is taken in milliseconds already, defaulting
                        // to 1000 ms for user 1.
                        long lagMs = parts.length > 2 ? Long.parseLong(parts[2]) :
                                     parts.length > 1 ? Long.parseLong(parts[1]) : 1000;
                        if (lagUser >= 0 && lagUser < users.size()) {
                            users.get(lagUser).simulateLag(lagMs);
                        }
                    }

                    case "chat" -> {
                        int chatUser = 0;
                        // Text after the four-letter command is the message by default, so "chat
                        // hi there" sends "hi there" from user 1.
                        String msg = line.substring(4).trim();
                        // A numeric first word only counts as a user number when a message word
                        // follows; "chat 2" alone sends the text "2" from user 1.
                        if (parts.length > 2 && parts[1].matches("\\d+")) {
                            chatUser = Integer.parseInt(parts[1]) - 1;
                            // Message starts after the user number
                            int afterUser = line.indexOf(parts[1]) + parts[1].length();
                            // Searching for the first message word from just past the user number
                            // keeps the message's own spacing. Example: "chat 2 hello  world"
                            // gives index 1 and the message "hello  world".
                            msg = line.substring(line.indexOf(parts[2], afterUser));
                        }
                        if (chatUser >= 0 && chatUser < users.size()) {
                            users.get(chatUser).sendChat(msg);
                        }
                    }

                    case "quit", "exit", "q" -> {
                        return;
                    }

                    default -> System.out.println(RED + "Unknown command: " + cmd + RESET);
                }
            } catch (Exception e) {
                System.out.println(RED + "Error: " + e.getMessage() + RESET);
            }
        }
    }

    /**
     * The user# arguments listed here are the 1-based numbers parsed in runCLI.
     */
    private static void printHelp() {
        System.out.println();
        System.out.println(YELLOW + "Commands:" + RESET);
        System.out.println("  status (s)           - Show all users' status");
        System.out.println("  play [user#]         - Simulate play (default: user 1)");
        System.out.println("  pause [user#]        - Simulate pause");
        System.out.println("  seek [user#] <sec>   - Simulate seek to position (seconds)");
        System.out.println("  ready [user#]        - Set ready (no user# = all users)");
        System.out.println("  unready [user#]      - Set not ready");
        System.out.println("  desync [user#] <sec> - Artificially desync by X seconds");
        System.out.println("  lag [user#] <ms>     - Simulate network lag for next action");
        System.out.println("  chat [user#] <msg>   - Send chat message");
        System.out.println("  help (h, ?)          - Show this help");
        System.out.println("  quit (q)             - Exit simulation");
        System.out.println();
        System.out.println(CYAN + "Example: seek 1 120" + RESET + " - User 1 seeks to 2:00");
    }

    /**
     * Builds one row per user from the getters; the values come from volatile fields read without
     * a lock, so a row is a snapshot that other threads may be changing at the same moment.
     */
    private static void printStatus(List<SimulatedUser> users) {
        System.out.println();
        System.out.println(YELLOW + "\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557" + RESET);
        System.out.println(YELLOW + "║                        USER STATUS                             ║" + RESET);
        System.out.println(YELLOW + "\u2560\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2563" + RESET);

        for (int i = 0; i < users.size(); i++) {
            SimulatedUser u = users.get(i);
            String state = u.isPaused() ? "PAUSED" : "PLAYING";
            String ready = u.isReady() ? "READY" : "NOT READY";
            String connected = u.isConnected() ? "CONNECTED" : "DISCONNECTED";

            System.out.printf("║ %s%-10s%s │ %s │ %-11s │ %-8s │ %s %s\n",
                u.color, u.username, RESET,
                connected.equals("CONNECTED") ? GREEN + connected + RESET : RED + connected + RESET,
                ready.equals("READY") ? GREEN + ready + RESET : YELLOW + ready + "    " + RESET,
                state.equals("PLAYING") ? GREEN + state + RESET : CYAN + state + " " + RESET,
                formatTime(u.getPositionMs()) + " / " + formatTime(u.getDurationMs()),
                RESET
            );
        }

        System.out.println(YELLOW + "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d" + RESET);
    }

    // ==================== AUTO ACTION SIMULATOR ====================

    private static void runActionSimulator(List<SimulatedUser> users, SimulationConfig config) {
        // All timing below uses fixed sleeps rather than waiting on connection state.
        Random rand = new Random();

        // The three-second pause gives users time to connect and receive a lobby update, because
        // setReady sends nothing while a user is disconnected or still in HANDSHAKE.
        try {
            // Wait for connection
            Thread.sleep(3000);

            log.info(PURPLE + "[ActionSim] Setting all users to ready..." + RESET);
            for (SimulatedUser u : users) {
                u.setReady(true);
                // Readying is spaced 500 ms per user, so with 2 users this phase takes about 1
                // second before the further 2-second pause.
                Thread.sleep(500);
            }

            Thread.sleep(2000);

            // Runs until the pool interrupts this thread; the sleeps then throw
            // InterruptedException, and the flag check covers an interrupt arriving between
            // sleeps.
            while (!Thread.interrupted()) {
                // Random delay between actions
                Thread.sleep(5000 + rand.nextInt(10000));

                // Pick random user
                int userIdx = rand.nextInt(users.size());
                // The preceding sleep lasts 5000 to 14999 ms, since nextInt(10000) yields 0 to
                // 9999.
                SimulatedUser user = users.get(userIdx);

                // Random action
                int action = rand.nextInt(10);

                // nextInt(10) is uniform over 0 to 9, so the branches fire with about 40%, 30%,
                // 20% and 10% probability: toggle, seek, desync, chat.
                if (action < 4) {
                    // Play/Pause toggle
                    if (user.isPaused()) {
                        log.info(PURPLE + "[ActionSim] " + user.username + " plays" + RESET);
                        // play, pause and seek return early unless the user is connected and in
                        // WATCH, so before watch mode these actions are only logged here.
                        user.play();
                    } else {
                        log.info(PURPLE + "[ActionSim] " + user.username + " pauses" + RESET);
                        user.pause();
                    }
                } else if (action < 7) {
                    // Random seek
                    long maxPos = user.getDurationMs();
                    // The seek target is uniform in [0, duration) milliseconds.
                    long seekTo = rand.nextLong(maxPos);
                    log.info(PURPLE + "[ActionSim] " + user.username + " seeks to " +
                             formatTime(seekTo) + RESET);
                    user.seek(seekTo);
                } else if (action < 9) {
                    // Artificial desync
                    long desync = (rand.nextLong(10) - 5) * 1000; // -5 to +4 seconds
                    // nextLong(10) yields 0 to 9, so the offset runs from (0 - 5) * 1000 = -5000
                    // ms to (9 - 5) * 1000 = 4000 ms; it replaces rather than adds to any earlier
                    // offset.
                    log.info(PURPLE + "[ActionSim] " + user.username + " artificial desync: " +
                             desync + "ms" + RESET);
                    user.simulateDesync(desync);
                } else {
                    // Random chat
                    String[] messages = {"Nice movie!", "lol", "Wait what happened?",
                                        "BRB", "Back"};
                    user.sendChat(messages[rand.nextInt(messages.length)]);
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching cleared; the method then returns and the
            // pool thread drops this task.
            Thread.currentThread().interrupt();
        }
    }

    // ==================== CONFIG ====================

    static class SimulationConfig {
        /**
         * Defaults used when a flag is absent; parseArgs mutates these fields before any thread
         * starts, and after that they are only read.
         */
        String server = "localhost";
        int port = JSP.DEFAULT_PORT;
        String room = "TestRoom";
        int userCount = 2;
        /**
         * 3600000 ms = 60 * 60 * 1000.
         */
        long fileDurationMs = 3600000; // 1 hour
        boolean enableActions = false;
        /**
         * Applied as a sleep before every outgoing packet in sendPacket.
         */
        long latencyMs = 0;
        boolean verbose = false;
    }

    private static SimulationConfig parseArgs(String[] args) {
        SimulationConfig config = new SimulationConfig();

        // Value flags consume the following argument by pre-incrementing i, so "--port 2000" sets
        // the port and skips "2000"; unrecognized arguments are ignored.
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--server" -> config.server = args[++i];
                case "--port" -> config.port = Integer.parseInt(args[++i]);
                case "--room" -> config.room = args[++i];
                case "--users" -> config.userCount = Integer.parseInt(args[++i]);
                case "--duration" -> config.fileDurationMs = Long.parseLong(args[++i]);
                case "--actions" -> config.enableActions = true;
                case "--latency" -> config.latencyMs = Long.parseLong(args[++i]);
                case "--verbose" -> config.verbose = true;
                case "--help" -> {
                    printUsage();
                    // Exits before the banner is printed or any connection is made.
                    System.exit(0);
                }
            }
        }

        return config;
    }

    private static void printUsage() {
        System.out.println("GartaRel Simulation Client");
        System.out.println();
        System.out.println("Usage: java -cp gartarel-client.jar com.gartarel.client.SimulationClient [options]");
        System.out.println();
        System.out.println("Options:");
        System.out.println("  --server <host>   Server address (default: localhost)");
        System.out.println("  --port <port>     Server port (default: 1389)");
        System.out.println("  --room <name>     Room name (default: TestRoom)");
        System.out.println("  --users <count>   Number of simulated users (default: 2)");
        System.out.println("  --duration <ms>   Simulated file duration in ms (default: 3600000)");
        System.out.println("  --actions         Enable automatic random actions");
        System.out.println("  --latency <ms>    Simulated network latency (default: 0)");
        System.out.println("  --verbose         Extra verbose output");
        System.out.println("  --help            Show this help");
    }

    /**
     * Truncates to whole seconds and leaves hours unpadded: 3725000 ms gives 3725 s, printed as
     * 1:02:05. Zero and negative inputs print 0:00:00.
     */
    private static String formatTime(long ms) {
        if (ms <= 0) return "0:00:00";
        long sec = ms / 1000;
        return String.format("%d:%02d:%02d", (int) (sec / 3600), (int) ((sec % 3600) / 60), (int) (sec % 60));
    }

    // ==================== SIMULATED USER ====================

    static class SimulatedUser implements Runnable {
        private static final Logger log = LoggerFactory.getLogger(SimulatedUser.class);

        /**
         * username and color are package-visible so printStatus and the action simulator can print
         * them.
         */
        final String username;
        final String color;
        private final SimulationConfig config;
        /**
         * Zero-based position in the users list, used only to name the announced file.
         */
        private final int index;

        /**
         * Socket and streams are created in connect on the user's pool thread and closed in
         * disconnect, which main's thread may also call.
         */
        private Socket socket;
        private DataInputStream in;
        private DataOutputStream out;

        /**
         * connected gates every send and the receive, reporter and clock-sync loops; running also
         * stops the position updater; disconnect clears both.
         */
        private volatile boolean connected = false;
        private volatile boolean running = true;
        /**
         * Starts in HANDSHAKE, moves to LOBBY on the first lobby update and to WATCH on
         * start-watch; it selects the packet handler and which actions are allowed.
         */
        private volatile ConnectionState state = ConnectionState.HANDSHAKE;

        // Simulated player state
        private volatile long positionMs = 0;
        /**
         * Position and duration are milliseconds into the simulated file; the position is advanced
         * by wall-clock time in updatePosition and overwritten by each sync command.
         */
        private volatile long durationMs;
        private volatile boolean paused = true;
        private volatile boolean ready = false;
        /**
         * Time base for the next position advance; play, seek, each sync and every tick while
         * paused reset it, so elapsed time only accumulates while playing.
         */
        private volatile long lastUpdateTime = System.currentTimeMillis();

        // Desync simulation
        private volatile long positionOffset = 0;
        /**
         * positionOffset above is added to every synced or sought position until changed;
         * extraLatency is a one-shot delay consumed and zeroed by the next sync command.
         */
        private volatile long extraLatency = 0;

        // Clock sync
        private volatile long serverTimeOffset = 0;

        /**
         * Takes its file duration from the config; no network work happens until run is called.
         */
        SimulatedUser(SimulationConfig config, String username, String color, int index) {
            this.config = config;
            this.username = username;
            this.color = color;
            this.index = index;
            this.durationMs = config.fileDurationMs;
        }

        /**
         * Connects, starts two daemon helper threads, then reads packets on this thread until
         * disconnected; any exception out of connect or the read loop is logged, and the finally
         * block disconnects.
         */
        @Override
        public void run() {
            try {
                connect();

                // Start position updater
                Thread positionUpdater = new Thread(() -> {
                    // Ticks every 200 ms; the loop ends within one tick after running is cleared.
                    while (running) {
                        try {
                            Thread.sleep(200);
                            updatePosition();
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }, username + "-PositionUpdater");
                // Daemon threads do not keep the JVM alive once the non-daemon threads finish.
                positionUpdater.setDaemon(true);
                positionUpdater.start();

                // Start periodic position reporter
                Thread reporter = new Thread(() -> {
                    // Reports every 3 s and only in WATCH; the loop ends when either flag clears.
                    while (running && connected) {
                        try {
                            Thread.sleep(3000);
                            if (state == ConnectionState.WATCH) {
                                sendPositionReport();
                            }
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }, username + "-Reporter");
                reporter.setDaemon(true);
                reporter.start();

                // Message receiver
                while (running && connected) {
                    try {
                        // The read waits at most the 30 s socket timeout; a timeout just restarts
                        // the loop, so a quiet server does not end the session.
                        JSP.PacketData packet = JSP.readPacket(in);
                        handlePacket(packet);
                    } catch (SocketTimeoutException e) {
                        // Normal
                    }
                }

            } catch (Exception e) {
                log.error("{}[{}] Error: {}{}", color, username, e.getMessage(), RESET);
            } finally {
                disconnect();
            }
        }

        private void connect() throws IOException {
            log.info("{}[{}] Connecting to {}:{}...{}", color, username, config.server, config.port, RESET);

            // Connect and read timeouts are both 30000 ms; TCP_NODELAY disables Nagle's algorithm
            // so small packets go out without batching.
            socket = new Socket();
            socket.connect(new InetSocketAddress(config.server, config.port), 30000);
            socket.setSoTimeout(30000);
            socket.setTcpNoDelay(true);

            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

            // Must be set before the handshake, because sendPacket drops packets while connected
            // is false.
            connected = true;

            // Send handshake
            PacketBuffer handshake = new PacketBuffer();
            // Handshake fields in order: protocol version, username, room name, then the LOBBY
            // state id.
            handshake.writeVarInt(JSP.PROTOCOL_VERSION);
            handshake.writeString(username);
            handshake.writeString(config.room);
            handshake.writeVarInt(ConnectionState.LOBBY.id);
            sendPacket(JSP.PKT_HANDSHAKE, handshake);

            // Start clock sync
            Thread clockSync = new Thread(() -> {
                // Repeats every 5 s on its own daemon thread, alongside the one-off sync sent
                // right after it starts.
                while (running && connected) {
                    try {
                        Thread.sleep(5000);
                        sendClockSync();
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }, username + "-ClockSync");
            clockSync.setDaemon(true);
            clockSync.start();

            // Initial clock sync
            sendClockSync();

            // Wait a bit then send file info
            try { Thread.sleep(500); } catch (InterruptedException ignored) {}
            // Follows a 500 ms pause; the name comes from index, so user 1 announces
            // SimulatedMovie_1.mkv with the configured duration.
            sendFile("SimulatedMovie_" + (index + 1) + ".mkv", durationMs, 1234567890L);

            log.info("{}[{}] Connected!{}", color, username, RESET);
        }

        /**
         * Clock sync and keep-alive are answered in every state before routing; all other packets
         * go to the handler for the current state.
         */
        private void handlePacket(JSP.PacketData packet) {
            // Handle clock sync response
            if (packet.id == JSP.PKT_CLOCK_SYNC) {
                PacketBuffer buf = packet.buffer();
                long clientTime = buf.readLong();
                long serverTime = buf.readLong();

                long now = System.currentTimeMillis();
                long rtt = now - clientTime;
                // Assumes the reply took half the round trip: with clientTime 1000, serverTime
                // 5050 and now 1100, rtt is 100 and the offset is 5050 + 50 - 1100 = 4000 ms,
                // meaning server time is local time plus 4000.
                serverTimeOffset = (serverTime + rtt / 2) - now;
                return;
            }

            // Handle keepalive: echo the id back
            if (packet.id == JSP.PKT_KEEP_ALIVE) {
                PacketBuffer buf = packet.buffer();
                long id = buf.readLong();
                PacketBuffer resp = new PacketBuffer();
                resp.writeLong(id);
                // Echoes the same id back; this runs on the receive thread and competes for the
                // send lock with the other senders.
                sendPacket(JSP.PKT_KEEP_ALIVE, resp);
                return;
            }

            // Route by state
            switch (state) {
                // Packet ids no handler matches are ignored.
                case HANDSHAKE, LOBBY -> handleLobbyPacket(packet.id, packet.buffer());
                case WATCH -> handleWatchPacket(packet.id, packet.buffer());
            }
        }

        private void handleLobbyPacket(int id, PacketBuffer buf) {
            switch (id) {
                case JSP.PKT_S_LOBBY_CHAT -> {
                    String from = buf.readString();
                    String msg = buf.readString();
                    log.info("{}[{}] <{}> {}{}", color, username, from, msg, RESET);
                }
                case JSP.PKT_S_START_WATCH -> {
                    // The payload long is read and discarded; watch mode begins at once.
                    buf.readLong(); // unused
                    state = ConnectionState.WATCH;
                    log.info("{}[{}] Watch mode started!{}", color, username, RESET);
                }
                case JSP.PKT_S_NOTIFICATION -> {
                    String notif = buf.readString();
                    log.info("{}[{}] [!] {}{}", color, username, notif, RESET);
                }
                case JSP.PKT_S_LOBBY_UPDATE -> {
                    // Only the first lobby update changes state; later ones are ignored.
                    if (state == ConnectionState.HANDSHAKE) {
                        state = ConnectionState.LOBBY;
                        log.info("{}[{}] Joined lobby{}", color, username, RESET);
                    }
                }
            }
        }

        private void handleWatchPacket(int id, PacketBuffer buf) {
            switch (id) {
                case JSP.PKT_S_SYNC_COMMAND -> {
                    int playState = buf.readVarInt();
                    long syncPos = buf.readLong();
                    long executeAtGPC = buf.readLong();
                    buf.readFloat(); // ignored

                    // Convert to local time
                    long executeAtLocal = executeAtGPC - serverTimeOffset;
                    // Server time becomes local time by subtracting serverTimeOffset: with offset
                    // 4000, an execute time of 10000 maps to local 6000, and at local 5500 waitMs
                    // is 500.
                    long waitMs = executeAtLocal - System.currentTimeMillis();

                    // Apply sync
                    if (waitMs > 0 && waitMs < 2000) {
                        // Waits only for delays of 1 to 1999 ms; a deadline already past, or 2 s
                        // or more ahead, is applied immediately.
                        try {
                            Thread.sleep(waitMs);
                        } catch (InterruptedException ignored) {}
                    }

                    // Simulate added latency
                    if (extraLatency > 0) {
                        try {
                            // This sleep runs on the receive thread, as does the wait above, so
                            // incoming packets queue behind it.
                            Thread.sleep(extraLatency);
                        } catch (InterruptedException ignored) {}
                        extraLatency = 0; // One-time lag
                    }

                    // Update state
                    boolean wasPaused = paused;
                    long oldPos = positionMs;

                    // The artificial offset is added to the server's position, so after "desync 5"
                    // every later sync lands 5000 ms ahead until the offset changes.
                    positionMs = syncPos + positionOffset; // Apply artificial desync
                    // Play state 0 means paused; any other value plays.
                    paused = (playState == 0);
                    lastUpdateTime = System.currentTimeMillis();

                    log.info("{}[{}] Sync: {} at {} (was {} at {}){}",
                        color, username,
                        paused ? "PAUSE" : "PLAY", formatTime(positionMs),
                        wasPaused ? "paused" : "playing", formatTime(oldPos),
                        RESET);
                }
                case JSP.PKT_S_WATCH_NOTIFICATION -> {
                    String user = buf.readString();
                    String action = buf.readString();
                    log.info("{}[{}] <{}> {}{}", color, username, user, action, RESET);
                }
            }
        }

        /**
         * Advances by real elapsed time only while playing in WATCH; otherwise it just moves the
         * time base forward so resuming does not jump.
         */
        private void updatePosition() {
            if (!paused && connected && state == ConnectionState.WATCH) {
                long now = System.currentTimeMillis();
                long elapsed = now - lastUpdateTime;
                positionMs += elapsed;
                lastUpdateTime = now;

                // Clamp to duration
                if (positionMs > durationMs) {
                    // Reaching the end clamps to the duration and pauses.
                    positionMs = durationMs;
                    paused = true;
                }
            } else {
                lastUpdateTime = System.currentTimeMillis();
            }
        }

        // ==================== ACTIONS ====================

        public void play() {
            // play, pause and seek send nothing outside WATCH; after sending they set local state
            // at once instead of waiting for the server's sync command, which later overwrites it.
            if (!connected || state != ConnectionState.WATCH) return;

            log.info("{}[{}] Sending PLAY{}", color, username, RESET);
            PacketBuffer buf = new PacketBuffer();
            buf.writeVarInt(1); // PLAY
            sendPacket(JSP.PKT_C_STATE_CHANGE, buf);

            // Predict
            paused = false;
            lastUpdateTime = System.currentTimeMillis();
        }

        public void pause() {
            if (!connected || state != ConnectionState.WATCH) return;

            // Pause leaves lastUpdateTime alone; the next paused tick of updatePosition resets it.
            log.info("{}[{}] Sending PAUSE{}", color, username, RESET);
            PacketBuffer buf = new PacketBuffer();
            buf.writeVarInt(0); // PAUSE
            sendPacket(JSP.PKT_C_STATE_CHANGE, buf);

            // Predict
            paused = true;
        }

        public void seek(long posMs) {
            if (!connected || state != ConnectionState.WATCH) return;

            log.info("{}[{}] Sending SEEK to {}{}", color, username, formatTime(posMs), RESET);
            PacketBuffer buf = new PacketBuffer();
            buf.writeLong(posMs);
            sendPacket(JSP.PKT_C_SEEK, buf);

            // Predict
            positionMs = posMs + positionOffset;
            // The predicted position includes the artificial offset, and a seek leaves the
            // simulated player paused.
            paused = true;
            lastUpdateTime = System.currentTimeMillis();
        }

        public void setReady(boolean ready) {
            // Allowed in LOBBY as well as WATCH; the local flag changes before the packet is sent.
            if (!connected || state == ConnectionState.HANDSHAKE) return;

            this.ready = ready;
            log.info("{}[{}] Setting ready: {}{}", color, username, ready, RESET);
            PacketBuffer buf = new PacketBuffer();
            buf.writeBoolean(ready);
            sendPacket(JSP.PKT_C_SET_READY, buf);
        }

        public void sendChat(String message) {
            if (!connected) return;

            log.info("{}[{}] Chat: {}{}", color, username, message, RESET);
            PacketBuffer buf = new PacketBuffer();
            buf.writeString(message);
            // The same payload goes out under a different packet id depending on state.
            int pktId = (state == ConnectionState.WATCH) ? JSP.PKT_C_WATCH_CHAT : JSP.PKT_C_LOBBY_CHAT;
            sendPacket(pktId, buf);
        }

        public void simulateDesync(long offsetMs) {
            log.info("{}[{}] Artificial desync: {}ms{}", color, username, offsetMs, RESET);
            // Replaces any earlier offset; it shows up at the next sync or seek, not in the
            // current position.
            this.positionOffset = offsetMs;
        }

        public void simulateLag(long lagMs) {
            log.info("{}[{}] Next sync will have {}ms lag{}", color, username, lagMs, RESET);
            this.extraLatency = lagMs;
        }

        // ==================== HELPERS ====================

        private void sendClockSync() {
            if (!connected) return;

            PacketBuffer buf = new PacketBuffer();
            // Sends the local clock; the reply handled in handlePacket carries it back with the
            // server time.
            buf.writeLong(System.currentTimeMillis());
            sendPacket(JSP.PKT_CLOCK_SYNC, buf);
        }

        /**
         * Duration and size are written as longs after the filename; the size is the same fixed
         * value for every user.
         */
        private void sendFile(String filename, long duration, long size) {
            PacketBuffer buf = new PacketBuffer();
            buf.writeString(filename);
            buf.writeLong(duration);
            buf.writeLong(size);
            sendPacket(JSP.PKT_C_SET_FILE, buf);
        }

        private void sendPositionReport() {
            if (!connected || state != ConnectionState.WATCH) return;

            PacketBuffer buf = new PacketBuffer();
            buf.writeLong(positionMs);
            sendPacket(JSP.PKT_C_POSITION_REPORT, buf);
        }

        /**
         * Synchronized per user because the receive thread, reporter, clock-sync thread, console
         * and action simulator all write to the same stream, and packets must not interleave. The
         * latency sleep runs under the lock, so with latencyMs 100 three queued packets take about
         * 300 ms to go out. Send errors are logged at debug level and do not change connected.
         */
        private synchronized void sendPacket(int packetId, PacketBuffer payload) {
            if (!connected || out == null) return;
            try {
                // Simulate latency
                if (config.latencyMs > 0) {
                    Thread.sleep(config.latencyMs);
                }
                JSP.writePacket(out, packetId, payload);
            } catch (Exception e) {
                log.debug("{}[{}] Send failed: {}{}", color, username, e.getMessage(), RESET);
            }
        }

        public void disconnect() {
            // Clearing the flags first stops every loop and makes sendPacket drop packets; closing
            // the streams and socket ends a read in progress. Null checks cover a user whose
            // connect failed before the streams existed; this runs once from run's finally and
            // again from main.
            running = false;
            connected = false;
            try { if (in != null) in.close(); } catch (IOException ignored) {}
            try { if (out != null) out.close(); } catch (IOException ignored) {}
            try { if (socket != null) socket.close(); } catch (IOException ignored) {}
        }

        // ==================== GETTERS ====================

        public boolean isConnected() { return connected; }
        /**
         * Read from other threads such as the console and action simulator; each returns the
         * current volatile value.
         */
        public boolean isPaused() { return paused; }
        public boolean isReady() { return ready; }
        public long getPositionMs() { return positionMs; }
        public long getDurationMs() { return durationMs; }
    }
}
