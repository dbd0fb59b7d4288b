/*
 * Builds matching AES streams from a passphrase and an IV seed, so both ends of a connection can
 * encrypt and decrypt with the same two byte arrays, and caps how much is read from an input.
 * make_cipher derives key and IV by hashing; the two stream factories differ only in cipher mode.
 */
package d.rw;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Rw {

    private enum CipherMode {
        ENCRYPT(Cipher.ENCRYPT_MODE),
        DECRYPT(Cipher.DECRYPT_MODE)
        ;
        private final int mode;
        CipherMode(final int mode) {
            this.mode = mode;
        }
    }

    private static Cipher make_cipher(final CipherMode mode, final byte[] passphrase, final byte[] iv)
    throws Throwable {
        // CFB8 with no padding works byte by byte, so ciphertext has exactly the plaintext's
        // length and streams can be read incrementally.
        final Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
        final MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        sha256.update(passphrase);
        // The 32-byte SHA-256 digest gives an AES-256 key from a passphrase of any length.
        final SecretKeySpec secret_key_spec = new SecretKeySpec(sha256.digest(), "AES");
        final MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
        sha512.update(iv);
        // AES needs a 16-byte IV, so only the first 16 of SHA-512's 64 bytes are used.
        cipher.init(mode.mode, secret_key_spec, new IvParameterSpec(Arrays.copyOf(sha512.digest(), 16)));
        return cipher;
    }

    public static OutputStream make_encrypting_output_stream(
            final OutputStream target, final byte[] passphrase, final byte[] iv
    ) throws Throwable {
        return new CipherOutputStream(
                target,
                make_cipher(CipherMode.ENCRYPT, passphrase, iv)
        );
    }

    public static InputStream make_decrypting_input_stream(
            final InputStream src, final byte[] passphrase, final byte[] iv
    ) throws Throwable {
        return new CipherInputStream(
                src,
                make_cipher(CipherMode.DECRYPT, passphrase, iv)
        );
    }

    /**
     * Wraps src in LimitedInputStream so at most limit bytes are ever read from it.
     */
    public static InputStream take(final InputStream src, final int limit) {
        return new LimitedInputStream(src, limit);
    }

    private Rw() {}
}
