package com.almero.app.apkmanager.protocol;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.dms.CertusLogData;
import com.almero.app.apkmanager.dms.DMSCommand;
import com.almero.app.apkmanager.dms.DMSTask;
import com.almero.app.apkmanager.dms.DmsRemoteForwardData;
import com.almero.app.apkmanager.dms.RemoteCommand;
import com.almero.app.apkmanager.dms.SecUnlockCommand;
import com.almero.app.apkmanager.dms.SetHoldCommand;
import com.almero.app.apkmanager.dms.UnlockHoldCommand;
import com.almero.app.apkmanager.dms.WipeDataCommand;
import com.almero.app.apkmanager.file.APKFileControl;
import com.almero.app.apkmanager.sysmanager.sysTerminalInfoItem;
import com.almero.app.apkmanager.util.stationAirLogUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * HTTP client of the store server and of its DMS side. Every request has the same form (see
 * README, "Protocol"): an HTTP POST of application/x-www-form-urlencoded UTF-8 parameters to the
 * URL given, the command in SCMD, the other parameters named by protocolTag's short tags, the
 * terminal information from setTerminalInfo added to each. Answers are XML documents rooted at
 * SRS in the short tags, except the icon, image and package downloads, which are the bytes.
 * When the system property station.server (host:port) is set, it replaces the scheme, host and
 * port of every URL this class is given.
 */
public class protocolhttpNet {
	public static final String SERVER_PROPERTY = "station.server";
	/** Written by the privileged service's VERIFY_CHECK_SYSTEM: one "md5  path" line per file. */
	public static final String SYSTEM_MD5_FILE = APKFileControl.NEW_WORK_PATH + "/system_md5.txt";
	static final int DEFAULT_TIMEOUT = 30000 ;
	static final int BIG_TIMEOUT = 120000 ;
	static final int ERR_SERVER = -201 ;

	private final Context mContext ;
	private String mConnectUrl ;
	private final int mMobileNetUse ;
	private sysTerminalInfoItem mTerminalInfo = null ;
	private HttpURLConnection mDnConnection = null ;
	private InputStream mDnStream = null ;
	private boolean bIsEmergencyProtocol = false ;

	public protocolhttpNet(Context context, String url, int mobileNetUse){
		mContext = context ;
		mConnectUrl = url ;
		mMobileNetUse = mobileNetUse ;
	}

	public void setTerminalInfo(sysTerminalInfoItem ti){
		mTerminalInfo = ti ;
	}

	public void setConnectUrl(String url){
		if (url != null)
			mConnectUrl = url ;
	}

	public boolean isbIsEmergencyProtocol(){
		return bIsEmergencyProtocol ;
	}

	/** The URL with scheme, host and port replaced by http://<station.server> when that is set. */
	public static String applyServerSetting(String url) throws MalformedURLException {
		String server = System.getProperty(SERVER_PROPERTY);
		if (server == null || server.trim().length() == 0)
			return url ;
		URL u = new URL(url);
		String file = u.getFile();
		return "http://" + server.trim() + (file.length() == 0 ? "/" : file);
	}

	/* ---------------- store ---------------- */

	public int getServerPermission(sysTerminalInfoItem ti) throws protocolException, IOException, ParserConfigurationException, SAXException {
		if (ti != null)
			mTerminalInfo = ti ;
		Document doc = request(form(protocolTag.GET_TERMINAL_PERMISSION), DEFAULT_TIMEOUT);
		return protocolTag.TERMINAL_ENABLE[1].equals(text(doc.getDocumentElement(), protocolTag.PERMISSION_TAG)) ? 0 : -1 ;
	}

