package com.galmetia.dejavoice;

import android.content.Intent;
import android.database.Cursor;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

public class MainActivity extends BaseActivity
{
    protected boolean m_bWasListeningBeforeTTS = false;

    protected boolean m_bSpeechConfirmation = false;

    protected boolean m_bDragging = false;
    protected View m_viewDrag = null;
    protected int m_iDragViewInitialTop = 0;
    protected int m_iDragViewInitialBottom = 0;
    protected float m_fDragStartX = 0;                              // Initial X value where drag started
    protected float m_fDragStartY = 0;                              // Initial Y value where drag started
    protected float m_fDragLastX = 0;
    protected float m_fDragLastY = 0;
    protected float m_fDragOriginalX = 0;                           // Absolute X coordinate of view when selected for drag
    protected float m_fDragOriginalY = 0;                           // Absolute Y coordinate of view when selected for drag
    protected int m_iDragViewStartIndex = -1;                       // Original index of the view
    protected int m_iDragViewShiftedIndex = -1;                     // Current proposed index for view during drag
    protected int m_iDragOpenTop = 0;
    protected int m_iDragOpenBottom = 0;
    protected int m_iDragNewIndex = -1;                             // Index that currently would result for the view currently being dragged
    protected int m_iDragShiftToMergePixels = 0;

    protected View m_viewDragMergeTarget = null;                    // The view the one being dragged is on top of, for potential combine

    protected VoiceTextView m_viewDragAboveView = null;
    protected VoiceTextView m_viewDragBelowView = null;

    protected void onCommandConfirmation(String sOption)
    {
        int iOption = -1;
        // "OF" counts the same as "OFF". Any other word leaves iOption at -1, so the preference,
        // the toast and the TTS mode all stay unchanged.
        if (sOption.equalsIgnoreCase("YES") || sOption.equalsIgnoreCase("ON"))
            iOption = 1;
        else if (sOption.equalsIgnoreCase("NO") || sOption.equalsIgnoreCase("OFF") || sOption.equalsIgnoreCase("OF"))
            iOption = 0;
        else
            Log.d("MainActivity", "onCommandConfirmation() Unexpected parameter: " + sOption);

        if (iOption != -1)
        {
            m_bSpeechConfirmation = (iOption == 1);

            // Stored as 1 or 0 before updateTTSMode() runs.
            Database.DB.setPreference("readbackMode", m_bSpeechConfirmation ? 1 : 0);
            Toast.makeText(getContext(), (m_bSpeechConfirmation ? R.string.confirmation_on : R.string.confirmation_off), Toast.LENGTH_SHORT).show();
            updateTTSMode();
        }
    }

