/*
 * Acts as a facade: most calls are forwarded to the shared EditorContext, and content loads and
 * clears end with a document update, a view refresh and a caret update. It also works out which
 * borders of a table cell to draw by comparing the spans of neighbouring cells, and renders HTML
 * into an Image through a separate off-screen context. Spell checking runs through the dictionary
 * and helper fields: loadDictionary builds the session and adds the user word list through
 * addDictionary, and refreshDocument stops the old SpellCheckThread and starts a new one with that
 * session. Preferences, dictionary jars and the user word list are kept in a .dallator folder
 * under the user's home.
 */
package com.dallator.eop.editor;

import com.dallator.eop.editor.css.ContentLoader;
import com.dallator.eop.editor.document.DocumentModel;
import com.dallator.eop.editor.document.HtmlDocument;
import com.dallator.eop.editor.document.IconCache;
import com.dallator.eop.editor.document.Selection;
import com.dallator.eop.editor.document.TableLayout;
import com.dallator.eop.editor.document.WordCursor;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.HtmlTags;
import com.dallator.eop.editor.model.CellBorders;
import com.dallator.eop.editor.model.SearchOptions;
import com.dallator.eop.editor.model.StoreStyle;
import com.dallator.eop.editor.model.StoreStyleSheet;
import com.dallator.eop.editor.util.ContentUtilities;
import com.dallator.eop.editor.util.LangBase;
import com.dallator.eop.editor.util.SelectionUtil;
import com.dallator.eop.editor.util.TextSearcher;
import com.dallator.eop.editor.util.UrlStreams;
import com.wintertree.ssce.FileTextLexicon;
import com.wintertree.ssce.Lexicon;
import com.wintertree.ssce.LicenseKey;
import com.wintertree.ssce.PropSpellingSession;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Thin facade over the shared EditorContext, view, caret and document model. It also owns the
 * background spell-check thread and the PropSpellingSession it uses.
 */
public class DocumentEditor2
{
  /**
   * None of these four fields is assigned in this class, so they must be set before any method
   * that uses them runs, or a NullPointerException follows.
   */
  EditorContext context;
  EditorView view;
  CaretState caret;
  DocumentModel document;

  private int counter = 0;
  /**
   * Running spell-check worker, or null; refreshDocument removes it from the view, interrupts it
   * and replaces it.
   */
  SpellCheckThread helper;
  /**
   * Session built by loadDictionary; it is null before the first load, after a forced reload, or
   * when building the session fails.
   */
  PropSpellingSession dictionary;
  /**
   * Holds the last text passed to loadFromUrl, which getLastText returns.
   */
  private String lastText = new String();

  /**
   * Requires the session to be loaded already, because dictionary.getDictionaries() is called on
   * the field without a null check.
   */
  public void addDictionary(FileTextLexicon dict) throws Exception
  {
    // The new file is appended only if no FileTextLexicon already in the list equals it. Once a
    // match is found, later entries are not compared.
    Lexicon[] items = dictionary.getDictionaries();
    boolean found = false;
    for (int i = 0; i < items.length; i++)
    {
      if (items[i] instanceof FileTextLexicon &&
          !found)
      {
        found = ((FileTextLexicon) items[i]).equals(dict);
      }
    }
    if (!found)
    {
      // Builds an array one slot longer, so the new lexicon goes last; for example, two existing
      // lexicons give three, with dict at index 2.
      Lexicon[] newItems = new Lexicon[items.length + 1];
      for (int i = 0; i < items.length; i++)
      {
        newItems[i] = items[i];
      }
      newItems[newItems.length - 1] = dict;
      // The longer array replaces the session's whole list of lexicons.
      dictionary.setDictionaries(newItems);
    }
  }

