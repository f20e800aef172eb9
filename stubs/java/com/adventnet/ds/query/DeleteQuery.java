/*
 * Stand-in for the outside persistence library (see README): deletes the rows of a table that
 * match its criteria, every row when it has none.
 */
package com.adventnet.ds.query;

public interface DeleteQuery
{
	void setCriteria(Criteria criteria);

	String getTableName();

	Criteria getCriteria();
}
