/*
 * Calls a web translation service over HTTP to list supported languages, detect the language of a
 * text and translate a text. Each public query builds a GET URL from URI, a method path, the key
 * and percent-encoded parameters, then passes it down getInetJson, getInetString and getInetData,
 * and walks the JSON it gets back under "data". Every layer turns failure into a quiet value
 * instead of an exception: null bytes, an empty string, a null JSON object or a default from the
 * jsonGet helpers. The one-argument translate reads the languages stored by the setters, so they
 * must be set first. Every public query returns null rather than an empty list.
 */
package com.galmetia.dejavoice;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Translate
{
	/**
	 * Read once, when the class loads, from the translate.uri system property, with the Google
	 * Translate v2 endpoint as the fallback. The queries append "/languages", "/detect" or nothing
	 * to it.
	 */
	public static final String URI    = System.getProperty("translate.uri", "https://www.googleapis.com/language/translate/v2"); // V2
	public static final String API_KEY = "YOUR_API_KEY";
	
	public static final String TAG = "Translate";

	
	protected Context m_cContext         = null;

	/**
	 * Both stay null until their setters run, and translate(String) returns null while either is
	 * null or empty.
	 */
	protected String  m_sSourceLanguage  = null;
	protected String  m_sTargetLanguage  = null;
	
	//--------------------------------------------------------------------------
	public Translate(Context cContext)
	{
		m_cContext = cContext;
	}
	
	//--------------------------------------------------------------------------
	private byte[] getInetData(String sURL, byte[] cbPost)
	{
		// JSON is the default content type; the queries in this class send no body, so only the
		// header is affected.
		return(getInetData(sURL, cbPost, "application/json"));
	}

	//--------------------------------------------------------------------------
	private byte[] getInetData(String sURL, byte[] cbPost, String sContentType)
	{
		// Returns the response body only for HTTP 200 and null in every other case; callers cannot
		// tell a failed request from a thrown error.
		String method = "POST";
		byte[] cbBuffer = new byte[8192];
		byte[] cbResult = null;
		
		int    iResponseCode = 0;
		
	    try
	    {
	    	// A null body selects GET, while a non-null body selects POST even when it has no
	    	// bytes. The checks below then write nothing for a zero-length array.
	    	if (cbPost == null)
	    		method = "GET";
	    	
	        URL url =new URL(sURL);
	        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
	        conn.setRequestMethod(method);
	        
	        conn.setDoInput(true);

	        if ((cbPost != null) && (cbPost.length > 0))
	        {
				conn.setDoOutput(true);
				// The length header must match the bytes written below, so it is taken from the
				// same array.
				conn.setRequestProperty("Content-length", Long.toString(cbPost.length));
				conn.setRequestProperty("Content-type", sContentType);
				
				conn.setUseCaches(false);
				conn.setDefaultUseCaches(false);
	        }
	        else
	        {
	        	conn.setRequestProperty("Content-type", sContentType);

	        	conn.setUseCaches(false);
				conn.setDefaultUseCaches(false);
			}
	        
	        // Only reading is limited, to 20 seconds, and a timeout surfaces as an exception that
	        // the outer catch turns into null.
	        conn.setReadTimeout(20000);
	        // Headers and the method must be set before connect(); the body is written only after
	        // it.
	        conn.connect();

	        if ((cbPost != null) && (cbPost.length > 0))
	        {
		        OutputStream os = conn.getOutputStream();
		        os.write(cbPost);
		        os.flush();
			}
	        
			// If getResponseCode throws, the code stays 0, which falls into the error branch and
			// is logged as responseCode 0.
			try {iResponseCode = conn.getResponseCode();}
			catch (IOException e) {}
			
			if (iResponseCode == HttpURLConnection.HTTP_OK)
			{
				DataInputStream is = new DataInputStream(conn.getInputStream());
				ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
				// Reads 8192-byte chunks until read returns -1 at end of stream.
				int iNumRead = is.read(cbBuffer);
				
				while(iNumRead >= 0)
				{
					baos.write(cbBuffer, 0, iNumRead);
					iNumRead = is.read(cbBuffer);
				}
				
				cbResult = baos.toByteArray();
			}
			else
			{
				// Leave out the query, it carries the API key
				int iQuery = sURL.indexOf('?');
				// A URL with no '?' is logged whole.
				String sLogURL = (iQuery >= 0) ? sURL.substring(0, iQuery) : sURL;
				Log.d(TAG, "getInetData("+sLogURL+") error responseCode "+iResponseCode);
			}
	    }
	    catch(Exception e)
	    {
	    	// Any failure, including a malformed URL or a body that cannot be written, is logged
	    	// here and leaves the result null.
	    	Log.e(TAG, "getInetData()", e);
		}
		
		return(cbResult);
	}
	
	
	//------------------------------------------------------------------------------
	private String getInetString(String sURL, String sPost)
	{
		byte[] cbData = null;
		
		// Text is encoded with the platform default charset here and decoded with it below. The
		// parameter is reused to carry the response back.
		if (sPost == null)
			cbData = getInetData(sURL, null);
		else
			cbData = getInetData(sURL, sPost.getBytes());
		
		// A failed request becomes "", so getInetJson sees an empty string rather than null.
		if (cbData == null)
			sPost = "";
		else
			sPost = new String(cbData);
		
		return(sPost);
	}
	
	//------------------------------------------------------------------------------
	private JSONObject getInetJson(String sURL, JSONObject jPost)
	{
		String sPost = null;
		JSONObject jObjectResult = null;
		
		try
		{
			if (jPost == null)
				sPost = getInetString(sURL, null);
			else
				sPost = getInetString(sURL, jPost.toString());
			
			// An empty response skips parsing and yields null without an error being logged.
			if ((sPost != null) && (sPost.length() > 0))
				jObjectResult = new JSONObject(sPost);
		}
		catch (JSONException e)
		{
			// Malformed JSON is logged with what was sent and received, and null is returned.
			Log.e(TAG, "getInetJson()", e);
			if (jPost != null)
				Log.d(TAG, "Sent: " + jPost.toString());
			Log.d(TAG, "Received: " + sPost);
		}
		
		return(jObjectResult);
	}

	//------------------------------------------------------------------------------
	private String jsonGetString(JSONObject jObject, String sKey)
	{
		// Gives "" when getString throws, such as when the key is missing.
		String sResult = "";
		
		try {sResult = jObject.getString(sKey);}
		catch (JSONException e) {}
		
		return(sResult);
	}

	//------------------------------------------------------------------------------
	private int jsonGetInt(JSONObject jObject, String sKey, int iDefaultValue)
	{
		// The numeric and boolean helpers give the caller's default when the key is missing or its
		// value cannot be converted.
		int iResult = iDefaultValue;
		
		try {iResult = jObject.getInt(sKey);}
		catch (JSONException e) {}
		
		return(iResult);
	}
	
	//------------------------------------------------------------------------------
	private boolean jsonGetBool(JSONObject jObject, String sKey, boolean bDefaultValue)
	{
		boolean bResult = bDefaultValue;
		
		try {bResult = jObject.getBoolean(sKey);}
		catch (JSONException e) {}
		
		return(bResult);
	}
	
	//------------------------------------------------------------------------------
	private double jsonGetDouble(JSONObject jObject, String sKey, double dDefaultValue)
	{
		double dResult = dDefaultValue;
		
		try {dResult = jObject.getDouble(sKey);}
		catch (JSONException e) {}
		
		return(dResult);
	}

	//------------------------------------------------------------------------------
	private JSONArray jsonGetArray(JSONObject jObject, String sKey)
	{
		// The array and object helpers give null on failure, so each caller checks for null before
		// going deeper.
		JSONArray jsonResult = null;
		
		try {jsonResult = jObject.getJSONArray(sKey);}
		catch (JSONException e) {}
		
		return(jsonResult);
	}
	
	//------------------------------------------------------------------------------
	private JSONArray jsonGetArray(JSONArray jArray, int iIndex)
	{
		JSONArray jsonResult = null;
		
		try {jsonResult = jArray.getJSONArray(iIndex);}
		catch (JSONException e) {}
		
		return(jsonResult);
	}
	
	//------------------------------------------------------------------------------
	private JSONObject jsonGetObject(JSONObject jObject, String sKey)
	{
		JSONObject jsonResult = null;
		
		try {jsonResult = jObject.getJSONObject(sKey);}
		catch (JSONException e) {}
		
		return(jsonResult);
	}

	//------------------------------------------------------------------------------
	private JSONObject jsonGetObject(JSONArray jArray, int iIndex)
	{
		JSONObject jsonResult = null;
		
		try {jsonResult = jArray.getJSONObject(iIndex);}
		catch (JSONException e) {}
		
		return(jsonResult);
	}
	
	//--------------------------------------------------------------------------
	public void setSourceLanguage(String sSourceLanguage)
	{
		m_sSourceLanguage = sSourceLanguage;
	}
	
	//--------------------------------------------------------------------------
	public void setTargetLanguage(String sTargetLanguage)
	{
		m_sTargetLanguage = sTargetLanguage;
	}
	
	//--------------------------------------------------------------------------
	public String getSourceLanguage()
	{
		return(m_sSourceLanguage);
	}

	//--------------------------------------------------------------------------
	public String getTargetLanguage()
	{
		return(m_sTargetLanguage);
	}

	//--------------------------------------------------------------------------
	public ArrayList<String> getLanguages()
	{
		String sMethod = "/languages";
		
		ArrayList<String> alResult = new ArrayList<String>();
		String sLanguage = null;
		
		// Expects data.languages to be an array of objects, each with a "language" code. Elements
		// that are not objects are logged and skipped.
		String sURI    = URI+sMethod+"?key="+API_KEY;

		JSONObject jObject = getInetJson(sURI, null);
		if (jObject != null)
		{
			JSONObject jData = jsonGetObject(jObject, "data");
			if (jData != null)
			{
				JSONArray jLanguages = jsonGetArray(jData, "languages");
				if (jLanguages != null)
				{
					JSONObject jElement = null;

					int n = jLanguages.length();
					for (int i = 0; i < n; i++)
					{
						jElement = jsonGetObject(jLanguages, i);
						if (jElement != null)
						{
							sLanguage = jsonGetString(jElement, "language");
							if (sLanguage != null)
								alResult.add(sLanguage);
							else
								Log.d(TAG, "getLanguages() failed to retrieve language from array");
						}
						else
							Log.d(TAG, "getLanguages() failed to retrieve array element ("+i+")");
					}
				}
				else
					Log.d(TAG, "getLanguages() failed to retrieve 'languages' field");
			}
			else
				Log.d(TAG, "getLanguages() failed to retrieve 'data' field");
		}
		else
			Log.d(TAG, "getLanguages() failed to retrieve json data");
		
		// An empty list becomes null, so callers must test for null, not isEmpty().
		if (alResult.size() == 0)
			alResult = null;
		
		return(alResult);
	}

	//--------------------------------------------------------------------------
	public ArrayList<String> detectLanguage(String sText)
	{
		String sMethod = "/detect";
		
		ArrayList<String> alResult = new ArrayList<String>();
		
		String sURI    = URI+sMethod+"?key="+API_KEY;
	
		// Uri.encode percent-encodes the text, so spaces, '&' and '=' in it cannot split the
		// query.
		sURI += "&q="+Uri.encode(sText);
		
		JSONObject jObject = getInetJson(sURI, null);
		if (jObject != null)
		{
			JSONObject jData = jsonGetObject(jObject, "data");
			if (jData != null)
			{
				// detections is an array of arrays, and every candidate object from every inner
				// array goes into one flat list in order. For example,
				// [[{"language":"en"},{"language":"fr"}]] gives ["en", "fr"].
				JSONArray jDetections = jsonGetArray(jData, "detections");
				if (jDetections != null)
				{
					JSONArray  jDetections2 = null;
					JSONObject jElement     = null;
					
					String  sLanguage   = null;
					boolean bIsReliable = false;
					double  dConfidence = 0.0;
					
					int n = jDetections.length();
					for (int i = 0; i < n; i++)
					{
						jDetections2 = jsonGetArray(jDetections, i);
						if (jDetections2 != null)
						{
							int n2 = jDetections2.length();
							for (int i2 = 0; i2 < n2; i2++)
							{
								jElement = jsonGetObject(jDetections2, i2);
								if (jElement != null)
								{
									sLanguage   = jsonGetString(jElement, "language");
									bIsReliable = jsonGetBool(jElement, "isReliable", false);
									dConfidence = jsonGetDouble(jElement, "confidence", 0);
									
									// Only the language code goes into the result; an element
									// without one adds "".
									alResult.add(sLanguage);
								}
								else
									Log.d(TAG, "detectLanguage() failed to retrieve second array field");
							}
						}
						else
							Log.d(TAG, "detectLanguage() failed to retrieve array field");
					}
				}
				else
					Log.d(TAG, "detectLanguage() failed to retrieve 'detections' field");
			}
			else
				Log.d(TAG, "detectLanguage() failed to retrieve 'data' field");
		}
		else
			Log.d(TAG, "detectLanguage() failed to retrieve json data");
		
		if (alResult.size() == 0)
			alResult = null;
		
		return(alResult);
	}

	//--------------------------------------------------------------------------
	public ArrayList<String> translate(String sText)
	{
		// Uses the languages from setSourceLanguage and setTargetLanguage.
		return(translate(sText, m_sSourceLanguage, m_sTargetLanguage));
	}
	
	//--------------------------------------------------------------------------
	public ArrayList<String> translate(String sText, String sSourceLanguage, String sTargetLanguage)
	{
		// The empty method path sends the translation query to URI itself.
		String sMethod = "";
		
		ArrayList<String> alResult = new ArrayList<String>();
		
		// Missing text or languages return null before any network call.
		if ((sText == null) || (sText.length() == 0))
			return(null);

		if ((sSourceLanguage == null) || (sSourceLanguage.length() == 0))
			return(null);
	
		if ((sTargetLanguage == null) || (sTargetLanguage.length() == 0))
			return(null);
	
		// For example, translate("hi", "en", "fr") requests URI?key=…&q=hi&source=en&target=fr.
		String sURI    = URI+sMethod+"?key="+API_KEY;
	
		sURI += "&q="+Uri.encode(sText);
		sURI += "&source="+Uri.encode(sSourceLanguage);
		sURI += "&target="+Uri.encode(sTargetLanguage);
		
		JSONObject jObject = getInetJson(sURI, null);
		if (jObject != null)
		{
			JSONObject jData = jsonGetObject(jObject, "data");
			if (jData != null)
			{
				// Each element of data.translations adds its translatedText in order, or "" if
				// that field is missing.
				JSONArray jTranslations = jsonGetArray(jData, "translations");
				if (jTranslations != null)
				{
					JSONObject jElement = null;
					String sTranslatedText = null;
					
					int n = jTranslations.length();
					for (int i = 0; i < n; i++)
					{
						jElement = jsonGetObject(jTranslations, i);
						if (jElement != null)
						{
							sTranslatedText = jsonGetString(jElement, "translatedText");
							
							alResult.add(sTranslatedText);
						}
						else
							Log.d(TAG, "translate() failed to retrieve array element");
					}
				}
				else
					Log.d(TAG, "translate() failed to retrieve 'translations' field");
			}
			else
				Log.d(TAG, "translate() failed to retrieve 'data' field");
		}
		else
			Log.d(TAG, "translate() failed to retrieve json data");
		
		// As in the other queries, an empty result becomes null.
		if (alResult.size() == 0)
			alResult = null;
		
		return(alResult);
	}
}
