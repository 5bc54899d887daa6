/*
 * Builds the Swing window of a watch-party client that joins a room through GartaRelNetworkClient
 * and drives a local VLC or MPV process through MediaPlayer. Server events arrive as callbacks
 * handed to the event thread, where they update the chat, the user list and the status labels, and
 * sync commands are applied to the player at their scheduled time. In the other direction, button
 * presses and player callbacks become state, seek, ready and chat messages. Three shared
 * timestamps debounce player callbacks, so changes this client made itself, or applied from the
 * server, aren't sent back as new user actions.
 */
package com.gartarel.client;

import com.github.weisj.darklaf.LafManager;
import com.github.weisj.darklaf.theme.DarculaTheme;
import com.gartarel.player.MediaPlayer;
import com.gartarel.player.MpvPlayer;
import com.gartarel.player.VlcPlayer;
import com.gartarel.protocol.JSP;
import com.gartarel.util.PlayerFinder;
import com.gartarel.util.UserColors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GartaRel Client with network integration
 * Requires a GartaRel server implementing protocol version 774
 */
public class GartaRelClient extends JFrame {
    /**
     * Debug-level logging here only records failed text-pane edits; sync decisions are logged at
     * info level.
     */
    private static final Logger log = LoggerFactory.getLogger(GartaRelClient.class);

    // Debounce window in ms — ignore player callbacks within this time after our own commands
    private static final long COMMAND_DEBOUNCE_MS = 800;

    // Custom fonts
    private static final Font CHAT_FONT = new Font("Segoe UI", Font.PLAIN, 13);
    private static final Font USER_LIST_FONT = new Font("Segoe UI", Font.PLAIN, 13);
    private static final Font MONO_FONT = new Font("Monospaced", Font.BOLD, 14);

    // Preferences
    private final Preferences prefs = Preferences.userNodeForPackage(GartaRelClient.class);

    // Components
    private GartaRelNetworkClient network;
    /**
     * Assigned from the background thread in startPlayer once start succeeds, and read from the
     * event thread, timer threads and player callbacks; it stays null until a player has started.
     */
    private MediaPlayer player;
    /**
     * Fires every 200 ms to refresh the playback labels while a player runs; it is cancelled by
     * stopPlayer, by the player's close callback and by cleanup.
     */
    private Timer syncTimer;
    /**
     * Sends the player position to the server every 3 s once a watch session starts; it is
     * replaced on each new session and cancelled only in cleanup.
     */
    private Timer positionReportTimer;

    // UI Components
    private JTextField serverField, portField, usernameField, roomField;
    private JButton connectButton;
    private JLabel connectionStatusLabel;

    private JComboBox<String> playerTypeCombo;
    private JTextField playerPathField;
    private JButton startPlayerButton, stopPlayerButton;
    private JButton openFileButton;
    private JLabel playerStatusLabel;

    private JTextPane userListPane;
    private JTextPane chatPane;
    private JTextField chatInputField;
    private StyledDocument chatDoc;
    private StyledDocument userListDoc;

    private JLabel positionLabel, stateLabel;
    private JButton playPauseButton, readyButton;
    private JButton seekBackButton, seekForwardButton;

    // State
    private volatile boolean isReady = false;
    /**
     * Set when the server starts a watch session and cleared on disconnect; playback buttons and
     * the outgoing pause/seek callbacks check it.
     */
    private volatile boolean inWatchMode = false;

    // Debounce timestamps: when we last sent a command
    private volatile long lastLocalPlayPauseTime = 0;
    /**
     * Each debounce stamp is written on the event thread and read inside player callbacks that
     * aren't moved to the event thread, hence volatile.
     */
    private volatile long lastLocalSeekTime = 0;
    // When we last received a sync command from server
    private volatile long lastReceivedSyncTime = 0;

