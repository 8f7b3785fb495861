/*
 * Defines the tag vocabulary of a request and response protocol as static constants, with no
 * methods and no mutable fields of its own. Every String[] here holds two strings: a readable long
 * form at index 0 and a short code at index 1, which callers select with PROTOCOL_TAG_INDEX or
 * TAGINDEX_SHORT. A few tags are plain String constants instead of pairs, and several groups of
 * int constants number sub-commands. Nothing here depends on call order; values are read straight
 * from the class.
 */
package com.almero.app.apkmanager.protocol;

/**
 * All members are static, so code reads them through the class name, for example
 * protocolTag.PKG_NAME_TAG, and no instance ever carries data.
 */
public class protocolTag 
{
    /**
     * Short codes in this first block are three or four characters long, so
     * SKY_REQUEST_TAG[TAGINDEX_SHORT] yields "SRQ" while SKY_REQUEST_TAG[0] yields "SKY_REQUEST".
     */
    public static final String[]      SKY_REQUEST_TAG 		               = { "SKY_REQUEST", "SRQ" };
    public static final String[]      SKY_RESPONSE_TAG 		               = { "SKY_RESPONSE", "SRS" };
    public static final String[]      SKY_TERMIAN_RES_TAG 	               = { "TERMIANL_RES", "STRS" };
    public static final String[]      SKY_CMD_TAG 			               = { "SKY_CMD", "SCMD" };
    /**
     * The long form need not match the field name: SKY_APK_INFO holds "APK_INFO" and PKG_SERVER_ID
     * below holds "SERVER_PKG_ID", so search by the string value, not the field name, when tracing
     * where a tag is produced or matched.
     */
    public static final String[]      SKY_APK_INFO                           = { "APK_INFO", "APIF" };                
    public static final String[]      PKG_NAME_TAG 		                   = { "PKG_NAME", "PKNM" };
    public static final String[]      APP_NAME_TAG 					       = { "APP_NAME", "APNM" };
    public static final String[]      PKG_VERSIONCODE_TAG 	               = { "PKG_VERSIONCODE", "PKVC" };
    public static final String[]      PKG_VERSIONNAME_TAG 	               = { "PKG_VERSIONNAME", "PKVN" };
    public static final String[]      PKG_SIZE_TAG 			               = { "PKG_SIZE", "PKSZ" };
    /**
     * Long form is "PKG_DATE", not "PKG_CREATEDATE", while the short code "PKDT" follows the PK
     * prefix used across this package block.
     */
    public static final String[]      PKG_CREATEDATE_TAG 				   = { "PKG_DATE", "PKDT" };
    public static final String[]      PKG_SERVER_ID                          = { "SERVER_PKG_ID", "SPKI" };           
    public static final String[]      PKG_DESCRIPTION_TAG 	               = { "PKG_DESCRIPTION", "PKDC" };
    public static final String[]      PKG_UNZIP_SIZE_TAG 	               = { "UNZIP_SIZE", "UZSZ" };
    public static final String[]      PKG_CHECKSUM_TAG 		               = { "CHECKSUM", "PKCS" };
    public static final String[]      PKG_RUNCOUNT_TAG 		               = { "PKG_RUNCOUNT", "PKRC" };
    public static final String[]      PKG_RUNTIME_TAG 			           = { "PKG_RUNTIME", "PKRT" };
    public static final String[]      PKG_DELETEABLE_TAG 		           = { "PKG_DELETEABLE", "PKDE" };
    public static final String[]      PKG_SRCDIR_TAG 			           = { "PKG_SRCDIR", "PKSR" };
    public static final String[]      PKG_IS_RATE                            = { "PKG_IS_RATE", "PKIR" };

    
    /**
     * Short codes in this terminal block mostly begin with TM; TERMINAL_BOARD_SOFT_VER's "TBSV" is
     * an exception, so a check on the TM prefix alone would not match every entry here.
     */
    public static final String[]      TERMINAL_NAME_TAG 	                   = { "TERMINAL_NAME", "TMNM" };
    public static final String[]      TERMINAL_CARRIER_TAG                   = { "TERMINAL_CARRIER", "TMCR" };
    public static final String[]      TERMINAL_MANUFAC_TAG 		           = { "TERMINAL_MANUFAC", "TMAT" };
    public static final String[]      TERMINAL_USIMNUM_TAG 	               = { "TERMINAL_USIMNUM", "TMUN" };
    public static final String[]      TERMINAL_LINE1MNUM_TAG 	               = { "TERMINAL_LINE1NUM", "TMLN" };
    public static final String[]      TERMINAL_IMEI_TAG 		               = { "TERMINAL_IMEI", "TMIM" };
    public static final String[]      TERMINAL_SERIAL_TAG 	               = { "TERMINAL_SERIAL", "TMSE" };
    public static final String[]      TERMINAL_SDK_CODE_TAG                  = { "TERMINAL_SDK_CODE", "TMSC" };
    public static final String[]      TERMINAL_SDK_CODE_REL        		   = { "TERMINAL_SDK_REL", "TMSR" };        
    public static final String[]      TERMINAL_BUILD_NUM 	                   = { "BUILD_NUMBER", "TMBN" };
    public static final String[]      TERMINAL_BOARD_SOFT_VER                = { "BOARD_SOFT_VER", "TBSV" };
    public static final String[]      TERMINAL_FIRMWARE_VER                  = { "FIRMWARE_VERSION", "TMFV" };
    public static final String[]      TERMINAL_LOCATION_TAG                  = { "TERMINAL_LOCATION", "TMLC" };
    public static final String[]      TERMINAL_LCD_INFO                      = { "TERMINAL_LCD_INFO", "TMLI" };
    /**
     * These display entries use bare words as long forms, such as "DENSITY" or "XDPI", so the long
     * form alone does not mark them as terminal tags; their short codes still carry the TM prefix.
     */
    public static final String[]      TERMINAL_LCD_DENSITY                   = { "DENSITY", "TMLD" };  
    public static final String[]      TERMINAL_LCD_DENSITYDPI                = { "DENSITYDPI", "TMLP" };     
    public static final String[]      TERMINAL_LCD_HEIGHTPIXELS              = { "HEIGHTPIXELS", "TMHP" };    
    public static final String[]      TERMINAL_LCD_SCALEDENSITY              = { "SCALEDENSITY", "TMSD" };    
    public static final String[]      TERMINAL_LCD_WIDTHPIXELS               = { "WIDTHPIXELS", "TMWP" };     
    public static final String[]      TERMINAL_LCD_XDPI                      = { "XDPI", "TMXD" };    
    public static final String[]      TERMINAL_LCD_YDPI                      = { "YDPI", "TMYD" };    
    /**
     * The field name and the long form differ here as well: TERMINAL_RANKING_TAG holds
     * "RANKING_DAYS".
     */
    public static final String[]      TERMINAL_RANKING_TAG 	               = { "RANKING_DAYS", "TMRA" };
    public static final String[]      PERMISSION_TAG                         = { "PERMISSION", "TMPS" };
    public static final String[]      SERVER_MSG_TAG                         = { "SERVER_MSG", "SMTG" };
    public static final String[]      OPTION_TAG                             = { "OPTION", "OPTG" };
    public static final String[]      CATEGORY_TAG                           = { "CATEGORY", "CATG" };
    public static final String[]      COUNT_TAG                              = { "COUNT", "CNTG" };                   // XML TAG
    public static final String[]      HIT_NUM_TAG                            = { "HIT_NUM", "HNTG" };                 // XML TAG 
    public static final String[]      WITH_NAME_TAG                          = { "WITH_NAME", "WNTG" };               // XML TAG 
    /**
     * Shares the long form "OTHER_INFO" with PKG_OTHER_INFO_TAG; only the short code, "OITG"
     * versus "PKOF", tells the two apart.
     */
    public static final String[]      OTHER_INFO_TAG                         = { "OTHER_INFO", "OITG" };
    public static final String[]      INFO_URL_TAG                 		   = { "GET_INFO_URL", "GIUL" };
    public static final String[]      SKIP_POS_TAG                           = { "SKIP_POSITION", "SKPS" };           
    public static final String[]      PKG_CATEGORYINFO_TAG    		   	   = { "CATEGORYINFO", "CTIN" };            // XML TAG 
    /**
     * Long form is the single word "START", and PKG_RANGE_START has no _TAG suffix even though it
     * is used the same way as the pairs around it.
     */
    public static final String[]      PKG_RANGE_START		                   = { "START", "PKST" };
    public static final String[]      PKG_DNURL_TAG                          = { "PKG_DN_URL", "PKDL" };
    public static final String[]      PKG_ICON_URL_TAG                       = { "PKG_ICON_URL", "PKIL" };
    public static final String[]      PKG_TOTAL_CNT_TAG 				   	   = { "TOTAL_COUNT", "PKTC" };
    /**
     * Same long form as OTHER_INFO_TAG above, so any map keyed by index 0 would hold one entry for
     * both, while a map keyed by index 1 keeps two.
     */
    public static final String[]      PKG_OTHER_INFO_TAG                     = { "OTHER_INFO", "PKOF" };
    public static final String[]      PKG_INFO_CMD_TAG                       = { "INFO_CMD", "PKIC" };
    public static final String[]      PKG_INFO_TAG                           = { "PKG_INFO", "PKIF" };
    public static final String[]      PKG_FILTER_TAG                         = { "PKG_FILTER", "PKFI" };
    public static final String[]      TERMINAL_MSG_TAG		               = { "TERMINAL_MSG", "TMSG" };
    public static final String[]      TERMINAL_MSG_SUCCESS                   = { "TERMINAL_SUCCESS", "TMOK" };
    public static final String[]      TERMINAL_MSG_FAIL			   	       = { "TERMINAL_FAIL", "TMFA" };
    public static final String[]      PKG_UPDATE_INFO_DATE                   = { "UPDATE_INFO_DATE", "PKUI" };
    public static final String[]      SERVER_MSG_TYPE_TAG                    = { "MSG_TYPE", "SMTY" };
    public static final String[]      SERVER_MSG_BTN_TEXT_TAG                = { "BUTTON_TEXT", "BTXT" };
    public static final String[]      SERVER_MSG_BTN_ACTION_TAG              = { "BUTTON_ACTION", "BACT" };
    public static final String[]      SERVER_MSG_EXPTIME_TAG                 = { "EXP_TIME", "EXTI" };
    public static final String[]      IMG_URL_TAG                            = { "IMG_URL", "IMUL" };
    public static final String[]      SERVER_MSG_ID_TAG                      = { "SERVER_MSG_INDEX", "SMID" };
    public static final String[]      SERVER_MSG_CON_TAG                     = { "MSG_CONTENTS", "SMCT" };
    public static final String[]      ENCRYPT_ZIP_TAG                        = { "ENCRYPT_ZIP", "ENZP" };
    public static final String[]      NEW_APP_CNT_TAG                        = { "NEW_APP_COUNT", "NACT" };           
    public static final String[]      SKY_STAION_VER_TAG                     = { "SKY_STATION_VER", "STVS" };
    public static final String[]      PKG_DATA_INIT_TAG                      = { "DATA_INIT", "DTIN" };    
    public static final String[]      TERMINAL_ENABLE                        = { "TERMINAL_ENABLE", "TMEN" };
    public static final String[]      TERMINAL_DISABLE                       = { "TERMINAL_DISABLE", "TMDI" };

