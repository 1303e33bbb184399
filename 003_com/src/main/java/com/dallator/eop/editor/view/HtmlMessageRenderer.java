/*
 * Turns an HTML string into a Swing view tree laid out at a fixed width. render parses the string
 * into a MessageEditorKit document whose style sheet zeroes paragraph and body margins. It then
 * wraps the view tree built by HtmlViewFactory in a RootView that pins the X span to the
 * renderer's width. The factory substitutes paragraph, block and list views that align children
 * within the available span, with a row flow strategy that ends rows on forced breaks. Each render
 * call disposes the previous result, so only the latest returned view stays usable.
 */
package com.dallator.eop.editor.view;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.io.StringReader;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.BoxView;
import javax.swing.text.ComponentView;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.FlowView;
import javax.swing.text.IconView;
import javax.swing.text.Position;
import javax.swing.text.StyleConstants;
import javax.swing.text.TabExpander;
import javax.swing.text.TabableView;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.BlockView;
import javax.swing.text.html.CSS;
import javax.swing.text.html.FormView;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.ImageView;
import javax.swing.text.html.InlineView;
import javax.swing.text.html.ListView;
import javax.swing.text.html.ObjectView;
import javax.swing.text.html.ParagraphView;
import javax.swing.text.html.StyleSheet;

/**
 * Renders messages as HTML.
 */
public class HtmlMessageRenderer {

	/**
	 * Width handed to each RootView as its X span.
	 */
	int width = -1;
	int flags = 0;
	HTMLEditorKit editorKit = null;
	RootView rootView = null;
	HTMLDocument document = null;

	public HtmlMessageRenderer(int width) {
		this.width = width;
	}

	/**
	 * Any parse failure surfaces as a RuntimeException with a fixed message.
	 */
	public View render(String html) {
		// Detaches the view returned by the previous call, whose delegating methods then fail
		// because its child is null.
		dispose();
		editorKit = new MessageEditorKit();
		document = (HTMLDocument) editorKit.createDefaultDocument();
		try {
			editorKit.read(new StringReader(html), document, 0);
		} catch (Exception ex) {
			throw new RuntimeException("Cannot read the message");
		}

		// A bare JLabel serves as the host container; preferenceChanged revalidates and repaints
		// it.
		rootView = new RootView(new JLabel(), editorKit.getViewFactory(), editorKit.getViewFactory().create(document.getDefaultRootElement()));
		return rootView;
	}

	public void dispose() {
		if (rootView != null)
			rootView.dispose();
		editorKit = null;
		rootView = null;
		document = null;
	}

	/**
	 * a root view which is not responsable for the rendering but only for the
	 * layout of the underlying view
	 */
	public class RootView extends View {
		/**
		 * Shadows the renderer's width and tracks the last setSize width, which getPreferredSpan
		 * reports for the X axis.
		 */
		private int width;
		private View child;
		private ViewFactory factory;
		private JComponent component;

		RootView(JComponent component, ViewFactory factory, View child) {
			super(null);
			this.component = component;
			this.factory = factory;
			this.child = child;
			this.child.setParent(this);
			// Reads the renderer's width explicitly, since this class's own width field is still 0
			// here; the height is the child's preferred height at this moment.
			setSize(HtmlMessageRenderer.this.width, this.child.getPreferredSpan(View.Y_AXIS));
		}

		void setChild(View v) {
			child = v;
			child.setParent(this);
		}

		public AttributeSet getAttributes() {
			return null;
		}

		/**
		 * Fixing the X span makes text wrap at the set width while the height follows the content.
		 */
		public float getPreferredSpan(int axis) {
			if (axis == View.X_AXIS)
				return width;
			return child.getPreferredSpan(axis);
		}

		public float getMinimumSpan(int axis) {
			return child.getMinimumSpan(axis);
		}

		public float getMaximumSpan(int axis) {
			return Integer.MAX_VALUE;
		}

		public void preferenceChanged(View v, boolean width, boolean height) {
			if (component == null)
				return;
			component.revalidate();
			component.repaint();
		}

		public float getAlignment(int axis) {
			return child.getAlignment(axis);
		}

		/**
		 * Resizing the child to the allocation first makes its layout match the area actually
		 * painted.
		 */
		public void paint(Graphics g, Shape allocation) {
			Rectangle rect = allocation.getBounds();
			child.setSize(rect.width, rect.height);
			child.paint(g, allocation);
		}

