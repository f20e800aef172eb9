/*
 * Creates, reads, updates and deletes endpoint access rules stored across four tables: the rule
 * row, one authentication-settings row, rows linking the rule to authentication factor configs
 * and, for the SensitiveResources module, rows naming resources. createAccessRule validates its
 * input through isInputValid, builds every row in one DataObject and persists them with a single
 * add. getAccessRule joins the child tables back into one JSON object. updateAccessRule range
 * checks and copies only the whitelisted keys present in the input onto the stored rows, persists
 * them, then replaces the resource rows. isTimeUnitValid holds the timeout bounds shared by create
 * and update validation.
 */
package com.calvodex.wsmfw.ids.authn.base.common.accessrule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.wsmfw.ids.authn.base.common.handlers.SettingsHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers only; besides the logger, the only state is the fixed column whitelists below.
 */
public class AccessRuleUtil {
	
	private static final Logger LOGGER = Logger.getLogger(AccessRuleUtil.class.getName());
	
	/**
	 * Keys that updateAccessRule copies from the input JSON onto the stored rule row when present;
	 * ACCESS_TYPE_FLAG is range checked before it is copied.
	 */
	private static final String IDSFWENDPOINTACCESSRULE_COLUMN_NAMES[] = { "ACCESS_RULE_ID", "DISPLAY_NAME", "DISPLAY_NAME", "DESCRIPTION",
			"IS_ENABLED", "PRIORITY", "ACCESS_TYPE_FLAG", "CREATED_TIME", "CREATED_USER_ID", "LAST_MODIFIED_TIME",
			"LAST_MODIFIED_USER_ID", "ENDPOINT_MODULE_ID" };

	/**
	 * Keys copied onto the settings row by updateAccessRule; several are range checked first, and
	 * each timeout is checked together with its unit type.
	 */
	private static final String IDSFWENDPOINTACCESSRULEAUTHNSETTINGS_COLUMN_NAMES[] = { "AUTHN_SETTINGS_ID",
			"ENDPOINT_ACCESS_RULE_ID", "MFA_NO_OF_FACTORS", "ACTION_NOT_ENROLLED", "ACTION_PARTIALLY_ENROLLED",
			"TXN_SESSION_TIMEOUT", "TXN_IDLE_TIMEOUT", "AUTHN_TOKEN_TIMEOUT", "AUTHN_TOKEN_TIMEOUT_UNIT_TYPE",
			"IS_MFA_TRUST_ALLOWED", "MFA_TRUST_PERIOD", "MFA_TRUST_PERIOD_UNIT_TYPE" };

	/**
	 * Keys copied onto each matched factor-config link row in updateAccessRule.
	 */
	private static final String IDSFWENDPOINTACCESSRULEVSAUTHNFACTORCONFIG_COLUMN_NAMES[] = { "UNIQUE_ID",
			"ENDPOINT_ACCESS_RULE_ID", "AUTHN_FACTOR_CONFIG_ID", "IS_MANDATORY", "VERIFICATION_ORDER" };

