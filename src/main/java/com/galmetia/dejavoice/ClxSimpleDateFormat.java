/*
 * Supplies date, time and date-time formatters with fixed numeric patterns and 24-hour time in the
 * default locale, and formats epoch milliseconds with the combined pattern. The Context arguments
 * are not read.
 */
package com.galmetia.dejavoice;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ClxSimpleDateFormat
{
	public static final String TAG = "ClxSimpleDateFormat";
	
	public static SimpleDateFormat getDateFormatCL( Context context )
	{
		SimpleDateFormat dtFmt = new SimpleDateFormat( "yyyy-MM-dd", Locale.getDefault() );
		return dtFmt;
	}
	
	public static SimpleDateFormat getTimeFormatCL( Context context )
	{
		SimpleDateFormat dtFmt = new SimpleDateFormat( "HH:mm:ss", Locale.getDefault() );
		return dtFmt;
	}
	
	public static SimpleDateFormat getDateTimeFormatCL( Context context )
	{
		SimpleDateFormat dtFmt = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.getDefault() );
		return dtFmt;
	}
	
	public static String formatCL( Context context, long lTime )
	{
		// A fresh formatter is built per call because a SimpleDateFormat instance is not
		// thread-safe to share.
		SimpleDateFormat dtFmt = getDateTimeFormatCL( context );
		
		return dtFmt.format( new Date( lTime ) );
	}
}
