/*
 * Keeps app package records in a content provider table and gives static helpers to insert, read,
 * update and delete them through the ContentResolver, along with the integer state codes stored in
 * the _state column. Every call builds its target with makeUri: type 1 is the whole table at
 * DBProvider.CONTENT_URI and type 2 appends a row id. Reads turn the current cursor row into a
 * DBInfo through getDbInfoFromCursor. Each single-field updateItem overload reads the full row
 * with queryItem, copies every column into ContentValues, replaces only the permitted key and
 * writes the whole row back. The package lookups build a selection from package name and optional
 * version code and act only when exactly one row matches.
 */
package com.almero.app.apkmanager.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Holds no instance state; every member is static, so the class is used without constructing it.
 */
public class DBControl {

	/**
	 * Zero sits below every other state code, so the range checks below never treat it as an
	 * update or delete state.
	 */
	public static final int STAT_DL_NONE				= 0;
	
	/**
	 * App run states occupy 10 to 12, below all the download and install ranges.
	 */
	public static final int	STATE_APP_RUN				= 10;
	public static final int	STATE_APP_STOP				= 11;
	public static final int	STATE_APP_VERSIONUP			= 12;
	
	/**
	 * Download states run from 100 to 103, then jump to 110 for completion, leaving 104 to 109
	 * unused by these constants.
	 */
	public static final int STATE_DL_REQUEST			= 100;
	public static final int STATE_DL_PROGRESS			= 101;
	public static final int STATE_DL_ERROR				= 102;
	public static final int STATE_DL_STOP				= 103;
	public static final int STATE_DL_COMPLETE			= 110;

	/**
	 * Update download and update apply states both fall inside the 200 to 210 span that isUpdate
	 * tests.
	 */
	public static final int STATE_UPDATE_DL_REQUEST		= 200;
	public static final int STATE_UPDATE_DL_PROGRESS	= 201;
	public static final int STATE_UPDATE_DL_ERROR		= 202;
	public static final int STATE_UPDATE_DL_STOP		= 203;
	public static final int STATE_UPDATE_DL_COMPLETE	= 204;
	public static final int STATE_UPDATE_REQUEST		= 205;
	public static final int STATE_UPDATE_PROGRESS		= 206;
	public static final int STATE_UPDATE_ERROR			= 207;
	public static final int STATE_UPDATE_STOP			= 208;
	public static final int STATE_UPDATE_COMPLETE       = 210;
	
	/**
	 * The next-boot codes 211 to 214 lie above STATE_UPDATE_COMPLETE, so isUpdate returns false
	 * for them.
	 */
	public static final int STATE_UPDATE_NEXTBOOT_REQUEST       = 211;
	public static final int STATE_UPDATE_NEXTBOOT_UNZIP_PROCESS = 212;
	public static final int STATE_UPDATE_NEXTBOOT_UNZIP_COMPLETE= 213;
	public static final int STATE_UPDATE_NEXTBOOT_CANCEL        = 214;
	
	/**
	 * Install states use 300 to 303 and 310 for completion.
	 */
	public static final int STATE_INSTALL_REQUEST		= 300;
	public static final int STATE_INSTALL_PROGRESS		= 301;
	public static final int STATE_INSTALL_ERROR			= 302;
	public static final int STATE_INSTALL_STOP			= 303;
	public static final int STATE_INSTALL_COMPLETE		= 310;
	
	/**
	 * Any stored state of 400 or more blocks the single-field updateItem overloads, so once a row
	 * reaches a delete state only the full-row updateItem or a delete can still change it.
	 */
	public static final int STATE_DELETE_REQUEST		= 400;
	public static final int STATE_DELETE_PROGRESS		= 401;
	public static final int STATE_DELETE_COMPLETE		= 402;
	public static final int STATE_DELETE_ERROR			= 403;
	
	/**
	 * Both bounds are inclusive: 200 and 210 give true, 206 gives true, 212 (next-boot request)
	 * and 110 give false.
	 */
	public static boolean isUpdate(int state) {
		return (STATE_UPDATE_DL_REQUEST <= state) && (state <= STATE_UPDATE_COMPLETE);
	}

