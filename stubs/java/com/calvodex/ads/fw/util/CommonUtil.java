/*
 * Stand-in for the product's framework (see README): cookies, and through its parent the
 * persistence.
 */
package com.calvodex.ads.fw.util;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CommonUtil extends com.calvodex.ads.fw.common.util.CommonUtil
{
	/**
	 * The cookie's value, or null when the request has none of that name.
	 */
	public static String getCookie(HttpServletRequest request, String name)
	{
		for(Cookie cookie : request.getCookies() != null ? request.getCookies() : new Cookie[0])
		{
			if(cookie.getName().equals(name))
			{
				return cookie.getValue();
			}
		}
		return null;
	}

	public static void setCookie(HttpServletResponse response, String name, String value, int maxAgeSeconds, boolean isSecure, boolean isHttpOnly)
	{
		Cookie cookie = new Cookie(name, value);
		cookie.setPath("/");
		cookie.setMaxAge(maxAgeSeconds);
		cookie.setSecure(isSecure);
		cookie.setHttpOnly(isHttpOnly);
		response.addCookie(cookie);
	}

	/**
	 * The system property ids.secure.cookie, false by default.
	 */
	public static boolean isSecureCookieEnabled()
	{
		return Boolean.getBoolean("ids.secure.cookie");
	}
}
