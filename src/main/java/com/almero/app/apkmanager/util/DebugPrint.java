/*
 * Static logging switchboard over Android's Log class, shared by the whole process. Every print
 * method returns silently until setDebug(true), and Trace and TraceS2 also need trace and
 * view_line. When view_line is true, the caller's position is read from a fresh stack trace and
 * added to the text. Index 1 of that trace is the direct caller, and index 2 is the caller's
 * caller, which the S2 variants use so that a helper can report whoever called it. The flags are
 * plain static fields with no synchronization.
 */
package com.almero.app.apkmanager.util;

import android.util.Log;

public class DebugPrint {
	
	/**
	 * Levels 1 to 5 select Log.v, d, i, w and e in println(int, String, String), and any other
	 * value falls back to Log.d.
	 */
	public static final int LEVEL_1 = 1;
	public static final int LEVEL_2 = 2;
	public static final int LEVEL_3 = 3;
	public static final int LEVEL_4 = 4;
	public static final int LEVEL_5 = 5;
	
	protected static final String TAG = "STATION";
	
	/**
	 * Master switch that every print and trace method checks first.
	 */
	private static boolean debug = false;
	private static boolean trace = false;

	// view line Num	
	private static boolean view_line = false;
    
    public static void  setDebug(boolean set_val) {
        debug = set_val;
    }

    public static boolean  getDebug() {
    	return debug;
    }    

        
    public static void  setTrace(boolean set_val) {
        trace = set_val;
    }

    public static boolean  getTrace() {
    	return trace;
    }    
    
    public static void println(int level, String tag, String msg) {
		if (debug == false)
			return;
		
		if (view_line == true) {
		    StackTraceElement[] stack = new Throwable().getStackTrace();
		    // If the trace is too short the message is dropped entirely, not logged without its
		    // suffix.
		    if (stack.length < 2) return;
		    	String msg_file = stack[1].getFileName();
		    	// Only the last four characters are cut, so "Foo.java" becomes "Foo." and the
		    	// suffix reads like "#Foo.bar.42".
		    	msg_file = msg_file.substring(0,msg_file.length()-4);
		    	msg += "#" + msg_file + stack[1].getMethodName() + "." + stack[1].getLineNumber();
		}
		
        switch (level) {
        case LEVEL_1:
        	Log.v(tag, msg);
        	break;
		case LEVEL_2:
        	Log.d(tag, msg);
        	break;
        case LEVEL_3:
        	Log.i(tag, msg);
        	break;
         case LEVEL_4:
        	Log.w(tag, msg);
        	break;
        case LEVEL_5:
        	Log.e(tag, msg);
        	break;
        default:
        	Log.d(tag, msg);
        	break;
        }
	}
    
	public static void println(String tag, String msg) {
		if (debug == false)
			return;
		
		   if (view_line == true) {
			    StackTraceElement[] stack = new Throwable().getStackTrace();
			    if (stack.length < 2) return;
			    	String msg_file = stack[1].getFileName();
			    	msg_file = msg_file.substring(0,msg_file.length()-4);
			    	msg += "#" + msg_file + stack[1].getMethodName() + "." + stack[1].getLineNumber();
			}
		   
		   Log.d(tag, msg);
	}
	
	/**
	 * Same as println(tag, msg) but reports stack[2], the caller of the method that called this
	 * one.
	 */
	public static void printlnS2(String tag, String msg) {
		if (debug == false)
			return;
		
		   if (view_line == true) {
			    StackTraceElement[] stack = new Throwable().getStackTrace();
			    if (stack.length < 3) return;
			    	String msg_file = stack[2].getFileName();
			    	msg_file = msg_file.substring(0,msg_file.length()-4);
			    	msg += "#" + msg_file + stack[2].getMethodName() + "." + stack[2].getLineNumber();
			}
		   
		   Log.d(tag, msg);
	}
	
	/**
	 * Logs only the position of the caller's caller, at info level under TAG, with no message
	 * text.
	 */
	public static void TraceS2(){
		
		if (debug == false || trace == false || view_line == false)
			return;

		StackTraceElement[] stack = new Throwable().getStackTrace();
		if (stack.length >= 3) {
			String msg_file = stack[2].getFileName();
			msg_file = msg_file.substring(0, msg_file.length() - 4);

			String msg = msg_file + stack[2].getMethodName() + "."
					+ stack[2].getLineNumber();

			Log.i(DebugPrint.TAG, msg);
		}
	}
	
	/**
	 * Like TraceS2 but reports the direct caller from stack[1].
	 */
	public static void Trace(){
		
		if (debug == false || trace == false || view_line == false)
			return;

		StackTraceElement[] stack = new Throwable().getStackTrace();
		if (stack.length >= 2) {
			String msg_file = stack[1].getFileName();
			msg_file = msg_file.substring(0, msg_file.length() - 4);

			String msg = msg_file + stack[1].getMethodName() + "."
					+ stack[1].getLineNumber();

			Log.i(DebugPrint.TAG, msg);
		}
	}
	/**
	 * Uses the shared TAG and always logs at debug level.
	 */
	public static void println(String msg) {
		if (debug == false)
			return;

		if (view_line == true) {
			StackTraceElement[] stack = new Throwable().getStackTrace();
			if (stack.length < 2) return;
				String msg_file = stack[1].getFileName();
				msg_file = msg_file.substring(0,msg_file.length()-4);
				msg += "#" + msg_file + stack[1].getMethodName() + "." + stack[1].getLineNumber();
		}
		
		Log.d(DebugPrint.TAG, msg);
	}
	
}
