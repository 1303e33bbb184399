/*
 * Edits an HTML object element through a modal Swing dialog. The action reads the existing markup
 * from its "markupString" value and parses it into three parts: a map of object attributes, a list
 * of param attribute maps and a buffer holding the rest of the child markup. The nested dialog
 * reads those parts through getObjectActionData in populateFields and writes edited parts back
 * through setObjectActionData in saveFields. actionPerformed then rebuilds an object element from
 * the parts and stores it as the new "markupString", or stores null on cancel or parse failure.
 * After the dialog closes the parts are reset to null, so an empty incoming markup opens the
 * dialog with blank fields.
 */
package com.dallator.eop.bean.custom.plugins;

import com.dallator.eop.bean.app.EditorSettings;
import com.dallator.eop.bean.attribute.FillerPanel;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.dialogs.RepositoryTreeDialog;
import com.dallator.eop.editor.cleanup.InlineRepresentation;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 *
 * ObjectAction manages the object tag.
 */
public class ObjectAction extends AbstractAction implements InlineRepresentation {
    /**
     * One map per param child, each built by attributesToMap with attribute local names as keys.
     * It is null until parseMarkup or setObjectActionData runs, and null again once
     * actionPerformed finishes.
     */
    private List paramList = null;
    /**
     * Built once in the constructor and reused by every parseMarkup call. If construction failed
     * it stays null, parseMarkup then throws on any non-empty markup, and the run ends with a null
     * markupString.
     */
    private DocumentBuilder documentBuilder = null;
    /**
     * Serialized markup of every child of the object element except param elements and text nodes
     * that are a single whitespace character.
     */
    private StringBuffer alternateHtml = null;
    /**
     * Attributes of the object element itself, keyed by local name.
     */
    private Map objectAttributes = null;
    /**
     * The incoming markup of the current run. buildMarkup returns it unchanged when there is
     * nothing to rebuild or when building fails.
     */
    private String markupString = null;
    /**
     * Keys of the map exchanged with the dialog through getObjectActionData and
     * setObjectActionData.
     */
    public static final String PARAM_LIST_KEY = "paramlist";
    public static final String ALTERNATE_HTML_KEY = "alternateHTML";
    public static final String OBJECT_ATTR_KEY = "objectAttr";
    private LangBase langBase;
    /**
     * Path of the last file picked in the dialog's file chooser. On accept it is stored as the
     * "insertobjdlgbrowsefs" property, so the next chooser opens from there.
     */
    private String browseDirectory;
    /**
     * Read from the "application" action value on every run. The dialog uses it for the file
     * chooser, repository, stored properties and its owner's encode and decode calls.
     */
    private EditorSettings application;

    /**
     * Namespace awareness matters because attributesToMap keys attributes by getLocalName. A DOM
     * built without namespace awareness returns null local names.
     */
    public ObjectAction() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setIgnoringElementContentWhitespace(false);
            factory.setValidating(false);
            factory.setNamespaceAware(true);
            documentBuilder = factory.newDocumentBuilder();
            // external entities resolve to nothing
            documentBuilder.setEntityResolver(new EntityResolver() {

                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
        } catch (Exception exc) {
            // A failure here leaves documentBuilder null. The action still constructs, but every
            // non-empty markup will then fail to parse.
            exc.printStackTrace();
        }
    }

    /**
     * Instantiates the an ObjectActionDialog object and warns it to displayed.
     */
    public void actionPerformed(ActionEvent evt) {
        // Every input comes from the action's own key/value store: "application", "markupString",
        // "langbase", "title" and "frame". The caller puts these before invoking the action.
        application =(EditorSettings) getValue("application");
        String markupString = (String) getValue("markupString");
        // A missing markup is treated as empty. That skips parsing and opens the dialog with
        // whatever parts are currently set, normally none.
        if ( null==markupString)markupString="";
        this.markupString = markupString;
        
        if (!markupString.equalsIgnoreCase("")) {
            try {
                // A parse error aborts the run before any dialog opens and clears markupString, so
                // the caller gets no replacement. Text that is not well-formed XML, or that has
                // more than one top-level element, fails this way.
                parseMarkup(markupString);
            } catch (Exception exc) {
                exc.printStackTrace();
                putValue("markupString",null);
                return;
            }
        }

        langBase =(LangBase) getValue("langbase");
        // The "title" value is a langBase key, which is translated here before it becomes the
        // dialog title.
        String title = (String)getValue("title");
        // The dialog is modal because its constructor passes true to JDialog. setVisible therefore
        // blocks until OK, Cancel, Escape or the window close button disposes it.
        ObjectActionDialog dialog = new ObjectActionDialog(this,(Frame) getValue("frame"),langBase.getString(title));
        CustomDialogUtil.centerOnComponent((Frame) getValue("frame"), dialog);
        // Must run after the constructor has created the widgets; it fills them from the parts
        // parsed above.
        dialog.populateFields();
        dialog.setVisible(true);

        // accepted is set only on the OK path, after saveFields has pushed the edited parts back
        // into this action.
        if (dialog.accepted) {
            putValue("markupString",buildMarkup());
            try {
                // Any failure storing the browse directory or saving settings is swallowed. The
                // accepted markup stored just above therefore stands regardless.
                application.getStoreProperties().setProperty("insertobjdlgbrowsefs", browseDirectory);
                application.saveProperties();

            } catch (Exception exc) {
            }
        } else {
            putValue("markupString",null);
        }

        // Clearing the parts makes the next run start from its own markup rather than this run's
        // edits. browseDirectory is kept across runs.
        paramList = null;
        objectAttributes = null;
        alternateHtml = null;
    }

