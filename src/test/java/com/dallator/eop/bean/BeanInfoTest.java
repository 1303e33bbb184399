package com.dallator.eop.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.beans.BeanInfo;
import java.beans.FeatureDescriptor;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.Set;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;

/**
 * A bean builder finds EditorBeanBeanInfo by name through the Introspector. Every property, event
 * set and method it names must be a member of the bean; one misnamed member loses the BeanInfo's
 * whole list, and the builder shows whatever plain reflection finds instead.
 */
class BeanInfoTest {

    @Test
    void introspectorShowsTheBeanInfosDescriptors() throws Exception {
        BeanInfo info = Introspector.getBeanInfo(EditorBean.class);
        EditorBeanBeanInfo own = new EditorBeanBeanInfo();
        assertNotNull(own.getMethodDescriptors(), "a method the BeanInfo names is missing from the bean");
        assertNotNull(own.getPropertyDescriptors(), "a property the BeanInfo names is missing from the bean");

        assertEquals(names(own.getPropertyDescriptors()), names(info.getPropertyDescriptors()));
        assertEquals(names(own.getEventSetDescriptors()), names(info.getEventSetDescriptors()));
        assertEquals(names(own.getMethodDescriptors()), names(info.getMethodDescriptors()));
        assertTrue(names(info.getPropertyDescriptors()).contains("documentContent"));
        for (PropertyDescriptor property : info.getPropertyDescriptors()) {
            assertNotNull(property.getReadMethod(), property.getName());
            assertNotNull(property.getWriteMethod(), property.getName());
        }
    }

    private static Set<String> names(FeatureDescriptor[] descriptors) {
        Set<String> names = new TreeSet<>();
        for (FeatureDescriptor descriptor : descriptors) {
            names.add(descriptor.getName());
        }
        return names;
    }
}
