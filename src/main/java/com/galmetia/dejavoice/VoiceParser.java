/*
 * Turns recognized speech into a list of text entries and runs spoken commands, and supplies
 * static helpers that edit dictated text. processText is the entry point. Complete results are
 * matched against a command table keyed by first word, and if nothing matches they are optionally
 * retried after a dictionary rewrite; a match runs processVoiceCommand, which updates the paused
 * flag and reports to the registered callback. Text that is not a command is tidied and passed
 * through the optional language filter, then appended as an entry or kept as the single partial
 * entry, but only while not paused. The constructor fills the command table through
 * initializeCommands and registerAppCommands adds to it later; the entry list, partial entry and
 * paused flag are instance state shared by these calls. The static helpers work on plain strings
 * and are built on parseIntoWords, isPunctuation and isWhiteSpace.
 */
package com.galmetia.dejavoice;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class VoiceParser
{

	/**
	 * Log tag for the error and debug messages written by applySingleWordCorrections.
	 */
	public static final String TAG = "VoiceParser";

	/**
	 * ID that setPartialEntry gives the partial entry, distinct from the default ID 0 of entries
	 * made by addEntry(String).
	 */
	public static final long ID_PARTIAL = -10;

	/**
	 * Offset that registerAppCommands adds to every app command ID and processVoiceCommand
	 * subtracts before onCommand, so app ID 5 is stored as 1005 and reported as 5, clear of the
	 * internal IDs below.
	 */
	public static final long VOICECOMMAND_USERSTART = 1000;

	/**
	 * Internal command IDs; processVoiceCommand sets the paused flag on PAUSE and clears it on
	 * RESUME.
	 */
	public static final long VOICECOMMAND_PAUSE = 1;
	public static final long VOICECOMMAND_RESUME = 2;

	/**
	 * One entry of the command table: the command text as space-separated words, where any word
	 * starting with % is a variable slot.
	 */
	public static class VoiceCommand
	{
		public long CommandID = 0;
		public String Command = null;
		/**
		 * False only for commands added through registerAppCommands; only those reach onCommand.
		 */
		private boolean Internal = true;
		/**
		 * Set by addCommand when the text contains %1, which makes processVoiceCommand extract
		 * variables.
		 */
		private boolean Variable = false;

		public VoiceCommand()
		{
		}

		public VoiceCommand(long lCommandID, String sCommand)
		{
			CommandID = lCommandID;
			Command = sCommand;
		}
	}

	/**
	 * One dictated piece of text; ID stays 0 unless set by the caller, except ID_PARTIAL on the
	 * partial entry.
	 */
	public static class VoiceEntry
	{
		public long ID = 0;
		public String Text = null;
	}

	/**
	 * Receives command results: onPause after every matched command with the current paused flag,
	 * and onCommand only for app commands, with the app's own ID, the spoken text and any
	 * variables.
	 */
	public interface VoiceCommandCallback
	{
		void onCommand(long lCommandID, String sText, HashMap<String, String> mapVariables);

		void onPause(boolean bPaused);
	}

	/**
	 * Finished entries in dictation order; processText appends here through addEntry.
	 */
	private ArrayList<VoiceEntry> m_arrayVoiceEntries = new ArrayList<VoiceEntry>();
	private Context m_cContext = null;

	/**
	 * At most one in-progress entry, replaced by each incomplete result and cleared when an entry
	 * is added or a command runs.
	 */
	private VoiceEntry m_cPartialEntry = null;

	private VoiceCommandCallback m_cRegisteredCommandCallback = null;

	/**
	 * While true, processText drops all non-command text; commands are still matched, so RESUME
	 * can clear it.
	 */
	private boolean m_bPaused = false;
	private boolean m_bLanguageFilter = false;
	private LanguageFilter m_cLanguageFilter = null;
	private DictionaryHelper m_dictionary = null;

	/**
	 * Command table keyed by the first word of each command, so lookup needs an exact first word;
	 * each key holds every command sharing that word, in the order added.
	 */
	private HashMap<String, ArrayList<VoiceCommand>> m_cVoiceCommands = new HashMap<String, ArrayList<VoiceCommand>>();

	public VoiceParser(Context cContext)
	{
		m_cContext = cContext;

		// initializeCommands is protected and called from here, so a subclass override runs before
		// the subclass's own constructor body and field initializers.
		initializeCommands();
	}

	/**
	 * Creates a new LanguageFilter each time filtering is turned on and drops it when turned off;
	 * processText checks both the flag and the object.
	 */
	public void setLanguageFilter(boolean bLanguageFilter)
	{
		m_bLanguageFilter = bLanguageFilter;
		if (m_bLanguageFilter)
		{
			m_cLanguageFilter = new LanguageFilter(m_cContext);
		}
		else
			m_cLanguageFilter = null;
	}

	protected void initializeCommands()
	{
		// Three spoken forms all map to VOICECOMMAND_PAUSE; each is a single word, so each is also
		// its own table key.
		addCommand(VOICECOMMAND_PAUSE, "PAUSE", true);
		addCommand(VOICECOMMAND_PAUSE, "POTS", true);
		addCommand(VOICECOMMAND_PAUSE, "POS", true);
		addCommand(VOICECOMMAND_RESUME, "RESUME", true);
	}

	/**
	 * Files the command under its first word from parseIntoWords; null or empty text is ignored.
	 * Text containing %1 is marked Variable. Commands are stored as given, so callers pass trimmed
	 * upper-case text, because getCommand looks keys up with the cleaned first word of the spoken
	 * text.
	 */
	protected void addCommand(long lCommandID, String sCommand, boolean bInternalCommand)
	{
		ArrayList<VoiceCommand> arrayCommands;
		ArrayList<String> arrayWords;

		if (sCommand == null || sCommand.length() == 0)
			return;

		arrayWords = parseIntoWords(sCommand);
		String sWord = arrayWords.get(0);

		if (m_cVoiceCommands.containsKey(sWord))
		{
			arrayCommands = m_cVoiceCommands.get(sWord);
		}
		else
		{
			arrayCommands = new ArrayList<VoiceCommand>();
			m_cVoiceCommands.put(sWord, arrayCommands);
		}

		if (sCommand.indexOf("%1") >= 0)
		{
			VoiceCommand cCommand = new VoiceCommand();
			if (arrayWords != null && arrayWords.size() > 0)
			{
				cCommand.CommandID = lCommandID;
				cCommand.Command = sCommand;
				cCommand.Internal = bInternalCommand;
				cCommand.Variable = true;

				arrayCommands.add(cCommand);
			}
		}
		else
		{
			VoiceCommand cCommand = new VoiceCommand();
			cCommand.CommandID = lCommandID;
			cCommand.Command = sCommand;
			cCommand.Internal = bInternalCommand;

			arrayCommands.add(cCommand);
		}

	}

	/**
	 * Each app command's text is cleaned to trimmed upper case and its ID offset by
	 * VOICECOMMAND_USERSTART. The table is only added to, so registering again keeps earlier
	 * commands; the callback set here also receives onPause for internal commands.
	 */
	public void registerAppCommands(VoiceCommandCallback cVoiceCommandCallback, ArrayList<VoiceCommand> arrayAppCommands)
	{
		for (VoiceCommand cAppCommand : arrayAppCommands)
		{
			addCommand(VOICECOMMAND_USERSTART + cAppCommand.CommandID, cleanVoiceCommand(cAppCommand.Command), false);
		}

		m_cRegisteredCommandCallback = cVoiceCommandCallback;
	}

	protected boolean isCommand(String sCommand)
	{
		if (getCommand(sCommand) != null)
			return true;

		return false;
	}

	/**
	 * Finds the first command, in table order for the spoken first word, whose literal words all
	 * occur in the cleaned text at strictly increasing positions, skipping % words. Literals are
	 * found by substring search, so a later word can match inside a longer spoken word. For
	 * example "CALL %1 NOW" matches "CALL JOHN NOW" because NOW is found after CALL.
	 */
	protected VoiceCommand getCommand(String sCommand)
	{
		VoiceCommand cCommand = null;
		ArrayList<String> arrayWords = null;

		if (sCommand == null || sCommand.length() == 0)
			return null;

		// Cleaning here makes the lookup ignore case and surrounding spaces.
		sCommand = cleanVoiceCommand(sCommand);
		arrayWords = parseIntoWords(sCommand);

		if (m_cVoiceCommands.containsKey(arrayWords.get(0)) == false)
			return null;

		ArrayList<VoiceCommand> arrayCommands = m_cVoiceCommands.get(arrayWords.get(0));

		int iCount = arrayCommands.size();

		for (int i = 0; i < iCount; i++)
		{
			VoiceCommand cCommandCheck = arrayCommands.get(i);
			ArrayList<String> arrayCommandWords = parseIntoWords(cCommandCheck.Command);

			boolean bFound = true;
			int iLastPos = -1;
			for (String sCommandWord : arrayCommandWords)
			{
				if (sCommandWord.startsWith("%"))
					continue;

				// indexOf returns the first occurrence in the whole text, so each later literal
				// must first appear after the previous one.
				int iPos = sCommand.indexOf(sCommandWord);
				if (iPos < 0 || (iLastPos >= 0 && iPos <= iLastPos))
				{
					bFound = false;
					break;
				}
				iLastPos = iPos;
			}

			if (bFound)
			{
				cCommand = cCommandCheck;
				break;
			}
		}

		// A command containing % is kept only if its words also line up word by word with the
		// text; a null from parseVariablesFromString rejects it without trying later commands.
		if (cCommand != null && cCommand.Command.indexOf("%") >= 0)
		{
			// Must be a variable command.
			HashMap<String, String> mapVariables = parseVariablesFromString(cCommand.Command, sCommand);
			if (mapVariables == null)
				cCommand = null;
		}

		return cCommand;
	}

	/**
	 * Returns the new entry only for complete, non-command text while not paused, and null
	 * otherwise. Partial results are never checked for commands.
	 */
	public VoiceEntry processText(String sText, boolean bComplete)
	{
		String sCommand = cleanVoiceCommand(sText);
		VoiceCommand cCommand = null;
		VoiceEntry eEntry = null;

		if (bComplete)
		{
			cCommand = getCommand(sCommand);
			// The dictionary is applied to the raw text, and only a result that differs from the
			// cleaned text, ignoring case, is looked up again; on a match the translated text is
			// what the command receives.
			if (cCommand == null && m_dictionary != null)
			{
				String sTranslated = m_dictionary.applyDictionary(sText);
				if (sTranslated != null && !sTranslated.equalsIgnoreCase(sCommand))
				{
					cCommand = getCommand(sTranslated);
					if (cCommand != null)
					{
						sText = sTranslated;
					}
				}
			}
		}

		if (cCommand != null)
		{
			processVoiceCommand(cCommand, sText);

			// A command ends the utterance, so any partial text shown for it is discarded.
			clearPartialEntry();
		}
		else if (!m_bPaused)
		{
			// Example: " hello world " becomes "Hello world." before the optional filter.
			sText = cleanVoiceText(sText);

			if (m_bLanguageFilter && m_cLanguageFilter != null)
			{
				sText = m_cLanguageFilter.filter(sText);
			}

			// Complete text is appended and clears the partial entry; incomplete text replaces the
			// partial entry.
			if (bComplete)
				eEntry = addEntry(sText);
			else
			{
				setPartialEntry(sText);
			}
		}

		return eEntry;
	}

	/**
	 * Appends a new entry with the default ID 0 and also clears the partial entry.
	 */
	public VoiceEntry addEntry(String sText)
	{
		VoiceEntry eEntry = new VoiceEntry();
		eEntry.Text = sText;
		m_arrayVoiceEntries.add(eEntry);

		clearPartialEntry();

		return eEntry;
	}

	public VoiceEntry addEntry(VoiceEntry eEntry)
	{
		m_arrayVoiceEntries.add(eEntry);

		clearPartialEntry();

		return eEntry;
	}

	/**
	 * Inserts at a position without touching the partial entry, unlike the other addEntry forms;
	 * the list throws for an index below 0 or above the count.
	 */
	public void addEntry(int iIndex, VoiceEntry eEntry)
	{
		m_arrayVoiceEntries.add(iIndex, eEntry);
	}

	public int getEntryCount()
	{
		return m_arrayVoiceEntries.size();
	}

	/**
	 * Out-of-range indexes give null rather than an exception.
	 */
	public VoiceEntry getEntry(int iIndex)
	{
		if (iIndex < 0 || iIndex >= m_arrayVoiceEntries.size())
			return null;

		return m_arrayVoiceEntries.get(iIndex);
	}

	/**
	 * Linear search returning the first entry with the ID, or null; entries from addEntry(String)
	 * all have ID 0, so that ID finds the earliest of them.
	 */
	public VoiceEntry getEntryByID(long lID)
	{
		VoiceEntry eEntry = null;
		int iCount = m_arrayVoiceEntries.size();
		for (int i = 0; i < iCount; i++)
		{
			if (m_arrayVoiceEntries.get(i).ID == lID)
			{
				eEntry = m_arrayVoiceEntries.get(i);
				break;
			}
		}

		return eEntry;
	}

	public VoiceEntry getPartialEntry()
	{
		return m_cPartialEntry;
	}

	/**
	 * Always replaces the object, so a caller holding the old partial entry keeps its old text.
	 */
	public void setPartialEntry(String sText)
	{
		m_cPartialEntry = new VoiceEntry();

		m_cPartialEntry.Text = sText;
		m_cPartialEntry.ID = ID_PARTIAL;
	}

	public void clearPartialEntry()
	{
		m_cPartialEntry = null;
	}

	/**
	 * Normal form for command matching: default-locale upper case with surrounding whitespace
	 * trimmed, so " pause " becomes "PAUSE".
	 */
	public static String cleanVoiceCommand(String sText)
	{
		if (sText == null)
			return null;

		sText = sText.toUpperCase(Locale.getDefault()).trim();

		return sText;
	}

	/**
	 * Trims, capitalizes the first character and appends a period unless the text already ends in
	 * . ? or !; whitespace-only text becomes empty with no period.
	 */
	public static String cleanVoiceText(String sText)
	{
		if (sText == null)
			return null;

		if (sText.length() == 0)
			return sText;

		sText = sText.trim();

		if (sText.length() > 0)
		{
			sText = sText.substring(0, 1).toUpperCase(Locale.getDefault()) + sText.substring(1);
			if (!isPunctuation(sText.charAt(sText.length() - 1)))
				sText = sText + ".";
		}

		return sText;
	}

	/**
	 * These three characters are the sentence ends for every helper here; commas and other marks
	 * count as word characters.
	 */
	public static boolean isPunctuation(char cChar)
	{
		return (cChar == '.' || cChar == '?' || cChar == '!');
	}

	/**
	 * Variables are parsed only for commands marked Variable, against the text as passed in. PAUSE
	 * and RESUME change the paused flag; onPause is reported for every command, and onCommand only
	 * for app commands, with the offset removed.
	 */
	protected void processVoiceCommand(VoiceCommand cCommand, String sText)
	{
		if (sText == null || sText.length() == 0)
			return;

		if (cCommand == null)
			return;

		HashMap<String, String> mapVariables = null;

		if (cCommand.Variable)
		{
			mapVariables = parseVariablesFromString(cCommand.Command, sText);
		}

		if (cCommand.CommandID == VOICECOMMAND_PAUSE)
			m_bPaused = true;
		else if (cCommand.CommandID == VOICECOMMAND_RESUME)
			m_bPaused = false;

		if (m_cRegisteredCommandCallback != null)
			m_cRegisteredCommandCallback.onPause(m_bPaused);

		if (!cCommand.Internal)
		{
			m_cRegisteredCommandCallback.onCommand(cCommand.CommandID - VOICECOMMAND_USERSTART, sText, mapVariables);
		}
	}

	public boolean isPaused()
	{
		return m_bPaused;
	}

	/**
	 * Removes by position; an index outside the list throws.
	 */
	public void removeEntry(int iPosition)
	{
		m_arrayVoiceEntries.remove(iPosition);
	}

	/**
	 * Removes the first matching entry; VoiceEntry keeps Object.equals, so only the same object
	 * matches.
	 */
	public boolean removeEntry(VoiceEntry eEntry)
	{
		return m_arrayVoiceEntries.remove(eEntry);
	}

	/**
	 * Clears finished entries only; the partial entry and the paused flag are kept.
	 */
	public void clear()
	{
		m_arrayVoiceEntries.clear();
	}

	/**
	 * Joins the word containing iStartIndex onto the end of the previous word by dropping the
	 * whitespace and punctuation between them: "foo bar" at index 5 gives "foobar". The text is
	 * returned unchanged when iStartIndex is in the first word or no word follows it.
	 */
	public static String mergeWithPreviousWord(String sSourceText, int iStartIndex)
	{
		String sText = sSourceText;

		if (sSourceText == null)
			return null;

		if (sSourceText.length() == 0)
			return sText;

		if (iStartIndex < 0 || iStartIndex >= sSourceText.length())
			return sText;

		// Find the start of the word we are merging.
		int iIndex = iStartIndex;
		// Walks left from iStartIndex; starting on a space or sentence mark stops the loop at
		// once, and that character is taken as the gap.
		while (iIndex >= 0)
		{
			if (isWhiteSpace(sSourceText.charAt(iIndex)) || isPunctuation(sSourceText.charAt(iIndex)))
			{
				break;
			}
			iIndex--;
		}

		int iActualStartIndex = iIndex;

		// Now find the end of the previous word.
		iIndex--;
		// iIndex is negative here when the start was in the first word, so nothing precedes it.
		if (iIndex < 0)
			return sText;

		// Skips the whole gap leftward, ending on the last character of the previous word; "Hi.
		// there" at index 4 drops ". " and gives "Hithere".
		while (iIndex >= 0)
		{
			if (!isWhiteSpace(sSourceText.charAt(iIndex)) && !isPunctuation(sSourceText.charAt(iIndex)))
				break;

			iIndex--;
		}

		sText = "";
		// A gap running to the start of the text leaves nothing before the merged word.
		if (iIndex >= 0)
			sText = sSourceText.substring(0, iIndex + 1);

		// Now find the start index of this word, which should be the end index of the merging word.
		iIndex = iActualStartIndex;
		// Scroll past the punctuation, and white space.
		while (iIndex < sSourceText.length())
		{
			if (isPunctuation(sSourceText.charAt(iIndex)) || isWhiteSpace(sSourceText.charAt(iIndex)))
				iIndex++;
			else
				break;
		}

		// No word after the gap, as when starting on trailing punctuation, leaves the text
		// unchanged.
		if (iIndex >= sSourceText.length())
			return sSourceText;

		sText = sText + sSourceText.substring(iIndex);

		return sText;

	}

	/**
	 * Joins the next word onto the end of the word containing iStartIndex: "foo bar" at index 1
	 * gives "foobar". Returns the text unchanged when no word follows, even if punctuation does.
	 */
	public static String mergeWithNextWord(String sSourceText, int iStartIndex)
	{
		String sText = sSourceText;

		if (sSourceText == null)
			return null;

		if (sSourceText.length() == 0)
			return sText;

		if (iStartIndex < 0 || iStartIndex >= sSourceText.length())
			return sText;

		// Find the END of the word we are merging.
		int iIndex = iStartIndex;
		int iLength = sSourceText.length();

		// Moves right to the first space or sentence mark after the word; starting on one stops
		// here at once.
		while (iIndex < iLength)
		{
			if (isWhiteSpace(sSourceText.charAt(iIndex)) || isPunctuation(sSourceText.charAt(iIndex)))
			{
				break;
			}
			iIndex++;
		}

		int iActualStartIndex = iIndex;

		// Now find the start index of the next word, which should be the end index of the merging word.
		iIndex = iActualStartIndex;

		// Scroll past the punctuation, and white space.
		while (iIndex < iLength)
		{
			// Skips the gap so iIndex ends on the first character of the next word.
			if (isPunctuation(sSourceText.charAt(iIndex)) || isWhiteSpace(sSourceText.charAt(iIndex)))
				iIndex++;
			else
				break;
		}

		// Only spaces or marks follow, so there is no next word to merge.
		if (iIndex >= iLength)
			return sText;

		sText = "";

		// Steps back over gap characters before that point too, so starting on a space still joins
		// the word on its left: "foo. bar" at index 4 drops ". " and gives "foobar".
		iActualStartIndex--;
		// Now go find the real "end" of the current word, in case we started out on white or punctuation.
		while (iActualStartIndex >= 0)
		{
			if (isPunctuation(sSourceText.charAt(iActualStartIndex)) || isWhiteSpace(sSourceText.charAt(iActualStartIndex)))
				iActualStartIndex--;
			else
				break;
		}
		iActualStartIndex++;

		// Zero means only gap characters preceded the next word, and all of them are dropped.
		if (iActualStartIndex > 0)
			sText = sSourceText.substring(0, iActualStartIndex);

		sText = sText + sSourceText.substring(iIndex);

		return sText;

	}

	/**
	 * Only the character at iStartIndex changes. A character without case goes through
	 * capitalizeWord and stays as it is.
	 */
	public static String toggleWordCapitalization(String sSourceText, int iStartIndex)
	{
		String sText = sSourceText;

		if (sSourceText == null)
			return null;

		if (sSourceText.length() == 0)
			return sText;

		if (iStartIndex < 0 || iStartIndex >= sSourceText.length())
			return sText;

		// Check the character at the iStartIndex position.  If it's upper, lowercase it, otherwise capitalize it.
		if (Character.isUpperCase(sSourceText.charAt(iStartIndex)))
		{
			sText = lowercaseWord(sSourceText, iStartIndex);
		}
		else
		{
			sText = capitalizeWord(sSourceText, iStartIndex);
		}

		return sText;

	}

	/**
	 * Upper-cases the single character at iStartIndex with the default locale and leaves the rest
	 * as it was, so ("bob smith", 4) gives "bob Smith"; an out-of-range index returns the text.
	 */
	public static String capitalizeWord(String sSourceText, int iStartIndex)
	{
		String sText = sSourceText;

		if (sSourceText == null)
			return null;

		if (sSourceText.length() == 0)
			return sText;

		if (iStartIndex < 0 || iStartIndex >= sSourceText.length())
			return sText;

		sText = "";

		// Add whatever came before the current word that we are capitalizing.
		if (iStartIndex > 0)
			sText = sSourceText.substring(0, iStartIndex);

		// Now add the first letter of the current word that we are capitalizing.
		sText = sText + sSourceText.substring(iStartIndex, iStartIndex + 1).toUpperCase();

		// Add the rest of the text after the first letter.
		if (iStartIndex < sSourceText.length() - 1)
		{
			sText = sText + sSourceText.substring(iStartIndex + 1);
		}

		return sText;

	}

	/**
	 * Mirror of capitalizeWord that lower-cases only the character at iStartIndex, so ("Bob", 0)
	 * gives "bob".
	 */
	public static String lowercaseWord(String sSourceText, int iStartIndex)
	{
		String sText = sSourceText;

		if (sSourceText == null)
			return null;

		if (sSourceText.length() == 0)
			return sText;

		if (iStartIndex < 0 || iStartIndex >= sSourceText.length())
			return sText;

		sText = "";

		// Add whatever came before the current word that we are lowercasing.
		if (iStartIndex > 0)
			sText = sSourceText.substring(0, iStartIndex);

		// Now add the first letter of the current word that we are lowercasing.
		sText = sText + sSourceText.substring(iStartIndex, iStartIndex + 1).toLowerCase();

		// Add the rest of the text after the first letter.
		if (iStartIndex < sSourceText.length() - 1)
		{
			sText = sText + sSourceText.substring(iStartIndex + 1);
		}

		return sText;

	}

	/**
	 * iEndIndex may equal the text length, so a range can reach the end. Removing "Bob. " (5
	 * to 10) from "Call Bob. Then leave." gives "Call then leave.": a removed sentence end
	 * lowercases the following word. When a sentence end is kept before the gap, leading
	 * punctuation after the gap is dropped and the next word is capitalized.
	 */
	public static String removeTextFromText(String sSourceText, int iStartIndex, int iEndIndex)
	{
		String sText = sSourceText;

		if (sSourceText == null || sSourceText.length() == 0)
			return sText;

		// Reversed or empty ranges and indices past the end return the text as is.
		if (iStartIndex >= iEndIndex || iStartIndex < 0 || iEndIndex < 0 || sSourceText.length() < iEndIndex)
			return sText;

		// Both kept parts are trimmed, so the whitespace around the range is dropped and any space
		// is rebuilt below.
		String sPart1 = sText.substring(0, iStartIndex).trim();
		String sPart2 = sText.substring(iEndIndex).trim();
		String sMiddle = sText.substring(iStartIndex, iEndIndex).trim();

		if (sPart1.length() > 0 && sPart2.length() > 0)
		{
			if (isPunctuation(sPart1.charAt(sPart1.length() - 1)))
			{
				// Example: removing "Bob" (4 to 7) from "Hi. Bob. Go." leaves ". Go." after the
				// gap, which becomes "Go." here, giving "Hi. Go.".
				while (sPart2.length() > 0 && isPunctuation(sPart2.charAt(0)))
					sPart2 = sPart2.substring(1).trim();

				// Nothing but punctuation after the gap leaves the kept sentence end as the end.
				if (sPart2.length() > 0)
				{
					sPart2 = sPart2.substring(0, 1).toUpperCase() + sPart2.substring(1);

					sPart1 = sPart1 + " ";
				}
			}
			else
			{
				if (sMiddle.length() > 0 && isPunctuation(sMiddle.charAt(sMiddle.length() - 1))
						&& !isPunctuation(sPart2.charAt(0)))
				{
					sPart2 = sPart2.substring(0, 1).toLowerCase() + sPart2.substring(1);

					sPart1 = sPart1 + " ";
				}
			}
		}

		// When only one side has text, that side is returned trimmed.
		sText = sPart1 + sPart2;

		return sText;

	}

	/**
	 * Rewrites the entry's text in place through insertTextIntoText.
	 */
	public static void insertTextIntoEntry(VoiceEntry eParseEntry, String sText, int iStartIndex)
	{
		eParseEntry.Text = insertTextIntoText(eParseEntry.Text, sText, iStartIndex);
	}

	/**
	 * Inserts trimmed text at iStartIndex, clamped to the length, and fixes case and sentence
	 * marks at the join; a negative index or empty text returns the source unchanged.
	 */
	public static String insertTextIntoText(String sSourceText, String sText, int iStartIndex)
	{
		String sNewEditText = sSourceText;

		if (sSourceText == null)
			return null;

		if (sText == null || sText.length() == 0 || iStartIndex < 0)
			return sNewEditText;

		if (iStartIndex > sSourceText.length())
			iStartIndex = sSourceText.length();

		sText = sText.trim();

		String sTempEditText = sSourceText.substring(0, iStartIndex).trim();
		String sEndEditText = sSourceText.substring(iStartIndex).trim();
		sNewEditText = sTempEditText;

		// Mid-sentence insertion: "Now." at 4 in "Call Bob." becomes "now" and gives "Call now
		// Bob.".
		if (sNewEditText.length() > 0 && !isPunctuation(sNewEditText.charAt(sNewEditText.length() - 1)))
		{
			// The result text that the user wants to drop in starts with
			// a capitalized word, which we need to set lowercase
			sText = sText.substring(0, 1).toLowerCase(Locale.getDefault()) + sText.substring(1);

			// There is an existing sentence before this grammar, so we
			// need to remove the punctuation on the end of our text drop.
			if (sText.length() > 1
					&& isPunctuation(sText.charAt(sText.length() - 1)))
			{
				// Use all but the last character of the string.
				sText = sText.substring(0, sText.length() - 1);
			}

			sText = sText.trim();
		}

		// A lone sentence mark attaches to the preceding word with no space; anything else gets a
		// separating space, which the final trim removes when the prefix is empty.
		if (sText.length() > 1 || !isPunctuation(sText.charAt(0)))
			sNewEditText = sNewEditText + " ";

		sNewEditText = sNewEditText + sText;

		// Inserting a mark starts a new sentence: "." at 4 in "call bob." gives "call. Bob.".
		if (isPunctuation(sText.charAt(0)) && sEndEditText.length() > 0)
			sEndEditText = sEndEditText.substring(0, 1)
					.toUpperCase() + sEndEditText.substring(1);

		sNewEditText = sNewEditText + " " + sEndEditText;

		sNewEditText = sNewEditText.trim();

		return sNewEditText;
	}

	/**
	 * Rewrites the entry's text in place through replaceTextInText.
	 */
	public static void replaceTextIntoEntry(VoiceEntry eParseEntry, String sText, int iStartIndex, int iEndIndex)
	{
		eParseEntry.Text = replaceTextInText(eParseEntry.Text, sText, iStartIndex, iEndIndex);
	}

	/**
	 * Null replacement text deletes the range, and equal indices insert at that point. Indices may
	 * equal the length. Sentence punctuation just before iEndIndex, inside a replaced range, is
	 * kept and put after the replacement. Replacing 5 to 9 ("Bob.") in "Call Bob." with "Alice" gives "Call Alice.".
	 */
	public static String replaceTextInText(String sSource, String sText, int iStartIndex, int iEndIndex)
	{
		String sNewEditText = sSource;

		if (sSource == null)
			return null;

		if (sSource.length() == 0)
			return sNewEditText;

		if (iStartIndex < 0 || iStartIndex > sSource.length())
			return sNewEditText;

		if (iEndIndex < 0 || iEndIndex > sSource.length())
			return sNewEditText;

		if (iEndIndex < iStartIndex)
			return sNewEditText;

		if (sText == null)
			sText = "";

		sText = sText.trim();

		// The pieces are trimmed and spacing is rebuilt: one space before the replacement, and one
		// after it unless the rest starts with a sentence mark.
		String sTempEditText = sSource.substring(0, iStartIndex).trim();
		String sEndEditText = sSource.substring(iEndIndex).trim();
		String sReplacedText = sSource.substring(iStartIndex, iEndIndex).trim();
		String sEndPunctuation = null;
		sNewEditText = sTempEditText;

		// A sentence mark that was the range's last character is kept to go after the replacement;
		// an insertion with equal indices has none.
		if (iEndIndex > iStartIndex && isPunctuation(sSource.charAt(iEndIndex - 1)))
			sEndPunctuation = sSource.substring(iEndIndex - 1, iEndIndex);

		// Only a replacement after a word that is not a sentence end is adjusted; at the start of
		// the text or of a sentence it is used as given.
		if (sNewEditText.length() > 0 && !isPunctuation(sNewEditText.charAt(sNewEditText.length() - 1))
				&& sText.length() > 0)
		{
			// Lowercase the replacement text unless it is the same as the replaced text,
			// or the replaced text started with a capital letter.
			if (!sText.equalsIgnoreCase(sReplacedText)
					&& !(sReplacedText.length() > 0 && Character.isUpperCase(sReplacedText.charAt(0))))
			{
				sText = sText.substring(0, 1).toLowerCase(Locale.getDefault()) + sText.substring(1);
			}

			// There was a punctuation at the end of the replacement text.  Let's remove it, because
			// we put available punctuation back after the replaced word.
			if (isPunctuation(sText.charAt(sText.length() - 1)))
				sText = sText.substring(0, sText.length() - 1);

			sText = sText.trim();
		}

		sNewEditText = sNewEditText + " " + sText;
		sNewEditText = sNewEditText.trim();

		// Example: replacing "now." (9 to 13) in "Call Bob now." with "later!" drops the !
		// mid-sentence and restores the range's period, giving "Call Bob later.".
		if (sEndPunctuation != null && sEndPunctuation.length() > 0)
		{
			// The range's mark takes the place of any mark the replacement itself ends with.
			if (isPunctuation(sNewEditText.charAt(sNewEditText.length() - 1)))
				sNewEditText = sNewEditText.substring(0, sNewEditText.length() - 1);

			sNewEditText = sNewEditText + sEndPunctuation;
		}

		if (sEndEditText.length() > 0 && !isPunctuation(sEndEditText.charAt(0)))
			sNewEditText = sNewEditText + " ";

		sNewEditText = sNewEditText + sSource.substring(iEndIndex).trim();
		sNewEditText = sNewEditText.trim();

		return sNewEditText;
	}

	/**
	 * Splits on runs of spaces, CR and LF only, so punctuation stays inside words: "Hi,  there.\n"
	 * gives ["Hi,", "there."]. Null gives null and empty text an empty list; leading whitespace
	 * produces one empty first word, while trailing whitespace adds none.
	 */
	public static ArrayList<String> parseIntoWords(String sText)
	{
		ArrayList<String> arrayResults = new ArrayList<String>();
		int iPos = 0;

		if (sText == null)
			return null;

		int iCount = sText.length();
		while (iPos < iCount)
		{
			String sWord = "";

			while (iPos < iCount)
			{
				char cChar = sText.charAt(iPos);

				if (isWhiteSpace(cChar))
				{
					// Skip over the white space.
					while (isWhiteSpace(sText.charAt(iPos)))
					{
						iPos++;
						// The length check sits inside the loop because the while condition reads
						// charAt before any bounds test.
						if (iPos >= iCount)
							break;
					}

					break;
				}
				else
				{
					sWord = sWord + cChar;
				}

				iPos++;
			}

			arrayResults.add(sWord);
		}

		return arrayResults;
	}

	/**
	 * Only space, CR and LF; a tab is not whitespace for this check.
	 */
	public static boolean isWhiteSpace(char cChar)
	{
		return (isSpace(cChar) || isNewLine(cChar));
	}

	public static boolean isSpace(char cChar)
	{
		return (cChar == ' ');
	}

	public static boolean isNewLine(char cChar)
	{
		return (cChar == '\r' || cChar == '\n');
	}

	/**
	 * Walks the command words and spoken words together. A "%" word starts a variable that
	 * collects spoken words, joined by single spaces, until the next command word appears
	 * (ignoring case) or the text runs out. The map key is the "%" word as written. Two variables
	 * in a row, a literal that differs from the spoken word or has none left, or spoken words left
	 * after the last literal, make the result null. For example,
	 * "CALL %1 NOW" against "call john smith now" gives {"%1": "john smith"}.
	 */
	public static HashMap<String, String> parseVariablesFromString(String sCommand, String sText)
	{
		HashMap<String, String> mapResults = new HashMap<String, String>();
		int iCommandPos = 0;
		int iUserPos = 0;
		boolean bResult = true;
		String sVariableName = null;
		String sVariableValue = null;
		String sNextWordOfCommand = null;

		if (sCommand == null || sCommand.length() == 0)
			return null;

		if (sText == null || sText.length() == 0)
			return null;

		ArrayList<String> arrayCommandWords = parseIntoWords(sCommand);
		ArrayList<String> arrayWords = parseIntoWords(sText);

		int iCommandCount = arrayCommandWords.size();
		int iUserCount = arrayWords.size();

		// The loop also runs while a variable is open, so a variable that is the last command word
		// is still stored after both lists run out.
		while (iCommandPos < iCommandCount || iUserPos < iUserCount || sVariableValue != null)
		{
			if (!bResult)
				break;

			if (sVariableValue != null)
			{
				// Process until we get to the next word from the command if there is one.
				while (iUserPos < iUserCount)
				{
					String sWord = arrayWords.get(iUserPos);
					if (sWord.equalsIgnoreCase(sNextWordOfCommand))
						break;

					if (sVariableValue.length() > 0)
						sVariableValue = sVariableValue + " ";

					sVariableValue = sVariableValue + sWord;
					iUserPos++;
				}

				// An empty value is stored when the literal follows at once: "CALL %1 NOW" against
				// "call now" gives {"%1": ""}.
				mapResults.put(sVariableName, sVariableValue);
				sVariableName = null;
				sVariableValue = null;
			}

			else if (iCommandPos < iCommandCount)
			{
				// A word is a variable only if % is its first character.
				if (arrayCommandWords.get(iCommandPos).indexOf("%") == 0)
				{
					// It's a variable.
					sVariableName = arrayCommandWords.get(iCommandPos);
					iCommandPos++;
					sVariableValue = "";

					sNextWordOfCommand = null;
					if (iCommandPos < iCommandCount)
						sNextWordOfCommand = arrayCommandWords.get(iCommandPos);

					// Two slots in a row leave the first with no literal to end it, so the match
					// fails.
					if (sNextWordOfCommand != null && sNextWordOfCommand.indexOf("%") == 0)
						bResult = false;
				}
				else
				{
					if (iUserPos < iUserCount)
					{
						if (arrayCommandWords.get(iCommandPos).equalsIgnoreCase(arrayWords.get(iUserPos)))
						{
							iCommandPos++;
							iUserPos++;
						}
						else
							bResult = false;
					}
					else
						bResult = false;
				}
			}
			else
				bResult = false;
		}

		if (!bResult)
			mapResults = null;

		return mapResults;
	}

	/**
	 * Replaces every non-overlapping match of sReplaceSource, found case-insensitively from left
	 * to right, keeping the original case elsewhere: ("Hello HELLO there", "hello", "hi") gives
	 * "hi hi there". A null target deletes the matches; null or empty search text returns the
	 * source.
	 */
	public static String replaceTextNocase(String sSource, String sReplaceSource, String sReplaceTarget)
	{
		String sResult = sSource;

		if (sSource == null)
			return sResult;

		if (sReplaceSource == null || sReplaceSource.length() == 0)
			return sSource;

		if (sSource.length() == 0)
			return sSource;

		String sSourceUpper = sSource.toUpperCase(Locale.getDefault());
		String sReplaceSourceUpper = sReplaceSource.toUpperCase(Locale.getDefault());
		if (sReplaceTarget == null)
			sReplaceTarget = "";

		int iPos, iLastPos;
		iLastPos = 0;
		sResult = "";

		iPos = sSourceUpper.indexOf(sReplaceSourceUpper);
		while (iPos >= 0)
		{
			sResult += sSource.substring(iLastPos, iPos);
			sResult += sReplaceTarget;
			// The search runs on the upper-cased source, never on the result, so inserted targets
			// are not searched again.
			iLastPos = iPos + sReplaceSource.length();

			iPos = sSourceUpper.indexOf(sReplaceSourceUpper, iLastPos);
		}

		sResult += sSource.substring(iLastPos);

		return sResult;
	}

	/**
	 * Counts case-insensitive, non-overlapping matches, so "aaaa" holds "AA" twice; null or empty
	 * inputs give 0.
	 */
	public static int countTextInstances(String sSource, String sSearchText)
	{
		if (sSource == null || sSource.length() == 0)
			return 0;

		if (sSearchText == null || sSearchText.length() == 0)
			return 0;

		String sSourceUpper = sSource.toUpperCase(Locale.getDefault());
		String sSearchUpper = sSearchText.toUpperCase(Locale.getDefault());

		int iCount = 0;
		int iPos = sSourceUpper.indexOf(sSearchUpper);
		while (iPos >= 0)
		{
			iCount++;

			iPos = sSourceUpper.indexOf(sSearchUpper, iPos + sSearchUpper.length());
		}

		return iCount;
	}

	/**
	 * Position by identity, since VoiceEntry keeps Object.equals; -1 when absent.
	 */
	public int indexOf(VoiceEntry eEntry)
	{
		return m_arrayVoiceEntries.indexOf(eEntry);
	}

	/**
	 * Cuts after every . ? or ! and trims each finished sentence, so "Hi. How are you? ok" gives
	 * ["Hi.", "How are you?", " ok"]; the unterminated tail is kept untrimmed, and "..." yields
	 * three one-mark sentences.
	 */
	public static ArrayList<String> stringToSentenceArray(String sText)
	{
		ArrayList<String> arraySentences = new ArrayList<String>();

		if (sText == null || sText.length() == 0)
			return arraySentences;

		int iLength = sText.length();
		String sSentence = "";

		for (int i = 0; i < iLength; i++)
		{
			char cChar = sText.charAt(i);

			sSentence = sSentence + cChar;

			if (isPunctuation(cChar))
			{
				sSentence = sSentence.trim();

				arraySentences.add(sSentence);

				sSentence = "";
			}
		}

		if (sSentence.length() > 0)
			arraySentences.add(sSentence);

		return arraySentences;
	}

	/**
	 * Moves the range from iStartIndex to iEndIndex to iNewStartIndex, deleting and inserting
	 * through replaceTextInText. Reversed ranges, negative indices and a target inside the range
	 * give null; a target equal to iEndIndex is allowed.
	 */
	public static String moveText(String sText, int iStartIndex, int iEndIndex, int iNewStartIndex)
	{
		if (iEndIndex < iStartIndex)
			return null;

		if (iNewStartIndex >= iStartIndex && iNewStartIndex < iEndIndex)
			return null;

		if (iStartIndex < 0)
			return null;

		if (iEndIndex < 0)
			return null;

		if (iNewStartIndex < 0)
			return null;

		if (sText == null || sText.length() == 0)
			return sText;

		// The moved text is read before any edit, so all three offsets refer to the original
		// string.
		String sMovedText = sText.substring(iStartIndex, iEndIndex);

		// The edit at the higher offset runs first, so the second call's offsets lie before the
		// text the first call changed.
		if (iNewStartIndex < iStartIndex)
		{
			sText = replaceTextInText(sText, "", iStartIndex, iEndIndex);
			sText = replaceTextInText(sText, sMovedText, iNewStartIndex, iNewStartIndex);
		}
		else
		{
			sText = replaceTextInText(sText, sMovedText, iNewStartIndex, iNewStartIndex);
			sText = replaceTextInText(sText, "", iStartIndex, iEndIndex);
		}

		return sText;
	}

	/**
	 * Null turns off the dictionary retry in processText.
	 */
	public void setDictionary(DictionaryHelper cDictionary)
	{
		m_dictionary = cDictionary;
	}

	/**
	 * Applies spoken spelling instructions to the word before them, with the letter read through
	 * wordToLetter: "with no X" or "without a/an X" deletes letter X, "with one X" turns a doubled
	 * X into one, "with two X" doubles it, and "with (a) capital/lowercase X" changes the case of
	 * the first matching X. Instruction words are removed and the words are rejoined with single
	 * spaces. When no rule fires, the original text is returned.
	 */
	public static String applySingleWordCorrections(String sText)
	{
		String sNewWord = null;
		String sNewText = null;
		String sOldWord = null;
		boolean bChanged = false;
		ArrayList<String> arrayNewWords = new ArrayList<String>();
		boolean bHasPeriod = false;

		String sOriginalText = sText;

		if (sText == null || sText.length() == 0)
			return sText;

		try
		{
			// Only a final period is set aside and restored; ? and ! stay on the last word.
			if (sText.endsWith("."))
			{
				sText = sText.substring(0, sText.length() - 1);
				bHasPeriod = true;
			}

			ArrayList<String> arrayWords = parseIntoWords(sText);
			if (arrayWords != null)
			{
				int iCount = arrayWords.size();
				for (int i = 0; i < iCount; i++)
				{
					String sWord = arrayWords.get(i);
					// A "with" that is first or last has no word to correct or no correction.
					if ((!sWord.equalsIgnoreCase("with") && !sWord.equalsIgnoreCase("without")) || i + 1 >= iCount || arrayNewWords.size() == 0)
					{
						arrayNewWords.add(sWord);
						continue;
					}

					String sNextWord = (i + 1 < iCount) ? arrayWords.get(i + 1) : null;
					String sNextWord2 = (i + 2 < iCount) ? arrayWords.get(i + 2) : null;
					String sNextWord3 = (i + 3 < iCount) ? arrayWords.get(i + 3) : null;

					// Variants of "no" are rewritten: "now" becomes "no" with the following word
					// kept, while "noe", "noel", "novi", "nosey" and words like "nooo" give "no"
					// plus a letter that replaces the following word, and a final "no" means the
					// letter o.
					if (sNextWord.equalsIgnoreCase("now"))
						sNextWord = "no";

					if (sNextWord.equalsIgnoreCase("noe"))
					{
						sNextWord = "no";
						sNextWord2 = "e";
					}
					else if (sNextWord.startsWith("noo") &&
							sNextWord.endsWith("o"))
					{
						sNextWord = "no";
						sNextWord2 = "o";
					}
					else if (sNextWord.equalsIgnoreCase("noel"))
					{
						sNextWord = "no";
						sNextWord2 = "l";
					}
					else if (sNextWord.equalsIgnoreCase("no") && sNextWord2 == null)
					{
						sNextWord = "no";
						sNextWord2 = "o";
					}
					else if (sNextWord.equalsIgnoreCase("novi"))
					{
						sNextWord = "no";
						sNextWord2 = "v";
					}
					else if (sNextWord.equalsIgnoreCase("nosey"))
					{
						sNextWord = "no";
						sNextWord2 = "z";
					}

					// With no letter word there is nothing to apply, so "with" is kept as a plain
					// word.
					if (sNextWord2 == null)
					{
						arrayNewWords.add(sWord);
						continue;
					}

					// Trailing commas are dropped so "no," and "a," still match.
					if (sNextWord.endsWith(","))
						sNextWord = sNextWord.substring(0, sNextWord.length() - 1);
					if (sNextWord2.endsWith(","))
						sNextWord2 = sNextWord2.substring(0, sNextWord2.length() - 1);

					if ((sWord.equalsIgnoreCase("with") && sNextWord.equalsIgnoreCase("no")) ||
							(sWord.equalsIgnoreCase("without") && sNextWord.equalsIgnoreCase("a")) ||
							(sWord.equalsIgnoreCase("without") && sNextWord.equalsIgnoreCase("an")))
					{
						// Example: "Anna with no n" deletes every n from the previous word,
						// ignoring case, giving "Aa".
						sOldWord = arrayNewWords.get(arrayNewWords.size() - 1);

						sNewWord = wordToLetter(sNextWord2);
						sNewText = replaceTextNocase(sOldWord, sNewWord, "");
						arrayNewWords.remove(arrayNewWords.size() - 1);
						arrayNewWords.add(sNewText);
						// Together with the loop increment this passes the instruction word and
						// the letter word.
						i = i + 2;
						bChanged = true;
					}
					else if ((sWord.equalsIgnoreCase("with") && (sNextWord.equalsIgnoreCase("1") || sNextWord.equalsIgnoreCase("one"))) ||
							(sWord.equalsIgnoreCase("with") && (sNextWord.equalsIgnoreCase("2") || sNextWord.equalsIgnoreCase("two"))))
					{
						sOldWord = arrayNewWords.get(arrayNewWords.size() - 1);

						sNewWord = wordToLetter(sNextWord2);
						// The letter takes the case of its first occurrence in the word so
						// inserted text matches it: "Annna with one n." gives "Anna.".
						int iPos = sOldWord.toLowerCase().indexOf(sNewWord.toLowerCase());
						if (iPos >= 0)
						{
							if (Character.isUpperCase(sOldWord.charAt(iPos)))
								sNewWord = Character.toUpperCase(sNewWord.charAt(0)) + sNewWord.substring(1);
							else
								sNewWord = sNewWord.toLowerCase();
						}

						// Each single letter becomes a pair, so every occurrence doubles: "Ana
						// with two n" gives "Anna".
						if (sNextWord.equalsIgnoreCase("2") || sNextWord.equalsIgnoreCase("two"))
							sNewText = replaceTextNocase(sOldWord, sNewWord, sNewWord + sNewWord);
						else
							sNewText = replaceTextNocase(sOldWord, sNewWord + sNewWord, sNewWord);

						arrayNewWords.remove(arrayNewWords.size() - 1);
						arrayNewWords.add(sNewText);
						i = i + 2;
						bChanged = true;
					}
					else if ((sWord.equalsIgnoreCase("with") && sNextWord.equalsIgnoreCase("a") &&
							(sNextWord2.equalsIgnoreCase("capital") || sNextWord2.equalsIgnoreCase("lowercase"))) ||
							(sWord.equalsIgnoreCase("with") &&
									(sNextWord.equalsIgnoreCase("capital") || sNextWord.equalsIgnoreCase("lowercase"))))
					{
						sOldWord = arrayNewWords.get(arrayNewWords.size() - 1);

						boolean bCapitalized = true;

						if ((sNextWord.equalsIgnoreCase("a") && sNextWord2.equalsIgnoreCase("lowercase")) ||
								sNextWord.equalsIgnoreCase("lowercase"))
						{
							bCapitalized = false;
						}

						if (sNextWord.equalsIgnoreCase("a"))
							sNewWord = wordToLetter(sNextWord3);
						else
							sNewWord = wordToLetter(sNextWord2);

						// The search looks for the opposite case, so only a letter that needs
						// changing is found: "anna with a capital a" gives "Anna".
						int iPos = -1;
						if (bCapitalized)
							iPos = sOldWord.indexOf(sNewWord.toLowerCase());
						else
							iPos = sOldWord.indexOf(sNewWord.toUpperCase());
						if (iPos >= 0)
						{
							char[] arrayChars = sOldWord.toCharArray();
							if (bCapitalized)
								arrayChars[iPos] = Character.toUpperCase(arrayChars[iPos]);
							else
								arrayChars[iPos] = Character.toLowerCase(arrayChars[iPos]);
							sOldWord = new String(arrayChars);
						}

						arrayNewWords.remove(arrayNewWords.size() - 1);
						arrayNewWords.add(sOldWord);
						// Lands on the letter word, which the loop increment then passes; the form
						// with "a" is one word longer.
						i = i + 2;
						if (sNextWord.equalsIgnoreCase("a"))
							i++;

						bChanged = true;
					}
					else
						arrayNewWords.add(sWord);
				}

				sText = "";
				for (String sSingleWord : arrayNewWords)
				{
					if (sText.length() > 0)
						sText = sText + " ";
					sText = sText + sSingleWord;
				}
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, "applySingleWordCorrections(" + sText + ")", ex);
		}

		if (bHasPeriod)
			sText = sText + ".";

		if (sText == null || sText.length() == 0)
			sText = sOriginalText;
		// Returning the original when nothing fired keeps its exact spacing, which rejoining with
		// single spaces would change.
		if (bChanged == false)
			sText = sOriginalText;

		Log.d(TAG, "applySingleWordCorrections(" + sOriginalText + ") returning " + sText);

		return sText;

	}

	/**
	 * Maps words that sound like a letter name to that letter, then cuts anything longer to its
	 * first character, so "bee" gives "b", "8" gives "h" and "Xylo" gives "X". Mapped words give a
	 * lower-case letter; unmapped words keep their first character's case. Null or empty input is
	 * returned as is.
	 */
	public static String wordToLetter(String sWord)
	{
		String sWordLetter = sWord;

		if (sWordLetter == null || sWordLetter.length() == 0)
			return sWordLetter;

		if (sWordLetter.equalsIgnoreCase("day") ||
				sWordLetter.equalsIgnoreCase("na"))
			sWordLetter = "a";

		if (sWordLetter.equalsIgnoreCase("be") ||
				sWordLetter.equalsIgnoreCase("bee"))
			sWordLetter = "b";

		if (sWordLetter.equalsIgnoreCase("see") ||
				sWordLetter.equalsIgnoreCase("sea") ||
				sWordLetter.equalsIgnoreCase("seed"))
			sWordLetter = "c";

		if (sWordLetter.equalsIgnoreCase("app") ||
				sWordLetter.equalsIgnoreCase("path"))
			sWordLetter = "f";

		if (sWordLetter.equalsIgnoreCase("age") ||
				sWordLetter.equalsIgnoreCase("8") ||
				sWordLetter.equalsIgnoreCase("page"))
			sWordLetter = "h";

		if (sWordLetter.equalsIgnoreCase("eye") ||
				sWordLetter.equalsIgnoreCase("eyes") ||
				sWordLetter.equalsIgnoreCase("aye") ||
				sWordLetter.equalsIgnoreCase("lie"))
			sWordLetter = "i";

		if (sWordLetter.equalsIgnoreCase("jay") ||
				sWordLetter.equalsIgnoreCase("today"))
			sWordLetter = "j";

		if (sWordLetter.equalsIgnoreCase("cash"))
			sWordLetter = "k";

		if (sWordLetter.equalsIgnoreCase("then") ||
				sWordLetter.equalsIgnoreCase("than") ||
				sWordLetter.equalsIgnoreCase("tan") ||
				sWordLetter.equalsIgnoreCase("end"))
			sWordLetter = "n";

		if (sWordLetter.equalsIgnoreCase("0") ||
				sWordLetter.equalsIgnoreCase("zero") ||
				sWordLetter.equalsIgnoreCase("oh"))
			sWordLetter = "o";

		if (sWordLetter.equalsIgnoreCase("are") ||
				sWordLetter.equalsIgnoreCase("our"))
			sWordLetter = "r";

		if (sWordLetter.equalsIgnoreCase("ass") ||
				sWordLetter.equalsIgnoreCase("@#&"))
			sWordLetter = "s";

		if (sWordLetter.equalsIgnoreCase("te") ||
				sWordLetter.equalsIgnoreCase("tea"))
			sWordLetter = "t";

		if (sWordLetter.equalsIgnoreCase("you"))
			sWordLetter = "u";

		if (sWordLetter.equalsIgnoreCase("tax"))
			sWordLetter = "x";

		if (sWordLetter.equalsIgnoreCase("you"))
			sWordLetter = "y";

		if (sWordLetter.equalsIgnoreCase("the"))
			sWordLetter = "z";

		if (sWordLetter.length() > 1)
			sWordLetter = sWordLetter.substring(0, 1);

		return sWordLetter;
	}

	/**
	 * Splices a corrected phrase into the original: the first word of sNewText is found in the
	 * original, then the next later occurrence of its last word, and the words between are
	 * replaced by the middle words of sNewText. For example ("Call Bob at noon.", "Bob on noon")
	 * gives "Call Bob on noon.".
	 */
	public static String applyMultiWordCorrections(String sOriginalText, String sNewText)
	{
		String sResult = null;

		String sOriginalOrig = sOriginalText;

		if (sOriginalText == null || sOriginalText.length() == 0)
			return sOriginalText;

		if (sNewText == null || sNewText.length() == 0)
			return sOriginalText;

		sOriginalText = sOriginalText.trim();
		sNewText = sNewText.trim();

		boolean bPunctuation = false;
		if (sOriginalText.endsWith("."))
		{
			bPunctuation = true;
			sOriginalText = sOriginalText.substring(0, sOriginalText.length() - 1);
		}

		if (sNewText.endsWith("."))
			sNewText = sNewText.substring(0, sNewText.length() - 1);

		ArrayList<String> arrayOriginal = parseIntoWords(sOriginalText);
		ArrayList<String> arrayNew = parseIntoWords(sNewText);

		// Both sides need at least three words, so the phrase has an anchor word at each end and
		// at least one middle word.
		if (arrayOriginal.size() < 3 || arrayNew.size() < 3)
			return sOriginalOrig;

		ArrayList<String> arrayResults = new ArrayList<String>();
		String sFirstWord = arrayNew.get(0);
		String sLastWord = arrayNew.get(arrayNew.size() - 1);

		int iCount = arrayOriginal.size();
		int iFirstWordIndex = -1;
		int iLastWordIndex = -1;

		for (int i = 0; i < iCount; i++)
		{
			if (iFirstWordIndex == -1 && arrayOriginal.get(i).equalsIgnoreCase(sFirstWord))
				iFirstWordIndex = i;
			else if (iFirstWordIndex >= 0 && arrayOriginal.get(i).equalsIgnoreCase(sLastWord))
			{
				iLastWordIndex = i;
				break;
			}
		}

		// Without both anchors, the original text is returned exactly as passed, untrimmed.
		if (iFirstWordIndex >= 0 && iLastWordIndex >= 0)
		{
			for (int i = 0; i <= iFirstWordIndex; i++)
				arrayResults.add(arrayOriginal.get(i));

			int jCount = arrayNew.size();
			for (int i = 1; i < jCount - 1; i++)
				arrayResults.add(arrayNew.get(i));

			for (int i = iLastWordIndex; i < iCount; i++)
				arrayResults.add(arrayOriginal.get(i));

			sResult = "";
			for (String sWord : arrayResults)
			{
				if (sResult.length() > 0)
					sResult = sResult + " ";

				sResult = sResult + sWord;
			}

			// Only a period removed from the original is restored; one on sNewText is dropped.
			if (bPunctuation)
				sResult = sResult + ".";

		}
		else
			sResult = sOriginalOrig;

		return sResult;

	}

}
