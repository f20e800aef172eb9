/*
 * Exercises the create, read, update and delete calls of AccessRuleUtil on endpoint access rules,
 * and the rule-id criteria that SettingsHandler takes, against a WebApp made before each test.
 * Rejected input gives -1 or false and adds no row.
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
 * The access-rule admin calls of AccessRuleUtil, on the sample database.
 */
public class AccessRuleUtilTest
{
	@Before
	public void setUp() throws Exception
	{
		new WebApp();
	}

	/**
	 * A valid rule with one mandatory factor, config 1: a trust period of 2 at unit type 4, days
	 * by AuthnCommonUtil's unit types, and a token timeout of 10 at unit type 2, minutes. Tests
	 * break one field of it at a time.
	 */
	static JSONObject rule(int priority, String... resourceNames)
	{
		JSONObject authnSettings = new JSONObject().put("MFA_NO_OF_FACTORS", 1).put("IS_MFA_TRUST_ALLOWED", 1).put("MFA_TRUST_PERIOD", 2).put("MFA_TRUST_PERIOD_UNIT_TYPE", 4)
				.put("ACTION_NOT_ENROLLED", 1).put("ACTION_PARTIALLY_ENROLLED", 1).put("TXN_IDLE_TIMEOUT", 60).put("TXN_SESSION_TIMEOUT", 300)
				.put("AUTHN_TOKEN_TIMEOUT", 10).put("AUTHN_TOKEN_TIMEOUT_UNIT_TYPE", 2);
		JSONArray resources = new JSONArray();
		for (String resourceName : resourceNames)
		{
			resources.put(new JSONObject().put("RESOURCE_NAME", resourceName));
		}
		return new JSONObject().put("DISPLAY_NAME", "rule " + priority).put("DESCRIPTION", "test rule").put("IS_ENABLED", true).put("PRIORITY", priority).put("ACCESS_TYPE_FLAG", 2)
				.put("AUTHN_SETTINGS", authnSettings).put("RESOURCE_DETAILS", resources)
				.put("AUTHN_CONFIG_DETAILS", new JSONArray().put(new JSONObject().put("AUTHN_FACTOR_CONFIG_ID", 1).put("IS_MANDATORY", true).put("VERIFICATION_ORDER", 1)));
	}

	@Test
	public void createdRuleReadsBackWhole() throws Exception
	{
		// A Login rule needs no resources and reads back with module id 1, while
		// SensitiveResources rules read back with 2.
		Long loginRuleId = AccessRuleUtil.createAccessRule("IdentityServer", "Login", rule(2));
		assertEquals(1L, AccessRuleUtil.getAccessRule(loginRuleId).getLong("ENDPOINT_MODULE_ID"));
		Long ruleId = AccessRuleUtil.createAccessRule("IdentityServer", "SensitiveResources", rule(2, "users.delete", "selfservice"));
		JSONObject accessRule = AccessRuleUtil.getAccessRule(ruleId);
		assertEquals(2L, accessRule.getLong("ENDPOINT_MODULE_ID"));
		assertEquals("rule 2", accessRule.getString("DISPLAY_NAME"));
		assertEquals(10, accessRule.getJSONObject("AUTHN_SETTINGS").getInt("AUTHN_TOKEN_TIMEOUT"));
		assertTrue(accessRule.getJSONObject("AUTHN_SETTINGS").getBoolean("IS_MFA_TRUST_ALLOWED"));
		assertEquals(1, accessRule.getJSONArray("AUTHN_FACTOR_CONFIG_LIST").length());
		// Resources read back in the order given, so selfservice, given second, sits at index 1.
		assertEquals("selfservice", accessRule.getJSONArray("RESOURCES").getJSONObject(1).getString("RESOURCE_NAME"));
		// An unknown rule id gives null rather than an exception.
		assertNull(AccessRuleUtil.getAccessRule(999L));
	}