		/**
		 * The constructor sets the child's parent directly; the root itself never takes a parent.
		 */
		public void setParent(View parent) {
			throw new Error("Can't set parent on root view");
		}

		public int getViewCount() {
			return 1;
		}

		public View getView(int n) {
			return child;
		}

		public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException {
			return child.modelToView(pos, a, b);
		}

		public Shape modelToView(int p0, Position.Bias b0, int p1, Position.Bias b1, Shape a) throws BadLocationException {
			return child.modelToView(p0, b0, p1, b1, a);
		}

		public int viewToModel(float x, float y, Shape a, Position.Bias[] bias) {
			return child.viewToModel(x, y, a, bias);
		}

		public Document getDocument() {
			return child.getDocument();
		}

		public int getStartOffset() {
			return child.getStartOffset();
		}

		public int getEndOffset() {
			return child.getEndOffset();
		}

		public Element getElement() {
			return child.getElement();
		}

		public void setSize(float width, float height) {
			this.width = (int) width;
			child.setSize(width, height);
		}

		public Container getContainer() {
			return component;
		}

		/**
		 * Child views look up their factory through the parent chain, which ends here.
		 */
		public ViewFactory getViewFactory() {
			return factory;
		}

		public void dispose() {
			child = null;
			factory = null;
			component = null;
		}
	}

	/**
	 * Chooses a view for each element by its HTML tag. Untagged elements fall back to the element
	 * name, and anything still unmatched becomes an InlineView. Tags not replaced here go to the
	 * standard HTMLFactory.
	 */
	class HtmlViewFactory extends HTMLEditorKit.HTMLFactory {

