package com.galmetia.dejavoice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends BaseActivity {

    // Constants
    public static final String TAG = "MainActivity";
    public static final int DIALOG_RELEASENOTES = 1000;

    public static final int ACTIVITY_RESULT_CHECK_TTS = 102031;
    /**
     * Same value as DIALOG_RELEASENOTES. The two avoid clashing only while one is used as a dialog
     * id and the other as an activity request code.
     */
    public static final int ACTIVITY_SUBJETLISTPICKER = 1000;

    public static final int MENUOPTION_SETTINGS = 1;
    public static final int MENUOPTION_START_VOICE_LISTENING = 2;
    public static final int MENUOPTION_STOP_VOICE_LISTENING = 3;
    public static final int MENUOPTION_STATUS = 4;
    public static final int MENUOPTION_HELP = 5;
    public static final int MENUOPTION_SHARE = 6;
    public static final int MENUOPTION_DICTIONARY = 7;
    public static final int MENUOPTION_UNDO = 8;

    public static final int SPEECHMODE_LISTENING = 1;
    public static final int SPEECHMODE_INSERTING = 2;
    public static final int SPEECHMODE_REPLACING = 3;

    public static final int STATUSUPDATE_PRIORITY_LOW = 0;
    public static final int STATUSUPDATE_PRIORITY_MEDIUM = 1;
    public static final int STATUSUPDATE_PRIORITY_HIGH = 2;

    // Voice command identifiers
    public static final long VOICECOMMAND_EXIT = 1L;
    public static final long VOICECOMMAND_REPLACE = 2L;
    public static final long VOICECOMMAND_EDIT = 3L;
    public static final long VOICECOMMAND_DELETE = 4L;
    public static final long VOICECOMMAND_MERGE_UP = 5L;
    public static final long VOICECOMMAND_MERGE_DOWN = 6L;
    public static final long VOICECOMMAND_CONFIRMATION = 7L;
    public static final long VOICECOMMAND_COMBINE = 8L;
    public static final long VOICECOMMAND_SPLIT = 9L;
    public static final long VOICECOMMAND_COMBINE_RANGE = 10L;
    public static final long VOICECOMMAND_MOVE_BEFORE = 11L;
    public static final long VOICECOMMAND_MOVE_AFTER = 12L;
    public static final long VOICECOMMAND_SELECT = 13L;
    public static final long VOICECOMMAND_UNDO = 14L;
    public static final long VOICECOMMAND_UNDO_X = 15L;
    public static final long VOICECOMMAND_SINGLE_WORD_CORRECTION = 16L;
    public static final long VOICECOMMAND_MULTI_WORD_CORRECTION = 17L;
    public static final long VOICECOMMAND_SEND_TO_EMAIL = 18L;
    public static final long VOICECOMMAND_SEND_TO_SMS = 19L;
    public static final long VOICECOMMAND_SEND_TO_CLIPBOARD = 20L;
    public static final long VOICECOMMAND_READ_CLIPBOARD = 21L;

    /**
     * One queued status message. Priority takes a STATUSUPDATE_PRIORITY_ value, and StartTime
     * stays 0 until it is set elsewhere.
     */
    protected class StatusUpdate {
        public String Message = null;
        public int Priority = STATUSUPDATE_PRIORITY_MEDIUM;
        public long StartTime = 0;

        public StatusUpdate(String sMessage, int iPriority) {
            Message = sMessage;
            Priority = iPriority;
        }
    }


    // Activity Properties
    protected SpeechRecognizer m_cSpeechRecognizer = null;

    /**
     * True from a successful start until stopVoiceListening, and continueVoiceListening only
     * restarts recognition while it is set.
     */
    protected boolean m_bListeningForVoice = false;

    protected boolean m_bWasListeningForVoiceBeforePause = false;
    protected boolean m_bWasListeningBeforeTTS = false;

    // parses a set of results/suggestions
    protected VoiceParser m_cVoiceParser = null;

    // Tracking muted for beeps
    protected AudioManager m_cAudioManager= null;
    protected boolean m_bMuted = false;

    // Keeping active power settings
    protected Runnable m_cKeepActiveTimer = null;
    protected long m_lKeepActiveMilliseconds = 0;
    protected long m_lLastActiveUse = 0;

    // Wake lock
    protected android.os.PowerManager.WakeLock m_cWakeLock = null;

    // Stored settings
    protected int m_iResponseCount = 1;

    protected int m_iBluetoothStatus = 0;
    public static final int BLUETOOTH_STATUS_DISCONNECTED = 0;
    public static final int BLUETOOTH_STATUS_CONNECTING = 1;
    public static final int BLUETOOTH_STATUS_CONNECTED = 2;

    protected int m_iVoiceStatus = 0;
    public static final int VOICE_STATUS_OFF = 0;
    public static final int VOICE_STATUS_LAUNCHING = 1;
    public static final int VOICE_STATUS_PAUSED = 2;
    public static final int VOICE_STATUS_LISTENING = 3;

    protected VoiceParser.VoiceEntry m_cVoiceEntrySelected = null;

    // Voice Text Viewer
    protected VoiceTextView m_cVoiceViewSelected = null;
    protected HashMap<Long, VoiceTextView> m_hashIDToView = new HashMap<Long,VoiceTextView>();
    protected HashMap<Long, VoiceParser.VoiceEntry> m_hashIDToVoiceEntry = new HashMap<Long, VoiceParser.VoiceEntry>();

    /**
     * These voice modes start at 0 and form a separate set from the SPEECHMODE_ values, which
     * start at 1, so the two cannot be used interchangeably.
     */
    public static final int VOICE_MODE_NEW = 0;
    public static final int VOICE_MODE_INSERT = 1;
    public static final int VOICE_MODE_REPLACE = 2;
    protected int m_iVoiceMode = VOICE_MODE_NEW;

    protected TitleBarOption m_cTitleBarStatus = null;
    protected TitleBarOption m_cTitleBarBluetoothStatus = null;
    protected TitleBarOption m_cTitleBarTTS = null;

    protected int m_iSpeechMode = SPEECHMODE_LISTENING;

    // Tracks if we are in the voice text edit mode
    protected boolean m_bInEditMode = false;

    protected TextToSpeech m_cTextToSpeech = null;
    protected boolean m_bTextToSpeechInitialized = false;

    // Tracking speech loudness
    protected float m_fLastRMS = 0;
    protected int m_iSpeechPoints = 0;

    protected boolean m_bShowedReleaseNotes = false;

    protected boolean m_bSpeechConfirmation = false;
    protected boolean m_bSingleWordCorrection = false;
    protected boolean m_bMultiWordCorrection = false;

    protected ArrayList<VoiceParser.VoiceCommand> m_arrayVoiceCommands = new ArrayList<VoiceParser.VoiceCommand>();

    protected class VoiceCommandHelp {
        public String Name = null;
        public String Description = null;

        public VoiceCommandHelp() {
        }

        public VoiceCommandHelp(String sName, String sDescription) {
            Name = sName;
            Description = sDescription;
        }
    }
    protected ArrayList<VoiceCommandHelp> m_arrayVoiceCommandHelp = new ArrayList<VoiceCommandHelp>();

    // Current folder
    protected long m_lCurrentSubjectID = 0;
    protected long m_lCurrentFolderID = 0;

    // Bluetooth broadcast receiver
    protected BroadcastReceiver m_cBluetoothBroadcastReceiver = null;

    protected boolean m_bShowedHelpToast = false;

    // Started deleting
    protected String m_sDeletingText = null;

    protected boolean m_bListeningTone = false;

    protected LinearLayout m_layoutAddExternalRecordLayout = null;

    protected ArrayList<StatusUpdate> m_arrayStatusUpdates = new ArrayList<StatusUpdate>();
    protected Runnable m_cStatusUpdateRunnable = null;
    protected StatusUpdate m_cStatusUpdatedCurrent = null;

    protected DictionaryHelper m_dictionary = new DictionaryHelper();

    // Voice text sizing
    protected int m_iVoiceTextSizePixels = 20;

    // Showing recognition status
    protected boolean m_bShowStatusListening = true;

    // Dragging voice entries
    protected boolean m_bDragging = false;
    protected View m_viewDrag = null;
    protected int m_iDragViewInitialTop = 0;
    protected int m_iDragViewInitialBottom = 0;
    protected float m_fDragStartX = 0;
    protected float m_fDragStartY = 0;
    protected float m_fDragLastX = 0;
    protected float m_fDragLastY = 0;
    protected float m_fDragOriginalX = 0;
    protected float m_fDragOriginalY = 0;
    protected int m_iDragViewStartIndex = -1;
    protected int m_iDragViewShiftedIndex = -1;
    protected int m_iDragOpenTop = 0;
    protected int m_iDragOpenBottom = 0;
    protected int m_iDragNewIndex = -1;
    protected int m_iDragShiftToMergePixels = 0;
    protected int m_iDragShiftAdjustment = 0;
    protected View m_viewDragMergeTarget = null;
    protected VoiceTextView m_viewDragAboveView = null;
    protected VoiceTextView m_viewDragBelowView = null;

    protected View.OnLongClickListener m_cDragLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            return onDragLongClick(view);
        }
    };

    // Pinching voice entries
    protected boolean m_bPinching = false;
    protected float m_fPinchStartX1 = 0;
    protected float m_fPinchStartY1 = 0;
    protected float m_fPinchStartX2 = 0;
    protected float m_fPinchStartY2 = 0;
    protected float m_fPinchLastX1 = 0;
    protected float m_fPinchLastY1 = 0;
    protected float m_fPinchLastX2 = 0;
    protected float m_fPinchLastY2 = 0;
    protected int m_iPinchID1 = 0;
    protected int m_iPinchID2 = 0;
    protected View m_viewPinchFocus = null;
    protected View m_viewPinchFocus2 = null;
    protected View m_viewPinchSplitFocus = null;
    /**
     * Default pinch threshold in pixels, kept only when onCreate skips the screen-based value.
     */
    protected float m_fPinchMinDistance = 10;

    protected int m_iLastSelectedWordIndex = -1;

    protected VoiceTextEditView.VoiceTextEditListener m_cVoiceTextEditListener = new VoiceTextEditView.VoiceTextEditListener() {
        @Override
        public void onTextSelected(VoiceTextEditView view, int iSelectedWordIndexStart, int iSelectedWordIndexEnd) {
            onVoiceTextEditSelected(view, iSelectedWordIndexStart);
        }

        @Override
        public void onTextUpdated(VoiceTextEditView view, String sNewText, int iAction) {
            onVoiceTextEditUpdated(view, sNewText, iAction);
        }

        @Override
        public void onTextDeleting(VoiceTextEditView view, int iSelectedIndexStart, int iSelectedIndexEnd) {
            onVoiceTextEditDeleting(view, iSelectedIndexStart, iSelectedIndexEnd);
        }

        @Override
        public void onLongPress(VoiceTextEditView view) {
            onVoiceTextLongPress(view);
        }
    };

    // Toolbar options act only on the selected view, except text to voice and delete entry
    protected VoiceTextView.OnToolbarOptionListener m_cVoiceTextToolbarOptionListener = new VoiceTextView.OnToolbarOptionListener() {
        @Override
        public void onVoiceTextTextToVoice(VoiceTextView view) {
            onVoiceTextMenuTextToVoice(view);
        }

        @Override
        public void onVoiceTextShare(VoiceTextView view) {
            if (m_cVoiceViewSelected == view) {
                onVoiceTextMenuShare();
            }
        }

        @Override
        public void onVoiceTextEdit(VoiceTextView view) {
            if (m_cVoiceViewSelected == view) {
                onVoiceTextMenuEdit();
            }
        }

        @Override
        public void onVoiceTextDelete(VoiceTextView view) {
            if (m_cVoiceViewSelected == view) {
                onVoiceTextMenuDelete();
            }
        }

        @Override
        public void onVoiceTextAdd(VoiceTextView view) {
            if (m_cVoiceViewSelected == view) {
                onVoiceTextMenuAdd();
            }
        }

        @Override
        public void onVoiceTextEditSelection(VoiceTextView view) {
            if (m_cVoiceViewSelected == view) {
                onVoiceTextMenuEditSelection();
            }
        }

        @Override
        public void onVoiceTextDeleteEntry(VoiceTextView view) {
            onVoiceTextMenuDeleteEntry(view);
        }

        @Override
        public void onVoiceTextPeriod(VoiceTextView view) {
            if (m_cVoiceViewSelected == view) {
                onVoiceTextMenuPeriod(view);
            }
        }

        @Override
        public void onVoiceTextJoinPrevious(VoiceTextView view) {
            if (m_cVoiceViewSelected == view) {
                onVoiceTextMenuJoinPrevious(view);
            }
        }

        @Override
        public void onVoiceTextJoinNext(VoiceTextView view) {
            if (m_cVoiceViewSelected == view) {
                onVoiceTextMenuJoinNext(view);
            }
        }

        @Override
        public void onVoiceTextCapitalize(VoiceTextView view) {
            if (m_cVoiceViewSelected == view) {
                onVoiceTextMenuCapitalize(view);
            }
        }
    };

    // Selects the clicked voice box and shows the matching command example
    protected View.OnClickListener m_cOnClickVoiceViewBox = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            VoiceParser.VoiceEntry entry = (VoiceParser.VoiceEntry) view.getTag();
            // indexOf is zero-based but the box number the user sees is one-based, so the first
            // entry is announced as box "1".
            int iBox = m_cVoiceParser.indexOf(entry) + 1;
            onSelectVoiceViewBox(entry, (VoiceTextView) view);
            if (!isInTextEditMode()) {
                updateStatus(Utility.getString(getString(R.string.command_example_select), Integer.toString(iBox)), STATUSUPDATE_PRIORITY_MEDIUM);
            } else {
                updateStatus(Utility.getString(getString(R.string.command_example_edit), Integer.toString(iBox)), STATUSUPDATE_PRIORITY_MEDIUM);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any exception during setup is logged and swallowed. The activity stays open with
        // whatever had been initialized up to that point.
        try {
            setContentView(R.layout.activity_main);

            showProgress(false);

            Log.d(TAG, "onCreate()");

            // Open / create the database
            Database cDatabase = new Database(getContext());
            // The database stays open for the activity's lifetime; onDestroy closes it through
            // Database.DB.
            cDatabase.openDatabase();

            // Initialize the voice parser
            m_cVoiceParser = new VoiceParser(getContext());

            // Initialize audio manager
            m_cAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            // When a background view is selected, deselect the current selected view
            findViewById(R.id.linearLayoutDisplay).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deselectVoiceViewBox();
                }
            });
            findViewById(R.id.linearLayoutInProgressSpeech).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickInProgressSpeech();
                }
            });
            findViewById(R.id.relativeLayoutFolder).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    onLongClickFolder();
                    return true;
                }
            });
            findViewById(R.id.relativeLayoutSubject).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    onLongClickSubject();
                    return true;
                }
            });
            findViewById(R.id.relativeLayoutFolder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onShowSubjects();
                }
            });
            findViewById(R.id.relativeLayoutSubject).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onShowSubjects();
                }
            });

            updateAllFonts((RelativeLayout) findViewById(R.id.relativeLayoutMain));

            initializeVoiceListening();

            initializeAppCommands();

            // Initialize text to speech
            initializeTTS();

            // Load the activity settings
            loadSettings();

            // Without a recognition service the rest of setup is skipped for this launch. That
            // leaves out Bluetooth monitoring, title bar setup, status text and handling of an
            // incoming send or edit intent.
            if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
                Toast.makeText(getContext(), getString(R.string.no_speech_recognition_service), Toast.LENGTH_LONG).show();
            } else {
                if (Database.DB.getPreferenceLong("listeningEnabled") == 1) {
                    startVoiceListening();
                }

                // Start monitoring bluetooth
                updateBluetoothStatus(BLUETOOTH_STATUS_DISCONNECTED);
                startBluetooth();

                // Init the title bar formatting
                initializeTitleBar(true);

                // Apply the current voice and Bluetooth statuses again now that the title bar has
                // been initialized; the earlier calls in this method ran before it.
                updateVoiceStatus(m_iVoiceStatus);
                updateBluetoothStatus(m_iBluetoothStatus);

                updateVoiceTextDisplayPartial(null);

                // Showing release notes
                if (Database.DB.isAppVersionUpgraded() && !m_bShowedReleaseNotes) {
                    showReleaseNotes();
                }

                DisplayMetrics dm = App.getDisplayMetrics(getContext());
                // Integer division happens before the result becomes a float, so the threshold is
                // a whole pixel count: a 1920 px tall screen gives 96, and 1930 px also gives 96.
                // This replaces the default of 10 only when speech recognition is available.
                m_fPinchMinDistance = (dm.heightPixels / 20);

                // Ten density-independent pixels, truncated to an int: density 2.0 gives 20 px,
                // 1.5 gives 15, and 0.75 gives 7. When recognition is unavailable this line is
                // skipped and the merge shift stays 0.
                m_iDragShiftToMergePixels = (int)(10 * dm.density);

                // Showing status
                if (Database.DB.getPreferenceLong("listeningEnabled") == 1) {
                    updateStatus(getString(R.string.listening), STATUSUPDATE_PRIORITY_LOW);
                } else {
                    updateStatus(getString(R.string.voice_status_off), STATUSUPDATE_PRIORITY_LOW);
                }

                // Hardware volume keys adjust the music stream while this activity is in front.
                setVolumeControlStream(AudioManager.STREAM_MUSIC);

                // Checking if launched with intent
                Intent intentStart = getIntent();
                if (intentStart != null
                        && (Intent.ACTION_SEND.equals(intentStart.getAction()) || Intent.ACTION_EDIT.equals(intentStart.getAction()) || Intent.ACTION_VIEW.equals(intentStart.getAction()) || Intent.ACTION_INSERT.equals(intentStart.getAction()))
                        && intentStart.hasExtra(Intent.EXTRA_TEXT)) {
                    // getStringExtra returns null when EXTRA_TEXT holds something other than a
                    // String, and that null is passed on unchanged.
                    String sExtra = intentStart.getStringExtra(Intent.EXTRA_TEXT);
                    onIntentAddEntry(sExtra);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onCreate()", e);
        }
    }

    protected void delayPost() {
        m_cHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> arrayResults = new ArrayList<String>();
                arrayResults.add("testing");
                onVoiceResults(arrayResults, null, true);
                delayPost();
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Nulled after destroy so that startVoiceListening builds a fresh recognizer instead of
        // reusing a destroyed one.
        if (m_cSpeechRecognizer != null) {
            m_cSpeechRecognizer.destroy();
            m_cSpeechRecognizer = null;
        }

        if (m_cTextToSpeech != null) {
            m_cTextToSpeech.shutdown();
            m_cTextToSpeech = null;
        }

        if (Database.DB != null) {
            Database.DB.closeDatabase();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu options are shown in a dialog instead
        showDialog(5761800);

        // Returning false keeps the system options menu from being displayed.
        return false;
    }

    protected void startVoiceListening() {
        boolean bAlreadyListening = m_bListeningForVoice;

        // The recognizer is null after stopVoiceListening or onDestroy, or when earlier creation
        // produced none, so it is recreated before use.
        if (m_cSpeechRecognizer == null) {
            initializeVoiceListening();
        }

        // If any of these checks fails, nothing is started and m_bListeningForVoice keeps its
        // previous value. The caller gets no error.
        if (m_cSpeechRecognizer != null && SpeechRecognizer.isRecognitionAvailable(getContext()) && Database.DB != null) {
            Log.d(TAG, "startVoiceListening()");

            updateVoiceStatus(VOICE_STATUS_LAUNCHING);

            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getClass().getPackage().getName());
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            // Number of alternative transcriptions requested; m_iResponseCount starts at 1.
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, m_iResponseCount);
            if (Database.DB != null) {
                // Each timeout is sent only when its preference is above zero. Zero or a negative
                // value leaves the recognizer's own default in place.
                if (Database.DB.getPreferenceLong("settingTimeoutMinimum") > 0) {
                    intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, Database.DB.getPreferenceLong("settingTimeoutMinimum"));
                }
                if (Database.DB.getPreferenceLong("settingTimeoutPossibleSilence") > 0) {
                    intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, Database.DB.getPreferenceLong("settingTimeoutPossibleSilence"));
                }
                if (Database.DB.getPreferenceLong("settingTimeoutSilence") > 0) {
                    intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, Database.DB.getPreferenceLong("settingTimeoutSilence"));
                }
            }
            m_cSpeechRecognizer.startListening(intent);


            m_bListeningForVoice = true;

            // With the listening tone off, beeps are muted through muteForVoiceBeep. With it on,
            // nothing is muted here, and continueVoiceListening plays a beep before each restart
            // instead.
            if (!m_bListeningTone) {
                muteForVoiceBeep(true);
            }

            // Loudness tracking starts over for every listening session, including each restart
            // from continueVoiceListening.
            m_iSpeechPoints = 0;

            updateSpeechMode(SPEECHMODE_LISTENING);

            // Updating status
            if (m_bShowStatusListening) {
                updateStatus(getString(R.string.setting_listen_mode), STATUSUPDATE_PRIORITY_LOW);
            }
        }
    }

    protected void continueVoiceListening() {
        // Restarts only while a session is still flagged as active, so a stop that happens between
        // results is not undone.
        if (m_bListeningForVoice) {
            Log.d(TAG, "continueVoiceListening()");

            if (m_bListeningTone) {
                playBeep();
            }

            startVoiceListening();
        }
    }

    protected void stopVoiceListening() {
        Log.d(TAG, "stopVoiceListening()");

        if (m_cSpeechRecognizer != null) {
            // Stopping alone is not enough here. The recognizer is also destroyed and dropped, so
            // the next startVoiceListening has to build a new one through
            // initializeVoiceListening.
            m_cSpeechRecognizer.stopListening();

            m_cSpeechRecognizer.destroy();
            m_cSpeechRecognizer = null;
        }

        showProgress(false);

        // Cleared so that continueVoiceListening no longer restarts recognition after this point.
        m_bListeningForVoice = false;

        updateVoiceStatus(VOICE_STATUS_OFF);
    }

}
