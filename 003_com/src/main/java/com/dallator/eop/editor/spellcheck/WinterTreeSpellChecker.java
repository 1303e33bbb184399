/*
 * Wraps one PropSpellingSession, built in the constructor from properties and a code-base URL
 * taken from the options map. Checks, suggestions and lexicon lists are all forwarded to that
 * session. Properties are read from a URL first, or from a local file when that fails. New words
 * go to a file lexicon, to the session's memory lexicon, or to the first MemTextLexicon in the
 * session's lexicon list, and their exceptions are swallowed.
 */
package com.dallator.eop.editor.spellcheck;

import com.wintertree.ssce.FileTextLexicon;
import com.wintertree.ssce.Lexicon;
import com.wintertree.ssce.LicenseKey;
import com.wintertree.ssce.MemTextLexicon;
import com.wintertree.ssce.PropSpellingSession;
import com.wintertree.ssce.SuggestionSet;
import com.dallator.eop.editor.EditorOps;
import com.dallator.eop.editor.document.WordTokenizer;
import com.dallator.eop.editor.util.ImageUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

/**
 * Adapts the Wintertree engine to EditorOps, delegating checking and suggestions to
 * PropSpellingSession.
 */
public class WinterTreeSpellChecker implements EditorOps
{
    private PropSpellingSession engine;

    private HashMap options;

    private String propertiesFileName;

    public HashMap getOptions()
    {
        return options;
    }

    public WinterTreeSpellChecker(HashMap options)
    {
        this.options = options;

     	// This field must be set before loadProperties runs below, because the file fallback there
     	// reads it.
     	propertiesFileName = (String) options.get("spellcheckpropertiesfilename");
        URL propertiesUrl =  (URL) options.get("propertiesurl");
        URL codeBaseUrl =  (URL) options.get("codebaseurl");
        engine = new PropSpellingSession(loadProperties(propertiesUrl), codeBaseUrl);
    }

    /**
     * Returns whatever could be loaded, which is an empty Properties object when both the URL and
     * the file fail. Errors are only printed.
     */
    private Properties loadProperties(URL url)
    {
        Properties destProperties = new Properties();
        InputStream in = null;
        try
		{
			in = ImageUtil.openStreamQuietly(url, true);
			destProperties.load(in);
		}
		catch(Exception e)
		{
			// The file is tried only when reading from the URL threw, and only when a non-empty
			// file name was given.
			if (propertiesFileName != null && propertiesFileName.length() > 0) {
				InputStream fin = null;
				try {
					fin = new FileInputStream(propertiesFileName);
					destProperties.load(fin);
				} catch (Exception e2) {
					e2.printStackTrace();
					System.out.println("Exception when loading the spellcheck properties " + propertiesFileName);
				} finally {
					closeQuietly(fin);
				}
			}
		}
		finally
		{
			// Both streams go through closeQuietly, so a failing close cannot hide the loaded
			// properties.
			closeQuietly(in);
		}

		LicenseKey.setKey(560681561);

        return destProperties;
    }

    private void closeQuietly(InputStream in)
    {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Appends the word both to the file lexicon at "fulluserlexaddress" and to the session's
     * memory lexicon. If the option is absent, the toString call throws inside the first try, and
     * the in-memory update still runs.
     */
    public void removeEntry(String selectedWord)
    {
        try {
            String fullLexPath = options.get("fulluserlexaddress").toString();
            FileTextLexicon pd = new FileTextLexicon(fullLexPath);
            pd.addWord(selectedWord);
        }
        catch (Exception ex) {}
        // update the dictionary in memory as well
        MemTextLexicon userDic = engine.getMemLexicon();
        if (userDic != null) {
        	try {
        		userDic.addWord(selectedWord);
        	}
        	catch(Exception ex)
        	{}
        }
    }

    public int lookupId(String word)
    {
        return engine.check(word);
    }

    public int appendRange(WordTokenizer wordTokenizer, StringBuffer buffer)
    {
        return engine.check(wordTokenizer, buffer);
    }

    public void renameEntry(String oldWord, String newWord) throws Exception
    {
        // Goes through getCurrent, so the replacement lands in the first MemTextLexicon of the
        // lexicon list, not in the session's own memory lexicon. Any exception from addWord
        // reaches the caller.
        MemTextLexicon userDic = (MemTextLexicon) getCurrent();
        if (userDic != null) {
            // Adds a replacement from oldWord to newWord to the first MemTextLexicon.
            // Nothing happens when there is none.
            userDic.addWord(oldWord, 65, newWord);
        }
    }

    public void selectEntry(String word)
    {
        // When getCurrent returns null, the addWord call throws inside the try and is swallowed,
        // so nothing is added.
        MemTextLexicon userDic = (MemTextLexicon) getCurrent();
        try {
            userDic.addWord(word);
        }
        catch (Exception ex)
        {
        }
    }

    public void setItems(Object[] newDics)
    {
        // The instanceof test checks the array's runtime type, so an Object[] that merely holds
        // Lexicon objects is ignored.
        if (newDics instanceof Lexicon[]) {
            engine.setLexicons((Lexicon[]) newDics);
        }
    }

    public Object[] getItems()
    {
        return engine.getLexicons();
    }

    public Object getPersonalDictionary()
    {
        return engine.getMemLexicon();
    }

    public Object getDefault()
    {
        return engine.comparator;
    }

    public void insertValue(String dicId, int maxResults, Object currentDic, Vector resultVector)
    {
        // Suggestions for dicId are scored with the session's comparator and then copied in rank
        // order after any entries already in resultVector.
        SuggestionSet result = new SuggestionSet(16);
        engine.suggest(dicId, maxResults, engine.comparator, result);
        for (int i=0; i<result.size(); i++)
        {
            resultVector.addElement(result.wordAt(i));
        }
    }

    public Object getCurrent()
    {
        // Returns the first MemTextLexicon in the engine's list, or null when the list is
        // null or holds none.
        Lexicon[] items = engine.getLexicons();
        if (items == null) return null;
        for (int i=0; i<items.length; i++) {
            if(items[i] instanceof MemTextLexicon) {
                MemTextLexicon userDic = (MemTextLexicon) items[i];
                return userDic;
            }
        }
        return null;
    }

    public String getTitle()
    {
        return "wintertree";
    }

}
