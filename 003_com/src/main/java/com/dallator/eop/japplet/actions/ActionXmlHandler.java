/*
 * Turns SAX-style start and end element callbacks from an actions configuration document into
 * Swing Action objects and registers them with the editor bean. An action-type start tag (action,
 * pluginaction, actionurl or actionjs) builds an action into currentAction. Nested shortcut and
 * parameterJS tags add to that action, and the matching end tag passes it to editorBean.addAction
 * and clears it. Because currentAction is the only parse state, callbacks must arrive in document
 * order. Each action carries its id and type as Action values under ACTION_ID_KEY and
 * ACTION_TYPE_KEY, plus flags such as enabled and enabledinsourceview.
 */
package com.dallator.eop.japplet.actions;

import com.dallator.eop.bean.EditorBean2;
import com.dallator.eop.editor.util.ImageUtil;
import com.dallator.eop.editor.util.UrlResolver;
import com.dallator.eop.japplet.SwingEditorApplet;
import com.dallator.eop.japplet.constants.EditorController;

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

public class ActionXmlHandler implements MenuXmlHandler {
  private EditorBean2 editorBean;
  /**
   * Action being built between an action-type start tag and its end tag; null outside one or when
   * the element was skipped.
   */
  private Action currentAction;
  private EditorController resourceLoader;
  /**
   * Value key holding each action's configured id; endElement reads it to register the action, and
   * shortcuts bind to it.
   */
  public static String ACTION_ID_KEY = "ACTIONID";
  /**
   * Set to PLUGINACTION for pluginaction elements, and to URLACTION or JSACTION by the inner
   * classes; plain action elements get no type here unless the instantiated class sets one.
   */
  public static String ACTION_TYPE_KEY = "ACTIONTYPE";

  public ActionXmlHandler(EditorBean2 editorBean, EditorController resourceLoader) {
    this.editorBean = editorBean;
    this.resourceLoader = resourceLoader;
  }

  public ActionXmlHandler() {
  }

  /**
   * Dispatches on qName, compared case-insensitively, and ignores uri and localName. A parameterJS
   * element appends its parameter attribute to the current action only when that action is a
   * JsAction, in document order.
   */
  public void startElement(String uri, String localName, String qName, Attributes attributes) {
    if (qName.equalsIgnoreCase("actions")) {
      String defaultShortcuts = attributes.getValue("defaultshortcuts");
      // The raw defaultshortcuts value, which may be null when the attribute is absent, is handed
      // on unchanged.
      editorBean.setLicenseStatus(defaultShortcuts);
    }
    else if (qName.equalsIgnoreCase("dragndropaction")) {
      String id = attributes.getValue("actionid");
      editorBean.setDragAndDropAction(id);
    }
    else if (qName.equalsIgnoreCase("action")) {
      // Both action and pluginaction go through createAction; the qName lets it tag plugin
      // actions.
      createAction(qName, attributes);
    }
    else if (qName.equalsIgnoreCase("pluginaction")) {
      createAction(qName, attributes);
    }
    else if (qName.equalsIgnoreCase("actionurl")) {
      createUrlAction(qName, attributes);
    }
    else if (qName.equalsIgnoreCase("actionjs")) {
      createJsAction(qName, attributes);
    }
    else if (qName.equalsIgnoreCase("shortcut") && currentAction != null) {
      // Only valid inside an action element. currentAction is null outside one and under a
      // skipped action (INFO, or one whose class failed), whose shortcuts are then ignored.
      String id = attributes.getValue("id");
      // Only the exact value "true" marks the binding as default; an absent attribute, "TRUE" or
      // "yes" all give false.
      boolean isDefault = false;
      if (attributes.getValue("default") != null) {
        isDefault = attributes.getValue("default").equals("true");
      }
      // Returns null for a null or malformed id, so "ctrl B" parses while "ctrlB" falls to the
      // message below.
      KeyStroke keyStroke = KeyStroke.getKeyStroke(id);
      if (keyStroke != null) {
        editorBean.bindKey(keyStroke, (String) currentAction.getValue(ACTION_ID_KEY), isDefault);
      } else {
        System.out.println(id + " is not a correct shortcut definition.");
      }
    }
    else if (qName.equalsIgnoreCase("parameterJS") && (currentAction instanceof JsAction)) {
      ((JsAction) currentAction).addParameter(attributes.getValue("parameter"));
    }
  }

