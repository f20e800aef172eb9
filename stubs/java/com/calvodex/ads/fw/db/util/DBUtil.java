/*
 * Stand-in for the product's framework (see README): shortcuts over the persistence stand-in.
 */
package com.calvodex.ads.fw.db.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class DBUtil
{
	public static Object getColumnValue(String tableName, String columnName, Criteria criteria) throws SQLException
	{
		Row row = getRowFromTable(tableName, criteria);
		return row != null ? row.get(columnName) : null;
	}

	/**
	 * The first matching row, or null.
	 */
	public static Row getRowFromTable(String tableName, Criteria criteria) throws SQLException
	{
		return CommonUtil.getPersistence().get(tableName, criteria).getFirstRow(tableName);
	}

	/**
	 * The matching rows, all of them when criteria is null.
	 */
	public static Iterator<Row> getRows(String tableName, Criteria criteria) throws SQLException
	{
		return CommonUtil.getPersistence().get(tableName, criteria).getRows(tableName);
	}

	/**
	 * Column name to value, nulls left out; null for a null row.
	 */
	public static JSONObject getRowAsJSON(Row row)
	{
		if(row == null)
		{
			return null;
		}
		JSONObject rowJSON = new JSONObject();
		for(Map.Entry<String, Object> entry : row.getValues().entrySet())
		{
			rowJSON.put(entry.getKey(), entry.getValue());
		}
		return rowJSON;
	}

	/**
	 * True when a row was deleted.
	 */
	public static boolean deleteRow(String tableName, Criteria criteria) throws SQLException
	{
		DeleteQuery deleteQuery = new DeleteQueryImpl(tableName);
		deleteQuery.setCriteria(criteria);
		return CommonUtil.getPersistence().delete(deleteQuery) > 0;
	}

	public static SelectQuery getJoinQuery(String tableName1, String tableName2, String columnName1, String columnName2, int joinType, Criteria criteria)
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName1));
		query.addJoin(new Join(tableName1, tableName2, new String[] { columnName1 }, new String[] { columnName2 }, joinType));
		query.setCriteria(criteria);
		return query;
	}
}
