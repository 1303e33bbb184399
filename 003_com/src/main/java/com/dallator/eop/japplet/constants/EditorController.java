/*
 * EditorController connects a Swing editor bean to its hosting applet. It turns toolbar and menu
 * events into editor commands and uploads the document and its images and objects, either to
 * WebDAV servers or as multipart form posts. After an upload it rewrites the document's references
 * to point at the uploaded copies. It also runs license activation against a remote service, keeps
 * the license file in the user's home directory, and loads a thesaurus for synonym suggestions.
 * Open WebDAV connections are cached per configured URL in webdavConnections and reused by
 * connectWebdav, the upload methods and getResourceSummaries. Set up with the two-argument
 * constructor, setMenuBuilder and registerActions before events arrive; release drops every
 * reference, so nothing may be called afterwards.
 */
package com.dallator.eop.japplet.constants;

import com.lexicon.thesaurus.UserThesaurus;
import com.lexicon.thesaurus.ThesaurusSource;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.tabs.TitledItem;
import com.dallator.eop.bean.EditorBean2;
import com.dallator.eop.bean.EditorActionHandler;
import com.dallator.eop.bean.security.CredentialCodec;
import com.dallator.eop.editor.settings.FontRegistry;
import com.dallator.eop.editor.ResourceSource;
import com.dallator.eop.editor.document.AttributeSet;
import com.dallator.eop.editor.document.DocumentResource;
import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.util.ImageUtil;
import com.dallator.eop.editor.util.StreamUtil;
import com.dallator.eop.editor.util.UrlResolver;
import com.dallator.eop.japplet.SwingEditorApplet;
import com.dallator.eop.japplet.webdav.AboutDialog;
import com.dallator.eop.japplet.webdav.HistoryMenu;
import com.dallator.eop.japplet.about.ObjectUploader;
import com.dallator.eop.japplet.webdav.TablePicker;
import com.dallator.eop.japplet.webdav.ThesaurusDialog;
import com.dallator.eop.japplet.webdav.WebDavLocationDialog;
import com.dallator.eop.japplet.actions.ActionDescriptor;
import com.dallator.eop.japplet.actions.ActionPopupMenu;
import com.dallator.eop.japplet.actions.EditorToolBar;
import com.dallator.eop.japplet.config.LicenseActivator;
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
 * Most methods dereference editor, applet or actionHandler, so the no-argument constructor only
 * gives a shell whose fields must be filled before use.
 */
public class EditorController
{

	EditorBean2 editor = null;

	SwingEditorApplet applet = null;

	EditorActionHandler actionHandler =  null;

	/**
	 * Supplies the toolbar that anchors history menus, table pickers and list popups, and the
	 * action vectors for list menus; set through setMenuBuilder before any of those actions run.
	 */
	EditorToolBar menuBuilder;

	/**
	 * Holds the undo or redo item list most recently fetched by the ADVANCEDUNDO or ADVANCEDREDO
	 * action and handed to the history menu.
	 */
	Vector advancedHistory = new Vector();

	/**
	 * Cached owner frame for dialogs, maintained by getParentFrame and cleared when stand-alone
	 * mode changes, because the window hierarchy changes with it.
	 */
	Frame frame;

	boolean started = false;

	String serverUrl = null;

	Hashtable pendingItems = new Hashtable();

	/**
	 * Open WebDAV connections keyed by the settings' "url" string, so every action key configured
	 * with the same URL shares one connection and its session cookies.
	 */
	Hashtable webdavConnections = new Hashtable();

	/**
	 * WebdavResource wrappers keyed by action key; connectWebdav replaces the entry each time it
	 * is called for that key, including on a cache hit.
	 */
	Hashtable webdavResources = new Hashtable();
	
	/**
	 * activator and activationClient are created lazily by the license methods and nulled by
	 * release.
	 */
	private LicenseParser activator;

	private LicenseActivator activationClient;
	
	/**
	 * Last activation error text and detail; each failure path also hands the pair to
	 * editor.setTextPair.
	 */
	private String errorMessage;
	
	private String errorDetail;

	/**
	 * Semicolon-separated name=value pairs; when non-empty, connectWebdav sends them as session
	 * cookies instead of asking for credentials.
	 */
	private String webdavParams = null; 

	/**
	 * Reset to false at the start of each upload and set true when the user cancels a dialog or
	 * declines an overwrite, so callers can tell a cancel from a failure after a null result.
	 */
	private boolean uploadCancelled = false;

	public boolean disabled = false;

	/** Set by the applet's init thread once the editor is built; the SETHTMLDATAURL loader waits for it. */
	public volatile boolean loaded = false;
    
	/**
	 * Most recent table picker; created only while busy is false and confirmed by hideEventPopup
	 * only while busy is true.
	 */
	private TablePicker eventPopup;

	private boolean busy = false;

	/**
	 * Lazily loaded thesaurus shared by getThesaurus, getSynonymLists and the thesaurus dialog.
	 */
	private com.lexicon.thesaurus.Thesaurus thesaurus;

	/**
	 * Result codes of checkLicense: LICENSE_OK for a valid, activated license whose name matches,
	 * LICENSE_NO_ACTIVATION for a valid but not yet activated one, LICENSE_INVALID otherwise.
	 */
	public static final int LICENSE_OK = 1;
	
	public static final int LICENSE_NO_ACTIVATION = 17;

	public static final int LICENSE_INVALID = 16;

	/**
	 * actionHandler comes from the editor itself, so editor must be non-null here.
	 */
	public EditorController(EditorBean2 editor, SwingEditorApplet applet)
	{
		this.editor = editor;
		this.applet = applet;
		this.actionHandler = editor.getController();
	}
	
	public EditorController()
	{
	}

	public void setWebdavParams(String webdavParams)
	{
		this.webdavParams = webdavParams;
	}

	public void setMenuBuilder(EditorToolBar menuBuilder)
	{
		this.menuBuilder = menuBuilder;
	}

	public EditorActionHandler getActionHandler()
	{
		return actionHandler;
	}

	public boolean isUploadCancelled()
	{
		return uploadCancelled;
	}