  /**
   * Closing any of the four action-type tags ends the current action, whether or not it was built.
   */
  public void endElement(String uri, String localName, String qName) {
    if (qName.equalsIgnoreCase("actionurl") ||
            qName.equalsIgnoreCase("action") ||
            qName.equalsIgnoreCase("pluginaction") ||
            qName.equalsIgnoreCase("actionjs")) {
      // skipped elements (e.g. the INFO action) leave no current action
      if (currentAction != null) {
        editorBean.addAction((String) currentAction.getValue(ACTION_ID_KEY), currentAction, false);
      }
      // Cleared even when nothing was registered, so later shortcut tags outside an action are
      // ignored.
      currentAction = null;
    }
  }

  private void createAction(String qName, Attributes attributes) {
    // Reset first so an early return leaves no action for endElement to register.
    currentAction = null;
    // An id attribute is required here; the id INFO is skipped entirely, together with its
    // shortcuts.
    if (attributes.getValue("id").equals("INFO")) {
      return;
    }
    if (attributes.getValue("class") != null) {
      String actionID = attributes.getValue("id");
      Icon oldIcon = null;
      try {
        // Looks up any action already registered under this id, ignoring lookup exceptions, so its
        // icon can carry over to the new instance.
        currentAction = editorBean.getAction(actionID);
      }
      catch (Exception e) {
      }
      if (currentAction != null) {
        oldIcon = (Icon) currentAction.getValue(Action.SMALL_ICON);
      }
      try {
        // load a bundled icon before instantiating the configured action class
        ImageUtil.openStreamQuietly(getClass().getResource("/com/dallator/eop/bean/icons/autocolor.gif"), false);
        // The class needs a public no-arg constructor. On any exception in this block the trace is
        // printed. currentAction then remains whatever was last assigned: the earlier registered
        // action or the partly configured new instance; with neither, the element is skipped.
        currentAction = (Action) Class.forName(attributes.getValue("class")).newInstance();
        currentAction.putValue(ACTION_ID_KEY, actionID);
        // The element's own icon takes precedence. If loading it returns null, no icon is set and
        // oldIcon is not used either; oldIcon applies only when the icon attribute is absent.
        if (attributes.getValue("icon") != null) {
          Image image = resourceLoader.loadImage(attributes.getValue("icon"));
          if (image != null) {
            currentAction.putValue(Action.SMALL_ICON, new ImageIcon(image));
          }
        } else {
          if (oldIcon != null) {
            currentAction.putValue(Action.SMALL_ICON, oldIcon);
          }
        }
        if (attributes.getValue("dropdownicon") != null) {
          Image dropdownImage = resourceLoader.loadImage(attributes.getValue("dropdownicon"));
          if (dropdownImage != null) {
            currentAction.putValue("DROPDOWNICON", new ImageIcon(dropdownImage));
          }
        }
        // new Boolean(String) is true only for "true" in any case, so an absent enabled attribute
        // stores false.
        currentAction.putValue("enabled", new Boolean(attributes.getValue("enabled")));
        if (attributes.getValue("enabledinsourceview") != null) {
          currentAction.putValue("enabledinsourceview", new Boolean(attributes.getValue("enabledinsourceview")));
        }
        if (attributes.getValue("enabledinreadonlymode") != null) {
          // Stored only when present; the action id goes to setStatusText only when the value is
          // true, ignoring case.
          boolean bVal = attributes.getValue("enabledinreadonlymode").equalsIgnoreCase("true");
          currentAction.putValue("enabledinreadonlymode", new Boolean(bVal));
          if (bVal) {
            editorBean.setStatusText((String) currentAction.getValue(ACTION_ID_KEY));
          }
        }
        if (attributes.getValue("defaultshortcuts") != null) {
          // True only for the exact value "enabled"; "Enabled" or "on" store false.
          currentAction.putValue("defaultshortcut", new Boolean(attributes.getValue("defaultshortcuts").equals("enabled")));
        }
      }
      catch (Exception e) {
        e.printStackTrace();
        if (currentAction == null) {
          return;
        }
      }
    } else {
      // Without a class attribute, the action registered under this id is reused, or a placeholder
      // is created.
      String actionID = attributes.getValue("id");
      currentAction = editorBean.getAction(actionID);
      if (currentAction == null) {
        // placeholder action when none is registered under this id
        currentAction = new AbstractAction(actionID) {
          public void actionPerformed(ActionEvent e) {
          }
        };
      }
      // A reused action is changed in place, so values this element does not set, such as a
      // missing icon, keep what the action already had, while enabled is always overwritten.
      currentAction.putValue(ACTION_ID_KEY, actionID);
      if (attributes.getValue("icon") != null) {
        Image image = resourceLoader.loadImage(attributes.getValue("icon"));
        if (image != null) {
          currentAction.putValue(Action.SMALL_ICON, new ImageIcon(image));
        }
      }
      if (attributes.getValue("dropdownicon") != null) {
        Image dropdownImage = resourceLoader.loadImage(attributes.getValue("dropdownicon"));
        if (dropdownImage != null) {
          currentAction.putValue("DROPDOWNICON", new ImageIcon(dropdownImage));
        }
      }
      currentAction.putValue("enabled", new Boolean(attributes.getValue("enabled")));
      if (attributes.getValue("enabledinsourceview") != null) {
        currentAction.putValue("enabledinsourceview", new Boolean(attributes.getValue("enabledinsourceview")));
      }
      if (attributes.getValue("enabledinreadonlymode") != null) {
        boolean bVal = attributes.getValue("enabledinreadonlymode").equalsIgnoreCase("true");
        currentAction.putValue("enabledinreadonlymode", new Boolean(bVal));
        if (bVal) {
          editorBean.setStatusText((String) currentAction.getValue(ACTION_ID_KEY));
        }
      }
      if (attributes.getValue("defaultshortcuts") != null) {
        currentAction.putValue("defaultshortcut", new Boolean(attributes.getValue("defaultshortcuts").equals("enabled")));
      }
    }
    // Applies to both branches above, marking the action as a plugin action and copying
    // elementname when present.
    if (qName.equalsIgnoreCase("pluginaction")) {
      currentAction.putValue(ACTION_TYPE_KEY, "PLUGINACTION");
      if (attributes.getValue("elementname") != null) {
        currentAction.putValue("elementname", attributes.getValue("elementname"));
      }
    }
    applyActionAttributes(currentAction, attributes);
  }

