/*
 * Shows voice folders and their subjects from Database.DB as one flat list, where each folder,
 * sorted by name, is followed directly by its own subjects. The list is built on a background
 * thread and handed to ListEntryAdapter through m_cHandler. The adapter owns the rows, the
 * highlighted position and each row's Selected flag, and the activity reads and changes them
 * through its helper methods. The intent sets one of three modes. In plain mode, opening a subject
 * stores it as the current subject. In single-picker mode, opening returns the subject ID. In a
 * multi-picker mode, check marks are toggled and the checked IDs are returned on save or back.
 * Pending IDs in m_lLoadSubjectID and m_lLoadFolderID are used after each rebuild to highlight a
 * row and show the menu bar.
 */
package com.galmetia.dejavoice;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;

public class SubjectListActivity extends BaseActivity {

    public static final String EXTRA_SUBJECTID = "extraSubjectID";
    public static final String EXTRA_MULTIPICKER_MODE = "extraMultiPickerMode";
    /**
     * Incoming IDs are matched by searching for ";" + id + ";", so an ID counts only when it has a
     * semicolon on both sides.
     */
    public static final String EXTRA_SELECTED_IDS = "extraSelectedIds";

    /**
     * NONE allows opening and highlighting, FOLDERS toggles check marks on folders, and SUBJECTS
     * toggles them on subjects.
     */
    public static final int MULTIPICKER_MODE_NONE = 0;
    public static final int MULTIPICKER_MODE_FOLDERS = 1;
    public static final int MULTIPICKER_MODE_SUBJECTS = 2;

    /**
     * IDs of the two radio choices in the add dialog; onAdd preselects the subject option.
     */
    public static final long RADIO_OPTION_ADD_FOLDER = 1;
    public static final long RADIO_OPTION_ADD_SUBJECT = 2;

    public static final String TAG = "SubjectListActivity";

    /**
     * Time and row of the last single click on a subject, used to detect a double click.
     */
    protected long m_lLastClickTime = 0;
    protected long m_lLastClickID = 0;
    /**
     * IDs to highlight after the next rebuild; a value of 0 or below means nothing is pending,
     * because the runnable checks for > 0.
     */
    protected long m_lLoadSubjectID = -1;
    protected long m_lLoadFolderID = -1;

    protected int m_iMultiPickerMode = MULTIPICKER_MODE_NONE;
    protected boolean m_bPickerMode = false;

    // ListEntry base class
    protected class ListEntry {
        public long ID = 0;
        public String Name = null;
        public boolean Selected = false;
    }

    // FolderEntry: subclass of ListEntry
    protected class FolderEntry extends ListEntry {
    }

    // SubjectEntry: subclass of ListEntry
    protected class SubjectEntry extends ListEntry {
        public int EntryCount = 0;
        public long LastModified = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subject_list);

        Intent intent = getIntent();
        if (intent != null) {
            m_bPickerMode = intent.getBooleanExtra("pickerMode", false);
            m_iMultiPickerMode = intent.getIntExtra(EXTRA_MULTIPICKER_MODE, MULTIPICKER_MODE_NONE);
        }

        // Set Adapter
        ListView listView = getListView();
        // The adapter needs the mode so it can decide which row types show a working checkbox.
        ListEntryAdapter adapter = new ListEntryAdapter(getContext(), m_iMultiPickerMode);
        listView.setAdapter(adapter);

        // Build DataList
        buildDataList();

