/*
 * Holds one keystore entry sent to clients: file name, store and alias passwords, alias,
 * expiration as a long, and raw keystore bytes. Arrays are stored as passed, not copied.
 */
package bison.key_sender;

public final class P12Key {
    public final String file_name;
    public final char[] password;
    public final String alias;
    public final char[] alias_password;
    public final long alias_expiration_date;
    public final byte[] data;

    public P12Key(
            final String file_name,
            final char[] password,
            final String alias,
            final char[] alias_password,
            final long alias_expiration_date,
            final byte[] data
    ) {
        this.file_name = file_name;
        this.password = password;
        this.alias = alias;
        this.alias_password = alias_password;
        this.alias_expiration_date = alias_expiration_date;
        this.data = data;
    }
}
