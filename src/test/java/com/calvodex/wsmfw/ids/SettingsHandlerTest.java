/*
 * Checks how SettingsHandler reads and writes sensitive-resource access rules, over the sample
 * rule 2 and rules made with AccessRuleUtil. The listing call returns each rule's settings with
 * the IDS XML's actions and permissions, marked where that rule protects them. The update call
 * validates its attributes before changing one rule's resources and authn settings. The tests also
 * check lookups of rule details by resource name, resource-name validation and factor details.
 * Each test reads the database through WebApp.sql, which returns the first column of the first
 * row.
 */
package com.calvodex.wsmfw.ids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvodex.wsmfw.ids.authn.base.common.accessrule.AccessRuleUtil;
import com.calvodex.wsmfw.ids.authn.base.common.handlers.SettingsHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * The settings calls of SettingsHandler, with the sample IDS XML loaded.
 */
public class SettingsHandlerTest
{
	@Before
	public void setUp() throws Exception
	{
		// The instance itself is not used; only its constructor's effects are needed, which are a
		// freshly seeded database and the IDS filter loaded with ids-resources.xml.
		new WebApp();
	}

	private static String resources(long ruleId) throws Exception
	{
		// Joins the rule's resource names in sorted order with commas, so one string comparison
		// checks the whole set.
		return WebApp.sql("SELECT LISTAGG(RESOURCE_NAME, ',') WITHIN GROUP (ORDER BY RESOURCE_NAME) FROM IDSFwEndpointAccessRuleVsResources WHERE ENDPOINT_ACCESS_RULE_ID = ?", ruleId).toString();
	}

	@Test
	public void settingsListEachRuleByPriorityWithItsProtectedResources() throws Exception
	{
		// The new rule is listed first and the sample rule second. Its MFA is off, and it protects
		// the users action as a whole, so only the action is marked and its permissions are not.
		Long ruleId = AccessRuleUtil.createAccessRule("IdentityServer", "SensitiveResources", AccessRuleUtilTest.rule(0, "users"));
		JSONArray settings = SettingsHandler.getProductEndpointSensitiveResourcesSettings();
		assertEquals(2, settings.length());
		assertEquals((long) ruleId, settings.getJSONObject(0).getLong("id"));
		JSONObject attributes = settings.getJSONObject(0).getJSONObject("attributes");
		assertEquals("Sensitive resources", attributes.getString("module_display_name"));
		assertFalse(attributes.getJSONObject("authnsettings").getBoolean("is_mfa_enabled"));
		JSONObject users = attributes.getJSONObject("authnsettings").getJSONObject("resources").getJSONArray("actions").getJSONObject(0);
		assertTrue(users.getBoolean("is_protected"));
		assertFalse(users.getJSONArray("permissions").getJSONObject(0).has("is_protected"));

		// The sample rule marks the users.modify permission rather than the users action, and
		// selfservice, which has no permissions in the XML, has no permissions array at all.
		JSONObject sampleRule = settings.getJSONObject(1).getJSONObject("attributes").getJSONObject("authnsettings");
		assertTrue(sampleRule.getBoolean("is_mfa_enabled"));
		JSONArray actions = sampleRule.getJSONObject("resources").getJSONArray("actions");
		assertFalse("another rule's resources are not this one's", actions.getJSONObject(0).has("is_protected"));
		assertEquals("modify", actions.getJSONObject(0).getJSONArray("permissions").getJSONObject(0).getString("permission_name"));
		assertTrue(actions.getJSONObject(0).getJSONArray("permissions").getJSONObject(0).getBoolean("is_protected"));
		assertEquals("selfservice", actions.getJSONObject(1).getString("action_name"));
		assertFalse(actions.getJSONObject(1).has("permissions"));
	}