        // Set Listener (for onClick etc)
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListEntry entry = getListViewAdapter().getItem(position);
                if (entry instanceof SubjectEntry) {
                    // Subjects will be handled here to support open-on-double-click
                    if ((System.currentTimeMillis() - m_lLastClickTime) < 500 && id == m_lLastClickID && m_iMultiPickerMode == MULTIPICKER_MODE_NONE) {
                        onEntryOpened(entry.ID);
                    } else {
                        onEntrySelected(position, id);
                        // The time is recorded only for clicks that do not open, so a third quick
                        // click counts as a new first click.
                        m_lLastClickTime = System.currentTimeMillis();
                        m_lLastClickID = id;
                    }
                } else {
                    // Folder clicks never open anything; they only highlight or toggle.
                    onEntrySelected(position, id);
                }
            }
        });

        // Setup Titlebar
        initializeTitleBar(false);

        // InitializeMenu
        initializeMenu();

        // Reset first, so an ID is pending only if the intent supplies one or loadSettings
        // restores one.
        m_lLoadSubjectID = -1;

        // Load Subject ID from Intent (if exists)
        if (intent != null) {
            if (intent.hasExtra(EXTRA_SUBJECTID)) {
                m_lLoadSubjectID = intent.getLongExtra(EXTRA_SUBJECTID, -1);
            }
        }

        // Runs after the intent read, because loadSettings falls back to the stored preference
        // only when no subject ID came from the intent.
        loadSettings();

        updateAllFonts((RelativeLayout)findViewById(R.id.relativeLayoutMain));
    }

    protected ListView getListView() {
        return (ListView)findViewById(R.id.listViewSubjects);
    }

    protected ListEntryAdapter getListViewAdapter() {
        return  (ListEntryAdapter)getListView().getAdapter();
    }

    protected void buildDataList() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                // Database queries run on this worker thread; only the posted runnable touches the
                // adapter.
                final ArrayList<ListEntry> list = buildDataListThread();

                m_cHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Without a database there is nothing to list.
                        getListViewAdapter().setData(list != null ? list : new ArrayList<ListEntry>());
                        // A pending subject wins over a pending folder. Both are cleared, so a
                        // later rebuild (after an edit or delete) does not highlight the row
                        // again.
                        if (m_lLoadSubjectID > 0) {
                            getListViewAdapter().setSelectedID(m_lLoadSubjectID, ListEntryAdapter.TYPE_SUBJECT);
                            m_lLoadSubjectID = -1;
                            m_lLoadFolderID = -1;
                            showMenu(true);
                        } else if (m_lLoadFolderID > 0) {
                            getListViewAdapter().setSelectedID(m_lLoadFolderID, ListEntryAdapter.TYPE_FOLDER);
                            m_lLoadSubjectID = -1;
                            m_lLoadFolderID = -1;
                            showMenu(true);
                        }
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * Returns null only when Database.DB is null. A query error is logged, and the rows gathered
     * up to that point are still returned.
     */
    protected ArrayList<ListEntry> buildDataListThread() {
        ArrayList<ListEntry> array = new ArrayList<ListEntry>();

        Cursor cursor = null;

        if (Database.DB != null) {
            try {
                String sSelectedIds = null;
                // The preselected IDs matter only when folders are being picked;
                // buildSubjectEntryList reads them again for subject mode.
                if (m_iMultiPickerMode == MULTIPICKER_MODE_FOLDERS) {
                    Intent intent = getIntent();
                    if (intent != null) {
                        sSelectedIds = intent.getStringExtra(EXTRA_SELECTED_IDS);
                    }
                }

                // Folders are sorted by name, and each one is followed at once by its subjects.
                // onEntrySelected and getFolderIDOfEntry depend on this order, because they walk
                // backward to the nearest folder.
                cursor = Database.DB.getVoiceFolders(null, null, "name");
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            FolderEntry entry = new FolderEntry();
                            entry.ID = cursor.getLong(Database.VoiceFolder.COL_ID);
                            entry.Name = cursor.getString(Database.VoiceFolder.COL_NAME);
                            if (m_iMultiPickerMode == MULTIPICKER_MODE_FOLDERS) {
                                if (sSelectedIds != null && sSelectedIds.length() > 0) {
                                    // Example: with ";3;12;", folder 12 matches ";12;", while
                                    // folder 2 looks for ";2;" and is not found.
                                    if (sSelectedIds.indexOf(";" + entry.ID + ";") >= 0) {
                                        entry.Selected = true;
                                    }
                                }
                            }
                            array.add(entry);

                            buildSubjectEntryList(entry.ID, array);
                        } while (cursor.moveToNext());
                    }
                    // Nulled after closing so the finally block does not close it a second time.
                    cursor.close();
                    cursor = null;
                }
            } catch(Exception e) {
                Log.e(TAG, "buildDataListThread()", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            array = null;
        }

        return array;
    }

    /**
     * Appends the subjects of one folder. Two more queries run per subject, and cursor2 is closed
     * in finally if one of them throws.
     */
    protected void buildSubjectEntryList(long lFolderID, ArrayList<ListEntry> array) {
        Cursor cursor = null;
        Cursor cursor2 = null;

        if (Database.DB != null) {
            try {
                String sSelectedIds = null;
                if (m_iMultiPickerMode == MULTIPICKER_MODE_SUBJECTS) {
                    Intent intent = getIntent();
                    if (intent != null) {
                        sSelectedIds = intent.getStringExtra(EXTRA_SELECTED_IDS);
                    }
                }

                // Only this folder's subjects, sorted by name, so they appear in that order under
                // their folder.
                cursor = Database.DB.getVoiceSubjects("folderid=?", new String[] {Long.toString(lFolderID)}, "name");
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            SubjectEntry entry = new SubjectEntry();
                            entry.ID = cursor.getLong(Database.VoiceSubject.COL_ID);
                            entry.Name = cursor.getString(Database.VoiceSubject.COL_SUBJECT);
                            if (m_iMultiPickerMode == MULTIPICKER_MODE_SUBJECTS) {
                                if (sSelectedIds != null && sSelectedIds.length() > 0) {
                                    if (sSelectedIds.indexOf(";" + entry.ID + ";") >= 0) {
                                        entry.Selected = true;
                                    }
                                }
                            }

                            // Counts the subject's texts; the result is shown as the entry count
                            // in the row.
                            cursor2 = Database.DB.getVoiceTexts(new String[]{"count(*)"}, "subjectid=?", new String[]{Long.toString(entry.ID)}, null);
                            if (cursor2 != null) {
                                if (cursor2.moveToFirst()) {
                                    entry.EntryCount = cursor2.getInt(0);
                                }
                                cursor2.close();
                                cursor2 = null;
                            }

                            // Reads the newest lastmodified value of the subject's texts. It is kept
                            // only if it is newer than the subject's own date, checked below.
                            cursor2 = Database.DB.getVoiceTexts(new String[]{"lastmodified"}, "subjectid=?", new String[]{Long.toString(entry.ID)}, "lastmodified desc", "1");
                            if (cursor2 != null) {
                                if (cursor2.moveToFirst()) {
                                    entry.LastModified = cursor2.getLong(0);
                                }
                                cursor2.close();
                                cursor2 = null;
                            }

                            // Example: newest text at 5000 and subject createdate at 7000 gives
                            // LastModified 7000. With no texts, LastModified stays 0 unless
                            // createdate is larger.
                            if (cursor.getLong(Database.VoiceSubject.COL_CREATEDATE) > entry.LastModified) {
                                // use changed-date of subject-entry if it is newer
                                entry.LastModified = cursor.getLong(Database.VoiceSubject.COL_CREATEDATE);
                            }

                            array.add(entry);
                        } while (cursor.moveToNext());
                    }
                    // Nulled so the finally block only closes cursors left open by an exception.
                    cursor.close();
                    cursor = null;
                }
            } catch(Exception e) {
                Log.e(TAG, "buildSubjectEntryList()", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (cursor2 != null) {
                    cursor2.close();
                }
            }
        }
    }

    protected ArrayList<ListEntry> getListEntries() {
        return getListViewAdapter().getData();
    }

    public ListEntry getSelectedEntry() {
        return getListViewAdapter().getSelectedItem();
    }

    protected long getSelectedID() {
        return getListViewAdapter().getSelectedID();
    }

    /**
     * The adapter's int position, widened to long; -1 means no highlight.
     */
    protected long getSelectedPosition() {
        return getListViewAdapter().getSelectedPosition();
    }

    /**
     * Single-picker mode returns the ID as the result. Plain mode stores it as the current
     * subject. Both then finish; multi-picker mode returns without finishing.
     */
    protected void onEntryOpened(long id) {
        if (m_bPickerMode) {
            Intent data = new Intent();
            data.putExtra(SubjectListActivity.EXTRA_SUBJECTID, id);
            setResult(RESULT_OK, data);
        } else if (m_iMultiPickerMode == MULTIPICKER_MODE_NONE) {
            if (Database.DB != null && id > 0) {
                // loadSettings reads this preference back, so the next open of the list highlights
                // this subject. IDs of 0 or below are not stored.
                Database.DB.setPreference("currentSubjectID", id);
            }
        } else {
            // Open not supported in Multipicker mode
            return;
        }

        finish();
    }

    /**
     * In multi-picker mode a click toggles check marks instead of the highlight. Outside it, a
     * click on the already highlighted row opens it as the OK icon does, so two slow clicks also
     * open a subject.
     */
    protected void onEntrySelected(int position, long id) {
        if (m_iMultiPickerMode != MULTIPICKER_MODE_NONE) {
            ListEntryAdapter adapter = getListViewAdapter();
            ListEntry entry = adapter.getItem(position);
            if (m_iMultiPickerMode == MULTIPICKER_MODE_SUBJECTS && entry instanceof SubjectEntry
                    || m_iMultiPickerMode == MULTIPICKER_MODE_FOLDERS && entry instanceof FolderEntry) {
                entry.Selected = !entry.Selected;

                getListViewAdapter().notifyDataSetChanged();
            } else if (m_iMultiPickerMode == MULTIPICKER_MODE_FOLDERS && entry instanceof SubjectEntry) {
                for (int i=position-1; i>=0; i--) {
                    entry = adapter.getItem(i);
                    if (entry instanceof FolderEntry) {
                        entry.Selected = !entry.Selected;

                        getListViewAdapter().notifyDataSetChanged();
                        break;
                    }
                }
            } else if (m_iMultiPickerMode == MULTIPICKER_MODE_SUBJECTS && entry instanceof FolderEntry) {
                int iSelected = 0;
                int iUnSelected = 0;

                int iCount = adapter.getCount();
                for (int i = position + 1; i < iCount; i++) {
                    entry = adapter.getItem(i);
                    if (entry instanceof FolderEntry) {
                        break;
                    } else {
                        if (entry.Selected) {
                            iSelected++;
                        } else {
                            iUnSelected++;
                        }
                    }
                }

                for (int i = position + 1; i < iCount; i++) {
                    entry = adapter.getItem(i);
                    if (entry instanceof FolderEntry) {
                        break;
                    } else {
                        entry.Selected = iSelected < iUnSelected;
                    }
                }

                getListViewAdapter().notifyDataSetChanged();
            }
        } else if (getSelectedPosition() == position) {
            onMenuOK();
        } else {
            if (id < 0) {
                // Type 0 matches no entry, because getType returns only 1 or 2, so the position
                // becomes -1 and the highlight is cleared.
                getListViewAdapter().setSelectedID(-1, 0);
            } else {
                getListViewAdapter().setSelectedPosition(position);
            }
            // The menu bar is shown only while a row is highlighted.
            showMenu(id >= 0);
        }
    }

    protected void showMenu(boolean bShow) {
        // GONE also removes the bar from the layout, so the list takes back its space.
        findViewById(R.id.layoutMenu).setVisibility(bShow ? View.VISIBLE : View.GONE);
    }

    /**
     * layoutMenu must contain the OK, edit and delete icons, because each lookup result is used
     * without a null check.
     */
    protected void initializeMenu() {
        View viewMenu = findViewById(R.id.layoutMenu);
        View viewOption = viewMenu.findViewById(R.id.imageViewOK);
        viewOption.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onMenuOK();
            }
        });

        viewOption = viewMenu.findViewById(R.id.imageViewEdit);
        viewOption.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onMenuEdit();
            }
        });

        viewOption = viewMenu.findViewById(R.id.imageViewDelete);
        viewOption.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onMenuDelete();
            }
        });
    }

    /**
     * With a folder or nothing highlighted, OK does nothing.
     */
    protected void onMenuOK() {
        ListEntry entry = getSelectedEntry();
        if (entry != null && entry instanceof SubjectEntry) {
            onEntryOpened(entry.ID);
        }
    }

    /**
     * The order here sets the order of the radio buttons, folder first.
     */
    protected RadioOption[] getAddEditRadioOptions() {
        ArrayList<RadioOption> list = new ArrayList<RadioOption>();
        list.add(new RadioOption(RADIO_OPTION_ADD_FOLDER, getString(R.string.folder)));
        list.add(new RadioOption(RADIO_OPTION_ADD_SUBJECT, getString(R.string.subject)));
        return list.toArray(new RadioOption[list.size()]);
    }

    /**
     * The prompt is prefilled with the current name. The listener reads the selection again when
     * it is confirmed, writes the "name" column of the matching table, and rebuilds the list.
     */
    protected void onMenuEdit() {
        ListEntry entry = getSelectedEntry();
        if (entry != null) {
            showEditPrompt(getString(R.string.entry_name), entry.Name, new OnEditPromptListener() {
                @Override
                public void onEditPrompt(String sResult, int iButton) {
                    ListEntry entry = getSelectedEntry();
                    ContentValues values = new ContentValues();

                    if (Database.DB != null && iButton == OnEditPromptListener.BUTTONOK) {
                        if (entry instanceof SubjectEntry) {
                            values.put("name", sResult);
                            Database.DB.updateVoiceSubject(values, entry.ID);
                        } else if (entry instanceof FolderEntry) {
                            values.put("name", sResult);
                            Database.DB.updateVoiceFolder(values, entry.ID);
                        }

                        buildDataList();
                    }
                }
            });
        }
    }

    /**
     * A new subject goes into the folder of the highlighted row; with no highlight it goes into
     * the first list entry's folder, or -1 if the list is empty.
     */
    protected void onAdd() {
        showEditPromptWithRadioOptions(getString(R.string.entry_name), null, InputType.TYPE_TEXT_FLAG_CAP_WORDS, getAddEditRadioOptions(), RADIO_OPTION_ADD_SUBJECT, new OnEditPromptWithRadioOptionsListener() {
            @Override
            public void onEditPrompt(String sResult, RadioOption selectedOption, boolean bOK) {
                long lID;
                ContentValues values = new ContentValues();

                if (Database.DB != null && bOK) {
                    // An empty or null name closes the prompt without writing anything.
                    if (sResult != null && sResult.length() != 0) {
                        if (selectedOption.ID == RADIO_OPTION_ADD_SUBJECT) {
                            values.put("name", sResult);
                            values.put("createdate", System.currentTimeMillis());
                            values.put("folderid", getListViewAdapter().getFolderIDOfSelectedEntry());
                            // Called with ID 0, and the returned value is kept as the new row's ID
                            // so the rebuild can highlight it.
                            lID = Database.DB.updateVoiceSubject(values, 0);
                            m_lLoadSubjectID = lID;
                        } else {
                            values.put("name", sResult);
                            values.put("createdate", System.currentTimeMillis());
                            lID = Database.DB.updateVoiceFolder(values, 0);
                            m_lLoadFolderID = lID;
                        }

                        buildDataList();
                    }
                }
            }
        });
    }

    /**
     * With no highlighted row, the folder message is shown, and Yes deletes nothing but still
     * rebuilds.
     */
    protected void onMenuDelete() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
        ListEntry entry = getSelectedEntry();

        dlg.setTitle(R.string.app_name);
        if (entry instanceof SubjectEntry) {
            dlg.setMessage(R.string.delete_subject_confirmation);
        } else {
            dlg.setMessage(R.string.delete_folder_confirmation);
        }
        dlg.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (Database.DB != null)  {
                    ListEntry entry = getSelectedEntry();
                    if (entry != null) {
                        if (entry instanceof SubjectEntry) {
                            Database.DB.deleteVoiceSubject(entry.ID);
                        } else if (entry instanceof FolderEntry) {
                            Database.DB.deleteVoiceFolder(entry.ID);
                        }
                    }

                    buildDataList();
                    // Runs before the asynchronous rebuild finishes. The cleared index persists
                    // through setData, so no stale row stays highlighted.
                    getListViewAdapter().setSelectedID(-1, 0);
                }
            }
        });
        // A null listener means No only dismisses the dialog.
        dlg.setNegativeButton(R.string.No, null);
        dlg.show();
    }

    @Override
    protected ArrayList<TitleBarOption> getTitleBarOptions(){
        ArrayList<TitleBarOption> arrayOptions = new ArrayList<TitleBarOption>();
        if (m_iMultiPickerMode == MULTIPICKER_MODE_NONE) {
            arrayOptions.add(new TitleBarOption(R.drawable.title_add_light, new View.OnClickListener() {
                public void onClick(View v) {
                    onAdd();
                }
            }));
        } else {
            arrayOptions.add(new TitleBarOption(R.drawable.title_save_light, new View.OnClickListener() {
                public void onClick(View v) {
                    onSave();
                }
            }));
        }
        return arrayOptions;
    }

    protected void loadSettings() {
        // The last opened subject is restored only in plain mode and only when the intent gave no
        // subject.
        if (Database.DB != null && m_lLoadSubjectID <= 0 && m_iMultiPickerMode == MULTIPICKER_MODE_NONE) {
            m_lLoadSubjectID = Database.DB.getPreferenceLong("currentSubjectID");
        }
    }

    /**
     * Joins the checked IDs in list order, so checked 4 and 9 give "4;9". The result then goes
     * through Database.getNormalizedList before it is returned.
     */
    protected String getSelectedIdListString() {
        ArrayList<Long> arrayIds = getListViewAdapter().getSelectedIds();
        String sList = "";

        for (Long lId:arrayIds) {
            if (sList.length() > 0) {
                sList += ";";
            }
            sList += Long.toString(lId);
        }

        return Database.getNormalizedList(sList);
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed finishes the activity, or the caller
        // would not get it.
        setResults();

        super.onBackPressed();
    }

    protected void setResults() {
        // Only multi-picker modes set a result here; other modes leave the result as it was.
        if (m_iMultiPickerMode != MULTIPICKER_MODE_NONE) {
            Intent data = new Intent();
            data.putExtra(EXTRA_SELECTED_IDS, getSelectedIdListString());
            setResult(RESULT_OK, data);
        }
    }

    protected void onSave() {
        setResults();
        finish();
    }

    /**
     * Keeps the flat row list, the highlighted index and the check states, and binds folder and
     * subject rows to their two layouts.
     */
    protected static class ListEntryAdapter extends BaseAdapter {
        /**
         * Type codes used by getType, getPositionByID and setSelectedID.
         */
        public static int TYPE_FOLDER = 1;
        public static int TYPE_SUBJECT = 2;

        protected ArrayList<ListEntry> m_listEntries = new ArrayList<ListEntry>();
        protected DateFormat m_dtFmt = null;
        protected Context m_cContext = null;
        /**
         * -1 means no highlight. It is an index and not an ID, and setData does not reset it.
         */
        protected int m_iSelectedPosition = - 1;
        protected DisplayMetrics m_dm = null;
        protected int m_iMultiPickerMode = MULTIPICKER_MODE_NONE;


        public ListEntryAdapter(Context context, int iMultiPickerMode) {
            m_cContext = context;
            // Default-locale date-time format for the last-modified column.
            m_dtFmt = DateFormat.getDateTimeInstance();
            m_dm = App.getDisplayMetrics(context);
            m_iMultiPickerMode = iMultiPickerMode;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            boolean bReuseView = false;

            ListEntry entry = m_listEntries.get(position);

            // Try to reuse view if possible
            if (convertView != null) {
                // A recycled view is reused only if it has the text view of the same row type;
                // otherwise a new layout is inflated.
                if (entry instanceof SubjectEntry) {
                    if (convertView.findViewById(R.id.textViewName) != null) {
                        // Reusable view found: Previous view was a subject as well
                        bReuseView = true;
                    }
                } else if (entry instanceof FolderEntry) {
                    if (convertView.findViewById(R.id.textViewFolderName) != null) {
                        // Reusable view found: Previous view was a folder as well
                        bReuseView = true;
                    }
                }
            }

            if (!bReuseView) {
                if (entry instanceof SubjectEntry) {
                    view = View.inflate(m_cContext, R.layout.subject_list_item, null);
                    updateAllFonts((ViewGroup)view);
                    // The checkbox is hidden unless the mode picks this row type, and the shared
                    // listener is attached only when it stays visible.
                    if (m_iMultiPickerMode != MULTIPICKER_MODE_SUBJECTS) {
                        view.findViewById(R.id.checkBoxSelected).setVisibility(View.GONE);
                    } else {
                        ((CheckBox)view.findViewById(R.id.checkBoxSelected)).setOnCheckedChangeListener(m_cOnCheckedChangeListener);
                    }
                } else {
                    view = View.inflate(m_cContext, R.layout.folder_list_item, null);
                    updateAllFonts((ViewGroup)view);
                    if (m_iMultiPickerMode != MULTIPICKER_MODE_FOLDERS) {
                        view.findViewById(R.id.checkBoxSelected).setVisibility(View.GONE);
                    } else {
                        ((CheckBox)view.findViewById(R.id.checkBoxSelected)).setOnCheckedChangeListener(m_cOnCheckedChangeListener);
                    }
                }
            } else {
                view = convertView;
            }

            // Set on every bind, before setChecked, so a recycled view points at its current row
            // when the checkbox listener maps it back through getListEntry.
            view.setTag(position);

            if (entry instanceof SubjectEntry) {
                SubjectEntry entrySubject = (SubjectEntry)entry;

                TextView textView = (TextView)view.findViewById(R.id.textViewName);
                textView.setText(entrySubject.Name);

                textView = (TextView)view.findViewById(R.id.textViewCount);
                // Fills the x_entries string with the text count.
                textView.setText(Utility.getString(m_cContext.getString(R.string.x_entries), Integer.toString(entrySubject.EntryCount)));

                textView = (TextView)view.findViewById(R.id.textViewLastModified);
                textView.setText(m_dtFmt.format(entrySubject.LastModified));

                // Subject indent in dp scaled by density. Example: density 2 gives 60 px normally
                // and 20 px in subject-picker mode.
                if (m_iMultiPickerMode == MULTIPICKER_MODE_SUBJECTS) {
                    view.setPadding((int)(10 * m_dm.density), 0, 0, 0);
                } else {
                    view.setPadding((int)(30 * m_dm.density), 0, 0, 0);
                }
            } else {
                FolderEntry entryFolder = (FolderEntry)entry;

                TextView textView = (TextView)view.findViewById(R.id.textViewFolderName);
                textView.setText(entryFolder.Name);
            }

            CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkBoxSelected);
            // This can trigger the check listener, which then writes the same value back to this
            // entry, because the tag already holds this position.
            checkBox.setChecked(entry.Selected);

            // The highlight color takes priority; otherwise folders get their own background and
            // subjects stay transparent.
            if (m_iSelectedPosition == position) {
                view.setBackgroundColor(m_cContext.getResources().getColor(R.color.subject_selected));
            } else {
                if (getType(entry) == TYPE_FOLDER) {
                    view.setBackgroundColor(m_cContext.getResources().getColor(R.color.folder_item_background_color));
                } else {
                    view.setBackgroundColor(Color.TRANSPARENT);
                }
            }

            return view;
        }

        /**
         * Stores the given list itself. The highlighted index is kept, so the same position stays
         * highlighted after a rebuild.
         */
        public void setData(ArrayList<ListEntry> listEntries) {
            m_listEntries = listEntries;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return m_listEntries.size();
        }

        @Override
        public ListEntry getItem(int i) {
            return m_listEntries.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the row ID, so onItemClick receives the position as id.
            return i;
        }

        public void setSelectedPosition(int iPosition) {
            // Redraws only when the position actually changes.
            if (m_iSelectedPosition != iPosition) {
                m_iSelectedPosition = iPosition;

                notifyDataSetChanged();
            }
        }

        public void setSelectedID(long lSelectedID, int iType) {
            // An ID not found in the list resolves to -1, which clears the highlight.
            setSelectedPosition(getPositionByID(lSelectedID, iType));
        }

        public int getSelectedPosition() {
            return m_iSelectedPosition;
        }

        /**
         * Matches ID and type together, so folder 5 and subject 5 resolve to different rows. The
         * first match wins, and -1 means none.
         */
        public int getPositionByID(long lID, int iType) {
            int iResult = -1;
            int iCount = m_listEntries.size();
            for (int i=0; i<iCount; i++) {
                if (m_listEntries.get(i).ID == lID && getType(m_listEntries.get(i)) == iType) {
                    iResult = i;
                    break;
                }
            }
            return iResult;
        }

        public long getSelectedID() {
            ListEntry entry = getSelectedItem();
            return entry != null ? entry.ID : -1;
        }

        public ListEntry getSelectedItem() {
            // null when no row is highlighted.
            return  m_iSelectedPosition < 0 ? null : m_listEntries.get(m_iSelectedPosition);
        }

        public ArrayList<ListEntry> getData() {
            return m_listEntries;
        }

        public static int getType(ListEntry entry) {
            // Any entry that is not a FolderEntry counts as a subject.
            return entry instanceof FolderEntry ? TYPE_FOLDER : TYPE_SUBJECT;
        }

        /**
         * Returns the ID of the first Folder that precedes the given Entry. If the entry itself is a Folder, then the ID of that folder is returned.
         * Without an entry, the ID of the first list entry is returned.
         */
        protected long getFolderIDOfEntry(ListEntry entry) {
            if (entry == null) {
                return m_listEntries == null || m_listEntries.size() == 0 ? -1 : m_listEntries.get(0).ID;
            } else if (entry instanceof FolderEntry) {
                return entry.ID;
            } else {
                long lResult = -1;

                // indexOf uses equals, which ListEntry does not override, so this finds this same
                // object. If it is not in the list, the loop does not run and -1 is returned.
                // Example: in [F1, S4, S5, F2, S9], S9 walks back to F2 and gives folder 2.
                int iIndex = m_listEntries.indexOf(entry);
                for (int i = iIndex-1; i >= 0; i--) {
                    entry = m_listEntries.get(i);
                    if (entry instanceof FolderEntry) {
                        lResult = entry.ID;
                        break;
                    }
                }

                return lResult;
            }
        }

        protected long getFolderIDOfSelectedEntry() {
            return getFolderIDOfEntry(getSelectedItem());
        }

        /**
         * Walks up from the checkbox to the first RelativeLayout whose tag is an Integer and
         * returns null if there is none.
         */
        protected View findParentView(View view) {
            View viewResult = null;
            boolean bFound = false;
            ViewParent viewParent = view.getParent();
            while (viewParent != null) {
                if (viewParent instanceof RelativeLayout) {
                    // We're looking for the parent-view of the checkbox which is the RelativeLayout
                    // that represents the full row. Its tag is the Integer position set in getView().
                    if (((View)viewParent).getTag() instanceof Integer) {
                        bFound = true;
                        break;
                    }
                }

                viewParent = viewParent.getParent();
            }

            if (bFound) {
                viewResult = (View)viewParent;
            }

            return viewResult;
        }

        /**
         * Only the flag is updated, with no redraw, because the checkbox already shows the new
         * state.
         */
        protected void onCheckChanged(View viewEntry, boolean isChecked) {
            ListEntry entry = getListEntry(viewEntry);
            if (entry.Selected != isChecked) {
                entry.Selected = isChecked;
            }
        }

        /**
         * IDs come back in list order and only for entries whose Selected flag is set.
         */
        public ArrayList<Long> getSelectedIds() {
            ArrayList<Long> arrayIds = new ArrayList<Long>();

            int iCount = getCount();
            for (int i=0; i<iCount; i++) {
                ListEntry entry = getItem(i);
                if (entry.Selected) {
                    arrayIds.add(entry.ID);
                }
            }

            return arrayIds;
        }

        protected ListEntry getListEntry(View view) {
            ListEntry entry = null;
            // The tag is the position stored by getView; a view without a tag yields null.
            Integer position = (Integer)view.getTag();
            if (position != null) {
                entry = m_listEntries.get(position);
            }
            return entry;
        }

        /**
         * One listener instance is shared by every visible checkbox; the row is found from the
         * checkbox's parents.
         */
        protected CompoundButton.OnCheckedChangeListener m_cOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onCheckChanged(findParentView(buttonView), isChecked);
            }
        };
    }
}
