package com.calvodex.wsmfw.ids.authn.base.common.sessionmgmt.state;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.db.util.DBUtil;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Creates and finds states. A state lasts until its expiry time, and, when it has an idle
 * timeout, while it is used again within that many seconds.
 */
public class StateManager
{
	public static State createState(JSONObject data, Long expiryTime, Long userId) throws Exception
	{
		return createState(data, expiryTime, userId, 0);
	}

	public static State createState(JSONObject data, Long expiryTime, Long userId, int idleTimeoutSeconds) throws Exception
	{
		Row stateRow = new Row("IDSAuthnFwTxnState");
		stateRow.set("TOKEN", UUID.randomUUID().toString());
		stateRow.set("USER_ID", userId);
		stateRow.set("DATA", data.toString());
		stateRow.set("EXPIRY_TIME", expiryTime);
		stateRow.set("IDLE_TIMEOUT", idleTimeoutSeconds);
		stateRow.set("LAST_ACCESSED_TIME", System.currentTimeMillis());
		DataObject stateDO = CommonUtil.getPersistence().constructDataObject();
		stateDO.addRow(stateRow);
		CommonUtil.getPersistence().add(stateDO);
		return new State(stateRow);
	}

	/**
	 * The state, or null when it is unknown, past its expiry or idle too long. Finding it counts
	 * as a use.
	 */
	public static State getState(String token) throws Exception
	{
		Row stateRow = DBUtil.getRowFromTable("IDSAuthnFwTxnState", new Criteria(Column.getColumn("IDSAuthnFwTxnState", "TOKEN"), token, 0));
		if (stateRow == null)
		{
			return null;
		}
		State state = new State(stateRow);
		long currentTime = System.currentTimeMillis();
		int idleTimeout = (Integer) stateRow.get("IDLE_TIMEOUT");
		if ((Long) stateRow.get("EXPIRY_TIME") <= currentTime || (idleTimeout > 0 && (Long) stateRow.get("LAST_ACCESSED_TIME") + idleTimeout * 1000L <= currentTime))
		{
			state.destroy();
			return null;
		}
		stateRow.set("LAST_ACCESSED_TIME", currentTime);
		state.save();
		return state;
	}
}
