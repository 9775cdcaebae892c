package com.galmetia.dejavoice;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Edits one voice dictionary entry and saves it on every pause unless cancelled. Scope IDs are 0 =
 * always, 1 = subject, 2 = folder.
 */
public class DictionaryEditActivity extends BaseEditActivity
{
	public static final String TAG = "DictionaryEditActivity";
	
	public static final String EXTRA_SOURCETEXT = "extraSourceText";
	public static final String EXTRA_NEWTEXT = "extraNewText";
	public static final String EXTRA_SCOPE = "extraScope";
	
	public static final int ACTIVITYRESULT_SUBJECTFOLDERPICKER = 123;
	
	protected String m_sSubjectIds = null;
	protected String m_sFolderIds = null;
	
	protected boolean m_bLoadedRecord = false;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.dictionary_edit );
		
		initializeTitleBar( true );
		
		// initialize scope dropdown (0 = always, 1 = subject, 2 = folder):
		ArrayList<Utility.SpinnerItem> arrayItems = new ArrayList<Utility.SpinnerItem>();
		// List order differs from the IDs (folder 2 comes before subject 1). Items are always
		// selected by ID, never by position, so the order can change freely.
		arrayItems.add( new Utility.SpinnerItem( getString( R.string.scope_always ), 0L ) );
		arrayItems.add( new Utility.SpinnerItem( getString( R.string.scope_folder ), 2L ) );
		arrayItems.add( new Utility.SpinnerItem( getString( R.string.scope_subject ), 1L ) );
		Utility.fillSpinner( (Spinner)findViewById( R.id.spinnerScope ), getContext(), arrayItems.toArray( new Utility.SpinnerItem[ arrayItems.size() ] ) );
		
		((Spinner)findViewById( R.id.spinnerScope ) ).setOnItemSelectedListener( new Spinner.OnItemSelectedListener() {
			public void onItemSelected( AdapterView<?> parent, View view, int pos, long id )
			{
				onScopeSelected( ((Utility.SpinnerItem)parent.getItemAtPosition( pos )).m_lId );
			}
			public void onNothingSelected( AdapterView<?> parent ) {}
		});
		
		findViewById( R.id.buttonFolderSubject ).setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) { onButtonFolderSubject(); }
		} );
		
		updateAllFonts( (LinearLayout)findViewById( R.id.linearLayoutMain ) );
		
		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE );
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Leaving the screen for any reason, including opening the picker, commits the current
		// fields.
		if( !m_bCancel )
		{
			saveRecord();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Loads only once. Returning from the picker must not overwrite typed text, or the ids set
		// by onActivityResult, which runs before onResume.
		if( !m_bLoadedRecord )
		{
			loadRecord();
		}
	}
	
	protected void loadRecord()
	{
		Cursor cursor;
		
		Intent intent = getIntent();
		
		// With only a source text, an existing entry whose text matches is edited instead of a
		// duplicate being created. LIKE matches case-insensitively for ASCII, and % or _ in the
		// text act as wildcards. The first match wins.
		if( m_lRecordID == 0 && intent != null && intent.hasExtra( EXTRA_SOURCETEXT ) )
		{
			cursor = Database.DB.getVoiceDictionaries( "sourceText LIKE ?", new String[] { intent.getStringExtra( EXTRA_SOURCETEXT ) }, null );
			
			if( cursor != null )
			{
				if( cursor.moveToFirst() )
				{
					m_lRecordID = cursor.getLong( 0 );
				}
				cursor.close();
			}
		}
		
		if( m_lRecordID != 0 )
		{
			cursor = Database.DB.getVoiceDictionaries( "_id=?", new String[] { Long.toString( m_lRecordID ) }, null );
			
			if( cursor != null )
			{
				if( cursor.moveToFirst() )
				{
					// This relies on column order: 1 source, 2 new text, 3 scope, 4 folder ids, 5
					// subject ids.
					long lScopeID = cursor.getLong( 3 );
					((EditText)findViewById( R.id.textViewSourceText )).setText( cursor.getString( 1 ) );
					((EditText)findViewById( R.id.textViewNewText )).setText( cursor.getString( 2 ) );
					// The loaded ids win whichever runs first. onScopeSelected only fills an empty
					// list, and setFolderSubjectEntries overwrites it.
					Utility.selectSpinnerItemByID( (Spinner)findViewById( R.id.spinnerScope ), lScopeID );
					if( lScopeID == 2L )
					{
						setFolderSubjectEntries( lScopeID, cursor.getString( 4 ) );
					}
					else if( lScopeID == 1L )
					{
						setFolderSubjectEntries( lScopeID, cursor.getString( 5 ) );
					}
				}
				cursor.close();
			}
		}
		else if( intent != null )
		{
			// autofill any extras
			if( intent.hasExtra( EXTRA_SOURCETEXT ) )
			{
				((EditText)findViewById( R.id.textViewSourceText )).setText( intent.getStringExtra( EXTRA_SOURCETEXT ) );
			}
			if( intent.hasExtra( EXTRA_NEWTEXT ) )
			{
				((EditText)findViewById( R.id.textViewNewText )).setText( intent.getStringExtra( EXTRA_NEWTEXT ) );
				
				((EditText)findViewById( R.id.textViewNewText )).requestFocus();
				((EditText)findViewById( R.id.textViewNewText )).setSelection( ((EditText)findViewById( R.id.textViewNewText )).getText().length() );
			}
			if( intent.hasExtra( EXTRA_SCOPE ) )
			{
				// EXTRA_SCOPE carries a scope ID (0, 1 or 2), not a list position.
				Utility.selectSpinnerItemByID( (Spinner)findViewById( R.id.spinnerScope ), intent.getLongExtra( EXTRA_SCOPE, 0L ) );
			}
		}
		
		m_bLoadedRecord = true;
	}
	
	protected void saveRecord()
	{
		ContentValues values = new ContentValues();
		long lScopeID = getScopeID();
		String sSourceText = ((EditText)findViewById( R.id.textViewSourceText )).getText().toString();
		String sNewText = ((EditText)findViewById( R.id.textViewNewText )).getText().toString();
		
		values.put( "sourceText", sSourceText );
		values.put( "newText", sNewText );
		values.put( "scope", lScopeID );
		// Both lists are stored whatever the scope. loadDictionary reads only the one matching the
		// scope.
		values.put( "folderids", m_sFolderIds );
		values.put( "subjectids", m_sSubjectIds );
		
		// An existing record is updated even if its fields were emptied. A new one is inserted
		// only when both texts are non-empty.
		if( m_lRecordID != 0 )
		{
			Database.DB.updateVoiceDictionary( values, m_lRecordID );
		}
		else if( sSourceText != null && sSourceText.length() > 0 && sNewText != null && sNewText.length() > 0 )
		{
			m_lRecordID = Database.DB.addVoiceDictionary( values );
		}
	}
	
	protected long getScopeID()
	{
		return ((Utility.SpinnerItem)((Spinner)findViewById( R.id.spinnerScope )).getSelectedItem()).m_lId;
	}
	
	protected void onScopeSelected( long lScopeID )
	{
		// Only the "always" scope (0) hides the folder/subject picker.
		boolean bShowSubjectFolder = lScopeID == 0L ? false : true;
		findViewById( R.id.linearLayoutFolderSubject ).setVisibility( bShowSubjectFolder ? View.VISIBLE : View.GONE );
		
		if( lScopeID == 2L )
		{
			((Button)findViewById( R.id.buttonFolderSubject )).setText( getString( R.string.select_folders ) );
		}
		else
		{
			((Button)findViewById( R.id.buttonFolderSubject )).setText( getString( R.string.select_subjects ) );
		}
		
		// if changed to folder and folders currently is not set, default to current subject's folder
		if( lScopeID == 2L )
		{
			// With no database open, the lists are left as they are.
			if( Database.DB != null )
			{
				long lSubjectID = Database.DB.getPreferenceLong( "currentSubjectID" );
				// Returns -1 when the current subject has no row, which then becomes the default
				// folder list.
				long lFolderID = getFolderID( lSubjectID );
				if( m_sFolderIds == null || m_sFolderIds.length() == 0 )
				{
					// loadDictionary matches ids with the pattern %;id;%, so a stored list only
					// matches when each id sits between semicolons.
					m_sFolderIds = Database.getNormalizedList( Long.toString( lFolderID ) );
				}
			}
			setFolderSubjectEntries( lScopeID, m_sFolderIds );
		}
		else if( lScopeID == 1L )
		{
			if( Database.DB != null )
			{
				long lSubjectID = Database.DB.getPreferenceLong( "currentSubjectID" );
				if( m_sSubjectIds == null || m_sSubjectIds.length() == 0 )
				{
					m_sSubjectIds = Database.getNormalizedList( Long.toString( lSubjectID ) );
				}
			}
			setFolderSubjectEntries( lScopeID, m_sSubjectIds );
		}
	}
	
	protected void setFolderSubjectEntries( long lScopeID, String sIdList )
	{
		// Any scope other than 1 writes the folder list.
		if( lScopeID == 1L )
		{
			m_sSubjectIds = sIdList;
		}
		else
		{
			m_sFolderIds = sIdList;
		}
		
		if( sIdList != null && sIdList.length() != 0 )
		{
			findViewById( R.id.linearLayoutFolderSubjectEntries ).setVisibility( View.VISIBLE );
			
			String sEntries = "";
			
			// Long.parseLong throws on a non-numeric piece. Ids without a matching row are skipped
			// silently.
			String[] sIds = Database.listToArray( sIdList, ";" );
			for( String sId : sIds )
			{
				Cursor cursor;
				if( lScopeID == 1L )
				{
					cursor = Database.DB.getVoiceSubject( Long.parseLong( sId ) );
					if( cursor != null )
					{
						if( cursor.moveToFirst() )
						{
							if( sEntries.length() > 0 ) sEntries += ", ";
							sEntries += cursor.getString( 1 );
						}
						cursor.close();
					}
				}
				else if( lScopeID == 2L )
				{
					cursor = Database.DB.getVoiceFolder( Long.parseLong( sId ) );
					if( cursor != null )
					{
						if( cursor.moveToFirst() )
						{
							if( sEntries.length() > 0 ) sEntries += ", ";
							sEntries += cursor.getString( 1 );
						}
						cursor.close();
					}
				}
			}
			
			((TextView)findViewById( R.id.textViewFolderSubjectList ) ).setText( sEntries );
		}
		else
		{
			findViewById( R.id.linearLayoutFolderSubjectEntries ).setVisibility( View.GONE );
		}
	}
	
	protected void onButtonFolderSubject()
	{
		Intent intent = new Intent( getContext(), SubjectListActivity.class );
		// Passes the current list so the picker can show it as preselected. Mode 2 is used for
		// subjects and 1 for folders.
		if( getScopeID() == 1L )
		{
			intent.putExtra( "extraMultiPickerMode", 2 );
			intent.putExtra( "extraSelectedIds", m_sSubjectIds );
		}
		else
		{
			intent.putExtra( "extraMultiPickerMode", 1 );
			intent.putExtra( "extraSelectedIds", m_sFolderIds );
		}
		startActivityForResult( intent, ACTIVITYRESULT_SUBJECTFOLDERPICKER );
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		
		switch( requestCode )
		{
		case ACTIVITYRESULT_SUBJECTFOLDERPICKER:
			onSubjectFolderPicked( data );
			break;
		}
	}
	
	protected void onSubjectFolderPicked( Intent data )
	{
		// The picked ids go to whichever scope is selected now. A result with data is applied
		// whatever its result code, and null data leaves the list unchanged.
		long lScopeID = getScopeID();
		if( data != null )
		{
			String sIds = Database.getNormalizedList( data.getStringExtra( "extraSelectedIds" ) );
			setFolderSubjectEntries( lScopeID, sIds );
		}
	}
	
	@Override
	protected void onDelete()
	{
		Database.DB.deleteVoiceDictionary( m_lRecordID );
		finish();
	}
	
	/**
	 * Column 2 of the subject row holds its folder ID. Returns -1 when the subject is not found.
	 */
	protected long getFolderID( long lSubjectID )
	{
		Cursor cursor;
		long lID = -1;
		
		cursor = Database.DB.getVoiceSubject( lSubjectID );
		if( cursor != null )
		{
			if( cursor.moveToFirst() )
			{
				lID = cursor.getLong( 2 );
			}
			cursor.close();
		}
		
		return lID;
	}
}
