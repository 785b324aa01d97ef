package com.quatetro.dispatcher.service.messaging.impl;

import com.quatetro.dispatcher.ServerContext;
import com.quatetro.dispatcher.message.HRMsgSendMessages;
import com.quatetro.dispatcher.message.HRResultSendMessages;
import com.quatetro.dispatcher.service.messaging.Message;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.lang.Validate;

/**
 * Messaging service, registered as the singleton "messaging.service": sends messages (e-mails)
 * through HR with a SEND_MESSAGES request, as the event service creates events.
 */
public class MessagingServiceImpl {

	/**
	 * The server context, used to send the requests
	 */
	private final ServerContext serverContext;

	public MessagingServiceImpl(ServerContext serverContext) {
		Validate.isTrue(serverContext != null, "The given server context is null");
		this.serverContext = serverContext;
	}

	/**
	 * Sends 1 to 99 messages in one request.
	 * 
	 * @param messages the messages to send
	 * @throws IllegalArgumentException if the collection is null or a message is invalid
	 * @throws IOException if the request fails or HR reports that the messages were not sent
	 */
	public void send(Collection<Message> messages) throws IOException {
		HRMsgSendMessages request = new HRMsgSendMessages();
		request.addMessages(messages);
		HRResultSendMessages response = (HRResultSendMessages) serverContext.sendMessage(request);
		if (!response.isSuccess()) {
			throw new IOException("Unable to send messages");
		}
	}
}
