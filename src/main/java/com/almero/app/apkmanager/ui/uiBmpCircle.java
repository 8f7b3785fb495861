/*
 * Draws a usage gauge: an outer ring image, an inner image and a filled pie wedge whose sweep
 * shows a percentage. Each onMeasure fixes the view at 240 by 240, derives a usable width from
 * half the screen and picks a 90 or 100 percent scale from the multi-SD flag. It then decodes and
 * scales both images and builds the wedge bounds. onDraw centers the images and draws the wedge
 * from the top. The outer and inner resource ids must be set before the first measure pass,
 * because initBmpCircle opens both resources there.
 */
package com.almero.app.apkmanager.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;

public class uiBmpCircle extends View {
    
	protected static final String TAG = "uiBmpCircle";
	/**
	 * Logging is switched off by a local false flag, so nothing reaches Log.
	 */
	protected void log(String msg) {
		boolean enablelog = false;

		if(enablelog)
			Log.d(TAG, msg);
	}

	//drawResource
	private Bitmap mBitmapOrg;
	private Bitmap mBitmapOutCircle;	// Use pic.
	private Bitmap mBitmapEfCircle;		// it Inside pic..	
	private Bitmap mBitmapInfoCircle;		// Use pic..	
    
    private Context mContext;
    private final int DEFAULT_RECT_WIDTH = 240;
    private final int FULL_CIRCLE_DEGREE = 360;
    private final int CIRCLE_PERCENT_UNIT = 100;   
    private final int DEFAULT_START_ANGLE = 270;   
    final int DEFAULT_TEXT_GAP = 40;
    final int USED_CIRCLE_OFFSET = 4;
    private int mOutCircleResId;
    private int mInCircleResId;	// inner Resource
    private int mFrameBgColor;
    private int mUsedColor;
    private Paint mUsedPaint;
    
    private int mTextColor;
    boolean bisExternl = false;
    
    private int nUsePercent = 0;
    final int WHOLE_PERCENT = 100;
    private RectF mRectMemInfo;
    
    private int mStartAngle = DEFAULT_START_ANGLE;
    private int mFirstAngle = 0;
    
    private int mStartX = 0;
    private int mScaleRatio;
    
    private boolean bMultisd = false;
    
    public uiBmpCircle(Context context) {
        super(context);

        mContext = context;
        initDefatulValueSet();      
            
    }  
    
    public uiBmpCircle(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        initDefatulValueSet();        
    }

	public int getMInCircleResId() {
		return mInCircleResId;
	}

	public void setMInCircleResId(int inCircleResId) {
		mInCircleResId = inCircleResId;
	}

	public int getMTextColor() {
		return mTextColor;
	}

	public void setMTextColor(int textColor) {
		mTextColor = textColor;
	}

	public boolean isBisExternl() {
		return bisExternl;
	}

	public void setBisExternl(boolean bisExternl) {
		this.bisExternl = bisExternl;
	}

	private void initDefatulValueSet() {
    }
     
	public void setUsePercent(int percent) {
		
		nUsePercent = percent;
		
	}

	public int getMOutCircleResId() {
		return mOutCircleResId;
	}

	public void setMOutCircleResId(int outCircleResId) {
		mOutCircleResId = outCircleResId;
	}

	/**
	 * Integer math truncates before the float return: 25 gives 90 degrees, 33 gives 11880/100 =
	 * 118.
	 */
	private float getFirstAngle(int UsedPercent) {
		return (UsedPercent * FULL_CIRCLE_DEGREE)/CIRCLE_PERCENT_UNIT;
	}

