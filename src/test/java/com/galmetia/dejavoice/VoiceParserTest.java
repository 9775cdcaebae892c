/*
 * Tests VoiceParser directly with two app commands, ids 2 and 11; their callback records each
 * call's id and %1 and %2 values in m_arrayCalls. Input that matches a command, or "pause" or
 * "resume", returns null and adds no entry. Other input returns a cleaned entry and raises
 * getEntryCount. setUp builds a fresh parser and registers the commands before every test.
 */
package com.galmetia.dejavoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoiceParserTest
{
	private VoiceParser m_cParser;
	private final List<String> m_arrayCalls = new ArrayList<>();

	@Before
	public void setUp()
	{
		m_cParser = new VoiceParser(RuntimeEnvironment.getApplication());
		ArrayList<VoiceParser.VoiceCommand> arrayCommands = new ArrayList<>();
		// %1 and %2 mark the slots filled from the spoken words between the fixed keywords.
		arrayCommands.add(new VoiceParser.VoiceCommand(2, "REPLACE %1 WITH %2"));
		arrayCommands.add(new VoiceParser.VoiceCommand(11, "MOVE %1 BEFORE %2"));
		m_cParser.registerAppCommands(new VoiceParser.VoiceCommandCallback()
		{
			public void onCommand(long lCommandID, String sText, HashMap<String, String> mapVariables)
			{
				// One string per call, the id then both variables separated by "|", so order and
				// values are checked in a single list.
				m_arrayCalls.add(lCommandID + " " + mapVariables.get("%1") + "|" + mapVariables.get("%2"));
			}

			public void onPause(boolean bPaused)
			{
			}
		}, arrayCommands);
	}

	@Test
	public void sentenceBecomesCleanedEntry()
	{
		// Leading spaces are trimmed, the first letter is capitalised and a period is added; an
		// existing question mark is kept.
		assertEquals("Capitalised and ended.", m_cParser.processText("  capitalised and ended", true).Text);
		assertEquals("Is it?", m_cParser.processText("is it?", true).Text);
		assertEquals(2, m_cParser.getEntryCount());
	}

	@Test
	public void commandWithVariablesReachesCallback()
	{
		assertNull(m_cParser.processText("replace apples with pears", true));
		assertNull(m_cParser.processText("move 3 before 1", true));
		assertEquals(List.of("2 apples|pears", "11 3|1"), m_arrayCalls);
		assertEquals(0, m_cParser.getEntryCount());
	}

	@Test
	public void pauseDropsDictationUntilResume()
	{
		m_cParser.processText("pause", true);
		assertNull(m_cParser.processText("dropped words", true));
		m_cParser.processText("resume", true);
		assertEquals("Kept words.", m_cParser.processText("kept words", true).Text);
		assertEquals(1, m_cParser.getEntryCount());
	}

	/**
	 * The timeout makes a matcher that never returns fail the test instead of hanging it.
	 */
	@Test(timeout = 5000)
	public void unmatchedCommandWordsEndWithoutMatch()
	{
		// "within" is not the keyword WITH, and the extra word after a pattern that ends in BEFORE
		// also blocks a match. "beforehand" is then kept as dictation.
		assertNull(VoiceParser.parseVariablesFromString("REPLACE %1 WITH %2", "replace apples within"));
		assertNull(VoiceParser.parseVariablesFromString("MOVE %1 BEFORE", "move 3 before now"));
		assertEquals("Move 3 beforehand.", m_cParser.processText("move 3 beforehand", true).Text);
		assertEquals(0, m_arrayCalls.size());
	}
}
