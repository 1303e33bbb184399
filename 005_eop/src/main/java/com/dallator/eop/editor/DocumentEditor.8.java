package com.dallator.eop.editor;

import com.dallator.eop.editor.document.CharStyle;
import com.dallator.eop.editor.document.DocumentModel;
import com.dallator.eop.editor.document.ElementFactory;
import com.dallator.eop.editor.document.HtmlDocument;
import com.dallator.eop.editor.document.Segment;
import com.dallator.eop.editor.render.Renderer;
import com.dallator.eop.editor.util.SelectionUtil;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import javax.accessibility.Accessible;
import javax.accessibility.AccessibleAction;
import javax.accessibility.AccessibleEditableText;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleState;
import javax.accessibility.AccessibleStateSet;
import javax.accessibility.AccessibleText;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class DocumentEditor extends JComponent implements Accessible, EditorView,
        MouseWheelListener {

    private final int delayMillis = 2500;

    private final String defaultFontFamily = "SansSerif";

    private final int defaultFontSize = 32;

    private final Color highlightColor = new Color(255, 200, 200);

    /**
     * Contains the dimension information for current document
     */
    protected Dimension contentSize = new Dimension();

    protected final int HOFFSET = 0;

    protected final int CURSORWIDTH = 1;

    /**
     * Flag, if editor is active
     */
    protected boolean active = false;

    /**
     * Observable, stores selection and does coresponding notifications
     */
    SelectionController selection = null;

    private Vector cachedRegions;

    private Vector pendingEvents2;

    /**
     * Editor context
     */
    protected EditorContext context = null;

    protected boolean dirty = false;

    /**
     * Mainpoint of user/os event input
     */
    protected DragDropInput canvas = null;

    /**
     * Mainpoint of display control logic/node
     */
    protected Renderer layout = null;

    /**
     * Repository of document Information
     */
    protected DocumentModel document = null;

    /**
     * Observable, stores selection and does coresponding notifications
     */
    protected SelectionController selection2 = null;

    protected Caret caret = null;

    private Image buffer = null;

    private boolean demoMode = false;

    private boolean demoPainted = false;

    protected Rectangle visibleRect = new Rectangle(0, 0, 0, 0);

    boolean initialized = false;

    /**
     * This is the input component that holds drag-and-drop and input-method state; its editor
     * reference gives the nested accessibility and transfer classes their access to the document
     * and context.
     */
    protected static class DragDropInput extends JComponent implements Accessible, FocusListener {
        boolean focused;
        private DragSource dragSource;
        private DragGestureListener dragGestureListener;
        private DragSourceListener dragSourceListener;
        private int dragAction;
        private DropTarget dropTarget;
        private DropTargetListener dropTargetListener;
        private boolean dropActive;
        boolean composing;
        private InputMethodHandler inputMethodHandler;
        private Dimension cachedSize;
        DragGestureRecognizer dragGestureRecognizer;
        private final DocumentEditor editor;

        DragDropInput(DocumentEditor editor) {
            this.editor = editor;
        }

        /**
         * This class exposes the editor's document through the accessibility text, editable-text
         * and action interfaces, checking indices against the document length.
         */
        public static class AccessibleEditorText extends AccessibleJComponent implements AccessibleText, AccessibleAction,
                AccessibleEditableText {
            /**
             * Constructs the accessible context for the given input component.
             *
             * @param owner the component to be supported
             */
            public AccessibleEditorText(DragDropInput owner) {
                // AccessibleJComponent is an inner class of JComponent, so this qualified super
                // call binds it to the owner component, and inherited state such as focus and
                // visibility is read from that owner.
                owner.super();
                this.owner = owner;
            }

            /**
             * Returns the AccessibleEditableText interface for this object.
             *
             * @return this object
             *
             * @see javax.accessibility.AccessibleContext.getAccessibleEditableText
             */
            public AccessibleEditableText getAccessibleEditableText() {
                return this;
            }

            /**
             * Cuts the text between two boundaries into a system clipboard.
             *
             * @param startIndex start of the selection
             * @param endIndex end of the selection
             *
             * @see javax.accessibility.AccessibleEditableText.cut
             */
            public void cut(int startIndex, int endIndex) {
                // Only ranges with start at least 0 and end strictly below the document length are
                // forwarded; others are ignored without an error. Commands take a length, so 3 to
                // 7 becomes cut(3, 4).
                if (endIndex < owner.editor.document.getLength() && startIndex >= 0) {
                    owner.editor.context.getCommands().cut(startIndex, endIndex - startIndex);
                }
            } // cut

            /**
             * Deletes the text between two boundaries.
             *
             * @param startIndex start of the text
             * @param endIndex end of the text
             *
             * @see javax.accessibility.AccessibleEditableText.delete
             */
            public void delete(int startIndex, int endIndex) {
                // Same range rule as cut; delete also receives a start and a length.
                if (endIndex < owner.editor.document.getLength() && startIndex >= 0) {
                    owner.editor.context.getCommands().delete(startIndex, endIndex - startIndex);
                }
            } // delete

            /**
             * Gets the text from this object (by using the start and endboundary).
             *
             * @param startIndex of the text
             * @param endIndex of the text
             *
             * @see javax.accessibility.AccessibleEditableText.getTextRange
             */
            public String getTextRange(int startIndex, int endIndex) {
                // Out-of-range requests return null instead of throwing.
                if (endIndex < owner.editor.document.getLength() && startIndex >= 0) {
                    return owner.editor.document.getText(startIndex, endIndex - startIndex);
                }
                return null;
            }

            /**
             * Inserts the text at boundary position
             *
             * @param startIndex of the text
             * @param theString to be copied
             *
             * @see javax.accessibility.AccessibleEditableText.insertTextAtIndex
             */
            public void insertTextAtIndex(int startIndex, String theString) {
                // An index equal to the document length is rejected, so text can only be inserted
                // before an existing position.
                if (startIndex < owner.editor.document.getLength() && startIndex >= 0) {
                    owner.editor.context.getCommands().insertText(startIndex, theString);
                }
            }

            /**
             * Paste the text from system clipboard.
             *
             * @param startIndex of text
             *
             */
            public void paste(int startIndex) {
                // Any exception from the paste command is swallowed, and the caller gets no signal
                // of failure.
                if (startIndex < owner.editor.document.getLength() && startIndex >= 0) {
                    try {
                        owner.editor.context.getCommands().paste(startIndex, 0, false, false);
                    } catch (Exception ex) {
                    }

                }
            } // paste

            /**
             * Replaces the text between two indices with the given string.
             *
             * @param startIndex of text
             *
             * @see javax.accessibility.AccessibleEditableText.replaceText
             */
            public void replaceText(int startIndex, int endIndex, String theString) {
                // The range is converted to start and length before the command runs: 2 to 6
                // replaces 4 characters.
                if (endIndex < owner.editor.document.getLength() && startIndex >= 0) {
                    owner.editor.context.getCommands().replaceText(startIndex, endIndex - startIndex, theString);
                }
            } // replaceText

            /**
             * The caret moves to startIndex before the selection is set, and the full repaint
             * afterwards shows the new highlight. Out-of-range requests are ignored.
             */
            public void selectText(int startIndex, int endIndex) {
                if (endIndex < owner.editor.document.getLength() && startIndex >= 0) {
                    owner.editor.context.getCommands().moveCaret(startIndex, false);
                    owner.editor.context.getSelectionModel().select(startIndex, endIndex, true);
                    owner.editor.repaintRegionFull(null, false, true, true);
                }
            }

            /**
             * Unlike the other editing methods, out-of-range indices throw
             * IllegalArgumentException here; both ends must lie in [0, length). Each known
             * attribute runs as its own command, and unknown attribute names are ignored.
             */
            public void setAttributes(int startIndex, int endIndex, AttributeSet style) {
                // First check if in Range
                int componentLength = owner.editor.context.getDocument().getLength();
                if (startIndex < 0 || startIndex >= componentLength || endIndex < 0 || endIndex >= componentLength) {
                    throw new IllegalArgumentException();
                }

                // Swapping lets callers pass a reversed range: (9, 4) is applied as 4 to 9.
                if (startIndex > endIndex) {
                    int temp = startIndex;
                    startIndex = endIndex;
                    endIndex = temp;
                }

                Enumeration e = style.getAttributeNames();
                Object name = null;
                Object val = null;

                // Attributes are applied in the set's enumeration order. A value of the wrong type
                // is reported and skipped, and the remaining attributes are still applied.
                while (e.hasMoreElements()) {
                    name = e.nextElement();

                    // check name
                    if (name == StyleConstants.Bold) {
                    	Boolean bold;
                        try {
                            bold = (Boolean) style.getAttribute(StyleConstants.Bold);
                        } catch (ClassCastException cce) {
                            System.out.println("Need Boolean Object as value");
                            cce.printStackTrace();
                            continue;
                        }
                        owner.editor.getLicenseInfo().executeCommand("CmdFontBold", startIndex, endIndex, bold.booleanValue(), null,
                                null);
                        continue;
                    }
                
                    if (name == StyleConstants.Italic) {
                    	Boolean italic;
                    	try {
                            italic = (Boolean) style.getAttribute(StyleConstants.Italic);
                        } catch (ClassCastException cce) {
                            System.out.println("Need Boolean Object as value");
                            cce.printStackTrace();
                            continue;
                        }
                        owner.editor.getLicenseInfo().executeCommand("CmdFontItalic", startIndex, endIndex, italic.booleanValue(), null, null);
                        continue;
                    }
                
                    if (name == StyleConstants.Underline) {
                        Boolean underline;
                        try {
                            underline = (Boolean) style.getAttribute(StyleConstants.Underline);
                        } catch (ClassCastException cce) {
                            System.out.println("Need Boolean Object as value");
                            cce.printStackTrace();
                            continue;
                        }
                        owner.editor.getLicenseInfo().executeCommand("CmdFontUnderline", startIndex, endIndex, underline.booleanValue(), null, null);
                        continue;
                    }
                
                    if (name == StyleConstants.Subscript) {
                        Boolean subscript;
                        try {
                            subscript = (Boolean) style.getAttribute(StyleConstants.Subscript);
                        } catch (ClassCastException cce) {
                            System.out.println("Need Boolean Object as value");
                            cce.printStackTrace();
                            continue;
                        }
                        owner.editor.getLicenseInfo().executeCommand("CmdFontSubScript", startIndex, endIndex, subscript.booleanValue(), null, null);
                        continue;
                    }
                
                    if (name == StyleConstants.Superscript) {
                        Boolean supscript;
                        try {
                            supscript = (Boolean) style.getAttribute(StyleConstants.Superscript);
                        } catch (ClassCastException cce) {
                            System.out.println("Need Boolean Object as value");
                            cce.printStackTrace();
                            continue;
                        }
                        owner.editor.getLicenseInfo().executeCommand("CmdFontSuperScript", startIndex, endIndex, supscript.booleanValue(), null,
                                null);
                        continue;
                    }
            
                    if (name == StyleConstants.FontFamily) {
                        String fontFamily;
                        try {
                            fontFamily = (String) style.getAttribute(StyleConstants.FontFamily);
                        } catch (ClassCastException cce) {
                            System.out.println("Need String Object as value");
                            cce.printStackTrace();
                            continue;
                        }
                        // For the string-valued commands the boolean argument is unused and passed
                        // as false.
                        owner.editor.getLicenseInfo().executeCommand("CmdFontSelect", startIndex, endIndex, false, fontFamily, null);
                        continue;
                    }
                
                    if (name == StyleConstants.FontSize) {
                        Integer fontSize = null;
                        try {
                            fontSize = (Integer) style.getAttribute(StyleConstants.FontSize);
                        } catch (ClassCastException cce) {
                            System.out.println("Need Integer Object as Value");
                            cce.printStackTrace();
                            continue;
                        }
                        // The size travels as a decimal string: Integer 12 becomes "12".
                        String size = fontSize.toString();
                        owner.editor.getLicenseInfo().executeCommand("CmdFontFontSize", startIndex, endIndex, false, size, null);
                        continue;
                    }
                
                    if (name == StyleConstants.Foreground) {
                        Color foreground = null;
                        try {
                            foreground = (Color) style.getAttribute(StyleConstants.Foreground);
                        } catch (ClassCastException cce) {
                            System.out.println("Need Color Object as Value");
                            cce.printStackTrace();
                            continue;
                        }
                        // The command receives Color.toString(), for example
                        // "java.awt.Color[r=255,g=0,b=0]" for red.
                        String colorName = foreground.toString();
                        owner.editor.getLicenseInfo().executeCommand("CmdFontColorSelect", startIndex, endIndex, false, colorName, null);
                        continue;
                    }
                }
            }

            /**
             * Replaces all text with new one
             *
             * @param theString the new string
             *
             * @see javax.accessibility.AccessibleEditableText.setTextContents
             */
            public void setTextContents(String theString) {
                // Exceptions are caught and their stack trace is printed.
                try {
                    owner.editor.context.getCommands().setContent("http://", theString);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            /**
             * Returns the AccessibleText interface for this object.
             *
             * @return this object
             *
             * @see javax.accessibility.AccessibleContext.getAccessibleText
             */
            public AccessibleText getAccessibleText() {
                return this;
            } // get

            /**
             * Returns the String after a given index.
             *
             * @param part the type of part (see AccessibleText) to retrieve
             * @param index an index within the text
             * @return the letter, word, etc. AFTER index or null if there aren't any
             *
             * @see javax.accessibility.AccessibleText
             */
            public String getAfterIndex(int part, int index) {
                return getTextForBoundary(part, index, 1);
            } // allAfter

            /**
             * Returns the the text at index.
             *
             * @param part the type of part (see AccessibleText) to retrieve
             * @param index an index within the text
             * @return the letter, word, etc. at index or null if there aren't any
             *
             * @see javax.accessibility.AccessibleText
             */
            public String getAtIndex(int part, int index) {
                return getTextForBoundary(part, index, 0);
            } // allAtIndex

            /**
             * Returns the String before a given index.
             *
             * @param part the type of part (see AccessibleText) to retrieve
             * @param index an index within the text
             * @return the letter, word, etc. BEFORE index or null if there aren't any
             *
             * @see javax.accessibility.AccessibleText
             */
            public String getBeforeIndex(int part, int index) {
                return getTextForBoundary(part, index, -1);
            } // allBefore

            /**
             * boundaryMode -1 means before, 0 means at and 1 means after the index. The index must
             * lie in [0, length). Parts other than CHARACTER, WORD and SENTENCE yield null.
             */
            private String getTextForBoundary(int part, int index, int boundaryMode) {
                Segment attrRun = null;

                if ((index < 0) || (index >= owner.editor.document.getLength())) {
                    return null;
                }

                switch (part) {
                case CHARACTER:

                    // Index 0 with mode -1 gives -1, and the last index with mode 1 gives length;
                    // both return null.
                    if ((index + boundaryMode < owner.editor.document.getLength()) && (index + boundaryMode >= 0)) {
                        return owner.editor.document.getText((index + boundaryMode), 1);
                    }
                    break;
                case WORD:
                       // stretch holds the word start and its exclusive end, so the word's length
                       // is stretch[1] - stretch[0].
                       int[] stretch = SelectionUtil.getWordBounds(owner.editor.document, index);
                    
                    switch (boundaryMode) {
                    case -1: // before
                        // A word that starts at 0 has no predecessor. Otherwise the lookup one
                        // before the start finds the preceding word or separator.
                        if (stretch[0] > 0) {
                            stretch = SelectionUtil.getWordBounds(owner.editor.document, stretch[0] - 1);
                            return owner.editor.document.getText(stretch[0], stretch[1] - stretch[0]);
                        }
                        break;
                    case 0: // exact
                        return owner.editor.document.getText(stretch[0], stretch[1] - stretch[0]);
                    case 1: // after
                        // The lookup one past the end needs end < length - 1 so that stretch[1] +
                        // 1 stays inside the document: with length 10 and end 8 it looks at 9.
                        if (stretch[1] < owner.editor.document.getLength() - 1) {
                            stretch = SelectionUtil.getWordBounds(owner.editor.document, stretch[1] + 1);
                            return owner.editor.document.getText(stretch[0], stretch[1] - stretch[0]);
                        }
                        break;
                    }
                    break;
                case SENTENCE:
                    // SENTENCE is answered with the document segment that contains the index, or
                    // with the segment before or after it.
                    attrRun = owner.editor.document.getSegmentAt(index);
                    switch (boundaryMode) {
                    case -1: // before

                        if (owner.editor.document.getPreviousSegment(attrRun) != null) {
                            attrRun = owner.editor.document.getPreviousSegment(attrRun);
                            return owner.editor.document.getText(attrRun.getStart(), attrRun.getEnd() - attrRun.getStart());
                        }
                        break;
                    case 0: // exact
                        return owner.editor.document.getText(attrRun.getStart(), attrRun.getEnd() - attrRun.getStart());
                    case 1: // after

                        if (owner.editor.document.getNextSegment(attrRun) != null) {
                            attrRun = owner.editor.document.getNextSegment(attrRun);
                            return owner.editor.document.getText(attrRun.getStart(), attrRun.getEnd() - attrRun.getStart());
                        }
                        break;
                    }
                    break;
                }
                return null;
            }

            /**
             * Returns the zero-based offset of the caret position from the beginning of the document.
             *
             * @return the zero-based offset of the caret.
             *
             * @see javax.accessibility.AccessibleText#getCaretPosition
             */
            public int getCaretPosition() {
                // The caret position is reported as the selection's start index.
                return owner.editor.selection2.getStartIndex();
            }

            /**
             * Gets an AttributeSet describing the character at the given index.
             *
             * @param index the zero-based index into the text
             * @return the attributes of the character
             *
             * @see javax.accessibility.AccessibleText#getCharacterAttribute
             */
            public AttributeSet getCharacterAttribute(int index) {
                // Only negative indices are rejected here; there is no upper bound check.
                if (index >= 0) {
                    CharStyle cs = owner.editor.document.getCharStyle(index);
                    SimpleAttributeSet sas = new SimpleAttributeSet();
                    // Bold covers both bold and strong, and italic covers both italic and
                    // emphasis, so either markup reports the same attribute.
                    sas.addAttribute(StyleConstants.Bold, new Boolean(cs.isBold() || cs.isStrong()));
                    sas.addAttribute(StyleConstants.Italic, new Boolean(cs.isItalic() || cs.isEmphasis()));
                    sas.addAttribute(StyleConstants.Underline, new Boolean(cs.isUnderline()));
                    // Escapement 1 maps to subscript and 2 to superscript; any other value sets
                    // neither.
                    sas.addAttribute(StyleConstants.Subscript, new Boolean(cs.getEscapement() == 1));
                    sas.addAttribute(StyleConstants.Superscript, new Boolean(cs.getEscapement() == 2));
                    // A character with no color is reported as black.
                    sas.addAttribute(StyleConstants.Foreground, (cs.getColor() == null ? Color.black : cs.getColor()));
                    sas.addAttribute(StyleConstants.FontFamily, cs.getFontFamily());
                    sas.addAttribute(StyleConstants.FontSize, new Integer(cs.getFontSize()));
                    return sas;
                }
                return null;
            }

            /**
             * Determines the bounding box of the character at the given index.
             *
             * @param index the zero-based index of the character
             * @return the rectangle of the character
             *
             * @see javax.accessibility.AccessibleText#getCharacterBounds
             */
            public Rectangle getCharacterBounds(int index) {
                Rectangle relRect;
                // An index of -1, or one the layout cannot place, gives an empty rectangle instead
                // of null.
                if (index == -1) {
                    return new Rectangle();
                }
                relRect = owner.editor.layout.modelToView(index, owner.editor.document);
                if (relRect == null) {
                    return new Rectangle();
                }
                return owner.editor.toModelRect(relRect);
            }

            /**
             * Returns the number of characters (valid indices)
             *
             * @return the number of characters
             *
             * @see javax.accessibility.AccessibleText#getCharCount
             */
            public int getCharCount() {
                return owner.editor.context.getDocument().getLength() - 1;
            }

            /**
             * Returns the zero-based index of the character under the given Point.
             * @param p the Point in local coordinates
             * @return the zero-based index of the character under <code>p</code>
             *
             * @see javax.accessibility.AccessibleText#getIndexAtPoint
             */
            public int getIndexAtPoint(Point p) {
                // The point is converted with toModelPoint before the hit test, the reverse of the
                // conversion in getCharacterBounds.
                p = owner.editor.toModelPoint(p);
                return owner.editor.layout.viewToModel(p, owner.editor.document);
            }

            /**
             * Returns the selected text contained within this text object.
             *
             * @return the text contained
             *
             * @see javax.accessibility.AccessibleText#getSelectedText
             */
            public String getSelectedText() {
                return owner.editor.context.getCommands().getText(owner.editor.selection2.getMinIndex(), owner.editor.selection2.getSelectionLength());
            }

            /**
             * Returns the end offset within the selected text. If there is
             * no selection, but there is a caret, the start and end offsets
             * will be the same. Return the caret position.
             *
             * @return the index into the text of the end of the selection
             *
             * @see javax.accessibility.AccessibleText#getSelectionEnd
             */
            public int getSelectionEnd() {
                return owner.editor.selection2.getMaxIndex();
            }

            /**
             * Returns the start offset within the selected text. If there is
             * no selection, but there is a caret, the start and end offsets
             * will be the same. Return the caret position.
             *
             * @return the index into the text of the start of the selection
             *
             * @see javax.accessibility.AccessibleText#getSelectionStart
             */
            public int getSelectionStart() {
                return owner.editor.selection2.getMinIndex();
            }

            /**
             * Returns the AccessibleAction associated with this object that can
             * perform the action at the specified index
             *
             * @return AccessibleAction, or null
             *
             * @see javax.accessibility.AccessibleAction
             */
            public AccessibleAction getAccessibleAction() {
                return this;
            }

            /**
             * Perform the specified Action on the object
             *
             * @param i zero-based index of actions
             *
             * @return always true
             *
             * @see javax.accessibility.AccessibleAction#doAccessibleAction
             */
            public boolean doAccessibleAction(int i) {
                return true;
            }

            /**
             * Returns the number of accessible actions available in this object.  If
             * there are more than one, the first one is considered the "default"
             * action of the object.
             *
             * @return the zero-based number of Actions in this object
             *
             * @see javax.accessibility.AccessibleAction#getAccessibleActionCount
             */
            public int getAccessibleActionCount() {
                // Action indices follow the order of the keys() array of the context's action
                // table, so descriptions and the count depend on that order.
                return owner.editor.context.getActions().size();
            }

            /**
             * Returns a description of the specified action of the object.
             *
             * @param i zero-based index of the actions
             *
             * @see javax.accessibility.AccessibleAction#getAccessibleActionDescription
             */
            public String getAccessibleActionDescription(int i) {
                Object[] keys = owner.editor.context.getActions().keys();
                // An index outside the key array returns null.
                if (i < 0 || i >= keys.length) { 
                    return null;
                }
                Action action = owner.editor.context.getActions().get(keys[i]);
                return (String) action.getValue(Action.NAME);
            }

            /**
             * Return the AccessibleRole as TEXT.
             *
             * @return AccessibleRole.TEXT
             *
             * @see javax.accessibility.AccessibleRole
             */
            public AccessibleRole getAccessibleRole() {
                return AccessibleRole.TEXT;
            } // get

            /**
             * Get the state set of this object.
             * @return an instance of AccessibleState containing the current state set of this object
             * @see javax.accessibility.AccessibleState
             */
            public AccessibleStateSet getAccessibleStateSet() {
                // EDITABLE and MULTI_LINE are added to the inherited states on every call.
                AccessibleStateSet states = super.getAccessibleStateSet();
                states.add(AccessibleState.EDITABLE);
                states.add(AccessibleState.MULTI_LINE);
                return states;
            }

            private final DragDropInput owner;
        }

        /**
         * Copy-and-paste / drop action that inserts the data described by its EOPDATA value.
         */
        public static class TransferAction extends AbstractAction {
            /**
             * Plain mode reads the string flavor unfiltered. The other modes read text/html and
             * filter it. Both rich modes convert clipboard text as RTF, and HTML mode converts it
             * as HTML.
             */
            static final int MODE_PLAIN = 0;
            static final int MODE_HTML = 1;
            static final int MODE_RICH = 2;
            static final int MODE_RICH_ALT = 3;
            int mode = MODE_PLAIN;

            public TransferAction(DragDropInput owner, String name, int mode) {
                super(name, null);
                this.owner = owner;
                this.mode = mode;
            }

            /**
             * Performs the C&P Action.
             */
            public void actionPerformed(ActionEvent e) {
                // In plain mode this "html" flavor is the plain string flavor, so the first branch
                // below handles plain strings as well as HTML.
                DataFlavor htmlFlavor = mode == MODE_PLAIN? DataFlavor.stringFlavor: 
                    new DataFlavor("text/html; class=java.lang.String; charset=Unicode", "text/html");
                DataFlavor urlFlavor = new DataFlavor("application/x-java-url; class=java.net.URL", "application/x-java-url");
                // The EOPDATA table must hold "transferable", "action", "sourceStart", "sourceEnd"
                // and "targetLocation", and the four numbers must be Integers; if any key is
                // missing, the action does nothing.
                Hashtable ht = (Hashtable)getValue("EOPDATA");

                if (ht == null) {
                    return;
                } else {
                    if (ht.get("transferable") == null || ht.get("action") == null || ht.get("sourceStart") == null ||
                            ht.get("sourceEnd") == null || ht.get("targetLocation") == null) {
                        return;
                    }

                    final Transferable transferable = (Transferable) ht.get("transferable");
                    final int action = ((Integer) ht.get("action")).intValue();
                    final int sourceStart = ((Integer) ht.get("sourceStart")).intValue(); // These are used for DnD
                    final int sourceEnd = ((Integer) ht.get("sourceEnd")).intValue();
                    final int targetLocation = ((Integer) ht.get("targetLocation")).intValue();
                    // Repainting is turned off and batch mode on before the edits, so a multi-step
                    // insert is drawn once when repainting is re-enabled at the end.
                    owner.editor.context.getView().setRepaintEnabled(false);
                    owner.editor.context.getView().setBatchMode(true);
                    
                    try {
                        if (mode == MODE_RICH_ALT) {
                        	// Only the second rich mode raises isPasting while the transfer runs.
                        	owner.editor.context.isPasting = true;
                        }
                            
                        if (transferable.isDataFlavorSupported(htmlFlavor)) {
                            String content = (String) transferable.getTransferData(htmlFlavor);
                            if (mode != MODE_PLAIN) {
                                content = owner.editor.context.getCommands().filterHtml(content);
                            }

                            // The composing flag selects the drag-and-drop path, which uses the
                            // source range; without it the transfer is treated as a clipboard
                            // paste at targetLocation.
                            if (owner.composing) { // dnd
                                // The Point holds start in x and end in y, and commands take start
                                // plus length: (5, 12) becomes offset 5, length 7. If normalizing
                                // gives null, the raw drag range is used.
                                Point normalizedBounds = ElementFactory.normalizeRange(new Point(sourceStart, sourceEnd), false, owner.editor.document);
                                if (normalizedBounds == null) {
                                    normalizedBounds = new Point(sourceStart, sourceEnd);
                                }

                                // if DnD Plain, means it has to be formatted as well
                                if (0 == mode) {
                                    content = owner.editor.context.getCommands().formatPlainText(targetLocation, content);
                                }
                                
                                // A move is done only if the source is not protected, can be
                                // removed and moved, and the target accepts an insert; otherwise
                                // it beeps and changes nothing.
                                if (action == DnDConstants.ACTION_MOVE) {
                                    // Check if that is valid
                                    if (!((HtmlDocument)owner.editor.context.getDocument()).isProtected(normalizedBounds.x, normalizedBounds.y - normalizedBounds.x) &&
                                            owner.editor.context.getCommands().canRemove(normalizedBounds.x, normalizedBounds.y - normalizedBounds.x, true) &&
                                            owner.editor.context.getCommands().canMove(normalizedBounds.x, normalizedBounds.y) &&
                                            owner.editor.context.getCommands().canInsert(targetLocation, 0)) {
                                        // If the move with the transferred content fails, it is
                                        // retried with the plain string flavor, formatted for the
                                        // target position.
                                        try {
                                            owner.editor.context.getCommands().moveContent(normalizedBounds.x, normalizedBounds.y - normalizedBounds.x, targetLocation, content, mode == MODE_HTML);
                                        } catch (Exception parseException) {
                                            content = owner.editor.context.getCommands().formatPlainText(targetLocation, (String) transferable.getTransferData(DataFlavor.stringFlavor));
                                            owner.editor.context.getCommands().moveContent(normalizedBounds.x, normalizedBounds.y - normalizedBounds.x,
                                                    targetLocation, content, true);
                                        }
                                    } else {
                                        Toolkit.getDefaultToolkit().beep();
                                        owner.editor.context.isPasting = false;
                                        owner.editor.context.getView().setBatchMode(false);
                                        owner.editor.context.getView().setRepaintEnabled(true);
                                        owner.editor.selection.selectSingle(owner.editor.selection.getStartIndex());
                                        // This early return skips the cleanup at the end of the
                                        // method, so that cleanup has to be done here before
                                        // leaving.
                                        return;
                                    }
                                } else if (action == DnDConstants.ACTION_COPY) {
                                    if (mode != MODE_PLAIN) { // if not plain mode, we have to parse and insert the HTML
                                        owner.editor.context.getCommands().insertHtml(targetLocation, 0, content, true);
                                    } else {
                                        owner.editor.context.getCommands().insertText(targetLocation, content);
                                    }
                                }
                            } else if (content != null && !content.equals("")) {
                                // Content that is null or empty inserts nothing. Non-plain content
                                // is converted (RTF for both rich modes, HTML for HTML mode) and
                                // inserted as HTML; if that fails, or in plain mode, the plain
                                // string flavor is inserted as text.
                                boolean isInserted = false;
                                // case: is not plain
                                try {
                                    if (mode != MODE_PLAIN) {
                                        if (mode == MODE_RICH || mode == MODE_RICH_ALT) {
                                            content = owner.editor.context.getImporter().importRtf(content, "");
                                        } else if (mode == MODE_HTML) {
                                            content = owner.editor.context.getImporter().importHtml(content, "");
                                        }

                                        owner.editor.context.getCommands().insertHtml(targetLocation, 0, content, true);
                                        isInserted = true;
                                    }
                                } catch (Exception rtfException) {
                                	rtfException.printStackTrace();
                                }
                                if (!isInserted) {
                                    // The content is read again from the string flavor, so the
                                    // fallback never uses half-converted text.
                                    content = (String) transferable.getTransferData(DataFlavor.stringFlavor);
                                    // and reinserts it
                                    owner.editor.context.getCommands().insertText(targetLocation, content);
                                }
                            }
                        } else if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) { // pasting files
                            // transferable may contain multiple files
                            final List items = (List) transferable.getTransferData(DataFlavor.javaFileListFlavor);
                            // Each file is inserted after the previous one; the offset moves
                            // forward by the inserted length.
                            int insertLocation = targetLocation;
                            for (Iterator iter = items.iterator(); iter.hasNext();) {
                                final File file = (File) iter.next();
                                final String fileName = file.toURL().toString();
                                String fileContent;
                                // The imports in this loop run outside the inner try, so a failing
                                // file import reaches the outer catch and the remaining files in
                                // the list are not inserted.
                                fileContent = owner.editor.context.getCommands().importFile(fileName, null);
                                
                                if (mode == MODE_RICH || mode == MODE_RICH_ALT) {
                                    fileContent = owner.editor.context.getImporter().importRtf(fileContent, "");
                                } else if (mode == MODE_HTML) {
                                    fileContent = owner.editor.context.getImporter().importHtml(fileContent, "");
                                }
                                boolean isInserted = false;
                                int lengthBefore = owner.editor.document.getLength();
                                try {
                                    if (mode != MODE_PLAIN) {
                                        owner.editor.context.getCommands().insertHtml(insertLocation, 0, fileContent, true);
                                        isInserted = true;
                                    }
                                } catch (Exception rtfException) {
                                	rtfException.printStackTrace();
                                }

                                if (!isInserted) {
                                    owner.editor.context.getCommands().insertText(insertLocation, fileContent);
                                }
                                insertLocation += owner.editor.document.getLength() - lengthBefore;
                            }
                        } else if (transferable.isDataFlavorSupported(urlFlavor)) {
                            // gather url information
                            final String href = ((URL) transferable.getTransferData(urlFlavor)).toString();
                            // A dropped URL becomes a link with only an href attribute, inserted
                            // at targetLocation with zero length.
                            Hashtable attrs = new Hashtable();
                            attrs.put("href", href);
                            owner.editor.context.getCommands().insertLink(targetLocation, 0, attrs);
                        } else if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                            final String data = (String) transferable.getTransferData(DataFlavor.stringFlavor);
                            // Plain strings are formatted for the target position before
                            // insertion, as in the drag-and-drop plain mode.
                            final String filtered = owner.editor.context.getCommands().formatPlainText(targetLocation, data);
                            owner.editor.context.getCommands().insertText(targetLocation, filtered);
                        }
                    } catch (final Exception e2) {
                        e2.printStackTrace();
                    }
                    // This cleanup runs after success and after a caught exception, and clears
                    // isPasting whatever the mode.
                    owner.editor.context.isPasting = false;
                    owner.editor.context.getView().setBatchMode(false);
                    owner.editor.context.getView().setRepaintEnabled(true);
                    // The selection collapses to its start index once the transfer is finished.
                    owner.editor.selection.selectSingle(owner.editor.selection.getStartIndex()); // updates selection
                    owner.editor.context.getView().repaintRegionFull(null, false, true, true);
                }
            } // paste
            private final DragDropInput owner;
        }
    }
}