	/**
	 * Runs on every measure pass, decoding and scaling the images again each time; if the outer
	 * image fails to decode, no bitmaps or bounds are built and onDraw paints only the background.
	 */
	private void initBmpCircle() {
		InputStream is = mContext.getResources().openRawResource(mOutCircleResId);
		mBitmapOrg = BitmapFactory.decodeStream(is);			
		
		try {
			is.close();
		}catch(IOException e) { }
		
		log("initBmpCirclen....");
		
		if(mBitmapOrg != null)
		{
			int orgWidth = mBitmapOrg.getWidth();
			int ogrHeight = mBitmapOrg.getHeight();
			
        	int nCenter;	// more Center..	

			
			// Caps the usable width at the outer image's unscaled width, so a 400-pixel image on a
			// 1080-pixel screen turns 520 into 400.
			if( nDisplayEnableWidth > orgWidth )		// 화면과 이미지 사이즈 확인..
				nDisplayEnableWidth = orgWidth;
			
        	// mScaleRatio is a percentage: with 90, a 400 by 400 image becomes 360 by 360.
        	int scaleWidth = (mScaleRatio * orgWidth)/100;
        	
        	int sclaeHeight = (mScaleRatio * ogrHeight)/100;

			log("scaleWidth:"+scaleWidth+" sclaeHeight:"+sclaeHeight+" orgWidth:"+orgWidth+" ogrHeight:"+ogrHeight);
        	mBitmapOutCircle = Bitmap.createScaledBitmap(mBitmapOrg, scaleWidth, sclaeHeight, true);   	       	
			
			log("WIDHT:"+mBitmapOutCircle.getWidth()+" heigt:"+mBitmapOutCircle.getHeight()+" orgWidth:"+orgWidth+" ogrHeight:"+ogrHeight);
						
        	is = mContext.getResources().openRawResource(mInCircleResId);
        	mBitmapOrg = BitmapFactory.decodeStream(is);
			
			log("mBitmapInfoCircle orgwidth");
        	       	
			orgWidth = mBitmapOrg.getWidth();
			ogrHeight = mBitmapOrg.getHeight();

			log("22 scaleWidth:"+scaleWidth+" sclaeHeight:"+sclaeHeight+" orgWidth:"+orgWidth+" ogrHeight:"+ogrHeight);
			
        	scaleWidth = (mScaleRatio * orgWidth)/100;
    		sclaeHeight = (mScaleRatio * ogrHeight)/100;
        	mBitmapInfoCircle = Bitmap.createScaledBitmap(mBitmapOrg, scaleWidth, sclaeHeight, true);		// info circle (color)     	  	       	
			
       	
        	// The wedge color is sampled from the center pixel of the scaled inner image, so the
        	// fill matches that image's center.
        	mUsedColor = mBitmapInfoCircle.getPixel(mBitmapInfoCircle.getWidth()/2, mBitmapInfoCircle.getHeight()/2);
        	log("color1 :"+ mUsedColor);
        	mUsedPaint = new Paint();
        	mUsedPaint.setColor(mUsedColor);
        	mUsedPaint.setStyle(Paint.Style.FILL);
        	
        	try {
        		is.close();
        	}catch(IOException e) { }
        	is = mContext.getResources().openRawResource(mInCircleResId);
        	mBitmapOrg = BitmapFactory.decodeStream(is);
        	// Reuses the inner image's size read earlier, since the same resource is decoded again
        	// for the inner layer drawn in onDraw.
        	scaleWidth = (mScaleRatio * orgWidth)/100;;
        	sclaeHeight = (mScaleRatio * ogrHeight)/100;;
        	mBitmapEfCircle = Bitmap.createScaledBitmap(mBitmapOrg, scaleWidth, sclaeHeight, true);		//  ef bitmap       		
        	
        	nCenter = nDisplayEnableWidth / 2;	// center calc..        	
        	// Using nStartX for both left and top places the square bounds on the diagonal, so the
        	// wedge shares its center with the images drawn at equal x and y in onDraw; with
        	// usable width 400 and a 360-pixel image, nStartX is 20.
        	int nStartX = nCenter - (mBitmapInfoCircle.getWidth()/2);	// calc
        	
        	log("rect startx:"+mStartX+" widht:"+mBitmapInfoCircle.getWidth()+" nCenter:"+nCenter);

        	
        	// rect set
        	mRectMemInfo = new RectF(nStartX,   // Left 
        							 nStartX,   // Top
        							nStartX + mBitmapInfoCircle.getWidth(),      // 레프트와  Width값...
        							nStartX + mBitmapInfoCircle.getWidth()); // 탑으로부터의 거리 Height 값이 들어감.	// 경계선 입력
        	
			try {
				is.close();
			}catch(IOException e) { }
		}        
	}
	
	private int nDisplayEnableWidth;	// Display Widht 
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	
        Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        
        Point dp = new Point();		// display pixel
        display.getSize(dp);	// size		
        
        // A 1080-pixel-wide screen gives 1080 / 2 - 20 = 520.
        nDisplayEnableWidth = dp.x /  2 - 20; // half		(dp.x(스크린가로) | 나누기 2 - 20 패딩값)
    	
		int nmeasureRect = DEFAULT_RECT_WIDTH;
		
        // The multi-SD flag must be set before measuring for the images to shrink to 90 percent.
        if( isbMultisd()) {
        	mScaleRatio = 90;	// Width && Height Ratio Adjustment.....
        } else {
        
        	mScaleRatio = 100;
        }
        
        // The view size stays 240 by 240 whatever the image size, while the images are positioned
        // from the usable width.
        setMeasuredDimension(nmeasureRect,nmeasureRect);   
        initBmpCircle(); 
  }
		
	@Override
	public void onDraw(Canvas canvas) {
        	
		canvas.drawColor(mFrameBgColor);
		
		if( mBitmapOutCircle != null ) {	// bitmap complete
			
			// Both images are centered within the usable width and placed at equal x and y.
			int nOutStartx = (nDisplayEnableWidth / 2) - (mBitmapOutCircle.getWidth()/2);
        	int nInEfStartx = (nDisplayEnableWidth / 2) - (mBitmapEfCircle.getWidth()/2);
			log("on draw set.....");
			
        	canvas.drawBitmap(mBitmapOutCircle, nOutStartx, nOutStartx, null);
        	canvas.drawBitmap(mBitmapEfCircle, nInEfStartx, nInEfStartx, null);					
			mFirstAngle = (int)getFirstAngle(nUsePercent);
			
			log("start x:"+nOutStartx+" rectwidht:"+mBitmapOutCircle.getWidth()+" mFirstAngle:"+mFirstAngle);
			
        	// Canvas angles run clockwise from three o'clock, so 270 starts the wedge at twelve;
        	// useCenter true fills it as a pie slice.
        	canvas.drawArc(mRectMemInfo, mStartAngle, mFirstAngle, true, mUsedPaint);
        	
            // Set view size 
            Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point dp = new Point();		// display pixel
            display.getSize(dp);	// size
        	
            // Keeps the usable width no larger than half the screen minus 20 for the next draw.
            nDisplayEnableWidth = Math.min(nDisplayEnableWidth, dp.x / 2 - 20); // half     
			
        }			
		super.onDraw(canvas);
	}

	public void setMFrameBgColor(int mFrameBgColor) {
		this.mFrameBgColor = mFrameBgColor;
	}

	public int getMFrameBgColor() {
		return mFrameBgColor;
	}

	public void setbMultisd(boolean bMultisd) {
		this.bMultisd = bMultisd;
	}

	public boolean isbMultisd() {
		return bMultisd;
	}
    
    
}
