/*
 * Stand-in for the product's implementation of the MFA product interface (see README): the user
 * of a request is the AaaLogin user named by its user_name (and domain_name, default "-").
 */
package com.calvodex.ads.product;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.wsmfw.ids.authn.base.common.interfaces.impl.MFADefaultProductImpl;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ProductMFAImpl extends MFADefaultProductImpl
{
	/**
	 * {user_id, login_name, domain_name}, or null for an unknown user.
	 */
	@Override
	public JSONObject getUserDetailsForRequest(HttpServletRequest httpServletRequest, String user_details_req_key, String closed_sub_request_id)
	{
		String loginName = httpServletRequest.getParameter("user_name");
		String domainName = httpServletRequest.getParameter("domain_name") != null ? httpServletRequest.getParameter("domain_name") : "-";
		Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0));
		Row loginRow;
		try
		{
			loginRow = DBUtil.getRowFromTable("AaaLogin", criteria);
		}
		catch(SQLException e)
		{
			throw new IllegalStateException(e);
		}
		if(loginRow == null)
		{
			return null;
		}
		JSONObject userDetails = new JSONObject();
		userDetails.put("user_id", loginRow.get("USER_ID"));
		userDetails.put("login_name", loginName);
		userDetails.put("domain_name", domainName);
		return userDetails;
	}
}
