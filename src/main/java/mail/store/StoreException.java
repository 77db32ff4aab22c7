package mail.store;

// Referenced classes of package mail.store:
//            MessagingException

public class StoreException extends MessagingException{

	/**
	 * Adds no state, so it can be caught as any MessagingException.
	 */
	public StoreException() {
		super();
	}

	public StoreException(String excpDesc) {
		super(excpDesc);
	}

}
