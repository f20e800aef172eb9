package com.calvodex.wsmfw.ids.core.client.resource.parser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helpers for reading the IDS resource XML.
 */
public class ResourceXMLParser
{
	/**
	 * The tag names used in the IDS resource XML.
	 */
	public enum URIResources
	{
		URLS("urls"), URL("url"), ACTION("action"), PERMISSION("permission"), OPERATION_PARAM("operation-param"), PARAM("param");

		private final String value;

		URIResources(String value)
		{
			this.value = value;
		}

		public String getValue()
		{
			return value;
		}
	}

	/**
	 * Returns the direct child elements of the element with the given tag name, in document order.
	 * A null element gives an empty list.
	 */
	public static List<Element> getChildNodesByTagName(Element element, String tagName)
	{
		List<Element> children = new ArrayList<Element>();
		if(element != null)
		{
			for(Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
			{
				if(child.getNodeType() == Node.ELEMENT_NODE && tagName.equals(child.getNodeName()))
				{
					children.add((Element) child);
				}
			}
		}
		return children;
	}
}
