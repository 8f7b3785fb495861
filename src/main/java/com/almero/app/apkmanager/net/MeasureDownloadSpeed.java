/*
 * Estimates download rate in bytes per second and remaining seconds from byte counts taken at
 * successive calls. A baseline pair (bytes, time) is kept and replaced once more than
 * MEASURE_MIN_TIME whole seconds have passed, and the last nonzero estimate is reused between
 * measurements. Reaching or passing the total resets all state to zero.
 */
package com.almero.app.apkmanager.net;

public class MeasureDownloadSpeed {

	protected static final String TAG = "MeasureDownloadSpeed";
	/**
	 * Rates are only recomputed once more than this many whole seconds have passed since the
	 * baseline.
	 */
	public static final int MEASURE_MIN_TIME = 3;
	
	long mDnBPS; // 초당 다운로드 속도
	long mDnSec; // 남은 시간.

	// 다운로드 속도 계산용 값.
	long mCalcByte;
	long mCalcTime;
	long mTotalByte;

	public MeasureDownloadSpeed() {
		init();
	}
	
	/**
	 * Zeroing mCalcTime makes the next getdeltatime call take a fresh baseline.
	 */
	public void init(){
		mCalcByte = 0;
		mCalcTime = 0;
		mDnBPS = 0;
		mDnSec = 0;
		mTotalByte = 0;
	}
	
	public MeasureDownloadSpeed(long cur_byte, long total_byte) {
		init();
		mTotalByte = total_byte;
		mCalcByte = cur_byte;
		mCalcTime = System.currentTimeMillis();
	}

	/**
	 * Moves the baseline to the current point; reaching the total resets everything instead.
	 */
	public void update(long cur_byte, long total_byte){

		if (cur_byte >= total_byte) {
			init();
		} else {
			mCalcByte = cur_byte;
			mTotalByte = total_byte;
			mCalcTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * When no baseline exists yet (time at or below zero), the current point becomes the baseline
	 * and the result is 0. Whole seconds are used: 3999 ms gives 3.
	 */
	public long getdeltatime(long cur_byte){
		long cur_time = System.currentTimeMillis();
		
		// time 값이 처음이라면 
		if(mCalcTime <= 0){
			mCalcTime = cur_time;
			mCalcByte = cur_byte;
		}
		
		long  delta_time = (cur_time - mCalcTime)/1000;
		
		return delta_time;
	}
	
	/**
	 * delta_byte is computed before getdeltatime may set the baseline, but a new baseline gives
	 * delta_time 0, so the stale difference is never used. Example: baseline 0 bytes, 4 s later
	 * 400000 bytes gives 400000/4 = 100000 B/s, and the baseline moves. A zero rate keeps the old
	 * one.
	 */
	public long getBPS(long cur_byte, long total_byte){
		long bps = 0;	
		if (cur_byte >= total_byte) {
			init();			
		} else{
			long delta_byte = cur_byte - mCalcByte;
			long delta_time = getdeltatime(cur_byte);

			if (delta_time <= MEASURE_MIN_TIME ) {
				bps = mDnBPS;
			} else {
				long dn_bps = delta_byte/delta_time;
				update(cur_byte, total_byte);			
				if(dn_bps != 0){
					mDnBPS = dn_bps;
				}
				bps = mDnBPS;	
			}
		}
		
		return bps;
	}
	

	/**
	 * Remaining bytes are divided by the last rate: 500000 left at 100000 B/s gives 5. With no
	 * rate yet the result is -1. When fewer bytes remain than one second's worth, the division
	 * gives 0 and the previous estimate is kept.
	 */
	public long getSurmiseSec(long cur_byte, long total_byte){
		long surmiseSec = 0;
		
		if (cur_byte >= total_byte) {
			init();
			
		} else {
			long dn_above_size =  total_byte - cur_byte;
			long dn_above_sec = -1 ;

			if(mDnBPS > 0){
				dn_above_sec = dn_above_size /mDnBPS;
			}
			
			if(dn_above_sec != 0){
				mDnSec = dn_above_sec;
			}
			surmiseSec = mDnSec;
		}				
		
		return surmiseSec;
	}

}