	/**
	 * Inclusive range 400 to 403: 402 gives true, 404 or 399 gives false.
	 */
	public static boolean isDelete(int state) {
		return (STATE_DELETE_REQUEST <= state) && (state <= STATE_DELETE_ERROR);
	}
	
	/**
	 * Projects only _id since only the row count is needed; a null cursor from the provider yields
	 * 0 instead of an error.
	 */
	static public int getTotalCount(Context context){
		
		int nCount = 0;
		Uri queryUri = makeUri(1, 0);
		if(queryUri == null){
			return nCount;
		}
		
		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(queryUri, new String[]{"_id"}, null, null, null);
		if(c != null){

			nCount = c.getCount();
			c.close();
		}
		return nCount;

	}
	
	/**
	 * Counts rows whose _is_shortcut matches fIsLocal, comparing against the literal '1' or '0'; a
	 * null cursor yields 0.
	 */
	static public int getCount(Context context, boolean fIsLocal){

		int nCount = 0;
		Uri queryUri = makeUri(1, 0);
		if(queryUri == null){
			return nCount;
		}
		
		ContentResolver cr = context.getContentResolver();
		
		String queryStr = (fIsLocal) ? "_is_shortcut = '1'" : "_is_shortcut = '0'"; 
		Cursor c = cr.query(queryUri, null, queryStr , null, null);
		
		if(c != null){

			nCount = c.getCount();
			c.close();
		}
		return nCount;
	}
	//---------------------------------------------------------------------------------------
	// @ Function	: insertItem
	// @ Descript	: DB 에 항목을 추가한다. 성공하면 true 를 리턴한다.
	//---------------------------------------------------------------------------------------
	static public boolean insertItem(Context context, DBInfo mInfo){
		
		// Success is judged only by the provider returning a non-null row URI.
		boolean bRet = false;
		
		ContentValues insertValues = new ContentValues();
		insertValues.put("_appname", mInfo.appName);
		insertValues.put("_packagename", mInfo.packageName);
		insertValues.put("_versioncode", mInfo.versionCode);
		insertValues.put("_versionname", mInfo.versionName);
		insertValues.put("_pkgsize", mInfo.pkgSize);
		insertValues.put("_server_pkg_id", mInfo.pkgid);
		insertValues.put("_pkgcreatedate", mInfo.pkgCreateDate);
		insertValues.put("_process_id", mInfo.pid);
		insertValues.put("_is_shortcut", mInfo.isshortcut);
		insertValues.put("_savepath", mInfo.savepath);
		insertValues.put("_state", mInfo.state);
		insertValues.put("_currentbyte", mInfo.currentbyte);
		insertValues.put("_network", mInfo.network);
		insertValues.put("_unzip_size", mInfo.unzip_size);
		insertValues.put("_md5_check", mInfo.md5);
		insertValues.put("_pkgdescription", mInfo.pkgDescription);
		insertValues.put("_datainit", mInfo.dataInit);

		ContentResolver cr = context.getContentResolver();
		
		Uri insertedUri = cr.insert(DBProvider.CONTENT_URI, insertValues);
		if(insertedUri != null){
			bRet = true;
		}
		
		// Only a successful insert pauses the calling thread for 100 ms; an interrupt ends the
		// pause early and is ignored.
		if(bRet) {
			try { Thread.sleep(100); } catch (InterruptedException e) { }
		}
		return bRet;
	}
	
	//---------------------------------------------------------------------------------------
	// @ Function	: deleteAllItem
	//---------------------------------------------------------------------------------------
	static public boolean deleteAllItem(Context context){
		
		boolean bRet = false;
		
		// Returns true only when at least one row was removed, so deleting from an empty table
		// reports false.
		Uri deleteUri = makeUri(1, 0);
		if(deleteUri == null){
			return bRet;
		}
		
		ContentResolver cr = context.getContentResolver();
		
		if(cr.delete(deleteUri, null, null) > 0){
			bRet = true;
		}
		
		return bRet;
	}
	
