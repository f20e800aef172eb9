/*
 * Reads and updates the re-authentication (MFA) settings of endpoint access rules stored in the
 * IDSFw tables, and answers lookups about those rules and about authentication factors. Each
 * method builds its own select query that joins the access rule to its module, endpoint, authn
 * settings, factor config and resource tables. It loads the result into a DataObject and reads or
 * edits rows in memory before persisting. The catalogue from
 * IDSFilterResources.getReAuthnActionPermissions maps each action name to its permissions. The
 * getter walks it to build output, and isValidResource checks incoming resource names against it
 * before the updater stores them as rows. No state is kept between calls besides the logger.
 */
package com.calvodex.wsmfw.ids.authn.base.common.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.wsmfw.ids.core.client.resource.IDSFilterResources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsHandler {
  private static final Logger LOGGER = Logger.getLogger(SettingsHandler.class.getName());

  /**
   * Builds a JSON array with one object per access rule of the IdentityServer endpoint's
   * SensitiveResources module. Each object is typed "accessrules" and carries its id, the module
   * names and an authnsettings object. Any exception is logged and the array built so far is
   * returned, so callers can get a partial or empty array rather than an error.
   */
  public static JSONArray getProductEndpointSensitiveResourcesSettings() {
    JSONArray data = new JSONArray();
    try {
      // Both names are fixed here, so one query loads every rule with its settings and resource
      // rows; each rule's rows are then picked out of the shared DataObject in memory.
      Criteria crit = new Criteria(Column.getColumn("IDSFwEndpoint", "NAME"), "IdentityServer", 0);
      crit = crit.and(new Criteria(Column.getColumn("IDSFwEndpointModule", "NAME"), "SensitiveResources", 0));
      SelectQuery endpointAccessRuleQuery = new SelectQueryImpl(Table.getTable("IDSFwEndpointAccessRule"));
      endpointAccessRuleQuery.addJoin(new Join("IDSFwEndpointAccessRule", "IDSFwEndpointModule", new String[] { "ENDPOINT_MODULE_ID" }, new String[] { "ENDPOINT_MODULE_ID" }, 1));
      endpointAccessRuleQuery.addJoin(new Join("IDSFwEndpointModule", "IDSFwEndpoint", new String[] { "ENDPOINT_ID" }, new String[] { "ENDPOINT_ID" }, 1));
      endpointAccessRuleQuery.addJoin(new Join("IDSFwEndpointAccessRule", "IDSFwEndpointAccessRuleAuthnSettings", new String[] { "ACCESS_RULE_ID" }, new String[] { "ENDPOINT_ACCESS_RULE_ID" }, 1));
      endpointAccessRuleQuery.addJoin(new Join("IDSFwEndpointAccessRule", "IDSFwEndpointAccessRuleVsAuthnFactorConfig", new String[] { "ACCESS_RULE_ID" }, new String[] { "ENDPOINT_ACCESS_RULE_ID" }, 1));
      endpointAccessRuleQuery.addJoin(new Join("IDSFwEndpointAccessRule", "IDSFwEndpointAccessRuleVsResources", new String[] { "ACCESS_RULE_ID" }, new String[] { "ENDPOINT_ACCESS_RULE_ID" }, 1));
      endpointAccessRuleQuery.setCriteria(crit);
      endpointAccessRuleQuery.addSelectColumn(Column.getColumn(null, "*"));
      DataObject endpointAccessRuleDO = CommonUtil.getPersistence().get(endpointAccessRuleQuery);
      if (endpointAccessRuleDO != null && !endpointAccessRuleDO.isEmpty()) {
        // Sorting the in-memory rows on PRIORITY fixes the order in which rules appear in the
        // output array.
        SortColumn sortColumn = new SortColumn(Column.getColumn("IDSFwEndpointAccessRule", "PRIORITY"), true);
        endpointAccessRuleDO.sortRows("IDSFwEndpointAccessRule", new SortColumn[] { sortColumn });
        // Taken once and reused for every rule; since the criteria pin the module NAME, the name
        // written for each rule is the same either way.
        Row endpointModuleRow = endpointAccessRuleDO.getFirstRow("IDSFwEndpointModule");
        Iterator<Row> accessRuleItr = endpointAccessRuleDO.getRows("IDSFwEndpointAccessRule");
        while (accessRuleItr.hasNext()) {
          Row accessRuleRow = accessRuleItr.next();
          Long endpointAccessRuleId = (Long)accessRuleRow.get("ACCESS_RULE_ID");
          JSONObject accessRuleData = new JSONObject();
          JSONObject attributes = new JSONObject();
          accessRuleData.put("id", endpointAccessRuleId);
          accessRuleData.put("type", "accessrules");
          if (endpointModuleRow != null) {
            String endpointModuleName = (String)endpointModuleRow.get("NAME");
            attributes.put("module_name", endpointModuleName);
            // DISPLAY_NAME is used as a key into the I18N bundle, so the output carries the
            // translated text rather than the stored key.
            attributes.put("module_display_name", I18N.getInstance().getBundle().getString((String)endpointModuleRow.get("DISPLAY_NAME")));
          } 
          JSONObject authnSettingsData = new JSONObject();
          // Picks this rule's settings row out of the shared DataObject; without such a row,
          // authnsettings stays an empty object and no resources are reported.
          Criteria authnSettingsCrit = new Criteria(Column.getColumn("IDSFwEndpointAccessRuleAuthnSettings", "ENDPOINT_ACCESS_RULE_ID"), endpointAccessRuleId, 0);
          Row authnSettingsRow = endpointAccessRuleDO.getRow("IDSFwEndpointAccessRuleAuthnSettings", authnSettingsCrit);
          if (authnSettingsRow != null) {
            // ACCESS_TYPE_FLAG 3 marks the rule as MFA-protected
            authnSettingsData.put("is_mfa_enabled", (((Long)accessRuleRow.get("ACCESS_TYPE_FLAG")).longValue() == 3L));
            authnSettingsData.put("action_not_enrolled", authnSettingsRow.get("ACTION_NOT_ENROLLED"));
            authnSettingsData.put("authn_token_timeout", authnSettingsRow.get("AUTHN_TOKEN_TIMEOUT"));
            authnSettingsData.put("authn_token_timeout_unit_type", authnSettingsRow.get("AUTHN_TOKEN_TIMEOUT_UNIT_TYPE"));
            authnSettingsData.put("is_mfa_trust_allowed", authnSettingsRow.get("IS_MFA_TRUST_ALLOWED"));
            authnSettingsData.put("mfa_trust_period", authnSettingsRow.get("MFA_TRUST_PERIOD"));
            authnSettingsData.put("mfa_trust_period_unit_type", authnSettingsRow.get("MFA_TRUST_PERIOD_UNIT_TYPE"));
            JSONObject resources = new JSONObject();
            JSONArray actionsAssignment = new JSONArray();
            // Walks the full catalogue rather than just the stored rows, so every known action
            // appears in the output even when nothing in it is protected.
            LinkedHashMap<String, List<String>> sensitiveResourceData = IDSFilterResources.getReAuthnActionPermissions();
            for (String actionName : sensitiveResourceData.keySet()) {
              List<String> permissionList = sensitiveResourceData.get(actionName);
              List<String> enabledPermissionList = new ArrayList<>();
              // Collects this rule's stored resource names that relate to the action; the exact
              // contains checks below decide whether the action itself or a given
              // action.permission is protected.
              Criteria resourcesCrit = new Criteria(Column.getColumn("IDSFwEndpointAccessRuleVsResources", "RESOURCE_NAME"), actionName, 10);
              resourcesCrit = resourcesCrit.and(new Criteria(Column.getColumn("IDSFwEndpointAccessRuleVsResources", "ENDPOINT_ACCESS_RULE_ID"), endpointAccessRuleId, 0));
              Iterator<Row> resourcesItr = endpointAccessRuleDO.getRows("IDSFwEndpointAccessRuleVsResources", resourcesCrit);
              // The null guard lets an absent result count as no stored resources.
              while (resourcesItr != null && resourcesItr.hasNext()) {
                Row row = resourcesItr.next();
                enabledPermissionList.add((String)row.get("RESOURCE_NAME"));
              } 
              // A stored row equal to the bare action name marks the whole action as protected.
              boolean isActionEnabled = enabledPermissionList.contains(actionName);
              JSONObject actionObject = new JSONObject();
              actionObject.put("action_name", actionName);
              if (isActionEnabled)
                actionObject.put("is_protected", true); 
              JSONArray resourceDataArray = new JSONArray();
              for (String permissionName : permissionList) {
                JSONObject resourceData = new JSONObject();
                String resourceName = actionName + "." + permissionName;
                resourceData.put("permission_name", permissionName);
                // Per-permission flags are set only when the action isn't protected as a whole.
                // Example: stored rows "A" and "A.p1" give action A is_protected true and p1 no
                // flag, while "A.p1" alone gives p1 is_protected true and A no flag.
                if (!isActionEnabled && enabledPermissionList.contains(resourceName))
                  resourceData.put("is_protected", true); 
                resourceDataArray.put(resourceData);
              } 
              // An action whose catalogue list is empty gets no permissions key.
              if (resourceDataArray.length() > 0)
                actionObject.put("permissions", resourceDataArray); 
              actionsAssignment.put(actionObject);
            } 
            // resources is attached only when the catalogue holds at least one action.
            if (actionsAssignment.length() > 0) {
              resources.put("actions", actionsAssignment);
              authnSettingsData.put("resources", resources);
            } 
          } 
          attributes.put("authnsettings", authnSettingsData);
          accessRuleData.put("attributes", attributes);
          data.put(accessRuleData);
        } 
      } 
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "SettingsHandler.getProductEndpointSensitiveResourcesSettings(): Exception while fetching endpoints data - ", e);
    } 
    return data;
  }
  
  /**
   * Applies a partial update from attributes to one SensitiveResources access rule of the
   * IdentityServer endpoint and returns a status object. The response starts as failure with
   * invalid_request and switches to success only after the store is written. Every validation
   * failure returns it unchanged, before any write. Exceptions are caught and turned into a
   * failure with unknown_error.
   */
  public static JSONObject updateProductEndpointSensitiveResourcesSettings(Long endpointAccessRuleId, JSONObject attributes) throws Exception {
    JSONObject responseObject = new JSONObject();
    responseObject.put("status", "failure");
    responseObject.put("status_msg", "ads.common.error.invalid_request");
    try {
      // A null or empty attributes object is rejected before any query runs.
      if (attributes == null || attributes.length() == 0) {
        responseObject.put("status_msg", "ads.common.error.invalid_request");
        return responseObject;
      } 
      // The rule id must belong to that endpoint and module, so the id of another module's rule
      // yields an empty result and the "Invalid AccessRule" message.
      Criteria crit = new Criteria(Column.getColumn("IDSFwEndpointAccessRule", "ACCESS_RULE_ID"), endpointAccessRuleId, 0);
      crit = crit.and(new Criteria(Column.getColumn("IDSFwEndpoint", "NAME"), "IdentityServer", 0));
      crit = crit.and(new Criteria(Column.getColumn("IDSFwEndpointModule", "NAME"), "SensitiveResources", 0));
      SelectQuery endpointAccessRuleQuery = new SelectQueryImpl(Table.getTable("IDSFwEndpointAccessRule"));
      endpointAccessRuleQuery.addJoin(new Join("IDSFwEndpointAccessRule", "IDSFwEndpointModule", new String[] { "ENDPOINT_MODULE_ID" }, new String[] { "ENDPOINT_MODULE_ID" }, 1));
      endpointAccessRuleQuery.addJoin(new Join("IDSFwEndpointModule", "IDSFwEndpoint", new String[] { "ENDPOINT_ID" }, new String[] { "ENDPOINT_ID" }, 1));
      endpointAccessRuleQuery.addJoin(new Join("IDSFwEndpointAccessRule", "IDSFwEndpointAccessRuleAuthnSettings", new String[] { "ACCESS_RULE_ID" }, new String[] { "ENDPOINT_ACCESS_RULE_ID" }, 1));
      // Resource rows aren't loaded here; they are replaced further down through separate delete
      // and add calls.
      endpointAccessRuleQuery.addJoin(new Join("IDSFwEndpointAccessRule", "IDSFwEndpointAccessRuleVsAuthnFactorConfig", new String[] { "ACCESS_RULE_ID" }, new String[] { "ENDPOINT_ACCESS_RULE_ID" }, 1));
      endpointAccessRuleQuery.setCriteria(crit);
      endpointAccessRuleQuery.addSelectColumn(Column.getColumn(null, "*"));
      DataObject endpointAccessRuleDO = CommonUtil.getPersistence().get(endpointAccessRuleQuery);
      if (endpointAccessRuleDO == null || endpointAccessRuleDO.isEmpty()) {
        responseObject.put("status_msg", "Invalid AccessRule");
        return responseObject;
      } 
      Row accessRuleRow = endpointAccessRuleDO.getFirstRow("IDSFwEndpointAccessRule");
      Row authnSettingsRow = endpointAccessRuleDO.getFirstRow("IDSFwEndpointAccessRuleAuthnSettings");
      // Tri-state: null when the key is absent, so a request can edit settings without restating
      // the MFA switch.
      Boolean isMFAEnabled = attributes.has("is_mfa_enabled") ? Boolean.valueOf(attributes.optBoolean("is_mfa_enabled")) : null;
      // Settings are edited when MFA is switched on now, or when the key is absent and the stored
      // flag is already 3. With the key absent and the flag not 3, neither branch runs and the
      // default failure is returned.
      if ((isMFAEnabled == null && ((Long)accessRuleRow.get("ACCESS_TYPE_FLAG")).longValue() == 3L) || Boolean.TRUE.equals(isMFAEnabled)) {
        // A size of -1 for the factor config table returns the default failure before anything
        // changes.
        if (endpointAccessRuleDO.size("IDSFwEndpointAccessRuleVsAuthnFactorConfig") == -1)
          return responseObject; 
        // The flag changes only in the in-memory DataObject here; an early return below discards
        // it, because nothing is written until the final update.
        accessRuleRow.set("ACCESS_TYPE_FLAG", 3L);
        endpointAccessRuleDO.updateRow(accessRuleRow);
        // Each required setting must come either from the request or from the stored row. Example:
        // a request without authn_token_timeout passes when the row already holds one, while 0 or
        // a negative value fails even if a stored value exists. A non-numeric value makes getInt
        // throw, which the catch reports as unknown_error.
        if (attributes.has("authn_token_timeout")) {
          if (attributes.getInt("authn_token_timeout") <= 0) {
            LOGGER.log(Level.INFO, "SettingsHandler.updateProductEndpointSensitiveResourcesSettings(): 'authn_token_timeout' property value must be greater than 0");
            return responseObject;
          } 
          authnSettingsRow.set("AUTHN_TOKEN_TIMEOUT", attributes.getInt("authn_token_timeout"));
        } else if (authnSettingsRow.get("AUTHN_TOKEN_TIMEOUT") == null) {
          LOGGER.log(Level.INFO, "SettingsHandler.updateProductEndpointSensitiveResourcesSettings(): 'authn_token_timeout' property cannot be null");
          return responseObject;
        } 
        if (attributes.has("authn_token_timeout_unit_type")) {
          authnSettingsRow.set("AUTHN_TOKEN_TIMEOUT_UNIT_TYPE", attributes.getInt("authn_token_timeout_unit_type"));
        } else if (authnSettingsRow.get("AUTHN_TOKEN_TIMEOUT_UNIT_TYPE") == null) {
          LOGGER.log(Level.INFO, "SettingsHandler.updateProductEndpointSensitiveResourcesSettings(): 'authn_token_timeout_unit_type' property cannot be null");
          return responseObject;
        } 
        // optInt turns a non-numeric value into 0 instead of failing.
        if (attributes.has("action_not_enrolled"))
          authnSettingsRow.set("ACTION_NOT_ENROLLED", attributes.optInt("action_not_enrolled")); 
        if (attributes.has("is_mfa_trust_allowed"))
            authnSettingsRow.set("IS_MFA_TRUST_ALLOWED", attributes.getBoolean("is_mfa_trust_allowed")); 
        // Reads the row after the possible update above, so trust counts as enabled if this
        // request turns it on or it was already on; a null stored value counts as off.
        boolean isMFATrustEnabled = (authnSettingsRow.get("IS_MFA_TRUST_ALLOWED") != null) ? ((Boolean)authnSettingsRow.get("IS_MFA_TRUST_ALLOWED")).booleanValue() : false;
        // When trust is off, the period fields are neither checked nor written, even if they are
        // sent.
        if (isMFATrustEnabled && attributes.has("mfa_trust_period")) {
          if (attributes.optInt("mfa_trust_period") <= 0) {
            LOGGER.log(Level.INFO, "SettingsHandler.updateProductEndpointSensitiveResourcesSettings(): mfa_trust_period property value must be greater than 0");
            return responseObject;
          } 
          authnSettingsRow.set("MFA_TRUST_PERIOD", attributes.get("mfa_trust_period"));
        } else if (isMFATrustEnabled &&
          authnSettingsRow.get("MFA_TRUST_PERIOD") == null) {
          LOGGER.log(Level.INFO, "SettingsHandler.updateProductEndpointSensitiveResourcesSettings(): 'mfa_trust_period' property cannot be null, if trust is enabled");
          return responseObject;
        } 
        if (isMFATrustEnabled && attributes.has("mfa_trust_period_unit_type")) {
          authnSettingsRow.set("MFA_TRUST_PERIOD_UNIT_TYPE", attributes.get("mfa_trust_period_unit_type"));
        } else if (isMFATrustEnabled &&
          authnSettingsRow.get("MFA_TRUST_PERIOD_UNIT_TYPE") == null) {
          LOGGER.log(Level.INFO, "SettingsHandler.updateProductEndpointSensitiveResourcesSettings(): 'mfa_trust_period_unit_type' property cannot be null, if trust is enabled");
          return responseObject;
        } 
        endpointAccessRuleDO.updateRow(authnSettingsRow);
        // Resource handling runs only when the loaded module is named SensitiveResources, compared
        // ignoring case.
        Row endpointModuleRow = endpointAccessRuleDO.getFirstRow("IDSFwEndpointModule");
        if (endpointModuleRow != null) {
          String endpointModuleName = (String)endpointModuleRow.get("NAME");
          if ("SensitiveResources".equalsIgnoreCase(endpointModuleName)) {
            // An absent resources key leaves the stored resource rows untouched; a present array
            // replaces them as a whole.
            JSONArray resources = attributes.optJSONArray("resources");
            Set<String> validResourceSet = new HashSet<>();
            HashMap<String, HashSet<String>> permissionData = new HashMap<>();
            // Builds the set to store, in which a bare action covers all its permissions, so its
            // permission entries are dropped whatever their order. Example: ["A.p1", "A", "B.p2"]
            // gives {A, B.p2}, and ["A", "A.p1"] gives {A} because A.p1 is skipped once A is in
            // the set.
            for (int i = 0; resources != null && i < resources.length(); i++) {
              String resource = resources.optString(i);
              String[] actionPermissionData = resource.split("\\.");
              boolean isAction = (actionPermissionData.length == 1);
              String actionName = actionPermissionData[0];
              // Passing false skips the permission check for bare actions, so an action with
              // permissions can still be stored as a whole; one invalid name rejects the whole
              // request.
              boolean isValidResourceData = isValidResource(resource, false);
              if (!isValidResourceData) {
                LOGGER.log(Level.INFO, "SettingsHandler.updateProductEndpointSensitiveResourcesSettings(): Invalid resource name:: {0}", new Object[] { resource });
                return responseObject;
              } 
              if (isAction) {
                validResourceSet.add(actionName);
                permissionData.remove(actionName);
              } else if (!validResourceSet.contains(actionName)) {
                String permissionName = actionPermissionData[1];
                permissionData.computeIfAbsent(actionName, k -> new HashSet<>());
                HashSet<String> permissionList = permissionData.get(actionName);
                permissionList.add(permissionName);
              } 
            } 
            // Only actions not stored as a whole are left in permissionData, and each adds its
            // action.permission names.
            for (String actionName : permissionData.keySet()) {
              List<String> permissionSet = new ArrayList<>(permissionData.get(actionName));
              for (String permissionName : permissionSet)
                validResourceSet.add(actionName + "." + permissionName); 
            } 
            // The rule's existing rows are deleted and the new set is added, so the stored
            // resources become exactly this request's set.
            if (validResourceSet.size() > 0) {
              DeleteQuery resourceDeleteQuery = new DeleteQueryImpl("IDSFwEndpointAccessRuleVsResources");
              resourceDeleteQuery.setCriteria(new Criteria(Column.getColumn("IDSFwEndpointAccessRuleVsResources", "ENDPOINT_ACCESS_RULE_ID"), endpointAccessRuleId, 0));
              CommonUtil.getPersistence().delete(resourceDeleteQuery);
              List<String> resourceList = new ArrayList<>(validResourceSet);
              DataObject accessRuleVsResourcesDO = new WritableDataObject();
              for (String resourceName : resourceList) {
                Row row = new Row("IDSFwEndpointAccessRuleVsResources");
                row.set("RESOURCE_NAME", resourceName);
                row.set("ENDPOINT_ACCESS_RULE_ID", endpointAccessRuleId);
                accessRuleVsResourcesDO.addRow(row);
              } 
              CommonUtil.getPersistence().add(accessRuleVsResourcesDO);
            } else if (resources != null) {
              LOGGER.log(Level.INFO, "SettingsHandler.updateProductEndpointSensitiveResourcesSettings(): Unable to update the authnSettings because authnSetting is enabled but no authnResources are configured...");
              return responseObject;
            } 
          } 
        } 
        // Writes the flag and settings rows edited in memory above.
        CommonUtil.getPersistence().update(endpointAccessRuleDO);
        responseObject.put("status", "success");
        responseObject.put("status_msg", "ads.common.text.updated_successfully");
      } else if (isMFAEnabled != null && !isMFAEnabled.booleanValue()) {
        accessRuleRow.set("ACCESS_TYPE_FLAG", 2L);
        endpointAccessRuleDO.updateRow(accessRuleRow);
        CommonUtil.getPersistence().update(endpointAccessRuleDO);
        responseObject.put("status", "success");
        responseObject.put("status_msg", "ads.common.text.updated_successfully");
      } 
    } catch (Exception e) {
      // A fresh object replaces any partly built response.
      responseObject = new JSONObject();
      responseObject.put("status", "failure");
      responseObject.put("status_msg", "ads.statuscode.displaytext.unknown_error");
      LOGGER.log(Level.SEVERE, "SettingsHandler.updateProductEndpointSensitiveResourcesSettings(): Exception while updating the authnSettings - ", e);
    } 
    return responseObject;
  }
  
  /**
   * Maps each factor config id, as a string, to the JSON of the factor row it points to; configs
   * that share a factor get the same factor JSON. Failures are logged and the map built so far is
   * returned.
   */
  public static JSONObject getAuthnFactorDetails() {
    JSONObject allAuthnFactorData = new JSONObject();
    try {
      SelectQuery authnFactorQuery = DBUtil.getJoinQuery("IDSAuthnFwFactorConfig", "IDSAuthnFwFactor", "AUTHN_FACTOR_ID", "FACTOR_ID", 2, null);
      authnFactorQuery.addSelectColumn(Column.getColumn(null, "*"));
      DataObject authnFactorDO = CommonUtil.getPersistence().get(authnFactorQuery);
      if (authnFactorDO != null && !authnFactorDO.isEmpty()) {
        Iterator<Row> authnFactorConfigItr = authnFactorDO.getRows("IDSAuthnFwFactorConfig");
        while (authnFactorConfigItr.hasNext()) {
          Row factorConfigRow = authnFactorConfigItr.next();
          Long authnFactorConfigId = (Long)factorConfigRow.get("FACTOR_CONFIG_ID");
          Long authnFactorId = (Long)factorConfigRow.get("AUTHN_FACTOR_ID");
          // The factor row is found in the already loaded DataObject by matching FACTOR_ID to the
          // config's AUTHN_FACTOR_ID, so no query runs per config.
          Criteria authnFactorCrit = new Criteria(Column.getColumn("IDSAuthnFwFactor", "FACTOR_ID"), authnFactorId, 0);
          Row factorRow = authnFactorDO.getRow("IDSAuthnFwFactor", authnFactorCrit);
          allAuthnFactorData.put(authnFactorConfigId.toString(), DBUtil.getRowAsJSON(factorRow));
        } 
      } 
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "SettingsHandler.getAuthnFactorDetails(): Exception while getting all authnFactor related data - ", e);
    } 
    return allAuthnFactorData;
  }
  
  /**
   * Shorthand for the full lookup with no resource filter and no extra criteria.
   */
  public static JSONObject getEndpointAccessRuleDetails(String endpointName, String endpointModuleName) throws Exception {
    return getEndpointAccessRuleDetails(endpointName, endpointModuleName, null);
  }
  
  /**
   * The same lookup without extra criteria.
   */
  public static JSONObject getEndpointAccessRuleDetails(String endpointName, String endpointModuleName, String resourceName) throws Exception {
    return getEndpointAccessRuleDetails(endpointName, endpointModuleName, resourceName, null);
  }
  
  /**
   * Looks up an access rule of the named endpoint and module and returns its row as JSON with
   * AUTHN_SETTINGS and AUTHN_FACTOR_CONFIG_LIST, plus RESOURCES when a resource filter matched. It
   * returns null when nothing matches. Unlike the other readers here, it lets exceptions reach the
   * caller.
   */
  public static JSONObject getEndpointAccessRuleDetails(String endpointName, String endpointModuleName, String resourceName, Criteria accessRuleSpaceCriteria) throws Exception {
    JSONObject accessRuleData = null;
    Criteria accessRuleCrit = new Criteria(Column.getColumn("IDSFwEndpoint", "NAME"), endpointName, 0);
    accessRuleCrit = accessRuleCrit.and(new Criteria(Column.getColumn("IDSFwEndpointModule", "NAME"), endpointModuleName, 0));
    // Caller criteria narrow the rule set further and are ANDed with the endpoint and module
    // names.
    if (accessRuleSpaceCriteria != null)
      accessRuleCrit = accessRuleCrit.and(accessRuleSpaceCriteria); 
    SelectQuery endpointAccessRuleQuery = new SelectQueryImpl(Table.getTable("IDSFwEndpointAccessRule"));
    endpointAccessRuleQuery.addJoin(new Join("IDSFwEndpointAccessRule", "IDSFwEndpointModule", new String[] { "ENDPOINT_MODULE_ID" }, new String[] { "ENDPOINT_MODULE_ID" }, 2));
    endpointAccessRuleQuery.addJoin(new Join("IDSFwEndpointModule", "IDSFwEndpoint", new String[] { "ENDPOINT_ID" }, new String[] { "ENDPOINT_ID" }, 2));
    // A permission name also matches a rule that stores its bare action. Example: "A.p1" matches
    // rows "A.p1" or "A", while "A" matches only "A".
    if (resourceName != null) {
      String[] splittedActionPermissionId = resourceName.split("\\.");
      Boolean isAction = (splittedActionPermissionId.length == 1);
      Criteria resourcesCrit = new Criteria(Column.getColumn("IDSFwEndpointAccessRuleVsResources", "RESOURCE_NAME"), resourceName, 0);
      if (!isAction)
        resourcesCrit = resourcesCrit.or(new Criteria(Column.getColumn("IDSFwEndpointAccessRuleVsResources", "RESOURCE_NAME"), splittedActionPermissionId[0], 0)); 
      accessRuleCrit = accessRuleCrit.and(resourcesCrit);
      // The resource join and its columns are added only when filtering, so RESOURCES can appear
      // only then.
      endpointAccessRuleQuery.addJoin(new Join("IDSFwEndpointAccessRule", "IDSFwEndpointAccessRuleVsResources", new String[] { "ACCESS_RULE_ID" }, new String[] { "ENDPOINT_ACCESS_RULE_ID" }, 1));
      endpointAccessRuleQuery.addSelectColumn(Column.getColumn("IDSFwEndpointAccessRuleVsResources", "*"));
    } 
    endpointAccessRuleQuery.addJoin(new Join("IDSFwEndpointAccessRule", "IDSFwEndpointAccessRuleAuthnSettings", new String[] { "ACCESS_RULE_ID" }, new String[] { "ENDPOINT_ACCESS_RULE_ID" }, 1));
    endpointAccessRuleQuery.addJoin(new Join("IDSFwEndpointAccessRule", "IDSFwEndpointAccessRuleVsAuthnFactorConfig", new String[] { "ACCESS_RULE_ID" }, new String[] { "ENDPOINT_ACCESS_RULE_ID" }, 1));
    endpointAccessRuleQuery.setCriteria(accessRuleCrit);
    // Only these rule and endpoint columns are selected, so the returned rule JSON holds just
    // them.
    endpointAccessRuleQuery.addSelectColumn(Column.getColumn("IDSFwEndpointAccessRule", "ACCESS_RULE_ID"));
    endpointAccessRuleQuery.addSelectColumn(Column.getColumn("IDSFwEndpoint", "ENDPOINT_ID"));
    endpointAccessRuleQuery.addSelectColumn(Column.getColumn("IDSFwEndpointModule", "ENDPOINT_ID"));
    endpointAccessRuleQuery.addSelectColumn(Column.getColumn("IDSFwEndpointAccessRule", "ENDPOINT_MODULE_ID"));
    endpointAccessRuleQuery.addSelectColumn(Column.getColumn("IDSFwEndpointAccessRule", "ACCESS_TYPE_FLAG"));
    endpointAccessRuleQuery.addSelectColumn(Column.getColumn("IDSFwEndpointAccessRuleAuthnSettings", "*"));
    endpointAccessRuleQuery.addSelectColumn(Column.getColumn("IDSFwEndpointAccessRuleVsAuthnFactorConfig", "*"));
    DataObject accessRuleDO = CommonUtil.getPersistence().get(endpointAccessRuleQuery);
    if (accessRuleDO != null && !accessRuleDO.isEmpty()) {
      // When several rules match, only the first rule row and the first authn settings row are
      // reported, while the factor config list takes every loaded row.
      accessRuleData = DBUtil.getRowAsJSON(accessRuleDO.getFirstRow("IDSFwEndpointAccessRule"));
      JSONObject authnSettings = DBUtil.getRowAsJSON(accessRuleDO.getFirstRow("IDSFwEndpointAccessRuleAuthnSettings"));
      accessRuleData.put("AUTHN_SETTINGS", authnSettings);
      JSONArray accessRuleFactorConfigList = new JSONArray();
      if (accessRuleDO.size("IDSFwEndpointAccessRuleVsAuthnFactorConfig") > 0) {
        Iterator<Row> accessRuleFactorConfigItr = accessRuleDO.getRows("IDSFwEndpointAccessRuleVsAuthnFactorConfig");
        while (accessRuleFactorConfigItr.hasNext()) {
          Row accessRuleVsFactorConfigRow = accessRuleFactorConfigItr.next();
          accessRuleFactorConfigList.put(DBUtil.getRowAsJSON(accessRuleVsFactorConfigRow));
        } 
      } 
      accessRuleData.put("AUTHN_FACTOR_CONFIG_LIST", accessRuleFactorConfigList);
      // RESOURCES holds only the first matching resource row.
      if (accessRuleDO.size("IDSFwEndpointAccessRuleVsResources") > 0) {
        JSONObject accessRuleResources = DBUtil.getRowAsJSON(accessRuleDO.getFirstRow("IDSFwEndpointAccessRuleVsResources"));
        accessRuleData.put("RESOURCES", accessRuleResources);
      } 
    } 
    return accessRuleData;
  }
  
  /**
   * Checks a resource name against the re-authentication catalogue. A bare action must be a
   * catalogue key, and action.permission must name a listed permission of that action. Example
   * with A mapped to [p1, p2]: "A.p1" is valid, while "A.p3" and "C" are not. Bare "A" is valid
   * when the flag is false; with the flag true, it is valid only if A's list is null or empty.
   */
  public static boolean isValidResource(String resourceName, boolean isPermissionCheckRequiredForAction) {
    try {
      // A null name throws here; the catch logs it and returns false.
      String[] splittedActionPermissionList = resourceName.split("\\.");
      boolean isAction = (splittedActionPermissionList.length == 1);
      String actionName = isAction ? resourceName : splittedActionPermissionList[0];
      LinkedHashMap<String, List<String>> actionPermissionList = IDSFilterResources.getReAuthnActionPermissions();
      if (!actionPermissionList.containsKey(actionName))
        return false; 
      List<String> permissionList = actionPermissionList.get(actionName);
      if (isAction && (permissionList == null || permissionList.size() == 0 || !isPermissionCheckRequiredForAction))
        return true; 
      // Reached for permissions, and for a bare action with a non-empty list when the permission
      // check is required; the latter falls through to false.
      if (!isAction && permissionList != null && permissionList.contains(splittedActionPermissionList[1]))
        return true; 
      return false;
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "SettingsHandler.isValidResource(): Exception - ", e);
      return false;
    } 
  }
}
