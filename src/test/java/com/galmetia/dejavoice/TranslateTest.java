/*
 * Checks Translate against a local HTTP server started once for the class: the language list,
 * detection, translation with given or stored languages, and null results. The server is started
 * before any Translate is created, and its address is passed on through the translate.uri system
 * property. It is stopped after all tests. JUnit builds a new instance per test, so languages set
 * in one test do not carry into another.
 */
package com.galmetia.dejavoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import translate.TranslateStub;

/** Translate against the stand-in service (stubs/translate) on this machine. */
@RunWith(RobolectricTestRunner.class)
public class TranslateTest
{
	private static HttpServer m_cServer;
	private final Translate m_cTranslate = new Translate(RuntimeEnvironment.getApplication());

	@BeforeClass
	public static void startService() throws Exception
	{
		// Translate.URI reads this when Translate is first loaded, which is after this runs.
		m_cServer = TranslateStub.start(0);
		// Port 0 lets the system pick a free port; the actual port is read back from the server's
		// address.
		System.setProperty("translate.uri", "http://127.0.0.1:" + m_cServer.getAddress().getPort());
	}

	@AfterClass
	public static void stopService()
	{
		m_cServer.stop(0);
	}

	@Test
	public void languagesAndDetection()
	{
		assertEquals(List.of("en", "de", "fr", "es"), m_cTranslate.getLanguages());
		assertEquals(List.of("de"), m_cTranslate.detectLanguage("Hallo Freund, danke!"));
	}

	@Test
	public void translatesWithGivenOrSetLanguages()
	{
		assertEquals(List.of("bonjour ami, merci Anna!"), m_cTranslate.translate("hello friend, thanks Anna!", "en", "fr"));
		m_cTranslate.setSourceLanguage("de");
		m_cTranslate.setTargetLanguage("es");
		assertEquals(List.of("hola amigo"), m_cTranslate.translate("hallo freund"));
	}

	@Test
	public void nullWithoutTextOrLanguageOrOnServiceError()
	{
		// This instance has no source or target language set, so the one-argument call returns
		// null.
		assertNull(m_cTranslate.translate("hello"));
		assertNull(m_cTranslate.translate("", "en", "de"));
		assertNull(m_cTranslate.translate("hello", "", "de"));
		assertNull(m_cTranslate.translate("hello", "en", null));
		// An unknown target code makes the service call fail, which also yields null.
		assertNull(m_cTranslate.translate("hello", "en", "xx"));
	}
}
