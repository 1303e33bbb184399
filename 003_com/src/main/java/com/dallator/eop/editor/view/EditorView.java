/*
 * Contract for the component that lays out and paints an editor document bound through
 * DocumentContext. It covers sizing, rendering and painting regions, pages and images, and maps
 * between screen points, character offsets, lines, cells and LineSpan nodes. Resize notifications
 * reach registered ViewListener objects as ResizeEvent instances.
 */
package com.dallator.eop.editor.view;

import com.dallator.eop.editor.document.DocumentContext;
import com.dallator.eop.editor.document.TableGrid;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

public interface EditorView {

  /**
   * Lifecycle states encoded as bytes 0 to 4; as interface fields they are implicitly public,
   * static and final.
   */
  static final byte modeHidden = 0;
  static final byte modeLoading = 1;
  static final byte modeReady = 2;
  static final byte modeError = 3;
  static final byte modeClosed = 4;

  static final int defaultGap = 10;

  void setEditable(boolean b);

  boolean isWrapping();

  void setWrapping(boolean wrapping);

  boolean isEditable();

  Dimension getPreferredSize();

  void setPreferredSize(Dimension size);

  Dimension getViewSize();

  void setViewSize(Dimension size);

  Dimension getMaxSize();

  public void renderDocument(com.dallator.eop.editor.document.ItemGroup doc, DocumentContext ctx);

	void bindDocument(DocumentContext ctx);

  void paintRegion(Rectangle rect, com.dallator.eop.editor.document.ItemGroup range, Graphics g, DocumentContext ctx);

  void paintBackground(Rectangle region, Graphics g, DocumentContext ctx);

  /**
   * Geometry queries: some take a DocumentContext for the document the point refers to, others use
   * the view's own state.
   */
  Rectangle getLineBounds(int line, DocumentContext ctx);

  int getOffsetAt(java.awt.Point point, DocumentContext ctx);

  int getPositionAt(java.awt.Point point);

  int getLineAt(java.awt.Point point);

  int[] getLineOffsets(int i);

  int[] getRangeAt(java.awt.Point point);

  LineSpan getNodeAt(int i);

  LineSpan findNodeAt(java.awt.Point point);

  LineSpan getParentNode(LineSpan span);

  Rectangle getCellBounds(int cellId);

  Rectangle getBoundsAt(int point);

  Rectangle getRowBounds(int index, boolean b);

  Rectangle getPointBounds(java.awt.Point cellPoint, DocumentContext ctx);

  int getPositionIn(java.awt.Point point, DocumentContext ctx);

  int hitTest(java.awt.Point position, DocumentContext ctx, boolean inside);

  Rectangle getItemBounds(int index);

  int getLineCount();

  void paintPages(Graphics g, com.dallator.eop.editor.document.TableGrid grid, ArrayList pages);

  /**
   * Listeners registered here receive ResizeEvent objects carrying the old and new size.
   */
  void addListener(ViewListener l);

  void removeListener(ViewListener l);

	void invalidateLayout();

	int getCaretIndex(Point point);

	List getSelectionList();

	TableGrid getModel();

	void refresh();

  void drawImage(java.awt.Graphics g, Image image, java.awt.Rectangle rect, java.awt.Rectangle mask, java.awt.Point current, String tooltip, String url);

	void setHostComponent(Component c);

}
