package com.calvodex.wsmfw.ids.authn.base.common.mfa.factors.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.wsmfw.ids.authn.base.common.mfa.factors.base.Authenticator;
import com.calvodex.wsmfw.ids.authn.base.common.utils.OTPUtil;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Verifies a time-based one-time password against the secret of the user's two-factor settings.
 */
public class TOTPAuthenticator extends Authenticator
{
	public TOTPAuthenticator(Long userId, Long authnFactorConfigId)
	{
		super(userId, authnFactorConfigId);
	}

	/**
	 * Without a totp parameter, answers the prompt. The user's domain is the request attribute
	 * USER_DOMAIN_NAME that MFAController sets from the transaction.
	 */
	@Override
	public JSONObject authenticate(HttpServletRequest request) throws Exception
	{
		JSONObject responseJSON = new JSONObject();
		String totp = request.getParameter("totp");
		if (totp == null)
		{
			responseJSON.put("status", "success");
			responseJSON.put("totp_length", OTPUtil.DEFAULT_TOTP_LENGTH);
			return responseJSON;
		}
		String loginName = (String) DBUtil.getColumnValue("AaaLogin", "NAME", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0));
		JSONObject tfaUserDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, (String) request.getAttribute("USER_DOMAIN_NAME"));
		if (OTPUtil.checkTOTPValidity(totp, tfaUserDetails.optString("SECRET_KEY")).getBoolean("STATUS"))
		{
			throw new Exception("VERIFICATION_SUCCESS");
		}
		responseJSON.put("status", "failure");
		responseJSON.put("status_msg", "ids.authn.mfa.totp.invalid_code");
		return responseJSON;
	}
}
