/*
 * Stand-in for the product's sign-in (see README), with no password: POST /login with user_name
 * (and domain_name, default "-") opens an AaaAccSession for that AaaLogin user and keeps its
 * credential in the HTTP session. Every other request runs with the HTTP session's credential set
 * in AuthUtil.
 */
package com.adventnet.authentication;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.product.ProductMFAImpl;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class LoginFilter implements Filter
{
	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException
	{
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		if("POST".equals(request.getMethod()) && "/login".equals(request.getRequestURI().substring(request.getContextPath().length())))
		{
			login(request, (HttpServletResponse) servletResponse);
			return;
		}
		HttpSession session = request.getSession(false);
		AuthUtil.setUserCredential(session != null ? (Credential) session.getAttribute(Credential.class.getName()) : null);
		try
		{
			chain.doFilter(servletRequest, servletResponse);
		}
		finally
		{
			AuthUtil.setUserCredential(null);
		}
	}

	private void login(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		JSONObject responseJSON = new JSONObject();
		try
		{
			JSONObject userDetails = new ProductMFAImpl().getUserDetailsForRequest(request, null, null);
			if(userDetails == null)
			{
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				responseJSON.put("status", "failure");
			}
			else
			{
				Row sessionRow = new Row("AaaAccSession");
				sessionRow.set("USER_ID", userDetails.getLong("user_id"));
				sessionRow.set("STATUS", "ACTIVE");
				DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
				dataObject.addRow(sessionRow);
				CommonUtil.getPersistence().add(dataObject);
				Long sessionId = (Long) ((UniqueValueHolder) sessionRow.get("SESSION_ID")).getValue();
				request.getSession(true).setAttribute(Credential.class.getName(), new Credential(userDetails.getLong("user_id"), userDetails.getString("login_name"), userDetails.getString("domain_name"), sessionId));
				responseJSON.put("status", "success");
				responseJSON.put("user_id", userDetails.getLong("user_id"));
			}
		}
		catch(Exception e)
		{
			throw new ServletException(e);
		}
		response.setContentType("application/json");
		response.getWriter().write(responseJSON.toString());
	}
}
