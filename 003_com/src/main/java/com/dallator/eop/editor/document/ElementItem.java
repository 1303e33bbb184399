/*
 * Stands for an element node inside the character stream as a single space and supplies what the
 * editor needs about that element: its tag name, a copy of its attributes, allow and protect
 * checks, and the tab images drawn for its start and end tags. Both images are built lazily and
 * cached until clearIcons or dispose, from the element's icon source when one loads and otherwise
 * as a tab showing the element's text or end label.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.html.MarkupTag;
import com.dallator.eop.editor.settings.FontSetting;
import com.dallator.eop.editor.util.ImageLoader;
import com.dallator.eop.editor.util.StyleImageUtil;

import java.awt.Component;
import java.awt.Image;
import java.util.Hashtable;

/**
 * <p>A character item that stands for an element and is shown
 * as a tab icon.</p>
 */

public class ElementItem
	extends CharacterNode
	implements EditSurface
{
	/**
	 * Gives the rendering context for "q" images, the component and base URL for loading icons,
	 * and the rules for isAllowed.
	 */
	private final EditorSettings m_aContext;

	/**
	 * The definition of the tag.
	 */
	private MarkupTag m_aDefinition;

	/** The toggle state. */
	private FontSetting m_aToggleState;
	/** Small icon. */
	private Image m_aSmallIcon;
	/** Large icon. */
	private Image m_aLargeIcon;
	/**
	 * Parent item.
	 */
	private ElementItem m_aParentItem;

	/**
	 * The toggle state supplies two flags: bold is read as isEmptyTag and italic as isActive.
	 */
	public ElementItem(MarkupTag definition,
					   TreeNode2 node,
					   EditorSettings context,
					   FontSetting toggleState)
	{
		// always acts as a space
		super(' ', node);

		m_aDefinition = definition;
		m_aContext = context;
		m_aToggleState = toggleState;
	}

	public String getSelectedText()
	{
		return m_aDefinition.getName();
	}


	public String getTagName()
	{
		return ((HtmlElement) node).getTagName();
	}

	public Hashtable getAttributes()
	{
		// Copies the attribute map into a new Hashtable, so changes to the result leave the
		// element unchanged.
		return new Hashtable(((HtmlElement) node).getAttributes().getMap());
	}

	public void setAttributes(Hashtable attrs)
	{
		try
		{
			((HtmlElement) node).getAttributes().setProperties(attrs);
		}
		catch (Exception e)
		{
		}

	}

	public String toString()
	{
		return m_aDefinition.toString();
	}

	public boolean isOpeningTag()
	{
		return !m_aDefinition.isClosing();
	}

	public boolean isEmptyTag()
	{
		return m_aToggleState.isBold();
	}

	public void clearIcons()
	{
		m_aSmallIcon = null;
		m_aLargeIcon = null;
	}

	public Image getSmallIcon(Component component)
	{
		// A "q" element gets a freshly rendered text image on every call and never fills the
		// cache.
		if (((HtmlElement) node).getTagName().equals("q"))
		{
			return StyleImageUtil.renderTextImage(component,
												  m_aContext.getContext(),
												  (HtmlElement) node, this);
		}
		if (m_aSmallIcon == null)
		{
			String smallIconSource = ((HtmlElement) node).getStartTagIcon();
			if (smallIconSource != null)
			{
				m_aSmallIcon = loadImage(smallIconSource);
			}
			if (m_aSmallIcon == null)
			{
				// ro-maxiconwidth limits the tab width; if parsing it throws, maxIconWidth stays 0
				// because the exception is swallowed.
				String maxIconWidthString = ((HtmlElement) node).getStyleProperty(
					"ro-maxiconwidth");

				int maxIconWidth = 0;
				try
				{
					maxIconWidth = StyleImageUtil.parseBorderWidth(
						maxIconWidthString);
				}
				catch (Exception e)
				{
				}

				String text = ((HtmlElement) node).getText();

				// With no element text the tab shows the tag name.
				if (text == null || text.length() == 0)
				{
					text = getTagName();
				}

				m_aSmallIcon = StyleImageUtil.createTabImage(component,
					text,
					false,
					isEmptyTag(),
					maxIconWidth);
			}
		}

		return m_aSmallIcon;
	}

	/**
	 * Same steps as getSmallIcon, but from the end-tag icon and end-tag label, and createTabImage
	 * gets true instead of false.
	 */
	public Image getLargeIcon(Component component)
	{
		if (((HtmlElement) node).getTagName().equals("q"))
		{
			return StyleImageUtil.renderTextImage(component,
												  m_aContext.getContext(),
												  (HtmlElement) node, this);
		}
		// A null cache means the image was not built yet or was cleared by clearIcons or dispose.
		if (m_aLargeIcon == null)
		{
			String largeIconSource = ((HtmlElement) node).getEndTagIcon();
			if (largeIconSource != null)
			{
				m_aLargeIcon = loadImage(largeIconSource);
			}
			if (m_aLargeIcon == null)
			{
				String maxIconWidthString = ((HtmlElement) node).getStyleProperty(
					"ro-maxiconwidth");

				int maxIconWidth = 0;
				try
				{
					maxIconWidth = StyleImageUtil.parseBorderWidth(
						maxIconWidthString);
				}
				catch (Exception e)
				{
				}

				String text = ((HtmlElement) node).getEndTagLabel();

				if (text == null || text.length() == 0)
				{
					text = getTagName();
				}

				m_aLargeIcon = StyleImageUtil.createTabImage(component,
					text, true,
					isEmptyTag(),
					maxIconWidth);
			}
		}
		return m_aLargeIcon;
	}

	public ElementItem getParentItem()
	{
		return m_aParentItem;
	}

	/**
	 * Only an ElementItem is taken as the parent item; any other value, null included, is ignored
	 * and keeps the old one.
	 */
	public void setValue(Object value)
	{
		if (value instanceof ElementItem)
		{
			m_aParentItem = (ElementItem) value;
		}
	}

	@Override
	public NodeKind getNodeKind()
	{
		return NodeKind.CUSTOM_TAG;
	}


	/**
	 * Read from the tag definition, unlike isEmptyTag, which reads the bold flag of the toggle
	 * state.
	 */
	public boolean isEmptyElement()
	{
		return m_aDefinition.isEmptyTag();
	}


	public boolean isAllowed()
	{
		return ((HtmlElement) node).isAllowedIn(m_aContext);
	}


	public boolean hasContent()
	{
		return null != ((HtmlElement) node).getContent();
	}


	/**
	 * The element may be deleted only through an action (ro-deleteableusingaction), so plain
	 * editing stops at its tag.
	 */
	public boolean isProtected()
	{
		return null != ((HtmlElement) node).getStyleProperty("ro-deleteableusingaction");
	}

	/**
	 * The tag of a read-only element: it stays when the range around it is deleted.
	 */
	public boolean isPending()
	{
		return ((HtmlElement) node).isReadOnlyElement();
	}

	public boolean isActive()
	{
		return m_aToggleState.isItalic();
	}

	public MarkupTag cloneDefinition()
	{
		return (MarkupTag) m_aDefinition.clone();
	}

	/**
	 * After dispose the toggle state is null, so isEmptyTag and isActive must not be called.
	 */
	public void dispose()
	{
		// Flushes the cached images to free their resources before the references are dropped.
		if (null != m_aSmallIcon)
		{
			m_aSmallIcon.flush();
		}
		if (null != m_aLargeIcon)
		{
			m_aLargeIcon.flush();
		}

		// free references
		m_aLargeIcon = m_aSmallIcon = null;
		m_aToggleState = null;
	}

	private Image loadImage(String href)
	{
		return ImageLoader.loadImage(m_aContext.getComponent(), href,
			m_aContext.getBaseUrl()
		);
	}
}
