/*
 * Stand-in for the outside persistence library (see README): a query over a table and its joins.
 */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery
{
	void addJoin(Join join);

	void setCriteria(Criteria criteria);

	/**
	 * Every column is always fetched, so this keeps nothing.
	 */
	void addSelectColumn(Column column);

	String getTableName();

	List<Join> getJoins();

	Criteria getCriteria();
}
