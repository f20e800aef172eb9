/*
 * Checks POST /ids/authn/preauth for the Login and SensitiveResources modules: whether it returns
 * allow with a txn_id, deny with a status message, or bypass. captureAudit is shared with
 * MFATransactionTest, so both can count the audit records written during a flow.
 */
package com.calvodex.wsmfw.ids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvodex.wsmfw.ids.authn.base.common.handlers.SettingsHandler;
import com.calvodex.wsmfw.ids.authn.base.common.interfaces.impl.MFADefaultProductImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * POST /ids/authn/preauth: ProductEndpoint.preAuth.
 */
public class PreAuthTest
{
	private WebApp app;

	@Before
	public void setUp() throws Exception
	{
		app = new WebApp();
	}

	/**
	 * Collects the formatted audit records that MFADefaultProductImpl logs.
	 */
	public static List<String> captureAudit()
	{
		// The list is live: it grows as the handler receives records. The handler is added to the
		// logger named after MFADefaultProductImpl, so it catches only that class's records.
		List<String> audits = new ArrayList<>();
		Logger.getLogger(MFADefaultProductImpl.class.getName()).addHandler(new Handler()
		{
			@Override
			public void publish(LogRecord record)
			{
				// formatMessage gives only the message with its parameters filled in, with no
				// timestamp or level, so callers can match on the "Audit Data::" prefix.
				audits.add(new SimpleFormatter().formatMessage(record));
			}

			@Override
			public void flush()
			{
			}

			@Override
			public void close()
			{
			}
		});
		return audits;
	}

	@Test
	public void loginModuleAllowsAKnownUser() throws Exception
	{
		JSONObject allowed = app.call("POST", "/ids/authn/preauth", "module_name", "Login", "user_name", "admin");
		assertEquals("allow", allowed.getString("preauthn_result"));
		assertFalse(allowed.getString("txn_id").isEmpty());
		// An unknown user name is denied, while a missing user_name is treated as an invalid
		// request.
		JSONObject unknown = app.call("POST", "/ids/authn/preauth", "module_name", "Login", "user_name", "nobody");
		assertEquals("deny", unknown.getString("preauthn_result"));
		assertEquals("ads.common.error.user_not_found", unknown.getString("status_msg"));
		assertEquals("ads.common.error.invalid_request", app.call("POST", "/ids/authn/preauth", "module_name", "Login").getString("status_msg"));
	}

	@Test
	public void sensitiveResourceNeedsASignedInUserAndAValidResource() throws Exception
	{
		// Without a login there is no user to check, so the request is invalid. After login, a
		// bare "users" is still invalid, because that action has permissions and a sensitive
		// resource must name one.
		assertEquals("ads.common.error.invalid_request", app.call("POST", "/ids/authn/preauth", "module_name", "SensitiveResources", "resource", "users.modify").getString("status_msg"));
		app.login("admin");
		JSONObject allowed = app.call("POST", "/ids/authn/preauth", "module_name", "SensitiveResources", "resource", "users.modify");
		assertEquals("allow", allowed.getString("preauthn_result"));
		assertFalse(allowed.getString("txn_id").isEmpty());
		assertEquals("a bare action with permissions is no resource here", "ads.common.error.invalid_request",
				app.call("POST", "/ids/authn/preauth", "module_name", "SensitiveResources", "resource", "users").getString("status_msg"));
	}

	@Test
	public void sensitiveResourceWithAValidTokenBypasses() throws Exception
	{
		app.login("admin");
		app.mfaFor("users.modify");
		// preauth only checks the token, so it answers bypass twice and the token still serves the
		// gated request that follows.
		for (int i = 0; i < 2; i++)
		{
			assertEquals("the token is checked, not used up", "bypass",
					app.call("POST", "/ids/authn/preauth", "module_name", "SensitiveResources", "resource", "users.modify").getString("preauthn_result"));
		}
		app.call("GET", "/api/users", "operation", "modify");
		assertEquals(200, app.response.getStatus());
	}

	@Test
	public void userWithNoFactorIsAuditedOrBypassed() throws Exception
	{
		List<String> audits = captureAudit();
		// guest has no enrolled factor, so preauth denies the Login and writes one audit record
		// with the "Not Enrolled" status.
		JSONObject denied = app.call("POST", "/ids/authn/preauth", "module_name", "Login", "user_name", "guest");
		assertEquals("deny", denied.getString("preauthn_result"));
		assertEquals("ids.authn.mfa.preauth.status_msg.not_enrolled", denied.getString("status_msg"));
		assertEquals(1, audits.size());
		assertTrue(audits.get(0), audits.get(0).contains("\"status\":\"Not Enrolled\""));

		app.login("guest");
		// These changes to sample rule 2 turn the not-enrolled denial into a bypass, and switching
		// MFA off bypasses any of the rule's resources.
		SettingsHandler.updateProductEndpointSensitiveResourcesSettings(2L, new JSONObject().put("action_not_enrolled", 2));
		assertEquals("bypass", app.call("POST", "/ids/authn/preauth", "module_name", "SensitiveResources", "resource", "users.modify").getString("preauthn_result"));
		SettingsHandler.updateProductEndpointSensitiveResourcesSettings(2L, new JSONObject().put("is_mfa_enabled", false));
		assertEquals("MFA off bypasses", "bypass", app.call("POST", "/ids/authn/preauth", "module_name", "SensitiveResources", "resource", "users.delete").getString("preauthn_result"));
	}
}
