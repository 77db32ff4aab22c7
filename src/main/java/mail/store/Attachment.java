package mail.store;

public class Attachment {

    String fileName, contentType, encoding, description;

    public Attachment() {
    }
}
