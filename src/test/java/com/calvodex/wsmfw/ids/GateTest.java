/*
 * Drives requests through WebApp, which sends each one through IDSFilter, the login filter and
 * then the product or authn servlet, all in one shared session that carries the cookies set so
 * far. The tests check that a protected operation is refused with a 403 "mfa_required" answer
 * until an MFA step for that resource is completed. They also check that a completed step passes
 * one request, that a trust cookie passes its resource until its token row expires, and that the
 * not-enrolled and MFA-off settings let requests through. Each test gets a fresh WebApp, so tokens
 * and cookies never carry over between tests.
 */
package com.calvodex.wsmfw.ids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvodex.wsmfw.ids.authn.base.common.handlers.SettingsHandler;
import com.calvodex.wsmfw.ids.core.client.resource.IDSFilterResources;
import com.calvodex.wsmfw.ids.core.client.resource.entities.ResourceInfo;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The gate in front of sensitive resources: IDSFilter and ProductEndpoint.verifyAccess.
 */
public class GateTest
{
	private WebApp app;

	@Before
	public void setUp() throws Exception
	{
		// The constructor drops every database object and reruns the schema and stub scripts, so
		// each test starts from the same sample users, rules and factors.
		app = new WebApp();
	}

	@Test
	public void signedInUserPassesOnceAfterMFA() throws Exception
	{
		app.login("admin");
		app.call("GET", "/api/users", "operation", "list");
		assertEquals("a resource without re-authn passes", 200, app.response.getStatus());
		// The denial names the resource but has no txn_id, so the client must open its own preauth
		// for that resource, as WebApp.mfaFor does.
		JSONObject denied = app.call("GET", "/api/users", "operation", "modify");
		assertEquals(403, app.response.getStatus());
		assertEquals("mfa_required", denied.getString("status"));
		assertEquals("users.modify", denied.getString("resource"));
		assertFalse(denied.has("txn_id"));

		// mfaFor opens a SensitiveResources preauth for the named resource and answers it with the
		// current TOTP code, which leaves a token for that resource in the session.
		assertEquals("success", app.mfaFor("users.modify").getString("authn_result"));
		app.call("GET", "/api/users", "operation", "modify");
		assertEquals(200, app.response.getStatus());
		// The first modify call above used up the token, so this identical call is refused again.
		assertEquals("mfa_required", app.call("GET", "/api/users", "operation", "modify").getString("status"));
	}

	@Test
	public void tokenServesOneRequestPerResource() throws Exception
	{
		app.login("admin");
		// Two tokens are held side by side, one per resource, and each is consumed only by a
		// request for its own resource.
		app.mfaFor("users.modify");
		app.mfaFor("users.delete");
		app.call("GET", "/api/users", "operation", "modify");
		assertEquals(200, app.response.getStatus());
		app.call("GET", "/api/users", "operation", "modify");
		assertEquals(403, app.response.getStatus());
		app.call("GET", "/api/users", "operation", "delete");
		assertEquals("using one resource leaves the other", 200, app.response.getStatus());
	}

	@Test
	public void trustCookiePassesItsResourceWhileItLasts() throws Exception
	{
		app.login("admin");
		// With trust_browser set, authenticate answers with exactly one cookie, whose lifetime of
		// 86400 s is 24 hours.
		app.mfaFor("users.modify", "trust_browser", "true");
		assertEquals(1, app.cookies.length);
		assertTrue(app.cookies[0].getName().startsWith("ids_mfatrust_sensitiveresource_"));
		assertEquals(86400, app.cookies[0].getMaxAge());
		// Unlike a plain token, the trust cookie is not used up, so repeated calls for the same
		// resource keep passing.
		for (int i = 0; i < 2; i++)
		{
			app.call("GET", "/api/users", "operation", "modify");
			assertEquals(200, app.response.getStatus());
		}
		app.call("GET", "/api/users", "operation", "delete");
		assertEquals("the cookie trusts only the resource it was made for", 403, app.response.getStatus());

		// Expiring every token row makes the cookie's token invalid; the refused request also
		// deletes the expired row, which is why the count drops to 0.
		WebApp.sql("UPDATE IDSAuthnFwAuthnToken SET EXPIRY_TIME = 0");
		app.call("GET", "/api/users", "operation", "modify");
		assertEquals(403, app.response.getStatus());
		assertEquals(0L, WebApp.sql("SELECT COUNT(*) FROM IDSAuthnFwAuthnToken"));
	}

