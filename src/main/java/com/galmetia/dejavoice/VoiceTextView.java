/*
 * Shows one numbered voice entry as a horizontal row inflated from a layout, whose text area holds
 * a single child: a read-only TextView or, in edit mode, an editable VoiceTextEditView. Setting
 * the entry, the edit mode or the text size rebuilds or updates that child, and the getters find
 * it again as child 0 of linearLayoutTextView. Selection and dragging choose the row background
 * and show the toolbar, whose buttons report to an OnToolbarOptionListener. Edit-view events pass
 * through m_cSelectionListener to a listener supplied from outside. A tap on the read-only text
 * finds the word under the finger, switches to edit mode and selects that word there.
 */
package com.galmetia.dejavoice;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.BreakIterator;
import java.util.Locale;

public class VoiceTextView extends LinearLayout {
	
	// --- DATA

	public final static String TAG = "VoiceTextView";
	
	/**
	 * Row number shown in textViewNumber; it starts at 0, so setNumber(0) on a fresh row leaves
	 * the layout's own text in place.
	 */
	protected int m_iNumber = 0;
	/**
	 * Picks which child updateVoiceEntryDisplay builds: true gives a VoiceTextEditView, false a
	 * plain TextView.
	 */
	protected boolean m_bEditMode = false;
	/**
	 * Source of the displayed text. updateVoiceEntryDisplay reads its Text field, so an entry must
	 * be set before setEditMode changes the mode or the display is rebuilt.
	 */
	protected VoiceParser.VoiceEntry m_cEntry = null;
	protected VoiceTextEditView.VoiceTextEditListener m_cVoiceTextEditListener = null;
	protected boolean m_bDragging = false;
	protected Drawable m_drawableTextViewBackground = null;
	protected OnToolbarOptionListener m_cToolbarOptionListener = null;
	protected boolean m_bListenersSet = false;
	/**
	 * Returned by isWordsClickable; nothing in this class changes it from true.
	 */
	protected boolean m_bWordsClickable = true;
	/**
	 * Applied to the TextView with COMPLEX_UNIT_PX and passed unchanged to
	 * VoiceTextEditView.setTextSize when either child is built or resized.
	 */
	protected int m_iTextSizePixels = 20;
	
	// --- LISTENERS

	protected VoiceTextEditView.VoiceTextEditListener m_cSelectionListener = new VoiceTextEditView.VoiceTextEditListener() {
		@Override
		public void onTextUpdated(VoiceTextEditView cView, String sNewText, int iAction) {
			if (m_cVoiceTextEditListener != null)
				m_cVoiceTextEditListener.onTextUpdated(cView, sNewText, iAction);
		}
		
		@Override
		public void onTextSelected(VoiceTextEditView cView, int iSelectedWordIndexStart, int iSelectedWordIndexEnd) {
			// Updates the toolbar icons before the outer listener hears of the new selection.
			VoiceTextView.this.onTextSelected(cView, iSelectedWordIndexStart, iSelectedWordIndexEnd);
			if (m_cVoiceTextEditListener != null)
				m_cVoiceTextEditListener.onTextSelected(cView, iSelectedWordIndexStart, iSelectedWordIndexEnd);
		}
		
		@Override
		public void onTextDeleting(VoiceTextEditView cView, int iSelectedIndexStart, int iSelectedIndexEnd) {
			if (m_cVoiceTextEditListener != null)
				m_cVoiceTextEditListener.onTextDeleting(cView, iSelectedIndexStart, iSelectedIndexEnd);
		}
		
		@Override
		public void onLongPress(VoiceTextEditView cView) {
			if (m_cVoiceTextEditListener != null)
				m_cVoiceTextEditListener.onLongPress(cView);
		}
	};
	
	
	// --- INTERFACE: OnToolbarOptionListener
	
	public interface OnToolbarOptionListener
	{
		public void onVoiceTextEdit(VoiceTextView cVoiceText);
		public void onVoiceTextDelete(VoiceTextView cVoiceText);
		public void onVoiceTextTextToVoice(VoiceTextView cVoiceText);
		public void onVoiceTextShare(VoiceTextView cVoiceText);
		public void onVoiceTextAdd(VoiceTextView cVoiceText);
		public void onVoiceTextDeleteEntry(VoiceTextView cVoiceText);
		public void onVoiceTextEditSelection(VoiceTextView cVoiceText);
		public void onVoiceTextPeriod(VoiceTextView cVoiceText);
		public void onVoiceTextJoinPrevious(VoiceTextView cVoiceText);
		public void onVoiceTextJoinNext(VoiceTextView cVoiceText);
		public void onVoiceTextCapitalize(VoiceTextView cVoiceText);
	}

	
	// --- CREATION

