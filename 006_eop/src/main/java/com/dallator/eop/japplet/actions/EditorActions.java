/*
 * Connects the editor's toolbar and menu events to work that needs the surrounding applet. It
 * dispatches commands, uploads images, embedded objects and the whole document either to a WebDAV
 * server or to a multipart upload script, builds browsable WebDAV folder trees for the file
 * pickers, and runs license activation against a remote service. Events enter through handleEvent,
 * which extracts the action data from a combo box or menu item and hands it to dispatchAction. For
 * actions that browse a server, dispatchAction first opens a connection through
 * getWebdavConnection and attaches a WebdavNode tree before forwarding to the ActionHandler. Open
 * connections are cached per configured URL and their DialogHost wrappers per action ID, so later
 * uploads and dialogs reuse them. The editor and applet given to the two-argument constructor must
 * be in place before nearly every method runs, and release clears them.
 */
package com.dallator.eop.japplet.actions;

import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.ActionHandler;
import com.dallator.eop.bean.security.CredentialCipher;
import com.dallator.eop.bean.tree.BrowsableNode;
import com.dallator.eop.editor.DialogHost;
import com.dallator.eop.editor.document.DocumentItem;
import com.dallator.eop.editor.document.node.ElementNode;
import com.dallator.eop.editor.util.IconLoader;
import com.dallator.eop.editor.util.ImageUtils;
import com.dallator.eop.editor.util.StreamUtils;
import com.dallator.eop.japplet.SwingEditorApplet;
import com.dallator.eop.japplet.actions2.ActionSource;
import com.dallator.eop.japplet.about.AboutDialog;
import com.dallator.eop.japplet.about.ChoicePicker;
import com.dallator.eop.japplet.about.ObjectUploader;
import com.dallator.eop.japplet.about.TableSizePopup;
import com.dallator.eop.japplet.about.UploadLocationDialog;
import com.dallator.eop.japplet.config.LicenseClient;
import com.dallator.eop.japplet.config.LicenseParser;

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
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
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

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.commons.httpclient.HttpException;

/**
 * Holds the per-editor state shared by the upload, browsing and licensing paths: the connection
 * caches, the cached owner frame, the last undo or redo list and the most recent activation error.
 */
public class EditorActions {

	/**
	 * Source of action parameters, language strings, settings and document items for every method
	 * here; it is null after release.
	 */
	EditorBean editor = null;
	public boolean pending = false;
	SwingEditorApplet applet = null;
	ActionHandler actionHandler = null;
	/**
	 * Toolbar that supplies popup item lists and serves as the anchor for popups; it must be set
	 * through setPanel before any popup, table wizard or color action runs.
	 */
	com.dallator.eop.japplet.actions2.FormatToolBar panel;
    /**
     * Holds the undo or redo list most recently fetched by a ToolbarAction, replaced on each
     * ADVANCEDUNDO or ADVANCEDREDO click.
     */
    Vector history = new Vector();
    /**
     * Cached owner frame for dialogs; getOwnerFrame rebuilds it when it is null or no longer
     * showing, and applyStandAloneMode clears it.
     */
    Frame frame;
    boolean busy = false;
    String actionName = null;
    Hashtable items = new Hashtable();
    /**
     * Library connections keyed by the configured "url" parameter string, so every action
     * configured with the same URL shares one connection.
     */
    Hashtable connections = new Hashtable();
    /**
     * Inner WebdavResource wrappers keyed by action ID, filled by getWebdavConnection alongside
     * editor.attachDialog.
     */
    Hashtable resources = new Hashtable();
    private LicenseParser licenser;
    private LicenseClient licenseClient;
    /**
     * Set together with errorDetail whenever activation fails, and passed to editor.setKeyNames as
     * a two-element array.
     */
    private String errorMessage;
    private String errorDetail;
    /**
     * Semicolon-separated name=value list; when it is non-empty, getWebdavConnection builds
     * session cookies from it instead of asking for a user name and password.
     */
    private String webdavParams = null;

    /**
     * Reset at the start of uploadFiles and uploadDocument and set when the user dismisses the
     * path dialog or declines an overwrite, so callers can tell a cancel from a failure when both
     * return null.
     */
    private boolean uploadCancelled = false;

	/**
	 * Return codes of checkLicense; the values are compared as plain ints.
	 */
	public static int STATUS_OK = 1;
	public static int STATUS_SEAT_TAKEN = 17;
	public static int STATUS_INVALID = 16;

	/**
	 * Takes the action handler from the host once, so a handler the host replaces later is not
	 * seen here.
	 */
	public EditorActions(EditorBean host, SwingEditorApplet app) {
		editor = host;
		applet = app;
		actionHandler = editor.getActionHandler();
	}

	/**
	 * Leaves editor, applet and actionHandler null, and nearly every other method dereferences
	 * them.
	 */
	public EditorActions() {
	}

    public void setWebdavParams(String params){
    	webdavParams = params;
    }

	public void setPanel(com.dallator.eop.japplet.actions2.FormatToolBar formatbar) {
		panel = formatbar;
	}

	public ActionHandler getActionHandler() {
		return actionHandler;
	}

    public boolean isUploadCancelled() {
        return uploadCancelled;
    }

	// cookie strings of the open WebDAV connections for images, documents and objects
	public String[] getUploadFileLists(){
		// One slot per entry of actions below, in the same order; a slot stays null when that
		// action has no parameters, no cached connection for its URL, or no cookies.
		String[] jsCookies = new String[]{null, null, null};
		org.apache.webdav.lib.WebdavResource wcon = null;
		String actions[] = new String[]{"IMAGE", "UPLOADDOCUMENT", "OBJECT"};
		for(int i = 0; i< actions.length; i++){
			Hashtable params = editor.getParameters(actions[i]);
			if(params != null){
				// Only connections already opened by getWebdavConnection are consulted; no
				// connection is opened here, so an action never used yet yields null.
				wcon = (org.apache.webdav.lib.WebdavResource)connections.get((String)params.get("url"));
				try{
					StringBuffer sb = new StringBuffer();
					if(wcon != null){
						Cookie[] cookies = wcon.retrieveSessionInstance().getState().getCookies();
						for(int j=0;j<cookies.length;j++){
							sb.append(cookies[j].toString() + ";");
						}
						if(sb.length() > 0) {
							// Cutting at the last separator drops the trailing one, so two cookies
							// A and B produce "A;B".
							jsCookies[i] = (sb.substring(0, sb.lastIndexOf(";")));
						}
					}
				}catch(IOException ioex){ioex.printStackTrace();}
			}
		}
		return jsCookies;
	}

	public String getDocumentName() {
		return editor.getDocumentName();
	}

    public Vector getObjectList(boolean forUpload) {
        return editor.getObjectList(forUpload);
    }

	public String getDocumentSource() {
		return editor.getDocumentSource();
	}

	public Vector getEditorItems() {
		return editor.getEditorItems();
	}

	public Vector getToolbarItems(boolean forUpload) {
		return editor.getItemList(forUpload);
	}

	public SwingEditorApplet getApplet() {
		return applet;
	}

	private void showUndoPopup(AWTEvent e, Vector items) {
		new ChoicePicker(editor, panel.getToolBar(), e, editor.getLangBase(), items, true);
	}

	private void showRedoPopup(AWTEvent e, Vector items) {
		new ChoicePicker(editor, panel.getToolBar(), e, editor.getLangBase(), items, false);
	}

