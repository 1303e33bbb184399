/*
 * Finds and replaces text in the editor document by comparing it character by character. caret is
 * the current search position, anchor is where a wrapping search began, and wrapped records
 * whether the scan has passed the end and restarted. On a hit, findNext and findPrevious move the
 * editor caret, select the match through the model and refresh the view. replaceNext first
 * replaces a matching selection, then searches again. replaceAll repeats search and replaceAt with
 * refresh turned off. replaceAt keeps a link's href and target when the whole link text is
 * replaced.
 */
package com.dallator.eop.editor.util;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.EditorView;
import com.dallator.eop.editor.document.AnchorNode;
import com.dallator.eop.editor.document.DocumentContext;
import com.dallator.eop.editor.document.EditSurface;
import com.dallator.eop.editor.document.ImageElement;
import com.dallator.eop.editor.document.LinkedImageElement;
import com.dallator.eop.editor.document.NodeKind;

import java.util.NoSuchElementException;

/**
 * Implementation of searching and replacing class for the editor.
 */
public class TextSearcher implements Finder {

    /**
     * Supplies the characters, node objects, kinds and size that every search and replacement
     * reads.
     */
    private DocumentContext document;
    private EditorSettings editor;
    private EditorView view;
    /**
     * Holds the currently selected text, read by replaceNext to check whether it equals the search
     * text.
     */
    private String text;
    /**
     * Start point of a wrapping search. When the scan reaches it again, the search ends and the
     * caret returns here.
     */
    private int anchor;
    /**
     * Set once a wrapping scan has jumped past the end of the document, or before its start when
     * searching backwards.
     */
    boolean wrapped = false;
    /**
     * Set after a search selects a match. The next findNext then checks for an EditSurface at the
     * caret.
     */
    boolean replaced = false;
    private boolean found = false;
    /**
     * Search position inside the document body, normally in the range 0 to lastIndex().
     */
    private int caret = 0;

    /**
     * Creates a searcher working on the document of the given editor.
     */
    public TextSearcher(EditorView view, EditorSettings editor) {
        super();
        this.view = view;
        this.editor = editor;
        document = editor.getContext();
        // caret and anchor both start at the model's getFlags value. reset does the same.
        caret = editor.getModel().getFlags();
        anchor = caret;
    }

