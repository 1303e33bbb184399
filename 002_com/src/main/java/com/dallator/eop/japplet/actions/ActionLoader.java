/*
 * Acts as an element handler that turns an action configuration document into Swing Action objects
 * and registers them with an EditorBean. Each action, pluginaction, actionurl or actionjs element
 * starts a build in startElement that puts a new or reused Action into currentAction. Nested
 * shortcut and parameterJS elements then attach to that action, and endElement binds it to the
 * manager under its ACTION_ID_KEY and clears it. Settings such as icons, enabled flags and type
 * are stored as keyed values on the Action itself. Icons are loaded through the
 * AppletActionController host, which the URL and JavaScript actions also use to reach the applet
 * when they fire.
 */
package com.dallator.eop.japplet.actions;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.editor.util.ImageUtils;
import com.dallator.eop.editor.util.UrlUtil;
import com.dallator.eop.japplet.SwingEditorApplet;
import com.dallator.eop.japplet.ui.AppletActionController;

import java.awt.Image;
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
 * Loads the available actions from the XML configuration
 * and stores them in the action manager.
 */


public class ActionLoader implements ElementHandler {
    /**
     * Receives global settings, key bindings and finished actions, and also supplies existing
     * actions by id so they can be reused.
     */
    private EditorBean actionManager;
    /**
     * Holds the action between the start and end of its element; it is null outside an action
     * element or after an INFO entry, so shortcuts and parameters only attach while it is set.
     */
    private Action currentAction;
    /**
     * Loads icon images by name and gives the URL and JS actions access to the applet.
     */
    private AppletActionController host;

    /**
     * Key in each built action's value map that holds its id; endElement and shortcut binding read
     * it back to name the action.
     */
    public static String ACTION_ID_KEY = "ACTIONID";
    /**
     * Key that marks plugin, URL and JS actions; plain actions built by createAction do not set
     * it.
     */
    public static String ACTION_TYPE_KEY = "ACTIONTYPE";

    public ActionLoader(EditorBean am, AppletActionController host) {
        this.actionManager = am;
        this.host = host;
    }

    /**
     * Leaves actionManager and host null, and most elements dereference them, so only the
     * two-argument constructor gives a usable loader.
     */
    public ActionLoader() {
    }

    /**
     * Element names are matched ignoring case; any element not listed here is ignored.
     */
    public void startElement(String uri, String lName, String qName, Attributes attrs) {
        if (qName.equalsIgnoreCase("actions")) {
            String defaultShortcuts = attrs.getValue("defaultshortcuts");
            actionManager.setEnabledState(defaultShortcuts);

        } else if (qName.equalsIgnoreCase("dragndropaction")) {
            String actionid = attrs.getValue("actionid");
            actionManager.setDragAndDropAction(actionid);

        } else if (qName.equalsIgnoreCase("action")) {
            // Both action and pluginaction go through createAction, which tells them apart by
            // qName.
            createAction(qName, attrs);

        } else if (qName.equalsIgnoreCase("pluginaction")) {
            createAction(qName, attrs);

        } else if (qName.equalsIgnoreCase("actionurl")) {
            createUrlAction(qName, attrs);

        } else if (qName.equalsIgnoreCase("actionjs")) {
            createJsAction(qName, attrs);

        } else if (qName.equalsIgnoreCase("shortcut")) {
            // A shortcut must be nested inside an action element, because the binding below reads
            // the id of currentAction.
            String shortcut = attrs.getValue("id");
            // Only the exact string "true" makes the binding default; a missing attribute or
            // "TRUE" leaves it false.
            boolean defaultShortcut = false;
            if (attrs.getValue("default") != null) {
                defaultShortcut = attrs.getValue("default").equals("true");
            }
            // getKeyStroke returns null for a string it cannot parse, and such a shortcut is only
            // reported, not bound.
            KeyStroke ks = KeyStroke.getKeyStroke(shortcut);
            if (ks != null) {
                actionManager.bindKey(ks, ((String) currentAction.getValue(ACTION_ID_KEY)), defaultShortcut);
            } else {
                System.out.println(shortcut + " is not a correct shortcut definition.");
            }

        } else if (qName.equalsIgnoreCase("parameterJS")) {
            // A parameter is dropped unless the enclosing element was actionjs; parameters become
            // arguments in document order.
            if (currentAction instanceof JsAction) {
                ((JsAction) currentAction).addArgument(attrs.getValue("parameter"));
            }
        }
    }