  private void createUrlAction(String qName, Attributes attributes) {
    // Boolean.valueOf gives true only for "true" in any case; absent means disabled.
    boolean bEnabled = Boolean.valueOf(attributes.getValue("enabled")).booleanValue();
    // The longer constructor is used only when the attribute exists, so otherwise the
    // enabledinsourceview key is never set.
    if (attributes.getValue("enabledinsourceview") != null) {
      boolean bEnabledinSourceView = Boolean.valueOf(attributes.getValue("enabledinsourceview")).booleanValue();
      currentAction = new UrlAction("URLAction"
              , attributes.getValue("id")
              , attributes.getValue("icon")
              , attributes.getValue("dropdownicon")
              , attributes.getValue("url")
              , attributes.getValue("target")
              , bEnabled
              , bEnabledinSourceView
      );
    } else {
      currentAction = new UrlAction("URLAction"
              , attributes.getValue("id")
              , attributes.getValue("icon")
              , attributes.getValue("dropdownicon")
              , attributes.getValue("url")
              , attributes.getValue("target")
              , bEnabled
      );
    }
    // Unlike createAction, any present value sends the id to setStatusText, so
    // enabledinreadonlymode="false" stores false yet still calls it.
    if (attributes.getValue("enabledinreadonlymode") != null) {
      currentAction.putValue("enabledinreadonlymode", new Boolean(attributes.getValue("enabledinreadonlymode")));
      editorBean.setStatusText((String) currentAction.getValue(ACTION_ID_KEY));
    }
    applyActionAttributes(currentAction, attributes);
  }