    /**
     * The four MD5 sub-command tags appear in the same order as the int constants PKG_MD5_UP_CMD
     * through PKG_MD5_UPGRADE_REPORT_CMD, which run 1 to 4.
     */
    public static final String[]      PKG_MD5_SUBCMD_UPLOAD                  = { "UPLOAD", "MDUP" };
    public static final String[]      PKG_MD5_SUBCMD_VERIFY                  = { "VERIFY", "MDVF" };
    public static final String[]      PKG_MD5_SUBCMD_EXIST                   = { "EXIST", "MDEX" };
    public static final String[]      PKG_MD5_SUBCMD_UPGRADE_REPORT          = { "UPGRADE_REPORT", "MDRE" };

    /**
     * The long forms in this block repeat the field names exactly, as in UPDATE_LIMIT_SIZE[0]
     * equal to "UPDATE_LIMIT_SIZE".
     */
    public static final String[]    UPDATE_LIMIT_SIZE                          = { "UPDATE_LIMIT_SIZE", "ULSZ" };
    public static final String[]    UPDATE_POLLING_TIME                        = { "UPDATE_POLLING_TIME", "ULPT" };
    public static final String[]    UPDATE_VERIFY_SET                          = { "UPDATE_VERIFY_SET", "UDVR" };
    public static final String[]    PERSONALINFO_AGREE                         = { "PERSONALINFO_AGREE", "PSAG" };

