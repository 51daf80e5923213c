import java.util.EventListener;

/**
 * Listener told by CardStatus that a card was inserted or removed.
 */
public interface Notify extends EventListener {
	void doneIt();
}
