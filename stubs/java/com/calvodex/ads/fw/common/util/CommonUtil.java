/*
 * Stand-in for the product's framework (see README): hands out the persistence stand-in.
 */
package com.calvodex.ads.fw.common.util;

import com.adventnet.persistence.Persistence;

import java.sql.SQLException;

public class CommonUtil
{
	public static Persistence getPersistence() throws SQLException
	{
		return Persistence.getInstance();
	}
}