	//--------------------------------------------------------------------------------------
	// @ Function	: deleteItem
	// @ Descript	: 식별자 DBInfo.id 를 사용한다.
	//--------------------------------------------------------------------------------------
	static public boolean deleteItem(Context context, int nId){
		
		boolean bRet = false;
		
		// Deletes the single row addressed by its id; false when no row has that id.
		Uri deleteUri = makeUri(2, nId);
		if(deleteUri == null){
			return bRet;
		}
		
		ContentResolver cr = context.getContentResolver();
		
		if(cr.delete(deleteUri, null, null) > 0){
			bRet = true;
		}
		
		return bRet;
	}
	
	//-------------------------------------------------------------------------------------
	// @ Function	: updateItem
	// @ Descript	: 식별자 DBInfo.id를 사용한다.
	//-------------------------------------------------------------------------------------
	static public boolean updateItem(Context context, DBInfo mInfo){
		
		boolean bRet = false;
		
		// Writes every column from mInfo onto the row chosen by mInfo.id, and unlike the
		// single-key overloads it does not refuse rows in a delete state.
		Uri updateUri = makeUri(2, mInfo.id);
		if(updateUri == null){
			return bRet;
		}
		
		ContentValues updateValues = new ContentValues();
		updateValues.put("_appname", mInfo.appName);
		updateValues.put("_packagename", mInfo.packageName);
		updateValues.put("_versioncode", mInfo.versionCode);
		updateValues.put("_versionname", mInfo.versionName);
		updateValues.put("_pkgsize", mInfo.pkgSize);
		updateValues.put("_server_pkg_id", mInfo.pkgid);
		updateValues.put("_pkgcreatedate", mInfo.pkgCreateDate);
		updateValues.put("_process_id", mInfo.pid);
		updateValues.put("_is_shortcut", mInfo.isshortcut);
		updateValues.put("_savepath", mInfo.savepath);
		updateValues.put("_state", mInfo.state);
		updateValues.put("_currentbyte", mInfo.currentbyte);
		updateValues.put("_network", mInfo.network);
		updateValues.put("_unzip_size", mInfo.unzip_size);
		updateValues.put("_md5_check", mInfo.md5);
		updateValues.put("_pkgdescription", mInfo.pkgDescription);
		updateValues.put("_datainit", mInfo.dataInit);
		
		ContentResolver cr = context.getContentResolver();
		
		// The update count is 0 when no row has that id, which makes the result false.
		if(cr.update(updateUri, updateValues, null, null) > 0){
			bRet = true;
		}
		
		return bRet;
	}
	//-------------------------------------------------------------------------------------
	// @ Function	: updateItem
	// @ Descript	: 아래 키 외에는 변경하지 않는다.
	//-------------------------------------------------------------------------------------
	static public boolean updateItem(Context context, int nId, String szKey, String szValue){
		
		// Read-modify-write: the stored row is read first so that the write can carry every
		// unchanged column along with the one new value.
		boolean bRet = false;
		
		Uri updateUri = makeUri(2, nId);
		if(updateUri == null){
			return bRet;
		}
		
		// The freshly built DBInfo is replaced at once by the queried row; a missing row returns
		// false before any write.
		DBInfo mInfo = new DBInfo();
		mInfo = DBControl.queryItem(context, nId);
		if(mInfo == null){
			return bRet;
		}
		
		// Rows whose state is 400 or above are left untouched and false is returned.
		if(mInfo.state >= STATE_DELETE_REQUEST){
			return false;
		}
		
		// Every column is copied so the row update keeps the stored values of all fields except
		// szKey.
		ContentValues updateValues = new ContentValues();
		updateValues.put("_appname", mInfo.appName);
		updateValues.put("_packagename", mInfo.packageName);
		updateValues.put("_versioncode", mInfo.versionCode);
		updateValues.put("_versionname", mInfo.versionName);
		updateValues.put("_pkgsize", mInfo.pkgSize);
		updateValues.put("_server_pkg_id", mInfo.pkgid);
		updateValues.put("_pkgcreatedate", mInfo.pkgCreateDate);
		updateValues.put("_process_id", mInfo.pid);
		updateValues.put("_is_shortcut", mInfo.isshortcut);
		updateValues.put("_savepath", mInfo.savepath);
		updateValues.put("_state", mInfo.state);
		updateValues.put("_currentbyte", mInfo.currentbyte);
		updateValues.put("_network", mInfo.network);
		updateValues.put("_unzip_size", mInfo.unzip_size);
		updateValues.put("_md5_check", mInfo.md5);
		updateValues.put("_pkgdescription", mInfo.pkgDescription);
		updateValues.put("_datainit", mInfo.dataInit);
		
		// Only these eight keys are accepted, matched exactly and case-sensitively; any other key,
		// such as _state, returns false before the provider is called.
		if(szKey.equals("_appname") == true
				|| szKey.equals("_packagename") == true
				|| szKey.equals("_versioncode") == true
				|| szKey.equals("_versionname") == true
				|| szKey.equals("_pkgsize") == true
				|| szKey.equals("_server_pkg_id") == true
				|| szKey.equals("_pkgcreatedate") == true
				|| szKey.equals("_savepath") == true){
			// Putting the same key again replaces the copied value, so only szKey changes in the
			// written row.
			updateValues.put(szKey, szValue);			
		}
		else{
			return false;
		}

		ContentResolver cr = context.getContentResolver();
		
		if(cr.update(updateUri, updateValues, null, null) > 0){
			bRet = true;
		}
		
		return bRet;
	}
	
