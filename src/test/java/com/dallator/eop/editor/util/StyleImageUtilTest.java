package com.dallator.eop.editor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;

import org.junit.jupiter.api.Test;

class StyleImageUtilTest {

    /** The grey copy of an image button (ImageButton): a white pixel stays an opaque white, masked with the base color. */
    @Test
    void aWhitePixelTurnsIntoAnOpaqueGreyWithinItsChannels() throws Exception {
        BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, 0xffffffff);
        Image grey = StyleImageUtil.toGrayscale(new Canvas(), image, Color.WHITE);
        int[] pixel = new int[1];
        new PixelGrabber(grey, 0, 0, 1, 1, pixel, 0, 1).grabPixels();
        assertEquals(0xffffffff, pixel[0], Integer.toHexString(pixel[0]));
    }
}
