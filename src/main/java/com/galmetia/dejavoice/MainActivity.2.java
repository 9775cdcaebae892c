package com.galmetia.dejavoice;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends BaseActivity
{
	protected SpeechRecognizer m_cSpeechRecognizer = null;
	protected boolean m_bListeningForVoice = false;
	protected boolean m_bWasListeningForVoiceBeforePause = false;
	protected VoiceParser m_cVoiceParser = null;
	protected int m_iResponseCount = 1; // Number of alternate choices to process for each entry
	protected VoiceParser.VoiceEntry m_cVoiceEntrySelected = null;
	protected VoiceTextView m_cVoiceViewSelected = null;
	protected HashMap<Long, VoiceTextView> m_hashIDToView = new HashMap<Long, VoiceTextView>();
	protected int m_iVoiceMode = 0;
	protected int m_iSpeechMode = 1; // What will happen with next dictated text
	protected boolean m_bInEditMode = false;
	protected float m_fLastRMS = 0.0f;
	protected int m_iSpeechPoints = 0;
	protected boolean m_bSpeechConfirmation = false; // Speak back the last voice input
	protected boolean m_bSingleWordCorrection = false; // Auto-correct words before processing
	protected boolean m_bMultiWordCorrection = false; // Auto-correct replacement words
	protected ArrayList<VoiceParser.VoiceCommand> m_arrayVoiceCommands =
			new ArrayList<VoiceParser.VoiceCommand>();
	protected ArrayList<VoiceCommandHelp> m_arrayVoiceCommandHelp =
			new ArrayList<VoiceCommandHelp>();
	protected boolean m_bListeningTone = false; // If listening beep is enabled
	protected DictionaryHelper m_dictionary = new DictionaryHelper();
	protected int m_iVoiceTextSizePixels = 20;
	protected boolean m_bShowStatusListening = true; // Show 'listening' and 'parsing' status updates


	/**
	 * Long clicks on voice boxes go to onDragLongClick.
	 */
	protected View.OnLongClickListener m_cDragLongClickListener = new View.OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View v)
		{
			return onDragLongClick(v);
		}
	};


	// Initialize the objects necessary to process voice input
	protected void initializeVoiceListening()
	{
		try
		{
			Log.d("MainActivity", "onVoiceText()");

			m_cSpeechRecognizer =
					SpeechRecognizer.createSpeechRecognizer(getContext());

			RecognitionListener m_cRecognitionListener = new RecognitionListener()
			{
				@Override
				public void onBeginningOfSpeech()
				{
					Log.d("MainActivity", "onBeginningOfSpeech()");

					showProgress(true);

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
					Log.d("MainActivity", "onEndOfSpeech()");
				}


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

					Log.d("MainActivity", "onVoiceTest.onError(" + sError + ")");

					// Reset so the dots for the next utterance start from zero.
					m_iSpeechPoints = 0;

					showProgress(false);

					continueVoiceListening();

					m_cVoiceParser.getPartialEntry();

					// The failed utterance's in-progress text is dropped so it cannot carry into
					// the next one.
					m_cVoiceParser.clearPartialEntry();
				}


				@Override
				public void onEvent(int eventType, Bundle params)
				{
					Log.d("MainActivity", "onEvent(" + eventType + ")");
				}


				@Override
				public void onPartialResults(Bundle partialResults)
				{
					Log.d("MainActivity", "onPartialResults()");

					float[] fConfidenceResults = null;

					ArrayList<String> array_results =
							partialResults.getStringArrayList(
									SpeechRecognizer.RESULTS_RECOGNITION);
					// Partial results cap the point count at 2, so a long utterance that scored 4
					// points drops back to 2 dots once text arrives.
					if (m_iSpeechPoints > 2)
					{
						m_iSpeechPoints = 2;
					}

					// Confidence scores are only read from API 14 on; below that null is passed
					// on.
					if (App.GetSdkVersion() >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					{
						fConfidenceResults =
								partialResults.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
					}

					onVoiceResults(array_results, fConfidenceResults, false);
					if (m_bShowStatusListening)
					{
						updateStatus(getString(R.string.listening_and_parsing), 0);
					}
				}


				@Override
				public void onReadyForSpeech(Bundle params)
				{
					Log.d("MainActivity", "onReadyForSpeech()");

					updateVoiceStatus(3);

					if (m_bShowStatusListening)
					{
						updateStatus(getString(R.string.listening), 0);
					}
				}


				@Override
				public void onResults(Bundle results)
				{
					Log.d("MainActivity", "onResults()");

					float[] fConfidenceResults = null;

					ArrayList<String> array_results =
							results.getStringArrayList(
									SpeechRecognizer.RESULTS_RECOGNITION);

					// Points are reset before the results are processed. The later
					// updateVoiceTextDisplayPartial(null) then finds zero points and shows the
					// speech-mode prompt instead of dots.
					m_iSpeechPoints = 0;

					if (App.GetSdkVersion() >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					{
						fConfidenceResults =
								results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
					}

					onVoiceResults(array_results, fConfidenceResults, true);

					showProgress(false);

					continueVoiceListening();
				}


				@Override
				public void onRmsChanged(float rmsdB)
				{
					// Only a rising edge scores a speech point: the level must pass 7 dB when the
					// previous kept reading was below 5. For readings 3, 8, 9, 4, 8 that gives two
					// points. Readings at or below -2 are dropped and do not update m_fLastRMS.
					if (rmsdB > -2.0)
					{
						if (rmsdB > 7.0f && m_fLastRMS < 5.0f)
						{
							m_iSpeechPoints++;

							updateSpeechPoints();
						}

						m_fLastRMS = rmsdB;
					}
				}
			};

			m_cSpeechRecognizer.setRecognitionListener(m_cRecognitionListener);
		}
		catch (Exception e)
		{
			Log.e("MainActivity", "onVoiceText()", e);
		}
	}


	protected void onVoiceResults(ArrayList<String> voiceResults, float[] voiceConfidenceResults,
			boolean bComplete)
	{
		VoiceParser.VoiceEntry cEntry;

		// Only the first hypothesis drives parsing and display. A null or empty list, or an empty
		// first string, does nothing at all.
		if (voiceResults != null && voiceResults.size() > 0)
		{
			String sText = voiceResults.get(0);

			if (sText != null && sText.length() != 0)
			{
				Log.d("MainActivity", "processText(" + sText + ", " + bComplete + ") START");

				cEntry = m_cVoiceParser.processText(sText, bComplete);

				Log.d("MainActivity", "processText() END");
				if (cEntry != null)
				{
					VoiceTextEditView cEditView = null;
					// The mode in force when this result arrived is the one passed to the display.
					final int iSpeechModeAction = m_iSpeechMode;
					boolean bIgnoreEntry = false;
					ArrayList<DictionaryHelper.DictionaryReplacement> arrayReplacements =
							new ArrayList<DictionaryHelper.DictionaryReplacement>();

					if (m_bSingleWordCorrection)
					{
						String sOriginalText = cEntry.Text;

						cEntry.Text = VoiceParser.applySingleWordCorrections(cEntry.Text);
						// The comparison ignores case, so a change of case alone is not reported.
						if (!sOriginalText.equalsIgnoreCase(cEntry.Text))
						{
							updateStatus(sOriginalText, 1);

							Log.d("MainActivity", "applySingleWordCorrections(" + sOriginalText +
									") changed to: " + cEntry.Text);
						}
					}

					// Multi-word correction needs a selected view. When it applies, the new entry
					// is removed from the parser and never stored or shown.
					if (m_bMultiWordCorrection && m_cVoiceViewSelected != null)
					{
						if (applyMultiWordCorrections(cEntry))
						{
							bIgnoreEntry = true;

							updateStatus(cEntry.Text, 1);

							m_cVoiceParser.removeEntry(cEntry);
						}
					}

					if (!bIgnoreEntry)
					{
						// Check for voice command
						if (isVoiceDialogVisible())
						{
							onVoiceDialogCommand(cEntry.Text);
						}
						else
						{
							// The edit view is only looked up in insert or replace mode or in text
							// edit mode, and only with both an entry and a view selected.
							if (m_iVoiceMode == 1 || m_iVoiceMode == 2 || isInTextEditMode())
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
									VoiceTextEditView.TextPlacement cPlacement =
											cEditView.getSelectedTextPlacement();

									VoiceTextEditView.TextPlacement cPlacementEnd =
											(VoiceTextEditView.TextPlacement) cEditView.getSelectedTextPlacements().get(cEditView
													.getSelectedTextPlacements().size() - 1);

									if (cPlacement != null && m_cVoiceEntrySelected.Text != null)
									{
										// Replace mode spans from the start of the first selected
										// placement to the end of the last one.
										if (m_iVoiceMode == 2)
										{
											// Text replace
											VoiceParser.replaceTextIntoEntry(
													m_cVoiceEntrySelected, cEntry.Text,
													cPlacement.StartIndex, cPlacementEnd.EndIndex);
										}
										else
										{
											if (m_iVoiceMode == 1 || isInTextEditMode())
											{
												VoiceParser.insertTextIntoEntry(
														m_cVoiceEntrySelected, cEntry.Text,
														cPlacement.StartIndex);
											}
										}

										// From here on the selected entry, with the new text
										// merged in, is what gets stored and displayed.
										cEntry = m_cVoiceEntrySelected;
									}
								}
							}

							// The dictionary runs after any merge, so it sees the whole text of
							// the merged entry.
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
													cReplacement.NewText), 1);
								}
							}

							// Database updates
							Database.DB.beginChangeLog();
							// Each database write is bracketed by beginChangeLog and endChangeLog.
							updateVoiceEntryDB(cEntry);
							Database.DB.endChangeLog();

							updateVoiceTextDisplay(cEntry, iSpeechModeAction);

							updateVoiceTextDisplayPartial(null);

							// The list is not scrolled while a box is being edited.
							if (cEditView == null)
							{
								scrollIntoView(cEntry);
							}

							if (m_bSpeechConfirmation)
							{
								ttsText(cEntry.Text);
							}
						}
					}
				}
				else
				{
					// When no entry is produced, only incomplete results refresh the in-progress
					// area.
					if (!bComplete)
					{
						cEntry = m_cVoiceParser.getPartialEntry();
						updateVoiceTextDisplayPartial(cEntry);
					}
				}

				// Alternates start at index 1 because index 0 was handled above. All of them share
				// one change log and are displayed in mode 1.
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

				updateKeepActiveTimer();
			}
		}
	}


	/**
	 * Name and description pair used for the voice command help list.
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


	protected void onSettings()
	{
		final Intent settingsIntent = new Intent(getContext(), SettingsActivity.class);

		startActivity(settingsIntent);
	}


	private void showProgress(boolean bShow)
	{
		findViewById(R.id.progressBarProgress).setVisibility(bShow ? View.VISIBLE : View.GONE);
	}


	@Override
	protected void onPause()
	{
		super.onPause();

		// The listening state is captured before stopping, so onResume can decide whether to
		// restart.
		m_bWasListeningForVoiceBeforePause = m_bListeningForVoice;

		stopVoiceListening();

		if (!m_bListeningTone)
		{
			muteForVoiceBeep(false);
		}

		stopBluetooth();

		stopKeepActive();
	}


	@Override
	protected void onResume()
	{
		super.onResume();

		loadSettings();

		// Voice and Bluetooth restart only if listening was on at pause and no dialog is open.
		if (m_bWasListeningForVoiceBeforePause && !isDialogOpen())
		{
			startVoiceListening();
			startBluetooth();
		}

		startKeepActive();

		loadVoiceTexts();
	}


	protected void updateSpeechMode(final int iNewSpeechMode)
	{
		LinearLayout linearPartial =
				(LinearLayout) findViewById(R.id.linearLayoutInProgressSpeech);
		TextView tvPartial = getPartialTextView(linearPartial);
		String sText = null;

		m_iSpeechMode = iNewSpeechMode;

		if (tvPartial != null)
		{
			// Modes 1, 2 and 3 map to prompts; any other value sets null text.
			switch (m_iSpeechMode)
			{
				case 1:
					sText = getString(R.string.speak_now);
					break;
				case 2:
					sText = getString(R.string.text_will_be_inserted);
					break;
				case 3:
					sText = getString(R.string.text_will_be_replaced);
					break;
			}

			Log.d("MainActivity", "updateSpeechMode() clearing partial text");

			tvPartial.setText(sText);
			tvPartial.setTextColor(getResources().getColor(R.color.partialtext_speaknow));
			tvPartial.setTypeface(tvPartial.getTypeface(), Typeface.ITALIC);
		}
	}


	protected String speechPointsToString()
	{
		String sSpeechPoints = "";

		int iCount = m_iSpeechPoints;
		if (iCount > 5)
		{
			iCount = 5;
		}

		// Dots alternate "." and ":", capped at five, so 3 points give ".:." and 7 points give
		// ".:.:.".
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
	 * Returns null unless the first child is a plain TextView and not a VoiceTextEditView.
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


	protected void updateSpeechPoints()
	{
		String sSpeechText;
		LinearLayout linearPartial =
				(LinearLayout) findViewById(R.id.linearLayoutInProgressSpeech);
		TextView tvPartial = getPartialTextView(linearPartial);

		VoiceParser.VoiceEntry cEntry = m_cVoiceParser.getPartialEntry();

		Log.d("MainActivity", "updateSpeechPoints() " + m_iSpeechPoints);

		if (cEntry != null)
		{
			sSpeechText = cEntry.Text;
		}
		else
		{
			sSpeechText = "";
		}

		sSpeechText += speechPointsToString();

		tvPartial.setText(sSpeechText);
	}

	// Update the 'work-in-progress' display area for the speech engine
	protected void updateVoiceTextDisplayPartial(final VoiceParser.VoiceEntry cEntry)
	{
		VoiceParser.VoiceEntry cFinalEntry = cEntry;
		LinearLayout linearPartial =
				(LinearLayout) findViewById(R.id.linearLayoutInProgressSpeech);
		TextView tvPartial = getPartialTextView(linearPartial);

		// If the in-progress area has no text view yet, an empty placeholder box is built in it
		// first.
		if (tvPartial == null)
		{
			VoiceParser.VoiceEntry cEmptyEntry = new VoiceParser.VoiceEntry();
			createVoiceTextDisplayEntry(cEmptyEntry, linearPartial, true);

			tvPartial = getPartialTextView(linearPartial);
		}

		if (cFinalEntry != null && cFinalEntry.Text != null && cFinalEntry.Text.length() != 0)
		{
			tvPartial.setText(cFinalEntry.Text +
					speechPointsToString());
			tvPartial.setTextColor(getResources().getColor(R.color.partialtext_text));
			tvPartial.setTypeface(tvPartial.getTypeface(), Typeface.NORMAL);
		}
		else
		{
			Log.d("MainActivity", "updateVoiceTextDisplayPartial() empty text");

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

		// Posted to the handler so the scroll runs after the new text has been laid out.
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


	protected void updateVoiceTextDisplay(VoiceParser.VoiceEntry cEntry)
	{
		updateVoiceTextDisplay(cEntry, 1);
	}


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
		if (voiceEntry == null)
		{
			Log.d("MainActivity", "updateVoiceTextDisplay() - entry is null");
			return;
		}

		boolean bAddToList = false;
		LinearLayout linearLayoutDisplay = (LinearLayout) findViewById(R.id.linearLayoutDisplay);
		DisplayMetrics cMetrics = getDisplayMetrics();
		// 5 dp converted to pixels, for example 10 px at density 2.0.
		int iBoxPadding = (int) (5.0f * cMetrics.density);
		boolean bSelected = false;

		// Views are reused by entry ID, so a given entry is added to the layout only once.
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

		newView.setEditMode(bSelected && m_bInEditMode);

		newView.setVoiceEntry(voiceEntry, iSpeechModeAction);

		// The box number is the entry's 1-based position in the parser.
		newView.setNumber(m_cVoiceParser.indexOf(voiceEntry) + 1);

		if (bAddToList)
		{
			// A negative index, -1 by default, appends at the end.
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


	protected void updateVoiceTextDisplay()
	{
		LinearLayout linearLayoutDisplay = (LinearLayout) findViewById(R.id.linearLayoutDisplay);

		// The selection is remembered before deselecting, so it can be restored after the rebuild.
		VoiceParser.VoiceEntry cVoiceSelected = m_cVoiceEntrySelected;
		deselectVoiceViewBox();

		linearLayoutDisplay.removeAllViews();
		m_hashIDToView.clear();

		int iCount = m_cVoiceParser.getEntryCount();

		for (int iIndex = 0; iIndex < iCount; iIndex++)
		{
			VoiceParser.VoiceEntry cEntry = m_cVoiceParser.getEntry(iIndex);

			updateVoiceTextDisplay(cEntry);

			if (cEntry == cVoiceSelected)
			{
				// The same entry is reselected with its newly created view.
				onSelectVoiceViewBox(cEntry, m_hashIDToView.get(cEntry.ID));
			}
		}

		VoiceParser.VoiceEntry cPartial = m_cVoiceParser.getPartialEntry();
		if (cPartial != null)
		{
			updateVoiceTextDisplayPartial(cPartial);
		}

		updateVoiceEntryNumbers();
	}


	protected void removeVoiceTextDisplay(VoiceParser.VoiceEntry cEntry)
	{
		LinearLayout linearLayoutDisplay = null;

		if (cEntry == null)
		{
			Log.d("MainActivity", "removeVoiceTextDisplay() entry is null");

			return;
		}


		View cView = m_hashIDToView.get(cEntry.ID);

		if (cView == null)
		{
			Log.d("MainActivity", "removeVoiceTextDisplay() existing view is null");

			return;
		}

		linearLayoutDisplay = (LinearLayout) findViewById(R.id.linearLayoutDisplay);

		linearLayoutDisplay.removeView(cView);
	}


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
			// In-progress text gets a "..." suffix and no click listener.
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
			// An existing box is reused: its padding is reset and its children are replaced by the
			// new text view.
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

	protected void addVoiceCommand(VoiceParser.VoiceCommand cCommand, String sName,
			String sDescription)
	{
		if (cCommand != null)
		{
			m_arrayVoiceCommands.add(cCommand);
		}
		// The command and its help are added independently. Help needs both a non-empty name and a
		// non-empty description.
		if (sName != null && sName.length() > 0 && sDescription != null &&
				sDescription.length() > 0)
		{
			m_arrayVoiceCommandHelp.add(new VoiceCommandHelp(sName, sDescription));
		}
	}
}
