package com.quatetro.dispatcher.service.event;

/**
 * An event to create in HR through the event service ({@link IEventService}). The widths the
 * request gives each field are: source 12, category 12, machine 40, user id 25, short description
 * 55, file name 254; the long description and the additional data have a variable length. The
 * timestamp is in milliseconds since the epoch.
 */
public class Event {

	/**
	 * Severity of an event, sent as its one-character id.
	 */
	public enum Level {
		INFORMATION('I'), WARNING('W'), ERROR('E');

		private final char id;

		private Level(char id) {
			this.id = id;
		}

		public char getId() {
			return id;
		}
	}

	private String source;
	private String category;
	private String machine;
	private long timestamp = System.currentTimeMillis();
	private Level level;
	private long clientId;
	private String userId;
	private String shortDescription;
	private String fileName;
	private String longDescription;
	private String additional;

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getMachine() {
		return machine;
	}

	public void setMachine(String machine) {
		this.machine = machine;
	}

	/**
	 * @return the time of the event in milliseconds since the epoch (the creation time of this
	 *         object unless set)
	 */
	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public Level getLevel() {
		return level;
	}

	public void setLevel(Level level) {
		this.level = level;
	}

	public long getClientId() {
		return clientId;
	}

	public void setClientId(long clientId) {
		this.clientId = clientId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getLongDescription() {
		return longDescription;
	}

	public void setLongDescription(String longDescription) {
		this.longDescription = longDescription;
	}

	public String getAdditional() {
		return additional;
	}

	public void setAdditional(String additional) {
		this.additional = additional;
	}
}
