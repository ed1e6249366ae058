/*
 * Answers every HTTP method by writing the current user from SSOAuthenticationProvider as JSON,
 * with the keys built by JSONObject from the user's getters. When the filter has set no user, it
 * writes the literal null.
 */
package example;

import com.meltano.asp.comp.sys.oauth2.common.provider.SSOAuthenticationProvider;
import com.meltano.c2.sysmgr.User;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * 示例应用自己的部分：以JSON返回过滤器放入的当前用户
 */
public class WhoAmIServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		User user = new SSOAuthenticationProvider().getSubject();
		resp.setContentType("application/json;charset=UTF-8");
		resp.getWriter().write(user == null ? "null" : new JSONObject(user).toString());
	}
}
