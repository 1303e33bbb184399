package com.dallator.eop.bean;

import com.dallator.eop.bean.core.EditorApplication;
import com.dallator.eop.bean.ui.ContextMenu;
import com.dallator.eop.editor.ActionHandler;
import com.dallator.eop.editor.CaretPosition;
import com.dallator.eop.editor.DialogListener;
import com.dallator.eop.editor.EditorCallback;
import com.dallator.eop.editor.FontSettings;
import com.dallator.eop.editor.PropertyProvider;
import com.dallator.eop.editor.document.ElementType;
import com.dallator.eop.editor.format.Formatting.Alignment;
import com.dallator.eop.editor.format.Formatting.Attribute;
import com.dallator.eop.editor.format.Formatting.ParagraphStyle;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * Handles editor commands by one shared protocol. A Hashtable goes into the action under
 * "EOPDATA", actionPerformed runs the dialog, and the table is read back. A "cancelaction" value
 * of TRUE aborts without touching the document.
 */
public class EditorActionHandler implements ActionHandler, MouseListener, MouseMotionListener, KeyListener, PropertyProvider, DialogListener, EditorCallback {

  EditorApplication context;
  Frame frame = null;
  boolean dirty2;
  /**
   * Range used by most commands; within this class only applyFormat assigns it.
   */
  private CaretPosition selection;