		public View create(Element elem) {
			AttributeSet attrs = elem.getAttributes();
			Object o = attrs.getAttribute(StyleConstants.NameAttribute);
			if (o instanceof HTML.Tag) {
				HTML.Tag kind = (HTML.Tag) o;
				if (kind == HTML.Tag.CONTENT) {
					return new InlineView(elem);
				} else if (kind == HTML.Tag.IMPLIED) {
					// Implied paragraphs with white-space pre keep the standard view, so
					// preformatted text is not rewrapped.
					String ws = (String) elem.getAttributes().getAttribute(CSS.Attribute.WHITE_SPACE);
					if ((ws != null) && ws.equals("pre")) {
						return super.create(elem);
					}
					return new WrappedParagraphView(elem);
				} else if ((kind == HTML.Tag.P) || (kind == HTML.Tag.H1) || (kind == HTML.Tag.H2) || (kind == HTML.Tag.H3) || (kind == HTML.Tag.H4) || (kind == HTML.Tag.H5) || (kind == HTML.Tag.H6) || (kind == HTML.Tag.DT)) {
					return new WrappedParagraphView(elem);
				} else if ((kind == HTML.Tag.MENU) || (kind == HTML.Tag.DIR) || (kind == HTML.Tag.UL) || (kind == HTML.Tag.OL)) {
					return new AlignedListView(elem);
				} else if (kind == HTML.Tag.BODY) {
					return new AlignedBlockView(elem);
				} else if (kind == HTML.Tag.HTML) {
					return new AlignedBlockView(elem);
				} else if ((kind == HTML.Tag.LI) || (kind == HTML.Tag.CENTER) || (kind == HTML.Tag.DL) || (kind == HTML.Tag.DD) || (kind == HTML.Tag.DIV) || (kind == HTML.Tag.BLOCKQUOTE) || (kind == HTML.Tag.PRE) || (kind == HTML.Tag.FORM)) {
					return new AlignedBlockView(elem);
				} else if (kind == HTML.Tag.NOFRAMES) {
					return super.create(elem);
				} else if (kind == HTML.Tag.IMG) {
					// Synchronous loading makes the image's size available at the first layout.
					View v = new ImageView(elem);
					((ImageView) v).setLoadsSynchronously(true);
					return v;
				} else if (kind == HTML.Tag.ISINDEX) {
					return super.create(elem);

				} else if (kind == HTML.Tag.HR) {
					return super.create(elem);

				} else if (kind == HTML.Tag.BR) {
					return super.create(elem);

				} else if (kind == HTML.Tag.TABLE) {
					return super.create(elem);

				} else if ((kind == HTML.Tag.INPUT) || (kind == HTML.Tag.SELECT) || (kind == HTML.Tag.TEXTAREA)) {
					return new FormView(elem);

				} else if (kind == HTML.Tag.OBJECT) {
					return new ObjectView(elem);

				} else if (kind == HTML.Tag.FRAMESET) {
					// A frameset needs ROWS or COLS; without either a RuntimeException is thrown.
					if (elem.getAttributes().isDefined(HTML.Attribute.ROWS)) {
						return super.create(elem);

					} else if (elem.getAttributes().isDefined(HTML.Attribute.COLS)) {
						return super.create(elem);

					}
					throw new RuntimeException("Can't build a" + kind + ", " + elem + ":" + "no ROWS or COLS defined.");
				} else if (kind == HTML.Tag.FRAME) {
					return super.create(elem);

				} else if (kind instanceof HTML.UnknownTag) {
					return super.create(elem);

				} else if (kind == HTML.Tag.COMMENT) {
					return super.create(elem);

				} else if (kind == HTML.Tag.HEAD) {
					// Head content takes no space. The view has zero spans, loads no children,
					// maps any position to the whole allocation, and moves the caret to the
					// element's end.
					return new BlockView(elem, View.X_AXIS) {
						public float getPreferredSpan(int axis) {
							return 0;
						}

						public float getMinimumSpan(int axis) {
							return 0;
						}

						public float getMaximumSpan(int axis) {
							return 0;
						}

						protected void loadChildren(ViewFactory f) {
						}

						public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException {
							return a;
						}

						public int getNextVisualPositionFrom(int pos, Position.Bias b, Shape a, int direction, Position.Bias[] biasRet) {
							return getElement().getEndOffset();
						}
					};
				} else if ((kind == HTML.Tag.TITLE) || (kind == HTML.Tag.META) || (kind == HTML.Tag.LINK) || (kind == HTML.Tag.STYLE) || (kind == HTML.Tag.SCRIPT) || (kind == HTML.Tag.AREA) || (kind == HTML.Tag.MAP) || (kind == HTML.Tag.PARAM) || (kind == HTML.Tag.APPLET)) {
					return super.create(elem);

				}
			}
			// Reached for elements whose name attribute is not an HTML.Tag, or whose tag is not
			// listed above.
			String kind = elem.getName();
			if (kind != null) {
				if (kind.equals(AbstractDocument.ContentElementName)) {
					return new WrappedParagraphView(elem);
				} else if (kind.equals(AbstractDocument.ParagraphElementName)) {
					return new ParagraphView(elem);
				} else if (kind.equals(AbstractDocument.SectionElementName)) {
					return new BoxView(elem, View.Y_AXIS);
				} else if (kind.equals(StyleConstants.ComponentElementName)) {
					return new ComponentView(elem);
				} else if (kind.equals(StyleConstants.IconElementName)) {
					return new IconView(elem);
				}
			}

			// default to text display
			return new InlineView(elem);
		}

	};

	/**
	 * Paragraph view whose rows are built by RowFlowStrategy.
	 */
	class WrappedParagraphView extends ParagraphView {

		public WrappedParagraphView(Element e) {
			super(e);
			strategy = new RowFlowStrategy();
		}

		/**
		 * A child whose maximum span is below the target gets that span and is placed by its
		 * alignment; otherwise it fills the target from offset 0. For example, target 200, maximum
		 * 120 and alignment 0.5 give offset 40 and span 120.
		 */
		protected void layoutMinorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
			int n = getViewCount();
			CSS.Attribute valueOf = axis == X_AXIS ? CSS.Attribute.WIDTH : CSS.Attribute.HEIGHT;
			for (int i = 0; i < n; i++) {
				View v = getView(i);
				int mspan = (int) v.getMinimumSpan(axis);
				int Mspan = (int) v.getMaximumSpan(axis);
				AttributeSet a = v.getAttributes();
				if (Mspan < targetSpan) {
					// can be aligned within the normal span
					offsets[i] = (int) ((targetSpan - Mspan) * v.getAlignment(axis));
					spans[i] = Mspan;
				} else {
					offsets[i] = 0;
					spans[i] = targetSpan;
				}
			}
		}

		/**
		 * Fills each row along the flow axis and ends it early when a view reports a forced break.
		 */
		class RowFlowStrategy extends FlowView.FlowStrategy {

