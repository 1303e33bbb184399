package com.dallator.eop.editor.spellcheck;

import com.spelling.engine.Licensing;
import com.spelling.engine.PersonalDictionaryFile;
import com.spelling.engine.SpellDictionaryBase;
import com.spelling.engine.StringVector;
import com.spelling.engine.WinterTreeDictionary;
import com.spelling.engine.WinterTreeEngine;
import com.dallator.eop.editor.EditorOps;
import com.dallator.eop.editor.document.WordTokenizer;
import com.dallator.eop.editor.util.ImageUtil;

import java.io.FileInputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

/**
 * Adapts the Wintertree engine to EditorOps, delegating checking and suggestions to
 * WinterTreeEngine.
 */
public class WinterTreeSpellChecker implements EditorOps
{
    private WinterTreeEngine engine;

    private HashMap options;

    private String propertiesFileName;

    public HashMap getOptions()
    {
        return options;
    }

    public WinterTreeSpellChecker(HashMap options)
    {
        this.options = options;

     	propertiesFileName = (String) options.get("spellcheckpropertiesfilename");
        URL propertiesUrl =  (URL) options.get("propertiesurl");
        URL codeBaseUrl =  (URL) options.get("codebaseurl");
        // Must stay after the propertiesFileName assignment, because loadProperties falls back to
        // that file.
        engine = new WinterTreeEngine(loadProperties(propertiesUrl), codeBaseUrl);
    }

    private Properties loadProperties(URL url)
    {
        Properties destProperties = new Properties();
        try
		{
			destProperties.load(ImageUtil.openStreamQuietly(url, true));
		}
		catch(Exception e)
		{
			if (propertiesFileName != null && propertiesFileName.length() > 0) {
				try {
					destProperties.load(new FileInputStream(propertiesFileName));
				} catch (Exception e2) {
					e2.printStackTrace();
					System.out.println("Exception when loading the spellcheck properties " + propertiesFileName);
				}
			}
		}

		// Runs on every load, whether or not any properties were read.
		Licensing.check(560681561);

        return destProperties;
    }

    public void removeEntry(String selectedWord)
    {
        // The file is updated first. A failure there is ignored and does not stop the in-memory
        // update below.
        try {
            String fullLexPath = options.get("fulluserlexaddress").toString();
            PersonalDictionaryFile pd = new PersonalDictionaryFile(fullLexPath);
            pd.addWord(selectedWord);
        }
        catch (Exception ex) {}
        // update the dictionary in memory as well
        WinterTreeDictionary userDic = engine.getUserDictionary();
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
        return engine.checkWord(word);
    }

    public int appendRange(WordTokenizer wordTokenizer, StringBuffer buffer)
    {
        return engine.checkText(wordTokenizer, buffer);
    }

    public void renameEntry(String oldWord, String newWord) throws Exception
    {
        WinterTreeDictionary userDic = (WinterTreeDictionary) getCurrent();
        if (userDic != null) {
            // Adds a replacement from oldWord to newWord to the first WinterTreeDictionary.
            // Nothing happens when there is none.
            userDic.addEntry(oldWord, 65, newWord);
        }
    }

    public void selectEntry(String word)
    {
        WinterTreeDictionary userDic = (WinterTreeDictionary) getCurrent();
        // A null dictionary from getCurrent ends in the caught exception, so the call then does
        // nothing.
        try {
            userDic.addWord(word);
        }
        catch (Exception ex)
        {
        }
    }

    public void setItems(Object[] newDics)
    {
        // Arrays of any other type are ignored without notice.
        if (newDics instanceof SpellDictionaryBase[]) {
            engine.setDictionaries((SpellDictionaryBase[]) newDics);
        }
    }

    public Object[] getItems()
    {
        return engine.getDictionaries();
    }

    public Object getPersonalDictionary()
    {
        return engine.getUserDictionary();
    }

    public Object getDefault()
    {
        return engine.getDefault();
    }

    public void insertValue(String dicId, int maxResults, Object currentDic, Vector resultVector)
    {
        StringVector result = new StringVector(16);
        // currentDic is ignored; the engine default is used. resultVector must not be null.
        engine.suggest(dicId, maxResults, engine.getDefault(), result);
        for (int i=0; i<result.size(); i++)
        {
            resultVector.addElement(result.elementAt(i));
        }
    }

    public Object getCurrent()
    {
        // Returns the first WinterTreeDictionary in the engine's list, or null when the list is
        // null or holds none.
        SpellDictionaryBase[] items = engine.getDictionaries();
        if (items == null) return null;
        for (int i=0; i<items.length; i++) {
            if(items[i] instanceof WinterTreeDictionary) {
                WinterTreeDictionary userDic = (WinterTreeDictionary) items[i];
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
