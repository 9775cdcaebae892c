/*
 * Exercises the main screen's title-bar icons, its More list and the dialog for text shared from
 * another app. Robolectric shadows report speech-recognizer events, spoken text and started
 * activities. Helpers find title-bar icons by their index in linearLayoutExtraTitleBarOptions and
 * read box texts from linearLayoutDisplay. pick runs SubjectListActivity with the intent main
 * started, taps a named subject and presses OK. Whenever main starts another activity, the test
 * pauses the main controller while that activity runs and resumes it afterwards, so main's resume
 * code picks up the change.
 */
package com.galmetia.dejavoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

public class TitleBarTest extends AppTestCase
{
	@Test
	public void listeningIconTurnsListeningOffAndOnAndFollowsVoiceStatus()
	{
		MainActivity a = startMain();
		SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		// Icon 0 shows connecting until the recognizer reports ready, then listening; the spoken
		// pause and resume commands switch it to off and back to connecting.
		assertEquals(R.drawable.title_voice_connecting, iconRes(a, 0));
		shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
		assertEquals(R.drawable.title_voice_listening_light, iconRes(a, 0));
		say("pause");
		assertEquals(R.drawable.title_voice_off_light, iconRes(a, 0));
		say("resume");
		assertEquals(R.drawable.title_voice_connecting, iconRes(a, 0));

		// Clicking icon 0 destroys the recognizer, shows the off status and stores
		// listeningEnabled as 0.
		icon(a, 0).performClick();
		idle();
		assertTrue(shadowOf(recognizer).isDestroyed());
		assertEquals(R.drawable.title_voice_off_light, iconRes(a, 0));
		assertEquals("Voice listening is off", text(a, R.id.textViewStatus));
		assertEquals(0, Database.DB.getPreferenceLong("listeningEnabled"));

		// Clicking again creates a new recognizer rather than reusing the destroyed one, and
		// stores 1.
		icon(a, 0).performClick();
		idle();
		assertFalse(recognizer == ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		assertEquals(R.drawable.title_voice_connecting, iconRes(a, 0));
		assertEquals(1, Database.DB.getPreferenceLong("listeningEnabled"));
	}

	@Test
	public void readbackIconTogglesReadbackAndReadsSelectedOrLastBox()
	{
		MainActivity a = startMain();
		say("first box");
		say("second box");
		// The engine reports ready (Robolectric's stand-in leaves that to the test).
		shadowOf(a.m_cTextToSpeech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// Turning readback on with no box selected speaks the last box.
		icon(a, 2).performClick();
		assertEquals(1, Database.DB.getPreferenceLong("readbackMode"));
		assertEquals(R.drawable.title_texttovoice_on_light, iconRes(a, 2));
		assertEquals(boxText(a, 1), shadowOf(a.m_cTextToSpeech).getLastSpokenText());

		icon(a, 2).performClick();
		assertEquals(0, Database.DB.getPreferenceLong("readbackMode"));
		assertEquals(R.drawable.title_texttovoice_off_light, iconRes(a, 2));
		// With readback off, selecting box 0 and turning it on again speaks that box instead.
		String sFirst = boxText(a, 0);
		box(a, 0).performClick();
		icon(a, 2).performClick();
		assertEquals(sFirst, shadowOf(a.m_cTextToSpeech).getLastSpokenText());
	}

	@Test
	public void foldersIconAndNamesOpenSubjectListWherePickedSubjectIsShown() throws Exception
	{
		MainActivity a = startMain();
		a.findViewById(R.id.relativeLayoutFolder).performClick();
		assertEquals(SubjectListActivity.class.getName(), nextStarted(a).getComponent().getClassName());
		a.findViewById(R.id.relativeLayoutSubject).performClick();
		assertEquals(SubjectListActivity.class.getName(), nextStarted(a).getComponent().getClassName());
		// Trip is added straight to the database in the current folder, so only picking it through
		// the list brings it onto the screen.
		addSubject(a, "Trip", "Pack the bags");
		icon(a, 3).performClick();
		// Main is paused while the list runs and resumed afterwards, when it shows Trip's folder,
		// name and single box.
		m_cController.pause();
		assertTrue(pick(nextStarted(a), "Trip").isFinishing());
		m_cController.resume();
		idle();
		assertEquals("Trip", text(a, R.id.textViewSubject));
		assertEquals("Default folder", text(a, R.id.textViewFolder));
		assertEquals(1, boxes(a).getChildCount());
		assertEquals("Pack the bags", boxText(a, 0));
	}

	@Test
	public void moreListUndoDictionaryShareAndSettings()
	{
		MainActivity a = startMain();
		say("first box");
		say("second box");
		say("third box");
		// More positions used here: 0 undoes the last box, 1 opens the dictionary list, 2 shares
		// the remaining boxes under a folder and subject header, 3 status, 4 help and 5 settings.
		more(a, 0);
		assertEquals(2, boxes(a).getChildCount());
		more(a, 1);
		assertEquals(DictionaryListActivity.class.getName(), nextStarted(a).getComponent().getClassName());
		more(a, 2);
		assertEquals("Folder: Default folder\nSubject: New subject\n\n" + boxText(a, 0) + "\n\n" + boxText(a, 1), sharedText(a));

		more(a, 5);
		Intent intent = nextStarted(a);
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		m_cController.pause();
		// Settings is only paused, not finished, and that is enough for the resumed main screen to
		// hide the subject and folder row.
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
		settings.get().findViewById(R.id.checkBoxShowSubjectFolder).performClick();
		settings.pause();
		m_cController.resume();
		assertEquals(View.GONE, a.findViewById(R.id.linearLayoutSubjectAndFolder).getVisibility());
	}

	@Test
	public void moreListStatusAndHelpDialogs() throws Exception
	{
		MainActivity a = startMain();
		more(a, 3);
		String sStatus = message(ShadowAlertDialog.getLatestAlertDialog());
		// The status dialog starts with the voice state, followed by a Bluetooth line.
		assertTrue(sStatus, sStatus.startsWith("Voice: Voice listening is starting\nBluetooth: "));

		more(a, 4);
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		String sHelp = message(help);
		// Every command_subject_ string must appear quoted, followed on the next line by the
		// command_description_ string with the same suffix; both are looked up by reflection on
		// R.string.
		for (Field field : R.string.class.getFields())
			if (field.getName().startsWith("command_subject_"))
				assertTrue(field.getName(), sHelp.contains("\"" + a.getString(field.getInt(null)) + "\"\n"
						+ a.getString(R.string.class.getField(field.getName().replace("subject", "description")).getInt(null))));
		// The help dialog's neutral button opens the help page with ACTION_VIEW.
		help.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		Intent intent = nextStarted(a);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.notesvendor.example/help", intent.getDataString());
	}

	@Test
	public void longPressOnFolderOrSubjectSharesItsText()
	{
		MainActivity a = startMain();
		say("first box");
		addSubject(a, "Trip", "Pack the bags");
		// A long press on the folder shares every subject of the folder, each under a starred
		// header; a long press on the subject shares only that subject's boxes.
		a.findViewById(R.id.relativeLayoutFolder).performLongClick();
		assertEquals("Folder: Default folder\n\n*** Subject: New subject ***\n\n" + boxText(a, 0)
				+ "\n\n\n*** Subject: Trip ***\n\nPack the bags", sharedText(a));
		a.findViewById(R.id.relativeLayoutSubject).performLongClick();
		assertEquals("Folder:Default folder\nSubject:New subject\n\n" + boxText(a, 0), sharedText(a));
	}

	@Test
	public void textFromAnotherAppIsStoredInPickedSubject() throws Exception
	{
		MainActivity a = startMain(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "From mail"));
		long lTrip = addSubject(a, "Trip", "Pack the bags");
		// Text shared with ACTION_SEND opens a dialog that shows the text and targets the current
		// subject by default.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Button subject = (Button) dialog.findViewById(R.id.buttonSubject);
		assertEquals("New subject", subject.getText().toString());
		assertEquals("From mail", ((TextView) dialog.findViewById(R.id.textViewData)).getText().toString());

		// The folder button also starts the list in picker mode; the picker's result is passed
		// back by hand through receiveResult while main is paused.
		dialog.findViewById(R.id.buttonFolder).performClick();
		Intent intent = nextStarted(a);
		assertTrue(intent.getBooleanExtra(BaseActivity.EXTRA_PICKER_MODE, false));
		m_cController.pause();
		Activity picker = pick(intent, "Trip");
		shadowOf(a).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		m_cController.resume();
		assertEquals("Trip", subject.getText().toString());

		// OK stores the text in Trip, makes Trip current and shows the text as the second box
		// after Pack the bags, so Trip then holds two texts.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(lTrip, Database.DB.getPreferenceLong("currentSubjectID"));
		assertEquals("Trip", text(a, R.id.textViewSubject));
		assertEquals("From mail", boxText(a, 1));
		assertEquals(2, storedTexts("subjectid=?", Long.toString(lTrip)));
	}

	@Test
	public void cancelledTextFromAnotherAppOrPickerStoresNothing()
	{
		MainActivity a = startMain(new Intent(Intent.ACTION_INSERT).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "From notes"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.buttonSubject).performClick();
		// A cancelled picker with no data leaves the chosen subject unchanged.
		shadowOf(a).receiveResult(nextStarted(a), Activity.RESULT_CANCELED, null);
		assertEquals("New subject", ((Button) dialog.findViewById(R.id.buttonSubject)).getText().toString());
		// Cancel closes the dialog and stores no text at all; a null where counts every text.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(a.isDialogOpen());
		assertEquals(0, storedTexts(null));
	}

	@Test
	public void releaseNotesShowOnceWithVersionAndOpenLinks()
	{
		MainActivity a = startMain();
		// The first start shows release notes with the version heading and a link.
		Dialog notes = ShadowDialog.getLatestDialog();
		WebView web = (WebView) notes.findViewById(R.id.WebViewReleaseNotes);
		String sHtml = shadowOf(web).getLastLoadData().data, sLink = "http://www.notesvendor.example/help";
		assertTrue(sHtml.contains("<h2>DejaVoice 1.0</h2>") && sHtml.contains("<a href=\"" + sLink + "\">"));
		// The link is handled by the WebViewClient, which starts an ACTION_VIEW intent for it
		// instead of loading it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, sLink));
		Intent intent = nextStarted(a);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(sLink, intent.getDataString());
		notes.findViewById(R.id.ButtonOK).performClick();
		assertFalse(notes.isShowing());

		// A fresh start shows no new notes dialog: the latest dialog is still the old one.
		m_cController.pause().stop().destroy();
		startMain();
		assertSame(notes, ShadowDialog.getLatestDialog());
	}

	private static View icon(Activity a, int iIndex)
	{
		return ((ViewGroup) a.findViewById(R.id.linearLayoutExtraTitleBarOptions)).getChildAt(iIndex);
	}

	private static int iconRes(Activity a, int iIndex)
	{
		// Icons are compared by the resource their drawable was created from.
		return shadowOf(((ImageView) icon(a, iIndex)).getDrawable()).getCreatedFromResId();
	}

	private static String text(Activity a, int iID)
	{
		return ((TextView) a.findViewById(iID)).getText().toString();
	}

	private static ViewGroup boxes(Activity a)
	{
		return (ViewGroup) a.findViewById(R.id.linearLayoutDisplay);
	}

	private static View box(Activity a, int iIndex)
	{
		return boxes(a).getChildAt(iIndex);
	}

	private static String boxText(Activity a, int iIndex)
	{
		ViewGroup layout = (ViewGroup) box(a, iIndex).findViewById(R.id.linearLayoutTextView);
		return ((TextView) layout.getChildAt(0)).getText().toString();
	}

	private static String message(AlertDialog dialog)
	{
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** Opens the More list and clicks its item at iPosition. */
	private static void more(Activity a, int iPosition)
	{
		// The More list sits in a dialog; the row view is made by the adapter itself, and the
		// position doubles as the id.
		a.findViewById(R.id.imageButtonMore).performClick();
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ListViewOptions);
		list.performItemClick(list.getAdapter().getView(iPosition, null, list), iPosition, iPosition);
		idle();
	}

	/** The text of the chooser the activity started last. */
	private static String sharedText(Activity a)
	{
		// Checks that the share went through a chooser wrapping an ACTION_SEND, then returns the
		// shared text.
		Intent chooser = nextStarted(a);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static int storedTexts(String sWhere, String... arrayArgs)
	{
		// A null where counts all texts; the cursor is closed after counting.
		Cursor cursor = Database.DB.getVoiceTexts(sWhere, arrayArgs, null);
		int iCount = cursor.getCount();
		cursor.close();
		return iCount;
	}

	/** A subject of the current folder holding one box. */
	private static long addSubject(MainActivity a, String sName, String sText)
	{
		ContentValues values = new ContentValues();
		values.put("name", sName);
		// Both the subject and its text take the main screen's current folder id.
		values.put("folderid", a.m_lCurrentFolderID);
		long lID = Database.DB.addVoiceSubject(values);
		values = new ContentValues();
		values.put("text", sText);
		values.put("subjectid", lID);
		values.put("folderid", a.m_lCurrentFolderID);
		Database.DB.addVoiceText(values);
		return lID;
	}

	/** Runs the subject list started with intent: taps the subject named sName, then OK. */
	private static Activity pick(Intent intent, String sName) throws InterruptedException
	{
		Activity activity = Robolectric.buildActivity(SubjectListActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.listViewSubjects);
		// The list is filled by a worker thread of the activity's, then on the main looper.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getClass().getName().startsWith(SubjectListActivity.class.getName()))
				thread.join();
		idle();
		// Every row named sName is clicked, with no row view, before OK returns the pick.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (sName.equals(((SubjectListActivity.ListEntry) list.getAdapter().getItem(i)).Name))
				list.performItemClick(null, i, i);
		activity.findViewById(R.id.imageViewOK).performClick();
		return activity;
	}
}
