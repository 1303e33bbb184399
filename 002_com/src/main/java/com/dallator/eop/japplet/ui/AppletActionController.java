/*
 * Connects the applet's toolbar and menu events to the editor, and handles uploads, WebDAV
 * connections, license activation and the thesaurus. handleEvent reads a command and an optional
 * parameter from the event source, and dispatchAction passes them to the editor's action handler.
 * For commands that browse a folder, dispatchAction first connects to WebDAV and binds a remote
 * tree. The upload methods gather document elements and group them by source. Each source is sent
 * once, by WebDAV PUT or by multipart form POST, and every element that points to it is then
 * rewritten to the new location. connectWebdav caches connections by url in webdavConnections and
 * wrappers by action id in resourceWrappers, so later calls and getResourceNames reuse them. The
 * nested classes provide the activation progress bar, the credentials dialog, a lazily loaded
 * WebDAV tree node, a url resource over a WebDAV folder, and toolbar actions that call back into
 * this controller.
 */
package com.dallator.eop.japplet.ui;

import com.lexicon.thesaurus.UserThesaurus;
import com.lexicon.thesaurus.ThesaurusSource;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.textpane.TreeNodeMarker;
import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.EditorActionHandler;
import com.dallator.eop.bean.security.PasswordCipher;
import com.dallator.eop.editor.style.FontResolver;
import com.dallator.eop.editor.UrlResource;
import com.dallator.eop.editor.document.AttributeValues;
import com.dallator.eop.editor.document.DocumentElement;
import com.dallator.eop.editor.document.nodes.DocumentNode;
import com.dallator.eop.editor.util.ImageUtil;
import com.dallator.eop.editor.util.ImageUtils;
import com.dallator.eop.editor.util.HttpFetcher;
import com.dallator.eop.editor.util.UrlUtil;
import com.dallator.eop.japplet.SwingEditorApplet;
import com.dallator.eop.japplet.actions.CommandSource;
import com.dallator.eop.japplet.actions.ItemPopup;
import com.dallator.eop.japplet.actions.Toolbar;
import com.dallator.eop.japplet.actions.popup.AboutDialog;
import com.dallator.eop.japplet.tablegrid.popup.ListPopup;
import com.dallator.eop.japplet.actions.popup.ResourceChooser;
import com.dallator.eop.japplet.tablegrid.popup.TableSizeWizard;
import com.dallator.eop.japplet.tablegrid.popup.ThesaurusDialog;
import com.dallator.eop.japplet.tablegrid.popup.UploadDialog;
import com.dallator.eop.japplet.license.LicenseParser;
import com.dallator.eop.japplet.license.LicenseValidator;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import org.apache.webdav.lib.WebdavState;
import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.commons.httpclient.HttpException;

/**
 * Handles the toolbar and menu actions of the applet, the uploads to WebDAV or
 * form based repositories, the license activation and the thesaurus.
 */
public class AppletActionController {

  //reference to the EditorBean
  EditorBean editor = null;

  public boolean modified = false;

  //reference to the parent applet
  SwingEditorApplet applet = null;

  //reference to the command manager
  EditorActionHandler actionHandler = null;

  //reference to the toolbar
  Toolbar toolbar;

  //vector of objects stored in the history, for display
  Vector advancedHistory = new Vector();

  //reference to the parent frame
  Frame frame = null;

  boolean busy = false;

  //reference to the online help location
  String helpLocation = null;

  Hashtable handlers = new Hashtable();

  /**
   * Open WebDAV resources keyed by the url string from an action table. connectWebdav returns an
   * entry from here instead of reconnecting, and getResourceNames reads the session cookies of
   * these entries.
   */
  Hashtable webdavConnections = new Hashtable();

  /**
   * WebdavResource wrappers keyed by action id. connectWebdav fills this whenever it returns a
   * resource, and getResourceWrapper reads it.
   */
  Hashtable resourceWrappers = new Hashtable();

  /**
   * Created on first use by activateLicense, activateLicenseData or checkLicense, then reused;
   * release sets both helpers back to null.
   */
  private LicenseParser licenseParser;
  private LicenseValidator licenseValidator; //used to validate license

  /**
   * Set just before a failure is rethrown or a negative status is reported, and passed together
   * with errorDetail to editor.setNames as a two element array.
   */
  private String errorMessage; //holds error message when license activation fails
  private String errorDetail; //holds detailed error message

  /**
   * Semicolon separated name=value pairs set through setWebdavCookies. When this is non-empty,
   * connectWebdav sends them as session cookies and does not ask for credentials.
   */
  private String webdavCookies = null;

  /**
   * Cleared at the start of uploadObjects and uploadDocument. It is set when the user dismisses
   * the upload dialog or chooser or declines an overwrite, so callers can use isCancelled to tell
   * a cancel from a failure when the result is null.
   */
  private boolean cancelled = false;

  //the table size wizard shown from the toolbar
  private TableSizeWizard tooltip;
  /**
   * While true, showTooltip builds no new wizard. Only setTooltipActive changes it, and
   * hideTooltip acts only while it is set.
   */
  private boolean tooltipActive = false;

  /**
   * Loaded lazily by getThesaurus and reloaded when a new dictionary is requested. loadThesaurus
   * resets it to null before each load.
   */
  private com.lexicon.thesaurus.Thesaurus thesaurus;


  /**
   * Return codes of checkLicense.
   */
  public final static int RESULT_OK = 1;
  public final static int RESULT_INVALID_LICENSE = 16;
  public final static int RESULT_INVALID_SEAT = 17;


  /**
   * Constructs an empty ActionController. Editor and applet properties default to null.
   */
  public AppletActionController() {

  }

  /**
   * Constructs an ActionController with the specified editor and applet.
   * @param editorBean The EditorBean that acts as the editor for this action handler
   * @param applet The parent applet to which this action handler corresponds
   */
  public AppletActionController(EditorBean editorBean, SwingEditorApplet applet) {
    // The action handler is taken from the editor at construction, so editorBean must not be null
    // here.
    this.editor = editorBean;
    this.applet = applet;

    actionHandler = editorBean.getActionHandler();
  }

  /**
   * The value is read by connectWebdav when it opens a new connection. A connection already cached
   * for a url keeps the cookies it was opened with.
   */
  public void setWebdavCookies(String cookies) {
    this.webdavCookies = cookies;
  }

  /**
   * Sets the toolbar for this action handler.
   * @param toolbar
   */
  public void setToolbar(Toolbar toolbar) {
    // This must be set before any popup, list, undo history or table wizard action runs, because
    // those read the toolbar's parent component.
    this.toolbar = toolbar;
  }


  public EditorActionHandler getActionHandler() {
    return actionHandler;
  }

  /**
   * Reflects the most recent uploadObjects or uploadDocument call only.
   */
  public boolean isCancelled() {
    return cancelled;
  }

  /**
   * Returns the cookies in each resource connection
   * @return
   */
  public String[] getResourceNames() {

    // Three result slots, one for each entry of actionIds, in the same order. A slot stays null
    // when no table exists for the id, or when no connection has been cached for the table's url.
    String[] resourceNames = new String[] {null, null, null};

    Hashtable table = null;

    String[] actionIds = new String[] {"", "", ""};

    for (int i = 0; i < actionIds.length; i++) {

      // Each id is looked up through editor.getTable, and index i of the result belongs to index i
      // here.
      table = editor.getTable(actionIds[i]);

      if (table != null) {
        org.apache.webdav.lib.WebdavResource resource = null;

        // Connections are cached by url, so only actions that have already connected through
        // connectWebdav produce cookies here.
        if (webdavConnections.get((String)table.get("url")) != null) {
          resource = (org.apache.webdav.lib.WebdavResource)webdavConnections.get((String)table.get("url"));
        }

        try {
          if (resource != null) {
            //the cookies of the connection
            Cookie[] cookies = resource.retrieveSessionInstance().getState().getCookies();
            //using StringBuffer to concatenate cookie names to a string
            StringBuffer sb = new StringBuffer();
            // Each cookie is written in its toString form followed by a semicolon, and the last
            // semicolon is cut off below. For example, the cookies a=1 and b=2 give a=1;b=2, and a
            // session without cookies gives an empty string.
            for (int j = 0; j < cookies.length; j++) {
              sb.append(cookies[j].toString() + ";");
            }
            //removing the final ';' in the string
            resourceNames[i] = sb.length() > 0 ? sb.substring(0, sb.lastIndexOf(";")) : "";
          }
        }
        catch (IOException e) {
          // If the session cannot be read, that slot stays null and the loop moves on to the next
          // id.
          e.printStackTrace();
        }
      }
    }

    return resourceNames;
  }

  /**
   * Returns the document title of the document
   * @return
   */
  public String getDocumentTitle() {
    return editor.getTitle();
  }

  /**
   * Returns the editor objects at the caret.
   * @param mustExist
   * @return A Vector of the editor objects
   */
  public Vector getEditorObjects(boolean mustExist) {
    return editor.getObjects(mustExist);
  }

  /**
   * Retrieves the content of the EOP Document
   * @return The text of the document
   */
  public String getEditorContent() {
    return editor.getContent();
  }

  /**
   * Retrieves the currently selected elements as a Vector.
   * @return The Vector of the elements in the current selection
   */
  public Vector getEditorSelection() {
    return editor.getSelectionItems();
  }

  /**
   * Retrieves information about the relative position of the caret
   * @param mustExist
   * @return The Vector of items describing the caret
   */
  public Vector getEditorItems(boolean mustExist) {
    return editor.getItems(mustExist);
  }

  /**
   * Returns a reference to the parent applet.
   * @return the applet
   */
  public SwingEditorApplet getApplet() {
    return applet;
  }

  /**
   * Displays the Undo history, and allows users to undo their actions selectively.
   */
  private void showAdvancedUndo(AWTEvent event, Vector items) {
    // The last argument selects undo mode (true) or redo mode (false) of the shared list popup.
    // The popup is anchored on the toolbar's parent component and is not kept by this class.
    new ListPopup(editor, toolbar.getParentComponent(), event, editor.getLanguageBase(),
                  items, true);
  }

  /**
   * Displays the Redo history, and allows users to redo their actions selectively.
   */
  private void showAdvancedRedo(AWTEvent event, Vector items) {
    // Same popup as for undo, with false selecting the redo history passed in items.
    new ListPopup(editor, toolbar.getParentComponent(), event, editor.getLanguageBase(),
                  items, false);
  }

