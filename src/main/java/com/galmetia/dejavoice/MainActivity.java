/*
 * Runs continuous speech recognition and turns each recognized phrase into a numbered text box.
 * The boxes are stored per subject in the app database and can be edited by spoken commands, taps,
 * drags and pinches. Recognizer callbacks pass text to onVoiceResults, where VoiceParser either
 * builds an entry or fires a registered command that is routed through processAppVoiceCommand.
 * Entries then get corrections and the dictionary, are written inside a change-log group and are
 * shown through updateVoiceTextDisplay. The parser's entry order defines box numbers (index + 1),
 * and m_hashIDToView links row IDs to box views. Each result or error restarts listening, and
 * status messages go through a priority queue drained on m_cHandler.
 */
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
import android.graphics.Typeface;
import android.speech.RecognitionListener;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ImageView;
import android.content.ContentValues;
import java.util.TreeSet;
import java.util.UUID;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.graphics.drawable.Drawable;
import com.galmetia.dejavoice.VoiceParser.VoiceEntry;
import android.media.ToneGenerator;
import android.view.ViewParent;
import android.widget.Button;
import android.text.InputType;

/**
 * Inherited members such as m_cHandler, getContext, getDialogContext, updateFont, showEditPrompt,
 * showVoiceConfirmationPrompt and isVoiceDialogVisible come from BaseActivity or its parents, not
 * from this class.
 */
public class MainActivity extends BaseActivity {

    // Constants
    public static final String TAG = "MainActivity";
    /**
     * Dialog id passed to showDialog and matched in onCreateDialog. It has the same value, 1000,
     * as ACTIVITY_SUBJECTLISTPICKER, but that constant is a request code for onActivityResult, a
     * separate number space.
     */
    public static final int DIALOG_RELEASENOTES = 1000;

    public static final int ACTIVITY_RESULT_CHECK_TTS = 102031;
    /**
     * Request code for the subject picker opened from the add-entry dialog. onActivityResult
     * matches it and forwards the picked subject ID.
     */
    public static final int ACTIVITY_SUBJECTLISTPICKER = 1000;

    /**
     * Option IDs carried by GenericOption items and switched on in onTitleBarMenuItem. Each ID
     * maps to one handler there.
     */
    public static final int MENUOPTION_SETTINGS = 1;
    public static final int MENUOPTION_START_VOICE_LISTENING = 2;
    public static final int MENUOPTION_STOP_VOICE_LISTENING = 3;
    public static final int MENUOPTION_STATUS = 4;
    public static final int MENUOPTION_HELP = 5;
    public static final int MENUOPTION_SHARE = 6;
    public static final int MENUOPTION_DICTIONARY = 7;
    public static final int MENUOPTION_UNDO = 8;

    /**
     * The speech mode picks the prompt shown in the in-progress area by updateSpeechMode. The mode
     * in force when a result arrives is also passed to the box view as its display action.
     */
    public static final int SPEECHMODE_LISTENING = 1;
    public static final int SPEECHMODE_INSERTING = 2;
    public static final int SPEECHMODE_REPLACING = 3;

    /**
     * Priorities for updateStatus. A new update drops queued updates of lower priority, a priority
     * above zero is always queued, and such updates are read aloud when speech confirmation is on.
     */
    public static final int STATUSUPDATE_PRIORITY_LOW = 0;
    public static final int STATUSUPDATE_PRIORITY_MEDIUM = 1;
    public static final int STATUSUPDATE_PRIORITY_HIGH = 2;

    // Voice command identifiers
    public static final long VOICECOMMAND_EXIT = 1L;
    /**
     * Each command ID is registered with VoiceParser in initializeAppCommands and dispatched by
     * processAppVoiceCommand. Several spoken phrases can share one ID, so the ID, not the phrase,
     * decides the handler.
     */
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
     * One queued status message. Its Priority decides whether a later updateStatus call can drop
     * it from the queue before it is shown.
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
     * Set to true once startListening has been issued and cleared by stopVoiceListening.
     * continueVoiceListening restarts the recognizer only while this is true, so a stop ends the
     * restart loop.
     */
    protected boolean m_bListeningForVoice = false;

    /**
     * Saved in onPause because stopVoiceListening clears m_bListeningForVoice, and onResume needs
     * to know whether to restart. The TTS flag is set by ttsText and cleared by onTTSComplete.
     */
    protected boolean m_bWasListeningForVoiceBeforePause = false;
    protected boolean m_bWasListeningBeforeTTS = false;

    // parses a set of results/suggestions
    protected VoiceParser m_cVoiceParser = null;

    // Tracking muted for beeps
    protected AudioManager m_cAudioManager= null;
    /**
     * The last value passed to muteForVoiceBeep. ttsText unmutes first when this is true, so
     * readback is heard on the muted streams.
     */
    protected boolean m_bMuted = false;

    // Keeping active power settings
    protected Runnable m_cKeepActiveTimer = null;
    /**
     * The keep-active period comes from settingKeepActive, and zero disables both the timer and
     * the wake lock. The timer expires at m_lLastActiveUse plus this period, and
     * updateKeepActiveTimer refreshes that timestamp after each result or command.
     */
    protected long m_lKeepActiveMilliseconds = 0;
    protected long m_lLastActiveUse = 0;

    // Wake lock
    protected android.os.PowerManager.WakeLock m_cWakeLock = null;

    // Stored settings
    protected int m_iResponseCount = 1;

    /**
     * Shown as the title-bar Bluetooth icon. It changes only through updateBluetoothStatus, which
     * stores it only once the title-bar option exists.
     */
    protected int m_iBluetoothStatus = 0;
    public static final int BLUETOOTH_STATUS_DISCONNECTED = 0;
    public static final int BLUETOOTH_STATUS_CONNECTING = 1;
    public static final int BLUETOOTH_STATUS_CONNECTED = 2;

    /**
     * The last status passed to updateVoiceStatus. The title icon can show paused while this holds
     * another value, because the parser's paused flag wins there, but onStatus reports this field
     * as it is.
     */
    protected int m_iVoiceStatus = 0;
    public static final int VOICE_STATUS_OFF = 0;
    public static final int VOICE_STATUS_LAUNCHING = 1;
    public static final int VOICE_STATUS_PAUSED = 2;
    public static final int VOICE_STATUS_LISTENING = 3;

    /**
     * The selected entry, paired with m_cVoiceViewSelected. onSelectVoiceViewBox sets both and
     * onDeselectVoiceViewBox clears both, and most toolbar, edit and command handlers act on this
     * pair.
     */
    protected VoiceParser.VoiceEntry m_cVoiceEntrySelected = null;

    // Voice Text Viewer
    protected VoiceTextView m_cVoiceViewSelected = null;
    /**
     * Maps a row ID to its box view. Code that adds boxes calls updateVoiceEntryDB before
     * updateVoiceTextDisplay, so a new entry already has its row ID when it is used as the key.
     * The map is cleared and rebuilt by the full updateVoiceTextDisplay() and by loadVoiceTexts.
     */
    protected HashMap<Long, VoiceTextView> m_hashIDToView = new HashMap<Long,VoiceTextView>();
    /**
     * Maps a row ID to its entry object. It is filled by loadVoiceTexts and by updateVoiceEntryDB
     * when a row ID is assigned, and deleteVoiceEntryDB drops the key.
     */
    protected HashMap<Long, VoiceParser.VoiceEntry> m_hashIDToVoiceEntry = new HashMap<Long, VoiceParser.VoiceEntry>();

    /**
     * NEW appends dictated text as a box of its own. INSERT puts it at the start of the selected
     * word in the selected box, and REPLACE overwrites the selected span. Selecting a box switches
     * to REPLACE, and leaving edit mode switches back to NEW.
     */
    public static final int VOICE_MODE_NEW = 0;
    public static final int VOICE_MODE_INSERT = 1;
    public static final int VOICE_MODE_REPLACE = 2;
    protected int m_iVoiceMode = VOICE_MODE_NEW;

    /**
     * Created in getTitleBarOptions and null before that, so the icon updaters skip their work
     * until the title bar has been built.
     */
    protected TitleBarOption m_cTitleBarStatus = null;
    protected TitleBarOption m_cTitleBarBluetoothStatus = null;
    protected TitleBarOption m_cTitleBarTTS = null;

    /**
     * The speech mode last set through updateSpeechMode. onVoiceResults copies it before editing
     * so the display action matches the prompt the user saw.
     */
    protected int m_iSpeechMode = SPEECHMODE_LISTENING;

    // Tracks if we are in the voice text edit mode
    protected boolean m_bInEditMode = false;

    /**
     * The engine is created by initializeTTS. The flag turns true in onInit whatever the status,
     * and until then ttsText only logs and drops the text.
     */
    protected TextToSpeech m_cTextToSpeech = null;
    protected boolean m_bTextToSpeechInitialized = false;

    // Tracking speech loudness
    protected float m_fLastRMS = 0;
    /**
     * Counts rises in loudness during an utterance, from onRmsChanged. speechPointsToString turns
     * the count into a dot trail after the in-progress text, and a final result or an error resets
     * it to zero.
     */
    protected int m_iSpeechPoints = 0;

    /**
     * Kept across recreation through the instance state, so the release notes are shown at most
     * once per activity instance after an upgrade.
     */
    protected boolean m_bShowedReleaseNotes = false;

    /**
     * Loaded from preferences in loadSettings. Voice commands and the title-bar toggle change
     * these and the stored preference together.
     */
    protected boolean m_bSpeechConfirmation = false;
    protected boolean m_bSingleWordCorrection = false;
    protected boolean m_bMultiWordCorrection = false;

    /**
     * The command phrases handed to VoiceParser.registerAppCommands. The list is cleared and
     * refilled each time initializeAppCommands runs.
     */
    protected ArrayList<VoiceParser.VoiceCommand> m_arrayVoiceCommands = new ArrayList<VoiceParser.VoiceCommand>();

    /**
     * One help item, listed by onHelp as the quoted name followed by its description.
     */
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
    /**
     * Filled by addVoiceCommand only when both name and description are non-empty. Alias phrases
     * registered with nulls therefore add no help of their own.
     */
    protected ArrayList<VoiceCommandHelp> m_arrayVoiceCommandHelp = new ArrayList<VoiceCommandHelp>();

    // Current folder
    protected long m_lCurrentSubjectID = 0;
    /**
     * Derived from the subject's row by getFolderID and stays -1 when that row is missing. New
     * rows written by updateVoiceEntryDB take this as their folderid.
     */
    protected long m_lCurrentFolderID = 0;

    // Bluetooth broadcast receiver
    protected BroadcastReceiver m_cBluetoothBroadcastReceiver = null;

    /**
     * Saved in the instance state. onHelp sets it once a help toast has been shown.
     */
    protected boolean m_bShowedHelpToast = false;

    // Started deleting
    protected String m_sDeletingText = null;

    /**
     * When on, continueVoiceListening plays a beep before each restart and the streams are never
     * muted around the recognizer start.
     */
    protected boolean m_bListeningTone = false;

    /**
     * Non-null only while the add-entry dialog is open. isDialogOpen relies on this, and
     * onSubjectListPicked updates the dialog buttons through it.
     */
    protected LinearLayout m_layoutAddExternalRecordLayout = null;

    /**
     * Pending status messages, oldest first. Every access, from updateStatus and from the runnable
     * on m_cHandler, is synchronized on this list.
     */
    protected ArrayList<StatusUpdate> m_arrayStatusUpdates = new ArrayList<StatusUpdate>();
    /**
     * Created on the first updateStatus call and reused. It shows the queue head and reschedules
     * itself one second later while something was shown.
     */
    protected Runnable m_cStatusUpdateRunnable = null;
    /**
     * The update currently on screen, or null when the queue ran empty. While a higher-priority
     * update is showing, new updates wait in the queue.
     */
    protected StatusUpdate m_cStatusUpdatedCurrent = null;

    /**
     * Loaded per folder and subject in loadSettings and also handed to the parser. onVoiceResults
     * applies it to each finished entry.
     */
    protected DictionaryHelper m_dictionary = new DictionaryHelper();

    // Voice text sizing
    protected int m_iVoiceTextSizePixels = 20;

    // Showing recognition status
    protected boolean m_bShowStatusListening = true;

    // Dragging voice entries
    protected boolean m_bDragging = false;
    /**
     * The box view being dragged. It is set by onDragLongClick and put back in place by
     * onDragEntryCancel.
     */
    protected View m_viewDrag = null;
    /**
     * The dragged view's top and bottom when the drag began. onDragEntryMove uses them to adjust
     * the proposed index once the touch passes back over the starting position.
     */
    protected int m_iDragViewInitialTop = 0;
    protected int m_iDragViewInitialBottom = 0;
    protected float m_fDragStartX = 0;
    protected float m_fDragStartY = 0;
    protected float m_fDragLastX = 0;
    protected float m_fDragLastY = 0;
    protected float m_fDragOriginalX = 0;
    protected float m_fDragOriginalY = 0;
    /**
     * Child index of the dragged view at drag start, or -1 when no drag has started. It is the
     * number shown in move and combine status texts (index + 1).
     */
    protected int m_iDragViewStartIndex = -1;
    protected int m_iDragViewShiftedIndex = -1;
    /**
     * The open gap left by the dragged view, from the bottom of the view above to the top of the
     * view below. After views shift, the gap is re-anchored to the new neighbours with the same
     * height.
     */
    protected int m_iDragOpenTop = 0;
    protected int m_iDragOpenBottom = 0;
    /**
     * The index the dragged box will move to on drop. It starts at the start index and changes
     * only when views shift.
     */
    protected int m_iDragNewIndex = -1;
    /**
     * Set to 10 dp in pixels in onCreate, for example 20 px at density 2.0. onDragEntryMoveOld
     * probes this far above and below the touch to find a merge target.
     */
    protected int m_iDragShiftToMergePixels = 0;
    protected int m_iDragShiftAdjustment = 0;
    /**
     * The box highlighted as a combine target during a drag. When it is non-null on drop, the
     * boxes are merged instead of moved.
     */
    protected View m_viewDragMergeTarget = null;
    /**
     * The nearest boxes above and below the open gap, found by findViewAbovePoint and
     * findViewBelowPoint. onDragEntryMove measures the touch against their edges.
     */
    protected VoiceTextView m_viewDragAboveView = null;
    protected VoiceTextView m_viewDragBelowView = null;

