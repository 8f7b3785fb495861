package com.almero.app.apkmanager.dms;

/**
 * A message or call that the phone forwards to the DMS server while forwarding is on
 * (protocolServiceManger.forwardDMS). Each field goes out under the protocolTag DMS_FOWARD_* tag
 * named beside it.
 */
public class DmsRemoteForwardData {
	/** DMS_FOWARD_SEND_TPYE (DFST): what is forwarded, e.g. "SMS" or "CALL". */
	public String sendType;
	/** DMS_FOWARD_REQ_NUMBER_INFO (DFRNI): the sender's name or description. */
	public String reqNumberInfo;
	/** DMS_FOWARD_REQ_NUMBER (DFRN): the sender's number. */
	public String reqNumber;
	/** DMS_FOWARD_RCV_NUMBER_INFO (DFCNI): the receiver's name or description. */
	public String rcvNumberInfo;
	/** DMS_FOWARD_RCV_NUMBER (DFCN): the receiver's number. */
	public String rcvNumber;
	/** DMS_FOWARD_SMS_BODY (DFSB): the message text. */
	public String smsBody;
	/** DMS_FOWARD_EMAIL_NEW (DFEN): the e-mail address the server forwards to. */
	public String emailNew;

	public DmsRemoteForwardData() {
	}

	public DmsRemoteForwardData(String sendType, String reqNumberInfo, String reqNumber, String rcvNumberInfo,
			String rcvNumber, String smsBody, String emailNew) {
		this.sendType = sendType;
		this.reqNumberInfo = reqNumberInfo;
		this.reqNumber = reqNumber;
		this.rcvNumberInfo = rcvNumberInfo;
		this.rcvNumber = rcvNumber;
		this.smsBody = smsBody;
		this.emailNew = emailNew;
	}
}