    /**
     * The markup must be one well-formed XML document whose root is the object element. For
     * example, <object data="a.swf"><param name="q" value="high"/>Text</object> gives
     * objectAttributes {data=a.swf}, one param map {name=q, value=high} and alternateHtml "Text".
     */
    private void parseMarkup(String markup) throws Exception {
        InputSource inputSource = new InputSource(new StringReader(markup));
        inputSource.setSystemId("");

        Document document = documentBuilder.parse(inputSource);
        Element rootElement = document.getDocumentElement();
        NodeList rootChildren = rootElement.getChildNodes();
        Node currentNode = null;

        // initialize the data structures
        alternateHtml = new StringBuffer();
        // Fresh containers on every parse, so nothing from an earlier markup leaks into this one.
        paramList = new ArrayList();

        //store the objects parameters
        objectAttributes = attributesToMap(rootElement.getAttributes());

        //iterate the parameters and alternate html
        for (int i = 0; i < rootChildren.getLength(); i++) {
            currentNode = rootChildren.item(i);

            // Param elements are matched by node name ignoring case, so PARAM and param both go to
            // paramList. Only element nodes carry an attribute map, which the null check confirms.
            if (currentNode.getNodeName().equalsIgnoreCase("param")) {
                if (currentNode.getAttributes() != null) {
                    NamedNodeMap currentAttrMap = currentNode.getAttributes();
                    paramList.add(attributesToMap(currentAttrMap));
                }
            } else {
                String nodeValue = currentNode.getNodeValue();
                // A text node that is exactly one whitespace character is dropped, such as the
                // newline buildMarkup places between params. Longer whitespace runs like "\n  "
                // are kept as alternate content.
                if (currentNode.getNodeType() == Node.TEXT_NODE &&
                        nodeValue.length() == 1 &&
                        Character.isWhitespace(nodeValue.charAt(0))) {
                } else {
                    // Elements, comments and kept text are each serialized separately and appended
                    // in document order.
                    alternateHtml.append(nodeToString(currentNode));
                }
            }
        }
    }

    /**
     * Return the iterated parameters of the object tag and the alternate html.
     * @return java.util.Map with the parameter list and the alternate html code.
     */
    public Map getObjectActionData() {
        // The map is new on each call, but its values are the action's own objects rather than
        // copies. Parts that are null are left out of the map rather than stored as null.
        Map ret = new HashMap();

        if (paramList != null) {
            ret.put(PARAM_LIST_KEY, paramList);
        }

        if (alternateHtml != null) {
            ret.put(ALTERNATE_HTML_KEY, alternateHtml);
        }

        if (objectAttributes != null) {
            ret.put(OBJECT_ATTR_KEY, objectAttributes);
        }

        return ret;
    }

    /**
     * Restore the itrated parameters of the object tag and the alternate html
     * code.
     * @param data java.util.Map with both the iterated parameters and the
     * alternate html code.
     */
    public void setObjectActionData(Map data) {
        // A missing key sets the matching part to null. buildMarkup falls back to the original
        // markup only when all three parts are null.
        if (data == null) {
            throw new IllegalArgumentException("map can't be null");
        }

        // Values must have the types getObjectActionData produces, or these casts throw
        // ClassCastException.
        alternateHtml =(StringBuffer) data.get(ALTERNATE_HTML_KEY);
        objectAttributes =(Map) data.get(OBJECT_ATTR_KEY);
        paramList =(List) data.get(PARAM_LIST_KEY);
    }

    /**
     * Convert a NamedNodeMap to a Map.
     */
    private Map attributesToMap(NamedNodeMap attributes) {
        // A null input yields null, which leaves that part out of getObjectActionData.
        if (attributes == null)return null;

        // LinkedHashMap keeps the attributes in the order the DOM lists them, and buildMarkup
        // writes them out in that same order.
        Map map = new LinkedHashMap();
        Node currentMapNode = null;

        for (int i = 0; i < attributes.getLength(); i++) {
            currentMapNode = attributes.item(i);
            // Keys are local names, so a prefixed attribute such as xml:lang is stored as lang and
            // written back without its prefix.
            map.put(
                    currentMapNode.getLocalName(),
                    currentMapNode.getNodeValue());
        }

        return map;
    }

    /**
     * An identity transformer writes the node and its subtree as markup without an XML
     * declaration. On failure it logs the error and returns whatever was already written, possibly
     * an empty string.
     */
    private static String nodeToString(Node node) {
        StringWriter sw = new StringWriter();
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.transform(new DOMSource(node), new StreamResult(sw));
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return sw.toString();
    }

    /**
     * This action supplies no image for its inline representation, and getBaseline likewise
     * reports 0.
     */
    public Image getRepresentationImage(String title, Hashtable attributes) {
        return null;
    }

    public int getBaseline() {
        return 0;
    }

