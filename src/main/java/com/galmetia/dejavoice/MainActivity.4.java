package com.galmetia.dejavoice;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends BaseActivity {
    // Members:
    protected VoiceParser m_cVoiceParser = null;
    protected Runnable m_cKeepActiveTimer = null;
    /**
     * Zero or less means keep-active is off.
     */
    protected long m_lKeepActiveMilliseconds = 0;
    protected long m_lLastActiveUse = 0;
    protected PowerManager.WakeLock m_cWakeLock = null;
    protected VoiceParser.VoiceEntry m_cVoiceEntrySelected = null;
    protected VoiceTextView m_cVoiceViewSelected = null;
    protected HashMap<Long, VoiceTextView> m_hashIDToView = new HashMap<> ();
    protected HashMap<Long, VoiceParser.VoiceEntry> m_hashIDToVoiceEntry = new HashMap<> ();
    protected int m_iVoiceMode = 0;
    protected boolean m_bInEditMode = false;
    protected long m_lCurrentSubjectID = 0;
    protected long m_lCurrentFolderID = 0;
    /**
     * -1 means no word selected; reset on every deselect and edit-mode change.
     */
    protected int m_iLastSelectedWordIndex = -1;

    protected void updateKeepActiveTimer()
    {
        m_lLastActiveUse = System.currentTimeMillis();
        Log.d("MainActivity", "updateKeepActiveTimer() Keeping alive until " + ClxSimpleDateFormat.formatCL(getContext(), m_lLastActiveUse + m_lKeepActiveMilliseconds));
    }

    protected void startKeepActive() {
        if (m_cHandler != null) {
            Log.d("MainActivity", "startKeepActive()");
            if (m_cKeepActiveTimer == null) {
                m_cKeepActiveTimer = new Runnable() {
                    @Override
                    public void run() {
                        // Remaining keep-alive is measured from the last use, so
                        // updateKeepActiveTimer() extends the deadline without reposting. Example:
                        // with 60000 ms and a use at 20000, the timer still fires at 60000, sees
                        // expiry at 80000 and reposts for 20000 ms.
                        long lExpireTime = m_lLastActiveUse + m_lKeepActiveMilliseconds;
                        long lExpireMilliseconds = lExpireTime - System.currentTimeMillis();
                        // A keep-active length of zero or less stops at the next tick even when
                        // time remains.
                        if (System.currentTimeMillis() < lExpireTime && m_lKeepActiveMilliseconds > 0) {
                            m_cHandler.postDelayed(m_cKeepActiveTimer, lExpireMilliseconds);
                            Log.d("MainActivity", "Keeping alive until " + ClxSimpleDateFormat.formatCL(getContext(), lExpireTime));
                        }
                        else {
                            stopKeepActive();
                        }
                    }
                };
            }

            // Removing first keeps repeated starts from stacking several copies of the timer.
            m_cHandler.removeCallbacks(m_cKeepActiveTimer);
            if (m_lKeepActiveMilliseconds > 0) {
                updateKeepActiveTimer();
                m_cHandler.postDelayed(m_cKeepActiveTimer, m_lKeepActiveMilliseconds);
                // The wake lock is acquired once per start/stop cycle; stopKeepActive() nulls it
                // so the next start acquires a fresh one.
                if (m_cWakeLock == null)  {
                    m_cWakeLock = ((PowerManager)getContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK, "MainActivity");
                    m_cWakeLock.acquire();
                }
                Log.d("MainActivity", "Keeping alive until " + ClxSimpleDateFormat.formatCL(getContext(), System.currentTimeMillis() + m_lKeepActiveMilliseconds));
            }
        }
    }

    protected void stopKeepActive()
    {
        // Needs m_cHandler; without it neither the timer nor the wake lock is touched.
        if (m_cHandler != null) {
            Log.d("MainActivity", "stopKeepActive()");
            if (m_cKeepActiveTimer != null) {
                m_cHandler.removeCallbacks(m_cKeepActiveTimer);
            }
            if (m_cWakeLock != null) {
                m_cWakeLock.release();
                // Nulling lets the null check in startKeepActive() acquire again.
                m_cWakeLock = null;
                Log.d("MainActivity", "Wake lock released");
            }
        }
    }

    @Override
    protected ArrayList<GenericOptionList.GenericOption> getTitleBarMenuItems() {
        ArrayList<GenericOptionList.GenericOption> arrayItems = super.getTitleBarMenuItems();
        if (arrayItems == null) {
            arrayItems = new ArrayList<> ();
        }
        // Each ID here must match a case in onTitleBarMenuItem(); cases 2 and 3 are handled there
        // but not added to this list.
        arrayItems.add(new GenericOptionList.GenericOption(8, getString(R.string.undo), R.drawable.menu_up_dark));
        arrayItems.add(new GenericOptionList.GenericOption(7, getString(R.string.dictionary_list), R.drawable.menu_dictionary_dark));
        arrayItems.add(new GenericOptionList.GenericOption(6, getString(R.string.share), R.drawable.menu_share_dark));
        arrayItems.add(new GenericOptionList.GenericOption(4, getString(R.string.status), R.drawable.menu_status_dark));
        arrayItems.add(new GenericOptionList.GenericOption(5, getString(R.string.help), R.drawable.menu_help_dark));
        arrayItems.add(new GenericOptionList.GenericOption(1, getString(R.string.action_settings), R.drawable.menu_settings_dark));
        return arrayItems;
    }

    @Override
    protected boolean onTitleBarMenuItem(GenericOptionList.GenericOption optionItem) {
        // The base class's result stands for IDs not matched below; matched IDs always return
        // true.
        boolean bResult = super.onTitleBarMenuItem(optionItem);
        switch (optionItem.m_iID) {
            case 1:
                onSettings();
                bResult = true;
                break;
            case 2:
                startVoiceListening();
                bResult = true;
                break;
            case 3:
                stopVoiceListening();
                bResult = true;
                break;
            case 4:
                onStatus();
                bResult = true;
                break;
            case 5:
                onHelp(false);
                bResult = true;
                break;
            case 6:
                onTitleBarShare();
                bResult = true;
                break;
            case 7:
                onTitleBarDictionaryList();
                bResult = true;
                break;
            case 8:
                onTitleBarUndo();
                bResult = true;
                break;
        }
        return bResult;
    }

    protected void onSelectVoiceViewBox(VoiceParser.VoiceEntry voiceEntry, VoiceTextView voiceViewSelected) {
        if (voiceEntry != null && voiceViewSelected != null) {
            // A second tap on the selected box enters edit mode, but not while text inside it is
            // selected.
            if (voiceEntry == m_cVoiceEntrySelected && voiceViewSelected == m_cVoiceViewSelected) {
                // Already selected: switch to edit mode unless text is selected.
                VoiceTextEditView viewCheck = m_cVoiceViewSelected.getVoiceTextEditView();
                if (viewCheck == null || viewCheck.isTextSelected() == false) {
                    editMode(true);
                }
            }
            else {
                // The previous selection is deselected before the new one is stored.
                deselectVoiceViewBox();
                m_cVoiceEntrySelected = voiceEntry;
                m_cVoiceViewSelected = voiceViewSelected;
                m_cVoiceViewSelected.setSelected(true);
                updateSpeechMode(1);
                m_iVoiceMode = 2;
                m_cVoiceViewSelected.setWordMode(1);
                editMode(true);
                scrollIntoView(voiceEntry);
            }
        }
    }

    protected void onDeselectVoiceViewBox(VoiceParser.VoiceEntry voiceEntry, View voiceView) {
        LinearLayout linearLayoutDisplay = findViewById(R.id.linearLayoutDisplay);
        // The selected view may no longer be in the layout, so it is only unselected when still
        // found under it.
        if (m_cVoiceViewSelected != null && isChild(linearLayoutDisplay, m_cVoiceViewSelected)) {
            m_cVoiceViewSelected.setSelected(false);
        }
        // The entry is kept in a local because the fields are cleared before the redraw.
        VoiceParser.VoiceEntry entrySelected = m_cVoiceEntrySelected;
        m_cVoiceEntrySelected = null;
        m_cVoiceViewSelected = null;
        if (entrySelected != null) {
            updateVoiceTextDisplay(entrySelected);
        }
        updateSpeechMode(1);
        m_iLastSelectedWordIndex = -1;
    }

    /**
     * Depth-first search, so a child at any depth counts; null parent or child gives false.
     */
    protected boolean isChild(ViewGroup parent, View child) {
        boolean bResult = false;
        if (parent != null && child != null) {
            int iChildCount = parent.getChildCount();
            for (int i = 0; i < iChildCount; ++i) {
                if (parent.getChildAt(i) == child) {
                    bResult = true;
                    break;
                }
                if (parent.getChildAt(i) instanceof ViewGroup) {
                    bResult = isChild((ViewGroup)parent.getChildAt(i), child);
                    if (bResult) {
                        break;
                    }
                }
            }
        }
        return bResult;
    }

    protected void deselectVoiceViewBox() {
        // Does nothing unless both an entry and its view are selected.
        if (m_cVoiceEntrySelected != null && m_cVoiceViewSelected != null) {
            onDeselectVoiceViewBox(m_cVoiceEntrySelected, m_cVoiceViewSelected);
        }
    }

    protected boolean isInTextEditMode() {
        return (m_cVoiceViewSelected == null) ? false : m_cVoiceViewSelected.isInEditMode();
    }

    protected void onVoiceTextMenuEdit() {
        if (isInTextEditMode()) {
            updateSpeechMode(3);
            onVoiceModeChanged(2);
        }
        else {
            editMode(true);
            // Box numbers shown to the user are 1-based.
            int iBox = m_cVoiceParser.indexOf(m_cVoiceEntrySelected) + 1;
            updateStatus(Utility.getString(getString(R.string.command_example_edit), Integer.toString(iBox)), 1);
        }
    }

    protected void editMode(boolean bOn) {
        // No-op without a selected entry.
        if (m_cVoiceEntrySelected != null) {
            m_bInEditMode = bOn;
            updateVoiceTextDisplay(m_cVoiceEntrySelected);
            updateSpeechMode(2);
            if (m_bInEditMode == false) {
                m_iVoiceMode = 0;
            }
            else {
                m_iVoiceMode = 2;
            }
            if (bOn) {
                // The selected entry's ID must be in m_hashIDToView, or the height lookup throws.
                View voiceViewSelected = (View) m_hashIDToView.get(m_cVoiceEntrySelected.ID);
                int iViewHeight = voiceViewSelected.getMeasuredHeight();
                int iLayoutHeight = findViewById(R.id.relativeLayoutMain).getMeasuredHeight();
                // Scroll suppression is set only when the box is shorter than the main layout, so
                // a taller box can still scroll.
                if (iViewHeight < iLayoutHeight) {
                    ((VoiceScrollView)findViewById(R.id.scrollViewDisplay)).setSupressScroll(m_hashIDToView.get(m_cVoiceEntrySelected.ID));
                }
            }
            else {
                ((VoiceScrollView)findViewById(R.id.scrollViewDisplay)).setSupressScroll(null);
            }
            m_iLastSelectedWordIndex = -1;
        }
    }

    protected void onVoiceTextMenuAdd() {
        updateSpeechMode(2);
        onVoiceModeChanged(1);
    }

    protected void onVoiceTextMenuDelete() {
        if (m_cVoiceViewSelected != null) {
            VoiceTextEditView voiceTextView = m_cVoiceViewSelected.getVoiceTextEditView();
            // Each beginChangeLog() is paired with endChangeLog() on every path through these
            // handlers.
            Database.DB.beginChangeLog();
            voiceTextView.deleteSelectedText();
            m_cVoiceEntrySelected.Text = voiceTextView.getText();
            // Deleting every word removes the whole entry rather than saving empty text.
            if (m_cVoiceEntrySelected.Text == null || m_cVoiceEntrySelected.Text.length() == 0) {
                // The box number is taken before deleting, while the entry still has an index; it
                // is 1-based, so the first entry reports "1".
                int iBox = m_cVoiceParser.indexOf(m_cVoiceEntrySelected) + 1;
                deleteVoiceEntry(m_cVoiceEntrySelected);
                updateStatus(Utility.getString(getString(R.string.command_example_delete), Integer.toString(iBox)), 1);
            }
            else {
                updateVoiceEntryDB(m_cVoiceEntrySelected);
                updateVoiceTextDisplay(m_cVoiceEntrySelected);
            }
            Database.DB.endChangeLog();
        }
    }

    protected void onVoiceTextMenuDeleteEntry(View voiceView) {
        if (voiceView != null) {
            VoiceParser.VoiceEntry voiceEntry = getVoiceEntry(voiceView);
            if (voiceEntry != null) {
                Database.DB.beginChangeLog();
                int iBox = m_cVoiceParser.indexOf(voiceEntry) + 1;
                deleteVoiceEntry(voiceEntry);
                updateStatus(Utility.getString(getString(R.string.command_example_delete), Integer.toString(iBox)), 1);
                Database.DB.endChangeLog();
            }
        }
    }

    protected void onVoiceTextMenuPeriod(View view) {
        // Unlike join and capitalize, the period toggle needs the view to be in edit mode.
        if (m_cVoiceViewSelected != null && m_cVoiceViewSelected.isInEditMode()) {
            VoiceTextEditView voiceTextView = m_cVoiceViewSelected.getVoiceTextEditView();
            Database.DB.beginChangeLog();
            ArrayList<VoiceTextEditView.TextPlacement> arrayTextPlacements = voiceTextView.getSelectedTextPlacements();
            String sNewText = ".";
            String sSourceText = m_cVoiceEntrySelected.Text;

            if (arrayTextPlacements != null && arrayTextPlacements.size() > 0) {
                VoiceTextEditView.TextPlacement textPlacement = arrayTextPlacements.get(0);
                // Only the first selected placement is used, and space or insert-before-space
                // placements are ignored.
                if (voiceTextView.isTextSpacePlacement(textPlacement) == false && voiceTextView.isTextInsertBeforeSpacePlacement(textPlacement) == false) {
                    // Toggle: add a period after the word, or remove trailing punctuation.
                    if (VoiceParser.isPunctuation(textPlacement.Text.charAt(textPlacement.Text.length() - 1)) == false) {
                        m_cVoiceEntrySelected.Text = VoiceParser.insertTextIntoText(sSourceText, sNewText, textPlacement.EndIndex);
                    }
                    else {
                        m_cVoiceEntrySelected.Text = VoiceParser.removeTextFromText(sSourceText, textPlacement.EndIndex - 1, textPlacement.EndIndex);
                    }
                    updateVoiceEntryDB(m_cVoiceEntrySelected);
                    updateVoiceTextDisplay(m_cVoiceEntrySelected);
                }
            }
            Database.DB.endChangeLog();
        }
    }

    protected void onVoiceTextMenuJoinPrevious(View view) {
        if (m_cVoiceViewSelected != null) {
            VoiceTextEditView voiceTextView = m_cVoiceViewSelected.getVoiceTextEditView();
            Database.DB.beginChangeLog();
            ArrayList<VoiceTextEditView.TextPlacement> arrayTextPlacements = voiceTextView.getSelectedTextPlacements();
            String sSourceText = m_cVoiceEntrySelected.Text;

            if (arrayTextPlacements != null && arrayTextPlacements.size() > 0) {
                VoiceTextEditView.TextPlacement textPlacement = arrayTextPlacements.get(0);
                if (voiceTextView.isTextSpacePlacement(textPlacement) == false && voiceTextView.isTextInsertBeforeSpacePlacement(textPlacement) == false) {
                    m_cVoiceEntrySelected.Text = VoiceParser.mergeWithPreviousWord(sSourceText, textPlacement.StartIndex);
                    updateVoiceEntryDB(m_cVoiceEntrySelected);
                    updateVoiceTextDisplay(m_cVoiceEntrySelected);
                }
            }
            Database.DB.endChangeLog();
        }
    }

    protected void onVoiceTextMenuJoinNext(View view) {
        if (m_cVoiceViewSelected != null) {
            VoiceTextEditView voiceTextView = m_cVoiceViewSelected.getVoiceTextEditView();
            Database.DB.beginChangeLog();
            ArrayList<VoiceTextEditView.TextPlacement> arrayTextPlacements = voiceTextView.getSelectedTextPlacements();
            String sSourceText = m_cVoiceEntrySelected.Text;

            if (arrayTextPlacements != null && arrayTextPlacements.size() > 0) {
                VoiceTextEditView.TextPlacement textPlacement = arrayTextPlacements.get(0);
                if (voiceTextView.isTextSpacePlacement(textPlacement) == false && voiceTextView.isTextInsertBeforeSpacePlacement(textPlacement) == false) {
                    m_cVoiceEntrySelected.Text = VoiceParser.mergeWithNextWord(sSourceText, textPlacement.StartIndex);
                    updateVoiceEntryDB(m_cVoiceEntrySelected);
                    updateVoiceTextDisplay(m_cVoiceEntrySelected);
                }
            }
            Database.DB.endChangeLog();
        }
    }

    protected void onVoiceTextMenuCapitalize(View view) {
        if (m_cVoiceViewSelected != null) {
            VoiceTextEditView voiceTextView = m_cVoiceViewSelected.getVoiceTextEditView();
            Database.DB.beginChangeLog();
            ArrayList<VoiceTextEditView.TextPlacement> arrayTextPlacements = voiceTextView.getSelectedTextPlacements();
            String sSourceText = m_cVoiceEntrySelected.Text;

            if (arrayTextPlacements != null && arrayTextPlacements.size() > 0) {
                VoiceTextEditView.TextPlacement textPlacement = arrayTextPlacements.get(0);
                if (voiceTextView.isTextSpacePlacement(textPlacement) == false && voiceTextView.isTextInsertBeforeSpacePlacement(textPlacement) == false) {
                    m_cVoiceEntrySelected.Text = VoiceParser.toggleWordCapitalization(sSourceText, textPlacement.StartIndex);
                    updateVoiceEntryDB(m_cVoiceEntrySelected);
                    updateVoiceTextDisplay(m_cVoiceEntrySelected);
                }
            }
            Database.DB.endChangeLog();
        }
    }

    protected void onVoiceTextMenuEditSelection() {
        if (m_cVoiceViewSelected != null) {
            final VoiceTextEditView editView = m_cVoiceViewSelected.getVoiceTextEditView();
            if (editView != null) {
                String sOriginalText = editView.getSelectedTextString();
                if (sOriginalText != null) {
                    // Strip trailing punctuation from the selection.
                    while (sOriginalText.endsWith(".") || sOriginalText.endsWith(",") || sOriginalText.endsWith("!") || sOriginalText.endsWith("?")) {
                        sOriginalText = sOriginalText.substring(0, sOriginalText.length() - 1);
                    }
                }
                final String sOriginalTextFinal = sOriginalText;
                if (editView.getWordMode() == 1) {
                    showEditPrompt(getString(R.string.replace_selected_text), sOriginalText, getString(R.string.ok), getString(R.string.cancel), getString(R.string.add), 65536, new OnEditPromptListener() {
                                        @Override
                                        public void onEditPrompt(String sText, int iSelectedButton) {
                                            // Button 1 is OK and 3 is Add, in the order the labels
                                            // are passed; both apply the edit, and Add also opens
                                            // the dictionary editor with the pair.
                                            if (iSelectedButton == 1 || iSelectedButton == 3) {
                                                // Placements are read when the prompt returns, not
                                                // when it opened.
                                                ArrayList<VoiceTextEditView.TextPlacement> arrayTextPlacements = editView.getSelectedTextPlacements();
                                                VoiceParser.VoiceEntry voiceEntry = (VoiceParser.VoiceEntry) getVoiceTextView(editView).getTag();
                                                if (arrayTextPlacements.size() > 0 && voiceEntry != null) {
                                                    int iStart = arrayTextPlacements.get(0).StartIndex;
                                                    // The end comes from the stripped length, not the
                                                    // selection's own end index.
                                                    int iEnd = iStart + sOriginalTextFinal.length();
                                                    VoiceParser.replaceTextIntoEntry(voiceEntry, sText, iStart, iEnd);
                                                    editView.setText(voiceEntry.Text, 1);
                                                    updateVoiceEntryDB(voiceEntry);
                                                    updateVoiceTextDisplay(voiceEntry);
                                                }
                                                if (iSelectedButton == 3) {
                                                    String sReplacement = (sText == null) ? "" : sText;
                                                    Intent intent = new Intent(getContext(), DictionaryEditActivity.class);
                                                    intent.putExtra("extraSourceText", sOriginalTextFinal.trim());
                                                    intent.putExtra("extraNewText", sReplacement.trim());
                                                    intent.putExtra("extraScope", 0);
                                                    startActivity(intent);
                                                }
                                            }
                                        }
                                    }
                    );
                }
                else {
                    showEditPrompt(getString(R.string.insert_new_text), "", getString(R.string.ok), getString(R.string.cancel), getString(R.string.add), 65536, new OnEditPromptListener() {
                                        @Override
                                        public void onEditPrompt(String sText, int iSelectedButton) {
                                            if (iSelectedButton == 1 || iSelectedButton == 3) {
                                                ArrayList<VoiceTextEditView.TextPlacement> arrayTextPlacements = editView.getSelectedTextPlacements();
                                                VoiceParser.VoiceEntry voiceEntry = (VoiceParser.VoiceEntry) getVoiceTextView(editView).getTag();
                                                if (arrayTextPlacements.size() > 0) {
                                                    VoiceParser.insertTextIntoEntry(voiceEntry, sText, arrayTextPlacements.get(0).StartIndex);
                                                    editView.setText(voiceEntry.Text, 2);
                                                    updateVoiceEntryDB(voiceEntry);
                                                    updateVoiceTextDisplay(voiceEntry);
                                                }
                                                if (iSelectedButton == 3) {
                                                    String sInserted = (sText == null) ? "" : sText;
                                                    Intent intent = new Intent(getContext(), DictionaryEditActivity.class);
                                                    intent.putExtra("extraSourceText", "");
                                                    intent.putExtra("extraNewText", sInserted.trim());
                                                    intent.putExtra("extraScope", 0);
                                                    startActivity(intent);
                                                }
                                            }
                                        }
                                    }
                    );
                }
            }
        }
    }

    protected void deleteVoiceEntry(VoiceParser.VoiceEntry voiceEntry) {
        // The index is captured before removal so renumbering starts at the removed position.
        int iIndex = m_cVoiceParser.indexOf(voiceEntry);
        m_cVoiceParser.removeEntry(voiceEntry);
        deleteVoiceEntryDB(voiceEntry);
        removeVoiceTextDisplay(voiceEntry);
        updateVoiceEntryNumbers(iIndex);
    }

    protected Cursor getVoiceTextCursor() {
        // Only the current subject's texts, oldest orderdate first.
        return Database.DB.getVoiceTexts("subjectid=?", new String[]{Long.toString(m_lCurrentSubjectID)}, "orderdate");
    }

    protected void loadVoiceTexts() {
        if (Database.DB != null) {
            Cursor cursor = null;
            try {
                // All lookup state is cleared before reading, so a failed load leaves it empty or
                // partly filled.
                m_cVoiceParser.clear();
                m_hashIDToView.clear();
                m_hashIDToVoiceEntry.clear();
                cursor = getVoiceTextCursor();
                if (cursor != null) {
                    boolean bLoop = cursor.moveToFirst();
                    while (bLoop) {
                        VoiceParser.VoiceEntry voiceEntry = new VoiceParser.VoiceEntry();
                        // Columns are read by position: 0 is the ID and 3 the text.
                        voiceEntry.ID = cursor.getLong(0);
                        voiceEntry.Text = cursor.getString(3);
                        m_cVoiceParser.addEntry(voiceEntry);
                        m_hashIDToVoiceEntry.put(voiceEntry.ID, voiceEntry);
                        bLoop = cursor.moveToNext();
                    }
                    cursor.close();
                    // Nulling after the close keeps the finally block from closing it a second
                    // time.
                    cursor = null;
                    // Update display:
                    updateVoiceTextDisplay();
                    if (m_cVoiceParser.getEntryCount() > 0) {
                        // Scrolls to the last entry, the newest by orderdate.
                        scrollIntoView(m_cVoiceParser.getEntry(m_cVoiceParser.getEntryCount() - 1), false, 0);
                    }
                }
            } catch (Exception e) {
                Log.e("MainActivity", "loadVoiceTexts()", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    protected void updateVoiceEntryDB(VoiceParser.VoiceEntry voiceEntry) {
        Database db = Database.DB;
        if (db == null) {
            Log.d("MainActivity", "updateVoiceEntry() - DB not available");
        }
        else {
            long lNow = System.currentTimeMillis();
            ContentValues cv = new ContentValues();
            cv.put("text", voiceEntry.Text);
            cv.put("lastmodified", lNow);
            // ID 0 marks an entry not yet stored; only then are creation, ordering, subject and
            // folder columns written.
            if (voiceEntry.ID == 0) {
                cv.put("createdate", lNow);
                cv.put("lastmodified", lNow);
                cv.put("orderdate", lNow);
                cv.put("subjectid", m_lCurrentSubjectID);
                cv.put("folderid", m_lCurrentFolderID);
            }
            long lRowID = Database.DB.updateVoiceText(cv, voiceEntry.ID);
            // A new row returns its own ID, which replaces 0 and re-registers the entry under that
            // key.
            if (lRowID != voiceEntry.ID) {
                voiceEntry.ID = lRowID;
                m_hashIDToVoiceEntry.put(lRowID, voiceEntry);
            }
        }
    }
}
