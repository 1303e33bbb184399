/*
 * A JPanel whose insets are the fixed margins given at construction, so its layout manager keeps
 * children inside that padding.
 */
package com.dallator.eop.bean.for_.popup;

import java.awt.Insets;

import javax.swing.JPanel;

public class PaddedPanel extends JPanel {
  Insets margins = null;

  public PaddedPanel(int top, int left, int bottom, int right) {
    super();
    margins = new Insets(top, left, bottom, right);
  }

  public Insets getInsets() {
    return margins;
  }
}
