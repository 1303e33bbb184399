/*
 * Presents a LicenseInfo through generic option-style accessors. Almost every getter forwards to a
 * single LicenseInfo getter whose meaning differs from the accessor's name; for example getPath
 * returns the licensee and getUrl returns the site city. The only state it keeps itself is the
 * modified flag.
 */
package com.dallator.eop.editor.settings;

import com.dallator.eop.editor.license.LicenseInfo;

import java.util.Vector;

public class OptionsDelegate {

  LicenseInfo delegate;
  /**
   * Kept only in this object; setModified and isModified never touch the delegate.
   */
  private boolean modified = false;

  /**
   * The source is not checked, so a null source makes the first forwarding call throw
   * NullPointerException.
   */
  public OptionsDelegate(LicenseInfo source) {
    this.delegate = source;
  }

  public String getLabel() {
    return delegate.getSerialNo();
  }

  public String getPath() {
    return delegate.getLicensee();
  }

  public boolean isReadOnly() {
    return delegate.isEducational();
  }

  public String getTitle() {
    return delegate.getCity();
  }

  public String getSubtitle() {
    return delegate.getCountry();
  }

  public String getHeader() {
    return delegate.getStreet();
  }

  public String getFooter() {
    return delegate.getProduct();
  }

  public String getKey() {
    return delegate.getProvidedBy();
  }

  public String getCategory() {
    return delegate.getMajorVersion();
  }

  public String getAuthor() {
    return delegate.getMinorVersion();
  }

  public String getVersion() {
    return delegate.getLicenseType();
  }

  public Vector getItems() {
    return delegate.getServerNames();
  }

  public String getOwner() {
    return delegate.getActivationUrl();
  }

  public String getComment() {
    return delegate.getAmount();
  }

  public String getSummary() {
    return delegate.getBundledWith();
  }

  public String getType() {
    return delegate.getChecksum();
  }

  public Vector getChildren() {
    return delegate.getConditions();
  }

  public String getDescription() {
    return delegate.getExpirationDate();
  }

  public String getUrl() {
    return delegate.getSiteCity();
  }

  public String getImage() {
    return delegate.getSiteCountry();
  }

  public String getDate() {
    return delegate.getSiteStreet();
  }

  public String getNote() {
    return delegate.getMaintenanceExpirationDate();
  }

  public boolean isEditable() {
    return delegate.isVersionTrackEnabled();
  }

  public boolean isHidden() {
    return delegate.isNoActivation();
  }

  public boolean isLocked() {
    return delegate.isNoEvalWatermark();
  }

  public boolean isSelected() {
    return delegate.isNoLabel();
  }

  public String getStyle() {
    return delegate.getPurchaseDate();
  }

  public String getSize() {
    return delegate.getPublicKey();
  }

  public String getName() {
    return delegate.getServletUrl();
  }

  public String getColor() {
    return delegate.getSignature();
  }

  public String getFormat() {
    return delegate.getSignDate();
  }

  public String getSource() {
    return delegate.getUnit();
  }

  public String getLevel() {
    return delegate.getAddonProductName();
  }

  public String getWidth() {
    return delegate.getRemoteData();
  }

  public String getHeight() {
    return delegate.getLastError();
  }

  public boolean isReady() {
    return delegate.isEnabled();
  }

  public boolean isActive() {
    return delegate.isJavaBeanSdk();
  }

  /**
   * Writes the delegate's enabled flag, which isReady reads back; isVisible does not exist here.
   */
  public void setVisible(boolean b) {
    delegate.setEnabled(b);
  }

  public void setModified(boolean modified) {
    this.modified = modified;
  }

  public boolean isModified() {
    return modified;
  }

  /**
   * Stores the value as the delegate's last error, so getHeight, not getTitle (which reads the
   * city), returns it afterwards.
   */
  public void setTitle(String title) {
    // go through to the model

    delegate.setLastError(title);

  }

  /**
   * True when the delegate's serial-number map has the given key.
   */
  public boolean hasEntry(String entry) {
    return delegate.getSerialNumbers().containsKey(entry);
  }

}
