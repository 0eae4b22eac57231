package ds378test;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypted TCP connection to one relay module. Every request and reply is encrypted with AES-256,
 * keyed with the SHA-256 of the module's password (system property ds378.password), and sent as its
 * length, a fresh random IV and the ciphertext.
 */
public class DS378Connection {

    /**
     * Request codes, one per call. A request is its code followed by its arguments.
     */
    static final byte STATUS = 1, RELAY_STATES = 2, SET_RELAY = 3, INPUTS = 4, COUNTER_TIMER = 5;
    /**
     * Milliseconds to wait for the connection to open and for each reply.
     */
    private static final int TIMEOUT = 2000;
    /**
     * True once the connection is open, false again after a failure or close().
     */
    public volatile boolean connected;
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;
    private SecretKeySpec key;
    private NotificationInterface listener;
    private final SecureRandom random = new SecureRandom();

    /**
     * Opens the connection. When it can't be opened, connected stays false.
     */
    public DS378Connection(String host, int port) {
        try {
            byte[] password = System.getProperty("ds378.password", "").getBytes(StandardCharsets.UTF_8);
            key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(password), "AES");
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            connected = true;
        } catch (IOException | GeneralSecurityException ex) {
            // connected stays false, and DS378UI starts no timer.
        }
    }

    /**
     * The listener is told once, through networkError, when a request or its reply fails.
     */
    public void registerForNotifications(NotificationInterface listener) {
        this.listener = listener;
    }

    /**
     * @return the relay bitmap (4 bytes), the 7 analogue readings and the 8 counter/capture pairs
     */
    public byte[] getStatus() {
        return request(96, STATUS);
    }

    /**
     * @return byte 0 is the state of the relay (bit 0 set = on), bytes 1 to 4 the bitmap of all
     * relays, most significant byte first, with relay n at bit n-1
     */
    public byte[] getRelayStates(byte relay) {
        return request(5, RELAY_STATES, relay);
    }

    /**
     * Switches the relay on for state 1, off for 0.
     */
    public void setRelay(byte relay, byte state) {
        request(0, SET_RELAY, relay, state);
    }

    /**
     * @return the 7 analogue readings
     */
    public int[] getInputs() {
        return toInts(request(28, INPUTS));
    }

    /**
     * @return the counter value and the capture value of counter 1 to 8
     */
    public int[] getCounterTimer(byte counter) {
        return toInts(request(8, COUNTER_TIMER, counter));
    }

    /**
     * Closes the socket. A call in progress and later calls return zeros and report nothing.
     */
    public void close() {
        connected = false;
        try {
            if (socket != null)
                socket.close();
        } catch (IOException ex) {
            // Already closed.
        }
    }

    /**
     * Sends one request and reads its reply, one request at a time across threads. After a failure,
     * and once closed, it returns zeros of the reply's usual length.
     */
    private synchronized byte[] request(int length, byte... request) {
        if (connected) {
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                byte[] iv = new byte[16];
                random.nextBytes(iv);
                cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
                byte[] encrypted = cipher.doFinal(request);
                out.writeInt(iv.length + encrypted.length);
                out.write(iv);
                out.write(encrypted);
                out.flush();
                byte[] reply = new byte[in.readInt()];
                in.readFully(reply);
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(reply, 0, 16));
                return Arrays.copyOf(cipher.doFinal(reply, 16, reply.length - 16), length);
            } catch (IOException | GeneralSecurityException ex) {
                // A failure that close() caused from another thread is not reported.
                boolean report = connected;
                close();
                String reason = ex instanceof GeneralSecurityException ? "a reply did not decrypt (is ds378.password right?)"
                        : ex instanceof EOFException ? "the module closed it (is ds378.password right?)" : ex.getMessage();
                if (report && listener != null)
                    listener.networkError("Lost the connection to the module: " + reason);
            }
        }
        return new byte[length];
    }

    private static int[] toInts(byte[] bytes) {
        IntBuffer buffer = ByteBuffer.wrap(bytes).asIntBuffer();
        int[] ints = new int[buffer.remaining()];
        buffer.get(ints);
        return ints;
    }
}
