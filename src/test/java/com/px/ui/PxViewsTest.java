/*
 * Each test builds a control from the application context and sends touches straight to its
 * onTouchEvent. It then measures, lays out and draws the control with draw. Results are read from
 * the control's getters or by sampling pixels of the bitmap. Native graphics mode makes those
 * pixels real rendered output, so the colour checks mean something.
 */
package com.px.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The com.px.ui controls, laid out at a real size, driven by their own touch handling and drawn
 * on a bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PxViewsTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * EXACTLY specs force the given size whatever the view prefers; laying out at the origin makes
     * view coordinates equal bitmap pixels, which every pixel check relies on.
     */
    private static Bitmap draw(View view, int width, int height)
    {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void touch(View view, int action, float x, float y)
    {
        // Down time, event time and meta state are all 0. Calling onTouchEvent directly skips
        // dispatch and any touch listener; recycle returns the event to the pool.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    /** Presses at down and lets go at up on a 300x60 unlock bar, then draws it. */
    private static boolean release(FlyUnlockViewEx view, float down, float up)
    {
        // y 30 is the vertical middle of the 60 px bar.
        touch(view, MotionEvent.ACTION_DOWN, down, 30);
        touch(view, MotionEvent.ACTION_UP, up, 30);
        draw(view, 300, 60);
        return view.isLocked();
    }

    @Test
    public void flyUnlockSlidesToUnlockAndBack()
    {
        FlyUnlockViewEx view = new FlyUnlockViewEx(context);
        final List<Boolean> heard = new ArrayList<Boolean>();
        view.setOnLockStateChanged(new FlyUnlockViewEx.ICtrlCallBack()
        {
            public void onLockStateChanged(boolean bLocked)
            {
                // Records each callback value in order, for the list check below.
                heard.add(bLocked);
            }
        });
        // Unlocked before its first layout, it is drawn unlocked without a callback.
        view.setLocked(false);
        draw(view, 300, 60);
        assertFalse(view.isLocked());
        view.setLocked(true);
        draw(view, 300, 60);

        // Mid-drag the state holds; the release decides it.
        touch(view, MotionEvent.ACTION_DOWN, 20, 30);
        touch(view, MotionEvent.ACTION_MOVE, 120, 30);
        draw(view, 300, 60);
        assertTrue(view.isLocked());
        // Released at 200, past 150, so the bar unlocks; then a release at 100, moving left far
        // more than 10 px, locks it again.
        assertFalse(release(view, 120, 200));
        assertTrue(release(view, 280, 100));
        // The list must hold exactly these two values in this order, so no other step up to here
        // may call back.
        assertEquals(List.of(false, true), heard);

        view.setLocked(false);
        draw(view, 300, 60);
        assertFalse(view.isLocked());
        // A tap at 20 is far from the right sixth, so it locks.
        assertTrue(release(view, 20, 20));
        view.setLocked(false);
        view.setLocked(true);
        assertTrue(view.isLocked());
    }

    @Test
    public void flyUnlockReleaseSnapping()
    {
        FlyUnlockViewEx view = new FlyUnlockViewEx(context);
        // A slide right unlocks only past half the width.
        assertTrue(release(view, 20, 150));
        // 150 is exactly half of 300 and stays locked; 151 unlocks, so the boundary is strict.
        assertFalse(release(view, 20, 151));
        // A tap, or a move left under 10 px, unlocks only in the right sixth.
        assertTrue(release(view, 240, 240));
        assertFalse(release(view, 260, 260));
        // 265 to 256 moves left 9 px and ends inside the sixth, so it unlocks; 270 to 260 moves 10
        // px, which is not under 10, so it locks.
        assertFalse(release(view, 265, 256));
        assertTrue(release(view, 270, 260));
    }

    /** True when the ring's left (unlock) segment is drawn grey rather than with the gradient. */
    private static boolean unlockSegmentGrey(Bitmap bitmap, int size)
    {
        // For size 600: (600 - 2*66)/2 + (100 - 8)/2 = 234 + 46 = 280, so the sample is at (20,
        // 300). For size 180 it is 70 + 11 = 81, at (9, 90).
        int ringOffset = (size - 2 * (size / 9)) / 2 + (size / 6 - 8) / 2;
        int pixel = bitmap.getPixel(size / 2 - ringOffset, size / 2);
        // Grey means the channels lie within 8 of each other; alpha above 0 rules out the
        // transparent background.
        return Math.abs(Color.red(pixel) - Color.green(pixel)) < 8
                && Math.abs(Color.green(pixel) - Color.blue(pixel)) < 8 && Color.alpha(pixel) > 0;
    }

    @Test
    public void roundControlTapsSetStateAndRingShowsProgress()
    {
        RoundControlViewV5 view = new RoundControlViewV5(context);
        Bitmap first = draw(view, 600, 600);
        assertTrue(unlockSegmentGrey(first, 600));
        // A tap at the left middle, inset 66 = 600/9, takes the unlock segment off grey; the tap
        // at the top middle, same inset, brings grey back.
        touch(view, MotionEvent.ACTION_DOWN, 66, 300);
        assertFalse(unlockSegmentGrey(draw(view, 600, 600), 600));
        touch(view, MotionEvent.ACTION_DOWN, 300, 66);
        assertTrue(unlockSegmentGrey(draw(view, 600, 600), 600));

        // The progress ring runs clockwise from three o'clock: a quarter reaches six o'clock.
        view.setProgressMax(400);
        view.setCurProgress(100);
        Bitmap bitmap = draw(view, 600, 600);
        // (385, 385) lies below and right of centre (300, 300), inside the quarter that 100 of 400
        // covers; (180, 300) is at nine o'clock, not yet reached.
        int inside = Color.red(bitmap.getPixel(385, 385));
        int outside = Color.red(bitmap.getPixel(180, 300));
        assertTrue(inside + " > " + outside, inside > outside + 40);
        // The centre label follows the progress too.
        assertFalse(Bitmap.createBitmap(first, 230, 230, 140, 140)
                .sameAs(Bitmap.createBitmap(bitmap, 230, 230, 140, 140)));
        view.setCurProgress(400);
        // At 400 of 400 the nine o'clock point takes the same red as the covered point.
        assertEquals(inside, Color.red(draw(view, 600, 600).getPixel(180, 300)));
    }

    @Test
    public void roundControlHitAreas()
    {
        RoundControlViewV5 view = new RoundControlViewV5(context);
        RectF rect = new RectF(100, 100, 200, 200);
        // With 60 as the last argument, a point 59 px left of the rect counts; one 60 px left or
        // 60 px below does not.
        assertTrue(view.contains(rect, 41, 150, 60));
        assertFalse(view.contains(rect, 40, 150, 60));
        assertFalse(view.contains(rect, 150, 260, 60));

        // On a small view the lock and unlock areas overlap; unlock, checked later, wins.
        assertTrue(unlockSegmentGrey(draw(view, 180, 180), 180));
        touch(view, MotionEvent.ACTION_DOWN, 40, 40);
        assertFalse(unlockSegmentGrey(draw(view, 180, 180), 180));
    }

    /** The brightest grey level of the text in one half of the switch. */
    private static int labelLevel(Bitmap bitmap, int from, int to)
    {
        int level = 0;
        for (int x = from; x < to; x++)
        {
            for (int y = 0; y < bitmap.getHeight(); y++)
            {
                int pixel = bitmap.getPixel(x, y);
                // The smallest channel is the grey level: 0x33CCFF gives 0x33 and 0x0066CC gives
                // 0, while light text rises well above both.
                level = Math.max(level, Math.min(Color.red(pixel), Math.min(Color.green(pixel), Color.blue(pixel))));
            }
        }
        return level;
    }

    @Test
    public void switchColorTextViewSwapsColoursWhenClicked()
    {
        SwitchColorTextView view = new SwitchColorTextView(context);
        view.setStrOn("ON");
        view.setStrOff("OFF");
        Bitmap off = draw(view, 200, 60);
        // One click checks the switch.
        view.performClick();
        assertTrue(view.isChecked());
        Bitmap on = draw(view, 200, 60);

        // y 5 lies above the text: the left half goes from 0xFF33CCFF to 0xFF0066CC when checked,
        // and the right half does the reverse.
        assertEquals(0xFF33CCFF, off.getPixel(50, 5));
        assertEquals(0xFF0066CC, on.getPixel(50, 5));
        assertEquals(0xFF0066CC, off.getPixel(150, 5));
        assertEquals(0xFF33CCFF, on.getPixel(150, 5));
        assertTrue(labelLevel(on, 0, 100) > labelLevel(off, 0, 100));
        assertTrue(labelLevel(off, 100, 200) > labelLevel(on, 100, 200));
    }
}
