/*
 * Connects two network clients, alice and bob, to a fresh GartaRelServer on a free port for each
 * test. Every callback is recorded into blocking queues, which the tests drain with 5-second
 * timeouts. The main test follows one room from lobby through a file announcement, chat and ready
 * into watch mode. It then checks the sync commands for play, seek and pause, and that the clock
 * is synced. The second test checks the reason reported when nothing listens on the port. After
 * each test both clients are disconnected and the server is closed.
 */
package com.gartarel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartarel.client.GartaRelNetworkClient.LobbyUser;
import com.gartarel.client.GartaRelNetworkClient.SyncCommand;
import com.gartarel.stub.GartaRelServer;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The network client the window uses, against the server stand-in. */
class GartaRelNetworkClientTest {
    private GartaRelServer server;
    private final Peer alice = new Peer();
    private final Peer bob = new Peer();

    /** A client with every callback recorded. */
    private static class Peer {
        final GartaRelNetworkClient client = new GartaRelNetworkClient();
        /**
         * Connection, watch and chat callbacks share one queue as strings, so await can match any
         * of them by prefix.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        final BlockingQueue<LobbyUser[]> lobby = new LinkedBlockingQueue<>();
        final BlockingQueue<SyncCommand> syncs = new LinkedBlockingQueue<>();

        Peer() {
            client.setOnConnected(() -> events.add("connected"));
            client.setOnDisconnected(reason -> events.add("disconnected: " + reason));
            client.setOnWatchStart(() -> events.add("watch"));
            client.setOnChat((from, msg) -> events.add("<" + from + "> " + msg));
            client.setOnLobbyUpdate(lobby::add);
            client.setOnSyncCommand(syncs::add);
        }

        /**
         * Discards events until one starts with event; each poll may wait 5 s, so a steady stream
         * of other events extends the wait.
         */
        void await(String event) throws InterruptedException {
            String e;
            do {
                e = events.poll(5, TimeUnit.SECONDS);
                assertNotNull(e, "no " + event);
            } while (!e.startsWith(event));
        }

        /**
         * Lobby updates come for every change, so earlier ones that do not fit yet are skipped
         * until one does.
         */
        LobbyUser[] awaitLobby(Predicate<LobbyUser[]> fits) throws InterruptedException {
            LobbyUser[] users;
            do {
                users = lobby.poll(5, TimeUnit.SECONDS);
                assertNotNull(users, "no fitting lobby update");
            } while (!fits.test(users));
            return users;
        }

        /**
         * Takes the very next sync command without skipping, so the order of the commands is
         * checked too.
         */
        SyncCommand awaitSync() throws InterruptedException {
            SyncCommand cmd = syncs.poll(5, TimeUnit.SECONDS);
            assertNotNull(cmd, "no sync command");
            return cmd;
        }
    }

    @BeforeEach
    void start() throws Exception {
        server = new GartaRelServer(0);
    }

    @AfterEach
    void stop() throws Exception {
        alice.client.disconnect();
        bob.client.disconnect();
        server.close();
    }

    @Test
    void roomGoesFromLobbyToWatchInStep() throws Exception {
        alice.client.connect("localhost", server.getPort(), "alice", "Movie");
        alice.await("connected");
        assertEquals("alice", alice.awaitLobby(u -> true)[0].username);
        bob.client.connect("localhost", server.getPort(), "bob", "Movie");
        bob.await("connected");
        alice.awaitLobby(u -> u.length == 2);

        alice.client.sendFile("movie.mkv", 5400000, 1234);
        // Waits until the first listed user has a filename, which shows that the file alice sent
        // reached bob's lobby.
        LobbyUser[] users = bob.awaitLobby(u -> !u[0].filename.isEmpty());
        assertEquals("movie.mkv", users[0].filename);
        assertEquals(5400000, users[0].durationMs);

        bob.client.sendChat("hello alice");
        alice.await("<bob> hello alice");

        alice.client.sendReady(true);
        // Waits for any ready user, then checks that the first listed user is the ready one.
        assertTrue(bob.awaitLobby(u -> Arrays.stream(u).anyMatch(x -> x.ready))[0].ready);
        bob.client.sendReady(true);
        alice.await("watch");
        bob.await("watch");

        bob.client.sendStateChange(1);
        SyncCommand play = alice.awaitSync();
        assertEquals(1, play.playState);
        assertEquals(1.0f, play.speed);
        // bob gets the sync for his own state change too, not only the other peer.
        assertEquals(1, bob.awaitSync().playState);

        alice.client.sendSeek(60000);
        SyncCommand seek = bob.awaitSync();
        assertEquals(1, seek.playState, "a seek keeps the room playing");
        assertEquals(60000, seek.positionMs);

        alice.client.sendFile("movie2.mkv", 5400000, 0); // the watch mode has no file packet: nobody moves
        // The room plays for 500 ms before the pause, so the pause position shows how far the
        // room's clock moved.
        Thread.sleep(500);
        alice.client.sendStateChange(0);
        SyncCommand pause = bob.awaitSync();
        assertEquals(0, pause.playState);
        // Seeking to 60000 and then waiting at least 500 ms gives about 60500; 60300 leaves 200 ms
        // of slack below it, and 65000 bounds it above.
        assertTrue(pause.positionMs >= 60300 && pause.positionMs < 65000, "the room's position ran on: " + pause.positionMs);

        alice.client.sendChat("in watch mode");
        bob.await("<alice> in watch mode");
        assertTrue(alice.client.isClockSynced());
    }

    @Test
    void refusedConnectionReportsWhy() throws Exception {
        int closedPort;
        // A port bound and released at once is very likely to have no listener, so connect is
        // refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        alice.client.connect("localhost", closedPort, "alice", "Movie");
        alice.await("disconnected: Connection refused");
    }
}
