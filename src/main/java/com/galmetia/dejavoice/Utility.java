/*
 * Static helpers used across the app. They fill numbered placeholders in strings, read assets and
 * streams into strings or bytes, fill Spinners from arrays and select an item by id, build a
 * coloured category box, and copy files. SpinnerItem is the item type selectSpinnerItemByID casts
 * adapter entries to, so spinners searched that way must be filled with SpinnerItem objects, for
 * instance through fillSpinner. Most helpers log failures and return null or false instead of
 * throwing.
 */
package com.galmetia.dejavoice;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

public class Utility
{
	public static final String  TAG = "Utility";
	
	//--------------------------------------------------------------------------
	public static String getString(String sFormatString, String[] sVars)
	{
		// sVars[i] replaces every "%" followed by i + 1, in index order, and null entries leave
		// their placeholder in place. For example, ("%1 of %2", {"3", "5"}) gives "3 of 5".
		int n = sVars.length;
		String sResultString = sFormatString;
		
		for (int i = 0; i < n; i++)
		{
			if (sVars[i] == null)
				continue;
			
			sResultString = sResultString.replace("%" + (i + 1), sVars[i]);
		}
		
		return(sResultString);
	}
	
	//--------------------------------------------------------------------------
	public static String getString(String sText, String sVar1, String sVar2, String sVar3, String sVar4, String sVar5, String sVar6, String sVar7)
	{
		// sVar1 normally fills "%1", but if the text has no "%1" and does have "%d", it fills "%d"
		// instead. For example, ("Found %d items", "4") gives "Found 4 items".
		if (sVar1 != null)
		{
			if ((sText.indexOf("%1") < 0) && (sText.indexOf("%d") >= 0))
				sText = sText.replace("%d", sVar1);
			else
				sText = sText.replace("%1", sVar1);
		}
		
		if (sVar2 != null) sText = sText.replace("%2", sVar2);
		if (sVar3 != null) sText = sText.replace("%3", sVar3);
		if (sVar4 != null) sText = sText.replace("%4", sVar4);
		if (sVar5 != null) sText = sText.replace("%5", sVar5);
		if (sVar6 != null) sText = sText.replace("%6", sVar6);
		if (sVar7 != null) sText = sText.replace("%7", sVar7);
		
		return(sText);
	}

	//--------------------------------------------------------------------------
	public static String getString(String sText, String sVar1, String sVar2, String sVar3, String sVar4, String sVar5, String sVar6)
	{
		// The shorter overloads pass null for the rest, so higher placeholders stay in the text.
		return(getString(sText, sVar1, sVar2, sVar3, sVar4, sVar5, sVar6, null));
	}

	//--------------------------------------------------------------------------
	public static String getString(String sText, String sVar1, String sVar2, String sVar3, String sVar4, String sVar5)
	{
		return(getString(sText, sVar1, sVar2, sVar3, sVar4, sVar5, null, null));
	}

	//--------------------------------------------------------------------------
	public static String getString(String sText, String sVar1, String sVar2, String sVar3, String sVar4)
	{
		return(getString(sText, sVar1, sVar2, sVar3, sVar4, null, null, null));
	}

	//--------------------------------------------------------------------------
	public static String getString(String sText, String sVar1, String sVar2, String sVar3)
	{
		return(getString(sText, sVar1, sVar2, sVar3, null, null, null, null));
	}

	//--------------------------------------------------------------------------
	public static String getString(String sText, String sVar1, String sVar2)
	{
		return(getString(sText, sVar1, sVar2, null, null, null, null, null));
	}

	//--------------------------------------------------------------------------
	public static String getString(String sText, String sVar1)
	{
		return(getString(sText, sVar1, null, null, null, null, null, null));
	}

	//--------------------------------------------------------------------------
	public static String getAssetAsString(Context myContext, String sAssetFile)
	{
		String sResult = null;

		try
		{
			// Opens the file through the context's AssetManager. A missing asset throws, is
			// logged, and gives null.
			InputStream isContent = myContext.getResources().getAssets().open(sAssetFile);
			
			sResult = getStringFromInputStream(isContent);
			isContent.close();
		}
		catch (Exception e)
		{
			Log.e(TAG,"getAssetAsString()", e);
		}
		
		return(sResult);
	}

	//--------------------------------------------------------------------------
	public static String getStringFromInputStream(InputStream isSource)
	{
		// With no encoding given, the platform default charset is used unless the data starts with
		// a UTF-8 byte order mark.
		return(getStringFromInputStream(isSource, null));
	}

