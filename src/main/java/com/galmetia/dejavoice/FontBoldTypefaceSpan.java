/*
 * A TypefaceSpan that, after the base class applies its font family, replaces the paint's typeface
 * with the bold font held by BaseActivity. It does this for both drawing and measuring, so
 * measured widths match the rendered text.
 */
package com.galmetia.dejavoice;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Parcel;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Span that draws and measures text with the application's bold font.
 */
public class FontBoldTypefaceSpan extends TypefaceSpan  {

	protected Typeface m_typefaceFont = null;

	public FontBoldTypefaceSpan(Parcel src) {
		super(src);
		
		// The font is read once here, so a later change to BaseActivity.FontBold does not reach
		// spans that already exist.
		m_typefaceFont = BaseActivity.FontBold;
	}

	public FontBoldTypefaceSpan(String family) {
		super(family);
		
		m_typefaceFont = BaseActivity.FontBold;
	}

    @Override
    public void updateDrawState(TextPaint ds) {
    	super.updateDrawState(ds);

        updateTypeface(ds);
    }
    
    @Override
    public void updateMeasureState(TextPaint paint) {
    	super.updateMeasureState(paint);

    	updateTypeface(paint);
    }
    
    protected void updateTypeface(Paint paint) {
    	paint.setTypeface(m_typefaceFont);
    }

}
