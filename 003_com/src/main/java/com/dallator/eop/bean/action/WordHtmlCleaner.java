/*
 * Runs a bundled external HTML filter over editor text and returns the filtered HTML, or the
 * original text if any step throws. The executable and the text are written to fixed files in the
 * user's home directory using Windows-style separators, and the process is run on the text file.
 * The file is read back with its lines joined by spaces and then post-processed for bullets. The
 * process rewrites the text file in place, and both files are deleted in the finally block
 * whatever the outcome.
 */
package com.dallator.eop.bean.action;

import com.dallator.eop.editor.util.ImageUtil;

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
 * This class implements Smart WordHtmlClean, requires filter.exe.
 * <ul>
 * Action executing steps.
 * <ul>
 * 1) Read the "filter.exe" from the class resource and copy it to a temporary
 * place
 * </ul>
 * <ul>
 * 2) Write the content on the Editor to a temporary Html File
 * </ul>
 * <ul>
 * 3) Execute filter.exe from the command line
 * </ul>
 * <ul>
 * 4) Read the cleaned Html back to the editor pane
 * </ul>
 * </ul>
 *
 */
public class WordHtmlCleaner {
    /**
     * Uses the argument list without the "-c" option.
     */
    public String cleanHtml(String text) {
        return cleanHtml(text, false);
    }
    
    public String cleanHtml(String text, boolean cleanup) {
        String html = "";
        boolean success = false;
        
        try {
            // step 1) copy "filter.exe" to a temporary place in the hard disk
            File filterExe = new File(System.getProperty("user.home")
            + "\\filter.exe");
            if (filterExe.exists()) {
                filterExe.delete();
                filterExe.createNewFile();
            } else {
                filterExe.createNewFile();
            }
            // Copies the executable resource byte by byte into the file just created.
            BufferedInputStream reader = new BufferedInputStream(ImageUtil
                    .openStreamQuietly(getClass().getResource("filter.exe"),
                            true));
            BufferedOutputStream writer = new BufferedOutputStream(
                    new FileOutputStream(filterExe));
            DataOutputStream out = new DataOutputStream(writer);
            int readByte = reader.read();
            while (readByte != -1) {
                out.write(readByte);
                readByte = reader.read();
            }
            // The stream is closed before step 3 so the executable is fully written when the
            // process starts.
            out.flush();
            out.close();
            reader.close();
            
            // step 2) write the content on the Editor to a Temporary Html File
            File tempHtml = new File(System.getProperty("user.home")
            + "\\eoptemphtm.htm");
            if (tempHtml.exists()) {
                tempHtml.delete();
                tempHtml.createNewFile();
            } else {
                tempHtml.createNewFile();
            }
            writer = new BufferedOutputStream(new FileOutputStream(tempHtml));
            // Written as UTF-8 to match the UTF-8 reader used in step 4; println adds a trailing
            // line terminator.
            PrintStream ps = new PrintStream(writer, true, "utf-8");
            ps.println(text);
            ps.flush();
            ps.close();
            
            // step 3) execute filter.exe from command line
            String[] cleanWithCleanup = {
                    "\"" + System.getProperty("user.home") + "\\filter.exe" + "\"",
                    "-b",
                    "-f",
                    "-l",
                    "-m",
                    "-c",
                    "\"" + System.getProperty("user.home") + "\\eoptemphtm.htm" + "\""
            };
            
            String[] cleanWithoutCleanup = {
                    "\"" + System.getProperty("user.home") + "\\filter.exe" + "\"",
                    "-b",
                    "-f",
                    "-l",
                    "-m",
                    "\"" + System.getProperty("user.home") + "\\eoptemphtm.htm" + "\""
            };
            
            Process process = null;
            if (cleanup) {
                process = Runtime.getRuntime().exec(cleanWithCleanup);
            } else {
                process = Runtime.getRuntime().exec(cleanWithoutCleanup);
            }
            
            // waitFor blocks until the filter exits. Only exit code 1 avoids the message, and the
            // file is read back in either case.
            if (process.waitFor() != 1) {
                System.err.println("WordCleanUp operation failed.");
            }
            
            // step 4) read the cleaned Html content back to the Editor Pane
            FileInputStream input = new FileInputStream(System
                    .getProperty("user.home")
                    + "\\eoptemphtm.htm");
            InputStreamReader isr = new InputStreamReader(input, "utf-8");
            BufferedReader bReader = new BufferedReader(isr);
            StringBuffer sb = new StringBuffer();
            String line = "";
            // readLine strips terminators, and each line gets one space after it, so "a\nb"
            // becomes "a b ".
            while ((line = bReader.readLine()) != null) {
                sb.append(line);
                sb.append(' ');
            }
            bReader.close();
            
            // Post processing steps
            html = sb.toString();
            
            // Matches an opening span whose attributes contain font-family:Symbol and that is
            // followed directly by a middle dot and another span.
            Pattern fsSymbolSpan = Pattern
            .compile("<span[^>]*font-family:Symbol[^>]*>\u00b7<span");
            Pattern fsSymbol = Pattern.compile("font-family:Symbol");

            Matcher fsSymbolMatcher = fsSymbolSpan.matcher(html);
            StringBuffer buf = new StringBuffer();
            while (fsSymbolMatcher.find()) {
                Matcher m = fsSymbol.matcher(fsSymbolMatcher.group());
                // Only the matched text is edited, e.g. <span style="font-family:Symbol">·<span
                // becomes <span style="">·<span. quoteReplacement stops '$' and '\' in the HTML
                // from being read as group references.
                fsSymbolMatcher.appendReplacement(buf, Matcher.quoteReplacement(m.replaceAll("")));
            }
            fsSymbolMatcher.appendTail(buf);
            
            html = buf.toString();

            // Every remaining U+00B7 is then written as the bullet entity &#8226;.
            Pattern p = Pattern.compile("\u00b7");
            Matcher m = p.matcher(html);
            if (m.find()) {
                html = m.replaceAll("&#8226;");
            }
            
            // Reached only if every step above finished without an exception; otherwise the input
            // text is returned unchanged.
            success = true;
        } catch (FileNotFoundException fnf) {
            // FileNotFoundException and UnsupportedEncodingException are subclasses of
            // IOException, so their handlers must come first; each one only prints the trace.
            fnf.printStackTrace();
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Deletes both working files on success and on failure, so nothing is left in the home
            // directory.
            try {
                File filterExe = new File(System.getProperty("user.home")
                        + "\\filter.exe");
                File tempHtml = new File(System.getProperty("user.home")
                        + "\\eoptemphtm.htm");
                filterExe.delete();
                tempHtml.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (success)
            return html;
        else
            return text;
    }
}
