/*
 * Background retry for EditorScrollBar.applyValue: about once a second it pushes the scrollbar
 * value to the editor through setZoom. It stops when a call succeeds or when the editor's scroll
 * offset already equals that value.
 */
package com.dallator.eop.bean.tabs;

class ValueSyncThread
      extends Thread {

   ValueSyncThread(EditorScrollBar scrollBar) {
      this.scrollBar = scrollBar;
   }

   public void run() {
      while (scrollBar.syncPending) {
         try {
            scrollBar.editor.setZoom(scrollBar.getValue());
            scrollBar.syncPending = false;
         }
         catch (Exception e) {
            try {
               Thread.sleep(1000);
            }
            catch (InterruptedException ex) {
            }
         }
         if (scrollBar.syncPending && scrollBar.editor.getScrollX() == scrollBar.getValue()) {
            scrollBar.syncPending = false;
         }
      }
   }

   private final EditorScrollBar scrollBar;
}
