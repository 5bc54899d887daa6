/*
 * Launches the real client window through its main method, finds it among the open frames, and
 * drives it end to end against a local GartaRelServer and a second network client, bob. The
 * window's private components are read and changed by reflection, and every such access runs on
 * the Swing event thread through onEdt. await polls a condition there every 100 ms for up to about
 * 10 s. The single test follows one path: a rejected port, then connect, chat both ways, ready,
 * watch mode, an optional sync timing check and disconnect. The finally block stops the player,
 * disposes the window, disconnects bob and closes the server.
 */
package com.gartarel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.gartarel.stub.GartaRelServer;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

/** The window, under a display, through its own components, against the server stand-in. */
class GartaRelClientTest {
    /**
     * Set when the window is found; the finally block uses null to tell that there is no window to
     * close.
     */
    private GartaRelClient window;

    @Test
    void windowConnectsChatsAndGoesIntoWatchMode() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        // Points the preferences root at a fresh temporary directory, so the defaults checked
        // below are those of a first start.
        System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("prefs").toString());
        // Port 0 lets the system choose a free port, which is read back through getPort.
        GartaRelServer server = new GartaRelServer(0);
        GartaRelNetworkClient bob = new GartaRelNetworkClient();
        BlockingQueue<String> bobHears = new LinkedBlockingQueue<>();
        bob.setOnChat((from, msg) -> bobHears.add("<" + from + "> " + msg));
        try {
            GartaRelClient.main(new String[0]);
            // The assignment happens inside the condition, so the same poll that finds the window
            // also records it.
            await("the window", () -> (window = (GartaRelClient) Arrays.stream(Frame.getFrames())
                    .filter(f -> f instanceof GartaRelClient && f.isShowing()).findFirst().orElse(null)) != null);
            assertEquals("localhost 1389 User WatchParty", onEdt(() -> text("serverField") + " " + text("portField")
                    + " " + text("usernameField") + " " + text("roomField")), "first start");

            onEdt(() -> set("portField", "abc"));
            // invokeLater, not onEdt: the click opens a modal error dialog, so a waiting call
            // would not return until the dialog closed, which closeErrorDialog does from this
            // thread.
            SwingUtilities.invokeLater(() -> button("connectButton").doClick());
            closeErrorDialog("Invalid port");

            // Each set returns its text, so several edits chain with + into one value for a single
            // event-thread call.
            onEdt(() -> set("portField", String.valueOf(server.getPort())) + set("usernameField", "Alice")
                    + set("roomField", "Den"));
            onEdt(() -> click("connectButton"));
            await("Connected", () -> text("connectionStatusLabel").equals("Connected"));
            await("the system line", () -> text("chatPane").contains("[System] Connected as Alice"));
            assertEquals("Alice", Preferences.userNodeForPackage(GartaRelClient.class).get("username", null));
            // Either status passes, because only the attempt to start the player on connect is
            // checked, not whether one runs on this machine.
            await("the player started on connect", () -> Set.of("Running", "Failed").contains(text("playerStatusLabel")));

            bob.connect("localhost", server.getPort(), "bob", "Den");
            await("both users listed", () -> text("userListPane").contains("Alice (you)")
                    && text("userListPane").contains("bob"));

            bob.sendChat("hi alice");
            await("bob's chat line", () -> text("chatPane").contains("<bob> hi alice"));
            // click on a text field posts its action event, which is the same as pressing Enter in
            // it.
            onEdt(() -> set("chatInputField", "hello bob") + click("chatInputField"));
            String heard;
            // bob's queue may hold other chat lines first, so lines are taken until Alice's
            // arrives; each poll gives up after 5 s.
            do {
                heard = bobHears.poll(5, TimeUnit.SECONDS);
                assertNotNull(heard, "bob never heard Alice");
            } while (!heard.equals("<Alice> hello bob"));

            onEdt(() -> click("readyButton"));
            // startsWith also checks that Alice's line comes first and carries the ⬤ marker once
            // she is ready.
            await("Alice ready in the list", () -> text("userListPane").startsWith("⬤ Alice"));
            bob.sendReady(true);
            await("watch mode", () -> text("stateLabel").startsWith("WATCH"));

            if (onEdt(() -> text("playerStatusLabel")).equals("Running")) {
                // bob's play comes back as a sync that waits for its execute time, not on the event thread
                bob.sendStateChange(1);
                long applied = 0;
                long slowest = 0;
                // Polls lastReceivedSyncTime for up to 5 s until it is non-zero, timing each
                // event-thread round trip; if the sync waited on the event thread, one of these
                // calls would queue behind it.
                for (long end = System.currentTimeMillis() + 5000; applied == 0 && System.currentTimeMillis() < end; ) {
                    long start = System.nanoTime();
                    applied = onEdt(() -> (Long) field("lastReceivedSyncTime"));
                    slowest = Math.max(slowest, (System.nanoTime() - start) / 1_000_000);
                }
                assertNotEquals(0, applied, "the sync never reached the player");
                assertTrue(slowest < 100, "the event thread was held " + slowest + " ms");
            }

            // connectButton is clicked again while connected, and that click disconnects.
            onEdt(() -> click("connectButton"));
            await("Disconnected", () -> text("connectionStatusLabel").equals("Disconnected"));
        } finally {
            if (window != null) {
                // A Callable must return a value, so "" stands in when the stop button is
                // disabled.
                onEdt(() -> button("stopPlayerButton").isEnabled() ? click("stopPlayerButton") : "");
                SwingUtilities.invokeAndWait(window::dispose);
            }
            bob.disconnect();
            server.close();
        }
    }

    /** Waits for the modal error dialog, checks its message and closes it, so that nothing stays blocking. */
    private void closeErrorDialog(String message) throws Exception {
        // The AtomicReference carries the dialog found inside the polled lambda out to the checks
        // that follow.
        AtomicReference<JDialog> dialog = new AtomicReference<>();
        await("the error dialog", () -> {
            dialog.set((JDialog) Arrays.stream(Window.getWindows())
                    .filter(w -> w instanceof JDialog && w.isShowing()).findFirst().orElse(null));
            return dialog.get() != null;
        });
        assertEquals("Error", dialog.get().getTitle());
        assertNotNull(find(dialog.get(), message), "dialog says " + message);
        SwingUtilities.invokeAndWait(dialog.get()::dispose);
    }

    /**
     * A depth-first search through nested containers for a label whose text equals text exactly;
     * it returns null when none matches.
     */
    private static JLabel find(Container c, String text) {
        for (var child : c.getComponents()) {
            if (child instanceof JLabel label && text.equals(label.getText())) return label;
            JLabel inner = child instanceof Container c2 ? find(c2, text) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    /**
     * Reflection failures become an AssertionError, so a renamed field fails the test with its
     * cause attached.
     */
    private Object field(String name) {
        try {
            var f = GartaRelClient.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(window);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private String text(String name) {
        Object c = field(name);
        // Anything that is not a JLabel is cast to a text component, so a name of any other kind
        // of component throws ClassCastException.
        return c instanceof JLabel label ? label.getText() : ((JTextComponent) c).getText();
    }

    private String set(String name, String text) {
        ((JTextComponent) field(name)).setText(text);
        return text;
    }

    private AbstractButton button(String name) {
        return (AbstractButton) field(name);
    }

    /** Clicks a button, or presses Enter in a text field. */
    private String click(String name) {
        Object c = field(name);
        if (c instanceof AbstractButton b) {
            b.doClick();
        } else {
            ((javax.swing.JTextField) c).postActionEvent();
        }
        return name;
    }

    /**
     * Runs call on the event thread and waits for it, then returns its result or rethrows its
     * checked exception on the calling thread.
     */
    private static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) throw error.get();
        return result.get();
    }

    /**
     * 100 tries 100 ms apart give about 10 s, with each check run on the event thread.
     */
    private static void await(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (onEdt(condition)) return;
            Thread.sleep(100);
        }
        fail("never " + what);
    }
}
