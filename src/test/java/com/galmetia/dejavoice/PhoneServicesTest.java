/*
 * Checks how MainActivity uses phone services through Robolectric shadows: text-to-speech
 * readback, the listening tone through muted streams, Bluetooth SCO, starting a recognizer after
 * launch and the keep-active wake lock. startWith stores a setting before launch, so the value is
 * in place when the activity first reads it. Every broadcast, dialog click or passage of time is
 * followed by idle or idleFor, so its handlers have run before the assertions.
 */
package com.galmetia.dejavoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToneGenerator;

/** The app's own classes are instrumented so that its clock is the main looper's, as idleFor moves it. */
@Config(instrumentedPackages = "com.galmetia.dejavoice")
public class PhoneServicesTest extends AppTestCase
{
	@Test
	public void readbackSpeaksEachBoxAndListensAgainAfterIt()
	{
		MainActivity activity = startWith("readbackMode", 1);
		ShadowTextToSpeech tts = shadowOf(activity.m_cTextToSpeech);
		say("hello");
		assertNull(tts.getLastSpokenText());   // the engine has not called onInit yet
		// The engine is marked ready by calling its init listener by hand, and only results after
		// this are spoken.
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		say("hello there");
		assertEquals("Hello there.", tts.getLastSpokenText());
		// Speaking destroys the recognizer, a new one is created, and listening is on again
		// afterwards.
		assertTrue(shadowOf(recognizer).isDestroyed());
		assertNotSame(recognizer, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		assertTrue(activity.m_bListeningForVoice);
	}

	@Test
	public void readbackOfBoxThenStatusStillListensAgain()
	{
		MainActivity activity = startWith("readbackMode", 1);
		ShadowTextToSpeech tts = shadowOf(activity.m_cTextToSpeech);
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		say("ee");   // the dictionary's "ee" -> "e" gives a status of priority 1
		// The status is spoken after the box's text, and listening still resumes after both.
		assertEquals("[e., Replaced Ee with e]", tts.getSpokenTextList().toString());
		assertTrue(activity.m_bListeningForVoice);
	}

	@Test
	public void listeningToneOffMutesStreamsOnPlaysBeep()
	{
		MainActivity activity = startMain();
		AudioManager audio = activity.m_cAudioManager;
		// With the tone setting off, both streams are muted from launch on.
		assertTrue(audio.isStreamMute(AudioManager.STREAM_SYSTEM) && audio.isStreamMute(AudioManager.STREAM_MUSIC));
		Database.DB.setPreference("listeningTone", 1);
		// The setting takes effect on resume.
		m_cController.pause().resume();
		say("hello");
		assertFalse(audio.isStreamMute(AudioManager.STREAM_SYSTEM) || audio.isStreamMute(AudioManager.STREAM_MUSIC));
		// With the tone on, the streams are unmuted and the app plays a tone of its own.
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
	}

	@Test
	public void bluetoothHeadsetFollowsScoState()
	{
		// The last state the phone announced, before the app asked for SCO.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
		// SCO needs Bluetooth enabled and usable outside calls; the next test shows the status
		// text when either one is missing.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(AudioManager.class)).setIsBluetoothScoAvailableOffCall(true);
		MainActivity activity = startMain();
		AudioManager audio = activity.m_cAudioManager;
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
		assertTrue(audio.isBluetoothScoOn());
		ImageView icon = (ImageView) activity.m_cTitleBarBluetoothStatus.TitleBarView;
		assertEquals(View.GONE, icon.getVisibility());

		scoState(AudioManager.SCO_AUDIO_STATE_CONNECTING);
		assertEquals(R.drawable.title_bluetooth_connecting, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertTrue(statusText(activity).endsWith("Bluetooth: Connecting"));
		scoState(AudioManager.SCO_AUDIO_STATE_CONNECTED);
		assertEquals(R.drawable.title_bluetooth_connected, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, icon.getVisibility());
		assertTrue(statusText(activity).endsWith("Bluetooth: Connected"));
		scoState(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
		assertEquals(View.GONE, icon.getVisibility());
		// On disconnect the audio mode returns to normal and SCO is turned off.
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		assertFalse(audio.isBluetoothScoOn());
	}

	@Test
	public void statusSaysWhenBluetoothIsOffOrNotAvailable()
	{
		MainActivity activity = startMain();
		assertFalse(activity.m_cAudioManager.isBluetoothScoOn());
		assertTrue(statusText(activity).endsWith("Bluetooth: Bluetooth is off"));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// The message is rebuilt each time the dialog opens, so enabling the adapter changes it
		// without a restart.
		assertTrue(statusText(activity).endsWith("Bluetooth: Not available outside phone calls"));
	}

	/** A recognizer installed after the app started: listening turned on by a tap, then the user speaks up. */
	@Test
	public void speechPointsShowWhenListeningStartsAfterLaunch()
	{
		// With no recognizer service at launch no recognizer is made; once the service is
		// registered, the tap below creates one.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeService(RECOGNITION_SERVICE);
		MainActivity activity = startMain();
		registerRecognitionService();
		activity.findViewById(R.id.linearLayoutInProgressSpeech).performClick();
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnRmsChanged(8f);
		TextView partial = (TextView) ((ViewGroup) activity.findViewById(R.id.linearLayoutInProgressSpeech)).getChildAt(0);
		// An RMS change shows the speech-points text in the in-progress area.
		assertEquals(activity.speechPointsToString(), partial.getText().toString());
	}

	@Test
	public void keepActiveHoldsWakeLockUntilTimeRunsOut()
	{
		// The lock runs 60 s from launch. The result at 40 s moves the end to 100 s, so the lock
		// is still held at 80 s and released at 101 s.
		startWith("settingKeepActive", 60 * 1000);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		say("hello");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		assertTrue(lock.isHeld());   // the result moved the end to 100 s
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		assertFalse(lock.isHeld());

		// Resume takes a new wake lock and pause releases it.
		m_cController.pause().resume();
		lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		m_cController.pause();
		assertFalse(lock.isHeld());
	}

	/** Stores a setting before the app starts, as the settings screen leaves it. */
	private MainActivity startWith(String sName, long lValue)
	{
		// resetApp left Database.DB null; opening a Database here sets it for the next line.
		new Database(RuntimeEnvironment.getApplication()).openDatabase();
		Database.DB.setPreference(sName, lValue);
		return startMain();
	}

	private static void scoState(int iState)
	{
		Intent intent = new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, iState);
		// Sent as an ordinary broadcast; only the state sent before launch is sticky.
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		idle();
	}

	/** Opens Status from the title bar's More list and returns what its dialog says. */
	private static String statusText(MainActivity activity)
	{
		activity.findViewById(R.id.imageButtonMore).performClick();
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ListViewOptions);
		// Clicks by position, so this relies on Status being at index 3 in the More list.
		list.performItemClick(null, 3, 3);
		idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
