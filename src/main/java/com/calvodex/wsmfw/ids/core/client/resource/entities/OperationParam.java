package com.calvodex.wsmfw.ids.core.client.resource.entities;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

/**
 * A param element of an operation-param: a request parameter name and the value it must have.
 */
public class OperationParam
{
	private final String paramName;
	private final String paramValue;

	/**
	 * @param paramElement Holds a param element, read from its name and value attributes.
	 */
	public OperationParam(Element paramElement)
	{
		this.paramName = paramElement.getAttribute("name");
		this.paramValue = paramElement.getAttribute("value");
	}

	/**
	 * The EMPTY_PARAM, for an operation-param without a param.
	 */
	public OperationParam()
	{
		this.paramName = "EMPTY_PARAM";
		this.paramValue = null;
	}

	public String getParamName()
	{
		return paramName;
	}

	/**
	 * True when the request parameter named paramName equals paramValue.
	 */
	public boolean validate(HttpServletRequest request)
	{
		return paramValue != null && paramValue.equals(request.getParameter(paramName));
	}
}
