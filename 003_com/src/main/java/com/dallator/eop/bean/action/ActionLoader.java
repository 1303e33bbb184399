/*
 * Builds Swing Action objects from configuration elements delivered through SAX-style startElement
 * and endElement calls, and registers them with the DocumentEditor. An action or pluginaction
 * start tag creates or reuses an action in currentAction, either by instantiating a named class or
 * by annotating the action already registered under the id. Nested shortcut elements then bind
 * keystrokes to that action, and the matching end tag registers it and clears currentAction. Calls
 * must arrive in document order, since shortcuts and registration both depend on the action begun
 * by the latest start tag.
 */
package com.dallator.eop.bean.action;

import com.dallator.eop.bean.EditorActionHandler;
import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.editor.DocumentEditor;
import com.dallator.eop.editor.util.ImageUtil;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import org.xml.sax.Attributes;

public class ActionLoader {
  /**
   * Holds the action being built between the start and end of an action or pluginaction element;
   * shortcut elements bind to it, and endElement registers it and then clears it. It is null after
   * an INFO entry and between elements.
   */
  private Action currentAction;

  private EditorActionHandler resourceLoader;

  private DocumentEditor editor;

  private EditorSettings beanContext;

  /**
   * Key under which each action stores its id; shortcut binding and registration read the id back
   * from the action through this key.
   */
  public static String actionIdKey = "ACTIONID";

  /**
   * Key marking plugin actions; createAction sets it to PLUGINACTION only for pluginaction
   * elements.
   */
  public static String actionTypeKey = "ACTIONTYPE";

  public ActionLoader(DocumentEditor editor, EditorActionHandler resourceLoader,
      EditorSettings beanContext) {
    this.beanContext = beanContext;
    this.editor = editor;
    this.resourceLoader = resourceLoader;
  }

  public void startElement(String uri, String localName, String qName,
      Attributes attributes) {

    // Tag names are matched case-insensitively, so ACTION and Action both create an action; the
    // actions container itself needs no handling.
    if (qName.equalsIgnoreCase("actions")
        || qName.equalsIgnoreCase("actions")) {
    } // ignore in behavior
    else if (qName.equalsIgnoreCase("dragndropaction")) {
      // The actionid attribute names the action the editor runs for drag and drop.
      String key = attributes.getValue("actionid");
      editor.setDragAndDropAction(key);
    } // register action for drag and drop
    else if (qName.equalsIgnoreCase("action")) {
      createAction(qName, attributes);
    }
    else if (qName.equalsIgnoreCase("pluginaction")) {
      createAction(qName, attributes);
    }
    else if (qName.equalsIgnoreCase("shortcut")) {
      // A shortcut must sit inside an action or pluginaction element other than INFO, because the
      // binding reads the id from currentAction.
      String stringFromConfig = attributes.getValue("id");

      boolean defaultShortcut = false;

      if (attributes.getValue("default") != null) {
        // Only the exact text "true" makes the binding a default one; "TRUE", "yes" or a missing
        // attribute leave it false.
        defaultShortcut = attributes.getValue("default").equals("true") ? true
            : false;
      }

      // KeyStroke.getKeyStroke returns null for text it cannot parse: "ctrl S" gives a keystroke,
      // while "ctrl+S" gives null and is only reported on the console.
      KeyStroke ks = KeyStroke.getKeyStroke(stringFromConfig);

      if (ks != null) {
        editor.bindKey(ks, (String) currentAction.getValue(actionIdKey),
            defaultShortcut);

      }

      else {
        System.out
            .println(stringFromConfig + " is not a correct shortcut definition.");
      }
    }

  }

  public void endElement(String uri, String localName, String qName) {
    // Any of these four end tags finishes the current action; registration uses the id stored
    // under actionIdKey and always passes false as the flag.
    if (qName.equalsIgnoreCase("actionurl")
        || qName.equalsIgnoreCase("action")
        || qName.equalsIgnoreCase("actionjs")
        || qName.equalsIgnoreCase("pluginaction")) {
      if (currentAction != null) {
        editor.registerActionWithFlag(
            (String) currentAction.getValue(actionIdKey), currentAction, false);
      }
      // Clearing here keeps a later shortcut or end tag from touching an action that is already
      // registered.
      currentAction = null;
    }
  }

