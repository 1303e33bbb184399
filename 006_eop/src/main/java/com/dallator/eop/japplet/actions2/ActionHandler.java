/*
 * Builds Swing Action objects from an XML action configuration, delivered as parser element
 * callbacks, and registers them with an EditorBean. startElement creates an action for each
 * action, pluginaction, actionurl or actionjs element and holds it in currentAction. Nested
 * shortcut and parameterJS elements then add key bindings or JavaScript arguments to that action.
 * endElement registers it and clears it, so those nested elements only count between an action
 * element's start and end. Two inner Action classes carry out URL-opening and JavaScript-calling
 * behaviour through the applet that appletHelper supplies.
 */
package com.dallator.eop.japplet.actions2;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.japplet.SwingEditorApplet;
import com.dallator.eop.japplet.actions.EditorActions;
import com.dallator.eop.editor.util.ImageUtils;

import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import org.xml.sax.Attributes;

/**
 * Creates an AbstractAction object for the corresponding editor entry.
 *
 */

public class ActionHandler implements MenuHandler{
    /**
     * Receives edit mode, key bindings, prefixes and the finished actions; only the two-argument
     * constructor sets it, so the no-argument constructor leaves it and appletHelper null.
     */
    private EditorBean editorBean;
    /**
     * The action being built between the start and end of an action-type element; null outside
     * such an element, and after an INFO id.
     */
    private Action currentAction;
    /**
     * Supplies icon images by file name and the applet used when URL and JavaScript actions run.
     */
    private EditorActions appletHelper;
    
    /**
     * This is a key to identify the action id in an action.
     */
    public static String ACTION_ID_KEY = "ACTIONID";
    
    /**
     * This is a key to identify the action type in an action.
     */
    public static String ACTION_TYPE_KEY = "ACTIONTYPE";
    
    /**
     * Constructor for a new Handler.
     *
     * @param editorBean The EditorBean.
     */
    public ActionHandler(EditorBean editorBean,EditorActions appletHelper){
        this.editorBean = editorBean;
        this.appletHelper = appletHelper;
    }
    
    public ActionHandler(){
    }
    
    /**
     * Processes the action configuration.
     *
     * @param s Namespace URI.
     * @param s1 Local name.
     * @param qName The qName.
     * @param attributes The attribute list.
     */
    public void startElement(String s, String s1,
    String qName, Attributes attributes) {
        
        // Element names are matched case-insensitively, and each element reaches at most one
        // branch.
        if (qName.equalsIgnoreCase("actions")){
            // The root element's defaultshortcuts value is passed on as the edit mode unchanged,
            // and may be null when the attribute is absent.
            String value = attributes.getValue("defaultshortcuts");
            editorBean.setEditMode(value);
        }else if (qName.equalsIgnoreCase("dragndropaction")){
            String value = attributes.getValue("actionid");
            editorBean.setActionName(value);
        }else if (qName.equalsIgnoreCase("action")) {
            createAction(qName,attributes);
        }else if (qName.equalsIgnoreCase("pluginaction")) {
            createAction(qName,attributes);
        }else if (qName.equalsIgnoreCase("actionurl")) {
            createUrlAction(qName,attributes);
        }else if (qName.equalsIgnoreCase("actionjs")) {
            createJsAction(qName,attributes);
            
        }else if(qName.equalsIgnoreCase("shortcut")){
            // The id is parsed by KeyStroke.getKeyStroke, so it uses that syntax, for example
            // "control B"; a malformed id yields null and is only reported on the console.
            String value = attributes.getValue("id");
            boolean standard = false;
            // The default flag is true only for the exact, case-sensitive string "true"; a missing
            // attribute leaves it false.
            if (attributes.getValue("default")!= null)
                standard = attributes.getValue("default").equals("true");
            KeyStroke keyStroke = KeyStroke.getKeyStroke(value);
            if (keyStroke != null) {
                // A shortcut met outside an action element is dropped, because currentAction is
                // null then; otherwise it is bound to the current action's id.
                if (currentAction != null)
                    editorBean.bindKey(keyStroke,(String)currentAction.getValue(ACTION_ID_KEY),standard);
            } else
                System.out.println(value+" is not a correct shortcut definition.");
            
        } else if (qName.equalsIgnoreCase("parameterJS") && currentAction instanceof JsAction){
            ((JsAction)currentAction).addArgument(attributes.getValue("parameter"));
        }
    }
    
