/*
 * Describes a line's paragraph layout as paired getters and setters, plus read-only queries for
 * wrapping, bullets and line height, a matches comparison between two instances, and access to the
 * backing document node. Alignment is exposed in two forms, a byte and an
 * EditorConstants.Alignment, and nothing here ties them together.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.for_.EditorConstants;
import com.dallator.eop.editor.document.html.Node;

public interface NodeProperties {
    ParagraphList.ListType getListType();

    void setListType(ParagraphList.ListType listType);

    boolean isWrapped();

    byte getAlignment();

    void setAlignment(byte alignment);

    int getIndent();

    void setIndent(int indent);

    int getLevel();

    void setLevel(int level);

    int getLineHeight();

    boolean isBullet();

    boolean matches(NodeProperties o);

    int getSpacing();

    void setSpacing(int spacing);

    int getMargin();

    void setMargin(int margin);

    int getPadding();

    void setPadding(int padding);

    int getWidth();

    void setWidth(int width);

    int getHeight();

    void setHeight(int height);

    EditorConstants.Alignment getEditorAlignment();

    void setEditorAlignment(EditorConstants.Alignment alignment);

    Node getElement();

    void setElement(Node n);
}
