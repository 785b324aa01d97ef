package com.quatetro.openhr.msg;

import com.quatetro.openhr.IHRSessionUser;

/**
 * Description of a two-character message code: its label, whether it is a request, who may send
 * it, whether it needs the credentials of a user, and its {@link HRMessage.Nature}.
 * <p>
 * Codes: a request is numbered "00" to "14" and its reply is the request's number plus 50, e.g.
 * S_VERSION "01" and R_VERSION "51"; a system error is "98". The asynchronous workflow checks keep
 * their own codes: requests "BT", "BS", "BR" (low, middle and high frequency) and reply "HX".
 * Codes without a description are not valid ({@link #isValidMessageCode(String)}).
 */
public final class MessageDescription {

	private static final int REQUEST = 1;

	/** May be sent by a client of the dispatcher. */
	private static final int CLIENT = 2;

	/** May be sent by the dispatcher itself. */
	private static final int SERVER = 4;

	/** Needs the credentials of the user of its virtual session. */
	private static final int USER = 8;

	private static final int CLIENT_REQUEST = REQUEST | CLIENT | SERVER;

	private static final int SERVER_REQUEST = REQUEST | SERVER;

	private static final HRMessage.Nature NORMAL = HRMessage.Nature.NORMAL;

	private static final HRMessage.Nature SENSITIVE = HRMessage.Nature.SENSITIVE;

	public static final MessageDescription S_DISPATCHER = new MessageDescription("00", "Dispatcher request", CLIENT_REQUEST, NORMAL);

	public static final MessageDescription S_VERSION = new MessageDescription("01", "Get versions", CLIENT_REQUEST, NORMAL);

	public static final MessageDescription S_GET_SERVER_FIXES = new MessageDescription("02", "Get server fixes", CLIENT_REQUEST, NORMAL);

	public static final MessageDescription S_GET_PROGRAM_FIXES = new MessageDescription("03", "Get program fixes", CLIENT_REQUEST, NORMAL);

	public static final MessageDescription S_OPEN_INSTANCE = new MessageDescription("04", "Open instance", CLIENT_REQUEST, NORMAL);

	public static final MessageDescription S_CLOSE_INSTANCE = new MessageDescription("05", "Close instance", CLIENT_REQUEST, NORMAL);

	public static final MessageDescription S_GET_SYSTEM_TOPOLOGY = new MessageDescription("06", "Get system topology", CLIENT_REQUEST, NORMAL);

	public static final MessageDescription S_OPEN_VIRTUAL_SESSION = new MessageDescription("07", "Open virtual session", SERVER_REQUEST, SENSITIVE);

	public static final MessageDescription S_CLOSE_VIRTUAL_SESSION = new MessageDescription("08", "Close virtual session", SERVER_REQUEST, NORMAL);

	public static final MessageDescription S_GET_USER_DESCRIPTION = new MessageDescription("09", "Get user description", SERVER_REQUEST, NORMAL);

	public static final MessageDescription S_AUTHENTIFY_UC10_USER = new MessageDescription("10", "Authentify UC10 user", SERVER_REQUEST, SENSITIVE);

	public static final MessageDescription S_GET_DOSSIER_DATA = new MessageDescription("11", "Get dossier data", CLIENT_REQUEST | USER, NORMAL);

	public static final MessageDescription S_EXTRACT_TECHNICAL_DATA = new MessageDescription("12", "Extract technical data", CLIENT_REQUEST | USER, NORMAL);

	public static final MessageDescription S_SEND_MESSAGES = new MessageDescription("13", "Send messages", CLIENT_REQUEST | USER, NORMAL);

	public static final MessageDescription S_EVENT_CREATE = new MessageDescription("14", "Create event", CLIENT_REQUEST | USER, NORMAL);

	public static final MessageDescription R_DISPATCHER = new MessageDescription("50", "Dispatcher reply", 0, NORMAL);

	public static final MessageDescription R_VERSION = new MessageDescription("51", "Versions", 0, NORMAL);

	public static final MessageDescription R_GET_SERVER_FIXES = new MessageDescription("52", "Server fixes", 0, NORMAL);

	public static final MessageDescription R_GET_PROGRAM_FIXES = new MessageDescription("53", "Program fixes", 0, NORMAL);

	public static final MessageDescription R_OPEN_INSTANCE = new MessageDescription("54", "Instance opened", 0, NORMAL);

	public static final MessageDescription R_CLOSE_INSTANCE = new MessageDescription("55", "Instance closed", 0, NORMAL);

	public static final MessageDescription R_GET_SYSTEM_TOPOLOGY = new MessageDescription("56", "System topology", 0, NORMAL);

	public static final MessageDescription R_OPEN_VIRTUAL_SESSION = new MessageDescription("57", "Virtual session opened", 0, NORMAL);

	public static final MessageDescription R_CLOSE_VIRTUAL_SESSION = new MessageDescription("58", "Virtual session closed", 0, NORMAL);

