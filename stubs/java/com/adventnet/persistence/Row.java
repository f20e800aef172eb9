/*
 * Stand-in for the outside persistence library (see README): a row of a table, its column names
 * taken without regard to case.
 */
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

public class Row
{
	private final String tableName;
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public Row(String tableName)
	{
		this.tableName = tableName;
	}

	public String getTableName()
	{
		return tableName;
	}

	public void set(String columnName, Object value)
	{
		values.put(columnName.toUpperCase(), value);
	}

	public Object get(String columnName)
	{
		return values.get(columnName.toUpperCase());
	}

	/**
	 * The upper-case column names with their values, in the order they were set.
	 */
	public Map<String, Object> getValues()
	{
		return values;
	}
}
