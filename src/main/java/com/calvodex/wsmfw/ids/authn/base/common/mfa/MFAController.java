/*
 * Drives a user through multi-factor authentication across repeated requests, keeping its progress
 * in the MFA_PROPS object inside the transaction data that is stored as a request attribute.
 * constructAuthnFactorToken builds an ordered list of factor tokens, each holding a config id, a
 * mandatory flag, a list of priority slots and an implementation class name. authenticate calls
 * doAuthenticate, which runs either a backup code check or the factor at the head of that list,
 * and uses doChooseVerify when several optional factors share one slot. A verified factor is
 * removed through removeAuthnToken and reported by an exception carrying a success message, which
 * makes authenticate loop on to the next factor. Once a final success or failure appears,
 * authenticate audits it, issues a token for sensitive resources and may forward to a configured
 * page.
 */
package com.calvodex.wsmfw.ids.authn.base.common.mfa;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.wsmfw.ids.authn.base.common.endpoints.ProductEndpoint;
import com.calvodex.wsmfw.ids.authn.base.common.enrollment.EnrollmentToken;
import com.calvodex.wsmfw.ids.authn.base.common.handlers.SettingsHandler;
import com.calvodex.wsmfw.ids.authn.base.common.mfa.factors.base.Authenticator;
import com.calvodex.wsmfw.ids.authn.base.common.mfa.factors.impl.BackupCodeAuthenticator;
import com.calvodex.wsmfw.ids.authn.base.common.sessionmgmt.token.AuthnToken;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Responsible for handling the control flow between authn factors
 */
public class MFAController
{
    private static final Logger LOGGER = Logger.getLogger(MFAController.class.getName());
    
