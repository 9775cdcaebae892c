/*
 * Checks that SettingsActivity stores every edited setting and that the main screen applies the
 * settings when it resumes, all under Robolectric. Each test opens settings through openSettings
 * and closes it through leave, and the two calls must stay paired. openSettings lets MainActivity
 * start the intent, then pauses and stops the main controller m_cController. leave clicks the save
 * icon, then restarts and resumes that controller. changeAll types fixed timeouts and clicks each
 * checkbox once, so every box ends opposite to how it started. Results are read straight from
 * Database.DB preferences and from the main screen's views.
 */
package com.galmetia.dejavoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

public class SettingsTest extends AppTestCase
{
	/**
	 * Same order as the flags at indexes 4 to 10 of names and values in the first test, which
	 * reads values[4 + i] for CHECKBOXES[i]; reordering one list without the other breaks that
	 * pairing.
	 */
	private static final int[] CHECKBOXES = {R.id.checkBoxLanguageFilter, R.id.checkBoxReadbackMode,
		R.id.checkBoxShowSubjectFolder, R.id.checkBoxShowPlayListeningTone, R.id.checkBoxAddNewlineAfterSentence,
		R.id.checkBoxSingleWordCorrection, R.id.checkBoxMultiWordCorrection};

	@Test
	public void changesAreStoredBySaveIconAndByBack()
	{
		ActivityController<SettingsActivity> c = openSettings(startMain());
		changeAll(c.get(), "600");
		leave(c);
		String[] names = {"settingTimeoutMinimum", "settingTimeoutPossibleSilence", "settingTimeoutSilence",
			"settingResponseCount", "settingLanguageFilter", "readbackMode", "showSubjectFolder", "listeningTone",
			"addNewlineAfterSentence", "singleWordCorrection", "multiWordCorrection", "settingKeepActive", "fontSize"};
		// Index-matched to names: 600 is the possible-silence text passed to changeAll,
		// keep-active spinner position 3 is stored as 10 * 60 * 1000 = 600000 ms and font-size
		// position 4 as 40, and the 0/1 entries are the checkbox states after one click each.
		long[] values = {500, 600, 700, 3, 0, 1, 0, 1, 1, 0, 1, 10 * 60 * 1000, 40};
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], values[i], Database.DB.getPreferenceLong(names[i]));

		// Reopening must show the stored values again, including the spinner positions 3 and 4
		// chosen by changeAll.
		c = openSettings(m_cController.get());
		SettingsActivity settings = c.get();
		assertEquals("600", ((EditText) settings.findViewById(R.id.editTextTimeoutPossibleSilence)).getText().toString());
		for (int i = 0; i < CHECKBOXES.length; i++)
			assertEquals(values[4 + i] == 1, ((CheckBox) settings.findViewById(CHECKBOXES[i])).isChecked());
		assertEquals(3, ((Spinner) settings.findViewById(R.id.spinnerKeepActive)).getSelectedItemPosition());
		assertEquals(4, ((Spinner) settings.findViewById(R.id.spinnerFontSize)).getSelectedItemPosition());
		// Only back is used this time, and the minimum timeout gets a number too large for a long;
		// the asserts below expect the response count stored as 2 and that timeout as 0.
		type(settings, R.id.editTextResponseCount, "2");
		type(settings, R.id.editTextTimeoutMinimum, "99999999999999999999");
		settings.onBackPressed();
		assertTrue(settings.isFinishing());
		// Back finished the activity itself, so it is torn down here without leave, and main is
		// not resumed because the test ends.
		c.pause().stop().destroy();
		assertEquals(2, Database.DB.getPreferenceLong("settingResponseCount"));
		assertEquals(0, Database.DB.getPreferenceLong("settingTimeoutMinimum"));
	}

	@Test
	public void changesTakeEffectWhenMainScreenResumes()
	{
		MainActivity main = startMain();
		// With the starting settings the music stream is muted; after changeAll the resumed main
		// screen must have it unmuted.
		assertTrue(main.getSystemService(AudioManager.class).isStreamMute(AudioManager.STREAM_MUSIC));
		ActivityController<SettingsActivity> c = openSettings(main);
		// An empty possible-silence field: the recognizer intent must then carry no
		// possibly-complete-silence extra at all, while the other two timeouts are still set.
		changeAll(c.get(), "");
		leave(c);

		// Resuming main built a new recognizer request, so its last intent holds the new timeouts
		// of 500 and 700 ms and 3 results.
		Intent intent = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
		assertEquals(500, intent.getLongExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 0));
		assertFalse(intent.hasExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS));
		assertEquals(700, intent.getLongExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 0));
		assertEquals(3, intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
		assertEquals(View.GONE, main.findViewById(R.id.linearLayoutSubjectAndFolder).getVisibility());
		assertFalse(main.getSystemService(AudioManager.class).isStreamMute(AudioManager.STREAM_MUSIC));
		// A non-zero keep-active time means a wake lock is held after resume.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(main.m_bSpeechConfirmation && main.m_bMultiWordCorrection && !main.m_bSingleWordCorrection);

		// With the language filter now off (0) the phrase is kept as said and capitalised, and one
		// spoken phrase must play exactly one tone.
		say("damn it");
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
		say("two");
		TextView box = boxText(main, 0);
		assertTrue(box.getText().toString().startsWith("Damn it"));
		// Font-size position 4 gives 40 as the box text size; 0.1 is the float tolerance.
		assertEquals(40f, box.getTextSize(), 0.1f);
		// Merging boxes 1 and 2 yields one box whose sentences each end with a full stop and are
		// separated by a newline, the add-newline setting being on.
		say("combine 1 2");
		assertEquals("Damn it.\nTwo.", boxText(main, 0).getText().toString());
	}

	@Test
	public void clearDatabaseAsksAndDeletesTextsOnYes()
	{
		MainActivity main = startMain();
		say("hello there");
		ActivityController<SettingsActivity> c = openSettings(main);
		c.get().findViewById(R.id.buttonClearDatabase).performClick();
		// No keeps the single text said before; idle runs what the click posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(1, Database.DB.getRecordCount("voicetext"));

		c.get().findViewById(R.id.buttonClearDatabase).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Yes shows a second dialog saying the database was cleared; texts are gone, but one
		// subject and one folder remain, and main shows no boxes after resuming.
		assertEquals(main.getString(R.string.database_cleared), shadowOf(dialog).getMessage().toString());
		assertEquals(0, Database.DB.getRecordCount("voicetext"));
		assertEquals(1, Database.DB.getRecordCount("voicesubject"));
		assertEquals(1, Database.DB.getRecordCount("voicefolder"));
		leave(c);
		assertEquals(0, ((LinearLayout) main.findViewById(R.id.linearLayoutDisplay)).getChildCount());
	}

	@Test
	public void loggingWritesLogForADayAndUncheckingClearsIt() throws Exception
	{
		// Clears Log's static file name before the test so no earlier value is reused.
		ReflectionHelpers.setStaticField(Log.class, "m_sFileName", null);
		ActivityController<SettingsActivity> c = openSettings(startMain());
		c.get().findViewById(R.id.checkBoxLogging).performClick();
		// Taken after the click but before leave stores the timeout, so the stored value must be
		// at least lNow + LOGGING_DURATION; the 60000 ms upper margin allows for time spent in
		// between.
		long lNow = System.currentTimeMillis();
		leave(c);
		long lTimeout = Database.DB.getPreferenceLong("loggingTimeout");
		assertTrue(lTimeout >= lNow + SettingsActivity.LOGGING_DURATION && lTimeout < lNow + SettingsActivity.LOGGING_DURATION + 60000);
		Path log = Paths.get(App.getStorageFileLog());
		// After main resumed, the log file holds its startKeepActive() entry.
		assertTrue(new String(Files.readAllBytes(log)).contains("startKeepActive()"));
		// Leaving settings again without touching the box must not push the timeout further out.
		leave(openSettings(m_cController.get()));
		assertEquals(lTimeout, Database.DB.getPreferenceLong("loggingTimeout"));

		c = openSettings(m_cController.get());
		c.get().findViewById(R.id.checkBoxLogging).performClick();
		leave(c);
		// Unchecking turns logging off, zeroes the timeout and leaves no log holding the earlier
		// entry.
		assertFalse(Log.isLoggingEnabled());
		assertEquals(0, Database.DB.getPreferenceLong("loggingTimeout"));
		assertFalse(Files.exists(log) && new String(Files.readAllBytes(log)).contains("startKeepActive()"));

		// a day later the app starts again with logging checked
		c = openSettings(m_cController.get());
		c.get().findViewById(R.id.checkBoxLogging).performClick();
		leave(c);
		assertTrue(Log.isLoggingEnabled());
		// Moving the timeout 1 ms into the past and then starting main afresh must switch logging
		// off and zero the timeout.
		Database.DB.setPreference("loggingTimeout", System.currentTimeMillis() - 1);
		m_cController.pause().stop().destroy();
		startMain();
		assertFalse(Log.isLoggingEnabled());
		assertEquals(0, Database.DB.getPreferenceLong("loggingTimeout"));
	}

	/** As the More list's Settings entry does: the main screen pauses and SettingsActivity starts. */
	private ActivityController<SettingsActivity> openSettings(MainActivity main)
	{
		// onSettings starts SettingsActivity and nextStarted takes that intent; main is paused and
		// stopped before settings is built, as when one activity covers another.
		main.onSettings();
		Intent intent = nextStarted(main);
		m_cController.pause().stop();
		ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
		idle();
		return c;
	}

	/** Leaves the settings by the save icon; the main screen comes back. */
	private void leave(ActivityController<SettingsActivity> c)
	{
		((LinearLayout) c.get().findViewById(R.id.linearLayoutExtraTitleBarOptions)).getChildAt(0).performClick();
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		// Undoes the pause and stop done in openSettings, so main's resume code reads the stored
		// settings again.
		m_cController.restart().resume();
		idle();
	}

	private static void type(SettingsActivity settings, int iID, String sText)
	{
		((EditText) settings.findViewById(iID)).setText(sText);
	}

	/** Changes every setting from its default through the views. */
	private static void changeAll(SettingsActivity settings, String sPossibleSilence)
	{
		// The fixed values 500, 700 and 3 are what the first two tests expect; each checkbox is
		// clicked once, and the spinners are set to positions 3 and 4.
		type(settings, R.id.editTextTimeoutMinimum, "500");
		type(settings, R.id.editTextTimeoutPossibleSilence, sPossibleSilence);
		type(settings, R.id.editTextTimeoutSilence, "700");
		type(settings, R.id.editTextResponseCount, "3");
		for (int iID : CHECKBOXES)
			settings.findViewById(iID).performClick();
		((Spinner) settings.findViewById(R.id.spinnerKeepActive)).setSelection(3);
		((Spinner) settings.findViewById(R.id.spinnerFontSize)).setSelection(4);
	}

	private static TextView boxText(MainActivity main, int iBox)
	{
		// A box is a child of linearLayoutDisplay, and its text is the first child of its
		// linearLayoutTextView.
		View box = ((LinearLayout) main.findViewById(R.id.linearLayoutDisplay)).getChildAt(iBox);
		return (TextView) ((LinearLayout) box.findViewById(R.id.linearLayoutTextView)).getChildAt(0);
	}
}
