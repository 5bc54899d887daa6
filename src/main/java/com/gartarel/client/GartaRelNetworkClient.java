/*
 * Connects to a relay server over TCP, sends a handshake, then runs a reader thread that decodes
 * packets and passes them to user-supplied callbacks. The handler used depends on the current
 * connection state. connect spawns a connector thread that opens the socket and streams, sends the
 * handshake, starts the reader and schedules a clock-sync ping every five seconds. The reader
 * moves the state from HANDSHAKE to LOBBY on the first lobby update and to WATCH on a start-watch
 * packet. Clock-sync replies set an offset that converts server timestamps in sync commands to
 * local time. All sends share one output stream through a synchronized method, and disconnect
 * closes everything after a connect failure, a read error or the reader's exit.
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
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Network client for GartaRel.
 * IMPORTANT: All callbacks are invoked from background threads.
 */
public class GartaRelNetworkClient {

    private static final Logger log = LoggerFactory.getLogger(GartaRelNetworkClient.class);

    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;
    /**
     * Volatile because the connector, reader, executor and caller threads all read it; clearing it
     * ends the reader loop and turns sendPacket into a no-op.
     */
    private volatile boolean connected = false;
    /**
     * Selects which handler parses incoming packets and which chat packet id is sent; after
     * connect resets it, only the reader thread changes it.
     */
    private volatile ConnectionState state = ConnectionState.HANDSHAKE;
    private Thread readerThread;
    private ScheduledExecutorService executor;

    private String username;
    private String room;
    /**
     * Milliseconds to add to the local clock to get server time; stays 0 until the first
     * clock-sync reply arrives.
     */
    private volatile long serverTimeOffset = 0;
    private volatile boolean clockSynced = false;

    // Callbacks - called from background threads
    private Runnable onConnected;
    private Consumer<String> onDisconnected;
    private Consumer<String> onNotification;
    private BiConsumer<String, String> onChat; // (username, message)
    private Consumer<LobbyUser[]> onLobbyUpdate;
    private Runnable onWatchStart;
    private Consumer<SyncCommand> onSyncCommand;

    public static class LobbyUser {
        public String username;
        public boolean ready;
        public String filename;
        public long durationMs;
        public long pingMs;
    }

    /**
     * executeAtLocal is not on the wire; it is derived from executeAtGPC with the offset current
     * when the packet arrives.
     */
    public static class SyncCommand {
        public int playState;
        public long positionMs;
        public long executeAtGPC;
        public long executeAtLocal;
        public float speed;
    }

    /**
     * Connect to server. Runs in background thread.
     */
    public void connect(String host, int port, String username, String room) {
        this.username = username;
        this.room = room;
        // Reset so isClockSynced reports false until a reply arrives on this new connection.
        this.clockSynced = false;
        this.state = ConnectionState.HANDSHAKE;

        new Thread(() -> {
            try {
                log.info("Connecting to {}:{}...", host, port);
                socket = new Socket();
                socket.connect(new InetSocketAddress(host, port), 30000);
                // With a 60 second read timeout, readPacket can throw SocketTimeoutException,
                // which the reader swallows so the loop rechecks connected.
                socket.setSoTimeout(60000);
                socket.setTcpNoDelay(true);

                in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                // Set before the handshake is sent because sendPacket silently drops packets while
                // this is false.
                connected = true;

                // Send handshake
                PacketBuffer handshake = new PacketBuffer();
                // Field order here is protocol version, username, room, then the id of the LOBBY
                // state being requested.
                handshake.writeVarInt(JSP.PROTOCOL_VERSION);
                handshake.writeString(username);
                handshake.writeString(room);
                handshake.writeVarInt(ConnectionState.LOBBY.id);
                sendPacket(JSP.PKT_HANDSHAKE, handshake);

                // Start reader thread
                startReaderThread();

                // Clock sync every 5 seconds
                executor = Executors.newScheduledThreadPool(1);
                // The first ping fires after 100 ms, but sendClockSync skips it while the state is
                // HANDSHAKE, so syncing really starts after the first lobby update.
                executor.scheduleAtFixedRate(this::sendClockSync, 100, 5000, TimeUnit.MILLISECONDS);

            } catch (Exception e) {
                log.error("Connection failed: {}", e.getMessage());
                // onDisconnected runs before disconnect; disconnect checks each field for null
                // because a failure may occur before the streams or executor exist.
                if (onDisconnected != null) onDisconnected.accept(e.getMessage());
                disconnect();
            }
        }, "GartaRelConnector").start();
    }

