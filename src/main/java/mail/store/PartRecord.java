package mail.store;

// Referenced classes of package mail.store:
//            Attachment

public class PartRecord
{

    Attachment attachment;
    String title;
    String path;
    String contentId;
    int size;
    int index;

    public PartRecord()
    {
    }
}
