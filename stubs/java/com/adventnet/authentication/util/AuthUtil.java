/*
 * Stand-in for the product's sign-in (see README): the credential of the current request's thread.
 */
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;

public class AuthUtil
{
	private static final ThreadLocal<Credential> USER_CREDENTIAL = new ThreadLocal<Credential>();

	public static Credential getUserCredential()
	{
		return USER_CREDENTIAL.get();
	}

	public static void setUserCredential(Credential credential)
	{
		USER_CREDENTIAL.set(credential);
	}
}
