package com.dallator.eop.editor;

import com.spellcheck.engine.Licensing;
import com.spellcheck.engine.PersonalDictionaryFile;
import com.spellcheck.engine.WinterTreeEngine;
import com.dallator.eop.editor.document.DocumentMutator;
import com.dallator.eop.editor.document.EditorIcons;
import com.dallator.eop.editor.EditorModel;
import com.dallator.eop.editor.document.ItemGroup;
import com.dallator.eop.editor.document.TableGrid;
import com.dallator.eop.editor.document.WordTokenizer;
import com.dallator.eop.editor.html.CssHandler;
import com.dallator.eop.editor.settings.CellMergeState;
import com.dallator.eop.editor.settings.FontRegistry;
import com.dallator.eop.editor.settings.FontSetting;
import com.dallator.eop.editor.settings.OptionsDelegate;
import com.dallator.eop.editor.spellcheck.XmlMindSpellChecker;
import com.dallator.eop.editor.util.Finder;
import com.dallator.eop.editor.util.ImageUtil;
import com.dallator.eop.editor.util.LangBase;
import com.dallator.eop.editor.util.TextLoader;
import com.dallator.eop.editor.util.TextSearcher;
import com.dallator.eop.editor.util.TextSearcher2;
import com.dallator.eop.editor.util.UrlUtils;
import com.dallator.eop.editor.util.WordRanges;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Editor-level operations that delegate to the document context, its model and its view: table
 * cell merging, style sheets, preferences, spell checking, search and word lists.
 */
public class DocumentEditor {

	// The cached finder
	private Finder activeView = null;
	// The view ("wysiwyg" or "source") the cached finder was made for
	private String text = "";
	private boolean active = true;
	// The spell checker facade
	private EditorFacade paragraphState = null;
	private String url = null;
	// The spellcheck thread
	SpellCheckThread attributes;
	// The spellcheck engine
	WinterTreeEngine handler;
	private String lastInput;
	// The URL of the current style sheet
	private String buffer = new String();
	EditorModel model;
	// The css unit used for editing
	public String cssUnit = "px";
	// The language information
	private String[] defaultAttributes = new String[] { "", "" };
	// The flag defines if spellcheck is enabled
	public boolean spellCheckEnabled = false;

	DocumentContext document;

	EditorView selectionController;

	ImageCache selection;

	private final ArrayList history = new ArrayList();

	private Vector changes;

	private static final boolean debug = false;

	private String highlightColor = "red";

	private String variant = "default";

