/*
 * Runs the modal "Page Properties" dialog for a page: it takes the current page settings from the
 * bean's attributes, shows them in three tabs (General, Colors, Background), and on acceptance
 * writes the edited values back as attributes. showDialog reads the context objects, builds the
 * dialog (the constructor lays out every widget), fills the widgets with loadValues, and blocks on
 * the modal dialog. OK, or Enter in most fields, calls saveValues and sets the dialog's accepted
 * flag. After the dialog closes, showDialog stores the last browsed file and the state of any
 * colour chooser that was opened as preferences. The colour buttons open a shared colour chooser
 * bean, and a popup menu fills in the link target.
 */
package com.dallator.eop.bean.dialog;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.attribute.ColorButton;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.editor.ColorScheme;
import com.dallator.eop.editor.util.ImageLoader;
import com.dallator.eop.editor.util.LangBase;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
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

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * The "Page Properties" dialog bean to handle the
 * "Page Properties" action command.
 */


public class PagePropertiesBean extends CustomBean {

   // last file chosen in the file system browser
    private String browseDirectory = null;

   // reference tabs as constants
    final int tabIndex0 = 0;
    final int tabIndex1 = 1;
    final int tabIndex2 = 2;
    final int tabIndex3 = 3;
    final int tabIndex4 = 4;
    
   // color dialogs created for the color buttons
    CustomBean textColorProps = null;
    CustomBean bgColorProps = null;
    CustomBean activeColorProps = null;
    CustomBean visitedColorProps = null;
    CustomBean linkColorProps = null;


   /**
    * Context taken from the bean's attributes at the start of every showDialog call. buildLayout
    * reads application and bean, and the colour listeners read application, so these must be
    * assigned before the dialog is constructed.
    */
   EditorBean bean;
   ColorScheme windowSettings;
   Hashtable attributes;
   EditorSettings application;

    /**
     * Show page property dialog
     */
    @Override
    public boolean showDialog() {
        // The order matters here: the context fields are set first, the dialog (and so every
        // widget) is built next, and loadValues runs last because it writes into widgets that
        // buildLayout creates.
        Frame frame = (Frame)getAttribute("frame");
        bean = (EditorBean)getAttribute("bean");
        windowSettings = (ColorScheme)getAttribute("windowsetting");
        attributes = (Hashtable)getAttribute("attributes");
        application = (EditorSettings)getAttribute("application");

        // The dialog is modal, and its constructor calls buildLayout, which passes application to
        // each ColorButton and uses bean to load the target-link icon.
        PagePropsDialog dialog = new PagePropsDialog(frame, ((LangBase)getAttribute("langbase")).getString("PAGEPROPERTIES"), true);

        // Builds the popup before any widget events can fire, because TargetLinkMouseListener
        // shows targetLinkMenu and does not check it for null.
        createTargetLinkMenu();

        loadValues();

        CustomDialogUtil.centerOnComponent(frame, dialog);
        // Because the dialog is modal, setVisible blocks here until one of the handlers calls
        // dispose(). By then accepted has been set to true, or it has stayed false.
        dialog.setVisible(true);

        // code if accepted
        if (dialog.accepted) {
            // Preferences are written only when the dialog was accepted. browseDirectory is set
            // only by a successful file-system pick, so the "pagepropbrowsefs" key is left
            // untouched when the user never browsed.
            try {
                if (browseDirectory != null) {
                    application.getPreferences().setProperty("pagepropbrowsefs",
                                        browseDirectory
                                       );
                }
                // Each colour field stays null until its button opens a colour chooser. A chooser
                // that was opened but never produced selectedColors is also skipped, so only
                // colours the user actually worked with are saved under their per-button key.
                if (textColorProps != null && ((ColorChooserBean)textColorProps).selectedColors != null) {
                    application.getPreferences().setProperty("pageproptextcolor",
                                        ((ColorChooserBean)textColorProps).getSelectedColorsString()
                                       );
                }
                if (bgColorProps != null && ((ColorChooserBean)bgColorProps).selectedColors != null) {
                    application.getPreferences().setProperty("pagepropbgcolor",
                                        ((ColorChooserBean)bgColorProps).getSelectedColorsString()
                                       );
                }
                if (linkColorProps != null && ((ColorChooserBean)linkColorProps).selectedColors != null) {
                    application.getPreferences().setProperty("pageproplinkcolor",
                                        ((ColorChooserBean)linkColorProps).getSelectedColorsString()
                                       );
                }
                if (visitedColorProps != null && ((ColorChooserBean)visitedColorProps).selectedColors != null) {
                    application.getPreferences().setProperty("pagepropvisitcolor",
                                        ((ColorChooserBean)visitedColorProps).getSelectedColorsString()
                                       );
                }
                if (activeColorProps != null && ((ColorChooserBean)activeColorProps).selectedColors != null) {
                    application.getPreferences().setProperty("pagepropactivecolor",
                                        ((ColorChooserBean)activeColorProps).getSelectedColorsString()
                                       );
                }
                // Applies the preference changes in one call after all keys are set. Any exception
                // from these preference writes is swallowed, so a failure here still returns
                // accepted.
                application.applyCurrentPreferences();
            }
            catch (Exception ex) {
            }
        }

        // Tells the caller whether saveValues ran, and so whether the attributes now hold the
        // edited page settings.
        return(dialog.accepted);
    }




