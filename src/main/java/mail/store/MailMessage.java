/*
 * Reads and writes mail messages stored as raw files, each with a companion ".hdr" key/value file
 * that indexes it. Opening a path loads an existing ".hdr" or builds one: parseMessage reads the
 * header lines, then parseContent, parseMultipart, parsePart, storeSinglePart or
 * parseUuencodedBody record each body part as a "|name|type|encoding|charset|cid|start|end|"
 * string under a key beginning with "Part". savePlain, saveHtml and writePart later use those byte
 * offsets to seek back into the raw file through the shared reader and decode one part. For
 * composing, the setters fill the header map, body and attachment list, and saveToDir, saveToFile
 * or saveTextMessage write a new file; buildHeaders must run first there because it sets
 * contentType and boundary, which the multipart writing reads.
 */
package mail.store;

import webmail.account.DomainException;
import webmail.account.MailUtils;
import mail.codec.Base64Encoder;
import mail.codec.MessageFileReader;
import mail.codec.MimeCodec;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MailMessage {

    /**
     * Prefix of every header key that holds a part record; nested multipart parts extend it with
     * index and dash, as in "Part1-0", which parseMessage uses to tell top-level parts apart.
     */
    protected final String    PART_PREFIX = "Part";
    protected String          fileName;
    protected String[]        attachments;
    protected String          body;
    protected String          contentType;
    protected String          bodyContentType;
    protected String          boundary;
    /**
     * Fallback charset, used when a part names none or names a Latin-1 or US-ASCII label;
     * writePart overwrites it with the charset of the part it writes.
     */
    protected String          charset           = MailUtils.getDefaultCharset();
    /**
     * Written into the Content-Transfer-Encoding header by buildHeaders; writePart overwrites it
     * with the encoding of the part it decodes.
     */
    protected String          transferEncoding  = "base64";
    /**
     * Every header and body line this class writes ends with the platform separator, so written
     * files differ in line endings between platforms.
     */
    protected final String    lineSeparator     = System.getProperties().getProperty("line.separator");
    /**
     * buildHeaders adds the MIME, Content-Type and blank separator lines only for TYPE_PLAIN;
     * parseMessage stores TYPE_PLAIN as the default X-State.
     */
    protected final int       TYPE_PLAIN        = 1;
    protected final int       TYPE_HTML         = 2;
    /**
     * Holds both the message's header values and the part records; on open it is read from
     * "<path>.hdr", while parsing it is written to that file by save().
     */
    protected MessageFile     header;
    /**
     * Random-access reader over the raw message; parseMultipart, parsePart and parseUuencodedBody
     * all move its shared position, so their call order matters.
     */
    protected MessageFileReader reader;
    /**
     * Taken from the stored header state on open; getAddress compares it with KIND_FROM and
     * KIND_TO.
     */
    protected int             kind;
    protected final int       KIND_FROM         = 1;
    protected final int       KIND_TO           = 2;

    /**
     * Builds an empty in-memory message for composing; no file or reader is attached.
     */
    public MailMessage() {
        initHeader();
    }

    /**
     * Opens a stored message; if "<path>.hdr" is absent, opening also parses the raw file and
     * writes that index.
     */
    public MailMessage(String path) {
        open(path);
    }

    /**
     * Stores one raw header line in hdr. Content-Type is split into separate Content-Type,
     * Charset, Boundary and Name keys; every other header is stored under the matched name after
     * MIME decoding.
     */
    protected void parseHeaderLine(MessageFile hdr, String hdrName, String hdrLine) {
        if (hdrName.toUpperCase().startsWith("CONTENT-TYPE")) {
            Attachment at = new Attachment();
            parseContentType(hdrLine, at);
            // A Content-Type line with nothing before its first ';' still yields a usable type for
            // the text lookups.
            if (at.mimeType == null) {
                at.mimeType = "text/plain";
            }
            hdr.setValue("Content-Type", at.mimeType);

            // Latin-1 and ASCII labels are replaced by the instance charset, so such text is
            // decoded later with the configured default.
            if (at.charset == null || at.charset.equalsIgnoreCase("iso-8859-1")
                    || at.charset.equalsIgnoreCase("8859_1") || at.charset.equalsIgnoreCase("iso8859_1")
                    || at.charset.equalsIgnoreCase("us-ascii")) {
                at.charset = charset;
            }
            hdr.setValue("Charset", MailUtils.getSupportedCharset(at.charset));
            if (at.boundary != null) {
                hdr.setValue("Boundary", at.boundary);
            }
            if (at.name != null) {
                hdr.setValue("Name", at.name);
            }
        } else {
            // Takes everything after the name plus one character, i.e. after the colon; for
            // hdrName "Subject" and line "Subject: Hi" this gives "Hi". The name must be followed
            // directly by the colon.
            String hdrValue = hdrLine.substring(hdrName.length() + 1).trim();
            // If decoding fails, the raw undecoded value is kept.
            try {
                hdrValue = MimeCodec.decodeText(hdrValue);
            } catch (UnsupportedEncodingException e) {
            } catch (StoreException e) {
            } catch (MessagingException e) {
            }
            // Dates are normalised through MailUtils.formatDate before being stored.
            if (hdrName.startsWith("Date")) {
                hdrValue = MailUtils.formatDate(hdrValue);
            }
            hdr.setValue(hdrName, hdrValue);
        }
    }

    /**
     * reader is null for a composed message and stays null when the MessageFileReader constructor
     * fails, hence the check.
     */
    public void close() throws IOException {
        if (reader != null) {
            reader.close();
        }
    }

    /**
     * Returns "application/octet-stream" whatever the file name, so written attachments and
     * uuencoded parts all carry that type.
     */
    protected String guessContentType(String fileName) {
        String type = "application/octet-stream";
        return type;
    }

    /**
     * Releases the reader when the object is collected; a failure is only printed.
     */
    protected void finalize() {
        try {
            close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public String getBcc() {
        return header.findValue("bcc");
    }

    public String getCc() {
        return header.findValue("cc");
    }

    /**
     * Copies bytes [start, end) of the raw file into memory one byte at a time, then wraps them in
     * a decoding stream for the given transfer encoding; for start 100 and end 160 it reads 60
     * bytes. Callers pass a part record's stored end offset as end.
     */
    public InputStream decodePartStream(String encoding, long start, long end) throws IOException, MessagingException {
        reader.seek(start);
        // The span is cast to int, so one part is held in a single array.
        int size = (int) (end - start);
        byte[] bytes = new byte[size];
        int i = 0;
        while (i < size) {
            bytes[i++] = (byte) reader.read();
        }
        InputStream ins = MimeCodec.decode(new ByteArrayInputStream(bytes), encoding);
        return ins;
    }

    /**
     * Builds the header block of an outgoing message from the header map. From, To, optional Cc
     * and Subject are encoded in the "B" form with the instance charset, then X-State, the current
     * Date and X-Mailer follow. For TYPE_HTML the string ends there; the caller writes whatever
     * comes next.
     */
    protected String buildHeaders(int contentKind) {
        String headers = new String();

        try {
            String encodePrint = "B";
            headers = new StringBuffer("From: ").append(MimeCodec.encodeText(getFrom(), charset, encodePrint))
                    .append(lineSeparator).toString();
            headers = new StringBuffer(String.valueOf(headers)).append("To: ")
                    .append(MimeCodec.encodeText(getRecipient("to"), charset, encodePrint)).append(lineSeparator).toString();
            if (getRecipient("cc") != null) {
                headers = new StringBuffer(String.valueOf(headers)).append("Cc: ")
                        .append(MimeCodec.encodeText(getRecipient("cc"), charset, encodePrint)).append(lineSeparator).toString();
            }
            headers = new StringBuffer(String.valueOf(headers)).append("Subject: ")
                    .append(MimeCodec.encodeText(getSubject(), charset, encodePrint)).append(lineSeparator).toString();
        } catch (UnsupportedEncodingException e) {
        }

        // X-State is written with TYPE_HTML's value whatever contentKind is.
        headers = new StringBuffer(String.valueOf(headers)).append("X-State: ").append(String.valueOf(this.TYPE_HTML))
                .append(lineSeparator).toString();
        Date today = new Date();
        // The US locale keeps day and month names in English, the form mail Date headers use.
        String todayDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).format(today);
        headers = new StringBuffer(String.valueOf(headers)).append("Date: ").append(todayDate).append(lineSeparator)
                .toString();

        headers = new StringBuffer(String.valueOf(headers)).append("X-Mailer: Acme Mailer l-1.0b")
                .append(lineSeparator).toString();

        if (contentKind == this.TYPE_PLAIN) {
            String contentTypeLine;
            // Only a non-empty attachment list makes the message multipart; this choice is stored
            // in contentType, which saveToDir and saveToFile test afterwards.
            if (attachments != null && attachments.length > 0) {
                headers = new StringBuffer(String.valueOf(headers)).append("MIME-Version: 1.0").append(lineSeparator)
                        .toString();
                contentType = "multipart/mixed";
                // The boundary gets a random suffix: 10000 * (1 + Math.random()) truncates to
                // 10000..19999, so a random value of 0.25 gives "..._12500_==".
                boundary = "----==_acme_webmail_part_";
                boundary = new StringBuffer(String.valueOf(boundary))
                        .append(String.valueOf((int) (10000 * (1 + Math.random())))).append("_==").toString();
                contentTypeLine = new StringBuffer("boundary=\"").append(boundary).append("\"").toString();
            } else {
                // Without attachments, the type set by setBody is used and the charset becomes the
                // parameter.
                contentType = bodyContentType;
                contentTypeLine = new StringBuffer("charset=\"").append(charset).append("\"").toString();
            }

            // The Content-Type value is folded: "; ", a line break, a tab, then the boundary or
            // charset parameter.
            headers = new StringBuffer(String.valueOf(headers)).append("Content-Type: ").append(contentType)
                    .append("; ").append(lineSeparator).append("\t").append(contentTypeLine).append(lineSeparator)
                    .toString();

            headers = new StringBuffer(String.valueOf(headers)).append("Content-Transfer-Encoding: ")
                    .append(transferEncoding).append(lineSeparator).toString();

            // The empty line ends the header block, so the body written next is not read as
            // headers.
            headers = new StringBuffer(String.valueOf(headers)).append(lineSeparator).toString();
        }
        return headers;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Falls back to the Sender header when no From was stored.
     */
    public String getFrom() {
        String fr = header.findValue("From");
        if (fr == null) {
            fr = header.findValue("Sender");
        }
        return fr;
    }

    public MessageFile getHeader() {
        return header;
    }

    /**
     * Returns the value of "keyword=" in a header line, or null when absent. The value runs to the
     * next ';' or the line end; a quoted value loses its first and last characters. For
     * `Content-Type: text/plain; charset="utf-8"` and keyword "charset" it returns utf-8. The
     * match is case-sensitive and also hits the keyword inside a longer one, as "name=" inside
     * "filename=".
     */
    protected String getParameter(String str, String keyword) {
        int from = str.indexOf(new StringBuffer(String.valueOf(keyword)).append("=").toString());
        if (from != -1) {
            int to = str.indexOf(";", from);
            if (to == -1) {
                to = str.length();
            }

            String strValue;
            if (str.charAt(from + keyword.length() + 1) == '\"') {
                strValue = str.substring(from + keyword.length() + 2, to - 1);
            } else {
                strValue = str.substring(from + keyword.length() + 1, to);
            }

            // A value that fails MIME decoding is returned as found.
            try {
                strValue = MimeCodec.decodeText(strValue);
            } catch (UnsupportedEncodingException e) {
            } catch (StoreException e) {
            } catch (MessagingException e) {
            }
            return strValue;
        }
        return null;
    }

    /**
     * Writes the message's HTML body to "<dir><basename>.html" and returns that file name, or null
     * when the message has no HTML body. dir is joined without a separator, so it must end with
     * one. An existing file is returned as is without rewriting. Any failure, including a missing
     * IsHtml key, is rethrown as a DomainException prefixed "getHtmlContent:".
     */
    public String saveHtml(String dir) throws DomainException {
        try {
            int total;
            String hdrname;
            String isHtml = header.findValue("IsHtml");
            String charsetForEncode = new String();

            if (isHtml == null) {
                throw new DomainException(new StringBuffer("filename[").append(fileName).append("].hdr.IsHtml is null")
                        .toString());
            }

            if (isHtml.equalsIgnoreCase("Y")) {
                // The basename is the raw file's name after its last path separator.
                String htmlFileName = fileName.substring(fileName.lastIndexOf(File.separatorChar) + 1);

                File f = new File(new StringBuffer(String.valueOf(dir)).append(htmlFileName).append(".html")
                        .toString());
                if (f.exists()) {
                    return new StringBuffer(String.valueOf(htmlFileName)).append(".html").toString();
                }

                String htmlContent = getTextContent("html");

                // Takes the charset of the first unnamed HTML part; it is used both to write the
                // file and to convert the inline names put into the HTML.
                total = header.size();
                for (int i = 0; i < total; i++) {
                    hdrname = header.getKeyAt(i);
                    if (hdrname.startsWith(PART_PREFIX)) {
                        String contentType = header.getAttachmentType(hdrname);
                        if (header.getAttachmentName(hdrname) == null && contentType.indexOf("html") != -1) {
                            charsetForEncode = header.getAttachmentCharset(hdrname);
                            break;
                        }
                    }
                }

                String contentType = header.findValue("Content-Type");
                // Inline parts exist only in multipart messages, so single-part HTML skips the
                // content-id pass.
                if (contentType.startsWith("multipart/")) {
                    String cid;
                    String name;

                    for (int i = 0; i < total; i++) {
                        hdrname = header.getKeyAt(i);
                        if (hdrname.startsWith(PART_PREFIX)) {
                            name = header.getAttachmentName(hdrname);
                            cid = header.getAttachmentContentId(hdrname);
                            // Only parts that have both a name and a content id can be inline
                            // images.
                            if (name != null && cid != null) {
                                byte[] nameBytes = name.getBytes();
                                String decodedName = new String(nameBytes);
                                String realName = new StringBuffer(String.valueOf(htmlFileName)).append("_")
                                        .append(decodedName).toString();

                                // inline parts referenced by cid: are saved next to the html file
                                if (htmlContent.indexOf(new StringBuffer("cid:").append(cid).toString()) != -1) {
                                    // Replaces "cid:<id>" with "<basename>_<name>" and writes the
                                    // decoded part beside the HTML under that name; for basename
                                    // "m1", name "logo.png" and id "abc", "cid:abc" becomes
                                    // "m1_logo.png".
                                    htmlContent = MailUtils.replaceAll(htmlContent, new StringBuffer("cid:")
                                            .append(cid).toString(), new String(realName.getBytes(), charsetForEncode));
                                    InputStream ins_cid = decodePartStream(header.getAttachmentEncoding(hdrname),
                                            header.getAttachmentStart(hdrname), header.getAttachmentLength(hdrname));
                                    FileOutputStream fos = new FileOutputStream(new StringBuffer(String.valueOf(dir))
                                            .append(realName).toString(), false);

                                    int count;
                                    int bufSize = 4096;
                                    byte[] buf = new byte[bufSize];
                                    while ((count = ins_cid.read(buf, 0, bufSize)) != -1) {
                                        fos.write(buf, 0, count);
                                    }
                                    ins_cid.close();
                                    fos.close();
                                }

                            }
                        }
                    }
                }

                // comment out any <base> tag
                StringBuffer sb = new StringBuffer(htmlContent.toLowerCase());
                int basePos;
                int endPos;
                // Positions come from the lowercased copy and are applied to the original text;
                // only the first <base tag is handled.
                if ((basePos = sb.toString().indexOf("<base ")) != -1) {
                    endPos = sb.toString().indexOf('>', basePos);
                    // After "<!--" is inserted at basePos, the '>' has moved four places, so "-->"
                    // goes at endPos + 5, just past it; "<base href=x>" at 0 with '>' at 12
                    // becomes "<!--<base href=x>-->".
                    htmlContent = new StringBuffer(htmlContent).insert(basePos, "<!--")
                            .insert(endPos + "<!--".length() + 1, "-->").toString();
                }

                FileOutputStream fos = new FileOutputStream(new StringBuffer(String.valueOf(dir)).append(htmlFileName)
                        .append(".html").toString(), false);
                // The file is written in the charset found in the part scan above.
                OutputStreamWriter output = new OutputStreamWriter(fos, charsetForEncode);
                char[] c = htmlContent.toCharArray();
                output.write(c, 0, c.length);
                output.close();
                fos.close();
                return new StringBuffer(String.valueOf(htmlFileName)).append(".html").toString();
            } else {
                return null;
            }
        } catch (Exception e) {
            throw new DomainException(new StringBuffer("getHtmlContent:").append(e.toString()).toString());
        }
    }

    /**
     * Returns the sender for KIND_FROM, the To value for KIND_TO, and null for any other kind,
     * including the zero of a composed message.
     */
    public String getAddress() {
        String address = null;
        switch (kind) {
        case KIND_FROM:
            address = getFrom();
            break;
        case KIND_TO:
            address = getTo();
            break;
        default:
            break;
        }
        return address;
    }

    /**
     * Writes the plain-text body to "<dir><basename>.txt" and returns that name, or null when
     * IsPlain is not "Y". An existing file is reused, and failures are rethrown prefixed
     * "getPlainContent:". The file is written in the instance charset, not the part's.
     */
    public String savePlain(String dir) throws DomainException {
        try {
            String isPlain = header.findValue("IsPlain");

            if (isPlain == null) {
                throw new DomainException(new StringBuffer("filename[").append(fileName).append("].hdr.IsPlain is null")
                        .toString());
            }

            if (isPlain.equalsIgnoreCase("Y")) {
                String plainFileName = fileName.substring(fileName.lastIndexOf(File.separatorChar) + 1);

                File f = new File(new StringBuffer(String.valueOf(dir)).append(plainFileName).append(".txt").toString());
                if (f.exists()) {
                    return new StringBuffer(String.valueOf(plainFileName)).append(".txt").toString();
                }

                // The text is read before the file is made, so a failure leaves no empty .txt behind.
                String textContent = getTextContent("plain");
                char c[] = textContent.toCharArray();
                FileOutputStream fos = new FileOutputStream(new StringBuffer(String.valueOf(dir)).append(plainFileName)
                        .append(".txt").toString(), false);
                OutputStreamWriter output = new OutputStreamWriter(fos, charset);

                output.write(c, 0, c.length);
                output.close();
                fos.close();
                return new StringBuffer(String.valueOf(plainFileName)).append(".txt").toString();
            } else {
                return null;
            }
        } catch (Exception e) {
            throw new DomainException(new StringBuffer("getPlainContent:").append(e.toString()).toString());
        }
    }

    /**
     * Accepts to, cc or bcc in any case; any other type gives null.
     */
    public String getRecipient(String recipientType) {
        String recipient = null;
        if (recipientType.equalsIgnoreCase("to")) {
            recipient = header.findValue("to");
        } else if (recipientType.equalsIgnoreCase("cc")) {
            recipient = header.findValue("cc");
        } else if (recipientType.equalsIgnoreCase("bcc")) {
            recipient = header.findValue("bcc");
        }
        return recipient;
    }

    public int getSize() {
        // A missing or non-numeric size value makes Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(header.findValue("size"));
    }

    public String getSubject() {
        return header.findValue("subject");
    }

    /**
     * Returns the decoded text of the first unnamed part whose type contains the given word in any
     * case, so "plain" matches "text/plain"; returns null if no part matches. Parts are tried in
     * header key order, nested ones included. buffer collects a trail of the parts seen, which
     * goes into the exception message on failure.
     */
    protected String getTextContent(String contentType) throws IOException, MessagingException, DomainException {
        String encoding, charset, p_name, contentName;
        int sp, ep, total, count;
        String content;
        total = header.size();
        String buffer = new String(new StringBuffer("getTextContent:").append(contentType).toString());
        contentType = contentType.toUpperCase();

        try {
            for (int i = 0; i < total; i++) {
                p_name = header.getKeyAt(i);
                if (p_name.startsWith(PART_PREFIX)) {
                    contentName = header.getAttachmentType(p_name);
                    String name = header.getAttachmentName(p_name);
                    buffer = new StringBuffer(String.valueOf(buffer)).append("type=").append(contentName)
                            .append(", name=").append(name).append(".<br>").toString();
                    if (name == null && contentName.toUpperCase().indexOf(contentType) != -1) {
                        charset = header.getAttachmentCharset(p_name);
                        encoding = header.getAttachmentEncoding(p_name);
                        sp = header.getAttachmentStart(p_name);
                        ep = header.getAttachmentLength(p_name);

                        buffer = new StringBuffer(String.valueOf(buffer)).append("keyName=").append(p_name).toString();
                        buffer = new StringBuffer(String.valueOf(buffer)).append("charset=").append(charset)
                                .toString();
                        buffer = new StringBuffer(String.valueOf(buffer)).append("encoding=").append(encoding)
                                .toString();
                        buffer = new StringBuffer(String.valueOf(buffer)).append("sp=").append(String.valueOf(sp))
                                .toString();
                        buffer = new StringBuffer(String.valueOf(buffer)).append("ep=").append(String.valueOf(ep))
                                .toString();
                        InputStream decoded_is = decodePartStream(encoding, sp, ep);

                        content = new String();
                        byte[] buf = new byte[4096];
                        while ((count = decoded_is.read(buf, 0, 4096)) != -1) {
                            // Each byte becomes one ISO-8859-1 character, so the bytes survive
                            // unchanged until they are re-decoded below.
                            String temp = new String(buf, 0, count, "iso-8859-1");
                            content = new StringBuffer(String.valueOf(content)).append(temp).toString();
                        }

                        String decodeContent = new String();
                        try {
                            // Re-creates the original bytes and decodes them with the part's own
                            // charset; an unsupported part charset falls back to the instance
                            // charset.
                            decodeContent = new String(content.getBytes("iso-8859-1"), charset);
                        } catch (UnsupportedEncodingException e) {
                            decodeContent = new String(content.getBytes("iso-8859-1"), this.charset);
                        }
                        return decodeContent;
                    }
                }
            }
            return null;
        } catch (Exception e) {
            throw new DomainException(new StringBuffer(String.valueOf(buffer)).append(e.toString()).toString());
        }
    }

    public String getTo() {
        return header.findValue("to");
    }

    protected void initHeader() {
        header = new MessageFile();
    }

    /**
     * Loads the index and stored state when "<path>.hdr" exists; otherwise header stays unset
     * until openReader's parseHeader call builds it.
     */
    protected void open(String path) {
        fileName = path;
        if (new File(new StringBuffer(String.valueOf(path)).append(".hdr").toString()).exists()) {
            header = new MessageFile(new StringBuffer(String.valueOf(path)).append(".hdr").toString());
            kind = header.getState();

        }
        // The reader must exist before parsing, which openReader does in that order.
        openReader();
    }

    /**
     * Writes the .hdr of a message that has none; an existing one, with its HasRead, is kept.
     */
    public void parseHeader() throws IOException {
        if (!new File(new StringBuffer(String.valueOf(fileName)).append(".hdr").toString()).exists()) {
            // parseMessage reads the raw file through reader from its current position, so this
            // runs right after the reader is opened.
            parseMessage();
        }
    }

    /**
     * Makes a random name in 10000..19999; Math.random() of 0.5 gives "acme_mailer_15000.eml".
     * There are only 10000 possible names.
     */
    protected String generateFileName() {
        return new StringBuffer("acme_mailer_").append(
                String.valueOf((int) (10000 * (1 + Math.random())))).append(".eml").toString();
    }

    protected void openReader() {
        try {
            reader = new MessageFileReader(fileName);
            // An IOException here is printed and not rethrown, so the object may be left without a
            // reader or a header.
            parseHeader();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the parts of one multipart level until the line "--<boundary>--" or end of file,
     * storing a record per leaf part under p_NamePrefix plus a running index. A nested multipart
     * recurses with the prefix extended by "<idx>-" and counts as one entry here. Returns the
     * number of entries at this level.
     */
    protected int parseMultipart(String p_NamePrefix, String boundary, long sp) throws IOException {
        String line;
        int idx = 0;
        boolean isEnd = false;
        boolean keepPartStart = false;
        Attachment at;
        int ep = 0;

        while (true) {
            // ep marks where the current part's header block began. After a Content-Disposition or
            // Content-Transfer-Encoding line it is held, so a part whose Content-Type comes later
            // is still parsed from its first header line.
            if (keepPartStart == false) {
                ep = (int) reader.getPosition();
            }

            // A null line before end of file is skipped and reading goes on; at end of file the
            // level ends.
            while (true) {
                line = reader.readLine();
                if (line == null) {
                    if (reader.isEof()) {
                        isEnd = true;
                        break;
                    }
                } else {
                    break;
                }
            }

            if (isEnd) {
                break;
            }

            if (line.toUpperCase().startsWith("CONTENT-TYPE:")) {
                // Joins continuation lines while the line ends with ';', e.g. "Content-Type:
                // text/plain;" followed by "charset=utf-8".
                while (line.trim().endsWith(";")) {
                    line = new StringBuffer(String.valueOf(line)).append(reader.readLine()).toString();
                }

                at = new Attachment();
                parseContentType(line, at);

                // The nested call consumes lines up to and including its own closing boundary
                // before this level continues.
                if (at.mimeType.startsWith("multipart/")) {
                    parseMultipart(
                            new StringBuffer(String.valueOf(p_NamePrefix)).append(String.valueOf(idx)).append("-")
                                    .toString(), at.boundary, ep);
                    idx++;
                    continue;
                } else {
                    // parsePart re-reads from ep, so it sees every header of the part, and leaves
                    // the reader just before the boundary line that follows the body.
                    PartRecord pr = parsePart(boundary, ep);
                    String p_name = new StringBuffer(String.valueOf(p_NamePrefix)).append(String.valueOf(idx))
                            .toString();
                    String value = new String();

                    // record layout: |name|type|encoding|charset|cid|start|end|
                    String name = pr.fileName;
                    // A Content-Disposition filename takes precedence over a Content-Type name.
                    if (name == null) {
                        name = pr.attachment.name;
                    }
                    if (name != null) {
                        // The stored record looks like
                        // "|report.pdf|application/pdf|base64|utf-8||1200|5400|"; empty fields
                        // keep their delimiters so positions stay fixed.
                        value = new StringBuffer("|").append(MailUtils.sanitizeFileName(name)).append("|").toString();
                    } else {
                        value = "||";
                    }

                    if (pr.attachment.mimeType != null) {
                        value = new StringBuffer(String.valueOf(value)).append(pr.attachment.mimeType).append("|")
                                .toString();
                    } else {
                        value = new StringBuffer(String.valueOf(value)).append("|").toString();
                    }

                    if (pr.encoding != null) {
                        value = new StringBuffer(String.valueOf(value)).append(pr.encoding).append("|").toString();
                    } else {
                        // A part without a transfer encoding is recorded as 8bit, which decodes as
                        // raw bytes.
                        value = new StringBuffer(String.valueOf(value)).append("8bit|").toString();
                    }

                    if (pr.attachment.charset != null) {
                        value = new StringBuffer(String.valueOf(value)).append(pr.attachment.charset).append("|")
                                .toString();
                    } else {
                        value = new StringBuffer(String.valueOf(value)).append(charset).append("|").toString();
                    }

                    if (pr.contentId != null) {
                        value = new StringBuffer(String.valueOf(value)).append(pr.contentId).append("|").toString();
                    } else {
                        value = new StringBuffer(String.valueOf(value)).append("|").toString();
                    }

                    value = new StringBuffer(String.valueOf(value)).append(String.valueOf(pr.start)).append("|")
                            .toString();
                    value = new StringBuffer(String.valueOf(value)).append(String.valueOf(pr.end)).append("|")
                            .toString();

                    // header.setValue here is what lets getAttachment* calls later resolve this
                    // key.
                    header.setValue(p_name, value);
                    idx++;
                    keepPartStart = false;
                    continue;
                }
            } else if (line.toUpperCase().startsWith("CONTENT-DISPOSITION:")) {
                keepPartStart = true;
                continue;
            } else if (line.toUpperCase().startsWith("CONTENT-TRANSFER-ENCODING:")) {
                keepPartStart = true;
                continue;
            }

            // Only the closing boundary ends the level; a plain "--<boundary>" line is passed over
            // and the next header block starts after it.
            if (line.startsWith(new StringBuffer("--").append(boundary).append("--").toString())) {
                break;
            }
        }
        return idx;
    }

    protected void parseContent(long sp) throws IOException {
        String bodybd;
        String content_type = header.findValue("Content-Type");
        if (content_type != null) {
            bodybd = header.findValue("Boundary");
            if (content_type.toUpperCase().startsWith("MULTIPART/")) {
                long pointer = reader.getPosition();
                // TotalPart counts only top-level entries, so a nested multipart adds one.
                int totalPart = parseMultipart("Part", bodybd, pointer);
                header.setValue("TotalPart", String.valueOf(totalPart));
            } else if (!content_type.toUpperCase().startsWith("MESSAGE/")) {
                storeSinglePart(sp);
                header.setValue("TotalPart", "1");
            }
        } else {
            // Without a Content-Type, the body is scanned for uuencoded attachments.
            parseUuencodedBody();
        }
    }

    /**
     * Fills at from a full Content-Type line. Also writes the resolved charset to the header's
     * Charset key, so each part parsed overwrites that message-level value.
     */
    protected void parseContentType(String content_type, Attachment at) {
        int ep = content_type.indexOf(";");
        if (ep == -1) {
            ep = content_type.length();
        }
        // Skips "Content-Type" and two more characters, the colon and a single space;
        // "Content-Type: text/html; charset=utf-8" gives "text/html".
        at.mimeType = content_type.substring(new String("Content-Type").length() + 2, ep);
        at.charset = getParameter(content_type, "charset");

        if (at.charset == null || at.charset.equalsIgnoreCase("iso-8859-1")
                || at.charset.equalsIgnoreCase("8859_1") || at.charset.equalsIgnoreCase("iso8859_1")
                || at.charset.equalsIgnoreCase("us-ascii")) {
            at.charset = charset;
        }
        at.charset = MailUtils.getSupportedCharset(at.charset);
        header.setValue("Charset", at.charset);

        at.boundary = getParameter(content_type, "boundary");
        // An encoded name is decoded; if decoding fails, the raw text is kept.
        String desc = getParameter(content_type, "name");
        try {
            desc = MimeCodec.decodeWord(desc);
        } catch (UnsupportedEncodingException e) {
        } catch (MessagingException e) {
        }
        at.name = desc;
    }

    /**
     * Records a non-multipart body as the single entry "Part0", reusing the message-level Name,
     * Content-Type, Content-Transfer-Encoding and Charset values. It spans from offset to the
     * file's end, e.g. "||text/plain|7bit|utf-8||812|2040|".
     */
    protected void storeSinglePart(long offset) throws IOException {
        String p_name = "Part0";
        String value = new String();
        String name = header.findValue("Name");
        try {
            if (name != null) {
                name = MimeCodec.decodeWord(name);
            }
        } catch (UnsupportedEncodingException e) {
        } catch (MessagingException e) {
        }

        if (name != null) {
            value = new StringBuffer("|").append(name).append("|").toString();
        } else {
            value = "||";
        }

        String val = header.findValue("Content-Type");
        if (val != null) {
            value = new StringBuffer(String.valueOf(value)).append(val).append("|").toString();
        } else {
            value = new StringBuffer(String.valueOf(value)).append("|").toString();
        }

        val = header.findValue("Content-Transfer-Encoding");
        if (val != null) {
            value = new StringBuffer(String.valueOf(value)).append(val).append("|").toString();
        } else {
            value = new StringBuffer(String.valueOf(value)).append("8bit|").toString();
        }

        val = header.findValue("Charset");
        if (val != null) {
            value = new StringBuffer(String.valueOf(value)).append(MailUtils.getSupportedCharset(val)).append("|")
                    .toString();
        } else {
            value = new StringBuffer(String.valueOf(value)).append("|").toString();
        }

        // The content-id field is left empty for a single part.
        value = new StringBuffer(String.valueOf(value)).append("|").toString();
        value = new StringBuffer(String.valueOf(value)).append(String.valueOf(offset)).append("|").toString();
        value = new StringBuffer(String.valueOf(value)).append(String.valueOf(reader.length())).append("|").toString();

        header.setValue(p_name, value);
    }


    /**
     * Reads one part starting at startPos: its header lines up to the first null line, then its
     * body up to the next "--<boundary>" line. Returns the headers and the body's byte range, and
     * leaves the reader positioned for parseMultipart to re-read that boundary line.
     */
    protected PartRecord parsePart(String boundary, long startPos) throws IOException {
        int lastPartLen, ep;
        int ep_part = (int) startPos;
        String line = null;

        PartRecord part = new PartRecord();
        part.attachment = new Attachment();

        reader.seek(startPos);
        do {
            ep = (int) reader.getPosition();
            line = reader.readLine();
            // The first null from readLine ends the header block and the do-while exits.
            if (line == null) {
                continue;
            }
            if (line.toUpperCase().startsWith("CONTENT-TYPE")) {
                while (line.trim().endsWith(";")) {
                    line = new StringBuffer(String.valueOf(line)).append(reader.readLine()).toString();
                }
                parseContentType(line, part.attachment);
            } else if (line.toUpperCase().startsWith("CONTENT-TRANSFER-ENCODING")) {
                while (line.trim().endsWith(";")) {
                    line = new StringBuffer(String.valueOf(line)).append(reader.readLine()).toString();
                }
                // Skips "Content-Transfer-Encoding" and two more characters (colon and a single
                // space) to keep the value.
                part.encoding = line.substring(new String("Content-Transfer-Encoding").length() + 2);
            } else if (line.toUpperCase().startsWith("CONTENT-DISPOSITION")) {
                while (line.trim().endsWith(";")) {
                    line = new StringBuffer(String.valueOf(line)).append(reader.readLine()).toString();
                }
                part.fileName = getParameter(line, "filename");
            } else if (line.toUpperCase().startsWith("CONTENT-ID")) {
                // Skips "Content-ID: <" and drops the last character, so "Content-ID: <img1@x>"
                // stores "img1@x", the form saveHtml matches after "cid:".
                part.contentId = line.substring(new String("Content-ID").length() + 3, line.length() - 1);
            }
            continue;
        } while (line != null);

        // The body starts right after the blank line that ended the headers.
        long sep = reader.getPosition();

        // skip the part body up to the next boundary line
        while ((line = reader.readLine()) == null && !reader.isEof()
                || !reader.isEof() && !line.startsWith(new StringBuffer("--").append(boundary).toString())) {
        }
        lastPartLen = 0;
        if (line != null) {
            lastPartLen = line.length();
        }

        long eep = reader.getPosition();
        // The end excludes the boundary line and two line endings; with the reader at 2000 after
        // "--abc" and two-byte endings, the end is 2000 - 5 - 4 = 1991.
        eep = eep - lastPartLen - 2 * reader.getLineEndLength();

        part.start = (int) sep;
        part.end = (int) eep;

        // Seeking back to the body end makes the caller read the line break and then the boundary
        // line itself, so a closing "--<boundary>--" is still seen.
        reader.seek(eep);
        return part;
    }

    /**
     * Builds and saves the ".hdr" index for the raw file. Reads header lines up to the first null
     * line, keeps those starting with one of the listed names, parses the body, then marks the
     * message unread and unreplied and records IsPlain, IsHtml and AttachCount.
     */
    protected void parseMessage() throws IOException {
        String[] hdrs = { "From", "To", "Date", "Subject", "Cc", "Reply-To", "Received", "Content-Type", "MIME-Version",
                "Content-Transfer-Encoding", "Sender", "X-Priority", "X-State" };
        int hdrLength = hdrs.length;
        header = new MessageFile();
        header.openOutput(new StringBuffer(String.valueOf(fileName)).append(".hdr").toString());
        header.setValue("MessageName", fileName.substring(fileName.lastIndexOf(File.separatorChar) + 1));
        header.setValue("Size", String.valueOf(reader.length()));

        try {
            String line = reader.readLine();
            while (line != null) {
                for (int i = 0; i < hdrLength; i++) {
                    String hdr = hdrs[i];
                    // Matching is by case-insensitive prefix and the first listed name wins;
                    // header lines not starting with a listed name are dropped.
                    if (line.toUpperCase().startsWith(hdr.toUpperCase())) {
                        while (line.trim().endsWith(";")) {
                            line = new StringBuffer(String.valueOf(line)).append(reader.readLine()).toString();
                        }
                        parseHeaderLine(header, hdr, line);
                        break;
                    }
                }
                line = reader.readLine();
            }

            // A message without a Date header gets the current time.
            if (header.findValue("Date") == null) {
                String date = new Date().toString();
                header.setValue("Date", date);
            }

            if (header.findValue("X-State") == null) {
                header.setValue("X-State", String.valueOf(this.TYPE_PLAIN));
            }

            long ep = reader.getPosition();
            parseContent(ep);

        } catch (Exception e) {
            e.printStackTrace();
            String err = new StringBuffer("[").append(fileName).append("] parse ERROR!").toString();
            header.setValue("Error", "Y");
            header.setValue("AttachCount", "0");
            header.setValue("HasRead", "N");
            header.setValue("HasReplied", "N");
            header.save();
            return;
        }

        int cntPart = 0;
        int totalPart = header.size();
        header.setValue("IsPlain", "N");
        header.setValue("IsHtml", "N");

        for (int i = 0; i < totalPart; i++) {
            String hdrname = header.getKeyAt(i);
            if (hdrname.startsWith(PART_PREFIX)) {
                String value = header.getAttachmentName(hdrname);
                String mediatype = header.getAttachmentType(hdrname);
                String cid = header.getAttachmentContentId(hdrname);
                // A top-level part with a name and no content id counts as an attachment; other
                // parts set IsHtml or IsPlain by subtype. For Part0 text/plain unnamed, Part1
                // "a.pdf" and Part1-0 inline with an id, this gives IsPlain=Y and AttachCount 1.
                if (hdrname.indexOf("-") == -1 && value != null && cid == null) {
                    cntPart++;
                } else if (mediatype.toUpperCase().endsWith("HTML")) {
                    header.setValue("IsHtml", "Y");
                } else if (mediatype.toUpperCase().endsWith("PLAIN")) {
                    header.setValue("IsPlain", "Y");
                }
            }
        }
        header.setValue("AttachCount", String.valueOf(cntPart));
        header.setValue("HasRead", "N");
        header.setValue("HasReplied", "N");
        header.save();
    }

    /**
     * Splits a body with no Content-Type: text before the first uuencode begin line becomes Part0
     * text/plain, and each begin..."end" block becomes a further part with encoding "uuencode".
     */
    protected void parseUuencodedBody() throws IOException {
        String line = new String();
        int ep, sp = (int) reader.getPosition();
        String p_name, val;
        int lastPartLen;
        int index = 0;

        // Leading null lines are skipped.
        while (!reader.isEof() && (line = reader.readLine()) == null) {
            if (reader.isEof()) {
                break;
            } else {
                continue;
            }
        }

        while (!reader.isEof() && (line == null || !MailUtils.isUuencodeBegin(line))) {
            line = reader.readLine();
        }

        lastPartLen = 0;
        if (line != null && MailUtils.isUuencodeBegin(line)) {
            lastPartLen = line.length();
        }
        ep = (int) reader.getPosition();
        // Part0 ends where the first begin line starts; when no begin line exists, it runs to the
        // end of the file less one line ending, and the loop below does not run.
        ep = ep - lastPartLen - reader.getLineEndLength();
        p_name = new StringBuffer(PART_PREFIX).append(String.valueOf(index)).toString();
        val = new StringBuffer("||text/plain|8bit|").append(charset).append("||").append(sp).append("|").append(ep)
                .append("|").toString();
        header.setValue(p_name, val);

        while (!reader.isEof()) {
            String filename = new String();
            // The attachment starts at its begin line, so the decoder sees the begin and end lines
            // too.
            sp = (int) reader.getPosition() - line.length() - reader.getLineEndLength();
            // Skips the first ten characters, the width of a begin line with a three-digit mode
            // such as "begin 644 ", leaving the file name.
            filename = new String(line.substring(10).getBytes("iso-8859-1"));

            while (!reader.isEof() && !line.equals("end")) {
                line = reader.readLine();
            }
            ep = (int) reader.getPosition();

            p_name = new StringBuffer(PART_PREFIX).append(String.valueOf(++index)).toString();
            val = new StringBuffer("|").append(filename).append("|").toString();
            val = new StringBuffer(String.valueOf(val)).append(guessContentType(filename)).append("|").toString();
            val = new StringBuffer(String.valueOf(val)).append("uuencode|").toString();
            val = new StringBuffer(String.valueOf(val)).append(charset).append("|").toString();
            val = new StringBuffer(String.valueOf(val)).append("|").toString();
            val = new StringBuffer(String.valueOf(val)).append(sp).append("|").toString();
            val = new StringBuffer(String.valueOf(val)).append(ep).append("|").toString();

            header.setValue(p_name, val);

            while (!reader.isEof() && (line == null || !MailUtils.isUuencodeBegin(line))) {
                line = reader.readLine();
            }
            if (reader.isEof()) {
                break;
            }
        }
        // TotalPart counts the text part plus each uuencoded block.
        header.setValue("TotalPart", String.valueOf(index + 1));
        header.setValue("AttachCount", String.valueOf(index - 1));
    }

    /**
     * Writes the composed message to a new random file name in dir and returns that name. The name
     * also replaces fileName. With attachments it writes a multipart body: preamble, the body text
     * as a base64 part, one base64 part per attachment, and the closing boundary.
     */
    public String saveToDir(String dir) throws IOException {
        fileName = generateFileName();

        char fileSep = File.separatorChar;
        FileOutputStream fout = new FileOutputStream(new StringBuffer(String.valueOf(dir)).append(fileSep)
                .append(fileName).toString());

        // buildHeaders must come first: it sets contentType and boundary, which the branch below
        // reads.
        String buf = buildHeaders(TYPE_PLAIN);
        fout.write(buf.getBytes());

        if (!contentType.toUpperCase().startsWith("TEXT/")) {
            int chunck = 1024 * 3;
            byte[] buffer = new byte[chunck];
            byte[] bufferTail;
            int length = 0;

            buf = new String();
            buf =
                    new StringBuffer(String.valueOf(buf)).append("This is a multi-part message in MIME format.").append(
                            lineSeparator).append(lineSeparator).toString();
            fout.write(buf.getBytes());

            buf = new StringBuffer("--").append(boundary).append(lineSeparator).toString();
            buf =
                    new StringBuffer(String.valueOf(buf)).append("Content-Type: ").append(bodyContentType).append(
                            "; charset=\"").append(charset).append("\"").append(lineSeparator).toString();
            buf =
                    new StringBuffer(String.valueOf(buf)).append("Content-Transfer-Encoding: base64").append(
                            lineSeparator).toString();
            buf = new StringBuffer(String.valueOf(buf)).append(lineSeparator).toString();
            fout.write(buf.getBytes());

            // The body is encoded with the same charset its part header declares.
            byte[] src = body.getBytes(charset);
            length = writeBase64Lines(fout, src, 1);
            buf = new StringBuffer(String.valueOf(lineSeparator)).append(lineSeparator).toString();
            fout.write(buf.getBytes());

            // The attachment list is processed up to its first null entry.
            for (int i = 0; i < attachments.length && attachments[i] != null; i++) {
                String attachName = attachments[i].substring(attachments[i].lastIndexOf(fileSep) + 1);
                buf = new StringBuffer("--").append(boundary).append(lineSeparator).toString();
                buf =
                        new StringBuffer(String.valueOf(buf)).append("Content-Type: ").append(
                                guessContentType(attachments[i])).append("; name=\"").append(
                                MimeCodec.encodeText(attachName, charset, "B")).append("\"").append(lineSeparator)
                                .toString();
                buf =
                        new StringBuffer(String.valueOf(buf))
                                .append("Content-Transfer-Encoding: base64").append(lineSeparator).toString();
                buf =
                        new StringBuffer(String.valueOf(buf)).append("Content-Disposition: attachment; filename=\"")
                                .append(MimeCodec.encodeText(attachName, charset, "B")).append("\"").append(lineSeparator)
                                .toString();
                buf = new StringBuffer(String.valueOf(buf)).append(lineSeparator).toString();
                fout.write(buf.getBytes());

                FileInputStream fis = new FileInputStream(attachments[i]);
                int offset = 0;
                length = 0;
                length = 1;
                // Chunks of 3072 bytes, a multiple of 3, encode without padding, so chunked output
                // matches encoding the whole file; the returned column carries each line across
                // chunks. A 10000-byte file gives three full chunks and a 784-byte tail.
                while ((offset = fis.read(buffer, 0, chunck)) != -1) {
                    if (offset == chunck) {
                        length = writeBase64Lines(fout, buffer, length);
                    } else {
                        bufferTail = new byte[offset];
                        for (int k = 0; k < offset; k++) {
                            bufferTail[k] = buffer[k];
                        }
                        writeBase64Lines(fout, bufferTail, length);
                    }
                }
                buf = new StringBuffer(String.valueOf(lineSeparator)).append(lineSeparator).toString();
                fout.write(buf.getBytes());
                fis.close();
            }
            buf = new StringBuffer("--").append(boundary).append("--").toString();
            fout.write(buf.getBytes());
        } else {
            // A message without attachments gets its body directly after the headers as base64, as
            // the header block declares.
            byte[] src = body.getBytes(charset);
            writeBase64Lines(fout, src, 1);
        }
        fout.close();

        return getFileName();
    }

    /**
     * Writes headers built for TYPE_HTML, then content as raw bytes in the instance charset with
     * no transfer encoding, to a new random name in dir, and returns that name.
     */
    public String saveTextMessage(String dir, String content) throws IOException {
        fileName = generateFileName();

        char fileSep = File.separatorChar;
        FileOutputStream fout = new FileOutputStream(new StringBuffer(String.valueOf(dir)).append(fileSep)
                .append(fileName).toString());

        String buf = buildHeaders(TYPE_HTML);
        fout.write(buf.getBytes());

        fout.write(content.getBytes(charset));
        fout.close();

        return getFileName();
    }

    /**
     * Same output as saveToDir, but under a caller-given name; the parameter hides the field, so
     * fileName is not changed and nothing is returned.
     */
    public void saveToFile(String dir, String fileName) throws IOException {
        char fileSep = File.separatorChar;
        FileOutputStream fout = new FileOutputStream(new StringBuffer(String.valueOf(dir)).append(fileSep).append(
                fileName).toString());

        String buf = buildHeaders(TYPE_PLAIN);
        fout.write(buf.getBytes());

        if (!contentType.toUpperCase().startsWith("TEXT/")) {
            int chunck = 1024 * 3;
            byte[] buffer = new byte[chunck];
            byte[] bufferTail;
            int length = 0;

            buf = new String();
            buf =
                    new StringBuffer(String.valueOf(buf)).append("This is a multi-part message in MIME format.").append(
                            lineSeparator).append(lineSeparator).toString();
            fout.write(buf.getBytes());

            buf = new StringBuffer("--").append(boundary).append(lineSeparator).toString();
            buf =
                    new StringBuffer(String.valueOf(buf)).append("Content-Type: ").append(bodyContentType).append(
                            "; charset=\"").append(charset).append("\"").append(lineSeparator).toString();
            buf =
                    new StringBuffer(String.valueOf(buf)).append("Content-Transfer-Encoding: base64").append(
                            lineSeparator).toString();
            buf = new StringBuffer(String.valueOf(buf)).append(lineSeparator).toString();
            fout.write(buf.getBytes());

            byte[] src = body.getBytes(charset);
            length = writeBase64Lines(fout, src, 1);
            buf = new StringBuffer(String.valueOf(lineSeparator)).append(lineSeparator).toString();
            fout.write(buf.getBytes());

            for (int i = 0; i < attachments.length && attachments[i] != null; i++) {
                String attachName = attachments[i].substring(attachments[i].lastIndexOf(fileSep) + 1);
                buf = new StringBuffer("--").append(boundary).append(lineSeparator).toString();
                buf =
                        new StringBuffer(String.valueOf(buf)).append("Content-Type: ").append(
                                guessContentType(attachments[i])).append("; name=\"").append(
                                MimeCodec.encodeText(attachName, charset, "B")).append("\"").append(lineSeparator)
                                .toString();
                buf =
                        new StringBuffer(String.valueOf(buf))
                                .append("Content-Transfer-Encoding: base64").append(lineSeparator).toString();
                buf =
                        new StringBuffer(String.valueOf(buf)).append("Content-Disposition: attachment; filename=\"")
                                .append(MimeCodec.encodeText(attachName, charset, "B")).append("\"").append(lineSeparator)
                                .toString();
                buf = new StringBuffer(String.valueOf(buf)).append(lineSeparator).toString();
                fout.write(buf.getBytes());

                FileInputStream fis = new FileInputStream(attachments[i]);
                int offset = 0;
                length = 0;
                length = 1;
                while ((offset = fis.read(buffer, 0, chunck)) != -1) {
                    if (offset == chunck) {
                        length = writeBase64Lines(fout, buffer, length);
                    } else {
                        bufferTail = new byte[offset];
                        for (int k = 0; k < offset; k++) {
                            bufferTail[k] = buffer[k];
                        }
                        writeBase64Lines(fout, bufferTail, length);
                    }
                }
                buf = new StringBuffer(String.valueOf(lineSeparator)).append(lineSeparator).toString();
                fout.write(buf.getBytes());
                fis.close();
            }
            buf = new StringBuffer("--").append(boundary).append("--").toString();
            fout.write(buf.getBytes());
        } else {
            byte[] src = body.getBytes(charset);
            writeBase64Lines(fout, src, 1);
        }
        fout.close();
    }

    /**
     * Writes the base64 form of buf, breaking lines after 76 characters. lineLen is the 1-based
     * column of the next character: after 76 characters it reaches 77, a separator is added and it
     * resets to 1. Returns the column so a following call continues the same line; callers start a
     * part with 1.
     */
    protected int writeBase64Lines(OutputStream out, byte[] buf, int lineLen) throws IOException {
        final int MAX_LINE_LEN = 76;

        byte[] encodedBuffer = Base64Encoder.encode(buf);

        int len = encodedBuffer.length;
        StringBuffer outbuf = new StringBuffer();
        for (int i = 0; i < len; i++) {
            outbuf.append((char) encodedBuffer[i]);
            lineLen++;
            if (lineLen > MAX_LINE_LEN) {
                outbuf.append(lineSeparator);
                lineLen = 1;
            }
        }
        out.write(outbuf.toString().getBytes());
        return lineLen;
    }

    /**
     * Streams the decoded bytes of part pid to out, using the part's stored charset, encoding and
     * offsets. Sets the charset and transferEncoding fields as a side effect, which later
     * fallbacks and writes in the instance charset then use. Failures are rethrown with the pid,
     * charset, encoding and offsets in the message. out is not closed.
     */
    public void writePart(String pid, OutputStream out) throws DomainException {
        int sp = 0, ep = 0;

        try {
            charset = header.getAttachmentCharset(pid);
            transferEncoding = header.getAttachmentEncoding(pid);
            sp = header.getAttachmentStart(pid);
            ep = header.getAttachmentLength(pid);

            InputStream ins = decodePartStream(transferEncoding, sp, ep);

            int count;
            int bufSize = 4096;
            byte[] buf = new byte[bufSize];
            while ((count = ins.read(buf)) != -1) {
                out.write(buf, 0, count);
            }
        } catch (Exception e) {
            String error = new String("savePartAs:\n");
            error = new StringBuffer(String.valueOf(error)).append("pid[").append(pid).append("]").toString();
            error = new StringBuffer(String.valueOf(error)).append("charset[").append(charset).append("]").toString();
            error =
                    new StringBuffer(String.valueOf(error)).append("encoding[").append(transferEncoding).append("]")
                            .toString();
            error = new StringBuffer(String.valueOf(error)).append("sp[").append(String.valueOf(sp)).append("]")
                    .toString();
            error = new StringBuffer(String.valueOf(error)).append("ep[").append(String.valueOf(ep)).append("]")
                    .toString();
            error = new StringBuffer(String.valueOf(error)).append(e.toString()).toString();
            throw new DomainException(error);
        }
    }

    /**
     * The array is kept as given; the save methods stop at its first null entry.
     */
    public void setAttachments(String[] fileNames) {
        attachments = fileNames;
    }

    public void setBcc(String bcc) {
        header.setValue("bcc", bcc);
    }

    public void setFrom(String from) {
        header.setValue("From", from);
    }

    /**
     * Stores under lower-case keys to, cc or bcc, the same keys getRecipient and buildHeaders
     * read; any other type is ignored.
     */
    public void setRecipient(String recipientType, String recipient) {
        if (recipientType.equalsIgnoreCase("to")) {
            header.setValue("to", recipient);
        } else if (recipientType.equalsIgnoreCase("cc")) {
            header.setValue("cc", recipient);
        } else if (recipientType.equalsIgnoreCase("bcc")) {
            header.setValue("bcc", recipient);
        }
    }

    public void setSubject(String subject) {
        header.setValue("subject", subject);
    }

    /**
     * "html" in any case selects text/html, anything else text/plain; the save methods need this
     * before writing, as the body's Content-Type comes from it.
     */
    public void setBody(String body, String contentType) throws UnsupportedEncodingException {
        this.body = body;
        if (contentType.equalsIgnoreCase("html")) {
            bodyContentType = "text/html";
        } else {
            bodyContentType = "text/plain";
        }
    }
}