  /**
   * Uploads the images and/or objects of the document for the given upload action.
   * @return one row per uploaded file, or null if nothing was uploaded
   */
  public String[][] uploadObjects(String actionId) {

    // Cleared first so that a cancel from an earlier call is not reported for this one.
    cancelled = false;

    // The action table holds the upload settings. The keys read below are url, username,
    // userpassword, baseurl, defaultdialog and debug.
    Hashtable table = editor.getTable(actionId);

    // Without a table for this id nothing is configured, so null is returned before the editor is
    // locked.
    if (table == null) {
      return null;
    }

    // The editor stays read-only while elements are gathered and the connection is probed. The
    // early error returns below switch it back to editable before leaving.
    editor.setReadOnly(true);

    //the vector of images resolved from the document
    Vector images = new Vector();

    //checks which kind of elements the upload command is for
    if (actionId.equals("UPLOADIMAGES")) {
      // Image uploads read the menu entries and object uploads read the toolbar entries. The two
      // combined ids merge both lists, with objects first.
      images = editor.getMenuEntries(actionId);
    }
    else if (actionId.equals("UPLOADOBJECTS")) {
      images = editor.getToolbarEntries(actionId);
    }
    else if ((actionId.equals("UPLOADOBJECTSANDIMAGES")) || (actionId.equals("UPLOADALL"))) {
      Vector imagesVector = editor.getMenuEntries(actionId);
      Vector objectsVector = editor.getToolbarEntries(actionId);
      // The objects vector itself is extended, so images ends up holding the objects followed by
      // the images.
      images = objectsVector;
      images.addAll(imagesVector);
    }
    // An unknown action id also reaches this point, with the empty vector created above, and
    // returns null.
    if (images.size() == 0) {
      editor.setReadOnly(false);
      return null; //no objects to upload
    }

    // A username key in the table marks a WebDAV target. Without that key, the files are posted as
    // multipart form data to the table url instead.
    boolean isRemoteWebdav = true;

    //check if the upload is targeting a remote folder
    if (table.get("username") == null) {
      isRemoteWebdav = false;
    }

    org.apache.webdav.lib.WebdavResource resource = null;

    if (isRemoteWebdav) { //connects to the remote folder

      // This call may ask the user for credentials, and it caches the connection by url for later
      // calls.
      resource = connectWebdav(actionId);

      if (resource != null) {
        try {
          // Listing the children works as a probe. If the server cannot be reached, this throws
          // and the user is told the connection is unavailable.
          resource.getChildResources();
        }
        catch (Exception e) {
          e.printStackTrace();
          editor.setReadOnly(false);
          JOptionPane.showMessageDialog(applet,
                                        editor.getLanguageBase().getString("WEBDAV_CONN_UNAVAIL"),
                                        editor.getLanguageBase().getString("WEBDAV_CONN_UNAVAIL_TTL"),
                                        JOptionPane.ERROR_MESSAGE);
          return null;
        }
      }

      // A connection that is missing, or whose probe left a 404 status, ends the upload with the
      // same message.
      if ( (resource == null) || (resource.getStatusCode() == 404)) {
        editor.setReadOnly(false);
        JOptionPane.showMessageDialog(applet,
                                      editor.getLanguageBase().getString("WEBDAV_CONN_UNAVAIL"),
                                      editor.getLanguageBase().getString("WEBDAV_CONN_UNAVAIL_TTL"),
                                      JOptionPane.ERROR_MESSAGE);
        return null;
      }
    }

    // The editor is unlocked before the dialog opens, so it is not left read-only if the user
    // cancels there.
    editor.setReadOnly(false);

    //one element per source, used by the upload dialog
    Vector imageGroup = new Vector();

    //key = source of the element, data = all elements with that source
    Hashtable groupingList = new Hashtable();

    // Elements are grouped by getKey(), their source. The first element with a key goes into
    // imageGroup, and every element with that key goes into its vector in groupingList. For
    // example, elements a1, b1, a2 with keys a, b, a give imageGroup [a1, b1] and groupingList {a:
    // [a1, a2], b: [b1]}. The dialog then lists each source once, and one upload can rewrite all
    // the references to it.
    for (int i = 0; i < images.size(); i++) {
      if (groupingList.containsKey(((DocumentElement)images.elementAt(i)).getKey()) == false) { //no such source in the grouping list
        imageGroup.addElement(images.elementAt(i));
        Vector duplicates = new Vector();
        duplicates.addElement(images.elementAt(i));
        groupingList.put( ((DocumentElement)images.elementAt(i)).getKey(), duplicates);
      }
      else { //the source is already in the grouping list
        Vector value = (Vector)groupingList.get( ( (DocumentElement)images.elementAt(i)).getKey());
        value.addElement(images.elementAt(i)); //add the duplicate to the vector
      }
    }

    UploadDialog updlg = null;

    boolean useDefaultDialog = true;

    // When defaultdialog is missing or Boolean.TRUE, the upload dialog is used. Only an explicit
    // false skips the dialog, and then every gathered element is uploaded under its own file name.
    if ( editor.getTable(actionId).get("defaultdialog") == null ||
        (editor.getTable(actionId).get("defaultdialog") != null &&
         ((Boolean)editor.getTable(actionId).get("defaultdialog")).booleanValue())) {
      useDefaultDialog = true;
    }
    else {
      useDefaultDialog = false;
    }

    if (useDefaultDialog){  //shows the updlg
      // The last argument tells the dialog whether the target is a form post rather than a WebDAV
      // folder.
      updlg = new UploadDialog(imageGroup, actionId, this, editor, getParentFrame(), resource,
                                       !isRemoteWebdav);
    }

    String[][] tableData = null;

    int uploadSuccess = 1;

    // updlg is read only when the default dialog is in use, which is exactly when it was created
    // above.
    if ((useDefaultDialog) && (updlg.isCancelled()) ) {
      cancelled = true;
    }
    else {
      String characterSet = editor.getCharacterSet();

      if (characterSet == null || characterSet.trim().length() < 1) {
        characterSet = "UTF-8";
      }
      else {
        characterSet = characterSet.trim();
      }

      //for storing the status of the upload image to the server
      String showStatus = editor.getLanguageBase().getString("UPLOADOBJDLG_UPLOADOBJSTATUS") + ": \n\n";

      //this vector is to cross check if the same image is being posted twice to the server
      Vector tempImage = new Vector();

      // Maps each element to the file name it is uploaded under. The mapping comes from the dialog
      // when it is shown. Otherwise every gathered element, duplicates included, keeps its own
      // getFileName, and the duplicate checks below skip repeated targets.
      Hashtable renameList;

      if ( useDefaultDialog == false){
        renameList = new Hashtable();
        Enumeration enu = images.elements();
        while (enu.hasMoreElements()) {
          DocumentElement obj = (DocumentElement) enu.nextElement();
          renameList.put(obj, obj.getFileName());
        }
      }
      else{
        renameList = updlg.getMappings();
      }

      if (isRemoteWebdav) { //uploading to the webdav folder
        if (resource != null) {

          // An empty mapping means there is nothing to send.
          if (renameList.size() == 0) {
            return null;
          }

          // One row per mapping, with five columns: original name, uploaded name, target path or
          // url, status, and kind (image or object).
          tableData = new String[renameList.size()][5];

          editor.setReadOnly(true);

          Hashtable uploadList = renameList;

          int counter = 0;

          Enumeration keys = uploadList.keys();

          while (keys.hasMoreElements()) {

            DocumentElement copy = (DocumentElement) keys.nextElement();
            String fileName = (String) uploadList.get(copy);
            String resourceName = fileName;
            try {
              int result = 0;

              // The target is the connected folder's path with a trailing slash ensured. For
              // example, a folder path of /files or /files/ with the file name a.png both give
              // /files/a.png.
              String path = resource.getPath();

              if (path.endsWith("/") == false){
                path = path + "/";
              }

              resourceName = path + fileName;

              // A target path that has already been sent in this call is not sent again.
              if ( tempImage.contains(resourceName) == false) {
                System.out.println("Uploading " + resourceName);

                // The element key is resolved against the document location and passed through the
                // proxy helper. The PUT then reads the file content from that url.
                String data = copy.getKey().toString();

                URL remoteFile = UrlUtil.toProxyUrl(new URL(editor.resolvePath(data)));

                resource.putMethod(resourceName, remoteFile);

                // The status code after the PUT. Any 2xx value counts as success below.
                result = resource.getStatusCode();

                tempImage.add(resourceName);

                System.out.println("Upload status result: " + resource.getStatusMessage());

                String temp = copy.getFileName();

                // Only the last path segment is kept for the name columns, so images/a.png gives
                // a.png.
                tableData[counter][0] = temp.substring(temp.lastIndexOf("/") + 1, temp.length());
                tableData[counter][1] = resourceName.substring(resourceName.lastIndexOf("/") + 1,
                    resourceName.length());
                tableData[counter][2] = resourceName;
                tableData[counter][3] = (new Integer(result)).toString();

                //kind 1 is an image
                if (copy.getKind() == 1) {
                  tableData[counter][4] = "image";
                }
                else {
                  tableData[counter][4] = "object";
                }

              }

              if (result >= 200 && result < 300) {
                //retrieves the url of the server

                String url = resource.getHttpURL().toString();
                URL remoteFolder = new URL(url);

                String targetUrl = remoteFolder.getProtocol() + "://" + remoteFolder.getHost();

                // getPort returns -1 when the url has no explicit port, and in that case the port
                // is left out of the rebuilt url.
                if (remoteFolder.getPort() != -1) {
                  targetUrl = targetUrl + ":" + remoteFolder.getPort();
                }

                // Only the file name segment is percent-encoded, with spaces written as %20.
                String remoteTarget = encodeUrlFileName(resourceName);
                //points all references of this source to the uploaded location
                updateObjectReferences(targetUrl + remoteTarget,
                    (String) editor.getTable(actionId).get("baseurl"),
                    ( (Vector) groupingList.get(copy.getKey())).elements());

                showStatus +=
                    editor.getLanguageBase().getString("UPLOADOBJDLG_UPLOADING") + " " +
                    resourceName + "\n" +
                    editor.getLanguageBase().getString("UPLOADOBJ_SUCCESS") + ": " +
                    resource.getStatusMessage() + "\n";
              }
              else {
                // A single failure is enough for the status report to be shown at the end.
                uploadSuccess = 0; //change the status flag to the failure state
                showStatus +=
                    editor.getLanguageBase().getString("UPLOADOBJDLG_UPLOADING") + " " +
                    resourceName + "\n" +
                    editor.getLanguageBase().getString("UPLOADOBJ_FAILED") + ": " +
                    resource.getStatusMessage() + "\n";
              }
            }
            catch (Exception e) {
              // Exceptions are recorded in the report with their message, and the loop continues
              // with the next mapping.
              uploadSuccess = 0; //change the status flag to the failure state
              e.printStackTrace();
              System.out.println("Upload status result: " + e);
              showStatus +=
                  editor.getLanguageBase().getString("UPLOADOBJDLG_UPLOADING") + " " + resourceName + "\n" +
                  editor.getLanguageBase().getString("UPLOADOBJ_FAILED") + ": " + e.getMessage() + "\n";
            }
            // The counter advances for every mapping, skipped or not, so each row index belongs to
            // exactly one mapping.
            counter++;
          } //while loop
          editor.setReadOnly(false);
        }
      }
      else { //posting to non-webdav servers
        // The editor is locked while the posts run and unlocked once all of them are done.
        editor.setReadOnly(true);

        tableData = new String[renameList.size()][5];

        Hashtable uploadList = renameList;

        int counter = 0;

        Enumeration enu = uploadList.keys();

        while (enu.hasMoreElements() ) {
          DocumentElement copy = (DocumentElement) enu.nextElement();

          // In this branch, duplicates are detected by element key rather than by target path, so
          // two elements with the same source are posted only once.
          if ( tempImage.contains(copy.getKey()) == false) {
            String filename = (String) uploadList.get(copy);
            // The first argument is the action id, which postMultipartFile uses to find the target
            // url. The element's own file name is the location the content is read from, and
            // filename is the name sent to the server.
            String returnMsg = postMultipartFile(actionId, copy.getFileName(), filename);
            tempImage.add(copy.getKey());

            String temp = copy.getFileName();
            tableData[counter][0] = temp.substring(temp.lastIndexOf("/") + 1, temp.length()); //image name
            tableData[counter][1] = filename.substring(filename.lastIndexOf("/") + 1, filename.length());
            if ( (returnMsg != null) && (returnMsg.indexOf("") != -1)) { //upload success
              tableData[counter][2] = ""; //url
              try{
                int validIdx1 = returnMsg.indexOf("|") + 1;
                int validIdx2 = returnMsg.indexOf("|", validIdx1);
                String url = returnMsg.substring(validIdx1, validIdx2);
                tableData[counter][2] = url; //url
                //points all references of this source to the returned url
                updateObjectReferences(url, (String) editor.getTable(actionId).get("baseurl"),
                    ((Vector)groupingList.get(copy.getKey())).elements());
              }
              catch(Exception e0){
                e0.printStackTrace();
              }

              tableData[counter][3] = ""; //status
              showStatus += "Uploading " + filename + "\n" +
                            editor.getLanguageBase().getString("UPLOADOBJ_SUCCESS") + "\n";
            }
            else { //upload failed
              tableData[counter][2] = ""; //url missing
              tableData[counter][3] = "Failed"; //status
              uploadSuccess = 0; //change the status flag
              showStatus += "Uploading " + filename + "\n" +
                            editor.getLanguageBase().getString("UPLOADOBJ_FAILED") + "\n";
            }

            //for storing the type of the object, kind 1 is an image
            if (copy.getKind() == 1) {
              tableData[counter][4] = "image";
            }
            else {
              tableData[counter][4] = "object";
            }
          }
          counter ++;
        }
        editor.setReadOnly(false);
      }

      // The status report is shown only when at least one upload failed.
      if (uploadSuccess == 0){ //upload failures
        JTextArea status = new JTextArea(showStatus);
        status.setEditable(false);
        JScrollPane statusScroller = new JScrollPane(status);
        // The scroll pane keeps a long report to a 450 by 150 area inside the message dialog.
        statusScroller.setPreferredSize(new Dimension(450,150));
        JOptionPane.showMessageDialog(applet,
                                      statusScroller,
                                      editor.getLanguageBase().getString("UPLOADOBJ_STATUS_TTL"),
                                      JOptionPane.INFORMATION_MESSAGE);
      }
    }
    // Null when the upload was cancelled, when nothing was uploaded, or when the WebDAV mapping
    // was empty; otherwise one row per mapping.
    return tableData;
  }

  /**
   * Points every element of one source group at the uploaded location. Kind 1 elements get a new
   * src attribute and a new source url, so the image is reloaded at its new size. Kind 2 elements
   * get a new data attribute, have any codebase cleared, and are refreshed. When baseurl is set,
   * the attribute value is resolved against it by EditorBean.resolveUrl, while setSourceUrl still
   * gets the absolute url. Malformed urls throw, and both callers catch the exception.
   */
  private static void updateObjectReferences(String url, String baseurl, Enumeration images) throws Exception{

    String uploadLocation = url;

    if (null != baseurl && 0 < baseurl.length()) { //a baseUrl exists as well
      // normalize removes . and .. segments from baseurl before it becomes a URL.
      uploadLocation = EditorBean.resolveUrl(new URI(baseurl).normalize().toURL(), new URL(uploadLocation));
    }

    while (images.hasMoreElements()) { //iterate through all the elements
      DocumentElement image = (DocumentElement)images.nextElement();
      AttributeValues attribs = ( (DocumentNode) image.getNode()).getAttributes();

      if (image.getKind() == 1) { //an image found
        attribs.setAttribute("src", uploadLocation);

        //set the new source of the image to update the size of the image
        image.setSourceUrl(new URL(url));
      }
      else if (image.getKind() == 2) { //an object found

        // A codebase attribute still set would apply to the new data value, since object data is
        // resolved against the codebase.
        if (attribs.getAttribute("codebase") != null) {
          //clear out the codebase
          attribs.setAttribute("codebase", "");
        }

        attribs.setAttribute("data", uploadLocation);

        //refresh the object
        image.refresh();
      }
    }
  }

  /**
   * Uploads the contents of the document to a remote server
   * @return the upload result, or null if nothing was uploaded
   */
  public String[][] uploadDocument(String actionId) {
    // Cleared first, so that only this call's cancel is reported.
    cancelled = false;

    Hashtable table = editor.getTable(actionId);

    if (table == null) {
      return null;
    }

    // The whole document text is uploaded as one string.
    String docText = editor.getDocumentText();

    // The size is counted in chars, not in encoded bytes, so maxsize is compared with the
    // character count.
    char[] ch = docText.toCharArray();
    int docSize = ch.length;

    //if the limit size is specified, limits the size of the document saved
    //otherwise, allow as much as possible.
    if (table.get("maxsize") != null) {
      // -1 means there is no usable limit, so a maxsize that is not an integer disables the check
      // instead of failing.
      int byteSize = -1;
      try {
        byteSize = (new Integer( (String) table.get("maxsize"))).intValue();
      }
      catch (NumberFormatException nfe) {
        byteSize = -1;
      }

      //limits the size of the document saved
      if (byteSize != -1) {
        if (docSize > byteSize) {
          // Content that is too large returns null without setting cancelled.
          return null; //the content exceeds the size limit
        }
      }
    }

    editor.setReadOnly(true);

    // The connection uses the UPLOADDOCUMENT table, while the chooser below reads its settings
    // from the actionId table.
    org.apache.webdav.lib.WebdavResource resource = connectWebdav("UPLOADDOCUMENT");

    if (resource != null) {
      try {
        // Same reachability probe as in uploadObjects: if listing fails, the upload stops with a
        // message.
        resource.getChildResources();
      }
      catch (Exception e) {
        e.printStackTrace();
        editor.setReadOnly(false);
        JOptionPane.showMessageDialog(applet,
                                      editor.getLanguageBase().getString("WEBDAV_CONN_UNAVAIL"),
                                      editor.getLanguageBase().getString("WEBDAV_CONN_UNAVAIL_TTL"),
                                      JOptionPane.ERROR_MESSAGE);
        return null;
      }
    }

    String finalUrl = null;

    if ( (resource == null) || (resource.getStatusCode() == 404)) {
      editor.setReadOnly(false);
      JOptionPane.showMessageDialog(applet,
                                    editor.getLanguageBase().getString("WEBDAV_CONN_UNAVAIL"),
                                    editor.getLanguageBase().getString("WEBDAV_CONN_UNAVAIL_TTL"),
                                    JOptionPane.ERROR_MESSAGE);
      return null;
    }

    // The root of the chooser's tree. With foldersOnly set to false, files appear as well, limited
    // to the mimetype list of the table when one is present.
    ResourceNode wrapper = new ResourceNode(this, "UPLOADDOCUMENT", resource,
                                       false);

    editor.setReadOnly(false);

    //the dialog to be shown
    ResourceChooser selectDocument = new ResourceChooser(
        actionId, this, false,
        (String) table.get("url"),
        wrapper,
        editor.getLanguageBase(), getParentFrame(),
        editor.getLanguageBase().getString("UPLOADDOCUMENT"), true,
        editor.getTable(actionId) != null &&
        (Boolean)editor.getTable(actionId).get("fullaccess"));

    // A null or empty path from the chooser is treated as a cancel below.
    finalUrl = selectDocument.getPath();

    String[][] tableData = null;

    if ( (finalUrl != null) && (finalUrl.length() > 0)) {

      if (resource != null) {
        boolean cont = true;

        // An existing target needs a Yes in the overwrite prompt. No, Cancel or closing the prompt
        // all give a non-zero result, which ends the upload as cancelled.
        if (isRemoteFileExisting("UPLOADDOCUMENT", finalUrl)) {

          // The last path segment, shown as the file name in the prompt.
          String largestext = finalUrl.substring(finalUrl.lastIndexOf("/") + 1, finalUrl.length());

          int result = JOptionPane.showConfirmDialog(applet,
              editor.getLanguageBase().getString("OVERWRITE_FILE_MSG1") + " " +
              largestext + " " + editor.getLanguageBase().getString("OVERWRITE_FILE_MSG2"),
              editor.getLanguageBase().getString("OVERWRITE_FILE_TTL"),
              JOptionPane.YES_NO_CANCEL_OPTION);

          if (result != 0) {
            cont = false;
          }
        }

        if (cont == true) {

          editor.setReadOnly(true);

          // A single row describes the document. The two name columns are empty, column 2 holds
          // the target path and column 3 the status code.
          tableData = new String[1][5];

          try {
            // The document text is sent with a PUT to the chosen path on the connected server.
            resource.putMethod(finalUrl, docText);

            int result = resource.getStatusCode();
            tableData[0][0] = "";
            tableData[0][1] = "";
            tableData[0][2] = finalUrl;
            tableData[0][3] = (new Integer(result)).toString(); //statuscode

            tableData[0][4] = "document";

            System.out.println("Upload status result: " + resource.getStatusMessage());
            // A status outside the range 200 to 300 shows a failure message, but the row is still
            // returned.
            if (result < 200 || result > 300) {
              JOptionPane.showMessageDialog(applet,
                                            editor.getLanguageBase().getString(
                  "UPLOADDOCUMENT_STATUS_FAILED"),
                                            editor.getLanguageBase().getString(
                  "UPLOADDOCUMENT_STATUS_TTL"),
                                            JOptionPane.INFORMATION_MESSAGE);
            }

          }
          catch (Exception e1) {
            e1.printStackTrace();
            System.out.println("Upload status result: " + e1);
            JOptionPane.showMessageDialog(applet,
                                          editor.getLanguageBase().getString(
                "UPLOADDOCUMENT_STATUS_FAILED"),
                                          editor.getLanguageBase().getString(
                "UPLOADDOCUMENT_STATUS_TTL"),
                                          JOptionPane.INFORMATION_MESSAGE);
          }

          editor.setReadOnly(false);
        } //end if ( cont == true)
        else{
          // The user declined to overwrite the existing file.
          cancelled = true;
        }
      }
    }
    else{
      // No path was chosen.
      cancelled = true;
    }

    //null if no upload was performed
    return tableData;
  }

