/*
 * Reads one property, chosen by the key given at construction, from a properties file at a URL and
 * parses its value as a dotted version. The first three dot-separated segments become integers,
 * and whatever follows the third dot is kept whole as the suffix. Getters return 0 for missing
 * parts, and toString rebuilds the dotted form.
 */
package com.dallator.eop.editor.util;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Version string read from a properties file.
 */

public class Version {
   /**
    * Holds Integer values for major, minor and build in that order, never more than three.
    */
   private ArrayList parts = new ArrayList(4);
   private String    suffix = null;
   private String    key = null;

   public Version(String key, URL fileName) {
      this.key = key;
      // Loads at construction; calling load again replaces the parts and suffix.
      load(fileName);
   }

   /**
    * First version element.
    */
   public int getMajor() {
      if (parts.size() >= 1) {
         return ( (Integer) parts.get(0)).intValue();
      }
      return 0;
   }

   /**
    * Second version element.
    */
   public int getMinor() {
      if (parts.size() >= 2) {
         return ( (Integer) parts.get(1)).intValue();
      }
      return 0;
   }

   /**
    * Third version element.
    */
   public int getBuild() {
      if (parts.size() >= 3) {
         return ( (Integer) parts.get(2)).intValue();
      }
      return 0;
   }

   /**
    * Version element rest.
    */
   public String getSuffix() {
      return suffix;
   }

   public void load(URL fileName) {
      String version = readProperty(fileName);
      parseVersion(version);
   }

   private String readProperty(URL fileName) {
      // An unreadable file or missing key leaves "", which parses to no parts, so toString gives
      // "0.0.0".
      String version = "";

      try {
         if (fileName != null) {
            InputStream is = fileName.openStream();
            try {
               Properties properties = new Properties();
               properties.load(is);
               String value = properties.getProperty(key);
               if (value != null) {
                  version = value;
               }
            }
            catch (Exception ex) {}
            // Closes the stream after parsing; any exception, including from open or close, leaves
            // the default or the value already found.
            is.close();
         }
      }
      catch (Exception ex) {}

      return version;
   }

   private Integer parsePart(String value) {
      try {
         return new Integer(Integer.parseInt(value));
      }
      catch (Exception ex) {}
      // A non-numeric or empty segment becomes 0: "1.x.3" gives 1, 0, 3.
      return new Integer(0);
   }

   private void parseVersion(String version) {
      parts.clear();
      suffix = null;
      int start = 0, current = 0;
      int length = version.length();

      while (start < length) {
         current = start;
         while (current < length && version.charAt(current) != '.') {
            current++;
         }
         // Once three parts exist, the rest from start, dots included, is the suffix:
         // "1.2.3.beta.4" gives suffix "beta.4".
         if (parts.size() >= 3) {
            suffix = version.substring(start);
            break;
         }
         String part = version.substring(start, current);
         parts.add(parsePart(part));
         // Steps past the dot; a trailing dot adds no part, so "1.2." gives only 1 and 2.
         start = current;
         start++;
      }
   }

   public String toString() {
      StringBuffer buffer = new StringBuffer();
      buffer.append(getMajor());
      buffer.append('.');
      buffer.append(getMinor());
      buffer.append('.');
      buffer.append(getBuild());
      // Missing parts print as 0 and the suffix follows a dot: "1.2" gives "1.2.0".
      if (suffix != null) {
         buffer.append('.');
         buffer.append(suffix);
      }
      return buffer.toString();
   }
}
