/*
 * Runs a modal Swing dialog that inserts or edits an HTML object element and turns the result back
 * into markup. actionPerformed reads its inputs from the action's key/value store and parses any
 * existing markup into three shared fields: an attribute map, a list of param maps and an
 * alternate-content buffer. It then opens the nested dialog, which fills its widgets from those
 * fields through getObjectActionData. On confirmation saveData writes the widget values back
 * through setObjectActionData, and buildMarkup serializes them into the "markupString" value; on
 * cancel that value becomes null. The shared fields are cleared after each run, so one
 * invocation's data does not carry into the next.
 */
package com.dallator.eop.bean.custom.plugins;

import com.dallator.eop.bean.app.EditorApplication;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.attribute.editor.HeaderPanel;
import com.dallator.eop.bean.dialogs.RepositoryDialog;
import com.dallator.eop.editor.actions.RepresentableAction;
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
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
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
import org.xml.sax.InputSource;

/**
 * Class performing actual insert Object dialog logic.
 */
public class ObjectAction extends AbstractAction implements RepresentableAction {

  /**
   * Each entry is a Map from one param element's attribute names to values; null until markup is
   * parsed or the dialog saves.
   */
  private List params=null;
  /**
   * Built once in the constructor and reused by every loadMarkup call; stays null if building
   * fails.
   */
  private DocumentBuilder documentBuilder = null;
  /**
   * Child content of the object element other than params, serialized back to text; buildMarkup
   * trims it before writing.
   */
  private StringBuffer alternateHtml=null;
  /**
   * Attributes of the object element itself, keyed by attribute local name.
   */
  private Map objectAttributes=null;
  /**
   * The markup given to the current run, returned unchanged by buildMarkup when there is nothing
   * to rebuild or rebuilding fails.
   */
  private String markupString=null;

  /**
   * Keys of the Map exchanged between the action and its dialog by getObjectActionData and
   * setObjectActionData.
   */
  public final static String PARAMLIST_KEY="paramlist";
  public final static String ALTERNATE_HTML_KEY="alternateHTML";
  public final static String OBJECT_ATTR_KEY="objectAttr";

  private LangBase langBase;
  /**
   * Path of the file last chosen in the file-system browser; the dialog sets it, and it is saved
   * as an application property only when the dialog is confirmed.
   */
  private String lastBrowsedPath;
  /**
   * Set at the start of each actionPerformed call; the dialog reads it while building its widgets,
   * so it must be set before the dialog is created.
   */
  private EditorApplication application;

  public ObjectAction() {
    // Creating DocumentBuilder
    try {
      // Namespace awareness matters here because attributesToMap keys attributes by getLocalName,
      // which a DOM built without namespace support leaves null.
      DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
      documentBuilderFactory.setIgnoringElementContentWhitespace(false);
      documentBuilderFactory.setValidating(false);
      documentBuilderFactory.setNamespaceAware(true);
      // external entities and DTDs are not loaded
      documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      documentBuilder = documentBuilderFactory.newDocumentBuilder();
    } catch(Exception e) {
      // If building fails, documentBuilder stays null, so any later non-empty markup makes
      // loadMarkup throw and actionPerformed handles it like a parse error.
      e.printStackTrace();
    }
  }


  /**
   * Called when user selects Insert/Edit Object in Editor.
   */
  public void actionPerformed(ActionEvent e) {
    // retrieve current application instance
    application=(EditorApplication)getValue("application");

    // retrieve markup string
    String markup=(String)getValue("markupString");

    // A missing markup value is handled like empty markup: nothing is parsed and the dialog opens
    // with blank fields.
    if (null==markup) markup="";

    // Kept so buildMarkup can fall back to the original text.
    markupString=markup;

    // loading markup
    if (!markup.equalsIgnoreCase("")) {
      // parsing mark-up
      try {
        // Parsing must finish before the dialog is built, since populateFromData reads the fields
        // loadMarkup fills.
        loadMarkup(markup);
      }
      catch (Exception exc) {
        exc.printStackTrace();
        // Markup that cannot be parsed ends the action without showing the dialog; the null
        // "markupString" tells the caller that nothing is to be inserted.
        putValue("markupString",null);
        return;
      }
    }

    // show dialog
    langBase=(LangBase)getValue("langbase");

    // The title value is a language key translated through langBase, which must already be read
    // here because the dialog constructor looks up every label through it.
    String title=(String)getValue("title");

    ObjectActionDialog dialog = new ObjectActionDialog(this,(Frame)getValue("frame"),langBase.getString(title));

    CustomDialogUtil.centerOnComponent((Frame)getValue("frame"),dialog);

    // Widgets are filled before setVisible because the dialog is modal and setVisible(true) blocks
    // until it is hidden or disposed.
    dialog.populateFromData();

    dialog.setVisible(true);

    // getting back markup
    if (dialog.confirmed) {
      // saveData has already replaced the three shared fields when confirmed is true, so
      // buildMarkup works from the edited values rather than the parsed ones.
      markup=buildMarkup();
      putValue("markupString",markup);

      try {
        // Stores the last browsed file so the next chooser starts there; lastBrowsedPath keeps its
        // value across runs, and any exception here, including from saving, is ignored.
        application.getProperties().setProperty("insertobjdlgbrowsefs",lastBrowsedPath);
        application.saveProperties();
      }
      catch (Exception ex) { }
    }
    else putValue("markupString",null);

    // cleaning
    params=null;
    // Resetting the shared fields makes a later run with empty markup start from blank widgets
    // instead of the previous object's data.
    objectAttributes=null;
    alternateHtml=null;
  }


