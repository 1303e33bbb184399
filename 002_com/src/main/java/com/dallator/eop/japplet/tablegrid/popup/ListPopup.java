/*
 * Shows a popup under a toolbar button that lists up to twenty undo or redo entries from values
 * and lets the user choose how many steps to apply. Hovering an entry paints it and every entry
 * above it blue, and writes that count into a label beside the cancel button. Pressing an entry
 * hides the popup and calls undoSteps or redoSteps with that count. The nested listeners share
 * state through their ListPopup reference: items, itemCount, hoverIndex, selectedIndex and the two
 * bottom controls. While the popup is visible the editor has editing disabled and overwrite on;
 * both are restored when it hides.
 */
package com.dallator.eop.japplet.tablegrid.popup;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.editor.util.LangBase;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This class represents the undo / redo menu
 */
public class ListPopup
{

  final int gap = 3;
  final int margin = 3;
  final int maxWidth = 100;

  protected ListPopupMenu menu = null;
  Hashtable cache;
  LangBase lang;
  JButton cancelButton = null;
  JLabel countLabel = null;
  boolean chosen = false;
  ItemLabel[] items;
  /**
   * One-based index of the entry the pointer last left. ItemMouseListener.mouseEntered compares it
   * with the entry being entered to tell whether the pointer moved upward.
   */
  int hoverIndex;
  /**
   * Number of steps to undo or redo. mousePressed sets it, and keyPressed reads it again on Enter.
   */
  int selectedIndex;
  /**
   * Number of entries shown, equal to values.size() but capped at 20, so later entries in values
   * are never listed.
   */
  int itemCount;
  Dimension size;
  Vector values;
  AWTEvent event;
  EditorBean editor;
  /**
   * True makes a chosen entry undo steps; false makes it redo them.
   */
  boolean replaceMode;

  public ListPopup (EditorBean editor, javax.swing.JToolBar m, AWTEvent event,
                    LangBase lang, Vector values, boolean replaceMode)
  {


    this.event = event;
    this.editor = editor;
    this.replaceMode = replaceMode;
    this.lang = lang;
    this.values = values;

    // A new instance always starts with menu null, so this branch always runs. The ListPopupMenu
    // constructor reads lang and values, which is why they are assigned above.
    if (menu == null)
    {
      menu = new ListPopupMenu (this);
    }

    // The event source must be a toolbar ButtonItem; any other source makes this cast throw
    // ClassCastException.
    JButton small = (JButton)((com.dallator.eop.japplet.actions.Toolbar.ButtonItem)this
      .event.getSource ()).getButton ();

    java.awt.Point point = small.getLocation ();

    // calculate x - coordinate of the popup, so that it isn't outside of the
    // window / applet
    int width = new Double (menu.getPreferredSize ().getWidth ()).intValue ();
    // Pulls the popup left so its right edge does not pass the editor's right edge. For example,
    // with editor x 0, editor width 500 and popup width 180, any x above 320 becomes 320.
    if (point.x > this.editor.getX () + this.editor.getWidth () - width)
    {
      point.x = this.editor.getX () + this.editor.getWidth () - width;
    }


    // calculate the y - coordinate of the popup, so that it is
    // below the button
    point.y += small.getHeight ();


    // The coordinates are taken relative to the toolbar m.
    menu.show (m, point.x, point.y);

  }

