/*
 * Filename filter that accepts only names which resolve, inside the listed directory, to a
 * directory.
 */
package webmail.account;

import java.io.File;
import java.io.FilenameFilter;

class DirectoryFilter implements FilenameFilter
{
  public boolean accept(File dir, String name)
  {
    File f = new File(dir, name);
    if(f!=null && f.isDirectory())
      return true;
    else
      return false;
  }
}