  /**
   * The parameter shadows the field of the same name. Afterwards the alwaysenabledinwysiwyg key is
   * always set to TRUE or FALSE.
   */
  private void applyActionAttributes(Action currentAction, Attributes attributes) {
    Object bopAttr = null;
    String alwaysEnabledinWYSIWYG;
    // The value is trimmed but compared case-sensitively, so " true " counts while "TRUE" does
    // not.
    if ((alwaysEnabledinWYSIWYG = attributes.getValue("alwaysenabledinwysiwyg")) != null && "true".equals(alwaysEnabledinWYSIWYG.trim())) {
      currentAction.putValue("alwaysenabledinwysiwyg", Boolean.TRUE);
      // Overwrites any earlier enabledinreadonlymode value; an absent attribute now stores false.
      currentAction.putValue("enabledinreadonlymode", new Boolean(attributes.getValue("enabledinreadonlymode")));
      editorBean.setStatusText((String) currentAction.getValue(ACTION_ID_KEY));
    } else {
      currentAction.putValue("alwaysenabledinwysiwyg", Boolean.FALSE);
    }
  }

  /**
   * Mirrors createUrlAction, with jsfunction in place of url and target; parameters are added by
   * later parameterJS tags until the end tag.
   */
  private void createJsAction(String qName, Attributes attributes) {
    boolean bEnabled = Boolean.valueOf(attributes.getValue("enabled")).booleanValue();
    if (attributes.getValue("enabledinsourceview") != null) {
      boolean bEnabledinSourceView = Boolean.valueOf(attributes.getValue("enabledinsourceview")).booleanValue();
      currentAction = new JsAction("JSAction"
              , attributes.getValue("id")
              , attributes.getValue("icon")
              , attributes.getValue("dropdownicon")
              , attributes.getValue("jsfunction")
              , bEnabled
              , bEnabledinSourceView
      );
    } else {
      currentAction = new JsAction("JSAction"
              , attributes.getValue("id")
              , attributes.getValue("icon")
              , attributes.getValue("dropdownicon")
              , attributes.getValue("jsfunction")
              , bEnabled
      );
    }
    if (attributes.getValue("enabledinreadonlymode") != null) {
      currentAction.putValue("enabledinreadonlymode", new Boolean(attributes.getValue("enabledinreadonlymode")));
      editorBean.setStatusText((String) currentAction.getValue(ACTION_ID_KEY));
    }
    applyActionAttributes(currentAction, attributes);
  }

  /**
   * An inner class, so its constructors and actionPerformed use the enclosing handler's
   * resourceLoader.
   */
  class UrlAction extends AbstractAction {
    String url, target;

    /**
     * The first argument becomes the Action name and Id becomes the ACTION_ID_KEY value; this form
     * also stores enabledinsourceview.
     */
    UrlAction(String ID, String Id, String Icon, String DropdownIcon, String URL, String TARGET, boolean Enabled, boolean EnabledinSourceView) {
      this(ID, Id, Icon, DropdownIcon, URL, TARGET, Enabled);
      putValue("enabledinsourceview", new Boolean(EnabledinSourceView));
    }

