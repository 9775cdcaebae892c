/*
 * Lets the user create or change one dictionary entry: a source text, its replacement, and a scope
 * of always, chosen folders or chosen subjects. On the first resume, loadRecord fills the form
 * from the stored row, found by record ID or by the source-text extra, or else from intent extras.
 * Each pause writes the form back through saveRecord. A folder or subject scope shows a picker
 * button that launches SubjectListActivity. The returned ID list goes through
 * setFolderSubjectEntries, which keeps the list and shows the matching names.
 */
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
 * Edits one voice dictionary entry and saves it on every pause unless cancelled. Scope IDs are the
 * Database.VoiceDictionary SCOPE_ values.
 */
public class DictionaryEditActivity extends BaseEditActivity
{
	public static final String TAG = "DictionaryEditActivity";
	
	/**
	 * With no record ID, this extra is first used to find an existing entry with the same source
	 * text. Only when none matches does it prefill the source field of a new entry.
	 */
	public static final String EXTRA_SOURCETEXT = "extraSourceText";
	public static final String EXTRA_NEWTEXT = "extraNewText";
	public static final String EXTRA_SCOPE = "extraScope";
	
	public static final int ACTIVITYRESULT_SUBJECTFOLDERPICKER = 123;
	
	/**
	 * ID lists split on ';' and null until set. saveRecord writes both lists whatever the scope,
	 * so switching scope back and forth keeps the other list in memory.
	 */
	protected String m_sSubjectIds = null;
	protected String m_sFolderIds = null;
	
