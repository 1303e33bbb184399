package com.dallator.eop.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.Test;

/**
 * A bean builder finds EditorBeanBeanInfo by name through the Introspector: every property, event
 * set and method it names must be a member of the bean, or the BeanInfo's lists are lost and the
 * builder falls back to plain reflection.
 */
class BeanInfoTest {

    @Test
    void introspectorTakesTheBeanInfosDescriptors() throws Exception {
        BeanInfo info = Introspector.getBeanInfo(EditorBean.class);
        assertTrue(info.getBeanDescriptor().getDisplayName().startsWith("edit-on"));

        Set<String> properties = new HashSet<>();
        for (PropertyDescriptor property : info.getPropertyDescriptors()) {
            properties.add(property.getName());
            assertNotNull(property.getReadMethod(), property.getName());
            assertNotNull(property.getWriteMethod(), property.getName());
        }
        // only the BeanInfo's list (reflection would add every getter, e.g. "text")
        assertEquals(17, properties.size(), properties.toString());
        assertTrue(properties.containsAll(Arrays.asList("documentContent", "configFile", "licenseKey")), properties.toString());

        Set<String> events = new HashSet<>();
        for (EventSetDescriptor event : info.getEventSetDescriptors()) {
            events.add(event.getName());
        }
        assertEquals(new HashSet<>(Arrays.asList("beanListener", "startupListener")), events);

        Set<String> methods = new HashSet<>();
        for (MethodDescriptor method : info.getMethodDescriptors()) {
            methods.add(method.getName());
        }
        assertTrue(methods.containsAll(Arrays.asList("loadDocument", "insertContent", "getSelectedContent", "getText")), methods.toString());
        assertTrue(methods.size() < 40, "reflection fallback: " + methods.size());
    }
}