	public static final MessageDescription R_GET_USER_DESCRIPTION = new MessageDescription("59", "User description", 0, NORMAL);

	public static final MessageDescription R_AUTHENTIFY_UC10_USER = new MessageDescription("60", "UC10 user authentified", 0, NORMAL);

	public static final MessageDescription R_GET_DOSSIER_DATA = new MessageDescription("61", "Dossier data", 0, NORMAL);

	public static final MessageDescription R_EXTRACT_TECHNICAL_DATA = new MessageDescription("62", "Technical data", 0, NORMAL);

	public static final MessageDescription R_SEND_MESSAGES = new MessageDescription("63", "Messages sent", 0, NORMAL);

	public static final MessageDescription R_EVENT_CREATE = new MessageDescription("64", "Event created", 0, NORMAL);

	public static final MessageDescription R_SYSTEM_ERROR = new MessageDescription("98", "System error", 0, NORMAL);

	/** Every described code, the asynchronous workflow checks included. */
	static final MessageDescription[] ALL = { S_DISPATCHER, S_VERSION, S_GET_SERVER_FIXES, S_GET_PROGRAM_FIXES,
			S_OPEN_INSTANCE, S_CLOSE_INSTANCE, S_GET_SYSTEM_TOPOLOGY, S_OPEN_VIRTUAL_SESSION, S_CLOSE_VIRTUAL_SESSION,
			S_GET_USER_DESCRIPTION, S_AUTHENTIFY_UC10_USER, S_GET_DOSSIER_DATA, S_EXTRACT_TECHNICAL_DATA,
			S_SEND_MESSAGES, S_EVENT_CREATE, R_DISPATCHER, R_VERSION, R_GET_SERVER_FIXES, R_GET_PROGRAM_FIXES,
			R_OPEN_INSTANCE, R_CLOSE_INSTANCE, R_GET_SYSTEM_TOPOLOGY, R_OPEN_VIRTUAL_SESSION, R_CLOSE_VIRTUAL_SESSION,
			R_GET_USER_DESCRIPTION, R_AUTHENTIFY_UC10_USER, R_GET_DOSSIER_DATA, R_EXTRACT_TECHNICAL_DATA,
			R_SEND_MESSAGES, R_EVENT_CREATE, R_SYSTEM_ERROR,
			new MessageDescription("BT", "Asynchronous workflow check (low frequency)", SERVER_REQUEST, NORMAL),
			new MessageDescription("BS", "Asynchronous workflow check (middle frequency)", SERVER_REQUEST, NORMAL),
			new MessageDescription("BR", "Asynchronous workflow check (high frequency)", SERVER_REQUEST, NORMAL),
			new MessageDescription("HX", "Asynchronous workflow check result", 0, NORMAL) };

	private final String code;

	private final String label;

	private final int flags;

	private final HRMessage.Nature nature;

	MessageDescription(String code, String label, int flags, HRMessage.Nature nature) {
		this.code = code;
		this.label = label;
		this.flags = flags;
		this.nature = nature;
	}

	/**
	 * @return true if the code has a description
	 */
	public static boolean isValidMessageCode(String code) {
		return MessageDescriptionRepository.getRepository().isRegistered(code);
	}

	public String getCode() {
		return code;
	}

	public String getLabel() {
		return label;
	}

	public boolean isRequest() {
		return (flags & REQUEST) != 0;
	}

	/**
	 * @return true if a client of the dispatcher may send this message
	 */
	public boolean isClientMessage() {
		return (flags & CLIENT) != 0;
	}

	/**
	 * @return true if the dispatcher itself may send this message
	 */
	public boolean isServerMessage() {
		return (flags & SERVER) != 0;
	}

	/**
	 * @return true if this message needs the credentials of the user of its virtual session
	 */
	public boolean isUserRequired() {
		return (flags & USER) != 0;
	}

	/**
	 * Nature of a message with this code and the given header fields: SENSITIVE for the "**"
	 * services (login and logout, which carry credentials), PRIVILEGIED for the virtual session of
	 * the technical user ({@link IHRSessionUser#VIRTUAL_SESSION_ID}), otherwise the nature of the
	 * code (SENSITIVE for S_OPEN_VIRTUAL_SESSION and S_AUTHENTIFY_UC10_USER, NORMAL for the others).
	 * 
	 * @param virtualSessionId the virtual session id of the header, blanks included
	 * @param programName the program (service) name of the header, blanks included
	 */
	public HRMessage.Nature getNature(String virtualSessionId, String programName) {
		if (programName != null && programName.trim().startsWith("**")) {
			return HRMessage.Nature.SENSITIVE;
		}
		if (virtualSessionId != null && virtualSessionId.trim().equalsIgnoreCase(IHRSessionUser.VIRTUAL_SESSION_ID)) {
			return HRMessage.Nature.PRIVILEGIED;
		}
		return nature;
	}

	@Override
	public String toString() {
		return code + " (" + label + ")";
	}
}
