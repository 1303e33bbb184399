/*
 * Shows a modal editor for the size, vertical alignment, background color and, for rows, row group
 * of a table row or column, then writes the choices back into the attributes table. showDialog
 * reads bean parameters, where height, width, valign and bgcolor are two-element Vectors of an
 * encoded value and a Boolean flag, primes the shared controls and shows the CellDialog built on
 * the first call. CellDialog lays the controls out, validates the size on OK or Enter and sets
 * confirmed before disposing. After the modal show returns confirmed, each control whose checkbox
 * is not gray is encoded back.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.app.EditorSettings;
import com.dallator.eop.bean.attribute.AttributePanel;
import com.dallator.eop.bean.attribute.ColorButton;
import com.dallator.eop.bean.attribute.ErrorDialog;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.util.ColorUtil;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Every control and all shared state live on this outer object; CellDialog, its handlers and the
 * toggle listeners reach them through tableDialog, so the widgets and their combo items persist
 * across showDialog calls.
 */
public class TableCellDialog extends CustomBean {


  /**
   * Modal window that acts as the action listener of OK and Cancel and the key listener of itself
   * and most controls; its dispose ends the blocking show call in showDialog.
   */
  static class CellDialog extends JDialog implements ActionListener, KeyListener {


//=======MEMBER DECLARATIONS========================================================================

    /** TableCellDialog this dialog is a part of. */
    final TableCellDialog tableDialog;

//=======NESTED CLASSES=============================================================================

    /** Tab change listener class. */
    class TabChangeListener implements ChangeListener {


      //=======PRIVATE MEMBER DECLARATIONS============================================================

      /** Tab dialog. */
      private CellDialog dialog;

      //=======CONSTRUCTOR===========================================================================

      /** Creates a listener for the given dialog. */
      TabChangeListener(CellDialog aDialog) {
        dialog = aDialog;
      }

      public void stateChanged(ChangeEvent event) {
        if (((JTabbedPane)event.getSource()).getSelectedIndex() == 0) {
          tableDialog.advancedPanel.stopEditing();
          dialog.loadFromAttributes();
        } else {
          dialog.applyToAttributes();
        }
      }
    }





	/**
	 * Opens the color chooser for an enabled color button on mouse release and stores an accepted
	 * color in that button; ColorKeyHandler repeats the same steps for the keyboard.
	 */
	protected static class ColorMouseHandler extends MouseAdapter {

		ColorButton button;
		Color fill = new Color(Color.WHITE.getRGB());
		String text = null;
		Object data = null;
		String name = null;
		Point position = new Point();

        private final CellDialog cellDialog;
        public ColorMouseHandler(CellDialog cellDialog, ColorButton b) {
            this.cellDialog = cellDialog;
            this.button = b;
        }

		public void mouseReleased(MouseEvent event) {
			if (button.isEnabled()) {
				button.mouseExited(null);
				// The chooser is placed at the button's bottom-left screen corner: y is the top
				// edge plus the button height, so a button at y 200 and 24 high puts it at y 224.
				position.x = button.getLocationOnScreen().x;
				position.y = button.getLocationOnScreen().y+button.getSize().height;
				Object color = button.getColor();
				// With no color on the button, the application store's selection text is passed as
				// the starting color instead, so the parameter may hold a non-Color object.
				if (color == null) {
					color = cellDialog.tableDialog.application.getStore().getSelectionText();
				}

				// Created lazily on first use and kept on tableDialog, so both handlers and the
				// save in actionPerformed share one chooser and its colorProperties, which the
				// CellDialog constructor creates before any handler can run.
				if (cellDialog.tableDialog.colorDialog == null) {
				  cellDialog.tableDialog.colorDialog = cellDialog.tableDialog.application.getToolbar().createColorDialog(cellDialog.tableDialog.colorProperties);
                }
				cellDialog.tableDialog.colorDialog.setParameter("location", position);
                // Palette, history and flags are set again on every open, so changes made to the
                // application between openings reach the chooser.
                cellDialog.tableDialog.colorDialog.setParameter("standardcolors", cellDialog.tableDialog.application.getColorPalette());
				cellDialog.tableDialog.colorDialog.setParameter("customcolors", cellDialog.tableDialog.application.getHistory());
				cellDialog.tableDialog.colorDialog.setParameter("automaticcolorenabled", Boolean.TRUE);
				cellDialog.tableDialog.colorDialog.setParameter("customcolorsonly", cellDialog.tableDialog.application.getAutoCorrect());
				cellDialog.tableDialog.colorDialog.setParameter("color", color);

				// Row mode (1) uses rowdlgbgcolor and every other mode coldlgbgcolor;
				// actionPerformed and keyPressed save the chooser's custom colors under the same
				// key.
				String propertyKey = (cellDialog.tableDialog.dialogMode == 1) ? "rowdlgbgcolor" : "coldlgbgcolor";
				((ColorChooser)cellDialog.tableDialog.colorDialog).setPropertyKey(propertyKey);

				if (cellDialog.tableDialog.colorDialog != null) {
					// Only an accepted chooser changes the button; a null result clears its color,
					// which showDialog later writes as a null bgcolor value.
					if (cellDialog.tableDialog.colorDialog.showDialog()) {
						Object chosen = cellDialog.tableDialog.colorDialog.getParameter("color");
						button.setColor((chosen == null ? null : (Color)chosen));
					}
				}
				// The chooser's custom colors go back into the application history only when
				// getAutoCorrect is false, the same value passed above as customcolorsonly.
				if (!cellDialog.tableDialog.application.getAutoCorrect()) {
				  cellDialog.tableDialog.application.setHistory((Vector)cellDialog.tableDialog.colorDialog.getParameter("customcolors"));
				}
			}
		}
	}

	/**
	 * Keyboard counterpart of ColorMouseHandler: Enter or Space on the color button opens the
	 * chooser. CellDialog does not register itself as a key listener on this button, so Enter here
	 * opens the chooser rather than confirming the dialog.
	 */
	protected static class ColorKeyHandler extends KeyAdapter {

		ColorButton button;
		Color fill = new Color(Color.WHITE.getRGB());
		String text = null;
		Object data = null;
		String name = null;
		Point position = new Point();

        private final CellDialog cellDialog;
        public ColorKeyHandler(CellDialog cellDialog, ColorButton b) {
            this.cellDialog = cellDialog;
            this.button = b;
        }