  /**
   * Expects markup whose root is the object element: its attributes go to objectAttributes, each
   * direct child named param (in any letter case) becomes a Map in params, and every other direct
   * child is serialized and appended to alternateHtml. Only direct children are examined, so a
   * param nested inside other content stays part of the alternate HTML. Throws on markup that is
   * not well-formed XML.
   */
  private void loadMarkup(String markup) throws Exception {
    InputSource inputSource = new InputSource(new StringReader(markup));
    inputSource.setSystemId("");
    Document document = documentBuilder.parse(inputSource);
    Element rootElem = document.getDocumentElement();
    NodeList children = rootElem.getChildNodes();
    Node node = null;

    // New containers on every parse, so content from an earlier parse is replaced rather than
    // appended to.
    alternateHtml=new StringBuffer();
    params=new ArrayList();
    objectAttributes=attributesToMap(rootElem.getAttributes());

    for (int i=0;i<children.getLength();i++) {
      node=(Node)children.item(i);

      if (node.getNodeName().equalsIgnoreCase("param")) {
        if (node.getAttributes()!=null) {
          NamedNodeMap attributes=node.getAttributes();
          // Each param keeps all of its attributes, not only name and value.
          Map param=attributesToMap(attributes);
          params.add(param);
        }
      }
      else {
        // For elements and other non-text nodes the type test is true and short-circuits, so a
        // null node value is never dereferenced. A text node is dropped only when it is exactly
        // one whitespace character, such as a lone newline between two params; longer text,
        // including runs like a newline plus indentation, is kept.
        String content=node.getNodeValue();
        if (node.getNodeType()!=Node.TEXT_NODE
          || content.length()!=1
          || !Character.isWhitespace(content.charAt(0))) {
            // Comments and other node kinds reach this branch too and are serialized as well.
            String markupPart=nodeToString(node);
            alternateHtml.append(markupPart);
        }
      }
    }
  }


  /**
   * Retrieves data from dialog in Map object.
   */
  public Map getObjectActionData() {
    // Builds a new Map on each call that refers to the current fields; a key is absent when its
    // field is null. Putting entries into this Map changes nothing in the action until it is
    // passed to setObjectActionData.
    Map objectActionData=new HashMap();

    if (params!=null) objectActionData.put(PARAMLIST_KEY,params);
    if (alternateHtml!=null) objectActionData.put(ALTERNATE_HTML_KEY,alternateHtml);
    if (objectAttributes!=null) objectActionData.put(OBJECT_ATTR_KEY,objectAttributes);

    return objectActionData;
  }


  /**
   * Sets data corresponding to the specified values to dialog
   */
  public void setObjectActionData(Map map) {
    // Replaces all three fields from the Map, so a missing key sets that field to null. Values
    // must be a StringBuffer, a Map and a List as cast here, or a ClassCastException is thrown.
    if (map==null)
      throw new IllegalArgumentException("map can't be null");

    alternateHtml=(StringBuffer)map.get(ALTERNATE_HTML_KEY);
    objectAttributes=(Map)map.get(OBJECT_ATTR_KEY);
    params=(List)map.get(PARAMLIST_KEY);
  }


  /**
   * Returns Map containing all attributes contained in specified NamedNodeMap.
   */
  private Map attributesToMap(NamedNodeMap nodeMap) {
    // Returns null for a null map, which the DOM gives for non-element nodes. The LinkedHashMap
    // keeps the order in which the NamedNodeMap lists the attributes, and that order decides the
    // column order of a param's row in populateFromData. Two attributes with the same local name
    // in different namespaces share one key, and the later one wins.
    if (nodeMap==null) return null;

    Map map=new LinkedHashMap();
    Node node=null;

    for (int i=0;i<nodeMap.getLength();i++) {
      node=nodeMap.item(i);
      map.put(node.getLocalName(),node.getNodeValue());
    }

    return map;
  }


  /**
   * Transforms specified Node into string.
   */
  private static String nodeToString(Node node) {
    // Creates a new identity Transformer per call and omits the XML declaration, so each fragment
    // can be appended to the alternate HTML as plain markup. On a transform error the trace is
    // printed and whatever was written so far, possibly an empty string, is returned.
    StringWriter sw = new StringWriter();

    try {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StreamResult result = new StreamResult(sw);
      DOMSource source = new DOMSource(node);
      t.transform(source, result);
    }
    catch (Exception e) {
     e.printStackTrace();
    }

    return sw.toString();
  }


  /**
   * @see com.dallator.eop.editor.actions.RepresentableAction#getRepresentationImage
   */
  public Image getRepresentationImage(String name, Hashtable table) {
    // No representation image is supplied.
    return null;
  }


  /**
   * @see com.dallator.eop.editor.actions.RepresentableAction#getBaseline
   */
  public int getBaseline() {
    return 0;
  }


 /**
  * Builds markup string from dialog's and user's input.
  *@return Markup
  */
  private String buildMarkup() {

    // The fallback to the original text applies only when all three fields are null; after a
    // confirmed dialog saveData has set each of them, so the markup is rebuilt. For instance,
    // attributes {data=a.swf}, one param {name=q, value=high} and empty alternate content give
    // <object data="a.swf"><param name="q" value="high" /> followed by two newlines and </object>;
    // attribute order inside each tag follows the maps' key order.
    if ((alternateHtml==null) && (objectAttributes==null) && (params==null))
      return markupString;

    StringBuffer markup=new StringBuffer();
    try {
      markup.append("<object");
      markup.append(attributesString());
      markup.append(">");
      markup.append(paramsString());
      markup.append("\n");
      markup.append(alternateHtml.toString().trim());
      markup.append("\n");
      markup.append("</object>");
    } catch (Exception e) {
      // Any exception while building returns the original markup instead of partial output.
      e.printStackTrace();
      return markupString;
    }

    return markup.toString().trim();
  }


