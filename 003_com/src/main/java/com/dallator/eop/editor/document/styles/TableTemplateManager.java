package com.dallator.eop.editor.document.styles;

import com.dallator.eop.editor.DocumentEditor;
import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.TableGrid;
import com.dallator.eop.editor.util.ImageUtil;
import com.dallator.eop.editor.util.LangBase;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Table template manager can parse XML docs encoding table templates and manage the loaded templates<br>
 * A template-doc looks as follows:
 * <template name="triggerName">
 * <regionLabel>
 * <attribute name="attributenName" value="attributeValue" />
 * </regionLabel>
 * </template>
 *
 * @see TemplateRegion
 */
public class TableTemplateManager {

    /*Application-object to own the template-manager*/
    EditorSettings editor = null;
    /**
     * Internal parser object
     */
    TemplateParser templateHandler = null;

    /**
     * Loaded templates
     * Key is the table template name
     */
    Map templates = new TreeMap();

    /**
     * Flag cleared while new templates are being loaded
     */
    transient boolean enabled = true;

    /**
     * List of tabletemplate resources to load.
     */
    private List templateUrls = null;

    /**
     * Base url to resource location.
     */
    private String baseUrl = null;

    static final String TEMPLATE_TAG = "template";
    static final String ATTRIBUTE_TAG = "attribute";

    static final String NAME_ATTRIBUTE = "name";
    static final String VALUE_ATTRIBUTE = "value";

    static final String NAME_KEY = "name";

    public static final String DEFAULT_TEMPLATE_LIST = "DEFAULTTEMPLATELIST";

    static final List DEFAULT_TEMPLATE_URLS = new ArrayList();

    static {
        DEFAULT_TEMPLATE_URLS.add("templates/classic1.xml");
        DEFAULT_TEMPLATE_URLS.add("templates/classic2.xml");
        DEFAULT_TEMPLATE_URLS.add("templates/classic3.xml");
        DEFAULT_TEMPLATE_URLS.add("templates/classic4.xml");
        DEFAULT_TEMPLATE_URLS.add("templates/color1.xml");
        DEFAULT_TEMPLATE_URLS.add("templates/color2.xml");
        DEFAULT_TEMPLATE_URLS.add("templates/color3.xml");
        DEFAULT_TEMPLATE_URLS.add("templates/column1.xml");
        DEFAULT_TEMPLATE_URLS.add("templates/column2.xml");
        DEFAULT_TEMPLATE_URLS.add("templates/column3.xml");
        DEFAULT_TEMPLATE_URLS.add("templates/contemp.xml");
        DEFAULT_TEMPLATE_URLS.add("templates/normal.xml");
        DEFAULT_TEMPLATE_URLS.add("templates/simple1.xml");
        DEFAULT_TEMPLATE_URLS.add("templates/simple2.xml");
        DEFAULT_TEMPLATE_URLS.add("templates/simple3.xml");
    }

