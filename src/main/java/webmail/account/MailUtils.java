/*
 * Static helpers for the mail code: path and file-name handling, recursive deletion, charset
 * fallback, header date reformatting, uuencode detection, string replacement and an in-place
 * quicksort of table rows.
 */
package webmail.account;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

/**
 * Utility class for MailBox related functions
 */
public class MailUtils {

	public static boolean isUuencodeBegin(String line) {
      
    // A begin line needs three octal digits after "begin ", so "begin 644 notes.txt" passes; a
    // line shorter than ten characters makes substring throw and returns false.
    if(!line.startsWith("begin ")) 
      return false;

		try {
			String mode = line.substring(6,9);
			String filename = line.substring(10);
			byte[] chars = mode.getBytes();
			for(int i=0; i<3;i++) {
				if(chars[i]<'0'|| chars[i]>'7')
					return false;
			}
		} catch (Exception e) { return false; }
		return true;
	}
  
	public static String formatDate(String gmtDateStr) {
    
    String year = "00";
    String month = "00";
    String day = "00";
    String time = "00:00:00";

		int i = gmtDateStr.indexOf(',');
		// With no comma, indexOf gives -1 and the whole string is kept.
		String newDate = gmtDateStr.substring(i + 1, gmtDateStr.length());
    
    if(newDate.startsWith(" ")) 
      newDate = newDate.substring(1, newDate.length());

    // The next four space-separated tokens are taken as day, month, year and time; a token with no
    // space after it keeps its default, so a string ending right after the time leaves time as
    // "00:00:00".
    if( ( i = newDate.indexOf(" ") ) != -1)
      day = newDate.substring(0, i);

    newDate = newDate.substring(i + 1, newDate.length());

    if( ( i = newDate.indexOf(" ") ) != -1)
      month = newDate.substring(0, i);
    
    newDate = newDate.substring(i + 1, newDate.length());
    
    if( ( i = newDate.indexOf(" ") ) != -1)
      year= newDate.substring(0, i);
    
    newDate = newDate.substring(i + 1, newDate.length());

    if( ( i = newDate.indexOf(" ") ) != -1)
      time = newDate.substring(0, i);

    newDate = newDate.substring(i + 1, newDate.length());

    // A three-letter month name becomes 1 to 12 without a leading zero; any other value passes
    // through unchanged into "year-month-day time".
    if (month.equalsIgnoreCase("Jan")) 
      month = "1";
    
    if (month.equalsIgnoreCase("Feb")) 
      month = "2";
    
    if (month.equalsIgnoreCase("Mar")) 
      month = "3";

    if (month.equalsIgnoreCase("Apr")) 
      month = "4";
    
    if (month.equalsIgnoreCase("May")) 
      month = "5";
    
    if (month.equalsIgnoreCase("Jun")) 
      month = "6";
    
    if (month.equalsIgnoreCase("Jul")) 
      month = "7";
    
    if (month.equalsIgnoreCase("Aug")) 
      month = "8";
    
    if (month.equalsIgnoreCase("Sep")) 
      month = "9";
    
    if (month.equalsIgnoreCase("Oct")) 
      month = "10";
    
    if (month.equalsIgnoreCase("Nov")) 
      month = "11";
    
    if (month.equalsIgnoreCase("Dec")) 
      month = "12";

    String dateStr = new String(year + "-" + month + "-" + day + " " + time);
    
		return dateStr;
	}

  public static void copyFileContents(RandomAccessFile src, RandomAccessFile dest) throws IOException {
  
    // Copies byte by byte from src's current position to its end, writing at dest's current
    // position.
    while(src.getFilePointer() < src.length()) {
      dest.writeByte(src.readByte());
    }
  
  } // .END method copyFileContents

  /*删除文件或文件夹*/
  
    public static void deleteRecursive(File directory_name) throws IOException {
      
      File[] direc = null;
      File parent = directory_name;
      
  		// The argument must be an existing directory; for anything else direc stays null and the
  		// loop below throws.
  		if(directory_name.isDirectory())
      {
        direc = directory_name.listFiles();
  		}

      for(int i=0; i<direc.length; i++)
      {
        // Files and empty directories are deleted at once; non-empty directories are emptied by
        // recursion first.
        if(direc[i].isFile() || direc[i].listFiles().length==0){
          parent = direc[i].getParentFile();
          direc[i].delete();
        } else{
          MailUtils.deleteRecursive(direc[i]);
        }
      }
      
      // Deletes the now-emptied directory itself after its children.
      do
      {
        if(!parent.equals("/"))
          parent.delete();
      } while(!directory_name.equals(parent) && directory_name.toString().length() < parent.toString().length());
  	}

  public static String ensureTrailingSeparator(String path) {

    String separator = File.separator;

    if(path.endsWith(separator)) {
      return path;
    }
    else {
      // For example "/a/b" becomes "/a/b/"; a path already ending in the separator is returned as
      // is.
      return new StringBuffer(path).append(separator).toString();
    }
  }

        /**
         返回一个默认的字符编码，此处为gb2312
        */
        public static String getDefaultCharset() {
          return "gb2312";
          
        }


