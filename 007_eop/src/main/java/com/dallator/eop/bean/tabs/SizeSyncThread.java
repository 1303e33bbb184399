/*
 * Background retry for EditorScrollBar.applySize: once a second it calls setPageSize with the
 * requested size until the call succeeds, or until the bar's visibility no longer fits the
 * request, for example a zero-width request while the bar is visible.
 */
package com.dallator.eop.bean.tabs;

class SizeSyncThread
      extends Thread {

   SizeSyncThread(EditorScrollBar scrollBar) {
      this.scrollBar = scrollBar;
   }

   public void run() {
      while (scrollBar.sizePending) {
         try {
            scrollBar.editor.setPageSize(scrollBar.requestedSize);
            scrollBar.sizePending = false;
         }
         catch (Exception e) {
            try {
               Thread.sleep(1000);
            }
            catch (InterruptedException ex) {
            }
            if (scrollBar.isVisible() == (scrollBar.requestedSize.width == 0)) {
               scrollBar.sizePending = false;
            }
         }
      }
   }

   private final EditorScrollBar scrollBar;
}
