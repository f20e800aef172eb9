package com.calvodex.wsmfw.ids.authn.base.common.enrollment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The authn factor configs a user is enrolled in, split into mandatory and optional ones.
 */
public class EnrollmentToken
{
	private final Long userId;
	private final List<Long> mandatoryEnrolledAuths = new ArrayList<>();
	private final List<Long> optionalEnrolledAuths = new ArrayList<>();

	/**
	 * @param authDetailsList entries with IS_ENABLED, IS_MANDATORY and AUTHN_FACTOR_CONFIG_ID; disabled ones are left out
	 */
	public EnrollmentToken(Long userId, JSONObject authnSettings, JSONArray authDetailsList)
	{
		this.userId = userId;
		for (int i = 0; i < authDetailsList.length(); i++)
		{
			JSONObject authDetails = authDetailsList.getJSONObject(i);
			if (authDetails.optBoolean("IS_ENABLED"))
			{
				if (authDetails.optBoolean("IS_MANDATORY"))
				{
					mandatoryEnrolledAuths.add(authDetails.getLong("AUTHN_FACTOR_CONFIG_ID"));
				}
				else
				{
					optionalEnrolledAuths.add(authDetails.getLong("AUTHN_FACTOR_CONFIG_ID"));
				}
			}
		}
	}

	public Long getUserId()
	{
		return userId;
	}

	public List<Long> getMandatoryEnrolledAuths()
	{
		return mandatoryEnrolledAuths;
	}

	public List<Long> getOptionalEnrolledAuths()
	{
		return optionalEnrolledAuths;
	}

	public boolean isEnrolled()
	{
		return !mandatoryEnrolledAuths.isEmpty() || !optionalEnrolledAuths.isEmpty();
	}
}
