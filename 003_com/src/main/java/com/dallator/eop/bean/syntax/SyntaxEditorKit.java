/*
 * Creates SyntaxDocument documents and builds one SyntaxViewFactory on first use from the kit's
 * highlighting and wrapping flags. Property changes named "syntax-change" and "lines-wrap-change"
 * are passed on to that factory.
 */
package com.dallator.eop.bean.syntax;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.ViewFactory;

public class SyntaxEditorKit extends DefaultEditorKit
        implements PropertyChangeListener {

  private boolean highlighting = true;

  private boolean wrapping = true;

  /**
   * The view factory, created on first use.
   */
  private SyntaxViewFactory viewFactory;


  /**
   * Create a SyntaxEditorKit with highlighting and wrapping enabled.
   */
  public SyntaxEditorKit() { }

  /**
   * Create a SyntaxEditorKit with the given highlighting and wrapping flags.
   */
	public SyntaxEditorKit(boolean highlighting, boolean wrapping) {
		this.highlighting = highlighting;
    this.wrapping = wrapping;
  }

  public SyntaxViewFactory getOrCreateViewFactory() {
    if (viewFactory == null) {
      // The flags are read only here, so they take effect only if set before the first
      // getViewFactory call; after that, only propertyChange or setViewFactory change behaviour.
      viewFactory = new SyntaxViewFactory(this.highlighting, this.wrapping);
    }
    return viewFactory;
  }

  public void setViewFactory(SyntaxViewFactory factory) {
    viewFactory = factory;
  }

  @Override
  public Object clone() {
    // The copy shares this kit's factory instance, so its own default flags are never read while
    // that factory is set.
    SyntaxEditorKit kit = new SyntaxEditorKit();
    kit.viewFactory = viewFactory;
    return kit;
  }

  @Override
  public Document createDefaultDocument() {
    return new SyntaxDocument();
  }

  //----------------------------------EditorKit methods------------------------------------

  @Override
  public final ViewFactory getViewFactory() {
    return getOrCreateViewFactory();
  }

  // implement the PropertyChangeListener interface here
  public void propertyChange(final PropertyChangeEvent evt) {
    if (evt.getPropertyName().equals("syntax-change")) {
      // The factory must already exist (getViewFactory called first), and the new value must be a
      // Boolean, since it is cast and unboxed.
      viewFactory.setHighlighting((Boolean) evt.getNewValue());
    } else if (evt.getPropertyName().equals("lines-wrap-change")) {
      viewFactory.setWrapping((Boolean) evt.getNewValue());
    }
  }


}
