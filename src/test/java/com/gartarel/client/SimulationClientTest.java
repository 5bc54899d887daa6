/*
 * Runs SimulationClient.main with three users on its own thread against a fresh GartaRelServer.
 * Typed lines reach it through a pipe that replaces System.in, and System.out is captured into a
 * byte array. Each step types a command followed by status, parses the last printed status table
 * with ROW, and repeats until the rows fit or 10 s pass. The steps go through ready, play, pause,
 * seek and desync. They then check the messages for bad input and that quit ends the thread. The
 * original streams are restored after each test.
 */
package com.gartarel.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.gartarel.stub.GartaRelServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The simulation client's CLI, as a user types it, against the server stand-in. */
class SimulationClientTest {
    /**
     * The groups are the user name, connection word, ready state, play state and the position
     * before " / "; the │ characters are the table's column separators.
     */
    private static final Pattern ROW = Pattern.compile(
            "(SimUser\\d)\\s+│ (\\w+) │ (READY|NOT READY)\\s*│ (PAUSED|PLAYING)\\s*│ (\\d+:\\d\\d:\\d\\d) / ");

    private GartaRelServer server;
    private final PrintStream systemOut = System.out;
    private final InputStream systemIn = System.in;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private PipedOutputStream keyboard;
    private Thread cli;

    @BeforeEach
    void start() throws Exception {
        server = new GartaRelServer(0);
        keyboard = new PipedOutputStream();
        // The 64 KiB pipe buffer lets typed lines queue up without blocking the test while the
        // program is busy.
        System.setIn(new PipedInputStream(keyboard, 65536));
        // Auto-flush with UTF-8 output, so the box-drawing characters decode correctly in since.
        System.setOut(new PrintStream(output, true, StandardCharsets.UTF_8));
        String[] args = {"--users", "3", "--port", String.valueOf(server.getPort()), "--room", "Sim"};
        // main reads from the keyboard until quit, so it runs on its own thread while the test
        // types.
        cli = new Thread(() -> SimulationClient.main(args));
        cli.start();
    }

    @AfterEach
    void stop() throws Exception {
        System.setOut(systemOut);
        System.setIn(systemIn);
        server.close();
    }

    @Test
    void simulatedUsersFollowTheRoomThroughTypedCommands() throws Exception {
        awaitStatus("status", rows -> rows.size() == 3 && rows.values().stream()
                .allMatch(r -> r.group(2).equals("CONNECTED") && r.group(3).equals("NOT READY")));

        awaitStatus("ready 2", rows -> rows.get("SimUser2").group(3).equals("READY")
                && rows.get("SimUser1").group(3).equals("NOT READY"));
        awaitStatus("unready 2", rows -> rows.get("SimUser2").group(3).equals("NOT READY"));

        type("ready");
        awaitStatus("play 1", rows -> rows.values().stream().allMatch(r -> r.group(4).equals("PLAYING")));
        awaitStatus("status", rows -> rows.values().stream().allMatch(r -> !r.group(5).equals("0:00:00")));

        awaitStatus("pause 2", rows -> rows.values().stream().allMatch(r -> r.group(4).equals("PAUSED")));

        // seek 1 120 moves everyone to 120 s, which the table prints as 0:02:00.
        awaitStatus("seek 1 120", rows -> rows.values().stream().allMatch(r -> r.group(5).equals("0:02:00")));

        type("desync 2 5");
        // After desync 2 5, a room seek to 60 s leaves SimUser2 at 0:01:05, 5 s ahead of the
        // others at 0:01:00.
        awaitStatus("seek 3 60", rows -> rows.get("SimUser1").group(5).equals("0:01:00")
                && rows.get("SimUser2").group(5).equals("0:01:05")
                && rows.get("SimUser3").group(5).equals("0:01:00"));

        // before marks the output length, so only what the following commands print is examined.
        int before = output.size();
        type("seek x");
        type("play 9");
        type("bogus");
        type("help");
        // help is typed last, so its output means the lines typed before it have been read.
        awaitOutput(before, "Commands:");
        String typed = since(before);
        // seek x shows the message of the number parse; the output of play 9 is not checked.
        assertTrue(typed.contains("Error: For input string: \"x\""), typed);
        assertTrue(typed.contains("Unknown command: bogus"), typed);

        type("quit");
        cli.join(5000);
        assertFalse(cli.isAlive(), "quit ends the program");
    }

    private void type(String line) throws Exception {
        keyboard.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        keyboard.flush();
    }

    /** Types the command and then status, again, until the last status table fits. */
    private void awaitStatus(String command, Predicate<Map<String, Matcher>> fits) throws Exception {
        // Each round types the command again (unless it is status itself), then status, and waits
        // for the ╚ that closes the table.
        long deadline = System.currentTimeMillis() + 10000;
        String table = "";
        while (System.currentTimeMillis() < deadline) {
            int before = output.size();
            if (!command.equals("status")) type(command);
            type("status");
            awaitOutput(before, "╚");
            String text = since(before);
            // Only the text from the last USER STATUS heading onward is kept, so an older table in
            // the same output is ignored.
            table = text.substring(text.lastIndexOf("USER STATUS"));
            Map<String, Matcher> rows = new LinkedHashMap<>();
            Matcher m = ROW.matcher(table);
            while (m.find()) {
                // Each row gets its own matcher over the row text, because the outer matcher's
                // groups change with every find.
                rows.put(m.group(1), ROW.matcher(m.group()));
                rows.get(m.group(1)).find();
            }
            // Requiring all three rows rejects a table that was only partly printed.
            if (rows.size() == 3 && fits.test(rows)) return;
            Thread.sleep(300);
        }
        fail("status never fit after '" + command + "':\n" + table);
    }

    private void awaitOutput(int from, String text) throws InterruptedException {
        // Waits at most 100 × 50 ms = 5 s and returns quietly on timeout, leaving the check to the
        // caller.
        for (int i = 0; i < 100 && !since(from).contains(text); i++) {
            Thread.sleep(50);
        }
    }

    /** What the program printed since the given byte count, without its colours. */
    private String since(int from) {
        byte[] bytes = output.toByteArray();
        // from counts bytes, not chars; the regex strips ANSI colour codes such as ESC[32m.
        return new String(bytes, from, bytes.length - from, StandardCharsets.UTF_8).replaceAll("\u001B\\[[0-9;]*m", "");
    }
}
