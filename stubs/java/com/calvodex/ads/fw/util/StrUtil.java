/*
 * Stand-in for the product's framework (see README).
 */
package com.calvodex.ads.fw.util;

import com.calvodex.ads.fw.common.util.StringUtil;

public class StrUtil
{
	public static boolean isEmpty(String value)
	{
		return StringUtil.isNullOrEmpty(value);
	}
}