  /**
   * Returns String representation for all object's attributes.
   */
  private String attributesString() {
    // Writes each pair as name="value" with a leading space, in the map's key order. Values are
    // inserted as stored, so escaping must already be applied, which saveData does through the
    // entity converter. Null attributes give an empty string and so a bare <object>.
    if (objectAttributes==null) return "";

    StringBuffer strAttributes=new StringBuffer();
    Object[] keys=objectAttributes.keySet().toArray();

    for (int i=0;i<keys.length;i++) {
      strAttributes.append(" ");
      strAttributes.append(keys[i]);
      strAttributes.append("=");
      strAttributes.append("\"");
      strAttributes.append(objectAttributes.get(keys[i]));
      strAttributes.append("\"");
    }
    return strAttributes.toString();
  }


  /**
   * Returns String representation for all declared parameters for object.
   */
  private String paramsString() {
    // Each param goes on its own line; the final trim removes the leading newline, so the first
    // param follows the opening tag directly. Null params give an empty string.
    if (params==null) return "";

    Map param=null;
    StringBuffer strParams = new StringBuffer();

    for (int i=0;i<params.size();i++) {
      param=(Map)params.get(i);
      strParams.append("\n");
      strParams.append(paramToString(param));
    }
    return strParams.toString().trim();
  }


  /**
   * Returns String representation for specified param.
   */
  private String paramToString(Map param) {
    // Every key of the map becomes an attribute of a self-closing param tag, so a map holding name
    // and value gives <param name="..." value="..." /> and an empty map gives <param />.
    StringBuffer strParam = new StringBuffer();
    Object[] keys=param.keySet().toArray();

    strParam.append("<param");
      for (int i=0;i<keys.length;i++) {
        strParam.append(" ");
        strParam.append(keys[i]);
        strParam.append("=");
        strParam.append("\"");
        strParam.append(param.get(keys[i]));
        strParam.append("\"");
      }

    strParam.append(" />");
    return strParam.toString().trim();
  }


  /**
   * Dialog representing user interface for Object properties
   */
  static class ObjectActionDialog extends JDialog{

    // main part: tabs and button controls
    JPanel mainPanel;
    JTabbedPane tabbedPane;

    // source tab widgets
    JPanel sourcePanel;
    JLabel sourceLabel;
    JTextField dataField;
    JButton browseRepositoryButton;
    JButton browseFsButton;
    JLabel typeLabel;
    JComboBox typeCombo;

    // object tag tab widgets
    JPanel objectPanel;
    JLabel attribNameLabel;
    JTextField nameField;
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

    // parameters tab widgets
    JPanel paramsPanel;
    JTable paramTable;
    JScrollPane paramScroll;
    JButton addButton;
    JButton removeButton;

    // supported Object types
    HashMap typeNames;

    /**
     * Set only by the OK button or Enter on it. Closing the window resets it to false, while
     * Cancel and Escape leave it at its initial false, and actionPerformed reads it after the
     * modal dialog returns.
     */
    protected boolean confirmed;

    /**
     * The action whose fields the dialog reads and writes; its langBase and application are used
     * throughout widget construction.
     */
    private ObjectAction outer;


