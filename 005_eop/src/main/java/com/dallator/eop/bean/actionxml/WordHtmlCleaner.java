/*
 * Cleans HTML by running an external filter executable on it and then post-processing the result.
 * The executable is copied from a classpath resource into the user's home directory, and the HTML
 * is written to a temporary UTF-8 file there. The tool runs on that file, and the file is then
 * read back. Bullet characters in the Symbol font are turned into bullet entities. A finally block
 * tries to delete both files, and on any exception the original input is returned.
 */
package com.dallator.eop.bean.actionxml;

import com.dallator.eop.editor.util.ResourceUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is a wrapper for WordCleanup filter.exe tool which converts MS
 * Word html pages into spartan html, also replaces dot characters written in
 * the Symbol font with bullet entities.
 * 
 */
public class WordHtmlCleaner {
  /**
   * Constructs a cleaner instance.
   */
  public WordHtmlCleaner() {
  }

  /**
   * Cleans MS Word generated html code to spartan html.
   * 
   * @param htm dirty html string.
   * @return cleaned html string.
   */
  public String cleanWordHtml(String htm) {
    return cleanWordHtmlOpt(htm, false);
  }

  /**
   * Cleans MS Word generated html code to spartan html.
   * 
   * @param htm dirty html string.
   * @param enableDeepFilter enables deep level css cleanup operation
   * @return cleaned html string, or the input if cleaning failed.
   */
  public String cleanWordHtmlOpt(String htm, boolean enableDeepFilter) {
    // returnStr is only used when success is set at the end of the try block. Otherwise htm is
    // returned.
    String returnStr = "";
    boolean success = false;
    try {
      // Extract the bundled filter tool into the user's home directory.
      File exeFile = new File(System.getProperty("user.home") + "\\filter.exe");
      if (exeFile.exists()) {
        exeFile.delete();
        // Any earlier copy is replaced, so the resource bytes are written into a fresh file.
        exeFile.createNewFile();
      } else {
        exeFile.createNewFile();
      }
      BufferedInputStream memFile = new BufferedInputStream(ResourceUtilities.openStream(this
          .getClass().getResource("filter.exe"), true));
      BufferedOutputStream fileOutStream = new BufferedOutputStream(
          new FileOutputStream(exeFile));
      DataOutputStream dataOutStream = new DataOutputStream(fileOutStream);
      // Copies the resource one byte at a time. The buffered streams on both sides keep this from
      // issuing one system call per byte.
      int c = memFile.read();
      while (c != -1) {
        dataOutStream.write(c);
        c = memFile.read();
      }
      dataOutStream.flush();
      dataOutStream.close();
      memFile.close();
      File f = new File(System.getProperty("user.home") + "\\eoptemphtm.htm");
      if (f.exists()) {
        f.delete();
        f.createNewFile();
      } else {
        f.createNewFile();
      }
      BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(
          f));
      // UTF-8 matches the encoding used when the file is read back below.
      PrintStream writer = new PrintStream(os, true, "utf-8");
      writer.println(htm);
      writer.flush();
      writer.close();
      // The two argument lists differ only in "-o", which is passed when the deep filter is
      // requested.
      String[] optFull = new String[] { "\"" + System.getProperty("user.home")
          + "\\filter.exe\"", "-b", "-f", "-l", "-m", "-o",
          "\"" + System.getProperty("user.home") + "\\eoptemphtm.htm\"" };
      String[] optLite = new String[] { "\"" + System.getProperty("user.home")
          + "\\filter.exe\"", "-b", "-f", "-l", "-m",
          "\"" + System.getProperty("user.home") + "\\eoptemphtm.htm\"" };
      Runtime r = Runtime.getRuntime();
      Process p;
      if (enableDeepFilter) {
        p = r.exec(optFull);
      } else {
        p = r.exec(optLite);
      }
      int result = p.waitFor();
      // An exit code other than 1 is reported but not treated as failure, and the temp file is
      // still read back.
      if (result != 1) {
        System.err.println("WordCleanUp operation failed.");
      }
      FileInputStream fis = new FileInputStream(System.getProperty("user.home")
          + "\\eoptemphtm.htm");
      InputStreamReader isr = new InputStreamReader(fis, "utf-8");
      BufferedReader br = new BufferedReader(isr);
      StringBuffer sb = new StringBuffer();
      String line = "";
      // readLine drops line breaks, so each line is joined to the next with a single space and the
      // output becomes one line.
      while ((line = br.readLine()) != null) {
        sb.append(line);
        sb.append(' ');
      }
      br.close();
      returnStr = sb.toString();
      // Matches a span whose attributes name the Symbol font and whose text is just a middle dot
      // followed by another span. For "<span style='font-family:Symbol'>·<span" the font text is
      // removed, leaving "<span style=''>·<span".
      Pattern a = Pattern
          .compile("<span[^>]*font-family:Symbol[^>]*>\u00b7<span");
      Pattern b = Pattern.compile("font-family:Symbol");
      Matcher ma = a.matcher(returnStr);
      StringBuffer result1 = new StringBuffer();
      while (ma.find()) {
        String found = ma.group();
        Matcher mb = b.matcher(found);
        // quoteReplacement keeps any $ or \ in the matched markup from being read as a group
        // reference.
        ma.appendReplacement(result1, Matcher.quoteReplacement(mb.replaceAll("")));
      }
      ma.appendTail(result1);
      returnStr = result1.toString();

      // Every remaining middle dot, whether inside a Symbol span or not, becomes the bullet entity
      // &#8226;.
      Pattern p1 = Pattern.compile("\u00B7");
      Matcher m1 = p1.matcher(returnStr);
      if (m1.find()) {
        returnStr = m1.replaceAll("&#8226;");
      }
      success = true;
    } catch (FileNotFoundException fne) {
      fne.printStackTrace();
    } catch (UnsupportedEncodingException uee) {
      uee.printStackTrace();
    } catch (IOException ioe) {
      ioe.printStackTrace();
    } catch (java.lang.Exception ge) {
      ge.printStackTrace();
    } finally {
      // Tries to remove both the executable and the temp file on success and failure alike. A
      // failure during cleanup is only printed.
      try {
        File f1 = new File(System.getProperty("user.home") + "\\filter.exe");
        File f2 = new File(System.getProperty("user.home")
            + "\\eoptemphtm.htm");
        f1.delete();
        f2.delete();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    if (success) {
      return returnStr;
    }
    return htm;
  }
}
