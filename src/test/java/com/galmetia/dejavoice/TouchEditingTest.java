/*
 * Drives the main screen with simulated touches and checks box selection, word editing, the
 * toolbar, drags, pinches and scroll interception, reading back both the numbered boxes shown and
 * the texts stored. Each test first calls start, which opens the activity and dictates one box per
 * string through the inherited say helper. The gesture helpers build MotionEvents in window
 * coordinates and dispatch them through the activity, so the normal routing picks the target view.
 * They then call idle so work posted to the main looper runs before the assertions. m_activity is
 * the shared state: it must be set by start or startMain before any helper that looks up views.
 */
package com.galmetia.dejavoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

public class TouchEditingTest extends AppTestCase
{
	/**
	 * Set by start, or directly in tapOnEmptyBoxStartsEditing; every view-finding helper reads it.
	 */
	private MainActivity m_activity;

	@Test
	public void tapSelectsBoxBackgroundOrBackDeselects()
	{
		start("first box", "second box");
		// The tap lands 20 pixels below the second box's top, inside that box rather than on the
		// list around it.
		tap(box(1), 20);
		assertTrue(box(1).isSelected());
		assertEquals(R.drawable.voice_box_selected, shadowOf(box(1).findViewById(R.id.linearLayoutEntry).getBackground()).getCreatedFromResId());
		assertEquals(View.VISIBLE, box(1).findViewById(R.id.linearLayoutToolbar).getVisibility());
		// status() first lets ten seconds of looper time pass, so every queued message has been
		// shown before the text is read.
		assertEquals("EDIT 2", status());

		View display = m_activity.findViewById(R.id.linearLayoutDisplay);
		// A tap on the list container near its bottom, rather than on a box, clears the selection
		// and hides the toolbar.
		tap(display, display.getHeight() - 10);
		assertFalse(box(1).isSelected());
		assertEquals(View.GONE, box(1).findViewById(R.id.linearLayoutToolbar).getVisibility());

		// One click only selects: the status reads SELECT and the box is not in edit mode, unlike
		// the two clicks that select performs.
		box(0).performClick();
		assertEquals("SELECT 1", status());
		assertFalse(box(0).isInEditMode());
		// Back is sent as a down and up pair; with a box selected it clears the selection instead
		// of finishing the activity.
		m_activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		m_activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(box(0).isSelected());
		assertFalse(m_activity.isFinishing());
	}

	@Test
	public void wordTapsAndToolbarEditWords()
	{
		start("second box here");
		select(0);
		// In edit mode, a first tap on a word selects it for replacement, and a second tap on the
		// same word switches to inserting before it.
		tapWord("box");
		assertEquals("Replacing the selection with your next words", status());
		tapWord("box");
		assertEquals("Inserting before: box", status());

		// The last word's view includes the sentence period. The period tool removes it here, then
		// adds it back after the tap on "here".
		tapWord("here.");
		clickTool(R.id.imageViewPeriod);
		assertEquals(List.of("1 Second box here"), shownBoxes(m_activity));
		tapWord("here");
		clickTool(R.id.imageViewPeriod);
		tapWord("box");
		clickTool(R.id.imageViewCapitalize);
		assertEquals(List.of("Second Box here."), storedTexts());
		tapWord("Box");
		// Join previous glues "Box" onto "Second", giving "SecondBox". Join next then glues
		// "here." on, so the shown and stored texts both become one word.
		clickTool(R.id.imageViewJoinPrevious);
		tapWord("SecondBox");
		clickTool(R.id.imageViewJoinNext);
		assertEquals(List.of("1 SecondBoxhere."), shownBoxes(m_activity));
		assertEquals(List.of("SecondBoxhere."), storedTexts());

		// The delete tool here removes the whole box, leaving nothing shown or stored, and the
		// status reports DELETE 1.
		clickTool(R.id.imageViewDelete);
		assertEquals(List.of(), shownBoxes(m_activity));
		assertEquals(List.of(), storedTexts());
		assertEquals("DELETE 1", status());
	}

