package com.calvodex.wsmfw.ids.core.client.resource.entities;

import javax.servlet.http.HttpServletRequest;

/**
 * The interface which represents the permission element in the IDS XML.
 */
public interface Permission
{

    /**
     * In AbstractPermission, flags fall back to the parent action's when the permission's own
     * attribute is absent.
     */
    String getPermissionName();

    Action getParentAction();

    boolean validate(HttpServletRequest request);

    String getIdsURLId();

    Boolean isReAuthnBypassNotEnrolled();

    Boolean isReAuthn();

    Boolean isUnAuthnResource();

    Boolean hasUserContext();

    Boolean isAPIAuthenticatedResource();
}