    public void endElement(String uri, String lName, String qName) {
        // Only the close of one of the four action element kinds finishes a build; a null
        // currentAction, as after an INFO entry, binds nothing.
        if (currentAction != null && (
            qName.equalsIgnoreCase("actionurl") ||
            qName.equalsIgnoreCase("action") ||
            qName.equalsIgnoreCase("pluginaction") ||
            qName.equalsIgnoreCase("actionjs")
            )) {
            actionManager.bindActionOption(((String) currentAction.getValue(ACTION_ID_KEY)), currentAction, false);
            // Clearing it stops a later shortcut or parameter outside any action from attaching to
            // this one.
            currentAction = null;
        }
    }

    /**
     * With a class attribute, the action is a new reflective instance of that class; without one,
     * the registered action for the id is reused or a do-nothing placeholder is made. Both paths
     * then copy the same icon and flag attributes onto it.
     */
    private void createAction(String qName, Attributes attrs) {
        // Reset first, so that the early return below leaves no stale action from the previous
        // element.
        currentAction = null;
        String id = attrs.getValue("id");
        Icon icon = null;

        // The id attribute is required here, since a null id would throw; INFO entries produce no
        // action at all.
        if (id.equals("INFO")) {
            return;
        }
        if (attrs.getValue("class") != null) {
            id = attrs.getValue("id");

            try {
                // Lookup failures are swallowed; the result is used only to borrow the small icon
                // of an action already registered under the same id.
                currentAction = actionManager.getAction(id);
            } catch (Exception exc) {
            }
            if (currentAction != null) {
                icon = (Icon) currentAction.getValue(Action.SMALL_ICON);
            }
            try {
                ImageUtils.loadImage(this.getClass().getResource("/com/dallator/eop/bean/icons/autocolor.gif"), false);

                // The class needs a public no-argument constructor and must implement Action; the
                // new instance replaces the looked-up one.
                currentAction = (Action) Class.forName(attrs.getValue("class")).newInstance();
                currentAction.putValue(ACTION_ID_KEY, id);

                // Icon precedence: the explicit icon attribute first, otherwise the icon borrowed
                // from the previously registered action.
                if (attrs.getValue("icon") != null) {
                    java.awt.Image image = host.loadImage(attrs.getValue("icon"));
                    if (image != null) {
                        currentAction.putValue(Action.SMALL_ICON, new ImageIcon(image));
                    }
                } else {
                    if (icon != null) {
                        currentAction.putValue(Action.SMALL_ICON, icon);
                    }
                }
                if (attrs.getValue("dropdownicon") != null) {
                    java.awt.Image dropdownImage = host.loadImage(attrs.getValue("dropdownicon"));
                    if (dropdownImage != null) {
                        currentAction.putValue("DROPDOWNICON", new ImageIcon(dropdownImage));
                    }
                }
                // new Boolean(String) is true only for "true" in any case, so a missing attribute
                // or "yes" gives false.
                currentAction.putValue("enabled", new Boolean(attrs.getValue("enabled")));
                if (attrs.getValue("enabledinsourceview") != null) {
                    currentAction.putValue("enabledinsourceview", new Boolean(attrs.getValue("enabledinsourceview")));
                }
                if (attrs.getValue("enabledinreadonlymode") != null) {
                    // Matched ignoring case; setFocusField is called only when the value is true.
                    boolean enabledinreadonlymode = attrs.getValue("enabledinreadonlymode").equalsIgnoreCase("true");
                    currentAction.putValue("enabledinreadonlymode", new Boolean(enabledinreadonlymode));
                    if (enabledinreadonlymode) {
                        actionManager.setFocusField((String) currentAction.getValue(ACTION_ID_KEY));
                    }
                }
                if (attrs.getValue("defaultshortcuts") != null) {
                    // True only when the attribute is exactly "enabled"; for example "Enabled" or
                    // "disabled" both give false.
                    currentAction.putValue("defaultshortcut", new Boolean(attrs.getValue("defaultshortcuts").equals("enabled")));
                }
            } catch (Exception ie) {
                ie.printStackTrace();
                // currentAction is whatever was last assigned: the looked-up action if
                // instantiation failed, or the new instance if a later step failed, and the method
                // carries on with it. It stops only when nothing was assigned, and then endElement
                // binds nothing.
                if (currentAction == null) {
                    return;
                }
            }
        } else {
            id = attrs.getValue("id");
            // Reusing the registered action means the configuration adds values to it rather than
            // replacing it.
            currentAction = actionManager.getAction(id);

            if (currentAction == null) {
                // Placeholder named by the id whose actionPerformed does nothing, so the id still
                // gets an entry that can be bound.
                currentAction = new AbstractAction(id) {
                    public void actionPerformed(ActionEvent e) {
                    }
                };
            }

            currentAction.putValue(ACTION_ID_KEY, id);
            if (attrs.getValue("icon") != null) {
                java.awt.Image image = host.loadImage(attrs.getValue("icon"));
                if (image != null) {
                    currentAction.putValue(Action.SMALL_ICON, new ImageIcon(image));
                }
            }
            if (attrs.getValue("dropdownicon") != null) {
                java.awt.Image dropdownImage = host.loadImage(attrs.getValue("dropdownicon"));
                if (dropdownImage != null) {
                    currentAction.putValue("DROPDOWNICON", new ImageIcon(dropdownImage));
                }
            }
            currentAction.putValue("enabled", new Boolean(attrs.getValue("enabled")));
            if (attrs.getValue("enabledinsourceview") != null) {
                currentAction.putValue("enabledinsourceview", new Boolean(attrs.getValue("enabledinsourceview")));
            }
            if (attrs.getValue("enabledinreadonlymode") != null) {
                boolean enabledinreadonlymode = attrs.getValue("enabledinreadonlymode").equalsIgnoreCase("true");
                currentAction.putValue("enabledinreadonlymode", new Boolean(enabledinreadonlymode));
                if (enabledinreadonlymode) {
                    actionManager.setFocusField((String) currentAction.getValue(ACTION_ID_KEY));
                }
            }
            if (attrs.getValue("defaultshortcuts") != null) {
                currentAction.putValue("defaultshortcut", new Boolean(attrs.getValue("defaultshortcuts").equals("enabled")));
            }
        }
        // Only pluginaction elements get the type tag and the optional elementname value.
        if (qName.equalsIgnoreCase("pluginaction")) {
            currentAction.putValue(ACTION_TYPE_KEY, "PLUGINACTION");
            if (attrs.getValue("elementname") != null) {
                currentAction.putValue("elementname", attrs.getValue("elementname"));
            }
        }

        // Runs last so it can overwrite the enabledinreadonlymode value set above.
        applyAlwaysEnabled(currentAction, attrs);
    }

