package com.dallator.eop.bean;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/**
 * The bean properties whose values EditorBean queues at design time, before its tabs exist, and
 * replays once it is built. They are the keys of its pending-property table.
 */
class BeanProperties {

  static final PropertyDescriptor SPELLCHECK_ENABLED = describe("spellcheckEnabled");
  static final PropertyDescriptor LICENSE_KEY = describe("licenseKey");
  static final PropertyDescriptor AUTHOR = describe("author");
  static final PropertyDescriptor TABS_ON_BOTTOM = describe("tabsOnBottom");

  private static PropertyDescriptor describe(String name) {
    try {
      return new PropertyDescriptor(name, EditorBean.class);
    } catch (IntrospectionException e) {
      throw new IllegalStateException(e.toString());
    }
  }
}
