/*
 * Stand-in for the outside persistence library (see README), backed by the database at the
 * system property ids.db.url (H2). Tables are read whole and joins and criteria are worked out in
 * Java; every value sent to the database is a parameter. On first use it creates the tables from
 * the classpath scripts ids-schema.sql and stubs.sql when they are not there yet.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Persistence
{
	private static Persistence instance;
	private final Connection connection;
	private final Map<String, String> primaryKeys = new HashMap<String, String>();

	private Persistence(Connection connection) throws SQLException
	{
		this.connection = connection;
		try(ResultSet tables = connection.getMetaData().getTables(null, null, "IDSFWENDPOINT", null); Statement statement = connection.createStatement())
		{
			if(!tables.next())
			{
				statement.execute("RUNSCRIPT FROM 'classpath:/ids-schema.sql'");
				statement.execute("RUNSCRIPT FROM 'classpath:/stubs.sql'");
			}
		}
	}

	public static synchronized Persistence getInstance() throws SQLException
	{
		if(instance == null)
		{
			org.h2.Driver.load();
			instance = new Persistence(DriverManager.getConnection(System.getProperty("ids.db.url", "jdbc:h2:mem:ids;DB_CLOSE_DELAY=-1")));
		}
		return instance;
	}

	public DataObject constructDataObject()
	{
		return new WritableDataObject();
	}

	synchronized String getPrimaryKey(String tableName) throws SQLException
	{
		String primaryKey = primaryKeys.get(tableName.toUpperCase());
		if(primaryKey == null)
		{
			try(ResultSet keys = connection.getMetaData().getPrimaryKeys(null, null, tableName.toUpperCase()))
			{
				if(!keys.next())
				{
					throw new SQLException("No primary key for " + tableName);
				}
				primaryKey = keys.getString("COLUMN_NAME");
			}
			primaryKeys.put(tableName.toUpperCase(), primaryKey);
		}
		return primaryKey;
	}

	public DataObject get(String tableName, Criteria criteria) throws SQLException
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.setCriteria(criteria);
		return get(query);
	}

	/**
	 * Joins the rows of the query's tables in order, keeps the combinations that match the
	 * criteria and returns their rows. A table named in the criteria but not in the query is
	 * joined (inner) along the foreign key that links it to a table of the query.
	 */
	public synchronized DataObject get(SelectQuery query) throws SQLException
	{
		Set<String> tableNames = new HashSet<String>(Collections.singleton(query.getTableName().toUpperCase()));
		List<Join> joins = new ArrayList<Join>(query.getJoins());
		for(Join join : joins)
		{
			tableNames.add(join.getTable2().toUpperCase());
		}
		Criteria criteria = query.getCriteria();
		for(String tableName : criteria != null ? criteria.getTableNames() : Collections.<String>emptySet())
		{
			if(tableNames.add(tableName))
			{
				joins.add(getForeignKeyJoin(tableNames, tableName));
			}
		}
		List<Map<String, Row>> combinations = new ArrayList<Map<String, Row>>();
		for(Row row : readTable(query.getTableName()))
		{
			Map<String, Row> combination = new LinkedHashMap<String, Row>();
			combination.put(query.getTableName().toUpperCase(), row);
			combinations.add(combination);
		}
		for(Join join : joins)
		{
			combinations = join(combinations, join);
		}
		WritableDataObject dataObject = new WritableDataObject();
		for(Map<String, Row> combination : combinations)
		{
			if(criteria == null || criteria.matches(column -> valueOf(combination.get(column.getTableName().toUpperCase()), column.getColumnName())))
			{
				for(Row row : combination.values())
				{
					if(row != null)
					{
						dataObject.take(row);
					}
				}
			}
		}
		return dataObject;
	}

	private static Object valueOf(Row row, String columnName)
	{
		return row != null ? row.get(columnName) : null;
	}

	private List<Map<String, Row>> join(List<Map<String, Row>> combinations, Join join) throws SQLException
	{
		List<Row> rows = readTable(join.getTable2());
		List<Map<String, Row>> joined = new ArrayList<Map<String, Row>>();
		for(Map<String, Row> combination : combinations)
		{
			Row row1 = combination.get(join.getTable1().toUpperCase());
			boolean isMatched = false;
			for(Row row2 : rows)
			{
				boolean isMatch = row1 != null;
				for(int i = 0; isMatch && i < join.getColumns1().length; i++)
				{
					isMatch = new Criteria(Column.getColumn(join.getTable2(), join.getColumns2()[i]), row1.get(join.getColumns1()[i]), 0).matches(column -> row2.get(column.getColumnName()));
				}
				if(isMatch)
				{
					Map<String, Row> combined = new LinkedHashMap<String, Row>(combination);
					combined.put(join.getTable2().toUpperCase(), row2);
					joined.add(combined);
					isMatched = true;
				}
			}
			if(!isMatched && join.isLeftJoin())
			{
				Map<String, Row> combined = new LinkedHashMap<String, Row>(combination);
				combined.put(join.getTable2().toUpperCase(), null);
				joined.add(combined);
			}
		}
		return joined;
	}

	private Join getForeignKeyJoin(Set<String> tableNames, String tableName) throws SQLException
	{
		try(ResultSet imported = connection.getMetaData().getImportedKeys(null, null, tableName); ResultSet exported = connection.getMetaData().getExportedKeys(null, null, tableName))
		{
			while(imported.next())
			{
				if(tableNames.contains(imported.getString("PKTABLE_NAME")))
				{
					return new Join(imported.getString("PKTABLE_NAME"), tableName, new String[] { imported.getString("PKCOLUMN_NAME") }, new String[] { imported.getString("FKCOLUMN_NAME") }, 2);
				}
			}
			while(exported.next())
			{
				if(tableNames.contains(exported.getString("FKTABLE_NAME")))
				{
					return new Join(exported.getString("FKTABLE_NAME"), tableName, new String[] { exported.getString("FKCOLUMN_NAME") }, new String[] { exported.getString("PKCOLUMN_NAME") }, 2);
				}
			}
		}
		throw new SQLException("No foreign key links " + tableName + " to the query");
	}

	private List<Row> readTable(String tableName) throws SQLException
	{
		List<Row> rows = new ArrayList<Row>();
		try(Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery("SELECT * FROM " + tableName))
		{
			ResultSetMetaData metaData = resultSet.getMetaData();
			while(resultSet.next())
			{
				Row row = new Row(tableName);
				for(int i = 1; i <= metaData.getColumnCount(); i++)
				{
					row.set(metaData.getColumnLabel(i), resultSet.getObject(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	/**
	 * Inserts the added rows in order; a UniqueValueHolder used as a value is written as its key.
	 */
	public synchronized void add(DataObject dataObject) throws SQLException
	{
		WritableDataObject writable = (WritableDataObject) dataObject;
		for(Row row : writable.addedRows)
		{
			insert(row);
		}
		writable.addedRows.clear();
	}

	/**
	 * Inserts the added rows, then writes the marked rows by primary key.
	 */
	public synchronized void update(DataObject dataObject) throws SQLException
	{
		add(dataObject);
		WritableDataObject writable = (WritableDataObject) dataObject;
		for(Row row : writable.updatedRows)
		{
			String primaryKey = getPrimaryKey(row.getTableName());
			List<String> assignments = new ArrayList<String>();
			List<Object> values = new ArrayList<Object>();
			for(Map.Entry<String, Object> entry : row.getValues().entrySet())
			{
				if(!entry.getKey().equals(primaryKey))
				{
					assignments.add(entry.getKey() + " = ?");
					values.add(entry.getValue());
				}
			}
			values.add(row.get(primaryKey));
			execute("UPDATE " + row.getTableName() + " SET " + String.join(", ", assignments) + " WHERE " + primaryKey + " = ?", values, null);
		}
		writable.updatedRows.clear();
	}

	private void insert(Row row) throws SQLException
	{
		List<String> columns = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		for(Map.Entry<String, Object> entry : row.getValues().entrySet())
		{
			Object value = entry.getValue() instanceof UniqueValueHolder ? ((UniqueValueHolder) entry.getValue()).getValue() : entry.getValue();
			if(value != null)
			{
				columns.add(entry.getKey());
				values.add(value);
			}
		}
		Object key = row.get(getPrimaryKey(row.getTableName()));
		execute("INSERT INTO " + row.getTableName() + " (" + String.join(", ", columns) + ") VALUES (" + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", values,
				key instanceof UniqueValueHolder && ((UniqueValueHolder) key).getValue() == null ? (UniqueValueHolder) key : null);
	}

	private int execute(String sql, List<Object> values, UniqueValueHolder generatedKey) throws SQLException
	{
		try(PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS))
		{
			for(int i = 0; i < values.size(); i++)
			{
				Object value = values.get(i);
				statement.setObject(i + 1, value instanceof UniqueValueHolder ? ((UniqueValueHolder) value).getValue() : value);
			}
			int count = statement.executeUpdate();
			if(generatedKey != null)
			{
				try(ResultSet keys = statement.getGeneratedKeys())
				{
					keys.next();
					generatedKey.setValue(keys.getLong(1));
				}
			}
			return count;
		}
	}

	/**
	 * Deletes the rows of the criteria's (first) table that match it.
	 */
	public int delete(Criteria criteria) throws SQLException
	{
		return delete(criteria.getTableNames().iterator().next(), criteria);
	}

	public int delete(DeleteQuery deleteQuery) throws SQLException
	{
		return delete(deleteQuery.getTableName(), deleteQuery.getCriteria());
	}

	/**
	 * Deletes the matching rows by primary key; the schema's ON DELETE CASCADE removes their
	 * children.
	 */
	private synchronized int delete(String tableName, Criteria criteria) throws SQLException
	{
		String primaryKey = getPrimaryKey(tableName);
		int count = 0;
		for(Iterator<Row> rows = get(tableName, criteria).getRows(tableName); rows.hasNext();)
		{
			count += execute("DELETE FROM " + tableName + " WHERE " + primaryKey + " = ?", Collections.singletonList(rows.next().get(primaryKey)), null);
		}
		return count;
	}
}