    private void startReaderThread() {
        readerThread = new Thread(() -> {
            try {
                while (connected) {
                    try {
                        JSP.PacketData packet = JSP.readPacket(in);
                        handlePacket(packet);
                    } catch (SocketTimeoutException e) {
                        // Normal timeout, continue
                    }
                }
            } catch (IOException e) {
                // When connected is already false, disconnect caused the stream to close, so the
                // resulting exception is not reported as an error.
                if (connected) {
                    log.error("Read error: {}", e.getMessage());
                    if (onDisconnected != null) onDisconnected.accept(e.getMessage());
                }
            } finally {
                // Runs on any exit, including runtime exceptions thrown by handlers or callbacks,
                // so a broken reader always tears the connection down.
                disconnect();
            }
        }, "GartaRelReader");
        // Daemon so a blocked reader does not keep the JVM alive.
        readerThread.setDaemon(true);
        readerThread.start();
    }

    private void sendClockSync() {
        if (!connected || state == ConnectionState.HANDSHAKE) return;
        PacketBuffer buf = new PacketBuffer();
        // Sends the local send time; the reply echoes it together with the server's own timestamp.
        buf.writeLong(System.currentTimeMillis());
        sendPacket(JSP.PKT_CLOCK_SYNC, buf);
    }

    private void handlePacket(JSP.PacketData packet) {
        // Clock-sync and keep-alive packets are handled in every state, before the state-based
        // dispatch.
        if (packet.id == JSP.PKT_CLOCK_SYNC) {
            handleClockSync(packet);
            return;
        }
        if (packet.id == JSP.PKT_KEEP_ALIVE) {
            // Echo back the id
            PacketBuffer buf = packet.buffer();
            long id = buf.readLong();
            PacketBuffer resp = new PacketBuffer();
            resp.writeLong(id);
            sendPacket(JSP.PKT_KEEP_ALIVE, resp);
            return;
        }

        switch (state) {
            // HANDSHAKE shares the lobby handler so that the first lobby update can complete the
            // handshake.
            case HANDSHAKE, LOBBY -> handleLobbyPacket(packet.id, packet.buffer());
            case WATCH -> handleWatchPacket(packet.id, packet.buffer());
            default -> {}
        }
    }

    private void handleClockSync(JSP.PacketData packet) {
        PacketBuffer buf = packet.buffer();
        long clientTime = buf.readLong();
        long serverTime = buf.readLong();
        long now = System.currentTimeMillis();
        long rtt = now - clientTime;
        // Assumes equal latency each way. Example: sent at 1000, server stamped 5050, reply at
        // 1100 gives rtt 100 and offset 5050 + 50 - 1100 = 4000.
        serverTimeOffset = serverTime + (rtt / 2) - now;
        clockSynced = true;
    }

    public long toLocalTime(long gpcTime) {
        // With an offset of 4000, server time 9000 maps to local time 5000.
        return gpcTime - serverTimeOffset;
    }