	/**
	 * Returns the new ACCESS_RULE_ID, or -1 when validation fails or an exception is thrown before
	 * the rule row is added; exceptions are logged, not rethrown. The input needs DISPLAY_NAME,
	 * DESCRIPTION, IS_ENABLED, PRIORITY, ACCESS_TYPE_FLAG, an AUTHN_SETTINGS object and a
	 * non-empty AUTHN_CONFIG_DETAILS array, plus RESOURCE_DETAILS for SensitiveResources.
	 */
	public static Long createAccessRule(final String endpointName, final String endpointModuleName, final JSONObject ruleInputJson) {
		// Starts as -1 so a failure before the rule row is added returns -1; later holds the id
		// read back from the row.
		Object  accessRuleID 	= new Long(-1);

		try {
			// Invalid input becomes an exception so the catch below logs it and the method returns
			// -1 without touching the database.
			if(!isInputValid(endpointModuleName, ruleInputJson)) {
				throw new Exception("AccessRule Inputs are not valid");
			}

			final JSONObject authnSettings 		 = ruleInputJson.optJSONObject("AUTHN_SETTINGS");
			final JSONArray authnFactorConfigs 	= ruleInputJson.optJSONArray("AUTHN_CONFIG_DETAILS");
			
			// The module is looked up by endpoint name and module name together; its id is the
			// rule row's ENDPOINT_MODULE_ID.
			Criteria  endpointModuleCrit 		= new Criteria(Column.getColumn("IDSFwEndpoint", "NAME"), endpointName, 0);
			endpointModuleCrit 					= endpointModuleCrit.and(new Criteria(Column.getColumn("IDSFwEndpointModule", "NAME"), endpointModuleName, 0));
			final Long endpointModuleId 		= (Long) DBUtil.getColumnValue("IDSFwEndpointModule", "ENDPOINT_MODULE_ID", endpointModuleCrit);
			final Persistence persistence 		= CommonUtil.getPersistence();
			// Every row goes into this one DataObject, so the rule and its children are stored by
			// the single add at the end.
			final DataObject dataObject 		= persistence.constructDataObject();
		
			final Row endpointAccessRuleRow = new Row("IDSFwEndpointAccessRule");
			
			endpointAccessRuleRow.set("DISPLAY_NAME", ruleInputJson.get("DISPLAY_NAME"));
			endpointAccessRuleRow.set("DESCRIPTION", ruleInputJson.get("DESCRIPTION"));			
			// getBoolean throws when IS_ENABLED is neither a boolean nor the text true or false,
			// which isInputValid does not check; that failure lands in the catch.
			endpointAccessRuleRow.set("IS_ENABLED", ruleInputJson.getBoolean("IS_ENABLED"));
			endpointAccessRuleRow.set("PRIORITY", ruleInputJson.get("PRIORITY"));
			endpointAccessRuleRow.set("ACCESS_TYPE_FLAG", ruleInputJson.get("ACCESS_TYPE_FLAG"));
			endpointAccessRuleRow.set("ENDPOINT_MODULE_ID", endpointModuleId);

			dataObject.addRow(endpointAccessRuleRow);
			// Read right after addRow and before any insert; it is set as the foreign key on each
			// child row and may be a UniqueValueHolder rather than a Long, which the return
			// statement unwraps.
			accessRuleID = endpointAccessRuleRow.get("ACCESS_RULE_ID");

			final Row endpointAccessRuleAuthnSettingsRow = new Row("IDSFwEndpointAccessRuleAuthnSettings");
			
			endpointAccessRuleAuthnSettingsRow.set("ENDPOINT_ACCESS_RULE_ID", accessRuleID);
			// isInputValid required all ten settings keys, so optInt's default of 0 applies only
			// to values it cannot read as a number.
			endpointAccessRuleAuthnSettingsRow.set("MFA_NO_OF_FACTORS", authnSettings.optInt("MFA_NO_OF_FACTORS"));
			endpointAccessRuleAuthnSettingsRow.set("ACTION_NOT_ENROLLED", authnSettings.optInt("ACTION_NOT_ENROLLED"));
			endpointAccessRuleAuthnSettingsRow.set("ACTION_PARTIALLY_ENROLLED", authnSettings.optInt("ACTION_PARTIALLY_ENROLLED"));
			endpointAccessRuleAuthnSettingsRow.set("TXN_SESSION_TIMEOUT", authnSettings.optInt("TXN_SESSION_TIMEOUT"));
			endpointAccessRuleAuthnSettingsRow.set("TXN_IDLE_TIMEOUT", authnSettings.optInt("TXN_IDLE_TIMEOUT"));
			endpointAccessRuleAuthnSettingsRow.set("AUTHN_TOKEN_TIMEOUT", authnSettings.optInt("AUTHN_TOKEN_TIMEOUT"));
			endpointAccessRuleAuthnSettingsRow.set("AUTHN_TOKEN_TIMEOUT_UNIT_TYPE", authnSettings.optInt("AUTHN_TOKEN_TIMEOUT_UNIT_TYPE"));
			endpointAccessRuleAuthnSettingsRow.set("IS_MFA_TRUST_ALLOWED", authnSettings.optInt("IS_MFA_TRUST_ALLOWED"));
			endpointAccessRuleAuthnSettingsRow.set("MFA_TRUST_PERIOD", authnSettings.optInt("MFA_TRUST_PERIOD"));
			endpointAccessRuleAuthnSettingsRow.set("MFA_TRUST_PERIOD_UNIT_TYPE", authnSettings.optInt("MFA_TRUST_PERIOD_UNIT_TYPE"));

			dataObject.addRow(endpointAccessRuleAuthnSettingsRow);
			
			// One link row per factor config entry; isInputValid checked that each entry has
			// AUTHN_FACTOR_CONFIG_ID, IS_MANDATORY and VERIFICATION_ORDER.
			for (int i = 0; i < authnFactorConfigs.length(); i++) {
				final JSONObject authnFactorConfig = authnFactorConfigs.getJSONObject(i);
			
				final Row endpointAccessRuleVsAuthnFactorConfigRow = new Row("IDSFwEndpointAccessRuleVsAuthnFactorConfig");
				
				endpointAccessRuleVsAuthnFactorConfigRow.set("ENDPOINT_ACCESS_RULE_ID", accessRuleID);
				endpointAccessRuleVsAuthnFactorConfigRow.set("AUTHN_FACTOR_CONFIG_ID", authnFactorConfig.optLong("AUTHN_FACTOR_CONFIG_ID"));
				endpointAccessRuleVsAuthnFactorConfigRow.set("IS_MANDATORY", authnFactorConfig.optBoolean("IS_MANDATORY"));
				endpointAccessRuleVsAuthnFactorConfigRow.set("VERIFICATION_ORDER", authnFactorConfig.optInt("VERIFICATION_ORDER"));
				
				dataObject.addRow(endpointAccessRuleVsAuthnFactorConfigRow);
			}	

			// Resource rows are written only for the SensitiveResources module, matching the extra
			// resource check in isInputValid.
			if(endpointModuleName.equals("SensitiveResources")) {
				final JSONArray resourceDetails = ruleInputJson.optJSONArray("RESOURCE_DETAILS");
				
				for (int i = 0; i < resourceDetails.length(); i++) {
					final JSONObject resourceDetail = resourceDetails.getJSONObject(i);
					
					final Row endpointAccessRuleVsResourcesRow = new Row("IDSFwEndpointAccessRuleVsResources");
					
					endpointAccessRuleVsResourcesRow.set("ENDPOINT_ACCESS_RULE_ID", accessRuleID);
					endpointAccessRuleVsResourcesRow.set("RESOURCE_NAME", resourceDetail.optString("RESOURCE_NAME"));				
					
					dataObject.addRow(endpointAccessRuleVsResourcesRow);
				}	
			}
			
			// One insert for every row built above.
			persistence.add(dataObject);
		} catch (Exception e) {
			// Any failure, including the validation exception, is only logged at INFO; the caller
			// learns of it through the return value.
			LOGGER.log(Level.INFO, "AccessRuleUtil.getAccessRule: Exception while creating the AccessRule", e);
		}

		// Unwraps the holder to its Long; when the rule row was never added, this returns the
		// initial -1.
		return accessRuleID instanceof UniqueValueHolder ? (Long) ((UniqueValueHolder) accessRuleID).getValue() : (Long) accessRuleID;
	}
	
