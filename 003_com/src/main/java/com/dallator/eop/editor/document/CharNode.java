package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.nodes.TreeNode2;

public class CharNode extends CharacterNode {

  public CharNode () {
    this('\u0000', null);
  }

  public CharNode (char value, TreeNode2 parent) {
    super (value, parent);
  }

  @Override
  public NodeKind getNodeKind () {
    return NodeKind.DUMMY;
  }

}