	@SuppressWarnings("unchecked")
	public Document getComparedListWithCategory(Object loList, String[] strCat, int start, int count, int days) throws protocolException, IOException, ParserConfigurationException, SAXException {
		ArrayList<String[]> p = form(protocolTag.COMPARE_WITH_LOCALLIST_EX);
		for (String cat : strCat)
			add(p, protocolTag.CATEGORY_TAG, cat);
		add(p, protocolTag.PKG_RANGE_START, Integer.toString(start));
		add(p, protocolTag.COUNT_TAG, Integer.toString(count));
		add(p, protocolTag.TERMINAL_RANKING_TAG, Integer.toString(days));
		if (loList != null){
			for (protocolPkgInfo local : (List<protocolPkgInfo>) loList){
				if (local == null || local.packageName == null)
					continue ;
				// parallel lists: the n-th of each name belongs to the n-th package
				add(p, protocolTag.PKG_NAME_TAG, local.packageName);
				add(p, protocolTag.PKG_VERSIONCODE_TAG, nz(local.versionCode));
				add(p, protocolTag.PKG_RUNCOUNT_TAG, Integer.toString(local.pkgRunCount));
				add(p, protocolTag.PKG_RUNTIME_TAG, Long.toString(local.pkgRunTime));
			}
		}
		return request(p, DEFAULT_TIMEOUT);
	}

	public Document getFirmwareList() throws protocolException, IOException, ParserConfigurationException, SAXException {
		return request(form(protocolTag.GET_FIRMWARE_LIST), DEFAULT_TIMEOUT);
	}

	public Object getPkgInfo(String pkgName, String pkgVer) throws protocolException, IOException, ParserConfigurationException, SAXException {
		ArrayList<String[]> p = form(protocolTag.GET_PKG_DETAIL_INFO);
		add(p, protocolTag.PKG_NAME_TAG, pkgName);
		add(p, protocolTag.PKG_VERSIONNAME_TAG, pkgVer);
		Document doc = request(p, DEFAULT_TIMEOUT);
		NodeList apks = doc.getElementsByTagName(protocolTag.SKY_APK_INFO[1]);
		if (apks.getLength() == 0)
			return null ;
		return parsePkg((Element) apks.item(0));
	}

	public InputStream getPkgIcon(protocolPkgInfo pInfo) throws protocolException, IOException {
		return getBytes(pkgForm(protocolTag.GET_PKG_ICON_DOWN, pInfo));
	}

	public long getHttpContentLength(protocolPkgInfo pInfo) throws protocolException, IOException, ParserConfigurationException, SAXException {
		Document doc = request(pkgForm(protocolTag.GET_SERVER_PKG_SIZE, pInfo), DEFAULT_TIMEOUT);
		String size = text(doc.getDocumentElement(), protocolTag.PKG_SIZE_TAG);
		try {
			return size == null ? -1 : Long.parseLong(size);
		} catch (NumberFormatException e){
			throw new protocolException(ERR_SERVER, e);
		}
	}

	/**
	 * Opens the download of the package from byte nSkipPos on; the stream is read with
	 * netReadByte and closed by disConnect. Null when the server has no such package.
	 */
	public InputStream getResumEnableInputStream(protocolPkgInfo pInfo, long nSkipPos, long nTotal) throws protocolException, IOException {
		disConnect();
		ArrayList<String[]> p = pkgForm(protocolTag.GET_PKG_DOWN, pInfo);
		add(p, protocolTag.SKIP_POS_TAG, Long.toString(nSkipPos));
		HttpURLConnection con = post(p, DEFAULT_TIMEOUT);
		int status = con.getResponseCode();
		if (status == HttpURLConnection.HTTP_NOT_FOUND){
			con.disconnect();
			return null ;
		}
		long len = con.getContentLength();
		if (status != HttpURLConnection.HTTP_OK || (len >= 0 && nTotal > 0 && len != nTotal - nSkipPos)){
			con.disconnect();
			throw new protocolException(ERR_SERVER);
		}
		mDnConnection = con ;
		mDnStream = con.getInputStream();
		return mDnStream ;
	}

	/** Reads up to len bytes of the open download; -1 at its end. */
	public int netReadByte(byte[] buf, int len) throws protocolException, SocketTimeoutException, IOException {
		if (mDnStream == null)
			throw new protocolException(ERR_SERVER);
		return mDnStream.read(buf, 0, Math.min(len, buf.length));
	}