	/**
	 * Makes loadRecord run only on the first resume, so coming back from the picker does not
	 * overwrite unsaved edits with stored values.
	 */
	protected boolean m_bLoadedRecord = false;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.dictionary_edit );
		
		initializeTitleBar( true );
		
		// initialize scope dropdown:
		ArrayList<Utility.SpinnerItem> arrayItems = new ArrayList<Utility.SpinnerItem>();
		// List order differs from the IDs (folder comes before subject). Items are always
		// selected by ID, never by position, so the order can change freely.
		arrayItems.add( new Utility.SpinnerItem( getString( R.string.scope_always ), Database.VoiceDictionary.SCOPE_ALWAYS ) );
		arrayItems.add( new Utility.SpinnerItem( getString( R.string.scope_folder ), Database.VoiceDictionary.SCOPE_FOLDER ) );
		arrayItems.add( new Utility.SpinnerItem( getString( R.string.scope_subject ), Database.VoiceDictionary.SCOPE_SUBJECT ) );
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
		// While m_bCancel is set, leaving the screen writes nothing. Otherwise every pause,
		// including the one caused by finish, saves.
		if( !m_bCancel )
		{
			saveRecord();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if( !m_bLoadedRecord )
		{
			loadRecord();
		}
	}
	
	protected void loadRecord()
	{
		Cursor cursor;
		
		Intent intent = getIntent();
		
		if( m_lRecordID == 0 && intent != null && intent.hasExtra( EXTRA_SOURCETEXT ) )
		{
			// The pattern has no wildcards of its own, so it matches the whole source text, though
			// any % or _ in the extra acts as a wildcard. Only the first matching row's ID is
			// taken.
			cursor = Database.DB.getVoiceDictionaries( "sourceText LIKE ?", new String[] { intent.getStringExtra( EXTRA_SOURCETEXT ) }, null );
			
			if( cursor != null )
			{
				if( cursor.moveToFirst() )
				{
					m_lRecordID = cursor.getLong( Database.VoiceDictionary.COL_ID );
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
					// Only the list that belongs to the stored scope is loaded into its field. The
					// other field stays as it was, usually null.
					long lScopeID = cursor.getLong( Database.VoiceDictionary.COL_SCOPE );
					((EditText)findViewById( R.id.textViewSourceText )).setText( cursor.getString( Database.VoiceDictionary.COL_SOURCETEXT ) );
					((EditText)findViewById( R.id.textViewNewText )).setText( cursor.getString( Database.VoiceDictionary.COL_NEWTEXT ) );
					Utility.selectSpinnerItemByID( (Spinner)findViewById( R.id.spinnerScope ), lScopeID );
					if( lScopeID == Database.VoiceDictionary.SCOPE_FOLDER )
					{
						setFolderSubjectEntries( lScopeID, cursor.getString( Database.VoiceDictionary.COL_FOLDERIDS ) );
					}
					else if( lScopeID == Database.VoiceDictionary.SCOPE_SUBJECT )
					{
						setFolderSubjectEntries( lScopeID, cursor.getString( Database.VoiceDictionary.COL_SUBJECTIDS ) );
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
				// EXTRA_SCOPE carries a scope ID, not a list position.
				Utility.selectSpinnerItemByID( (Spinner)findViewById( R.id.spinnerScope ), intent.getLongExtra( EXTRA_SCOPE, Database.VoiceDictionary.SCOPE_ALWAYS ) );
			}
		}
		
		// This is set even when no row was found, so a missing record leaves an empty form rather
		// than retrying on every resume.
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
		values.put( "folderids", m_sFolderIds );
		values.put( "subjectids", m_sSubjectIds );
		
		// An existing record is always updated, even with empty texts. A new one is inserted only
		// when both texts are non-empty, and its returned ID is kept so later pauses update that
		// row instead of inserting again.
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
		// Returns the scope constant stored in the selected SpinnerItem, not the list position.
		return ((Utility.SpinnerItem)((Spinner)findViewById( R.id.spinnerScope )).getSelectedItem()).m_lId;
	}
	
	protected void onScopeSelected( long lScopeID )
	{
		// Only the "always" scope hides the folder/subject picker.
		boolean bShowSubjectFolder = lScopeID == Database.VoiceDictionary.SCOPE_ALWAYS ? false : true;
		findViewById( R.id.linearLayoutFolderSubject ).setVisibility( bShowSubjectFolder ? View.VISIBLE : View.GONE );
		
		if( lScopeID == Database.VoiceDictionary.SCOPE_FOLDER )
		{
			((Button)findViewById( R.id.buttonFolderSubject )).setText( getString( R.string.select_folders ) );
		}
		else
		{
			((Button)findViewById( R.id.buttonFolderSubject )).setText( getString( R.string.select_subjects ) );
		}
		
		// if changed to folder and folders currently is not set, default to current subject's folder
		if( lScopeID == Database.VoiceDictionary.SCOPE_FOLDER )
		{
			if( Database.DB != null )
			{
				long lSubjectID = Database.DB.getPreferenceLong( "currentSubjectID" );
				// getFolderID gives -1 for an unknown subject. Example: current subject 7 in
				// folder 3 turns an empty folder list into the normalized form of "3", while a
				// non-empty list is kept.
				long lFolderID = getFolderID( lSubjectID );
				if( m_sFolderIds == null || m_sFolderIds.length() == 0 )
				{
					m_sFolderIds = Database.getNormalizedList( Long.toString( lFolderID ) );
				}
			}
			// This also runs when the list is still null, which hides the entries panel.
			setFolderSubjectEntries( lScopeID, m_sFolderIds );
		}
		else if( lScopeID == Database.VoiceDictionary.SCOPE_SUBJECT )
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
	
	/**
	 * Stores the list in the field for the scope, then shows the IDs as names. Example: folder IDs
	 * 3 and 5 named A and B show "A, B". An ID with no row is skipped without adding a separator.
	 */
	protected void setFolderSubjectEntries( long lScopeID, String sIdList )
	{
		// Any scope other than the subject scope writes the folder list.
		if( lScopeID == Database.VoiceDictionary.SCOPE_SUBJECT )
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
			
			String[] sIds = Database.listToArray( sIdList, ";" );
			for( String sId : sIds )
			{
				Cursor cursor;
				if( lScopeID == Database.VoiceDictionary.SCOPE_SUBJECT )
				{
					cursor = Database.DB.getVoiceSubject( Long.parseLong( sId ) );
					if( cursor != null )
					{
						if( cursor.moveToFirst() )
						{
							if( sEntries.length() > 0 ) sEntries += ", ";
							sEntries += cursor.getString( Database.VoiceSubject.COL_SUBJECT );
						}
						cursor.close();
					}
				}
				else if( lScopeID == Database.VoiceDictionary.SCOPE_FOLDER )
				{
					cursor = Database.DB.getVoiceFolder( Long.parseLong( sId ) );
					if( cursor != null )
					{
						if( cursor.moveToFirst() )
						{
							if( sEntries.length() > 0 ) sEntries += ", ";
							sEntries += cursor.getString( Database.VoiceFolder.COL_NAME );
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
		// Passes the current list so the picker can show it as preselected.
		if( getScopeID() == Database.VoiceDictionary.SCOPE_SUBJECT )
		{
			intent.putExtra( "extraMultiPickerMode", SubjectListActivity.MULTIPICKER_MODE_SUBJECTS );
			intent.putExtra( "extraSelectedIds", m_sSubjectIds );
		}
		else
		{
			intent.putExtra( "extraMultiPickerMode", SubjectListActivity.MULTIPICKER_MODE_FOLDERS );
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
		// resultCode is not checked. When no Intent comes back, onSubjectFolderPicked changes
		// nothing.
		case ACTIVITYRESULT_SUBJECTFOLDERPICKER:
			onSubjectFolderPicked( data );
			break;
		}
	}
	
	protected void onSubjectFolderPicked( Intent data )
	{
		// The list is stored under the scope selected when the picker returns, not when it was
		// opened.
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
	 * Returns -1 when the subject is not found.
	 */
	protected long getFolderID( long lSubjectID )
	{
		Cursor cursor;
		// Stays -1 when the cursor is null or empty.
		long lID = -1;
		
		cursor = Database.DB.getVoiceSubject( lSubjectID );
		if( cursor != null )
		{
			if( cursor.moveToFirst() )
			{
				lID = cursor.getLong( Database.VoiceSubject.COL_FOLDERID );
			}
			cursor.close();
		}
		
		return lID;
	}
}
