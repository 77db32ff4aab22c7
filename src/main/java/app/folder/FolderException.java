package app.folder;

/**
 * FolderException checked exception
 */
public class FolderException extends java.lang.Exception
{
  /**
   * Constructs a new FolderException with the specified detail message.
   */
  public FolderException(String msg)
  {
    // The message goes unchanged to Exception and comes back from getMessage().
    super(msg);
  }
}