    /**
     * This method checks at which state the authentication is and it does the necessary actions.
     * 
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return responseJSON
     * @throws Exception
     */
    public static JSONObject authenticate(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // USER_ID and MFA_TXN_DATA must already be set on the request, and transactionData is the
        // same object that doAuthenticate changes, so factor progress is written straight into it.
        Long userId = (Long) request.getAttribute("USER_ID");
        JSONObject transactionData = (JSONObject) request.getAttribute("MFA_TXN_DATA");
        JSONObject requestObject = JSONUtil.convertRequestToJSON(request);
        JSONObject responseJSON = new JSONObject();
        AuthnToken authnToken = null;
        boolean isAuthOperationCompleted = false;
        
        // Each pass runs at most one factor. When doAuthenticate throws an exception with a
        // success message, requestObject is reset so that this request's backup_code and
        // chosen_factor_id are not applied again to the next factor, and the loop goes on until a
        // pass returns normally. Any other exception ends the loop and leaves responseJSON as it
        // was before that pass.
        while (!isAuthOperationCompleted)
        {
            isAuthOperationCompleted = true;
            
            try
            {
                responseJSON = doAuthenticate(request, requestObject, transactionData);
            }
            catch (Exception e)
            {
                if ("VERIFICATION_SUCCESS".equals(e.getMessage()) || ("BACKUP_CODE_VERIFICATION_SUCCESS".equals(e.getMessage())))
                {
                    requestObject = new JSONObject();
                    responseJSON = new JSONObject();
                    isAuthOperationCompleted = false;
                }
            }
        }
        
        // doAuthenticate sets authn_result to success once no factor tokens remain. The generic
        // failure built in its catch block carries only status and status_msg, so that failure
        // skips the auditing and forwarding below.
        String authnResult = responseJSON.optString("authn_result", null);
        
        if ("success".equalsIgnoreCase(authnResult) || "failure".equalsIgnoreCase(authnResult))
        {
            JSONObject endpointProps = transactionData.optJSONObject("ENDPOINT_PROPS");
            String endpointName = endpointProps.optString("ENDPOINT_NAME");
            String endpointModuleName = endpointProps.optString("ENDPOINT_MODULE_NAME", null);
            JSONObject auditData = new JSONObject();
            auditData.put("user_id", userId);
            
            if (endpointModuleName != null)
            {
                auditData.put("module_name", endpointModuleName);
            }
            
            // The audit's result field takes the response status, while its status field takes
            // authn_result.
            auditData.put("result", responseJSON.optString("status"));
            auditData.put("status", responseJSON.optString("authn_result"));
            // status_msg holds an i18n key, if any. The audit gets the translated text, while responseJSON
            // keeps the key until the redirect branch translates it.
            auditData.put("status_msg", responseJSON.has("status_msg") ? I18N.getInstance().getBundle().getString(responseJSON.getString("status_msg")) : "");
            auditData.put("ip_address", request.getRemoteAddr());
            auditData.put("user_agent", request.getHeader("User-Agent"));
            
            // Only the SensitiveResources module of the IdentityServer endpoint issues a token
            // here. RESOURCE_DETAILS, MFA_PROPS and POST_AUTHN_PROPS must exist for this branch,
            // because their opt lookups are dereferenced directly.
            if ("IdentityServer".equalsIgnoreCase(endpointName) && "SensitiveResources".equalsIgnoreCase(endpointModuleName))
            {
                JSONObject mfaProps = transactionData.optJSONObject("MFA_PROPS");
                JSONObject resourceDetails = endpointProps.optJSONObject("RESOURCE_DETAILS");
                String resourceName = resourceDetails.optString("RESOURCE_NAME", null);
                Boolean isUnAuthnResource = resourceDetails.optBoolean("IS_UNAUTHN_RESOURCE", false);
                Boolean isAPIAuthenticatedResource = resourceDetails.optBoolean("IS_API_AUTHENTICATED_RESOURCE", false);
                JSONObject postAuthnMFAProps = mfaProps.optJSONObject("POST_AUTHN_PROPS");
                
                // doAuthenticate sets IS_MFA_TRUST_SELECTED after the last factor passes with
                // trust allowed and trust_browser=true. In that case a trust token is created and
                // authnToken stays null, so no ids_authn_token is returned.
                if (postAuthnMFAProps.has("IS_MFA_TRUST_SELECTED"))
                {
                    ProductEndpoint.createMFATrustToken(request, response, userId, transactionData, 
                                                                                        isUnAuthnResource, isAPIAuthenticatedResource);
                }
                else
                {
                    authnToken = ProductEndpoint.createAuthnToken(request, userId, transactionData);
                }
                
                // The token value goes back in the body only for unauthenticated or
                // API-authenticated resources.
                if (authnToken != null && (isUnAuthnResource || isAPIAuthenticatedResource))
                {
                    responseJSON.put("ids_authn_token", authnToken.getToken());
                }

                auditData.put("resource", resourceName);
            }
            
            // Every final success or failure is audited, whatever the endpoint, before any forward
            // takes place.
            MFAUtil.auditAttempt(auditData);
            
            JSONObject mfaProps = transactionData.optJSONObject("MFA_PROPS");
            
            // With REDIRECT_TO set, the response is passed to that path as the POST_AUTHN_DATA
            // request attribute and the request is forwarded there. The same object is still
            // returned to the caller afterwards.
            if (mfaProps.has("REDIRECT_TO"))
            {
                responseJSON.put("module_name", endpointModuleName);
                
                if ("success".equalsIgnoreCase(authnResult))
                {
                    // user_id is exposed to the forwarded target only for a successful result.
                    responseJSON.put("user_id", userId);
                }
                
                if (responseJSON.has("status_msg"))
                {
                    responseJSON.put("status_msg", I18N.getInstance().getBundle().getString(responseJSON.getString("status_msg")));
                }
                
                request.setAttribute("POST_AUTHN_DATA", responseJSON);
                request.getRequestDispatcher(mfaProps.optString("REDIRECT_TO", null)).forward(request, response);
            }
        }
        
        return responseJSON;
    }
    