	/**
	 * Loads one rule by id with its settings, factor-config links and resources, and returns null
	 * when no rule row matches. The output keys AUTHN_SETTINGS, AUTHN_FACTOR_CONFIG_LIST and
	 * RESOURCES differ from the input keys AUTHN_CONFIG_DETAILS and RESOURCE_DETAILS used by
	 * create and update.
	 */
	public static JSONObject getAccessRule(final Long accessRuleId) throws Exception {
		JSONObject accessRuleData = null;
	
		final Criteria getAccessRuleCrit 		 = new Criteria(Column.getColumn("IDSFwEndpointAccessRule", "ACCESS_RULE_ID"), accessRuleId, 0);
		final SelectQuery endpointAccessRuleQuery = new SelectQueryImpl(Table.getTable("IDSFwEndpointAccessRule"));
		
		// Each child table is joined on its ENDPOINT_ACCESS_RULE_ID to the rule's ACCESS_RULE_ID.
		endpointAccessRuleQuery.addJoin(new Join("IDSFwEndpointAccessRule", "IDSFwEndpointAccessRuleAuthnSettings", new String[] { "ACCESS_RULE_ID" },
				new String[] { "ENDPOINT_ACCESS_RULE_ID" }, 1));
		endpointAccessRuleQuery.addJoin(new Join("IDSFwEndpointAccessRule", "IDSFwEndpointAccessRuleVsAuthnFactorConfig", new String[] { "ACCESS_RULE_ID" },
				new String[] { "ENDPOINT_ACCESS_RULE_ID" }, 1));
		endpointAccessRuleQuery.addJoin(new Join("IDSFwEndpointAccessRule", "IDSFwEndpointAccessRuleVsResources", new String[] { "ACCESS_RULE_ID" },
				new String[] { "ENDPOINT_ACCESS_RULE_ID" }, 1));
		endpointAccessRuleQuery.setCriteria(getAccessRuleCrit);
		// Selecting every column of all four tables keeps the rows of each table in the
		// DataObject, where they are read back below by table name.
		endpointAccessRuleQuery.addSelectColumn(Column.getColumn("IDSFwEndpointAccessRule", "*"));
		endpointAccessRuleQuery.addSelectColumn(Column.getColumn("IDSFwEndpointAccessRuleVsResources", "*"));
		endpointAccessRuleQuery.addSelectColumn(Column.getColumn("IDSFwEndpointAccessRuleAuthnSettings", "*"));
		endpointAccessRuleQuery.addSelectColumn(Column.getColumn("IDSFwEndpointAccessRuleVsAuthnFactorConfig", "*"));

		final DataObject accessRuleDO = CommonUtil.getPersistence().get(endpointAccessRuleQuery);

		if(accessRuleDO != null && !accessRuleDO.isEmpty()) {
			// The criteria fix a single ACCESS_RULE_ID, so the first rule row is the rule itself.
			accessRuleData = DBUtil.getRowAsJSON(accessRuleDO.getFirstRow("IDSFwEndpointAccessRule"));

			// createAccessRule writes one settings row per rule, so only the first is read.
			final JSONObject authnSettings = DBUtil.getRowAsJSON(accessRuleDO.getFirstRow("IDSFwEndpointAccessRuleAuthnSettings"));

			accessRuleData.put("AUTHN_SETTINGS", authnSettings);

			// Stays empty when the rule has no factor links, so AUTHN_FACTOR_CONFIG_LIST is
			// present in every returned object.
			final JSONArray accessRuleFactorConfigList = new JSONArray();

			if(accessRuleDO.size("IDSFwEndpointAccessRuleVsAuthnFactorConfig") > 0) {
				Iterator accessRuleFactorConfigItr = accessRuleDO.getRows("IDSFwEndpointAccessRuleVsAuthnFactorConfig");

				while (accessRuleFactorConfigItr.hasNext()) {
					Row accessRuleVsFactorConfigRow = (Row) accessRuleFactorConfigItr.next();

					accessRuleFactorConfigList.put(DBUtil.getRowAsJSON(accessRuleVsFactorConfigRow));
				}
			}

			accessRuleData.put("AUTHN_FACTOR_CONFIG_LIST", accessRuleFactorConfigList);

			// Resource rows are gathered into RESOURCES the same way, and the array is put even
			// when empty.
			final JSONArray accessRuleResourcesList = new JSONArray();

			if(accessRuleDO.size("IDSFwEndpointAccessRuleVsAuthnFactorConfig") > 0) {
				Iterator accessRuleResourceItr = accessRuleDO.getRows("IDSFwEndpointAccessRuleVsResources");

				while (accessRuleResourceItr.hasNext()) {
					Row accessRuleVsResourceRow = (Row) accessRuleResourceItr.next();

					accessRuleResourcesList.put(DBUtil.getRowAsJSON(accessRuleVsResourceRow));
				}
			}

			accessRuleData.put("RESOURCES", accessRuleResourcesList);
		}

		return accessRuleData;
	}