    /**
     * The enabledinsourceview key is set only when the attribute is present, which is why there
     * are two constructor calls.
     */
    private void createUrlAction(String qName, Attributes attrs) {
        // Boolean.valueOf(null) is false, so a missing enabled attribute disables the action.
        boolean enabled = Boolean.valueOf(attrs.getValue("enabled")).booleanValue();
        if (attrs.getValue("enabledinsourceview") != null) {
            boolean enabledinsourceview = Boolean.valueOf(attrs.getValue("enabledinsourceview")).booleanValue();
            currentAction = new UrlAction(this, "URLAction",
                                          attrs.getValue("id"),
                                          attrs.getValue("icon"),
                                          attrs.getValue("dropdownicon"),
                                          attrs.getValue("url"),
                                          attrs.getValue("target"),
                                          enabled,
                                          enabledinsourceview);
        } else {
            currentAction = new UrlAction(this, "URLAction",
                                          attrs.getValue("id"),
                                          attrs.getValue("icon"),
                                          attrs.getValue("dropdownicon"),
                                          attrs.getValue("url"),
                                          attrs.getValue("target"),
                                          enabled);
        }
        if (attrs.getValue("enabledinreadonlymode") != null) {
            // Here setFocusField runs whenever the attribute is present, whatever its value.
            currentAction.putValue("enabledinreadonlymode", new Boolean(attrs.getValue("enabledinreadonlymode")));
            actionManager.setFocusField((String) currentAction.getValue(ACTION_ID_KEY));
        }

        applyAlwaysEnabled(currentAction, attrs);
    }

