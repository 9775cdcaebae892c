/*
 * Launches the main activity once and reports what a user sees first. It prints the title, folder,
 * subject and status texts to standard output, along with the name of any dialog still showing.
 * save then writes a PNG of the window's decor view, drawn with native graphics so the pixels are
 * real.
 */
package com.galmetia.dejavoice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start on its host here, Robolectric: registers a speech-recognition service as a phone
 * has one, launches the launcher activity, prints the main screen and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase
{
	@Test
	public void start() throws Exception
	{
		MainActivity activity = startMain();
		System.out.println("Title:   " + text(activity, R.id.textViewTitle));
		System.out.println("Folder:  " + text(activity, R.id.textViewFolder));
		System.out.println("Subject: " + text(activity, R.id.textViewSubject));
		System.out.println("Status:  " + text(activity, R.id.textViewStatus));
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
		{
			String sShown = dialog.getClass().getSimpleName();
			View web = dialog.findViewById(R.id.WebViewReleaseNotes);
			// The regex keeps only the text inside the last <h2> heading of the loaded HTML, e.g.
			// "<h2>DejaVoice 1.0</h2>" gives "DejaVoice 1.0"; without a heading the whole data is
			// printed.
			if (web != null)
				sShown += ": " + shadowOf((WebView) web).getLastLoadData().data.replaceAll("(?s).*<h2>(.*?)</h2>.*", "$1");
			System.out.println("Dialog:  " + sShown);
		}
		save(activity.getWindow().getDecorView(), "target/start.png");
	}

	private static String text(MainActivity activity, int iID)
	{
		return ((TextView) activity.findViewById(iID)).getText().toString();
	}

	static void save(View view, String sFile) throws Exception
	{
		// The bitmap takes the view's laid-out size, so the view must already be measured; PNG
		// output ignores the quality value 100.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(sFile))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