	/**
	 * Unlike the String overload, this one checks the key before building the URI or reading the
	 * row, so a wrong key costs no query.
	 */
	static public boolean updateItem(Context context, int nId, String szKey, boolean fValue){
		
		boolean bRet = false;
		

		// The empty branch lets _is_shortcut continue; every other key returns false.
		if(szKey.equals("_is_shortcut") == true ){
		}else{
			return false;
		}
		
		Uri updateUri = makeUri(2, nId);
		if(updateUri == null){
			return bRet;
		}
		
		DBInfo mInfo = new DBInfo();
		mInfo = DBControl.queryItem(context, nId);
		if(mInfo == null){
			return bRet;
		}
		
		// Same delete-state guard as the other single-key overloads.
		if(mInfo.state >= STATE_DELETE_REQUEST){
			return false;
		}
		
		ContentValues updateValues = new ContentValues();
		updateValues.put("_appname", mInfo.appName);
		updateValues.put("_packagename", mInfo.packageName);
		updateValues.put("_versioncode", mInfo.versionCode);
		updateValues.put("_versionname", mInfo.versionName);
		updateValues.put("_pkgsize", mInfo.pkgSize);
		updateValues.put("_server_pkg_id", mInfo.pkgid);
		updateValues.put("_pkgcreatedate", mInfo.pkgCreateDate);
		updateValues.put("_process_id", mInfo.pid);
		// fValue is written directly in place of the stored flag, so no separate key check follows
		// the copy.
		updateValues.put("_is_shortcut", fValue);
		updateValues.put("_savepath", mInfo.savepath);
		updateValues.put("_state", mInfo.state);
		updateValues.put("_currentbyte", mInfo.currentbyte);
		updateValues.put("_network", mInfo.network);
		updateValues.put("_unzip_size", mInfo.unzip_size);
		updateValues.put("_md5_check", mInfo.md5);
		updateValues.put("_pkgdescription", mInfo.pkgDescription);
		updateValues.put("_datainit", mInfo.dataInit);
		

		ContentResolver cr = context.getContentResolver();
		
		if(cr.update(updateUri, updateValues, null, null) > 0){
			bRet = true;
		}
		
		return bRet;
	}	
	//-------------------------------------------------------------------------------------
	// @ Function	: updateItem
	// @ Descript	: 아래 키 외에는 변경하지 않는다.
	//-------------------------------------------------------------------------------------
	static public synchronized boolean updateItem(Context context, int nId, String szKey, int nValue){
		// Static synchronized locks on the DBControl class, so this overload and the long overload
		// run one at a time against each other, while the other methods do not take that lock.
		boolean bRet = false;
		
		Uri updateUri = makeUri(2, nId);
		if(updateUri == null){
			return bRet;
		}
		
		DBInfo mInfo = new DBInfo();
		mInfo = DBControl.queryItem(context, nId);
		
		if(mInfo == null){
			return bRet;
		}

		// A row in any delete state (400 or more) is not changed.
		if(mInfo.state >= STATE_DELETE_REQUEST){
			return bRet;
		}
		
		ContentValues updateValues = new ContentValues();
		updateValues.put("_appname", mInfo.appName);
		updateValues.put("_packagename", mInfo.packageName);
		updateValues.put("_versioncode", mInfo.versionCode);
		updateValues.put("_versionname", mInfo.versionName);
		updateValues.put("_pkgsize", mInfo.pkgSize);
		updateValues.put("_server_pkg_id", mInfo.pkgid);
		updateValues.put("_pkgcreatedate", mInfo.pkgCreateDate);
		updateValues.put("_process_id", mInfo.pid);
		updateValues.put("_is_shortcut", mInfo.isshortcut);
		updateValues.put("_savepath", mInfo.savepath);
		updateValues.put("_state", mInfo.state);
		updateValues.put("_currentbyte", mInfo.currentbyte);
		updateValues.put("_network", mInfo.network);
		updateValues.put("_unzip_size", mInfo.unzip_size);
		updateValues.put("_md5_check", mInfo.md5);
		updateValues.put("_pkgdescription", mInfo.pkgDescription);
		updateValues.put("_datainit", mInfo.dataInit);
		
		// Only _process_id, _state and _network may be set through this overload.
		if(szKey.equals("_process_id") == true
				|| szKey.equals("_state") == true
				|| szKey.equals("_network") == true){
			//If 'PROGRESS'
			if(szKey.equals("_state") == true 
					&& nValue == STATE_UPDATE_DL_PROGRESS 
					&& mInfo.state != STATE_UPDATE_DL_REQUEST)
			{
				// Setting _state to 201 is refused unless the stored state is 200: stored 200 with
				// new 201 goes ahead, stored 201 with new 201 returns false, and setting 202 is
				// not affected by this check.
				return bRet;
			}
			// Replaces the copied value for the chosen key with nValue.
			updateValues.put(szKey, nValue);
		}
		else{
			return bRet;
		}
	
		ContentResolver cr = context.getContentResolver();
		
		if(cr.update(updateUri, updateValues, null, null) > 0){
			bRet = true;
		}
		
		// Any _state write pauses 100 ms, whether or not the provider updated a row; other keys
		// return at once.
		if(szKey.equals("_state") == true) {
			try { Thread.sleep(100); } catch (InterruptedException e) { }
		}

		return bRet;
	}
	
