/*
 * Stand-in for the outside persistence library (see README).
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WritableDataObject implements DataObject
{
	private final Map<String, List<Row>> rowsByTable = new LinkedHashMap<String, List<Row>>();
	final List<Row> addedRows = new ArrayList<Row>();
	final List<Row> updatedRows = new ArrayList<Row>();

	void take(Row row)
	{
		List<Row> rows = rowsByTable.computeIfAbsent(row.getTableName().toUpperCase(), tableName -> new ArrayList<Row>());
		if(!rows.contains(row))
		{
			rows.add(row);
		}
	}

	private List<Row> rows(String tableName)
	{
		List<Row> rows = rowsByTable.get(tableName.toUpperCase());
		return rows != null ? rows : Collections.<Row>emptyList();
	}

	private List<Row> rows(String tableName, Criteria criteria)
	{
		List<Row> matching = new ArrayList<Row>();
		for(Row row : rows(tableName))
		{
			if(criteria.matches(column -> row.get(column.getColumnName())))
			{
				matching.add(row);
			}
		}
		return matching;
	}

	@Override
	public boolean isEmpty()
	{
		return rowsByTable.isEmpty();
	}

	@Override
	public Row getFirstRow(String tableName)
	{
		List<Row> rows = rows(tableName);
		return rows.isEmpty() ? null : rows.get(0);
	}

	@Override
	public Iterator<Row> getRows(String tableName)
	{
		return rows(tableName).iterator();
	}

	@Override
	public Iterator<Row> getRows(String tableName, Criteria criteria)
	{
		return rows(tableName, criteria).iterator();
	}

	@Override
	public Row getRow(String tableName, Criteria criteria)
	{
		List<Row> rows = rows(tableName, criteria);
		return rows.isEmpty() ? null : rows.get(0);
	}

	@Override
	public int size(String tableName)
	{
		return rowsByTable.containsKey(tableName.toUpperCase()) ? rows(tableName).size() : -1;
	}

	@Override
	public void addRow(Row row) throws SQLException
	{
		String primaryKey = Persistence.getInstance().getPrimaryKey(row.getTableName());
		if(row.get(primaryKey) == null)
		{
			row.set(primaryKey, new UniqueValueHolder());
		}
		take(row);
		addedRows.add(row);
	}

	@Override
	public void updateRow(Row row)
	{
		take(row);
		if(!addedRows.contains(row) && !updatedRows.contains(row))
		{
			updatedRows.add(row);
		}
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void sortRows(String tableName, SortColumn[] sortColumns)
	{
		Comparator<Row> order = (row1, row2) -> 0;
		for(SortColumn sortColumn : sortColumns)
		{
			Comparator<Row> byColumn = Comparator.comparing(row -> (Comparable) row.get(sortColumn.getColumn().getColumnName()), Comparator.nullsFirst(Comparator.naturalOrder()));
			order = order.thenComparing(sortColumn.isAscending() ? byColumn : byColumn.reversed());
		}
		rows(tableName).sort(order);
	}
}
