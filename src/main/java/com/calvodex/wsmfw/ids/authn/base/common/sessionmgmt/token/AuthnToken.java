/*
 * Loads one authentication token row by endpoint module and token type, narrowed by AAA session
 * and token string when those are given, and keeps its columns in fields. Resource grants are
 * staged in memory by addResource and written only by update, together with the token's expiry, in
 * one persistence update. checkResourceValidity and destroy(String) work on resource rows
 * directly, while destroy deletes the token row and resets the fields to -1.
 */
package com.calvodex.wsmfw.ids.authn.base.common.sessionmgmt.token;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.HashMap;
import java.util.NoSuchElementException;

public class AuthnToken
{
	private long							id;
	private String							uniqueToken;
	private long							tokenType;
	private long							endpointModuleId;
	private long							userEnrollmentId;
	private long							expiryTime;
	/**
	 * Resource name to expiry time in milliseconds; a repeated name keeps the last expiry, and the
	 * map is emptied only after update persists it.
	 */
	private HashMap<String, Long>			resourcesToBeAdded	= new HashMap<String, Long>();

	/**
	 * Passing null for the session id or the token string skips that filter; if no row matches,
	 * NoSuchElementException is thrown, so a constructed object always holds a found row.
	 */
	public AuthnToken(String token, Long aaaSessionId, Long endpointModuleId, Long tokenType) throws Exception
	{
		Criteria tokenCrit = new Criteria(Column.getColumn("IDSAuthnFwAuthnToken", "ENDPOINT_MODULE_ID"), endpointModuleId, 0);
		tokenCrit = tokenCrit.and(new Criteria(Column.getColumn("IDSAuthnFwAuthnToken", "TOKEN_TYPE"), tokenType, 0));
		if(aaaSessionId != null)
		{
			tokenCrit = tokenCrit.and(new Criteria(Column.getColumn("IDSAuthnFwAuthnToken", "AAA_SESSION_ID"), aaaSessionId, 0));
		}
		if(token != null)
		{
			tokenCrit = tokenCrit.and(new Criteria(Column.getColumn("IDSAuthnFwAuthnToken", "UNIQUE_TOKEN"), token, 0));
		}
		Row tokenRow = DBUtil.getRowFromTable("IDSAuthnFwAuthnToken", tokenCrit);
		if(tokenRow != null)
		{
			this.userEnrollmentId = (Long) tokenRow.get("USER_ENROLLMENT_ID");
			this.uniqueToken = (String) tokenRow.get("UNIQUE_TOKEN");
			this.id = (Long) tokenRow.get("AUTHN_TOKEN_ID");
			this.expiryTime = (Long) tokenRow.get("EXPIRY_TIME");
			this.tokenType = (Long) tokenRow.get("TOKEN_TYPE");
			// A null column is mapped to -1 because casting it straight into the primitive field
			// would throw on unboxing.
			this.endpointModuleId = tokenRow.get("ENDPOINT_MODULE_ID") != null ? (Long) tokenRow.get("ENDPOINT_MODULE_ID") : -1;
			if(tokenRow.get("AAA_SESSION_ID") != null)
			{
				// The token is only valid while its AAA session is still active
				Criteria sessionCrit = new Criteria(Column.getColumn("AaaAccSession", "SESSION_ID"), tokenRow.get("AAA_SESSION_ID"),
						0);
				String sessionStatus = (String) DBUtil.getColumnValue("AaaAccSession", "STATUS", sessionCrit);
				// A missing session row or a null status also fails this test, so the token row is
				// deleted before the exception is thrown.
				if(!"ACTIVE".equalsIgnoreCase(sessionStatus))
				{
					destroy();
					throw new NoSuchElementException("Invalid Authentication Token");
				}
			}

		}
		else
		{
			throw new NoSuchElementException("Invalid Authentication Token");
		}
	}

	/**
	 * Returns false when no row links this token to the resource; an expired link row is deleted
	 * by its UNIQUE_ID, so a later call also finds nothing.
	 */
	public boolean checkResourceValidity(String resourceName) throws Exception
	{
		Criteria resourceCrit = new Criteria(Column.getColumn("IDSAuthnFwAuthnTokenVsResources", "AUTHN_TOKEN_ID"), id, 0);
		resourceCrit = resourceCrit.and(new Criteria(Column.getColumn("IDSAuthnFwAuthnTokenVsResources", "RESOURCE_NAME"), resourceName, 0));

		Row resourceRow = DBUtil.getRowFromTable("IDSAuthnFwAuthnTokenVsResources", resourceCrit);
		if(resourceRow != null)
		{
			Long expiryTime = (Long) resourceRow.get("EXPIRY_TIME");
			// At exactly EXPIRY_TIME the link already counts as expired.
			if(System.currentTimeMillis() < expiryTime)
			{
				return true;
			}
			DeleteQuery resourceDeleteQuery = new DeleteQueryImpl("IDSAuthnFwAuthnTokenVsResources");
			resourceDeleteQuery.setCriteria(new Criteria(Column.getColumn("IDSAuthnFwAuthnTokenVsResources", "UNIQUE_ID"), resourceRow.get("UNIQUE_ID"), 0));
			CommonUtil.getPersistence().delete(resourceDeleteQuery);
		}
		return false;
	}

	/**
	 * Only stages the grant; nothing reaches the database until update is called.
	 */
	public void addResource(String resourceName, Long expiryTime)
	{
		resourcesToBeAdded.put(resourceName, expiryTime);
	}

