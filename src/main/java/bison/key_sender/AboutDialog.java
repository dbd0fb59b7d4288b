/*
 * Shows an application-modal About dialog that holds read-only text built by Strings from the
 * given title, with a button that opens a fixed web page and an OK button. make_and_show builds
 * the dialog and makes one Escape key adapter. That adapter is attached to the text area, both
 * buttons and the dialog itself, so Escape closes the dialog whichever of them has focus.
 */
package bison.key_sender;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;

public final class AboutDialog extends Dialog {
    private static final float SIZE_RATIO = 0.8f;

    public static void make_and_show(Window owner, String app_title) {
        final Dialog dialog = new AboutDialog(owner);
        // Centers the dialog at 720x480, which also becomes its minimum size; the font is copied
        // from the owner so the text matches the main window.
        App.setup_size(dialog, new Dimension(720, 480));
        dialog.setFont(owner.getFont());

        final KeyAdapter esc_to_dispose_key_adapter = new EscToDisposeKeyAdapter(dialog);

        final TextArea text_area = new TextArea(Strings.dialog__about__text(app_title), 0, 0, TextArea.SCROLLBARS_VERTICAL_ONLY);
        text_area.addKeyListener(esc_to_dispose_key_adapter);
        text_area.setEditable(false);
        dialog.add(text_area, BorderLayout.CENTER);

        dialog.add(make_command_panel(dialog, esc_to_dispose_key_adapter), BorderLayout.SOUTH);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                dialog.dispose();
            }
        });
        dialog.addKeyListener(esc_to_dispose_key_adapter);

        dialog.pack();
        // For an application-modal dialog this call blocks until the dialog is disposed by Escape,
        // OK or the close box.
        dialog.setVisible(true);
    }

    private static Panel make_command_panel(Window owner, KeyAdapter key_adapter) {
        final Panel result = new Panel();

        final Button button__open_apk_signer_on_play_store = new Button(Strings.TEXT__OPEN_APK_SIGNER_ON_PLAY_STORE);
        button__open_apk_signer_on_play_store.addActionListener(e -> {
            Desktop desktop = Desktop.getDesktop();
            // Failures while browsing are only printed, and the dialog stays open.
            try {
                desktop.browse(new URI("https://play.google.com/store/apps/details?id=com.example.apksigner"));
            } catch (Throwable t) {
                t.printStackTrace();
            }
        });
        if (key_adapter != null)
            button__open_apk_signer_on_play_store.addKeyListener(key_adapter);
        result.add(button__open_apk_signer_on_play_store);


        final Button button__ok = new Button("OK");
        // owner is the dialog itself here, so OK closes it.
        button__ok.addActionListener(e -> owner.dispose());
        if (key_adapter != null)
            button__ok.addKeyListener(key_adapter);
        result.add(button__ok);

        return result;
    }

    private AboutDialog(Window owner) {
        // Blocks input to the application's other windows while shown.
        super(owner, "About", ModalityType.APPLICATION_MODAL);
    }
}
