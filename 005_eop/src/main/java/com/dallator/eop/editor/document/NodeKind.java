/*
 * Node kinds as shared instances that are compared by identity (==); CharacterNode always reports
 * TEXT.
 */
package com.dallator.eop.editor.document;

public class NodeKind {

  // normal text
  public final static NodeKind TEXT=new NodeKind();

  public final static NodeKind IMAGE=new NodeKind();

  public final static NodeKind UNSUPPORTED_TAG=new NodeKind();
    
  public final static NodeKind DUMMY=new NodeKind();
  
  public final static NodeKind LINK_TEXT=new NodeKind();
  
  public final static NodeKind LINK_IMAGE=new NodeKind();
  
  public final static NodeKind HARD_RULER=new NodeKind();
  
  public final static NodeKind CUSTOM_TAG=new NodeKind();

  public final static NodeKind PLUGIN_ENTITY=new NodeKind();

  /**
   * Matching is by reference, so only the nine shared constants get a name. Any other instance,
   * such as one made through the implicit public constructor, yields "unknown".
   */
  public String toString() {
    String what=null;
    if (this==TEXT) what="text";
    else if (this==IMAGE) what="image";
    else if (this==UNSUPPORTED_TAG) what="unsupptorted tag";
    else if (this==DUMMY) what="dummy";
    else if (this==LINK_TEXT) what="link text";
    else if (this==LINK_IMAGE) what="link image";
    else if (this==HARD_RULER) what="hard ruler";
    else if (this==CUSTOM_TAG) what="custom tag";
    else if (this==PLUGIN_ENTITY) what="plugin entity";
    else what="unknown";
    return what;
  }
}