    /**
     * These three pairs use three-letter short codes, so code that reads a short code must not
     * assume a fixed width of four.
     */
    public static final String[]    TERMINAL_FROM_TAG                          = { "FROM_VER", "FRV" };
    public static final String[]    TERMINAL_TO_TAG                            = { "TO_VER", "TOV" };
    public static final String[]    UPDATE_RESULT_TAG                          = { "UP_RES", "URS" };

    //sky_emergency
    public static final String[]    SKY_EMERGENCY_TAG                          = { "SKY_EMERGENCY", "SEM" };
    /**
     * TERMINAL_POWER_ON_TIME stores "POWERON_TIME" as its long form, without the underscore the
     * field name has between POWER and ON.
     */
    public static final String[]    TERMINAL_POWER_ON_TIME                     = { "POWERON_TIME", "PWON" };
    public static final String[]    AUTM_MAGIC_NUM_TAG                         = { "AUTH_MAGIC_NUM", "AUNM" };
    
    //Push Message Tag
    public static final String[]    PUSH_MSG_CMD_TAG                           = { "PUSH_MSG_CMD", "PMSC" };
    
    
    // CMD Tag List
    public static final String[]      GET_TERMINAL_PERMISSION                = { "GET_TERMINAL_PERMISSION", "GPS" };
    /**
     * Command tags keep the field name as the long form and a three- or four-letter short code,
     * for example GET_TOTAL_APK_COUNT[TAGINDEX_SHORT] giving "GCN".
     */
    public static final String[]      GET_TOTAL_APK_COUNT                    = { "GET_TOTAL_APK_COUNT", "GCN" };
    public static final String[]      GET_RANGE_APK_LIST                     = { "GET_RANGE_APK_LIST", "GRL" };
    public static final String[]      GET_RANGE_APK_LIST_WITH_OPTION         = { "GET_RANGE_APK_LIST_WITH_OPTION", "GRWL" };
    public static final String[]      GET_SERVER_MSG                         = { "GET_SERVER_MSG", "GSMG" };
    public static final String[]      GET_PKG_DOWN                           = { "GET_PKG_DOWN", "GPDN" };
    public static final String[]      GET_SERVER_PKG_SIZE                    = { "GET_SERVER_PKG_SIZE", "GPSZ" };
    public static final String[]      GET_PKG_ICON_DOWN                      = { "GET_PKG_ICON_DOWN", "GIDN" };
    public static final String[]      GET_PKG_DETAIL_INFO                    = { "GET_PKG_DETAIL_INFO", "GPDI" };
    public static final String[]      GET_PKG_UPDATE_CHECK                   = { "GET_PKG_UPDATE_CHECK", "GPUC" };    
    public static final String[]      GET_SEVER_OTHER_CMD                    = { "GET_SEVER_OTHER_CMD", "GSCM" };  
    public static final String[]      GET_CATEGORY_COUNT                     = { "GET_CATEGORY_COUNT", "GCNT" }; 
    public static final String[]      GET_CATEGORY_ITEM                      = { "GET_CATEGORY_ITEM", "GCIT" }; 
    public static final String[]      GET_CATEGORY_ITEM_COUNT                = { "GET_CATEGORY_ITEM_COUNT", "GCIC" }; 
    /**
     * RES_TO_SERVER_DN_COMPLETE is the exception in this command list: its long form is only
     * "DN_COMPLETE".
     */
    public static final String[]      RES_TO_SERVER_DN_COMPLETE              = { "DN_COMPLETE", "DNCM" };
    public static final String[]      COMPARE_WITH_LOCALLIST                 = { "COMPARE_WITH_LOCALLIST", "CWLL" };
    public static final String[]      GET_PKG_FILTER_STRING_LIST             = { "GET_PKG_FILTER_STRING_LIST", "GPFS" };
    public static final String[]      GET_MULTI_SERVER_MSG                   = { "GET_MULTI_SERVER_MSG", "GMSG" };
    public static final String[]      COMPARE_WITH_LOCALLIST_EX              = { "COMPARE_WITH_LOCALLIST_EX", "CWLE" };
    public static final String[]      GET_HIDDEN_MENU_PERMISSION             = { "GET_HIDDEN_MENU_PERMISSION", "GHMP"};
    public static final String[]      GET_TERMIANL_MD5_VALIDATION            = { "GET_TERMIANL_MD5_VALIDATION", "GTMV"};
    public static final String[]      GET_DEVICE_CONFIGURATION               = { "GET_DEVICE_CONFIGURATION", "GDCI" };

