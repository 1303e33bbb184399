// Stand-in for the Wintertree SSCE spelling engine (com.wintertree.ssce.FileTextLexicon), which no registry serves.
package com.wintertree.ssce;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * A lexicon read from a text file (see Lexicon for the format); added words are appended to it.
 */
public class FileTextLexicon extends Lexicon {
    private String fileName;

    /** Reads the file, if it exists; a missing file is an empty lexicon. */
    public FileTextLexicon(String fileName) {
        this.fileName = fileName;
        File file = new File(fileName);
        try {
            if (file.exists())
                readEntries(new FileInputStream(file));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** A lexicon read from a stream, such as a resource in a dictionary jar. */
    FileTextLexicon(String fileName, InputStream in) throws IOException {
        this.fileName = fileName;
        readEntries(in);
    }

    public String getFileName() {
        return fileName;
    }

    /** Adds the word as correct and appends it to the file. */
    public void addWord(String word) {
        putEntry(word, IGNORE_ACTION, "");
        try {
            FileWriter writer = new FileWriter(fileName, true);
            writer.write(System.lineSeparator() + word);
            writer.close();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
