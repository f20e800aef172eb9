/*
 * Steps MFA transactions through /ids/authn/authenticate, and through MFAController directly. A
 * transaction begins with a Login preauth that yields a txn_id. A GET then returns the page for
 * the current step, and POSTs submit factor values until the transaction ends with a result. Other
 * tests build factor tokens with constructAuthnFactorToken, chain two mandatory factors in one
 * request, and call doChooseVerify to see when the user is offered a factor choice. The last test
 * checks the TOTP drift window against codes made by WebApp.totp.
 */
package com.calvodex.wsmfw.ids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvodex.wsmfw.ids.authn.base.common.enrollment.EnrollmentToken;
import com.calvodex.wsmfw.ids.authn.base.common.mfa.MFAController;
import com.calvodex.wsmfw.ids.authn.base.common.utils.OTPUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * /ids/authn/authenticate and MFAController: the steps of an MFA transaction.
 */
public class MFATransactionTest
{
	private WebApp app;

	@Before
	public void setUp() throws Exception
	{
		app = new WebApp();
	}

	/**
	 * Each call opens a new transaction for admin, so tests that need two attempts take two
	 * txn_ids.
	 */
	private String startLogin() throws Exception
	{
		return app.call("POST", "/ids/authn/preauth", "module_name", "Login", "user_name", "admin").getString("txn_id");
	}

	@Test
	public void totpStepFailsThenSucceedsAndIsAudited() throws Exception
	{
		// The handler is attached before the transaction starts, so the record logged by the
		// successful step is caught.
		List<String> audits = PreAuthTest.captureAudit();
		String txnId = startLogin();
		// A GET with no factor value returns the step page: a 300 s transaction timeout, backup
		// codes allowed and 6-digit codes.
		JSONObject first = app.call("GET", "/ids/authn/authenticate", "txn_id", txnId);
		assertEquals(300, first.getJSONObject("init_data").getInt("session_timeout"));
		assertTrue(first.getJSONObject("init_data").getBoolean("is_backup_code_allowed"));
		assertEquals(6, first.getInt("totp_length"));
		assertEquals("authn_factor", first.getString("current_step"));

		// Picks a code that differs from the current one: 111111 when the current code happens to
		// be 000000, otherwise 000000.
		JSONObject wrong = app.call("POST", "/ids/authn/authenticate", "txn_id", txnId, "totp", "000000".equals(WebApp.totp(0)) ? "111111" : "000000");
		assertEquals("failure", wrong.getString("status"));
		assertEquals("ids.authn.mfa.totp.invalid_code", wrong.getString("status_msg"));
		assertFalse(wrong.has("init_data"));

		JSONObject right = app.call("POST", "/ids/authn/authenticate", "txn_id", txnId, "totp", WebApp.totp(0));
		assertEquals("success", right.getString("authn_result"));
		// Only one record exists after both attempts, so the failed attempt logged nothing to this
		// logger.
		assertEquals(1, audits.size());
		assertTrue(audits.get(0), audits.get(0).startsWith("Audit Data:: {") && audits.get(0).contains("\"module_name\":\"Login\""));
		// Once a result is reached, the transaction refuses even a valid code.
		assertEquals("the transaction ends with its result", "failure", app.call("POST", "/ids/authn/authenticate", "txn_id", txnId, "totp", WebApp.totp(0)).getString("status"));
	}

	@Test
	public void backupCodeServesOnce() throws Exception
	{
		assertEquals("success", app.call("POST", "/ids/authn/authenticate", "txn_id", startLogin(), "backup_code", "11112222").getString("authn_result"));
		// The backup code was consumed by the first transaction, so a new transaction rejects it.
		JSONObject reused = app.call("POST", "/ids/authn/authenticate", "txn_id", startLogin(), "backup_code", "11112222");
		assertEquals("failure", reused.getString("status"));
		assertEquals("ids.authn.mfa.backup_code.invalid_code", reused.getString("status_msg"));
	}

	@Test
	public void resultIsForwardedToTheCallback() throws Exception
	{
		// With this property set, authenticate forwards to the given URI, and the result carries
		// the user_id and module_name. The finally block clears the property so later tests do not
		// forward.
		System.setProperty("ids.authn.internal_callback_uri", "/mfa/callback");
		try
		{
			JSONObject result = app.call("POST", "/ids/authn/authenticate", "txn_id", startLogin(), "totp", WebApp.totp(0));
			assertEquals("/mfa/callback", app.response.getForwardedUrl());
			assertEquals(1L, result.getLong("user_id"));
			assertEquals("Login", result.getString("module_name"));
		}
		finally
		{
			System.clearProperty("ids.authn.internal_callback_uri");
		}
	}

