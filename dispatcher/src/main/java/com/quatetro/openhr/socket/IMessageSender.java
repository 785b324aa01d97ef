package com.quatetro.openhr.socket;

import com.quatetro.openhr.exception.MessageException;
import com.quatetro.openhr.msg.HRMessage;
import com.quatetro.openhr.msg.HRResult;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;

/**
 * Sends {@link HRMessage}s to a dispatcher and returns their results.
 */
public interface IMessageSender {

	/**
	 * The kinds of connection to a dispatcher, by the name that the <code>&lt;prefix&gt;.security</code>
	 * property of a message server gives: "Unsecured" (plain socket), "SSL", "SSL2" (SSL with
	 * client certificates) and "local" (in-process). Each names the message server class that
	 * accepts it.
	 */
	enum Security {
		UNSECURED("Unsecured", "com.quatetro.dispatcher.socket.SocketMessageServer"),
		SSL("SSL", "com.quatetro.dispatcher.socket.SSLSocketMessageServer"),
		SSL2("SSL2", "com.quatetro.dispatcher.socket.SSL2SocketMessageServer"),
		LOCAL("local", "com.quatetro.dispatcher.socket.LocalMessageServer");

		private static final Map<String, Security> BY_NAME;

		static {
			Map<String, Security> byName = new LinkedHashMap<String, Security>();
			for (Security security : values()) {
				byName.put(security.name, security);
			}
			BY_NAME = Collections.unmodifiableMap(byName);
		}

		private final String name;

		private final String serverClassName;

		private Security(String name, String serverClassName) {
			this.name = name;
			this.serverClassName = serverClassName;
		}

		/**
		 * @return the security of that name (case sensitive), or null
		 */
		public static Security byName(String name) {
			return BY_NAME.get(name);
		}

		/**
		 * @return every security by name, in declaration order
		 */
		public static Map<String, Security> getEnumMap() {
			return BY_NAME;
		}

		public String getName() {
			return name;
		}

		/**
		 * @return the fully qualified name of the message server class
		 */
		public String getServerClassName() {
			return serverClassName;
		}
	}

	/**
	 * Reads the settings of the sender.
	 */
	void configure(Configuration config, String propertyPrefix) throws ConfigurationException;

	/**
	 * Sends the message and reads its result.
	 */
	HRResult sendMessage(HRMessage message) throws IOException, MessageException;

	/**
	 * @return the time-out in milliseconds
	 */
	int getTimeout();

	/**
	 * @param timeout the time-out in milliseconds
	 */
	void setTimeout(int timeout);

	/**
	 * Releases the resources of the sender.
	 */
	void close();
}