	@Test
	public void editSelectionPromptReplacesAddsOrCancels()
	{
		start("second box here");
		select(0);
		tapWord("here.");
		// The prompt holds the word without its period, yet the positive answer keeps the
		// sentence's final period.
		answerEditSelection("there", AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("1 Second box there."), shownBoxes(m_activity));
		assertEquals(List.of("Second box there."), storedTexts());

		tapWord("box");
		// The neutral button also replaces the word, and it opens the dictionary editor with the
		// old and new words as extras.
		answerEditSelection("crate", AlertDialog.BUTTON_NEUTRAL);
		assertEquals(List.of("Second crate there."), storedTexts());
		Intent intent = nextStarted(m_activity);
		assertEquals(DictionaryEditActivity.class.getName(), intent.getComponent().getClassName());
		// Both extras are joined with ">" so that one assertion checks the pair.
		assertEquals("box>crate", intent.getStringExtra("extraSourceText") + ">" + intent.getStringExtra("extraNewText"));

		tapWord("Second");
		// The negative button cancels, so the typed "junk" is discarded and the text is unchanged.
		answerEditSelection("junk", AlertDialog.BUTTON_NEGATIVE);
		assertEquals(List.of("Second crate there."), storedTexts());
	}

	@Test
	public void boxButtonsShareDeleteAndSpeak()
	{
		start("first box", "second box", "third box");
		select(1);
		// Share starts a chooser; the send intent inside its EXTRA_INTENT carries the selected
		// box's text.
		clickTool(R.id.imageViewShare);
		Intent chooser = nextStarted(m_activity);
		assertEquals("Second box.", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		// The box's own delete button removes only that box, and the boxes after it are
		// renumbered.
		box(1).findViewById(R.id.imageViewDeleteEntry).performClick();
		assertEquals(List.of("1 First box.", "2 Third box."), shownBoxes(m_activity));
		// A box dictated after the delete is appended as number 3, which shows that numbering and
		// storage stay in step.
		say("fourth box");
		assertEquals(List.of("1 First box.", "2 Third box.", "3 Fourth box."), shownBoxes(m_activity));
		assertEquals(List.of("First box.", "Third box.", "Fourth box."), storedTexts());

		// Without an engine (its start failed) the first tap makes one.
		m_activity.m_cTextToSpeech = null;
		box(1).findViewById(R.id.imageViewTextToVoice).performClick();
		// The engine reports itself ready, as a phone's does.
		ShadowTextToSpeech tts = shadowOf(m_activity.m_cTextToSpeech);
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// Only after the engine reports SUCCESS does the second tap reach speech, and it speaks
		// the box's text.
		box(1).findViewById(R.id.imageViewTextToVoice).performClick();
		assertEquals("Third box.", tts.getLastSpokenText());
	}

	@Test
	public void dragMovesBetweenOrMergesOntoBox()
	{
		start("one", "two", "three");
		// A drag of 70 pixels down takes the first box past the second, so the two swap places.
		drag(0, 70);
		assertEquals(List.of("1 Two.", "2 One.", "3 Three."), shownBoxes(m_activity));
		assertEquals(List.of("Two.", "One.", "Three."), storedTexts());
		// A 10-pixel move up drops the third box onto the second, so the two merge into "One.
		// Three." instead of being reordered.
		drag(2, -10);
		assertEquals(List.of("1 Two.", "2 One. Three."), shownBoxes(m_activity));
		assertEquals(List.of("Two.", "One. Three."), storedTexts());
	}

	@Test
	public void cancelledDragLeavesNoMergeTarget()
	{
		start("owls hunt at dusk", "moths circle the lamp", "bats sleep by day");
		// The first drag is abandoned: a second finger goes down, with pointer index 1 shifted
		// into the action, before the lift. The second long press is released with no vertical
		// move.
		int[] aXY = longPress(0);
		touch(MotionEvent.ACTION_MOVE, aXY[0] + 40, aXY[1] + 60);
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), aXY[0] + 40, aXY[1] + 60, aXY[1] + 100);
		touch(MotionEvent.ACTION_UP, aXY[0] + 40, aXY[1] + 60);
		aXY = longPress(2);
		touch(MotionEvent.ACTION_UP, aXY[0] + 40, aXY[1] + 20);
		// Work posted after the drop runs before the check that order and texts are untouched.
		idle();
		assertEquals(List.of("1 Owls hunt at dusk.", "2 Moths circle the lamp.", "3 Bats sleep by day."), shownBoxes(m_activity));
		assertEquals(List.of("Owls hunt at dusk.", "Moths circle the lamp.", "Bats sleep by day."), storedTexts());
	}

	/** With real text measurement the words are laid out for the edit view's own width. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void editModeWordsFitTheBoxWidth()
	{
		start("the old lighthouse keeper rows out to the reef before sunrise");
		select(0);
		// Words sit in line rows inside the edit view; a zero width would mean a word was never
		// laid out, and the tap below needs real bounds to hit it.
		ViewGroup edit = box(0).getVoiceTextEditView();
		for (int iLine = 0; iLine < edit.getChildCount(); iLine++)
		{
			ViewGroup line = (ViewGroup) edit.getChildAt(iLine);
			for (int i = 0; i < line.getChildCount(); i++)
				assertTrue(line.getChildAt(i).getWidth() > 0);
		}
		tapWord("sunrise.");
		assertEquals("sunrise.", box(0).getVoiceTextEditView().getSelectedTextString());
	}

	@Test
	public void pinchTogetherCombinesApartSplits()
	{
		start();
		// The fingers start 112 pixels apart and end 111 apart, and the list is empty; the gesture
		// must pass without failing.
		pinch(25, 137, 26, 137);   // no boxes to pinch
		say("one");
		say("two");
		say("three");
		// The finger gap shrinks from 112 to 20 pixels, a pinch together, so the three boxes
		// combine into one.
		pinch(25, 137, 70, 90);
		assertEquals(List.of("1 One. Two. Three."), shownBoxes(m_activity));
		assertEquals(List.of("One. Two. Three."), storedTexts());
		// The finger gap grows from 10 to 100 pixels, a pinch apart, so the box splits into one
		// box per sentence.
		pinch(20, 30, 5, 105);
		assertEquals(List.of("1 One.", "2 Two.", "3 Three."), shownBoxes(m_activity));
		assertEquals(List.of("One.", "Two.", "Three."), storedTexts());
	}

	/** Only a gesture that starts in the box being edited leaves the list unscrolled. */
	@Test
	public void editedBoxHoldsScrollOnlyForGesturesStartedInIt()
	{
		start("one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten");
		select(0);
		VoiceScrollView scroll = m_activity.findViewById(R.id.scrollViewDisplay);
		// The y is in the scroll view's own frame: the box top minus the scroll offset, plus 10,
		// lands inside the edited box.
		int yEdited = box(0).getTop() - scroll.getScrollY() + 10;
		assertFalse(intercept(scroll, MotionEvent.ACTION_DOWN, yEdited));
		assertFalse(intercept(scroll, MotionEvent.ACTION_MOVE, yEdited + 100));
		// The cancel ends the first gesture, so the next down starts a new one.
		intercept(scroll, MotionEvent.ACTION_CANCEL, yEdited + 100);
		int yOther = box(2).getTop() - scroll.getScrollY() + 10;
		intercept(scroll, MotionEvent.ACTION_DOWN, yOther);
		// A 100-pixel move that starts over the third box, not the edited one, is taken by the
		// scroll view.
		assertTrue(intercept(scroll, MotionEvent.ACTION_MOVE, yOther + 100));
	}

	/** Text set while no word is selected, or shorter than the old selection, still selects its first word. */
	@Test
	public void newTextWithoutSelectedWordSelectsFirstWord()
	{
		start("call bob now");
		select(0);
		VoiceTextEditView edit = box(0).getVoiceTextEditView();
		tapWord("now.");
		// The one-word replacement leaves no word at the old selected position, so the insert that
		// follows has to fall back to the first word.
		edit.setText("Call.", VoiceTextEditView.SET_ACTION_REPLACE);   // no word left where "now." was
		edit.setText("Call bob now.", VoiceTextEditView.SET_ACTION_INSERT);
		assertEquals("Call", edit.getSelectedTextString());

		idle();
		// The second case: the new text "Call." is shorter than the old selection, and a tap on
		// its only word still selects it.
		tapWord("now.");
		edit.setText("Call.", VoiceTextEditView.SET_ACTION_REPLACE);
		idle();
		tapWord("Call.");
		assertEquals("Call.", edit.getSelectedTextString());
	}

	@Test
	public void tapOnEmptyBoxStartsEditing()
	{
		// Opening with a shared text shows a dialog holding that text. Clearing its field before
		// accepting leaves an empty first box.
		m_activity = startMain(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "From mail"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialog.findViewById(R.id.textViewData)).setText("");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// A tap halfway down the empty box puts it straight into edit mode.
		tap(box(0), box(0).getHeight() / 2);
		assertTrue(box(0).isInEditMode());
	}

	@Test
	public void wordRulesAtEdgesAndMidText()
	{
		// At index 0 there is no previous word, so the text is unchanged. At index 4 "There" joins
		// onto "Hi.", dropping the period and the space. Index 8 and the last word with
		// mergeWithNextWord are also left unchanged.
		assertEquals("Hi there.", VoiceParser.mergeWithPreviousWord("Hi there.", 0));
		assertEquals("HiThere.", VoiceParser.mergeWithPreviousWord("Hi. There.", 4));
		assertEquals("Hi there.", VoiceParser.mergeWithPreviousWord("Hi there.", 8));
		assertEquals("Hi there.", VoiceParser.mergeWithNextWord("Hi there.", 3));
		// Index 5 is the start of "Bob", whose capital is toggled off.
		assertEquals("Call bob", VoiceParser.toggleWordCapitalization("Call Bob", 5));
		assertEquals("Second box here.", VoiceParser.removeTextFromText("Second. Box here.", 6, 7));
		assertEquals("Hi.", VoiceParser.removeTextFromText("Hi. Bob.", 4, 7));
		// Sentences split after "?" and "!", each keeping its own mark; the last piece keeps its
		// leading space and gets no period.
		assertEquals(List.of("One?", "Two!", " Three"), VoiceParser.stringToSentenceArray("One? Two! Three"));
	}

	/** Opens the edit-selection prompt, checks it holds the selected word without its period, types and answers. */
	private void answerEditSelection(String sTyped, int iButton)
	{
		// The selection is read before the prompt opens, so the prompt's prefilled text can be
		// compared with it.
		String sSelected = box(0).getVoiceTextEditView().getSelectedTextString();
		clickTool(R.id.imageViewTextEditSelection);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// The prompt's content view is the EditText itself.
		EditText input = (EditText) shadowOf(prompt).getView();
		assertEquals(sSelected.replace(".", ""), input.getText().toString());
		input.setText(sTyped);
		prompt.getButton(iButton).performClick();
		idle();
	}

	/**
	 * Each string is dictated in order, giving one box per string.
	 */
	private void start(String... arraySaid)
	{
		m_activity = startMain();
		for (String sSaid : arraySaid)
			say(sSaid);
	}

	/** A click selects the box, a second one starts editing its words. */
	private void select(int iBox)
	{
		box(iBox).performClick();
		box(iBox).performClick();
		idle();
	}

	/** A finger held at 40, 20 within the box until the long press starts a drag; gives the box's window location. */
	private int[] longPress(int iBox)
	{
		int[] aXY = new int[2];
		box(iBox).getLocationInWindow(aXY);
		touch(MotionEvent.ACTION_DOWN, aXY[0] + 40, aXY[1] + 20);
		// One second of looper time passes the long-press timeout, so drag mode has begun before
		// any move is sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return aXY;
	}

	/** A long press on the box, then a move by dy and a drop. */
	private void drag(int iBox, int dy)
	{
		int[] aXY = longPress(iBox);
		// x stays at 40, so only the vertical offset dy moves the box.
		touch(MotionEvent.ACTION_MOVE, aXY[0] + 40, aXY[1] + 20 + dy);
		touch(MotionEvent.ACTION_UP, aXY[0] + 40, aXY[1] + 20 + dy);
		idle();
	}

	/** Two fingers down at y1 and y2 of the box list, moved to y1End and y2End, then lifted. */
	private void pinch(int y1, int y2, int y1End, int y2End)
	{
		int[] aXY = new int[2];
		m_activity.findViewById(R.id.linearLayoutDisplay).getLocationInWindow(aXY);
		// The pointer index shifted into the action marks the second finger as the one going down
		// or up.
		int iSecond = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// Both fingers are at x 60; the y values are relative to the list, so the list's window y
		// is added.
		touch(MotionEvent.ACTION_DOWN, 60, aXY[1] + y1);
		touch(MotionEvent.ACTION_POINTER_DOWN | iSecond, 60, aXY[1] + y1, aXY[1] + y2);
		touch(MotionEvent.ACTION_MOVE, 60, aXY[1] + y1End, aXY[1] + y2End);
		touch(MotionEvent.ACTION_POINTER_UP | iSecond, 60, aXY[1] + y1End, aXY[1] + y2End);
		// The second finger lifts first, so the final ACTION_UP carries the first finger alone.
		touch(MotionEvent.ACTION_UP, 60, aXY[1] + y1End);
		idle();
	}

	private VoiceTextView box(int i)
	{
		// Boxes are the list's direct children; getChildAt gives null past the end, which the loop
		// in clickTool relies on.
		return (VoiceTextView) ((ViewGroup) m_activity.findViewById(R.id.linearLayoutDisplay)).getChildAt(i);
	}

	private void clickTool(int iID)
	{
		// The loop stops at the first missing box and clicks the tool in every selected box.
		for (int i = 0; box(i) != null; i++)
			if (box(i).isSelected())
				box(i).findViewById(iID).performClick();
		idle();
	}

	/** The status line once its queue has been shown, a message a second. */
	private String status()
	{
		// Ten seconds lets up to ten queued messages pass, so the last one is the one read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		return ((TextView) m_activity.findViewById(R.id.textViewStatus)).getText().toString();
	}



	private void tapWord(String sWord)
	{
		// The first matching word view in the list is used, so a test whose word appears twice
		// taps the earlier one.
		View word = findWord(m_activity.findViewById(R.id.linearLayoutDisplay), sWord);
		tap(word, word.getHeight() / 2);
	}

	private static View findWord(View view, String sWord)
	{
		// Only TextViews that carry a tag count as word views; untagged text is skipped. The
		// search is depth-first, and the first match wins.
		if (view instanceof TextView && view.getTag() != null && ((TextView) view).getText().toString().equals(sWord))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			View found = findWord(((ViewGroup) view).getChildAt(i), sWord);
			if (found != null)
				return found;
		}
		return null;
	}

	/** A finger down and up at y within the view, as the window delivers it. */
	private void tap(View view, int y)
	{
		int[] aXY = new int[2];
		view.getLocationInWindow(aXY);
		// x is the view's horizontal middle; y is an offset from the view's top.
		touch(MotionEvent.ACTION_DOWN, aXY[0] + view.getWidth() / 2f, aXY[1] + y);
		touch(MotionEvent.ACTION_UP, aXY[0] + view.getWidth() / 2f, aXY[1] + y);
		idle();
	}

	/** Hands the scroll view one finger's event at its own x 60, y; gives whether it takes the gesture. */
	private static boolean intercept(VoiceScrollView scroll, int iAction, int y)
	{
		long lNow = SystemClock.uptimeMillis();
		// The event goes straight to onInterceptTouchEvent, not through dispatch, so its
		// coordinates are in the scroll view's own frame; it is recycled once used.
		MotionEvent event = MotionEvent.obtain(lNow, lNow, iAction, 60, y, 0);
		boolean bResult = scroll.onInterceptTouchEvent(event);
		event.recycle();
		return bResult;
	}

	/** One finger at each of the window's aY, all at window x, as the window delivers them. */
	private void touch(int iAction, float x, float... aY)
	{
		MotionEvent.PointerProperties[] aProperties = new MotionEvent.PointerProperties[aY.length];
		MotionEvent.PointerCoords[] aCoords = new MotionEvent.PointerCoords[aY.length];
		for (int i = 0; i < aY.length; i++)
		{
			aProperties[i] = new MotionEvent.PointerProperties();
			// Pointer ids equal the pointer indexes, as the index bits that pinch shifts into its
			// actions expect.
			aProperties[i].id = i;
			aCoords[i] = new MotionEvent.PointerCoords();
			aCoords[i].x = x;
			aCoords[i].y = aY[i];
		}
		long lNow = SystemClock.uptimeMillis();
		// There are no buttons or meta state, the precision is 1 on both axes, and the device,
		// edge flags, source and flags are all 0.
		MotionEvent event = MotionEvent.obtain(lNow, lNow, iAction, aY.length, aProperties, aCoords, 0, 0, 1, 1, 0, 0, 0, 0);
		// Dispatching through the activity lets the window's normal routing choose which view
		// handles the touch.
		m_activity.dispatchTouchEvent(event);
		event.recycle();
	}
}