  /**
   * This class represents one line in the popup
   */
  public static class ItemLabel
    extends javax.swing.JLabel
  {

    StringBuffer text;
    boolean truncated;
    FontMetrics metrics;
    /**
     * One-based position set by layoutItems. Entry n draws values[n-1] and stands for n steps.
     */
    public int index;
    private final ListPopup popup;

    public ItemLabel (ListPopup popup)
    {

      this.popup = popup;
      this.text = new StringBuffer ();
      this.truncated = false;

    }

    /**
     * Paints a white background and the entry text. The baseline at y 11 fits a 10-point font
     * inside the fixed 15-pixel height.
     */
    public void paint (Graphics g)
    {

      Dimension size = this.getPreferredSize ();

      g.setColor (java.awt.Color.white);
      g.fillRect (0, 0, size.width - 1, size.height - 1);

      g.setColor (java.awt.Color.black);
      g.setFont (new Font ("SansSerif", 0, 10));
      g.drawString ((String)popup.values.elementAt (index - 1), 2, 11);




    }

    public java.awt.Dimension getPreferredSize ()
    {

      // Fixed size for every entry. The 151-pixel width is also the starting budget for the count
      // text in redraw.
      return new Dimension (151, 15);

    }

    /**
     * Repaints this entry on the given background and rebuilds the count label as this.index, a
     * space and the URAS language string. The text is cut to fit 151 pixels minus the cancel
     * button's width minus 20. Callers redraw entries from the top down, so the label ends up
     * showing the index of the last entry redrawn.
     */
    public void redraw (Color color, int index)
    {
      Dimension size = this.getSize ();

      Graphics g = this.getGraphics ();
      g.setColor (color);
      g.fillRect (0, 0, size.width - 1, size.height - 1);

      g.setColor (java.awt.Color.black);
      g.setFont (new Font ("SansSerif", 0, 10));
      g.drawString ((String)popup.values.elementAt (this.index - 1), 2, 11);

      // The buffer is reused across calls, so it is cleared before the new text is built.
      text.delete (0, text.length ());
      text.append (new StringBuffer ().append (new Integer (this.index).toString ())
        .append (" ")
        .append (popup.lang.getString ("URAS")).toString ());
      metrics = g.getFontMetrics ();
      truncated = false;
      // space left for the count text beside the cancel button
      int width = 151;
      width = width - popup.cancelButton.getPreferredSize ().width;

      width = width - 20;
      int textWidth = metrics.stringWidth (text.toString ());
      // Drops one trailing character at a time until the text fits. For example, with a 70-pixel
      // cancel button the budget is 61 pixels.
      while (textWidth > width)
      {
        text.deleteCharAt (text.length () - 1);
        textWidth = metrics.stringWidth (text.toString ());
        truncated = true;
      }
      // After cutting, the last three characters become "..." so the label shows it was shortened;
      // text under three characters is cleared instead.
      if (truncated)
      {
        if (text.length () >= 3)
        {
          text.replace (text.length () - 3, text.length (), "...");
        }
        else
        {
          text.delete (0, text.length ());
        }
      }


      popup.countLabel.setText (text.toString ());
      g.dispose ();

    }

  }

  /**
   * This class resets the highlighting of the items
   */
  protected static class HoverResetListener
    extends java.awt.event.MouseAdapter
  {

    ItemLabel item;
    private final ListPopup popup;

    public HoverResetListener (ListPopup popup)
    {
      this.popup = popup;
    }

    public void mouseReleased (java.awt.event.MouseEvent e)
    {
    }

    public void mouseExited (java.awt.event.MouseEvent e)
    {
      // Redraws every entry white top-down, so the count label is left at itemCount.
      for (int i = 0; i < popup.itemCount; i++)
      {
        this.popup.items[i].redraw (Color.white, i);
      }
    }

    public void mouseEntered (java.awt.event.MouseEvent e)
    {
      for (int i = 0; i < popup.itemCount; i++)
      {
        this.popup.items[i].redraw (Color.white, i);
      }

    }

  }

  /**
   * This class handles the highlighting of the selection while hovering
   */
  protected static class ItemMouseListener
    extends java.awt.event.MouseAdapter
  {

    ItemLabel item;
    private final ListPopup popup;

    public ItemMouseListener (ListPopup popup, ItemLabel label)
    {
      this.popup = popup;
      this.item = label;
    }

    /**
     * Highlights entries 1 through this entry's index. For example, moving from entry 5 up to
     * entry 3 first whitens items[3] and items[4], then paints items[0..2] blue, and the label
     * shows 3.
     */
    public void mouseEntered (java.awt.event.MouseEvent e)
    {
      // Only when the pointer last left an entry lower in the list do the entries after this one
      // need clearing.
      if (popup.hoverIndex > item.index)
      {
        for (int i = 0; i < popup.itemCount; i++)
        {
          if (i >= this.item.index)
          {
            popup.items[i].redraw (Color.white, i);
          }
        }
      }

      for (int i = 0; i < item.index; i++)
      {
        popup.items[i].redraw (Color.blue, i);
      }

    }

    public void mouseClicked (java.awt.event.MouseEvent e)
    {
    }

    /**
     * Hiding the menu fires popupMenuWillBecomeInvisible, which restores editing before the steps
     * are applied.
     */
    public void mousePressed (java.awt.event.MouseEvent e)
    {
      popup.selectedIndex = item.index;
      popup.chosen = true;
      popup.menu.setVisible (false);
      if (popup.replaceMode)
      {
        popup.editor.undoSteps (popup.selectedIndex);
      }
      else
      {
        popup.editor.redoSteps (popup.selectedIndex);
      }


      popup.editor.refresh ();
    }

    public void mouseReleased (java.awt.event.MouseEvent e)
    {
    }

    public void mouseExited (java.awt.event.MouseEvent e)
    {
      // Recorded so the next mouseEntered knows the direction of movement.
      popup.hoverIndex = item.index;
    }

  }

