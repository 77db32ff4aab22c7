/*
 * Checked exception that can carry a nested exception. getMessage appends the nested exception's
 * toString after its own message. setNestedException walks the chain through MessagingException
 * links and attaches the new exception to the first link that has none.
 */
package mail.store;

public class MessagingException extends Exception {

    private Exception nestedException;

    public MessagingException() {
    }

    public MessagingException(String excpDesc) {
        super(excpDesc);
    }

    public MessagingException(String excpDesc, Exception nestedExcp) {
        super(excpDesc);
        nestedException = nestedExcp;
    }

    public String getMessage() {
        if(nestedException == null)
            return super.getMessage();
        else
            return (new StringBuffer()).append(super.getMessage()).append(";\n  nested exception is: \n\t").append(nestedException.toString()).toString();
    }

    public Exception getNestedException() {
        return nestedException;
    }

    public synchronized boolean setNestedException(Exception inNestedException) {
        Object lastException;
        // Stops at the first link that is not a MessagingException or has no nested exception.
        for(lastException = this; ((lastException instanceof MessagingException) && ((MessagingException)lastException).nestedException != null); lastException = ((MessagingException)lastException).nestedException);
        // If the chain ends in another exception type, such as an IOException under this one,
        // nothing is attached and false is returned.
        if(lastException instanceof MessagingException) {
            ((MessagingException)lastException).nestedException = inNestedException;
            return true;
        } else {
            return false;
        }
    }
}