    /**
     * Creates dialog instance.
     */
    public ObjectActionDialog(ObjectAction action, Frame parent, String title) {
      // Modal, so setVisible(true) in actionPerformed blocks until the dialog closes. outer must
      // be assigned before layoutDialog because building the widgets reads the action's langBase
      // and application; loadTypeNames fills the display-name map that populateFromData and
      // saveData use later.
      super(parent, title, true);

      outer=action;
      confirmed = false;

      addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          confirmed = false;
        }
      });

      // widgets layout
      getContentPane().setLayout(new BorderLayout());

      setResizable(false);

      loadTypeNames();

      layoutDialog();
      pack();
    }


    /**
     * Overrides <code>createRootPane</code> method in order to
     * allow closing dialog by pressing ESC button.
     */
    protected JRootPane createRootPane() {
        // Escape is bound in the root pane's when-in-focused-window map, so it works whichever
        // widget has focus. dispose closes the dialog without saveData and without setting
        // confirmed, so the edit counts as cancelled.
        JRootPane rootPane = new JRootPane();
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        Action actionListener = new AbstractAction() {
            public void actionPerformed(ActionEvent actionEvent) {
                dispose();
            }
        };
        InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        inputMap.put(stroke, "dispose");
        rootPane.getActionMap().put("dispose", actionListener);
        return rootPane;
    }


    /**
     * Tabs fill the centre, with the OK and Cancel row at the bottom.
     */
    private void layoutDialog() {
      getContentPane().add(createTabs(), BorderLayout.CENTER);
      getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
    }


    /**
     * Builds the three tabs, Source, Object tag and Parameters, each laid out with its own
     * GridBagLayout. Within a tab one GridBagConstraints is reused, so every setting carries over
     * to the following components until it is changed.
     */
    private JPanel createTabs() {
      mainPanel = new JPanel();

      tabbedPane = new JTabbedPane();
      tabbedPane.setTabPlacement(JTabbedPane.BOTTOM);

      /* source tab widgets */
      sourcePanel = new JPanel();
      // source label
      sourceLabel = new JLabel(outer.langBase.getString("SOURCE"));
      // source editing field
      dataField = new JTextField();
      dataField.setColumns(20);
      // browse button for file system
      browseFsButton = new JButton(outer.langBase.getString("BROWSE_FS"));
      browseFsButton.addActionListener(new BrowseFileListener());
      // type label
      typeLabel = new JLabel(outer.langBase.getString("TYPE"));
      // Object type combo box
      String[] itemStrings={"Macromedia Flash", "Quick Time Movie", "Windows Media", "Wav Audio", "Mp3 Audio", "Avi", "Real Media"};
      // The combo lists display names. loadTypeNames maps those found among the configured MIME
      // types, and saveData writes the mapped MIME type, or the display name itself when there is
      // no mapping. The combo is not editable and starts on its first entry, so a new object gets
      // a type unless the user changes it.
      typeCombo=new JComboBox(itemStrings);

      /* object tag tab widgets */
      objectPanel = new JPanel();
      // attribute name label
      attribNameLabel = new JLabel(outer.langBase.getString("ATTRIB_NAME"));
      // attribute name editing field
      nameField = new JTextField();
      nameField.setColumns(20);
      // class id label
      classIdLabel = new JLabel(outer.langBase.getString("CL"));
      // class id editing field
      classIdField = new JTextField();
      classIdField.setColumns(20);
      // align label
      alignLabel = new JLabel(outer.langBase.getString("IMG_ALIGNMENT"));
      // align combo box
      String[] alignments={"","top","middle","bottom","left","right"};
      // The empty first entry stands for no alignment: saveData skips a blank selection, so no
      // align attribute is written.
      alignCombo=new JComboBox(alignments);
      // horizontal space label
      hspaceLabel = new JLabel(outer.langBase.getString("HSPACE"));
      // horizontal space edit field
      hspaceField = new JTextField();
      // vertical space label
      vspaceLabel = new JLabel(outer.langBase.getString("VSPACE"));
      // vertical space edit field
      vspaceField = new JTextField();
      // border width label
      borderLabel = new JLabel(outer.langBase.getString("BLW"));
      // border edit field
      borderField = new JTextField();
      // width label
      widthLabel = new JLabel(outer.langBase.getString("HR_WDT"));
      // width edit field
      widthField = new JTextField();
      // height label
      heightLabel = new JLabel(outer.langBase.getString("HEIGHT"));
      // height edit field
      heightField = new JTextField();
      // alternate html text field
      alternateHtmlLabel = new JLabel(outer.langBase.getString("ALTERNATEHTML"));
      alternateHtmlArea = new JTextArea();
      alternateHtmlScroll=new JScrollPane(alternateHtmlArea);
      alternateHtmlScroll.setPreferredSize(new Dimension(200,50));
      // codebase label
      codebaseLabel = new JLabel(outer.langBase.getString("CDBS"));
      // codebase field
      codebaseField = new JTextField();
      codebaseField.setColumns(20);

      /* parameters tab widgets */
      paramsPanel = new JPanel();
      // parameters table
      Vector columnNames = new Vector(2);
      columnNames.add(outer.langBase.getString("ATTRIB_NAME"));
      columnNames.add(outer.langBase.getString("VALUE"));
      // Two columns, name and value, and no rows; populateFromData and the Add button append rows.
      DefaultTableModel tableModel = new DefaultTableModel(null, columnNames);
      paramTable = new JTable(tableModel);
      paramTable.setPreferredScrollableViewportSize(new Dimension(200, 50));
      paramScroll = new JScrollPane(paramTable);
      // param buttons
      addButton = new JButton(outer.langBase.getString("ADD"));
      addButton.addActionListener(new ParamButtonListener());
      removeButton = new JButton(outer.langBase.getString("RMV"));
      removeButton.addActionListener(new ParamButtonListener());

      // widgets layout

      GridBagLayout gridbag = new GridBagLayout();
      GridBagConstraints c = new GridBagConstraints();

      sourcePanel.setLayout(gridbag);
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(2, 2, 2, 2);

      gridbag.setConstraints(sourceLabel, c);
      sourcePanel.add(sourceLabel);
      c.weightx = 1;
      c.gridx = 1;
      gridbag.setConstraints(dataField, c);
      sourcePanel.add(dataField);

      // Row 0 holds the label and source field, plus the file-system button in column 2 when
      // browsing is allowed.
      if (outer.application.isFileSystemBrowsingAllowed()) {
        c.gridx = 2;
        gridbag.setConstraints(browseFsButton, c);
        sourcePanel.add(browseFsButton);
      }

      // The repository button goes under the file-system button in row 1, or takes its place in
      // row 0 when file-system browsing is off (ind=1 gives gridy 0). The type row then follows at
      // gridy 2 or 1 respectively, and at gridy 1 when there is no repository.
      if (outer.application.getRepository("OBJECT")!=null) {
        browseRepositoryButton = new JButton(outer.langBase.getString("BROWSE_REPOSITORY"));
        browseRepositoryButton.addActionListener(new RepositoryListener());

        int ind=0;
        if (!outer.application.isFileSystemBrowsingAllowed()) ind=1;

        c.gridx = 2;
        c.gridy = 1-ind;
        gridbag.setConstraints(browseRepositoryButton, c);
        sourcePanel.add(browseRepositoryButton);

        c.gridy=2-ind;
      }
      else c.gridy = 1;

      c.gridx = 0;
      gridbag.setConstraints(typeLabel, c);
      sourcePanel.add(typeLabel);
      c.gridx = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      gridbag.setConstraints(typeCombo, c);
      sourcePanel.add(typeCombo);


      tabbedPane.add(outer.langBase.getString("SOURCE"), sourcePanel);

      /* object tab layout */
      gridbag = new GridBagLayout();
      c = new GridBagConstraints();
      objectPanel.setLayout(gridbag);
      // Four-column grid: labels and fields alternate, single full-width fields span three
      // columns, and each HeaderPanel spans all four as a separator.
      c.weightx = 1;
      c.insets = new Insets(2, 2, 2, 2);
      c.fill = GridBagConstraints.HORIZONTAL;
      gridbag.setConstraints(attribNameLabel, c);
      objectPanel.add(attribNameLabel);
      c.gridx = 1;
      c.gridwidth = 3;
      gridbag.setConstraints(nameField, c);
      objectPanel.add(nameField);
      c.gridx = 0;
      c.gridy = 1;
      c.gridwidth = 1;
      gridbag.setConstraints(classIdLabel, c);
      objectPanel.add(classIdLabel);
      c.gridx = 1;
      c.gridwidth = 3;
      gridbag.setConstraints(classIdField, c);
      objectPanel.add(classIdField);

      // delimiter (header panel)
      HeaderPanel headerPanel = new HeaderPanel();
      c.gridx = 0;
      c.gridy = 2;
      c.gridwidth = 4;
      gridbag.setConstraints(headerPanel, c);
      objectPanel.add(headerPanel);

      c.gridy = 3;
      c.gridwidth = 1;
      gridbag.setConstraints(alignLabel, c);
      objectPanel.add(alignLabel);
      c.gridx = 1;
      gridbag.setConstraints(alignCombo, c);
      objectPanel.add(alignCombo);
      c.gridx = 2;
      gridbag.setConstraints(borderLabel, c);
      objectPanel.add(borderLabel);
      c.gridx = 3;
      borderField.setColumns(6);
      gridbag.setConstraints(borderField, c);
      objectPanel.add(borderField);

      c.gridx = 0;
      c.gridy = 4;
      gridbag.setConstraints(hspaceLabel, c);
      objectPanel.add(hspaceLabel);
      c.gridx = 1;
      gridbag.setConstraints(hspaceField, c);
      objectPanel.add(hspaceField);
      c.gridx = 2;
      gridbag.setConstraints(vspaceLabel, c);
      objectPanel.add(vspaceLabel);
      c.gridx = 3;
      gridbag.setConstraints(vspaceField, c);
      objectPanel.add(vspaceField);

      c.gridx = 0;
      c.gridy = 5;
      gridbag.setConstraints(widthLabel, c);
      objectPanel.add(widthLabel);
      c.gridx = 1;
      gridbag.setConstraints(widthField, c);
      objectPanel.add(widthField);
      c.gridx = 2;
      gridbag.setConstraints(heightLabel, c);
      objectPanel.add(heightLabel);
      c.gridx = 3;
      gridbag.setConstraints(heightField, c);
      objectPanel.add(heightField);

      // delimiter (header panel)
      headerPanel = new HeaderPanel();
      c.gridx = 0;
      c.gridy = 6;
      c.gridwidth = 4;
      gridbag.setConstraints(headerPanel, c);
      objectPanel.add(headerPanel);

      c.gridx = 0;
      c.gridy = 7;
      c.gridwidth = 1;
      gridbag.setConstraints(alternateHtmlLabel, c);
      objectPanel.add(alternateHtmlLabel);
      c.gridx = 1;
      c.gridwidth = 3;
      gridbag.setConstraints(alternateHtmlScroll, c);
      objectPanel.add(alternateHtmlScroll);

      // delimiter (header panel)
      headerPanel = new HeaderPanel();
      c.gridx = 0;
      c.gridy = 8;
      c.gridwidth = 4;
      gridbag.setConstraints(headerPanel, c);
      objectPanel.add(headerPanel);

      c.gridx = 0;
      c.gridy = 9;
      c.gridwidth = 1;
      gridbag.setConstraints(codebaseLabel, c);
      objectPanel.add(codebaseLabel);
      c.gridx = 1;
      c.gridwidth = 3;
      // A larger bottom inset leaves a margin under the last row of the tab.
      c.insets = new Insets(2, 2, 5, 2);
      gridbag.setConstraints(codebaseField, c);
      objectPanel.add(codebaseField);

      tabbedPane.add(outer.langBase.getString("OBJECTTAG"), objectPanel);


      /* parameters tab layout */
      gridbag = new GridBagLayout();
      c = new GridBagConstraints();
      paramsPanel.setLayout(gridbag);
      // The table's scroll pane spans four rows in column 0 and takes all extra space; Add and
      // Remove sit in column 1, rows 1 and 2, with no vertical weight.
      c.weighty = 1;
      c.weightx = 1;
      c.gridheight = 4;
      c.fill = GridBagConstraints.BOTH;
      gridbag.setConstraints(paramScroll, c);
      paramsPanel.add(paramScroll);
      c.gridx = 1;
      c.gridy = 1;
      c.weighty = 0;
      c.gridheight = 1;
      c.insets = new Insets(2, 5, 5, 2);
      gridbag.setConstraints(addButton, c);
      paramsPanel.add(addButton);
      c.gridy = 2;
      gridbag.setConstraints(removeButton, c);
      paramsPanel.add(removeButton);

      tabbedPane.add(outer.langBase.getString("PARAMETER"), paramsPanel);

      mainPanel.add(tabbedPane);

      return mainPanel;
    }


    /**
     * Besides the click handlers, key listeners make Enter on a focused button act like clicking
     * it.
     */
    private JPanel createButtonPanel() {
      JPanel jp = new JPanel(new FlowLayout(FlowLayout.CENTER));

      JButton ok_bt = new JButton(outer.langBase.getString("BTN_OK"));
      ok_bt.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // confirmed must be set and saveData run before hiding, because hiding lets
          // actionPerformed continue and read the saved fields.
          confirmed = true;
          saveData();
          setVisible(false);
        }
      });
      jp.add(ok_bt);

      JButton cancel_bt = new JButton(outer.langBase.getString("BTN_CANCEL"));
      cancel_bt.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Only hides; confirmed is still false, so actionPerformed sets the markup to null.
          setVisible(false);
        }
      });
      jp.add(cancel_bt);

      ok_bt.addKeyListener(new KeyListener() {
        public void keyTyped(KeyEvent ke) {
        }

        public void keyPressed(KeyEvent ke) {
        }

        public void keyReleased(KeyEvent ke){
          // Repeats the OK click steps when Enter is released while this button has focus.
          if (ke.getKeyCode()==KeyEvent.VK_ENTER) {
            confirmed = true;
            saveData();
            setVisible(false);
          }
        }
      });

      cancel_bt.addKeyListener(new KeyListener() {
        public void keyTyped(KeyEvent ke) {
        }

        public void keyPressed(KeyEvent ke) {
        }

        public void keyReleased(KeyEvent ke){
          if (ke.getKeyCode()==KeyEvent.VK_ENTER) setVisible(false);
        }
      });

      return jp;
    }


    /**
     * Populates widgets with data collected from markup.
     */
    private void populateFromData() {
      // Reads the action's fields through a fresh Map and copies them into the widgets. Every
      // value passes through the entity converter's unescape, the counterpart of the escape
      // applied in saveData. Widgets with no matching attribute keep their empty defaults.
      Map objectActionData=outer.getObjectActionData();

      // populate alternate html
      if (objectActionData.get(ALTERNATE_HTML_KEY)!=null) {
        alternateHtmlArea.setText(objectActionData.get(ALTERNATE_HTML_KEY).toString());
      }

      // populate object's data if exists
      if (objectActionData.get(OBJECT_ATTR_KEY)!=null) {
        // The cast needs a HashMap; the LinkedHashMap built by attributesToMap and the HashMap
        // built by saveData both qualify.
        Map objectData=(HashMap)objectActionData.get(OBJECT_ATTR_KEY);

        // populate object's name
        if (objectData.get("name")!=null) {
          nameField.setText(outer.application.getEntityConverter().unescape(objectData.get("name").toString()));
        }

        // populate object's class id
        if (objectData.get("classid")!=null) {
          classIdField.setText(outer.application.getEntityConverter().unescape(objectData.get("classid").toString()));
        }

        // populate object's type
        if (objectData.get("type")!=null) {
          // A MIME type with a display name selects that name; for example, video/quicktime
          // selects Quick Time Movie when that type is configured. Any other type is added to the
          // combo as a new entry and selected, so saveData writes it back as its own text.
          if (getDisplayName(objectData.get("type").toString())!=null)
            typeCombo.setSelectedItem(outer.application.getEntityConverter().unescape(getDisplayName(objectData.get("type").toString())));
          else {
            typeCombo.addItem(outer.application.getEntityConverter().unescape(objectData.get("type").toString()));
            typeCombo.setSelectedItem(outer.application.getEntityConverter().unescape(objectData.get("type").toString()));
          }
        }

        // populate align
        if (objectData.get("align")!=null) {
          // An align value that is not among the combo entries leaves the selection unchanged,
          // because setSelectedItem on a non-editable combo ignores unknown items.
          alignCombo.setSelectedItem(outer.application.getEntityConverter().unescape(objectData.get("align").toString()));
        }

        // populate border
        if (objectData.get("border")!=null) {
          borderField.setText(outer.application.getEntityConverter().unescape(objectData.get("border").toString()));
        }

        // populate horizontal space
        if (objectData.get("hspace")!=null) {
          hspaceField.setText(outer.application.getEntityConverter().unescape(objectData.get("hspace").toString()));
        }

        // populate vertical space
        if (objectData.get("vspace")!=null) {
          vspaceField.setText(outer.application.getEntityConverter().unescape(objectData.get("vspace").toString()));
        }

        // populate width
        if (objectData.get("width")!=null) {
          widthField.setText(outer.application.getEntityConverter().unescape(objectData.get("width").toString()));
        }

        // populate height
        if (objectData.get("height")!=null) {
          heightField.setText(outer.application.getEntityConverter().unescape(objectData.get("height").toString()));
        }

        // populate codebase
        if (objectData.get("codebase")!=null) {
          codebaseField.setText(outer.application.getEntityConverter().unescape(objectData.get("codebase").toString()));
        }

        // populate source
        if (objectData.get("data")!=null) {
          dataField.setText(outer.application.getEntityConverter().unescape(objectData.get("data").toString()));
        }
      }

      // populate paramList data if exists
      if (objectActionData.get(PARAMLIST_KEY)!=null) {
        String key=null;
        Vector data=null;

        // Each param Map becomes one table row whose cells are its values in key order, so a
        // parsed <param name="q" value="high"> gives the row q, high. Any exception stops reading
        // that param's remaining keys, and a param that yields no values adds no row.
        Iterator iterator=((List)objectActionData.get(PARAMLIST_KEY)).iterator();

        while (iterator.hasNext()) {
          data = new Vector();
          Map objectData=(HashMap)iterator.next();

          for (Iterator i=objectData.keySet().iterator();i.hasNext();) {
            try {
              key=outer.application.getEntityConverter().unescape(i.next().toString());
              data.add(outer.application.getEntityConverter().unescape(objectData.get(key).toString()));
            }
            catch (Exception exc) {break;}
          }

          if (!data.isEmpty()) ((DefaultTableModel)paramTable.getModel()).addRow(data);
        }
      }
    }


    /**
     * Loads supported Object type names
     */
    private void loadTypeNames() {
      // Maps display names to MIME types, but only for MIME types listed in the application's
      // configuration. Matching is case-insensitive, and the stored value keeps the
      // configuration's spelling. A configuration containing video/quicktime, for example, yields
      // Quick Time Movie -> video/quicktime, while a display name with no configured type gets no
      // entry. Runs in the constructor, before populateFromData and saveData use the map.
      Iterator iterator=outer.application.getConfiguration().getMimeTypeSettings().getMimeTypes().keySet().iterator();

      typeNames = new HashMap();

      String mimeType=null;

      while (iterator.hasNext()) {
        mimeType=iterator.next().toString();
        if (mimeType.equalsIgnoreCase("application/x-shockwave-flash")) {
          typeNames.put("Macromedia Flash",mimeType);
          continue;
        }
        else if (mimeType.equalsIgnoreCase("video/quicktime")) {
          typeNames.put("Quick Time Movie",mimeType);
          continue;
        }
        else if (mimeType.equalsIgnoreCase("application/x-mplayer2")) {
          typeNames.put("Windows Media",mimeType);
          continue;
        }
        else if (mimeType.equalsIgnoreCase("audio/wav")) {
          typeNames.put("Wav Audio",mimeType);
          continue;
        }
        else if (mimeType.equalsIgnoreCase("audio/mpeg3")) {
          typeNames.put("Mp3 Audio",mimeType);
          continue;
        }
        else if (mimeType.equalsIgnoreCase("video/avi")) {
          typeNames.put("Avi",mimeType);
          continue;
        }
        else if (mimeType.equalsIgnoreCase("application/vnd.rn-realmedia")) {
          typeNames.put("Real Media",mimeType);
          continue;
        }
      }
    }


    /**
     * Returns mime type corresponding for specified type name or <code>null</code> if not found.
     */
    private String getMimeType(String typeName) {
      // Returns the configured MIME type for a combo entry, or null when the entry is not a known
      // display name; saveData then stores the entry text itself as the type.
      if (typeNames==null) return null;

      if (typeNames.get(typeName)!=null) return typeNames.get(typeName).toString();

      return null;
    }


    /**
     * Return type name corresponding to specified mime type or <code>null</code> if not found.
     */
    private String getDisplayName(String mimeType) {
      // Linear search over the map's values using exact, case-sensitive comparison.
      if (typeNames==null) return null;

      Set set = typeNames.entrySet();
      Iterator iterator = set.iterator();
      Map.Entry me = null;

      while(iterator.hasNext()) {
        me = (Map.Entry)iterator.next();
        if (me.getValue().equals(mimeType)) return (String)me.getKey();
      }
      return null;
    }


    /**
     * Saves data to Map object.
     */
    final void saveData() {
      // Builds new attribute and param containers from the widgets and hands them to the action
      // through setObjectActionData; entries put into the Map alone would not reach the action.
      // Attributes the dialog has no widget for are copied first, so an id on the original object,
      // for example, survives the edit, while a known attribute whose widget is left blank is
      // dropped.
      Map objectActionData=(Map)outer.getObjectActionData();
      Map objectData=new HashMap();
      if (outer.objectAttributes!=null) {
        List knownAttr=java.util.Arrays.asList(new String[] {"name","classid","type","align","border",
          "hspace","vspace","width","height","codebase","data"});
        for (Iterator attrIter=outer.objectAttributes.keySet().iterator();attrIter.hasNext();) {
          Object attrName=attrIter.next();
          // Matching is case-sensitive, so an attribute spelled NAME counts as unknown and is
          // copied as it is.
          if (!knownAttr.contains(attrName) && outer.objectAttributes.get(attrName)!=null)
            objectData.put(attrName,outer.application.getEntityConverter().escape(outer.objectAttributes.get(attrName).toString()));
        }
      }
      List params=new ArrayList();
      HashMap param=new HashMap();

      // save alternate html
      StringBuffer altHTML=new StringBuffer();

      // Whitespace-only alternate content is stored as an empty buffer; any other text is kept
      // untrimmed, and buildMarkup trims it.
      if (alternateHtmlArea.getText().trim().length()!=0)
        altHTML=new StringBuffer(alternateHtmlArea.getText());

      objectActionData.put(ALTERNATE_HTML_KEY,altHTML);

      // save name
      if (nameField.getText().trim().length()!=0)
        objectData.put("name",outer.application.getEntityConverter().escape(nameField.getText()));

      // save class id
      if (classIdField.getText().trim().length()!=0)
        objectData.put("classid",outer.application.getEntityConverter().escape(classIdField.getText()));

      // save type
      if (typeCombo.getSelectedItem().toString().trim().length()!=0) {
        if (getMimeType(typeCombo.getSelectedItem().toString())!=null)
          objectData.put("type",outer.application.getEntityConverter().escape(getMimeType(typeCombo.getSelectedItem().toString())));
        else
          objectData.put("type",outer.application.getEntityConverter().escape(typeCombo.getSelectedItem().toString()));
      }

      // save align
      if (alignCombo.getSelectedItem().toString().trim().length()!=0)
        objectData.put("align",outer.application.getEntityConverter().escape(alignCombo.getSelectedItem().toString()));

      // save border
      if (borderField.getText().trim().length()!=0)
        objectData.put("border",(outer.application.getEntityConverter().escape(borderField.getText())));

      // save hspace
      if (hspaceField.getText().trim().length()!=0)
        objectData.put("hspace",outer.application.getEntityConverter().escape(hspaceField.getText()));

      // save vspace
      if (vspaceField.getText().trim().length()!=0)
        objectData.put("vspace",outer.application.getEntityConverter().escape(vspaceField.getText()));

       // save width
      if (widthField.getText().trim().length()!=0)
        objectData.put("width",outer.application.getEntityConverter().escape(widthField.getText()));

      // save height
      if (heightField.getText().trim().length()!=0)
        objectData.put("height",outer.application.getEntityConverter().escape(heightField.getText()));

      // save codebase
      if (codebaseField.getText().trim().length()!=0)
        objectData.put("codebase",outer.application.getEntityConverter().escape(codebaseField.getText()));

      // save data
      if (dataField.getText().trim().length()!=0)
        objectData.put("data",outer.application.getEntityConverter().escape((dataField.getText())));

      // save to object action data
      objectActionData.put(OBJECT_ATTR_KEY,objectData);

      // save parameters
      if (paramTable.getCellEditor()!=null && paramTable.getRowCount()>0) paramTable.getCellEditor().stopCellEditing();

      // The cell editor is stopped first so a value still being typed reaches the model. Rows
      // where either cell is null, such as a newly added row never edited, are skipped. The single
      // param map is cleared for each row and cloned into the list, so each list entry is a
      // separate map.
      for (int i=0;i<paramTable.getRowCount();i++) {
        param.clear();
        if (paramTable.getValueAt(i,0)!=null && paramTable.getValueAt(i,1)!=null) {
          param.put("name",outer.application.getEntityConverter().escape(paramTable.getValueAt(i,0).toString()));
          param.put("value",outer.application.getEntityConverter().escape(paramTable.getValueAt(i,1).toString()));
          params.add(param.clone());
        }
      }

      // save to object action data
      objectActionData.put(PARAMLIST_KEY,params);

      // Only this call makes the edits visible to the action; buildMarkup then reads the replaced
      // fields.
      outer.setObjectActionData(objectActionData);
    }


    /**
     * Listener for parameters buttons (Add, Remove).
     */
    private class ParamButtonListener implements ActionListener {

      /**
       * Both buttons share this listener class and are told apart by identity. Add appends an
       * empty row, which DefaultTableModel pads with null cells, and Remove deletes the selected
       * row, doing nothing when no row is selected.
       */
      public void actionPerformed(ActionEvent e) {
        JButton source = (JButton)e.getSource();

        if (source==addButton) ((DefaultTableModel)paramTable.getModel()).addRow(new Vector());
        else {
          int selRow=paramTable.getSelectedRow();
          if (selRow!=-1) ((DefaultTableModel)paramTable.getModel()).removeRow(selRow);
        }
      }
    }


    /**
     * Listener for repository browse button.
     */
    private class RepositoryListener implements ActionListener {

			/**
			 * Opens the browser for the same "OBJECT" repository whose presence created this
			 * button, centred on this dialog. After setVisible(true) returns, the resolved URL is
			 * written into the source field.
			 */
			public void actionPerformed(ActionEvent e) {
				RepositoryDialog dialog = new RepositoryDialog("OBJECT", outer.application, (LangBase)outer.getValue("langbase"), ObjectActionDialog.this, outer.langBase.getString("BROWSE_REPOSITORY"), true, false);
				dialog.setVisible(false);
				dialog.setResizable(false);
				CustomDialogUtil.centerOnComponent(ObjectActionDialog.this, dialog);
				dialog.setVisible(true);
				dataField.setText(dialog.resolveUrl());
			}
    }


    /**
     * Listener for file system browse button.
     */
    private class BrowseFileListener implements ActionListener {

      /**
       * Starts the chooser at the path saved under insertobjdlgbrowsefs when present. On approval
       * the source field gets the application's URL for the chosen file, and its path is kept in
       * lastBrowsedPath, which actionPerformed saves only if the dialog is confirmed.
       */
      public void actionPerformed(ActionEvent e) {
        JFileChooser browseFS=outer.application.getFileChooser();

        if (outer.application.getProperties().getProperty("insertobjdlgbrowsefs")!=null)
          browseFS.setCurrentDirectory(new File(outer.application.getProperties().getProperty("insertobjdlgbrowsefs")));

        int res=browseFS.showOpenDialog(ObjectActionDialog.this);

        if (res==JFileChooser.APPROVE_OPTION) {
          dataField.setText(outer.application.getFileUrl(browseFS.getSelectedFile()));
          outer.lastBrowsedPath=browseFS.getSelectedFile().toString();
        }
      }
    }
  }


}