    public static final String[]      GET_PERSONAL_INFO_AGREEMENT            = { "GET_PERSONAL_INFO_AGREEMENT", "GPIF" };
    public static final String[]      GET_C2DM_MSG                           = { "GET_C2DM_MSG", "GC2D" };

    
    // DMS
    public static final String[]      GET_DMS_MSG                     = {    "GET_DMS_MSG", "GDMS" };
    public static final String[]      GET_DMS_IS_LINK                 = {    "GET_DMS_IS_LINK", "GDIL" }; 
    public static final String[]      GET_DMS_LINK_ID                 = {    "GET_DMS_LINK_ID", "GDLI" }; 
    public static final String[]      GET_DMS_LOGS                    = {    "GET_DMS_LOGS", "GDLS" }; 
    /**
     * From here to GET_DMS_LOG_BASE64 the short codes are lowercase words such as "info",
     * "log_type" and "base64", so a case-sensitive comparison such as String.equals will not match
     * an uppercase "INFO".
     */
    public static final String[]      GET_DMS_INFO		            = {    "GET_DMS_INFO", "info" };
    public static final String[]      GET_DMS_DATA_TYPE	            = {    "GET_DMS_DATA_TYPE", "log_type" };
    public static final String[]      GET_DMS_LOG_TYPE	            = {    "GET_DMS_LOG_TYPE", "type" };
    public static final String[]      GET_DMS_LOG_NAME	            = {    "GET_DMS_LOG_NAME", "name" };
    public static final String[]      GET_DMS_LOG_NUMBER	            = {    "GET_DMS_LOG_NUMBER", "number" };
    public static final String[]      GET_DMS_LOG_DATE	            = {    "GET_DMS_LOG_DATE", "date" };
    public static final String[]      GET_DMS_LOG_CONTENT	            = {    "GET_DMS_LOG_CONTENT", "content" };
    public static final String[]      GET_DMS_LOG_BASE64              = {    "GET_DMS_LOG_BASE64", "base64" };
    
