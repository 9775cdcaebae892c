/*
 * Plain JUnit checks of two static parsers: MainActivity's conversion of spoken numbers and
 * VoiceParser's binding of a command template to what was said.
 */
package com.galmetia.dejavoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The rules the spoken commands rest on: numbers as spoken, and binding a command's variables. */
public class CommandRulesTest
{
	@Test
	public void spokenNumbersWordsListsAndRanges()
	{
		assertEquals(7, MainActivity.stringToNumber("Seven"));
		// Sound-alike words count as digits, and a word that is no number in range yields the
		// supplied default, here -1.
		assertEquals(4, MainActivity.stringToNumber("for"));
		assertEquals(6, MainActivity.stringToNumber("sex"));
		assertEquals(-1, MainActivity.stringToNumber("eleven", -1));
		assertEquals(List.of(1, 3, 5), MainActivity.stringToNumbers("one, 3 and five."));
		assertEquals(List.of(2, 3, 4, 5), MainActivity.stringToNumbers("between two and 5"));
		// A spoken range expands to every number it covers, kept in the order the assertions give.
		assertEquals(List.of(5, 3, 4, 2), MainActivity.stringToNumbers("5 threw 2"));
		assertEquals(List.of(3, 2, 4), MainActivity.stringToNumbers("through 3 cats 2-4"));
	}

	@Test
	public void variablesNeedALiteralBetweenThemAndMayBeLeftUnsaid()
	{
		// Two adjacent variables cannot be split, so binding fails with null, and so does a
		// missing middle variable; a trailing variable left unsaid binds to the empty string.
		assertNull(VoiceParser.parseVariablesFromString("MOVE %1 %2", "move 1 2"));
		assertNull(VoiceParser.parseVariablesFromString("MOVE %1 BEFORE %2", "move 3"));
		assertEquals(Map.of("%1", ""), VoiceParser.parseVariablesFromString("UNDO %1", "undo"));
	}
}
