/*
 * Smoke checks that each screen opens on a fresh database with its default content. They cover
 * MainActivity's title bar, release notes and More list, the subject list, both dictionary screens
 * and the settings defaults. MainActivity is started first so the database exists; the other
 * screens are then built on their own through open.
 */
package com.galmetia.dejavoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ScreensTest extends AppTestCase
{
	@Test
	public void mainScreenShowsReleaseNotesThenMoreList()
	{
		MainActivity activity = startMain();
		assertEquals("DejaVoice", ((TextView) activity.findViewById(R.id.textViewTitle)).getText().toString());
		assertEquals("Default folder", ((TextView) activity.findViewById(R.id.textViewFolder)).getText().toString());
		assertEquals("New subject", ((TextView) activity.findViewById(R.id.textViewSubject)).getText().toString());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ReleaseNotesDialog && dialog.isShowing());
		dialog.findViewById(R.id.ButtonOK).performClick();

		activity.findViewById(R.id.imageButtonMore).performClick();
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof GenericOptionList && dialog.isShowing());
		// The More list holds six options on the main screen.
		assertEquals(6, ((ListView) dialog.findViewById(R.id.ListViewOptions)).getAdapter().getCount());
	}

	@Test
	public void subjectListShowsDefaultFolderAndSubject()
	{
		startMain();
		ListView list = (ListView) open(SubjectListActivity.class).findViewById(R.id.listViewSubjects);
		// Folder rows and subject rows share one list: row 0 is the folder, read from its name
		// view, and row 1 the subject.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Default folder", rowText(list, 0, R.id.textViewFolderName));
		assertEquals("New subject", rowText(list, 1, R.id.textViewName));
	}

	@Test
	public void dictionaryScreensOpen()
	{
		startMain();
		ListView list = (ListView) open(DictionaryListActivity.class).findViewById(R.id.listViewDictionary);
		// The two rows are the two seed dictionary entries.
		assertEquals(2, list.getAdapter().getCount());
		Activity edit = open(DictionaryEditActivity.class);
		assertEquals("", ((EditText) edit.findViewById(R.id.textViewSourceText)).getText().toString());
		assertTrue(edit.findViewById(R.id.spinnerScope) instanceof Spinner);
	}

	@Test
	public void settingsShowDefaults()
	{
		startMain();
		Activity settings = open(SettingsActivity.class);
		// The settings fields hold their defaults as text.
		assertEquals("0", ((EditText) settings.findViewById(R.id.editTextTimeoutMinimum)).getText().toString());
		assertEquals("1", ((EditText) settings.findViewById(R.id.editTextResponseCount)).getText().toString());
		assertTrue(((CheckBox) settings.findViewById(R.id.checkBoxLanguageFilter)).isChecked());
		assertTrue(((CheckBox) settings.findViewById(R.id.checkBoxSingleWordCorrection)).isChecked());
		assertTrue(((CheckBox) settings.findViewById(R.id.checkBoxShowSubjectFolder)).isChecked());
	}

	private static Activity open(Class<? extends Activity> cls)
	{
		// Built with no intent, so each screen runs without extras.
		Activity activity = Robolectric.buildActivity(cls).setup().get();
		idle();
		return activity;
	}

	private static String rowText(ListView list, int iRow, int iID)
	{
		// Builds the row view fresh and reads one text view in it.
		return ((TextView) list.getAdapter().getView(iRow, null, list).findViewById(iID)).getText().toString();
	}
}
