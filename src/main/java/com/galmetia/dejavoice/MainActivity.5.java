package com.galmetia.dejavoice;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;

public class MainActivity extends BaseActivity {

	protected boolean									m_bListeningForVoice = false;
	protected boolean									m_bWasListeningBeforeTTS = false;
	protected VoiceParser								m_cVoiceParser = null;
	protected boolean 									m_bMuted = false;
	protected VoiceParser.VoiceEntry					m_cVoiceEntrySelected = null;
	protected VoiceTextView								m_cVoiceViewSelected = null;
	protected HashMap<Long, VoiceTextView>				m_hashIDToView = new HashMap<Long, VoiceTextView>();
	protected HashMap<Long, VoiceParser.VoiceEntry>		m_hashIDToVoiceEntry = new HashMap<Long, VoiceParser.VoiceEntry>();
	protected int										m_iVoiceMode = 0;
	protected BaseActivity.TitleBarOption				m_cTitleBarStatus = null;
	protected BaseActivity.TitleBarOption				m_cTitleBarBluetoothStatus = null;
	protected BaseActivity.TitleBarOption				m_cTitleBarTTS = null;
	protected TextToSpeech								m_cTextToSpeech = null;
	protected boolean									m_bTextToSpeechInitialized = false;
	protected boolean									m_bShowedReleaseNotes = false;
	protected boolean									m_bSpeechConfirmation = false;
	protected boolean									m_bShowedHelpToast = false;
	protected int										m_iLastSelectedWordIndex = -1;

    protected void deleteVoiceEntryDB(VoiceParser.VoiceEntry entryDelete) {
        if (Database.DB == null)
        {
            Log.d("MainActivity", "deleteVoiceEntry() - DB not available");
            return;
        }
        Database.DB.deleteVoiceText(entryDelete.ID);
        // The cache entry is dropped only after the database delete. If there is no database,
        // neither one is touched.
        if (m_hashIDToVoiceEntry.containsKey(entryDelete.ID))
        {
            m_hashIDToVoiceEntry.remove(entryDelete.ID);
        }
    }

    protected void scrollIntoView(VoiceParser.VoiceEntry entry)
    {
        // Even with no delay, the scroll is posted and so runs after the current layout pass.
        scrollIntoView(entry, true, 0);
    }

    protected void scrollIntoView(final VoiceParser.VoiceEntry entry, final boolean bSmooth, int iDelayMilliseconds)
    {
        // get the ScrollView all the elements are in
        final ScrollView scrollView = (ScrollView) this.findViewById(R.id.scrollViewDisplay);
        // get the box associated with the specified voice entry ID
        final View view = m_hashIDToView.get(entry.ID);
        if (view == null)
        {
            return;
        }
        // run in a Handler to make sure it happens after all UI layout stuff is completed
        m_cHandler.postDelayed(new Runnable() {
            public void run() {
                // A measured height of zero means layout has not happened yet. Retrying every 100
                // ms re-reads the view by ID each time, so a box removed in the meantime ends the
                // retries.
                if (scrollView.getMeasuredHeight() == 0)
                {
                    // if we are called too early and we give out a measured height of zero, then our
                    // calculations don't work out. try again a little later.
                    scrollIntoView(entry, bSmooth, 100);
                }
                else
                {
                    // if ScrollView does not currently display the bottom of the view
                    if ((view.getBottom() < scrollView.getScrollY()) || (view.getBottom() > scrollView.getScrollY() + scrollView.getMeasuredHeight()))
                    {
                        int iNewScrollY;
                        // if entry is above visible area and height of ScrollView is greater than entry view
                        if ((view.getBottom() < scrollView.getScrollY()) && (scrollView.getMeasuredHeight() > view.getHeight()))
                        {
                            // scroll to top of voice entry
                            iNewScrollY = view.getTop();
                        }
                        else
                        {
                            // scroll so that the bottom of the box is visible
                            iNewScrollY = view.getBottom() - scrollView.getMeasuredHeight();
                        }
                        if (bSmooth)
                        {
                            scrollView.smoothScrollTo(0, iNewScrollY);
                        }
                        else
                        {
                            scrollView.scrollTo(0, iNewScrollY);
                        }
                    }
                }
            }
        }, iDelayMilliseconds);
    }

