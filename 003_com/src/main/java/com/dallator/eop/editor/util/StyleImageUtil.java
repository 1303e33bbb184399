package com.dallator.eop.editor.util;

import com.dallator.eop.editor.document.CharacterNode;
import com.dallator.eop.editor.document.DocumentContext;
import com.dallator.eop.editor.document.ElementItem;
import com.dallator.eop.editor.document.nodes.HtmlElement;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.awt.image.RGBImageFilter;
import java.util.StringTokenizer;

/**
 * Image, layout and CSS value helpers.
 */
public class StyleImageUtil {
	
	static Font defaultFont = new Font("Serif", Font.PLAIN, 12);
	static FontMetrics defaultFontMetrics = Toolkit.getDefaultToolkit()
			.getFontMetrics(defaultFont);
	static Color tooltipBackground = new Color(250, 250, 195);
	
	public static void centerOnScreen(Component component) {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension d = component.getSize();
		component.setLocation(screen.width / 2 - d.width / 2, screen.height / 2 - d.height / 2);
	}
	
	public static boolean equalsNullSafe(Object o1, Object o2) {
		if (o1 == null) return (o2 == null);
		return o1.equals(o2);
	}
	
	public static int parseLength(String length, int absoluteSize) {
		length = length.trim();
		if (length.length() == 0) return 0;
		
		int result = 0;
		if (length.endsWith("%")) {
			result = (int)((Float.valueOf(length.substring(0, length.length() - 1)) / 100 ) * absoluteSize);
		}
		else if (length.endsWith("")) {
			result = Integer.valueOf(length.substring(0, length.length() - 2).trim());
		}
		else {
			try {
				result = Integer.valueOf(length);
			}
			catch (NumberFormatException e) {}
		}
		
		return result;
	}
	
	/**
	 * Replaces every tab character by a single space character.
	 * 
	 * @param aText
	 *            input text which could contain tabs
	 * @return string with all tab-characters replaced by spaces.
	 */
	public static String replaceTabsWithSpaces(String aText) {
		if (aText == null) return null;
		StringBuffer sb = new StringBuffer(); 
		int end = aText.length();
		for (int i=0;i<end;i++) {
			if (aText.charAt(i) == '\t') {
				sb.append(" "); 
			} else {
				sb.append(aText.charAt(i));
			}
		}
		return sb.toString();
	}
	
	public static String stripFormattingSpaces(String text) {
		if (text == null) return null;
		StringBuffer sb = new StringBuffer();
		int end = text.length();
		boolean isintag = true;
		
		for (int i = 0; i < end; i++) {
			// we're entering a tag
			if (text.charAt(i) == '<') isintag = false;

			// we've left the tag
			if (text.charAt(i) == '>' && !isintag) isintag = true;

			// we're not in a tag and have to remove this character
			if (text.charAt(i) == '\t' && isintag) {
				sb.append("");
			} else if (text.charAt(i) == ' ' && isintag) {
				sb.append("");
			} else {
				sb.append(text.charAt(i));
			}
		}
		return sb.toString();
	}
	
	public static Image createTabImage(Component component, String tagName, boolean mouseover, boolean isOpeningTag) {
		return createTabImage(component, tagName, mouseover, isOpeningTag, 0);
	}

	static String resolveDisplayText(HtmlElement attSet, ElementItem item) {
		String temp = ""; 
		boolean isValueEmpty = !attSet.hasAttribute(""); 
		
		if (item.isOpeningTag()) {
			if (isValueEmpty) {
				temp += "";
			} else {
				temp = "";
			}
		} else {
			if (isValueEmpty) {
				temp += "";
			} else {
				temp = "";
			}
		}
		return temp;
	}
		
	public static Image renderTextImage(Component component, DocumentContext context, HtmlElement attSet, CharacterNode node) {
		HtmlElement parentAttSet = (HtmlElement) context.getChar(context.indexOf(node)).getParent();
		FontMetrics metrics = (FontMetrics)context.getDocumentTree().getNames().get(parentAttSet.getFont());
		Font font = (Font)context.getDocumentTree().getIds().get(parentAttSet.getFont());
		String valueText = resolveDisplayText(attSet, (ElementItem)node);
		int singleHeight = metrics.getHeight();
		int width = metrics.stringWidth(valueText);
		int descent = metrics.getDescent();
		Dimension size = new Dimension(width, singleHeight - descent);
		
		Image img = component.createImage(size.width, size.height);
		
		if (img == null) {
			System.out.println("image null");
			return null;
		}
		char[] chars = valueText.toCharArray();
		Color bg = Color.blue;	
		Graphics g = img.getGraphics();
		g.setFont(font);
		g.setColor(bg);
		g.fillRect(0, 0, size.width, size.height);
				
		g.setColor(Color.black);		
		g.drawChars(chars, 0, chars.length, 0, singleHeight - descent);
		
		return makeColorTransparentByFilter(img, bg);
	}
	
