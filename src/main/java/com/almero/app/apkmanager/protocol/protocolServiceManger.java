/*
 * Connects the app to a package-update server through a protocolhttpNet helper and keeps the
 * results for callers. Each constructor runs an init path: it checks user consent, picks a server,
 * requires Wi-Fi unless mobile use is allowed, builds a device description, creates the helper
 * once and validates server permission. Most public calls then check the permission flag and
 * forward to the helper, returning a fixed fallback value when it is absent. A resumable download
 * is tracked in nTotalLength, nCurentLength and a state code, shared by getApkDownResume and
 * readByteStream. Server XML replies are parsed into four category lists and counts. Static fields
 * carry the permit and device description across instances.
 */
package com.almero.app.apkmanager.protocol;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.StationFeature;
import com.almero.app.apkmanager.StationProtocolControl;
import com.almero.app.apkmanager.StationThreadInfo;
import com.almero.app.apkmanager.dms.CertusLogData;
import com.almero.app.apkmanager.dms.DmsRemoteForwardData;
import com.almero.app.apkmanager.dms.StationDMSUtil;
import com.almero.app.apkmanager.net.WIFIControl;
import com.almero.app.apkmanager.sysmanager.sysTerminalInfoItem;
import com.almero.app.apkmanager.util.sCarrierInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class protocolServiceManger {
    protected static final String TAG = "protocolService";
    static final String DEFAULT_COMMERCIAL_TEST_SERVER = "https://update-test.example/apkmanager/Process/station_test_server.php";
    public static final String DEFAULT_COMMERCIAL_SERVER = "https://update-server.example/apkmanager/Process/fota/vstation_50.php";
    public static final String DEFAULT_COMMERCIAL_SERVER_ADDR = "update-server.example";
    public static final String DMS_PROC_SERVER = "http://update-server.example/apkmanager/Process/dms/dms_40_server.php";
    public static final String DMS_RECV_SERVER = "http://update-server.example/apkmanager/Process/dms/dms_app_server.php";
    public static final String DMS_SERVER = "http://update-server.example/apkmanager/Process/dms/user_del_proc.php";
    /**
     * Both this and prtocolLog must be true for log() to write, so with this false every log()
     * call is silent.
     */
    public static final boolean bProDBG = false ;
    public static final boolean prtocolLog = true ;
    static final String DEFAUL_DUMMY_SERIAL = "0xffffff" ;
    public static final String DEFAULT_COMMERCIAL_SERVER_SKT_NON_BILLING = "https://update-server.example:8080/apkmanager/Process/fota/vstation_50.php";
    /**
     * Shared by all instances: once permissionValidation sets it, later instances are granted
     * without asking the server again, until an init path clears it after a failed check.
     */
    private static boolean nprotocolServicEnable = false ;
    /**
     * Shared by all instances; the Object constructor and resetTerminalInfo replace it, and
     * makeTerminalInfo refreshes or rebuilds it before it is handed to the helper.
     */
    private static sysTerminalInfoItem mTerminalInfo = null ;
    /**
     * State codes stored in mProServiceState through setProtocolServiceState; the DN_ codes trace
     * a resumed download from getApkDownResume through readByteStream.
     */
    final int PROTOCOL_SERVICE_NONE =		-1 ;
    final int PROTOCOL_SERVICE_READY = 		1 ;
    final int PROTOCOL_SERVICE_PERMIT =		2 ;
    /**
     * Returned for a missing permit or failed download setup, and cast to long by the two
     * download-length getters.
     */
    final int IS_SERVICE_DISABLE = 			-100;
    final int DN_READY =					100 ;
    final int DN_CONTINUE = 110 ; 
    final int DN_COMPLETE = 				200 ;
    /**
     * Set from the server's content length in getApkDownResume; readByteStream compares the
     * running count against it to detect completion.
     */
    private long nTotalLength = 			0 ;
    /**
     * Starts at the resume offset, not zero, so bytes already on disk count toward nTotalLength.
     */
    private long nCurentLength = 			0 ;
    
    /**
     * Per-category counts from the latest compared-list reply; setListCount maps type 0 to update,
     * 1 to new, 2 to firmware and 3 to data.
     */
    private int nNormalUpdateCount ;
    private int nFirmWareCount ;
    private int nNormalNewCount ;
    private int nNormalDataCount ;
    /**
     * The lists are replaced wholesale by makeServerListFromDoc. After listReset they are null
     * until makeListInit or a new reply recreates them.
     */
    private ArrayList<protocolPkgInfo> mNormalUpdateList ;
    private ArrayList<protocolPkgInfo> mFirmwareList ;
    private ArrayList<protocolPkgInfo> mNormalNewList ;
    private ArrayList<protocolPkgInfo> mNormalDataList ;
    /**
     * Written only by makeProtocolServerPkgDocList, which clears the old list before replacing it.
     */
    private ArrayList<protocolPkgInfo> mServerPkgLIst;
    public static final int SERVER_PERMISSION_DISABLE =		-1 ;
    public static final int SERVER_INFO_CHECK =				100 ;
    /**
     * Starts at -1, the same value as PROTOCOL_SERVICE_NONE.
     */
    private int mProServiceState =      				-1 ;
    
    /**
     * Matches TelephonyManager.NETWORK_TYPE_LTE, the value getNetworkType() reports for LTE.
     */
    final int NET_TYPE_IS_LTE =      13 ;
	/**
	 * Passed as the timeout argument of netCmdComplete in sendResponseToServer.
	 */
	final int BIG_DEFAULT_TIMEOUT = 30000 ;
    
    /**
     * Created only by an init path that gets past the consent and network checks. It stays null
     * when consent ends init early or noInit is true.
     */
    private protocolhttpNet mpSmNet= null ;
    private String mServerAddress= null ;
    /**
     * Per-instance permit checked by most server calls through getServerPermission.
     * permissionValidation sets it true and ServiceDisConnect sets it false.
     */
    private boolean bProtocolPermit = false ;
    private Context mContext = null ;
    private sCarrierInfo mcarrierinfo;
    private TelephonyManager mTelManger = null ;
    private Drawable mDrawbleIcon = null ;
    /**
     * Zero means mobile data may not be used: init then throws protocolException(-202) when Wi-Fi
     * is not connected.
     */
    private int mMobileNetuse = 0 ;
    public static final boolean				bServiceTest = false;
    /**
     * Lets the consent check be skipped on "eng" builds, and lets permissionValidation return
     * success even when the server refuses.
     */
    private boolean   mAirlogFeature = false;
    /**
     * When true, makeTerminalInfo appends a marker suffix to PHONE_NUM; when false, it strips that
     * suffix.
     */
    public static boolean bServerLogOn = false ;
    /**
     * When true, the no-URL init path sends requests to the test server, whatever address was
     * chosen first.
     */
    public static boolean bConServerToTest = false ;
    protected void log(String msg){
    	if (bProDBG && prtocolLog){
    		Log.w("protocolService",msg);
    	}
    }
    public protocolServiceManger (Context base) throws protocolException, SocketTimeoutException, ParserConfigurationException, SAXException, IOException {
    	log("protocolServiceManger() default bNewBranch:0");
    	mContext = base ;
    	initPkgServiceManager();
    }
    /**
     * A non-zero mobilestatus lets init proceed without Wi-Fi.
     */
    public protocolServiceManger (Context base,int mobilestatus) throws SocketTimeoutException, protocolException, IOException, ParserConfigurationException, SAXException {
    	mContext = base ;
    	mMobileNetuse =mobilestatus ;
    	initPkgServiceManager();
    }
    /**
     * The url is used as given; this path has no default, unlike the url-and-bValidate variant.
     */
    public protocolServiceManger (Context base, int mobilestatus,String url) throws SocketTimeoutException, protocolException, IOException, ParserConfigurationException, SAXException {
    	mContext = base ;
    	mMobileNetuse =mobilestatus ;
    	initPkgServiceManager(url);
    }
    /**
     * With bValidate false, both the user-consent requirement and the server permission check are
     * skipped. mpSmNet is still created, but bProtocolPermit stays false unless another instance
     * set the shared flag.
     */
    public protocolServiceManger (Context base, int mobilestatus,String url , boolean bValidate) throws SocketTimeoutException, protocolException, IOException, ParserConfigurationException, SAXException {
    	mContext = base ;
    	mMobileNetuse =mobilestatus ;
    	initPkgServiceManager(url,bValidate);
    }
    /**
     * airlog_feature must be set before initPkgServiceManager runs, because init reads it for the
     * consent bypass and permissionValidation reads it for the fallback grant.
     */
    public protocolServiceManger (Context base, int mobilestatus,boolean airlog_feature) throws SocketTimeoutException, protocolException, IOException, ParserConfigurationException, SAXException {
    	mContext = base ;
    	mMobileNetuse =mobilestatus ;
    	mAirlogFeature = airlog_feature ;
    	initPkgServiceManager();
    }
    /**
     * The DisplayMetrics argument is ignored; this behaves like the single-argument constructor.
     */
    public protocolServiceManger (Context base,DisplayMetrics metric) throws protocolException, SocketTimeoutException, ParserConfigurationException, SAXException, IOException {
    	log("protocolServiceManger() default bNewBranch:0");
    	mContext = base ;
    	initPkgServiceManager();
    }
    
    /**
     * o must be a sysTerminalInfoItem or the cast throws ClassCastException. It is stored in the
     * shared static field before init, so makeTerminalInfo refreshes that object rather than a new
     * one.
     */
    public protocolServiceManger (Context base,Object o) throws protocolException, SocketTimeoutException, ParserConfigurationException, SAXException, IOException {
    	log("protocolServiceManger() with object");
    	mTerminalInfo = (sysTerminalInfoItem)o ;
    	mContext = base ;
    	initPkgServiceManager();
    }
    
    /**
     * With noInit true, nothing is prepared: mpSmNet, the terminal info and the lists stay as they
     * were, so permission-gated calls return their fallbacks.
     */
    public protocolServiceManger (Context base,boolean noInit) throws SocketTimeoutException, protocolException, IOException, ParserConfigurationException, SAXException {
    	mContext = base ;
    	if (!noInit){
    		initPkgServiceManager();
    	} 
    }
    
    /**
     * Creates only the lists that are missing, so lists already filled by a reply keep their
     * contents.
     */
    private void makeListInit (){
    	if (mNormalUpdateList == null){
    		mNormalUpdateList = new ArrayList<protocolPkgInfo>() ;
    	}
    	if (mNormalNewList == null){
    		mNormalNewList = new ArrayList<protocolPkgInfo>() ;
    	}
    	if (mFirmwareList == null){
    		mFirmwareList = new ArrayList<protocolPkgInfo>() ;
    	}
    	if (mNormalDataList == null){
    		mNormalDataList = new ArrayList<protocolPkgInfo>() ;
    	}
    }
    
    /**
     * Clears each list and then nulls it; the getMNormal getters return null until a reply or
     * makeListInit recreates them.
     */
    public void listReset (){
    	if (mNormalUpdateList != null){
    		mNormalUpdateList.clear();
    		mNormalUpdateList = null ;
    	}
    	if (mNormalNewList != null){
    		mNormalNewList.clear();
    		mNormalNewList = null ;
    	}
    	if (mFirmwareList != null){
    		mFirmwareList.clear();
    		mFirmwareList = null ;
    	}
    	if (mNormalDataList != null){
    		mNormalDataList.clear();
    		mNormalDataList = null ;
    	}
    }
    
    /**
     * Updates both the stored address and the helper, so mpSmNet must already exist.
     */
    public void setProtocolServiceUrl(String strServer){
    	mServerAddress = strServer ;
    	mpSmNet.setConnectUrl(mServerAddress);
    }
    
    public int getProtocolServiceState (){
    	return mProServiceState ;		
    }
    
    /**
     * strtype is ignored; the result is the same single state as the no-argument form.
     */
    public int getProtocolServiceState (String strtype){
    	return mProServiceState ;
    }
    /**
     * Adds each read to nCurentLength and sets DN_COMPLETE when the sum equals nTotalLength,
     * otherwise DN_CONTINUE. Example: total 1000 resumed at 600, then reads of 300 and 100 give
     * 900 (CONTINUE, returns 300) and 1000 (COMPLETE, returns 100). A zero-byte read short of the
     * total, a negative read or a missing helper returns -1.
     */
    public int readByteStream(byte[] buf,int bufLen) throws protocolException, SocketTimeoutException, IOException{
    	if (mpSmNet != null){
    		int nReadLen = mpSmNet.netReadByte(buf,bufLen);
    		if (nReadLen >= 0){
    			nCurentLength += nReadLen ;
    			if (nCurentLength == nTotalLength){
    				log("Current input stream read complete!!! total:"+nCurentLength);
    				setProtocolServiceState(DN_COMPLETE);
    				return nReadLen ; 
    			} else if (nReadLen > 0){
    				setProtocolServiceState(DN_CONTINUE);
    				return nReadLen ;
    			}				
    		}
    		log("reabyte ERROR HAPPEN nCurentLength:"+nCurentLength + " nTotalLength:" + nTotalLength);
    	}
    	return -1 ;
    }
    
    /**
     * Always returns 0; a failure shows up only as an exception from netCmdComplete. pkgInfo is
     * dereferenced while the log text is built, so it must be non-null even with logging off.
     */
    public int sendResponseToServer (String cmd ,protocolPkgInfo pkgInfo) throws protocolException, SocketTimeoutException, IOException, ParserConfigurationException, SAXException{
    	log("sendResponseToServer() cmd:"+cmd +" sVerPkgId:"+pkgInfo.sVerPkgId+ "service:"+getServerPermission());
    	mpSmNet.netCmdComplete(cmd, pkgInfo,BIG_DEFAULT_TIMEOUT);
    	return 0;
    }
    
    /**
     * Asks the server for the full length, then opens a stream positioned at nSkipPos. On success
     * nCurentLength is seeded with nSkipPos so readByteStream counts toward the full total.
     */
    public int getApkDownResume(protocolPkgInfo apkInfo ,long nSkipPos) throws protocolException, SocketTimeoutException, IOException, ParserConfigurationException, SAXException{
    	log("getPkgDownResume real() url:"+apkInfo.pkgHttpDnUrl + " service:" + getServerPermission() + " nSkipPos:"+nSkipPos +" serverid:"+apkInfo.sVerPkgId);
        if (!getServerPermission()){
        	return IS_SERVICE_DISABLE ;
        } else {
        	// nTotalLength is overwritten here even when the stream then fails to open, so the
        	// length getters report this value after a failed attempt.
        	nTotalLength = mpSmNet.getHttpContentLength(apkInfo);
        	// A zero or negative length, or a null stream, falls through to IS_SERVICE_DISABLE
        	// without changing the state.
        	if (nTotalLength > 0){
	        	if (mpSmNet.getResumEnableInputStream(apkInfo, nSkipPos, nTotalLength) != null){
	        		nCurentLength = nSkipPos ;
	        		setProtocolServiceState(DN_READY) ;
	        		log("is not null -->> set dn ready--------------->>");
	        		return DN_READY ;
	        	}
            } 
        }
        log("11 set IS_SERVICE_DISABLE --------------->>");        
        return IS_SERVICE_DISABLE;
    }
   
    public long getDnConetesLength(){
    	if (!getServerPermission())
    		return (long)IS_SERVICE_DISABLE ;
    	return nTotalLength ;
    }
    public long getDnCurrentByteLenth(){
    	if (!getServerPermission())
    		return (long)IS_SERVICE_DISABLE ;
    	return nCurentLength ;
    }
    
    public int ServiceDisConnect() throws IOException{
    	log ("ServiceDisConnect()");
    	// The permit and state are cleared before disconnecting, so the instance is unpermitted
    	// even if disConnect throws.
    	bProtocolPermit = false ;
    	setProtocolServiceState(PROTOCOL_SERVICE_NONE);
    	 try {
       		mpSmNet.disConnect();
       		return 0;
      	 } catch (IOException ie){
      		throw ie ;
      	 }
    }
   
    /** protocol service to local shell for response command **/
    public int protocolServiceToLocalShell(String cmd) throws NumberFormatException, UnknownHostException, IOException {
    	log("protocolServiceToLocalShell cmd:"+cmd);
    	int read_cnt = 0;
    	protocolSocket mSocket = new protocolSocket() ;
    	// This buffer is replaced by the array nReadData returns, so its 1024 size does not limit
    	// the reply.
    	byte[] rbuffer= new byte [1024] ;
    	mSocket.Connnect();
    	try {
    	mSocket.nWriteData(cmd.getBytes(),cmd.getBytes().length);
    	// A read timeout is logged and ignored; rbuffer then keeps the initial buffer and is still
    	// logged.
    	try{  
    		rbuffer = mSocket.nReadData();
    	}catch (SocketTimeoutException e){
    		log("SocketTimeoutException....");    	
    	}
    	if (rbuffer != null){
        	String data = new String (rbuffer);
        	log("socket read data:"+data.trim() + " read len:"+rbuffer.length);   
        }else {
        	log("second read no data...") ;
        }
    	} finally {
    		// Disconnect runs even when the write throws, so the socket is not left open after a
    		// failed send.
    		mSocket.disConnnect();
    	}
    	return read_cnt ;
    }
    
    /**
     * Returns the reply decoded with the platform default charset, or null on a read timeout or an
     * empty reply. The finally block disconnects even on the early null return.
     */
    public String protocolServiceToLocalShell(String cmd ,int timeout) throws NumberFormatException, UnknownHostException, IOException {
    	log("protocolServiceToLocalShell cmd:"+cmd +" timeout:"+timeout);
    	String data =  null;
    	byte[] rbuffer= null ;
    	protocolSocket mSocket = new protocolSocket() ;
    	mSocket.Connnect(timeout);
    	try{
    		mSocket.nWriteData(cmd.getBytes(),cmd.getBytes().length);
    		rbuffer = mSocket.nReadData(timeout);
    	}catch (SocketTimeoutException e){
    		log("SocketTimeoutException!!!!!!!");    	
    		return null ;
    	} finally {
    		mSocket.disConnnect();   		
    	}
        if (rbuffer != null){       
        	data = new String(rbuffer);
        	log("socket read data:"+data  + " read len:"+rbuffer.length);   
        }       
    	return data;
    }
    
    /**
     * Reads into a fixed 1024-byte buffer and decodes only the first read_cnt bytes, trimmed.
     * Example: 6 bytes "OK\r\n  " become "OK"; zero or negative read_cnt gives null.
     */
    public String protocolServiceToLocalSendCmd(String cmd) throws NumberFormatException, UnknownHostException, IOException {
    	log("protocolServiceToLocalSendCmd cmd"+cmd);  
    	protocolSocket mSocket = new protocolSocket() ;
    	mSocket.Connnect();
    	int read_cnt = 0;
    	byte[] buf = new byte[1024] ;
    	try {
    		mSocket.nWriteData(cmd.getBytes(),cmd.getBytes().length);
    		read_cnt = mSocket.nReadData(buf);
    	} finally {
    		mSocket.disConnnect();
    	}
    	String str = null ;
    	if (read_cnt > 0){
    		str = new String(buf,0,read_cnt) ;
    		str = str.trim();
    	}
    	return str ;
    }
    
    /**
     * Returns null without a helper, without a permit, or when the server sends no icon stream;
     * otherwise the stream is decoded into a Drawable.
     */
    public Drawable getPackageIconImage(protocolPkgInfo pInfo ) throws protocolException, SocketTimeoutException, IOException, ParserConfigurationException, SAXException {
    	log("getPackageIconImage()--");
        if (mpSmNet == null || (!getServerPermission())){
        	return null;
        } else {
        	InputStream is = mpSmNet.getPkgIcon(pInfo );
           if (is != null){
        	log("getPackageIconImage inputStreamGetOk");
           	Drawable d = makeDrawbleImg(is);
       		return d ;
           	} else {
           		return null ;			
          }
        }        
    }
    
    /**
     * Same gating as the icon call: null without a helper or permit, otherwise whatever the helper
     * returns, cast to protocolPkgInfo.
     */
    public protocolPkgInfo getPkgDetailedInfo(String pkgName ,String pkgver ) throws protocolException, SocketTimeoutException, IOException, ParserConfigurationException, SAXException{ 
    	if ((mpSmNet == null) || (!getServerPermission())){
    		return null ;
    	} else {
    		protocolPkgInfo pkgInfo = (protocolPkgInfo) mpSmNet.getPkgInfo(pkgName,pkgver) ;
    		if (pkgInfo != null){
    			return pkgInfo ;
    		} 
    	} 
    	return null ;
    }
    
    /**
     * Returns the shared static item, which may belong to another instance's init.
     */
    public Object getTerminalInfo(){
    	if (mTerminalInfo != null)
    		return mTerminalInfo ;
    	return null ;
    }
   
    /**
     * Needs only the helper, not the permit, so it works after an init that passed through the
     * emergency or airlog fallback.
     */
    public Object GetPushMsg ( String auth_magic,Object obj) throws SocketTimeoutException, MalformedURLException, protocolException, ParserConfigurationException, SAXException, IOException{
    	if (mpSmNet != null){
            return mpSmNet.getPushMsg(auth_magic,obj);
    	}
    	return null ;
    }
    
    /**
     * Like GetPushMsg, gated only on the helper existing.
     */
    public Object getDmsMsg (String auth_magic, Object obj) throws SocketTimeoutException, MalformedURLException, protocolException, ParserConfigurationException,
    SAXException, IOException{
    	if (mpSmNet != null){
            return mpSmNet.getDmsMsg(auth_magic,obj);
    	}
    	return null ;
    }
    
    /**
     * Returns the literal "FAIL" when there is no helper; otherwise the helper's answer, with no
     * permit check.
     */
    public String checkVegaAccount( String id ,String passwd) throws SocketTimeoutException, MalformedURLException, protocolException, ParserConfigurationException, SAXException, IOException, NullPointerException{
    	if (mpSmNet != null){
    		return mpSmNet.checkVegaAccount(id,passwd);
    	}
    	return "FAIL" ;
    }
    
    /**
     * Always returns false.
     */
    public boolean getTerminalPermission(){
    	return false;
    }
    
    /**
     * Runs with a permit, or without one when the helper reports emergency-protocol mode;
     * otherwise null.
     */
    public Object getMultiServerMsg() throws protocolException, SocketTimeoutException, IOException, ParserConfigurationException, SAXException  {
    	if (mpSmNet != null &&  (getServerPermission())){
    		log("getMultiServerMsg");
            return mpSmNet.getMultiServrmsg();
    	} else if (mpSmNet != null && mpSmNet.isbIsEmergencyProtocol()){
    		return mpSmNet.getMultiServrmsg();
    	} else {
    	    return null ;
    	}
    }
    
    public int getNNormalUpdateCount() {
		return nNormalUpdateCount;
	}
	public int getNFirmWareCount() {
		return nFirmWareCount;
	}
	public int getNNormalNewCount() {
		return nNormalNewCount;
	}
	public int getNNormalDataCount() {
		return nNormalDataCount;
	}
    
    /**
     * Updates the counts and then the lists from the same reply document. count is never changed,
     * so the result is always 0; callers read results through the count and list getters.
     * Categories absent from the reply keep their previous lists.
     */
    public int getComparedListWithCategory(Object loList ,String[] strCat, int Start,int nCount,int days) throws protocolException, IOException, ParserConfigurationException, SAXException {
    	int count = 0 ;
    	if (mpSmNet != null && (getServerPermission())){
    		Document doc = mpSmNet.getComparedListWithCategory(loList,strCat,Start,nCount, days);
    		if (doc != null) {
    			setListCountFromDoc(doc);
    			makeServerListFromDoc(doc);
    		}
    	}  
    	return count ;
    }
    
    /**
     * Returns a freshly parsed firmware list without storing it in mFirmwareList. The result is
     * null without a permit, without a document, or when no firmware category is present.
     */
    public ArrayList<protocolPkgInfo> getFirmwareList() throws protocolException, IOException, ParserConfigurationException, SAXException  {
    	if (mpSmNet != null && (getServerPermission())){
    		Document doc = mpSmNet.getFirmwareList();
    		if (doc != null){
    			return makeFirmwareListFromDoc(doc);
    		}
    	} 
    	return null ;
    }
   
    public boolean isEmergencyProtocol(){
    	if (mpSmNet != null)
    		return mpSmNet.isbIsEmergencyProtocol();
    	return false ;
    }
    
    /**
     * Empty and missing lists both come back as null, so a caller needs only a null check.
     */
    public ArrayList<protocolPkgInfo> getMNormalUpdateList() {
		if (mNormalUpdateList != null && mNormalUpdateList.size() > 0)
			return mNormalUpdateList;
		else 
			return null ;
	}
	public ArrayList<protocolPkgInfo> getMNormalNewList() {
		if (mNormalNewList != null && mNormalNewList.size() > 0)
			return mNormalNewList;
		else 
			return null ;		
	}
	public ArrayList<protocolPkgInfo> getMNormalDataList() {
		if (mNormalDataList != null && mNormalDataList.size() > 0)
			return mNormalDataList;
		else 
			return null ;		
	}
    /**
     * Plain store with no transition checks; any int is accepted.
     */
    public void setProtocolServiceState(int nState) throws IOException{
    	mProServiceState = nState ;
    }
    
    /**
     * mTelManger is set only by makeTerminalInfo on non-tablet devices, so this is false on
     * tablets and before init.
     */
    public boolean isNetLteMode(){
    	if (mTelManger != null){
    		int ntype = mTelManger.getNetworkType();
    		if (NET_TYPE_IS_LTE == ntype){
    			return true ;
    		} 
    	}
    		return false ;
    }
    
    public void resetTerminalInfo( sysTerminalInfoItem ti ){
    	mTerminalInfo = ti ;
    }
    
    /**
     * Sends an HTTP request to the public store's details page for pkgname. It returns 0 only for
     * status 200; any other status, or a URL or I/O failure, returns -1.
     */
    public int isThisPackageExistInMarket (String pkgname){
    	try{
    		URL lUrl = new URL("https://market.android.com/details?id="+pkgname);
    		URLConnection urlCon  = lUrl.openConnection();
            HttpURLConnection http = (HttpURLConnection)urlCon;
            int stat  =     0;
            stat = http.getResponseCode();
            http.disconnect();
            if (stat == 200){
            		return 0 ;
            }
		    } catch (MalformedURLException e) {
		            e.printStackTrace();
		    } catch (IOException e) {
		            e.printStackTrace();
		    }
		    log("makeInitConnectRedirctionUrl [[");
		    return -1 ;
    }

    
    /**
     * Keeps the last decoded icon in mDrawbleIcon as well as returning it.
     */
    private Drawable makeDrawbleImg(InputStream is){
    	mDrawbleIcon = Drawable.createFromStream(is, null);
    	return mDrawbleIcon ;
    }

    /**
     * Each check is also written to the tracker log with its result.
     */
    private boolean getServerPermission(){
    	StationDMSUtil.trackerLog("Server Permission : " + bProtocolPermit);
    	return bProtocolPermit;
    }

    /**
     * Returns 0 to let init continue, -1 to make it throw -203. The shared flag grants
     * immediately; otherwise, with terminal info, a server answer of 0 sets both flags.
     */
    private int permissionValidation ( ) throws protocolException, SocketTimeoutException, IOException, SocketTimeoutException, ParserConfigurationException, SAXException{
    	log("permissionValidation service:" + nprotocolServicEnable);
    	if (nprotocolServicEnable){
    		bProtocolPermit = true ;
    		return 0 ;
    	}
    	if (mTerminalInfo != null){
    		if (mpSmNet.getServerPermission(mTerminalInfo) == 0 ){
    			nprotocolServicEnable = true ;
    			bProtocolPermit = true ;
    			return 0 ;
    		} else if (mpSmNet.isbIsEmergencyProtocol() || mAirlogFeature){
    			return 0 ;
    		}
    	}
    	// Reaching here the shared flag was false at entry and was not set above, so -1 is
    	// returned.
    	if (!nprotocolServicEnable)
    		return -1 ;
    	return 0 ;
    }

    /**
     * Fills the shared device description from Build fields, stored config, telephony and package
     * info, then hands it to the helper via init. It does nothing without a context.
     */
    private void makeTerminalInfo ( ) {
    	
    	if (mContext != null){
    		
    		String frimware_ver_name = StationConfig.GetFirmwareVerName(mContext);
    		/* guarantee to made skyStation termainl info.*/
    		if (mTerminalInfo != null){
    			// With a stored firmware name the existing item is synced; with none, the existing
    			// item, including one passed to the Object constructor, is dropped and rebuilt.
    			if ( frimware_ver_name != null){
    		    	if (!frimware_ver_name.equals(mTerminalInfo.sBOARD_SOFT_VER)){
    		    		mTerminalInfo.sBOARD_SOFT_VER = frimware_ver_name ;
    		    	}
    			} else {
    				mTerminalInfo = null ;
    			}   			
    		} 
    		
    		if (mTerminalInfo == null){
    			log("makeTerminalInfo");
    			mTerminalInfo = new sysTerminalInfoItem() ;
    		}
    		
    		mTerminalInfo.BRAND =       Build.BRAND;
    		mTerminalInfo.MODEL = 		Build.MODEL ;
    		mTerminalInfo.PRODUCT = 	Build.PRODUCT ;
    		mTerminalInfo.DEVICE = 		Build.DEVICE ;
    		mTerminalInfo.terminalId = 	Build.ID ;
    		mTerminalInfo.MANUFACTURER = Build.MANUFACTURER ;
    		mTerminalInfo.SDK =			Integer.toString(android.os.Build.VERSION.SDK_INT) ;
    		mTerminalInfo.RELEASE = 	Build.VERSION.RELEASE ;
    		mTerminalInfo.sBUILD_NUMBER = null ;
    		// Re-read unconditionally, so the value synced above is overwritten by the same stored
    		// name.
    		mTerminalInfo.sBOARD_SOFT_VER = StationConfig.GetFirmwareVerName(mContext);
    		// Fallback chain: stored config, then StationProtocolControl's value (persisted to
    		// config for next time), then Build.BOARD joined to the release, e.g. board "abc" and
    		// release "9" give "abc9".
    		if (mTerminalInfo.sBOARD_SOFT_VER == null ){
    			String frimware_version_name = StationProtocolControl.getFirmwareVersionName(mContext);
    			if (frimware_version_name != null){
    				StationConfig.SetFirmwareVerName(mContext, frimware_version_name);
    				mTerminalInfo.sBOARD_SOFT_VER = frimware_version_name;
    			} else {
    				mTerminalInfo.sBOARD_SOFT_VER = Build.BOARD + android.os.Build.VERSION.RELEASE ;
    			}  			
    		}
    		// A serial missing from config is fetched from StationProtocolControl and persisted
    		// only when non-empty.
    		mTerminalInfo.sDEVICE_SERIAL = StationConfig.GetBSN(mContext);
    		if (mTerminalInfo.sDEVICE_SERIAL == null ){
				String strserialnum = StationProtocolControl.getBSN(mContext);
				if (strserialnum!= null && strserialnum.length()>0){
                   StationConfig.SetBSN(mContext, strserialnum);
                   mTerminalInfo.sDEVICE_SERIAL = strserialnum ;
				}	
    		}
    		// The serial is kept only if it is non-empty ASCII letters and digits, e.g. "R58M12AB"
    		// stays and "R58-M12" becomes null.
    		if (isAlphaNumeric(mTerminalInfo.sDEVICE_SERIAL) == false){
    			mTerminalInfo.sDEVICE_SERIAL = null ;
    		}
    		mTerminalInfo.LOCATION = Locale.getDefault().toString();
    		mTerminalInfo.sBASEBAND_VERSION = null ;
    		mTerminalInfo.sFIRMWARE_VERSION = null ;
    		// Phones get telephony details; tablets reuse the serial as PHONE_NUM.
    		if (!StationConfig.isTablet(mContext)){
    			mTelManger = (TelephonyManager)mContext.getSystemService( Context.TELEPHONY_SERVICE );
    			if (mcarrierinfo != null){
    				mTerminalInfo.PHONE_NUM = mcarrierinfo.getTelePhoneNum();
    			}			
    			else{    				
    				mTerminalInfo.PHONE_NUM = mTelManger.getLine1Number();
    			}
    			// Falls back to the subscriber id when no device id is reported.
    			mTerminalInfo.sDEVICE_IMEI_OR_IMSI = mTelManger.getDeviceId();
    			if (mTerminalInfo.sDEVICE_IMEI_OR_IMSI == null ){
    				mTerminalInfo.sDEVICE_IMEI_OR_IMSI =  mTelManger.getSubscriberId();
    			}
    			// mcarrierinfo is assigned right before each makeTerminalInfo call in the init
    			// paths.
    			mTerminalInfo.sCarrierInfo = mcarrierinfo.getCarrierInfo() ;
    		}else {
    			mTerminalInfo.PHONE_NUM = mTerminalInfo.sDEVICE_SERIAL;
    		}
    		PackageInfo pinfo = null;
    		try {
    				// Version code of this app package; if the package is not found the version
    				// stays null.
    				pinfo = mContext.getPackageManager().getPackageInfo("com.almero.app.apkmanager",PackageManager.GET_PERMISSIONS);
    		} catch (PackageManager.NameNotFoundException e) {
    			
    		}
    		if (pinfo != null){
    			log("versionCode:"+pinfo.versionCode);
    			mTerminalInfo.sSKYSTATION_VER = Integer.toString(pinfo.versionCode);
    		} else{
    			mTerminalInfo.sSKYSTATION_VER = null ;
    		}
    		// The endsWith checks keep the marker from being added twice or stripped from a number
    		// that lacks it, so repeated inits toggle cleanly.
    		if (bServerLogOn){
    			if (mTerminalInfo != null && (mTerminalInfo.PHONE_NUM != null) && (!mTerminalInfo.PHONE_NUM.endsWith("##123456789##" ))){
    				mTerminalInfo.PHONE_NUM += "##123456789##" ;
    			}
    		} else {
    			if (mTerminalInfo != null && (mTerminalInfo.PHONE_NUM != null) && (mTerminalInfo.PHONE_NUM.endsWith("##123456789##" ))){
    				mTerminalInfo.PHONE_NUM = mTerminalInfo.PHONE_NUM.substring(0,mTerminalInfo.PHONE_NUM.length()- "##123456789##".length()) ;
    			}
    		}
    	}

    }
    
    /**
     * Order: consent check, server choice, network check, device description, one-time helper
     * creation with permission check, READY state, list setup. An early consent return leaves the
     * helper null and the state unchanged without throwing.
     */
    private void initPkgServiceManager () throws protocolException, SocketTimeoutException, IOException, ParserConfigurationException, SAXException{
        log("initPkgServiceManager()[[");
        if (!StationFeature.is_auto_sw_skip_agree){
	        if (StationConfig.GetStationUseConfirm(mContext) == 0){
	        	// Consent is bypassed only when the airlog feature is on and the build type is
	        	// "eng".
	        	if (!mAirlogFeature || !"eng".equals(Build.TYPE)) {
	            	log("user not agree");	
	            	return ;
	        	} else {
	        		log("skip user agree for airlog service via eng ver");
	        	}
	        }
        }
        if (mServerAddress == null ){
        	// A preset mServerAddress is kept; otherwise one carrier code selects the port-8080
        	// endpoint and all others the default server.
        	if (StationFeature.mCarrierInfo.equalsIgnoreCase("SKT-KOR") ){
        		mServerAddress = DEFAULT_COMMERCIAL_SERVER_SKT_NON_BILLING ;        	
        	} else {
        		mServerAddress = DEFAULT_COMMERCIAL_SERVER ;
        	}
        }
        // Applied after the default choice, so the test server wins even over a preset address.
        if (bConServerToTest){
        	mServerAddress = DEFAULT_COMMERCIAL_TEST_SERVER;
        }
    	if (!WIFIControl.IsConnect(mContext) && mMobileNetuse == 0 ){
	    	log("WIFI IS DISABLE......-->> :"+WIFIControl.IsConnect(mContext));
    		throw new protocolException(-202);   
    	}  
        	mcarrierinfo = new sCarrierInfo (mContext);
        	makeTerminalInfo() ; 		
    	// The helper and the permission check happen only on the first init of an instance; a
    	// later init reuses the helper unchecked.
    	if (mpSmNet == null){
    		mpSmNet = new protocolhttpNet(mContext, mServerAddress,mMobileNetuse) ;
    		mpSmNet.setTerminalInfo(mTerminalInfo);
    		mpSmNet.setConnectUrl(mServerAddress);
	    	if (permissionValidation()== -1){
	    		nprotocolServicEnable = false ;
	    		throw new protocolException(-203);   
	    	}  
    	}
    	// READY is set only from the shared flag, so a pass through the emergency or airlog
    	// fallback leaves the state at its previous value.
    	if (nprotocolServicEnable){
           setProtocolServiceState(PROTOCOL_SERVICE_READY);
    	} 
    	makeListInit();
    }

    /**
     * A null or empty url falls back to the default server. Consent is enforced only when
     * bValidate is true, with no airlog exception.
     */
    private void initPkgServiceManager (String url,boolean bValidate) throws protocolException, SocketTimeoutException, IOException, ParserConfigurationException, SAXException{
        log("initPkgServiceManager()[[");
        String serverAddress = url ;
        if (serverAddress == null || serverAddress.length() == 0){
        	serverAddress = DEFAULT_COMMERCIAL_SERVER ;
        }
        
        if (!StationFeature.is_auto_sw_skip_agree){
	        if (StationConfig.GetStationUseConfirm(mContext) == 0 && bValidate ){
	        	log("user not agree");	
	            return  ;
	        }
        }
        
    	if (!WIFIControl.IsConnect(mContext) && mMobileNetuse == 0 ){
	    	log("WIFI IS DISABLE......-->> :"+WIFIControl.IsConnect(mContext));
    		throw new protocolException(-202);   
    	}  
    	mcarrierinfo = new sCarrierInfo (mContext);
        makeTerminalInfo() ; 		
      
    	if (mpSmNet == null){
    		mpSmNet = new protocolhttpNet(mContext, serverAddress,mMobileNetuse) ;
    		mpSmNet.setTerminalInfo(mTerminalInfo);
    		mpSmNet.setConnectUrl(serverAddress);
    		/* permission validation only when requested */
    		if (bValidate){
	    	if (permissionValidation()== -1){
	    		nprotocolServicEnable = false ;
	    		throw new protocolException(-203);   
	    	}  
    		}
    	}
    	if (nprotocolServicEnable){
           setProtocolServiceState(PROTOCOL_SERVICE_READY);
    	} 	
    	makeListInit ();
    }
   
    /**
     * No default applies here: a null url is passed to the helper as is.
     */
    private void initPkgServiceManager (String url) throws protocolException, SocketTimeoutException, IOException, ParserConfigurationException, SAXException{
        log("initPkgServiceManager()[[");
        String serverAddress = url ;
        if (!StationFeature.is_auto_sw_skip_agree){
	        if (StationConfig.GetStationUseConfirm(mContext) == 0){
	        	if (!mAirlogFeature || !"eng".equals(Build.TYPE)) {
	            	log("user not agree");	
	            	return ;
	        	} else {
	        		log("skip user agree for airlog service via eng ver");
	        	}
	        }
        }
    	if (!WIFIControl.IsConnect(mContext) && mMobileNetuse == 0 ){
	    	log("WIFI IS DISABLE......-->> :"+WIFIControl.IsConnect(mContext));
    		throw new protocolException(-202);   
    	}  
    	
    	mcarrierinfo = new sCarrierInfo (mContext);
        makeTerminalInfo() ; 		
      
    	if (mpSmNet == null){
    		mpSmNet = new protocolhttpNet(mContext, serverAddress,mMobileNetuse) ;
    		mpSmNet.setTerminalInfo(mTerminalInfo);
    		mpSmNet.setConnectUrl(serverAddress);
	    	if (permissionValidation()== -1){
	    		nprotocolServicEnable = false ;
	    		throw new protocolException(-203);   
	    	}  
    	}
    	if (nprotocolServicEnable){
           setProtocolServiceState(PROTOCOL_SERVICE_READY);
    	} 	
    	makeListInit();
    }

    /**
     * False without a helper or permit, otherwise the server's answer.
     */
    public boolean getHiddenMenuEnable() throws SocketTimeoutException, MalformedURLException, protocolException, ParserConfigurationException, SAXException, IOException{
    	if (mpSmNet != null &&  (getServerPermission())){
    		return mpSmNet.getHiddenMenuEnable();
    	}
    	return false ;
    }
    
    /**
     * Gated only on the helper existing, not on the permit.
     */
    public boolean getDmsisLink(String vegaId) throws SocketTimeoutException, MalformedURLException, protocolException, ParserConfigurationException, SAXException, IOException{
    	if (mpSmNet != null){
    		return mpSmNet.getDmsisLink(vegaId);
    	}
    	return false ;
    }

 /**
  * -603 is returned when there is no helper or no permit; otherwise the helper's value.
  */
 public int getCheckmd5Validation(int cmd ) throws SocketTimeoutException, MalformedURLException, protocolException, ParserConfigurationException, SAXException, IOException{
	    int enable_val = -603 ;
	    log("getCheckmd5Validation bUpload:"+cmd);
    	if (mpSmNet != null &&  (getServerPermission())){
    		enable_val = mpSmNet.getCheckmd5Validation(cmd);
    	} else {
    		 log("getCheckmd5Validation mpSmNet is null:");
    	}
    	return enable_val;
 }
    /**
     * Unlike the md5 check, this needs no permit, only the helper; -603 when it is missing.
     */
    public int getCheckAirLog(int cmd ) throws SocketTimeoutException, MalformedURLException, protocolException, ParserConfigurationException, SAXException, IOException{
	    int enable_val = -603 ;
	    log("getCheckAirLog bUpload:"+cmd);
    	if (mpSmNet != null ){
    		enable_val = mpSmNet.getCheckAirLog(cmd);
    	} else {
    		log("getCheckAirLog mpSmNet is null:");
    	}
    	return enable_val;
    }

/**
 * The DMS calls here and below return -1 without a helper and skip the permit check, so they work
 * after a fallback init.
 */
public int getStateDMS(String pwd ) throws SocketTimeoutException, MalformedURLException, protocolException, ParserConfigurationException, SAXException, IOException{
	   int enable_val = -1 ;
	    log("getStateDMS");
   	if (mpSmNet != null ){
   		enable_val = mpSmNet.getStateDMS(pwd);
   	} else {
   		log("getStateDMS mpSmNet is null:");
   	}
   	return enable_val;
}

public int setStateDMS(String pwd,int state ) throws SocketTimeoutException, MalformedURLException, protocolException, ParserConfigurationException, SAXException, IOException{
	   int enable_val = -1 ;
	    log("setStateDMS");
    	if (mpSmNet != null ){
    		enable_val = mpSmNet.setStateDMS(pwd,state);
    	} else {
    		log("setStateDMS mpSmNet is null:");
    	}
    	return enable_val;
}

public int reportDMS(int cmdIndex,int state ) throws SocketTimeoutException,
MalformedURLException, protocolException, ParserConfigurationException, SAXException, IOException{
	   int enable_val = -1 ;
	   log("reportDMS");
    	if (mpSmNet != null ){
    		enable_val = mpSmNet.reportDMS(cmdIndex,state);
    	} else {
    		log("reportDMS mpSmNet is null:");
    	}
    	return enable_val;
}

public int reportDMS(int cmdIndex,int state,ArrayList<CertusLogData> writeOut ) throws SocketTimeoutException, 
MalformedURLException, protocolException, ParserConfigurationException, SAXException, IOException{
	   int enable_val = -1 ;
	   log("reportDMS");
    	if (mpSmNet != null ){
    		enable_val = mpSmNet.reportDMS(cmdIndex,state,writeOut);
    	} else {
    		log("reportDMS mpSmNet is null:");
    	}
    	return enable_val;
}

public int forwardDMS(DmsRemoteForwardData body,String returnEmail ) throws SocketTimeoutException,
MalformedURLException, protocolException, ParserConfigurationException, SAXException, IOException{
	   int enable_val = -1 ;
	   log("forwardDMS");
   	if (mpSmNet != null ){
   		enable_val = mpSmNet.forwardDMS(body,returnEmail);
   	} else {
   		log("forwardDMS mpSmNet is null:");
   	}
   	return enable_val;
}

    /**
     * mTerminalInfo must already be set by init or the constructor, since its field is read
     * directly.
     */
    public String getCarrierInfo(){
    	String carrrierInfo = null ;
    	if (mTerminalInfo.sCarrierInfo != null){
    		carrrierInfo = mTerminalInfo.sCarrierInfo ;
    	}
    	return carrrierInfo ;
    }
    
    /**
     * True only when both the carrier code and the SIM network name match the given values,
     * ignoring case.
     */
    public boolean isCarrierandDeviceForSkt(){
    	if (mTerminalInfo.sCarrierInfo != null && mTerminalInfo.sCarrierInfo.equalsIgnoreCase("SKT-KOR") && (mTerminalInfo.sSimNetwrokInfo.equalsIgnoreCase("SKTelecom"))){
    		return true ;
    	} else {
    		return false ;
    	}
    }
    
    /**
     * Applies server settings to StationConfig: the update size limit is parsed as a long and a
     * bad value throws NumberFormatException; a bad poll time is ignored; the verify set is stored
     * as given. bFromTerminal is only logged.
     */
    public void setActionConfiguration(boolean bFromTerminal ) throws SocketTimeoutException,
    MalformedURLException, protocolException, ParserConfigurationException, SAXException, IOException{
    	   log ("setActionConfiguration bFromTerminal:"+bFromTerminal);
    	   protocolEnv ret =null;
    	   if (mpSmNet != null &&  (getServerPermission()) ){
    		   ret = mpSmNet.setActionConfiguration();  		   
    		   if (null != ret.sUpdateLimitSize) {
    			   long llimitsize = Long.parseLong(ret.sUpdateLimitSize);
    			   StationConfig.SetUpdateLimitSize(mContext, llimitsize);
    		   } 
    		   
    		   if (ret.sUpdatePolingTime != null){
    			  try  {
    				long poll_time = Long.parseLong(ret.sUpdatePolingTime);
    				StationConfig.setAutoUpgradeTime(mContext, poll_time);
    			  } catch (Exception e ){
    				  
    			  }
    		   }
    		   if (ret.sUpgradVerifySet != null){
    			   StationConfig.SetVerifySet(mContext, ret.sUpgradVerifySet);
    			}
    	   } else {
    		   log("setActionConfiguration is disable") ;
    	   }
    }
    
    /**
     * Returns 0 only when a permitted helper returns 0; anything else, including no permit, gives
     * -1.
     */
    public int setPersonalInfoAgreeMent(String bagree) throws SocketTimeoutException, MalformedURLException, protocolException, ParserConfigurationException, SAXException, IOException {
	   if (mpSmNet != null &&  ((getServerPermission()))) {
		   int ret = mpSmNet.setPersonalInfoAgreeMent(bagree);
		   if (ret == 0 ) {
			   return 0 ;
		   }
	   }
	   return -1 ;
  }
    
    /**
     * Gated only on the helper; a non-zero server result becomes -1.
     */
    public int setCertusInfoAgreeMent(String bagree,String vegaid ) throws SocketTimeoutException, MalformedURLException, protocolException, ParserConfigurationException, SAXException, IOException{
 	   if (mpSmNet != null){
 		   int ret = mpSmNet.setCertusInfoAgreeMent(bagree,vegaid);
 		   if (ret == 0 ) {
 			   return 0 ;
 		   }
 	   }
 	   return -1 ;
    }
    /**
     * Positive results pass through; zero, negative or no helper all give -1.
     */
    public int getCertusInfoAgreeMent(String bagree ,String vegaid) throws SocketTimeoutException, MalformedURLException, protocolException, ParserConfigurationException, SAXException, IOException{
 	   if (mpSmNet != null){
 		   int ret = mpSmNet.getCertusInfoAgreeMent(bagree,vegaid);
 		   if (ret > 0 ) {
 			   return ret ;
 		   }
 	   }
 	   return -1 ;
    }

	/**
	 * Same type mapping as setListCount; an unknown type gives -1.
	 */
	public int getListTypedCount (int ntype){
    	int count ;
    	switch (ntype){
    	case 0 :
    		count = nNormalUpdateCount ;
    		break ;
    	case 1:
    		count = nNormalNewCount ;
    		break ;	
    	case 2:
    		count = nFirmWareCount ;
    		break ;	
    	case 3 :
    		count = nNormalDataCount ;
    		break ;		
    	default :
    		count = -1 ;
    		break ;
    	}
    	return count ;
	}
	/**
	 * Unknown types are ignored, leaving all counts unchanged.
	 */
	private void setListCount (int ntype,int value){
    	switch (ntype){
    	case 0 :
    		nNormalUpdateCount = value ;
    		break ;
    	case 1:
    		nNormalNewCount = value ;
    		break ;	
    	case 2:
    		nFirmWareCount = value ;
    		break ;	
    	case 3 :
    		nNormalDataCount = value ;
    		break ;		
    	default :
    		break ;
    	}
	}
	/**
	 * For each category element, its first child's text is matched case-insensitively against
	 * CATEGORY_ARR. The matching index becomes the list type, so CATEGORY_ARR order must follow
	 * the 0-3 mapping. Example: text equal to CATEGORY_ARR[2] with count "5" sets nFirmWareCount
	 * to 5.
	 */
	private void setListCountFromDoc (Document doc) {
	    
    	NodeList nodelist = doc.getElementsByTagName(protocolTag.CATEGORY_TAG[1]) ;
    	log("nGetCountOfListFromDoc[[ ");   
    	if (nodelist.getLength() >0) {
    		int size = nodelist.getLength();
    		log ( "category size[[ " +size);
    		for (int i=0; i<size;i++) {
    				String value = nodelist.item(i).getFirstChild().getNodeValue();
    				int n = 0 ;
    				if (value != null){
    					log("value:"+value);
    					// The catch sits outside the index loop, so a bad count stops only that
    					// category; later categories are still read.
    					try{
    						for (n=0; n<StationThreadInfo.CATEGORY_ARR.length;n++) {
        						if (value.equalsIgnoreCase(StationThreadInfo.CATEGORY_ARR[n])){
        							NodeList childnodelist = nodelist.item(i).getChildNodes();
        							int childsize = childnodelist.getLength() ;
        							for (int k = 0 ;k < childsize; k++ ){
        								Node temp = childnodelist.item(k) ;
        								if (temp.getNodeName().equalsIgnoreCase(protocolTag.COUNT_TAG[1])){
        									String strcount1 = temp.getFirstChild().getNodeValue();
        									log("strcount:"+strcount1);
        									int nListcount = Integer.parseInt(strcount1);
        									setListCount(n, nListcount);
        								}
        							}
        							
        						}
        					}					
    					} catch (NumberFormatException e){
    						log("Invalid Number");
    					}
    				}
    		}
    		return ;
    	} 
    	return  ;
	}
	
	 /**
	  * Keeps only nodes named like the package-info tag. For each, it copies the text of the first
	  * matching descendant per field, and a missing tag or empty element leaves that field at its
	  * default. Returns an empty list when nothing matches and null only for null input.
	  */
	 private ArrayList<protocolPkgInfo> makeServerListWithNode (NodeList nodelist ) {
		 NodeList localnodelist = nodelist ;
		 log(" makeServerListWithNode type:0");
    	if (nodelist != null){
    		int nodesize = localnodelist.getLength();
    		ArrayList<protocolPkgInfo> mServerList = new ArrayList<protocolPkgInfo>();
    		for (int i = 0;i<nodesize;i++){
	   				Node node = localnodelist.item(i);
	   				if (node.getNodeName().equalsIgnoreCase(protocolTag.SKY_APK_INFO[1])){
	   					Element apk = (Element) localnodelist.item(i);
	   					if (apk != null){
	   						protocolPkgInfo newItem = new protocolPkgInfo()  ;
	   						log("apk find----->>");
	   						Element eTemp ;
	   						Element eTemp1 ;
	   						Element eTemp2 ;
	   						Element eTemp3 ;
	   						Element eTemp4 ;
	   						Element eTemp5 ;
	   						Element eTemp6 ;
	   						Element eTemp7 ;
	   						Element eTemp8 ;
	   						Element eTemp9;
	   						Element eTemp10 ;
	   						Element eTemp11 ;
	   						eTemp = (Element) apk.getElementsByTagName(protocolTag.PKG_NAME_TAG[ 1]).item(0);
	   						if (eTemp != null){
    		    					 if (apk.getElementsByTagName(protocolTag.PKG_NAME_TAG[ 1]).item(0).getFirstChild() != null )
    		    						 newItem.packageName = apk.getElementsByTagName(protocolTag.PKG_NAME_TAG[ 1]).item(0).getFirstChild().getNodeValue();
    		    				log("packageName:" + newItem.packageName ) ;
			    				}
	   						eTemp1 = (Element) apk.getElementsByTagName(protocolTag.APP_NAME_TAG[ 1]).item(0);
	   						if (eTemp1 != null && 
	   								apk.getElementsByTagName(protocolTag.APP_NAME_TAG[ 1]).item(0).getFirstChild() != null ) {
	   							newItem.app_name = apk.getElementsByTagName(protocolTag.APP_NAME_TAG[ 1]).item(0).getFirstChild().getNodeValue();
	    		    		}
	   						eTemp2 = (Element) apk.getElementsByTagName(protocolTag.PKG_DESCRIPTION_TAG[ 1]).item(0);
	   						if (eTemp2 != null  && apk.getElementsByTagName(protocolTag.PKG_DESCRIPTION_TAG[ 1]).item(0).getFirstChild() != null){
   								newItem.pkgDescription = apk.getElementsByTagName(protocolTag.PKG_DESCRIPTION_TAG[ 1]).item(0).getFirstChild().getNodeValue();
    		    		    }
	   						eTemp3 = (Element) apk.getElementsByTagName(protocolTag.PKG_VERSIONCODE_TAG[ 1]).item(0);
	   						if (eTemp3 != null && apk.getElementsByTagName(protocolTag.PKG_VERSIONCODE_TAG[ 1]).item(0).getFirstChild() != null) {
   								newItem.versionCode = apk.getElementsByTagName(protocolTag.PKG_VERSIONCODE_TAG[ 1]).item(0).getFirstChild().getNodeValue();
    		    		    }
	   						eTemp4 = (Element) apk.getElementsByTagName(protocolTag.PKG_VERSIONNAME_TAG[ 1]).item(0);
	   						if (eTemp4 != null && apk.getElementsByTagName(protocolTag.PKG_VERSIONNAME_TAG[ 1]).item(0).getFirstChild() != null) {
    		    		    		newItem.versionName = apk.getElementsByTagName(protocolTag.PKG_VERSIONNAME_TAG[ 1]).item(0).getFirstChild().getNodeValue();
    		    		    }
	   						eTemp5 = (Element) apk.getElementsByTagName(protocolTag.PKG_SIZE_TAG[ 1]).item(0);
	   						if (eTemp5 != null  && apk.getElementsByTagName(protocolTag.PKG_SIZE_TAG[1]).item(0).getFirstChild() != null){
    		    		    		newItem.pkgSize = apk.getElementsByTagName(protocolTag.PKG_SIZE_TAG[ 1]).item(0).getFirstChild().getNodeValue();
    		    		    }
	   						eTemp6 = (Element) apk.getElementsByTagName(protocolTag.INFO_URL_TAG[ 1]).item(0);
    		    		    if (eTemp6!=null && apk.getElementsByTagName(protocolTag.INFO_URL_TAG[ 1]).item(0).getFirstChild() != null){
   								newItem.pkgHttpDnUrl = apk.getElementsByTagName(protocolTag.INFO_URL_TAG[ 1]).item(0).getFirstChild().getNodeValue();
    		    		    }
	   						eTemp7 = (Element) apk.getElementsByTagName(protocolTag.PKG_CREATEDATE_TAG[ 1]).item(0);
	   						if (eTemp7 != null  && apk.getElementsByTagName(protocolTag.PKG_CREATEDATE_TAG[ 1]).item(0).getFirstChild() != null){
	    						newItem.pkgCreateDate = apk.getElementsByTagName(protocolTag.PKG_CREATEDATE_TAG[ 1]).item(0).getFirstChild().getNodeValue();
    						}
	   						eTemp8 = (Element) apk.getElementsByTagName(protocolTag.PKG_SERVER_ID[1]).item(0);
	   						if (eTemp8 != null && apk.getElementsByTagName(protocolTag.PKG_SERVER_ID[1]).item(0).getFirstChild() != null){
	   							newItem.sVerPkgId = apk.getElementsByTagName(protocolTag.PKG_SERVER_ID[1]).item(0).getFirstChild().getNodeValue();

	   						}
	   						eTemp9 = (Element) apk.getElementsByTagName(protocolTag.PKG_DATA_INIT_TAG[1]).item(0);
	   						if (eTemp9 != null && apk.getElementsByTagName(protocolTag.PKG_DATA_INIT_TAG[1]).item(0).getFirstChild() != null){
	   							// Parsed as int; a non-numeric value throws NumberFormatException
	   							// out of the whole list build.
	   							newItem.pkgdataInit = Integer.parseInt(apk.getElementsByTagName(protocolTag.PKG_DATA_INIT_TAG[1]).item(0).getFirstChild().getNodeValue());
	   						}
	   						
	   						eTemp10 = (Element) apk.getElementsByTagName(protocolTag.PKG_UNZIP_SIZE_TAG[1]).item(0);
	   						if (eTemp10 != null && apk.getElementsByTagName(protocolTag.PKG_UNZIP_SIZE_TAG[1]).item(0).getFirstChild() != null){
	   							newItem.strUnZipsize = apk.getElementsByTagName(protocolTag.PKG_UNZIP_SIZE_TAG[1]).item(0).getFirstChild().getNodeValue();	  									   							
	   						}
	   						eTemp11 = (Element) apk.getElementsByTagName(protocolTag.PKG_CHECKSUM_TAG[1]).item(0);
	   						if (eTemp11 != null && apk.getElementsByTagName(protocolTag.PKG_CHECKSUM_TAG[1]).item(0).getFirstChild() != null){								   						
	   							newItem.strCheckSum = apk.getElementsByTagName(protocolTag.PKG_CHECKSUM_TAG[1]).item(0).getFirstChild().getNodeValue();              	  									  
	   						}
	   						log("pkg name:" + newItem.packageName +" sizse:"+newItem.pkgSize);
	   						int pos = mServerList.size() ;
	   						mServerList.add(pos,newItem) ;
	   					} else {
	   						log ("apk is null -----");
	   					}
	   				}
    			}
    		 return mServerList ;
    	} else {
    		 log ("input node list is error.....");
    		 return null ;
    	}
	 }
	 /**
	  * Replaces each list whose category name appears in the reply; categories not present keep
	  * their old lists. The names are fixed strings here, whereas count parsing uses CATEGORY_ARR.
	  * Always returns null.
	  */
	 private Object makeServerListFromDoc (Document doc) {
		 
    	NodeList nodelist = doc.getElementsByTagName(protocolTag.CATEGORY_TAG[1]) ;
    	log("nGetCountOfListFromDoc[[ ");   
    	if (nodelist.getLength() >0) {
    		int nodeLen = nodelist.getLength();
    		for (int i=0; i<nodeLen;i++) {
    				String value = nodelist.item(i).getFirstChild().getNodeValue();
    				NodeList childlist ;
    				if (value.equalsIgnoreCase("LOCAL_LIST_NORMAL_UPDATE")){
    					childlist = nodelist.item(i).getChildNodes() ;
						if (childlist != null){
							mNormalUpdateList = makeServerListWithNode(childlist);
						} 					
    				}else if (value.equalsIgnoreCase("LOCAL_LIST_NORMAL_NEW")){
    					childlist = nodelist.item(i).getChildNodes() ;
						if (childlist != null){
							mNormalNewList = makeServerListWithNode(childlist);
						} 					
    				}else if (value.equalsIgnoreCase("LOCAL_LIST_FIRMWARE_UPDATE")){
    					childlist = nodelist.item(i).getChildNodes() ;
						if (childlist != null){
							mFirmwareList = makeServerListWithNode(childlist);
						} 
    				} else if (value.equalsIgnoreCase("LOCAL_LIST_NORMAL_DAT")){
    					childlist = nodelist.item(i).getChildNodes() ;
						if (childlist != null){
							mNormalDataList = makeServerListWithNode(childlist);
						} 
    				}
    		}

    		return null ;
    	}
    	return null ; 
	 }
	 
	 /**
	  * Returns the first firmware category found, or null when there is none.
	  */
	 private ArrayList<protocolPkgInfo> makeFirmwareListFromDoc (Document doc) {
		 
	    NodeList nodelist = doc.getElementsByTagName(protocolTag.CATEGORY_TAG[1]) ;
	    log("nGetCountOfListFromDoc[[ ");   
	    if (nodelist.getLength() >0) {
	    	int nodeLen = nodelist.getLength();
	    		for (int i=0; i<nodeLen;i++) {
	    			String value = nodelist.item(i).getFirstChild().getNodeValue();
	    			if (value.equalsIgnoreCase("LOCAL_LIST_FIRMWARE_UPDATE")){
	    				NodeList childlist = nodelist.item(i).getChildNodes() ;
	    					if (childlist != null){
	    						return makeServerListWithNode(childlist);	    						
	    					} 
	    			}
	    		}

	    		
	    		return null ;
	    }
	    return null ; 
	 }
	 
	 /**
	  * nStart and nCount are only logged; the list is built from every package-info node in the
	  * document.
	  */
	 private void makeProtocolServerPkgDocList ( Document doc ,int nStart, int nCount){
	    	if (mServerPkgLIst != null)
	    		mServerPkgLIst.clear();
	    	if (doc == null){
	    		log("document is null ====");
	    		return ;
	    	}
	    	if (doc != null ){
	    		NodeList apkList = doc.getElementsByTagName(protocolTag.SKY_APK_INFO[1]);
		    	int nLength = apkList.getLength();
		    	log("makeProtocolServerApkList---[[ nLength:"+nLength+" nStart:"+nStart+ " nCount" + nCount);
		    	 mServerPkgLIst = makeServerListWithNode(apkList) ;
	    	}
	    }
	 
	 /**
	  * Uppercases first so only A-Z and 0-9 need checking; null or empty input is false. Example:
	  * "ab12" is true, "ab-12" false.
	  */
	 private boolean isAlphaNumeric (String str ){
		int length ;
		if (str != null){
			length = str.length();
			if (length == 0)
				return false ;
		} else {
			return false ;
		}
		String upstring = str.toUpperCase();
		for (int i=0;i<length;i++){
			char ch = upstring.charAt(i);
			if (('A' <= ch && ch <='Z') ||
			    ('0' <= ch && ch <= '9')) {
				continue;
			} else {
				return false ;
			}
		}
		return true ;
	}
	 
	 /**
	  * Replaces the five XML special characters with entities; null input gives null. Each
	  * contains check tests the original string, e.g. a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
	  */
	 public String getXMLString (String urlname) {
		 String convertStr = null ;
		 if (urlname == null){
			 return null ;
		 }
		 else {
			 convertStr = urlname;
		 }
		 // "&" is escaped first so the entities added below are not escaped again
		 if (urlname.contains("&")){
			 convertStr = convertStr.replace("&", "&amp;");
		 }
		 if ( urlname.contains("<")){
			 convertStr = convertStr.replace("<", "&lt;");
		 }
		 if ( urlname.contains(">")){
			 convertStr = convertStr.replace(">", "&gt;");
		 }
		 if ( urlname.contains("'")){
			 convertStr = convertStr.replace("'", "&apos;");
		 }
		 if ( urlname.contains("\"")){
			 convertStr = convertStr.replace("\"", "&quot;");
		 }
		 return convertStr  ;
	 }
	 
	/**
	 * Unlike the other list getters, returns the field as is, even when empty or null.
	 */
	public ArrayList<protocolPkgInfo> getFirmwareListData() {
		return mFirmwareList;
	}
}