	/**
	 * Marks every given config id as enabled, with one shared mandatory flag, and wraps them in an
	 * EnrollmentToken for user 1. constructAuthnFactorToken then arranges them for the required
	 * number of factors.
	 */
	private static JSONArray factorToken(int noOfFactors, boolean isMandatory, long... authnFactorConfigIds)
	{
		JSONArray authDetailsList = new JSONArray();
		for (long authnFactorConfigId : authnFactorConfigIds)
		{
			authDetailsList.put(new JSONObject().put("IS_ENABLED", true).put("IS_MANDATORY", isMandatory).put("AUTHN_FACTOR_CONFIG_ID", authnFactorConfigId));
		}
		return MFAController.constructAuthnFactorToken(new EnrollmentToken(1L, new JSONObject(), authDetailsList), new JSONObject().put("MFA_NO_OF_FACTORS", noOfFactors));
	}

	@Test
	public void twoFactorsChainInOneRequest() throws Exception
	{
		// The transaction data is placed straight into the USER_ID and MFA_TXN_DATA attributes,
		// which skips preauth. The request carries both a TOTP code and backup code 33334444, so
		// both mandatory factors are met in one call. That empties the token array and leaves one
		// backup code row.
		JSONObject mfaProps = new JSONObject().put("MFA_NO_OF_FACTORS", 2).put("AUTHN_FACTOR_TOKEN", factorToken(2, true, 1, 2))
				.put("OTHER_SETTINGS", new JSONObject()).put("POST_AUTHN_PROPS", new JSONObject());
		JSONObject transactionData = new JSONObject().put("MFA_PROPS", mfaProps).put("USER_DOMAIN_NAME", "-")
				.put("ENDPOINT_PROPS", new JSONObject().put("ENDPOINT_NAME", "IdentityServer").put("ENDPOINT_MODULE_NAME", "Login"));
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/ids/authn/authenticate");
		request.setAttribute("USER_ID", 1L);
		request.setAttribute("MFA_TXN_DATA", transactionData);
		request.addParameter("totp", WebApp.totp(0));
		request.addParameter("backup_code", "33334444");
		assertEquals("success", MFAController.authenticate(request, new MockHttpServletResponse()).getString("authn_result"));
		assertEquals(0, mfaProps.getJSONArray("AUTHN_FACTOR_TOKEN").length());
		assertEquals(1L, WebApp.sql("SELECT COUNT(*) FROM IDSAuthnFwBackupCode"));
	}

	@Test
	public void optionalFactorsAreChosenOnlyWhenTheyOutnumberTheFactorsNeeded() throws Exception
	{
		JSONObject mfaProps = new JSONObject().put("MFA_NO_OF_FACTORS", 1);
		JSONArray tokens = factorToken(1, false, 1, 2);
		// With one factor needed out of two optional ones, the second token entry lists only
		// priority 1; with two needed, each optional factor is listed at both levels.
		assertEquals("[1]", tokens.getJSONObject(1).getJSONArray("PRIORITY").toString());
		ArrayList<Long> options = new ArrayList<>(Arrays.asList(1L, 2L));
		JSONObject choosePage = new JSONObject();
		// An id of 0 means that nothing is chosen yet, so the page is filled with the
		// choose_factor step and the factor list.
		MFAController.doChooseVerify(mfaProps, 0L, choosePage, options);
		assertEquals("choose_factor", choosePage.getString("current_step"));
		assertEquals("Backup code", choosePage.getJSONArray("factor_list").getJSONObject(1).getString("display_name"));
		// Id 7 is not in the options, so nothing is recorded; id 2 is, so it becomes
		// chosen_factor_id and the choose state is set.
		MFAController.doChooseVerify(mfaProps, 7L, new JSONObject(), options);
		assertFalse("an id not offered is no choice", mfaProps.has("chosen_factor_id"));
		MFAController.doChooseVerify(mfaProps, 2L, new JSONObject(), options);
		assertEquals(2L, mfaProps.getLong("chosen_factor_id"));
		assertTrue(mfaProps.getBoolean("IS_CHOOSE_AUTH_STATE"));

		assertEquals("each optional factor is offered at each remaining level", "[1,2]", factorToken(2, false, 1, 2).getJSONObject(1).getJSONArray("PRIORITY").toString());
		JSONObject twoNeeded = new JSONObject().put("MFA_NO_OF_FACTORS", 2);
		JSONObject noPage = new JSONObject();
		// When the factors needed equal the options offered (2 and 2), there is no choice: the
		// first option, 1, is taken and no factor_list is written.
		MFAController.doChooseVerify(twoNeeded, 0L, noPage, options);
		assertEquals(1L, twoNeeded.getLong("chosen_factor_id"));
		assertFalse(noPage.has("factor_list"));
	}

	@Test
	public void totpAcceptsTwoStepsOfDriftEitherSide() throws Exception
	{
		// Waits out the last second of a 30 s step, so that all seven codes below are made and
		// checked within the same step.
		while (System.currentTimeMillis() % 30000 > 29000)
		{
			Thread.sleep(100);
		}
		// For steps -3 to 3, codes 2 steps away on either side must pass, while codes 3 steps away
		// must fail.
		for (long steps = -3; steps <= 3; steps++)
		{
			assertEquals("drift of " + steps + " steps", Math.abs(steps) <= 2, OTPUtil.checkTOTPValidity(WebApp.totp(steps), WebApp.SECRET).getBoolean("STATUS"));
		}
	}
}