    /**
     * Rebuilds the element as <object attrs>params\nalternate\n</object> and trims the result. For
     * example, {data=a.swf}, one param {name=q, value=high} and alternate "Text" give <object
     * data="a.swf"><param name="q" value="high" />\nText\n</object>.
     */
    private String buildMarkup(){
        // All three parts are null only when nothing was parsed or set, and then the incoming
        // markup is returned unchanged.
        if (alternateHtml == null && objectAttributes == null && paramList == null) {
            return markupString;
        } else {
            StringBuffer markup = new StringBuffer();
            try{
                markup.append("<object");
                markup.append(attributesString());
                markup.append(">");
                markup.append(paramsString());
                markup.append("\n");
                // A null alternateHtml throws here, which lands in the catch below and returns the
                // incoming markup instead.
                markup.append(alternateHtml.toString().trim());
                markup.append("\n");
                markup.append("</object>");
            }catch (Exception exc){
                exc.printStackTrace();
                return markupString;
            }
            return markup.toString().trim();
        }
    }

    /**
     * Writes a leading space before each name="value" pair, in the map's iteration order, with
     * values written as stored. For example, {width=100, height=50} gives  width="100"
     * height="50".
     */
    private String attributesString(){
        if (objectAttributes == null)return "";

        StringBuffer buf = new StringBuffer();

        Object[] keys = objectAttributes.keySet().toArray();

        for (int i = 0; i < keys.length; i++) {
            buf.append(" ");
            buf.append(keys[i]);
            buf.append("=");
            buf.append("\"");
            buf.append(objectAttributes.get(keys[i]));
            buf.append("\"");
        }

        return buf.toString();
    }

    /**
     * Joins one param tag per map with newlines. The first tag's leading newline is trimmed away,
     * and an empty list gives an empty string.
     */
    private String paramsString(){
        if(paramList == null)return "";

        StringBuffer buf = null;
        Map currentMap = null;

        buf = new StringBuffer();

        for(int i=0;i<paramList.size();i++){
            currentMap = (Map)paramList.get(i);
            buf.append("\n");
            buf.append(paramToString(currentMap));
        }

        return buf.toString().trim();
    }

    /**
     * Writes a self-closing param tag with the map's pairs in iteration order. For example,
     * {name=q, value=high} becomes <param name="q" value="high" />.
     */
    private String paramToString(Map attr){
        StringBuffer buf = new StringBuffer();

        Object[] keys = attr.keySet().toArray();

        //open tag
        buf.append("<param");

        //attributes
        for (int i = 0; i < keys.length; i++) {
            buf.append(" ");
            buf.append(keys[i]);
            buf.append("=");
            buf.append("\"");
            buf.append(attr.get(keys[i]));
            buf.append("\"");
        }

        //close tag
        buf.append(" />");

        return buf.toString().trim();
    }

    /**
     * Modal editor with three tabs (source, object tag and parameters) whose widgets mirror the
     * action's three parts. It holds no parsed data of its own and exchanges everything through
     * the action's getObjectActionData and setObjectActionData.
     */
    static class ObjectActionDialog extends JDialog {

        /**
         * Opens the application's shared file chooser in the last browsed location, if one was
         * stored. On approval it puts the file's URL into the data field and records the path for
         * actionPerformed to save.
         */
        private class BrowseFileListener implements ActionListener {
            public void actionPerformed(ActionEvent evt) {
                JFileChooser imageChooser = action.application.getImageChooser();
                if(action.application.getStoreProperties().getProperty("insertobjdlgbrowsefs")!=null)
                 imageChooser.setCurrentDirectory(new File(action.application.getStoreProperties().getProperty("insertobjdlgbrowsefs")));
                int returnval = imageChooser.showOpenDialog(ObjectActionDialog.this);
                if (returnval == JFileChooser.APPROVE_OPTION) {
                    try {
                        // File.toURL yields a file: URL, for example file:/tmp/a.swf, which
                        // becomes the data attribute on OK.
                        dataField.setText(imageChooser.getSelectedFile().toURL().toString());
                        action.browseDirectory = imageChooser.getSelectedFile().toString();
                    } catch (MalformedURLException exc) {
                        exc.printStackTrace();
                    }
                }
            }
        }

        /**
         * Shows a repository tree for the "OBJECT" node. Once setVisible returns, whatever
         * resolveUrl reports replaces the data field.
         */
        private class BrowseRepositoryListener implements ActionListener {

            public void actionPerformed(ActionEvent evt) {
                RepositoryTreeDialog rtd = new RepositoryTreeDialog("OBJECT", action.application,(LangBase) action.getValue("langbase"), ObjectActionDialog.this, action.langBase.getString("BROWSE_REPOSITORY"), true, false);
                rtd.setVisible(false);
                rtd.setResizable(false);
                CustomDialogUtil.centerOnComponent(ObjectActionDialog.this, rtd);
                rtd.setVisible(true);
                dataField.setText(rtd.resolveUrl());
            }
        }

        /**
         * One listener class serves both buttons by comparing the event source. Add appends an
         * empty row; remove deletes the selected row, and does nothing when no row is selected
         * (row -1).
         */
        private class RowButtonListener implements ActionListener {

            public void actionPerformed(ActionEvent evt) {
                int row = 0;

                if ((JButton) evt.getSource() == addButton) {
                    ((DefaultTableModel) paramTable.getModel()).addRow(new Vector());
                } else {
                    row = paramTable.getSelectedRow();
                    if (row != -1) {
                        ((DefaultTableModel) paramTable.getModel()).removeRow(row);
                    }
                }
            }
        }