    /**
     * Only the value "true" after trimming counts: " true " gives TRUE, while "True" gives FALSE
     * because equals is case-sensitive. When it counts, enabledinreadonlymode is recomputed from
     * its attribute, so a missing attribute sets it to false. Every built action ends up with the
     * alwaysenabledinwysiwyg key.
     */
    private void applyAlwaysEnabled(Action action, Attributes attrs) {
        String alwaysEnabledStr = null;
        if ( (alwaysEnabledStr = attrs.getValue("alwaysenabledinwysiwyg")) != null &&
             "true".equals(alwaysEnabledStr.trim())) {
            action.putValue("alwaysenabledinwysiwyg", Boolean.TRUE);
            action.putValue("enabledinreadonlymode", new Boolean(attrs.getValue("enabledinreadonlymode")));
            actionManager.setFocusField((String) action.getValue(ACTION_ID_KEY));
        } else {
            action.putValue("alwaysenabledinwysiwyg",Boolean.FALSE);
        }
    }

    /**
     * Mirrors createUrlAction, with jsfunction in place of url and target; arguments arrive later
     * from nested parameterJS elements.
     */
    private void createJsAction(String qName, Attributes attrs) {
        boolean enabled = Boolean.valueOf(attrs.getValue("enabled")).booleanValue();
        if (attrs.getValue("enabledinsourceview") != null) {
            boolean enabledinsourceview = Boolean.valueOf(attrs.getValue("enabledinsourceview")).booleanValue();
            currentAction = new JsAction(this, "JSAction",
                                         attrs.getValue("id"),
                                         attrs.getValue("icon"),
                                         attrs.getValue("dropdownicon"),
                                         attrs.getValue("jsfunction"),
                                         enabled,
                                         enabledinsourceview);
        } else {
            currentAction = new JsAction(this, "JSAction",
                                         attrs.getValue("id"),
                                         attrs.getValue("icon"),
                                         attrs.getValue("dropdownicon"),
                                         attrs.getValue("jsfunction"),
                                         enabled);
        }
        if (attrs.getValue("enabledinreadonlymode") != null) {
            currentAction.putValue("enabledinreadonlymode", new Boolean(attrs.getValue("enabledinreadonlymode")));
            actionManager.setFocusField((String) currentAction.getValue(ACTION_ID_KEY));
        }
        
        applyAlwaysEnabled(currentAction, attrs);
    }

    /**
     * When fired, opens a configured URL in the browser through the applet context.
     */
    static class UrlAction extends AbstractAction {

        /**
         * Resolved against the applet's code base when fired, so it may be relative.
         */
        String url;
        /**
         * Name of the window or frame to show the document in; null uses the single-argument
         * showDocument.
         */
        String target;
        private final ActionLoader loader;

        UrlAction(ActionLoader loader, String name, String id, String imageurl, String dropdownimageurl, String url, String target, boolean enabled, boolean enabledinsourceview) {
            // Delegates first, so the source-view key is added on top of the shared setup.
            this(loader, name, id, imageurl, dropdownimageurl, url, target, enabled);
            putValue("enabledinsourceview", new Boolean(enabledinsourceview));
        }

