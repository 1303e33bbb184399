/*
 * Renders combo-box entries in a font resolved from each entry's own text, falling back to serif
 * when that font cannot show it.
 */
package com.dallator.eop.bean.attribute.editor;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import com.dallator.eop.editor.font.FontResolver;

public class DiffFontRenderer extends BasicComboBoxRenderer {

  FontResolver fontResolver;

  public DiffFontRenderer(FontResolver fr) {
    fontResolver = fr;
  }

  public Component getListCellRendererComponent(
     JList list,
     Object value,
     int index,
     boolean isSelected,
     boolean cellHasFocus) {

     Component c = super.getListCellRendererComponent
         (list, value, index, isSelected, cellHasFocus);

    // set font
    Font f = list.getFont();
    // index -1 is the combo box's closed display, which keeps the list font
    if (index != -1) {
      Font newFont = fontResolver.resolveFont(value.toString(), f.getStyle(), f.getSize());
      // canDisplayUpTo returns -1 only when every character can be shown; otherwise serif with the
      // list's style and size is used
      if (newFont.canDisplayUpTo(value.toString()) != -1) {
          newFont = new Font("serif", f.getStyle(), f.getSize());
      }
      setFont(newFont);
    }

    return c;
  }

}
