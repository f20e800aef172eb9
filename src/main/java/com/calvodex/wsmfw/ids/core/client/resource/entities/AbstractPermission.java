package com.calvodex.wsmfw.ids.core.client.resource.entities;

import com.calvodex.wsmfw.ids.core.client.resource.parser.ResourceXMLParser;
import com.calvodex.wsmfw.ids.core.client.resource.utils.IDSAgentUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The abstract class which represents the permission element in the IDS XML. This holds the attributes which represent a permission in IDS XML and hold it with the class variables.
 */
public abstract class AbstractPermission implements Permission
{
	private Action parentAction;
	private String permissionName;
	private String idsURLId;
	private List<OperationParam> operationParams = null;
	private Boolean reAuthn;
	private Boolean reAuthnBypassNotEnrolled;
	private Boolean isUnAuthnResource;
	private Boolean hasUserContext;
	private Boolean isAPIAuthenticatedResource;

	/**
	 * Constructor.
	 * 
	 * @param permissionElement Holds IDS permission element from the XML.
	 * 
	 */
	AbstractPermission(Element permissionElement, Action parentAction)
	{

		this.parentAction = parentAction;
		this.permissionName = permissionElement.getAttribute("name");
		// An absent attribute (empty string) inherits the parent action's value. Any non-empty
		// value other than "true" gives false instead of inheriting.
		this.reAuthn = permissionElement.getAttribute("reauthn").isEmpty() ? this.parentAction.isReAuthn() : Boolean.parseBoolean(permissionElement.getAttribute("reauthn"));
		this.reAuthnBypassNotEnrolled = permissionElement.getAttribute("reauthn_bypass_notenrolled").isEmpty() ? this.parentAction.isReAuthnBypassNotEnrolled() : Boolean
				.parseBoolean(permissionElement.getAttribute("reauthn_bypass_notenrolled"));
		// Not inherited from the parent; an empty string when the attribute is absent.
		this.idsURLId = permissionElement.getAttribute("ids-url-id");
		this.isUnAuthnResource = permissionElement.getAttribute("is-unauthn-resource").isEmpty() ? this.parentAction.isUnAuthnResource() : Boolean.parseBoolean(permissionElement
				.getAttribute("is-unauthn-resource"));
		// The permission reads request-has-usercontext, while the action reads has-usercontext.
		this.hasUserContext = permissionElement.getAttribute("request-has-usercontext").isEmpty() ? this.parentAction.hasUserContext() : Boolean.parseBoolean(permissionElement
				.getAttribute("request-has-usercontext"));
		this.isAPIAuthenticatedResource = permissionElement.getAttribute("is-api-authenticated-resource").isEmpty() ? this.parentAction.isAPIAuthenticatedResource() : Boolean.parseBoolean(permissionElement
				.getAttribute("is-api-authenticated-resource"));
		setOperationParamDetails(permissionElement);
	}

	/**
	 * Constructor for a permission covering every operation of the parent action; all attributes are taken from the parent.
	 * 
	 * @param parentAction Holds the parent action.
	 */
	AbstractPermission(Action parentAction)
	{
		// The ALL_PERMISSION name makes validate return true for every request.
		this.parentAction = parentAction;
		this.permissionName = "ALL_PERMISSION";
		this.reAuthn = this.parentAction.isReAuthn();
		this.reAuthnBypassNotEnrolled = this.parentAction.isReAuthnBypassNotEnrolled();
		this.idsURLId = null;
		this.isUnAuthnResource = this.parentAction.isUnAuthnResource();
		this.hasUserContext = this.parentAction.hasUserContext();
		this.isAPIAuthenticatedResource = this.parentAction.isAPIAuthenticatedResource();
		this.operationParams = new ArrayList<OperationParam>();
	}

	/**
	 * To get the parent action which has permission.
	 * @return Action Holds the parent action . *
	 */
	@Override
	public Action getParentAction()
	{
		return parentAction;
	}

