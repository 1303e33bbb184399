/*
 * Turns the elements of an actions section, received one SAX event at a time, into Swing Action
 * objects and registers them with a DocumentEditor. An action element creates or reuses an Action
 * and keeps it in the action field. Shortcut elements that arrive while that element is open bind
 * key strokes to its id. The closing action, actionurl or actionjs element registers the action
 * and clears the field. Icons are loaded through the EditorActionHandler, and a dragndropaction
 * element only names the editor's drag-and-drop action by id.
 */
package com.dallator.eop.bean.suggest;

import com.dallator.eop.bean.EditorActionHandler;
import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.editor.DocumentEditor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import org.xml.sax.Attributes;

public class ActionBuilder {

    /**
     * The Action built by the most recent action element; it is null between elements and after an
     * INFO action.
     */
    private Action action;
    private EditorActionHandler uiProxy;
    private DocumentEditor editor;
    private EditorSettings beanConfig;
    /**
     * Property key under which each built Action stores its id; bindKey and registerActionWithFlag
     * both read the id back through this key.
     */
    public static String ACTION_ID_KEY = "ACTIONID";

    public ActionBuilder (DocumentEditor editor, EditorActionHandler uiProxy, EditorSettings beanConfig) {
        this.beanConfig = beanConfig;
        this.editor = editor;
        this.uiProxy = uiProxy;
    }

    public void startElement(String namespaceURI,
                             String localName,
                             String qName,
                             Attributes atts)
    {
        if (qName.equalsIgnoreCase("actions") || qName.equalsIgnoreCase("actions")){

        } else {

            if (qName.equalsIgnoreCase("dragndropaction")) {
                String defaultTransferActionID = atts.getValue("actionid");
                editor.setDragAndDropAction(defaultTransferActionID);
            } else if (qName.equalsIgnoreCase("action")){
                createAction(qName, atts);
            } else if (qName.equalsIgnoreCase("shortcut")) {
                String shortCut = atts.getValue("id");
                // The user flag is true only when the default attribute is exactly the lowercase
                // text "true"; a missing attribute leaves it false.
                boolean user = false;
                if (atts.getValue("default") != null) {
                    user = atts.getValue("default").equals("true");
                }
                // KeyStroke.getKeyStroke returns null for text it cannot parse, so "control S" is
                // bound while "ctrl+s" is only reported on the console.
                KeyStroke stroke = KeyStroke.getKeyStroke(shortCut);
                if(stroke != null){
                    editor.bindKey (stroke, (String)action.getValue(ACTION_ID_KEY), user);
                } else {
                    System.out.println(shortCut+" is not a correct shortcut definition.");
                }
            }
        }
    }

    public void endElement(String namespaceURI,
                           String localName,
                           String qName)
    {
        if (qName.equalsIgnoreCase("actionurl") ||
            qName.equalsIgnoreCase("action") ||
            qName.equalsIgnoreCase("actionjs")){
            // Closing an action, actionurl or actionjs element registers the built action, if any,
            // under its id and clears it for the next one.
            if (action != null) {
                editor.registerActionWithFlag((String)action.getValue(ACTION_ID_KEY), action, false);
            }
            action = null;
        }
    }

    private void createAction(String qName, Attributes atts) {
        // Clearing the field first means an INFO action, or a failed lookup with no class, leaves
        // nothing for endElement to register.
        action = null;
        if(atts.getValue("id").equals("INFO")){
            return;
        }
        if (atts.getValue("class") != null){
            String id = atts.getValue("id");
            Icon prevIcon = null;

            /*
             *  If the action is already available, keep its icon
             */
            try {
                // The existing action is looked up only to carry its small icon over to the
                // replacement; a lookup failure leaves action null and no icon to carry.
                action = (Action)editor.findAction(id);
            } catch (Exception e){/*if any exception is happening, we don't really care*/}

            if (action != null) {
                prevIcon = (Icon)action.getValue(Action.SMALL_ICON);
            }

            try{
                // The class is instantiated reflectively through its no-argument constructor. If
                // loading or construction throws, the trace is printed and action keeps whatever
                // findAction returned, so endElement registers that action again, or nothing when
                // the lookup found none.
                action = (Action)Class.forName(atts.getValue("class")).newInstance();
                action.putValue(ACTION_ID_KEY, id);
                // An icon attribute takes precedence over the carried-over icon.
                if (atts.getValue("icon") != null){
                    action.putValue(Action.SMALL_ICON, new ImageIcon(uiProxy.loadImage(atts.getValue("icon"))));
                } else if (prevIcon != null){
                    action.putValue(Action.SMALL_ICON, prevIcon);
                }
                if (atts.getValue("defaultshortcuts") != null){
                    // defaultshortcut becomes TRUE only for the exact value "enabled"; any other
                    // value stores FALSE, and a missing attribute leaves the property untouched.
                    action.putValue("defaultshortcut", new Boolean(atts.getValue("defaultshortcuts").equals("enabled")));
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        } else {
            final String id = atts.getValue("id");
            // Without a class attribute, the editor's own action for this id is decorated instead
            // of a new one being created.
            action = (Action)editor.findAction(id);
            if (action == null) {
                // placeholder for an action the editor does not provide
                action = new AbstractAction(id) {
                    public void actionPerformed(ActionEvent event) {
                    }
                };
            }
            action.putValue(ACTION_ID_KEY, id);
            if (atts.getValue("icon") != null){
                action.putValue(Action.SMALL_ICON, new ImageIcon(uiProxy.loadImage(atts.getValue("icon"))));
            }
            if (atts.getValue("defaultshortcuts") != null){
                action.putValue("defaultshortcut", new Boolean(atts.getValue("defaultshortcuts").equals("enabled")));
            }
        }
    }
}
