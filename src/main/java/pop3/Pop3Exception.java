package pop3;

import java.net.ProtocolException;

/**
 * As a ProtocolException, this is also an IOException, so it must be caught before IOException.
 */
public class Pop3Exception extends ProtocolException {

    String message = new String();

    /**
     * Creates a Pop3Exception with the specified detail message.
     * @param	message to put in the Pop3Exception.
     */
    public Pop3Exception(String message) {
        // Kept in its own field. getMessage returns this field, not the superclass detail.
        this.message = message;
    }

    /**
     * Get message string.
     * @return String message string
     */
    public String getMessage() {
        return message;
    }
}
