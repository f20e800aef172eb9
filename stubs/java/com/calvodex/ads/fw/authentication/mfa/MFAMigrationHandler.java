/*
 * Stand-in for the product's framework (see README): maps a two-factor mode to an authn factor
 * config.
 */
package com.calvodex.ads.fw.authentication.mfa;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.db.util.DBUtil;

import java.sql.SQLException;

public class MFAMigrationHandler
{
	/**
	 * The FACTOR_CONFIG_ID of the factor whose NAME is the mode name, or null.
	 */
	public static Long getAuthnFactorConfigId(String modeName) throws SQLException
	{
		return (Long) DBUtil.getColumnValue("IDSAuthnFwFactorConfig", "FACTOR_CONFIG_ID", new Criteria(Column.getColumn("IDSAuthnFwFactor", "NAME"), modeName, 0));
	}
}
