/*
 * Lowercases every opening and closing npsobj and npspm tag, whatever its letter case, before the
 * inherited load and save clean-up runs on the text.
 */
import com.dallator.eop.bean.custom.CleanUpProcess;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NpsCleanup extends CleanUpProcess {

  //--- Constants ---
  private static final Map _rules = new HashMap();

  static {
    // (?i) makes the match case-insensitive, and the trailing word boundary keeps attributes
    // intact while leaving longer names such as npsobjx unmatched.
    _rules.put("(?i)<npsobj\\b", "<npsobj");
    _rules.put("(?i)</npsobj>", "</npsobj>");
    _rules.put("(?i)<npspm\\b", "<npspm");
    _rules.put("(?i)</npspm>", "</npspm>");

  }

  //--- Constructors ---
  public NpsCleanup(Object object) {
    super(object);
  }

  //--- Methods ---
  @Override
  public String cleanUpOnLoad(String text) throws Exception {
    return super.cleanUpOnLoad(convertNpsTags(text));
  }

  @Override
  public String cleanUpOnSave(String text) throws Exception {
    return super.cleanUpOnSave(convertNpsTags(text));
  }

  // Normalizes NPS tags of any letter case to lowercase.
  static String convertNpsTags(String text) {
    // HashMap order is unspecified, but the four patterns match different text, so the order does
    // not change the result.
    Iterator i = _rules.keySet().iterator();
    while (i.hasNext()) {
      String pattern = (String) i.next();
      String replacement = (String) _rules.get(pattern);
      text = text.replaceAll(pattern, replacement);
    }
    return text;
  }
}
