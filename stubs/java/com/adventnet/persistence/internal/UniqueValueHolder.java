/*
 * Stand-in for the outside persistence library (see README): the key a database generates for
 * an added row, known once the row has been written.
 */
package com.adventnet.persistence.internal;

public class UniqueValueHolder
{
	private Object value;

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}
}