	public void disConnect() throws IOException {
		InputStream in = mDnStream ;
		mDnStream = null ;
		try {
			if (in != null)
				in.close();
		} finally {
			if (mDnConnection != null)
				mDnConnection.disconnect();
			mDnConnection = null ;
		}
	}

	public int netCmdComplete(String cmd, protocolPkgInfo pInfo, int timeout) throws protocolException, IOException, ParserConfigurationException, SAXException {
		ArrayList<String[]> p = pkgForm(new String[] { cmd, cmd }, pInfo);
		return isOk(request(p, timeout)) ? 0 : -1 ;
	}

	/** The notices, each with its image fetched; null when the server has none. */
	public Object getMultiServrmsg() throws protocolException, IOException, ParserConfigurationException, SAXException {
		Document doc = request(form(protocolTag.GET_MULTI_SERVER_MSG), DEFAULT_TIMEOUT);
		NodeList nodes = doc.getElementsByTagName(protocolTag.SERVER_MSG_TAG[1]);
		ArrayList<protocolServermsg> list = new ArrayList<protocolServermsg>();
		for (int i = 0; i < nodes.getLength(); i++){
			Element e = (Element) nodes.item(i);
			protocolServermsg msg = new protocolServermsg();
			msg.msg = text(e, protocolTag.SERVER_MSG_CON_TAG);
			msg.infoUrl = text(e, protocolTag.INFO_URL_TAG);
			String img = text(e, protocolTag.IMG_URL_TAG);
			if (img != null){
				ArrayList<String[]> p = form(protocolTag.GET_PKG_ICON_DOWN);
				add(p, protocolTag.IMG_URL_TAG, img);
				InputStream is = getBytes(p);
				if (is != null)
					msg.imgInfo = BitmapFactory.decodeStream(is);
			}
			list.add(msg);
		}
		return list.isEmpty() ? null : list ;
	}

	public boolean getHiddenMenuEnable() throws protocolException, IOException, ParserConfigurationException, SAXException {
		Document doc = request(form(protocolTag.GET_HIDDEN_MENU_PERMISSION), DEFAULT_TIMEOUT);
		return protocolTag.TERMINAL_ENABLE[1].equals(text(doc.getDocumentElement(), protocolTag.PERMISSION_TAG));
	}

	/**
	 * cmd 1 registers this firmware's system MD5 sums as the base, 2 compares them with the base
	 * (14 same, 13 different), 3 asks whether a base exists (14 yes), 4 reports the finished
	 * firmware upgrade. The server's number is returned, -1 when it gives none.
	 */
	public int getCheckmd5Validation(int cmd) throws protocolException, IOException, ParserConfigurationException, SAXException {
		ArrayList<String[]> p = form(protocolTag.GET_TERMIANL_MD5_VALIDATION);
		switch (cmd){
		case protocolTag.PKG_MD5_UP_CMD :
		case protocolTag.PKG_MD5_VRIFY_CMD :
			add(p, protocolTag.PKG_INFO_CMD_TAG, cmd == protocolTag.PKG_MD5_UP_CMD ? protocolTag.PKG_MD5_SUBCMD_UPLOAD[1] : protocolTag.PKG_MD5_SUBCMD_VERIFY[1]);
			File sums = new File(SYSTEM_MD5_FILE);
			if (sums.isFile())
				add(p, protocolTag.PKG_CHECKSUM_TAG, FileUtils.readFileToString(sums, "UTF-8"));
			break ;
		case protocolTag.PKG_MD5_EXIST_CMD :
			add(p, protocolTag.PKG_INFO_CMD_TAG, protocolTag.PKG_MD5_SUBCMD_EXIST[1]);
			break ;
		case protocolTag.PKG_MD5_UPGRADE_REPORT_CMD :
			add(p, protocolTag.PKG_INFO_CMD_TAG, protocolTag.PKG_MD5_SUBCMD_UPGRADE_REPORT[1]);
			String from = StationConfig.GetFirmWareUpgradFromVer(mContext);
			String to = StationConfig.GetFirmWareUpgradToVer(mContext);
			add(p, protocolTag.TERMINAL_FROM_TAG, from);
			add(p, protocolTag.TERMINAL_TO_TAG, to);
			String now = mTerminalInfo != null ? mTerminalInfo.sBOARD_SOFT_VER : null ;
			add(p, protocolTag.UPDATE_RESULT_TAG, (to != null && to.equals(now)) ? protocolTag.TERMINAL_MSG_SUCCESS[1] : protocolTag.TERMINAL_MSG_FAIL[1]);
			break ;
		default :
			return -1 ;
		}
		return number(request(p, DEFAULT_TIMEOUT));
	}