  /**
   * Returns a flag for each side of the cell that holds index, or null when index is outside a
   * table. A side becomes false at the table edge, next to a neighbour whose span differs, next to
   * certain cells whose state is 1, or when any lookup throws.
   */
  public CellBorders getCellBorders(int index)
  {
    boolean left = true;
    boolean top = true;
    boolean right = true;
    boolean bottom = true;

    if (document.isInTable(index))
    {
      TableLayout table = document.getTable(index);
      TableLayout.Row[] rows = table.getRows(table.getRowStart(), table.getRowEnd());
      int row = table.getRowIndex(index);
      // Both the column and the cell are looked up in the row that holds index, so col is the
      // cell's starting column in that row.
      int col = rows[row].getColumnIndex(index);
      TableLayout.Cell cell = rows[row].getCellFor(index);
      //left
      if (col == 0)
      {
        left = false;
      }
      else
      {
        try
        {
          TableLayout.Cell prev = rows[row].getCell(col - 1);
          // A left neighbour with state 1 is replaced by the cell at its origin, but only when
          // that origin is in the same row; otherwise left is cleared.
          if (prev.getState() == 1)
          {
            Point prevPoint = prev.getOrigin();
            if (prevPoint.y != row)
            {
              left = false;
            }
            else
            {
              prev = rows[prevPoint.y].getCell(prevPoint.x);
            }
          }
          // Compares row spans. For example, if this cell spans 2 rows and its left neighbour
          // spans 1, left becomes false.
          if (!(prev.getRowSpan() == cell.getRowSpan()))
          {
            left = false;
          }
        }
        catch (Exception e)
        {
          // Any exception during the lookup, such as a column out of range, counts as no border on
          // this side.
          left = false;
        }
      }
      //right
      try
      {
        // The cell's last column is col + colSpan - 1. With col 2 and colSpan 2 in a 4-column
        // table, 2 + 2 - 1 = 3, the last index, so right is false.
        if (col + cell.getColSpan() - 1 == table.getColumnCount() - 1)
        {
          right = false;
        }
        else
        {
          // The right neighbour starts just past this cell's span. Unlike the left side, a
          // neighbour with state 1 always clears right and is not followed to its origin.
          TableLayout.Cell next = rows[row].getCell(col + cell.getColSpan());
          if (next.getState() == 1)
          {
            right = false;
          }
          else if (!(next.getRowSpan() == cell.getRowSpan()))
          {
            right = false;
          }
        }
      }
      catch (Exception e)
      {
        right = false;
      }
      //top
      if (row == 0)
      {
        top = false;
      }
      else
      {
        try
        {
          TableLayout.Cell prev = rows[row - 1].getCell(col);
          if (prev.getState() == 1)
          {
            Point prevPoint = prev.getOrigin();
            // For the top side, the origin's column must match col; a covered cell whose origin is
            // in another column clears top.
            if (prevPoint.x != col)
            {
              top = false;
            }
            else
            {
              prev = rows[prevPoint.y].getCell(prevPoint.x);
            }
          }
          // Compares column spans, so a cell under a wider or narrower cell gets no top border.
          if (!(prev.getColSpan() == cell.getColSpan()))
          {
            top = false;
          }
        }
        catch (Exception e)
        {
          top = false;
        }
      }
      //bottom
      try
      {
        // The cell's last row is row + rowSpan - 1. For example, row 1 with rowSpan 3 in a 4-row
        // table gives 3, the last index, so bottom is false.
        if (row + cell.getRowSpan() - 1 == table.getRowCount() - 1)
        {
          bottom = false;
        }
        else
        {
          // The neighbour below is read from the first row after this cell's span, in the same
          // column.
          TableLayout.Cell next = rows[row + cell.getRowSpan()].getCell(col);
          if (next.getState() == 1)
          {
            bottom = false;
          }
          else if (!(next.getColSpan() == cell.getColSpan()))
          {
            bottom = false;
          }
        }
      }
      catch (Exception e)
      {
        bottom = false;
      }
      CellBorders result =
          new CellBorders(left, top, right, bottom);
      return result;
    }

    return null;
  }

  /**
   * Resets the content model for replacement and loads url with mode byte 0. It then updates the
   * document, refreshes the view and updates the caret, in that order, so that layout, painting
   * and caret match the new content.
   */
  public void replaceContent(String url)
  {
    context.getContentModel().resetForReplace();
    ContentLoader loader = new ContentLoader(context, context.getContentModel());
    loader.load(
            url,
            (byte) 0);
    context.getDocument().update();
    view.refresh(true);
    caret.update();
  }

  public void appendContent(String url)
  {
    // Unlike replaceContent, this does not reset the model, builds the loader without the context,
    // and uses mode byte 4.
    ContentLoader loader = new ContentLoader(context.getContentModel());
    loader.load(
            url,
            (byte) 4);
    context.getDocument().update();
    view.refresh(true);
    caret.update();
  }