	public void update() throws Exception
	{
		try
		{
			// Uses the in-memory expiry, which setExpiryTime may have moved; after destroy or
			// reset it is -1, so this check throws.
			if(isExpired())
			{
				throw new Exception("Token timed out");
			}
			Criteria crit = new Criteria(Column.getColumn("IDSAuthnFwAuthnToken", "AUTHN_TOKEN_ID"), id, 0);
			DataObject tokenDO = CommonUtil.getPersistence().get("IDSAuthnFwAuthnToken", crit);
			if(tokenDO.isEmpty())
			{
				reset();
				throw new Exception("Token data not exist.");
			}
			Row tokenRow = tokenDO.getFirstRow("IDSAuthnFwAuthnToken");
			// Writes the in-memory expiry back, so setExpiryTime followed by update extends the
			// stored token.
			tokenRow.set("EXPIRY_TIME", expiryTime);
			tokenDO.updateRow(tokenRow);
			for(String resourceName : resourcesToBeAdded.keySet())
			{
				Criteria resourceCrit = new Criteria(Column.getColumn("IDSAuthnFwAuthnTokenVsResources", "AUTHN_TOKEN_ID"), id, 0);
				resourceCrit = resourceCrit.and(new Criteria(Column.getColumn("IDSAuthnFwAuthnTokenVsResources", "RESOURCE_NAME"), resourceName, 0));

				// An existing link row has its expiry overwritten; otherwise a new row stamped
				// with the current CREATED_TIME is added.
				Row resourceRow = DBUtil.getRowFromTable("IDSAuthnFwAuthnTokenVsResources", resourceCrit);
				if(resourceRow != null)
				{
					resourceRow.set("EXPIRY_TIME", resourcesToBeAdded.get(resourceName));
					tokenDO.updateRow(resourceRow);
				}
				else
				{
					resourceRow = new Row("IDSAuthnFwAuthnTokenVsResources");
					resourceRow.set("AUTHN_TOKEN_ID", id);
					resourceRow.set("RESOURCE_NAME", resourceName);
					resourceRow.set("CREATED_TIME", System.currentTimeMillis());
					resourceRow.set("EXPIRY_TIME", resourcesToBeAdded.get(resourceName));
					tokenDO.addRow(resourceRow);
				}
			}
			// The token row and all resource rows are committed in this one call, and the staging
			// map is replaced only after it succeeds, so a failed update leaves the grants staged.
			CommonUtil.getPersistence().update(tokenDO);
			resourcesToBeAdded = new HashMap<String, Long>();
		}
		catch(Exception e)
		{
			throw e;
		}
	}

	public void destroy() throws Exception
	{
		DeleteQuery deleteQuery = new DeleteQueryImpl("IDSAuthnFwAuthnToken");
		Criteria crit = new Criteria(new Column("IDSAuthnFwAuthnToken", "AUTHN_TOKEN_ID"), id, 0);
		deleteQuery.setCriteria(crit);
		CommonUtil.getPersistence().delete(deleteQuery);
		// After the reset, a later update on this object fails the expiry check because -1 lies
		// before any current time.
		reset();
	}

	/**
	 * Removes only this token's link to one resource; the token row and its other links stay.
	 */
	public void destroy(String resourceName) throws Exception
	{
		Criteria resourceCrit = new Criteria(Column.getColumn("IDSAuthnFwAuthnTokenVsResources", "AUTHN_TOKEN_ID"), id, 0);
		resourceCrit = resourceCrit.and(new Criteria(Column.getColumn("IDSAuthnFwAuthnTokenVsResources", "RESOURCE_NAME"), resourceName, 0));
		DeleteQuery resourceDeleteQuery = new DeleteQueryImpl("IDSAuthnFwAuthnTokenVsResources");
		resourceDeleteQuery.setCriteria(resourceCrit);
		CommonUtil.getPersistence().delete(resourceDeleteQuery);
	}

	private void reset()
	{
		this.id = -1L;
		this.uniqueToken = null;
		this.tokenType = -1L;
		this.endpointModuleId = -1L;
		this.userEnrollmentId = -1L;
		this.expiryTime = -1L;
		this.resourcesToBeAdded = new HashMap<String, Long>();
	}

	public boolean isExpired()
	{
		// Equality counts as expired, matching checkResourceValidity.
		return (expiryTime <= System.currentTimeMillis());
	}

	public String getToken()
	{
		return uniqueToken;
	}

	public Long getTokenType()
	{
		return tokenType;
	}

	public Long getEndpointModuleId()
	{
		return endpointModuleId;
	}

	public Long getUserEnrollmentId()
	{
		return userEnrollmentId;
	}

	public Long getExpiryTime()
	{
		return expiryTime;
	}

	public void setExpiryTime(Long expiryTime)
	{
		this.expiryTime = expiryTime;
	}

	/**
	 * The token string is left out of this text.
	 */
	public String toString()
	{
		String data = "[";
		data += "id=" + id;
		data += "|tokenType=" + tokenType;
		data += "|endpointModuleId=" + endpointModuleId;
		data += "|userEnrollmentId=" + userEnrollmentId;
		data += "|expiryTime=" + expiryTime;
		data += "|resourcesToBeAdded=" + resourcesToBeAdded;
		data += "]";
		return data;
	}
}
