/*
 * Base for the GUI tests: start_app gives each test a fresh App and waits until the sender's text
 * area holds a full server line, and close_app disposes it. press and post queue events that run
 * later on the event thread, while type, choose_alias and choose_file change components inside
 * invokeAndWait before returning. until polls a condition every 50 ms and is how callers wait for
 * queued events to take effect. make_keystore builds a JKS file in the per-test temporary folder,
 * and make_key loads it into the reader with the first alias.
 */
package bison.key_sender;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts the program as App.main does before each test and closes it after; finds its windows and
 * parts, and types, chooses and presses by dispatching events on the event thread.
 */
abstract class Gui {
    static final String STORE_PASSWORD = "store-pass";
    /**
     * Each row is an alias and its key password; make_keystore creates the entries in this order,
     * and make_key uses row 0.
     */
    static final String[][] ALIASES = {{"first", "first-pass"}, {"second", "second-pass"}};

    /**
     * matches() needs the sender's whole text to be exactly these two lines; the groups are
     * address, port and password.
     */
    private static final Pattern SERVER_LINE = Pattern.compile(
            "Secure Server running at: (\\S+):(\\d+)\nPassword: (\\S+)");

    /**
     * JUnit creates the folder before each test and deletes it afterwards, so keystores and saved
     * keys never carry over between tests.
     */
    @Rule public final TemporaryFolder folder = new TemporaryFolder();

    protected App app;

    /**
     * App.main may return before the window shows, so showing waits for it. The server-line wait
     * keeps tests from reading an address before the server has started.
     */
    @Before public void start_app() throws Exception {
        App.main();
        app = (App) showing(App.class);
        until(() -> SERVER_LINE.matcher(server_text()).matches(), "the server line");
    }

    @After public void close_app() throws Exception {
        EventQueue.invokeAndWait(app::dispose);
    }

    /** The server's address, port and password, as its panel shows them. */
    String[] server() {
        final Matcher matcher = SERVER_LINE.matcher(server_text());
        assertTrue(server_text(), matcher.matches());
        return new String[]{matcher.group(1), matcher.group(2), matcher.group(3)};
    }

    private String server_text() {
        // Takes the first TextArea inside the first KeySender in the window; get(0) throws if
        // either is absent.
        return find(find(app, KeySender.class).get(0), TextArea.class).get(0).getText();
    }

    /**
     * Every poll scans all windows and keeps the last showing instance of type. result is never
     * cleared, so a window that showed once stays the answer.
     */
    static Window showing(Class<? extends Window> type) throws Exception {
        final AtomicReference<Window> result = new AtomicReference<>();
        until(() -> {
            for (Window window : Window.getWindows())
                if (type.isInstance(window) && window.isShowing()) result.set(window);
            return result.get() != null;
        }, type.getSimpleName());
        return result.get();
    }

    /**
     * Searches depth-first in component order. A matching container is added and then also
     * searched, and the root itself is never included.
     */
    static <T extends Component> List<T> find(Container root, Class<T> type) {
        final List<T> result = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) result.add(type.cast(c));
            if (c instanceof Container) result.addAll(find((Container) c, type));
        }
        return result;
    }

    static void post(AWTEvent event) {
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
    }

    /**
     * Returns the first exact label match in depth-first order, and throws an AssertionError
     * instead of returning null.
     */
    static Button button(Container root, String label) {
        for (Button button : find(root, Button.class))
            if (button.getLabel().equals(label)) return button;
        throw new AssertionError("No button " + label);
    }

    static void press(Button button) {
        post(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel()));
    }

    /** The reader's text fields: the file, the store password and the alias password. */
    List<TextField> fields() {
        // The indices follow depth-first order inside the reader, so moving its fields changes
        // which index each test types into.
        return find(find(app, KeyReader.class).get(0), TextField.class);
    }

    /** The reader's error labels, by the file, the password, the alias and the alias password. */
    List<String> errors() {
        // Only labels whose foreground is the Color.RED instance count. A field without an error
        // must still be a red label with empty text, so the list keeps its four entries.
        final List<String> result = new ArrayList<>();
        for (Label label : find(find(app, KeyReader.class).get(0), Label.class))
            if (label.getForeground() == Color.RED) result.add(label.getText());
        return result;
    }

    /**
     * setState alone fires no ItemEvent, so the event is dispatched by hand to run the reader's
     * listener. An AssertionError thrown inside invokeAndWait reaches the test wrapped in an
     * InvocationTargetException.
     */
    void choose_alias(String alias) throws Exception {
        EventQueue.invokeAndWait(() -> {
            for (Checkbox checkbox : find(app, Checkbox.class))
                if (checkbox.getLabel().equals(alias)) {
                    checkbox.setState(true);
                    checkbox.dispatchEvent(new ItemEvent(checkbox, ItemEvent.ITEM_STATE_CHANGED, checkbox, ItemEvent.SELECTED));
                    return;
                }
            throw new AssertionError("No alias " + alias);
        });
    }

    /** Opens store in the reader, types the passwords and chooses the first alias. */
    void make_key(File store) throws Exception {
        press(button(app, Strings.OPEN));
        choose_file(store);
        // The store password is typed only after choose_file returns, so the reader already has
        // the file when the password's key event arrives.
        type(fields().get(1), STORE_PASSWORD);
        choose_alias(ALIASES[0][0]);
        type(fields().get(2), ALIASES[0][1]);
        // An enabled Save key button is the reader's sign that the key has been made.
        until(() -> button(app, Strings.SAVE_KEY_TO).isEnabled(), "the key");
    }

    static void type(TextField field, String text) throws Exception {
        EventQueue.invokeAndWait(() -> {
            // setText fires no key events, so a KEY_RELEASED with an undefined key is dispatched
            // to run the field's key listeners as typing would.
            field.setText(text);
            field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(),
                    0, KeyEvent.VK_UNDEFINED, KeyEvent.CHAR_UNDEFINED));
        });
    }

    /**
     * Waits for the file dialog, sets its directory and file and presses its first button, Open or
     * Save in AWT's own dialog (surefire's argLine turns GTK's off).
     */
    static void choose_file(File file) throws Exception {
        final FileDialog dialog = (FileDialog) showing(FileDialog.class);
        EventQueue.invokeAndWait(() -> {
            dialog.setDirectory(file.getParent() + File.separator);
            dialog.setFile(file.getName());
        });
        // press only queues the event, so waiting for the dialog to close ensures the chosen file
        // is handled before returning.
        press(find(dialog, Button.class).get(0));
        until(() -> !dialog.isShowing(), "the file dialog to close");
    }

    static void until(BooleanSupplier condition, String what) throws Exception {
        // The condition is checked first, then again every 50 ms on the test thread; the deadline
        // is ten seconds after the first check.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(50))
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
    }

    /** A JKS keystore made with the JDK's keytool, holding ALIASES. */
    File make_keystore() throws Exception {
        final File file = new File(folder.getRoot(), "release.jks");
        // keytool runs once per alias into the same file: the first run creates the store, and
        // later runs add entries under the same store password. Each entry is an EC key with a
        // 30-day certificate. Output is discarded, and any nonzero exit fails the test.
        for (String[] alias : ALIASES) {
            final Process process = new ProcessBuilder(
                    new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-keystore", file.getPath(), "-storetype", "JKS",
                    "-storepass", STORE_PASSWORD, "-alias", alias[0], "-keypass", alias[1],
                    "-keyalg", "EC", "-dname", "CN=" + alias[0], "-validity", "30")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            assertEquals(0, process.waitFor());
        }
        return file;
    }
}