  public String getLastText()
  {
    return lastText;
  }

  /**
   * Errors while resolving or loading are printed and not rethrown. The view refresh and caret
   * update still run afterwards in their own try block.
   */
  public void loadFromUrl(String text)
  {
    lastText = text;
    context.setDocumentName(text);
    context.getContentModel().resetForLoad();
    ContentLoader loader = new ContentLoader(context, context.getContentModel());
    try
    {
      // The loader receives the resolved content, while the raw text is used only as the document
      // name and as a possible base URL.
      String data = ContentUtilities.resolve(context, text, null);
      try
      {
        // If the text parses as a URL, it becomes the loader's base; otherwise the
        // MalformedURLException is ignored and no base is set.
        URL url = new URL(text);
        loader.setBaseUrl(url);
      }
      catch (Exception e)
      {

      }
      loader.load(data, (byte) 2);
      context.getDocument().update();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // Errors from the refresh or the caret update are ignored.
    try
    {
      view.refresh(true);
      caret.update();
    }
    catch (Exception ex)
    {
    }

  }

  /**
   * Unlike loadFromUrl, this rethrows failures after printing them and does not refresh the view
   * or the caret itself.
   */
  public void loadFromString(String text) throws Exception
  {
    context.setDocumentName(text);
    ContentLoader loader = new ContentLoader(context, context.getContentModel());
    String url = null;
    try
    {
      // resolveContent sets the view busy and clears the flag itself. The finally block below
      // clears it again when resolving or loading throws.
      url = resolveContent(
              text,
              null);
      loader.load(
              url,
              (byte) 2);
      context.getDocument().update();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw e;
    }
    finally
    {
      view.setBusy(false);
    }
  }


  /**
   * Empties the content model, then runs the same update, refresh and caret sequence as the
   * loaders.
   */
  public void clearAndRefresh()
  {
    context.getContentModel().clear();
    document.update();
    view.refresh(true);
    caret.update();
  }

  /**
   * Unit name kept for callers; it defaults to pt and no other method in this class reads it.
   */
  public String unit = "pt";

  public void setUnit(String unit)
  {
    this.unit = unit;
  }

  public String getUnit()
  {
    return this.unit;
  }

  public boolean trackChanges = false;

  public void setTrackChanges(boolean b)
  {
    this.trackChanges = b;
  }

  public boolean isTrackChanges()
  {
    return trackChanges;
  }

  /**
   * Lays out the html in a new off-screen EditorContext with its own HtmlDocument, header text and
   * icon cache, instead of the live context. The live DocumentEditor then paints the result into
   * the returned Image.
   */
  public Image renderPreview(String html, Dimension prefSize, Dimension maxSize, Component comp)
  {
    Selection sel = null;

    EditorContext lContext = new EditorContext();
    lContext.setOffscreen(true);

    lContext.setDocument(new HtmlDocument(lContext));
    lContext.setHeaderText(getHeaderText());

    // The context's editor must be a DocumentEditor, or this cast throws ClassCastException.
    DocumentEditor editor = (DocumentEditor) context.getEditor();
    try {
        // If wrapping throws, the unwrapped html is used for both the preparation step and the
        // layout.
        html = wrapHtml(html);
    } catch (Exception xp) {
    }
    editor.preparePreview(html, prefSize, maxSize, comp, lContext);

    IconCache iconCache = new IconCache(
            comp,
            DocumentEditor.class.getResource(""));

    lContext.setIconCache(iconCache);

    // If layout fails, sel stays null and that null is passed to renderImage.
    try
    {
      sel = layoutHtml(html, lContext, lContext.getDocument());
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    // Validation runs only when the preview context reports that it needs it, so layout is done
    // before painting.
    if (lContext.needsValidation())
    {
      lContext.validate(true);
    }

    Image img = editor.renderImage(lContext, sel);
    // The off-screen flag is cleared only after the image has been produced.
    lContext.setOffscreen(false);

    return img;

  }

  /**
   * Creates the .dallator folder under the user's home if missing. With home /home/u and
   * separator "/", the result is /home/u/.dallator/eopuserpreferences. If no separator property
   * is set, a backslash is used.
   */
  public String getPreferencesPath()
  {
    String home = System.getProperty("user.home");
    String sep = System.getProperty("file.separator");
    if (sep == null)
    {
      sep = "\\";
    }
    StringBuffer sb = new StringBuffer(home).append(sep).append(".dallator").append(sep);

    File file = new File(sb.toString());
    if (!file.exists())
    {
      file.mkdirs();
    }
    return sb.append("eopuserpreferences").toString();
  }

  /**
   * Works in two modes. Given null, it loads and returns the saved properties, or an empty
   * Properties when the file is missing or unreadable. Given a Properties object, it writes it to
   * the preferences file and returns null, ignoring any write error.
   */
  public Properties loadOrStorePreferences(Properties props)
  {
    String path = getPreferencesPath();

    if (props == null)
    {
      props = new Properties();
      FileInputStream fis = null;
      try
      {
        // The stream is closed inside the try and again in finally; the second close covers paths
        // where load throws.
        fis = new FileInputStream(path);
        props.load(fis);
        fis.close();
        return props;
      }
      catch (Exception e)
      {
        return new Properties();
      }
      finally
      {
        if (fis != null)
        {
          try
          {
            fis.close();
          }
          catch (Exception xe)
          {
          }
        }
      }
    }
    else
    {
      FileOutputStream outStream = null;
      try
      {
        outStream = new FileOutputStream(path);
        // The file is written with an empty comment header and replaces any earlier preferences
        // file.
        props.store(outStream, "");
        outStream.close();
      }
      catch (Exception e)
      {
      }
      finally
      {
        if (outStream != null)
        {
          try
          {
            outStream.close();
          }
          catch (Exception xe)
          {
          }
        }
      }
    }
    return null;
  }

  public void applySetting(boolean b, String s)
  {
    context.setOption(b, s);
  }

  public void applyProperties(Properties p)
  {
    context.setProperties(p);
  }

  public Properties getSettings()
  {
    return context.getProperties();
  }

  public int[] getSelectedRange(int x, boolean searchAll)
  {
    return SelectionUtil.getSelectedRange(context, x, searchAll);
  }

  /**
   * Sets the view busy while resolving; the finally block clears the flag whether or not resolve
   * throws.
   */
  public String resolveContent(String content, String unit) throws Exception
  {
    view.setBusy(true);
    try
    {
      return ContentUtilities.resolve(context, content, unit);
    }
    finally
    {
      view.setBusy(false);
    }
  }

  /**
   * Passes forceReload as true, so when checking is on the dictionary is rebuilt on every call.
   */
  public void refreshDocument(boolean doCheck, String dictPath)
  {
    refreshDocument(doCheck, dictPath, true);
  }

  /**
   * Stops any previous worker first, then clears existing spelling marks. If doCheck is set, it
   * reuses or reloads the session and starts a new SpellCheckThread registered with the view. With
   * doCheck false, no worker runs but marks are still cleared.
   */
  public void refreshDocument(boolean doCheck, String dictPath, boolean forceReload)
  {
    if (helper != null)
    {
      view.removeWorker(helper);
      helper.interrupt();
      helper = null;
    }
    if (forceReload)
    {
      // Dropping the session here makes the reload below build a fresh one instead of reusing the
      // cached one.
      dictionary = null;
    }
    SpellCheckThread.clearMarks((HtmlDocument) document);
    if (doCheck)
    {
      if (forceReload || dictionary == null)
      {
        loadDictionary(dictPath);
      }
      // If loading failed and left the session null, no worker is started.
      if (dictionary != null)
      {
        helper = new SpellCheckThread(context, dictionary);
        view.addWorker(helper);
        helper.start();
      }
    }

    // Sends the view a selection that covers the whole document; for a document of length 120 the
    // range is 0 to 120.
    Selection sel = new Selection(
        0,
        document.getLength(),
        document.getRange(0, document.getLength()),
        Selection.ITEM);
    view.updateSelection(sel, false, true, true);
  }

  // Copies the dictionary jar into the user's .dallator folder unless it is already there.
  void downloadDictionary(String dictPath, String jarPath) throws Exception
  {
    String fileName = getDictionaryPath();
    if (new File(fileName).exists())
    {
      return;
    }
    InputStream input = null, bufferedInput = null;
    FileOutputStream fileOutput = null;
    boolean completed = false;
    try
    {
      int size = 4096;
      // The dictionary source is resolved against the code base, so a relative name is read from
      // next to it.
      URL url = new URL(context.getCodeBase(),
                        dictPath);
      input = UrlStreams.openStream(url, true);
      fileOutput = new FileOutputStream(fileName);
      // If openStream returns null, the output file has already been created; it is deleted in
      // finally because completed stays false.
      if (input != null)
      {
        bufferedInput = new BufferedInputStream(input);
        // Each read is capped at 4096 bytes, so the extra byte in the buffer is never filled.
        byte[] buf = new byte[size + 1];
        int count = -1;

        // Copying stops when read returns 0 or -1.
        while ( (count = bufferedInput.read(
            buf, 0, size)) > 0)
        {
          fileOutput.write(buf, 0, count);
        }
        completed = true;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      try
      {
        if (input != null)
        {
          input.close();
        }
        if (bufferedInput != null)
        {
          bufferedInput.close();
        }
        if (fileOutput != null)
        {
          fileOutput.close();
        }
      }
      catch (Exception xy)
      {
      }
      // A failed or partial copy is deleted, so the existence check at the top does not block a
      // later retry.
      if (!completed)
      {
        new File(fileName).delete();
      }
    }
  }

  /**
   * Builds the local jar name from the dictionary name and variant. For example, "dicts/en.zip"
   * with variant "US" and home /home/u gives /home/u/.dallator/en.US.jar. The name must contain
   * a "." after its last separator, or substring throws.
   */
  public String getDictionaryPath()
  {
    String home = System.getProperty("user.home");
    String sep = System.getProperty("file.separator");
    if (sep == null)
    {
      sep = "\\";
    }
    StringBuffer sb = new StringBuffer(home).append(sep).append(".dallator").append(sep);

    File file = new File(sb.toString());
    if (!file.exists())
    {
      file.mkdirs();
    }
    String url = context.getDictionaryName();
    // Looks for the platform separator first, then '/', then '\\'. With none found, x is -1 and
    // the increment makes it 0, the start of the name.
    int x = url.lastIndexOf(sep);
    if (x == -1)
    {
      x = url.lastIndexOf("/") == -1 ? url.lastIndexOf("\\") : url.lastIndexOf("/");
    }
    x++;
    sb.append(url.substring(x, url.lastIndexOf(".")));
    // The variant is added only when set; without one, "en.zip" gives en.jar.
    if (context.getDictionaryVariant() != null)
    {
      sb.append(".").append(context.getDictionaryVariant());
    }
    sb.append(".jar");
    return sb.toString();
  }


  // Path of the user's own word list, named after the dictionary.
  public String getUserDataPath()
  {
    String home = System.getProperty("user.home");
    String sep = System.getProperty("file.separator");
    if (sep == null)
    {
      sep = "\\";
    }
    StringBuffer sb = new StringBuffer(home).append(sep).append(".dallator").append(sep);

    File file = new File(sb.toString());
    if (!file.exists())
    {
      file.mkdirs();
    }
    // Falls back to the lexicon name, and returns null when neither name is set. For example,
    // "en.zip" gives .../.dallator/en.user.tlx.
    String url = null;
    url = context.getDictionaryName();
    if (url == null)
    {
      url = context.getLexiconName();
      if (url == null)
      {
        return null;
      }
    }
    // The same name extraction as getDictionaryPath: the part after the last separator, up to the
    // last dot.
    int x = url.lastIndexOf(sep);
    if (x == -1)
    {
      x = url.lastIndexOf("/") == -1 ? url.lastIndexOf("\\") : url.lastIndexOf("/");
    }
    x++;
    sb.append(url.substring(x, url.lastIndexOf(".")));
    sb.append(".user").append(".tlx");
    return sb.toString();
  }

  /**
   * Order: copy the jar locally, read the properties, build the PropSpellingSession, then attach the user
   * word list. Returns null if building the checker throws.
   */
  PropSpellingSession loadDictionary(String dictPath)
  {
    // The busy flag is set here and cleared only at the end of the method.
    view.setBusy(true);

    // The jar is copied only when a dictionary name is set. A failed copy is printed and loading
    // goes on.
    if (context.getDictionaryName() != null)
    {
      try
      {
        downloadDictionary(
            context.getDictionaryName(),
            context.getDictionaryVariant());
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    try
    {
      dictionary = null;
      Properties props = new Properties();
      try
      {
        URL url = null;
        // An explicit dictPath is resolved against the code base. Otherwise the properties come
        // from the root of the local jar, named after the dictionary; for example, "en.zip" gives
        // en.properties.
        if (dictPath != null && dictPath.length() > 0)
        {
          url = new URL(context.getCodeBase(),
                        dictPath);
        }
        else
        if (context.getDictionaryName() != null)
        {
          String urlString = "jar:file://" + getDictionaryPath() + "!/";
          URL jarURL = new URL(urlString);
          String sep = System.getProperty("file.separator");
          if (sep == null)
          {
            sep = "\\";
          }
          String temp = context.getDictionaryName();
          int x = temp.lastIndexOf(sep);
          if (x == -1)
          {
            x = temp.lastIndexOf("/") == -1 ? temp.lastIndexOf("\\") : temp.lastIndexOf("/");
          }
          x++;
          String dictName = temp.substring(x, temp.lastIndexOf("."));
          url = new URL(jarURL, dictName + ".properties");
        }
        InputStream urlStream = UrlStreams.openStream(url, true);
        try
        {
          props.load(urlStream);
        }
        finally
        {
          if (urlStream != null)
          {
            urlStream.close();
          }
        }
      }
      catch (Exception e)
      {
        // If reading through a URL fails, dictPath is tried again as a local file. If that also
        // throws, the outer catch leaves dictionary null. With no dictPath, props stay empty and
        // the session is still built.
        if (dictPath != null && dictPath.length() > 0)
        {
          FileInputStream fileStream = new FileInputStream(dictPath);
          try
          {
            props.load(fileStream);
          }
          finally
          {
            fileStream.close();
          }
        }
      }
      // LicenseKey is initialised before the PropSpellingSession is built.
      LicenseKey.setKey(560681561);
      // When a dictionary name is set, the session resolves its files against the local jar
      // instead of the code base.
      URL codebase = context.getCodeBase();
      if (context.getDictionaryName() != null)
      {
        String urlString = "jar:file://" + getDictionaryPath() + "!/";
        URL jarURL = new URL(urlString);
        codebase = jarURL;
      }
      dictionary = new PropSpellingSession(props, codebase);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      System.out.println("Exception when loading the spellcheck properties " + dictPath);
    }
    // The user word list is attached only after the session exists. If the session is null,
    // addDictionary throws and the error is ignored.
    try
    {
      String path = getUserDataPath();
      if (path != null)
      {
        File userFile = new File(path);
        if (!userFile.exists())
        {
          // A missing user word list is created with this single header line before it is opened
          // as a FileTextLexicon.
          FileWriter fw = new FileWriter(userFile);
          fw.write("#LID 30840");
          fw.close();
        }
        FileTextLexicon userData = new FileTextLexicon(path);
        addDictionary(userData);
      }
    }
    catch (Exception ex)
    {
    }
    view.setBusy(false);
    return dictionary;
  }

  /**
   * Loads the session on first use. If building it fails, null is returned and the next call tries
   * again.
   */
  public PropSpellingSession getDictionary(String dictPath)
  {
    if (dictionary == null)
    {
      loadDictionary(dictPath);
    }
    return dictionary;
  }

  /**
   * A new WordCursor is created on every call; none is cached here.
   */
  public WordCursor getWordCursor(boolean findFirst)
  {
    return new WordCursor(view, findFirst, context);
  }

  public TextSearcher getTextSearcher()
  {
    return new TextSearcher(view, context);
  }

  public SearchOptions createSearchResult(
      String part1,
      String match,
      String part2,
      String value,
      boolean word,
      boolean sensitive,
      boolean replace,
      boolean format,
      boolean content)
  {
    return new SearchOptions(part1, word, content);
  }

  /**
   * Returns null when no style manager is set on the context.
   */
  public StoreStyle getStoreStyle()
  {
    if (context.getStyleManager() != null)
    {
      return context.getStyleManager().getStoreStyle();
    }
    return null;
  }

  public int getCaretIndex()
  {
    return context.getCaretIndex();
  }

  public void setCaretIndex(int x)
  {
    context.setCaretIndex(x);
  }

  public boolean isOptionSet()
  {
    return context.isOptionSet();
  }

  public void setOptionSet(boolean set)
  {
    context.setOptionSet(set);
  }

  public boolean isAutoSave()
  {
    return context.isAutoSave();
  }

  public void setAutoSave(boolean set)
  {
    context.setAutoSave(set);
  }

  public void setSnapEnabled(boolean x)
  {
    context.setSnapEnabled(x);
  }

  public String getTitleText()
  {
    return context.getTitleText();
  }

  public void setTitleText(String title)
  {
    context.setTitleText(title);
  }

  public String getHeaderText()
  {
    return context.getHeaderText();
  }

  public void setFooterText(String text)
  {
    context.setHeaderText(text);
  }

  /**
   * Sets status 4 on every element in the half-open range from start to end; for example, 5 to 8
   * marks 5, 6 and 7. isMarkedAt tests the same value.
   */
  public void markRange(int spelllIndexStartM, int spellIndexEndM)
  {
    HtmlDocument doc = (HtmlDocument) context.getDocument();
    for (int i = spelllIndexStartM; i < spellIndexEndM; i++)
    {
      doc.getElementAt(i).setStatus(4);
    }
  }

  public boolean isMarkedAt(int index)
  {
    HtmlDocument doc = (HtmlDocument) context.getDocument();
    return (doc.getElementAt(index).getStatus() == 4);
  }

  public void setLangBase(LangBase base)
  {
    context.setLangBase(base);
  }

  public void setStyleSheetObject(StoreStyleSheet obj)
  {
    context.setStoreStyleSheet(obj);
  }

  public StoreStyleSheet getStoreStyleSheet()
  {
    return context.getStoreStyleSheet();
  }

  public void setItems(Vector items)
  {
    context.setItems(items);
  }

  public void setAttributeTable(Hashtable attributeTable)
  {
    context.setAttributeTable(attributeTable);
  }

  /**
   * Wraps both names in double quotes separated by a space; for example, A and B give "A" "B", and
   * a null name prints as null.
   */
  public String getQuotedNames()
  {
    return "\"" + context.getPrimaryName() + "\" \"" + context.getSecondaryName() + "\"";
  }

  public Hashtable getBookmarks()
  {
    return context.getBookmarks();
  }

  public Hashtable getOptions()
  {
    return context.getOptions();
  }

  public void setMode(int mode)
  {
    context.setMode(mode);
  }

  public void setDocumentName(String name)
  {
    context.setDocumentName(name);
  }

  public String getContentString()
  {
    return context.getContentModel().toString();
  }

  public Enumeration getContentEnumeration()
  {
    return context.getContentModel().elements();
  }

  public boolean containsItem(String name)
  {
    return context.getContentModel().contains(name);
  }

  public boolean isDirty()
  {
    return context.isDirty();
  }

  public void setLocked(boolean x)
  {
    context.setLocked(x);
  }

  public Vector getColumnInfo(boolean visibleOnly)
  {
    return document.getColumnModel().getColumns(visibleOnly);
  }

  public Vector getElementList(boolean visibleOnly)
  {
    return context.getContentModel().getElements(visibleOnly);
  }

  public Vector getElementListFiltered(boolean visibleOnly, boolean spellOnly)
  {
    return context.getContentModel().getFilteredElements(visibleOnly, spellOnly);
  }

  /**
   * Reads the element at the caret's current index. The comparison is case-sensitive, so only the
   * lowercase tag span matches.
   */
  public boolean isSpanElement()
  {
    HtmlElement element = (HtmlElement) document.getElementAt(
        caret.getCurrentIndex()).getElement();
    return element.getTagName().equals("span");
  }

  public boolean isFormatActive()
  {
    return context.getFormatState().isActive();
  }

  public boolean isFormatChanged()
  {
    return context.getFormatState().isChanged();
  }

  public boolean isBlockTagName(String name)
  {
    return HtmlTags.isBlockTag(name, context.getTagTable());
  }

  public Vector getFormatList()
  {
    return context.getFormatState().getList();
  }

  public Vector getFormatValues()
  {
    return context.getFormatState().getValues();
  }

  public int getFormatIndex()
  {
    return context.getFormatState().getIndex();
  }

  public int getFormatLimit()
  {
    return context.getFormatState().getLimit();
  }

  public boolean isFormatEnabled()
  {
    return context.getFormatState().isEnabled();
  }

  public void setFormatEnabled(boolean x)
  {
    context.getFormatState().setEnabled(x);
  }

  /**
   * The caret object must also implement EventHandler, or this cast throws.
   */
  public EventHandler getEventHandler()
  {
    return (EventHandler) caret;
  }

  /**
   * rowCol holds the column in x and the row in y. The returned Point carries the cell's start
   * index in x and its end index in y. The result is null when there is no table, no cell, or the
   * cell's state is 1.
   */
  public Point getCellPoint(int index, Point rowCol)
  {
    TableLayout table = document.getTable(index);
    if (table == null)
    {
      return null;
    }
    TableLayout.Cell cell = table.getRow(rowCol.y).getCell(rowCol.x);
    if (cell != null && cell.getState() !=
        1)
    {
      return new Point(cell.getStartIndex(), cell.getEndIndex());
    }
    return null;
  }

  public void resetCaret()
  {
    refreshCaretAt(-1);
  }

  /**
   * Hides the caret, reapplies the current selection, repaints the canvas, then moves the caret.
   * An index of -1 keeps the current position, which is how resetCaret uses it.
   */
  public void refreshCaretAt(int index)
  {
    Caret c = view.getCaret();
    if (c != null)
    {
      c.hide();
    }
    caret.setSelection(caret.getSelectionStart(), caret.getSelectionEnd());
    Graphics g = view.getCanvas().getGraphics();
    view.getCanvas().paint(g);
    // The Graphics obtained here is disposed only if it is not null.
    if (g != null)
    {
      g.dispose();
    }
    if (index == -1)
    {
      caret.setCaretPosition(caret.getCaretPosition());
    }
    else
    {
      caret.setCaretPosition(index);

    }
    if (c != null)
    {
      c.show();
    }
  }

  public void suspendCaret()
  {
    Caret c = view.getCaret();
    if (c != null)
    {
      c.setSuspended(true);
    }
  }

  public void resumeCaret()
  {
    Caret c = view.getCaret();
    if (c != null)
    {
      c.show();
    }
  }

  /**
   * The caret must be a Thread, since it is cast and interrupted directly.
   */
  public void interruptCaret()
  {
    Caret c = view.getCaret();
    if (c != null)
    {
      Thread t = (Thread) c;
      t.interrupt();
    }
  }

  /**
   * Builds the language base from the context and a language code; createLangBaseLocal uses only a
   * dictionary name.
   */
  public LangBase createLangBase(String langCode) throws Exception
  {
    return new LangBase(context, langCode);
  }

  public LangBase createLangBaseLocal(String dictionaryName) throws Exception
  {
    return new LangBase(dictionaryName);
  }

  public WindowSettings getWindowSettings()
  {
    return context.getWindowSettings();
  }

  public boolean isReady()
  {
    return context.isReady();
  }

  public void setShowHidden(boolean in)
  {
    context.setShowHidden(in);
  }

  public boolean isShowGrid()
  {
    return context.isShowGrid();
  }

  public void setCompactMode(boolean in)
  {
    context.setCompactMode(in);
  }

  public boolean isPreviewMode()
  {
    return context.isPreviewMode();
  }

  public void setReady(boolean in)
  {
    context.setReady(in);
  }

  public void setStatusText(String str)
  {
    context.setStatusText(str);
  }

  public String getStatusName()
  {
    return context.getStatusName();
  }

  public void setHelpText(String str)
  {
    context.setHelpText(str);
  }

  public void setFrame(Frame frame)
  {
    context.setFrame(frame);
  }

  public Frame getFrame()
  {
    return context.getFrame();
  }

  public Dialog getDialog()
  {
    return context.getDialog();
  }

  public void setPrintMode(boolean in)
  {
    context.setPrintMode(in);
  }

  /**
   * Returns an empty string instead of null when no document URL is set.
   */
  public String getUrlText()
  {
    URL url = context.getDocumentUrl();
    if (url == null)
    {
      return "";
    }
    return url.toString();
  }

  /**
   * Text that does not parse as a URL is ignored and the previous document URL is kept.
   */
  public void setUrl(String urlText)
  {
    try
    {
      URL url = new URL(urlText);
      context.setDocumentUrl(url);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Returns an empty string when the context has no code base.
   */
  public String getBaseUrlText()
  {
    URL url = context.getCodeBase();
    if (url == null)
    {
      return "";
    }
    return url.toString();
  }

}