	/**
	 * To validate whether the permission is success or not
	 * 
	 * @param request Holds HttpServletRequest object *@return validate Holds the status of the validation
	 * 
	 */
	@Override
	public boolean validate(HttpServletRequest request)
	{
		// Unlike the action, every operation param is checked, and the loop stops at the first
		// failure. EMPTY_PARAM entries count as passing. No operation params passes whatever the
		// request holds. Operation params with an empty request fails.
		boolean isValidated = false;
		if(!getPermissionName().equals("ALL_PERMISSION"))
		{
			if((!getOperationParams().isEmpty()) && (!request.getParameterMap().isEmpty()))
			{
				for(int i = 0; i < getOperationParams().size(); i++)
				{
					String operationParamName = getOperationParams().get(i).getParamName();
					if(!operationParamName.equals("EMPTY_PARAM"))
					{
						isValidated = getOperationParams().get(i).validate(request);
						if(!isValidated)
						{
							break;
						}
					}
					else
					{
						isValidated = true;
					}
				}
			}
			else if((getOperationParams().isEmpty()) && (!request.getParameterMap().isEmpty()))
			{
				// The action returns false in this case; a permission returns true.
				isValidated = true;
			}
			else if((!getOperationParams().isEmpty()) && (request.getParameterMap().isEmpty()))
			{
				isValidated = false;
			}
			else if((getOperationParams().isEmpty()) && (request.getParameterMap().isEmpty()))
			{
				isValidated = true;
			}
		}
		else
		{
			isValidated = true;
		}
		return isValidated;
	}

	/**
	 * To get the permission name
	 * @return permissionName
	 * 
	 */
	@Override
	public String getPermissionName()
	{
		return permissionName;
	}

	/**
	 * To get the operation details if it has any. .
	 * @return List of Operation param
	 * 
	 */
	protected List<OperationParam> getOperationParams()
	{
		return operationParams;
	}

	/**
	 * To get the end points id which has this permission
	 * * @return idsURLId
	 */
	@Override
	public String getIdsURLId()
	{
		return idsURLId;
	}

	/**
	 * To get the bypass re-authn feature is enabled or not
	 * 
	 * @return reAuthnBypassNotEnrolled
	 * 
	 */
	@Override
	public Boolean isReAuthnBypassNotEnrolled()
	{
		return reAuthnBypassNotEnrolled;
	}

	/**
	 * To get the re-authn feature is enabled or not
	 * * @return reAuthn
	 */
	@Override
	public Boolean isReAuthn()
	{
		return reAuthn;
	}

	/**
	 * To get the unAuthentication resource or not.
	 * * @return isUnAuthnResource
	 */
	@Override
	public Boolean isUnAuthnResource()
	{
		return isUnAuthnResource;
	}

	/**
	 * To get the user has user context or not.
	 * 
	 * @return hasUserContext
	 * 
	 */
	@Override
	public Boolean hasUserContext()
	{
		return hasUserContext;
	}

	/**
	 * To check whether it is an api authenticated resource or not
	 * 
	 * @return isAPIAuthenticatedResource
	 * 
	 */
	@Override
	public Boolean isAPIAuthenticatedResource()
	{
		return isAPIAuthenticatedResource;
	}

	/**
	 * To set the operation details if it has any. .
	 * 
	 * @param permissionElement Holds IDS permission element from the XML.
	 * 
	 */
	private void setOperationParamDetails(Element permissionElement)
	{
		// After this call operationParams is never null.
		Element operationParamElement = null;
		if(permissionElement.getFirstChild() != null)
		{
			// The first operation-param child element is taken. Its param children become the list.
			operationParamElement = ResourceXMLParser.getChildNodesByTagName(permissionElement, ResourceXMLParser.URIResources.OPERATION_PARAM.getValue()).stream().findFirst().orElse(null);
			List<Element> paramList = ResourceXMLParser.getChildNodesByTagName(operationParamElement, ResourceXMLParser.URIResources.PARAM.getValue());
			if(paramList.isEmpty())
			{
				operationParams = new ArrayList<OperationParam>();
			}

			if(paramList.size() > 0)
			{
				operationParams = new ArrayList<OperationParam>();
				for(int i = 0; i < paramList.size(); i++)
				{
					Element paramElement = paramList.get(i);

					// Tests the operation-param element, not paramElement, so the result is the
					// same on every pass.
					if(operationParamElement.getNodeType() == Node.ELEMENT_NODE)
					{
						if(paramElement != null)
						{
							IDSAgentUtils.validateOperationParamXML(operationParamElement, paramElement);
							OperationParam operationParam = new OperationParam(paramElement);
							operationParams.add(operationParam);
						}
						else
						{
							IDSAgentUtils.validateOperationParamXML(operationParamElement, null);
							OperationParam operationParam = new OperationParam();
							operationParams.add(operationParam);
						}
					}
				}
			}
		}
		else
		{
			operationParams = new ArrayList<OperationParam>();
		}

	}
}
