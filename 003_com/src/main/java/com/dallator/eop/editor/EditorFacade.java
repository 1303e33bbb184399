/*
 * Forwards spelling and editing requests to one EditorOps delegate, adding a view step only in
 * executeAction.
 */
package com.dallator.eop.editor;

import com.dallator.eop.editor.document.WordTokenizer;
import com.dallator.eop.editor.spellcheck.WinterTreeSpellChecker;

import java.util.HashMap;
import java.util.Vector;

public class EditorFacade {

    private EditorOps delegate;
    private EditorSettings view;

    /**
     * The flags are distinct powers of two, so several can be OR-ed into one mask without overlap,
     * for example FLAG_BOLD | FLAG_ITALIC is 9.
     */
    public static final int FLAG_BOLD = 1;
    public static final int FLAG_ITALIC = 8;
    public static final int FLAG_UNDERLINE = 16;
    public static final int FLAG_STRIKE = 2;
    public static final int FLAG_HIDDEN = 128;
    public static final int FLAG_SMALL = 4;
    public static final int FLAG_ALIGN = 32;
    public static final int FLAG_COLOR = 64;

    /**
     * This constructor always builds a WinterTreeSpellChecker from the map as the delegate.
     */
    public EditorFacade(HashMap map, EditorSettings view) {
        this.view = view;
        delegate = new WinterTreeSpellChecker(map);
    }

    public EditorFacade(EditorOps delegate,
                        EditorSettings view) {
        this.view = view;
        setDelegate(delegate);
    }

    /**
     * A null argument is ignored and the current delegate kept; in the constructor, a null
     * argument leaves the field unset.
     */
    public void setDelegate(EditorOps delegate) {
        if(delegate != null)
            this.delegate = delegate;
    }

    /**
     * SpellCheckThread treats any result other than 0 as a misspelled word when its ENABLED option
     * is off.
     */
    public int findIndex(String text) {
        return delegate.lookupId(text);
    }

    public int formatInto(WordTokenizer w,
                          StringBuffer b) {
        return delegate.appendRange(w, b);
    }

    public void applyStyle(String text, int flag, Object value, Vector node) {
        delegate.insertValue(text, flag, value, node);
    }

    /**
     * The entry is removed first; the scroll pane's wrapper is stripped only when a view was
     * supplied.
     */
    public void executeAction(String s) {
        delegate.removeEntry(s);
        if(view != null) {
            view.getScrollPane().stripWrapper();
        }
    }

    public void setProperty(String key, String value) throws Exception {
        delegate.renameEntry(key, value);
    }

    public void clearProperty(String key) {
        delegate.selectEntry(key);
    }

    public void setValues(Object[] array) {
        delegate.setItems(array);
    }

    public Object[] getValues() {
        return delegate.getItems();
    }

    public Object getSelection() {
        return delegate.getCurrent();
    }

    public Object getValue() {
        return delegate.getDefault();
    }
    
    public EditorOps getDelegate() {
        return delegate; 
    }

}
