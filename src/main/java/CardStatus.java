import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.swing.event.EventListenerList;

/**
 * Polls the chosen reader on its own thread and tells the present or absent listeners each time a
 * card is inserted or removed.
 */
public class CardStatus extends Thread {
	
	CardTerminal Reader;
	
	protected EventListenerList listenerPresentList = new EventListenerList();
	protected EventListenerList listenerAbsentList = new EventListenerList();
	
	public void run() {
		while(true) {
			System.out.println("i am running");
			try {
				Thread.sleep(100); }
				catch(InterruptedException e) {
				e.printStackTrace();
				}
			
			// Until setReader is called, the loop only sleeps and prints.
			if(Reader != null) {
			try {
				Thread.sleep(100); }
				catch(InterruptedException e) {
				e.printStackTrace();
				}
			System.out.println("Le lecteur est "+Reader.getName());
			// Block until the card state flips, then notify the matching listeners
			try {
				if(Reader.isCardPresent()) NotifyCardAbsent();
				else NotifyCardPresent();
			} catch(CardException e) { e.printStackTrace(); }
			}
		}
	}
	
	public void setReader(CardTerminal reader) {
		Reader = reader;
		System.out.println("Reader has been set to"+reader.getName());
	}
	
	protected void NotifyCardPresent() {
		try {
			System.out.println("Lecteur "+Reader.getName());
			try {
				Thread.sleep(100); }
				catch(InterruptedException e) {
				e.printStackTrace();
				}
			// A timeout of 0 waits with no limit, so this thread stays here until a card is
			// inserted.
			Reader.waitForCardPresent(0);
			System.out.println("J'ai trouvé une carte");
			NotifyPresentListeners();
		} catch(CardException e) { }
	}
	
	protected void NotifyCardAbsent() {
		try {
			// Waits with no limit for the card to be removed. A CardException ends the wait
			// without notifying anyone.
			Reader.waitForCardAbsent(0);
			System.out.println("La carte a été enlevée");

			NotifyAbsentListeners();
		} catch(CardException e) { }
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
