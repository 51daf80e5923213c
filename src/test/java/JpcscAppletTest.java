/*
 * Exercises JpcscApplet through its own Swing components, running every init and click on the
 * event dispatch thread with invokeAndWait so each assertion sees the finished result. A card is
 * inserted by starting the stubs/card process on the port of reader 0 or 1, and removed by killing
 * that process. Before each test, the status thread must be blocked waiting for a card. After each
 * test, the card is removed and both readers are seen empty before the applet is stopped. The wait
 * helpers poll every 100 ms for about 10 s.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.smartcardio.CardTerminal;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives JpcscApplet as its host does, on the stand-in readers of stubs/pcsc, with stubs/card
 * (Debian's vicc) inserted into the first reader and removed again.
 */
public class JpcscAppletTest {
    JpcscApplet applet = new JpcscApplet();
    Process card;

    @Before
    public void init() throws Exception {
        // Waiting for NotifyCardPresent first means a card inserted by the test cannot arrive
        // before the status thread is listening for it.
        SwingUtilities.invokeAndWait(applet::init);
        awaitWaiting("NotifyCardPresent");
    }

    @After
    public void stop() throws Exception {
        // removeCard waits until both readers report no card, so the next test's init starts with
        // empty readers.
        removeCard();
        applet.stop();
    }

    /** The status thread sees a card come or go only once it waits for that in this method. */
    void awaitWaiting(String method) throws Exception {
        // This gives up after 100 sleeps of 100 ms without failing. The method name is looked for
        // anywhere in the printed stack trace.
        for (int i = 0; i < 100 && !Arrays.toString(applet.cardStatusThread.getStackTrace())
                .contains(method); i++)
            Thread.sleep(100);
    }

    void insertCard(int reader) throws Exception {
        // The port is 35963 + reader: reader 0 gives 35963 and reader 1 gives 35964, the ports
        // StubProvider gives "Virtual PCD 0" and "Virtual PCD 1".
        card = new ProcessBuilder("stubs/card", "-P", "" + (35963 + reader)).inheritIO().start();
    }

    void removeCard() throws Exception {
        if (card != null) {
            card.destroy();
            card.waitFor();
            // Which reader held the card is not tracked, so both readers are awaited, each for up
            // to 10 s.
            reader(0).waitForCardAbsent(10000);
            reader(1).waitForCardAbsent(10000);
        }
    }

    CardTerminal reader(int index) {
        // The reader list holds the CardTerminal objects themselves, which is why tests can
        // compare them with assertSame.
        return (CardTerminal) applet.ReaderList.getItemAt(index);
    }

    void click(AbstractButton button) throws Exception {
        // invokeAndWait returns only after the click's listeners have run on the event dispatch
        // thread.
        SwingUtilities.invokeAndWait(button::doClick);
    }

    void awaitInfo(String text) throws Exception {
        for (int i = 0; i < 100 && !text.equals(applet.Info.getText()); i++)
            Thread.sleep(100);
        // The final assertEquals makes a timeout fail with the last text that was shown.
        assertEquals(text, applet.Info.getText());
    }

    void connect() throws Exception {
        insertCard(0);
        awaitInfo("Virtual PCD 0 : Card Present");
        click(applet.butConnect);
    }

    @Test
    public void hexStringsAndBytes() {
        byte[] select = {0x00, (byte) 0xA4, 0x04, 0x00};
        assertArrayEquals(select, JpcscApplet.hexStringToByteArray("00 a4 04 00"));
        // The conversion writes each byte in upper case with a leading space, so the string starts
        // with a space.
        assertEquals(" 00 A4 04 00", JpcscApplet.byteArrayToHexString(select));
    }

    @Test
    public void initListsTheReadersAndWatchesTheFirst() {
        assertEquals(2, applet.ReaderList.getItemCount());
        assertEquals("Virtual PCD 1", reader(1).getName());
        assertEquals("Selected Reader : Virtual PCD 0", applet.Info.getText());
        assertSame(reader(0), applet.cs.Reader);
    }

    @Test
    public void theSelectedReaderIsWatchedAndKeptOnRefresh() throws Exception {
        insertCard(1);
        reader(1).waitForCardPresent(10000);
        SwingUtilities.invokeAndWait(() -> applet.ReaderList.setSelectedIndex(1));
        awaitInfo("Virtual PCD 1 : Card Present");
        click(applet.butRefresh);
        assertSame(reader(1), applet.ReaderList.getSelectedItem());
        assertSame(reader(1), applet.cs.Reader);
    }

    @Test
    public void cardInAndOut() throws Exception {
        insertCard(0);
        awaitInfo("Virtual PCD 0 : Card Present");
        assertTrue(applet.butConnect.isEnabled());
        // Removing the card before the thread waits for absence could let the removal go unseen.
        awaitWaiting("NotifyCardAbsent");
        removeCard();
        awaitInfo("Virtual PCD 0 : No Card on the reader");
        assertFalse(applet.butConnect.isEnabled() || applet.AnyProtocol.isEnabled());
    }

    @Test
    public void protocolsAndConnect() throws Exception {
        insertCard(0);
        awaitInfo("Virtual PCD 0 : Card Present");
        click(applet.T1Protocol);
        // T1 and then T0 leave T0 as the only protocol selected, and the card refuses T=0.
        click(applet.T0Protocol);
        assertFalse(applet.AnyProtocol.isSelected() || applet.T1Protocol.isSelected());
        click(applet.butConnect);
        assertEquals("Connect failed. Try using another protocol", applet.Info.getText());
        assertFalse(applet.butTransmit.isEnabled());
        click(applet.AnyProtocol);
        assertFalse(applet.T0Protocol.isSelected());
        click(applet.butConnect);
        assertTrue(applet.butTransmit.isEnabled() && applet.butDisconnect.isEnabled()
                && applet.Reset.isEnabled());
        assertFalse(applet.butConnect.isEnabled());
    }

    @Test
    public void transmitShowsTheCardsAnswer() throws Exception {
        connect();
        applet.ApduIn.setText("00 84 00 00 08");
        click(applet.butTransmit);
        // GET CHALLENGE with Le 8 must return 8 bytes and then status 90 00. The failure message
        // shows the actual text.
        assertTrue(applet.ApduOut.getText(), applet.ApduOut.getText().matches("( [0-9A-F]{2}){8} 90 00"));
    }

    @Test
    public void disconnectWithReset() throws Exception {
        connect();
        click(applet.Reset);
        click(applet.butDisconnect);
        assertEquals("Virtual PCD 0 : No Card on the reader", applet.Info.getText());
        assertFalse(applet.butTransmit.isEnabled() || applet.butConnect.isEnabled());
    }

    @Test
    public void theStatusThreadEndsOnStop() throws Exception {
        Thread status = applet.cardStatusThread;
        applet.stop();
        // The join is bounded, so a thread that ignores stop fails the test instead of hanging it.
        status.join(5000);
        assertFalse(status.isAlive());
    }
}