    //AIR LOG
    public static final String[]      GET_SKY_AIRLOG                  = {    "GET_SKY_AIRLOG", "GSAL" };
    /**
     * The three AIRLOG tags are listed in the same order as the int codes AIRLOG_CMD_SUB_SENDLOG,
     * AIRLOG_CMD_SUB_POLLING and AIRLOG_CMD_SUB_REGIST below.
     */
    public static final String[]      AIRLOG_SEND                     = {    "AIRLOG_SEND", "AASL" }; 
    public static final String[]      AIRLOG_POLLING                  = {    "AIRLOG_POLLING", "AAPL" }; 
    public static final String[]      AIRLOG_REGIST                   = {    "AIRLOG_REGIST", "AART" }; 

    /**
     * These four DMS tags are listed in the same order as DMS_CMD_SUB_GET_STATE through
     * DMS_CMD_SUB_REPORT_WITH_DATA, numbered 0x00 to 0x03.
     */
    public static final String[]      DMS_GET_STATE                   = {    "DMS_GET_STATE", "DMGS" };
    public static final String[]      DMS_SET_STATE                   = {    "DMS_SET_STATE", "DMSS" };
    public static final String[]      DMS_REPORT                      = {    "DMS_REPORT", "DMRT" };
    /**
     * Its long form matches DMS_REPORT's "DMS_REPORT"; the five-letter short code "DMRTD" is what
     * distinguishes the two.
     */
    public static final String[]      DMS_REPORT_WITH_DATA            = {    "DMS_REPORT", "DMRTD" };
    
    /**
     * Plain String constants, not pairs, so they are used as-is; applying [PROTOCOL_TAG_INDEX] to
     * them would not compile.
     */
    public static final String 		  FILE_ELEMENT_TAG					= "file";
    public static final String 		  NAME_TAG			 				= "NAME";
    public static final String 		  DATE_TAG		 					= "DATE";