    /**
     * Icons load only when their attribute was given and loadImage returns an image; otherwise
     * that key stays unset.
     */
    UrlAction(String ID, String Id, String Icon, String DropdownIcon, String URL, String TARGET, boolean Enabled) {
      super(ID);
      putValue(ActionXmlHandler.ACTION_ID_KEY, Id);
      putValue(ActionXmlHandler.ACTION_TYPE_KEY, "URLACTION");
      putValue("enabled", new Boolean(Enabled));
      url = URL;
      if (Icon != null) {
        Image image = resourceLoader.loadImage(Icon);
        if (image != null) {
          putValue(Action.SMALL_ICON, new ImageIcon(image));
        }
      }
      if (DropdownIcon != null) {
        Image dropdownImage = resourceLoader.loadImage(DropdownIcon);
        if (dropdownImage != null) {
          putValue("DROPDOWNICON", new ImageIcon(dropdownImage));
        }
      }
      target = TARGET;
    }

    public void actionPerformed(ActionEvent e) {
      try {
        SwingEditorApplet applet = resourceLoader.getApplet();
        // The url is resolved against the applet's code base, so a relative spec such as
        // help/index.html lands under the code base directory, while an absolute spec ignores the
        // base.
        URL finalURL = UrlResolver.asUrl(new URL(applet.getCodeBase(), url));
        // A null target uses the single-argument showDocument; otherwise the document goes to the
        // named target.
        if (target == null) {
          applet.getAppletContext().showDocument(finalURL);
        } else {
          applet.getAppletContext().showDocument(finalURL, target);
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }


  }

  class JsAction extends AbstractAction {
    /**
     * Filled by addParameter in document order; startElement only adds attribute strings, which
     * the cast in actionPerformed relies on.
     */
    Vector parameters;
    String functionName;

    /**
     * Same argument order as UrlAction, but with the function name in place of url and target, and
     * this form also stores enabledinsourceview.
     */
    JsAction(String ID, String Id, String Icon, String DropdownIcon, String FUNCTIONNAME, boolean Enabled, boolean EnabledinSourceView) {
      this(ID, Id, Icon, DropdownIcon, FUNCTIONNAME, Enabled);
      putValue("enabledinsourceview", new Boolean(EnabledinSourceView));
    }

    JsAction(String ID, String Id, String Icon, String DropdownIcon, String FUNCTIONNAME, boolean Enabled) {
      super(ID);
      putValue(ActionXmlHandler.ACTION_ID_KEY, Id);
      putValue(ActionXmlHandler.ACTION_TYPE_KEY, "JSACTION");
      putValue("enabled", new Boolean(Enabled));
      functionName = FUNCTIONNAME;
      if (Icon != null) {
        Image image = resourceLoader.loadImage(Icon);
        if (image != null) {
          putValue(Action.SMALL_ICON, new ImageIcon(image));
        }
      }
      if (DropdownIcon != null) {
        Image dropdownImage = resourceLoader.loadImage(DropdownIcon);
        if (dropdownImage != null) {
          putValue("DROPDOWNICON", new ImageIcon(dropdownImage));
        }
      }
      parameters = new Vector();
    }

    void addParameter(Object parameter) {
      parameters.add(parameter);
    }

    public void actionPerformed(ActionEvent e) {
      // Builds a one-row array of all parameters: with "a" and "b" added, p is {{"a","b"}}; with
      // none, p is {{}}.
      String[][] p = new String[1][parameters.size()];
      for (int i = 0; i < parameters.size(); i++) {
        p[0][i] = (String) parameters.elementAt(i);
      }
      try {
        // The value list built from p is wrapped as the single element of the argument array
        // passed with functionName.
        Object[] result = {resourceLoader.getApplet().getValueList(p)};
        resourceLoader.getApplet().createAsynchronousJSThread(functionName, null, result, null, true);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }


  }
}
