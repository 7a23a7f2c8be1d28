/*
 * Draws a circular control with four tappable ring segments that toggle a lock flag and an alarm
 * flag, plus a central progress gauge with a percentage label. A touch-down hit-tests the icon
 * rectangles that the previous onDraw computed, flips mbLocked or mbAlarm, and asks for a redraw.
 * onDraw then colours the segments from those flags. Progress and its maximum are changed only
 * through the setters. Every onDraw also advances mColorStep, so the gradient moves on each
 * redraw, and all geometry is recomputed from the current width and height.
 */
package com.px.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.FontMetrics;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.example.smartbledevctrlv2.R;

public class RoundControlViewV5 extends View {
	private Context mContext;
	private int defaultColor = Color.WHITE;
	
	private Paint mCirclePaint;
	private float mSpeedArcWidth = 60;
	private float mCircleWidth = 20;
	
	private float mProgressMax = 100;
	private float mCurProgress = 80;
	
	private Bitmap mMemBitmap;
	private Canvas mMemCanvas;

	private boolean mbLocked = true; 
	private boolean mbAlarm = false;
	
	/**
	 * Step of the sweep-gradient centre, counted in tenths of the height; it runs 2, 3, ... 10,
	 * then wraps to 0, advancing once per onDraw.
	 */
	private int mColorStep = 2;
	
	/**
	 * Icon hit boxes are filled in by onDraw and stay null until the first draw, so checkClickPost
	 * ignores touches made before then.
	 */
	private RectF mLockRect = null;
	private RectF mUnlockRect = null;
	private RectF mAlarmRect = null;
	private RectF mUnalarmRect = null;
	
	private Bitmap mUnLockBitmap;
	private Bitmap mLockBitmap;
	private Bitmap mAlarmBitmap;
	private Bitmap mUnAlarmBitmap;
	
	private String mTextInfo = "80%";

    /**
     * Sweep-gradient stops are spread evenly around the circle; the first and last are equal so
     * the colour wheel closes without a seam.
     */
    private final int[] mCircleColors = {
    		0xFFFF0000,
    		0xFFFF00FF,
    		0xFF0000FF,
    		0xFF00FFFF,
    		0xFF00FF00,
    		0xFFFFFF00,
    		0xFFFF0000
    		};
		
	public RoundControlViewV5(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		setCustomAttributes(attrs);
		initPaintObject();
	}

	public RoundControlViewV5(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setCustomAttributes(attrs);
		initPaintObject();
	}

	public RoundControlViewV5(Context context) {
		super(context);
		mContext = context;
		initPaintObject();
	}
	
	private void setCustomAttributes(AttributeSet attrs) {
	}
	
