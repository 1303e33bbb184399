/*
 * Runs the context menu for table cells: a popup trigger opens a CellPopupMenu prepared for the
 * caret position, and each chosen item comes back as an ActionEvent. actionPerformed matches the
 * item's action command against localized strings and calls one private helper. Most helpers read
 * a property map for the position stored in `row`, show a dialog built by host.getPrinter(), and
 * write the edited map back only if the dialog is confirmed. The host's read-only flag marks a
 * dialog in progress: actionPerformed sets it and clears it, and handleMouse checks it. `row` must
 * be assigned before any helper runs.
 */
package com.dallator.eop.bean.table;

import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.for_.popup.CellPopupMenu;
import com.dallator.eop.bean.state.EditorState;
import com.dallator.eop.editor.CursorModel;
import com.dallator.eop.editor.DocumentEditor;
import com.dallator.eop.editor.MouseInputHandler;
import com.dallator.eop.editor.document.NodeType;
import com.dallator.eop.editor.for_.CellOperation;
import com.dallator.eop.editor.resources.StyleFlags;
import com.dallator.eop.editor.util.LangBase;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;

/**
 * Serves as both the mouse handler and the action listener of its own popup, because the
 * constructor passes `this` to CellPopupMenu.
 */
public class TableMenuHandler
	implements ActionListener, MouseInputHandler, MouseListener {

	EditorState host;

	CursorModel selection;
	DocumentEditor table;
	/**
	 * Document position taken from the selection start at the start of each action; every helper
	 * passes it as the location argument, including column, table and link operations.
	 */
	int row;

	String headerText, cellText,footerText, valueText, optionText, imageText,
		   hrefText, zoneText, editText, styleText, accessText, captionText, dataText,
		   labelText, unitText, summaryText, altText, titleText, rowText, nameText,
		   pathText, sizeText, queryText, bodyText,footnoteText;

	CellPopupMenu popupMenu;
	/**
	 * Whether the last press was itself a popup trigger; Swing reports the trigger on press on
	 * some platforms and on release on others, so both are checked.
	 */
	boolean popupPending = false;

	public TableMenuHandler(EditorState p_host) {
		host = p_host;
		popupMenu = new CellPopupMenu(p_host, this);
		selection = host.getSpellChecker();
		table = host.getEditorCore();
	}

	// mouse listener -------------------------------------------------------------------------------------------------
	@Override
	public void mousePressed(MouseEvent me) {
		popupPending = me.isPopupTrigger();
	}

	@Override
	public void mouseClicked(MouseEvent me) {
	}

	@Override
	public void mouseReleased(MouseEvent me) {
		// Popup handling waits for release, after mousePressed has recorded popupPending for the
		// same click.
		handleMouse(me);
	}

	@Override
	public void mouseEntered(MouseEvent me) {
	}

	@Override
	public void mouseExited(MouseEvent me) {
	}

	@Override
	public void handleMouse(MouseEvent e) {
		// The pending-from-press branch also requires that no dialog holds the read-only flag; a
		// trigger seen on release opens the menu in either case.
		if (e.isPopupTrigger() || (popupPending && !host.isReadOnly())) {
			int cellNr = selection.getCaretPosition();

			// A selection that can't be edited is cleared and no menu opens; this early return
			// leaves the event unconsumed.
			if (!this.host.getEditorCore().canEditRange(
					this.selection.getSelectionStart(), this.selection.getSelectionEnd())) {
				this.host.getEditorCore().clearSelection();
				return;
			}
			boolean isText = table.isTextAt(cellNr);
			// When prepare returns false no menu is shown, but the event is still consumed below.
			if (popupMenu.prepare(table, cellNr, isText)) {
				if (selection.hasSelection()) {
					this.host.getEditorCore().repaintView();
				}
				StyleFlags style = table.getStyleFlags(cellNr);
				// Style toggles go in the order italic, underline, bold, strike, and only when the
				// position holds text and style data exists.
				if (style != null && isText) {
					popupMenu.setMergeEnabled(style.getItalic(),
											  style.getUnderline(),
											  style.getBold(),
											  style.getStrike());
				}
				this.host.getEditorCore().enableCaret();
				popupMenu.show(e.getComponent(), e.getX(), e.getY());
				this.host.getEditorCore().disableCaret();
			}
			e.consume();
		}
	}

	// action listener ------------------------------------------------------------------------------------------------
	@Override
	public void actionPerformed(ActionEvent event) {
		// avoid simultaneous opening of multiple dialogs by the same host
		// if there is already a dialog in progress, just ignore all ActionEvents
		if (host.isReadOnly()) {
			return;
		}
		// Exceptions from the helpers are caught and printed below, so the focus request,
		// re-enabling and flag reset at the end still run after a failed action.
		host.setReadOnly(true);
		// Passing false turns off navigator input while a dialog or edit is running; setBusy(true)
		// near the end restores it.
		setBusy(false);
		LangBase lng_base = host.getLangBase();

		try {
			String event_str = event.getActionCommand();
			row = selection.getSelectionStart();
			// Commands are compared with strings from LangBase, so a menu item's action command
			// must equal the same localized string; a command matching none of them does nothing.
			if (event_str.equals(lng_base.getString("IR"))) {
				insertRowDialog();
			} else if (event_str.equals(lng_base.getString("IC"))) {
				insertColumnDialog();
			} else if (event_str.equals(lng_base.getString("DELETE_ROW"))) {
				deleteRow();
			} else if (event_str.equals(lng_base.getString("DELETE_COLUMN"))) {
				deleteColumn();
			} else if (event_str.equals(lng_base.getString("DELETE_TABLE"))) {
				deleteTable();
			} else if (event_str.equals(lng_base.getString("CPR"))) {
				cellProperties();
			} else if (event_str.equals(lng_base.getString("ROW_PROPERTIES"))) {
				rowProperties();
			} else if (event_str.equals(lng_base.getString("COLUMN_PROPERTIES"))) {
				columnProperties();
			} else if (event_str.equals(lng_base.getString("TABLE_PROPERTIES"))) {
				tableProperties();
			} else if (event_str.equals(lng_base.getString("HYP"))) {
				hyperlinkDialog();
			} else if (event_str.equals(lng_base.getString("IMP"))) {
				// Block nodes read and write the alternate import properties, while other node
				// types use the regular ones.
				if (table.getNodeType(row) == NodeType.BLOCK) {
					editImportPropertiesAlt();
				} else {
					editImportProperties();
				}
			} else if (event_str.equals(lng_base.getString("UKP"))) {
				cellBorderDialog();
			} else if (event_str.equals(lng_base.getString("BMP"))) {
				bookmarkDialog();
			} else if (event_str.equals(lng_base.getString("HRP"))) {
				headerRowDialog();
			} else if (event_str.equals(lng_base.getString("COP")) ||
					   event_str.equals(lng_base.getString("CDT")) ||
					   event_str.equals(lng_base.getString("CPI"))) {
				cellStyleDialog();
			} else if (event_str.equals(lng_base.getString("RCT"))) {
				rotateCell();
			} else if (event_str.equals(lng_base.getString("BM_RMV"))) {
				removeBookmark();
			} else if (event_str.equals(lng_base.getString("BTN_REMOVELINK"))) {
				removeLink();
			} else if (event_str.equals(lng_base.getString("MRG_ABV"))) {
				mergeCells(CellOperation.MERGE_ABOVE);
			} else if (event_str.equals(lng_base.getString("MRG_LFT"))) {
				mergeCells(CellOperation.MERGE_LEFT);
			} else if (event_str.equals(lng_base.getString("MRG_RGHT"))) {
				mergeCells(CellOperation.MERGE_RIGHT);
			} else if (event_str.equals(lng_base.getString("MRG_BLW"))) {
				mergeCells(CellOperation.MERGE_BELOW);
			} else if (event_str.equals(lng_base.getString("SPLT"))) {
				splitCell();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		host.getStyleHandler().getEditorComponent().requestFocus();
		setBusy(true);
		host.setReadOnly(false);
	}

	private void deleteRow() {
		try {
			table.deleteRow(row);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void deleteColumn() {
		try {
			table.deleteColumn(row);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void deleteTable() {
		try {
			table.deleteTable(row);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void insertRowDialog() {
		// Dialog mode 1 means rows and 2 means columns, the same codes used by the row and column
		// property dialogs.
		Hashtable hashtable = new Hashtable();
		hashtable.put("dialogmode", new Integer(1));
		CustomBean dw = host.getPrinter().createInsertDialog(hashtable);

		if (dw != null) {
			boolean b = dw.doDialog();
			if (b) {
				// An insertrowcol value of 2 inserts after the position and any other value
				// inserts before; for example, 1 gives before = true. A missing attribute throws,
				// and actionPerformed catches it.
				boolean before = ( (Integer) dw.getAttribute("insertrowcol")).
								 intValue() != 2;
				try {
					table.insertRow(row, before);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void insertColumnDialog() {
		Hashtable hashtable = new Hashtable();
		hashtable.put("dialogmode", new Integer(2));
		CustomBean dw = host.getPrinter().createInsertDialog(hashtable);

		if (dw != null) {
			boolean b = dw.doDialog();
			if (b) {
				boolean before = ( (Integer) dw.getAttribute("insertrowcol")).
								 intValue() != 2;
				try {
					table.insertColumn(row, before);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void cellProperties() {
		Hashtable hashtable = table.getCellProperties(row);
		CustomBean dw = host.getPrinter().createCellPropertiesDialog(hashtable);
		if (dw != null) {
			boolean b = dw.doDialog();
			if (b) {
				// The edited map is written back only when doDialog returns true, so cancelling
				// leaves the document unchanged; the other property dialogs follow the same
				// pattern.
				Hashtable changed_data = dw.getTable();
				table.setCellProperties(row, changed_data);
			}
		}
	}

	private void columnProperties() {
		Hashtable hashtable = table.getColumnProperties(row);
		hashtable.put("dialogmode", new Integer(2));
		CustomBean dw = host.getPrinter().createColumnPropertiesDialog(hashtable);
		if (dw != null) {
			boolean b = dw.doDialog();
			if (b) {
				Hashtable changed_data = dw.getTable();
				table.setColumnProperties(row, changed_data);
			}
		}
	}

	private void rowProperties() {
		Hashtable hashtable = table.getRowProperties(row);
		hashtable.put("dialogmode", new Integer(1));
		CustomBean dw = host.getPrinter().createRowPropertiesDialog(hashtable);
		if (dw != null) {
			boolean b = dw.doDialog();
			if (b) {
				Hashtable changed_data = dw.getTable();
				table.setRowProperties(row, changed_data);
			}
		}
	}

	private void tableProperties() {
		Hashtable hashtable = table.getTableProperties(row);
		CustomBean dw = host.getPrinter().createTablePropertiesDialog(hashtable);
		if (dw != null) {
			boolean b = dw.doDialog();
			if (b) {
				Hashtable changed_data = dw.getTable();
				table.setTableProperties(row, changed_data);
			}
		}
	}

	private void hyperlinkDialog() {
		Hashtable hashtable = table.getHyperlinkProperties(row);
		// Puts edit = "true" into the map handed to the dialog, as the import and bookmark dialogs
		// also do.
		hashtable.put("edit", "true");
		CustomBean dw = host.getPrinter().createHyperlinkDialog(hashtable);
		if (dw != null) {
			boolean b = dw.doDialog();
			if (b) {
				Hashtable changed_data = dw.getTable();
				table.setHyperlinkProperties(row, changed_data);
			}
		}
	}

	private void editImportProperties() {
		Hashtable hashtable = table.getImportProperties(row);
		hashtable.put("edit", "true");
		CustomBean dw = host.getPrinter().createImportDialog(hashtable);
		if (dw != null) {
			boolean b = dw.doDialog();
			if (b) {
				Hashtable changed_data = dw.getTable();
				table.setImportProperties(row, changed_data);
			}
		}
	}

	private void editImportPropertiesAlt() {
		Hashtable hashtable = table.getAltImportProperties(row);
		hashtable.put("edit", "true");
		CustomBean dw = host.getPrinter().createImportDialog(hashtable);
		if (dw != null) {
			boolean b = dw.doDialog();
			if (b) {
				Hashtable changed_data = dw.getTable();
				table.setAltImportProperties(row, changed_data);
			}
		}
	}

	private void cellBorderDialog() {
		Hashtable hashtable = table.getCellBorderProperties(row);
		try {
			// Sets the printer's initial value from host.getAlignment(), turning an empty string
			// into null. A non-empty initial value stored for the cell then replaces it: alignment
			// "" and a cell value "x" yield "x". Any exception here is swallowed so the dialog
			// still opens.
			String formula = host.getAlignment();
			if (formula != null && formula.equals("")) {
				formula = null;
			}
			host.getPrinter().setInitialValue(formula);
			if (table.getInitialValue(row) != null) {
				if (table.getInitialValue(row).length() != 0) {
					host.getPrinter().setInitialValue(table.getInitialValue(row));
				}
			}
		} catch (Exception ex) {}
		CustomBean dw = host.getPrinter().createCellBorderDialog(hashtable);
		if (dw != null) {
			boolean b = dw.doDialog();
			if (b) {
				Hashtable changed_data = dw.getTable();
				table.setCellBorderProperties(row, changed_data);
			}
		}
	}

	private void cellStyleDialog() {
		Object mode = null;
		Hashtable hashtable = table.getCellStyleProperties(row);
		CustomBean dw = host.getPrinter().createCellStyleDialog(hashtable);
		if (dw != null) {
			boolean b = dw.doDialog();
			if (b) {
				Hashtable changed_data = dw.getTable();
				table.setCellStyleProperties(row, changed_data);
			}
		}
	}

	private void bookmarkDialog() {
		Object mode = null;
		Hashtable hashtable = table.getBookmarkProperties(row);
		hashtable.put("edit", "true");
		CustomBean dw = host.getPrinter().createBookmarkDialog(hashtable);
		if (dw != null) {
			boolean b = dw.doDialog();
			if (b) {
				Hashtable changed_data = dw.getTable();
				table.setBookmarkProperties(row, changed_data);
			}
		}
	}

	/**
	 * These three operations run without their own try, so failures reach the catch in
	 * actionPerformed.
	 */
	private void rotateCell() {
		table.rotateCell(row);
	}

	private void removeLink() {
		table.removeLink(row);
	}

	private void removeBookmark() {
		table.removeBookmark(row);
	}

	private void headerRowDialog() {
		Object mode = null;
		Hashtable hashtable = table.getHeaderRowProperties(row);
		CustomBean dw = host.getPrinter().createHeaderRowDialog(hashtable);
		if (dw != null) {
			boolean b = dw.doDialog();
			if (b) {
				Hashtable changed_data = dw.getTable();
				table.setHeaderRowProperties(row, changed_data);
			}
		}
	}

	/**
	 * Unlike the private helpers this one has package access; any failure in the merge is printed
	 * and otherwise ignored.
	 */
	void mergeCells(CellOperation type) {
		try {
			table.mergeCells(row, type);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void splitCell() {
		int splitNr = 0;
		CustomBean dw = host.getPrinter().createSplitDialog();
		if (dw != null) {
			boolean b = dw.doDialog();
			if (b) {
				// splitNr arrives as a string; a value that isn't numeric throws
				// NumberFormatException, which actionPerformed catches.
				splitNr = Integer.parseInt( (String) dw.getAttribute("splitNr"));
				// Counts of 1 or less do nothing. splitType is compared to "col" and "row" without
				// regard to case, so "ROW" with 3 splits the cell into 3 rows, and any other type
				// does nothing.
				if (splitNr > 1) {
					if (((String) dw.getAttribute("splitType")).equalsIgnoreCase(
							"col")) {
						table.splitCell(row, splitNr, CellOperation.SPLIT_COLUMN);
					} else if (((String) dw.getAttribute("splitType")).
							   equalsIgnoreCase("row")) {
						table.splitCell(row, splitNr, CellOperation.SPLIT_ROW);
					}
				}
			}
		}
	}

	/**
	 * true re-enables navigator input and moves focus back to the editor component, and false only
	 * disables input; exceptions from either are ignored.
	 */
	public void setBusy(boolean busy) {
		try {
			if (busy) {
				host.getNavigator().setInputEnabled(true);
				host.getStyleHandler().getEditorComponent().requestFocus();
			}
			else {
				host.getNavigator().setInputEnabled(false);
			}
		}
		catch (Exception ex) {}
	}

	/**
	 * After this the handler holds no host, table or popup, so it must not receive further mouse
	 * or action events.
	 */
	public void dispose() {
		try {
			if (host != null) {
				host = null;
			}
			if (table != null) {
				this.table = null;
			}
			popupMenu.removeAll();
			popupMenu.release();
			popupMenu = null;
		} catch (Exception ex) {
			ex.printStackTrace();
			host = null;
			table = null;
		}
	}
}
