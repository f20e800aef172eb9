package com.calvodex.wsmfw.ids.authn.base.common.mfa;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.ids.authn.base.common.interfaces.MFAProductInterface;

import org.json.JSONObject;

/**
 * MFA helpers shared by the endpoints and the controller.
 */
public class MFAUtil
{
	/**
	 * Hands the audit record of an authentication attempt to the product.
	 */
	public static void auditAttempt(JSONObject auditData) throws Exception
	{
		((MFAProductInterface) ObjectFactory.getInstance().getMFAProductInterfaceImpl()).onAuthnAttemptCompletion(auditData);
	}
}