	@Test
	public void invalidInputCreatesNothing() throws Exception
	{
		// Each pair puts one setting out of range. ACCESS_TYPE_FLAG sits at the top level and the
		// others sit in AUTHN_SETTINGS. A fresh rule per pair keeps every other field valid.
		Object[][] invalid = { { "ACCESS_TYPE_FLAG", 3 }, { "ACTION_NOT_ENROLLED", 0 }, { "MFA_NO_OF_FACTORS", 4 }, { "ACTION_PARTIALLY_ENROLLED", 3 },
				{ "AUTHN_TOKEN_TIMEOUT_UNIT_TYPE", 5 }, { "AUTHN_TOKEN_TIMEOUT", 61 }, { "MFA_TRUST_PERIOD_UNIT_TYPE", 0 } };
		for (Object[] setting : invalid)
		{
			JSONObject input = rule(1, "users");
			if (setting[0].equals("ACCESS_TYPE_FLAG"))
			{
				input.put((String) setting[0], setting[1]);
			}
			else
			{
				input.getJSONObject("AUTHN_SETTINGS").put((String) setting[0], setting[1]);
			}
			// The message names the setting and its value, so a failure shows which pair was
			// accepted.
			assertEquals(setting[0] + " " + setting[1], -1L, (long) AccessRuleUtil.createAccessRule("IdentityServer", "SensitiveResources", input));
		}
		JSONObject hours = rule(1, "users");
		// The timeout limit depends on the unit: 61 minutes failed above, 25 hours fails here, and
		// 24 hours is stored.
		hours.getJSONObject("AUTHN_SETTINGS").put("AUTHN_TOKEN_TIMEOUT_UNIT_TYPE", 3).put("AUTHN_TOKEN_TIMEOUT", 25);
		assertEquals(-1L, (long) AccessRuleUtil.createAccessRule("IdentityServer", "SensitiveResources", hours));
		hours.getJSONObject("AUTHN_SETTINGS").put("AUTHN_TOKEN_TIMEOUT", 24);
		assertTrue(AccessRuleUtil.createAccessRule("IdentityServer", "SensitiveResources", hours) > 0);
		JSONObject days = rule(1, "users");
		days.getJSONObject("AUTHN_SETTINGS").put("MFA_TRUST_PERIOD", 90);
		// A 90-day trust period is stored, so the day unit takes values far above the others'
		// limits.
		assertTrue("days have no upper bound", AccessRuleUtil.createAccessRule("IdentityServer", "SensitiveResources", days) > 0);

		assertEquals("unknown resource", -1L, (long) AccessRuleUtil.createAccessRule("IdentityServer", "SensitiveResources", rule(1, "users.unknown")));
		JSONObject missing = rule(1, "users");
		missing.remove("PRIORITY");
		assertEquals(-1L, (long) AccessRuleUtil.createAccessRule("IdentityServer", "SensitiveResources", missing));
		// A rejected create also writes ERROR_MSG into the input object itself.
		assertEquals("Invalid ruleInputJSON missing mandatory values", missing.getString("ERROR_MSG"));
		// Two rules were stored here, for 24 hours and for 90 days. A count of 4 therefore means
		// the test started with two rules and none of the rejected inputs added a row.
		assertEquals(4L, WebApp.sql("SELECT COUNT(*) FROM IDSFwEndpointAccessRule"));
	}

