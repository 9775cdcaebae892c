/*
 * End-to-end dictation through MainActivity, driven by results delivered to the recognizer shadow.
 * Each test checks what was said both in the on-screen boxes and in the voicetext rows, which
 * rows() reads in orderdate order. Settings are changed with Database.DB.setPreference; where the
 * activity reads a setting on resume, the change is followed by a pause and resume. The last two
 * tests call DictionaryHelper and LanguageFilter directly, without the activity.
 */
package com.galmetia.dejavoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;

public class DictationTest extends AppTestCase
{
	@Test
	public void finalResultsBecomeNumberedStoredBoxesAndListeningRestarts()
	{
		MainActivity activity = startMain();
		Intent listening = listening();
		say("hello world");
		// A new intent object after a result shows that listening restarted rather than stopped.
		// The assignment inside the assertion keeps that intent for the next comparison.
		assertNotSame(listening, listening = listening());
		// An unmatched utterance has to restart listening too, or the app would fall silent after
		// it.
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		idle();
		assertNotSame(listening, listening());
		// Nine more results make ten boxes, which is enough to make the scroll view scroll.
		for (int i = 0; i < 9; i++)
			say("is it raining?");
		assertEquals(List.of("1 Hello world.", "2 Is it raining?"), shownBoxes(activity).subList(0, 2));
		assertEquals("10 Is it raining?", shownBoxes(activity).get(9));
		// The row format is subjectid, folderid, then text; both ids are 1 here.
		assertEquals("1 1 Hello world.", rows().get(0));
		assertEquals(10, rows().size());
		ViewGroup scroll = activity.findViewById(R.id.scrollViewDisplay);
		ViewGroup display = activity.findViewById(R.id.linearLayoutDisplay);
		assertTrue(scroll.getScrollY() > 0);
		// The newest box's bottom edge lines up with the visible bottom, so the view scrolled just
		// far enough to show it.
		assertEquals(display.getChildAt(9).getBottom(), scroll.getScrollY() + scroll.getHeight());
	}

	@Test
	public void partialResultsShowInProgressUntilFinal()
	{
		MainActivity activity = startMain();
		sayPartial("hello wor");
		TextView partial = (TextView) ((ViewGroup) activity.findViewById(R.id.linearLayoutInProgressSpeech)).getChildAt(0);
		// Partial text is capitalized and given a period, just as a final result is.
		assertEquals("Hello wor.", partial.getText().toString());
		assertEquals(activity.getColor(R.color.partialtext_text), partial.getCurrentTextColor());
		say("hello world");
		assertEquals(activity.getString(R.string.speak_now), partial.getText().toString());
		assertEquals(activity.getColor(R.color.partialtext_speaknow), partial.getCurrentTextColor());
		assertEquals(List.of("1 Hello world."), shownBoxes(activity));
	}