	/** 777 sends the air-log archive, 778 a poll without logs, 779 registers this firmware. 0 when done. */
	public int getCheckAirLog(int cmd) throws protocolException, IOException, ParserConfigurationException, SAXException {
		ArrayList<String[]> p = form(protocolTag.GET_SKY_AIRLOG);
		switch (cmd){
		case protocolTag.AIRLOG_CMD_SUB_SENDLOG :
			File zip = new File(stationAirLogUtil.LOG_PATH);
			if (!zip.isFile())
				return -1 ;
			add(p, protocolTag.PKG_INFO_CMD_TAG, protocolTag.AIRLOG_SEND[1]);
			add(p, protocolTag.NAME_TAG, zip.getName());
			add(p, protocolTag.FILE_ELEMENT_TAG, Base64.encodeToString(FileUtils.readFileToByteArray(zip), Base64.NO_WRAP));
			break ;
		case protocolTag.AIRLOG_CMD_SUB_POLLING :
			add(p, protocolTag.PKG_INFO_CMD_TAG, protocolTag.AIRLOG_POLLING[1]);
			break ;
		case protocolTag.AIRLOG_CMD_SUB_REGIST :
			add(p, protocolTag.PKG_INFO_CMD_TAG, protocolTag.AIRLOG_REGIST[1]);
			break ;
		default :
			return -1 ;
		}
		return isOk(request(p, BIG_TIMEOUT)) ? 0 : -1 ;
	}
	/** Sends the data configuration; the three limits the server sets. */
	public protocolEnv setActionConfiguration() throws protocolException, IOException, ParserConfigurationException, SAXException {
		Document doc = request(form(protocolTag.GET_DEVICE_CONFIGURATION), DEFAULT_TIMEOUT);
		Element root = doc.getDocumentElement();
		protocolEnv env = new protocolEnv();
		env.sUpdateLimitSize = text(root, protocolTag.UPDATE_LIMIT_SIZE);
		env.sUpdatePolingTime = text(root, protocolTag.UPDATE_POLLING_TIME);
		env.sUpgradVerifySet = text(root, protocolTag.UPDATE_VERIFY_SET);
		return env ;
	}

	public int setPersonalInfoAgreeMent(String agree) throws protocolException, IOException, ParserConfigurationException, SAXException {
		ArrayList<String[]> p = form(protocolTag.GET_PERSONAL_INFO_AGREEMENT);
		add(p, protocolTag.PERSONALINFO_AGREE, agree);
		return isOk(request(p, DEFAULT_TIMEOUT)) ? 0 : -1 ;
	}

	/* ---------------- push, account, DMS ---------------- */

	/** The push command queued for this terminal under the given magic, or null. */
	public Object getPushMsg(String authMagic, Object obj) throws protocolException, IOException, ParserConfigurationException, SAXException {
		ArrayList<String[]> p = form(protocolTag.GET_C2DM_MSG);
		add(p, protocolTag.AUTM_MAGIC_NUM_TAG, authMagic);
		return text(request(p, DEFAULT_TIMEOUT).getDocumentElement(), protocolTag.PUSH_MSG_CMD_TAG);
	}

