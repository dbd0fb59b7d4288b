/*
 * Entry point that builds the main frame. It centers the frame at a minimum of 900x600, picks a
 * font, wires close handling and a File/Help menu, then stacks the KeySender panel above the
 * KeyReader panel. setup_fonts runs before the panels are made because KeyReader copies the
 * frame's font when it is built. Closing the window and File > Quit both dispose the frame, and
 * Help > About opens AboutDialog with the frame's title.
 */
package bison.key_sender;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;

public final class App extends Frame {
    public static final String NAME = "Key Sender";
    public static final String VERSION = "0.1.0";
    public static final java.util.Calendar RELEASE_DATE = new java.util.GregorianCalendar(2021, 4, 21);

    public static final int MIN_WIDTH = 900;
    public static final int MIN_HEIGHT = 600;

    public static void main(String... args) {
        final App app = new App();

        setup_size(app, new Dimension(MIN_WIDTH, MIN_HEIGHT));

        setup_fonts(app);

        setup_listeners(app);

        setup_menu(app);

        app.add(KeySender.make(app), BorderLayout.NORTH);
        app.add(KeyReader.make(app), BorderLayout.CENTER);

        // Shown only after every child is added, so the first layout already includes both panels.
        app.setVisible(true);
    }

    /**
     * Resize and place the {@code window} at the center of the main screen.
     */
    public static void setup_size(Window window, Dimension size) {
        // For example, a 1920x1080 screen and a 900x600 window give location (510, 240). A window
        // wider than the screen gets x = 0, because the difference is clamped to zero before
        // halving. Setting the minimum size stops the user from shrinking the window below the
        // requested size.
        Dimension screen_size = Toolkit.getDefaultToolkit().getScreenSize();
        window.setMinimumSize(size);
        window.setSize(size);
        window.setLocation(
                Math.max(0, screen_size.width - size.width) / 2,
                Math.max(0, screen_size.height - size.height) / 2);
    }

    private static void setup_border(Frame frame) {
        final int EXTRA = 100;

        Insets insets = frame.getInsets();
        insets.set(insets.top + EXTRA, insets.left + EXTRA, insets.bottom + EXTRA, insets.right + EXTRA);
    }

    /**
     * Load fonts.
     */
    private static void setup_fonts(App app) {
        final java.lang.management.OperatingSystemMXBean operating_system_mx_bean = java.lang.management.ManagementFactory.getOperatingSystemMXBean();
        System.out.println("Running on: " + operating_system_mx_bean.getName());

        final int font_size = 14;

        // Windows uses the logical Monospaced font, and other systems load the bundled
        // /fonts/main.ttf from the classpath. Any failure there is printed, and the frame keeps
        // its default font.
        if (operating_system_mx_bean.getName().toLowerCase().contains("windows"))
            app.setFont(new Font("Monospaced", Font.PLAIN, font_size));
        else
            try (InputStream input_stream = App.class.getResourceAsStream("/fonts/main.ttf")) {
                // createFont returns a 1-point font, so deriveFont is needed to reach the 14-point
                // size.
                app.setFont(Font.createFont(Font.PLAIN, input_stream).deriveFont(Font.PLAIN, font_size));
            } catch (Throwable t) {
                t.printStackTrace();
            }
    }

    /**
     * Setup listeners.
     */
    private static void setup_listeners(App app) {
        app.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                app.dispose();
            }
        });
    }

    private static void setup_menu(App app) {
        final MenuBar menu_bar = new MenuBar();

        menu_bar.add(make_menu_file(app));
        menu_bar.add(make_menu_help(app));

        app.setMenuBar(menu_bar);
    }

    private static Menu make_menu_file(App app) {
        final Menu result = new Menu("File");
        result.addSeparator();
        {
            // The shortcut is the platform's menu modifier plus Q, without Shift.
            final MenuItem menu_item__quit = new MenuItem("Quit", new MenuShortcut(KeyEvent.VK_Q, false));
            menu_item__quit.addActionListener(e -> app.dispose());
            result.add(menu_item__quit);
        }
        return result;
    }

    private static Menu make_menu_help(App app) {
        final Menu result = new Menu("Help");
        {
            final MenuItem menu_item__about = new MenuItem("About");
            menu_item__about.addActionListener(e -> AboutDialog.make_and_show(app, app.getTitle()));
            result.add(menu_item__about);
        }
        return result;
    }

    private App() {
        // The title joins the name, the version and the default Date string of the release
        // calendar.
        super(String.format("%s %s (%s)", App.NAME, App.VERSION, App.RELEASE_DATE.getTime()));
    }
}
