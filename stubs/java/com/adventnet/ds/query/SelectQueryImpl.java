/*
 * Stand-in for the outside persistence library (see README).
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery
{
	private final String tableName;
	private final List<Join> joins = new ArrayList<Join>();
	private Criteria criteria;

	public SelectQueryImpl(Table table)
	{
		this.tableName = table.getTableName();
	}

	@Override
	public void addJoin(Join join)
	{
		joins.add(join);
	}

	@Override
	public void setCriteria(Criteria criteria)
	{
		this.criteria = criteria;
	}

	@Override
	public void addSelectColumn(Column column)
	{
	}

	@Override
	public String getTableName()
	{
		return tableName;
	}

	@Override
	public List<Join> getJoins()
	{
		return joins;
	}

	@Override
	public Criteria getCriteria()
	{
		return criteria;
	}
}
