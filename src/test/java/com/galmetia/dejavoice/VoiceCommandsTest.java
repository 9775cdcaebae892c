/*
 * Each test opens the main activity through dictate, speaks phrases with the inherited say helper,
 * and checks each command's effect. The check covers both the numbered boxes shown and the rows
 * stored, through assertBoxes. Side effects are read from toasts, the status line, the title-bar
 * icons and the database preferences. m_cActivity is set by dictate and read by every helper.
 */
package com.galmetia.dejavoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** The spoken commands of the main screen, said after dictating boxes. */
public class VoiceCommandsTest extends AppTestCase
{
	private MainActivity m_cActivity;

	@Test
	public void replaceChangesLastBoxesOrSelectedBox()
	{
		dictate("red cat", "red hen");
		say("replace red with blue");
		// With no box selected, replace changes every dictated box that holds the word. After
		// "select 1", it changes only that box. The replacement keeps its lowercase start.
		assertBoxes("blue cat.", "blue hen.");
		assertEquals("Replaced 2 times: red with blue", ShadowToast.getTextOfLatestToast());
		say("select 1");
		say("replace blue with green");
		assertBoxes("green cat.", "blue hen.");
		assertEquals("Replaced 1 times: blue with green", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void selectAndEditPickBoxByNumber()
	{
		dictate("cat", "hen", "owl");
		say("select 2");
		assertTrue(box(1).isSelected());
		assertStatusShows("SELECT 2");
		say("edit 3");
		assertFalse(box(1).isSelected());
		assertTrue(box(2).isSelected() && box(2).isInEditMode());
		assertStatusShows("EDIT 3");
		// A command word said without its number is a command that changes nothing.
		say("edit");
		say("combine 1 through");
		assertTrue(box(2).isSelected() && box(2).isInEditMode());
		assertBoxes("Cat.", "Hen.", "Owl.");
	}

	@Test
	public void deleteListRangeAndAllAfterYesOrNo()
	{
		dictate("cat", "hen", "owl", "pig", "yak", "elk");
		// The range 2 through 4 overlaps the extra 3, yet each box goes only once, leaving Cat,
		// Yak and Elk. In the next command, numbers refer to the current list.
		say("delete 2 through 4 and 3");
		assertBoxes("Cat.", "Yak.", "Elk.");
		say("delete 1 and 3");
		assertBoxes("Yak.");
		// "delete all" asks first: a spoken "no" or the negative button keeps the box, and a
		// spoken "yes" or the positive button clears everything.
		say("delete all");
		say("no");
		assertBoxes("Yak.");
		say("delete all");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertBoxes("Yak.");
		say("delete all");
		assertEquals("Delete all entries of this subject?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		say("yes");
		assertBoxes();
		say("ant");
		say("delete all");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertBoxes();
	}

	@Test
	public void mergeAndCombineJoinBoxes()
	{
		dictate("cat", "hen", "owl", "pig", "yak", "elk");
		say("select 2");
		// Merge up joins the selected second box onto the first. Merge down then pulls the box
		// below into that merged box.
		say("merge up");
		assertBoxes("Cat. Hen.", "Owl.", "Pig.", "Yak.", "Elk.");
		say("merge down");
		assertBoxes("Cat. Hen. Owl.", "Pig.", "Yak.", "Elk.");
		// "combine 2 4" appends box 4 to box 2 and removes it; "combine 2 through 3" joins the
		// whole range into box 2.
		say("combine 2 4");
		assertBoxes("Cat. Hen. Owl.", "Pig. Elk.", "Yak.");
		say("combine 2 through 3");
		assertBoxes("Cat. Hen. Owl.", "Pig. Elk. Yak.");
	}

	@Test
	public void splitMakesOneBoxPerSentence()
	{
		dictate("cat", "one hen. two owls? a pig");
		// Each sentence keeps its own ending and case; only the last, which has no mark, gets a
		// period.
		say("split 2");
		assertBoxes("Cat.", "One hen.", "two owls?", "a pig.");
	}

	@Test
	public void moveBeforeAndAfterPlaceBoxBesideTarget()
	{
		dictate("ant", "bee", "cat", "dog");
		// Numbers refer to the order before each move: "move 1 after 3" puts Ant behind Cat,
		// giving Bee, Cat, Ant, Dog.
		say("move 1 after 3");
		assertBoxes("Bee.", "Cat.", "Ant.", "Dog.");
		say("move 1 before 4");
		assertBoxes("Cat.", "Ant.", "Bee.", "Dog.");
		say("move 4 after 1");
		assertBoxes("Cat.", "Dog.", "Ant.", "Bee.");
		say("move 3 before 1");
		assertBoxes("Ant.", "Cat.", "Dog.", "Bee.");
	}

	@Test
	public void undoRevertsLastChanges()
	{
		dictate("cat", "hen", "owl");
		say("replace cat with dog");
		say("delete 2");
		assertBoxes("dog.", "Owl.");
		// One undo brings back Hen. "undo 2" then reverts both the replace and the dictation of
		// "owl", so dictating a box counts as a change.
		say("undo");
		assertBoxes("dog.", "Hen.", "Owl.");
		say("undo 2");
		assertBoxes("Cat.", "Hen.");
	}

	@Test
	public void pauseDropsDictationButRunsCommands()
	{
		dictate("cat", "hen");
		say("pause");
		// icon() marks the recognizer ready before reading the drawable, so the icon reflects the
		// paused state.
		assertEquals(R.drawable.title_voice_off_light, icon(m_cActivity.m_cTitleBarStatus));
		// While paused, "owl" is dropped, but "delete 1" still runs.
		say("owl");
		say("delete 1");
		assertBoxes("Hen.");
		say("resume");
		assertEquals(R.drawable.title_voice_listening_light, icon(m_cActivity.m_cTitleBarStatus));
		say("pig");
		assertBoxes("Hen.", "Pig.");
	}

	@Test
	public void confirmationAndCorrectionSwitches()
	{
		dictate("meet john at noon");
		say("confirmation on");
		// The switch is stored as 1 or 0 under readbackMode, and the title-bar speech icon follows
		// it.
		assertEquals(1, Database.DB.getPreferenceLong("readbackMode"));
		assertEquals("Spoken confirmation is on", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.title_texttovoice_on_light, icon(m_cActivity.m_cTitleBarTTS));
		say("confirmation off");
		assertEquals(0, Database.DB.getPreferenceLong("readbackMode"));
		assertEquals(R.drawable.title_texttovoice_off_light, icon(m_cActivity.m_cTitleBarTTS));
		say("single word correction off");
		assertEquals(0, Database.DB.getPreferenceLong("singleWordCorrection"));
		assertFalse(m_cActivity.m_bSingleWordCorrection);
		assertStatusShows("SINGLE WORD CORRECTION OFF");

		// With multi-word correction on and box 1 selected, "john smith at" matches the box's
		// "john ... at" and splices "smith" in between.
		say("correct on");
		assertEquals(1, Database.DB.getPreferenceLong("multiWordCorrection"));
		say("select 1");
		say("john smith at");
		assertBoxes("Meet john smith at noon.");
		say("correct off");
		assertEquals(0, Database.DB.getPreferenceLong("multiWordCorrection"));
		assertFalse(m_cActivity.m_bMultiWordCorrection);
	}

	@Test
	public void correctSplicesWordsIntoLastBoxes()
	{
		dictate("meet john at noon", "call mary at home");
		// Words matching "john ... at" in the first box are replaced even though the second box
		// was dictated last; "change" does the same for "mary ... at".
		say("correct john doe at");
		assertBoxes("Meet john doe at noon.", "Call mary at home.");
		assertStatusShows("CORRECT john doe at");
		say("change mary jane at");
		assertBoxes("Meet john doe at noon.", "Call mary jane at home.");
	}

	@Test
	public void sendReadAndExit()
	{
		dictate("cat", "hen");
		say("send to email");
		Intent intent = nextStarted(m_cActivity);
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		// The (?s) flag lets "." cross line breaks, so both texts may sit on separate lines in any
		// surrounding text.
		assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT).matches("(?s).*Cat\\..*Hen\\..*"));
		say("send to sms");
		intent = nextStarted(m_cActivity);
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		assertTrue(intent.getStringExtra("sms_body").matches("(?s).*Cat\\..*Hen\\..*"));
		ClipboardManager clipboard = (ClipboardManager) m_cActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		say("send to clipboard");
		assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().matches("(?s).*Cat\\..*Hen\\..*"));

		clipboard.setPrimaryClip(ClipData.newPlainText("x", "Read me"));
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The engine reports ready, so later speech is recorded by the engine used for "read
		// clipboard".
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		say("read clipboard");
		assertEquals("Read me", shadowOf(tts).getLastSpokenText());
		say("exit");
		assertTrue(m_cActivity.isFinishing());
	}