    /**
     * The steps run in order: the network client must exist before callbacks are registered on it,
     * and the text fields must exist before loadPreferences writes into them.
     */
    public GartaRelClient() {
        super("GartaRel Client v2.0 (Protocol 774)");

        // The registered callbacks touch UI fields only later, through invokeLater, so registering
        // them before initGUI creates those fields is harmless.
        network = new GartaRelNetworkClient();
        setupNetworkCallbacks();
        initGUI();
        loadPreferences();

        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(900, 700);
        setMinimumSize(new Dimension(800, 600));
        setLocationRelativeTo(null);

        // JFrame runs window listeners before EXIT_ON_CLOSE ends the process, so cleanup gets to
        // stop the player and disconnect before the exit.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cleanup();
            }
        });
    }

    /**
     * Lays out connection and player settings side by side on top, users and chat in the middle,
     * and playback controls at the bottom, using the create* builders, which also fill the
     * component fields.
     */
    private void initGUI() {
        JPanel main = new JPanel(new BorderLayout(10, 10));
        main.setBorder(new EmptyBorder(10, 10, 10, 10));

        // Top: Connection & Player
        JPanel top = new JPanel(new GridLayout(1, 2, 10, 0));
        top.add(createConnectionPanel());
        top.add(createPlayerPanel());
        main.add(top, BorderLayout.NORTH);

        // Center: User List & Chat
        JPanel center = new JPanel(new BorderLayout(10, 0));
        center.add(createUserListPanel(), BorderLayout.WEST);
        center.add(createChatPanel(), BorderLayout.CENTER);
        main.add(center, BorderLayout.CENTER);

        // Bottom: Controls
        main.add(createControlPanel(), BorderLayout.SOUTH);

        setContentPane(main);
    }

    /**
     * Three rows: server and port, name and room, then the connect button with its status label;
     * loadPreferences later overwrites the default field values.
     */
    private JPanel createConnectionPanel() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(new TitledBorder("Connection"));

        JPanel r1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
        r1.add(new JLabel("Server:"));
        serverField = new JTextField("localhost", 12);
        r1.add(serverField);
        r1.add(new JLabel("Port:"));
        // Starts as the protocol default port; toggleConnection parses this text and rejects
        // anything that isn't an integer.
        portField = new JTextField(String.valueOf(JSP.DEFAULT_PORT), 5);
        r1.add(portField);
        p.add(r1);

        JPanel r2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
        r2.add(new JLabel("Name:"));
        usernameField = new JTextField("User", 10);
        r2.add(usernameField);
        r2.add(new JLabel("Room:"));
        roomField = new JTextField("WatchParty", 10);
        r2.add(roomField);
        p.add(r2);

        JPanel r3 = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
        connectButton = new JButton("Connect");
        connectButton.addActionListener(e -> toggleConnection());
        r3.add(connectButton);
        connectionStatusLabel = new JLabel("Disconnected");
        connectionStatusLabel.setForeground(Color.RED);
        r3.add(connectionStatusLabel);
        p.add(r3);

        return p;
    }

    /**
     * The type combo re-runs player detection on every change, the path can also be picked by
     * hand, and Start/Stop toggle each other's enabled state.
     */
    private JPanel createPlayerPanel() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(new TitledBorder("Player"));

        JPanel r1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
        r1.add(new JLabel("Type:"));
        // The string "VLC" selects VlcPlayer in startPlayer; any other choice starts MpvPlayer.
        playerTypeCombo = new JComboBox<>(new String[]{"VLC", "MPV"});
        playerTypeCombo.addActionListener(e -> onPlayerTypeChanged());
        r1.add(playerTypeCombo);
        r1.add(new JLabel("Path:"));
        playerPathField = new JTextField(14);
        r1.add(playerPathField);
        JButton browse = new JButton("...");
        browse.addActionListener(e -> browsePlayerPath());
        r1.add(browse);
        p.add(r1);

        JPanel r2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
        startPlayerButton = new JButton("Start");
        startPlayerButton.addActionListener(e -> startPlayer());
        r2.add(startPlayerButton);
        stopPlayerButton = new JButton("Stop");
        // Stop stays disabled until a player has started successfully.
        stopPlayerButton.setEnabled(false);
        stopPlayerButton.addActionListener(e -> stopPlayer());
        r2.add(stopPlayerButton);
        openFileButton = new JButton("Open File");
        openFileButton.addActionListener(e -> openFile());
        r2.add(openFileButton);
        playerStatusLabel = new JLabel("Not running");
        playerStatusLabel.setForeground(Color.GRAY);
        r2.add(playerStatusLabel);
        p.add(r2);

        return p;
    }

    /**
     * The user list is a read-only styled pane, so each entry can mix the ready-indicator color
     * with the user's own color.
     */
    private JPanel createUserListPanel() {
        JPanel p = new JPanel(new BorderLayout(5, 5));
        p.setBorder(new TitledBorder("Users"));
        p.setPreferredSize(new Dimension(250, 0));

        userListPane = new JTextPane();
        userListPane.setEditable(false);
        userListPane.setFont(USER_LIST_FONT);
        userListDoc = userListPane.getStyledDocument();

        // Dark theme compatible background
        userListPane.setBackground(new Color(40, 42, 54));

        JScrollPane scroll = new JScrollPane(userListPane);
        scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        p.add(scroll, BorderLayout.CENTER);

        return p;
    }

    /**
     * Enter in the input field and the Send button both call sendChat; the pane above is shared by
     * chat lines and system notices.
     */
    private JPanel createChatPanel() {
        JPanel p = new JPanel(new BorderLayout(5, 5));
        p.setBorder(new TitledBorder("Activity"));

        chatPane = new JTextPane();
        chatPane.setEditable(false);
        chatPane.setFont(CHAT_FONT);
        chatDoc = chatPane.getStyledDocument();

        // Dark theme compatible background
        chatPane.setBackground(new Color(40, 42, 54));

        JScrollPane scroll = new JScrollPane(chatPane);
        // The scroll bar is always shown, so the layout doesn't shift when the first lines
        // overflow.
        scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        p.add(scroll, BorderLayout.CENTER);

        JPanel input = new JPanel(new BorderLayout(5, 0));
        chatInputField = new JTextField();
        chatInputField.setFont(CHAT_FONT);
        // JTextField fires its action on Enter, so typing and pressing Enter sends the same way as
        // the button.
        chatInputField.addActionListener(e -> sendChat());
        input.add(chatInputField, BorderLayout.CENTER);
        JButton send = new JButton("Send");
        send.addActionListener(e -> sendChat());
        input.add(send, BorderLayout.EAST);
        p.add(input, BorderLayout.SOUTH);

        return p;
    }

    /**
     * Left side shows position/duration and mode/state labels; the centre holds ±10 s seek,
     * play/pause and the ready toggle.
     */
    private JPanel createControlPanel() {
        JPanel p = new JPanel(new BorderLayout(10, 10));
        p.setBorder(new TitledBorder("Playback"));
        p.setPreferredSize(new Dimension(0, 90));

        // Left side status
        JPanel status = new JPanel(new GridLayout(2, 1, 5, 5));
        status.setBorder(new EmptyBorder(5, 10, 5, 10));
        positionLabel = new JLabel("0:00:00 / 0:00:00");
        positionLabel.setFont(MONO_FONT);
        status.add(positionLabel);
        stateLabel = new JLabel("LOBBY - Waiting");
        stateLabel.setFont(MONO_FONT);
        stateLabel.setForeground(Color.GRAY);
        status.add(stateLabel);
        p.add(status, BorderLayout.WEST);

        // Center buttons
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 5));

        seekBackButton = new JButton("<< 10s");
        // Deltas are in milliseconds: -10000 moves back 10 s, and seek clamps the result at zero.
        seekBackButton.addActionListener(e -> seek(-10000));
        buttons.add(seekBackButton);

        playPauseButton = new JButton("Play");
        playPauseButton.setPreferredSize(new Dimension(80, 30));
        playPauseButton.addActionListener(e -> togglePlayPause());
        buttons.add(playPauseButton);

        seekForwardButton = new JButton("10s >>");
        seekForwardButton.addActionListener(e -> seek(10000));
        buttons.add(seekForwardButton);

        buttons.add(Box.createHorizontalStrut(30));

        readyButton = new JButton("Ready");
        readyButton.setPreferredSize(new Dimension(100, 30));
        readyButton.addActionListener(e -> toggleReady());
        buttons.add(readyButton);

        p.add(buttons, BorderLayout.CENTER);

        return p;
    }

    /**
     * Each network callback is wrapped in invokeLater, or in invokeAt for sync commands, so all UI
     * and player updates from the server run on the event thread whatever thread the network
     * client calls them from.
     */
    private void setupNetworkCallbacks() {
        // On a successful connect the fields are saved as preferences, and a player is started
        // automatically if none is running.
        network.setOnConnected(() -> SwingUtilities.invokeLater(() -> {
            connectionStatusLabel.setText("Connected");
            connectionStatusLabel.setForeground(new Color(80, 200, 80));
            connectButton.setText("Disconnect");
            connectButton.setEnabled(true);
            appendChat("[System] Connected as " + network.getUsername());
            savePreferences();
            // startPlayer shows an error dialog instead if the path field is empty.
            if (player == null || !player.isRunning()) {
                startPlayer();
            }
        }));

        // Resets ready and watch state through the same routine a user disconnect uses.
        network.setOnDisconnected(reason -> SwingUtilities.invokeLater(() -> showDisconnected(reason)));

        network.setOnNotification(msg -> SwingUtilities.invokeLater(() ->
                appendChat("[!] " + msg)));

        network.setOnChat((from, msg) -> SwingUtilities.invokeLater(() ->
                appendChatMessage(from, msg)));

        network.setOnLobbyUpdate(users -> SwingUtilities.invokeLater(() ->
                updateUserList(users)));

        // Switches to watch mode and begins the periodic position reports; the label shows Paused
        // until the 200 ms refresh or a sync command updates it.
        network.setOnWatchStart(() -> SwingUtilities.invokeLater(() -> {
            inWatchMode = true;
            stateLabel.setText("WATCH - Paused");
            stateLabel.setForeground(new Color(100, 149, 237));
            appendChat("[System] Watch session started!");
            // Calling again replaces the previous report timer, so a repeated watch start doesn't
            // double the reports.
            startPositionReporting();
        }));

        // Run each sync at its executeAt time for synchronized execution
        network.setOnSyncCommand(cmd -> invokeAt(cmd.executeAtLocal, () -> {
            // A sync command that arrives before the player has started is dropped, not queued.
            if (player == null || !player.isRunning()) {
                log.warn("Received sync command but player not running");
                return;
            }

            // Mark the time this sync from the server takes effect
            lastReceivedSyncTime = System.currentTimeMillis();

            log.info("Received sync command: playState={}, position={}, current player: paused={}, pos={}",
                    cmd.playState, formatTime(cmd.positionMs), player.isPaused(), formatTime(player.getPositionMs()));

            // Position sync - only if difference is significant (>1.5s)
            long posDiff = Math.abs(player.getPositionMs() - cmd.positionMs);
            // Small drifts are ignored to avoid constant seeking; for example, a local position of
            // 61000 against 62000 differs by 1000 and is left alone, while 63000 differs by 2000
            // and causes a seek.
            if (posDiff > 1500) {
                log.info("Syncing position: {} -> {} (diff: {}ms)", formatTime(player.getPositionMs()), formatTime(cmd.positionMs), posDiff);
                // Stamping before setPositionMs makes the seek callback that the player fires for
                // this jump fall inside the debounce window, so it isn't sent back to the server.
                lastLocalSeekTime = System.currentTimeMillis(); // Prevent echo
                player.setPositionMs(cmd.positionMs);
                player.displayMessage("Synced to " + formatTime(cmd.positionMs), 2);
            }

            // Play/pause sync (play state 0 means paused)
            boolean shouldPause = (cmd.playState == 0);
            // Any play state other than 0 is treated as playing; the player is toggled only when
            // its state differs, so a matching command causes no pause callback.
            boolean currentlyPaused = player.isPaused();

            if (currentlyPaused != shouldPause) {
                log.info("Syncing play state: {} -> {}", currentlyPaused ? "paused" : "playing", shouldPause ? "paused" : "playing");
                lastLocalPlayPauseTime = System.currentTimeMillis(); // Prevent echo
                player.setPaused(shouldPause);
                player.displayMessage(shouldPause ? "Paused" : "Playing", 2);
            } else {
                log.debug("Play state already matches: {}", shouldPause ? "paused" : "playing");
            }

            // Refreshes the labels at once instead of waiting up to 200 ms for the sync timer.
            updatePlaybackUI();
        }));
    }

    /**
     * Runs on the event thread and resets every session flag, so a later reconnect starts in lobby
     * mode and not ready.
     */
    private void showDisconnected(String reason) {
        connectionStatusLabel.setText("Disconnected");
        connectionStatusLabel.setForeground(new Color(255, 100, 100));
        connectButton.setText("Connect");
        connectButton.setEnabled(true);
        appendChat("[System] Disconnected: " + reason);
        clearUserList();
        // Clearing isReady here keeps the button text and the flag consistent with the server,
        // which forgets readiness on disconnect.
        isReady = false;
        inWatchMode = false;
        readyButton.setText("Ready");
        readyButton.setBackground(null);
        stateLabel.setText("DISCONNECTED");
    }

    /**
     * Toggles on the network state: disconnects and updates the UI at once, or validates the
     * fields and starts an asynchronous connect whose result arrives through the onConnected or
     * onDisconnected callback.
     */
    private void toggleConnection() {
        if (network.isConnected()) {
            // The UI is reset right away here, not left to wait for a disconnect callback.
            network.disconnect();
            showDisconnected("Disconnected by user");
        } else {
            String server = serverField.getText().trim();
            int port;
            try {
                // Non-numeric text such as "80a" ends the attempt with an error dialog before
                // anything is sent.
                port = Integer.parseInt(portField.getText().trim());
            } catch (NumberFormatException e) {
                showError("Invalid port");
                return;
            }
            String user = usernameField.getText().trim();
            String room = roomField.getText().trim();

            // Fields are trimmed first, so input made only of spaces counts as empty.
            if (server.isEmpty() || user.isEmpty() || room.isEmpty()) {
                showError("Fill all fields");
                return;
            }

            connectionStatusLabel.setText("Connecting...");
            connectionStatusLabel.setForeground(Color.ORANGE);
            connectButton.setEnabled(false);

            // Returns before the outcome is known; the button stays disabled until a callback or
            // the timer below re-enables it.
            network.connect(server, port, user, room);

            // Re-enable button after delay
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs 10 s after the attempt even if it succeeded, so the button is
                    // re-enabled whatever the network outcome.
                    SwingUtilities.invokeLater(() -> connectButton.setEnabled(true));
                }
            }, 10000);
        }
    }

    /**
     * Looks up the executable for the chosen type and overwrites the path field with it, clearing
     * the field when nothing is found; any path typed by hand is replaced.
     */
    private void onPlayerTypeChanged() {
        String type = (String) playerTypeCombo.getSelectedItem();
        // Only the "VLC" item uses findVlc; every other item uses findMpv.
        String path = "VLC".equals(type) ? PlayerFinder.findVlc() : PlayerFinder.findMpv();
        playerPathField.setText(path != null ? path : "");
        playerStatusLabel.setText(path != null ? "Found" : "Not found");
        playerStatusLabel.setForeground(path != null ? Color.GRAY : Color.ORANGE);
    }

    /**
     * No file filter is set, so any file can be chosen as the player executable; cancelling leaves
     * the field unchanged.
     */
    private void browsePlayerPath() {
        JFileChooser fc = new JFileChooser();
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            playerPathField.setText(fc.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Stops any running player, then builds and starts the new one on a background thread so the
     * event thread stays responsive, and reports the result back through invokeLater.
     */
    private void startPlayer() {
        String type = (String) playerTypeCombo.getSelectedItem();
        String path = playerPathField.getText().trim();

        if (path.isEmpty()) {
            showError("Set player path");
            return;
        }

        // An existing player is stopped before the new one starts, so two processes are never
        // driven at once.
        if (player != null && player.isRunning()) {
            player.stop();
        }

        playerStatusLabel.setText("Starting...");
        startPlayerButton.setEnabled(false);

        // type and path are read on the event thread before the thread starts, so later edits to
        // the combo or field don't affect this start.
        new Thread(() -> {
            boolean ok = false;
            if ("VLC".equals(type)) {
                VlcPlayer vlc = new VlcPlayer(path);
                // Callbacks are installed before start so events raised while the player starts up
                // are already handled.
                setupPlayerCallbacks(vlc);
                ok = vlc.start(null);
                // The field is assigned only on success; after a failed start, player still refers
                // to the stopped previous instance or null.
                if (ok) player = vlc;
            } else {
                MpvPlayer mpv = new MpvPlayer(path);
                setupPlayerCallbacks(mpv);
                ok = mpv.start(null);
                if (ok) player = mpv;
            }

            // The lambda below needs an effectively final copy of ok.
            final boolean success = ok;
            SwingUtilities.invokeLater(() -> {
                if (success) {
                    playerStatusLabel.setText("Running");
                    playerStatusLabel.setForeground(new Color(0, 140, 0));
                    startPlayerButton.setEnabled(false);
                    stopPlayerButton.setEnabled(true);
                    // The 200 ms UI refresh starts only once a player is actually running.
                    startSyncTimer();
                } else {
                    playerStatusLabel.setText("Failed");
                    playerStatusLabel.setForeground(Color.RED);
                    startPlayerButton.setEnabled(true);
                }
            });
        }).start();
    }

    /**
     * Wires one player's events: close and file change go to the event thread, while pause and
     * seek run on whatever thread the player calls them from and are filtered by the debounce
     * stamps before anything is sent.
     */
    private void setupPlayerCallbacks(MediaPlayer p) {
        // Stops the UI refresh but leaves the player field pointing at the closed instance; later
        // checks rely on isRunning.
        p.setOnClose(() -> SwingUtilities.invokeLater(() -> {
            playerStatusLabel.setText("Closed");
            playerStatusLabel.setForeground(Color.GRAY);
            startPlayerButton.setEnabled(true);
            stopPlayerButton.setEnabled(false);
            // The position report timer keeps running, but its task checks isRunning before
            // sending.
            if (syncTimer != null) syncTimer.cancel();
        }));

        // Uses the callback's own player p, not the field, so it reports the instance that raised
        // the event.
        p.setOnFileChange(() -> SwingUtilities.invokeLater(() -> {
            // An empty or null filename means nothing is loaded, so no file message is sent.
            if (network.isConnected() && p.getFilename() != null && !p.getFilename().isEmpty()) {
                network.sendFile(p.getFilename(), p.getDurationMs(), p.getFileSizeBytes());
                appendChat("[System] Loaded: " + p.getFilename());
            }
        }));

        // Pause change callback - debounced to ignore our own changes
        p.setOnPauseChange(() -> {
            // Example: a sync applied at t=10000 sets lastReceivedSyncTime; a pause callback at
            // 10300 is 300 ms later, under 800, and is ignored, while one at 10900 passes this
            // check.
            long now = System.currentTimeMillis();
            // Ignore if we recently sent this change ourselves
            if (now - lastLocalPlayPauseTime < COMMAND_DEBOUNCE_MS) {
                // This covers callbacks caused by togglePlayPause or by a sync that changed the
                // pause state.
                log.debug("Ignoring pause change callback (within debounce of local command)");
                return;
            }
            // Ignore if we recently received this from server (being synced)
            if (now - lastReceivedSyncTime < COMMAND_DEBOUNCE_MS) {
                log.debug("Ignoring pause change callback (within debounce of received sync)");
                return;
            }
            // Only send if user is in watch mode and connected
            if (network.isConnected() && inWatchMode) {
                log.info("User-initiated state change detected, sending to server");
                // Stamping the send time stops a second callback for the same change within 800 ms
                // from being sent twice.
                lastLocalPlayPauseTime = now;
                // 0 means paused and 1 playing, the same encoding the sync handler reads back.
                network.sendStateChange(p.isPaused() ? 0 : 1);
            }
        });

        // Seek callback - debounced to ignore our own seeks
        p.setOnSeek(() -> {
            // Uses the same two debounce windows as the pause callback but with the seek stamp, so
            // a pause change never suppresses a seek or the other way round.
            long now = System.currentTimeMillis();
            // Ignore if we recently sent this seek ourselves
            if (now - lastLocalSeekTime < COMMAND_DEBOUNCE_MS) {
                log.debug("Ignoring seek callback (within debounce of local command)");
                return;
            }
            // Ignore if we recently received this from server (being synced)
            if (now - lastReceivedSyncTime < COMMAND_DEBOUNCE_MS) {
                log.debug("Ignoring seek callback (within debounce of received sync)");
                return;
            }
            // Only send if user is in watch mode and connected
            if (network.isConnected() && inWatchMode) {
                log.info("User-initiated seek detected, sending to server");
                lastLocalSeekTime = now;
                // Sends the position read after the seek, not a delta, so every peer jumps to the
                // same absolute time.
                network.sendSeek(p.getPositionMs());
            }
        });
    }

    /**
     * Unlike the close callback, this also clears the field, so later checks see no player at all.
     */
    private void stopPlayer() {
        if (player != null) player.stop();
        player = null;
        playerStatusLabel.setText("Stopped");
        playerStatusLabel.setForeground(Color.GRAY);
        startPlayerButton.setEnabled(true);
        stopPlayerButton.setEnabled(false);
        // Stops the 200 ms UI refresh; the labels keep the last values shown.
        if (syncTimer != null) syncTimer.cancel();
    }

    /**
     * Replaces any previous refresh timer so restarts don't stack refreshes; the task only queues
     * updatePlaybackUI onto the event thread.
     */
    private void startSyncTimer() {
        if (syncTimer != null) syncTimer.cancel();
        syncTimer = new Timer();
        // First run after 200 ms, then every 200 ms at a fixed rate.
        syncTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                SwingUtilities.invokeLater(() -> updatePlaybackUI());
            }
        }, 200, 200);
    }

    /** Runs the task on the event thread at the given local time (at once if that is past or 2s or more away), without holding that thread while it waits. */
    private static void invokeAt(long timeMs, Runnable task) {
        // Both times are wall-clock milliseconds, so executeAtLocal must already be converted to
        // this machine's clock.
        long waitMs = timeMs - System.currentTimeMillis();
        // The cast can't overflow, since only waits under 2000 reach it; for example, a command
        // due 450 ms from now waits 450 ms, while one due 2500 ms away or 100 ms ago runs after 0
        // ms.
        javax.swing.Timer timer = new javax.swing.Timer(waitMs > 0 && waitMs < 2000 ? (int) waitMs : 0, e -> task.run());
        timer.setRepeats(false);
        timer.start();
    }

    /**
     * The task runs on the java.util.Timer thread, not the event thread, and sends only while a
     * player runs and the connection is up.
     */
    private void startPositionReporting() {
        if (positionReportTimer != null) positionReportTimer.cancel();
        positionReportTimer = new Timer();
        // First report after 2 s, then every 3 s.
        positionReportTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (player != null && player.isRunning() && network.isConnected()) {
                    // Positions are in milliseconds, the same unit sync commands carry.
                    network.sendPositionReport(player.getPositionMs());
                }
            }
        }, 2000, 3000);
    }

    /**
     * Requires a running player; after loadFile the player's file-change callback is what tells
     * the server about the new file.
     */
    private void openFile() {
        if (player == null || !player.isRunning()) {
            showError("Start player first");
            return;
        }
        JFileChooser fc = new JFileChooser();
        // The filter only suggests these extensions; the chooser's all-files option can still pick
        // others.
        fc.setFileFilter(new FileNameExtensionFilter("Media", "mp4", "mkv", "avi", "mov", "webm"));
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            player.loadFile(fc.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Local play/pause is allowed only with a running player, an active watch session and this
     * user marked ready; each failed gate adds a system line to the chat and does nothing else.
     */
    private void togglePlayPause() {
        if (player == null || !player.isRunning()) return;

        // Outside watch mode nothing is sent, so the room stays in lobby state.
        if (!inWatchMode) {
            appendChat("[System] Wait for watch mode to start!");
            return;
        }

        if (!isReady) {
            appendChat("[System] Set yourself as Ready first!");
            return;
        }

        // We're initiating this, so set debounce and send immediately
        boolean newPaused = !player.isPaused();
        // Stamping before setPaused makes the pause callback this change raises fall inside the
        // debounce window, so the server gets exactly one message, the one sent below.
        lastLocalPlayPauseTime = System.currentTimeMillis();
        player.setPaused(newPaused);
        if (network.isConnected()) {
            network.sendStateChange(newPaused ? 0 : 1);
        }
        updatePlaybackUI();
    }

    /**
     * Unlike play/pause, seeking needs watch mode but not readiness.
     */
    private void seek(long deltaMs) {
        if (player == null || !player.isRunning()) return;

        if (!inWatchMode) {
            appendChat("[System] Wait for watch mode!");
            return;
        }

        // We're initiating this, so set debounce and send immediately
        long newPos = Math.max(0, player.getPositionMs() + deltaMs);
        // Stamped before moving the player, so its seek callback is suppressed and only the
        // explicit sendSeek below reaches the server.
        lastLocalSeekTime = System.currentTimeMillis();
        player.setPositionMs(newPos);
        if (network.isConnected()) {
            network.sendSeek(newPos);
        }
        updatePlaybackUI();
    }

    /**
     * Does nothing while disconnected; otherwise it flips the local flag, recolors the button and
     * tells the server the new value.
     */
    private void toggleReady() {
        if (!network.isConnected()) return;
        isReady = !isReady;
        readyButton.setText(isReady ? "Not Ready" : "Ready");
        readyButton.setBackground(isReady ? new Color(150, 255, 150) : null);
        // The local flag changes before the send, with no confirmation from the server.
        network.sendReady(isReady);
    }

    /**
     * Blank messages and messages typed while disconnected are kept in the field, not sent.
     */
    private void sendChat() {
        String msg = chatInputField.getText().trim();
        // Own messages are not echoed locally here; they appear only if the server relays them
        // back through onChat.
        if (!msg.isEmpty() && network.isConnected()) {
            network.sendChat(msg);
            chatInputField.setText("");
        }
    }

    /**
     * System notices use one color for both the timestamp and the text, and the caret is moved to
     * the end to keep the newest line visible.
     */
    private void appendChat(String msg) {
        // A new formatter on each call, which avoids sharing a SimpleDateFormat, as that class is
        // not thread-safe.
        String ts = new SimpleDateFormat("HH:mm:ss").format(new Date());
        appendStyledText(chatDoc, "[" + ts + "] ", UserColors.SYSTEM_COLOR);
        appendStyledText(chatDoc, msg + "\n", UserColors.SYSTEM_COLOR);
        chatPane.setCaretPosition(chatDoc.getLength());
    }

    /**
     * Chat lines get a gray timestamp, the sender in a color chosen per username by UserColors,
     * and white message text.
     */
    private void appendChatMessage(String from, String message) {
        String ts = new SimpleDateFormat("HH:mm:ss").format(new Date());
        Color userColor = UserColors.getColor(from);

        appendStyledText(chatDoc, "[" + ts + "] ", new Color(100, 100, 100));
        appendStyledText(chatDoc, "<" + from + "> ", userColor);
        appendStyledText(chatDoc, message + "\n", Color.WHITE);

        chatPane.setCaretPosition(chatDoc.getLength());
    }

    /**
     * Appends one colored run at the end of the document, using the chat font's family and size so
     * every run matches the pane font.
     */
    private void appendStyledText(StyledDocument doc, String text, Color color) {
        // The same style name is reused on every call; the color is set fresh each time just
        // before the insert.
        Style style = doc.addStyle("style", null);
        StyleConstants.setForeground(style, color);
        StyleConstants.setFontFamily(style, CHAT_FONT.getFamily());
        StyleConstants.setFontSize(style, CHAT_FONT.getSize());
        try {
            doc.insertString(doc.getLength(), text, style);
        } catch (BadLocationException e) {
            log.debug("Failed to append styled text: {}", e.getMessage());
        }
    }

    /**
     * Rebuilds the whole list from the given snapshot on each lobby update, so entries that are
     * gone simply disappear.
     */
    private void updateUserList(GartaRelNetworkClient.LobbyUser[] users) {
        try {
            // Removing from 0 to the current length is always in range, so the catch is not
            // expected to fire.
            userListDoc.remove(0, userListDoc.getLength());
        } catch (BadLocationException e) {
            log.debug("Failed to clear user list: {}", e.getMessage());
        }

        // Each entry is a status indicator, the name, optional file name and duration lines, then
        // a blank separator line.
        for (GartaRelNetworkClient.LobbyUser u : users) {
            Color userColor = UserColors.getColor(u.username);
            Color statusColor = u.ready ? UserColors.READY_GREEN : UserColors.NOT_READY_RED;
            // A filled dot marks ready users and a hollow dot the others, in green or red from
            // UserColors.
            String indicator = u.ready ? "⬤ " : "○ ";

            // Write indicator with status color
            appendUserListText(indicator, statusColor, true);
            // Write username with user color
            String name = u.username;
            // Marks this client's own entry by exact username match with the name the network
            // client holds.
            if (u.username.equals(network.getUsername())) {
                name += " (you)";
            }
            appendUserListText(name + "\n", userColor, true);

            // Add file info if available
            if (!u.filename.isEmpty()) {
                // Long names are cut to 22 characters plus "...", so every shown name is at most
                // 25 characters; a 30-character name shows its first 22.
                String fn = u.filename.length() > 25 ? u.filename.substring(0, 22) + "..." : u.filename;
                appendUserListText("   " + fn + "\n", new Color(150, 150, 150), false);
                appendUserListText("   " + formatTime(u.durationMs) + "\n", new Color(120, 120, 120), false);
            }
            // The blank line separates users visually.
            appendUserListText("\n", Color.WHITE, false);
        }
    }

    /**
     * Bold runs are also drawn one point larger: 14 instead of the 13-point list font.
     */
    private void appendUserListText(String text, Color color, boolean bold) {
        Style style = userListDoc.addStyle("style", null);
        StyleConstants.setForeground(style, color);
        StyleConstants.setFontFamily(style, USER_LIST_FONT.getFamily());
        StyleConstants.setFontSize(style, bold ? USER_LIST_FONT.getSize() + 1 : USER_LIST_FONT.getSize());
        StyleConstants.setBold(style, bold);
        try {
            userListDoc.insertString(userListDoc.getLength(), text, style);
        } catch (BadLocationException e) {
            log.debug("Failed to append user list text: {}", e.getMessage());
        }
    }

    /**
     * Same clearing step as at the start of updateUserList, used on disconnect so no stale users
     * remain.
     */
    private void clearUserList() {
        try {
            userListDoc.remove(0, userListDoc.getLength());
        } catch (BadLocationException e) {
            log.debug("Failed to clear user list: {}", e.getMessage());
        }
    }

    /**
     * Runs on the event thread from the 200 ms timer and after each local or synced change;
     * without a running player it shows zero times and a paused state.
     */
    private void updatePlaybackUI() {
        long pos = (player != null && player.isRunning()) ? player.getPositionMs() : 0;
        long dur = (player != null && player.isRunning()) ? player.getDurationMs() : 0;
        boolean paused = (player != null && player.isRunning()) ? player.isPaused() : true;

        positionLabel.setText(formatTime(pos) + " / " + formatTime(dur));
        String mode = inWatchMode ? "WATCH" : "LOBBY";
        String state = paused ? "Paused" : "Playing";
        stateLabel.setText(mode + " - " + state);
        // Playing is green; paused is blue in watch mode and gray in the lobby.
        stateLabel.setForeground(paused ? (inWatchMode ? new Color(100, 149, 237) : Color.GRAY) : new Color(80, 200, 80));
        playPauseButton.setText(paused ? "Play" : "Pause");
    }

    private String formatTime(long ms) {
        // Zero and negative values, such as an unknown duration, both show as 0:00:00.
        if (ms <= 0) return "0:00:00";
        long sec = ms / 1000;
        // Truncates to whole seconds: 3,725,400 ms gives 3725 s, shown as 1:02:05.
        return String.format("%d:%02d:%02d", (int) (sec / 3600), (int) ((sec % 3600) / 60), (int) (sec % 60));
    }

    /**
     * Modal on the event thread; callers return right after it, so a failed check does nothing
     * else.
     */
    private void showError(String msg) {
        JOptionPane.showMessageDialog(this, msg, "Error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Restores the four connection fields with built-in defaults, then auto-detects a player,
     * preferring VLC when both are found.
     */
    private void loadPreferences() {
        serverField.setText(prefs.get("server", "localhost"));
        portField.setText(prefs.get("port", String.valueOf(JSP.DEFAULT_PORT)));
        usernameField.setText(prefs.get("username", "User"));
        roomField.setText(prefs.get("room", "WatchParty"));

        String vlc = PlayerFinder.findVlc();
        String mpv = PlayerFinder.findMpv();
        if (vlc != null) {
            playerTypeCombo.setSelectedItem("VLC");
            playerPathField.setText(vlc);
        } else if (mpv != null) {
            playerTypeCombo.setSelectedItem("MPV");
            playerPathField.setText(mpv);
        }
        // Re-runs detection for the selected type, which also sets the status label to Found or
        // Not found.
        onPlayerTypeChanged();
    }

    /**
     * Stores the raw field text without checks; it is called after a successful connect and on
     * window close.
     */
    private void savePreferences() {
        prefs.put("server", serverField.getText());
        prefs.put("port", portField.getText());
        prefs.put("username", usernameField.getText());
        prefs.put("room", roomField.getText());
    }

    /**
     * Saves settings first, then stops both timers before stopping the player and disconnecting,
     * so no timer task runs against a torn-down player or connection.
     */
    private void cleanup() {
        savePreferences();
        if (syncTimer != null) syncTimer.cancel();
        if (positionReportTimer != null) positionReportTimer.cancel();
        if (player != null) player.stop();
        if (network != null) network.disconnect();
    }

    /**
     * Tries the Darcula look and feel first and falls back to the system look and feel; if that
     * fails too, Swing's default stays in place.
     */
    public static void main(String[] args) {
        try {
            LafManager.install(new DarculaTheme());
        } catch (Exception e) {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception ex) {}
        }
        // The frame is built and shown on the event thread, like all later UI work.
        SwingUtilities.invokeLater(() -> new GartaRelClient().setVisible(true));
    }
}
