package com.calvodex.wsmfw.ids.core.client;

import com.calvodex.wsmfw.ids.authn.base.common.endpoints.ProductEndpoint;
import com.calvodex.wsmfw.ids.core.client.resource.IDSFilterResources;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The gate in front of the product's resources: resolves each request to its IDS resource and
 * lets it pass only when ProductEndpoint.verifyAccess allows it, else answers 403 with the reason.
 * The init-param ids-resources names the IDS XML on the classpath.
 */
public class IDSFilter implements Filter
{
	@Override
	public void init(FilterConfig filterConfig) throws ServletException
	{
		try (InputStream idsResources = IDSFilter.class.getClassLoader().getResourceAsStream(filterConfig.getInitParameter("ids-resources")))
		{
			IDSFilterResources.load(idsResources);
		}
		catch (Exception ex)
		{
			throw new ServletException(ex);
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		try
		{
			IDSFilterResources.setCurrentResourceInfo((HttpServletRequest) request);
			JSONObject responseJSON = new JSONObject();
			if (!ProductEndpoint.verifyAccess((HttpServletRequest) request, responseJSON))
			{
				((HttpServletResponse) response).setStatus(HttpServletResponse.SC_FORBIDDEN);
				response.setContentType("application/json");
				response.getWriter().write(responseJSON.toString());
				return;
			}
			chain.doFilter(request, response);
		}
		finally
		{
			IDSFilterResources.clearCurrentResourceInfo();
		}
	}
}