	/**
	 * Collects the uploadable items for the action, checks the WebDAV connection unless the upload
	 * is anonymous, lets the user confirm target paths in ObjectUploader, then uploads each
	 * distinct source once and rewrites every reference to it. It returns one row per path-map
	 * entry with five columns: source file name, target file name, full target path or remote URL,
	 * status, and "image" or "object". It returns null when the action is unconfigured, nothing is
	 * uploadable, or the connection is unavailable, and also null after a cancel, with
	 * uploadCancelled set.
	 */
	public String[][] uploadFiles(String actionID) {
		uploadCancelled = false;
		if(editor.getParameters(actionID) != null) {
			// Starts empty, so an action ID other than the four handled below leaves nothing to
			// upload and the method returns null at the size check.
			Vector docItems = new Vector(); // document items that can be uploaded

			// Change tracking is on only while the editor is queried or rewritten and is switched
			// off before each dialog and early return.
			editor.setTrackChanges(true);

			if(actionID.equals("UPLOADIMAGES")) {
				docItems = editor.getToolbarItems(actionID);
			} else if(actionID.equals("UPLOADOBJECTS")) {
				docItems = editor.getPluginItems(actionID);
			} else if(actionID.equals("UPLOADOBJECTSANDIMAGES") || actionID.equals("UPLOADALL")) {
				Vector images = editor.getToolbarItems(actionID);
				docItems = editor.getPluginItems(actionID);
				// Plugin items come first and images are appended, so objects precede images in
				// the list shown to the user.
				docItems.addAll(images);
			}

			if(docItems.size() == 0) {
				editor.setTrackChanges(false);
				return null;
			}

			// Anonymous means the parameters have no "username" key at all; then no WebDAV
			// connection is opened and each file goes through uploadMultipart instead.
			boolean anonymous = (editor.getParameters(actionID).get("username") == null);

			org.apache.webdav.lib.WebdavResource wcon = null;
			if(!anonymous) {
				wcon = getWebdavConnection(actionID);
				if(wcon != null) {
					try {
						// Listing the children serves as a reachability probe: any exception here
						// is reported as an unavailable connection and ends the upload.
						wcon.getChildResources();
					} catch(Exception e) {
						e.printStackTrace();

						editor.setTrackChanges(false);
						JOptionPane.showMessageDialog(applet, editor.getLangBase().getString("WEBDAV_CONN_UNAVAIL"), editor.getLangBase().getString("WEBDAV_CONN_UNAVAIL_TTL"),
								JOptionPane.ERROR_MESSAGE);
						return null;
					}
				}
			}
			// A 404 left by the probe also counts as unavailable, as does a connection that could
			// not be opened at all.
			if(!anonymous && ((wcon == null) || (wcon.getStatusCode() == 404))) {
				editor.setTrackChanges(false);

				JOptionPane.showMessageDialog(applet, editor.getLangBase().getString("WEBDAV_CONN_UNAVAIL"), editor.getLangBase().getString("WEBDAV_CONN_UNAVAIL_TTL"),
						JOptionPane.ERROR_MESSAGE);
				return null;
			}

			editor.setTrackChanges(false);

			// items sharing a URL are uploaded once; all of them get the new reference
			Vector foundItems = new Vector();
			// Maps each source URL to every item using it, while foundItems keeps only the first
			// item per URL; three images sharing a.gif give one entry in foundItems and a
			// three-item vector here, so the file is shown and uploaded once and all three
			// references are rewritten.
			Hashtable itemsWithSameURLs = new Hashtable();
			//prepopulate todo list
			for(int j = 0; j < docItems.size(); j++) {
				if(!itemsWithSameURLs.containsKey(((DocumentItem) docItems.elementAt(j)).getUrl())) {
					foundItems.addElement(docItems.elementAt(j));
					Vector v = new Vector();
					v.addElement(docItems.elementAt(j));
					itemsWithSameURLs.put(((DocumentItem) docItems.elementAt(j)).getUrl(), v);
				} else {
					Vector v = (Vector) itemsWithSameURLs.get(((DocumentItem) docItems.elementAt(j)).getUrl());
					v.addElement(docItems.elementAt(j));
				}
			}
			ObjectUploader ou = new ObjectUploader(foundItems, actionID, this, editor, getOwnerFrame(), wcon, anonymous);

			String[][] locations = null;
			boolean success = true;
			// The upload proceeds when isConfirmed returns false; a true result takes the else
			// branch and is recorded as a cancel.
			if(!ou.isConfirmed()) {
				String msg = editor.getLangBase().getString("UPLOADOBJDLG_UPLOADOBJSTATUS")+": \n\n";
				Vector uploadedTo = new Vector();
				// Maps each chosen DocumentItem to its relative target path; Hashtable enumeration
				// order is unspecified, so row order does not follow document order.
				Hashtable pathMap = ou.buildPathMap();
				String filePath = "";
				if(!anonymous) {
					// Webdav
					if(wcon != null) {

						// An empty map returns null with change tracking already off, since it was
						// switched off before the dialog.
						if(pathMap.size() == 0) {
							//no uploading to do
							return null;
						}
						int colCount = 5;
						locations = new String[pathMap.size()][colCount];
						editor.setTrackChanges(true);

						DocumentItem di;
						int rcount = 0;
						Enumeration e = pathMap.keys();

						while(e.hasMoreElements()) {
							di = (DocumentItem) e.nextElement();
							filePath = (String) pathMap.get(di);
							try {
								int intStatusCode = 0;

								// The target is the connection's collection path with a slash
								// ensured, plus the relative path: "/files" and "pics/a.gif" give
								// "/files/pics/a.gif".
								String testUrl = wcon.getPath();
								if(!testUrl.endsWith("/"))
									testUrl += "/";
								filePath = testUrl + filePath;
								// uploadedTo keeps the same target path from being put twice
								// within one run.
								if(!uploadedTo.contains(filePath)) {
									System.out.println("Uploading " + filePath);
									wcon.putMethod(filePath, di.getUrl());

									intStatusCode = wcon.getStatusCode();
									uploadedTo.add(filePath);
									System.out.println("Upload status result: " + wcon.getStatusMessage());

									String itemURL = di.getLocation();
									// Only the text after the last slash is kept;
									// "file:/C:/img/a.gif" gives "a.gif", and a string without a
									// slash is kept whole because lastIndexOf returns -1.
									locations[rcount][0]=itemURL.substring( itemURL.lastIndexOf("/")+1, itemURL.length());
									locations[rcount][1]=filePath.substring( filePath.lastIndexOf("/")+1, filePath.length());
									locations[rcount][2]=filePath;
									locations[rcount][3]=new Integer(intStatusCode).toString();
									// Type 1 is labelled an image and every other type an object,
									// matching how references are rewritten below.
									if(di.getType() == 1){
										locations[rcount][4]="image";
									}
									else{
										locations[rcount][4]="object";
									}
								}

								// Only 2xx status codes count as success; anything else adds a
								// failure line and marks the batch unsuccessful.
								if((intStatusCode >= 200) && (intStatusCode < 300)) {
									// make sure we can resolve the destination for the document
									String location = wcon.getHttpURL().toString();
									URL locationURL = new URL(location);
									String curURL = locationURL.getProtocol() + "://" + locationURL.getHost();

									String hostURL = (locationURL.getPort() == -1) ? curURL : (curURL + ":" + locationURL.getPort());
									String newURL = hostURL + filePath;

									// get all references and update them
									String baseURL = (String) (editor.getParameters(actionID).get("baseurl"));

									// With a non-empty "baseurl" the normalized base and the
									// absolute URL are passed to EditorBean.resolveUrl, and its
									// result becomes the written reference; without one the
									// absolute URL is written.
									if((baseURL != null) && (!baseURL.equals(""))) {
										URI baseURI = new URI(baseURL);
										baseURI = baseURI.normalize();
										newURL = EditorBean.resolveUrl(baseURI.toURL(), new URL(newURL));
									}

									 Enumeration en = ((Vector) itemsWithSameURLs.get(di.getUrl())).elements();
									  while(en.hasMoreElements()) {
									   DocumentItem child = (DocumentItem) en.nextElement();
									   // Images get their src attribute replaced and their item
									   // URL set to the absolute address, not the resolved one, so
									   // later uploads see the server copy as the source.
									   if(child.getType() == 1) {
										((ElementNode) child.getElement()).getAttributes().setAttribute(
												"src", newURL);
									 	child.setUrl(new URL(hostURL + filePath));
										}
										else if(child.getType() == 2) {
											// For objects the codebase attribute is emptied when
											// present, so under HTML rules the new data value is
											// not read relative to the old codebase; the item is
											// then refreshed to reload it.
											if(((ElementNode) child.getElement()).getAttributes().getAttribute("codebase") != null)
												 ((ElementNode) child.getElement()).getAttributes().setAttribute("codebase", "");

										 ((ElementNode) child.getElement()).getAttributes().setAttribute("data",newURL);

										 child.refresh();
										}
									  }
									 msg += editor.getLangBase().getString("UPLOADOBJDLG_UPLOADING")+" " + filePath + "\n" + editor.getLangBase().getString("UPLOADOBJ_SUCCESS")+": " + wcon.getStatusMessage() + "\n";
								} else {
									success = false;
									msg += editor.getLangBase().getString("UPLOADOBJDLG_UPLOADING")+" " + filePath + "\n" + editor.getLangBase().getString("UPLOADOBJ_FAILED")+": " + wcon.getStatusMessage() + "\n";
								}
							} catch(Exception ex) {
								success = false;
								ex.printStackTrace();
								System.out.println("Upload status result: " + ex);
								msg += editor.getLangBase().getString("UPLOADOBJDLG_UPLOADING")+" " + filePath + "\n" + editor.getLangBase().getString("UPLOADOBJ_FAILED")+": " + ex.getMessage() + "\n";
							}
							// Advances for every map entry, including skipped ones, so each entry
							// owns the row at its position.
							rcount++;
						}
						editor.setTrackChanges(false);
					}
				} else {
					//multipart upload, for anonymous users
					editor.setTrackChanges(true);
					Enumeration e = pathMap.keys();
					DocumentItem di;

					locations = new String[pathMap.size()][5];
					int rcount = 0;
					while(e.hasMoreElements()) {
						di = (DocumentItem) e.nextElement();

						// Anonymous uploads skip by source URL rather than by target path, so two
						// items with the same source are sent once even if mapped to different
						// paths.
						if(!uploadedTo.contains(di.getUrl())) {
							filePath = (String) pathMap.get(di);

							String uploaded = uploadMultipart(actionID, di.getLocation(), filePath);
							uploadedTo.add(di.getUrl());

							String itemURL = di.getLocation();
							locations[rcount][0]=itemURL.substring( itemURL.lastIndexOf("/")+1, itemURL.length());
							locations[rcount][1]=filePath.substring( filePath.lastIndexOf("/")+1, filePath.length());
							if(uploaded == null || uploaded.indexOf("OK") == -1) {
								locations[rcount][2]="";
								locations[rcount][3]="Failed";
								success = false;
								msg += "Uploading " + filePath + "\n" + editor.getLangBase().getString("UPLOADOBJ_FAILED")+"\n";
							} else {//lookup success url
								locations[rcount][2]="";
								try {
									int index1 = uploaded.indexOf("|")+1;
									int index2 = uploaded.indexOf("|",index1);

									String remoteURL = (uploaded.substring(index1, index2));
									String source = remoteURL;
									locations[rcount][2]=source;

									String baseURL = (String) (editor.getParameters(actionID).get("baseurl"));

									if((baseURL != null) && (!baseURL.equals(""))) {
										// The remote URL resolved against the base becomes the src
										// value, while the item URL keeps the unresolved remote
										// address.
										source = EditorBean.resolveUrl(new URL(baseURL), new URL(source));
									}

									Enumeration en = ((Vector) itemsWithSameURLs.get(di.getUrl())).elements();
									while(en.hasMoreElements()) {
										DocumentItem child = (DocumentItem) en.nextElement();
										((ElementNode) child.getElement()).getAttributes().setAttribute("src", source);
										child.setUrl(new URL(remoteURL));
									}
									locations[rcount][3]="OK";
									msg += "Uploading " + filePath + "\n" + editor.getLangBase().getString("UPLOADOBJ_SUCCESS")+"\n";
								} catch(Exception ex){
									ex.printStackTrace();
									locations[rcount][3]="Failed";
									success = false;
									msg += "Uploading " + filePath + "\n" + editor.getLangBase().getString("UPLOADOBJ_FAILED")+"\n";
								}
							}
							if(di.getType() == 1){
								locations[rcount][4]="image";
							}
							else{
								locations[rcount][4]="object";
							}
						}
						rcount++;
					}
					editor.setTrackChanges(false);
				}
				// The scrollable report appears only when at least one upload failed; a fully
				// successful batch shows nothing.
				if(!success) {
					JTextArea info = new JTextArea(msg);
					info.setEditable(false);
					JScrollPane infoPane = new JScrollPane(info);
					infoPane.setPreferredSize(new Dimension(450, 150));
					JOptionPane.showMessageDialog(applet, infoPane, editor.getLangBase().getString("UPLOADOBJ_STATUS_TTL"), JOptionPane.INFORMATION_MESSAGE);
				}
			} else {
                // Cancelled
                uploadCancelled = true;
            }
			// Still null when the user cancelled, since no table was built.
			return locations;
		}
		return null;
	}

