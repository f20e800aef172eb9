package com.calvodex.wsmfw.ids.authn.base.common.sessionmgmt.token;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Map;
import java.util.UUID;

/**
 * Finds and issues authn tokens. Token type 1 is the one-time token of an MFA, 2 the browser-trust
 * token.
 */
public class AuthnTokenManager
{
	/**
	 * The matching token, or null when there is none or its session is no longer active.
	 */
	public static AuthnToken getToken(String token, Long aaaSessionId, Long endpointModuleId, Long tokenType)
	{
		try
		{
			return new AuthnToken(token, aaaSessionId, endpointModuleId, tokenType);
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	public static AuthnToken createToken(Long endpointModuleId, Long tokenType, Long userEnrollmentId, Long expiryTime, Map<String, Long> resources) throws Exception
	{
		return createToken(endpointModuleId, tokenType, userEnrollmentId, expiryTime, resources, null);
	}

	/**
	 * Stores a token with a random value, and a grant for each resource until its expiry time.
	 */
	public static AuthnToken createToken(Long endpointModuleId, Long tokenType, Long userEnrollmentId, Long expiryTime, Map<String, Long> resources, Long aaaSessionId) throws Exception
	{
		String uniqueToken = UUID.randomUUID().toString();
		DataObject tokenDO = CommonUtil.getPersistence().constructDataObject();
		Row tokenRow = new Row("IDSAuthnFwAuthnToken");
		tokenRow.set("UNIQUE_TOKEN", uniqueToken);
		tokenRow.set("TOKEN_TYPE", tokenType);
		tokenRow.set("ENDPOINT_MODULE_ID", endpointModuleId);
		tokenRow.set("USER_ENROLLMENT_ID", userEnrollmentId);
		tokenRow.set("AAA_SESSION_ID", aaaSessionId);
		tokenRow.set("EXPIRY_TIME", expiryTime);
		tokenDO.addRow(tokenRow);
		for (Map.Entry<String, Long> resource : resources.entrySet())
		{
			Row resourceRow = new Row("IDSAuthnFwAuthnTokenVsResources");
			resourceRow.set("AUTHN_TOKEN_ID", tokenRow.get("AUTHN_TOKEN_ID"));
			resourceRow.set("RESOURCE_NAME", resource.getKey());
			resourceRow.set("CREATED_TIME", System.currentTimeMillis());
			resourceRow.set("EXPIRY_TIME", resource.getValue());
			tokenDO.addRow(resourceRow);
		}
		CommonUtil.getPersistence().add(tokenDO);
		return new AuthnToken(uniqueToken, aaaSessionId, endpointModuleId, tokenType);
	}
}
