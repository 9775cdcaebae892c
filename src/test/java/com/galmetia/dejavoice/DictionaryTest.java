/*
 * Drives the dictionary list and edit screens as a user would. MainActivity is started first, so
 * the database exists and holds the two seed entries in SEEDS. openList reaches the list through
 * main's More menu; add and tap then open the edit screen from the list's next started intent,
 * pausing and stopping the list around it. close plays the return: the list restarts and its
 * cursor is requeried. Results are read from the list rows or straight from the database with
 * stored, and the last tests cover dictation and DictionaryHelper's scope matching.
 */
package com.galmetia.dejavoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class DictionaryTest extends AppTestCase
{
	/**
	 * The two seed entries as stored() prints them: scope 0, so no id list follows.
	 */
	private static final String SEEDS = "ee>e 0;oo>o 0;";
	/**
	 * Set by openList and driven by edit and close, so openList must run before either of them.
	 */
	private ActivityController<DictionaryListActivity> m_cList;

	@Test
	public void listShowsEntriesSortedWithScopeNames()
	{
		MainActivity main = startMain();
		addDictionary("hello", "hi", 2, ";1;", null);
		// Rows come sorted by source text, and each scope number is shown by name.
		assertEquals("ee>e Always;hello>hi In folders;oo>o Always;", rows(openList(main)));
	}

	@Test
	public void addIconOpensEmptyScreenSavedOnceByTitleBarSave()
	{
		DictionaryListActivity list = openList(startMain());
		ActivityController<DictionaryEditActivity> edit = add(list);
		// A new entry opens with both fields empty.
		assertEquals("", text(edit.get(), R.id.textViewSourceText) + text(edit.get(), R.id.textViewNewText));
		type(edit.get(), "brb", "be right back");
		// The extra pause and resume before the title-bar save must not store the entry twice; the
		// rows hold brb once.
		edit.pause().resume();
		icon(edit.get(), R.id.linearLayoutExtraTitleBarOptions).performClick();
		close(edit);
		assertEquals("brb>be right back Always;ee>e Always;oo>o Always;", rows(list));

		edit = add(list);
		// An entry with empty new text, left through Back, is not stored: only brb and the seeds
		// remain.
		type(edit.get(), "afk", "");
		edit.get().onBackPressed();
		close(edit);
		assertEquals("brb>be right back 0;" + SEEDS, stored("sourceText"));
	}

	@Test
	public void editSelectionAddOpensFilledScreenStoredOnPauseOrEntryWithThatSourceText()
	{
		MainActivity main = startMain();
		ActivityController<DictionaryEditActivity> edit = fromPrompt(main, "wrold", "world");
		assertEquals("wrold>world", text(edit.get(), R.id.textViewSourceText) + ">" + text(edit.get(), R.id.textViewNewText));
		edit.pause().stop();
		// Pausing and stopping the screen opened from the prompt stores the new entry.
		assertEquals(SEEDS + "wrold>world 0;", stored("_id"));

		edit = fromPrompt(main, "OO", "u");
		// A source text that already exists, matched regardless of case, opens that entry instead
		// of the prompt's values.
		assertEquals("oo>o", text(edit.get(), R.id.textViewSourceText) + ">" + text(edit.get(), R.id.textViewNewText));
	}

	@Test
	public void tapOpensEntryChangeStoredOnceCancelStoresNothingDeleteRemoves()
	{
		DictionaryListActivity list = openList(startMain());
		ActivityController<DictionaryEditActivity> edit = tap(list, 1);
		assertEquals("oo>o", text(edit.get(), R.id.textViewSourceText) + ">" + text(edit.get(), R.id.textViewNewText));
		type(edit.get(), "oo", "u");
		// Repeated pause and resume after a change still store it only once.
		edit.pause().resume().pause().resume();
		edit.get().onBackPressed();
		close(edit);

		edit = tap(list, 0);
		type(edit.get(), "ee", "x");
		// Neither the left title-bar icon nor Cancel keeps the typed change; ee still maps to e at
		// the end.
		icon(edit.get(), R.id.linearLayoutExtraTitleBarOptionsLeft).performClick();
		close(edit);
		edit = tap(list, 0);
		type(edit.get(), "ee", "y");
		pickMore(edit.get(), "Cancel");
		close(edit);
		assertEquals("ee>e 0;oo>u 0;", stored("_id"));

		// Delete removes the row from the database at once, which the next line reads.
		pickMore(tap(list, 0).get(), "Delete");
		assertEquals("oo>u 0;", stored("_id"));
	}

	@Test
	public void subjectScopePickerListsPickedNamesStoredWithEntry()
	{
		MainActivity main = startMain();
		ContentValues values = new ContentValues();
		values.put("name", "Work");
		values.put("folderid", 1);
		// addVoiceSubject returns the new row's id, which is used to build the expected id list.
		long lWork = Database.DB.addVoiceSubject(values);
		ActivityController<DictionaryEditActivity> edit = add(openList(main));
		DictionaryEditActivity activity = edit.get();
		type(activity, "asap", "as soon as possible");

		// Spinner position 1 is folder scope and opens the picker in mode 1; position 2 is subject
		// scope and opens it in mode 2.
		Intent picker = pickScope(activity, 1);
		assertEquals("Select folders", text(activity, R.id.buttonFolderSubject));
		assertEquals("Default folder", text(activity, R.id.textViewFolderSubjectList));
		assertEquals(1, picker.getIntExtra(SubjectListActivity.EXTRA_MULTIPICKER_MODE, 0));

		picker = pickScope(activity, 2);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutFolderSubject).getVisibility());
		assertEquals(SubjectListActivity.class.getName(), picker.getComponent().getClassName());
		assertEquals(2, picker.getIntExtra(SubjectListActivity.EXTRA_MULTIPICKER_MODE, 0));
		assertEquals(";1;", picker.getStringExtra(SubjectListActivity.EXTRA_SELECTED_IDS));
		// The result arrives while the edit screen is stopped, as when the picker covers it;
		// restart and resume then show the picked names.
		edit.pause().stop();
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(SubjectListActivity.EXTRA_SELECTED_IDS, ";1;" + lWork + ";"));
		edit.restart().resume();
		assertEquals("New subject, Work", text(activity, R.id.textViewFolderSubjectList));
		activity.onBackPressed();
		close(edit);
		// For subject scope, stored() prints the subject id list from column 5.
		assertEquals("asap>as soon as possible 1 ;1;" + lWork + ";;" + SEEDS, stored("sourceText"));
	}

	@Test
	public void dictationAppliesEntriesInScopeAndRunsDictionaryCommands()
	{
		startMain();
		long lSubject = Database.DB.getPreferenceLong("currentSubjectID");
		// Only the current subject's entry and the folder-1 entry match, so gamma, scoped to
		// subject 99, is left alone. The pause and resume below reload the dictionary.
		addDictionary("alpha", "beta", 1, null, ";" + lSubject + ";");
		addDictionary("gamma", "delta", 1, null, ";99;");
		addDictionary("epsilon", "zeta", 2, ";1;", null);
		addDictionary("scrap", "undo", 0, null, null);
		m_cController.pause().resume();

		say("one alpha gamma epsilon");
		assertEquals("One beta gamma zeta.;", dictated());
		// The entry maps "scrap" to "undo", which runs as a command and removes the only box,
		// leaving no rows.
		say("scrap");
		assertEquals("", dictated());
	}

	@Test
	public void loadDictionaryMatchesWholeIdsInTheScopesList()
	{
		startMain();
		addDictionary("a", "subject7", 1, null, ";5;7;");
		addDictionary("b", "subject17", 1, null, ";17;");
		addDictionary("c", "folder3", 2, ";3;", ";7;");
		addDictionary("d", "folder30", 2, ";30;", null);
		addDictionary("e", "subjectfolder", 1, ";3;", null);
		DictionaryHelper dictionary = new DictionaryHelper();
		dictionary.loadDictionary(3, 7);
		// Ids are matched whole between semicolons: 7 matches ";5;7;" but not ";17;", and 3
		// matches ";3;" but not ";30;". Entry e has subject scope with no subject list, so it does
		// not apply.
		assertEquals("subject7 b folder3 d e", dictionary.applyDictionary("a b c d e"));
	}

	private DictionaryListActivity openList(MainActivity main)
	{
		pickMore(main, "Dictionary");
		// Building the list from the intent main started keeps any extras the app put on it.
		m_cList = Robolectric.buildActivity(DictionaryListActivity.class, nextStarted(main)).setup();
		idle();
		return m_cList.get();
	}

	private ActivityController<DictionaryEditActivity> add(DictionaryListActivity list)
	{
		icon(list, R.id.linearLayoutExtraTitleBarOptions).performClick();
		return edit(list);
	}

	private ActivityController<DictionaryEditActivity> tap(DictionaryListActivity list, int iRow)
	{
		ListView listView = list.findViewById(R.id.listViewDictionary);
		listView.performItemClick(null, iRow, listView.getAdapter().getItemId(iRow));
		return edit(list);
	}

	/** The edit screen from the intent the list started; the list stops behind it. */
	private ActivityController<DictionaryEditActivity> edit(DictionaryListActivity list)
	{
		Intent intent = nextStarted(list);
		// The list pauses, the edit screen is set up and then the list stops, which is the order
		// Android uses when one screen opens over another.
		m_cList.pause();
		ActivityController<DictionaryEditActivity> edit = Robolectric.buildActivity(DictionaryEditActivity.class, intent).setup();
		m_cList.stop();
		idle();
		return edit;
	}

	/**
	 * The edit screen has finished: it pauses, the list comes back, the edit screen goes. A phone
	 * requeries the list's managed cursor on restart; Robolectric's shadow only records it.
	 */
	private void close(ActivityController<DictionaryEditActivity> edit)
	{
		// The screen must have called finish itself; otherwise the action under test did not close
		// it.
		assertTrue(edit.get().isFinishing());
		edit.pause();
		m_cList.restart().resume();
		// Requerying lets the list adapter see rows written while the edit screen was open.
		shadowOf(m_cList.get()).getManagedCursors().get(0).requery();
		edit.stop().destroy();
		idle();
	}

	/** The edit-selection prompt's Add, with the extras MainActivity.onVoiceTextMenuEditSelection puts. */
	private static ActivityController<DictionaryEditActivity> fromPrompt(MainActivity main, String sSource, String sNew)
	{
		// Built directly rather than from the list, so m_cList is not involved and close is never
		// used on it.
		Intent intent = new Intent(main, DictionaryEditActivity.class).putExtra("extraSourceText", sSource)
				.putExtra("extraNewText", sNew).putExtra("extraScope", 0);
		ActivityController<DictionaryEditActivity> edit = Robolectric.buildActivity(DictionaryEditActivity.class, intent).setup();
		idle();
		return edit;
	}

	/** Selects the scope at spinner position iPos and presses the button under it. */
	private static Intent pickScope(Activity activity, int iPos)
	{
		((Spinner) activity.findViewById(R.id.spinnerScope)).setSelection(iPos);
		// Idle lets the spinner's selection handling run, so the button and label match the new
		// scope before the click.
		idle();
		activity.findViewById(R.id.buttonFolderSubject).performClick();
		return nextStarted(activity);
	}

	private static void pickMore(Activity activity, String sLabel)
	{
		activity.findViewById(R.id.imageButtonMore).performClick();
		idle();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.ListViewOptions);
		// Options are found by label, not position; a label that is missing clicks nothing.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i).toString().equals(sLabel))
				list.performItemClick(null, i, i);
		idle();
	}

	private static View icon(Activity activity, int iBar)
	{
		// The first child of a title-bar container is taken as its icon.
		return ((ViewGroup) activity.findViewById(iBar)).getChildAt(0);
	}

	private static void type(Activity activity, String sSource, String sNew)
	{
		((EditText) activity.findViewById(R.id.textViewSourceText)).setText(sSource);
		((EditText) activity.findViewById(R.id.textViewNewText)).setText(sNew);
	}

	private static String text(Activity activity, int iID)
	{
		return ((TextView) activity.findViewById(iID)).getText().toString();
	}

	private static String rows(DictionaryListActivity activity)
	{
		ListView list = activity.findViewById(R.id.listViewDictionary);
		String sRows = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// getView with no recycled view builds every row fresh, including rows off screen.
			View row = list.getAdapter().getView(i, null, list);
			sRows += ((TextView) row.findViewById(R.id.textViewSourceText)).getText() + ">"
					+ ((TextView) row.findViewById(R.id.textViewNewText)).getText() + " "
					+ ((TextView) row.findViewById(R.id.textViewScope)).getText() + ";";
		}
		return sRows;
	}

	/** Stored entries as "source>new scope ids;", the ids of the scope's own list. */
	private static String stored(String sOrder)
	{
		Cursor cursor = Database.DB.getVoiceDictionaries(null, null, sOrder);
		String sRows = "";
		while (cursor.moveToNext())
			sRows += cursor.getString(1) + ">" + cursor.getString(2) + " " + cursor.getInt(3)
					+ (cursor.getInt(3) == 0 ? "" : " " + cursor.getString(cursor.getInt(3) == 1 ? 5 : 4)) + ";";
		cursor.close();
		return sRows;
	}

	private static String dictated()
	{
		// Every stored text followed by a semicolon, in orderdate order; empty when there are no
		// rows.
		Cursor cursor = Database.DB.getVoiceTexts(null, null, "orderdate");
		String sTexts = "";
		while (cursor.moveToNext())
			sTexts += cursor.getString(3) + ";";
		cursor.close();
		return sTexts;
	}
}
