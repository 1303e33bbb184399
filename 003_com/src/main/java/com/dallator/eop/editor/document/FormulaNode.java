package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.attributes.Rule;
import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.document.nodes.HtmlDocument;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.html.CssHandler;
import com.dallator.eop.editor.html.MarkupTag;
import com.dallator.eop.editor.html.HtmlTokenizer;
import com.dallator.eop.editor.cleanup.InlineRepresentation;

import java.awt.Graphics;
import java.awt.Image;
import java.io.StringReader;
import java.util.Hashtable;

/**
 * A character node that holds the inner html of a plugin element and shows it as an image rendered
 * by the action registered for its tag name.
 */
public class FormulaNode extends CharacterNode {

	/**
	 * The full formula html text
	 */
	private StringBuffer htmlText = new StringBuffer();

	Image image = null;
	int baseline = 0;
	EditorSettings editor;
	InlineRepresentation renderer = null;
	Object cachedFor = null;
	private boolean dirty = true;

	/**
	 * Full constructor.
	 * @param htmlCode contains the html text
	 */
	public FormulaNode(EditorSettings editor, String htmlCode, TreeNode2 node) {
		// The node always counts as the character 'p' in the text.
		super('p', node);

		// A null html code is stored as empty text.
		htmlText.append(htmlCode == null ? "" : htmlCode);

		this.editor = editor;

		// The renderer is null when no action exists for the tag; getBuffer then returns the
		// missing image.
		renderer = editor.getAction(((HtmlElement) node).getTagName());
	}

	public void reload() {
		cachedFor = null;
		image = null;
	}

	/**
	 * Returns the buffered image. Creates it if necessary.
	 * @return Image
	 */
	public Image getBuffer() {
		if (renderer == null) {
			return editor.getIcons().getDefaultIcon();
		}
		else {
			TextAttributes ta = (TextAttributes) getValue();
			// The cache is keyed on the identity of the TextAttributes object, so a new but equal
			// object still causes a new rendering.
			if ((image == null) || (cachedFor != ta)) {
				cachedFor = ta;
				Hashtable params = new Hashtable();
				params.put("size", new Integer(ta.getFontSize()));
				if (ta.getForeground() != null) {
					params.put("foregroundcolor", ta.getForeground());
				}
				if (ta.getBackground() != null) {
					params.put("backgroundcolor", ta.getBackground());
				}
				image = renderer.getRepresentationImage(buildHtml(true, null), params);

				// A null rendering falls back to the missing image.
				if (image == null) {
					image = editor.getIcons().getDefaultIcon();
				}

				try {
					// A renderer that throws from getBaseline gives a baseline of 0.
					baseline = renderer.getBaseline();
				}
				catch (Exception ex) {
					baseline = 0;
				}

			}

			return image;

		}
	}

	/**
	 * Get the baseline of the plugin, if it exists.
	 * Calls getBuffer() to render if necessary. If the plugin doesn't
	 * support the getBaseline() method, returns 0.
	 * @return int
	 */
	public int getBaseline() {
		TextAttributes ta = (TextAttributes) getValue();
		// ensure the image is filled
		if ((image == null) || (cachedFor != ta)) {
			getBuffer();
		}
		return baseline;
	}

	@Override
	public NodeKind getNodeKind() {
		return NodeKind.PLUGIN_ENTITY;
	}

	/**
	 * Collects the start of every line after a CRLF and deletes the run of delimiter characters
	 * that all of these lines share at their start. Example: in "a\r\n  b\r\n  c", if both lines
	 * start with the same two delimiters, cnt is 2 and both lose them. The first line is never
	 * touched.
	 */
	private final boolean removeCommonLineSuffix() {
		int[] lineEnd = new int[0x10];
		int lineNr = 0;
		int cnt = 0;

		// search for the line starts after each line break
		int pos = htmlText.indexOf("\r\n");
		// pos++ and ++pos step over the two characters of CRLF; -1 from indexOf ends the loop.
		while (0 <= pos++) {
			// The array starts with 16 slots and doubles when it is full.
			if (lineEnd.length == lineNr) {
				int[] tmp = new int[lineEnd.length << 1];
				System.arraycopy(lineEnd, 0, tmp, 0, lineEnd.length);
				lineEnd = tmp;
			}
			// store the start of the next line
			lineEnd[lineNr++] = ++pos;

			pos = htmlText.indexOf("\r\n", pos);
		}

		// remove the longest common prefix of delimiters of all
		// lines but the first
		char ch;
		lineNr--; // index of the last line start, the first line stays fixed
		if (0 <= lineNr) {
			int pos2 = lineEnd[lineNr];
			while ((pos2 + cnt) < htmlText.length()
					&& HtmlTokenizer.isDelimiter(ch = htmlText.charAt(pos2 + cnt))) {
				int i = lineNr - 1;
				while ((0 <= i)
						&& (htmlText.charAt(lineEnd[i] + cnt) == ch)) {
					i--;
				}
				if (0 <= i) { // char differs in some line
					break;
				}
				cnt++; // count that char
			}
			if (0 < cnt) {
				// delete from the back so earlier positions stay valid
				int i = lineNr;
				pos = 0;
				while (0 <= i) {
					pos = lineEnd[i];
					htmlText.delete(pos, pos + cnt);
					i--;
				}
			}
		}

		// dirty is cleared even when nothing was removed, so the scan runs only once per change of
		// the text.
		dirty = false;
		return (0 < cnt);
	}