    /**
     *  registers the action to the bean.
     *
     * @param s Namespace URI.
     * @param s1 Local name.
     * @param qName The qName.
     */
    public void endElement(String s, String s1, String qName) {
        if (qName.equalsIgnoreCase("actionurl") ||
        qName.equalsIgnoreCase("action") ||
        qName.equalsIgnoreCase("pluginaction") ||
        qName.equalsIgnoreCase("actionjs")
        ){
            // Every action-type element ends here: the action, if any, is registered under its own
            // id with enabled false, then cleared so that later shortcut or parameterJS elements
            // cannot attach to it.
            if (currentAction != null)
                editorBean.bindActionEnabled((String)currentAction.getValue(ACTION_ID_KEY),currentAction,false);
            currentAction = null;
        }
    }
    
    /**
     *  creates a new action with the given attributes.
     *
     * @param elementName Name of the element in xml file to be processed
     * @param attributes Attributes defined in xml file for the element
     */
    private void createAction(String elementName, Attributes attributes) {
        // Cleared first so that an INFO id leaves no stale action from an earlier element for
        // shortcuts or endElement to use.
        currentAction = null;
        // The id attribute must be present; the INFO id produces no action, so its shortcuts and
        // its end element do nothing.
        if (attributes.getValue("id").equals("INFO"))
            return;
            
        // With a class attribute, the named class is created through its no-argument constructor
        // and must implement Action.
        if (attributes.getValue("class") != null) {
            String actionId = attributes.getValue("id");
            Icon icon = null;
            try{
                // An action already registered under this id is looked up only to keep its small
                // icon; any exception from the lookup is ignored.
                currentAction = editorBean.getAction(actionId);
            }catch(Exception ex) {}
            
            if (currentAction != null)
                icon = (Icon)currentAction.getValue(Action.SMALL_ICON);
            
            try {
                ImageUtils.loadImage(getClass().getResource("/com/dallator/eop/bean/icons/autocolor.gif"), false);
                // If loading, creating or casting fails, the exception is printed and
                // currentAction still holds the action looked up above, which endElement then
                // registers again.
                currentAction = (Action)Class.forName(attributes.getValue("class")).newInstance();
                currentAction.putValue(ACTION_ID_KEY,actionId);
                
                // An explicit icon attribute wins over the icon taken from the earlier action.
                if (attributes.getValue("icon") != null)
                    currentAction.putValue(Action.SMALL_ICON,new ImageIcon(appletHelper.loadImage(attributes.getValue("icon"))));
                else if (icon != null)
                    currentAction.putValue(Action.SMALL_ICON,icon);
                
                if (attributes.getValue("dropdownicon") != null)
                    currentAction.putValue("DROPDOWNICON",new ImageIcon(appletHelper.loadImage(attributes.getValue("dropdownicon"))));
                
                // new Boolean(String) is true only when the value equals "true" ignoring case, so
                // "TRUE" gives true while "yes" or a missing attribute gives false.
                currentAction.putValue("enabled",new Boolean(attributes.getValue("enabled")));
                
                if (attributes.getValue("enabledinsourceview") != null)
                    currentAction.putValue("enabledinsourceview",new Boolean(attributes.getValue("enabledinsourceview")));
                    
                if (attributes.getValue("enabledinreadonlymode") != null) {
                    currentAction.putValue("enabledinreadonlymode",new Boolean(attributes.getValue("enabledinreadonlymode")));
                    // setPrefix receives the action id whenever enabledinreadonlymode is present,
                    // whatever its value.
                    editorBean.setPrefix((String)currentAction.getValue(ACTION_ID_KEY));
                }
                
                // defaultshortcut is true only when the value is exactly "enabled"; any other
                // value stores false, and no key is set when the attribute is absent.
                if (attributes.getValue("defaultshortcuts") != null)
                    currentAction.putValue("defaultshortcut",new Boolean(attributes.getValue("defaultshortcuts").equals("enabled")));
                    
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // Without a class, an action the bean already holds under this id is reused, keeping
            // its behaviour while the properties below overwrite its values.
            String actionId = attributes.getValue("id");
            currentAction = editorBean.getAction(actionId);
            
            if (currentAction == null) {
                // Nothing is registered under this id, so a placeholder named after the id is
                // made, and its actionPerformed does nothing.
                currentAction = new AbstractAction(actionId) {
                    public void actionPerformed(ActionEvent e) {}
                };
            }
            
            currentAction.putValue(ACTION_ID_KEY,actionId);
            
            if (attributes.getValue("icon") != null)
                currentAction.putValue(Action.SMALL_ICON,new ImageIcon(appletHelper.loadImage(attributes.getValue("icon"))));
                
            if (attributes.getValue("dropdownicon") != null)
                currentAction.putValue("DROPDOWNICON",new ImageIcon(appletHelper.loadImage(attributes.getValue("dropdownicon"))));
            
            currentAction.putValue("enabled",new Boolean(attributes.getValue("enabled")));
            
            if (attributes.getValue("enabledinsourceview") != null)
                currentAction.putValue("enabledinsourceview",new Boolean(attributes.getValue("enabledinsourceview")));
                
            if (attributes.getValue("enabledinreadonlymode") != null) {
                currentAction.putValue("enabledinreadonlymode",new Boolean(attributes.getValue("enabledinreadonlymode")));
                editorBean.setPrefix((String)currentAction.getValue(ACTION_ID_KEY));
            }
            
            if (attributes.getValue("defaultshortcuts") != null)
                currentAction.putValue("defaultshortcut",new Boolean(attributes.getValue("defaultshortcuts").equals("enabled")));
        }
        
        // Only pluginaction elements get a type here; class-created and placeholder actions from
        // action elements get no ACTION_TYPE_KEY.
        if (currentAction != null && elementName.equalsIgnoreCase("pluginaction")) {
            currentAction.putValue(ACTION_TYPE_KEY,"PLUGINACTION");
            if (attributes.getValue("elementname") != null)
                currentAction.putValue("elementname",attributes.getValue("elementname"));
        }
    }
    
    /**
     *  generates a new URL action with the given attributes.
     *
     * @param elementName Name of the element in xml file to be processed
     * @param attributes Attributes defined in xml file for the element
     */
    private void createUrlAction(String elementName, Attributes attributes) {
        // The constructor is chosen by whether enabledinsourceview is present, so an absent
        // attribute leaves that key unset instead of storing false.
        boolean isEnabled = (new Boolean(attributes.getValue("enabled"))).booleanValue();
        
        if (attributes.getValue("enabledinsourceview") != null) {
            boolean enabledinsourceview = (new Boolean(attributes.getValue("enabledinsourceview"))).booleanValue();
            
            currentAction = new UrlAction("URLAction",attributes.getValue("id"),attributes.getValue("icon"),attributes.getValue("dropdownicon"),
            attributes.getValue("url"),attributes.getValue("target"),isEnabled,enabledinsourceview);
        } else
            currentAction = new UrlAction("URLAction",attributes.getValue("id"),attributes.getValue("icon"),attributes.getValue("dropdownicon"),
            attributes.getValue("url"),attributes.getValue("target"),isEnabled);
            
        if (attributes.getValue("enabledinreadonlymode") != null) {
            currentAction.putValue("enabledinreadonlymode",new Boolean(attributes.getValue("enabledinreadonlymode")));
            // The id set by the UrlAction constructor is read back here, so the prefix equals the
            // id attribute.
            editorBean.setPrefix((String)currentAction.getValue(ACTION_ID_KEY));
        }
    }
    
    /**
     *  generates a new js action with the given attributes.
     *
     * @param elementName Name of the element in xml file to be processed
     * @param attributes Attributes defined in xml file for the element
     */
    private void createJsAction(String elementName, Attributes attributes) {
        // Mirrors createUrlAction, but stores a JavaScript function name instead of a URL and
        // target; parameterJS elements add arguments afterwards.
        boolean isEnabled = (new Boolean(attributes.getValue("enabled"))).booleanValue();
        
        if (attributes.getValue("enabledinsourceview") != null) {
            boolean enabledinsourceview = (new Boolean(attributes.getValue("enabledinsourceview"))).booleanValue();
            currentAction = new JsAction("JSAction",attributes.getValue("id"),attributes.getValue("icon"),attributes.getValue("dropdownicon"),
            attributes.getValue("jsfunction"),isEnabled,enabledinsourceview);
        } else
            currentAction = new JsAction("JSAction",attributes.getValue("id"),attributes.getValue("icon"),attributes.getValue("dropdownicon"),
            attributes.getValue("jsfunction"),isEnabled);
            
        if (attributes.getValue("enabledinreadonlymode") != null) {
            currentAction.putValue("enabledinreadonlymode",new Boolean(attributes.getValue("enabledinreadonlymode")));
            // As with URL actions, setPrefix gets the id stored by the constructor.
            editorBean.setPrefix((String)currentAction.getValue(ACTION_ID_KEY));
        }
    }
    
    /**
     *  AbstractAction to open a new Url in the browser.
     *
     */
    class UrlAction extends AbstractAction {
        /**
         * The url is resolved against the applet code base when the action runs; a null target
         * selects the one-argument showDocument.
         */
        String url, target;
        
        UrlAction(String name, String actionId, String iconFile, String dropdownIconFile, String url, String target,
        boolean enabled, boolean enabledinsourceview) {
            // Runs the full constructor first, then also stores enabledinsourceview, which the
            // seven-argument form omits.
            this(name, actionId, iconFile, dropdownIconFile, url, target, enabled);
            putValue("enabledinsourceview", new Boolean(enabledinsourceview));
        }
        
        UrlAction(String name, String actionId, String iconFile, String dropdownIconFile, String url, String target,
        boolean enabled) {
            super(name);
            // Stores the same id and type keys that endElement and the rest of the handler read
            // back.
            this.putValue(ACTION_ID_KEY, actionId);
            this.putValue(ACTION_TYPE_KEY, "URLACTION");
            this.putValue("enabled", new Boolean(enabled));
            this.url = url;
            
            // Icons are loaded at construction through appletHelper, so the handler must have been
            // built with one.
            if (iconFile != null)
                this.putValue(Action.SMALL_ICON,new ImageIcon(appletHelper.loadImage(iconFile)));
                
            if (dropdownIconFile != null)
                this.putValue("DROPDOWNICON",new ImageIcon(appletHelper.loadImage(dropdownIconFile)));
                
            this.target = target;
        }
        
        public void actionPerformed(ActionEvent actionEvt) {
            try {
                SwingEditorApplet applet = appletHelper.getApplet();
                
                if (target == null)
                    applet.getAppletContext().showDocument(new URL(applet.getCodeBase(), url));
                else
                    applet.getAppletContext().showDocument(new URL(applet.getCodeBase(), url), target);
                    
            } catch (Exception ex) {
                // Failures such as a malformed URL or a missing applet are printed and not passed
                // on to the caller.
                ex.printStackTrace();
            }
        }
    }
    
    /**
     *  AbstractAction to perform a JavaScript function.
     */
    class JsAction extends AbstractAction {
        String functionName;
        /**
         * Parameter values in the order their parameterJS elements appeared; the list starts empty
         * for each new action.
         */
        Vector arguments;
        
        JsAction(String name,String actionId, String iconFile, String dropdownIconFile, String functionName,
        boolean enabled, boolean enabledinsourceview) {
            this(name, actionId, iconFile, dropdownIconFile, functionName, enabled);
            putValue("enabledinsourceview", new Boolean(enabledinsourceview));
        }
        
        JsAction(String name,String actionId, String iconFile, String dropdownIconFile, String functionName,
        boolean enabled) {
            super(name);
            this.putValue(ACTION_ID_KEY, actionId);
            this.putValue(ACTION_TYPE_KEY, "JSACTION");
            this.putValue("enabled", new Boolean(enabled));
            this.functionName = functionName;
            
            if (iconFile != null)
                this.putValue(Action.SMALL_ICON,new ImageIcon(appletHelper.loadImage(iconFile)));
                
            if (dropdownIconFile != null)
                this.putValue("DROPDOWNICON",new ImageIcon(appletHelper.loadImage(dropdownIconFile)));
                
            arguments = new Vector();
        }
        
        void addArgument(Object parameter) {
            // Called from startElement for each parameterJS element inside an actionjs element; a
            // missing parameter attribute adds null.
            arguments.add(parameter);
        }
        
        public void actionPerformed(ActionEvent e) {
            // The arguments are packed into a single row, so parameters "a" and "b" give
            // {{"a","b"}}, and no parameters give one empty row.
            String[][] value = new String[1][arguments.size()];
            
            // The cast to String holds because startElement only adds attribute values, which are
            // strings or null.
            for (int i=0;i < arguments.size();i++)
                value[0][i] = (String)arguments.elementAt(i);
                
            try {
                Object[] argument = new Object[1];
                // The converted row is passed as the only element of the argument array when the
                // named function is called asynchronously, and any failure is printed.
                argument[0] = appletHelper.getApplet().getValueList(value);
                appletHelper.getApplet().createAsynchronousJSThread(functionName,null,argument,null,true);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
