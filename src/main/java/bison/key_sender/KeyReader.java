/*
 * Builds the form panel that opens a keystore file, checks its store password, alias and alias
 * password, and converts the chosen entry into an in-memory PKCS12 key. make lays out five GridBag
 * rows, and each row stores its widgets in write-once fields that the instance parse_key reads
 * later. Every file pick, password keystroke and alias click calls the instance parse_key. That
 * method clears the red error labels and calls the static parse_key, then either shows the error
 * on the matching label or hands the key to KeySender and enables saving. The alias checkboxes are
 * rebuilt from the aliases the static method reports.
 */
package bison.key_sender;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public final class KeyReader extends Panel {
    /**
     * A weightx of 0 keeps a column at its preferred width, while 1 gives it the extra horizontal
     * space.
     */
    private static final float NO_FILL = 0f;
    private static final float FILL = 1f;

    /**
     * Used for all four error labels.
     */
    private static final Color WRONG_PASSWORD_COLOR = Color.RED;

    /**
     * All row builders share one GridBagConstraints object; setConstraints stores a copy, so each
     * builder can change it for the next component. The rows must be built in this order, because
     * each row ends with a component whose gridwidth is REMAINDER, which starts the next row. The
     * font is copied from owner, so the frame's font must be set first.
     */
    public static Panel make(Frame owner) {
        final GridBagLayout grid_bag_layout = new GridBagLayout();
        final KeyReader result = new KeyReader(grid_bag_layout);
        result.setFont(owner.getFont());

        final GridBagConstraints grid_bag_constraints = new GridBagConstraints();

        make_1st_row(owner, result, grid_bag_layout, grid_bag_constraints);

        make_2nd_row(result, grid_bag_layout, grid_bag_constraints);

        make_3rd_row(result, grid_bag_layout, grid_bag_constraints);

        make_4th_row(result, grid_bag_layout, grid_bag_constraints);

        make_5th_row(owner, result, grid_bag_layout, grid_bag_constraints);

        return result;
    }

    private static void make_1st_row(Frame owner, KeyReader self, GridBagLayout grid_bag_layout, GridBagConstraints grid_bag_constraints)
    {
        // The constraints are still fresh here, so the label takes a single cell.
        self.add(make_label("File", grid_bag_layout, grid_bag_constraints));
        {
            final TextField text_field_file = new TextField();
            text_field_file.setEditable(false);

            grid_bag_constraints.fill = GridBagConstraints.HORIZONTAL;
            grid_bag_constraints.weightx = FILL;
            grid_bag_layout.setConstraints(text_field_file, grid_bag_constraints);
            self.add(text_field_file);
            self.text_field_file.set(text_field_file);
        }

        grid_bag_constraints.gridwidth = 1;
        {
            // The invalid-key message sits in one cell between the file field and the Open button.
            final Label label_invalid_key = make_label(Strings.EMPTY_STR, grid_bag_layout, grid_bag_constraints);
            label_invalid_key.setForeground(WRONG_PASSWORD_COLOR);
            self.add(label_invalid_key);
            self.label_invalid_key.set(label_invalid_key);
        }
        {
            final Button button = new Button("Open");

            grid_bag_constraints.fill = GridBagConstraints.NONE;
            grid_bag_constraints.weightx = NO_FILL;
            grid_bag_constraints.gridwidth = GridBagConstraints.REMAINDER;
            grid_bag_layout.setConstraints(button, grid_bag_constraints);
            self.add(button);

            button.addActionListener(e -> {
                final FileDialog dialog = new FileDialog(owner, "Open keystore file", FileDialog.LOAD);
                dialog.setMultipleMode(false);
                // FileDialog is modal, so the next line runs only after the user picks or cancels.
                dialog.setVisible(true);

                final String directory = dialog.getDirectory(), file = dialog.getFile();
                // A cancel leaves the directory or file null, and then the field and the parsed
                // key stay unchanged.
                if (directory != null && file != null) {
                    self.text_field_file.get().setText(new File(new File(directory), file).getAbsolutePath());

                    // Parses at once with whatever passwords are already typed, which also fills
                    // the alias list on success.
                    self.parse_key();
                }
            });
        }
    }

    private static void make_2nd_row(KeyReader self, GridBagLayout grid_bag_layout, GridBagConstraints grid_bag_constraints)
    {
        // Rows 2 to 4 all follow one pattern: a label, an input with weight 1, and an error label
        // with REMAINDER. make_label does not touch gridwidth, so it is set before each call.
        grid_bag_constraints.gridwidth = 1;
        self.add(make_label("Password", grid_bag_layout, grid_bag_constraints));
        {
            final TextField text_field_password = make_password_text_field();

            grid_bag_constraints.fill = GridBagConstraints.HORIZONTAL;
            grid_bag_constraints.weightx = FILL;
            grid_bag_constraints.gridwidth = 1;
            grid_bag_layout.setConstraints(text_field_password, grid_bag_constraints);
            self.add(text_field_password);
            self.text_field_password.set(text_field_password);

            // keyReleased is used so the field text already includes the typed character. Each
            // release reparses the whole file.
            text_field_password.addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent e) {
                    self.parse_key();
                }
            });
        }
        grid_bag_constraints.gridwidth = GridBagConstraints.REMAINDER;
        {
            final Label label_wrong_password = make_label(Strings.EMPTY_STR, grid_bag_layout, grid_bag_constraints);
            label_wrong_password.setForeground(WRONG_PASSWORD_COLOR);
            self.add(label_wrong_password);
            self.label_wrong_password.set(label_wrong_password);
        }
    }

    private static void make_3rd_row(KeyReader self, GridBagLayout grid_bag_layout, GridBagConstraints grid_bag_constraints)
    {
        grid_bag_constraints.gridwidth = 1;
        self.add(make_label("Alias", grid_bag_layout, grid_bag_constraints));
        {
            // Starts empty and is filled with one checkbox per alias by the instance parse_key.
            final Panel panel_aliases = new Panel();

            grid_bag_constraints.fill = GridBagConstraints.HORIZONTAL;
            grid_bag_constraints.weightx = FILL;
            grid_bag_constraints.gridwidth = 1;
            grid_bag_layout.setConstraints(panel_aliases, grid_bag_constraints);
            self.add(panel_aliases);
            self.panel_aliases.set(panel_aliases);
        }
        grid_bag_constraints.gridwidth = GridBagConstraints.REMAINDER;
        {
            final Label label_wrong_alias = make_label(Strings.EMPTY_STR, grid_bag_layout, grid_bag_constraints);
            label_wrong_alias.setForeground(WRONG_PASSWORD_COLOR);
            self.add(label_wrong_alias);
            self.label_wrong_alias.set(label_wrong_alias);
        }
    }

    private static void make_4th_row(KeyReader self, GridBagLayout grid_bag_layout, GridBagConstraints grid_bag_constraints)
    {
        grid_bag_constraints.gridwidth = 1;
        self.add(make_label("Alias Password", grid_bag_layout, grid_bag_constraints));
        {
            final TextField text_field_alias_password = make_password_text_field();

            grid_bag_constraints.fill = GridBagConstraints.HORIZONTAL;
            grid_bag_constraints.weightx = FILL;
            grid_bag_constraints.gridwidth = 1;
            grid_bag_layout.setConstraints(text_field_alias_password, grid_bag_constraints);
            self.add(text_field_alias_password);
            self.text_field_alias_password.set(text_field_alias_password);

            text_field_alias_password.addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent e) {
                    self.parse_key();
                }
            });
        }
        grid_bag_constraints.gridwidth = GridBagConstraints.REMAINDER;
        {
            final Label label_wrong_alias_password = make_label(Strings.EMPTY_STR, grid_bag_layout, grid_bag_constraints);
            label_wrong_alias_password.setForeground(WRONG_PASSWORD_COLOR);
            self.add(label_wrong_alias_password);
            self.label_wrong_alias_password.set(label_wrong_alias_password);
        }
    }

    private static void make_5th_row(Frame owner, KeyReader self, GridBagLayout grid_bag_layout, GridBagConstraints grid_bag_constraints)
    {
        grid_bag_constraints.gridwidth = 1;
        self.add(make_label("Message", grid_bag_layout, grid_bag_constraints));
        {
            // Shows either the ready message or a save error.
            final TextArea text_area_key_is_ready = new TextArea(Strings.EMPTY_STR, 0, 0, TextArea.SCROLLBARS_VERTICAL_ONLY);
            text_area_key_is_ready.setEditable(false);

            grid_bag_constraints.fill = GridBagConstraints.HORIZONTAL;
            grid_bag_constraints.weightx = FILL;
            grid_bag_constraints.gridwidth = 1;
            grid_bag_layout.setConstraints(text_area_key_is_ready, grid_bag_constraints);
            self.add(text_area_key_is_ready);
            self.text_area_key_is_ready.set(text_area_key_is_ready);
        }
        {
            final Button button_save_to = new Button("Save key to...");
            // Stays disabled until a key parses successfully.
            button_save_to.setEnabled(false);

            grid_bag_constraints.fill = GridBagConstraints.NONE;
            grid_bag_constraints.weightx = NO_FILL;
            grid_bag_constraints.gridwidth = GridBagConstraints.REMAINDER;
            grid_bag_layout.setConstraints(button_save_to, grid_bag_constraints);
            self.add(button_save_to);
            self.button_save_to.set(button_save_to);

            // Writes the PKCS12 bytes held by KeySender, not the opened file. A write failure is
            // printed and shown in the message area.
            button_save_to.addActionListener(e -> {
                final FileDialog dialog = new FileDialog(owner, "Open keystore file", FileDialog.SAVE);
                dialog.setMultipleMode(false);
                dialog.setVisible(true);

                final String directory = dialog.getDirectory(), file = dialog.getFile();
                if (directory != null && file != null) {
                    // FileOutputStream replaces an existing file, and try-with-resources closes
                    // the stream even when the write fails.
                    try (java.io.OutputStream output_stream = new java.io.BufferedOutputStream(
                            new java.io.FileOutputStream(new File(new File(directory), file)))) {
                        output_stream.write(KeySender.get_key().data);
                        output_stream.flush();
                    } catch (Throwable t) {
                        t.printStackTrace();
                        self.text_area_key_is_ready.get().setText(String.format(Strings.FMT__ERROR, t.getMessage()));
                    }
                }
            });
        }
    }

    /**
     * Make & setup a label.
     */
    private static Label make_label(String text, GridBagLayout grid_bag_layout, GridBagConstraints grid_bag_constraints) {
        // Resets fill and weightx so the label keeps its preferred width. gridwidth is left for
        // the caller to set.
        final Label result = new Label(text);
        grid_bag_constraints.fill = GridBagConstraints.NONE;
        grid_bag_constraints.weightx = NO_FILL;
        grid_bag_layout.setConstraints(result, grid_bag_constraints);

        return result;
    }

    /**
     * Make & setup a password {@link TextField}.
     */
    private static TextField make_password_text_field() {
        final TextField result = new TextField();
        // Masks the typed characters; getText still returns the real text.
        result.setEchoChar('*');

        return result;
    }

    /**
     * Loads file as a JKS store with password and copies every alias into output_aliases. It then
     * requires alias to be among them, reads that private-key entry with alias_password, and
     * stores it alone in a fresh PKCS12 store protected by password. Each step raises KeyError
     * with its own type, which the caller maps to a label.
     */
    private static P12Key parse_key(String file, char[] password, String alias, char[] alias_password, List<String> output_aliases)
            throws KeyError {
        System.out.println("KeyStore::getDefaultType() -> " + KeyStore.getDefaultType());

        KeyStore key_store;
        try {
            // Only the JKS format is tried, so other store formats fail with INVALID_KEY at load.
            key_store = KeyStore.getInstance("JKS");
        } catch (Throwable t) {
            throw new KeyError(t.getMessage(), KeyError.Type.INVALID_KEY);
        }

        //  Try to load the key
        try (InputStream input_stream = new BufferedInputStream(new FileInputStream(file))) {
            key_store.load(input_stream, password);
        } catch (Throwable t) {
            // A load failure caused by UnrecoverableKeyException is reported as a wrong store
            // password. Any other failure, such as a missing file or a different format, becomes
            // INVALID_KEY.
            if (t.getCause() instanceof UnrecoverableKeyException)
                throw new KeyError(t.getMessage(), KeyError.Type.WRONG_PASSWORD);
            else
                throw new KeyError(t.getMessage(), KeyError.Type.INVALID_KEY);
        }

        Enumeration<String> aliases;
        try {
            aliases = key_store.aliases();
        } catch (Throwable t) {
            System.err.println("Calling KeyStore::aliases() -> " + t.getMessage());
            throw new KeyError(t.getMessage(), KeyError.Type.WRONG_ALIAS);
        }

        // The list is cleared and refilled, so the caller gets this store's aliases even when
        // WRONG_ALIAS follows.
        if (output_aliases != null)
            output_aliases.clear();

        boolean found = false;
        String this_alias;
        while (aliases.hasMoreElements()) {
            this_alias = aliases.nextElement();
            // A null alias never matches. With no checkbox ticked the result is WRONG_ALIAS, with
            // the message "Wrong Alias: null", while the aliases are still returned.
            if (this_alias.equals(alias))
                found = true;

            if (output_aliases != null)
                output_aliases.add(this_alias);
        }

        if (!found)
            throw new KeyError("Wrong Alias: " + alias, KeyError.Type.WRONG_ALIAS);

        final KeyStore.ProtectionParameter alias_protection_parameter = new KeyStore.PasswordProtection(alias_password);

        KeyStore.PrivateKeyEntry private_key_entry;
        try {
            // Any failure reading the entry is reported as WRONG_ALIAS_PASSWORD.
            private_key_entry = (KeyStore.PrivateKeyEntry) key_store.getEntry(alias, alias_protection_parameter);
        } catch (Throwable t) {
            throw new KeyError(t.getMessage(), KeyError.Type.WRONG_ALIAS_PASSWORD);
        }

        final Certificate cert = private_key_entry.getCertificate();
        // The certificate's notAfter time, in milliseconds since the epoch, or 0 when the
        // certificate is not X.509.
        final long alias_expiration_date = cert instanceof X509Certificate ? ((X509Certificate) cert).getNotAfter().getTime() : 0;

        try {
            final KeyStore new_key_store = KeyStore.getInstance("PKCS12");
            // Loading with a null stream creates an empty store, which must happen before
            // setEntry.
            new_key_store.load(null, password);
            // The entry keeps the alias password, while the store itself is sealed with the store
            // password at store().
            new_key_store.setEntry(alias, private_key_entry, alias_protection_parameter);

            try (java.io.ByteArrayOutputStream output_stream = new java.io.ByteArrayOutputStream()) {
                new_key_store.store(output_stream, password);
                output_stream.flush();

                // Only the base name of the file is kept, so "keys/release.jks" gives
                // "release.jks".
                return new P12Key(new File(file).getName(), password, alias, alias_password, alias_expiration_date, output_stream.toByteArray());
            }
        } catch (Throwable t) {
            // Any conversion failure becomes OTHER, which the caller shows with the raw message on
            // the invalid-key label.
            throw new KeyError(t.getMessage(), KeyError.Type.OTHER);
        }
    }

    /**
     * Selected file path.
     */
    private final AtomicOnce<TextField> text_field_file = new AtomicOnce<>(null);

    /**
     * Every widget slot is null at construction and is filled once by the row builders; get
     * returns null until make has finished.
     */
    private final AtomicOnce<TextField> text_field_password = new AtomicOnce<>(null);
    private final AtomicOnce<TextField> text_field_alias_password = new AtomicOnce<>(null);

    private final AtomicOnce<Label> label_invalid_key = new AtomicOnce<>(null);
    private final AtomicOnce<Panel> panel_aliases = new AtomicOnce<>(null);
    private final AtomicOnce<Label> label_wrong_password = new AtomicOnce<>(null);
    private final AtomicOnce<Label> label_wrong_alias = new AtomicOnce<>(null);
    private final AtomicOnce<Label> label_wrong_alias_password = new AtomicOnce<>(null);

    private final AtomicOnce<TextArea> text_area_key_is_ready = new AtomicOnce<>(null);
    private final AtomicOnce<Button> button_save_to = new AtomicOnce<>(null);

    private KeyReader(LayoutManager layout_manager) {
        super(layout_manager);
    }

    private void parse_key() {
        // Clears all error labels first, so only the current attempt's error is shown.
        for (AtomicOnce<Label> t : new AtomicOnce[]{label_invalid_key, label_wrong_password,
                label_wrong_alias, label_wrong_alias_password})
            t.get().setText(Strings.EMPTY_STR);

        final List<String> aliases = new ArrayList<>(99);

        // The selection is read before the alias panel may be rebuilt below.
        final String selected_alias = get_selected_alias();

        // Acts as a holder that can be assigned inside the try; it stays null when parsing fails.
        final AtomicOnce<P12Key> p12_key = new AtomicOnce<>(null);
        try {
            // Every input is trimmed, so the password " secret " is tried as "secret".
            p12_key.set(parse_key(
                    text_field_file.get().getText().trim(),
                    text_field_password.get().getText().trim().toCharArray(),
                    selected_alias,
                    text_field_alias_password.get().getText().trim().toCharArray(),
                    aliases));
        } catch (KeyError err) {
            System.err.println("Parsed key: " + text_field_file.get().getText() + " -> " + err.getMessage());

            Label label;
            String msg;
            // A null type falls back to showing the raw message on the invalid-key label.
            if (err.type == null) {
                label = label_invalid_key.get();
                msg = err.getMessage();
            } else
                switch (err.type) {
                    case INVALID_KEY:
                        label = label_invalid_key.get();
                        msg = "Invalid Key";
                        break;
                    case WRONG_PASSWORD:
                        label = label_wrong_password.get();
                        msg = "Wrong";
                        break;
                    case WRONG_ALIAS:
                        label = label_wrong_alias.get();
                        msg = "Wrong Alias";
                        break;
                    case WRONG_ALIAS_PASSWORD:
                        label = label_wrong_alias_password.get();
                        msg = "Wrong";
                        break;
                    default:
                        label = label_invalid_key.get();
                        msg = err.getMessage();
                        break;
                }

            // The text is passed through Strings.shorten with a limit of 20, and revalidate lays
            // the label out again for its new width.
            label.setText(Strings.shorten(msg, 20));
            label.revalidate();
        }

        // The panel is rebuilt only when aliases were reported. A failure before that step, such
        // as a wrong store password, leaves the previous checkboxes in place. The checkbox whose
        // label equals selected_alias starts checked, so the user's choice survives each reparse.
        if (!aliases.isEmpty()) {
            final Panel panel_aliases = this.panel_aliases.get();
            panel_aliases.removeAll();

            // Choosing another alias reparses with the new selection.
            final ItemListener item_listener = e -> parse_key();
            final CheckboxGroup checkbox_group = new CheckboxGroup();
            for (String alias : aliases) {
                final Checkbox checkbox = new Checkbox(alias, checkbox_group, alias.equals(selected_alias));
                checkbox.addItemListener(item_listener);
                panel_aliases.add(checkbox);
            }

            panel_aliases.revalidate();
        }

        // KeySender's key is what the Save button writes. It is cleared on any failure, so only
        // the latest successful parse can be saved.
        if (p12_key.get() == null) {
            KeySender.set_key(null);

            text_area_key_is_ready.get().setText(null);
            button_save_to.get().setEnabled(false);
        } else {
            KeySender.set_key(p12_key.get());

            text_area_key_is_ready.get().setText(Strings.MSG__KEY_IS_READY);
            button_save_to.get().setEnabled(true);
        }
    }

    /**
     * @return selected Alias, {@code null} if none is selected.
     */
    private String get_selected_alias() {
        // Holds the tree lock while reading the children, because the panel can be rebuilt.
        // Returns the label of the first checked Checkbox; the shared CheckboxGroup allows at most
        // one to be checked.
        final Panel panel_aliases = this.panel_aliases.get();

        synchronized (panel_aliases.getTreeLock()) {
            final Component[] components = panel_aliases.getComponents();
            if (components == null)
                return null;

            for (Component c : components)
                if (c instanceof Checkbox && ((Checkbox) c).getState())
                    return ((Checkbox) c).getLabel();

            return null;
        }
    }
}