	/**
	 * Tells for the table cell at the given index in which directions it can
	 * be merged with its neighbour.
	 * 
	 * @param i
	 *            the index of the cell
	 * @return the CellMergeState for the specified cell, or null if there is
	 *         no table cell at the index
	 */
	public CellMergeState getCellBorders(int i) {

		// Every direction starts out mergeable and is only cleared by a failed check; a table cell
		// therefore never gets a null result, and any other index does.
		boolean left = true;
		boolean right = true;
		boolean up = true;
		boolean down = true;

		if (model.isTableCell(i)) {

			TableGrid grid = model.getTable(i);
			int top = grid.getTopOffset();
			int bottom = grid.getTableHeight();

			TableGrid.Row[] rows = grid.getRowsInRange(top, bottom);
			int rowIndex = grid.getRowIndexAt(i);
			int colIndex = rows[rowIndex].getColumnIndex(i);

			TableGrid.Cell cell = rows[rowIndex].getCell(i);

			if (colIndex == 0) {
				left = false;
			} else {
				// Any exception while looking at the neighbour, such as an index past the row or a
				// missing cell, is taken to mean that side cannot be merged.
				try {
					TableGrid.Cell prev = rows[rowIndex].getCellAt(
							colIndex - 1);

					// A neighbour of type 1 is resolved through its position to the cell it refers
					// to. If that cell starts in another row, the left side cannot be merged.
					if (prev.getType() == 1) {

						Point position = prev.getPosition();

						if (position.y != rowIndex) {
							left = false;
						} else {
							prev = rows[position.y]
									.getCellAt(position.x);
						}
					}
					// Cells side by side can only merge if they span the same number of rows.
					if (prev.getRowSpan() != cell.getRowSpan()) {
						left = false;
					}
				} catch (Exception ex) {
					left = false;
				}
			}
			try {
				// The cell touches the right edge when its last spanned column is the table's last
				// column. For example, colIndex 2 with colSpan 2 in a 4-column table gives 2 + 2 -
				// 1 = 3, so right is false.
				if (colIndex + cell.getColSpan() - 1 == grid
						.getColumnCount() - 1) {
					right = false;
				} else {
					// The right neighbour starts directly after the columns this cell spans. A
					// neighbour of type 1 is not resolved here; it always blocks the merge.
					TableGrid.Cell next = rows[rowIndex].getCellAt(colIndex
							+ cell.getColSpan());
					if (next.getType() == 1) {
						right = false;
					} else {
						if (next.getRowSpan() != cell.getRowSpan()) {
							right = false;
						}
					}
				}
			} catch (Exception ex) {
				right = false;
			}
			if (rowIndex == 0) {
				up = false;
			} else {
				try {
					TableGrid.Cell prev = rows[rowIndex - 1].getCellAt(colIndex);
					if (prev.getType() == 1) {

						Point position = prev.getPosition();
						// The cell above may be part of a larger cell. If that cell starts in
						// another column, the top side cannot be merged.
						if (position.x != colIndex) {
							up = false;
						} else {
							prev = rows[position.y]
									.getCellAt(position.x);
						}
					}
					// Stacked cells can only merge if they span the same number of columns.
					if (prev.getColSpan() != cell.getColSpan()) {
						up = false;
					}
				} catch (Exception ex) {
					up = false;
				}
			}
			try {
				// The cell touches the bottom when its last spanned row is the table's last row.
				// For example, rowIndex 1 with rowSpan 2 in a 3-row table gives 1 + 2 - 1 = 2, so
				// down is false.
				if (rowIndex + cell.getRowSpan() - 1 == grid.getRowCount()
						- 1) {
					down = false;
				} else {
					TableGrid.Cell next = rows[rowIndex
							+ cell.getRowSpan()].getCellAt(colIndex);
					if (next.getType() == 1) {
						down = false;
					} else {
						if (next.getColSpan() != cell.getColSpan()) {
							down = false;
						}
					}
				}
			} catch (Exception ex) {
				down = false;
			}
			return new CellMergeState(left, up, right, down);
		}

		return null;
	}

	/*
	 * Parses the given CSS as style element
	 * @param text the text of the stylesheet.
	 */
	public void applyStyleSheet(String text) {
		// The style element is reset before parsing with mode 0, so this replaces the earlier
		// sheet. applyStyleFragment uses mode 4 and skips the reset.
		document.getStyleManager().resetStyleElement();
		CssHandler css = new CssHandler(document, document.getStyleManager());
		css.parseByMode(text, (byte) 0);
		// Styles are refreshed before the selection is cleared and the cache invalidated, so the
		// repaint already uses the new rules. Listeners are notified last.
		document.getModel().refreshStyles();
		selectionController.clearSelection(true);
		selection.invalidate();
		queueEvent("ONCURRENTSTYLEMODIFIED");
	}

	/*
	 * Parses the given fragment of CSS
	 * @param text the text of the fragment.
	 */
	public void applyStyleFragment(String text) {
		CssHandler css = new CssHandler(document, document.getStyleManager());
		css.parseByMode(text, (byte) 4);
		document.getModel().refreshStyles();
		selectionController.clearSelection(true);
		selection.invalidate();
		queueEvent("ONCURRENTSTYLEMODIFIED");
	}

	public String getCurrentFile() {
		return buffer;
	}