	public static Image createTabImage(Component component, String tagName, boolean mouseover, boolean isOpeningTag, int maxWidth) {
		// constants
		final int OFFSET = 9;
		final int HEIGHT = 17;
		final Color TRANSP_COLOR = Color.blue;
				
		final String text = tagName;
		final int width = defaultFontMetrics.stringWidth(text);
		
		final int ascent = defaultFontMetrics.getAscent();
		final Dimension size = new Dimension(width + OFFSET + 5, HEIGHT);
		
		if (isOpeningTag)
			size.width += OFFSET;
		
		
		if (maxWidth != 0)
			size.width = size.width > maxWidth ? maxWidth : size.width;
		
		Image img = component.createImage(size.width, size.height);
		if (img == null) return null;
		
		Graphics g = img.getGraphics();
		
		g.setColor(TRANSP_COLOR);
		g.fillRect(0, 0, size.width, size.height);
		g.setColor(tooltipBackground);
		g.setFont(defaultFont);
		
		// define tab-shape
		int x[] = new int[6];
		int y[] = new int[6];
		
		x[0] = 0; 
		y[0] = 0;
		
		x[1] = size.width - OFFSET; 
		y[1] = 0;
		
		x[2] = size.width - 1; 
		y[2] = size.height / 2;
		
		x[3] = size.width - OFFSET; 
		y[3] = size.height - 1;
		
		x[4] = 0; 
		y[4] = size.height - 1;
		
		x[5] = 0; 
		y[5] = size.height - 1;
		
		if (isOpeningTag) {
			x[0] = OFFSET - 1; 
			x[4] = OFFSET - 1;
			x[5] = 0; 
			y[5] = size.height / 2;	
			
			g.fillPolygon(x, y, x.length);
			
			g.setColor(Color.black);
			g.drawPolygon(x, y, x.length);
			int clipwidth = size.width - OFFSET * 2 - 5;
						
			if (clipwidth > 0) {
				g.setClip(OFFSET + 3, 0, clipwidth, size.height);
				g.drawString(text, OFFSET + 3, ascent);		
			}
		} else if (mouseover) {						
			x[0] = size.width - 1; 			
			x[1] = OFFSET - 1;
			x[2] = 0; 
			x[3] = OFFSET - 1; 			
			x[4] = size.width - 1;
			x[5] = size.width - 1; 
			
			g.fillPolygon(x, y, x.length - 1);
			
			g.setColor(Color.black);
			g.drawPolygon(x, y, x.length - 1);
			int clipwidth = size.width - OFFSET - 5;
			
			if (clipwidth > 0) {
				g.setClip(OFFSET + 3, 0, clipwidth, size.height);
				g.drawString(text, OFFSET + 3, ascent);
			}
		} else {
			g.fillPolygon(x, y, x.length - 1);
			g.setColor(Color.black);
			g.drawPolygon(x, y, x.length - 1);
			int clipwidth = size.width - OFFSET - 5;
			
			if (clipwidth > 0) {
				g.setClip(5, 0, clipwidth, size.height);
				g.drawString(text, 5, ascent);
			}
		}
		
		return makeColorTransparentByFilter(img, TRANSP_COLOR);
	}
		
	public static Image makeColorTransparentByFilter(Image im, final Color color) {
		RGBImageFilter filter = new RGBImageFilter() {
			public int targetRgb = color.getRGB() | 0xFF000000;
			
			@Override
			public final int filterRGB(int x, int y, int rgb) {
				if ((rgb | 0xFF000000) == targetRgb) {
					return 0x00ffffff & rgb;
				} else {
					return rgb;
				}
			}
		};
		FilteredImageSource ip = new FilteredImageSource(im.getSource(), filter);
		return Toolkit.getDefaultToolkit().createImage(ip);
	}
	