  /**
   * Fills currentAction from an action or pluginaction element; the id attribute is required,
   * since it is read before any other check.
   */
  private void createAction(String tag, Attributes attributes) {
    currentAction = null;

    // An INFO entry leaves currentAction null, so endElement registers nothing and the plugin mark
    // at the end is not reached.
    if (attributes.getValue("id").equals("INFO")) {
      return;
    } // Ignore INFO-Action

    if (attributes.getValue("class") != null) {
      // Keep the icon of an already registered action
      String editorIdCurrent = attributes.getValue("id");

      Icon icon = null;

      try {
        // Any failure of this lookup is ignored; only the old action's icon is wanted here.
        currentAction = editor.getActionOrFail(editorIdCurrent);
      } catch (Exception e) {
      }

      if (currentAction != null) {
        icon = (Icon) currentAction.getValue(Action.SMALL_ICON);
      }

      try {

        // Instanciate the class

        ImageUtil.openStreamQuietly(
            getClass().getResource("config.dtd"), false);
        // The class is loaded by name and built with its no-argument constructor, replacing the
        // looked-up action. If loading fails, the catch leaves currentAction as the looked-up
        // action, which endElement then registers again.
        currentAction = (Action) Class
            .forName(attributes.getValue("class")).newInstance();
        currentAction.putValue(actionIdKey, editorIdCurrent);

        // Icon from the configuration, else the previous one
        String smallIcon;
        // A configured icon wins; otherwise the replaced action's icon carries over, so a reload
        // without an icon attribute keeps it.
        if (null != (smallIcon = attributes.getValue("icon"))) {
          currentAction
              .putValue(Action.SMALL_ICON, new ImageIcon(resourceLoader
                  .loadImage(smallIcon)));
        } else if (icon != null) {
          currentAction.putValue(Action.SMALL_ICON, icon);
        }

        String enabledInSourceView;

        if (null != (enabledInSourceView = attributes
            .getValue("enabledinsourceview"))) {
          // Boolean.valueOf ignores case: "TRUE" gives true, and any other text gives false.
          currentAction.putValue("enabledinsourceview", Boolean
              .valueOf(enabledInSourceView));
        }

        String enabledInReadOnlyMode;

        if (null != (enabledInReadOnlyMode = attributes
            .getValue("enabledinreadonlymode"))) {
          boolean flag = enabledInReadOnlyMode.equalsIgnoreCase("true");
          currentAction.putValue("enabledinreadonlymode", flag);
          if (flag) {
            // The ids of actions enabled in read-only mode are added to the settings' filters
            // through addMessage.
            beanContext.getFilters().addMessage(
                (String) currentAction.getValue(actionIdKey));
          }
        }

        String defaultShortcuts;

        if (null != (defaultShortcuts = attributes
            .getValue("defaultshortcuts"))) {
          // Only the exact text "enabled" gives true.
          currentAction.putValue("defaultshortcut",
              defaultShortcuts.equals("enabled") ? true : false);
        }

      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    else {

      String editorIdCurrent = attributes.getValue("id");
      // Without a class attribute, the action registered under this id is reused and only
      // annotated, so it keeps its own icon unless the configuration gives one. A lookup exception
      // is not caught here.
      currentAction = editor.getActionOrFail(editorIdCurrent);

      if (currentAction == null) {
        // When no action exists yet, a named placeholder that does nothing when used stands in, so
        // the id can still be registered and bound.
        currentAction = new AbstractAction(editorIdCurrent) {
          public void actionPerformed(ActionEvent e) {
            // noop
          }
        };
      }
      currentAction.putValue(actionIdKey, editorIdCurrent);

      // Icon from the configuration
      String smallIcon;
      if (null != (smallIcon = attributes.getValue("icon"))) {
        currentAction.putValue(Action.SMALL_ICON, new ImageIcon(resourceLoader
            .loadImage(smallIcon)));
      }

      String enabledInSourceView;
      if (null != (enabledInSourceView = attributes
          .getValue("enabledinsourceview"))) {
        currentAction.putValue("enabledinsourceview", Boolean
            .valueOf(enabledInSourceView));
      }

      String enabledInReadOnlyMode;
      if (null != (enabledInReadOnlyMode = attributes
          .getValue("enabledinreadonlymode"))) {
        boolean flag = enabledInReadOnlyMode.equalsIgnoreCase("true");
        currentAction.putValue("enabledinreadonlymode", flag);
        if (flag) {
          beanContext.getFilters().addMessage(
              (String) currentAction.getValue(actionIdKey));
        }
      }

      String defaultShortcuts;
      if (null != (defaultShortcuts = attributes.getValue("defaultshortcuts"))) {
        currentAction.putValue("defaultshortcut",
            defaultShortcuts.equals("enabled") ? true : false);
      }

    }
    // Only pluginaction elements get the type mark; plain actions carry no actionTypeKey value.
    if (tag.equalsIgnoreCase("pluginaction")) {
      currentAction.putValue(actionTypeKey, "PLUGINACTION");
    }
  }
}