    // create Menu to select a target link
     JPopupMenu targetLinkMenu;
     /**
      * Builds the four fixed target choices. Each item writes its literal keyword into
      * targetField, and only the menu labels come from LangBase. The listeners read targetField
      * when an item is chosen, so targetField needs to exist only by then.
      */
     private void createTargetLinkMenu() {
         targetLinkMenu = new JPopupMenu("Target link");
         JMenuItem jmi = new JMenuItem(((LangBase)getAttribute("langbase")).getString("_SELF"));
         jmi.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent event) {
                 targetField.setText("_self");
            }});
         targetLinkMenu.add(jmi);
         jmi = new JMenuItem(((LangBase)getAttribute("langbase")).getString("_TOP"));
         jmi.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent event) {
                 targetField.setText("_top");
            }});
         targetLinkMenu.add(jmi);
         jmi = new JMenuItem(((LangBase)getAttribute("langbase")).getString("_BLANK"));
         jmi.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent event) {
                 targetField.setText("_blank");
            }});
         targetLinkMenu.add(jmi);
         jmi = new JMenuItem(((LangBase)getAttribute("langbase")).getString("_PARENT"));
         jmi.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent event) {
                 targetField.setText("_parent");
            }});
         targetLinkMenu.add(jmi);
     }



    /**
     * Copies page attributes into the widgets. A null attribute leaves the widget at its empty or
     * default state. Each value must already have the cast type (String, Color, Boolean),
     * otherwise the cast throws a ClassCastException. The colour buttons are cast to ColorButton
     * because they are declared as JButton.
     */
    private void loadValues() {
        String val = (String)getAttribute("title");
        if (val != null) {
            titleField.setText(val);
        }
        val = (String)getAttribute("basehref");
        if (val != null) {
            baseHrefField.setText(val);
        }
        val = (String)getAttribute("basetarget");
        if (val != null) {
            targetField.setText(val);
        }
        Color color  = (Color)getAttribute("textcolor");
        if (color != null) {
            ((ColorButton)textColorButton).setColor(color);
        }

        color  = (Color)getAttribute("bgcolor");
        if (color != null) {
            ((ColorButton)bgColorButton).setColor(color);
        }

        color  = (Color)getAttribute("linkcolor");
        if (color != null) {
            ((ColorButton)linkColorButton).setColor(color);
        }

        color  = (Color)getAttribute("alinkcolor");
        if (color != null) {
            ((ColorButton)alinkColorButton).setColor(color);
        }

        color  = (Color)getAttribute("vlinkcolor");
        if (color != null) {
            ((ColorButton)vlinkColorButton).setColor(color);
        }

        val = (String)getAttribute("bgimageurl");
        if (val != null) {
            bgImageField.setText(val);
        }

        Boolean flag  = (Boolean)getAttribute("watermark");
        if (flag != null) {
            watermarkCheckBox.setSelected(flag.booleanValue());
        }
    }



    /**
     * Writes the widget contents back as attributes, and always sets every key. A key whose value
     * is absent or blank is set to null rather than left at its old value, so clearing a field
     * removes the setting.
     */
    private void saveValues() {
        String val = titleField.getText();
        // The trim is used only for the test. A value such as " main " is stored with its spaces,
        // while "   " counts as empty and stores null.
        if (val != null && val.trim().length() > 0) {
            setAttribute("title", val);
        }
        else {
            setAttribute("title", null);
        }

        val = baseHrefField.getText();
        if (val != null && val.trim().length() > 0) {
            setAttribute("basehref", val);
        }
        else {
            setAttribute("basehref", null);
        }

        val = targetField.getText();
        if (val != null && val.trim().length() > 0) {
            setAttribute("basetarget", val);
        }
        else {
            setAttribute("basetarget", null);
        }

        // getColor returns an Object, so only real Color instances are stored. A null, or any
        // other value the button holds, clears the attribute.
        Object color = ((ColorButton)textColorButton).getColor();
        if (color instanceof Color) {
            setAttribute("textcolor", color);
        }
        else {
            setAttribute("textcolor", null);
        }

        color = ((ColorButton)bgColorButton).getColor();
        if (color instanceof Color) {
            setAttribute("bgcolor", color);
        }
        else {
            setAttribute("bgcolor", null);
        }

        color = ((ColorButton)linkColorButton).getColor();
        if (color instanceof Color) {
            setAttribute("linkcolor", color);
        }
        else {
            setAttribute("linkcolor", null);
        }

        color = ((ColorButton)alinkColorButton).getColor();
        if (color instanceof Color) {
            setAttribute("alinkcolor", color);
        }
        else {
            setAttribute("alinkcolor", null);
        }

        color = ((ColorButton)vlinkColorButton).getColor();
        if (color instanceof Color) {
            setAttribute("vlinkcolor", color);
        }
        else {
            setAttribute("vlinkcolor", null);
        }

        val = bgImageField.getText();
        if (val != null && val.trim().length() > 0) {
            setAttribute("bgimageurl", val);
        }
        else {
            setAttribute("bgimageurl", null);
        }

        // An unchecked box stores null, not Boolean.FALSE, so readers of "watermark" see the
        // option either as true or as absent.
        if (watermarkCheckBox.isSelected()) {
            setAttribute("watermark", new Boolean(true));
        }
        else {
            setAttribute("watermark", null);
        }
    }



    /**
     * A non-static inner class, so its getAttribute calls and the fields it assigns in buildLayout
     * belong to the enclosing bean. The listener classes nested inside it set its accepted flag
     * and dispose it.
     */
    public class PagePropsDialog extends JDialog {

        /**
         * Read by showDialog once the modal dialog returns. Only onOk and the Enter branch of
         * DialogKeyListener set it to true. Cancel, Escape and closing the window all leave it
         * false.
         */
        boolean accepted = false;

        // key listener for Enter and Escape
        DialogKeyListener keyHandler;
        MouseListener menuMouseListener;

        // ESC closes the window
        @Override
        protected JRootPane createRootPane() {
          // JDialog's constructor calls this while building the window, so the Escape binding
          // exists before buildLayout runs. It is bound with WHEN_IN_FOCUSED_WINDOW, so Escape
          // works whichever child has focus, and it only disposes, which keeps accepted false.
          JRootPane rootPane = new JRootPane();
          KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
          Action actionListener = new AbstractAction() {
            public void actionPerformed(ActionEvent actionEvent) {
              dispose();
            }
          };
          InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
          inputMap.put(stroke, "dispose");
          ActionMap actionMap = rootPane.getActionMap();
          actionMap.put("dispose", actionListener);
          return rootPane;
        }


        /**
         * The superclass call must come first because it creates the root pane. buildLayout then
         * creates and places every widget and packs the window.
         */
        public PagePropsDialog(Frame frame, String title, boolean modal) {
            super(frame, title, modal);
            buildLayout();
        }




       /** Method, consisting the dialog container
        * 
        */
        private void buildLayout() {

            // javax.swing.JPanel
            buttonPanel = new JPanel();

            // javax.swing.JButton
            okButton = new JButton();
            cancelButton = new JButton();

            // javax.swing.JTabbedPane
            tabbedPane = new JTabbedPane(); 

            // javax.swing.JPanel
            generalPanel = new JPanel();
            colorsPanel = new JPanel();
            backgroundPanel = new JPanel();

            // javax.swing.JTextField
            titleField = new JTextField();
            baseHrefField = new JTextField();
            targetField = new JTextField();
            bgImageField = new JTextField();

            // javax.swing.JCheckbox
            watermarkCheckBox = new JCheckBox();

            // javax.swing.JLabel
            titleLabel = new JLabel();
            baseLabel = new JLabel();
            targetLabel = new JLabel();
            textLabel = new JLabel();
            hyperlinkLabel = new JLabel();
            backgroundLabel = new JLabel();
            visitedLinkLabel = new JLabel();
            activeLinkLabel = new JLabel();

            // javax.swing.JLabel fillers
            generalFiller = new JLabel();
            colorsFiller = new JLabel();
            activeFiller = new JLabel();
            visitedFiller = new JLabel();
            backgroundFiller = new JLabel();

            // javax.swing.JButton
            targetLinkButton = new JButton();
            // Created as ColorButton but stored in JButton fields, which is why loadValues,
            // saveValues and the listeners cast them back.
            textColorButton = new ColorButton(application);
            bgColorButton = new ColorButton(application);
            linkColorButton = new ColorButton(application);
            alinkColorButton = new ColorButton(application);
            vlinkColorButton = new ColorButton(application);

            // java.awt.GridBagConstraints
            GridBagConstraints constraints;

            // key listener for Enter and Escape
            keyHandler = new DialogKeyListener();
            menuMouseListener = new TargetLinkMouseListener();

            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

            // The same DialogKeyListener goes on the tab pane, both buttons, the text fields, the
            // target button and the watermark box, so Enter in any of them commits the dialog. The
            // colour buttons get their own key listener instead, where Enter opens a chooser.
            tabbedPane.addKeyListener(keyHandler);

            buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

            // "OK" button
            okButton.setText((((LangBase)getAttribute("langbase")).getString("BTN_OK")));
            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    onOk(event);
                }
            });
            okButton.addKeyListener(keyHandler);
            buttonPanel.add(okButton);

            // "CANCEL" button
            cancelButton.setText(((LangBase)getAttribute("langbase")).getString("BTN_CANCEL"));
            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    onCancel(event);
                }
            });
            cancelButton.addKeyListener(keyHandler);
            buttonPanel.add(cancelButton);

            getContentPane().add(buttonPanel, java.awt.BorderLayout.SOUTH);
            ///////////////////////////////////////////////////////////////////////
            //    General Panel                                                  //
            ///////////////////////////////////////////////////////////////////////
            generalPanel.setLayout(new GridBagLayout());

            // javax.swing.JLabel - Title:
            titleLabel.setText(((LangBase)getAttribute("langbase")).getString("TITLE"));
            constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.VERTICAL;
            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.insets = new Insets(5, 5, 0, 5);
            generalPanel.add(titleLabel, constraints);

            // javax.swing.JTextField - Title
            titleField.setColumns(20);
            titleField.addKeyListener(keyHandler);
            constraints = new GridBagConstraints();
            // REMAINDER ends the GridBag row, so each label and the control that closes its row
            // form one line. For example, Title label plus title field is row one, and Base label
            // plus base field is row two.
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.weightx = 1.0;
            constraints.insets = new Insets(5, 0, 5, 0);
            generalPanel.add(titleField, constraints);

            // javax.swing.JLabel - Base:
            baseLabel.setText(((LangBase)getAttribute("langbase")).getString("BASE"));
            constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.VERTICAL;
            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.insets = new Insets(2, 5, 0, 5);
            generalPanel.add(baseLabel, constraints);

            // javax.swing.JTextField - base
            baseHrefField.setColumns(20);
            baseHrefField.addKeyListener(keyHandler);
            constraints = new GridBagConstraints();
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.insets = new Insets(0, 0, 5, 0);
            generalPanel.add(baseHrefField, constraints);

            // javax.swing.JLabel - Target:
            targetLabel.setText(((LangBase)getAttribute("langbase")).getString("TARGET"));
            constraints = new GridBagConstraints();
            constraints.insets = new Insets(2, 5, 0, 5);
            generalPanel.add(targetLabel, constraints);

            // javax.swing.JTextField - target
            targetField.setColumns(20);
            targetField.addKeyListener(keyHandler);
            constraints = new GridBagConstraints();
            constraints.insets = new Insets(0, 0, 0, 5);
            generalPanel.add(targetField, constraints);

           // javax.swing.JButton button for target menu
            Image targetImage = ImageLoader.loadImage(bean, "com/dallator/eop/bean/icons/target_link.gif", null);
            targetLinkButton.setIcon(new ImageIcon(targetImage));
            targetLinkButton.addKeyListener(keyHandler);
            targetLinkButton.addMouseListener(menuMouseListener);
            constraints = new GridBagConstraints();
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.weightx = 1.0;
            constraints.insets = new Insets(0, 0, 5, 0);
            generalPanel.add(targetLinkButton, constraints);


           // javax.swing.JLabel filler
            constraints = new GridBagConstraints();
            // Every tab ends with a filler whose weighty of 1.0 takes up the spare height, which
            // keeps the rows packed at the top of the panel.
            constraints.weighty = 1.0;
            generalPanel.add(generalFiller, constraints);

            tabbedPane.addTab(((LangBase)getAttribute("langbase")).getString("GENERAL"), null, generalPanel, null);

            ///////////////////////////////////////////////////////////////////////
            //    Colors Panel                                                   //
            ///////////////////////////////////////////////////////////////////////
            colorsPanel.setLayout(new GridBagLayout());

            // javax.swing.JLabel - Text
            textLabel.setText(((LangBase)getAttribute("langbase")).getString("TEXT"));
            constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.VERTICAL;
            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.insets = new Insets(5, 5, 0, 5);
            colorsPanel.add(textLabel, constraints);

            // color button - text color
            textColorButton.setIconTextGap(0);
            textColorButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
            textColorButton.addKeyListener(new ColorButtonKeyListener((ColorButton)textColorButton, "pageproptextcolor" ));
            textColorButton.addMouseListener(new ColorButtonMouseListener((ColorButton)textColorButton, "pageproptextcolor") );
            constraints = new GridBagConstraints();
            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.insets = new Insets(5, 0, 0, 20);
            colorsPanel.add(textColorButton, constraints);

            // javax.swing.JLabel - Hyperlink
            hyperlinkLabel.setText(((LangBase)getAttribute("langbase")).getString("HYPERLINK"));
            constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.VERTICAL;
            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.insets = new Insets(5, 0, 0, 5);
            colorsPanel.add(hyperlinkLabel, constraints);

            // color button - hyperlink color
            linkColorButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
            linkColorButton.addKeyListener(new ColorButtonKeyListener((ColorButton)linkColorButton, "pageproplinkcolor") );
            linkColorButton.addMouseListener(new ColorButtonMouseListener((ColorButton)linkColorButton, "pageproplinkcolor") );
            constraints = new GridBagConstraints();
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.weightx = 1.0;
            constraints.insets = new Insets(5, 0, 0, 0);
            colorsPanel.add(linkColorButton, constraints);

            // javax.swing.JLabel - Background
            backgroundLabel.setText(((LangBase)getAttribute("langbase")).getString("BACKGROUND"));
            constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.VERTICAL;
            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.insets = new Insets(5, 5, 0, 5);
            colorsPanel.add(backgroundLabel, constraints);

            // color button - background color
            bgColorButton.setIconTextGap(0);
            bgColorButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
            bgColorButton.addKeyListener(new ColorButtonKeyListener((ColorButton)bgColorButton, "pagepropbgcolor") );
            bgColorButton.addMouseListener(new ColorButtonMouseListener((ColorButton)bgColorButton, "pagepropbgcolor") );
            constraints = new GridBagConstraints();
            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.insets = new Insets(5, 0, 0, 10);
            colorsPanel.add(bgColorButton, constraints);

            // javax.swing.JLabel  - Visited Link
            visitedLinkLabel.setText(((LangBase)getAttribute("langbase")).getString("VISITED_LINK"));
            constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.VERTICAL;
            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.insets = new Insets(5, 0, 0, 5);
            colorsPanel.add(visitedLinkLabel, constraints);

            // color button - visited link color
            vlinkColorButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
            vlinkColorButton.addKeyListener(new ColorButtonKeyListener((ColorButton)vlinkColorButton, "pagepropvisitcolor") );
            vlinkColorButton.addMouseListener(new ColorButtonMouseListener((ColorButton)vlinkColorButton, "pagepropvisitcolor") );
            constraints = new GridBagConstraints();
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.weightx = 1.0;
            constraints.insets = new Insets(5, 0, 0, 0);
            colorsPanel.add(vlinkColorButton, constraints);

            // fillers for grid layout
            colorsPanel.add(visitedFiller, new GridBagConstraints());
            colorsPanel.add(activeFiller, new GridBagConstraints());

            // javax.swing.JLabel  - Active
            activeLinkLabel.setText(((LangBase)getAttribute("langbase")).getString("ACTIVE_LINK"));
            constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.VERTICAL;
            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.insets = new Insets(5, 0, 0, 0);
            colorsPanel.add(activeLinkLabel, constraints);

            // color button - active link color
            alinkColorButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
            alinkColorButton.addKeyListener(new ColorButtonKeyListener((ColorButton)alinkColorButton, "pagepropactivecolor") );
            alinkColorButton.addMouseListener(new ColorButtonMouseListener((ColorButton)alinkColorButton, "pagepropactivecolor") );
            constraints = new GridBagConstraints();
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.weightx = 1.0;
            constraints.insets = new Insets(5, 0, 0, 0);
            colorsPanel.add(alinkColorButton, constraints);

             // javax.swing.JLabel filler
            constraints = new GridBagConstraints();
            constraints.weighty = 1.0;
            colorsPanel.add(colorsFiller, constraints);

            tabbedPane.addTab(((LangBase)getAttribute("langbase")).getString("PP_COLORS"), colorsPanel);

            ///////////////////////////////////////////////////////////////////////
            //    Background Panel                                               //
            ///////////////////////////////////////////////////////////////////////
            backgroundPanel.setLayout(new GridBagLayout());

            // javax.swing.JLabel - Source
            JLabel sourceLabel = new JLabel(((LangBase)getAttribute("langbase")).getString("SOURCE"));
            constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.VERTICAL;
            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.insets = new Insets(0, 5, 0, 5);
            backgroundPanel.add(sourceLabel, constraints);

            // javax.swing.JTextField - Background image URL
            bgImageField.setColumns(15);
            bgImageField.addKeyListener(keyHandler);
            constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.VERTICAL;
            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.insets = new Insets(5, 5, 0, 5);
            backgroundPanel.add(bgImageField, constraints);

            // At most one browse button goes on the first Background row. The file-system button
            // is chosen when isPromptOnSave() is true, and otherwise the image-repository button
            // when an "IMAGE" node exists. isBFS records that the file-system button took the
            // row-ending slot.
            boolean isBFS = false;
            if (((EditorSettings)getAttribute("application")).isPromptOnSave()) {
                // browse filesystem for background
                browseFsButton = new JButton(((LangBase)getAttribute("langbase")).getString("BROWSE_FS"));
                browseFsButton.addActionListener(new ActionListener(){
                    public void actionPerformed(ActionEvent event) {
                        browseFs(event);
                    }});
                constraints = new GridBagConstraints();
                constraints.gridwidth = GridBagConstraints.REMAINDER;
                constraints.anchor = GridBagConstraints.NORTHWEST;
                constraints.insets = new Insets(5, 0, 0, 5);
                backgroundPanel.add(browseFsButton, constraints);
                isBFS = true;
            }
            else if (((EditorSettings)getAttribute("application")).getNode("IMAGE") != null) {
                // image repository - for background image
                browseImageButton = new JButton(((LangBase)getAttribute("langbase")).getString("BROWSE_IR"));
                browseImageButton.addActionListener(new ActionListener(){
                    public void actionPerformed(ActionEvent event) {
                        browseImage(event);
                    }});
                constraints = new GridBagConstraints();
                constraints.gridwidth = GridBagConstraints.REMAINDER;
                constraints.anchor = GridBagConstraints.NORTHWEST;
                constraints.insets = new Insets(5, 0, 0, 5);
                backgroundPanel.add(browseImageButton, constraints);
            }

            // javax.swing.JCheckBox - watermark
            watermarkCheckBox.setText(((LangBase)getAttribute("langbase")).getString("DISPLAY_WATERMARK"));
            watermarkCheckBox.addKeyListener(keyHandler);
            constraints = new GridBagConstraints();
            // When the file-system button is shown and an "IMAGE" node exists, the checkbox spans
            // two columns and the repository button follows it to end row two. Otherwise the
            // checkbox ends its own row. With neither button, it sits after the image field on row
            // one, because that field does not end the row.
            if (isBFS && ((EditorSettings)getAttribute("application")).getNode("IMAGE") != null) {
                constraints.gridwidth = 2;
                constraints.fill = GridBagConstraints.VERTICAL;
            }
            else {
                constraints.gridwidth = GridBagConstraints.REMAINDER;
                constraints.weightx = 1.0;
            }
            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.insets = new Insets(0, 5, 0, 0);
            backgroundPanel.add(watermarkCheckBox, constraints);

            // Repeats the test above, so the repository button is added only in the case where the
            // checkbox left it room on row two.
            if (isBFS && ((EditorSettings)getAttribute("application")).getNode("IMAGE") != null) {
                browseImageButton = new JButton(((LangBase)getAttribute("langbase")).getString("BROWSE_IR"));
                browseImageButton.addActionListener(new ActionListener(){
                    public void actionPerformed(ActionEvent event) {
                        browseImage(event);
                    }});
                constraints = new GridBagConstraints();
                constraints.insets = new Insets(5, 0, 0, 5);
                constraints.gridwidth = GridBagConstraints.REMAINDER;
                constraints.anchor = GridBagConstraints.NORTHWEST;
                constraints.weightx = 1.0;
                backgroundPanel.add(browseImageButton, constraints);
            }

            // javax.swing.JLabel filler
            constraints = new GridBagConstraints();
            constraints.weighty = 1.0;
            backgroundPanel.add(backgroundFiller, constraints);

            tabbedPane.addTab(((LangBase)getAttribute("langbase")).getString("BACKGROUND"), backgroundPanel);


            ////////////////////////////////////////////////////
            // tabulator inactivity
            ////////////////////////////////////////////////////
            HashSet disabledTabs = new HashSet();

            // Tab indices follow the addTab order: 0 General, 1 Colors, 2 Background. Each flag
            // disables one tab and moves the selection. For example, with general and colors
            // flagged the selection ends on 2, and with colors alone flagged it also ends on 2.
            if (application.isBoolFlag("general")) {
                disabledTabs.add("general");
                tabbedPane.setEnabledAt(tabIndex0, false);
                tabbedPane.setSelectedIndex(tabIndex1);
            }

            if (application.isBoolFlag("colors")) {
                disabledTabs.add("colors");
                tabbedPane.setEnabledAt(tabIndex1, false);
                tabbedPane.setSelectedIndex(tabIndex2);
            }

            // Traced cases: general and background flagged leaves only Colors enabled and selects
            // 1. Colors and background flagged selects 0. All three flagged also selects 0, even
            // though that tab is disabled.
            if (application.isBoolFlag("background")) {
                disabledTabs.add("background");
                tabbedPane.setEnabledAt(tabIndex2, false);
                if (tabbedPane.isEnabledAt(tabIndex1) && !tabbedPane.isEnabledAt(tabIndex0)) {
                    tabbedPane.setSelectedIndex(tabIndex1);
                }
                else {
                    tabbedPane.setSelectedIndex(tabIndex0);
                }
            }

            // When all three tabs are disabled, the shown General tab still has live widgets, so
            // each component added directly to generalPanel is disabled. Removing the target
            // button's listeners stops its popup and its Enter handling, since a disabled button
            // still receives mouse events.
            if (disabledTabs.size() == 3) {
                Component[] comps = generalPanel.getComponents();
                for (int i = 0; i <  comps.length; i++) {
                    Component comp = comps[i];
                    comp.setEnabled(false);
                }

                targetLinkButton.removeKeyListener(keyHandler);
                targetLinkButton.removeMouseListener(menuMouseListener);
            }

            ////////////////////////////////////////////////////
            // end of tabulator inactivity
            ////////////////////////////////////////////////////

            getContentPane().add(tabbedPane, java.awt.BorderLayout.CENTER);

            // Sizes the window to the preferred size of the panels built above and then fixes it.
            pack();
            setResizable(false);
        }
        // End of buildLayout()


        private void onOk(ActionEvent event) {
            // The flag is set before saving and closing, so showDialog, which resumes after
            // dispose, sees an accepted dialog whose attributes are already written.
            accepted = true;

            saveValues();

            dispose();
        }

        /**
         * Only closes the window. accepted stays false and no attributes are written.
         */
        private void onCancel(ActionEvent event) {
            dispose();
        }



        /**
         * Starts the chooser at the path saved under "pagepropbrowsefs". That path is the chosen
         * file itself, and JFileChooser uses the parent of a path that is not a directory.
         */
        private void browseFs(ActionEvent event) {
            JFileChooser fileChooser =  ((EditorSettings)getAttribute("application")).getModernChooser();
            String str = ((EditorSettings)getAttribute("application")).getPreferences().getProperty("pagepropbrowsefs");
            if (str != null) {
                fileChooser.setCurrentDirectory(new File(str));
            }
            if(fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                bgImageField.setText(((EditorSettings)getAttribute("application")).toUrlString(fileChooser.getSelectedFile()));
                // Kept only in memory. showDialog persists it when the dialog is accepted, so a
                // pick followed by Cancel is not remembered.
                browseDirectory = fileChooser.getSelectedFile().toString();
            }
        }


        /**
         * Opens the image-repository browser centred on this dialog. It is hidden first, then
         * positioned, then shown. The field changes only when the browser returns a non-empty URL,
         * so an empty result keeps the current image path.
         */
        private void browseImage(ActionEvent event) {
            RepositoryBrowserDialog browseBox = new RepositoryBrowserDialog("IMAGE",(EditorSettings)getAttribute("application"),
                                                                            ((LangBase)getAttribute("langbase")), this,
                                                                            ((LangBase)getAttribute("langbase")).getString("BROWSE_IR"), true, true
                                                                           );
            browseBox.setVisible(false);
            CustomDialogUtil.centerOnComponent(this, browseBox);
            browseBox.setVisible(true);
            if (!browseBox.resolveSelectedUrl().equals("")) {
            	bgImageField.setText(browseBox.resolveSelectedUrl());
            }
        }







    /**
     * Enter on the Cancel button cancels. Enter on any other widget this listener is attached to
     * acts like OK: it saves the values and then disposes. The order matches onOk, so showDialog
     * reads a flag that is already final.
     */
    class DialogKeyListener extends KeyAdapter {

        @Override
        public void keyPressed(KeyEvent keyEvent) {
            if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
                if (keyEvent.getSource().equals(cancelButton)) {
                    accepted = false;
                }
                else {
                    // same as onOk
                    accepted = true;
                    saveValues();
                }

                dispose();
            }
            // Escape to leave the box w/o saving the settings
            if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE) {
                // Duplicates the root-pane Escape binding for components that consume key events
                // themselves. Nothing is saved on this path.
                accepted = false;
                dispose();
            }
        }
    }




     /**
      * Opens the colour chooser from the keyboard for one colour button. propertyKey ties the
      * button to its preference key and to the bean field that showDialog later reads.
      */
     protected class ColorButtonKeyListener extends KeyAdapter {

         ColorButton colorButton;
         Color defaultColor = new Color(16777215);
         String selectedColor = null;
         Object selectedName = null;
         String dialogTitle = null;

         Point point = new Point();
         String propertyKey;
         ColorChooserBean color = null;
         
         public ColorButtonKeyListener(ColorButton button, String key) {
             super();
             colorButton = button;
             propertyKey = key;
         }


         /**
          * Creates the chooser bean and publishes it in the matching bean field. The key listener
          * and the mouse listener of a button each create their own chooser, and the field holds
          * whichever was created most recently.
          */
         private void loadColorProperties() {
            // load Dialog Properties as ColorChooserBean
            color = (ColorChooserBean)application.getActions().createColorChooserDialog((Hashtable)null);
            // remember the dialog for this property key
            if (propertyKey.equals("pageproptextcolor")) {
                textColorProps = color;
            }
            else if (propertyKey.equals("pagepropbgcolor")) {
                bgColorProps = color;
            }
            else if (propertyKey.equals("pageproplinkcolor")) {
                linkColorProps = color;
            }
            else if (propertyKey.equals("pagepropvisitcolor")) {
                visitedColorProps = color;
            }
            else if (propertyKey.equals("pagepropactivecolor")) {
                activeColorProps = color;
            }
         }


         @Override
         public void keyPressed(KeyEvent keyEvent) {
            // Both Enter and Space open the chooser. The listener replaces the dialog's Enter
            // handling for colour buttons, so Enter here never closes the page dialog.
            if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER || keyEvent.getKeyCode() == KeyEvent.VK_SPACE) {
                colorButton.mouseExited(null);
                // Places the chooser just below the button's bottom-left corner in screen
                // coordinates. For example, a button at screen (100, 200) that is 24 pixels high
                // gives the point (100, 224).
                point.x = colorButton.getLocationOnScreen().x;
                point.y = colorButton.getLocationOnScreen().y + colorButton.getSize().height;
                Object colorObject= colorButton.getColor();
                // A button with no colour yet hands the application's core default colour to the
                // chooser, so the chooser always starts with a value.
                if (colorObject == null) {
                    colorObject = application.getCore().getDefaultColor();
                }

                // The chooser is created once per listener and reused on later presses. Its
                // attributes are reset on every press, so palette and template changes made
                // elsewhere are picked up.
                if (color  == null) {
                    loadColorProperties(); // load Dialog Properties as ColorChooserBean
                }

                color.setAttribute("location", point);
                color.setAttribute("standardcolors", application.getPalette());
                color.setAttribute("customcolors", application.getTemplates());
                color.setAttribute("automaticcolorenabled", Boolean.TRUE);
                color.setAttribute("customcolorsonly", application.getHiddenFlag());
                // load color value here
                color.setAttribute("color", colorObject);

                // pass the property key to the color dialog
                color.setPropertyKey(propertyKey);

                // Only an accepted chooser updates the button. A null result clears the button's
                // colour, and saveValues then stores null for that attribute.
                if (color != null && color.showDialog()) {
                    Object obj = color.getAttribute("color");
                    colorButton.setColor((obj == null) ? null : (Color)obj);
                }

                // Custom colours are written back to the application whether or not the chooser
                // was accepted, unless the hidden flag is set.
                if (!(application.getHiddenFlag())) {
                    application.setTemplates((java.util.Vector)color.getAttribute("customcolors"));
                }            
            }
        }
    }





     /**
      * The mouse counterpart of ColorButtonKeyListener, with the same steps and bean-field
      * bookkeeping. It keeps the chooser as a CustomBean and casts it to ColorChooserBean only to
      * pass the property key.
      */
     class ColorButtonMouseListener extends MouseAdapter {

         ColorButton colorButton;
         Color defaultColor = new Color(16777215);
         String selectedColor = null;
         Object selectedName = null;
         String dialogTitle = null;

         Point point = new Point();
         String propertyKey;
         CustomBean color = null;

         public ColorButtonMouseListener(ColorButton button, String key) {
             super();
             colorButton = button;
             propertyKey = key;
         }


         private void loadColorProperties() {
            // load Dialog Properties
            color = application.getActions().createColorChooserDialog((Hashtable)null);
            // remember the dialog for this property key
            if (propertyKey.equals("pageproptextcolor")) {
                textColorProps = color;
            }
            else if (propertyKey.equals("pagepropbgcolor")) {
                bgColorProps = color;
            }
            else if (propertyKey.equals("pageproplinkcolor")) {
                linkColorProps = color;
            }
            else if (propertyKey.equals("pagepropvisitcolor")) {
                visitedColorProps = color;
            }
            else if (propertyKey.equals("pagepropactivecolor")) {
                activeColorProps = color;
            }
         }



        /**
         * Opens on the release of any mouse button, placing the chooser just below the button in
         * the same way the key listener does.
         */
        @Override
        public void mouseReleased(MouseEvent event) {
            colorButton.mouseExited(null);
            point.x = colorButton.getLocationOnScreen().x;
            point.y = colorButton.getLocationOnScreen().y + colorButton.getSize().height;
            Object colorObject= colorButton.getColor();
            if (colorObject == null) {
                colorObject = application.getCore().getDefaultColor();
            }

            if (color  == null) {
                loadColorProperties(); // load Dialog Properties
            }

            color.setAttribute("location", point);
            color.setAttribute("standardcolors", application.getPalette());
            color.setAttribute("customcolors", application.getTemplates());
            color.setAttribute("automaticcolorenabled", Boolean.TRUE);
            color.setAttribute("customcolorsonly", application.getHiddenFlag());
            // load color value here
            color.setAttribute("color", colorObject);

            // pass the property key to the color dialog
            ((ColorChooserBean)color).setPropertyKey(propertyKey);

            if (color != null && color.showDialog()) {
                Object obj = color.getAttribute("color");
                colorButton.setColor((obj == null) ? null : (Color)obj);
            }

            if (!(application.getHiddenFlag())) {
                application.setTemplates((java.util.Vector)color.getAttribute("customcolors"));
            }
        }
    }







   /**
    * Shows the target popup under the target button, at x 0 and y equal to the button's height.
    * Which mouse event triggers it depends on the operating system name.
    */
   class TargetLinkMouseListener extends MouseAdapter {
        String osName = "";
        public TargetLinkMouseListener() {
            // If reading the property is denied, osName stays "", which is treated as not Linux,
            // so the menu opens on press.
            try {
                osName = System.getProperty("os.name");
            }
            catch (SecurityException ex) { }
        }

        @Override
        public void mousePressed(MouseEvent event) {
            // The source check keeps the menu tied to the target button even if this listener is
            // attached elsewhere. Only one of the two handlers fires for a given OS.
            if (!osName.startsWith("Linux") && (event.getSource() == targetLinkButton)) {
                targetLinkMenu.show(event.getComponent(), 0,
                                       event.getComponent().getSize().height
                                   );
            }

        }
        @Override
        public void mouseClicked(MouseEvent event) {
            // On systems whose name starts with "Linux", the menu opens only on a full click, not
            // on press.
            if (osName.startsWith("Linux") && (event.getSource() == targetLinkButton)) {
                targetLinkMenu.show(event.getComponent(), 0,
                                       event.getComponent().getSize().height
                                   );
            }
        }
    }

    }


   // javax.swing.JPanel
    private JPanel buttonPanel;
    private JPanel generalPanel;
    private JPanel colorsPanel;
    private JPanel backgroundPanel;

    // javax.swing.JTabbedPane
    private JTabbedPane tabbedPane;

    // buttons for browsing the file system or the image repository
    private JButton browseFsButton;
    /**
     * Either of these can stay null when the settings do not call for it, and only buildLayout
     * touches them.
     */
    private JButton browseImageButton;

    // javax.swing.JButton
    private JButton cancelButton;
    private JButton okButton;
    private JButton targetLinkButton;
    /**
     * These fields hold ColorButton instances that buildLayout creates. They are null until the
     * dialog is constructed, so loadValues and saveValues must not run before then.
     */
    private JButton textColorButton;
    private JButton bgColorButton;
    private JButton linkColorButton;
    private JButton alinkColorButton;
    private JButton vlinkColorButton;

    // javax.swing.JTextField
    private JTextField titleField;
    private JTextField baseHrefField;
    private JTextField targetField;
    private JTextField bgImageField;

    // javax.swing.JLabel
    private JLabel generalFiller;
    private JLabel colorsFiller;
    private JLabel backgroundFiller;
    private JLabel activeFiller;
    private JLabel visitedFiller;

    // javax.swing.JCheckBox
    private JCheckBox watermarkCheckBox;

    private JLabel titleLabel;
    private JLabel baseLabel;
    private JLabel targetLabel;
    private JLabel textLabel;
    private JLabel hyperlinkLabel;
    private JLabel backgroundLabel;
    private JLabel visitedLinkLabel;
    private JLabel activeLinkLabel;


}
