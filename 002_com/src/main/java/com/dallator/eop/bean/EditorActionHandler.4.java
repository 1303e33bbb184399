package com.dallator.eop.bean;

import com.dallator.eop.bean.context.EditorContext;
import com.dallator.eop.bean.view.SourceView;
import com.dallator.eop.editor.ActionStateProvider;
import com.dallator.eop.editor.CharacterAttributes;
import com.dallator.eop.editor.DocumentObserver;
import com.dallator.eop.editor.EditorObserver;
import com.dallator.eop.editor.Selection;
import com.dallator.eop.editor.ViewObserver;
import com.dallator.eop.editor.format.ParagraphFormat.Alignment;
import com.dallator.eop.editor.format.ParagraphFormat.ListStyle;
import com.dallator.eop.editor.format.ParagraphFormat.ListType;
import com.dallator.eop.editor.table.TableCell;
import com.dallator.eop.editor.util.ColorUtils;

import java.awt.Color;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Handles all EditorActions.
 */
public class EditorActionHandler implements ActionStateProvider, MouseListener, MouseMotionListener, KeyListener, EditorObserver, DocumentObserver, ViewObserver {
  /**
   * Command names that stay enabled in source view even without the "enabledinsourceview" flag.
   */
  Vector clipboardItems = new Vector();
  /**
   * Command names that remain enabled when the selection is not editable.
   */
  Vector actionQueue = new Vector();
  EditorContext context;
  /**
   * isActionEnabled and performAction take offsets from this field, while other checks use
   * context.getSelection().
   */
  private Selection selection;
  /**
   * The checked state of STANDALONE mirrors this flag.
   */
  private boolean dirty = false;
  /**
   * Commands in this list are enabled unless the caret is inside a locked block. The indent
   * commands are the exception and use canChangeIndent instead.
   */
  private List editingCommands = new ArrayList();

