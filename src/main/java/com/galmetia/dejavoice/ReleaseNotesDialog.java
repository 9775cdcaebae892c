/*
 * Shows the release notes as HTML in a dialog. onCreate reads the app's version name and loads the
 * text of "releasenotes.txt" through Utility.getAssetAsString. It turns Windows line endings into
 * Unix ones and puts the app name and version into a placeholder heading. initializeView then
 * builds the layout and loads the HTML into the WebView. Taps on links are handed to an external
 * viewer, and the OK button dismisses the dialog.
 */
package com.galmetia.dejavoice;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

public class ReleaseNotesDialog extends Dialog 
{
	private static final String TAG = "ReleaseNotesActivity";
	
	/**
	 * These views come from R.layout.releasenotes. They are null until initializeView runs.
	 */
	private WebView		m_cWebViewReleaseNotes = null;
	private TextView	m_cTextViewHeader = null;
	/**
	 * Holds the processed HTML. It is built in onCreate before initializeView reads it.
	 */
	private String		m_sReleaseNotes = null;	
	private Button		m_cButtonOK = null;
	
	public ReleaseNotesDialog(Context context)
	{
		super(context);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		
		PackageManager manager = getContext().getPackageManager();
		
		PackageInfo info   = null;
        try
		{
        	info = manager.getPackageInfo(getContext().getPackageName(), 0);
		}
        catch (Exception e)
		{
		}
        
        m_sReleaseNotes = Utility.getAssetAsString(getContext(), "releasenotes.txt");
        
		// Windows -> Unix line endings
		m_sReleaseNotes = m_sReleaseNotes.replace("\r\n", "\n");
		
		String sTitle = "<h2>" + getContext().getString(R.string.app_name) + " " + info.versionName + "</h2>";
		
		m_sReleaseNotes = m_sReleaseNotes.replace("<h2>AppName</h2>", sTitle);
		
		initializeView();
    }
    
    protected void initializeView()
    {
		// Android needs window features requested before setContentView, so this call has to stay
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
 		setContentView(R.layout.releasenotes);

        m_cWebViewReleaseNotes	= (WebView) findViewById(R.id.WebViewReleaseNotes);
        m_cTextViewHeader		= (TextView) findViewById(R.id.TextViewHeader);
        m_cButtonOK				= (Button) findViewById(R.id.ButtonOK);
        
        // The header stays in the layout but is hidden. It still gets its colour and font below,
        // so showing it later needs no other change.
        findViewById(R.id.TextViewHeader).setVisibility(View.GONE);
        
        m_cWebViewReleaseNotes.loadData(m_sReleaseNotes, "text/html", "utf-8");
		m_cTextViewHeader.setTextColor(0xFFFFFFFF);
		
        // open links in browser
        m_cWebViewReleaseNotes.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
            	// Each link tap becomes an ACTION_VIEW intent for the URL. Returning true stops
            	// the WebView from loading the page itself.
            	Intent intent = new Intent(Intent.ACTION_VIEW);
            		
            	intent.setData(Uri.parse(url));
            	getContext().startActivity(intent);
            	
                return true;
            }
        });
        
        m_cButtonOK.setOnClickListener( new View.OnClickListener()
        {
			@Override
			public void onClick(View arg0) 
			{
				dismiss();
			}
        });
        
		// Set font
		BaseActivity.updateFont(m_cTextViewHeader);
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
    }
}
