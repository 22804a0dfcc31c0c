/*
 * Runs document conversions by launching an external office executable with command-line
 * arguments, and renders an HTML page to PNG and SVG files in-process. Each convertTo method
 * builds an argument list and passes it to handleCommand. handleCommand holds the instance lock,
 * picks the executable path, starts the process, logs its output and then calls saveSettings. The
 * executable path comes from librenew (a temporary path) or else librepath, and saveSettings
 * copies the temporary path into librepath before running the callback given to init. getDefault
 * returns null until init has been called.
 */
package com.galdafen.requality.tools;

import com.galdafen.requality.core.RLogger;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.concurrent.locks.ReentrantLock;

import org.fit.cssbox.demo.PdfImageRenderer;

public class LibreCLI {

  private static LibreCLI cli;
  private String oscmd;
  private String librepath;
  /**
   * Temporary executable path set by setTempPath or setPath; while non-null it takes precedence
   * over librepath when a command runs.
   */
  private String librenew = null;
  /**
   * Held for the whole of handleCommand, so commands issued on one instance from several threads
   * run one at a time.
   */
  private ReentrantLock lock = new ReentrantLock();
  private Runnable saveP;

  public static void init(String path, Runnable savePred) {
    cli = new LibreCLI(path, savePred);
  }

  public static LibreCLI getDefault() {
    return cli;
  }

  public LibreCLI(String path, Runnable savePred) {
    librepath = path;
    // simply check for windows first others have bash

    oscmd = "bash";

    // The value is only compared with "cmd" in handleCommand to choose how arguments are passed;
    // the string "cmd" itself is never executed.
    if (System.getProperty("os.name").contains("Windows")) {
      oscmd = "cmd";
    }
    saveP = savePred;
  }

  public void convertToXHTML(String path, String where) {
    // Paths are wrapped in double quotes here; the bash branch of handleCommand removes these
    // outer quotes again, while the Windows branch passes them through unchanged.
    handleCommand(true, true, "--convert-to", "\"xhtml:XHTML Writer File\"", "--outdir", "\"" + where + "\"", "\"" + path + "\"", "--headless", "--norestore", "--nolockcheck");
  }

