/*
 * Sends GET or POST requests to the configured API gateway with the API key header and returns the
 * body decoded as UTF-8. doGet and doPost both go through one private method, which turns any
 * non-2xx status into an IOException.
 */
package com.meltano.asp.comp.sys.oauth2.resourceserver.util;

import com.meltano.asp.comp.sys.oauth2.common.CredentialConfiguration;
import com.meltano.asp.comp.sys.oauth2.common.util.HeaderUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 调用APIGateway接口，请求地址为apiGatewayUrl加上接口路径，请求头中带上apiKey
 */
public class ApiGatewayRequestor {

	public static String doGet(String path) throws IOException {
		return request("GET", path, null);
	}

	public static String doPost(String path, String json) throws IOException {
		return request("POST", path, json);
	}

	/**
	 * 返回响应内容，响应状态不是2xx时抛出IOException
	 */
	private static String request(String method, String path, String json) throws IOException {
		// The address is apiGatewayUrl joined directly to path, so the separating "/" has to come
		// from one of the two.
		HttpURLConnection conn = (HttpURLConnection) new URL(CredentialConfiguration.getApiGateWayUrl() + path).openConnection();
		try {
			conn.setRequestMethod(method);
			conn.setRequestProperty(HeaderUtil.API_TOKEN_HEADER_KEY, CredentialConfiguration.getApiKey());
			// Only a non-null body turns on output and sets the JSON content type, so doGet sends
			// no body.
			if (json != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				try {
					out.write(json.getBytes("UTF-8"));
				} finally {
					out.close();
				}
			}
			// Reading the status first lets a failure report both the path and the status in its
			// message.
			int status = conn.getResponseCode();
			if (status < 200 || status >= 300) {
				throw new IOException("APIGateway请求" + path + "失败，响应状态：" + status);
			}
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// Copies the body in 4096-byte chunks until read returns -1 at end of stream.
				for (int n; (n = in.read(buffer)) != -1;) {
					body.write(buffer, 0, n);
				}
				return new String(body.toByteArray(), "UTF-8");
			} finally {
				in.close();
			}
		} finally {
			// disconnect runs even when writing, the status check or reading throws.
			conn.disconnect();
		}
	}
}
