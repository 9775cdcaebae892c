/*
 * Stores the app's voice text entries, subjects, folders, dictionary entries, named preferences
 * and an undo change log in one SQLite database. openDatabase must succeed before any other
 * instance method, because they all use the open handle directly. It creates the tables, registers
 * the instance as the shared DB, loads the preference name-to-id cache, seeds default rows and
 * runs the version hooks. Voice text writes made between beginChangeLog and endChangeLog also
 * write change log rows holding JSON snapshots, which undoChange replays in reverse. Static
 * helpers build, split, merge and normalize separator-delimited lists.
 */
package com.galmetia.dejavoice;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class Database
{
	public final static String TAG = "Database";

    /**
     * Target schema version. openDatabase compares it with the stored SCHEMA_VERSION preference
     * and runs upgradeDatabaseSchema when they differ.
     */
    public static final long SCHEMA_VERSION = 2;

    /**
     * Shared instance set by a successful openDatabase and cleared by closeDatabase.
     * createInitialVoiceDictionaries writes through it rather than through this.
     */
    public static Database DB = null;

    private Context m_cContext = null;
    private SQLiteDatabase m_cDB = null;

    /**
     * Set during openDatabase when the stored schema version differed from SCHEMA_VERSION. It is
     * reported by isSchemaUpgraded and never reset.
     */
    private boolean m_bUpgradedSchema = false;
    /**
     * Set during openDatabase when the stored app version differed from the installed version
     * code. It is reported by isAppVersionUpgraded.
     */
    private boolean m_bUpgradedAppVersion = false;

    /**
     * Id of the active change log transaction, or 0 when none is active. isInChangeLog tests it
     * against zero, so every voice text write checks this value.
     */
    private long m_lChangeLogTransactionID = 0;
    /**
     * Start time of the active change log transaction, in milliseconds. It is stamped on every
     * change log row of that transaction, so those rows share one createdate.
     */
    private long m_lChangeLogTransactionTime = 0;

    /**
     * Cache from preference name to its row id in the preferences table. It is filled by
     * initializePreferenceMap and extended by setPreference on insert. Lookups fail for names
     * stored by other means until the map is rebuilt.
     */
    private HashMap<String, Long> m_hashPreferenceNamesToIds = new HashMap<String, Long>();

    /**
     * Lazily built set of upper-cased table names. It is filled on the first isTable call and
     * never refreshed, so tables created or dropped later are not reflected.
     */
    private Hashtable<String, Boolean> m_hashTables = null;

    /**
     * Depth of nested beginTransaction calls. endTransaction decrements it and inTransaction tests
     * it against zero.
     */
    private int m_iInTransaction = 0;

    /**
     * Preference names used as keys in the preferences table, with fallback values that
     * getPreferenceLong returns when no row exists.
     */
    public static class Preferences
    {
        public static final String SCHEMA_VERSION = "schemaVersion";
        public static final String APP_VERSION = "appVersion";
        public static final String READBACK_MODE = "readbackMode";
        public static final String TIMEOUT_MINIMUM = "settingTimeoutMinimum";
        public static final String TIMEOUT_POSSIBLE_SILENCE = "settingTimeoutPossibleSilence";
        public static final String TIMEOUT_SILENCE = "settingTimeoutSilence";
        public static final String RESPONSE_COUNT = "settingResponseCount";
        public static final String LANGUAGE_FILTER = "settingLanguageFilter";
        public static final String KEEP_ACTIVE = "settingKeepActive";
        public static final String CURRENT_SUBJECTID = "currentSubjectID";
        public static final String LOGGING_TIMEOUT = "loggingTimeout";
        public static final String CHANGELOG_TRANSACTION_ID = "changelogTransactionID";
        public static final String SHOW_SUBJECT_FOLDER = "showSubjectFolder";
        public static final String LISTENING_TONE = "listeningTone";
        public static final String LISTENING_ENABLED = "listeningEnabled";
        public static final String EDITSELECTION_ADD_TO_DICTIONARY = "editSelectionAddToDictionary";
        public static final String FONT_SIZE = "fontSize";
        public static final String ADD_NEWLINE_AFTER_SENTENCE = "addNewlineAfterSentence";
        public static final String SINGLE_WORD_CORRECTION = "singleWordCorrection";
        public static final String MULTI_WORD_CORRECTION = "multiWordCorrection";

        /**
         * Fallback values, all boxed as Long, since getPreferenceLong casts them to Long. A name
         * without an entry here, such as MULTI_WORD_CORRECTION or CHANGELOG_TRANSACTION_ID, reads
         * as 0 until it is set.
         */
        public static HashMap<String, Object> Defaults = new HashMap<String, Object>();

        static {
            // SCHEMA_VERSION and APP_VERSION fall back to 0, so on a new database both differ from
            // the current values and the upgrade hooks run once.
            Defaults.put(SCHEMA_VERSION, 0L);
            Defaults.put(APP_VERSION, 0L);
            Defaults.put(READBACK_MODE, 0L);
            Defaults.put(TIMEOUT_MINIMUM, 0L);
            Defaults.put(TIMEOUT_POSSIBLE_SILENCE, 0L);
            Defaults.put(TIMEOUT_SILENCE, 0L);
            Defaults.put(RESPONSE_COUNT, 1L);
            Defaults.put(LANGUAGE_FILTER, 1L);
            Defaults.put(KEEP_ACTIVE, 0L);
            Defaults.put(CURRENT_SUBJECTID, 0L);
            Defaults.put(LOGGING_TIMEOUT, 0L);
            Defaults.put(SHOW_SUBJECT_FOLDER, 1L);
            Defaults.put(LISTENING_TONE, 0L);
            Defaults.put(LISTENING_ENABLED, 1L);
            Defaults.put(EDITSELECTION_ADD_TO_DICTIONARY, 1L);
            Defaults.put(FONT_SIZE, 20L);
            Defaults.put(ADD_NEWLINE_AFTER_SENTENCE, 0L);
            Defaults.put(SINGLE_WORD_CORRECTION, 1L);
        }
    }

    /**
     * Undo log table. Each row describes one add, update or delete of a record. Rows written
     * during one change log transaction share its transaction id and creation time.
     */
    public static class ChangeLog
    {
        public static final String TABLE_NAME = "changelog";
        public static final String FIELD_ID = "_id";
        public static final String FIELD_TABLE = "tablename";
        public static final String FIELD_RECORDID = "recordid";
        public static final String FIELD_ACTION = "action";
        public static final String FIELD_OLDVALUE = "oldvalue";
        public static final String FIELD_NEWVALUE = "newvalue";
        public static final String FIELD_TRANSACTIONID = "transactionid";
        public static final String FIELD_CREATEDATE = "createdate";
        /**
         * The column order here must match the COL_ indices below, because cursors queried with
         * FIELDS_ALL are read by position.
         */
        public static final String[] FIELDS_ALL = {FIELD_ID, FIELD_TABLE, FIELD_RECORDID, FIELD_ACTION, FIELD_OLDVALUE, FIELD_NEWVALUE, FIELD_TRANSACTIONID, FIELD_CREATEDATE};
        /**
         * The old and new values are stored as TEXT holding JSON objects, built by
         * contentValuesToJSON and voiceTextToString.
         */
        public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                                                  FIELD_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                                                  FIELD_TABLE + " TEXT, " +
                                                  FIELD_RECORDID + " INTEGER DEFAULT 0, " +
                                                  FIELD_ACTION + " INTEGER DEFAULT 0," +
                                                  FIELD_OLDVALUE + " TEXT, " +
                                                  FIELD_NEWVALUE + " TEXT, " +
                                                  FIELD_TRANSACTIONID + " INTEGER DEFAULT 0, " +
                                                  FIELD_CREATEDATE + " INTEGER DEFAULT 0);";

        /**
         * Column positions valid only for cursors that select FIELDS_ALL in its declared order.
         */
        public static final int COL_ID = 0;
        public static final int COL_TABLE = 1;
        public static final int COL_RECORDID = 2;
        public static final int COL_ACTION = 3;
        public static final int COL_OLDVALUE = 4;
        public static final int COL_NEWVALUE = 5;
        public static final int COL_TRANSACTIONID = 6;
        public static final int COL_CREATEDATE = 7;

        /**
         * Stored in the action column. undoChange maps each code to its inverse operation and
         * skips any other value.
         */
        public static final int ACTION_ADD = 1;
        public static final int ACTION_UPDATE = 2;
        public static final int ACTION_DELETE = 3;
    }

    /**
     * Name/value preference table. Each row holds an integer and a string slot, and the typed
     * setters write only the slot of their own type.
     */
    public static class Preference
    {
        public static final String TABLE_NAME = "preferences";
        public static final String FIELD_ID = "_id";
        public static final String FIELD_NAME = "name";
        public static final String FIELD_VALUE_INT = "value_int";
        public static final String FIELD_VALUE_STR = "value_str";
        /**
         * Positions in this array line up with COL_ID through COL_VALUE_STR. getPreferenceLong and
         * getPreferenceString read by those positions.
         */
        public static final String[] FIELDS_ALL = {FIELD_ID, FIELD_NAME, FIELD_VALUE_INT, FIELD_VALUE_STR};
        public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                                                  FIELD_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                                                  FIELD_NAME + " TEXT, " +
                                                  FIELD_VALUE_INT + " INTEGER DEFAULT 0, " +
                                                  FIELD_VALUE_STR + " TEXT);";

        public static final int COL_ID = 0;
        public static final int COL_NAME = 1;
        public static final int COL_VALUE_INT = 2;
        public static final int COL_VALUE_STR = 3;
    }

    /**
     * Folder table. Subjects and voice texts point to a folder through their folderid columns.
     */
    public static class VoiceFolder
    {
        public static final String TABLE_NAME = "voicefolder";
        public static final String FIELD_ID = "_id";
        public static final String FIELD_NAME = "name";
        public static final String FIELD_CREATEDATE = "createdate";
        /**
         * FIELDS_ALL order matches COL_ID, COL_NAME and COL_CREATEDATE.
         */
        public static final String[] FIELDS_ALL = {FIELD_ID, FIELD_NAME, FIELD_CREATEDATE};
        public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                                                  FIELD_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                                                  FIELD_NAME + " TEXT, " +
                                                  FIELD_CREATEDATE + " INTEGER DEFAULT 0);";

        public static final int COL_ID = 0;
        public static final int COL_NAME = 1;
        public static final int COL_CREATEDATE = 2;
    }

    /**
     * Subject table. Each subject belongs to one folder through folderid, and voice texts point to
     * subjects through subjectid.
     */
    public static class VoiceSubject
    {
        public static final String TABLE_NAME = "voicesubject";
        public static final String FIELD_ID = "_id";
        public static final String FIELD_NAME = "name";
        public static final String FIELD_FOLDERID = "folderid";
        public static final String FIELD_CREATEDATE = "createdate";
        public static final String[] FIELDS_ALL = {FIELD_ID, FIELD_NAME, FIELD_FOLDERID, FIELD_CREATEDATE};
        public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                                                  FIELD_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                                                  FIELD_NAME + " TEXT, " +
                                                  FIELD_FOLDERID + " INTEGER DEFAULT 0, " +
                                                  FIELD_CREATEDATE + " INTEGER DEFAULT 0);";

        public static final int COL_ID = 0;
        /**
         * Index of the name column, although the constant is called COL_SUBJECT.
         */
        public static final int COL_SUBJECT = 1;
        public static final int COL_FOLDERID = 2;
        public static final int COL_CREATEDATE = 3;
    }

    /**
     * Dictionary table of source and replacement text pairs, with a scope and id lists stored as
     * text.
     */
    public static class VoiceDictionary
    {
        public static final String TABLE_NAME = "voicedictionary";
        public static final String FIELD_ID = "_id";
        public static final String FIELD_SOURCETEXT = "sourceText";
        public static final String FIELD_NEWTEXT = "newText";
        public static final String FIELD_SCOPE = "scope";
        public static final String FIELD_FOLDERIDS = "folderids";
        public static final String FIELD_SUBJECTIDS = "subjectids";
        public static final String FIELD_CREATEDATE = "createdate";
        public static final String FIELD_LASTMODIFIED = "lastmodified";
        /**
         * FIELDS_ALL order matches the COL_ indices declared below.
         */
        public static final String[] FIELDS_ALL = {FIELD_ID, FIELD_SOURCETEXT, FIELD_NEWTEXT, FIELD_SCOPE, FIELD_FOLDERIDS, FIELD_SUBJECTIDS, FIELD_CREATEDATE, FIELD_LASTMODIFIED};
        public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                                                  FIELD_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                                                  FIELD_SOURCETEXT + " TEXT, " +
                                                  FIELD_NEWTEXT + " TEXT, " +
                                                  FIELD_SCOPE + " INTEGER DEFAULT 0, " +
                                                  FIELD_FOLDERIDS + " TEXT, " +
                                                  FIELD_SUBJECTIDS + " TEXT, " +
                                                  FIELD_CREATEDATE + " INTEGER DEFAULT 0, " +
                                                  FIELD_LASTMODIFIED + " INTEGER DEFAULT 0);";

        public static final int COL_ID = 0;
        public static final int COL_SOURCETEXT = 1;
        public static final int COL_NEWTEXT = 2;
        public static final int COL_SCOPE = 3;
        public static final int COL_FOLDERIDS = 4;
        public static final int COL_SUBJECTIDS = 5;
        public static final int COL_CREATEDATE = 6;
        public static final int COL_LASTMODIFIED = 7;

        /**
         * Values stored in the scope column. createInitialVoiceDictionaries writes SCOPE_ALWAYS.
         */
        public static final int SCOPE_ALWAYS = 0;
        public static final int SCOPE_SUBJECT = 1;
        public static final int SCOPE_FOLDER = 2;
    }

    /**
     * Voice text table. Each row holds text with its subject and folder ids and three millisecond
     * timestamps.
     */
    public static class VoiceText
    {
        public static final String TABLE_NAME = "voicetext";
        public static final String FIELD_ID = "_id";
        public static final String FIELD_SUBJECTID = "subjectid";
        public static final String FIELD_FOLDERID = "folderid";
        public static final String FIELD_TEXT = "text";
        public static final String FIELD_CREATEDATE = "createdate";
        public static final String FIELD_LASTMODIFIED = "lastmodified";
        public static final String FIELD_ORDERDATE = "orderdate";
        /**
         * voiceTextToString reads columns by the COL_ positions, which only match when the cursor
         * selects this array in this order.
         */
        public static final String[] FIELDS_ALL = {FIELD_ID, FIELD_SUBJECTID, FIELD_FOLDERID, FIELD_TEXT, FIELD_CREATEDATE, FIELD_LASTMODIFIED, FIELD_ORDERDATE};
        public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                                                  FIELD_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                                                  FIELD_SUBJECTID + " INTEGER DEFAULT 0, " +
                                                  FIELD_FOLDERID + " INTEGER DEFAULT 0, " +
                                                  FIELD_TEXT + " TEXT, " +
                                                  FIELD_CREATEDATE + " INTEGER DEFAULT 0, " +
                                                  FIELD_LASTMODIFIED + " INTEGER DEFAULT 0, " +
                                                  FIELD_ORDERDATE + " INTEGER DEFAULT 0);";

        /**
         * COL_SUBJECT and COL_FOLDER index the subjectid and folderid columns.
         */
        public static final int COL_ID = 0;
        public static final int COL_SUBJECT = 1;
        public static final int COL_FOLDER = 2;
        public static final int COL_TEXT = 3;
        public static final int COL_CREATEDATE = 4;
        public static final int COL_LASTMODIFIED = 5;
        public static final int COL_ORDERDATE = 6;
    }

    /**
     * Only prepares the directory and keeps the context. No database is opened until openDatabase
     * is called.
     */
    public Database(Context cContext)
    {
        // Make sure the database directory exists
        String sPath = getDatabasePath(cContext);
        // The path is treated as a directory. mkdirs also creates any missing parent directories,
        // and its result is not checked.
        File cDir = new File(sPath);
        if (!cDir.exists()) {
            cDir.mkdirs();
        }

        m_cContext = cContext;
    }

    public static String getDatabasePath(Context cContext)
    {
        // Directory that holds the database file. The constructor creates it when it is missing.
        return App.getStorageLocationDb(cContext);
    }

    public static String getDatabaseFile(Context cContext)
    {
        // Full path of the database file that openDatabase opens or creates.
        return App.getStorageFileDb(cContext);
    }

    /**
     * Returns true if the database was already open or opened fully. Any exception during setup is
     * logged, the handle is closed and nulled, and false is returned.
     */
    public boolean openDatabase()
    {
        boolean bResult = false;

        if (m_cDB != null) {
            // Already open
            bResult = true;
        }
        else {
            try {
                // A null cursor factory makes queries return the default cursor type.
                m_cDB = SQLiteDatabase.openOrCreateDatabase(getDatabaseFile(m_cContext), null);
                // Uses the device's default locale for locale-aware text handling in this
                // database.
                m_cDB.setLocale(Locale.getDefault());

                Settings settings = new Settings(m_cContext);
                // Stored in the "ranonce" setting. When the stored value differs from 5, every
                // table is dropped and then recreated empty below.
                long lVersionRequired = 5;
                if (settings.getLong("ranonce") != lVersionRequired) {
                    settings.setLong("ranonce", lVersionRequired);

                    // Dropping happens before the isTable call, so after a reset the dictionary
                    // table counts as missing and the default dictionary entries are seeded again.
                    m_cDB.execSQL("DROP TABLE IF EXISTS " + VoiceText.TABLE_NAME);
                    m_cDB.execSQL("DROP TABLE IF EXISTS " + Preference.TABLE_NAME);
                    m_cDB.execSQL("DROP TABLE IF EXISTS " + VoiceSubject.TABLE_NAME);
                    m_cDB.execSQL("DROP TABLE IF EXISTS " + VoiceFolder.TABLE_NAME);
                    m_cDB.execSQL("DROP TABLE IF EXISTS " + ChangeLog.TABLE_NAME);
                    m_cDB.execSQL("DROP TABLE IF EXISTS " + VoiceDictionary.TABLE_NAME);
                }

                // This must be read before the CREATE statements run, because afterwards the table
                // always exists. It also fills the cached table map from the current state.
                boolean bIsTableDictionary = isTable(VoiceDictionary.TABLE_NAME);

                // Each CREATE uses IF NOT EXISTS, so existing tables and their rows are kept.
                m_cDB.execSQL(VoiceText.CREATE_TABLE);
                m_cDB.execSQL(Preference.CREATE_TABLE);
                m_cDB.execSQL(VoiceSubject.CREATE_TABLE);
                m_cDB.execSQL(VoiceFolder.CREATE_TABLE);
                m_cDB.execSQL(ChangeLog.CREATE_TABLE);
                m_cDB.execSQL(VoiceDictionary.CREATE_TABLE);
                bResult =  true;

                // Only one instance is registered at a time, so any previously registered instance
                // is closed before this one takes its place.
                if (DB != null) {
                    DB.closeDatabase();
                }
                // This must be set before the seeding calls below, because
                // createInitialVoiceDictionaries writes through DB.
                DB = this;

                // The cache must be loaded before any getPreference or setPreference call.
                // Otherwise those calls would miss existing rows and insert duplicates.
                initializePreferenceMap();

                // If either table is empty, a new folder and a new subject are both added, and the
                // current subject is set to the new subject. getRecordCount returns 0 on an error,
                // so an unreadable table also counts as empty.
                if (isTableEmpty(VoiceSubject.TABLE_NAME) || isTableEmpty(VoiceFolder.TABLE_NAME)) {
                    createDefaultFoldersAndSubjects();
                }

                // Seeds the dictionary only when its table did not exist before this open.
                if (!bIsTableDictionary) {
                    createInitialVoiceDictionaries();
                }

                // A new database has no row here and reads the default 0. Example: 0 differs from
                // 2, so upgradeDatabaseSchema(0, 2) runs, seeds nothing, and 2 is then stored.
                long lSchemaVersionOld = getPreferenceLong(Preferences.SCHEMA_VERSION);
                if (lSchemaVersionOld != SCHEMA_VERSION) {
                    upgradeDatabaseSchema(lSchemaVersionOld, SCHEMA_VERSION);
                    m_bUpgradedSchema = true;
                    // The new version is stored only after the upgrade hook returns. If the hook
                    // throws, the catch below runs and the hook is retried on the next open.
                    setPreference(Preferences.SCHEMA_VERSION, SCHEMA_VERSION);
                }

                long lLastAppVersion = getPreferenceLong(Preferences.APP_VERSION);
                // Compared with the installed version code on every open. The hook currently only
                // logs.
                if (lLastAppVersion != App.getVersionCode(m_cContext)) {
                    upgradeAppVersion(lLastAppVersion, App.getVersionCode(m_cContext));
                    m_bUpgradedAppVersion = true;
                    setPreference(Preferences.APP_VERSION, App.getVersionCode(m_cContext));
                }

                // Turn on/off logging based on the timeout
                Log.init(m_cContext);
                // The value is an absolute time in epoch milliseconds. Example: a value one hour
                // ahead of now keeps logging on, while any value in the past turns it off.
                long lLoggingTimeout = getPreferenceLong(Preferences.LOGGING_TIMEOUT);
                if (lLoggingTimeout > System.currentTimeMillis()) {
                    // Logging has not timed out, turn logging on
                    Log.enableLogging(true);
                }
                else {
                    // Logging has timed out, turn logging off
                    Log.enableLogging(false);
                    // Resets an expired timeout to 0, so later opens skip this write.
                    if (lLoggingTimeout > 0) {
                        // Turn off old timeout
                        setPreference(Preferences.LOGGING_TIMEOUT, 0);
                    }
                }

                Log.d(TAG, "Database opened");
            }
            catch(Exception e) {
                // Closing here means a half-initialized handle is not kept. m_cDB is left null, so
                // a later openDatabase call tries again.
                Log.e(TAG, "onCreate()", e);
                if (m_cDB != null) {
                    m_cDB.close();
                    m_cDB = null;
                }
            }
        }

        return bResult;
    }

    /**
     * Safe to call when not open. The static DB is cleared only if it points to this instance, so
     * closing an instance that has been replaced leaves the current one registered.
     */
    public void closeDatabase()
    {
        if (m_cDB != null) {
            m_cDB.close();
            m_cDB = null;
            if (DB == this) {
                DB = null;
            }
        }
    }

    /**
     * Inserts three sample voice texts with no subject or folder id. Each timestamp is 1 ms later
     * than the one before, so ordering by orderdate keeps insertion order.
     */
    public void createTestData()
    {
        // Create some test data
        ContentValues cRecord = new ContentValues();

        // The same ContentValues is reused for all three rows, and each put replaces the previous
        // value of that key.
        long lCreateDate = System.currentTimeMillis();

        cRecord.put(VoiceText.FIELD_TEXT, "Hello this is a test.");
        cRecord.put(VoiceText.FIELD_CREATEDATE, lCreateDate);
        cRecord.put(VoiceText.FIELD_LASTMODIFIED, lCreateDate);
        cRecord.put(VoiceText.FIELD_ORDERDATE, lCreateDate);
        // These go through addVoiceText, so they are change-logged if a change log transaction is
        // active.
        addVoiceText(cRecord);

        lCreateDate++;
        cRecord.put(VoiceText.FIELD_TEXT, "This is a longer test that is probably going to take up multiple lines in the display window.");
        cRecord.put(VoiceText.FIELD_CREATEDATE, lCreateDate);
        cRecord.put(VoiceText.FIELD_LASTMODIFIED, lCreateDate);
        cRecord.put(VoiceText.FIELD_ORDERDATE, lCreateDate);
        addVoiceText(cRecord);

        lCreateDate++;
        cRecord.put(VoiceText.FIELD_TEXT, "Including a third entry as well.");
        cRecord.put(VoiceText.FIELD_CREATEDATE, lCreateDate);
        cRecord.put(VoiceText.FIELD_LASTMODIFIED, lCreateDate);
        cRecord.put(VoiceText.FIELD_ORDERDATE, lCreateDate);
        addVoiceText(cRecord);
    }

    public long addVoiceText(ContentValues cRecord)
    {
        // -1 forces the insert path of updateVoiceText and returns the new row id.
        return updateVoiceText(cRecord, -1);
    }

    /**
     * Any lID of 0 or below inserts a new row and returns the id from insert, which on Android is
     * -1 on failure. A positive id updates that row and is returned unchanged.
     */
    public long updateVoiceText(ContentValues cRecord, long lID)
    {
        if (lID <= 0) {
            lID = m_cDB.insert(VoiceText.TABLE_NAME, null, cRecord);
            // The add entry is written after the insert, because it needs the new row id.
            if (isInChangeLog()) {
                addChangeLogAdd(VoiceText.TABLE_NAME, lID, cRecord);
            }
        }
        else {
            // The update entry is written before the update, so getChangeLogOldValue can still
            // read the row's previous contents for undo.
            if (isInChangeLog()) {
                addChangeLogUpdate(VoiceText.TABLE_NAME, lID, cRecord);
            }
            m_cDB.update(VoiceText.TABLE_NAME, cRecord, "_id=?", new String[]{Long.toString(lID)});
        }

        return lID;
    }

    /**
     * The delete entry is written before the row is removed, because its old value is read from
     * the live row.
     */
    public void deleteVoiceText(long lID)
    {
        if (isInChangeLog()) {
            addChangeLogDelete(VoiceText.TABLE_NAME, lID);
        }
        m_cDB.delete(VoiceText.TABLE_NAME, "_id=?", new String[]{Long.toString(lID)});
    }

    public void deleteVoiceTextAll()
    {
        // Removes every voice text without writing change log entries, so undo cannot restore
        // them.
        m_cDB.delete(VoiceText.TABLE_NAME, null, null);
    }

    public Cursor getVoiceTexts(String sSelection, String[] sSelectionArgs, String sOrderBy)
    {
        // Selects all columns in FIELDS_ALL order, which matches the VoiceText COL_ indices.
        return getVoiceTexts(VoiceText.FIELDS_ALL, sSelection, sSelectionArgs, sOrderBy);
    }

    public Cursor getVoiceTexts(String[] sColumnList, String sSelection, String[] sSelectionArgs, String sOrderBy)
    {
        return getVoiceTexts(sColumnList, sSelection, sSelectionArgs, sOrderBy, null);
    }

    public Cursor getVoiceTexts(String[] sColumnList, String sSelection, String[] sSelectionArgs, String sOrderBy, String sLimit)
    {
        // Thin wrapper over SQLiteDatabase.query with no grouping. A null limit returns every
        // matching row, and the caller must close the cursor.
        return m_cDB.query(VoiceText.TABLE_NAME, sColumnList, sSelection, sSelectionArgs, null, null, sOrderBy, sLimit);
    }

    public Cursor getVoiceText(long lID)
    {
        // The cursor has zero or one row, with columns in FIELDS_ALL order.
        return getVoiceTexts("_id=?", new String[]{Long.toString(lID)}, null);
    }

    /**
     * Rebuilds the name-to-id cache from every preference row. If two rows share a name, the one
     * read last wins.
     */
    private void initializePreferenceMap()
    {
        Cursor cursor = null;

        // The map is cleared first, so names whose rows are gone no longer resolve.
        m_hashPreferenceNamesToIds.clear();

        try {
            cursor = m_cDB.query(Preference.TABLE_NAME,
                    new String[]{Preference.FIELD_ID, Preference.FIELD_NAME},
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);
            if (cursor != null) {
                boolean bResult = cursor.moveToFirst();
                while (bResult) {
                    m_hashPreferenceNamesToIds.put(cursor.getString(Preference.COL_NAME), cursor.getLong(Preference.COL_ID));
                    bResult = cursor.moveToNext();
                }
                cursor.close();
                // The cursor is nulled after closing, so the finally block does not close it a
                // second time.
                cursor = null;
            }
        }
        catch (Exception e) {
            // A failure is logged and leaves the map partly filled. Later lookups for missing
            // names then fall back to defaults, and setPreference inserts new rows for them.
            Log.e(TAG, "initializePreferenceMap()", e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public Cursor getPreference(long lID)
    {
        // Looks up by row id. The caller must close the cursor.
        return m_cDB.query(Preference.TABLE_NAME, Preference.FIELDS_ALL, "_id=?", new String[]{Long.toString(lID)}, null, null, null);
    }

    /**
     * Returns null when the name is not in the cached map. Callers treat null as having no stored
     * value.
     */
    public Cursor getPreference(String sName)
    {
        Cursor cursor = null;

        if (m_hashPreferenceNamesToIds.containsKey(sName)) {
            cursor = getPreference(m_hashPreferenceNamesToIds.get(sName));
        }

        return cursor;
    }

    /**
     * Returns the stored integer value. If there is no row, it returns the Defaults entry, or 0
     * when the name has none. Example: FONT_SIZE with no row returns 20.
     */
    public long getPreferenceLong(String sName)
    {
        long lValue = 0;
        Cursor cursor = getPreference(sName);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Reads value_int by position, which relies on getPreference(long) selecting
                    // FIELDS_ALL.
                    lValue = cursor.getLong(Preference.COL_VALUE_INT);
                } else {
                    // Use default value
                    if (Preferences.Defaults.containsKey(sName)) {
                        lValue = (Long)Preferences.Defaults.get(sName);
                    }
                }
                // The cursor is nulled after closing, so finally closes it only if an exception
                // skipped this step.
                cursor.close();
                cursor = null;
            } else {
                // Use default value
                if (Preferences.Defaults.containsKey(sName)) {
                    lValue = (Long)Preferences.Defaults.get(sName);
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "getPreferenceLong()", e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return lValue;
    }

    /**
     * Mirror of getPreferenceLong for the text slot. It returns null when nothing is stored and no
     * default applies. Any exception, including a failed cast of a default, is logged and null is
     * returned.
     */
    public String getPreferenceString(String sName)
    {
        String sValue = null;
        Cursor cursor = getPreference(sName);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    sValue = cursor.getString(Preference.COL_VALUE_STR);
                } else {
                    // Use default value
                    if (Preferences.Defaults.containsKey(sName)) {
                        sValue = (String) Preferences.Defaults.get(sName);
                    }
                }
                cursor.close();
                cursor = null;
            } else {
                // Use default value
                if (Preferences.Defaults.containsKey(sName)) {
                    sValue = (String)Preferences.Defaults.get(sName);
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "getPreferenceString()", e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return sValue;
    }

    /**
     * Writes only value_int. For an existing row the string slot is left untouched, and for a new
     * row it stays NULL.
     */
    public void setPreference(String sName, long lValue)
    {
        ContentValues cRecord = new ContentValues();
        // -1 means the name is not cached yet, which selects the insert path below.
        long lID = -1;

        if (m_hashPreferenceNamesToIds.containsKey(sName)) {
            lID = m_hashPreferenceNamesToIds.get(sName);
        }

        cRecord.put(Preference.FIELD_VALUE_INT, lValue);

        if (lID < 0) {
            // Insert
            cRecord.put(Preference.FIELD_NAME, sName);
            lID = m_cDB.insert(Preference.TABLE_NAME, null, cRecord);
            // The new id is cached at once, so the next call for this name updates this row
            // instead of inserting another.
            m_hashPreferenceNamesToIds.put(sName, lID);
        }
        else {
            // Update
            m_cDB.update(Preference.TABLE_NAME, cRecord, "_id=?", new String[]{Long.toString(lID)});
        }
    }

    /**
     * Same insert-or-update flow as the long variant, but it writes only value_str and leaves
     * value_int at its stored value or its default of 0.
     */
    public void setPreference(String sName, String sValue)
    {
        ContentValues cRecord = new ContentValues();
        long lID = -1;

        if (m_hashPreferenceNamesToIds.containsKey(sName)) {
            lID = m_hashPreferenceNamesToIds.get(sName);
        }

        cRecord.put(Preference.FIELD_VALUE_STR, sValue);

        if (lID < 0) {
            // Insert
            cRecord.put(Preference.FIELD_NAME, sName);
            lID = m_cDB.insert(Preference.TABLE_NAME, null, cRecord);
            m_hashPreferenceNamesToIds.put(sName, lID);
        }
        else {
            // Update
            m_cDB.update(Preference.TABLE_NAME, cRecord, "_id=?", new String[]{Long.toString(lID)});
        }
    }

    /**
     * Called by openDatabase when the stored schema version differs from SCHEMA_VERSION. The old
     * value is 0 for a database that had no version stored.
     */
    protected void upgradeDatabaseSchema(long lSchemaVersionOld, long lSchemaVersionNew)
    {
        Log.d(TAG, "upgradeDatabaseSchema(" + lSchemaVersionOld + ", " + lSchemaVersionNew + ")");

        // Version 1 had no dictionary entries, so they are seeded here; a new database (version
        // 0) was seeded when openDatabase created its table.
        if (lSchemaVersionOld > 0 && lSchemaVersionOld < 2) {
            createInitialVoiceDictionaries();
        }
    }

    /**
     * Upgrade hook for a change of app version code. It only logs the two versions.
     */
    protected void upgradeAppVersion(long lAppVersionOld, long lAppVersionNew)
    {
        Log.d(TAG, "upgradeAppVersion(" + lAppVersionOld + ", " + lAppVersionNew + ")");
    }

    public boolean isSchemaUpgraded()
    {
        return m_bUpgradedSchema;
    }

    public boolean isAppVersionUpgraded()
    {
        return m_bUpgradedAppVersion;
    }

    /**
     * Inserts with id -1 and returns the new row id.
     */
    public long addVoiceSubject(ContentValues cRecord)
    {
        return updateVoiceSubject(cRecord, -1);
    }

    /**
     * Same rule as updateVoiceText, but no change log entries are written for subjects.
     */
    public long updateVoiceSubject(ContentValues cRecord, long lID)
    {
        if (lID <= 0) {
            lID = m_cDB.insert(VoiceSubject.TABLE_NAME, null, cRecord);
        }
        else {
            m_cDB.update(VoiceSubject.TABLE_NAME, cRecord, "_id=?", new String[]{Long.toString(lID)});
        }

        return lID;
    }

    /**
     * Voice texts of the subject are deleted before the subject itself. Neither delete is
     * change-logged, so undo cannot restore them.
     */
    public void deleteVoiceSubject(long lID)
    {
        // Delete all the voice text for this subject
        m_cDB.delete(VoiceText.TABLE_NAME, VoiceText.FIELD_SUBJECTID + "=?", new String[]{Long.toString(lID)});

        // Delete the subject
        m_cDB.delete(VoiceSubject.TABLE_NAME, "_id=?", new String[]{Long.toString(lID)});
    }

    /**
     * Removes every subject. Voice texts that pointed to them are left in place.
     */
    public void deleteVoiceSubjectAll()
    {
        m_cDB.delete(VoiceSubject.TABLE_NAME, null, null);
    }

    public Cursor getVoiceSubjects(String sSelection, String[] sSelectionArgs, String sOrderBy)
    {
        return getVoiceSubjects(VoiceSubject.FIELDS_ALL, sSelection, sSelectionArgs, sOrderBy);
    }

    public Cursor getVoiceSubjects(String[] sColumnList, String sSelection, String[] sSelectionArgs, String sOrderBy)
    {
        return getVoiceSubjects(sColumnList, sSelection, sSelectionArgs, sOrderBy, null);
    }

    public Cursor getVoiceSubjects(String[] sColumnList, String sSelection, String[] sSelectionArgs, String sOrderBy, String sLimit)
    {
        return m_cDB.query(VoiceSubject.TABLE_NAME, sColumnList, sSelection, sSelectionArgs, null, null, sOrderBy, sLimit);
    }

    public Cursor getVoiceSubject(long lID)
    {
        // Zero or one row, with columns in VoiceSubject FIELDS_ALL order.
        return getVoiceSubjects("_id=?", new String[]{Long.toString(lID)}, null);
    }

    public long addVoiceFolder(ContentValues cRecord)
    {
        // Inserts with id -1 and returns the new row id.
        return updateVoiceFolder(cRecord, -1);
    }

    /**
     * Same insert-or-update rule as the other update methods. Folder changes are not
     * change-logged.
     */
    public long updateVoiceFolder(ContentValues cRecord, long lID)
    {
        if (lID <= 0) {
            lID = m_cDB.insert(VoiceFolder.TABLE_NAME, null, cRecord);
        }
        else {
            m_cDB.update(VoiceFolder.TABLE_NAME, cRecord, "_id=?", new String[]{Long.toString(lID)});
        }

        return lID;
    }

    /**
     * Deletes the folder's voice texts, then its subjects, then the folder, all matched by
     * folderid. No change log entries are written.
     */
    public void deleteVoiceFolder(long lID)
    {
        // Delete all the voice text for this folder
        m_cDB.delete(VoiceText.TABLE_NAME, VoiceText.FIELD_FOLDERID + "=?", new String[]{Long.toString(lID)});

        // Delete all the subjects for this folder
        m_cDB.delete(VoiceSubject.TABLE_NAME, VoiceSubject.FIELD_FOLDERID + "=?", new String[]{Long.toString(lID)});

        // Delete the folder
        m_cDB.delete(VoiceFolder.TABLE_NAME, "_id=?", new String[]{Long.toString(lID)});
    }

    /**
     * Removes every folder. Subjects and voice texts keep their folderid values.
     */
    public void deleteVoiceFolderAll()
    {
        m_cDB.delete(VoiceFolder.TABLE_NAME, null, null);
    }

    public Cursor getVoiceFolders(String sSelection, String[] sSelectionArgs, String sOrderBy)
    {
        return getVoiceFolders(VoiceFolder.FIELDS_ALL, sSelection, sSelectionArgs, sOrderBy);
    }

    public Cursor getVoiceFolders(String[] sColumnList, String sSelection, String[] sSelectionArgs, String sOrderBy)
    {
        return getVoiceFolders(sColumnList, sSelection, sSelectionArgs, sOrderBy, null);
    }

    public Cursor getVoiceFolders(String[] sColumnList, String sSelection, String[] sSelectionArgs, String sOrderBy, String sLimit)
    {
        return m_cDB.query(VoiceFolder.TABLE_NAME, sColumnList, sSelection, sSelectionArgs, null, null, sOrderBy, sLimit);
    }

    public Cursor getVoiceFolder(long lID)
    {
        // Zero or one row, with columns in VoiceFolder FIELDS_ALL order.
        return getVoiceFolders("_id=?", new String[]{Long.toString(lID)}, null);
    }

    /**
     * Starts a change log transaction unless one is already active, so nested calls join the outer
     * one. The counter is persisted at once. Example: a stored value of 4 gives transaction 5 and
     * stores 5, so the next begin after endChangeLog gets 6.
     */
    public void beginChangeLog()
    {
        if (!isInChangeLog()) {
            m_lChangeLogTransactionID = getPreferenceLong(Preferences.CHANGELOG_TRANSACTION_ID) + 1;
            m_lChangeLogTransactionTime = System.currentTimeMillis();
            setPreference(Preferences.CHANGELOG_TRANSACTION_ID, m_lChangeLogTransactionID);
        }
    }

    /**
     * Only clears the in-memory id and time. The written log rows stay, so the transaction can
     * still be undone later.
     */
    public void endChangeLog()
    {
        m_lChangeLogTransactionID = 0;
        m_lChangeLogTransactionTime = 0;
    }

    public boolean isInChangeLog()
    {
        return (m_lChangeLogTransactionID > 0);
    }

    /**
     * Returns a set of the table's upper-cased column names, taken from a query's column metadata.
     * It first queries with an autoid=1 filter. If that throws, the query is repeated without a
     * filter. Errors are logged and the set may be empty.
     */
    protected Hashtable<String, Boolean> buildFieldMap(String sTableName)
    {
        Hashtable<String, Boolean> hashFields = null;
        Cursor cursor = null;
        String sSelection = "autoid=?";
        String[] sSelectionArgs = {"1"};

        try {
            hashFields = new Hashtable<String, Boolean>();

            try {
                cursor = m_cDB.query(sTableName, null, sSelection, sSelectionArgs, null, null, null);
            }
            catch (Exception e) { }

            if (cursor == null) {
                sSelection = null;
                sSelectionArgs = null;
                cursor = m_cDB.query(sTableName, null, sSelection, sSelectionArgs, null, null, null);
            }

            if (cursor != null) {
                int iCount = cursor.getColumnCount();
                for (int iIndex = 0; iIndex < iCount; iIndex++) {
                    String sField = cursor.getColumnName(iIndex);
                    // Names are upper-cased, so isField matches regardless of case.
                    hashFields.put(sField.toUpperCase(), true);
                }
                cursor.close();
                cursor = null;
            }
        }
        catch(Exception e) {
            Log.e(TAG, "buildFieldMap()", e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return hashFields;
    }

    /**
     * Builds a new column map for the table on each call, then checks for the name.
     */
    protected boolean isField(String sTableName, String sName)
    {
        Hashtable<String, Boolean> hashFields = null;
        if ((hashFields == null) || (hashFields.size() == 0)) {
            hashFields = buildFieldMap(sTableName);
        }

        return isField(hashFields, sName);
    }

    /**
     * Case-insensitive check. A null map gives false.
     */
    protected boolean isField(Hashtable<String, Boolean> hashFields, String sName)
    {
        boolean bIsField = false;

        if (hashFields != null) {
            bIsField = hashFields.containsKey(sName.toUpperCase());
        }

        return bIsField;
    }

    /**
     * Any error in getRecordCount also yields true, because it returns 0 on failure.
     */
    public boolean isTableEmpty(String sTable)
    {
        return getRecordCount(sTable) == 0;
    }

    /**
     * Counts rows with count(*). The table name is concatenated into the SQL text, so it must be a
     * trusted identifier. Errors are logged and give 0.
     */
    public long getRecordCount(String sTable)
    {
        long lCount = 0;

        try {
            Cursor c = m_cDB.rawQuery("SELECT count(*) FROM " + sTable, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    lCount = c.getLong(0);
                }
                c.close();
            }
        }
        catch (Exception e) {
            Log.e(TAG, "isTableEmpty()", e);
        }

        return lCount;
    }

    /**
     * Returns null when getTableList returns null, either because there are no tables or because
     * the query failed. isTable then reports false for every name.
     */
    private Hashtable<String, Boolean> buildTableMap()
    {
        String[] sList = getTableList();

        Hashtable<String, Boolean> hashList = null;

        if (sList != null) {
            hashList = new Hashtable<String, Boolean>();

            int iCount = sList.length;
            for (int iIndex = 0; iIndex < iCount; iIndex++) {
                hashList.put(sList[iIndex].toUpperCase(), true);
            }
        }

        return hashList;
    }

    /**
     * Case-insensitive lookup against the cached map. The map is built only once, so the answer
     * reflects the tables at the time of the first call.
     */
    public boolean isTable(String sName)
    {
        boolean bResult = false;

        // A null result from buildTableMap leaves the field null, so the next call tries to build
        // it again.
        if (m_hashTables == null) {
            m_hashTables = buildTableMap();
        }

        if (m_hashTables != null) {
            Boolean bInTable = m_hashTables.get(sName.toUpperCase());
            if (bInTable != null) {
                if (bInTable) {
                    bResult = true;
                }
            }
        }

        return bResult;
    }

    /**
     * Lists table names from sqlite_master, which includes SQLite's internal tables such as
     * sqlite_sequence created for AUTOINCREMENT. Returns null rather than an empty array when
     * there are no tables or the query fails.
     */
    public String[] getTableList()
    {
        Cursor cursor = null;
        String[] sColumnList = {"name"};
        String[] sNamesList = null;

        try {
            cursor = m_cDB.query("sqlite_master", sColumnList, "type=?", new String[]{"table"}, null, null, null);
            if (cursor != null) {
                boolean bResult = cursor.moveToFirst();
                if (bResult) {
                    // Allocate array
                    sNamesList = new String[cursor.getCount()];
                    int iIndex = 0;
                    while (bResult) {
                        sNamesList[iIndex++] = cursor.getString(0);
                        bResult = cursor.moveToNext();
                    }
                }
                cursor.close();
                cursor = null;
            }
        }
        catch(Exception e) {
            Log.e(TAG, "getTableList()", e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return sNamesList;
    }

    /**
     * Adds one folder, then one subject inside it, and makes that subject current. It runs when
     * openDatabase finds either table empty.
     */
    public void createDefaultFoldersAndSubjects()
    {
        // One ContentValues serves both inserts. Folders and subjects share the name and
        // createdate column names, so the subject's values overwrite the folder's, and only
        // folderid is new.
        ContentValues cRecord = new ContentValues();

        // Folders
        cRecord.put(VoiceFolder.FIELD_NAME, m_cContext.getString(R.string.default_folder_name));
        cRecord.put(VoiceFolder.FIELD_CREATEDATE, System.currentTimeMillis());
        // The folder id is needed before the subject insert, to link the subject through folderid.
        long lFolderID = addVoiceFolder(cRecord);

        // Subjects
        cRecord.put(VoiceSubject.FIELD_NAME, m_cContext.getString(R.string.default_subject_name));
        cRecord.put(VoiceSubject.FIELD_CREATEDATE, System.currentTimeMillis());
        cRecord.put(VoiceSubject.FIELD_FOLDERID, lFolderID);
        long lSubjectID = addVoiceSubject(cRecord);
        // Stores the new subject as the current one, so the UI has a valid selection.
        setPreference(Preferences.CURRENT_SUBJECTID, lSubjectID);
    }

    /**
     * Opens a temporary in-memory database, asks SQLite for its library version, and closes it
     * again. It does not need an open instance. Returns null if the query gives no row.
     */
    public static String getSQLVersion()
    {
        String sVersion = null;
        SQLiteDatabase cDB = null;

        cDB = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
        if (cDB != null) {
            // Execute query to find out version number
            Cursor cursor = cDB.rawQuery("select sqlite_version() AS sqlite_version", null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    sVersion = cursor.getString(0);
                }

                cursor.close();
            }

            // Close the database
            cDB.close();
            cDB = null;
        }

        return sVersion;
    }

    /**
     * Copies every key and value into a JSON object and returns its text. The result is null if
     * JSON building throws.
     */
    protected String contentValuesToJSON(ContentValues cRecord)
    {
        String sValue = null;

        try {
            JSONObject jsonObject = new JSONObject();
            Iterator<Map.Entry<String, Object>> iterator = cRecord.valueSet().iterator();
            while(iterator.hasNext()){
                Map.Entry<String, Object> mapEntry = iterator.next();
                String key = mapEntry.getKey();
                Object value = mapEntry.getValue();
                jsonObject.put(key, value);
            }
            sValue = jsonObject.toString();
        }
        catch(Exception e) {
            Log.e(TAG, "convertValuesToJSON()", e);
        }

        return sValue;
    }

    /**
     * Returns null when no voice text has this id. Otherwise returns the JSON snapshot of the row.
     */
    protected String voiceTextToString(long lID)
    {
        String sValue = null;
        // getVoiceText selects FIELDS_ALL, so the COL_ positions used in the cursor overload are
        // valid.
        Cursor c = getVoiceText(lID);
        if (c != null) {
            if (c.moveToFirst()) {
                sValue = voiceTextToString(c);
            }
            c.close();
        }

        return sValue;
    }

    /**
     * Reads the cursor's current row by column position into a JSON string with all seven fields.
     * The caller must have moved the cursor to a row.
     */
    protected String voiceTextToString(Cursor c)
    {
        String sValue = null;

        if (c != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(VoiceText.FIELD_ID, c.getLong(VoiceText.COL_ID));
                jsonObject.put(VoiceText.FIELD_SUBJECTID, c.getLong(VoiceText.COL_SUBJECT));
                jsonObject.put(VoiceText.FIELD_FOLDERID, c.getLong(VoiceText.COL_FOLDER));
                jsonObject.put(VoiceText.FIELD_TEXT, c.getString(VoiceText.COL_TEXT));
                jsonObject.put(VoiceText.FIELD_CREATEDATE, c.getLong(VoiceText.COL_CREATEDATE));
                jsonObject.put(VoiceText.FIELD_LASTMODIFIED, c.getLong(VoiceText.COL_LASTMODIFIED));
                jsonObject.put(VoiceText.FIELD_ORDERDATE, c.getLong(VoiceText.COL_ORDERDATE));
                sValue = jsonObject.toString();
            }
            catch(Exception e) {
                Log.e(TAG, "voiceTextToString()", e);
            }
        }

        return sValue;
    }

    /**
     * Parses a JSON snapshot into values for an insert or update. _id is left out, so a record
     * restored through addVoiceText gets a new id. Keys missing from the JSON are omitted, and
     * unparsable input gives an empty ContentValues.
     */
    protected ContentValues voiceTextFromString(String sValue)
    {
        ContentValues cRecord = new ContentValues();

        try {
            JSONObject jsonObject = new JSONObject(sValue);
            if (jsonObject.has(VoiceText.FIELD_SUBJECTID)) {
                cRecord.put(VoiceText.FIELD_SUBJECTID, jsonObject.getLong(VoiceText.FIELD_SUBJECTID));
            }
            if (jsonObject.has(VoiceText.FIELD_FOLDERID)) {
                cRecord.put(VoiceText.FIELD_FOLDERID, jsonObject.getLong(VoiceText.FIELD_FOLDERID));
            }
            if (jsonObject.has(VoiceText.FIELD_TEXT)) {
                cRecord.put(VoiceText.FIELD_TEXT, jsonObject.getString(VoiceText.FIELD_TEXT));
            }
            if (jsonObject.has(VoiceText.FIELD_CREATEDATE)) {
                cRecord.put(VoiceText.FIELD_CREATEDATE, jsonObject.getLong(VoiceText.FIELD_CREATEDATE));
            }
            if (jsonObject.has(VoiceText.FIELD_LASTMODIFIED)) {
                cRecord.put(VoiceText.FIELD_LASTMODIFIED, jsonObject.getLong(VoiceText.FIELD_LASTMODIFIED));
            }
            if (jsonObject.has(VoiceText.FIELD_ORDERDATE)) {
                cRecord.put(VoiceText.FIELD_ORDERDATE, jsonObject.getLong(VoiceText.FIELD_ORDERDATE));
            }
        }
        catch(Exception e) {
            Log.e(TAG, "voiceTextFromString()", e);
        }

        return cRecord;
    }

    /**
     * Caller supplies filter, order and limit, and must close the cursor. Read it with ChangeLog
     * COL_ indices only when sColumnList is FIELDS_ALL.
     */
    public Cursor getChangeLog(String[] sColumnList, String sSelection, String[] sSelectionArgs, String sOrderBy, String sLimit)
    {
        return m_cDB.query(ChangeLog.TABLE_NAME, sColumnList, sSelection, sSelectionArgs, null, null, sOrderBy, sLimit);
    }

    protected long addChangeLog(ContentValues cRecord)
    {
        // Passing 0 selects the insert path and returns the new change log row id.
        return updateChangeLog(cRecord, 0);
    }

    protected long updateChangeLog(ContentValues cRecord, long lID)
    {
        if (lID <= 0) {
            lID = m_cDB.insert(ChangeLog.TABLE_NAME, null, cRecord);
        }
        else {
            m_cDB.update(ChangeLog.TABLE_NAME, cRecord, "_id=?", new String[]{Long.toString(lID)});
        }

        return lID;
    }

    public void deleteChangeLog(long lID)
    {
        m_cDB.delete(ChangeLog.TABLE_NAME, "_id=?", new String[]{Long.toString(lID)});
    }

    public void deleteChangeLogByTransactionID(long lTransactionID)
    {
        m_cDB.delete(ChangeLog.TABLE_NAME, ChangeLog.FIELD_TRANSACTIONID + "=?", new String[]{Long.toString(lTransactionID)});
    }

    /**
     * Only voice text rows get an old-value snapshot. For any other table, or a missing row, the
     * result is null.
     */
    protected String getChangeLogOldValue(String sTable, long lRecordID)
    {
        String sOldValue = null;

        if (sTable != null) {
            // The comparison ignores case, so a table name in any case matches.
            if (sTable.equalsIgnoreCase(VoiceText.TABLE_NAME)) {
                sOldValue = voiceTextToString(lRecordID);
            }
        }

        return sOldValue;
    }

    /**
     * Records an insert with the new values as JSON and no old value. Undoing it only needs the
     * record id.
     */
    protected void addChangeLogAdd(String sTable, long lRecordID, ContentValues cNewValue)
    {
        if (isInChangeLog()) {
            ContentValues cRecord = new ContentValues();
            cRecord.put(ChangeLog.FIELD_TABLE, sTable);
            cRecord.put(ChangeLog.FIELD_RECORDID, lRecordID);
            cRecord.put(ChangeLog.FIELD_ACTION, ChangeLog.ACTION_ADD);
            cRecord.put(ChangeLog.FIELD_TRANSACTIONID, m_lChangeLogTransactionID);
            cRecord.put(ChangeLog.FIELD_CREATEDATE, m_lChangeLogTransactionTime);
            cRecord.put(ChangeLog.FIELD_NEWVALUE, contentValuesToJSON(cNewValue));
            addChangeLog(cRecord);
        }
    }

    /**
     * Records both the new values and the row's current contents. The caller must call this before
     * applying the update, or the old value would already be overwritten.
     */
    protected void addChangeLogUpdate(String sTable, long lRecordID, ContentValues cNewValue)
    {
        if (isInChangeLog()) {
            ContentValues cRecord = new ContentValues();
            cRecord.put(ChangeLog.FIELD_TABLE, sTable);
            cRecord.put(ChangeLog.FIELD_RECORDID, lRecordID);
            cRecord.put(ChangeLog.FIELD_ACTION, ChangeLog.ACTION_UPDATE);
            cRecord.put(ChangeLog.FIELD_TRANSACTIONID, m_lChangeLogTransactionID);
            cRecord.put(ChangeLog.FIELD_CREATEDATE, m_lChangeLogTransactionTime);
            cRecord.put(ChangeLog.FIELD_NEWVALUE, contentValuesToJSON(cNewValue));
            cRecord.put(ChangeLog.FIELD_OLDVALUE, getChangeLogOldValue(sTable, lRecordID));
            addChangeLog(cRecord);
        }
    }

    /**
     * Records the full row as the old value, so undo can insert it again. It must run before the
     * delete.
     */
    protected void addChangeLogDelete(String sTable, long lRecordID)
    {
        if (isInChangeLog()) {
            ContentValues cRecord = new ContentValues();
            cRecord.put(ChangeLog.FIELD_TABLE, sTable);
            cRecord.put(ChangeLog.FIELD_RECORDID, lRecordID);
            cRecord.put(ChangeLog.FIELD_ACTION, ChangeLog.ACTION_DELETE);
            cRecord.put(ChangeLog.FIELD_TRANSACTIONID, m_lChangeLogTransactionID);
            cRecord.put(ChangeLog.FIELD_CREATEDATE, m_lChangeLogTransactionTime);
            cRecord.put(ChangeLog.FIELD_OLDVALUE, getChangeLogOldValue(sTable, lRecordID));
            addChangeLog(cRecord);
        }
    }

    /**
     * Undoes an add by deleting the record. It goes through deleteVoiceText, so the delete is
     * itself logged if a change log transaction is active.
     */
    protected void undoChangeLogAdd(String sTable, long lRecordID)
    {
        if ((sTable != null) && (lRecordID > 0)) {
            if (sTable.equalsIgnoreCase(VoiceText.TABLE_NAME)) {
                deleteVoiceText(lRecordID);
            }
        }
    }

    /**
     * Restores the snapshot onto the same id. A null or unparsable snapshot gives an empty
     * ContentValues.
     */
    protected void undoChangeLogUpdate(String sTable, long lRecordID, String sOldValue)
    {
        if ((sTable != null) && (lRecordID > 0)) {
            if (sTable.equalsIgnoreCase(VoiceText.TABLE_NAME)) {
                updateVoiceText(voiceTextFromString(sOldValue), lRecordID);
            }
        }
    }

    /**
     * Re-inserts the deleted row. It gets a newly assigned id, not its original one.
     */
    protected void undoChangeLogDelete(String sTable, String sOldValue)
    {
        if ((sTable != null)) {
            if (sTable.equalsIgnoreCase(VoiceText.TABLE_NAME)) {
                addVoiceText(voiceTextFromString(sOldValue));
            }
        }
    }

    /**
     * Finds the highest transaction id in the log and undoes that whole transaction. Nothing
     * happens when the log is empty.
     */
    public void undoLastChange()
    {
        long lChangeLogTransactionID = -1;

        // Ordering by transaction id descending with a limit of 1 returns one row of the newest
        // transaction.
        Cursor c = getChangeLog(ChangeLog.FIELDS_ALL, null, null, ChangeLog.FIELD_TRANSACTIONID + " DESC", "1");
        if (c != null) {
            if (c.moveToFirst()) {
                lChangeLogTransactionID = c.getLong(ChangeLog.COL_TRANSACTIONID);
            }
            c.close();
        }
        if (lChangeLogTransactionID > 0) {
            undoChange(lChangeLogTransactionID);
        }
    }

    /**
     * Undoes every entry of one transaction, then deletes those log rows so the transaction cannot
     * be undone twice. Any exception is logged, and if it happens before the delete the entries
     * stay in the log.
     */
    public void undoChange(long lChangeLogTransactionID)
    {
        Cursor cChangeLog = null;

        try {
            // Ordering by row id descending replays changes newest first. Example: if record 7 was
            // added and then updated, the update is reverted first and the add is undone last by
            // deleting the row.
            cChangeLog = getChangeLog(ChangeLog.FIELDS_ALL, ChangeLog.FIELD_TRANSACTIONID + "=?", new String[]{Long.toString(lChangeLogTransactionID)}, ChangeLog.FIELD_ID + " DESC", null);
            if (cChangeLog != null) {
                boolean bResult = cChangeLog.moveToFirst();
                while (bResult) {
                    long lRecordID = cChangeLog.getLong(ChangeLog.COL_RECORDID);
                    int iAction = cChangeLog.getInt(ChangeLog.COL_ACTION);
                    String sTable = cChangeLog.getString(ChangeLog.COL_TABLE);
                    String sOldValue = cChangeLog.getString(ChangeLog.COL_OLDVALUE);
                    // Unknown action codes fall through the switch and are skipped.
                    switch(iAction) {
                        case ChangeLog.ACTION_ADD:
                            // Undo an Add by performing a Delete
                            undoChangeLogAdd(sTable, lRecordID);
                            break;
                        case ChangeLog.ACTION_UPDATE:
                            // Undo an Update by performing another Update
                            undoChangeLogUpdate(sTable, lRecordID, sOldValue);
                            break;
                        case ChangeLog.ACTION_DELETE:
                            // Undo a Delete by performing an Add
                            undoChangeLogDelete(sTable, sOldValue);
                            break;
                    }
                    bResult = cChangeLog.moveToNext();
                }

                // Now delete the changelog for this transaction
                deleteChangeLogByTransactionID(lChangeLogTransactionID);
            }
        }
        catch(Exception e) {
            Log.e(TAG, "undoChange()", e);
        }
        finally {
            if (cChangeLog != null) {
                cChangeLog.close();
                cChangeLog = null;
            }
        }
    }

    /**
     * Each successful begin raises the nesting counter. An exception is logged and leaves the
     * counter unchanged.
     */
    public void beginTransaction()
    {
        try {
            if (m_cDB != null) {
                m_cDB.beginTransaction();
                m_iInTransaction++;
            }
        }
        catch(Exception e) {
            Log.e(TAG, "beginTransaction()", e);
        }
    }

    public void endTransaction()
    {
        try {
            if (m_cDB != null) {
                // Each end marks the transaction successful before ending it, so work is always
                // committed rather than rolled back. Every beginTransaction call needs a matching
                // endTransaction call.
                m_cDB.setTransactionSuccessful();
                m_cDB.endTransaction();
                m_iInTransaction--;
            }
        }
        catch(Exception e) {
            Log.e(TAG, "endTransaction()", e);
        }
    }

    /**
     * True while at least one beginTransaction call has not yet been matched by endTransaction.
     */
    public boolean inTransaction()
    {
        boolean bInTransaction = false;
        if (m_iInTransaction > 0) {
            bInTransaction = true;
        }
        return bInTransaction;
    }

    public Cursor getVoiceDictionaries(String sSelection, String[] sSelectionArgs, String sOrderBy)
    {
        return getVoiceDictionaries(VoiceDictionary.FIELDS_ALL, sSelection, sSelectionArgs, sOrderBy);
    }

    public Cursor getVoiceDictionaries(String[] sColumnList, String sSelection, String[] sSelectionArgs, String sOrderBy)
    {
        return getVoiceDictionaries(sColumnList, sSelection, sSelectionArgs, sOrderBy, null);
    }

    public Cursor getVoiceDictionaries(String[] sColumnList, String sSelection, String[] sSelectionArgs, String sOrderBy, String sLimit)
    {
        // Same query pattern as the other getters. The caller must close the returned cursor.
        return m_cDB.query(VoiceDictionary.TABLE_NAME, sColumnList, sSelection, sSelectionArgs, null, null, sOrderBy, sLimit);
    }

    public Cursor getVoiceDictionary(long lID)
    {
        // Zero or one row, with columns in VoiceDictionary FIELDS_ALL order.
        return getVoiceDictionaries("_id=?", new String[]{Long.toString(lID)}, null);
    }

    public long addVoiceDictionary(ContentValues cRecord)
    {
        return updateVoiceDictionary(cRecord, -1);
    }

    /**
     * Same insert-or-update rule as updateVoiceText. Dictionary changes are not change-logged.
     */
    public long updateVoiceDictionary(ContentValues cRecord, long lID)
    {
        if (lID <= 0) {
            lID = m_cDB.insert(VoiceDictionary.TABLE_NAME, null, cRecord);
        }
        else {
            m_cDB.update(VoiceDictionary.TABLE_NAME, cRecord, "_id=?", new String[]{Long.toString(lID)});
        }

        return lID;
    }

    public void deleteVoiceDictionary(long lID)
    {
        m_cDB.delete(VoiceDictionary.TABLE_NAME, "_id=?", new String[]{Long.toString(lID)});
    }

    public static String getFirstEntryInList(String sList)
    {
        // Uses the default ";" separator.
        return getFirstEntryInList(sList, ";");
    }

    /**
     * Returns the text before the first separator, after leading separators are removed. It
     * returns null for null or empty input. Example: ";a;b;" becomes "a;b;" after stripping, the
     * separator is found at index 1, and the result is "a".
     */
    public static String getFirstEntryInList(String sList, String sSeperator)
    {
        String sFirst = null;
        int iSeperatorLength = sSeperator.length();

        if ((sList != null) && (sList.length() > 0)) {
            // Get rid of any leading seperators
            while (sList.startsWith(sSeperator)) {
                // Strips separators one at a time, so repeated leading separators such as ";;;a"
                // are all removed.
                sList = sList.substring(iSeperatorLength);
            }

            // After stripping, a separator cannot sit at index 0, so the result is either a
            // positive index or -1, which means the rest is one entry.
            int iPos = sList.indexOf(sSeperator);
            if (iPos > 0) {
                // Multiple entries in list, substring up to next seperator
                sFirst = sList.substring(0, iPos);
            }
            else {
                if (iPos < 0) {
                    // Just one entry in list
                    sFirst = sList;
                }
            }
        }

        return sFirst;
    }

    /**
     * Splits on the separator and drops empty pieces. Returns null for null or empty input.
     * Example: ";a;;b" splits into "", "a", "", "b" and gives a, b. String.split treats the
     * separator as a regular expression.
     */
    public static String[] listToArray(String sList, String sSeperator)
    {
        String[] sItemArray = null;
        ArrayList<String> arrayItems = new ArrayList<String>();

        if ((sList != null) && (sList.length() > 0)) {
            String[] sItems = sList.split(sSeperator);
            for (String sItem : sItems) {
                if ((sItem != null) && (sItem.length() > 0)) {
                    arrayItems.add(sItem);
                }
            }
            sItemArray = arrayItems.toArray(new String[arrayItems.size()]);
        }

        return sItemArray;
    }

    /**
     * Joins the non-empty items and wraps the result in separators. Example: a, "", b gives
     * ";a;b;". A null or empty array gives an empty string.
     */
    public static String arrayToList(String[] sList, String sSeperator)
    {
        String sValue = "";

        if ((sList != null) && (sList.length > 0)) {
            for (String sItem : sList) {
                if ((sItem != null) && (sItem.length() > 0)) {
                    if (sValue.length() > 0) {
                        sValue += sSeperator;
                    }
                    sValue += sItem;
                }
            }
            // The wrapping separators let callers find an entry by searching for separator + item
            // + separator.
            sValue = sSeperator + sValue + sSeperator;
        }

        return sValue;
    }

    /**
     * Appends to list1 each item of list2 it does not already contain, keeping list1's order.
     * Example: "a;b" merged with ";b;c;" gives ";a;b;c;". When list1 is null or empty, list2 is
     * returned as it is.
     */
    public static String mergeList(String sList1, String sList2, String sSeperator)
    {
        if ((sList1 == null) || (sList1.length() == 0)) {
            sList1 = sList2;
        }

        // When list1 was replaced by list2 above, this block only adds the wrapping separators,
        // because every item is already present.
        if ((sList1 != null) && (sList1.length() > 0) && (sList2 != null) && (sList2.length() > 0)) {
            // Split up list2
            String[] sList2Items = listToArray(sList2, sSeperator);

            // Make sure list1 begins with seperator
            if (!sList1.startsWith(sSeperator)) {
                sList1 = sSeperator + sList1;
            }

            // Make sure list1 ends with seperator
            if (!sList1.endsWith(sSeperator)) {
                sList1 = sList1 + sSeperator;
            }

            for (String sItem : sList2Items) {
                // Searching with separators on both sides means "b" does not match inside an entry
                // such as "ab".
                if (sList1.indexOf(sSeperator + sItem + sSeperator) < 0) {
                    // Entry is not a part of list1, append to list
                    sList1 = sList1 + sItem + sSeperator;
                }
            }
        }

        return sList1;
    }

    /**
     * Wraps the list in ";" and collapses doubled separators. Example: "a;;b" becomes ";a;;b;" and
     * then ";a;b;". Null, empty or ";" input gives an empty string.
     */
    public static String getNormalizedList(String sList)
    {
        String sValue = sList;

        if ((sValue != null) && (sValue.length() > 0)) {
            // Make sure the list begins and ends with a seperator
            if (!sValue.startsWith(";")) {
                sValue = ";" + sValue;
            }
            if (!sValue.endsWith(";")) {
                sValue += ";";
            }
            // String.replace makes one pass without overlaps, so one doubled separator becomes one
            // separator.
            sValue = sValue.replace(";;", ";");
            if (sValue.equals(";")) {
                sValue = "";
            }
        }
        else {
            sValue = "";
        }

        return sValue;
    }

    /**
     * Adds two dictionary entries with SCOPE_ALWAYS that replace "ee" with "e" and "oo" with "o".
     * It writes through the static DB, so DB must be set first, as openDatabase does before
     * calling it.
     */
    public void createInitialVoiceDictionaries()
    {
        long lNow = System.currentTimeMillis();

        ContentValues cRecord = new ContentValues();
        cRecord.put(VoiceDictionary.FIELD_SOURCETEXT, "ee");
        cRecord.put(VoiceDictionary.FIELD_NEWTEXT, "e");
        cRecord.put(VoiceDictionary.FIELD_SCOPE, VoiceDictionary.SCOPE_ALWAYS);
        cRecord.put(VoiceDictionary.FIELD_LASTMODIFIED, lNow);
        cRecord.put(VoiceDictionary.FIELD_CREATEDATE, lNow);
        DB.addVoiceDictionary(cRecord);

        // A new ContentValues is created for the second entry, though it sets the same keys as the
        // first.
        cRecord = new ContentValues();
        cRecord.put(VoiceDictionary.FIELD_SOURCETEXT, "oo");
        cRecord.put(VoiceDictionary.FIELD_NEWTEXT, "o");
        cRecord.put(VoiceDictionary.FIELD_SCOPE, VoiceDictionary.SCOPE_ALWAYS);
        cRecord.put(VoiceDictionary.FIELD_LASTMODIFIED, lNow);
        cRecord.put(VoiceDictionary.FIELD_CREATEDATE, lNow);
        DB.addVoiceDictionary(cRecord);
    }

}
