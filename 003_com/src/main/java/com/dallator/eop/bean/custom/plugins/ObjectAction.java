/*
 * Edits one HTML object element through a modal Swing dialog, exchanging markup with its caller
 * through the action's "markupString" value. actionPerformed parses that markup into three shared
 * fields: the object's attributes, a list of param attribute maps, and the remaining child content
 * as alternate HTML. The inner dialog copies those fields into its controls in populateFields and,
 * on OK, saveFields replaces them with what the user entered. buildMarkup then reassembles an
 * object element from the fields and stores it under "markupString", which is set to null on
 * cancel or when parsing throws. The "application", "langbase", "title" and "frame" values must be
 * set on the action before it runs, and the shared fields are cleared at the end of each run.
 */
package com.dallator.eop.bean.custom.plugins;

import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.dialog.RepositoryBrowserDialog;
import com.dallator.eop.bean.attribute.SeparatorPanel;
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
import javax.swing.JButton;
import javax.swing.JComboBox;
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
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ObjectAction extends AbstractAction implements InlineRepresentation {

	/**
	 * Attribute maps of the param children: one LinkedHashMap per param from parseMarkup, or one
	 * HashMap per complete table row from saveFields. It is null when nothing has been parsed or
	 * saved in this run.
	 */
	private List paramList = null;

	/**
	 * Built once in the constructor. It stays null if setup fails, and parseMarkup then throws,
	 * which actionPerformed turns into a null markupString.
	 */
	private DocumentBuilder documentBuilder = null;

	/**
	 * Serialized non-param children of the object element, concatenated in document order.
	 */
	private StringBuffer alternateHtml = null;

	/**
	 * Object element attributes keyed by local name; null until parseMarkup or saveFields fills
	 * it.
	 */
	private Map objectAttributes = null;

	/**
	 * The markup as received. buildMarkup returns it unchanged when nothing was parsed or saved,
	 * or when rebuilding throws.
	 */
	private String originalMarkup = null;

	/**
	 * Keys of the map exchanged by getObjectActionData and setObjectActionData; the dialog reads
	 * and writes the three shared fields only through that map.
	 */
	public static final String PARAM_LIST_KEY = "paramlist";

	public static final String ALTERNATE_HTML_KEY = "alternateHTML";

	public static final String OBJECT_ATTR_KEY = "objectAttr";

	private LangBase langBase;

	/**
	 * Path of the last file picked in the file chooser. It is not reset between runs and is
	 * written to the "insertobjdlgbrowsefs" preference after OK.
	 */
	private String browseFolder;

	/**
	 * Read from the "application" action value at the start of each actionPerformed. The dialog
	 * uses it for preferences, text escaping, the icon MIME list and the file chooser.
	 */
	private EditorSettings application;

	/**
	 * Creates a new instance of ObjectAction
	 */
	public ObjectAction() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setIgnoringElementContentWhitespace(false);
			factory.setValidating(false);
			// attributesToMap keys attributes by getLocalName, which DOM fills in only for nodes
			// from a namespace-aware parse.
			factory.setNamespaceAware(true);
			// do not resolve external entities or DTDs referenced by the parsed markup
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (Exception fe) {
				// feature not supported by this parser
			}
			documentBuilder = factory.newDocumentBuilder();
		} catch (Exception e) {
			// Failure is only printed; with documentBuilder left null, every later non-empty
			// markup fails to parse.
			e.printStackTrace();
		}
	}

	public void actionPerformed(ActionEvent e) {
		application = (EditorSettings) getValue("application");
		String markup = (String) getValue("markupString");
		// A missing markupString counts as empty and skips parsing. The dialog then opens with the
		// fields as they stand, which is null after the reset at the end of every run unless
		// setObjectActionData supplied data.
		if (null == markup) {
			markup = "";
		}
		originalMarkup = markup;
		if (!markup.equalsIgnoreCase("")) {
			try {
				parseMarkup(markup);
			} catch (Exception ex) {
				ex.printStackTrace();
				// On a parse error the caller gets null and no dialog is shown.
				putValue("markupString", null);
				return;
			}
		}
		// langBase must be set here, before ObjectDialog is constructed, because buildMainTabs
		// reads every label through it.
		langBase = (LangBase) getValue("langbase");
		String titleKey = (String) getValue("title");
		ObjectDialog dialog = new ObjectDialog((Frame) getValue("frame"), langBase.getString(titleKey));
		CustomDialogUtil.centerOnComponent((Frame) this.getValue("frame"), dialog);
		// populateFields must follow construction, since it fills controls that buildMainTabs
		// creates.
		dialog.populateFields();
		// The dialog is modal, so this call blocks until one of the close paths disposes it.
		dialog.setVisible(true);
		// confirmed is set only by the OK button's action listener and its Enter key handler.
		// Close box, Escape, Cancel and the Cancel button's Enter key handler leave it false.
		if (dialog.confirmed) {
			// By now saveFields has set all three fields, so buildMarkup rebuilds the element
			// instead of returning originalMarkup.
			putValue("markupString", buildMarkup());
			try {
				// Any exception from storing or applying the preference is swallowed, so the
				// rebuilt markup is still delivered. browseFolder is still null here if no file
				// was ever chosen.
				application.getPreferences().setProperty("insertobjdlgbrowsefs", browseFolder);
				application.applyCurrentPreferences();
			} catch (Exception ex1) {
			}
		} else {
			putValue("markupString", null);
		}
		// Clearing the fields stops a later run with empty markup from showing this element's
		// values.
		paramList = null;
		objectAttributes = null;
		alternateHtml = null;
	}

	/**
	 * Only direct children are examined, and param names match case-insensitively. For <object
	 * data="a.swf"><param name="q" value="1"/> <p>x</p></object>, objectAttributes becomes
	 * {data=a.swf} and paramList gets {name=q, value=1}. The single-space text node is dropped,
	 * and alternateHtml holds <p>x</p>.
	 */
	private void parseMarkup(String markup) throws Exception {
		InputSource in = new InputSource(new StringReader(markup));
		in.setSystemId("");
		Element objectElement = documentBuilder.parse(in).getDocumentElement();
		NodeList children = objectElement.getChildNodes();
		String txt;
		alternateHtml = new StringBuffer();

		paramList = new java.util.ArrayList();
		objectAttributes = attributesToMap(objectElement.getAttributes());
		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			if (n.getNodeName().equalsIgnoreCase("param")) {
				if (n.getAttributes() != null) {
					NamedNodeMap paramAttribs = n.getAttributes();
					paramList.add(attributesToMap(paramAttribs));
				}
			} else {
				txt = n.getNodeValue();
				// The node-type test comes first, so txt, which is null for element nodes, is only
				// dereferenced for text nodes. Only text of exactly one whitespace character is
				// dropped; a newline followed by indentation is kept as alternate HTML.
				if (!(n.getNodeType() == Node.TEXT_NODE && txt.length() == 1 && Character.isWhitespace(txt.charAt(0)))) {
					alternateHtml.append(nodeToString(n));
				}
			}
		}
	}

	/**
	 * Builds a fresh map on each call and leaves out any field that is null, so callers must check
	 * each key. The values are the field objects themselves, so changing them changes this
	 * action's state.
	 */
	public Map getObjectActionData() {
		Map data = new HashMap();
		if (paramList != null) {
			data.put(PARAM_LIST_KEY, paramList);
		}
		if (alternateHtml != null) {
			data.put(ALTERNATE_HTML_KEY, alternateHtml);
		}
		if (objectAttributes != null) {
			data.put(OBJECT_ATTR_KEY, objectAttributes);
		}
		return data;
	}

	/**
	 * Replaces all three fields at once, and a missing key sets its field to null. Values must be
	 * a StringBuffer, a Map and a List, or the casts throw ClassCastException.
	 */
	public void setObjectActionData(Map data) {
		if (data == null) {
			throw new IllegalArgumentException("map can't be null");
		}
		alternateHtml = (StringBuffer) data.get(ALTERNATE_HTML_KEY);
		objectAttributes = (java.util.Map) data.get(OBJECT_ATTR_KEY);
		paramList = (java.util.List) data.get(PARAM_LIST_KEY);
	}

	/**
	 * The LinkedHashMap keeps attributes in the order the NamedNodeMap lists them, and
	 * buildAttributeString and paramToString write them in that order. Prefixes are dropped, and
	 * attributes sharing a local name in different namespaces collapse to the last one read.
	 */
	private Map attributesToMap(NamedNodeMap attributes) {
		if (attributes == null) {
			return null;
		}
		Map tmpAttributeMap = new LinkedHashMap();
		Node attr;
		for (int j = 0; j < attributes.getLength(); j++) {
			attr = attributes.item(j);
			tmpAttributeMap.put(attr.getLocalName(), attr.getNodeValue());
		}
		return tmpAttributeMap;
	}

	/**
	 * Serializes one node with an identity transformer created afresh on each call. On failure the
	 * stack trace is printed, and whatever reached the writer, possibly nothing, is returned.
	 */
	private static String nodeToString(Node node) {
		StringWriter outWriter = new StringWriter();
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StreamResult result = new StreamResult(outWriter);
			Source xmlSource = new DOMSource(node);
			transformer.transform(xmlSource, result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return outWriter.toString();
	}

	public Image getRepresentationImage(String image, Hashtable hashtable) {
		return null;
	}

	public int getBaseline() {
		return 0;
	}

	/**
	 * For attributes {data=x.wav}, one param {name=q, value=1} and empty alternate HTML, the
	 * result is <object data="x.wav"><param name="q" value="1" />, then two newlines, then
	 * </object>.
	 */
	private String buildMarkup() {
		// All three null means neither parsing nor the dialog supplied data, so the caller's
		// markup is handed back untouched.
		if (alternateHtml == null && objectAttributes == null && paramList == null) {
			return originalMarkup;
		}
		StringBuffer markupStr = new StringBuffer();
		try {
			markupStr.append("<object");
			markupStr.append(buildAttributeString());
			markupStr.append(">");
			markupStr.append(buildParamString());
			markupStr.append("\n");
			// If alternateHtml alone is null, this throws NullPointerException and the catch
			// returns originalMarkup.
			markupStr.append(alternateHtml.toString().trim());
			markupStr.append("\n");
			markupStr.append("</object>");
		} catch (Exception e) {
			e.printStackTrace();
			return originalMarkup;
		}
		return markupStr.toString().trim();
	}

	/**
	 * Writes each attribute as a space, the name, =, and the value in double quotes, in the map's
	 * key order. A LinkedHashMap {width=100, height=50} gives width="100" height="50" with a
	 * leading space. A null or empty map gives the empty string, leaving a bare <object>.
	 */
	private String buildAttributeString() {
		if (objectAttributes == null) {
			return "";
		}
		StringBuffer attribStr = new StringBuffer();
		Object[] attrNames = objectAttributes.keySet().toArray();
		for (int i = 0; i < attrNames.length; i++) {
			attribStr.append(" ");
			attribStr.append(attrNames[i]);
			attribStr.append("=");
			attribStr.append("\"");
			attribStr.append(objectAttributes.get(attrNames[i]));
			attribStr.append("\"");
		}
		return attribStr.toString();
	}

	/**
	 * Puts each param on its own line, and the final trim removes the newline before the first
	 * one. A null or empty list gives the empty string.
	 */
	private String buildParamString() {
		if (paramList == null) {
			return "";
		}
		Map paramAttributes = null;
		StringBuffer pListString = new StringBuffer();
		for (int i = 0; i < paramList.size(); i++) {
			paramAttributes = (Map) paramList.get(i);
			pListString.append("\n");
			pListString.append(paramToString(paramAttributes));
		}
		return pListString.toString().trim();
	}

	/**
	 * An empty map still yields <param />.
	 */
	private String paramToString(Map paramAttributes) {
		StringBuffer paramBuff = new StringBuffer();
		Object[] paramAttrNames = paramAttributes.keySet().toArray();
		paramBuff.append("<param");
		for (int i = 0; i < paramAttrNames.length; i++) {
			paramBuff.append(" ");
			paramBuff.append(paramAttrNames[i]);
			paramBuff.append("=");
			paramBuff.append("\"");
			paramBuff.append(paramAttributes.get(paramAttrNames[i]));
			paramBuff.append("\"");
		}
		paramBuff.append(" />");
		return paramBuff.toString().trim();
	}

	/**
	 * Modal form with three tabs (source, object attributes and params) plus OK and Cancel
	 * buttons. It reads and writes the outer action's fields directly, and its confirmed flag is
	 * what actionPerformed checks once setVisible returns.
	 */
	private class ObjectDialog extends JDialog {

		JPanel mainPanel;

		JTabbedPane tabbedPane;

		JPanel sourcePanel;

		JLabel sourceLabel;

		JTextField dataField;

		/**
		 * Created only when the application has an OBJECT node, so it stays null otherwise.
		 */
		JButton browseRepoButton;

		JButton browseFsButton;

		JLabel typeLabel;

		JComboBox typeCombo;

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

		JLabel altHtmlLabel;

		JTextArea altHtmlArea;

		JScrollPane altHtmlScroll;

		JLabel codebaseLabel;

		JTextField codebaseField;

		JPanel paramPanel;

		JTable paramTable;

		JScrollPane paramScroll;

		JButton addParamButton;

		JButton removeParamButton;

		/**
		 * Maps each typeCombo label to the MIME key found among the editor's icons; filled by
		 * loadTypeMappings.
		 */
		HashMap typeMimeMap;

		protected boolean confirmed = false;

		/**
		 * The third super argument makes the dialog modal. loadTypeMappings and buildLayout use
		 * the outer action's application and langBase, so both must already be set, and pack then
		 * sizes the non-resizable window to its contents.
		 */
		public ObjectDialog(Frame parent, String title) {
			super(parent, title, true);
			addWindowListener(new WindowAdapter() {
				// Closing the window only disposes it, leaving confirmed false.
				public void windowClosing(WindowEvent e) {
					ObjectDialog.this.dispose();
				}
			});
			getContentPane().setLayout(new BorderLayout());
			setResizable(false);
			loadTypeMappings();
			buildLayout();
			pack();
		}

		/**
		 * JDialog's constructor calls this while the superclass is still being built, before
		 * ObjectDialog's own fields are initialized, so it must not use them. It only binds Escape
		 * to dispose.
		 */
		protected JRootPane createRootPane() {
			JRootPane rootPane = new JRootPane();
			KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
			// WHEN_IN_FOCUSED_WINDOW = 2
			rootPane.getInputMap(2).put(stroke, "dispose");
			rootPane.getActionMap().put("dispose", new AbstractAction() {

				public void actionPerformed(ActionEvent ae) {
					ObjectDialog.this.dispose();
				}

			});

			return rootPane;
		}

		private void buildLayout() {
			getContentPane().add(buildMainTabs(), BorderLayout.CENTER);
			getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);
		}

		/**
		 * Creates every control that populateFields and saveFields later read, then lays out the
		 * three tabs with GridBagLayout. Each tab reuses one GridBagConstraints object, so every
		 * setting carries over to the components added after it until it is changed again.
		 */
		private JPanel buildMainTabs() {
			mainPanel = new JPanel();
			tabbedPane = new JTabbedPane();

			tabbedPane.setTabPlacement(JTabbedPane.BOTTOM);

			// build source tab
			sourcePanel = new JPanel();

			sourceLabel = new JLabel(langBase.getString("SOURCE"));

			dataField = new JTextField();
			dataField.setColumns(20);

			browseFsButton = new JButton(langBase.getString("BROWSE_FS"));
			browseFsButton.addActionListener(new BrowseFileListener());

			typeLabel = new JLabel(langBase.getString("TYPE"));

			String[] values = { "Macromedia Flash", "Quick Time Movie", "Windows Media", "Wav Audio", "Mp3 Audio", "Avi",
					"Real Media" };
			// The first entry starts selected, so saveFields writes a type even when the markup
			// had none.
			typeCombo = new JComboBox(values);
			// build object tab
			objectPanel = new JPanel();

			attribNameLabel = new JLabel(langBase.getString("ATTRIB_NAME"));
			nameField = new JTextField();
			nameField.setColumns(20);

			classIdLabel = new JLabel(langBase.getString("CL"));
			classIdField = new JTextField();
			classIdField.setColumns(20);

			alignLabel = new JLabel(langBase.getString("IMG_ALIGNMENT"));
			// The blank first entry means no alignment; saveFields skips blank values, so no align
			// attribute is written.
			String[] alignValues = { "", "top", "middle", "bottom", "left", "right" };
			alignCombo = new JComboBox(alignValues);

			hspaceLabel = new JLabel(langBase.getString("HSPACE"));
			hspaceField = new JTextField();

			vspaceLabel = new JLabel(langBase.getString("VSPACE"));
			vspaceField = new JTextField();

			borderLabel = new JLabel(langBase.getString("BLW"));
			borderField = new JTextField();

			widthLabel = new JLabel(langBase.getString("HR_WDT"));
			widthField = new JTextField();

			heightLabel = new JLabel(langBase.getString("HEIGHT"));
			heightField = new JTextField();

			altHtmlLabel = new JLabel(langBase.getString("ALTERNATEHTML"));
			altHtmlArea = new JTextArea();
			altHtmlScroll = new JScrollPane(altHtmlArea);
			altHtmlScroll.setPreferredSize(new Dimension(200, 50));

			codebaseLabel = new JLabel(langBase.getString("CDBS"));
			codebaseField = new JTextField();
			codebaseField.setColumns(20);

			// build parameter tab
			paramPanel = new JPanel();

			Vector columns = new Vector(2);
			columns.add(langBase.getString("ATTRIB_NAME"));
			columns.add(langBase.getString("VALUE"));

			// Two columns, name and value, with no rows until populateFields or the Add button
			// adds them.
			DefaultTableModel model = new DefaultTableModel(null, columns);
			paramTable = new JTable(model);
			paramTable.setPreferredScrollableViewportSize(new Dimension(200, 50));

			paramScroll = new JScrollPane(paramTable);

			addParamButton = new JButton(langBase.getString("ADD"));
			addParamButton.addActionListener(new ParamButtonListener());

			removeParamButton = new JButton(langBase.getString("RMV"));
			// Both buttons use the same listener class, which tells them apart by comparing the
			// event source with addParamButton.
			removeParamButton.addActionListener(new ParamButtonListener());

			// layout the panels

			// source panel
			GridBagLayout layout = new GridBagLayout();
			GridBagConstraints constraints = new GridBagConstraints();
			sourcePanel.setLayout(layout);
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.insets = new Insets(2, 2, 2, 2);
			layout.setConstraints(sourceLabel, constraints);
			sourcePanel.add(sourceLabel);
			constraints.weightx = 1.0;
			constraints.gridx = 1;
			layout.setConstraints(dataField, constraints);
			sourcePanel.add(dataField);
			if (application.isPromptOnSave()) { // show file system browse button
				constraints.gridx = 2;
				layout.setConstraints(browseFsButton, constraints);
				sourcePanel.add(browseFsButton);
			}
			if (application.getNode("OBJECT") != null) {
				browseRepoButton = new JButton(langBase.getString("BROWSE_REPOSITORY"));
				browseRepoButton.addActionListener(new BrowseRepositoryListener());

				// y moves the repository button and the type row up one row when no file button
				// occupies column 2. With isPromptOnSave true, y is 0, so the repository button
				// goes to row 1 and the type row to row 2. With it false, y is 1, so the
				// repository button sits in row 0 beside the data field and the type row moves to
				// row 1.
				int y = application.isPromptOnSave() ? 0 : 1;
				constraints.gridx = 2;
				constraints.gridy = 1 - y;
				layout.setConstraints(browseRepoButton, constraints);
				sourcePanel.add(browseRepoButton);
				constraints.gridy = 2 - y;
			} else {
				// Without a repository button the type row sits directly below the source row.
				constraints.gridy = 1;
			}
			constraints.gridx = 0;
			layout.setConstraints(typeLabel, constraints);
			sourcePanel.add(typeLabel);
			constraints.gridx = 1;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			layout.setConstraints(typeCombo, constraints);
			sourcePanel.add(typeCombo);

			tabbedPane.add(langBase.getString("SOURCE"), sourcePanel);

			// object panel
			GridBagLayout objectLayout = new GridBagLayout();
			GridBagConstraints objectConstraints = new GridBagConstraints();
			objectPanel.setLayout(objectLayout);
			objectConstraints.weightx = 1.0;
			objectConstraints.insets = new Insets(2, 2, 2, 2);
			objectConstraints.fill = GridBagConstraints.HORIZONTAL;
			objectLayout.setConstraints(attribNameLabel, objectConstraints);
			objectPanel.add(attribNameLabel);
			objectConstraints.gridx = 1;
			// Full-width rows span columns 1 to 3, while the paired rows below use one column per
			// control.
			objectConstraints.gridwidth = 3;
			objectLayout.setConstraints(nameField, objectConstraints);
			objectPanel.add(nameField);

			objectConstraints.gridx = 0;
			objectConstraints.gridy = 1;
			objectConstraints.gridwidth = 1;
			objectLayout.setConstraints(classIdLabel, objectConstraints);
			objectPanel.add(classIdLabel);
			objectConstraints.gridx = 1;
			objectConstraints.gridwidth = 3;
			objectLayout.setConstraints(classIdField, objectConstraints);
			objectPanel.add(classIdField);

			// Separators span all four columns and split the tab into groups of rows.
			SeparatorPanel objectSep1 = new SeparatorPanel();

			objectConstraints.gridx = 0;
			objectConstraints.gridy = 2;
			objectConstraints.gridwidth = 4;
			objectLayout.setConstraints(objectSep1, objectConstraints);
			objectPanel.add(objectSep1);

			objectConstraints.gridy = 3;
			objectConstraints.gridwidth = 1;
			objectLayout.setConstraints(alignLabel, objectConstraints);
			objectPanel.add(alignLabel);
			objectConstraints.gridx = 1;
			objectLayout.setConstraints(alignCombo, objectConstraints);
			objectPanel.add(alignCombo);
			objectConstraints.gridx = 2;
			objectLayout.setConstraints(borderLabel, objectConstraints);
			objectPanel.add(borderLabel);
			objectConstraints.gridx = 3;
			borderField.setColumns(6);
			objectLayout.setConstraints(borderField, objectConstraints);
			objectPanel.add(borderField);

			objectConstraints.gridx = 0;
			objectConstraints.gridy = 4;
			objectLayout.setConstraints(hspaceLabel, objectConstraints);
			objectPanel.add(hspaceLabel);
			objectConstraints.gridx = 1;
			objectLayout.setConstraints(hspaceField, objectConstraints);
			objectPanel.add(hspaceField);
			objectConstraints.gridx = 2;
			objectLayout.setConstraints(vspaceLabel, objectConstraints);
			objectPanel.add(vspaceLabel);
			objectConstraints.gridx = 3;
			objectLayout.setConstraints(vspaceField, objectConstraints);
			objectPanel.add(vspaceField);

			objectConstraints.gridx = 0;
			objectConstraints.gridy = 5;
			objectLayout.setConstraints(widthLabel, objectConstraints);
			objectPanel.add(widthLabel);
			objectConstraints.gridx = 1;
			objectLayout.setConstraints(widthField, objectConstraints);
			objectPanel.add(widthField);
			objectConstraints.gridx = 2;
			objectLayout.setConstraints(heightLabel, objectConstraints);
			objectPanel.add(heightLabel);
			objectConstraints.gridx = 3;
			objectLayout.setConstraints(heightField, objectConstraints);
			objectPanel.add(heightField);

			SeparatorPanel objectSep2 = new SeparatorPanel();

			objectConstraints.gridx = 0;
			objectConstraints.gridy = 6;
			objectConstraints.gridwidth = 4;
			objectLayout.setConstraints(objectSep2, objectConstraints);
			objectPanel.add(objectSep2);

			objectConstraints.gridx = 0;
			objectConstraints.gridy = 7;
			objectConstraints.gridwidth = 1;
			objectLayout.setConstraints(altHtmlLabel, objectConstraints);
			objectPanel.add(altHtmlLabel);
			objectConstraints.gridx = 1;
			objectConstraints.gridwidth = 3;
			objectLayout.setConstraints(altHtmlScroll, objectConstraints);
			objectPanel.add(altHtmlScroll);

			SeparatorPanel objectSep3 = new SeparatorPanel();

			objectConstraints.gridx = 0;
			objectConstraints.gridy = 8;
			objectConstraints.gridwidth = 4;
			objectLayout.setConstraints(objectSep3, objectConstraints);
			objectPanel.add(objectSep3);

			objectConstraints.gridx = 0;
			objectConstraints.gridy = 9;
			objectConstraints.gridwidth = 1;
			objectLayout.setConstraints(codebaseLabel, objectConstraints);
			objectPanel.add(codebaseLabel);
			objectConstraints.gridx = 1;
			objectConstraints.gridwidth = 3;
			// Only the last row gets a larger bottom inset, leaving space below it at the tab
			// edge.
			objectConstraints.insets = new Insets(2, 2, 5, 2);
			objectLayout.setConstraints(codebaseField, objectConstraints);
			objectPanel.add(codebaseField);

			tabbedPane.add(langBase.getString("OBJECTTAG"), objectPanel);

			// parameter panel
			GridBagLayout paramLayout = new GridBagLayout();
			GridBagConstraints paramConstraints = new GridBagConstraints();
			paramPanel.setLayout(paramLayout);
			paramConstraints.weighty = 1.0;
			paramConstraints.weightx = 1.0;
			// The table spans four rows in column 0 and grows in both directions. The buttons stay
			// in column 1 at rows 1 and 2 with no vertical weight.
			paramConstraints.gridheight = 4;
			paramConstraints.fill = GridBagConstraints.BOTH;
			paramLayout.setConstraints(paramScroll, paramConstraints);
			paramPanel.add(paramScroll);

			paramConstraints.gridx = 1;
			paramConstraints.gridy = 1;
			paramConstraints.weighty = 0.0;
			paramConstraints.gridheight = 1;
			paramConstraints.insets = new Insets(2, 5, 5, 2);
			paramLayout.setConstraints(addParamButton, paramConstraints);
			paramPanel.add(addParamButton);

			paramConstraints.gridy = 2;
			paramLayout.setConstraints(removeParamButton, paramConstraints);
			paramPanel.add(removeParamButton);

			tabbedPane.add(langBase.getString("PARAMETER"), paramPanel);

			mainPanel.add(tabbedPane);
			return mainPanel;
		}

		/**
		 * OK, by click or by Enter while it has focus, runs saveFields before setting confirmed
		 * and disposing, so the shared fields are updated before actionPerformed resumes. Cancel,
		 * by click or Enter, only disposes.
		 */
		private JPanel buildButtonPanel() {
			JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));

			JButton ok = new JButton(langBase.getString("BTN_OK"));
			ok.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					saveFields();
					confirmed = true;
					dispose();
				}

			});
			buttonPanel.add(ok);
			JButton cancel = new JButton(langBase.getString("BTN_CANCEL"));
			cancel.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					dispose();
				}

			});
			buttonPanel.add(cancel);
			ok.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					switch (e.getKeyCode()) {
					case KeyEvent.VK_ENTER:
						saveFields();
						confirmed = true;
						dispose();
					}
				}
			});
			cancel.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					switch (e.getKeyCode()) {
					case KeyEvent.VK_ENTER:
						dispose();
					}
				}
			});
			return buttonPanel;
		}

		/**
		 * Copies the shared fields into the controls, passing each value through the context's
		 * escapeText first. The casts to HashMap hold for parsed data because LinkedHashMap
		 * extends HashMap.
		 */
		private void populateFields() {
			Map objectActionData = getObjectActionData();
			if (objectActionData.get(ObjectAction.ALTERNATE_HTML_KEY) != null) {
				altHtmlArea.setText(objectActionData.get(ObjectAction.ALTERNATE_HTML_KEY).toString());
			}
			if (objectActionData.get(ObjectAction.OBJECT_ATTR_KEY) != null) {
				Map tmpObjectMap = (HashMap) objectActionData.get(ObjectAction.OBJECT_ATTR_KEY);
				if (tmpObjectMap.get("name") != null) {
					nameField.setText(application.getContext().escapeText(tmpObjectMap.get("name").toString()));
				}
				if (tmpObjectMap.get("classid") != null) {
					classIdField.setText(application.getContext().escapeText(tmpObjectMap.get("classid").toString()));
				}
				if (tmpObjectMap.get("type") != null) {
					// A MIME type with a mapped label selects that label. Any other type, such as
					// one differing only in case from the icon key, is appended as a new combo
					// entry and selected, so saveFields writes that entry's text back.
					if (typeFromMime(tmpObjectMap.get("type").toString()) != null) {
						typeCombo.setSelectedItem(
								application.getContext().escapeText(typeFromMime(tmpObjectMap.get("type").toString())));
					} else {
						typeCombo.addItem(application.getContext().escapeText(tmpObjectMap.get("type").toString()));
						typeCombo.setSelectedItem(application.getContext().escapeText(tmpObjectMap.get("type").toString()));
					}
				}
				if (tmpObjectMap.get("align") != null) {
					// JComboBox ignores setSelectedItem for a value not in its list. An unknown
					// align value therefore leaves the blank entry selected, and the attribute is
					// not written on save.
					alignCombo.setSelectedItem(application.getContext().escapeText(tmpObjectMap.get("align").toString()));
				}
				if (tmpObjectMap.get("border") != null) {
					borderField.setText(application.getContext().escapeText(tmpObjectMap.get("border").toString()));
				}
				if (tmpObjectMap.get("hspace") != null) {
					hspaceField.setText(application.getContext().escapeText(tmpObjectMap.get("hspace").toString()));
				}
				if (tmpObjectMap.get("vspace") != null) {
					vspaceField.setText(application.getContext().escapeText(tmpObjectMap.get("vspace").toString()));
				}
				if (tmpObjectMap.get("width") != null) {
					widthField.setText(application.getContext().escapeText(tmpObjectMap.get("width").toString()));
				}
				if (tmpObjectMap.get("height") != null) {
					heightField.setText(application.getContext().escapeText(tmpObjectMap.get("height").toString()));
				}
				if (tmpObjectMap.get("codebase") != null) {
					codebaseField.setText(application.getContext().escapeText(tmpObjectMap.get("codebase").toString()));
				}
				if (tmpObjectMap.get("data") != null) {
					dataField.setText(application.getContext().escapeText(tmpObjectMap.get("data").toString()));
				}
			}
			if (objectActionData.get(ObjectAction.PARAM_LIST_KEY) != null) {
				Iterator paramIter = ((java.util.List) objectActionData.get(ObjectAction.PARAM_LIST_KEY)).iterator();
				while (paramIter.hasNext()) {
					// Each param becomes one row whose cells follow the map's key order, so the
					// first attribute fills the name column whatever it is called.
					Vector row = new Vector();
					String tmpKey;
					Map tmpParamMap = (HashMap) paramIter.next();
					Iterator mapIter = tmpParamMap.keySet().iterator();
					while (mapIter.hasNext()) {
						try {
							// The key is escaped before the lookup, so a key changed by escapeText
							// finds no value. The resulting exception ends the row early, keeping
							// the cells already added.
							tmpKey = application.getContext().escapeText(mapIter.next().toString());
							row.add(application.getContext().escapeText(tmpParamMap.get(tmpKey).toString()));
						} catch (Exception e) {
							break;
						}
					}
					// A param whose first lookup failed adds no row.
					if (!row.isEmpty()) {
						((DefaultTableModel) paramTable.getModel()).addRow(row);
					}
				}
			}
		}

		/**
		 * Builds typeMimeMap from the editor's MIME icon keys, matching each key against a fixed
		 * list case-insensitively and storing it with its original case.
		 */
		private void loadTypeMappings() {
			// Only MIME types the editor has an icon for get a label. Unmapped labels are saved as
			// the label text itself.
			Iterator mimeIter = application.getCore().getIcons().getMimeIcons().keySet().iterator();
			String tmpKey;
			typeMimeMap = new HashMap();
			while (mimeIter.hasNext()) {
				tmpKey = mimeIter.next().toString();
				if (tmpKey.equalsIgnoreCase("application/x-shockwave-flash")) {
					typeMimeMap.put("Macromedia Flash", tmpKey);
				} else if (tmpKey.equalsIgnoreCase("video/quicktime")) {
					typeMimeMap.put("Quick Time Movie", tmpKey);
				} else if (tmpKey.equalsIgnoreCase("application/x-mplayer2")) {
					typeMimeMap.put("Windows Media", tmpKey);
				} else if (tmpKey.equalsIgnoreCase("audio/wav")) {
					typeMimeMap.put("Wav Audio", tmpKey);
				} else if (tmpKey.equalsIgnoreCase("audio/mpeg3")) {
					typeMimeMap.put("Mp3 Audio", tmpKey);
				} else if (tmpKey.equalsIgnoreCase("video/avi")) {
					typeMimeMap.put("Avi", tmpKey);
				} else if (tmpKey.equalsIgnoreCase("application/vnd.rn-realmedia")) {
					typeMimeMap.put("Real Media", tmpKey);
				}
			}
		}

		/**
		 * Looks up a label's MIME type. Returns null for a label without an icon-backed mapping,
		 * such as a raw type appended by populateFields.
		 */
		private String mimeFromType(String type) {
			if (typeMimeMap == null || typeMimeMap.get(type) == null) {
				return null;
			}
			return typeMimeMap.get(type).toString();
		}

		/**
		 * Scans the entries with a case-sensitive equals and returns the first label whose MIME
		 * matches. Because stored MIME values keep the icon key's case, a markup type of VIDEO/AVI
		 * does not match an icon key of video/avi.
		 */
		private String typeFromMime(String mime) {
			if (typeMimeMap == null) {
				return null;
			}
			Set mimeSet = typeMimeMap.entrySet();
			Map.Entry entrySet;
			for (Iterator entryIter = mimeSet.iterator(); entryIter.hasNext();) {
				entrySet = (Map.Entry) entryIter.next();
				if (entrySet.getValue().equals(mime)) {
					return (String) entrySet.getKey();
				}
			}
			return null;
		}

		/**
		 * Rebuilds all three fields from the controls and hands them to setObjectActionData in one
		 * step. Parsed attributes the form has no control for, such as id or style, are carried
		 * over. Each known attribute is written only when its control holds non-blank text, so
		 * clearing a field removes that attribute.
		 */
		private void saveFields() {
			Map objectActionData = getObjectActionData();
			Map objectAttr = new HashMap();
			if (objectAttributes != null) {
				List knownAttr = java.util.Arrays.asList(new String[] { "name", "classid", "type", "align", "border",
						"hspace", "vspace", "width", "height", "codebase", "data" });
				for (Iterator attrIter = objectAttributes.keySet().iterator(); attrIter.hasNext();) {
					Object attrName = attrIter.next();
					if (!knownAttr.contains(attrName) && objectAttributes.get(attrName) != null) {
						objectAttr.put(attrName, application.getContext().formatText(objectAttributes.get(attrName).toString()));
					}
				}
			}
			List objectParam = new ArrayList();
			Map paramAttr = new HashMap();

			StringBuffer tmpBuff = new StringBuffer();
			// Blank alternate HTML becomes an empty buffer rather than null. Non-blank text is
			// kept untrimmed until buildMarkup trims it.
			if (altHtmlArea.getText().trim().length() != 0) {
				tmpBuff = new StringBuffer(altHtmlArea.getText());
			}
			objectActionData.put(ALTERNATE_HTML_KEY, tmpBuff);

			if (nameField.getText().trim().length() != 0) {
				objectAttr.put("name", application.getContext().formatText(nameField.getText()));
			}

			if (classIdField.getText().trim().length() != 0) {
				objectAttr.put("classid", application.getContext().formatText(classIdField.getText()));
			}

			if (typeCombo.getSelectedItem().toString().trim().length() != 0) {
				// A mapped label is saved as its MIME type; for example, Wav Audio becomes the
				// audio/wav key when that icon exists. An unmapped label or raw type is saved as
				// its own text.
				if (mimeFromType(typeCombo.getSelectedItem().toString()) != null) {
					objectAttr.put("type", application.getContext().formatText(mimeFromType(typeCombo.getSelectedItem().toString())));
				} else {
					objectAttr.put("type", application.getContext().formatText(typeCombo.getSelectedItem().toString()));
				}
			}
			if (alignCombo.getSelectedItem().toString().trim().length() != 0) {
				objectAttr.put("align", application.getContext().formatText(alignCombo.getSelectedItem().toString()));
			}
			if (borderField.getText().trim().length() != 0) {
				objectAttr.put("border", application.getContext().formatText(borderField.getText()));
			}
			if (hspaceField.getText().trim().length() != 0) {
				objectAttr.put("hspace", application.getContext().formatText(hspaceField.getText()));
			}
			if (vspaceField.getText().trim().length() != 0) {
				objectAttr.put("vspace", application.getContext().formatText(vspaceField.getText()));
			}
			if (widthField.getText().trim().length() != 0) {
				objectAttr.put("width", application.getContext().formatText(widthField.getText()));
			}
			if (heightField.getText().trim().length() != 0) {
				objectAttr.put("height", application.getContext().formatText(heightField.getText()));
			}
			if (codebaseField.getText().trim().length() != 0) {
				objectAttr.put("codebase", application.getContext().formatText(codebaseField.getText()));
			}
			if (dataField.getText().trim().length() != 0) {
				objectAttr.put("data", application.getContext().formatText(dataField.getText()));
			}
			objectActionData.put(OBJECT_ATTR_KEY, objectAttr);
			// A cell still being edited has not reached the model yet; stopping the editor commits
			// it, so the loop below reads the typed value.
			if (paramTable.getCellEditor() != null && paramTable.getRowCount() > 0) {
				paramTable.getCellEditor().stopCellEditing();
			}
			for (int i = 0; i < paramTable.getRowCount(); i++) {
				paramAttr.clear();
				// Rows with an empty cell, such as one just added with Add and never edited, are
				// skipped.
				if (paramTable.getValueAt(i, 0) != null && paramTable.getValueAt(i, 1) != null) {
					paramAttr.put("name", application.getContext().formatText(paramTable.getValueAt(i, 0).toString()));
					paramAttr.put("value", application.getContext().formatText(paramTable.getValueAt(i, 1).toString()));
					// paramAttr is reused for every row, so each stored map is a clone. Without
					// the clone, every list entry would be the same map holding the last row.
					objectParam.add(((HashMap) paramAttr).clone());
				}
			}
			objectActionData.put(PARAM_LIST_KEY, objectParam);
			// setObjectActionData reads all three keys, and all three were just put, so every
			// field ends up non-null.
			setObjectActionData(objectActionData);
		}

		/**
		 * Add appends a row with empty cells; Remove deletes the selected row and does nothing
		 * when no row is selected.
		 */
		private class ParamButtonListener implements ActionListener {
			public void actionPerformed(ActionEvent ae) {
				if (((JButton) ae.getSource()) == addParamButton) {
					((DefaultTableModel) paramTable.getModel()).addRow(new Vector());
				} else {
					int selectedRow = paramTable.getSelectedRow();
					if (selectedRow != -1) {
						((DefaultTableModel) paramTable.getModel()).removeRow(selectedRow);
					}
				}
			}
		}

		/**
		 * Opens the application's chooser in the path saved under insertobjdlgbrowsefs, if there
		 * is one. On approval the data field gets the file as a URL string and browseFolder gets
		 * the file's own path, which actionPerformed saves after OK.
		 */
		private class BrowseFileListener implements ActionListener {
			public void actionPerformed(ActionEvent ae) {
				JFileChooser chooser = application.getTableChooser();
				if (application.getPreferences().getProperty("insertobjdlgbrowsefs") != null) {
					chooser.setCurrentDirectory(new File(application.getPreferences().getProperty("insertobjdlgbrowsefs")));
				}
				if (chooser.showOpenDialog(ObjectDialog.this) == JFileChooser.APPROVE_OPTION) {
					ObjectDialog.this.dataField.setText(application.toUrlString(chooser.getSelectedFile()));
					browseFolder = chooser.getSelectedFile().toString();
				}
			}
		}

		/**
		 * Shows a repository browser for OBJECT resources centered on this dialog, then replaces
		 * the data field with whatever resolveSelectedUrl returns.
		 */
		private class BrowseRepositoryListener implements ActionListener {
			public void actionPerformed(ActionEvent ae) {
				RepositoryBrowserDialog repositoryBrowser = new RepositoryBrowserDialog("OBJECT", application,
						(LangBase) getValue("langbase"), ObjectDialog.this, langBase.getString("BROWSE_REPOSITORY"),
						true, false);
				repositoryBrowser.setVisible(false);
				repositoryBrowser.setResizable(false);
				CustomDialogUtil.centerOnComponent(ObjectDialog.this, repositoryBrowser);
				repositoryBrowser.setVisible(true);

				dataField.setText(repositoryBrowser.resolveSelectedUrl());
			}
		}

	}
}
