/*
 * Supplies the shared base for the app's activities: onCreate loads a normal and a bold typeface
 * into static fields, and the updateFont overloads reapply them to the title, to view trees and to
 * text fields. It also builds the title bar and a managed options dialog from hook methods that
 * subclasses override, and it shows text-entry and yes/no prompts. initializeTitleBar asks
 * getTitleBarOptions for extra buttons, and its More button opens dialog
 * DIALOG_SHOW_TITLEBAR_OPTIONS. That dialog is filled from getTitleBarMenuItems and reports the
 * picked entry to onTitleBarMenuItem. The yes/no prompt keeps its dialog and listener in fields,
 * so spoken commands can answer it until it is dismissed.
 */
package com.galmetia.dejavoice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public class BaseActivity extends Activity {
	
	public static final String TAG = "BaseActivity";
	
	public static final String EXTRA_PICKER_MODE = "pickerMode";
	
	/**
	 * Shared by every instance and set by loadFont. While either one is null, the updateFont
	 * overloads leave typefaces untouched, and only the span step of the TextView overload still
	 * runs.
	 */
	protected static Typeface FontNormal = null;
	protected static Typeface FontBold = null;
	
	/**
	 * Managed dialog ID handled in onCreateDialog and onPrepareDialog, so subclasses that add
	 * their own managed dialogs need other IDs.
	 */
	protected final int DIALOG_SHOW_TITLEBAR_OPTIONS = 5761800;
		
	/**
	 * One choice for showEditPromptWithRadioOptions. ID is compared with the preselected ID, Label
	 * is shown on the button, and the whole option is attached as the button's tag and handed back
	 * to the listener.
	 */
	public static class RadioOption {
		public long ID = 0;
		public String Label = null;
		public Object Object = null;
		
		public RadioOption (long lID, String sLabel, Object oObject) {
			ID = lID;
			Label = sLabel;
			Object = oObject;
		}
		
		public RadioOption (long lID, String sLabel) {
			this (lID, sLabel, null);
		}
	}
	
	/**
	 * BUTTONOK and BUTTON1 share the value 1, and BUTTONCANCEL and BUTTON2 share 2. The OK/Cancel
	 * overloads of showEditPrompt pass OK as the first button and Cancel as the second, so a
	 * listener can test either name.
	 */
	public interface OnEditPromptListener {
		public static final int BUTTONOK = 1;
		public static final int BUTTONCANCEL = 2;
		
		public static final int BUTTON1 = 1;
		public static final int BUTTON2 = 2;
		public static final int BUTTON3 = 3;
		
		public void onEditPrompt (String sText, int iButton);
	}
	
	public interface OnEditPromptWithRadioOptionsListener {
		public void onEditPrompt (String sText, RadioOption cSelectedOption, boolean bOK);
	}
	
	public interface OnEditPromptWithCheckBoxListener {
		public void onEditPrompt (String sText, boolean bChecked, boolean bOK);
	}
	
	/**
	 * Describes one extra title bar button. initializeTitleBar creates its ImageView, stores it in
	 * TitleBarView so the subclass can reach it later, and puts it in the left container when
	 * LeftSide is true, otherwise in the right one.
	 */
	public static class TitleBarOption {
		public int ResourceID = 0;
		public View.OnClickListener Listener = null;
		public View TitleBarView = null;
		public boolean LeftSide = false;
		
		public TitleBarOption (int iResourceID, View.OnClickListener oListener, boolean bLeftSide) {
			ResourceID = iResourceID;
			Listener = oListener;
			LeftSide = bLeftSide;
		}
		
		public TitleBarOption (int iResourceID, View.OnClickListener oListener) {
			this (iResourceID, oListener, false);
		}
	}
	
	/**
	 * Created in onCreate, so it is bound to the looper of the thread running onCreate.
	 */
	protected Handler m_cHandler = null;
	
	/**
	 * Non-null only while a prompt from showVoiceConfirmationPrompt is showing. The dismiss
	 * listener clears both fields, and isVoiceConfirmationDialogVisible tests this one.
	 */
	protected Dialog m_cDialogVoiceConfirmation = null;
	protected OnVoiceConfirmationPromptListener m_cVoiceConfirmationListener = null;
	
	public interface OnVoiceConfirmationPromptListener {
		public void onVoiceConfirmation (boolean bConfirmed);
	}

	
	/**
	 * Must run after the content view is set, because it looks up title bar views by ID. Each
	 * option from getTitleBarOptions becomes an ImageView that fills the bar height, scales to fit
	 * and is added in list order to its side's container. A null list adds nothing.
	 */
	protected void initializeTitleBar(boolean bIncludeMore) {
		ImageView viewMore = (ImageView)findViewById(R.id.imageButtonMore);
		if (viewMore != null) {
			viewMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialog(DIALOG_SHOW_TITLEBAR_OPTIONS);
				}			
			});
		}

		ArrayList<TitleBarOption> options = getTitleBarOptions();
		
		LinearLayout layoutExtraOptionsLeft = (LinearLayout)findViewById(R.id.linearLayoutExtraTitleBarOptionsLeft);

		
		if (options != null) {
			LinearLayout layoutExtraOptions = (LinearLayout)findViewById(R.id.linearLayoutExtraTitleBarOptions);
				
			for (TitleBarOption option : options) {
				ImageView imageButton = new ImageView(getContext());
				
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
				imageButton.setLayoutParams(param);
				imageButton.setBackgroundResource(R.drawable.button_selector);
				imageButton.setImageResource(option.ResourceID);
				imageButton.setOnClickListener(option.Listener);
				imageButton.setAdjustViewBounds(true);
				imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
				option.TitleBarView = imageButton;
				if (option.LeftSide)
					layoutExtraOptionsLeft.addView(imageButton);
				else
					layoutExtraOptions.addView(imageButton);
			}
		}
		
		TextView textViewTitle = (TextView)findViewById(R.id.textViewTitle);
		// Needs a textViewTitle view in the layout, since the TextView overload reads its text.
		updateFont(textViewTitle);

		// bIncludeMore only toggles visibility; the click listener above is attached either way.
		showTitleBarOptionMore(bIncludeMore);
	}
		
	
	/**
	 * GONE takes the button out of the layout, so a hidden More button uses no space in the bar.
	 */
	protected void showTitleBarOptionMore (boolean bShowMoreOption) {
		View view = findViewById(R.id.imageButtonMore);
		if (view != null)  {
			view.setVisibility(bShowMoreOption ? View.VISIBLE : View.GONE);
		}
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		m_cHandler = new Handler();
		
		// Loads both typefaces before subclasses build their views, so their updateFont calls find
		// the fields set.
		loadFont (getContext(), 0);
	}


	/**
	 * Dialogs, title bar buttons and the font loader all get their context here, so an override
	 * changes all of them.
	 */
	protected Context getContext() {
		return this;
	}
	

	protected DisplayMetrics getDisplayMetrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		return metrics;
	}

	
	/**
	 * Looks up the platform's status_bar_height dimension by name and converts it to pixels.
	 * Returns 0 when the identifier is not found.
	 */
	public int getStatusBarHeight() { 
	      int result = 0;
	      int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
	      if (resourceId > 0) {
	          result = getResources().getDimensionPixelSize(resourceId);
	      } 
	      return result;
	}

	
	/**
	 * Walks the tree depth-first: TextView children are restyled and view groups are descended
	 * into. Other views are left alone.
	 */
	public static void updateAllFonts(ViewGroup viewGroup) {
		int iCount = viewGroup.getChildCount();
		for (int i=0; i<iCount; i++) {
			View view = viewGroup.getChildAt(i);
			if (view instanceof TextView)
				updateFont ((TextView)view);
			else if (view instanceof EditText)
				updateFont ((EditText)view);
			else if (view instanceof ViewGroup)
				updateAllFonts ((ViewGroup)view);
		}
	}
	
	
	public static void updateFont(Dialog dlg) {
		TextView view = (TextView)dlg.findViewById(android.R.id.message);
		if (0 != 0) {
			ViewParent parent = view.getParent();
			if ((parent != null) && (parent instanceof ScrollView))	{
			    parent = parent.getParent();
				if (parent instanceof LinearLayout) {
					parent = parent.getParent();
					if (parent instanceof LinearLayout) {
						updateAllFonts((LinearLayout)parent);
					}
				}
			}
		}
	}
	
	/**
	 * A view whose current typeface is bold gets FontBold, and anything else gets FontNormal. Both
	 * are set with style NORMAL, so the platform does not add synthetic bold on top of the bold
	 * face. The subpixel flag is OR-ed in, so the other paint flags survive.
	 */
	public static void updateFont(TextView view) {
		CharSequence sequence = view.getText();

		if ((FontNormal != null) && (FontBold != null)) {
			if ((view.getTypeface() != null) && view.getTypeface().isBold()) {
				view.setTypeface(FontBold, Typeface.NORMAL);
			} else {
				view.setTypeface(FontNormal, Typeface.NORMAL);
			}
			view.setPaintFlags(view.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		}
		

		// Only applies when the text object is a SpannableString; styling inside other
		// CharSequence types keeps its StyleSpans.
		if (sequence instanceof SpannableString) {
			SpannableString spannableString = (SpannableString)sequence;
			Object[] spans = spannableString.getSpans(0, spannableString.length(), Object.class);
			if (spans == null)
				return;
			
			int iCount = spans.length;
			// The span array was fetched once, so the replacement spans added in this loop are not
			// revisited. Every StyleSpan, whatever its style, is swapped: a StyleSpan on
			// characters 4 to 9 becomes a FontBoldTypefaceSpan on 4 to 9.
			for (int i=0; i<iCount; ++i) {
				if (spans[i] instanceof StyleSpan) {
					StyleSpan styleSpan = (StyleSpan)spans[i];

					// replace the style span with the custom bold typeface span
					spannableString.setSpan (new FontBoldTypefaceSpan("normal"), spannableString.getSpanStart(styleSpan), spannableString.getSpanEnd(styleSpan), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);							

					// Removed only after the new span is set, because the new span's start and end
					// are read from this one.
					spannableString.removeSpan(styleSpan);
				}
			}
		}
	}

	/**
	 * Same typeface choice as the TextView overload, without the span rewrite.
	 */
	public static void updateFont(EditText text) {

		if ((FontNormal != null) && (FontBold != null)) {
			if ((text.getTypeface() != null) && text.getTypeface().isBold()) {
				text.setTypeface(FontBold, Typeface.NORMAL);
			} else {
				text.setTypeface(FontNormal, Typeface.NORMAL);
			}
			text.setPaintFlags(text.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		}
	}

	

	
	/**
	 * Overwrites both static fields, so the last call affects every view restyled afterward in any
	 * activity.
	 */
	public static void loadFont (Context cContext, int iFontID) {
		FontNormal = getFont(cContext, iFontID, false);
		FontBold = getFont(cContext, iFontID, true);
	}
	
	
	/**
	 * Reads the face from the app's assets on each call and creates a new Typeface every time;
	 * bBold chooses between the normal and the bold file.
	 */
	public static Typeface getFont (Context cContext, int iFontID, boolean bBold) {
		Typeface typeface = null;
		
		if (!bBold) {
			typeface = Typeface.createFromAsset(cContext.getAssets(), "fonts/Solomon_Normal.otf");
		} else {
			typeface = Typeface.createFromAsset(cContext.getAssets(), "fonts/Solomon_Bold.otf");
		}
		
		return typeface;
	}

	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once per ID and reused, and onPrepareDialog refreshes them
		// before each show. Other IDs return the superclass result.
		Dialog dlg = super.onCreateDialog(id);
		
		switch (id) {
			case DIALOG_SHOW_TITLEBAR_OPTIONS:
				GenericOptionList genericDlg = new GenericOptionList(getContext(), null);
				genericDlg.setSize(GenericOptionList.SIZE_LARGE);
				// Created now, so onPrepareDialog finds its list view on hosts that prepare first.
				genericDlg.create();
				// The picked option is forwarded to onTitleBarMenuItem only when the dialog was
				// not cancelled and a result is set, so closing it without a choice does nothing.
				genericDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						GenericOptionList genericDlg = (GenericOptionList)dialog;
						if (!genericDlg.m_bCanceled) {
							GenericOptionList.GenericOption option = (GenericOptionList.GenericOption)genericDlg.m_oResult;
							if (option != null) {
								onTitleBarMenuItem(option);
							}
						}
					}
				});


				// Requests long-press haptic feedback when the list appears.
				genericDlg.m_iHapticModeOnShow = HapticFeedbackConstants.LONG_PRESS;
				genericDlg.setOnShowListener(new GenericOptionList.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
					}
				});

				dlg = genericDlg;
				break;
		}
		
		return dlg;
	}
	

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
			case DIALOG_SHOW_TITLEBAR_OPTIONS: {
				// Runs before every show. The entries are rebuilt from getTitleBarMenuItems, which
				// must return a list here because toArray is called on it. The cancel flag is
				// reset so an earlier cancel cannot suppress this choice. Icons are sized to 50
				// density-independent pixels, so at density 2.0 they are 100 by 100 pixels.
				DisplayMetrics dm = App.getDisplayMetrics(getContext());		
				GenericOptionList genericDlg = (GenericOptionList)dialog;
				ArrayList<GenericOptionList.GenericOption> options = getTitleBarMenuItems();
				genericDlg.m_bCanceled = false;
				genericDlg.updateOptions(options.toArray(new GenericOptionList.GenericOption[options.size()]));
				genericDlg.m_iImageWidth = (int)(dm.density * 50);
				genericDlg.m_iImageHeight = (int)(dm.density * 50);
				break;
			}
		}
	}


	/**
	 * Hook that supplies the More dialog's entries; the base has none and returns null.
	 */
	protected ArrayList<GenericOptionList.GenericOption> getTitleBarMenuItems() {
		return null;
	}

	
	/**
	 * Hook called with the option picked in the More dialog; the base ignores it and returns
	 * false.
	 */
	protected boolean onTitleBarMenuItem (GenericOptionList.GenericOption option) {
		return false;
	}
	
	
	
	/**
	 * Hook for extra title bar buttons; null means none.
	 */
	protected ArrayList<TitleBarOption> getTitleBarOptions() {
		return null;
	}

	
	/**
	 * Defaults to plain text with each word capitalised.
	 */
	protected void showEditPrompt(String sLabel, String sExistingValue, 
			OnEditPromptListener listener) {
		showEditPrompt (sLabel, sExistingValue, 
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS,
				listener);
	}
	
	
	protected void showEditPrompt(String sLabel, String sExistingValue, int iInputType,
			OnEditPromptListener listener) {
		// Shows OK as the first button, Cancel as the second and no third, so the listener
		// receives BUTTON1 or BUTTON2.
		showEditPrompt (sLabel, sExistingValue, getString(R.string.ok), getString(R.string.cancel), null, iInputType, listener);
	}

	
	/**
	 * A button whose label is null or empty is left out. Each button reports the current text and
	 * its button number, and AlertDialog closes the dialog after the click. With a null listener
	 * the click only closes it.
	 */
	protected void showEditPrompt(String sLabel, String sExistingValue, 
			String sButton1, String sButton2, String sButton3,
			int iInputType, final OnEditPromptListener listener) {
		Context context = getDialogContext();
		
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		final EditText input = new EditText(context);

		if ((sExistingValue != null) && (sExistingValue.length() > 0)) {
			input.setText(sExistingValue);
		}

		input.setInputType (iInputType);

		dlg.setTitle(R.string.app_name);
		dlg.setMessage(sLabel);
		dlg.setView(input);

		if ((sButton1 != null) && (sButton1.length() > 0)) {
			dlg.setPositiveButton(sButton1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null)
						listener.onEditPrompt(input.getText().toString(), OnEditPromptListener.BUTTON1);
				}
			});
		}

		if ((sButton2 != null) && (sButton2.length() > 0)) {
			dlg.setNegativeButton(sButton2, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null)
						listener.onEditPrompt(input.getText().toString(), OnEditPromptListener.BUTTON2);
				}
			});
		}

		if ((sButton3 != null) && (sButton3.length() > 0)) {
			dlg.setNeutralButton(sButton3, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null)
						listener.onEditPrompt(input.getText().toString(), OnEditPromptListener.BUTTON3);
				}
			});
		}

		AlertDialog dialog = dlg.create();
		// Asks for the soft keyboard to open with the dialog, so typing can start at once.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		// Moves the cursor past the preset text: a value of "Home" leaves the caret at position 4.
		if ((sExistingValue != null) && (sExistingValue.length() > 0)) {
			input.setSelection(input.getText().length());
		}

		dialog.show();
		updateFont(dialog);
	}

	
	/**
	 * The options array must be non-null, since its length sizes the loop. The edit field sits
	 * above a RadioGroup in one vertical layout, and a button whose option ID equals
	 * lSelectedRadioOptionID starts checked. If no ID matches, nothing is checked and the listener
	 * can receive a null option.
	 */
	protected void showEditPromptWithRadioOptions(String sLabel, String sExistingValue, int iInputType,
			RadioOption[] options, long lSelectedRadioOptionID,
			final OnEditPromptWithRadioOptionsListener listener) {
		Context context = getDialogContext();
		
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		final EditText input = new EditText(context);
		final LinearLayout layoutRadioOptions = new LinearLayout(context);

		if ((sExistingValue != null) && (sExistingValue.length() > 0)) {
			input.setText(sExistingValue);
		}

		input.setInputType (iInputType);
		input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		layoutRadioOptions.addView(input);
		
		layoutRadioOptions.setOrientation(LinearLayout.VERTICAL);
		RadioGroup radioGroup = new RadioGroup(context);
		radioGroup.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		layoutRadioOptions.addView(radioGroup);

		int iCount = options.length;
		
		for (int i=0; i<iCount; ++i) {
			RadioButton radioButton = new RadioButton(context);
			radioButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			radioButton.setText(options[i].Label);
			radioButton.setTag(options[i]);
			
			radioGroup.addView(radioButton);
			
			if (options[i].ID == lSelectedRadioOptionID) {
				radioButton.setChecked(true);
			}
		}
		
		dlg.setTitle(R.string.app_name);
		dlg.setMessage(sLabel);
		dlg.setView(layoutRadioOptions);
		
		dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Finds the RadioGroup by scanning the layout's children, reads its checked button
				// and takes the RadioOption from that button's tag; OK reports it with bOK true.
				if (listener != null) {
					int iCount = layoutRadioOptions.getChildCount();
					
					RadioOption radioOption = null;
					for (int i=0; i<iCount; ++i) {
						if (layoutRadioOptions.getChildAt(i) instanceof RadioGroup) {
							RadioGroup radioGroup = (RadioGroup)layoutRadioOptions.getChildAt(i);
							RadioButton radioButton = (RadioButton)radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
							if ((radioButton != null) && radioButton.isChecked()) {
								radioOption = (RadioOption)radioButton.getTag();
							}
						}
					}
								
					listener.onEditPrompt(input.getText().toString(), radioOption, true);
				}
			}
		});

		dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Cancel also reports the text and the current selection, with bOK false, so that
				// flag is the only difference from OK.
				if (listener != null) {
					int iCount = layoutRadioOptions.getChildCount();
					
					RadioOption radioOption = null;
					for (int i=0; i<iCount; ++i) {
						if (layoutRadioOptions.getChildAt(i) instanceof RadioGroup) {
							RadioGroup radioGroup = (RadioGroup)layoutRadioOptions.getChildAt(i);
							RadioButton radioButton = (RadioButton)radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
							if ((radioButton != null) && radioButton.isChecked()) {
								radioOption = (RadioOption)radioButton.getTag();
							}
						}
					}

					listener.onEditPrompt(input.getText().toString(), radioOption, false);
				}
			}
		});
		
		
		Dialog dialog = dlg.create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		if ((sExistingValue != null) && (sExistingValue.length() > 0)) {
			input.setSelection(input.getText().length());
		}

		dialog.show();
		updateFont(dialog);
	}
	
	
	/**
	 * Lays out the edit field above a check box; both buttons report the text and the box's state,
	 * with true for OK and false for Cancel.
	 */
	protected void showEditPromptWithCheckBox(String sLabel, String sExistingValue, int iInputType,
			boolean bChecked, String sCheckLabel,
			final OnEditPromptWithCheckBoxListener listener) {
		Context context = getDialogContext();
		
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		final EditText input = new EditText(context);
		final LinearLayout layout = new LinearLayout(context);
		final CheckBox checkBox = new CheckBox(context);

		if ((sExistingValue != null) && (sExistingValue.length() > 0)) {
			input.setText(sExistingValue);
		}

		input.setInputType (iInputType);
		checkBox.setText(sCheckLabel);
		checkBox.setChecked(bChecked);
		
		layout.setOrientation (LinearLayout.VERTICAL);
		layout.addView(input);
		layout.addView(checkBox);
		

		dlg.setTitle(R.string.app_name);
		dlg.setMessage(sLabel);
		dlg.setView(layout);

		dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null)
					listener.onEditPrompt(input.getText().toString(), checkBox.isChecked(), true);
			}
		});

		dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null)
					listener.onEditPrompt(input.getText().toString(), checkBox.isChecked(), false);
			}
		});

		AlertDialog dialog = dlg.create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		if ((sExistingValue != null) && (sExistingValue.length() > 0)) {
			input.setSelection(input.getText().length());
		}

		dialog.show();
		updateFont(dialog);
	}


	@SuppressLint("NewApi")
	protected Context getDialogContext() {
		Context context;

		// From Honeycomb on, dialogs use a Holo Light dialog theme wrapper; older versions use the
		// activity context as it is.
		if (App.GetSdkVersion() >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			context = getDialogContext11();
		} else {
			context = getContext();
		}
		
		return context;
	}
	
	
	@SuppressLint("NewApi")
	protected Context getDialogContext11() {
		return new ContextThemeWrapper(getContext(), android.R.style.Theme_Holo_Light_Dialog);
	}
	
	
	/**
	 * Stores the dialog and listener after show, so onVoiceConfirmationDialogVoiceCommand can
	 * answer it. A tap or a spoken answer closes the prompt, and the dismiss listener then clears
	 * both fields.
	 */
	protected void showVoiceConfirmationPrompt(String sMessage, final OnVoiceConfirmationPromptListener listener) {
		Context context = getDialogContext();
		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		
		dlg.setTitle(R.string.app_name);
		dlg.setMessage(sMessage);

		dlg.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onVoiceConfirmation(true);
				}
			}
		});
		
		dlg.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onVoiceConfirmation(false);
				}
			}
		});
		
		final AlertDialog dialog = dlg.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dlg) {
				m_cDialogVoiceConfirmation = null;
				m_cVoiceConfirmationListener = null;
			}
		});
		dialog.show();
		updateFont(dialog);
		
		m_cDialogVoiceConfirmation = dialog;
		m_cVoiceConfirmationListener = listener;
	}

	
	/**
	 * Only the yes/no prompt counts as a voice dialog here; subclasses can widen both this and
	 * onVoiceDialogCommand.
	 */
	protected boolean isVoiceDialogVisible() {
		return isVoiceConfirmationDialogVisible();
	}
	
	
	protected void onVoiceDialogCommand(String sCommand) {
		if (isVoiceConfirmationDialogVisible()) {
			onVoiceConfirmationDialogVoiceCommand(sCommand);
		}
	}
	
	
	protected boolean isVoiceConfirmationDialogVisible() {
		return (m_cDialogVoiceConfirmation != null);
	}
	
	
	/**
	 * Ignores null or empty commands and any command that arrives with no prompt showing. The
	 * listener is called before dismiss, while the fields still hold it. For example, "No." loses
	 * its period, matches "no", reports false and dismisses, while "maybe" matches nothing and
	 * leaves the prompt open.
	 */
	protected void onVoiceConfirmationDialogVoiceCommand(String sCommand) {
		if ((sCommand == null) || (sCommand.length() == 0)) {
			return;
		}

		if (m_cDialogVoiceConfirmation == null) {
			return;
		}
		
		// strip trailing '.'
		if (sCommand.endsWith(".")) {
			// Only one period is removed, so "Yes.." becomes "Yes." and matches nothing.
			sCommand = sCommand.substring(0, sCommand.length() - 1);
		}

		// 	Yes
		if (sCommand.equalsIgnoreCase("yes")) {
			if (m_cVoiceConfirmationListener != null) {
				m_cVoiceConfirmationListener.onVoiceConfirmation(true);
			}

			m_cDialogVoiceConfirmation.dismiss();

		} else if (sCommand.equalsIgnoreCase("no") ||
				sCommand.equalsIgnoreCase("know") ||		// if speech recognition didn't hear the correct match, fall back to backup matches.
				sCommand.equalsIgnoreCase("now")) {
			if (m_cVoiceConfirmationListener != null) {
				m_cVoiceConfirmationListener.onVoiceConfirmation(false);
			}
		
			m_cDialogVoiceConfirmation.dismiss();
		}
	}
	
	
}