    /**
     * Authenticates the user using the list of authn factors and gives the necessary reponse to
     * the authenticate() method.
     * 
     * @param request HttpServletRequest
     * @param requestObject JSONObject
     * @param transactionData JSONObject
     * @return responseJSON
     * @throws Exception
     */
    private static JSONObject doAuthenticate(HttpServletRequest request, JSONObject requestObject, JSONObject transactionData) throws Exception
    {
        // All factor state is read from MFA_PROPS, and OTHER_SETTINGS, AUTHN_FACTOR_TOKEN and
        // POST_AUTHN_PROPS are used without null checks. noOfFactors is the number of factors
        // still to pass, which can differ from the number of tokens.
        Long userId = (Long) request.getAttribute("USER_ID");
        JSONObject mfaProps = transactionData.optJSONObject("MFA_PROPS");
        JSONObject otherSettings = mfaProps.optJSONObject("OTHER_SETTINGS");
        JSONArray authnFactorTokenList = mfaProps.optJSONArray("AUTHN_FACTOR_TOKEN");
        JSONObject postAuthnProps = mfaProps.optJSONObject("POST_AUTHN_PROPS");
        int noOfFactors = mfaProps.optInt("MFA_NO_OF_FACTORS");
        boolean isBackupCodeSelected = false;
        JSONObject responseJSON = new JSONObject();
        // Holds the config ids of optional factors that share the head token's first priority
        // slot; the user picks one of these.
        ArrayList<Long> optionAuthIds = new ArrayList<>();
        
        try
        {
            // A backup code takes precedence over the factor list whenever backup codes are
            // configured and the request carries backup_code, whichever factor is current. Its
            // config id falls back to -1 when none is stored.
            if (otherSettings.optBoolean("IS_BACKUP_CODE_CONFIGURED") && requestObject.has("backup_code"))
            {
                isBackupCodeSelected = true;
                Long backupAuthnFactorConfigId = otherSettings.optLong("BACKUP_CODE_AUTHN_FACTOR_CONFIG_ID", -1L);
                BackupCodeAuthenticator backupCodeAuthenticatorImpl = new BackupCodeAuthenticator(userId, backupAuthnFactorConfigId);
                responseJSON = backupCodeAuthenticatorImpl.authenticate(request);
            }
            else if (authnFactorTokenList.length() > 0)
            {
                // Only the head token is acted on. Tokens stay in the order
                // constructAuthnFactorToken built them, so the head is the factor due now.
                JSONObject currentAuthnFactorToken = authnFactorTokenList.optJSONObject(0);
                request.setAttribute("USER_DOMAIN_NAME", transactionData.optString("USER_DOMAIN_NAME"));
                Long authnFactorConfigId = currentAuthnFactorToken.optLong("AUTHN_FACTOR_CONFIG_ID");
                JSONArray currentAuthnFactorPriorityList = currentAuthnFactorToken.optJSONArray("PRIORITY");
                
                if (!currentAuthnFactorToken.optBoolean("IS_MANDATORY"))
                {
                    optionAuthIds.add(authnFactorConfigId);
                    
                    /* checks for another optional authn factor with the same priority */
                    for (int iterator = 0; iterator < authnFactorTokenList.length() - 1; iterator++)
                    {
                        // The scan stops at the first later token that lacks the head's first
                        // priority, so only the run of tokens right after the head that share that
                        // slot becomes a choice. Example: tokens B[2,3], C[2,3] give the options B
                        // and C.
                        JSONObject authnFactorToken = authnFactorTokenList.optJSONObject(iterator + 1);
                        JSONArray authnFactorPriorityList = authnFactorToken.optJSONArray("PRIORITY");
                        
                        if (authnFactorPriorityList.toList().contains(currentAuthnFactorPriorityList.opt(0)))
                        {
                            optionAuthIds.add(authnFactorToken.optLong("AUTHN_FACTOR_CONFIG_ID"));
                        }
                        else
                        {
                            break;
                        }
                    }
                    
                    // The list always holds at least the head id here. doChooseVerify either fixes
                    // chosen_factor_id in mfaProps or removes it and fills responseJSON with the
                    // choose_factor list. In the second case optLong yields 0, so only a token
                    // whose id is 0 could match below, and the list is returned.
                    if (optionAuthIds.size() > 0)
                    {
                        doChooseVerify(mfaProps, requestObject.optLong("chosen_factor_id"), responseJSON, optionAuthIds);
                        Long chosenAuthnFactorConfigId = mfaProps.optLong("chosen_factor_id");
                        
                        for (int i = 0; i < authnFactorTokenList.length(); i++)
                        {
                            JSONObject authnFactorToken = authnFactorTokenList.optJSONObject(i);
                            
                            if (authnFactorToken.optLong("AUTHN_FACTOR_CONFIG_ID") == chosenAuthnFactorConfigId)
                            {
                                mfaProps.put("CURRENT_AUTHN_FACTOR_CONFIG_ID", chosenAuthnFactorConfigId);
                                // The class is loaded by the name in IMPL_CLASS. It must implement
                                // Authenticator and have a public constructor taking the user id
                                // and the config id as Long.
                                Authenticator authImpl = (Authenticator) Class.forName(authnFactorToken.optString("IMPL_CLASS")).getConstructor(Long.class, Long.class)
                                                                                                                                .newInstance(userId, chosenAuthnFactorConfigId);
                                responseJSON = authImpl.authenticate(request);
                                responseJSON.put("current_step", "authn_factor");
                                break;
                            }
                        }
                    }
                }
                else
                {
                    // CURRENT_AUTHN_FACTOR_CONFIG_ID is recorded before the authenticator runs,
                    // and the success path clears it again.
                    mfaProps.put("CURRENT_AUTHN_FACTOR_CONFIG_ID", authnFactorConfigId);
                    Authenticator authnImpl = (Authenticator) Class.forName(currentAuthnFactorToken.optString("IMPL_CLASS")).getConstructor(Long.class, Long.class)
                                                                                                                            .newInstance(userId, authnFactorConfigId);
                    responseJSON = authnImpl.authenticate(request);
                    responseJSON.put("current_step", "authn_factor");
                }
            }
            else
            {
                // An empty token list, with no backup code sent, ends the flow with success. This
                // is reached on the loop pass after the last token has been removed.
                responseJSON.put("status", "success");
                responseJSON.put("authn_result", "success");
            }
        }
        catch (Exception e)
        {
            // A success message means the current factor verified. State is advanced before the
            // exception is rethrown: the remaining count drops, the verified token is removed, and
            // the choose state is cleared so that the next optional slot starts with nothing
            // chosen.
            if ("VERIFICATION_SUCCESS".equals(e.getMessage()) || ("BACKUP_CODE_VERIFICATION_SUCCESS".equals(e.getMessage())))
            {
                JSONObject currentAuthnFactorToken = authnFactorTokenList.optJSONObject(0);
                noOfFactors--;
                mfaProps.put("MFA_NO_OF_FACTORS", noOfFactors);
                Boolean isMandatory = currentAuthnFactorToken.optBoolean("IS_MANDATORY");
                Long authnFactorConfigId = currentAuthnFactorToken.optLong("AUTHN_FACTOR_CONFIG_ID");
                List<Integer> authnFactorPriority = JSONUtil.convertJSONArrayToList(currentAuthnFactorToken.optJSONArray("PRIORITY"));
                
                if ("VERIFICATION_SUCCESS".equals(e.getMessage()))
                {
                    // VERIFIED_AUTH is recorded for normal verification only, not for a backup
                    // code. For an optional slot it holds the chosen id rather than the head
                    // token's id.
                    mfaProps.put("VERIFIED_AUTH", isMandatory ? authnFactorConfigId : mfaProps.optLong("chosen_factor_id"));
                }
                
                // A mandatory head is removed by its own id and an optional slot by
                // chosen_factor_id, and either way the head's first priority is taken from every
                // other token. Example: verifying C out of B[2,3], C[2,3] leaves only B[3]. With a
                // backup code and no factor chosen, the id defaults to 0.
                mfaProps.put("AUTHN_FACTOR_TOKEN", removeAuthnToken(mfaProps, isMandatory ? authnFactorConfigId : mfaProps.optLong("chosen_factor_id", 0), 
                                                                                                    authnFactorPriority.get(0)));
                mfaProps.remove("IS_CHOOSE_AUTH_STATE");
                mfaProps.remove("chosen_factor_id");
                mfaProps.remove("CURRENT_AUTHN_FACTOR_CONFIG_ID");
                
                // Trust is recorded only when this was the last required factor, trust is allowed,
                // the request sent trust_browser=true and the factor was not a backup code.
                if (noOfFactors == 0 && otherSettings.optBoolean("IS_MFA_TRUST_ALLOWED") && Boolean.parseBoolean(request.getParameter("trust_browser"))
                                                                                        && !("BACKUP_CODE_VERIFICATION_SUCCESS").equals(e.getMessage()))
                {
                    postAuthnProps.put("IS_MFA_TRUST_SELECTED", true);
                }
                
                // Rethrown so that authenticate loops on; the finally block below still runs
                // first.
                throw e;
            }
            else
            {
                LOGGER.log(Level.SEVERE, "MFAController.doAuthenticate(): Exception while performing authentication - ", e);
                // Other failures keep any status_msg key already in responseJSON, or else fall
                // back to the unknown-error key, and every other field is dropped.
                String statusMsg = responseJSON.optString("status_msg", "ads.statuscode.displaytext.unknown_error");
                responseJSON = new JSONObject();
                responseJSON.put("status", "failure");
                responseJSON.put("status_msg", statusMsg);
            }
        }
        finally
        {
            // Initial page data is attached on the first call of a transaction, and on any GET
            // while factors remain. This also runs on the rethrow path, where authenticate
            // discards responseJSON but IS_INITIATED still becomes true.
            if (!transactionData.optBoolean("IS_INITIATED") || (noOfFactors != 0 && "GET".equalsIgnoreCase(request.getMethod())))
            {
                JSONObject initData = new JSONObject();
                initData.put("session_timeout", mfaProps.opt("TXN_SESSION_TIMEOUT"));
                initData.put("idle_timeout", mfaProps.opt("TXN_IDLE_TIMEOUT"));
                
                if (otherSettings.optBoolean("IS_BACKUP_CODE_CONFIGURED"))
                {
                    initData.put("is_backup_code_allowed", true);
                }
                
                // Browser trust options are offered only when trust is allowed and this call did
                // not use a backup code.
                if (otherSettings.optBoolean("IS_MFA_TRUST_ALLOWED") && !isBackupCodeSelected)
                {
                    // When a default already exists, a trust_browser parameter on this request
                    // overwrites it, so the value last sent becomes the default for later renders.
                    if (otherSettings.has("IS_MFA_TRUST_SELECTED_DEFAULT"))
                    {
                        boolean mfaTrustCheck = request.getParameter("trust_browser") != null ? Boolean.parseBoolean(request.getParameter("trust_browser"))
                                                                                                : otherSettings.optBoolean("IS_MFA_TRUST_SELECTED_DEFAULT");
                        otherSettings.put("IS_MFA_TRUST_SELECTED_DEFAULT", mfaTrustCheck);
                    }
                    
                    JSONObject trustProps = new JSONObject();
                    trustProps.put("validity_units", otherSettings.optString("TRUST_VALIDITY_UNITS"));
                    trustProps.put("unit_type", otherSettings.optString("CLIENT_TRUST_VALIDITY_UNIT_TYPE"));
                    initData.put("browser_trust_props", trustProps);
                }
                
                responseJSON.put("init_data", initData);
                transactionData.put("IS_INITIATED", true);
            }
        }
        
        return responseJSON;
    }
    
