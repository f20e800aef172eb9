package com.calvodex.wsmfw.ids.core.client.resource.entities;

import org.w3c.dom.Element;

/**
 * A permission element of the IDS XML, or the ALL_PERMISSION of an action.
 */
public class PermissionImpl extends AbstractPermission
{
	public PermissionImpl(Element permissionElement, Action parentAction)
	{
		super(permissionElement, parentAction);
	}

	/**
	 * The ALL_PERMISSION of the parent action.
	 */
	public PermissionImpl(Action parentAction)
	{
		super(parentAction);
	}
}
