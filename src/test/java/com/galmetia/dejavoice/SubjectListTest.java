/*
 * Tests SubjectListActivity in three uses: browsing from the main screen, picking one subject for
 * text shared from another app, and multi-selecting folders or subjects for
 * DictionaryEditActivity. Each test starts main, adds the folder Archive with subjects Alpha and
 * Beta through addArchive, and opens the list with the intent its caller started. Rows are then
 * driven by taps. The list is filled by SubjectListActivity's worker threads and then posted to
 * the main looper, so settle joins those threads between two idles before rows are read. Rows are
 * read from laid-out child views, which is why the class asks for a tall screen.
 */
package com.galmetia.dejavoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** A tall screen, so that every row of the list is laid out. */
@Config(qualifiers = "h1000dp")
public class SubjectListTest extends AppTestCase
{
	/**
	 * Fixed base time in milliseconds, so expected creation and modification dates can be computed
	 * exactly.
	 */
	private static final long T0 = 1600000000000L;
	/**
	 * Ids assigned by the database in addArchive, used to check stored rows and returned ids.
	 */
	private long m_lArchiveID, m_lAlphaID;

	@Test
	public void browseListsFoldersWithSubjectsAndHighlightsCurrent() throws Exception
	{
		// Rows are 0 Archive, 1 Alpha, 2 Beta, 3 Default folder and 4 New subject. Alpha's last
		// change is its second text at T0 + 2 * 3600000 = T0 + 7200000, and the current subject
		// New subject carries the highlight.
		ListView list = list(openFromMain(-1));
		assertEquals("[Archive, Alpha, Beta, Default folder, New subject]", rows(list));
		assertEquals("2 entries", text(list, 1, R.id.textViewCount));
		assertEquals(DateFormat.getDateTimeInstance().format(T0 + 7200000), text(list, 1, R.id.textViewLastModified));
		assertEquals("0 entries", text(list, 2, R.id.textViewCount));
		assertTrue(highlighted(list, 4));
		assertFalse(highlighted(list, 1));
	}

	@Test
	public void doubleTapOpensSubjectOnMainScreen() throws Exception
	{
		SubjectListActivity activity = openFromMain(R.id.relativeLayoutSubject);
		// The first tap only highlights Alpha; the second tap on the same row opens it and
		// finishes the list.
		tap(list(activity), 1);
		tap(list(activity), 1);
		assertTrue(activity.isFinishing());
		assertEquals(m_lAlphaID, Database.DB.getPreferenceLong("currentSubjectID"));
		// Pausing and resuming main makes it reload the current subject, so Alpha's two texts
		// become two boxes.
		m_cController.pause().resume();
		idle();
		MainActivity main = m_cController.get();
		assertEquals("Alpha", ((TextView) main.findViewById(R.id.textViewSubject)).getText().toString());
		assertEquals(2, ((ViewGroup) main.findViewById(R.id.linearLayoutDisplay)).getChildCount());
	}

	@Test
	public void pickerReturnsHighlightedSubjectOnTapOrOkIcon() throws Exception
	{
		MainActivity main = startMain(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Shared"));
		addArchive();
		// The shared-text dialog's subject button starts the list for a result, with request code
		// 1000.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.buttonSubject).performClick();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(1000, started.requestCode);

		SubjectListActivity picker = open(started.intent);
		// Row 4, New subject, is already highlighted as current, so one tap counts as the second
		// tap and returns its id 1 at once.
		tap(list(picker), 4);
		assertResult(picker, 1);

		picker = open(started.intent);
		// Two taps on the Archive folder row, and OK with a folder highlighted, return nothing.
		// Tapping Beta highlights it, and OK returns its id, one more than Alpha's since it was
		// added right after.
		tap(list(picker), 0);
		tap(list(picker), 0);
		picker.findViewById(R.id.imageViewOK).performClick();
		assertFalse(picker.isFinishing());
		tap(list(picker), 2);
		picker.findViewById(R.id.imageViewOK).performClick();
		assertResult(picker, m_lAlphaID + 1);
	}

	@Test
	public void addPutsSubjectInHighlightedFolderAndFolderAtItsPlace() throws Exception
	{
		SubjectListActivity activity = openFromMain(R.id.relativeLayoutFolder);
		ListView list = list(activity);
		// With Alpha highlighted, the default add option creates Gamma in Alpha's folder Archive,
		// listed after Beta and highlighted.
		tap(list, 1);
		add(activity, "Gamma", -1);
		assertEquals("[Archive, Alpha, Beta, Gamma, Default folder, New subject]", rows(list));
		assertTrue(highlighted(list, 3));
		assertEquals(1, count(Database.DB.getVoiceSubjects("name=? and folderid=?", new String[] {"Gamma", "" + m_lArchiveID}, null)));
		// Option 0 creates a folder instead, listed last; an empty name adds nothing, leaving 7
		// rows.
		add(activity, "Notes", 0);
		assertEquals("[Archive, Alpha, Beta, Gamma, Default folder, New subject, Notes]", rows(list));
		assertTrue(highlighted(list, 6));
		add(activity, "", 0);
		assertEquals(7, list.getAdapter().getCount());
	}

	@Test
	public void renameSubjectThenDeleteFolderWithItsSubjectsAndTexts() throws Exception
	{
		SubjectListActivity activity = openFromMain(R.id.relativeLayoutFolder);
		ListView list = list(activity);
		tap(list, 1);
		// The edit prompt is prefilled with Alpha and capitalises words; after renaming, Omega is
		// listed after Beta.
		activity.findViewById(R.id.imageViewEdit).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) shadowOf(dialog).getView();
		assertEquals("Alpha", input.getText().toString());
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, input.getInputType());
		input.setText("Omega");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("[Archive, Beta, Omega, Default folder, New subject]", rows(list));

