package com.galmetia.dejavoice;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends BaseActivity  
{
	protected boolean m_bListeningForVoice = false;
	protected VoiceParser m_cVoiceParser = null;
	protected AudioManager m_cAudioManager = null;
	protected boolean m_bMuted = false;
	/**
	 * Loaded from the "settingKeepActive" preference.
	 */
	protected long m_lKeepActiveMilliseconds = 0;
	/**
	 * Overwritten by the "settingResponseCount" preference on load.
	 */
	protected int m_iResponseCount = 1;
	/**
	 * Set only through updateBluetoothStatus.
	 */
	protected int m_iBluetoothStatus = 0;  // 0 = not connected, 1 = connecting, 2 = connected
	/**
	 * Set only through updateVoiceStatus. The icon may show paused even when this is 3.
	 */
	protected int m_iVoiceStatus = 0;  // 0 = off, 1 = launching, 2 = paused, 3 = listening
	protected TitleBarOption m_cTitleBarStatus = null; // icon in the title bar representing listening state
	protected TitleBarOption m_cTitleBarBluetoothStatus = null; // icon in the title bar representing bluetooth state
	protected boolean m_bSpeechConfirmation = false;
	protected boolean m_bSingleWordCorrection = false;
	protected boolean m_bMultiWordCorrection = false;

	
	/**
	 * Pairs a command's spoken subject with its description for the help text.
	 */
	protected class VoiceCommandHelp
	{
		public String Name = null;
		public String Description = null;
		
		public VoiceCommandHelp()
		{
			
		}
		
		public VoiceCommandHelp(String sName, String sDescription)
		{
			Name = sName;
			Description = sDescription;
		}
	}
	
	protected ArrayList<VoiceParser.VoiceCommand> m_arrayVoiceCommands = new ArrayList<VoiceParser.VoiceCommand>();
	protected ArrayList<VoiceCommandHelp> m_arrayVoiceCommandHelp = new ArrayList<VoiceCommandHelp>();

	protected long m_lCurrentSubjectID = 0;
	/**
	 * -1 when the current subject has no row.
	 */
	protected long m_lCurrentFolderID = 0;
	
	
	protected void initializeAppCommands()
	{
		
		if (m_cVoiceParser != null)
		{
			// The list is cleared before re-adding so repeated calls don't register each phrase
			// twice.
			m_arrayVoiceCommands.clear();
			
			addVoiceCommand(new VoiceParser.VoiceCommand(1, "Exit"), getString(R.string.command_subject_exit), getString(R.string.command_description_exit));
			addVoiceCommand(new VoiceParser.VoiceCommand(2, "REPLACE %1 WITH %2"), getString(R.string.command_subject_replace), getString(R.string.command_description_replace));
			addVoiceCommand(new VoiceParser.VoiceCommand(3, "EDIT %1"), getString(R.string.command_subject_edit), getString(R.string.command_description_edit));
			addVoiceCommand(new VoiceParser.VoiceCommand(4, "DELETE %1"), getString(R.string.command_subject_delete), getString(R.string.command_description_delete));
			addVoiceCommand(new VoiceParser.VoiceCommand(5, "MERGE UP"), getString(R.string.command_subject_merge), getString(R.string.command_description_merge));
			// The null subject keeps this alias out of the help listing, because onHelp skips
			// entries without a name.
			addVoiceCommand(new VoiceParser.VoiceCommand(6, "MERGE DOWN"), null, null);
			addVoiceCommand(new VoiceParser.VoiceCommand(7, "CONFIRMATION %1"), getString(R.string.command_subject_confirmation), getString(R.string.command_description_confirmation));
			// Keep this before "COMBINE %1": that shorter pattern's variable could also take "X
			// THROUGH Y".
			addVoiceCommand(new VoiceParser.VoiceCommand(10, "COMBINE %1 THROUGH %2"), getString(R.string.command_subject_combine_range), getString(R.string.command_description_combine_range));
			addVoiceCommand(new VoiceParser.VoiceCommand(8, "COMBINE %1"), getString(R.string.command_subject_combine), getString(R.string.command_description_combine));
			addVoiceCommand(new VoiceParser.VoiceCommand(9, "SPLIT %1"), getString(R.string.command_subject_split), getString(R.string.command_description_split));
			addVoiceCommand(new VoiceParser.VoiceCommand(11, "MOVE %1 BEFORE %2"), getString(R.string.command_subject_move_before), getString(R.string.command_description_move_before));
			addVoiceCommand(new VoiceParser.VoiceCommand(12, "MOVE %1 AFTER %2"), getString(R.string.command_subject_move_after), getString(R.string.command_description_move_after));
			addVoiceCommand(new VoiceParser.VoiceCommand(13, "SELECT %1"), getString(R.string.command_subject_select), getString(R.string.command_description_select));
			addVoiceCommand(new VoiceParser.VoiceCommand(14, "UNDO"), getString(R.string.command_subject_undo), getString(R.string.command_description_undo));
			addVoiceCommand(new VoiceParser.VoiceCommand(15, "UNDO %1"), null, null);
			addVoiceCommand(new VoiceParser.VoiceCommand(16, "SINGLE WORD CORRECTION MODE %1"), null, null);
			// Several phrases share one ID so that each dispatches to the same handler. Only the
			// entry with a subject shows in help.
			addVoiceCommand(new VoiceParser.VoiceCommand(16, "SINGLE WORD CORRECTION %1"), getString(R.string.command_subject_single_word_correction), getString(R.string.command_description_single_word_correction));
			addVoiceCommand(new VoiceParser.VoiceCommand(17, "CORRECT %1"), getString(R.string.command_subject_correct), getString(R.string.command_description_correct));
			addVoiceCommand(new VoiceParser.VoiceCommand(17, "CHANGE %1"), null, null);
			addVoiceCommand(new VoiceParser.VoiceCommand(17, "REPLACE %1"), null, null);
			addVoiceCommand(new VoiceParser.VoiceCommand(18, "SEND TO EMAIL"), getString(R.string.command_subject_send_to_email), getString(R.string.command_description_send_to_email));
			addVoiceCommand(new VoiceParser.VoiceCommand(18, "SEND TO MAIL"), null, null);
			addVoiceCommand(new VoiceParser.VoiceCommand(18, "SEND TO YOU NOW"), null, null);
			addVoiceCommand(new VoiceParser.VoiceCommand(18, "SEND TO ME NOW"), null, null);
			addVoiceCommand(new VoiceParser.VoiceCommand(19, "SEND TO SMS"), getString(R.string.command_subject_send_to_sms), getString(R.string.command_description_send_to_sms));
			addVoiceCommand(new VoiceParser.VoiceCommand(19, "SEND TWO SMS"), null, null);
			addVoiceCommand(new VoiceParser.VoiceCommand(20, "SEND TO CLIPBOARD"), getString(R.string.command_subject_send_to_clipboard), getString(R.string.command_description_send_to_clipboard));
			addVoiceCommand(new VoiceParser.VoiceCommand(20, "SEND TO PUT BORED"), null, null);
			addVoiceCommand(new VoiceParser.VoiceCommand(20, "COPY TO CLIPBOARD"), null, null);
			addVoiceCommand(new VoiceParser.VoiceCommand(20, "COPY TO PUT BORED"), null, null);
			addVoiceCommand(new VoiceParser.VoiceCommand(21, "READ CLIPBOARD"), getString(R.string.command_subject_read_clipboard), getString(R.string.command_description_read_clipboard));
			addVoiceCommand(new VoiceParser.VoiceCommand(21, "CLIPBOARD"), null, null);
			// These have no command ID. Pause and resume reach this activity through onPause, not
			// onCommand.
			addVoiceCommand(null, getString(R.string.command_subject_pause), getString(R.string.command_description_pause));
			addVoiceCommand(null, getString(R.string.command_subject_resume), getString(R.string.command_description_resume));
			
			m_cVoiceParser.registerAppCommands(new VoiceParser.VoiceCommandCallback()
			{
				@Override
				public void onCommand(long lCommandID, String sCommand, HashMap<String, String> mapVariables)
				{
					processAppVoiceCommand(lCommandID, sCommand, mapVariables);
					// The keep-active timer is refreshed after every command and every pause
					// change.
					updateKeepActiveTimer();
				}
				
				@Override
				public void onPause(boolean bPaused)
				{
					// Pausing shows 2. Resuming shows 3 only while voice listening is on,
					// otherwise 0.
					if (bPaused)
						updateVoiceStatus(2);
					else if (m_bListeningForVoice)
						updateVoiceStatus(3);
					else
						updateVoiceStatus(0);
				
					updateKeepActiveTimer();
				}
				
			}, m_arrayVoiceCommands);
			
			
		}


	}
	
	


	
	protected void processAppVoiceCommand(long lCommandID, String sCommand, HashMap<String, String> mapVariables)
	{
		String s1 = "";
		String s2 = "";
				
		// A null or empty command is ignored, and the partial text is left unchanged.
		if (sCommand != null && sCommand.length() != 0)
		{
			Log.d("MainActivity", "processAppVoiceCommand(" + lCommandID + ", " + sCommand + ") START");

			if (lCommandID == 1)
			{
				onCommandExit();
			}
			else if (lCommandID == 2)
			{
				// A variable missing from the map reaches the handler as null.
				s1 = mapVariables.get("%1");
				s2 = mapVariables.get("%2");
				onCommandReplace(s1, s2);
			}
			else if (lCommandID == 3)
			{
				s1 = mapVariables.get("%1");
				onCommandEdit(s1);
			}
			else if (lCommandID == 4)
			{
				s1 = mapVariables.get("%1");
				onCommandDelete(s1);
			}
			else if (lCommandID == 5)
			{
				onCommandMergeUp();
			}
			else if (lCommandID == 6)
			{
				onCommandMergeDown();
			}
			else if (lCommandID == 7)
			{
				s1 = mapVariables.get("%1");
				onCommandConfirmation(s1);
			}
			else if (lCommandID == 8)
			{
				s1 = mapVariables.get("%1");
				onCommandCombine(s1);
			}
			else if (lCommandID == 9)
			{
				s1 = mapVariables.get("%1");
				onCommandSplit(s1);
			}
			else if (lCommandID == 10)
			{
				String sMinRange = mapVariables.get("%1");
				String sMaxRange = mapVariables.get("%2");
				onCommandCombineRange(sMinRange, sMaxRange);
			}
			else if (lCommandID == 11)
			{
				String sBoxToMove = mapVariables.get("%1");
				String sDestinationBox = mapVariables.get("%2");
				onCommandMoveBefore(sBoxToMove, sDestinationBox);
			}
			else if (lCommandID == 12)
			{
				String sBoxToMove = mapVariables.get("%1");
				String sDestinationBox = mapVariables.get("%2");
				onCommandMoveAfter(sBoxToMove, sDestinationBox);
			}
			else if (lCommandID == 13)
			{
				String sBox = mapVariables.get("%1");
				onCommandSelect(sBox);
			}
			else if (lCommandID == 14)
			{
				onCommandUndo();
			}
			else if (lCommandID == 15)
			{
				String sCount = mapVariables.get("%1");
				onCommandUndo(sCount);
			}
			else if (lCommandID == 16)
			{
				String sOption = mapVariables.get("%1");
				onCommandSingleWordCorrection(sOption);
			}
			else if (lCommandID == 17)
			{
				String sText = mapVariables.get("%1");
				onCommandMultiWordCorrection(sText);
			}
			else if (lCommandID == 18)
			{
				onCommandSendToEmail();
			}
			else if (lCommandID == 19)
			{
				onCommandSendToSMS();
			}
			else if (lCommandID == 20)
			{
				onCommandSendToClipboard();
			}
			else if (lCommandID == 21)
			{
				onCommandReadClipboard();
			}
			
			// The partial text is cleared after every non-empty command, including unknown IDs.
			updateVoiceTextDisplayPartial(null);  // clear partial text display

			
			Log.d("MainActivity", "processAppVoiceCommand() END");
		}
	}
	

	
	protected void muteForVoiceBeep(boolean bMute)
	{
		if (m_cAudioManager != null)
		{
			Log.d("MainActivity", "muteForVoiceBeep(" + bMute + ")");

		    // When the flag already matches the request, the streams are first set the other way
		    // so the final call always changes state, even if the device drifted from m_bMuted.
		    // Example: bMute = true with m_bMuted = true unmutes, then mutes.
		    if (m_bMuted == bMute)  // if we think state should change, but don't, fix it
		    {
		        m_cAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, !bMute); // fix system sound
		        m_cAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, !bMute); // fix music volumes
		    }
		    m_cAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, bMute);
		    m_cAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, bMute);
		    m_bMuted = bMute;
		}	
	}
	
		
	protected void loadSettings()
	{
		if (Database.DB != null)
		{
			m_iResponseCount = (int) Database.DB.getPreferenceLong("settingResponseCount");
			// m_cVoiceParser is dereferenced unconditionally, so it must be created before
			// settings load.
			m_cVoiceParser.setLanguageFilter(Database.DB.getPreferenceLong("settingLanguageFilter") == 1);
			m_lKeepActiveMilliseconds = Database.DB.getPreferenceLong("settingKeepActive");
			m_bSpeechConfirmation = (Database.DB.getPreferenceLong("readbackMode") == 1);
			m_lCurrentSubjectID = Database.DB.getPreferenceLong("currentSubjectID");
			m_lCurrentFolderID = getFolderID(m_lCurrentSubjectID);		
			m_bListeningTone = (Database.DB.getPreferenceLong("listeningTone") == 1);
			m_bSingleWordCorrection = (Database.DB.getPreferenceLong("singleWordCorrection") == 1);
			m_bMultiWordCorrection = (Database.DB.getPreferenceLong("multiWordCorrection") == 1);
			
			// getSubjectOrNew may return a different ID than the stored one. The new ID is saved
			// as the preference, and the folder is looked up again from it.
			long lSubjectID = getSubjectOrNew(m_lCurrentSubjectID);
			if (lSubjectID != m_lCurrentSubjectID)
			{
				Database.DB.setPreference("currentSubjectID", lSubjectID);
				m_lCurrentSubjectID = lSubjectID;
				
				// reload folder ID
				m_lCurrentFolderID = getFolderID(m_lCurrentSubjectID);		
			}
			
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
			m_cVoiceParser.setDictionary(m_dictionary);
			
			DisplayMetrics dm = getDisplayMetrics();
			int iFontSize = (int) Database.DB.getPreferenceLong("fontSize");
		    // The font preference is scaled to pixels. Example: fontSize 20 with scaledDensity 1.5
		    // gives 30 pixels, truncated toward zero.
		    m_iVoiceTextSizePixels = (int)(iFontSize * dm.scaledDensity);

		}
	}
	
	
	/**
	 * Returns null when the folder row is missing. Column 1 holds the name.
	 */
	protected String getFolderName(long lFolderID)
	{
		String sFolderName = null;
		Cursor cursor = Database.DB.getVoiceFolder(lFolderID);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
				sFolderName = cursor.getString(1);
			cursor.close();
		}	
		return sFolderName;
	}
	
	
	/**
	 * Returns null when the subject row is missing. Column 1 holds the name.
	 */
	protected String getSubjectName(long lSubjectID)
	{
		String sSubjectName = null;
		Cursor cursor = Database.DB.getVoiceSubject(lSubjectID);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
				sSubjectName = cursor.getString(1);	
			cursor.close();
		}
		return sSubjectName;
	}
	
		
	/**
	 * Returns -1 when the subject row is not found. Column 2 of the subject row holds the folder
	 * ID.
	 */
	protected long getFolderID(long lSubjectID)
	{
		long lID = -1;
		Cursor cursor = Database.DB.getVoiceSubject(lSubjectID);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
				lID = cursor.getLong(2);
			cursor.close();
		}
		return lID;
	}
		
		
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// BLUETOOTH
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
		
	protected BroadcastReceiver m_cBluetoothBroadcastReceiver = null;
	
	protected void startBluetooth()
	{
		if (m_cAudioManager != null)
		{
			// SCO is started only when the device allows it outside calls and the SDK is 14 or
			// newer. Otherwise nothing changes and the receiver is not registered.
			if (!m_cAudioManager.isBluetoothScoAvailableOffCall())
				Log.d("MainActivity", "Bluetooth not available outside of phone calls");
			else if (App.GetSdkVersion() < 14)
				Log.d("MainActivity", "Bluetooth commands not available in this OS version");
			else
			{
				Log.d("MainActivity", "startBluetooth()");

				m_cAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				m_cAudioManager.startBluetoothSco();
				m_cAudioManager.setBluetoothScoOn(true);
				
				// The receiver is registered once. stopBluetooth unregisters it and nulls it so a
				// later start can register it again.
				if (m_cBluetoothBroadcastReceiver == null)
				{
					m_cBluetoothBroadcastReceiver = new BroadcastReceiver() 
					{
						@Override
						public void onReceive(Context context, Intent intent) 
						{
							// A missing state extra is treated as connecting.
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
					IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
			        registerReceiver(m_cBluetoothBroadcastReceiver, intentFilter);
				}
			}
		}
	}
	
	
	
	protected void stopBluetooth()
	{
		if (m_cAudioManager != null)
		{
			Log.d("MainActivity", "stopBluetooth()");

			// The status is reset to 0 here whether or not a receiver was registered.
			m_cAudioManager.setMode(AudioManager.MODE_NORMAL);
			m_cAudioManager.stopBluetoothSco();
			m_cAudioManager.setBluetoothScoOn(false);
			
			updateBluetoothStatus(0);
			
			if (m_cBluetoothBroadcastReceiver != null)
			{
				unregisterReceiver(m_cBluetoothBroadcastReceiver);
				m_cBluetoothBroadcastReceiver = null;
			}
		}
	}
	
	
	protected void onBluetoothConnected()
	{
		Log.d("MainActivity", "onBluetoothConnected()");

		updateBluetoothStatus(2);
	}
	
	protected void onBluetoothConnecting()
	{
		Log.d("MainActivity", "onBluetoothConnecting()");

		updateBluetoothStatus(1);
	}
	
	
	protected void onBluetoothDisconnected()
	{
		Log.d("MainActivity", "onBluetoothDisconnected()");

		updateBluetoothStatus(0);
		// stopBluetooth also restores normal audio mode and unregisters the SCO receiver, so a
		// disconnect ends this Bluetooth session.
		stopBluetooth();
	}
	
	

	
	protected boolean isBluetoothEnabled()
	{
		boolean bResult = false;
		
		if (App.GetSdkVersion() < 14)
			bResult = false;
		else
		{
			// Any exception from the adapter is logged and treated as disabled.
			try
			{
				BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				if (bluetoothAdapter != null)
					bResult = bluetoothAdapter.isEnabled();
			}
			catch (Exception e)
			{
				Log.e("MainActivity", "isBluetoothEnabled()", e);
			}
		}
		
		return bResult;
	}
	
	
	protected void updateBluetoothStatus(int iBluetoothStatus)
	{
		if (m_cTitleBarBluetoothStatus != null)
		{
			// The status is stored only when the title bar icon exists. Without the icon,
			// m_iBluetoothStatus keeps its old value.
			m_iBluetoothStatus = iBluetoothStatus;
			
			ImageView imageView = (ImageView) m_cTitleBarBluetoothStatus.TitleBarView;
			if (m_iBluetoothStatus == 2)
			{
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.title_bluetooth_connected));
				imageView.setVisibility(View.VISIBLE);
			}
			else if (m_iBluetoothStatus == 1) 
			{
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.title_bluetooth_connecting));
				imageView.setVisibility(View.VISIBLE);
			}
			else  // 0
			{		
				imageView.setVisibility(View.GONE);
			}
		}

	}
	
	protected void updateVoiceStatus(int iVoiceStatus)
	{
		// The voice status is always stored. The icon shows paused whenever the parser reports
		// paused, whatever status was passed.
		m_iVoiceStatus = iVoiceStatus;
		
		if (m_cTitleBarStatus != null)
		{
			int iDisplayStatus = iVoiceStatus;
			
			// m_cVoiceParser must be non-null once the title bar status icon exists.
			if (m_cVoiceParser.isPaused())
				iDisplayStatus = 2;

			ImageView imageView = (ImageView) m_cTitleBarStatus.TitleBarView;
			
			switch (iDisplayStatus)
			{
			case 0:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.title_voice_off_light));
				break;
			case 1:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.title_voice_connecting));
				break;
			// Paused uses the same icon as off.
			case 2:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.title_voice_off_light));
				break;
			case 3:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.title_voice_listening_light));
				break;
			}
		}
	}
	
	
	protected void onStatus()
	{
		String sStatus = "";
		String sVoiceStatus = null;
		String sBluetoothStatus = null;
		
		if (sStatus.length() > 0)
			sStatus += "\n";

		switch (m_iVoiceStatus)
		{
		case 0:
			sVoiceStatus = getString(R.string.voice_status_off);
			break;
		case 1:
			sVoiceStatus = getString(R.string.voice_status_launching);
			break;
		case 2:
			sVoiceStatus = getString(R.string.voice_status_paused);
			break;
		case 3:
			sVoiceStatus = getString(R.string.voice_status_listening);
			break;
		}
		
		sStatus += Utility.getString(getString(R.string.voice_status), sVoiceStatus);
		
		if (sStatus.length() > 0)
			sStatus += "\n";

		switch (m_iBluetoothStatus)
		{
		case 0:
			sBluetoothStatus = getString(R.string.bluetooth_not_connected);
			break;
		case 1:
			sBluetoothStatus = getString(R.string.bluetooth_connecting);
			break;
		case 2:
			sBluetoothStatus = getString(R.string.bluetooth_connected);
			break;
		}
		
		// These platform and adapter checks override the connection text built above.
		if (App.GetSdkVersion() < 14)
			sBluetoothStatus = getString(R.string.bluetooth_not_supported);
		else if (!isBluetoothEnabled())
			sBluetoothStatus = getString(R.string.bluetooth_off);
		else if (m_cAudioManager != null && !m_cAudioManager.isBluetoothScoAvailableOffCall())
			sBluetoothStatus = getString(R.string.bluetooth_not_available_off_calls);
		
		sStatus += Utility.getString(getString(R.string.bluetooth_status), sBluetoothStatus);
		
		AlertDialog.Builder dlg = new AlertDialog.Builder(getDialogContext());
		dlg.setTitle(R.string.app_name);
		dlg.setMessage(sStatus);
		dlg.setPositiveButton(R.string.ok, null);
		android.app.Dialog dialog = dlg.create();
		dialog.show();
		updateFont(dialog);
	}
	
	
	
	protected boolean m_bShowedHelpToast = false;	
	protected boolean m_bListeningTone = false;
	
	protected void onHelp(boolean bHideAfterDisplay)
	{
		String sKeywords = "";
		
		// Only entries with a non-empty name are listed, each quoted and followed by its
		// description. Entries are separated by a blank line.
		for (VoiceCommandHelp commandHelp : m_arrayVoiceCommandHelp)
			if (commandHelp.Name != null && commandHelp.Name.length() > 0)
			{
				if (sKeywords.length() > 0)
					sKeywords += "\n" + "\n";
				sKeywords += "\"" + commandHelp.Name + "\"" + "\n" + commandHelp.Description;
			}
		
		
		
		String sText = Utility.getString(getString(R.string.help_info), sKeywords);


		// The toast form is for a passing hint. The dialog form adds a button that opens the help
		// page in a browser.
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
	
	
	protected DictionaryHelper m_dictionary = new DictionaryHelper();

	protected int m_iVoiceTextSizePixels = 20;

}
