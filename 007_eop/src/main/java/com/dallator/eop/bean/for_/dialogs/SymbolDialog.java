/*
 * Shows a modal grid of characters the user can pick and insert into the editor. The constructor
 * fills 192 SymbolCell labels into a 6 by 32 grid and selects the first one. Each cell's mouse and
 * key listeners move the selection by calling select, which updates the owner's selectedCell,
 * selectedIndex and preview label. The Insert button and Enter on a cell both pass the selected
 * character to the editor core at the position reported by the spell checker. The dialog stays
 * open after inserting, so several symbols can be added in turn.
 */
package com.dallator.eop.bean.for_.dialogs;

import com.dallator.eop.bean.state.EditorState;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

public class SymbolDialog extends JDialog implements ActionListener {

  SymbolCell 
    selectedCell  = null;

  JLabel
    previewLabel  = null;

  int selectedIndex = 0;

  Font 
    cellFont       = new Font ("Serif", Font.PLAIN, 11);

  /**
   * Holds 95 printable ASCII characters, 2 extra signs and 95 Latin-1 characters, 192 in all,
   * which matches the 6 by 32 grid and the bounds checked in keyPressed.
   */
  SymbolCell[] cells = new SymbolCell[192];

  EditorState application = null;

  /**
   * Set from the os.name property; when true, background changes are followed by an explicit
   * repaint.
   */
  boolean
    isMac = false;

  public SymbolDialog (EditorState application) {
    super (application.getFrame(),
           application.getLangBase().getString("INSERT_SYMBOL"),
           true);

    this.application = application;
    addWindowListener (new WindowAdapter() {
       public void windowClosing (WindowEvent e) {
          dispose ();
       }
    });

    // If the property cannot be read, the SecurityException is printed and isMac stays false.
    try
    {
      if (System.getProperty ("os.name").toLowerCase().indexOf ("mac") != -1)
        isMac = true;
    }
    catch (SecurityException se)
    {
      se.printStackTrace();
    }

    getContentPane().setLayout (new BorderLayout(3, 3));

    JPanel panelCenter = new JPanel();
    // Six rows of 32 cells, so moving by 32 indices moves exactly one row.
    panelCenter.setLayout (new GridLayout(6, 32));
    panelCenter.setBorder (BorderFactory.createBevelBorder (
                          BevelBorder.LOWERED,
                          Color.white,
                          Color.lightGray,
                          Color.gray,
                          Color.darkGray));

    /**
     * fill in printable ASCII, the euro and trademark signs, then Latin-1
     */
    int index = 0;
    for (int i = 32; i <= 126; i++) {

      cells[index] = new SymbolCell (this, String.valueOf((char)i), index);
      panelCenter.add (cells [index]);
      index ++;
    }

    // After the 95 ASCII cells this lands at index 95 and the trademark sign at 96, so Latin-1
    // starts at index 97.
    cells[index] = new SymbolCell (this, String.valueOf((char)8364), index);
    panelCenter.add (cells [index]);
    index ++;

    cells[index] = new SymbolCell (this, String.valueOf((char)8482), index);
    panelCenter.add (cells [index]);
    index ++;

    // 161 through 255 skips codes 127 to 160 and adds 95 cells, bringing index to exactly 192.
    for (int i = 161; i <= 255; i++) {

      cells[index] = new SymbolCell (this, String.valueOf((char)i), index);
      panelCenter.add (cells [index]);
      index ++;
    }
    getContentPane().add ("Center", panelCenter);

    /**
     * Buttons
     */
    JPanel panelSouth = new JPanel();
    panelSouth.setLayout (new GridLayout(1, 2));

    JPanel relevance = new JPanel();
    relevance.setLayout (new FlowLayout (FlowLayout.LEFT));

    JButton buttonInsert = 
      new JButton (application.getLangBase().getString("INSERT"));

    buttonInsert.addActionListener (this);
    relevance.add (buttonInsert);

    /**
     * preview of the selected character
     */
    previewLabel = new JLabel ();
    previewLabel.setFont (new Font ("Serif", Font.PLAIN, 22));
    previewLabel.setBackground (Color.white);
    previewLabel.setForeground (Color.black);
    previewLabel.setOpaque (true);
    previewLabel.setPreferredSize (new Dimension (32, 32));
    previewLabel.setBorder (BorderFactory.createBevelBorder (
                            BevelBorder.LOWERED,
                            Color.white,
                            Color.lightGray,
                            Color.gray,
                            Color.darkGray));
    previewLabel.setHorizontalAlignment (JLabel.CENTER);
    previewLabel.setVerticalAlignment (JLabel.CENTER);

    relevance.add (previewLabel);
    panelSouth.add (relevance);

    JPanel buttons = new JPanel();
    buttons.setLayout (new FlowLayout (FlowLayout.RIGHT));

    JButton buttonOK = 
      new JButton (application.getLangBase().getString("CLOSE"));

    buttonOK.addActionListener (this);
    buttons.add (buttonOK);

    panelSouth.add (buttons);

    getContentPane().add ("South", panelSouth);

    pack();
    setResizable (false);

    /**
     * Default selection
     */
    cells[0].select ();
    // select has just set selectedIndex to 0, so this focuses the first cell and routes key
    // presses to its listener.
    cells[selectedIndex].requestFocus ();
  }

