/*
 * Gives every Robolectric test the same starting state and a set of helpers. Before each test it
 * closes and drops the shared Database.DB, clears App.m_sFolder and registers a speech-recognition
 * service. Tests then start MainActivity with startMain and feed it recognizer callbacks with say
 * or sayPartial. They read the outcome back from the view tree with shownBoxes or from the
 * database with storedTexts. Every helper that triggers main-thread work drains the main looper
 * with idle before it returns, so the assertions that follow see finished state.
 */
package com.galmetia.dejavoice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** Starts the app as a phone does: a speech-recognition service present, a fresh database. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase
{
	/** The speech-recognition service a phone has, registered before each test. */
	public static final ComponentName RECOGNITION_SERVICE = new ComponentName("speech.recognizer", "speech.recognizer.Service");

	/**
	 * Controller of the MainActivity last built by startMain, which subclasses use to pause,
	 * resume or destroy it. It stays null until startMain runs.
	 */
	protected ActivityController<MainActivity> m_cController;

	@Before
	public void resetApp()
	{
		// Database.DB is static and outlives a test, so it is closed before being cleared;
		// otherwise one test's open database would carry into the next.
		if (Database.DB != null)
			Database.DB.closeDatabase();
		Database.DB = null;
		// Also static, so it is cleared to keep a folder value from one test out of the next.
		App.m_sFolder = null;
		registerRecognitionService();
	}

	public static void registerRecognitionService()
	{
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// Adding only if missing lets this run again after a test removes the service, as
		// PhoneServicesTest does.
		shadowOf(pm).addServiceIfNotPresent(RECOGNITION_SERVICE);
		// The filter on RecognitionService.SERVICE_INTERFACE is what makes the package manager
		// report this component as a recognizer when it is queried for one.
		shadowOf(pm).addIntentFilterForService(RECOGNITION_SERVICE, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
	}

	/** The launcher's intent for this app, as the home screen sends it. */
	public static Intent launcherIntent()
	{
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// PackageManager returns null here if the manifest declares no launcher activity.
		return pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
	}

	protected MainActivity startMain()
	{
		return startMain(launcherIntent());
	}

	protected MainActivity startMain(Intent intent)
	{
		// setup() runs create, start, resume and the visible step in order; the idle after it runs
		// whatever the activity posted to the main looper during those callbacks.
		m_cController = Robolectric.buildActivity(MainActivity.class, intent).setup();
		idle();
		return m_cController.get();
	}

	/** Delivers what the user said as the recognizer's final results. */
	protected void say(String... arrayResults)
	{
		Bundle bundle = new Bundle();
		// Each argument becomes one alternate in the results list, in the order given.
		bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(arrayResults)));
		// The latest recognizer is used because the app may destroy and recreate its recognizer
		// between results.
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(bundle);
		idle();
	}

	protected void sayPartial(String sText)
	{
		Bundle bundle = new Bundle();
		bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(sText)));
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnPartialResults(bundle);
		idle();
	}

	protected static void idle()
	{
		// In Robolectric's paused looper mode, posted tasks run only when asked; this runs every
		// task due now but none delayed into the future.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The boxes shown, each as its number, a space and its text. */
	protected static List<String> shownBoxes(Activity activity)
	{
		List<String> list = new ArrayList<>();
		ViewGroup display = activity.findViewById(R.id.linearLayoutDisplay);
		for (int i = 0; i < display.getChildCount(); i++)
		{
			VoiceTextView box = (VoiceTextView) display.getChildAt(i);
			VoiceTextEditView edit = box.getVoiceTextEditView();
			// A box whose word editor is open reports the editor's text, since while editing the
			// shown words live there. A box numbered 2 reading "Next." yields "2 Next.".
			list.add(box.getNumber() + " " + (edit != null ? edit.getText() : box.getVoiceTextView().getText()));
		}
		return list;
	}

	/** The texts stored, in the order the boxes are shown. */
	protected static List<String> storedTexts()
	{
		List<String> list = new ArrayList<>();
		// Ordering by orderdate and then _id keeps rows with equal orderdate in insertion order.
		// Column 3 holds the text, and try-with-resources closes the cursor.
		try (Cursor cursor = Database.DB.getVoiceTexts(null, null, "orderdate, _id"))
		{
			while (cursor.moveToNext())
				list.add(cursor.getString(3));
		}
		return list;
	}

	protected static void addDictionary(String sSource, String sNew, int iScope, String sFolderIds, String sSubjectIds)
	{
		ContentValues values = new ContentValues();
		values.put("sourceText", sSource);
		values.put("newText", sNew);
		values.put("scope", iScope);
		values.put("folderids", sFolderIds);
		values.put("subjectids", sSubjectIds);
		// Writes the row straight through Database, bypassing the edit screen. Either id list may
		// be null; the tests pass them in ";id;id;" form.
		Database.DB.addVoiceDictionary(values);
	}

	protected static Intent nextStarted(Activity activity)
	{
		// The shadow pops each started intent, so successive calls return successive intents and
		// null once all have been taken.
		return shadowOf(activity).getNextStartedActivity();
	}
}