	/*
	 * Loads the stylesheet from the given URL and applies it
	 * @param url the URL of the stylesheet.
	 */
	public void setCurrentFile(String url) {
		// The URL is kept and set on the document even when loading fails, so getCurrentFile
		// reports it regardless.
		buffer = url;
		document.setStyleSheetUrl(url);
		document.getStyleManager().clearMappings();
		CssHandler css = new CssHandler(document, document.getStyleManager());
		String source;
		try {
			source = TextLoader.readText(document, url, null);
			try {
				// A base URL lets relative references in the sheet resolve. If the URL is
				// malformed, parsing still goes ahead without a base.
				css.setBaseUrl(new URL(url));
			} catch (Exception e) {
			}
			css.parseByMode(source, (byte) 2);
			document.getModel().refreshStyles();

			queueEvent("ONCURRENTSTYLEMODIFIED");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The selection and cache are reset even when loading failed, and errors here are ignored.
		try {
			selectionController.clearSelection(true);
			selection.invalidate();
		} catch (Exception e) {
		}
	}

	/*
	 * Loads the stylesheet from the given path and applies it
	 * @param path the location of the stylesheet.
	 */
	public void applyStyleSheetFromPath(String path) throws Exception {
		// Unlike setCurrentFile, existing style mappings are not cleared. readSource already
		// resets the busy flag itself; the finally block resets it again when parsing fails.
		document.setStyleSheetUrl(path);
		CssHandler css = new CssHandler(document, document.getStyleManager());
		String source = null;
		try {
			source = readSource(path, null);
			css.parseByMode(source, (byte) 2);
			document.getModel().refreshStyles();
			queueEvent("ONCURRENTSTYLEMODIFIED");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			selectionController.setBusy(false);
		}
	}

	/*
	 * Clears the styles of the current document
	 */
	public void clearDocument() {
		document.getStyleManager().clear();
		model.refreshStyles();
		selectionController.clearSelection(true);
		selection.invalidate();
		queueEvent("ONCURRENTSTYLEMODIFIED");
	}

	/**
	 * The css unit used modifying the stylesheet
	 * 
	 * @param unit
	 */
	public void setCssUnit(String unit) {
		cssUnit = unit;
	}

	public String getCssUnit() {
		return cssUnit;
	}

	public void setLanguageInfo(String style, String value) {
		defaultAttributes[0] = style;
		defaultAttributes[1] = value;
	}

	public String[] getLanguageInfo() {
		// Returns the stored array itself, so changes by the caller change the stored language
		// info.
		return defaultAttributes;
	}

	/**
	 * Enables / disables the spellcheck mode.
	 * 
	 * @param enabled
	 */
	public void setSpellCheckEnabled(boolean enabled) {
		spellCheckEnabled = enabled;
	}

	/**
	 * Checks if the spellcheck mode is enabled
	 * 
	 * @return
	 */
	public boolean isSpellCheckEnabled() {
		return spellCheckEnabled;
	}

	/*
	 * Creates path to the preferences
	 */
	public String getPreferencesPath() {
		// The directory is created as a side effect. With user.home "/home/u" and "/" as
		// separator, the result is "/home/u/.dallator/eopuserpreferences".
		String s = System.getProperty("user.home");

		String sep = System.getProperty("file.separator");
		if (sep == null) {
			sep = "\\";
		}
		StringBuffer propfile = new StringBuffer(s).append(sep).append(
		".dallator").append(sep);
		File prefDir = new File(propfile.toString());
		if (!prefDir.exists()) {
			prefDir.mkdirs();
		}
		propfile.append("eopuserpreferences");
		return propfile.toString();
	}

	/**
	 * Reads the preferences if prop is null, otherwise saves prop.
	 */
	public Properties loadOrSavePreferences(Properties prop) {
		String propfile = getPreferencesPath();
		// A null argument means read. A missing or unreadable file gives empty properties, and in
		// read-only mode the disk is never touched.
		if (prop == null) { // read
			Properties props;
			props = new Properties();
			if (!isReadOnly2()) {
				FileInputStream fis;
				try {
					fis = new FileInputStream(propfile);
					props.load(fis);
					fis.close();
				} catch (Exception ex) {
					return new Properties();
				}
			}
			return props;
		}
		// save preferences
		else {
			// Saving always returns null. Write failures are ignored, and in read-only mode
			// nothing is written.
			if (!isReadOnly2()) {
				try {
					FileOutputStream fos = new FileOutputStream(propfile);
					prop.store(fos, "");
					fos.close();
				} catch (Exception ex) {
				}
			}
			return null;
		}
	}

	// /////////////////////////////////////////////////////////
	// Property management
	// /////////////////////////////////////////////////////////

	public void setDocumentOption(boolean flag, String flag2) {
		document.setOption(flag, flag2);
	}

	public void setDocumentProperties(Properties properties) {
		document.setProperties(properties);
	}

	public Properties getDocumentProperties() {
		return document.getProperties();
	}

	/**
	 * Gets the range around the given index.
	 * 
	 * @param selectionStart
	 *            the current index
	 * @return int[] starting and end index
	 */
	public int[] getParagraphRange(int selectionStart, boolean getParagraph) {
		return WordRanges.editorWordRange(document, selectionStart,
				getParagraph);
	}

	/**
	 * Reads the text at the given location while the view is marked busy.
	 */
	public String readSource(String encoding, String encoding2) throws Exception {
		// The first argument is the location handed to TextLoader. The busy flag is cleared even
		// if reading throws.
		selectionController.setBusy(true);
		Object result = null;
		try {
			result = TextLoader.readText(document, encoding, encoding2);
		} finally {
			selectionController.setBusy(false);
		}
		return (String) result;

	}

	/**
	 * Reloads the spellcheck dictionary in the context of the document
	 * 
	 */
	public void reloadSpellCheck(boolean enabled, String type) {
		reloadSpellCheckDictionary(enabled, type, true);
	}

	/**
	 * Reloads the spellcheck dictionary in the context of the document
	 * 
	 */
	public void reloadSpellCheckDictionary(boolean enabled, String type,
			boolean reset) {
		// Stop any existing spellcheck thread
		if (attributes != null) {
			// The running thread is stopped before the checker is dropped, so no thread keeps
			// working with a stale checker.
			selectionController.removeSpellCheckThread(attributes);
			attributes.interrupt();
			attributes = null;
		}
		if (reset) {
			paragraphState = null;
		}
		// Reset the old marks
		SpellCheckThread.resetMarks((DocumentMutator) model);

		if (enabled) {

			if (reset || paragraphState == null) {
				// Setup the dictionary map
				HashMap map = new HashMap();
				map.put("selectedlang", getFileName());
				map.put("fulluserlexaddress", getUserLexiconPath());
				try {
					String jarPath = getDictionaryJarPath(true);
					String sep = System.getProperty("file.separator");
					if (sep == null) {
						sep = "\\";
					}
					// Cuts the jar path down to its directory. An empty path, which means there is
					// no dictionary URL, stays empty.
					if (jarPath.lastIndexOf(sep) != -1) {
						jarPath = jarPath.substring(0, jarPath.lastIndexOf(sep));
					}
					map.put("dictpath", jarPath);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// createSpellChecker sets paragraphState itself. For an unknown type it stays null
				// after a reset, and no thread is started.
				createSpellChecker(document
						.getSpellCheckerType());
			}

			// Setup the spellcheck thread that checks the document
			if (paragraphState != null) {
				attributes = new SpellCheckThread(document,
						paragraphState);
				selectionController.addSpellCheckThread(attributes);
				attributes.start();
			}
		}
		// The whole document is re-selected so that marks are repainted after they were removed or
		// rechecked.
		selectionController.updateSelection(new ItemGroup(0, model.getLength(), model
				.getRange(0, model.getLength()),
				ItemGroup.INTERMEDIATE), false, true, true);
	}

	/**
	 * Downloads the dictionary jar from the given location relative to the
	 * code base unless it exists already.
	 * 
	 */
	public void downloadDictionary(String propsfile, String lang,
			boolean useSelectedLang) throws Exception {

		// Construct path to the spellcheck jar
		String path = getDictionaryJarPath(useSelectedLang);
		File file = new File(path);
		// An existing jar is never downloaded again.
		if (file.exists()) {
			return;
		}
		InputStream is = null;
		BufferedInputStream bis = null;
		FileOutputStream fis = null;
		try {

			URL url = new URL(document.getCodeBase(), propsfile);
			is = ImageUtil.openStreamQuietly(url, true);
			fis = new FileOutputStream(path);
			if (is != null) {
				bis = new BufferedInputStream(is);
				byte[] buf = new byte[4096 + 1];
				int n = -1;
				// Copies until read returns -1 or 0. A null stream leaves an empty file at the
				// path.
				while ((n = bis.read(buf, 0, 4096)) > 0) {
					fis.write(buf, 0, n);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (bis != null) {
					bis.close();
				}
				if (fis != null) {
					fis.close();
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Create path to the spellcheck jar.
	 * 
	 * @return the path to the jar as string
	 */
	public String getDictionaryJarPath(boolean useSelectedLang) {

		// Returns "" when the URL for the requested dictionary (selected or fallback) is null.
		if (document.getDictionaryUrl() == null
				&& useSelectedLang || document.getFallbackDictionaryUrl() == null
				&& !useSelectedLang) {
			return "";
		}
		String s = System.getProperty("user.home");

		String sep = System.getProperty("file.separator");
		if (sep == null) {
			sep = "\\";
		}
		StringBuffer propfile = new StringBuffer(s).append(sep).append(
		".dallator").append(sep);
		// Check the existence of the user dir
		File prefDir = new File(propfile.toString());
		// If the dir doesn't exist create a new one
		if (!prefDir.exists()) {
			prefDir.mkdirs();
		}
		// Directory and extension are stripped from the URL, so it must contain a "." after its
		// last separator, or substring throws. For example, "dicts/en_US.jar" with dictionary
		// language "en" gives ".../.dallator/en_US.en.jar".
		String name = useSelectedLang ? document.getDictionaryUrl()
				: document.getFallbackDictionaryUrl();

		int index = name.lastIndexOf(sep);
		if (index == -1) {
			index = name.lastIndexOf("/") == -1 ? name.lastIndexOf("\\") : name
					.lastIndexOf("/");
		}
		name = name.substring(index + 1, name.lastIndexOf("."));
		propfile.append(name);
		// The dictionary language takes precedence over the document language. With neither set,
		// there is no language part.
		if (document.getDictionaryLanguage() != null) {
			propfile.append(".").append(
					document.getDictionaryLanguage());
		} else if (document.getLanguage() != null) {
			propfile.append(".").append(
					document.getLanguage());
		}

		propfile.append(".jar");

		return propfile.toString();
	}

	public String getUserLexiconPath() {
		String s = System.getProperty("user.home");

		String sep = System.getProperty("file.separator");
		if (sep == null) {
			sep = "\\";
		}
		StringBuffer propfile = new StringBuffer(s).append(sep).append(
		".dallator").append(sep);
		// Check the existence of the user dir
		File prefDir = new File(propfile.toString());
		// If the dir doesn't exist create a new one
		if (!prefDir.exists()) {
			prefDir.mkdirs();
		}
		String name = null;
		// The dictionary URL takes precedence over the user dictionary URL, and null is returned
		// when both are null. For example, "dicts/en_US.jar" gives
		// ".../.dallator/en_US.user.tlx".
		if ((name = document.getDictionaryUrl()) == null
				&& (name = document.getUserDictionaryUrl()) == null) {
			return null;
		}
		int index = name.lastIndexOf(sep);
		if (index == -1) {
			index = name.lastIndexOf("/") == -1 ? name.lastIndexOf("\\") : name
					.lastIndexOf("/");
		}
		return propfile.append(name.substring(index + 1, name.lastIndexOf(".")))
		.append(".").append("user").append(".tlx").toString();
	}

	/**
	 * Renders a document fragment into an image
	 * 
	 * @param html
	 *            the content to render
	 * @param size
	 *            the first size passed to the view
	 * @param thumbnailSize
	 *            the second size passed to the view
	 * @param treeMaster
	 *            the component the image is rendered for
	 * @return the rendered image
	 */
	public Image renderImage(String html, Dimension size,
			Dimension thumbnailSize, Component treeMaster) {
		ItemGroup nodes = null;
		// The fragment is rendered into a separate context, so the edited document is untouched.
		// It shares the base URL so relative references resolve.
		DocumentContext layout = new DocumentContext();
		layout.setRendering(true);
		DocumentMutator modifier = new DocumentMutator(
				layout);
		layout.setMutator(modifier);
		layout.setBaseUrl(getBaseUrl3());
		EditorView2 zone = ((EditorView2) document.getView());
		try {
			// If wrapping fails, the unwrapped html is used.
			html = wrapWithDoctype(html);
		} catch (Exception e) {
		}
		zone.prepareThumbnail(html, size, thumbnailSize, treeMaster, layout);
		EditorIcons iconProvider = new EditorIcons(treeMaster, UrlUtils
				.resolveResource(EditorView2.class,
				"", layout.getCodeBase()));
		layout.setIcons(iconProvider);
		try {
			// We parse the document which should be rendered
			nodes = parseDocument(html, layout, layout.getModel());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (layout.needsRelayout()) {
			layout.relayout(true);
		}
		// Render the image fragment
		Image image = zone.renderThumbnail(layout, nodes);
		layout.setRendering(false);
		return image;
	}

	WinterTreeEngine loadSpellCheckProperties(String propsFileName) {
		selectionController.setBusy(true);
		// Download dict in any case
		if (document.getDictionaryUrl() != null) {
			try {
				downloadDictionary(document.getDictionaryUrl(), document
						.getDictionaryLanguage(), true);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		try {
			handler = null;
			// Create properties
			Properties properties = new Properties();
			try {
				URL propsurl = null;
				// An explicit properties name is resolved against the code base. Otherwise
				// "<name>.properties" is read from inside the downloaded dictionary jar.
				if (propsFileName != null && propsFileName.length() > 0) {
					propsurl = new URL(document.getCodeBase(), propsFileName);
				} else if (document.getDictionaryUrl() != null) {
					String url = "jar:file://"
							+ getDictionaryJarPath(true) + "!/";
					URL temp = new URL(url);
					String sep = System.getProperty("file.separator");
					if (sep == null) {
						sep = "\\";
					}
					String name = document.getDictionaryUrl();
					int index = name.lastIndexOf(sep);
					if (index == -1) {
						index = name.lastIndexOf("/") == -1 ? name
								.lastIndexOf("\\") : name.lastIndexOf("/");
					}
					name = name.substring(index + 1, name.lastIndexOf("."));
					propsurl = new URL(temp, name + ".properties");
				}
				properties.load(ImageUtil.openStreamQuietly(propsurl, true));
			} catch (Exception ex) {
				// When the URL route fails, the name is tried as a local file. An exception from
				// that escapes to the outer handler.
				if (propsFileName != null && propsFileName.length() > 0) {
					properties.load(new FileInputStream(propsFileName));
				}
			}
			Licensing.check(560681561);
			URL dictBase = document.getCodeBase();
			if (document.getDictionaryUrl() != null) {
				String url = "jar:file://"
						+ getDictionaryJarPath(true) + "!/";
				dictBase = new URL(url);
			}
			handler = new WinterTreeEngine(properties, dictBase);
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("Exception when loading the spellcheck properties "
					+ propsFileName);

			// On failure handler stays null, and the stored dictionary choice is removed from the
			// document properties and written back to the preferences.
			getDocumentProperties().remove("spelldlgdictionary");
			loadOrSavePreferences(getDocumentProperties());
		}
		try {
			String lexicon = getUserLexiconPath();
			if (lexicon != null) {
				File torlexfile = new File(lexicon);
				// A missing user lexicon is created with a single header line before it is
				// registered.
				if (!torlexfile.exists()) {
					FileWriter fw = new FileWriter(torlexfile);
					fw.write("#LID 30840");
					fw.close();
				}
				addUserDictionary(new PersonalDictionaryFile(lexicon));
			}
		} catch (Exception ex) {
		}
		// Reached on every path, because the blocks above catch their exceptions.
		selectionController.setBusy(false);
		return handler;
	}

	EditorFacade createSpellChecker(String type) {
		// Download dict in any case
		if (document.getDictionaryUrl() != null) {
			try {
				downloadDictionary(document.getDictionaryUrl(), document
						.getDictionaryLanguage(), true);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		HashMap map = new HashMap();
		// The properties containing the definition of the
		// spell checker config
		String propsFileName = getDocumentPath();
		map.put("spellcheckpropertiesfilename", propsFileName);
		map.put("fulluserlexaddress", getUserLexiconPath());
		URL propsurl = null;
		try {
			if (propsFileName != null && propsFileName.length() > 0) {
				propsurl = new URL(document.getCodeBase(), propsFileName);
			} else if (document.getDictionaryUrl() != null) {
				final String url = "jar:file://"
						+ getDictionaryJarPath(true) + "!/";
				URL temp = new URL(url);
				String sep = System.getProperty("file.separator");
				if (sep == null) {
					sep = "\\";
				}
				String name = document.getDictionaryUrl();
				int index = name.lastIndexOf(sep);
				if (index == -1) {
					index = name.lastIndexOf("/") == -1 ? name.lastIndexOf("\\")
							: name.lastIndexOf("/");
				}
				name = name.substring(index + 1, name.lastIndexOf("."));
				propsurl = new URL(temp, name + ".properties");
			}
			URL dictBase = document.getCodeBase();
			if (document.getDictionaryUrl() != null) {
				final String url = "jar:file://"
						+ getDictionaryJarPath(true) + "!/";
				dictBase = new URL(url);
			}
			map.put("codebaseurl", dictBase);

		} catch (Exception ex) {
		}
		map.put("propertiesurl", propsurl);
		// By default use the wintertree implementation
		if (type != null && type.length() != 0
				&& !type.equalsIgnoreCase("wintertree")) {
			if (type.equalsIgnoreCase("xmlmind")) {
				String jarPath = getDictionaryJarPath(true);
				String sep = System.getProperty("file.separator");
				if (sep == null) {
					sep = "\\";
				}
				// Cuts the jar path at its last separator, so a dictionary URL is required here.
				map.put("dictpath", jarPath.substring(0, jarPath
						.lastIndexOf(sep)));
				map.put("selectedlang", getFileName());
				paragraphState = new EditorFacade(new XmlMindSpellChecker(map),
						document);
			}
		} else {
			paragraphState = new EditorFacade(map,
					document);
			try {
				String lexicon = getUserLexiconPath();
				if (lexicon != null) {
					File torlexfile = new File(lexicon);
					if (!torlexfile.exists()) {
						FileWriter fw = new FileWriter(torlexfile);
						fw.write("#LID 30840");
						fw.close();
					}
					addUserDictionary(new PersonalDictionaryFile(
							lexicon));
				}
			} catch (Exception ex) {
			}
		}
		return paragraphState;
	}

	public WinterTreeEngine getSpellCheckProperties(String propsFileName) {
		// Loads only once; propsFileName is ignored while a handler exists.
		if (handler == null) {
			loadSpellCheckProperties(propsFileName);
		}
		return handler;
	}

	public EditorFacade getSpellChecker(String type) {
		// A checker is recreated when there is none, or when a non-null type differs from the
		// current delegate's title (ignoring case).
		if (paragraphState == null || paragraphState != null && type != null
				&& !paragraphState.getDelegate().getTitle().equalsIgnoreCase(
						type)) {
			paragraphState = createSpellChecker(type);
		}
		return paragraphState;
	}

	/**
	 * Creates a word tokenizer on the editor's view
	 * 
	 * @return the WordTokenizer
	 */
	public WordTokenizer newDocumentReader(boolean newline) {
		return new WordTokenizer(selectionController, newline,
				document);
	}

	/**
	 * Returns the index range for one word at the current selection start
	 * index
	 * 
	 * @return the range as array of int
	 */
	public int[] getSelectionRange() {
		return WordRanges.wordAt(model,
				(getStyleSheet().getFlags()));
	}

	// **************************************************************************** 
	// Editor modes
	// ****************************************************************************

	/**
	 * Returns a finder for the WYSIWYG or the source view.
	 * 
	 * @param xmlmode
	 *            true to always create a new finder instead of the cached one
	 * @param textmode
	 *            true for the WYSIWYG view, false for the source view
	 * @return the finder
	 */
	public Finder getEditorMode(boolean xmlmode, boolean textmode) {

		boolean modeChanged = false;
		String type = textmode ? "wysiwyg" : "source";
		// An empty text means no view was recorded yet, so the first call is never a mode change.
		if (text.length() > 0 && !text.equals(type)) {
			modeChanged = true;
		}
		// In xmlmode a fresh finder is returned and not cached, but the recorded view still
		// changes. A later cached call for the other view therefore builds a new finder.
		if (xmlmode) {
			if (textmode) {
				text = "wysiwyg";
				return new TextSearcher(selectionController, document);
			} else {
				text = "source";
				return new TextSearcher2(document.getSourceEditor()
						.getTextComponent());
			}
		} else {
			if (activeView != null && !modeChanged) {
				return activeView;
			} else {
				if (textmode) {
					text = "wysiwyg";
					activeView = new TextSearcher(selectionController,
							document);
				} else {
					text = "source";
					activeView = new TextSearcher2(document
							.getSourceEditor().getTextComponent());
				}
			}
		}
		return activeView;
	}

	public FontSetting createEditRecord(String bgColor, String transRatio,
			String boxDir, String radius, boolean fntChg, boolean fontSize,
			boolean color, boolean trigger, boolean italic) {
		return new FontSetting(bgColor, fntChg, italic);
	}
	
	/**
	 * Retrieves the options applying to the current selection
	 * 
	 * @return the attribute set, or null if there is no caret locator
	 */
	public OptionsDelegate getCaretState() {
		OptionsDelegate result = null;
		if (document.getCaretLocator() != null) {
			result = document.getCaretLocator().getAttributes();
		}
		return result;
	}
	
	//****************************************************************************************** 
//	 Document Api
	//******************************************************************************************
	
	
	public int getNodeCount() {
		return document.getNodeCount();
	}

	public void setCurrentIndex(int currentIndex) {
		document.setCurrentIndex(currentIndex);
	}

	public boolean isDocumentReady() {
		return document.isReady();
	}

	public void setModifiedFlag(boolean modifiedFlag) {
		document.setModified(modifiedFlag);
	}

	public boolean isReadOnly3() {
		return document.isReadOnly();
	}

	public void setTrackChanges(boolean b) {
		document.setTrackChanges(b);
	}

	public void setLocked(boolean b) {
		document.setLocked(b);
	}

	public String getTitle2() {
		return document.getTitle();
	}

	public void setTitle3(String title) {
		document.setTitle(title);
	}

	public String getBaseUrl3() {
		return document.getBaseUrl();
	}

	public void setBaseUrl(String baseURL) {
		document.setBaseUrl(baseURL);
	}

	public void clearRangeFlags(int start, int end){
		DocumentMutator mutator = (DocumentMutator) document.getModel();
		// Sets flag 4 on every character from start up to, but not including, end; isFlagged tests
		// for exactly this value.
		for (int i = start; i < end; i++) {
			mutator.getChar(i).setFlag(
					4);
		}
	}
	
	public boolean isFlagged(int index){
		return (((DocumentMutator)document.getModel()).getChar(index).getFlag() == 4);
	}
	
	//**********************************************************************************************
//	        Spellcheck Api
	//**********************************************************************************************
	
	public void setLanguage(LangBase language){
		document.setLangBase(language);
	}
	
	public void setEditHandler(FontRegistry editHandler) {
		document.setFontRegistry(editHandler);
	}
	
	public FontRegistry getEditHandler(){
		return document.getFontRegistry();
	}
	
	public void ignoreWord(String word) {

		String normalized;

		// Null or blank words are ignored. The word is trimmed and stored in lower case, and only
		// the map keys matter.
		if (null == word || 0 >= (normalized = word.trim()).length()) {

			return;

		}

		Map list = document.getWordMap(false);

		if (null == list) {

			// The word map is created on first use.
			document.setWordMap(list = new HashMap());

		}

		list.put(normalized.toLowerCase(), null);

	}
	
	public boolean addWordToDictionary(String candidate) {

		// Quit if there's no word list or the word is empty
		Map list;

		// Fails when the word list is missing or empty, or the candidate is null or empty.
		if ((null == (list = document.getWordMap(false)) || list
		.isEmpty())
				|| (null == candidate || 0 >= candidate.length())) {

			return false;

		}

		// An exact, case-sensitive match counts as success without changes. The untrimmed
		// candidate is used here.
		if (list.containsKey(candidate)) {

			return true;

		}

		Map mutator;

		// A candidate already held in the second map is refused.
		if ((mutator = document.getWordMap(true))
				.containsKey(candidate)) {

			return false;

		}

		// Compare case-insensitively with the word list
		if (!list.containsKey(candidate.trim().toLowerCase())) {

			mutator.put(candidate, null);

			return false;

		}

		else {

			list.put(candidate, null);

			return true;

		}

	}
	
	public void setVocabulary(Vector v) {
		document.setVocabulary(v);
	}
	
	public void setSpellOptions(Hashtable options) {
		document.setOptions(options);
	}
	
	public String getQuotedPaths() {

		// Each path is quoted so one containing spaces stays a single argument. For example,
		// program "a b.exe" and file "c.txt" give "\"a b.exe\" \"c.txt\"". A null path appears as
		// null.
		return "\"" + document.getProgramPath()
				+ "\"" + " \"" + document.getFilePath() + "\"";

	}
	
	//****************************************************************************************** 
//	MISCELLANEOUS Methods
	//******************************************************************************************
	
	public Hashtable getAttributeMap2() {
		return document.getAttributeMap();
	}
	
	public Hashtable getOptionMap() {
		return document.getOptionMap();
	}
	
	public void setSelectedIndex(int index) {
		document.setSelectedIndex(index);
	}
	
}