  /**
   * Checks, with the credentials of the action, if the target exists on the WebDAV server.
   * @param actionId
   * @param target
   * @return
   */
  public boolean isRemoteFileExisting(String actionId, String target) {

    try {
      HttpURL connection = new HttpURL(new URL(applet.getCodeBase(), target).
                                                     toString());
      Hashtable table = editor.getTable(actionId);
      if (table == null) {
        return false;
      }
      connection.setUserinfo( (String) table.get("username"),
                                (String) table.get("userpassword"));

      // A separate resource is opened only for this check and closed straight after it. The cached
      // connections are not touched.
      org.apache.webdav.lib.WebdavResource resource = new org.apache.webdav.lib.WebdavResource(connection);
      boolean result = resource.exists();
      resource.close();
      resource = null;
      return result;
    }

    catch (Exception e) {
      return false;
    }
  }

  public void setEditorCaption(String text) {

    editor.removeMenuEntry(text);

  }

  /**
   * Posts a file as multi-part form data to the url of the action.
   * @param path the action id whose url receives the post
   * @param workinpath the location of the file to post
   * @param filename the file name sent to the server
   * @return the server response
   */
  private String postMultipartFile(String path, String workinpath,
                                   String filename) {

    // Collects the response body. It stays null if the request fails before any reply has been
    // read.
    String location = null;
    URL urlBase;

    //used as root path
    try {
      // path is an action id. The url from its table is resolved against the applet code base, so
      // a missing table or url ends the method here with null.
      String url = (String) editor.getTable(path).get("url");
      urlBase = new URL(applet.getCodeBase(), url);
    }
    catch (Exception e) {
      e.printStackTrace();
      return null;
    }

    try {
      URLConnection conn = UrlUtil.toProxyUrl(urlBase).openConnection();
      conn.setDefaultUseCaches(true);
      conn.setUseCaches(true);

      // When editor.getMenuLabel returns a value, it is sent as the Cookie header of the post.
      if (editor.getMenuLabel() != null) {

        conn.setRequestProperty("Cookie", editor.getMenuLabel());

      }
      conn.setDoInput(true);
      conn.setDoOutput(true);
      // This overrides the per-connection cache setting made above. setDefaultUseCaches changes
      // the default for connections opened later.
      conn.setUseCaches(false);

      // The boundary is a fixed prefix followed by the current time in milliseconds, so it differs
      // between calls. It must not occur inside the file bytes.
      String boundaryConst = "--stcejBooRpNotidelaEr" +
          System.currentTimeMillis();

      conn.setRequestProperty("Content-Type",
                              "multipart/form-data; boundary=" +
          boundaryConst );

      DataOutputStream dataOS = new DataOutputStream(conn.getOutputStream());
      String static_head = "";

      StringBuffer out = new StringBuffer();

      // Part layout: a delimiter line made of two dashes and the boundary, the part headers, a
      // blank line, the raw file bytes, and then CRLF followed by the delimiter and two closing
      // dashes.
      out.append("--" + boundaryConst + "\r\n");

      // The server receives the content in the form field uploadfile, with filename as the name
      // chosen for the upload.
      out.append("Content-Disposition: form-data; " +
                 "name=\"uploadfile\"; filename=\"" + filename + "\"\r\n");

      out.append("Content-Type:application/octet-stream\r\n");

      out.append("\r\n");

      String real_head = static_head + out.toString();
      // getBytes uses the platform default charset, which decides how a non-ASCII file name is
      // sent in the header.
      dataOS.write(real_head.getBytes());

      // The source is read from the element's location resolved against the document, through the
      // proxy helper.
      URL file = new URL(editor.resolvePath(workinpath));
      URLConnection fileConn;
      InputStream readFile = null;

      try {
        fileConn = UrlUtil.toProxyUrl(file).openConnection();
        fileConn.setDefaultUseCaches(true);
        fileConn.setUseCaches(true);

        if ( fileConn instanceof HttpURLConnection) {
          ( (HttpURLConnection) fileConn).setRequestMethod("GET");
        }

        readFile = fileConn.getInputStream();

      }catch (Exception e){
      }

      // Bytes are copied in chunks of up to 1024. temp holds exactly the bytes read, so no stale
      // tail of the buffer is written.
      byte[] buffer = new byte[1024];
      byte[] temp = null;
      int length = 0;

      BufferedInputStream inputStream = new BufferedInputStream(readFile);

      while ( (length = inputStream.read(buffer)) != -1) {
        temp = new byte[length];
        System.arraycopy(buffer, 0, temp, 0, length);
        dataOS.write(temp);
      }

      StringBuffer end = new StringBuffer();
      // The closing delimiter. Its leading CRLF ends the file data.
      end.append("\r\n--" + boundaryConst + "--\r\n");
      dataOS.write(end.toString().getBytes());

      dataOS.flush();
      // The request body is complete once the stream is closed. getInputStream below then reads
      // the server's reply.
      dataOS.close();

      int NEED_TO_READ = 1;
      String contentAsString;

      BufferedInputStream bin = new BufferedInputStream( (InputStream) conn.
          getInputStream());

      // Reads the reply in chunks of 4096 bytes until the end of the stream. Each chunk is decoded
      // with the default charset and appended to location.
      while (NEED_TO_READ == 1) {
        byte[] readRet = new byte[4096];
        int ret = bin.read(readRet);
        if (ret == -1) {
          NEED_TO_READ = 0;
        }
        else {
          contentAsString = new String(readRet, 0, ret);
          location = (location == null ? "" : location) + contentAsString;

        }
      }
      bin.close();
    }
    catch (Exception e) {
      // On any failure, the method returns the part of the response collected so far, or null if
      // nothing was read.
      e.printStackTrace();
    }

    return location;

  }

  /**
   * Entry point for ActionListener callers. It follows the same path as handleEvent.
   */
  public void handleAction(ActionEvent e) {

    handleEvent(e);
  }

  /**
   * The event source must implement CommandSource, and its command decides how the parameter is
   * read. Combo items give their selected item and menu items give their text. A selected item can
   * be a String, or an Object array whose first element is the label. Style commands pass the
   * label through normalizeParagraphStyle. An empty command means the combo's selected Hashtable
   * holds the real action id and parameter.
   */
  public void handleEvent(AWTEvent e) {

    String command = ( (CommandSource) e.getSource()).getCommand();
    String userObject = null;

    Object temp = e.getSource();

    if (command.equals("FONTSIZE") || command.equals("FONTTYPE")) {
      // FONTSIZE and FONTTYPE take the combo's selected String, or otherwise the menu item's
      // label.
      userObject = (temp instanceof Toolbar.ComboItem) ?
          (String) ( (Toolbar.ComboItem) temp).getSelectedItem() : (
          (JMenuItem) temp).getText();
    }
    else if (command.equals("PARAGRAPHSTYLE")) {
      Object temp2 = (temp instanceof Toolbar.ComboItem) ?
          ((Toolbar.ComboItem)temp).getSelectedItem() : null;

      // An array item is reduced to the text of its first element. For example, an item {label,
      // ...} gives label.
      userObject = (temp instanceof Toolbar.ComboItem) ?
          ( (temp2 instanceof String) ? (String) temp2 : ( (Object[]) temp2)[0].toString()) :
          ( (JMenuItem) temp).getText();

      userObject = normalizeParagraphStyle(userObject);
    }
    else if (command.equals("STYLESHEET")) {
      Object temp2 = (temp instanceof Toolbar.ComboItem) ?
          ((Toolbar.ComboItem)temp).getSelectedItem() : null;

      userObject = (temp instanceof Toolbar.ComboItem) ?
          ( (temp2 instanceof String) ? (String) temp2 : ( (Object[]) temp2)[0].toString()) :
          ( (JMenuItem) temp).getText();

      // When the label equals the localized entry looked up here, no parameter is passed, and null
      // goes on to the action handler.
      if (userObject != null && userObject.equals(editor.getLanguageBase().getString(
          ""))) {
        userObject = null;
      }
    }
    else if (command.equals("ADVANCEDSTYLESHEET")) {
      Object temp2 = (temp instanceof Toolbar.ComboItem) ?
          ((Toolbar.ComboItem)temp).getSelectedItem() : null;

      userObject = (temp instanceof Toolbar.ComboItem) ?
          ( (temp2 instanceof String) ? (String) temp2 : ( (Object[]) temp2)[0].toString()) :
          ( (JMenuItem) temp).getText();

      if (null != userObject) {

        // The same localized entry clears the parameter. Any other label is normalized like a
        // paragraph style.
        if (userObject.equals(editor.getLanguageBase().
                              getString(""))) {
          userObject = null;
        }
        else {
          userObject = normalizeParagraphStyle(userObject);
        }
      }
    }
    else if (command.length() < 1) {
      // An empty command comes from a combo whose items are Hashtables. actionid becomes the
      // command and localeid becomes the parameter, and both entries must be present.
      Object selectedItem = ( (Toolbar.ComboItem) temp).getSelectedItem();
      command = ( (Hashtable) selectedItem).get("actionid").toString();
      userObject = ( (Hashtable) selectedItem).get("localeid").toString();

    }

    dispatchAction(command, userObject, e);
  }

  /**
   *  Dispatches an action to this ActionController for processing.
   *  @param command A String of the command that will be executed
   *  @param userObject an Object that defines a parameter for the operation
   */
  public void dispatchAction(String command, String userObject, AWTEvent e) {

    // Local names for the commands that may browse a remote folder before they run.
    final String RETRIEVEFROMSERVER = "LOAD";
    final String INSERTIMAGE = "IMAGE";
    final String INSERTLINK = "LINK";
    final String INSERTOBJECT = "OBJECT";
    final String PAGEPROPERTIES="PAGEPROPERTIES";
    try {
      // Font and style commands carry their parameter and go to runCommand. For these, the event
      // must be an ActionEvent.
      if (command.equals("FONTSIZE") || command.equals("FONTTYPE") ||
        command.equals("PARAGRAPHSTYLE") || command.equals("STYLESHEET")
         || command.equals("ADVANCEDSTYLESHEET") ) {
        actionHandler.runCommand(command, userObject, (ActionEvent)e);
      }
      else if ( (command.equals(INSERTIMAGE)) ||
               (command.equals(INSERTOBJECT)) ||
               (command.equals(INSERTLINK)) ||
               (command.equals(RETRIEVEFROMSERVER)) ||
               (command.equals(PAGEPROPERTIES)) ||
               (!editor.isDiffEnabled() && command.equals("DIFF"))
               ) { //these actions may browse a WebDAV folder, so connect to it first

        // The command also serves as the table id. PAGEPROPERTIES and DIFF are mapped to another
        // table id. DIFF is only routed here while the editor's diff mode is off.
        String actionId = command;

        if (actionId.equals(PAGEPROPERTIES)) actionId = "";
        else if (actionId.equals("DIFF")) actionId = "";

        Hashtable table = editor.getTable(actionId);

        // Only tables with a username key connect. The remote tree is bound to the editor under
        // the table id before the command runs, so the command's dialog can browse it.
        if ( (table != null) && (table.get("username") != null)) {
          editor.setReadOnly(true);
          ResourceNode wrapper = null;
          org.apache.webdav.lib.WebdavResource theResource = connectWebdav(actionId);

          // A failed connection or a 404 status skips binding the tree, but the command still
          // runs.
          if (theResource != null && theResource.getStatusCode() != 404) {
            try{
              // If the node cannot be built, bindTree receives null.
              wrapper = new ResourceNode(this, actionId, theResource, false);
            }catch(Exception e2){
              e2.printStackTrace();
            }
            this.editor.bindTree(actionId , wrapper);
          }
          editor.setReadOnly(false);
        }
        actionHandler.executeCommand(command, (ActionEvent)e);
      }
      else {
        actionHandler.executeCommand(command, (ActionEvent)e);
      }
      //signals that the action has finished executing
      applet.callEOPEventHandler("ONINVOKEACTIONFINISHEDEXECUTING");
    }
    catch (Exception e1) {
      // Failures, including an event source or event of an unexpected type, are printed and
      // swallowed. The finished event is then not raised.
      e1.printStackTrace();
    }
  }

  public void toggleStandalone() {

    // Flips the current checked state of the STANDALONE action.
    boolean enable = !actionHandler.isActionChecked("STANDALONE");
    applyStandaloneMode(enable);

  }

  /**
   * Maps a localized style label to the value the action handler expects. The label is compared
   * with the localized names in order and the first match is replaced. A label that matches none
   * of them is returned unchanged. userObject must not be null.
   */
  String normalizeParagraphStyle(String userObject) {
    if (userObject.equals(editor.getLanguageBase().getString(""))){
      userObject = "";
    }
    else if (userObject.equals(editor.getLanguageBase().getString(""))) {
      userObject = "";
    }
    else if (userObject.equals(editor.getLanguageBase().getString(""))) {
      userObject = "";
    }
    else if (userObject.equals(editor.getLanguageBase().getString(""))) {
      userObject = "";
    }
    else if (userObject.equals(editor.getLanguageBase().getString(""))) {
      userObject = "";
    }
    else if (userObject.equals(editor.getLanguageBase().getString(""))) {
      userObject = "";
    }
    else if (userObject.equals(editor.getLanguageBase().getString(""))) {
      userObject = "";
    }
    else if (userObject.equals(editor.getLanguageBase().getString(""))) {
      userObject = "";
    }
    else if (userObject.equals(editor.getLanguageBase().getString("DIV"))) {
      userObject = "";
    }
    else if (userObject.equals(editor.getLanguageBase().getString("NONE"))) {
      userObject = "";
    }
    return userObject;
  }