	//-------------------------------------------------------------------------------------
	// @ Function	: updateItem
	// @ Descript	: 아래 키 외에는 변경하지 않는다.
	//-------------------------------------------------------------------------------------
	static public synchronized boolean updateItem(Context context, int nId, String szKey, long nValue){
		
		// Long overload for byte counts; it follows the same read, delete-state guard and copy
		// steps as the int overload.
		boolean bRet = false;
		
		Uri updateUri = makeUri(2, nId);
		if(updateUri == null){
			return bRet;
		}

		DBInfo mInfo = new DBInfo();
		mInfo = DBControl.queryItem(context, nId);
		if(mInfo == null){
			return bRet;
		}

		if(mInfo.state >= STATE_DELETE_REQUEST){
			return bRet;
		}
		
		ContentValues updateValues = new ContentValues();
		updateValues.put("_appname", mInfo.appName);
		updateValues.put("_packagename", mInfo.packageName);
		updateValues.put("_versioncode", mInfo.versionCode);
		updateValues.put("_versionname", mInfo.versionName);
		updateValues.put("_pkgsize", mInfo.pkgSize);
		updateValues.put("_server_pkg_id", mInfo.pkgid);
		updateValues.put("_pkgcreatedate", mInfo.pkgCreateDate);
		updateValues.put("_process_id", mInfo.pid);
		updateValues.put("_is_shortcut", mInfo.isshortcut);
		updateValues.put("_savepath", mInfo.savepath);
		updateValues.put("_state", mInfo.state);
		updateValues.put("_currentbyte", mInfo.currentbyte);
		updateValues.put("_network", mInfo.network);
		updateValues.put("_unzip_size", mInfo.unzip_size);
		updateValues.put("_md5_check", mInfo.md5);
		updateValues.put("_pkgdescription", mInfo.pkgDescription);
		updateValues.put("_datainit", mInfo.dataInit);
		
		
		// Only _pkgsize and _currentbyte are accepted; all other keys return false without
		// writing.
		if(szKey.equals("_pkgsize") == true
				|| szKey.equals("_currentbyte") == true){
			updateValues.put(szKey, nValue);
		}
		else{
			return bRet;
		}
		
		ContentResolver cr = context.getContentResolver();
		
		if(cr.update(updateUri, updateValues, null, null) > 0){
			bRet = true;
		}
		
		return bRet;
	}	
	//-------------------------------------------------------------------------------------
	// @ Function	: queryItem
	// @ Descript	: 식별자 DBInfo.id 를 사용한다.
	//-------------------------------------------------------------------------------------
	static public DBInfo queryItem(Context context, int nId){
		
		// Returns null when the URI, the cursor or the row is missing, so callers must check for
		// null.
		DBInfo retInfo = null;
		
		Uri queryUri = makeUri(2, nId);
		if(queryUri == null){
			return retInfo;
		}

		ContentResolver cr = context.getContentResolver();
		
		// The id is given twice, in the URI and in the selection, so only that single row can
		// match.
		Cursor c = cr.query(queryUri, null, "_id = " + nId, null, null);
		if(c != null){
			// The result of moveToFirst is not used; the count check below catches an empty cursor
			// before any column is read.
			c.moveToFirst();
			if(c.getCount() < 1){
				c.close();
				return retInfo;
			}
			// The cursor is positioned on the first row here, which getDbInfoFromCursor reads.
			retInfo = getDbInfoFromCursor(c);
			c.close();
		}
		
		return retInfo;
	}
	
