/*
 * Draws a CompoundButton as a two-part pill, with mStrOn centred in the left half and mStrOff in
 * the right. The checked state decides which half gets which blue and which label is white. onDraw
 * reads isChecked on every pass and paints over whatever the superclass drew; the string setters
 * do not redraw.
 */
package com.px.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.FontMetrics;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class SwitchColorTextView extends CompoundButton {
	private Context mContext;
	
	private String mStrOn = "设置";
	private String mStrOff = "高级";
	
	private Color mColorOn;
	private Color mColorOff;

	public SwitchColorTextView(Context context) {
		super(context);
		mContext = context;
	}

	public SwitchColorTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public SwitchColorTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public String getStrOn() {
		return mStrOn;
	}

	public void setStrOn(String strOn) {
		this.mStrOn = strOn;
	}

	public String getStrOff() {
		return mStrOff;
	}

	public void setStrOff(String strOff) {
		this.mStrOff = strOff;
	}
	
	public Color getColorOn() {
		return mColorOn;
	}

	public void setColorOn(Color colorOn) {
		this.mColorOn = colorOn;
	}
	
	public Color getColorOff() {
		return mColorOff;
	}

	public void setColorOff(Color colorOff) {
		this.mColorOff = colorOff;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
        int nWidth = getWidth();  
        int nHeight = getHeight();
        
        if(nWidth == 0 || nHeight == 0)
        	return;
        
        boolean bIsCheck = this.isChecked();

        // Stroke width is the height less 4, with round caps, so the caps end 2 px from each edge.
        // For a 200 x 40 view the line runs from 20 to 180 and its caps reach 2 and 198.
        int nPaintSize = (nHeight - 4);
        Paint onPaint = new Paint();
        // The full track takes the light blue when checked and shows it on the right half; when
        // unchecked the two blues swap.
        if(bIsCheck)
        	onPaint.setColor(0xFF33CCFF);
        else
        	onPaint.setColor(0xFF0066CC);
        
        onPaint.setAntiAlias(true);
        onPaint.setStyle(Paint.Style.STROKE);
        onPaint.setStrokeCap(Cap.ROUND);
        onPaint.setStrokeWidth(nPaintSize);
        canvas.drawLine(nPaintSize/2 + 2, nHeight/2,nWidth - nPaintSize/2 - 2, nHeight/2, onPaint);
        
        // Left half is repainted in the other blue: a round-capped line up to nWidth/2 -
        // nPaintSize plus a filled block up to nWidth/2, which gives a square seam at the middle.
        // For 200 x 40 that is a line to 64 and a block from 64 to 100.
        Paint offPaint = new Paint();
        if(bIsCheck)
        	offPaint.setColor(0xFF0066CC);
        else
        	offPaint.setColor(0xFF33CCFF);
        offPaint.setAntiAlias(true);
        offPaint.setStyle(Paint.Style.STROKE);
        offPaint.setStrokeCap(Cap.ROUND);
        offPaint.setStrokeWidth(nPaintSize);
        canvas.drawLine(nPaintSize/2 + 2, nHeight/2,nWidth/2 - nPaintSize, nHeight/2, offPaint);
        
        RectF lineRect = new RectF(nWidth/2 - nPaintSize, 2, nWidth/2 , nHeight - 2);
        offPaint.setStyle(Paint.Style.FILL); 
        canvas.drawRect(lineRect, offPaint);
        
        Paint textPaint = new Paint();
        if(bIsCheck)
        	textPaint.setColor(Color.WHITE);
        else
	        textPaint.setColor(Color.LTGRAY);
	    
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.STROKE); 
        // Text size is half the stroke width. Each label is centred in its own half, and the
        // baseline at (height + |ascent|) / 2 centres the ascent vertically.
        textPaint.setTextSize((nHeight - 4)/2);
        int textLen = (int)textPaint.measureText(mStrOn);
        FontMetrics fm = textPaint.getFontMetrics();  
        float fTxtLeft = (nWidth/2 - textLen)/2;
        float fTxtTop = (int)(nHeight + Math.abs(fm.ascent))/2;
        
        canvas.drawText(mStrOn, fTxtLeft, fTxtTop, textPaint);
        
        textLen = (int)textPaint.measureText(mStrOff);
        fTxtLeft = nWidth/2 + (nWidth/2 - textLen)/2;
        fTxtTop = (int)(nHeight + Math.abs(fm.ascent))/2;
        
        // The two labels use opposite colours: when checked the left label is white and the right
        // one light grey, and the reverse when unchecked.
        if(bIsCheck)
        	textPaint.setColor(Color.LTGRAY);
	    else
		    textPaint.setColor(Color.WHITE);

        canvas.drawText(mStrOff, fTxtLeft, fTxtTop, textPaint);
	}
}
