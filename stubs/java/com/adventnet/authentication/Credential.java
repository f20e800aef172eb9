/*
 * Stand-in for the product's sign-in (see README): the signed-in user of a request.
 */
package com.adventnet.authentication;

public class Credential
{
	private final Long userId;
	private final String loginName;
	private final String domainName;
	private final Long sessionId;

	public Credential(Long userId, String loginName, String domainName, Long sessionId)
	{
		this.userId = userId;
		this.loginName = loginName;
		this.domainName = domainName;
		this.sessionId = sessionId;
	}

	public Long getUserId()
	{
		return userId;
	}

	public String getLoginName()
	{
		return loginName;
	}

	public String getDomainName()
	{
		return domainName;
	}

	public Long getSessionId()
	{
		return sessionId;
	}
}