	//-------------------------------------------------------------------------------------
	// @ Function	: queryItem
	// @ Descript	: fIsLocal 에 맞는 항목 중 nOrder 번째 항목을 찾는다.
	//-------------------------------------------------------------------------------------
	static public DBInfo queryItem(Context context, boolean fIsLocal, int nOrder){
		
		// nOrder is a one-based position among the rows whose _is_shortcut equals fIsLocal,
		// scanned in the provider's default order.
		DBInfo retInfo = null;
		int nColumnPos;
		int count = 0;
		
		Uri queryUri = makeUri(1, 0);
		if(queryUri == null){
			return retInfo;
		}
		
		ContentResolver cr = context.getContentResolver();
		
		Cursor c = cr.query(queryUri, null, null, null, null);
		if(c != null){
			// An empty table returns null at once.
			if(!c.moveToFirst()){
				c.close();
				return retInfo;
			}
			nColumnPos = c.getColumnIndex("_is_shortcut");
			// Example: flags 0,1,1 with fIsLocal true and nOrder 2: row one leaves count 0, row
			// two makes it 1, row three makes it 2 and the loop stops on row three.
			if (fIsLocal == (c.getInt(nColumnPos) != 0))
				count++;
			while(count != nOrder) {
				if (true == c.moveToNext()) {
					nColumnPos = c.getColumnIndex("_is_shortcut");
					if(fIsLocal == (c.getInt(nColumnPos) != 0))
						count++;
				} else {
					// Reaching the last row before count equals nOrder returns null.
					c.close();
					return retInfo;
				}
			}

			// The cursor rests on the matched row, so that row becomes the result.
			retInfo = DBControl.getDbInfoFromCursor(c);
			c.close();
		}

		return retInfo;
	}