  /**
   * This method returns a charset that the execute environment supports.
   * If inputCharset is supported by the execute environment, it just returns
   * inputCharset.
   */
	public static String getSupportedCharset(String inputCharset) {
		// A charset counts as supported if decoding a sample string with it does not throw.
		try {
			String test = new String("check");
			test = new String(test.getBytes(), inputCharset);
		} catch (UnsupportedEncodingException u) {
			//try standard charset
			if(inputCharset.equalsIgnoreCase("utf-7"))
				return new String("utf-7");
			// These two names are returned as given even when decoding fails; any other
			// unsupported name falls back to gb2312.
			if(inputCharset.equalsIgnoreCase("hz-gb-2312"))
				return new String("hz-gb-2312");

			//force return "gb2312"
			String defCharset = getDefaultCharset();
			return defCharset;
		}
		return inputCharset;
	}


  public static String sanitizeFileName(String name) {
    char invalid_chars[] = { '\\', '/', ':', '*', '?', '<', '>', '|' };
    for(int i=0; i < invalid_chars.length; i++) {
      String invalidCharString = new Character(invalid_chars[i]).toString();
      // Each of the eight characters becomes "_", so "a/b:c" turns into "a_b_c".
      name = replaceAll(name, invalidCharString, "_");
    }
    return name;
  }


  public static int randomInRange(int start, int end) {
      int range = end - start;
      // Clearing the sign bit makes the value non-negative, so start 3 and end 5 give range 2,
      // remainder 0 to 2 and a result from 3 to 5, both ends included.
      int random_int = new Random().nextInt() & Integer.MAX_VALUE;
      return start + (random_int % (range + 1) );
  }

  public static String replaceAll(String s, String src, String dst) {
    if (s.length()==0 || src==null || dst==null) return s;

    StringBuffer result = new StringBuffer(s);
    int index = 0, found = 0;
    // For "a.b.c" with "." and "_", the first pass gives "a_b.c" with index 2, the second "a_b_c"
    // with index 4; scanning resumes after each inserted dst, so the replacement is never
    // rescanned.
    while( (found=s.indexOf(src))!=-1 ) {
      result.replace(found+index, found+index+src.length(), dst);
      index = found + index + dst.length();
      s = result.substring(index);
    }
    return result.toString();
  }


  /** This method sorts a multi-dimensional Vector object in place
  */
  public static void quickSortRows(Vector v,
          int left, int right, int column, int nSorted, int type) {
      /** Type : 0 - String sorting
                 1 - Numeric sorting

          nSorted: even value sorts descending
                         odd value sorts ascending
    */
      if ( type != 0 && type != 1 ) return;

      // Each row is a String[] compared on one column; an even nSorted sorts descending, an odd
      // one ascending.
      final boolean descend = (nSorted % 2 == 0);

      if(v.size() == 0) return;

      int pivotPos = left;
      if(left >= right) return;

      // A random pivot is moved to left, then rows that belong before it are gathered right after
      // it, with pivotPos marking the last of them.
      swapElements(v, left, randomInRange(left, right));

      if(type == 0) {
        // String sorting
        String[] pivot = (String[]) v.elementAt(left);
          for(int i=left+1; i <= right; i++) {
              if(descend) {
                  if( ((String[])v.elementAt(i))[column].
                              compareTo(pivot[column] ) > 0) {
                      swapElements(v, ++pivotPos, i);
                  }
              }
              else {
                  if( ((String[])v.elementAt(i))[column].
                              compareTo(pivot[column] ) <= 0) {
                      swapElements(v, ++pivotPos, i);
                  }
              }
          }
      }
      else {
          // integer sorting
          for(int i=left+1; i <= right; i++) {
              if(descend) {
                  // Numeric sorting parses the column with Integer.parseInt, so a non-numeric cell
                  // throws NumberFormatException.
                  if( Integer.parseInt(((String[])v.elementAt(i))[column]) >
                              Integer.parseInt( ((String[])v.
                              elementAt(left))[column] ) ) {
                      swapElements(v, ++pivotPos, i);
                  }
              }
              else {
                  if( Integer.parseInt(((String[])v.elementAt(i))[column]) <=
                              Integer.parseInt( ((String[])v.
                              elementAt(left))[column] ) ) {
                      swapElements(v, ++pivotPos, i);
                  }
              }
          }
      } // .END If

      // Puts the pivot between the two groups before both sides are sorted by recursion.
      swapElements(v, left, pivotPos);

        // Each partition step prints every row of the whole vector to standard output, columns
        // followed by "---" and each row ended with "|".
        for(int r=0; r < v.size(); r++) {
            String[] cols = (String[])v.elementAt(r);
            for(int i=0; i < cols.length; i++)
              System.out.print(cols[i] + "---");
            System.out.println("|");
          }

      quickSortRows(v, left, pivotPos-1, column, nSorted, type);
      quickSortRows(v, pivotPos+1, right, column, nSorted, type);
  }

// .END method quickSortRows

  public static String getLocalPart(String address) {

    String local_part = null;
    int i = address.indexOf("@");
    if(i >= 0) {
      // Text before the first "@", so "user@host" gives "user"; without "@" the whole address is
      // returned.
      local_part = address.substring(0, i);
    } else {
      local_part = address;
    }
    return local_part;

  } // .END method getLocalPart

  public static void swapElements(Vector v, int left, int right) {

    if(left == right) return;

    // set returns the old value, which then goes into the other slot.
    Object temp =  v.set(left, v.elementAt(right) );
    temp = v.set(right, temp);

} // .END method swapElements

}