    /**
     * Construct a new TableTemplateManager holding the default templates of template.xml
     */
    public TableTemplateManager(final EditorSettings appSettings) {
        try {
            loadDefaultTemplates();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void acceptTemplateName(String pTemplate) {
    }

    public void setTemplateUrls(List pList) {
        templateUrls = pList;
    }

    public void logTemplate(String pLog) {
    }

    /**
     * Disable to signal reading of new templates
     */
    public synchronized void disable() {
        enabled = false;
    }

    /**
     * Enable again after templates were read
     */
    public synchronized void enable() {
        enabled = true;
    }

    /**
     * Fetch a tabletemplate object to assign css-styles to tables
     *
     * @param name name given in the template declaration
     */
    public synchronized TableTemplate getTemplate(String name) {
        if (null == name) {
            return null;
        }
        Object table = templates.get(name);
        return null != table ? (TableTemplate) table : null;
    }

    /**
     * Fetch a tabletemplate whose class name matches the given name, ignoring case
     */
    public synchronized TableTemplate findTemplateIgnoreCase(String name) {
        if (null == name) {
            return null;
        }
        Collection values = templates.values();
        for (Iterator iter = values.iterator(); iter.hasNext();) {
            TableTemplate element = (TableTemplate) iter.next();
            // getClassName prefers a whole-table "class" style over the name, so this can find a
            // template whose key differs from the given name. With several matches, the first in
            // map order wins.
            if (element.getClassName().equalsIgnoreCase(name)) {
                return element;
            }
        }
        return null;
    }

    public int getTemplateCount() {
        return templates.size();
    }

    /**
     * Fetch tableTemplate with given name and apply to given table
     *
     * @param table      table to modify
     * @param templateId template name
     * @param styles     styles passed on to the template
     */
    public boolean applyTemplate(TableGrid table, String templateId, Map styles) {
        TableTemplate templ = this.getTemplate(templateId);
        if (null == templ) {
            return false;
        }
        templ.apply(table, styles);
        return true;
    }

    void loadDefaultTemplates() throws Exception {
        SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
        templateHandler = new TemplateParser();
        parser.parse(new InputSource(this.getClass().getResourceAsStream("template.xml")), templateHandler);
        Map map = templateHandler.getTemplates();
        // This replaces the map instead of merging, and uses a HashMap. After this call, template
        // order in getTemplates and buildTemplateListMap no longer follows the names.
        templates = new HashMap(map);

    }

    /**
     * Load templates from a pretagged doc ready to parse with sax for templates
     */
    public void loadTemplates(final String pDoc) throws Exception {
        // The text ahead of the first "<tabletemplates" is kept as the header, for example an XML
        // declaration. The marker must be present: with indexOf at -1, substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        int start = pDoc.indexOf("<tabletemplates");
        String hdr = pDoc.substring(0, start);
        // remove an existing doctype, the template doctype is inserted instead
        int doctypeDecl = hdr.indexOf("<!DOCTYPE");
        // Everything from the doctype up to the root element is cut from the header, so anything
        // placed between them is dropped too.
        if (doctypeDecl != -1) {
            hdr = hdr.substring(0, doctypeDecl);
        }
        StringBuffer doc = new StringBuffer(hdr);
        doc.append("<!DOCTYPE tabletemplates SYSTEM \"tabletemplates.dtd\">").
                append(pDoc.substring(start));
        SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
        templateHandler = new TemplateParser();
        InputSource source = new InputSource(new StringReader(doc.toString()));
        // The DTD reference inserted above is answered by TemplateParser.resolveEntity, which
        // matches on the "tabletemplates.dtd" suffix, so no base location is needed.
        source.setSystemId("");
        parser.parse(source, templateHandler);
        Map map = templateHandler.getTemplates();
        // Merged into the existing map: a loaded template replaces a held one of the same name,
        // and all others stay.
        templates.putAll(map);
    }

    /**
     * Build the map of template lists from the loaded templates
     */
    public Map buildTemplateListMap(final EditorSettings pApp) {
        // need to always have defaulttemplate
        LangBase bundle = pApp.getLangBase();
        // getString returns the key itself if the locale has no TEMPLATENONE string. The
        // empty template is added to the manager's own map, so it also shows up in later lookups.
        String defaultTemplate = bundle.getString("TEMPLATENONE");
        if (null == templates.get(defaultTemplate)) {
            templates.put(defaultTemplate, new TableTemplate(defaultTemplate));
        }
        List tlist = new ArrayList(templates.values());
        List userTemplates = null;
        List usedTemplates = null;
        Map map = new HashMap();
        map.put(DEFAULT_TEMPLATE_LIST, tlist);
        if (null != userTemplates) {
            map.put("USERDEFINETEMPLATELIST", userTemplates);
        }
        if (null != usedTemplates) {
            map.put("USEDTEMPLATELIST", usedTemplates);
        }
        if (null != templateUrls) {
            map.put("LISTOFTABLETEMPLATEURL", templateUrls);
        }
        map.put("DEFAULTTEMPLATESTRING", tlist);
        return map;
    }

    /**
     * Create a new parser for template docs
     */
    public static TemplateParser createParser() {
        return new TemplateParser();
    }

    /**
     * Check if given key matches a default template.
     */
    public static boolean isDefaultTemplate(String pKey) {
        // Keys are lowercased and trimmed before the check, so " Templates/Color1.xml " counts as
        // a default; the stored entries are all lowercase. A null key throws NullPointerException.
        return DEFAULT_TEMPLATE_URLS.contains(pKey.toLowerCase().trim());
    }

    /**
     * Get all tableTemplate-objects within this manager
     */
    public synchronized List getTemplates() {
        return new ArrayList(templates.values());
    }

    /*
     * Add the given templates to the loaded ones
     */
    public synchronized void addTemplates(final Map pTemp) {
        templates.putAll(pTemp);
    }

    void clearTemplateUrls() {
        this.templateUrls = null;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    /**
     * Starts templateload from configurated url properties, (resource).
     */
    public void startLoading(String pUrl, DocumentEditor pApp) {
        // The manager stays disabled until the loader thread ends and calls enable(). With a null
        // or empty list no loader starts, and it is enabled again here.
        disable();
        // set templates, threaded...
        if (null != templateUrls && templateUrls.size() > 0) {
            (new TemplateLoader(pApp, pUrl, templateUrls)).start();
        } else {
            enable();
        }
    }

    /**
     * Set baseRef url
     */
    public void setBaseUrl(String pUrl) {
        baseUrl = pUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }


    /**
     * Inner Handler to load templates from a list of references to online resources (usually xml docs)
     */
    class TemplateLoader extends Thread {
        List urls = null;
        TemplateParser parser = null;
        String baseUrl = null;
        DocumentEditor app = null;

        public TemplateLoader(DocumentEditor pApp, String pBase, List pUrls) {
            super();
            baseUrl = pBase;
            app = pApp;
            // synchronizedList wraps the caller's list rather than copying it. clearTemplateUrls
            // at the end only drops the manager's reference, not the entries.
            urls = Collections.synchronizedList(pUrls);
            this.parser = createParser();
        }

        /*
         * Simple thread to parse all given urls for table templates.
         */
        @Override
        public void run() {
            int count = 0;
            // The count advances only after the 100 ms pause. An interrupt during the pause ends
            // the loop, and the templates parsed so far are still added below.
            while (count < urls.size()) {
                loadUrl((String) urls.get(count));
                try {
                    Thread.sleep(100);
                    ++count;
                } catch (Exception x) {
                    break;
                }
            }
            // signal end
            addTemplates(parser.templates);
            enable();
            app = null;
            clearTemplateUrls();
        }

        private synchronized void loadUrl(String pEntry) {
            try {
                String loadPath = null;
                // Default entries are read from the classpath root. All others are resolved
                // against the base given to startLoading, which shadows the manager's baseUrl
                // field. A missing resource or an unusable base throws, is caught at the end of
                // this method, and the entry is skipped.
                if (isDefaultTemplate(pEntry.toLowerCase().trim())) {
                    URL u = this.getClass().getResource("/" + pEntry);
                    loadPath = u.toString();
                } else {
                    // compose with base url.
                    loadPath = (new java.net.URL(new java.net.URL(baseUrl), pEntry)).toString();
                }
                SAXParser parser = null;
                try {
                    parser = SAXParserFactory.newInstance().newSAXParser();
                } catch (Exception x) {
                    throw new RuntimeException(x.getMessage());
                }
                String content = app.readSource(loadPath, null);
                InputSource source = new InputSource(new StringReader(content));
                source.setSystemId("");
                try {
                    // The shared handler keeps templates completed before a parse error, so a
                    // broken document can still contribute its earlier templates.
                    parser.parse(source, this.parser);
                } catch (Exception x) {
                    System.err.println("cannot add table template : " + content + "\n" + x.getMessage());
                }
            } catch (Exception x) {
                System.err.println("Error in parse table Template : " + x.getMessage());
            }
        }
    }

    /**
     * SAX handler to parse templates
     */
    public static class TemplateParser extends DefaultHandler {

        Map templates = new TreeMap();

        TableTemplate currentTemplate = null;
        String currentElement = "";

        /*
         * @see org.xml.sax.ContentHandler#endDocument()
         */
        @Override
        public void endDocument() throws SAXException {
        }

        /*
         * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
         */
        @Override
        public void endElement(String nsURI, String sName, String rawName) throws SAXException {
            // A template is stored when its element closes, keyed by its name attribute. A later
            // template with the same name replaces the earlier one.
            if (rawName.equals(TEMPLATE_TAG)) {
                templates.put(currentTemplate.getName(), currentTemplate);
                clearCurrentTemplate();
            } else if (!rawName.equals(ATTRIBUTE_TAG)) {
                currentElement = "";
            }
        }

        /*
         * @see org.xml.sax.ContentHandler#startDocument()
         */
        @Override
        public void startDocument() throws SAXException {
        }

        /*
         * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
         */
        @Override
        public void startElement(String namespaceURI
                , String sName
                , String rawName
                , Attributes attris) throws SAXException {
            if (rawName.equals(TEMPLATE_TAG)) {
                String template = attris.getValue(NAME_ATTRIBUTE);
                if (null == template) {
                    throw new RuntimeException("name is needed");
                }
                startTemplate(template);
            } else if (rawName.equals(ATTRIBUTE_TAG)) {
                // currentElement is the latest element that is neither template nor attribute, so
                // it is the enclosing region label. Outside any region it is "" and forLabel
                // returns null.
                TemplateRegion label = TemplateRegion.forLabel(currentElement);
                String key = attris.getValue(NAME_ATTRIBUTE);
                String value = attris.getValue(VALUE_ATTRIBUTE);
                // This is checked before the region, so a missing name or value aborts the whole
                // parse even under an unknown label.
                if (null == key || null == value) {
                    throw new RuntimeException("key or value is needed");
                }
                if (null == label) {
                    System.out.println("????");
                    return;
                }
                if (null != currentTemplate) {
                    currentTemplate.setStyle(label, key, value);
                }
            } else {
                // Any other element, the tabletemplates root included, becomes the current label.
                // Attributes under names that are not region labels are skipped.
                currentElement = rawName;
            }
        }

        /**
         * Set current template to null
         */
        void clearCurrentTemplate() {
            currentTemplate = null;
        }

        /**
         * Initialize new template
         */
        void startTemplate(final String pName) {
            currentTemplate = new TableTemplate(pName);
        }

        public Map getTemplates() {
            return templates;
        }

        @Override
        public InputSource resolveEntity(String pub, String sys) throws SAXException {
            try {
                // The match is by suffix, so the system id's base does not matter. If the resource
                // cannot be opened, the empty source below is returned instead.
                if (sys.endsWith("tabletemplates.dtd")) {
                    URL url = new URL(this.getClass().getResource("tabletemplates.dtd").toString());
                    InputSource source = new InputSource(ImageUtil.openStreamQuietly(url, true));
                    source.setSystemId("");
                    return source;
                }
            } catch (Exception x) {
            }
            // other external entities are not loaded
            return new InputSource(new StringReader(""));
        }

    }

}