    /**
     * Replaces all given substrings of the document with all other given ones.
     *
     * @return the number of replacements
     */
    @Override
    public int replaceAll(String oldText, String newText, boolean caseMatter, boolean fromBeginning, boolean wholeWord) {
        // A null or empty search text replaces nothing.
        if (oldText == null || oldText.length() == 0) {
            return 0;
        }
        int replaced = 0;
        // Refresh stays off during the loop and is turned back on afterwards, even when an
        // exception was caught.
        editor.setRefreshEnabled(false);
        try {
        // On an empty document, lastIndex() is -1, so setCaret(0) throws. The catch below then
        // makes the method return 0.
        if (fromBeginning) {
            setCaret(0);
        } else {
            setCaret(lastIndex());
        }
            found = false;
            if (fromBeginning) {
                // After each replacement the caret moves past the inserted text, so the
                // replacement itself is not scanned again. Example: replacing "cat" with "dog" at
                // 4 resumes at 7.
                while (caret < lastIndex() && findNext(oldText, caseMatter, wholeWord, false)) {
                    replaceAt(oldText, newText, caret);
                    caret = caret + newText.length();
                    replaced++;
                }
            } else {
                // No caret adjustment is needed here because findPrevious steps back one position
                // before it scans.
                while (caret > 0 && findPrevious(oldText, caseMatter, wholeWord, false)) {
                    replaceAt(oldText, newText, caret);
                    replaced++;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        editor.setRefreshEnabled(true);
        // Counts replacements made before any exception as well.
        return replaced;
    }


    /**
     * Replaces the next occurence of the <code>String</code> oldText with <code>newText</code>.
     * If the <code>oldText</code> is currently selected, it will be replaced first,
     * then the next occurence of <code>oldText</code> wil be found.
     *
     * @param caseMatter      if true the means of <code>equals()</code> are applied, else <code>equalsIgnoreCase()</code>
     * @param fromBeginning	  if true, the search goes forward, else backward
     */
    @Override
    public boolean replaceNext(String oldText, String newText, boolean caseMatter, boolean fromBeginning, boolean wholeWord, boolean wrap) {
        if (oldText == null || oldText.length() == 0) {
            return false;
        }
        // The selection between getOffset and getLimit is read only when the model reports
        // isModified.
        if (editor.getModel().isModified()) {
            text = document.getText(editor.getModel().getOffset(), editor.getModel().getLimit() - editor.getModel().getOffset());
            // caret is set to the selection start, so the selected text is replaced there.
            if (caseMatter == true && text.equals(oldText) || caseMatter == false && text.equalsIgnoreCase(oldText)) {
                caret = editor.getModel().getOffset();
                replaceAt(oldText, newText, caret);
                // When a replacement lies before the anchor and changes the text length, the
                // anchor moves by the difference. Example: "ab" becomes "abcd" at 3 with anchor
                // 10, so the anchor moves to 12.
                if (wrap && oldText.length() != newText.length()) {
                    if (caret < anchor) {
                        anchor = anchor + (newText.length() - oldText.length());
                    } else if (caret < anchor) {
                        anchor = anchor - oldText.length() - newText.length();
                    }
                }
                // For forward or wrapping searches the caret moves past the replacement. A
                // backward search keeps it, since findPrevious steps back first.
                if (fromBeginning || wrap) {
                    caret = caret + newText.length();
                }
            }
        }
        // Wrapping always searches forward, whatever fromBeginning says.
        if (wrap) {
            found = findNext(oldText, caseMatter, wholeWord, true);
        } else if (fromBeginning) {
            found = findNext(oldText, caseMatter, wholeWord, false);
        } else {
            found = findPrevious(oldText, caseMatter, wholeWord, false);
        }
        return found;
    }

    /**
     * Searches next occurence of the <code>String</code> searchText in the document context.
     *
     * @param caseMatter		if true the means of <code>equals()</code> are applied, else <code>equalsIgnoreCase()</code>
     */
    @Override
    public boolean findNext(String searchText, boolean caseMatter, boolean wholeWord, boolean wrap) {
        if (searchText == null || searchText.length() == 0) {
            return false;
        }
        // last bounds the scan and shrinks to the anchor in the second, wrapped pass. end stays at
        // the real end of the document.
        int last = lastIndex();
        int end = lastIndex();
        int i = 0;
        boolean found = false;
        boolean stepped = false;
        // A wrapping search ends once the caret sits just before the anchor, or has passed it
        // after wrapping. The caret returns to the anchor and the result is false.
        if (wrap && (caret + 1 == anchor || caret > anchor && wrapped)) {
            setCaret(anchor);
            wrapped = false;
            return false;

        }
        if (editor.getModel().isModified()) {
            caret++;
        } else if (replaced) {
            if (caret < 0) {
                caret = 0;
            }
            if (document.getChar(caret) instanceof EditSurface) {
                caret = caret + 2;
                stepped = true;
            }
        }
        if (caret >= 0) {
            // A wrapping search that starts at the last index restarts from 0 and marks the wrap.
            if (!wrapped && wrap  && caret == last) {
                caret = 0;
                wrapped = true;
            }
            for (i = caret; i < last; i++) {
                char currentChar, firstChar;
                if (caseMatter == false) {
                    currentChar = Character.toUpperCase(document.charAt(i));
                    firstChar = Character.toUpperCase(searchText.charAt(0));
                } else {
                    currentChar = document.charAt(i);
                    firstChar = searchText.charAt(0);
                }
                // positions that stand for image nodes are skipped
                if ((Character.toUpperCase(currentChar) != 'B' || !(document.getChar(i) instanceof LinkedImageElement))
                        && (currentChar != ' ' || !(document.getChar(i) instanceof LinkedImageElement) && !(document.getChar(i) instanceof ImageElement))) {
                    // The first character is compared before the rest, and case is folded through
                    // toUpperCase when caseMatter is false.
                    if (currentChar == firstChar) {
                        int k = i + 1;
                        found = true;
                        for (int j = 1; j < searchText.length(); j++) {
                            char currentChar2, currentChar1;
                            if (caseMatter == false) {
                                currentChar2 = Character.toUpperCase(document.charAt(k));
                                currentChar1 = Character.toUpperCase(searchText.charAt(j));
                            } else {
                                currentChar2 = document.charAt(k);
                                currentChar1 = searchText.charAt(j);
                            }
                            if (currentChar2 != currentChar1) {
                                found = false;
                                break;
                            }
                            k++;
                        }
                    }
                    if (found == true) {
                        // A match counts as a whole word only when the character before it and the
                        // character after it are each a space, period, comma, semicolon, newline
                        // or a document edge. Example: "cat" in "a cat." at 2 has a space before
                        // it and a period after it, so it is kept.
                        if (wholeWord && !((i == 0 || document.charAt(i - 1) == ' ' || document.charAt(i - 1) == '.' || document.charAt(i - 1) == ',' || document.charAt(i - 1) == ';' || document.charAt(i - 1) == '\n') &&
                                (i + searchText.length() == last || document.charAt(i + searchText.length()) == ' ' || document.charAt(i + searchText.length()) == '.' || document.charAt(i + searchText.length()) == ',' || document.charAt(i + searchText.length()) == ';' || document.charAt(i + searchText.length()) == '\n'))) {
                            found = false;
                        } else {
                            break;
                        }
                    }
                    // At the last position, i becomes -1 so the loop's i++ restarts at 0. The
                    // second pass then stops at the anchor. If the anchor is at or past end, the
                    // search stops instead.
                    if (wrap) {
                        if (i == end - 1) {
                            i = -1;
                            if (end == anchor || anchor > end) {
                                anchor = caret;
                                setCaret(anchor);
                                wrapped = false;
                                break;
                            }
                            last = anchor;
                            wrapped = true;
                        }
                    }
                    // Reaching the anchor during a wrapping scan ends the search, with the caret
                    // put back on the anchor.
                    if (wrap && i + 1 == anchor) {
                        setCaret(anchor);
                        wrapped = false;
                        break;
                    }
                }
            }
        }
        // On a hit, the caret moves to the match, the model selects the range from i to i plus the
        // search length, and the view is refreshed.
        if (found) {
            setCaret(i);
            editor.getModel().replaceRange(i, i + searchText.length(), true);
            view.setDocumentFull(null, false, true, true);
            replaced = true;
        } else if (editor.getModel().isModified()) {
            caret--;
            wrapped = false;
            replaced = false;
        } else if (replaced && stepped) {
            caret = caret - 2;
            wrapped = false;
            replaced = false;
        }
        return found;
    }


    @Override
    public boolean findPrevious(String searchText, boolean caseMatter, boolean wholeWord,  boolean wrap) {
        if (searchText == null || searchText.length() == 0) {
            return false;
        }
        int m = 0;
        int last = lastIndex();
        int end = lastIndex();
        // start is the lowest index the downward scan visits. A wrapped pass raises it to the
        // anchor.
        int start = -1;
        boolean found = false;
        // A wrapping backward search ends once the caret sits just after the anchor, or is at or
        // before it after wrapping.
        if (wrap && (caret - 1 == anchor || caret <= anchor && wrapped)) {
            setCaret(anchor);
            wrapped = false;
            return false;

        }
        caret--;
        if (caret < last) {
            // The wrap to the end happens only when the scan starts before index 0 and the anchor
            // is 0.
            if (!wrapped && wrap && caret == -1 && 0 == anchor) {
                caret = last;
                wrapped = true;
            }
            for (m = caret; m >= start; m--) {
                char currentChar1, currentChar;
                if (caseMatter == false) {
                    currentChar1 = Character.toUpperCase(document.charAt(m));
                    currentChar = Character.toUpperCase(searchText.charAt(0));
                } else {
                    currentChar1 = document.charAt(m);
                    currentChar = searchText.charAt(0);
                }
                if (currentChar1 == currentChar) {
                    int j = m + 1;
                    found = true;
                    for (int k = 1; k < searchText.length(); k++) {
                        char currentChar2, currentChar3;
                        if (caseMatter == false) {
                            currentChar2 = Character.toUpperCase(document.charAt(j));
                            currentChar3 = Character.toUpperCase(searchText.charAt(k));
                        } else {
                            currentChar2 = document.charAt(j);
                            currentChar3 = searchText.charAt(k);
                        }
                        if ((Character.toUpperCase(currentChar2) == 'B' && (document.getChar(m) instanceof LinkedImageElement)) || (currentChar2 == ' ' && ((document.getChar(m) instanceof LinkedImageElement) || (document.getChar(m) instanceof ImageElement)))) {
                            continue;
                        }
                        if (currentChar2 != currentChar3) {
                            found = false;
                            break;
                        }
                        j++;
                    }
                }
                if (found == true) {
                    // Uses the same boundary characters as findNext, with end as the right edge of
                    // the document.
                    if (wholeWord && !((m == 0 || document.charAt(m - 1) == ' ' || document.charAt(m - 1) == '.' || document.charAt(m - 1) == ',' || document.charAt(m - 1) == ';' || document.charAt(m - 1) == '\n') &&
                            ((m + searchText.length() == end) || document.charAt(m + searchText.length()) == ' ' || document.charAt(m + searchText.length()) == '.' || document.charAt(m + searchText.length()) == ',' || document.charAt(m + searchText.length()) == ';' || document.charAt(m + searchText.length()) == '\n'))) {
                        found = false;
                    } else {
                        break;
                    }
                }
                // At m == -1, m becomes last + 1 so the loop's m-- continues at last. The second
                // pass runs down to the anchor, or stops at once when the anchor is 0 or below.
                if (wrap) {
                    if (m == -1) {
                        m = last + 1;
                        if (0 == anchor || anchor < 0) {
                            setCaret(anchor);
                            wrapped = false;
                            break;
                        }
                        start = end = anchor;
                        wrapped = true;
                    }
                }
                if (wrap && m == anchor) {
                    setCaret(anchor);
                    wrapped = false;
                    break;
                }
            }
        }
        // On a hit, the match is selected and replaced is set before the view is refreshed.
        if (found) {
            setCaret(m);
            editor.getModel().replaceRange(m, m + searchText.length(), true);
            replaced = true;
            view.setDocumentFull(null, false, true, true);
        } else {
            caret++;
            replaced = false;
        }
        return found;
    }


    /**
     * Replaces a substring of the document with an other one.
     * Text inside a link keeps the link if the whole link text is replaced.
     */
    public void replaceAt(String oldText, String newText, int startPos) throws NoSuchElementException {
        if (oldText == null || oldText.length() == 0) {
            return;
        }
        String href, target;
        // Index of the last replaced character. Example: "link" at 10 gives 13. The kind of the
        // node at that index decides how the text is replaced.
        int end = startPos + oldText.length() - 1;
        NodeKind k = document.getKind(end);
        // Plain text is replaced directly over oldText's length. Kinds other than TEXT and
        // LINK_TEXT are left untouched.
        if (k == NodeKind.TEXT) {
            editor.getEditor().insertText(startPos, oldText.length(), newText);
        } else if (k == NodeKind.LINK_TEXT) {
            AnchorNode link = (AnchorNode) document.getChar(end);
            // The link is kept only if the start and end share a parent and the neighbors just
            // outside the range belong to other parents or lie past the document edges, that is,
            // when the whole link text is covered.
            if (document.getChar(end).getParent() == document.getChar(startPos).getParent() &&
                (end == (document.getSize() - 1) ||
                    (end < (document.getSize() - 1) && document.getChar(end + 1) != null &&
                        document.getChar(end + 1).getParent() != document.getChar(end).getParent())) &&
                (startPos == 0 ||
                    (startPos > 0 && document.getChar(startPos - 1) != null &&
                        document.getChar(startPos - 1).getParent() != document.getChar(startPos).getParent()))) {
                href = link.getHref();
                target = link.getTarget();
                editor.getEditor().replaceWithAttributes(startPos, oldText.length(), newText, href, target);
            } else {
                // A partial link text is replaced as plain text, without href or target.
                editor.getEditor().insertText(startPos, oldText.length(), newText);
            }
        }
    }

    /**
     * Moves the caret to the given index of the document body.
     *
     * @param newPos	index of the new caret [0, lastIndex()]
     * @throws StringIndexOutOfBoundsException if <code>newPos</code> is not in the body
     */
    private void setCaret(int newPos)
                    throws StringIndexOutOfBoundsException {
        // Valid positions run from 0 to lastIndex(). On an empty document, even 0 is rejected.
        if (newPos < 0 || newPos > lastIndex()) {
            throw new StringIndexOutOfBoundsException(newPos);
        }
        caret = newPos;
        editor.getEditor().moveCaret(caret, false);
    }


    /**
     * The highest valid index of the document body.
     */
    protected int lastIndex() {
        // Returns -1 for an empty document.
        return document.getSize() - 1;
    }

    @Override
    public void reset() {
        // Restarts searching from the model's getFlags value and clears the wrap state.
        caret = editor.getModel().getFlags();
        anchor = caret;
        wrapped = false;
    }

    public void setAnchor(int anchor) {
        // Changing the start point also clears wrapped, so the next wrapping search starts a fresh
        // round.
        this.anchor = anchor;
        wrapped = false;
    }
}