    protected void onCommandExit()
    {
        this.finish();
    }

    protected void onCommandReplace(String sReplaceSource, String sReplaceTarget)
    {
        if ((sReplaceSource == null) || (sReplaceSource.length() == 0))
        {
            return;
        }
        if ((sReplaceTarget == null) || (sReplaceTarget.length() == 0))
        {
            return;
        }

        Log.d("MainActivity", "onCommandReplace(" + sReplaceSource + ", " + sReplaceTarget + ")");
        String sNotification = this.getString(R.string.replace_notification);

        int iInstances = 0;

        // All updates are grouped into one change-log batch.
        Database.DB.beginChangeLog();
        // either if an entry is selected, only do replace on that entry, otherwise do replace on last 5 entries.
        VoiceParser.VoiceEntry entry;
        // With a selected entry, only that entry changes. Otherwise the last five entries change,
        // newest first. With 12 entries, i runs from 11 down to 7; with 3 entries, iMin is clamped
        // to 0.
        if (m_cVoiceEntrySelected != null)
        {
            entry = m_cVoiceEntrySelected;
            // Matches are counted before the replacement, because the replacement changes the
            // text.
            iInstances += VoiceParser.countTextInstances(entry.Text, sReplaceSource);
            entry.Text = VoiceParser.replaceTextNocase(entry.Text, sReplaceSource, sReplaceTarget);
            updateVoiceEntryDB(entry);
            updateVoiceTextDisplay(entry);
        }
        else if (m_cVoiceParser.getEntryCount() > 0)
        {
            int iCount = m_cVoiceParser.getEntryCount();
            int iMin = iCount - 5;
            if (iMin < 0)
            {
                iMin = 0;
            }
            for (int i = iCount - 1;i >= iMin;i--)
            {
                entry = m_cVoiceParser.getEntry(i);
                iInstances += VoiceParser.countTextInstances(entry.Text, sReplaceSource);
                entry.Text = VoiceParser.replaceTextNocase(entry.Text, sReplaceSource, sReplaceTarget);
                updateVoiceEntryDB(entry);
                updateVoiceTextDisplay(entry);
            }
        }
        Database.DB.endChangeLog();

        sNotification = Utility.getString(sNotification, Integer.toString(iInstances), sReplaceSource, sReplaceTarget);
        Toast.makeText(getContext(), sNotification, Toast.LENGTH_LONG).show();
    }

