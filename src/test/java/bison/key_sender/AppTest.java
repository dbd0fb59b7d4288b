/*
 * Checks the main window that Gui starts before each test: its title, size and centred position,
 * its bundled font, its two menus, and a layout with the sender above the reader, along with the
 * server line. It then drives the Help and File menus through choose_menu. The About dialog must
 * close on both Esc and OK, and Quit must both dispose the window and stop the server from
 * accepting connections.
 */
package bison.key_sender;

import org.junit.Test;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.MenuBar;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AppTest extends Gui {
    /**
     * Posts ACTION_PERFORMED for every item in the given menu whose label equals item, so a
     * missing label does nothing and a repeated one fires twice. menu is a zero-based index: 0 is
     * File and 1 is Help, as the first test checks. The event goes through the system queue and
     * runs later on the event thread, so callers wait for its effect with showing or until.
     */
    private void choose_menu(int menu, String item) {
        final MenuBar menu_bar = app.getMenuBar();
        for (int i = 0; i < menu_bar.getMenu(menu).getItemCount(); i++)
            if (item.equals(menu_bar.getMenu(menu).getItem(i).getLabel()))
                post(new ActionEvent(menu_bar.getMenu(menu).getItem(i), ActionEvent.ACTION_PERFORMED, item));
    }

    @Test public void starts_the_window_with_its_font_menus_and_server() throws Exception {
        assertEquals("Key Sender 0.1.0 (" + new GregorianCalendar(2021, 4, 21).getTime() + ")", app.getTitle());
        final Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        assertEquals(new Dimension(900, 600), app.getSize());
        // The window is centred with integer division: on a 1920 by 1080 screen, x is (1920 - 900)
        // / 2 = 510 and y is (1080 - 600) / 2 = 240.
        assertEquals((screen.width - 900) / 2, app.getX());
        assertEquals((screen.height - 600) / 2, app.getY());

        // The expected name comes from loading the same bundled TrueType resource, so the check
        // holds whatever font it contains; try-with-resources closes the stream.
        try (InputStream font = App.class.getResourceAsStream("/fonts/main.ttf")) {
            assertEquals(Font.createFont(Font.TRUETYPE_FONT, font).getFontName(), app.getFont().getFontName());
        }
        assertEquals(14, app.getFont().getSize());

        assertEquals("File", app.getMenuBar().getMenu(0).getLabel());
        assertEquals("Help", app.getMenuBar().getMenu(1).getLabel());
        final BorderLayout layout = (BorderLayout) app.getLayout();
        assertTrue(layout.getLayoutComponent(BorderLayout.NORTH) instanceof KeySender);
        assertTrue(layout.getLayoutComponent(BorderLayout.CENTER) instanceof KeyReader);
        // server() asserts that the whole line matches its pattern before returning the groups, so
        // this also checks the line's format.
        assertEquals("10.77.0.1", server()[0]);
    }

    @Test public void about_shows_the_title_and_closes_on_esc_and_ok() throws Exception {
        choose_menu(1, "About");
        Window dialog = showing(AboutDialog.class);
        final TextArea text = find(dialog, TextArea.class).get(0);
        assertTrue(text.getText(), text.getText().startsWith(app.getTitle()));
        assertTrue(text.getText().contains("converts them to PKCS #12"));
        // The key event is dispatched straight to the text area inside invokeAndWait, so the
        // dialog's key handling runs before this call returns instead of later from the queue.
        EventQueue.invokeAndWait(() -> text.dispatchEvent(new KeyEvent(text, KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED)));
        // The lambda needs an effectively final copy because dialog is reassigned for the second
        // half of the test.
        final Window closed_by_esc = dialog;
        until(() -> !closed_by_esc.isDisplayable(), "Esc to close About");

        choose_menu(1, "About");
        dialog = showing(AboutDialog.class);
        press(button(dialog, Strings.OK));
        final Window closed_by_ok = dialog;
        until(() -> !closed_by_ok.isDisplayable(), "OK to close About");
    }

    @Test public void quit_disposes_the_window_and_stops_the_server() throws Exception {
        final String[] server = server();
        choose_menu(0, "Quit");
        until(() -> !app.isDisplayable(), "the window to close");
        // A successful connect means the server still listens, and the socket is closed by the
        // try. Any IOException counts as stopped, so until keeps polling for up to ten seconds.
        until(() -> {
            try (Socket socket = new Socket(server[0], Integer.parseInt(server[1]))) {
                return false;
            } catch (IOException e) {
                return true;
            }
        }, "the server to stop");
    }
}