			/**
			 * Returns the row's end offset, which layout uses as the next row's start.
			 */
			protected int layoutRow(FlowView fv, int rowIndex, int pos) {

				View row = fv.getView(rowIndex);
				int flowStart = fv.getFlowStart(rowIndex);
				int flowSpan = fv.getFlowSpan(rowIndex);
				int flowEnd = fv.getEndOffset();

				TabExpander expander = (fv instanceof TabExpander) ? (TabExpander) fv : null;

				// initial row bounds, used when the row has to be adjusted
				int aFlowStart = flowStart;
				int aFlowSpan = flowSpan;

				int axis = fv.getFlowAxis();
				int adv = 0;
				// layout fits in the alloted span, but should we break the line?
				boolean forcedBreak = false;
				// walk until the view fills up the fareas... flowSpan will be -ve
				while ((pos < flowEnd) && (flowSpan > 0)) {
					View view = createView(fv, pos, flowSpan, rowIndex);
					if (view == null) {
						// the view couldn't fit in the specified span, nor was it
						// able to be broken..
						break;
					}
					if ((axis == X_AXIS) && (view instanceof TabableView)) {
						adv = (int) ((TabableView) view).getTabbedSpan(flowStart, expander);
					} else {
						adv = (int) view.getPreferredSpan(axis);
					}
					// if we have hit the next break, try to break it..
					if (view.getBreakWeight(axis, pos, flowSpan) >= ForcedBreakWeight) {
						// With views already in the row, the view is broken at pos so only its
						// part up to the break is appended. As a row's first view it is appended
						// whole. Either way the row ends after it.
						if (row.getViewCount() > 0) {
							// try to break the view
							view = view.breakView(axis, pos, flowStart, flowSpan);
							if (view != null) {
								if ((axis == X_AXIS) && (view instanceof TabableView)) {
									adv = (int) ((TabableView) view).getTabbedSpan(flowStart, expander);
								} else {
									adv = (int) view.getPreferredSpan(axis);
								}
							} else {
								adv = 0;
							}
						}
						forcedBreak = true;

					}
					// For example, a span of 300 with views of 120, 150 and 80 reaches -50 after
					// the third, which ends the loop and sends the row to adjustRow.
					flowSpan -= adv;
					flowStart += adv;
					if (view != null) {
						row.append(view);
						pos = view.getEndOffset();
					}
					if (forcedBreak) {
						break;
					}
				}
				// aFlowSpan and aFlowStart hold the row's original bounds, since the loop consumed
				// flowSpan and flowStart.
				if (flowSpan < 0) {
					// The view extends outside the alloted area, but it could
					// not be broken. The row is given what extra span there is.
					adjustRow(fv, rowIndex, aFlowSpan, aFlowStart);
				} else {
					if (row.getViewCount() == 0) {
						// make sure the row has at least one view in it.
						row.append(createView(fv, pos, Integer.MAX_VALUE, rowIndex));
					}
				}
				return row.getEndOffset();
			}

			/**
			 * Rebuilds every row from scratch; fv must be a WrappedParagraphView because rows come
			 * from its createRow.
			 */
			public void layout(FlowView fv) {
				int pos = fv.getStartOffset();
				int end = fv.getEndOffset();

				// reattach the logical children before the rows are rebuilt
				View logicalView = getLogicalView(fv);
				// Old rows had taken these views as children, so the logical view becomes their
				// parent again before the rows are removed.
				int n = logicalView.getViewCount();
				for (int i = 0; i < n; i++) {
					logicalView.getView(i).setParent(logicalView);
				}

				fv.removeAll();
				int rowIndex = 0;
				while (pos < end) {
					View row = ((WrappedParagraphView) fv).createRow();
					fv.append(row);
					int start = pos;
					pos = layoutRow(fv, rowIndex, pos);
					// A row left empty gets the view at start with unlimited span, so every row
					// holds something.
					if (row.getViewCount() == 0) {
						View v = createView(fv, start, Integer.MAX_VALUE, rowIndex);
						row.append(v);
						pos = row.getEndOffset();
					}
					// Without forward progress the loop would never end, so layout stops with an
					// exception.
					if (pos <= start) {
						throw new RuntimeException("infinite loop in formatting");
					}
					rowIndex++;
				}
			}

