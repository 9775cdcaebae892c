/*
 * Puts one save button on the title bar of settings screens. Its click calls onSave, which here
 * only closes the screen, so a subclass can override onSave to store its values before finishing.
 */
package com.galmetia.dejavoice;

import android.view.View;

import java.util.ArrayList;

public class BaseSettingsActivity extends BaseActivity
{
	public static final String TAG = "BaseSettingsActivity";
	
	protected final int MENUOPTION_SAVE = 1;
	
	protected void onSave()
	{
		finish();
	}
	
	@Override
	protected ArrayList<TitleBarOption> getTitleBarOptions()
	{
		ArrayList<TitleBarOption> arrayOptions = new ArrayList<TitleBarOption>();
		TitleBarOption option = new TitleBarOption( R.drawable.title_save_light, new View.OnClickListener() {
			public void onClick( View v ) {
				onSave();
			}
		});
		arrayOptions.add( option );
		
		return arrayOptions;
	}
}
