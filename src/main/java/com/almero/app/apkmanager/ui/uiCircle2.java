/*
 * Draws a two-slice pie chart of used versus free space, with each slice labelled by its
 * percentage. The constructors store an optional position and box size, then init_uiCircle fills
 * in defaults and builds the oval, the paints, and the center and radius used to place labels.
 * setUsePercent sets the used share and the default label texts, and setDrawText may replace
 * either label. onDraw turns the percentage into a sweep angle, fills the used arc from 0 degrees
 * and the free arc after it, and puts each label at its arc's middle angle.
 */
package com.almero.app.apkmanager.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class uiCircle2 extends View {
	protected static final String TAG 			= "uiCircle";
    final int DEFAULT_X_POS 			= 0;
    final int DEFAULT_Y_POS 			= 20;
    final int FULL_CIRCLE_DEGREE 	= 360;
    final int CIRCLE_PERCENT_UNIT	= 100;
    final int DEFAULT_TEXT_START_X	= 0;
    final int DEFAULT_RADIUS 		= 90;
    final int DEFAULT_RECT_WIDTH	= 180;
    final int DEFAULT_RECT_HEIGHT	= 180;
    final int WHOLE_PERCENT 		= 100;
	final int DEFAULT_TEXT_GAP		= 40;
	
	/**
	 * Negative degrees-to-radians factor. Android arc angles grow clockwise, while cos and sin
	 * assume counter-clockwise, so this sign flip plus the subtraction in drawLabel puts a label
	 * at 90 degrees below the center, matching the arc.
	 */
	private static double d2r = -Math.PI/180;
	private int nUsePercent = 0;
	private int mCenterX;
	private int mCenterY;
    /**
     * Both arcs start from 0 degrees, the three o'clock position. mFirstAngle is the used-space
     * sweep and also the angle where the free arc begins.
     */
    private int mStartAngle 	= 0;
    private int mFirstAngle 	= 0;
    private int mstart_x;
    private int mstart_y;
    private int mRadius = 0;
    private int mRectWidth;
    private int mRectHeight;
    private boolean mUseCenters;
    private RectF mBigOval;
    private Paint mPaints;
    private Paint mPaints2;
    private Paint mPaintsText;
	private String nUseSpace;
	private String nFreeSpace;

    protected void log(String msg) { Log.d(TAG, msg); }
    public uiCircle2(Context context) { 
    	super(context);
        log("uiCircle2 default" );
        init_uiCircle(context);    	
    }    
    public uiCircle2(Context context, int nCircle) { 
    	super(context);
        log("uiCircle2 with circle couunt:" + nCircle);
        
        init_uiCircle(context);    	
    }    

    public uiCircle2(Context context, int x, int y) { 
    	super(context);
        log("uiCircle2 two param");
        mstart_x = x;
        mstart_y = y;
        init_uiCircle(context);
    }    
    public uiCircle2(Context context, int x, int y, int width) { 
    	super(context);
        mstart_x = x;
        mstart_y = y;
        mRectWidth = width;
        
        init_uiCircle(context);
    }
    public uiCircle2(Context context, int x, int y, int width, int height) { 
    	super(context);
        mstart_x = x;
        mstart_y = y;
        mRectWidth = width;
        mRectHeight = height;
        
        init_uiCircle(context);
    }
    public uiCircle2(Context context, int x, int y, int width, int height, int nFirstAngle) { 
    	super(context);
        mstart_x = x;
        mstart_y = y;
        mRectWidth = width;
        mRectHeight = height;
        // Stores the converted angle, though onDraw recomputes mFirstAngle from the use percent on
        // every pass.
        mFirstAngle = (int)getFirstAngle(nFirstAngle);
        init_uiCircle(context);
    }

	public uiCircle2(Context context, AttributeSet attrs) {
		super(context,attrs);
        init_uiCircle(context);    			
	}
    public void setStarPos(int x, int y) {
    	mstart_x 	= x;
    	mstart_y 	= y;
    }
    public float getFirstAngle(int n) {
    	// Converts a percentage to degrees using integer division before the float return: 25
    	// gives 90, and 33 gives 118.
    	return (n*FULL_CIRCLE_DEGREE)/CIRCLE_PERCENT_UNIT;
    }
    public void setUsePercent(int n) {
    	nUsePercent 	= n;
    	nUseSpace 		= Integer.toString(nUsePercent);
    	// At 100 percent or more the free label is cleared, so only the used label is drawn.
    	if (nUsePercent < WHOLE_PERCENT)
    		nFreeSpace 		= Integer.toString(WHOLE_PERCENT-nUsePercent);
    	else 
    		nFreeSpace 		= null;
    }
    private void init_uiCircle(Context cont) {   
        log("init_uiCircle");
        // A zero field means "not given", so a coordinate or size passed as 0 also falls back to
        // its default.
        if( mstart_x == 0) mstart_x = DEFAULT_X_POS;
        if( mstart_y == 0) mstart_y = DEFAULT_Y_POS;
        if( mRectWidth == 0) mRectWidth = DEFAULT_RECT_WIDTH;
        if( mRectHeight == 0) mRectHeight = DEFAULT_RECT_HEIGHT;
        mBigOval = new RectF(mstart_x, mstart_y, mstart_x+mRectWidth, mstart_y+mRectHeight);
		mPaints = new Paint();
		mPaints.setStyle(Paint.Style.FILL);
		mPaints.setColor(0x88ff0000);
		mUseCenters = true;				
		mPaints2 = new Paint();
		mPaints2.setStyle(Paint.Style.FILL);
		mPaints2.setColor(0x880000ff);
		
		mPaintsText = new Paint();
		mPaintsText.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaintsText.setColor(0xFFFFFFFF);
		mPaintsText.setTextSize(18);

		mCenterX = mstart_x + mRectWidth/2;
		mCenterY = (mstart_y + mRectHeight)/2;
        // The radius comes from the width only, and it sets how far the labels sit from the
        // center.
        mRadius = mRectWidth/2;
        
        log("init_uiCircle mCenterY:" + mCenterY + " mCenterX:" + mCenterX);
    }
	public void setDrawText(String useSpace, String FreeSpace) {
		// A null argument keeps the current label rather than clearing it.
		if (FreeSpace != null)
			nFreeSpace = FreeSpace;
		if (useSpace != null)
			nUseSpace = useSpace;

	}
	private void drawUseSpaceArcs(Canvas canvas, RectF oval, boolean useCenter, Paint paint) {
		canvas.drawArc(oval, mStartAngle, mFirstAngle, useCenter, paint);
		if (nUseSpace != null) {
			int halfAngle = mFirstAngle/2;
			drawLabel(canvas, mPaintsText, nUseSpace +"%", halfAngle);
		}
	}
    private void drawFreeSpaceArcs(Canvas canvas, RectF oval, boolean useCenter, Paint paint) {
		canvas.drawArc(oval, mFirstAngle, FULL_CIRCLE_DEGREE-mFirstAngle, useCenter, paint);
		if(nFreeSpace != null) {
			int halfAngle = (FULL_CIRCLE_DEGREE - mFirstAngle)/2 + mFirstAngle;
			drawLabel(canvas, mPaintsText, nFreeSpace +"%", halfAngle );
		}
    }

    public void  drawLabel(Canvas canvas, Paint paint, String text,  double angle) {
    	double rAngle = angle * d2r;
    	
    	// Labels sit DEFAULT_TEXT_GAP inside the rim. With the default radius of 90, that is 50
    	// pixels from the center along the given angle.
    	int x = (int)((mRadius-DEFAULT_TEXT_GAP)*java.lang.Math.cos(rAngle));
    	int y = (int)((mRadius-DEFAULT_TEXT_GAP)*java.lang.Math.sin(rAngle));
    	
    	x = x + mCenterX;
    	// Screen y grows downward, hence the subtraction. DEFAULT_Y_POS then shifts the text down
    	// by a fixed 20 pixels.
    	y = mCenterY - y + DEFAULT_Y_POS;
    	
    	canvas.drawText(text, x, y, paint);
    }    
    @Override
    protected void onDraw(Canvas canvas) {
    	canvas.drawColor(0xFF000000);
    	mFirstAngle = (int)getFirstAngle(nUsePercent);
    	// use space
		drawUseSpaceArcs(canvas, mBigOval, mUseCenters, mPaints);
		// free space
		drawFreeSpaceArcs(canvas, mBigOval, mUseCenters, mPaints2);

		// Requests another draw straight away, so the view redraws continuously.
		invalidate();
    }    
}
