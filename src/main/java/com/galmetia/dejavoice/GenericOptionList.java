/*
 * Modal list dialog that shows an array of arbitrary objects and reports the user's choice through
 * public fields. Callers set m_sTitle, multi-select and the default index before show(), because
 * onCreate and onStart read them. onCreate builds the list and calls updateOptions, which picks
 * the row style from the first option's type and seeds m_bSelected. The inner adapter renders
 * GenericOption, CategoryInfo, MenuItem or plain toString rows. In single-select mode a click
 * stores the object in m_oResult and dismisses, while cancel sets m_bCanceled; in multi-select
 * mode clicks toggle checked flags in place and the dialog stays open.
 */
package com.galmetia.dejavoice;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

////////////////////////////////////////////////////////////////////////
///
/// class GenericOptionList
///
////////////////////////////////////////////////////////////////////////
public class GenericOptionList extends Dialog {
	
	/**
	 * Row styles: LARGE uses 30sp labels and NORMAL and ICON use 20sp, while SMALL keeps the
	 * layout's own text size. Only ICON shows the icon and color-box column.
	 */
	public static final int SIZE_NORMAL = 0;
	public static final int SIZE_LARGE = 1;
	public static final int SIZE_ICON = 2;
	public static final int SIZE_SMALL = 3;

	
	private ListView				m_cListViewOptions = null;
	private GenericOptionAdapter	m_cAdapter = null;				// the adapter for the list view
	private Context 				m_cContext = null;
	private int						m_iSize = SIZE_NORMAL;			// normal, large or icon size
	private int						m_iLayoutResourceID = R.layout.generic_option_entry;
	private boolean					m_bMultiSelect = false;			// if true (checkbox) then not dismissed when clicked

	private Handler					m_handler = null;
	
	/**
	 * Public so callers can read the outcome after dismissal. m_oResult is the clicked object
	 * itself, not an index, and stays null unless an item was clicked in single-select mode.
	 */
	public Object[]					m_oOptions = null;
	public Object					m_oResult = null;
	public String					m_sTitle = null;				// only if set will title bar be shown
	public boolean					m_bCanceled = false;

	/**
	 * Parallel to m_oOptions. updateOptions rebuilds it, each multi-select click flips one entry,
	 * and it is null when there are no options.
	 */
	public boolean[]				m_bSelected = null;				// selection status of the options

	protected int					m_iIndex = -1;					// the index in the list to set to at the start

	/**
	 * Largest intrinsic size among the GenericOption drawables, applied to every icon so rows line
	 * up. Both stay 0 when only resource IDs are used, and icons then keep their layout size.
	 */
	protected int 					m_iImageWidth = 0;				// icon image width (used if icons in list)
	protected int 					m_iImageHeight = 0;				// icon image height (used if icons in list)

	protected OnShowListener 		m_cOnShowListener = null;
	public int 						m_iHapticModeOnShow = -1;		// if >= 0, when dialog shows, perform a haptic feedback

	/**
	 * 0 means the density has not been measured yet; dipToPixel fills it on first use.
	 */
	protected float					m_fDensity = 0;					// pixel density for dip conversion

	
	////////////////////////////////////////////////////////////////////////
	/// constructor
	////////////////////////////////////////////////////////////////////////
	public GenericOptionList(Context context, Object[] oOptions) {
		super(context);
		
		m_oOptions = oOptions;
		m_cContext = context;

		m_handler = new Handler();
	}

	////////////////////////////////////////////////////////////////////////
	/// setSize
	////////////////////////////////////////////////////////////////////////
	public void setSize(int iSize) {
		m_iSize = iSize;
	}

	////////////////////////////////////////////////////////////////////////
	/// onCreate
	////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before setContentView, because Android refuses window feature requests once
		// content is set.
		if (m_sTitle == null) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else {
			setTitle(m_sTitle);
		}

		setContentView(R.layout.generic_option_list);
		m_cListViewOptions = (ListView)findViewById(R.id.ListViewOptions);	
		
