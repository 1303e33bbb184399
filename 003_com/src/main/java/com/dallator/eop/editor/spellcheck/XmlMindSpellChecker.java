/*
 * Adapts an XMLmind SpellChecker to EditorOps. The constructor tries a full setup from the options
 * map and falls back to a checker with default dictionaries when any step throws. Every
 * single-word check and suggestion lookup goes through the synchronized checkWordWithSuggestions,
 * because it sets the checker's shared input before reading results. appendRange walks a
 * WordTokenizer and turns the engine's codes into editor flags through mapCheckResult.
 */
package com.dallator.eop.editor.spellcheck;

import com.dallator.eop.editor.EditorOps;
import com.dallator.eop.editor.document.WordTokenizer;
import com.dallator.eop.editor.util.ImageUtil;
import com.xmlmind.spellcheck.engine.DictionaryManager;
import com.xmlmind.spellcheck.engine.SpellChecker;
import com.xmlmind.spellcheck.engine.SpellException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

public class XmlMindSpellChecker implements EditorOps
{
    private HashMap options;

    private SpellChecker checker;

    private String propertiesFileName;

    public XmlMindSpellChecker(HashMap options)
    {
        this.options = options;
        String selectedLang = (String) options.get("selectedlang");
        try
        {
            String dictPath = (String) options.get("dictpath");
            String userLexAddress = (String) options.get("fulluserlexaddress");
            // This field must be set before loadProperties runs below, because its file fallback
            // reads it.
            propertiesFileName = (String) options.get("spellcheckpropertiesfilename");
            URL propertiesUrl = (URL) options.get("propertiesurl");
            checker = new SpellChecker(dictPath);
            checker.setPersonalDictionaryPath(userLexAddress);
            checker.selectDictionary(selectedLang);
            // use properties for main sc settings
            checker.loadOptions(loadProperties(propertiesUrl));
        }
        catch (Exception ex)
        {
            // The fallback checker selects only the language. No personal dictionary path or
            // properties are applied. If this also throws, both traces are printed and checker
            // keeps whatever the first attempt assigned, or stays null.
            try
            {
                DictionaryManager manager = new DictionaryManager();
                checker = new SpellChecker(manager);
                checker.selectDictionary(selectedLang);
            }
            catch (Exception ex2)
            {
                ex.printStackTrace();
                ex2.printStackTrace();
            }
        }
    }

