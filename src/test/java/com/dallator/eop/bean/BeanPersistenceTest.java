/*
 * Checks that an EditorBean written with Java object serialization and read back reports the same
 * values for sixteen design-time properties. Each property is set through its setter. The bean is
 * written to an in-memory byte stream and a second bean is read from those bytes. The getter
 * results of both beans are then compared as two ordered lists, so the test fails if a value is
 * lost or if it comes back under another property.
 */
package com.dallator.eop.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/**
 * F: a builder stores the bean through Externalizable; its design-time properties come back from
 * the stream in the order they were written.
 */
class BeanPersistenceTest {

    @Test
    void designTimePropertiesSurviveARoundTrip() throws Exception {
        EditorBean bean = new EditorBean();
        bean.setBaseUrl("http://localhost/base/");
        bean.setDefaultEncoding("ISO-8859-1");
        bean.setImageBase("http://localhost/images/");
        bean.setFontName("Serif");
        bean.setUiConfig("<uiconfig/>");
        bean.setBodyOnly(true);
        bean.setZoomLevel(150);
        bean.setGridShown(true);
        bean.setStatusBarShown(false);
        bean.setPanelColor(Color.green);
        bean.setTabShadowColor(Color.darkGray);
        bean.setCellPadding(3);
        bean.setFontSize(14);
        bean.setSourceLineWrap(true);
        bean.setTabsOnBottom(false);
        bean.setInternalAcceleratorsEnabled(false);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the object stream at the end of the try block flushes its buffered bytes into
        // the byte array, so toByteArray below sees the whole serialized bean.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(bean);
        }
        EditorBean copy;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            copy = (EditorBean) in.readObject();
        }

        // Each getter is held as a function, so one list gives the values of both beans in the
        // same order. The assertion compares the two lists whole and prints both on a mismatch.
        List<Function<EditorBean, Object>> properties = List.of(EditorBean::getBaseUrl, EditorBean::getDefaultEncoding,
                EditorBean::getImageBase, EditorBean::getFontName, EditorBean::getUiConfig, EditorBean::isBodyOnly,
                EditorBean::getZoomLevel, EditorBean::isGridShown, EditorBean::isStatusBarShown, EditorBean::getPanelColor,
                EditorBean::getTabShadowColor, EditorBean::getCellPadding, EditorBean::getFontSize,
                EditorBean::isSourceLineWrap, EditorBean::isTabsOnBottom, EditorBean::isInternalAcceleratorsEnabled);
        // The base URL and the image base get different strings above, so if they came back
        // swapped the lists would differ in those two places.
        assertEquals(properties.stream().map(p -> p.apply(bean)).toList(), properties.stream().map(p -> p.apply(copy)).toList());
    }
}