			/**
			 * Break weight at or above which a view ends its row.
			 */
			private static final int ForcedBreakWeight = 3000;
		}
	}

	/**
	 * Vertical block view for body, html, div and similar tags, using the same child alignment
	 * rule as WrappedParagraphView.
	 */
	class AlignedBlockView extends BlockView {

		AlignedBlockView(Element elem) {
			super(elem, View.Y_AXIS);
		}

		protected void layoutMinorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
			int n = getViewCount();
			CSS.Attribute valueOf = axis == X_AXIS ? CSS.Attribute.WIDTH : CSS.Attribute.HEIGHT;
			for (int i = 0; i < n; i++) {
				View v = getView(i);
				int mspan = (int) v.getMinimumSpan(axis);
				int Mspan = (int) v.getMaximumSpan(axis);
				AttributeSet a = v.getAttributes();
				if (Mspan < targetSpan) {
					// can be aligned within the normal span
					offsets[i] = (int) ((targetSpan - Mspan) * v.getAlignment(axis));
					spans[i] = Mspan;
				} else {
					offsets[i] = 0;
					spans[i] = targetSpan;
				}
			}
		}
	};

	/**
	 * List view for ul, ol, menu and dir with that same child alignment rule.
	 */
	class AlignedListView extends ListView {

		AlignedListView(Element elem) {
			super(elem);
		}

		public void setSize(float width, float height) {
			super.setSize(width, height);
		}

		protected void layoutMinorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
			int n = getViewCount();
			CSS.Attribute valueOf = axis == X_AXIS ? CSS.Attribute.WIDTH : CSS.Attribute.HEIGHT;
			for (int i = 0; i < n; i++) {
				View v = getView(i);
				int mspan = (int) v.getMinimumSpan(axis);
				int Mspan = (int) v.getMaximumSpan(axis);
				AttributeSet a = v.getAttributes();
				if (Mspan < targetSpan) {
					// can be aligned within the normal span
					offsets[i] = (int) ((targetSpan - Mspan) * v.getAlignment(axis));
					spans[i] = Mspan;
				} else {
					offsets[i] = 0;
					spans[i] = targetSpan;
				}
			}
		}

	}

	/**
	 * Only styles is passed on to HTMLDocument.
	 */
	class MessageDocument extends HTMLDocument {

		MessageDocument(StyleSheet styles, Font df, Color fg) {
			super(styles);
		}
	}

	class MessageEditorKit extends HTMLEditorKit {

		/**
		 * Zeroes margins on paragraphs and the body and indents lists by 25, so message text
		 * starts at the view edge.
		 */
		private final String defaultRules = "p { margin-top: 0; margin-bottom: 0; margin-left: 0; margin-right: 0 }" + "body { margin-top: 0; margin-bottom: 0; margin-left: 0; margin-right: 0 }" + "blockquote {  margin-left: 00; margin-right: 0 }" + "ul {  margin-left: 25; margin-right: 0; }" + "ol {  margin-left: 25; margin-right: 0; }";

		private StyleSheet styleSheet;

		/**
		 * Returns a new factory on each call; render calls it twice, so the root and its child
		 * hold separate factories.
		 */
		public ViewFactory getViewFactory() {
			return new HtmlViewFactory();
		}

		public StyleSheet getStyleSheet() {
			// Built once per kit: the local rules load first, then the standard kit sheet is
			// linked in. A failure while loading the rules is ignored.
			if (styleSheet == null) {
				styleSheet = new StyleSheet();
				StringReader rules = new StringReader(defaultRules);
				try {
					styleSheet.loadRules(rules, null);
				} catch (Throwable t) {
				}
				rules.close();
				styleSheet.addStyleSheet(super.getStyleSheet());
			}
			return styleSheet;
		}

		public Document createDefaultDocument() {
			StyleSheet defaultSheet = getStyleSheet();
			// Wrapping the kit's sheet in a new one keeps rules added to the document's sheet out
			// of the cached kit sheet.
			StyleSheet sh = new StyleSheet();
			sh.addStyleSheet(defaultSheet);

			Component c = new JLabel();
			Font df = c.getFont();
			Color fg = Color.BLACK;
			MessageDocument d = new MessageDocument(sh, df, fg);

			d.setAsynchronousLoadPriority(Integer.MAX_VALUE);
			// Tags the parser does not recognise are dropped from the document rather than kept.
			d.setPreservesUnknownTags(false);
			return d;
		}

	}

}
