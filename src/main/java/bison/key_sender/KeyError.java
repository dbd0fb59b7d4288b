/*
 * Checked error whose Type tells KeyReader which input field caused a keystore failure.
 */
package bison.key_sender;

public final class KeyError extends Throwable {
    /**
     * Error type.
     */
    public final Type type;

    public enum Type {
        INVALID_KEY,
        WRONG_PASSWORD,
        WRONG_ALIAS,
        WRONG_ALIAS_PASSWORD,
        OTHER
    }

    public KeyError(String msg, Type type) {
        super(msg);
        this.type = type;
    }
}
