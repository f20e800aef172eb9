package com.calvodex.wsmfw.ids;

import com.adventnet.authentication.LoginFilter;
import com.calvodex.ads.product.ProductServlet;
import com.calvodex.wsmfw.ids.authn.base.common.endpoints.AuthnServlet;
import com.calvodex.wsmfw.ids.authn.base.common.utils.OTPUtil;
import com.calvodex.wsmfw.ids.core.client.IDSFilter;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.http.Cookie;

import org.json.JSONObject;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * The filters and servlets joined as web.xml joins them, over a database laid anew with the
 * sample data. Each call runs in the same HTTP session and sends the cookies set so far.
 */
public class WebApp
{
	public static final String SECRET = "JBSWY3DPEHPK3PXP";
	private final IDSFilter idsFilter = new IDSFilter();
	private final MockHttpSession session = new MockHttpSession();
	public Cookie[] cookies = new Cookie[0];
	public MockHttpServletResponse response;

	public WebApp() throws Exception
	{
		sql("DROP ALL OBJECTS");
		sql("RUNSCRIPT FROM 'classpath:/ids-schema.sql'");
		sql("RUNSCRIPT FROM 'classpath:/stubs.sql'");
		MockFilterConfig config = new MockFilterConfig();
		config.addInitParameter("ids-resources", "ids-resources.xml");
		idsFilter.init(config);
	}

	/**
	 * Runs one statement on ids.db.url; for a query, the first column of its first row.
	 */
	public static Object sql(String sql) throws Exception
	{
		try (Connection connection = DriverManager.getConnection(System.getProperty("ids.db.url", "jdbc:h2:mem:ids;DB_CLOSE_DELAY=-1")); Statement statement = connection.createStatement())
		{
			if (!statement.execute(sql))
			{
				return null;
			}
			ResultSet resultSet = statement.getResultSet();
			return resultSet.next() ? resultSet.getObject(1) : null;
		}
	}

	public JSONObject call(String method, String path, String... parameters) throws Exception
	{
		MockHttpServletRequest request = new MockHttpServletRequest(method, path);
		request.setSession(session);
		request.setCookies(cookies);
		for (int i = 0; i < parameters.length; i += 2)
		{
			request.addParameter(parameters[i], parameters[i + 1]);
		}
		if (path.startsWith("/ids/authn/"))
		{
			request.setServletPath("/ids/authn");
			request.setPathInfo(path.substring("/ids/authn".length()));
		}
		response = new MockHttpServletResponse();
		new MockFilterChain(path.startsWith("/ids/authn/") ? new AuthnServlet() : new ProductServlet(), new LoginFilter(), idsFilter).doFilter(request, response);
		if (response.getCookies().length > 0)
		{
			cookies = response.getCookies();
		}
		return new JSONObject(response.getContentAsString());
	}

	public void login(String userName) throws Exception
	{
		call("POST", "/login", "user_name", userName);
	}

	/**
	 * The sample user's TOTP code, steps time steps of 30 s from now.
	 */
	public static String totp(long steps) throws Exception
	{
		Method getTOTP = OTPUtil.class.getDeclaredMethod("getTOTP", String.class, long.class, int.class, String.class);
		getTOTP.setAccessible(true);
		return (String) getTOTP.invoke(null, SECRET, System.currentTimeMillis() / 1000 / 30 + steps, 6, "SHA1");
	}

	/**
	 * Pre-authenticates for a resource and completes the TOTP step; the authenticate answer.
	 */
	public JSONObject mfaFor(String resource, String... parameters) throws Exception
	{
		String txnId = call("POST", "/ids/authn/preauth", "module_name", "SensitiveResources", "resource", resource).getString("txn_id");
		String[] all = new String[parameters.length + 4];
		System.arraycopy(new String[] { "txn_id", txnId, "totp", totp(0) }, 0, all, 0, 4);
		System.arraycopy(parameters, 0, all, 4, parameters.length);
		return call("POST", "/ids/authn/authenticate", all);
	}
}
