/*
 * Formats byte counts as whole MB, KB or byte strings, with one variant adding a decimal digit.
 * Also computes a whole-number percentage from two byte counts.
 */
package com.almero.app.apkmanager.ui;

public final class uiUtil {
	public static String convertSizeStr(long nSize) {
		long nTemp = 0;
		String szRet = "";
		
		// Thresholds are strict and values truncate: 1024 gives "1024 Byte", and 1536 gives "1
		// KB".
		if (nSize > 1024*1024) {
			nTemp = nSize/(1024*1024);
			szRet = String.valueOf(nTemp)+" MB";
		}
		else if (nSize > 1024) {
			nTemp = nSize/1024;
			szRet = String.valueOf(nTemp)+" KB";
		}
		else {
			szRet = String.valueOf(nSize) + " Byte";
		}
		return szRet;	
	}

	public static String convertSizeStr(String szSize) {
		long nSize = 0;
		
		// A null string counts as 0. Non-numeric text makes Long.parseLong throw
		// NumberFormatException.
		if(szSize != null)
			nSize = Long.parseLong(szSize);

		long nTemp = 0;
		String szRet = "";
		
		if (nSize > 1024*1024) {
			nTemp = nSize/(1024*1024);
			szRet = String.valueOf(nTemp)+" MB";
		}
		else if (nSize > 1024) {
			nTemp = nSize/1024;
			szRet = String.valueOf(nTemp)+" KB";
		}
		else {
			szRet = String.valueOf(nSize) + " Byte";
		}
		return szRet;	
	} 	
    
	public static int getPercent(long nCurrentSize, long nTotalSize) {
		// Both sizes are reduced to whole KB first. A total under 1024 bytes makes 0/0, whose NaN
		// casts to 0.
		long nTotal = 	(nTotalSize > 0)	? (nTotalSize/1024)	: 0;
		long nCurrent = ((nTotal > 0) && (nCurrentSize > 0))	? (nCurrentSize/1024)	: 0;
		
		int nPercent = 0;
		
		double nValue = 0;
		
		nValue = (double)nCurrent/(double)nTotal;
		nPercent = (int)(nValue*100);
		// A ratio that truncates to 100 without equal KB counts is reported as 99, so 100 needs
		// equal KB counts.
		if (nPercent == 100 && (nCurrent != nTotal) )
			nPercent = 99;
		return nPercent;
	}
	
	public static String convertSizeToMbwithdot(long nSize) {
		long nTemp = 0;
		String szRet = "";
			
		if (nSize > 1024*1024) {
			long befordot = nSize/(1024*1024);
			// Decimal part counted in 100 KB steps past the whole MBs and kept to two digits:
			// 1572864 gives "1.5 MB".
			long dotSize = (nSize - befordot*(1024*1024))/(1024*100);
			// A remainder under 100 KB prints no decimal, so 1100000 bytes gives "1 MB".
			if(dotSize > 0) {
				String scurrsize = String.valueOf(dotSize);
				if(scurrsize.length() > 2) {
					scurrsize = scurrsize.substring(0, 2);
				}
				szRet = String.valueOf(befordot)+"."+scurrsize +" MB";
			}
			else
				szRet = String.valueOf(befordot)+" MB";
		}
		else if (nSize > 1024) {
			nTemp = nSize/1024;
			szRet = String.valueOf(nTemp)+" KB";
		}
		else {
			szRet = String.valueOf(nSize) + " Byte";
		}
		return szRet;	
	}	
}
