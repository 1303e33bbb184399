package com.dallator.eop.editor;

import java.awt.Color;

import javax.swing.UIManager;

/**
 * UI colors with fixed defaults. Panel, selected-tab and tab background colors fall back to the
 * look and feel while unset. The class also carries the timing state read by isDue.
 */
public class ColorScheme {
    
    private boolean suppressed = false;
    private int tabIndex = 0;
    private Color panelColor = null;
    private Color lightShade = new Color (0xdd, 0xdd, 0xdd);
    private Color brightColor = Color.white;
    private Color borderColor = Color.gray;
    private Color faceColor = new Color (0xdc, 0xdc, 0xdc);
    private Color shadowColor = new Color (180, 180, 180);
    private Color darkShadowColor = new Color (90, 90, 90);
    private Color midColor = new Color (0x82, 0x82, 0x82);
    private Color textColor = Color.black;
    private Color disabledTextColor = new Color (0x85, 0x85, 0x85);
    private Color selectedTabColor = null;
    private Color tabBackground = null;
    private Color lightPanel = new Color (0xf5, 0xf5, 0xf5);
    /**
     * Starts as the same Color instance as midColor. A later setMidColor does not change
     * focusColor.
     */
    private Color focusColor = midColor;
    private Color lightestColor = Color.white;
    
    /**
     * Last resort when the look and feel has no value for the key.
     */
    public final static Color DEFAULT_COLOR = new Color (212, 208, 200); 
    
    /**
     * timestamp is only set from outside. interval is recorded by the first isDue call.
     */
    private long timestamp = 0, interval = 0;
    private boolean started = false;
    private boolean repeating = false;
    
    public ColorScheme () {}

    /**
     * @return the panel color, or the look and feel's panel background if none is set
     */
    public Color getPanelColor () {
        if (this.panelColor == null) {
            // Looked up on every call while unset, so a look and feel switch is picked up without
            // resetting this scheme.
            Color color = (Color)UIManager.getLookAndFeel ().getDefaults ().get ("Panel.background");  
            return color != null ? color : DEFAULT_COLOR; 
        }
        return panelColor;
    }
    
    /**
     * @param panelColor the panelColor to set
     */
    public void setPanelColor (Color panelColor) {
        // When the new panel color matches the disabled text color in ARGB, disabled text becomes
        // white so it does not blend into the panel. For example, panel (0x85,0x85,0x85) matches
        // the default disabled color.
        this.panelColor = panelColor;
        if (panelColor.getRGB () == this.disabledTextColor.getRGB ()) {
            this.disabledTextColor = Color.white;
        }
    }
    
    /**
     * @return the lightShade
     */
    public Color getLightShade () {
        return lightShade;
    }
    
    /**
     * @param lightShade the lightShade to set
     */
    public void setLightShade (Color lightShade) {
        this.lightShade = lightShade;
    }
    
    /**
     * @return the brightColor
     */
    public Color getBrightColor () {
        return brightColor;
    }
    
    /**
     * @param brightColor the brightColor to set
     */
    public void setBrightColor (Color brightColor) {
        this.brightColor = brightColor;
    }
    
    /**
     * @return the borderColor
     */
    public Color getBorderColor () {
        return borderColor;
    }
    
    /**
     * @param borderColor the borderColor to set
     */
    public void setBorderColor (Color borderColor) {
        this.borderColor = borderColor;
    }
    
    /**
     * @param faceColor the faceColor to set
     */
    public void setFaceColor (Color faceColor) {
        this.faceColor = faceColor;
    }
    
    /**
     * @return the faceColor
     */
    public Color getFaceColor () {
        return this.faceColor;
    }
    
    /**
     * @param shadowColor the shadowColor to set
     */
    public void setShadowColor (Color shadowColor) {
        this.shadowColor = shadowColor;
    }
    
    /**
     * @return the shadowColor
     */
    public Color getShadowColor () {
        return shadowColor;
    }
    
    /**
     * @param darkShadowColor the darkShadowColor to set
     */
    public void setDarkShadowColor (Color darkShadowColor) {
        this.darkShadowColor = darkShadowColor;
    }
    
    /**
     * @return the darkShadowColor
     */
    public Color getDarkShadowColor () {
        return darkShadowColor;
    }
    
    /**
     * @param midColor the midColor to set
     */
    public void setMidColor (Color midColor) {
        this.midColor = midColor;
    }
    
    /**
     * @return the midColor
     */
    public Color getMidColor () {
        return midColor;
    }
    