	public static Image makeColorTransparent(Image im, Color color) {
		int width = im.getWidth(null);
		int height = im.getHeight(null);
		int[] pixels = new int[width * height];
		PixelGrabber pgr = new PixelGrabber(im, 0, 0, width, height, pixels, 0,
				width);
		try {
			pgr.grabPixels();
		} catch (Exception ex) {
			ex.printStackTrace();
			return im;
		}

		int targetRGB = color.getRGB() | 0xFF000000;
		for (int i = 0; i < pixels.length; i++) {
			if ((pixels[i] | 0xFF000000) == targetRGB) {
				pixels[i] &= 0x00FFFFFF;
			}
		}
		return Toolkit.getDefaultToolkit().createImage(
				new MemoryImageSource(width, height, pixels, 0, width));
	}
	
	/**
	 * Returns a title case rendering of a String. Every letter that follows a
	 * non-letter is upper-cased, all other characters are lower-cased.
	 * 
	 * @param aString
	 *            string needing to be converted to title case
	 * @return title-cased string
	 */
	public static String toTitleCase(String aString) {

		if (aString != null) {
			char previousChar = '.';
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < aString.length(); i++) {
				char thisChar = aString.charAt(i);
				if (Character.isLetter(thisChar) && !Character.isLetter(previousChar)) {
					sb.append(Character.toUpperCase(thisChar));
				} else {
					sb.append(Character.toLowerCase(thisChar));
				}
				previousChar = thisChar;
			}
			return sb.toString();
		} else {
			return null;
		}
	}
	
	public static Image createFittedTextImage(Component comp, String text, Font font, Color textColor, Color backgroundColor, int width, int height) {
		if ( !(width > 0 && height > 0))
			return null;
		
		FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);		
		int twidth = metrics.stringWidth(text);
		int fontsize = font.getSize();
			
		while(twidth > width && fontsize > 1 ) {
			font = new Font(font.getName(), font.getStyle(), --fontsize);
			metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);			
			twidth = metrics.stringWidth(text);
		}
		
		Image img = comp.createImage(width, height);
		Graphics g = img.getGraphics();
		
		g.setColor(backgroundColor);
		g.fillRect(0, 0, width , height);
		
		g.setFont(font);
		g.setColor(textColor);
		g.drawString(text, (width - twidth) / 2, (height - metrics.getHeight()) / 2 + metrics.getAscent());
		
		return img;
	}
			
	/**
	 * Tries a best effort to parse a font-size value, defaulting to
	 * Normal, and returns the value as an Integer.
	 * 
	 * @param fontSizeString
	 *            the font-size value to parse
	 * @return the font-size as an Integer
	 */
	public static Integer parseFontSize(String fontSizeString) {
		return parseFontSize(fontSizeString, null);
	}
	
	public static Integer parseFontSize(String fontSizeString, HtmlElement baseAttSet) {
		Integer fontSize = null;
		try {
			fontSize = new Integer(fontSizeString);
		} catch (Exception e) {
			String fs = fontSizeString;			
			if (fs == null) {
				return new Integer(16);
			}
			if (fs.indexOf("%") != -1 || fs.indexOf("") !=-1) { // percentage relative to parent size
				if (baseAttSet != null) {
					try {						
						float percent = 0;
						if (fs.indexOf("") != -1) {
							// strip of the "" and multiply by 100
							// 0.4 => 40%
							percent = new Float(fs.substring(0, fs.length()-2)) * 100;							
						}
						else {
							// strip the %
							percent = new Integer(fs.substring(0, fs.length()-1)).intValue();
						}
						Integer i = Integer.valueOf(computeFontSize(baseAttSet));
						fontSize = new Integer((int) Math.floor(new Double(percent).floatValue()/100 * (i.intValue())));						
					} catch (Exception e1) {}
				} else {
					try {
						
						float percent = 0;
						if (fs.indexOf("") != -1) {
							// strip of the "" and multiply by 100
							// 0.4 => 40%
							percent = new Float(fs.substring(0, fs.length()-2)) * 100;
						}
						else {
							// strip the %
							percent = new Integer(fs.substring(0, fs.length()-1)).intValue();
						}
						fontSize = new Integer((int) Math.floor(new Double(percent).floatValue()/100 * (16)));						
						
						fontSize = (fontSize.intValue() == 0) ? new Integer(1) : fontSize;						
					} catch (Exception e1) {}
				}
			}
			else if (fs.equalsIgnoreCase("xx-large")) { // constant font-sizes
				fontSize = new Integer(48);								
			} else if (fs.equalsIgnoreCase("x-large")) {
				fontSize = new Integer(32);
			} else if (fs.equalsIgnoreCase("large")) {
				fontSize = new Integer(24);
			} else if (fs.equalsIgnoreCase("medium")) {
				fontSize = new Integer(19);
			} else if (fs.equalsIgnoreCase("small")) {
				fontSize = new Integer(16);
			} else if (fs.equalsIgnoreCase("x-small")) {
				fontSize = new Integer(13);
			} else if (fs.equalsIgnoreCase("xx-small")) {
				fontSize = new Integer(11);
			}
		}
		
		if (fontSize == null) {
			// integer of length unit
			String fs = fontSizeString;				
			String n = fs.substring(0, fs.length() - 2);
			String suffix = fs.substring(fs.length()-2, fs.length());			
			try {
				Double number = new Double(n);
				// ex: 1mm = 3.724
				double suffixFactor = -1;
				
				if (suffix.equals("")) {
					suffixFactor = 1.0;						
				}
				else if (suffix.equals("")) {
					suffixFactor = 1.33;
				}					
				else if (suffix.equals("")) {
					suffixFactor = 15.96;						
				}
				else if (suffix.equals("")) {
					suffixFactor = 95.76;						
				}					
				else if (suffix.equals("")) { 
					suffixFactor = 37.24;						
				}	
				else if (suffix.equals("mm")) {
					suffixFactor = 3.7239999999999998;
				}					
				
				if (suffixFactor != -1)
					fontSize = new Integer((int)Math.round(number.floatValue() * suffixFactor));
					
			} catch (Exception e1) {}			
		}
		
		if (fontSize == null) // fallback: absolute pixels, Normal
			fontSize = new Integer(16);
		return fontSize;
	}
		
	private static String computeFontSize(HtmlElement a) {
		String fs = a.getStyleProperty("font-size");
		// fallback: Normal
		Integer size = new Integer(16);
		
		if (fs == null) return size.toString();

		while (fs.indexOf("%") != -1 || fs.indexOf("") != -1) {
			// depends on parent, use the element's parent or the default
		
			String ps;
			float percent = 0;
			if (fs.indexOf("") != -1) {
				// strip of the "" and multiply by 100
				// 0.4 => 40%
				percent = new Float(fs.substring(0, fs.length()-2)) * 100;
			} else {
				// strip the %
				percent = new Integer(fs.substring(0, fs.length()-1)).intValue();
			}
			HtmlElement parent = (HtmlElement)a.getParent();
			
			if (parent != null) {
				ps = computeFontSize(parent);	
				
			} else {
				
				ps = "";
			}
			fs = ps;
			size = new Integer((int) Math.floor(new Double(percent).floatValue()/100 * (Integer.parseInt(ps))));
		} 


		if (fs.equalsIgnoreCase("xx-large")) {
			size = new Integer(48);
			
		} else if (fs.equalsIgnoreCase("x-large")) {
			size = new Integer(32);
		} else if (fs.equalsIgnoreCase("large")) {
			size = new Integer(24);
		} else if (fs.equalsIgnoreCase("medium")) {
			size = new Integer(19);
		} else if (fs.equalsIgnoreCase("small")) {
			size = new Integer(16);
		} else if (fs.equalsIgnoreCase("x-small")) {
			size = new Integer(13);
		} else if (fs.equalsIgnoreCase("xx-small")) {
			size = new Integer(11);
		} else			
			if ((fs.indexOf("") != -1) || (fs.indexOf("") != -1) || (fs.indexOf("") != -1) || (fs.indexOf("") != -1) || (fs.indexOf("") != -1) || (fs.indexOf("mm") != -1)) {
			// integer of length unit
			String n = fs.substring(0, fs.length() - 2);
			String suffix = fs.substring(fs.length()-2, fs.length());			
			try {
				Double number = new Double(n);
				// ex: 1mm = 3.724
				double suffixFactor = -1;
				
				if (suffix.equals("")) {
					suffixFactor = 1.0;						
				}
				else if (suffix.equals("")) {
					suffixFactor = 1.33;
				}					
				else if (suffix.equals("")) {
					suffixFactor = 15.96;						
				}
				else if (suffix.equals("")) {
					suffixFactor = 95.76;						
				}					
				else if (suffix.equals("")) { 
					suffixFactor = 37.24;						
				}	
				else if (suffix.equals("mm")) {
					suffixFactor = 3.7239999999999998;
				}					
				
				if (suffixFactor != -1)
					size = new Integer((int)Math.round(number.floatValue() * suffixFactor));
					
			} catch (Exception e1) {}
			
			
		}

		
		return size.toString();
	}
	
	/**
	 * Returns one value of a margin attribute. The <code>property</code> value
	 * can take the values "margin-top", "margin-left", "margin-bottom" and
	 * "margin-right", which select the first, second, third or fourth value.
	 * A single value applies to all margins; with two values, top and bottom
	 * take the first and left and right the second.
	 * 
	 * @param marginAtt
	 *            the value of the margin attribute
	 * @param property
	 *            which margin value to return
	 * @return the margin value, or 0 if it cannot be parsed
	 */
	public static int getMarginValue(String marginAtt, String property) {
		if (marginAtt == null) return 0;
		
		String[] values = marginAtt.split("");
		
		if (values.length == 0) return 0;
		
		int property_index = 0;
		if (property.equalsIgnoreCase("margin-top")) {
			property_index = 0;
		} else if (property.equalsIgnoreCase("margin-left")) {
			property_index = 1;
		} else if (property.equalsIgnoreCase("margin-bottom")) {
			property_index = 2;
		} else if (property.equalsIgnoreCase("margin-right")) {
			property_index = 3;
		}
		
		Integer result = null;
		
		for (int i = 0; i < values.length; i++) {
			// a single value determines all margins
			if (property_index == i || values.length == 1) {
				result = parseBorderWidth(values[i]);
				
				if (result == null) 
					return 0;
				else 
					return result;
			}
		}
		// at this point, [X, Y]
		// property index top = 0: 0%2=0
		// property index left = 1: 1%2=1
		// property index bottom = 2: 2%2=0
		// property index right = 3: 3%2=1
		
		result = parseBorderWidth(values[property_index % 2]);
		if (result == null) 
			return 0;
		else 
			return result.intValue();	
	}
	
	
	/**
	 * Check whether point <code>p</code> lies within the polygon defined by
	 * points (<code>xpoints[i]</code>,<code>ypoints[i]</code>).
	 * 
	 * @param xpoints
	 *            array of x coordinates of polygon points
	 * @param ypoints
	 *            array of y coordinates of polygon points
	 * @param p
	 *            the point to check
	 */
	public static boolean isPointInPolygon(int xpoints[], int ypoints[], Point p) {
		boolean c = false;  // result
		
		// loop over all edges, j is the vertex before i
		for (int i = 0, j = xpoints.length-1; i < xpoints.length; j = i++) {
			if ( ((ypoints[i] <= p.y) && (p.y <  ypoints[j])) || ((ypoints[j] <= p.y) && (p.y <  ypoints[i])) ) {
				// the edge spans the horizontal line through p; check whether it lies right of p
				if (
					p.x < (xpoints[j] - xpoints[i]) * (p.y - ypoints[i]) / (ypoints[j] - ypoints[i]) +
					xpoints[i]
				   ) {
					c = !c; // inverse result if the edge is crossed 
				}
			}
		}
		return c;
	}
	
	/**
	 * Check whether two ranges intersect.
	 * 
	 * @param a_low
	 *            the first range's lower value
	 * @param a_high
	 *            the first range's higher value
	 * @param b_low
	 *            the second range's lower value
	 * @param b_high
	 *            the second range's higher value
	 * @return <code>true</code> if ranges of (<code>a_low</code>,
	 *         <code>a_high</code>) and (<code>b_low</code>,
	 *         <code>b_high</code>) intersect.
	 */
	public static boolean rangesOverlap(int a_low, int a_high, int b_low, int b_high) {
		if (a_low <= b_low && a_high > b_low) return true;
		if (a_low < b_high && a_high > b_high) return true;
		if (a_low >= b_low && a_low < b_high) return true;
		if (a_high > b_low && a_high < b_high) return true;
		return false;	
	}
	
	/**
	 * Converts the non-transparent pixels of the input image to grayscale,
	 * with a brightness of at least 128, and masks them with
	 * <code>color</code>.
	 */
	public static Image toGrayscale(Component component, Image image, Color color) {
		int threshold = 128;
		
		int alpha = 0xff000000;
		int red = 0x00ff0000;
		int blue = 0x000000ff;
		int green = 0x0000ff00;
		
		Image grayscaleImage = null;
		
		int width = image.getWidth(null);
		int height = image.getHeight(null);
		int pixels[] = new int[width * height];
		PixelGrabber pgrabber = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
		try {
			pgrabber.grabPixels();
		} catch (InterruptedException e) {}
		
		int average = 0;
		for (int i = 0; i < pixels.length; i++) {
			if (((pixels[i] & alpha) >> 32) != 0) {
				// convert to grayscale according to Luminance algorithm
				// R*.299 + G*.587 + B*.114
				average = (int)((((pixels[i] & red) >> 16) * .299) + (((pixels[i] & green) >> 8) * .587) + ((pixels[i] & blue) * .114)); // distributed according to Luminance algorithm
				
				if (average < threshold) average = threshold;
				pixels[i] = (alpha + (average << 16) + (average << 8) + average) & color.getRGB(); // all pixel components to value of average, then mask with the color
			}
		}
		
		grayscaleImage = component.createImage(new MemoryImageSource(width, height, pixels, 0, width));		
		return grayscaleImage;		
	}
	
	/**
	 * Parses a border width value.
	 * 
	 * @param widthString
	 *            the width as a number, a keyword or a number with a unit
	 * @return the border width as an Integer, or <code>null</code> if the unit
	 *         is not known
	 */
	public static Integer parseBorderWidth(String widthString) {		
		Integer width = null;
		
		try {
			width = new Integer(widthString); // parse case of simple integer tag
		} catch (Exception e) {}
		
		if (width == null) {
			String fs = widthString;
			String n = fs.substring(0, fs.length() - 2);
			String suffix = fs.substring(fs.length()-2, fs.length());
			
			try {								
				// try simple keywords 
				if (widthString.equalsIgnoreCase("thin")) 
					width = new Integer(1);
				else if (widthString.equalsIgnoreCase("medium")) 
					width = new Integer(3);
				else if (widthString.equalsIgnoreCase("thick")) 
					width = new Integer(5);
				
				if (width == null) {
					Double number = new Double(n);
					
					// ex: 1mm = 3.724
					double suffixFactor = -1;
					
					if (suffix.equals("")) 
						suffixFactor = 1.0;						
					else if (suffix.equals(""))
						suffixFactor = 1.33;									
					else if (suffix.equals("")) 
						suffixFactor = 15.96;						
					else if (suffix.equals("")) 
						suffixFactor = 95.76;									
					else if (suffix.equals("")) 
						suffixFactor = 37.24;					
					else if (suffix.equals("mm")) 
						suffixFactor = 3.7239999999999998;										
										
					if (suffixFactor != -1)
						width = new Integer((int)Math.round(number.floatValue() * suffixFactor));
					else
						return null;
				}
			} catch (Exception e1) {}
		}		
		return width;
	}	
	
	/**
	 * Get border properties, if specified, and returns its value; you can get
	 * <code>color</code>, <code>style</code> and <code>width</code>. Also,
	 * whitespace is required for separating values for border properties like
	 * for example:
	 * <ul>
	 * <li> <code>4 red solid</code>
	 * <li> <code>4pt green groove</code>
	 * <li> <code>inset 10px</code>
	 * </ul>
	 * 
	 * @param name
	 *            name of border style property: <code>color</code>,
	 *            <code>style</code> or <code>width</code>
	 * @param element
	 *            element to get border properties from
	 * @return border property specified by <code>name</code> of
	 *         <code>element</code>, or <code>null</code>, if not declared
	 */
	public static Object getBorderAttribute(String name, HtmlElement element) {
		Object result = null;

		String border = element.getStyleProperty("border");

		if (border != null) {
			StringTokenizer tokenizer = new StringTokenizer(border);
			while (tokenizer.hasMoreTokens()) {
				String nextToken = tokenizer.nextToken();

				if (name.equals("color")) {
					try {
						Integer.parseInt(nextToken);
					} catch (Exception e) {
						Color color = ColorParser.parseColor(nextToken);
						if (color != null) {
							result = color;
							break;
						}
					}
				} else if (name.equals("style")) {
					
				} else if (name.equals("width")) {
					Integer width = parseBorderWidth(nextToken);
					if (width != null) {
						result = width;
						break;
					}
				}
			}
		}
		
		return result;
	}
}
