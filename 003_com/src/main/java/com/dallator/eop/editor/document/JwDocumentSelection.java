package com.dallator.eop.editor.document;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * An object that encapsulates a selection of document elements. It supplies
 * the selection to the clipboard as plain text, HTML and the document flavor.
 */
public class JwDocumentSelection implements Transferable
{
  /** The supported flavors. */
  private static DataFlavor[] flavors = null;

  /** The characters. */
  private CharacterNode[] charElements = null;

  /** The paragraphs. */
  private Span[] paragraphs = null;

  /** The DataFlavor. */
  private DataFlavor htmlFlavor = null;

  /** The HTML-Content for clipboard (select cut...)*/
  private String htmlContent = null;

  /**
   * A text content for the selection.
   */
  private String plainText = null;

  /**
   * Creates an empty selection.
   */
  public JwDocumentSelection()
  {

  }

  /**
   * Creates a selection from given objects.
   *
   * @param charElements the characters .
   * @param paragraphs the paragraphs.
   * @param plainText the content for the clipboard
   * @param htmlContent the HTML content for the clipboard
   */
  public JwDocumentSelection(final CharacterNode[] charElements, final Span[] paragraphs, final String plainText, final String htmlContent)
  {
    this.htmlContent = htmlContent;
    this.plainText = plainText;
    // Each instance has its own HTML flavor, but the shared flavors array is built only once, from
    // the first instance. Until this constructor has run, flavors stays null and no flavor is
    // supported.
    htmlFlavor = new DataFlavor("text/html; class=java.lang.String; charset=Unicode", "text/html");
    if (documentFlavor == null)
    {
      // The representation class is JwDocumentSelection. Its presentable name is what
      // getTransferData matches for the document flavor.
      documentFlavor = new DataFlavor(JwDocumentSelection.class, "JwDocument Flavor");
      flavors = new DataFlavor[] {
       DataFlavor.stringFlavor, htmlFlavor, documentFlavor
            };
    }
    this.charElements = charElements;
    this.paragraphs = paragraphs;
  }

  public static DataFlavor documentFlavor = null;

  /**
   * Returns an object which represents the data to be transferred. The class of
   * the object returned is defined by the representation class of the data flavor.
   *
   * @param flavor the requested flavor for the data
   * @exception UnsupportedFlavorException if the requested data flavor is not supported.
   */
  public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException
  {
    if (flavor.equals(DataFlavor.stringFlavor))
    {
      // May be null when the selection was created empty.
      return plainText;
    }
    else if (flavor.equals(htmlFlavor))
    {
      if (htmlContent != null)
      {
        // The append changes the field, so later requests see content ending in ">" and the
        // element is added only once.
        if (!htmlContent.trim().endsWith(">") && !htmlContent.trim().endsWith(";"))
        {
          // content not ending in markup gets an empty italic element appended
          htmlContent += "<i></i>";
        }
      }
      return htmlContent;
    }
    else if ("JwDocument Flavor".equals(flavor.getHumanPresentableName()))
    {
      // The selection itself is returned, giving receivers in the same VM the character and
      // paragraph nodes directly.
      return this;
    }
    else
    {
      throw new UnsupportedFlavorException(flavor);
    }
  }


  /**
   * Returns an array of DataFlavor objects indicating the data flavors that this Transferable
   * supports. The methods in the DataFlavor class can be used to find the best data flavor to
   * use.
   *
   * @return an array of supported data flavors
   */
  public DataFlavor[] getTransferDataFlavors()
  {
    if (JwDocumentSelection.flavors == null)
    {
      return new DataFlavor[0];
    }
    return JwDocumentSelection.flavors;
  }

  /**
   * Returns whether or not the specified data flavor is supported for this object.
   *
   * @param flavor the requested flavor for the data.
   * @return returns whether or not the specified data flavor is supported for this object
   */
  public boolean isDataFlavorSupported(final DataFlavor flavor)
  {
    if (JwDocumentSelection.flavors == null)
    {
      return false;
    }
    for (int i = 0; i < JwDocumentSelection.flavors.length; i++)
    {
      if (JwDocumentSelection.flavors[i].equals(flavor))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the htmlContent.
   * @return String the htmlContent
   */
  public String getHTMLContent()
  {
    return htmlContent;
  }

  /**
   * Returns the charElements.
   * @return CharacterNode[]
   */
  public CharacterNode[] getCharElements()
  {
    return charElements;
  }

  /**
   * Returns the paragraphs.
   * @return Span[]
   */
  public Span[] getParagraphs()
  {
    return paragraphs;
  }

  /**
   * Returns the string representation of this selection.
   *
   * @return the string representation of this selection
   */
  @Override
  public String toString()
  {
    return plainText;
  }

  /**
   * Returns the char content.
   *
   * @return the char content
   */
  protected String getTextContent()
  {
    // Builds text from the character nodes, independent of plainText. charElements must not be
    // null, and an empty array gives an empty string.
    char[] content = new char[charElements.length];
    for (int i = 0; i < content.length; i++)
    {
      content[i] = charElements[i].getChar();
    }
    return new String(content);
  }
}