		// Needs the list view found just above. updateOptions also installs a fresh adapter and
		// may switch to SIZE_ICON, which overrides an earlier setSize.
		updateOptions(m_oOptions);
	
		m_cListViewOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int iCount = m_oOptions.length;
				
				// Single-select returns the clicked object itself and closes at once.
				if (!m_bMultiSelect) {
					m_oResult = m_oOptions[position];
					dismiss();
				} else {
					// GenericOption toggles checked and active together, so the row shows both the
					// check mark and the highlighted background.
					if (m_oOptions[position] instanceof GenericOption) {
						GenericOption entry = (GenericOption)m_oOptions[position];
						
						if (!entry.m_bChecked) {
							entry.m_bActive = true;
							entry.m_bChecked = true;
						} else {
							entry.m_bActive = false;
							entry.m_bChecked = false;
						}
						
						m_cAdapter.notifyDataSetChanged();
					} else if (m_oOptions[position] instanceof CategoryInfo) {
						// The Unfiled rules below cast every option to CategoryInfo, so this
						// branch assumes the list holds only categories. Example: with Unfiled
						// checked, checking Work unchecks Unfiled; checking Unfiled again then
						// unchecks Work and every other entry.
						CategoryInfo entry = (CategoryInfo)m_oOptions[position];
						
						if (entry.m_bChecked) {
							entry.m_bChecked = false;						// toggle check
						} else {
							entry.m_bChecked = true;
						}
						
						if (entry.m_iSpecialCode == Categories.SPECIALCODE_UNFILED && entry.m_bChecked) {		// if Unfiled is checked, uncheck all other categories - they are superfluous
							// uncheck all other
							for (int i = 0; i < iCount; i++) {
								if (i != position) {
									((CategoryInfo)m_oOptions[i]).m_bChecked = false;
								}
							}
						} else if (entry.m_iSpecialCode != Categories.SPECIALCODE_UNFILED) {					// uncheck Unfiled when a category is selected - it is superfluous
							// uncheck the actual unfiled category - it is superfluous
							for (int i = 0; i < iCount; i++) {
								// Only the first Unfiled entry found is unchecked.
								if (((CategoryInfo)m_oOptions[i]).m_iSpecialCode == Categories.SPECIALCODE_UNFILED) {
									((CategoryInfo)m_oOptions[i]).m_bChecked = false;
									break;
								}
							}
						}

						m_cAdapter.notifyDataSetChanged();		// this is what checks or unchecks the clicked category (not a callback or so!)
					}

					// Runs for every item type in multi-select mode. m_bSelected flips only at the
					// clicked position, so entries unchecked by the Unfiled rule keep their
					// earlier m_bSelected value.
					if (m_bMultiSelect && m_bSelected != null) {
						if (m_bSelected[position]) {
							m_bSelected[position] = false;
						} else {
							m_bSelected[position] = true;
						}

						m_cAdapter.notifyDataSetChanged();
					}
				}
			};
		});

		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// In multi-select mode a cancel leaves m_bCanceled false, so the states toggled
				// before cancelling stand as the result.
				if (!m_bMultiSelect) {
					m_bCanceled = true;
				}
			}
		});
	}

	////////////////////////////////////////////////////////////////////////
	/// updateOptions
	////////////////////////////////////////////////////////////////////////
	public void updateOptions(Object[] oOptions) {
		m_oOptions = oOptions;

		// A new adapter is made on each call, so the whole list refreshes. m_cListViewOptions must
		// already exist, which holds only after onCreate.
		m_cAdapter = new GenericOptionAdapter();						// and install the adapter
		m_cListViewOptions.setAdapter(m_cAdapter);

		// Reset so icon sizes from a previous option set do not carry over.
		m_iImageWidth = 0;
		m_iImageHeight = 0;

		if (oOptions != null && oOptions.length > 0) {
			int iCount = m_oOptions.length;

			// Only the first element decides the row style, so a mixed array is styled by
			// whichever type comes first.
			if (oOptions[0] instanceof CategoryInfo) {
				setSize(SIZE_ICON);
			} else if (oOptions[0] instanceof MenuItem) {
				setSize(SIZE_ICON);
			} else if (oOptions[0] instanceof GenericOption) {
				// Casting the whole array needs its runtime type to be GenericOption[]; an
				// Object[] holding GenericOptions would throw ClassCastException here.
				GenericOption[] oOptionsOptions = (GenericOption[])oOptions;
				boolean bUseIcon = false;
				
				// check and use icon image layout if one or more items has an icon
				for (GenericOption o : oOptionsOptions) {
					if (o.m_iIconID != 0 || o.m_cIconDrawable != null) {
						bUseIcon = true;
					}

					// Example: drawables of 32x24 and 24x48 give a shared icon size of 32 wide by
					// 48 high. Icons given only as resource IDs do not count toward it.
					if (o.m_cIconDrawable != null) {
						if (o.m_cIconDrawable.getIntrinsicHeight() > m_iImageHeight) {
							m_iImageHeight = o.m_cIconDrawable.getIntrinsicHeight();
						}

						if (o.m_cIconDrawable.getIntrinsicWidth() > m_iImageWidth) {
							m_iImageWidth = o.m_cIconDrawable.getIntrinsicWidth();
						}
					}
				}

				if (bUseIcon) {
					setSize(SIZE_ICON);
				}
			}

			// Seeded from each option's checked flag, so multi-select starts from the caller's
			// current state; other types start unselected.
			m_bSelected = new boolean[iCount];
			
			// initialize the selection status from the checked state of the options
			for (int i = 0; i < iCount; i++) {
				if (m_oOptions[i] instanceof GenericOption) {
					m_bSelected[i] = ((GenericOption)m_oOptions[i]).m_bChecked;
				} else if (m_oOptions[i] instanceof CategoryInfo) {
					m_bSelected[i] = ((CategoryInfo)m_oOptions[i]).m_bChecked;
				} else {
					m_bSelected[i] = false;
				}
			}
		} else {
			m_bSelected = null;
		}
	}
	
	////////////////////////////////////////////////////////////////////////
	/// onStart
	////////////////////////////////////////////////////////////////////////
	@Override 
	protected void onStart() {
		super.onStart();
		
		// Reapplied on each start, so a title changed after creation is shown.
		setTitle(m_sTitle);
		
		// Redraws the rows from the current option flags, which may have changed while the dialog
		// was hidden.
		m_cAdapter.notifyDataSetChanged();

		// determine index to set to
		if (m_iIndex >= 0 && m_iIndex < m_cListViewOptions.getCount()) {
			m_cListViewOptions.setSelection(m_iIndex);
		}

		// check if an empty selection list has been provided - then exit immediately
		if (m_oOptions == null || m_oOptions.length == 0) {
			// Posted rather than dismissed directly, so the dismiss runs after the current start
			// and show sequence has returned.
			m_handler.post(new Runnable() {
				@Override
				public void run() {
					dismiss();
				}
			});
			
			return;
		}
	}
	
	////////////////////////////////////////////////////////////////////////
	/// onStop
	////////////////////////////////////////////////////////////////////////
	@Override 
	protected void onStop() {
		super.onStop();
	}

	////////////////////////////////////////////////////////////////////////
	/// onSearchRequested
	////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onSearchRequested() {
		// Returns false without calling super, so the search key does not start a search while
		// this dialog is open.
		return false;
	}
	
	////////////////////////////////////////////////////////////////////////
	/// setMultiSelect
	////////////////////////////////////////////////////////////////////////
	public void setMultiSelect(boolean bMulti) {
		m_bMultiSelect = bMulti;
	}

	////////////////////////////////////////////////////////////////////////
	/// getMultiSelect
	////////////////////////////////////////////////////////////////////////
	public boolean getMultiSelect() {
		return m_bMultiSelect;
	}

	////////////////////////////////////////////////////////////////////////
	/// dipToPixel
	////////////////////////////////////////////////////////////////////////
	protected int dipToPixel(int iDips) {
		// Density is read once from the default display and cached. Example: density 2.0 turns 50
		// dip into 100 pixels, and the int cast drops any fraction.
		if (m_fDensity == 0) {
			DisplayMetrics dm = new DisplayMetrics();

			getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);

			m_fDensity = dm.density;
		}

		return (int)(iDips * m_fDensity);
	}

	////////////////////////////////////////////////////////////////////////
	/// setDefaultIndex
	////////////////////////////////////////////////////////////////////////
	public void setDefaultIndex(int iIndex) {
		m_iIndex = iIndex;
	}

	////////////////////////////////////////////////////////////////////////
	/// show
	////////////////////////////////////////////////////////////////////////
	@Override
	public void show() {
		super.show();

		// The listener runs after the dialog is on screen, on the thread that called show().
		if (m_cOnShowListener != null) {
			m_cOnShowListener.onShow(this);
		}
		
		// Delayed 100 ms so the feedback comes from the list view once it is displayed. The mode
		// value is passed straight to performHapticFeedback.
		if (m_iHapticModeOnShow >= 0) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					m_cListViewOptions.performHapticFeedback(m_iHapticModeOnShow);
				}
			}, 100);
		}
	}

	////////////////////////////////////////////////////////////////////////
	/// setOnShowListener
	////////////////////////////////////////////////////////////////////////
	public void setOnShowListener(OnShowListener listener) {
		m_cOnShowListener = listener;
	}

	
	////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////
	///  INNER CLASSES
	////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////////////////////
	/// class OnShowListener
	////////////////////////////////////////////////////////////////////////
	public interface OnShowListener {
		/**
		 * Called by show() right after the dialog appears.
		 */
		void onShow(DialogInterface dialog);
	}

	////////////////////////////////////////////////////////////////////////
	/// Categories
	////////////////////////////////////////////////////////////////////////
	public static final class Categories {
		/**
		 * Compared against CategoryInfo.m_iSpecialCode. UNFILED drives the exclusive check rules
		 * in the click handler, and ALLCATEGORIES suppresses the color box.
		 */
		public static final int SPECIALCODE_NONE = 0;
		public static final int SPECIALCODE_ALLCATEGORIES = 90;
		public static final int SPECIALCODE_UNFILED = 100;
	}

	////////////////////////////////////////////////////////////////////////
	/// class CategoryInfo
	////////////////////////////////////////////////////////////////////////
	public static class CategoryInfo {
		/**
		 * Mutable record whose m_bChecked the dialog toggles in place, so callers see the user's
		 * choices on the same objects they passed in; toString supplies the row label.
		 */
		public long m_lID = 0;
		public String m_sName = null;
		public String m_sAccountName = null;
		public String m_sAccountType = null;
		public int m_iColor = 0;
		public int m_iSpecialCode = Categories.SPECIALCODE_NONE;		// the pre-defined groups like "Unfiled"
		public int m_iColorIndex = -1;									// what color index this category relates to - if not computed = -1
		public int m_iColorBorder = -1;									// a border color, or -1 if not applicable
		public long m_lModifiedPC = 0;
		public long m_lModifiedHH = 0;
		public long m_lCalendarId = 0;									// if using as calendar
		
		public boolean m_bChecked = false;								// checked state in the user interface
		
		public boolean m_bIsContact = true;
		public boolean m_bIsCalendar = true;
		public boolean m_bIsTask = true;
		public boolean m_bIsMemo = true;
		public boolean m_bIsExpense = true;
		public boolean m_bIsHistory = true;

		public boolean m_bPrivate = false;

		public long m_lRingtoneID = 0;

		////////////////////////////////////////////////////////////////////////
		/// toString
		////////////////////////////////////////////////////////////////////////
		@Override
		public String toString() {
			return m_sName;
		}
	}

	////////////////////////////////////////////////////////////////////////
	/// Option Class
	////////////////////////////////////////////////////////////////////////
	public static class GenericOption {
		/**
		 * m_sSelection, when non-empty, appears as a secondary line in icon-style rows. m_bActive
		 * controls the highlighted background separately from the check mark.
		 */
		public String m_sLabel = null;
		public String m_sSelection = null;

		public int m_iID = 0;
		public int m_iIconID = 0;
		public Drawable m_cIconDrawable = null;
		/**
		 * When set, the row shows this category's color box instead of any icon.
		 */
		public CategoryInfo m_cCategoryInfo = null;
		
		public boolean m_bChecked = false;
		public boolean m_bActive = false;

		public GenericOption(int iID, String sLabel) {
			m_sLabel = sLabel;
			m_iID = iID;
		}
		
		public GenericOption(int iID, String sLabel, int iIconID) {
			m_sLabel = sLabel;
			m_iID = iID;
			m_iIconID = iIconID;
		}

		////////////////////////////////////////////////////////////////////////
		/// toString
		////////////////////////////////////////////////////////////////////////
		@Override
		public String toString() {
			return m_sLabel;
		}

		////////////////////////////////////////////////////////////////////////
		/// setSelection
		////////////////////////////////////////////////////////////////////////
		public void setSelection(String sSelection) {
			m_sSelection = sSelection;
		}
	}

	////////////////////////////////////////////////////////////////////////
	/// GenericOptionAdapter Class
	////////////////////////////////////////////////////////////////////////
	private class GenericOptionAdapter extends BaseAdapter {

		////////////////////////////////////////////////////////////////////////
		////////////////////////////////////////////////////////////////////////
		@Override
		public int getCount() {
			// Null options give an empty list instead of failing.
			int iCount = 0;
			
			if (m_oOptions != null) {
				iCount = m_oOptions.length;
			}
			
			return iCount;
		}

		////////////////////////////////////////////////////////////////////////
		////////////////////////////////////////////////////////////////////////
		@Override
		public Object getItem(int position) {
			return m_oOptions[position];
		}

		////////////////////////////////////////////////////////////////////////
		////////////////////////////////////////////////////////////////////////
		@Override
		public long getItemId(int position) {
			// The row position serves as the item ID.
			return position;
		}

		////////////////////////////////////////////////////////////////////////
		////////////////////////////////////////////////////////////////////////
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object oItem = this.getItem(position);
			GenericOption cOption = null;
			CategoryInfo cCategory = null;
			boolean bChecked = false;
			boolean bActive = false;
			
			// A fresh row is inflated on every call and convertView is not reused, so no state
			// from a previously shown option can carry into this row.
			View v = View.inflate(m_cContext, m_iLayoutResourceID, null);		// the correct list entry view
	
			TextView cLabel = (TextView)v.findViewById(R.id.TextViewOption);
			ImageView cIconImage = (ImageView)v.findViewById(R.id.ImageViewIcon);
			LinearLayout cCategoryColorLayout = (LinearLayout)v.findViewById(R.id.LinearLayoutCategory);
			LinearLayout cLayoutMain = (LinearLayout)v.findViewById(R.id.LinearLayoutMain);
			ImageView cImageCheck = (ImageView)v.findViewById(R.id.ImageViewCheck);
				
			// Default label; MenuItem rows overwrite it with getTitle below.
			cLabel.setText(oItem.toString());
			
			if (oItem instanceof GenericOption) {
				cOption = (GenericOption)oItem;
			} else if (oItem instanceof CategoryInfo) {
				cCategory = (CategoryInfo)oItem;
			}
			
			// format normal or large
			if (m_iSize == SIZE_LARGE) {										// if large size, modify the text size
				cLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
			} else if (m_iSize == SIZE_ICON || m_iSize == SIZE_NORMAL) {
				cLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			}

			// Non-icon rows drop both left-hand columns and get a minimum height of 50 dip.
			if (m_iSize != SIZE_ICON) {										// if not icon image layout, hide it
				cIconImage.setVisibility(View.GONE);
				cCategoryColorLayout.setVisibility(View.GONE);

				v.setMinimumHeight(dipToPixel(50));
			}

			// if we are using icon images
			if (m_iSize == SIZE_ICON) {
				ImageView cTempIcon = (ImageView)v.findViewById(R.id.ImageViewIcon);
				LinearLayout cTempCategory = (LinearLayout)v.findViewById(R.id.LinearLayoutCategory);
				
				if (cCategory != null) {
					// Example: Unfiled has color 0 but a nonzero ID, so it still gets a box. An
					// All Categories entry with color 0, and any colorless entry with ID 0, gets
					// an invisible placeholder instead, which keeps the labels aligned.
					if (cCategory.m_iColor != 0 || (cCategory.m_lID != 0 && cCategory.m_iSpecialCode != Categories.SPECIALCODE_ALLCATEGORIES)) {		// show unicolor also if unfiled
						Utility.createCategoryBox(m_cContext, cTempCategory, cCategory.m_iColor, cCategory.m_iColorBorder);
					} else {
						cTempCategory.setVisibility(View.INVISIBLE);
					}
					
					if (cTempIcon != null) {
						cTempIcon.setVisibility(View.GONE);
					}
				} else if (oItem instanceof MenuItem) {
					MenuItem cMenuItem = (MenuItem)oItem;
					Drawable cIcon = cMenuItem.getIcon();
					
					if (cIcon != null) {
						cTempIcon.setImageDrawable(cIcon);
					}
					
					cLabel.setText(cMenuItem.getTitle());
				// if a GenericOption is being displayed	
				} else if (cOption != null) {
					if (cOption.m_cCategoryInfo != null) {
						Utility.createCategoryBox(m_cContext, cTempCategory, cOption.m_cCategoryInfo.m_iColor, cOption.m_cCategoryInfo.m_iColorBorder);
						
						if (cTempIcon != null) {
							cTempIcon.setVisibility(View.GONE);
						}
					} else {
						// A drawable takes precedence over a resource ID. With neither, INVISIBLE
						// keeps the icon's space so the label lines up with rows that have icons.
						if (cOption.m_cIconDrawable != null) {
							cTempIcon.setImageDrawable(cOption.m_cIconDrawable);
						} else if (cOption.m_iIconID != 0) {
							cTempIcon.setImageDrawable(m_cContext.getResources().getDrawable(cOption.m_iIconID));
						} else {
							cTempIcon.setVisibility(View.INVISIBLE);
						}

						// Forces every icon to the largest intrinsic size found in updateOptions.
						if (m_iImageHeight != 0 && m_iImageWidth != 0) {
							cTempIcon.getLayoutParams().width = m_iImageWidth;
							cTempIcon.getLayoutParams().height = m_iImageHeight;
						}

						if (cTempCategory != null) {
							cTempCategory.setVisibility(View.GONE);
						}
					}
					
					// Shown only in icon-style rows, since this whole block runs only for
					// SIZE_ICON.
					if (cOption.m_sSelection != null && cOption.m_sSelection.length() > 0) {
						TextView cSelection = (TextView)v.findViewById(R.id.TextViewSelection);
						
						cSelection.setText(cOption.m_sSelection);
						v.findViewById(R.id.LinearLayoutSelection).setVisibility(View.VISIBLE);
					}
				}				
			}

			// The check mark and highlight come from the option itself for GenericOption and
			// CategoryInfo, and from m_bSelected only for other types in multi-select mode.
			// Categories use m_bChecked for both.
			if (cOption != null || cCategory != null || m_bMultiSelect) {
			    if (cOption != null) {
			    	bChecked = cOption.m_bChecked;
			    	bActive = cOption.m_bActive;
			    } else if (cCategory != null) {
			    	bChecked = cCategory.m_bChecked;
			    	bActive = cCategory.m_bChecked;
			    } else if (m_bMultiSelect && m_bSelected != null) {
			    	bChecked = m_bSelected[position];
			    	bActive = bChecked;
			    }
			    
			    // The label's right margin of 50 is in raw pixels, not dip, and makes room for the
			    // check image.
			    if (bChecked) {
					cImageCheck.setVisibility(View.VISIBLE);
			    	((LinearLayout.LayoutParams)cLabel.getLayoutParams()).rightMargin = 50;
			    }

			    if (bActive) {
			    	cLayoutMain.setBackgroundDrawable(m_cContext.getResources().getDrawable(R.drawable.general_option_background_active));
			    }
			}

			BaseActivity.updateAllFonts((ViewGroup)v);

			return v;
		}

	}
	
}
