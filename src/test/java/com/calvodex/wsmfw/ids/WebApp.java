package com.calvodex.wsmfw.ids;

import com.adventnet.authentication.LoginFilter;
import com.calvodex.ads.product.ProductServlet;
import com.calvodex.wsmfw.ids.authn.base.common.endpoints.AuthnServlet;
import com.calvodex.wsmfw.ids.core.client.IDSFilter;

import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;

import org.apache.commons.codec.binary.Base32;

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
	 * Runs one statement with its parameters on ids.db.url; for a query, the first column of its first row.
	 */
	public static Object sql(String sql, Object... parameters) throws Exception
	{
		try (Connection connection = DriverManager.getConnection(System.getProperty("ids.db.url", "jdbc:h2:mem:ids;DB_CLOSE_DELAY=-1")); PreparedStatement statement = connection.prepareStatement(sql))
		{
			for (int i = 0; i < parameters.length; i++)
			{
				statement.setObject(i + 1, parameters[i]);
			}
			if (!statement.execute())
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
	 * The sample user's TOTP code, steps time steps of 30 s from now, as an authenticator app makes it.
	 */
	public static String totp(long steps) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(new Base32().decode(SECRET), "HmacSHA1"));
		byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 1000 / 30 + steps).array());
		return String.format("%06d", (ByteBuffer.wrap(hash, hash[19] & 15, 4).getInt() & 0x7fffffff) % 1000000);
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
