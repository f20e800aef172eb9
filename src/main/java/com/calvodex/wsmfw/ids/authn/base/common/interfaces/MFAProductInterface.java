/*
 * Declares three product hooks: a callback after an authentication attempt ends, access-rule query
 * criteria for a user and login module, and user details for a request as JSON.
 */
package com.calvodex.wsmfw.ids.authn.base.common.interfaces;

import com.adventnet.ds.query.Criteria;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * 
 * Interface for Product-specific methods
 *
 */
public interface MFAProductInterface 
{
	
	public void onAuthnAttemptCompletion(JSONObject options);
	
	public Criteria getAccessRuleSpaceCriteria(Long user_id, String login_module_name, String login_module_endpoint_name, HttpServletRequest httpServletRequest);
	
	public JSONObject getUserDetailsForRequest(HttpServletRequest httpServletRequest, String user_details_req_key, String closed_sub_request_id);

}
