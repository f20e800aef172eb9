/*
 * Stand-in for the product's pages (see README): its resources answer a small JSON, and the
 * post-authentication callback answers the request attribute POST_AUTHN_DATA.
 */
package com.calvodex.ads.product;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ProductServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		Object postAuthnData = request.getAttribute("POST_AUTHN_DATA");
		JSONObject responseJSON = postAuthnData != null ? (JSONObject) postAuthnData : new JSONObject().put("status", "success").put("resource", request.getRequestURI());
		response.setContentType("application/json");
		response.getWriter().write(responseJSON.toString());
	}
}
