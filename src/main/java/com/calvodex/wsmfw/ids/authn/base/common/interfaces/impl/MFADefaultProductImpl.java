/*
 * Gives fallback behaviour for the product hooks: a finished attempt is only logged, no
 * access-rule criteria are given, and user details come back as an empty JSON object.
 */
package com.calvodex.wsmfw.ids.authn.base.common.interfaces.impl;

import com.adventnet.ds.query.Criteria;
import com.calvodex.wsmfw.ids.authn.base.common.interfaces.MFAProductInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * 
 * Default implementation of MFAProductInterface
 *
 */
public class MFADefaultProductImpl implements MFAProductInterface 
{
	private static final Logger LOGGER = Logger.getLogger(MFADefaultProductImpl.class.getName());

	@Override
	public void onAuthnAttemptCompletion(JSONObject options) {
		// The options object fills the {0} placeholder at INFO level, so it is written only when
		// that level is enabled.
		LOGGER.log(Level.INFO,"Audit Data:: {0}", options);
	}

	@Override
	public Criteria getAccessRuleSpaceCriteria(Long user_id,String login_module_name,String login_module_endpoint_name, HttpServletRequest httpServletRequest) {
		// Yields null rather than an empty criteria, whatever user or module is passed.
		return null;
	}

	@Override
	public JSONObject getUserDetailsForRequest(HttpServletRequest httpServletRequest, String user_details_req_key, String closed_sub_request_id) {
		// A new empty object on each call; none of the arguments are read.
		JSONObject userDetails = new JSONObject();
		return userDetails;
	}

}
