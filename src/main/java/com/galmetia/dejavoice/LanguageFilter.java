/*
 * Masks listed words in text by swapping their non-separator characters for symbols. The
 * constructor loads a word-list asset into a lowercase lookup set. filter walks the text in
 * segments split at separator characters, asks isWordFiltered about each one, and rebuilds the
 * text with matching segments replaced by replaceWord. Segments after the first begin with the
 * separator that ended the previous one. That is why the check strips one separator from each end
 * and the replacement keeps separators unchanged.
 */
package com.galmetia.dejavoice;

import android.content.Context;

import java.util.HashMap;

////////////////////////////////////////////////////////////////////////
///
/// class LanguageFilter
///
////////////////////////////////////////////////////////////////////////
public class LanguageFilter {
	public static final String TAG = "LanguageFilter";

	protected Context m_cContext = null; 
	/**
	 * Only containsKey is used; every stored value is true.
	 */
	protected HashMap<String, Boolean> m_hashWordList = new HashMap<String, Boolean>();		// we just use as a Set
	
	////////////////////////////////////////////////////////////////////////
	/// constructor
	////////////////////////////////////////////////////////////////////////
	public LanguageFilter(Context cContext) {
		m_cContext = cContext;
		
		loadWordList();
	}

	////////////////////////////////////////////////////////////////////////
	/// loadWordList
	////////////////////////////////////////////////////////////////////////
	protected void loadWordList() {
		// A null asset leaves the set empty, so nothing is filtered.
		String sWords = Utility.getAssetAsString(m_cContext, "languagefilter.txt");
		
		m_hashWordList.clear();
		
		if (sWords != null) {
			String[] sWordArray = sWords.split("\n");
			
			if (sWordArray != null) {
				int iCount = sWordArray.length;

				for (int i = 0; i < iCount; i++) {
					// trim also removes the '\r' of CRLF lines, and lowercasing matches the lookup
					// in isWordFiltered. A blank line adds an empty key that never matches,
					// because empty words are skipped there.
					String sWord = sWordArray[i].trim().toLowerCase(); 
					
					m_hashWordList.put(sWord, true);
				}
			}
		}
	}
	
	////////////////////////////////////////////////////////////////////////
	/// replaceWord
	////////////////////////////////////////////////////////////////////////
	protected String replaceWord(String sText) {
		String sReplaceCharacters = "%@#&*!";
		String sNewWord = "";
		int iReplaceCount = sReplaceCharacters.length();
		int iCount = sText.length();

		for (int i = 0; i < iCount; i++) {
			if (isEndOfWordCharacter(sText.charAt(i))) {		// if a space-like character inside the word (english word separator, or newline or tab)
				sNewWord += sText.charAt(i);
			} else {
				// Picks the symbol by the character's index in the segment, cycling every six
				// characters. Example: " bad" keeps its leading space and becomes " @#&".
				sNewWord += sReplaceCharacters.charAt(i % iReplaceCount);
			}
		}
		
		return sNewWord;
	}
	
	////////////////////////////////////////////////////////////////////////
	/// filter
	////////////////////////////////////////////////////////////////////////
	protected String filter(String sText) {			// slow but fine
		String sNewText = "";
		String sWord = null;
		int iPosStart = 0;
		
		if (sText == null) {
			return sText;
		}
		
		// Example: "oh no" splits at the space into "oh" and " no". The last segment runs to the
		// end of the text because findEndOfWord returns -1. Empty text yields one empty segment,
		// so the result is "".
		int iPosEnd = findEndOfWord(sText, iPosStart);
		
		while (true) {
			if (iPosEnd < 0) {
				sWord = sText.substring(iPosStart);
			} else {
				sWord = sText.substring(iPosStart, iPosEnd);
			}

			if (isWordFiltered(sWord)) {
				sWord = replaceWord(sWord);			// replace a badword
			}

			sNewText += sWord;

			if (iPosEnd < 0) {
				break;
			}
			
			// The next search begins one past this separator, so consecutive separators each start
			// their own one-character segment.
			iPosStart = iPosEnd;
			iPosEnd = findEndOfWord(sText, iPosStart);
		}
		
		return sNewText;
	}
	
	////////////////////////////////////////////////////////////////////////
	/// isEndOfWordCharacter
	////////////////////////////////////////////////////////////////////////
	protected boolean isEndOfWordCharacter(char cChar) {
		boolean bResult = false;
		
		if (cChar == ' ' || cChar == '.' || cChar == '!' || cChar == '?' || cChar == ',' || cChar == '\n' || cChar == '\r' || cChar == '\t' || cChar == '&' || 
				cChar == '(' || cChar == ')' || cChar == ':' || cChar == '"') {
			
			bResult = true;
		}
		
		return bResult;
	}

	////////////////////////////////////////////////////////////////////////
	/// findEndOfWord
	////////////////////////////////////////////////////////////////////////
	protected int findEndOfWord(String sText, int iStartPosition) {
		int iPos = -1;
		
		if (sText != null) {
			int iCount = sText.length();

			// Starts after iStartPosition so the separator that began this segment is not found
			// again; returns -1 when no further separator exists.
			for (int i = iStartPosition + 1; i < iCount; i++) {
				if (isEndOfWordCharacter(sText.charAt(i))) {		// if a space-like character
					iPos = i;
					break;
				}
			}
			
			return iPos;
		}
		
		return -1;
	}
	
	////////////////////////////////////////////////////////////////////////
	/// isWordFiltered
	////////////////////////////////////////////////////////////////////////
	protected boolean isWordFiltered(String sWord) {
		boolean bResult = false;
		
		if (sWord != null) {
			// Lowercases and trims, then drops at most one separator from each end. Example: in "x
			// (No" the segment "(No" is looked up as "no".
			sWord = sWord.toLowerCase().trim();
			
			if (sWord.length() > 0 && isEndOfWordCharacter(sWord.charAt(0))) 	{
				sWord = sWord.substring(1);
			}

			if (sWord.length() > 0 && isEndOfWordCharacter(sWord.charAt(sWord.length() - 1))) {
				sWord = sWord.substring(0, sWord.length() - 1);
			}
			
			if (sWord.length() > 0 && m_hashWordList.containsKey(sWord)) {
				bResult = true;
			}
		}
		
		return bResult;
	}
	
}