		public void keyPressed(KeyEvent event) {
			if (event.getKeyCode() == KeyEvent.VK_ENTER || event.getKeyCode() == KeyEvent.VK_SPACE) {
				if (button.isEnabled()) {
					button.mouseExited(null);
					position.x = button.getLocationOnScreen().x;
					position.y = button.getLocationOnScreen().y+button.getSize().height;
					Object color = button.getColor();
					if (color == null) {
						color = cellDialog.tableDialog.application.getStore().getSelectionText();
					}

					if (cellDialog.tableDialog.colorDialog == null) {
					  cellDialog.tableDialog.colorDialog = cellDialog.tableDialog.application.getToolbar().createColorDialog(cellDialog.tableDialog.colorProperties);
					}
					cellDialog.tableDialog.colorDialog.setParameter("location", position);
                    cellDialog.tableDialog.colorDialog.setParameter("standardcolors", cellDialog.tableDialog.application.getColorPalette());
					cellDialog.tableDialog.colorDialog.setParameter("customcolors", cellDialog.tableDialog.application.getHistory());
					cellDialog.tableDialog.colorDialog.setParameter("automaticcolorenabled", Boolean.TRUE);
					cellDialog.tableDialog.colorDialog.setParameter("customcolorsonly", cellDialog.tableDialog.application.getAutoCorrect());
					cellDialog.tableDialog.colorDialog.setParameter("color", color);

					String propertyKey = (cellDialog.tableDialog.dialogMode == 1) ? "rowdlgbgcolor" : "coldlgbgcolor";
					((ColorChooser)cellDialog.tableDialog.colorDialog).setPropertyKey(propertyKey);

					if (cellDialog.tableDialog.colorDialog != null) {
						if (cellDialog.tableDialog.colorDialog.showDialog()) {
							Object chosen = cellDialog.tableDialog.colorDialog.getParameter("color");
							button.setColor((chosen == null ? null : (Color)chosen));
						}
					}
					if (!cellDialog.tableDialog.application.getAutoCorrect()) {
					  cellDialog.tableDialog.application.setHistory((Vector)cellDialog.tableDialog.colorDialog.getParameter("customcolors"));
					}
				}
			}
		}
	}

	/**
	 * The true argument makes the dialog modal, so dialog.show() in showDialog blocks until
	 * dispose; colorProperties is replaced here, before any color handler can read it.
	 */
	CellDialog(TableCellDialog t, Frame parent, String title) {
	    super(parent, title, true);

	    tableDialog = t;
	    tableDialog.colorProperties = new Hashtable();

	    // Closing the window disposes without setting confirmed, so showDialog returns false and
	    // writes nothing.
	    addWindowListener(new CloseHandler());
	    addKeyListener(this);

	    // buildLayout wires handlers to bgColorButton, so showDialog must have created that button
	    // before this constructor runs; pack then fixes the size, which setResizable(false) keeps.
	    buildLayout();
	    pack();
	    setResizable(false);
	  }

	  /**
	   * The standard panel must be built before the button panel, because createStandardPanel
	   * creates okButton and cancelButton and createButtonPanel only adds them.
	   */
	  private void buildLayout() {
	    getContentPane().setLayout(new BorderLayout());
	    getContentPane().add(createStandardPanel(), BorderLayout.CENTER);
	    getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
	  }

	  private void buildTabs() {
	    JPanel standardPanel = createStandardPanel();
	    tableDialog.tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);

	    String tag = null;
	    if (tableDialog.dialogMode == 1) {
	      tag = "tr";
	    } else {
	      tag = "td";
	    }
	    tableDialog.advancedPanel = new AttributePanel(tableDialog.application,tableDialog.attributes,tag);

	    tableDialog.tabbedPane.addTab(((LangBase) tableDialog.getParameter("langbase")).getString("STD_PNL"), standardPanel);
	    tableDialog.tabbedPane.addTab(((LangBase) tableDialog.getParameter("langbase")).getString("ADV_PNL"),tableDialog.advancedPanel);
	    tableDialog.advancedPanel.setPreferredSize(standardPanel.getPreferredSize() );

	    tableDialog.tabbedPane.addChangeListener(new TabChangeListener(this));

	    getContentPane().add(tableDialog.tabbedPane, BorderLayout.CENTER);
	    getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
	  }


