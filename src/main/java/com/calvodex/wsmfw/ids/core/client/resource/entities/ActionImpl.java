package com.calvodex.wsmfw.ids.core.client.resource.entities;

import com.calvodex.wsmfw.ids.core.client.resource.parser.ResourceXMLParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

/**
 * An action element of the IDS XML with its permissions.
 */
public class ActionImpl extends AbstractAction
{
	private final String actionName;
	private final List<Permission> permissions = new ArrayList<Permission>();

	/**
	 * @param actionElement Holds IDS action element from the XML; its direct permission children become its permissions, in document order.
	 */
	public ActionImpl(Element actionElement)
	{
		super(actionElement);
		this.actionName = actionElement.getAttribute("name");
		for(Element permissionElement : ResourceXMLParser.getChildNodesByTagName(actionElement, ResourceXMLParser.URIResources.PERMISSION.getValue()))
		{
			permissions.add(new PermissionImpl(permissionElement, this));
		}
	}

	@Override
	public String getActionName()
	{
		return actionName;
	}

	public List<Permission> getPermissions()
	{
		return Collections.unmodifiableList(permissions);
	}
}