  public void convertHTMLToPNG(String uri, String where) {
    Runtime r = Runtime.getRuntime();
    String lpath = librenew;
    if (librenew == null) {
      lpath = librepath;
    }
    if (lpath == null || lpath.isEmpty()) {
      lpath = "soffice";
    }
    Process p = null;
    try {
      PdfImageRenderer pdr = new PdfImageRenderer();
      pdr.setMediaType("png");

      // Each render gets a fresh renderer with a 1024 by 50 window. The PNG goes to the file at
      // the URI in where, and the SVG goes to that URI with ".svg" appended, e.g.
      // "file:/tmp/a.png" also gives "file:/tmp/a.png.svg".
      pdr.setWindowSize(new Dimension(1024, 50), false);
      // File(URI) needs an absolute file: URI; any other form throws, and the catch below only
      // prints the trace.
      FileOutputStream os = new FileOutputStream(new File(URI.create(where)));
      pdr.renderURL(uri, os, PdfImageRenderer.Type.PNG, "A4");
      os.close();

      pdr = new PdfImageRenderer();
      pdr.setMediaType("svg");

      pdr.setWindowSize(new Dimension(1024, 50), false);
      os = new FileOutputStream(new File(URI.create(where + ".svg")));
      pdr.renderURL(uri, os, PdfImageRenderer.Type.SVG, "A4");
      os.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void convertToWMF(String path, String where) {
    handleCommand(true, true, "--nodefault", "--headless", "--norestore", "--nolockcheck", "--convert-to", "\"wmf\"", "--outdir", "\"" + where + "\"", "\"" + path + "\"");
  }

  public void convertToDOC(String path, String where) {
    handleCommand(true, true, "--convert-to", "\"doc:MS Word 97\"", "--outdir", "\"" + where + "\"", "\"" + path + "\"", "--headless", "--norestore", "--nolockcheck");
  }

  public void convertToXLS(String path, String where) {
    handleCommand(true, true, "--convert-to", "\"xls:MS Excel 97\"", "--headless", "--calc", "--outdir", "\"" + where + "\"", "\"" + path + "\"");
  }

  public void convertToRTF(String path, String where) {
    handleCommand(true, true, "--convert-to", "\"rtf:Rich Text Format\"", "--writer", "--outdir", "\"" + where + "\"", "\"" + path + "\"", "--headless", "--norestore", "--nolockcheck");
  }

  public void handleCommand(boolean wait, boolean silent, String... commands) {
    lock.lock();
    Runtime r = Runtime.getRuntime();
    // Executable resolution: librenew, else librepath, else "soffice" when the result is null or
    // empty; e.g. librenew null and librepath "" run "soffice".
    String lpath = librenew;
    if (librenew == null) {
      lpath = librepath;
    }
    if (lpath == null || lpath.isEmpty()) {
      lpath = "soffice";
    }
    StringBuilder sb = new StringBuilder();
    for (String s : commands) {
      sb.append(s);
      sb.append(" ");
    }
    sb.setLength(sb.length() - 1);
    Process p = null;
    try {
      // Windows: the executable path is wrapped in quotes and the arguments are passed with their
      // quotes unchanged.
      if (this.oscmd.equals("cmd")) {
        String[] pars = new String[commands.length + 1];
        for (int i = 0; i < commands.length; i++) {
          pars[i + 1] = commands[i];
        }
        pars[0] = "\"" + lpath + "\"";
        p = r.exec(pars);
      }
      else {
        String[] pars = null;
        if (silent) {
          pars = new String[4 + commands.length];
          pars[0] = this.oscmd;
          pars[1] = "-lc";
          // A login bash runs the script "\"$0\" \"$@\"", which binds $0 to the executable in
          // pars[3] and $@ to the remaining elements, so each argument reaches the program as one
          // word without further shell splitting.
          pars[2] = "\"$0\" \"$@\"";
          pars[3] = lpath;
          for (int i = 0; i < commands.length; i++) {
            // The arguments are not parsed by the shell here, so literal quotes would reach the
            // program; unquote turns "\"/out dir\"" into "/out dir".
            pars[i + 4] = unquote(commands[i]);
          }
        }else{

          // Non-silent mode runs the executable directly, with the arguments exactly as given.
          pars = new String[1 + commands.length];
          pars[0] = lpath;
          for (int i = 0; i < commands.length; i++) {
            pars[ i + 1] = commands[i];
          }
        }
        p = r.exec(pars);
      }
      // Without the wait, the streams are read right after start, and output the process has not
      // yet written is not captured.
      if (wait) {
        p.waitFor();
      }

      InputStream is = p.getInputStream();
      BufferedReader br = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
      StringBuffer output = new StringBuffer();
      // ready() never blocks, so only output already buffered is read; stdout and then stderr are
      // joined into one log entry.
      while (br.ready()) {
        output.append(br.readLine());
        output.append("\n");
      }
      br.close();
      br = new BufferedReader(new InputStreamReader(p.getErrorStream(),  Charset.forName("UTF-8")));
      while (br.ready()) {
        output.append(br.readLine());
        output.append("\n");
      }
      br.close();
      RLogger.logInfo(output);
      // Saves the settings after every successful command, which requires init to have been
      // given a non-null Runnable. A temporary path the command ran with is kept: the save
      // callback sets the saved path as the current one, so run alone it would drop it.
      saveSettings();
    } catch (Exception e) {
      e.printStackTrace();
    }finally {
      lock.unlock();
    }

  }

  /**
   * Strips exactly one pair of surrounding double quotes; null, strings shorter than two
   * characters and strings not wrapped on both sides are returned unchanged, e.g. "\"" stays "\"".
   */
  private static String unquote(String s) {
    if (s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
      return s.substring(1, s.length() - 1);
    }
    return s;
  }

  /**
   * Makes the temporary path the stored path; librenew itself stays set, so it keeps taking
   * precedence afterwards.
   */
  public void saveSettings() {
    if (librenew != null) {
      librepath = librenew;
    }
    saveP.run();
  }

  /**
   * Returns the stored path, not a temporary one set by setTempPath.
   */
  public String getPath() {
    return librepath;
  }

  public void setTempPath(String path) {
    librenew = path;
  }

  /**
   * Sets both fields, so the new path is used at once and is also what saveSettings keeps.
   */
  public void setPath(String val) {
    librenew = val;
    librepath = val;
  }

  public void convertToODT(String path, String where) {
    handleCommand(true, true, "--convert-to", "\"odt\"", "--outdir", "\"" + where + "\"", "\"" + path + "\"", "--headless", "--norestore", "--nolockcheck");
  }
}
