/*
 * Drives the reader through each failing state, checking that only the matching red label has
 * text, that Save key stays disabled and that no key is published. It then checks that the right
 * store, alias and password yield a published key. The second test saves a made key through the
 * file dialog and compares the written bytes with the key's data.
 */
package bison.key_sender;

import org.junit.Test;

import java.awt.Checkbox;
import java.awt.TextArea;
import java.awt.TextField;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class KeyReaderTest extends Gui {
    /**
     * Waits for the four labels, in file, password, alias and alias password order, then checks
     * that nothing can be saved or fetched through KeySender.get_key.
     */
    private void expect(String... errors) throws Exception {
        until(() -> errors().equals(Arrays.asList(errors)), "errors " + Arrays.toString(errors) + ", shown " + errors());
        assertFalse(button(app, Strings.SAVE_KEY_TO).isEnabled());
        assertNull(KeySender.get_key());
    }

    @Test public void reads_a_key_and_shows_each_error_by_its_field() throws Exception {
        final File store = make_keystore();
        final List<TextField> fields = fields();

        type(fields.get(1), STORE_PASSWORD);
        // A password with no file chosen puts the key error under the file field only.
        expect(Strings.INVALID_KEY, "", "", "");

        press(button(app, Strings.OPEN));
        choose_file(store);
        assertEquals(store.getAbsolutePath(), fields.get(0).getText());
        type(fields.get(1), "");
        // An empty password and a wrong one give the same message under the password field.
        expect("", Strings.WRONG, "", "");
        type(fields.get(1), STORE_PASSWORD + "x");
        expect("", Strings.WRONG, "", "");

        type(fields.get(1), STORE_PASSWORD);
        // With the right password but no alias chosen, the alias error shows, and one checkbox
        // appears for each of the two entries in the store.
        expect("", "", Strings.WRONG_ALIAS, "");
        assertEquals(2, find(app, Checkbox.class).size());

        choose_alias(ALIASES[1][0]);
        // The first alias's password fails for the second alias and flags only the last field.
        type(fields.get(2), ALIASES[0][1]);
        expect("", "", "", Strings.WRONG);

        type(fields.get(2), ALIASES[1][1]);
        until(() -> button(app, Strings.SAVE_KEY_TO).isEnabled(), "the save button");
        assertEquals(Arrays.asList("", "", "", ""), errors());
        assertEquals(Strings.MSG__KEY_IS_READY, find(find(app, KeyReader.class).get(0), TextArea.class).get(0).getText());
        // The published key belongs to the chosen second alias, not to the first entry in the
        // store.
        assertEquals(ALIASES[1][0], KeySender.get_key().alias);
    }

    @Test public void saves_the_key_to_the_chosen_file() throws Exception {
        make_key(make_keystore());
        final File target = new File(folder.getRoot(), "release.p12");

        press(button(app, Strings.SAVE_KEY_TO));
        choose_file(target);
        // The file can exist before it is fully written, so the test waits for its length to match
        // before comparing bytes.
        until(target::isFile, "the saved file");
        until(() -> target.length() == KeySender.get_key().data.length, "the whole key");
        assertArrayEquals(KeySender.get_key().data, Files.readAllBytes(target.toPath()));
    }
}
