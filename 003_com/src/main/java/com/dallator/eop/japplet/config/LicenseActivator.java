package com.dallator.eop.japplet.config;

/**
 * Client side of the license seat activation: builds the requests that EditorController posts to
 * the activation service and checks the activation data it gets back. No verification key ships
 * with the editor, so no signature is ever accepted and no seat counts as activated here: the
 * unlicensed paths stay in force.
 */
public class LicenseActivator {

  public static final int REQUEST_ACTIVATE = 1;
  public static final int REQUEST_REACTIVATE = 2;

  private String licenseId;

  public LicenseActivator(String licenseId) {
    this.licenseId = licenseId;
  }

  /**
   * Request for a new seat (REQUEST_ACTIVATE) or for the seat this machine held (REQUEST_REACTIVATE).
   */
  public String createRequest(int type, String clientInfo) {
    return buildRequest(type == REQUEST_REACTIVATE ? "reactivate" : "activate", null, clientInfo);
  }

  /**
   * Request that takes over the seat of an activation the user pasted in.
   */
  public String createSeatRequest(String activationId, String clientInfo) {
    return buildRequest("seat", activationId, clientInfo);
  }

  private String buildRequest(String type, String activationId, String clientInfo) {
    StringBuffer request = new StringBuffer("<request type=\"").append(type).append("\">");
    request.append("<serial>").append(escape(licenseId)).append("</serial>");
    if (activationId != null) {
      request.append("<activation>").append(escape(activationId)).append("</activation>");
    }
    request.append("<client>").append(escape(clientInfo)).append("</client></request>");
    return request.toString();
  }

  private static String escape(String s) {
    if (s == null) {
      return "";
    }
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /**
   * Always false: there is no key to verify the signature with.
   */
  public boolean isSignatureValid(String serial, String signature, String activationId) {
    return false;
  }

  /**
   * Always false: no seat is activated without a verified signature.
   */
  public boolean isActivated(String serial, String activationId) {
    return false;
  }
}
