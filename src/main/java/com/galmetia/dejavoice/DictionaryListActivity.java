/*
 * Lists every dictionary entry sorted by source text. A tapped row or the title bar's add button
 * opens the editor. A SimpleCursorAdapter binds source, replacement and scope to each row, and its
 * view binder turns scope numbers into names and applies the app font. An edit and delete menu is
 * wired to onMenuEdit and onMenuDelete and hidden at start.
 */
package com.galmetia.dejavoice;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class DictionaryListActivity extends BaseActivity
{
	public static final String TAG = "DictionaryListActivity";
	
	public static String FIELD_ID = "_id";
	public static String FIELD_SOURCETEXT = "sourceText";
	public static String FIELD_NEWTEXT = "newText";
	public static String FIELD_SCOPE = "scope";
	
	/**
	 * Positions of the columns in the cursor from buildCursor, matching the order of sFields
	 * there. setViewValue compares COL_SCOPE with the adapter's column index.
	 */
	public static long COL_ID = 0L;
	public static long COL_SOURCETEXT = 1L;
	public static long COL_NEWTEXT = 2L;
	public static long COL_SCOPE = 3L;
	
	/**
	 * Adds nothing to SimpleCursorAdapter beyond its two constructors.
	 */
	public class DictionaryListAdapter extends SimpleCursorAdapter
	{
		public DictionaryListAdapter( Context context, int layout, Cursor c, String[] from, int[] to )
		{
			super( context, layout, c, from, to );
		}
		
		public DictionaryListAdapter( Context context, int layout, Cursor c, String[] from, int[] to, int flags )
		{
			super( context, layout, c, from, to, flags );
		}
	}
	
	protected DictionaryListAdapter m_cAdapter = null;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.dictionary_list );
		initializeAdapter();
		
		initializeTitleBar( false );
		initializeMenu();
		showMenu( false );
		
		updateAllFonts( (RelativeLayout)findViewById( R.id.relativeLayoutMain ) );
	}
	
	protected void showMenu( boolean bShow )
	{
		findViewById( R.id.layoutMenu ).setVisibility( bShow ? View.VISIBLE : View.GONE );
	}
	
	@Override
	protected ArrayList<TitleBarOption> getTitleBarOptions()
	{
		ArrayList<TitleBarOption> arrayOptions = new ArrayList<TitleBarOption>();
		arrayOptions.add( new TitleBarOption( R.drawable.title_add_light, new View.OnClickListener() {
			public void onClick( View v ) {
				onAdd();
			}
		}) );
		
		return arrayOptions;
	}
	
	protected void onAdd()
	{
		// Without EXTRA_RECORDID the editor starts a new entry.
		Intent intent = new Intent( getContext(), DictionaryEditActivity.class );
		startActivity( intent );
	}

	protected void onMenuEdit()
	{
	}
	
	protected void onMenuDelete()
	{
	}
	
	protected void initializeMenu()
	{
		View viewMenu = findViewById( R.id.layoutMenu );
		View viewOption = viewMenu.findViewById( R.id.imageViewEdit );
		viewOption.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) { onMenuEdit(); }
		});
		
		viewOption = viewMenu.findViewById( R.id.imageViewDelete );
		viewOption.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) { onMenuDelete(); }
		});
	}
	
	protected Cursor buildCursor()
	{
		String[] sFields = new String [] { FIELD_ID, FIELD_SOURCETEXT, FIELD_NEWTEXT, FIELD_SCOPE };
		String sSelection = null;
		String[] sSelectionArgs = null;
		// LOCALIZED is the Android SQLite collation that sorts by the device locale.
		String sSortOrder = FIELD_SOURCETEXT + " COLLATE LOCALIZED";
		
		return Database.DB.getVoiceDictionaries( sFields, sSelection, sSelectionArgs, sSortOrder );
	}
	
	protected ListView getListView()
	{
		return (ListView)findViewById( R.id.listViewDictionary );
	}
	
	protected void initializeAdapter()
	{
		String[] sFrom = new String [] { FIELD_SOURCETEXT, FIELD_NEWTEXT, FIELD_SCOPE };
		
		ListView listView = getListView();
		Cursor cursor = buildCursor();
		// The activity then manages the cursor's lifecycle and requeries it on restart, so changes
		// made in the editor show on return.
		startManagingCursor( cursor );
		m_cAdapter = new DictionaryListAdapter( getContext(), R.layout.dictionary_list_item, cursor, sFrom, new int[] { R.id.textViewSourceText, R.id.textViewNewText, R.id.textViewScope } );
		listView.setAdapter( m_cAdapter );
		
		// show scope names and apply fonts to text views
		m_cAdapter.setViewBinder( new SimpleCursorAdapter.ViewBinder() {
			@SuppressWarnings("deprecation")
			public boolean setViewValue( View view, Cursor cursor, int columnIndex )
			{
				// Returning false lets the adapter set the text itself, which happens for the
				// source and new-text columns.
				boolean bResult = false;
				
				String sValue = null;
				// Shows the scope name instead of its number. A value that is no scope leaves the
				// text empty.
				if( columnIndex == COL_SCOPE )
				{
					int iScope = cursor.getInt( columnIndex );
					switch( iScope )
					{
					case Database.VoiceDictionary.SCOPE_ALWAYS:
						sValue = getString( R.string.scope_always );
						break;
					case Database.VoiceDictionary.SCOPE_SUBJECT:
						sValue = getString( R.string.scope_subject );
						break;
					case Database.VoiceDictionary.SCOPE_FOLDER:
						sValue = getString( R.string.scope_folder );
						break;
					}
					
					((TextView)view).setText( sValue );
					
					bResult = true;
				}
				
				// Every bound text view gets the app font, whether the binder or the adapter set
				// its text.
				if( view instanceof TextView )
				{
					updateFont( (TextView)view );
				}
				
				return bResult;
			}
		});
		
		listView.setOnItemClickListener( new ListView.OnItemClickListener() {
			public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
				// id is the row's _id value, which the editor uses as its record ID.
				onEdit( id );
			}
		});
	}
	
	protected void onEdit( long id )
	{
		// open activity for item
		Intent intent = new Intent( getContext(), DictionaryEditActivity.class );
		intent.putExtra( BaseEditActivity.EXTRA_RECORDID, id );
		startActivity( intent );
	}
}
