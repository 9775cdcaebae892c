/*
 * A ScrollView that does not take over a drag when the drag starts inside one registered child
 * view, leaving those moves to that view. setSupressScroll registers the view.
 * onInterceptTouchEvent records on touch-down whether the touch landed inside it, refuses to
 * intercept moves while that flag is set, and clears the flag on touch-up.
 */
package com.galmetia.dejavoice;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class VoiceScrollView extends ScrollView
{
	public  final static String TAG = "VoiceScrollView";
	
	protected View m_viewSupressScrollView = null;
	protected boolean m_bSupressMove       = false;
	
	//--------------------------------------------------------------------------
	public VoiceScrollView(Context context)
	{
		super(context);
	}
	
	//--------------------------------------------------------------------------
	public VoiceScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	//--------------------------------------------------------------------------
	public VoiceScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	//--------------------------------------------------------------------------
	// Does not intercept moves that started inside the suppress-scroll view
	@Override
	public boolean onInterceptTouchEvent(MotionEvent me)
	{
		// Starting true means events are passed to ScrollView's own interception unless a move is
		// suppressed.
		boolean bResult = true;
		int x = 0;
		int y = 0;
		
		
		switch (me.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				// Each gesture starts unsuppressed, even when the last one ended without an up
				// reaching this method.
				m_bSupressMove = false;
				if (m_viewSupressScrollView != null)
				{
					// The scroll offset turns the touch into content coordinates. The bounds come
					// from the view's own parent, so the test lines up only when that parent's
					// coordinates match the scrolled content.
					y = (int)(me.getY() + getScrollY());
					x = (int)(me.getX() + getScrollX());
					
					// The edges count as inside.
					if ((m_viewSupressScrollView.getTop()     <= y) &&
				        (m_viewSupressScrollView.getBottom()  >= y) &&
				        (m_viewSupressScrollView.getLeft()    <= x) &&
				        (m_viewSupressScrollView.getRight()   >= x))
					{
						m_bSupressMove = true;
					}
				}
				break;
				
			case MotionEvent.ACTION_UP:
				m_bSupressMove = false;
				break;
				
			case MotionEvent.ACTION_MOVE:
				// A suppressed move returns false without calling the superclass, so the scroll
				// view never starts dragging for this gesture.
				if (m_bSupressMove)
					bResult = false;
				break;
		}

		if (bResult)
			bResult = super.onInterceptTouchEvent(me);
		
		return(bResult);
	}
	
	//--------------------------------------------------------------------------
	@Override
	public boolean onTouchEvent(MotionEvent me)
	{
		boolean bResult = false;
		
		// Touches that reach the scroll view itself get the normal ScrollView handling.
		bResult = super.onTouchEvent(me);
		
		return(bResult);
	}
	
	//--------------------------------------------------------------------------
	public void setSupressScroll(View viewSupressScroll)
	{
		// Passing null turns the suppression off for later gestures.
		m_viewSupressScrollView = viewSupressScroll;
	}
}
