/*
 * Handles the *CALLSRV service, which runs a named service bean for the client. After the header,
 * it reads the service name, checks its configured nature, and asks the message server whether
 * that nature is allowed. It then reads a procedure name and a serialized IServiceRequest, looks
 * the service up in the bean factory, and calls perform. Results and most failures go back through
 * formatResponse as serialized payloads; a rejected nature and I/O or class-loading errors are
 * thrown instead.
 */
package com.quatetro.dispatcher.service;

import com.quatetro.dispatcher.ServiceMessage;
import com.quatetro.dispatcher.exception.ServiceException;
import com.quatetro.io.HRReaderHelper;
import com.quatetro.io.HRWriterHelper;
import com.quatetro.openhr.msg.HRMessage;
import com.quatetro.openhr.msg.MessageDescription;
import com.quatetro.openhr.service.IService;
import com.quatetro.openhr.service.IServiceRequest;
import com.quatetro.openhr.service.IServiceResponse;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class HostingService extends ContextAwareService
{
	public HostingService()
	{
		super("*CALLSRV");
	}

	@Override
	protected void processConcrete(ServiceMessage serviceMessage, HRReaderHelper reader) throws ServiceException
	{
		try
		{
			reader.skip(ServiceMessage.HEADER_LENGTH); // unused bytes;

			String serviceName = reader.readVariableString(3);
			if (logger.isDebugEnabled())
				logger.debug("Target service is <" + serviceName + ">");

			@SuppressWarnings("unchecked")
      Map<String, String> serviceSecurity = (Map<String, String>) getContext().getServiceBeanFactory().getBean(
			    "service.security.configuration");

			// Unlike GetServiceSecurityService, a missing entry is answered with a serialized
			// openhr ServiceException. The method then returns normally.
			if (!serviceSecurity.containsKey(serviceName))
			{
				formatResponse(serviceMessage.getWriter(), new com.quatetro.openhr.service.ServiceException(
				    "Unable to find security configuration for service <" + serviceName + ">"));
				return;
			}

			String nature = serviceSecurity.get(serviceName);
			// Covers a key mapped to null, empty or whitespace-only text.
			if (StringUtils.isBlank(nature))
			{
				formatResponse(serviceMessage.getWriter(), new com.quatetro.openhr.service.ServiceException(
				    "Invalid security configuration <" + nature + "> for service <" + serviceName + ">"));
				return;
			}

			HRMessage.Nature msgNature = null;
			// Only these exact lowercase words are accepted; any other value, such as NORMAL, is
			// reported back to the client.
			if ("normal".equals(nature))
				msgNature = HRMessage.Nature.NORMAL;
			else if ("sensitive".equals(nature))
				msgNature = HRMessage.Nature.SENSITIVE;
			else if ("privilegied".equals(nature))
				msgNature = HRMessage.Nature.PRIVILEGIED;
			else
			{
				formatResponse(serviceMessage.getWriter(), new com.quatetro.openhr.service.ServiceException(
				    "Invalid security configuration <" + nature + "> for service <" + serviceName
				        + ">. Valid values are (normal, sensitive, privilegied)"));
				return;
			}

			// Unlike the checks above, a disallowed nature is thrown as a dispatcher
			// ServiceException instead of being written to the client.
			if (!serviceMessage.getMessageServer().isMessageNatureAllowed(msgNature))
				throw new ServiceException("The received message can't be processed by this message server for "
				    + "security reasons. Check the OpenHR client configuration");

			// The procedure name and the request are read only after the security checks pass.
			String procedureName = reader.readVariableString(3);
			if (logger.isDebugEnabled())
				logger.debug("Target service procedure is <" + procedureName + ">");

			if (logger.isDebugEnabled())
				logger.debug("Unmarshalling service request ...");

			// read and unmarshall marshalled request
			Serializable request = reader.readSerializable(8, IServiceRequest.class);

			if (logger.isDebugEnabled())
				logger.debug("Unmarshalled request <" + request + ">");

			// A null result from readSerializable is answered with an error payload instead of
			// reaching the service.
			if (request == null)
			{
				formatResponse(serviceMessage.getWriter(), new com.quatetro.openhr.service.ServiceException(
				    "There is no request to process"));
				return; // stops request processing
			}

			// The object is still type-checked here before the cast below, and an unexpected class
			// name is reported to the client.
			if (!(request instanceof IServiceRequest))
			{
				formatResponse(serviceMessage.getWriter(), new com.quatetro.openhr.service.ServiceException(
				    "Unexpected request type <" + request.getClass().getName() + ">"));
				return; // stops request processing
			}

			IServiceRequest serviceRequest = (IServiceRequest) request;

			// invoke BeanFactory to retrieve service
			if (logger.isDebugEnabled())
				logger.debug("Looking up service <" + serviceName + "> ...");

			// containsBean is checked first so that an unknown name yields null and an error
			// reply.
			IService service = getContext().getServiceBeanFactory().containsBean(serviceName) ? (IService) getContext().getServiceBeanFactory().getBean(serviceName) : null;

			if (service == null)
			{
				formatResponse(serviceMessage.getWriter(), new com.quatetro.openhr.service.ServiceException(
				    "Unable to find invoked service <" + serviceName + ">"));
				return; // stops request processing
			}

			// invoke service
			IServiceResponse response = null;
			try
			{
				// Only the openhr ServiceException is caught and returned to the client; other
				// exceptions from perform are not caught here.
				response = service.perform(procedureName, serviceRequest);
			}
			catch (com.quatetro.openhr.service.ServiceException ex)
			{
				formatResponse(serviceMessage.getWriter(), ex);
				return; // stops request processing
			}

			// marshalls response
			formatResponse(serviceMessage.getWriter(), response);
		}
		catch (IOException ex)
		{
			throw new ServiceException("I/O error when invoking service", ex);
		}
		catch (ClassNotFoundException ex)
		{
			// Wrapped without an added message, unlike the I/O case.
			throw new ServiceException(ex);
		}
	}

	/**
	 * Every reply of this service, whether result or error, has the same shape: the S_DISPATCHER
	 * code followed by the payload serialized with 8 as the width argument.
	 */
	private void formatResponse(Writer writer, Serializable payload) throws IOException
	{
		HRWriterHelper hrWriter = new HRWriterHelper(writer);
		hrWriter.writeString(MessageDescription.S_DISPATCHER.getCode());
		hrWriter.writeSerializable(payload, 8);
	}
}
