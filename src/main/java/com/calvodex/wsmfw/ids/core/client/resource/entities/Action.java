package com.calvodex.wsmfw.ids.core.client.resource.entities;

import javax.servlet.http.HttpServletRequest;

/**
 * The interface which represents the action element in the IDS XML.
 */
public interface Action
{

    /**
     * AbstractAction fills these from the action element's attributes; absent booleans are false.
     */
    String getIdsURLSId();

    String getIdsURLId();
    
    String getActionName();

    Boolean isReAuthnBypassNotEnrolled();
    
    Boolean isReAuthn();
    
    Boolean isUnAuthnResource();
    
    Boolean hasUserContext();
    
    Boolean isAPIAuthenticatedResource();
    
    /**
     * Decides whether the request's parameters satisfy this action's operation params.
     */
    boolean validate(HttpServletRequest request);
   
}
