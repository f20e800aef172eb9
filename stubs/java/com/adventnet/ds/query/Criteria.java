/*
 * Stand-in for the outside persistence library (see README): a condition on column values,
 * worked out in Java. Comparators: 0 equal, 10 starts with. Numbers compare by value, and a null
 * column value never matches.
 */
package com.adventnet.ds.query;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

public class Criteria
{
	private final Column column;
	private final Object value;
	private final int comparator;
	private final Criteria left;
	private final Criteria right;
	private final boolean isAnd;

	public Criteria(Column column, Object value, int comparator)
	{
		this(column, value, comparator, null, null, false);
	}

	private Criteria(Column column, Object value, int comparator, Criteria left, Criteria right, boolean isAnd)
	{
		this.column = column;
		this.value = value;
		this.comparator = comparator;
		this.left = left;
		this.right = right;
		this.isAnd = isAnd;
	}

	public Criteria and(Criteria criteria)
	{
		return new Criteria(null, null, 0, this, criteria, true);
	}

	public Criteria or(Criteria criteria)
	{
		return new Criteria(null, null, 0, this, criteria, false);
	}

	/**
	 * The upper-case names of the tables its columns belong to, in the order they appear.
	 */
	public Set<String> getTableNames()
	{
		Set<String> tableNames = new LinkedHashSet<String>();
		if(column != null)
		{
			tableNames.add(column.getTableName().toUpperCase());
			return tableNames;
		}
		tableNames.addAll(left.getTableNames());
		tableNames.addAll(right.getTableNames());
		return tableNames;
	}

	/**
	 * @param values gives the value of a column, or null when it has none
	 */
	public boolean matches(Function<Column, Object> values)
	{
		if(column == null)
		{
			return isAnd ? left.matches(values) && right.matches(values) : left.matches(values) || right.matches(values);
		}
		Object actual = values.apply(column);
		if(actual == null || value == null)
		{
			return false;
		}
		if(comparator == 10)
		{
			return actual.toString().startsWith(value.toString());
		}
		if(comparator != 0)
		{
			throw new IllegalArgumentException("Unsupported comparator " + comparator);
		}
		if(actual instanceof Number && value instanceof Number)
		{
			return ((Number) actual).longValue() == ((Number) value).longValue();
		}
		return actual.equals(value);
	}
}
