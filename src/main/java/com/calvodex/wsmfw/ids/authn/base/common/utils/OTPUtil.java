/*
 * Computes time-based one-time passwords from a Base32 secret and compares a submitted code with
 * the codes for the current time step and neighbouring steps on each side. checkTOTPValidity
 * drives the search, and getTOTP derives each candidate by HMAC over the step counter, then
 * truncates it to the requested digit count.
 */
package com.calvodex.wsmfw.ids.authn.base.common.utils;

import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.json.JSONObject;

/**
 * Utility class for TOTP Validation
 */
public class OTPUtil
{
	/**
	 * Indexed by code length, so lengths 0 through 8 are supported; a longer length makes the
	 * lookup fail.
	 */
	public static final Long[]	TENS_POWER				= { 1l, 10l, 100l, 1000l, 10000l, 100000l, 1000000l, 10000000l, 100000000l };
	private static final String	HMAC_PREFIX				= "Hmac";
	private static final String	SECRET_KEY_SPEC_ALGORITHM_RAW	= "RAW";
	private static final String	HASH_ALGORITHM_SHA1		= "SHA1";
	public static final int		DEFAULT_TOTP_LENGTH		= 6;
	public static final int		DEFAULT_TIME_STEP		= 30;
	public static final int		DEFAULT_CLOCK_DRIFT_FACTOR	= 2;

	public static JSONObject checkTOTPValidity(String inputTotp, String secretKey) throws Exception
	{
		return checkTOTPValidity(inputTotp, secretKey, DEFAULT_TOTP_LENGTH, HASH_ALGORITHM_SHA1, DEFAULT_TIME_STEP, DEFAULT_CLOCK_DRIFT_FACTOR);
	}

	/**
	 * With the defaults, 30-second steps and a drift of 2, five steps are tried, covering about 60
	 * seconds either side of now; the first match wins.
	 */
	public static JSONObject checkTOTPValidity(String inputTotp, String secretKey, int totpLength, String hmacHashFunction, int timeStep, int clockDriftFactor) throws Exception
	{
		Long currentTime = System.currentTimeMillis();
		JSONObject result = new JSONObject();
		result.put("STATUS", false);

		// Accept codes from neighbouring time steps to tolerate clock drift
		for(int i = -clockDriftFactor; i <= clockDriftFactor; i++)
		{
			// For example, at 95,000 ms this is 95 / 30 = 3 by integer division.
			long timeUnit = currentTime / 1000 / timeStep;
			if(inputTotp.equals(getTOTP(secretKey, timeUnit + i, totpLength, hmacHashFunction)))
			{
				result.put("STATUS", true);
				// The clock is read again and shifted by the matched offset, so i = -1 gives
				// thirty seconds earlier.
				result.put("VERIFIED_TIMESTAMP", System.currentTimeMillis() + (timeStep * i * 1000));
				return result;
			}
		}
		return result;
	}

	private static String getTOTP(String secretKey, long currentTimeUnit, int totpLength, String hmacHashFunction) throws Exception
	{
		byte[] secretKeyBytes = new Base32().decode(secretKey);
		// The step counter is written as eight big-endian bytes, ByteBuffer's default order.
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.putLong(currentTimeUnit);
		byte[] timeBytes = buffer.array();

		Mac hmac = Mac.getInstance(HMAC_PREFIX + hmacHashFunction);
		SecretKeySpec macKey = new SecretKeySpec(secretKeyBytes, SECRET_KEY_SPEC_ALGORITHM_RAW);
		hmac.init(macKey);
		byte[] hash = hmac.doFinal(timeBytes);

		// Dynamic truncation of the HMAC result
		int offset = hash[hash.length - 1] & 0xf;
		// Masking with 0x7f clears the sign bit, so the four bytes form a non-negative 31-bit
		// number.
		long truncatedHash = hash[offset] & 0x7f;
		for(int i = 1; i < 4; i++)
		{
			truncatedHash <<= 8;
			truncatedHash |= hash[offset + i] & 0xff;
		}
		// For example, 1234567 with length 6 gives 234567, and 42 is padded to 000042.
		String otp = String.valueOf(truncatedHash % TENS_POWER[totpLength]);
		while(otp.length() < totpLength)
		{
			otp = "0" + otp;
		}
		return otp;
	}

}
