package com.calvodex.wsmfw.ids.authn.base.common.utils;

/**
 * Time units of the access rule settings and the authn properties. Unit types: 1 seconds,
 * 2 minutes, 3 hours, 4 days.
 */
public class AuthnCommonUtil
{
	private static final long[] UNIT_MILLISECONDS = { 1000L, 60 * 1000L, 60 * 60 * 1000L, 24 * 60 * 60 * 1000L };
	private static final String[] UNIT_I18N_KEYS = { "ids.authn.time_unit.seconds", "ids.authn.time_unit.minutes", "ids.authn.time_unit.hours", "ids.authn.time_unit.days" };

	public static Long constructMilliSeconds(int period, int unitType)
	{
		return period * UNIT_MILLISECONDS[unitType - 1];
	}

	/**
	 * The i18n key of the unit's name.
	 */
	public static String constructTimeUnitType(int unitType)
	{
		return UNIT_I18N_KEYS[unitType - 1];
	}

	/**
	 * The system property, or null.
	 */
	public static String getAuthnPropertyValue(String key)
	{
		return System.getProperty(key);
	}
}
