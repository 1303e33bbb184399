/*
 * Keeps the table templates known to the editor, keyed by name, and fills that registry from XML.
 * TemplateParser reads template XML with SAX and turns each template element, with its nested
 * region and attribute elements, into a TableTemplate. The results are merged into the registry
 * either by loadTemplateXml directly or by a TemplateLoader thread started from startLoading. The
 * ready flag is cleared when loading starts and set again once the thread has merged its
 * templates, so callers can poll isReady. applyTemplate looks a template up by name and has it
 * style a table.
 */
package com.dallator.eop.editor.document.tabletemplate;

import com.dallator.eop.editor.DocumentEditor;
import com.dallator.eop.editor.EditorContext;
import com.dallator.eop.editor.util.ImageUtils;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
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

public class TableTemplateManager {
    // holding templates
    EditorContext document = null;
    /**
     * Replaced by each synchronous load with a fresh parser.
     */
    TemplateParser handler = null;
    /**
     * Maps template name to TableTemplate. It starts as a map sorted by name, but
     * loadDefaultTemplates replaces it with an unsorted HashMap.
     */
    Map templates = new TreeMap();
    /**
     * Read and written only through synchronized methods of this class.
     */
    transient boolean ready = true;
    /**
     * Paths loaded by startLoading; the loader sets this back to null when it finishes.
     */
    private List templateUrls = null;
    private String baseUrl=null;
    static final String TEMPLATE_TAG = "template";
    static final String ATTRIBUTE_TAG = "attribute";
    static final String NAME_ATTRIBUTE = "name";
    static final String VALUE_ATTRIBUTE = "value";
    static final String NAME_LOOKUP = "name";
    public static final String DEFAULT_TEMPLATE_LIST = "DEFAULTTEMPLATELIST";

    /**
     * Lowercase resource paths of bundled templates. A path found here is loaded from the
     * classpath rather than resolved against the base URL.
     */
    static final List DEFAULT_TEMPLATE_FILES = new ArrayList();
    static {
        DEFAULT_TEMPLATE_FILES.add("templates/classic1.xml");
        DEFAULT_TEMPLATE_FILES.add("templates/classic2.xml");
        DEFAULT_TEMPLATE_FILES.add("templates/classic3.xml");
        DEFAULT_TEMPLATE_FILES.add("templates/classic4.xml");
        DEFAULT_TEMPLATE_FILES.add("templates/color1.xml");
        DEFAULT_TEMPLATE_FILES.add("templates/color2.xml");
        DEFAULT_TEMPLATE_FILES.add("templates/color3.xml");
        DEFAULT_TEMPLATE_FILES.add("templates/column1.xml");
        DEFAULT_TEMPLATE_FILES.add("templates/column2.xml");
        DEFAULT_TEMPLATE_FILES.add("templates/column3.xml");
        DEFAULT_TEMPLATE_FILES.add("templates/contemp.xml");
        DEFAULT_TEMPLATE_FILES.add("templates/normal.xml");
        DEFAULT_TEMPLATE_FILES.add("templates/simple1.xml");
        DEFAULT_TEMPLATE_FILES.add("templates/simple2.xml");
        DEFAULT_TEMPLATE_FILES.add("templates/simple3.xml");
    }

    public TableTemplateManager(EditorContext document) {
    }

    /**
     * Does nothing.
     * @param name String
     */
    public void setTemplateName(String name) {
    }

    public void setTemplateUrls(List urls) {
        templateUrls = urls;
    }

    /**
     * Does nothing.
     * @param base String
     */
    public void setTemplateSource(String base) {
    }

    public synchronized void setNotReady() {
        ready = false;
    }

    public synchronized void setReady() {
        ready = true;
    }

    /**
     *
     * @param templateId String
     * @return TableTemplate
     */
    public TableTemplate getTemplate(String templateId) {
        if (templateId == null) {
            return null;
        }

        Object temp = templates.get(templateId);

        if (temp != null) {
            return (TableTemplate) temp;
        } else {
            return null;
        }
    }