  void insertImage(String path, String href) {
    // Returns only when both values are null; one null value is still passed on.
    if (null == path && null == href) {
      return;
    }
    // Convert the URL first if the application asks for it
    if (context.isUrlConversionEnabled()) {
      href = context.getEditor().convertUrl(href);
    }
    final String newHref = href;
    // The image is inserted only when canProceed(true) returns true; failures are printed, not
    // rethrown.
    if (canProceed(true)) {
      try {
        context.getEditorView().insertImage(path, newHref, true);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  private void insertRow(ActionEvent e) {
    context.setDialogShowing(true);
    Action ar = context.getEditor().getAction("INSERTROW");
    Hashtable ht = new Hashtable();
    ht.put("dialogmode", new Integer(1));
    ar.putValue("EOPDATA", ht);
    ar.actionPerformed(e);
    context.setDialogShowing(false);
    ht = (Hashtable) ar.getValue("EOPDATA");
    if (ar.getValue("cancelaction") != null && ar.getValue("cancelaction").equals(Boolean.TRUE)) {
      return;
    }
    if (ht != null) {
      Object o = ht.get("insertcount");
      // A missing insertcount means one row. insertrowcol has no default and must be present.
      int count = null == o ? 1 : ((Integer) ht.get("insertcount")).intValue();
      int rc = ((Integer) ht.get("insertrowcol")).intValue();
      // Only insertrowcol 2 flips the direction. For example, count 3 gives delta -3 for rc 2 and
      // +3 for any other value.
      boolean before = rc != 2;
      int delta = before ? +count : -count;
      Object ao = ht.get("adoptstyle");
      boolean adoptstyle = null == ao ? false : ((Boolean) ao).booleanValue();
      try {
        context.getEditor().insertRows(selection.getStart(), delta, adoptstyle);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  private void insertColumn(ActionEvent e) {
    context.setDialogShowing(true);
    Action ar = context.getEditor().getAction("INSERTCOLUMN");
    Hashtable ht = new Hashtable();
    ht.put("dialogmode", new Integer(2));
    ar.putValue("EOPDATA", ht);
    ar.actionPerformed(e);
    context.setDialogShowing(false);
    ht = (Hashtable) ar.getValue("EOPDATA");
    if (ar.getValue("cancelaction") != null && ar.getValue("cancelaction").equals(Boolean.TRUE)) {
      return;
    }
    if (ht != null) {
      Object o = ht.get("insertcount");
      // Same encoding as for rows: a missing count means 1, and rc 2 gives a negative delta.
      int count = null == o ? 1 : ((Integer) ht.get("insertcount")).intValue();
      int rc = ((Integer) ht.get("insertrowcol")).intValue();
      boolean before = rc != 2;
      int delta = before ? +count : -count;
      Object ao = ht.get("adoptstyle");
      boolean adoptstyle = null == ao ? false : ((Boolean) ao).booleanValue();
      try {
        context.getEditor().insertColumns(selection.getStart(), delta, true, adoptstyle);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  private void selectAll(ActionEvent e) {
    // fetch the action for the action manager.
    Action ar = context.getEditor().getAction("SELECTALL");
    ar.actionPerformed(e);
    if (ar.getValue("cancelaction") != null && ar.getValue("cancelaction").equals(Boolean.TRUE)) {
      return;
    }
    // in view mode 1 the source view selects its contents; otherwise the whole document is selected
    if (context.getViewSettings().getMode() == 1) {
      context.getSourceView().selectAll();
    } else {
      context.getEditor().selectAll();
    }
  }

  private void showContextMenu(ActionEvent e) {

    Action ar = context.getEditor().getAction("CONTEXTMENU");
    ar.actionPerformed(e);
    if (ar.getValue("cancelaction") != null && ar.getValue("cancelaction").equals(Boolean.TRUE)) {
      return;
    }
    // The menu opens at the caret location on the canvas, not at the mouse position.
    Point pos = context.getEditor().getCaretLocation();
    ((ContextMenu) context.getEditor().getContextMenu()).show(context.getCanvas(), pos.x, pos.y);
  }

  private void runAlignment(String command, ActionEvent e) {
    Alignment align = Alignment.NONE;
    Action ar = context.getEditor().getAction(command);
    ar.actionPerformed(e);
    if (ar.getValue("cancelaction") != null && ar.getValue("cancelaction").equals(Boolean.TRUE)) {
      return;
    }
    // When the command is already checked, align stays NONE, so a second ALIGNLEFT on left-aligned
    // text clears the alignment.
    if (!isActionChecked(command)) {
      if (command.equals("ALIGNLEFT")) {
        align = Alignment.LEFT;
      } else if (command.equals("ALIGNCENTER")) {
        align = Alignment.CENTER;
      } else if (command.equals("ALIGNRIGHT")) {
        align = Alignment.RIGHT;
      } else if (command.equals("ALIGNJUSTIFY")) {
        align = Alignment.JUSTIFY;
      }
    }
    context.getEditor().setAlignment(selection.getStart(), selection.getEnd(), align);
  }

  private void applyFormat(String command, String selectedValue, ActionEvent e) {
    String cmd = null;
    FontSettings fs = null;
    // Refreshes the shared selection that the other commands read.
    selection = context.getEditor().getSelection();
    fs = context.getEditor().getFontSettings(selection.getCaret());
    if (command.equals("FONTTYPE")) {
      cmd = "CmdFontSelect";
      if (null != selectedValue && !selectedValue.equalsIgnoreCase("[Default]")) {
        fs.setFontFamily(selectedValue);
      } else {
        fs.setFontFamily((String) null);
      }
      context.getEditor().applyFont(cmd, (String) selectedValue, fs);
    } else if (command.equals("FONTSIZE")) {
      cmd = "CmdFontSize";
      // Expects a non-null, non-empty value. An all-non-digit name such as "medium" is stored
      // whole as an "inletter" unit.
      if (selectedValue.matches("\\D+")) {
        fs.setSizeUnit("inletter", selectedValue);
        context.setFontSizeUnit("inletter", selectedValue);
      } else if ((Character.isLetter(selectedValue.charAt(selectedValue.length() - 1)) && Character.isLetter(selectedValue.charAt(selectedValue.length() - 2))) || (selectedValue.charAt(selectedValue.length() - 1) == '%')) {
        int chars = (selectedValue.charAt(selectedValue.length() - 1) == '%') ? 1 : 2;
        fs.setSizeUnit("indigit", selectedValue.substring(selectedValue.length() - chars));
        context.setFontSizeUnit("indigit", selectedValue.substring(selectedValue.length() - chars));

      } else if (Character.isLetter(selectedValue.charAt(selectedValue.length() - 1))) {
        fs.setSizeUnit("inletter", selectedValue);
        context.setFontSizeUnit("inletter", selectedValue);

      } else {
        fs.setSizeUnit("", "");
        context.setFontSizeUnit("", "");
      }
      try {
        String digit;
        // This reads back the unit just stored in context, so the setFontSizeUnit calls above must
        // run first. With no unit, the whole value is the number, so "12" gives 12.
        if (context.getFontSizeUnit()[0].length() < 1) {
          digit = selectedValue;
        } else if (context.getFontSizeUnit()[0].equals("indigit")) {
          int chars = (selectedValue.charAt(selectedValue.length() - 1) == '%') ? 1 : 2;
          digit = selectedValue.substring(0, selectedValue.length() - chars);
        } else {
          digit = "0";
        }
        fs.setFontSize(new Integer(digit).intValue());
      } catch (NumberFormatException ex) {
        fs.setFontSize(0);
      }
      context.getEditor().applyFont(cmd, (String) selectedValue, fs);
    } else if (command.equals("PARAGRAPHSTYLE")) {
      String styleClass = null;
      ParagraphStyle paraFormat = toParagraphStyle(selectedValue);
      if (null == paraFormat) {
        // style name like "screen.top": the part after the dot is the class
        int dot = selectedValue.indexOf(".");
        if (0 <= dot) {
          String baseName = selectedValue.substring(0, dot);
          // "p.note" maps to STANDARD with class "note", and "h2.intro" to H2 with class "intro".
          // "none.x" yields NONE with no class, and an unknown base leaves the style null.
          paraFormat = "p".equals(baseName) ? ParagraphStyle.STANDARD : toParagraphStyle(baseName);
          if ((null != paraFormat) && !ParagraphStyle.NONE.equals(paraFormat)) {
            styleClass = selectedValue.substring(dot + 1);
          }
        }
      }
      context.getEditor().setParagraphStyle(selection.getStart(), selection.getEnd(), paraFormat, styleClass);
    } else if (command.equals("STYLESHEET")) {
      // With at most one stylesheet, the value is applied to the selected range. Otherwise it
      // replaces the document stylesheet.
      if (context.getStyleSheets().getCount() <= 1) {
        context.getEditor().applyStyleSheet(selection.getStart(), selection.getEnd(), selectedValue);
      } else {
        context.getEditor().setStyleSheet(selectedValue);
      }
    }
  }

  /**
   * Matching ignores case. Unknown names return null so callers can try the "base.class" form. The
   * name must be non-null.
   */
  private ParagraphStyle toParagraphStyle(String name) {
    if (name.equalsIgnoreCase("H1")) {
      return ParagraphStyle.H1;
    } else if (name.equalsIgnoreCase("H2")) {
      return ParagraphStyle.H2;
    } else if (name.equalsIgnoreCase("H3")) {
      return ParagraphStyle.H3;
    } else if (name.equalsIgnoreCase("H4")) {
      return ParagraphStyle.H4;
    } else if (name.equalsIgnoreCase("H5")) {
      return ParagraphStyle.H5;
    } else if (name.equalsIgnoreCase("H6")) {
      return ParagraphStyle.H6;
    } else if (name.equalsIgnoreCase("DIV")) {
      return ParagraphStyle.DIV;
    } else if (name.equalsIgnoreCase("NONE")) {
      return ParagraphStyle.NONE;
    } else if (name.equalsIgnoreCase("PRE")) {
      return ParagraphStyle.PRE;
    } else if (name.equalsIgnoreCase("STANDARD")) {
      return ParagraphStyle.STANDARD;
    } else {
      return null;
    }
  }

  private void editAcronym(ActionEvent e, boolean create) {
    Hashtable ht;
    // Nothing happens in read-only mode or when the selection yields no acronym data.
    if (context.isReadOnly() || null == (ht = context.getEditor().getAcronym(selection.getStart(), selection.getEnd()))) {
      return;
    }
    // Existing attributes switch the dialog to edit mode. Only create mode may start from an empty
    // attribute table; otherwise there is nothing to edit.
    if (null != ht.get("attributes")) {
      ht.put("edit", "true");
    } else if (create) {
      ht.put("attributes", new Hashtable());
    } else {
      return;
    }
    ht.put("allowedAttributes", getAttributeNames("acronym"));
    Action ar = context.getEditor().getAction(create ? "ACRONYM" : "ACRONYMPROPERTIES");
    ar.putValue("EOPDATA", ht);
    context.setDialogShowing(true);
    // The finally clears the dialog flag even if the action throws.
    try {
      ar.actionPerformed(e);
    } finally {
      context.setDialogShowing(false);
    }
    if (!Boolean.TRUE.equals(ar.getValue("cancelaction"))
            && (null != (ht = (Hashtable) ar.getValue("EOPDATA")))) {
      context.getEditor().applyAcronym(ht);
    }
  }

  private void insertInlineQuote(ActionEvent e) {
    Hashtable ht = new Hashtable();
    if (context.isReadOnly()) {
      return;
    }
    ht.put("allowedAttributes", getAttributeNames("q"));
    if (ht.get("attributes") == null) {
      ht.put("attributes", new Hashtable());
    } else {
      ht.put("edit", "true");
    }

    Action ar = context.getEditor().getAction("INLINEQUOTE");
    ar.putValue("EOPDATA", ht);
    String sAttributes = "";
    // With the attribute dialog disabled, null rather than an empty string is passed as the
    // attribute text.
    if (context.isAttributeDialogEnabled()) {
      context.setDialogShowing(true);
      try {
        ar.actionPerformed(e);
      } finally {
        context.setDialogShowing(false);
      }
      if (Boolean.TRUE.equals(ar.getValue("cancelaction"))) {
        return;
      }
      if (null == (ht = (Hashtable) ar.getValue("EOPDATA"))) {
        return;
      }
      Hashtable attrtable = (Hashtable) ht.get("attributes");
      List allowed = getAttributeNames("q");
      Enumeration elements;
      String aName;
      String attr;
      Object value;
      for (elements = attrtable.keys();
              elements != null && elements.hasMoreElements();) {
        aName = (String) elements.nextElement();
        value = attrtable.get(aName);
        attr = aName + "=" + value;
        // Allowed attributes become quoted "name=value" pairs, each followed by a space.
        // Disallowed ones are reported on the console and dropped.
        if (allowed.contains(aName)) {
          sAttributes += quoteAttribute(attr) + " ";
        } else {
          System.out.println(aName + " attribute is not allowed for " + "q" + " element");
        }
      }
    } else {
      sAttributes = null;
    }

    context.getEditor().insertInlineElement(selection.getStart(), selection.getEnd(), "q", "false", sAttributes);
  }

  private void insertLink(ActionEvent e) {
    // inside a link the properties dialog is shown, otherwise the dialog for a new link
    context.setDialogShowing(true);
    ElementType type = context.getEditor().getElementType(selection.getStart());
    // Inside a link the existing attributes are edited; otherwise a new link is created.
    if (type == ElementType.LINK_TEXT || type == ElementType.LINK_IMAGE) {
      Action ar = context.getEditor().getAction("LINKPROPERTIES");
      Hashtable ht = new Hashtable();
      ht.put("edit", "true");
      ht.put("bookmarks", context.getEditor().getBookmarks(true));
      ht.put("allowedAttributes", getAttributeNames("a"));
      Hashtable attrs = context.getEditor().getLinkAttributes(selection.getStart());
      ht.put("attributes", attrs);
      ar.putValue("EOPDATA", ht);
      ar.actionPerformed(e);
      context.setDialogShowing(false);
      ht = (Hashtable) ar.getValue("EOPDATA");
      if (ht == null) {
        return;
      }
      if (ar.getValue("cancelaction") != null
              && ar.getValue("cancelaction").equals(Boolean.TRUE)) {
        return;
      }
      if (ht.get("attributes") == null) {
        return;
      }
      attrs = (Hashtable) ht.get("attributes");
      // Removes the helper entry added for the dialog before the table is handed back to the
      // editor.
      try {
        ht.remove("allowedAttributes");
      } catch (Exception allowedEx) {
      }
      context.getEditor().updateLink(selection.getStart(), attrs);
    } else {
      Action ar = context.getEditor().getAction("LINK");
      try {
        Hashtable ht = new Hashtable();
        ht.put("bookmarks", context.getEditor().getBookmarks(true));
        ht.put("allowedAttributes", getAttributeNames("a"));
        Hashtable attrs = new Hashtable();
        attrs.put(Attribute.HREF, "http://");
        ht.put("attributes", attrs);
        ar.putValue("EOPDATA", ht);
        ar.actionPerformed(e);
        context.setDialogShowing(false);
        ht = (Hashtable) ar.getValue("EOPDATA");
        if (ht == null) {
          return;
        }
        if (ar.getValue("cancelaction") != null
                && ar.getValue("cancelaction").equals(Boolean.TRUE)) {
          return;
        }
        if (ht.get("attributes") == null) {
          return;
        }
        attrs = (Hashtable) ht.get("attributes");
        try {
          ht.remove("allowedAttributes");
        } catch (Exception allowedEx) {
        }
        context.getEditor().insertLink(selection.getStart(), selection.getEnd(), attrs);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    // Clears the dialog flag again, which also covers the path where the new-link branch caught an
    // exception.
    context.setDialogShowing(false);
  }

  private void insertBookmark(ActionEvent e) {
    context.setDialogShowing(true);

    ElementType type = context.getEditor().getElementType(selection.getStart());
    // Edits the bookmark under the caret when it sits on a link element, and creates a new one
    // otherwise.
    if (type == ElementType.LINK_TEXT || type == ElementType.LINK_IMAGE) {
      Action ar = context.getEditor().getAction("BOOKMARKPROPERTIES");
      Hashtable ht = new Hashtable();
      ht.put("edit", "true");
      ht.put("bookmarks", context.getEditor().getBookmarks(false));
      ht.put("allowedAttributes", getAttributeNames("a"));
      ht.put("attributes", context.getEditor().getBookmarkAttributes(selection.getStart()));
      ar.putValue("EOPDATA", ht);
      ar.actionPerformed(e);
      context.setDialogShowing(false);
      ht = (Hashtable) ar.getValue("EOPDATA");
      if (ht == null) {
        return;
      }
      if (ar.getValue("cancelaction") != null
              && ar.getValue("cancelaction").equals(Boolean.TRUE)) {
        return;
      }
      try {
        ht.remove("allowedAttributes");
      } catch (Exception allowedEx) {
      }
      Hashtable attrs = (Hashtable) ht.get("attributes");
      context.getEditor().updateBookmark(selection.getStart(), attrs);

    } else {
      Action ar = context.getEditor().getAction("BOOKMARK");
      Hashtable ht = new Hashtable();
      ht.put("bookmarks", context.getEditor().getBookmarks(false));
      ht.put("allowedAttributes", getAttributeNames("a"));
      ht.put("attributes", new Hashtable());
      ar.putValue("EOPDATA", ht);
      ar.actionPerformed(e);
      context.setDialogShowing(false);
      ht = (Hashtable) ar.getValue("EOPDATA");
      if (ht == null) {
        return;
      }
      if (ar.getValue("cancelaction") != null
              && ar.getValue("cancelaction").equals(Boolean.TRUE)) {
        return;
      }
      try {
        ht.remove("allowedAttributes");
      } catch (Exception allowedEx) {
      }
      Hashtable attrs = (Hashtable) ht.get("attributes");
      context.getEditor().insertBookmark(selection.getStart(), selection.getEnd(), attrs);
    }
    context.setDialogShowing(false);
  }

  private void runListAction(String command, ActionEvent e) {
    Action action = context.getEditor().getAction(command);
    action.putValue("EOPDATA", new Hashtable());
    action.actionPerformed(e);
    Hashtable ht = (Hashtable) action.getValue("EOPDATA");
    if (ht == null) {
      return;
    }
    if (action.getValue("cancelaction") != null
            && action.getValue("cancelaction").equals(Boolean.TRUE)) {
      return;
    }
    // An absent mode is passed on as -1.
    int mode = ht.get("mode") == null ? -1 : ((Integer) ht.get("mode")).intValue();
    context.getEditor().setList(selection.getStart(), selection.getEnd(), mode);
  }

  private void saveAs(ActionEvent e) {
    context.setDialogShowing(true);
    context.getEditor().getAction("SAVEAS");
    JFileChooser chooser = context.getSaveFileChooser();
    if (context.getPreferences().getProperty("saveas") != null) {
      chooser.setCurrentDirectory(new File(context.getPreferences().getProperty("saveas")));
    }
    if (JFileChooser.APPROVE_OPTION == chooser.showSaveDialog(context.getEditorView())) {
      BufferedWriter out = null;
      try {
        File selectedFile = chooser.getSelectedFile();
        // The active filter decides the extension to append when it is missing. For example,
        // "report" under the XML filter becomes "report.xml".
        if (!selectedFile.getName().endsWith(".xml") && chooser.getFileFilter() instanceof XmlFileFilter) {
          selectedFile = new File(selectedFile.getAbsolutePath() + ".xml");
        }
        if (!selectedFile.getName().endsWith(".xhtml") && chooser.getFileFilter() instanceof XhtmlFileFilter) {
          selectedFile = new File(selectedFile.getAbsolutePath() + ".xhtml");
        }
        // Either .htm or .html is kept as typed; otherwise .htm is appended.
        if (!(selectedFile.getName().endsWith(".htm") || selectedFile.getName().endsWith(".html")) && chooser.getFileFilter() instanceof HtmlOnlyFileFilter) {
          selectedFile = new File(selectedFile.getAbsolutePath() + ".htm");
        }

        // When the user declines to overwrite, the chosen path is still remembered for the next
        // dialog before returning.
        if (selectedFile.exists() && (JOptionPane.showConfirmDialog(context.getEditorView(),
                selectedFile.getAbsolutePath() + " "
                + context.getResources().getString("SAVE_CONFIRM1") + "\n"
                + context.getResources().getString("SAVE_CONFIRM2"),
                context.getResources().getString("SAVE_CONFIRM_TTL"),
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)) {
          try {
            context.getPreferences().setProperty("saveas", selectedFile.toString());
            context.savePreferences();
          } catch (Exception exx) {
          }
          return;
        }
        try {
          out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(selectedFile), context.getEncoding()));
          out.write(context.getEditorView().getContent());
        } catch (UnsupportedEncodingException muex) {
          FileWriter fw = new FileWriter(selectedFile);
          fw.write(context.getEditorView().getContent());
          fw.close();
        } finally {
          if (out != null) {
            out.close();
          }
        }
        // Preference failures are ignored so they cannot turn a completed save into an error.
        try {
          context.getPreferences().setProperty("saveas", selectedFile.toString());
          context.savePreferences();
        } catch (Exception exx) {
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    context.setDialogShowing(false);
  }

  private void runCustomDialog(String command, ActionEvent e) throws Exception {
    // Does nothing when the editor does not allow inserting.
    if (!context.getEditor().isInsertAllowed()) {
      return;
    }
    context.setDialogShowing(true);
    Hashtable h = new Hashtable();
    h.put("url", "http://");
    Action ar = context.getEditor().getAction(command);
    ar.putValue("EOPDATA", h);
    ar.actionPerformed(e);
    context.setDialogShowing(false);
    h = (Hashtable) ar.getValue("EOPDATA");
    if (h == null) {
      return;
    }
    // check if we've been cancelled
    if (ar.getValue("cancelaction") != null && ar.getValue("cancelaction").equals(Boolean.TRUE)) {
      return;
    }
    String url = (String) h.get("url");
    if (url == null) {
      new NullPointerException("Custom dialog required attribute is not set").printStackTrace();
      return;
    }
    // remove any leading/trailing whitespace
    url = url.trim();

    try {
      // Mode 0 inserts the URL as an image, and mode 1 opens it in the source view. Other modes do
      // nothing.
      if (context.getViewSettings().getMode() == 0) {
        insertImage(url, context.getEditor().resolveImageUrl(url, context.getEncoding()));
      } else if (context.getViewSettings().getMode() == 1) {
        context.getSourceView().openUrl(url);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      context.getCanvas().setUpdateRequired(true);
      throw ex;
    }
    context.getCanvas().setUpdateRequired(true);
  }

  /**
   * Returns a table holding "url", or null when the dialog is cancelled or the file cannot be
   * turned into a URL. The file is remembered in preferences before the conversion is attempted.
   */
  Hashtable chooseOpenFile() {
    JFileChooser chooser = context.getOpenFileChooser();
    if (context.getPreferences().getProperty("openfile") != null) {
      chooser.setCurrentDirectory(new File(context.getPreferences().getProperty("openfile")));
    }
    if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(context.getEditorView())) {
      try {
        context.getPreferences().setProperty("openfile", chooser.getSelectedFile().toString());
        context.savePreferences();
      } catch (Exception exx) {
      }
      try {
        Hashtable ht = new Hashtable();
        ht.put("url", context.toUrl(chooser.getSelectedFile()));
        return ht;
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }
    }
    return null;
  }

  /**
   * Accepts .htm and .html names in any case. Directories are accepted so the chooser can still
   * navigate.
   */
  public static class HtmlOnlyFileFilter extends FileFilter {

    private final EditorActionHandler owner;

    HtmlOnlyFileFilter(EditorActionHandler owner) {
      this.owner = owner;
    }

    public boolean accept(File f) {
      return (f.getName().toLowerCase().endsWith(".htm")
              || f.getName().toLowerCase().endsWith(".html"))
              || f.isDirectory();
    }

    public String getDescription() {
      return owner.context.getResources().getString("FCFILTER_HTMLONLY");

    }
  }

  /**
   * Accepts .xml names in any case, plus directories for navigation.
   */
  public static class XmlFileFilter extends FileFilter {

    private final EditorActionHandler owner;

    XmlFileFilter(EditorActionHandler owner) {
      this.owner = owner;
    }

    public boolean accept(File f) {
      return f.getName().toLowerCase().endsWith(".xml")
              || f.isDirectory();
    }

    public String getDescription() {
      return owner.context.getResources().getString("FCFILTER_XMLONLY");

    }
  }

  /**
   * Accepts .xhtml names in any case, plus directories for navigation.
   */
  public static class XhtmlFileFilter extends FileFilter {

    private final EditorActionHandler owner;

    XhtmlFileFilter(EditorActionHandler owner) {
      this.owner = owner;
    }

    public boolean accept(File f) {
      return f.getName().toLowerCase().endsWith(".xhtml")
              || f.isDirectory();
    }

    public String getDescription() {
      return owner.context.getResources().getString("FCFILTER_XHTMLONLY");

    }
  }

  class ExtensionReader {

    public static final String JPEG = "jpeg";
    //A .jpeg or .jpg extension
    public static final String JPG = "jpg";
    //A .gif extension
    public static final String GIF = "gif";
    //A .tiff or .tif extension
    public static final String TIFF = "tiff";
    public static final String TIF = "tif";
    public static final String PNG = "png";

    /*
     * Get the extension of a file.
     */
    public String getExtension(File f) {
      String ext = null;
      String s = f.getName();
      int i = s.lastIndexOf('.');

      // A leading dot or a trailing dot gives null, so ".profile" and "a." have no extension,
      // while "photo.JPG" gives "jpg".
      if (i > 0 && i < s.length() - 1) {
        ext = s.substring(i + 1).toLowerCase();
      }
      return ext;
    }
  }
}