  /**
   * Groups action ids into the kinds used as suffixes of saved credential keys: image, document or
   * object. Any other id is returned as it is and so gets its own key. UPLOADALL is caught by the
   * document branch first, so the object branch never sees it.
   */
  private String getActionType(String actionId){
    String actionType = actionId;

    if ((actionType.equals("UPLOADIMAGES")) ||
        (actionType.equals("IMAGE")))
      actionType = "image";
    else if (  (actionType.equals("UPLOADDOCUMENT")) ||
             (actionType.equals("LINK"))  ||
             (actionType.equals("LOAD")) ||
             (actionType.equals("UPLOADALL"))){
      actionType = "document";
    }
    else if (  (actionType.equals("UPLOADOBJECTSANDIMAGES")) ||
               (actionType.equals("UPLOADOBJECTS")) ||
               (actionType.equals("OBJECT")) ||
               (actionType.equals("UPLOADALL")) ) {
      actionType = "object";
    }

    return actionType;
  }


  /**
   * Shows the About dialog
   */
  void showAboutDialog() {

    // The dialog is bound to the parent frame and shown modally, so show blocks until it is
    // closed.
    AboutDialog aboutDlg = new AboutDialog(applet, this, editor,
        getParentFrame(),
                                           editor.getSelection(),
                                           "ExampleCorp WebEditor\u00ae", "");
    aboutDlg.bindAction(getParentFrame(), aboutDlg);
    aboutDlg.setModal(true);
    aboutDlg.show();

  }


  /**
   * A new table size wizard is built on each call unless tooltipActive is set. The wizard is kept
   * in tooltip for hideTooltip and isTooltipVisible.
   */
  void showTooltip (AWTEvent event){
    if (tooltipActive == false){
      tooltip = new TableSizeWizard(event, editor.getLanguageBase(), editor, toolbar.getParentComponent());
    }
  }

  /**
   * Hides the current tooltip if it exists on the main interface
   */
  public void hideTooltip(){
    // The wizard is hidden only when one exists and it is marked active.
    if (tooltip != null & tooltipActive == true){
      tooltip.hideWizard();
    }
  }

  /**
   * Returns True if the tooltip exists in the main interface, False otherwise
   * @return
   */
  public boolean isTooltipVisible(){
    // Without a wizard built yet, nothing can be visible.
    if (tooltip != null){
      return tooltip.isWizardVisible();
    }
    else return false;
  }

  /**
   * Sets the flag to indicate that the tooltip is active
   * @param flag
   */
  public void setTooltipActive(boolean flag){
    tooltipActive = flag;
  }

  /**
   * Returns True if the tooltip is active, False otherwise
   * @return
   */
  public boolean isTooltipActive(){
    return tooltipActive;
  }


  /**
   * Loads an image, first by the class loader, then relative to the code base.
   * @param name The relative name of the image, for example, help.gif
   * @return The Image object resolved from the class path or the code base.
   */
  public Image loadImage(String name) {

    // Two attempts are made. The first reads the bytes of /name found through
    // UrlUtil.resolveResource from this class and the code base. The second loads name relative to
    // the code base.
    Image image = null;
    InputStream stream = null;
    BufferedInputStream bis = null;
    // All bytes are read into memory first, so the image is created from data and not from a url.
    try { //first look by classloader
      stream = ImageUtils.openStream(UrlUtil.resolveResource(getClass(),
          "/" + name, getCodeBase()), true);
      if (null != stream) {
        bis = new BufferedInputStream(stream);
        byte[] data = HttpFetcher.readBytes(bis);
        image = Toolkit.getDefaultToolkit().createImage(data);
      }
    }
    catch (Exception e) {e.printStackTrace(); }
    finally {
      try {
        stream.close();
        bis.close();
      }
      catch (Exception e) {}
    }

    //could not find by classloader; try from code base
    if (null == image) {
      // The fallback runs only when the first attempt produced no image. ImageIcon loads the url
      // and returns its image.
      try {
        URL url = UrlUtil.toProxyUrl(new URL(getCodeBase(), name));

        if (editor.getMenuLabel() != null) {

                URLConnection conn = url.openConnection();
                conn.setDefaultUseCaches(true);
                conn.setUseCaches(true);

                conn.setRequestProperty("Cookie",  editor.getMenuLabel());
        }

        InputStream in = url.openStream();

        image = new ImageIcon(url).getImage();
      }
      catch (Exception e) {}
    }

    // Blocks until loading of the image has finished, so callers get its final size.
    MediaTracker tracker = new MediaTracker(applet);
    tracker.addImage(image, 1);
    try { tracker.waitForID(1); }
    catch (InterruptedException e) {e.printStackTrace(); }
    return image;
  }

  /**
   * Sets the online help location for use with the default help button.
   * @param pathInfo A string containing the location of where the help is located.
   */
  public void setHelpLocation(String pathInfo) {
    // A null or empty location makes the HELP action build a path under eophelp from the editor
    // language instead.
    helpLocation = pathInfo;
  }

  /**
   * Returns the location where online help can be viewed
   * @return
   */
  public String getHelpLocation() {
    return helpLocation;
  }

  /**
   * Returns the code base for this EOP Instance
   * @return
   */
  public URL getCodeBase() {
    return applet.getCodeBase();
  }

  /**
   * Returns a Vector of the most recently used files
   * @param includeMostRecent
   * @return
   */
  public Vector getRecentFiles(boolean includeMostRecent) {
    return editor.getParagraphs(includeMostRecent);
  }

  /**
   * Returns the font settings of the editor
   * @return
   */
  public FontResolver getEditorSettings() {
    return editor.getFontResolver();
  }

  /**
   * Returns the list of font names that can be used in the combo box.
   */
  public Vector getFontList() {
    return editor.getStyles();
  }


  /**
   * enable chooses between two mode values for the applet. The cached frame is cleared, so
   * getParentFrame searches the component tree again the next time it is used.
   */
  private void applyStandaloneMode(boolean enable) {
    String mode = "";
    if (enable) {
      mode = "";
    }
    else {
      mode = "";
    }

    applet.setStandAloneMode(mode);
    frame = null;
  }

  /**
   * type is matched ignoring case, so the UnOrder passed by ToolbarAction matches unOrder. Any
   * other value shows nothing.
   */
  private void handleListAction(AWTEvent event, String type) {

    if (type.equalsIgnoreCase("order")) {
      showPopupMenu(event, toolbar.getItemsFor("ORDEREDLIST"));
    }
    else if  (type.equalsIgnoreCase("unOrder")) {
      showPopupMenu(event, toolbar.getItemsFor("UNORDEREDLIST"));
    }

  }

  /**
   * Unlike handleListAction, type is used directly as the toolbar item key.
   */
  public void dispatchListAction(AWTEvent e, String type) {
    showPopupMenu(e, toolbar.getItemsFor(type));
  }


  // Resource management routines

  /**
    * Returns the WebdavResource object that wraps the remote resource of the action.
    * @param actionId the action ID that creates the resource wrapper
    * @return The WebdavResource object used to wrap the remote resource
    */
  public WebdavResource getResourceWrapper(String actionId) {
    // Null until connectWebdav has returned a resource for this action id.
    return (WebdavResource)resourceWrappers.get(actionId);
  }