    /**
     * Finds a template whose style class matches the given name, ignoring case.
     */
    public synchronized TableTemplate findByName(String name) {
        if (name == null) {
            return null;
        }
        // Scans in map iteration order and returns the first template whose effective class,
        // meaning its explicit class attribute or else its name, matches; when several match, the
        // first in that order wins.
        for (Iterator it = templates.values().iterator(); it.hasNext(); ) {
            TableTemplate t = (TableTemplate) it.next();
            if (t.getStyleClass().equalsIgnoreCase(name)) {
                return t;
            }
        }
        return null;
    }

    public int getTemplateCount() {
        return templates.size();
    }

    /**
     *
     * @param name String
     * @return boolean
     */
    public boolean applyTemplate(com.dallator.eop.editor.document.EditorContext document, String name, Map atts) {
        // Returns false without touching the table when no template has exactly this name;
        // otherwise returns true.
        TableTemplate t1 = getTemplate(name);


        if (t1 == null) {
            return false;
        }

        t1.applyTo(document, atts);

        return true;
    }

    /**
     * Creates a SAX parser that does not resolve external general or parameter entities.
     */
    static SAXParser createParser() throws Exception {
        // Both external-entity features are switched off before the parser is created, so template
        // XML does not pull in external general or parameter entities.
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return factory.newSAXParser();
    }

    void loadDefaultTemplates() throws Exception {
        SAXParser parser = createParser();
        // Reads template.xml located next to this class and replaces the whole registry with its
        // templates, discarding any loaded earlier.
        handler = new TemplateParser();
        parser.parse(
            new InputSource(
                getClass().getResourceAsStream(
                    "template.xml")), handler);
        Map temp = handler.getTemplates();
        templates = new HashMap(temp);
    }

    /**
     * <pre>
     * parses template definitions from the given XML text.
     * any DOCTYPE before the root element is replaced by the
     * tabletemplates DTD declaration.
     * </pre>
     * @param url String
     */
    public void loadTemplateXml(String url) throws Exception {
        // The argument is the XML text itself, not a location. Everything from "<!DOCTYPE" up to
        // the root element is dropped and a fixed declaration is inserted, so "<?xml
        // version='1.0'?><!DOCTYPE x><tabletemplates>" becomes the same prologue followed by the
        // tabletemplates DOCTYPE and the root. Text without "<tabletemplates" makes substring
        // throw StringIndexOutOfBoundsException.
        int index = 0;

        index = url.indexOf("<tabletemplates");
        String header = url.substring(0, index);
        int headerEndIndex = header.indexOf("<!DOCTYPE");
        if (headerEndIndex != -1) {
            header = header.substring(0, headerEndIndex);
        }
        url = header +
            "<!DOCTYPE tabletemplates SYSTEM \"tabletemplates.dtd\">" +
            url.substring(index);

        SAXParser parser = createParser();
        handler = new TemplateParser();
        InputSource source = new InputSource(new StringReader(url));
        source.setSystemId("");
        parser.parse(source, handler);
        Map temp = handler.getTemplates();
        // Merges rather than replaces: an incoming template overwrites one with the same name, and
        // all others are kept.
        templates.putAll(temp);
    }

    public Map getTemplateLists(EditorContext doc) {
        // Adds an empty template named by the localized TEMPLATENONE message the first time it is
        // missing, so this call changes the registry and the returned lists include that entry.
        String noneName = doc.getMessages().getString(
            "TEMPLATENONE");

        if (templates.get(
            noneName) == null) {
            templates.put(noneName, new TableTemplate(noneName));
        }
        List ret = new ArrayList(templates.values());

        List custom = null;
        List used = null;
        Map results = new HashMap();
        // DEFAULT_TEMPLATE_LIST and DEFAULTTEMPLATESTRING share one list object, a snapshot of the
        // registry values taken at this call; the URL list is included only while it is set.
        results.put(DEFAULT_TEMPLATE_LIST, ret);
        if (custom != null) {
            results.put("USERDEFINETEMPLATELIST", custom);
        }
        if (used != null) {
            results.put("USEDTEMPLATELIST", used);
        }
        if (templateUrls != null) {
            results.put("LISTOFTABLETEMPLATEURL", templateUrls);
        }
        results.put("DEFAULTTEMPLATESTRING", ret);

        return results;
    }

