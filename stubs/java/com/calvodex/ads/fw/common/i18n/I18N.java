/*
 * Stand-in for the product's framework (see README): the bundle over IDSResources.properties,
 * where a key it lacks gives the key itself.
 */
package com.calvodex.ads.fw.common.i18n;

import java.util.Enumeration;
import java.util.ResourceBundle;

public class I18N
{
	private static final I18N INSTANCE = new I18N();

	private final ResourceBundle bundle = new ResourceBundle()
	{
		{
			setParent(ResourceBundle.getBundle("IDSResources"));
		}

		@Override
		protected Object handleGetObject(String key)
		{
			return parent.containsKey(key) ? null : key;
		}

		@Override
		public Enumeration<String> getKeys()
		{
			return parent.getKeys();
		}
	};

	public static I18N getInstance()
	{
		return INSTANCE;
	}

	public ResourceBundle getBundle()
	{
		return bundle;
	}
}
