package stubpcsc;

import java.io.IOException;
import java.security.Provider;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

/**
 * Stand-in for the JDK's PC/SC provider (this machine has no reader): stubs/pcsc.security puts it
 * in SunPCSC's place, so TerminalFactory.getDefault() lists two StubReaders, on vicc's ports.
 */
public final class StubProvider extends Provider {
    private static final long serialVersionUID = 1L;

    public StubProvider() {
        super("StubPCSC", "1.0", "Stand-in PC/SC readers for Debian's vicc");
        put("TerminalFactory.PC/SC", Factory.class.getName());
    }

    public static final class Factory extends TerminalFactorySpi {
        private static List<CardTerminal> readers;

        public Factory(Object params) throws IOException {
            synchronized (Factory.class) {
                if (readers == null)
                    readers = List.of(new StubReader("Virtual PCD 0", 35963),
                            new StubReader("Virtual PCD 1", 35964));
            }
        }

        protected CardTerminals engineTerminals() {
            // Here list accepts only State.ALL and waitForChange always throws, whereas
            // javax.smartcardio's CardTerminals filters readers by card state and blocks until a
            // change.
            return new CardTerminals() {
                public List<CardTerminal> list(State state) {
                    if (state != State.ALL)
                        throw new UnsupportedOperationException();
                    return readers;
                }

                public boolean waitForChange(long timeout) {
                    throw new UnsupportedOperationException();
                }
            };
        }
    }
}