    /**
     * A long press on any box starts a drag, unless a pinch is already in progress.
     */
    protected View.OnLongClickListener m_cDragLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            return onDragLongClick(view);
        }
    };

    // Pinching voice entries
    protected boolean m_bPinching = false;
    /**
     * Finger positions at pinch start and after the last move, for the upper finger (1) and the
     * lower finger (2). onPinchComplete compares the two vertical gaps to choose between merge,
     * split or nothing.
     */
    protected float m_fPinchStartX1 = 0;
    protected float m_fPinchStartY1 = 0;
    protected float m_fPinchStartX2 = 0;
    protected float m_fPinchStartY2 = 0;
    protected float m_fPinchLastX1 = 0;
    protected float m_fPinchLastY1 = 0;
    protected float m_fPinchLastX2 = 0;
    protected float m_fPinchLastY2 = 0;
    /**
     * Pointer IDs stay fixed for a finger while its pointer index can change between events, so
     * dispatchTouchEvent finds each finger by ID on every move.
     */
    protected int m_iPinchID1 = 0;
    protected int m_iPinchID2 = 0;
    /**
     * The boxes under the two fingers at pinch start. A merge combines every box from the first
     * through the second into the first.
     */
    protected View m_viewPinchFocus = null;
    protected View m_viewPinchFocus2 = null;
    /**
     * The box a spread will split: the box at the midpoint between the fingers, or the selected
     * box when it lies wholly between them.
     */
    protected View m_viewPinchSplitFocus = null;
    /**
     * The smallest change in vertical finger gap that counts as a pinch or a spread. onCreate sets
     * it to one twentieth of the screen height, for example 1280 / 20 = 64 px.
     */
    protected float m_fPinchMinDistance = 10;

    /**
     * The word index of the last tap in the selected box, or -1. A second tap on the same index
     * toggles between replace and insert mode.
     */
    protected int m_iLastSelectedWordIndex = -1;

    /**
     * Forwards edit-view events to this activity. Only the start word index of a selection is
     * passed on.
     */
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
            // Most toolbar actions are ignored unless they come from the selected box's own view,
            // so a toolbar still showing on another box cannot edit the wrong entry.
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
            // The box number is worked out before selection. For the entry at parser index 2 the
            // status shows "3"; an entry missing from the parser gives 0.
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

        try {
            // Everything after super.onCreate runs inside one try, so a failure is logged and the
            // activity stays on screen with whatever was set up before it.
            setContentView(R.layout.activity_main);

            showProgress(false);

            Log.d(TAG, "onCreate()");

            // Open / create the database
            Database cDatabase = new Database(getContext());
            // The database is opened before anything below reads Database.DB, including
            // loadSettings and the listening preference.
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
            // Tapping the in-progress area toggles listening when no box is selected, and
            // deselects the box otherwise.
            findViewById(R.id.linearLayoutInProgressSpeech).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickInProgressSpeech();
                }
            });
            // A long press on the folder shares the whole folder, and a long press on the subject
            // shares the current subject; a plain tap on either opens the subject list.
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

            // Fonts are applied to the whole main layout before any boxes are added. Views created
            // later get their font through updateFont.
            updateAllFonts((RelativeLayout) findViewById(R.id.relativeLayoutMain));

            // The recognizer and its listener are created here. startVoiceListening creates them
            // again on its own if stopVoiceListening has destroyed them.
            initializeVoiceListening();

            // Must run after m_cVoiceParser exists, because initializeAppCommands does nothing
            // while the parser is null.
            initializeAppCommands();

            // Initialize text to speech
            initializeTTS();

            // Load the activity settings
            loadSettings();

            // Without a recognition service, this method only shows a toast. Listening, Bluetooth,
            // title-bar setup, the in-progress prompt, release notes and shared-text handling are
            // all skipped.
            if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
                Toast.makeText(getContext(), getString(R.string.no_speech_recognition_service), Toast.LENGTH_LONG).show();
            } else {
                // The listeningEnabled preference is written by onToggleListening, so listening
                // resumes at launch as the user last left it.
                if (Database.DB.getPreferenceLong("listeningEnabled") == 1) {
                    startVoiceListening();
                }

                // Start monitoring bluetooth
                updateBluetoothStatus(BLUETOOTH_STATUS_DISCONNECTED);
                // Bluetooth SCO is requested at startup whether or not listening is enabled.
                startBluetooth();

                // Init the title bar formatting
                initializeTitleBar(true);

                // The statuses are applied again after initializeTitleBar so the title-bar icons
                // match the current state; the earlier Bluetooth call may have found no option to
                // update.
                updateVoiceStatus(m_iVoiceStatus);
                updateBluetoothStatus(m_iBluetoothStatus);

                // No in-progress text view exists yet, so this builds one and, with no speech
                // points, shows the speak-now prompt.
                updateVoiceTextDisplayPartial(null);

                // Showing release notes
                if (Database.DB.isAppVersionUpgraded() && !m_bShowedReleaseNotes) {
                    // Showing the notes goes through showDialog, so onCreateDialog builds the
                    // ReleaseNotesDialog.
                    showReleaseNotes();
                }

                DisplayMetrics dm = App.getDisplayMetrics(getContext());
                // Integer division by 20: a 1920 px tall screen gives a 96 px pinch threshold.
                m_fPinchMinDistance = (dm.heightPixels / 20);

                // Converts 10 dp to pixels, for example 30 px at density 3.0.
                m_iDragShiftToMergePixels = (int)(10 * dm.density);

                // Showing status
                if (Database.DB.getPreferenceLong("listeningEnabled") == 1) {
                    updateStatus(getString(R.string.listening), STATUSUPDATE_PRIORITY_LOW);
                } else {
                    updateStatus(getString(R.string.voice_status_off), STATUSUPDATE_PRIORITY_LOW);
                }

                // The volume keys control the music stream, the stream that readback and
                // muteForVoiceBeep work on.
                setVolumeControlStream(AudioManager.STREAM_MUSIC);

                // Checking if launched with intent
                Intent intentStart = getIntent();
                // Text shared or sent here with SEND, EDIT, VIEW or INSERT and EXTRA_TEXT opens
                // the add-entry dialog instead of being dictated.
                if (intentStart != null
                        && (Intent.ACTION_SEND.equals(intentStart.getAction()) || Intent.ACTION_EDIT.equals(intentStart.getAction()) || Intent.ACTION_VIEW.equals(intentStart.getAction()) || Intent.ACTION_INSERT.equals(intentStart.getAction()))
                        && intentStart.hasExtra(Intent.EXTRA_TEXT)) {
                    String sExtra = intentStart.getStringExtra(Intent.EXTRA_TEXT);
                    onIntentAddEntry(sExtra);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onCreate()", e);
        }
    }

    /**
     * Every second, feeds a fixed one-word result through onVoiceResults as a complete result,
     * then posts itself again. Once started, it repeats until its callbacks are removed from
     * m_cHandler.
     */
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

    /**
     * Releases the recognizer and the speech engine and closes the shared database. This runs
     * after super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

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

    /**
     * Returning false keeps the system options menu from showing; the menu key opens the title-bar
     * options dialog instead.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu options are shown in a dialog instead
        showDialog(DIALOG_SHOW_TITLEBAR_OPTIONS);

        return false;
    }

    /**
     * Starts one recognition session. Continuous listening comes from continueVoiceListening
     * calling this again after every result and error. A recognizer destroyed by
     * stopVoiceListening is created again first.
     */
    protected void startVoiceListening() {
        boolean bAlreadyListening = m_bListeningForVoice;

        if (m_cSpeechRecognizer == null) {
            initializeVoiceListening();
        }

        // The session starts only with a recognizer, an available service and an open database.
        // Otherwise nothing changes, including m_bListeningForVoice.
        if (m_cSpeechRecognizer != null && SpeechRecognizer.isRecognitionAvailable(getContext()) && Database.DB != null) {
            Log.d(TAG, "startVoiceListening()");

            updateVoiceStatus(VOICE_STATUS_LAUNCHING);

            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getClass().getPackage().getName());
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            // With more than one result allowed, onVoiceResults stores each extra alternative from
            // a complete result as a further box.
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, m_iResponseCount);
            if (Database.DB != null) {
                // Each timeout is passed only when its preference is above zero, so zero leaves
                // the recognizer's own default in place.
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
            // startListening returns at once; progress is reported through the RecognitionListener
            // set in initializeVoiceListening.
            m_cSpeechRecognizer.startListening(intent);


            m_bListeningForVoice = true;

            // The streams are muted so the recognizer's start sound is silent. onBeginningOfSpeech
            // unmutes them again. With the listening tone on, nothing is muted and the beep marks
            // the restart instead.
            if (!m_bListeningTone) {
                muteForVoiceBeep(true);
            }

            m_iSpeechPoints = 0;

            // Resets the in-progress prompt to speak-now, even if a selection had switched it to
            // insert or replace.
            updateSpeechMode(SPEECHMODE_LISTENING);

            // Updating status
            if (m_bShowStatusListening) {
                updateStatus(getString(R.string.setting_listen_mode), STATUSUPDATE_PRIORITY_LOW);
            }
        }
    }

    /**
     * Does nothing once listening has been stopped, so a late result or error cannot restart a
     * recognizer the user turned off.
     */
    protected void continueVoiceListening() {
        if (m_bListeningForVoice) {
            Log.d(TAG, "continueVoiceListening()");

            if (m_bListeningTone) {
                playBeep();
            }

            startVoiceListening();
        }
    }

    /**
     * The recognizer is destroyed rather than only stopped, and m_bListeningForVoice is cleared,
     * so the next start builds a new recognizer and pending restarts are dropped.
     */
    protected void stopVoiceListening() {
        Log.d(TAG, "stopVoiceListening()");

        if (m_cSpeechRecognizer != null) {
            m_cSpeechRecognizer.stopListening();

            m_cSpeechRecognizer.destroy();
            m_cSpeechRecognizer = null;
        }

        showProgress(false);

        m_bListeningForVoice = false;

        updateVoiceStatus(VOICE_STATUS_OFF);
    }


	// Initialize the objects necessary to process voice input
	protected void initializeVoiceListening()
	{
		// Any exception while creating the recognizer is logged and leaves m_cSpeechRecognizer as
		// it was, possibly null; startVoiceListening checks for null before use.
		try
		{
			Log.d(TAG, "onVoiceText()");

			m_cSpeechRecognizer =
					SpeechRecognizer.createSpeechRecognizer(getContext());

			// The callbacks drive the listening loop. Ready updates the status, beginning of
			// speech shows progress, partial results update the in-progress area, final results
			// create boxes, and errors restart listening.
			RecognitionListener cRecognitionListener = new RecognitionListener()
			{
				@Override
				public void onBeginningOfSpeech()
				{
					Log.d(TAG, "onBeginningOfSpeech()");

					showProgress(true);

					// Speech has begun, so the beep that muting was meant to hide has passed; the
					// streams are unmuted so other audio and readback can be heard.
					if (!m_bListeningTone)
					{
						muteForVoiceBeep(false);
					}
				}


				@Override
				public void onBufferReceived(byte[] buffer)
				{
				}


				@Override
				public void onEndOfSpeech()
				{
					Log.d(TAG, "onEndOfSpeech()");
				}


				// Every error, including no match and speech timeout, is treated the same way:
				// reset the dots, hide progress, restart listening and drop the parser's partial
				// entry. The error name is only used for the log.
				@Override
				public void onError(int error)
				{
					String sError = "";

					switch (error)
					{
						case SpeechRecognizer.ERROR_AUDIO:
							sError = "ERROR_AUDIO";
							break;
						case SpeechRecognizer.ERROR_CLIENT:
							sError = "ERROR_CLIENT";
							break;
						case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
							sError = "ERROR_INSUFFICIENT_PERMISSIONS";
							break;
						case SpeechRecognizer.ERROR_NETWORK:
							sError = "ERROR_NETWORK";
							break;
						case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
							sError = "ERROR_NETWORK_TIMEOUT";
							break;
						case SpeechRecognizer.ERROR_NO_MATCH:
							sError = "ERROR_NO_MATCH";
							break;
						case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
							sError = "ERROR_RECOGNIZER_BUSY";
							break;
						case SpeechRecognizer.ERROR_SERVER:
							sError = "ERROR_SERVER";
							break;
						case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
							sError = "ERROR_SPEECH_TIMEOUT";
							break;
						default:
							sError = Integer.toString(error);
							break;
					}

					Log.d(TAG, "onVoiceTest.onError(" + sError + ")");

					m_iSpeechPoints = 0;

					showProgress(false);

					// Listening restarts before the partial entry is cleared, and only while
					// m_bListeningForVoice is still true.
					continueVoiceListening();

					m_cVoiceParser.clearPartialEntry();
				}


				@Override
				public void onEvent(int eventType, Bundle params)
				{
					Log.d(TAG, "onEvent(" + eventType + ")");
				}


				@Override
				public void onPartialResults(Bundle partialResults)
				{
					Log.d(TAG, "onPartialResults()");

					float[] fConfidenceResults = null;

					ArrayList<String> array_results =
							partialResults.getStringArrayList(
									SpeechRecognizer.RESULTS_RECOGNITION);
					// Speech points are capped at two once text appears, so the trail shrinks to
					// ".:" when a count of four arrives with the first words; later loudness rises
					// add to it again.
					if (m_iSpeechPoints > 2)
					{
						m_iSpeechPoints = 2;
					}

					// Confidence scores are read only on API 14 or later; older versions pass
					// null.
					if (App.GetSdkVersion() >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					{
						fConfidenceResults =
								partialResults.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
					}

					// Passing false makes the parser update only its partial entry, which is then
					// shown in the in-progress area rather than stored.
					onVoiceResults(array_results, fConfidenceResults, false);
					if (m_bShowStatusListening)
					{
						updateStatus(getString(R.string.listening_and_parsing), STATUSUPDATE_PRIORITY_LOW);
					}
				}


				// The recognizer is ready for audio, so the title icon changes from launching to
				// listening.
				@Override
				public void onReadyForSpeech(Bundle params)
				{
					Log.d(TAG, "onReadyForSpeech()");

					updateVoiceStatus(VOICE_STATUS_LISTENING);

					if (m_bShowStatusListening)
					{
						updateStatus(getString(R.string.listening), STATUSUPDATE_PRIORITY_LOW);
					}
				}


				@Override
				public void onResults(Bundle results)
				{
					Log.d(TAG, "onResults()");

					float[] fConfidenceResults = null;

					ArrayList<String> array_results =
							results.getStringArrayList(
									SpeechRecognizer.RESULTS_RECOGNITION);

					// A final result ends the utterance, so the dot count is reset before the
					// results are processed.
					m_iSpeechPoints = 0;

					if (App.GetSdkVersion() >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					{
						fConfidenceResults =
								results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
					}

					// Passing true stores the text as a finished entry or carries out a command.
					// Listening then restarts for the next utterance.
					onVoiceResults(array_results, fConfidenceResults, true);

					showProgress(false);

					continueVoiceListening();
				}


				// Counts loud rises to animate the dot trail. Levels at or below -2.0 are ignored
				// entirely, without updating m_fLastRMS.
				@Override
				public void onRmsChanged(float rmsdB)
				{
					if (rmsdB > -2.0)
					{
						// A point is scored only on a jump above 7 from below 5. For example, 3.0
						// followed by 8.0 adds one point, while 8.0 followed by 9.0 adds none, so
						// steady loud speech does not keep adding dots.
						if (rmsdB > 7.0f && m_fLastRMS < 5.0f)
						{
							m_iSpeechPoints++;

							updateSpeechPoints();
						}

						m_fLastRMS = rmsdB;
					}
				}
			};

			// The listener must be attached before startListening, or no callbacks arrive.
			m_cSpeechRecognizer.setRecognitionListener(cRecognitionListener);
		}
		catch (Exception e)
		{
			Log.e(TAG, "onVoiceText()", e);
		}
	}


	/**
	 * Handles one recognizer update. Only the first alternative goes through the full path:
	 * corrections, voice-dialog answers, insert or replace into the selected box, dictionary,
	 * storage in one change-log group, display, scrolling and readback. Any extra alternatives
	 * from a complete result are stored afterwards as further boxes.
	 */
	protected void onVoiceResults(ArrayList<String> voiceResults, float[] voiceConfidenceResults,
			boolean bComplete)
	{
		VoiceParser.VoiceEntry cEntry;

		// Empty or null result lists, and an empty first alternative, are ignored entirely,
		// including the keep-active refresh.
		if (voiceResults != null && voiceResults.size() > 0)
		{
			String sText = voiceResults.get(0);

			if (sText != null && sText.length() != 0)
			{
				Log.d(TAG, "processText(" + sText + ", " + bComplete + ") START");

				// When the parser returns no entry and the result is not complete, the else branch
				// below shows the parser's partial entry instead.
				cEntry = m_cVoiceParser.processText(sText, bComplete);

				Log.d(TAG, "processText() END");
				if (cEntry != null)
				{
					VoiceTextEditView cEditView = null;
					// Copied before any edits, so the box is redrawn with the speech mode that was
					// in force when this result arrived.
					final int iSpeechModeAction = m_iSpeechMode;
					boolean bIgnoreEntry = false;
					ArrayList<DictionaryHelper.DictionaryReplacement> arrayReplacements =
							new ArrayList<DictionaryHelper.DictionaryReplacement>();

					// Single-word corrections rewrite the text in place. The status shows the
					// original text only when the change is more than letter case, because the
					// comparison ignores case.
					if (m_bSingleWordCorrection)
					{
						String sOriginalText = cEntry.Text;

						cEntry.Text = VoiceParser.applySingleWordCorrections(cEntry.Text);
						if (!sOriginalText.equalsIgnoreCase(cEntry.Text))
						{
							updateStatus(sOriginalText, STATUSUPDATE_PRIORITY_MEDIUM);

							Log.d(TAG, "applySingleWordCorrections(" + sOriginalText +
									") changed to: " + cEntry.Text);
						}
					}

					// With a box selected, spoken text that changes the selected box counts as a
					// correction rather than dictation. The new entry is then taken out of the
					// parser and not stored.
					if (m_bMultiWordCorrection && m_cVoiceViewSelected != null)
					{
						if (applyMultiWordCorrections(cEntry))
						{
							bIgnoreEntry = true;

							updateStatus(cEntry.Text, STATUSUPDATE_PRIORITY_MEDIUM);

							m_cVoiceParser.removeEntry(cEntry);
						}
					}

					if (!bIgnoreEntry)
					{
						// Check for voice command
						if (isVoiceDialogVisible())
						{
							// The answer to the prompt is no box of its own.
							m_cVoiceParser.removeEntry(cEntry);
							onVoiceDialogCommand(cEntry.Text);
						}
						else
						{
							// The selected box's edit view is used only in insert or replace mode
							// or while text editing, and only when both halves of the selection
							// are set.
							if (m_iVoiceMode == VOICE_MODE_INSERT || m_iVoiceMode == VOICE_MODE_REPLACE || isInTextEditMode())
							{
								if (m_cVoiceEntrySelected != null && m_cVoiceViewSelected != null)
								{
									cEditView = m_cVoiceViewSelected.getVoiceTextEditView();
								}
							}

							if (cEditView != null && m_cVoiceViewSelected != null)
							{
								cEditView = m_cVoiceViewSelected.getVoiceTextEditView();
								if (cEditView != null)
								{
									// When nothing is selected in the edit view, cPlacement is
									// null and the new entry is kept as a separate box even though
									// an edit view was found.
									VoiceTextEditView.TextPlacement cPlacement =
											cEditView.getSelectedTextPlacement();

									// The last placement marks the end of a multi-word selection.
									// For a selection covering "quick brown", StartIndex comes
									// from "quick" and EndIndex from "brown".
									VoiceTextEditView.TextPlacement cPlacementEnd = (cPlacement == null) ? null :
											cEditView.getSelectedTextPlacements().get(cEditView
													.getSelectedTextPlacements().size() - 1);

									if (cPlacement != null && m_cVoiceEntrySelected.Text != null)
									{
										// Replace overwrites the whole selected span. Insert, or
										// text edit mode with another voice mode, puts the new
										// text at the start of the first selected word.
										if (m_iVoiceMode == VOICE_MODE_REPLACE)
										{
											// Text replace
											VoiceParser.replaceTextIntoEntry(
													m_cVoiceEntrySelected, cEntry.Text,
													cPlacement.StartIndex, cPlacementEnd.EndIndex);
										}
										else
										{
											if (m_iVoiceMode == VOICE_MODE_INSERT || isInTextEditMode())
											{
												VoiceParser.insertTextIntoEntry(
														m_cVoiceEntrySelected, cEntry.Text,
														cPlacement.StartIndex);
											}
										}

										// From here on the selected entry, with the new text
										// merged in, is what gets stored and displayed; the new
										// entry leaves the parser so box numbers stay in step.
										m_cVoiceParser.removeEntry(cEntry);
										cEntry = m_cVoiceEntrySelected;
									}
								}
							}

							// The dictionary runs after any merge, so replacements apply to the
							// whole text of the selected box, not only the new words. Each
							// replacement is reported as its own medium-priority status.
							cEntry.Text =
									m_dictionary.applyDictionary(cEntry.Text, arrayReplacements);
							if (arrayReplacements.size() > 0)
							{
								for (DictionaryHelper.DictionaryReplacement cReplacement : arrayReplacements)
								{
									updateStatus(
											Utility.getString(
													getString(R.string.replaced_x_with_x),
													cReplacement.SourceText,
													cReplacement.NewText), STATUSUPDATE_PRIORITY_MEDIUM);
								}
							}

							// Database updates
							Database.DB.beginChangeLog();
							// The write is grouped between beginChangeLog and endChangeLog, like
							// the other edits here, and undo() reverts such changes through
							// undoLastChange.
							updateVoiceEntryDB(cEntry);
							Database.DB.endChangeLog();

							// This creates the box view for a new entry, or redraws the selected
							// box after a merge.
							updateVoiceTextDisplay(cEntry, iSpeechModeAction);

							// The result has been consumed, so the in-progress area goes back to
							// its prompt.
							updateVoiceTextDisplayPartial(null);

							// Only new boxes are scrolled into view; a box edited in place stays
							// where the user is working.
							if (cEditView == null)
							{
								scrollIntoView(cEntry);
							}

							// Readback speaks the whole stored text, which for an insert or
							// replace is the full text of the selected box.
							if (m_bSpeechConfirmation)
							{
								ttsText(cEntry.Text);
							}
						}
					}
				}
				else
				{
					// An incomplete result that produced no entry still updates the in-progress
					// text from the parser's partial entry.
					if (!bComplete)
					{
						cEntry = m_cVoiceParser.getPartialEntry();
						updateVoiceTextDisplayPartial(cEntry);
					}
				}

				// Each extra alternative, from index 1 on, is parsed as complete text and stored
				// and shown as a box of its own. For example, three results with m_iResponseCount
				// set to 3 add two more boxes after the first.
				if (m_iResponseCount > 1 && bComplete)
				{
					int iCount = voiceResults.size();

					Database.DB.beginChangeLog();
					for (int iIndex = 1; iIndex < iCount; iIndex++)
					{
						sText = voiceResults.get(iIndex);

						cEntry = m_cVoiceParser.processText(sText, bComplete);

						if (cEntry != null)
						{
							updateVoiceEntryDB(cEntry);
							updateVoiceTextDisplay(cEntry);
						}
					}
					Database.DB.endChangeLog();
				}

				// Any non-empty result counts as activity for the keep-active timer.
				updateKeepActiveTimer();
			}
		}
	}


	/**
	 * Settings are applied in onResume through loadSettings when this activity comes back to the
	 * front.
	 */
	protected void onSettings()
	{
		final Intent settingsIntent = new Intent(getContext(), SettingsActivity.class);

		startActivity(settingsIntent);
	}


	/**
	 * The progress bar is removed from layout when hidden (GONE), not just made invisible.
	 */
	private void showProgress(boolean bShow)
	{
		findViewById(R.id.progressBarProgress).setVisibility(bShow ? View.VISIBLE : View.GONE);
	}


	/**
	 * Records whether listening was on before stopping it, because stopVoiceListening clears the
	 * flag. It also unmutes the streams so they are not left muted, turns off Bluetooth SCO and
	 * releases the keep-active timer and wake lock.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		m_bWasListeningForVoiceBeforePause = m_bListeningForVoice;

		stopVoiceListening();

		if (!m_bListeningTone)
		{
			muteForVoiceBeep(false);
		}

		stopBluetooth();

		stopKeepActive();
	}


	/**
	 * Settings load before the texts because they pick the current subject and folder, which
	 * decide which rows loadVoiceTexts reads. Listening and Bluetooth restart only if listening
	 * was on before the pause and the add-entry dialog is not open.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		loadSettings();

		if (m_bWasListeningForVoiceBeforePause && !isDialogOpen())
		{
			startVoiceListening();
			startBluetooth();
		}

		// The keep-active timer and wake lock restart on every resume, whether or not listening
		// restarts.
		startKeepActive();

		loadVoiceTexts();
	}


	/**
	 * Sets the speech mode and shows its prompt in italics. Calling it clears any partial text
	 * currently shown in the in-progress area.
	 */
	protected void updateSpeechMode(final int iNewSpeechMode)
	{
		LinearLayout linearPartial =
				(LinearLayout) findViewById(R.id.linearLayoutInProgressSpeech);
		TextView tvPartial = getPartialTextView(linearPartial);
		String sText = null;

		m_iSpeechMode = iNewSpeechMode;

		if (tvPartial != null)
		{
			// Each speech mode maps to a prompt; any other value sets null text.
			switch (m_iSpeechMode)
			{
				case SPEECHMODE_LISTENING:
					sText = getString(R.string.speak_now);
					break;
				case SPEECHMODE_INSERTING:
					sText = getString(R.string.text_will_be_inserted);
					break;
				case SPEECHMODE_REPLACING:
					sText = getString(R.string.text_will_be_replaced);
					break;
			}

			Log.d(TAG, "updateSpeechMode() clearing partial text");

			// setText(null) shows empty text, so a mode outside the three known values blanks the
			// prompt.
			tvPartial.setText(sText);
			tvPartial.setTextColor(getResources().getColor(R.color.partialtext_speaknow));
			tvPartial.setTypeface(tvPartial.getTypeface(), Typeface.ITALIC);
		}
	}


	/**
	 * Builds the dot trail. The count is capped at five, and even positions give "." while odd
	 * ones give ":". For example, 3 gives ".:." and 7 gives ".:.:.".
	 */
	protected String speechPointsToString()
	{
		String sSpeechPoints = "";

		int iCount = m_iSpeechPoints;
		if (iCount > 5)
		{
			iCount = 5;
		}

		for (int iIndex = 0; iIndex < iCount; iIndex++)
		{
			if (iIndex % 2 == 0)
			{
				sSpeechPoints += ".";
			}
			else
			{
				sSpeechPoints += ":";
			}
		}

		return sSpeechPoints;
	}


	/**
	 * Returns the first child of the layout when it is a plain TextView; an edit view, an empty
	 * layout or a non-LinearLayout gives null.
	 */
	protected TextView getPartialTextView(View cView)
	{
		TextView tv = null;

		if (cView instanceof LinearLayout && ((LinearLayout) cView).getChildCount() > 0)
		{
			View cCheck = ((LinearLayout) cView).getChildAt(0);

			if (cCheck instanceof TextView)
			{
				if (!(cCheck instanceof VoiceTextEditView))
				{
					tv = (TextView) cCheck;
				}
			}
		}

		return tv;
	}


	/**
	 * Redraws the in-progress text with the current partial text followed by the dot trail, after
	 * a loudness rise.
	 */
	protected void updateSpeechPoints()
	{
		String sSpeechText;
		LinearLayout linearPartial =
				(LinearLayout) findViewById(R.id.linearLayoutInProgressSpeech);
		TextView tvPartial = getPartialTextView(linearPartial);

		VoiceParser.VoiceEntry cEntry = m_cVoiceParser.getPartialEntry();

		Log.d(TAG, "updateSpeechPoints() " + m_iSpeechPoints);

		if (cEntry != null)
		{
			sSpeechText = cEntry.Text;
		}
		else
		{
			sSpeechText = "";
		}

		// Without a partial entry, only the dots are shown.
		sSpeechText += speechPointsToString();

		// Without a text view yet, the in-progress area is built as for partial results.
		if (tvPartial == null)
			updateVoiceTextDisplayPartial(cEntry);
		else
			tvPartial.setText(sSpeechText);
	}

	// Update the 'work-in-progress' display area for the speech engine
	protected void updateVoiceTextDisplayPartial(final VoiceParser.VoiceEntry cEntry)
	{
		LinearLayout linearPartial =
				(LinearLayout) findViewById(R.id.linearLayoutInProgressSpeech);
		TextView tvPartial = getPartialTextView(linearPartial);

		// The in-progress area starts without a text view. One is built once, from an empty entry,
		// and then reused.
		if (tvPartial == null)
		{
			VoiceParser.VoiceEntry cEmptyEntry = new VoiceParser.VoiceEntry();
			createVoiceTextDisplayEntry(cEmptyEntry, linearPartial, true);

			tvPartial = getPartialTextView(linearPartial);
		}

		// Text is shown upright in the normal color. With no text, the dots are shown if any
		// points exist, and otherwise the mode prompt comes back.
		if (cEntry != null && cEntry.Text != null && cEntry.Text.length() != 0)
		{
			tvPartial.setText(cEntry.Text +
					speechPointsToString());
			tvPartial.setTextColor(getResources().getColor(R.color.partialtext_text));
			tvPartial.setTypeface(tvPartial.getTypeface(), Typeface.NORMAL);
		}
		else
		{
			Log.d(TAG, "updateVoiceTextDisplayPartial() empty text");

			if (m_iSpeechPoints > 0)
			{
				tvPartial.setText(speechPointsToString());
				tvPartial.setTextColor(getResources().getColor(R.color.partialtext_text));
				tvPartial.setTypeface(tvPartial.getTypeface(), Typeface.NORMAL);
			}
			else
			{
				updateSpeechMode(m_iSpeechMode);
			}
		}

		// The scroll is posted so it runs after the new text has been laid out and the layout's
		// bottom reflects it.
		m_cHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Scroll the work-in-progress area down
				ScrollView svPartial =
						(ScrollView) findViewById(R.id.scrollViewProgressSpeech);
				svPartial.smoothScrollTo(0, linearPartial.getBottom());
			}
		});
	}


	/**
	 * The default action 1 has the same value as SPEECHMODE_LISTENING.
	 */
	protected void updateVoiceTextDisplay(VoiceParser.VoiceEntry cEntry)
	{
		updateVoiceTextDisplay(cEntry, 1);
	}


	/**
	 * An insert index of -1 appends a new box at the end of the list.
	 */
	protected void updateVoiceTextDisplay(VoiceParser.VoiceEntry cEntry, int iSpeechModeAction)
	{
		updateVoiceTextDisplay(cEntry, iSpeechModeAction, -1);
	}

	// Update the internal display list of voice entry that have been
	// accepted formally (as opposed to in-progress text being managed by the speech engine)
	// If the entry is not in the display list, it is added.
	protected void updateVoiceTextDisplay(VoiceParser.VoiceEntry voiceEntry,
			int iSpeechModeAction, int iInsertAtIndex)
	{
		// A null entry is logged and skipped.
		if (voiceEntry == null)
		{
			Log.d(TAG, "updateVoiceTextDisplay() - entry is null");
			return;
		}

		boolean bAddToList = false;
		LinearLayout linearLayoutDisplay = (LinearLayout) findViewById(R.id.linearLayoutDisplay);
		DisplayMetrics cMetrics = getDisplayMetrics();
		boolean bSelected = false;

		// An existing view is reused and only refreshed. A new view gets all listeners, the entry
		// as its tag and the current text size once.
		VoiceTextView newView = m_hashIDToView.get(voiceEntry.ID);

		bSelected = (voiceEntry == m_cVoiceEntrySelected);

		if (newView == null)
		{
			bAddToList = true;

			newView = new VoiceTextView(getContext());
			newView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			((LinearLayout.LayoutParams) newView.getLayoutParams()).bottomMargin =
					(int) (5.0f * cMetrics.density);

			newView.setOnClickListener(m_cOnClickVoiceViewBox);
			newView.setTag(voiceEntry);
			newView.setVoiceTextEditListener(m_cVoiceTextEditListener);
			newView.setOnLongClickListener(m_cDragLongClickListener);
			newView.setOnToolbarOptionListener(m_cVoiceTextToolbarOptionListener);
			newView.setTextSize(m_iVoiceTextSizePixels);
		}

		// Only the selected box can be in edit mode, and only while m_bInEditMode is on; every
		// other box is redrawn as not editing.
		newView.setEditMode(bSelected && m_bInEditMode);

		newView.setVoiceEntry(voiceEntry, iSpeechModeAction);

		// The number comes from the parser's index, so the entry must already be in the parser; an
		// entry missing from it would show 0.
		newView.setNumber(m_cVoiceParser.indexOf(voiceEntry) + 1);

		if (bAddToList)
		{
			// Only new views are added to the layout and registered in m_hashIDToView.
			if (iInsertAtIndex >= 0)
			{
				linearLayoutDisplay.addView(newView, iInsertAtIndex);
			}
			else
			{
				linearLayoutDisplay.addView(newView);
			}

			m_hashIDToView.put(voiceEntry.ID, newView);
		}
	}


	/**
	 * Rebuilds every box from the parser. The selected entry is remembered first because
	 * deselecting clears it, and it is reselected by identity when its new view is made.
	 */
	protected void updateVoiceTextDisplay()
	{
		LinearLayout linearLayoutDisplay = (LinearLayout) findViewById(R.id.linearLayoutDisplay);

		VoiceParser.VoiceEntry cVoiceSelected = m_cVoiceEntrySelected;
		deselectVoiceViewBox();

		// The views and the ID map are dropped together, so each entry gets a fresh view in the
		// loop below.
		linearLayoutDisplay.removeAllViews();
		m_hashIDToView.clear();

		int iCount = m_cVoiceParser.getEntryCount();

		for (int iIndex = 0; iIndex < iCount; iIndex++)
		{
			VoiceParser.VoiceEntry cEntry = m_cVoiceParser.getEntry(iIndex);

			updateVoiceTextDisplay(cEntry);

			if (cEntry == cVoiceSelected)
			{
				onSelectVoiceViewBox(cEntry, m_hashIDToView.get(cEntry.ID));
			}
		}

		// A partial entry still held by the parser is shown again in the in-progress area.
		VoiceParser.VoiceEntry cPartial = m_cVoiceParser.getPartialEntry();
		if (cPartial != null)
		{
			updateVoiceTextDisplayPartial(cPartial);
		}

		// Numbers are recomputed for every box after the rebuild.
		updateVoiceEntryNumbers();
	}


	/**
	 * Removes the box view from the display layout. Its m_hashIDToView entry stays until the map
	 * is next cleared.
	 */
	protected void removeVoiceTextDisplay(VoiceParser.VoiceEntry cEntry)
	{
		LinearLayout linearLayoutDisplay = null;

		if (cEntry == null)
		{
			Log.d(TAG, "removeVoiceTextDisplay() entry is null");

			return;
		}


		View cView = m_hashIDToView.get(cEntry.ID);

		if (cView == null)
		{
			Log.d(TAG, "removeVoiceTextDisplay() existing view is null");

			return;
		}

		linearLayoutDisplay = (LinearLayout) findViewById(R.id.linearLayoutDisplay);

		linearLayoutDisplay.removeView(cView);
	}


	/**
	 * Builds a plain TextView inside a padded box layout. With an existing layout, that layout is
	 * reused and emptied first. The partial form adds "..." to the text and gets no click
	 * listener. The entry is stored as the tag either way.
	 */
	protected View createVoiceTextDisplayEntry(VoiceParser.VoiceEntry cEntry,
			View cExistingView, boolean bPartial)
	{
		View cView = null;
		DisplayMetrics cMetrics = getDisplayMetrics();
		int iBoxPadding = (int) (5.0f * cMetrics.density);

		if (cEntry == null)
		{
			return cView;
		}

		TextView tv = new TextView(getContext());
		tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		if (bPartial)
		{
			tv.setText(cEntry.Text + "...");
		}
		else
		{
			tv.setText(cEntry.Text);
		}
		tv.setTextAppearance(getContext(), R.style.VoiceOutputText);
		tv.setTextColor(getResources().getColor(R.color.voicebox_text));

		updateFont(tv);

		LinearLayout linearBox;

		if (cExistingView == null)
		{
			linearBox = new LinearLayout(getContext());
			linearBox.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			linearBox.setPadding(iBoxPadding, iBoxPadding, iBoxPadding, iBoxPadding);
			linearBox.setBackgroundResource(R.drawable.voice_box);
			((LinearLayout.LayoutParams) linearBox.getLayoutParams()).bottomMargin =
					(int) (5.0f * cMetrics.density);
		}
		else
		{
			linearBox = (LinearLayout) cExistingView;
			linearBox.setPadding(iBoxPadding, iBoxPadding, iBoxPadding, iBoxPadding);
			linearBox.removeAllViews();
		}
		linearBox.addView(tv);

		cView = linearBox;

		if (!bPartial)
		{
			cView.setOnClickListener(m_cOnClickVoiceViewBox);
		}

		cView.setTag(cEntry);

		return cView;
	}

	/**
	 * Registers the phrase with the parser when one is given, and a help entry when both texts are
	 * non-empty, so either part can be left out.
	 */
	protected void addVoiceCommand(VoiceParser.VoiceCommand cCommand, String sName,
			String sDescription)
	{
		if (cCommand != null)
		{
			m_arrayVoiceCommands.add(cCommand);
		}
		if (sName != null && sName.length() > 0 && sDescription != null &&
				sDescription.length() > 0)
		{
			m_arrayVoiceCommandHelp.add(new VoiceCommandHelp(sName, sDescription));
		}
	}
	
	
	protected void initializeAppCommands()
	{
		
		if (m_cVoiceParser != null)
		{
			// Only the phrase list is cleared before refilling.
			m_arrayVoiceCommands.clear();
			
			addVoiceCommand(new VoiceParser.VoiceCommand(VOICECOMMAND_EXIT, "Exit"), getString(R.string.command_subject_exit), getString(R.string.command_description_exit));
			addVoiceCommand(new VoiceParser.VoiceCommand(VOICECOMMAND_REPLACE, "REPLACE %1 WITH %2"), getString(R.string.command_subject_replace), getString(R.string.command_description_replace));
			addVoiceCommand(new VoiceParser.VoiceCommand(VOICECOMMAND_EDIT, "EDIT %1"), getString(R.string.command_subject_edit), getString(R.string.command_description_edit));
			addVoiceCommand(new VoiceParser.VoiceCommand(VOICECOMMAND_DELETE, "DELETE %1"), getString(R.string.command_subject_delete), getString(R.string.command_description_delete));
			addVoiceCommand(new VoiceParser.VoiceCommand(VOICECOMMAND_MERGE_UP, "MERGE UP"), getString(R.string.command_subject_merge), getString(R.string.command_description_merge));
			// Extra phrases with null help share an ID with a documented phrase, so each variant
			// triggers the same handler.
			addVoiceCommand(new VoiceParser.VoiceCommand(VOICECOMMAND_MERGE_DOWN, "MERGE DOWN"), null, null);
			addVoiceCommand(new VoiceParser.VoiceCommand(VOICECOMMAND_CONFIRMATION, "CONFIRMATION %1"), getString(R.string.command_subject_confirmation), getString(R.string.command_description_confirmation));
			// The range form is registered before the single-box form that starts with the same
			// word.
			addVoiceCommand(new VoiceParser.VoiceCommand(VOICECOMMAND_COMBINE_RANGE, "COMBINE %1 THROUGH %2"), getString(R.string.command_subject_combine_range), getString(R.string.command_description_combine_range));
			addVoiceCommand(new VoiceParser.VoiceCommand(VOICECOMMAND_COMBINE, "COMBINE %1"), getString(R.string.command_subject_combine), getString(R.string.command_description_combine));
			addVoiceCommand(new VoiceParser.VoiceCommand(VOICECOMMAND_SPLIT, "SPLIT %1"), getString(R.string.command_subject_split), getString(R.string.command_description_split));
			addVoiceCommand(new VoiceParser.VoiceCommand(VOICECOMMAND_MOVE_BEFORE, "MOVE %1 BEFORE %2"), getString(R.string.command_subject_move_before), getString(R.string.command_description_move_before));
			addVoiceCommand(new VoiceParser.VoiceCommand(VOICECOMMAND_MOVE_AFTER, "MOVE %1 AFTER %2"), getString(R.string.command_subject_move_after), getString(R.string.command_description_move_after));
			addVoiceCommand(new VoiceParser.VoiceCommand(VOICECOMMAND_SELECT, "SELECT %1"), getString(R.string.command_subject_select), getString(R.string.command_description_select));
			// With an empty count, "UNDO %1" falls back to undoing a single change, as the
			// handler's own comment notes.
			addVoiceCommand(new VoiceParser.VoiceCommand(VOICECOMMAND_UNDO_X, "UNDO %1"), null, null);
			addVoiceCommand(new VoiceParser.VoiceCommand(VOICECOMMAND_UNDO, "UNDO"), getString(R.string.command_subject_undo), getString(R.string.command_description_undo));
			addVoiceCommand(new VoiceParser.VoiceCommand(VOICECOMMAND_SINGLE_WORD_CORRECTION, "SINGLE WORD CORRECTION MODE %1"), null, null);
			addVoiceCommand(new VoiceParser.VoiceCommand(VOICECOMMAND_SINGLE_WORD_CORRECTION, "SINGLE WORD CORRECTION %1"), getString(R.string.command_subject_single_word_correction), getString(R.string.command_description_single_word_correction));
			addVoiceCommand(new VoiceParser.VoiceCommand(VOICECOMMAND_MULTI_WORD_CORRECTION, "CORRECT %1"), getString(R.string.command_subject_correct), getString(R.string.command_description_correct));
			addVoiceCommand(new VoiceParser.VoiceCommand(VOICECOMMAND_MULTI_WORD_CORRECTION, "CHANGE %1"), null, null);
			addVoiceCommand(new VoiceParser.VoiceCommand(VOICECOMMAND_MULTI_WORD_CORRECTION, "REPLACE %1"), null, null);
			addVoiceCommand(new VoiceParser.VoiceCommand(VOICECOMMAND_SEND_TO_EMAIL, "SEND TO EMAIL"), getString(R.string.command_subject_send_to_email), getString(R.string.command_description_send_to_email));
			addVoiceCommand(new VoiceParser.VoiceCommand(VOICECOMMAND_SEND_TO_EMAIL, "SEND TO MAIL"), null, null);
			addVoiceCommand(new VoiceParser.VoiceCommand(VOICECOMMAND_SEND_TO_EMAIL, "SEND TO YOU NOW"), null, null);
			addVoiceCommand(new VoiceParser.VoiceCommand(VOICECOMMAND_SEND_TO_EMAIL, "SEND TO ME NOW"), null, null);
			addVoiceCommand(new VoiceParser.VoiceCommand(VOICECOMMAND_SEND_TO_SMS, "SEND TO SMS"), getString(R.string.command_subject_send_to_sms), getString(R.string.command_description_send_to_sms));
			addVoiceCommand(new VoiceParser.VoiceCommand(VOICECOMMAND_SEND_TO_SMS, "SEND TWO SMS"), null, null);
			addVoiceCommand(new VoiceParser.VoiceCommand(VOICECOMMAND_SEND_TO_CLIPBOARD, "SEND TO CLIPBOARD"), getString(R.string.command_subject_send_to_clipboard), getString(R.string.command_description_send_to_clipboard));
			addVoiceCommand(new VoiceParser.VoiceCommand(VOICECOMMAND_SEND_TO_CLIPBOARD, "SEND TO PUT BORED"), null, null);
			addVoiceCommand(new VoiceParser.VoiceCommand(VOICECOMMAND_SEND_TO_CLIPBOARD, "COPY TO CLIPBOARD"), null, null);
			addVoiceCommand(new VoiceParser.VoiceCommand(VOICECOMMAND_SEND_TO_CLIPBOARD, "COPY TO PUT BORED"), null, null);
			addVoiceCommand(new VoiceParser.VoiceCommand(VOICECOMMAND_READ_CLIPBOARD, "READ CLIPBOARD"), getString(R.string.command_subject_read_clipboard), getString(R.string.command_description_read_clipboard));
			addVoiceCommand(new VoiceParser.VoiceCommand(VOICECOMMAND_READ_CLIPBOARD, "CLIPBOARD"), null, null);
			// Pause and resume add help text only. The parser reports pausing through the onPause
			// callback below.
			addVoiceCommand(null, getString(R.string.command_subject_pause), getString(R.string.command_description_pause));
			addVoiceCommand(null, getString(R.string.command_subject_resume), getString(R.string.command_description_resume));
			
			// The callback runs processAppVoiceCommand for each matched command and then counts it
			// as activity.
			m_cVoiceParser.registerAppCommands(new VoiceParser.VoiceCommandCallback()
			{
				@Override
				public void onCommand(long lCommandID, String sCommand, HashMap<String, String> mapVariables)
				{
					processAppVoiceCommand(lCommandID, sCommand, mapVariables);
					updateKeepActiveTimer();
				}
				
				@Override
				public void onPause(boolean bPaused)
				{
					// Pausing shows paused. Resuming shows listening only while voice listening is
					// on, otherwise off.
					if (bPaused)
						updateVoiceStatus(VOICE_STATUS_PAUSED);
					else if (m_bListeningForVoice)
						updateVoiceStatus(VOICE_STATUS_LISTENING);
					else
						updateVoiceStatus(VOICE_STATUS_OFF);
				
					updateKeepActiveTimer();
				}
				
			}, m_arrayVoiceCommands);
			
			
		}


	}
	
	


	
	/**
	 * Dispatches a recognized command by its ID. The parser's variables are keyed by placeholder,
	 * "%1" and "%2". An empty command is ignored, and an unknown ID runs no handler but still
	 * clears the in-progress area.
	 */
	protected void processAppVoiceCommand(long lCommandID, String sCommand, HashMap<String, String> mapVariables)
	{
		String s1 = "";
		String s2 = "";
				
		if (sCommand != null && sCommand.length() != 0)
		{
			Log.d(TAG, "processAppVoiceCommand(" + lCommandID + ", " + sCommand + ") START");

			if (lCommandID == VOICECOMMAND_EXIT)
			{
				onCommandExit();
			}
			else if (lCommandID == VOICECOMMAND_REPLACE)
			{
				// A missing variable comes back from the map as null, and each handler checks for
				// null or empty values itself.
				s1 = mapVariables.get("%1");
				s2 = mapVariables.get("%2");
				onCommandReplace(s1, s2);
			}
			else if (lCommandID == VOICECOMMAND_EDIT)
			{
				s1 = mapVariables.get("%1");
				onCommandEdit(s1);
			}
			else if (lCommandID == VOICECOMMAND_DELETE)
			{
				s1 = mapVariables.get("%1");
				onCommandDelete(s1);
			}
			else if (lCommandID == VOICECOMMAND_MERGE_UP)
			{
				onCommandMergeUp();
			}
			else if (lCommandID == VOICECOMMAND_MERGE_DOWN)
			{
				onCommandMergeDown();
			}
			else if (lCommandID == VOICECOMMAND_CONFIRMATION)
			{
				s1 = mapVariables.get("%1");
				onCommandConfirmation(s1);
			}
			else if (lCommandID == VOICECOMMAND_COMBINE)
			{
				s1 = mapVariables.get("%1");
				onCommandCombine(s1);
			}
			else if (lCommandID == VOICECOMMAND_SPLIT)
			{
				s1 = mapVariables.get("%1");
				onCommandSplit(s1);
			}
			else if (lCommandID == VOICECOMMAND_COMBINE_RANGE)
			{
				String sMinRange = mapVariables.get("%1");
				String sMaxRange = mapVariables.get("%2");
				onCommandCombineRange(sMinRange, sMaxRange);
			}
			else if (lCommandID == VOICECOMMAND_MOVE_BEFORE)
			{
				String sBoxToMove = mapVariables.get("%1");
				String sDestinationBox = mapVariables.get("%2");
				onCommandMoveBefore(sBoxToMove, sDestinationBox);
			}
			else if (lCommandID == VOICECOMMAND_MOVE_AFTER)
			{
				String sBoxToMove = mapVariables.get("%1");
				String sDestinationBox = mapVariables.get("%2");
				onCommandMoveAfter(sBoxToMove, sDestinationBox);
			}
			else if (lCommandID == VOICECOMMAND_SELECT)
			{
				String sBox = mapVariables.get("%1");
				onCommandSelect(sBox);
			}
			else if (lCommandID == VOICECOMMAND_UNDO)
			{
				onCommandUndo();
			}
			else if (lCommandID == VOICECOMMAND_UNDO_X)
			{
				String sCount = mapVariables.get("%1");
				onCommandUndo(sCount);
			}
			else if (lCommandID == VOICECOMMAND_SINGLE_WORD_CORRECTION)
			{
				String sOption = mapVariables.get("%1");
				onCommandSingleWordCorrection(sOption);
			}
			else if (lCommandID == VOICECOMMAND_MULTI_WORD_CORRECTION)
			{
				String sText = mapVariables.get("%1");
				onCommandMultiWordCorrection(sText);
			}
			else if (lCommandID == VOICECOMMAND_SEND_TO_EMAIL)
			{
				onCommandSendToEmail();
			}
			else if (lCommandID == VOICECOMMAND_SEND_TO_SMS)
			{
				onCommandSendToSMS();
			}
			else if (lCommandID == VOICECOMMAND_SEND_TO_CLIPBOARD)
			{
				onCommandSendToClipboard();
			}
			else if (lCommandID == VOICECOMMAND_READ_CLIPBOARD)
			{
				onCommandReadClipboard();
			}
			
			// The spoken command itself should not remain as in-progress text.
			updateVoiceTextDisplayPartial(null);  // clear partial text display

			
			Log.d(TAG, "processAppVoiceCommand() END");
		}
	}
	

	
	/**
	 * Mutes or unmutes the system and music streams together. The platform counts mute requests on
	 * a stream, so repeating the current state is first undone with the opposite call, which keeps
	 * the count where it was.
	 */
	protected void muteForVoiceBeep(boolean bMute)
	{
		if (m_cAudioManager != null)
		{
			Log.d(TAG, "muteForVoiceBeep(" + bMute + ")");

		    if (m_bMuted == bMute)  // if we think state should change, but don't, fix it
		    {
		        m_cAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, !bMute); // fix system sound
		        m_cAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, !bMute); // fix music volumes
		    }
		    // Both streams are set together. m_bMuted records the state for the next call and for
		    // ttsText.
		    m_cAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, bMute);
		    m_cAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, bMute);
		    m_bMuted = bMute;
		}	
	}
	
		
	/**
	 * Reads the settings from preferences. It also makes sure the current subject exists, shows or
	 * hides the subject and folder bar, reloads the dictionary for that folder and subject, and
	 * recomputes the text size. Nothing happens without a database.
	 */
	protected void loadSettings()
	{
		if (Database.DB != null)
		{
			// The response count becomes EXTRA_MAX_RESULTS in startVoiceListening.
			m_iResponseCount = (int) Database.DB.getPreferenceLong("settingResponseCount");
			m_cVoiceParser.setLanguageFilter(Database.DB.getPreferenceLong("settingLanguageFilter") == 1);
			m_lKeepActiveMilliseconds = Database.DB.getPreferenceLong("settingKeepActive");
			m_bSpeechConfirmation = (Database.DB.getPreferenceLong("readbackMode") == 1);
			m_lCurrentSubjectID = Database.DB.getPreferenceLong("currentSubjectID");
			// The folder is looked up from the subject's row, so a missing subject gives -1 until
			// it is checked below.
			m_lCurrentFolderID = getFolderID(m_lCurrentSubjectID);		
			m_bListeningTone = (Database.DB.getPreferenceLong("listeningTone") == 1);
			m_bSingleWordCorrection = (Database.DB.getPreferenceLong("singleWordCorrection") == 1);
			m_bMultiWordCorrection = (Database.DB.getPreferenceLong("multiWordCorrection") == 1);
			
			// When the stored subject no longer exists, defaults are created and the preference
			// and folder are updated to match.
			long lSubjectID = getSubjectOrNew(m_lCurrentSubjectID);
			if (lSubjectID != m_lCurrentSubjectID)
			{
				Database.DB.setPreference("currentSubjectID", lSubjectID);
				m_lCurrentSubjectID = lSubjectID;
				
				// reload folder ID
				m_lCurrentFolderID = getFolderID(m_lCurrentSubjectID);		
			}
			
			// The folder and subject names may be null when their rows are missing, and setText
			// then shows nothing.
			if (Database.DB.getPreferenceLong("showSubjectFolder") == 1)
			{
				String sFolderName = getFolderName(m_lCurrentFolderID);
				String sSubjectName = getSubjectName(m_lCurrentSubjectID);
				TextView textViewFolder = (TextView) findViewById(R.id.textViewFolder);
				TextView textViewSubject = (TextView) findViewById(R.id.textViewSubject);
				textViewFolder.setText(sFolderName);
				textViewSubject.setText(sSubjectName);
				findViewById(R.id.linearLayoutSubjectAndFolder).setVisibility(View.VISIBLE);
			}
			else
				findViewById(R.id.linearLayoutSubjectAndFolder).setVisibility(View.GONE);
				
			updateTTSMode();
			
			// reload the dictionary for the current folder and subject
			m_dictionary.loadDictionary(m_lCurrentFolderID, m_lCurrentSubjectID);
			// The parser gets the same dictionary object that was just reloaded.
			m_cVoiceParser.setDictionary(m_dictionary);
			
			DisplayMetrics dm = getDisplayMetrics();
			int iFontSize = (int) Database.DB.getPreferenceLong("fontSize");
		    // The font size preference is in scaled pixels. For example, 18 at a scaled density of
		    // 2.0 gives a text size of 36.
		    m_iVoiceTextSizePixels = (int)(iFontSize * dm.scaledDensity);

		}
	}
	
	
	/**
	 * Returns null when the folder row is missing.
	 */
	protected String getFolderName(long lFolderID)
	{
		String sFolderName = null;
		Cursor cursor = Database.DB.getVoiceFolder(lFolderID);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
				sFolderName = cursor.getString(Database.VoiceFolder.COL_NAME);
			cursor.close();
		}	
		return sFolderName;
	}
	
	
	/**
	 * Returns null when the subject row is missing.
	 */
	protected String getSubjectName(long lSubjectID)
	{
		String sSubjectName = null;
		Cursor cursor = Database.DB.getVoiceSubject(lSubjectID);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
				sSubjectName = cursor.getString(Database.VoiceSubject.COL_SUBJECT);	
			cursor.close();
		}
		return sSubjectName;
	}
	
		
	/**
	 * Returns -1 when the subject row is not found.
	 */
	protected long getFolderID(long lSubjectID)
	{
		long lID = -1;
		Cursor cursor = Database.DB.getVoiceSubject(lSubjectID);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
				lID = cursor.getLong(Database.VoiceSubject.COL_FOLDERID);
			cursor.close();
		}
		return lID;
	}
	
	/**
	 * Routes audio through a Bluetooth headset. This needs SCO outside calls and API 14 or later.
	 * The audio mode switches to communication before SCO starts, and the state receiver is
	 * registered once and kept until stopBluetooth.
	 */
	protected void startBluetooth()
	{
		if (m_cAudioManager != null)
		{
			if (!m_cAudioManager.isBluetoothScoAvailableOffCall())
				Log.d(TAG, "Bluetooth not available outside of phone calls");
			else if (App.GetSdkVersion() < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				Log.d(TAG, "Bluetooth commands not available in this OS version");
			else
			{
				Log.d(TAG, "startBluetooth()");

				m_cAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				m_cAudioManager.startBluetoothSco();
				m_cAudioManager.setBluetoothScoOn(true);
				
				if (m_cBluetoothBroadcastReceiver == null)
				{
					m_cBluetoothBroadcastReceiver = new BroadcastReceiver() 
					{
						@Override
						public void onReceive(Context context, Intent intent) 
						{
							// The sticky state delivered at registration predates startBluetoothSco,
							// so it is ignored.
							if (isInitialStickyBroadcast())
								return;
							// A missing state extra defaults to connecting.
							int iState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTING);
							if (iState == AudioManager.SCO_AUDIO_STATE_CONNECTED)
							{
								onBluetoothConnected();
							}
							if (iState == AudioManager.SCO_AUDIO_STATE_CONNECTING)
							{
								onBluetoothConnecting();
							}
							else if (iState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED)
							{
								onBluetoothDisconnected();
							}
						}
					};
					// The filter admits only SCO audio state changes.
					IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
			        registerReceiver(m_cBluetoothBroadcastReceiver, intentFilter);
				}
			}
		}
	}
	
	
	
	/**
	 * Resets the audio mode and stops SCO even if startBluetooth skipped those steps, then
	 * unregisters the receiver when one is registered.
	 */
	protected void stopBluetooth()
	{
		if (m_cAudioManager != null)
		{
			Log.d(TAG, "stopBluetooth()");

			m_cAudioManager.setMode(AudioManager.MODE_NORMAL);
			m_cAudioManager.stopBluetoothSco();
			m_cAudioManager.setBluetoothScoOn(false);
			
			updateBluetoothStatus(BLUETOOTH_STATUS_DISCONNECTED);
			
			if (m_cBluetoothBroadcastReceiver != null)
			{
				unregisterReceiver(m_cBluetoothBroadcastReceiver);
				m_cBluetoothBroadcastReceiver = null;
			}
		}
	}
	
	
	protected void onBluetoothConnected()
	{
		Log.d(TAG, "onBluetoothConnected()");

		updateBluetoothStatus(BLUETOOTH_STATUS_CONNECTED);
	}
	
	protected void onBluetoothConnecting()
	{
		Log.d(TAG, "onBluetoothConnecting()");

		updateBluetoothStatus(BLUETOOTH_STATUS_CONNECTING);
	}
	
	
	/**
	 * A disconnect also stops SCO and drops the receiver, so Bluetooth starts again only after the
	 * next startBluetooth, from onResume or onCreate.
	 */
	protected void onBluetoothDisconnected()
	{
		Log.d(TAG, "onBluetoothDisconnected()");

		updateBluetoothStatus(BLUETOOTH_STATUS_DISCONNECTED);
		stopBluetooth();
	}
	
	

	
	/**
	 * Returns false below API 14, when there is no adapter, or when the check throws.
	 */
	protected boolean isBluetoothEnabled()
	{
		boolean bResult = false;
		
		if (App.GetSdkVersion() < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			bResult = false;
		else
		{
			try
			{
				BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				if (bluetoothAdapter != null)
					bResult = bluetoothAdapter.isEnabled();
			}
			catch (Exception e)
			{
				Log.e(TAG, "isBluetoothEnabled()", e);
			}
		}
		
		return bResult;
	}
	
	
	/**
	 * Updates the title-bar Bluetooth icon, hidden when disconnected. Without the title-bar
	 * option, the status field is not stored either.
	 */
	protected void updateBluetoothStatus(int iBluetoothStatus)
	{
		if (m_cTitleBarBluetoothStatus != null)
		{
			m_iBluetoothStatus = iBluetoothStatus;
			
			ImageView imageView = (ImageView) m_cTitleBarBluetoothStatus.TitleBarView;
			if (m_iBluetoothStatus == BLUETOOTH_STATUS_CONNECTED)
			{
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.title_bluetooth_connected));
				imageView.setVisibility(View.VISIBLE);
			}
			else if (m_iBluetoothStatus == BLUETOOTH_STATUS_CONNECTING) 
			{
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.title_bluetooth_connecting));
				imageView.setVisibility(View.VISIBLE);
			}
			else
			{		
				imageView.setVisibility(View.GONE);
			}
		}

	}
	
	/**
	 * The status is always stored, but the icon shows paused while the parser is paused. Off and
	 * paused use the same icon.
	 */
	protected void updateVoiceStatus(int iVoiceStatus)
	{
		m_iVoiceStatus = iVoiceStatus;
		
		if (m_cTitleBarStatus != null)
		{
			int iDisplayStatus = iVoiceStatus;
			
			if (m_cVoiceParser.isPaused())
				iDisplayStatus = VOICE_STATUS_PAUSED;

			ImageView imageView = (ImageView) m_cTitleBarStatus.TitleBarView;
			
			switch (iDisplayStatus)
			{
			case VOICE_STATUS_OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.title_voice_off_light));
				break;
			case VOICE_STATUS_LAUNCHING:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.title_voice_connecting));
				break;
			case VOICE_STATUS_PAUSED:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.title_voice_off_light));
				break;
			case VOICE_STATUS_LISTENING:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.title_voice_listening_light));
				break;
			}
		}
	}
	
	
	/**
	 * Shows voice and Bluetooth state in a dialog. The Bluetooth text from m_iBluetoothStatus is
	 * overridden, in this order, when the OS is below API 14, when the adapter is off, or when SCO
	 * is not available outside calls.
	 */
	protected void onStatus()
	{
		String sStatus = "";
		String sVoiceStatus = null;
		String sBluetoothStatus = null;
		
		if (sStatus.length() > 0)
			sStatus += "\n";

		switch (m_iVoiceStatus)
		{
		case VOICE_STATUS_OFF:
			sVoiceStatus = getString(R.string.voice_status_off);
			break;
		case VOICE_STATUS_LAUNCHING:
			sVoiceStatus = getString(R.string.voice_status_launching);
			break;
		case VOICE_STATUS_PAUSED:
			sVoiceStatus = getString(R.string.voice_status_paused);
			break;
		case VOICE_STATUS_LISTENING:
			sVoiceStatus = getString(R.string.voice_status_listening);
			break;
		}
		
		sStatus += Utility.getString(getString(R.string.voice_status), sVoiceStatus);
		
		if (sStatus.length() > 0)
			sStatus += "\n";

		switch (m_iBluetoothStatus)
		{
		case BLUETOOTH_STATUS_DISCONNECTED:
			sBluetoothStatus = getString(R.string.bluetooth_not_connected);
			break;
		case BLUETOOTH_STATUS_CONNECTING:
			sBluetoothStatus = getString(R.string.bluetooth_connecting);
			break;
		case BLUETOOTH_STATUS_CONNECTED:
			sBluetoothStatus = getString(R.string.bluetooth_connected);
			break;
		}
		
		if (App.GetSdkVersion() < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			sBluetoothStatus = getString(R.string.bluetooth_not_supported);
		else if (!isBluetoothEnabled())
			sBluetoothStatus = getString(R.string.bluetooth_off);
		else if (m_cAudioManager != null && !m_cAudioManager.isBluetoothScoAvailableOffCall())
			sBluetoothStatus = getString(R.string.bluetooth_not_available_off_calls);
		
		sStatus += Utility.getString(getString(R.string.bluetooth_status), sBluetoothStatus);
		
		// The dialog is built on the dialog context and then given the app font.
		AlertDialog.Builder dlg = new AlertDialog.Builder(getDialogContext());
		dlg.setTitle(R.string.app_name);
		dlg.setMessage(sStatus);
		dlg.setPositiveButton(R.string.ok, null);
		android.app.Dialog dialog = dlg.create();
		dialog.show();
		updateFont(dialog);
	}
	
	/**
	 * Builds help text from every help entry as a quoted name with its description, separated by
	 * blank lines. With bHideAfterDisplay it is shown as a long toast; otherwise it appears in a
	 * dialog whose extra button opens a help web page.
	 */
	protected void onHelp(boolean bHideAfterDisplay)
	{
		String sKeywords = "";
		
		for (VoiceCommandHelp commandHelp : m_arrayVoiceCommandHelp)
			if (commandHelp.Name != null && commandHelp.Name.length() > 0)
			{
				if (sKeywords.length() > 0)
					sKeywords += "\n" + "\n";
				sKeywords += "\"" + commandHelp.Name + "\"" + "\n" + commandHelp.Description;
			}
		
		
		
		String sText = Utility.getString(getString(R.string.help_info), sKeywords);


		if (bHideAfterDisplay)
		{
			Toast.makeText(getContext(), sText, Toast.LENGTH_LONG).show();
			m_bShowedHelpToast = true; // once enabled never disable
		}
		else
		{
			AlertDialog.Builder dlg = new AlertDialog.Builder(getDialogContext());
			dlg.setTitle(R.string.app_name);
			dlg.setMessage(sText);
				
			dlg.setPositiveButton(R.string.ok, null);
			dlg.setNeutralButton(R.string.more_info, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					String sURL = "http://www.notesvendor.example/help";
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sURL));
					startActivity(intent);
				}
			});
			android.app.Dialog dialog = dlg.create();
			dialog.show();
			updateFont(dialog);
		}
    	
		
	}

    /**
     * Only records the time of the last activity. The running keep-active timer reads it when it
     * next fires.
     */
    protected void updateKeepActiveTimer()
    {
        m_lLastActiveUse = System.currentTimeMillis();
        Log.d(TAG, "updateKeepActiveTimer() Keeping alive until " + ClxSimpleDateFormat.formatCL(getContext(), m_lLastActiveUse + m_lKeepActiveMilliseconds));
    }

    /**
     * Keeps the screen awake for a period after the last activity. Each timer run re-posts itself
     * until that period has passed without use. For example, with a 60 s period, a use 30 s after
     * start makes the first run re-post for another 30 s.
     */
    protected void startKeepActive() {
        if (m_cHandler != null) {
            Log.d(TAG, "startKeepActive()");
            if (m_cKeepActiveTimer == null) {
                m_cKeepActiveTimer = new Runnable() {
                    @Override
                    public void run() {
                        long lExpireTime = m_lLastActiveUse + m_lKeepActiveMilliseconds;
                        long lExpireMilliseconds = lExpireTime - System.currentTimeMillis();
                        if (System.currentTimeMillis() < lExpireTime && m_lKeepActiveMilliseconds > 0) {
                            m_cHandler.postDelayed(m_cKeepActiveTimer, lExpireMilliseconds);
                            Log.d(TAG, "Keeping alive until " + ClxSimpleDateFormat.formatCL(getContext(), lExpireTime));
                        }
                        else {
                            stopKeepActive();
                        }
                    }
                };
            }

            // Removing pending runs first stops repeated resumes from stacking timers.
            m_cHandler.removeCallbacks(m_cKeepActiveTimer);
            if (m_lKeepActiveMilliseconds > 0) {
                updateKeepActiveTimer();
                m_cHandler.postDelayed(m_cKeepActiveTimer, m_lKeepActiveMilliseconds);
                // A full wake lock keeps the screen on. It is acquired once and released in
                // stopKeepActive.
                if (m_cWakeLock == null)  {
                    m_cWakeLock = ((PowerManager)getContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK, "MainActivity");
                    m_cWakeLock.acquire();
                }
                Log.d(TAG, "Keeping alive until " + ClxSimpleDateFormat.formatCL(getContext(), System.currentTimeMillis() + m_lKeepActiveMilliseconds));
            }
        }
    }

    /**
     * Cancels the timer and releases the wake lock if held. Without m_cHandler, nothing is done.
     */
    protected void stopKeepActive()
    {
        if (m_cHandler != null) {
            Log.d(TAG, "stopKeepActive()");
            if (m_cKeepActiveTimer != null) {
                m_cHandler.removeCallbacks(m_cKeepActiveTimer);
            }
            if (m_cWakeLock != null) {
                m_cWakeLock.release();
                m_cWakeLock = null;
                Log.d(TAG, "Wake lock released");
            }
        }
    }

    /**
     * Adds six items after those from the base class: undo, dictionary, share, status, help and
     * settings.
     */
    @Override
    protected ArrayList<GenericOptionList.GenericOption> getTitleBarMenuItems() {
        ArrayList<GenericOptionList.GenericOption> arrayItems = super.getTitleBarMenuItems();
        if (arrayItems == null) {
            arrayItems = new ArrayList<> ();
        }
        arrayItems.add(new GenericOptionList.GenericOption(MENUOPTION_UNDO, getString(R.string.undo), R.drawable.menu_up_dark));
        arrayItems.add(new GenericOptionList.GenericOption(MENUOPTION_DICTIONARY, getString(R.string.dictionary_list), R.drawable.menu_dictionary_dark));
        arrayItems.add(new GenericOptionList.GenericOption(MENUOPTION_SHARE, getString(R.string.share), R.drawable.menu_share_dark));
        arrayItems.add(new GenericOptionList.GenericOption(MENUOPTION_STATUS, getString(R.string.status), R.drawable.menu_status_dark));
        arrayItems.add(new GenericOptionList.GenericOption(MENUOPTION_HELP, getString(R.string.help), R.drawable.menu_help_dark));
        arrayItems.add(new GenericOptionList.GenericOption(MENUOPTION_SETTINGS, getString(R.string.action_settings), R.drawable.menu_settings_dark));
        return arrayItems;
    }

    @Override
    protected boolean onTitleBarMenuItem(GenericOptionList.GenericOption optionItem) {
        // Handled IDs return true; for any other ID the base class's result is returned.
        boolean bResult = super.onTitleBarMenuItem(optionItem);
        switch (optionItem.m_iID) {
            case MENUOPTION_SETTINGS:
                onSettings();
                bResult = true;
                break;
            case MENUOPTION_START_VOICE_LISTENING:
                startVoiceListening();
                bResult = true;
                break;
            case MENUOPTION_STOP_VOICE_LISTENING:
                stopVoiceListening();
                bResult = true;
                break;
            case MENUOPTION_STATUS:
                onStatus();
                bResult = true;
                break;
            case MENUOPTION_HELP:
                onHelp(false);
                bResult = true;
                break;
            case MENUOPTION_SHARE:
                onTitleBarShare();
                bResult = true;
                break;
            case MENUOPTION_DICTIONARY:
                onTitleBarDictionaryList();
                bResult = true;
                break;
            case MENUOPTION_UNDO:
                onTitleBarUndo();
                bResult = true;
                break;
        }
        return bResult;
    }

    /**
     * A tap on the already selected box enters edit mode unless text is selected in it. A tap on
     * another box deselects the old one, selects the new one in replace mode and scrolls it into
     * view.
     */
    protected void onSelectVoiceViewBox(VoiceParser.VoiceEntry voiceEntry, VoiceTextView voiceViewSelected) {
        if (voiceEntry != null && voiceViewSelected != null) {
            if (voiceEntry == m_cVoiceEntrySelected && voiceViewSelected == m_cVoiceViewSelected) {
                // Already selected: switch to edit mode unless text is selected.
                VoiceTextEditView viewCheck = m_cVoiceViewSelected.getVoiceTextEditView();
                if (viewCheck == null || viewCheck.isTextSelected() == false) {
                    editMode(true);
                }
            }
            else {
                deselectVoiceViewBox();
                m_cVoiceEntrySelected = voiceEntry;
                m_cVoiceViewSelected = voiceViewSelected;
                m_cVoiceViewSelected.setSelected(true);
                updateSpeechMode(SPEECHMODE_LISTENING);
                m_iVoiceMode = VOICE_MODE_REPLACE;
                m_cVoiceViewSelected.setWordMode(VoiceTextEditView.WORDMODE_REPLACE);
                scrollIntoView(voiceEntry);
            }
        }
    }

    /**
     * The selection is cleared before the old entry is redrawn, so its view comes back unselected
     * and out of edit mode. The view is unmarked only while it is still in the display, since
     * merges and deletes can have removed it.
     */
    protected void onDeselectVoiceViewBox(VoiceParser.VoiceEntry voiceEntry, View voiceView) {
        LinearLayout linearLayoutDisplay = findViewById(R.id.linearLayoutDisplay);
        if (m_cVoiceViewSelected != null && isChild(linearLayoutDisplay, m_cVoiceViewSelected)) {
            m_cVoiceViewSelected.setSelected(false);
        }
        VoiceParser.VoiceEntry entrySelected = m_cVoiceEntrySelected;
        m_cVoiceEntrySelected = null;
        m_cVoiceViewSelected = null;
        if (entrySelected != null) {
            updateVoiceTextDisplay(entrySelected);
        }
        updateSpeechMode(SPEECHMODE_LISTENING);
        m_iLastSelectedWordIndex = -1;
    }

    /**
     * Searches the whole subtree depth first and stops at the first match.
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

    /**
     * Does nothing unless both halves of the selection are set.
     */
    protected void deselectVoiceViewBox() {
        if (m_cVoiceEntrySelected != null && m_cVoiceViewSelected != null) {
            onDeselectVoiceViewBox(m_cVoiceEntrySelected, m_cVoiceViewSelected);
        }
    }

    /**
     * Reads edit mode from the selected view itself, so with no selection it is false.
     */
    protected boolean isInTextEditMode() {
        return (m_cVoiceViewSelected == null) ? false : m_cVoiceViewSelected.isInEditMode();
    }

    /**
     * In edit mode, this switches to replacing the selection with the next speech. Otherwise it
     * enters edit mode and shows the spoken form of the edit command.
     */
    protected void onVoiceTextMenuEdit() {
        if (isInTextEditMode()) {
            updateSpeechMode(SPEECHMODE_REPLACING);
            onVoiceModeChanged(VOICE_MODE_REPLACE);
        }
        else {
            editMode(true);
            int iBox = m_cVoiceParser.indexOf(m_cVoiceEntrySelected) + 1;
            updateStatus(Utility.getString(getString(R.string.command_example_edit), Integer.toString(iBox)), STATUSUPDATE_PRIORITY_MEDIUM);
        }
    }

    /**
     * Turns edit mode for the selected box on or off and redraws it. On sets replace mode, and off
     * sets new-entry mode. While editing, the scroll view stops scrolling on its own when the box
     * is shorter than the main layout.
     */
    protected void editMode(boolean bOn) {
        if (m_cVoiceEntrySelected != null) {
            m_bInEditMode = bOn;
            updateVoiceTextDisplay(m_cVoiceEntrySelected);
            updateSpeechMode(SPEECHMODE_INSERTING);
            // The prompt is set to inserting whether edit mode is turned on or off.
            if (m_bInEditMode == false) {
                m_iVoiceMode = VOICE_MODE_NEW;
            }
            else {
                m_iVoiceMode = VOICE_MODE_REPLACE;
            }
            if (bOn) {
                View voiceViewSelected = m_hashIDToView.get(m_cVoiceEntrySelected.ID);
                int iViewHeight = voiceViewSelected.getMeasuredHeight();
                int iLayoutHeight = findViewById(R.id.relativeLayoutMain).getMeasuredHeight();
                if (iViewHeight < iLayoutHeight) {
                    ((VoiceScrollView)findViewById(R.id.scrollViewDisplay)).setSupressScroll(m_hashIDToView.get(m_cVoiceEntrySelected.ID));
                }
            }
            else {
                ((VoiceScrollView)findViewById(R.id.scrollViewDisplay)).setSupressScroll(null);
            }
            // A new edit session starts with no remembered word, so the first tap never counts as
            // a second tap.
            m_iLastSelectedWordIndex = -1;
        }
    }

    /**
     * The next recognized speech will be inserted at the start of the selected word.
     */
    protected void onVoiceTextMenuAdd() {
        updateSpeechMode(SPEECHMODE_INSERTING);
        onVoiceModeChanged(VOICE_MODE_INSERT);
    }

    /**
     * Deletes the selected text of the selected box. If nothing is left, the whole entry is
     * deleted and the status shows its former number. Otherwise the shortened text is stored and
     * redrawn. Both paths form one change-log group.
     */
    protected void onVoiceTextMenuDelete() {
        if (m_cVoiceViewSelected != null) {
            VoiceTextEditView voiceTextView = m_cVoiceViewSelected.getVoiceTextEditView();
            Database.DB.beginChangeLog();
            voiceTextView.deleteSelectedText();
            m_cVoiceEntrySelected.Text = voiceTextView.getText();
            if (m_cVoiceEntrySelected.Text == null || m_cVoiceEntrySelected.Text.length() == 0) {
                // The number is read before deletion, because afterwards the entry is no longer in
                // the parser.
                int iBox = m_cVoiceParser.indexOf(m_cVoiceEntrySelected) + 1;
                deleteVoiceEntry(m_cVoiceEntrySelected);
                updateStatus(Utility.getString(getString(R.string.command_example_delete), Integer.toString(iBox)), STATUSUPDATE_PRIORITY_MEDIUM);
            }
            else {
                updateVoiceEntryDB(m_cVoiceEntrySelected);
                updateVoiceTextDisplay(m_cVoiceEntrySelected);
            }
            Database.DB.endChangeLog();
        }
    }

    /**
     * Deletes the box the toolbar belongs to, selected or not, as one change-log group.
     */
    protected void onVoiceTextMenuDeleteEntry(View voiceView) {
        if (voiceView != null) {
            VoiceParser.VoiceEntry voiceEntry = getVoiceEntry(voiceView);
            if (voiceEntry != null) {
                Database.DB.beginChangeLog();
                int iBox = m_cVoiceParser.indexOf(voiceEntry) + 1;
                deleteVoiceEntry(voiceEntry);
                updateStatus(Utility.getString(getString(R.string.command_example_delete), Integer.toString(iBox)), STATUSUPDATE_PRIORITY_MEDIUM);
                Database.DB.endChangeLog();
            }
        }
    }

    /**
     * Toggles a period after the first selected word. With no trailing punctuation, "." is
     * inserted at the word's end; with one, the last character is removed. For example, "word"
     * gains "." at EndIndex 4, while "word," loses the comma. Space placements are ignored.
     */
    protected void onVoiceTextMenuPeriod(View view) {
        if (m_cVoiceViewSelected != null && m_cVoiceViewSelected.isInEditMode()) {
            VoiceTextEditView voiceTextView = m_cVoiceViewSelected.getVoiceTextEditView();
            Database.DB.beginChangeLog();
            ArrayList<VoiceTextEditView.TextPlacement> arrayTextPlacements = voiceTextView.getSelectedTextPlacements();
            String sNewText = ".";
            String sSourceText = m_cVoiceEntrySelected.Text;

            if (arrayTextPlacements != null && arrayTextPlacements.size() > 0) {
                VoiceTextEditView.TextPlacement textPlacement = arrayTextPlacements.get(0);
                // Spaces and insert-before-space positions are not words, so the toggle only
                // applies to a real word.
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

    /**
     * Joins the first selected word with the previous word, at its start index, then stores and
     * redraws the box.
     */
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

    /**
     * Joins the first selected word with the next word, at its start index.
     */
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

    /**
     * Toggles capitalization of the first selected word.
     */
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

    /**
     * Opens a prompt to replace, or insert into, the selected text by typing. Trailing ".", ",",
     * "!" and "?" are stripped, so "end?!" becomes "end". OK applies the edit, and the third
     * button also opens the dictionary editor with the same texts.
     */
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
                // The word mode of the edit view picks the replace prompt or the insert prompt.
                if (editView.getWordMode() == VoiceTextEditView.WORDMODE_REPLACE) {
                    showEditPrompt(getString(R.string.replace_selected_text), sOriginalText, getString(R.string.ok), getString(R.string.cancel), getString(R.string.add), InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE, new OnEditPromptListener() {
                                        @Override
                                        public void onEditPrompt(String sText, int iSelectedButton) {
                                            // The selection and entry are read again when the
                                            // button is pressed, since they may have changed while
                                            // the prompt was open.
                                            if (iSelectedButton == OnEditPromptListener.BUTTON1 || iSelectedButton == OnEditPromptListener.BUTTON3) {
                                                ArrayList<VoiceTextEditView.TextPlacement> arrayTextPlacements = editView.getSelectedTextPlacements();
                                                VoiceParser.VoiceEntry voiceEntry = (VoiceParser.VoiceEntry) getVoiceTextView(editView).getTag();
                                                if (arrayTextPlacements.size() > 0 && voiceEntry != null) {
                                                    int iStart = arrayTextPlacements.get(0).StartIndex;
                                                    // The end comes from the stripped length, so
                                                    // trailing punctuation is kept. For selected text
                                                    // "end?!" starting at 10, characters 10 to 13 are
                                                    // replaced and "?!" stays.
                                                    int iEnd = iStart + sOriginalTextFinal.length();
                                                    VoiceParser.replaceTextIntoEntry(voiceEntry, sText, iStart, iEnd);
                                                    editView.setText(voiceEntry.Text, VoiceTextEditView.SET_ACTION_REPLACE);
                                                    updateVoiceEntryDB(voiceEntry);
                                                    updateVoiceTextDisplay(voiceEntry);
                                                }
                                                // The third button also creates a dictionary rule
                                                // from the original to the typed text, both trimmed,
                                                // with scope 0.
                                                if (iSelectedButton == OnEditPromptListener.BUTTON3) {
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
                    // Insert mode starts the prompt empty and inserts at the first selected
                    // position.
                    showEditPrompt(getString(R.string.insert_new_text), "", getString(R.string.ok), getString(R.string.cancel), getString(R.string.add), InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE, new OnEditPromptListener() {
                                        @Override
                                        public void onEditPrompt(String sText, int iSelectedButton) {
                                            if (iSelectedButton == OnEditPromptListener.BUTTON1 || iSelectedButton == OnEditPromptListener.BUTTON3) {
                                                ArrayList<VoiceTextEditView.TextPlacement> arrayTextPlacements = editView.getSelectedTextPlacements();
                                                VoiceParser.VoiceEntry voiceEntry = (VoiceParser.VoiceEntry) getVoiceTextView(editView).getTag();
                                                if (arrayTextPlacements.size() > 0) {
                                                    VoiceParser.insertTextIntoEntry(voiceEntry, sText, arrayTextPlacements.get(0).StartIndex);
                                                    editView.setText(voiceEntry.Text, VoiceTextEditView.SET_ACTION_INSERT);
                                                    updateVoiceEntryDB(voiceEntry);
                                                    updateVoiceTextDisplay(voiceEntry);
                                                }
                                                // The rule for an insert has empty source text.
                                                if (iSelectedButton == OnEditPromptListener.BUTTON3) {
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

    /**
     * Removes an entry from selection, parser, database and display in that order, then renumbers
     * the boxes after it.
     */
    protected void deleteVoiceEntry(VoiceParser.VoiceEntry voiceEntry) {
        // The index is read first, because after removeEntry the entry has no index.
        int iIndex = m_cVoiceParser.indexOf(voiceEntry);
        // Deselecting comes before removal, so the view is still in the layout when it is
        // unmarked.
        if (voiceEntry == m_cVoiceEntrySelected) {
            deselectVoiceViewBox();
        }
        m_cVoiceParser.removeEntry(voiceEntry);
        deleteVoiceEntryDB(voiceEntry);
        removeVoiceTextDisplay(voiceEntry);
        // Only boxes from the removed index on change number.
        updateVoiceEntryNumbers(iIndex);
    }

    /**
     * Rows of the current subject, sorted by orderdate, which gives the box order.
     */
    protected Cursor getVoiceTextCursor() {
        return Database.DB.getVoiceTexts("subjectid=?", new String[]{Long.toString(m_lCurrentSubjectID)}, "orderdate");
    }

    /**
     * Reloads every box of the current subject from the database into the parser and rebuilds the
     * display, then jumps to the last box without animation. The entries are new objects, so any
     * earlier selection is dropped during the rebuild.
     */
    protected void loadVoiceTexts() {
        if (Database.DB != null) {
            Cursor cursor = null;
            try {
                // The parser and both ID maps are cleared before reading, so no entries from
                // another subject remain.
                m_cVoiceParser.clear();
                m_hashIDToView.clear();
                m_hashIDToVoiceEntry.clear();
                cursor = getVoiceTextCursor();
                if (cursor != null) {
                    boolean bLoop = cursor.moveToFirst();
                    while (bLoop) {
                        VoiceParser.VoiceEntry voiceEntry = new VoiceParser.VoiceEntry();
                        voiceEntry.ID = cursor.getLong(Database.VoiceText.COL_ID);
                        voiceEntry.Text = cursor.getString(Database.VoiceText.COL_TEXT);
                        m_cVoiceParser.addEntry(voiceEntry);
                        m_hashIDToVoiceEntry.put(voiceEntry.ID, voiceEntry);
                        bLoop = cursor.moveToNext();
                    }
                    cursor.close();
                    cursor = null;
                    // Update display:
                    updateVoiceTextDisplay();
                    // The jump is not animated and uses no delay; scrollIntoView retries itself
                    // until the scroll view has been measured.
                    if (m_cVoiceParser.getEntryCount() > 0) {
                        scrollIntoView(m_cVoiceParser.getEntry(m_cVoiceParser.getEntryCount() - 1), false, 0);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "loadVoiceTexts()", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Writes the entry's text and modification time. ID 0 is treated as a new row, which gets the
     * current time as create and order date and the current subject and folder; the ordering by
     * orderdate puts it last.
     */
    protected void updateVoiceEntryDB(VoiceParser.VoiceEntry voiceEntry) {
        Database db = Database.DB;
        if (db == null) {
            Log.d(TAG, "updateVoiceEntry() - DB not available");
        }
        else {
            long lNow = System.currentTimeMillis();
            ContentValues cv = new ContentValues();
            cv.put("text", voiceEntry.Text);
            cv.put("lastmodified", lNow);
            if (voiceEntry.ID == 0) {
                cv.put("createdate", lNow);
                cv.put("lastmodified", lNow);
                cv.put("orderdate", lNow);
                cv.put("subjectid", m_lCurrentSubjectID);
                cv.put("folderid", m_lCurrentFolderID);
            }
            // The returned row ID is adopted when it differs from the entry's ID, which happens
            // when a new row is inserted, and the ID map is updated to match.
            long lRowID = Database.DB.updateVoiceText(cv, voiceEntry.ID);
            if (lRowID != voiceEntry.ID) {
                voiceEntry.ID = lRowID;
                m_hashIDToVoiceEntry.put(lRowID, voiceEntry);
            }
        }
    }

    /**
     * Deletes the row and drops the ID from the entry map. Without a database nothing is deleted,
     * and the caller's parser and display changes still stand.
     */
    protected void deleteVoiceEntryDB(VoiceParser.VoiceEntry entryDelete) {
        if (Database.DB == null)
        {
            Log.d(TAG, "deleteVoiceEntry() - DB not available");
            return;
        }
        Database.DB.deleteVoiceText(entryDelete.ID);
        if (m_hashIDToVoiceEntry.containsKey(entryDelete.ID))
        {
            m_hashIDToVoiceEntry.remove(entryDelete.ID);
        }
    }

    /**
     * Smooth scroll with no delay.
     */
    protected void scrollIntoView(VoiceParser.VoiceEntry entry)
    {
        scrollIntoView(entry, true, 0);
    }

    /**
     * Scrolls only when the box's bottom edge is outside the visible range. A box above the view
     * is shown from its top when it fits in the view; otherwise the view scrolls so that the box's
     * bottom edge sits at the bottom. A box without a view is ignored.
     */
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
                // Before layout the measured height is zero, so this call is repeated after 100 ms
                // until a real height is available.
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

    /**
     * Closes the activity; onPause and onDestroy then stop listening and close the database.
     */
    protected void onCommandExit()
    {
        this.finish();
    }

    /**
     * Replaces text case-insensitively, in the selected box only, or else in the last five boxes,
     * newest first. Occurrences are counted before replacing, and the count is shown in a toast.
     * For seven boxes, indices 6 down to 2 are changed.
     */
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

        Log.d(TAG, "onCommandReplace(" + sReplaceSource + ", " + sReplaceTarget + ")");
        String sNotification = this.getString(R.string.replace_notification);

        // Empty source or target text returns before the change log is opened.
        int iInstances = 0;

        Database.DB.beginChangeLog();
        // either if an entry is selected, only do replace on that entry, otherwise do replace on last 5 entries.
        VoiceParser.VoiceEntry entry;
        if (m_cVoiceEntrySelected != null)
        {
            entry = m_cVoiceEntrySelected;
            iInstances += VoiceParser.countTextInstances(entry.Text, sReplaceSource);
            entry.Text = VoiceParser.replaceTextNocase(entry.Text, sReplaceSource, sReplaceTarget);
            updateVoiceEntryDB(entry);
            updateVoiceTextDisplay(entry);
        }
        else if (m_cVoiceParser.getEntryCount() > 0)
        {
            // The lower bound is clamped to 0, so with three boxes all three are processed.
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

        // The notification template receives the count, the source text and the target text, in
        // that order.
        sNotification = Utility.getString(sNotification, Integer.toString(iInstances), sReplaceSource, sReplaceTarget);
        Toast.makeText(getContext(), sNotification, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds the title-bar icons in order: listening toggle, Bluetooth state, readback toggle and
     * subject list. Each option's field is kept for later icon updates.
     */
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

        arrayOptions.add(m_cTitleBarStatus);

        // The Bluetooth icon has no click handler; updateBluetoothStatus only shows or hides it.
        m_cTitleBarBluetoothStatus = new BaseActivity.TitleBarOption(R.drawable.title_voice_listening_light, null);
        arrayOptions.add(m_cTitleBarBluetoothStatus);

        m_cTitleBarTTS = new BaseActivity.TitleBarOption(R.drawable.title_texttovoice_on_light,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        MainActivity.this.onTTSToggle();
                    }
                });
        // Sets the readback icon's resource from the stored preference before the option is added.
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

    /**
     * Leaves edit mode first, and only a later call removes the selection.
     */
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

	/**
	 * Restores the two flags. If a selected ID was saved and the parser has that entry, the entry
	 * is selected again with its view from the ID map.
	 */
	protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
    	
    	m_bShowedHelpToast = savedInstanceState.getBoolean("m_bShowedHelpToast");
    	m_bShowedReleaseNotes = savedInstanceState.getBoolean("m_bShowedReleaseNotes");
        // The key is written only when an entry was selected at save time.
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
	
	/**
	 * Saves only the two flags and the selected row ID; entries are always reloaded from the
	 * database.
	 */
	protected void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState(outState);
    	
    	outState.putBoolean("m_bShowedHelpToast", m_bShowedHelpToast);
    	outState.putBoolean("m_bShowedReleaseNotes", m_bShowedReleaseNotes);
        if (m_cVoiceEntrySelected != null)
        {
            outState.putLong("SelectedID", m_cVoiceEntrySelected.ID);
        }
    }

    /**
     * Merges the selected box into the one above it. The first box has nothing above it and is
     * left alone.
     */
    protected void onVoiceTextMenuMergeUp() {
        if (m_cVoiceEntrySelected != null)
        {
            int iIndex = m_cVoiceParser.indexOf(m_cVoiceEntrySelected);
            if (iIndex > 0)
            {
                VoiceParser.VoiceEntry entryTarget = m_cVoiceParser.getEntry(iIndex - 1);
                mergeEntries(m_cVoiceEntrySelected, entryTarget);
                updateStatus(getString(R.string.command_example_mergeup), STATUSUPDATE_PRIORITY_MEDIUM);
            }
        }
    }

    /**
     * Merges the selected box into the one below it, unless it is the last box.
     */
    protected void onVoiceTextMenuMergeDown() {
        if (m_cVoiceEntrySelected != null)
        {
            int iIndex = m_cVoiceParser.indexOf(m_cVoiceEntrySelected);
            if ((iIndex >= 0) && (iIndex < m_cVoiceParser.getEntryCount() - 1))
            {
                VoiceParser.VoiceEntry entryTarget = m_cVoiceParser.getEntry(iIndex + 1);
                mergeEntries(m_cVoiceEntrySelected, entryTarget);
                updateStatus(getString(R.string.command_example_mergedown), STATUSUPDATE_PRIORITY_MEDIUM);
            }
        }
    }

    /**
     * Ignores null entries and merging an entry into itself, then merges using the current
     * readback setting.
     */
    protected void mergeEntries(VoiceParser.VoiceEntry entrySource, VoiceParser.VoiceEntry entryTarget)
    {
        if ((entrySource == null) || (entryTarget == null) || (entrySource == entryTarget))
        {
            // if either is null, or if both are the same
            return;
        }
        mergeEntries(entrySource, entryTarget, m_bSpeechConfirmation);
    }

    /**
     * Merges the source text into the target and deletes the source, keeping reading order. For
     * example, box 2 "a" merged into box 3 "b" stores "a b" in box 3. The separator is a newline
     * when addNewlineAfterSentence is on.
     */
    protected void mergeEntries(VoiceParser.VoiceEntry entrySource, VoiceParser.VoiceEntry entryTarget, boolean bTTSConfirm)
    {
        if ((entrySource == null) || (entryTarget == null) || (Database.DB == null))
        {
            // if either is null
            return;
        }

        // A separator is added even when one of the texts is empty.
        String sSeparator = " ";
        if (Database.DB.getPreferenceLong("addNewlineAfterSentence") == 1L)
        {
            sSeparator = "\n";
        }

        // Source above target puts the source text first; otherwise it is appended after the
        // target text.
        boolean bInsertTargetTextAfterSourceText = false;
        int iIndexSource = m_cVoiceParser.indexOf(entrySource);
        int iIndexTarget = m_cVoiceParser.indexOf(entryTarget);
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

        // The target view is fetched before any changes so it can be reselected afterwards.
        VoiceTextView viewTarget = m_hashIDToView.get(entryTarget.ID);

        // The source leaves the parser first, so the target's index already reflects the removal
        // when the boxes are renumbered.
        m_cVoiceParser.removeEntry(entrySource);
        Database.DB.beginChangeLog();
        this.deleteVoiceEntryDB(entrySource);
        this.updateVoiceEntryDB(entryTarget);
        Database.DB.endChangeLog();

        // The source view leaves the display and the target is redrawn with the merged text.
        this.removeVoiceTextDisplay(entrySource);
        this.updateVoiceTextDisplay(entryTarget);

        // The merged box becomes the selection in replace mode.
        this.onSelectVoiceViewBox(entryTarget, viewTarget);
        // Renumbering starts at the lower of the two old indices, since every box after it may
        // have moved up by one.
        this.updateVoiceEntryNumbers(Math.min(iIndexSource, iIndexTarget));

        if (bTTSConfirm)
        {
            ttsText(entryTarget.Text);
        }
    }

    /**
     * Back deselects first; only when nothing is selected does it leave the activity.
     */
    public void onBackPressed()
    {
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
                // The same menu action starts speech or stops speech already playing. Without an
                // engine, ttsText makes one.
                if (m_cTextToSpeech != null && m_cTextToSpeech.isSpeaking())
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

    /**
     * Shares the selected box's text as stored in the database, which is read again by ID.
     */
    protected void onVoiceTextMenuShare() {
        if ((m_cVoiceEntrySelected != null) && (Database.DB != null))
        {
            Cursor cursor = Database.DB.getVoiceText(m_cVoiceEntrySelected.ID);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    String sSubject = this.voicetextToString(cursor);
                    this.onShare(sSubject);
                }
                cursor.close();
            }
        }
    }

    /**
     * Speaks text with the engine. The first call without an engine only creates it, so that text
     * is not spoken. A random utterance ID makes the completion callback fire. QUEUE_FLUSH drops
     * anything still queued. Listening stops so the recognizer does not hear the readback.
     */
    protected void ttsText(String sText)
    {
        if (m_cTextToSpeech == null)
        {
            this.initializeTTS();
        }
        else if (!m_bTextToSpeechInitialized)
        {
            Log.d(TAG, "ttsText() - TTS not initialized yet");
        }
        else
        {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, UUID.randomUUID().toString());
            // The streams may still be muted from the recognizer start, so they are unmuted for
            // the speech to be heard.
            if (m_bMuted)
            {
                this.muteForVoiceBeep(false);
            }
            Log.d(TAG, "ttsText(" + sText + ")");
            m_cTextToSpeech.speak(sText, TextToSpeech.QUEUE_FLUSH, params);

            // Whether listening was on is recorded before listening is stopped, so the earlier
            // state is not lost; a second call before the first utterance completes keeps it.
            m_bWasListeningBeforeTTS = m_bWasListeningBeforeTTS || m_bListeningForVoice;
            if (m_bListeningForVoice)
            {
                stopVoiceListening();
            }
        }
    }

    /**
     * Creates the engine and marks it ready in onInit, whatever the init status. The completion
     * listener restarts listening through onTTSComplete. Failures are logged and leave the engine
     * null.
     */
    protected void initializeTTS()
    {
        try {
            Log.d(TAG, "initializeTTS()");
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
            Log.e(TAG, "initializeTTS()", e);
        }
    }

    /**
     * A tap on a word selects the box first if needed. A second tap on the same word switches
     * between insert and replace, and a first tap shows what the next speech will replace.
     */
    protected void onVoiceTextEditSelected(VoiceTextEditView view, int iSelectedWordIndex)
    {
        VoiceTextView voiceView = this.getVoiceTextView(view);
        // A tap in an unselected box selects it and goes straight into edit mode.
        if (voiceView != m_cVoiceViewSelected)
        {
            // when box is pressed to start editing text, must also select box
            VoiceParser.VoiceEntry entry = (VoiceParser.VoiceEntry)voiceView.getTag();
            onSelectVoiceViewBox(entry, m_hashIDToView.get(entry.ID));
            editMode(true);
        }
        if ((m_cVoiceViewSelected != null) && (m_cVoiceViewSelected.getVoiceTextEditView() == view))
        {
            // Tapping the same word twice in a row switches the voice mode: from replace to
            // insert, and from any other mode to replace. A negative index means no word is
            // selected and never counts as a repeat.
            if ((m_iLastSelectedWordIndex == iSelectedWordIndex) && (iSelectedWordIndex >= 0))
            {
                // same word selected twice while in replace mode: select [insert before] and update status bar
                if (m_iVoiceMode == VOICE_MODE_REPLACE)
                {
                    this.updateStatus(Utility.getString(getString(R.string.insert_before_x), view.getSelectedTextString().trim()), STATUSUPDATE_PRIORITY_MEDIUM);
                    this.onVoiceModeChanged(VOICE_MODE_INSERT);
                }
                else
                {
                    // in any other mode, select [replace] and update status bar
                    this.updateStatus(Utility.getString(getString(R.string.replacing_next_voice), view.getSelectedTextString().trim()), STATUSUPDATE_PRIORITY_MEDIUM);
                    onVoiceModeChanged(VOICE_MODE_REPLACE);
                }
            }
            else if (iSelectedWordIndex >= 0)
            {
                // display [replacing...] in status bar
                this.updateStatus(Utility.getString(getString(R.string.replacing_next_voice), view.getSelectedTextString().trim()), STATUSUPDATE_PRIORITY_MEDIUM);
            }
        }
        m_iLastSelectedWordIndex = iSelectedWordIndex;
    }

    /**
     * Only the release-notes id is built here; every other id comes from the base class.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = super.onCreateDialog(id);
        switch (id)
        {
            case DIALOG_RELEASENOTES:
                dlg = new ReleaseNotesDialog(this);
                break;
        }
        return dlg;
    }

    /**
     * Shows the release-notes dialog through the dialog id.
     */
    protected void showReleaseNotes()
    {
        this.showDialog(DIALOG_RELEASENOTES);
    }

    /**
     * Renumbers every box.
     */
    protected void updateVoiceEntryNumbers()
    {
        updateVoiceEntryNumbers(0);
    }

    /**
     * Sets each box's number from its parser index + 1, from the given index to the end. Entries
     * without a view are skipped.
     */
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
                        view.setNumber(i + 1);
                    }
                }
            }
        }
    }

    /**
     * Renumbers from this entry on only when its shown number is out of date.
     */
    protected void updateVoiceEntryNumber(VoiceParser.VoiceEntry entry)
    {
        int iIndex = m_cVoiceParser.indexOf(entry);
        VoiceTextView view = m_hashIDToView.get(entry.ID);
        if (view.getNumber() != iIndex + 1)
        {
            updateVoiceEntryNumbers(iIndex);
        }
    }

    /**
     * Unrecognized text gives 0, which callers treat as invalid because box numbers start at 1.
     */
    public static int stringToNumber(String sNumber)
    {
        return stringToNumber(sNumber, 0);
    }

    /**
     * Parses digits first, then a few spoken forms: "one" to "ten", plus "for" as 4 and "sex" as
     * 6. Anything else returns iDefault.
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
     * Parses a spoken list of box numbers, with ranges. "2 through 5" gives 2, then 3 and 4 filled
     * in, then 5. "between 2 and 5" gives the same list. Spaces, commas, line breaks, ".", "!",
     * "?" and "-" separate words, "and" is skipped, and unknown words are ignored. Empty input
     * gives an empty list.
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
        // The loop runs one step past the end and treats that step as a separator, so the last
        // word is processed.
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
                    // "through" or "threw" starts a range only after a number; before any number
                    // it is ignored.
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
                        // The inner numbers of a range are added before the endpoint itself, so "5
                        // through 2" gives 5, 3, 4, 2.
                        if (iNumber != -1)
                        {
                            if (bKeywordThrough && (iLastNumber != -1))
                            {
                                // used "through" keyword to denote "2 through 5" means add "3, 4, 5"
                                int iStart = Math.min(iLastNumber, iNumber);
                                int iEnd = Math.max(iLastNumber, iNumber);
                                for (int j = iStart + 1;j < iEnd;j++)
                                {
                                    arrayResults.add(j);
                                }
                                bKeywordThrough = false;
                            }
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
                            // Every number, including a range endpoint, becomes the start of a
                            // possible next "through" range.
                            iLastNumber = iNumber;
                        }
                    }
                }
                sEntry = "";
            }
        }
        return arrayResults;
    }

    /**
     * Selects a box by its spoken number and enters edit mode. Numbers outside 1 to the box count
     * are only logged.
     */
    protected void onCommandEdit(String sNumber)
    {
        int iNumber = stringToNumber(sNumber);
        if ((iNumber <= 0) || (iNumber > m_cVoiceParser.getEntryCount()))
        {
            Log.d(TAG, "onCommandEdit() Invalid number: " + sNumber);
        }
        else
        {
            VoiceParser.VoiceEntry entry = m_cVoiceParser.getEntry(iNumber - 1);
            onSelectVoiceViewBox(entry, m_hashIDToView.get(entry.ID));
            editMode(true);
            updateStatus(Utility.getString(getString(R.string.command_example_edit), Integer.toString(iNumber)), STATUSUPDATE_PRIORITY_MEDIUM);
        }
    }

    /**
     * Deletes boxes by spoken number. "all" asks for confirmation first and, with readback on,
     * reads the question aloud. Lists and ranges go through stringToNumbers, and every deletion is
     * one change-log group.
     */
    protected void onCommandDelete(String sNumber)
    {
        if ((sNumber == null) || (sNumber.length() == 0))
        {
            return;
        }
        // The comparison ignores case, so "All" also triggers the confirmation.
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
            // down by one. A number said twice is deleted once.
            arrayNumbers = new ArrayList<Integer>(new TreeSet<Integer>(arrayNumbers));
            int iCount = arrayNumbers.size();
            int iBox;
            int iNumber;
            VoiceParser.VoiceEntry entry;
            Database.DB.beginChangeLog();
            for (int i = iCount - 1;i >= 0;i--)
            {
                iNumber = arrayNumbers.get(i);
                // A number beyond the remaining count is skipped. With five boxes, "delete 2 and
                // 4" removes box 4 first, then box 2.
                if ((iNumber <= 0) || (iNumber > m_cVoiceParser.getEntryCount()))
                {
                    Log.d(TAG, "onCommandDelete() Invalid number: " + sNumber);
                }
                else
                {
                    entry = m_cVoiceParser.getEntry(iNumber - 1);
                    // The number shown is read back from the parser, which matches the spoken
                    // number for a valid index.
                    iBox = m_cVoiceParser.indexOf(entry) + 1;
                    this.deleteVoiceEntry(entry);
                    updateStatus(Utility.getString(getString(R.string.command_example_delete), Integer.toString(iBox)), STATUSUPDATE_PRIORITY_MEDIUM);
                }
            }
            Database.DB.endChangeLog();
        }
        else
        {
            Log.d(TAG, "onCommandDelete() Invalid numbers: " + sNumber);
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

    /**
     * Switches readback on for "YES" or "ON" and off for "NO", "OFF" or "OF". Other words are only
     * logged. The new value is stored, confirmed with a toast and shown on the title-bar icon.
     */
    protected void onCommandConfirmation(String sOption)
    {
        int iOption = -1;
        if (sOption.equalsIgnoreCase("YES") || sOption.equalsIgnoreCase("ON"))
            iOption = 1;
        else if (sOption.equalsIgnoreCase("NO") || sOption.equalsIgnoreCase("OFF") || sOption.equalsIgnoreCase("OF"))
            iOption = 0;
        else
            Log.d(TAG, "onCommandConfirmation() Unexpected parameter: " + sOption);

        if (iOption != -1)
        {
            m_bSpeechConfirmation = (iOption == 1);

            // The stored preference, not only the field, drives the title-bar icon in
            // updateTTSMode.
            Database.DB.setPreference("readbackMode", m_bSpeechConfirmation ? 1 : 0);
            Toast.makeText(getContext(), (m_bSpeechConfirmation ? R.string.confirmation_on : R.string.confirmation_off), Toast.LENGTH_SHORT).show();
            updateTTSMode();
        }
    }

    protected void onTTSComplete(String sUtteranceID)
    {
        Log.d(TAG, "onTTSComplete(" + sUtteranceID + ")");

        // Listening resumes only if it was active before the utterance, once; the record is
        // cleared. The restart is posted to m_cHandler's queue instead of running inside this
        // callback.
        if (m_bWasListeningBeforeTTS)
        {
            m_bWasListeningBeforeTTS = false;
            m_cHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    startVoiceListening();
                }
            });
        }
    }

    /**
     * Returns the default subject name if no subject has it yet. Otherwise it tries the numbered
     * form with 1, 2 and so on until a name is unused. An exception returns null.
     */
    protected String getNewDefaultSubjectName()
    {
        String sSubjectName = null;
        boolean bExistingSubjectName = false;
        Cursor cursor = null;
        try
        {
            int iHighestX = 0;
            String sSearchName = getString(R.string.default_subject_name);
            cursor = Database.DB.getVoiceSubjects("name=?", new String[] { sSearchName }, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                    bExistingSubjectName = true;
                cursor.close();
                cursor = null;
            }
            // Each pass checks one candidate name against the database, so the loop ends at the
            // first free name.
            while (true)
            {
                if (!bExistingSubjectName)
                {
                    sSubjectName = sSearchName;
                    break;
                }
                else
                {
                    bExistingSubjectName = false;
                    ++ iHighestX;
                    sSearchName = Utility.getString(getString(R.string.default_subject_name_x), Integer.toString(iHighestX));
                    cursor = Database.DB.getVoiceSubjects("name=?", new String[] { sSearchName }, null);
                    if (cursor != null)
                    {
                        if (cursor.moveToFirst())
                            bExistingSubjectName = true;
                        cursor.close();
                        cursor = null;
                    }
                }
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "getNewDefaultSubjectName()", e);
        }
        finally
        {
            if (cursor != null)
                cursor.close();
            cursor = null;
        }

        return sSubjectName;
    }

    /**
     * Returns the given subject ID when its row exists. Otherwise it creates the default folders
     * and subjects and returns whatever currentSubjectID the preference then holds. Without a
     * database it returns 0.
     */
    protected long getSubjectOrNew(long lSubjectID)
    {
        long lResultSubjectID = lSubjectID;

        if (Database.DB == null)
            lResultSubjectID = 0;
        else
        {
            Cursor cursor = null;
            boolean bSubjectExists = false;
            try
            {
                cursor = Database.DB.getVoiceSubject(lResultSubjectID);
                if (cursor != null)
                {
                    if (cursor.moveToFirst())
                        bSubjectExists = true;
                    cursor.close();
                    cursor = null;
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "getSubjectOrNew()", e);
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
                cursor = null;
            }

            // A lookup that threw also leaves bSubjectExists false, so defaults are created in
            // that case too.
            if (!bSubjectExists)
            {
                Database.DB.createDefaultFoldersAndSubjects();
                lResultSubjectID = Database.DB.getPreferenceLong("currentSubjectID");
            }
        }

        return lResultSubjectID;
    }

    /**
     * Opens the subject list; onResume then reloads settings and texts for any subject chosen
     * there.
     */
    protected void onShowSubjects()
    {
        Intent intent = new Intent(getContext(), SubjectListActivity.class);
        startActivity(intent);
    }

    /**
     * Records where the dragged box began and the open gap around it: from the bottom of the
     * previous child, or 0, to the top of the next child. For the last child, the gap ends at its
     * own bottom. The view is then drawn above the others and the press is confirmed by haptic
     * feedback.
     */
    protected boolean onDragEntryStart(View view)
    {
        Log.d(TAG, "onDragEntryStart()");
        boolean bResult = true;

        VoiceLinearLayout linearLayoutDisplay = (VoiceLinearLayout) findViewById(R.id.linearLayoutDisplay);

        // The drag start touch position was recorded by dispatchTouchEvent at ACTION_DOWN; only
        // the view's own position is taken here.
        m_fDragOriginalX = view.getLeft();
        m_fDragOriginalY = view.getTop();
        m_fDragLastX = m_fDragOriginalX;
        m_fDragLastY = m_fDragOriginalY;
        m_iDragViewStartIndex = getVoiceViewIndex(view);
        m_iDragViewShiftedIndex = m_iDragViewStartIndex;
        m_iDragNewIndex = m_iDragViewStartIndex;

        if (m_iDragViewStartIndex > 0)
            m_iDragOpenTop = linearLayoutDisplay.getChildAt(m_iDragViewStartIndex - 1).getBottom();
        else
            m_iDragOpenTop = 0;

        if (m_iDragViewStartIndex < (linearLayoutDisplay.getChildCount() - 1))
            m_iDragOpenBottom = linearLayoutDisplay.getChildAt(m_iDragViewStartIndex + 1).getTop();
        else
            m_iDragOpenBottom = linearLayoutDisplay.getChildAt(linearLayoutDisplay.getChildCount() - 1).getBottom();

        m_iDragViewInitialTop = view.getTop();
        m_iDragViewInitialBottom = view.getBottom();

        // The neighbours are found across the whole gap, skipping the dragged view itself.
        m_viewDragAboveView = findViewAbovePoint(m_iDragOpenTop);
        m_viewDragBelowView = findViewBelowPoint(m_iDragOpenBottom);

        // Push the view being dragged to the top
        linearLayoutDisplay.setTopChildIndex(linearLayoutDisplay.indexOfChild(view));

        if (view instanceof VoiceTextView)
            ((VoiceTextView) view).setDragging(true);

        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

        Log.d(TAG, "StartX = " + m_fDragStartX + ", StartY = " + m_fDragStartY);

        return bResult;
    }

    /**
     * Follows every drop. It only logs and returns true.
     */
    protected boolean onDragEntryEnd(View view, MotionEvent event)
    {
        Log.d(TAG, "onDragEntryEnd() x = " + event.getX() + ", y = " + event.getY());
        boolean bResult = true;

        return bResult;
    }

    /**
     * Puts the dragged view back at its starting index and clears every drag highlight. Removing
     * and re-adding the view, then requesting layout, undoes any positions shifted during the
     * move.
     */
    protected void onDragEntryCancel()
    {
        Log.d(TAG, "onDragEntryCancel()");
        VoiceLinearLayout linearLayoutDisplay = (VoiceLinearLayout) findViewById(R.id.linearLayoutDisplay);

        if (m_viewDrag != null)
        {
            linearLayoutDisplay.removeView(m_viewDrag);
            linearLayoutDisplay.addView(m_viewDrag, m_iDragViewStartIndex);

            ((VoiceTextView) m_viewDrag).setDragging(false);
            ((VoiceTextView) m_viewDrag).setTextViewBackgroundDrawable(null);
            m_viewDrag = null;
        }

        if (m_viewDragMergeTarget != null)
        {
            ((VoiceTextView) m_viewDragMergeTarget).setTextViewBackgroundDrawable(null);
            m_viewDragMergeTarget = null;
        }

        // Clearing the top-child index restores normal drawing order.
        m_bDragging = false;
        linearLayoutDisplay.setTopChildIndex(-1);
        linearLayoutDisplay.requestLayout();
    }

    protected int getDragOpenTop()
    {
        return m_iDragOpenTop;
    }

    protected int getDragOpenBottom()
    {
        return m_iDragOpenBottom;
    }

    /**
     * Moves the dragged view with the finger and chooses between shifting boxes to open a slot and
     * highlighting a merge target. Indices are found with getVoiceIndexOnScreen at the touch and
     * m_iDragShiftToMergePixels above and below it.
     */
    protected boolean onDragEntryMoveOld(final View view, MotionEvent event)
    {
        boolean bResult = true;

        // Update view positions
        int iY = (int) (event.getY() - m_fDragStartY) + (int) m_fDragOriginalY;
        // The view follows the finger vertically only; its left edge and size stay as they were.
        int iX = view.getLeft();
        int iWidth = view.getWidth();
        int iHeight = view.getHeight();
        m_viewDrag.layout(iX, iY, iX + iWidth, iY + iHeight);

        // See where view is being dropped to
        LinearLayout linearLayoutDisplay = (LinearLayout) findViewById(R.id.linearLayoutDisplay);
        // Inside the open gap the proposed index stays where it is, and a probe that finds nothing
        // counts as the current index.
        int iCurrentIndex = getVoiceIndexOnScreen(iY);          // Index of view based on its current position
        int iMergeIndexDown = getVoiceIndexOnScreen(iY + m_iDragShiftToMergePixels);
        int iMergeIndexUp = getVoiceIndexOnScreen(iY - m_iDragShiftToMergePixels);

        // Inside the open slot the view stays at its current proposed index
        if ((iY >= getDragOpenTop()) && (iY <= getDragOpenBottom()))
            iCurrentIndex = m_iDragViewShiftedIndex;
        if (iMergeIndexDown == -1)
            iMergeIndexDown = iCurrentIndex;
        if (iMergeIndexUp == -1)
            iMergeIndexUp = iCurrentIndex;

        // Shift views as needed to allow add position
        if ((m_iDragViewShiftedIndex >= 0) && (iCurrentIndex >= 0) && (m_iDragViewShiftedIndex != iCurrentIndex))
        {
            // Boxes between the old proposed index and the new one are moved by the dragged view's
            // height plus padding and margins: down when the slot moves up, and up when it moves
            // down.
            int iStart;
            int iStop;

            if (m_iDragViewShiftedIndex > iCurrentIndex)
            {
                iStart = iCurrentIndex + 1;
                iStop = m_iDragViewShiftedIndex;
            }
            else
            {
                iStart = m_iDragViewShiftedIndex + 1;
                iStop = iCurrentIndex;
            }

            iHeight = iHeight + view.getPaddingTop() + view.getPaddingBottom();
            iHeight = iHeight + ((LinearLayout.LayoutParams) view.getLayoutParams()).bottomMargin;
            iHeight = iHeight + ((LinearLayout.LayoutParams) view.getLayoutParams()).topMargin;

            // The range is clamped to existing children, since the index found on screen can be
            // the child count.
            if (iStop >= linearLayoutDisplay.getChildCount())
                iStop = linearLayoutDisplay.getChildCount() - 1;
            if (iStart < 0)
                iStart = 0;

            // Shift view old entries to clear space
            for (int i = iStart; i <= iStop; ++i)
            {
                View viewShift = linearLayoutDisplay.getChildAt(i);
                iY = viewShift.getTop();
                if (m_iDragViewShiftedIndex > iCurrentIndex)
                    iY = iY + iHeight;
                else
                    iY = iY - iHeight;
                iX = view.getLeft();
                iWidth = view.getWidth();
                viewShift.layout(iX, iY, iX + iWidth, iY + viewShift.getHeight());
            }
            m_iDragViewShiftedIndex = iCurrentIndex;

            // The status shows the spoken form of the move, with 1-based numbers, or is cleared
            // when the slot is back at the start.
            if (iCurrentIndex == m_iDragViewStartIndex)
                updateStatus("", STATUSUPDATE_PRIORITY_LOW);
            else if (iCurrentIndex < m_iDragViewStartIndex)
                updateStatus(Utility.getString(getString(R.string.command_example_move_before),
                        Integer.toString(m_iDragViewStartIndex + 1),
                        Integer.toString(iCurrentIndex + 1)), STATUSUPDATE_PRIORITY_LOW);
            else if (iCurrentIndex != m_iDragViewStartIndex)
                updateStatus(Utility.getString(getString(R.string.command_example_move_after),
                        Integer.toString(m_iDragViewStartIndex + 1),
                        Integer.toString(iCurrentIndex + 1)), STATUSUPDATE_PRIORITY_LOW);
            else
                updateStatus("", STATUSUPDATE_PRIORITY_LOW);
        }
        else if ((iCurrentIndex == iMergeIndexDown) && (iCurrentIndex == iMergeIndexUp))
        {
            // No move and no merge: clear any combine highlight
            if (m_viewDragMergeTarget != null)
            {
                ((VoiceTextView) m_viewDragMergeTarget).setTextViewBackgroundDrawable(null);
                ((VoiceTextView) m_viewDrag).setTextViewBackgroundDrawable(null);
                m_viewDragMergeTarget = null;

                if (iCurrentIndex < m_iDragViewStartIndex)
                    updateStatus(Utility.getString(getString(R.string.command_example_move_before),
                            Integer.toString(m_iDragViewStartIndex + 1),
                            Integer.toString(iCurrentIndex + 1)), STATUSUPDATE_PRIORITY_LOW);
                else if (iCurrentIndex != m_iDragViewStartIndex)
                    updateStatus(Utility.getString(getString(R.string.command_example_move_after),
                            Integer.toString(m_iDragViewStartIndex + 1),
                            Integer.toString(iCurrentIndex + 1)), STATUSUPDATE_PRIORITY_LOW);
                else
                    updateStatus("", STATUSUPDATE_PRIORITY_LOW);
            }
        }
        else
        {
            // Highlight the view we are dragging over as a combine target
            if (m_viewDragMergeTarget != null)
            {
                ((VoiceTextView) m_viewDragMergeTarget).setTextViewBackgroundDrawable(null);
                ((VoiceTextView) m_viewDrag).setTextViewBackgroundDrawable(null);
                m_viewDragMergeTarget = null;
            }

            // When the lower probe matches the current index, the box above is the merge target
            // (upper probe index + 1); otherwise it is the box found by the lower probe.
            int iMergeIndex;
            if (iCurrentIndex == iMergeIndexDown)
                iMergeIndex = iMergeIndexUp + 1;
            else
                iMergeIndex = iMergeIndexDown;

            // Only an index inside the layout is highlighted, and the status shows the combine
            // command with both box numbers.
            if ((iMergeIndex >= 0) && (iMergeIndex < linearLayoutDisplay.getChildCount()))
            {
                VoiceTextView viewCombiner = (VoiceTextView) linearLayoutDisplay.getChildAt(iMergeIndex);
                viewCombiner.setTextViewBackgroundDrawable(getResources().getDrawable(R.drawable.voice_box_drag_merge_target));
                ((VoiceTextView) m_viewDrag).setTextViewBackgroundDrawable(getResources().getDrawable(R.drawable.voice_box_drag_merge_target));

                m_viewDragMergeTarget = viewCombiner;
                updateStatus(Utility.getString(getString(R.string.command_example_combine),
                        Integer.toString(m_iDragViewStartIndex + 1) + " " + Integer.toString(iMergeIndex + 1)),
                        STATUSUPDATE_PRIORITY_LOW);
            }
        }

        // The last touch position is kept after every move.
        m_fDragLastX = event.getX();
        m_fDragLastY = event.getY();

        return bResult;
    }

    /**
     * Returns the box whose bottom is closest to y while at or above it, skipping the dragged
     * view. It returns null when no box qualifies. Every child is taken to be a VoiceTextView.
     */
    protected VoiceTextView findViewAbovePoint(int y)
    {
        VoiceTextView viewResult = null;
        LinearLayout linearLayoutDisplay = (LinearLayout) findViewById(R.id.linearLayoutDisplay);
        int iClosestDiff = 0;
        int iChildCount = linearLayoutDisplay.getChildCount();
        for (int i = 0; i < iChildCount; ++i)
        {
            VoiceTextView viewCheck = (VoiceTextView) linearLayoutDisplay.getChildAt(i);
            if (m_viewDrag != viewCheck)
            {
                // A negative difference means the box ends below y and is skipped.
                int iDiff = y - viewCheck.getBottom();
                if (iDiff >= 0)
                {
                    if ((viewResult == null) || (iDiff < iClosestDiff))
                    {
                        viewResult = viewCheck;
                        iClosestDiff = iDiff;
                    }
                }
            }
        }

        return viewResult;
    }

    /**
     * Returns the box whose top is closest to y while at or below it, skipping the dragged view,
     * or null.
     */
    protected VoiceTextView findViewBelowPoint(int y)
    {
        VoiceTextView viewResult = null;
        LinearLayout linearLayoutDisplay = (LinearLayout) findViewById(R.id.linearLayoutDisplay);
        int iClosestDiff = 0;
        int iChildCount = linearLayoutDisplay.getChildCount();
        for (int i = 0; i < iChildCount; ++i)
        {
            VoiceTextView viewCheck = (VoiceTextView) linearLayoutDisplay.getChildAt(i);
            if (m_viewDrag != viewCheck)
            {
                int iDiff = viewCheck.getTop() - y;
                if (iDiff >= 0)
                {
                    if ((viewResult == null) || (iDiff < iClosestDiff))
                    {
                        viewResult = viewCheck;
                        iClosestDiff = iDiff;
                    }
                }
            }
        }

        return viewResult;
    }

  /**
   * Drag step: the view follows the finger. Leaving the open gap shifts the boxes passed over into
   * it. Coming within reach of the boxes next to the gap highlights one as a merge target.
   * Returning to the gap clears any highlight.
   */
  protected boolean onDragEntryMove(View view, MotionEvent event)
  {
    boolean bResult = true;

    // The view's new top is its original top plus the finger's travel. For an original top of 300,
    // a start at 320 and a finger now at 420, the top becomes 400.
    int iTop = (int)(event.getY() - this.m_fDragStartY) + (int)this.m_fDragOriginalY;

    int iLeft = view.getLeft();
    int iWidth = view.getWidth();
    int iHeight = view.getHeight();

    this.m_viewDrag.layout(iLeft, iTop, iLeft + iWidth, iTop + iHeight);


    LinearLayout linearLayoutDisplay = (LinearLayout)findViewById(R.id.linearLayoutDisplay);

    int iTouchY = iTop;

    boolean bShiftViews = false;
    boolean bViewsShifted = false;
    int iShiftAmount = 0;
    int iDirection = 0;
    int iNewDragIndex = -1;

    DisplayMetrics metrics = App.getDisplayMetrics(getContext());
    // The shift and merge margin is 25 dp: 50 × density / 2, so 50 px at density 2.0.
    int iShiftSensitivity = (int)(50.0F * metrics.density / 2.0F);
    int iDownDistance = -1;
    int iUpDistance = -1;
    // Distances are positive while the dragged top is still clear of the neighbour's edge.
    if (this.m_viewDragAboveView != null) {
      iUpDistance = iTouchY - this.m_viewDragAboveView.getBottom();
    }
    if (this.m_viewDragBelowView != null) {
      iDownDistance = this.m_viewDragBelowView.getTop() - iTouchY;
    }

    // The shift distance is the view's height plus its padding and both vertical margins.
    iHeight += view.getPaddingTop() + view.getPaddingBottom();
    iHeight += ((LinearLayout.LayoutParams)view.getLayoutParams()).bottomMargin;
    iHeight += ((LinearLayout.LayoutParams)view.getLayoutParams()).topMargin;

    // Boxes shift once the dragged top rises more than the margin above the gap, or sinks below
    // the gap's bottom.
    if ((iTouchY < this.m_iDragOpenTop - iShiftSensitivity) || (iTouchY > this.m_iDragOpenBottom)) {
      Log.d(TAG, "Shifting views: DragTop = " + this.m_iDragOpenTop + ", DragBottom = " + this.m_iDragOpenBottom + ", TouchY = " + iTouchY + ", Height = " + iHeight + ", ActualHeight = " + view.getHeight());
      if (iTouchY > this.m_iDragOpenBottom) {
        bShiftViews = true;
        iDirection = 1;
      } else {
        bShiftViews = true;
        iDirection = -1;
      }
      if (bShiftViews) {
        int iChildCount = linearLayoutDisplay.getChildCount();

        for (int i = 0; i < iChildCount; i++) {
          if (i != this.m_iDragViewStartIndex)
          {
            boolean bShiftThisView = false;

            View viewChild = linearLayoutDisplay.getChildAt(i);
            // Moving down, each box whose top lies between the gap's bottom and the dragged top
            // slides up by the shift distance. The first such box gives the new index, one further
            // on while the touch has not yet passed the view's original bottom.
            if (iDirection == 1) {
              if ((viewChild.getTop() >= this.m_iDragOpenBottom) && (viewChild.getTop() <= iTouchY))
              {
                bShiftThisView = true;
                if (iNewDragIndex == -1) {
                  iNewDragIndex = i;

                  if (iTouchY <= this.m_iDragViewInitialBottom) {
                    iNewDragIndex++;
                  }
                }
              }
              // The shift amount is set for every child, but only children marked to shift are
              // moved.
              iShiftAmount = -1 * iHeight;
            }
            else
            {
              // Moving up, each box whose bottom lies between the dragged top and the gap's top
              // slides down. The last match in child order gives the new index, one less while the
              // touch is still at or below the original top.
              if ((viewChild.getBottom() <= this.m_iDragOpenTop) && (viewChild.getBottom() >= iTouchY))
              {
                bShiftThisView = true;
                iNewDragIndex = i;

                if (iTouchY >= this.m_iDragViewInitialTop) {
                  iNewDragIndex--;
                }
              }
              iShiftAmount = iHeight;
            }

            // Children are moved by layout only; their order in the layout changes only on drop.
            if (bShiftThisView) {
              viewChild.layout(viewChild.getLeft(), viewChild.getTop() + iShiftAmount, viewChild.getLeft() + viewChild.getWidth(), viewChild.getTop() + viewChild.getHeight() + iShiftAmount);

              bViewsShifted = true;
              Log.d(TAG, "Shifting view index " + i + " " + (iShiftAmount > 0 ? "down" : "up") + " " + iShiftAmount + " pixels" + " (Top: " + viewChild.getTop() + ", Bottom: " + viewChild.getBottom() + ")");
            }
            else if (i < 6)
            {
              Log.d(TAG, "Not shifting view index " + i + ": Top = " + viewChild.getTop() + ", Bottom = " + viewChild.getBottom());
            }
          }
        }

        // After a shift the neighbours are found again around the touch, and the gap keeps its
        // height while being anchored to the nearer neighbour.
        if (bViewsShifted) {
          this.m_viewDragAboveView = findViewAbovePoint(iTouchY);
          this.m_viewDragBelowView = findViewBelowPoint(iTouchY);

          // Keep the open gap the same height, anchored to the new neighbour
          int iHeightRange = this.m_iDragOpenBottom - this.m_iDragOpenTop;
          if (this.m_viewDragAboveView != null) {
            this.m_iDragOpenTop = this.m_viewDragAboveView.getBottom();
            this.m_iDragOpenBottom = (this.m_iDragOpenTop + iHeightRange);
          } else if (this.m_viewDragBelowView != null) {
            this.m_iDragOpenBottom = this.m_viewDragBelowView.getTop();
            this.m_iDragOpenTop = (this.m_iDragOpenBottom - iHeightRange);
          }

          // The status shows the move that a drop would make, with 1-based numbers.
          this.m_iDragNewIndex = iNewDragIndex;
          if (this.m_iDragNewIndex == this.m_iDragViewStartIndex)
          {
            updateStatus("", STATUSUPDATE_PRIORITY_LOW);
          }
          else if (this.m_iDragNewIndex < this.m_iDragViewStartIndex) {
            updateStatus(Utility.getString(getString(R.string.command_example_move_before), Integer.toString(this.m_iDragViewStartIndex + 1), Integer.toString(this.m_iDragNewIndex + 1)), STATUSUPDATE_PRIORITY_LOW);
          } else if (this.m_iDragNewIndex != this.m_iDragViewStartIndex)
          {
            updateStatus(Utility.getString(getString(R.string.command_example_move_after), Integer.toString(this.m_iDragViewStartIndex + 1), Integer.toString(this.m_iDragNewIndex + 1)), STATUSUPDATE_PRIORITY_LOW);
          }
          else
          {
            updateStatus("", STATUSUPDATE_PRIORITY_LOW);
          }
        }
      }
    }
    else if (((iUpDistance <= 0) && (this.m_viewDragAboveView != null)) || ((iDownDistance < iShiftSensitivity) && (this.m_viewDragBelowView != null))) {
      // The box above takes priority when both neighbours are within reach.
      VoiceTextView viewTarget = null;
      if ((iUpDistance <= 0) && (this.m_viewDragAboveView != null)) {
        viewTarget = this.m_viewDragAboveView;
      } else {
        viewTarget = this.m_viewDragBelowView;
      }
      // Switching from one target to another first clears the old highlight on both boxes.
      if ((this.m_viewDragMergeTarget != null) && (this.m_viewDragMergeTarget != viewTarget))
      {
        ((VoiceTextView)this.m_viewDragMergeTarget).setTextViewBackgroundDrawable(null);
        this.m_viewDragMergeTarget = null;
        ((VoiceTextView)this.m_viewDrag).setTextViewBackgroundDrawable(null);
      }

      // The target and the dragged view are both highlighted, and the status shows the combine
      // command with both box numbers.
      if (viewTarget != null) {
        int iIndex = linearLayoutDisplay.indexOfChild(viewTarget);
        viewTarget.setTextViewBackgroundDrawable(getResources().getDrawable(R.drawable.voice_box_drag_merge_target));

        ((VoiceTextView)this.m_viewDrag).setTextViewBackgroundDrawable(getResources().getDrawable(R.drawable.voice_box_drag_merge_target));
        this.m_viewDragMergeTarget = viewTarget;

        updateStatus(Utility.getString(getString(R.string.command_example_combine), Integer.toString(this.m_iDragViewStartIndex + 1) + " " + Integer.toString(iIndex + 1)), STATUSUPDATE_PRIORITY_LOW);
      }
    }
    else if (this.m_viewDragMergeTarget != null) {
      ((VoiceTextView)this.m_viewDragMergeTarget).setTextViewBackgroundDrawable(null);
      this.m_viewDragMergeTarget = null;

      ((VoiceTextView)this.m_viewDrag).setTextViewBackgroundDrawable(null);

      // Leaving merge range clears the highlight and shows the pending move again.
      if (this.m_iDragNewIndex < this.m_iDragViewStartIndex)
      {
        updateStatus(Utility.getString(getString(R.string.command_example_move_before), Integer.toString(this.m_iDragViewStartIndex + 1), Integer.toString(this.m_iDragNewIndex + 1)), STATUSUPDATE_PRIORITY_LOW);
      }
      else if (this.m_iDragNewIndex != this.m_iDragViewStartIndex)
      {
        updateStatus(Utility.getString(getString(R.string.command_example_move_after), Integer.toString(this.m_iDragViewStartIndex + 1), Integer.toString(this.m_iDragNewIndex + 1)), STATUSUPDATE_PRIORITY_LOW);
      }
      else
      {
        updateStatus("", STATUSUPDATE_PRIORITY_LOW);
      }
    }

    // The last raw touch position is stored after every move.
    this.m_fDragLastX = event.getX();
    this.m_fDragLastY = event.getY();

    return bResult;
  }


  /**
   * Ends a drag. A highlighted merge target merges the dragged box into it; otherwise the box
   * moves to m_iDragNewIndex. The highlight and the drawing order are reset either way.
   */
  protected boolean onDragEntryDrop(View view, MotionEvent event)
  {
    boolean bResult = true;

    VoiceLinearLayout linearLayoutDisplay = (VoiceLinearLayout)findViewById(R.id.linearLayoutDisplay);
    Log.d(TAG, "onDragEntryDrop() x = " + event.getX() + ", y = " + event.getY());

    // The dragging flag is cleared first, so later touch events are no longer sent to the drag
    // handlers.
    this.m_bDragging = false;
    if (view instanceof VoiceTextView) {
      ((VoiceTextView)view).setDragging(false);
    }

    if (this.m_viewDragMergeTarget != null) {
      Log.d(TAG, "onDragEntryDrop() Merging entries");

      // The target's 1-based number is read before the merge, since the merge renumbers boxes.
      int iIndex = this.m_cVoiceParser.indexOf((VoiceParser.VoiceEntry)this.m_viewDragMergeTarget.getTag());
      iIndex++;

      mergeEntries((VoiceParser.VoiceEntry)view.getTag(), (VoiceParser.VoiceEntry)this.m_viewDragMergeTarget.getTag());

      updateStatus(Utility.getString(getString(R.string.command_example_combine), Integer.toString(this.m_iDragViewStartIndex + 1) + " " + Integer.toString(iIndex)), STATUSUPDATE_PRIORITY_LOW);
    }
    else if (this.m_iDragViewStartIndex >= 0) {
      Log.d(TAG, "onDragEntryDrop() Moving entry");

      VoiceParser.VoiceEntry entryDrag = (VoiceParser.VoiceEntry)view.getTag();
      // A negative index makes moveEntry do nothing.
      moveEntry(entryDrag, this.m_iDragNewIndex);
    } else {
      Log.d(TAG, "onDragEntryDrop() Doing nothing");
    }
    if (this.m_viewDragMergeTarget != null) {
      ((VoiceTextView)this.m_viewDragMergeTarget).setTextViewBackgroundDrawable(null);
      this.m_viewDragMergeTarget = null;
    }
    // Normal drawing order is restored for the layout.
    linearLayoutDisplay.setTopChildIndex(-1);

    return bResult;
  }

  /**
   * Starts a drag on a long press unless a pinch is active, and always consumes the press.
   */
  protected boolean onDragLongClick(View view)
  {
    if (!this.m_bPinching) {
      this.m_viewDrag = view;
      this.m_bDragging = true;
      onDragEntryStart(this.m_viewDrag);
    }
    return true;
  }


  protected void onVoiceTextLongPress(VoiceTextEditView viewVoice)
  {
    // A long press on text starts a box drag only when the selected box is not being edited, or
    // when nothing is selected.
    if ((this.m_cVoiceEntrySelected == null) || (this.m_cVoiceViewSelected == null) || (!this.m_cVoiceViewSelected.isInEditMode()))
    {
      View viewVoiceTop = getVoiceTextView(viewVoice);
      onDragLongClick(viewVoiceTop);
    }
  }


  /**
   * Moves an entry to a new index in the parser, the database order and the layout, then redraws
   * and renumbers the affected range. The index refers to the list after removal, so an index at
   * or past the new count appends. For example, with five boxes, moving index 1 to 4 leaves four
   * boxes and appends the entry last.
   */
  protected void moveEntry(VoiceParser.VoiceEntry entrySource, int iNewIndex)
  {
    if ((entrySource == null) || (iNewIndex < 0)) {
      return;
    }
    LinearLayout layoutDisplay = (LinearLayout)findViewById(R.id.linearLayoutDisplay);

    boolean bAppendEnd = false;
    View viewSource = this.m_hashIDToView.get(entrySource.ID);
    // The old index is read before removal so the redraw range can cover both positions.
    int iOldIndex = this.m_cVoiceParser.indexOf(entrySource);

    this.m_cVoiceParser.removeEntry(entrySource);

    if (iNewIndex >= this.m_cVoiceParser.getEntryCount()) {
      bAppendEnd = true;
    }

    if (!bAppendEnd) {
      this.m_cVoiceParser.addEntry(iNewIndex, entrySource);
    } else {
      this.m_cVoiceParser.addEntry(entrySource);
    }
    // The order date is recomputed after the parser order is final, because reorderDBEntry reads
    // the neighbours at the new position.
    reorderDBEntry(entrySource);

    // The view is moved the same way in the layout, so view order matches parser order.
    layoutDisplay.removeView(viewSource);

    if (!bAppendEnd) {
      layoutDisplay.addView(viewSource, iNewIndex);
    } else {
      layoutDisplay.addView(viewSource);
    }

    // Boxes from the lower index up to, but not including, the higher index are redrawn.
    for (int i = Math.min(iNewIndex, iOldIndex); i < Math.max(iNewIndex, iOldIndex); i++)
    {
      updateVoiceTextDisplay(this.m_cVoiceParser.getEntry(i));
    }

    // Renumbering from the lower index covers every box whose position changed.
    updateVoiceEntryNumbers(Math.min(iNewIndex, iOldIndex));
  }

  /**
   * Touch routing for pinch and drag. While pinching, every event goes to the pinch. While
   * dragging, move, drop and cancel are handled here. When idle, the down position is recorded and
   * a second finger starts a pinch. Events not consumed go to the normal dispatch.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev)
  {
    boolean bResult = false;

    if (this.m_bPinching) {
      // If either tracked finger is gone, or fewer than two are down, the pinch completes with its
      // last positions.
      if (ev.getPointerCount() >= 2) {
        int iIndex1 = ev.findPointerIndex(this.m_iPinchID1);
        int iIndex2 = ev.findPointerIndex(this.m_iPinchID2);
        if ((iIndex1 < 0) || (iIndex2 < 0)) {
          onPinchComplete();
        } else {
          float fX1 = ev.getX(iIndex1);
          float fY1 = ev.getY(iIndex1);
          float fX2 = ev.getX(iIndex2);
          float fY2 = ev.getY(iIndex2);
          onPinchMove(fX1, fY1, fX2, fY2);
        }

      }
      else
      {
        onPinchComplete();
      }

      bResult = true;
    } else if (this.m_bDragging)
    {
      // A second finger going down cancels the drag
      int iAction = ev.getActionMasked();
      // A second finger during a drag cancels it rather than starting a pinch.
      if ((iAction == MotionEvent.ACTION_POINTER_DOWN) && (ev.getPointerCount() == 2))
      {
        onDragEntryCancel();
        bResult = true;
      } else {
        // A drop is always followed by onDragEntryEnd.
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
          onDragEntryMove(this.m_viewDrag, ev);
          bResult = true;
        }
        if (ev.getAction() == MotionEvent.ACTION_UP) {
          onDragEntryDrop(this.m_viewDrag, ev);
          onDragEntryEnd(this.m_viewDrag, ev);
          bResult = true;
        }
      }
    } else {
      // The down position is recorded on every touch, since any touch can turn into a long-press
      // drag.
      if (ev.getAction() == MotionEvent.ACTION_DOWN) {
        this.m_fDragStartX = ev.getX();
        this.m_fDragStartY = ev.getY();
      }
      // A second finger starts a pinch. The finger that is higher on screen becomes pointer 1.
      if ((ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) && (ev.getPointerCount() == 2)) {
        int iPointer1 = 0;
        int iPointer2 = 1;

        // Pointer 1 is always the upper finger
        if (ev.getY(iPointer1) > ev.getY(iPointer2)) {
          iPointer1 = 1;
          iPointer2 = 0;
        }
        this.m_fPinchStartX1 = ev.getX(iPointer1);
        this.m_fPinchStartY1 = ev.getY(iPointer1);
        this.m_fPinchStartX2 = ev.getX(iPointer2);
        this.m_fPinchStartY2 = ev.getY(iPointer2);

        this.m_fPinchLastX1 = this.m_fPinchStartX1;
        this.m_fPinchLastY1 = this.m_fPinchStartY1;
        this.m_fPinchLastX2 = this.m_fPinchStartX2;
        this.m_fPinchLastY2 = this.m_fPinchStartY2;

        this.m_iPinchID1 = ev.getPointerId(iPointer1);
        this.m_iPinchID2 = ev.getPointerId(iPointer2);

        onPinchStart();

        bResult = true;
      }
    }
    // Events not consumed above, including all single-finger touches when idle, reach the views
    // normally.
    if (!bResult) {
      bResult = super.dispatchTouchEvent(ev);
    }
    return bResult;
  }
  /**
   * Returns the index before the first box, other than the dragged one, whose top is below y. It
   * returns 0 for negative y, and the child count when nothing is found with two or more children.
   * Inside the open gap it returns -1.
   */
  protected int getVoiceIndexOnScreenOld(int iYTop) {
    int iResult = -1;

    LinearLayout layoutDisplay = (LinearLayout)findViewById(R.id.linearLayoutDisplay);
    int iChildCount = layoutDisplay.getChildCount();
    boolean bDragLocation = false;
    int iTop = 0;
    for (int iIndex = 0; iIndex < iChildCount; iIndex++) {
      View viewChild = layoutDisplay.getChildAt(iIndex);
      if (viewChild != this.m_viewDrag) {
        iTop = viewChild.getTop();
        if (iYTop < iTop) {
          iResult = iIndex - 1;
          break;
        }
      }
    }

    if (iYTop < 0) {
      iResult = 0;
    }
    if ((getDragOpenTop() <= iYTop) && (getDragOpenBottom() >= iYTop)) {
      bDragLocation = true;
    }
    if ((iChildCount >= 2) && (iResult == -1)) {
      iResult = iChildCount;
    } else if ((iChildCount < 2) && (iResult == -1)) {
      iResult = 0;
    }
    if (bDragLocation) {
      iResult = -1;
    }
    return iResult;
  }

  /**
   * Returns the index before the first box whose top lies below y; the dragged view counts from
   * the gap's top. Negative y gives 0, and a y inside the gap gives the start index. When nothing
   * is found, it returns the child count with two or more children, otherwise 0.
   */
  protected int getVoiceIndexOnScreen(int iYTop) {
    int iResult = -1;

    LinearLayout layoutDisplay = (LinearLayout)findViewById(R.id.linearLayoutDisplay);
    int iChildCount = layoutDisplay.getChildCount();
    int iTop = 0;
    for (int iIndex = 0; iIndex < iChildCount; iIndex++) {
      View viewChild = layoutDisplay.getChildAt(iIndex);
      if (viewChild != this.m_viewDrag) {
        iTop = viewChild.getTop();
        if (iYTop < iTop) {
          iResult = iIndex - 1;
          break;
        }
      }
      else
      {
        // The dragged view counts from the top of its open gap
        iTop = getDragOpenTop();
        if (iYTop <= iTop) {
          iResult = iIndex - 1;
          break;
        }
      }
    }

    if (iYTop < 0) {
      iResult = 0;
    }

    // The open gap check needs an active drag view and overrides the loop's result.
    if ((this.m_viewDrag != null) && (getDragOpenTop() <= iYTop) && (getDragOpenBottom() >= iYTop))
    {
      iResult = this.m_iDragViewStartIndex;
    }

    if ((iChildCount >= 2) && (iResult == -1)) {
      iResult = iChildCount;
    } else if ((iChildCount < 2) && (iResult == -1)) {
      iResult = 0;
    }
    return iResult;
  }
  /**
   * Child index of the view in the display layout, or -1 when it is not there.
   */
  protected int getVoiceViewIndex(View viewSearch) {
    int iResult = -1;

    LinearLayout layoutDisplay = (LinearLayout)findViewById(R.id.linearLayoutDisplay);
    int iChildCount = layoutDisplay.getChildCount();
    for (int iIndex = 0; iIndex < iChildCount; iIndex++) {
      View viewChild = layoutDisplay.getChildAt(iIndex);
      if (viewChild == viewSearch) {
        iResult = iIndex;
        break;
      }
    }
    return iResult;
  }
  /**
   * Gives the entry an order date between its neighbours. Between 1000 and 3000 it gets 2000.
   * First in the list, it gets half the next date, so 5000 gives 2500. Last in the list, it gets
   * the previous date plus 1000. When the midpoint would equal a neighbour, every entry is
   * renumbered.
   */
  protected void reorderDBEntry(VoiceParser.VoiceEntry entry) {
    long lPriorDate = -1L;
    long lAfterDate = -1L;
    long lDate = -1L;
    int iIndex = this.m_cVoiceParser.indexOf(entry);
    if (iIndex > 0) {
      lPriorDate = getOrderDate(this.m_cVoiceParser.getEntry(iIndex - 1).ID);
    }
    if (iIndex < this.m_cVoiceParser.getEntryCount() - 1) {
      lAfterDate = getOrderDate(this.m_cVoiceParser.getEntry(iIndex + 1).ID);
    }

    // Place the entry halfway between its neighbours' order dates
    if ((lPriorDate > 0L) && (lAfterDate > 0L)) {
      // Between 1000 and 1001 the midpoint is 1000, equal to the neighbour, so -1 marks that there
      // is no room.
      lDate = (lAfterDate - lPriorDate) / 2L + lPriorDate;
      if ((lDate == lAfterDate) || (lDate == lPriorDate)) {
        lDate = -1L;
      }
    } else if (lPriorDate < 0L) {
      // With no neighbour on either side, both dates are -1, and -1 / 2 truncates to 0, which is
      // stored.
      lDate = lAfterDate / 2L;
    } else if (lAfterDate < 0L) {
      lDate = lPriorDate + 1000L;
    }

    if (lDate >= 0L) {
      ContentValues cvValues = new ContentValues();
      cvValues.put("orderdate", lDate);
      Database.DB.updateVoiceText(cvValues, entry.ID);
    } else {
      // No room between the neighbours: renumber every entry
      lDate = 1000L;
      // Renumbering starts at the first entry's current date, or at 1000 when that is not
      // positive, and steps by 1000 in list order.
      if (this.m_cVoiceParser.getEntryCount() > 0) {
        lDate = getOrderDate(this.m_cVoiceParser.getEntry(0).ID);
      }
      if (lDate <= 0L) {
        lDate = 1000L;
      }

      int iEntryCount = this.m_cVoiceParser.getEntryCount();
      for (int iEntryIndex = 0; iEntryIndex < iEntryCount; iEntryIndex++) {
        VoiceParser.VoiceEntry entryLoop = this.m_cVoiceParser.getEntry(iEntryIndex);
        ContentValues cvValues = new ContentValues();
        cvValues.put("orderdate", lDate);
        Database.DB.updateVoiceText(cvValues, entryLoop.ID);
        lDate += 1000L;
      }
    }
  }
  /**
   * Reads one row's order date, or returns a marker when the row or the database is missing.
   */
  protected long getOrderDate(long lID) {
    long lResult = -1L;

    if (Database.DB == null) {
      lResult = 0L;
    } else {
      Cursor cursorVoiceEntry = Database.DB.getVoiceText(lID);
      if (cursorVoiceEntry != null) {
        if (cursorVoiceEntry.moveToFirst()) {
          // The result stays -1 when the row is not found and is 0 when there is no database,
          // which reorderDBEntry treats differently.
          lResult = cursorVoiceEntry.getLong(Database.VoiceText.COL_ORDERDATE);
        }
        cursorVoiceEntry.close();
      }
    }
    return lResult;
  }

  /**
   * Returns the box whose top-to-bottom span contains y, or else the box whose top or bottom edge
   * is nearest to y. It returns null only when the layout has no children.
   */
  protected View findViewByPosition(int iYTop)
  {
    View viewFound = null;
    View viewClosest = null;
    int iClosest = -1;

    LinearLayout layoutDisplay = (LinearLayout)findViewById(R.id.linearLayoutDisplay);

    int iChildCount = layoutDisplay.getChildCount();
    for (int iIndex = 0; iIndex < iChildCount; iIndex++) {
      View viewChild = layoutDisplay.getChildAt(iIndex);
      if ((viewChild.getTop() <= iYTop) && (viewChild.getBottom() >= iYTop)) {
        viewFound = viewChild;
        break;
      }

      int iDistance = Math.min(Math.abs(viewChild.getTop() - iYTop), Math.abs(viewChild.getBottom() - iYTop));
      if ((iClosest == -1) || (iDistance < iClosest)) {
        iClosest = iDistance;
        viewClosest = viewChild;
      }
    }

    if (viewFound == null) {
      viewFound = viewClosest;
    }

    return viewFound;
  }

  /**
   * Converts a touch y in window coordinates to a y inside the scrolled list. The scroll offset is
   * added and the scroll view's window top is subtracted. For example, a touch at 500 with a top
   * of 150 and a scroll of 300 gives 650.
   */
  protected float convertScreenYToDisplayY(float fYTop) {
    int[] aLocation = new int[2];
    findViewById(R.id.scrollViewDisplay).getLocationInWindow(aLocation);
    return (int)(fYTop + findViewById(R.id.scrollViewDisplay).getScrollY()) - aLocation[1];
  }


	/**
	 * Starts a pinch from the two finger positions. It finds the box under each finger and the box
	 * at their midpoint, and highlights the two finger boxes. For fingers at 200 and 600 the
	 * midpoint is 400. The pinch is taken only if all three boxes exist.
	 */
	protected void onPinchStart()
	{
		int iFocusPoint = 0;
		int iFocusPoint2 = 0;
		View viewPinchFocus = null;
		View viewPinchFocus2 = null;

		Log.d(TAG, "onPinchStart()");

		m_bPinching = true;
		m_viewPinchFocus = null;
		m_viewPinchFocus2 = null;

		// Determine views at the two touch points
		iFocusPoint = (int) convertScreenYToDisplayY(m_fPinchStartY1);
		iFocusPoint2 = (int) convertScreenYToDisplayY(m_fPinchStartY2);
		viewPinchFocus = findViewByPosition(iFocusPoint);
		viewPinchFocus2 = findViewByPosition(iFocusPoint2);
		if (viewPinchFocus == null || viewPinchFocus2 == null)
		{
			// Retry the lookup if a view was not found
			viewPinchFocus = findViewByPosition(iFocusPoint);
			viewPinchFocus2 = findViewByPosition(iFocusPoint2);
		}

		// View at middle of two points
		View viewPinchSplitFocus = findViewByPosition((iFocusPoint2 - iFocusPoint) / 2 + iFocusPoint);
		// With no boxes there is nothing to pinch, so the gesture is not taken as one.
		m_bPinching = (viewPinchFocus != null && viewPinchFocus2 != null && viewPinchSplitFocus != null);
		// The selected box counts as between the fingers only when its whole span lies inside
		// their vertical range.
		if (m_cVoiceViewSelected != null)
			if (m_cVoiceViewSelected.getTop() >= Math.min(iFocusPoint, iFocusPoint2) && m_cVoiceViewSelected.getBottom() <= Math.max(iFocusPoint, iFocusPoint2))
				// If selected box is between fingers, use it and not touch point
				viewPinchSplitFocus = m_cVoiceViewSelected;

		m_viewPinchFocus = viewPinchFocus;
		m_viewPinchFocus2 = viewPinchFocus2;
		m_viewPinchSplitFocus = viewPinchSplitFocus;

		// Set up initial pinch display
		if (m_viewPinchFocus != null)
			((VoiceTextView) m_viewPinchFocus).setTextViewBackgroundDrawable(getResources().getDrawable(R.drawable.voice_box_pinching));
		if (m_viewPinchFocus2 != null)
			((VoiceTextView) m_viewPinchFocus2).setTextViewBackgroundDrawable(getResources().getDrawable(R.drawable.voice_box_pinching));
	}

	/**
	 * Compares the current vertical finger gap with the gap at the start. A shrink beyond the
	 * threshold highlights the boxes between the fingers for a merge. A growth beyond it
	 * highlights the split box. For example, with a start gap of 400 and a threshold of 64, a gap
	 * of 320 means merge, 360 means nothing, and 500 means split.
	 */
	protected void onPinchMove(float x1, float y1, float x2, float y2)
	{
		float fYDistanceOriginal = 0;
		float fYDistanceCurrent = 0;

		// See if pinch (merge) or spread (split) action
		fYDistanceOriginal = Math.abs(m_fPinchStartY1 - m_fPinchStartY2);
		fYDistanceCurrent = Math.abs(y1 - y2);
		LinearLayout layoutDisplay = (LinearLayout) findViewById(R.id.linearLayoutDisplay);
		// A change in the vertical finger gap under m_fPinchMinDistance counts as no action, so
		// any merge or split highlight is removed and the status is cleared at low priority.
		if (Math.abs(fYDistanceOriginal - fYDistanceCurrent) < m_fPinchMinDistance)
		{
			((VoiceTextView) m_viewPinchSplitFocus).setTextViewBackgroundDrawable(null);	// Reset in case split spread
			// Only the boxes strictly between the two finger boxes are cleared; the finger boxes
			// keep their pinch highlight.
			int iViewIndex1 = layoutDisplay.indexOfChild(m_viewPinchFocus) + 1;
			int iViewIndex2 = layoutDisplay.indexOfChild(m_viewPinchFocus2) - 1;

			if ((iViewIndex2 - iViewIndex1) >= 0)
				clearBackgroundBetweenViews(iViewIndex1, iViewIndex2);

			m_fPinchLastX1 = x1;
			m_fPinchLastY1 = y1;
			m_fPinchLastX2 = x2;
			m_fPinchLastY2 = y2;
			updateStatus("", STATUSUPDATE_PRIORITY_LOW);
			return;
		}
		else if (fYDistanceOriginal >= fYDistanceCurrent)
		{
			// If pointers move towards each other, then consider action a merge
			int iViewIndex1 = layoutDisplay.indexOfChild(m_viewPinchFocus);
			int iViewIndex2 = layoutDisplay.indexOfChild(m_viewPinchFocus2);
			Drawable drawablePinchMerge = getResources().getDrawable(R.drawable.voice_box_pinch_entry);
			// The inner boxes are highlighted for merging; the two finger boxes keep the highlight
			// from onPinchStart.
			ArrayList<View> arrayViewsBetweenIndex = getViewsBetweenIndex(iViewIndex1 + 1, iViewIndex2 - 1);
			int iCount = arrayViewsBetweenIndex.size();
			for (int i = 0; i < iCount; i++)
			{
				((VoiceTextView) arrayViewsBetweenIndex.get(i)).setTextViewBackgroundDrawable(drawablePinchMerge);
			}
			// The status shows the combine-range command for the two finger boxes, with 1-based
			// numbers.
			updateStatus(Utility.getString(getString(R.string.command_example_combine_range), Integer.toString(iViewIndex1 + 1), Integer.toString(iViewIndex2 + 1)));
		}
		else
		{
			((VoiceTextView) m_viewPinchSplitFocus).setTextViewBackgroundDrawable(getResources().getDrawable(R.drawable.voice_box_pinch_split_focus));
			// The status shows the split command with the split box's number.
			int iViewSplitIndex = layoutDisplay.indexOfChild(m_viewPinchSplitFocus);
			updateStatus(Utility.getString(getString(R.string.command_example_split), Integer.toString(iViewSplitIndex + 1)));
		}

		m_fPinchLastX1 = x1;
		m_fPinchLastY1 = y1;
		m_fPinchLastX2 = x2;
		m_fPinchLastY2 = y2;
	}

	/**
	 * Finishes a pinch using the gap from the last move, so a pinch with no move is ignored. A
	 * merge combines every box from the first finger's box through the second into the first. A
	 * split breaks the split box into sentences. All highlights are then cleared and the pinch
	 * state is reset.
	 */
	protected void onPinchComplete()
	{
		int iViewIndex1 = 0;
		int iViewIndex2 = 0;
		float fYDistanceOriginal = 0;
		float fYDistanceCurrent = 0;

		Log.d(TAG, "onPinchComplete()");
		LinearLayout layoutDisplay = (LinearLayout) findViewById(R.id.linearLayoutDisplay);

		// See if pinch (merge) or spread (split) action
		fYDistanceOriginal = Math.abs(m_fPinchStartY1 - m_fPinchStartY2);
		// The last Y values start at the pinch's start positions and follow onPinchMove, so a pinch
		// with no move counts as no action.
		fYDistanceCurrent = Math.abs(m_fPinchLastY1 - m_fPinchLastY2);

		// Both indices are read before any merge changes the layout.
		iViewIndex1 = layoutDisplay.indexOfChild(m_viewPinchFocus);
		iViewIndex2 = layoutDisplay.indexOfChild(m_viewPinchFocus2);

		// The box list includes both finger boxes.
		ArrayList<View> arrayViewsBetweenIndex = getViewsBetweenIndex(iViewIndex1, iViewIndex2);
		clearBackgroundBetweenViews(layoutDisplay.indexOfChild(m_viewPinchFocus), layoutDisplay.indexOfChild(m_viewPinchFocus2));
		// Pending long presses are cancelled so a drag does not start after the pinch.
		m_viewPinchFocus.cancelLongPress();
		m_viewPinchFocus2.cancelLongPress();

		// Below the threshold nothing changes except the highlights being cleared.
		if (Math.abs(fYDistanceOriginal - fYDistanceCurrent) < m_fPinchMinDistance)
		{
			Log.d(TAG, "onPinchComplete() Insufficient distance, ignoring pinch");
		}
		else if (fYDistanceOriginal >= fYDistanceCurrent)
		{
			Log.d(TAG, "onPinchComplete() Pinch merge action");
			ArrayList<VoiceEntry> arrayMerge = new ArrayList<VoiceEntry>();

			for (View view : arrayViewsBetweenIndex)
			{
				arrayMerge.add((VoiceEntry) view.getTag());
			}

			// Merge with first number
			mergeEntries((VoiceEntry) m_viewPinchFocus.getTag(), arrayMerge);
		}
		else
		{
			Log.d(TAG, "onPinchComplete() Pinch split action");
			// The split uses the box chosen at pinch start, which may be the selected box.
			splitEntry((VoiceEntry) m_viewPinchSplitFocus.getTag());
		}

		// Change back to normal display
		if (m_viewPinchFocus != null)
			((VoiceTextView) m_viewPinchFocus).setTextViewBackgroundDrawable(null);
		if (m_viewPinchFocus2 != null)
			((VoiceTextView) m_viewPinchFocus2).setTextViewBackgroundDrawable(null);
		if (m_viewPinchSplitFocus != null)
			((VoiceTextView) m_viewPinchSplitFocus).setTextViewBackgroundDrawable(null);
		// The pinch flag is cleared here, so dispatchTouchEvent sends events to the views again.
		m_bPinching = false;
		m_viewPinchFocus = null;
		m_viewPinchFocus2 = null;
		m_viewPinchSplitFocus = null;

		return;
	}

	/**
	 * Returns the children from start to end, inclusive. It is empty when start is after end.
	 */
	protected ArrayList<View> getViewsBetweenIndex(int iStartIndex, int iEndIndex)
	{
		ArrayList<View> arrayResults = new ArrayList<View>();
		LinearLayout layoutDisplay = (LinearLayout) findViewById(R.id.linearLayoutDisplay);

		for (int i = iStartIndex; i <= iEndIndex; i++)
			arrayResults.add(layoutDisplay.getChildAt(i));

		return arrayResults;
	}

	/**
	 * Returns the views whose span overlaps the range between the two y values. The ends are
	 * swapped when y1 is below y2.
	 */
	protected ArrayList<View> getViewsBetweenPoints(ArrayList<View> arrayViews, int y1, int y2)
	{
		ArrayList<View> arrayResults = new ArrayList<View>();

		if (y1 > y2)
		{
			int temp = y1;
			y1 = y2;
			y2 = temp;
		}
		int iCount = arrayViews.size();
		for (int i = 0; i < iCount; i++)
		{
			View view = arrayViews.get(i);

			// A view counts when its top or bottom lies in the range, or when it covers the whole
			// range.
			if ((view.getTop() >= y1 && view.getTop() <= y2) || (view.getBottom() >= y1 && view.getBottom() <= y2) || (view.getTop() <= y1 && view.getBottom() >= y2))
				arrayResults.add(view);
		}

		return arrayResults;
	}

	/**
	 * Clears the highlight on children from start to end, inclusive, in either order.
	 */
	protected void clearBackgroundBetweenViews(int iStartIndex, int iEndIndex)
	{
		LinearLayout layoutDisplay = (LinearLayout) findViewById(R.id.linearLayoutDisplay);

		int iViewIndex1 = iStartIndex;
		int iViewIndex2 = iEndIndex;
		if (iViewIndex1 > iViewIndex2)
		{
			int iTemp = iViewIndex1;
			iViewIndex1 = iViewIndex2;
			iViewIndex2 = iTemp;
		}

		for (int i = iViewIndex1; i <= iViewIndex2; i++)
			((VoiceTextView) layoutDisplay.getChildAt(i)).setTextViewBackgroundDrawable(null);
	}

	/**
	 * Merges every other entry of the list into entryMain, in list order and without readback.
	 * Each merge keeps reading order, so boxes above the main box come before its text and boxes
	 * below come after it. Fewer than two entries does nothing. The final selection is cleared and
	 * the result is read once.
	 */
	protected void mergeEntries(VoiceEntry entryMain, ArrayList<VoiceEntry> arrayEntries)
	{
		if (arrayEntries == null || arrayEntries.size() < 2)
			return;
		Log.d(TAG, "mergeEntries() count=" + arrayEntries.size());

		int iCount = arrayEntries.size();
		for (int i = 0; i < iCount; i++)
		{
			VoiceEntry entryTarget = arrayEntries.get(i);
			if (entryTarget != entryMain)
				mergeEntries(entryTarget, entryMain, false);
		}

		// Each single merge selects the merged box, so the selection is cleared once at the end.
		deselectVoiceViewBox();

		if (m_bSpeechConfirmation)
			ttsText(entryMain.Text);
	}

	/**
	 * Splits an entry's text into sentences. The first sentence stays in the original entry, and
	 * each later one becomes a new box right after it with its own row and order date. For
	 * example, "One. Two. Three." in box 5 leaves "One." in box 5, with "Two." and "Three." as
	 * boxes 6 and 7.
	 */
	protected void splitEntry(VoiceEntry entry)
	{
		LinearLayout layoutDisplay = (LinearLayout) findViewById(R.id.linearLayoutDisplay);

		if (entry == null || entry.Text == null || entry.Text.length() == 0)
			return;
		ArrayList<String> arraySentences = VoiceParser.stringToSentenceArray(entry.Text);
		int iCount = arraySentences.size();
		VoiceEntry entryNew = null;

		// Positions in the layout and in the parser are tracked separately.
		VoiceTextView viewOriginal = m_hashIDToView.get(entry.ID);
		int iInsertViewIndex = layoutDisplay.indexOfChild(viewOriginal);
		int iInsertIndex = this.m_cVoiceParser.indexOf(entry);
		int iOriginalIndex = iInsertIndex;

		Database.DB.beginChangeLog();
		for (int i = 0; i < iCount; i++)
		{
			if (i == 0)
				entryNew = entry;
			else
				entryNew = new VoiceEntry();
			entryNew.Text = arraySentences.get(i);

			// A new sentence is stored before it enters the parser. It is written as a new row
			// dated now, and reorderDBEntry then moves its order date between its neighbours.
			updateVoiceEntryDB(entryNew);

			// The first sentence reuses the existing entry and view, so nothing is inserted for
			// it.
			if (i != 0)
			{
				this.m_cVoiceParser.addEntry(++iInsertIndex, entryNew);
				iInsertViewIndex++;
			}

			// A new view is inserted at the tracked layout position; the existing view is only
			// redrawn.
			updateVoiceTextDisplay(entryNew, 1, iInsertViewIndex);
			reorderDBEntry(entryNew);
		}
		Database.DB.endChangeLog();

		// Boxes from the original index on are renumbered, since the new boxes push the later ones
		// down.
		updateVoiceEntryNumbers(iOriginalIndex);
	}

	/**
	 * A delete action reports the text held in m_sDeletingText and then resets it. The edit is only
	 * stored when the view belongs to the selected box.
	 */
	protected void onVoiceTextEditUpdated(VoiceTextEditView view, final String sNewText, int iAction)
	{
		// Text was deleted
		if (iAction == VoiceTextEditView.VoiceTextEditListener.ACTION_DELETE)
		{
			updateStatus(Utility.getString(getString(R.string.deleted_x), m_sDeletingText), STATUSUPDATE_PRIORITY_MEDIUM);
			m_sDeletingText = null;
			m_iLastSelectedWordIndex = -1;
		}

		// The edit is stored only when the view belongs to the selected box.
		if (m_cVoiceViewSelected == null || m_cVoiceViewSelected.getVoiceTextEditView() != view)
			return;

		// The entry is read from the selected view's tag, so the edit view's text becomes the
		// entry text.
		VoiceEntry entry = (VoiceEntry) m_cVoiceViewSelected.getTag();
		entry.Text = sNewText;

		Database.DB.beginChangeLog();
		updateVoiceEntryDB(entry);
		Database.DB.endChangeLog();

		if (m_bSpeechConfirmation)
			ttsText(entry.Text);
	}

	/**
	 * Displays a quick status update with the lowest priority
	 * @param sText status update text
	 */
	protected void updateStatus(String sText)
	{
		updateStatus(sText, STATUSUPDATE_PRIORITY_LOW);
	}

	/**
	 * Displays a quick status update for 1 second, as long as there's not a status update with a higher priority.  Status updates with lower priorities are quickly replaced.
	 * @param sText status update text
	 * @param iStatusUpdatePriority 0 = updated only if no higher priority update, >0 = always update
	 */
	protected void updateStatus(String sText, int iStatusUpdatePriority)
	{
		// The runnable shows the head of the queue and removes it. With readback on, it reads the
		// message aloud when its priority is above zero. It then checks again one second later.
		// Once the queue is empty the current update is set to null and nothing is scheduled.
		if (m_cStatusUpdateRunnable == null)
			m_cStatusUpdateRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					synchronized(m_arrayStatusUpdates)
					{
						if (m_arrayStatusUpdates.size() > 0)
						{
							StatusUpdate update = m_arrayStatusUpdates.get(0);
							m_cStatusUpdatedCurrent = update;

							TextView textViewStatus = (TextView) findViewById(R.id.textViewStatus);
							if (update != null)
								textViewStatus.setText(update.Message);

							if (m_bSpeechConfirmation && update.Priority > 0)
								ttsText(update.Message);

							m_arrayStatusUpdates.remove(0);
						}
						else
							m_cStatusUpdatedCurrent = null;

						if (m_cStatusUpdatedCurrent != null)
							scheduleNextStatusUpdate(1000);
					}
				}
			};

		// Waiting updates of lower priority at the head are dropped. The queue is cut to five
		// before adding, so it never holds more than six.
		synchronized(m_arrayStatusUpdates)
		{
			// Clear queue of lower priority items
			while (m_arrayStatusUpdates.size() > 0 && m_arrayStatusUpdates.get(0).Priority < iStatusUpdatePriority)
				m_arrayStatusUpdates.remove(0);
			// Don't let queue get too long
			while (m_arrayStatusUpdates.size() > 5)
				m_arrayStatusUpdates.remove(0);

			// Add new status update to queue
			if (iStatusUpdatePriority > 0 || m_arrayStatusUpdates.size() == 0 || m_arrayStatusUpdates.get(0).Priority <= iStatusUpdatePriority)
				m_arrayStatusUpdates.add(new StatusUpdate(sText, iStatusUpdatePriority));

			// A low-priority update on screen is replaced right away; a higher one stays for its
			// full second.
			if (m_arrayStatusUpdates.size() > 0)
			{
				if (m_cStatusUpdatedCurrent != null && m_cStatusUpdatedCurrent.Priority <= 0)
					m_cStatusUpdatedCurrent = null;	// Allow immediate update of queue when at low priority, possibly read aloud

				// If no update is currently shown, then update status immediately
				if (m_cStatusUpdatedCurrent == null)
					scheduleNextStatusUpdate();
			}
		}

		return;
	}

	/**
	 * Shows the next status as soon as the handler runs.
	 */
	protected void scheduleNextStatusUpdate()
	{
		scheduleNextStatusUpdate(0);
	}

	protected void scheduleNextStatusUpdate(long lMilliseconds)
	{
		// Removing pending runs first keeps a single runnable scheduled at any time.
		m_cHandler.removeCallbacks(m_cStatusUpdateRunnable);
		m_cHandler.postDelayed(m_cStatusUpdateRunnable, lMilliseconds);
	}

	/**
	 * Combines the spoken boxes into the first one named. Any word other than a number or "with"
	 * cancels the whole command. For example, "2 with 5" merges box 5 into box 2 and shows "2 5".
	 * A number said twice is merged once.
	 */
	protected void onCommandCombine(String sText)
	{
		if (sText == null || sText.length() == 0)
			return;

		ArrayList<Integer> arrayNumbers = new ArrayList<Integer>();
		ArrayList<VoiceEntry> arrayMerge = new ArrayList<VoiceEntry>();
		boolean bNumberFailed = false;
		VoiceEntry entryMain = null;

		ArrayList<String> arrayWords = VoiceParser.parseIntoWords(sText);
		if (arrayWords == null)
			return;
		int iCount = arrayWords.size();

		for (int i = 0; i < iCount; i++)
		{
			// The comparison ignores case, so "With" is skipped as well.
			if (arrayWords.get(i).equalsIgnoreCase("with"))
				continue;
			int iNumber = stringToNumber(arrayWords.get(i), -1);
			if (iNumber > 0)
				arrayNumbers.add(iNumber);
			else
				bNumberFailed = true;
		}

		if (!bNumberFailed)
		{
			int i;
			String sNumbers = "";
			iCount = arrayNumbers.size();
			for (i = 0; i < iCount; i++)
			{
				VoiceEntry entry;
				if (sNumbers.length() > 0)
					sNumbers += " ";
				sNumbers += arrayNumbers.get(i);

				// The first number names the main box that the others are merged into.
				entry = m_cVoiceParser.getEntry(arrayNumbers.get(i) - 1);
				if (i == 0)
					entryMain = entry;

				if (arrayMerge.indexOf(entry) < 0)
					arrayMerge.add(entry);
			}

			mergeEntries(entryMain, arrayMerge);
			updateStatus(Utility.getString(getString(R.string.command_example_combine), sNumbers), STATUSUPDATE_PRIORITY_MEDIUM);
		}
	}

	protected void onCommandSplit(String sText)
	{
		if (sText == null || sText.length() == 0)
			return;

		// Unrecognized text gives -1, and nothing is split.
		int iNumber = stringToNumber(sText, -1);
		if (iNumber > 0)
		{
			VoiceEntry entry = m_cVoiceParser.getEntry(iNumber - 1);
			splitEntry(entry);
			updateStatus(Utility.getString(getString(R.string.command_example_split), Integer.toString(iNumber)), STATUSUPDATE_PRIORITY_MEDIUM);
		}
	}

	/**
	 * Merges the boxes from the lower spoken number through the higher into the lower one. The
	 * first number must be smaller than the second, so "3 through 3" and "5 through 2" do nothing.
	 */
	protected void onCommandCombineRange(String sMinRange, String sMaxRange)
	{
		VoiceEntry entryMain = null;
		VoiceEntry entry;
		int i;
		ArrayList<VoiceEntry> arrayMerge = new ArrayList<VoiceEntry>();

		int iMin = stringToNumber(sMinRange, -1);
		int iMax = stringToNumber(sMaxRange, -1);
		if (iMin > 0 && iMax > 0 && iMin < iMax)
		{
			for (i = iMin; i <= iMax; i++)
			{
				entry = m_cVoiceParser.getEntry(i - 1);
				if (i == iMin)
					entryMain = entry;
				arrayMerge.add(entry);
			}

			mergeEntries(entryMain, arrayMerge);
			updateStatus(Utility.getString(getString(R.string.command_example_combine_range), Integer.toString(iMin), Integer.toString(iMax)), STATUSUPDATE_PRIORITY_MEDIUM);
		}
	}

	/**
	 * Toggles listening and stores the choice, so onCreate resumes it at the next launch.
	 */
	protected void onToggleListening()
	{
		if (m_bListeningForVoice)
		{
			stopVoiceListening();
			updateStatus(getString(R.string.voice_status_off), STATUSUPDATE_PRIORITY_MEDIUM);
			Database.DB.setPreference("listeningEnabled", 0L);
		}
		else
		{
			startVoiceListening();
			updateStatus(getString(R.string.listening), STATUSUPDATE_PRIORITY_MEDIUM);
			Database.DB.setPreference("listeningEnabled", 1L);
		}
	}

	protected void onCommandMoveBefore(String sBoxSource, String sBoxTarget)
	{
		if (sBoxSource == null || sBoxSource.length() == 0 || sBoxTarget == null || sBoxTarget.length() == 0)
			return;

		// Only the source is checked against the entry count. moveEntry inserts after taking the
		// box out, so a target after the source sits one index lower by then.
		int iBoxSource = stringToNumber(sBoxSource);
		int iBoxTarget = stringToNumber(sBoxTarget);
		if (iBoxSource <= 0 || iBoxTarget <= 0 || m_cVoiceParser.getEntryCount() < iBoxSource)
			return;

		// For example, moving 2 before 5 uses index 3: after box 2 is taken out, old box 5 sits at
		// index 3, so inserting there puts the moved box just before it. Moving 5 before 2 uses
		// index 1.
		moveEntry(m_cVoiceParser.getEntry(iBoxSource - 1), iBoxSource < iBoxTarget ? iBoxTarget - 2 : iBoxTarget - 1);
		updateStatus(Utility.getString(getString(R.string.command_example_move_before), Integer.toString(iBoxSource), Integer.toString(iBoxTarget)), STATUSUPDATE_PRIORITY_MEDIUM);
	}

	protected void onCommandMoveAfter(String sBoxSource, String sBoxTarget)
	{
		if (sBoxSource == null || sBoxSource.length() == 0 || sBoxTarget == null || sBoxTarget.length() == 0)
			return;

		int iBoxSource = stringToNumber(sBoxSource);
		int iBoxTarget = stringToNumber(sBoxTarget);
		if (iBoxSource <= 0 || iBoxTarget <= 0 || m_cVoiceParser.getEntryCount() < iBoxSource)
			return;

		// Moving 2 after 5 uses index 4, just past old box 5, which sits at index 3 once box 2 is
		// taken out. Moving 5 after 2 uses index 2.
		moveEntry(m_cVoiceParser.getEntry(iBoxSource - 1), iBoxSource < iBoxTarget ? iBoxTarget - 1 : iBoxTarget);
		updateStatus(Utility.getString(getString(R.string.command_example_move_after), Integer.toString(iBoxSource), Integer.toString(iBoxTarget)), STATUSUPDATE_PRIORITY_MEDIUM);
	}

	/**
	 * Selects a box by its spoken number, scrolls its top into view and shows the select command.
	 */
	protected void onCommandSelect(String sBox)
	{
		if (sBox == null || sBox.length() == 0)
			return;

		int iBox = stringToNumber(sBox);
		if (iBox > 0 && m_cVoiceParser.getEntryCount() >= iBox)
		{
			VoiceEntry entry = m_cVoiceParser.getEntry(iBox - 1);
			View view = m_hashIDToView.get(entry.ID);
			onSelectVoiceViewBox(entry, (VoiceTextView) view);
			scrollToEntry(entry);
			updateStatus(Utility.getString(getString(R.string.command_example_select), Integer.toString(iBox)), STATUSUPDATE_PRIORITY_MEDIUM);
		}
	}

	/**
	 * Scrolls smoothly so the box's top sits at the top of the list.
	 */
	protected void scrollToEntry(VoiceEntry entry)
	{
		if (entry == null)
			return;

		ScrollView scrollView = (ScrollView) findViewById(R.id.scrollViewDisplay);
		View viewDisplay = m_hashIDToView.get(entry.ID);
		scrollView.smoothScrollTo(0, viewDisplay.getTop());
	}

	/**
	 * The icon follows the stored readbackMode preference, not the field, so callers store the
	 * preference before calling this.
	 */
	protected void updateTTSMode()
	{
		if (Database.DB != null && m_cTitleBarTTS != null)
		{
			m_cTitleBarTTS.ResourceID = (Database.DB.getPreferenceLong("readbackMode") == 1) ? R.drawable.title_texttovoice_on_light : R.drawable.title_texttovoice_off_light;
			if (m_cTitleBarTTS.TitleBarView != null)
				((ImageView) m_cTitleBarTTS.TitleBarView).setImageDrawable(getResources().getDrawable(m_cTitleBarTTS.ResourceID));
		}
	}

	
	/**
	 * Flips readback and stores it. Turning it on reads the selected box, or else the last box.
	 * Turning it off stops any speech in progress.
	 */
	protected void onTTSToggle()
	{
		if (Database.DB != null)
		{
			m_bSpeechConfirmation = !m_bSpeechConfirmation;
			Database.DB.setPreference("readbackMode", m_bSpeechConfirmation == true ? 1 : 0);

			updateTTSMode();
			
			if (m_bSpeechConfirmation == true)
			{
				if (m_cVoiceEntrySelected != null)
				{
					ttsText(m_cVoiceEntrySelected.Text);
				}
				else 
				if (m_cVoiceParser.getEntryCount() > 0)
				{
					ttsText(m_cVoiceParser.getEntry(m_cVoiceParser.getEntryCount() - 1).Text);
				}
			}
			else
			{
				if (m_cTextToSpeech != null && m_cTextToSpeech.isSpeaking())
				{
					m_cTextToSpeech.stop();
				}
			}
		}
	}
	
	/**
	 * A tap on the in-progress area toggles listening when nothing is selected; otherwise it only
	 * deselects.
	 */
	protected void onClickInProgressSpeech()
	{
		if (m_cVoiceEntrySelected == null)
		{
			onToggleListening();
		}
		else 
		{
			deselectVoiceViewBox();
		}
	}
	
	/**
	 * Called while text is being deleted. It remembers the range's text for the later deleted
	 * status. For example, "hello world" with range 6 to 11 records "world".
	 */
	protected void onVoiceTextEditDeleting(VoiceTextEditView editText, int iSelectedIndexStart, int iSelectedIndexEnd)
	{
		if (iSelectedIndexStart >= 0   &&   iSelectedIndexEnd >= 0)
		{
			String sText = editText.getText();
			// A deletion is shown only when start < end and end <= text length. Any other range
			// clears the status.
			if (iSelectedIndexStart >= 0   &&   iSelectedIndexEnd >= 0   &&   iSelectedIndexEnd <= sText.length()   &&   iSelectedIndexStart < iSelectedIndexEnd)
			{
				m_sDeletingText = sText.substring(iSelectedIndexStart, iSelectedIndexEnd);
				updateStatus(Utility.getString(getString(R.string.deleting_x), m_sDeletingText), STATUSUPDATE_PRIORITY_MEDIUM);
			}
			else
			{
				updateStatus("", STATUSUPDATE_PRIORITY_LOW);		
			}
		}
		else
		{
			updateStatus("", STATUSUPDATE_PRIORITY_LOW);		
		}
	}

	/**
	 * Feeds one fixed block of prose through onVoiceResults as a complete result. It goes through
	 * the same corrections, dictionary, storage and display steps as dictated text, so it becomes
	 * one box or is merged into the selected box in insert or replace mode.
	 */
	protected void importTempData()
	{
		String sData = "Every day, a new phone. A new tablet. A new laptop that doubles as a blender -- and it has Android! Video game consoles, thankfully, aren't quite so prolific. In 18 years of PlayStation's existence, we're only just this week reaching number four -- a massive difference from the likes of Apple's iPhone or Nokia's (ridiculously populous) Lumia line. This Friday, the PlayStation brand enters the next generation once more with the PlayStation 4, and the world is significantly different than the last time around: HD is now standard, online multiplayer an expectation and multitasking a given. Beyond interesting, great-looking game experiences, gamers in 2013 expect a multitalented, speedy game console that's as fast and powerful as the ever-surging wave of bleeding edge electronics that are standard in modern life. Let's find out if the PlayStation 4 lives up to our lofty expectations.";
		ArrayList<String> arrayList = new ArrayList<String>();
		arrayList.add(sData);

		onVoiceResults(arrayList, null, true);
		
	}

	/**
	 * Undo the last change
	 */
	protected void onCommandUndo()
	{
		undo(1);
	}
	
	/**
	 * Undo the last Nth changes
	 * @param sCount number of changes to undo, as spoken text
	 */
	protected void onCommandUndo(String sCount)
	{
		// A bare "undo" also matches "UNDO %1", with an empty count: it undoes one change. Counts
		// below 1 are ignored here, whereas undo() would raise them to 1.
		int iCount = (sCount.length() == 0) ? 1 : stringToNumber(sCount);
		if (iCount >= 1)
		{
			undo(iCount);
		}
	}

	
	/**
	 * Reverts the given number of logged changes, at least one, then reloads every box. The
	 * earlier selection is restored by row ID, or by its old index when that ID is gone.
	 * Reselecting is posted so it runs after the reload has finished.
	 */
	protected void undo(int iUndoCount)
	{
		if (Database.DB != null)
		{
			int iSelectedIndex = -1;
			long lSelectedID = 0;
			
			if (iUndoCount < 1)
			{
				iUndoCount = 1;
			}
			
			// The selection is cleared before the reload, because the reload replaces every entry
			// object.
			if (m_cVoiceEntrySelected != null)
			{
				iSelectedIndex = m_cVoiceParser.indexOf(m_cVoiceEntrySelected);
				lSelectedID = m_cVoiceEntrySelected.ID;
				deselectVoiceViewBox();
			}
			
			// Each step reverts one change through the database's undo log.
			for (int i = 0; i < iUndoCount; i++)
			{
				Database.DB.undoLastChange();
			}
			
			loadVoiceTexts();

			// An old index that no longer exists can return no entry, in which case nothing is
			// selected.
			if (iSelectedIndex >= 0)
			{
				VoiceParser.VoiceEntry entry = m_cVoiceParser.getEntryByID(lSelectedID);
				if (entry == null)
				{
					entry = m_cVoiceParser.getEntry(iSelectedIndex);
				}

				if (entry != null)
				{
					final VoiceParser.VoiceEntry entryScroll = entry;
					m_cHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							onSelectVoiceViewBox(entryScroll, m_hashIDToView.get(entryScroll.ID));
							scrollToEntry(entryScroll);
						}
					});
				}
			}
		}
	}
	
	/**
	 * Builds shareable text: a folder line, a subject line, a blank line, then every box of the
	 * current subject in order. A missing folder or subject name becomes empty.
	 */
	protected String buildShareString()
	{
		String sFolderName = getFolderName(m_lCurrentFolderID);
		String sSubjectName = getSubjectName(m_lCurrentSubjectID);
		
		if (sFolderName == null) sFolderName = "";
		if (sSubjectName == null) sSubjectName = "";
		
		String sText = "";
		sText += getString(R.string.folder) + ": " + sFolderName + "\n";
		sText += getString(R.string.subject) + ": " + sSubjectName + "\n";
		sText += "\n";
		sText += subjectToString(m_lCurrentSubjectID);
		
		return sText;
	}
	
	
	/**
	 * Shares the current subject, but only with an open database.
	 */
	protected void onTitleBarShare()
	{
		if (Database.DB != null)
		{
			onShare(buildShareString());
		}
	}

	protected void onTitleBarDictionaryList()
	{
		Intent intent = new Intent(getContext(), DictionaryListActivity.class);
		startActivity(intent);
	}

	
	protected void onTitleBarUndo()
	{
		undo(1);
	}
	
	
	/**
	 * Sends plain text through the system chooser with the share title.
	 */
	protected void onShare(String sText)
	{
		Log.d(TAG, "onShare()");
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, sText);
		intent.setType("text/plain");
		startActivity(Intent.createChooser(intent, getString(R.string.share)));
	}

	/**
	 * Shares every subject of the current folder.
	 */
	protected void onLongClickFolder()
	{
		onShare(folderToString(m_lCurrentFolderID));
	}

	/**
	 * Builds the same text as buildShareString, except that there is no space after each colon.
	 */
	protected void onLongClickSubject()
	{
		if (Database.DB != null)
		{
			String sFolderName = getFolderName(m_lCurrentFolderID);
			String sSubjectName = getSubjectName(m_lCurrentSubjectID);
			
			if (sFolderName == null) sFolderName = "";
			if (sSubjectName == null) sSubjectName = "";
			
			String sText = "";
			sText += getString(R.string.folder) + ":" + sFolderName + "\n";
			sText += getString(R.string.subject) + ":" + sSubjectName + "\n";
			sText += "\n";
			sText += subjectToString(m_lCurrentSubjectID);
			onShare(sText);
		}
	}

	/**
	 * Subjects of the folder are listed by name, separated by three newlines. On an exception the
	 * error is logged and the text built so far is returned.
	 */
	protected String folderToString(long lFolderID)
	{
		Cursor cursor = null;
		
		StringBuilder sb = new StringBuilder();
		try
		{
			sb.append(getString(R.string.folder) + ": " + getFolderName(lFolderID) + "\n\n");

			// Subjects of the folder are read sorted by name.
			cursor = Database.DB.getVoiceSubjects("folderid=?", new String[]{Long.toString(lFolderID)}, "name");
			if (cursor != null)
			{
				int iSubjectCounter = 0;
				for (boolean bLoop = cursor.moveToFirst(); bLoop == true; bLoop = cursor.moveToNext())
				{
					if (iSubjectCounter > 0)
					{
						sb.append("\n\n\n");
					}
					iSubjectCounter++;
					
					// Each subject's heading is followed by its boxes, from subjectToString.
					sb.append("*** " + getString(R.string.subject) + ": " + cursor.getString(Database.VoiceSubject.COL_SUBJECT) + " ***\n\n");
					sb.append(subjectToString(cursor.getLong(Database.VoiceSubject.COL_ID)));
				}
				
				cursor.close();
				cursor = null;
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, "folderToString(" + lFolderID + ")", ex);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Joins the subject's box texts in order-date order, separated by blank lines. An exception
	 * logs the error and returns the text built so far.
	 */
	protected String subjectToString(long lSubjectID)
	{
		Cursor cursor = null;
		
		StringBuilder sb = new StringBuilder();
		try
		{
			cursor = Database.DB.getVoiceTexts("subjectid=?", new String[]{Long.toString(lSubjectID)}, "orderdate");
			if (cursor != null)
			{
				for (boolean bLoop = cursor.moveToFirst(); bLoop == true; bLoop = cursor.moveToNext())
				{
					// The separator depends on the text built so far, so leading empty texts add
					// no blank lines.
					if (sb.length() > 0)
					{
						sb.append("\n\n");
					}
					
					sb.append(voicetextToString(cursor));
				}
				
				cursor.close();
				cursor = null;
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, "subjectToString(" + lSubjectID + ")", ex);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Reads the text column from the cursor's current row.
	 */
	protected String voicetextToString(Cursor cursor)
	{
		return cursor.getString(Database.VoiceText.COL_TEXT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
			// The subject picker started from the add-entry dialog. A missing extra gives 0, which
			// onSubjectListPicked ignores.
			case ACTIVITY_SUBJECTLISTPICKER:
				if (data != null)
				{
					onSubjectListPicked(data.getLongExtra("extraSubjectID", 0));
				}
				break;
		}
	}
	
	/**
	 * Updates the add-entry dialog's buttons with the picked subject and its folder. The button
	 * tags hold the IDs that OK reads. Without an open dialog, or for IDs of 0 or less, nothing
	 * changes.
	 */
	protected void onSubjectListPicked(long lSubjectID)
	{
		Log.d(TAG, "onSubjectListPicked(" + lSubjectID + ")");

		if (lSubjectID > 0)
		{
			long lFolderID = getFolderID(lSubjectID);
			if (m_layoutAddExternalRecordLayout != null)
			{
				((Button)m_layoutAddExternalRecordLayout.findViewById(R.id.buttonSubject)).setText(getSubjectName(lSubjectID));
				((Button)m_layoutAddExternalRecordLayout.findViewById(R.id.buttonFolder)).setText(getFolderName(lFolderID));
	
				m_layoutAddExternalRecordLayout.findViewById(R.id.buttonSubject).setTag(Long.valueOf(lSubjectID));
				m_layoutAddExternalRecordLayout.findViewById(R.id.buttonFolder).setTag(Long.valueOf(lFolderID));
			}
		}
	}

	/**
	 * Shows a dialog to store shared text as a new box. The subject and folder buttons start at
	 * the current ones and open the subject picker. OK writes the row directly with the chosen
	 * subject and the current time, makes that subject current and reloads everything.
	 */
	protected void onIntentAddEntry(String sText)
	{
		Log.d(TAG, "onIntentAddEntry()");
		
		final long lSubjectID = m_lCurrentSubjectID;
		final long lFolderID = m_lCurrentFolderID;
		Context context = getDialogContext();
		
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		m_layoutAddExternalRecordLayout = (LinearLayout)View.inflate(context, R.layout.dialog_addexternalrecord, null);
		((Button) m_layoutAddExternalRecordLayout.findViewById(R.id.buttonSubject)).setText(getSubjectName(lSubjectID));
		((Button) m_layoutAddExternalRecordLayout.findViewById(R.id.buttonFolder)).setText(getFolderName(lFolderID));
		((TextView) m_layoutAddExternalRecordLayout.findViewById(R.id.textViewData)).setText(sText);

		View.OnClickListener onSubjectFolderClicked = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The picker opens with the subject currently chosen in the dialog, read from the
				// button tag.
				long lSubjectID = (Long)m_layoutAddExternalRecordLayout.findViewById(R.id.buttonSubject).getTag();
				Intent intent = new Intent(getContext(), SubjectListActivity.class);
				intent.putExtra("pickerMode", true);
				intent.putExtra("extraSubjectID", lSubjectID);
				startActivityForResult(intent, ACTIVITY_SUBJECTLISTPICKER);
			}
		};
		
		m_layoutAddExternalRecordLayout.findViewById(R.id.buttonSubject).setOnClickListener(onSubjectFolderClicked);
		m_layoutAddExternalRecordLayout.findViewById(R.id.buttonFolder).setOnClickListener(onSubjectFolderClicked);
		
		// The tags hold the IDs as Long objects, which the click handlers unbox.
		m_layoutAddExternalRecordLayout.findViewById(R.id.buttonSubject).setTag(Long.valueOf(lSubjectID));
		m_layoutAddExternalRecordLayout.findViewById(R.id.buttonFolder).setTag(Long.valueOf(lFolderID));

		dlg.setTitle(R.string.app_name);
		dlg.setView(m_layoutAddExternalRecordLayout);
		dlg.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (Database.DB != null)
						{
							ContentValues values = new ContentValues();
							long lNow = System.currentTimeMillis();

							// The IDs come from the button tags, which onSubjectListPicked may
							// have changed.
							long lSubjectID = (Long)m_layoutAddExternalRecordLayout.findViewById(R.id.buttonSubject).getTag();
							long lFolderID = (Long)m_layoutAddExternalRecordLayout.findViewById(R.id.buttonFolder).getTag();
							
							values.put("text", ((TextView) m_layoutAddExternalRecordLayout.findViewById(R.id.textViewData)).getText().toString());
							values.put("createdate", lNow);
							values.put("lastmodified", lNow);
							// Using the current time as the order date places the new text last in
							// its subject.
							values.put("orderdate", lNow);
							values.put("subjectid", lSubjectID);
							values.put("folderid", lFolderID);
							Database.DB.addVoiceText(values);
							// The chosen subject becomes current, so loadSettings and
							// loadVoiceTexts switch the display to it.
							Database.DB.setPreference("currentSubjectID", lSubjectID);
							
							loadSettings();
							loadVoiceTexts();
						}

						// Clearing the layout marks the dialog as closed for isDialogOpen and
						// onSubjectListPicked.
						m_layoutAddExternalRecordLayout = null;
					}
				});
		dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		  {
			  @Override
			  public void onClick(DialogInterface dialog, int which)
			  {
				  m_layoutAddExternalRecordLayout = null;
			  }
		  });
		// Back or a touch outside closes the dialog as Cancel does.
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
		  {
			  @Override
			  public void onCancel(DialogInterface dialog)
			  {
				  m_layoutAddExternalRecordLayout = null;
			  }
		  });
		  
		Dialog dialog = dlg.create();
		dialog.show();
		updateFont(dialog);
		
	}
	
	/**
	 * True only between showing the add-entry dialog and pressing OK or Cancel, or cancelling it.
	 */
	protected boolean isDialogOpen()
	{
		return m_layoutAddExternalRecordLayout != null;
	}
	
	/**
	 * Changes the voice mode of the selected box and confirms it with a toast. Nothing happens
	 * without a selection or when the mode is unchanged.
	 */
	protected void onVoiceModeChanged(int iVoiceMode)
	{
		if (m_cVoiceViewSelected != null)
		{
			if (m_iVoiceMode != iVoiceMode)
			{
				m_iVoiceMode = iVoiceMode;
				
				if (m_cVoiceViewSelected.isInEditMode() == true  ||  m_cVoiceViewSelected.isWordsClickable() == true)
				{
					// Replace mode sets the replace word mode, and every other mode sets the insert
					// word mode. This happens only when the view is editing or its words are
					// clickable.
					m_cVoiceViewSelected.setWordMode(m_iVoiceMode == VOICE_MODE_REPLACE ? VoiceTextEditView.WORDMODE_REPLACE : VoiceTextEditView.WORDMODE_INSERT);
				}

				// New-entry mode shows no toast.
				switch (m_iVoiceMode)
				{
					case VOICE_MODE_INSERT:
						Toast.makeText(getContext(), R.string.inserting_next_voice, Toast.LENGTH_SHORT).show();
						break;

					case VOICE_MODE_REPLACE:
						Toast.makeText(getContext(), R.string.replacing_next_voice, Toast.LENGTH_SHORT).show();
						break;
				}
			}
		}
		
	}
	
	protected void playBeep()
	{
		// The tone plays on the notification stream at volume 100 for 100 ms. The generator is
		// released once it has played, so each beep frees its native resources.
		final ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
		generator.startTone(ToneGenerator.TONE_DTMF_0, 100);		
		// Release is delayed by 200 ms, after the 100 ms tone has finished.
		m_cHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				generator.release();
			}
		}, 200);
	}
	
	
	/**
	 * Walks up the parent chain from the edit view to the enclosing box view. It returns null when
	 * there is none.
	 */
	protected VoiceTextView getVoiceTextView(VoiceTextEditView view)
	{
		VoiceTextView viewResult = null;
		
		ViewParent viewTemp = view;
		while (viewTemp != null)
		{
			if (viewTemp instanceof VoiceTextView)
			{
				viewResult = (VoiceTextView)viewTemp;
				break;
			}
			
			viewTemp = viewTemp.getParent();
		}
		
		return viewResult;
	}
	
	
	/**
	 * The box view's tag is its entry, set when the view was built.
	 */
	protected VoiceParser.VoiceEntry getVoiceEntry(View view)
	{
		VoiceParser.VoiceEntry entry = (VoiceParser.VoiceEntry) view.getTag();
		return entry;
	}
		
	/**
	 * Deletes every row of the current subject inside one change-log group, then shows the status
	 * and reloads, which leaves the display empty.
	 */
	protected void onDeleteAllEntries()
	{
		Cursor cursor = Database.DB.getVoiceTexts("subjectid=?", new String[]{Long.toString(m_lCurrentSubjectID)}, "orderdate");
		if (cursor != null)
		{
			// Each text row of the current subject is deleted by its ID, in orderdate order.
			Database.DB.beginChangeLog();
			for (boolean bLoop = cursor.moveToFirst(); bLoop == true; bLoop = cursor.moveToNext())
			{
				long lID = cursor.getLong(Database.VoiceText.COL_ID);
				Database.DB.deleteVoiceText(lID);
			}
			cursor.close();
		}

		Database.DB.endChangeLog();		

		updateStatus(getString(R.string.command_delete_all_status), STATUSUPDATE_PRIORITY_MEDIUM);
		loadVoiceTexts();
	}
	

	/**
	 * On/off for single word corrections
	 * @param sVariable "on", or "off"/"of"
	 */
	protected void onCommandSingleWordCorrection(String sVariable)
	{
		// Null or empty input is ignored, and words other than on, off or "of" leave the setting
		// unchanged.
		if (sVariable != null  &&  sVariable.length() != 0)
		{
			Log.d(TAG, "onCommandSingleWordCorrection(" + sVariable + ")");
			
			long lSingleWordCorrection = -1;
			if (sVariable.equalsIgnoreCase("on"))
			{
				lSingleWordCorrection = 1;
			}
			else
			if (sVariable.equalsIgnoreCase("off")   ||   sVariable.equalsIgnoreCase("of"))
			{
				lSingleWordCorrection = 0; 
			}

			if (lSingleWordCorrection != -1)
			{
				Database.DB.setPreference("singleWordCorrection", lSingleWordCorrection);
				m_bSingleWordCorrection = lSingleWordCorrection == 1;
				
				String sStatus = null;
				if (lSingleWordCorrection == 1)
				{
					sStatus = getString(R.string.on);
				}
				else
				{
					sStatus = getString(R.string.off);
				}
				
				updateStatus(Utility.getString(getString(R.string.command_example_single_word_correction), sStatus), STATUSUPDATE_PRIORITY_MEDIUM);
			}
		}
	}
	
	/**
	 * Applies the spoken correction to the selected box, or else to the last six boxes: for ten
	 * boxes, indices 4 to 9. Each changed box is stored and redrawn with action 3, the replacing
	 * value, inside one change-log group. Returns true when any box changed.
	 */
	protected boolean applyMultiWordCorrections(VoiceParser.VoiceEntry entry)
	{
		boolean bResult = false;
		int iChanged = 0;
		int iMaxEntries = 5;
		VoiceParser.VoiceEntry voiceEntry = null;
		String sOriginalText = null;		
		
		Database.DB.beginChangeLog();
		// The selected box alone is corrected when there is a selection.
		if (m_cVoiceViewSelected != null  &&  m_cVoiceEntrySelected != null)
		{
			sOriginalText = m_cVoiceEntrySelected.Text;
			m_cVoiceEntrySelected.Text = VoiceParser.applyMultiWordCorrections(m_cVoiceEntrySelected.Text, entry.Text);
			if (!sOriginalText.equals(m_cVoiceEntrySelected.Text))
			{
				iChanged++;
				updateVoiceEntryDB(m_cVoiceEntrySelected);
				updateVoiceTextDisplay(m_cVoiceEntrySelected, 3);
			}
		}
		else
		{
			// only the most recent entries are corrected
			int iEnd = m_cVoiceParser.getEntryCount() - 1;
			// The window spans iMaxEntries + 1 boxes, because both ends are included.
			int iStart = Math.max(iEnd - iMaxEntries, 0);
			for (int i = iStart; i <= iEnd; i++)
			{
				voiceEntry = m_cVoiceParser.getEntry(i);
				sOriginalText = voiceEntry.Text;
				voiceEntry.Text = VoiceParser.applyMultiWordCorrections(voiceEntry.Text, entry.Text);
				if (!sOriginalText.equals(voiceEntry.Text))
				{
					iChanged++;
					updateVoiceEntryDB(voiceEntry);					
					updateVoiceTextDisplay(voiceEntry, 3);
				}
			}
		}
		Database.DB.endChangeLog();

		Log.d(TAG, "applyMultiWordCorrections() updated " + iChanged + " entries");
		if (iChanged > 0) bResult = true;
		return bResult;
	}
	
	
	/**
	 * On/off for multi word corrections; any other text is applied as a correction
	 * @param sText "on", "off" or the correction text
	 */
	protected void onCommandMultiWordCorrection(String sText)
	{
		// The correction text is wrapped in a temporary entry, because applyMultiWordCorrections
		// reads the spoken text from an entry.
		VoiceParser.VoiceEntry entry = new VoiceParser.VoiceEntry();
		
		Log.d(TAG, "onCommandMultiWordCorrection(" + sText + ")");
		if (sText != null  &&  sText.length() != 0)
		{
			// On and off change the stored preference and the setting in use, and show no status.
			// Any other text is applied as a correction.
			if (sText.equalsIgnoreCase("on")   ||   sText.equalsIgnoreCase("off"))
			{
				m_bMultiWordCorrection = sText.equalsIgnoreCase("on");
				if (Database.DB != null)
				{				
					if (sText.equalsIgnoreCase("on"))
					{
						Database.DB.setPreference("multiWordCorrection", 1L);
					}
					else
					{
						Database.DB.setPreference("multiWordCorrection", 0L);
					}
				}
			}
			else
			{
				entry.Text = sText;
				// The status appears only when a box actually changed.
				if (applyMultiWordCorrections(entry))
				{
					updateStatus(Utility.getString(getString(R.string.command_example_correct), entry.Text), STATUSUPDATE_PRIORITY_MEDIUM);
				}
			}
		}
	}
	
	/**
	 * Sends the current subject as text with the email type, without a chooser, and shows the send
	 * status.
	 */
	protected void onCommandSendToEmail()
	{
		Log.d(TAG, "onCommandSendToEmail()");

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, buildShareString());
		// The message/rfc822 type limits the handlers to email apps.
		intent.setType("message/rfc822");
		startActivity(intent);	
		
		updateStatus(getString(R.string.command_example_send_to_email), STATUSUPDATE_PRIORITY_MEDIUM);
	}
	
	/**
	 * Sends the current subject in an SMS draft through an smsto: address with no number.
	 */
	protected void onCommandSendToSMS()
	{
		Log.d(TAG, "onCommandSendToSMS()");

		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.putExtra("sms_body", buildShareString());
		intent.setData(Uri.parse("smsto:")); // This ensures only SMS apps respond
		startActivity(intent);
		
		updateStatus(getString(R.string.command_example_send_to_sms), STATUSUPDATE_PRIORITY_MEDIUM);
	}
	
	/**
	 * Copies the current subject's share text to the clipboard, labelled with the app name.
	 */
	protected void onCommandSendToClipboard()
	{
		Log.d(TAG, "onCommandSendToClipboard()");
		
		App.copyToClipboard(getContext(), getString(R.string.app_name), buildShareString());
		updateStatus(getString(R.string.command_example_send_to_clipboard), STATUSUPDATE_PRIORITY_MEDIUM);
	}

	/**
	 * Reads the clipboard text aloud. If the speech engine has not been created yet, this call
	 * only creates it and the text is not spoken.
	 */
	protected void onCommandReadClipboard()
	{
		Log.d(TAG, "onCommandReadClipboard()");
		
		String sClipboard = App.getClipboard(getContext());
		ttsText(sClipboard);
	}

}
