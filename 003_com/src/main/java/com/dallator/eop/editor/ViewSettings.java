package com.dallator.eop.editor;

import com.dallator.eop.editor.formatting.HtmlTokens;

/**
 * Settings container for a view: list, border and alignment styles, spacing, padding,
 * grid, sizes and zoom.
 */
public interface ViewSettings {
    
    /**
     * Go by the return types: getAlignment yields a ListMarker, getWrapMode a ListStyle and
     * getBorder a TextAlign.
     */
    public HtmlTokens.ListMarker getAlignment();
    
    public HtmlTokens.ListStyle getWrapMode();
    
    public boolean isEditable ();
    
    public HtmlTokens.BlockStyle getBorderStyle ();

    public int getMarginTop ();

    public int getSpacing ();

    public int getPadding ();
    
    public boolean isShowGrid ();
    
    public int getLineHeight ();

    public int getColumnWidth ();

    public int getTabSize ();

    public int getIndentWidth ();

    public int getZoom ();

    public HtmlTokens.TextAlign getBorder ();
}