	/**
	 * szSelection goes to the provider unchanged as the WHERE text, and null selects every row;
	 * the returned cursor is still open and the caller must close it.
	 */
	static public Cursor queryItemCursor(Context context, String szSelection){
		
		Cursor c = null;
		Uri queryUri = makeUri(1, 0);
		if(queryUri == null){
			return c;
		}
		
		
		ContentResolver cr = context.getContentResolver();
		
		c = cr.query(queryUri, null, szSelection, null, null);
		if(c != null){

			// The cursor is moved to the first row so callers can read it at once, as GetPkgDBInfo
			// does.
			c.moveToFirst();
		}
		
		return c;
	}
	
	/**
	 * Same as the two-argument form but passes sOrder as the sort order; null keeps the provider's
	 * default.
	 */
	static public Cursor queryItemCursor(Context context, String szSelection, String sOrder){
		
		Cursor c = null;
		Uri queryUri = makeUri(1, 0);
		if(queryUri == null){
			return c;
		}
		
		
		ContentResolver cr = context.getContentResolver();
		
		c = cr.query(queryUri, null, szSelection, null, sOrder);
		if(c != null){

			c.moveToFirst();
		}
		
		return c;
	}
	//-------------------------------------------------------------------------------------
	// @ Function	: makeUri
	// @ Descript	: type 1 은 전체 항목, type 2 는 nId 단일 항목의 Uri
	//-------------------------------------------------------------------------------------
	static public Uri makeUri(int type, int nId){
		
		// Any type other than 1 or 2 leaves the result null, which is why the callers check for
		// null.
		Uri retUri = null;
		
		switch(type){
		case 1:
			retUri = DBProvider.CONTENT_URI;
			break;
		case 2:
			// Example: type 2 with nId 5 gives CONTENT_URI with /5 appended, addressing one row.
			retUri = ContentUris.withAppendedId(DBProvider.CONTENT_URI, nId);
			break;
		}
		
		return retUri;
	}
	
