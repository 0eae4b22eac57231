/*
 * Provides a Swing window for one networked relay module. The combo box lists the entries returned
 * by the UDP scanner, and choosing one opens a DS378Connection to the host and port at the end of
 * that entry. Eight buttons toggle the module's relays. After a successful connection, a
 * java.util.Timer reads relay states, analogue inputs and counter/capture pairs off the event
 * dispatch thread, then hands each snapshot to that thread to recolour the buttons and rewrite the
 * labels. The frame registers with the connection as its NotificationInterface, so a reported
 * network error stops polling, closes the connection and ends the program after a dialog.
 */
package ds378test;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The frame is both the view and the error listener. It keeps at most one connection and one
 * polling timer at a time in its fields, and each new module choice replaces both.
 */
public class DS378UI extends javax.swing.JFrame implements NotificationInterface {

    /**
     * Created once in the constructor and asked for a fresh module list every time the combo box
     * popup opens.
     */
    private NetworkUDPScan n_manager;
    /**
     * Null until the first real module is chosen. After that it holds the most recent connection
     * attempt, including one whose connected flag is false, so callers check both null and
     * connected before sending commands.
     */
    private DS378Connection module_connection;
    /**
     * The last space-separated token of the chosen combo entry, expected in host:port form and
     * split at its last colon when the connection is opened.
     */
    private String ip_string;
    /**
     * Created only after a connection succeeds, and cancelled before the next connection or on a
     * network error. A cancelled java.util.Timer cannot schedule again, so each successful choice
     * builds a new one.
     */
    private Timer timer1;
    /**
     * Button backgrounds for a relay whose bit in the polled status byte is set (on) or clear
     * (off). Both are assigned at the end of the constructor.
     */
    Color on, off;
    /**
     * One listener is shared by all eight relay buttons. It works out the relay number from the
     * event source and flips that relay. It runs on the event dispatch thread, so the state read
     * and the write happen on the thread that also paints the window.
     */
    ActionListener button_action = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Clicks made before any module has been chosen do nothing.
            if (module_connection != null) {
                byte relay = 0;
                // Maps each button to relay numbers 1 to 8 by identity comparison with the event
                // source; a source not listed leaves relay at 0.
                if (e.getSource() == buttonRelay1) {
                    relay = 1;
                } else if (e.getSource() == buttonRelay2) {
                    relay = 2;
                } else if (e.getSource() == buttonRelay3) {
                    relay = 3;
                } else if (e.getSource() == buttonRelay4) {
                    relay = 4;
                } else if (e.getSource() == buttonRelay5) {
                    relay = 5;
                } else if (e.getSource() == buttonRelay6) {
                    relay = 6;
                } else if (e.getSource() == buttonRelay7) {
                    relay = 7;
                } else if (e.getSource() == buttonRelay8) {
                    relay = 8;
                } 
                // Toggle the relay based on its current state
                if(module_connection.connected){
                    // Only bit 0 of the first returned byte is taken as this relay's state. If it
                    // is set, 0 is written to switch the relay off; otherwise 1 is written. For
                    // example, a first byte of 0x03 has bit 0 set, so the relay is set to 0. The
                    // button colour isn't touched here; the next poll repaints it from the
                    // module's report.
                    byte[] state = module_connection.getRelayStates(relay);
                    if((state[0] & 1) == 1)
                        module_connection.setRelay(relay, (byte) 0);
                    else
                        module_connection.setRelay(relay, (byte) 1);
                }
            }
        }
    };

    /**
     * Builds the widgets, wires the relay buttons, checks that 256-bit AES keys are allowed, and
     * sets the two status colours. The frame is not made visible here; main does that afterwards.
     */
    public DS378UI() {

        // Must run first: the buttons are created inside initComponents, so adding listeners
        // before it would dereference null fields.
        initComponents();
        n_manager = new NetworkUDPScan();
        // The same listener instance goes on every button, and it tells them apart by getSource,
        // so a new button needs both a branch there and a line here.
        buttonRelay1.addActionListener(button_action);
        buttonRelay2.addActionListener(button_action);
        buttonRelay3.addActionListener(button_action);
        buttonRelay4.addActionListener(button_action);
        buttonRelay5.addActionListener(button_action);
        buttonRelay6.addActionListener(button_action);
        buttonRelay7.addActionListener(button_action);
        buttonRelay8.addActionListener(button_action);
        try {
            // getMaxAllowedKeyLength reports the largest key size, in bits, that the installed
            // policy allows for this transformation. Any value below 256 shows the message and
            // exits, because the dialog text says encrypted messages to the module can't be sent
            // without it. If the transformation is unknown, the exception is caught and start-up
            // continues without the check.
            long len = Cipher.getMaxAllowedKeyLength("AES/CBC/PKCS5Padding");
            if (len < 256) {
                JOptionPane.showMessageDialog(this, "Java unlimited cryptography policy is not installed, can not send encrypted messages to module. Please see readme file that ships with this software for details");
                // The message dialog is modal, so the exit happens only after it is dismissed, and
                // before the frame is ever shown.
                System.exit(0);
            }
        } catch (NoSuchAlgorithmException ex) {

        }
        // Reddish for on and bluish for off. Each poll picks one of these per button from the
        // relay status bits.
        on = new Color(226,172,163);
        off = new Color(163,187,226);
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Creates every widget, sets the initial label texts, hooks the combo box popup events and
        // lays the frame out with GroupLayout. The constructor calls this before touching any
        // component.
        buttonRelay1 = new javax.swing.JButton();
        buttonRelay2 = new javax.swing.JButton();
        buttonRelay3 = new javax.swing.JButton();
        buttonRelay4 = new javax.swing.JButton();
        buttonRelay5 = new javax.swing.JButton();
        buttonRelay6 = new javax.swing.JButton();
        buttonRelay7 = new javax.swing.JButton();
        buttonRelay8 = new javax.swing.JButton();
        modules_combobox = new javax.swing.JComboBox<>();
        labelInput1 = new javax.swing.JLabel();
        labelInput2 = new javax.swing.JLabel();
        labelInput3 = new javax.swing.JLabel();
        labelInput4 = new javax.swing.JLabel();
        labelInput5 = new javax.swing.JLabel();
        labelInput6 = new javax.swing.JLabel();
        labelInput7 = new javax.swing.JLabel();
        jSeparator1 = new javax.swing.JSeparator();
        labelCounter1 = new javax.swing.JLabel();
        labelCounter2 = new javax.swing.JLabel();
        labelCounter3 = new javax.swing.JLabel();
        labelCounter4 = new javax.swing.JLabel();
        labelCounter5 = new javax.swing.JLabel();
        labelCounter6 = new javax.swing.JLabel();
        labelCounter7 = new javax.swing.JLabel();
        labelCounter8 = new javax.swing.JLabel();
        labelCapture1 = new javax.swing.JLabel();
        labelCapture2 = new javax.swing.JLabel();
        labelCapture3 = new javax.swing.JLabel();
        labelCapture4 = new javax.swing.JLabel();
        labelCapture5 = new javax.swing.JLabel();
        labelCapture6 = new javax.swing.JLabel();
        labelCapture7 = new javax.swing.JLabel();
        labelCapture8 = new javax.swing.JLabel();

        // Closing the window ends the JVM through System.exit, which also stops the polling
        // timer's thread.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        buttonRelay1.setText("Relay 1");

        buttonRelay2.setText("Relay 2");

        buttonRelay3.setText("Relay 3");

        buttonRelay4.setText("Relay 4");

        buttonRelay5.setText("Relay 5");

        buttonRelay6.setText("Relay 6");

        buttonRelay7.setText("Relay 7");

        buttonRelay8.setText("Relay 8");

        // The placeholder sits at index 0 here and again after every refresh; the close handler
        // treats index 0 as no choice.
        modules_combobox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"Select Module"}));
        // Opening the popup refreshes the list from the scanner, and closing it acts on the
        // selection. Cancelling has no handler of its own.
        modules_combobox.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
            public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent evt) {
                modules_comboboxPopupMenuWillBecomeVisible(evt);
            }
            public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent evt) {
                modules_comboboxPopupMenuWillBecomeInvisible(evt);
            }
            public void popupMenuCanceled(javax.swing.event.PopupMenuEvent evt) {
            }
        });

        // Starting texts only. Once a module is connected, each poll replaces them with the same
        // prefix plus the reading.
        labelInput1.setText("Analogue 1:");

        labelInput2.setText("Analogue 2:");

        labelInput3.setText("Analogue 3:");

        labelInput4.setText("Analogue 4:");

        labelInput5.setText("Analogue 5:");

        labelInput6.setText("Analogue 6:");

        labelInput7.setText("Analogue 7:");

        labelCounter1.setText("Counter 1 :");

        labelCounter2.setText("Counter 2 : ");

        labelCounter3.setText("Counter 3 :");

        labelCounter4.setText("Counter 4 :");

        labelCounter5.setText("Counter 5 : ");

        labelCounter6.setText("Counter 6 : ");

        labelCounter7.setText("Counter 7 : ");

        labelCounter8.setText("Counter 8 : ");

        labelCapture1.setText("Capture 1 : ");

        labelCapture2.setText("Capture 2 : ");

        labelCapture3.setText("Capture 3 : ");

        labelCapture4.setText("Capture 4 : ");

        labelCapture5.setText("Capture 5 : ");

        labelCapture6.setText("Capture 6 : ");

        labelCapture7.setText("Capture 7 : ");

        labelCapture8.setText("Capture 8 : ");

        // Horizontally, the combo box and relay buttons form the left column with the analogue
        // labels beside them. Below the separator, the counter labels sit to the left of the
        // capture labels.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jSeparator1, javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                                    .addComponent(buttonRelay1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(modules_combobox, 0, 212, Short.MAX_VALUE)
                                    .addComponent(buttonRelay2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(buttonRelay3, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(buttonRelay4, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(buttonRelay5, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(buttonRelay6, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(buttonRelay7, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(buttonRelay8, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                                    .addComponent(labelInput7, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(labelInput6, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(labelInput5, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(labelInput4, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(labelInput3, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(labelInput2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(labelInput1, javax.swing.GroupLayout.DEFAULT_SIZE, 121, Short.MAX_VALUE)))
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                                    .addComponent(labelCounter8, javax.swing.GroupLayout.DEFAULT_SIZE, 133, Short.MAX_VALUE)
                                    .addComponent(labelCounter7, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(labelCounter6, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(labelCounter5, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(labelCounter4, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(labelCounter3, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(labelCounter2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(labelCounter1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addGroup(layout.createSequentialGroup()
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(labelCapture1, javax.swing.GroupLayout.PREFERRED_SIZE, 139, javax.swing.GroupLayout.PREFERRED_SIZE))
                                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                        .addGap(12, 12, 12)
                                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                            .addComponent(labelCapture2, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 139, javax.swing.GroupLayout.PREFERRED_SIZE)
                                            .addComponent(labelCapture3, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 139, javax.swing.GroupLayout.PREFERRED_SIZE)
                                            .addComponent(labelCapture4, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 139, javax.swing.GroupLayout.PREFERRED_SIZE)
                                            .addComponent(labelCapture5, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 139, javax.swing.GroupLayout.PREFERRED_SIZE)
                                            .addComponent(labelCapture6, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 139, javax.swing.GroupLayout.PREFERRED_SIZE)
                                            .addComponent(labelCapture7, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 139, javax.swing.GroupLayout.PREFERRED_SIZE)
                                            .addComponent(labelCapture8, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 139, javax.swing.GroupLayout.PREFERRED_SIZE))))))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Vertically, the combo box comes first. Each relay button 1 to 7 then shares a baseline
        // row with the analogue label of the same number, while relay 8 stands alone. After the
        // separator, each counter shares a row with its capture label.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(modules_combobox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(buttonRelay1)
                    .addComponent(labelInput1))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(buttonRelay2)
                    .addComponent(labelInput2))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(buttonRelay3)
                    .addComponent(labelInput3))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(buttonRelay4)
                    .addComponent(labelInput4))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(buttonRelay5)
                    .addComponent(labelInput5))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(buttonRelay6)
                    .addComponent(labelInput6))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(buttonRelay7)
                    .addComponent(labelInput7))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(buttonRelay8)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, 10, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(labelCounter1)
                    .addComponent(labelCapture1))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(labelCounter2)
                    .addComponent(labelCapture2))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(labelCounter3)
                    .addComponent(labelCapture3))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(labelCounter4)
                    .addComponent(labelCapture4))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(labelCounter5)
                    .addComponent(labelCapture5))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(labelCounter6)
                    .addComponent(labelCapture6))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(labelCounter7)
                    .addComponent(labelCapture7))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(labelCounter8)
                    .addComponent(labelCapture8))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Sizes the frame to the preferred sizes the layout computes from the components and the
        // fixed widths above.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Runs whenever the popup closes, whether or not the selection changed. It parses the chosen
     * entry into host and port, stops polling the module chosen before and closes its connection,
     * connects, and starts polling if the connection succeeds.
     */
    private void modules_comboboxPopupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent evt) {//GEN-FIRST:event_modules_comboboxPopupMenuWillBecomeInvisible
        // The placeholder means no module. Returning here leaves any current connection and
        // polling untouched, which is what happens when the popup closes without a pick after a
        // refresh.
        if (modules_combobox.getSelectedIndex() == 0) {
            return;
        }
        // Keeps the text after the last space, so an entry of the form 'name host:port' yields
        // 'host:port'. An entry with no space is used whole, because lastIndexOf returns -1 and
        // the substring then starts at 0.
        ip_string = modules_combobox.getSelectedItem().toString().substring(modules_combobox.getSelectedItem().toString().lastIndexOf(" ")+1);
        // Stopping the timer first means no new poll is scheduled against the connection about to
        // close. Timer.cancel does not interrupt a poll that is already running.
        if (timer1 != null)
            timer1.cancel();
        if (module_connection != null)
            module_connection.close();
        // The host is everything before the last colon and the port everything after it, parsed
        // with Integer.valueOf. For 'host:1234' that gives host 'host' and port 1234. Text without
        // a colon makes substring(0, -1) throw, and a non-numeric port throws
        // NumberFormatException.
        module_connection = new DS378Connection(ip_string.substring(0,ip_string.lastIndexOf(":")), Integer.valueOf(ip_string.substring(ip_string.lastIndexOf(":")+1)));
        // If the connection fails, module_connection still holds the unconnected object and no
        // timer is started. The buttons then ignore clicks, and the labels keep the last values
        // shown.
        if (module_connection.connected) {
            module_connection.registerForNotifications(this);
            // The frame registers for error notifications, then sends getStatus once; nothing it
            // returns is kept here.
            module_connection.getStatus();
            // Poll the module and refresh relay colours and readings. The requests run on the
            // timer's own thread, so a slow or silent module doesn't freeze the window, and each
            // poll starts 300 ms after the one before it ends.
            timer1 = new Timer();
            timer1.schedule(new TimerTask() {

                @Override
                public void run() {
                    // Relay states are requested with relay number 1, and byte 4 of the reply is
                    // then used as a bit mask covering all eight relays.
                    byte[] states = module_connection.getRelayStates((byte) 1);
                    // Entries 0 to 6 of this array are shown as analogue 1 to 7.
                    int[] analogue = module_connection.getInputs();
                    // Nine slots, so channel n is stored at index n. Index 0 stays null and is
                    // never read.
                    int[][] counters = new int[9][];
                    // Makes eight separate requests per poll, one per channel, all on the timer
                    // thread before anything is shown.
                    for (byte n = 1; n <= 8; n++)
                        counters[n] = module_connection.getCounterTimer(n);
                    // Swing components must only be touched on the event dispatch thread, so the
                    // readings are handed over through invokeLater rather than applied on the
                    // timer thread.
                    SwingUtilities.invokeLater(() -> show(states, analogue, counters));
                }

                /**
                 * Runs on the event dispatch thread, so the buttons and labels can be updated
                 * directly here.
                 */
                private void show(byte[] states, int[] analogue, int[][] counters) {
                    // Bit k-1 of states[4] sets relay k's colour. For states[4] = 0x05, bits 0 and
                    // 2 are set, so relays 1 and 3 show the on colour and the other six the off
                    // colour. Relay 1 tests with > 0 and the rest with != 0; for a single masked
                    // bit both mean the bit is set.
                    if ((states[4] & 1) > 0) {
                        buttonRelay1.setBackground(on);
                    } else {
                        buttonRelay1.setBackground(off);
                    }
                    if ((states[4] & 0x02) != 0) {
                        buttonRelay2.setBackground(on);
                    } else {
                        buttonRelay2.setBackground(off);
                    }
                    if ((states[4] & 0x04) != 0) {
                        buttonRelay3.setBackground(on);
                    } else {
                        buttonRelay3.setBackground(off);
                    }
                    if ((states[4] & 0x08) != 0) {
                        buttonRelay4.setBackground(on);
                    } else {
                        buttonRelay4.setBackground(off);
                    }
                    if ((states[4] & 0x10) != 0) {
                        buttonRelay5.setBackground(on);
                    } else {
                        buttonRelay5.setBackground(off);
                    }
                    if ((states[4] & 0x20) != 0) {
                        buttonRelay6.setBackground(on);
                    } else {
                        buttonRelay6.setBackground(off);
                    }
                    if ((states[4] & 0x40) != 0) {
                        buttonRelay7.setBackground(on);
                    } else {
                        buttonRelay7.setBackground(off);
                    }
                    if ((states[4] & 0x80) != 0) {
                        buttonRelay8.setBackground(on);
                    } else {
                        buttonRelay8.setBackground(off);
                    }
                    // Readings are shown as plain decimal integers, with no scaling or units.
                    labelInput1.setText("Analogue 1 : " + String.valueOf(analogue[0]));
                    labelInput2.setText("Analogue 2 : " + String.valueOf(analogue[1]));
                    labelInput3.setText("Analogue 3 : " + String.valueOf(analogue[2]));
                    labelInput4.setText("Analogue 4 : " + String.valueOf(analogue[3]));
                    labelInput5.setText("Analogue 5 : " + String.valueOf(analogue[4]));
                    labelInput6.setText("Analogue 6 : " + String.valueOf(analogue[5]));
                    labelInput7.setText("Analogue 7 : " + String.valueOf(analogue[6]));
                    // Each pair is one channel: index 0 is the counter value and index 1 the
                    // capture value.
                    int[] counter = counters[1];
                    labelCounter1.setText("Counter 1 : " + String.valueOf(counter[0]));
                    labelCapture1.setText("Capture 1 : " + String.valueOf(counter[1]));
                    // The same array variable is reused for each channel; each assignment switches
                    // it to the next channel's pair, which index 0 and 1 then read.
                    counter = counters[2];
                    labelCounter2.setText("Counter 2 : " + String.valueOf(counter[0]));
                    labelCapture2.setText("Capture 2 : " + String.valueOf(counter[1]));
                    counter = counters[3];
                    labelCounter3.setText("Counter 3 : " + String.valueOf(counter[0]));
                    labelCapture3.setText("Capture 3 : " + String.valueOf(counter[1]));
                    counter = counters[4];
                    labelCounter4.setText("Counter 4 : " + String.valueOf(counter[0]));
                    labelCapture4.setText("Capture 4 : " + String.valueOf(counter[1]));
                    counter = counters[5];
                    labelCounter5.setText("Counter 5 : " + String.valueOf(counter[0]));
                    labelCapture5.setText("Capture 5 : " + String.valueOf(counter[1]));
                    counter = counters[6];
                    labelCounter6.setText("Counter 6 : " + String.valueOf(counter[0]));
                    labelCapture6.setText("Capture 6 : " + String.valueOf(counter[1]));
                    counter = counters[7];
                    labelCounter7.setText("Counter 7 : " + String.valueOf(counter[0]));
                    labelCapture7.setText("Capture 7 : " + String.valueOf(counter[1]));
                    counter = counters[8];
                    labelCounter8.setText("Counter 8 : " + String.valueOf(counter[0]));
                    labelCapture8.setText("Capture 8 : " + String.valueOf(counter[1]));
                }
            }, 300, 300);
            // Repeats every 300 ms until networkError or the next choice stops it.
        }

    }//GEN-LAST:event_modules_comboboxPopupMenuWillBecomeInvisible

    /**
     * Rebuilds the list every time the popup opens, so modules found since the last opening
     * appear. The list is cleared first so that entries don't pile up as duplicates.
     */
    private void modules_comboboxPopupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent evt) {//GEN-FIRST:event_modules_comboboxPopupMenuWillBecomeVisible
        modules_combobox.removeAllItems();
        // After removeAllItems nothing is selected, so the default model selects this first added
        // item. Dismissing the popup without a pick therefore leaves index 0 selected, and the
        // close handler returns early.
        modules_combobox.addItem("Select Module");
        // Called on the event dispatch thread. Entries are added in the order returned, and the
        // close handler expects each one to end in host:port after a space.
        ArrayList<String> mods = n_manager.getModuleList();
        mods.forEach((str) -> {
            modules_combobox.addItem(str);
        });
    }//GEN-LAST:event_modules_comboboxPopupMenuWillBecomeVisible

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Set the Nimbus look and feel */
        //<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
        try {
            // Switches to Nimbus if it is installed; otherwise the default look and feel stays.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            // Any failure while setting the look and feel is logged at SEVERE, and start-up
            // continues with the current look and feel.
            java.util.logging.Logger.getLogger(DS378UI.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(DS378UI.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(DS378UI.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(DS378UI.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        //</editor-fold>

        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                // The frame is built and shown on the event dispatch thread. The constructor may
                // end the program before setVisible is reached.
                new DS378UI().setVisible(true);
            }
        });
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton buttonRelay1;
    private javax.swing.JButton buttonRelay2;
    private javax.swing.JButton buttonRelay3;
    private javax.swing.JButton buttonRelay4;
    private javax.swing.JButton buttonRelay5;
    private javax.swing.JButton buttonRelay6;
    private javax.swing.JButton buttonRelay7;
    private javax.swing.JButton buttonRelay8;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JLabel labelCapture1;
    private javax.swing.JLabel labelCapture2;
    private javax.swing.JLabel labelCapture3;
    private javax.swing.JLabel labelCapture4;
    private javax.swing.JLabel labelCapture5;
    private javax.swing.JLabel labelCapture6;
    private javax.swing.JLabel labelCapture7;
    private javax.swing.JLabel labelCapture8;
    private javax.swing.JLabel labelCounter1;
    private javax.swing.JLabel labelCounter2;
    private javax.swing.JLabel labelCounter3;
    private javax.swing.JLabel labelCounter4;
    private javax.swing.JLabel labelCounter5;
    private javax.swing.JLabel labelCounter6;
    private javax.swing.JLabel labelCounter7;
    private javax.swing.JLabel labelCounter8;
    private javax.swing.JLabel labelInput1;
    private javax.swing.JLabel labelInput2;
    private javax.swing.JLabel labelInput3;
    private javax.swing.JLabel labelInput4;
    private javax.swing.JLabel labelInput5;
    private javax.swing.JLabel labelInput6;
    private javax.swing.JLabel labelInput7;
    /**
     * Holds the placeholder followed by the scanner's strings; the selected entry is parsed as
     * host:port when the popup closes.
     */
    private javax.swing.JComboBox<String> modules_combobox;
    // End of variables declaration//GEN-END:variables

    @Override
    public void networkError(String error) {
        // The timer is null if polling never started, so it is checked before cancelling.
        // Cancelling it stops further polls against the connection being closed.
        if(timer1 != null)
            timer1.cancel();
        // Closes the connection that this frame registered with. That registration happens only
        // after a successful connect, so the field is set by then.
        module_connection.close();
        // The dialog is queued with invokeLater so Swing shows it on its event thread, whatever
        // thread calls this method.
        SwingUtilities.invokeLater(new Runnable(){
            public void run(){
                    // The dialog has a single default option and blocks until dismissed; its
                    // message is the error text passed in.
                    JOptionPane.showOptionDialog(null, error, "Test", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, null, null);
                    // Every reported network error ends the program once the dialog closes; no
                    // reconnect is attempted.
                    System.exit(0);
            }
        });
        
    }

}
