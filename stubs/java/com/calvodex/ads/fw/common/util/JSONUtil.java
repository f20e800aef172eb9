/*
 * Stand-in for the product's framework (see README).
 */
package com.calvodex.ads.fw.common.util;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtil
{
	/**
	 * Each request parameter with its first value.
	 */
	public static JSONObject convertRequestToJSON(HttpServletRequest request)
	{
		JSONObject requestJSON = new JSONObject();
		for(Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet())
		{
			requestJSON.put(parameter.getKey(), parameter.getValue()[0]);
		}
		return requestJSON;
	}

	@SuppressWarnings("rawtypes")
	public static List convertJSONArrayToList(JSONArray array)
	{
		return array.toList();
	}
}