    protected void onTTSComplete(String sUtteranceID)
    {
        Log.d("MainActivity", "onTTSComplete(" + sUtteranceID + ")");

        // Listening resumes only if it was active before the utterance. The restart is posted to
        // m_cHandler's queue instead of running inside this callback.
        if (m_bWasListeningBeforeTTS)
        {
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
     * Returns the first unused default subject name. The plain name is tried first, then the
     * numbered form with 1, 2, 3 and so on. For example, if the plain name and number 1 both
     * exist, number 2 is used. A null cursor counts as the name being free. If a query throws, the
     * result is null.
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
            // Ends only when a lookup finds no row. Each further pass raises iHighestX by one.
            while (true)
            {
                if (!bExistingSubjectName)
                {
                    sSubjectName = sSearchName;
                    break;
                }
                else
                {
                    // Cleared before the query so that a null cursor accepts this candidate.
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
            Log.e("MainActivity", "getNewDefaultSubjectName()", e);
        }
        finally
        {
            // Closes a cursor left open when an exception came between query and close.
            if (cursor != null)
                cursor.close();
            cursor = null;
        }

        return sSubjectName;
    }

    /**
     * Returns lSubjectID when a row for it exists, and 0 when there is no database. Otherwise it
     * creates the default folders and subjects and returns the "currentSubjectID" preference.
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
                Log.e("MainActivity", "getSubjectOrNew()", e);
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
                cursor = null;
            }

            // Also reached when the lookup threw or gave a null cursor.
            if (!bSubjectExists)
            {
                Database.DB.createDefaultFoldersAndSubjects();
                lResultSubjectID = Database.DB.getPreferenceLong("currentSubjectID");
            }
        }

        return lResultSubjectID;
    }

    protected void onShowSubjects()
    {
        Intent intent = new Intent(getContext(), SubjectListActivity.class);
        startActivity(intent);
    }

    /**
     * Records the dragged view's original position and index and the bounds of the slot it leaves
     * open. Always returns true.
     */
    protected boolean onDragEntryStart(View view)
    {
        Log.d("MainActivity", "onDragEntryStart()");
        boolean bResult = true;

        VoiceLinearLayout linearLayoutDisplay = (VoiceLinearLayout) findViewById(R.id.linearLayoutDisplay);

        m_fDragOriginalX = view.getLeft();
        m_fDragOriginalY = view.getTop();
        m_fDragLastX = m_fDragOriginalX;
        m_fDragLastY = m_fDragOriginalY;
        m_iDragViewStartIndex = getVoiceViewIndex(view);
        m_iDragViewShiftedIndex = m_iDragViewStartIndex;
        m_iDragNewIndex = m_iDragViewStartIndex;

        // The open slot starts at the previous sibling's bottom, or at 0 for the first child.
        if (m_iDragViewStartIndex > 0)
            m_iDragOpenTop = linearLayoutDisplay.getChildAt(m_iDragViewStartIndex - 1).getBottom();
        else
            m_iDragOpenTop = 0;

        // The open slot ends at the next sibling's top. For the last child it ends at that child's
        // own bottom.
        if (m_iDragViewStartIndex < (linearLayoutDisplay.getChildCount() - 1))
            m_iDragOpenBottom = linearLayoutDisplay.getChildAt(m_iDragViewStartIndex + 1).getTop();
        else
            m_iDragOpenBottom = linearLayoutDisplay.getChildAt(linearLayoutDisplay.getChildCount() - 1).getBottom();

        m_iDragViewInitialTop = view.getTop();
        m_iDragViewInitialBottom = view.getBottom();

        // Nearest entries fully outside the open slot. Either one is null when nothing lies beyond
        // that edge.
        m_viewDragAboveView = findViewAbovePoint(m_iDragOpenTop);
        m_viewDragBelowView = findViewBelowPoint(m_iDragOpenBottom);

        // Push the view being dragged to the top
        linearLayoutDisplay.setTopChildIndex(linearLayoutDisplay.indexOfChild(view));

        // Only a VoiceTextView gets the dragging flag.
        if (view instanceof VoiceTextView)
            ((VoiceTextView) view).setDragging(true);

        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

        Log.d("MainActivity", "StartX = " + m_fDragStartX + ", StartY = " + m_fDragStartY);

        return bResult;
    }

    protected boolean onDragEntryEnd(View view, MotionEvent event)
    {
        Log.d("MainActivity", "onDragEntryEnd() x = " + event.getX() + ", y = " + event.getY());
        boolean bResult = true;

        return bResult;
    }

    /**
     * Puts m_viewDrag back at the index onDragEntryStart found it at. It is removed first because
     * addView throws for a child that still has a parent.
     */
    protected void onDragEntryCancel()
    {
        Log.d("MainActivity", "onDragEntryCancel()");
        VoiceLinearLayout linearLayoutDisplay = (VoiceLinearLayout) findViewById(R.id.linearLayoutDisplay);

        if (m_viewDrag != null)
        {
            linearLayoutDisplay.removeView(m_viewDrag);
            linearLayoutDisplay.addView(m_viewDrag, m_iDragViewStartIndex);

            ((VoiceTextView) m_viewDrag).setDragging(false);
            m_viewDrag = null;
        }

        m_bDragging = false;
        linearLayoutDisplay.setTopChildIndex(-1);
        // A new layout pass replaces the positions set by direct layout() calls during the move.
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
     * Moves the dragged view with the finger, then does one of three things: opens a slot by
     * shifting neighbours, clears a combine highlight, or highlights a combine target. The
     * proposed command is shown in the status line. Always returns true.
     */
    protected boolean onDragEntryMoveOld(final View view, MotionEvent event)
    {
        boolean bResult = true;

        // Update view positions
        int iY = (int) (event.getY() - m_fDragStartY) + (int) m_fDragOriginalY;
        // The view follows the finger's vertical offset from the drag start. For example, start Y
        // 100, current Y 160 and original top 300 give iY 360.
        int iX = view.getLeft();
        int iWidth = view.getWidth();
        int iHeight = view.getHeight();
        m_viewDrag.layout(iX, iY, iX + iWidth, iY + iHeight);

        // See where view is being dropped to
        LinearLayout linearLayoutDisplay = (LinearLayout) findViewById(R.id.linearLayoutDisplay);
        int iCurrentIndex = getVoiceIndexOnScreen(iY);          // Index of view based on its current position
        // Probes m_iDragShiftToMergePixels below and above the dragged top. If a probe lands on a
        // different entry than iY does, the view overlaps that neighbour enough to offer a
        // combine.
        int iMergeIndexDown = getVoiceIndexOnScreen(iY + m_iDragShiftToMergePixels);
        int iMergeIndexUp = getVoiceIndexOnScreen(iY - m_iDragShiftToMergePixels);

        // Inside the open slot the view stays at its current proposed index
        if ((iY >= getDragOpenTop()) && (iY <= getDragOpenBottom()))
            iCurrentIndex = m_iDragViewShiftedIndex;
        // A probe that returns -1 takes the current index, so it can never trigger a merge.
        if (iMergeIndexDown == -1)
            iMergeIndexDown = iCurrentIndex;
        if (iMergeIndexUp == -1)
            iMergeIndexUp = iCurrentIndex;

        // Shift views as needed to allow add position
        if ((m_iDragViewShiftedIndex >= 0) && (iCurrentIndex >= 0) && (m_iDragViewShiftedIndex != iCurrentIndex))
        {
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

            // The shift distance is the dragged view's height plus its padding and both margins.
            iHeight = iHeight + view.getPaddingTop() + view.getPaddingBottom();
            iHeight = iHeight + ((LinearLayout.LayoutParams) view.getLayoutParams()).bottomMargin;
            iHeight = iHeight + ((LinearLayout.LayoutParams) view.getLayoutParams()).topMargin;

            // Clamps the range to existing children so getChildAt never gets an index past the end
            // or below zero.
            if (iStop >= linearLayoutDisplay.getChildCount())
                iStop = linearLayoutDisplay.getChildCount() - 1;
            if (iStart < 0)
                iStart = 0;

            // Shift view old entries to clear space
            for (int i = iStart; i <= iStop; ++i)
            {
                View viewShift = linearLayoutDisplay.getChildAt(i);
                iY = (int)viewShift.getTop();
                if (m_iDragViewShiftedIndex > iCurrentIndex)
                    iY = iY + iHeight;
                else
                    iY = iY - iHeight;
                iX = view.getLeft();
                iWidth = view.getWidth();
                iHeight = view.getHeight();
                viewShift.layout(iX, iY, iX + iWidth, iY + viewShift.getHeight());
            }
            // Recorded so the next move event only shifts entries between this index and the new
            // one.
            m_iDragViewShiftedIndex = iCurrentIndex;

            // Status texts use 1-based positions, so start index 0 is shown as "1".
            if (iCurrentIndex == m_iDragViewStartIndex)
                updateStatus("", 0);
            else if (iCurrentIndex < m_iDragViewStartIndex)
                updateStatus(Utility.getString(getString(R.string.command_example_move_before),
                        Integer.toString(m_iDragViewStartIndex + 1),
                        Integer.toString(iCurrentIndex + 1)), 0);
            else if (iCurrentIndex != m_iDragViewStartIndex)
                updateStatus(Utility.getString(getString(R.string.command_example_move_after),
                        Integer.toString(m_iDragViewStartIndex + 1),
                        Integer.toString(iCurrentIndex + 1)), 0);
            else
                updateStatus("", 0);
        }
        else if ((iCurrentIndex == iMergeIndexDown) && (iCurrentIndex == iMergeIndexUp))
        {
            // No move and no merge: clear any combine highlight
            if (m_viewDragMergeTarget != null)
            {
                ((VoiceTextView) m_viewDragMergeTarget).setTextViewBackgroundDrawable(null);
                ((VoiceTextView) m_viewDrag).setTextViewBackgroundDrawable(null);
                m_viewDragMergeTarget = null;

                // The status is only rewritten here when a combine highlight was just cleared.
                if (iCurrentIndex < m_iDragViewStartIndex)
                    updateStatus(Utility.getString(getString(R.string.command_example_move_before),
                            Integer.toString(m_iDragViewStartIndex + 1),
                            Integer.toString(iCurrentIndex + 1)), 0);
                else if (iCurrentIndex != m_iDragViewStartIndex)
                    updateStatus(Utility.getString(getString(R.string.command_example_move_after),
                            Integer.toString(m_iDragViewStartIndex + 1),
                            Integer.toString(iCurrentIndex + 1)), 0);
                else
                    updateStatus("", 0);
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

            int iMergeIndex;
            // When only the up probe differs, the target is the entry after it (probe 3 gives
            // child 4). Otherwise the down probe's index is used as is.
            if (iCurrentIndex == iMergeIndexDown)
                iMergeIndex = iMergeIndexUp + 1;
            else
                iMergeIndex = iMergeIndexDown;

            // An out-of-range target leaves no highlight and the status unchanged.
            if ((iMergeIndex >= 0) && (iMergeIndex < linearLayoutDisplay.getChildCount()))
            {
                VoiceTextView viewCombiner = (VoiceTextView) linearLayoutDisplay.getChildAt(iMergeIndex);
                viewCombiner.setTextViewBackgroundDrawable(getResources().getDrawable(R.drawable.voice_box_drag_merge_target));
                ((VoiceTextView) m_viewDrag).setTextViewBackgroundDrawable(getResources().getDrawable(R.drawable.voice_box_drag_merge_target));

                m_viewDragMergeTarget = viewCombiner;
                updateStatus(Utility.getString(getString(R.string.command_example_combine),
                        new StringBuilder(Integer.toString(m_iDragViewStartIndex + 1)).append(" ")
                                .append(Integer.toString(iMergeIndex + 1))
                                .toString()),
                        0);
            }
        }

        m_fDragLastX = event.getX();
        m_fDragLastY = event.getY();

        return bResult;
    }

    /**
     * Returns the child whose bottom is at or above y with the smallest gap, skipping m_viewDrag,
     * or null if there is none. On a tie the earlier child wins. Every child is cast to
     * VoiceTextView.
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
     * Returns the child whose top is at or below y with the smallest gap, skipping m_viewDrag, or
     * null if there is none. On a tie the earlier child wins.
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
}