	/**
	 * For IMAGE, UPLOADDOCUMENT and OBJECT, in that order, returns the cookies of the cached
	 * connection for that setting's URL, each cookie's toString joined by ";". A slot stays null
	 * when the setting is missing, no connection is cached for its URL yet, or the session has no
	 * cookies; an IOException is printed and that slot stays null.
	 */
	public String[] getResourceSummaries()
	{
		String summaries[] = new String[] {null, null, null};
		String sStrings[] = new String[] {"IMAGE", "UPLOADDOCUMENT", "OBJECT"};
		Hashtable attributes;
		int nPos;
		for (int i = 0; i < sStrings.length; i++)
		{
			attributes = editor.getUploadSettings(sStrings[i]);
			if (attributes != null)
			{
				org.apache.webdav.lib.WebdavResource connection = null;
				if (webdavConnections.get((String)attributes.get("url")) != null)
				{
					connection = (org.apache.webdav.lib.WebdavResource)webdavConnections.get((String)attributes.get("url"));
				}
				try
				{
					if (connection != null)
					{
						int j;
						Cookie[] resources = connection.retrieveSessionInstance().getState().getCookies();
						StringBuffer buffer = new StringBuffer();
						for (j = 0; j < resources.length; j++)
						{
							buffer.append(resources[j].toString() + ";");
						}
						// Drops the trailing separator: a buffer "x;y;" has its last ";" at index
						// 3, leaving "x;y".
						nPos = buffer.lastIndexOf(";");
						if (nPos != -1)
							summaries[i] = buffer.substring(0, nPos);
					}
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}
		return summaries;
	}

	/**
	 * These getters are thin delegates: each value comes straight from the editor bean and nothing
	 * is cached here.
	 */
	public String getDocumentUrl()
	{
		return editor.getStyleAtCaret();
	}


	public Vector getObjectList(boolean readFromDoc)
	{
		return editor.getStylesAtCaret(readFromDoc);
	}


	public String getEditorState()
	{
		return editor.getEffectiveStyleAtCaret();
	}


	public Vector getImageList()
	{
		return editor.getAvailableStyles();
	}


	public Vector getLinkList(boolean readFromDoc)
	{
		return editor.getAvailableStyles(readFromDoc);
	}


	public SwingEditorApplet getApplet()
	{
		return applet;
	}


	/**
	 * The history menus anchor at the toolbar; the last HistoryMenu argument is true for undo and
	 * false for redo.
	 */
	private void showAdvancedUndo(AWTEvent event, Vector actionList)
	{
		new HistoryMenu(editor, menuBuilder.getToolBar(), event, editor.getLangBase(), actionList, true);
	}


	private void showAdvancedRedo(AWTEvent event, Vector actionList)
	{
		new HistoryMenu(editor, menuBuilder.getToolBar(), event, editor.getLangBase(), actionList, false);
	}


	/**
	 * Returns one five-string row per upload: source file name, target file name, target path or
	 * URL, status code (or "OK"/"Failed"), and "image" or "object". It returns null when the
	 * action is not configured, nothing is found, the connection fails, the upload dialog is
	 * cancelled, or no target was chosen on the WebDAV path. A "username" setting selects WebDAV;
	 * without one each file goes to the setting's "url" as a multipart form post.
	 */
	public String[][] uploadObjects(String actionType)
	{
		uploadCancelled = false;

		/* the action type is not configured */
		if (editor.getUploadSettings(actionType) == null)
		{
			return null;
		}
		// Tracking is switched on around discovery and connection and switched off again on every
		// return of this phase, before the dialog appears.
		editor.setTrackingEnabled(true);

		/* Discover which objects and/or images (depending on the current action) */
		Vector objects = new Vector();

		// Only the four action types named here fill the vector; any other type leaves it empty,
		// so the method returns null below.
		if (actionType.equals("UPLOADIMAGES"))
		{
			objects = editor.findSettingValues(actionType);
		}
		else if (actionType.equals("UPLOADOBJECTS"))
		{
			objects = editor.getSettingList(actionType);
		}
		else if (actionType.equals("UPLOADOBJECTSANDIMAGES") ||
		         actionType.equals("UPLOADALL"))
		{
			Vector images = editor.findSettingValues(actionType);
			objects = editor.getSettingList(actionType);
			// The combined action types list objects first, with the images appended after them.
			objects.addAll(images);
		}

		if (objects.size() == 0)
		{
			/* no objects or images found, nothing to do */
			editor.setTrackingEnabled(false);
			return null;
		}

		// The absence of a username setting alone chooses the form-post path; no connection is
		// opened for it.
		boolean noCredentials = editor.getUploadSettings(actionType).get("username") == null;

		org.apache.webdav.lib.WebdavResource connection = null;
		if (!noCredentials)
		{
			connection = connectWebdav(actionType);
			if (connection != null)
			{
				try
				{
					// Listing the children acts as a connection probe; any exception aborts the
					// upload with the "unavailable" dialog.
					connection.getChildResources();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					editor.setTrackingEnabled(false);
					JOptionPane.showMessageDialog(applet, editor.getLangBase().getString("WEBDAV_CONN_UNAVAIL"),
							editor.getLangBase().getString("WEBDAV_CONN_UNAVAIL_TTL"), JOptionPane.ERROR_MESSAGE);
					return null;
				}
			}
			// A 404 status on the probed collection is treated the same as having no connection.
			if (connection == null || connection.getStatusCode() == 404)
			{
				editor.setTrackingEnabled(false);
				JOptionPane.showMessageDialog(applet, editor.getLangBase().getString("WEBDAV_CONN_UNAVAIL"),
						editor.getLangBase().getString("WEBDAV_CONN_UNAVAIL_TTL"), JOptionPane.ERROR_MESSAGE);
				return null;
			}
		}

		editor.setTrackingEnabled(false);

		/* group objects sharing the same url */
		Vector uniqueObjects = new Vector();
		// Maps each source URL to every resource that uses it, while uniqueObjects keeps only the
		// first of each. This way one upload rewrites all references: three images where two share
		// a src give two unique entries and one two-element group.
		Hashtable duplicates = new Hashtable();
		for (int i = 0; i < objects.size(); i++)
		{
			if (!duplicates.containsKey(((DocumentResource)objects.elementAt(i)).getUrl()))
			{
				uniqueObjects.addElement(objects.elementAt(i));
				Vector subList = new Vector();
				subList.addElement(objects.elementAt(i));
				duplicates.put(((DocumentResource)objects.elementAt(i)).getUrl(), subList);
			}
			else
			{
				Vector subList = (Vector)duplicates.get(((DocumentResource)objects.elementAt(i)).getUrl());
				subList.addElement(objects.elementAt(i));
			}
		}

		ObjectUploader dlg = null;

		// A missing "defaultdialog" setting means the dialog is shown; only an explicit Boolean
		// false skips it. Then every found resource is uploaded under its own title, duplicates
		// included.
		boolean bDisplayDefaultDlg = editor.getUploadSettings(actionType).get("defaultdialog") == null
				|| ((Boolean)editor.getUploadSettings(actionType).get("defaultdialog")).booleanValue();

		if (bDisplayDefaultDlg)
			dlg = new ObjectUploader(uniqueObjects, actionType, this, editor, getParentFrame(), connection, noCredentials);

		String[][] list = null;
		boolean success = true;

		// On cancel the list stays null, so null is returned with uploadCancelled set.
		if (bDisplayDefaultDlg && dlg.isCancelled())
		{
			uploadCancelled = true;
		}
		else
		{
			String encoding = (editor.getDefaultEncoding() == null || editor.getDefaultEncoding().trim().length() <= 0 ? "UTF-8" : editor.getDefaultEncoding().trim());
			String serverMsg = editor.getLangBase().getString("UPLOADOBJDLG_UPLOADOBJSTATUS") + ": \n\n";
			// Records what has been sent: target paths on the WebDAV path and source URLs on the
			// form path. A second entry with the same key is not sent again.
			Vector uploaded = new Vector();
			Hashtable objectList;

			if (!bDisplayDefaultDlg)
			{
				objectList = new Hashtable();

				Enumeration enumElems = objects.elements();

				while (enumElems.hasMoreElements())
				{
					DocumentResource document = (DocumentResource) enumElems.nextElement();
					objectList.put(document, document.getTitle());
				}
			}
			else
			{
				objectList = dlg.getUploadPaths();
			}

			if (!noCredentials)
			{
				if (connection != null)
				{
					// An empty selection from the dialog ends the upload with null and no status
					// message.
					if (objectList.size() == 0)
						return null;

					// Rows follow the dialog's key order. A key whose target was already sent
					// leaves its row's cells null, because returnValueIndex still advances.
					list = new String[objectList.size()][5];

					editor.setTrackingEnabled(true);
					int returnValueIndex = 0;

					Enumeration enumElems = objectList.keys();
					while (enumElems.hasMoreElements())
					{
						DocumentResource docObj = (DocumentResource) enumElems.nextElement();

						String targetPath = (String) objectList.get(docObj);

						try
						{
							int code = 0;
							// Targets are relative to the connection's path: "/dav/img" and a
							// selected "a.png" give "/dav/img/a.png".
							String target = connection.getPath();
							if (!target.endsWith("/"))
								target += "/";

							targetPath = target + targetPath;

							if (!uploaded.contains(targetPath))
							{
								System.out.println("Uploading " + targetPath);

								connection.putMethod(targetPath, UrlResolver.asUrl(new URL(editor.resolveUrl(docObj.getUrl().toString()))));
								code = connection.getStatusCode();
								uploaded.add(targetPath);

								System.out.println("Upload status result: " + connection.getStatusMessage());

								String url = docObj.getTitle();

								list[returnValueIndex][0] = url.substring(url.lastIndexOf("/") + 1, url.length()); //source path
								list[returnValueIndex][1] = targetPath.substring(targetPath.lastIndexOf("/") + 1, targetPath.length()); //target path
								list[returnValueIndex][2] = targetPath;
								list[returnValueIndex][3] = new Integer(code).toString();
								if (docObj.getResourceKind() == 1)
									list[returnValueIndex][4] = "image";
								else
									list[returnValueIndex][4] = "object";
							}

							// Only a 2xx status binds the upload back into the document; any other
							// status adds a failure line to serverMsg.
							if (code >= 200 && code < 300)
							{
								String targetAddress = connection.getHttpURL().toString();

								URL tmpUrl = new URL(targetAddress);
								String host = tmpUrl.getProtocol() + "://" + tmpUrl.getHost();
								String server = tmpUrl.getPort() == -1 ? host : host + ":" + tmpUrl.getPort();

								/*
								 * bind the uploaded object to the editor and maintain
								 * the list of uploaded objects
								 */
								bindUploadedUrls(server + encodeFileUrl(targetPath), (String)editor.getUploadSettings(actionType).get("baseurl"),
										((Vector)duplicates.get(docObj.getUrl())).elements());

								serverMsg +=
										editor.getLangBase().getString("UPLOADOBJDLG_UPLOADING") + " " +
										targetPath +
										"\n" +
										editor.getLangBase().getString("UPLOADOBJ_SUCCESS") +
										": " + connection.getStatusMessage() + "\n";
							}
							else
							{
								// Failures only accumulate messages; the dialog at the end is
								// shown once if any upload failed.
								success = false;

								serverMsg +=
										editor.getLangBase().getString("UPLOADOBJDLG_UPLOADING") +
										" " + targetPath +
										"\n" +
										editor.getLangBase().getString("UPLOADOBJ_FAILED") +
										": " + connection.getStatusMessage() + "\n";
							}
						}
						catch (Exception ex)
						{
							// An exception during one upload is recorded and the loop goes on with
							// the next key.
							success = false;
							ex.printStackTrace();
							System.out.println("Upload status result: " + ex);
							serverMsg += editor.getLangBase().getString("UPLOADOBJDLG_UPLOADING") + " " +
									targetPath +
									"\n" +
									editor.getLangBase().getString("UPLOADOBJ_FAILED") +
									": " + ex.getMessage() + "\n";
						}
						returnValueIndex++;
					}

					editor.setTrackingEnabled(false);
				}
			}
			else
			{
				/* no webdav */
				editor.setTrackingEnabled(true);
				list = new String[objectList.size()][5];
				int returnValueIndex = 0;

				Enumeration iter = objectList.keys();

				while (iter.hasMoreElements())
				{
					DocumentResource docObj = (DocumentResource) iter.nextElement();
					// The form path skips a resource whose source URL was already posted; its row
					// stays null as well.
					if (!uploaded.contains(docObj.getUrl()))
					{
						/* bind the uploaded object to the editor */
						String strFileName = (String) objectList.get(docObj);
						// bindUploadedUrl returns the server's response body, or null when the
						// request failed.
						String statusMsg = bindUploadedUrl(actionType, docObj.getTitle(), strFileName);

						uploaded.add(docObj.getUrl());

						String url = docObj.getTitle();

						list[returnValueIndex][0] = url.substring(url.lastIndexOf("/") + 1, url.length()); /* source path */
						list[returnValueIndex][1] = strFileName.substring(strFileName.lastIndexOf("/") + 1, strFileName.length()); /* target path */

						// The response must contain "OK"; anything else, including null, marks the
						// row "Failed".
						if (statusMsg != null && statusMsg.indexOf("OK") != -1)
						{
							/* Parse the status message and repair the object and/or image url */
							list[returnValueIndex][2] = "";

							try
							{
								int pos = statusMsg.indexOf("|") + 1;

								String targetUrl = statusMsg.substring(pos, statusMsg.indexOf("|", pos));
								list[returnValueIndex][2] = targetUrl;

								bindUploadedUrls(targetUrl, (String)editor.getUploadSettings(actionType).get("baseurl"),
										((Vector)duplicates.get(docObj.getUrl())).elements());
								list[returnValueIndex][3] = "OK";
								serverMsg += "Uploading " + strFileName + "\n" + editor.getLangBase().getString("UPLOADOBJ_SUCCESS") + "\n";
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
								list[returnValueIndex][3] = "Failed";
								success = false;
								serverMsg += "Uploading " + strFileName + "\n" + editor.getLangBase().getString("UPLOADOBJ_FAILED") + "\n";
							}
						}
						else
						{
							list[returnValueIndex][2] = "";
							list[returnValueIndex][3] = "Failed";
							success = false;
							serverMsg += "Uploading " + strFileName + "\n" + editor.getLangBase().getString("UPLOADOBJ_FAILED") + "\n";
						}

						if (docObj.getResourceKind() == 1)
							list[returnValueIndex][4] = "image";
						else
							list[returnValueIndex][4] = "object";
					}
					returnValueIndex++;
				}

				editor.setTrackingEnabled(false);
			}

			// The accumulated per-file report is shown in a 450x150 scrollable text area only when
			// at least one upload failed.
			if (!success)
			{
				JTextArea area = new JTextArea(serverMsg);
				area.setEditable(false);
				JScrollPane scroller = new JScrollPane(area);
				scroller.setPreferredSize(new Dimension(450, 150));
				JOptionPane.showMessageDialog(applet, scroller,
						editor.getLangBase().getString("UPLOADOBJ_STATUS_TTL"), JOptionPane.INFORMATION_MESSAGE);
			}
		}
		return list;
	}

	/**
	 * Points every affected resource at the uploaded copy. A non-empty base URL first passes the
	 * address through EditorBean2.resolveUrl with the normalized base. Kind 1 sets the parent
	 * element's "src" and the resource's own URL, which keeps the absolute address. Kind 2 blanks
	 * an existing "codebase", sets "data" and reloads; other kinds are left unchanged. Each parent
	 * must be an HtmlElement.
	 */
	private static void bindUploadedUrls(String targetAddress, String strBaseUrl, Enumeration iterAffectedObjects) throws Exception
	{
		String resolvedAddress = targetAddress;

		if (null != strBaseUrl && 0 < strBaseUrl.length())
		{
			resolvedAddress = EditorBean2.resolveUrl(new URI(strBaseUrl).normalize().toURL(), new URL(resolvedAddress));
		}

		while (iterAffectedObjects.hasMoreElements())
		{
			DocumentResource currentObject = (DocumentResource) iterAffectedObjects.nextElement();
			AttributeSet attributeList = ((HtmlElement)currentObject.getParent()).getAttributes();

			if (currentObject.getResourceKind() == 1)
			{
				attributeList.setProperty("src", resolvedAddress);
				currentObject.setUrl(new URL(targetAddress));
			}
			else if (currentObject.getResourceKind() == 2)
			{
				if (attributeList.getProperty("codebase") != null)
				{
					attributeList.setProperty("codebase", "");
				}

				attributeList.setProperty("data", resolvedAddress);
				currentObject.reload();
			}
		}
	}

	/**
	 * Returns a single row [empty, empty, target path, status code, "document"], or null when not
	 * configured, too large, not connected, or cancelled.
	 */
	public String[][] uploadDocument(String actionType)
	{
		uploadCancelled = false;
		Hashtable attributes = editor.getUploadSettings(actionType);

		if (attributes == null)
		{
			return null;
		}
		String content = editor.getDocumentContent();
		int length2 = (content.toCharArray()).length;
		// "maxsize" is a character count: with "1000" and a 1200-character document the method
		// returns null without a message. An unparsable value is ignored.
		if (attributes.get("maxsize") != null)
		{
			int length = -1;
			try
			{
				length = new Integer((String)attributes.get("maxsize")).intValue();
			}
			catch (NumberFormatException ex)
			{
			}

			if (length != -1 && length2 > length)
			{
				return null;
			}
		}

		editor.setTrackingEnabled(true);

		/* connect WebDAV server */
		org.apache.webdav.lib.WebdavResource connection = connectWebdav("UPLOADDOCUMENT");
		if (connection != null)
		{
			try
			{
				connection.getChildResources();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				editor.setTrackingEnabled(false);
				JOptionPane.showMessageDialog(applet, editor.getLangBase().getString("WEBDAV_CONN_UNAVAIL"),
						editor.getLangBase().getString("WEBDAV_CONN_UNAVAIL_TTL"), JOptionPane.ERROR_MESSAGE);
				return null;
			}
		}

		if (connection == null || connection.getStatusCode() == 404)
		{
			editor.setTrackingEnabled(false);
			JOptionPane.showMessageDialog(applet, editor.getLangBase().getString("WEBDAV_CONN_UNAVAIL"),
					editor.getLangBase().getString("WEBDAV_CONN_UNAVAIL_TTL"), JOptionPane.ERROR_MESSAGE);
			return null;
		}

		// The root node lists the whole collection tree for the location dialog; "fullaccess" must
		// be Boolean.TRUE to be passed on as true.
		WebdavNode root = new WebdavNode("UPLOADDOCUMENT", connection, false);
		editor.setTrackingEnabled(false);
		String strTarget = new WebDavLocationDialog(actionType, this, false, (String)attributes.get("url"),
				root, editor.getLangBase(), getParentFrame(), editor.getLangBase().getString("UPLOADDOCUMENT"), true,
				editor.getUploadSettings(actionType) != null && Boolean.TRUE.equals(editor.getUploadSettings(actionType).get("fullaccess"))).getSelectedPath();

		String[][] list = null;

		// A null or empty path from the dialog counts as a cancel.
		if (strTarget != null && strTarget.length() > 0)
		{
			if (connection != null)
			{
				boolean ret = true;
				String url;

				// An existing target needs an explicit Yes; No and Cancel both mark the upload
				// cancelled and return null.
				if (isResourceAvailable("UPLOADDOCUMENT", strTarget))
				{
					url = strTarget.substring(strTarget.lastIndexOf("/") + 1, strTarget.length());
					if (JOptionPane.showConfirmDialog(applet, editor.getLangBase().getString("OVERWRITE_FILE_MSG1") + " " + url + " " + editor.getLangBase().getString("OVERWRITE_FILE_MSG2"),
							editor.getLangBase().getString("OVERWRITE_FILE_TTL"),
							JOptionPane.YES_NO_CANCEL_OPTION) != JOptionPane.YES_OPTION)
					{
						ret = false;
					}
				}

				if (ret)
				{
					editor.setTrackingEnabled(true);
					list = new String[1][5];

					try
					{
						// The document text is written as is; a status outside 2xx shows a failure
						// dialog, but the row with that code is still returned.
						connection.putMethod(strTarget, content);
						int code = connection.getStatusCode();
						list[0][0] = "";
						list[0][1] = "";
						list[0][2] = strTarget;
						list[0][3] = new Integer(code).toString();
						list[0][4] = "document";

						System.out.println("Upload status result: " + connection.getStatusMessage());
						if (code < 200 || code >= 300)
						{
							JOptionPane.showMessageDialog(applet,
									editor.getLangBase().getString("UPLOADDOCUMENT_STATUS_FAILED"),
									editor.getLangBase().getString("UPLOADDOCUMENT_STATUS_TTL"), JOptionPane.INFORMATION_MESSAGE);
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						System.out.println("Upload status result: " + ex);
						JOptionPane.showMessageDialog(applet,
								editor.getLangBase().getString("UPLOADDOCUMENT_STATUS_FAILED"),
								editor.getLangBase().getString("UPLOADDOCUMENT_STATUS_TTL"), JOptionPane.INFORMATION_MESSAGE);
					}

					editor.setTrackingEnabled(false);
				}
				else
				{
					uploadCancelled = true;
				}
			}
		}
		else
		{
			uploadCancelled = true;
		}

		return list;
	}


	public boolean isResourceAvailable(String strKey, String location)
	{
		boolean result = false;
		try
		{
			org.apache.webdav.lib.WebdavResource gaConnection;

			URL baseUrl = applet.getCodeBase();
			URL url = new URL(baseUrl, location);
			HttpURL contentLocation = new HttpURL(url.toString());

			Hashtable attributes = editor.getUploadSettings(strKey);
			if (attributes == null)
			{
				return result;
			}

			contentLocation.setUserinfo((String)attributes.get("username"), (String)attributes.get("userpassword"));

			gaConnection = new org.apache.webdav.lib.WebdavResource(contentLocation);
			result = gaConnection.exists();
			gaConnection.close();
		}
		catch (Exception ex)
		{
			result = false;
		}
		return result;
	}


	public void setFolder(String strKey)
	{
		editor.removeSetting(strKey);
	}


	/**
	 * Posts one file as multipart/form-data to the setting's "url", resolved against the code
	 * base, in a single field named "uploadfile" whose filename is target. The body comes from
	 * source, resolved through the editor. It returns the response body, or null if any step
	 * throws. The editor's clipboard text, when set, is sent as the Cookie header.
	 */
	private String bindUploadedUrl(String actionType, String source, String target)
	{
		URL url = null;
		String response = null;

		try
		{
			String targetUrl = (String)editor.getUploadSettings(actionType).get("url");
			url = new URL(applet.getCodeBase(), targetUrl);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}

		DataOutputStream ostream = null;
		try
		{
			URLConnection con = UrlResolver.asUrl(url).openConnection();

			// The later setUseCaches(false) is the one in effect for this request.
			con.setDefaultUseCaches(true);
			con.setUseCaches(true);

			if (editor.getClipboardText() != null)
				con.setRequestProperty("Cookie", editor.getClipboardText());
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);

			// The boundary gets the current time appended so it differs between calls; it must not
			// occur inside the file data.
			String charEncoding = "--stcejBooRpNotidelaEr" + System.currentTimeMillis();

			con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + charEncoding);

			ostream = new DataOutputStream(con.getOutputStream());
			StringBuffer sb = new StringBuffer();

			sb.append("--" + charEncoding + "\r\n");
			sb.append("Content-Disposition: form-data; name=\"uploadfile\"; filename=\"" + target + "\"\r\n");
			sb.append("Content-Type:application/octet-stream\r\n");
			sb.append("\r\n");
			ostream.write(sb.toString().getBytes());
			InputStream isr;
			// If the source cannot be opened, isr stays null and the first read throws an
			// IOException. The outer catch then makes the method return null.
			URL docUrl = new URL(editor.resolveUrl(source));
			try
			{
				URLConnection docconnection = UrlResolver.asUrl(docUrl).openConnection();

				docconnection.setDefaultUseCaches(true);
				docconnection.setUseCaches(true);

				if (docconnection instanceof HttpURLConnection)
				{
					HttpURLConnection httpConnection = (HttpURLConnection)docconnection;
					httpConnection.setRequestMethod("GET");
				}
				isr = docconnection.getInputStream();
			}
			catch (Exception ex)
			{
				isr = null;
			}

			byte buf[] = new byte[1024];

			int StringCount = 0;
			BufferedInputStream bis = new BufferedInputStream(isr);

			try
			{
				// Copies each chunk to an exact-length array so only the bytes read are sent.
				while ((StringCount = bis.read(buf)) != -1)
				{
					byte kk[] = new byte[StringCount];
					System.arraycopy(buf, 0, kk, 0, StringCount);
					ostream.write(kk);
				}
			}
			finally
			{
				bis.close();
			}
			sb = new StringBuffer();
			// The closing boundary ends with "--" and must follow the file bytes directly after
			// CRLF.
			sb.append("\r\n--" + charEncoding + "--\r\n");
			ostream.write(sb.toString().getBytes());
			ostream.flush();
			ostream.close();

			bis = new BufferedInputStream(con.getInputStream());

			while (true)
			{
				byte[] kk = new byte[4096];
				int n = bis.read(kk);
				if (n == -1)
				{
					bis.close();
					return response;
				}
				// Chunks of up to 4096 bytes are decoded with the platform default charset and
				// appended; an empty body returns null.
				response = (response == null ? "" : response) + new String(kk, 0, n);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				if (ostream != null)
					ostream.close();
			}
			catch (IOException ex)
			{
			}
		}
		return response;
	}


	public void handleActionEvent(ActionEvent event)
	{
		handleActionEvent((AWTEvent) event);
	}


	/**
	 * The source must be an ActionDescriptor; its display name is the action id. Font, paragraph
	 * and style sheet actions take their parameter from the dropdown selection or the menu item
	 * text. Dropdown items are either a String or an Object[] whose first element is the label.
	 */
	public void handleActionEvent(AWTEvent event)
	{
		String strAction = ((ActionDescriptor)event.getSource()).getDisplayName();
		Object source = event.getSource();
		String param = null;

		/* font size and font name actions are commands,
		 * everything else is actions
		 */
		if (strAction.equals("FONTSIZE") || strAction.equals("FONTTYPE"))
			param = source instanceof EditorToolBar.DropdownCombo ?
				(String)((EditorToolBar.DropdownCombo)source).getSelectedItem() :
				((JMenuItem)source).getText();
		else if (strAction.equals("PARAGRAPHSTYLE"))
		{
			String paraStyle = "";
			if (source instanceof EditorToolBar.DropdownCombo)
			{
				Object items = ((EditorToolBar.DropdownCombo)source).getSelectedItem();
				if (items instanceof String)
				{
					paraStyle = (String)items;
				}
				else
				{
					paraStyle = ((Object[])items)[0].toString();
				}
			}
			else
				paraStyle = ((JMenuItem)source).getText();

			param = toStyleName(paraStyle);
		}
		else if (strAction.equals("STYLESHEET"))
		{
			String paraStyle = "";
			if (source instanceof EditorToolBar.DropdownCombo)
			{
				Object items = ((EditorToolBar.DropdownCombo)source).getSelectedItem();
				if (items instanceof String)
				{
					paraStyle = (String)items;
				}
				else
				{
					paraStyle = ((Object[])items)[0].toString();
				}
			}
			else
				paraStyle = ((JMenuItem)source).getText();

			// The localized "NFZ" label stands for no style sheet and is passed on as null.
			if (paraStyle != null && paraStyle.equals(editor.getLangBase().getString("NFZ")))
				paraStyle = null;

			param = paraStyle;
		}
		else if (strAction.equals("ADVANCEDSTYLESHEET"))
		{
			String paraStyle = "";
			if (source instanceof EditorToolBar.DropdownCombo)
			{
				EditorToolBar.DropdownCombo combo = (EditorToolBar.DropdownCombo)source;
				Object items = combo.getSelectedItem();
				if (items instanceof String)
				{
					paraStyle = (String)items;
				}
				else
				{
					paraStyle = ((Object[])items)[0].toString();
				}
			}
			else
				paraStyle = ((JMenuItem)source).getText();

			// The localized "NFZA" label means none; any other label is mapped through
			// toStyleName.
			if (null != paraStyle)
				if (paraStyle.equals(editor.getLangBase().getString("NFZA")))
					paraStyle = null;
				else
					paraStyle = toStyleName(paraStyle);

			param = paraStyle;
		}
		else if (strAction.length() < 1)
		{
			// An empty display name marks a combo whose items are Hashtables carrying the real
			// action id under "actionid" and the parameter under "localeid".
			Object items = ((EditorToolBar.DropdownCombo)source).getSelectedItem();

			strAction = ((Hashtable)items).get("actionid").toString();
			param = ((Hashtable)items).get("localeid").toString();
		}

		dispatchAction(strAction, param, event);
	}


	/**
	 * Parameterised actions go to runCommand; every other action goes to executeCommand. The event
	 * is cast to ActionEvent in both cases. Any exception is printed, and the
	 * ONINVOKEACTIONFINISHEDEXECUTING notification is then skipped.
	 */
	public void dispatchAction(String action, String param, AWTEvent event)
	{
		try
		{
			/* font, paragraph and style sheet actions are commands with a parameter */
			if (action.equals("FONTSIZE") || action.equals("FONTTYPE") || action.equals("PARAGRAPHSTYLE") || action.equals("STYLESHEET") || action.equals("ADVANCEDSTYLESHEET"))
			{
				actionHandler.runCommand(action, param, (ActionEvent)event);
			}
			else
			{
				// Before dialogs that browse resources run, a WebDAV tree is handed to the editor
				// whenever the matching settings contain a username. DIFF takes part only while
				// compare is disabled.
				if (action.equals("IMAGE") || action.equals("OBJECT") || action.equals("LINK") || action.equals("LOAD") ||
					action.equals("PAGEPROPERTIES") ||
					(!editor.isCompareEnabled() && action.equals("DIFF")))
				{
					// PAGEPROPERTIES borrows the IMAGE settings and DIFF borrows the LOAD
					// settings.
					String disp = action;
					if (disp.equals("PAGEPROPERTIES"))
						disp = "IMAGE";
					else if (disp.equals("DIFF"))
						disp = "LOAD";

					if (editor.getUploadSettings(disp) != null && editor.getUploadSettings(disp).get("username") != null)
					{
						editor.setTrackingEnabled(true);

						WebdavNode resource = null;

						org.apache.webdav.lib.WebdavResource connection = connectWebdav(disp);
						if (connection != null && connection.getStatusCode() != 404)
						{
							try
							{
								resource = new WebdavNode(disp, connection, false);
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}

							// If building the node throws, null is passed to insertNode.
							editor.insertNode(disp, resource);
						}

						editor.setTrackingEnabled(false);
					}
				}

				actionHandler.executeCommand(action, (ActionEvent)event);
			}

			applet.callEOPEventHandler("ONINVOKEACTIONFINISHEDEXECUTING");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void setStandAloneMode()
	{
		// Inverts the STANDALONE action's current checked state.
		setStandAloneMode(!actionHandler.isActionChecked("STANDALONE"));
	}


	/**
	 * Maps a localized paragraph label back to its tag name: if "PH2" resolves to "Heading 2",
	 * that label returns "H2". An unmatched label is returned unchanged.
	 */
	String toStyleName(String strName)
	{
		if (strName.equals(editor.getLangBase().getString("PH1")))
		{
			strName = "H1";
		}
		else if (strName.equals(editor.getLangBase().getString("PH2")))
		{
			strName = "H2";
		}
		else if (strName.equals(editor.getLangBase().getString("PH3")))
		{
			strName = "H3";
		}
		else if (strName.equals(editor.getLangBase().getString("PH4")))
		{
			strName = "H4";
		}
		else if (strName.equals(editor.getLangBase().getString("PH5")))
		{
			strName = "H5";
		}
		else if (strName.equals(editor.getLangBase().getString("PH6")))
		{
			strName = "H6";
		}
		else if (strName.equals(editor.getLangBase().getString("PSD")))
		{
			strName = "STANDARD";
		}
		else if (strName.equals(editor.getLangBase().getString("PRE")))
		{
			strName = "PRE";
		}
		else if (strName.equals(editor.getLangBase().getString("DIV")))
		{
			strName = "DIV";
		}
		else if (strName.equals(editor.getLangBase().getString("NONE")))
		{
			strName = "NONE";
		}
		return strName;
	}


	/**
	 * Maps an action key to the suffix of the stored "webdavcredentials" property. UPLOADALL
	 * matches the document branch first; keys not listed are returned unchanged.
	 */
	private String toWebdavKey(String key)
	{
		if (key.equals("UPLOADIMAGES") || key.equals("IMAGE")) 
		{
			key = "image";
		}
		else if (key.equals("UPLOADDOCUMENT") || key.equals("LINK") || key.equals("LOAD") || key.equals("UPLOADALL")) 
		{
			key = "document";
		}
		else if (key.equals("UPLOADOBJECTSANDIMAGES") || key.equals("UPLOADOBJECTS") || key.equals("OBJECT") || key.equals("UPLOADALL")) 
		{
			key = "object";
		}
		return key;
	}


	void showInfoDialog()
	{
		AboutDialog d = new AboutDialog(applet, this, editor, getParentFrame(), editor.getSelectionModel(), "Acme WebEdit Pro", "2000-2014");
		d.centerOnComponent(getParentFrame(), d);
		d.setModal(true);
		d.show();
	}


	/**
	 * While busy is set, no new picker is created.
	 */
	void showInsertTableWizard(AWTEvent event)
	{
		if (busy == false)
		{
			eventPopup = new TablePicker(event, editor.getLangBase(), editor, menuBuilder.getToolBar());
		}
	}


	/**
	 * Confirms the pending table selection only while busy is set; otherwise the popup is left
	 * alone.
	 */
	public void hideEventPopup()
	{
		if (eventPopup != null)
		{
			if (busy == true)
			{
				eventPopup.confirmSelection();
			}
		}
	}


	public boolean isEventPopupVisible()
	{
		if (eventPopup != null)
		{
			return eventPopup.isPopupVisible();
		}
		return false;
	}

	public void setBusy(boolean busy)
	{
		this.busy = busy;
	}

	public boolean isBusy()
	{
		return busy;
	}

	/**
	 * Tries a class resource "/" + strUrl (via UrlResolver and the code base) first, then the URL
	 * relative to the code base. With clipboard text set, the bytes are fetched with it as the
	 * Cookie header; otherwise ImageIcon loads the URL. A MediaTracker then waits until the image
	 * is fully loaded.
	 */
	public Image loadImage(String strUrl)
	{
		Image image = null;
		InputStream in = null;
		BufferedInputStream bis = null;
		try
		{
			in = ImageUtil.openStreamQuietly(UrlResolver.resolveResource(getClass(), "/" + strUrl, getCodeBase()), true);
			
			if (in != null)
			{
				bis = new BufferedInputStream(in);
				byte [] buffer = StreamUtil.readStreamBytes(bis);
				Toolkit toolkit = Toolkit.getDefaultToolkit();
				image = toolkit.createImage(buffer);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			// A null stream makes the first close throw, which is swallowed.
			try
			{
				in.close();
				bis.close();
			}
			catch (Exception ex)
			{
			}
		}

		if (image == null)
		{
			try
			{
				URL url = new URL(getCodeBase(), strUrl);
				url = UrlResolver.asUrl(url);
				if (editor.getClipboardText() != null)
				{
					URLConnection con = url.openConnection();
					con.setDefaultUseCaches(true);
					con.setUseCaches(true);
					con.setRequestProperty("Cookie", editor.getClipboardText());
					BufferedInputStream cbis = new BufferedInputStream(con.getInputStream());
					try
					{
						image = Toolkit.getDefaultToolkit().createImage(StreamUtil.readStreamBytes(cbis));
					}
					finally
					{
						cbis.close();
					}
				}
				else
				{
					// Opening and closing the stream first makes a missing image throw here. The
					// swallowed exception then leaves image null instead of an ImageIcon.
					url.openStream().close();
					ImageIcon icon = new ImageIcon(url);
					image = icon.getImage();
				}
			}
			catch (Exception ex)
			{
			}
		}
		MediaTracker mt = new MediaTracker(applet);

		mt.addImage(image, 1);

		try
		{
			mt.waitForID(1);
		}
		catch (InterruptedException ex)
		{
			ex.printStackTrace();
		}

		return image;
	}



	/**
	 * When non-empty, the HELP action opens this URL instead of the bundled help pages.
	 */
	public void setServerUrl(String url)
	{
		serverUrl = url;
	}


	public String getServerUrl()
	{
		return serverUrl;
	}


	public URL getCodeBase()
	{
		return applet.getCodeBase();
	}


	public Vector getTableList(boolean readFromDoc)
	{
		return editor.getVisibleItems(readFromDoc);
	}


	public FontRegistry getEditorSettings()
	{
		return editor.getEditorState();
	}


	public Vector getParagraphStyles()
	{
		return editor.getPageList();
	}



	/**
	 * Passes "true" or "false" to the applet and drops the cached frame, since the component now
	 * sits in a different window.
	 */
	private void setStandAloneMode(boolean mode)
	{
		String str = "true";
		if (!mode)
			str = "false";

		applet.setStandAloneMode(str);
		frame = null;
	}


	private void applyListType(AWTEvent event, String type)
	{
		// Compared case-insensitively, so the "UnOrder" passed by ActionEntry matches "unOrder".
		if (type.equalsIgnoreCase("order"))
			showPopupMenu(event, menuBuilder.getActionVector("ORDEREDLIST"));
		else if (type.equalsIgnoreCase("unOrder"))
			showPopupMenu(event, menuBuilder.getActionVector("UNORDEREDLIST"));
	}


	public void showListMenu(AWTEvent event, String Type)
	{
		showPopupMenu(event, menuBuilder.getActionVector(Type));
	}


	/**
	 * Null until connectWebdav has run for strKey.
	 */
	public WebdavResource getWebdavResource(String strKey)
	{
		return (WebdavResource) webdavResources.get(strKey);
	}


	/**
	 * Returns a connection for the settings of strKey. A cached connection for the same URL is
	 * reused; otherwise one is built from the URL relative to the code base, using webdavParams
	 * cookies or credentials from promptLogin. An HttpException marks a login error, followed by
	 * up to two retries, each confirmed by the user. The "debug" setting must be present as a
	 * Boolean, because it is unboxed here. It returns null when the user cancels or every attempt
	 * fails.
	 */
	private org.apache.webdav.lib.WebdavResource connectWebdav(String strKey)
	{
		org.apache.webdav.lib.WebdavResource gaConnection = null;

		boolean isSuccess = false;
		boolean isWebdaverror = false;

		Hashtable attributes = editor.getUploadSettings(strKey);

		if (attributes == null)
		{
			return null;
		}

		// Clears any cancel flag left by a previous prompt; promptLogin sets it to "true" when the
		// user dismisses the dialog.
		attributes.put("isCancel", "false");
		String strUrl = (String)attributes.get("url");
		// A cache hit still wraps the connection in a fresh WebdavResource and registers it with
		// the editor for this key.
		if (webdavConnections.get(strUrl) != null)
		{
			org.apache.webdav.lib.WebdavResource cached = (org.apache.webdav.lib.WebdavResource)webdavConnections.get(strUrl);
			WebdavResource resource = new WebdavResource(strKey, cached);

			editor.insertElement(strKey, resource);
			webdavResources.put(strKey, resource);
			return cached;
		}

		try
		{
			if ((Boolean)editor.getUploadSettings(strKey).get("debug"))
				System.out.println("Connecting to Webdav at " + strUrl);
			URL baseUrl = applet.getCodeBase();
			URL url = new URL(baseUrl, strUrl);
			HttpURL contentLocation;

			if (url.getProtocol().equalsIgnoreCase("https"))
			{
				contentLocation = new HttpsURL(url.toString());
			}
			else
			{
				contentLocation = new HttpURL(url.toString());
			}

			if (webdavParams != null && webdavParams.length() > 0)
			{
				int i;
				WebdavState cookies = new WebdavState();
				// "sid=abc;lang" gives cookies sid=abc and lang=lang: a pair without "=" uses its
				// name as the value. Each cookie is bound to the target host with path "/".
				String strParams[] = webdavParams.split(";");

				for (i = 0; i < strParams.length; i++)
				{
					String strCookie[] = strParams[i].split("=");
					if (strCookie.length < 2)
					{
						strCookie = new String[] { strCookie[0], strCookie[0] };
					}
					cookies.addCookie(new Cookie(contentLocation.getHost(), strCookie[0].trim(), strCookie[1].trim(), "/", null, false));
				}
				// The session's cookies go in before the first request; debug output is set below.
				gaConnection = new org.apache.webdav.lib.WebdavResource(contentLocation, org.apache.webdav.lib.WebdavResource.NOACTION, 0, true);
				gaConnection.retrieveSessionInstance().setState(cookies);
				gaConnection.setHttpURL(contentLocation);
			}
			else
			{
				// Cancelling the prompt leaves isCancel "true", so no connection is created and
				// null is returned unless the retry loop runs.
				isSuccess = promptLogin(attributes, strKey, false, isWebdaverror);
				if (attributes.get("isCancel") != null && attributes.get("isCancel").toString().equals("false"))
				{
					contentLocation.setUserinfo((String)attributes.get("username"), (String)attributes.get("userpassword"));
					gaConnection = new org.apache.webdav.lib.WebdavResource(contentLocation, true);
				}
			}
			if (attributes.get("isCancel") != null && attributes.get("isCancel").toString().equals("false")
					&& (Boolean)editor.getUploadSettings(strKey).get("debug"))
			{
				gaConnection.setDebug(9);
			}
		}
		catch (HttpException ex)
		{
			isWebdaverror = true;
			ex.printStackTrace();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}


		// retry up to 2 times after a failed login
		int i = 0;
		// Each retry needs the user not to choose No and always shows the credential dialog.
		// Cancelling that dialog stops the loop, and after two attempts the loop ends regardless.
		while (i < 2 && isWebdaverror
				&& JOptionPane.showConfirmDialog(applet, editor.getLangBase().getString("WebDAV login incorrect. Please try again."),
						editor.getLangBase().getString("WEBDAV_CREDENTIALS"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.NO_OPTION)
		{
			isSuccess = promptLogin(attributes, strKey, true, isWebdaverror);
			if (attributes.get("isCancel") != null && attributes.get("isCancel").toString().equals("true"))
			{
				break;
			}
			isWebdaverror = false;
			try
			{
				URL url = new URL(applet.getCodeBase(), strUrl);

				HttpURL contentLocation = url.getProtocol().equalsIgnoreCase("https") ? new HttpsURL(url.toString()) : new HttpURL(url.toString());

				contentLocation.setUserinfo((String)attributes.get("username"),
						(String)attributes.get("userpassword"));

				gaConnection = new org.apache.webdav.lib.WebdavResource(contentLocation, true);

				if ((Boolean)editor.getUploadSettings(strKey).get("debug"))
					gaConnection.setDebug(9);
			}
			catch (HttpException ex)
			{
				isWebdaverror = true;
				ex.printStackTrace();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			i++;
		}


		if ((Boolean)editor.getUploadSettings(strKey).get("debug"))
		{
			if (gaConnection != null)
				System.out.println("Webdav connected at " + strUrl);
			else
				System.out.println("Webdav not connected");
		}

		// Only a non-null connection is cached, so a later call after a failure connects and
		// prompts again.
		if (gaConnection != null)
		{
			webdavConnections.put(strUrl, gaConnection);
			WebdavResource resource = new WebdavResource(strKey, gaConnection);
			editor.insertElement(strKey, resource);
			webdavResources.put(strKey, resource);
		}

		return gaConnection;
	}


	/**
	 * Returns {user, password, "true" or "false" for saving} after OK, or null when the dialog was
	 * closed any other way.
	 */
	private String[] promptCredentials()
	{
		CredentialsDialog dlg;
		dlg = new CredentialsDialog(getParentFrame(), editor.getLangBase().getString("WEBDAV_CREDENTIALS"));
		CustomDialogUtil.centerOnComponent(getParentFrame(), dlg);
		dlg.setVisible(true);
		String strCredentials[];
		if (dlg.confirmed)
		{
			strCredentials = dlg.getResult();
		}
		else
		{
			strCredentials = null;
		}
		return strCredentials;
	}

	/**
	 * Runs only when the "username" setting is empty or on a retry, and expects that setting to be
	 * non-null. Saved credentials ("user,encoded") are used unless a login error occurred;
	 * otherwise the dialog asks. The result is written into the settings table and isCancel is
	 * set. Saved values, which split into two parts, are re-encoded and stored again; dialog
	 * values, with three parts, are stored only when "save" was ticked.
	 */
	private boolean promptLogin(Hashtable attributes, String strKey, boolean isRetry, boolean isWebdaverror)
	{
		if (attributes.get("username").toString().length() < 1 || isRetry)
		{
			String source[] = null;

			CredentialCodec instance = new CredentialCodec();

			if (editor.getDocumentProperties().getProperty("webdavcredentials" + toWebdavKey(strKey)) != null)
			{
				if (isWebdaverror)
				{
					source = promptCredentials();
				}
				else
				{
					source = editor.getDocumentProperties().getProperty("webdavcredentials" + toWebdavKey(strKey)).split(",");
					source[1] = instance.decode(source[1]);
				}
			}
			else
			{
				source = promptCredentials();
			}

			if (source != null)
			{
				attributes.put("username", source[0]);
				attributes.put("userpassword", source[1]);
				attributes.put("isCancel", "false");
				// Only a dialog result has a third element, the save checkbox state.
				if (source.length > 2) //requested to be saved?
				{
					if (source[2].equals("true"))
					{
						source[1] = instance.encode(source[1]);
						editor.getDocumentProperties().setProperty("webdavcredentials" + toWebdavKey(strKey), source[0] + "," + source[1]);
						editor.saveSettings();
					}
					return true;
				}
				source[1] = instance.encode(source[1]);
				editor.getDocumentProperties().setProperty("webdavcredentials" + toWebdavKey(strKey), source[0] + "," + source[1]);
				editor.saveSettings();
				return false;
			}
			else
			{
				// A dismissed dialog marks the cancel that connectWebdav checks.
				attributes.put("isCancel", "true");
			}
		}
		return false;
	}


	/**
	 * The event source must be a ToolButton. The popup opens just below the button's hover handler
	 * at its height, and a chosen item runs through the controller followed by notifyChanged.
	 */
	private void showPopupMenu(AWTEvent event, Vector menuItems)
	{
		// Called for its side effect of refreshing the cached frame.
		getParentFrame();
		EditorToolBar.ToolButton button = (EditorToolBar.ToolButton)event.getSource();
		Point point = ((AbstractButton)button.getHoverHandler()).getLocation();
		int x = (int)point.getX();
		int y = ((int)point.getY()) + ((AbstractButton)event.getSource()).getHeight();

		ActionPopupMenu popup = new ActionPopupMenu(editor, new AbstractAction()
		{
			public void actionPerformed(ActionEvent ev)
			{
				try
				{
					editor.getController().executeCommand(((AbstractButton)ev.getSource()).getActionCommand(), ev);
					editor.notifyChanged();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
		popup.addItems(menuItems);
		popup.show(menuBuilder.getToolBar(), x, y);
		applet.getFocus();
	}


	/**
	 * Walks the editor's parent chain for the first Frame. If none is found, a new unshown Frame
	 * becomes the owner. Because that frame is never showing, the next call discards it and
	 * searches again.
	 */
	private Frame getParentFrame()
	{
		if (frame != null) // may return Frame that is no longer in use
		{
			if (frame.isShowing() == false)
			{
				frame = null;
			}
		}

		if (frame == null)
		{
			Frame firstFrame = new Frame();
			Container p = editor.getParent();
			while (!firstFrame.getClass().isInstance(p) && (p != null))
			{
				p = p.getParent();
				if (p == null)
					break;
			}
			if (p != null)
				frame = (Frame)p;
			else
				frame = firstFrame;
		}

		return frame;
	}


	/**
	 * With a toolbar ColorButton as source, the chooser opens on screen directly under the button,
	 * and the chosen color also fills the button. Otherwise it opens relative to the applet. It
	 * returns null when the chooser is cancelled, and clears the toolbar's applyColor flag on
	 * success.
	 */
	private Hashtable pickColor(AWTEvent event)
	{
		Hashtable t = null;

		Color color = null;
		if (event != null && event.getSource() instanceof EditorToolBar.ColorButton)
		{
			EditorToolBar.ColorButton source = (EditorToolBar.ColorButton)event.getSource();
			Point point = source.getLocationOnScreen();

			int x = (int)point.getX();
			int y = ((int)point.getY()) + source.getHeight();

			t = editor.showBackgroundColorChooser(x, y, null);
			if (t == null)
			{
				return null;
			}

			color = (Color)t.get("color");
			source.setFillColor(color);
		}
		else
		{
			t = editor.showBackgroundColorChooser(0, 0, applet);
			if (t == null)
			{
				return null;
			}

			color = (Color)t.get("color");
		}

		if (color != null)
		{
			t.put("color", color);
		}

		menuBuilder.applyColor = false;
		return t;
	}


	/**
	 * Same flow as pickColor, for the highlight color chooser.
	 */
	private Hashtable pickHighlightColor(AWTEvent event)
	{
		Hashtable t = null;

		Color color = null;

		if (event != null && event.getSource() instanceof EditorToolBar.ColorButton)
		{
			EditorToolBar.ColorButton source = (EditorToolBar.ColorButton)event.getSource();
			Point point = source.getLocationOnScreen();

			int x = (int)point.getX();
			int y = ((int)point.getY()) + source.getHeight();

			t = editor.showHighlightColorChooser(x, y, null);
			if (t == null)
			{
				return null;
			}
			color = (Color)t.get("color");
			source.setFillColor(color);
		}
		else
		{
			t = editor.showHighlightColorChooser(0, 0, applet);
			if (t == null)
			{
				return null;
			}
			color = (Color)t.get("color");
		}

		if (color != null)
		{
			t.put("color", color);
		}

		menuBuilder.applyColor = false;

		return t;
	}


	/**
	 * Registers the controller's own actions with the editor. Each icon path is the prefix from
	 * getFormatString(false) plus a gif name, loaded on first use. UPLOADDOCUMENTIMAGES shares the
	 * UPLOADIMAGES entry, whose action id is UPLOADIMAGES, so both keys run the same upload.
	 */
	public void registerActions(String mode)
	{
		editor.setClassicMode(mode);

		ActionEntry entry1 = new ActionEntry("TABLEWIZARD", "INSERTTABLEWIZARD", new String[]{editor.getFormatString(false), "tablewizard.gif"});
		editor.addAction("INSERTTABLEWIZARD", entry1);

		ActionEntry entry2 = new ActionEntry("STANDALONE", "STANDALONE", new String[]{editor.getFormatString(false), "standalone.gif"});
		editor.addAction("STANDALONE", entry2);

		ActionEntry entry5 = new ActionEntry("COLOR", "COLOR", new String[]{editor.getFormatString(false), "autocolor.gif"});
		editor.addAction("COLOR", entry5);

		ActionEntry entry6 = new ActionEntry("ADVUNDO", "ADVANCEDUNDO", new String[]{editor.getFormatString(false), "menu_extra.gif"});
		editor.addAction("ADVANCEDUNDO", entry6);

		ActionEntry entry7 = new ActionEntry("ADVREDO", "ADVANCEDREDO", new String[]{editor.getFormatString(false), "menu_extra.gif"});
		editor.addAction("ADVANCEDREDO", entry7);

		ActionEntry entry8 = new ActionEntry("ADVORDER", "ADVANCEDORDEREDLIST", new String[]{editor.getFormatString(false), "menu_extra.gif"});
		editor.addAction("ADVANCEDORDEREDLIST", entry8);

		ActionEntry entry9 = new ActionEntry("ADVUNORDER", "ADVANCEDUNORDEREDLIST", new String[]{editor.getFormatString(false), "menu_extra.gif"});
		editor.addAction("ADVANCEDUNORDEREDLIST", entry9);
        
		ActionEntry entry10 = new ActionEntry("SAVE", "SAVE", new String[]{editor.getFormatString(false), "save.gif"});
		editor.addAction("SAVE", entry10);

		ActionEntry entry11 = new ActionEntry("UPLOADIMAGES", "UPLOADIMAGES", new String[]{editor.getFormatString(false), "save.gif"});
		editor.addAction("UPLOADIMAGES", entry11);

		editor.addAction("UPLOADDOCUMENTIMAGES", entry11);

		ActionEntry entry12 = new ActionEntry("UPLOADDOCUMENT", "UPLOADDOCUMENT", new String[]{editor.getFormatString(false), "save.gif"});
		editor.addAction("UPLOADDOCUMENT", entry12);

		ActionEntry entry13 = new ActionEntry("UPLOADOBJECTS", "UPLOADOBJECTS", new String[]{editor.getFormatString(false), "save.gif"});
		editor.addAction("UPLOADOBJECTS", entry13);

		ActionEntry entry14 = new ActionEntry("UPLOADOBJECTSANDIMAGES", "UPLOADOBJECTSANDIMAGES", new String[]{editor.getFormatString(false), "save.gif"});
		editor.addAction("UPLOADOBJECTSANDIMAGES", entry14);
        
		ActionEntry entry15 = new ActionEntry("UPLOADALL", "UPLOADALL", new String[]{editor.getFormatString(false), "save.gif"});
		editor.addAction("UPLOADALL", entry15);
        
		ActionEntry entry16 = new ActionEntry("INFO", "INFO", new String[]{editor.getFormatString(false), "info.gif"});
		editor.addAction("INFO", entry16);
        
		ActionEntry entry17 = new ActionEntry("COLORBG", "HIGHLIGHTTEXT", new String[]{editor.getFormatString(false), "bgcolor.gif"});
		editor.addAction("HIGHLIGHTTEXT", entry17);
        
		ActionEntry entry18 = new ActionEntry("WYSIWYG", "SHOWWYSIWYGAREAONLY", null);
		editor.addAction("SHOWWYSIWYGAREAONLY", entry18);
        
		ActionEntry entry19 = new ActionEntry("HELP", "HELP", new String[]{editor.getFormatString(false), "help.gif"});
		editor.addAction("HELP", entry19);

		ActionEntry entry20 = new ActionEntry("THESAURUS", "THESAURUS", new String[]{editor.getFormatString(false), "thesaurus.gif"});
		editor.addAction("THESAURUS", entry20);

		ActionEntry entry21 = new ActionEntry("THESAURUSSUGESTION", "THESAURUSSUGGESTION", null);
		editor.addAction("THESAURUSSUGGESTION", entry21);
	}


	/**
	 * Drops references and releases the action handler. Every method that touches editor, applet
	 * or menuBuilder must not run afterwards.
	 */
	public void release()
	{
		editor = null;
		applet = null;
		menuBuilder = null;

		if (actionHandler != null)
		{
			actionHandler.release();
			actionHandler = null;
		}

		activationClient = null;
		activator = null;
	}


	/**
	 * Shows an animated progress window, sends an activate or reactivate request, and acts on the
	 * parsed reply. New-seat and same-seat replies write the license file. A seat-freed reply
	 * switches to WYSIWYG-only and throws; other replies except the no-license code warn and
	 * throw. A no-license reply only warns.
	 */
	public void activateLicense(boolean reactivate) throws Exception
	{
		if (activator == null)
		{
			activator = new LicenseParser();
		}
		if (activationClient == null)
		{
			activationClient = new LicenseActivator(editor.getSelectionModel().getLabel());
		}
		Container owner = applet.getStandAloneMode() ? getParentFrame() : applet;

		/* place the progress window where a dialog would appear */
		JDialog probe = new JOptionPane("test message").createDialog(owner, "test");
		int x = probe.getLocation().x;
		int y = probe.getLocation().y;
		JFrame progressFrame = new JFrame();
		progressFrame.setUndecorated(true);
		progressFrame.getContentPane().setLayout(new BorderLayout());
		ProgressPanel progress = new ProgressPanel();
		progressFrame.getContentPane().add(progress, "Center");
		// The animation thread repaints until interrupted; each exit path below must interrupt it
		// and dispose the frame.
		Thread animator = new Thread(progress);
		animator.start();
		try
		{
			progressFrame.setLocation(x, y);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		progressFrame.setResizable(false);
		progressFrame.pack();
		progressFrame.show();

		String request = !reactivate
				? activationClient.createRequest(LicenseActivator.REQUEST_ACTIVATE, applet.getAppletInfo())
				: activationClient.createRequest(LicenseActivator.REQUEST_REACTIVATE, applet.getAppletInfo());
		try
		{
			if (reactivate)
			{
				// Reactivation removes the existing license file before contacting the service.
				deleteLicenseFile(editor.getSelectionModel().getLabel());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return;
		}

		BufferedReader reader;
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream(512);
			// The body is "REQUESTDATA=" followed by the URL-encoded request, so it is plain ASCII
			// and its buffered byte count is the Content-Length.
			String body = new StringBuffer("REQUESTDATA=").append(URLEncoder.encode(request, "utf-8")).toString();
			// The selection model's owner, when set, replaces the default activation service URL.
			String serviceUrl = editor.getSelectionModel().getOwner() == null
					? "http://www.acme.example/services/activation" : editor.getSelectionModel().getOwner();
			URLConnection con = new URL(serviceUrl).openConnection();
			OutputStreamWriter writer = new OutputStreamWriter(out);
			writer.write(body);
			writer.flush();
			String contentLength = String.valueOf(out.size());
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.setRequestProperty("Content-Length", contentLength);
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			out.writeTo(con.getOutputStream());
			out.flush();
			reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
		}
		catch (Exception ex)
		{
			animator.interrupt();
			progressFrame.dispose();
			errorMessage = "Fatal error during license activation. Please try again or contact your system administrator.";
			errorDetail = ex.toString();
			String[] error = {errorMessage, errorDetail};
			editor.setTextPair(error);
			throw ex;
		}

		StringBuffer buffer = new StringBuffer();
		String line;
		// readLine strips line breaks, so the reply lines are joined with no separator before
		// parsing.
		do
		{
			line = reader.readLine();
			if (line != null)
			{
				buffer.append(line);
			}
		}
		while (line != null);
		reader.close();

		String[] response;
		try
		{
			response = activator.parseMessages(buffer.toString(), editor.getLangBase());
		}
		catch (Exception ex)
		{
			animator.interrupt();
			progressFrame.dispose();
			errorMessage = "fatal error in activating license seat, please contact Acme.example  technical support";
			errorDetail = ex.toString();
			String[] error = {errorMessage, errorDetail};
			editor.setTextPair(error);
			throw ex;
		}
		animator.interrupt();
		progressFrame.dispose();

		// response[0] is the result code and response[1] the license data or the message to show.
		if (response[0].equals(LicenseParser.newSeatActCode))
		{
			writeLicenseFile(response[1], editor.getSelectionModel().getLabel());
			JOptionPane.showConfirmDialog(owner,
					editor.getLangBase().getString("ACTIVATE_DLG_MSG1") + "\n" + editor.getLangBase().getString("ACTIVATE_DLG_MSG2") + "\n"
					+ editor.getLangBase().getString("ACTIVATE_DLG_MSG3"), editor.getLangBase().getString("INFO_TTL"),
					JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);
		}
		else if (response[0].equals(LicenseParser.sameSeatActCode))
		{
			writeLicenseFile(response[1], editor.getSelectionModel().getLabel());
			JOptionPane.showConfirmDialog(owner,
					editor.getLangBase().getString("SAMESEAT_DLG_MSG1") + "\n" + editor.getLangBase().getString("SAMESEAT_DLG_MSG2"),
					editor.getLangBase().getString("INFO_TTL"), JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);
		}
		else
		{
			if (!response[0].equals(LicenseParser.noLicenseCode))
			{
				if (response[0].equals(LicenseParser.seatFreedCode))
				{
					JOptionPane.showConfirmDialog(owner, response[1] + "\n" + editor.getLangBase().getString("SEATFREED_DLG_MSG"),
							editor.getLangBase().getString("INFO_TTL"), JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
					applet.showWYSIWYGAreaOnly(new Boolean(true));
					errorMessage = response[1];
					errorDetail = "";
					String[] error = {errorMessage, errorDetail};
					editor.setTextPair(error);
					throw new Exception();
				}
				JOptionPane.showConfirmDialog(owner, response[1], editor.getLangBase().getString("WRN_TTL"),
						JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);
				errorMessage = response[1];
				errorDetail = "";
				String[] error = {errorMessage, errorDetail};
				editor.setTextPair(error);
				throw new Exception();
			}
			JOptionPane.showConfirmDialog(owner, response[1], editor.getLangBase().getString("WRN_TTL"),
					JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);
		}
	}


	/**
	 * Activates from supplied license data. Field 2 of the parsed data goes into a seat request,
	 * and the existing license file is always deleted first. The reply is handled by
	 * handleActivationResponse; any failure stores the error, closes the progress window and
	 * rethrows.
	 */
	public void activateLicense(String licenseData) throws Exception
	{
		if (activator == null)
		{
			activator = new LicenseParser();
		}
		if (activationClient == null)
		{
			activationClient = new LicenseActivator(editor.getSelectionModel().getLabel());
		}
		Container owner = applet.getStandAloneMode() ? getParentFrame() : applet;

		/* place the progress window where a dialog would appear */
		JDialog probe = new JOptionPane("test message").createDialog(owner, "test");
		int x = probe.getLocation().x;
		int y = probe.getLocation().y;
		JFrame progressFrame = new JFrame();
		progressFrame.setUndecorated(true);
		progressFrame.getContentPane().setLayout(new BorderLayout());
		ProgressPanel progress = new ProgressPanel();
		progressFrame.getContentPane().add(progress, "Center");
		Thread animator = new Thread(progress);
		animator.start();
		try
		{
			progressFrame.setLocation(x, y);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		progressFrame.setResizable(false);
		progressFrame.pack();
		progressFrame.show();

		String[] fields = activator.parseActivation(licenseData);
		String request = activationClient.createSeatRequest(fields[2], applet.getAppletInfo());
		try
		{
			deleteLicenseFile(editor.getSelectionModel().getLabel());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			animator.interrupt();
			progressFrame.dispose();
			errorMessage = "Fatal error during license activation. Please try again or contact your system administrator.";
			errorDetail = ex.toString();
			String[] error = {errorMessage, errorDetail};
			editor.setTextPair(error);
			throw ex;
		}

		String responseText;
		try
		{
			responseText = sendActivationRequest(request);
		}
		catch (Exception ex)
		{
			animator.interrupt();
			progressFrame.dispose();
			animator.interrupt();
			progressFrame.dispose();
			errorMessage = "Fatal error during license activation. Please try again or contact your system administrator.";
			errorDetail = ex.toString();
			String[] error = {errorMessage, errorDetail};
			editor.setTextPair(error);
			throw ex;
		}

		String[] response;
		try
		{
			response = activator.parseMessages(responseText.toString(), editor.getLangBase());
		}
		catch (Exception ex)
		{
			errorMessage = "fatal error in activating license seat, please contact Acme.example  technical support";
			errorDetail = ex.toString();
			String[] error = {errorMessage, errorDetail};
			editor.setTextPair(error);
			animator.interrupt();
			progressFrame.dispose();
			throw ex;
		}
		animator.interrupt();
		progressFrame.dispose();
		handleActivationResponse(owner, response);
	}


	/**
	 * Same result handling as the boolean activateLicense, except that the thrown exceptions carry
	 * the message.
	 */
	void handleActivationResponse(Component owner, String[] response) throws Exception
	{
		if (response[0].equals(LicenseParser.newSeatActCode))
		{
			writeLicenseFile(response[1], editor.getSelectionModel().getLabel());
			JOptionPane.showConfirmDialog(owner,
					editor.getLangBase().getString("ACTIVATE_DLG_MSG1") + "\n" + editor.getLangBase().getString("ACTIVATE_DLG_MSG2") + "\n"
					+ editor.getLangBase().getString("ACTIVATE_DLG_MSG3"), editor.getLangBase().getString("INFO_TTL"),
					JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);
		}
		else if (response[0].equals(LicenseParser.sameSeatActCode))
		{
			writeLicenseFile(response[1], editor.getSelectionModel().getLabel());
			JOptionPane.showConfirmDialog(owner,
					editor.getLangBase().getString("SAMESEAT_DLG_MSG1") + "\n" + editor.getLangBase().getString("SAMESEAT_DLG_MSG2"),
					editor.getLangBase().getString("INFO_TTL"), JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);
		}
		else
		{
			if (!response[0].equals(LicenseParser.noLicenseCode))
			{
				if (response[0].equals(LicenseParser.seatFreedCode))
				{
					JOptionPane.showConfirmDialog(owner, response[1] + "\n" + editor.getLangBase().getString("SEATFREED_DLG_MSG"),
							editor.getLangBase().getString("INFO_TTL"), JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
					applet.showWYSIWYGAreaOnly(new Boolean(true));
					errorMessage = response[1];
					errorDetail = "";
					String[] error = {errorMessage, errorDetail};
					editor.setTextPair(error);
					throw new Exception(errorMessage);
				}
				JOptionPane.showConfirmDialog(owner, response[1], editor.getLangBase().getString("WRN_TTL"),
						JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);
				errorMessage = response[1];
				errorDetail = "";
				String[] error = {errorMessage, errorDetail};
				editor.setTextPair(error);
				throw new Exception(errorMessage);
			}
			JOptionPane.showConfirmDialog(owner, response[1], editor.getLangBase().getString("WRN_TTL"),
					JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);
		}
	}


	/**
	 * Posts the form-encoded request and returns the reply lines joined without separators; a
	 * connection or write failure records the error and rethrows.
	 */
	String sendActivationRequest(String request) throws Exception
	{
		BufferedReader reader;
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream(512);
			String body = new StringBuffer("REQUESTDATA=").append(URLEncoder.encode(request, "utf-8")).toString();
			String serviceUrl = editor.getSelectionModel().getOwner() == null
					? "http://www.acme.example/services/activation" : editor.getSelectionModel().getOwner();
			URLConnection con = new URL(serviceUrl).openConnection();
			con.setDefaultUseCaches(true);
			con.setUseCaches(true);
			OutputStreamWriter writer = new OutputStreamWriter(out);
			writer.write(body);
			writer.flush();
			String contentLength = String.valueOf(out.size());
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.setRequestProperty("Content-Length", contentLength);
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			out.writeTo(con.getOutputStream());
			out.flush();
			reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
		}
		catch (Exception ex)
		{
			errorMessage = "Fatal error during license activation. Please try again or contact your system administrator.";
			errorDetail = ex.toString();
			String[] error = {errorMessage, errorDetail};
			editor.setTextPair(error);
			throw ex;
		}

		StringBuffer buffer = new StringBuffer();
		String line;
		do
		{
			line = reader.readLine();
			if (line != null)
			{
				buffer.append(line);
			}
		}
		while (line != null);
		reader.close();
		return buffer.toString();
	}


	/**
	 * Both branches replace the file's content.
	 */
	void writeLicenseFile(String content, String licenseId) throws Exception
	{
		String path = getLicenseFilePath(licenseId);
		File file = new File(path);
		FileWriter writer;
		if (file.exists())
		{
			writer = new FileWriter(file, false);
		}
		else
		{
			writer = new FileWriter(file);
		}
		writer.write(content);
		writer.close();
	}


	void deleteLicenseFile(String licenseId) throws Exception
	{
		new File(getLicenseFilePath(licenseId)).delete();
	}


	/**
	 * Home "/home/u", separator "/" and id "ABC" give "/home/u/.roABC.dat"; a missing separator
	 * property falls back to a backslash.
	 */
	public String getLicenseFilePath(String licenseId)
	{
		String home = System.getProperty("user.home");
		String separator = System.getProperty("file.separator");
		if (separator == null)
		{
			separator = "\\";
		}
		return new StringBuffer(home).append(separator).append(".ro").append(licenseId).append(".dat").toString();
	}


	/**
	 * Field 0 of the parsed license must equal the selection model's label, ignoring case and
	 * surrounding spaces. Fields 1 to 3 feed the signature check and fields 1 and 2 the activation
	 * check.
	 */
	public int checkLicense(String license) throws Exception
	{
		if (activator == null)
		{
			activator = new LicenseParser();
		}
		if (activationClient == null)
		{
			activationClient = new LicenseActivator(editor.getSelectionModel().getLabel());
		}
		String[] fields = activator.parseActivation(license.toString());
		boolean valid = activationClient.isSignatureValid(fields[1], fields[2], fields[3]);
		boolean activated = activationClient.isActivated(fields[1], fields[2]);
		if (valid && !activated)
		{
			return LICENSE_NO_ACTIVATION;
		}
		if (valid && activated)
		{
			if (!fields[0].trim().equalsIgnoreCase(editor.getSelectionModel().getLabel().trim()))
			{
				return LICENSE_INVALID;
			}
			return LICENSE_OK;
		}
		return LICENSE_INVALID;
	}


	/**
	 * Encodes only the last path segment and turns "+" into "%20": "/dav/my file.png" becomes
	 * "/dav/my%20file.png". A literal "+" in a name is already "%2B" and is left alone. An
	 * unsupported encoding returns the path unchanged.
	 */
	public String encodeFileUrl(String path)
	{
		String encoding = editor.getDefaultEncoding() != null && editor.getDefaultEncoding().trim().length() > 0 ? editor.getDefaultEncoding().trim() : "UTF-8";
		try
		{
			String encoded = URLEncoder.encode(path.substring(path.lastIndexOf("/") + 1), encoding);
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < encoded.length(); i++)
			{
				if (encoded.charAt(i) == '+')
				{
					buffer.append("%20");
				}
				else
				{
					buffer.append(encoded.charAt(i));
				}
			}
			path = path.substring(0, path.lastIndexOf("/") + 1);
			path = path.concat(buffer.toString());
		}
		catch (UnsupportedEncodingException ex)
		{
			ex.printStackTrace();
		}
		return path;
	}

/**
 * Tree node over a WebDAV resource whose children are fetched on first access and then cached. It
 * declares its own parent field, which setParent and getParent use. As an inner class it reads the
 * controller's editor for filter and debug settings.
 */
public class WebdavNode extends DefaultMutableTreeNode implements TitledItem
{
	Vector childNodes = null;

	public TreeNode parent;

	org.apache.webdav.lib.WebdavResource connection;
	boolean folderOnly;

	String connectionKey = null;

	/**
	 * True once children have been fetched; reload(false) clears it and fetches again.
	 */
	public boolean loaded = false;
	/**
	 * Display name shown in the tree; setUserObject also moves the connection's path to match.
	 */
	String userObject;

	WebdavNode(String key, org.apache.webdav.lib.WebdavResource resource, boolean folderOnly)
	{
		this.connection = resource;
		this.connectionKey = key;
		this.folderOnly = folderOnly;
		userObject = resource.getDisplayName();
	}


	public Enumeration children()
	{
		if (childNodes == null)
			childNodes = loadChildren();
		return childNodes.elements();
	}


	public boolean getAllowsChildren()
	{
		return true;
	}


	/**
	 * childNodes must already be loaded, since this method does not load it.
	 */
	public void addChild(MutableTreeNode n)
	{
		childNodes.addElement(n);
	}


	public void remove(int node)
	{
		MutableTreeNode target = (MutableTreeNode)getChildAt(node);
		childNodes.removeElementAt(node);
		target.setParent(null);
	}


	public TreeNode getChildAt(int node)
	{
		if (childNodes == null)
			childNodes = loadChildren();
		return (TreeNode)childNodes.elementAt(node);
	}


	public void setParent(MutableTreeNode node)
	{
		parent = node;
	}


	/**
	 * Only collections can be expanded; any other resource is a leaf.
	 */
	public boolean isLeaf()
	{
		return connection.isCollection() == false;
	}


	public int getChildCount()
	{
		if (childNodes == null)
			childNodes = loadChildren();

		return childNodes.size();
	}


	public int getIndex(TreeNode node)
	{
		if (childNodes == null)
			childNodes = loadChildren();

		return childNodes.indexOf(node);
	}


	public TreeNode getParent()
	{
		return parent;
	}


	public Object getUserObject()
	{
		return userObject;
	}


	/**
	 * Points the connection at a sibling path with the new name. "/dav/a/old.txt" first gets a "/"
	 * appended, is cut to "/dav/a/old.txt", then to "/dav/a/", and becomes "/dav/a/new.txt". A
	 * collection path "/dav/a/sub/" yields "/dav/a/" plus the name.
	 */
	public void setUserObject(Object object)
	{
		userObject = object.toString();

		String path = connection.getPath();

		if (!path.endsWith("/"))
			path += "/";

		path = path.substring(0, path.lastIndexOf("/"));
		path = path.substring(0, path.lastIndexOf("/") + 1);

		path += userObject;

		try
		{
			connection.setPath(path);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}


	public String toString()
	{
		return userObject;
	}


	/**
	 * Passing false refetches from the server; passing true only marks the node loaded.
	 */
	public void reload(boolean loaded)
	{
		this.loaded = loaded;
		if (!this.loaded)
			this.childNodes = loadChildren();
	}


	/**
	 * Fetches child resources sorted by display name, ignoring case. With folderOnly, only
	 * collections are kept; otherwise a "mimetype" filter keeps matching content types plus all
	 * collections. The node is marked loaded even when fetching throws, so a failed listing stays
	 * empty until reload(false).
	 */
	private Vector loadChildren()
	{
		Vector list = new Vector();
		if (loaded)
		{
			return childNodes;
		}
		try
		{
			// The "debug" setting for this key must be a Boolean, because it is unboxed here.
			if ((Boolean)editor.getUploadSettings(connectionKey).get("debug"))
				System.out.println("Retrieving resources for: " + toString());

			Enumeration resources = connection.getChildResources().getResources();

			ArrayList v = new ArrayList();

			while (resources.hasMoreElements())
			{
				v.add(resources.nextElement());
			}

			Object[] a = v.toArray();
			Arrays.sort(a, new NameComparator());

			Vector filterList = null;

			if (editor.getUploadSettings(connectionKey) != null)
				filterList = (Vector)editor.getUploadSettings(connectionKey).get("mimetype");

			if ((Boolean)editor.getUploadSettings(connectionKey).get("debug"))
				System.out.println(a.length + " resources available in: " + toString());

			for (int i = 0; i < a.length; i++)
			{
				org.apache.webdav.lib.WebdavResource resource = (org.apache.webdav.lib.WebdavResource)a[i];
				if (!folderOnly)
				{
					if (filterList != null)
					{
						if (filterList.contains(resource.getGetContentType()) || resource.isCollection())
						{
							WebdavNode w = new WebdavNode(connectionKey, resource, folderOnly);
							w.parent = this;
							list.addElement(w);
						}
					}
					else
					{
						WebdavNode w = new WebdavNode(connectionKey, resource, folderOnly);
						w.parent = this;
						list.addElement(w);
					}
				}
				else if (resource.isCollection())
				{
					WebdavNode w = new WebdavNode(connectionKey, resource, folderOnly);
					w.parent = this;
					list.addElement(w);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		loaded = true;
		return list;
	}


	public org.apache.webdav.lib.WebdavResource getConnection()
	{
		return connection;
	}
	

	/**
	 * Last segment of the escaped path; a path ending in "/" yields an empty name.
	 */
	public String getName()
	{
		String name = getConnection().getHttpURL().getEscapedPath();
		return name.substring(name.lastIndexOf("/") + 1);
	}


	public String getDescription()
	{
		return connection.getPath();
	}

	
	/**
	 * Orders resources by upper-cased display name, so "b.txt" and "B.txt" compare equal.
	 */
	class NameComparator implements Comparator
	{
		public int compare(Object a, Object b)
		{
			return ((org.apache.webdav.lib.WebdavResource)a).getDisplayName().toUpperCase().compareTo(((org.apache.webdav.lib.WebdavResource)b).getDisplayName().toUpperCase());
		}
	}

}



/**
 * Adapts one WebDAV connection to the editor's ResourceSource. Reads temporarily switch the
 * connection to currentUrl and then restore originalUrl, so the shared connection keeps its base
 * path. A buffer filled by setName, once present, is served instead of the server.
 */
public class WebdavResource implements ResourceSource
{
	String actionId = null;
	String currentUrl = null;
	String originalUrl = null;
	ByteArrayOutputStream data;
	org.apache.webdav.lib.WebdavResource connection;

	WebdavResource(String actionId, org.apache.webdav.lib.WebdavResource connection)
	{
		this.actionId = actionId;
		this.connection = connection;
		this.originalUrl = connection.getPath();
		this.currentUrl = originalUrl;
	}


	/**
	 * Once setName has run, the buffered bytes are returned, or null if the fetch produced none.
	 * Before that, the current path is streamed live from the server.
	 */
	public InputStream openStream()
	{
		if (data != null)
		{
			if (data.size() == 0)
				return null;
			else
				return new ByteArrayInputStream(data.toByteArray());
		}
		try
		{
			connection.setPath(currentUrl);
			InputStream response = connection.getMethodData();
			connection.setPath(originalUrl);
			return response;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			try
			{
				connection.setPath(originalUrl);
			}
			catch (Exception ex2)
			{
				ex2.printStackTrace();
			}
		}
		return null;
	}

	public String getName()
	{
		try
		{
			return connection.getHttpURL().getScheme() + "://" + connection.getHttpURL().getHost() + ":" + (connection.getHttpURL().getPort() == 80 ? "-1" : Integer.toString(connection.getHttpURL().getPort()));
		}
		catch (Exception ex)
		{
		}
		return "";
	}


	public String getPath()
	{
		if (connection == null) return "";

		return connection.getPath();
	}


	/**
	 * URL-decodes the new path ("a%20b.png" becomes "a b.png") and loads its content into the
	 * buffer. A failed fetch leaves the buffer with whatever was read, and the original path is
	 * restored either way.
	 */
	public void setName(String value)
	{
		try
		{
			currentUrl = URLDecoder.decode(value, "utf-8");
		}
		catch (UnsupportedEncodingException ex)
		{
			ex.printStackTrace();
			currentUrl = value;
		}
		if (data != null)
		{
			data.reset();
		}
		try
		{
			connection.setPath(currentUrl);
			if (data == null)
				data = new ByteArrayOutputStream();
			BufferedInputStream bufStream = new BufferedInputStream(connection.getMethodData());
			int temp;
			try
			{
				while ((temp = bufStream.read()) != -1)
				{
					data.write(temp);
				}
			}
			finally
			{
				bufStream.close();
			}
			connection.setPath(originalUrl);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			try
			{
				connection.setPath(originalUrl);
			}
			catch (Exception ex2)
			{
				ex2.printStackTrace();
			}
		}
	}


	/**
	 * -1 means nothing has been loaded yet; 0 means a fetch returned no bytes.
	 */
	public int getSize()
	{
		if (data == null)
		{
			return -1;
		}
		return data.size();
	}


	/**
	 * Before any content is loaded, the image of an empty ImageIcon is returned.
	 */
	public Image getImage()
	{
		if (data == null)
		{
			ImageIcon image = new ImageIcon();
			return image.getImage();
		}
		ImageIcon icon = new ImageIcon(data.toByteArray());
		return icon.getImage();
	}


	/**
	 * Issues a DELETE for value on the server; failures are only printed.
	 */
	public void setPath(String value)
	{
		try
		{
			connection.deleteMethod(value);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}


	/**
	 * Issues a MOVE from strName to strValue; failures are only printed.
	 */
	public void setEntry(String strName, String strValue)
	{
		try
		{
			connection.moveMethod(strName, strValue);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

}



/**
 * Modal login dialog. OK, or Enter in either field, fills result and sets confirmed. Cancel,
 * Escape and closing the window only dispose it, leaving confirmed false.
 */
private class CredentialsDialog extends JDialog implements ActionListener
{

	JLabel          usernameLabel;
	JLabel          passwordLabel;
	JTextField      usernameField;
	JPasswordField  passwordField;
	JCheckBox       saveCheckBox;
	JButton         okButton;
	JButton         cancelButton;
	/**
	 * Filled by OK with user name, password and "true" or "false" from the save checkbox.
	 */
	String[]        result = new String[]{"", "", ""};


	private String okCommand = "ok";
	private String cancelCommand = "cancel";

	protected boolean confirmed = false;

	public CredentialsDialog(Frame owner, String title)
	{
		super(owner, title, true);

		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent ev)
			{
				dispose();
			}
		});

		getContentPane().setLayout(new BorderLayout());
		setResizable(false);

		layoutDialog();
		pack();
	}

	/**
	 * Binds Escape in the whole window to dispose, so it behaves like Cancel.
	 */
	protected JRootPane createRootPane()
	{
		JRootPane rp = new JRootPane();
		KeyStroke stroke = KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0);
		rp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, "dispose");
		rp.getActionMap().put("dispose", new AbstractAction()
		{
			public void actionPerformed(ActionEvent ev)
			{
				dispose();
			}
		});
		return rp;
	}


	private void layoutDialog()
	{
		getContentPane().add(createFieldsPanel(), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
	}


	/**
	 * Two-column grid: labels in column 0 and fields in column 1, which takes the extra width; the
	 * save checkbox sits under the fields.
	 */
	private JPanel createFieldsPanel()
	{
		JPanel panel = new JPanel();
		GridBagLayout gBag = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		panel.setLayout(gBag);

		usernameLabel = new JLabel(editor.getLangBase().getString("WEBDAV_USERNAME"));
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(2, 2, 2, 2);
		gBag.setConstraints(usernameLabel, gbc);
		panel.add(usernameLabel);

		usernameField = new JTextField();
		usernameField.setActionCommand(CredentialsDialog.this.okCommand);
		usernameField.addActionListener(this);
		usernameField.setColumns(20);
		gbc.weightx = 1.0;
		gbc.gridx = 1;
		gBag.setConstraints(usernameField, gbc);
		panel.add(usernameField);

		passwordLabel = new JLabel(editor.getLangBase().getString("WEBDAV_USERPASSWORD"));
		gbc.weightx = 0;
		gbc.gridx = 0;
		gbc.gridy = 1;
		gBag.setConstraints(passwordLabel, gbc);
		panel.add(passwordLabel);

		passwordField = new JPasswordField();
		passwordField.setActionCommand(CredentialsDialog.this.okCommand);
		passwordField.addActionListener(this);
		gbc.weightx = 1.0;
		gbc.gridx = 1;
		gBag.setConstraints(passwordField, gbc);
		panel.add(passwordField);

		saveCheckBox = new JCheckBox(editor.getLangBase().getString("WEBDAV_SAVECREDENTIALS"));
		gbc.gridx = 1;
		gbc.gridy = 2;
		gBag.setConstraints(saveCheckBox, gbc);
		panel.add(saveCheckBox);

		return panel;
	}


	/**
	 * The buttons are locals here, so the okButton and cancelButton fields stay null.
	 */
	private JPanel createButtonPanel()
	{
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JButton okButton = new JButton(editor.getLangBase().getString("BTN_OK"));
		okButton.setActionCommand(CredentialsDialog.this.okCommand);
		okButton.addActionListener(this);
		panel.add(okButton);

		JButton cancelButton = new JButton(editor.getLangBase().getString("BTN_CANCEL"));
		cancelButton.setActionCommand(CredentialsDialog.this.cancelCommand);
		cancelButton.addActionListener(this);
		panel.add(cancelButton);

		return panel;
	}


	private String[] getResult()
	{
		return result;
	}


	public void actionPerformed(ActionEvent ev)
	{
		String strEv = ev.getActionCommand();

		if (okCommand.equals(strEv))
		{
			result[0] = usernameField.getText();
			result[1] = new String(passwordField.getPassword());
			result[2] = Boolean.toString(saveCheckBox.isSelected());
			confirmed = true;
			dispose();
		}
		else if (cancelCommand.equals(strEv))
		{
			dispose();
		}
	}
}


/**
 * Indeterminate progress bar. run repaints about every 8 ms until the thread is interrupted, and
 * each paint shifts a cyclic blue-to-cyan gradient by speed pixels. Drawing goes through a 200x100
 * offscreen image created on the first paint.
 */
class ProgressPanel extends JComponent implements Runnable
{
	boolean paused = false;

	int barOffset = 10;

	Image buffer;

	Graphics2D bufferGraphics;

	/**
	 * barPosition grows by speed on every paint, and the cyclic gradient repeats, so the bar
	 * appears to move indefinitely.
	 */
	float speed = 2.0f, barPosition = 0.0f;

	Color background;

	ProgressPanel()
	{
		setBorder(BorderFactory.createLineBorder(Color.black));
		background = UIManager.getColor("Panel.background");
	}


	public void run()
	{
		// Sleep throwing InterruptedException is the only way out of the loop, so the owner must
		// interrupt the thread.
		for ( ; ; )
		{
			try
			{
				Thread.sleep(8);
			}
			catch (Exception ex)
			{
				break;
			}
			repaint();
		}
	}


	public void paintComponent(Graphics g)
	{
		if (buffer == null)
		{
			buffer = createImage(200, 100);
			bufferGraphics = (Graphics2D)buffer.getGraphics();
		}
		bufferGraphics.setColor(background);
		bufferGraphics.fillRect(0, 0, 200, 100);
		bufferGraphics.setColor(Color.black);

		bufferGraphics.drawString(editor.getLangBase().getString("PROCESSING"), 10, 10 + 30);

		bufferGraphics.drawRect(9, barOffset + 39, 181, 11);

		bufferGraphics.setPaint(
				new GradientPaint(barPosition, 0, Color.blue, barPosition + 80, 20, Color.CYAN, true)
		);
		bufferGraphics.fillRect(10, barOffset + 40, 180, 10);

		barPosition += speed;
		g.drawImage(buffer, 0, 0, null);
	}


	public Dimension getPreferredSize()
	{
		return new Dimension(200, 100);
	}


	/**
	 * The size is fixed at the preferred 200x100, matching the offscreen buffer.
	 */
	public Dimension getSize()
	{
		return getPreferredSize();
	}

	public void pause()
	{
		paused = true;
	}

	public void resume()
	{
		paused = false;
	}

}

/**
 * Action registered by registerActions; actionPerformed routes on actionId back to controller
 * methods. The INFO icon comes from a theme image at once; other icons load on the first
 * "SmallIcon" lookup.
 */
class ActionEntry extends AbstractAction
{
	String actionId;

	private boolean toggled = false;

	private String[] iconPaths;
	
	ActionEntry(String strName, String strKey, String[] iconPaths)
	{
		this.actionId = strKey;

		if (strKey.equals("INFO"))
		{
			MediaTracker tracker = new MediaTracker(applet);

			ImageIcon xicon = new ImageIcon(
					com.dallator.eop.editor.util.ImageLoader.loadThemeImage(tracker, editor.getAgentName()));

			this.putValue("SmallIcon", xicon);
		}
		else if (iconPaths != null)
		{
			this.iconPaths = iconPaths;
		}
		this.putValue("ACTIONID", strKey);
	}


	/**
	 * The first "SmallIcon" lookup tries iconPaths[0] plus the file name, then the
	 * getFormatString(true) prefix with the same name. iconPaths is then cleared, so loading is
	 * tried only once. "THESAURUSSUGGESTION" returns synonym lists computed for the current
	 * selection.
	 */
	public Object getValue(String strKey)
	{
		Object obj = super.getValue(strKey);

		Image xicon;
		if (iconPaths != null && "SmallIcon".equals(strKey))
		{
			if (obj == null && (xicon = loadImage(iconPaths[0] + iconPaths[1])) != null)
			{
				obj = new ImageIcon(xicon, null);
				this.putValue("SmallIcon", obj);
			}
			else if ((xicon = loadImage(editor.getFormatString(true) + iconPaths[1])) != null)
			{
				obj = new ImageIcon(xicon, null);
				this.putValue("SmallIcon", obj);
			}
			iconPaths = null;
		}
		else if (strKey.equals("THESAURUSSUGGESTION"))
		{
			obj = getSynonymLists();
		}
		
		return obj;
	}


	/**
	 * Setting "SmallIcon" directly cancels any pending lazy icon load.
	 */
	public void putValue(String strKey, Object obj)
	{
		super.putValue(strKey, obj);
		if (iconPaths != null && "SmallIcon".equals(strKey))
		{
			iconPaths = null;
		}
	}


	public void actionPerformed(ActionEvent ev)
	{
		if (actionId.equals("INSERTTABLEWIZARD"))
		{
			showInsertTableWizard(ev);
		}
		else if (actionId.equals("STANDALONE"))
		{
			setStandAloneMode(!actionHandler.isActionChecked("STANDALONE"));
		}
		else if (actionId.equals("COLOR"))
		{
			putValue("EOPDATA", pickColor(ev));
		}
		else if (actionId.equals("ADVANCEDORDEREDLIST"))
		{
			applyListType(ev, "order");
		}
		else if (actionId.equals("ADVANCEDUNORDEREDLIST"))
		{
			applyListType(ev, "UnOrder");
		}
		else if (actionId.equals("ADVANCEDREDO"))
		{
			advancedHistory = editor.getRedoItems();
			showAdvancedRedo(ev, advancedHistory);
		}
		else if (actionId.equals("ADVANCEDUNDO"))
		{
			advancedHistory = editor.getUndoItems();
			showAdvancedUndo(ev, advancedHistory);
		}
		else if (actionId.equals("SAVE"))
		{
			applet.postDocumentToServer();
		}
		else if (actionId.equals("UPLOADDOCUMENTIMAGES") || actionId.equals("UPLOADIMAGES") || actionId.equals("UPLOADOBJECTS") || actionId.equals("UPLOADOBJECTSANDIMAGES") || actionId.equals("UPLOADALL") || actionId.equals("UPLOADDOCUMENT"))
		{
			// Uploads run asynchronously through the applet; the "onuploadfinished" setting, when
			// configured, is passed along for the applet to use when the upload ends.
			if (editor.getUploadSettings(actionId) != null)
			{
				applet.uploadToRepositoryAsync(actionId, (String)editor.getUploadSettings(actionId).get("onuploadfinished"));
			}
			else
			{
				applet.uploadToRepositoryAsync(actionId, null);
			}
		}
		else if (actionId.equals("INFO"))
		{
			showInfoDialog();
		}
		else if (actionId.equals("SHOWWYSIWYGAREAONLY"))
		{
			// The local toggle holds the current state, and the editor's pending flag is set only
			// while the applet switches views.
			toggled = !toggled;
			editor.setPendingFlag(true);
			applet.showWYSIWYGAreaOnly(new Boolean(toggled));
			editor.setPendingFlag(false);
		}
		else if (actionId.equals("HIGHLIGHTTEXT"))
		{
			putValue("EOPDATA", pickHighlightColor((AWTEvent)ev));
		}
		else if (actionId.equals("HELP"))
		{
			try
			{
				String strUrl = "";
				// Without a server URL, the bundled help is used for en_US, de_DE, fr_FR or es_ES,
				// with any other locale falling back to en_US. For example "de_DE" opens
				// "eophelp/de_DE/index.html" relative to the code base in a new window.
				if (getServerUrl() == null || getServerUrl().length() == 0)
				{
					String strLanguage = editor.getLocaleCode();
					if (!(strLanguage != null && (strLanguage.equals("en_US") || strLanguage.equals("de_DE") || strLanguage.equals("fr_FR") || strLanguage.equals("es_ES"))))
						strLanguage = "en_US";
					strUrl = "eophelp/" + strLanguage + "/index.html";
				}
				else
				{
					strUrl = getServerUrl();
				}
				URL url = new URL(applet.getCodeBase(), strUrl);

				applet.getAppletContext().showDocument(UrlResolver.asUrl(url), "_blank");
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		else if (actionId.equals("THESAURUS"))
		{
			showThesaurusDialog(ev);
		}
	}

}
	

/**
 * If editor.getLineSeparator() is non-null, editor.writeFile is first called with it and
 * editor.getBookmarkText(). Then a properties file naming the main and user thesaurus sources is
 * loaded and a new thesaurus is built from them. Any failure removes the "thesaurusdlgdictionary"
 * setting, saves settings and returns the field as it stands, which is null if the failure came
 * before construction.
 */
com.lexicon.thesaurus.Thesaurus loadThesaurus(String fileLocation)
{
	if (editor.getLineSeparator() != null)
	{
		try
		{
			editor.writeFile(editor.getLineSeparator(), editor.getBookmarkText());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	try
	{
		thesaurus = null;

		URL rootUrl = null;
		Properties propsDoc = new Properties();

		try
		{
			URL properties = null;
			if ((fileLocation != null) && (fileLocation.length() > 0))
			{
				// An explicit location is resolved against the editor's base URL.
				properties = new URL(new URL(editor.getBaseUrl()), fileLocation);
			}
			else if (editor.getWordCount() != null)
			{
				// Otherwise the properties file is looked up inside the jar named by
				// editor.getSelectedFile(). Its name is the last segment of editor.getWordCount()
				// with the extension replaced: "C:\dict\main.dat" gives "main.properties".
				String demoJar = "jar:file://" + editor.getSelectedFile() + "!/";

				rootUrl = new URL(demoJar);

				String separator = System.getProperty("file.separator");

				if (separator == null)
				{
					separator = "\\";
				}
				String dictionaryPath = editor.getWordCount();
				int start = dictionaryPath.lastIndexOf(separator);
				if (start == -1)
				{
					if (dictionaryPath.lastIndexOf("/") == -1)
					{
						start = dictionaryPath.lastIndexOf("\\");
					}
					else
					{
						start = dictionaryPath.lastIndexOf("/");
					}
				}
				start = start + 1;
				String name = dictionaryPath.substring(start, dictionaryPath.lastIndexOf(".")) + ".properties";
				properties = new URL(rootUrl, name);
			}

			// A null stream makes load throw, which is caught below and leads to the local-file
			// fallback.
			InputStream propsStream = ImageUtil.openStreamQuietly(properties, true);
			try
			{
				propsDoc.load(propsStream);
			}
			finally
			{
				if (propsStream != null)
					propsStream.close();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// When the URL cannot be read, an explicit location is retried as a local file path.
			if ((fileLocation != null) && (fileLocation.length() > 0))
				propsDoc.load(new FileInputStream(fileLocation));
		}

		com.lexicon.thesaurus.LicenseKey.setKey(1134187097);

		thesaurus = new com.lexicon.thesaurus.Thesaurus();

		ThesaurusSource main = null;
		ThesaurusSource user = null;
		// Inside the jar, the main source is read from the jar and the user source starts empty;
		// otherwise both come from the file paths in the properties.
		if (rootUrl != null)
		{
			URL url = new URL(rootUrl, propsDoc.getProperty("MainThesaurusFile"));
			main = new com.lexicon.thesaurus.FileThesaurus(ImageUtil.openStreamQuietly(url, true));
			user = new UserThesaurus();
		}
		else
		{
			main = new com.lexicon.thesaurus.FileThesaurus(propsDoc.getProperty("MainThesaurusFile"));
			user = new UserThesaurus(propsDoc.getProperty("UserThesaurusFile"));
		}

		thesaurus.setSources(new ThesaurusSource[] {main, user});
	}
	catch (Exception ex)
	{
		ex.printStackTrace();
		System.out.println("Exception when loading the thesaurus properties " + fileLocation);
		editor.getDocumentProperties().remove("thesaurusdlgdictionary");
		editor.saveSettings();
	}

	return thesaurus;
}


public com.lexicon.thesaurus.Thesaurus getThesaurus(String fileLocation, boolean reload)
{
	if ((thesaurus == null) || reload)
	{
		loadThesaurus(fileLocation);
	}

	return thesaurus;
}


/**
 * Uses the caret pair as start and end of the selected text. Each inner vector holds one matching
 * root entry first, followed by its related words. The thesaurus is loaded from
 * editor.getClipboardName() if not yet loaded.
 */
public Vector getSynonymLists()
{
	if (thesaurus == null)
	{
		thesaurus = getThesaurus(editor.getClipboardName(), false);
	}

	int[] pos = editor.getCaretPair();
	String text = editor.getTextRange(pos[0], pos[1] - pos[0]);
	Vector synonymList = new Vector();

	Enumeration roots = thesaurus.findEntries(text);

	while (roots.hasMoreElements())
	{
		String root = (String)roots.nextElement();
		Vector synonyms = new Vector();
		synonyms.add(0, root);

		Enumeration similar = thesaurus.getRelated(root);

		while (similar.hasMoreElements())
		{
			synonyms.addElement((String)similar.nextElement());
		}

		synonymList.addElement(synonyms);
	}

	return synonymList;
}


/**
 * Keeps the editor read-only while the dialog is shown, and restores editing afterwards even if
 * the dialog throws. The dialog is centered while hidden and then shown.
 */
private void showThesaurusDialog(ActionEvent ev)
{
	editor.setReadOnly(true);
	Frame frame = getParentFrame();
	ThesaurusDialog tdlg;

	try
	{
		tdlg = new ThesaurusDialog(editor, frame, this, editor.getCaretPair());
		tdlg.setVisible(false);
		CustomDialogUtil.centerOnComponent(frame, tdlg);
		tdlg.setVisible(true);
	}
	catch (Exception ex)
	{
		ex.printStackTrace();
	}
	editor.setReadOnly(false);
}

}
