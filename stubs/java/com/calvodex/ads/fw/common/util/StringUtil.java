/*
 * Stand-in for the product's framework (see README).
 */
package com.calvodex.ads.fw.common.util;

public class StringUtil
{
	public static boolean isNullOrEmpty(String value)
	{
		return value == null || value.isEmpty();
	}
}
