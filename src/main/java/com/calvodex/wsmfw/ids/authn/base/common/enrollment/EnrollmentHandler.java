/*
 * Returns the single enrollment id of a user from IDSAuthnFwUserEnrollment, and adds the user's
 * row the first time one is asked for.
 */
package com.calvodex.wsmfw.ids.authn.base.common.enrollment;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.db.util.DBUtil;

/**
 * Keeps one enrollment id per user; authn tokens belong to an enrollment.
 */
public class EnrollmentHandler
{
	/**
	 * The user's enrollment id, added on first use.
	 */
	public static synchronized Long getUserEnrollmentId(Long userId) throws Exception
	{
		Criteria enrollmentCrit = new Criteria(Column.getColumn("IDSAuthnFwUserEnrollment", "USER_ID"), userId, 0);
		Long userEnrollmentId = (Long) DBUtil.getColumnValue("IDSAuthnFwUserEnrollment", "USER_ENROLLMENT_ID", enrollmentCrit);
		// Lookup and insert both run under the class lock, so two calls in this JVM for a new user
		// cannot both find nothing and add two rows.
		if(userEnrollmentId == null)
		{
			Row enrollmentRow = new Row("IDSAuthnFwUserEnrollment");
			enrollmentRow.set("USER_ID", userId);
			DataObject enrollmentDO = CommonUtil.getPersistence().constructDataObject();
			enrollmentDO.addRow(enrollmentRow);
			CommonUtil.getPersistence().add(enrollmentDO);
			// The id is generated when the row is added, so it is read from the row's value holder
			// only after add.
			userEnrollmentId = (Long) ((UniqueValueHolder) enrollmentRow.get("USER_ENROLLMENT_ID")).getValue();
		}
		return userEnrollmentId;
	}
}