	@Test
	public void alternatesAreRequestedAndEachBecomesABox()
	{
		MainActivity activity = startMain();
		Database.DB.setPreference("settingResponseCount", 3);
		// The response count is read on resume, so this cycle makes the next listen ask for three
		// results.
		m_cController.pause().resume();
		idle();
		assertEquals(3, listening().getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
		say("red car", "read car", "red card");
		assertEquals(List.of("1 Red car.", "2 Read car.", "3 Red card."), shownBoxes(activity));
		assertEquals(3, rows().size());
	}

	@Test
	public void laterStartShowsSameBoxesFromDatabase()
	{
		startMain();
		say("first one");
		say("second one");
		// Database.DB is not reset here, so the second start rebuilds its boxes from the rows
		// already stored.
		m_cController.pause().stop().destroy();
		assertEquals(List.of("1 First one.", "2 Second one."), shownBoxes(startMain()));
	}

	@Test
	public void correctionsDictionaryAndFilterApplyToDictation()
	{
		MainActivity activity = startMain();
		// The edit screen runs while main is paused, as on a phone. Pausing the edit screen stores
		// the entry, and main's resume picks it up.
		m_cController.pause();
		ActivityController<DictionaryEditActivity> edit = Robolectric.buildActivity(DictionaryEditActivity.class).setup();
		((EditText) edit.get().findViewById(R.id.textViewSourceText)).setText("new york");
		((EditText) edit.get().findViewById(R.id.textViewNewText)).setText("NYC");
		edit.pause();
		m_cController.resume();
		idle();
		say("I live in new york");
		assertEquals("Replaced new york with NYC", ((TextView) activity.findViewById(R.id.textViewStatus)).getText().toString());
		say("Smith with no h");
		// The spoken correction and the language filter both act on dictation, as the expected
		// boxes show.
		say("damn it");
		assertEquals(List.of("1 I live in NYC.", "2 Smit.", "3 %@#& it."), shownBoxes(activity));
		// The stored row holds the filtered text, not what was said.
		assertEquals("1 1 %@#& it.", rows().get(2));
	}

	@Test
	public void dictationIntoSelectedBoxReplacesOrInsertsBeforeWord()
	{
		MainActivity activity = startMain();
		say("call bob now");
		VoiceTextView box = (VoiceTextView) ((ViewGroup) activity.findViewById(R.id.linearLayoutDisplay)).getChildAt(0);
		box.performClick();
		// Two clicks are needed before the box has a word editor for tapWord to touch.
		box.performClick();
		idle();
		tapWord(box, "bob");
		// After one tap on a word, the next result replaces that word.
		say("alice");
		assertEquals(List.of("1 Call alice now."), shownBoxes(activity));
		tapWord(box, "now.");
		// Tapping the same word twice makes the next result go in before it instead of replacing
		// it.
		tapWord(box, "now.");
		say("tell");
		assertEquals(List.of("1 Call alice tell now."), shownBoxes(activity));
		assertEquals(List.of("1 1 Call alice tell now."), rows());
		// Clicking the display outside any box ends the edit, so the next result becomes a new box
		// 2.
		activity.findViewById(R.id.linearLayoutDisplay).performClick();
		say("next");
		assertEquals(List.of("1 Call alice tell now.", "2 Next."), shownBoxes(activity));
	}

	@Test
	public void newlineSettingSeparatesJoinedSentences()
	{
		MainActivity activity = startMain();
		Database.DB.setPreference("addNewlineAfterSentence", 1);
		say("first");
		say("second");
		// The combine command merges boxes 1 and 2; with the setting on, the two sentences are
		// joined by a newline.
		say("combine 1 with 2");
		assertEquals(List.of("1 First.\nSecond."), shownBoxes(activity));
		assertEquals(List.of("1 1 First.\nSecond."), rows());
	}

	@Test
	public void answerToPromptLeavesBoxNumbersInStep()
	{
		MainActivity activity = startMain();
		say("one");
		// The confirmation prompt and the "no" that answers it create no boxes, so "two" still
		// becomes box 2.
		say("delete all");
		say("no");
		say("two");
		assertEquals(List.of("1 One.", "2 Two."), shownBoxes(activity));
	}

	@Test
	public void dictionaryLoadsItsScopesAndPrefersLongestPhrase()
	{
		startMain();
		addDictionary("alpha", "A", Database.VoiceDictionary.SCOPE_SUBJECT, ";1;", ";12;");
		addDictionary("beta", "B", Database.VoiceDictionary.SCOPE_FOLDER, ";1;", null);
		addDictionary("gamma", "G", Database.VoiceDictionary.SCOPE_SUBJECT, null, ";2;");
		addDictionary("new", "novel", Database.VoiceDictionary.SCOPE_ALWAYS, null, null);
		addDictionary("new york", "NYC", Database.VoiceDictionary.SCOPE_ALWAYS, null, null);
		DictionaryHelper dictionary = new DictionaryHelper();
		// Folder 1 and subject 2 are loaded. Alpha's list ";12;" does not hold the whole id 2, so
		// alpha is left alone; beta's folder and gamma's subject apply. "new york" wins over the
		// shorter "new", while in "new yorker" only "new" matches.
		dictionary.loadDictionary(1, 2);
		assertEquals("alpha B G: NYC, novel yorker.", dictionary.applyDictionary("alpha beta gamma: new york, new yorker."));
	}

	@Test
	public void languageFilterMasksWholeListedWordsOnly()
	{
		LanguageFilter filter = new LanguageFilter(RuntimeEnvironment.getApplication());
		// Matching ignores case and only replaces whole words: "damnation" is kept, while a listed
		// word inside parentheses is still masked.
		assertEquals("Oh @#&*, damnation (@#&*!)", filter.filter("Oh DAMN, damnation (crap!)"));
	}

	private static Intent listening()
	{
		// The intent the latest recognizer was last started with.
		return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
	}

	/** Each box as "number text", top to bottom. */

	/** Each voicetext row as "subjectid folderid text", in orderdate order. */
	private static List<String> rows()
	{
		List<String> list = new ArrayList<>();
		// Ordered by orderdate alone, so rows that share an orderdate come back in whatever order
		// the database gives.
		Cursor cursor = Database.DB.getVoiceTexts(null, null, "orderdate");
		while (cursor.moveToNext())
			list.add(cursor.getLong(1) + " " + cursor.getLong(2) + " " + cursor.getString(3));
		cursor.close();
		return list;
	}

	private static void tapWord(VoiceTextView box, String sWord)
	{
		VoiceTextEditView edit = box.getVoiceTextEditView();
		for (int i = 0; i < edit.getChildCount(); i++)
		{
			ViewGroup line = (ViewGroup) edit.getChildAt(i);
			for (int j = 0; j < line.getChildCount(); j++)
			{
				TextView word = (TextView) line.getChildAt(j);
				if (word.getText().toString().equals(sWord))
				{
					// Word views sit inside line groups, so a word's centre in editor coordinates
					// is the line's offset plus the word's midpoint within the line. With the line
					// at left 0, top 40 and the word spanning left 10 to 50, top 0 to 20, the tap
					// lands at x 30, y 50.
					float x = line.getLeft() + (word.getLeft() + word.getRight()) / 2f;
					float y = line.getTop() + (word.getTop() + word.getBottom()) / 2f;
					long lNow = SystemClock.uptimeMillis();
					// A down and an up at the same point and time make one tap; idle then runs any
					// click handling the editor posted.
					edit.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_DOWN, x, y, 0));
					edit.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_UP, x, y, 0));
					idle();
					return;
				}
			}
		}
		// Reached only when no word view has exactly this text, trailing punctuation included, as
		// in "now.".
		throw new AssertionError("no word " + sWord);
	}
}
