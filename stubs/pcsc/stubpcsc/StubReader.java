package stubpcsc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Stand-in PC/SC reader (no device): listens on 127.0.0.1 for one virtual card, Debian's vicc
 * (stubs/card). The card is present while vicc is connected. Every message either way is a 2-byte
 * big-endian length, then its bytes: a 1-byte one from the reader is a control code, a longer one
 * an APDU; vicc answers get ATR and APDUs only.
 */
final class StubReader extends CardTerminal implements Runnable {
    private static final byte[] POWER_ON = {1}, RESET = {2}, GET_ATR = {4};

    private final String name;
    private final ServerSocket server;
    private volatile Socket vicc;
    private final BlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();

    StubReader(String name, int port) throws IOException {
        this.name = name;
        server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        Thread listener = new Thread(this, name);
        listener.setDaemon(true);
        listener.start();
    }

    /** Takes one vicc at a time and queues what it sends; an empty answer means it has gone. */
    public void run() {
        try {
            while (true) {
                Socket socket = server.accept();
                answers.clear();
                setCard(socket);
                try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                    while (true) {
                        byte[] answer = new byte[in.readUnsignedShort()];
                        in.readFully(answer);
                        answers.add(answer);
                    }
                } catch (IOException e) {
                    // vicc closed the connection: the card is removed
                }
                setCard(null);
                answers.add(new byte[0]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private synchronized void setCard(Socket socket) {
        vicc = socket;
        notifyAll();
    }

    byte[] send(byte[] message, boolean answered) throws CardException {
        Socket socket = vicc;
        if (socket == null)
            throw new CardNotPresentException("No card in " + name);
        try {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeShort(message.length);
            out.write(message);
            out.flush();
            byte[] answer = answered ? answers.take() : null;
            if (answer != null && answer.length == 0)
                throw new CardException("Card removed from " + name);
            return answer;
        } catch (IOException | InterruptedException e) {
            throw new CardException(e);
        }
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }

    /** Powers the card on; the protocols it offers are the T values of its ATR's TDi bytes. */
    public Card connect(String protocol) throws CardException {
        send(POWER_ON, false);
        byte[] atr = send(GET_ATR, true);
        List<String> offered = new ArrayList<>();
        for (int i = 1, y = atr[1] & 0xF0; (y & 0x80) != 0; y = atr[i] & 0xF0) {
            i += Integer.bitCount(y & 0x70) + 1;
            offered.add("T=" + (atr[i] & 0x0F));
        }
        if (offered.isEmpty())
            offered.add("T=0");
        if (protocol.equals("*"))
            protocol = offered.get(0);
        else if (!offered.contains(protocol))
            throw new CardException("The card offers " + offered + ", not " + protocol);
        return new StubCard(new ATR(atr), protocol);
    }

    public boolean isCardPresent() {
        return vicc != null;
    }

    public boolean waitForCardPresent(long timeout) throws CardException {
        return waitFor(true, timeout);
    }

    public boolean waitForCardAbsent(long timeout) throws CardException {
        return waitFor(false, timeout);
    }

    /** Waits on this reader's monitor, which wait() gives up, so send() is never held up. */
    private synchronized boolean waitFor(boolean present, long timeout) throws CardException {
        long end = System.currentTimeMillis() + timeout;
        try {
            while (isCardPresent() != present) {
                long left = end - System.currentTimeMillis();
                if (timeout != 0 && left <= 0)
                    return false;
                wait(timeout == 0 ? 0 : left);
            }
            return true;
        } catch (InterruptedException e) {
            // An interrupt ends the wait as a timeout would and stays set: a real reader throws
            // nothing for it.
            Thread.currentThread().interrupt();
            return isCardPresent() == present;
        }
    }

    private final class StubCard extends Card {
        private final ATR atr;
        private final String protocol;

        StubCard(ATR atr, String protocol) {
            this.atr = atr;
            this.protocol = protocol;
        }

        public ATR getATR() {
            return atr;
        }

        public String getProtocol() {
            return protocol;
        }

        public CardChannel getBasicChannel() {
            return new CardChannel() {
                public Card getCard() {
                    return StubCard.this;
                }

                public int getChannelNumber() {
                    return 0;
                }

                public ResponseAPDU transmit(CommandAPDU command) throws CardException {
                    return new ResponseAPDU(send(command.getBytes(), true));
                }

                public int transmit(ByteBuffer command, ByteBuffer response) {
                    throw new UnsupportedOperationException();
                }

                public void close() {
                    throw new UnsupportedOperationException();
                }
            };
        }

        public CardChannel openLogicalChannel() {
            throw new UnsupportedOperationException();
        }

        public void beginExclusive() {
            throw new UnsupportedOperationException();
        }

        public void endExclusive() {
            throw new UnsupportedOperationException();
        }

        public byte[] transmitControlCommand(int controlCode, byte[] command) {
            throw new UnsupportedOperationException();
        }

        public void disconnect(boolean reset) throws CardException {
            if (reset)
                send(RESET, false);
        }
    }
}