    /**
     * @return the textColor
     */
    public Color getTextColor () {
        return textColor;
    }
    
    /**
     * @param textColor the textColor to set
     */
    public void setTextColor (Color textColor) {
        this.textColor = textColor;
    }
    
    /**
     * @return the disabledTextColor
     */
    public Color getDisabledTextColor () {
        return disabledTextColor;
    }
    
    /**
     * @param disabledTextColor the disabledTextColor to set
     */
    public void setDisabledTextColor (Color disabledTextColor) {
        // No comparison with the panel color is made here, unlike setPanelColor.
        this.disabledTextColor = disabledTextColor;
    }
    
    /**
     * @return the selected tab color, or the look and feel's one if none is set
     */
    public Color getSelectedTabColor () {
        if (this.selectedTabColor == null) {
            // Same fallback rule as getPanelColor, with the TabbedPane.selected key.
            Color color = (Color)UIManager.getLookAndFeel ().getDefaults ().get ("TabbedPane.selected");  
            return color != null ? color : DEFAULT_COLOR; 
        }
        return this.selectedTabColor;
    }
    
    /**
     * @param color the selectedTabColor to set
     */
    public void setSelectedTabColor (Color color) {
        this.selectedTabColor = color;
    }
    
    /**
     * @return the tab background, or the look and feel's one if none is set
     */
    public Color getTabBackground () {
        if (this.tabBackground == null) {
            // Same fallback rule as getPanelColor, with the TabbedPane.background key.
            Color color = (Color)UIManager.getLookAndFeel ().getDefaults ().get ("TabbedPane.background");  
            return color != null ? color : DEFAULT_COLOR; 
        }
        return this.tabBackground;
    }
    
    /**
     * @param color the tabBackground to set
     */
    public void setTabBackground (Color color) {
        this.tabBackground = color;
    }
    
    /**
     * @param lightPanel the lightPanel to set
     */
    public void setLightPanel (Color lightPanel) {
        this.lightPanel = lightPanel;
    }
    
    /**
     * @return the lightPanel
     */
    public Color getLightPanel () {
        return this.lightPanel;
    }

    /**
     * @param color the focusColor to set
     */
    public void setFocusColor (Color color) {
        this.focusColor = color;
    }
    
    /**
     * @return the focusColor
     */
    public Color getFocusColor () {
        return this.focusColor;
    }

    /**
     * @param lightestColor the lightestColor to set
     */
    public void setLightestColor (Color lightestColor) {
        this.lightestColor = lightestColor;
    }
    
    /**
     * @return the lightestColor
     */
    public Color getLightestColor () {
        return this.lightestColor;
    }

    /**
     * @param timestamp the timestamp to set
     */
    public void setTimestamp (long timestamp) {
        this.timestamp = timestamp;
    }
    
    /**
     * @return the timestamp
     */
    public long getTimestamp () {
        return this.timestamp;
    }
    
    /**
     * @param repeating the repeating flag to set
     */
    public void setRepeating (boolean repeating) {
        this.repeating = repeating;
    }
    
    /**
     * @return the repeating flag
     */
    public boolean isRepeating () {
        return this.repeating;
    }
    
    /**
     * The first call records the offset between the current time and the given time;
     * later calls compare the given time plus that offset with the timestamp.
     */
    public boolean isDue (long time) {
        // Suppression wins over everything. The first-call setup is also skipped while suppressed,
        // so the offset is recorded only on the first unsuppressed call.
        if (this.suppressed) {
            return false;
        }
        else {
            if (this.started) {
                // With repeating set, later calls never report due. Example: first call at clock
                // 1000 with time 400 records interval 600, so a later time 500 counts as 1100 and
                // is due when timestamp is below 1100.
                if (time + this. interval > this.timestamp && ! this.repeating) {
                    return true;
                }
                else {
                    return false;
                }
            }
            else {
                // Offset between the wall clock and the caller's time base.
                this.interval = System.currentTimeMillis () - time;
                this.started = true;
                // The first unsuppressed call is due unless repeating is set.
                if (this.repeating) {
                    return false;
                } else {
                    return true;
                }
            }
        }
    }

    /**
     * @param index the tabIndex to set
     */
    public void setTabIndex (int index) {
        this.tabIndex = index;
    }
    
    /**
     * @return the tabIndex
     */
    public int getTabIndex () {
        return this.tabIndex;
    }

    public boolean isSuppressed() {
        return suppressed;
    }

    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }
}