    /**
     *
     * @return TemplateParser
     */
    public static TemplateParser createHandler() {
        return new TemplateParser();
    }

    /**
     *
     * @param path String
     * @return boolean
     */
    public static boolean isDefaultTemplateFile(String path) {
        // Lowercases and trims before the lookup, so " Templates/Classic1.xml" counts as a
        // default; a null path throws NullPointerException.
        return DEFAULT_TEMPLATE_FILES.contains(path.toLowerCase().trim());
    }

    /**
     *
     * @return List
     */
    public synchronized List getTemplates() {
        // Returns a new list, so later registry changes do not alter it.
        return new ArrayList(templates.values());
    }

    public void addTemplates(Map subMap) {
        templates.putAll(subMap);
    }

    void clearTemplateUrls() {
        templateUrls = null;
    }

    public synchronized boolean isReady() {
        return ready;
    }

    /**
     * Clears ready first. When URLs are present, a TemplateLoader thread does the loading and sets
     * ready when done; otherwise ready is restored at once. Relative paths are resolved against
     * the baseUrl argument, not the stored field.
     */
    public void startLoading(String baseUrl, DocumentEditor handler) {
        setNotReady();
        if (templateUrls != null && templateUrls.size() > 0) {
            TemplateLoader tl = new TemplateLoader(this, handler,
                baseUrl,
                this.templateUrls);
            tl.start();
        } else {
            setReady();
        }
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Loads a list of template files in order on its own thread with one shared parser handler, so
     * the templates from all files gather in one map, which is merged into the manager at the end.
     */
    static class TemplateLoader extends Thread {
        private final TableTemplateManager manager;

        List templateFiles = null;
        TemplateParser handler = null;
        String baseUrl = null;
        DocumentEditor renderer = null;

        public TemplateLoader(TableTemplateManager manager, DocumentEditor renderer, String baseUrl,
                              List templateFiles) {
            this.manager = manager;
            this.baseUrl = baseUrl;
            this.renderer = renderer;
            // The synchronized wrapper sits over the caller's own list; it does not copy it.
            this.templateFiles = Collections.synchronizedList(templateFiles);
            this.handler = createHandler();
        }

        public void run() {
            // Each file is followed by a 100 ms pause. An interrupt during the pause ends the loop
            // early, but the templates parsed so far are still merged and the manager is still
            // marked ready.
            for (int i = 0; i < templateFiles.size(); i++) {
                loadTemplate((String) templateFiles.get(i));
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    break;
                }
            }

            manager.addTemplates(handler.
                                 getTemplates());
            manager.setReady();
            renderer = null;
            // With the URLs cleared, a later startLoading call marks the manager ready at once
            // unless setTemplateUrls supplies a new list.
            manager.clearTemplateUrls();
        }

        private synchronized void loadTemplate(String templateUrl) {
            try {
                String fileUrl;
                // Bundled files are read from the classpath root, and any other path is resolved
                // relative to baseUrl. A missing resource makes getResource return null, and the
                // resulting NullPointerException is caught and reported by the outer handler.
                if (isDefaultTemplateFile(templateUrl.toLowerCase().trim())) {
                    fileUrl = getClass().getResource("/" + templateUrl).toString();
                } else {
                    fileUrl = new URL(new URL(baseUrl), templateUrl).toString();
                }

                SAXParser parser;

                try {
                    parser = createParser();
                } catch (Exception e) {
                    throw new RuntimeException(e.getMessage());
                }

                // The content is parsed as read, without the DOCTYPE rewrite that loadTemplateXml
                // applies.
                String content = renderer.readUrl(
                    fileUrl, null);
                InputSource source = new InputSource(new StringReader(content));
                source.setSystemId("");

                // A parse failure is only reported to standard error, so one bad file does not
                // stop the rest; templates completed earlier in that file stay in the handler's
                // map.
                try {
                    parser.parse(source, handler);
                } catch (Exception e) {
                    System.err.println("cannot add table template : " + content + "\n" + e.getMessage());
                }
            } catch (Exception e) {
                System.err.println("Error in parse table Template : " +
                                   e.getMessage());
            }
        }
    }

