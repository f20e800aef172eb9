/*
 * Stand-in for the product's framework (see README): makes the product interface
 * implementation named by the system property ids.mfa.product.impl.
 */
package com.calvodex.ads.fw.common.util;

public class ObjectFactory
{
	private static final ObjectFactory INSTANCE = new ObjectFactory();

	public static ObjectFactory getInstance()
	{
		return INSTANCE;
	}

	public Object getMFAProductInterfaceImpl() throws Exception
	{
		return Class.forName(System.getProperty("ids.mfa.product.impl", "com.calvodex.ads.product.ProductMFAImpl")).getDeclaredConstructor().newInstance();
	}
}