	  /**
	   * Creates OK and Cancel, attaches every listener, fills the combos and lays the rows out in
	   * a GridBagLayout. Combo items are appended and never cleared, so each call adds another set
	   * to the shared combos.
	   */
	  JPanel createStandardPanel() {
	    JPanel mainPanel = new JPanel();

	    // The label is padded with three spaces on each side; the action command defaults to this
	    // padded text, which actionPerformed trims before comparing.
	    tableDialog.okButton = new JButton("   " + ((LangBase) tableDialog.getParameter("langbase")).getString("BTN_OK") + "   ");
	    tableDialog.cancelButton = new JButton("   " + ((LangBase) tableDialog.getParameter("langbase")).getString("BTN_CANCEL") + "   ");

	    // This dialog handles the clicks and the Escape and Enter keys of these controls; see
	    // actionPerformed and keyPressed.
	    tableDialog.okButton.addActionListener(this);
	    tableDialog.cancelButton.addActionListener(this);

	    tableDialog.okButton.addKeyListener(this);
	    tableDialog.cancelButton.addKeyListener(this);
	    tableDialog.sizeCheckBox.addKeyListener(this);
	    tableDialog.valignCheckBox.addKeyListener(this);
	    tableDialog.bgColorCheckBox.addKeyListener(this);
	    tableDialog.rowGroupCheckBox.addKeyListener(this);
	    tableDialog.sizeField.addKeyListener(this);
	    tableDialog.sizeUnitCombo.addKeyListener(this);
	    tableDialog.valignCombo.addKeyListener(this);
	    tableDialog.rowGroupCombo.addKeyListener(this);
	    // The color button gets its own mouse and key handlers instead, so Enter on it opens the
	    // chooser.
	    tableDialog.bgColorButton.addMouseListener(new ColorMouseHandler(this, tableDialog.bgColorButton));
	    tableDialog.bgColorButton.addKeyListener(new ColorKeyHandler(this, tableDialog.bgColorButton));


	    // Each toggle listener enables or disables its row's editors and turns the checkbox black,
	    // which marks that attribute for writing on confirm.
	    tableDialog.sizeCheckBox.addItemListener(new SizeToggleListener(this));
	    tableDialog.bgColorCheckBox.addItemListener(new BgColorToggleListener(this));
	    tableDialog.valignCheckBox.addItemListener(new ValignToggleListener(this));

	    // This order is relied on by index elsewhere: 0 is the default with no value, then 1 top,
	    // 2 middle, 3 bottom and 4 baseline, in showDialog, loadFromAttributes and the switch that
	    // writes valign.
	    tableDialog.valignCombo.addItem(((LangBase) tableDialog.getParameter("langbase")).getString("DFL"));
	    tableDialog.valignCombo.addItem(((LangBase) tableDialog.getParameter("langbase")).getString("TOP"));
	    tableDialog.valignCombo.addItem(((LangBase) tableDialog.getParameter("langbase")).getString("MDL"));
	    tableDialog.valignCombo.addItem(((LangBase) tableDialog.getParameter("langbase")).getString("BTM"));
	    tableDialog.valignCombo.addItem(((LangBase) tableDialog.getParameter("langbase")).getString("BLN"));

	    tableDialog.valignCombo.setSelectedIndex(0);

	    tableDialog.rowGroupCheckBox.addItemListener(new RowGroupToggleListener(this));

	    // Indexes 1 to 3 match thead, tfoot and tbody in showDialog; index 0 and an unchecked box
	    // both write table, while index 4 has no case in the write switch and leaves the new tag
	    // null.
	    tableDialog.rowGroupCombo.addItem(((LangBase) tableDialog.getParameter("langbase")).getString("UNGROUPED"));
	    tableDialog.rowGroupCombo.addItem("thead");
	    tableDialog.rowGroupCombo.addItem("tfoot");
	    tableDialog.rowGroupCombo.addItem("tbody");
	    tableDialog.rowGroupCombo.addItem(((LangBase) tableDialog.getParameter("langbase")).getString("NEW_TBODY"));
	    tableDialog.rowGroupCombo.setSelectedIndex(0);

	    GridBagLayout layout = new GridBagLayout();
	    GridBagConstraints c = new GridBagConstraints();
	    mainPanel.setLayout(layout);

	    // The unit list depends on a mode-specific application setting: column mode reads
	    // getCellHAlign and other modes getCellClass. A value of percent offers only PC, any other
	    // non-empty value only PX, and an empty value both with PC first, so setSelectedIndex(0)
	    // below defaults to PC.
	    if(tableDialog.dialogMode == 2) {
	      // Defaults to percent...
	      if (tableDialog.application.getCellHAlign().length() > 0) { // Application specified
	        if (tableDialog.application.getCellHAlign().equals("percent")) {
	          tableDialog.sizeUnitCombo.addItem(((LangBase) tableDialog.getParameter("langbase")).getString("PC"));
	        } else {
	          tableDialog.sizeUnitCombo.addItem(((LangBase) tableDialog.getParameter("langbase")).getString("PX"));
	        }
	      } else { // Defaults
	        tableDialog.sizeUnitCombo.addItem(((LangBase) tableDialog.getParameter("langbase")).getString("PC"));
	        tableDialog.sizeUnitCombo.addItem(((LangBase) tableDialog.getParameter("langbase")).getString("PX"));
	      }
	      tableDialog.sizeCheckBox.setText(((LangBase) tableDialog.getParameter("langbase")).getString("CW"));
	    } else {
	      if (tableDialog.application.getCellClass().length() > 0) { // Application specified
	        if (tableDialog.application.getCellClass().equals("percent")) {
	          tableDialog.sizeUnitCombo.addItem(((LangBase) tableDialog.getParameter("langbase")).getString("PC"));
	        } else {
	          tableDialog.sizeUnitCombo.addItem(((LangBase) tableDialog.getParameter("langbase")).getString("PX"));
	        }
	      } else { // Defaults
	        tableDialog.sizeUnitCombo.addItem(((LangBase) tableDialog.getParameter("langbase")).getString("PC"));
	        tableDialog.sizeUnitCombo.addItem(((LangBase) tableDialog.getParameter("langbase")).getString("PX"));
	      }
	      tableDialog.sizeCheckBox.setText(((LangBase) tableDialog.getParameter("langbase")).getString("RH"));
	    }

	    tableDialog.sizeUnitCombo.setSelectedIndex(0);

	    // Each row is a checkbox with a left indent followed by its editors; the last editor of a
	    // row takes gridwidth REMAINDER to end the row, and gridwidth and weightx are reset to 1
	    // and 0 afterwards so the next checkbox starts a new row at its natural width.
	    c.anchor = GridBagConstraints.WEST;
	    c.insets = new Insets(3,tableDialog.INDENT,3,0);
		layout.setConstraints(tableDialog.sizeCheckBox,c);
	    mainPanel.add(tableDialog.sizeCheckBox);
	    
	    // Only the size field takes the spare width of its row, keeping GAP pixels before the unit
	    // combo.
	    c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(3,0,3,tableDialog.GAP);
        layout.setConstraints(tableDialog.sizeField,c);
        mainPanel.add(tableDialog.sizeField);
	    
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(3,0,3,0);
	    layout.setConstraints(tableDialog.sizeUnitCombo,c);
        mainPanel.add(tableDialog.sizeUnitCombo);
	    
	    c.gridwidth = 1;
        c.weightx = 0;
	    
	    // Row mode uses row labels and adds a row group row; column mode shows no row group
	    // controls, though they still exist and keep their listeners.
	    if (tableDialog.dialogMode == 1) {
		  tableDialog.valignCheckBox.setText(((LangBase) tableDialog.getParameter("langbase")).getString("RVAL"));
		  tableDialog.rowGroupCheckBox.setText(((LangBase) tableDialog.getParameter("langbase")).getString("RGROUP"));
	    } else {
		  tableDialog.valignCheckBox.setText(((LangBase) tableDialog.getParameter("langbase")).getString("CVAL"));
	    }
	    c.insets = new Insets(3,tableDialog.INDENT,3,0);
		layout.setConstraints(tableDialog.valignCheckBox,c);
        mainPanel.add(tableDialog.valignCheckBox);
	    
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1;
        c.insets = new Insets(3,0,3,0);
 		layout.setConstraints(tableDialog.valignCombo,c);
        mainPanel.add(tableDialog.valignCombo);
	    
        c.gridwidth = 1;
        c.weightx = 0;

	    if (tableDialog.dialogMode == 1) {
	      c.insets = new Insets(3,tableDialog.INDENT,3,0);
	      layout.setConstraints(tableDialog.rowGroupCheckBox,c);
	      mainPanel.add(tableDialog.rowGroupCheckBox);
	      
          c.gridwidth = GridBagConstraints.REMAINDER;
          c.weightx = 1;
          c.insets = new Insets(3,0,3,0);
	      layout.setConstraints(tableDialog.rowGroupCombo,c);
          mainPanel.add(tableDialog.rowGroupCombo);
          
          c.gridwidth = 1;
          c.weightx = 0;
	    }
	    
        if (tableDialog.dialogMode == 1) {
		  tableDialog.bgColorCheckBox.setText(((LangBase) tableDialog.getParameter("langbase")).getString("RCL"));
	    } else {
		  tableDialog.bgColorCheckBox.setText(((LangBase) tableDialog.getParameter("langbase")).getString("CCL"));
	    }
        c.insets = new Insets(3,tableDialog.INDENT,3,0);
		layout.setConstraints(tableDialog.bgColorCheckBox,c);
		mainPanel.add(tableDialog.bgColorCheckBox);
  
        // The color button sits in a left-aligned FlowLayout panel so it keeps its preferred size;
        // the large weighty gives this last row nearly all spare height, keeping the rows above
        // packed at the top.
        FlowLayout flow = new FlowLayout(FlowLayout.LEFT);
        flow.setHgap(tableDialog.GAP);
        flow.setVgap(0);
		JPanel bgColorButtonPanel = new JPanel(flow);
        bgColorButtonPanel.add(tableDialog.bgColorButton);
        c.insets = new Insets(3,0,0,0);
        c.weightx = 1;
		c.weighty = 400;
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = GridBagConstraints.REMAINDER;
		layout.setConstraints(bgColorButtonPanel,c);
		mainPanel.add(bgColorButtonPanel);

	    return mainPanel;
	  }

