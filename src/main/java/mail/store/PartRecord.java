package mail.store;

// Referenced classes of package mail.store:
//            Attachment

public class PartRecord
{

    Attachment attachment;
    String encoding;
    String fileName;
    String contentId;
    int start;
    int end;

    public PartRecord()
    {
    }
}
