/*
 * Stand-in for the GartaRel server (protocol 774), which is not part of this project and can't be had.
 * A plain stand-in that lets the client's code run: rooms, lobby updates, ready flags, files, start of
 * watch when every user of a room is ready, sync commands with the room's running position, chat relay,
 * clock sync and keep-alive. It reuses the client's com.gartarel.protocol classes.
 *
 * Start: java -cp target/gartarel-client.jar stubs/GartaRelServer.java [port]
 */
package com.gartarel.stub;

import com.gartarel.protocol.ConnectionState;
import com.gartarel.protocol.JSP;
import com.gartarel.protocol.PacketBuffer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class GartaRelServer {
    private static final long EXECUTE_AHEAD_MS = 200;
    private static final long KEEP_ALIVE_MS = 3000;

    private final ServerSocket serverSocket;
    private final Map<String, Room> rooms = new HashMap<>();
    private final ScheduledExecutorService keepAlive = Executors.newSingleThreadScheduledExecutor();

    public static void main(String[] args) throws IOException {
        GartaRelServer server = new GartaRelServer(args.length > 0 ? Integer.parseInt(args[0]) : JSP.DEFAULT_PORT);
        System.out.println("GartaRel server stand-in (protocol " + JSP.PROTOCOL_VERSION + ") listening on port " + server.getPort());
    }

    /** Listens on this machine on the given port (0: any free one) and serves clients on its own threads. */
    public GartaRelServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "GartaRelServer-Accept");
        acceptor.start();
        keepAlive.scheduleAtFixedRate(this::sendKeepAlives, KEEP_ALIVE_MS, KEEP_ALIVE_MS, TimeUnit.MILLISECONDS);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        keepAlive.shutdownNow();
        serverSocket.close();
        synchronized (this) {
            for (Room room : rooms.values()) {
                for (Session s : room.sessions) s.close();
            }
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                new Thread(new Session(socket)::run, "GartaRelServer-Client").start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private synchronized void sendKeepAlives() {
        for (Room room : rooms.values()) {
            for (Session s : room.sessions) {
                PacketBuffer buf = new PacketBuffer();
                buf.writeLong(System.currentTimeMillis());
                s.send(JSP.PKT_KEEP_ALIVE, buf);
            }
        }
    }

    private static String formatTime(long ms) {
        long sec = Math.max(0, ms) / 1000;
        return String.format("%d:%02d:%02d", sec / 3600, (sec % 3600) / 60, sec % 60);
    }

    private static class Room {
        final List<Session> sessions = new ArrayList<>();
        boolean playing = false;
        long positionMs = 0;
        long positionAt = System.currentTimeMillis();

        long positionAt(long time) {
            return playing ? positionMs + Math.max(0, time - positionAt) : positionMs;
        }

        void sendLobbyUpdate() {
            PacketBuffer buf = new PacketBuffer();
            buf.writeVarInt(sessions.size());
            for (Session s : sessions) {
                buf.writeString(s.username);
                buf.writeBoolean(s.ready);
                buf.writeString(s.filename);
                buf.writeLong(s.durationMs);
                buf.writeLong(s.pingMs);
            }
            sendToLobby(JSP.PKT_S_LOBBY_UPDATE, buf);
        }

        void sendToLobby(int id, PacketBuffer buf) {
            for (Session s : sessions) {
                if (s.state != ConnectionState.WATCH) s.send(id, buf);
            }
        }

        void sendToWatch(int id, PacketBuffer buf) {
            for (Session s : sessions) {
                if (s.state == ConnectionState.WATCH) s.send(id, buf);
            }
        }

        /** Moves the room to the given state at a moment just ahead, and tells every watcher. */
        void sync(String from, boolean playing, long positionMs, String action) {
            long executeAt = System.currentTimeMillis() + EXECUTE_AHEAD_MS;
            this.positionMs = positionMs;
            this.positionAt = executeAt;
            this.playing = playing;

            PacketBuffer cmd = new PacketBuffer();
            cmd.writeVarInt(playing ? 1 : 0);
            cmd.writeLong(positionMs);
            cmd.writeLong(executeAt);
            cmd.writeFloat(1.0f);
            sendToWatch(JSP.PKT_S_SYNC_COMMAND, cmd);

            PacketBuffer note = new PacketBuffer();
            note.writeString(from);
            note.writeString(action + " at " + formatTime(positionMs));
            sendToWatch(JSP.PKT_S_WATCH_NOTIFICATION, note);
        }
    }

    private class Session {
        private final Socket socket;
        private DataOutputStream out;
        volatile ConnectionState state = ConnectionState.HANDSHAKE;
        String username;
        Room room;
        boolean ready = false;
        String filename = "";
        long durationMs = 0;
        volatile long pingMs = 0;

        Session(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                while (!socket.isClosed()) {
                    JSP.PacketData packet = JSP.readPacket(in);
                    synchronized (GartaRelServer.this) {
                        handle(packet.id, packet.buffer());
                    }
                }
            } catch (IOException | RuntimeException e) {
                // the client left, or sent what can't be read
            } finally {
                close();
                synchronized (GartaRelServer.this) {
                    if (room != null && room.sessions.remove(this)) {
                        room.sendLobbyUpdate();
                        if (room.sessions.isEmpty()) rooms.values().remove(room);
                    }
                }
            }
        }

        private void handle(int id, PacketBuffer buf) throws IOException {
            if (state == ConnectionState.HANDSHAKE) {
                if (id != JSP.PKT_HANDSHAKE || buf.readVarInt() != JSP.PROTOCOL_VERSION) {
                    throw new IOException("Bad handshake");
                }
                username = buf.readString();
                String roomName = buf.readString();
                buf.readVarInt();
                state = ConnectionState.LOBBY;
                room = rooms.computeIfAbsent(roomName, name -> new Room());
                room.sessions.add(this);
                room.sendLobbyUpdate();
                return;
            }
            if (id == JSP.PKT_CLOCK_SYNC) {
                PacketBuffer resp = new PacketBuffer();
                resp.writeLong(buf.readLong());
                resp.writeLong(System.currentTimeMillis());
                send(JSP.PKT_CLOCK_SYNC, resp);
                return;
            }
            if (id == JSP.PKT_KEEP_ALIVE) {
                pingMs = System.currentTimeMillis() - buf.readLong();
                return;
            }
            if (state == ConnectionState.LOBBY) {
                handleLobby(id, buf);
            } else {
                handleWatch(id, buf);
            }
        }

        private void handleLobby(int id, PacketBuffer buf) {
            switch (id) {
                case JSP.PKT_C_SET_READY -> {
                    ready = buf.readBoolean();
                    room.sendLobbyUpdate();
                    if (room.sessions.stream().allMatch(s -> s.ready)) {
                        PacketBuffer start = new PacketBuffer();
                        start.writeLong(room.positionAt(System.currentTimeMillis()));
                        room.sendToLobby(JSP.PKT_S_START_WATCH, start);
                        room.sessions.forEach(s -> s.state = ConnectionState.WATCH);
                    }
                }
                case JSP.PKT_C_SET_FILE -> {
                    filename = buf.readString();
                    durationMs = buf.readLong();
                    buf.readLong();
                    room.sendLobbyUpdate();
                }
                case JSP.PKT_C_LOBBY_CHAT -> relayChat(buf.readString());
                default -> {}
            }
        }

        private void handleWatch(int id, PacketBuffer buf) {
            long now = System.currentTimeMillis();
            switch (id) {
                case JSP.PKT_C_STATE_CHANGE -> {
                    boolean playing = buf.readVarInt() == 1;
                    room.sync(username, playing, room.positionAt(now), playing ? "played" : "paused");
                }
                case JSP.PKT_C_SEEK -> {
                    long positionMs = Math.max(0, buf.readLong());
                    room.sync(username, room.playing, positionMs, "seeked");
                }
                case JSP.PKT_C_WATCH_CHAT -> relayChat(buf.readString());
                default -> {}
            }
        }

        private void relayChat(String message) {
            PacketBuffer buf = new PacketBuffer();
            buf.writeString(username);
            buf.writeString(message);
            room.sendToLobby(JSP.PKT_S_LOBBY_CHAT, buf);
            room.sendToWatch(JSP.PKT_S_WATCH_NOTIFICATION, buf);
        }

        synchronized void send(int id, PacketBuffer buf) {
            try {
                JSP.writePacket(out, id, buf);
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
