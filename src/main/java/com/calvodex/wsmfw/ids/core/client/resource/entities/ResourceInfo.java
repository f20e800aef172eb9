/*
 * Pairs the action a request resolved to with its permission; IDSFilterResources puts the action's
 * ALL_PERMISSION here when none of the action's own permissions matched.
 */
package com.calvodex.wsmfw.ids.core.client.resource.entities;

/**
 * The action and permission a request resolved to.
 */
public class ResourceInfo
{
	private final Action parentAction;
	private final Permission permission;

	public ResourceInfo(Action parentAction, Permission permission)
	{
		this.parentAction = parentAction;
		this.permission = permission;
	}

	public Action getParentAction()
	{
		return parentAction;
	}

	public Permission getPermission()
	{
		return permission;
	}
}
