/*
 * Holds the user-facing text of the application as constants, some formatted once at class load,
 * plus helpers that build the about dialog text and shorten long strings.
 */
package bison.key_sender;

public final class Strings {

    public static final String ABOUT               = "About";
    public static final String ALIAS               = "Alias";
    public static final String ALIAS_PASSWORD      = "Alias Password";
    public static final String FILE                = "File";
    public static final String INVALID_KEY         = "Invalid Key";
    public static final String MESSAGE             = "Message";
    public static final String OK                  = "OK";
    public static final String OPEN                = "Open";
    public static final String OPEN_KEYSTORE_FILE  = "Open keystore file";
    public static final String PASSWORD            = "Password";
    public static final String SAVE_KEY_TO         = "Save key to...";
    public static final String WRONG               = "Wrong";
    public static final String WRONG_ALIAS         = "Wrong Alias";
    public static final String EMPTY_STR           = new String();

    public static final String APP_NAME__APK_SIGNER = "apk-signer";

    /**
     * Formatted once when the class loads, inserting the partner app name.
     */
    public static final String MSG__KEY_IS_READY = String.format(
            "Your key is ready. You can save it to a local file, or use %s to " +
            "connect to this machine and import this key.\n\n" +
            "Please note that this key only holds one single alias. If you have " +
            "multiple aliases, the others are not included. To work around this, " +
            "you can select another alias and save it to another file.\n\n" +
            "We are sorry for the inconvenience.",
            APP_NAME__APK_SIGNER
    );

    public static final String TEXT__OPEN_APK_SIGNER_ON_PLAY_STORE = String.format(
            "Open %s on Play Store",
            APP_NAME__APK_SIGNER
    );

    /**
     * FMT__ERROR takes the error message; FMT__SERVER_RUNNING_AT takes the address-and-port string
     * and then the password.
     */
    public static final String FMT__ERROR = "ERROR:\n\n%s";
    public static final String FMT__SERVER_RUNNING_AT = "Secure Server running at: %s\nPassword: %s";

    /**
     * Joins the pieces with single spaces, then replaces {app_name} with a fixed name and
     * {app_name__apk_signer} with APP_NAME__APK_SIGNER; app_title is only prepended, never
     * substituted. Pieces that start with line breaks still get a space before them.
     */
    public static String dialog__about__text(final String app_title) {
        final String PLACEHOLDER__APP_NAME = "{app_name}";
        final String PLACEHOLDER__APP_NAME__APK_SIGNER = "{app_name__apk_signer}";
        final String S__JKS = "JKS";
        final String S__PKCS12 = "PKCS #12";
        return join_with_space(
                app_title,
                "\n\n" +
                "This is a partner program for the Android app {app_name__apk_signer}." +
                "\n\n" +
                "HOW IT WORKS" +
                "\n\n" +
                "On desktop, Java virtual machine provides a mechanic to read/process",
                S__JKS, "keystore format. However,",
                S__JKS, "is a proprietary format. And the Java virtual machine on Android does not have any underlying code to handle it." +
                "\n\n" +
                S__PKCS12, "is an open standard format. Any Java virtual machine can support that format." +
                "\n\n" +
                "{app_name}", "simply runs on your desktop, reads", S__JKS, "keystore files, converts them to",
                S__PKCS12 + ", and sends them to", "{app_name__apk_signer}."
        ).replace(PLACEHOLDER__APP_NAME, "Key Sender")
         .replace(PLACEHOLDER__APP_NAME__APK_SIGNER, APP_NAME__APK_SIGNER);
    }

    /**
     * Puts one space between consecutive items and none at the ends, so ("a", "b", "c") gives "a b
     * c".
     */
    private static String join_with_space(final String ... list) {
        final StringBuilder result = new StringBuilder();
        for (final String s : list) {
            if (result.length() > 0) result.append(' ');
            result.append(s);
        }
        return result.toString();
    }

    /**
     * Returns s unchanged if it has at most max_length characters, otherwise its first max_length
     * characters plus three dots, so ("abcdef", 4) gives "abcd..." and results can be three
     * characters over max_length. Null returns null; a negative max_length with non-null s makes
     * substring throw.
     */
    public static String shorten(final String s, final int max_length) {
        if (s == null) return null;
        final int length = s.length();
        return length <= max_length ? s : s.substring(0, max_length) + "...";
    }

    private Strings() {}
}