		tap(list, 0);
		// Deleting the highlighted folder asks first; Yes removes the folder, its subjects and
		// their texts from the database.
		activity.findViewById(R.id.imageViewDelete).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete this folder and all its subjects?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("[Default folder, New subject]", rows(list));
		String[] archive = {"" + m_lArchiveID};
		assertEquals(0, count(Database.DB.getVoiceSubjects("folderid=?", archive, null)));
		assertEquals(0, count(Database.DB.getVoiceTexts(new String[] {"_id"}, "folderid=?", archive, null)));
		assertEquals(0, count(Database.DB.getVoiceFolders("_id=?", archive, null)));
	}

	@Test
	public void folderPickerTogglesFolderOfTappedSubjectAndSavesIds() throws Exception
	{
		// In folder scope only folder rows show a checkbox, and the Default folder one starts
		// checked. Tapping the subject Alpha toggles its folder Archive. The save icon then
		// returns ids enclosed in semicolons: Archive's id and 1, the Default folder.
		SubjectListActivity picker = openMultiPicker(1);
		ListView list = list(picker);
		assertTrue(checkBox(list, 3).isChecked());
		assertFalse(checkBox(list, 0).isChecked());
		assertEquals(View.GONE, checkBox(list, 1).getVisibility());
		tap(list, 1);
		((ViewGroup) picker.findViewById(R.id.linearLayoutExtraTitleBarOptions)).getChildAt(0).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(";" + m_lArchiveID + ";1;", shadowOf(picker).getResultIntent().getStringExtra("extraSelectedIds"));
	}

	@Test
	public void subjectPickerFolderTapSetsItsSubjectsByMajorityAndBackSaves() throws Exception
	{
		// In subject scope New subject starts checked. With one of Archive's two subjects checked,
		// a tap on the folder unchecks both, and a second tap with none checked checks both. The
		// Default folder tap then unchecks its one checked subject, and back saves Alpha and Beta,
		// ids 2 and 3.
		SubjectListActivity picker = openMultiPicker(2);
		ListView list = list(picker);
		assertTrue(checkBox(list, 4).isChecked());
		checkBox(list, 1).performClick();
		tap(list, 0);
		assertFalse(checkBox(list, 1).isChecked() || checkBox(list, 2).isChecked());
		tap(list, 0);
		assertTrue(checkBox(list, 1).isChecked() && checkBox(list, 2).isChecked());
		tap(list, 3);
		assertFalse(checkBox(list, 4).isChecked());
		picker.onBackPressed();
		assertEquals(";2;3;", shadowOf(picker).getResultIntent().getStringExtra("extraSelectedIds"));
	}

	@Test
	public void normalizedListEnclosesIdsInSeparators()
	{
		// Empty parts are dropped and the ids are wrapped in semicolons; nothing left, or null,
		// gives an empty string.
		assertEquals(";3;12;", Database.getNormalizedList("3;;12"));
		assertEquals("", Database.getNormalizedList(";"));
		assertEquals("", Database.getNormalizedList(null));
	}

	/** Restored after the app's process was gone: no database was opened, so nothing is listed. */
	@Test
	public void listWithoutDatabaseIsEmpty() throws Exception
	{
		assertEquals(0, list(open(new Intent())).getAdapter().getCount());
	}

	/** Folder "Archive" with subjects "Alpha" (two texts, the second changed last) and "Beta". */
	private void addArchive()
	{
		// One ContentValues is reused: the folder gets only a name, then folderid and createdate
		// are added and the name is overwritten for each subject.
		ContentValues values = new ContentValues();
		values.put("name", "Archive");
		m_lArchiveID = Database.DB.addVoiceFolder(values);
		values.put("folderid", m_lArchiveID);
		values.put("createdate", T0);
		values.put("name", "Alpha");
		m_lAlphaID = Database.DB.addVoiceSubject(values);
		values.put("name", "Beta");
		Database.DB.addVoiceSubject(values);
		for (long l = 1; l <= 2; l++)
		{
			ContentValues text = new ContentValues();
			text.put("text", "Text " + l);
			text.put("subjectid", m_lAlphaID);
			text.put("folderid", m_lArchiveID);
			// Order dates are T0 + 1 and T0 + 2, and modification times one and two hours after
			// T0, so the second text is the latest.
			text.put("orderdate", T0 + l);
			text.put("lastmodified", T0 + l * 3600000);
			Database.DB.addVoiceText(text);
		}
	}

	/** Main screen's folders icon (iViewID -1), folder name or subject name. */
	private SubjectListActivity openFromMain(int iViewID) throws Exception
	{
		MainActivity main = startMain();
		addArchive();
		ViewGroup icons = (ViewGroup) main.findViewById(R.id.linearLayoutExtraTitleBarOptions);
		(iViewID < 0 ? icons.getChildAt(icons.getChildCount() - 1) : main.findViewById(iViewID)).performClick();
		return open(nextStarted(main));
	}

	/** DictionaryEditActivity with folder (1) or subject (2) scope, its pick button clicked. */
	private SubjectListActivity openMultiPicker(int iMode) throws Exception
	{
		startMain();
		addArchive();
		Activity edit = Robolectric.buildActivity(DictionaryEditActivity.class).setup().get();
		((Spinner) edit.findViewById(R.id.spinnerScope)).setSelection(iMode);
		idle();
		edit.findViewById(R.id.buttonFolderSubject).performClick();
		ShadowActivity.IntentForResult started = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(123, started.requestCode);
		return open(started.intent);
	}

	private static SubjectListActivity open(Intent intent) throws Exception
	{
		SubjectListActivity activity = Robolectric.buildActivity(SubjectListActivity.class, intent).setup().get();
		settle();
		return activity;
	}

	/** Runs pending clicks (a dialog button posts its own), waits for the list's worker threads, then runs what they posted. */
	private static void settle() throws InterruptedException
	{
		idle();
		// Every thread whose class is SubjectListActivity or nested in it is joined, so this
		// returns only after all such threads have ended.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getClass().getName().startsWith(SubjectListActivity.class.getName()))
				thread.join();
		idle();
	}

	/** Name or Folder / Subject option (-1 keeps the default) in the add prompt, then OK. */
	private static void add(SubjectListActivity activity, String sName, int iOption) throws Exception
	{
		((ViewGroup) activity.findViewById(R.id.linearLayoutExtraTitleBarOptions)).getChildAt(0).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The prompt's view holds the name field as child 0 and the folder/subject radio group as
		// child 1.
		ViewGroup layout = (ViewGroup) shadowOf(dialog).getView();
		((EditText) layout.getChildAt(0)).setText(sName);
		if (iOption >= 0)
			((RadioGroup) layout.getChildAt(1)).getChildAt(iOption).performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	private static void assertResult(Activity picker, long lSubjectID)
	{
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(lSubjectID, shadowOf(picker).getResultIntent().getLongExtra("extraSubjectID", 0));
	}

	private static ListView list(Activity activity)
	{
		return (ListView) activity.findViewById(R.id.listViewSubjects);
	}

	private static void tap(ListView list, int iRow)
	{
		// Uses the laid-out row view, so the row must be on screen, which the tall screen ensures.
		list.performItemClick(list.getChildAt(iRow), iRow, list.getItemIdAtPosition(iRow));
		idle();
	}

	private static String rows(ListView list)
	{
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			// Subject rows show their name in textViewName, folder rows in textViewFolderName.
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.textViewName);
			if (name == null)
				name = (TextView) list.getChildAt(i).findViewById(R.id.textViewFolderName);
			s.append(i == 0 ? "[" : ", ").append(name.getText());
		}
		return s.append("]").toString();
	}

	private static String text(ListView list, int iRow, int iID)
	{
		return ((TextView) list.getChildAt(iRow).findViewById(iID)).getText().toString();
	}

	private static CheckBox checkBox(ListView list, int iRow)
	{
		return (CheckBox) list.getChildAt(iRow).findViewById(R.id.checkBoxSelected);
	}

	private static boolean highlighted(ListView list, int iRow)
	{
		// A row counts as highlighted when its background colour equals subject_selected.
		return ((ColorDrawable) list.getChildAt(iRow).getBackground()).getColor() == list.getContext().getColor(R.color.subject_selected);
	}

	private static int count(Cursor cursor)
	{
		// The cursor is closed after counting, so none is left open.
		int iCount = cursor.getCount();
		cursor.close();
		return iCount;
	}
}
