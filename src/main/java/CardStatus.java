import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.swing.event.EventListenerList;

/**
 * Polls the chosen reader on its own thread and tells the present or absent listeners each time a
 * card is inserted or removed.
 */
public class CardStatus extends Thread {
	
	volatile CardTerminal Reader;
	// The reader whose card state the listeners were last told of
	CardTerminal Watched;
	
	protected EventListenerList listenerPresentList = new EventListenerList();
	protected EventListenerList listenerAbsentList = new EventListenerList();
	
	public void run() {
		while(true) {
			System.out.println("i am running");
			try {
				Thread.sleep(100); }
				catch(InterruptedException e) {
				e.printStackTrace();
				// KillThread interrupts this thread when the applet stops: it ends here.
				return;
				}
			
			// Until setReader is called, the loop only sleeps and prints.
			if(Reader != null) {
			try {
				Thread.sleep(100); }
				catch(InterruptedException e) {
				e.printStackTrace();
				return;
				}
			System.out.println("Le lecteur est "+Reader.getName());
			// Block until the card state flips, then notify the matching listeners
			try {
				if(Reader.isCardPresent()) NotifyCardAbsent();
				else NotifyCardPresent();
			} catch(CardException e) { e.printStackTrace(); NotifyAbsentListeners(); }
			}
		}
	}
	
	public void setReader(CardTerminal reader) {
		Reader = reader;
		System.out.println("Reader has been set to"+reader.getName());
	}
	
	protected void NotifyCardPresent() {
		CardTerminal reader = Reader;
		Watched = reader;
		try {
			System.out.println("Lecteur "+reader.getName());
			try {
				Thread.sleep(100); }
				catch(InterruptedException e) {
				e.printStackTrace();
				// Set again, so that the wait below and run end too.
				Thread.currentThread().interrupt();
				}
			// Waits in steps of 100 ms, and gives up when another reader is set or the thread
			// is interrupted.
			while(!reader.waitForCardPresent(100))
				if(reader != Reader || Thread.currentThread().isInterrupted()) return;
			System.out.println("J'ai trouvé une carte");
			NotifyPresentListeners();
		} catch(CardException e) { NotifyAbsentListeners(); }
	}
	
	protected void NotifyCardAbsent() {
		CardTerminal reader = Reader;
		// A card that was already in the reader when it was set is reported first.
		if(reader != Watched) NotifyPresentListeners();
		Watched = reader;
		try {
			// Waits for the card to be removed as NotifyCardPresent waits for one. A
			// CardException, as from an unplugged reader, is told as no card.
			while(!reader.waitForCardAbsent(100))
				if(reader != Reader || Thread.currentThread().isInterrupted()) return;
			System.out.println("La carte a été enlevée");

			NotifyAbsentListeners();
		} catch(CardException e) { NotifyAbsentListeners(); }
	}
	
	protected void NotifyPresentListeners() {
		Notify[] listeners = listenerPresentList.getListeners(Notify.class);
		// Listeners run last-added first, on this thread rather than the Swing event thread.
		for (int i = listeners.length-1; i>=0; --i) {
			listeners[i].doneIt();
		}
	}
		
	protected void NotifyAbsentListeners() {
		Notify[] listeners = listenerAbsentList.getListeners(Notify.class);
		for (int i = listeners.length-1; i>=0; --i) 
			listeners[i].doneIt();
	}

	
	public void AddNotifyCardPresent(Notify listener) {
		listenerPresentList.add(Notify.class, listener);
	}
	
	public void AddNotifyCardAbsent(Notify listener) {
		listenerAbsentList.add(Notify.class, listener);
	}
	public void removeNotifyAbsent(Notify listener) {
		 listenerAbsentList.remove(Notify.class, listener);
	}
	public void removeNotifyPresent(Notify listener) {
		 listenerPresentList.remove(Notify.class, listener);
	}
}