    private void handleLobbyPacket(int id, PacketBuffer buf) {
        switch (id) {
            case JSP.PKT_S_LOBBY_UPDATE -> {
                int count = buf.readVarInt();
                // A negative count is rejected, and the remainder of the packet is left unread.
                if (count < 0) {
                    log.warn("Ignoring lobby update with invalid user count: {}", count);
                    return;
                }
                List<LobbyUser> userList = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    LobbyUser user = new LobbyUser();
                    user.username = buf.readString();
                    user.ready = buf.readBoolean();
                    user.filename = buf.readString();
                    user.durationMs = buf.readLong();
                    user.pingMs = buf.readLong();
                    userList.add(user);
                }
                LobbyUser[] users = userList.toArray(new LobbyUser[0]);
                // Only the first lobby update after connect takes this branch, so onConnected
                // fires once and before the first onLobbyUpdate.
                if (state == ConnectionState.HANDSHAKE) {
                    state = ConnectionState.LOBBY;
                    log.info("Connected to room: {}", room);
                    if (onConnected != null) onConnected.run();
                }
                if (onLobbyUpdate != null) onLobbyUpdate.accept(users);
            }
            case JSP.PKT_S_LOBBY_CHAT -> {
                String from = buf.readString();
                String msg = buf.readString();
                if (onChat != null) onChat.accept(from, msg);
            }
            case JSP.PKT_S_START_WATCH -> {
                // The long field is read and discarded.
                buf.readLong();
                // Transition to watch mode
                state = ConnectionState.WATCH;
                // From here on, packets go to handleWatchPacket, and lobby packets such as lobby
                // updates are ignored.
                log.info("Watch mode starting");
                if (onWatchStart != null) onWatchStart.run();
            }
            case JSP.PKT_S_NOTIFICATION -> {
                String msg = buf.readString();
                if (onNotification != null) onNotification.accept(msg);
            }
            default -> {}
        }
    }

    private void handleWatchPacket(int id, PacketBuffer buf) {
        switch (id) {
            case JSP.PKT_S_SYNC_COMMAND -> {
                SyncCommand cmd = new SyncCommand();
                cmd.playState = buf.readVarInt();
                cmd.positionMs = buf.readLong();
                cmd.executeAtGPC = buf.readLong();
                cmd.speed = buf.readFloat();
                // Converted once at receipt, so later clock-sync replies do not change a command
                // that is already delivered.
                cmd.executeAtLocal = toLocalTime(cmd.executeAtGPC);
                if (onSyncCommand != null) onSyncCommand.accept(cmd);
            }
            case JSP.PKT_S_WATCH_NOTIFICATION -> {
                String from = buf.readString();
                String action = buf.readString();
                // Watch notifications reuse the chat callback, with the action text passed as the
                // message.
                if (onChat != null) onChat.accept(from, action);
            }
            default -> {}
        }
    }

    // === Sending ===

    public void sendReady(boolean ready) {
        PacketBuffer buf = new PacketBuffer();
        buf.writeBoolean(ready);
        sendPacket(JSP.PKT_C_SET_READY, buf);
    }

    public void sendFile(String filename, long durationMs, long sizeBytes) {
        if (state != ConnectionState.LOBBY) return; // id 1 is a seek in watch mode
        PacketBuffer buf = new PacketBuffer();
        buf.writeString(filename);
        buf.writeLong(durationMs);
        buf.writeLong(sizeBytes);
        sendPacket(JSP.PKT_C_SET_FILE, buf);
    }

    public void sendChat(String message) {
        PacketBuffer buf = new PacketBuffer();
        buf.writeString(message);
        // Lobby and watch chat use different packet ids, so the id is chosen from the current
        // state.
        int pktId = (state == ConnectionState.WATCH) ? JSP.PKT_C_WATCH_CHAT : JSP.PKT_C_LOBBY_CHAT;
        sendPacket(pktId, buf);
    }

    public void sendStateChange(int playState) {
        PacketBuffer buf = new PacketBuffer();
        buf.writeVarInt(playState);
        sendPacket(JSP.PKT_C_STATE_CHANGE, buf);
    }

    public void sendSeek(long positionMs) {
        PacketBuffer buf = new PacketBuffer();
        buf.writeLong(positionMs);
        sendPacket(JSP.PKT_C_SEEK, buf);
    }

    public void sendPositionReport(long positionMs) {
        PacketBuffer buf = new PacketBuffer();
        buf.writeLong(positionMs);
        sendPacket(JSP.PKT_C_POSITION_REPORT, buf);
    }

    /**
     * Synchronized because the executor, the reader's keep-alive echo and caller threads all write
     * to the same stream, and one packet must be written whole before the next. Write failures are
     * only logged and do not disconnect.
     */
    private synchronized void sendPacket(int packetId, PacketBuffer payload) {
        if (!connected || out == null) return;
        try {
            JSP.writePacket(out, packetId, payload);
        } catch (IOException e) {
            log.error("Send failed: {}", e.getMessage());
        }
    }

    // === Lifecycle ===

    public void disconnect() {
        // Cleared first so the reader loop and any new sends stop before the streams are closed.
        connected = false;
        clockSynced = false;
        // shutdownNow stops further clock-sync pings.
        if (executor != null) executor.shutdownNow();
        try { if (in != null) in.close(); } catch (IOException ignored) {}
        try { if (out != null) out.close(); } catch (IOException ignored) {}
        try { if (socket != null) socket.close(); } catch (IOException ignored) {}
    }

    public boolean isConnected() { return connected; }
    public ConnectionState getState() { return state; }
    public String getUsername() { return username; }
    public String getRoom() { return room; }
    public boolean isClockSynced() { return clockSynced; }

    /**
     * Callbacks are plain fields that background threads read, so set them before calling connect.
     */
    public void setOnConnected(Runnable cb) { this.onConnected = cb; }
    public void setOnDisconnected(Consumer<String> cb) { this.onDisconnected = cb; }
    public void setOnNotification(Consumer<String> cb) { this.onNotification = cb; }
    public void setOnChat(BiConsumer<String, String> cb) { this.onChat = cb; }
    public void setOnLobbyUpdate(Consumer<LobbyUser[]> cb) { this.onLobbyUpdate = cb; }
    public void setOnWatchStart(Runnable cb) { this.onWatchStart = cb; }
    public void setOnSyncCommand(Consumer<SyncCommand> cb) { this.onSyncCommand = cb; }
}
