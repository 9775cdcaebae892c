package com.galmetia.dejavoice;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import java.util.HashMap;

public class MainActivity
  extends BaseActivity
{
  protected VoiceParser m_cVoiceParser = null;
  protected VoiceParser.VoiceEntry m_cVoiceEntrySelected = null;
  protected VoiceTextView m_cVoiceViewSelected = null;
  /**
   * Maps an entry ID to its on-screen view. moveEntry finds the view to relocate through it.
   */
  protected HashMap<Long, VoiceTextView> m_hashIDToView = new HashMap<>();

  protected boolean m_bDragging = false;
  protected View m_viewDrag = null;
  protected int m_iDragViewInitialTop = 0;
  protected int m_iDragViewInitialBottom = 0;
  protected float m_fDragStartX = 0.0F;
  protected float m_fDragStartY = 0.0F;
  protected float m_fDragLastX = 0.0F;
  protected float m_fDragLastY = 0.0F;
  protected float m_fDragOriginalY = 0.0F;
  /**
   * -1 means no drag source index.
   */
  protected int m_iDragViewStartIndex = -1;
  protected int m_iDragOpenTop = 0;
  protected int m_iDragOpenBottom = 0;
  protected int m_iDragNewIndex = -1;
  protected int m_iDragShiftToMergePixels = 0;
  protected View m_viewDragMergeTarget = null;
  protected VoiceTextView m_viewDragAboveView = null;
  protected VoiceTextView m_viewDragBelowView = null;


  protected boolean m_bPinching = false;
  protected float m_fPinchStartX1 = 0.0F;
  protected float m_fPinchStartY1 = 0.0F;
  protected float m_fPinchStartX2 = 0.0F;
  protected float m_fPinchStartY2 = 0.0F;
  protected float m_fPinchLastX1 = 0.0F;
  protected float m_fPinchLastY1 = 0.0F;
  protected float m_fPinchLastX2 = 0.0F;
  protected float m_fPinchLastY2 = 0.0F;
  protected int m_iPinchID1 = 0;
  protected int m_iPinchID2 = 0;

  protected boolean onDragEntryMove(View view, MotionEvent event)
  {
    boolean bResult = true;

    // The new top is the finger's travel since the down event plus the view's top when the drag
    // began.
    int iTop = (int)(event.getY() - this.m_fDragStartY) + (int)this.m_fDragOriginalY;

    int iLeft = view.getLeft();
    int iWidth = view.getWidth();
    int iHeight = view.getHeight();

    this.m_viewDrag.layout(iLeft, iTop, iLeft + iWidth, iTop + iHeight);


    LinearLayout linearLayoutDisplay = (LinearLayout)findViewById(R.id.linearLayoutDisplay);

    int iTouchY = iTop;

    getVoiceIndexOnScreen(iTouchY);
    getVoiceIndexOnScreen(iTouchY + this.m_iDragShiftToMergePixels);
    getVoiceIndexOnScreen(iTouchY - this.m_iDragShiftToMergePixels);

    boolean bShiftViews = false;
    boolean bViewsShifted = false;
    int iShiftAmount = 0;
    int iDirection = 0;
    int iNewDragIndex = -1;

    DisplayMetrics metrics = App.getDisplayMetrics(getContext());
    // Half of 50 dp, so 50 px at density 2.0.
    int iShiftSensitivity = (int)(50.0F * metrics.density / 2.0F);
    int iDownDistance = -1;
    int iUpDistance = -1;
    if (this.m_viewDragAboveView != null) {
      iUpDistance = iTouchY - this.m_viewDragAboveView.getBottom();
    }
    if (this.m_viewDragBelowView != null) {
      iDownDistance = this.m_viewDragBelowView.getTop() - iTouchY;
    }

    // Each passed neighbour shifts by the dragged view's full footprint, including padding and
    // both margins.
    iHeight += view.getPaddingTop() + view.getPaddingBottom();
    iHeight += ((LinearLayout.LayoutParams)view.getLayoutParams()).bottomMargin;
    iHeight += ((LinearLayout.LayoutParams)view.getLayoutParams()).topMargin;

    // The gap opens upward only after the finger passes its top by the sensitivity, but downward
    // as soon as it passes the bottom.
    if ((iTouchY < this.m_iDragOpenTop - iShiftSensitivity) || (iTouchY > this.m_iDragOpenBottom)) {
      Log.d("MainActivity", "Shifting views: DragTop = " + this.m_iDragOpenTop + ", DragBottom = " + this.m_iDragOpenBottom + ", TouchY = " + iTouchY + ", Height = " + iHeight + ", ActualHeight = " + view.getHeight());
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
            if (iDirection == 1) {
              // Moving down, every neighbour whose top lies between the gap bottom and the finger
              // slides up. The first one sets the new index, plus one while the finger is still
              // above the view's original bottom.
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
              iShiftAmount = -1 * iHeight;
            }
            else
            {
              // Moving up, the last matching child in index order sets the new index, minus one
              // once the finger is at or below the original top.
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

            if (bShiftThisView) {
              viewChild.layout(viewChild.getLeft(), viewChild.getTop() + iShiftAmount, viewChild.getLeft() + viewChild.getWidth(), viewChild.getTop() + viewChild.getHeight() + iShiftAmount);

              bViewsShifted = true;
              Log.d("MainActivity", "Shifting view index " + i + " " + (iShiftAmount > 0 ? "down" : "up") + " " + iShiftAmount + " pixels" + " (Top: " + viewChild.getTop() + ", Bottom: " + viewChild.getBottom() + ")");
            }
            else if (i < 6)
            {
              Log.d("MainActivity", "Not shifting view index " + i + ": Top = " + viewChild.getTop() + ", Bottom = " + viewChild.getBottom());
            }
          }
        }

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

          this.m_iDragNewIndex = iNewDragIndex;
          if (this.m_iDragNewIndex == this.m_iDragViewStartIndex)
          {
            updateStatus("", 0);
          }
          else if (this.m_iDragNewIndex < this.m_iDragViewStartIndex) {
            // Status numbers are 1-based.
            updateStatus(Utility.getString(getString(R.string.command_example_move_before), Integer.toString(this.m_iDragViewStartIndex + 1), Integer.toString(this.m_iDragNewIndex + 1)), 0);
          } else if (this.m_iDragNewIndex != this.m_iDragViewStartIndex)
          {
            updateStatus(Utility.getString(getString(R.string.command_example_move_after), Integer.toString(this.m_iDragViewStartIndex + 1), Integer.toString(this.m_iDragNewIndex + 1)), 0);
          }
          else
          {
            updateStatus("", 0);
          }
        }
      }
    }
    else if (((iUpDistance <= 0) && (this.m_viewDragAboveView != null)) || ((iDownDistance < iShiftSensitivity) && (this.m_viewDragBelowView != null))) {
      VoiceTextView viewTarget = null;
      if ((iUpDistance <= 0) && (this.m_viewDragAboveView != null)) {
        viewTarget = this.m_viewDragAboveView;
      } else {
        viewTarget = this.m_viewDragBelowView;
      }
      // Clears the old highlight before another view becomes the target, so at most one target is
      // highlighted.
      if ((this.m_viewDragMergeTarget != null) && (this.m_viewDragMergeTarget != viewTarget))
      {
        ((VoiceTextView)this.m_viewDragMergeTarget).setTextViewBackgroundDrawable(null);
        this.m_viewDragMergeTarget = null;
        ((VoiceTextView)this.m_viewDrag).setTextViewBackgroundDrawable(null);
      }

      if (viewTarget != null) {
        int iIndex = linearLayoutDisplay.indexOfChild(viewTarget);
        viewTarget.setTextViewBackgroundDrawable(getResources().getDrawable(R.drawable.voice_box_drag_merge_target));

        ((VoiceTextView)this.m_viewDrag).setTextViewBackgroundDrawable(getResources().getDrawable(R.drawable.voice_box_drag_merge_target));
        this.m_viewDragMergeTarget = viewTarget;

        updateStatus(Utility.getString(getString(R.string.command_example_combine), new StringBuilder().append(Integer.toString(this.m_iDragViewStartIndex + 1)).append(" ").append(Integer.toString(iIndex + 1)).toString()), 0);
      }
    }
    else if (this.m_viewDragMergeTarget != null) {
      ((VoiceTextView)this.m_viewDragMergeTarget).setTextViewBackgroundDrawable(null);
      this.m_viewDragMergeTarget = null;

      ((VoiceTextView)this.m_viewDrag).setTextViewBackgroundDrawable(null);

      if (this.m_iDragNewIndex < this.m_iDragViewStartIndex)
      {
        updateStatus(Utility.getString(getString(R.string.command_example_move_before), Integer.toString(this.m_iDragViewStartIndex + 1), Integer.toString(this.m_iDragNewIndex + 1)), 0);
      }
      else if (this.m_iDragNewIndex != this.m_iDragViewStartIndex)
      {
        updateStatus(Utility.getString(getString(R.string.command_example_move_after), Integer.toString(this.m_iDragViewStartIndex + 1), Integer.toString(this.m_iDragNewIndex + 1)), 0);
      }
      else
      {
        updateStatus("", 0);
      }
    }

    this.m_fDragLastX = event.getX();
    this.m_fDragLastY = event.getY();

    return bResult;
  }


  protected boolean onDragEntryDrop(View view, MotionEvent event)
  {
    boolean bResult = true;

    VoiceLinearLayout linearLayoutDisplay = (VoiceLinearLayout)findViewById(R.id.linearLayoutDisplay);
    Log.d("MainActivity", "onDragEntryDrop() x = " + event.getX() + ", y = " + event.getY());

    this.m_bDragging = false;
    if ((view instanceof VoiceTextView)) {
      ((VoiceTextView)view).setDragging(false);
    }

    if (this.m_viewDragMergeTarget != null) {
      Log.d("MainActivity", "onDragEntryDrop() Merging entries");

      // The target's 1-based number is taken before mergeEntries changes the list.
      int iIndex = this.m_cVoiceParser.indexOf((VoiceParser.VoiceEntry)this.m_viewDragMergeTarget.getTag());
      iIndex++;

      mergeEntries((VoiceParser.VoiceEntry)view.getTag(), (VoiceParser.VoiceEntry)this.m_viewDragMergeTarget.getTag());

      updateStatus(Utility.getString(getString(R.string.command_example_combine), new StringBuilder().append(Integer.toString(this.m_iDragViewStartIndex + 1)).append(" ").append(Integer.toString(iIndex)).toString()), 0);
    }
    else if (this.m_iDragViewStartIndex >= 0) {
      Log.d("MainActivity", "onDragEntryDrop() Moving entry");

      VoiceParser.VoiceEntry entryDrag = (VoiceParser.VoiceEntry)view.getTag();
      moveEntry(entryDrag, this.m_iDragNewIndex);
    } else {
      Log.d("MainActivity", "onDragEntryDrop() Doing nothing");
    }
    if (this.m_viewDragMergeTarget != null) {
      ((VoiceTextView)this.m_viewDragMergeTarget).setTextViewBackgroundDrawable(null);
      this.m_viewDragMergeTarget = null;
    }
    // Resets the layout's top child to -1 on every drop.
    linearLayoutDisplay.setTopChildIndex(-1);

    return bResult;
  }

  protected boolean onDragLongClick(View view)
  {
    // A long press during a pinch does not start a drag.
    if (!this.m_bPinching) {
      this.m_viewDrag = view;
      this.m_bDragging = true;
      onDragEntryStart(this.m_viewDrag);
    }
    return true;
  }


  protected void onVoiceTextLongPress(VoiceTextEditView viewVoice)
  {
    // A drag starts only when no selected entry is in edit mode.
    if ((this.m_cVoiceEntrySelected == null) || (this.m_cVoiceViewSelected == null) || (!this.m_cVoiceViewSelected.isInEditMode()))
    {
      View viewVoiceTop = getVoiceTextView(viewVoice);
      onDragLongClick(viewVoiceTop);
    }
  }


  protected void moveEntry(VoiceParser.VoiceEntry entrySource, int iNewIndex)
  {
    // A new index of -1 means no drop position was computed, so nothing moves.
    if ((entrySource == null) || (iNewIndex < 0)) {
      return;
    }
    LinearLayout layoutDisplay = (LinearLayout)findViewById(R.id.linearLayoutDisplay);

    boolean bAppendEnd = false;
    View viewSource = this.m_hashIDToView.get(Long.valueOf(entrySource.ID));
    // The old index has to be read before removeEntry, which would make it unfindable.
    int iOldIndex = this.m_cVoiceParser.indexOf(entrySource);

    this.m_cVoiceParser.removeEntry(entrySource);

    // After the removal the list is one shorter, so an index at or past the count appends instead
    // of inserting.
    if (iNewIndex >= this.m_cVoiceParser.getEntryCount()) {
      bAppendEnd = true;
    }

    if (!bAppendEnd) {
      this.m_cVoiceParser.addEntry(iNewIndex, entrySource);
    } else {
      this.m_cVoiceParser.addEntry(entrySource);
    }
    // Must run after the parser list is reordered, because the new date is taken from the
    // neighbours at the entry's new position.
    reorderDBEntry(entrySource);

    layoutDisplay.removeView(viewSource);

    if (!bAppendEnd) {
      layoutDisplay.addView(viewSource, iNewIndex);
    } else {
      layoutDisplay.addView(viewSource);
    }

    // Only the entries between the old and new positions change number. The upper bound is
    // exclusive.
    for (int i = Math.min(iNewIndex, iOldIndex); i < Math.max(iNewIndex, iOldIndex); i++)
    {
      updateVoiceTextDisplay(this.m_cVoiceParser.getEntry(i));
    }

    updateVoiceEntryNumbers(Math.min(iNewIndex, iOldIndex));
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev)
  {
    boolean bResult = false;

    // While pinching, every event is consumed. The pinch ends when fewer than two pointers remain
    // or either tracked pointer id is gone.
    if (this.m_bPinching) {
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
      // 5 is ACTION_POINTER_DOWN, so a second finger landing cancels the drag instead of moving
      // it.
      if ((iAction == 5) && (ev.getPointerCount() == 2))
      {
        onDragEntryCancel();
        bResult = true;
      } else {
        // 2 is ACTION_MOVE and 1 is ACTION_UP. A drop is always followed by onDragEntryEnd.
        if (ev.getAction() == 2) {
          onDragEntryMove(this.m_viewDrag, ev);
          bResult = true;
        }
        if (ev.getAction() == 1) {
          onDragEntryDrop(this.m_viewDrag, ev);
          onDragEntryEnd(this.m_viewDrag, ev);
          bResult = true;
        }
      }
    } else {
      // On ACTION_DOWN the start point is recorded before any drag begins. onDragEntryMove
      // measures travel from it.
      if (ev.getAction() == 0) {
        this.m_fDragStartX = ev.getX();
        this.m_fDragStartY = ev.getY();
      }
      if ((ev.getActionMasked() == 5) && (ev.getPointerCount() == 2)) {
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

        // Pointers are tracked by id, because pointer indices can change when other fingers lift.
        this.m_iPinchID1 = ev.getPointerId(iPointer1);
        this.m_iPinchID2 = ev.getPointerId(iPointer2);

        onPinchStart();

        bResult = true;
      }
    }
    // Events not handled here go to the normal dispatch.
    if (!bResult) {
      bResult = super.dispatchTouchEvent(ev);
    }
    return bResult;
  }
  /**
   * Returns the index before the first other child whose top is below y. Inside the open gap it
   * returns -1.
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
   * Returns the index before the first child starting below y, 0 for negative y, and the drag
   * start index inside the open gap. When nothing matches it returns the child count, or 0 with
   * fewer than two children.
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
        // Uses <= so a y exactly at the gap top counts as above the dragged view.
        if (iYTop <= iTop) {
          iResult = iIndex - 1;
          break;
        }
      }
    }

    if (iYTop < 0) {
      iResult = 0;
    }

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
   * Returns -1 when the view is not a child of the display layout.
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
  protected void reorderDBEntry(VoiceParser.VoiceEntry entry) {
    long lPriorDate = -1L;
    long lAfterDate = -1L;
    long lDate = -1L;
    int iIndex = this.m_cVoiceParser.indexOf(entry);
    getOrderDate(entry.ID);
    if (iIndex > 0) {
      lPriorDate = getOrderDate(this.m_cVoiceParser.getEntry(iIndex - 1).ID);
    }
    if (iIndex < this.m_cVoiceParser.getEntryCount() - 1) {
      lAfterDate = getOrderDate(this.m_cVoiceParser.getEntry(iIndex + 1).ID);
    }

    // Place the entry halfway between its neighbours' order dates
    if ((lPriorDate > 0L) && (lAfterDate > 0L)) {
      // Places the entry midway between its neighbours' order dates, e.g. 2000 and 3000 give 2500.
      // When the neighbours are only 1 apart, e.g. 2000 and 2001, the midpoint equals the lower
      // one, so the date is reset to -1 and everything is renumbered below.
      lDate = (lAfterDate - lPriorDate) / 2L + lPriorDate;
      if ((lDate == lAfterDate) || (lDate == lPriorDate)) {
        lDate = -1L;
      }
    } else if (lPriorDate < 0L) {
      // With no entry before it, the entry takes half the next entry's date, e.g. 1000 gives 500.
      // With no neighbours at all, -1 / 2 truncates to 0, so 0 is written.
      lDate = lAfterDate / 2L;
    } else if (lAfterDate < 0L) {
      // The last entry goes 1000 past the one before it.
      lDate = lPriorDate + 1000L;
    }

    if (lDate >= 0L) {
      ContentValues cvValues = new ContentValues();
      cvValues.put("orderdate", Long.valueOf(lDate));
      Database.DB.updateVoiceText(cvValues, entry.ID);
    } else {
      // No room between the neighbours: renumber every entry
      lDate = 1000L;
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
        cvValues.put("orderdate", Long.valueOf(lDate));
        Database.DB.updateVoiceText(cvValues, entryLoop.ID);
        lDate += 1000L;
      }
    }
  }
  protected long getOrderDate(long lID) {
    long lResult = -1L;

    if (Database.DB == null) {
      lResult = 0L;
    } else {
      Cursor cursorVoiceEntry = Database.DB.getVoiceText(lID);
      if (cursorVoiceEntry != null) {
        if (cursorVoiceEntry.moveToFirst()) {
          // The order date is read from the seventh column. The result stays -1 when the row is
          // not found and is 0 when there is no database, which reorderDBEntry treats differently.
          lResult = cursorVoiceEntry.getLong(6);
        }
        cursorVoiceEntry.close();
      }
    }
    return lResult;
  }

  /**
   * Returns the child containing y. Otherwise it returns the child with the nearest edge, the
   * earlier one on ties. It is null only with no children.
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
   * Converts window y to content y by adding the scroll offset and subtracting the scroll view's
   * window top, e.g. 300 + 500 - 100 = 700. The sum is truncated to int first.
   */
  protected float convertScreenYToDisplayY(float fYTop) {
    int[] aLocation = new int[2];
    findViewById(R.id.scrollViewDisplay).getLocationInWindow(aLocation);
    return (int)(fYTop + findViewById(R.id.scrollViewDisplay).getScrollY()) - aLocation[1];
  }
}