	@Test
	public void updateChangesRuleSettingsFactorsAndResources() throws Exception
	{
		// A partial input: fields left out stay as they were, and the token timeout becomes 3 at
		// unit type 3, hours.
		JSONObject input = new JSONObject().put("DISPLAY_NAME", "renamed").put("AUTHN_SETTINGS", new JSONObject().put("AUTHN_TOKEN_TIMEOUT", 3).put("AUTHN_TOKEN_TIMEOUT_UNIT_TYPE", 3))
				.put("AUTHN_CONFIG_DETAILS", new JSONArray().put(new JSONObject().put("AUTHN_FACTOR_CONFIG_ID", 2).put("IS_MANDATORY", true)))
				.put("RESOURCE_DETAILS", new JSONArray().put(new JSONObject().put("RESOURCE_NAME", "users")));
		assertTrue(AccessRuleUtil.updateAccessRule(2L, input));
		JSONObject accessRule = AccessRuleUtil.getAccessRule(2L);
		assertEquals("renamed", accessRule.getString("DISPLAY_NAME"));
		assertEquals(3, accessRule.getJSONObject("AUTHN_SETTINGS").getInt("AUTHN_TOKEN_TIMEOUT_UNIT_TYPE"));
		// The factor sent reads back mandatory at index 1, so the rule now holds at least two
		// factors.
		assertTrue(accessRule.getJSONArray("AUTHN_FACTOR_CONFIG_LIST").getJSONObject(1).getBoolean("IS_MANDATORY"));
		// The resources, unlike the factors, are replaced: only users remains.
		assertEquals(1, accessRule.getJSONArray("RESOURCES").length());
		assertEquals("users", accessRule.getJSONArray("RESOURCES").getJSONObject(0).getString("RESOURCE_NAME"));

		JSONObject outOfRange = new JSONObject().put("DISPLAY_NAME", "not stored").put("AUTHN_SETTINGS", new JSONObject().put("AUTHN_TOKEN_TIMEOUT", 30).put("AUTHN_TOKEN_TIMEOUT_UNIT_TYPE", 3));
		// 30 hours is out of range, so the whole update is refused and the name stays renamed.
		assertFalse(AccessRuleUtil.updateAccessRule(2L, outOfRange));
		assertEquals("renamed", AccessRuleUtil.getAccessRule(2L).getString("DISPLAY_NAME"));
		assertFalse(AccessRuleUtil.updateAccessRule(2L, new JSONObject().put("ACCESS_TYPE_FLAG", 3)));
		// Rule 1 is not a SensitiveResources rule, so it is refused even with input that succeeded
		// on rule 2.
		assertFalse("only SensitiveResources rules", AccessRuleUtil.updateAccessRule(1L, input));
		assertFalse(AccessRuleUtil.updateAccessRule(999L, input));

		JSONObject unlinked = new JSONObject().put("DISPLAY_NAME", "unlinked factor skipped")
				.put("AUTHN_CONFIG_DETAILS", new JSONArray().put(new JSONObject().put("AUTHN_FACTOR_CONFIG_ID", 3).put("IS_MANDATORY", false)));
		// Factor config 3 is not linked to the rule. The update still succeeds and applies the
		// other fields.
		assertTrue(AccessRuleUtil.updateAccessRule(2L, unlinked));
		assertEquals("unlinked factor skipped", AccessRuleUtil.getAccessRule(2L).getString("DISPLAY_NAME"));
	}

	@Test
	public void deleteTakesTheRuleChildrenAlong() throws Exception
	{
		assertTrue(AccessRuleUtil.deleteAccessRule(2L));
		assertNull(AccessRuleUtil.getAccessRule(2L));
		// Deleting the rule also clears its rows in the settings, factor and resource tables.
		for (String table : new String[] { "IDSFwEndpointAccessRuleAuthnSettings", "IDSFwEndpointAccessRuleVsAuthnFactorConfig", "IDSFwEndpointAccessRuleVsResources" })
		{
			assertEquals(table, 0L, WebApp.sql("SELECT COUNT(*) FROM " + table + " WHERE ENDPOINT_ACCESS_RULE_ID = 2"));
		}
		// A second delete finds no rule and returns false.
		assertFalse(AccessRuleUtil.deleteAccessRule(2L));
	}

	@Test
	public void ruleIdSpaceCriteriaPicksAmongRulesOfAModule() throws Exception
	{
		Long ruleId = AccessRuleUtil.createAccessRule("IdentityServer", "SensitiveResources", rule(2, "users.modify"));
		// Without criteria the lookup for users.modify gives rule 2 over the rule just made, which
		// also has priority 2.
		assertEquals(2L, SettingsHandler.getEndpointAccessRuleDetails("IdentityServer", "SensitiveResources", "users.modify").getLong("ACCESS_RULE_ID"));
		// With the new rule's id as second argument, the criteria make the lookup return that
		// rule.
		assertEquals((long) ruleId, SettingsHandler.getEndpointAccessRuleDetails("IdentityServer", "SensitiveResources", "users.modify",
				AccessRuleUtil.getRuleIdSpaceCriteria(0, ruleId, null, null, null)).getLong("ACCESS_RULE_ID"));
		// The new rule is still picked when 999 is second and the new id fourth with the flag
		// false.
		assertEquals((long) ruleId, SettingsHandler.getEndpointAccessRuleDetails("IdentityServer", "SensitiveResources", "users.modify",
				AccessRuleUtil.getRuleIdSpaceCriteria(0, 999L, 0, ruleId, false)).getLong("ACCESS_RULE_ID"));
		// With 2 second, the new id fourth and the flag true, no rule is found for users.modify.
		assertNull(SettingsHandler.getEndpointAccessRuleDetails("IdentityServer", "SensitiveResources", "users.modify",
				AccessRuleUtil.getRuleIdSpaceCriteria(0, 2L, 0, ruleId, true)));
	}
}
