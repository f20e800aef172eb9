package com.calvodex.wsmfw.ids.core.client.resource.entities;

import com.calvodex.wsmfw.ids.core.client.resource.parser.ResourceXMLParser;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The abstract class which represents the action element in the IDS XML. 
 * This holds the attributes which represent a action in IDS XML and hold it with the class variables.
 */
public abstract class AbstractAction implements Action 
{
	private String idsURLSId;
	private String idsURLId;
	private Boolean reAuthn;
	private Boolean reAuthnBypassNotEnrolled;
	private Boolean isUnAuthnResource;
	private Boolean hasUserContext;
	private Boolean isAPIAuthenticatedResource;
	private List<OperationParam> operationParams = null;
	
	/**
     * Constructor.
     *
   	 * @param actionElement Holds IDS action element from the XML.        
     * 
     
    */
	AbstractAction(Element actionElement) 
	{	
		// DOM returns an empty string for an absent attribute, so these fields hold "" rather than
		// null when the attribute is missing.
		if(actionElement.getAttribute("ids-urls-id")!=null) {
			 idsURLSId= actionElement.getAttribute("ids-urls-id");
		}
		if(actionElement.getAttribute("ids-url-id")!=null) {
			 idsURLId= actionElement.getAttribute("ids-url-id");
		}	
		 // Absent attributes and any value other than "true" (case-insensitive) parse to false.
		 reAuthn = Boolean.parseBoolean(actionElement.getAttribute("reauthn"));
		 reAuthnBypassNotEnrolled = Boolean.parseBoolean(actionElement.getAttribute("reauthn_bypass_notenrolled"));
		 isUnAuthnResource = Boolean.parseBoolean(actionElement.getAttribute("is-unauthn-resource"));
		 hasUserContext = Boolean.parseBoolean(actionElement.getAttribute("has-usercontext"));
		 isAPIAuthenticatedResource = Boolean.parseBoolean(actionElement.getAttribute("is-api-authenticated-resource"));
		setOperationParamDetails(actionElement);
		
	}
	
	/**
     * To set the operation details if it has any. .
     *
   	 * @param actionElement Holds IDS action element from the XML.        
     * 
     
    */
	private void setOperationParamDetails(Element actionElement)
	{
		// After this call operationParams is never null; it is an empty list when there are no
		// operation-param children.
		List<Element> operationParamList=ResourceXMLParser.getChildNodesByTagName(actionElement, ResourceXMLParser.URIResources.OPERATION_PARAM.getValue());
		if(operationParamList.isEmpty())
		{
			operationParams  = new ArrayList<OperationParam>();
		}
		
		if(operationParamList.size()>0)
		{
			operationParams  = new ArrayList<OperationParam>();
			for(int i=0;i<operationParamList.size();i++)
			{
				Element operationParamElement=operationParamList.get(i);
				if(operationParamElement.getNodeType() == Node.ELEMENT_NODE)
				{			
						OperationParam operationParam;
						// Takes the first param element. Only that one param is read from each
						// operation-param element.
						Element paramElement = ResourceXMLParser.getChildNodesByTagName(operationParamElement, ResourceXMLParser.URIResources.PARAM.getValue()).stream().findFirst().orElse(null);
						if(paramElement!=null)
						{
							operationParam = new OperationParam(paramElement);				
						}
						else
						{
							operationParam = new OperationParam();
						}
						operationParams.add(operationParam);
						
				}
				
			}
		}	
	}
	/**
     * To get the operation details if it has any. .
     *
   	 * @return List of Operation param       
     * 
     
    */
	protected List<OperationParam> getOperationParams()
	{
		return operationParams;	
	}

	/**
     * To validate whether the action is success.
     * Only the first operation param decides the result.
     *
   	 * @param request Holds HttpServletRequest object        
   	 * @return validate Holds the status of the validation
     * 
     
    */
	@Override
	public boolean validate(HttpServletRequest request)
	{
		// Outcomes: params on both sides means the first operation param decides, and EMPTY_PARAM
		// passes. Only one side having params gives false. Neither side having params gives true.
		if( (!getOperationParams().isEmpty()) && (!request.getParameterMap().isEmpty()) )
		{
			for(int i  = 0; i< getOperationParams().size() ; i++)
			{
				String operationParamName = getOperationParams().get(i).getParamName();
				if(!operationParamName.equals("EMPTY_PARAM"))
				{
					return getOperationParams().get(i).validate(request);
				}
				else
				{
					return true;
				}
			}
		}
		else if (getOperationParams().isEmpty() && !request.getParameterMap().isEmpty())
		{
			return false;
		}
		else if (!getOperationParams().isEmpty() && request.getParameterMap().isEmpty())
		{
			return false;
		}
		return true;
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
     *
   	 * @return reAuthn  
     * 
     
    */   
	@Override
	public Boolean isReAuthn()
	{
		return reAuthn;
	}
	
	/**
     * To get the ids URLS Id.
     *
   	 * @return idsURLSId  
     * 
     
    */   
	@Override
    public String getIdsURLSId()
    {
        return idsURLSId;
    }
	
	/**
     * To get the ids endpoints Id.
     *
   	 * @return idsURLId  
     * 
     
    */   
    @Override
    public String getIdsURLId() 
    {
        return idsURLId;
    }
    
    /**
     * To get the unAuthentication resource or not.
     * 
     * @return isUnAuthnResource 
     * 
     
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
}
