/*
 * Plain holder of four package-visible strings: MIME type, charset, boundary and name.
 */
package mail.store;

public class Attachment {

    String mimeType, charset, boundary, name;

    public Attachment() {
    }
}
