package com.calvodex.wsmfw.ids.authn.base.common.endpoints;

import com.calvodex.wsmfw.ids.authn.base.common.mfa.MFAController;
import com.calvodex.wsmfw.ids.authn.base.common.sessionmgmt.state.State;
import com.calvodex.wsmfw.ids.authn.base.common.sessionmgmt.state.StateManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The authn endpoints: POST preauth starts an MFA transaction, GET or POST authenticate takes it
 * on, step by step, with its txn_id.
 */
public class AuthnServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		if (!"/authenticate".equals(request.getPathInfo()))
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		try
		{
			JSONObject responseJSON = new JSONObject();
			State transaction = StateManager.getState(request.getParameter("txn_id"));
			if (transaction == null)
			{
				responseJSON.put("status", "failure");
				responseJSON.put("status_msg", "ads.common.error.invalid_request");
			}
			else
			{
				JSONObject transactionData = transaction.getData();
				request.setAttribute("USER_ID", transaction.getUserId());
				request.setAttribute("MFA_TXN_DATA", transactionData);
				responseJSON = MFAController.authenticate(request, response);
				// A result ends the transaction; any other step keeps its changed data for the next.
				if (responseJSON.has("authn_result"))
				{
					transaction.destroy();
				}
				else
				{
					transaction.update(transactionData);
				}
			}
			// A forward to the post-authn callback has answered already.
			if (!response.isCommitted())
			{
				write(response, responseJSON);
			}
		}
		catch (Exception ex)
		{
			throw new ServletException(ex);
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		if ("/preauth".equals(request.getPathInfo()))
		{
			write(response, ProductEndpoint.preAuth(request));
		}
		else
		{
			doGet(request, response);
		}
	}

	private static void write(HttpServletResponse response, JSONObject responseJSON) throws IOException
	{
		response.setContentType("application/json");
		response.getWriter().write(responseJSON.toString());
	}
}