        /**
         * Created in buildMainPanel during construction; populateFields fills these widgets and
         * saveFields reads them.
         */
        JPanel centerPanel;
        JTabbedPane tabbedPane;
        JPanel sourcePanel;
        JLabel sourceLabel;
        JTextField dataField;
        JButton browseRepositoryButton;
        JButton browseFsButton;
        JLabel typeLabel;
        JComboBox typeCombo;
        JPanel objectTagPanel;
        JLabel attribNameLabel;
        JTextField attribNameField;
        JLabel classIdLabel;
        JTextField classIdField;
        JLabel alignLabel;
        JComboBox alignCombo;
        JLabel hspaceLabel;
        JTextField hspaceField;
        JLabel vspaceLabel;
        JTextField vspaceField;
        JLabel borderLabel;
        JTextField borderField;
        JLabel widthLabel;
        JTextField widthField;
        JLabel heightLabel;
        JTextField heightField;
        JLabel alternateHtmlLabel;
        JTextArea alternateHtmlArea;
        JScrollPane alternateHtmlScroll;
        JLabel codebaseLabel;
        JTextField codebaseField;
        JPanel paramPanel;
        JTable paramTable;
        JScrollPane paramScroll;
        JButton addButton;
        JButton removeButton;
        /**
         * Maps display name to MIME type for configured types matching one of seven fixed strings.
         * It is built by loadTypeNames before the panels are laid out.
         */
        HashMap typeNames;
        /**
         * Set true only on the OK path, after saveFields. actionPerformed reads it once the modal
         * dialog returns.
         */
        protected boolean accepted;
        private final ObjectAction action;

        /**
         * loadTypeNames runs before layoutPanels. Both rely on action.application, and layout also
         * relies on action.langBase; actionPerformed sets both before constructing the dialog.
         */
        public ObjectActionDialog(ObjectAction a, Frame parent, String title) {
            super(parent, title, true);
            this.action = a;
            accepted = false;

            // Closing the window only disposes it, leaving accepted false, so the run counts as
            // cancelled.
            addWindowListener(new WindowAdapter() {

                public void windowClosing(WindowEvent evt) {
                    dispose();
                }
            });
            getContentPane().setLayout(new BorderLayout());
            setResizable(false);

            loadTypeNames();

            layoutPanels();
            pack();
        }

        /**
         * Escape in the focused dialog disposes it, which like Cancel leaves accepted false.
         */
        protected JRootPane createRootPane() {
            final JRootPane rootPane = new JRootPane();

            rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "dispose");
            rootPane.getActionMap().put("dispose", new AbstractAction() {

                public void actionPerformed(ActionEvent ae) {
                    dispose();
                }
            });
            return rootPane;
        }