	public String getHtml(boolean hasTags) {
		return buildHtml(hasTags, null);
	}

	/**
	 * With tags, the text is wrapped in the element's opening tag and, unless the tag is empty,
	 * its closing tag. Without tags, a non-empty char[] lineIndent is inserted after each CRLF. In
	 * every other case the raw text is returned.
	 */
	public String buildHtml(boolean hasTags, Object lineIndent) {
		StringBuffer b = null;

		if (hasTags) {
			HtmlElement tag = (HtmlElement) getParent();
			b = tag.getOpeningTag();
			if (!tag.isSelfClosing()) {
				b.append(htmlText);
				b.append("</").append(tag.getTagName()).append(">");
			}
		}
		else {
			char[] prefix;
			if ((null != lineIndent) && (lineIndent instanceof char[])
					&& (0 < (prefix = (char[]) lineIndent).length)) {
				int pos = htmlText.indexOf("\r\n");
				if (0 <= pos) {
					// strip the common leading delimiters of the lines
					if (dirty) {
						// This changes htmlText itself, not only the returned copy.
						removeCommonLineSuffix();
					}

					b = new StringBuffer().append(htmlText);
					while (0 <= pos) {
						// Example: prefix "  " turns "a\r\nb" into "a\r\n  b".
						pos += 2;
						b.insert(pos, prefix);
						pos = b.indexOf("\r\n", pos);
					}
				}
			}
		}

		String toRet;

		if (null != b) {
			toRet = b.toString();
		}
		else {
			toRet = htmlText.toString();
		}
		return toRet;
	}

	public void appendText(String text) {
		htmlText.append(text);
		dirty = true;
	}

	/**
	 * Parses the given html string and sets the contents of the formula node.
	 * @param html the html formula snipplet
	 * @return true on success false on failure
	 */
	public boolean parseHtml(String html) {
		// Opening tags overwrite the element's name, emptiness, attributes and style. Closing tags
		// are ignored. Text tokens are joined into the new html text; other tokens are dropped.
		dirty = true;
		boolean ok = true;

		MarkupTag tag = new MarkupTag();
		StringBuffer us = null;

		HtmlTokenizer hp = new HtmlTokenizer(new StringReader(html), false, tag, editor, null);
		try {
			while (-1 != hp.next()) {
				int tok = hp.getTokenType();
				if (tok == -3) {
					HtmlTokenizer.parseTag(hp.getTokenText(), tag);
					if (!tag.isClosing()) {
						HtmlElement el = (HtmlElement) getParent();
						el.setTagName(tag.getName());
						el.setSelfClosing(tag.isEmptyTag());

						// Old attributes are cleared first, so none survive the new tag.
						AttributeSet.clear(el.getAttributes());
						if (0 != tag.getAttributeCount()) {
							el.getAttributes().setAttributes(tag.getAttributes());

							String style = tag.getAttribute("style");
							if (null != style) {
								CssHandler css = new CssHandler(editor, editor.getStylesheet());
								Rule styleSet = css.parseByMode(style, (byte) 1);
								el.setRule(styleSet);
							}
						}

						HtmlDocument doc = editor.getContext().getDocumentTree();
						el.applyStyles(doc.getIds(), doc.getNames(), editor);
					}
				}
				else if (tok == -2) {
					if (null == us) {
						us = new StringBuffer();
					}
					us.append(hp.getTokenText());
				}
			}
			// The text is replaced only after the whole input is read. On an exception the old
			// text stays, although the element may already carry the new tag data.
			htmlText = (null == us) ? new StringBuffer() : us;
			// Clears the cached image so the new content is rendered.
			reload();
		}
		catch (Exception e) {
			ok = false;
			e.printStackTrace();
		}

		return ok;
	}

	public void paint(Graphics g, int x, int y) {
		g.drawImage(getBuffer(), x, y, null);
	}

	public int getOuterWidth() {
		// Width and height come from the rendered image and may trigger a rendering.
		return getBuffer().getWidth(null);
	}

	public int getOuterHeight() {
		return getBuffer().getHeight(null);
	}

}