    /**
     * Constructs the list of authn factor tokens from the enrolled factors.
     * 
     * @param enrollmentToken EnrollmentToken
     * @param mfaProps JSONObject
     */
    public static JSONArray constructAuthnFactorToken(EnrollmentToken enrollmentToken, JSONObject mfaProps)
    {
        // The count defaults to one factor when MFA_NO_OF_FACTORS is absent.
        int noOfFactors = mfaProps.optInt("MFA_NO_OF_FACTORS", 1);
        List<Long> mandatoryAuths = enrollmentToken.getMandatoryEnrolledAuths();
        List<Long> optionalAuths = enrollmentToken.getOptionalEnrolledAuths();
        
        // An unenrolled user gets null rather than an empty list.
        if (!enrollmentToken.isEnrolled())
        {
            return null;
        }
        
        JSONArray authnFactorTokenList = new JSONArray();
        List<Long> authnFactorConfigList = new ArrayList<>();
        // Slots are numbered from 1. Each mandatory factor takes its own slot, in the order the
        // enrollment lists them, until noOfFactors slots are used, so mandatory factors beyond
        // that count are left out.
        int priority = 1;
        JSONObject allAuthnFactorData = SettingsHandler.getAuthnFactorDetails();
        
        for (int i = 0; i < mandatoryAuths.size(); i++)
        {
            Long authnFactorConfigId = mandatoryAuths.get(i);
            
            if (noOfFactors <= 0)
            {
                break;
            }
            
            JSONObject authnFactorData = allAuthnFactorData.optJSONObject(authnFactorConfigId.toString());
            JSONObject authnFactorToken = new JSONObject();
            JSONArray priorityList = new JSONArray();
            priorityList.put(priority++);
            authnFactorToken.put("AUTHN_FACTOR_CONFIG_ID", authnFactorConfigId);
            authnFactorToken.put("IS_MANDATORY", true);
            authnFactorToken.put("PRIORITY", priorityList);
            authnFactorToken.put("IMPL_CLASS", authnFactorData.get("IMPL_CLASS"));
            authnFactorTokenList.put(authnFactorToken);
            authnFactorConfigList.add(authnFactorConfigId);
            noOfFactors--;
        }
        
        // Each slot still open after the mandatory factors is offered to all optional factors. A
        // new factor is appended with that slot, and one already listed gets the slot added to its
        // PRIORITY, even if it is a mandatory token. Example: two factors with mandatory [A] and
        // optional [B, C] give A[1], B[2], C[2]; three factors give A[1], B[2,3], C[2,3].
        if (noOfFactors > 0)
        {
            for (int i = noOfFactors; i > 0; i--, priority++)
            {
                for (int j = 0; j < optionalAuths.size(); j++)
                {
                    Long authnFactorConfigId = optionalAuths.get(j);
                    
                    if (!authnFactorConfigList.contains(authnFactorConfigId))
                    {
                        JSONObject authnFactorData = allAuthnFactorData.optJSONObject(authnFactorConfigId.toString());
                        JSONObject authnFactorToken = new JSONObject();
                        JSONArray priorityList = new JSONArray();
                        priorityList.put(priority);
                        authnFactorToken.put("AUTHN_FACTOR_CONFIG_ID", authnFactorConfigId);
                        authnFactorToken.put("IS_MANDATORY", false);
                        authnFactorToken.put("PRIORITY", priorityList);
                        authnFactorToken.put("IMPL_CLASS", authnFactorData.get("IMPL_CLASS"));
                        authnFactorTokenList.put(authnFactorToken);
                        authnFactorConfigList.add(authnFactorConfigId);
                    }
                    else
                    {
                        // authnFactorConfigList is appended in step with the token array, so an
                        // id's index there is also its token's index.
                        int authnFactorIndex = authnFactorConfigList.indexOf(authnFactorConfigId);
                        
                        if (authnFactorIndex <= authnFactorTokenList.length())
                        {
                            JSONObject authnFactorToken = authnFactorTokenList.optJSONObject(authnFactorIndex);
                            authnFactorToken.optJSONArray("PRIORITY").put(priority);
                        }
                    }
                }
            }
        }
        
        // Null is also returned when nothing was built, for example when there are no mandatory
        // and no optional factors.
        if (authnFactorTokenList.length() == 0)
        {
            LOGGER.log(Level.INFO, "MFAController.constructAuthnFactorToken(): The authnFactorToken is empty. Need to check whether the configuration data is entered properly.");
            return null;
        }
        
        return authnFactorTokenList;
    }
    
