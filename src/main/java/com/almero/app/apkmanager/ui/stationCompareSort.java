/*
 * Orders protocolPkgInfo entries by one of four keys chosen at construction: creation date,
 * display name, size, or text. Each branch reads the key from both entries and returns 0 when
 * either key is missing. It flips the operand order when mSortOrder is not positive, so ascending
 * order needs a positive mSortOrder and the default 0 gives descending. Date and size strings are
 * parsed with Long.decode, so they must be decimal, hex or octal literals or a
 * NumberFormatException escapes from the sort.
 */
package com.almero.app.apkmanager.ui;

import com.almero.app.apkmanager.protocol.protocolPkgInfo;

import java.util.Comparator;

public class stationCompareSort implements Comparator<Object> {

	protected static final String TAG = "stationCompareSort";
	/**
	 * Has an empty body, so every log call in this class only builds its message string.
	 */
	protected static void log(String msg) {
	}	
	
	public final int TIME_DIVIDER_VALUE = 3600;	// 1HOUR 
    public static final int MENU_SUB_SORT_BY_DATE               = 0;
    public static final int MENU_SUB_SORT_BY_NAME               = 1;
    public static final int MENU_SUB_SORT_BY_SIZE               = 2;
    public static final int MENU_SUB_SORT_BY_TEXT               = 3;
    
    private int methodofSort = MENU_SUB_SORT_BY_DATE;
    private String sCmpStr;
    private int mSortOrder;

    /**
     * The package argument is ignored, and mSortOrder stays 0 here, so results come out in
     * descending order.
     */
    public stationCompareSort(protocolPkgInfo pinfo, int method) {
    	
    	methodofSort = method;
    }

    public stationCompareSort(protocolPkgInfo pinfo) {
    	
	}


	public stationCompareSort() {
    	
	}


	/**
	 * The only constructor that sets the direction: a positive sortorder sorts ascending, zero or
	 * negative descending.
	 */
	public stationCompareSort(int method, int sortorder) {
    	methodofSort = method;
    	mSortOrder = sortorder;
    }

    
	@Override
    public int compare(Object object1, Object object2) {
		
		int ret = 0;
		
		log("11 compare methodofSort:"+methodofSort+" mSortOrder:"+mSortOrder);
		
		if( methodofSort == MENU_SUB_SORT_BY_DATE ) {	// sort by date		 
			
			String o1Str = null;
			String o2Str = null;
			
			if( ((protocolPkgInfo) object1).pkgCreateDate != null ) {
				o1Str = ((protocolPkgInfo) object1).pkgCreateDate;
			}
			if( ((protocolPkgInfo) object2).pkgCreateDate != null ) {
				o2Str = ((protocolPkgInfo) object2).pkgCreateDate;
			}
						
			
			log("pkg name 1 : "+((protocolPkgInfo) object1).app_name+" app name2:"+((protocolPkgInfo) object2).app_name);

			if( o1Str != null && o2Str != null ) {
				log("compare width date o1Str:"+o1Str+" o2Str:"+o2Str);
				// Dividing by 3600 puts the values into blocks of 3600 units, so two dates in the
				// same block compare equal; for example 7200 and 9000 both become 2 and give 0.
				Long n1 = Long.decode(o1Str)/3600;
				Long n2 = Long.decode(o2Str)/3600;
				
				log("11 n1 :"+n1+" n2:"+n2);
				if( mSortOrder > 0 ) {
					ret = (int)(n1 - n2) ;	
				}else {
					ret = (int)(n2 - n1) ;
				}					
				
				log("11 o1Str :"+o1Str+" o2Str:"+o2Str+" ret:"+ret);
			}
			
		}else if( methodofSort == MENU_SUB_SORT_BY_NAME ) {	// sort by name 		
		
			String o1Str = null;
			String o2Str = null;
			// Falls back to packageName when app_name is null; if both are null for either entry
			// the pair compares equal.
			if( ((protocolPkgInfo) object1).app_name != null  )
				o1Str = ((protocolPkgInfo) object1).app_name;
			else if( ((protocolPkgInfo) object1).packageName != null )
				o1Str = ((protocolPkgInfo) object1).packageName;
				
			if( ((protocolPkgInfo) object2).app_name != null )
				o2Str = ((protocolPkgInfo) object2).app_name;
			else if( ((protocolPkgInfo) object2).packageName != null )
				o2Str = ((protocolPkgInfo) object2).packageName;
	
	
			log("compare o1Str:"+o1Str+" o2Str:"+o2Str);
			if( o1Str != null && o2Str != null ) {
				if( mSortOrder > 0  ) {
					// compareToIgnoreCase treats names that differ only in letter case as a tie.
					ret = (o1Str.compareToIgnoreCase(o2Str));      // name sort...
				}else {
					ret = (o2Str.compareToIgnoreCase(o1Str));      // name sort...					
				}	
			}
			
		}else if( methodofSort == MENU_SUB_SORT_BY_SIZE ) {	// sort by size
			
			String o1Str = null;
			String o2Str = null;
			
			if( ((protocolPkgInfo) object1).pkgSize != null ) {
				o1Str = ((protocolPkgInfo) object1).pkgSize;
			}
			if( ((protocolPkgInfo) object2).pkgSize != null ) {
				o2Str = ((protocolPkgInfo) object2).pkgSize;
			}			
	

			if( o1Str != null && o2Str != null ) {
				
				log("11 o1Str :"+o1Str+" o2Str:"+o2Str);
				Long n1 = Long.decode(o1Str) ;
				Long n2 = Long.decode(o2Str) ;
				
				if( mSortOrder > 0 ) {
					// Compares the parsed Long values rather than the strings, so "900" sorts
					// before "1000".
					ret = n1.compareTo(n2) ;	
				}else {
					ret = n2.compareTo(n1) ;
				}					
				
				log("11 o1Str :"+o1Str+" o2Str:"+o2Str+" ret:"+ret);				
			}		
		}else if( methodofSort == MENU_SUB_SORT_BY_TEXT ) {
			
			String o1Str = null;
			String o2Str = null;
			// Uses the same name key and null rules as the name branch.
			if( ((protocolPkgInfo) object1).app_name != null  )
				o1Str = ((protocolPkgInfo) object1).app_name;
			else if( ((protocolPkgInfo) object1).packageName != null )
				o1Str = ((protocolPkgInfo) object1).packageName;
				
			if( ((protocolPkgInfo) object2).app_name != null )
				o2Str = ((protocolPkgInfo) object2).app_name;
			else if( ((protocolPkgInfo) object2).packageName != null )
				o2Str = ((protocolPkgInfo) object2).packageName;
	
	
			if( o1Str != null && o2Str != null ) {	
				
				if( mSortOrder > 0  ) {
					ret = (o1Str.compareToIgnoreCase(o2Str));      // name sort...
				}else {
					ret = (o2Str.compareToIgnoreCase(o1Str));      // name sort...					
				}						
			}		
			
		}else {
			// An unrecognised method makes every comparison report the first argument as smaller.
			ret  = -1;
		}		
		
		return ret;
	}

	public void setSCmpStr(String sCmpStr) {
		log("22 setSCmpStr :"+sCmpStr);
		this.sCmpStr = sCmpStr;
	}

	public String getSCmpStr() {
		return sCmpStr;
	}

}