	/**
	 * Uploads the serialized document to a WebDAV path the user picks in UploadLocationDialog and
	 * asks before overwriting an existing resource. It returns a single row of "", "", target
	 * path, status code and "document", or null when the action is unconfigured, the content
	 * exceeds "maxsize", the connection is unavailable, or the user cancels or declines the
	 * overwrite.
	 */
	public String[][] uploadDocument(String actionID) {
		uploadCancelled = false;
		Hashtable locationTree = editor.getParameters(actionID);

		if(locationTree == null) {
			return null;
		}

		String content = editor.getDocumentContent();
		int maxsize = -1;
		// Size is counted in characters, not encoded bytes; an unparsable "maxsize" stays -1,
		// meaning no limit. For example, maxsize "1000" and 1200 characters return null without
		// any message.
		int filesize = content.toCharArray().length;
		if(locationTree.get("maxsize") != null){
			try {
				maxsize = new Integer((String) locationTree.get("maxsize")).intValue();
			} catch(NumberFormatException e){}

			if(maxsize != -1 && filesize > maxsize){
				return null;
			}
		}

		editor.setTrackChanges(true);

		// The connection always comes from the UPLOADDOCUMENT configuration, while the size limit
		// and default URL are read from actionID's parameters.
		org.apache.webdav.lib.WebdavResource wcon = getWebdavConnection("UPLOADDOCUMENT");
		// if we could establish a connection, continue
		if(wcon != null) {
			try {
				// will throw an exception if connection is not available
				wcon.getChildResources();
			} catch(Exception e) {
				e.printStackTrace();
				editor.setTrackChanges(false);
				JOptionPane.showMessageDialog(applet, editor.getLangBase().getString("WEBDAV_CONN_UNAVAIL"), editor.getLangBase().getString("WEBDAV_CONN_UNAVAIL_TTL"), JOptionPane.ERROR_MESSAGE);
				return null;
			}
		}

		if((wcon == null) || (wcon.getStatusCode() == 404)) {
			editor.setTrackChanges(false);
			JOptionPane.showMessageDialog(applet, editor.getLangBase().getString("WEBDAV_CONN_UNAVAIL"), editor.getLangBase().getString("WEBDAV_CONN_UNAVAIL_TTL"), JOptionPane.ERROR_MESSAGE);
		} else {
			String title = editor.getLangBase().getString("UPLOADDOCUMENT");

			// create the tree structure
			String locationFromUser = null;
			// Root of the browse tree, listing files as well as folders because foldersOnly is
			// false.
			WebdavNode rootNode = new WebdavNode("UPLOADDOCUMENT", wcon, false);
			editor.setTrackChanges(false);

			// prompt for the upload location
			UploadLocationDialog uld = new UploadLocationDialog(actionID, this, false, (String) locationTree.get("url"), rootNode, editor.getLangBase(), getOwnerFrame(), title, true);

			locationFromUser = uld.getSelectedLocation();

			String locations[][] = null;
			// A null or empty location means the dialog was dismissed and is recorded as a cancel.
			if((locationFromUser != null) && (locationFromUser.length() > 0)) {
				if(wcon != null) {
					boolean continueUpload = true;
					// Only an explicit Yes continues; No, Cancel and closing the dialog all count
					// as a cancel.
					if(resourceExists("UPLOADDOCUMENT", locationFromUser)) {
						String fileNameOnly = locationFromUser.substring(locationFromUser.lastIndexOf("/") + 1, locationFromUser.length());
						int result = -1;
						result = JOptionPane.showConfirmDialog(applet, editor.getLangBase().getString("OVERWRITE_FILE_MSG1")+" " + fileNameOnly + " "+editor.getLangBase().getString("OVERWRITE_FILE_MSG2"), editor.getLangBase().getString("OVERWRITE_FILE_TTL"), JOptionPane.YES_NO_CANCEL_OPTION);
						if(result != JOptionPane.YES_OPTION) {
							continueUpload = false;
						}
					}
					if(continueUpload) {
						editor.setTrackChanges(true);

						int rcount = 0;
						locations = new String[1][5];
						try {
							int intStatusCode = 0;
							// The document text is sent as the request body to the chosen path.
							wcon.putMethod(locationFromUser, content);
							intStatusCode = wcon.getStatusCode();
							locations[rcount][0]="";
							locations[rcount][1]="";
							locations[rcount][2]=locationFromUser;
							locations[rcount][3]=new Integer(intStatusCode).toString();
							locations[rcount][4]="document";

							System.out.println("Upload status result: " + wcon.getStatusMessage());
							// A status outside the accepted range shows a failure message, but the
							// row with its status code is still returned.
							if((intStatusCode < 200) || (intStatusCode > 300)) {
								JOptionPane.showMessageDialog(applet, editor.getLangBase().getString("UPLOADDOCUMENT_STATUS_FAILED"), editor.getLangBase().getString("UPLOADDOCUMENT_STATUS_TTL"), JOptionPane.INFORMATION_MESSAGE);
							}
						} catch(Exception ex) {
							ex.printStackTrace();
							System.out.println("Upload status result: " + ex);
							JOptionPane.showMessageDialog(applet, editor.getLangBase().getString("UPLOADDOCUMENT_STATUS_FAILED"), editor.getLangBase().getString("UPLOADDOCUMENT_STATUS_TTL"), JOptionPane.INFORMATION_MESSAGE);
						}
						editor.setTrackChanges(false);
					} else {
                        // don't overwrite
                        uploadCancelled = true;
                    }
				}
			} else {
                // Upload cancelled
                uploadCancelled = true;
            }
			return locations;
		}
		return null;
	}

	/**
	 * Opens a fresh connection to the location, resolved against the applet code base, with the
	 * action's stored credentials, asks whether the resource exists, and closes it. It returns
	 * false when the action is unconfigured and true on any exception, so uploadDocument then asks
	 * before overwriting.
	 */
	public boolean resourceExists(String actionId, String locationFromUser) {
		try{
			HttpURL wca = new HttpURL(new URL(applet.getCodeBase(), locationFromUser).toString());
			Hashtable locationTree = editor.getParameters(actionId);

			if(locationTree == null) {
				return false;
			}

			wca.setUserinfo(
					(String) locationTree.get("username"),
					(String) locationTree.get("userpassword")
				 );

			org.apache.webdav.lib.WebdavResource wcon = new org.apache.webdav.lib.WebdavResource(wca);
			boolean resourceExists = wcon.exists();
			wcon.close();
			wca = null;
			return resourceExists;
		}
		catch(Exception e){
			e.printStackTrace();
			return true;
		}
	}

	/**
	 * Posts one file as the multipart form field "uploadfile" to the action's "url" resolved
	 * against the code base, sending the editor cookie when one is set. It returns the reply body,
	 * decoded with the platform charset, or null when the URL cannot be built or any step throws.
	 */
	private String uploadMultipart(String action, String originalLocation, String uploadPath) {
		String response = null;
		URL connectionURL = null;

		try {
			String urlID = (String) (editor.getParameters(action).get("url"));
			connectionURL = new URL(applet.getCodeBase(), urlID);
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}

		DataOutputStream dos = null;
		try {
			// connect to repository script here
			URLConnection urlc = connectionURL.openConnection();
			// setUseCaches is set again to false below, and that last value is the one in effect
			// for the request.
			urlc.setDefaultUseCaches(true);
			urlc.setUseCaches(true);

			if(editor.getCookie() != null) {
				urlc.setRequestProperty("Cookie", editor.getCookie());
			}
			urlc.setDoInput(true);
			urlc.setDoOutput(true);
			urlc.setUseCaches(false);

			// Each part opens with "--" plus this boundary and the body closes with the boundary
			// followed by "--", as multipart/form-data requires.
			String boundary = "--1234567890";

			urlc.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			// build up request
			dos = new DataOutputStream(urlc.getOutputStream());

			// build up param string
			StringBuffer bfm = new StringBuffer();

			// line breaks and quotes would break out of the part header
			String headerFileName = uploadPath.replace("\r", "").replace("\n", "").replace("\"", "%22");

			// file parameter
			bfm.append("--" + boundary + "\r\n");
			bfm.append("Content-Disposition: form-data; name=\"uploadfile\"; filename=\"" + headerFileName + "\"\r\n");
			bfm.append("Content-Type:application/octet-stream\r\n");
			bfm.append("\r\n");

			dos.write(bfm.toString().getBytes());

			// get file
			URL fileURL = new URL(originalLocation);

			// build up destination connection
			InputStream fi = null;
			URLConnection piu = null;
			int bytesFound = 0;

			try {
				piu = fileURL.openConnection();
				piu.setDefaultUseCaches(true);
				piu.setUseCaches(true);

				if(piu instanceof HttpURLConnection) {
					((HttpURLConnection) piu).setRequestMethod("GET");
				}
				fi = piu.getInputStream();
			} catch(Exception e) {}

			// write out file
			byte[] b = new byte[1024];
			byte[] c = null;
			int read = 0;
			BufferedInputStream bis = new BufferedInputStream(fi);

			try {
				while((read = bis.read(b)) != -1) {
					// Copies exactly the bytes read into a right-sized array, so a short final
					// read writes no stale bytes.
					c = new byte[read];
					System.arraycopy(b, 0, c, 0, read);
					dos.write(c);
				}
			} finally {
				bis.close();
			}

			// clean up request
			bfm = new StringBuffer();
			// The closing delimiter follows the file bytes on a new line, ending the only part.
			bfm.append("\r\n--" + boundary + "--\r\n");

			dos.write(bfm.toString().getBytes());
			dos.flush();
			dos.close();

			// The whole reply is read into memory before it is converted, so callers can search it
			// for the status marker.
			BufferedInputStream bis2 = new BufferedInputStream(urlc.getInputStream());
			byte[] dummy;
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			int count;

			while(true) {
				dummy = new byte[4096];
				if((count = bis2.read(dummy)) == -1) {
					break;
				}
				reply.write(dummy, 0, count);
			}
			bis2.close();
			response = new String(reply.toByteArray());
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(dos != null) {
				try {
					dos.close();
				} catch(IOException ex) {}
			}
		}
		return response;
	}

	/**
	 * Thin entry point for listeners; the event's source must implement ActionSource.
	 */
	public void handleAction(ActionEvent e) {
		handleEvent((AWTEvent) e);
	}

	/**
	 * Derives the action data from the event source before dispatching. FONTSIZE and FONTTYPE use
	 * the selected text; PARAGRAPHSTYLE maps the localized name to an internal key; STYLESHEET
	 * uses the name, or null for the entry labelled by "NFZ"; ADVANCEDSTYLESHEET combines both. An
	 * empty action ID means the combo entry is a Hashtable carrying "actionid" and "localeid".
	 * Menu items supply their label text in place of the combo selection.
	 */
	public void handleEvent(AWTEvent e) {
		String actionID = ((ActionSource) e.getSource()).getActionId();
		String actionData = null;

		Object source = e.getSource();
		if(actionID.equals("FONTSIZE") || actionID.equals("FONTTYPE")) {
			if(source instanceof com.dallator.eop.japplet.actions2.FormatToolBar.ToolBarComboBox) {
				actionData = (String) ((com.dallator.eop.japplet.actions2.FormatToolBar.ToolBarComboBox)source).getSelectedItem();
			} else {
				actionData = ((JMenuItem)source).getText();
			}
		} else if(actionID.equals("PARAGRAPHSTYLE")) {
			String pStyle = null;
			if(source instanceof com.dallator.eop.japplet.actions2.FormatToolBar.ToolBarComboBox) {
				if((((com.dallator.eop.japplet.actions2.FormatToolBar.ToolBarComboBox)source).getSelectedItem() instanceof String)){
					pStyle = (String) ((com.dallator.eop.japplet.actions2.FormatToolBar.ToolBarComboBox)source).getSelectedItem();
				}
				else{
					// Combo entries may be Object arrays whose first element is the label, so both
					// shapes are accepted.
					pStyle = ((Object[])((com.dallator.eop.japplet.actions2.FormatToolBar.ToolBarComboBox)source).getSelectedItem())[0].toString();
				}
			} else {
				pStyle = ((JMenuItem)source).getText();
			}
			actionData = mapParagraphStyle(pStyle);
		} else if(actionID.equals("STYLESHEET")) {
			if(source instanceof com.dallator.eop.japplet.actions2.FormatToolBar.ToolBarComboBox) {
				if((((com.dallator.eop.japplet.actions2.FormatToolBar.ToolBarComboBox)source).getSelectedItem() instanceof String)){
					actionData = (String) ((com.dallator.eop.japplet.actions2.FormatToolBar.ToolBarComboBox)source).getSelectedItem();
				}
				else{
					actionData = ((Object[])((com.dallator.eop.japplet.actions2.FormatToolBar.ToolBarComboBox)source).getSelectedItem())[0].toString();
				}
			} else {
				actionData = ((JMenuItem)source).getText();
			}
			if(actionData != null && actionData.equals(editor.getLangBase().getString("NFZ"))) {
				actionData = null;
			}
		} else if(actionID.equals("ADVANCEDSTYLESHEET")) {
			if(source instanceof com.dallator.eop.japplet.actions2.FormatToolBar.ToolBarComboBox) {
				if((((com.dallator.eop.japplet.actions2.FormatToolBar.ToolBarComboBox)source).getSelectedItem() instanceof String)){
					actionData = (String) ((com.dallator.eop.japplet.actions2.FormatToolBar.ToolBarComboBox)source).getSelectedItem();
				}
				else{
					actionData = ((Object[])((com.dallator.eop.japplet.actions2.FormatToolBar.ToolBarComboBox)source).getSelectedItem())[0].toString();
				}
			} else {
				actionData = ((JMenuItem)source).getText();
			}
			if(actionData != null) {
				actionData = mapParagraphStyle(actionData);
			}
			// Checked after mapping, so a label that mapped to a key is compared as the key.
			if(actionData != null && actionData.equals(editor.getLangBase().getString("NFZ"))) {
				actionData = null;
			}
		} else if(actionID.length() < 1) {
			// The combo entry itself names the real action and its data, which replace the empty
			// ID.
			actionID = ((Hashtable) (((com.dallator.eop.japplet.actions2.FormatToolBar.ToolBarComboBox)source).getSelectedItem())).get("actionid").toString();
			actionData = ((Hashtable) (((com.dallator.eop.japplet.actions2.FormatToolBar.ToolBarComboBox)source).getSelectedItem())).get("localeid").toString();
		}
		dispatchAction(actionID, actionData, e);
	}