  static class ListPopupMenu
    extends javax.swing.JPopupMenu
    implements java.awt.event.ActionListener,
               java.awt.event.KeyListener
  {

    private final ListPopup popup;

    /**
     * Creates the controls that redraw reads, cancelButton and countLabel, before any entry can be
     * hovered. It then stacks the entries in a panel at the top and puts the cancel button and
     * label at the bottom.
     */
    ListPopupMenu (ListPopup popup)
    {

      this.popup = popup;
      this.popup.cache = new Hashtable ();
      this.addKeyListener (this);
      // PopupVisibilityListener is an inner class, so it is created through the ListPopup instance
      // to reach its editor.
      this.addPopupMenuListener (this.popup.new PopupVisibilityListener ());

      this.popup.cancelButton = new JButton (this.popup.lang.getString ("BTN_CANCEL"));
      this.popup.countLabel = new JLabel (new StringBuffer ().append ("0 ")
        .append (this.popup.lang.getString ("URAS")).toString ());

      this.popup.cancelButton.addKeyListener (this);
      this.popup.cancelButton.addActionListener (this);

      GridBagLayout gb = new GridBagLayout ();
      GridBagConstraints gc = new GridBagConstraints ();

      this.setLayout (new java.awt.BorderLayout ());

      JPanel pan = new JPanel ();
      pan.setLayout (gb);

      // Caps the list at twenty entries; the array below is sized to match, and layoutItems fills
      // it.
      if (this.popup.values.size () > 20)
      {
        this.popup.itemCount = 20;
      }
      else
      {
        this.popup.itemCount = this.popup.values.size ();
      }


      this.popup.items = new ItemLabel[this.popup.itemCount];
      layoutItems (this.popup.itemCount, gb, gc, pan);


      gc.gridwidth = 0;
      gc.anchor = GridBagConstraints.WEST;
      gb.setConstraints (pan, gc);

      this.add (pan, BorderLayout.NORTH);


      pan = new JPanel ();

      pan.add (this.popup.cancelButton);
      pan.add (this.popup.countLabel);
      gc.weighty = 1;

      gc.insets = new Insets (0, 0, 0, 0);
      gb.setConstraints (pan, gc);

      this.add (pan, BorderLayout.SOUTH);

      this.pack ();

    }

    /**
     * Handles the cancel button. It restores the same editor state as the visibility listener,
     * then refreshes.
     */
    public void actionPerformed (java.awt.event.ActionEvent e)
    {
      this.setVisible (false);
      this.popup.editor.setEditingEnabled (true);
      this.popup.editor.setOverwrite (false);
      this.popup.editor.refresh ();
    }

    /**
     * Fills items[0..count-1], so the array must already hold at least count slots.
     */
    public void layoutItems (int count, GridBagLayout gb, GridBagConstraints gc, JPanel pan)
    {

      for (int i = 0; i < count; i++)
      {
        gc.weightx = 0;
        gc.anchor = GridBagConstraints.WEST;
        // A gridwidth of 0 is GridBagConstraints.REMAINDER, so each entry ends its row and the
        // entries stack in one column.
        gc.gridwidth = 0;

        gc.insets = new Insets (0, 0, 0, 0);
        this.popup.items[i] = new ItemLabel (this.popup);
        this.popup.items[i].addMouseListener (new ItemMouseListener (this.popup,
          this.popup.items[i]));
        // Indexes start at 1, so choosing the first entry means one step.
        this.popup.items[i].index = i + 1;
        gb.setConstraints (this.popup.items[i], gc);
        pan.add (this.popup.items[i]);
      }


    }

    /**
     * Enter, except on the cancel button, applies the last selectedIndex again without hiding the
     * popup.
     */
    public void keyPressed (java.awt.event.KeyEvent e)
    {
      if (e.getKeyCode () == java.awt.event.KeyEvent.VK_ENTER && !e
        .getComponent ().equals (this.popup.cancelButton))
      {

        if (this.popup.replaceMode)
        {
          this.popup.editor.undoSteps (this.popup.selectedIndex);
        }
        else
        {
          this.popup.editor.redoSteps (this.popup.selectedIndex);
        }

      }
    }

    public void keyReleased (java.awt.event.KeyEvent e)
    {
    }

    public void keyTyped (java.awt.event.KeyEvent e)
    {
    }

  }

  /**
   * Switches the editor into a non-editing, overwrite state while the popup is visible and back
   * when it hides. Both closing paths, the cancel button and choosing an entry, end here.
   */
  class PopupVisibilityListener
    implements javax.swing.event.PopupMenuListener
  {

    public void popupMenuCanceled (javax.swing.event.PopupMenuEvent evt)
    {
    }

    public void popupMenuWillBecomeInvisible (javax.swing.event.PopupMenuEvent evt)
    {

      ListPopup.this.editor.setEditingEnabled (true);
      ListPopup.this.editor.setOverwrite (false);
      ListPopup.this.editor.refresh ();

    }

    public void popupMenuWillBecomeVisible (javax.swing.event.PopupMenuEvent evt)
    {

      ListPopup.this.editor.setEditingEnabled (false);
      ListPopup.this.editor.setOverwrite (true);

    }

  }


}
