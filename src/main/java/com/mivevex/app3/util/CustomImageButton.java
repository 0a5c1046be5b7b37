/*
 * Draws the normal button image, then paints a stored text string over it in the color and size
 * given through the setters. The setters only store values and do not request a redraw, so changes
 * show on the next draw. Defaults are empty text, color 0 (fully transparent) and size 0.
 */
package com.mivevex.app3.util;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class CustomImageButton extends ImageButton {

	private String _text;
	private int _color;
	private float _textsize;
	
	public CustomImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		_text = "";
		_color = 0;
		_textsize = 0;
	}

	public void setText(String txtString){
		this._text = txtString;
	}
	
	public void setColor(int color){
		this._color = color;
	}
	
	public void setTextSize(float size){
		this._textsize = size;
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		TextPaint textPaint = new TextPaint();
		textPaint.setColor(_color);
		textPaint.setTextSize(_textsize);
		textPaint.setTextScaleX((float) 0.7);
		// The layout is rebuilt on every draw: text squeezed to 70% width, wrapped and centered in
		// a fixed 250-pixel column, then drawn 40 pixels right and 100 down from the view's
		// corner.
		StaticLayout staticLayout = new StaticLayout(_text, 
				textPaint, 250, Layout.Alignment.ALIGN_CENTER,
				1.0F,0.0F, false);
		canvas.translate(40.0F, 100.0F);
		staticLayout.draw(canvas);
	}
}
