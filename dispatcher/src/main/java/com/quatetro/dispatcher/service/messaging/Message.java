package com.quatetro.dispatcher.service.messaging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A message (e-mail) to send through HR with the messaging service: recipients, copy and blind
 * copy recipients, an optional subject, and either a plain text content or a template with its
 * localization and named parameters. The recipient collections and the parameter map are never
 * null; fill them through their getters. The limits are checked when the message is added to a
 * send request.
 */
public class Message implements Cloneable {

	private char language;
	private Collection<String> recipients = new ArrayList<String>();
	private Collection<String> ccRecipients = new ArrayList<String>();
	private Collection<String> bccRecipients = new ArrayList<String>();
	private String subject;
	private String content;
	private String template;
	private String localization;
	private Map<String, String> parameters = new LinkedHashMap<String, String>();

	public char getLanguage() {
		return language;
	}

	public void setLanguage(char language) {
		this.language = language;
	}

	public Collection<String> getRecipients() {
		return recipients;
	}

	public Collection<String> getCcRecipients() {
		return ccRecipients;
	}

	public Collection<String> getBccRecipients() {
		return bccRecipients;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * @return the plain text content, or null for a template message
	 */
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * @return the name of the template, or null for a plain text message
	 */
	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public String getLocalization() {
		return localization;
	}

	public void setLocalization(String localization) {
		this.localization = localization;
	}

	/**
	 * @return the template parameters by name, in insertion order
	 */
	public Map<String, String> getParameters() {
		return parameters;
	}

	/**
	 * @return a copy of this message whose collections are independent of this one's
	 */
	@Override
	public Object clone() {
		try {
			Message copy = (Message) super.clone();
			copy.recipients = new ArrayList<String>(recipients);
			copy.ccRecipients = new ArrayList<String>(ccRecipients);
			copy.bccRecipients = new ArrayList<String>(bccRecipients);
			copy.parameters = new LinkedHashMap<String, String>(parameters);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