	  /**
	   * Adds the buttons created by createStandardPanel, so it must run after it, as buildLayout
	   * does.
	   */
	  JPanel createButtonPanel() {
	    JPanel p = new JPanel();
	    p.add(tableDialog.okButton);
	    p.add(tableDialog.cancelButton);
	    return p;
	  }

	  /**
	   * Checks the size text before the dialog may close and shows an error dialog on failure;
	   * column mode uses width messages and other modes height messages. An empty field always
	   * passes, even with the size checkbox selected. With PC, 100 passes and 101 fails; with PX,
	   * 0 passes and -1 fails.
	   */
	  private boolean validateInput() {
	    Integer size;

	    final LangBase langbase = (LangBase) tableDialog.getParameter("langbase");
	    if (!(tableDialog.sizeField.getText()).equals("")) {
	      try {
	        // Integer.valueOf rejects spaces, decimals and a trailing percent sign, so " 40",
	        // "2.5" or "40%" each fail here.
	        size = Integer.valueOf(tableDialog.sizeField.getText());
	      } catch (NumberFormatException ne) {
	        if (tableDialog.dialogMode == 2) {
	          tableDialog.errorDialog = new ErrorDialog((EditorSettings) tableDialog.getParameter("application"), langbase.getString("WTL"), langbase.getString("WV"));
	          tableDialog.errorDialog.show();
	        } else {
	          tableDialog.errorDialog = new ErrorDialog((EditorSettings)tableDialog.getParameter("application"), langbase.getString("WTL"), langbase.getString("HV"));
	          tableDialog.errorDialog.show();
	        }
	        return false;
	      }

	      // The unit is compared by its localized display text, the same string that was added to
	      // sizeUnitCombo.
	      if (tableDialog.sizeUnitCombo.getSelectedItem().equals(langbase.getString("PC"))) {
	        if (size.intValue() > 100 || size.intValue() < 0) {
	          if (tableDialog.dialogMode == 2) {
	            tableDialog.errorDialog = new ErrorDialog((EditorSettings) tableDialog.getParameter("application"), langbase.getString("WTL"), langbase.getString("WLIP"));
	            tableDialog.errorDialog.show();
	          } else {
	            tableDialog.errorDialog = new ErrorDialog((EditorSettings)tableDialog.getParameter("application"), langbase.getString("WTL"), langbase.getString("HLIP"));
	            tableDialog.errorDialog.show();
	          }
	          return false;
	        }
	      } else {
	        if (size.intValue() < 0) {
	          if (tableDialog.dialogMode == 2) {
	            tableDialog.errorDialog = new ErrorDialog((EditorSettings) tableDialog.getParameter("application"), langbase.getString("WTL"), langbase.getString("WP"));
                tableDialog.errorDialog.show();
	          } else {
	            tableDialog.errorDialog = new ErrorDialog((EditorSettings)tableDialog.getParameter("application"), langbase.getString("WTL"), langbase.getString("HP"));
	            tableDialog.errorDialog.show();
	          }
	          return false;
	        }
	      }
	    }
	    return true;
	  }

	  /**
	   * OK confirms only after validateInput passes and Cancel closes without confirming; either
	   * way dispose lets showDialog continue.
	   */
	  public void actionPerformed(ActionEvent event) {
	    String eventString = event.getActionCommand();
	    final LangBase langbase = (LangBase) tableDialog.getParameter("langbase");
        String okString = langbase.getString("BTN_OK");
        String cancelString = langbase.getString("BTN_CANCEL");
        // Trimming removes the label padding from createStandardPanel, so a command of "   Ok   "
        // matches a resource string "OK" under equalsIgnoreCase.
        eventString = new String(eventString).trim();
        okString = new String(okString).trim();
        cancelString = new String(cancelString).trim();
	    if (eventString.equalsIgnoreCase(okString)) {
	      // Only when a tabbed pane exists and a tab other than the first is showing are pending
	      // edits stopped and reloaded into the controls before validation.
	      if (tableDialog.advancedPanel != null) {
	        if (tableDialog.tabbedPane != null)  {
	          if (tableDialog.tabbedPane.getSelectedIndex() != 0) {
	            tableDialog.advancedPanel.stopEditing();
	            loadFromAttributes();
	          }
	        }
	      }
	      // Invalid input leaves the dialog open after the error dialog, so the user can correct
	      // the value.
	      if (validateInput()) {
	        tableDialog.confirmed = true;
	        dispose();
	      }
	      // The chooser's custom colors are saved under the per-mode key whether or not validation
	      // passed; any exception, such as the NullPointerException raised while no chooser has
	      // been created yet, is swallowed and skips the save.
	      try {
	        String propertyKey =  (tableDialog.dialogMode == 1) ? "rowdlgbgcolor" : "coldlgbgcolor";
	        tableDialog.application.getStoreProperties().setProperty(propertyKey, ((ColorChooser) tableDialog.colorDialog).toRgbString(((ColorChooser) tableDialog.colorDialog).customColors));
		    tableDialog.application.saveProperties();
	      } catch (Exception e) {}
	    } else if (eventString.equalsIgnoreCase(cancelString)) {
	      dispose();
	    }
	  }

