/*
 * Runs a small TCP server that hands the current keystore entry to a client on the local network,
 * and shows the server's address and a random password in an AWT panel. make builds the panel,
 * then starts a Sender thread that binds a socket on the address chosen by find_best_inet_address
 * and hands each accepted connection to a thread pool. Each connection goes through handle_client,
 * which decrypts one command using the password as both key and IV seed, and send_key_to_client
 * answers on an encrypting output stream. The key itself lives in the static KEY reference, set
 * through set_key and read once per request.
 */
package bison.key_sender;

import d.rw.Rw;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class KeySender extends Panel {

    private static final float NO_FILL = 0.0f;
    /**
     * Used as weightx, so the text area takes all extra horizontal space in its row.
     */
    private static final float FILL = 1.0f;

    /**
     * Shared between the thread that calls set_key and the pool threads answering clients; null
     * means no key is loaded, which clients see as a false presence flag.
     */
    private static final AtomicReference<P12Key> KEY = new AtomicReference<>(null);
    private static final String CMD_PREFIX = "d1b8ad63-5626a9ac-060c64cd-613146f7.";
    /**
     * Commands are CMD_PREFIX plus a name; a client must send this exact string to receive the
     * key.
     */
    private static final String CMD_GET_KEY = CMD_PREFIX + "CMD_GET_KEY";

    public static Panel make(final Frame owner) {
        final GridBagLayout grid_bag_layout = new GridBagLayout();
        final KeySender key_sender = new KeySender(grid_bag_layout);
        key_sender.setFont(owner.getFont());
        final GridBagConstraints grid_bag_constraints = new GridBagConstraints();
        // The row must be built first, because it stores the text area that the Sender below is
        // given and writes its status into.
        make_1st_row(owner, key_sender, grid_bag_layout, grid_bag_constraints);

        final Sender sender = new Sender(key_sender.text_area_server.get());
        sender.start();
        // Closing the owner window interrupts the Sender; its accept loop notices within about
        // half a second because accept times out every 500 ms.
        owner.addWindowListener(new WindowAdapter() {
            @Override public void windowClosed(WindowEvent e) {
                try {
                    sender.interrupt();
                } catch (Throwable t) {t.printStackTrace();}
            }
        });
        return key_sender;
    }

    private static void make_1st_row(
            final Frame owner,
            final KeySender key_sender,
            final GridBagLayout grid_bag_layout,
            final GridBagConstraints grid_bag_constraints
    ) {
        final TextArea text_area_server = new TextArea(
                Strings.EMPTY_STR,
                0, 0,
                TextArea.SCROLLBARS_VERTICAL_ONLY
        );
        text_area_server.setEditable(false);
        text_area_server.setFont(owner.getFont().deriveFont(18.0f));
        text_area_server.setForeground(new Color(0, 170, 255));
        text_area_server.setBackground(new Color(49, 54, 59));
        grid_bag_constraints.fill = GridBagConstraints.HORIZONTAL;
        grid_bag_constraints.weightx = FILL;
        // REMAINDER ends the row here, so the text area spans the whole panel width.
        grid_bag_constraints.gridwidth = GridBagConstraints.REMAINDER;
        grid_bag_layout.setConstraints(text_area_server, grid_bag_constraints);
        key_sender.add(text_area_server);
        key_sender.text_area_server.set(text_area_server);
    }

    private static final class Sender extends Thread {

        /**
         * Port 0 lets the system pick a free port; the real number is read back with getLocalPort
         * for display.
         */
        private static final int PORT = 0;
        /**
         * Requested length of the queue of pending connections waiting for accept.
         */
        private static final int BACKLOG = 6;
        private static final int THREAD_POOL_SIZE = Runtime.getRuntime().availableProcessors();

        /**
         * One random UUID string per Sender; it is shown on screen, and its bytes serve as both
         * cipher passphrase and IV seed for every connection.
         */
        private final String password = make_random_password();
        private final TextArea text_area_server;

        private Sender(final TextArea text_area_server) {
            this.text_area_server = text_area_server;
        }

        /**
         * Binds, publishes the address and password, then accepts clients until interrupted.
         */
        @Override public void run() {
            String address;
            try (
                    final ServerSocket server = new ServerSocket(
                            PORT,
                            BACKLOG,
                            find_best_inet_address()
                    )
            ) {
                // The timeout lets the loop recheck isInterrupted, since a blocking ServerSocket
                // accept does not return on a thread interrupt.
                server.setSoTimeout(500);
                final InetAddress inet_address = server.getInetAddress();
                final String host_address = inet_address.getHostAddress();
                // An IPv6 host string can end with a zone suffix after '%'; only the part before
                // it is shown.
                if (inet_address instanceof Inet6Address) {
                    final int idx = host_address.indexOf('%');
                    address = idx > 0 ? host_address.substring(0, idx) : host_address;
                } else {
                    address = host_address;
                }
                // Both status updates lock the same text area, so the running message and an error
                // message are not written at once.
                synchronized (text_area_server) {
                    text_area_server.setText(
                            String.format(
                                    Strings.FMT__SERVER_RUNNING_AT,
                                    String.format("%s:%d", address, server.getLocalPort()),
                                    this.password
                            )
                    );
                }
                // One thread per available processor with an unbounded queue, so connections
                // beyond the pool size wait instead of being rejected.
                final ThreadPoolExecutor thread_pool_executor = new ThreadPoolExecutor(
                        THREAD_POOL_SIZE,
                        THREAD_POOL_SIZE,
                        10L, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<>()
                );
                // Local copy captured by the per-client tasks.
                final String password = this.password;
                while (!this.isInterrupted()) {
                    final Socket client;
                    try {
                        client = server.accept();
                    } catch (SocketTimeoutException e) {
                        continue;
                    } catch (Throwable t) {
                        t.printStackTrace();
                        continue;
                    }
                    // Rechecked after accept so a connection arriving once shutdown is requested
                    // is not handed to the pool.
                    if (this.isInterrupted()) break;
                    thread_pool_executor.execute(() -> {
                        try {
                            try {
                                KeySender.handle_client(client, password.getBytes());
                            } finally {
                                client.close();
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    });
                }
                // shutdownNow interrupts running tasks and drops queued ones before the server
                // socket closes at the end of the try.
                thread_pool_executor.shutdownNow();
            } catch (Throwable t) {
                t.printStackTrace();
                synchronized (text_area_server) {
                    text_area_server.setText(
                            String.format(Strings.FMT__ERROR, t.getMessage())
                    );
                }
            }
        }
    }

    /**
     * Returns the first non-loopback IPv4 address found on a non-loopback interface, and only if
     * none exists falls back to the IPv6 address kept in ipv6. If getNetworkInterfaces returns
     * null, null is returned, and a ServerSocket given a null address binds to all local
     * addresses.
     */
    private static InetAddress find_best_inet_address() throws Throwable {
        final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        if (interfaces == null) return null;
        final AtomicOnce<Inet6Address> ipv6 = new AtomicOnce<>(null);
        while (interfaces.hasMoreElements()) {
            final NetworkInterface network_interface = interfaces.nextElement();
            if (network_interface.isLoopback()) continue;
            final Enumeration<InetAddress> addresses = network_interface.getInetAddresses();
            if (addresses == null) continue;
            while (addresses.hasMoreElements()) {
                final InetAddress address = addresses.nextElement();
                if (address instanceof Inet4Address) {
                    // Returning here skips all remaining interfaces, so IPv4 wins over any IPv6
                    // address seen earlier.
                    if (!address.isLoopbackAddress()) return address;
                } else if (address instanceof Inet6Address) {
                    ipv6.set((Inet6Address) address);
                }
            }
        }
        return ipv6.get();
    }

    private static final String make_random_password() {
        return UUID.randomUUID().toString();
    }

    /**
     * Reads one command with a 10 second read timeout and answers it; the reply goes out on a
     * separate encrypting stream over the same socket.
     */
    private static void handle_client(final Socket client, final byte[] password) throws Throwable {
        client.setSoTimeout(10_000); // 10 sec.
        // At most 1024 raw bytes are taken before decryption; CFB8 keeps ciphertext the same
        // length as plaintext, so the 2-byte readUTF length plus the encoded command must fit in
        // 1024 bytes.
        try (
                final DataInputStream data_input_stream = new DataInputStream(
                        Rw.make_decrypting_input_stream(
                                Rw.take(client.getInputStream(), 1024),
                                password, password
                        )
                )
        ) {
            final String cmd = data_input_stream.readUTF();
            switch (cmd) {
            case CMD_GET_KEY:
            // Unknown commands fall into the same path: they are logged, then echoed back with no
            // key data.
            default:
                if (!CMD_GET_KEY.equals(cmd)) {
                    System.err.println("Client sent unknown command: " + cmd);
                }
                send_key_to_client(client, password, cmd);
            }
        }
    }

    /**
     * Writes the command back, then, only for CMD_GET_KEY, a presence flag followed by file name,
     * keystore password, alias, alias password, expiration, data length and data bytes; the client
     * must read them in this order.
     */
    private static void send_key_to_client(
            final Socket client, final byte[] password,
            final String cmd
    ) throws Throwable {
        try (
                final DataOutputStream data_output_stream = new DataOutputStream(
                        Rw.make_encrypting_output_stream(
                                client.getOutputStream(),
                                password, password
                        )
                )
        ) {
            data_output_stream.writeUTF(cmd);
            if (CMD_GET_KEY.equals(cmd)) {
                // Read once so every field below comes from the same key even if set_key runs
                // meanwhile.
                final P12Key key = KEY.get();
                data_output_stream.writeBoolean(key != null);
                if (key != null) {
                    data_output_stream.writeUTF(key.file_name);
                    // Char arrays become strings for writeUTF, which throws if an encoded string
                    // exceeds 65535 bytes.
                    data_output_stream.writeUTF(new String(key.password));
                    data_output_stream.writeUTF(key.alias);
                    data_output_stream.writeUTF(new String(key.alias_password));
                    data_output_stream.writeLong(key.alias_expiration_date);
                    data_output_stream.writeInt(key.data.length);
                    data_output_stream.write(key.data, 0, key.data.length);
                }
            }
            // Flushed before the try closes the stream; closing it also closes the socket's output
            // stream.
            data_output_stream.flush();
        }
    }

    /**
     * Replaces the key served to later requests; passing null makes clients receive a false flag.
     */
    public static void set_key(final P12Key key) {
        KEY.set(key);
    }

    public static P12Key get_key() {
        return KEY.get();
    }

    /**
     * Holds the server text area once make_1st_row stores it.
     */
    private final AtomicOnce<TextArea> text_area_server = new AtomicOnce<>(null);

    private KeySender(final LayoutManager lm) {
        super(lm);
    }
}
