package com.dallator.eop.bean.attribute;

import com.dallator.eop.editor.settings.FontRegistry;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * FontFallbackRenderer is a cell renderer for font name combo box.
 * In case the font of a cell cannot display the characters of its font name,
 * the related cell will be rendered with the font name "serif".
 *
 */

public class FontFallbackRenderer    extends BasicComboBoxRenderer {
	
	/** creates the fonts for the cells */
	FontRegistry fontResolver;
	
	public FontFallbackRenderer( FontRegistry fontResolver) {
		this.fontResolver= fontResolver;
	}
	
	/** call super to set the main properties like font. 
	 * Because the font is needed for testing if the font can display the
	 * characters.
	 */
	public Component getListCellRendererComponent(	JList list,	Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// super sets text, colors and the list font first; setFont below overrides only the font,
		// and only for list rows.
		Component c =super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		Font font = list.getFont();
		// Index -1 is the combo box's own display area, which keeps the list font.
		if (index!=-1) {
			/** create a font by name from our font resolver	 */
			Font newFont= fontResolver.createFont(value.toString(), font.getStyle(), font.getSize());
			
			/** check if involved characters can be displayed */
			int maxIndex = newFont.canDisplayUpTo(value.toString());
			// canDisplayUpTo returns -1 only when every character of the name can be shown.
			// Otherwise the name is drawn in serif with the same style and size.
			if (maxIndex!=-1) {
				/** if one or more characters cannot be displayed, create a replacement font */
				newFont= new Font("serif", font.getStyle(), font.getSize());
			}
			setFont(newFont);
		}
		return c;
	}
}
