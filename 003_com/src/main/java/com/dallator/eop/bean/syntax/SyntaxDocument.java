package com.dallator.eop.bean.syntax;

import java.io.IOException;
import java.io.InputStream;

import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.GapContent;
import javax.swing.text.PlainDocument;
import javax.swing.text.Segment;

import com.dallator.eop.bean.ui.editor.syntax.token.LineTokenMarker;
import com.dallator.eop.bean.ui.editor.syntax.token.TokenMarker;

/**
 * A plain document that keeps a token marker in step with its lines.
 */
public class SyntaxDocument extends PlainDocument {

	/**
	 * An attribute in an attribute set that indicates the line
	 * type, eg. comment. Useful for multi-line comments
	 */
	static final Object COMMENT = new CommentMarker();

	/**
	 * Stays null until resetTokenizer runs. insertUpdate and removeUpdate skip marker updates
	 * while it is null, but tokenizeLines needs it set.
	 */
	TokenMarker tokenMarker = null;

	/**
	 * Creates a new syntax document using a GapContent instance to
	 * store the text content.
	 */
	public SyntaxDocument() {
		super(new GapContent(1024));
	}

	/**
	 * Creates a new token marker for all lines and tokenizes them.
	 */
	public void resetTokenizer() {
		tokenMarker = new LineTokenMarker();
		// The marker must hold one entry per line element before any line is tokenized.
		tokenMarker.insertLines(0, getDefaultRootElement().getElementCount());
		retokenize();
	}

	/**
	 * Notifies the token marker that all lines have changed. It calls
	 * <code>tokenizeLines()</code> with the appropriate arguments.
	 */
	public void retokenize() {
		tokenizeLines(0, getDefaultRootElement().getElementCount());
	}

	/**
	 * len is a line count, turned into an exclusive end line below. Any exception is printed and
	 * stops the loop, leaving later lines untokenized.
	 */
	public void tokenizeLines(int start, int len) {
		Segment lineSegment = new Segment();
		Element map = getDefaultRootElement();

		len += start;

		try {
			for (int i = start; i < len; i++) {
				Element lineElement = map.getElement(i);
				int lineStart = lineElement.getStartOffset();
				// The -1 drops the line's newline. Example: a line "ab\n" from 0 to 3 gives length
				// 2.
				int lineLen = lineElement.getEndOffset()
						- lineStart - 1;

				getText(lineStart, lineLen, lineSegment);

				tokenMarker.markTokens(lineSegment, i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Goes backwards from the line containing the given position while the
	 * lines carry the comment attribute, and returns the start offset of the
	 * line reached.
	 */
	public int findContextStart(int pos) {
		Element map = getDefaultRootElement();
		int lineNum = map.getElementIndex(pos);
		Element lineElement = map.getElement(lineNum);
		AttributeSet atts = lineElement.getAttributes();
		// lineNum > 0 stops the walk at the first line, even when it also carries the comment
		// attribute.
		while (atts.isDefined(COMMENT) && lineNum > 0) {
			lineNum--;
			lineElement = map.getElement(lineNum);
			atts = lineElement.getAttributes();
		}
		return lineElement.getStartOffset();
	}

	@Override
	protected void insertUpdate(DefaultDocumentEvent changeInfo,
			javax.swing.text.AttributeSet attr) {
		// super runs first, so the root element already shows the new lines when the change is
		// read.
		super.insertUpdate(changeInfo, attr);

		// Update the tokenized lines to reflect the insert
		Element root = getDefaultRootElement();
		// getChange gives null when no lines were added or removed, such as typing within one
		// line.
		DocumentEvent.ElementChange ch = changeInfo.getChange(root);

		if (ch != null && tokenMarker != null) {
			int index = ch.getIndex();
			int numNew = ch.getChildrenAdded().length - ch.getChildrenRemoved().length;

			tokenMarker.insertLines(index, numNew);
		}
	}

	@Override
	protected void removeUpdate(DefaultDocumentEvent changeInfo) {
		super.removeUpdate(changeInfo);

		Element root = getDefaultRootElement();
		DocumentEvent.ElementChange ch = changeInfo.getChange(root);
		if (ch != null && tokenMarker != null) {
			int index = ch.getIndex();
			int numRemoved = ch.getChildrenRemoved().length - ch.getChildrenAdded().length;
			tokenMarker.deleteLines(index, numRemoved);
		}
	}

	/**
	 * Streams the document's characters from start to end, reading them in chunks of up to 1024.
	 */
	class SegmentReader extends InputStream {

		// Reads the document text between start and end in chunks.

		public SegmentReader(int start, int end) {
			this.start = start;
			// end is clamped to the document length. start is used as given.
			this.end = Math.min(SyntaxDocument.this.getLength(), end);
			offset = start;
			try {
				fillBuffer();
			}
			catch (IOException e) {
				// Reading the first chunk fails only on a bad location, and that is rethrown as an
				// Error.
				throw new Error("unexpected: " + e);
			}
		}

		@Override
		public int read() throws IOException {
			// A new chunk is read only when the current one is used up, and -1 is returned once
			// offset reaches end.
			if (index >= segment.offset + segment.count) {
				if (offset >= end) return -1;
				fillBuffer();
			}
			return segment.array[index++] & 0xFF;
		}

		void fillBuffer() throws IOException {
			final int BUFFER_SIZE = 1024;
			try {
				// Example: start 0 and end 2500 read chunks of 1024, 1024 and then 452.
				int n = Math.min(BUFFER_SIZE, end - offset);
				SyntaxDocument.this.getText(offset, n, segment);
				offset += n;
				index = segment.offset;
			}
			catch (BadLocationException e) {
				throw new IOException("Bad location");
			}
		}

		Segment segment = new Segment();
		int start;
		int end;
		int offset;
		int index;
	}

	/**
	 * The private constructor leaves COMMENT as the only instance, so it works as a key by
	 * identity.
	 */
	static class CommentMarker {

		private CommentMarker() {
		}

		@Override
		public String toString() {
			return "comment";
		}
	}

}
