package ds378test;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Finds modules on the network. A discovery datagram goes to the broadcast address, and every module
 * that hears it answers with its name and TCP port.
 */
public class NetworkUDPScan {

    /**
     * UDP port that modules listen on for discovery datagrams.
     */
    static final int SCAN_PORT = 30378;
    /**
     * Milliseconds that answers are collected for.
     */
    private static final int WAIT = 1000;

    /**
     * Scans the address in the system property ds378.broadcast (255.255.255.255 when unset).
     *
     * @return one "name address:port" entry per module that answered, empty when none did
     */
    public ArrayList<String> getModuleList() {
        ArrayList<String> modules = new ArrayList<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            byte[] request = "DS378 scan".getBytes(StandardCharsets.UTF_8);
            InetAddress broadcast = InetAddress.getByName(System.getProperty("ds378.broadcast", "255.255.255.255"));
            socket.send(new DatagramPacket(request, request.length, broadcast, SCAN_PORT));
            long end = System.currentTimeMillis() + WAIT;
            byte[] buffer = new byte[256];
            // Ends with the time-out once the wait is over.
            while (true) {
                socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                socket.receive(answer);
                // An answer "DS378 1234" from 127.0.0.1 gives "DS378 127.0.0.1:1234".
                String text = new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8);
                int space = text.lastIndexOf(" ");
                modules.add(text.substring(0, space) + " " + answer.getAddress().getHostAddress() + ":" + text.substring(space + 1));
            }
        } catch (IOException ex) {
            // The wait is over, or the socket failed: the list stays as it stands.
        }
        return modules;
    }
}
