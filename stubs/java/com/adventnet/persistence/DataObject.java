/*
 * Stand-in for the outside persistence library (see README): rows grouped by table, in order,
 * each row once.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;

import java.sql.SQLException;
import java.util.Iterator;

public interface DataObject
{
	boolean isEmpty();

	/**
	 * Null when it holds no row of the table.
	 */
	Row getFirstRow(String tableName);

	Iterator<Row> getRows(String tableName);

	Iterator<Row> getRows(String tableName, Criteria criteria);

	/**
	 * The first row that matches, or null.
	 */
	Row getRow(String tableName, Criteria criteria);

	/**
	 * The number of rows of the table, or -1 when it holds none.
	 */
	int size(String tableName);

	/**
	 * Adds a new row, to be inserted; an unset primary key gets a UniqueValueHolder.
	 */
	void addRow(Row row) throws SQLException;

	/**
	 * Marks the row to be written; a row read elsewhere is taken in.
	 */
	void updateRow(Row row);

	void sortRows(String tableName, SortColumn[] sortColumns);
}