	//--------------------------------------------------------------------------
	public static String getStringFromInputStream(InputStream isSource, String sEncoding)
	{
		String sResult = null;
		byte[] cbData  = null;
		
		int   iOffset  = 0;
		
		try
		{
			cbData = getBytesFromInputStream(isSource);
				
			// Skip a UTF-8 byte order mark
			if ((cbData.length >= 3) && (cbData[0] == (byte)0xEF) && (cbData[1] == (byte)0xBB) && (cbData[2] == (byte)0xBF))
			{
				// Decoding starts after the three mark bytes. The mark implies UTF-8 only when the
				// caller named no encoding.
				iOffset = 3;
				if (sEncoding == null)
					sEncoding = "UTF8";
			}

			if (sEncoding == null)
			{
				sResult = new String(cbData, iOffset, cbData.length - iOffset);
			}
			else
			{
				// An unknown encoding name throws, is logged, and gives null.
				sResult = new String(cbData, iOffset, cbData.length - iOffset, sEncoding);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG,"getStringFromInputStream()" ,e);
		}
		
		return(sResult);
	}

	//--------------------------------------------------------------------------
	public static byte[] getBytesFromInputStream(InputStream isSource)
	{
		byte[] cbBuffer  = new byte[1024];
		ByteArrayOutputStream cbBAOS = new ByteArrayOutputStream();
		
		try
		{
			// Copies in 1024-byte chunks until read returns 0 or less. The stream is not closed
			// here; getAssetAsString closes it itself.
			int iLen = isSource.read(cbBuffer, 0, 1024);
			while(iLen > 0)
			{
				cbBAOS.write(cbBuffer, 0, iLen);
				iLen = isSource.read(cbBuffer, 0, 1024);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG,"getBytesFromInputStream()" ,e);
		}
		
		// Never null: after a read error, the bytes collected so far are returned.
		return(cbBAOS.toByteArray());
	}

	//--------------------------------------------------------------------------
	public static void fillSpinner(Spinner spSpinner, Context contextActivity, Object[] arrayData)
	{
		// Defaults to no sorting and the normal item layout.
		fillSpinner(spSpinner, contextActivity, arrayData, false);
	}
	
	//--------------------------------------------------------------------------
	public static void fillSpinner(Spinner spSpinner, Context contextActivity, Object[] arrayData, boolean bDoSort)
	{
		fillSpinner(spSpinner, contextActivity, arrayData, bDoSort, false);
	}
	
	//--------------------------------------------------------------------------
	public static void fillSpinner(Spinner spSpinner, Context contextActivity, Object[] arrayData, boolean bDoSort, boolean bSmall)
	{
		if (bSmall)
			fillSpinner(spSpinner, contextActivity, arrayData, bDoSort, android.R.layout.simple_spinner_item);
		else
			fillSpinner(spSpinner, contextActivity, arrayData, bDoSort, android.R.layout.simple_spinner_item);
	}
	
	//--------------------------------------------------------------------------
	public static void fillSpinner(Spinner spSpinner, Context contextActivity, Object[] arrayData, boolean bDoSort, int iResourceLayout)
	{
		// Sorts the caller's array in place by natural ordering, so the elements must be mutually
		// Comparable, such as SpinnerItem, which orders by name. A null array gives an empty
		// spinner.
		if (bDoSort && (arrayData != null))
			Arrays.sort(arrayData);
	
		ArrayAdapter<Object> arrayadapterSpinner = new ArrayAdapter<Object>(contextActivity, iResourceLayout);
		
		if (arrayData != null)
		{
			int n = arrayData.length;
			for (int i = 0; i < n; i++)
			{
				arrayadapterSpinner.add(arrayData[i]);
			}
		}
		
		// Open drop-down rows always use the platform drop-down layout, whatever layout was passed
		// for the closed view.
		arrayadapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		spSpinner.setAdapter(arrayadapterSpinner);
	}
	
