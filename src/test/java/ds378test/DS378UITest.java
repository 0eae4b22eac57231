/*
 * Runs the DS378UI window against DS378Module instances built in the test, each on a free TCP port
 * with the password "secret". Each test opens a fresh window on the Swing thread, and every module
 * it creates is recorded so that teardown can stop the window's polling and then close the
 * modules. Private fields of the window, such as its combo box, timer and connection, are read by
 * reflection. The module list is driven by opening its popup, choosing an entry whose text ends
 * with a given suffix, and closing the popup.
 */
package ds378test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the window under a display, with stand-in modules started in-process. Scans go to
 * 127.255.255.255, set in the build file.
 */
class DS378UITest {

    private static final int[] INPUTS = {101, 102, 103, 104, 105, 106, 107};
    /**
     * Pairs per counter: counter n's value is at index 2n-2 and its capture at 2n-1, so counter 3
     * gives 31 and 32.
     */
    private static final int[] COUNTERS = {11, 12, 21, 22, 31, 32, 41, 42, 51, 52, 61, 62, 71, 72, 81, 82};

    private final List<DS378Module> modules = new ArrayList<>();
    private DS378UI ui;

    @BeforeEach
    void openWindow() throws Exception {
        // Set before each test because DS378Connection reads the property when it connects, and
        // wrongPasswordClosedPortAndPlaceholder changes it to "wrong".
        System.setProperty("ds378.password", "secret");
        SwingUtilities.invokeAndWait(() -> {
            ui = new DS378UI();
            ui.setVisible(true);
        });
    }

    /**
     * Stops polling first, since a poll of a stopped module would end the test run through
     * networkError.
     */
    @AfterEach
    void closeAll() throws Exception {
        stopPolling();
        SwingUtilities.invokeAndWait(ui::dispose);
        for (DS378Module module : modules) {
            module.close();
        }
    }

    @Test
    void choosingAModuleShowsItsReadingsAndRelays() throws Exception {
        DS378Module module = module();
        // Bits 0 and 2 are set, so relays 1 and 3 are on, and only their buttons should show
        // ui.on.
        module.relays = 0b101;
        choose("127.0.0.1:" + module.server.getLocalPort());
        // Waits so that the window has polled the module before its labels and buttons are read.
        Thread.sleep(1000);
        for (int n = 1; n <= 7; n++) {
            assertEquals("Analogue " + n + " : " + INPUTS[n - 1], this.<JLabel>field("labelInput" + n).getText());
        }
        for (int n = 1; n <= 8; n++) {
            assertEquals("Counter " + n + " : " + COUNTERS[2 * n - 2], this.<JLabel>field("labelCounter" + n).getText());
            assertEquals("Capture " + n + " : " + COUNTERS[2 * n - 1], this.<JLabel>field("labelCapture" + n).getText());
            assertEquals(n == 1 || n == 3 ? ui.on : ui.off, this.<JButton>field("buttonRelay" + n).getBackground());
        }

        // While the module is slow to answer a poll, the window still handles its events. Holding
        // the stand-in's lock keeps it from answering, for less than the read timeout.
        CountDownLatch handled = new CountDownLatch(1);
        // DS378Module.answer is synchronized on the module, so holding this lock stalls every
        // reply. The 900 ms held stays under the 2000 ms read timeout, so the connection survives.
        synchronized (module) {
            Thread.sleep(400);
            SwingUtilities.invokeLater(handled::countDown);
            assertTrue(handled.await(500, TimeUnit.MILLISECONDS));
        }

        // Choosing another module closes the connection to the first.
        DS378Connection first = field("module_connection");
        choose("127.0.0.1:" + module().server.getLocalPort());
        assertFalse(first.connected);
    }

    @Test
    void clickingARelayButtonTogglesThatRelay() throws Exception {
        DS378Module module = module();
        choose("127.0.0.1:" + module.server.getLocalPort());
        JButton relay6 = field("buttonRelay6");
        // relays is checked right after the click returns, so the click must have sent the request
        // before the Swing thread was freed. Relay 6 is bit 5, 0b100000.
        SwingUtilities.invokeAndWait(relay6::doClick);
        assertEquals(0b100000, module.relays);
        Thread.sleep(1000);
        assertEquals(ui.on, relay6.getBackground());
        SwingUtilities.invokeAndWait(relay6::doClick);
        assertEquals(0, module.relays);
    }