	  /**
	   * Escape closes without confirming from any control this dialog listens to. Enter on Cancel
	   * cancels and Enter anywhere else confirms after validation; both Enter paths then save the
	   * custom colors as OK does.
	   */
	  public void keyPressed(KeyEvent event) {
	    if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
	      dispose();
	    } else if (event.getKeyCode() == KeyEvent.VK_ENTER) {
	      if (event.getComponent().equals(tableDialog.cancelButton)) {
	        dispose();
	      } else {
	        if (validateInput()) {
	          tableDialog.confirmed = true;
	          dispose();
	        }
	      }
	      try {
	        String propertyKey =  (tableDialog.dialogMode == 1) ? "rowdlgbgcolor" : "coldlgbgcolor";
	         tableDialog.application.getStoreProperties().setProperty(propertyKey, ((ColorChooser) tableDialog.colorDialog).toRgbString(((ColorChooser) tableDialog.colorDialog).customColors));
             tableDialog.application.saveProperties();
	      } catch (Exception e) {}
	    }
	  }

	  public void keyReleased(KeyEvent event) {}

	  public void keyTyped(KeyEvent event) {}

	  /**
	   * Copies the checked controls into attributes as plain strings: width gets the field text
	   * with % appended for PC, so 40 becomes 40%, valign gets the combo's display text as shown,
	   * and bgcolor the formatted button color. Unchecked controls leave their keys unchanged, and
	   * a String held by the color button is not written.
	   */
	  void applyToAttributes() {
	    if (tableDialog.attributes == null) return;
	    if (tableDialog.sizeCheckBox.isSelected()) {
	      if (tableDialog.sizeUnitCombo.getSelectedItem().equals(((LangBase) tableDialog.getParameter("langbase")).getString("PC"))) {
	          tableDialog.attributes.put("width",tableDialog.sizeField.getText() + "%");
	      } else {
	        tableDialog.attributes.put("width",tableDialog.sizeField.getText());
	      }
	    }
	    if (tableDialog.valignCheckBox.isSelected()) {
	      tableDialog.attributes.put("valign",(String)tableDialog.valignCombo.getSelectedItem());
	    }
	    if (tableDialog.bgColorCheckBox.isSelected()) {
	      if (!(tableDialog.bgColorButton.getColor() instanceof String)) {
            String colorString = ColorUtil.formatColor((Color)tableDialog.bgColorButton.getColor());
            tableDialog.attributes.put("bgcolor",colorString);
	      }
	    }
	  }

	  /**
	   * Reverses applyToAttributes: a width containing % selects PC and drops the last character,
	   * so 30% shows 30, while any other width such as 120 selects PX and shows as is. Each
	   * present key also checks its box and enables its editor; absent keys leave the controls as
	   * they were.
	   */
	  void loadFromAttributes() {
	    if (tableDialog.attributes == null) return;
	    if (tableDialog.attributes.get("width") != null) {
	      // Making the combo editable first lets setSelectedItem take a unit that is not among the
	      // offered items; it is made read-only again afterwards.
	      tableDialog.sizeUnitCombo.setEditable(true);
	      tableDialog.sizeCheckBox.setSelected(true);
	      if (((String)tableDialog.attributes.get("width")).indexOf("%") == -1) {
	        tableDialog.sizeUnitCombo.setSelectedItem(((LangBase) tableDialog.getParameter("langbase")).getString("PX"));
	        tableDialog.sizeField.setText((String)tableDialog.attributes.get("width"));
	      } else {
	        tableDialog.sizeUnitCombo.setSelectedItem(((LangBase) tableDialog.getParameter("langbase")).getString("PC"));
	        String sizeString = (String)tableDialog.attributes.get("width");
	        tableDialog.sizeField.setText(sizeString.substring(0,sizeString.length()-1));
	      }
	      tableDialog.sizeField.setEnabled(true);
	      tableDialog.sizeUnitCombo.setEditable(false);
	    }
	    if (tableDialog.attributes.get("valign") != null) {
	      tableDialog.valignCheckBox.setSelected(true);
	      String valignString = (String)tableDialog.attributes.get("valign");
	      if (valignString == null) {
	        tableDialog.valignCombo.setSelectedIndex(0);
	      } else if (valignString.equals("top")) {
	        tableDialog.valignCombo.setSelectedIndex(1);
	      } else if (valignString.equals("middle")) {
	        tableDialog.valignCombo.setSelectedIndex(2);
	      } else if (valignString.equals("bottom")) {
	        tableDialog.valignCombo.setSelectedIndex(3);
	      } else if (valignString.equals("baseline")) {
	        tableDialog.valignCombo.setSelectedIndex(4);
	      } else {
	        tableDialog.valignCombo.setSelectedIndex(0);
	      }
	      tableDialog.valignCombo.setEnabled(true);
	    }
	    if (tableDialog.attributes.get("bgcolor") != null) {
	      tableDialog.bgColorCheckBox.setSelected(true);
          // The stored color is decoded by the bean before ColorUtil parses it.
          tableDialog.bgColorButton.setColor(ColorUtil.parseColor(((EditorBean)tableDialog.getParameter("bean")).decode((String)tableDialog.attributes.get("bgcolor"))));
	      tableDialog.bgColorButton.setEnabled(true);
	    }
	  }
	  //=======INNER CLASS CLOSE HANDLER==================================================================

	  class CloseHandler extends WindowAdapter {
	    /**
	     * Closing the window behaves like Cancel.
	     */
	    public void windowClosing(WindowEvent e) {
	      dispose();
	    }
	  }
	}


  //=======CONSTANT DECLARATIONS========================================================================

  final int GAP = 5;

  /**
   * INDENT is the left inset of every row's checkbox, and GAP the spacing used after the size
   * field and around the color button.
   */
  final int INDENT = 3;

  final int PADDING = 3;


  //=======MEMBER DECLARATIONS=========================================================================

  /** Cell dialog to use for editing. */
  protected CellDialog dialog = null;

  /** Error dialog used by this dialog. */
  protected ErrorDialog errorDialog = null;

  /** Dialog mode: 1 for a row dialog, 2 for a column dialog. */
  protected int dialogMode;

  protected int stage;

  Vector items = new Vector();

  Vector entries = new Vector();

  Vector choices = new Vector();

  // selective attributes - size, bgcolor, valign
  JCheckBox sizeCheckBox = new JCheckBox();
  /**
   * A checkbox's foreground doubles as state: showDialog paints it gray when the attribute's flag
   * is false, the toggle listeners turn it black on any change, and on confirm each gray one is
   * skipped so its attribute stays as it was.
   */
  JCheckBox bgColorCheckBox = new JCheckBox();
  JCheckBox valignCheckBox = new JCheckBox();
  JCheckBox rowGroupCheckBox = new JCheckBox();

  JComboBox rowGroupCombo = new JComboBox();
  JComboBox sizeUnitCombo = new JComboBox();
  JTextField sizeField = new JTextField("", 4);
  /**
   * Created by showDialog before the CellDialog is built, since createStandardPanel attaches
   * handlers to it and adds it to the layout.
   */
  ColorButton bgColorButton = null;
  JComboBox valignCombo = new JComboBox();

  /** Color chooser dialog for the background color. */
  CustomBean colorDialog = null;

  /** Properties for the color chooser dialog. */
  Hashtable colorProperties;

  /** Application settings for dialogs use. */
  EditorSettings application;
  
  /** Attributes hash. */
  Hashtable attributes;
  
  /** Tabbed pane for dialog. */
  JTabbedPane tabbedPane;

  /** Advanced attributes panel. */
  AttributePanel advancedPanel;
  
  
  /** Ok button. */
  JButton okButton = null;

  /** Cancel button. */
  JButton cancelButton = null;

  /** True if oked and false if canceled. */
  boolean confirmed = false;

  boolean changed = false;

  boolean autoApply = true;


  //=======PUBLIC METHODS===============================================================================

  public boolean showDialog() {
	//Initiallize application variable
    application = (EditorSettings)getParameter("application");

    // Initiallize dialog mode
    dialogMode = ((Integer)getParameter("dialogmode")).intValue();

    // get the title string from resources
    String dialogTitle = (dialogMode == 1) ? ((LangBase)getParameter("langbase")).getString("RTL"):((LangBase)getParameter("langbase")).getString("CTL");

    // attributes must be non-null; its height, width, valign and bgcolor entries are two-element
    // Vectors of an encoded value and a Boolean flag.
    attributes = (Hashtable)getParameter("attributes");
    stage = 1;

    // The bean decodes the stored string before ColorUtil parses it; with no bgcolor entry bc
    // stays null.
    Vector bgColorAttr = (Vector)attributes.get("bgcolor");
    Color bc = null;
    if (bgColorAttr != null) {
      bc = ColorUtil.parseColor(((EditorBean)getParameter("bean")).decode((String)bgColorAttr.elementAt(0)));
    }

    // The button is created on the first call only and then reused; a null bc clears the color
    // left from an earlier showing.
    if (bc == null) {
      if (bgColorButton == null) {
        bgColorButton = new ColorButton(application);
      } else {
        bgColorButton.setColor(null);
      }
    } else {
      if (bgColorButton == null) {
        bgColorButton = new ColorButton(application);
      }
      bgColorButton.setColor(bc);
    }

    // A true flag starts the color row checked, black and enabled; a false flag starts it
    // unchecked and gray, so confirming leaves bgcolor untouched unless the user toggles it.
    if (bgColorAttr != null) {
      if ((Boolean)bgColorAttr.elementAt(1) == Boolean.TRUE) {
        bgColorCheckBox.setSelected(true);
        bgColorCheckBox.setForeground(Color.black);
        bgColorButton.setEnabled(true);
      } else {
        bgColorCheckBox.setSelected(false);
        bgColorCheckBox.setForeground(Color.gray);
        bgColorButton.setEnabled(false);
      }
    } else {
      // No bgcolor attribute: the color selection starts checked and enabled.
      bgColorCheckBox.setSelected(true);
      bgColorCheckBox.setForeground(Color.black);
      bgColorButton.setEnabled(true);
    }


    //instantiate dialog
    if (dialog == null) {
      // The dialog is built once, after bgColorButton exists, and reused on later calls, so its
      // title and layout follow the mode of the first call.
      dialog = new CellDialog(this, (Frame)getParameter("frame"), dialogTitle);
    }

    // Now set valign attribute
    Vector valignAttr = (Vector)attributes.get("valign");
    // The decoded valign maps to combo indexes 1 to 4, and null or any other value selects 0; with
    // no valign entry the row starts checked at index 0.
    if (valignAttr != null) {
      if ((Boolean)valignAttr.elementAt(1) == Boolean.TRUE) {
        valignCheckBox.setSelected(true);
        valignCheckBox.setForeground(Color.black);
        valignCombo.setEnabled(true);
        String valignString = ((EditorBean)getParameter("bean")).decode((String)valignAttr.elementAt(0));
        if (valignString == null) {
          valignCombo.setSelectedIndex(0);
        } else if (valignString.equals("top")) {
          valignCombo.setSelectedIndex(1);
        } else if (valignString.equals("middle")) {
          valignCombo.setSelectedIndex(2);
        } else if (valignString.equals("bottom")) {
          valignCombo.setSelectedIndex(3);
        } else if (valignString.equals("baseline")) {
          valignCombo.setSelectedIndex(4);
        } else {
          valignCombo.setSelectedIndex(0);
        }
      } else {
        valignCheckBox.setSelected(false);
        valignCheckBox.setForeground(Color.gray);
        valignCombo.setEnabled(false);
      }
    } else {
      valignCheckBox.setSelected(true);
      valignCheckBox.setForeground(Color.black);
      valignCombo.setEnabled(true);
      valignCombo.setSelectedIndex(0);
    }
    // tablerowgroup is read only in row mode and only when it has at least two elements: the
    // current group name and a Boolean flag.
    Vector rowGroupAttribute = (Vector) getParameter("tablerowgroup");
    Vector heightAttr = (Vector)attributes.get("height"); // For rows
    Vector widthAttr = (Vector)attributes.get("width"); // For columns
    Object originalGroup = null;
    if (dialogMode == 1) {
      if (null != rowGroupAttribute && rowGroupAttribute.size() > 1) {
	    originalGroup = rowGroupAttribute.get(0); 
	    if (null != originalGroup) {
          // An unknown or missing group leaves the combo at whatever it last showed.
          if ("thead".equals(originalGroup)) {
            rowGroupCombo.setSelectedIndex(1);
          } else if ("tfoot".equals(originalGroup)) {
            rowGroupCombo.setSelectedIndex(2);
          } else if ("tbody".equals(originalGroup)) {
            rowGroupCombo.setSelectedIndex(3);
          }
        }
        if (rowGroupAttribute.get(1) == Boolean.TRUE) {
          rowGroupCheckBox.setForeground(Color.black);
          rowGroupCheckBox.setSelected(true);
          rowGroupCombo.setEnabled(true);
        } else {
          originalGroup = null; // Any later selection then counts as a change
          rowGroupCheckBox.setForeground(Color.gray);
          rowGroupCheckBox.setSelected(false);
          rowGroupCombo.setEnabled(false);
        }
	  }
      // sizePeek holds the decoded height; a false flag still loads the value but greys and
      // disables the row.
      String sizePeek = null;
      if (heightAttr != null) {
        sizePeek = ((EditorBean)getParameter("bean")).decode((String)heightAttr.elementAt(0));
        if ((Boolean)heightAttr.elementAt(1) == Boolean.TRUE) {
          sizeCheckBox.setSelected(true);
          sizeCheckBox.setForeground(Color.black);
          sizeUnitCombo.setEnabled(true);
          sizeField.setEnabled(true);
        } else {
          sizeCheckBox.setSelected(false);
          sizeCheckBox.setForeground(Color.gray);
          sizeUnitCombo.setEnabled(false);
          sizeField.setEnabled(false);
        }
      } else {
        sizeCheckBox.setSelected(false);
        sizeCheckBox.setForeground(Color.black);
        sizeUnitCombo.setEnabled(false);
        sizeField.setEnabled(false);
      }
      // Editable lets setSelectedItem pick a unit that is not offered, for example PX when only PC
      // is listed; the combo is made read-only again once the value is in.
      sizeUnitCombo.setEditable(true);
      // Now set the size attribute
      if (sizePeek == null) {
        sizeField.setText("");
      } else {
        // A value containing % selects PC and drops the last character, so 25% shows 25; other
        // values select PX and show as is.
        if (sizePeek.indexOf("%") == -1) {
          sizeUnitCombo.setSelectedItem(((LangBase)getParameter("langbase")).getString("PX"));
          sizeField.setText(sizePeek);
        } else {
          sizeUnitCombo.setSelectedItem(((LangBase)getParameter("langbase")).getString("PC"));
          sizeField.setText(sizePeek.substring(0,sizePeek.length()-1));
        }
      }
      sizeUnitCombo.setEditable(false);
    } else { // Is table column dialog
      // Column mode repeats the row logic for the width entry.
      String sizePeek = null;
      if (widthAttr != null) {
        sizePeek = ((EditorBean)getParameter("bean")).decode((String)widthAttr.elementAt(0));
        if ((Boolean)widthAttr.elementAt(1) == Boolean.TRUE) {
          sizeCheckBox.setSelected(true);
          sizeCheckBox.setForeground(Color.black);
          sizeUnitCombo.setEnabled(true);
          sizeField.setEnabled(true);
        } else {
          sizeCheckBox.setSelected(false);
          sizeCheckBox.setForeground(Color.gray);
          sizeUnitCombo.setEnabled(false);
          sizeField.setEnabled(false);
        }
      } else {
        sizeCheckBox.setSelected(false);
        sizeCheckBox.setForeground(Color.black);
        sizeUnitCombo.setEnabled(false);
        sizeField.setEnabled(false);
      }
      sizeUnitCombo.setEditable(true);
      if (sizePeek == null) {
        sizeField.setText("");
      } else {
        if (sizePeek.indexOf("%") == -1) {
          sizeUnitCombo.setSelectedItem(((LangBase)getParameter("langbase")).getString("PX"));
          sizeField.setText(sizePeek);
        } else {
          sizeUnitCombo.setSelectedItem(((LangBase)getParameter("langbase")).getString("PC"));
          sizeField.setText(sizePeek.substring(0,sizePeek.length()-1));
        }
      }
      sizeUnitCombo.setEditable(false);
    }

    // confirmed is cleared before each showing so an earlier OK cannot carry over into this
    // result.
    confirmed = false;
    dialog.setVisible(false);
    //popup in correct location
    CustomDialogUtil.centerOnComponent((Frame)getParameter("frame"), dialog);
    // show blocks here because the dialog is modal, returning once OK, Cancel, Escape, Enter or
    // closing calls dispose.
    dialog.show();

    if (confirmed) {
      // Row mode writes height and the row group, column mode writes width; bgcolor and valign
      // follow for both.
      if (dialogMode == 1) {
        //ADD CUSTOM ATTRIBUTES
        if (sizeCheckBox.getForeground() != Color.gray) {
          // A black but unchecked size box clears an existing height to a null value with a true
          // flag; with no existing entry nothing is added.
          if (!sizeCheckBox.isSelected()) {
            if ((Vector)attributes.get("height") != null) { // Null out if exists
              heightAttr.setElementAt(null, 0);
              heightAttr.setElementAt(Boolean.TRUE , 1);
            }
          } else {
            if ((Vector)attributes.get("height") != null) {
              if (sizeField.getText().equals("")) { // Null out if blank
                heightAttr.setElementAt(null, 0);
                heightAttr.setElementAt(Boolean.TRUE , 1);
              } else {
                // The field text gets % appended for PC and is encoded by the bean, so 40 with PC
                // stores the encoding of 40%, flagged true.
                heightAttr.setElementAt(((EditorBean)getParameter("bean")).encode(new String( sizeField.getText() + (sizeUnitCombo.getSelectedItem().equals(((LangBase)getParameter("langbase")).getString("PC")) ? "%":""))) , 0);
                heightAttr.setElementAt(Boolean.TRUE , 1);
                attributes.put("height",heightAttr);
              }
            } else {
              // A new entry is created only for non-blank text, so checking the box with an empty
              // field adds nothing.
              if (!sizeField.getText().equals("")) { // Add only if not blank
                Vector height = new Vector();
                height.addElement(((EditorBean)getParameter("bean")).encode(new String( sizeField.getText() + (sizeUnitCombo.getSelectedItem().equals(((LangBase)getParameter("langbase")).getString("PC")) ? "%":""))));
                height.addElement(Boolean.TRUE);
                attributes.put("height",height);
              }
            }
          }
        }

        // An unchecked box or index 0 writes table as the new tag; tablerowgroup is then refilled
        // in place, or created and set as a parameter, with the tag and a changed flag.
        if (rowGroupCheckBox.getForeground() != Color.gray) {
          String newTag = null;
          if (!rowGroupCheckBox.isSelected()) {
            newTag = "table";
          } else {
            switch (rowGroupCombo.getSelectedIndex()) {
              case 0:
                newTag = "table";
                break;
              case 1:
                newTag = "thead";
                break;
              case 2:
                newTag = "tfoot";
                break;
              case 3:
                newTag = "tbody";
                break;
            }
          }

          // Replace the row group entry with the new tag and its changed flag
          if (null != rowGroupAttribute) {
            rowGroupAttribute.clear();
          } else {
            rowGroupAttribute = new Vector(3);
            setParameter("tablerowgroup", rowGroupAttribute);
          }
          rowGroupAttribute.add(newTag);
          // With an original of tbody, choosing tbody stores tbody and false, while choosing tfoot
          // stores tfoot and true.
          rowGroupAttribute.add((null != originalGroup && originalGroup.equals(newTag)) ? Boolean.FALSE : Boolean.TRUE);
          // Changed indicates if change took place from one to another,
          // original == one && newTag == two -> changed == true
          // original == one && newTag == one -> changed == false
          // original == null && newTag == one -> changed == true
          // original == null && newTag == null -> changed == true
        }

      } else {  // Table Column definition
        // Column mode applies the same clear, update and add rules to width.
        if (sizeCheckBox.getForeground() != Color.gray) {
          if (!sizeCheckBox.isSelected()) {
            if ((Vector)attributes.get("width") != null) { // Null out if exists
              widthAttr.setElementAt(null, 0);
              widthAttr.setElementAt(Boolean.TRUE , 1);
            }
          } else {
            if ((Vector)attributes.get("width") != null) {
              if (sizeField.getText().equals("")) { // Null out if blank
                widthAttr.setElementAt(null, 0);
                widthAttr.setElementAt(Boolean.TRUE , 1);
              } else {
                widthAttr.setElementAt(((EditorBean)getParameter("bean")).encode(new String( sizeField.getText() + (sizeUnitCombo.getSelectedItem().equals(((LangBase)getParameter("langbase")).getString("PC")) ? "%":""))) , 0);
                widthAttr.setElementAt(Boolean.TRUE , 1);
                attributes.put("width",widthAttr);
              }
            } else {
              if (!sizeField.getText().equals("")) { // Add only if not blank
                Vector width = new Vector();
                width.addElement(((EditorBean)getParameter("bean")).encode(new String( sizeField.getText() + (sizeUnitCombo.getSelectedItem().equals(((LangBase)getParameter("langbase")).getString("PC")) ? "%":""))));
                width.addElement(Boolean.TRUE);
                attributes.put("width",width);
              }
            }
          }
        }
      } // End table column definition

      // bgcolor is read again just before writing; an unchecked black box clears an existing entry
      // to null with a true flag.
      bgColorAttr = (Vector)attributes.get("bgcolor");
      if (bgColorCheckBox.getForeground() != Color.gray) {
        if (!bgColorCheckBox.isSelected()) {
          if ((Vector)attributes.get("bgcolor") != null) {
            bgColorAttr.setElementAt(null,0);
            bgColorAttr.setElementAt(Boolean.TRUE,1);
            attributes.put("bgcolor",bgColorAttr);
          }
        } else {
          if ((Vector)attributes.get("bgcolor") != null) {
            // A checked box with no color clears the existing entry; otherwise the formatted color
            // is encoded by the bean and stored.
            if (bgColorButton.getColor() == null) {
              bgColorAttr.setElementAt(null,0);
              bgColorAttr.setElementAt(Boolean.TRUE,1);
              attributes.put("bgcolor",bgColorAttr);
            } else {
              bgColorAttr.setElementAt(((EditorBean)getParameter("bean")).encode(ColorUtil.formatColor((Color)bgColorButton.getColor())),0);
              bgColorAttr.setElementAt(Boolean.TRUE,1);
              attributes.put("bgcolor",bgColorAttr);
            }
          } else { // Add bgcolor attribute
            // No entry is added while the button has no color.
            if (bgColorButton.getColor() != null) {
              Vector bgcolor = new Vector();
              bgcolor.addElement(((EditorBean)getParameter("bean")).encode(ColorUtil.formatColor((Color)bgColorButton.getColor())));
              bgcolor.addElement(Boolean.TRUE);
              attributes.put("bgcolor",bgcolor);
            }
          }
        }
      }

      // Finally set the valign attribute
      if (valignCheckBox.getForeground() != Color.gray) {
        // An unchecked box clears an existing entry; a checked one always replaces the entry with
        // a new Vector, even at index 0.
        if (!valignCheckBox.isSelected()) {
          if (valignAttr != null) {
            valignAttr.setElementAt(null,0);
            valignAttr.setElementAt(Boolean.TRUE,1);
            attributes.put("valign",valignAttr);
          }
        } else {
          String valignString = null;
          // Index 0 matches no case, so valignString stays null and null is what gets passed to
          // encode.
          switch (valignCombo.getSelectedIndex()) {
            case 1:
              valignString = "top";
            break;
            case 2:
              valignString = "middle";
            break;
            case 3:
              valignString = "bottom";
            break;
            case 4:
              valignString = "baseline";
            break;
          }
          Vector valign = new Vector();
          valign.addElement(((EditorBean)getParameter("bean")).encode(valignString));
          valign.addElement(Boolean.TRUE);
          attributes.put("valign",valign);
        }
      }



    }
    // The application history is handed back as customcolor on every return, confirmed or not.
    setParameter("customcolor", application.getHistory());
    return confirmed;
  }

}
