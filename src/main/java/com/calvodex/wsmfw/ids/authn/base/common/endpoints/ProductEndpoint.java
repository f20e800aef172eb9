/*
 * Gates sensitive resources and other endpoint modules behind multi-factor re-authentication,
 * using access rules looked up per user, module and resource. verifyAccess and preAuth read the
 * rule and look for existing proof: a type-1 authn token tied to the session or passed as a
 * parameter, or a type-2 trust token named by a cookie. If none is found, they check the user's
 * two-factor enrollment and either let the request through or open an MFA transaction and return
 * its id. createMFATransaction stores the resource details and MFA settings in the transaction.
 * createAuthnToken and createMFATrustToken later read them back to record the resource, with an
 * expiry, on those tokens. The trust cookie name is built the same way on write and on read: a
 * fixed prefix plus the SHA-256 hash of login@domain.
 */
package com.calvodex.wsmfw.ids.authn.base.common.endpoints;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.mfa.MFAMigrationHandler;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.security.CipherUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.wsmfw.ids.authn.base.common.enrollment.EnrollmentHandler;
import com.calvodex.wsmfw.ids.authn.base.common.enrollment.EnrollmentToken;
import com.calvodex.wsmfw.ids.authn.base.common.handlers.SettingsHandler;
import com.calvodex.wsmfw.ids.authn.base.common.interfaces.MFAProductInterface;
import com.calvodex.wsmfw.ids.authn.base.common.mfa.MFAController;
import com.calvodex.wsmfw.ids.authn.base.common.mfa.MFAUtil;
import com.calvodex.wsmfw.ids.authn.base.common.mfa.factors.impl.BackupCodeAuthenticator;
import com.calvodex.wsmfw.ids.authn.base.common.sessionmgmt.state.State;
import com.calvodex.wsmfw.ids.authn.base.common.sessionmgmt.state.StateManager;
import com.calvodex.wsmfw.ids.authn.base.common.sessionmgmt.token.AuthnToken;
import com.calvodex.wsmfw.ids.authn.base.common.sessionmgmt.token.AuthnTokenManager;
import com.calvodex.wsmfw.ids.authn.base.common.utils.AuthnCommonUtil;
import com.calvodex.wsmfw.ids.core.client.resource.IDSFilterResources;
import com.calvodex.wsmfw.ids.core.client.resource.entities.Action;
import com.calvodex.wsmfw.ids.core.client.resource.entities.Permission;
import com.calvodex.wsmfw.ids.core.client.resource.entities.ResourceInfo;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-request state; every method is static, and the logger and the cookie prefix are the
 * only shared fields.
 */
public class ProductEndpoint {

    private static final Logger LOGGER = Logger.getLogger(ProductEndpoint.class.getName());

    /**
     * The full cookie name appends the SHA-256 hash of "login@domain", so two users in one browser
     * get different cookies. createMFATrustToken and isValidMFATrustTokenExist must build the name
     * identically or a stored trust grant will never be found.
     */
    private static final String SENSITIVERESOURCES_TRUST_COOKIE_PREFIX = "ids_mfatrust_sensitiveresource_";

