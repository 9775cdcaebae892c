/*
 * A LinearLayout that can draw one chosen child above its siblings by remapping the order children
 * are drawn in. setTopChildIndex stores the index and turns the custom order on for a non-negative
 * index, or off for a negative one.
 */
package com.galmetia.dejavoice;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class VoiceLinearLayout extends LinearLayout
{
	public  final static String TAG = "VoiceLinearLayout";
	protected int     m_iTopChildIndex = -1;
	
	//--------------------------------------------------------------------------
	public VoiceLinearLayout(Context context)
	{
		super(context);
	}
	
	//--------------------------------------------------------------------------
	public VoiceLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	//--------------------------------------------------------------------------
	public VoiceLinearLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	//--------------------------------------------------------------------------
	// Draws the selected top child last so it appears above its siblings
	@Override
	protected int getChildDrawingOrder(int childCount, int i)
	{
		int iResult = super.getChildDrawingOrder(childCount, i);
		
		// With four children and a top index of 1, drawing steps 0 to 3 draw children 0, 2, 3 and
		// then 1. The index must be below childCount.
		if (m_iTopChildIndex >= 0)
		{
			if (i == (childCount - 1))
			{
				iResult = m_iTopChildIndex;
			}
			else if (i >= m_iTopChildIndex)
			{
				iResult = i + 1;
			}
			else
			{
				iResult = i;
			}
		}
		
		return(iResult);
	}

	//--------------------------------------------------------------------------
	public void setTopChildIndex(int iIndex)
	{
		// Skipping an unchanged index avoids toggling the drawing order again.
		if (m_iTopChildIndex != iIndex)
		{
			m_iTopChildIndex = iIndex;
			
			setChildrenDrawingOrderEnabled(m_iTopChildIndex >= 0);
		}
	}
}