  /**
   * Returns the WebDAV resource for the action table's url, connecting on first use. A connection
   * cached for the same url is reused and bound again under this action id. Otherwise, preset
   * cookies open a session without credentials. Without cookies, resolveCredentials fills username
   * and userpassword, from saved settings or the dialog, and the table's isCancel entry records
   * whether the user cancelled. Saved credentials that fail can be retried at most twice. A
   * connected resource is cached by url and wrapped for the editor.
   */
  private org.apache.webdav.lib.WebdavResource connectWebdav(String actionId) {

    boolean isPasswordCorrect = false;
    boolean isSavedPassword = false;

    Hashtable table = editor.getTable(actionId);

    //no action table found for such action Id
    if (table == null) {
      return null;
    }
    // Reset so that a cancel from an earlier call does not block this one.
    table.put("isCancel","false");

    String target = (String) table.get("url");

    org.apache.webdav.lib.WebdavResource resource = null;

    //reuse an existing connection to the same url
    if (webdavConnections.get(target) != null) {
      resource = (org.apache.webdav.lib.WebdavResource) webdavConnections.get(target);
      WebdavResource wrapper = new WebdavResource(actionId, resource);
      editor.bindHandler(actionId, wrapper);
      resourceWrappers.put(actionId, wrapper);
      return resource;
    }

    try {
      // The table's debug entry is unboxed from a Boolean here and below, and it turns on console
      // tracing.
      if ( ( (Boolean)editor.getTable(actionId).get("debug")).booleanValue() ==
          true) {
        System.out.println("Connecting to Webdav at " + target);
      }

      // The url is resolved against the applet code base, so a relative folder such as dav/ points
      // below the applet's location. An https url gets the secure url type.
      URL link = new URL(applet.getCodeBase(), target);

      HttpURL connection = null;

      if ( link.getProtocol().equalsIgnoreCase("https")) {
        connection = new HttpsURL(link.toString());
      }
      else {
        connection = new HttpURL(link.toString());
      }

      // Preset cookies take precedence over credentials.
      if ( webdavCookies != null && webdavCookies.length() > 0) {
        WebdavState cstate = new WebdavState();

        // Each semicolon separated part is split at the equals sign. A part without one uses its
        // text as both name and value, so a=1;b gives the cookies a=1 and b=b. The cookies are
        // bound to the url's host and path /, have no expiry and are not marked secure.
        String[] cookiePairs = webdavCookies.split(";");

        for (int i = 0; i < cookiePairs.length; i++) {
          String[] pair = cookiePairs[i].split("=");
          if (pair.length < 2) {
            pair = new String[] {pair[0], pair[0]};
          }

          Cookie cookie = new Cookie(connection.getHost(), pair[0].trim(), pair[1].trim(), "/", null, false);
          cstate.addCookie(cookie);
        }
        // The session's cookies go in before the first request; debug output is set below.
        resource = new org.apache.webdav.lib.WebdavResource(connection, org.apache.webdav.lib.WebdavResource.NOACTION, 0, true);
        resource.retrieveSessionInstance().setState(cstate);
        resource.setHttpURL(connection);
      }
      else {

        // This may show the credentials dialog. It returns true when new credentials were placed
        // in the table, and false when the table's own user name was kept or the dialog was
        // cancelled.
        isSavedPassword = resolveCredentials(table, actionId, false, isPasswordCorrect);

        // Connects only when the table has not been marked as cancelled.
        if (table.get("isCancel") != null && table.get("isCancel").toString().equals("false")) {
          connection.setUserinfo( (String) table.get("username"),
                                    (String) table.get("userpassword"));
          resource = new org.apache.webdav.lib.WebdavResource(connection, true);
        }
      }

      // When the user cancelled, no resource exists, so debugging is not switched on.
      if (table.get("isCancel") != null && table.get("isCancel").toString().equals("false")) {
        if ( ( (Boolean)editor.getTable(actionId).get("debug")).booleanValue() ==
            true) {
          resource.setDebug(9); //turns on debugging for resource
        }
      }

    }
    catch (y e1){
      // This clause sets the flag that enables the retry loop below. The next clause only prints
      // the exception.
      isPasswordCorrect = true;
      e1.printStackTrace();
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    // At most two retries, and only while the first catch clause has fired and the credentials
    // came from resolveCredentials.
    int maxResubmit = 2;

    int userChoice = -1;

    //retries the login while the saved credentials are rejected
    while (maxResubmit > 0 && isPasswordCorrect && isSavedPassword) {

      // Yes, or closing the prompt, asks again through the dialog. Only No stops retrying.
      userChoice = JOptionPane.showConfirmDialog( (Component) applet,
          editor.getLanguageBase().getString("WebDAV login incorrect. Please try again."),
          editor.getLanguageBase().getString("WEBDAV_CREDENTIALS"),
          JOptionPane.YES_NO_OPTION,
          JOptionPane.WARNING_MESSAGE);

      if ( userChoice != JOptionPane.NO_OPTION) {

        // prompt=true forces the credential lookup. Passing isPasswordCorrect as true makes
        // resolveCredentials show the dialog even when saved credentials exist.
        isSavedPassword = resolveCredentials(table, actionId, true, isPasswordCorrect);
        if (table.get("isCancel") != null && table.get("isCancel").toString().equals("true")) {
          break;
        }
      }
      else {
        break;
      }

      // Cleared before reconnecting, so the loop ends unless the same catch clause fires again.
      isPasswordCorrect = false;

      try {
        URL link = new URL(applet.getCodeBase(), target);
        HttpURL connection = new HttpURL(link.toString());
        connection.setUserinfo( (String) table.get("username"),
                                  (String) table.get("userpassword"));
        resource = new org.apache.webdav.lib.WebdavResource(connection, true);
        if ( ( (Boolean)editor.getTable(actionId).get("debug")).booleanValue() ==
            true) {
          resource.setDebug(9); //turns on debugging for resource
        }
      }
      catch (y e1) {
        isPasswordCorrect = true;
        e1.printStackTrace();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      // Counts down the two allowed retries whatever the outcome.
      maxResubmit--;
    }

    if ( ( (Boolean)editor.getTable(actionId).get("debug")).booleanValue() ==
        true) {
      if (resource != null) {
        System.out.println("Webdav connected at " + target);
      }
      else {
        System.out.println("Webdav not connected");
      }
    }

    // Only a non-null resource is cached, so a failed or cancelled connection is attempted again
    // on the next call.
    if (resource != null) {
      webdavConnections.put(target, resource);
      WebdavResource wrapper = new WebdavResource(actionId, resource);
      editor.bindHandler(actionId, wrapper);
      resourceWrappers.put(actionId, wrapper);
    }
    return resource;
  }

  /**
   * Shows the modal credentials dialog centred on the parent frame. It returns the user name, the
   * password and the save flag as text, or null when the dialog was cancelled, closed or escaped.
   */
  private String[] promptCredentials() {
    CredentialsDialog dlg = new CredentialsDialog(this, getParentFrame(),
        editor.getLanguageBase().getString("WEBDAV_CREDENTIALS")
        );

        //center the credentials dialog
        CustomDialogUtil.centerOnComponent(getParentFrame(), dlg);

        // For a modal dialog, setVisible blocks until the dialog is disposed.
        dlg.setVisible(true);

        String[] result = null;

        if (dlg.confirmed) {
          result = dlg.getResult();
        }
        return result;
  }

  /**
   * Runs only for an empty user name or a forced prompt. Otherwise the table's credentials stay as
   * they are and false is returned. Saved credentials live in the editor settings under
   * webdavcredentials plus getActionType, as the user name, a comma and the encrypted password. So
   * UPLOADIMAGES and IMAGE share the key webdavcredentialsimage.
   */
  private boolean resolveCredentials (Hashtable table, String actionId, boolean prompt, boolean isAuth) {
    boolean isSavedPassword = false;
    if (table.get("username").toString().length() < 1 || prompt == true) {

        String[] credentials = null;
      PasswordCipher pCipher = new PasswordCipher();

      if ( (editor.getSettings().getProperty("webdavcredentials" + getActionType(actionId) ) != null) ){
              //saved password exists

        if (isAuth == true) {
          // isAuth set means the saved pair has just been rejected, so the user is asked instead
          // of the pair being read again.
          credentials = promptCredentials();
        }
        else {
          String otherPassword = editor.getSettings().
                                 getProperty("webdavcredentials" + getActionType(actionId) );

          // The saved value is split at the comma into user name and encrypted password, and the
          // password is decrypted in place.
          String[] result = otherPassword.split(",");
          result[1] = pCipher.decrypt(result[1]);
          credentials = result;

        }
      }

      else{
        credentials = promptCredentials();
      }

      if (credentials != null) {

              table.put("username", credentials[0]);
              table.put("userpassword", credentials[1]);

              table.put("isCancel", "false");

              // Dialog results have three entries, the third being the save checkbox as true or
              // false. Only a checked box writes the settings, yet isSavedPassword is true either
              // way.
              if (credentials.length > 2) {
                if (credentials[2].equals("true")) {

                  credentials[1] = pCipher.encrypt(credentials[1]);

                  editor.getSettings().setProperty("webdavcredentials" + getActionType(actionId),
                      credentials[0] + "," + credentials[1]);

                  editor.saveSettings();
                }
                isSavedPassword = true;
              } else {

                // Credentials read from the settings have two entries. They are encrypted again
                // and written back unchanged.
                credentials[1] = pCipher.encrypt(credentials[1]);
                editor.getSettings().setProperty("webdavcredentials" + getActionType(actionId),
                      credentials[0] + "," + credentials[1]);

                editor.saveSettings();
                isSavedPassword = true;
              }

      } else {
        // A cancelled dialog marks the table, which stops connectWebdav from connecting and ends
        // its retries.
        table.put("isCancel", "true");
      }
    }
    return isSavedPassword;
  }

  /**
   * Displays a popup menu for a toolbar item below its button.
   * @param event The AWTEvent object from the Toolbar item
   * @param listItems The list of items in the popup
   */
  private void showPopupMenu(AWTEvent event, Vector listItems) {

    // Obtained before the popup is built. It is not used further in this method.
    Frame parent = getParentFrame();

    // The popup is placed at the button's location within its parent, moved down by the source's
    // height. A button at (40, 2) with height 24 gives (40, 26). The source must be a
    // Toolbar.ButtonItem and also an AbstractButton.
    Point buttonPos = ( (AbstractButton) ( (Toolbar.ButtonItem) event.getSource()).getButton()).
        getLocation();

    int xOffset = (int)buttonPos.getX();
    int yOffset = (int)buttonPos.getY() + ( (AbstractButton) event.getSource()).getHeight();
    ItemPopup popup = new ItemPopup(editor,
                                        new ActionListener() {
      //applies the style chosen in the popup to the selection
                                      public void actionPerformed(ActionEvent e) {
        // Each menu item carries a query string under LayoutKey. Its key and value entries name
        // the style that is applied to the selection.
        Object userData = ( (JMenuItem) e.getSource()).getClientProperty(
            "LayoutKey");

        if (userData instanceof String) {
          String query = (String) userData;
          Hashtable table = SwingEditorApplet.getParameterTable(
              query);

          //get the key and value from the query table
          String keyNSpace = (String) table.get("key");
          String value = (String) table.get("value");

          editor.applyStyleToSelection(keyNSpace, value);
        }

      }
    });

    //show the popup below the toolbar button
    popup.setItems(listItems);
    popup.show(toolbar.getParentComponent(), xOffset, yOffset);
    // Focus is handed back to the applet once the popup is open.
    applet.getFocus();

  }

  /**
   * Walks up from the editor to the first enclosing Frame. The new Frame serves only as the class
   * to test against, and it becomes the result when no Frame encloses the editor. The result is
   * cached until that frame stops showing or applyStandaloneMode clears it.
   */
  private Frame getParentFrame() {

    if (frame == null || frame.isShowing() == false) {
      Frame myFrame = new Frame();
      Container target = editor.getParent();
      while (!myFrame.getClass().isInstance(target) && target != null) {
        target = target.getParent();
        if (target == null) {
          break;
        }
      }
      frame = (target != null) ? (Frame) target : myFrame;
    }

    return frame;

  }

  /**
   * Opens the colour chooser just below a colour toolbar item, or at (0, 0) relative to the applet
   * for any other source. The chosen colour is also shown on the toolbar item, and the toolbar's
   * dirty flag is cleared. The method returns null when the chooser is dismissed.
   */
  private Hashtable pickColor(AWTEvent e) {

    Color color = null;
    Hashtable pick = null;

    if (e != null && e.getSource() instanceof Toolbar.ColorItem) {
      Point point = ( (Toolbar.ColorItem) e.getSource()).
          getLocationOnScreen();

      int x = (int) point.getX();
      int y = (int) point.getY() +
          ( (Toolbar.ColorItem) e.getSource()).
          getHeight();

      pick = editor.chooseColor(x, y,
                                null);

      if (pick == null) {
        return null;
      }
      color = (Color)pick.get("color");
      ( (Toolbar.ColorItem) e.getSource()).setColor(color);
    }
    else {
      pick = editor.chooseColor(0, 0, applet);
      if (pick == null) {
        return null;
      }
      color = (Color)pick.get("color");
    }

    if (color != null) {
      pick.put("color", color);
    }

    toolbar.dirty = false;

    return pick;
  }

  /**
   * Same flow as pickColor, but it uses the text colour chooser. The HIGHLIGHTTEXT action uses it.
   */
  private Hashtable pickColorAt(AWTEvent e) {

    Color color = null;
    Hashtable pick = null;

    if (e != null && e.getSource() instanceof Toolbar.ColorItem) {
      Point point = ( (Toolbar.ColorItem) e.getSource()).
          getLocationOnScreen();

      int x = (int) point.getX();
      int y = (int) point.getY() +
          ( (Toolbar.ColorItem) e.getSource()).
          getHeight();

      pick = editor.chooseTextColor(x, y,
                                null);

      if (pick == null) {
        return null;
      }
      color = (Color)pick.get("color");
      ( (Toolbar.ColorItem) e.getSource()).setColor(color);
    }
    else {
      pick = editor.chooseTextColor(0, 0, applet);
      if (pick == null) {
        return null;
      }
      color = (Color)pick.get("color");
    }

    if (color != null) {
      pick.put("color", color);
    }

    toolbar.dirty = false;

    return pick;
  }

  /**
   * Registers the toolbar actions handled by this controller.
   * @param groupId
   */
  public void registerActions(String groupId) {
    // Binds each ToolbarAction under the id the editor looks up. The icon parameters are a flag
    // prefix and an icon file name, and the icon is loaded only when it is first requested.
    editor.setActionGroup(groupId);

    //static object for table wizard
    ToolbarAction tb = new ToolbarAction(this, "TABLEWIZARD", "INSERTTABLEWIZARD", new String[]{editor.getFlagText(false), "tablewizard.gif"});
    // The table wizard action shows the size wizard through showTooltip.
    editor.bindAction("INSERTTABLEWIZARD", tb);

    ToolbarAction sa = new ToolbarAction(this, "STANDALONE", "STANDALONE", new String[]{editor.getFlagText(false), "standalone.gif"});
    editor.bindAction("STANDALONE", sa);

    ToolbarAction pc = new ToolbarAction(this, "COLOR", "COLOR", new String[]{editor.getFlagText(false), "autocolor.gif"});
    editor.bindAction("COLOR", pc);

    ToolbarAction ru = new ToolbarAction(this, "ADVUNDO", "ADVANCEDUNDO", new String[]{editor.getFlagText(false), "menu_extra.gif"});
    editor.bindAction("ADVANCEDUNDO", ru);

    ToolbarAction rr = new ToolbarAction(this, "ADVREDO", "ADVANCEDREDO", new String[]{editor.getFlagText(false), "menu_extra.gif"});
    editor.bindAction("ADVANCEDREDO", rr);

    ToolbarAction ol = new ToolbarAction(this, "ADVORDER", "ADVANCEDORDEREDLIST", new String[]{editor.getFlagText(false), "menu_extra.gif"});
    editor.bindAction("ADVANCEDORDEREDLIST", ol);

    ToolbarAction ul = new ToolbarAction(this, "ADVUNORDER", "ADVANCEDUNORDEREDLIST", new String[]{editor.getFlagText(false), "menu_extra.gif"});
    editor.bindAction("ADVANCEDUNORDEREDLIST", ul);

    ToolbarAction ss = new ToolbarAction(this, "SAVE", "SAVE", new String[]{editor.getFlagText(false), "save.gif"});
    editor.bindAction("SAVE", ss);

    //the same action serves both image upload ids
    ToolbarAction sd = new ToolbarAction(this, "UPLOADIMAGES", "UPLOADIMAGES", new String[]{editor.getFlagText(false), "save.gif"});
    // UPLOADDOCUMENTIMAGES reuses the same action object as UPLOADIMAGES, so both ids run the same
    // upload branch.
    editor.bindAction("UPLOADIMAGES", sd);
    editor.bindAction("UPLOADDOCUMENTIMAGES", sd);

    sd = new ToolbarAction(this, "UPLOADDOCUMENT", "UPLOADDOCUMENT", new String[]{editor.getFlagText(false), "save.gif"});
    editor.bindAction("UPLOADDOCUMENT", sd);

    sd = new ToolbarAction(this, "UPLOADOBJECTS", "UPLOADOBJECTS", new String[]{editor.getFlagText(false), "save.gif"});
    editor.bindAction("UPLOADOBJECTS", sd);

    sd = new ToolbarAction(this, "UPLOADOBJECTSANDIMAGES", "UPLOADOBJECTSANDIMAGES", new String[]{editor.getFlagText(false), "save.gif"});
    editor.bindAction("UPLOADOBJECTSANDIMAGES", sd);

    sd = new ToolbarAction(this, "UPLOADALL", "UPLOADALL", new String[]{editor.getFlagText(false), "save.gif"});
    editor.bindAction("UPLOADALL", sd);

    ToolbarAction cs = new ToolbarAction(this, "INFO", "INFO", new String[]{editor.getFlagText(false), "info.gif"});
    editor.bindAction("INFO", cs);

    ToolbarAction hl = new ToolbarAction(this, "COLORBG", "HIGHLIGHTTEXT", new String[]{editor.getFlagText(false), "bgcolor.gif"});
    editor.bindAction("HIGHLIGHTTEXT", hl);


    ToolbarAction ll = new ToolbarAction(this, "", "", null);
    editor.bindAction("", ll);

    ToolbarAction hp = new ToolbarAction(this, "HELP", "HELP", new String[]{editor.getFlagText(false), "help.gif"});
    editor.bindAction("HELP", hp);

    ToolbarAction ss1 = new ToolbarAction(this, "THESAURUS", "THESAURUS", new String[]{editor.getFlagText(false), "thesaurus.gif"});
    editor.bindAction("THESAURUS", ss1);

    // This action has no icon list. It serves the synonym groups through getValue.
    ToolbarAction td = new ToolbarAction(this, "THESAURUSSUGESTION", "THESAURUSSUGGESTION", null);
    editor.bindAction("THESAURUSSUGGESTION", td);

  }

  /**
   * Releases all resources associated with Document processing. Called when the parent
   * Applet exits.
   */
  public void release() {

    // After this, methods that use the editor, the applet or the toolbar can no longer be called.
    // The action handler is released once and set to null, so a second release skips it.
    editor = null;
    applet = null;
    toolbar = null;
    if (actionHandler != null) {
      actionHandler.release();
      actionHandler = null;
    }
    licenseValidator = null;
    licenseParser = null;
  }

  /**
   * Activates the license and creates a window that shows progress
   * @param firsttime True if it is the first time that the activation is attempted
   * @throws Exception If the activation fails
   */
  public void activateLicense(boolean firsttime) throws Exception {

    String requestString;

    // The parser and validator are created once and then reused. The validator is keyed by the
    // product key from editor.getSelection.
    if (licenseParser == null) {
      licenseParser = new LicenseParser();
    }

    if (licenseValidator == null) {
      licenseValidator = new LicenseValidator(editor.getSelection().getKey());
    }

    // Dialogs are parented to the frame in standalone mode and to the applet otherwise.
    Container pWindow = (applet.getStandAloneMode() == true) ? (Container)
        getParentFrame() : (Container) applet;

    // An option dialog is created only to find out where a dialog over pWindow would appear, and
    // the progress window is placed at that point.
    JDialog d = (JDialog)new JOptionPane("test message").createDialog(pWindow,
        "test");
    int x = d.getLocation().x;
    int y = d.getLocation().y;

    // An undecorated frame holds the animated panel. Its thread repaints about every 8 ms until it
    // is interrupted, which the paths below do before the window is disposed.
    JFrame progressDialog = new JFrame();
    progressDialog.setUndecorated(true);
    progressDialog.getContentPane().setLayout(new BorderLayout());

    ProgressPanel progressPanel = new ProgressPanel(this);
    progressDialog.getContentPane().add(progressPanel, BorderLayout.CENTER);

    Thread t = new Thread(progressPanel);
    t.start();

    try {
      progressDialog.setLocation(x, y);
    }
    catch (Exception e) {e.printStackTrace(); }

    progressDialog.setResizable(false);
    progressDialog.pack();

    progressDialog.show();

    // A first activation requests trial mode; later activations request full mode.
    if (firsttime == true) {
      requestString = licenseValidator.buildRequest(LicenseValidator.MODE_TRIAL, applet.getAppletInfo());
    }
    else {
      requestString = licenseValidator.buildRequest(LicenseValidator.MODE_FULL, applet.getAppletInfo());
    }

    //a first activation removes the old license file
    try {
      // A first activation deletes the existing seat file. If the delete fails, the method ends
      // here without sending a request.
      if (firsttime == true) {
        deleteLicenseFile(editor.getSelection().getKey());
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      return;
    }

    ByteArrayOutputStream byteOutStream = null;
    BufferedReader in = null;
    String parameters;
    StringBuffer response = null;

    try {

      byteOutStream = new ByteArrayOutputStream(512);

      // The request is sent as one url-encoded form field, REQUESTDATA.
      parameters = "REQUESTDATA=" + URLEncoder.encode(requestString, "utf-8");

      String url = "";

      // Without a configured activation url, a built-in default url is used.
      if (editor.getSelection().getActivationUrl() == null){
        url = "http://www.examplecorp.example/services/activation";
      }
      else{
        url = editor.getSelection().getActivationUrl();
      }

      URL licenseActivationUrl = new URL(url);
      // Open a connection to the URL
      URLConnection conn = licenseActivationUrl.openConnection();
      // Write the url parameters to the connection
      OutputStreamWriter out = new OutputStreamWriter(byteOutStream);
      out.write(parameters.toString());
      out.flush();

      // The body is first written to memory, so that Content-Length is known before the
      // connection's output stream is opened.
      String len = String.valueOf(byteOutStream.size());
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

      conn.setRequestProperty("Content-Length", len);
      conn.setDoInput(true);
      conn.setDoOutput(true);

      conn.setUseCaches(false); //prevents HTTP caching

      byteOutStream.writeTo(conn.getOutputStream());

      byteOutStream.flush();

      in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
    }
    catch (Exception e) {
      // On a network failure, the progress thread is stopped, the window is closed, and the error
      // pair is handed to editor.setNames before the exception is rethrown.
      t.interrupt();
      progressDialog.dispose();
      errorMessage =
          "Fatal error during license activation. Please try again or contact your system administrator.";
      errorDetail = e.toString();

      String[] errors = new String[] {errorMessage, errorDetail};

      editor.setNames(errors);

      throw e;
    }

    String line = null;
    response = new StringBuffer();

    // Response lines are joined without separators.
    do {
      line = in.readLine();
      if (line != null) {
        response.append(line);
      }
    }
    while (line != null);
    in.close();

    String responseString[] = null;

    try {
      // parseResponse returns the status in element 0, and the seat content or a message in
      // element 1.
      responseString = licenseParser.parseResponse(response.toString(), editor.
                                                   getLanguageBase());
    }
    catch (Exception e) { //fatal error in parsing license seat request
      errorMessage = "fatal error in activating license seat, please contants ExampleCorp  technical support";
      errorDetail = e.toString();
      String[] errors = new String[] {errorMessage, errorDetail};
      editor.setNames(errors);
      throw e;
    }

    t.interrupt();
    progressDialog.dispose();

    // Success and seat in use both store the returned seat file. An error status only shows the
    // message. A freed seat limits the applet to the WYSIWYG area and throws, and so does any
    // unknown status.
    if (responseString[0].equals(LicenseParser.STATUS_SUCCESS)) { //seat successfully activated
      saveLicenseFile(responseString[1], editor.getSelection().getKey());

      JOptionPane.showConfirmDialog(pWindow,
          editor.getLanguageBase().getString("ACTIVATE_DLG_MSG1") + "\n" +
          editor.getLanguageBase().getString("ACTIVATE_DLG_MSG2") + "\n" +
          editor.getLanguageBase().getString("ACTIVATE_DLG_MSG3"),
          editor.getLanguageBase().getString("INFO_TTL"),
          JOptionPane.DEFAULT_OPTION,
          JOptionPane.WARNING_MESSAGE);
    }
    else if (responseString[0].equals(LicenseParser.STATUS_SEAT_IN_USE)) {
      saveLicenseFile(responseString[1], editor.getSelection().getKey());
      JOptionPane.showConfirmDialog(pWindow,
          editor.getLanguageBase().getString("SAMESEAT_DLG_MSG1") + "\n" +
          editor.getLanguageBase().getString("SAMESEAT_DLG_MSG2"),
          editor.getLanguageBase().getString("INFO_TTL"),
          JOptionPane.DEFAULT_OPTION,
          JOptionPane.WARNING_MESSAGE);
    }
    else if (responseString[0].equals(LicenseParser.STATUS_ERROR)) {
      JOptionPane.showConfirmDialog(pWindow,
          responseString[1],
          editor.getLanguageBase().getString(""),
          JOptionPane.DEFAULT_OPTION,
          JOptionPane.WARNING_MESSAGE);
    }
    else if (responseString[0].equals(LicenseParser.STATUS_SEAT_FREED)) {
      JOptionPane.showConfirmDialog(pWindow,
          responseString[1] + "\n" + editor.getLanguageBase().getString(
          "SEATFREED_DLG_MSG"),
          editor.getLanguageBase().getString("INFO_TTL"),
          JOptionPane.DEFAULT_OPTION,
          JOptionPane.INFORMATION_MESSAGE);

      // The applet is switched to showing only the WYSIWYG area before the exception is thrown.
      applet.showWYSIWYGAreaOnly(new Boolean(true));

      errorMessage = responseString[1];

      errorDetail = "";

      String[] errors = new String[] {errorMessage, errorDetail};

      editor.setNames(errors);

      throw new Exception();

    }
    else {

      JOptionPane.showConfirmDialog(pWindow,
          responseString[1],
          editor.getLanguageBase().getString(""),
          JOptionPane.DEFAULT_OPTION,
          JOptionPane.WARNING_MESSAGE);

      errorMessage = responseString[1];

      errorDetail = "";

      String[] errors = new String[] {errorMessage, errorDetail};

      editor.setNames(errors);

      throw new Exception();
    }

  }

  /**
   * Activates the offline license
   * @param license the license data
   * @throws Exception If the activation fails
   */
  public void activateLicenseData(String license) throws Exception {

    // Offline path. The license text is parsed locally, field 2 of it goes into an offline
    // request, and the server's answer is handled by showActivationResult. The old seat file is
    // deleted first, and if that fails the progress window is closed and the exception rethrown.
    String requestString;

    if (licenseParser == null) {
      licenseParser = new LicenseParser();
    }

    if (licenseValidator == null) {
      licenseValidator = new LicenseValidator(editor.getSelection().getKey());
    }

    Container pWindow = (applet.getStandAloneMode() == true) ? (Container)
        getParentFrame() : (Container) applet;

    JDialog d = (JDialog)new JOptionPane("test message").createDialog(pWindow,
        "test");
    int x = d.getLocation().x;
    int y = d.getLocation().y;

    JFrame progressDialog = new JFrame();
    progressDialog.setUndecorated(true);
    progressDialog.getContentPane().setLayout(new BorderLayout());

    ProgressPanel progressPanel = new ProgressPanel(this);
    progressDialog.getContentPane().add(progressPanel, BorderLayout.CENTER);

    Thread t = new Thread(progressPanel);
    t.start();

    try {
      progressDialog.setLocation(x, y);
    }
    catch (Exception e) {e.printStackTrace(); }

    progressDialog.setResizable(false);
    progressDialog.pack();

    progressDialog.show();

    String[] offlineLicenseInfo = licenseParser.parseLicense(license);

    requestString = licenseValidator.buildOfflineRequest(offlineLicenseInfo[2],
                                                    applet.getAppletInfo());

    //delete the old license file
    try {
        deleteLicenseFile(editor.getSelection().getKey());
    }
    catch (Exception e) {
      e.printStackTrace();
      t.interrupt();
      progressDialog.dispose();
      errorMessage =
          "Fatal error during license activation. Please try again or contact your system administrator.";
      errorDetail = e.toString();

      String[] errors = new String[] {errorMessage, errorDetail};

      editor.setNames(errors);

      throw e;
    }

    StringBuffer response = null;

    String responseString[] = null;

    try {

      // sendActivationRequest posts REQUESTDATA and returns the response lines joined together.
      response = new StringBuffer(sendActivationRequest(requestString));

    }
    catch (Exception e) {
      t.interrupt();
      progressDialog.dispose();
      t.interrupt();
      progressDialog.dispose();
      errorMessage =
          "Fatal error during license activation. Please try again or contact your system administrator.";
      errorDetail = e.toString();

      String[] errors = new String[] {errorMessage, errorDetail};

      editor.setNames(errors);

      throw e;
    }

    try {
      responseString = licenseParser.parseResponse(response.toString(), editor.
                                                   getLanguageBase());
    }
    catch (Exception e) { //fatal error in parsing license seat request
      errorMessage = "fatal error in activating license seat, please contants ExampleCorp  technical support";
      errorDetail = e.toString();
      String[] errors = new String[] {errorMessage, errorDetail};
      editor.setNames(errors);
      // The progress animation is stopped here as well, so a parse failure does not leave the
      // window open.
      t.interrupt();
      progressDialog.dispose();
      throw e;
    }

    t.interrupt();
    progressDialog.dispose();

    showActivationResult(pWindow, responseString);

  }

  /**
   * Acts on the parsed status. Success and seat in use write element 1 as the seat file. An error
   * status only shows element 1. A freed seat limits the applet to the WYSIWYG area and throws.
   * Any other status shows the message and throws with it.
   */
  void showActivationResult(Component parent, String[] responseString) throws Exception{
    if (responseString[0].equals(LicenseParser.STATUS_SUCCESS)) { //seat successfully activated
      saveLicenseFile(responseString[1], editor.getSelection().getKey());

        JOptionPane.showConfirmDialog(parent,
            editor.getLanguageBase().getString("ACTIVATE_DLG_MSG1") + "\n" +
            editor.getLanguageBase().getString("ACTIVATE_DLG_MSG2") + "\n" +
            editor.getLanguageBase().getString("ACTIVATE_DLG_MSG3"),
            editor.getLanguageBase().getString("INFO_TTL"),
            JOptionPane.DEFAULT_OPTION,
            JOptionPane.WARNING_MESSAGE);
    }
    else if (responseString[0].equals(LicenseParser.STATUS_SEAT_IN_USE)) {
      saveLicenseFile(responseString[1], editor.getSelection().getKey());
      JOptionPane.showConfirmDialog(parent,
          editor.getLanguageBase().getString("SAMESEAT_DLG_MSG1") + "\n" +
          editor.getLanguageBase().getString("SAMESEAT_DLG_MSG2"),
          editor.getLanguageBase().getString("INFO_TTL"),
          JOptionPane.DEFAULT_OPTION,
          JOptionPane.WARNING_MESSAGE);
    }
    else if (responseString[0].equals(LicenseParser.STATUS_ERROR)) {
      JOptionPane.showConfirmDialog(parent,
          responseString[1],
          editor.getLanguageBase().getString(""),
          JOptionPane.DEFAULT_OPTION,
          JOptionPane.WARNING_MESSAGE);
    }
    else if (responseString[0].equals(LicenseParser.STATUS_SEAT_FREED)) {
      JOptionPane.showConfirmDialog(parent,
          responseString[1] + "\n" + editor.getLanguageBase().getString(
          "SEATFREED_DLG_MSG"),
          editor.getLanguageBase().getString("INFO_TTL"),
          JOptionPane.DEFAULT_OPTION,
          JOptionPane.INFORMATION_MESSAGE);

      applet.showWYSIWYGAreaOnly(new Boolean(true));

      errorMessage = responseString[1];

      errorDetail = "";

      String[] errors = new String[] {errorMessage, errorDetail};

      editor.setNames(errors);

      throw new Exception(errorMessage);

    }
    else {

      JOptionPane.showConfirmDialog(parent,
          responseString[1],
          editor.getLanguageBase().getString(""),
          JOptionPane.DEFAULT_OPTION,
          JOptionPane.WARNING_MESSAGE);

      errorMessage = responseString[1];

      errorDetail = "";

      String[] errors = new String[] {errorMessage, errorDetail};

      editor.setNames(errors);

      throw new Exception(errorMessage);
    }
  }

  /**
   * Posts REQUESTDATA to the configured activation url, or to the built-in default, and returns
   * the response lines joined without separators. A failure before the reply records the error
   * pair through editor.setNames and is rethrown.
   */
  String sendActivationRequest(String requestString) throws Exception{

    ByteArrayOutputStream byteOutStream = null;
    BufferedReader in = null;
    String parameters;
    StringBuffer response = null;

    try {

      byteOutStream = new ByteArrayOutputStream(512);

      parameters = "REQUESTDATA=" + URLEncoder.encode(requestString, "utf-8");

      String url = "";

      if (editor.getSelection().getActivationUrl() == null){
        url = "http://www.examplecorp.example/services/activation";
      }
      else{
        url = editor.getSelection().getActivationUrl();
      }

      URL licenseActivationUrl = new URL(url);
      // Open a connection to the URL
      URLConnection conn = licenseActivationUrl.openConnection();
      // For this connection, the setUseCaches(false) call further down wins.
      conn.setDefaultUseCaches(true);
      conn.setUseCaches(true);

      // Write the url parameters to the connection
      OutputStreamWriter out = new OutputStreamWriter(byteOutStream);
      out.write(parameters.toString());
      out.flush();

      String len = String.valueOf(byteOutStream.size());
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

      conn.setRequestProperty("Content-Length", len);
      conn.setDoInput(true);
      conn.setDoOutput(true);

      conn.setUseCaches(false); //prevents HTTP caching

      byteOutStream.writeTo(conn.getOutputStream());

      byteOutStream.flush();

      in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
    }
    catch (Exception e) {

      errorMessage =
          "Fatal error during license activation. Please try again or contact your system administrator.";
      errorDetail = e.toString();

      String[] errors = new String[] {errorMessage, errorDetail};

      editor.setNames(errors);

      throw e;
    }

    String line = null;
    response = new StringBuffer();

    do {
      line = in.readLine();
      if (line != null) {
        response.append(line);
      }
    }
    while (line != null);
    in.close();

    return response.toString();

  }

  /*
   * Saves the license seat file in the user file path.
   * @seatContent the license file content
   * @productKey the productKey of the seat
   */
  void saveLicenseFile(String seatContent, String productKey) throws Exception{
    // Creates or overwrites the seat file named by getLicenseFilePath. FileWriter writes with the
    // platform default charset.
    FileWriter outFileWriter;

    String licenseFileName = getLicenseFilePath(productKey);

    File destination = new File(licenseFileName);
    // Both branches replace any existing content, because the writer does not append.
    if (destination.exists()) {
      outFileWriter = new FileWriter(destination, false);
    }
    else {
      outFileWriter = new FileWriter(destination);
    }

    outFileWriter.write(seatContent);
    outFileWriter.close();
  }

  /*
   * Deletes the license seat file in the user file path.
   * @productKey the product key of the seat to be deleted.
   */
  void deleteLicenseFile(String productKey) throws Exception{

    // File.delete returns false instead of throwing when the file does not exist, so a missing
    // seat file is not an error.
    String licenseFileName = getLicenseFilePath(productKey);
    File licenseFile = new File(licenseFileName);
    licenseFile.delete();

  }

  /*
   * Gets the path of the license seat file in the user home.
   * @productKey the product key of the seat.
   */
  public String getLicenseFilePath(String productKey){

    // The path is user.home, the separator, and a name built from the product key. When the
    // separator property is missing, a backslash is used.
    String userHome = System.getProperty("user.home");
    String fileSeperator = System.getProperty("file.separator");
    if (fileSeperator == null) {
      fileSeperator = "\\";
    }

    String licenseFilePath = new StringBuffer(userHome).append(fileSeperator).append("").append(
        productKey).
        append("").toString();

    return licenseFilePath;
  }

  /**
   * Parses the stored seat text and validates it. Fields 1 to 3 check the request part and fields
   * 1 and 2 the response part. A valid request with an invalid response gives RESULT_INVALID_SEAT.
   * When both are valid, field 0 must also equal the product key, ignoring case and outer spaces,
   * for RESULT_OK. Every other case gives RESULT_INVALID_LICENSE.
   */
  public int checkLicense(String licenseInfo) throws Exception{
    if (licenseParser == null) {
       licenseParser = new LicenseParser();
     }

     if (licenseValidator == null) {
       licenseValidator = new LicenseValidator(editor.getSelection().getKey());
     }

     String[] seatInfo = licenseParser.parseLicense(licenseInfo .toString());

     boolean requestDataValidate = licenseValidator.validateRequest(seatInfo[1],
         seatInfo[2],
         seatInfo[3]);
     boolean responseDataValidate = licenseValidator.validateResponse(seatInfo[1], seatInfo[2]);

     if (requestDataValidate && !responseDataValidate) {
       return RESULT_INVALID_SEAT;
     }
     else if (requestDataValidate && responseDataValidate) {
       if (seatInfo[0].trim().equalsIgnoreCase(editor.getSelection().getKey().
                                               trim())) { // check if the product key in the seat file matched that from client
         return RESULT_OK;

       }
       else {
         return RESULT_INVALID_LICENSE;
       }
     }
     else {
       return RESULT_INVALID_LICENSE;
     }
  }

  /**
   * Encodes the file name part of the url, writing spaces as %20 instead of +.
   *
   * @param url The url path.
   * @return url path with an encoded file name.
   */
  public String encodeUrlFileName(String url) {

    // Only the part after the last slash is encoded, using the editor's character set, or UTF-8
    // when none is set. URLEncoder writes spaces as +, which in a path would stay a literal plus,
    // so each + is changed to %20. A real plus was already encoded as %2B. For example, /files/my
    // pic+1.png becomes /files/my%20pic%2B1.png. An unsupported character set returns the url
    // unchanged.
    String characterSet = editor.getCharacterSet();

    if (characterSet == null || characterSet.trim().length() < 1) {
      characterSet = "UTF-8";
    }
    else {
      characterSet = characterSet.trim();
    }

    try {
      String encodedString = URLEncoder.encode(url.substring(url.lastIndexOf(
          "/") + 1), characterSet);

      StringBuffer result = new StringBuffer();

      for (int i = 0; i < encodedString.length(); i++) {

        if (encodedString.charAt(i) == '+') {
          result.append("%20");
        }
        else {
          result.append(encodedString.charAt(i));
        }
      }

      url = url.substring(0, url.lastIndexOf("/") + 1);

      url = url.concat(result.toString());

    }
    catch (UnsupportedEncodingException e2) {
      e2.printStackTrace();
    }
    return url;
  }

  /**
   * Builds the thesaurus from a properties file that names MainThesaurusFile and
   * UserThesaurusFile. A given dictionary is resolved against the editor's base url, with a local
   * file as the fallback. Otherwise, when getSelectionInfo is set, a properties file named after
   * it is read from inside the jar at getDirectory. Any failure removes the saved
   * thesaurusdlgdictionary setting, so that dictionary is not reused.
   */
  com.lexicon.thesaurus.Thesaurus loadThesaurus(String dictionary) {
    if(editor.getStatus() != null) {
      try { editor.writeFile(editor.getStatus(), editor.getLastError()); } catch(Exception e) { e.printStackTrace(); }
    }
    try {
      thesaurus = null;
      URL jarUrl = null;
      Properties props = new Properties();
      try {
        URL url = null;
        if(dictionary != null && dictionary.length() > 0) {
          url = new URL(new URL(editor.getBaseUrl()), dictionary);
        }
        else if(editor.getSelectionInfo() != null) {
          String jarPath = "jar:file://" + editor.getDirectory() + "!/";
          jarUrl = new URL(jarPath);
          String fs = System.getProperty("file.separator");
          if(fs == null) fs = "\\";
          String fileName = editor.getSelectionInfo();
          // The base name lies between the last separator and the last dot. With separator / and
          // the name /opt/eop/dict.jar, pos becomes 9 and baseName is dict, which gives
          // dict.properties inside the jar.
          int pos = fileName.lastIndexOf(fs);
          // If the system separator does not occur in the name, / is tried, and then a backslash.
          if (pos == -1) pos = fileName.lastIndexOf("/") == -1 ? fileName.lastIndexOf("\\") : fileName.lastIndexOf("/");
          pos += 1;
          String baseName = fileName.substring(pos, fileName.lastIndexOf("."));
          url = new URL(jarUrl, baseName + ".properties");
        }
        props.load(ImageUtils.openStream(url, true));
      } catch(Exception e) {
        e.printStackTrace();
        // The local file fallback applies only when a dictionary name was given.
        if(dictionary != null && dictionary.length() > 0) props.load(new FileInputStream(dictionary));
      }
      com.lexicon.thesaurus.LicenseKey.setKey(1134187097);
      thesaurus = new com.lexicon.thesaurus.Thesaurus();
      com.lexicon.thesaurus.FileThesaurus main = null;
      i user = null;
      // Inside a jar, the main file is read from the jar and the user source is created without a
      // file. Otherwise both are files named in the properties.
      if(jarUrl != null) {
        URL mainUrl = new URL(jarUrl, props.getProperty("MainThesaurusFile"));
        main = new com.lexicon.thesaurus.FileThesaurus(ImageUtils.openStream(mainUrl, true));
        user = new UserThesaurus();
      }
      else {
        main = new com.lexicon.thesaurus.FileThesaurus(props.getProperty("MainThesaurusFile"));
        user = new UserThesaurus(props.getProperty("UserThesaurusFile"));
      }
      // The main source comes first, then the user source.
      k[] sources = new k[2];
      sources[0] = main;
      sources[1] = user;
      thesaurus.setSources(sources);
    } catch(Exception e) {
      e.printStackTrace();
      System.out.println("Exception when loading the thesaurus properties " + dictionary);
      editor.getSettings().remove("thesaurusdlgdictionary");
      editor.saveSettings();
    }
    return thesaurus;
  }

  /**
   * Reuses the loaded thesaurus unless none has been loaded yet, or setDictionary asks for a
   * reload with the given dictionary.
   */
  public com.lexicon.thesaurus.Thesaurus getThesaurus(String dictionary, boolean setDictionary) {
    if(thesaurus == null || setDictionary) {
      loadThesaurus(dictionary);
    }
    return thesaurus;
  }

  //the synonym groups of the selected text, for the thesaurus dialog
  public Vector getSynonymGroups(){
    if(thesaurus == null) {
      thesaurus = getThesaurus(editor.getThesaurusDictionary(), false);
    }
    // getCaretLocation gives the start and end of the selection, and the text between them is
    // looked up.
    int[] caret = editor.getCaretLocation();
    String text = editor.getTextRange(caret[0], caret[1] - caret[0]);
    Vector data = new Vector();
    // Each entry found becomes one group: the entry word at index 0, followed by its related
    // words, for example [quick, fast, rapid].
    for(Enumeration e = thesaurus.findEntries(text); e.hasMoreElements(); ) {
      String word = (String)e.nextElement();
      Vector group = new Vector();
      group.add(0, word);
      for(Enumeration related = thesaurus.getRelated(word); related.hasMoreElements(); ) {
        String relatedWord = (String)related.nextElement();
        group.addElement(relatedWord);
      }
      data.addElement(group);
    }
    return data;
  }

  /**
   * Displays the Thesaurus dialog
   */
  private void showThesaurusDialog(ActionEvent event) {
    // Spell check is switched on while the dialog is open and switched off again once setVisible
    // returns or showing fails.
    editor.setSpellCheck(true);
    Frame parent = getParentFrame();
    ThesaurusDialog th;
    try {
      th = new ThesaurusDialog(editor, parent, this,
                               editor.getCaretLocation());
      // The dialog stays hidden while it is centred on the parent, then it is shown.
      th.setVisible(false);
      CustomDialogUtil.centerOnComponent(parent, th);
      th.setVisible(true);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    editor.setSpellCheck(false);
  }

  /**
   * Borderless panel with an animated bar, shown while the license is activated.
   */
  static class ProgressPanel extends JComponent implements Runnable {
    boolean active;
    int margin;
    Image buffer;
    Graphics2D bufferGraphics;
    /**
     * The gradient moves this many pixels on each repaint.
     */
    float step;
    float offset;
    Color background;
    private final AppletActionController owner;

    ProgressPanel(AppletActionController owner) {
      this.owner = owner;
      active = false;
      margin = 10;
      step = 2.0F;
      offset = 0.0F;
      setBorder(BorderFactory.createLineBorder(Color.black));
      background = UIManager.getColor("Panel.background");
    }

    /**
     * Repaints about every 8 ms. An interrupt during sleep ends the loop, which is how the
     * activation methods stop the animation.
     */
    public void run() {
      while (true) {
        try {
          Thread.sleep(8L);
        }
        catch (Exception e) {
          return;
        }
        repaint();
      }
    }

    public void paintComponent(Graphics graphics) {
      if (buffer == null) {
        // The 200 by 100 off-screen buffer is created on the first paint, when the component is
        // displayable, and reused after that.
        buffer = createImage(200, 100);
        bufferGraphics = (Graphics2D) buffer.getGraphics();
      }
      bufferGraphics.setColor(background);
      bufferGraphics.fillRect(0, 0, 200, 100);
      bufferGraphics.setColor(Color.black);
      bufferGraphics.drawString(owner.editor.getLanguageBase().getString("PROCESSING"), 10, 40);
      // The outline sits one pixel outside the 180 by 10 bar that is filled below.
      bufferGraphics.drawRect(9, 49, 181, 11);
      //moves the gradient on each repaint
      bufferGraphics.setPaint(new GradientPaint(offset, 0.0F, Color.blue, offset + 80.0F, 20.0F, Color.CYAN, true));
      // The cyclic gradient repeats every 80 pixels horizontally, so moving offset by 2 on each
      // frame makes the colours slide along the bar.
      bufferGraphics.fillRect(10, 50, 180, 10);
      offset += step;
      graphics.drawImage(buffer, 0, 0, null);
    }

    public Dimension getPreferredSize() {
      return new Dimension(200, 100);
    }

    /**
     * getSize is fixed to the preferred size, so packing and painting both use 200 by 100.
     */
    public Dimension getSize() {
      return getPreferredSize();
    }

    public void activate() {
      active = true;
    }

    public void deactivate() {
      active = false;
    }
  }

  /**
 * Dialog asking for the WebDAV user name and password
 */
static class CredentialsDialog extends JDialog implements ActionListener {

      JLabel userLabel;
      JLabel passwordLabel;
      JTextField userField;
      JPasswordField passwordField;
      JCheckBox savePass;
      JButton okButton;
      JButton cancelButton;
      /**
       * The user name, the password and the save flag as text. They are filled only through the OK
       * path.
       */
      String[] result;
      /**
       * The action commands of the buttons and of Enter in the text fields. Both fields use OK, so
       * pressing Enter in either one confirms the dialog.
       */
      private String OK = "";
      private String CANCEL = "cancel";

      /**
       * Set only on the OK path. promptCredentials reads it after the modal dialog returns.
       */
      protected boolean confirmed = false;

      private final AppletActionController owner;

      /**
       * Constructs the dialog for authentication
       * @param parent
       * @param title
       */
      public CredentialsDialog (AppletActionController owner, Frame parent, String title) {
        // Modal, so setVisible in promptCredentials blocks until dispose is called.
        super (parent, title, true);
        this.owner = owner;
        result = new String[] {
            "", "", ""};

        OK = "";
        CANCEL = "cancel";
        confirmed = false;

        // Closing the window counts as a cancel.
        this.addWindowListener(new WindowAdapter() {
              public void windowClosing(WindowEvent e) {
                confirmed = false;
              }
        });

        getContentPane().setLayout(new BorderLayout());
        setResizable(false);

        layoutPanels();

        this.pack();

      }

     /**
      * Escape is bound in the root pane to dispose, which leaves confirmed false and so acts as a
      * cancel.
      */
     protected JRootPane createRootPane() {
          JRootPane rootPane = new JRootPane();
          KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

          rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW). put(stroke, "dispose");

          rootPane.getActionMap().put("dispose", new AbstractAction(){
              public void actionPerformed(ActionEvent e) {
                  dispose();
              }
          });
        return rootPane;
  }

      private void layoutPanels() {
        getContentPane().add(createInputPanel(), BorderLayout.CENTER);
        getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
      }

      private JPanel createInputPanel() {
        JPanel panel = new JPanel();
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints gc = new GridBagConstraints();
        panel.setLayout(layout);

        userLabel = new JLabel(owner.editor.getLanguageBase().getString(""));
        // Row 0 holds the user label and field, row 1 the password label and field, and row 2 the
        // save checkbox under the fields. Only the field column takes extra width.
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.insets = new Insets(2, 2, 2, 2);
        layout.setConstraints(userLabel, gc);
        panel.add(userLabel);

        userField = new JTextField();
        userField.setActionCommand(OK);
        userField.addActionListener(this);
        userField.setColumns(20);
        gc.weightx = 1.0;
        gc.gridx = 1;
        layout.setConstraints(userField, gc);
        panel.add(userField);

        passwordLabel = new JLabel(owner.editor.getLanguageBase().getString(
                "WEBDAV_USERPASSWORD"));
        gc.weightx = 0.0;
        gc.gridx = 0;
        gc.gridy = 1;
        layout.setConstraints(passwordLabel, gc);
        panel.add(passwordLabel);

        passwordField = new JPasswordField();
        passwordField.setActionCommand(OK);
        passwordField.addActionListener(this);
        gc.weightx = 1.0;
        gc.gridx = 1;
        layout.setConstraints(passwordField, gc);
        panel.add(passwordField);

        savePass = new JCheckBox(owner.editor.getLanguageBase().getString(
                "WEBDAV_SAVECREDENTIALS"));

        gc.gridx = 1;
        gc.gridy = 2;
        layout.setConstraints(savePass, gc);
        panel.add(savePass);

        return panel;
      }

      private JPanel createButtonPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        JButton okBtn = new JButton(owner.editor.getLanguageBase().getString("BTN_OK"));
        okBtn.setActionCommand(OK);
        okBtn.addActionListener(this);
        panel.add(okBtn);

        JButton cancelBtn = new JButton(owner.editor.getLanguageBase().getString("BTN_CANCEL"));
        cancelBtn.setActionCommand(CANCEL);
        cancelBtn.addActionListener(this);
        panel.add(cancelBtn);

        return panel;
      }

      private String[] getResult() {
        return result;
      }

      public void actionPerformed(ActionEvent evt) {
        String s = evt.getActionCommand();
        if (OK.equals(s)) {
          // The password is copied from the char array into a String. The save flag is stored as
          // the text true or false, which resolveCredentials compares with true.
          result[0] = userField.getText();
          result[1] = new String(passwordField.getPassword());
          result[2] = Boolean.toString(savePass.isSelected());
          confirmed = true;
          dispose();
        }
        else if (CANCEL.equals(s)) {

          dispose();

        }
      }
  }

  /**
   * Tree node of a WebDAV resource; its children are read from the server when first needed.
   */
  public static class ResourceNode extends DefaultMutableTreeNode implements TreeNodeMarker {
    /**
     * Children are loaded from the server by the first call that needs them and then kept. The
     * field is null until then.
     */
    Vector childNodes = null;
    /**
     * Set by the parent's loadChildren or through setParent.
     */
    public TreeNode parent;
    org.apache.webdav.lib.WebdavResource resource;
    boolean foldersOnly;
    String actionId = null;
    /**
     * True once a listing has been made. loadChildren returns the kept vector while it is set.
     */
    public boolean loaded = false;
    String userObject;
    private final AppletActionController owner;

    ResourceNode(AppletActionController owner, String actionId, org.apache.webdav.lib.WebdavResource resource, boolean foldersOnly) {
      this.owner = owner;
      this.resource = resource;
      this.actionId = actionId;
      this.foldersOnly = foldersOnly;
      // The node label is the server's display name for the resource.
      userObject = resource.getDisplayName();
    }

    public Enumeration children() {
      if (childNodes == null) {
        childNodes = loadChildren();
      }
      return childNodes.elements();
    }

    public boolean getAllowsChildren() {
      return true;
    }

    /**
     * The children must already be loaded, since childNodes is null before that.
     */
    public void addChild(MutableTreeNode node) {
      childNodes.addElement(node);
    }

    /**
     * The child is removed from the cached list and then detached from this node.
     */
    public void remove(int index) {
      MutableTreeNode childAt = (MutableTreeNode) getChildAt(index);
      childNodes.removeElementAt(index);
      childAt.setParent(null);
    }

    public TreeNode getChildAt(int index) {
      if (childNodes == null) {
        childNodes = loadChildren();
      }
      return (TreeNode) childNodes.elementAt(index);
    }

    public void setParent(MutableTreeNode parent) {
      this.parent = parent;
    }

    /**
     * Collections are folders that can be expanded; all other resources are leaves.
     */
    public boolean isLeaf() {
      return !resource.isCollection();
    }

    public int getChildCount() {
      if (childNodes == null) {
        childNodes = loadChildren();
      }
      return childNodes.size();
    }

    public int getIndex(TreeNode node) {
      if (childNodes == null) {
        childNodes = loadChildren();
      }
      return childNodes.indexOf(node);
    }

    public TreeNode getParent() {
      return parent;
    }

    public Object getUserObject() {
      return userObject;
    }

    //renames the resource to the new name within its parent folder
    public void setUserObject(Object value) {
      // Changes the path within the parent folder. For /docs/old.html and the value new.html, a
      // trailing slash is added, trimmed is /docs/old.html, parentPath is /docs/, and setPath
      // receives /docs/new.html.
      userObject = value.toString();
      String path = resource.getPath();
      if (!path.endsWith("/")) {
        path = path + "/";
      }
      String trimmed = path.substring(0, path.lastIndexOf("/"));
      String parentPath = trimmed.substring(0, trimmed.lastIndexOf("/") + 1);
      String newPath = parentPath + userObject;
      try {
        resource.setPath(newPath);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    public String toString() {
      return userObject;
    }

    /**
     * Passing false discards the cached state and loads the listing again from the server.
     */
    public void setLoaded(boolean loaded) {
      this.loaded = loaded;
      if (!this.loaded) {
        childNodes = loadChildren();
      }
    }

    private Vector loadChildren() {
      Vector vector = new Vector();
      // When a listing is already loaded, the existing vector is returned.
      if (loaded) {
        return childNodes;
      }
      try {
        // The table's debug entry must be a Boolean, since it is unboxed here.
        if ((Boolean) owner.editor.getTable(actionId).get("debug")) {
          System.out.println("Retrieving resources for: " + toString());
        }
        Enumeration enumeration = resource.getChildResources().getResources();
        ArrayList list = new ArrayList();
        while (enumeration.hasMoreElements()) {
          list.add(enumeration.nextElement());
        }
        Object[] resources = list.toArray();
        // Children are sorted by display name, ignoring case, before they are filtered.
        Arrays.sort(resources, new NameComparator());
        Vector mimeTypes = null;
        if (owner.editor.getTable(actionId) != null) {
          mimeTypes = (Vector) owner.editor.getTable(actionId).get("mimetype");
        }
        if ((Boolean) owner.editor.getTable(actionId).get("debug")) {
          System.out.println(resources.length + " resources available in: " + toString());
        }
        for (int i = 0; i < resources.length; i++) {
          org.apache.webdav.lib.WebdavResource child = (org.apache.webdav.lib.WebdavResource) resources[i];
          // With foldersOnly set, only collections are kept. Otherwise, when the table has a
          // mimetype list, files are kept only if their content type is listed, while folders are
          // always kept.
          if (!foldersOnly) {
            if (mimeTypes != null) {
              if (mimeTypes.contains(child.getGetContentType()) || child.isCollection()) {
                ResourceNode node = new ResourceNode(owner, actionId, child, foldersOnly);
                node.parent = this;
                vector.addElement(node);
              }
            }
            else {
              ResourceNode node = new ResourceNode(owner, actionId, child, foldersOnly);
              node.parent = this;
              vector.addElement(node);
            }
          }
          else if (child.isCollection()) {
            ResourceNode node = new ResourceNode(owner, actionId, child, foldersOnly);
            node.parent = this;
            vector.addElement(node);
          }
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      // Marked as loaded even when the listing failed, so such a folder shows as empty until
      // setLoaded(false) is called.
      loaded = true;
      return vector;
    }

    public org.apache.webdav.lib.WebdavResource getResource() {
      return resource;
    }

    public String getFileName() {
      // The escaped path is used, so the name keeps its percent encoding, for example
      // my%20file.txt.
      String path = getResource().getHttpURL().getEscapedPath();
      return path.substring(path.lastIndexOf("/") + 1);
    }

    public String getResourcePath() {
      return resource.getPath();
    }

    //orders resources by name, ignoring case
    class NameComparator implements Comparator {
      /**
       * Both display names are upper-cased before they are compared, so a.txt and A.txt compare as
       * equal.
       */
      public int compare(Object first, Object second) {
        return ((org.apache.webdav.lib.WebdavResource) first).getDisplayName().toUpperCase().compareTo(((org.apache.webdav.lib.WebdavResource) second).getDisplayName().toUpperCase());
      }
    }
  }

  /**
   * Gives the editor access to the files of a WebDAV folder.
   */
  public class WebdavResource implements UrlResource {
    String actionId = null;
    String currentPath = null;
    String basePath = null;
    /**
     * Holds the file read by load, and is null until the first load. While it is set,
     * getInputStream serves from it instead of asking the server.
     */
    ByteArrayOutputStream buffer;
    org.apache.webdav.lib.WebdavResource resource;

    /**
     * basePath is the folder path at creation. Requests for other paths move the resource there
     * for the request and then back to basePath.
     */
    WebdavResource(String actionId, org.apache.webdav.lib.WebdavResource resource) {
      this.actionId = actionId;
      this.resource = resource;
      basePath = resource.getPath();
      currentPath = basePath;
    }

    /**
     * After a load, an empty buffer gives null. Before any load, the current path is fetched
     * directly and the resource is moved back to basePath.
     */
    public InputStream getInputStream() {
      if (buffer != null) {
        if (buffer.size() == 0) {
          return null;
        }
        return new ByteArrayInputStream(buffer.toByteArray());
      }
      try {
        resource.setPath(currentPath);
        InputStream stream = resource.getMethodData();
        resource.setPath(basePath);
        return stream;
      }
      catch (Exception e) {
        return null;
      }
    }

    public String getServerAddress() {
      try {
        String port = resource.getHttpURL().getPort() == 80 ? "-1" : Integer.toString(resource.getHttpURL().getPort());
        String hostAndPort = resource.getHttpURL().getHost() + ":" + port;
        return resource.getHttpURL().getScheme() + "://" + hostAndPort;
      }
      catch (Exception e) {
        // Any failure gives an empty string.
        return "";
      }
    }

    public String getBasePath() {
      if (resource == null) {
        return "";
      }
      return resource.getPath();
    }

    //reads the file at the given path into the buffer
    public void load(String path) {
      try {
        // The path is url-decoded as UTF-8 first, so my%20file.txt is requested as my file.txt.
        // The existing buffer is cleared before reading.
        currentPath = URLDecoder.decode(path, "utf-8");
      }
      catch (UnsupportedEncodingException e) {
        e.printStackTrace();
        currentPath = path;
      }
      if (buffer != null) {
        buffer.reset();
      }
      try {
        resource.setPath(currentPath);
        if (buffer == null) {
          buffer = new ByteArrayOutputStream();
        }
        BufferedInputStream stream = new BufferedInputStream(resource.getMethodData());
        int read;
        // Read byte by byte into the buffer. The resource is moved back to basePath afterwards,
        // and also when the read fails.
        while ((read = stream.read()) != -1) {
          buffer.write(read);
        }
        resource.setPath(basePath);
      }
      catch (Exception e) {
        e.printStackTrace();
        try {
          resource.setPath(basePath);
        }
        catch (Exception e2) {
          e2.printStackTrace();
        }
      }
    }

    /**
     * -1 before any load, otherwise the number of bytes read by the last load.
     */
    public int getSize() {
      if (buffer == null) {
        return -1;
      }
      return buffer.size();
    }

    public Image getImage() {
      if (buffer == null) {
        // Without loaded data, the image of an empty icon is returned.
        return new ImageIcon().getImage();
      }
      return new ImageIcon(buffer.toByteArray()).getImage();
    }

    public void applyToPath(String path) {
      try {
        // Sends a WebDAV DELETE for the path. Failures are only printed.
        resource.deleteMethod(path);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    public void applyToPaths(String source, String target) {
      try {
        // Sends a WebDAV MOVE from source to target. Failures are only printed.
        resource.moveMethod(source, target);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Swing action for one toolbar id. actionPerformed routes the id to the controller, and getValue
   * loads the icon lazily.
   */
  static class ToolbarAction extends AbstractAction {
    String actionId;
    /**
     * Flipped on each run of the WYSIWYG toggle branch in actionPerformed, and passed to the
     * applet.
     */
    private boolean toggled = false;

    //the icons to be shown in the tool bar
    private String[] iconListing;
    private final AppletActionController owner;

    ToolbarAction(AppletActionController owner, String desc, String actionId, String[] params) {
      this.owner = owner;
      this.actionId = actionId;

      // The INFO action takes the editor's logo as its icon right away. All other actions keep
      // their icon parameters for later.
      if (actionId.equals("INFO")) {
        MediaTracker tracker = new MediaTracker(owner.applet);
        putValue(SMALL_ICON, new ImageIcon(ImageUtil.loadImage(tracker, owner.editor.getLogoPath())));
      }
      else {
        if (null != params) {
          iconListing = params;
        }
      }

      // ACTIONID lets listeners read the id from the action.
      putValue("ACTIONID", actionId);

    }

    public Object getValue(String key) {
      Object value = super.getValue(key);

      //lazy loaded
      if (null != iconListing && SMALL_ICON.equals(key)) {
        Image image = null;

        // When no icon is set yet, the localized name is tried first. If that fails, or an icon
        // already exists, the name built from getFlagText(true) is loaded instead. iconListing is
        // then cleared, so loading happens at most once.
        if (null == value && null != (image = owner.loadImage(iconListing[0] + iconListing[1]))) { //tries loading the localized icon
          value = new ImageIcon(image, null);
          putValue(SMALL_ICON, value);
        }
        else {
          image = owner.loadImage(owner.editor.getFlagText(true) + iconListing[1]);
          if (null != image) {
            value = new ImageIcon(image, null);
            putValue(SMALL_ICON, value);
          }
        }
        iconListing = null;
      }//lazy loaded of icon ends here
      else if (key.equals("THESAURUSSUGGESTION")){
        // Requesting THESAURUSSUGGESTION computes the synonym groups for the current selection on
        // every call.
        value = (Object)owner.getSynonymGroups();
      }
      return value;
    }

    public void putValue(String key, Object newValue) {

      super.putValue(key, newValue);

      // Setting an icon by hand cancels the lazy loading.
      if (null != iconListing && SMALL_ICON.equals(key)) {
        iconListing = null;
      }

    }

    /**
     * Each branch maps an actionId to a controller call. COLOR and HIGHLIGHTTEXT store the chosen
     * colour Hashtable under EOPDATA, or null when the chooser was dismissed.
     */
    public void actionPerformed(ActionEvent e) {

      if (actionId.equals("INSERTTABLEWIZARD")) {
        owner.showTooltip(e);
      }
      else if (actionId.equals("STANDALONE")) {
        boolean enable = !owner.actionHandler.isActionChecked("STANDALONE");
        owner.applyStandaloneMode(enable);
      }
      else if (actionId.equals("COLOR")) {
        putValue("EOPDATA", owner.pickColor(e));
      }
      else if (actionId.equals("ADVANCEDORDEREDLIST")) {
        owner.handleListAction(e, "order");
      }
      else if (actionId.equals("ADVANCEDUNORDEREDLIST")) {
        owner.handleListAction(e, "UnOrder");
      }
      else if (actionId.equals("ADVANCEDREDO")) {
        // The history is stored in the controller field before the list popup shows it.
        owner.advancedHistory = owner.editor.getRedoEntries();
        owner.showAdvancedRedo(e, owner.advancedHistory);
      }
      else if (actionId.equals("ADVANCEDUNDO")) {
        owner.advancedHistory = owner.editor.getUndoEntries();
        owner.showAdvancedUndo(e, owner.advancedHistory);
      }
      else if (actionId.equals("SAVE")) {
        owner.applet.postDocumentToServer();
      }
      else if ( (actionId.equals("UPLOADDOCUMENTIMAGES")) ||
               (actionId.equals("UPLOADIMAGES")) ||
               (actionId.equals("UPLOADOBJECTS")) ||
               (actionId.equals("UPLOADOBJECTSANDIMAGES")) ||
               (actionId.equals("UPLOADALL")) ||
               (actionId.equals("UPLOADDOCUMENT"))) {
        // The table's onuploadfinished entry, if there is one, is passed on as the callback name.
        // The applet runs the upload asynchronously.
        if (owner.editor.getTable(actionId) != null){
          owner.applet.uploadToRepositoryAsync(actionId, (String)owner.editor.getTable(actionId).get("onuploadfinished")); //perform the uploading asynchronously
        }
        else{
          owner.applet.uploadToRepositoryAsync(actionId, null);
        }
      }
      else if (actionId.equals("INFO")) {
        owner.showAboutDialog();
      }
      else if ( (actionId.equals(""))) {
        toggled = !toggled;

        // The editor's visible flag is raised around the applet call and lowered again afterwards.
        owner.editor.setVisibleFlag(true);

        owner.applet.showWYSIWYGAreaOnly(new Boolean(toggled));

        owner.editor.setVisibleFlag(false);

      }
      else if (actionId.equals("HIGHLIGHTTEXT")) {

        putValue("EOPDATA", owner.pickColorAt(e));
      }
      else if (actionId.equals("HELP")) {

        try {
          String target = "";
          // Without a configured location, the path is eophelp/lang/index.html under the code
          // base. The editor language is kept only when it matches one of the listed values, and
          // is replaced otherwise.
          if (owner.getHelpLocation() == null || owner.getHelpLocation().length() == 0) {

            String lang = owner.editor.getLanguage();
            if (lang != null && (lang.equals("") || lang.equals("") ||
                                 lang.equals("") || lang.equals(
                "")) )
              lang = owner.editor.getLanguage();
            else
              lang = "";
            String location = "eophelp/" + lang + "/index.html";

            target = location;
          }
          else {
            target = owner.getHelpLocation();
          }
          // The target _blank asks the browser to open the page in a new window.
          owner.applet.getAppletContext().showDocument(UrlUtil.
              toProxyUrl(new URL(owner.applet.getCodeBase(), target)), "_blank");
        }
        catch (Exception ep) {
          ep.printStackTrace();
        }

      }
      else if (actionId.equals("THESAURUS")) {
        owner.showThesaurusDialog(e);
      }
    }
  }


}