	@Test
	public void mfaOffOrNotEnrolledWithBypassPasses() throws Exception
	{
		// guest has no enrolled factor, so under the sample rule the protected call is refused
		// until rule 2's not-enrolled action is changed.
		app.login("guest");
		app.call("GET", "/api/users", "operation", "modify");
		assertEquals(403, app.response.getStatus());
		SettingsHandler.updateProductEndpointSensitiveResourcesSettings(2L, new JSONObject().put("action_not_enrolled", 2));
		app.call("GET", "/api/users", "operation", "modify");
		assertEquals(200, app.response.getStatus());

		// admin is enrolled, so only switching MFA off for rule 2 lets the protected call through
		// without a step.
		app.login("admin");
		SettingsHandler.updateProductEndpointSensitiveResourcesSettings(2L, new JSONObject().put("is_mfa_enabled", false));
		app.call("GET", "/api/users", "operation", "modify");
		assertEquals(200, app.response.getStatus());
	}

	@Test
	public void requestIdentifiedResourceGetsAOneTimeAuthnToken() throws Exception
	{
		// There is no login here: the resource is identified by the user_name parameter, and the
		// denial carries its own txn_id plus a callback_url built from the mock request's URL.
		JSONObject denied = app.call("GET", "/api/password/reset", "user_name", "admin");
		assertEquals("mfa_required", denied.getString("status"));
		assertEquals("http://localhost/api/password/reset", denied.getString("callback_url"));
		String token = app.call("POST", "/ids/authn/authenticate", "txn_id", denied.getString("txn_id"), "totp", WebApp.totp(0)).getString("ids_authn_token");

		// The one-time token goes back as a request parameter; it passes once, then the same token
		// and a wrong token both yield "Failure", and an unknown user fails before any MFA step.
		app.call("GET", "/api/password/reset", "user_name", "admin", "ids_authn_token", token);
		assertEquals(200, app.response.getStatus());
		assertEquals("Failure", app.call("GET", "/api/password/reset", "user_name", "admin", "ids_authn_token", token).getString("status"));
		assertEquals("Failure", app.call("GET", "/api/password/reset", "user_name", "admin", "ids_authn_token", "wrong").getString("status"));
		assertEquals("ads.common.error.user_not_found", app.call("GET", "/api/password/reset", "user_name", "nobody").getString("status_msg"));
	}

	/**
	 * Takes name/value pairs, so the array length must be even, and returns the resolved resource
	 * as "action.permission".
	 */
	private static String resourceOf(String... parameters)
	{
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/x");
		for (int i = 0; i < parameters.length; i += 2)
		{
			request.addParameter(parameters[i], parameters[i + 1]);
		}
		IDSFilterResources.setCurrentResourceInfo(request);
		ResourceInfo resourceInfo = IDSFilterResources.getCurrentResourceInfo();
		return resourceInfo.getParentAction().getActionName() + "." + resourceInfo.getPermission().getPermissionName();
	}

	@Test
	public void resourceXMLIsReadWithoutIndentationOrWithComments() throws Exception
	{
		// The XML has no whitespace between its elements and has a comment inside operation-param,
		// so the loader must skip comment nodes. With kind=a, operation=modify resolves to
		// permission p and any other operation to ALL_PERMISSION. Action b has no params, and
		// kind=b resolves to b with ALL_PERMISSION.
		IDSFilterResources.load(new ByteArrayInputStream(("<ids-resources><urls id=\"u\"><url path=\"/x\"/></urls>"
				+ "<action name=\"a\" ids-urls-id=\"u\"><operation-param><!-- kind a --> <param name=\"kind\" value=\"a\"/></operation-param>"
				+ "<permission name=\"p\"><operation-param><param name=\"operation\" value=\"modify\"/></operation-param></permission></action>"
				+ "<action name=\"b\" ids-urls-id=\"u\"><operation-param/></action></ids-resources>").getBytes(StandardCharsets.UTF_8)));
		assertEquals("a.p", resourceOf("kind", "a", "operation", "modify"));
		assertEquals("a.ALL_PERMISSION", resourceOf("kind", "a", "operation", "delete"));
		assertEquals("b.ALL_PERMISSION", resourceOf("kind", "b"));
	}
}