    /**
     * Sets the necessary data to be displayed on choose factor page.
     * 
     * @param mfaProps JSONObject
     * @param chosenFactorId Long
     * @param responseJSON JSONObject
     * @param optionAuthIds ArrayList
     * @throws Exception
     */
    public static void doChooseVerify(JSONObject mfaProps, Long chosenFactorId, JSONObject responseJSON, ArrayList optionAuthIds) throws Exception
    {
        // After a choice has been made, this method does nothing, and the stored chosen_factor_id
        // stands until doAuthenticate clears both keys once the factor verifies.
        if (!mfaProps.optBoolean("IS_CHOOSE_AUTH_STATE"))
        {
            // When the options are exactly as many as the factors still required, each of them
            // must be passed anyway, so the first is taken without asking. Example: B and C with
            // two factors left picks B, while with one left the user must choose. getInt throws if
            // MFA_NO_OF_FACTORS is missing.
            if (optionAuthIds.size() == mfaProps.getInt("MFA_NO_OF_FACTORS"))
            {
                mfaProps.put("chosen_factor_id", optionAuthIds.get(0));
            }
            else
            {
                // A null, zero or unlisted chosen id produces the choice list. A valid id is
                // stored and locks the choose state for the following requests.
                if (chosenFactorId == null || chosenFactorId == 0 || !optionAuthIds.contains(chosenFactorId))
                {
                    mfaProps.remove("chosen_factor_id");
                    JSONArray authParams = new JSONArray();
                    JSONObject allAuthnFactorConfigData = new JSONObject();
                    // All factor config rows are read on each call and keyed by FACTOR_CONFIG_ID,
                    // so each option's DISPLAY_NAME can be looked up and used as an i18n key.
                    Iterator factorConfigItr = DBUtil.getRows("IDSAuthnFwFactorConfig", null);
                    
                    while (factorConfigItr.hasNext())
                    {
                        Row factorConfigRow = (Row) factorConfigItr.next();
                        Long authnFactorConfigId = (Long) factorConfigRow.get("FACTOR_CONFIG_ID");
                        allAuthnFactorConfigData.put(authnFactorConfigId.toString(), DBUtil.getRowAsJSON(factorConfigRow));
                    }
                    
                    for (Long authnFactorConfigId : (ArrayList<Long>) optionAuthIds)
                    {
                        JSONObject authnFactorConfigData = allAuthnFactorConfigData.optJSONObject(authnFactorConfigId.toString());
                        JSONObject authDetail = new JSONObject();
                        authDetail.put("display_name", I18N.getInstance().getBundle().getString((String) authnFactorConfigData.get("DISPLAY_NAME")));
                        authDetail.put("id", authnFactorConfigId);
                        authParams.put(authDetail);
                    }
                    
                    // status is success even though no factor was verified; current_step
                    // choose_factor tells the caller to show the list.
                    responseJSON.put("status", "success");
                    responseJSON.put("factor_list", authParams);
                    responseJSON.put("current_step", "choose_factor");
                }
                else
                {
                    mfaProps.put("chosen_factor_id", chosenFactorId);
                    mfaProps.put("IS_CHOOSE_AUTH_STATE", true);
                }
            }
        }
    }
    