  /**
   * Gets whether a command is checked in its current state.
   */
  public boolean isActionChecked(String command) {
    // Both gates run before any command is matched, so a disallowed command is never shown as
    // checked.
    if (!isCommandAllowed(command, false)) {
      return false;
    }

    if (context.isTrackChangesActive() && !isCommandEnabled(command))
      return false;

    int pos = context.getSelection().getCaretPosition();

    int start = context.getSelection().getStartOffset();
    int end = context.getSelection().getLastOffset();

    // The attribute read depends on this flag. At a line start the character at the caret is used.
    // Otherwise the one before it is used, so a caret at offset 5 mid-line reads the attributes of
    // offset 4.
    boolean isBeginningOfLine = context.getEditor().isLineStart(pos);

    // Use the last selected character instead of the one following the selection
    if (end != 0)
      end--;

    boolean isSelection = context.getSelection().hasSelection();

    if (command.equals("BOLD")) {
      Boolean override;
      // A non-null override takes precedence over the attributes stored in the document.
      if ((override = context.getEditor().getBooleanOverride("bold")) != null)
        return override.booleanValue();

      if (!isSelection)
        if (isBeginningOfLine)
          return context.getEditor().getCharacterAttributes(pos).isBold();
        else
          return context.getEditor().getCharacterAttributes(pos - 1).isBold();
      else {
        try {
          // The adjusted range is computed from getEndOffset(), not from the decremented end. When
          // it returns offsets, both start and end are replaced, so the earlier decrement no
          // longer applies. On an exception the unadjusted start and end are used.
          int offsets[] = context.getEditor().getAdjustedRange(start, context.getSelection().getEndOffset());
          if (offsets != null) {
            start = offsets[0];
            end = offsets[1];
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

        // A selection counts as bold only when both its first and last characters are bold.
        // Characters in between are not inspected.
        return context.getEditor().getCharacterAttributes(end).isBold() &&
          (context.getEditor().getCharacterAttributes(start).isBold());
      }
    } else if (command.equals("ITALIC")) {
      Boolean override;
      if ((override = context.getEditor().getBooleanOverride("italic")) != null)
        return override.booleanValue();

      if (!isSelection)
        if (isBeginningOfLine)
          return context.getEditor().getCharacterAttributes(pos).isItalic();
        else
          return context.getEditor().getCharacterAttributes(pos - 1).isItalic();
      else {
        try {
          int offsets[] = context.getEditor().getAdjustedRange(start, context.getSelection().getEndOffset());
          if (offsets != null) {
            start = offsets[0];
            end = offsets[1];
          }
        } catch (Exception e) {
        }

        return context.getEditor().getCharacterAttributes(end).isItalic() &&
          (context.getEditor().getCharacterAttributes(start).isItalic());
      }
    } else if (command.equals("UNDERLINE")) {
      Boolean override;
      if ((override = context.getEditor().getBooleanOverride("underline")) != null)
        return override.booleanValue();

      if (!isSelection)
        if (isBeginningOfLine)
          return context.getEditor().getCharacterAttributes(pos).isUnderline();
        else
          return context.getEditor().getCharacterAttributes(pos - 1).isUnderline();
      else {
        try {
          int offsets[] = context.getEditor().getAdjustedRange(start, context.getSelection().getEndOffset());
          if (offsets != null) {
            start = offsets[0];
            end = offsets[1];
          }
        } catch (Exception e) {
        }

        return context.getEditor().getCharacterAttributes(end).isUnderline() &&
          (context.getEditor().getCharacterAttributes(start).isUnderline());
      }
    } else if (command.equals("ORDEREDLIST")) {
      // List and alignment states look only at the paragraph at the caret, not at the whole
      // selection.
      return context.getEditor().getParagraph(pos).getListType().equals(ListType.ORDERED);
    } else if (command.equals("NUMERICORDEREDLIST")) {
      return context.getEditor().getParagraph(pos).getListType().equals(ListType.ORDERED) &&
        context.getEditor().getParagraph(pos).getListStyle().equals(ListStyle.DECIMAL);
    } else if (command.equals("LOWERALPHAORDEREDLIST")) {
      return context.getEditor().getParagraph(pos).getListType().equals(ListType.ORDERED) &&
        context.getEditor().getParagraph(pos).getListStyle().equals(ListStyle.LOWER_ALPHA);
    } else if (command.equals("UPPERALPHAORDEREDLIST")) {
      return context.getEditor().getParagraph(pos).getListType().equals(ListType.ORDERED) &&
        context.getEditor().getParagraph(pos).getListStyle().equals(ListStyle.UPPER_ALPHA);
    } else if (command.equals("LOWERROMANORDEREDLIST")) {
      return context.getEditor().getParagraph(pos).getListType().equals(ListType.ORDERED) &&
        context.getEditor().getParagraph(pos).getListStyle().equals(ListStyle.LOWER_ROMAN);
    } else if (command.equals("UPPERROMANORDEREDLIST")) {
      return context.getEditor().getParagraph(pos).getListType().equals(ListType.ORDERED) &&
        context.getEditor().getParagraph(pos).getListStyle().equals(ListStyle.UPPER_ROMAN);
    } else if (command.equals("UNORDEREDLIST")) {
      return context.getEditor().getParagraph(pos).getListType().equals(ListType.UNORDERED);
    } else if (command.equals("DISCUNORDEREDLIST")) {
      return context.getEditor().getParagraph(pos).getListType().equals(ListType.UNORDERED) &&
        context.getEditor().getParagraph(pos).getListStyle().equals(ListStyle.DISC);
    } else if (command.equals("CIRCLEUNORDEREDLIST")) {
      return context.getEditor().getParagraph(pos).getListType().equals(ListType.UNORDERED) &&
        context.getEditor().getParagraph(pos).getListStyle().equals(ListStyle.CIRCLE);
    } else if (command.equals("SQUAREUNORDEREDLIST")) {
      return context.getEditor().getParagraph(pos).getListType().equals(ListType.UNORDERED) &&
        context.getEditor().getParagraph(pos).getListStyle().equals(ListStyle.SQUARE);
    } else if (command.equals("ALIGNLEFT")) {
      return context.getEditor().getParagraph(pos).getAlignment().equals(Alignment.LEFT);
    } else if (command.equals("ALIGNCENTER")) {
      return context.getEditor().getParagraph(pos).getAlignment().equals(Alignment.CENTER);
    } else if (command.equals("ALIGNRIGHT")) {
      return context.getEditor().getParagraph(pos).getAlignment().equals(Alignment.RIGHT);
    } else if (command.equals("ALIGNJUSTIFY")) {
      return context.getEditor().getParagraph(pos).getAlignment().equals(Alignment.JUSTIFY);
    } else if (command.equals("SHOWNALLCHAR")) {
      return context.getEditor().isShowingAllCharacters();
    } else if (command.equals("SHOWTABLEGRID")) {
      return context.getEditor().isShowingTableGrid();
    } else if (command.equals("SHOWWYSIWYGAREAONLY")) {
      return context.getSettings().isWysiwygAreaOnly();
    } else if (command.equals("SUBSCRIPT")) {
      Boolean override;
      if ((override = context.getEditor().getBooleanOverride("sub")) != null)
        return override.booleanValue();

      if (!isSelection)
        if (pos == 0)
          return context.getEditor().getCharacterAttributes(pos).getScriptPosition() == 1;
        else
          return (context.getEditor().getCharacterAttributes(pos - 1).getScriptPosition() == 1);
      else
        return (1 == context.getEditor().getCharacterAttributes(end).getScriptPosition()) &&
          (1 == context.getEditor().getCharacterAttributes(start).getScriptPosition());
    } else if (command.equals("SUPERSCRIPT")) {
      Boolean override;
      if ((override = context.getEditor().getBooleanOverride("sup")) != null)
        return override.booleanValue();

      if (!isSelection)
        if (isBeginningOfLine)
          return context.getEditor().getCharacterAttributes(pos).getScriptPosition() == 2;
        else {
          return (context.getEditor().getCharacterAttributes(pos - 1).getScriptPosition() == 2);
        }
      else
        return (2 == context.getEditor().getCharacterAttributes(end).getScriptPosition()) &&
          (2 == context.getEditor().getCharacterAttributes(start).getScriptPosition());
    } else if (command.equals("AUTOSPELLCHECK")) {
      return context.getSettings().isAutoSpellCheck();
    } else if (command.equals("STRIKETHROUGH")) {
      Boolean override;
      if ((override = context.getEditor().getBooleanOverride("strikethrough")) != null)
        return override.booleanValue();

      if (!isSelection)
        if (isBeginningOfLine)
          return context.getEditor().getCharacterAttributes(pos).isStrikethrough();
        else
          return context.getEditor().getCharacterAttributes(pos - 1).isStrikethrough();
      else
        return (context.getEditor().getCharacterAttributes(end).isStrikethrough()) &&
          (context.getEditor().getCharacterAttributes(start).isStrikethrough());
    } else if (command.equals("SHOWWYSIWYGVIEW")) {
      // Every view other than SourceView counts as WYSIWYG.
      return !(context.getViewManager().getCurrentView() instanceof SourceView);
    } else if (command.equals("SHOWSOURCEVIEW")) {
      return context.getViewManager().getCurrentView() instanceof SourceView;
    } else if (command.equals("STANDALONE")) {
      return dirty;
    } else if (command.equals("DIFF") ||
      command.equals("TRACKCHANGES")) {
      return context.isTrackChangesActive();
    } else if (command.equals("BALLOONHIDE")) {
      // The command names double as the balloon mode values they are compared with.
      return context.getEditor().getBalloonMode().equals("BALLOONHIDE");
    } else if (command.equals("BALLOONINSERT")) {
      return context.getEditor().getBalloonMode().equals("BALLOONINSERT");
    } else if (command.equals("BALLOONDELETE")) {
      return context.getEditor().getBalloonMode().equals("BALLOONDELETE");
    } else if (command.equals("BALLOONFORMAT")) {
      return context.getEditor().getBalloonMode().equals("BALLOONFORMAT");
    } else if (command.equals("DIFFPANE")) {
      return context.isDiffPaneShown();
    } else if (command.equals("SOURCELINESWRAP")) {
      return context.isSourceLineWrap();
    } else if (command.equals("SOURCESYNTAXHIGHLIGHT")) {
      return context.isSourceSyntaxHighlight();
    } else if (command.equals("INSERTTABLEWIZARD")) {
      return !context.isTableWizardDisabled();
    } else {
      // Unknown commands are never checked.
      return false;
    }
  }

  /**
   * Gets whether a command selected from a menu or clicked from within a toolbar is enabled.
   */
  public boolean isActionEnabled(String command) {
    // Both gates run before the Action lookup, so a disallowed command reports disabled even when
    // an Action exists for it.
    if (!isCommandAllowed(command, true)) {
      return false;
    }

    if (context.isTrackChangesActive() && !isCommandEnabled(command)) {
      return false;
    }

    Action action = context.getEditor().getAction(command);
    // A command without an Action is always disabled.
    if (action == null) {
      System.out.println("Action " + command + " not found");
      return false;
    }

    // These two are enabled in every view mode, ahead of all checks below.
    if (command.equals("INFO") ||
      command.equals("SELECTALL"))
      return true;

    boolean copyActionAllowed = false;

    // Mode 0 is WYSIWYG and 1 is the source view. Any other mode skips both branches with
    // copyActionAllowed left false.
    switch (context.getViewManager().getViewMode()) {
      // WYSIWYG view
      case 0:
        // This flag is read before "enabled", so it wins even over an explicit enabled=false.
        if (Boolean.TRUE.equals(action.getValue("alwaysenabledinwysiwyg")))
          return true;

        if (Boolean.FALSE.equals(action.getValue("enabled")))
          return false;

        // COMMENT is available only while all characters are shown.
        if (command.equals("COMMENT") &&
          !context.getEditor().isShowingAllCharacters())
          return false;

        // A negative insert index means there is no place to insert at the selection.
        if ((command.equals("COMMENT")
          || command.equals("INSERTDATETIME"))
          && 0 > context.getEditor().getInsertIndex(selection.getStartOffset(), selection.getEndOffset()))
          return false;
        break;
      // Source view
      case 1:
        // In source view only commands in clipboardItems, or actions flagged
        // "enabledinsourceview", survive. copyActionAllowed then routes CUT and COPY to the source
        // editor and enables the source-only toggles further down.
        if (clipboardItems.contains(command) ||
          Boolean.TRUE.equals(action.getValue("enabledinsourceview"))) {
          copyActionAllowed = true;
        } else {
          return false;
        }
    }

    // This check returns before the editability check below, so list properties follow only the
    // caret paragraph's list type.
    if (command.equals("LISTPROPERTIES")) {
      ListType listType = context.getEditor().getParagraph(selection.getCaretPosition()).getListType();
      return ListType.ORDERED.equals(listType) ||
        ListType.UNORDERED.equals(listType);
    }

    // Formatting actions are enabled whenever the selection has a text element
    if ((command.equals("BOLD") ||
      command.equals("ITALIC") ||
      command.equals("UNDERLINE")) &&
      null != context.getEditor().getTextElement(selection.getStartOffset(), selection.getEndOffset()))
      return true;

    // Commands in this list pass on even when the selection is not editable. Any other command
    // passes only if the selection is editable.
    if (!(command.equals("NEW") ||
      command.equals("LOAD") ||
      command.equals("OPENFILE") ||
      command.equals("SAVE") ||
      command.equals("CUT") ||
      command.equals("COPY") ||
      command.equals("UNDO") ||
      command.equals("ADVANCEDUNDO") ||
      command.equals("REDO") ||
      command.equals("ADVANCEDREDO") ||
      command.equals("FIND") ||
      command.equals("STANDALONE") ||
      command.equals("SHOWNALLCHAR") ||
      command.equals("SPELLCHECK") ||
      command.equals("AUTOSPELLCHECK") ||
      command.equals("ADDWORD") ||
      command.equals("IGNOREALL") ||
      command.equals("STYLESHEETPROPERTIES") ||
      command.equals("DOCSTAT") ||
      command.equals("FINDBOOKMARK") ||
      isTrackChangesCommand(command) ||
      command.equals("COMMENTPROPERTIES") ||
      (context.getEditor().isEditable(selection.getStartOffset(), selection.getEndOffset())))) {
      // For an uneditable selection, only commands held in actionQueue stay enabled.
      return actionQueue.contains(command);
    }

    // ADDWORD needs a user dictionary to add to.
    if (command.equals("ADDWORD") &&
      !context.hasUserDictionary()) {
      return false;
    }

    // Special treatment for some actions like CUT and COPY
    if (command.equals("CUT")) {
      // Source view depends on the source editor's own selection. WYSIWYG view requires a
      // selection that is also deletable.
      if (copyActionAllowed) {
        return context.getSourceEditor().hasSelection();
      } else {
        return context.getSelection().hasSelection() &&
          (context.getEditor().isDeletable(selection.getStartOffset(),
            selection.getEndOffset(),
            true));
      }
    } else if (command.equals("COPY")) {
      if (copyActionAllowed) {
        return context.getSourceEditor().hasSelection();
      } else {
        return context.getSelection().hasSelection();
      }
    } else if (command.equals("STYLESHEET"))
      return true;

    // Special treatment for UNDO actions
    if (command.equals("UNDO") ||
      command.equals("ADVANCEDUNDO")) {
      return canCut();
    }
    // Special treatment for REDO actions
    else if (command.equals("REDO") ||
      command.equals("ADVANCEDREDO")) {
      return canPaste();
    }
    // Special treatment for some actions like INSERTROW
    else if (command.equals("INSERTROW") ||
      command.equals("INSERTCOLUMN") ||
      command.equals("CELLPROPERTIES") ||
      command.equals("TABLEPROPERTIES") ||
      command.equals("DELETEROW") ||
      command.equals("DELETETABLE") ||
      command.equals("SPLITCELL") ||
      command.equals("CONVERTTABLEWIDTHTORELATIVE") ||
      command.equals("TABLEAUTOFORMAT")) {
      // Table commands need the caret inside a table.
      return context.getEditor().isInTable(context.getSelection().getCaretPosition());
    } else if (command.equals("DELETECOLUMN")) {
      return context.getEditor().isInTable(context.getSelection().getCaretPosition()) &&
        (context.getEditor().canDeleteColumn());
    } else if (command.equals("MERGECELLABOVE")) {
      // Merging with a neighbour works from the single cell at the caret, so it is disabled while
      // cells are selected or when no cell is found.
      boolean isSelection = context.getSelection().isCellSelection();
      TableCell cell;
      return (!isSelection &&
        (null != (cell = context.getEditor().getTableCell(selection.getCaretPosition()))) &&
        cell.canMergeAbove());
    } else if (command.equals("MERGECELLBELOW")) {
      boolean isSelection = context.getSelection().isCellSelection();
      TableCell cell;
      return (!isSelection &&
        (null != (cell = context.getEditor().getTableCell(selection.getCaretPosition()))) &&
        cell.canMergeBelow());
    } else if (command.equals("MERGECELLLEFT")) {
      boolean isSelection = context.getSelection().isCellSelection();
      TableCell cell;
      return (!isSelection &&
        (null != (cell = context.getEditor().getTableCell(selection.getCaretPosition()))) &&
        cell.canMergeLeft());
    } else if (command.equals("MERGECELLRIGHT")) {
      boolean isSelection = context.getSelection().isCellSelection();
      TableCell cell;
      return (!isSelection &&
        (null != (cell = context.getEditor().getTableCell(selection.getCaretPosition()))) &&
        cell.canMergeRight());
    } else if (command.equals("MERGECELL")) {
      // Unlike the directional merges, this requires a cell selection.
      boolean isSelection = context.getSelection().isCellSelection();
      return (isSelection &&
        (context.getEditor().canMergeCells()));
    } else if (command.equals("ROWPROPERTIES")) {
      boolean isSelection = context.getSelection().isCellSelection(),
                isRowSelection;

      // Without a cell selection the caret counts as a row selection, so being inside a table is
      // enough.
      if (isSelection)
        isRowSelection = context.getSelection().isRowSelection();
      else
        isRowSelection = true;

      return (isRowSelection &&
        (context.getEditor().isInTable(context.getSelection().getCaretPosition())));
    } else if (command.equals("COLUMNPROPERTIES")) {
      boolean isSelection = context.getSelection().isCellSelection(),
                isColSelection;

      // Without a cell selection the caret counts as a column selection.
      if (isSelection)
        isColSelection = context.getSelection().isColumnSelection();
      else
        isColSelection = true;

      return (isColSelection &&
        (context.getEditor().isInTable(context.getSelection().getCaretPosition())));
    } else if (editingCommands.contains(command)) {
      if (command.equals("INCINDENT")) {
        return context.getEditor().canChangeIndent(selection.getCaretPosition(), true);
      } else if (command.equals("DECINDENT")) {
        return context.getEditor().canChangeIndent(selection.getCaretPosition(), false);
      }

      // hasLockedBlocks is asked first so the per-position lock lookup runs only when locks exist.
      return !context.getEditor().hasLockedBlocks() ||
        !(context.getEditor().isBlockLocked(selection.getCaretPosition()));
    } else if (command.equals("SHOWSOURCEVIEW") ||
      command.equals("SHOWWYSIWYGVIEW")) {
      return context.isViewSwitchAllowed();
    } else if (isTrackChangesCommand(command) && !context.isTrackChangesActive()) {
      // While track changes is off, only DIFF and TRACKCHANGES are enabled among its commands, and
      // only if track changes is available.
      if (context.isTrackChangesAvailable()) {
        return (command.equals("DIFF") ||
          command.equals("TRACKCHANGES"));
      } else {
        return false;
      }
    } else if (context.isTrackChangesActive() &&
      (command.equals("REJECTSELECTEDCHANGES") ||
      command.equals("ACCEPTSELECTEDCHANGES"))) {
      return (context.getSelection().hasSelection());
    } else if (context.isTrackChangesActive() &&
      (command.equals("ACCEPTINSERTION") ||
      command.equals("REJECTINSERTION") ||
      command.equals("ACCEPTDELETION") ||
      command.equals("REJECTDELETION") ||
      command.equals("ACCEPTFORMAT") ||
      command.equals("REJECTFORMAT"))) {
      // Accept and reject are enabled only for change kinds the editor reports at the caret.
      return context.getEditor().getAvailableChangeActions(context.getSelection().getCaretPosition()).contains(command);
    } else if (command.equals("SOURCELINESWRAP") ||
             command.equals("SOURCESYNTAXHIGHLIGHT")) {
      // These toggles are enabled only in source view.
      return copyActionAllowed;
    } else if (command.equals("INSERTLANG")) {
      return context.getEditor().canInsertLanguage();
    } else if (command.equals("LANGPROPERTIES")) {
      Selection curSelection = context.getSelection();
      Map langmap = context.getEditor().getLanguageProperties(curSelection.getStartOffset(), curSelection.getEndOffset());
      // A language element is editable only when its properties include an "attributes" entry.
      return (null != langmap && langmap.containsKey("attributes"));
    } else if (command.equals("ACRONYMPROPERTIES")) {
      Selection curSelection = context.getSelection();
      Map acronymmap = context.getEditor().getAcronymProperties(null, curSelection.getStartOffset(), curSelection.getEndOffset());

      return (null != acronymmap && acronymmap.containsKey("attributes"));
    } else if (command.equals("INLINEQUOTEPROPERTIES")) {
      int start_selection = context.getSelection().getStartOffset();
      int end_selection = context.getSelection().getEndOffset();
      return (null != context.getEditor().getInlineQuote(start_selection, end_selection));
    } else if (command.equals("BLOCKQUOTEPROPERTIES")) {
      int start_selection = context.getSelection().getStartOffset();
      int end_selection = context.getSelection().getEndOffset();
      return (null != context.getEditor().getBlockQuote(start_selection, end_selection));
    } else if (command.equals("BLOCKQUOTE")) {
      int start_selection = context.getSelection().getStartOffset();
      int end_selection = context.getSelection().getEndOffset();
      return (context.getEditor().canInsertBlockQuote(start_selection, end_selection));
    } else if (command.equals("ENDENCLOSINGBLOCK")) {
      int start_selection = context.getSelection().getStartOffset();
      int end_selection = context.getSelection().getEndOffset();
      return (context.getEditor().canEndEnclosingBlock(start_selection, end_selection));
    } else {
      // Commands not matched above are enabled.
      return true;
    }
  }

  /**
   * Gets the value of an attribute of the EditorActionHandler (not all supported).
   */
  public String getAttributeValue(String attribute) {
    // While a document is loading and settings are updating, no attribute is reported.
    if (context.getDocumentState().isLoading() &&
      context.getSettings().updating)
      return null;

    int pos = context.getSelection().getCaretPosition();

    // With a selection, pos moves to the last offset. The pos - 1 reads below then use the
    // character just before it, unless pos is at a line start.
    if (context.getSelection().hasSelection())
      pos = context.getSelection().getLastOffset();

    if (attribute.equals("FONTTYPE")) {
      String override;
      if ((override = context.getEditor().getStringOverride("fontface")) != null)
        return override;

      // Offset 0 and line starts read the character at pos, since there is no preceding character
      // to use.
      if ((pos == 0) || (context.getEditor().isLineStart(pos)))
        return context.getEditor().getCharacterAttributes(pos).getFontFace();
      else
        return context.getEditor().getCharacterAttributes(pos - 1).getFontFace();
    } else if (attribute.equals("FONTSIZE")) {
      String override;
      if ((override = context.getEditor().getStringOverride("fontsize")) != null)
        return override;

      String relSize = "";

      CharacterAttributes curAttr;

      if ((pos == 0) || (context.getEditor().isLineStart(pos)))
        curAttr = context.getEditor().getCharacterAttributes(pos);
      else
        curAttr = context.getEditor().getCharacterAttributes(pos - 1);

      // Element 0 of the size spec selects the format. An empty string gives the bare numeric
      // size, and "indigit" gives the number followed by element 1. Size 12 with element 1 "pt"
      // returns "12pt". Any other value returns element 1 unchanged.
      if (curAttr.getFontSizeSpec()[0].length() < 1) {
        relSize = new Integer(curAttr.getFontSize()).toString();
      } else if (curAttr.getFontSizeSpec()[0].equals("indigit")) {
        relSize = new StringBuffer().append(new Integer(curAttr.getFontSize()).toString()).append(curAttr.getFontSizeSpec()[1]).toString();
      } else
        relSize = curAttr.getFontSizeSpec()[1];

      return relSize;
    } else if (attribute.equals("PARAGRAPHSTYLE")) {
      // The paragraph style is read at pos directly, without the pos - 1 shift used for character
      // attributes.
      return context.getEditor().getParagraph(pos).getStyle().getName();
    } else if (attribute.equals("STYLESHEET")) {
      if ((pos == 0) || (context.getEditor().isLineStart(pos)))
        return context.getEditor().getStyleSheetName(pos);
      else
        return context.getEditor().getStyleSheetName(pos - 1);
    } else if (attribute.equals("COLOR")) {
      String override;
      if ((override = context.getEditor().getStringOverride("fontcolor")) != null)
        return override;

      Color col = null;

      if ((pos == 0) || (context.getEditor().isLineStart(pos)))
        col = context.getEditor().getCharacterAttributes(pos).getColor();
      else
        col = context.getEditor().getCharacterAttributes(pos - 1).getColor();

      // A missing colour is reported as null rather than as a hex string.
      return (col != null) ? ColorUtils.toHex(col) : null;
    } else if (attribute.equals("HIGHLIGHTTEXT")) {
      Color col = null;
      if ((pos == 0) || (context.getEditor().isLineStart(pos)))
        col = context.getEditor().getCharacterAttributes(pos).getHighlightColor();
      else
        col = context.getEditor().getCharacterAttributes(pos - 1).getHighlightColor();
      return (col != null) ? ColorUtils.toHex(col) : null;
    }

    return null;
  }

  /**
   * Gets the KeyStroke defined for a command.
   */
  public KeyStroke getKeyStroke(String actionId) {
    return context.getEditor().getKeyStroke(actionId);
  }

  /**
   * Perform EditorAction with the given actionId and event.
   */
  private String performAction(String actionId, ActionEvent event, boolean deleteInsteadOfCopy) throws Exception {
    // The action runs before any clipboard work. It can set "cancelaction" to TRUE to stop
    // everything that follows.
    Action action = context.getEditor().getAction(actionId);
    action.actionPerformed(event);
    if ((action.getValue("cancelaction") != null) &&
      (action.getValue("cancelaction").equals(Boolean.TRUE)))
      return null;

    // A blocked action skips the clipboard handling entirely.
    if (context.isActionBlocked())
      return null;

    // In the source view the clipboard actions go to the source editor
    if (context.getViewManager().getViewMode() == 1) {
      if (actionId.equals("PASTE")) {
        context.getSourceEditor().paste();
        context.getEditor().fireEvent("ONPASTE");
      } else if (actionId.equals("COPY")) {
        context.getSourceEditor().copy();
        context.getEditor().fireEvent("ONCOPY");
      } else if (actionId.equals("CUT")) {
        context.getSourceEditor().cut();
        context.getEditor().fireEvent("ONCUT");
      }
    } else {
      if ("PASTE".equals(actionId)) {
        // A non-null Transferable means the editor did not insert the content itself. It is handed
        // to the PASTESPECIAL action, and that result is returned, so ONPASTE is fired here only
        // when nothing came back. Only plain PASTE forwards deleteInsteadOfCopy.
        Transferable content = context.getEditor().paste(selection, false, false, false, deleteInsteadOfCopy, null);

        if (null != content) {
          Action pasteAction = context.getEditor().getAction("PASTESPECIAL");

          return pasteWithAction(pasteAction, event, false, actionId, content);
        } else {
          context.getEditor().fireEvent("ONPASTE");
        }
      }
      // Paste an image
      else if ("PASTEIMAGE".equals(actionId)) {
        // Each paste variant passes a different combination of flags, and only this one restricts
        // the content to image data.
        context.getEditor().paste(selection, false, false, false, false, DataFlavor.imageFlavor);
        context.getEditor().fireEvent("ONPASTE");
      } else if ("PASTEPLAINTEXT".equals(actionId)) {
        context.getEditor().paste(selection, false, true, false, false, null);
        context.getEditor().fireEvent("ONPASTE");
      } else if ("PASTEWITHFILTER".equals(actionId)) {
        context.getEditor().paste(selection, false, false, true, false, null);
        context.getEditor().fireEvent("ONPASTE");
      } else if ("PASTEWITHSTYLEDEFS".equals(actionId)) {
        context.getEditor().paste(selection, true, false, false, false, null);
        context.getEditor().fireEvent("ONPASTE");
      } else {
        // Any other action id that reaches here acts only when there is a selection. COPY copies,
        // and every other id cuts. Without a selection nothing happens and no event fires.
        if (selection.hasSelection()) {
          if ("COPY".equals(actionId)) {
            context.getEditor().copy(selection.getStartOffset(),
              selection.getEndOffset(), false);
            context.getEditor().fireEvent("ONCOPY");
          } else {
            context.getEditor().cut(selection.getStartOffset(),
              selection.getEndOffset());
            context.getEditor().fireEvent("ONCUT");
          }
        }
      }
    }
    // Only the forwarded paste returns a value. All other paths return null.
    return null;
  }
}