	private void dictate(String... arrayTexts)
	{
		m_cActivity = startMain();
		for (String sText : arrayTexts)
			say(sText);
	}

	private VoiceTextView box(int iIndex)
	{
		return (VoiceTextView) ((LinearLayout) m_cActivity.findViewById(R.id.linearLayoutDisplay)).getChildAt(iIndex);
	}

	/** The status line shows each message for a second: waits until this one is shown. */
	private void assertStatusShows(String sText)
	{
		TextView view = m_cActivity.findViewById(R.id.textViewStatus);
		// Up to six one-second steps are allowed before the final assertion reports the mismatch.
		for (int i = 0; i < 6 && !sText.equals(view.getText().toString()); i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(sText, view.getText().toString());
	}

	/** The title bar icon shown once the restarted recognizer is ready for speech. */
	private static int icon(BaseActivity.TitleBarOption option)
	{
		// Marks the latest recognizer as ready for speech, so the title bar switches to its
		// ready-state icon.
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnReadyForSpeech(new Bundle());
		idle();
		return shadowOf(((ImageView) option.TitleBarView).getDrawable()).getCreatedFromResId();
	}

	/** The boxes shown, numbered from 1, and the rows stored, in order, hold exactly these texts. */
	private void assertBoxes(String... arrayTexts)
	{
		List<String> listExpected = new ArrayList<>();
		for (int i = 0; i < arrayTexts.length; i++)
			listExpected.add((i + 1) + " " + arrayTexts[i]);
		assertEquals(listExpected, shownBoxes(m_cActivity));
		assertEquals(List.of(arrayTexts), storedTexts());
	}
}