    /**
     * Learns the word into the "<personal>" dictionary and writes the personal dictionaries out at
     * once. Failures are only printed.
     */
    public void removeEntry(String selectedWord)
    {
        try
        {
            checker.learnWord(selectedWord, "<personal>");
            checker.savePersonalDictionaries();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public int lookupId(String word)
    {
        return checkWordWithSuggestions(word, null);
    }

    /**
     * Returns at the first word that fails or is doubled, with the tokenizer still on that word.
     * It returns 8 once the tokenizer is exhausted. For a failing word, buffer is cleared and
     * receives the first suggestion, if there is one.
     */
    public int appendRange(WordTokenizer wordTokenizer, StringBuffer buffer)
    {
        while (wordTokenizer.hasMoreElements())
        {
            String wrd = wordTokenizer.getWord();
            Vector v = new Vector();
            int result = checkWordWithSuggestions(wrd, v);
            if (result != 0)
            {
                buffer.setLength(0);
                if (v.size() != 0)
                {
                    buffer.append(v.get(0));
                }
            }
            // The doubled-word test comes before the result check, so a misspelled doubled word
            // returns 4, while buffer still holds its suggestion. Case is significant unless the
            // checker ignores case.
            if (!checker.getIgnoreDuplicates() && wordTokenizer.isDoubledWord(!checker.getIgnoreCase()))
            {
                return 4;
            }
            if (result != 0)
            {
                // Any code with bit 2 set records the word's length. For example, 2 and 3 both do
                // this, and 1 does not.
                if ((result & 2) != 0)
                {
                    wordTokenizer.setCachedLength(wrd.length());
                }
                return mapCheckResult(result);
            }
            // The tokenizer advances only past words that passed, meaning a result of 0.
            wordTokenizer.nextWord();
        }
        return 8;
    }

    /**
     * The replacement goes into "<temporary>", is not saved, and exceptions reach the caller.
     */
    public void renameEntry(String oldWord, String newWord) throws Exception
    {
        checker.learnAutoReplacement(oldWord, newWord, "<temporary>");
    }

    public void selectEntry(String word)
    {
        try
        {
            // Goes into "<temporary>" rather than the saved personal dictionary, so it lasts only
            // for this checker.
            checker.learnWord(word, "<temporary>");
        }
        catch (SpellException ex)
        {
            ex.printStackTrace();
        }
    }

    public Object getDefault()
    {
        return null;
    }

    public void setItems(Object[] newDics)
    {
    }

    public Object[] getItems()
    {
        return null;
    }

    public Object getCurrent()
    {
        try
        {
            // Returns the selected language's info, or null when reading it fails.
            return checker.getSelectedLanguageInfo();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * dictId is checked as a word, and its suggestions are appended to resultVector. The limit set
     * here stays on the checker for later calls as well.
     */
    public void insertValue(String dictId, int maxResults, Object currentDic, Vector resultVector)
    {
        if (resultVector != null)
        {
            checker.setSuggestionLimit(maxResults);
            checkWordWithSuggestions(dictId, resultVector);
        }
    }

    public String getTitle()
    {
        return "xmlmind";
    }

    /**
     * Returns checkNext's code, which stays 0 if checkNext throws. If the suggestion lookup for
     * the word throws, the no-argument getSuggestions is tried instead, and a failure there is
     * only printed.
     */
    private synchronized int checkWordWithSuggestions(String words, Vector resultVector)
    {
        int result = 0;
        checker.setInput(words);
        try
        {
            result = checker.checkNext();
            if (resultVector != null)
            {
                String[] items = checker.getSuggestions(words).toArray();
                for (int i = 0; i < items.length; i++)
                {
                    resultVector.addElement(items[i]); // string array
                }
            }
        }
        catch (SpellException ex)
        {
            try
            {
                if (resultVector != null)
                {
                    String[] items = checker.getSuggestions().toArray();
                    for (int i = 0; i < items.length; i++)
                    {
                        resultVector.addElement(items[i]);
                    }
                }
            }
            catch (SpellException ex2)
            {
                ex2.printStackTrace();
            }
        }
    	return result;
    }

    // maps the engine's result codes to the editor's status flags
    private int mapCheckResult(int checkResult)
    {
        // Turns 1 into 1, 2 into 16 and 3 into 128. Any other code is returned unchanged.
        switch (checkResult)
        {
            case 1:
                {
                    checkResult = 1;
                    break;
                }
            case 2:
                {
                    checkResult = 16;
                    break;
                }
            case 3:
                {
                    checkResult = 128;
                    break;
                }
        }
        return checkResult;
    }

    private Properties loadProperties(URL url)
    {
        Properties destProperties = new Properties();
        // Any exception from opening or reading the URL, including a failed load, leads to the
        // file fallback. Both streams are closed by try-with-resources, and an empty Properties
        // object is returned when both sources fail.
        try (InputStream in = ImageUtil.openStreamQuietly(url, true))
		{
			destProperties.load(in);
		}
		catch(Exception e)
		{
			if (propertiesFileName != null && propertiesFileName.length() > 0) {
				try (FileInputStream in = new FileInputStream(propertiesFileName)) {
					destProperties.load(in);
				} catch (Exception e2) {
					e2.printStackTrace();
					System.out.println("Exception when loading the spellcheck properties " + propertiesFileName);
				}
			}
		}
        return destProperties;
    }
}