	/**
	 * Fetches the DMS commands queued for this phone and adds each to DMSTask's queue. The number
	 * of commands is returned. COMMAND 1 locks (SetHold), 2 unlocks (UnlockHold), 4 is the secure
	 * air unlock (SecUnlock), 8 wipes (WipeData); the others are remote controls.
	 */
	public Object getDmsMsg(String authMagic, Object obj) throws protocolException, IOException, ParserConfigurationException, SAXException {
		ArrayList<String[]> p = form(protocolTag.GET_DMS_MSG);
		add(p, protocolTag.AUTM_MAGIC_NUM_TAG, authMagic);
		Document doc = request(p, DEFAULT_TIMEOUT);
		NodeList groups = doc.getElementsByTagName(protocolTag.DMS_CMD_GROUP[1]);
		int added = 0 ;
		for (int i = 0; i < groups.getLength(); i++){
			Element g = (Element) groups.item(i);
			int index = toInt(text(g, protocolTag.DMS_CMD_CMDINDEX), -1);
			int command = toInt(text(g, protocolTag.DMS_CMD_COMMAND), -1);
			if (index < 0 || command < 0)
				continue ;
			String phone = text(g, protocolTag.DMS_RTPHONE);
			String pwd = nz(text(g, protocolTag.DMS_PWD));
			DMSCommand cmd ;
			switch (command){
			case 1 :	cmd = new SetHoldCommand(index, command, phone, pwd, (byte) 0); break ;
			case 2 :	cmd = new UnlockHoldCommand(index, command, phone, pwd, (byte) 0); break ;
			case 4 :	cmd = new SecUnlockCommand(index, command, phone, pwd, (byte) 0); break ;
			case 8 :	cmd = new WipeDataCommand(index, command, phone, pwd, (byte) 0); break ;
			default :	cmd = new RemoteCommand(index, command, phone, pwd, (byte) 0); break ;
			}
			cmd.setDelMask(toInt(text(g, protocolTag.DMS_CMD_DELMASK), 0));
			cmd.setHoldString(text(g, protocolTag.DMS_CMD_HOLDSTR));
			cmd.setState(toInt(text(g, protocolTag.DMS_CMD_STATE), 0));
			DMSTask.getInstance().add(cmd);
			added++ ;
		}
		return Integer.valueOf(added);
	}

	/** "IS" when the account and password match, otherwise the server's word for it. */
	public String checkVegaAccount(String id, String passwd) throws protocolException, IOException, ParserConfigurationException, SAXException {
		ArrayList<String[]> p = form(protocolTag.DMS_VEGA_ACCOUNT_CHECK);
		add(p, protocolTag.DMS_VEGA_ID, id);
		add(p, protocolTag.DMS_VEGA_PASSWORD, passwd);
		String ret = text(request(p, DEFAULT_TIMEOUT).getDocumentElement(), protocolTag.DMS_VEGA_ACCOUNT_CHECK_RESULT);
		return ret == null ? "FAIL" : ret ;
	}

	public boolean getDmsisLink(String vegaId) throws protocolException, IOException, ParserConfigurationException, SAXException {
		ArrayList<String[]> p = form(protocolTag.GET_DMS_IS_LINK);
		add(p, protocolTag.DMS_VEGA_ID, vegaId);
		return isOk(request(p, DEFAULT_TIMEOUT));
	}

	/** The remote-control state the server keeps for this phone, -1 when the password is wrong. */
	public int getStateDMS(String pwd) throws protocolException, IOException, ParserConfigurationException, SAXException {
		ArrayList<String[]> p = form(protocolTag.DMS_GET_STATE);
		add(p, protocolTag.DMS_PWD, pwd);
		Document doc = request(p, DEFAULT_TIMEOUT);
		return toInt(text(doc.getDocumentElement(), protocolTag.DMS_STATE), -1);
	}

	public int setStateDMS(String pwd, int state) throws protocolException, IOException, ParserConfigurationException, SAXException {
		ArrayList<String[]> p = form(protocolTag.DMS_SET_STATE);
		add(p, protocolTag.DMS_PWD, pwd);
		add(p, protocolTag.DMS_STATE, Integer.toString(state));
		return isOk(request(p, DEFAULT_TIMEOUT)) ? 0 : -1 ;
	}

