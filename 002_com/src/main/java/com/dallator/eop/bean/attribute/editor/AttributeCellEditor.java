/*
 * Text-field cell editor for the attribute table that fills its field from the owning panel's live
 * state rather than from the value the table passes in.
 */
package com.dallator.eop.bean.attribute.editor;

import java.awt.Component;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

class AttributeCellEditor extends DefaultCellEditor
{
	private final AttributePanel.AttributeTable attributeTable;

	AttributeCellEditor(AttributePanel.AttributeTable attributeTable, JTextField field)
	{
		super(field);
		this.attributeTable = attributeTable;
	}

	public Component getTableCellEditorComponent(
		JTable table,
		Object value,
		boolean isSelected,
		int row,
		int column)
	{
		String key = (String) this.attributeTable.owner.attributeNames[row];
		String val = null;
		// The element's own attribute wins. The panel's value map is used only when there is no
		// element or the element lacks the attribute, and a Vector entry gives its first item.
		if ((this.attributeTable.owner.currentElement != null)
			&& (this.attributeTable.owner.currentElement.getAttributes().getAttribute(
				key)
				!= null))
		{
			val = this.attributeTable.owner.currentElement.getAttributes().getAttribute(key);
		}
		else if (
			(this.attributeTable.owner.attributeValues != null)
				&& (this.attributeTable.owner.attributeValues.get(key) != null))
		{
			Object obj = this.attributeTable.owner.attributeValues.get(key);
			if (obj instanceof String)
			{
				val = (String) obj;
			}
			else if (obj instanceof Vector)
			{
				val = (String) ((Vector) obj).firstElement();
			}
		}
		super.getTableCellEditorComponent(table, val, isSelected, row, column);
		// Returning null for an unselected row leaves the table with no editor component.
		if (isSelected)
		{
			this.attributeTable.owner.buttonPanel.setCancelEnabled(true);
			return this.editorComponent;
		}
		else
		{
			return null;
		}

	}
}