	public VoiceTextView(Context context) {
		super(context);
		initialize();
	}

    public VoiceTextView(Context context, AttributeSet attrs) { 
    	super(context, attrs);
    	initialize();
    }
    
    public VoiceTextView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	initialize();
    }

    /**
     * Every constructor ends here. Inflating with this as the root adds the layout's views as
     * children of this row, and every findViewById call in the class relies on that.
     */
    protected void initialize() {
    	setOrientation(LinearLayout.HORIZONTAL);
    	LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.voicetextview, this);
    }
    
    public void setNumber(int iNumber) {
    	// Skips the redraw when the number has not changed.
    	if (m_iNumber != iNumber) {
    		m_iNumber = iNumber;
    		updateNumberDisplay();
    	}
    }

    public int getNumber() {
    	return m_iNumber;
    }

    protected void updateNumberDisplay() {
    	TextView cTextNumber = (TextView)findViewById(R.id.textViewNumber);
    	cTextNumber.setText(Long.toString(m_iNumber));
    }
    
    public void setEditMode(boolean bEditMode) {
    	// Only a real change rebuilds the display. SET_ACTION_NONE redraws the text without a
    	// clear action, unlike a fresh setVoiceEntry.
    	if (m_bEditMode != bEditMode) {
    		m_bEditMode = bEditMode;
    		updateVoiceEntryDisplay(VoiceTextEditView.SET_ACTION_NONE);
    		// A row that is already selected when it enters edit mode gets its toolbar shown at
    		// once. Leaving edit mode does not hide it here.
    		if (isSelected() && bEditMode == true) {
    			setToolbarVisibility(true);
    		}
    	}
    }

    @Override
    public boolean isInEditMode() {
    	return m_bEditMode;
    }

    /**
     * Uses SET_ACTION_CLEAR; the two-argument overload lets the caller choose the action passed to
     * the edit view.
     */
    public void setVoiceEntry(VoiceParser.VoiceEntry cEntry) {
    	m_cEntry = cEntry;
    	updateVoiceEntryDisplay(VoiceTextEditView.SET_ACTION_CLEAR);
    }
    
    public void setVoiceEntry(VoiceParser.VoiceEntry cEntry, int iSetAction) {
    	m_cEntry = cEntry;
    	updateVoiceEntryDisplay(iSetAction);
    }

    protected void setVoiceTextEditListener(VoiceTextEditView.VoiceTextEditListener cListener) {
    	m_cVoiceTextEditListener = cListener;
    }
    
    /**
     * Keeps exactly one child in linearLayoutTextView. If child 0 is not the kind the current mode
     * needs, every child is removed and a new one is built. Otherwise the existing child is reused
     * and only its text is refreshed, which keeps the edit view's state across calls.
     */
    protected void updateVoiceEntryDisplay(int iSetAction) {
    	LinearLayout cLinearLayoutTextView = (LinearLayout)findViewById(R.id.linearLayoutTextView);
    	
    	if (m_bEditMode) {
    		VoiceTextEditView cVoiceTextEdit = getVoiceTextEditView();
    		if (cVoiceTextEdit == null) { // no matching view yet, so rebuild
        		cLinearLayoutTextView.removeAllViews();
    			cVoiceTextEdit = new VoiceTextEditView(getContext());
    			cVoiceTextEdit.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    			cVoiceTextEdit.setTypeface(BaseActivity.FontNormal);
    			cVoiceTextEdit.setTextColor(getResources().getColor(R.color.voicebox_text));
    			cVoiceTextEdit.setListener(m_cVoiceTextEditListener);
    			cVoiceTextEdit.setTextSize(m_iTextSizePixels);
            	cLinearLayoutTextView.addView(cVoiceTextEdit);
            	// The listener set last is m_cSelectionListener, which forwards to
            	// m_cVoiceTextEditListener and also updates the toolbar icons.
            	cVoiceTextEdit.setListener(m_cSelectionListener);
    		}
    		// In this branch m_bEditMode is true, so the reused or new edit view is always made
    		// editable.
    		cVoiceTextEdit.setEditable(m_bEditMode);
    		cVoiceTextEdit.setText(m_cEntry.Text, iSetAction);
    	} else {
    		TextView cTextView = getVoiceTextView();
    		if (cTextView == null) { // no matching view yet, so rebuild
        		cLinearLayoutTextView.removeAllViews();
        		cTextView = new TextView(getContext());
        		cTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        		cTextView.setText(m_cEntry.Text);
        		cTextView.setTextColor(getResources().getColor(R.color.voicebox_text));
        		cTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_iTextSizePixels);
        		BaseActivity.updateFont(cTextView);
        		cLinearLayoutTextView.addView(cTextView);
    		}
    		cTextView.setText(m_cEntry.Text);
    	}
    }

    /**
     * Returns child 0 of the text area only when it is a VoiceTextEditView. It returns null when
     * the area is empty or holds the read-only view.
     */
    public VoiceTextEditView getVoiceTextEditView() {
    	VoiceTextEditView cVoiceEditText = null;
    	
    	LinearLayout cLinearLayoutTextView = (LinearLayout)findViewById(R.id.linearLayoutTextView);
    	if (cLinearLayoutTextView.getChildCount() > 0) {
    		View cChild = cLinearLayoutTextView.getChildAt(0);
    		if (cChild instanceof VoiceTextEditView) {
    			cVoiceEditText = (VoiceTextEditView)cChild;
    		}
    	}

    	return cVoiceEditText;
    }

    public TextView getVoiceTextView() {
    	TextView cVoiceText = null;
    	
    	LinearLayout cLinearLayoutTextView = (LinearLayout)findViewById(R.id.linearLayoutTextView);
    	if (cLinearLayoutTextView.getChildCount() > 0) {
    		View cChild = cLinearLayoutTextView.getChildAt(0);
    		// The second test means an edit view is never returned as the read-only view.
    		if (cChild instanceof TextView && (cChild instanceof VoiceTextEditView == false)) {
    			cVoiceText = (TextView)cChild;
    		}
    	}

    	return cVoiceText;
    }

    /**
     * Returns child 0 whatever its mode, or null if the text area is empty or holds some other
     * kind of view.
     */
    public View getVoiceView() {
    	View cVoice = null;
    	
    	LinearLayout cLinearLayoutTextView = (LinearLayout)findViewById(R.id.linearLayoutTextView);
    	if (cLinearLayoutTextView.getChildCount() > 0) {
    		View cChild = cLinearLayoutTextView.getChildAt(0);
    		if (cChild instanceof TextView || cChild instanceof VoiceTextEditView) {
    			cVoice = cChild;
    		}
    	}

    	return cVoice;
    }

    /**
     * Precedence for the background: an explicit drawable, then the dragging look, then the
     * selected look, then the default box. Clearing the drawable with null brings back the
     * state-based choice.
     */
    public void updateBackground() {
    	if (m_drawableTextViewBackground != null)
    		findViewById(R.id.linearLayoutEntry).setBackgroundDrawable(m_drawableTextViewBackground);
    	else if (m_bDragging == true)
    		findViewById(R.id.linearLayoutEntry).setBackgroundResource(R.drawable.voice_box_dragging);
    	else if (isSelected() == true)
    		findViewById(R.id.linearLayoutEntry).setBackgroundResource(R.drawable.voice_box_selected);
    	else
    		findViewById(R.id.linearLayoutEntry).setBackgroundResource(R.drawable.voice_box);
    }
    
    @Override
    public void setSelected(boolean bSelected) {
    	super.setSelected(bSelected);
    	updateBackground();
    	
    	setToolbarVisibility(bSelected);
    	
    	findViewById(R.id.imageViewDeleteEntry).setSelected(false);
    	findViewById(R.id.imageViewTextToVoice).setSelected(false);
    	
    	VoiceTextEditView cTextEdit = getVoiceTextEditView();
    	if (cTextEdit != null && cTextEdit.isEditable() != bSelected) {
			cTextEdit.setEditable(bSelected);
			cTextEdit.refresh();
    	}
    }
    
    public void setDragging(boolean bDragging) {
    	// Redraws only on a real change. The dragging look still loses to an explicit background
    	// drawable.
    	if (m_bDragging != bDragging) {
    		m_bDragging = bDragging;
    		updateBackground();
    	}
    }
    
    public void setTextViewBackgroundDrawable(Drawable drawableTextViewBackground) {
    	m_drawableTextViewBackground = drawableTextViewBackground;
    	updateBackground();
    }
    
    public void setToolbarVisibility(boolean bShow) {
    	// GONE takes the toolbar out of the layout, so the row shrinks when the toolbar is hidden.
    	findViewById(R.id.linearLayoutToolbar).setVisibility(bShow == true ? View.VISIBLE : View.GONE);
    	findViewById(R.id.linearLayoutToolbar).setSelected(false);
    }
  
    /**
     * Each call builds a new click handler and attaches it again to all nine toolbar buttons.
     */
    public void setOnToolbarOptionListener(OnToolbarOptionListener cListener) {
    	m_cToolbarOptionListener = cListener;
    	setListeners();
    }

    protected void setListeners() {
    	// One handler serves all buttons and dispatches on the view id. Clicks do nothing while no
    	// toolbar listener is set.
    	OnClickListener cClickListener = new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	if (m_cToolbarOptionListener != null) {
	                switch (v.getId())
	                {
	                    case R.id.imageViewDelete:
	                    	m_cToolbarOptionListener.onVoiceTextDelete(VoiceTextView.this);
	                        break;

	                    case R.id.imageViewTextToVoice:
	                    	m_cToolbarOptionListener.onVoiceTextTextToVoice(VoiceTextView.this);
	                        break;

	                    case R.id.imageViewShare:
	                    	m_cToolbarOptionListener.onVoiceTextShare(VoiceTextView.this);
	                        break;

	                    case R.id.imageViewDeleteEntry:
	                    	m_cToolbarOptionListener.onVoiceTextDeleteEntry(VoiceTextView.this);
	                        break;

	                    case R.id.imageViewTextEditSelection:
	                    	m_cToolbarOptionListener.onVoiceTextEditSelection(VoiceTextView.this);
	                    	break;
	                    
	                    case R.id.imageViewPeriod:
	                    	m_cToolbarOptionListener.onVoiceTextPeriod(VoiceTextView.this);
	                    	break;
	                    
	                    case R.id.imageViewJoinPrevious:
	                    	m_cToolbarOptionListener.onVoiceTextJoinPrevious(VoiceTextView.this);
	                    	break;
	                    
	                    case R.id.imageViewJoinNext:
	                    	m_cToolbarOptionListener.onVoiceTextJoinNext(VoiceTextView.this);
	                    	break;
	                    
	                    case R.id.imageViewCapitalize:
	                    	m_cToolbarOptionListener.onVoiceTextCapitalize(VoiceTextView.this);
	                    	break;
	                }
	                // The chosen action may have changed the selected word, so the capitalize and
	                // period icons are read again from the current selection.
	                updateImageMenu();
            	}
            }
        };
        
    	findViewById(R.id.imageViewDeleteEntry).setOnClickListener(cClickListener);
    	findViewById(R.id.imageViewDelete).setOnClickListener(cClickListener);
    	findViewById(R.id.imageViewTextToVoice).setOnClickListener(cClickListener);
    	findViewById(R.id.imageViewShare).setOnClickListener(cClickListener);
    	findViewById(R.id.imageViewTextEditSelection).setOnClickListener(cClickListener);
    	findViewById(R.id.imageViewPeriod).setOnClickListener(cClickListener);
    	findViewById(R.id.imageViewJoinPrevious).setOnClickListener(cClickListener);
    	findViewById(R.id.imageViewJoinNext).setOnClickListener(cClickListener);
    	findViewById(R.id.imageViewCapitalize).setOnClickListener(cClickListener);
    	
    	m_bListenersSet = true;
    }
    
    /**
     * Splits the text at word boundaries for the default locale and puts a ClickableSpan on each
     * piece whose first character is a letter or digit. Example: "Hi, you" gives the pieces "Hi",
     * ",", " ", "you", and only "Hi" (0 to 2) and "you" (4 to 7) get spans.
     */
    protected void addClickableWords(TextView cTextView) {
    	
    	if (cTextView != null) {
	        String string = cTextView.getText().toString();
	
	        BreakIterator boundary = BreakIterator.getWordInstance(Locale.getDefault());
	        boundary.setText(string);
	
	        // LinkMovementMethod is what sends taps on a ClickableSpan to its onClick.
	        cTextView.setMovementMethod(LinkMovementMethod.getInstance());
	        // Setting the text as SPANNABLE makes getText return a Spannable, so the cast on the
	        // next line holds.
	        cTextView.setText(string, TextView.BufferType.SPANNABLE);
	        Spannable spans = (Spannable) cTextView.getText();
	
	        int start = 0;
	        int end = boundary.next();
	        while (end != BreakIterator.DONE) {
	            String sWord = string.substring(start, end);
	            if (Character.isLetterOrDigit(sWord.charAt(0))) {
	                ClickableSpan clickSpan = getClickableSpan(sWord, start, end);
	                spans.setSpan(clickSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	            }
	            start = end;
	            end = boundary.next();
	        }
    	}
    }
    
    /**
     * Each span shows its word in a short toast when tapped.
     */
    protected ClickableSpan getClickableSpan(final String sWord, final int iStart, final int iEnd) {
        return new ClickableSpan() {
        	final String Word = sWord;
        	final int Start = iStart;
        	final int End = iEnd;

            @Override
            public void onClick(View widget) {
                Toast.makeText(getContext(), sWord, Toast.LENGTH_SHORT).show();
            }
        };
    }

    protected void setWordMode(int iWordMode) {
    	VoiceTextEditView cEdit = getVoiceTextEditView();
    	if (cEdit != null) {
    		cEdit.setWordMode(iWordMode);
    	}
    }

    /**
     * Gives 0 when no edit view exists, as in read-only mode.
     */
    protected int getWordMode() {
    	int iWordMode = 0;
    	VoiceTextEditView cEdit = getVoiceTextEditView();
    	if (cEdit != null) {
    		iWordMode = cEdit.getWordMode();
    	}
    	return iWordMode;
    }

    public boolean isWordsClickable() {
    	return m_bWordsClickable;
    }

    /**
     * Turns a point local to the text view into a character offset. It first finds the line under
     * the y value and then the offset on that line under the x value. It gives -1 before the view
     * has a layout.
     */
    public int getOffsetForPosition(TextView cTextView, float fX, float fY) {
        if (cTextView.getLayout() == null) {
            return -1;
        }
        final int iLine = getLineAtCoordinate(cTextView, fY);
        final int iOffset = getOffsetAtCoordinate(cTextView, iLine, fX);
        return iOffset;
    }

    private int getOffsetAtCoordinate(TextView cTextView, int iLine, float fX) {
        fX = convertToLocalHorizontalCoordinate(cTextView, fX);
        return cTextView.getLayout().getOffsetForHorizontal(iLine, fX);
    }

    /**
     * Example: with total left padding 8, right padding 8 and width 200, x = 5 becomes -3 and is
     * clamped to 0, while x = 250 becomes 242 and is clamped to 191. The horizontal scroll is then
     * added, so the result is in layout coordinates.
     */
    private float convertToLocalHorizontalCoordinate(TextView cTextView, float fX) {
        fX -= cTextView.getTotalPaddingLeft();
        // Clamp the position to inside of the view.
        fX = Math.max(0.0f, fX);
        fX = Math.min(cTextView.getWidth() - cTextView.getTotalPaddingRight() - 1, fX);
        fX += cTextView.getScrollX();
        return fX;
    }

    /**
     * Same clamping as the horizontal case, using top and bottom padding and the view height. It
     * adds the vertical scroll before asking the layout which line holds that y value.
     */
    private int getLineAtCoordinate(TextView cTextView, float fY) {
        fY -= cTextView.getTotalPaddingTop();
        // Clamp the position to inside of the view.
        fY = Math.max(0.0f, fY);
        fY = Math.min(cTextView.getHeight() - cTextView.getTotalPaddingBottom() - 1, fY);
        fY += cTextView.getScrollY();
        return cTextView.getLayout().getLineForVertical((int) fY);
    }

    /**
     * Adds getLeft of the view and of each parent up to, but not including, this row. Example: a
     * text view at left 10 inside a text area at left 40 gives 50. It assumes the view lies inside
     * this row.
     */
    private int getViewX(View cView) {
    	float fResult = cView.getLeft();
    	while (cView != this && cView != null) {
    		cView = (View)cView.getParent();
    		if (cView != this)
    			fResult += cView.getLeft();
    	}
    	
    	return (int)fResult;
    }

    /**
     * The vertical twin of getViewX, adding getTop values instead.
     */
    private int getViewY(View cView) {
    	float fResult = cView.getTop();
    	while (cView != this && cView != null) {
    		cView = (View)cView.getParent();
    		if (cView != this)
    			fResult += cView.getTop();
    	}
    	
    	return (int)fResult;
    }

    @Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean bResult = super.onTouchEvent(event);
		
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			TextView cTextView = getVoiceTextView();
			
			if (cTextView != null) {
			    String sText = cTextView.getText().toString();
			    int iLast = sText.length();
			    // Touch coordinates are relative to this row, so the text view's position within
			    // the row is subtracted before the offset lookup.
			    int iOffset = getOffsetForPosition(cTextView, event.getX() - getViewX(cTextView), event.getY() - getViewY(cTextView));
				
			    // The offset is clamped into [0, length - 1]. This also covers the -1 that
			    // getOffsetForPosition returns before layout. An empty text gives -1, which the
			    // walks below skip.
			    if (iOffset < 0)
			    	iOffset = 0;
			    if (iOffset >= iLast)
			    	iOffset = iLast - 1;

			    // if we are in a non word substring, go backwards to the previous word
			    int iStart = iOffset;
				// Example: in "Hi, there" a tap at offset 2 (the comma) first moves back to 'i' at
				// 1. The next loop then runs past 'H' to -1, and the increment gives a word start
				// of 0.
				while (iStart >= 0 && Character.isLetterOrDigit(sText.charAt(iStart)) == false)
					iStart -= 1;
			    
				// back up to a non word
				while (iStart >= 0 && Character.isLetterOrDigit(sText.charAt(iStart)) == true)
					iStart -= 1;
				iStart += 1;
				
				// go forward to the word end
	    		int iEnd = iStart;
				// Moves forward over letters and digits from the word start. For "Hi, there" with
				// start 0 this stops at 2.
				while (iEnd < iLast && Character.isLetterOrDigit(sText.charAt(iEnd)) == true)
					iEnd += 1;
				
				// select the word at the start index for editing
				if (isInEditMode() == false)
					setEditMode(true);
				// setEditMode(true) has just rebuilt the text area as an edit view, so this getter
				// returns it. The selection is made by string index in that new view.
				getVoiceTextEditView().selectTextPlacementAtStringIndex(iStart);
			}
		}
		
		return bResult;
	}

	/**
	 * Stores the size and applies it to whichever child is present. An equal value does nothing.
	 */
	public void setTextSize(int iTextSizePixels) {
		if (iTextSizePixels != m_iTextSizePixels) {
			m_iTextSizePixels = iTextSizePixels;
			
			TextView cTextView = getVoiceTextView();
			if (cTextView != null)
				cTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_iTextSizePixels);
			VoiceTextEditView cVoiceTextEditView = getVoiceTextEditView();
			if (cVoiceTextEditView != null)
				cVoiceTextEditView.setTextSize(m_iTextSizePixels);
		}
	}
	
	protected void onTextSelected(VoiceTextEditView cView, int iSelectedWordIndexStart, int iSelectedWordIndexEnd) {
		updateImageMenu();
	}

	/**
	 * Reads the first and last characters of the selected placement's text, so that text is
	 * expected to be non-empty. An uppercase first letter switches the capitalize button to its
	 * uncapitalize icon. Trailing punctuation, as VoiceParser judges it, switches the period
	 * button to its remove icon. With no selection both buttons show their default icons.
	 */
	protected void updateImageMenu() {
    	VoiceTextEditView cEdit = getVoiceTextEditView();
    	if (cEdit != null) {
    		VoiceTextEditView.TextPlacement p = cEdit.getSelectedTextPlacement();
			if (p != null && Character.isUpperCase(p.Text.charAt(0)))
				((ImageButton)findViewById(R.id.imageViewCapitalize)).setImageResource(R.drawable.menu_uncap_light);
			else
				((ImageButton)findViewById(R.id.imageViewCapitalize)).setImageResource(R.drawable.menu_cap_light);
			
			if (p != null && VoiceParser.isPunctuation(p.Text.charAt(p.Text.length() - 1)) == true)
				((ImageButton)findViewById(R.id.imageViewPeriod)).setImageResource(R.drawable.menu_takeout_light);
			else
				((ImageButton)findViewById(R.id.imageViewPeriod)).setImageResource(R.drawable.menu_period_light);
    	}
	}
}