	private void initPaintObject()
	{
		mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCirclePaint.setStyle(Paint.Style.STROKE);
		mCirclePaint.setStrokeCap(Cap.ROUND);
		mCirclePaint.setStrokeWidth(mCircleWidth);
		mCirclePaint.setColor(0xEF2F2FFF);
		
        mLockBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_lock); 
        mUnLockBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_lock_open);
        
        mAlarmBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_info); 
        mUnAlarmBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_seting);
	}
	
	/**
	 * Because initPaintObject runs again here, the paint and all four icon bitmaps are rebuilt
	 * whenever the size changes.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mSpeedArcWidth = h - 16;
		initPaintObject();
	}
	
	/**
	 * Switches the given view to a software layer on API 11 and later; below that the call is
	 * skipped, since setLayerType does not exist there.
	 */
	@SuppressLint("NewApi")
	public static void disableHardwareRendering(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
	
	/**
	 * Builds mMemBitmap as a tinted silhouette of icon: the whole bitmap is filled with maskColor
	 * at the given alpha, then the icon is drawn with DST_IN at full alpha, which keeps the fill
	 * only where the icon is opaque. The icon is drawn unscaled at the origin, so anything beyond
	 * nWidth by nHeight is cut off. Each call replaces the previous mMemBitmap and mMemCanvas.
	 */
	private void setupTargetBitmap(int alpha, int maskColor, Bitmap icon, int nWidth, int nHeight){
        // 创建一个空的Bitmap(内存区域),并指定大小宽和高
		mMemBitmap = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);        
        //通过新建的画布指定往memBitmap这个空的内存区域绘图
		mMemCanvas = new Canvas(mMemBitmap);
		
        Paint paint = new Paint();
        
        paint.setColor(maskColor);
        paint.setAntiAlias(true);
        paint.setDither(true);
        //设置透明度
        paint.setAlpha(alpha);
        mMemCanvas.drawRect(0, 0, nWidth, nHeight,paint);
        
        //paint填充模式为后交集,指定将尽绘制原画笔所绘制的尽后交集的重叠的图像部分
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        //指定原画笔不透明度为255
        paint.setAlpha(255);
        //将尽对原画笔进行绘图
        mMemCanvas.drawBitmap(icon , 0 , 0, paint);
    }

	@SuppressLint({ "NewApi", "DrawAllocation" }) @Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
        int nWidth = getWidth();  
        int nHeight = getHeight();
        
        if(nWidth == 0 || nHeight == 0)
        	return;
        
        // Ring stroke width is a sixth of the width. For a 600 x 600 view it is 100, and oval2 is
        // inset by a ninth (66 px), so the ring runs from 66 to 534.
        mCircleWidth = nWidth/ 6;
        Paint colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		colorPaint.setStyle(Paint.Style.STROKE);
		colorPaint.setStrokeCap(Cap.ROUND);
		colorPaint.setStrokeWidth(mCircleWidth);
		colorPaint.setColor(0xBF8F8F8F);

        RectF oval2 = new RectF(nWidth/9, nHeight/9,
        		nWidth -  nWidth/9 , nHeight - nHeight/9);
        
        colorPaint.setColor(Color.YELLOW);
        // Gradient centre is x = nWidth/2, y = nHeight/10 * mColorStep. The post-increment check
        // compares the old step, so after a draw with step 10 the next draw starts at 0.
        Shader shader = new SweepGradient(nWidth / 2, (nHeight / 10) * mColorStep,  
                mCircleColors, null);  
        colorPaint.setShader(shader); 
        if(10 <= mColorStep++)
        {
        	mColorStep = 0;
        }
        Paint speedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        speedPaint.setStyle(Paint.Style.STROKE);
        speedPaint.setStrokeCap(Cap.ROUND);
        speedPaint.setStrokeWidth(mCircleWidth);
        speedPaint.setColor(0xAF8F8F8F);
       // The four 60° segments are centred at left (150°), top (240°), right (330°) and bottom
       // (60°), matching the unlock, lock, alarm and unalarm icons. In each pair the segment for the
       // current lock or alarm state gets the gradient and the other one stays grey.
       if(mbLocked)
       {
	        canvas.drawArc(oval2,  150.0f,  60.0f, false,  speedPaint);
			canvas.drawArc(oval2, 240.0f,  60.0f, false,  colorPaint);
       }else
       {
    	  canvas.drawArc(oval2,  150.0f,  60.0f, false,  colorPaint);
    	  canvas.drawArc(oval2, 240.0f,  60.0f, false,  speedPaint);
       }
       if(mbAlarm)
       {
    	   canvas.drawArc(oval2, 330.0f,  60.0f, false,  colorPaint);
    	   canvas.drawArc(oval2, 60.0f,  60.0f, false,  speedPaint);
       }else
       {
    	   canvas.drawArc(oval2, 330.0f,  60.0f, false,  speedPaint);
    	   canvas.drawArc(oval2, 60.0f,  60.0f, false,  colorPaint);
       }
       
       // A darker arc 16 px narrower is laid over each segment, leaving only an 8 px rim of grey
       // or gradient on each side; at 600 px the dark core is 84 px wide.
       Paint grayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
       grayPaint.setStyle(Paint.Style.STROKE);
       grayPaint.setStrokeCap(Cap.ROUND);
       grayPaint.setStrokeWidth(mCircleWidth -16);
       grayPaint.setColor(0xBF2F2F2F);
       canvas.drawArc(oval2,  150.0f,  60.0f, false,  grayPaint);
       canvas.drawArc(oval2, 240.0f,  60.0f, false,  grayPaint);
       canvas.drawArc(oval2, 330.0f,  60.0f, false,  grayPaint);
       canvas.drawArc(oval2, 60.0f,  60.0f, false,  grayPaint);
       
       // Icon half-size follows the core width: for mCircleWidth 100 it is 42, giving 84 px
       // squares centred on the ring at the top (lock), left (unlock), right (alarm) and bottom
       // (unalarm), the mid angles 270, 180, 0 and 90 degrees of the segments.
       float fSize = (int)((mCircleWidth -16)/2);
       
       mLockRect = new RectF(nWidth/2 -  fSize, nHeight/9 - fSize,
    		   nWidth/2 +  fSize, nHeight/9 + fSize);
       
       mUnlockRect = new RectF(nWidth/9 -  fSize, nHeight/2 - fSize,
    		   nWidth/9 +  fSize, nHeight/2 + fSize);
       
       mAlarmRect = new RectF(nWidth - nWidth/9 -  fSize, nHeight/2 - fSize,
    		   nWidth - nWidth/9 +  fSize, nHeight/2 + fSize);
       
       mUnalarmRect = new RectF(nWidth/2 -  fSize, nHeight - nHeight/9 - fSize,
    		   nWidth/2 +  fSize, nHeight - nHeight/9 + fSize);
       
       try {
       		canvas.drawBitmap(mLockBitmap, null, mLockRect, null);
			canvas.drawBitmap(mUnLockBitmap, null, mUnlockRect, null);
       		canvas.drawBitmap(mUnAlarmBitmap, null, mUnalarmRect, null);
			canvas.drawBitmap(mAlarmBitmap, null, mAlarmRect, null);
       }catch(Exception e)
       {}
       
       // Gauge oval is inset by a quarter plus 30 px and stays centred. At 600 px it spans 180 to
       // 420 with radius 120, so the ring stroke is 15.
       int nLeft = nWidth/4 + 30;
       int nTop = nHeight/4 + 30;
       RectF ovalc = new RectF(nLeft, nTop,
    		   nWidth - nLeft , nHeight - nTop);
       
       int radius = (int)(ovalc.width() / 2.0f);
       int nPaintWidth = radius / 8;

       Paint rectPaint = new Paint();  
       rectPaint.setColor(0x8F77AAEE);  
       rectPaint.setAntiAlias(true);  
       rectPaint.setStyle(Paint.Style.STROKE);  
       rectPaint.setStrokeWidth(nPaintWidth);
       canvas.drawArc(ovalc,  0, 360.0f, false, rectPaint);  
       
       grayPaint.setStrokeWidth(nPaintWidth);
       grayPaint.setColor(0x8FFFFFFF);
       grayPaint.setStrokeCap(Cap.SQUARE);

       // Progress arc starts at 3 o'clock and sweeps clockwise 360 * mCurProgress / mProgressMax
       // degrees; the default 80 of 100 gives 288 degrees.
       canvas.drawArc(ovalc,  0, (360.0f*mCurProgress)/mProgressMax, false,  grayPaint);
       
       // Inner disc stops one stroke width short of the ring (120 - 15 = 105 at 600 px), and the
       // label text size is half of that radius.
       radius -= nPaintWidth;
       rectPaint.setAntiAlias(true);
       
       rectPaint.setStyle(Paint.Style.FILL);  
       canvas.drawCircle(nWidth/2, nHeight/2, radius, rectPaint);
       
       
	   Paint textPaint = new Paint();
	   textPaint.setColor(Color.WHITE);
	   textPaint.setTextSize(radius/2);
	   // Label is the rounded percentage, so 80 of 100 shows 80%.
	   mTextInfo = Math.round(100 * mCurProgress / mProgressMax) + "%";

       int textLen = (int)textPaint.measureText(mTextInfo);
       FontMetrics fm = textPaint.getFontMetrics();  
       float fTxtLeft = (nWidth - textLen)/2;
       
       // Putting the baseline at (height + |ascent|) / 2 places the middle of the ascent on the
       // vertical centre.
       float fTxtTop = (int)(nHeight + Math.abs(fm.ascent))/2;
       canvas.drawText(mTextInfo, fTxtLeft, fTxtTop, textPaint);
	}

	
	public float getProgressMax() {
		return mProgressMax;
	}

	/**
	 * Neither progress setter redraws; a new value shows on the next onDraw.
	 */
	public void setProgressMax(float mProgressMax) {
		this.mProgressMax = mProgressMax;
	}

	public float getCurProgress() {
		return mCurProgress;
	}

	public void setCurProgress(float mCurProgress) {
		this.mCurProgress = mCurProgress;
	}
	
	/**
	 * Only a touch-down changes state; a touch-up just redraws again. Returning true keeps the
	 * view receiving the rest of the gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		//判断执行动作,通过event.getAction()可以获取执行动作的代号
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			float x = event.getX();
			float y = event.getY();
			checkClickPost(x, y);
			postInvalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			postInvalidate();
			break;
		}
		return true;
	}
	
	/**
	 * Edge-exclusive test against rect grown by errValue on every side.
	 */
	public boolean contains(RectF rect, float x, float y, float errValue)
    {
        return (rect.left - errValue) < x && x < (rect.right + errValue) &&
        		(rect.top - errValue) < y && y < (rect.bottom + errValue);
    }
	
	/**
	 * Each rectangle is tested with a 60 px margin, so an 84 px icon answers to a 204 px square.
	 * The four checks run independently, so if both zones of a pair are hit, the later one
	 * (unlock, unalarm) wins.
	 */
	public void checkClickPost(float x, float y)
	{
		if(mLockRect != null && contains(mLockRect, x, y, 60.0f))
		{
			mbLocked = true;
			Log.e("change state:", "lock");
		}
		
		if(mUnlockRect != null && contains(mUnlockRect, x, y, 60.0f))
		{
			mbLocked = false;
			Log.e("change state:", "unlock");
		}
		
		if(mAlarmRect != null && contains(mAlarmRect, x, y, 60.0f))
		{
			mbAlarm = true;
			Log.e("change state:", "alarm");
		}
		
		if(mUnalarmRect != null && contains(mUnalarmRect, x, y, 60.0f))
		{
			mbAlarm = false;
			Log.e("change state:", "unalarm");
		}
	}
}
