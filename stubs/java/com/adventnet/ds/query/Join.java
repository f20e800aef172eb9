/*
 * Stand-in for the outside persistence library (see README): a join of table2 to table1 on
 * pairs of columns. Type 1 is a left join, 2 an inner join.
 */
package com.adventnet.ds.query;

public class Join
{
	private final String table1;
	private final String table2;
	private final String[] columns1;
	private final String[] columns2;
	private final int type;

	public Join(String table1, String table2, String[] columns1, String[] columns2, int type)
	{
		this.table1 = table1;
		this.table2 = table2;
		this.columns1 = columns1;
		this.columns2 = columns2;
		this.type = type;
	}

	public String getTable1()
	{
		return table1;
	}

	public String getTable2()
	{
		return table2;
	}

	public String[] getColumns1()
	{
		return columns1;
	}

	public String[] getColumns2()
	{
		return columns2;
	}

	public boolean isLeftJoin()
	{
		return type == 1;
	}
}
