// A stand-in for the translation service (v2: /languages, /detect, translation at the base path),
// for runs and tests on this machine. It holds ten words of en, de, fr and es and translates word
// for word. Run: java stubs/translate/TranslateStub.java 8099, and give the app
// -Dtranslate.uri=http://127.0.0.1:8099
package translate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TranslateStub
{
	static final List<String> LANGUAGES = Arrays.asList("en", "de", "fr", "es");
	// One row a word, one column a language, in the order of LANGUAGES.
	static final String[][] WORDS = {
		{"hello", "hallo", "bonjour", "hola"}, {"good", "gut", "bon", "bueno"},
		{"night", "nacht", "nuit", "noche"}, {"water", "wasser", "eau", "agua"},
		{"house", "haus", "maison", "casa"}, {"cat", "katze", "chat", "gato"},
		{"dog", "hund", "chien", "perro"}, {"thanks", "danke", "merci", "gracias"},
		{"book", "buch", "livre", "libro"}, {"friend", "freund", "ami", "amigo"}};
	static final Pattern WORD = Pattern.compile("\\p{L}+");

	public static HttpServer start(int iPort) throws IOException
	{
		HttpServer cServer = HttpServer.create(new InetSocketAddress("127.0.0.1", iPort), 0);
		cServer.createContext("/", TranslateStub::handle);
		cServer.start();
		return cServer;
	}

	public static void main(String[] args) throws IOException
	{
		System.out.println("-Dtranslate.uri=http://127.0.0.1:" + start(Integer.parseInt(args[0])).getAddress().getPort());
	}

	static void handle(HttpExchange x) throws IOException
	{
		Map<String, String> p = new HashMap<>();
		String sQuery = x.getRequestURI().getRawQuery();
		for (String s : sQuery == null ? new String[0] : sQuery.split("&"))
		{
			int i = s.indexOf('=');
			// A repeated parameter keeps only its last value, so several q values give one result,
			// where the real service returns one translation or detection for each q.
			if (i > 0)
				p.put(s.substring(0, i), URLDecoder.decode(s.substring(i + 1), StandardCharsets.UTF_8));
		}
		String sPath = x.getRequestURI().getPath(), q = p.get("q"), sData = null;
		int iSource = LANGUAGES.indexOf(p.get("source")), iTarget = LANGUAGES.indexOf(p.get("target"));
		if (p.getOrDefault("key", "").isEmpty())
		{
			send(x, 403, "{\"error\":{\"code\":403,\"message\":\"no key\"}}");
			return;
		}
		if (sPath.endsWith("/languages"))
		{
			StringBuilder sb = new StringBuilder();
			for (String s : LANGUAGES)
				sb.append(sb.length() > 0 ? "," : "").append("{\"language\":\"").append(s).append("\"}");
			sData = "{\"languages\":[" + sb + "]}";
		}
		else if (q != null && sPath.endsWith("/detect"))
		{
			int[] aiHits = new int[LANGUAGES.size()];
			int iWords = 0, iBest = 0;
			for (Matcher m = WORD.matcher(q); m.find(); iWords++)
				for (String[] asRow : WORDS)
					for (int i = 0; i < asRow.length; i++)
						if (asRow[i].equalsIgnoreCase(m.group()))
							aiHits[i]++;
			for (int i = 1; i < aiHits.length; i++)
				if (aiHits[i] > aiHits[iBest])
					iBest = i;
			sData = "{\"detections\":[[{\"language\":\"" + (aiHits[iBest] > 0 ? LANGUAGES.get(iBest) : "und")
				+ "\",\"isReliable\":false,\"confidence\":" + (iWords > 0 ? (double) aiHits[iBest] / iWords : 0) + "}]]}";
		}
		else if (q != null && iSource >= 0 && iTarget >= 0)
		{
			String sText = WORD.matcher(q).replaceAll(m -> {
				for (String[] asRow : WORDS)
					if (asRow[iSource].equalsIgnoreCase(m.group()))
						return asRow[iTarget];
				return m.group();
			});
			sData = "{\"translations\":[{\"translatedText\":" + json(sText) + "}]}";
		}
		if (sData == null)
			send(x, 400, "{\"error\":{\"code\":400,\"message\":\"bad request\"}}");
		else
			send(x, 200, "{\"data\":" + sData + "}");
	}

	static String json(String s)
	{
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray())
			sb.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return sb.append('"').toString();
	}

	static void send(HttpExchange x, int iStatus, String sBody) throws IOException
	{
		byte[] cb = sBody.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		x.sendResponseHeaders(iStatus, cb.length);
		try (OutputStream os = x.getResponseBody())
		{
			os.write(cb);
		}
	}
}
