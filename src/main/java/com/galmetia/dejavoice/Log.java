package com.galmetia.dejavoice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

public class Log
{
	public static final String TAG = "Log";
    private static String m_sFileName = null;							// filename for normal (primary) log file
    private static String m_sFileNameAlt = null;						// filename for alternate log file
    
    public static final int LASTLOG_UNSPECIFIED = 0;
    public static final int LASTLOG_NORMAL      = 1;
    public static final int LASTLOG_ALT         = 2;
    private static int m_iLastLogFile = LASTLOG_UNSPECIFIED;
    
    private static ArrayList<String> m_cStoredLogLines = new ArrayList<String>();		// storage for failed log lines
    private static long m_lLogLine = 1;													// the next line number to assign to a log line
    private static boolean m_bLogFailures = true;										// set to true to keep failed log lines and retry writing them later
    
    private static Context m_cContext = null;
    
    private static boolean m_bLoggingEnabled = false;			// This can be used to turn off file logging completely.
    
    public static void enableLogging(boolean bEnable)
    {
    	m_bLoggingEnabled = bEnable;
    }
    
    public static boolean isLoggingEnabled()
    {
    	return m_bLoggingEnabled;
    }
    
    // log to the Android logcat file, and to the log file if logging is enabled
    public static void d( String sTag, String sLine )
    {
    	SimpleDateFormat dtFmt = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault());
    	android.util.Log.v(sTag, dtFmt.format((new Date(System.currentTimeMillis())))+" "+sLine);
    	if (m_bLoggingEnabled)
       	    log(sLine);
    }
    
    /**
     * The exception text goes only to logcat. The file gets the message, which carries this
     * timestamp as well as the one log() adds.
     */
    public static void e( String sTag, String sLine, Exception e )
    {
    	SimpleDateFormat dtFmt = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault());
    	String s = dtFmt.format((new Date(System.currentTimeMillis())))+" "+sLine;
    	android.util.Log.v(sTag, s);
    	android.util.Log.v(sTag, "Exception: "+e.toString());
    	if (m_bLoggingEnabled)
    	    log(s);
    }

    public static void init()
    {
    	init(null);
    }
    
    /**
     * Each field is set only once, from the first non-null value. Later calls do not replace it.
     */
    public static void init(Context context)
    {
        try
        {
           if (m_sFileName == null)
        	   m_sFileName = App.getStorageFileLog();                  // get normal log file for storing log data

           if (context != null)
           {
              if (m_sFileNameAlt == null)
                  m_sFileNameAlt = App.getStorageFileLogAlt(context);  // get alternate log file for storing log data
           }
           
           if (m_cContext == null)
        	   m_cContext = context;
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * Writes one line, preferring the main file and falling back to the alternate one when storage
     * is unavailable. A line that cannot be written is kept in memory and written ahead of the
     * next line that succeeds.
     */
    public static void log( String sLog, boolean bIncludeTimeStamp )
    {
       File file = null;
       boolean bAddHeader = false;
       String sLogFile;
       
       try
       {
    	  // Without a context this cannot set the alternate file name, so it stays null until
    	  // init(context) has run. Until then, lines written while storage is unavailable are only
    	  // stored.
    	  init();
    	  
    	  SimpleDateFormat dtfmt = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault());
          
          sLogFile = m_sFileName;                          // use the main log by default

          if (App.isStorageAvailable() == false)
          {                                                // if for some reason can't write to the SDCARD at this point then try to use the alternate log
             sLogFile = m_sFileNameAlt;
             m_iLastLogFile = LASTLOG_ALT;
          }
          else
          {
              // The state starts as unspecified, so the first write to the main log also picks up
              // any alternate log left from an earlier run.
              if (m_iLastLogFile != LASTLOG_NORMAL)        // if last write was to the alternate log then copy that file to the main log now
                 copyAltLog();
              m_iLastLogFile = LASTLOG_NORMAL;
          }

          if (sLogFile != null && sLogFile.length() > 0)
             file = new File( sLogFile );

          if (file != null && (file.exists() == false || file.canWrite()))     // if the file doesn't exist yet, or it exists and is writable
          {
             if (m_cStoredLogLines.size() > 0 && m_bLogFailures)         // if there are any stored failed log lines, and logging failures is set to on
             {
                final ArrayList<String> storedLogLines = m_cStoredLogLines;

                // The list is swapped before replaying so that replayed lines that fail again go
                // into the new list. They are not added to the list being iterated.
                m_cStoredLogLines = new ArrayList<String>();                     // stash the current log statements and create a new list to keep track of new failures
                int iCount = storedLogLines.size();              // as additional failures occur
                log( "-- Logging "+iCount+" stored log statements --" );

                for (int i=0; i < iCount; i++)
                {
                	final String sStoredLine = storedLogLines.get(i);   // and add them back at this point to keep chronology
                	// Replayed lines get new line numbers and the current time, not the time they
                	// were first logged.
                	log( sStoredLine );
                }

                log( "-- Done logging stored log statements --" );
             }

             Date dNow = Calendar.getInstance().getTime();
             String sDate = dtfmt.format( dNow );
             if (file.exists() == false)
             {
            	// The header and OS info are written only when this call creates the file.
            	bAddHeader = true;
            	file.createNewFile();
             }
             
             BufferedWriter buffer = new BufferedWriter( new FileWriter(file, true), 256 );
      		 
             if (bAddHeader)
             {
                 SimpleDateFormat dtfmtFull = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                 String sDateAndTime = dtfmtFull.format( dNow );
         		 buffer.append("----- LOG START "+sDateAndTime+" -----\r\n");
                 String sOSInfo = App.getOSInfo(m_cContext);
                 buffer.append(sOSInfo);
             }
                              
             if (bIncludeTimeStamp)
             {
         		 // The line counter advances only for timestamped lines. A line logged without a
         		 // timestamp uses no number.
         		 buffer.append(Long.toString(m_lLogLine++)+") ");
                 buffer.append(sDate+" ");
             }

             buffer.append(sLog);
             buffer.append("\r\n");

             buffer.flush();
             buffer.close();
          }
          else if (m_bLogFailures)
             m_cStoredLogLines.add(sLog);        // if there was a failure on this file write then keep track of the failed write, to attempt later
       }
       catch (IOException e2)
       {
    	  // If the log file becomes read only or busy, don't bother storing log lines or keep trying to write to it. Just fall out in this case.
    	  if (e2.toString().toUpperCase().indexOf("EROFS") < 0 && e2.toString().toUpperCase().indexOf("EBUSY") < 0)
    	  {
             if (m_bLogFailures)
                m_cStoredLogLines.add(sLog);    // if there was a failure on this file write then keep track of the failed write, to attempt later
    	  }
       }
    }

    public static void log( String sLog )
    {
       log( sLog, true );
    }
    
    /**
     * Moves the alternate log next to the main log under a stamped name. For example, "log.txt"
     * becomes "log-alt-03-14 09-05-07.txt". The time uses hyphens because it is part of a file
     * name.
     */
    public static void copyAltLog()
    {
       if (m_sFileNameAlt == null || m_sFileNameAlt.length() <= 0)
          return;

       File fileAltLog = new File(m_sFileNameAlt);
       if (fileAltLog.exists() == false || App.isStorageAvailable() == false)
          return;

       long lFileSize = fileAltLog.length();

       SimpleDateFormat dtFmt = new SimpleDateFormat("MM-dd HH-mm-ss", Locale.getDefault());
       String sDateStamp = dtFmt.format(System.currentTimeMillis());
       String sNewLogFile = m_sFileName;
       sNewLogFile = sNewLogFile.replace(".txt", "-alt-"+sDateStamp+".txt");

       // The alternate file is deleted only after a successful copy, so a failed copy leaves it to
       // be tried again.
       if (Utility.copyFile(m_sFileNameAlt, sNewLogFile, true))
       {
    	   fileAltLog.delete();
    	   d(TAG, "copyAltLog() copied file: "+sNewLogFile+" ("+lFileSize+" bytes)");
       }
    }
    
    public static void clear()
    {
    	boolean bClearLog = true;
    	
    	if (bClearLog)
    	{
    		try
    		{
    			init();

    			File file = new File( m_sFileName );
     			if (file.exists())
     			{
     				file.delete();
     			}

				// When file logging is on, this line creates a new file with a fresh header.
				d(TAG,  "clear()" );    			// trace log cleared
    		}
    		catch (Exception e)
    		{    			
    		}
    	}
    	// Numbering is reset even if the delete failed.
    	m_lLogLine = 1;   // reset start line for numbering each log line
    }

    public static void logIntent(Intent intent, String sLogInfo)
    {
    	String sLog = "";

    	try
    	{
    		if (intent != null)
    		{
    		   final Uri uri = intent.getData();
    		   final String sType = intent.getType();
    		   final String sAction = intent.getAction();

    		   final Set<String> cCategories = intent.getCategories();
    		   final ComponentName cComponent = intent.getComponent();
    		   final Bundle extras = intent.getExtras();

    		   Object[] keys;
    		   int iLength = 0;

    		   if (cComponent != null)
    			   sLog += "component: "+cComponent.toString();
    		   else
    			   sLog += "component: <no component>";

    		   if (uri != null)
    			   sLog += ", uri: "+uri.toString();
    		   else
    			   sLog += ", uri: <no url>";

    		   if (sAction != null)
    			   sLog += ", action: "+sAction;
    		   else
    			   sLog += ", action: <no action>";

    		   if (sType != null && sType.length() > 0)
    			   sLog += ", type: "+sType;
    		   else
    			   sLog += ", type: <no type>";

    		   sLog += ", categories: ";
    		   if (cCategories != null)
    		   {
    			   keys = cCategories.toArray();
    			   iLength = keys.length;
    			   // Categories are joined with no separator between them.
    			   for (int i=0; i < iLength; i++)
    				   sLog += keys[i].toString();
    		   }

    		   // This covers both a null set and an empty one.
    		   if (iLength <= 0)
    			   sLog += "<no categories>";

    		   // iLength is reused, so it must be reset here or the categories count would hide an
    		   // empty extras set.
    		   iLength = 0;
    		   sLog += ", extras: ";
    		   if (extras != null)
    		   {
    			   final Set<String> cExtraKeys = extras.keySet();
    			   if (cExtraKeys != null)
    			   {
        			   keys = cExtraKeys.toArray();
        			   iLength = keys.length;

        			   for (int i=0; i < iLength; i++)
        			   {
        				   if (i > 0)
        					   sLog += " ";

         				   Object obj = extras.get(keys[i].toString());
        				   if (obj != null)
        					   sLog += "("+keys[i].toString()+"="+(obj.toString())+")";
        				   else
        					   sLog += "("+keys[i].toString()+"=(null))";
        			   }
    			   }
    		   }
    		   
    		   if (iLength <= 0)
   				   sLog += "<no extras>";
    		}
    		
    		d(TAG,  sLogInfo+" "+sLog );
    	}
    	catch (Exception e)
    	{
			e(TAG, "logIntent()", e);
			// Logs whatever part of the intent description was built before the failure.
			d(TAG, sLog);
    	}
    }
}