	//--------------------------------------------------------------------------
	public static void createCategoryBox(Context context, LinearLayout layoutCategoryBox, int iColor, int iColorBorder)
	{
		View viewCategoryLayout = null;
		ImageView imgViewCategory = null;
		LinearLayout layoutBorder = null;
		
		try
		{
			// Clears the box, pads it 2 pixels on every side, and fills the inside with an image.
			// The image shows iColor, and the box's own background shows through the padding as a
			// border of iColorBorder.
			layoutCategoryBox.removeAllViews();

			// The entry's category box is the border, and an image filling it shows the colour.
			viewCategoryLayout = layoutCategoryBox;
			imgViewCategory = new ImageView(context);
			layoutCategoryBox.setPadding(2, 2, 2, 2);
			layoutCategoryBox.addView(imgViewCategory, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			
			// findViewById also matches the view it is called on, so this finds the box itself
			// when it carries LinearLayoutCategory. If neither the box nor a child has that id,
			// the lookup gives null and the next step after the image colouring throws, which is
			// logged.
			layoutBorder = (LinearLayout)viewCategoryLayout.findViewById(R.id.LinearLayoutCategory);
	
			imgViewCategory.setBackgroundColor(iColor);
			layoutBorder.setBackgroundColor(iColorBorder);
		}
		catch (Exception e)
		{
			Log.e(TAG,"createCategoryBox()", e);
		}
	}


	//--------------------------------------------------------------------------
	protected static boolean copyFile(String sInFile, String sOutFile, boolean bOverwrite)
	{
		// Copies only when the source exists and the target is missing or bOverwrite is set.
		// Otherwise it returns false without touching anything. True means both streams were
		// closed.
		boolean bResult = false;
		File fileIn = new File(sInFile);
		File fileOut = new File(sOutFile);
		FileInputStream fis = null;
		FileOutputStream fos = null;
		byte[] cbBuffer = new byte[1024];
		
		File fileDir = null;
		
		try
		{
			if (fileIn.exists() && (!fileOut.exists() || bOverwrite))
			{
				if (fileOut.exists())
					fileOut.delete();
	
				fileDir = fileOut.getParentFile();
				// mkdir creates a single level, so a missing grandparent makes opening the output
				// throw and the copy return false. A bare file name has no parent, which also
				// throws here and returns false.
				if (fileDir.exists() == false)
					fileDir.mkdir();

				fis = new FileInputStream(fileIn);
				fos = new FileOutputStream(fileOut);
				
				int iLen = fis.read(cbBuffer);

				while(iLen > 0)
				{
					fos.write(cbBuffer, 0, iLen);
					iLen = fis.read(cbBuffer);
				}
				
				fis.close();
				fos.close();
				
				bResult = true;
			}
		}
		catch (Exception e)
		{
			Log.e(TAG,"copyFile()", e);
		}
		
		return(bResult);
	}
	
	//--------------------------------------------------------------------------
	public static boolean selectSpinnerItemByID(Spinner spinner, long lItemID)
	{
		// Selects the first item whose m_lId matches and returns whether one was found. Every
		// adapter item must be a SpinnerItem or the cast throws.
		boolean bResult = false;
		SpinnerAdapter adapter = spinner.getAdapter();
		SpinnerItem item = null;
		
		int n = adapter.getCount();
		for (int i = 0; i < n; i++)
		{
			item = (SpinnerItem)adapter.getItem(i);
			if (item.m_lId == lItemID)
			{
				spinner.setSelection(i);
				bResult = true;
				break;
			}
		}
		
		return(bResult);
	}
	
	//==============================================================================
	// Inner classes
	//==============================================================================
	public static class SpinnerItem implements Comparable<SpinnerItem>
	{
		/**
		 * The constructor used sets either m_lId or m_sId, and the other keeps its default of 0 or
		 * null. An id of 0 can therefore match items built with a string id. toString returns the
		 * name, which is what ArrayAdapter shows.
		 */
		public String m_sName = null;
		public long   m_lId   = 0;
		public String m_sId   = null;
		public Object m_oObject = null;
		
		public SpinnerItem(String sName, long lId)
		{
			m_sName = sName;
			m_lId   = lId;
		}
		
		public SpinnerItem(String sName, String sId)
		{
			m_sName = sName;
			m_sId   = sId;
		}
		
		public String toString()
		{
			return(m_sName);
		}
		
		public SpinnerItem(String sName, long lId, Object  oObject)
		{
			this(sName, lId);
			
			m_oObject = oObject;
		}
		
		public SpinnerItem(String sName, String sId, Object  oObject)
		{
			this(sName, sId);
			
			m_oObject = oObject;
		}
		
		public int getInt()
		{
			// Casts the long id to int, keeping only the low 32 bits for values outside the int
			// range.
			return((int)m_lId);
		}		

		@Override
		public int compareTo(SpinnerItem another)
		{
			if (!(another instanceof SpinnerItem))
				throw new ClassCastException();
				
			// Orders by name with the case-sensitive String.compareTo, so "Zebra" sorts before
			// "apple".
			return this.toString().compareTo(another.toString());
		}
	}
}
