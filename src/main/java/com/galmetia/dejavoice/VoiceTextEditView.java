/*
 * Splits a string into word placements (a word plus the spaces and newlines after it), shows each
 * placement as a TextView inside horizontal line layouts stacked vertically, and lets the user
 * select, drag-select and delete words by touch while a VoiceTextEditListener hears about each
 * change. setText parses into m_cArrayTextPlacements and calls refresh, which sets
 * m_bForceRemakeViews so the next onMeasure rebuilds every child in layoutViews2 at the measured
 * width. Each word view carries its TextPlacement as its tag, so selection is kept as placements
 * in m_arrayTextPlacementsSelected and mapped back to views with findViewWithTag. A shared
 * trailing placement is appended after every parse, and in insert word mode a placeholder view is
 * placed before the word at m_iTextPlacementInsertBeforeSpacePosition. onTextSelectionChanged
 * moves that position and refreshes, so a selection change can cause one more relayout.
 */
package com.galmetia.dejavoice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

public class VoiceTextEditView extends LinearLayout
{
	public static final String TAG = "VoiceTextEditView";
	
	/**
	 * Text of both shared placeholder placements; buildText drops a final placement whose Text
	 * equals this, so the trailing placement never reaches the rebuilt string.
	 */
	public static final String END_ENTRY_SPACES	= "   ";
	
	/**
	 * In replace mode selected words get the replace drawable and colour; in insert mode the
	 * selection is shown by the placeholder view instead (see layoutViews2 and updateWordMode).
	 */
	public static final int WORDMODE_REPLACE = 1;
	public static final int WORDMODE_INSERT = 2;
	
	/**
	 * How setText(String, int) carries the selection across a reparse: CLEAR selects the first
	 * placement, REPLACE keeps the same index, INSERT keeps the same distance from the end, NONE
	 * keeps the same index like REPLACE.
	 */
	public static final int	SET_ACTION_CLEAR = 0;
	public static final int SET_ACTION_REPLACE	= 1;
	public static final int SET_ACTION_INSERT	= 2;
	public static final int SET_ACTION_NONE	= 3;
	
	public interface VoiceTextEditListener
	{
		public static final int ACTION_ADD 		= 1;
		public static final int ACTION_UPDATE	= 2;
		public static final int ACTION_DELETE	= 3;
		/**
		 * Indices are positions in the placement list, not character offsets;
		 * onTextSelectionRemoved sends -1, -1.
		 */
		public void onTextSelected(VoiceTextEditView cView,int iSelectedWordIndexStart, int iSelectedWordIndexEnd);
		public void onTextUpdated(VoiceTextEditView cView, String sText, int iAction);
		/**
		 * Unlike onTextSelected these are character offsets into the text (StartIndex of the first
		 * and EndIndex of the last selected placement), and -1, -1 when the drag comes back inside
		 * the view.
		 */
		public void onTextDeleting(VoiceTextEditView cView, int iDeletingWordIndexStart, int iDeletingWordIndexEnd);
		public void onLongPress(VoiceTextEditView cView);
	}
	
	/**
	 * One word and the whitespace that followed it; StartIndex and EndIndex are filled by
	 * parseTextIntoTextPlacements, and x, y, width and height only by layoutViews.
	 */
	public static class TextPlacement
	{
		public String Text = null;
		public float x = 0;
		public float y = 0;
		public float width = 0;
		public float height = 0;
		public int	NewLines = 0;
		public int Spaces = 0;
		/**
		 * StartIndex is the offset of the word's first character and EndIndex the offset just
		 * after its last, so for "Hi there" the first placement covers 0 to 2 and the second 3 to
		 * 8.
		 */
		public int	StartIndex = 0;
		public int	EndIndex = 0;
		
		public RectF getRectF()
		{
			return new RectF(x, y, x + width, y + height);
		}
		
		/**
		 * Rebuilds the source text for this placement with all newlines before the spaces, e.g.
		 * Text "hi", NewLines 1, Spaces 2 gives "hi\n  "; spaces seen before a newline were
		 * already reset to zero by the parser and are not restored.
		 */
		public String getFullText()
		{
			String	sFullText = Text;
			int	i;
			
			
			for (i = 0; i < NewLines; i++)
				sFullText += "\n";
			
			for (i = 0; i < Spaces; i++)
				sFullText += " ";
			
			return sFullText;
		}
	};
	
	protected Paint	m_cPaintText = null;
	protected Paint	m_cPaintBorder = null;
	/**
	 * Replaced in initialize by 20 scaled by display density; used for every TextView's pixel text
	 * size.
	 */
	protected int	m_iTextSizePixels = 20;
	protected String m_sText = null;
	protected boolean m_bEditable = true;
	
	/**
	 * Parsed placements in text order, always ending with m_cTextPlacementSpaceView once text is
	 * non-null.
	 */
	protected ArrayList<TextPlacement>	m_cArrayTextPlacements = new ArrayList<TextPlacement>();
	protected Paint.FontMetrics	m_cFontMetrics = new Paint.FontMetrics();
	/**
	 * Selected placements, held by identity; first and last entries define the selection range
	 * reported to the listener.
	 */
	protected ArrayList<TextPlacement>	m_arrayTextPlacementsSelected = new ArrayList<TextPlacement>();
	
	protected Typeface	m_cFont = null;
	protected int	m_iTextColor = 0;
	protected VoiceTextEditListener m_cListener = null;
	protected float	m_fTouchStartX = 0;
	protected float m_fTouchStartY = 0;
	protected TextView m_textviewTouchStart = null;
	/**
	 * Views highlighted by the current touch; created lazily and may still hold views from an
	 * earlier layout pass.
	 */
	protected ArrayList<TextView> m_arrayTouchViewsSelecting = null;
	protected boolean	m_bLongPressing = false;
	protected boolean	m_bDraggingSelection = false;
	protected TextView m_textviewDragFocus = null;
	/**
	 * Set by refresh and cleared in onMeasure, which is what forces the children to be rebuilt.
	 */
	protected boolean m_bForceRemakeViews = false;
	
	/**
	 * Shared trailing placement appended to every parse, giving a selectable target after the last
	 * word.
	 */
	protected TextPlacement	m_cTextPlacementSpaceView = null;
	/**
	 * Placeholder shown in insert mode; Spaces is 1 so a separator view follows it.
	 */
	protected TextPlacement	m_cTextPlacementInsertBeforeSpace = null;
	protected TextView m_cViewInsertBeforeSpace = null;
	protected TextView m_cLinkedViewInsertBeforeSpace = null;	// View of the word the insert space is placed before
	/**
	 * Placement index before which the insert placeholder is drawn; -1 until a selection is first
	 * reported.
	 */
	protected int	m_iTextPlacementInsertBeforeSpacePosition = -1;
	protected int	m_iSelectedBackground = 0;
	protected int	m_iSelectedTextColor = 0;
	protected int	m_iWordMode = WORDMODE_REPLACE;