	/**
	 * Both fields hold 1 and index the same position, so PKG_NAME_TAG[PROTOCOL_TAG_INDEX] and
	 * PKG_NAME_TAG[TAGINDEX_SHORT] both give "PKNM". Changing one without the other would make
	 * callers of the two names read different halves of each pair.
	 */
	public static final int 		  PROTOCOL_TAG_INDEX 			= 1; // index of the short form in each tag pair
	public static final int 		  TAGINDEX_SHORT 				= 1; // index of the short form in each tag pair
	
	/**
	 * The three AIRLOG sub-command codes are consecutive: 0x309, 0x30A and 0x30B, each one greater
	 * than the last.
	 */
	public static final int AIRLOG_CMD_SUB_SENDLOG    = 0x309;
	public static final int AIRLOG_CMD_SUB_POLLING    = 0x30A;
	public static final int AIRLOG_CMD_SUB_REGIST    = 0x30B;

    
    //ROOT RSA TAG
    public static final String             GET_ROOT_RSA_DOC                = "SRSK";
    /**
     * Like GET_ROOT_RSA_DOC just above, this is a single String rather than a pair, so it carries
     * no long form.
     */
    public static final String             GET_RSA_KEY                     = "RSK";
    
    //DMS 
    public static final String[]           DMS_PWD                    = {    "DMS_PWD", "DMPW" }; 
    public static final String[]           DMS_STATE                  = {    "DMS_STATE", "DMST" }; 
    /**
     * The short code "RTMLN" has five letters, and its long form "DMS_RETURN_PHONE" differs from
     * the field name DMS_RTPHONE.
     */
    public static final String[]           DMS_RTPHONE                = {    "DMS_RETURN_PHONE", "RTMLN" }; 
    
    //DMS CMD 
    public static final String[]           DMS_CMD_GROUP              = {    "DMS_CMD_GROUP", "DMGP" }; 
    /**
     * Short codes in this group mix four-letter codes with whole words: DMS_CMD_COMMAND uses
     * "COMMAND" and DMS_CMD_STATE uses "STATE" at index 1.
     */
    public static final String[]           DMS_CMD_CMDINDEX           = {    "DMS_CMD_CMDINDEX", "DMIX" }; 
    public static final String[]           DMS_CMD_DELMASK            = {    "DMS_CMD_DELMASK", "MASK" }; 
    public static final String[]           DMS_CMD_HOLDSTR            = {    "DMS_CMD_HOLDSTR", "HDST" }; 
    public static final String[]           DMS_CMD_COMMAND            = {    "DMS_CMD_COMMAND", "COMMAND" }; 
    public static final String[]           DMS_CMD_STATE              = {    "DMS_CMD_STATE", "STATE" }; 

    //DMS RESPONSE
    public static final String[]           DMS_RESPONSE_TAG           = { "SKY_STATION", "sky-station" };              
    /**
     * Like the response tag before it, each pair here uses a lowercase form of its long name as
     * the short code, for example "hold_str" for "HOLD_STR", with "result_email" the longest at
     * twelve characters.
     */
    public static final String[] 		   DMS_CMD_HOLD_STR			  = { "HOLD_STR", "hold_str" };
    public static final String[] 		   DMS_CMD_RESULT			  = { "RESULT", "result" };
    public static final String[] 		   DMS_CMD_REPORT	 		  = { "REPORT", "report" };
    public static final String[] 		   DMS_CMD_RESULT_EMAIL		  = { "RESULT_EMAIL", "result_email" };
    
    /**
     * The two account-check pairs use three- and four-letter codes, "VAC" and "VACR", so a prefix
     * match on "VAC" would also hit the result tag.
     */
    public static final String[] 		   DMS_VEGA_ACCOUNT_CHECK	 		  = { "VEGA_ACCOUNT_CHECK", "VAC" };
    public static final String[] 		   DMS_VEGA_ACCOUNT_CHECK_RESULT     	         = { "VEGA_ACCOUNT_CHECK_RESULT", "VACR" };
    public static final String[]           DMS_VEGA_ID                = {    "DMS_VEGA_ID", "VGID" }; 
    public static final String[]           DMS_VEGA_PASSWORD          = {    "DMS_VEGA_PASSWORD", "VGPW" }; 

