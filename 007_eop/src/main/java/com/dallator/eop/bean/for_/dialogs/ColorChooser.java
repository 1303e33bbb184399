/*
 * Shows a modal swatch palette for picking a color, driven by attributes read through CustomBean's
 * getAttribute and written back with setAttribute. doDialog builds the nested ColorChooserDialog
 * once, from the standard and custom palettes. On every call it repositions the dialog, loads the
 * current color and blocks while the dialog is visible. The dialog's mouse, key and window
 * handlers put the pick in the owner's selectedColor and set its accepted flag before hiding the
 * dialog, and doDialog then copies these into the color and customcolors attributes. keyRejected
 * is shared between the hex key handler and the input-method handler, so a key refused on press
 * also has its text change dropped.
 */
package com.dallator.eop.bean.for_.dialogs;

import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.for_.popup.ColorSwatchButton;
import com.dallator.eop.bean.for_.popup.DoubleLinePanel;
import com.dallator.eop.bean.for_.popup.PaddedPanel;
import com.dallator.eop.bean.state.EditorState;
import com.dallator.eop.editor.util.ColorNames;
import com.dallator.eop.editor.util.LangBase;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ColorChooser extends CustomBean
{
protected ColorChooserDialog dialog = null;
EditorState   application = null;
Vector			palette = null;
Vector			customPalette = null;
Color			selectedColor = Color.black;
/**
 * Read once, on the first doDialog; the dialog constructor unboxes automaticEnabled, so the
 * automaticcolorenabled attribute must be present when the dialog is first built.
 */
Boolean		automaticEnabled;
Boolean		customColorsEnabled;
Boolean		customColorsOnly;
JButton			addButton;
/**
 * Set only by a swatch release or by Enter in the RGB field, and cleared each time the dialog
 * window is activated, so Escape, closing or losing focus leaves it false.
 */
boolean accepted = false;
/**
 * Cleared on every key press in the RGB field, and set there only when that key is refused.
 */
boolean keyRejected = false;

public boolean doDialog()
{
	// The palette and option attributes are read only on the first call, because the dialog's grid
	// is built from them once; later calls only refresh the position and the color.
	if (dialog == null)
	  {
		Frame frame = (Frame)getAttribute("frame");
		application = (EditorState)getAttribute("application");
		langBase = (LangBase)getAttribute("langbase");
		customColorsOnly = (Boolean)getAttribute("customcolorsonly");
		if(customColorsOnly != null && customColorsOnly.booleanValue() == true)
			palette = (Vector)getAttribute("customcolors");
			else
		  {
			palette = (Vector)getAttribute("standardcolors");
			customPalette = (Vector)getAttribute("customcolors");
		  }
		automaticEnabled = (Boolean)getAttribute("automaticcolorenabled");
		// Custom slots and the RGB field exist only when customcolorsonly is absent or false; in
		// custom-only mode the custom colors fill the main grid instead.
		customColorsEnabled = customColorsOnly != null && customColorsOnly.equals(Boolean.TRUE) ? Boolean.FALSE : Boolean.TRUE;
		if (dialog == null)
			dialog = new ColorChooserDialog(this, frame, langBase.getString("COLORS"));
		Point point = preventOffScreen((Point)getAttribute("location"), dialog);
		dialog.setLocation(point.x, point.y);
		if(customColorsEnabled == true && customPalette != null)
			dialog.setCustomColors(customPalette);
		selectedColor = (Color)getAttribute("color");
		dialog.setColor(selectedColor);
	  }
	  else
		{
			Point point = preventOffScreen((Point)getAttribute("location"), dialog);
			dialog.setLocation(point.x, point.y);
			selectedColor = (Color)getAttribute("color");
			dialog.setColor(selectedColor);
		}
	// The dialog is modal, so this returns only after a handler hides it.
	dialog.setVisible(true);
	if (accepted == true)
	{
		// A picked swatch whose value is not a Color leaves selectedColor null, and that null is
		// stored as the color.
		setAttribute("color", selectedColor);
	}
	// Custom colors are written back even when nothing was accepted, so slots added before a
	// dismissal are kept.
	if(customColorsEnabled == true && customPalette != null)
		setAttribute("customcolors", dialog.getCustomColors());
	return accepted;
}

static class ColorChooserDialog extends JDialog
	implements KeyListener
{
// Only used for its class in isInstance checks
Color  colorType;
JTextField hexField;
String text;
ColorSwatchButton lastSwatch;
/**
 * Preview swatch; its value is what Enter in the RGB field accepts and what the add button copies
 * into a custom slot.
 */
ColorSwatchButton displaySwatch;
ColorSwatchButton autoSwatch;
/**
 * Number of filled custom slots, 0 to 7; getCustomColors returns only the slots below this index.
 */
int customCount;
/**
 * Slot that the next added custom color goes into; it cycles from 0 to 6, so once all seven are
 * filled the oldest entry is overwritten first.
 */
int nextCustomSlot;
ColorSwatchButton customSwatches[];
GridBagConstraints cellConstraints;

private final ColorChooser owner;

protected static class AddColorButtonHandler extends MouseAdapter
{
private final ColorChooserDialog dialog;

protected AddColorButtonHandler( ColorChooserDialog dialog )
  {
  this.dialog = dialog;
  }

public void mousePressed( MouseEvent evt )
{
dialog.addCustomColor();
}
}

protected static class SwatchMouseHandler extends MouseAdapter
{
ColorSwatchButton swatch;
String tooltip;
Object value;
String hexText;
private final ColorChooserDialog dialog;

public SwatchMouseHandler( ColorChooserDialog dialog, ColorSwatchButton swatch )
  {
  this.dialog = dialog;
  tooltip = null;
  value   = null;
  hexText = null;
  this.swatch = swatch;
  }

public void mouseEntered( MouseEvent evt )
{
value = swatch.getValue();
// The colorType test asks whether the value is a Color; any other value is titled Automatic.
if(dialog.colorType.getClass().isInstance(value))
  {
  tooltip = dialog.owner.application.getColorName((Color)value);
  if(tooltip == null)
    tooltip = ColorNames.getColorName((Color)value);
  // A name that already starts with '#' is just a hex string and is only uppercased; a real name
  // gets the uppercased hex string in front and itself in parentheses.
  if(!tooltip.startsWith("#"))
    {
    hexText = ColorNames.toHexString((Color)value).toUpperCase();
    tooltip = hexText + " (" + tooltip + ")";
    }
  else
    tooltip = tooltip.toUpperCase();
  }
else
  tooltip = "Automatic";
dialog.setTitle(tooltip);
}

public void mouseExited( MouseEvent evt )
{ dialog.setTitle(dialog.owner.application.getLangBase().getString("COLORS")); }

public void mouseReleased( MouseEvent evt )
{
// A release on a swatch with no value is ignored and leaves the dialog open.
if(swatch.getValue() == null)
  return;
value = swatch.getValue();
dialog.owner.selectedColor = dialog.colorType.getClass().isInstance(value) ? (Color)value : null;
dialog.owner.accepted = true;
dialog.setVisible(false);
}
}

// Accepts at most six hex digits plus editing keys in the RGB field
protected static class HexKeyHandler extends KeyAdapter
{
private final ColorChooserDialog dialog;

protected HexKeyHandler( ColorChooserDialog dialog )
  { this.dialog = dialog; }

public void keyPressed( KeyEvent evt )
{
Object o;

int keyCode = evt.getKeyCode();
// Cleared on every press, so only a key refused by this press blocks the typed and input-method
// events that follow it.
dialog.owner.keyRejected = false;

// Tab passes through so that focus traversal keeps working.
if(keyCode == KeyEvent.VK_TAB) return;

else if(keyCode == KeyEvent.VK_ENTER)
  {
  // Enter accepts whatever the preview currently shows, which the document listener keeps in step
  // with the typed text.
  o = dialog.displaySwatch.getValue();
  dialog.owner.selectedColor = dialog.colorType.getClass().isInstance(o) ? (Color)o : null;
  dialog.owner.accepted = true;
  dialog.owner.dialog.setVisible(false);
  return;
  }
else if(keyCode == KeyEvent.VK_ESCAPE)
  {
  // Escape hides the dialog without setting accepted, so doDialog leaves the color attribute
  // unchanged.
  dialog.owner.dialog.setVisible(false);
  return;
  }
else
  {
  // With six characters present and no selection to replace, any key other than deletion, Shift,
  // Caps Lock or caret movement would lengthen the field, so it is refused; e.g. 'A' after FF00AA
  // is refused while Backspace still works.
  if(dialog.hexField.getText().length() >= 6 &&
    				(dialog.hexField.getSelectedText() == null ||
    				(dialog.hexField.getSelectedText() != null && dialog.hexField.getSelectedText().equalsIgnoreCase(""))) &&
    				keyCode != KeyEvent.VK_DELETE && keyCode != KeyEvent.VK_BACK_SPACE &&
    				keyCode != KeyEvent.VK_SHIFT && keyCode != KeyEvent.VK_CAPS_LOCK &&
    				keyCode != KeyEvent.VK_HOME && keyCode != KeyEvent.VK_END &&
    				keyCode != KeyEvent.VK_LEFT && keyCode != KeyEvent.VK_RIGHT)
    {
    evt.consume();
    // Tells keyTyped and InputMethodHandler to drop the text change this rejected key would cause.
    dialog.owner.keyRejected = true;
    return;
    }
  // Only the main-row digit keys and the letter keys A to F are accepted as input; keypad digits
  // fall outside VK_0..VK_9 and are refused, as are the letters G to Z.
  if(!((keyCode >= KeyEvent.VK_0 && keyCode <= KeyEvent.VK_9) ||
    				(keyCode >= KeyEvent.VK_A && keyCode <= KeyEvent.VK_F) ||
    				keyCode == KeyEvent.VK_DELETE ||
    				keyCode == KeyEvent.VK_BACK_SPACE ||
    				keyCode == KeyEvent.VK_SHIFT ||
    				keyCode == KeyEvent.VK_CAPS_LOCK ||
    				keyCode == KeyEvent.VK_HOME ||
    				keyCode == KeyEvent.VK_END  ||
    				keyCode == KeyEvent.VK_LEFT ||
    				keyCode == KeyEvent.VK_RIGHT))
    {
    evt.consume();
    dialog.owner.keyRejected = true;
    return;
    }
  }
}
public void keyTyped( KeyEvent evt )
{
// Swing inserts the character on the typed event, so consuming it here is what keeps a refused key
// out of the field.
if(dialog.owner.keyRejected)
  evt.consume();
}
}

protected class InputMethodHandler implements InputMethodListener
{
Color parsedColor;

public void caretPositionChanged( InputMethodEvent evt ) {}

public void inputMethodTextChanged( InputMethodEvent evt )
{
// Swallow the text change caused by a key the key handler rejected
if(owner.keyRejected)
  {
  evt.consume();
  owner.keyRejected = false;
  return;
  }
// An empty or unparsable field previews black instead of keeping the previous color.
if(hexField.getText().length() == 0)
  parsedColor = Color.black;
else
  {
  parsedColor = ColorNames.parseHexColor(hexField.getText());
  parsedColor = parsedColor != null ? parsedColor : Color.black;
  }
displaySwatch.setColor(parsedColor);
}
}

protected static class DialogWindowHandler extends WindowAdapter
{
private final ColorChooserDialog dialog;

protected DialogWindowHandler( ColorChooserDialog dialog )
  { this.dialog = dialog; }

public void windowClosing( WindowEvent evt )
{ dialog.setVisible(false); }

/**
 * Reset on every activation, including each showing, so an accept from an earlier session cannot
 * carry into this one.
 */
public void windowActivated( WindowEvent evt )
  {
	  	dialog.owner.accepted = false;
		dialog.hexField.requestFocus();
  }

/**
 * Losing focus to another window hides the dialog without accepting, which ends the modal
 * setVisible call in doDialog.
 */
public void windowDeactivated( WindowEvent evt )
{ dialog.setVisible(false); }

}

ColorChooserDialog( ColorChooser owner, Frame frame, String title )
{
super(frame, title, true);
this.owner = owner;
JPanel      basePanel;
DoubleLinePanel lines;
JLabel      label;
int         standardRows = 0;
int         rowCount;
boolean     hasStandardColors;

colorType = new Color(0xFFFFFF);
hexField = new JTextField();
text     = new String();
customCount = 0;
nextCustomSlot = 0;
// Seven custom slots match the seven columns of the swatch grid.
customSwatches = new ColorSwatchButton[7];
addWindowListener(new DialogWindowHandler(this));
addKeyListener(this);

basePanel = new PaddedPanel(5, 5, 5, 5);
rowCount = 2;
int cellAreaCount = owner.palette != null ? owner.palette.size() : 0;
// When enabled, the automatic swatch takes one extra cell after the palette colors, so swatchCount
// includes it.
int swatchCount = owner.automaticEnabled.booleanValue() ? cellAreaCount + 1 : cellAreaCount;
if(owner.palette != null && swatchCount != 0)
  {
  hasStandardColors = true;
  // Rows for swatchCount cells at seven per row, rounded up: 21 cells need 3 rows, while 22 cells
  // need 4 rows with 6 filler cells.
  standardRows = (swatchCount / 7) + (swatchCount % 7 == 0 ? 0 : 1);
  rowCount += 1 + standardRows;
  }
else
  {
  hasStandardColors = false;
  }
if(owner.customColorsEnabled == true)
  rowCount += 3;

GridBagLayout layout = new GridBagLayout();
cellConstraints = new GridBagConstraints();

basePanel.setLayout(layout);

if(hasStandardColors)
  {
  label = new JLabel(owner.application.getLangBase().getString("STANDARD_COLORS"));
  setCellSpan(0, 1);
  layout.setConstraints(label, cellConstraints);
  basePanel.add(label);
  for(int row = 0; row < standardRows; row++)
    for(int col = 0; col < 7; col++)
      {
      int i = (row * 7) + col;
      // The automatic swatch sits in the last used cell, index swatchCount - 1, which equals the
      // palette size, so it never displaces a palette color.
      if(i == swatchCount - 1 && owner.automaticEnabled)
        {
        lastSwatch = new ColorSwatchButton(owner.application.getEditorBean(), owner.application.getFindHandler(),
        			(Image)null, "Auto", 22, 22, 3, false);
        lastSwatch.addMouseListener(new SwatchMouseHandler(this, lastSwatch));
        }
      else
        if(swatchCount > i)
          {
          lastSwatch = new ColorSwatchButton(owner.application.getEditorBean(), owner.application.getFindHandler(),
          						(Color)owner.palette.elementAt(i), "STD", 22, 22, 3, false);
          lastSwatch.addMouseListener(new SwatchMouseHandler(this, lastSwatch));
          }
        else
          {
          // Cells past swatchCount are padded with black swatches marked DISABLE and given no
          // mouse handler, keeping the grid a full rectangle.
          lastSwatch = new ColorSwatchButton(owner.application.getEditorBean(), owner.application.getFindHandler(),
          						Color.black, "STD", 22, 22, 3, false);
          lastSwatch.setValue("DISABLE");
          }
      // A gridwidth of 0 is GridBagConstraints.REMAINDER and ends the row after column 6; a width
      // of 1 keeps the next swatch on the same row.
      if(col == 6)
        setCellSpan(0, 1);
      else
        setCellSpan(1, 1);
      layout.setConstraints(lastSwatch, cellConstraints);
      basePanel.add(lastSwatch);
      }
  }
if(owner.customColorsEnabled == true)
  {
  lines = new DoubleLinePanel();
  lines.setSize(6, 7);
  setCellSpan(0, 1);
  cellConstraints.insets = new Insets(3, 0, 3, 0);
  cellConstraints.fill = GridBagConstraints.HORIZONTAL;
  layout.setConstraints(lines, cellConstraints);
  basePanel.add(lines);
  label = new JLabel(owner.application.getLangBase().getString("CUSTOM_COLORS"));
  setCellSpan(0, 1);
  layout.setConstraints(label, cellConstraints);
  basePanel.add(label);
  for(int col = 0; col < 7; col++)
    {
    customSwatches[col] = new ColorSwatchButton(owner.application.getEditorBean(), owner.application.getFindHandler(),
    						Color.black, "Custom", 22, 22, 3, false);
    customSwatches[col].addMouseListener(new SwatchMouseHandler(this, customSwatches[col]));
    if(col == 6)
      setCellSpan(0, 1);
    else
      setCellSpan(1, 1);
    layout.setConstraints(customSwatches[col], cellConstraints);
    basePanel.add(customSwatches[col]);
    }
  }
if(owner.customColorsEnabled == true)
  {
  lines = new DoubleLinePanel();
  setCellSpan(0, 1);
  cellConstraints.insets = new Insets(3, 0, 3, 0);
  cellConstraints.fill = GridBagConstraints.HORIZONTAL;
  lines.setSize(6, 7);
  layout.setConstraints(lines, cellConstraints);
  basePanel.add(lines);
  // The label spans two columns and the field four, leaving the seventh column for the preview so
  // that this row lines up with the seven-column grid.
  label = new JLabel("RGB :");
  setCellSpan(2, 1);
  layout.setConstraints(label, cellConstraints);
  basePanel.add(label);
  hexField.addKeyListener(new HexKeyHandler(this));
  hexField.addInputMethodListener(new InputMethodHandler());
  // The document listener sees every text change, including setText from setColor and pastes, so
  // the preview follows the field even when no key event fires.
  hexField.getDocument().addDocumentListener(new DocumentListener() {
    public void insertUpdate( DocumentEvent e ) { showTypedColor(); }
    public void removeUpdate( DocumentEvent e ) { showTypedColor(); }
    public void changedUpdate( DocumentEvent e ) {}
  });
  setCellSpan(4, 1);
  cellConstraints.fill = GridBagConstraints.HORIZONTAL;
  cellConstraints.insets = new Insets(0, 0, 0, 2);
  layout.setConstraints(hexField, cellConstraints);
  basePanel.add(hexField);

  displaySwatch = new ColorSwatchButton(owner.application.getEditorBean(), owner.application.getFindHandler(),
  					Color.darkGray, "Display", 22, 22, 3, false);
  displaySwatch.addMouseListener(new SwatchMouseHandler(this, displaySwatch));
  setCellSpan(0, 1);
  layout.setConstraints(displaySwatch, cellConstraints);
  basePanel.add(displaySwatch);
  }
else
  {
  // Without custom colors there is no RGB field, so only a separator and the preview swatch follow
  // the grid.
  lines = new DoubleLinePanel();
  setCellSpan(0, 1);
  cellConstraints.insets = new Insets(3, 0, 5, 0);
  cellConstraints.fill = GridBagConstraints.BOTH;
  cellConstraints.ipady = 2;
  layout.setConstraints(lines, cellConstraints);
  basePanel.add(lines);
  displaySwatch = new ColorSwatchButton(owner.application.getEditorBean(), owner.application.getFindHandler(),
  						Color.darkGray, "Display", 22, 22, 3, false);
  displaySwatch.addMouseListener(new SwatchMouseHandler(this, displaySwatch));
  setCellSpan(0, 1);
  cellConstraints.fill = GridBagConstraints.HORIZONTAL;
  layout.setConstraints(displaySwatch, cellConstraints);
  basePanel.add(displaySwatch);
  }
if(owner.customColorsEnabled == true)
  {
  owner.addButton = new JButton(owner.application.getLangBase().getString("ADD_TO_CUSTOM_COLORS"));
  owner.addButton.addMouseListener(new AddColorButtonHandler(this));
  owner.addButton.addKeyListener(this);
  setCellSpan(0, 1);
  cellConstraints.fill = GridBagConstraints.HORIZONTAL;
  cellConstraints.insets = new Insets(5, 0, 0, 0);
  layout.setConstraints(owner.addButton, cellConstraints);
  basePanel.add(owner.addButton);
  }
getContentPane().add(basePanel);
pack();
setResizable(false);
requestFocus();
}

/**
 * Resets every constraint the layout code changes before each component is placed, so insets, fill
 * or ipady from an earlier component never carry over unless they are set again afterwards.
 */
private void setCellSpan( int gridwidth, int gridheight )
{
cellConstraints.ipadx   = 0;
cellConstraints.ipady   = 0;
cellConstraints.anchor  = GridBagConstraints.WEST;
cellConstraints.fill    = GridBagConstraints.NONE;
cellConstraints.gridwidth   = gridwidth;
cellConstraints.gridheight  = gridheight;
cellConstraints.insets      = new Insets(0, 0, 0, 0);
}

private void showTypedColor()
{
// Same rule as InputMethodHandler: empty or unparsable text previews black.
Color parsed = hexField.getText().length() == 0 ? null : ColorNames.parseHexColor(hexField.getText());
displaySwatch.setColor(parsed != null ? parsed : Color.black);
}

public void setColor( Color color )
{
if(color == null)
  color = Color.black;
if(owner.customColorsEnabled)
  {
  // Drops the first character of the hex string and uppercases the rest to match the form accepted
  // by the key handler.
  hexField.setText(ColorNames.toHexString(color).substring(1).toUpperCase());
  }
displaySwatch.setColor(color);
}

public Vector getCustomColors()
{
if(owner.customPalette == null)
  owner.customPalette = new Vector();
// An existing owner Vector is cleared and refilled in place rather than replaced.
owner.customPalette.removeAllElements();
for(int i = 0; i < customCount; i++)
  owner.customPalette.addElement(customSwatches[i].getValue());
return owner.customPalette;
}

public void setCustomColors( Vector palette )
{
customCount = 0;
if(palette != null)
  {
  int i, j;

  j = palette.size();
  // At most seven entries are shown; any further entries are ignored, and slots beyond a shorter
  // list are disabled.
  for(i = 0; i < 7; i++)
    if(i < j)
      {
        customSwatches[i].setValue("ENABLE");
        customSwatches[i].setColor((Color)palette.elementAt(i));
        customCount++;
      }
    else
      customSwatches[i].setValue("DISABLE");
  }
// The next add goes after the loaded colors: 3 loaded gives slot 3, while 7 loaded wraps to 0, so
// the first slot is overwritten first.
nextCustomSlot = customCount % 7;
}

public void keyPressed( KeyEvent evt ) {
	if(evt.getKeyCode() == KeyEvent.VK_ESCAPE)
    {
		setVisible(false);
    }
	else if(evt.getSource() == owner.addButton) {
		if(evt.getKeyCode() == KeyEvent.VK_ENTER) {
			addCustomColor();
    	}
	}
}

public void keyReleased( KeyEvent evt ) {}

public void keyTyped( KeyEvent evt ) {}

// Adds the displayed color to the custom slots, overwriting the oldest one when all are used
void addCustomColor() {
	int i;
	boolean okay;
	Color color;
	okay = true;
	color = (Color)displaySwatch.getValue();
	// A color already in a custom slot, or in the standard palette, is not added a second time.
	for(i = 0; i < customCount; i++) {
		if(((Color)customSwatches[i].getValue()).equals(color)) {
      		okay = false;
      		break;
    	}
	}
	if(okay && (owner.palette == null || !owner.palette.contains(color))) {
		// Example: with all seven slots used and nextCustomSlot at 2, slot 2 is overwritten,
		// customCount stays 7 and the next add goes to slot 3.
		customSwatches[nextCustomSlot].setValue("ENABLE");
		customSwatches[nextCustomSlot].setValue(displaySwatch.getValue());
		if(customCount < 7)
		  customCount++;
		if(nextCustomSlot < 6)
		  nextCustomSlot++;
		else
		  nextCustomSlot = 0;
	}
}

}
}
