package com.galmetia.dejavoice;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galmetia.dejavoice.VoiceParser.VoiceEntry;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends BaseActivity
{
	protected boolean m_bListeningForVoice = false;
	protected VoiceParser m_cVoiceParser = null;
	protected VoiceTextView m_cVoiceViewSelected = null;
	protected HashMap<Long, VoiceTextView> m_hashIDToView = new HashMap<Long, VoiceTextView>();
	protected BaseActivity.TitleBarOption m_cTitleBarTTS = null;
	protected boolean m_bSpeechConfirmation = false;
	protected String m_sDeletingText = null;

	protected class StatusUpdate
	{
		public String Message = null;
		/**
		 * 0 means a quick update that may be replaced; above 0 means it is always queued and may
		 * be read aloud.
		 */
		public int Priority = 1;
		public long StartTime = 0;

		public StatusUpdate(String sMessage, int iPriority)
		{
			Message = sMessage;
			Priority = iPriority;
		}
	}
	protected ArrayList<StatusUpdate> m_arrayStatusUpdates = new ArrayList<StatusUpdate>();
	protected Runnable m_cStatusUpdateRunnable = null;
	protected StatusUpdate m_cStatusUpdatedCurrent = null;

	protected boolean m_bPinching = false;
	protected float m_fPinchStartY1 = 0;
	protected float m_fPinchStartY2 = 0;
	protected float m_fPinchLastX1 = 0;
	protected float m_fPinchLastY1 = 0;
	protected float m_fPinchLastX2 = 0;
	protected float m_fPinchLastY2 = 0;
	protected View m_viewPinchFocus = null;
	protected View m_viewPinchFocus2 = null;
	protected View m_viewPinchSplitFocus = null;
	/**
	 * Threshold on the change in vertical distance between the two fingers, in the same units as
	 * the touch Y values.
	 */
	protected float m_fPinchMinDistance = 10;
	protected int m_iLastSelectedWordIndex = -1;


	protected void onPinchStart()
	{
		int iFocusPoint = 0;
		int iFocusPoint2 = 0;
		View viewPinchFocus = null;
		View viewPinchFocus2 = null;

		Log.d("MainActivity", "onPinchStart()");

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

	protected void onPinchMove(float x1, float y1, float x2, float y2)
	{
		float fYDistanceOriginal = 0;
		float fYDistanceCurrent = 0;

		// See if pinch (merge) or spread (split) action
		fYDistanceOriginal = Math.abs(m_fPinchStartY1 - m_fPinchStartY2);
		fYDistanceCurrent = Math.abs(y1 - y2);
		LinearLayout layoutDisplay = (LinearLayout) findViewById(R.id.linearLayoutDisplay);
		// A change in the vertical finger gap under m_fPinchMinDistance counts as no action, so
		// any merge or split highlight is removed and the status is cleared at priority 0.
		if (Math.abs(fYDistanceOriginal - fYDistanceCurrent) < m_fPinchMinDistance)
		{
			((VoiceTextView) m_viewPinchSplitFocus).setTextViewBackgroundDrawable(null);	// Reset in case split spread
			// Only the views strictly between the two focus views are cleared, so they keep their
			// pinching drawable. For focus views at 2 and 5, views 3 to 4 are cleared. Adjacent or
			// reversed focus views give an empty range, which is skipped.
			int iViewIndex1 = layoutDisplay.indexOfChild(m_viewPinchFocus) + 1;
			int iViewIndex2 = layoutDisplay.indexOfChild(m_viewPinchFocus2) - 1;

			if ((iViewIndex2 - iViewIndex1) >= 0)
				clearBackgroundBetweenViews(iViewIndex1, iViewIndex2);

			m_fPinchLastX1 = x1;
			m_fPinchLastY1 = y1;
			m_fPinchLastX2 = x2;
			m_fPinchLastY2 = y2;
			updateStatus("", 0);
			return;
		}
		else if (fYDistanceOriginal >= fYDistanceCurrent)
		{
			// If pointers move towards each other, then consider action a merge
			int iViewIndex1 = layoutDisplay.indexOfChild(m_viewPinchFocus);
			int iViewIndex2 = layoutDisplay.indexOfChild(m_viewPinchFocus2);
			Drawable drawablePinchMerge = getResources().getDrawable(R.drawable.voice_box_pinch_entry);
			ArrayList<View> arrayViewsBetweenIndex = getViewsBetweenIndex(iViewIndex1 + 1, iViewIndex2 - 1);
			int iCount = arrayViewsBetweenIndex.size();
			for (int i = 0; i < iCount; i++)
			{
				View view = arrayViewsBetweenIndex.get(i);
				((VoiceTextView) arrayViewsBetweenIndex.get(i)).setTextViewBackgroundDrawable(drawablePinchMerge);
			}
			updateStatus(Utility.getString(getString(R.string.command_example_combine_range), Integer.toString(iViewIndex1 + 1), Integer.toString(iViewIndex2 + 1)));
		}
		else
		{
			((VoiceTextView) m_viewPinchSplitFocus).setTextViewBackgroundDrawable(getResources().getDrawable(R.drawable.voice_box_pinch_split_focus));
			int iViewSplitIndex = layoutDisplay.indexOfChild(m_viewPinchSplitFocus);
			updateStatus(Utility.getString(getString(R.string.command_example_split), Integer.toString(iViewSplitIndex + 1)));
		}

		m_fPinchLastX1 = x1;
		m_fPinchLastY1 = y1;
		m_fPinchLastX2 = x2;
		m_fPinchLastY2 = y2;
	}

	protected void onPinchComplete()
	{
		int iViewIndex1 = 0;
		int iViewIndex2 = 0;
		float fYDistanceOriginal = 0;
		float fYDistanceCurrent = 0;

		Log.d("MainActivity", "onPinchComplete()");
		LinearLayout layoutDisplay = (LinearLayout) findViewById(R.id.linearLayoutDisplay);

		// See if pinch (merge) or spread (split) action
		fYDistanceOriginal = Math.abs(m_fPinchStartY1 - m_fPinchStartY2);
		// The last Y values are only written by onPinchMove and are never reset, so a pinch with
		// no move is measured against the previous pinch's last positions.
		fYDistanceCurrent = Math.abs(m_fPinchLastY1 - m_fPinchLastY2);

		iViewIndex1 = layoutDisplay.indexOfChild(m_viewPinchFocus);
		iViewIndex2 = layoutDisplay.indexOfChild(m_viewPinchFocus2);

		// Inclusive of both focus views, unlike the highlight in onPinchMove, so the first focus
		// entry is in the list too; mergeEntries skips it by identity. If the second finger's view
		// lies above the first, the list is empty and mergeEntries does nothing.
		ArrayList<View> arrayViewsBetweenIndex = getViewsBetweenIndex(iViewIndex1, iViewIndex2);
		clearBackgroundBetweenViews(layoutDisplay.indexOfChild(m_viewPinchFocus), layoutDisplay.indexOfChild(m_viewPinchFocus2));
		// Cancels pending long presses so lifting the fingers does not also long-press the focus
		// boxes.
		m_viewPinchFocus.cancelLongPress();
		m_viewPinchFocus2.cancelLongPress();

		if (Math.abs(fYDistanceOriginal - fYDistanceCurrent) < m_fPinchMinDistance)
		{
			Log.d("MainActivity", "onPinchComplete() Insufficient distance, ignoring pinch");
		}
		else if (fYDistanceOriginal >= fYDistanceCurrent)
		{
			Log.d("MainActivity", "onPinchComplete() Pinch merge action");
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
			Log.d("MainActivity", "onPinchComplete() Pinch split action");
			splitEntry((VoiceEntry) m_viewPinchSplitFocus.getTag());
		}

		// Change back to normal display
		if (m_viewPinchFocus != null)
			((VoiceTextView) m_viewPinchFocus).setTextViewBackgroundDrawable(null);
		if (m_viewPinchFocus2 != null)
			((VoiceTextView) m_viewPinchFocus2).setTextViewBackgroundDrawable(null);
		if (m_viewPinchSplitFocus != null)
			((VoiceTextView) m_viewPinchSplitFocus).setTextViewBackgroundDrawable(null);
		m_bPinching = false;
		m_viewPinchFocus = null;
		m_viewPinchFocus2 = null;
		m_viewPinchSplitFocus = null;

		return;
	}

	/**
	 * Both ends are inclusive, and a start past the end gives an empty list. Indexes are not
	 * bounds-checked.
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
	 * Keeps views whose top or bottom lies within the Y range, or that span the whole range. The
	 * order of y1 and y2 does not matter.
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

			if ((view.getTop() >= y1 && view.getTop() <= y2) || (view.getBottom() >= y1 && view.getBottom() <= y2) || (view.getTop() <= y1 && view.getBottom() >= y2))
				arrayResults.add(view);
		}

		return arrayResults;
	}

	/**
	 * The indexes may come in either order, and both ends are cleared.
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
	 * With fewer than two entries this does nothing. Every entry other than entryMain is passed
	 * together with entryMain to the three-argument mergeEntries.
	 */
	protected void mergeEntries(VoiceEntry entryMain, ArrayList<VoiceEntry> arrayEntries)
	{
		if (arrayEntries == null || arrayEntries.size() < 2)
			return;
		Log.d("MainActivity", "mergeEntries() count=" + arrayEntries.size());

		int iCount = arrayEntries.size();
		for (int i = 0; i < iCount; i++)
		{
			VoiceEntry entryTarget = arrayEntries.get(i);
			if (entryTarget != entryMain)
				mergeEntries(entryTarget, entryMain, false);
		}

		deselectVoiceViewBox();

		if (m_bSpeechConfirmation)
			ttsText(entryMain.Text);
	}

	/**
	 * The first sentence reuses the original entry, keeping its ID and view; each further sentence
	 * becomes a new entry inserted right after the previous one. For example, an entry at parser
	 * index 4 with three sentences ends up as entries 4, 5 and 6. A single sentence only rewrites
	 * the original.
	 */
	protected void splitEntry(VoiceEntry entry)
	{
		LinearLayout layoutDisplay = (LinearLayout) findViewById(R.id.linearLayoutDisplay);

		if (entry == null || entry.Text == null || entry.Text.length() == 0)
			return;
		ArrayList<String> arraySentences = VoiceParser.stringToSentenceArray(entry.Text);
		int iCount = arraySentences.size();
		VoiceEntry entryNew = null;

		VoiceTextView viewOriginal = m_hashIDToView.get(entry.ID);
		int iInsertViewIndex = layoutDisplay.indexOfChild(viewOriginal);
		// Parser index and view index are advanced separately because they are positions in
		// different lists.
		int iInsertIndex = this.m_cVoiceParser.indexOf(entry);
		int iOriginalIndex = iInsertIndex;

		// All database writes of the split happen between beginChangeLog and endChangeLog.
		Database.DB.beginChangeLog();
		for (int i = 0; i < iCount; i++)
		{
			if (i == 0)
				entryNew = entry;
			else
				entryNew = new VoiceEntry();
			entryNew.Text = arraySentences.get(i);

			updateVoiceEntryDB(entryNew);

			if (i != 0)
			{
				this.m_cVoiceParser.addEntry(++iInsertIndex, entryNew);
				iInsertViewIndex++;
			}

			updateVoiceTextDisplay(entryNew, 1, iInsertViewIndex);
			reorderDBEntry(entryNew);
		}
		Database.DB.endChangeLog();

		updateVoiceEntryNumbers(iOriginalIndex);
	}

	/**
	 * Action 3 reports the text held in m_sDeletingText and then resets it. The edit is only
	 * stored when the view belongs to the selected box.
	 */
	protected void onVoiceTextEditUpdated(VoiceTextEditView view, final String sNewText, int iAction)
	{
		// Action 3: text was deleted
		if (iAction == 3)
		{
			updateStatus(Utility.getString(getString(R.string.deleted_x), m_sDeletingText), 1);
			m_sDeletingText = null;
			m_iLastSelectedWordIndex = -1;
		}

		if (m_cVoiceViewSelected == null || m_cVoiceViewSelected.getVoiceTextEditView() != view)
			return;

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
		updateStatus(sText, 0);
	}

	/**
	 * Displays a quick status update for 1 second, as long as there's not a status update with a higher priority.  Status updates with lower priorities are quickly replaced.
	 * @param sText status update text
	 * @param iStatusUpdatePriority 0 = updated only if no higher priority update, >0 = always update
	 */
	protected void updateStatus(String sText, int iStatusUpdatePriority)
	{
		// Created once and reused, so that removeCallbacks in scheduleNextStatusUpdate matches the
		// pending post.
		if (m_cStatusUpdateRunnable == null)
			m_cStatusUpdateRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					// Shows and removes the head of the queue, then runs again after 1000 ms while
					// something is shown. Once the queue is empty, current is cleared, so the next
					// updateStatus posts at once. Only updates with priority above 0 are read
					// aloud.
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

	protected void scheduleNextStatusUpdate()
	{
		scheduleNextStatusUpdate(0);
	}

	/**
	 * Removing first leaves at most one pending run of the status runnable.
	 */
	protected void scheduleNextStatusUpdate(long lMilliseconds)
	{
		m_cHandler.removeCallbacks(m_cStatusUpdateRunnable);
		m_cHandler.postDelayed(m_cStatusUpdateRunnable, lMilliseconds);
	}

	/**
	 * "with" is ignored, and any other word that is not a positive number aborts the whole
	 * command. Numbers are 1-based, the first one names the main entry, and duplicates are
	 * dropped. For example, "3 with 5 7" merges parser entries 2, 4 and 6 with entry 2 as main. "3
	 * with 3" leaves one entry, so nothing merges, but the status is still shown.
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

				entry = m_cVoiceParser.getEntry(arrayNumbers.get(i) - 1);
				if (i == 0)
					entryMain = entry;

				if (arrayMerge.indexOf(entry) < 0)
					arrayMerge.add(entry);
			}

			mergeEntries(entryMain, arrayMerge);
			updateStatus(Utility.getString(getString(R.string.command_example_combine), sNumbers), 1);
		}
	}

	protected void onCommandSplit(String sText)
	{
		if (sText == null || sText.length() == 0)
			return;

		int iNumber = stringToNumber(sText, -1);
		if (iNumber > 0)
		{
			VoiceEntry entry = m_cVoiceParser.getEntry(iNumber - 1);
			splitEntry(entry);
			updateStatus(Utility.getString(getString(R.string.command_example_split), Integer.toString(iNumber)), 1);
		}
	}

	protected void onCommandCombineRange(String sMinRange, String sMaxRange)
	{
		VoiceEntry entryMain = null;
		VoiceEntry entry;
		int i;
		ArrayList<VoiceEntry> arrayMerge = new ArrayList<VoiceEntry>();

		int iMin = stringToNumber(sMinRange, -1);
		int iMax = stringToNumber(sMaxRange, -1);
		// Both ends must be positive and min strictly below max; the range is inclusive. For
		// example, "2" to "4" merges parser entries 1 to 3.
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
			updateStatus(Utility.getString(getString(R.string.command_example_combine_range), Integer.toString(iMin), Integer.toString(iMax)), 1);
		}
	}

	protected void onToggleListening()
	{
		if (m_bListeningForVoice)
		{
			stopVoiceListening();
			updateStatus(getString(R.string.voice_status_off), 1);
			// Stored as 0 or 1 in the listeningEnabled preference.
			Database.DB.setPreference("listeningEnabled", 0L);
		}
		else
		{
			startVoiceListening();
			updateStatus(getString(R.string.listening), 1);
			Database.DB.setPreference("listeningEnabled", 1L);
		}
	}

	protected void onCommandMoveBefore(String sBoxSource, String sBoxTarget)
	{
		if (sBoxSource == null || sBoxSource.length() == 0 || sBoxTarget == null || sBoxTarget.length() == 0)
			return;

		// Only the source is checked against the entry count. "Before" box 2 passes index 1, while
		// "after" box 2 passes index 2.
		int iBoxSource = stringToNumber(sBoxSource);
		int iBoxTarget = stringToNumber(sBoxTarget);
		if (iBoxSource <= 0 || iBoxTarget <= 0 || m_cVoiceParser.getEntryCount() < iBoxSource)
			return;

		moveEntry(m_cVoiceParser.getEntry(iBoxSource - 1), iBoxTarget - 1);
		updateStatus(Utility.getString(getString(R.string.command_example_move_before), Integer.toString(iBoxSource), Integer.toString(iBoxTarget)), 1);
	}

	protected void onCommandMoveAfter(String sBoxSource, String sBoxTarget)
	{
		if (sBoxSource == null || sBoxSource.length() == 0 || sBoxTarget == null || sBoxTarget.length() == 0)
			return;

		int iBoxSource = stringToNumber(sBoxSource);
		int iBoxTarget = stringToNumber(sBoxTarget);
		if (iBoxSource <= 0 || iBoxTarget <= 0 || m_cVoiceParser.getEntryCount() < iBoxSource)
			return;

		moveEntry(m_cVoiceParser.getEntry(iBoxSource - 1), iBoxTarget);
		updateStatus(Utility.getString(getString(R.string.command_example_move_after), Integer.toString(iBoxSource), Integer.toString(iBoxTarget)), 1);
	}

	protected void onCommandSelect(String sBox)
	{
		if (sBox == null || sBox.length() == 0)
			return;

		int iBox = stringToNumber(sBox);
		// The box number is 1-based and must not exceed the entry count.
		if (iBox > 0 && m_cVoiceParser.getEntryCount() >= iBox)
		{
			VoiceEntry entry = m_cVoiceParser.getEntry(iBox - 1);
			View view = m_hashIDToView.get(entry.ID);
			onSelectVoiceViewBox(entry, (VoiceTextView) view);
			scrollToEntry(entry);
			updateStatus(Utility.getString(getString(R.string.command_example_select), Integer.toString(iBox)), 1);
		}
	}

	protected void scrollToEntry(VoiceEntry entry)
	{
		if (entry == null)
			return;

		ScrollView scrollView = (ScrollView) findViewById(R.id.scrollViewDisplay);
		View viewDisplay = m_hashIDToView.get(entry.ID);
		scrollView.smoothScrollTo(0, viewDisplay.getTop());
	}

	protected void updateTTSMode()
	{
		if (Database.DB != null && m_cTitleBarTTS != null)
		{
			// Only a readbackMode of exactly 1 shows the "on" icon.
			m_cTitleBarTTS.ResourceID = (Database.DB.getPreferenceLong("readbackMode") == 1) ? R.drawable.title_texttovoice_on_light : R.drawable.title_texttovoice_off_light;
			if (m_cTitleBarTTS.TitleBarView != null)
				((ImageView) m_cTitleBarTTS.TitleBarView).setImageDrawable(getResources().getDrawable(m_cTitleBarTTS.ResourceID));
		}
	}
}