    protected ArrayList<BaseActivity.TitleBarOption> getTitleBarOptions()
    {
        ArrayList<BaseActivity.TitleBarOption> arrayOptions = new ArrayList<>();

        m_cTitleBarStatus = new BaseActivity.TitleBarOption(R.drawable.title_voice_listening_light,
                new View.OnClickListener() {
                    public void onClick(View v)
                    {
                        MainActivity.this.onToggleListening();
                    }
                });

        // The options appear in the order they are added.
        arrayOptions.add(m_cTitleBarStatus);

        // This option has no click listener.
        m_cTitleBarBluetoothStatus = new BaseActivity.TitleBarOption(R.drawable.title_voice_listening_light, null);
        arrayOptions.add(m_cTitleBarBluetoothStatus);

        m_cTitleBarTTS = new BaseActivity.TitleBarOption(R.drawable.title_texttovoice_on_light,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        MainActivity.this.onTTSToggle();
                    }
                });
        // This call is made only after m_cTitleBarTTS has been assigned.
        this.updateTTSMode();
        arrayOptions.add(m_cTitleBarTTS);

        BaseActivity.TitleBarOption option = new BaseActivity.TitleBarOption(R.drawable.title_folders_light,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        MainActivity.this.onShowSubjects();
                    }
                });

        arrayOptions.add(option);

        return arrayOptions;
    }

    protected void onVoiceTextMenuCancel() {
        if (isInTextEditMode())
        {
            editMode(false);
        }
        else {
            // deselect view for currently selected entry
            deselectVoiceViewBox();
        }
    }

	protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
    	
    	m_bShowedHelpToast = savedInstanceState.getBoolean("m_bShowedHelpToast");
    	m_bShowedReleaseNotes = savedInstanceState.getBoolean("m_bShowedReleaseNotes");
        // The selection is restored by ID, and only if that entry is still in the parser.
        if (savedInstanceState.containsKey("SelectedID"))
        {
            long lSelectedID = savedInstanceState.getLong("SelectedID");
            VoiceParser.VoiceEntry entry = m_cVoiceParser.getEntryByID(lSelectedID);
            if (entry != null)
            {
                VoiceTextView view = m_hashIDToView.get(lSelectedID);
                onSelectVoiceViewBox(entry, view);
            }
        }
	}
	
	protected void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState(outState);
    	
    	outState.putBoolean("m_bShowedHelpToast", m_bShowedHelpToast);
    	outState.putBoolean("m_bShowedReleaseNotes", m_bShowedReleaseNotes);
        if (m_cVoiceEntrySelected != null)
        {
            // Only the ID is saved. The entry itself is looked up again on restore.
            outState.putLong("SelectedID", m_cVoiceEntrySelected.ID);
        }
    }

    protected void onVoiceTextMenuMergeUp() {
        if (m_cVoiceEntrySelected != null)
        {
            int iIndex = m_cVoiceParser.indexOf(m_cVoiceEntrySelected);
            // A previous entry must exist. indexOf gives -1 when the entry is not found.
            if ((iIndex >= 0) && (iIndex > 0))
            {
                VoiceParser.VoiceEntry entryTarget = m_cVoiceParser.getEntry(iIndex - 1);
                mergeEntries(m_cVoiceEntrySelected, entryTarget);
                updateStatus(getString(R.string.command_example_mergeup), 1);
            }
        }
    }

    protected void onVoiceTextMenuMergeDown() {
        if (m_cVoiceEntrySelected != null)
        {
            int iIndex = m_cVoiceParser.indexOf(m_cVoiceEntrySelected);
            // A following entry must exist, so the last entry cannot merge down.
            if ((iIndex >= 0) && (iIndex < m_cVoiceParser.getEntryCount() - 1))
            {
                VoiceParser.VoiceEntry entryTarget = m_cVoiceParser.getEntry(iIndex + 1);
                mergeEntries(m_cVoiceEntrySelected, entryTarget);
                updateStatus(getString(R.string.command_example_mergedown), 1);
            }
        }
    }

    protected void mergeEntries(VoiceParser.VoiceEntry entrySource, VoiceParser.VoiceEntry entryTarget)
    {
        // Merging an entry into itself is refused because the three-argument overload would then
        // remove and delete the target.
        if ((entrySource == null) || (entryTarget == null) || (entrySource == entryTarget))
        {
            // if either is null, or if both are the same
            return;
        }
        mergeEntries(entrySource, entryTarget, m_bSpeechConfirmation);
    }

    protected void mergeEntries(VoiceParser.VoiceEntry entrySource, VoiceParser.VoiceEntry entryTarget, boolean bTTSConfirm)
    {
        if ((entrySource == null) || (entryTarget == null) || (Database.DB == null))
        {
            // if either is null
            return;
        }

        String sSeparator = " ";
        // A newline separates the two texts only when the preference is exactly 1. Any other value
        // gives a space.
        if (Database.DB.getPreferenceLong("addNewlineAfterSentence") == 1L)
        {
            sSeparator = "\n";
        }

        boolean bInsertTargetTextAfterSourceText = false;
        int iIndexSource = m_cVoiceParser.indexOf(entrySource);
        int iIndexTarget = m_cVoiceParser.indexOf(entryTarget);
        // If the source comes earlier in the list, its text goes in front of the target's, so the
        // merged text keeps the spoken order.
        if (iIndexSource < iIndexTarget)
        {
            bInsertTargetTextAfterSourceText = true;
        }
        if (bInsertTargetTextAfterSourceText)
        {
            entryTarget.Text = entrySource.Text + sSeparator + entryTarget.Text;
        }
        else
        {
            entryTarget.Text += sSeparator + entrySource.Text;
        }

        VoiceTextView viewTarget = m_hashIDToView.get(entryTarget.ID);

        // The entry must leave the parser before the renumbering below, or the later entries would
        // keep their old positions.
        m_cVoiceParser.removeEntry(entrySource);
        Database.DB.beginChangeLog();
        this.deleteVoiceEntryDB(entrySource);
        this.updateVoiceEntryDB(entryTarget);
        Database.DB.endChangeLog();

        this.removeVoiceTextDisplay(entrySource);
        this.updateVoiceTextDisplay(entryTarget);

        // The target is selected again because the source, which may have been the selection, is
        // gone.
        this.onSelectVoiceViewBox(entryTarget, viewTarget);
        // Entries from the lower of the two old positions onward move by one. For example, when
        // index 3 merges into index 2, the boxes from index 2 on are renumbered to 3, 4, and so
        // on.
        this.updateVoiceEntryNumbers(Math.min(iIndexSource, iIndexTarget));

        if (bTTSConfirm)
        {
            ttsText(entryTarget.Text);
        }
    }

    public void onBackPressed()
    {
        // The first back press clears the selection, and only the next one leaves the activity.
        if (m_cVoiceEntrySelected != null)
        {
            deselectVoiceViewBox();
        }
        else
        {
            super.onBackPressed();
        }
    }

    protected void onVoiceTextMenuTextToVoice(View view) {
        if (view != null)
        {
            VoiceParser.VoiceEntry entry = this.getVoiceEntry(view);
            if (entry != null)
            {
                // The same menu action starts speech or stops speech already playing.
                if (m_cTextToSpeech.isSpeaking())
                {
                    m_cTextToSpeech.stop();
                }
                else
                {
                    this.ttsText(entry.Text);
                }
            }
        }
    }

    protected void onVoiceTextMenuShare() {
        if ((m_cVoiceEntrySelected != null) && (Database.DB != null))
        {
            Cursor cursor = Database.DB.getVoiceText(m_cVoiceEntrySelected.ID);
            if (cursor != null)
            {
                // Only the first row is shared. The cursor is closed whether or not a row was
                // found.
                if (cursor.moveToFirst())
                {
                    String sSubject = this.voicetextToString(cursor);
                    this.onShare(sSubject);
                }
                cursor.close();
            }
        }
    }

    protected void ttsText(String sText)
    {
        // The first call only creates the engine, and sText is not spoken. Calls made before
        // onInit also drop their text.
        if (m_cTextToSpeech == null)
        {
            this.initializeTTS();
        }
        else if (!m_bTextToSpeechInitialized)
        {
            Log.d("MainActivity", "ttsText() - TTS not initialized yet");
        }
        else
        {
            HashMap<String, String> params = new HashMap<String, String>();
            // Each utterance gets its own random ID, which is passed back through
            // onUtteranceCompleted.
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, UUID.randomUUID().toString());
            if (m_bMuted)
            {
                this.muteForVoiceBeep(false);
            }
            Log.d("MainActivity", "ttsText(" + sText + ")");
            // QUEUE_FLUSH cuts off any speech already playing.
            m_cTextToSpeech.speak(sText, TextToSpeech.QUEUE_FLUSH, params);

            // Whether listening was on is recorded before listening is stopped, so the earlier
            // state is not lost.
            m_bWasListeningBeforeTTS = m_bListeningForVoice;
            if (m_bListeningForVoice)
            {
                stopVoiceListening();
            }
        }
    }

    protected void initializeTTS()
    {
        // If the constructor throws, m_cTextToSpeech stays null and the next ttsText call tries
        // again.
        try {
            Log.d("MainActivity", "initializeTTS()");
            m_cTextToSpeech = new TextToSpeech(this.getContext(),
                new TextToSpeech.OnInitListener() {
                    public void onInit(int status)
                    {
                        m_bTextToSpeechInitialized = true;
                    }
                });
            m_cTextToSpeech.setOnUtteranceCompletedListener(
                new TextToSpeech.OnUtteranceCompletedListener() {
                    public void onUtteranceCompleted(String utteranceId)
                    {
                        onTTSComplete(utteranceId);
                    }
                });
        }
        catch (Exception e) {
            Log.e("MainActivity", "initializeTTS()", e);
        }
    }

    protected void onVoiceTextEditSelected(VoiceTextEditView view, int iSelectedWordIndex)
    {
        VoiceTextView voiceView = this.getVoiceTextView(view);
        if (voiceView != m_cVoiceViewSelected)
        {
            // when box is pressed to start editing text, must also select box
            VoiceParser.VoiceEntry entry = (VoiceParser.VoiceEntry)voiceView.getTag();
            onSelectVoiceViewBox(entry, m_hashIDToView.get(entry.ID));
        }
        // This only acts when the edit view belongs to the selected box, which the block above
        // just made true.
        if ((m_cVoiceViewSelected != null) && (m_cVoiceViewSelected.getVoiceTextEditView() == view))
        {
            // Tapping the same word twice in a row switches the voice mode: from mode 2 to 1, and
            // from any other mode to 2. A negative index means no word is selected and never
            // counts as a repeat.
            if ((m_iLastSelectedWordIndex == iSelectedWordIndex) && (iSelectedWordIndex >= 0))
            {
                // same word selected twice while in mode 2: select [insert before] and update status bar
                if (m_iVoiceMode == 2)
                {
                    this.updateStatus(Utility.getString(getString(R.string.insert_before_x), view.getSelectedTextString().trim()), 1);
                    this.onVoiceModeChanged(1);
                }
                else
                {
                    // in any other mode, select [replace] and update status bar
                    this.updateStatus(Utility.getString(getString(R.string.replacing_next_voice), view.getSelectedTextString().trim()), 1);
                    onVoiceModeChanged(2);
                }
            }
            else if (iSelectedWordIndex >= 0)
            {
                // display [replacing...] in status bar
                this.updateStatus(Utility.getString(getString(R.string.replacing_next_voice), view.getSelectedTextString().trim()), 1);
            }
        }
        // The index is recorded even when it is negative, so a deselect breaks any pending
        // double-tap.
        m_iLastSelectedWordIndex = iSelectedWordIndex;
    }

    protected Dialog onCreateDialog(int id) {
        Dialog dlg = super.onCreateDialog(id);
        switch (id)
        {
            // This ID must match the one used by showReleaseNotes.
            case 1000:
                dlg = new ReleaseNotesDialog(this);
                break;
        }
        return dlg;
    }

    protected void showReleaseNotes()
    {
        this.showDialog(1000);
    }

    protected void updateVoiceEntryNumbers()
    {
        updateVoiceEntryNumbers(0);
    }

    protected void updateVoiceEntryNumbers(int iStartIndex)
    {
        if (m_cVoiceParser != null)
        {
            int iCount = m_cVoiceParser.getEntryCount();
            VoiceParser.VoiceEntry entry;
            VoiceTextView view;
            for (int i = iStartIndex;i < iCount;i++)
            {
                entry = m_cVoiceParser.getEntry(i);
                if (entry != null)
                {
                    view = m_hashIDToView.get(entry.ID);
                    if (view != null)
                    {
                        // Displayed numbers start at 1. Boxes before iStartIndex are left as they
                        // are.
                        view.setNumber(i + 1);
                    }
                }
            }
        }
    }

    protected void updateVoiceEntryNumber(VoiceParser.VoiceEntry entry)
    {
        int iIndex = m_cVoiceParser.indexOf(entry);
        VoiceTextView view = m_hashIDToView.get(entry.ID);
        if (view.getNumber() != iIndex)
        {
            updateVoiceEntryNumbers(iIndex);
        }
    }

    public static int stringToNumber(String sNumber)
    {
        // With a default of 0, callers that reject numbers of 0 or less also reject unparseable
        // input.
        return stringToNumber(sNumber, 0);
    }

    /**
     * The input is a single token. Spelled-out numbers up to ten and the listed misrecognitions
     * are accepted, and anything else returns iDefault.
     */
    public static int stringToNumber(String sNumber, int iDefault)
    {
        int iNumber = iDefault;
        try
        {
            iNumber = Integer.parseInt(sNumber);
        }
        catch (NumberFormatException e)
        {
            // let's try spelled-out numbers and common misrecognitions
            if (sNumber.equalsIgnoreCase("sex"))
            {
                iNumber = 6;
            }
            else if (sNumber.equalsIgnoreCase("one"))
            {
                iNumber = 1;
            }
            else if (sNumber.equalsIgnoreCase("two"))
            {
                iNumber = 2;
            }
            else if (sNumber.equalsIgnoreCase("three"))
            {
                iNumber = 3;
            }
            else if (sNumber.equalsIgnoreCase("four") || sNumber.equalsIgnoreCase("for"))
            {
                iNumber = 4;
            }
            else if (sNumber.equalsIgnoreCase("five"))
            {
                iNumber = 5;
            }
            else if (sNumber.equalsIgnoreCase("six"))
            {
                iNumber = 6;
            }
            else if (sNumber.equalsIgnoreCase("seven"))
            {
                iNumber = 7;
            }
            else if (sNumber.equalsIgnoreCase("eight"))
            {
                iNumber = 8;
            }
            else if (sNumber.equalsIgnoreCase("nine"))
            {
                iNumber = 9;
            }
            else if (sNumber.equalsIgnoreCase("ten"))
            {
                iNumber = 10;
            }
        }

        return iNumber;
    }

    /**
     * Returns the numbers in the order they were spoken, with range fills included. Duplicates are
     * kept, words that are not numbers are dropped, and null or empty input gives an empty list.
     */
    public static ArrayList<Integer> stringToNumbers(String sNumber)
    {
        ArrayList<Integer> arrayResults = new ArrayList<Integer>();
        int iLastNumber = -1;
        boolean bKeywordThrough = false;
        boolean bKeywordBetween = false;
        int iBetweenNumber = -1;
        if ((sNumber == null) || (sNumber.length() == 0))
        {
            return arrayResults;
        }
        char c;

        // parse the delimited number list, including the keywords "through" and "between"
        String sEntry = "";
        int iCount = sNumber.length();
        // The loop runs one step past the last character and treats that step as a space, so the
        // final token is handled like every other token instead of being left in sEntry.
        for (int i = 0;i <= iCount;i++)
        {
            if (i == iCount)
            {
                // pretend to parse a space at the very end
                c = ' ';
            }
            else
            {
                c = sNumber.charAt(i);
            }
            // Any of these characters ends a token. Since '-' is one of them, "2-5" gives 2 and 5
            // with nothing in between, and "-3" reads as 3. Two delimiters in a row give an empty
            // token, which stringToNumber turns into -1 and which is then skipped.
            if ((c != ' ') && (c != ',') && (c != '\r') && (c != '\n') && (c != '.') && (c != '!') && (c != '?') && (c != '-'))
            {
                // not yet at end of entry, so add to current entry
                sEntry += c;
            }
            else
            {
                // at end of entry
                if (!sEntry.equalsIgnoreCase("and"))
                {
                    // "through" starts a range only once a number has been seen; a leading
                    // "through" is dropped.
                    if ((sEntry.equalsIgnoreCase("through") || sEntry.equalsIgnoreCase("threw")) && (iLastNumber != -1))
                    {
                        // we are going to add a range of numbers
                        bKeywordThrough = true;
                    }
                    else if (sEntry.equalsIgnoreCase("between"))
                    {
                        // we are going to add a range of numbers
                        bKeywordBetween = true;
                        iBetweenNumber = -1;
                    }
                    else
                    {
                        // try to convert entry to a number
                        int iNumber = stringToNumber(sEntry, -1);
                        if (iNumber != -1)
                        {
                            if (bKeywordThrough && (iLastNumber != -1))
                            {
                                // used "through" keyword to denote "2 through 5" means add "3, 4, 5"
                                int iStart = Math.min(iLastNumber, iNumber);
                                int iEnd = Math.max(iLastNumber, iNumber);
                                // Only the numbers strictly between the two endpoints are added
                                // here; both endpoints are added by the normal path. "2 through 5"
                                // gives [2, 3, 4, 5], while "5 through 2" gives [5, 3, 4, 2], so
                                // the list is not sorted.
                                for (int j = iStart + 1;j < iEnd;j++)
                                {
                                    arrayResults.add(j);
                                }
                                bKeywordThrough = false;
                            }
                            // "between 2 and 5": "between" resets the first endpoint, 2 is stored
                            // and added, "and" is skipped, and 5 fills in 3 and 4 before being
                            // added. The result is [2, 3, 4, 5].
                            if (bKeywordBetween)
                            {
                                // used "between" keyword: fill in the numbers between the two endpoints
                                if (iBetweenNumber != -1)
                                {
                                    // we already have the first endpoint
                                    int iStart = Math.min(iBetweenNumber, iNumber);
                                    int iEnd = Math.max(iBetweenNumber, iNumber);
                                    for (int j = iStart + 1;j < iEnd;j++)
                                    {
                                        arrayResults.add(j);
                                    }
                                    bKeywordBetween = false;
                                }
                                else
                                {
                                    // remember the first endpoint
                                    iBetweenNumber = iNumber;
                                }
                            }

                            // add number in usual way
                            arrayResults.add(iNumber);
                            iLastNumber = iNumber;
                        }
                    }
                }
                sEntry = "";
            }
        }
        return arrayResults;
    }

    protected void onCommandEdit(String sNumber)
    {
        int iNumber = stringToNumber(sNumber);
        // Spoken numbers start at 1, so entry N is at index N - 1.
        if ((iNumber <= 0) || (iNumber > m_cVoiceParser.getEntryCount()))
        {
            Log.d("MainActivity", "onCommandEdit() Invalid number: " + sNumber);
        }
        else
        {
            VoiceParser.VoiceEntry entry = m_cVoiceParser.getEntry(iNumber - 1);
            onSelectVoiceViewBox(entry, m_hashIDToView.get(entry.ID));
            editMode(true);
            updateStatus(Utility.getString(getString(R.string.command_example_edit), Integer.toString(iNumber)), 1);
        }
    }

    protected void onCommandDelete(String sNumber)
    {
        if ((sNumber == null) || (sNumber.length() == 0))
        {
            return;
        }
        // "all" skips number parsing. Deletion happens later, and only if the confirmation prompt
        // returns true.
        if (sNumber.equalsIgnoreCase("all"))
        {
            this.showVoiceConfirmationPrompt(getString(R.string.delete_all_confirmation), new BaseActivity.OnVoiceConfirmationPromptListener() {
                public void onVoiceConfirmation(boolean bOK)
                {
                    if (bOK)
                    {
                        onDeleteAllEntries();
                    }
                }
            });
            // read the prompt aloud when speech confirmation is on
            if (m_bSpeechConfirmation)
            {
                ttsText(getString(R.string.delete_all_confirmation));
            }
            return;
        }
        ArrayList<Integer> arrayNumbers = stringToNumbers(sNumber);
        if (arrayNumbers != null)
        {
            // Deleting from the highest number down keeps the lower numbers still waiting in the
            // list pointing at the same entries, because removing an entry shifts every later one
            // down by one.
            Collections.sort(arrayNumbers);
            int iCount = arrayNumbers.size();
            int iBox;
            int iNumber;
            VoiceParser.VoiceEntry entry;
            // The whole batch is logged as a single change.
            Database.DB.beginChangeLog();
            for (int i = iCount - 1;i >= 0;i--)
            {
                iNumber = arrayNumbers.get(i);
                // The bound is checked against the current count, which drops as entries are
                // deleted.
                if ((iNumber <= 0) || (iNumber > m_cVoiceParser.getEntryCount()))
                {
                    Log.d("MainActivity", "onCommandDelete() Invalid number: " + sNumber);
                }
                else
                {
                    entry = m_cVoiceParser.getEntry(iNumber - 1);
                    iBox = m_cVoiceParser.indexOf(entry) + 1;
                    this.deleteVoiceEntry(entry);
                    updateStatus(Utility.getString(getString(R.string.command_example_delete), Integer.toString(iBox)), 1);
                }
            }
            Database.DB.endChangeLog();
        }
        else
        {
            Log.d("MainActivity", "onCommandDelete() Invalid numbers: " + sNumber);
        }
    }

    protected void onCommandMergeUp()
    {
        this.onVoiceTextMenuMergeUp();
    }

    protected void onCommandMergeDown()
    {
        this.onVoiceTextMenuMergeDown();
    }
}