	/**
	 * Formatting selections go to dispatchSelection with their data; actions that browse a server
	 * first attach a WebDAV tree when credentials are configured; everything else goes straight to
	 * dispatchCommand. The event must be an ActionEvent, and any exception, including a failed
	 * cast, is only printed.
	 */
	public void dispatchAction(String actionID, String actionData, AWTEvent source) {
			try {
				if(actionID.equals("FONTSIZE") || actionID.equals("FONTTYPE") || actionID.equals("PARAGRAPHSTYLE") || actionID.equals("STYLESHEET") || actionID.equals("ADVANCEDSTYLESHEET")) {
					actionHandler.dispatchSelection(actionID, actionData, (ActionEvent) source);
				} else if(actionID.equals("IMAGE") || actionID.equals("OBJECT") || actionID.equals("LINK") || actionID.equals("LOAD") || actionID.equals("PAGEPROPERTIES")) {
					String locale = actionID;
					// Page properties browse with the IMAGE configuration.
					if(locale.equals("PAGEPROPERTIES")) {
						locale = "IMAGE";
					}
					// Only configurations with a "username" key get a tree, even if it is empty;
					// anonymous ones open the dialog without server browsing.
					if(editor.getParameters(locale) != null && editor.getParameters(locale).get("username") != null) {
						editor.setTrackChanges(true);

						WebdavNode rootNode = null;
						org.apache.webdav.lib.WebdavResource wac = getWebdavConnection(locale);
						// attachTree receives the new root node, or null if its creation threw; on
						// 404 or no connection nothing is attached.
						if(wac != null && wac.getStatusCode() != 404) {
							try {
								rootNode = new WebdavNode(locale, wac, false);
							} catch(Exception e) {
								e.printStackTrace();
							}

							editor.attachTree(locale, rootNode);
						}
						editor.setTrackChanges(false);
					}

					actionHandler.dispatchCommand(actionID, (ActionEvent) source);
		    	} else {
					actionHandler.dispatchCommand(actionID, (ActionEvent) source);
		    	}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

  /**
   * Flips the mode relative to the handler's current STANDALONE state rather than a field kept
   * here.
   */
  public void toggleStandAlone() {
    applyStandAloneMode(!(actionHandler.isActionActive("STANDALONE")));
  }

	/**
	 * Compares the text with the localized labels and returns the internal key H1 to H6, STANDARD,
	 * PRE, DIV or NONE; unmatched text is returned unchanged. If the PH2 label were "Heading 2",
	 * that input would give "H2".
	 */
	String mapParagraphStyle(String paraStyle) {
		if(paraStyle.equals(editor.getLangBase().getString("PH1"))) {
				paraStyle = "H1";
		}
		else if(paraStyle.equals(editor.getLangBase().getString("PH2"))) {
			paraStyle = "H2";
		}
		else if(paraStyle.equals(editor.getLangBase().getString("PH3"))) {
			paraStyle = "H3";
		}
		else if(paraStyle.equals(editor.getLangBase().getString("PH4"))) {
			paraStyle = "H4";
		}
		else if(paraStyle.equals(editor.getLangBase().getString("PH5"))) {
			paraStyle = "H5";
		}
		else if(paraStyle.equals(editor.getLangBase().getString("PH6"))) {
			paraStyle = "H6";
		}
		else if(paraStyle.equals(editor.getLangBase().getString("PSD"))) {
			paraStyle = "STANDARD";
		}
		else if(paraStyle.equals(editor.getLangBase().getString("PRE"))) {
			paraStyle = "PRE";
		}
		else if(paraStyle.equals(editor.getLangBase().getString("DIV"))) {
			paraStyle = "DIV";
		}
		else if(paraStyle.equals(editor.getLangBase().getString("NONE"))) {
			paraStyle = "NONE";
		}
		return paraStyle;
	}

	/**
	 * Maps an action to the suffix of the settings key "webdavcredentials" plus type, so
	 * credentials are shared per kind of resource. The first matching branch wins, so UPLOADALL
	 * yields "document"; unknown actions are returned unchanged.
	 */
	private String getDocumentType(String action) {
		if(action.equals("UPLOADIMAGES") || action.equals("IMAGE")){
			action = "image";
		}
		else if(action.equals("UPLOADDOCUMENT") || action.equals("LINK") || action.equals("LOAD")
				|| action.equals("UPLOADALL")) {
			action = "document";
		}
		else if(action.equals("UPLOADOBJECTSANDIMAGES") || action.equals("UPLOADOBJECTS")|| action.equals("OBJECT")
				|| action.equals("UPLOADALL")) {
			action = "object";
		}
	return action;
	}

	/**
	 * Modal about dialog centered on the owner frame; show blocks until it is closed.
	 */
	void showAboutDialog() {
	  AboutDialog ad = new AboutDialog(applet, this, editor, getOwnerFrame(), editor.getEditorModel(), "Acme WebEditor\u00ae Pro", "2000-2006");
	  ad.centerOnFrame(getOwnerFrame(), ad);
	  ad.setModal(true);
	  ad.show();
	}

	/**
	 * The popup positions itself from the event and attaches to the toolbar, so panel must be set.
	 */
	void showTableWizard(AWTEvent evt) {
		new TableSizePopup(evt, editor.getLangBase(), editor, panel.getToolBar());
	}

	/**
	 * Tries the class path resource "/" plus imgFile first and falls back to a URL relative to the
	 * code base. It then waits on a MediaTracker, so the returned image is fully loaded.
	 */
	public Image loadImage(String imgFile) {
		Image image = null;
		InputStream imageIS = null;
		BufferedInputStream imageBS = null;
		try {
			imageIS = ImageUtils.openStream(getClass().getResource("/" + imgFile), true);
			if(imageIS != null) {
				imageBS = new BufferedInputStream(imageIS);
				image = Toolkit.getDefaultToolkit().createImage(StreamUtils.readBytes(imageBS));
			}
		} catch(Exception e) {
    		e.printStackTrace();
		} finally {
            try {imageIS.close();imageBS.close();}catch(Exception e){}
		}
        if(image == null){
	       	try{
				URL imageURL = new URL(getCodeBase(),imgFile);
	    		// With a cookie the bytes are read by hand so the Cookie header can be sent;
	    		// ImageIcon(URL) offers no way to add request headers.
	    		if (editor.getCookie() != null){
	     			URLConnection conn = imageURL.openConnection();
	    			conn.setDefaultUseCaches(true);conn.setUseCaches(true);
					conn.setRequestProperty ("Cookie", editor.getCookie());
					BufferedInputStream connBS = new BufferedInputStream(conn.getInputStream());
					try {
						image = Toolkit.getDefaultToolkit().createImage(StreamUtils.readBytes(connBS));
					} finally {
						connBS.close();
					}
	       		} else {
					image = new ImageIcon(imageURL).getImage();
				}
			}catch(Exception ex){ex.printStackTrace();}
        }
		// waitForID blocks until loading ends, so icons built from the result already know their
		// size.
		MediaTracker tracker = new MediaTracker(applet);

		tracker.addImage(image, 1);
		try {
			tracker.waitForID(1);
		} catch(InterruptedException ex) {
			ex.printStackTrace();
		}
		return image;
	}


	public void setActionName(String actionname) {
		actionName = actionname;
	}

	public URL getCodeBase() {
		return applet.getCodeBase();
	}

	public Vector getPageResources(boolean forImage) {
		return editor.getPageResources(forImage);
	}

	public com.dallator.eop.editor.core.EditorCore getEditorModel() {
		return editor.getEditorCore();
	}

	public Vector getSelectedItems() {
		return editor.getSelectedItems();
	}


	/**
	 * The applet takes the mode as the string "true" or "false"; the cached frame is dropped so
	 * the next getOwnerFrame looks up the container again.
	 */
	private void applyStandAloneMode(boolean windowMode) {
    	String enableMode = "true";
    	if(!windowMode){
    	       enableMode = "false";
    	}
		applet.setStandAloneMode(enableMode);
    	frame= null;
	}

	/**
	 * Matching ignores case, so the "UnOrder" passed by ToolbarAction selects the unordered list
	 * popup.
	 */
	private void applyListType(AWTEvent e, String type){
		if(type.equalsIgnoreCase("order")){
		    showPopup(e, panel.getPopupItems("ORDEREDLIST"));
		}
		else if(type.equalsIgnoreCase("unOrder")){
			showPopup(e, panel.getPopupItems("UNORDEREDLIST"));
		}
	}

	/**
	 * type is used directly as the toolbar's popup key.
	 */
	public void applyStyle(AWTEvent e, String type){
	    showPopup(e, panel.getPopupItems(type));
	}

	/**
	 * Returns the wrapper registered by getWebdavConnection for this action, or null before a
	 * connection was opened.
	 */
	public WebdavResource getWebdavResource(String actionId){
		return (WebdavResource)resources.get(actionId);
	}

	/**
	 * Returns the cached connection for the action's URL or opens a new one. With webdavParams it
	 * sends cookies instead of credentials; otherwise it loads saved or prompted credentials into
	 * the parameter table and sends them as user info. An HttpException marks a failed login,
	 * after which prompted users may retry. A successful connection is cached by URL, and a
	 * wrapper is registered for the action with both the editor and resources. It returns null
	 * when the action is unconfigured or every attempt failed.
	 */
	private org.apache.webdav.lib.WebdavResource getWebdavConnection(String actionID) {
		org.apache.webdav.lib.WebdavResource wcon = null;
		boolean prompted = false;
		boolean loginFailed = false;
		Hashtable locationTree = null;
		HttpURL wca = null;
		// ask user for username and password, create connection
		locationTree = editor.getParameters(actionID);
		if(locationTree == null) {
			return null;
		}
		String url = (String) locationTree.get("url");

		// reuse an open connection for the same URL
		if(connections.get(url) != null){
			wcon = (org.apache.webdav.lib.WebdavResource)connections.get(url);
			WebdavResource dialog = new WebdavResource(actionID, wcon);
			editor.attachDialog(actionID, dialog);
			resources.put(actionID, dialog);
			return wcon;
		}
		try {
			if(((Boolean) editor.getParameters(actionID).get("debug")).booleanValue()) {
				System.out.println("Connecting to Webdav at " + url);
			}
			URL remoteURL = null;
			remoteURL = new URL(applet.getCodeBase(), url);

			// An https address needs HttpsURL for the library to use TLS; anything else is treated
			// as plain HTTP.
			if(remoteURL.getProtocol().equalsIgnoreCase("https")) {
		  		wca = new HttpsURL(remoteURL.toString());
			} else {
		  		wca = new HttpURL(remoteURL.toString());
			}
			if(webdavParams != null && webdavParams.length() > 0){
				// name=value pairs become cookies of the connection
				org.apache.webdav.lib.WebdavState wrules = new org.apache.webdav.lib.WebdavState();
				// "sid=abc;lang=en" gives two cookies; an entry without '=' uses its text as both
				// name and value, and for "a=b=c" only "a" and "b" are used.
				String[] webdavRules = webdavParams.split(";");

				for(int i=0;i<webdavRules.length;i++){
					String[] webdavrule = webdavRules[i].split("=");
					if(webdavrule.length < 2)
						webdavrule = new String[]{webdavrule[0], webdavrule[0]};
					// Each cookie is bound to the connection's host and path "/", with no expiry
					// and not marked secure.
					wrules.addCookie(new Cookie(wca.getHost(), webdavrule[0].trim(), webdavrule[1].trim(), "/", null, false));
				}
				// The session's cookies go in before the first request; debug output is set below.
				wcon = new org.apache.webdav.lib.WebdavResource(wca, org.apache.webdav.lib.WebdavResource.NOACTION, 0, true);
				wcon.retrieveSessionInstance().setState(wrules);
				wcon.setHttpURL(wca);
			}else{
				// Fills "username" and "userpassword" in the parameter table; the result is true
				// only when the credentials came from the dialog, which decides whether a failed
				// login may be retried.
				prompted = loadCredentials(locationTree, actionID, false, loginFailed);
				// attempt to establish a connection
				wca.setUserinfo((String) locationTree.get("username"), (String) locationTree.get("userpassword"));

				wcon = new org.apache.webdav.lib.WebdavResource(wca, true);
			}
			if(((Boolean) editor.getParameters(actionID).get("debug")).booleanValue()){
				wcon.setDebug(9);
			}
		} catch(HttpException lex) {
			// Only an HttpException counts as a failed login; other exceptions leave loginFailed
			// false, so no retry is offered.
			loginFailed = true;
            lex.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
		// after a failed login with entered credentials, offer up to two retries
		for(int i = 0; i < 2 && loginFailed && prompted
				&& JOptionPane.showConfirmDialog(applet, editor.getLangBase().getString("WebDAV login incorrect. Please try again."),
						editor.getLangBase().getString("WEBDAV_CREDENTIALS"), JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE) != JOptionPane.NO_OPTION; i++) {
			prompted = loadCredentials(locationTree, actionID, true, loginFailed);
			// Cleared before the attempt so that only a new HttpException keeps the loop going.
			loginFailed = false;
			try {
				URL retryURL = new URL(applet.getCodeBase(), url);
				if(retryURL.getProtocol().equalsIgnoreCase("https")) {
					wca = new HttpsURL(retryURL.toString());
				} else {
					wca = new HttpURL(retryURL.toString());
				}
	       		wca.setUserinfo(
	       			(String) locationTree.get("username"),
	       			(String) locationTree.get("userpassword")
	       		);
	    		// re-attempt connection
               	wcon = new org.apache.webdav.lib.WebdavResource(wca, true);
				if(((Boolean) editor.getParameters(actionID).get("debug")).booleanValue()){
					wcon.setDebug(9);
				}
			} catch(HttpException lex) {
		       	loginFailed = true;
               	lex.printStackTrace();
            } catch(Exception e) {
	    		e.printStackTrace();
	   		}
		}
		if(((Boolean) editor.getParameters(actionID).get("debug")).booleanValue()) {
			if(wcon != null) {
				System.out.println("Webdav connected at " + url);
			} else {
				System.out.println("Webdav not connected");
			}
		}
		// Only a live connection is cached, so a failed attempt is retried from scratch on the
		// next call.
		if(wcon != null){
			connections.put(url, wcon);
			WebdavResource dialog = new WebdavResource(actionID, wcon);
			editor.attachDialog(actionID, dialog);
			resources.put(actionID, dialog);
		}

		return wcon;
	}


	/**
	 * The dialog is modal, so setVisible blocks until it closes; the result holds user, password
	 * and the "true" or "false" save flag, or is null when the dialog was cancelled or closed.
	 */
	private String[] promptCredentials(){
		String [] credentials = null;
		CredentialsDialog cd = new CredentialsDialog(getOwnerFrame(), editor.getLangBase().getString("WEBDAV_CREDENTIALS"));
		CustomDialogUtil.centerOnComponent(getOwnerFrame(), cd);
		cd.setVisible(true);
		if(cd.confirmed) {
			credentials = cd.getResult();
		}
		return credentials;
	}



	/**
	 * Runs only when the stored user name is empty or tryAgain is set, and needs a "username" key
	 * to be present. Saved credentials live under "webdavcredentials" plus the document type as
	 * "user,encryptedPassword". It returns true only for dialog input, which has three elements;
	 * saved input has two elements, is encrypted again, written back and returns false.
	 */
	private boolean loadCredentials(Hashtable locationTree, String actionID, boolean tryAgain, boolean showDialog){
		if(locationTree.get("username").toString().length() < 1 || tryAgain) {
			String [] credentials = null;
			CredentialCipher wc = new CredentialCipher();

			// showDialog forces the dialog even when credentials are saved; without saved
			// credentials the dialog is always shown.
			if(editor.getSettings().getProperty("webdavcredentials" + getDocumentType(actionID)) != null) {
				if(showDialog) {
					credentials = promptCredentials();
				} else {
					credentials = editor.getSettings().getProperty("webdavcredentials"+ getDocumentType(actionID)).split(",");
					// The second field holds the password encrypted by CredentialCipher and is
					// decrypted before use.
					credentials[1] = wc.decrypt(credentials[1]);
				}
			} else {
				credentials = promptCredentials();
			}
			if(credentials != null) {
				locationTree.put("username", credentials[0]);
				locationTree.put("userpassword", credentials[1]);

				if(credentials.length > 2) {
					// Dialog credentials are stored only when the save box was ticked; either way
					// they count as prompted.
					if(credentials[2].equals("true")) {
						credentials[1] = wc.encrypt(credentials[1]);
						editor.getSettings().setProperty("webdavcredentials"+ getDocumentType(actionID), credentials[0] + ","+ credentials[1]);

						editor.saveSettings();
					}
					return true;
				} else {
					credentials[1] = wc.encrypt(credentials[1]);
					editor.getSettings().setProperty("webdavcredentials"+ getDocumentType(actionID), credentials[0] + ","+ credentials[1]);

					editor.saveSettings();
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Shows the toolbar's popup list below the button that fired the event. Each entry dispatches
	 * its own action command and then refreshes the editor, and focus returns to the applet
	 * afterwards.
	 */
	private void showPopup(AWTEvent event, Vector items){
		// Called for its side effect of refreshing the cached owner frame; the returned value is
		// not used.
		getOwnerFrame();
		// The source must be a ToolBarButton whose host is an AbstractButton; x is the host's x,
		// and y is the host's y plus the source's height, so the menu opens just below the button.
		Point loc = ((AbstractButton)((com.dallator.eop.japplet.actions2.FormatToolBar.ToolBarButton)event.getSource()).getHost()).getLocation();
		int x = (int) loc.getX();
		int y = (int) loc.getY() + ((AbstractButton)event.getSource()).getHeight();
		com.dallator.eop.japplet.actions2.PopupMenu menu = new com.dallator.eop.japplet.actions2.PopupMenu(editor, new AbstractAction(){
			public void actionPerformed(ActionEvent e) {
				try {
					editor.getActionHandler().dispatchCommand(((AbstractButton)e.getSource()).getActionCommand(), e);
					editor.refresh();
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		menu.addItems(items);
		menu.show(panel.getToolBar(), x, y);
		applet.getFocus();
	}

//looks up the frame that contains the editor, used as owner of dialogs
  private Frame getOwnerFrame() {
    // Walks up from the editor's parent to the first Frame; the fresh Frame doubles as the type to
    // match and, when no ancestor is a Frame, becomes the hidden owner.
    if(frame == null || !frame.isShowing()) {
      Frame f = new Frame();
      Container c = editor.getParent();

      while(c != null && !f.getClass().isInstance(c)) {
        c = c.getParent();
        if(c == null) {
          break;
        }
      }

      frame = (c != null) ? (Frame)c : f;
    }
    return frame;
  }

	/**
	 * Opens the color chooser below a ColorButton in screen coordinates and recolors the button,
	 * or at 0,0 with the applet as parent for other sources. It returns the chooser's table with
	 * the picked Color under "color", or null when the chooser returns nothing.
	 */
	private Hashtable pickColor(AWTEvent e){
	    Hashtable colorParameters = null;
	    Color fgColor = null;
	    if((e != null)&& (e.getSource() instanceof com.dallator.eop.japplet.actions2.FormatToolBar.ColorButton)) {
	      com.dallator.eop.japplet.actions2.FormatToolBar.ColorButton btn = (com.dallator.eop.japplet.actions2.FormatToolBar.ColorButton) e.getSource();
	      Point loc = btn.getLocationOnScreen();
	      int x = (int) loc.getX();
	      int y = (int) loc.getY() + btn.getHeight();

	      colorParameters = editor.showColorChooser(x, y, null);
	      if(colorParameters == null){
	      	return null;
	      }
	      fgColor = (Color) colorParameters.get("color");
	      btn.setColor(fgColor);
	    }
	    else{
			colorParameters = editor.showColorChooser(0, 0, applet);
			if(colorParameters == null){
				return null;
			}
			fgColor = (Color) colorParameters.get("color");
	    }
			if(fgColor != null){
				colorParameters.put("color", fgColor);
			}
			panel.colorChooserOpen = false;
			return colorParameters;
	}

	/**
	 * Works like pickColor but opens the highlight chooser; the result is stored by HIGHLIGHTTEXT
	 * in the same way.
	 */
	private Hashtable pickHighlightColor(AWTEvent e){
	    Hashtable colorParameters = null;
	    Color fgColor = null;
	    if((e != null)&& (e.getSource() instanceof com.dallator.eop.japplet.actions2.FormatToolBar.ColorButton)) {
	      com.dallator.eop.japplet.actions2.FormatToolBar.ColorButton btn = (com.dallator.eop.japplet.actions2.FormatToolBar.ColorButton) e.getSource();
	      Point loc = btn.getLocationOnScreen();
	      int x = (int) loc.getX();
	      int y = (int) loc.getY() + btn.getHeight();

	      colorParameters = editor.showHighlightChooser(x, y, null);
	      if(colorParameters == null){
	      	return null;
	      }
	      fgColor = (Color) colorParameters.get("color");
	      btn.setColor(fgColor);
	    }
	    else{
			colorParameters = editor.showHighlightChooser(0, 0, applet);
			if(colorParameters == null){
				return null;
			}
			fgColor = (Color) colorParameters.get("color");
	    }
			if(fgColor != null){
				colorParameters.put("color", fgColor);
			}
			panel.colorChooserOpen = false;
			return colorParameters;
	}


	/**
	 * Swing action whose icon is loaded at construction and whose "ACTIONID" value names the
	 * command; actionPerformed branches on that ID to run work that needs the applet or dialogs.
	 */
	class ToolbarAction extends AbstractAction{

		String actionId;
		private boolean wysiwygOn = false;

		ToolbarAction(String name, String mappedActionId, String image){
			actionId = mappedActionId;

			if(actionId.equals("INFO")){
				MediaTracker tracker = new MediaTracker(applet);
				// The info icon comes from the editor theme through IconLoader, so the image
				// argument is ignored for INFO.
				ImageIcon icon = new ImageIcon(IconLoader.loadIcon(tracker, editor.getEditorTheme()));
				putValue(SMALL_ICON, icon);
			}
			else if(image != null){
				// The editor's language code is prepended as-is to the image name, so per-language
				// icon sets are picked by file name; loadImage blocks until the icon is loaded.
				ImageIcon icon = new ImageIcon(loadImage(editor.getLanguageCode() + image));
				putValue(SMALL_ICON, icon);
			}

			putValue("ACTIONID", actionId);
		}

		public void actionPerformed(ActionEvent e) {
			if(actionId.equals("INSERTTABLEWIZARD")) {
				showTableWizard(e);
			}
			else if(actionId.equals("STANDALONE")){
				applyStandAloneMode(!actionHandler.isActionActive("STANDALONE"));
			}
			else if(actionId.equals("COLOR")){
				// Stores the chooser result, or null on cancel, under "EOPDATA" on this action.
				putValue("EOPDATA", pickColor(e));
			}
			else if(actionId.equals("ADVANCEDORDEREDLIST")){
				applyListType(e, "order");
			}
			else if(actionId.equals("ADVANCEDUNORDEREDLIST")){
				applyListType(e, "UnOrder");
			}
			else if(actionId.equals("ADVANCEDREDO")){
				// The list is kept in the shared history field before the picker is shown.
				history =  editor.getRedoHistory();
				showRedoPopup(e, history);
			}
			else if(actionId.equals("ADVANCEDUNDO")){
				history =  editor.getUndoHistory();
				showUndoPopup(e, history);
			}
			else if(actionId.equals("SAVE")){
				applet.postDocumentToServer();
			}
			else if(actionId.equals("UPLOADDOCUMENTIMAGES") || actionId.equals("UPLOADIMAGES")
					|| actionId.equals("UPLOADOBJECTS") || actionId.equals("UPLOADOBJECTSANDIMAGES")
					|| actionId.equals("UPLOADALL") || actionId.equals("UPLOADDOCUMENT")){
					// Uploads run asynchronously in the applet, which receives the configured
					// "onuploadfinished" value, or null when the action has no parameters.
					if(editor.getParameters(actionId) != null)
						applet.uploadToRepositoryAsync(actionId, (String)editor.getParameters(actionId).get("onuploadfinished"));
					else
						applet.uploadToRepositoryAsync(actionId, null);
			}
			else if(actionId.equals("INFO")){
				showAboutDialog();
			}
			else if(actionId.equals("SHOWWYSIWYGAREAONLY")){
				// The flag lives on this action instance, so each click alternates the view; the
				// toolbar is made visible before the switch and hidden after it.
				wysiwygOn = !wysiwygOn;
				editor.setToolbarVisible(true);
				applet.showWYSIWYGAreaOnly(new Boolean(wysiwygOn));
				editor.setToolbarVisible(false);
			}
			else if(actionId.equals("HIGHLIGHTTEXT")){
				putValue("EOPDATA", pickHighlightColor(e));
			}
			else if(actionId.equals("HELP")) {
				try{
		        	String EOPLanguage = editor.getLocaleName();
		     		String eopLocale;
		     		// Only these four locales ship help pages; any other locale, or none, falls
		     		// back to en_US, giving "eophelp/en_US/index.html" relative to the code base
		     		// in a new window.
		     		if(EOPLanguage!=null && (EOPLanguage.equals("en_US") || EOPLanguage.equals("de_DE") || EOPLanguage.equals("fr_FR")
		       		|| EOPLanguage.equals("es_ES") )){
		    			eopLocale= editor.getLocaleName();
		       		}
		       		else{
					   eopLocale= "en_US";
			    	}
	       			eopLocale = "eophelp/"+eopLocale+"/index.html";
	       			applet.getAppletContext().showDocument(new URL(applet.getCodeBase(),eopLocale), "_blank");
				}
	    		catch(Exception ex) {ex.printStackTrace();}
			}
		}
	}

  /**
   * Sets the editor option mode, then binds one ToolbarAction per command ID. Each constructor
   * loads its icon synchronously through loadImage, so registration waits on every image.
   */
  public void registerActions(String mode){

  editor.setOption(mode);

  ToolbarAction action = new ToolbarAction("TABLEWIZARD", "INSERTTABLEWIZARD", "tablewizard.gif");
  editor.bindAction("INSERTTABLEWIZARD", action);
  action = new ToolbarAction("STANDALONE", "STANDALONE", "standalone.gif");
  editor.bindAction("STANDALONE", action);
  action = new ToolbarAction("COLOR", "COLOR", "autocolor.gif");
  editor.bindAction("COLOR", action);

	// The four advanced popup triggers share one menu icon.
	String imgIcon = "menu_extra.gif";
	action = new ToolbarAction("ADVUNDO", "ADVANCEDUNDO", imgIcon);
	editor.bindAction("ADVANCEDUNDO", action);
	action = new ToolbarAction("ADVREDO", "ADVANCEDREDO", imgIcon);
	editor.bindAction("ADVANCEDREDO", action);
	action = new ToolbarAction("ADVORDER", "ADVANCEDORDEREDLIST", imgIcon);
	editor.bindAction("ADVANCEDORDEREDLIST", action);
	action = new ToolbarAction("ADVUNORDER", "ADVANCEDUNORDEREDLIST", imgIcon);
	editor.bindAction("ADVANCEDUNORDEREDLIST", action);

  action = new ToolbarAction("SAVE", "SAVE", "save.gif");
  editor.bindAction("SAVE", action);

  action = new ToolbarAction("UPLOADIMAGES", "UPLOADIMAGES", "save.gif");
  editor.bindAction("UPLOADIMAGES", action);
  // The same instance is bound under both IDs, so UPLOADDOCUMENTIMAGES runs with the action ID
  // UPLOADIMAGES.
  editor.bindAction("UPLOADDOCUMENTIMAGES", action);
  action = new ToolbarAction("UPLOADDOCUMENT", "UPLOADDOCUMENT", "save.gif");
  editor.bindAction("UPLOADDOCUMENT", action);
  action = new ToolbarAction("UPLOADOBJECTS", "UPLOADOBJECTS", "save.gif");
  editor.bindAction("UPLOADOBJECTS", action);
  action = new ToolbarAction("UPLOADOBJECTSANDIMAGES", "UPLOADOBJECTSANDIMAGES", "save.gif");
  editor.bindAction("UPLOADOBJECTSANDIMAGES", action);
  action = new ToolbarAction("UPLOADALL", "UPLOADALL", "save.gif");
  editor.bindAction("UPLOADALL", action);

  action = new ToolbarAction("INFO", "INFO", "info.gif");
  editor.bindAction("INFO", action);

  action = new ToolbarAction("COLORBG", "HIGHLIGHTTEXT", "bgcolor.gif");
  editor.bindAction("HIGHLIGHTTEXT", action);


  action = new ToolbarAction("WYSIWYG", "SHOWWYSIWYGAREAONLY", null);
  editor.bindAction("SHOWWYSIWYGAREAONLY", action);

  action = new ToolbarAction("HELP", "HELP", "help.gif");
  editor.bindAction("HELP", action);

 }

  /**
   * Drops the editor, applet, panel and licensing helpers and disposes the handler; after this
   * most methods fail on the null references.
   */
  public void release() {
    editor = null;
    applet = null;
    panel = null;
    if(actionHandler != null) {
    	actionHandler.dispose();
    	actionHandler = null;
    }
    licenseClient = null;
    licenser = null;
  }
  
    /**
     * Activates or, when doUpgrade is set, upgrades the license online while an undecorated
     * progress frame animates at the spot where option dialogs appear. Failures record a message
     * for editor.setKeyNames, remove the progress frame and rethrow; on success showLicenseResult
     * saves the license or throws for refused activations.
     */
    public void activate(boolean doUpgrade) throws Exception {
        if(licenser == null){
          licenser = new LicenseParser();
        }

		if(licenseClient == null) {
            licenseClient = new LicenseClient(editor.getEditorModel().getSerialNumber());
        }

        Container c;
        // in case standalone mode is used, use the registered parent frame
        if(applet.getStandAloneMode())
            c = getOwnerFrame();
        else
            c = applet;

        // collect current location of the JOptionPane dialog
		JDialog dummyDialog = new JOptionPane("test message").createDialog(c, "test");
		// The dialog is never shown; it is built only to learn where JOptionPane would place a
		// dialog over c.
		int x = dummyDialog.getLocation().x;
		int y = dummyDialog.getLocation().y;

        // get license information
        JFrame f =  new JFrame();
        f.setUndecorated(true);
        f.getContentPane().setLayout(new BorderLayout());
        ProgressPanel pg = new ProgressPanel();
        f.getContentPane().add(pg, BorderLayout.CENTER);

        // show progress animation during request
        Thread animation = new Thread(pg);
        // The thread repaints until interrupted; each exit path below interrupts it and disposes
        // the frame.
        animation.start();

        try{
            f.setLocation(x, y);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        f.setResizable(false);
        f.pack();
        f.show();

        String activationRequest;
        if(!doUpgrade) {
            // standard license activation
            activationRequest = licenseClient.createActivationRequest(LicenseClient.NEW_ACTIVATION, applet.getAppletInfo());
        } else {
            // special case where an existing account is merely updated to a new version
            activationRequest = licenseClient.createActivationRequest(LicenseClient.UPGRADE_ACTIVATION, applet.getAppletInfo());
        }

        String response = null;

    	try{
    	 	// An upgrade deletes the local license file before the request is sent.
    	 	if(doUpgrade){
        		deleteLicenseFile(editor.getEditorModel().getSerialNumber());
        	}
        }
        catch(Exception e){
        	e.printStackTrace();
        	return;
        }

        try{
            response = postActivationRequest(activationRequest);
        }catch(Exception e){
            // remove progress indicator on error
            animation.interrupt();
			f.dispose();
			animation.interrupt();
	    	f.dispose();
			errorMessage = "Fatal error during license activation. Please try again or contact your system administrator.";
			errorDetail = e.toString();
			String [] keys = {errorMessage,errorDetail};
			editor.setKeyNames(keys);
            throw e;
        }

		
		String [] result = null;
		try{
			// The parsed result is a code and a message, which showLicenseResult compares with the
			// LicenseParser constants.
			result = licenser.parseErrorMessage(response.toString(), editor.getLangBase());
		}catch(Exception e){
			errorMessage = "fatal error in activating license seat, please contants acme.example  technical support";
			errorDetail = e.toString();
			String [] keys = {errorMessage,errorDetail};
			editor.setKeyNames(keys);
			animation.interrupt();
			f.dispose();
			throw e;
		}
		animation.interrupt();
		f.dispose();
		showLicenseResult(c,result);
	}
			
	/**
	 * Activates using a key taken from resource: the third parsed field goes into a key activation
	 * request. The local license file is deleted before posting, whatever the outcome, and
	 * failures are recorded and rethrown as in activate.
	 */
	public void activateWithKey(String resource) throws Exception {
	
		if(licenser == null) {
			licenser = new LicenseParser();
		}
		if(licenseClient == null) {
			licenseClient = new LicenseClient(editor.getEditorModel().getSerialNumber());
		}
		Container c;

		// in case standalone mode is used, use the registered parent frame
		if(applet.getStandAloneMode()) {
			c = getOwnerFrame();
		} else {
			c = applet;
		}

		// collect current location of the JOptionPane dialog
		JDialog dummyDialog = new JOptionPane("test message").createDialog(c, "test");
		int x = dummyDialog.getLocation().x;
		int y = dummyDialog.getLocation().y;

		JFrame f = new JFrame();
		f.setUndecorated(true);
		f.getContentPane().setLayout(new BorderLayout());
		ProgressPanel pg = new ProgressPanel();
		f.getContentPane().add(pg, BorderLayout.CENTER);

		// show progress animation during request
		Thread animation = new Thread(pg);
		animation.start();

		try {
			f.setLocation(x, y);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		f.setResizable(false);
		f.pack();
		f.show();

		// parseLicenseResponse splits the resource into fields, and index 2 is passed as the key.
		String[] param = licenser.parseLicenseResponse(resource);
		String licenseResponse = licenseClient.createKeyActivationRequest(param[2], applet.getAppletInfo());

		try {
			deleteLicenseFile(editor.getEditorModel().getSerialNumber());
		} catch(Exception e) {
			e.printStackTrace();
			animation.interrupt();
			f.dispose();
			errorMessage = "Fatal error during license activation. Please try again or contact your system administrator.";
			errorDetail = e.toString();
			String[] keys = {errorMessage, errorDetail};
			editor.setKeyNames(keys);
			throw e;
		}

		String response;
		try {
			response = postActivationRequest(licenseResponse);
		} catch(Exception e) {
			// remove progress indicator on error
			animation.interrupt();
			f.dispose();
			animation.interrupt();
			f.dispose();
			errorMessage = "Fatal error during license activation. Please try again or contact your system administrator.";
			errorDetail = e.toString();
			String[] keys = {errorMessage, errorDetail};
			editor.setKeyNames(keys);
			throw e;
		}

		String[] result = null;
		try {
			result = licenser.parseErrorMessage(response.toString(), editor.getLangBase());
		} catch(Exception e) {
			errorMessage = "fatal error in activating license seat, please contants acme.example  technical support";
			errorDetail = e.toString();
			String[] keys = {errorMessage, errorDetail};
			editor.setKeyNames(keys);
			animation.interrupt();
			f.dispose();
			throw e;
		}

		animation.interrupt();
		f.dispose();
		showLicenseResult(c, result);
	}
			
	/**
	 * A new or same-seat activation writes result[1] to the license file and shows a notice.
	 * NO_LICENSE only warns and returns normally. A freed seat switches to the WYSIWYG-only view;
	 * it and every other code record the message and throw, so the caller sees failure.
	 */
	void showLicenseResult(Component c, String [] result) throws Exception {
		if(result[0].equals(LicenseParser.NEW_SEAT_ACTIVATION)){
	  		// display success message and save license
	  		saveLicenseFile(result[1], editor.getEditorModel().getSerialNumber());
	  		JOptionPane.showConfirmDialog(c,
	  							editor.getLangBase().getString("ACTIVATE_DLG_MSG1")+"\n" +
	  							editor.getLangBase().getString("ACTIVATE_DLG_MSG2")+"\n" +
	  							editor.getLangBase().getString("ACTIVATE_DLG_MSG3"),
	  							editor.getLangBase().getString("INFO_TTL"),
								JOptionPane.DEFAULT_OPTION,
								JOptionPane.WARNING_MESSAGE);
		}else if(result[0].equals(LicenseParser.SAME_SEAT_ACTIVATION)){
	  		// display success message and save license in case file was removed
	  		saveLicenseFile(result[1], editor.getEditorModel().getSerialNumber());
	  		JOptionPane.showConfirmDialog(c, editor.getLangBase().getString("SAMESEAT_DLG_MSG1")+"\n" +
	  		editor.getLangBase().getString("SAMESEAT_DLG_MSG2"), editor.getLangBase().getString("INFO_TTL"),
	  				JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);
		}else if(result[0].equals(LicenseParser.NO_LICENSE)){
			JOptionPane.showConfirmDialog(c,
			                result[1],
			                editor.getLangBase().getString("WRN_TTL"),
			                JOptionPane.DEFAULT_OPTION,
			                JOptionPane.WARNING_MESSAGE);
		}else if(result[0].equals(LicenseParser.SEAT_FREED)){
			JOptionPane.showConfirmDialog(c,
			                result[1]+"\n"+
			                editor.getLangBase().getString("SEATFREED_DLG_MSG"),
			                editor.getLangBase().getString("INFO_TTL"),
			                JOptionPane.DEFAULT_OPTION,
			                JOptionPane.INFORMATION_MESSAGE);
			applet.showWYSIWYGAreaOnly(new Boolean(true));
			errorMessage = result[1];
			errorDetail = "";
			String [] keys = {errorMessage,errorDetail};
			editor.setKeyNames(keys);
			throw new Exception(errorMessage);
		}else{
			JOptionPane.showConfirmDialog(c,
			                result[1],
			                editor.getLangBase().getString("WRN_TTL"),
			                JOptionPane.DEFAULT_OPTION,
			                JOptionPane.WARNING_MESSAGE);
			errorMessage = result[1];
			errorDetail = "";
			String [] keys = {errorMessage,errorDetail};
			editor.setKeyNames(keys);
			throw new Exception(errorMessage);
		}
	}


	/**
	 * Posts "REQUESTDATA=" plus the UTF-8 URL-encoded resource as a form to the editor's
	 * activation URL or a fixed default, and returns the reply with its lines joined. Connection
	 * failures record a message for editor.setKeyNames and are rethrown.
	 */
	String postActivationRequest(String resource)throws Exception {
  		BufferedReader receive = null;
  		try{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(512);
			String request = "REQUESTDATA="+URLEncoder.encode(resource,"utf-8");

			String postURL = (editor.getEditorModel().getActivationUrl()==null)?"http://www.acme.example/services/activation":editor.getEditorModel().getActivationUrl();
			URL remoteURL = new URL(postURL);
			java.net.URLConnection uc = remoteURL.openConnection();
			uc.setDefaultUseCaches(true);uc.setUseCaches(true);
		// The body is pure ASCII after URL encoding, so the writer's default charset yields one
		// byte per character and the buffered size is an exact Content-Length.
		OutputStreamWriter stream = new OutputStreamWriter(bytes);

    	stream.write(request.toString());
    	stream.flush();
    	String postingLength = String.valueOf(bytes.size());
		uc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        uc.setRequestProperty("Content-Length", postingLength);
		uc.setDoInput(true);
        uc.setDoOutput(true);
        uc.setUseCaches(false);

        bytes.writeTo(uc.getOutputStream());
        bytes.flush();

        receive = new BufferedReader( new InputStreamReader(uc.getInputStream()));
		}
		catch(Exception ex){
			errorMessage = "Fatal error during license activation. Please try again or contact your system administrator.";
			errorDetail = ex.toString();
			String [] keys = {errorMessage,errorDetail};
			editor.setKeyNames(keys);
			throw ex;
		}
		StringBuffer response = new StringBuffer();
    		String buf=null;
			// readLine drops line breaks, so a reply of "A" and "B" on two lines becomes "AB".
			do{
				buf = receive.readLine();
				if(buf!= null){
				response.append(buf);
				}
			}
			while(buf!=null);

			receive.close();
  		return response.toString();
	}

	/**
	 * Replaces any existing file with data written in the platform charset; both branches open the
	 * file for overwriting.
	 */
	void saveLicenseFile(String data, String serialNumber)throws Exception{
		String fileName = getLicenseFilePath(serialNumber);
		File file = new File(fileName);
		FileWriter fw = null;
		if(file.exists()){
			fw = new FileWriter(file, false);
		}else{
			fw = new FileWriter(file);
		}
		fw.write(data);
		fw.close();
	}


	/**
	 * The boolean from File.delete is not checked, so a missing file raises nothing.
	 */
	void deleteLicenseFile(String serialNumber)throws Exception{
		String fileName = getLicenseFilePath(serialNumber);
    	    File file = new File(fileName);
            file.delete();
    }

	/**
	 * Builds the path from the home folder, the separator, ".ro", the serial number and ".dat":
	 * home "/home/u" and serial 123 give "/home/u/.ro123.dat"; a missing separator property falls
	 * back to a backslash.
	 */
	public String getLicenseFilePath(String serialNumber) {
		String rootLoc= System.getProperty("user.home");
    	String fileSeparator = System.getProperty("file.separator");
    	fileSeparator = fileSeparator!=null?fileSeparator:"\\";
		String fileName = new StringBuffer(rootLoc).append(fileSeparator).append(".ro").append(serialNumber).append(".dat").toString();
		return fileName;
	}
	
	/**
	 * Parses the license fields, checks license and seat validity with fields 1 to 3, and compares
	 * field 0 with the editor's serial number, trimmed and ignoring case. A valid license on a
	 * taken seat gives STATUS_SEAT_TAKEN; an invalid license or a serial mismatch gives
	 * STATUS_INVALID; otherwise STATUS_OK.
	 */
	public int checkLicense(String licenseInfo)throws Exception{
		if(licenser == null) {
			licenser = new LicenseParser();
		}
		if(licenseClient == null) {
			licenseClient = new LicenseClient(editor.getEditorModel().getSerialNumber());
		}
		String [] param = licenser.parseLicenseResponse(licenseInfo.toString());
		boolean validLicense = licenseClient.isLicenseValid(param[1], param[2], param[3]);
		boolean validSeat = licenseClient.isSeatValid(param[1], param[2]);
	
		if(validLicense && !validSeat){
			return STATUS_SEAT_TAKEN;
		}else if(validLicense && validSeat){
			if(!param[0].trim().equalsIgnoreCase(editor.getEditorModel().getSerialNumber().trim())){
				return STATUS_INVALID;
			}
		}else{
			return STATUS_INVALID;
		}
		return STATUS_OK;
	}
	
	/**
	 * Fixed 200 by 100 progress indicator with no real progress: the run loop repaints about every
	 * 8 ms, and each paint shifts a cyclic gradient so the bar appears to move.
	 */
	class ProgressPanel extends JComponent implements Runnable{
	

        boolean running = false;

        int margin = 10;
        Image buffer;
        Graphics2D bg;
        float speed = 2;
        float position = 0;
        Color defaultBackground;

        ProgressPanel(){
            this.setBorder(BorderFactory.createLineBorder(Color.black));
            defaultBackground = UIManager.getColor("Panel.background");
        }

        public void run(){
            while(true){
                try{
                    // An interrupt during sleep ends the loop, which is how activate stops the
                    // animation.
                    Thread.sleep(8);
                }catch(Exception e){return;}
                repaint();
           }
        }

        public void paintComponent(Graphics g){
            if(buffer == null){
                // The buffer is created on the first paint, after the frame is shown, because
                // createImage returns null for a component that is not displayable.
                buffer = createImage(200, 100);
               bg =(Graphics2D)buffer.getGraphics();
            }
            bg.setColor(defaultBackground);
            bg.fillRect(0, 0, 200, 100);
            bg.setColor(Color.black);
            bg.drawString(editor.getLangBase().getString("PROCESSING"), margin, 40);
            bg.drawRect(margin-1, 49, 181, 11);
            // The gradient repeats every 80 pixels and moves by speed, 2 pixels per paint;
            // position grows without bound, but the cyclic paint keeps the pattern repeating.
            GradientPaint gv = new GradientPaint(position, 0, Color.blue, position+80, 20, Color.CYAN, true);
            bg.setPaint(gv);
            bg.fillRect(10, 50, 180, 10);
            position += speed;
            g.drawImage(buffer, 0, 0, null);
       }

        public Dimension getPreferredSize(){
            return new Dimension(200, 100);
        }

       /**
        * Reports the preferred size whatever the actual bounds, so the drawing always assumes 200
        * by 100.
        */
       public Dimension getSize() {
           return getPreferredSize();
       }

       public void start() {
           running = true;
       }

       public void stop() {
           running = false;
       }
    }
  /**
   * Tree node over one WebDAV resource whose children are loaded on first use through children,
   * getChildAt, getChildCount or getIndex and then cached. Children are sorted case-insensitively
   * by display name and filtered by the action's "mimetype" list or foldersOnly. The parent is
   * kept in its own public field, which getParent returns.
   */
  public class WebdavNode extends DefaultMutableTreeNode implements BrowsableNode {

		Vector childNodes = null;
		public TreeNode parent;
		org.apache.webdav.lib.WebdavResource connection;
		boolean foldersOnly;
		String actionId = null;
		/**
		 * Becomes true once loadChildren has run; setLoaded(false) forces a reload.
		 */
		public boolean loaded = false;

		WebdavNode(String actionID, org.apache.webdav.lib.WebdavResource con, boolean onlyFolders) {
			super();
			connection = con;
			actionId = actionID;
			foldersOnly = onlyFolders;
		}

		public Enumeration children() {
			if(childNodes == null) {
				childNodes = loadChildren();
			}
			return childNodes.elements();
		}

		public boolean getAllowsChildren() {
			return true;
		}

		/**
		 * Requires the children to be loaded already, because the vector is created only by
		 * loadChildren.
		 */
		public void addChildNode(MutableTreeNode node) {
			childNodes.addElement(node);
		}

		public TreeNode getChildAt(int childIndex) {
			if(childNodes == null) {
				childNodes = loadChildren();
			}
			return (TreeNode) childNodes.elementAt(childIndex);
		}

		/**
		 * Anything that is not a collection is a leaf, so plain files show no expander.
		 */
		public boolean isLeaf() {
			return !connection.isCollection();
		}

		public int getChildCount() {
			if(childNodes == null) {
				childNodes = loadChildren();
			}
			return childNodes.size();
		}

		public int getIndex(TreeNode node) {
			if(childNodes == null) {
				childNodes = loadChildren();
			}
			return childNodes.indexOf(node);
		}

		public TreeNode getParent() {
			return parent;
		}

		public String toString() {
			return connection.getDisplayName();
		}

		public void setLoaded(boolean state) {
			loaded = state;
			// Clearing the flag reloads at once: loadChildren sees false, fetches from the server
			// and sets it true again.
			if(!loaded) {
				childNodes = loadChildren();
 			}
		}

		private Vector loadChildren() {
			Vector children = new Vector();
			// Once loaded, the current cache is returned as is, so repeated calls never hit the
			// server.
			if(loaded) {
				return childNodes;
			}

			try {
				// The action's parameters must hold a Boolean "debug"; otherwise the cast or
				// lookup throws and the node ends up with no children.
				if(((Boolean) editor.getParameters(actionId).get("debug")).booleanValue()) {
					System.out.println("Retrieving resources for: " + this.toString());
				}
				Enumeration webdavResources = connection.getChildResources().getResources();

				// sort entries case-insensitively by display name
				ArrayList items = new ArrayList();
				while(webdavResources.hasMoreElements()) {
					items.add(webdavResources.nextElement());
				}

				Object[] webdavObjects = items.toArray();
				Arrays.sort(webdavObjects, new ResourceComparator());

				WebdavNode node;
				org.apache.webdav.lib.WebdavResource resource;

				// mimetype applies to resources, but not collections
				Vector mimetype = null;
				if(editor.getParameters(actionId) != null) {
					mimetype = (Vector) editor.getParameters(actionId).get("mimetype");
				}

				if(((Boolean) editor.getParameters(actionId).get("debug")).booleanValue()) {
					System.out.println(webdavObjects.length + " resources available in: " + this.toString());
				}
				for(int j = 0; j < webdavObjects.length; j++) {
					resource = (org.apache.webdav.lib.WebdavResource) webdavObjects[j];
					if(!foldersOnly) {
						if(mimetype != null) {
							// When a "mimetype" list is given, files are kept only if their
							// content type is in it, while folders are always kept so the user can
							// descend.
							if(mimetype.contains(resource.getGetContentType()) || resource.isCollection()) {
								node = new WebdavNode(actionId, resource, foldersOnly);
								node.parent = this;
								children.addElement(node);
							}
						} else {
							node = new WebdavNode(actionId, resource, foldersOnly);
							node.parent = this;
							children.addElement(node);
						}
					} else {
						if(resource.isCollection()) {
							node = new WebdavNode(actionId, resource, foldersOnly);
							node.parent = this;
							children.addElement(node);
						}
					}
				}
			} catch(Exception e) {
				// After an error the children gathered so far are kept and the node counts as
				// loaded, so it is not fetched again until setLoaded(false).
				e.printStackTrace();
			}
			loaded = true;
			return children;
		}

		public org.apache.webdav.lib.WebdavResource getConnection() {
			return connection;
		}

		/**
		 * Returns the last segment of the escaped path: "/dav/My%20File.txt" gives
		 * "My%20File.txt", and a path ending in a slash gives an empty string.
		 */
		public String getFileName() {
			String urlStr = getConnection().getHttpURL().getEscapedPath();
			return urlStr.substring(urlStr.lastIndexOf("/") + 1);
		}

		class ResourceComparator implements Comparator {

			ResourceComparator() {
			}

			/**
			 * Upper-casing both names makes "apple" and "Banana" sort as "APPLE" before "BANANA".
			 */
			public int compare(Object o1, Object o2) {
				String f1 = ((org.apache.webdav.lib.WebdavResource) o1).getDisplayName().toUpperCase();
				String f2 = ((org.apache.webdav.lib.WebdavResource) o2).getDisplayName().toUpperCase();
				return f1.compareTo(f2);
			}
		}
	}
  	/**
  	 * DialogHost backed by one connection whose base path is remembered. load fetches a path into
  	 * an in-memory buffer and then restores the base path; getInputStream, getSize and getImage
  	 * serve the buffered bytes, and before any load getInputStream reads the current path straight
  	 * from the server.
  	 */
  	public class WebdavResource implements DialogHost{

	  	String actionId = null;
	  	String currentUrl = null;
	  	String originalUrl = null;
	  	ByteArrayOutputStream buffer;
	 	org.apache.webdav.lib.WebdavResource connection;

		WebdavResource(String actionID, org.apache.webdav.lib.WebdavResource con){
			super();
	    	actionId = actionID;
	    	connection = con;
	    	originalUrl = con.getPath();
	    	currentUrl = originalUrl;
		}

		/**
		 * After a load, an empty buffer is reported as null and a filled one as a fresh stream
		 * over a copy of the bytes.
		 */
		public InputStream getInputStream(){
			if(buffer != null) {
				if(buffer.size() == 0) {
					return null;
				}
				return new ByteArrayInputStream(buffer.toByteArray());
			}

			InputStream file = null;

			try{
				// The path is switched only for the download and restored afterwards so the
				// connection keeps pointing at its base collection.
				connection.setPath(currentUrl);
				file = connection.getMethodData();
				connection.setPath(originalUrl);
			}
			catch(Exception e){
				return null;
			}

			return file;
		}

		public String getServerUrl() {
			try {
				String port = (connection.getHttpURL().getPort() == 80) ? "-1" : Integer.toString(connection.getHttpURL().getPort());
				String baseURL = connection.getHttpURL().getHost() + ":" + port;
				return (connection.getHttpURL().getScheme() + "://" + baseURL);
			} catch(Exception e) {
				return "";
			}
		}

		public String getResourcePath() {
			if(connection == null) {
				return "";
			}
			return connection.getPath();
		}

		public void load(String url) {

			try{
				// The URL is decoded as UTF-8, so "a%20b.gif" becomes "a b.gif"; URLDecoder also
				// turns '+' into a space.
				currentUrl = URLDecoder.decode(url, "utf-8");
			}catch(UnsupportedEncodingException e){
				e.printStackTrace();
				currentUrl = url;
			}

			// Reset so that content from an earlier load does not mix with the new file.
			if(buffer != null) {
				buffer.reset();
			}

			try{
				connection.setPath(currentUrl);

				if(buffer == null){
					buffer = new ByteArrayOutputStream();
				}
				BufferedInputStream file = new BufferedInputStream(connection.getMethodData());
				try{
					int b;
					// Reads byte by byte from a buffered stream into the buffer until the end of
					// the stream.
					while((b = file.read()) != -1){
						buffer.write(b);
					}
				}finally{
					file.close();
				}
				connection.setPath(originalUrl);
			}catch(Exception ex){
				ex.printStackTrace();
				try{
					connection.setPath(originalUrl);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}

		/**
		 * Returns -1 before the first load and the buffered byte count after it.
		 */
		public int getSize(){
			if(buffer == null) {
				return -1;
			}
			return buffer.size();
		}

		/**
		 * Returns an empty icon image before the first load instead of null.
		 */
		public Image getImage(){
			if(buffer == null) {
				return new javax.swing.ImageIcon().getImage();
			}
			return new javax.swing.ImageIcon(buffer.toByteArray()).getImage();
		}
  	}

	/**
	 * Modal credentials dialog. OK, or Enter in either field, fills result and sets confirmed
	 * before closing; Cancel, Escape and closing the window only dispose it, leaving confirmed
	 * false.
	 */
	private class CredentialsDialog extends JDialog implements ActionListener{

		JLabel userLabel;
		JLabel passwordLabel;
		JTextField userField;
		JPasswordField passwordField;
		JCheckBox saveBox;
		JButton okButton;
		JButton cancelButton;
		/**
		 * User, password and save flag, all empty strings until OK is pressed.
		 */
		String [] result = new String[]{"","",""};
		private String okCommand = "ok";
		private String cancelCommand = "cancel";
  		protected boolean confirmed = false;


		public CredentialsDialog(Frame parent, String message){
			super(parent, message, true);

			addWindowListener(new WindowAdapter(){public void windowClosing(WindowEvent e){dispose();}});
			getContentPane().setLayout(new BorderLayout());
			setResizable(false);
			layoutComponents();
			pack();
		}

		/**
		 * The Escape binding sits on the root pane in WHEN_IN_FOCUSED_WINDOW, so it closes the
		 * dialog from any focused field.
		 */
		protected JRootPane createRootPane(){
			JRootPane rootPane = new JRootPane();
			KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
			Action actionListener = new AbstractAction(){
				public void actionPerformed(ActionEvent actionEvent){dispose();}
			};
			InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
			inputMap.put(stroke, "dispose");
			ActionMap actionMap = rootPane.getActionMap();
			actionMap.put("dispose", actionListener);
			return rootPane;
		}

   		private void layoutComponents(){
   			getContentPane().add(createFormPanel(), BorderLayout.CENTER);
            getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		}

		private JPanel createFormPanel(){
			JPanel formPanel = new JPanel();
			GridBagLayout gbl = new GridBagLayout();
			// One constraints object is reused, so fill and insets carry over and only the changed
			// grid and weight values differ per component; labels sit in column 0, fields in the
			// stretching column 1, and the save box below the fields.
			GridBagConstraints gbc = new GridBagConstraints();
			formPanel.setLayout(gbl);
			userLabel = new JLabel(editor.getLangBase().getString("WEBDAV_USERNAME"));
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.insets = new Insets(2, 2, 2, 2);
            gbl.setConstraints(userLabel, gbc);
            formPanel.add(userLabel);
            userField = new JTextField();
            userField.setActionCommand(okCommand);
            userField.addActionListener(this);
            userField.setColumns(20);
           	gbc.weightx = 1;
           	gbc.gridx = 1;
            gbl.setConstraints(userField, gbc);
            formPanel.add(userField);

            passwordLabel = new JLabel(editor.getLangBase().getString("WEBDAV_USERPASSWORD"));
            gbc.weightx = 0;
           	gbc.gridx = 0;
           	gbc.gridy = 1;
            gbl.setConstraints(passwordLabel, gbc);
           	formPanel.add(passwordLabel);
           	passwordField = new JPasswordField();
           	passwordField.setActionCommand(okCommand);
            passwordField.addActionListener(this);
           	gbc.weightx = 1;
            gbc.gridx = 1;
            gbl.setConstraints(passwordField, gbc);
            formPanel.add(passwordField);

            saveBox = new JCheckBox(editor.getLangBase().getString("WEBDAV_SAVECREDENTIALS"));
            gbc.gridx = 1;
           	gbc.gridy = 2;
            gbl.setConstraints(saveBox, gbc);
           	formPanel.add(saveBox);
            return formPanel;
		}

        private JPanel createButtonPanel(){
            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
            okButton = new JButton(editor.getLangBase().getString("BTN_OK"));
            okButton.setActionCommand(okCommand);
            okButton.addActionListener(this);
            buttonPanel.add(okButton);
            cancelButton = new JButton(editor.getLangBase().getString("BTN_CANCEL"));
            cancelButton.setActionCommand(cancelCommand);
            cancelButton.addActionListener(this);
            buttonPanel.add(cancelButton);
            return buttonPanel;
        }

        private String[] getResult(){
			return result;
		}

        public void actionPerformed(ActionEvent event){
            String action = event.getActionCommand();
            if(okCommand.equals(action)){
            	result[0] = userField.getText();
            	result[1] = new String(passwordField.getPassword());
            	// The flag becomes "true" or "false", which loadCredentials reads to decide
            	// whether to save the credentials.
            	result[2] = Boolean.toString(saveBox.isSelected());
        		confirmed = true;
            	dispose();
            }
            else if(cancelCommand.equals(action)){
                dispose();
            }

        }
	}
}
