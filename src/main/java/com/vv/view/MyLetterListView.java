/*
 * A vertical index bar of 27 rows that draws each letter centred in its row and maps touches to
 * rows. dispatchTouchEvent keeps the chosen row in choose and calls the listener only when that
 * row changes. onDraw reads choose to darken the bar and highlight the letter.
 */
package com.vv.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The letter bar beside the lists: '#' then A to Z from top to bottom. A touch or slide reports
 * the letter under the finger once each time it changes.
 */
public class MyLetterListView extends View {
	private static final String[] letters = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	/**
	 * -1 while no finger is down; otherwise the highlighted row.
	 */
	private int choose = -1;
	private Paint paint = new Paint();

	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}

	public MyLetterListView(Context context) {
		super(context);
	}

	public MyLetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyLetterListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.onTouchingLetterChangedListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 触摸时加深背景
		if (choose != -1) {
			canvas.drawColor(Color.argb(0x40, 0, 0, 0));
		}
		int width = getWidth();
		float singleHeight = (float) getHeight() / letters.length;
		paint.setAntiAlias(true);
		// The smaller of 80% of a row's height and 80% of the width; for example a 540 px by 30 px
		// bar has rows of 20 px and text of 16 px.
		paint.setTextSize(Math.min(singleHeight * 0.8f, width * 0.8f));
		for (int i = 0; i < letters.length; i++) {
			paint.setColor(i == choose ? Color.BLUE : Color.DKGRAY);
			paint.setFakeBoldText(i == choose);
			float x = (width - paint.measureText(letters[i])) / 2;
			// The baseline is the row's top plus half of the row height plus the text size: row 1
			// with 20 px rows and 16 px text lands at 20 + 18 = 38.
			float y = singleHeight * i + (singleHeight + paint.getTextSize()) / 2;
			canvas.drawText(letters[i], x, y, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// For example, height 540 and y 110 give 110 / 540 * 27 = 5.5, so row 5, "E"; touches
		// above or below the bar are clamped to "#" or "Z".
		int index = (int) (event.getY() / getHeight() * letters.length);
		if (index < 0) {
			index = 0;
		} else if (index >= letters.length) {
			index = letters.length - 1;
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (index != choose) {
				choose = index;
				if (onTouchingLetterChangedListener != null) {
					onTouchingLetterChangedListener.onTouchingLetterChanged(letters[index]);
				}
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Clearing on release lets the next touch report the same letter again.
			choose = -1;
			invalidate();
			break;
		}
		// Always claims the event, so the whole gesture up to the release comes here.
		return true;
	}
}
