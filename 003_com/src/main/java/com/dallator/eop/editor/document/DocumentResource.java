package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.nodes.TreeNode2;

import java.awt.Image;
import java.net.URL;

/**
 * Loaded document source: rendered image, text, address, title, default font and kind.
 */
public interface DocumentResource {

  /**
   * Kind codes for a document resource.
   */
  public final int KIND_PRIMARY   = 1;
  public final int KIND_SECONDARY = 2;


  public Image getBuffer();

  public String getText();

  public URL getUrl();

  public void setUrl(URL docURL);
  
  public String getTitle();
  
  public void reload();
  
  public TreeNode2 getParent();
  
  public int getResourceKind();

}