	public int reportDMS(int cmdIndex, int state) throws protocolException, IOException, ParserConfigurationException, SAXException {
		ArrayList<String[]> p = form(protocolTag.DMS_REPORT);
		add(p, protocolTag.DMS_CMD_CMDINDEX, Integer.toString(cmdIndex));
		add(p, protocolTag.DMS_CMD_STATE, Integer.toString(state));
		return isOk(request(p, DEFAULT_TIMEOUT)) ? 0 : -1 ;
	}

	/** The report with the phone's logs; the n-th of each log parameter belongs to the n-th entry. */
	public int reportDMS(int cmdIndex, int state, ArrayList<CertusLogData> writeOut) throws protocolException, IOException, ParserConfigurationException, SAXException {
		ArrayList<String[]> p = form(protocolTag.DMS_REPORT_WITH_DATA);
		add(p, protocolTag.DMS_CMD_CMDINDEX, Integer.toString(cmdIndex));
		add(p, protocolTag.DMS_CMD_STATE, Integer.toString(state));
		if (writeOut != null){
			for (CertusLogData log : writeOut){
				add(p, protocolTag.GET_DMS_DATA_TYPE, nz(log.logType));
				add(p, protocolTag.GET_DMS_LOG_TYPE, nz(log.type));
				add(p, protocolTag.GET_DMS_LOG_NAME, nz(log.name));
				add(p, protocolTag.GET_DMS_LOG_NUMBER, nz(log.number));
				add(p, protocolTag.GET_DMS_LOG_DATE, nz(log.date));
				add(p, protocolTag.GET_DMS_LOG_BASE64, log.base64 ? "1" : "0");
				add(p, protocolTag.GET_DMS_LOG_CONTENT, log.base64 ? Base64.encodeToString(nz(log.content).getBytes("UTF-8"), Base64.NO_WRAP) : nz(log.content));
			}
		}
		return isOk(request(p, BIG_TIMEOUT)) ? 0 : -1 ;
	}

	/** Forwards a message or call that reached the lost phone to the owner's address. */
	public int forwardDMS(DmsRemoteForwardData body, String returnEmail) throws protocolException, IOException, ParserConfigurationException, SAXException {
		ArrayList<String[]> p = form(protocolTag.DMS_FOWARD_SEND_TPYE);
		add(p, protocolTag.DMS_FOWARD_SEND_TPYE, body.sendType);
		add(p, protocolTag.DMS_FOWARD_REQ_NUMBER_INFO, body.reqNumberInfo);
		add(p, protocolTag.DMS_FOWARD_REQ_NUMBER, body.reqNumber);
		add(p, protocolTag.DMS_FOWARD_RCV_NUMBER_INFO, body.rcvNumberInfo);
		add(p, protocolTag.DMS_FOWARD_RCV_NUMBER, body.rcvNumber);
		add(p, protocolTag.DMS_FOWARD_SMS_BODY, body.smsBody);
		add(p, protocolTag.DMS_FOWARD_EMAIL_NEW, body.emailNew);
		add(p, protocolTag.DMS_CMD_RESULT_EMAIL, returnEmail);
		return isOk(request(p, DEFAULT_TIMEOUT)) ? 0 : -1 ;
	}

	/** Sends the remote-control agreement (AGREE, DISAGREE or SUCESS_C2DM_LINK) for the account. */
	public int setCertusInfoAgreeMent(String agree, String vegaId) throws protocolException, IOException, ParserConfigurationException, SAXException {
		ArrayList<String[]> p = form(protocolTag.GET_CERTUS_INFO_AGREEMENT);
		add(p, protocolTag.CERTUSINFO_AGREE, agree);
		add(p, protocolTag.CERTUSINFO_AGREE_USERID, vegaId);
		return isOk(request(p, DEFAULT_TIMEOUT)) ? 0 : -1 ;
	}

