/*
 * Stand-in for the product's sign-in page, which is not in this repository. It checks no
 * password: for a user code that exists in MTX_USER it fills the session attributes the jobs
 * read, and it refuses an unknown user.
 */
package com.gallarel.signin;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.gallarel.common.Crypt;
import com.gallarel.common.jco.Generator;
import com.gallarel.shell.ShellUtil;

public class SignInServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String userCode = request.getParameter("USER_CODE");
		response.setContentType("text/plain; charset=UTF-8");
		try (Connection conn = new Generator().getConnectionDefault()) {
			PreparedStatement stmt = conn.prepareStatement("SELECT USER_NAME, ORG_CODE FROM MTX_USER WHERE USER_CODE = ?");
			stmt.setString(1, userCode);
			ResultSet rs = stmt.executeQuery();
			if (!rs.next()) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN, "unknown user");
				return;
			}
			HttpSession session = request.getSession(true);
			session.setAttribute("userID", new Crypt().getEncrypt(userCode));
			session.setAttribute("USER_CODE", userCode);
			session.setAttribute("USER_NAME", rs.getString(1));
			session.setAttribute("ORG_CODE", rs.getString(2));
			rs.close();
			stmt.close();
			session.setAttribute("DeptCode", new ShellUtil().getDeptInfo(conn, userCode));
			String lang = request.getParameter("LANG_IDX");
			session.setAttribute("LANG_IDX", lang == null ? "1" : lang);
			StringBuilder roles = new StringBuilder();
			stmt = conn.prepareStatement("SELECT GROUP_CODE FROM MTX_GROUP_LINK WHERE USER_CODE = ? ORDER BY GROUP_CODE");
			stmt.setString(1, userCode);
			rs = stmt.executeQuery();
			while (rs.next()) {
				roles.append(roles.length() > 0 ? ";" : "").append(rs.getString(1));
			}
			rs.close();
			stmt.close();
			session.setAttribute("USER_ROLE", roles.toString());
			response.getWriter().write("OK " + userCode);
		} catch (Exception e) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}
}
