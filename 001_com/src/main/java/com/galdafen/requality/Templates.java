package com.galdafen.requality;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Class for static copying of node database templates to filesystem.
 *
 */
public class Templates {
  
  /** Prefix of template resources in classpath */
  private static final String CLASSPATH_PREFIX = "META-INF/com.galdafen.requality/templates/";
  
  /**
   * Extracts static contents of any templated databse. 
   * Search module in classpath for contents with prefix 
   * META-INF/com.galdafen.requality/templates/
   * and extract it to directory targetDirectory.
   *  
   * @param targetDirectory
   * @throws IOException
   */
  public static void extractToDirectory(File targetDirectory) throws IOException {
    // The code source location must be a zip or jar archive; a directory location on the classpath
    // makes the stream fail or yield no entries.
    URL location = Templates.class.getProtectionDomain().getCodeSource().getLocation();
    byte[] buf = new byte[1024];
    
    int count=0;
    
    try (ZipInputStream zis = new ZipInputStream(location.openStream())) {
      for (ZipEntry e=zis.getNextEntry(); e!=null; e=zis.getNextEntry()) {
        // Directory entries are skipped; parent directories are created from the file paths
        // instead.
        if (e.getName().startsWith(CLASSPATH_PREFIX) && !e.isDirectory()) {
          // The prefix is stripped, so an entry under the templates folder lands at the same
          // relative path inside targetDirectory.
          String curName = e.getName().substring(CLASSPATH_PREFIX.length());
          File curFile = new File(targetDirectory, curName);
          File dir = curFile.getParentFile();
          if (dir!=null && !dir.exists()) {
            if (!dir.mkdirs())
              throw new IOException("Cannot make directory "+dir.getCanonicalPath());
          }
          try (FileOutputStream fos = new FileOutputStream(curFile)) {
            int read;
            // Reading from the zip stream stops at the end of the current entry, so one shared
            // buffer copies each file separately.
            while ((read = zis.read(buf)) != -1) {
              fos.write(buf, 0, read);
            }
          }
          // count is incremented but never read.
          count++;
        }
      }
    }
  }
}
