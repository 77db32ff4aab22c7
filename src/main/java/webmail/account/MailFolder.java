/*
 * Represents one mail directory under an account's home directory and works on the files in it.
 * Messages are plain files, and a message may have a sidecar named the same plus ".hdr", which
 * delete and copy handle with it. Folder ids map to paths through directory.cfg in the home
 * directory, read by UserDirectory, while sub-folders are found by listing directories.
 * Caller-supplied names go through resolveInFolder before a file is deleted or copied.
 */
package webmail.account;

import mail.store.MailMessage;
import mail.store.MessageFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class MailFolder {

  protected String homeDir;
  /**
   * Absolute directory this object works on; starts as the home directory and is reset by the id
   * constructor or by getSubFolders.
   */
  protected String currentPath;
  protected String directoryName;
  protected String folderId;
  protected char separator = File.separatorChar;
  protected final String directoryConfigFile = "directory.cfg";
  /**
   * Account that supplies the home directory; passed on to each sub-folder object.
   */
  protected MailAccount pathProvider;


  public MailFolder(MailAccount account) {
    initPaths(account);
  }

  public MailFolder(MailAccount account, String folderId) throws IOException, DomainException {
    initPaths(account);

    try {
      UserDirectory userDirectory = new UserDirectory(homeDir + separator +directoryConfigFile);
      // An id that directory.cfg does not name is refused, not taken for a folder "null".
      if (userDirectory.getUserDirectory(folderId) == null)
        throw new DomainException("No such folder: " + folderId);
      // The mapped directory is appended to homeDir as returned, with no separator added here.
      currentPath = homeDir + userDirectory.getUserDirectory(folderId);
      directoryName = userDirectory.getUserDirectoryName(folderId);

      this.folderId = folderId;
    } catch (IOException e) {
      // The stack trace is printed and the same exception rethrown, so callers still see the
      // failure.
      e.printStackTrace();
      throw e;
    } catch (DomainException d) {
      d.printStackTrace();
      throw d;
    }
  }

  // Get the correct paths from the account object passed in.
  protected void initPaths(MailAccount account) {
    pathProvider = account;
    homeDir = pathProvider.getHomeDir();
    currentPath = homeDir;
    directoryName = null;
    folderId = "";
  }

  public int getSize(boolean subDirs) {
    int totalSize = 0;
    // Sums the lengths of every entry listed in this directory, then, when subDirs is true, adds
    // each sub-folder's total by recursion.
    File d = new File(currentPath);
    File[] files = d.listFiles();
    for(int i = 0; i < files.length; i++) {
      totalSize += files[i].length();
    }
    if(subDirs) {
      MailFolder subFolder[] = getSubFolders();
      if( subFolder == null)
        return totalSize;
      for(int i=0; i < subFolder.length; i++)
        totalSize += subFolder[i].getSize(true);
    }
    return totalSize;
  }


  public boolean deleteFile(String fileName) throws IOException{
    // Throws IOException if the name escapes this folder, before anything is deleted.
    File file = resolveInFolder(currentPath, fileName);
    // A directory name is left alone and counts as success.
    if(file.isDirectory())
      return true;
    // The ".hdr" sidecar goes first; a missing message file still returns true, so only a failed
    // delete of an existing file returns false.
    File hdrFile = new File(currentPath + separator + fileName + ".hdr");
    if(hdrFile.exists())
      hdrFile.delete();
    if(file.exists())
      return file.delete();
    return true;
  }

  // 将文件移动到新的目录底下
  public boolean moveFiles(String fileList[], String directoryId) throws IOException, DomainException {
    // Files are deleted from this folder only after every copy has been made; copyFiles returns
    // true or throws, and deleteFiles stops at the first file it cannot delete.
    if(copyFiles(fileList, directoryId)){
      if(deleteFiles(fileList))
        return true;
      else
        return false;
    } else {
      return false;
    }
  }

  public MailMessage[] listMessages(){
    File f = new File(currentPath);
    String messageList[] = f.list(new MailFileFilter() );
    MailMessage[] m = toMessages(messageList);
    return m;
  }


  public MailMessage[] toMessages(String v[]){
    Vector message_array = new Vector();

    for(int i=0; i < v.length; i++)
      message_array.add(newMessage(v[i]));

    message_array.trimToSize();

    // Holds one message per name, in listing order.
    MailMessage[] m = new MailMessage[v.length];
    message_array.copyInto(m);
    return m;
  }

  public String getFolderId(){
    return this.folderId;
  }
  
  public MailFolder[] getSubFolders(){
    Vector v = new Vector();

    File f = new File(currentPath);
    String folders[] = f.list(new DirectoryFilter() );
    for(int i=0; i < folders.length; i++) {
      // Each sub-folder object gets its path and id from the directory name; a failed
      // directory.cfg lookup is printed and leaves directoryName null.
      MailFolder mf = new MailFolder(pathProvider);
      // A sub-folder lies in this folder, whether or not directory.cfg names it (Maildir does not).
      mf.currentPath = currentPath + separator + folders[i];
      mf.folderId = folders[i];
      try {
        mf.directoryName = new UserDirectory(homeDir + separator +directoryConfigFile).getUserDirectoryName(folders[i]);
      } catch (Exception e) {
        e.printStackTrace();
      }
      v.add(mf);
    }
    v.trimToSize();
    MailFolder mail_folders[] = new MailFolder[folders.length];
    v.copyInto(mail_folders);
    return mail_folders;
  }

  public String getDirectoryName(){
    return this.directoryName;
  }
  
  // 将文件或复制到新的目录底下
  public boolean copyFiles (String fileList[], String directoryId) throws IOException, DomainException {

    UserDirectory userDirectory = new UserDirectory(homeDir + separator +directoryConfigFile); 
    // The target is homeDir, a separator, then the path directory.cfg maps directoryId to.
    String tmpPath = homeDir + separator + userDirectory.getUserDirectory(directoryId);
    System.out.println("fid:"+directoryId);
    System.out.println(tmpPath);
    for( int index=0; index < fileList.length; index++ ){
      // Both the source and the target name must stay inside their folders, or IOException is
      // thrown before any stream opens.
      resolveInFolder(currentPath, fileList[index]);
      resolveInFolder(tmpPath, fileList[index]);
      byte[] tmp = new byte[4096];
      int len = 0;
      FileInputStream copyFile = new FileInputStream( currentPath + separator + fileList[index] );
      // An existing file of the same name in the target is overwritten.
      FileOutputStream pasteFile = new FileOutputStream( tmpPath + separator + fileList[index]);
      
      while((len = copyFile.read(tmp)) != -1){
        pasteFile.write(tmp,0,len);
      }
      
      copyFile.close();
      pasteFile.close();
      
      //copy hdr file
      if(new File(currentPath + separator + fileList[index] + ".hdr").exists()){
        copyFile = new FileInputStream( currentPath + separator + fileList[index] + ".hdr" );
        pasteFile = new FileOutputStream( tmpPath + separator + fileList[index] + ".hdr");
        while((len = copyFile.read(tmp)) != -1){
          pasteFile.write(tmp,0,len);
        }
        copyFile.close();
        pasteFile.close();
      }
    }
    return true;
  }

  private File resolveInFolder(String folder, String fileName) throws IOException {
    // The trailing separator keeps a sibling such as "/m/inbox2" from matching base "/m/inbox/";
    // with folder "/m/inbox" and name "../x" the canonical path "/m/x" fails the check.
    String basePath = MailUtils.ensureTrailingSeparator(new File(folder).getCanonicalPath());
    File file = new File(folder + separator + fileName);
    if (!file.getCanonicalPath().startsWith(basePath)) {
      throw new IOException("Invalid file name: " + fileName);
    }
    return file;
  }

  public MailMessage newMessage(String name) {
    String message_path = currentPath + separator + name;
    MailMessage m = new MailMessage(message_path);
    return m;
  }

  public boolean deleteFiles(String fileList[]) throws IOException{

    // A null list means every entry in this folder, ".hdr" files included.
    if(fileList == null) {
      File f = new File(currentPath);
      fileList = f.list();
    }
    for(int i=0; i < fileList.length; i++) {
      boolean result = this.deleteFile( fileList[i]);
      if (!result) return false;
    }
    return true;
  }

  public int getMessageCount() throws Exception{
      MailMessage [] list = this.listMessages();
      return list.length;
  } // .END method getMessageCount

  public String getPath(){
    return currentPath;
  }

  public int countSubFolders() throws IOException {

    return this.getSubFolders().length;

  }

  public Vector listEntries() throws IOException {
    Vector result = new Vector();
    File f = new File(currentPath);
    File messages[] = f.listFiles( new MailFileFilter() );
    for(int i=0; i<messages.length; i++) {
      MailMessage mm = new MailMessage(messages[i].getAbsolutePath() );
      // Headers are parsed for each message file, but only the ".hdr" files become entries of the
      // result.
      mm.parseHeader();
    }
    File hdr_files[] = f.listFiles( new HdrFileFilter() );
    for(int i=0; i<hdr_files.length; i++) {
        MessageFile sf = new MessageFile(hdr_files[i].getAbsolutePath());
        result.addElement(sf);
    }
    return result;
  }

} // .END class MailFolder
