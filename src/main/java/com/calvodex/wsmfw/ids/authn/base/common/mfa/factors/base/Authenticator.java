package com.calvodex.wsmfw.ids.authn.base.common.mfa.factors.base;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * An authn factor. MFAController makes each one by reflection from the factor's IMPL_CLASS, with
 * the (userId, authnFactorConfigId) constructor.
 */
public abstract class Authenticator
{
	protected final Long userId;

	public Authenticator(Long userId, Long authnFactorConfigId)
	{
		this.userId = userId;
	}

	/**
	 * Answers the factor's prompt or failure; a verified factor throws an exception with the message
	 * VERIFICATION_SUCCESS (BACKUP_CODE_VERIFICATION_SUCCESS for a backup code).
	 */
	public abstract JSONObject authenticate(HttpServletRequest request) throws Exception;
}
