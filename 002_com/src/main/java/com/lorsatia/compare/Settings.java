/*
 * Holds the switches of one comparison. Seven are stored fields that callers set and reset turns
 * off, though only aligned and extended can be read back here. Every other getter returns a fixed
 * false.
 */
package com.lorsatia.compare;

/**
 * The options of one comparison (ComparisonContext.options). The comparator sets them
 * before each comparison; the options that no caller sets stay off.
 */
public class Settings {

  private boolean aligned;
  private boolean extended;
  /**
   * This field and the next four are written by their setters and by reset, but no method of this
   * class reads them.
   */
  private boolean ignoreWhitespace;
  private boolean validate;
  private boolean ignoreComments;
  private boolean ignoreProcessingInstructions;
  private boolean listenerEnabled;

  /** Turns every option off. */
  public void reset() {
    // Puts every stored field back to false so one Settings can serve a fresh comparison; the
    // fixed getters below need no reset.
    aligned = false;
    extended = false;
    ignoreWhitespace = false;
    validate = false;
    ignoreComments = false;
    ignoreProcessingInstructions = false;
    listenerEnabled = false;
  }

  /**
   * Overwrites the stored value; isAligned returns it until the next set or reset.
   */
  public void setAligned(boolean aligned) {
    this.aligned = aligned;
  }

  public boolean isAligned() {
    return aligned;
  }

  public void setExtended(boolean extended) {
    this.extended = extended;
  }

  public boolean isExtended() {
    return extended;
  }

  public void setIgnoreWhitespace(boolean ignoreWhitespace) {
    this.ignoreWhitespace = ignoreWhitespace;
  }

  public void setValidate(boolean validate) {
    this.validate = validate;
  }

  public void setIgnoreComments(boolean ignoreComments) {
    this.ignoreComments = ignoreComments;
  }

  public void setIgnoreProcessingInstructions(boolean ignoreProcessingInstructions) {
    this.ignoreProcessingInstructions = ignoreProcessingInstructions;
  }

  public void setListenerEnabled(boolean listenerEnabled) {
    this.listenerEnabled = listenerEnabled;
  }

  // The options below are read by the comparison and set by no caller.

  public boolean isNsAware() {
    // Returns a constant, so no setter or reset can turn this option on; the same holds for every
    // getter down to isAlternateNaming.
    return false;
  }

  public boolean isFull() {
    return false;
  }

  public boolean isNormalized() {
    return false;
  }

  public boolean isOrdered() {
    return false;
  }

  public boolean isRetainWhitespace() {
    return false;
  }

  public boolean isSimplified() {
    return false;
  }

  public boolean isStrictOrder() {
    return false;
  }

  public boolean isRelaxed() {
    return false;
  }

  public boolean ignoreAttributeOrder() {
    return false;
  }

  public boolean ignoreElementOrder() {
    return false;
  }

  public boolean isEnabled() {
    return false;
  }

  public boolean isTransformAllowed() {
    return false;
  }

  public boolean isPrimaryVariant() {
    return false;
  }

  public boolean isRootAnnotated() {
    return false;
  }

  public boolean isDeclared() {
    return false;
  }

  public boolean isQualified() {
    return false;
  }

  public boolean includesXmlns() {
    return false;
  }

  public boolean isAlternateNaming() {
    return false;
  }
}
