/*
 * Joins an href onto the directory part of a base location and hands back a StreamSource for the
 * result, or null when no base, directory or valid URI is available.
 */
package com.lorsatia.transform;

import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

  class RelativeUriResolver implements URIResolver {

    public Source resolve(String href, String base) {
      if ((base!=null) && base.startsWith("")) {
        int m = base.lastIndexOf('/');
        // A base with no slash, such as "a.xsl", gives m = -1, so there is no directory to join
        // onto.
        if (m<=0) {
          //no way to resolve relative locations
          return null; 
        } else {
         // The last slash itself is dropped.
         String baseDir = base.substring(0, m);
         String absLoc = baseDir+""+href;
         try { 
           URI absLocUrl = new URI(absLoc);
           return new StreamSource(absLocUrl.toString());
         } catch (URISyntaxException e) {
           //unable to resolve URI
           return null;
         }
        }
      } else {
        //unable to resolve relative location
        return null;
      }
    }
    
  }
