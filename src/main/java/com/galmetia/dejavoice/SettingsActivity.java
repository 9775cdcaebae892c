/*
 * Screen for editing preferences kept in Database.DB. onCreate fills two spinners with labelled
 * items whose ids carry the values to store. It also wires the clear-database button and the
 * logging checkbox. onResume copies each stored preference into its control, and onPause writes
 * every control back between beginTransaction and endTransaction. Checkboxes are stored as 1 or 0
 * longs. Logging is stored as an expiry timestamp, not as a flag. If Database.DB is null, nothing
 * is loaded or saved.
 */
package com.galmetia.dejavoice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import java.util.ArrayList;

public class SettingsActivity extends BaseSettingsActivity
{
	public static final String	TAG = "SettingsActivity";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits the int arithmetic before widening to
	 * long.
	 */
	public static final long	LOGGING_DURATION = (24 * 60 * 60 * 1000);	// enable logging for one day
	
	/**
	 * Set in loadSettings and compared with the current time in saveSettings. It decides whether a
	 * checked box starts a new logging period.
	 */
	protected long 				m_lInitialLoggingTime = 0;	// stored logging timeout, to decide whether to restart logging
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_settings);
	
		// fill drop down for keeping active the system
		{
			ArrayList<Utility.SpinnerItem> arrayItems = new ArrayList<Utility.SpinnerItem>();
			
			// Item ids are milliseconds, e.g. 60 * 1000 = 60,000 for one minute. saveSettings
			// stores the selected id as "settingKeepActive", and loadSettings reselects the item
			// by that id.
			arrayItems.add( new Utility.SpinnerItem(getString(R.string.time_option_1min), 60 * 1000) );
			arrayItems.add( new Utility.SpinnerItem(getString(R.string.time_option_2min), 2 * 60 * 1000) );
			arrayItems.add( new Utility.SpinnerItem(getString(R.string.time_option_5min), 5 * 60 * 1000) );
			arrayItems.add( new Utility.SpinnerItem(getString(R.string.time_option_10min), 10 * 60 * 1000) );
			arrayItems.add( new Utility.SpinnerItem(getString(R.string.time_option_30min), 30 * 60 * 1000) );
			
			Utility.SpinnerItem[] pArray = arrayItems.toArray(new Utility.SpinnerItem[arrayItems.size()]);
			
			Spinner spinner = (Spinner)findViewById(R.id.spinnerKeepActive); 
			
			Utility.fillSpinner(spinner, this, pArray);
		}
		

		// fill drop down for font size
		{
			ArrayList<Utility.SpinnerItem> arrayItems = new ArrayList<Utility.SpinnerItem>();
			
			// These ids are the font-size numbers themselves (10 to 40). They are stored as
			// "fontSize".
			arrayItems.add( new Utility.SpinnerItem(getString(R.string.font_size_verysmall), 10) );
			arrayItems.add( new Utility.SpinnerItem(getString(R.string.font_size_small), 15) );
			arrayItems.add( new Utility.SpinnerItem(getString(R.string.font_size_medium), 20) );
			arrayItems.add( new Utility.SpinnerItem(getString(R.string.font_size_large), 30) );
			arrayItems.add( new Utility.SpinnerItem(getString(R.string.font_size_verylarge), 40) );
			
			Utility.SpinnerItem[] pArray = arrayItems.toArray(new Utility.SpinnerItem[arrayItems.size()]);
			
			Spinner spinner = (Spinner)findViewById(R.id.spinnerFontSize); 
			
			Utility.fillSpinner(spinner, this, pArray);
		}
		

		initializeTitleBar(false);

		// onClickListener to delete database
        findViewById(R.id.buttonClearDatabase).setOnClickListener( new View.OnClickListener() 
        {
			@Override
			public void onClick(View arg0) {
				onClearDatabase();
			}
        });

		// checked listener for logging checkbox
        ((CheckBox) findViewById(R.id.checkBoxLogging)).setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
        {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				// Unchecking clears the log at once. Checking has no effect until onPause saves
				// and enables logging.
				if (isChecked == false)
				{
					Log.clear();
				}
			}
        });
        
		updateAllFonts( (RelativeLayout)findViewById(R.id.relativeLayoutMain) );
		
		// The screen holds several EditTexts, so the soft keyboard is kept hidden until the user
		// taps one.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected void onPause() {
		super.onPause();

		// Saving in onPause and loading in onResume means leaving the screen stores the edits, and
		// returning shows what was stored.
		saveSettings();
    }
    
    @Override
    protected void onResume() 
    {
		super.onResume();

		loadSettings();
    }
    
    private void loadSettings()
    {
    	if (Database.DB != null)
    	{
			{
				EditText text = (EditText)findViewById(R.id.editTextTimeoutMinimum);
				
				text.setText( Long.toString( Database.DB.getPreferenceLong( "settingTimeoutMinimum" ) ) );
			}

			{
				EditText text = (EditText)findViewById(R.id.editTextTimeoutPossibleSilence);
				
				text.setText( Long.toString( Database.DB.getPreferenceLong( "settingTimeoutPossibleSilence" ) ) );
			}
			
			{
				EditText text = (EditText)findViewById(R.id.editTextTimeoutSilence);
				
				text.setText( Long.toString( Database.DB.getPreferenceLong( "settingTimeoutSilence" ) ) );
			}
	
			{
				EditText text = (EditText)findViewById(R.id.editTextResponseCount);
				
				text.setText( Long.toString( Database.DB.getPreferenceLong( "settingResponseCount" ) ) );
			}

			{
				CheckBox checkbox = (CheckBox)findViewById(R.id.checkBoxLanguageFilter);
				
				// Only a stored value of exactly 1 checks the box. 0, a missing value or any other
				// number leaves it unchecked.
				checkbox.setChecked( Database.DB.getPreferenceLong( "settingLanguageFilter" ) == 1 ? true : false );
			}
			
			{
				CheckBox checkbox = (CheckBox)findViewById(R.id.checkBoxReadbackMode);
				
				checkbox.setChecked( Database.DB.getPreferenceLong( "readbackMode" ) == 1 ? true : false );
			}

			{
				CheckBox checkbox = (CheckBox)findViewById(R.id.checkBoxLogging);
				
				// Any positive expiry checks the box, including one already in the past.
				// saveSettings then uses this value to decide whether to renew it.
				m_lInitialLoggingTime = Database.DB.getPreferenceLong( "loggingTimeout" );
				
				checkbox.setChecked( m_lInitialLoggingTime > 0 );
			}
			
			{
				CheckBox checkbox = (CheckBox)findViewById(R.id.checkBoxShowSubjectFolder);
				
				checkbox.setChecked( Database.DB.getPreferenceLong( "showSubjectFolder" ) == 1 ? true : false );
			}
			
			{
				CheckBox checkbox = (CheckBox)findViewById(R.id.checkBoxShowPlayListeningTone);
				
				checkbox.setChecked( Database.DB.getPreferenceLong( "listeningTone" ) == 1 ? true : false );
			}
			
			// set value for keep active spinner
			{
				long lItemID = Database.DB.getPreferenceLong( "settingKeepActive" );
				
				Spinner spinner = (Spinner)findViewById(R.id.spinnerKeepActive);
				
				Utility.selectSpinnerItemByID(spinner, lItemID);
			}
			
			// set value for font size spinner
			{
				long lItemID = Database.DB.getPreferenceLong( "fontSize" );
				
				Spinner spinner = (Spinner)findViewById(R.id.spinnerFontSize);
				
				Utility.selectSpinnerItemByID(spinner, lItemID);
			}

			{
				CheckBox checkbox = (CheckBox)findViewById(R.id.checkBoxAddNewlineAfterSentence);
				
				checkbox.setChecked( Database.DB.getPreferenceLong( "addNewlineAfterSentence" ) == 1 ? true : false );
			}
			
			{
				CheckBox checkbox = (CheckBox)findViewById(R.id.checkBoxSingleWordCorrection);
				
				checkbox.setChecked( Database.DB.getPreferenceLong( "singleWordCorrection" ) == 1 ? true : false );
			}

			{
				CheckBox checkbox = (CheckBox)findViewById(R.id.checkBoxMultiWordCorrection);
				
				checkbox.setChecked( Database.DB.getPreferenceLong( "multiWordCorrection" ) == 1 ? true : false );
			}

    	}
    }

    private void saveSettings()
    {
    	if (Database.DB != null)
    	{
    		// Every write below sits between beginTransaction and endTransaction. A screen with a
    		// null Database.DB saves nothing.
    		Database.DB.beginTransaction();
    		
			{
			EditText text = (EditText)findViewById(R.id.editTextTimeoutMinimum);
			
			// Non-numeric or empty fields are saved as 0 (see editTextToLong).
			Database.DB.setPreference( "settingTimeoutMinimum", editTextToLong( text ) );
			}

			{
			EditText text = (EditText)findViewById(R.id.editTextTimeoutPossibleSilence);
			
			Database.DB.setPreference( "settingTimeoutPossibleSilence", editTextToLong( text ) );
			}

			{
			EditText text = (EditText)findViewById(R.id.editTextTimeoutSilence);
			
			Database.DB.setPreference( "settingTimeoutSilence", editTextToLong( text ) );
			}

			{
			EditText text = (EditText)findViewById(R.id.editTextResponseCount);
			
			Database.DB.setPreference( "settingResponseCount", editTextToLong( text ) );
			}

			{
			CheckBox checkbox = (CheckBox)findViewById(R.id.checkBoxLanguageFilter);
			
			Database.DB.setPreference( "settingLanguageFilter", checkbox.isChecked() ? 1 : 0 );
			}

			{
			CheckBox checkbox = (CheckBox)findViewById(R.id.checkBoxReadbackMode);
			
			Database.DB.setPreference( "readbackMode", checkbox.isChecked() ? 1 : 0 );
			}

			{
			CheckBox checkbox = (CheckBox)findViewById(R.id.checkBoxLogging);
			
			// Example: a stored value of 0 means logging was off. Checking the box gives 0 < now,
			// so the new expiry is now + 86,400,000 and logging is enabled. If the stored expiry
			// is still in the future, neither branch runs, so the old expiry is kept and not
			// extended. An expiry that has passed with the box still checked starts a fresh day.
			if  ( (checkbox.isChecked() == true) && (m_lInitialLoggingTime < System.currentTimeMillis()) )
			{
				Database.DB.setPreference( "loggingTimeout", System.currentTimeMillis() + LOGGING_DURATION );
				
				Log.enableLogging(true);
			}
			else if ( checkbox.isChecked() == false )
			{
				// 0L selects the long overload. A value of 0 makes loadSettings show the box
				// unchecked next time.
				Database.DB.setPreference( "loggingTimeout", 0L );
				
				Log.enableLogging(false);
			}
			}
			
			{
			CheckBox checkbox = (CheckBox)findViewById(R.id.checkBoxShowSubjectFolder);
			
			Database.DB.setPreference( "showSubjectFolder", checkbox.isChecked() ? 1 : 0 );
			}
			
			{
			CheckBox checkbox = (CheckBox)findViewById(R.id.checkBoxShowPlayListeningTone);
			
			Database.DB.setPreference( "listeningTone", checkbox.isChecked() ? 1 : 0 );
			}

			// get value of keep active spinner
			{
				Spinner spinner = (Spinner)findViewById(R.id.spinnerKeepActive);
				
				// The selected item is one of the SpinnerItems added in onCreate. Its m_lId, not
				// its label, is what gets stored.
				Utility.SpinnerItem item = (Utility.SpinnerItem)spinner.getSelectedItem();
				
				Database.DB.setPreference( "settingKeepActive", item.m_lId );
			}

			// get value of font size spinner
			{
				Spinner spinner = (Spinner)findViewById(R.id.spinnerFontSize);
				
				Utility.SpinnerItem item = (Utility.SpinnerItem)spinner.getSelectedItem();
				
				Database.DB.setPreference( "fontSize", item.m_lId );
			}
			
			{
			CheckBox checkbox = (CheckBox)findViewById(R.id.checkBoxAddNewlineAfterSentence);
			
			Database.DB.setPreference( "addNewlineAfterSentence", checkbox.isChecked() ? 1 : 0 );
			}

			{
			CheckBox checkbox = (CheckBox)findViewById(R.id.checkBoxSingleWordCorrection);
			
			Database.DB.setPreference( "singleWordCorrection", checkbox.isChecked() ? 1 : 0 );
			}

			{
			CheckBox checkbox = (CheckBox)findViewById(R.id.checkBoxMultiWordCorrection);
			
			Database.DB.setPreference( "multiWordCorrection", checkbox.isChecked() ? 1 : 0 );
			}
    		
			Database.DB.endTransaction();
    	}
    }
    
    /**
     * A null view, empty text, or text that is not a whole number within a long's range yields 0.
     */
    private long editTextToLong(EditText text)
    {
    	long lValue = 0;
    	
    	if (text == null)
    	{
    		lValue = 0;
    	}
    	else
    	{
	    	String sValue = text.getText().toString();
	    	
	    	if (sValue.length() > 0)
	    	{
	    		try
	    		{
	    			// No trimming is done. "12" gives 12, but " 12" or "1.5" throws and leaves 0,
	    			// and "-5" gives -5.
	    			lValue = Long.parseLong( sValue );
	    		}
	    		catch (NumberFormatException e)
	    		{
	    			// Left at 0, as for empty text.
	    		}
	    	}
    	}
    	
    	return lValue;
    }
    
    /**
     * Asks for confirmation first. Only Yes calls deleteVoiceTextAll and then shows a second
     * dialog saying the data was cleared. No closes with no action. Nothing is shown when
     * Database.DB is null.
     */
    protected void onClearDatabase()
    {
    	if (Database.DB != null)
    	{
			AlertDialog.Builder dlg = new AlertDialog.Builder( getContext() );
			
			dlg.setTitle(R.string.app_name);
			
			dlg.setMessage(R.string.clear_db_verify);
					
			dlg.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Database.DB.deleteVoiceTextAll();
					
					AlertDialog.Builder dlg = new AlertDialog.Builder( getContext() );
					
					dlg.setTitle(R.string.app_name);
					
					dlg.setMessage(R.string.database_cleared);
							
					// A null listener just closes the notice.
					dlg.setPositiveButton(R.string.ok, null);
					
					dlg.show();
				}
	        });
			
			dlg.setNegativeButton(R.string.No, null);
			
			dlg.show();
    	}
    }
}
