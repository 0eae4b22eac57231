/*
 * Stand-in for the relay module, a device that isn't here. It plays one module on this machine: it
 * answers scans with its name and TCP port, and serves the encrypted requests that DS378Connection
 * sends from its own 8 relays and the readings given on its command line.
 *
 * java stubs/ds378test/DS378Module.java PORT PASSWORD A1,...,A7 COUNTER1,CAPTURE1,...,COUNTER8,CAPTURE8
 */
package ds378test;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DS378Module {

    /**
     * UDP port that NetworkUDPScan sends its discovery datagram to.
     */
    static final int SCAN_PORT = 30378;
    /**
     * Relay n is bit n-1. All relays are off at start.
     */
    volatile int relays;
    private final int[] inputs, counters;
    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();
    final ServerSocket server;
    private final DatagramSocket scan;
    /**
     * Every socket that is open, closed together by close().
     */
    private final List<Closeable> open = new CopyOnWriteArrayList<>();

    /**
     * Starts answering on the TCP port (0 picks a free one) and on the scan port.
     *
     * @param inputs the 7 analogue readings
     * @param counters counter 1, capture 1, and so on to capture 8
     */
    public DS378Module(int port, String password, int[] inputs, int[] counters) throws IOException, GeneralSecurityException {
        this.inputs = inputs;
        this.counters = counters;
        key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)), "AES");
        server = new ServerSocket(port);
        // Address reuse lets stand-ins on other TCP ports answer the same scan.
        scan = new DatagramSocket(null);
        scan.setReuseAddress(true);
        scan.bind(new InetSocketAddress(SCAN_PORT));
        open.add(server);
        open.add(scan);
        new Thread(this::answerScans).start();
        new Thread(this::accept).start();
    }

    public static void main(String[] args) throws Exception {
        DS378Module module = new DS378Module(Integer.parseInt(args[0]), args[1], numbers(args[2]), numbers(args[3]));
        System.out.println("Stand-in module on TCP port " + module.server.getLocalPort() + ", answering scans on UDP port " + SCAN_PORT);
    }

    private static int[] numbers(String list) {
        return Arrays.stream(list.split(",")).mapToInt(Integer::parseInt).toArray();
    }

    /**
     * Stops the module: it answers no more scans, and every connection is closed.
     */
    public void close() throws IOException {
        for (Closeable socket : open) {
            socket.close();
        }
    }

    /**
     * Answers each discovery datagram with "DS378 " and the TCP port.
     */
    private void answerScans() {
        try {
            byte[] buffer = new byte[256];
            while (true) {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                scan.receive(request);
                byte[] answer = ("DS378 " + server.getLocalPort()).getBytes(StandardCharsets.UTF_8);
                scan.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
            }
        } catch (IOException ex) {
            // The module was closed.
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = server.accept();
                open.add(socket);
                new Thread(() -> serve(socket)).start();
            }
        } catch (IOException ex) {
            // The module was closed.
        }
    }

    /**
     * Answers the requests of one connection until it closes, or until a request does not decrypt
     * with the module's password.
     */
    private void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            while (true) {
                byte[] message = new byte[in.readInt()];
                in.readFully(message);
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(message, 0, 16));
                byte[] reply = answer(cipher.doFinal(message, 16, message.length - 16));
                byte[] iv = new byte[16];
                random.nextBytes(iv);
                cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
                byte[] encrypted = cipher.doFinal(reply);
                out.writeInt(iv.length + encrypted.length);
                out.write(iv);
                out.write(encrypted);
                out.flush();
            }
        } catch (IOException | GeneralSecurityException ex) {
            // The connection is closed.
        }
        open.remove(socket);
    }

    /**
     * Works out the reply to one request, a code and its arguments, from the module's own state.
     */
    private synchronized byte[] answer(byte[] request) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream reply = new DataOutputStream(bytes);
        switch (request[0]) {
            case 1: // status: the relay bitmap, the readings and the counters
                reply.writeInt(relays);
                write(reply, inputs);
                write(reply, counters);
                break;
            case 2: // the state of one relay, then the bitmap of all
                reply.writeByte(relays >> (request[1] - 1) & 1);
                reply.writeInt(relays);
                break;
            case 3: // switch one relay on (1) or off (0)
                int bit = 1 << (request[1] - 1);
                relays = request[2] == 1 ? relays | bit : relays & ~bit;
                break;
            case 4: // the analogue readings
                write(reply, inputs);
                break;
            case 5: // the counter and capture values of one counter
                reply.writeInt(counters[2 * request[1] - 2]);
                reply.writeInt(counters[2 * request[1] - 1]);
                break;
            default:
                throw new IOException("Unknown request " + request[0]);
        }
        return bytes.toByteArray();
    }

    private static void write(DataOutputStream reply, int[] values) throws IOException {
        for (int value : values) {
            reply.writeInt(value);
        }
    }
}
