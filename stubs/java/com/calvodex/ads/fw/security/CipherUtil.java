/*
 * Stand-in for the product's framework (see README).
 */
package com.calvodex.ads.fw.security;

import org.apache.commons.codec.digest.DigestUtils;

public class CipherUtil
{
	/**
	 * The SHA-256 of the text's UTF-8 bytes, in hex.
	 */
	public static String getSHA256Hash(String text)
	{
		return DigestUtils.sha256Hex(text);
	}
}
