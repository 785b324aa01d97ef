/*
 * Answers the *SRVSEC service by telling the client which message nature a named service requires.
 * It reads the service name after the header and looks it up in the map held by the bean
 * service.security.configuration. The configured word becomes an HRMessage.Nature, whose numeric
 * value is written after the dispatcher code. A missing map, a blank entry or an unknown word each
 * ends the call with a ServiceException instead of a reply.
 */
package com.quatetro.dispatcher.service;

import com.quatetro.dispatcher.ServiceMessage;
import com.quatetro.dispatcher.exception.ServiceException;
import com.quatetro.io.HRReaderHelper;
import com.quatetro.io.HRWriterHelper;
import com.quatetro.openhr.msg.HRMessage;
import com.quatetro.openhr.msg.MessageDescription;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Return the nature used for a given service.
 */
public class GetServiceSecurityService extends ContextAwareService {

	public GetServiceSecurityService() {
		super("*SRVSEC");
	}
	
	protected void processConcrete(ServiceMessage serviceMessage, HRReaderHelper reader) throws ServiceException 
	{
		try
		{
			reader.skip(ServiceMessage.HEADER_LENGTH); // unused bytes;
			
			String service = reader.readVariableString(3);
			if (logger.isDebugEnabled())
				logger.debug("Target service is <" + service + ">");
			
			@SuppressWarnings("unchecked")
			Map<String, String> serviceSecurity = (Map<String, String>)getContext().getServiceBeanFactory().getBean("service.security.configuration");
			if (serviceSecurity == null)
				throw new ServiceException("Unable to find service security configuration");

			String nature = serviceSecurity.get(service);
			// An absent key and a value of only whitespace both fail here.
			if ((nature == null) || StringUtils.isBlank(nature))
				throw new ServiceException("Unable to find service security configuration for service <" + service + ">");
			
			HRMessage.Nature msgNature = null;
			// Only these exact lowercase spellings are matched. For example, Normal or "sensitive
			// " with a trailing space falls through to the exception.
			if ("normal".equals(nature))
				msgNature = HRMessage.Nature.NORMAL;
			else if ("sensitive".equals(nature))
				msgNature = HRMessage.Nature.SENSITIVE;
			else if ("privilegied".equals(nature))
				msgNature = HRMessage.Nature.PRIVILEGIED;
			else 
				throw new ServiceException("Unsupported value <" + nature + ">. Valid values are (normal, sensitive or privilegied)");
			
			// The reply is written straight to the message writer rather than through a
			// SimpleResponseHandler: the S_DISPATCHER code, then the nature value as text.
			HRWriterHelper hrWriter = new HRWriterHelper(serviceMessage.getWriter());
			hrWriter.writeString(MessageDescription.S_DISPATCHER.getCode());
			hrWriter.writeString(Integer.toString(msgNature.getValue()));
		}
		catch (IOException ex)
		{
			throw new ServiceException("I/O error when invoking service", ex);
		}
	}
}
