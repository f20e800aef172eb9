package com.calvodex.wsmfw.ids.authn.base.common;

/**
 * 
 * Class to maintain static objects
 *
 */
public class AuthnConstants 
{
	public static final String PRODUCT_ENDPOINT = "IdentityServer";
	public static final String PRODUCT_LOGIN_MODULE = "Login";
	public static final String PRODUCT_SENSITIVERESOURCES_MODULE = "SensitiveResources";


	
	/**
	 * Each value is compared as exact, case-sensitive text. These are compile-time constants, so
	 * they are copied into calling classes; changing a value means recompiling every class that
	 * uses it.
	 */
	public static final String REDIRECT_TO = "REDIRECT_TO";
	public static final String USER_ID = "user_id";
	/**
	 * Each key literal is marked NO I18N to keep it out of translation. New keys in this class
	 * should carry the same marker.
	 */
	public static final String PREAUTHN_RESULT =	"preauthn_result";//NO I18N
    public static final String STATUS			= "status";//NO I18N
    public static final String STATUS_MSG		= "status_msg";//NO I18N
    public static final String DATA 			= "data";//NO I18N
    
    public static final String USER_NAME 				= "user_name";//NO I18N
    public static final String LOGIN_NAME 				= "login_name";//NO I18N
    public static final String DOMAIN_NAME 				= "domain_name";//NO I18N
    
    public static final String RESOURCE 				= "resource";//NO I18N
	public static final String MODULE_NAME 				= "module_name";//NO I18N
    public static final String ACCESS_RULE_ID 			= "access_rule_id";//NO I18N
    public static final String CALLBACK_URL 			= "callback_url";//NO I18N

    public static final String IS_UNAUTHN_RESOURCE 			= "IS_UNAUTHN_RESOURCE";//NO I18N
    public static final String IS_API_AUTHENTICATED_RESOURCE 			= "IS_API_AUTHENTICATED_RESOURCE";//NO I18N

    public static final String IDS_AUTHN_TOKEN 			= "ids_authn_token";//NO I18N
    public static final String ENDPOINT_NAME 			= "ENDPOINT_NAME";//NO I18N
    public static final String ENDPOINT_MODULE_NAME 			= "ENDPOINT_MODULE_NAME";//NO I18N
    public static final String RESOURCE_NAME 			= "RESOURCE_NAME";//NO I18N
    public static final String RESOURCE_DETAILS 			= "RESOURCE_DETAILS";//NO I18N
	

	/**
	 * This inner class is not static, so it can hold static fields only because each one is a
	 * compile-time constant. A static field that is not a constant would not compile here before
	 * Java 16.
	 */
	public class MFATransaction {
		
		public static final String MFA_TXN_DATA 		= "MFA_TXN_DATA";//NO I18N
		public static final String MFA_PROPS 		= "MFA_PROPS";//NO I18N
		public static final String ENDPOINT_PROPS 		= "ENDPOINT_PROPS";//NO I18N
		public static final String AUTHN_FACTOR_VERIFICATION_PROPS 		= "AUTHN_FACTOR_VERIFICATION_PROPS";//NO I18N
		/**
		 * The key text is POST_AUTHN_PROPS, which is not the constant's name. Code that matches on
		 * the literal must use that text.
		 */
		public static final String POST_AUTHN_MFA_PROPS 		= "POST_AUTHN_PROPS";//NO I18N
		public static final String OTHER_SETTINGS 		= "OTHER_SETTINGS";//NO I18N

		
		public static final String AUTHN_FACTOR_TOKEN 		= "AUTHN_FACTOR_TOKEN";//NO I18N
		public static final String POST_AUTHN_DATA 			= "POST_AUTHN_DATA";//NO I18N

		public static final String CURRENT_AUTHN_FACTOR_CONFIG_ID 		= "CURRENT_AUTHN_FACTOR_CONFIG_ID";//NO I18N
		public static final String IS_BACKUP_CODE_CONFIGURED 					= "IS_BACKUP_CODE_CONFIGURED";//NO I18N
		public static final String PRIORITY 			= "PRIORITY";//NO I18N
		public static final String MAIL_SEND_COUNT 			= "MAIL_SEND_COUNT";//NO I18N
		public static final String IS_INITIATED 			= "IS_INITIATED";//NO I18N


		public static final String RESULT 			= "result";//NO I18N
		public static final String TXN_ID 			= "txn_id";//NO I18N
		public static final String OTP 			= "otp";//NO I18N
		public static final String TOTP 			= "totp";//NO I18N
		public static final String RESEND 			= "resend";//NO I18N
		public static final String BACKUP_CODE 			= "backup_code";//NO I18N
		public static final String CHOSEN_FACTOR_ID 			= "chosen_factor_id";//NO I18N
		public static final String TRUST_BROWSER 			= "trust_browser";//NO I18N
		public static final String CANCEL 					= "cancel";//NO I18N
		public static final String AUTHN_FACTOR_DATA 		= "authn_factor_data";//NO I18N
		public static final String AUTHN_RESULT 		= "authn_result";//NO I18N
		public static final String CURRENT_STATUS 		= "current_status";//NO I18N

		public static final String CURRENT_STEP 		= "current_step";//NO I18N
		public static final String FACTOR 		= "factor";//NO I18N
		public static final String FACTOR_LIST 		= "factor_list";//NO I18N
		public static final String INIT_DATA 		= "init_data";//NO I18N
		public static final String ALLOW_RESEND 					= "allow_resend";//NO I18N
		public static final String EMAIL_LIMIT_EXCEEDED 					= "email_limit_exceeded";//NO I18N
		public static final String INPUT_EMAIL_ID 					= "input_email_id";//NO I18N
		/**
		 * The key text is resend_interval, which differs from the constant's name. Lookups by
		 * literal must use the value.
		 */
		public static final String RESEND_TIME_INTERVAL 					= "resend_interval";//NO I18N
		public static final String OTP_LENGTH 					= "otp_length";//NO I18N
		public static final String TOTP_LENGTH 					= "totp_length";//NO I18N
	}

}
