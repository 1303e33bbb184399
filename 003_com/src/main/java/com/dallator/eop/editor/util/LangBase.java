package com.dallator.eop.editor.util;

import com.dallator.eop.editor.EditorSettings;

import java.io.StringReader;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The strings of one locale, keyed by id. A locale document looks like
 * <pre>
 * &lt;locale&gt;&lt;product/&gt;&lt;version/&gt;&lt;language/&gt;
 *   &lt;localestrings&gt;&lt;string id="BTN_OK"&gt;OK&lt;/string&gt;...&lt;/localestrings&gt;
 * &lt;/locale&gt;
 * </pre>
 * It is valid when its root is a locale element holding at least one string.
 */
public class LangBase {

  private Hashtable strings = new Hashtable();

  private boolean valid = false;

  /**
   * Parses the text of a locale document; an empty text gives an invalid language base.
   */
  public LangBase(String document) throws Exception {
    if (document == null || document.trim().length() == 0) {
      return;
    }
    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new InputSource(new StringReader(document))).getDocumentElement();
    if (!root.getTagName().equals("locale")) {
      return;
    }
    NodeList list = root.getElementsByTagName("string");
    for (int i = 0; i < list.getLength(); i++) {
      Element string = (Element) list.item(i);
      strings.put(string.getAttribute("id"), string.getTextContent());
    }
    valid = !strings.isEmpty();
  }

  /**
   * Reads the locale document at the given URL through the editor's settings and parses it.
   */
  public LangBase(EditorSettings settings, String url) throws Exception {
    this(StreamUtil.readText(settings, url, null));
  }

  public boolean isValid() {
    return valid;
  }

  public boolean contains(String key) {
    return key != null && strings.containsKey(key);
  }

  /**
   * The string under the key; a key the locale does not hold is returned as it is.
   */
  public String getString(String key) {
    if (!contains(key)) {
      return key;
    }
    return (String) strings.get(key);
  }
}