    public static class TemplateParser
        extends
        DefaultHandler {
        /**
         * Filled at each closing template element; a later template with the same name replaces
         * the earlier one.
         */
        Map templates = new TreeMap();
        TableTemplate currentTemplate = null;
        /**
         * Holds the name of the last opened element that is neither a template nor an attribute
         * element; attribute elements read it as the region label.
         */
        String currentElement = "";

        public TemplateParser() {
        }

        public void endDocument() throws SAXException {
        }

        /**
         * Closing a template stores it under its name and clears the current template. Closing an
         * attribute changes nothing, so sibling attributes share the same region; closing any
         * other element resets the region label.
         */
        public void endElement(String uri, String localName, String qName) throws
            SAXException {
            if (qName.equals(TEMPLATE_TAG)) {
                templates.put(
                    currentTemplate.
                    getName(), currentTemplate);

                finishTemplate();
            } else if (qName.equals(ATTRIBUTE_TAG)) {
            } else {
                currentElement = "";
            }
        }

        public void startDocument() throws SAXException {
        }

        /**
         * For <template name="blue"><firstrow><attribute name="style"
         * value="color:red"/></firstrow></template>, the template element starts a TableTemplate
         * named blue, firstrow becomes currentElement, and the attribute element sets style on
         * FIRST_ROW.
         */
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws
            SAXException {
            if (qName.equals(TEMPLATE_TAG)) {
                String name = attributes.getValue(NAME_ATTRIBUTE);

                if (name == null) {
                    // A template without a name aborts the whole parse.
                    throw new RuntimeException("name is needed");
                }

                startTemplate(name);
            } else if (qName.equals("attribute")) {
                // the enclosing element names the region
                TableRegion field = TableRegion.
                    fromLabel(currentElement);

                String key = attributes.getValue(NAME_ATTRIBUTE);
                String value = attributes.getValue(VALUE_ATTRIBUTE);
                // A missing name or value aborts the parse. An unknown region label only prints a
                // marker and skips the attribute, and an attribute outside any template is
                // dropped.
                if ( (key == null) || (value == null)) {
                    throw new RuntimeException("key or value is needed");
                }

                if (field == null) {
                    System.out.println("????");
                    return;
                } else {
                    if (currentTemplate != null) {
                        currentTemplate.setAttribute(field, key, value);
                    }
                }
            } else {
                currentElement = qName;
            }
        }

        void finishTemplate() {
            currentTemplate = null;
        }

        /**
         *
         * @param name String
         */
        void startTemplate(String name) {
            currentTemplate = new TableTemplate(name);
        }

        /**
         *
         * @return Map
         */
        public Map getTemplates() {
            return this.templates;
        }

        public InputSource resolveEntity(String publicId, String systemId) throws
            SAXException {
            try {
                // Only a system id ending in tabletemplates.dtd is answered, with the DTD resource
                // stored beside this class. Any other entity, a failed lookup, or a null id, whose
                // exception is swallowed, gets empty input instead.
                if (systemId.endsWith("tabletemplates.dtd")) {
                    URL url = new URL(getClass().getResource("tabletemplates.dtd").
                                      toString());
                    InputSource src = new InputSource(ImageUtils.openStream(url, true));
                    src.setSystemId("");
                    return src;
                }
            } catch (Exception ex) {
            }
            return new InputSource(new StringReader(""));


        }

    }
}