    /**
     * Removes the successfully authenticated authentication factor.
     * 
     * @param mfaProps JSONObject
     * @param authnFactorConfigId Long
     * @param priority int
     * @return JSONArray
     * @throws Exception
     */
    private static JSONArray removeAuthnToken(JSONObject mfaProps, Long authnFactorConfigId, int priority) throws Exception
    {
        // A new array is built: the token with the given id is dropped, and every other token
        // loses the given priority. A token whose PRIORITY becomes empty is dropped as well. Null
        // or empty input yields an empty array.
        JSONArray authnFactorTokenList = mfaProps.optJSONArray("AUTHN_FACTOR_TOKEN");
        JSONArray newTokenList = new JSONArray();
        
        if (authnFactorTokenList != null && authnFactorTokenList.length() > 0)
        {
            for (int i = 0; i < authnFactorTokenList.length(); i++)
            {
                JSONObject authnFactorToken = authnFactorTokenList.optJSONObject(i);
                List<Integer> authnFactorPriority = JSONUtil.convertJSONArrayToList(authnFactorToken.optJSONArray("PRIORITY"));
                
                if (authnFactorToken.optLong("AUTHN_FACTOR_CONFIG_ID") != authnFactorConfigId)
                {
                    // Removal is by Integer value, because remove(int) would drop the element at
                    // that position instead.
                    authnFactorPriority.remove(Integer.valueOf(priority));
                    
                    if (authnFactorPriority.size() > 0)
                    {
                        // The surviving token objects are the same ones held by the old array, so
                        // their PRIORITY change is visible there too.
                        authnFactorToken.put("PRIORITY", authnFactorPriority);
                        newTokenList.put(authnFactorToken);
                    }
                }
            }
        }
        
        return newTokenList;
    }
}
