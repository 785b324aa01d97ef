package com.quatetro.openhr.security;

import java.util.HashMap;
import java.util.Map;

/**
 * The HTTP request through which a user logs in from a web client: remote address and host,
 * request URL and headers.
 */
public class HttpCredential implements Credential {

	private static final long serialVersionUID = 1L;

	private final String remoteAddr;
	private final String remoteHost;
	private final String requestUrl;
	private final HashMap<String, String> headers = new HashMap<String, String>();

	/**
	 * @param headers the request headers; their names are stored in lower case (such as
	 *            <code>user-agent</code>), as HTTP header names ignore case
	 */
	public HttpCredential(String remoteAddr, String remoteHost, String requestUrl, Map<String, String> headers) {
		this.remoteAddr = remoteAddr;
		this.remoteHost = remoteHost;
		this.requestUrl = requestUrl;
		for (Map.Entry<String, String> header : headers.entrySet())
			this.headers.put(header.getKey().toLowerCase(), header.getValue());
	}

	public String getRemoteAddr() {
		return remoteAddr;
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public String getRequestUrl() {
		return requestUrl;
	}

	/**
	 * @return the headers by lower-case name
	 */
	public Map<String, String> getHeaders() {
		return headers;
	}
}