    /**
     * This method verifies whether the user has access to the sensitive
     * resources or not
     *
     * @param request HttpServletRequest object
     * @param responseJSON JSON object to send the failure response
     * @return boolean -> true when the user has access to resource else false
     */
    public static boolean verifyAccess(HttpServletRequest request, JSONObject responseJSON) {

        // When no resource info is bound to the current request, the method skips every check and
        // reaches the final return true, so unprotected paths are allowed.
        if (IDSFilterResources.getCurrentResourceInfo() != null) {
            try {
                ResourceInfo resourceInfo = IDSFilterResources.getCurrentResourceInfo();
                Action action = resourceInfo.getParentAction();
                Permission currentPermission = resourceInfo.getPermission();
                String actionName = action.getActionName();
                String permissionName = currentPermission.getPermissionName();
                Boolean isReAuthnBypassNotEnrolled = currentPermission.isReAuthnBypassNotEnrolled();
                Boolean isReAuthn = currentPermission.isReAuthn();
                Boolean hasUserContext = currentPermission.hasUserContext();
                Boolean isUnAuthnResource = currentPermission.isUnAuthnResource();
                Boolean isAPIAuthenticatedResource = currentPermission.isAPIAuthenticatedResource();
                Long userId = null;
                String loginName = null;
                String domainName = null;
                // Builds the key that access rules are matched on. For example, action "Reports"
                // with permission "Export" gives "Reports.Export", while permission
                // "ALL_PERMISSION" (any case) gives just "Reports".
                String resourceName = !"ALL_PERMISSION".equalsIgnoreCase(permissionName) ? actionName + "." + permissionName : actionName;
                Boolean isValidIDSToken = false;
                boolean isMFARequiredResource = false;
                // These details travel into the MFA transaction, where createAuthnToken later
                // reads IS_API_AUTHENTICATED_RESOURCE to decide whether to bind the token to a
                // session.
                JSONObject resourceDetails = new JSONObject();
                resourceDetails.put("RESOURCE_NAME", resourceName);
                resourceDetails.put("IS_UNAUTHN_RESOURCE", isUnAuthnResource);
                resourceDetails.put("IS_API_AUTHENTICATED_RESOURCE", isAPIAuthenticatedResource);
                // Permissions not flagged for re-authentication pass before any credential or
                // access-rule lookup is made.
                if (!isReAuthn) {
                    return true;
                }

                Credential userCredential = AuthUtil.getUserCredential();

                // Picks the source of the user identity. API-authenticated resources, and
                // anonymous calls to an unauthenticated resource that carries user context, ask
                // the product implementation. A logged-in user on an authenticated resource uses
                // the session credential. Every other mix, such as a logged-in user on an
                // unauthenticated resource or an anonymous call without user context, is rejected
                // as an invalid request.
                if ((userCredential == null && hasUserContext && isUnAuthnResource) || isAPIAuthenticatedResource) {
                    JSONObject userDetails = ((MFAProductInterface) ObjectFactory.getInstance().getMFAProductInterfaceImpl()).getUserDetailsForRequest(request, actionName, permissionName);
                    if (userDetails == null) {
                        responseJSON.put("status_msg", "ads.common.error.user_not_found");
                        return false;
                    }
                    // optLong and optString return 0 and empty string when a key is absent, so a
                    // partial user record still continues with those values.
                    userId = userDetails.optLong("user_id");
                    loginName = userDetails.optString("login_name");
                    domainName = userDetails.optString("domain_name");
                } else if (userCredential != null && !isUnAuthnResource) {
                    userId = userCredential.getUserId();
                    loginName = userCredential.getLoginName();
                    domainName = userCredential.getDomainName();
                } else {
                    responseJSON.put("status", "Failure");
                    responseJSON.put("resource", resourceName);
                    responseJSON.put("status_msg", "ads.common.error.invalid_request");
                    return false;
                }

                // The product implementation may scope the rule lookup to a space through a
                // criteria. A null criteria falls back to the unscoped lookup, and the same
                // pattern repeats in preAuth, createAuthnToken and createMFATrustToken.
                Criteria accessRuleSpaceCrit = ((MFAProductInterface) ObjectFactory.getInstance().getMFAProductInterfaceImpl()).getAccessRuleSpaceCriteria(userId, "SensitiveResources", resourceName, request);
                JSONObject accessRuleData;
                if (accessRuleSpaceCrit != null) {
                    accessRuleData = SettingsHandler.getEndpointAccessRuleDetails("IdentityServer", "SensitiveResources", resourceName, accessRuleSpaceCrit);
                } else {
                    accessRuleData = SettingsHandler.getEndpointAccessRuleDetails("IdentityServer", "SensitiveResources", resourceName);
                }
                // A resource with no access rule is not protected, so access is granted.
                if (accessRuleData == null) {
                    return true;
                }
                // optLong yields 0 when ACCESS_RULE_ID is missing, which the check below treats as
                // having no rule.
                Long endpointAccessRuleId = accessRuleData.optLong("ACCESS_RULE_ID");
                Long accessTypeFlag = accessRuleData.optLong("ACCESS_TYPE_FLAG");
                JSONArray factorConfigList = accessRuleData.optJSONArray("AUTHN_FACTOR_CONFIG_LIST");
                JSONObject authnSettings = accessRuleData.optJSONObject("AUTHN_SETTINGS");
                JSONObject resources = accessRuleData.optJSONObject("RESOURCES");
                // MFA applies only when all of these hold: a non-zero rule id, an ACCESS_TYPE_FLAG
                // of exactly 3, at least one factor config, a non-empty RESOURCES object and
                // present AUTHN_SETTINGS. Failing any one of them lets the request through.
                if (endpointAccessRuleId != 0L && accessTypeFlag == 3L && factorConfigList.length() > 0 && resources != null && resources.length() > 0 && authnSettings != null) {
                    isMFARequiredResource = true;
                }
                if (!isMFARequiredResource) {
                    return true;
                }

                Long endpointModuleId = accessRuleData.optLong("ENDPOINT_MODULE_ID");
                // Session-less callers may present a token as the ids_authn_token parameter. It is
                // validated against the resolved userId with no session id and is consumed for
                // this resource. A supplied but invalid token fails at once, while an absent one
                // falls through to the other checks.
                if ((hasUserContext && isUnAuthnResource) || isAPIAuthenticatedResource) {
                    String idsAuthnTokenValue = request.getParameter("ids_authn_token");
                    if (!StrUtil.isEmpty(idsAuthnTokenValue)) {
                        if (!ProductEndpoint.isValidAuthnTokenExist(endpointModuleId, resourceName, idsAuthnTokenValue, null, userId, true)) {
                            responseJSON.put("status", "Failure");
                            responseJSON.put("resource", resourceName);
                            responseJSON.put("status_msg", "Please enter a valid Authntoken");
                            return false;
                        }
                        // Records the verified user on the request for later handling in the same
                        // request.
                        request.setAttribute("USER_ID", userId);
                        isValidIDSToken = true;
                    }
                }

                boolean isTrustEnabled = authnSettings.optBoolean("IS_MFA_TRUST_ALLOWED");
                // Checked in short-circuit order: the parameter token already accepted above, then
                // the session-bound token (consumed for this resource), then the trust cookie only
                // when the rule allows trust. Without a session credential, the session-bound
                // check throws inside its own try block and returns false.
                boolean isValidTokenExist = isValidIDSToken
                        || ProductEndpoint.isValidAuthnTokenExist(endpointModuleId, resourceName, true)
                        || (isTrustEnabled && ProductEndpoint.isValidMFATrustTokenExist(request, endpointModuleId, resourceName, loginName, domainName, userId));

                if (isValidTokenExist) {
                    return true;
                }
                // From here on the only way to pass without MFA is the not-enrolled bypass below.
                boolean isMFARequired = true;

                JSONArray authDetailsList = getUserFactorConfigList(loginName, domainName);
                EnrollmentToken enrollmentToken = new EnrollmentToken(userId, authnSettings, authDetailsList);
                // A permission flagged to bypass re-authentication for unenrolled users forces
                // action 2, overriding the rule's ACTION_NOT_ENROLLED. Any value other than 2
                // leads to the mfa_required response.
                int actionNotEnrolled = Boolean.TRUE.equals(isReAuthnBypassNotEnrolled) ? 2 : authnSettings.optInt("ACTION_NOT_ENROLLED");

                // The bypass applies only to users who are not enrolled; enrolled users must still
                // complete the factors.
                if (actionNotEnrolled == 2 && !enrollmentToken.isEnrolled()) {
                    LOGGER.log(Level.INFO, "ProductEndpoint.verifyAccess(): User not enrolled and allowed to perform the action for the resource:: {0}", resourceName);
                    isMFARequired = false;
                }
                if (!isMFARequired) {
                    return true;
                }
                // Signals the caller to run re-authentication for this resource rather than
                // reporting a hard failure.
                responseJSON.put("status", "mfa_required");
                responseJSON.put("resource", resourceName);
                responseJSON.put("status_msg", "Re-authentication Required");
                // Only session-less callers get a transaction id and a callback URL.
                // createMFATransaction returns an empty string on failure, so txn_id can be empty.
                if ((hasUserContext && isUnAuthnResource) || isAPIAuthenticatedResource) {
                    responseJSON.put("txn_id", ProductEndpoint.createMFATransaction(enrollmentToken, authnSettings, resourceDetails, endpointAccessRuleId, userId, domainName, "SensitiveResources"));
                    responseJSON.put("callback_url", request.getRequestURL());
                }
                return false;
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "ProductEndpoint.verifyAccess(): Exception occurred while authenticating the access for SensitiveResources - ", ex);
                responseJSON.put("status", "Failure");
                responseJSON.put("status_msg", "ads.statuscode.displaytext.unknown_error");
                return false;
            }
        }
        return true;
    }

    /**
     * Decides before factor verification whether the user must authenticate, for
     * SensitiveResources or for a module named by module_name. The returned JSON carries a status
     * and a preauthn_result of deny, allow (with txn_id) or bypass. When nothing applies it stays
     * at deny.
     */
    public static JSONObject preAuth(HttpServletRequest request) {
        JSONObject responseJSON = new JSONObject();
        String message;
        // These defaults stand for every early return and for the exception path, which only
        // overwrites status_msg.
        responseJSON.put("status", "failure");
        responseJSON.put("preauthn_result", "deny");
        try {
            String endpointModuleName = request.getParameter("module_name");
            JSONObject requestObject = JSONUtil.convertRequestToJSON(request);

            Long userId;
            String loginName, domainName;
            String resourceName = null;
            // SensitiveResources needs a logged-in session and a resource name that
            // SettingsHandler accepts. Every other module identifies the user from the user_name
            // and domain_name parameters, with "-" used when no domain is given.
            if ("SensitiveResources".equalsIgnoreCase(endpointModuleName)) {
                Credential userCredential = AuthUtil.getUserCredential();
                if (userCredential == null || !requestObject.has("resource") || !SettingsHandler.isValidResource(requestObject.optString("resource"), true)) {
                    // This exact message is matched in the catch block so that it reaches the
                    // caller as status_msg instead of the generic error.
                    throw new Exception("ads.common.error.invalid_request");
                }
                userId = userCredential.getUserId();
                loginName = userCredential.getLoginName();
                domainName = userCredential.getDomainName();
                resourceName = requestObject.getString("resource");
            } else {
                if (!requestObject.has("user_name")) {
                    throw new Exception("ads.common.error.invalid_request");
                }
                loginName = requestObject.optString("user_name");
                domainName = requestObject.optString("domain_name", "-");
                // Looks up the AaaLogin row matching both login name and domain. No row returns
                // user_not_found while still denying.
                Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0));
                Row userRow = DBUtil.getRowFromTable("AaaLogin", criteria);
                if (userRow == null) {
                    responseJSON.put("status_msg", "ads.common.error.user_not_found");
                    return responseJSON;
                }
                // The user id comes from the login table, so the named user needs no session at
                // this point.
                userId = (Long) userRow.get("USER_ID");
            }

            Criteria accessRuleSpaceCriteria = ((MFAProductInterface) ObjectFactory.getInstance().getMFAProductInterfaceImpl()).getAccessRuleSpaceCriteria(userId, endpointModuleName, resourceName, request);
            JSONObject accessRuleData;
            if (accessRuleSpaceCriteria != null) {
                accessRuleData = SettingsHandler.getEndpointAccessRuleDetails("IdentityServer", endpointModuleName, resourceName, accessRuleSpaceCriteria);
            } else {
                accessRuleData = SettingsHandler.getEndpointAccessRuleDetails("IdentityServer", endpointModuleName, resourceName);
            }
            if (accessRuleData != null) {
                Long endpointModuleId = accessRuleData.optLong("ENDPOINT_MODULE_ID");
                Long endpointAccessRuleId = accessRuleData.optLong("ACCESS_RULE_ID");
                JSONObject authnSettings = accessRuleData.optJSONObject("AUTHN_SETTINGS");
                Long accessTypeFlag = accessRuleData.optLong("ACCESS_TYPE_FLAG");
                JSONArray factorConfigList = accessRuleData.optJSONArray("AUTHN_FACTOR_CONFIG_LIST");
                // Only flag 3 with at least one factor config triggers MFA, and any other rule
                // bypasses below. Unlike verifyAccess, this check does not look at the rule id or
                // the RESOURCES.
                if (accessTypeFlag == 3L && factorConfigList.length() > 0) {

                    // Verifying the authntokenExistence for SENSITIVERESOURCES ModuleName
                    if ("SensitiveResources".equalsIgnoreCase(endpointModuleName)) {
                        // For sensitive resources, the rule's RESOURCES must name a configured
                        // resource. A missing RESOURCE_NAME means the resource is invalid or
                        // disabled, and the request is denied.
                        JSONObject resources = accessRuleData.optJSONObject("RESOURCES") != null ? accessRuleData.getJSONObject("RESOURCES") : new JSONObject();
                        String configuredResourceName = resources.optString("RESOURCE_NAME", null);
                        if (configuredResourceName == null) {
                            responseJSON.put("status_msg", "ads.common.error.invalid_request");
                            responseJSON.put("preauthn_result", "deny");
                            LOGGER.log(Level.INFO, "ProductEndpoint.preAuth(): The resource:: {0} is either invalid or not enabled", new Object[]{resourceName});
                            return responseJSON;
                        }

                        boolean isTrustEnabled = authnSettings.optBoolean("IS_MFA_TRUST_ALLOWED");
                        // Checked with destroyOneTimeToken false, so a pre-authentication probe
                        // does not use up the session grant that verifyAccess consumes later. The
                        // trust cookie is consulted only when the rule allows trust.
                        if (isValidAuthnTokenExist(endpointModuleId, resourceName, false)
                                || (isTrustEnabled && isValidMFATrustTokenExist(request, endpointModuleId, resourceName, loginName, domainName, userId))) {
                            LOGGER.log(Level.INFO, "ProductEndpoint.preAuth(): MFA bypassed, because the user have valid token");
                            responseJSON.put("status", "success");
                            responseJSON.put("preauthn_result", "bypass");
                            return responseJSON;
                        }

                    }
                    // Enrollment is judged from the user's two-factor mode, mapped to at most one
                    // factor config by getUserFactorConfigList.
                    JSONArray authDetailsList = getUserFactorConfigList(loginName, domainName);
                    // Every branch below reads isEnrolled from this token, and the allow branch
                    // also hands it to createMFATransaction to build the factor list.
                    EnrollmentToken enrollmentToken = new EnrollmentToken(userId, authnSettings, authDetailsList);
                    JSONObject resourceDetails = new JSONObject();
                    resourceDetails.put("RESOURCE_NAME", resourceName);
                    // Enrolled users get allow together with a new transaction id for the factor
                    // flow.
                    if (enrollmentToken.isEnrolled()) {
                        responseJSON.put("status", "success");
                        responseJSON.put("preauthn_result", "allow");
                        responseJSON.put("txn_id", createMFATransaction(enrollmentToken, authnSettings, resourceDetails, endpointAccessRuleId, userId, domainName, endpointModuleName));
                    } else if (!enrollmentToken.isEnrolled() && authnSettings.optInt("ACTION_NOT_ENROLLED", 1) == 2) {
                        responseJSON.put("status", "success");
                        responseJSON.put("preauthn_result", "bypass");
                    } else {
                        message = "ids.authn.mfa.preauth.status_msg.not_enrolled";
                        responseJSON.put("status_msg", message);
                        JSONObject auditData = new JSONObject();
                        if ("SensitiveResources".equalsIgnoreCase(endpointModuleName)) {
                            auditData.put("resource", request.getParameter("resource"));
                        }
                        auditData.put("user_id", userId);
                        auditData.put("module_name", endpointModuleName);
                        auditData.put("result", "failure");
                        auditData.put("status", "Not Enrolled");
                        // The audit record stores the localized message text, while the response
                        // carries only the message key.
                        auditData.put("status_msg", I18N.getInstance().getBundle().getString(message));
                        auditData.put("ip_address", request.getRemoteAddr());
                        auditData.put("user_agent", request.getHeader("User-Agent"));
                        MFAUtil.auditAttempt(auditData);
                    }
                } else {
                    responseJSON.put("status", "success");
                    responseJSON.put("preauthn_result", "bypass");
                    LOGGER.log(Level.INFO, "ProductEndpoint.preAuth(): MFA not enabled for the endpoint's module:: {0}", endpointModuleName);
                }
            } else {
                message = "ads.common.error.invalid_request";
                responseJSON.put("status_msg", message);
                LOGGER.log(Level.INFO, "ProductEndpoint.preAuth(): The endpointModule is empty due to invalid request");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "ProductEndpoint.preAuth(): Exception while performing preAuth - ", ex);
            // Only the invalid_request key passes through; any other exception text is replaced
            // with unknown_error in the response.
            message = ex.getMessage() != null && "ads.common.error.invalid_request".equalsIgnoreCase(ex.getMessage()) ? ex.getMessage() : "ads.statuscode.displaytext.unknown_error";
            responseJSON.put("status_msg", message);
        }
        return responseJSON;
    }

    /**
     * Grants the resource named in the transaction's ENDPOINT_PROPS.RESOURCE_DETAILS on a type-1
     * authn token for this module, creating or extending the token. Returns the token, or null
     * when the rule has no authn settings or any step throws.
     */
    public static AuthnToken createAuthnToken(HttpServletRequest request, Long userId, JSONObject transactionData) {
        try {
            JSONObject endpointProps = transactionData.optJSONObject("ENDPOINT_PROPS");
            JSONObject resourceDetails = endpointProps.optJSONObject("RESOURCE_DETAILS");
            String resourceName = resourceDetails.optString("RESOURCE_NAME");
            Boolean isAPIAuthenticatedResource = resourceDetails.optBoolean("IS_API_AUTHENTICATED_RESOURCE", false);
            Criteria accessRuleSpaceCrit = ((MFAProductInterface) ObjectFactory.getInstance().getMFAProductInterfaceImpl()).getAccessRuleSpaceCriteria(userId, "SensitiveResources", resourceName, request);
            JSONObject accessRuleData;
            if (accessRuleSpaceCrit != null) {
                accessRuleData = SettingsHandler.getEndpointAccessRuleDetails("IdentityServer", "SensitiveResources", resourceName, accessRuleSpaceCrit);
            } else {
                accessRuleData = SettingsHandler.getEndpointAccessRuleDetails("IdentityServer", "SensitiveResources", resourceName);
            }
            Long endpointModuleId = accessRuleData.optLong("ENDPOINT_MODULE_ID");
            JSONObject authnSettings = accessRuleData.optJSONObject("AUTHN_SETTINGS");
            if (authnSettings == null) {
                return null;
            }
            Long currentTime = System.currentTimeMillis();
            int tokenPeriod = authnSettings.getInt("AUTHN_TOKEN_TIMEOUT");
            int tokenPeriodUnitType = authnSettings.getInt("AUTHN_TOKEN_TIMEOUT_UNIT_TYPE");

            // The expiry is now plus the configured timeout converted to milliseconds. For
            // example, if the conversion yields 900000, a grant made at time T expires at
            // T+900000.
            Long resourceExpiryTime = currentTime + AuthnCommonUtil.constructMilliSeconds(tokenPeriod, tokenPeriodUnitType);
            Long aaaSessionId = null;
            // Session users get a token bound to their session id. API-authenticated resources
            // keep a null session id, so their token is found by value instead, as verifyAccess
            // does with ids_authn_token.
            if (AuthUtil.getUserCredential() != null & !isAPIAuthenticatedResource) {
                aaaSessionId = AuthUtil.getUserCredential().getSessionId();
            }
            AuthnToken authnToken = AuthnTokenManager.getToken(null, aaaSessionId, endpointModuleId, 1L);

            // An expired token is destroyed and replaced by a new one. A live token keeps the
            // later of its own expiry and the new resource's expiry: with a token at T+10min, a
            // new resource at T+15min moves the token to T+15min, while one at T+5min leaves it at
            // T+10min but still records the resource with T+5min.
            if (authnToken == null || authnToken.isExpired()) {
                if (authnToken != null && authnToken.isExpired()) {
                    authnToken.destroy();
                }
                HashMap<String, Long> resourcesData = new HashMap<>();
                resourcesData.put(resourceName, resourceExpiryTime);
                // The enrollment id stored here is what the validators compare against, tying the
                // token to this user.
                authnToken = AuthnTokenManager.createToken(endpointModuleId, 1L, EnrollmentHandler.getUserEnrollmentId(userId), resourceExpiryTime, resourcesData, aaaSessionId);
            } else {
                Long authnTokenExpiryTime = authnToken.getExpiryTime();
                if (authnTokenExpiryTime.compareTo(resourceExpiryTime) < 0) {
                    authnToken.setExpiryTime(resourceExpiryTime);
                }
                authnToken.addResource(resourceName, resourceExpiryTime);
                authnToken.update();
            }

            return authnToken;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "ProductEndpoint.createAuthnToken(): Exception while constructing authnToken - ", ex);
        }
        return null;
    }

    /**
     * @param request the HttpServletRequest object
     * @param response the HttpServletResponse object
     * @param userId the userid of the current user
     * @param transactionData the JSONObject denoting the transaction data
     * stored in txn table
     * @param isUnAuthnResource the Boolean flag which denotes whether the
     * resource is unauthenticated resource or not
     * @param isAPIAuthenticatedResource the Boolean flag which denotes whether
     * the resource is serverAPI resource or not
     */
    public static void createMFATrustToken(HttpServletRequest request, HttpServletResponse response, Long userId, JSONObject transactionData, Boolean isUnAuthnResource, Boolean isAPIAuthenticatedResource) {
        // Trust settings come from MFA_PROPS.OTHER_SETTINGS as written by constructMFAProps, where
        // TRUST_VALIDITY_UNITS is stored only if trust was allowed. When it is absent, getInt
        // throws, the exception is logged and no cookie is set.
        try {
            JSONObject mfaProps = transactionData.optJSONObject("MFA_PROPS");
            JSONObject otherSettings = mfaProps.optJSONObject("OTHER_SETTINGS");
            JSONObject endpointProps = transactionData.optJSONObject("ENDPOINT_PROPS");
            JSONObject resourceDetails = endpointProps.optJSONObject("RESOURCE_DETAILS");
            String resourceName = resourceDetails.optString("RESOURCE_NAME", null);
            String loginName = null, domainName = null;
            Credential userCredential = AuthUtil.getUserCredential();

            // The identity is resolved as in verifyAccess, because the login and domain name the
            // trust cookie.
            if ((userCredential == null && isUnAuthnResource) || isAPIAuthenticatedResource) {
                JSONObject userDetails = ((MFAProductInterface) ObjectFactory.getInstance().getMFAProductInterfaceImpl()).getUserDetailsForRequest(request, null, null);
                loginName = userDetails.optString("login_name");
                domainName = userDetails.optString("domain_name");
            } else {
                loginName = userCredential.getLoginName();
                domainName = userCredential.getDomainName();
            }

            Criteria accessRuleSpaceCrit = ((MFAProductInterface) ObjectFactory.getInstance().getMFAProductInterfaceImpl()).getAccessRuleSpaceCriteria(userId, "SensitiveResources", resourceName, request);
            JSONObject accessRuleData;
            if (accessRuleSpaceCrit != null) {
                accessRuleData = SettingsHandler.getEndpointAccessRuleDetails("IdentityServer", "SensitiveResources", resourceName, accessRuleSpaceCrit);
            } else {
                accessRuleData = SettingsHandler.getEndpointAccessRuleDetails("IdentityServer", "SensitiveResources", resourceName);
            }
            Long endpointModuleId = accessRuleData.optLong("ENDPOINT_MODULE_ID");
            JSONObject authnSettings = accessRuleData.optJSONObject("AUTHN_SETTINGS");
            if (authnSettings == null) {
                return;
            }
            Long currentTime = System.currentTimeMillis();

            int trustPeriod = otherSettings.getInt("TRUST_VALIDITY_UNITS");
            int trustPeriodUnitType = otherSettings.getInt("TRUST_VALIDITY_UNIT_TYPE");
            AuthnToken authnToken = null;
            boolean isNewCookieNeeded = false;

            Long trustExpiryTime = AuthnCommonUtil.constructMilliSeconds(trustPeriod, trustPeriodUnitType);
            Long resourceExpiryTime = currentTime + trustExpiryTime;
            // Cookie max-age is in seconds. For example, a trust period of 86400000 ms gives 86400
            // seconds.
            Long cookieExpiryTime = trustExpiryTime / 1000;

            String userData = loginName + "@" + domainName;
            String userDataHashValue = CipherUtil.getSHA256Hash(userData);
            String cookieName = ProductEndpoint.SENSITIVERESOURCES_TRUST_COOKIE_PREFIX + userDataHashValue;
            String trustCookieValue = CommonUtil.getCookie(request, cookieName);

            // An existing trust cookie is reused when its token is live: the resource is added,
            // and the token's expiry is raised if needed. Only a raised expiry forces the cookie
            // to be re-sent, so the browser's expiry keeps pace with the token. An expired token
            // is destroyed.
            if (!StringUtil.isNullOrEmpty(trustCookieValue)) {
                authnToken = AuthnTokenManager.getToken(trustCookieValue, null, endpointModuleId, 2L);
                if (authnToken != null) {
                    if (!authnToken.isExpired()) {
                        Long authnTokenExpiryTime = authnToken.getExpiryTime();
                        if (authnTokenExpiryTime.compareTo(resourceExpiryTime) < 0) {
                            isNewCookieNeeded = true;
                            authnToken.setExpiryTime(resourceExpiryTime);
                        }
                        authnToken.addResource(resourceName, resourceExpiryTime);
                        authnToken.update();
                    } else {
                        authnToken.destroy();
                    }
                }
            }
            // A new type-2 token is created when the lookup found nothing or the token has no
            // value, and a new token always needs a new cookie.
            if (authnToken == null || authnToken.getToken() == null) {
                isNewCookieNeeded = true;
                HashMap<String, Long> resourcesData = new HashMap<>();
                resourcesData.put(resourceName, resourceExpiryTime);
                authnToken = AuthnTokenManager.createToken(endpointModuleId, 2L, EnrollmentHandler.getUserEnrollmentId(userId), resourceExpiryTime, resourcesData);
            }
            if (isNewCookieNeeded) {
                // The Secure flag is set only when the request itself is secure and secure cookies
                // are enabled.
                CommonUtil.setCookie(response, cookieName, authnToken.getToken(), cookieExpiryTime.intValue(), request.isSecure() && CommonUtil.isSecureCookieEnabled(), true);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "ProductEndpoint.createMFATrustToken(): Exception while constructing authnToken - ", ex);
        }
    }

    /**
     * Validates the type-1 token bound to the current session. It fails for a missing token, an
     * expired token (which is also destroyed), a token enrolled to another user, or a resource the
     * token does not cover. When asked, it calls destroy(resourceName) after a successful check;
     * verifyAccess asks for this and preAuth does not.
     */
    private static boolean isValidAuthnTokenExist(Long endpointModuleId, String resourceName, boolean destroyOneTimeToken) {
        try {
            Credential userCred = AuthUtil.getUserCredential();
            // With no session credential, this line throws and the catch block returns false.
            Long userEnrollmentId = EnrollmentHandler.getUserEnrollmentId(userCred.getUserId());
            AuthnToken authnToken = AuthnTokenManager.getToken(null, userCred.getSessionId(), endpointModuleId, 1L);
            if (authnToken != null && authnToken.isExpired()) {
                authnToken.destroy();
                return false;
            }
            if (authnToken == null || !userEnrollmentId.equals(authnToken.getUserEnrollmentId()) || !authnToken.checkResourceValidity(resourceName)) {
                return false;
            }
            if (destroyOneTimeToken) {
                authnToken.destroy(resourceName);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "ProductEndpoint.isValidAuthnTokenExist(): Exception while validation authnToken - ", ex);
            return false;
        }
        return true;
    }

    /**
     * Does the same checks as the session-bound overload, but finds the token by its value and an
     * explicit user id. verifyAccess calls it with a null session id for the ids_authn_token
     * parameter.
     */
    private static boolean isValidAuthnTokenExist(Long endpointModuleId, String resourceName, String tokenValue, Long aaaSessionId, Long userId, boolean destroyOneTimeToken) {
        try {

            Long userEnrollmentId = EnrollmentHandler.getUserEnrollmentId(userId);
            AuthnToken authnToken = AuthnTokenManager.getToken(tokenValue, aaaSessionId, endpointModuleId, 1L);
            if (authnToken != null && authnToken.isExpired()) {
                authnToken.destroy();
                return false;
            }
            if (authnToken == null || !userEnrollmentId.equals(authnToken.getUserEnrollmentId()) || !authnToken.checkResourceValidity(resourceName)) {
                return false;
            }
            if (destroyOneTimeToken) {
                authnToken.destroy(resourceName);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "ProductEndpoint.isValidAuthnTokenExist(): Exception while validation authnToken - ", ex);
            return false;
        }
        return true;
    }

    /**
     * Validates the type-2 trust token named by this user's cookie. Unlike the authn token checks,
     * a successful check consumes nothing, so the trust grant stays usable for its resource until
     * it expires.
     */
    private static boolean isValidMFATrustTokenExist(HttpServletRequest request, Long endpointModuleId, String resourceName, String loginName, String domainName, Long userId) {
        try {
            AuthnToken authnToken;
            Long userEnrollmentId = EnrollmentHandler.getUserEnrollmentId(userId);
            String userData = loginName + "@" + domainName;
            String userDataHashValue = CipherUtil.getSHA256Hash(userData);
            String cookieName = SENSITIVERESOURCES_TRUST_COOKIE_PREFIX + userDataHashValue;
            String trustCookieValue = CommonUtil.getCookie(request, cookieName);

            if (StringUtil.isNullOrEmpty(trustCookieValue)) {
                return false;
            }
            // Same token type as createMFATrustToken creates, so a type-1 session token can never
            // satisfy the trust check.
            authnToken = AuthnTokenManager.getToken(trustCookieValue, null, endpointModuleId, 2l);
            if (authnToken == null) {
                return false;
            }
            if (authnToken.isExpired()) {
                authnToken.destroy();
                return false;
            }
            // The enrollment check stops a cookie from one user's session from vouching for
            // another user with the same resource.
            if (!userEnrollmentId.equals(authnToken.getUserEnrollmentId()) || !authnToken.checkResourceValidity(resourceName)) {
                return false;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "ProductEndpoint.isValidMFATrustTokenExist(): Exception while validating MFA trustToken - ", ex);
            return false;
        }
        return true;
    }

    /**
     * Builds the MFA_PROPS section of a transaction: factor count, timeouts, redirect target,
     * trust and backup-code settings and the factor token. Returns null when no factor token can
     * be built for the enrollment.
     */
    private static JSONObject constructMFAProps(EnrollmentToken enrollmentToken, String endpointModuleName, JSONObject authnSettingsObject) throws Exception {
        JSONObject mfaProps = new JSONObject();
        JSONObject otherSettings = new JSONObject();
        Long accessRuleId = authnSettingsObject.optLong("ENDPOINT_ACCESS_RULE_ID");
        int noOfFactors = authnSettingsObject.getInt("MFA_NO_OF_FACTORS");
        // Trust is never offered for the Login module, whatever the rule says.
        Boolean isTrustEnabled = (Boolean) authnSettingsObject.get("IS_MFA_TRUST_ALLOWED") && !"Login".equalsIgnoreCase(endpointModuleName);

        mfaProps.put("MFA_NO_OF_FACTORS", noOfFactors);
        mfaProps.put("TXN_SESSION_TIMEOUT", authnSettingsObject.opt("TXN_SESSION_TIMEOUT"));
        mfaProps.put("TXN_IDLE_TIMEOUT", authnSettingsObject.opt("TXN_IDLE_TIMEOUT"));

        // REDIRECT_TO is added only when the internal callback property is set.
        String postAuthnCallbackURI = AuthnCommonUtil.getAuthnPropertyValue("ids.authn.internal_callback_uri");
        if (!StringUtil.isNullOrEmpty(postAuthnCallbackURI)) {
            mfaProps.put("REDIRECT_TO", postAuthnCallbackURI);
        }

        // Trust also requires the user to be enrolled, so unenrolled users never get the trust
        // period settings that createMFATrustToken reads.
        otherSettings.put("IS_MFA_TRUST_ALLOWED", (isTrustEnabled && enrollmentToken.isEnrolled()));
        if (otherSettings.optBoolean("IS_MFA_TRUST_ALLOWED")) {
            int mfaTrustPeriod = authnSettingsObject.optInt("MFA_TRUST_PERIOD");
            String clientTrustUnitType = I18N.getInstance().getBundle().getString(AuthnCommonUtil.constructTimeUnitType(authnSettingsObject.optInt("MFA_TRUST_PERIOD_UNIT_TYPE")));
            otherSettings.put("TRUST_VALIDITY_UNITS", mfaTrustPeriod);
            otherSettings.put("TRUST_VALIDITY_UNIT_TYPE", authnSettingsObject.optInt("MFA_TRUST_PERIOD_UNIT_TYPE"));
            otherSettings.put("CLIENT_TRUST_VALIDITY_UNIT_TYPE", clientTrustUnitType);
        }

        // Finds the backup-code factor and its configs through a join, then uses the first config
        // row.
        Criteria crit = new Criteria(Column.getColumn("IDSAuthnFwFactor", "NAME"), "BackupCodeAuthenticator", 0);
        SelectQuery authnFactorQuery = DBUtil.getJoinQuery("IDSAuthnFwFactor", "IDSAuthnFwFactorConfig", "FACTOR_ID", "AUTHN_FACTOR_ID", 1, crit);
        authnFactorQuery.addSelectColumn(Column.getColumn("IDSAuthnFwFactor", "FACTOR_ID"));
        authnFactorQuery.addSelectColumn(Column.getColumn("IDSAuthnFwFactorConfig", "*"));

        DataObject authnFactorDO = CommonUtil.getPersistence().get(authnFactorQuery);
        if (!authnFactorDO.isEmpty() && authnFactorDO.size("IDSAuthnFwFactorConfig") > 0) {
            Row authnFactorConfigRow = authnFactorDO.getFirstRow("IDSAuthnFwFactorConfig");
            Long backupAuthnFactorConfigId = (Long) authnFactorConfigRow.get("FACTOR_CONFIG_ID");
            Criteria accessRuleVsFactorConfigCrit = new Criteria(Column.getColumn("IDSFwEndpointAccessRuleVsAuthnFactorConfig", "AUTHN_FACTOR_CONFIG_ID"), backupAuthnFactorConfigId, 0);
            accessRuleVsFactorConfigCrit = accessRuleVsFactorConfigCrit.and(new Criteria(Column.getColumn("IDSFwEndpointAccessRuleVsAuthnFactorConfig", "ENDPOINT_ACCESS_RULE_ID"), accessRuleId, 0));
            // A link row between this access rule and the backup config means the rule offers
            // backup codes. The option is flagged only when that link exists and the user has
            // enrolled backup codes.
            Long accessRuleVsFactorConfigId = (Long) DBUtil.getColumnValue("IDSFwEndpointAccessRuleVsAuthnFactorConfig", "UNIQUE_ID", accessRuleVsFactorConfigCrit);
            if (accessRuleVsFactorConfigId != null && new BackupCodeAuthenticator(enrollmentToken.getUserId(), backupAuthnFactorConfigId).isEnrolled()) {
                otherSettings.put("BACKUP_CODE_AUTHN_FACTOR_CONFIG_ID", backupAuthnFactorConfigId);
                otherSettings.put("IS_BACKUP_CODE_CONFIGURED", true);
            }
        }

        // The factor token is built from the enrollment and the props gathered so far, so the
        // earlier puts must come first.
        JSONArray authnFactorToken = MFAController.constructAuthnFactorToken(enrollmentToken, mfaProps);
        if (authnFactorToken == null) {
            return null;
        }
        mfaProps.put("AUTHN_FACTOR_TOKEN", authnFactorToken);
        mfaProps.put("OTHER_SETTINGS", otherSettings);
        mfaProps.put("POST_AUTHN_PROPS", new JSONObject());
        mfaProps.put("AUTHN_FACTOR_VERIFICATION_PROPS", new JSONObject());
        return mfaProps;
    }

    /**
     * Stores the transaction data as a state record and returns its token. Returns an empty string
     * when anything fails, which callers pass on as txn_id.
     */
    private static String createMFATransaction(EnrollmentToken enrollmentToken, JSONObject authnSettings, JSONObject resourceDetails, Long endpointAccessRuleId, Long userId, String domainName, String endpointModuleName) {
        String transactionId = "";
        try {
            JSONObject mfaProps = constructMFAProps(enrollmentToken, endpointModuleName, authnSettings);
            JSONObject endpointProps = new JSONObject();
            endpointProps.put("ENDPOINT_NAME", "IdentityServer");
            endpointProps.put("ENDPOINT_MODULE_NAME", endpointModuleName);
            // RESOURCE_DETAILS is stored only for SensitiveResources, and createAuthnToken and
            // createMFATrustToken read it back from ENDPOINT_PROPS.
            if ("SensitiveResources".equalsIgnoreCase(endpointModuleName) && resourceDetails != null) {
                endpointProps.put("RESOURCE_DETAILS", resourceDetails);
            }
            JSONObject transactionData = new JSONObject();
            transactionData.put("ENDPOINT_PROPS", endpointProps);
            transactionData.put("MFA_PROPS", mfaProps);
            transactionData.put("ACCESS_RULE_ID", endpointAccessRuleId);
            transactionData.put("USER_DOMAIN_NAME", domainName);
            // TXN_SESSION_TIMEOUT is in seconds. For example, 300 gives an expiry of now plus
            // 300000 ms.
            int sessionTimeout = authnSettings.getInt("TXN_SESSION_TIMEOUT");
            int idleTimeout = authnSettings.optInt("TXN_IDLE_TIMEOUT", -1);
            Long currentTime = System.currentTimeMillis();
            Long expiryTime = currentTime + (sessionTimeout * 1000L);
            State transaction;
            // -1 marks an absent idle timeout, so only a configured value selects the idle-aware
            // state. A configured value of -1 is treated as absent.
            if (idleTimeout != -1) {
                transaction = StateManager.createState(transactionData, expiryTime, userId, idleTimeout);
            } else {
                transaction = StateManager.createState(transactionData, expiryTime, userId);
            }
            transactionId = transaction.getToken();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "ProductEndpoint.getTransactionId(): Exception while getting transactionId - ", ex);
        }
        return transactionId;
    }

    /**
     * Turns the user's two-factor mode into a factor list for EnrollmentToken. A mode that maps to
     * a factor config yields one enabled and mandatory entry. A mode that does not map yields an
     * empty array.
     */
    private static JSONArray getUserFactorConfigList(String loginName, String domainName) throws Exception {
        JSONObject tfaUserDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
        Long tfaEnrolledFactorConfigId = MFAMigrationHandler.getAuthnFactorConfigId(tfaUserDetails.optString("MODE_NAME"));
        JSONArray authDetailsList = new JSONArray();
        if (tfaEnrolledFactorConfigId != null) {
            JSONObject authDetails = new JSONObject();
            authDetails.put("IS_ENABLED", true);
            authDetails.put("IS_MANDATORY", true);
            authDetails.put("AUTHN_FACTOR_CONFIG_ID", tfaEnrolledFactorConfigId);
            authDetailsList.put(authDetails);
        }
        return authDetailsList;
    }

}
