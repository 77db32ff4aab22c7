package app.fault;

public class DirectoryException extends java.lang.Exception
{
    /**
     * Constructs a new DirectoryException with the specified detail message.
     */
    public DirectoryException(String msg)
    {
        // The message goes unchanged to Exception and comes back from getMessage().
        super(msg);
    }
}
