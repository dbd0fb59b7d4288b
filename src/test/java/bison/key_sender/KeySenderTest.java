/*
 * Acts as a client of the running server. It opens a socket, wraps it in AES streams keyed by the
 * password shown in the window, writes one modified-UTF command and reads the answer. The key
 * command is echoed and followed by false before any key exists. After make_key it is followed by
 * the file name, both passwords, the alias, the expiry and the PKCS #12 bytes. An unknown command
 * is echoed alone, and an overlong one yields no readable answer.
 */
package bison.key_sender;

import d.rw.Rw;
import org.junit.Test;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.UUID;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class KeySenderTest extends Gui {
    private static final String CMD_GET_KEY = "d1b8ad63-5626a9ac-060c64cd-613146f7.CMD_GET_KEY";

    /** The wire format of jobs.md: AES/CFB8/NoPadding, key SHA-256 and IV SHA-512 of the password. */
    private static Cipher cipher(int mode, String password) throws Exception {
        // The same bytes feed both digests: the 32-byte SHA-256 gives an AES-256 key, and copyOf
        // keeps the first 16 of SHA-512's 64 bytes, one AES block, as the IV.
        final byte[] bytes = password.getBytes();
        final Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
        cipher.init(mode, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(bytes), "AES"),
                new IvParameterSpec(Arrays.copyOf(MessageDigest.getInstance("SHA-512").digest(bytes), 16)));
        return cipher;
    }

    /** Sends command to the server shown, and returns the answer, open. */
    private DataInputStream send(String command) throws Exception {
        final String[] server = server();
        // The socket is never closed here; closing the returned stream closes the socket's input
        // stream and with it the socket.
        final Socket socket = new Socket(server[0], Integer.parseInt(server[1]));
        final DataOutputStream output = new DataOutputStream(
                new CipherOutputStream(socket.getOutputStream(), cipher(Cipher.ENCRYPT_MODE, server[2])));
        // writeUTF sends a two-byte length followed by modified UTF-8 bytes. CFB8 works byte by
        // byte, so flush can push the whole command out without padding.
        output.writeUTF(command);
        output.flush();
        return new DataInputStream(
                new CipherInputStream(socket.getInputStream(), cipher(Cipher.DECRYPT_MODE, server[2])));
    }

    @Test public void serves_the_key_that_the_reader_made() throws Exception {
        // The password is a whole random UUID: 122 random bits, not the 32 of its first group.
        assertEquals(server()[2], UUID.fromString(server()[2]).toString());
        try (DataInputStream answer = send(CMD_GET_KEY)) {
            // Before any key exists, the answer is the echoed command followed by false.
            assertEquals(CMD_GET_KEY, answer.readUTF());
            assertFalse(answer.readBoolean());
        }

        make_key(make_keystore());
        try (DataInputStream answer = send(CMD_GET_KEY)) {
            assertEquals(CMD_GET_KEY, answer.readUTF());
            assertTrue(answer.readBoolean());
            assertEquals("release.jks", answer.readUTF());
            final char[] password = answer.readUTF().toCharArray();
            assertEquals(STORE_PASSWORD, new String(password));
            final String alias = answer.readUTF();
            assertEquals(ALIASES[0][0], alias);
            final char[] alias_password = answer.readUTF().toCharArray();
            assertEquals(ALIASES[0][1], new String(alias_password));
            final long expiry = answer.readLong();
            // The key bytes are prefixed by an int length, and readFully blocks until all of them
            // arrive.
            final byte[] data = new byte[answer.readInt()];
            answer.readFully(data);
            // -1 shows that the server closed the stream right after the key bytes.
            assertEquals(-1, answer.read());

            final KeyStore p12 = KeyStore.getInstance("PKCS12");
            // The PKCS #12 data opens with the store password, its key opens with the alias
            // password, and the expiry equals the certificate's notAfter in milliseconds.
            p12.load(new ByteArrayInputStream(data), password);
            assertNotNull(p12.getKey(alias, alias_password));
            assertEquals(((X509Certificate) p12.getCertificate(alias)).getNotAfter().getTime(), expiry);
        }
    }

    @Test public void echoes_an_unknown_command_alone_and_reads_at_most_1024_bytes() throws Exception {
        try (DataInputStream answer = send("hello")) {
            assertEquals("hello", answer.readUTF());
            assertEquals(-1, answer.read());
        }
        // 1100 ASCII characters plus the two-byte length come to 1102 bytes, above the 1024 named
        // in the test, and the answer then cannot be read as a UTF string.
        final char[] long_command = new char[1100];
        Arrays.fill(long_command, 'x');
        try (DataInputStream answer = send(new String(long_command))) {
            assertThrows(IOException.class, answer::readUTF);
        }
        // With 2048 bytes available, take stops at 1024: skipping 1000 leaves 24, so a 100-byte
        // read returns 24.
        final InputStream limited = Rw.take(new ByteArrayInputStream(new byte[2048]), 1024);
        assertEquals(1000, limited.skip(1000));
        assertEquals(24, limited.read(new byte[100]));
    }
}
