/*
 * A Swing applet that lets a user pick a PC/SC card reader, connect to the card in it with a
 * chosen protocol, send one command APDU typed as hex and show the response as hex. A CardStatus
 * runs on a thread started in init, and its present and absent callbacks are moved onto the Swing
 * event thread, where they enable or disable the controls. Choosing a reader in the combo box
 * points both WorkingReader and the status thread at it. Connect opens card on that reader,
 * Transmit uses card's basic channel and Disconnect releases it. stop ends the status thread.
 */
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HexFormat;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class JpcscApplet extends JApplet {
    private static final long serialVersionUID = 1L;

    JButton butTransmit = new JButton("Transmit");
    JButton butRefresh = new JButton("Refresh");
    JButton butConnect = new JButton("Connect");
    JButton butDisconnect = new JButton("Disconnect");

    JRadioButton T1Protocol = new JRadioButton("T=1", false);
    JRadioButton T0Protocol = new JRadioButton("T=0", false);
    JRadioButton AnyProtocol = new JRadioButton("Any", true);

    JCheckBox Reset = new JCheckBox("Reset", false);

    /**
     * Protocol string handed to CardTerminal.connect: "*" lets the reader choose, while "T=0" and
     * "T=1" force one protocol. The three radio buttons' listeners keep it in step.
     */
    String Protocol = "*";

    JTextField ApduIn;
    JComboBox ReaderList;
    JTextField ApduOut;

    Container Panel;
    LayoutManager Layout;
    /**
     * Set by the combo box listener. The connect handler and the status labels both read it.
     */
    CardTerminal WorkingReader;
    JLabel Info;
    /**
     * Set by a successful Connect. Transmit and Disconnect use it.
     */
    Card card;

    /**
     * Passed to Card.disconnect, so a ticked Reset box makes Disconnect reset the card as well as
     * release it.
     */
    boolean resetWhenDisconnect = false;

    /**
     * The status thread calls doneIt from its own thread, so the UI work is queued with
     * invokeLater onto the event thread.
     */
    Notify CardPresentNotify = new Notify() {
        public void doneIt() {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    CardPresent();
                }
            });
        }
    };

    Notify CardAbsentNotify = new Notify() {
        public void doneIt() {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    CardAbsent();
                }
            });
        }
    };

    Thread cardStatusThread = null;

    CardStatus cs;

    public void stop () {
        KillThread();
    }
    
    public void init() {
        setSize(450, 200);

        ReaderList = new JComboBox();

        Layout = new FlowLayout();
        Panel = getContentPane();

        Info = new JLabel();

        // The callbacks are registered before the thread starts, so no state change can be
        // reported to an empty list.
        cs = new CardStatus();
        cs.AddNotifyCardAbsent(CardAbsentNotify);
        cs.AddNotifyCardPresent(CardPresentNotify);
        // cs serves only as the Runnable, and its own Thread is never started. Inside cs.run,
        // Thread.currentThread() is this wrapper, so KillThread's interrupt reaches the sleeps and
        // waits there.
        cardStatusThread = new Thread(cs);
        cardStatusThread.start();
        
        butTransmit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                TransmitApduToCard();
            }
        });

        butRefresh.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                FillComboBox();
            }
        });

        butConnect.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
            	Info.setText("Début du travail");
                try {
                	Info.setText("j'essaye de me connecter");
                    // connect throws CardException when the card or reader rejects the protocol.
                    // The catch below then suggests another protocol.
                    card = WorkingReader.connect(Protocol);
                    Info.setText("j'ai essayé de me connecter");
                    if (card != null) {
                        Info.setText("youpi! je suis connecté");
                        butTransmit.setEnabled(true);
                        butDisconnect.setEnabled(true);
                        Reset.setEnabled(true);
                        butConnect.setEnabled(false);


                        // The protocol cannot change while connected, so the choice is locked
                        // until Disconnect or a card removal.
                        T1Protocol.setEnabled(false);
                        T0Protocol.setEnabled(false);
                        AnyProtocol.setEnabled(false);
                    }
                    Info.setText("j'ai fini de travailler");

                } catch (CardException e) {
                    e.printStackTrace();

                    Info.setText("Connect failed. Try using another protocol");
                }
            }
        });

        butDisconnect.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                try {
                    card.disconnect(resetWhenDisconnect);
                    butTransmit.setEnabled(false);
                    butConnect.setEnabled(true);
                    T1Protocol.setEnabled(true);
                    T0Protocol.setEnabled(true);
                    AnyProtocol.setEnabled(true);
                    // Reuses the no-card state to turn off Transmit, Disconnect, Reset and the
                    // protocol buttons and to update the label.
                    CardAbsent();
                } catch (CardException e) {
                    Info.setText("Disconnect failed.");
                    e.printStackTrace();
                }
            }
        });

        // The radio buttons share no ButtonGroup, so each listener clears the other two by hand.
        T1Protocol.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                AnyProtocol.setSelected(false);
                T0Protocol.setSelected(false);
                Protocol = "T=1";
            }
        });

        T0Protocol.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                AnyProtocol.setSelected(false);
                T1Protocol.setSelected(false);
                Protocol = "T=0";
            }
        });

        Reset.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                resetWhenDisconnect = (e.getStateChange() == ItemEvent.SELECTED);
            }
        });

        AnyProtocol.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                T1Protocol.setSelected(false);
                T0Protocol.setSelected(false);
                Protocol = "*";
            }
        });

        ReaderList.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // removeAllItems in FillComboBox can fire this listener with nothing selected, and
                // that case is skipped.
                if (ReaderList.getSelectedItem() != null) {
                    WorkingReader = (CardTerminal) ReaderList.getSelectedItem();
                    Info.setText("Selected Reader : " + WorkingReader.getName());
                    System.out.println("Setting reader");
                    // Hands the reader to the status thread, which begins watching it for card
                    // insertion and removal on its next loop.
                    cs.setReader(WorkingReader);
                }
            }
        });


        ApduIn = new JTextField("", 40);

        ApduOut = new JTextField("", 40);
        ApduOut.setEditable(false);


        // Nothing can be sent or connected until a reader reports a card and a connection is made.
        butTransmit.setEnabled(false);
        butConnect.setEnabled(false);

        T1Protocol.setEnabled(false);
        T0Protocol.setEnabled(false);
        AnyProtocol.setEnabled(false);

        butDisconnect.setEnabled(false);
        Reset.setEnabled(false);

        ApduOut.setBackground(Color.lightGray);

        ReaderList.setEditable(false);
        Panel.setLayout(Layout);

        Panel.add(ReaderList);
        Panel.add(butRefresh);

        Panel.add(butConnect);
        Panel.add(T1Protocol);
        Panel.add(T0Protocol);
        Panel.add(AnyProtocol);
        Panel.add(butDisconnect);
        Panel.add(Reset);

        Panel.add(ApduIn);
        Panel.add(butTransmit);

        Panel.add(ApduOut);

        Info.setHorizontalAlignment(SwingConstants.CENTER);
        Info.setForeground(Color.blue);
        Panel.add(Info);

        // Filling the empty combo box selects its first reader, which fires the listener above and
        // starts the status thread watching that reader.
        FillComboBox();
    }
    
    /**
     * The callbacks are detached before the interrupt, so no late notification reaches the applet.
     * The field is cleared first, so a second call does nothing.
     */
    public void KillThread() {
        if(cardStatusThread != null && cardStatusThread.isAlive()) 
            {
        	cs.removeNotifyAbsent(CardAbsentNotify);
        	cs.removeNotifyPresent(CardPresentNotify);
            Thread c = cardStatusThread;
            cardStatusThread=null;
            c.interrupt();
            }
    }
    
    public void FillComboBox() {
        // Saved first because adding items to the emptied box selects the first reader, and the
        // listener then overwrites WorkingReader.
        CardTerminal toSelect = WorkingReader;
        CardTerminals terminalList = TerminalFactory.getDefault().terminals();

        ReaderList.removeAllItems();
        try {
            for (int counter = 0; counter < terminalList.list().size(); counter++)
                ReaderList.addItem(terminalList.list().get(counter));
            // Selection moves back to the earlier reader only when the new list holds an equal
            // entry. Otherwise the first reader stays selected.
            if (toSelect != null)
                ReaderList.setSelectedItem(toSelect);
        } catch (CardException e) {
            e.printStackTrace();
        }
    }

    public void CardPresent() {
    	// WorkingReader is joined with the string through its toString, not getName.
    	Info.setText(WorkingReader + " : Card Present");

        butConnect.setEnabled(true);
        T1Protocol.setEnabled(true);
        T0Protocol.setEnabled(true);
        AnyProtocol.setEnabled(true);
    }

    public void CardAbsent() {
    	Info.setText(WorkingReader + " : No Card on the reader");

        butConnect.setEnabled(false);
        T1Protocol.setEnabled(false);
        T0Protocol.setEnabled(false);
        AnyProtocol.setEnabled(false);
        butTransmit.setEnabled(false);
        butDisconnect.setEnabled(false);
        Reset.setEnabled(false);
    }

    /**
     * Runs on the event thread, so the exchange with the card blocks the UI until the response
     * arrives.
     */
    public void TransmitApduToCard() {
        try {
            CardChannel comm = card.getBasicChannel();

            // Malformed hex in ApduIn throws an unchecked exception from hexStringToByteArray, and
            // the catch below does not handle it.
            CommandAPDU command = new CommandAPDU(hexStringToByteArray(ApduIn.getText()));
            ResponseAPDU response = comm.transmit(command);
            ApduOut.setText(byteArrayToHexString(response.getBytes()));
        } catch (CardException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each byte is written as a space and two hex digits, so {0x90, 0x00} gives " 90 00" with a
     * leading space. Formatter treats a negative byte as unsigned, so (byte)0x90 prints "90".
     */
    static String byteArrayToHexString(byte bArray[]) {
        StringBuffer retString = new StringBuffer();
        for (byte i : bArray)
            retString.append(String.format(" %02X", i));
        return retString.toString().toUpperCase();
    }

    public static byte[] hexStringToByteArray(String s) {
        // Spaces are dropped and each pair of hex digits makes one byte: "00 A4 04 00" gives
        // {0x00, 0xA4, 0x04, 0x00}. An odd digit count throws StringIndexOutOfBoundsException, and
        // a character that is not a hex digit NumberFormatException.
        s = s.replace(" ", "");
        int len = s.length();
        // len / 2 rounds down. With an odd length, the loop's last step reads past the end.
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2)
            data[i / 2] = (byte) ((HexFormat.fromHexDigit(s.charAt(i)) << 4)
                    + HexFormat.fromHexDigit(s.charAt(i + 1)));
        return data;
    }
}