	/** The account's remote-control agreement: 1 disagreed, 2 agreed, 3 none found, -1 no answer. */
	public int getCertusInfoAgreeMent(String agree, String vegaId) throws protocolException, IOException, ParserConfigurationException, SAXException {
		ArrayList<String[]> p = form(protocolTag.GET_CERTUS_AGREEMENT_STATE);
		add(p, protocolTag.CERTUSINFO_AGREE, agree);
		add(p, protocolTag.CERTUSINFO_AGREE_USERID, vegaId);
		String state = text(request(p, DEFAULT_TIMEOUT).getDocumentElement(), protocolTag.CERTUSINFO_AGREE_STATE);
		if (protocolTag.CERTUS_USER_DISAGREE_[1].equals(state))
			return 1 ;
		if (protocolTag.CERTUS_USER_AGREE[1].equals(state))
			return 2 ;
		if (protocolTag.CERTUS_USER_AGREE_NOTFOUND[1].equals(state))
			return 3 ;
		return -1 ;
	}

	/* ---------------- request form ---------------- */

	private ArrayList<String[]> form(String[] cmd){
		ArrayList<String[]> p = new ArrayList<String[]>();
		add(p, protocolTag.SKY_CMD_TAG, cmd[1]);
		sysTerminalInfoItem ti = mTerminalInfo ;
		if (ti != null){
			add(p, protocolTag.TERMINAL_NAME_TAG, ti.MODEL);
			add(p, protocolTag.TERMINAL_MANUFAC_TAG, ti.MANUFACTURER);
			add(p, protocolTag.TERMINAL_CARRIER_TAG, ti.sCarrierInfo);
			add(p, protocolTag.TERMINAL_LINE1MNUM_TAG, ti.PHONE_NUM);
			add(p, protocolTag.TERMINAL_IMEI_TAG, ti.sDEVICE_IMEI_OR_IMSI);
			add(p, protocolTag.TERMINAL_SERIAL_TAG, ti.sDEVICE_SERIAL);
			add(p, protocolTag.TERMINAL_SDK_CODE_TAG, ti.SDK);
			add(p, protocolTag.TERMINAL_SDK_CODE_REL, ti.RELEASE);
			add(p, protocolTag.TERMINAL_BUILD_NUM, ti.sBUILD_NUMBER);
			add(p, protocolTag.TERMINAL_BOARD_SOFT_VER, ti.sBOARD_SOFT_VER);
			add(p, protocolTag.TERMINAL_FIRMWARE_VER, ti.sFIRMWARE_VERSION);
			add(p, protocolTag.TERMINAL_LOCATION_TAG, ti.LOCATION);
			add(p, protocolTag.SKY_STAION_VER_TAG, ti.sSKYSTATION_VER);
			if (ti.desity != null)
				add(p, protocolTag.TERMINAL_LCD_INFO, ti.getLcdInfo());
		}
		add(p, protocolTag.OPTION_TAG, Integer.toString(mMobileNetUse));
		return p ;
	}

	private ArrayList<String[]> pkgForm(String[] cmd, protocolPkgInfo pInfo){
		ArrayList<String[]> p = form(cmd);
		add(p, protocolTag.PKG_NAME_TAG, pInfo.packageName);
		add(p, protocolTag.PKG_SERVER_ID, pInfo.sVerPkgId);
		add(p, protocolTag.PKG_VERSIONCODE_TAG, pInfo.versionCode);
		return p ;
	}

	private static void add(ArrayList<String[]> p, String[] tag, String value){
		if (value != null)
			p.add(new String[] { tag[1], value });
	}

	private static void add(ArrayList<String[]> p, String tag, String value){
		if (value != null)
			p.add(new String[] { tag, value });
	}

	private HttpURLConnection post(ArrayList<String[]> params, int timeout) throws protocolException, IOException {
		if (mConnectUrl == null)
			throw new protocolException(ERR_SERVER);
		StringBuilder body = new StringBuilder();
		for (String[] kv : params){
			if (body.length() > 0)
				body.append('&');
			body.append(URLEncoder.encode(kv[0], "UTF-8")).append('=').append(URLEncoder.encode(kv[1], "UTF-8"));
		}
		byte[] out = body.toString().getBytes("UTF-8");
		HttpURLConnection con = (HttpURLConnection) new URL(applyServerSetting(mConnectUrl)).openConnection();
		con.setConnectTimeout(timeout);
		con.setReadTimeout(timeout);
		con.setUseCaches(false);
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		con.setFixedLengthStreamingMode(out.length);
		OutputStream os = con.getOutputStream();
		try {
			os.write(out);
		} finally {
			os.close();
		}
		return con ;
	}

