/*
 * Wraps one IDSAuthnFwTxnState row for a stored state: it reads the token, user and JSON data,
 * writes the row back through the persistence layer, or deletes it by token.
 */
package com.calvodex.wsmfw.ids.authn.base.common.sessionmgmt.state;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.db.util.DBUtil;

import org.json.JSONObject;

/**
 * A stored state, such as an MFA transaction, found by its token. Wraps one row of
 * IDSAuthnFwTxnState.
 */
public class State
{
	/**
	 * StateManager also changes this row: it sets LAST_ACCESSED_TIME and then calls save.
	 */
	private final Row stateRow;

	State(Row stateRow)
	{
		this.stateRow = stateRow;
	}

	public String getToken()
	{
		return (String) stateRow.get("TOKEN");
	}

	public Long getUserId()
	{
		return (Long) stateRow.get("USER_ID");
	}

	public JSONObject getData()
	{
		// Parses DATA anew on every call, so edits to the result are stored only when it is passed
		// to update.
		return new JSONObject((String) stateRow.get("DATA"));
	}

	public void update(JSONObject data) throws Exception
	{
		stateRow.set("DATA", data.toString());
		// save writes the whole row as held, so any other column changed on it is written too.
		save();
	}

	/**
	 * Writes the row as it stands.
	 */
	void save() throws Exception
	{
		DataObject stateDO = CommonUtil.getPersistence().constructDataObject();
		stateDO.updateRow(stateRow);
		CommonUtil.getPersistence().update(stateDO);
	}

	public void destroy() throws Exception
	{
		DBUtil.deleteRow("IDSAuthnFwTxnState", new Criteria(Column.getColumn("IDSAuthnFwTxnState", "TOKEN"), getToken(), 0));
	}
}