    @Test
    void stoppingTheModuleIsReportedOnceAndGettersKeepTheirLengths() throws Exception {
        DS378Module module = module();
        DS378Connection connection = new DS378Connection("127.0.0.1", module.server.getLocalPort());
        List<String> errors = new ArrayList<>();
        connection.registerForNotifications(errors::add);
        assertEquals(INPUTS[6], connection.getInputs()[6]);
        module.close();
        // After a failure, the getters return zero arrays sized from the reply lengths: 5 bytes,
        // 28/4 = 7 ints and 8/4 = 2 ints. Only the first failure calls networkError.
        assertEquals(5, connection.getRelayStates((byte) 1).length);
        assertEquals(7, connection.getInputs().length);
        assertEquals(2, connection.getCounterTimer((byte) 8).length);
        assertEquals(1, errors.size());
        assertFalse(connection.connected);

        // Closing a connection while its request waits for the module reports nothing.
        DS378Module slow = module();
        DS378Connection closed = new DS378Connection("127.0.0.1", slow.server.getLocalPort());
        closed.registerForNotifications(errors::add);
        // The module cannot answer while this lock is held, so the read is still blocked when
        // close() runs 200 ms later. connected is already false when the read fails, so nothing is
        // reported.
        synchronized (slow) {
            CompletableFuture.runAsync(closed::close, CompletableFuture.delayedExecutor(200, TimeUnit.MILLISECONDS));
            closed.getInputs();
        }
        assertEquals(1, errors.size());
    }

    @Test
    void wrongPasswordClosedPortAndPlaceholder() throws Exception {
        DS378Module module = module();
        // The module's decryption fails and it drops the socket, so the client sees end of stream
        // and reports once.
        System.setProperty("ds378.password", "wrong");
        DS378Connection connection = new DS378Connection("127.0.0.1", module.server.getLocalPort());
        List<String> errors = new ArrayList<>();
        connection.registerForNotifications(errors::add);
        connection.getStatus();
        assertEquals(1, errors.size());

        int closed;
        // The port was free a moment ago and nothing listens on it now, so the connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertFalse(new DS378Connection("127.0.0.1", closed).connected);

        choose("Select Module");
        assertNull(field("module_connection"));
    }

    @Test
    void theModuleListShowsEveryModuleThatAnswers() throws Exception {
        DS378Module first = module(), second = module();
        // The scan is broadcast once, and both modules share the scan port through address reuse,
        // so each one answers.
        List<String> entries = choose("Select Module");
        assertEquals("Select Module", entries.get(0));
        assertEquals(Set.of("DS378 127.0.0.1:" + first.server.getLocalPort(), "DS378 127.0.0.1:" + second.server.getLocalPort()),
                Set.copyOf(entries.subList(1, entries.size())));
        // A size of exactly three rules out a module being listed twice.
        assertEquals(3, entries.size());
    }

    @Test
    void withNoModuleTheListHoldsOnlyThePlaceholder() throws Exception {
        assertEquals(List.of("Select Module"), choose("Select Module"));
    }

    private DS378Module module() throws Exception {
        DS378Module module = new DS378Module(0, "secret", INPUTS, COUNTERS);
        modules.add(module);
        return module;
    }

    /**
     * Stops the window's polling and closes its connection, so that a poll in progress fails
     * without a report.
     */
    private void stopPolling() {
        // Either field is null when no module has been chosen.
        Timer timer = field("timer1");
        if (timer != null)
            timer.cancel();
        DS378Connection connection = field("module_connection");
        if (connection != null)
            connection.close();
    }

    /**
     * Opens the module list as a click does, chooses the entry that ends with the given text and
     * closes the list.
     *
     * @return the entries that the list showed
     */
    private List<String> choose(String entry) throws Exception {
        List<String> entries = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            JComboBox<String> list = field("modules_combobox");
            // Entries are read only after the popup opens, because opening it is what a user's
            // click does.
            list.setPopupVisible(true);
            for (int i = 0; i < list.getItemCount(); i++) {
                entries.add(list.getItemAt(i));
                // Entries are matched by suffix, such as ":port", because the module name and
                // address come before it.
                if (list.getItemAt(i).endsWith(entry))
                    list.setSelectedIndex(i);
            }
            list.setPopupVisible(false);
        });
        return entries;
    }

    /**
     * Reads one of the window's private fields.
     */
    @SuppressWarnings("unchecked")
    private <T> T field(String name) {
        try {
            // getDeclaredField finds only fields declared in DS378UI itself, not inherited ones.
            Field field = DS378UI.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(ui);
        } catch (ReflectiveOperationException ex) {
            // Rethrown as an AssertionError so that a renamed field fails the test instead of
            // returning null.
            throw new AssertionError(ex);
        }
    }
}