    /**
     * REQUEST_API_TAG follows the lowercase style of the response group, holding "request_api" as
     * its short code.
     */
    public static final String[] 		   REQUEST_API_TAG	 		  = { "REQUEST_API", "request_api" };
    public static final String[] 		   GET_CERTUS_INFO_AGREEMENT	 		  = { "GET_CERTUS_INFO_AGREEMENT", "GCIA" };
    public static final String[] 		   CERTUSINFO_AGREE             	 			      = { "CERTUSINFO_AGREE", "CTAG" };
    /**
     * Shares the long form "CERTUSINFO_AGREE" with CERTUSINFO_AGREE; only the short codes "CTAG"
     * and "CTUI" separate them.
     */
    public static final String[] 		   CERTUSINFO_AGREE_USERID             	 			      = { "CERTUSINFO_AGREE", "CTUI" };
    public static final String[]    	   GET_CERTUS_AGREEMENT_STATE                           = { "GET_CERTUS_AGREEMENT_STATE", "GCAS" };
    public static final String[]    	   CERTUSINFO_AGREE_STATE                           = { "CERTUSINFO_AGREE_STATE", "CTAS" };
    public static final String[]    	   CERTUS_USER_AGREE                                    = { "CERTUS_USER_AGREE", "CTUA" };
    public static final String[]    	   CERTUS_USER_DISAGREE_                                = { "CERTUS_USER_DISAGREE_", "CTUD" };    
    public static final String[]    	   CERTUS_USER_AGREE_NOTFOUND                           = { "CERTUS_USER_AGREE_NOTFOUND", "CANF" };

    /**
     * The forwarding tags mix four- and five-letter short codes, such as "DFRN" and "DFRNI", where
     * the shorter code is a prefix of the longer one.
     */
    public static final String[]			DMS_FOWARD_SEND_TPYE                        = {"DMS_FOWARD_SEND_TPYE","DFST" };
    public static final String[]			DMS_FOWARD_REQ_NUMBER_INFO                  = {"DMS_FOWARD_REQ_NUMBER_INFO","DFRNI" };
    public static final String[]			DMS_FOWARD_REQ_NUMBER                       = {"DMS_FOWARD_REQ_NUMBER","DFRN" };
    public static final String[]			DMS_FOWARD_RCV_NUMBER_INFO                  = {"DMS_FOWARD_RCV_NUMBER_INFO","DFCNI" };
    public static final String[]			DMS_FOWARD_RCV_NUMBER                       = {"DMS_FOWARD_RCV_NUMBER","DFCN" };
    public static final String[]			DMS_FOWARD_SMS_BODY                         = {"DMS_FOWARD_SMS_BODY","DFSB" };
    public static final String[]			DMS_FOWARD_EMAIL_NEW                        = {"DMS_FOWARD_EMAIL_NEW","DFEN" };

    /**
     * GET_FIRMWARE_LIST follows the command-tag pattern, pairing the field name with the
     * four-letter code "GFWL".
     */
    public static final String[] 		   GET_FIRMWARE_LIST	 	        	 = { "GET_FIRMWARE_LIST", "GFWL" };
    
    
    /**
     * The MD5 command numbers start at 1, not 0, and run in steps of one up to 4.
     */
    public static final int			   PKG_MD5_UP_CMD 					= 1;
    public static final int			   PKG_MD5_VRIFY_CMD 				= 2;
    public static final int			   PKG_MD5_EXIST_CMD 				= 3;
    public static final int			   PKG_MD5_UPGRADE_REPORT_CMD 		= 4;
    
	/**
	 * DMS sub-command codes start at 0x00 and rise by one to 0x03, in the same order as the
	 * DMS_GET_STATE to DMS_REPORT_WITH_DATA tags.
	 */
	public static final int DMS_CMD_SUB_GET_STATE    = 0x00;
    public static final int DMS_CMD_SUB_SET_STATE    = 0x01;
    public static final int DMS_CMD_SUB_REPORT    	 = 0x02;
    public static final int DMS_CMD_SUB_REPORT_WITH_DATA    	 = 0x03;

    
}