	//----------------------------------------------------------------------------------
	// @ Function	: getDbInfoFromCursor
	// @ Descript	: make a DBInfo from a cursor
	//----------------------------------------------------------------------------------
	static public DBInfo getDbInfoFromCursor(Cursor mCursor){
		
		// Reads the row the cursor is on without moving or closing it, so the caller must position
		// the cursor first; a column absent from the cursor makes getColumnIndex return -1.
		DBInfo retInfo = new DBInfo();		
		int nColumnPos;
		
		nColumnPos = mCursor.getColumnIndex("_id");
		retInfo.id = mCursor.getInt(nColumnPos);
		nColumnPos = mCursor.getColumnIndex("_appname");
		retInfo.appName = mCursor.getString(nColumnPos);
		nColumnPos = mCursor.getColumnIndex("_packagename");
		retInfo.packageName = mCursor.getString(nColumnPos);
		nColumnPos = mCursor.getColumnIndex("_versioncode");
		retInfo.versionCode = mCursor.getString(nColumnPos);
		nColumnPos = mCursor.getColumnIndex("_versionname");
		retInfo.versionName = mCursor.getString(nColumnPos);
		nColumnPos = mCursor.getColumnIndex("_pkgsize");
		retInfo.pkgSize = mCursor.getLong(nColumnPos);
		nColumnPos = mCursor.getColumnIndex("_server_pkg_id");
		retInfo.pkgid = mCursor.getString(nColumnPos);
		nColumnPos = mCursor.getColumnIndex("_pkgcreatedate");
		retInfo.pkgCreateDate = mCursor.getString(nColumnPos);
		nColumnPos = mCursor.getColumnIndex("_process_id");
		retInfo.pid = mCursor.getInt(nColumnPos);
		nColumnPos = mCursor.getColumnIndex("_is_shortcut");
		// Any non-zero stored integer maps to true and zero maps to false.
		retInfo.isshortcut = mCursor.getInt(nColumnPos) != 0;
		nColumnPos = mCursor.getColumnIndex("_savepath");
		retInfo.savepath = mCursor.getString(nColumnPos);
		nColumnPos = mCursor.getColumnIndex("_state");
		retInfo.state = mCursor.getInt(nColumnPos);
		nColumnPos = mCursor.getColumnIndex("_currentbyte");
		retInfo.currentbyte = mCursor.getLong(nColumnPos);
		nColumnPos = mCursor.getColumnIndex("_network");
		retInfo.network = mCursor.getInt(nColumnPos);
		nColumnPos = mCursor.getColumnIndex("_unzip_size");
		retInfo.unzip_size = mCursor.getLong(nColumnPos);
		nColumnPos = mCursor.getColumnIndex("_md5_check");
		retInfo.md5 = mCursor.getString(nColumnPos);
		nColumnPos = mCursor.getColumnIndex("_pkgdescription");
		retInfo.pkgDescription = mCursor.getString(nColumnPos);
		nColumnPos = mCursor.getColumnIndex("_datainit");
		retInfo.dataInit = mCursor.getInt(nColumnPos);
		
		return retInfo;
	}
	
//------------------------------------------------------------------------------------------
// @ Function	: SetPkgState 
// @ Descript	: packageName과 versionCode 로 DB에서 search 해서 해당 state 값을 바꿈.
//------------------------------------------------------------------------------------------	
	static public DBInfo SetPkgState(Context context, boolean is_update, String packagename, String version_code, int state){
		 // Returns the row as read before the state change, so the returned state field still
		 // holds the old value.
		 DBInfo dbinfo = null;
		
		 // 작은따옴표는 SQL 리터럴 안에서 두 번 써서 이스케이프한다.
		 String szSelection = "_packagename == '"+ String.valueOf(packagename).replace("'", "''") + "'";
		 // With no version code only the package name is matched, so several versions of one
		 // package make the count differ from 1.
		 if(version_code != null){
			 szSelection += " and _versioncode =='" + version_code.replace("'", "''") +"'";
		 }
		Cursor cursor = queryItemCursor(context, szSelection);
			if(cursor != null){
					// Zero matches or more than one both return null without changing any row.
					if(cursor.getCount() != 1){
				cursor.close();
				return dbinfo;
			}
					cursor.moveToFirst();
					dbinfo = getDbInfoFromCursor(cursor);
					// The state is written through the int overload, whose rules apply: a row in a
					// delete state, or a move to 201 from a state other than 200, is not changed,
					// yet dbinfo is still returned.
					DBControl.updateItem(context, dbinfo.id, "_state", state);					
					cursor.close();
				}
		
		return dbinfo;
	}
//------------------------------------------------------------------------------------------
// @ Function	: GetPkgDBInfo
// @ Descript	: packageName과 versionCode 로 DB에서 search 해서 해당 DBInfo 를 리턴함.
//------------------------------------------------------------------------------------------
	
	static public DBInfo GetPkgDBInfo(Context context, boolean is_update, String packagename, String version_code){
		
		 // Read-only counterpart of SetPkgState using the same selection rules.
		 DBInfo dbinfo = null;
			
		 // 작은따옴표는 SQL 리터럴 안에서 두 번 써서 이스케이프한다.
		 String szSelection = "_packagename == '"+ String.valueOf(packagename).replace("'", "''") + "'";
		 if(version_code != null){
			 szSelection += " and _versioncode== '" + version_code.replace("'", "''") +"'";
		 }
		 Cursor cursor = queryItemCursor(context, szSelection);
			if(cursor != null){
					// A result is built only for exactly one match; zero or several matches close
					// the cursor and give null.
					if(cursor.getCount() == 1){
						// No moveToFirst is needed here because queryItemCursor already positioned
						// the cursor on the first row.
						dbinfo = getDbInfoFromCursor(cursor);
						cursor.close();
					}else cursor.close();	
				}
		
		return dbinfo;

	}
	
}