        UrlAction(ActionLoader loader, String name, String id, String imageurl, String dropdownimageurl, String url, String target, boolean enabled) {
            super(name);
            this.loader = loader;
            this.url = url;
            this.putValue(ACTION_ID_KEY, id);
            this.putValue(ACTION_TYPE_KEY, "URLACTION");
            this.putValue("enabled", new Boolean(enabled));
            if (imageurl != null) {
                // host is private to ActionLoader but reachable from this nested class; a null
                // image leaves the action without an icon.
                Image newImage = loader.host.loadImage(imageurl);
                if (newImage != null) {
                    this.putValue(Action.SMALL_ICON, new ImageIcon(newImage));
                }
            }
            if (dropdownimageurl != null) {
                Image dropdownImage = loader.host.loadImage(dropdownimageurl);
                if (dropdownImage != null) {
                    this.putValue("DROPDOWNICON", new ImageIcon(dropdownImage));
                }
            }
            this.target = target;
        }

        public void actionPerformed(ActionEvent e) {
            try {
                SwingEditorApplet applet = loader.host.getApplet();
                
                // A relative url such as help/index.html resolves inside the code-base directory,
                // while an absolute url replaces the base entirely.
                URL u1 = new URL(applet.getCodeBase(), url);
                URL u = UrlUtil.normalize(u1);

                if (target == null) {
                    applet.getAppletContext().showDocument(u);
                } else {
                    applet.getAppletContext().showDocument(u, target);
                }
            } catch (Exception ex) {
                // A malformed URL or a missing applet context is only printed; the click then has
                // no effect.
                ex.printStackTrace();
            }
        }        
        
    }

    /**
     * When fired, calls a configured JavaScript function asynchronously through the applet, using
     * arguments collected from parameterJS elements.
     */
    static class JsAction extends AbstractAction {

        String jsFunction;
        /**
         * Filled in document order by addArgument with attribute strings, which may be null.
         */
        Vector jsArguments;
        private final ActionLoader loader;

        JsAction(final ActionLoader loader, String name, String id, String imageurl, String dropdownimageurl, String jsFunction, boolean enabled, boolean enabledinsourceview) {
            this(loader, name, id, imageurl, dropdownimageurl, jsFunction, enabled);
            putValue("enabledinsourceview", new Boolean(enabledinsourceview));
        }

        JsAction(final ActionLoader loader, String name, String id, String imageurl, String dropdownimageurl, String jsFunction, boolean enabled) {
            super(name);
            this.loader = loader;

            this.putValue(ACTION_ID_KEY, id);
            this.putValue(ACTION_TYPE_KEY, "JSACTION");
            this.putValue("enabled", new Boolean(enabled));

            this.jsFunction = jsFunction;

            if (imageurl != null) {
                Image newImage = loader.host.loadImage(imageurl);
                if (newImage != null) {
                    this.putValue(Action.SMALL_ICON, new ImageIcon(newImage));
                }
            }
            if (dropdownimageurl != null) {
                Image dropdownImage = loader.host.loadImage(dropdownimageurl);
                if (dropdownImage != null) {
                    this.putValue("DROPDOWNICON", new ImageIcon(dropdownImage));
                }
            }

            jsArguments = new Vector();
        }

        void addArgument(Object arg) {
            jsArguments.add(arg);
        }

        public void actionPerformed(ActionEvent evt) {
            // All arguments go in one row; for example parameters "a" and "b" give {{"a","b"}},
            // and no parameters give a row of length zero.
            final String[][] jsArgs = new String[1][jsArguments.size()];
            for (int i = 0; i < jsArguments.size(); i++) {
                jsArgs[0][i] = (String) jsArguments.elementAt(i);
            }
            try {
                SwingEditorApplet applet = loader.host.getApplet();
                
                // The value list built from the argument row is passed as the only element of the
                // argument array.
                applet.createAsynchronousJSThread(jsFunction, null, new Object[] { applet.getValueList(jsArgs)}, null, true);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
        
    }

}
