package com.calvodex.wsmfw.ids.core.client.resource;

import com.calvodex.wsmfw.ids.core.client.resource.entities.ActionImpl;
import com.calvodex.wsmfw.ids.core.client.resource.entities.Permission;
import com.calvodex.wsmfw.ids.core.client.resource.entities.PermissionImpl;
import com.calvodex.wsmfw.ids.core.client.resource.entities.ResourceInfo;
import com.calvodex.wsmfw.ids.core.client.resource.parser.ResourceXMLParser;
import com.calvodex.wsmfw.ids.core.client.resource.parser.ResourceXMLParser.URIResources;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * The resources loaded from the IDS XML, and the resource of the request being served on the current thread.
 */
public class IDSFilterResources
{
	/** url path to the id of its urls element. */
	private static volatile Map<String, String> urlsIdByPath = Collections.emptyMap();
	/** The actions in document order. */
	private static volatile List<ActionImpl> actions = Collections.emptyList();
	private static final ThreadLocal<ResourceInfo> CURRENT_RESOURCE_INFO = new ThreadLocal<ResourceInfo>();

	/**
	 * Parses the IDS XML, replacing what was loaded before.
	 */
	public static void load(InputStream in) throws Exception
	{
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		Map<String, String> newUrlsIdByPath = new HashMap<String, String>();
		for(Element urls : ResourceXMLParser.getChildNodesByTagName(root, URIResources.URLS.getValue()))
		{
			for(Element url : ResourceXMLParser.getChildNodesByTagName(urls, URIResources.URL.getValue()))
			{
				newUrlsIdByPath.put(url.getAttribute("path"), urls.getAttribute("id"));
			}
		}
		List<ActionImpl> newActions = new ArrayList<ActionImpl>();
		for(Element action : ResourceXMLParser.getChildNodesByTagName(root, URIResources.ACTION.getValue()))
		{
			newActions.add(new ActionImpl(action));
		}
		urlsIdByPath = newUrlsIdByPath;
		actions = newActions;
	}

	/**
	 * In document order, each action with re-authn on itself or on a permission, mapped to the names
	 * of its re-authn permissions (possibly none).
	 */
	public static LinkedHashMap<String, List<String>> getReAuthnActionPermissions()
	{
		LinkedHashMap<String, List<String>> reAuthnActionPermissions = new LinkedHashMap<String, List<String>>();
		for(ActionImpl action : actions)
		{
			List<String> permissionNames = new ArrayList<String>();
			for(Permission permission : action.getPermissions())
			{
				if(permission.isReAuthn())
				{
					permissionNames.add(permission.getPermissionName());
				}
			}
			if(action.isReAuthn() || !permissionNames.isEmpty())
			{
				reAuthnActionPermissions.put(action.getActionName(), permissionNames);
			}
		}
		return reAuthnActionPermissions;
	}

	/**
	 * Resolves the request to its action and permission for the current thread. The path must equal
	 * a url path; the first action of that urls whose operation params match is taken, with its first
	 * matching permission or else its ALL_PERMISSION. Otherwise the current resource info is null.
	 */
	public static void setCurrentResourceInfo(HttpServletRequest request)
	{
		CURRENT_RESOURCE_INFO.remove();
		String path = request.getRequestURI();
		String contextPath = request.getContextPath();
		if(path != null && contextPath != null && path.startsWith(contextPath))
		{
			path = path.substring(contextPath.length());
		}
		String urlsId = urlsIdByPath.get(path);
		if(urlsId == null)
		{
			return;
		}
		for(ActionImpl action : actions)
		{
			if(urlsId.equals(action.getIdsURLSId()) && action.validate(request))
			{
				Permission currentPermission = null;
				for(Permission permission : action.getPermissions())
				{
					if(permission.validate(request))
					{
						currentPermission = permission;
						break;
					}
				}
				CURRENT_RESOURCE_INFO.set(new ResourceInfo(action, currentPermission != null ? currentPermission : new PermissionImpl(action)));
				return;
			}
		}
	}

	public static ResourceInfo getCurrentResourceInfo()
	{
		return CURRENT_RESOURCE_INFO.get();
	}

	public static void clearCurrentResourceInfo()
	{
		CURRENT_RESOURCE_INFO.remove();
	}
}
