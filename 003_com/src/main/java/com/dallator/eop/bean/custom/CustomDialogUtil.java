/*
 * Centers one component over another on screen, falling back to the whole screen from the origin,
 * then lets CustomBean.preventOffScreen adjust the point before moving it.
 */
package com.dallator.eop.bean.custom;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;

public class CustomDialogUtil {
  public CustomDialogUtil() {
  }

  public static void centerOnComponent(Component parentComponent, Component dialogComponent) {
    try {
      Dimension frameSize = null;
      Point framePoint = null;
      try {
        framePoint = parentComponent.getLocationOnScreen();
        frameSize = parentComponent.getSize();
      } catch (Exception ex) {
        framePoint = new Point(0, 0);
        frameSize = Toolkit.getDefaultToolkit().getScreenSize();
      }
      Point point = new Point();
      Dimension dialogSize = dialogComponent.getSize();

      // Example: parent at (100, 50) sized 800x600 and dialog 400x300 give (300, 200); any
      // exception in this method leaves the dialog where it was.
      point.x = framePoint.x + ( (frameSize.width - dialogSize.width) / 2);
      point.y = framePoint.y + ( (frameSize.height - dialogSize.height) / 2);
      point = CustomBean.preventOffScreen(point, dialogComponent);
      dialogComponent.setLocation(point.x, point.y);
    } catch (Exception ex) {
    }
  }
}
