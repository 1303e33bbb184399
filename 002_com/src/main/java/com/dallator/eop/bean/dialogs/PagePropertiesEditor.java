/*
 * Edits a page's title, base link and target, five page colors and its background image in a modal
 * tabbed dialog, reading and writing values through the CustomBean attribute map. showDialog pulls
 * the frame, language strings and application from attributes and builds the nested
 * PagePropertiesDialog, which creates every widget into this editor's fields. It then fills the
 * widgets with loadAttributes and blocks until the dialog is disposed. OK, or Enter on most
 * widgets, copies widget values back through saveAttributes, while Cancel and Escape leave
 * attributes untouched. Per-button color listeners lazily create color chooser beans and register
 * them here, so after OK showDialog can persist each chooser's custom colors and the last browsed
 * path to application settings.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.attribute.editor.ColorButton;
import com.dallator.eop.bean.AttributeBean;
import com.dallator.eop.bean.application.EditorApplication;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.WindowSettings;
import com.dallator.eop.editor.util.ImageUtil;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * This class specifies the <code>CustomBean</code> for the page properties dialog.
 */
public class PagePropertiesEditor
        extends CustomBean {

	/**
	 * Widgets created by PagePropertiesDialog.buildUi and read by loadAttributes and
	 * saveAttributes; they stay null until the dialog has been constructed.
	 */
	private javax.swing.JButton cancelButton;
        private javax.swing.JButton okButton;
        /**
         * The five color buttons are created as ColorButton instances, and the casts in
         * loadAttributes, saveAttributes and the color listeners rely on buildUi creating them
         * that way.
         */
        private javax.swing.JButton activeLinkButton;
        private javax.swing.JButton bgColorButton;
        private javax.swing.JTextField baseHrefField;
        /**
         * browseFsButton is created only when the application enables file-system browsing, and
         * browseImageButton only when an image repository exists, so either may stay null.
         */
        private javax.swing.JButton browseFsButton;
        private javax.swing.JButton browseImageButton;
        private javax.swing.JLabel generalFiller;
        private javax.swing.JLabel colorsFiller;
        private javax.swing.JLabel backgroundFiller;
        private javax.swing.JTextField baseTargetField;
        private javax.swing.JButton linkColorButton;
        private javax.swing.JLabel titleLabel;
        private javax.swing.JLabel spacerLabel2;
        private javax.swing.JLabel activeLinkLabel;
        private javax.swing.JLabel baseHrefLabel;
        private javax.swing.JLabel targetLabel;
        private javax.swing.JLabel textColorLabel;
        private javax.swing.JLabel linkColorLabel;
        private javax.swing.JLabel bgColorLabel;
        private javax.swing.JLabel visitedLinkLabel;
        private javax.swing.JLabel spacerLabel1;
        private javax.swing.JPanel buttonPanel;
        private javax.swing.JPanel generalPanel;
        private javax.swing.JPanel colorsPanel;
        private javax.swing.JPanel backgroundPanel;
        private javax.swing.JTabbedPane tabbedPane;
        private javax.swing.JTextField bgImageField;
        private javax.swing.JButton targetLinkButton;
        private javax.swing.JButton textColorButton;
        private javax.swing.JTextField titleField;
        private javax.swing.JCheckBox watermarkCheckBox;
        private javax.swing.JButton visitedLinkButton;

        /**
         * Context copied from the attribute map at the start of showDialog; buildUi reads
         * attributeBean and application, so these must be set before the dialog is constructed.
         */
        AttributeBean attributeBean;
        WindowSettings windowSettings;
        Hashtable attributes;
        EditorApplication application;
    
        /**
         * Color chooser beans registered by the color listeners the first time a chooser opens; a
         * null entry means that color's chooser was never opened, and showDialog then saves
         * nothing for it.
         */
        CustomBean textColorBean = null;
        CustomBean bgColorBean = null;
        CustomBean activeColorBean = null;
        CustomBean visitedColorBean = null;
        CustomBean linkColorBean = null;
    
        /**
         * Popup of base-target choices, built by buildTargetMenu after the dialog exists and shown
         * by TargetMenuMouseListener under the target button.
         */
        JPopupMenu targetMenu;
    
        /**
         * Path of the file last picked with the file-system browser; written to the
         * pagepropbrowsefs setting only when the dialog is confirmed, and null if no file was
         * picked.
         */
        private String browseDirectory = null;
    
        /**
         * Tab indexes used by the constraint checks in buildUi: general is tab 0, colors tab 1 and
         * background tab 2, matching the order in which the tabs are added.
         */
        final int ZERO = 0;
        final int ONE = 1;
        final int TWO = 2;
        final int THREE = 3;
        final int FOUR = 4;
    
        /**
         * The implementation in this method enables the caller to show the dialog.
         * 
         * @return true if OK is pressed; false if Cancel is pressed
         */
        public boolean showDialog() {
            // These values must be fetched before the dialog is built, because buildUi reads
            // application and attributeBean through this editor.
            Frame frame = (Frame)getAttribute("frame");
            attributeBean = (AttributeBean)getAttribute("bean");
            windowSettings = (WindowSettings)getAttribute("windowsetting");
            attributes = (Hashtable)getAttribute("attributes");
            application = (EditorApplication)getAttribute("application");
        
            // Constructed modal, so setVisible below does not return until OK, Cancel, Enter,
            // Escape or the window close disposes the dialog.
            PagePropertiesDialog pagePropertiesDialog = new PagePropertiesDialog(this, frame, ((LangBase)getAttribute("langbase")).getString("PAGEPROPERTIES"), true);


            // Both steps touch widgets that buildUi creates, so they must follow construction; the
            // target menu items write into baseTargetField.
            buildTargetMenu();
            loadAttributes();
            CustomDialogUtil.centerOnComponent(frame, pagePropertiesDialog);

            pagePropertiesDialog.setVisible(true);
            // The browse path and the per-color custom color text reach application settings only
            // on confirmation; a cancelled dialog writes none of them.
            if (pagePropertiesDialog.confirmed) {
                try {
                    if (browseDirectory != null) {
                        application.getSettings().setProperty("pagepropbrowsefs",
                                browseDirectory);
                    }
                
                    // A color is saved only if its chooser was opened in this dialog and holds
                    // custom colors, and the cast assumes the color chooser factory returns
                    // ColorChooser beans; opening only the background chooser, for example, writes
                    // just pagepropbgcolor.
                    if (textColorBean != null &&
                        ((ColorChooser)textColorBean).customColors != null) {
                        application.getSettings().setProperty(
                                "pageproptextcolor",
                                ((ColorChooser)textColorBean).getCustomColorsText());
                    }
                
                    if (bgColorBean != null &&
                        ((ColorChooser)bgColorBean).customColors != null) {
                        application.getSettings().setProperty(
                            "pagepropbgcolor",
                            ((ColorChooser)bgColorBean).getCustomColorsText());
                    }
                
                    if (linkColorBean != null &&
                        ((ColorChooser)linkColorBean).customColors != null) {
                        application.getSettings().setProperty(
                            "pageproplinkcolor",
                            ((ColorChooser)linkColorBean).getCustomColorsText());
                    }
                
                    if (visitedColorBean != null &&
                        ((ColorChooser)visitedColorBean).customColors != null) {
                        application.getSettings().setProperty(
                            "pagepropvisitcolor",
                            ((ColorChooser)visitedColorBean).getCustomColorsText());
                    }
                
                    if (activeColorBean != null &&
                        ((ColorChooser)activeColorBean).customColors != null) {
                        application.getSettings().setProperty(
                            "pagepropactivecolor",
                            ((ColorChooser)activeColorBean).getCustomColorsText());
                    }
                
                    // Any exception from writing or saving settings is caught here, so a confirmed
                    // result is still returned.
                    application.saveSettings();

                } catch (Exception e) {}
            }
            // True only when onOk ran or Enter was pressed on a listened component other than
            // Cancel.
            return pagePropertiesDialog.confirmed;
        }

        /**
         * Each of the four items writes a fixed HTML frame-target name into the base target field;
         * only the item labels are localized.
         */
        private void buildTargetMenu() {
            targetMenu = new JPopupMenu("Target link");
            JMenuItem menuItem1 = new JMenuItem(((LangBase)getAttribute("langbase")).getString("_SELF"));
            menuItem1.addActionListener(new ActionListener() {                                            
			    	public void actionPerformed(ActionEvent e) {
                                     baseTargetField.setText("_self");
                                }
            	});
            targetMenu.add(menuItem1);
            JMenuItem menuItem2 = new JMenuItem(((LangBase)getAttribute("langbase")).getString("_TOP"));
            menuItem2.addActionListener(new ActionListener() {
                                                                
			    	public void actionPerformed(ActionEvent e) {
				     baseTargetField.setText("_top");
                                }
            	});
            targetMenu.add(menuItem2);
            JMenuItem menuItem3 = new JMenuItem(((LangBase)getAttribute("langbase")).getString("_BLANK"));
            menuItem3.addActionListener(new ActionListener() {
                                                                
			    	public void actionPerformed(ActionEvent e) {
				     baseTargetField.setText("_blank");
                                }
            	});
            targetMenu.add(menuItem3);
            JMenuItem menuItem4 = new JMenuItem(((LangBase)getAttribute("langbase")).getString("_PARENT"));
            menuItem4.addActionListener(new ActionListener() {
                                                                
			    	public void actionPerformed(ActionEvent e) {
				     baseTargetField.setText("_parent");
                                }
            	});
            targetMenu.add(menuItem4);
        }

        /**
         * Copies attributes into the widgets; a null attribute leaves the widget as it is, so an
         * absent title keeps the field empty and an absent color keeps the button's current color.
         * Title, base values and image URL must be Strings and colors must be Color objects for
         * the casts to succeed.
         */
        private void loadAttributes() {
            String title = (String)getAttribute("title");
            if (title != null) {
                titleField.setText(title);
            }

            String basehref = (String)getAttribute("basehref");
            if (basehref != null) {
                baseHrefField.setText(basehref);
            }

            
            String basetarget = (String)getAttribute("basetarget");
            if (basetarget != null) {
                baseTargetField.setText(basetarget);
            }
        
            // load the colors
            Color color = (Color)getAttribute("textcolor");
            if (color != null) {
            	((ColorButton)textColorButton).setColor(color);
            }

            color = (Color)getAttribute("bgcolor");
            if (color != null) {
            	((ColorButton)bgColorButton)
            		.setColor(color);
            }

            color = (Color)getAttribute("linkcolor");
            if (color != null) {
            	((ColorButton)linkColorButton)
            		.setColor(color);
            }
        
            color = (Color)getAttribute("alinkcolor");
            if (color != null) {
            	((ColorButton)activeLinkButton)
            		.setColor(color);
            }
        
            color = (Color)getAttribute("vlinkcolor");
            if (color != null) {
            	((ColorButton)visitedLinkButton)
            		.setColor(color);
            }
        
            String url = (String)getAttribute("bgimageurl");
            if (url != null) {
                bgImageField.setText(url);
            }
            
            // Only the watermark value is a Boolean object; null leaves the box unchecked as
            // created.
            Boolean watermark = (Boolean)getAttribute("watermark");
            if (watermark != null) {
            	watermarkCheckBox.setSelected(watermark.booleanValue());
            }
        }
    
        /**
         * Writes widget values back as attributes, called only on confirmation. Text that is empty
         * or only whitespace is stored as null, while other text is stored untrimmed: "  Home " is
         * saved as is, and "   " becomes null.
         */
        private void saveAttributes() {
            String title = titleField.getText();
            if (title != null && title.trim().length() > 0) {
                setAttribute("title", title);
            } else {
                setAttribute("title", null);
            }

            String basehref = baseHrefField.getText();
            if ((basehref != null) && (basehref.trim().length() > 0)) {
                setAttribute("basehref", basehref);
            } else {
                setAttribute("basehref", null);
            }

            String basetarget =  baseTargetField.getText();
            if ((basetarget != null) && (basetarget.trim().length() > 0)) {
                setAttribute("basetarget", basetarget);
            } else {
                setAttribute("basetarget", null);
            }
        
            // color settings
            Object colorGet = ((ColorButton)textColorButton).getColor();
            // A color is stored only when the button returns a Color; any other value, including
            // null, clears the attribute.
            if (colorGet instanceof Color) {
            	setAttribute("textcolor", colorGet);
            } else {
            	setAttribute("textcolor", null);
            }

            colorGet = ((ColorButton)bgColorButton).getColor();
            if (colorGet instanceof Color) {
            	setAttribute("bgcolor", colorGet);
            } else {
            	setAttribute("bgcolor", null);
            }

            colorGet = ((ColorButton)linkColorButton).getColor();
            if (colorGet instanceof Color) {
            	setAttribute("linkcolor", colorGet);
            } else {
            	setAttribute("linkcolor", null);
            }

            colorGet = ((ColorButton)activeLinkButton).getColor();
            if (colorGet instanceof Color) {
            	setAttribute("alinkcolor", colorGet);
            } else {
            	setAttribute("alinkcolor", null);
            }

            colorGet = ((ColorButton)visitedLinkButton).getColor();
            if (colorGet instanceof Color) {
            	setAttribute("vlinkcolor", colorGet);
            } else {
            	setAttribute("vlinkcolor", null);
            }
        
            String url = bgImageField.getText();
            if ((url != null) && (url.trim().length() > 0)) {
                setAttribute("bgimageurl", url);
            } else {
                setAttribute("bgimageurl", null);
            }
            
            // An unchecked box stores null rather than Boolean.FALSE, so the watermark attribute
            // is simply absent.
            if (watermarkCheckBox.isSelected()) {
            	setAttribute("watermark", new Boolean(true));
            } else {
            	setAttribute("watermark", null);
            }
        }
        
        /**
         * Modal dialog that owns the UI flow: its constructor builds every widget into the outer
         * editor's fields, and its handlers set confirmed and trigger saving before disposing.
         */
        public static class PagePropertiesDialog extends JDialog {
        	
        		private final PagePropertiesEditor editor;
                /**
                 * Read by showDialog after the modal dialog returns; set true only by onOk or by
                 * Enter in DialogKeyListener.
                 */
                boolean confirmed;
                /**
                 * keyListener gives Enter and Escape handling to most widgets; targetMouseListener
                 * is kept so it can be detached when every tab is locked.
                 */
                DialogKeyListener keyListener;
                MouseListener targetMouseListener;

                // constructor
                public PagePropertiesDialog(PagePropertiesEditor editor, final Frame parent, String title, boolean modal) {
                	// JDialog's constructor calls the overridden createRootPane before editor is
                	// assigned, so that override must not touch editor.
                	super(parent, title, modal);
                	this.editor = editor;
                	  
                    confirmed = false;

                    buildUi();
                }

                /**
                 * Creates every widget into the editor's fields, lays out the general, colors and
                 * background tabs with the OK/Cancel row, then disables tabs the application
                 * constrains. It reads editor.application and editor.attributeBean, so showDialog
                 * must set them first.
                 */
                private void buildUi() {
                    
                    GridBagConstraints c;

                    editor.buttonPanel = new javax.swing.JPanel();
                    editor.okButton = new javax.swing.JButton();
                    editor.cancelButton = new javax.swing.JButton();
                    editor.tabbedPane = new javax.swing.JTabbedPane();
                    editor.generalPanel = new javax.swing.JPanel();
                    editor.titleLabel = new javax.swing.JLabel();
                    editor.titleField = new javax.swing.JTextField();
                    editor.baseHrefLabel = new javax.swing.JLabel();
                    editor.baseHrefField = new javax.swing.JTextField();
                    editor.targetLabel = new javax.swing.JLabel();
                    editor.baseTargetField = new javax.swing.JTextField();
                    editor.targetLinkButton = new javax.swing.JButton();
                    editor.generalFiller = new javax.swing.JLabel();
                    editor.colorsPanel = new javax.swing.JPanel();
                    editor.textColorLabel = new javax.swing.JLabel();
                    editor.textColorButton = new ColorButton(editor.application);
                    editor.linkColorLabel = new javax.swing.JLabel();
                    editor.linkColorButton = new ColorButton(editor.application);
                    editor.bgColorLabel = new javax.swing.JLabel();
                    editor.bgColorButton = new ColorButton(editor.application);
                    editor.visitedLinkLabel = new javax.swing.JLabel();
                    editor.visitedLinkButton = new ColorButton(editor.application);
                    editor.spacerLabel1 = new javax.swing.JLabel();
                    editor.spacerLabel2 = new javax.swing.JLabel();
                    editor.activeLinkLabel = new javax.swing.JLabel();
                    editor.activeLinkButton = new ColorButton(editor.application);
                    editor.colorsFiller = new javax.swing.JLabel();
                    editor.backgroundPanel = new javax.swing.JPanel();
                    editor.watermarkCheckBox = new javax.swing.JCheckBox();
                    editor.bgImageField = new javax.swing.JTextField();
                    editor.backgroundFiller = new javax.swing.JLabel();
                    
                    // Listeners are created before any widget registers them; they hold this
                    // dialog and reach widgets through editor only when events arrive.
                    keyListener = new DialogKeyListener(this);
                    targetMouseListener = new TargetMenuMouseListener(this);

                    // Closing through the window frame disposes without touching confirmed, so it
                    // counts as Cancel.
                    setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);
                    editor.tabbedPane.addKeyListener(keyListener);
                    

                    editor.buttonPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

                    // Button captions, labels and tab titles are looked up in the langbase
                    // attribute by fixed keys.
                    editor.okButton.setText(((LangBase)editor.getAttribute("langbase")).getString("BTN_OK"));
                    editor.okButton.addActionListener(
                    		new OkButtonListener(this));
                    editor.okButton.addKeyListener(keyListener);
                    editor.buttonPanel.add(editor.okButton);

                    editor.cancelButton.setText(((LangBase)editor.getAttribute("langbase")).getString("BTN_CANCEL"));
                    editor.cancelButton.addActionListener(
                            new CancelButtonListener(this));
                    editor.cancelButton.addKeyListener(keyListener);
                    editor.buttonPanel.add(editor.cancelButton);

                    // The OK/Cancel row sits at the bottom, right-aligned; the tabbed pane fills
                    // the centre once it is added at the end of buildUi.
                    getContentPane().add(editor.buttonPanel, BorderLayout.SOUTH);

                    // general panel
                    editor.generalPanel.setLayout(new java.awt.GridBagLayout());

                    editor.titleLabel.setText(((LangBase)editor.getAttribute("langbase")).getString("TITLE"));
                    // Label cells use vertical fill and a northwest anchor, and the field after
                    // each uses REMAINDER to end its grid row, giving a two-column label and field
                    // layout.
                    c = new java.awt.GridBagConstraints();
                    c.fill = java.awt.GridBagConstraints.VERTICAL;
                    c.anchor = java.awt.GridBagConstraints.NORTHWEST;
                    c.insets = new java.awt.Insets(5, 5, 0, 5);
                    editor.generalPanel.add(editor.titleLabel, c);

                    editor.titleField.setColumns(20);
                    editor.titleField.addKeyListener(keyListener);
                    c = new java.awt.GridBagConstraints();
                    c.gridwidth = java.awt.GridBagConstraints.REMAINDER;
                    c.anchor = java.awt.GridBagConstraints.NORTHWEST;
                    c.weightx = 1.0d;
                    c.insets = new java.awt.Insets(5, 0, 5, 0);
                    editor.generalPanel.add(editor.titleField, c);

                    editor.baseHrefLabel.setText(((LangBase)editor.getAttribute("langbase")).getString("BASE"));
                    c = new java.awt.GridBagConstraints();
                    c.fill = java.awt.GridBagConstraints.VERTICAL;
                    c.anchor = java.awt.GridBagConstraints.NORTHWEST;
                    c.insets = new java.awt.Insets(2, 5, 0, 5);
                    editor.generalPanel.add(editor.baseHrefLabel, c);

                    editor.baseHrefField.setColumns(20);
                    editor.baseHrefField.addKeyListener(keyListener);
                    c = new java.awt.GridBagConstraints();
                    c.gridwidth = java.awt.GridBagConstraints.REMAINDER;
                    c.anchor = java.awt.GridBagConstraints.NORTHWEST;
                    c.insets = new java.awt.Insets(0, 0, 5, 0);
                    editor.generalPanel.add(editor.baseHrefField, c);

                    editor.targetLabel.setText(((LangBase)editor.getAttribute("langbase")).getString("TARGET"));
                    c = new java.awt.GridBagConstraints();
                    // The target row has three cells: label, field and the icon button, which ends
                    // the row with REMAINDER and takes the spare width.
                    c.insets = new java.awt.Insets(2, 5, 0, 5);
                    editor.generalPanel.add(editor.targetLabel, c);

                    editor.baseTargetField.setColumns(20);
                    editor.baseTargetField.addKeyListener(keyListener);
                    c = new java.awt.GridBagConstraints();
                    c.insets = new java.awt.Insets(0, 0, 0, 5);
                    editor.generalPanel.add(editor.baseTargetField, c);

                    // The icon is loaded by resource path through ImageUtil; the button has no
                    // action listener, only the mouse listener that opens targetMenu.
                    Image image = ImageUtil.getImage(editor.attributeBean, "com/dallator/eop/bean/icons/target_link.gif", null);
                    editor.targetLinkButton.setIcon(new javax.swing.ImageIcon(image));
                    editor.targetLinkButton.addKeyListener(keyListener);
                    editor.targetLinkButton.addMouseListener(targetMouseListener);

                    c = new java.awt.GridBagConstraints();
                    c.gridwidth = java.awt.GridBagConstraints.REMAINDER;
                    c.anchor = java.awt.GridBagConstraints.WEST;
                    c.weightx = 1.0d;
                    c.insets = new java.awt.Insets(0, 0, 5, 0);
                    editor.generalPanel.add(editor.targetLinkButton, c);

                    // Filler label with weighty 1 takes the spare vertical space, pushing the rows
                    // to the top of the tab.
                    c = new java.awt.GridBagConstraints();
                    c.weighty = 1.0d;
                    editor.generalPanel.add(editor.generalFiller, c);

                    // Added first, so it is tab 0 (ZERO) in the constraint checks below.
                    editor.tabbedPane.addTab(((LangBase)editor.getAttribute("langbase")).getString("GENERAL"), null, editor.generalPanel, null);

                    // colors panel
                    editor.colorsPanel.setLayout(new java.awt.GridBagLayout());

                    // Colors are laid out four cells per row: text and link on the first row,
                    // background and visited on the second, active link on the third.
                    editor.textColorLabel.setText(((LangBase)editor.getAttribute("langbase")).getString("TEXT"));
                    c = new java.awt.GridBagConstraints();
                    c.fill = java.awt.GridBagConstraints.VERTICAL;
                    c.anchor = java.awt.GridBagConstraints.NORTHWEST;
                    c.insets = new java.awt.Insets(5, 5, 0, 5);
                    editor.colorsPanel.add(editor.textColorLabel, c);

                    editor.textColorButton.setIconTextGap(0);
                    editor.textColorButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
                    // Each color button gets its own key and mouse listener pair, tied to the
                    // settings key under which that chooser's custom colors are persisted.
                    editor.textColorButton.addKeyListener(
                    		new ColorKeyListener(this, (ColorButton)editor.textColorButton, "pageproptextcolor"));
                    editor.textColorButton.addMouseListener(
                    		new ColorMouseListener(this, (ColorButton)editor.textColorButton, "pageproptextcolor"));
                    c = new java.awt.GridBagConstraints();
                    c.anchor = java.awt.GridBagConstraints.NORTHWEST;
                    c.insets = new java.awt.Insets(5, 0, 0, 20);
                    editor.colorsPanel.add(editor.textColorButton, c);

                    editor.linkColorLabel.setText(((LangBase)editor.getAttribute("langbase")).getString("HYPERLINK"));
                    c = new java.awt.GridBagConstraints();
                    c.fill = java.awt.GridBagConstraints.VERTICAL;
                    c.anchor = java.awt.GridBagConstraints.NORTHWEST;
                    c.insets = new java.awt.Insets(5, 0, 0, 5);
                    editor.colorsPanel.add(editor.linkColorLabel, c);

                    editor.linkColorButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
                    editor.linkColorButton.addKeyListener(
                    		new ColorKeyListener(this, (ColorButton)editor.linkColorButton, "pageproplinkcolor"));
                    editor.linkColorButton.addMouseListener(
                    		new ColorMouseListener(this, (ColorButton)editor.linkColorButton, "pageproplinkcolor"));
                    c = new java.awt.GridBagConstraints();
                    c.gridwidth = java.awt.GridBagConstraints.REMAINDER;
                    c.anchor = java.awt.GridBagConstraints.NORTHWEST;
                    c.weightx = 1.0d;
                    c.insets = new java.awt.Insets(5, 0, 0, 0);
                    editor.colorsPanel.add(editor.linkColorButton, c);

                    editor.bgColorLabel.setText(((LangBase)editor.getAttribute("langbase")).getString("BACKGROUND"));
                    c = new java.awt.GridBagConstraints();
                    c.fill = java.awt.GridBagConstraints.VERTICAL;
                    c.anchor = java.awt.GridBagConstraints.NORTHWEST;
                    c.insets = new java.awt.Insets(5, 5, 0, 5);
                    editor.colorsPanel.add(editor.bgColorLabel, c);

                    editor.bgColorButton.setIconTextGap(0);
                    editor.bgColorButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
                    editor.bgColorButton.addKeyListener(
                    		new ColorKeyListener(this, (ColorButton)editor.bgColorButton, "pagepropbgcolor"));
                    editor.bgColorButton.addMouseListener(
                    		new ColorMouseListener(this, (ColorButton)editor.bgColorButton, "pagepropbgcolor"));
                    c = new java.awt.GridBagConstraints();
                    c.anchor = java.awt.GridBagConstraints.NORTHWEST;
                    c.insets = new java.awt.Insets(5, 0, 0, 10);
                    editor.colorsPanel.add(editor.bgColorButton, c);

                    editor.visitedLinkLabel.setText(((LangBase)editor.getAttribute("langbase")).getString("VISITED_LINK"));
                    c = new java.awt.GridBagConstraints();
                    c.fill = java.awt.GridBagConstraints.VERTICAL;
                    c.anchor = java.awt.GridBagConstraints.NORTHWEST;
                    c.insets = new java.awt.Insets(5, 0, 0, 5);
                    editor.colorsPanel.add(editor.visitedLinkLabel, c);

                    editor.visitedLinkButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
                    editor.visitedLinkButton.addKeyListener(
                    		new ColorKeyListener(this, (ColorButton)editor.visitedLinkButton, "pagepropvisitcolor"));
                    editor.visitedLinkButton.addMouseListener(
                    		new ColorMouseListener(this, (ColorButton)editor.visitedLinkButton, "pagepropvisitcolor"));
                    c = new java.awt.GridBagConstraints();
                    c.gridwidth = java.awt.GridBagConstraints.REMAINDER;
                    c.anchor = java.awt.GridBagConstraints.NORTHWEST;
                    c.weightx = 1.0d;
                    c.insets = new java.awt.Insets(5, 0, 0, 0);
                    editor.colorsPanel.add(editor.visitedLinkButton, c);

                    // Two empty spacer cells fill the first two columns of the third row, so the
                    // active link label and button line up under the link and visited columns.
                    c  = new java.awt.GridBagConstraints();
                    editor.colorsPanel.add(editor.spacerLabel1, c);

                    c = new java.awt.GridBagConstraints();
                    editor.colorsPanel.add(editor.spacerLabel2, c);

                    editor.activeLinkLabel.setText(((LangBase)editor.getAttribute("langbase")).getString("ACTIVE_LINK"));
                    c = new java.awt.GridBagConstraints();
                    c.fill = java.awt.GridBagConstraints.VERTICAL;
                    c.anchor = java.awt.GridBagConstraints.NORTHWEST;
                    c.insets = new java.awt.Insets(5, 0, 0, 0);
                    editor.colorsPanel.add(editor.activeLinkLabel, c);

                    editor.activeLinkButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
                    editor.activeLinkButton.addKeyListener(
                    		new ColorKeyListener(this, (ColorButton)editor.activeLinkButton, "pagepropactivecolor"));
                    editor.activeLinkButton.addMouseListener(
                    		new ColorMouseListener(this, (ColorButton)editor.activeLinkButton, "pagepropactivecolor"));
                    c = new java.awt.GridBagConstraints();
                    c.gridwidth = java.awt.GridBagConstraints.REMAINDER;
                    c.anchor = java.awt.GridBagConstraints.NORTHWEST;
                    c.weightx = 1.0d;
                    c.insets = new java.awt.Insets(5, 0, 0, 0);
                    editor.colorsPanel.add(editor.activeLinkButton, c);

                    c = new java.awt.GridBagConstraints();
                    c.weighty = 1.0d;
                    editor.colorsPanel.add(editor.colorsFiller, c);

                    // Second tab, index 1 (ONE).
                    editor.tabbedPane.addTab(((LangBase)editor.getAttribute("langbase")).getString("PP_COLORS"), editor.colorsPanel);

                    // background panel

                    editor.backgroundPanel.setLayout(new java.awt.GridBagLayout());

                    // Background row: source label and image URL field, then a browse button
                    // chosen by what the application offers.
                    JLabel jLabel14 = new JLabel(((LangBase)editor.getAttribute("langbase")).getString("SOURCE"));
                    c = new java.awt.GridBagConstraints();
                    c.fill = java.awt.GridBagConstraints.VERTICAL;
                    c.anchor = java.awt.GridBagConstraints.NORTHWEST;
                    c.insets = new java.awt.Insets(0, 5, 0, 5);
                    editor.backgroundPanel.add(jLabel14, c);

                    editor.bgImageField.setColumns(15);
                    editor.bgImageField.addKeyListener(keyListener);
                    c = new java.awt.GridBagConstraints();
                    c.fill = c.VERTICAL;
                    c.anchor = java.awt.GridBagConstraints.NORTHWEST;
                    c.insets = new java.awt.Insets(5, 5, 0, 5);
                    editor.backgroundPanel.add(editor.bgImageField, c);

                    // true when the file system cannot be browsed
                    boolean IMAGE = false;
                    // With file-system browsing enabled the file chooser button ends the first
                    // row; otherwise the repository button takes that place if an image repository
                    // exists, and if neither applies no browse button is added.
                    if (((EditorApplication)editor.getAttribute("application")).isFileSystemEnabled()) {
                        editor.browseFsButton = new JButton(((LangBase)editor.getAttribute("langbase")).getString("BROWSE_FS"));
                        editor.browseFsButton.addActionListener(
                        		new BrowseFsListener(this));
                        c = new java.awt.GridBagConstraints();
                        c.gridwidth = java.awt.GridBagConstraints.REMAINDER;
                        c.anchor = java.awt.GridBagConstraints.NORTHWEST;
                        c.insets = new java.awt.Insets(5, 0, 0, 5);
                        editor.backgroundPanel.add(editor.browseFsButton, c);
                    } else {
                        IMAGE = true;
                        if (((EditorApplication)editor.getAttribute("application")).getRepository("IMAGE") != null) {
                            editor.browseImageButton = new JButton(((LangBase)editor.getAttribute("langbase")).getString("BROWSE_IR"));
                            editor.browseImageButton.addActionListener(
                            		new BrowseImageListener(this));
                            c = new java.awt.GridBagConstraints();
                            c.gridwidth = java.awt.GridBagConstraints.REMAINDER;
                            c.anchor = java.awt.GridBagConstraints.NORTHWEST;
                            c.insets = new java.awt.Insets(5, 0, 0, 5);
                            editor.backgroundPanel.add(editor.browseImageButton, c);
                        }
                    }
                    
                    editor.watermarkCheckBox.setText(((LangBase)editor.getAttribute("langbase")).getString("DISPLAY_WATERMARK"));
                    editor.watermarkCheckBox.addKeyListener(keyListener);
                    // With the file chooser shown and an image repository present, the checkbox
                    // spans two columns so a second, repository browse button follows it on the
                    // same row; otherwise it ends its row. For example, file system enabled plus a
                    // repository gives the checkbox and a BROWSE_IR button, while file system
                    // disabled puts the repository button on the first row instead.
                    c = new java.awt.GridBagConstraints();
                    if ((!IMAGE) && (((EditorApplication)editor.getAttribute("application")).getRepository("IMAGE") != null)) {
	                    c.gridwidth = 2;
	                    c.fill = java.awt.GridBagConstraints.VERTICAL;                }
	                else
	                {
	                    c.gridwidth = java.awt.GridBagConstraints.REMAINDER;
	                    c.weightx = 1.0d;
	                }
                    c.anchor = java.awt.GridBagConstraints.NORTHWEST;
                    c.insets = new java.awt.Insets(0, 5, 0, 0);                
                    editor.backgroundPanel.add(editor.watermarkCheckBox, c);                	
 	
                    // The second browse button appears only in that combined case;
                    // BackgroundBrowseImageListener calls the same onBrowseImage handler.
                    if ((!IMAGE) && (((EditorApplication)editor.getAttribute("application")).getRepository("IMAGE") != null)) {
                        editor.browseImageButton = new JButton(((LangBase)editor.getAttribute("langbase")).getString("BROWSE_IR"));
                        editor.browseImageButton.addActionListener(
                        		new BackgroundBrowseImageListener(this));
                        c = new java.awt.GridBagConstraints();
                        c.insets = new java.awt.Insets(5, 0, 0, 5);
                        c.gridwidth = c.REMAINDER;
                        c.anchor = java.awt.GridBagConstraints.NORTHWEST;
                        c.weightx = 1.0d;
                        editor.backgroundPanel.add(editor.browseImageButton, c);
                    }


                    c = new java.awt.GridBagConstraints();
                    c.weighty = 1.0d;
                    editor.backgroundPanel.add(editor.backgroundFiller, c);

                    // Third tab, index 2 (TWO).
                    editor.tabbedPane.addTab(((LangBase)editor.getAttribute("langbase")).getString("BACKGROUND"), editor.backgroundPanel);
                    
                	  // Check for locked tabs
                    HashSet constraintsSet = new HashSet();

                    // Each locked tab is disabled and selection moves off it: locking general
                    // selects colors, locking colors selects background, and locking background
                    // selects colors only if colors is enabled and general is not, else general.
                    // Example: general and background locked leaves colors selected; only
                    // background locked selects general; colors and background locked ends on
                    // general.
                    if (editor.application.hasConstraint("general")) {
                    	editor.tabbedPane.setEnabledAt(editor.ZERO, false);
                    	editor.tabbedPane.setSelectedIndex(editor.ONE);
                		constraintsSet.add("general");
                    }
                    
                    if (editor.application.hasConstraint("colors")) {
                    	editor.tabbedPane.setEnabledAt(editor.ONE, false);
                    	editor.tabbedPane.setSelectedIndex(editor.TWO);
            			constraintsSet.add("colors");
                    }
                    
                    if (editor.application.hasConstraint("background")) {
                    	editor.tabbedPane.setEnabledAt(editor.TWO, false);
                    	if ((editor.tabbedPane.isEnabledAt(editor.ONE)) && !(editor.tabbedPane.isEnabledAt(editor.ZERO))) 
                    		editor.tabbedPane.setSelectedIndex(editor.ONE);
                    	else
                    		editor.tabbedPane.setSelectedIndex(editor.ZERO);
                		constraintsSet.add("background");
                    }

                    // With all three tabs locked, selection ends on the disabled general tab, so
                    // its widgets are disabled and the target button loses its listeners, which
                    // stops the popup menu and Enter handling there.
                    if (constraintsSet.size() == 3) {
                    	Component components[] = editor.generalPanel.getComponents();                    	
                    	for (int i=0;i<components.length;i++)
                    		components[i].setEnabled(false);
                    	editor.targetLinkButton.removeKeyListener(keyListener);
                    	editor.targetLinkButton.removeMouseListener(targetMouseListener);
                    }

                    getContentPane().add(editor.tabbedPane, BorderLayout.CENTER);

                    // Sizes the dialog to the built content, after which it is fixed in size.
                    pack();
                    setResizable(false);
                }

                /**
                 * Binds Escape, anywhere in the focused window, to CloseDialogAction, which
                 * disposes without confirming.
                 */
                protected JRootPane createRootPane() {
                    KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,     0);
                    JRootPane rootPane = new JRootPane();
                    rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, "dispose");
                    rootPane.getActionMap().put("dispose", new CloseDialogAction(this));
                    return rootPane;
                }

                /**
                 * Sets confirmed before saving and disposing, so showDialog sees true once the
                 * modal call returns.
                 */
                final void onOk(java.awt.event.ActionEvent evt) {
                    confirmed = true;
                    editor.saveAttributes();
                    dispose();
                }

                /**
                 * Disposes without saving; confirmed stays false.
                 */
                final void onCancel(java.awt.event.ActionEvent evt) {
                    dispose();
                }
            
                /**
                 * Opens the application's file chooser at the last saved path. On approval the
                 * image field receives the URL the application derives from the file, and the
                 * file's path is kept for showDialog to persist; since that path names a file,
                 * JFileChooser starts in its parent directory next time.
                 */
                final void onBrowseFs(ActionEvent e) {
                    JFileChooser fs = ((EditorApplication)editor.getAttribute("application")).getFileChooser();
                        String lastPath = ((EditorApplication)editor.getAttribute("application")).getSettings().getProperty("pagepropbrowsefs");
                        if (lastPath != null) {
                            fs.setCurrentDirectory(new File(lastPath));
                        }
                    if ( fs.showOpenDialog(PagePropertiesDialog.this) == JFileChooser.APPROVE_OPTION ) {
                        // The field gets the application's URL form of the file, while
                        // browseDirectory keeps the plain path.
                        editor.bgImageField.setText(((EditorApplication)editor.getAttribute("application")).getUrl(fs.getSelectedFile()));
                        editor.browseDirectory = fs.getSelectedFile().toString();
                    }
                }
            
                /**
                 * Shows the image repository dialog centred on this one; a non-empty resolved URL
                 * replaces the image field, and an empty one leaves it unchanged.
                 */
                final void onBrowseImage(ActionEvent e) {
                    RepositoryDialog repositoryDialog = new RepositoryDialog(
                    		"IMAGE", 
		                    (EditorApplication)editor.getAttribute("application"),
	                    	(LangBase)editor.getAttribute("langbase"),
	                        PagePropertiesDialog.this,
	                        ((LangBase)editor.getAttribute("langbase")).getString("BROWSE_IR"),
	                        true,
	                        true);
                    // Kept hidden until it is centred on this dialog, then shown.
                    repositoryDialog.setVisible(false);
                    CustomDialogUtil.centerOnComponent(PagePropertiesDialog.this, repositoryDialog);
                    repositoryDialog.setVisible(true);
                    if (!repositoryDialog.resolveUrl().equals("")) {
                    	editor.bgImageField.setText(repositoryDialog.resolveUrl());
                    }
                }

                /**
                 * Opens targetMenu just below the target button: on mouse press on every OS name
                 * not starting with Linux, on click when it does; for a given OS name only one of
                 * the two handlers acts.
                 */
                static class TargetMenuMouseListener extends MouseAdapter {
        		    	
    		    	String osName;
    		    	
    		    	private final PagePropertiesDialog dialog;
    		    	
	    		    /**
	    		     * os.name is read once; if the security manager refuses, the empty name
	    		     * selects the on-press behaviour.
	    		     */
	    		    public TargetMenuMouseListener(PagePropertiesDialog dialog) {
	    		    		this.dialog = dialog;
	    		            osName = "";
	    		            try {
	    		                osName = System.getProperty("os.name");
	    		            } catch (SecurityException se) {}    		            
	    		    }
    		        
	    		    public void mousePressed(MouseEvent event) {
	    		        if (!osName.startsWith("Linux")) {
	    		            Object obj = event.getSource();
	    		            if (obj == dialog.editor.targetLinkButton) {
	    		                // The menu is placed at x 0 and y equal to the button height,
	    		                // relative to the button, so its top edge meets the button's
	    		                // bottom.
	    		                dialog.editor.targetMenu.show(event.getComponent(), 0, event.getComponent().getSize().height);
	    		            }
	    		        }
	    		    }
    		    
	    		    public void mouseClicked(MouseEvent event) {
	    		        if (osName.startsWith("Linux")) {
	    		            Object obj = event.getSource();
	    		            if (obj == dialog.editor.targetLinkButton) {
	    		                dialog.editor.targetMenu.show(event.getComponent(), 0, event.getComponent().getSize().height);
	    		            }
	    		        }
	    		    }
    		    }


        		/**
        		 * Opens a color chooser from the keyboard when Enter or Space is pressed on a
        		 * color button, and copies a confirmed color back to the button.
        		 */
        		protected static class ColorKeyListener extends KeyAdapter {
        		
    				ColorButton colorButton;
    				Color whiteColor = new Color(16777215);
    				String savedString = null;
    				Object savedValue = null;
    				String pendingString = null;
    				Point popupLocation = new Point();
    				String colorKey;

				    ColorChooser colorDialogBean;    		    						      		
    		      
    		        private final PagePropertiesDialog dialog;

    		        public ColorKeyListener(PagePropertiesDialog dialog, ColorButton colorButton, String colorKey) {
    		        	this.dialog = dialog;
	                	this.colorButton = colorButton;
	                	this.colorKey = colorKey;
                	}
                      		
                	/**
                	 * Creates the chooser on first use and registers it on the editor under the
                	 * field matching colorKey, so showDialog can save its custom colors. The mouse
                	 * listener for the same button creates its own chooser, so the editor field
                	 * holds whichever was created last.
                	 */
                	private void initColorChooser() {
                		// The cast assumes the application's color chooser factory returns
                		// ColorChooser beans.
                		colorDialogBean = (ColorChooser) dialog.editor.application.getColorChooserFactory().createBean((Hashtable) null);
                		
	                	if (colorKey.equals("pageproptextcolor"))
	                		dialog.editor.textColorBean = colorDialogBean;
	                	else if (colorKey.equals("pagepropbgcolor"))
	                		dialog.editor.bgColorBean = colorDialogBean;
	                	else if (colorKey.equals("pageproplinkcolor"))
	                		dialog.editor.linkColorBean = colorDialogBean;
	                	else if (colorKey.equals("pagepropvisitcolor"))
	                		dialog.editor.visitedColorBean = colorDialogBean;
	                	else if (colorKey.equals("pagepropactivecolor"))
	                		dialog.editor.activeColorBean = colorDialogBean;
                	}
            		      		 
    			  	public void keyPressed(KeyEvent keyEvent) {
	                	// Only Enter and Space open the chooser; DialogKeyListener is not
	                	// registered on color buttons, so Enter here does not confirm the dialog.
	                	if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER || keyEvent.getKeyCode() == KeyEvent.VK_SPACE) {
	                	      colorButton.mouseExited(null);
	                	      // The popup is anchored at the button's bottom-left corner on
	                	      // screen: a button at screen (300, 200) with height 24 opens it at
	                	      // (300, 224).
	                	      popupLocation.x = colorButton.getLocationOnScreen().x;
				              popupLocation.y = colorButton.getLocationOnScreen().y + colorButton.getSize().height;
			                  Object popupColor = colorButton.getColor();
			                  // An unset button opens the chooser on the application's default
			                  // color.
			                  if (popupColor == null) {
			                    popupColor = dialog.editor.application.getColorSettings().getDefaultColor();
			                  }

			                  if (colorDialogBean == null) {
			                      initColorChooser();
			                  }
			                  
			    			  // Attributes are reapplied on every opening, so the chooser sees the
			    			  // current application color lists and the button's current color.
			    			  colorDialogBean.setAttribute("location", popupLocation);
			    			  colorDialogBean.setAttribute("standardcolors", dialog.editor.application.getStandardColors());
			    			  colorDialogBean.setAttribute("customcolors", dialog.editor.application.getCustomColors());
			    			  colorDialogBean.setAttribute("automaticcolorenabled", Boolean.TRUE);
			    			  colorDialogBean.setAttribute("customcolorsonly", dialog.editor.application.isCustomColorsOnly() ? Boolean.TRUE : Boolean.FALSE);
			    			  colorDialogBean.setAttribute("color", popupColor);
			    			  colorDialogBean.setPropertyKey(colorKey);
			    			  // Only a confirmed chooser updates the button, and a null chosen
			    			  // color is passed on as null.
			    			  if ((colorDialogBean != null) && colorDialogBean.showDialog()) 
			    			  {
			 				  		Object value = colorDialogBean.getAttribute("color");
			    					colorButton.setColor(value == null ? (Color)null : (Color)value);				
			    			  }
			    			  	// Custom colors go back to the application whenever it allows
			    			  	// editing them, whether or not the chooser was confirmed, so later
			    			  	// choosers start from the updated list.
			    			  	if (!dialog.editor.application.isCustomColorsOnly()) {
			    			  		dialog.editor.application.setCustomColors((Vector)colorDialogBean.getAttribute("customcolors"));
			    			  	}

	                	}
    				}           
				}

    		    /**
    		     * Mouse counterpart of ColorKeyListener: it opens on mouse release instead of a
    		     * key press, with the same positioning, defaults and write-back.
    		     */
    		    static class ColorMouseListener extends MouseAdapter {
    		    	
    				ColorButton colorButton;
    				Color whiteColor = new Color(16777215);
    				String savedString = null;
    				Object savedValue = null;
    				String pendingString = null;
    				Point popupLocation = new Point();
    				String colorKey;

				    CustomBean colorChooserBean;
				    
    		        private final PagePropertiesDialog dialog;
 
    		        public ColorMouseListener(PagePropertiesDialog dialog, ColorButton colorButton, String colorKey) {
    		        	this.dialog = dialog;
	                	this.colorButton = colorButton;
	                	this.colorKey = colorKey;
                	}
                	
                	/**
                	 * Same lazy registration as the key listener; this bean is held as a plain
                	 * CustomBean and cast to ColorChooser only to set its property key.
                	 */
                	private void initColorChooser() {
                		colorChooserBean = dialog.editor.application.getColorChooserFactory().createBean((Hashtable) null);
	                	if (colorKey.equals("pageproptextcolor"))
	                		dialog.editor.textColorBean = colorChooserBean;
	                	else if (colorKey.equals("pagepropbgcolor"))
	                		dialog.editor.bgColorBean = colorChooserBean;
	                	else if (colorKey.equals("pageproplinkcolor"))
	                		dialog.editor.linkColorBean = colorChooserBean;
	                	else if (colorKey.equals("pagepropvisitcolor"))
	                		dialog.editor.visitedColorBean = colorChooserBean;
	                	else if (colorKey.equals("pagepropactivecolor"))
	                		dialog.editor.activeColorBean = colorChooserBean;
                	}
    		      
                	/**
                	 * Fires on release of any mouse button, and the popup lands directly under the
                	 * color button whatever the pointer position.
                	 */
                	public void mouseReleased(MouseEvent mouseEvent) {
    					colorButton.mouseExited(null);
    					popupLocation.x = colorButton.getLocationOnScreen().x;
						popupLocation.y = colorButton.getLocationOnScreen().y + colorButton.getSize().height;
						Object popupColor = colorButton.getColor();
						if (popupColor == null) {
			    			popupColor = dialog.editor.application.getColorSettings().getDefaultColor();
						}
	    				
						if (colorChooserBean == null) {
			                 initColorChooser();
			            }
			                  
						colorChooserBean.setAttribute("location", popupLocation);
						colorChooserBean.setAttribute("standardcolors", dialog.editor.application.getStandardColors());
   						colorChooserBean.setAttribute("customcolors", dialog.editor.application.getCustomColors());
						colorChooserBean.setAttribute("automaticcolorenabled", Boolean.TRUE);
						colorChooserBean.setAttribute("customcolorsonly", dialog.editor.application.isCustomColorsOnly() ? Boolean.TRUE : Boolean.FALSE);
		    			colorChooserBean.setAttribute("color", popupColor);
						((ColorChooser)colorChooserBean).setPropertyKey(colorKey);
	    				if ((colorChooserBean != null) && colorChooserBean.showDialog()) 
	    				{
	 				  		Object value = colorChooserBean.getAttribute("color");
	    					colorButton.setColor(value == null ? (Color)null : (Color)value);				
	    				}
						if (!dialog.editor.application.isCustomColorsOnly()) {
					  		dialog.editor.application.setCustomColors((Vector)colorChooserBean.getAttribute("customcolors"));
					  	}
    				}
    		    }


                /**
                 * Keyboard confirmation for the text fields, checkbox, tabs, target button and
                 * OK/Cancel: Enter confirms and saves unless pressed on Cancel, and Escape
                 * cancels. Example: Enter typed in the title field saves the values of all tabs
                 * and closes the dialog.
                 */
                static class DialogKeyListener extends KeyAdapter {
                	private final PagePropertiesDialog dialog;
                	
                	DialogKeyListener(PagePropertiesDialog dialog) {
                		this.dialog = dialog;
                	}
                	
	                public void keyPressed(KeyEvent keyEvent) {
	                	if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
			                // Enter on Cancel counts as cancel; on OK or any other listened
			                // component it counts as confirmation.
			                if (!keyEvent.getSource().equals(dialog.editor.cancelButton)) {
			               		dialog.confirmed = true;
			               		dialog.editor.saveAttributes();
			               	}
			               else
			               	{
			               		dialog.confirmed = false;
			               	}
			               	dialog.dispose();
	                	} else if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE) {
	                		// Escape is also bound in the root pane; either path disposes with
	                		// confirmed false.
	                		dialog.confirmed = false;
	                		dialog.dispose();
	                	}
	                }
				}
        }
}
