/*
 * Holds an in-memory replacement dictionary and rewrites text with it. Entries are grouped by the
 * upper-cased first word of their source text, and each group maps whole upper-cased source
 * phrases to replacements. loadDictionary rebuilds the map from rows that apply always, to the
 * given subject or to the given folder. applyDictionary walks the text word by word and, at each
 * word start, puts in the longest source phrase that starts there and ends at a word boundary.
 * Once clearDictionary drops the map, applyDictionary returns text unchanged until entries are
 * added again.
 */
package com.galmetia.dejavoice;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

public class DictionaryHelper
{
	public static final String TAG = "DictionaryHelper";
	
	/**
	 * Outer key is the first word of a phrase and inner key the full phrase, both upper-cased.
	 */
	protected HashMap<String, HashMap<String,String> > m_hashDictionary = null;
	
	public class DictionaryReplacement
	{
		public String SourceText = null;
		public String NewText = null;
		
		public DictionaryReplacement( String sSourceText, String sNewText )
		{
			SourceText = sSourceText;
			NewText = sNewText;
		}
	}
	
	public void loadDictionary( long lFolderID, long lSubjectID )
	{
	    Cursor cursor;
	    
	    try
	    {
			m_hashDictionary = new HashMap<String, HashMap<String,String> >();
			
		    String sSelection = "scope=? OR ";
		    sSelection += "(scope=? AND subjectids LIKE ?) OR";
		    sSelection += "(scope=? AND folderids LIKE ?)";
		    // The ID is wrapped in ';' so subject 12 matches a list holding ";12;" but not one
		    // holding ";112;". A list matches only where the ID has ';' on both sides.
		    String[] sSelectionArgs = new String[] { Integer.toString( Database.VoiceDictionary.SCOPE_ALWAYS ), Integer.toString( Database.VoiceDictionary.SCOPE_SUBJECT ), "%;" + Long.toString( lSubjectID ) + ";%", Integer.toString( Database.VoiceDictionary.SCOPE_FOLDER ), "%;" + Long.toString( lFolderID ) + ";%" };
		    
		    cursor = Database.DB.getVoiceDictionaries( sSelection, sSelectionArgs, null );
		    if( cursor != null )
		    {
		    	for( boolean bLoop = cursor.moveToFirst(); bLoop; bLoop = cursor.moveToNext() )
		    	{
		    		String sSourceText = cursor.getString( Database.VoiceDictionary.COL_SOURCETEXT );
		    		String sNewText = cursor.getString( Database.VoiceDictionary.COL_NEWTEXT );
		    		addDictionaryEntry( sSourceText, sNewText );
		    	}
		    	cursor.close();
		    }
	    }
	    catch( Exception e )
	    {
	    	Log.e( TAG, "buildDictionary()", e );
	    }
	}
	
	public String applyDictionary( String sText )
	{
		return applyDictionary( sText, null );
	}
	
	public String applyDictionary( String sText, ArrayList<DictionaryReplacement> arrayReplacements )
	{
		if( sText == null || sText.length() == 0 ) return sText;
		if( m_hashDictionary == null ) return sText;
		
		String sTextUpper = sText.toUpperCase();
		// The trailing space ends the last word so it is looked up too. The strip after the loop
		// removes it again.
		String sPaddedText = sText + " ";
		String sNewText = "";
		String sWord = "";
		
		int iCount = sPaddedText.length();
		for( int i = 0; i < iCount; i++ )
		{
			// Letters and digits build a word, and any other character ends it, so "don't" is
			// looked up as "don" and then "t".
			if( !Character.isWhitespace( sPaddedText.charAt( i ) ) && Character.isLetterOrDigit( sPaddedText.charAt( i ) ) )
			{
				sWord += sPaddedText.charAt( i );
			}
			else if( sWord.length() > 0 )
			{
				HashMap<String,String> mapDictionaryEntry = m_hashDictionary.get( sWord.toUpperCase() );
				if( mapDictionaryEntry != null )
				{
					// we have a dictionary entry, now find the right dictionary sub-entry
					String sPossibleKey = null;
					for( String sSourceText : mapDictionaryEntry.keySet() )
					{
						sSourceText = sSourceText.toUpperCase();
						// True only when the source text occurs exactly at the word's start and
						// ends where a word ends.
						if( sTextUpper.indexOf( sSourceText, i - sWord.length() ) == i - sWord.length()
								&& !Character.isLetterOrDigit( sPaddedText.charAt( i - sWord.length() + sSourceText.length() ) ) )
						{
							// Longest match wins. Example: with "NEW" and "NEW YORK" in the group
							// and text "new york city", the word ends at i=3, both match at 0, and
							// "NEW YORK" is chosen. i then moves by 8-3 to 8, the space after
							// "york", which is copied after the replacement.
							if( sPossibleKey == null || sSourceText.length() > sPossibleKey.length() )
							{
								sPossibleKey = sSourceText;
							}
						}
					}
					
					if( sPossibleKey != null )
					{
						// Skips past the rest of the matched phrase, to the delimiter that
						// follows it, which is kept.
						i += sPossibleKey.length() - sWord.length();
						if( arrayReplacements != null )
						{
							// The replaced span is taken from the text as typed, keeping its case.
							arrayReplacements.add( new DictionaryReplacement( sPaddedText.substring( i - sPossibleKey.length(), i ), mapDictionaryEntry.get( sPossibleKey ) ) );
						}
						sNewText += mapDictionaryEntry.get( sPossibleKey ) + sPaddedText.charAt( i );
					}
					else
					{
						sNewText += sWord + sPaddedText.charAt( i );
					}
				}
				else
				{
					sNewText += sWord + sPaddedText.charAt( i );
				}
				sWord = "";
			}
			else
			{
				sNewText += sPaddedText.charAt( i );
			}
		}
		
		// The output always ends with the padding space, so this removes exactly that.
		if( sNewText != null && sNewText.endsWith( " " ) )
		{
			sNewText = sNewText.substring( 0, sNewText.length() - 1 );
		}
		
		return sNewText;
	}
	
	public void addDictionaryEntry( String sSourceText, String sNewText )
	{
		if( m_hashDictionary == null )
		{
			m_hashDictionary = new HashMap<String, HashMap<String,String> >();
		}
		
		// Grouping by the first word lets applyDictionary, which looks up each word as it ends,
		// find every phrase starting with it. A repeated source phrase replaces the earlier
		// replacement.
		String sWord = VoiceParser.parseIntoWords( sSourceText ).get( 0 );
		sWord = sWord.toUpperCase();
		
		sSourceText = sSourceText.toUpperCase();
		
		HashMap<String,String> mapDictionaryEntry = m_hashDictionary.get( sWord );
		if( mapDictionaryEntry == null )
		{
			mapDictionaryEntry = new HashMap<String,String>();
			m_hashDictionary.put( sWord, mapDictionaryEntry );
		}
		
		mapDictionaryEntry.put( sSourceText, sNewText );
	}
	
	public void clearDictionary()
	{
		m_hashDictionary = null;
	}
}