	private View.OnClickListener m_cTextViewClickable = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			onTextViewSelected((TextView) v);
		}
	};
	
	public VoiceTextEditView(Context context) 
	{
		super(context);
		initialize();
	}

	public VoiceTextEditView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initialize();
	}

	public VoiceTextEditView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		initialize();
	}
	
	/**
	 * Only views created afterwards use this colour; nothing is rebuilt here.
	 */
	public void setTextColor(int iColor)
	{
		m_iTextColor = iColor;
	}

	/**
	 * Rebuilds the views only when there is text to show, since the typeface is applied as each
	 * TextView is created.
	 */
	public void setTypeface(Typeface font)
	{
		m_cFont = font;

		if (m_sText != null && m_sText.length() > 0) {
			refresh();
		}
	}

	/**
	 * requestLayout leads to onMeasure, which sees the flag and calls layoutViews2; invalidate
	 * alone would redraw the old children.
	 */
	protected void refresh()
	{
		m_bForceRemakeViews = true;
		invalidate();
		requestLayout();
	}

	/**
	 * "\r\n" is replaced before lone "\r" so a Windows line break becomes one newline rather than
	 * two.
	 */
	public String normalizeText(String sText)
	{
		if (sText != null) {
            sText = sText.replace("\r\n", "\n");
            sText = sText.replace("\r", "\n");
        }
		
		return sText;
	}
	
	/**
	 * Takes effect on the next rebuild of the views; no refresh is requested here.
	 */
	public void setTextSize(int iTextSizePixels)
	{
		m_iTextSizePixels = iTextSizePixels;
	}
	
	public void setText(String sText)
	{
        setText(sText, SET_ACTION_CLEAR);
	}
	
	/**
	 * Example for INSERT: with 5 placements and index 4 selected the distance kept is 1; if the
	 * new text parses to 7 placements the selection becomes index 6, the same trailing placement.
	 */
	public void setText(String sText, int iSetAction)
	{
        TextPlacement   textPlacementSelected = null;
        int iSelectedIndex = -1;
        boolean bSelectingText = false;

        // The selection must be read before the reparse, which replaces every placement object
        // except the shared trailing one.
        if (m_arrayTextPlacementsSelected.size() >= 1) {
            textPlacementSelected = m_arrayTextPlacementsSelected.get(0);
        }

        if (textPlacementSelected != null && iSetAction != SET_ACTION_CLEAR) {
            // indexOf matches by identity, so a selected placement that is no longer listed yields
            // -1 and falls through to selecting index 0.
            iSelectedIndex = m_cArrayTextPlacements.indexOf(textPlacementSelected);
            if (iSelectedIndex >= 0 && iSetAction == SET_ACTION_INSERT) {
                iSelectedIndex = m_cArrayTextPlacements.size() - iSelectedIndex;
            }
        }

        // No usable previous selection (CLEAR, nothing selected or not found): select the first
        // placement and report it after the views are reset.
        if (iSelectedIndex == -1) {
            iSelectedIndex = 0;
            bSelectingText = true;
        }

		m_sText = normalizeText(sText);
		parseTextIntoTextPlacements();
        m_arrayTextPlacementsSelected.clear();

        if (m_cArrayTextPlacements.size()> 0) {
            // Converts the stored distance from the end back into an index in the new list.
            if (iSetAction == SET_ACTION_INSERT && !bSelectingText) {
                iSelectedIndex = m_cArrayTextPlacements.size() - iSelectedIndex;
            }

            // An index past the new end leaves nothing selected; layoutViews2 then selects the
            // first placement.
            if (iSelectedIndex < m_cArrayTextPlacements.size() && iSelectedIndex >= 0) {
                m_arrayTextPlacementsSelected.add(m_cArrayTextPlacements.get(iSelectedIndex));
            }
        }

        // Old views carry tags of placements that no longer exist, so they are dropped before the
        // next layout pass rebuilds them.
        removeAllViews();
        m_cLinkedViewInsertBeforeSpace = null;
        m_cViewInsertBeforeSpace = null;
		refresh();

		// Read-only views never report selection.
		if (m_bEditable && bSelectingText) {
			onTextSelectionChanged();
		}
	}
	
	protected void initialize()
	{
		// App.getDisplayMetrics supplies the density used to scale the 20 px base size.
		m_iTextSizePixels = (int) (20.0F * App.getDisplayMetrics(getContext()).density);

		m_cPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_cPaintText.setColor(Color.BLACK);
		m_cPaintText.setTextSize(m_iTextSizePixels);
		
		m_cPaintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_cPaintBorder.setColor(Color.CYAN);
		// These metrics are read by layoutViews for line height and baseline offset.
		m_cPaintText.getFontMetrics(m_cFontMetrics);

		m_iTextColor = getContext().getResources().getColor(android.R.color.black);
		
		setOrientation(VERTICAL);
		
		// Only long press is handled; onTouchEvent feeds every event to this detector.
		m_gestureDetector = new GestureDetector(getContext(), 
				new GestureDetector.SimpleOnGestureListener()
				{
					@Override
					public void onLongPress(MotionEvent e)
					{
						super.onLongPress(e);
						
						if (m_cListener != null)
							m_cListener.onLongPress(VoiceTextEditView.this);
					}
				}
		);
		
		m_cTextPlacementInsertBeforeSpace = new TextPlacement();
		m_cTextPlacementInsertBeforeSpace.Text = END_ENTRY_SPACES;
		m_cTextPlacementInsertBeforeSpace.Spaces = 1;

		m_cTextPlacementSpaceView = new TextPlacement();
		m_cTextPlacementSpaceView.Text = END_ENTRY_SPACES;

		// Applies the replace-mode drawable and colour; with no child views yet this only stores
		// them.
		updateWordMode();
	}
	
	/**
	 * Walks the text once: non-whitespace characters build Text, the first whitespace sets
	 * EndIndex, and the run of whitespace that follows is counted into Spaces and NewLines before
	 * a new placement starts. Example: "Hi there" gives "Hi" (0 to 2, 1 space) and "there" (3 to
	 * 8, given 1 space by the final step), then the trailing placement with StartIndex 8. An empty
	 * string yields only the trailing placement; null yields no placements.
	 */
	protected void	parseTextIntoTextPlacements()
	{
		int	i = 0;
		int	iCount = 0;
		char cChar;
		char cCharNext;
		TextPlacement textPlacement = null;

		m_cArrayTextPlacements.clear();
		
		if (m_sText != null)
		{
			iCount = m_sText.length();
			
			while (i < iCount)
			{
				textPlacement = new TextPlacement();
				textPlacement.Text = "";
				
				for (;i < iCount; i++)
				{
					cChar = m_sText.charAt(i);
					
					if (isWhiteSpace(cChar))
					{
						// Marks the word end before the inner loop advances i past the whitespace.
						textPlacement.EndIndex = i;
						for (;i < iCount; i++)
						{
							cCharNext = m_sText.charAt(i);
							
							if (!isWhiteSpace(cCharNext))
								break;
							
							// A newline clears the spaces counted so far, so only spaces after the
							// last newline are kept.
							if (isSpace(cCharNext))
								textPlacement.Spaces++;
							else if (isNewLine(cCharNext))
							{
								textPlacement.NewLines++;
								textPlacement.Spaces = 0;
							}
						}
						
						break;
					}
					
					// Records StartIndex on the first character only; text that begins with
					// whitespace gives a first placement with empty Text.
					if (textPlacement.Text.length() == 0)
						textPlacement.StartIndex = i;
					
					textPlacement.Text += cChar;
				}
				
				// A word that runs to the end of the text never met whitespace, so its end is the
				// text length; an empty leading placement also gets its end here, just after the
				// whitespace.
				if (textPlacement.EndIndex == 0)
					textPlacement.EndIndex = i;

				m_cArrayTextPlacements.add(textPlacement);
			}

			// Add a space to the last text
			if (textPlacement != null)
				textPlacement.Spaces++;
 
			// Append the trailing space placement
			m_cTextPlacementSpaceView.StartIndex = m_sText.length();
			// The same object is appended each time, so identity checks against it work across
			// reparses.
			m_cArrayTextPlacements.add(m_cTextPlacementSpaceView);
		}
	}
	
	/**
	 * Only ' ', '\r' and '\n' separate words; tabs and other whitespace become part of a word.
	 */
	public static boolean isWhiteSpace(char cChar)
	{
		return	(isSpace(cChar) || isNewLine(cChar));
	}
	
	public static boolean isSpace(char cChar)
	{
		return (cChar == ' ');
	}

	public static boolean isNewLine(char cChar)
	{
		return	(cChar == '\r' || cChar == '\n');
	}
	
	/**
	 * Rebuilds every child view for the given width, wrapping words by measured width: each
	 * placement gets a word view, then a separator view for its spaces if it fits, then line
	 * breaks for its newlines. Selection styling in replace mode and the insert placeholder in
	 * insert mode are applied while the views are made.
	 */
	protected void layoutViews2(int iMaxWidth)
	{
		TextPlacement   textPlacement;
		TextView    textView;
		LinearLayout    linearLayoutLine = null;
		float currentX = 0;
		float xSpace = 0;
		int i = 0;
		int iCount = 0;
		float widthView = 0;
		boolean bSelectingFirst = false;
		boolean bAddedInsertSpace = false;

		// Available line width; a line is wrapped when the next word view would pass it.
		int width = iMaxWidth - getPaddingLeft() - getPaddingRight();
		float widthSpace = m_cPaintText.measureText(" ");
		// Height used for each blank line added for extra newlines.
		float heightLine = m_cPaintText.getFontSpacing();

		Log.d(TAG, "layoutViews2()");

		// Also clears the links to the insert placeholder views, which are recorded again below.
		removeAllViews();
		m_cLinkedViewInsertBeforeSpace = null;
        m_cViewInsertBeforeSpace = null;

		linearLayoutLine = createLineLayout();
		addView(linearLayoutLine);

        if (m_arrayTouchViewsSelecting == null) {
			m_arrayTouchViewsSelecting = new ArrayList<TextView>();
		}

		// With nothing selected, the first placement becomes the selection and listeners are
		// notified after layout. Before any text is set there is no placement to select.
		if (m_arrayTextPlacementsSelected.size() == 0 && m_cArrayTextPlacements.size() > 0) {
			m_arrayTextPlacementsSelected.add(m_cArrayTextPlacements.get(0));
			bSelectingFirst = true;
		}

		iCount = m_cArrayTextPlacements.size();

		for (i = 0; i < iCount; i++) {
			// Check for "insert before space" space
			if (m_bEditable && m_iWordMode == WORDMODE_INSERT && i == m_iTextPlacementInsertBeforeSpacePosition && !bAddedInsertSpace) {
				// The placeholder is emitted in place of the placement at this index and i is
				// stepped back so the same index is visited again next pass; bAddedInsertSpace
				// stops it from being emitted twice.
				textPlacement = m_cTextPlacementInsertBeforeSpace;
				bAddedInsertSpace = true;
				i--;
			}
			else {
				textPlacement = m_cArrayTextPlacements.get(i);
			}

			// The trailing placement is only a selection target, so read-only views skip it.
			if (!m_bEditable && textPlacement == m_cTextPlacementSpaceView) {
				continue;
			}

			textView = createTextView(textPlacement);
			// Measured unconstrained so the word's natural width decides wrapping.
			textView.measure(MeasureSpec.makeMeasureSpec(LinearLayout.LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(LinearLayout.LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED));
			widthView = textView.getMeasuredWidth();
			textView.invalidate();


			if (textPlacement == m_cTextPlacementInsertBeforeSpace) {
				textView.setBackgroundResource(getSelectedBackground());

				if (m_cViewInsertBeforeSpace == null) {
					m_cViewInsertBeforeSpace = textView;
				}
			}
			else if (i == m_iTextPlacementInsertBeforeSpacePosition) {
				// The real word after the placeholder; getViewsBetweenViews maps touches on the
				// placeholder to this view.
				m_cLinkedViewInsertBeforeSpace = textView;
			}

			// A word that does not fit starts a new line; it is never split.
			if (widthView + currentX > width) {
				linearLayoutLine = createLineLayout();
				addView(linearLayoutLine);
				currentX = 0;
			}

			linearLayoutLine.addView(textView);
			currentX += widthView;

			// Highlighting of selected words happens only in replace mode; insert mode shows the
			// placeholder instead.
			if (m_bEditable && m_iWordMode == WORDMODE_REPLACE && m_arrayTextPlacementsSelected.indexOf(textPlacement) >= 0) {
				textView.setBackgroundResource(getSelectedBackground());

				if (m_iSelectedTextColor != 0) {
					textView.setTextColor(m_iSelectedTextColor);
				}

				if (m_arrayTouchViewsSelecting.indexOf(textView) < 0) {
					m_arrayTouchViewsSelecting.add(textView);
				}
			}

			// Separator views carry no tag; a separator that would not fit on the line is dropped,
			// since the next word wraps anyway.
			if (textPlacement.Spaces > 0) {
				xSpace = textPlacement.Spaces * widthSpace;

				if (xSpace + currentX < width) {
					textView = createTextSpaceView(textPlacement);
					textView.measure(MeasureSpec.makeMeasureSpec(LinearLayout.LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(LinearLayout.LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED));
					widthView = textView.getMeasuredWidth();
					textView.invalidate();

					if (widthView + currentX <= width) {
						linearLayoutLine.addView(textView);
						currentX += widthView;
					}
				}
			}

			// Newlines on the last placement add no lines. For NewLines 3 and a line height of 30
			// px, a 60 px empty spacer line is added, then a new line for the next word.
			if (textPlacement.NewLines > 0 && i < iCount - 1) {
				if (textPlacement.NewLines > 1) {
					linearLayoutLine = createLineLayout();
					((LinearLayout.LayoutParams) linearLayoutLine.getLayoutParams()).height = (int) ((textPlacement.NewLines - 1) * heightLine);
					addView(linearLayoutLine);
				}

				linearLayoutLine = createLineLayout();
				addView(linearLayoutLine);
				currentX = 0;
			}
		}

		// The first placement's view exists only once the loop above has made it.
		textView = bSelectingFirst ? getTextView(m_cArrayTextPlacements.get(0)) : null;
		// Looked up by tag after the loop because the first placement's view did not exist when it
		// was selected above.
		if (textView != null && m_arrayTouchViewsSelecting.indexOf(textView) < 0) {
			m_arrayTouchViewsSelecting.add(textView);
		}

		// Reporting this selection may set the insert position and refresh, causing one more
		// layout pass that then finds the position unchanged.
		if (m_bEditable && bSelectingFirst) {
			onTextSelectionChanged();
		}
	}

	protected LinearLayout createLineLayout()
	{
		LinearLayout    linearLayoutLine = null;

		linearLayoutLine = new LinearLayout(getContext());
		linearLayoutLine.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		linearLayoutLine.setOrientation(HORIZONTAL);

		return linearLayoutLine;
	}

	/**
	 * Has no tag and only spaces, which is exactly what isTextSpaceView tests for.
	 */
	protected TextView createTextSpaceView(TextPlacement textPlacement)
	{
		String sText = "";
		TextView tv = new TextView(getContext());

		tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_iTextSizePixels);

		for (int i = 0; i < textPlacement.Spaces; i++) {
			sText += " ";
		}

		tv.setText(sText);

		return tv;
	}

	/**
	 * The tag links the view back to its placement; getTextView, selectViews and the touch
	 * handlers all depend on it.
	 */
	protected TextView createTextView(TextPlacement textPlacement)
	{
		TextView tv = new TextView(getContext());

		tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		tv.setText(textPlacement.Text);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_iTextSizePixels);
		tv.setTag(textPlacement);
		tv.setTextColor(m_iTextColor);

		if (m_cFont != null) {
			tv.setTypeface(m_cFont);
		}

		if (m_bEditable) {
			tv.setBackgroundResource(R.drawable.voice_box_edit_word_selectable);
			((LinearLayout.LayoutParams) tv.getLayoutParams()).bottomMargin = 0;
			tv.setPadding(0, 0, 0, 0);
		}

		return tv;
	}
	
	/**
	 * Finds the view for a placement among all descendants; returns null before layout or for
	 * placements with no view.
	 */
	protected TextView getTextView(TextPlacement textPlacement)
	{
		View	view = null;
		TextView textView = null;
		
		view = findViewWithTag(textPlacement);
		
		if (view instanceof TextView)
			textView = (TextView)view;
		
		return textView;
	}

	/**
	 * Computes draw coordinates for each placement without views: y starts at the first baseline
	 * (-top plus padding), a word that overflows moves to the next line unless it is already at
	 * the left edge, and each newline advances by line height plus leading.
	 */
	protected void layoutViews(int iMaxWidth)
	{
		m_cPaintText.getFontMetricsInt(m_cPaintText.getFontMetricsInt());
		
		float	x = getPaddingLeft();
		float   y = -m_cFontMetrics.top + getPaddingTop();

		iMaxWidth -= getPaddingLeft();
		iMaxWidth -= getPaddingRight();

		float xSpace = m_cPaintText.measureText(" ");
		float maxWidth = iMaxWidth;
		float heightLine = m_cFontMetrics.descent - m_cFontMetrics.ascent;
		float heightNewline = m_cFontMetrics.leading + heightLine;
		TextPlacement   textPlacement;
		float	xAdvance = 0;

		int iCount = m_cArrayTextPlacements.size();

		for (int i = 0; i < iCount; i++)
		{
			textPlacement = m_cArrayTextPlacements.get(i);
			textPlacement.width = m_cPaintText.measureText(textPlacement.Text);
			textPlacement.height = heightLine;

			if (textPlacement.width + x > maxWidth)
			{
				if (x > getPaddingLeft())
					y += heightNewline;

				x = getPaddingLeft();
			}

			textPlacement.x = x;
			textPlacement.y = y;

			x += textPlacement.width;

			if (textPlacement.Spaces > 0)
			{
				xAdvance = textPlacement.Spaces * xSpace;
				x += xAdvance;
			}

			if (textPlacement.NewLines > 0)
			{
				x = getPaddingLeft();
				y += textPlacement.NewLines * heightNewline;
			}
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		// The width from the previous measure, used to detect a width change; it is 0 on the first
		// pass, so the first measure always rebuilds.
		int wOld = getMeasuredWidth();
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int	wNew = MeasureSpec.getSize(widthMeasureSpec); 
		
		// Rebuilds when the width changed, when text exists but no children do, or when refresh
		// asked for it.
		if (wOld != wNew || (getChildCount() == 0 && m_sText != null && m_sText.length() > 0) || m_bForceRemakeViews) {

			m_bForceRemakeViews	= false;

			layoutViews2(wNew);

			// Measured again because layoutViews2 replaced the children that the first pass
			// measured.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}
	
	public String	getText()
	{
		return m_sText;
	}

	/**
	 * Removes the selected placements, rewrites m_sText from what remains and selects a neighbour
	 * of the removed range.
	 */
	protected void deleteSelectedText()
	{
		if (m_arrayTextPlacementsSelected != null && m_arrayTextPlacementsSelected.size() > 0) {

			// Index taken before removal so the next selection can be placed where the deleted
			// words were.
			int iSelectedWordIndex = m_cArrayTextPlacements.indexOf(m_arrayTextPlacementsSelected.get(0));

			for (TextPlacement textPlacement : m_arrayTextPlacementsSelected) {
				m_cArrayTextPlacements.remove(textPlacement);
			}

			// Reset normal word
			deselectTextView();

			// rebuildText runs before refresh so the next layout and any listener see the new
			// text.
			rebuildText();
			refresh();

			// If the index now points at or past the trailing placement, step back one. Example:
			// [a, b, c, end] with c deleted becomes [a, b, end]; index 2 is at the last slot, so b
			// at index 1 is selected.
			if (iSelectedWordIndex >= m_cArrayTextPlacements.size() - 1) {
				if (iSelectedWordIndex > 0) {
					iSelectedWordIndex--;
				}
			}

			selectWordByIndex(iSelectedWordIndex);
		}
	}

	protected boolean isTextSelected()
	{
		return (m_arrayTextPlacementsSelected != null && m_arrayTextPlacementsSelected.size() > 0);
	}
	
	/**
	 * Restores unselected styling to the views of selected placements, clears the selection and
	 * reports -1, -1; does nothing if nothing is selected.
	 */
	protected void	deselectTextView()
	{
		if (m_arrayTextPlacementsSelected != null && m_arrayTextPlacementsSelected.size() > 0)
		{
			TextView view;
		
			for (TextPlacement textPlacement : m_arrayTextPlacementsSelected)
			{
				view = getTextView(textPlacement);
                if (view != null) {
                    view.setBackgroundResource(R.drawable.voice_box_edit_word_selectable);
                    view.setTextColor(m_iTextColor);
                }
			}
			
			m_arrayTextPlacementsSelected.clear();
			
			onTextSelectionRemoved();
		}
	}
	
	/**
	 * Replaces the selection with the single given view: deselecting first reports -1, -1, then
	 * selectViews reports the new selection.
	 */
	protected void onTextViewSelected(TextView view)
	{
		if (view != null)
		{
			deselectTextView();
			
			ArrayList<TextView>	arrayText = new ArrayList<TextView>();
			arrayText.add(view);
			
			selectViews(arrayText);
			
			// Highlight the selected view
			if (m_bEditable)
				view.setBackgroundResource(getSelectedBackground());
			
			if (m_arrayTouchViewsSelecting == null)
				m_arrayTouchViewsSelecting = new ArrayList<TextView>();
			
			if (m_arrayTouchViewsSelecting.indexOf(view) < 0)
				m_arrayTouchViewsSelecting.add(view);
			
			if (m_arrayTextPlacementsSelected.indexOf((TextPlacement)view.getTag()) < 0)
				m_arrayTextPlacementsSelected.add((TextPlacement)view.getTag());
		}
	}
	
	protected void rebuildText()
	{
		m_sText = buildText(m_cArrayTextPlacements);
	}
	
	/**
	 * Concatenates getFullText of each placement, leaving out a final END_ENTRY_SPACES placement;
	 * since the parser gives the last word one extra space, rebuilt text ends with that space.
	 */
	protected String buildText(ArrayList<TextPlacement> arrayTextPlacements)
	{
		String sText = "";
		TextPlacement textPlacement;
		
		int iCount = arrayTextPlacements.size();

		for (int i = 0; i < iCount; i++)
		{
			textPlacement = arrayTextPlacements.get(i);

			// Skip trailing END_ENTRY_SPACES
			if (i == iCount - 1 && textPlacement.Text.equals(END_ENTRY_SPACES)) {
				break;
			}

			sText += textPlacement.getFullText();
		}
		
		return sText;
	}
	
	/**
	 * Trimmed so the spaces and newlines after the selected words are not returned.
	 */
	public String getSelectedTextString()
	{
		return buildText(m_arrayTextPlacementsSelected).trim();
	}
	
	protected TextPlacement	getSelectedTextPlacement()
	{
		return m_arrayTextPlacementsSelected.size() == 0 ? null : m_arrayTextPlacementsSelected.get(0);
	}

	protected ArrayList<TextPlacement>	getSelectedTextPlacements()
	{
		return m_arrayTextPlacementsSelected;
	}

	protected void	selectText(TextPlacement textPlacement)
	{
		TextView	view = getTextView(textPlacement);
		
		onTextViewSelected(view);
	}
	
	protected void	selectEndText()
	{
		if (m_cArrayTextPlacements.size() > 0)
			selectText(m_cArrayTextPlacements.get(m_cArrayTextPlacements.size() - 1));
	}

	protected int getWordCount()
	{
		return m_cArrayTextPlacements.size();
	}

	/**
	 * Out-of-range indices are ignored; the selection is made through the placement's current
	 * view, so a placement without one selects nothing.
	 */
	protected void	selectWordByIndex(int iIndex)
	{
		if (iIndex < m_cArrayTextPlacements.size() && iIndex >= 0) {
			selectText(m_cArrayTextPlacements.get(iIndex));
		}
	}
	
	protected void	setListener(VoiceTextEditListener listener)
	{
		m_cListener = listener;
	}

	private GestureDetector m_gestureDetector = null;

	/**
	 * DOWN records the starting word view, MOVE in replace mode highlights the range from that
	 * view to the one under the finger, and UP either finishes a drag (deleting if released
	 * outside the view vertically) or commits a tap or range selection. The method always returns
	 * true so the view keeps getting the rest of the gesture after DOWN.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
    {
		super.onTouchEvent(event);

		boolean bResult = true;
		TextView    viewFind;

		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
			{
				m_fTouchStartX = event.getX();
				m_fTouchStartY = event.getY();
				m_textviewTouchStart = findTextViewByPosition((int) (event.getX()), (int) (event.getY()));
				m_bLongPressing = false;
				m_bDraggingSelection = false;
				m_textviewDragFocus = null;
			} break;

			case MotionEvent.ACTION_UP:
			{
				// Y outside 0 to the view's height means the finger was lifted above or below the
				// view, which deletes the dragged selection.
				if (m_bDraggingSelection)
				{
					if (event.getY() < 0 || event.getY() > getBottom() - getTop())
					{
						deleteSelectedText();
						
						if (m_cListener != null)
							m_cListener.onTextUpdated(this, m_sText, VoiceTextEditListener.ACTION_DELETE);
					}
					else
					{
						// Check for snap-back text selection
						viewFind = findTextViewByPosition((int) (event.getX()), (int) (event.getY()));
						// Released on a different word: the selection snaps to just that word.
						if (viewFind != m_textviewTouchStart)
						{
							deselectTextView();
							clearSelectingViews();
							selectingViewsBetweenViews(viewFind, viewFind);
							selectViews(m_arrayTouchViewsSelecting);
						}
						else
							onTextSelectionChanged();
					}
				}
				else if (!m_bLongPressing)
				{
					// Normal touch - select text view
					viewFind = findTextViewByPosition((int) (event.getX()), (int) (event.getY()));

					if (m_textviewTouchStart != null && viewFind != null)
					{
						// A tap on the same word selects it alone; taps that start on a separator
						// fall to the branch below.
						if (viewFind == m_textviewTouchStart && !isTextSpaceView(m_textviewTouchStart)) {
							selectingViewsBetweenViews(viewFind, viewFind);

							if (m_arrayTouchViewsSelecting.size() > 0) {
								selectViews(m_arrayTouchViewsSelecting);
							}
						}
						else {
							// Start touch and release are different views, so select the views touched so far
							if (m_iWordMode == WORDMODE_REPLACE && m_arrayTouchViewsSelecting.size() > 0) {
								// Commits the range that MOVE already highlighted.
								selectViews(m_arrayTouchViewsSelecting);
							}
						}
					}

                    else {
						// The touch started or ended off any word view, so the first word is
						// selected.
						ArrayList<TextView> arrayView = new ArrayList<TextView>();
						arrayView.add(getFirstView());
						selectViews(arrayView);
					}
				}

				m_bLongPressing = false;
				m_bDraggingSelection = false;
			} break;

			case MotionEvent.ACTION_MOVE:
			{
				if (m_bDraggingSelection)
				{
					// User is changing selection
					int iSelectionDrawable = getSelectedBackground();

					// While outside the view vertically the selection shows the deleting drawable
					// and the listener gets the character range that would be removed.
					if (event.getY() < 0 || event.getY() > getBottom() - getTop()) {
						iSelectionDrawable = R.drawable.voice_box_edit_word_selected_deleting;

						if (m_cListener != null && m_arrayTextPlacementsSelected != null && m_arrayTextPlacementsSelected.size() > 0) {
							m_cListener.onTextDeleting(this, m_arrayTextPlacementsSelected.get(0).StartIndex, m_arrayTextPlacementsSelected.get(m_arrayTextPlacementsSelected.size() - 1).EndIndex);
						}
					} else if (m_cListener != null) {
						m_cListener.onTextDeleting(this, -1, -1);
					}

					// Selection highlighted
					for (View view : m_arrayTouchViewsSelecting) {
						view.setBackgroundResource(iSelectionDrawable);
					}
				}

				else if (m_iWordMode == WORDMODE_REPLACE) {
					// Each move re-highlights from the start view to the current one, replacing
					// the earlier highlight.
					viewFind = findTextViewByPosition((int) (event.getX()), (int) (event.getY()));

					if (m_textviewTouchStart != null && viewFind != null && m_textviewTouchStart != viewFind) {

						deselectTextView();
						selectingViewsBetweenViews(m_textviewTouchStart, viewFind);
					}
				}
			} break;
		}
		
		// Long press is detected here after the switch and reported through the detector's
		// listener.
		if (m_gestureDetector.onTouchEvent(event))
		{
			bResult = true;
		}
		
		return bResult;
	}
	
	/**
	 * Returns the first direct child whose bounds contain the point, edges included; the point
	 * must be in the parent's coordinates.
	 */
	static protected View findViewByPosition(ViewGroup viewParent, int x, int y)
	{
		View	viewFind = null;
		View	viewResult = null;
		int	i;
		int	iCount = viewParent.getChildCount();
		
		for (i = 0; i < iCount; i++)
		{
			viewFind = viewParent.getChildAt(i);
			if (viewFind.getTop() <= y && viewFind.getBottom() >= y && viewFind.getLeft() <= x && viewFind.getRight() >= x)
			{
				viewResult = viewFind;
				break;
			}
		}
		
		return viewResult;
	}

	/**
	 * Two levels deep: the line under the point, then the view inside that line with the point
	 * shifted by the line's left and top. Returns null for spacer lines, gaps and points off any
	 * word.
	 */
	protected TextView	findTextViewByPosition(int x, int y)
	{
		View	viewFind = null;
		TextView    viewResult = null;
		
		viewFind = findViewByPosition(this, x, y);

		// Dig down one more level into the line layout
		if (viewFind instanceof ViewGroup)
		{
			viewFind = findViewByPosition((ViewGroup)viewFind, x - viewFind.getLeft(), y - viewFind.getTop());

			if (viewFind instanceof TextView)
			{
				viewResult = (TextView)viewFind;
			}
		}
		
		return viewResult;
	}

	/**
	 * Replaces the touch highlight with the views from start to end inclusive; does nothing if
	 * either end is null.
	 */
	protected void	selectingViewsBetweenViews(TextView viewStart, TextView viewEnd)
	{
		TextView    view;
		
		if (viewStart != null && viewEnd != null)
		{
			clearSelectingViews();
			
			ArrayList<TextView> arrayViews = getViewsBetweenViews(viewStart, viewEnd);

			if (arrayViews != null) {
				int iCount = arrayViews.size();

				for (int i = 0; i < iCount; i++)
				{
					view = arrayViews.get(i);
					view.setBackgroundResource(getSelectedBackground());
				}
			}

			m_arrayTouchViewsSelecting = arrayViews;
		}
	}
	
	/**
	 * Assumes every line child is a TextView, as layoutViews2 builds them; separators and the
	 * insert placeholder are left out.
	 */
	protected ArrayList<TextView>	getSelectedViews()
	{
		LinearLayout    layoutLine;
		TextView    view;
		ArrayList<TextView>	arrayViews = new ArrayList<TextView>();
		int	jCount;
		int	iCount = getChildCount();


		for (int i = 0; i < iCount; i++) {
			layoutLine = (LinearLayout) getChildAt(i);

			jCount = layoutLine.getChildCount();

			for (int j = 0; j < jCount; j++) {
				view = (TextView) layoutLine.getChildAt(j);

				if (m_arrayTextPlacementsSelected.indexOf(view.getTag()) >= 0 && !isTextSpaceView(view) && !isTextInsertBeforeSpaceView(view))
					arrayViews.add(view);
			}
		}


		return arrayViews;
	}

	/**
	 * Collects the views from start to end in reading order, whichever order the ends are given,
	 * leaving out separator views.
	 */
	protected ArrayList<TextView> getViewsBetweenViews(TextView viewStart, TextView viewEnd)
	{
		if (viewStart == null || viewEnd == null) {

			return null;
		}

		// The placeholder is not part of the text, so a range touching it is taken from the word
		// it stands before.
		if (isTextInsertBeforeSpaceView(viewStart)) {
			viewStart = m_cLinkedViewInsertBeforeSpace;
		}

		if (isTextInsertBeforeSpaceView(viewEnd)) {
			viewEnd = m_cLinkedViewInsertBeforeSpace;
		}

		ArrayList<TextView>	arrayViews = new ArrayList<TextView>();
		int i = 0;
		int	j = 0;
		int	jCount = 0;
		int	iLineStart;
		int	iLineEnd;
		LinearLayout    layoutLine;
		TextView    viewText;
		TextView    viewTemp;
		boolean bStartSelecting = false;

		// Line index of each end; the swaps below put the earlier line, or the earlier position on
		// the same line, first.
		iLineStart = indexOfChild((View) viewStart.getParent());
		iLineEnd = indexOfChild((View) viewEnd.getParent());

		if (iLineStart > iLineEnd) {
			// Swap start/end points
			i = iLineStart;
			iLineStart = iLineEnd;
			iLineEnd = i;

			viewTemp = viewStart;
			viewStart = viewEnd;
			viewEnd = viewTemp;
		} else if (iLineStart == iLineEnd) {
			layoutLine = (LinearLayout) getChildAt(iLineStart);

			if (layoutLine.indexOfChild(viewStart) > layoutLine.indexOfChild(viewEnd)) {
				// Swap start/end points
				viewTemp = viewStart;
				viewStart = viewEnd;
				viewEnd = viewTemp;
			}
		}

		// A view whose line is not a child of this layout gives -1, and an empty list is returned.
		if (iLineStart >= 0 && iLineEnd >= 0) {
			for (i = iLineStart; i <= iLineEnd; i++) {
				layoutLine = (LinearLayout) getChildAt(i);

				jCount = layoutLine.getChildCount();

				for (j = 0; j < jCount; j++) {
					viewText = (TextView) layoutLine.getChildAt(j);

					if (!bStartSelecting) {
						if (viewText == viewStart) {
							bStartSelecting = true;
						}
					}

					if (bStartSelecting) {
						if (!isTextSpaceView(viewText)) {
							arrayViews.add(viewText);
						}
						// Stops at the end view; the outer loop also stops at the end line.
						if (viewText == viewEnd) {
							break;
						}
					}
				}
			}
		}

		return arrayViews;
	}

    public boolean isTextSpacePlacement(TextPlacement textPlacement)
    {
        return textPlacement == m_cTextPlacementSpaceView;
    }

    public boolean isTextInsertBeforeSpacePlacement(TextPlacement textPlacement)
    {
        return textPlacement == m_cTextPlacementInsertBeforeSpace;
    }

	/**
	 * True only for untagged blank views, i.e. separators from createTextSpaceView; the trailing
	 * placement's view is tagged and so does not count.
	 */
	protected boolean isTextSpaceView(TextView textView)
	{
		return	(textView.getTag() == null && textView.getText().toString().trim().length() == 0);
	}

	/**
	 * True for the view of the last listed placement, which after a parse is the trailing
	 * placement.
	 */
	protected boolean	isTextEndView(TextView textView)
	{
		return	(m_cArrayTextPlacements.indexOf((TextPlacement)textView.getTag()) == m_cArrayTextPlacements.size() - 1);
	}

	protected boolean isTextInsertBeforeSpaceView(TextView textView)
	{
		return	(textView.getTag() == m_cTextPlacementInsertBeforeSpace);
	}

	/**
	 * Resets styling of the touch-highlighted views but keeps them in the list.
	 */
	protected void	clearSelectingViews()
	{
		if (m_arrayTouchViewsSelecting != null) {
			TextView    view;
			int iCount = m_arrayTouchViewsSelecting.size();

			for (int i = 0; i < iCount; i++) {
				view = m_arrayTouchViewsSelecting.get(i);

				view.setBackgroundResource(R.drawable.voice_box_edit_word_selectable);
				view.setTextColor(m_iTextColor);
			}
		}
	}
	
	/**
	 * Replaces the selected placements with the tags of the given views, adds them to the touch
	 * list and reports the change. A null list clears the selection without reporting.
	 */
	protected void	selectViews(ArrayList<TextView> arrayViews)
	{
		m_arrayTextPlacementsSelected.clear();
		
		
		if (arrayViews != null)
		{
			int iCount = arrayViews.size();

			for (int i = 0; i < iCount; i++)
			{
				m_arrayTextPlacementsSelected.add((TextPlacement) arrayViews.get(i).getTag());

				if (m_arrayTouchViewsSelecting.indexOf(arrayViews.get(i)) < 0)
					m_arrayTouchViewsSelecting.add(arrayViews.get(i));
			}

			onTextSelectionChanged();
		}
	}

	/**
	 * Marks a long press only if the event lies inside one of the touch-selected views; the start
	 * view is used when the touch list is empty.
	 */
	protected void	onLongPressTextView(MotionEvent event)
	{
		if (m_arrayTouchViewsSelecting == null)
			m_arrayTouchViewsSelecting = new ArrayList<TextView>();
		
		if (m_textviewTouchStart != null && m_arrayTouchViewsSelecting.size() == 0)
			m_arrayTouchViewsSelecting.add(m_textviewTouchStart);
		
		if (m_arrayTouchViewsSelecting != null && m_arrayTouchViewsSelecting.size() > 0)
		{
			TextView    view;
			int textViewOffsetX;
			int textViewOffsetY;
			Iterator<TextView>	iter = m_arrayTouchViewsSelecting.iterator();
			
			while (iter.hasNext())
			{
				view = iter.next();
				
				// Find offset from parent layout
				textViewOffsetX = ((View)view.getParent()).getLeft();
				textViewOffsetY = ((View)view.getParent()).getTop();
				
				// View bounds are relative to their line layout, so the line's left and top are
				// added before comparing with the event position.
				if (view.getTop() + textViewOffsetY <= event.getY() && view.getBottom() + textViewOffsetY >= event.getY() && view.getLeft() + textViewOffsetX <= event.getX() && view.getRight() + textViewOffsetX >= event.getX())
				{
					Log.d(TAG, "onLongPressTextView() Long pressing on selected text");
					
					m_bLongPressing = true;
					performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
					break;
				}
			}
		}
	}
	
	/**
	 * Moves the text from the first selected StartIndex to the last selected EndIndex so it starts
	 * at the StartIndex of m_textviewDragFocus, which must be set and tagged. The listener is told
	 * even when moveText returns null or empty and the text is left unchanged.
	 */
	protected void	moveSelectedTextBeforeFocus()
	{
		if (m_arrayTextPlacementsSelected == null || m_arrayTextPlacementsSelected.size() == 0)
		{
			return;
		}
		
		int iSelectionStartPos = m_arrayTextPlacementsSelected.get(0).StartIndex;
		int	iSelectionEndPos = m_arrayTextPlacementsSelected.get(m_arrayTextPlacementsSelected.size() - 1).EndIndex;
		int	iMovePos = ((TextPlacement)m_textviewDragFocus.getTag()).StartIndex;
		String	sText = getText();
		String	sNewText = VoiceParser.moveText(sText, iSelectionStartPos, iSelectionEndPos, iMovePos);
		
		if (sNewText != null && sNewText.length() > 0)
		{
			setText(sNewText);
		}
		
		if (m_cListener != null)
		{
			m_cListener.onTextUpdated(this, sNewText, VoiceTextEditListener.ACTION_UPDATE);
        }
	}
	
	/**
	 * Reports the first and last selected placement indices and moves the insert placeholder
	 * before the first one. Expects at least one selected placement whenever placements exist.
	 */
	protected void	onTextSelectionChanged()
	{
		if (m_cListener != null && m_cArrayTextPlacements.size() > 0)
		{
            int iFirstIndex = m_cArrayTextPlacements.indexOf(m_arrayTextPlacementsSelected.get(0));

			m_cListener.onTextSelected(this, m_cArrayTextPlacements.indexOf(m_arrayTextPlacementsSelected.get(0)), m_cArrayTextPlacements.indexOf(m_arrayTextPlacementsSelected.get(m_arrayTextPlacementsSelected.size() - 1)));

			// Refreshing only on change keeps layoutViews2 and this method from refreshing each
			// other without end.
			if (iFirstIndex != m_iTextPlacementInsertBeforeSpacePosition) {
				m_iTextPlacementInsertBeforeSpacePosition = iFirstIndex;
				refresh();
			}

        }
	}

	protected void	onTextSelectionRemoved()
	{
		if (m_cListener != null)
		{
			m_cListener.onTextSelected(this,-1,-1);
        }
	}

	/**
	 * 0 means no custom drawable, giving the default selected drawable.
	 */
	public int getSelectedBackground()
	{
        return m_iSelectedBackground != 0 ? m_iSelectedBackground : R.drawable.voice_box_edit_word_selected;
	}

	/**
	 * Restyles the current selected word views and the insert placeholder at once, so a mode
	 * change shows without waiting for a rebuild.
	 */
	public void setSelectedBackground(int iSelectedBackgroundResourceID)
	{
		m_iSelectedBackground = iSelectedBackgroundResourceID;

        ArrayList<TextView>	arrayViews = getSelectedViews();

		if (arrayViews != null) {

			for (TextView view : arrayViews) {
				view.setBackgroundResource(m_iSelectedBackground != 0 ? m_iSelectedBackground : R.drawable.voice_box_edit_word_selected);
			}
		}

        if (m_cViewInsertBeforeSpace != null) {
            m_cViewInsertBeforeSpace.setBackgroundResource(m_iSelectedBackground != 0 ? m_iSelectedBackground : R.drawable.voice_box_edit_word_selected);
        }
	}

	/**
	 * A colour of 0 shows selected words in the normal text colour.
	 */
	public void	setSelectedTextColor(int iColorRGB)
	{
		m_iSelectedTextColor = iColorRGB;

		ArrayList<TextView>	arrayViews = getSelectedViews();

		if (arrayViews != null) {

			for (TextView view : arrayViews) {
				view.setTextColor(m_iSelectedTextColor != 0 ? m_iSelectedTextColor : m_iTextColor);
			}
		}
	}

	public void	setEditable(boolean bEditable)
	{
		m_bEditable = bEditable;
	}

	protected boolean isEditable()
	{
		return m_bEditable;
	}

	/**
	 * First word view on the first line, skipping the placeholder and separators; null if that
	 * line has no such view.
	 */
	protected TextView getFirstView()
	{
		TextView    view = null;
		LinearLayout    layoutLine = null;
		int i = 0;

		if (getChildCount() > 0) {
			layoutLine = (LinearLayout) getChildAt(0);

			if (layoutLine.getChildCount() > 0) {
				view = (TextView) layoutLine.getChildAt(0);

				while (isTextInsertBeforeSpaceView(view) || isTextSpaceView(view)) {
					i++;
					if (i >= layoutLine.getChildCount()) {
						return null;
					}
					view = (TextView) layoutLine.getChildAt(i);
				}
			}
		}

		return view;
	}

	/**
	 * A mode change restyles the current views and rebuilds them, since placeholder placement
	 * depends on the mode.
	 */
	public void setWordMode(int iWordMode)
	{
        if (m_iWordMode != iWordMode) {
            m_iWordMode = iWordMode;
            updateWordMode();
            refresh();
        }
	}

	public int 	getWordMode()
	{
		return m_iWordMode;
	}

	/**
	 * Replace mode uses its own drawable and text colour; insert mode passes 0 for both, giving
	 * the default drawable and normal colour.
	 */
	protected void updateWordMode()
	{
		setSelectedBackground(m_iWordMode == WORDMODE_REPLACE ? R.drawable.voice_box_edit_word_selected_replace : 0);
		setSelectedTextColor(m_iWordMode == WORDMODE_REPLACE ? getResources().getColor(R.color.voicebox_replace_selected_text) : 0);
	}

	/**
	 * Bounds are inclusive and the first match wins. For "Hi there", index 2 (the space) gives
	 * "Hi" and index 8 gives "there"; the trailing placement's EndIndex stays 0, so it only
	 * matches index 0 of an empty text.
	 */
	protected TextPlacement getTextPlacementAtStringIndex(int iIndex)
	{
		TextPlacement	textPlacement = null;

		for (TextPlacement textPlacementFind : m_cArrayTextPlacements) {
			if (textPlacementFind.StartIndex <= iIndex && textPlacementFind.EndIndex >= iIndex) {
				textPlacement = textPlacementFind;
				break;
			}
		}

		return textPlacement;
	}

	/**
	 * Changes only the selection list, not view styling; views show it after a relayout.
	 */
	public void	selectTextPlacementAtStringIndex(int iIndex)
	{
		TextPlacement   textPlacement = getTextPlacementAtStringIndex(iIndex);
		TextPlacement   textPlacementOld = null;

		if (textPlacement != null) {
			if (m_arrayTextPlacementsSelected.size() > 0) {
				textPlacementOld = m_arrayTextPlacementsSelected.get(0);
            }

            m_arrayTextPlacementsSelected.clear();
			m_arrayTextPlacementsSelected.add(textPlacement);

            // Reports only when the first selected placement differs from before, which also
            // avoids needless refreshes.
            if (textPlacementOld != textPlacement) {
                onTextSelectionChanged();
            }
        }
	}

}
