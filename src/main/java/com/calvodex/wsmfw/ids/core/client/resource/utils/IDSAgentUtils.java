package com.calvodex.wsmfw.ids.core.client.resource.utils;

import com.calvodex.wsmfw.ids.core.client.resource.parser.ResourceXMLParser;

import org.w3c.dom.Element;

/**
 * Checks on the IDS resource XML.
 */
public class IDSAgentUtils
{
	/**
	 * Throws IllegalArgumentException when operationParam is not an operation-param element, or
	 * when a non-null param has no name. A null param is allowed.
	 */
	public static void validateOperationParamXML(Element operationParam, Element param)
	{
		if(operationParam == null || !ResourceXMLParser.URIResources.OPERATION_PARAM.getValue().equals(operationParam.getNodeName()))
		{
			throw new IllegalArgumentException("Expected an operation-param element but found " + (operationParam == null ? null : operationParam.getNodeName()));
		}
		if(param != null && param.getAttribute("name").isEmpty())
		{
			throw new IllegalArgumentException("A param element of operation-param has no name");
		}
	}
}
