/*
 * Extends the shared base for screens that edit one record, taking the record ID from the
 * launching intent. Save and cancel appear both as title bar buttons and as entries in the More
 * dialog, and a delete entry is added only for a record that already exists. Save and cancel set
 * m_bCancel and finish the activity, and onDelete does nothing here.
 */
package com.galmetia.dejavoice;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

public class BaseEditActivity extends BaseActivity {

	public static final String TAG = "BaseEditActivity";

	/**
	 * Intent extra key for the record ID. A missing extra leaves m_lRecordID at 0, which
	 * getTitleBarMenuItems treats as a new record and shows no Delete entry.
	 */
	public static String EXTRA_RECORDID = "extraRecordID";

	protected long m_lRecordID = 0;
	/**
	 * Set by onSave and onCancel just before finish, recording which of them closed the screen.
	 */
	protected boolean m_bCancel = false;
	
	protected final int MENUOPTION_SAVE = 1;
	protected final int MENUOPTION_CANCEL = 2;
	protected final int MENUOPTION_DELETE = 3;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if ((intent != null) && (intent.hasExtra(EXTRA_RECORDID))) {
			m_lRecordID = intent.getLongExtra(EXTRA_RECORDID, 0);
		}
	}

	
	@Override
	protected ArrayList<TitleBarOption> getTitleBarOptions() {
		ArrayList<TitleBarOption> arrayOptions = new ArrayList<TitleBarOption>();
		
		// Save goes on the right side of the bar; Cancel, passed true, goes on the left.
		TitleBarOption option = new TitleBarOption(R.drawable.title_save_light, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSave();
			}
		});
		
		arrayOptions.add(option);

		
		TitleBarOption option2 = new TitleBarOption(R.drawable.menu_cancel_light, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancel();
			}
		}, true);
		
		arrayOptions.add(option2);
		
		return arrayOptions;
	}
	
	
	protected void onCancel() {
		m_bCancel = true;
		finish();
	}
	
	
	protected void onSave() {
		m_bCancel = false;
		finish();
	}
	
	
	protected void onDelete() {
		// override in subclass
	}
	
	
	@Override
	protected ArrayList<GenericOptionList.GenericOption> getTitleBarMenuItems() {
		// Starts from the superclass list so its items come first; the base returns null, so a new
		// list is made.
		ArrayList<GenericOptionList.GenericOption> options = super.getTitleBarMenuItems();
		
		if (options == null)
			options = new ArrayList<GenericOptionList.GenericOption>();
	
		options.add(new GenericOptionList.GenericOption (MENUOPTION_SAVE, getString (R.string.save), R.drawable.menu_save_dark ));
		options.add(new GenericOptionList.GenericOption (MENUOPTION_CANCEL, getString (R.string.cancel), R.drawable.menu_cancel_dark ));
		
		if (m_lRecordID > 0) {
			options.add(new GenericOptionList.GenericOption (MENUOPTION_DELETE, getString (R.string.delete), R.drawable.menu_trash_dark ));
		}
		
		return options;
	}
	
	
	@Override
	protected boolean onTitleBarMenuItem (GenericOptionList.GenericOption option) {
		// Always returns false, and an unknown ID does nothing.
		boolean bResult = false;
		
		switch (option.m_iID) {
			case MENUOPTION_SAVE: onSave(); break;
			case MENUOPTION_CANCEL: onCancel(); break;
			case MENUOPTION_DELETE: onDelete(); break;
		}
		
		return bResult;
	}

}
