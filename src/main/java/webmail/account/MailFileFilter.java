package webmail.account;

import java.io.File;
import java.io.FilenameFilter;

/**
 * This class implements FilenameFilter, and used for filter out files
 * beginning with "." or ending with ".hdr", and anything that is not a file
 */
public class MailFileFilter implements FilenameFilter {

  public boolean accept(File dir, String filename) {

    boolean result = false;
    String name = filename.trim().toLowerCase();
    if(name.startsWith(".") ||
       name.endsWith(".hdr") )
       return false;

    File f = new File(dir, filename);
    if(f.isFile()) {
      result = true;
    }
    return result;

  }
}