	/**
	 * Applies a partial update: only keys present in ruleInputJson change, and a failed range
	 * check returns false before anything is written. Returns false when no rule with this id
	 * exists under the IdentityServer endpoint and SensitiveResources module, so this method
	 * updates no rule of any other module.
	 */
	public static Boolean updateAccessRule(final Long accessRuleId, final JSONObject ruleInputJson) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("IDSFwEndpointAccessRule", "ACCESS_RULE_ID"), accessRuleId, 0);
		// These two criteria restrict the update to rules of the SensitiveResources module of the
		// IdentityServer endpoint; the first two joins below bring in those tables.
		crit = crit.and(new Criteria(Column.getColumn("IDSFwEndpoint", "NAME"), "IdentityServer", 0));
		crit = crit.and(new Criteria(Column.getColumn("IDSFwEndpointModule", "NAME"), "SensitiveResources", 0));

		final SelectQuery endpointAccessRuleQuery = new SelectQueryImpl(Table.getTable("IDSFwEndpointAccessRule"));
		
		endpointAccessRuleQuery.addJoin(new Join("IDSFwEndpointAccessRule", "IDSFwEndpointModule", new String[] { "ENDPOINT_MODULE_ID" },
				new String[] { "ENDPOINT_MODULE_ID" }, 1));
		endpointAccessRuleQuery.addJoin(new Join("IDSFwEndpointModule", "IDSFwEndpoint", new String[] { "ENDPOINT_ID" },
				new String[] { "ENDPOINT_ID" }, 1));
		endpointAccessRuleQuery.addJoin(new Join("IDSFwEndpointAccessRule", "IDSFwEndpointAccessRuleAuthnSettings", new String[] { "ACCESS_RULE_ID" },
				new String[] { "ENDPOINT_ACCESS_RULE_ID" }, 1));
		endpointAccessRuleQuery.addJoin(new Join("IDSFwEndpointAccessRule", "IDSFwEndpointAccessRuleVsAuthnFactorConfig", new String[] { "ACCESS_RULE_ID" },
				new String[] { "ENDPOINT_ACCESS_RULE_ID" }, 1));
		
		endpointAccessRuleQuery.setCriteria(crit);

		// A null table with * selects every column of every joined table, so the rule, settings
		// and factor-link rows can all be updated through this one DataObject.
		endpointAccessRuleQuery.addSelectColumn(Column.getColumn(null, "*"));

		final DataObject endpointAccessRuleDO = CommonUtil.getPersistence().get(endpointAccessRuleQuery);

		if(endpointAccessRuleDO == null || endpointAccessRuleDO.isEmpty()) {
			LOGGER.log(Level.INFO, "AccessRuleUtil.updateAccessRule : Invalid Access Rule ID");
			return false;
		}

		final Row accessRuleRow = endpointAccessRuleDO.getFirstRow("IDSFwEndpointAccessRule");

		if(accessRuleRow != null) {
			if(ruleInputJson != null) {
				// Copies each whitelisted key present in the input; a key absent from the input
				// keeps its stored value.
				for (final String columnName : IDSFWENDPOINTACCESSRULE_COLUMN_NAMES) {
					if (ruleInputJson.has(columnName)) {
						if (columnName.equals("ACCESS_TYPE_FLAG")) {
							final int accessRuleType = ruleInputJson.optInt("ACCESS_TYPE_FLAG");

							// Same 0 to 2 range as at creation; for example 3 returns false while
							// nothing has been saved yet.
							if (accessRuleType < 0 || accessRuleType > 2) {
								LOGGER.log(Level.INFO, "AccessRuleUtil.inputValidation : Invalid Access Flag Type");
								return false;
							}
						}

						accessRuleRow.set(columnName, ruleInputJson.opt(columnName));
					}
				}

				// Resource names are checked here, before any write, although the resource rows
				// are only replaced after the main update further down.
				final JSONArray resourceNames = ruleInputJson.optJSONArray("RESOURCE_DETAILS");

				for (int i = 0; resourceNames != null && i < resourceNames.length(); i++) {
					if(!SettingsHandler.isValidResource(resourceNames.getJSONObject(i).optString("RESOURCE_NAME"), false)) {
						LOGGER.log(Level.INFO, "AccessRuleUtil.inputValidation : Invalid Resource missing mandatory values");
						return false;
					}
				}
			}	

			// Marks the rule row as changed inside the DataObject; nothing reaches the database
			// until the update call below.
			endpointAccessRuleDO.updateRow(accessRuleRow);
		
			final Row authnSettingsRow 			= endpointAccessRuleDO.getFirstRow("IDSFwEndpointAccessRuleAuthnSettings");
			final JSONObject authnSettings 		= ruleInputJson.optJSONObject("AUTHN_SETTINGS");
			final JSONArray authnFactorConfigs 	= ruleInputJson.optJSONArray("AUTHN_CONFIG_DETAILS");

			// Settings change only when the input carries an AUTHN_SETTINGS object and the rule
			// has a settings row.
			if(authnSettings != null && authnSettingsRow != null) {
				for (final String columnName : IDSFWENDPOINTACCESSRULEAUTHNSETTINGS_COLUMN_NAMES) {
					if (authnSettings.has(columnName)) {
						// Each range check here matches the one in isInputValid but runs only for
						// the key being copied, so an update need not resend the whole settings
						// object.
						if(columnName.equals("ACTION_NOT_ENROLLED")) {
							final int actionNotEnrolled = authnSettings.optInt("ACTION_NOT_ENROLLED");

							if(actionNotEnrolled < 1 || actionNotEnrolled > 2){
								LOGGER.log(Level.INFO, "AccessRuleUtil.inputValidation : Invalid action not enrolled");
								return false;
							}
						}

						if(columnName.equals("MFA_NO_OF_FACTORS")) {
							final int mfaNoOfFactors = authnSettings.optInt("MFA_NO_OF_FACTORS");

							if(mfaNoOfFactors < 1 || mfaNoOfFactors > 3) {
								LOGGER.log(Level.INFO, "AccessRuleUtil.inputValidation : Invalid MFA No OF Factors");
								return false;
							}
						}

						if(columnName.equals("ACTION_PARTIALLY_ENROLLED")) {
							final int actionPartiallyEnrolled = authnSettings.optInt("ACTION_PARTIALLY_ENROLLED");

							if(actionPartiallyEnrolled < 1 || actionPartiallyEnrolled > 2) {
								LOGGER.log(Level.INFO, "AccessRuleUtil.inputValidation : Invalid Action Partially Enrolled");
								return false;
							}
						}

						// A timeout or its unit type is range checked against the other, taken from
						// the input or else the stored row. For example, unit type 3 with
						// AUTHN_TOKEN_TIMEOUT 30 is rejected.
						if(columnName.startsWith("AUTHN_TOKEN_TIMEOUT")) {
							final int authnTokenTimeoutUnitType 	= authnSettings.optInt("AUTHN_TOKEN_TIMEOUT_UNIT_TYPE", (Integer) authnSettingsRow.get("AUTHN_TOKEN_TIMEOUT_UNIT_TYPE"));
							final int authnTokenTimeout 			= authnSettings.optInt("AUTHN_TOKEN_TIMEOUT", (Integer) authnSettingsRow.get("AUTHN_TOKEN_TIMEOUT"));

							if(authnTokenTimeoutUnitType < 1 || authnTokenTimeoutUnitType > 4) {
								LOGGER.log(Level.INFO, "AccessRuleUtil.inputValidation : Invalid Authn Token Timeout Unit Type");
								return false;
							}

							if(!isTimeUnitValid(authnTokenTimeout, authnTokenTimeoutUnitType)) {
								LOGGER.log(Level.INFO, "AccessRuleUtil.inputValidation : Invalid Authn Token Timeout");
								return false;
							}
						}

						// The trust period pair is checked like the token timeout pair; for
						// example a new unit type 1 with a stored period of 90 fails even though
						// only the unit type was sent.
						if(columnName.startsWith("MFA_TRUST_PERIOD")) {
							final int mfaTrustPeriodUnitType 	= authnSettings.optInt("MFA_TRUST_PERIOD_UNIT_TYPE", (Integer) authnSettingsRow.get("MFA_TRUST_PERIOD_UNIT_TYPE"));
							final int mfaTrustPeriod 			= authnSettings.optInt("MFA_TRUST_PERIOD", (Integer) authnSettingsRow.get("MFA_TRUST_PERIOD"));

							if(mfaTrustPeriodUnitType < 1 || mfaTrustPeriodUnitType > 4) {
								LOGGER.log(Level.INFO, "AccessRuleUtil.inputValidation : Invalid MFA Trust Period Unit Type");
								return false;
							}

							if(!isTimeUnitValid(mfaTrustPeriod, mfaTrustPeriodUnitType)) {
								LOGGER.log(Level.INFO, "AccessRuleUtil.inputValidation : Invalid MFA Trust Period");
								return false;
							}	
						}

						// Reached only after this key's checks pass; keys with no check, such as
						// TXN_IDLE_TIMEOUT, are copied as given.
						authnSettingsRow.set(columnName, authnSettings.opt(columnName));
					}
				}	

				endpointAccessRuleDO.updateRow(authnSettingsRow);
			}

			// Factor links are only updated in place; an entry without AUTHN_FACTOR_CONFIG_ID, or
			// whose id is not already linked to this rule, is skipped, and no link is added or
			// removed.
			if(authnFactorConfigs != null && authnFactorConfigs.length() != 0) {
				Criteria authnFactorConfigCrit = new Criteria(Column.getColumn("IDSFwEndpointAccessRuleVsAuthnFactorConfig", "ENDPOINT_ACCESS_RULE_ID"), accessRuleId, 0);

				for (int i = 0; i < authnFactorConfigs.length(); i++) {
					final JSONObject authnFactorConfig = authnFactorConfigs.getJSONObject(i);

					if(authnFactorConfig.has("AUTHN_FACTOR_CONFIG_ID")) {
						final Criteria factorConfigCrit = authnFactorConfigCrit.and(new Criteria(Column.getColumn("IDSFwEndpointAccessRuleVsAuthnFactorConfig", "AUTHN_FACTOR_CONFIG_ID"), Long.valueOf(authnFactorConfig.optLong("AUTHN_FACTOR_CONFIG_ID")), 0));

						// Each link is read by its own query on rule id and factor config id, then
						// handed to the loaded DataObject for update.
						final Row authnFactorConfigRow = DBUtil.getRowFromTable("IDSFwEndpointAccessRuleVsAuthnFactorConfig", factorConfigCrit);

						if(authnFactorConfigRow != null) {
							for (final String columnName : IDSFWENDPOINTACCESSRULEVSAUTHNFACTORCONFIG_COLUMN_NAMES) {
								if (authnFactorConfig.has(columnName)) {
									authnFactorConfigRow.set(columnName, authnFactorConfig.opt(columnName));
								}
							}

							endpointAccessRuleDO.updateRow(authnFactorConfigRow);
						}
					}
				}
			}

			// Writes the rule, settings and factor-link changes in one update; returning false
			// before this point leaves the database unchanged.
			CommonUtil.getPersistence().update(endpointAccessRuleDO);

			// Resources are replaced, not merged: every resource row of this rule is deleted and
			// those in RESOURCE_DETAILS are added, so an empty array removes all of them.
			if(ruleInputJson.has("RESOURCE_DETAILS")) {
				final DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
				
				final Criteria deleteResourceCrit = new Criteria(Column.getColumn("IDSFwEndpointAccessRuleVsResources", "ENDPOINT_ACCESS_RULE_ID"), accessRuleId, 0);

				CommonUtil.getPersistence().delete(deleteResourceCrit);

				final JSONArray resourceDetails = ruleInputJson.optJSONArray("RESOURCE_DETAILS");
			
				for (int i = 0; i < resourceDetails.length(); i++) {
					final JSONObject resourceDetail = resourceDetails.getJSONObject(i);
					final Row row 					= new Row("IDSFwEndpointAccessRuleVsResources");
					
					row.set("ENDPOINT_ACCESS_RULE_ID", accessRuleId);
					row.set("RESOURCE_NAME", resourceDetail.optString("RESOURCE_NAME"));
					
					dataObject.addRow(row);
				}

				CommonUtil.getPersistence().add(dataObject);
			}
		}

		return true;
	}

	/**
	 * Deletes by ACCESS_RULE_ID on the rule table and returns DBUtil.deleteRow's result; this
	 * method issues no delete for the child tables.
	 */
	public static Boolean deleteAccessRule(final Long accessRuleId) throws Exception {
		final Criteria deleteAccessRuleCrit = new Criteria(Column.getColumn("IDSFwEndpointAccessRule", "ACCESS_RULE_ID"), accessRuleId, 0);

		return DBUtil.deleteRow("IDSFwEndpointAccessRule", deleteAccessRuleCrit);
	}

	/**
	 * Checks create input in this order: required top-level keys, required settings keys, a
	 * non-empty factor list, resources for SensitiveResources, value ranges, then each factor
	 * entry's keys. The first failure logs and returns false; only the first check also writes
	 * ERROR_MSG into the caller's JSON.
	 */
	private static Boolean isInputValid(final String endpointModuleName, final JSONObject ruleInputJSON) {
		final JSONObject authnSettings 	   = ruleInputJSON.optJSONObject("AUTHN_SETTINGS");
		final JSONArray authnFactorConfigs = ruleInputJSON.optJSONArray("AUTHN_CONFIG_DETAILS");

		if(ruleInputJSON.length() == 0 || !ruleInputJSON.has("ACCESS_TYPE_FLAG") || !ruleInputJSON.has("DISPLAY_NAME")
		   || !ruleInputJSON.has("DESCRIPTION") || !ruleInputJSON.has("IS_ENABLED") || !ruleInputJSON.has("PRIORITY")) {
			LOGGER.log(Level.INFO, "AccessRuleUtil.inputValidation : Invalid ruleInputJSON missing mandatory values");
			
			ruleInputJSON.put("ERROR_MSG", "Invalid ruleInputJSON missing mandatory values");
			return false;
		}

		if(authnSettings == null || authnSettings.length() == 0 || !authnSettings.has("MFA_NO_OF_FACTORS") || !authnSettings.has("IS_MFA_TRUST_ALLOWED") ||
		   !authnSettings.has("MFA_TRUST_PERIOD") || !authnSettings.has("MFA_TRUST_PERIOD_UNIT_TYPE") || !authnSettings.has("ACTION_NOT_ENROLLED") ||
		   !authnSettings.has("ACTION_PARTIALLY_ENROLLED") || !authnSettings.has("TXN_IDLE_TIMEOUT") || !authnSettings.has("TXN_SESSION_TIMEOUT") ||
		   !authnSettings.has("AUTHN_TOKEN_TIMEOUT") || !authnSettings.has("AUTHN_TOKEN_TIMEOUT_UNIT_TYPE")) {
			LOGGER.log(Level.INFO, "AccessRuleUtil.inputValidation : Invalid authnSettings missing mandatory values");		
			return false;
		}

		if(authnFactorConfigs == null || authnFactorConfigs.length() == 0) {
			LOGGER.log(Level.INFO, "AccessRuleUtil.inputValidation : Invalid authnFactorConfig missing mandatory values");		
			return false;
		}

		if(endpointModuleName.equals("SensitiveResources")) {
			if(!ruleInputJSON.has("RESOURCE_DETAILS")) {
				LOGGER.log(Level.INFO, "AccessRuleUtil.inputValidation : Invalid Resource missing mandatory values");		
				return false;
			} else {
				final JSONArray resources = ruleInputJSON.optJSONArray("RESOURCE_DETAILS");

				// Each RESOURCE_NAME goes to SettingsHandler.isValidResource with false as its
				// second argument; when RESOURCE_DETAILS is present but is not an array, resources
				// is null and the loop is skipped.
				for (int i = 0; resources != null && i < resources.length(); i++) {
					final JSONObject resource 	= resources.optJSONObject(i);
					final String resourceName 	= resource.optString("RESOURCE_NAME");

					if(!SettingsHandler.isValidResource(resourceName, false)) {
						LOGGER.log(Level.INFO, "AccessRuleUtil.inputValidation : Invalid Resource missing mandatory values");		
						return false;
					}
				}
			}
		}

		// optInt yields 0 for a value it cannot read as a number; 0 passes the ACCESS_TYPE_FLAG
		// range but fails the ranges below that start at 1.
		final int accessTypeFlag 			= ruleInputJSON.optInt("ACCESS_TYPE_FLAG");
		final int actionNotEnrolled 		= authnSettings.optInt("ACTION_NOT_ENROLLED");
		final int mfaNoOfFactors 			= authnSettings.optInt("MFA_NO_OF_FACTORS");
		final int actionPartiallyEnrolled   = authnSettings.optInt("ACTION_PARTIALLY_ENROLLED");
		final int authnTokenTimeoutUnitType = authnSettings.optInt("AUTHN_TOKEN_TIMEOUT_UNIT_TYPE");
		final int mfaTrustPeriodUnitType 	= authnSettings.optInt("MFA_TRUST_PERIOD_UNIT_TYPE");
		final int mfaTrustPeriod 			= authnSettings.optInt("MFA_TRUST_PERIOD");
		final int authnTokenTimeout 		= authnSettings.optInt("AUTHN_TOKEN_TIMEOUT");

		if(accessTypeFlag < 0 || accessTypeFlag > 2) {
			LOGGER.log(Level.INFO, "AccessRuleUtil.inputValidation : Invalid Access Flag Type");
			return false;
		}

		if(actionNotEnrolled < 1 || actionNotEnrolled > 2){
			LOGGER.log(Level.INFO, "AccessRuleUtil.inputValidation : Invalid action not enrolled");
			return false;
		}

		if(mfaNoOfFactors < 1 || mfaNoOfFactors > 3) {
			LOGGER.log(Level.INFO, "AccessRuleUtil.inputValidation : Invalid MFA No OF Factors");
			return false;
		}

		if(actionPartiallyEnrolled < 1 || actionPartiallyEnrolled > 2) {
			LOGGER.log(Level.INFO, "AccessRuleUtil.inputValidation : Invalid Action Partially Enrolled");
			return false;
		}

		// Unit types run from 1 to 4; for example a token timeout of 45 fails with unit type 3 in
		// isTimeUnitValid but passes with unit type 1.
		if(authnTokenTimeoutUnitType < 1 || authnTokenTimeoutUnitType > 4) {
			LOGGER.log(Level.INFO, "AccessRuleUtil.inputValidation : Invalid Authn Token Timeout Unit Type");
			return false;
		}

		if(!isTimeUnitValid(authnTokenTimeout, authnTokenTimeoutUnitType)) {
			LOGGER.log(Level.INFO, "AccessRuleUtil.inputValidation : Invalid Authn Token Timeout");
			return false;
		}

		if(mfaTrustPeriodUnitType < 1 || mfaTrustPeriodUnitType > 4) {
			LOGGER.log(Level.INFO, "AccessRuleUtil.inputValidation : Invalid MFA Trust Period Unit Type");
			return false;
		}

		if(!isTimeUnitValid(mfaTrustPeriod, mfaTrustPeriodUnitType)) {
			LOGGER.log(Level.INFO, "AccessRuleUtil.inputValidation : Invalid MFA Trust Period");
			return false;
		}	

		// Each factor entry needs the three keys that createAccessRule writes into a link row;
		// their values are not range checked.
		for (int i = 0; i < authnFactorConfigs.length(); i++) {
			final JSONObject authnFactorConfig = authnFactorConfigs.getJSONObject(i);

			if(!authnFactorConfig.has("AUTHN_FACTOR_CONFIG_ID") || !authnFactorConfig.has("IS_MANDATORY") || !authnFactorConfig.has("VERIFICATION_ORDER")) {
				LOGGER.log(Level.INFO, "AccessRuleUtil.inputValidation : Invalid AuthnFactorConfig");
				return false;
			}
		}			

		return true;
	}

	/**
	 * Both callers confirm unitType is 1 to 4 first, so unit type 4 accepts any value, including a
	 * negative one.
	 */
	private static Boolean isTimeUnitValid(final int timeOut, final int unitType) {
		// Unit types 1 and 2 allow up to 60, unit type 3 up to 24; other unit types are not range checked
		if (unitType == 1 || unitType == 2) {
			if (timeOut < 0 || timeOut > 60) {
				return false;
			}
		} else if (unitType == 3) {
			if (timeOut < 0 || timeOut > 24) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Builds a criteria on ACCESS_RULE_ID with comparator queryConstantValue1; queryConstantValue1
	 * must be non-null because it is unboxed. A second ACCESS_RULE_ID condition is joined with AND
	 * when isAnd is true, else with OR.
	 */
	public static Criteria getRuleIdSpaceCriteria(Integer queryConstantValue1, Object value1, Integer queryConstantValue2, Object value2, Boolean isAnd) {
		Criteria accessRuleIdSpaceCriteria = new Criteria(Column.getColumn("IDSFwEndpointAccessRule", "ACCESS_RULE_ID"), value1,
				queryConstantValue1.intValue());

		// When isAnd, value2 or queryConstantValue2 is null, the second condition is dropped and
		// only the first criteria is returned.
		if ((isAnd != null) && (value2 != null) && (queryConstantValue2 != null)) {
			if (isAnd.booleanValue()) {
				accessRuleIdSpaceCriteria = accessRuleIdSpaceCriteria.and(new Criteria(Column.getColumn("IDSFwEndpointAccessRule", "ACCESS_RULE_ID"), value2, queryConstantValue2.intValue()));
			} else {
				accessRuleIdSpaceCriteria = accessRuleIdSpaceCriteria.or(new Criteria(Column.getColumn("IDSFwEndpointAccessRule", "ACCESS_RULE_ID"), value2, queryConstantValue2.intValue()));
			}
		}
		
		return accessRuleIdSpaceCriteria;
	}
}
