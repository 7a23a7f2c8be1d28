package com.px.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.example.smartbledevctrlv2.R;

public class FlyUnlockViewEx extends View {
	private Context mContext;
	private int mLastDownX = 0;

	private int mCurrX;
	private int mDelX;
	
	private boolean mbLocked = true; 
	private boolean mbDragging = false;
	
	private Bitmap mUnLockBitmap;
	private Bitmap mLockBitmap;

	public interface ICtrlCallBack
	{
		public void onLockStateChanged(boolean bLocked);
	}
	ICtrlCallBack icallBack = null;
	
	public FlyUnlockViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initView();
	}

	public FlyUnlockViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView();
	}

	public FlyUnlockViewEx(Context context) {
		super(context);
		mContext = context;
		initView();
	}
	
	public void setOnLockStateChanged(ICtrlCallBack iLockChangedBack)
	{
		icallBack = iLockChangedBack;
	}
	
	public boolean isLocked()
	{
		return mbLocked;
	}
	
	public void setLocked(boolean bLocked)
	{
		mbLocked = bLocked;
		if(mbLocked)
		{
			mCurrX = 0;
		}else
		{
			// Any value past the track pins the knob at the right end, even before layout.
			mCurrX = Integer.MAX_VALUE;
		}
		postInvalidate();
	}
	
	private void initView() {
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);  
		DisplayMetrics dm = new DisplayMetrics();  
		wm.getDefaultDisplay().getMetrics(dm);
        
        mLockBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_n_lock_f); 
        mUnLockBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_n_unlock_f); 
	}

	@SuppressLint("NewApi") @Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
        int nWidth = getWidth();  
        int nHeight = getHeight();
        if(nWidth == 0 || nHeight == 0)
        	return;
        
        // The knob is 20 px shorter than the view, and each icon is 60% of the knob, centred, plus
        // an 8 px margin. For a height of 60: nSize 40, icon 24, offset 16.
        int nSize = nHeight - 20;
        float fBitmapSize = (float)(nSize * 0.6);
        float fOffset = (nSize - fBitmapSize)/2.0f + 8.0f;
        
        RectF lockRect = new RectF(fOffset, 
        								fOffset,
        								fOffset + fBitmapSize, 
        								fOffset + fBitmapSize);
        
        RectF unlockRect = new RectF(nWidth - fBitmapSize - fOffset, 
        								fOffset,
        								nWidth - fOffset, 
        								fOffset + fBitmapSize);
        try {
            canvas.drawBitmap(mLockBitmap, null, lockRect, null);
            canvas.drawBitmap(mUnLockBitmap, null, unlockRect, null);
		}catch(Exception e)
		{}
        
        Paint boundPaint = new Paint();
        boundPaint.setColor(0xAF6699FF);
        boundPaint.setAntiAlias(true);
        boundPaint.setStyle(Paint.Style.STROKE);
        boundPaint.setStrokeCap(Cap.ROUND);
        boundPaint.setStrokeWidth(nSize);
        
        Paint grayPaint = new Paint();
        grayPaint.setColor(0x6F6F6F6F);
        grayPaint.setAntiAlias(true);
        grayPaint.setStyle(Paint.Style.STROKE);
        grayPaint.setStrokeCap(Cap.ROUND);
        grayPaint.setStrokeWidth(nSize);
       
        // The track ends are inset by half the stroke plus 10, so the round caps stay inside the
        // view.
        canvas.drawLine(nSize/2 + 10, nHeight/2,nWidth - nSize/2 - 10, nHeight/2, grayPaint);
        
        RectF backgroundRect = new RectF(5, 5, nWidth - 5, nHeight - 5);
        float rx = backgroundRect.height() / 2;    // for circle, the rx / ry should be same.
        float ry = rx;
        boundPaint.setStrokeWidth(10);
        canvas.drawRoundRect(backgroundRect, rx, ry, boundPaint);
        
        int nLeft = 10;
        int nTop = 10;
        // Knob left edge: 10 when locked, finger x + 10 while dragging, pinned at nWidth - nSize -
        // 8 near the right. For a 300x60 view (nSize 40), x 100 gives 110 and x 242 or more 252.
        if(mCurrX > 0)
        {
        	if(mCurrX < (nWidth - nSize - 18))
        	{
        	 	nLeft += mCurrX;
        	}else
        	{
        		nLeft = nWidth - nSize - 8;
        	}
        }
        
        RectF ovalc = new RectF(nLeft, nTop, nLeft + nSize, nTop + nSize);
        grayPaint.setStyle(Paint.Style.FILL);
        grayPaint.setStrokeWidth(4);
        grayPaint.setColor(0x9F6699FF);
        canvas.drawArc(ovalc,  0, 360.0f, false,  grayPaint);
        
        Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whitePaint.setStyle(Paint.Style.STROKE);
        whitePaint.setStrokeCap(Cap.ROUND);
        whitePaint.setColor(0xBFFFFFFF);
        whitePaint.setStrokeWidth(4);

        canvas.drawArc(ovalc,  0, 360.0f, false, whitePaint); 
        
        // Outside a drag the lock state is re-derived here from mCurrX on every draw: exactly 0
        // means locked, any other value unlocked. The callback fires only when that flips, so
        // listeners are called from inside onDraw on the UI thread.
        try {
        	boolean bPreLocked = mbLocked;
	        if(mbDragging)
	        {
	        	// the release decides the state
	        }else if(mCurrX == 0)
	        {
	        	mbLocked = true;
	        }else
	        {
	        	mbLocked = false;
	        } 
	        
	        if(bPreLocked != mbLocked)
	        {
	        	if(icallBack != null)
	        	{
	        		icallBack.onLockStateChanged(mbLocked);
	        	}
	        }
	        
	        if(mbLocked)
	        {
	        	canvas.drawBitmap(mLockBitmap, null, lockRect, null);
	        }else
	        {
	        	canvas.drawBitmap(mUnLockBitmap, null, unlockRect, null);
	        }
		}catch(Exception e)
		{}
		
	}
	
	private int mCurStep = 0;
	public void stepAdd()
	{
		mCurStep++;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		//判断执行动作,通过event.getAction()可以获取执行动作的代号

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastDownX = (int)event.getX();
			mbDragging = true;
			break;
		case MotionEvent.ACTION_MOVE:
			// During a drag mCurrX is the raw touch x; the lock state waits for the release.
			mCurrX = (int)event.getX();
			mDelX = mCurrX - mLastDownX;
			postInvalidate();
			break;
		// A cancelled drag snaps the knob back to the end of the current state.
		case MotionEvent.ACTION_CANCEL:
			mbDragging = false;
			setLocked(mbLocked);
			break;
		// On release the knob snaps to an end. A rightward drag of 10 px or more that ends past
		// half the width unlocks (mCurrX = nWidth). A leftward drag, or a tap that moved under
		// 10 px, locks, except that a tap in the right sixth unlocks. For a width of 300, a tap at
		// x 260 (> 250) unlocks.
		case MotionEvent.ACTION_UP:
			// snap the knob to either the locked or the unlocked end
			mbDragging = false;
			mCurrX = (int)event.getX();
			mDelX = mCurrX - mLastDownX;
			int nWidth = getWidth();
			if(mDelX >= 10)
			{
				if(mCurrX > nWidth/2)
				{
					mCurrX = nWidth;
				}else
				{
					mCurrX = 0;
				}
			}else
			{
				int nDistance = 10;
				int nDragDistance = Math.abs(mDelX);
				if(nDistance > nDragDistance)
				{
					if(mCurrX < nWidth/6)
					{
						mCurrX = 0;
					}else if(mCurrX > nWidth - nWidth/6)
					{
						mCurrX = nWidth;
					}else
					{
						mCurrX = 0;
					}
				}else
				{
					mCurrX = 0;
				}
			}
			postInvalidate();
			break;
		}
		// Returning true keeps MOVE and UP events coming after DOWN.
		return true;
	}
}
