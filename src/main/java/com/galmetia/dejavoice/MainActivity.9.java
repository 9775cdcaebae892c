package com.galmetia.dejavoice;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends BaseActivity
{

	
	protected VoiceParser					m_cVoiceParser				= null;

	protected VoiceParser.VoiceEntry		m_cVoiceEntrySelected		= null;
	protected VoiceTextView					m_cVoiceViewSelected		= null;


	// map voice entries to voice views
	protected HashMap<Long, VoiceTextView>	m_hashIDToView				= new HashMap<Long, VoiceTextView>();

	// 1 = inserting the next voice recognition, 
	// 2 = replacing it
	protected int							m_iVoiceMode				= 0;


	// text to speech
	protected TextToSpeech					m_cTextToSpeech				= null;
	protected boolean						m_bSpeechConfirmation		= false;
	protected boolean						m_bSingleWordCorrection		= false;


	/**
	 * These IDs are used for sharing and as the default target of new entries.
	 */
	protected long							m_lCurrentSubjectID			= 0;
	protected long							m_lCurrentFolderID			= 0;


	/**
	 * The text currently marked for deletion, as shown in the status line.
	 */
	protected String						m_sDeletingText				= null;
	/**
	 * Non-null only while the add-entry dialog is open.
	 */
	protected LinearLayout					m_layoutAddExternalRecordLayout = null;

	
	protected void onTTSToggle()
	{
		// Nothing changes without a database, so the flag always matches the stored "readbackMode"
		// preference of 1 or 0.
		if (Database.DB != null)
		{
			m_bSpeechConfirmation = !m_bSpeechConfirmation;
			Database.DB.setPreference("readbackMode", m_bSpeechConfirmation == true ? 1 : 0);

			updateTTSMode();
			
			// Turning readback on speaks the selected entry, or the last entry if none is
			// selected. Turning it off cuts off speech in progress.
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
				if (m_cTextToSpeech.isSpeaking())
				{
					m_cTextToSpeech.stop();
				}
			}
		}
	}
	
	protected void onClickInProgressSpeech()
	{
		// While an entry is selected, this click only clears the selection and does not toggle
		// listening.
		if (m_cVoiceEntrySelected == null)
		{
			onToggleListening();
		}
		else 
		{
			deselectVoiceViewBox();
		}
	}
	
	protected void onVoiceTextEditDeleting(VoiceTextEditView editText, int iSelectedIndexStart, int iSelectedIndexEnd)
	{
		if (iSelectedIndexStart >= 0   &&   iSelectedIndexEnd >= 0)
		{
			String sText = editText.getText();
			// A deletion is shown only when start < end and end < text length. Any other range
			// clears the status.
			if (iSelectedIndexStart >= 0   &&   iSelectedIndexEnd >= 0   &&   iSelectedIndexEnd < sText.length()   &&   iSelectedIndexStart < iSelectedIndexEnd)
			{
				m_sDeletingText = sText.substring(iSelectedIndexStart, iSelectedIndexEnd);
				updateStatus(Utility.getString(getString(R.string.deleting_x), m_sDeletingText), 1);
			}
			else
			{
				updateStatus("", 0);		
			}
		}
		else
		{
			updateStatus("", 0);		
		}
	}

	protected void importTempData()
	{
		String sData = "Every day, a new phone. A new tablet. A new laptop that doubles as a blender -- and it has Android! Video game consoles, thankfully, aren't quite so prolific. In 18 years of PlayStation's existence, we're only just this week reaching number four -- a massive difference from the likes of Apple's iPhone or Nokia's (ridiculously populous) Lumia line. This Friday, the PlayStation brand enters the next generation once more with the PlayStation 4, and the world is significantly different than the last time around: HD is now standard, online multiplayer an expectation and multitasking a given. Beyond interesting, great-looking game experiences, gamers in 2013 expect a multitalented, speedy game console that's as fast and powerful as the ever-surging wave of bleeding edge electronics that are standard in modern life. Let's find out if the PlayStation 4 lives up to our lofty expectations.";
		ArrayList<String> arrayList = new ArrayList<String>();
		arrayList.add(sData);

		// The fixed text is passed in as a single recognition result.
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
		int iCount = stringToNumber(sCount);
		// Counts below 1 are ignored here, whereas undo() would raise them to 1.
		if (iCount >= 1)
		{
			undo(iCount);
		}
	}

	
	protected void undo(int iUndoCount)
	{
		if (Database.DB != null)
		{
			int iSelectedIndex = -1;
			long lSelectedID = 0;
			
			// A count below 1 still undoes one change.
			if (iUndoCount < 1)
			{
				iUndoCount = 1;
			}
			
			// The selected entry's position and ID are kept before deselecting, because
			// loadVoiceTexts rebuilds the entries and views.
			if (m_cVoiceEntrySelected != null)
			{
				iSelectedIndex = m_cVoiceParser.indexOf(m_cVoiceEntrySelected);
				lSelectedID = m_cVoiceEntrySelected.ID;
				deselectVoiceViewBox();
			}
			
			for (int i = 0; i < iUndoCount; i++)
			{
				Database.DB.undoLastChange();
			}
			
			loadVoiceTexts();

			if (iSelectedIndex >= 0)
			{
				// Look up the entry by ID first. If that entry is gone after the undo, fall back
				// to whatever entry now sits at the same position.
				VoiceParser.VoiceEntry entry = m_cVoiceParser.getEntryByID(lSelectedID);
				if (entry == null)
				{
					entry = m_cVoiceParser.getEntry(iSelectedIndex);
				}

				if (entry != null)
				{
					final VoiceParser.VoiceEntry entryScroll = entry;
					// Selecting and scrolling are posted to the handler so they run after
					// loadVoiceTexts has returned. The view is looked up by ID only at that point.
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
	
	protected String buildShareString()
	{
		// A missing folder or subject name becomes empty so the header lines are still written.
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
	
	
	protected void onShare(String sText)
	{
		Log.d(MainActivity.class.getSimpleName(), "onShare()");
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, sText);
		intent.setType("text/plain");
		startActivity(Intent.createChooser(intent, getString(R.string.share)));
	}

	protected void onLongClickFolder()
	{
		onShare(folderToString(m_lCurrentFolderID));
	}

	protected void onLongClickSubject()
	{
		if (Database.DB != null)
		{
			String sFolderName = getFolderName(m_lCurrentFolderID);
			String sSubjectName = getSubjectName(m_lCurrentSubjectID);
			
			if (sFolderName == null) sFolderName = "";
			if (sSubjectName == null) sSubjectName = "";
			
			// This is the same layout as buildShareString, except there is no space after each
			// colon.
			String sText = "";
			sText += getString(R.string.folder) + ":" + sFolderName + "\n";
			sText += getString(R.string.subject) + ":" + sSubjectName + "\n";
			sText += "\n";
			sText += subjectToString(m_lCurrentSubjectID);
			onShare(sText);
		}
	}

	/**
	 * Subjects of the folder are listed by name, using column 0 as the ID and column 1 as the
	 * name. Subjects are separated by three newlines. On an exception the error is logged and the
	 * text built so far is returned.
	 */
	protected String folderToString(long lFolderID)
	{
		Cursor cursor = null;
		
		StringBuilder sb = new StringBuilder();
		try
		{
			sb.append(getString(R.string.folder) + ": " + getFolderName(lFolderID) + "\n\n");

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
					
					sb.append("*** " + getString(R.string.subject) + ": " + cursor.getString(1) + " ***\n\n");
					sb.append(subjectToString(cursor.getLong(0)));
				}
				
				cursor.close();
				cursor = null;
			}
		}
		catch (Exception ex)
		{
			Log.e(MainActivity.class.getSimpleName(), "folderToString(" + lFolderID + ")", ex);
		}
		finally
		{
			// This closes the cursor only if the loop threw before the normal close.
			if (cursor != null)
			{
				cursor.close();
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Texts are joined in orderdate order with a blank line between them. An empty subject or a
	 * query error gives an empty string.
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
					// The separator depends on what has been appended so far. A text that adds
					// nothing means the next text gets no separator.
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
			Log.e(MainActivity.class.getSimpleName(), "subjectToString(" + lSubjectID + ")", ex);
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
	
	protected String voicetextToString(Cursor cursor)
	{
		// Column 3 of a voice text row holds the text.
		String sText = cursor.getString(3);
		
		return sText;
	}

	protected class StatusUpdate
	{
		public StatusUpdate(String sMessage, int iPriority)
		{
			Message = sMessage;
			Priority = iPriority;
		}
		public String Message = null;
		/**
		 * Priority is 1 unless the constructor sets it.
		 */
		public int Priority = 1;
		public long StartTime = 0;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
			// Request code 1000 matches the subject picker started from the add-entry dialog. A
			// missing extra gives 0, which onSubjectListPicked ignores.
			case 1000:
				if (data != null)
				{
					onSubjectListPicked(data.getLongExtra("extraSubjectID", 0));
				}
				break;
		}
	}
	
	protected void onSubjectListPicked(long lSubjectID)
	{
		Log.d(MainActivity.class.getSimpleName(), "onSubjectListPicked(" + lSubjectID + ")");

		// The folder is taken from the picked subject. Both IDs go into the button tags, which the
		// OK handler reads back.
		if (lSubjectID > 0)
		{
			long lFolderID = getFolderID(lSubjectID);
			// The buttons are updated only while the add-entry dialog layout exists.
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
	 * Shows the shared text in a dialog where the target subject and folder can be changed. It
	 * starts with the current subject and folder.
	 */
	protected void onIntentAddEntry(String sText)
	{
		Log.d(MainActivity.class.getSimpleName(), "onIntentAddEntry()");
		
		final long lSubjectID = m_lCurrentSubjectID;
		final long lFolderID = m_lCurrentFolderID;
		Context context = getDialogContext();
		
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		m_layoutAddExternalRecordLayout = (LinearLayout)View.inflate(context, R.layout.dialog_addexternalrecord, null);
		((Button) m_layoutAddExternalRecordLayout.findViewById(R.id.buttonSubject)).setText(getSubjectName(lSubjectID));
		((Button) m_layoutAddExternalRecordLayout.findViewById(R.id.buttonFolder)).setText(getFolderName(lFolderID));
		((TextView) m_layoutAddExternalRecordLayout.findViewById(R.id.textViewData)).setText(sText);

		// Both buttons open the same subject picker and pass the currently tagged subject to it.
		View.OnClickListener onSubjectFolderClicked = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				long lSubjectID = (Long)m_layoutAddExternalRecordLayout.findViewById(R.id.buttonSubject).getTag();
				Intent intent = new Intent(getContext(), SubjectListActivity.class);
				intent.putExtra("pickerMode", true);
				intent.putExtra("extraSubjectID", lSubjectID);
				startActivityForResult(intent, 1000);
			}
		};
		
		m_layoutAddExternalRecordLayout.findViewById(R.id.buttonSubject).setOnClickListener(onSubjectFolderClicked);
		m_layoutAddExternalRecordLayout.findViewById(R.id.buttonFolder).setOnClickListener(onSubjectFolderClicked);
		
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

							long lSubjectID = (Long)m_layoutAddExternalRecordLayout.findViewById(R.id.buttonSubject).getTag();
							long lFolderID = (Long)m_layoutAddExternalRecordLayout.findViewById(R.id.buttonFolder).getTag();
							
							values.put("text", ((TextView) m_layoutAddExternalRecordLayout.findViewById(R.id.textViewData)).getText().toString());
							// All three dates are set to the same moment. subjectToString sorts by
							// orderdate, so the new text comes after existing ones.
							values.put("createdate", lNow);
							values.put("lastmodified", lNow);
							values.put("orderdate", lNow);
							values.put("subjectid", lSubjectID);
							values.put("folderid", lFolderID);
							Database.DB.addVoiceText(values);
							// The chosen subject is stored as the current one before loadSettings
							// and loadVoiceTexts run.
							Database.DB.setPreference("currentSubjectID", lSubjectID);
							
							loadSettings();
							loadVoiceTexts();
						}

						// Clearing the layout is what makes isDialogOpen return false again.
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
		  
		Dialog dialog = dlg.create();
		dialog.show();
		updateFont(dialog);
		
	}
	
	/**
	 * True only between showing the add-entry dialog and pressing OK or Cancel.
	 */
	protected boolean isDialogOpen()
	{
		return m_layoutAddExternalRecordLayout != null;
	}
	
	protected void onVoiceModeChanged(int iVoiceMode)
	{
		// Mode changes are dropped while no voice view is selected.
		if (m_cVoiceViewSelected != null)
		{
			if (m_iVoiceMode != iVoiceMode)
			{
				m_iVoiceMode = iVoiceMode;
				
				if (m_cVoiceViewSelected.isInEditMode() == true  ||  m_cVoiceViewSelected.isWordsClickable() == true)
				{
					// Replace mode (2) sets word mode 1, and every other mode sets word mode 2.
					// This happens only when the view is editing or its words are clickable.
					m_cVoiceViewSelected.setWordMode(m_iVoiceMode == 2 ? 1 : 2);
				}

				switch (m_iVoiceMode)
				{
					case 1:
						Toast.makeText(getContext(), R.string.inserting_next_voice, Toast.LENGTH_SHORT).show();
						break;

					case 2:
						Toast.makeText(getContext(), R.string.replacing_next_voice, Toast.LENGTH_SHORT).show();
						break;
				}
			}
		}
		
	}
	
	protected void playBeep()
	{
		// The tone plays on the notification stream at volume 100 for 100 ms.
		ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
		generator.startTone(ToneGenerator.TONE_DTMF_0, 100);		
	}
	
	
	protected VoiceTextView getVoiceTextView(VoiceTextEditView view)
	{
		VoiceTextView viewResult = null;
		
		// Walks up the parents until a VoiceTextView is found. Returns null if there is none.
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
	
	
	protected VoiceParser.VoiceEntry getVoiceEntry(View view)
	{
		// The view's tag holds its voice entry.
		VoiceParser.VoiceEntry entry = (VoiceParser.VoiceEntry) view.getTag();
		return entry;
	}
		
	protected void onDeleteAllEntries()
	{
		Cursor cursor = Database.DB.getVoiceTexts("subjectid=?", new String[]{Long.toString(m_lCurrentSubjectID)}, "orderdate");
		if (cursor != null)
		{
			// Each text row of the current subject is deleted by the ID in column 0, in orderdate
			// order.
			Database.DB.beginChangeLog();
			for (boolean bLoop = cursor.moveToFirst(); bLoop == true; bLoop = cursor.moveToNext())
			{
				long lID = cursor.getLong(0);
				Database.DB.deleteVoiceText(lID);
			}
			cursor.close();
		}

		Database.DB.endChangeLog();		

		updateStatus(getString(R.string.command_delete_all_status), 1);
		loadVoiceTexts();
	}
	

	/**
	 * On/off for single word corrections
	 * @param sVariable "on", or "off"/"of"
	 */
	protected void onCommandSingleWordCorrection(String sVariable)
	{
		if (sVariable != null  &&  sVariable.length() != 0)
		{
			Log.d(MainActivity.class.getSimpleName(), "onCommandSingleWordCorrection(" + sVariable + ")");
			
			long lSingleWordCorrection = -1;
			// "of" is accepted as off too. Any other word leaves the setting unchanged and shows
			// no status.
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
				
				updateStatus(Utility.getString(getString(R.string.command_example_single_word_correction), sStatus), 1);
			}
		}
	}
	
	protected boolean applyMultiWordCorrections(VoiceParser.VoiceEntry entry)
	{
		boolean bResult = false;
		int iChanged = 0;
		int iMaxEntries = 5;
		VoiceParser.VoiceEntry voiceEntry = null;
		String sOriginalText = null;		
		
		// Every correction below is written between beginChangeLog and endChangeLog. endChangeLog
		// runs even when nothing changed, so each begin has a matching end.
		Database.DB.beginChangeLog();
		if (m_cVoiceViewSelected != null  &&  m_cVoiceEntrySelected != null)
		{
			sOriginalText = m_cVoiceEntrySelected.Text;
			m_cVoiceEntrySelected.Text = VoiceParser.applyMultiWordCorrections(m_cVoiceEntrySelected.Text, entry.Text);
			// An entry is written and redrawn only when the correction changed its text, and only
			// those entries count toward the result.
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
			// Only the last six entries are corrected, indexes iEnd-5 through iEnd inclusive. With
			// 10 entries, iEnd is 9 and iStart is 4. With no entries, iEnd is -1, iStart is 0 and
			// the loop does not run.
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

		Log.d(MainActivity.class.getSimpleName(), "applyMultiWordCorrections() updated " + iChanged + " entries");
		if (iChanged > 0) bResult = true;
		return bResult;
	}
	
	
	/**
	 * On/off for multi word corrections; any other text is applied as a correction
	 * @param sText "on", "off" or the correction text
	 */
	protected void onCommandMultiWordCorrection(String sText)
	{
		VoiceParser.VoiceEntry entry = new VoiceParser.VoiceEntry();
		
		Log.d(MainActivity.class.getSimpleName(), "onCommandMultiWordCorrection(" + sText + ")");
		if (sText != null  &&  sText.length() != 0)
		{
			// On and off only change the stored preference and show no status. Any other text is
			// applied as a correction.
			if (sText.equalsIgnoreCase("on")   ||   sText.equalsIgnoreCase("off"))
			{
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
				if (applyMultiWordCorrections(entry))
				{
					updateStatus(Utility.getString(getString(R.string.command_example_correct), entry.Text), 1);
				}
			}
		}
	}
	
	protected void onCommandSendToEmail()
	{
		Log.d(MainActivity.class.getSimpleName(), "onCommandSendToEmail()");

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, buildShareString());
		// This MIME type limits the chooser to mail apps.
		intent.setType("message/rfc822");
		startActivity(intent);	
		
		updateStatus(getString(R.string.command_example_send_to_email), 1);
	}
	
	protected void onCommandSendToSMS()
	{
		Log.d(MainActivity.class.getSimpleName(), "onCommandSendToSMS()");

		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.putExtra("sms_body", buildShareString());
		intent.setData(Uri.parse("smsto:")); // This ensures only SMS apps respond
		startActivity(intent);
		
		updateStatus(getString(R.string.command_example_send_to_sms), 1);
	}
	
	protected void onCommandSendToClipboard()
	{
		Log.d(MainActivity.class.getSimpleName(), "onCommandSendToClipboard()");
		
		App.copyToClipboard(getContext(), getString(R.string.app_name), buildShareString());
		updateStatus(getString(R.string.command_example_send_to_clipboard), 1);
	}

	protected void onCommandReadClipboard()
	{
		Log.d(MainActivity.class.getSimpleName(), "onCommandReadClipboard()");
		
		String sClipboard = App.getClipboard(getContext());
		ttsText(sClipboard);
	}

	/**
	 * Holds one command name and its description.
	 */
	protected class VoiceCommandHelp
	{
		public VoiceCommandHelp()
		{
		}
		
		public VoiceCommandHelp(String sName, String sDescription)
		{
			Name = sName;
			Description = sDescription;
		}
		public String Name = null;
		public String Description = null;
	}
	
}