	@Test
	public void updateChangesOneRule() throws Exception
	{
		Long ruleId = AccessRuleUtil.createAccessRule("IdentityServer", "SensitiveResources", AccessRuleUtilTest.rule(2, "selfservice"));
		// The list mixes a bare action with two of its permissions; only "users" is stored,
		// because the action covers its permissions. The new timeout and trust values are read
		// back under the upper-case AUTHN_SETTINGS keys.
		JSONObject attributes = new JSONObject().put("is_mfa_enabled", true).put("authn_token_timeout", 7).put("is_mfa_trust_allowed", false)
				.put("resources", new JSONArray().put("users.delete").put("users").put("users.modify"));
		JSONObject updated = SettingsHandler.updateProductEndpointSensitiveResourcesSettings(2L, attributes);
		assertEquals("ads.common.text.updated_successfully", updated.getString("status_msg"));
		assertEquals("users", resources(2L));
		assertEquals("the other rule keeps its resources", "selfservice", resources(ruleId));
		JSONObject authnSettings = AccessRuleUtil.getAccessRule(2L).getJSONObject("AUTHN_SETTINGS");
		assertEquals(7, authnSettings.getInt("AUTHN_TOKEN_TIMEOUT"));
		assertFalse(authnSettings.getBoolean("IS_MFA_TRUST_ALLOWED"));

		// An unknown permission fails validation and leaves the rule's ACCESS_TYPE_FLAG at 2.
		JSONObject invalid = SettingsHandler.updateProductEndpointSensitiveResourcesSettings(ruleId, new JSONObject().put("is_mfa_enabled", true).put("resources", new JSONArray().put("users.unknown")));
		assertEquals("failure", invalid.getString("status"));
		assertEquals(2L, AccessRuleUtil.getAccessRule(ruleId).getLong("ACCESS_TYPE_FLAG"));
		// A timeout of 0 is refused for rule 2, and a timeout of 3 is refused for the new rule.
		assertEquals("failure", SettingsHandler.updateProductEndpointSensitiveResourcesSettings(2L, new JSONObject().put("authn_token_timeout", 0)).getString("status"));
		assertEquals("failure", SettingsHandler.updateProductEndpointSensitiveResourcesSettings(ruleId, new JSONObject().put("authn_token_timeout", 3)).getString("status"));
		assertEquals("trust needs its period", "failure", SettingsHandler.updateProductEndpointSensitiveResourcesSettings(2L, new JSONObject().put("is_mfa_trust_allowed", true).put("mfa_trust_period", 0)).getString("status"));
		// Rule 1 is the Login rule, as the last lookup below shows, so it cannot be updated as a
		// sensitive-resource rule.
		assertEquals("Invalid AccessRule", SettingsHandler.updateProductEndpointSensitiveResourcesSettings(1L, attributes).getString("status_msg"));

		// Turning MFA off succeeds and does not change the rule's ACCESS_TYPE_FLAG.
		assertEquals("success", SettingsHandler.updateProductEndpointSensitiveResourcesSettings(2L, new JSONObject().put("is_mfa_enabled", false)).getString("status"));
		assertEquals(2L, AccessRuleUtil.getAccessRule(2L).getLong("ACCESS_TYPE_FLAG"));
	}

	@Test
	public void accessRuleDetailsMatchExactNamesOrTheirBareAction() throws Exception
	{
		// An exact match returns the resource row, the rule's authn settings and its two factor
		// configs. A bare action name finds nothing while only one of its permissions is
		// protected.
		JSONObject exact = SettingsHandler.getEndpointAccessRuleDetails("IdentityServer", "SensitiveResources", "users.modify");
		assertEquals("users.modify", exact.getJSONObject("RESOURCES").getString("RESOURCE_NAME"));
		assertEquals(300, exact.getJSONObject("AUTHN_SETTINGS").getInt("TXN_SESSION_TIMEOUT"));
		assertEquals(2, exact.getJSONArray("AUTHN_FACTOR_CONFIG_LIST").length());
		assertNull(SettingsHandler.getEndpointAccessRuleDetails("IdentityServer", "SensitiveResources", "users"));

		// Once the bare action is protected, any of its permissions resolves to the "users" row,
		// and a lookup without a resource finds the Login rule.
		SettingsHandler.updateProductEndpointSensitiveResourcesSettings(2L, new JSONObject().put("resources", new JSONArray().put("users")));
		assertEquals("users", SettingsHandler.getEndpointAccessRuleDetails("IdentityServer", "SensitiveResources", "users.delete").getJSONObject("RESOURCES").getString("RESOURCE_NAME"));
		assertEquals(1L, SettingsHandler.getEndpointAccessRuleDetails("IdentityServer", "Login").getLong("ACCESS_RULE_ID"));
	}

	@Test
	public void resourceNamesAreCheckedAgainstTheIDSXML() throws Exception
	{
		// With the second argument true, an action that has permissions must be named with one of
		// them. selfservice has none, so it passes bare; unknown names and null fail either way.
		assertTrue(SettingsHandler.isValidResource("users.modify", true));
		assertTrue(SettingsHandler.isValidResource("users", false));
		assertFalse("an action with permissions needs one", SettingsHandler.isValidResource("users", true));
		assertTrue(SettingsHandler.isValidResource("selfservice", true));
		assertFalse(SettingsHandler.isValidResource("users.unknown", false));
		assertFalse(SettingsHandler.isValidResource("unknown", false));
		assertFalse(SettingsHandler.isValidResource(null, false));
	}

	@Test
	public void factorDetailsAreKeyedByConfigId() throws Exception
	{
		// The keys are config ids as strings: 1 is the TOTP factor and 2 is the backup code
		// factor.
		JSONObject factors = SettingsHandler.getAuthnFactorDetails();
		assertEquals(2, factors.length());
		assertEquals("TOTPAuthenticator", factors.getJSONObject("1").getString("NAME"));
		assertTrue(factors.getJSONObject("2").getString("IMPL_CLASS").endsWith(".BackupCodeAuthenticator"));
	}
}
