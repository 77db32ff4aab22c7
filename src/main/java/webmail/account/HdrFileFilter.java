package webmail.account;

import java.io.File;
import java.io.FilenameFilter;

/**
 * A simple class for filter files with an extension of .hdr
 */
public class HdrFileFilter implements FilenameFilter {

  public boolean accept(File file, String filename) {
    filename = filename.trim().toLowerCase();
    if(filename.endsWith(".hdr"))
      return true;
    else
      return false;
  }

} // .END class HdrFileFilter
