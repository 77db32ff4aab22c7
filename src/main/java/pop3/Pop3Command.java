/*
 * Pairs a POP3 command word with the reply prefix that signals success; the client sends the word,
 * then checks that the reply line starts with the prefix.
 */
package pop3;

public class Pop3Command {

    // POP command
    String command = null;

    // Success return message
    String successSign = null;

    public Pop3Command() {
        command = null;
        successSign = null;
    }

    /**
     * A null command is never sent, which lets the banner be read alone; a null success sign makes
     * every response check throw.
     */
    public Pop3Command(String command, String successSign) {
        this.command = command;
        this.successSign = successSign;
    }


    public String getCommand()
    {
        return command;
    }
    public String getSuccessSign()
    {
        return successSign;
    }
}