        private void layoutPanels() {
            getContentPane().add(buildMainPanel(), BorderLayout.CENTER);
            getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);
        }

        /**
         * Creates every widget first, then lays them out with GridBagLayout into the three tab
         * panels. The parameter table starts with two columns and no rows.
         */
        private JPanel buildMainPanel() {
            Vector columnNames;

            centerPanel = new JPanel();

            tabbedPane = new JTabbedPane();
            tabbedPane.setTabPlacement(JTabbedPane.BOTTOM);

            //source panel
            sourcePanel = new JPanel();

            sourceLabel = new JLabel(action.langBase.getString("SOURCE"));

            dataField = new JTextField();
            dataField.setColumns(20);

            browseFsButton = new JButton(action.langBase.getString("BROWSE_FS"));
            browseFsButton.addActionListener(new BrowseFileListener());
            typeLabel = new JLabel(action.langBase.getString("TYPE"));

            // Display names offered for the type. saveFields maps a chosen name to its MIME type
            // through typeNames, and populateFields appends any unknown type as an extra item.
            String[] tpSt = new String[]{"Macromedia Flash","Quick Time Movie",
            "Windows Media",
            "Wav Audio",
            "Mp3 Audio",
            "Avi",
            "Real Media"};

            typeCombo = new JComboBox(tpSt);

            //object tag panel
            objectTagPanel = new JPanel();

            attribNameLabel = new JLabel(action.langBase.getString("ATTRIB_NAME"));

            attribNameField = new JTextField();
            attribNameField.setColumns(20);

            classIdLabel = new JLabel(action.langBase.getString("CL"));

            classIdField = new JTextField();
            classIdField.setColumns(20);

            alignLabel = new JLabel(action.langBase.getString("IMG_ALIGNMENT")); //$NON-NLS-1$

            // The empty first entry means no align attribute, because saveFields skips blank
            // selections.
            String[] al = new String[]{"",
            "top",
            "middle",
            "bottom",
            "left",
            "right"};

            alignCombo = new JComboBox(al);

            hspaceLabel = new JLabel(action.langBase.getString("HSPACE")); //$NON-NLS-1$
            hspaceField = new JTextField();

            vspaceLabel = new JLabel(action.langBase.getString("VSPACE")); //$NON-NLS-1$
            vspaceField = new JTextField();

            borderLabel = new JLabel(action.langBase.getString("BLW")); //$NON-NLS-1$
            borderField = new JTextField();

            widthLabel = new JLabel(action.langBase.getString("HR_WDT")); //$NON-NLS-1$
            widthField = new JTextField();

            heightLabel = new JLabel(action.langBase.getString("HEIGHT")); //$NON-NLS-1$
            heightField = new JTextField();

            alternateHtmlLabel = new JLabel(action.langBase.getString("ALTERNATEHTML")); //$NON-NLS-1$
            alternateHtmlArea = new JTextArea();
            alternateHtmlScroll =
                    new JScrollPane(alternateHtmlArea);
            alternateHtmlScroll.setPreferredSize(new Dimension(200, 50));

            codebaseLabel = new JLabel(action.langBase.getString("CDBS"));

            codebaseField = new JTextField();
            codebaseField.setColumns(20);

            //parameters panel
            paramPanel = new JPanel();

            columnNames = new Vector(2);
            columnNames.add(action.langBase.getString("ATTRIB_NAME")); 
            columnNames.add(action.langBase.getString("VALUE")); 

            // A null data vector starts the model with no rows. Rows come only from populateFields
            // and the add button.
            DefaultTableModel tableModel = new DefaultTableModel(null, columnNames);
            paramTable = new JTable(tableModel);
            paramTable.setPreferredScrollableViewportSize(new Dimension(200, 50));
            paramScroll = new JScrollPane(paramTable);

            addButton = new JButton(action.langBase.getString("ADD")); //$NON-NLS-1$
            addButton.addActionListener(new RowButtonListener());

            removeButton = new JButton(action.langBase.getString("RMV")); //$NON-NLS-1$
            removeButton.addActionListener(new RowButtonListener());

            // layout the main panel

            //source panel
            GridBagLayout gbl_source = new GridBagLayout();
            GridBagConstraints gbc_source = new GridBagConstraints();
            sourcePanel.setLayout(gbl_source);

            gbc_source.fill = GridBagConstraints.HORIZONTAL;
            gbc_source.insets = new Insets(2, 2, 2, 2);

            gbl_source.setConstraints(sourceLabel, gbc_source);
            sourcePanel.add(sourceLabel);
            gbc_source.weightx = 1.0;
            gbc_source.gridx = 1;
            gbl_source.setConstraints(dataField, gbc_source);
            sourcePanel.add(dataField);

            // The file browse button appears only when custom paths are allowed, at column 2 of
            // row 0.
            if(action.application.isAllowCustomPath()){
                gbc_source.gridx = 2;
                gbl_source.setConstraints(browseFsButton, gbc_source);
                sourcePanel.add(browseFsButton);
            }

            // cpBE chooses the repository button's row. With custom paths cpBE is 0, so the button
            // sits at row 1 under the file button and the type row moves to row 2. Without them
            // cpBE is 1, giving row 0 for the button and row 1 for the type row.
            if (action.application.getNode("OBJECT") != null) {
                browseRepositoryButton = new JButton(action.langBase.getString("BROWSE_REPOSITORY"));
                browseRepositoryButton.addActionListener(new BrowseRepositoryListener());
                int cpBE = 1;
                if(action.application.isAllowCustomPath())cpBE = 0;
                gbc_source.gridx = 2;
                gbc_source.gridy = 1 - cpBE;
                gbl_source.setConstraints(browseRepositoryButton, gbc_source);
                sourcePanel.add(browseRepositoryButton);
                gbc_source.gridy = 2 - cpBE;
            }else gbc_source.gridy = 1;

            // gridx goes back to 0, but gridy keeps the row chosen in the branch above.
            gbc_source.gridx = 0;
            gbl_source.setConstraints(typeLabel, gbc_source);
            sourcePanel.add(typeLabel);
            gbc_source.gridx = 1;
            gbc_source.fill = GridBagConstraints.HORIZONTAL;
            gbl_source.setConstraints(typeCombo, gbc_source);
            sourcePanel.add(typeCombo);

            tabbedPane.add(action.langBase.getString("SOURCE"),
                    sourcePanel);

            //objTagPanel
            GridBagLayout gbl_object = new GridBagLayout();
            GridBagConstraints gbc_object = new GridBagConstraints();
            objectTagPanel.setLayout(gbl_object);

            // The tab uses a four-column grid. Single fields span columns 1 to 3, while
            // align/border, hspace/vspace and width/height share a row as two label/field pairs,
            // with FillerPanel rows as spacers.
            gbc_object.weightx = 1.0;
            gbc_object.insets = new Insets(2, 2, 2, 2);
            gbc_object.fill = GridBagConstraints.HORIZONTAL;
            gbl_object.setConstraints(attribNameLabel, gbc_object);
            objectTagPanel.add(attribNameLabel);
            gbc_object.gridx = 1;
            gbc_object.gridwidth = 3;
            gbl_object.setConstraints(attribNameField, gbc_object);
            objectTagPanel.add(attribNameField);
            gbc_object.gridx = 0;
            gbc_object.gridy = 1;
            gbc_object.gridwidth = 1;
            gbl_object.setConstraints(classIdLabel, gbc_object);
            objectTagPanel.add(classIdLabel);
            gbc_object.gridx = 1;
            gbc_object.gridwidth = 3;
            gbl_object.setConstraints(classIdField, gbc_object);
            objectTagPanel.add(classIdField);

            //filler panel
            FillerPanel filler = new FillerPanel();
            gbc_object.gridx = 0;
            gbc_object.gridy = 2;
            gbc_object.gridwidth = 4;
            gbl_object.setConstraints(filler, gbc_object);
            objectTagPanel.add(filler);

            gbc_object.gridy = 3;
            gbc_object.gridwidth = 1;
            gbl_object.setConstraints(alignLabel, gbc_object);
            objectTagPanel.add(alignLabel);
            gbc_object.gridx = 1;
            gbl_object.setConstraints(alignCombo, gbc_object);
            objectTagPanel.add(alignCombo);
            
            gbc_object.gridx = 2;
            gbl_object.setConstraints(borderLabel, gbc_object);
            objectTagPanel.add(borderLabel);
            gbc_object.gridx = 3;
            borderField.setColumns(6);
            gbl_object.setConstraints(borderField, gbc_object);
            objectTagPanel.add(borderField);
            gbc_object.gridx = 0;
            gbc_object.gridy = 4;
            gbl_object.setConstraints(hspaceLabel, gbc_object);
            objectTagPanel.add(hspaceLabel);
            gbc_object.gridx = 1;
            gbl_object.setConstraints(hspaceField, gbc_object);
            objectTagPanel.add(hspaceField);

            gbc_object.gridx = 2;
            gbl_object.setConstraints(vspaceLabel, gbc_object);
            objectTagPanel.add(vspaceLabel);
            gbc_object.gridx = 3;
            gbl_object.setConstraints(vspaceField, gbc_object);
            objectTagPanel.add(vspaceField);

            gbc_object.gridx = 0;
            gbc_object.gridy = 5;
            gbl_object.setConstraints(widthLabel, gbc_object);
            objectTagPanel.add(widthLabel);
            gbc_object.gridx = 1;
            gbl_object.setConstraints(widthField, gbc_object);
            objectTagPanel.add(widthField);
            gbc_object.gridx = 2;
            gbl_object.setConstraints(heightLabel, gbc_object);
            objectTagPanel.add(heightLabel);
            gbc_object.gridx = 3;
            gbl_object.setConstraints(heightField, gbc_object);
            objectTagPanel.add(heightField);
            
            //filler panel
            FillerPanel fillerB = new FillerPanel();
            gbc_object.gridx = 0;
            gbc_object.gridy = 6;
            gbc_object.gridwidth = 4;
            gbl_object.setConstraints(fillerB, gbc_object);
            objectTagPanel.add(fillerB);

            //Alternate html
            gbc_object.gridx = 0;
            gbc_object.gridy = 7;
            gbc_object.gridwidth = 1;
            gbl_object.setConstraints(alternateHtmlLabel, gbc_object);
            objectTagPanel.add(alternateHtmlLabel);
            gbc_object.gridx = 1;
            gbc_object.gridwidth = 3;
            gbl_object.setConstraints(alternateHtmlScroll, gbc_object);
            objectTagPanel.add(alternateHtmlScroll);

            //filler panel
            FillerPanel fillerC = new FillerPanel();
            gbc_object.gridx = 0;
            gbc_object.gridy = 8;
            gbc_object.gridwidth = 4;
            gbl_object.setConstraints(fillerC, gbc_object);
            objectTagPanel.add(fillerC);

            gbc_object.gridx = 0;
            gbc_object.gridy = 9;
            gbc_object.gridwidth = 1;
            gbl_object.setConstraints(codebaseLabel, gbc_object);
            objectTagPanel.add(codebaseLabel);
            gbc_object.gridx = 1;
            gbc_object.gridwidth = 3;
            // Extra bottom inset for the last row only; these constraints are not reused
            // afterwards.
            gbc_object.insets = new Insets(2, 2, 5, 2);
            gbl_object.setConstraints(codebaseField, gbc_object);
            objectTagPanel.add(codebaseField);

            tabbedPane.add(action.langBase.getString("OBJECTTAG"),
                    objectTagPanel);

            //paramPanel
            GridBagLayout gbl_param = new GridBagLayout();
            GridBagConstraints gbc_param = new GridBagConstraints();
            paramPanel.setLayout(gbl_param);

            //param tab
            gbc_param.weighty = 1.0;
            // The table spans four grid rows and takes all spare space. The two buttons sit in
            // column 1, rows 1 and 2, with no vertical weight.
            gbc_param.weightx = 1.0;
            gbc_param.gridheight = 4;

            gbc_param.fill = GridBagConstraints.BOTH;
            gbl_param.setConstraints(paramScroll, gbc_param);
            paramPanel.add(paramScroll);
            gbc_param.gridx = 1;
            gbc_param.gridy = 1;
            gbc_param.weighty = 0.0;
            gbc_param.gridheight = 1;

            gbc_param.insets = new Insets(2, 5, 5, 2);
            gbl_param.setConstraints(addButton, gbc_param);
            paramPanel.add(addButton);
            gbc_param.gridy = 2;
            gbl_param.setConstraints(removeButton, gbc_param);
            paramPanel.add(removeButton);
            tabbedPane.add(action.langBase.getString("PARAMETER"),
                    paramPanel);

            centerPanel.add(tabbedPane);

            return centerPanel;
        }

        /**
         * OK saves the fields, marks the dialog accepted and closes it, while Cancel only closes
         * it. Key listeners make Enter on either focused button do the same as clicking it.
         */
        private JPanel buildButtonPanel() {
            JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER));

            JButton button =new JButton(action.langBase.getString("BTN_OK"));
            button.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                    saveFields();
                    accepted = true;
                    dispose();
                }
            });

            panel.add(button);

            JButton cancelButton =new JButton(action.langBase.getString("BTN_CANCEL"));
            cancelButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                    dispose();
                }
            });

            panel.add(cancelButton);

            button.addKeyListener(new KeyAdapter() {

                public void keyPressed(KeyEvent evt) {
                    if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                        saveFields();
                        accepted = true;
                        dispose();
                    }
                }
            });

            cancelButton.addKeyListener(new KeyAdapter() {

                public void keyPressed(KeyEvent evt) {
                    if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                        dispose();
                    }
                }
            });

            return panel;
        }

        /**
         * Copies the action's parts into the widgets, passing each attribute and param value
         * through the owner's decode. An absent part or attribute leaves its widget at the
         * default.
         */
        private void populateFields() {
            Map map = action.getObjectActionData();
            Vector rowData = null;

            if(map.get(ALTERNATE_HTML_KEY)!=null)alternateHtmlArea.setText(map.get(ALTERNATE_HTML_KEY).toString());

            if(map.get(OBJECT_ATTR_KEY)!=null){
                Map attrs=(HashMap)map.get(OBJECT_ATTR_KEY);
                if(attrs.get("name")!=null)attribNameField.setText(action.application.getOwner().decode(attrs.get("name").toString()));
                if(attrs.get("classid")!=null)classIdField.setText(action.application.getOwner().decode(attrs.get("classid").toString()));
                // A type matching a configured MIME type selects its display name. Any other type
                // is added to the combo and selected, so saveFields writes it back as the same
                // text.
                if(attrs.get("type")!=null){
                    if(getDisplayType(attrs.get("type").toString())!=null)typeCombo.setSelectedItem(action.application.getOwner().decode(getDisplayType(attrs.get("type").toString())));
                    else{
                        typeCombo.addItem(action.application.getOwner().decode(attrs.get("type").toString()));
                        typeCombo.setSelectedItem(action.application.getOwner().decode(attrs.get("type").toString()));
                    }
                }

                if(attrs.get("align")!=null)alignCombo.setSelectedItem(action.application.getOwner().decode(attrs.get("align").toString()));
                if(attrs.get("border")!=null)borderField.setText(action.application.getOwner().decode(attrs.get("border").toString()));
                if(attrs.get("hspace")!=null)hspaceField.setText(action.application.getOwner().decode(attrs.get("hspace").toString()));
                if(attrs.get("vspace")!=null)this.vspaceField.setText(action.application.getOwner().decode(attrs.get("vspace").toString()));
                if(attrs.get("width")!=null)widthField.setText(action.application.getOwner().decode(attrs.get("width").toString()));
                if(attrs.get("height")!=null)heightField.setText(action.application.getOwner().decode(attrs.get("height").toString()));
                if(attrs.get("codebase")!=null)codebaseField.setText(action.application.getOwner().decode(attrs.get("codebase").toString()));
                if(attrs.get("data")!=null)dataField.setText(action.application.getOwner().decode(attrs.get("data").toString()));
            }

            // Each param map becomes one table row holding its values in key order, so {name=q,
            // value=high} fills the name and value columns. Each key is decoded and looked up
            // again; if that throws, the row keeps only the values gathered so far. A row with no
            // values is skipped, and a row longer than two values is cut to the column count by
            // DefaultTableModel.
            if(map.get(PARAM_LIST_KEY)!=null){
                Iterator it =((List)map.get(PARAM_LIST_KEY)).iterator();
                while (it.hasNext()) {
                    rowData = new Vector();
                    Map params = (HashMap)it.next();
                    Iterator it1 = params.keySet().iterator();
                    while (it1.hasNext()) {
                        try {
                            String string=action.application.getOwner().decode(it1.next().toString());
                            rowData.add(action.application.getOwner().decode(params.get(string).toString()));
                        } catch (Exception e){
                            break;
                        }
                    }

                    if(!rowData.isEmpty())((DefaultTableModel)paramTable.getModel()).addRow(rowData);
                }
            }
        }

        /**
         * Keeps only configured MIME types equal to one of seven strings, ignoring case, and pairs
         * each with a display name from the type combo. A display name whose type is not
         * configured gets no entry, so choosing it writes the display name itself as the type.
         */
        private void loadTypeNames() {
            Iterator it = action.application.getStore().getConfiguration().getMimeTypes().keySet().iterator();
            typeNames = new HashMap();
            while (it.hasNext()){
                String string = it.next().toString();
                if(string.equalsIgnoreCase("application/x-shockwave-flash"))typeNames.put("Macromedia Flash",string);
                else if(string.equalsIgnoreCase("video/quicktime"))typeNames.put("Quick Time Movie",string);
                else if(string.equalsIgnoreCase("application/x-mplayer2"))typeNames.put("Windows Media",string);
                else if(string.equalsIgnoreCase("audio/wav"))typeNames.put("Wav Audio",string);
                else if(string.equalsIgnoreCase("audio/mpeg3"))typeNames.put("Mp3 Audio",string);
                else if(string.equalsIgnoreCase("video/avi"))typeNames.put("Avi",string);
                else if(string.equalsIgnoreCase("application/vnd.rn-realmedia"))typeNames.put("Real Media",string);
            }
        }

        /**
         * Returns null for names typeNames does not hold, and saveFields then stores the name
         * unchanged.
         */
        private String getMimeType(String name){
            if(typeNames==null)return null;
            if(typeNames.get(name)!=null)return typeNames.get(name).toString();
            else return null;
        }

        /**
         * Reverse lookup by exact, case-sensitive comparison with the stored MIME string. A type
         * written in different case from the configured key finds no match and becomes a new combo
         * item.
         */
        private String getDisplayType(String value){
            if(typeNames == null)return null;
            Iterator it = typeNames.entrySet().iterator();
            while (it.hasNext())
              {
                Map.Entry entry = (Map.Entry) it.next();
                if(entry.getValue().equals(value)) return (String)entry.getKey();
              }
            return null;
        }

        /**
         * All three parts are rebuilt from the fields. Attributes the dialog has no field for are
         * carried over from the object, and the output attribute order follows HashMap iteration.
         */
        final void saveFields() {
            Map map = action.getObjectActionData();
            Map objectAttr = new HashMap();
            // Known attributes are left out here and re-added below only if their widget is
            // non-blank. Emptying a field therefore removes that attribute from the rebuilt
            // element.
            if (action.objectAttributes != null) {
                List knownAttr = java.util.Arrays.asList(new String[] {"name", "classid", "type", "align", "border",
                    "hspace", "vspace", "width", "height", "codebase", "data"});
                for (Iterator attrIter = action.objectAttributes.keySet().iterator(); attrIter.hasNext();) {
                    Object attrName = attrIter.next();
                    if (!knownAttr.contains(attrName) && action.objectAttributes.get(attrName) != null)
                        objectAttr.put(attrName, action.application.getOwner().encode(action.objectAttributes.get(attrName).toString()));
                }
            }
            List params = new ArrayList();
            Map param = new HashMap();
            StringBuffer alternate = new StringBuffer();

            // A blank area stores an empty buffer rather than null, so buildMarkup still writes
            // the surrounding newlines.
            if(alternateHtmlArea.getText().trim().length()!=0)alternate = new StringBuffer(alternateHtmlArea.getText());
            map.put(ALTERNATE_HTML_KEY, alternate);

            if(attribNameField.getText().trim().length()!=0)objectAttr.put("name", action.application.getOwner().encode(attribNameField.getText()));
            if(classIdField.getText().trim().length()!=0)objectAttr.put("classid", action.application.getOwner().encode(classIdField.getText()));
            // The chosen display name is translated to its MIME type when typeNames knows it;
            // otherwise the text itself is stored.
            if(typeCombo.getSelectedItem().toString().trim().length()!=0){
                if(getMimeType(typeCombo.getSelectedItem().toString())!=null)objectAttr.put("type",action.application.getOwner().encode(getMimeType(typeCombo.getSelectedItem().toString())));
                else objectAttr.put("type",action.application.getOwner().encode(typeCombo.getSelectedItem().toString()));
            }
            if(alignCombo.getSelectedItem().toString().trim().length()!=0)objectAttr.put("align", action.application.getOwner().encode(alignCombo.getSelectedItem().toString()));
            if(borderField.getText().trim().length()!=0)objectAttr.put("border", action.application.getOwner().encode(borderField.getText()));
            if(hspaceField.getText().trim().length()!=0)objectAttr.put("hspace", action.application.getOwner().encode(hspaceField.getText()));
            if(vspaceField.getText().trim().length()!=0)objectAttr.put("vspace", action.application.getOwner().encode(vspaceField.getText()));
            if(widthField.getText().trim().length()!=0)objectAttr.put("width", action.application.getOwner().encode(widthField.getText()));
            if(heightField.getText().trim().length()!=0)objectAttr.put("height", action.application.getOwner().encode(heightField.getText()));
            if(codebaseField.getText().trim().length()!=0)objectAttr.put("codebase", action.application.getOwner().encode(codebaseField.getText()));
            if(dataField.getText().trim().length()!=0)objectAttr.put("data", action.application.getOwner().encode(dataField.getText()));

            map.put(OBJECT_ATTR_KEY, objectAttr);

            // Stopping an in-progress cell edit commits the value being typed, which getValueAt
            // would not yet return otherwise.
            if(paramTable.getCellEditor()!= null && paramTable.getRowCount()>0)
            paramTable.getCellEditor().stopCellEditing();

            for(int i=0;i<paramTable.getRowCount();i++){
                // One scratch map is cleared and refilled per row, and a clone is stored, so each
                // stored param is independent. A row with a null cell, such as a freshly added
                // row, is skipped; an empty-string cell is kept.
                param.clear();
                if(paramTable.getValueAt(i, 0)==null || paramTable.getValueAt(i, 1)==null)continue;
                
                // Every param is rebuilt with just name and value, and the HashMap clone decides
                // their output order.
                param.put("name",action.application.getOwner().encode(paramTable.getValueAt(i, 0).toString()));
                param.put("value",action.application.getOwner().encode(paramTable.getValueAt(i, 1).toString()));
                params.add(((HashMap) param).clone());
            }

            map.put(PARAM_LIST_KEY, params);
            // Replaces all three parts of the action at once, so buildMarkup sees only what this
            // method built.
            action.setObjectActionData(map);
        }
    }
}
