package com.quatetro.openhr.msg;

import java.util.HashMap;
import java.util.Map;

/**
 * The registry of the {@link MessageDescription}s, by code.
 */
public final class MessageDescriptionRepository {

	private static final MessageDescriptionRepository REPOSITORY = new MessageDescriptionRepository();

	private final Map<String, MessageDescription> descriptions = new HashMap<String, MessageDescription>();

	private MessageDescriptionRepository() {
		for (MessageDescription description : MessageDescription.ALL) {
			descriptions.put(description.getCode(), description);
		}
	}

	public static MessageDescriptionRepository getRepository() {
		return REPOSITORY;
	}

	/**
	 * @return the description of the code; for a code without one, a description labelled
	 *         "Unknown message" that is neither a request nor allowed from anyone
	 */
	public MessageDescription getDescription(String code) {
		MessageDescription description = descriptions.get(code);
		return description != null ? description
				: new MessageDescription(code, "Unknown message", 0, HRMessage.Nature.NORMAL);
	}

	/**
	 * @return the label of the code's description, "Unknown message" for an unknown code
	 */
	public String getMessageLabel(String code) {
		return getDescription(code).getLabel();
	}

	boolean isRegistered(String code) {
		return descriptions.containsKey(code);
	}
}
