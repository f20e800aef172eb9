package com.calvodex.wsmfw.ids.authn.base.common.mfa.factors.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.wsmfw.ids.authn.base.common.mfa.factors.base.Authenticator;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Verifies one of the user's backup codes; each code serves once.
 */
public class BackupCodeAuthenticator extends Authenticator
{
	public BackupCodeAuthenticator(Long userId, Long authnFactorConfigId)
	{
		super(userId, authnFactorConfigId);
	}

	/**
	 * Enrolled while the user has an unused code.
	 */
	public boolean isEnrolled() throws Exception
	{
		return DBUtil.getRowFromTable("IDSAuthnFwBackupCode", getUserCrit()) != null;
	}

	/**
	 * A backup_code that matches one of the user's codes uses it up.
	 */
	@Override
	public JSONObject authenticate(HttpServletRequest request) throws Exception
	{
		Criteria codeCrit = getUserCrit().and(new Criteria(Column.getColumn("IDSAuthnFwBackupCode", "CODE"), request.getParameter("backup_code"), 0));
		if (DBUtil.deleteRow("IDSAuthnFwBackupCode", codeCrit))
		{
			throw new Exception("BACKUP_CODE_VERIFICATION_SUCCESS");
		}
		JSONObject responseJSON = new JSONObject();
		responseJSON.put("status", "failure");
		responseJSON.put("status_msg", "ids.authn.mfa.backup_code.invalid_code");
		return responseJSON;
	}

	private Criteria getUserCrit()
	{
		return new Criteria(Column.getColumn("IDSAuthnFwBackupCode", "USER_ID"), userId, 0);
	}
}