	/** Posts and parses the XML answer; any status but 200 is a server error. */
	private Document request(ArrayList<String[]> params, int timeout) throws protocolException, IOException, ParserConfigurationException, SAXException {
		HttpURLConnection con = post(params, timeout);
		try {
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new protocolException(ERR_SERVER);
			InputStream in = con.getInputStream();
			Document doc ;
			try {
				doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			} finally {
				in.close();
			}
			String emergency = text(doc.getDocumentElement(), protocolTag.SKY_EMERGENCY_TAG);
			if (emergency != null)
				bIsEmergencyProtocol = "1".equals(emergency);
			return doc ;
		} finally {
			con.disconnect();
		}
	}

	/** Posts and returns the whole binary answer; null when the server has nothing (404). */
	private InputStream getBytes(ArrayList<String[]> params) throws protocolException, IOException {
		HttpURLConnection con = post(params, DEFAULT_TIMEOUT);
		try {
			int status = con.getResponseCode();
			if (status == HttpURLConnection.HTTP_NOT_FOUND)
				return null ;
			if (status != HttpURLConnection.HTTP_OK)
				throw new protocolException(ERR_SERVER);
			InputStream in = con.getInputStream();
			try {
				return new ByteArrayInputStream(IOUtils.toByteArray(in));
			} finally {
				in.close();
			}
		} finally {
			con.disconnect();
		}
	}

	/* ---------------- answer parsing ---------------- */

	private static boolean isOk(Document doc){
		return protocolTag.TERMINAL_MSG_SUCCESS[1].equals(text(doc.getDocumentElement(), protocolTag.TERMINAL_MSG_TAG));
	}

	private static int number(Document doc){
		return toInt(text(doc.getDocumentElement(), protocolTag.SKY_TERMIAN_RES_TAG), -1);
	}

	/** Text of the first element below parent with the tag's short name, or null. */
	private static String text(Element parent, String[] tag){
		NodeList nl = parent.getElementsByTagName(tag[1]);
		if (nl.getLength() == 0)
			return null ;
		Node first = nl.item(0).getFirstChild();
		return first == null ? null : first.getNodeValue();
	}

	private static int toInt(String s, int def){
		if (s == null)
			return def ;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e){
			return def ;
		}
	}

	private static String nz(String s){
		return s == null ? "" : s ;
	}

	private static protocolPkgInfo parsePkg(Element apk){
		protocolPkgInfo info = new protocolPkgInfo();
		info.packageName = text(apk, protocolTag.PKG_NAME_TAG);
		info.app_name = text(apk, protocolTag.APP_NAME_TAG);
		info.versionCode = text(apk, protocolTag.PKG_VERSIONCODE_TAG);
		info.versionName = text(apk, protocolTag.PKG_VERSIONNAME_TAG);
		info.pkgSize = text(apk, protocolTag.PKG_SIZE_TAG);
		info.pkgCreateDate = text(apk, protocolTag.PKG_CREATEDATE_TAG);
		info.pkgDescription = text(apk, protocolTag.PKG_DESCRIPTION_TAG);
		info.sVerPkgId = text(apk, protocolTag.PKG_SERVER_ID);
		info.strUnZipsize = text(apk, protocolTag.PKG_UNZIP_SIZE_TAG);
		info.strCheckSum = text(apk, protocolTag.PKG_CHECKSUM_TAG);
		info.pkgHttpDnUrl = text(apk, protocolTag.INFO_URL_TAG);
		info.pkgdataInit = toInt(text(apk, protocolTag.PKG_DATA_INIT_TAG), 0);
		info.is_rate = "1".equals(text(apk, protocolTag.PKG_IS_RATE));
		return info ;
	}
}
