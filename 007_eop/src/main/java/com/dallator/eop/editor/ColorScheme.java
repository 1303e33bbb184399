package com.dallator.eop.editor;

import java.awt.Color;

/**
 * A collection of colors and timeout settings.
 */
public class ColorScheme {
	/**
	 * While true, checkTimeout always returns false.
	 */
	private boolean enabled = false;
	private int gridSize = 0;
	private Color windowColor = new Color(212, 208, 200);
	private Color buttonColor = new Color(221, 221, 221);
	private Color highlightColor = Color.white;
	private Color shadowColor = Color.gray;
	private Color faceColor = new Color(220, 220, 220);
	private Color darkShadowColor = new Color(180, 180, 180);
	private Color textDarkColor = new Color(90, 90, 90);
	private Color borderColor = new Color(130, 130, 130);
	private Color textColor = Color.black;
	private Color disabledColor = new Color(133, 133, 133);
	private Color paperColor = new Color(255, 255, 255);
	/**
	 * These two start out as the same Color objects as windowColor and borderColor. Later setters
	 * on those fields do not change them, because only the reference was copied at construction.
	 */
	private Color selectionBackground = windowColor;
	private Color lightColor = new Color(245, 245, 245);
	private Color disabledTextColor = borderColor;
	private Color canvasColor = Color.white;
	/**
	 * elapsed holds the offset taken on the first check, not a running total.
	 */
	private long timeout = 0;
	private long elapsed = 0;
	private boolean started = false;
	private boolean paused = false;

	/**
	 * Returns the window color.
	 */
	public Color getWindowColor() {
		return windowColor;
	}

	/**
	 * Sets the window color. If it equals the disabled color, the disabled
	 * color becomes white.
	 * 
	 * @see #getWindowColor()
	 */
	public void setWindowColor(Color color) {
		windowColor = color;
		// Packed ARGB values are compared, so equal colors match even as different objects. A null
		// color throws NullPointerException here. The disabled color is replaced only at this
		// moment, and a later setDisabledColor is not checked against the window color.
		if (color.getRGB() == disabledColor.getRGB()) {
			disabledColor = Color.white;
		}
	}

	/**
	 * Returns the button color.
	 */
	public Color getButtonColor() {
		return buttonColor;
	}

	/**
	 * Sets the button color.
	 * 
	 * @see #getButtonColor
	 */
	public void setButtonColor(Color color) {
		buttonColor = color;
	}

	/**
	 * Returns the 3D highlight color.
	 */
	public Color getHighlightColor() {
		return highlightColor;
	}

	/**
	 * Sets the 3D highlight color.
	 * 
	 * @see #getHighlightColor
	 */
	public void setHighlightColor(Color color) {
		highlightColor = color;
	}

	/**
	 * Returns the 3D shadow color.
	 */
	public Color getShadowColor() {
		return shadowColor;
	}

	/**
	 * Sets the 3D shadow color.
	 * 
	 * @see #getShadowColor
	 */
	public void setShadowColor(Color color) {
		shadowColor = color;
	}

	/**
	 * Sets the face color.
	 */
	public void setFaceColor(Color color) {
		faceColor = color;
	}

	/**
	 * Returns the face color.
	 */
	public Color getFaceColor() {
		return faceColor;
	}

	/**
	 * Sets the dark shadow color.
	 */
	public void setDarkShadowColor(Color color) {
		darkShadowColor = color;
	}

	/**
	 * Returns the dark shadow color.
	 */
	public Color getDarkShadowColor() {
		return darkShadowColor;
	}

	/**
	 * Sets the dark text color.
	 */
	public void setTextDarkColor(Color color) {
		textDarkColor = color;
	}

	/**
	 * Returns the dark text color.
	 */
	public Color getTextDarkColor() {
		return textDarkColor;
	}

	/**
	 * Sets the border color.
	 */
	public void setBorderColor(Color color) {
		borderColor = color;
	}

	/**
	 * Returns the border color.
	 */
	public Color getBorderColor() {
		return borderColor;
	}

	/**
	 * Returns the text color.
	 */
	public Color getTextColor() {
		return textColor;
	}

	/**
	 * Sets the text color.
	 * 
	 * @see #getTextColor()
	 */
	public void setTextColor(Color color) {
		textColor = color;
	}

	/**
	 * Returns the disabled color.
	 */
	public Color getDisabledColor() {
		return disabledColor;
	}

	/**
	 * Sets the disabled color.
	 * 
	 * @see #getDisabledColor()
	 */
	public void setDisabledColor(Color color) {
		disabledColor = color;
	}

	/**
	 * Returns the paper color.
	 */
	public Color getPaperColor() {
		return paperColor;
	}

	/**
	 * Sets the paper color.
	 */
	public void setPaperColor(Color color) {
		paperColor = color;
	}

	/**
	 * Returns the selection background color.
	 */
	public Color getSelectionBackground() {
		return selectionBackground;
	}

	/**
	 * Sets the selection background color.
	 */
	public void setSelectionBackground(Color color) {
		selectionBackground = color;
	}

	/**
	 * Returns the light color.
	 */
	public Color getLightColor() {
		return lightColor;
	}

	/**
	 * Sets the light color.
	 * 
	 * @see #getLightColor()
	 */
	public void setLightColor(Color color) {
		lightColor = color;
	}

	/**
	 * Returns the disabled text color.
	 */
	public Color getDisabledTextColor() {
		return disabledTextColor;
	}

	/**
	 * Sets the disabled text color.
	 * 
	 * @see #getDisabledTextColor()
	 */
	public void setDisabledTextColor(Color color) {
		disabledTextColor = color;
	}

	/**
	 * Sets the canvas color.
	 */
	public void setCanvasColor(Color color) {
		canvasColor = color;
	}

	/**
	 * Returns the canvas color.
	 * 
	 * @see #setCanvasColor
	 */
	public Color getCanvasColor() {
		return canvasColor;
	}

	/**
	 * Sets the timeout in milliseconds.
	 * 
	 * @param timeout
	 *            the timeout
	 */
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	/**
	 * Returns the timeout in milliseconds.
	 */
	public long getTimeout() {
		return timeout;
	}

	/**
	 * Pauses or resumes the timeout.
	 */
	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	/**
	 * Returns whether the timeout is paused.
	 * 
	 * @see #setPaused
	 */
	public boolean isPaused() {
		return paused;
	}

	/**
	 * Always false while enabled. The first call records the offset to the
	 * current time and returns true unless paused; later calls return true
	 * when the given time plus that offset exceeds the timeout and the
	 * timeout is not paused.
	 * 
	 * @param elapsedTime
	 *            the time to check
	 */
	public boolean checkTimeout(long elapsedTime) {
		if (enabled) {
			return false;
		}

		if (started) {
			// The comparison is strict, so a sum equal to timeout returns false. With a timeout of
			// 0, any positive sum is over. Pausing blocks the result but leaves the offset in
			// place.
			if ((elapsedTime + elapsed) > timeout && !paused) {
				return true;
			}
		} else {
			// offset = now - elapsedTime. For example, a first call at now 10000 with elapsedTime
			// 4000 stores 6000, and a later call with 5000 compares 11000 against timeout. started
			// is never reset in this class, so the offset stays fixed after the first call.
			elapsed = System.currentTimeMillis() - elapsedTime;
			started = true;
			if (paused) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * The value is stored as given, and any int is accepted.
	 */
	public void setGridSize(int gridSize) {
		this.gridSize = gridSize;
	}

	public int getGridSize() {
		return gridSize;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