  /**
   * Reapplies the current look and feel to the whole component tree each time the dialog is shown.
   */
  public void setVisible (boolean b)
  {
    if (b)
      SwingUtilities.updateComponentTreeUI (this);

    super.setVisible (b);
  }

  public void actionPerformed (ActionEvent ev) {
      
    // Buttons are told apart only by their localized labels, so the CLOSE and INSERT strings must
    // differ.
    if (ev.getActionCommand().equalsIgnoreCase (
      application.getLangBase().getString("CLOSE"))) {

      cells[selectedIndex].requestFocus ();
      dispose();

    } else if (ev.getActionCommand().equalsIgnoreCase (
      application.getLangBase().getString("INSERT"))) {

      // The preview holds the selected cell's text; it would be empty only before any select, and
      // the constructor selects cell 0.
      if (previewLabel.getText().length() != 0) {

        application.getEditorCore().insert(application.getSpellChecker().getPosition(), 1,
                                 previewLabel.getText().charAt(0));
        // Focus returns to the selected cell so keyboard navigation keeps working after a button
        // click.
        cells[selectedIndex].requestFocus ();
      }
    } 

  }


  protected static class SymbolCell
      extends JLabel
      implements MouseListener, 
                 KeyListener {

    private final SymbolDialog
      owner;

    Color
      normalBackground = null;

    /**
     * Returned by the overridden getPreferredSize, so the grid layout sizes every cell at 17 by
     * 17.
     */
    Dimension
      cellSize = new Dimension (17, 17);

    int
      index = 0;

    char
      character = 0;

    public SymbolCell (SymbolDialog owner, String text, int index) {
      super (text, CENTER);
      this.owner = owner;

      // Each cell shows one character, so text must be non-empty.
      character = text.charAt(0);

      addMouseListener (this);
      addKeyListener (this);
      setFont (owner.cellFont);

      normalBackground = Color.white;
      this.index = index;
      setPreferredSize (new Dimension(30, 30));
      setOpaque (true);
      setBackground (Color.white);
      setForeground (Color.black);
    }


    public void resetBackground () {

      setBackground (this.normalBackground);

      if (owner.isMac)
        repaint ();
    }


    public void mouseReleased (MouseEvent e) {
    }


    public void mouseEntered (MouseEvent e) {
    }


    public void mouseExited (MouseEvent e) {
    }


    public void mouseClicked (MouseEvent e) {
    }


    public void keyReleased (KeyEvent e) {
    }


    public void keyTyped (KeyEvent e) {
    }


    public Dimension getPreferredSize () {

      return cellSize;
    }


    public void mousePressed (MouseEvent e)
    {
      select ();
    }


    /**
     * Highlights this cell and clears the previous highlight unless it is this same cell. It then
     * records this cell as the owner's selection and preview; the focus request lets this cell
     * receive the next key press.
     */
    public void select ()
    {
      setBackground (Color.yellow);

      if (owner.selectedCell != null &&
          !owner.selectedCell.equals (this)) {

        owner.selectedCell.resetBackground ();
      }

      owner.selectedCell = this;
      owner.previewLabel.setText (getText ());
      owner.selectedIndex = this.index;

      if (owner.isMac)
        repaint ();

      requestFocus();
    }


    public void keyPressed (KeyEvent e)
    {
      int index = 0;

      // Arrow keys move by one cell or one row and ignore moves past either end. Left and right
      // wrap across rows: LEFT from index 32 selects 31, the last cell of the first row, while
      // DOWN from 170 gives 202 and is ignored.
      switch (e.getKeyCode ())
      {
        case KeyEvent.VK_ESCAPE:

          // Escape closes without inserting.
          owner.dispose ();
          break;

        case KeyEvent.VK_ENTER:

          // Inserts the selected cell's character, the same value the Insert button takes from the
          // preview.
          owner.application.getEditorCore().insert(owner.application.getSpellChecker().getPosition(), 1,
                                            owner.cells[owner.selectedIndex].getText().charAt(0));
          break;

        case KeyEvent.VK_UP:

          index = owner.selectedIndex - 32;

          if (index >= 0) 
            owner.cells[index].select();

          break;

        case KeyEvent.VK_DOWN:

          index = owner.selectedIndex + 32;
          
          if (index < 192)
            owner.cells[index].select();

          break;

        case KeyEvent.VK_LEFT:

          index = owner.selectedIndex - 1;

          if (index >= 0)
            owner.cells[index].select();

          break;

        case KeyEvent.VK_RIGHT:

          index = owner.selectedIndex + 1;

          if (index < 192)
            owner.cells[index].select();

          break;
 
        default:
          break;
      }
    }
  }
}
