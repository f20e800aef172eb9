/*
 * Stand-in for the product's two-factor settings (see README): a user's row of the stand-in table
 * ADSTwoFactorAuthUser (MODE_NAME, SECRET_KEY).
 */
package com.calvodex.ads.fw.authentication.twofactor;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.db.util.DBUtil;

import java.sql.SQLException;

import org.json.JSONObject;

public class ADSTwoFactorHandler
{
	/**
	 * The user's row as JSON, {} when there is none.
	 */
	public static JSONObject getTwoFactorAuthUserDetails(String loginName, String domainName) throws SQLException
	{
		Criteria criteria = new Criteria(Column.getColumn("ADSTwoFactorAuthUser", "LOGIN_NAME"), loginName, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("ADSTwoFactorAuthUser", "DOMAIN_NAME"), domainName, 0));
		JSONObject userDetails = DBUtil.getRowAsJSON(DBUtil.getRowFromTable("ADSTwoFactorAuthUser", criteria));
		return userDetails != null ? userDetails : new JSONObject();
	}
}
