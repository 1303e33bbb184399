/*
 * Offers a modal grid of characters and inserts the selected one into the editor's current page.
 * The standard panel holds 192 fixed characters in 6 rows of 32. Favorites from the EditorSettings
 * appear in a second tab, or alone when the clipboard flag is set. Pressing or arrowing onto a
 * CharButton highlights it, records selectedIndex and copies its text to the preview label.
 * Insert, Enter or a double click sends that raw text to the core. A font choice refonts every
 * cell, and CharLabel shifts the displayed characters into the 0xF000 range for fonts the core
 * flags as symbol fonts.
 */
package com.dallator.eop.bean.dialog;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.bean.attribute.FontFallbackRenderer;
import com.dallator.eop.bean.attribute.SeparatorPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SpecialCharacterDialog extends JDialog implements ActionListener, ItemListener{

  /**
   * selectedCell, previewLabel and selectedIndex form the selection state shared by every cell in
   * both panels. selectedIndex indexes whichever array the panel in use relies on.
   */
  CharButton selectedCell=null;
  CharLabel previewLabel=null;
  int selectedIndex=0;
  /**
   * Current cell font. CharButton's constructor applies it, and itemStateChanged replaces it.
   */
  Font font = new Font("Serif", Font.PLAIN, 11);
  /**
   * Sets the size of the standard grid (95 + 2 + 95 characters). It is also the favorites count
   * above which the custom panel scrolls and steps 31 cells per row instead of 32.
   */
  int standardCount = 192;
  CharButton[] standardCells = new CharButton[standardCount];
  CharButton[] customCells = null;
  JTabbedPane tabs;
  JComboBox fontCombo = new JComboBox();
  EditorSettings context = null;
  /**
   * At 17 pixels per cell, the 548-pixel width fits 32 cells per row (548 / 17 = 32.2). This
   * matches the 32-cell arrow-key step.
   */
  Dimension panelSize = new Dimension(548, 106);
  Dimension cellSize= new Dimension(17, 17);
  Vector customChars=null;
  EscapeKeyListener escapeListener = new EscapeKeyListener();
  String selectedFont;
  /**
   * Passed to every insertText call and emptied when Close is pressed.
   */
  private final HashMap typedCache=new HashMap();

  public SpecialCharacterDialog(EditorSettings context) {
    super(context.getFrame(), context.getLanguage().getString("SPECIALCHARACTER"), true);
    this.context=context;
    customChars=context.getFavorites();
    // With no favorites, customCells stays null, and later code tests for null before indexing it.
    if (customChars!=null&&customChars.size()>0)
      customCells =new CharButton[customChars.size()];
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e){
        dispose();
      }
    });

    addKeyListener(escapeListener);

    // Favorites plus the clipboard flag show only the custom panel. Favorites alone show both
    // panels as tabs, and no favorites show only the standard panel. buildSouthPanel runs in every
    // case before the selection below, since select writes to previewLabel.
    if (customChars!=null&&customChars.size()>0) {
      if(context.getClipboardFlag()) {
        getContentPane().add(buildCustomPanel(), BorderLayout.CENTER);
        getContentPane().add(buildSouthPanel(), BorderLayout.SOUTH);
      } else {
        tabs = new JTabbedPane(JTabbedPane.BOTTOM);
        tabs.addChangeListener(new TabChangeListener());
        tabs.addTab(context.getLanguage().getString("STD_PNL"), buildStandardPanel());
        tabs.addTab(context.getLanguage().getString("CUSTOM_PNL"), buildCustomPanel());
        tabs.setBorder(BorderFactory.createEmptyBorder());
        tabs.addKeyListener(escapeListener);
        getContentPane().add(tabs, BorderLayout.CENTER);
        getContentPane().add(buildSouthPanel(), BorderLayout.SOUTH);
      }
    } else {
      getContentPane().add(buildStandardPanel(), BorderLayout.CENTER);
      getContentPane().add(buildSouthPanel(), BorderLayout.SOUTH);
    }

    // selectedIndex is still 0 here, so the first cell of the visible panel is both selected and
    // focused.
    if(context.getClipboardFlag() && customCells != null) {
      customCells[0].select();
      customCells[selectedIndex].requestFocus();
    } else {
      standardCells[0].select();
      standardCells[selectedIndex].requestFocus();
    }

    pack();
    setResizable(false);
  }



  private JPanel buildSouthPanel(){
    JPanel all = new JPanel(new BorderLayout());

    JPanel fontPanel = new JPanel(new BorderLayout());

    JPanel fp = new JPanel();
    fp.setLayout(new FlowLayout(FlowLayout.LEFT));
    fp.add(new JLabel(context.getLanguage().getString("FONT")));
    // The listener is attached before the items are added. An empty combo selects its first added
    // item, so itemStateChanged already runs here and refonts the cells while previewLabel is
    // still null.
    fontCombo.addItemListener(this);
    fontCombo.setRenderer(new FontFallbackRenderer(context.getEditorPanel()));

    Enumeration allFonts=context.getEditorPanel().getRegisteredNames();
    // The first entry is the localized default-font name, which setVisible falls back to.
    fontCombo.addItem(context.getLanguage().getString("DF"));
    for(;allFonts.hasMoreElements();)
      fontCombo.addItem(((String)allFonts.nextElement()));
    fontCombo.addKeyListener(escapeListener);
    fp.add(fontCombo);

    fontPanel.add(fp, BorderLayout.NORTH);
    fontPanel.add(new SeparatorPanel(), BorderLayout.SOUTH);

    JPanel westPanel=new JPanel();
    westPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

    JButton insertButton = new JButton(context.getLanguage().getString("INS"));
    insertButton.addActionListener(this);
    insertButton.addKeyListener(escapeListener);
    westPanel.add(insertButton);

    previewLabel=new CharLabel("", SwingConstants.CENTER);
    previewLabel.setFont(new Font("Serif", Font.PLAIN, 22));
    previewLabel.setBackground(Color.white);
    previewLabel.setForeground(Color.black);
    previewLabel.setOpaque(true);
    previewLabel.setPreferredSize(new Dimension(32, 32));
    previewLabel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.white, Color.lightGray, Color.gray, Color.darkGray));
    previewLabel.setVerticalAlignment(SwingConstants.CENTER);
    westPanel.add(previewLabel);

    JPanel eastPanel=new JPanel();
    eastPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

    JButton closeButton = new JButton(context.getLanguage().getString("CLOSE"));
    closeButton.addActionListener(this);
    closeButton.addKeyListener(escapeListener);
    eastPanel.add(closeButton);

    all.add(fontPanel, BorderLayout.NORTH);
    all.add(westPanel, BorderLayout.WEST);
    all.add(eastPanel, BorderLayout.EAST);

    return all;
  }

  private JPanel buildStandardPanel(){
    JPanel iP=new JPanel();
    iP.setLayout(new BorderLayout(3, 3));
    JPanel dataPanel = new JPanel();
    dataPanel.setLayout(new GridLayout(6, 32));
    dataPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.white, Color.lightGray, Color.gray, Color.darkGray));
    int x=0;

    // Cells are numbered 0..191 in fill order. 0..94 hold codes 32..126, 95 and 96 hold the two
    // single characters below, and 97..191 hold codes 161..255. GridLayout places them 32 per row.
    for (int ch=32; ch<=126; ch++){
      standardCells[x]=new CharButton(String.valueOf(((char)ch)), x, false);
      dataPanel.add(standardCells[x]);
      x++;
    }

    standardCells[x]=new CharButton(String.valueOf(((char)8364)), x, false);//€
    dataPanel.add(standardCells[x]);
    x++;

    standardCells[x]=new CharButton(String.valueOf(((char)8482)), x, false);//™(TM)
    dataPanel.add(standardCells[x]);
    x++;

    for (int col=161; col<256;col++){
      standardCells[x]=new CharButton(String.valueOf(((char)(col))), x, false);
      dataPanel.add(standardCells[x]);

      x++;
    }

    // The standard grid scrolls only when there are more than 192 favorites, the same test the
    // custom panel uses.
    if(customChars !=null && customChars.size()>standardCount)
    iP.add(BorderLayout.CENTER, new JScrollPane(dataPanel));
    else
    iP.add(BorderLayout.CENTER, dataPanel);

    return iP;
  }

  private JPanel buildCustomPanel(){
    JPanel iP=new JPanel();
    iP.setLayout(new BorderLayout(3, 3));
    JPanel dataPanel = new JPanel();
    dataPanel.setBackground(Color.WHITE);
    FlowLayout dataLayout = new FlowLayout(FlowLayout.LEFT, 0, 0);
    dataPanel.setLayout(dataLayout);
    // The lowered border is used only for the unscrolled custom layout.
    if (customChars.size()<=standardCount)
      dataPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.white, Color.lightGray, Color.gray, Color.darkGray));

    int x=0;
    for (int i=0; i<customChars.size();i++){
      // Each favorite becomes one cell. CharButton reads its first character, so an empty favorite
      // string throws StringIndexOutOfBoundsException.
      customCells[x] = new CharButton((String)customChars.elementAt(i), x, true);
      dataPanel.add(customCells[x]);
      x++;
    }

		if (customChars.size()>standardCount){
			// With more than 192 favorites the panel is 31 cells wide (17 * 31 = 527 pixels) and
			// tall enough for every row. For example, 200 favorites give ceil(200 / 31) = 7 rows,
			// so 4 + 17 * 7 = 123 pixels. The scroll pane keeps the 548 x 106 size.
			dataPanel.setPreferredSize(new Dimension((int)(cellSize.getHeight()*31), 4+(int)(cellSize.getHeight() * Math.ceil(x / 31d))));
      dataLayout.layoutContainer(dataPanel);
      JScrollPane scrollP=new JScrollPane(dataPanel);
      scrollP.setPreferredSize(panelSize);
      iP.add(BorderLayout.CENTER, scrollP);
		} else {
			// With up to 192 favorites, the fixed 548 x 106 area holds 32 cells per row.
			dataPanel.setPreferredSize(panelSize);
      dataLayout.layoutContainer(dataPanel);
		  iP.add(BorderLayout.CENTER, dataPanel);
		}

  return iP;
  }

  @Override
  public void setVisible(boolean flag){
  // Before showing, the component tree is refreshed under EditorBean.uiLock. Any Throwable is
  // printed and showing continues.
  if (flag){
   synchronized(EditorBean.uiLock) {
     try{
        SwingUtilities.updateComponentTreeUI(this);
       }
    catch (Throwable ex){ex.printStackTrace();}
    }
    // The combo preselects the FONTTYPE attribute only if some entry equals it exactly. Otherwise,
    // or when the attribute is null, it picks the default-font entry. selectedFont keeps this
    // choice for insertChar.
    selectedFont =null;
    String fontType=context.getFilters().getAttributeValue("FONTTYPE");

    if(null!=fontType) {
      for(int i=0, iLen=fontCombo.getItemCount(); i<iLen; i++) {
        if(((String)fontCombo.getItemAt(i)).equals(fontType)) {
          selectedFont=fontType;
          break;
      }
    }
    }
    if(null==selectedFont)
      selectedFont=context.getLanguage().getString("DF");

    fontCombo.setSelectedItem(selectedFont);
  }
  super.setVisible(flag);
  }

  /**
   * Listener to capture button clicks
   */
  public void actionPerformed(ActionEvent e){

    // Buttons are told apart by their localized labels, since a button's action command defaults
    // to its text.
    if (e.getActionCommand().equalsIgnoreCase(context.getLanguage().getString("CLOSE")) ) {
      // Focus goes back to the selected cell of the panel in use: the custom tab (index 1), the
      // custom-only layout, or else the standard grid.
      if(tabs != null && tabs.getSelectedIndex()==1)
        customCells[selectedIndex].requestFocus();
      else if(context.getClipboardFlag() && customCells != null)
        customCells[selectedIndex].requestFocus();
      else
        standardCells[selectedIndex].requestFocus();
      typedCache.clear();
      dispose();
    } else if (e.getActionCommand().equalsIgnoreCase(context.getLanguage().getString("INS"))) {
      // With nothing selected the preview is empty and Insert does nothing.
      if (previewLabel.getRawText().length() == 0) return;
      insertChar();
      if(tabs != null && tabs.getSelectedIndex()==1)
        customCells[selectedIndex].requestFocus();
      else if(context.getClipboardFlag() && customCells != null)
        customCells[selectedIndex].requestFocus();
      else
        standardCells[selectedIndex].requestFocus();
    }
  }

  void insertChar() {
    // Sends the preview's raw text, not its shifted display form. It also passes the combo's
    // current font, the font picked when the dialog was shown, and the page the context's tabs
    // report as current.
    this.context.getCore().insertText(previewLabel.getRawText(), new String[] {fontCombo.getSelectedItem().toString(), selectedFont},
                              this.context.getTabs().getCurrentPageIndex(), this.typedCache);
  }

  /**
   * Listener to capture combobox selections
   */
  public void itemStateChanged(ItemEvent e){
    // Runs for every item event, deselect included, and reads the combo's current item each time.
    // A null name or a null createFont result falls back to Serif 11.
    String fName = (String)fontCombo.getSelectedItem();
    if (fName != null)
      font = context.getEditorPanel().createFont(fName, Font.PLAIN, 11);
    if (fName == null || font == null ) font = new Font("Serif", Font.PLAIN, 11);

    if (standardCells != null)
      for (int i=0; i<standardCells.length; i++)
        if (standardCells[i]!=null) standardCells[i].setFont(font);

    if (customCells != null)
      for (int i=0; i<customCells.length; i++)
        if (customCells[i]!=null) customCells[i].setFont(font);

    // The preview gets the same font at 22 points.
    if (previewLabel != null && font != null) previewLabel.setFont(font.deriveFont(Font.PLAIN, 22f));
  }

  class TabChangeListener implements ChangeListener {
    public void stateChanged(ChangeEvent e) {
      // Switching tabs selects cell 0 of the new tab. Adding the first tab can fire this before
      // buildSouthPanel has made previewLabel, hence the early return.
      int idx=((JTabbedPane)e.getSource()).getSelectedIndex();
      if(previewLabel==null) return;

      if (idx==0){
        standardCells[0].select();
      }else if(idx==1){
       customCells[0].select();
      }
    }
  }

  class EscapeKeyListener extends KeyAdapter {
    @Override
    public void keyPressed(KeyEvent e) {
      if (e.getKeyCode() ==KeyEvent.VK_ESCAPE)
        dispose();
    }
  }

  protected class CharButton extends CharLabel implements MouseListener, KeyListener {

    Color normalBackground = null;
    Dimension cellSize= new Dimension(17, 17);
    int index;
    char character;
    boolean custom;

    public CharButton(String aText, int index, boolean customStrings) {
      super(aText, SwingConstants.CENTER);
      character=aText.charAt(0);
      addMouseListener(this);
      addKeyListener(this);
      setFont(font);
      normalBackground = Color.white;
      this.index=index;
      this.custom=customStrings;
      setPreferredSize(new Dimension(30, 30));
      setOpaque(true);
      setBackground(Color.white);
      setForeground(Color.black);
    }

    public void restoreBackground() {
      setBackground(normalBackground);
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
    // Only a click count of exactly 2 inserts. The press before it has already selected the cell
    // through mousePressed.
    if(e.getClickCount() == 2) insertChar();
    }

    @Override
    public Dimension getPreferredSize() {
      return cellSize;
    }

    public void mousePressed(MouseEvent e) {
      select();
    }

    public void select() {
      // The previous cell's white background is restored unless it is this same cell. The preview
      // takes this cell's offset, so it shows the same mapped glyph.
      setBackground(Color.yellow);
      if (selectedCell!= null && !selectedCell.equals(this)) selectedCell.restoreBackground();
      selectedCell =this;
      previewLabel.setOffsetText(getRawText(), offset);
      selectedIndex =index;
      requestFocus();
    }

    public void keyPressed(KeyEvent keyEvent) {
      switch(keyEvent.getKeyCode()) {
      // Enter inserts the selection and Escape closes the dialog.
      case KeyEvent.VK_ENTER:
        insertChar();
      break;
      case KeyEvent.VK_ESCAPE:
        dispose();
      break;
      // Left and right move one index, crossing row ends, and stop at the first or last cell.
      case KeyEvent.VK_LEFT:
        int left=selectedIndex -1;
        if (!custom)
        { if (left>=0) standardCells[left].select(); }
        else
        { if (left>=0) customCells[left].select(); }

      break;
      case KeyEvent.VK_RIGHT:
        int right=selectedIndex +1;
        if (!custom)
        { if (right<standardCount) standardCells[right].select(); }
        else
        { if (right<customChars.size()) customCells[right].select(); }

      break;
      // Up and down move a whole row. In the standard grid that is 32: index 40 goes up to 8 and
      // down to 72, while down from 170 would reach 202 and is ignored. Custom cells move 31 when
      // there are more than 192 favorites, matching the 31-wide scrolled panel, else 32.
      case KeyEvent.VK_UP:
        if (!custom){
          int up=selectedIndex -32;
          if (up>=0) standardCells[up].select();
          break;
        }
        int up;
        if(customChars.size()>standardCount) up=selectedIndex -31;
        else up=selectedIndex -32;
        if (up>=0) customCells[up].select();
        break;
      case KeyEvent.VK_DOWN:

        if (!custom){
          int down=selectedIndex +32;
          if (down<standardCount) standardCells[down].select();
          break;
        }

        int down;
        if(customChars.size()>standardCount) down=selectedIndex +31;
        else down=selectedIndex +32;
        if (down<customChars.size()) customCells[down].select();

      break;
      }
    }

    public void keyTyped(KeyEvent keyEvent) {
    }

    public void keyReleased(KeyEvent keyEvent) {
    }
  }

  /**
   * Label whose displayed text can differ from its stored text by a code-point offset.
   */
  private class CharLabel extends JLabel {
    int offset;
    boolean supportsFontMapping=true;

    public CharLabel(String aText, int alignment) {
      super(aText, alignment);
    }

    public void setOffsetText(String text, int offset){
      this.offset=offset;
      setText(text);
    }

    @Override
    public String getText() {
      String text=super.getText();

      if (0<offset && null != text && 0<text.length()) {
        char ch=text.charAt(0);

        if (' '<=ch && '\u00ff'>=ch) {
          text = String.valueOf((char)(ch+offset));
        }
      }
      return text;
    }

    public String getRawText(){
       // Stored, unshifted text; this is what gets inserted.
       return super.getText();
    }

    @Override
    public void setFont(Font font){
      // Every font change recomputes the offset, so switching fonts also changes what getText
      // shows. A null font gives offset 0.
      String fontName;

      // fonts flagged by the core are shown through the 0xF000 code range
      if (supportsFontMapping && null != font
              && null != (fontName=font.getName())
              && context.getCore().isSymbolFont(fontName))
        offset=0xf000;
      else
        offset=0x0000;

      super.setFont(font);
    }
  }
}
