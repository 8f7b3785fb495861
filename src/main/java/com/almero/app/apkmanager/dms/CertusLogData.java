package com.almero.app.apkmanager.dms;

/**
 * One log entry (a call or a message) that a DMS report carries
 * (protocolServiceManger.reportDMS(index, state, ArrayList&lt;CertusLogData&gt;)). Each field goes
 * out under the protocolTag GET_DMS_* tag named beside it.
 */
public class CertusLogData {
	/** GET_DMS_DATA_TYPE (log_type): the kind of log, e.g. "CALL" or "SMS". */
	public String logType;
	/** GET_DMS_LOG_TYPE (type): the entry's direction or kind, e.g. incoming, outgoing, missed. */
	public String type;
	/** GET_DMS_LOG_NAME (name): the contact name. */
	public String name;
	/** GET_DMS_LOG_NUMBER (number): the phone number. */
	public String number;
	/** GET_DMS_LOG_DATE (date): the time, in milliseconds since the epoch. */
	public String date;
	/** GET_DMS_LOG_CONTENT (content): the message text or call duration. */
	public String content;
	/** GET_DMS_LOG_BASE64 (base64): true when content is sent Base64-encoded. */
	public boolean base64;

	public CertusLogData() {
	}

	public CertusLogData(String logType, String type, String name, String number, String date, String content) {
		this.logType = logType;
		this.type = type;
		this.name = name;
		this.number = number;
		this.date = date;
		this.content = content;
	}
}
