/*
 * Background thread that fills previewLabel for dialog.selectedNode. It uses the image of the
 * node's embedded document if there is one, otherwise an image loaded through the resource wrapper
 * from the path of dialog.currentUrl. The image is scaled down to fit a 200 by 150 area.
 */
package com.dallator.eop.japplet.tablegrid.popup;

import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Thread that loads the preview image of the selected node.
 */
class PreviewLoader extends Thread {

    /**
     * the parent window that owns the loader thread
     */

    private final UploadDialog.UploadWindow window;

    // --- CONSTRUCTION ---------------------------------------------------

    PreviewLoader(UploadDialog.UploadWindow window) {
        this.window = window;
    }

    // --- THREAD INTERNALS ---------------------------------------------------

    public void run () {
        java.awt.Image image = null;

        if (window.dialog.selectedNode.getDocument() != null)
            image = window.dialog.selectedNode.getDocument().getImage();
        else {

            try {

                // use the appropriate resource wrapper
                com.dallator.eop.japplet.ui.AppletActionController.WebdavResource res = window.dialog.resourceStore.getResourceWrapper(window.dialog.uploadType);
                // Only the path part of the URL is passed; scheme, host and port are dropped.
                res.loadFrom(new URL(window.dialog.currentUrl).getPath());

                image = res.getImage();

            }
            catch (MalformedURLException ex) {
                ex.printStackTrace();
            }
        }

        if (image != null) {
            // Height is checked first: a 400x300 image is scaled to height 150 with width -1
            // keeping the ratio, giving 200x150. A 400x100 image passes that test and is scaled to
            // width 200 instead, giving 200x50.
            if (image.getHeight(null) > 150) {
                image = image.getScaledInstance(-1, 150, Image.SCALE_DEFAULT);
                window.dialog.previewLabel.setIcon(new ImageIcon(image));
            }
            else if (image.getWidth(null) > 200) {
                image = image.getScaledInstance(200, -1, Image.SCALE_DEFAULT);
                window.dialog.previewLabel.setIcon(new ImageIcon(image));
            }
            else {
                window.dialog.previewLabel.setIcon(new ImageIcon(image));
            }
        }
        else {
            // Without an image the previous preview is cleared.
            window.dialog.previewLabel.setIcon(null);
        }
    }
}
