/*
 * Lets the user pick a colour for an element named in the launching intent, and returns it to the
 * caller as the "colour" extra with RESULT_OK. onCreate reads the extras "reference_element",
 * "colour" and "is_pro" into fields. The two page fragments then copy initialColour and IS_PRO
 * from the activity in onAttach, so those fields must be set before the pages attach. One page
 * offers a palette of radio buttons, and the other a colour wheel with saturation and value bars
 * and a hex text field. The pager adapter caches the page fragments, so onButtonClicked can ask
 * the adapter for the page that is on screen and read its chosen colour.
 */
package de.bravemex.android.clockwidget.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;

import de.bravemex.android.clockwidget.R;
import de.bravemex.android.clockwidget.ui.SlidingTabsBasicFragment;

public class ActivityColourPicker extends FragmentActivity {
	ViewPager viewPager;
	public ColourPickerPagerAdapter pagerAdapter;
	/**
	 * Stays 0 when the intent carries no extras; with extras but no "colour" key it becomes opaque
	 * white.
	 */
	public int initialColour;
	/**
	 * When true, the palette shows its secondary column and the custom page shows its wheel
	 * instead of a hint.
	 */
	public boolean IS_PRO = false;
	/**
	 * Holds the most recently created instance, because each onCreate overwrites it.
	 */
	static Context context; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only allow portrait orientation on some devices
		if (getResources().getBoolean(R.bool.portrait_only)) {
	        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
		context = this;
		pagerAdapter = new ColourPickerPagerAdapter(getSupportFragmentManager());
    	setContentView(R.layout.activity_colour_picker);
    	String referenceElement = null;
		final Bundle parms = getIntent().getExtras();
		if (parms != null) {
			referenceElement = parms.getString("reference_element");
			initialColour = parms.getInt("colour", 0xffffffff);
			IS_PRO = parms.getBoolean("is_pro", false);
		}
    	 
		// On recreation the fragment manager restores the tab fragment itself, so adding a new one
		// here would stack a second copy.
		if (savedInstanceState == null) {
        	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        	Fragment fragment = new SlidingTabsBasicFragment();
        	ft.replace(R.id.sample_content_fragment, fragment);
        	ft.commit();
        }
		String colourText = getResources().getString(R.string.colour);
		setTitle(colourText + " " + referenceElement);
	}

	@Override
	protected void onResume() {
		// If the initial colour is a "custom" colour, we activate the "custom" tab. Skip this step in onCreate()
		// because the pages aren't shown yet.
		super.onResume();
		if (! MaterialColours.isInPalette(this.initialColour)) {
			// Relies on the tab fragment being the first fragment registered with this activity's
			// fragment manager. Passing false switches to page 1 (custom) without a scroll
			// animation.
			ViewPager viewPager = ((SlidingTabsBasicFragment)getSupportFragmentManager().getFragments().get(0)).getViewPager();
			viewPager.setCurrentItem(1, false);
		}
	}

	public class ColourPickerPagerAdapter extends FragmentPagerAdapter {
	    /**
	     * Two pages, so getCount always returns 2; entries are created lazily and then reused, or
	     * replaced by the pages that the fragment manager restores.
	     */
	    Fragment[] fragments = new Fragment[2];
	    public ColourPickerPagerAdapter(FragmentManager fm) {
	        super(fm);
	    }

	    /**
	     * Returns null for any position other than 0 or 1. After instantiateItem has stored the
	     * shown page, this returns that same instance rather than a new one.
	     */
	    @Override
	    public Fragment getItem(int i) {
	    	Fragment result = null;
	        switch (i) {
	            case 0: {
	            	if (fragments[i] == null) {
	            		fragments[i] = new FragmentColourSelection();
	            	}
	            	result = fragments[i];
	            	break;
	            }
	            case 1:
	            	if (fragments[i] == null) {
	            		fragments[i] = new FragmentColourCustom();
	            	}
	            	result = fragments[i];
	            	break;
	        }
	        return result;
	    }

	    @Override
	    public Object instantiateItem(ViewGroup container, int position) {
	    	// After recreation the fragment manager hands back its restored page without calling
	    	// getItem, so the page that is actually shown is kept here.
	    	fragments[position] = (Fragment)super.instantiateItem(container, position);
	    	return fragments[position];
	    }

	    @Override
	    public int getCount() {
	        // Equals 2, the length of the fragments array.
	        return fragments.length;
	    }

	    @Override
	    public CharSequence getPageTitle(int position) {
	    	// Kept for positions outside 0 and 1.
	    	String title = "---";
	    	switch (position) {
	    	case 0:
	    		title = getResources().getString(R.string.selection);
	    		break;
	    	case 1:
	    		title = getResources().getString(R.string.custom);
	    		break;
	    	}
	    	return title;
	    }
	}

	/**
	 * Keeps the wheel, the bars, the hex field and the chosen-colour swatch in sync. currentColour
	 * holds the last colour applied, which stops feedback loops. For example, onColorChanged
	 * writes the hex text, onTextChanged parses it back, and for an opaque picker colour the
	 * parsed value equals currentColour, so nothing is applied again.
	 */
	public static class FragmentColourCustom extends Fragment implements ColorPicker.OnColorChangedListener {
		private ColorPicker picker;
		private SaturationBar sBar;
		private ValueBar vBar; 
		private EditText edit;
		private View viewChosenColour;
		/**
		 * currentColour starts as opaque white, and initialColour is overwritten in onAttach.
		 */
		private int initialColour, currentColour = 0xffffffff;
		private boolean IS_PRO = false;

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// onAttach runs before onCreateView, so both values are in place when the view is
			// built.
			this.IS_PRO = ((ActivityColourPicker)activity).IS_PRO;
			this.initialColour = ((ActivityColourPicker)activity).initialColour;
		}

	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    	View view = inflater.inflate(R.layout.colour_picker_custom, container, false);
	    	if (IS_PRO) {
				view.findViewById(R.id.pro_hint_custom).setVisibility(View.GONE);
				view.findViewById(R.id.colour_custom).setVisibility(View.VISIBLE);
	    	}
	    	picker = (ColorPicker) view.findViewById(R.id.picker);
	    	sBar = (SaturationBar) view.findViewById(R.id.saturationbar);
	    	vBar = (ValueBar) view.findViewById(R.id.valuebar);
	    	edit = (EditText) view.findViewById(R.id.color_rgb);
	    	// Catch editing events of the EDIT field
	    	edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	    	    @Override
	    	    public boolean onEditorAction(TextView colourCode, int actionId, KeyEvent event) {
	    	    	try {
						// Text that is not hexadecimal throws NumberFormatException, which the
						// empty catch swallows, so the colour stays unchanged.
						int colour = Integer.parseInt(edit.getText().toString(), 16);
						// functional changes only if colour value is different from currently selected colour
						if (colour != 0xffffffff) {
							// Forces full opacity, e.g. "FF8000" parses to 0x00FF8000 and becomes
							// 0xFFFF8000.
							colour = (colour | 0xff000000);
							if (colour != currentColour) {
								currentColour = colour;
								// Updating currently chosen colour:
								picker.setColor(colour);
								picker.setNewCenterColor(colour);
								((ColourDrawable)viewChosenColour.getBackground()).setColour(colour);
							}
						}
					} catch (Exception e) {
					}
            		// Returning false leaves the action unconsumed, so the default editor handling
            		// still runs.
            		return false;
	    	    }
	    	});
	    	// Catch changes of the EDIT field. This is to catch illegal input and indicate it with a red colour
	    	edit.addTextChangedListener(new TextWatcher(){
	    	    public void afterTextChanged(Editable s) {
	    	    }
	    	    public void beforeTextChanged(CharSequence s, int start,
	    	        int count, int after) {
	    	    }
	    	    public void onTextChanged(CharSequence s, int start,
	    	        int before, int count) {
	    	    	String sColour = s.toString();
	    	    	// Only exactly six hex digits pass. For example, "12AB" turns the text red and
	    	    	// leaves the colour as it was.
	    	    	if ((sColour.length() == 6) && (sColour.matches("[a-fA-F0-9]{0,6}"))) {
	    	    		edit.setTextColor(Color.BLACK);
	    	    		try {
						    // Six hex digits are at most 0xFFFFFF, so this parse cannot overflow.
						    int colour = Integer.parseInt(edit.getText().toString(), 16);
							// functional changes only if colour value is different from currently selected colour
							if (colour != 0xffffffff) {
								colour = (colour | 0xff000000);
								if (colour != currentColour) {
									currentColour = colour;
									// Updating currently chosen colour:
									picker.setColor(colour);
									picker.setNewCenterColor(colour);
									((ColourDrawable)viewChosenColour.getBackground()).setColour(colour);
								}
							}
		    	    	} catch (Exception e) {
		    	    	}
	    	    	} else {
	    	    		edit.setTextColor(Color.RED);
	    	    	}
	    	    }
	    	});
	    	edit.setSelectAllOnFocus(true);

	    	viewChosenColour = view.findViewById(R.id.colour_chosen_custom);
	        // This swatch replaces the picker's own centre preview, which is hidden below.
	        viewChosenColour.setBackground(new ColourDrawable(getActivity()));
	    	((ColourDrawable)viewChosenColour.getBackground()).setColour(0xff000000 | initialColour);

	    	picker.setShowOldCenterColor(false);
	    	picker.setShowNewCenterColor(false);
	    	picker.setTouchAnywhereOnColorWheelEnabled(true);
	    	picker.addSaturationBar(sBar);
	        picker.addValueBar(vBar);
	        picker.setOnColorChangedListener(this);
	        // The alpha is forced opaque, e.g. 0x00123456 is applied as 0xFF123456.
	        picker.setColor(0xff000000 |  initialColour);
	        picker.setNewCenterColor(0xff000000 | initialColour);
	        // Shows only the RGB part, e.g. 0xFF123456 becomes "123456". Setting the text also
	        // fires onTextChanged, which records this colour in currentColour. For white, "FFFFFF"
	        // maps back to 0xFFFFFFFF, which already equals currentColour.
	        edit.setText(String.format("%06X", (0xFFFFFF &  initialColour)));
	        return view;
	    }

		@Override
		public void onColorChanged(int colour) {
			if (colour != currentColour) {
				currentColour = colour;
				edit.setText(String.format("%06X", (0xFFFFFF & colour)));
				((ColourDrawable)viewChosenColour.getBackground()).setColour(0xff000000 | colour);
			}
		}

		/**
		 * Reads the wheel, not the text field, so red, invalid text never reaches the result. Only
		 * valid after onCreateView has set picker.
		 */
		public int getChosenColour() {
			return picker.getColor();
		}
	}

	/**
	 * Builds the primary column once. Checking a primary button rebuilds the secondary column, and
	 * checking a secondary button recomputes chosenColour. Child indices in each group serve as
	 * palette indices for MaterialColours.
	 */
	public static class FragmentColourSelection extends Fragment {
		private RadioGroup radioGroupPrimaryColours;
		private RadioGroup radioGroupSecondaryColours;
		private View view;
		/**
		 * Remains 0 until a secondary button has been checked.
		 */
		private int chosenColour;
		private int initialColour;
		private boolean IS_PRO = false;
		
	    @Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			this.IS_PRO = ((ActivityColourPicker)activity).IS_PRO;
			this.initialColour = ((ActivityColourPicker)activity).initialColour;
		}

		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    	view = inflater.inflate(R.layout.colour_picker_selection, container, false);
	    	if (IS_PRO) {
				view.findViewById(R.id.pro_hint_selection).setVisibility(View.GONE);
				view.findViewById(R.id.colour_selection_secondary).setVisibility(View.VISIBLE);
	    	}
	    	radioGroupPrimaryColours = (RadioGroup)view.findViewById(R.id.primary_colours);
	    	radioGroupSecondaryColours = (RadioGroup)view.findViewById(R.id.secondary_colours);
	    	for (int iColour=0; iColour<MaterialColours.getPrimaryColours().length; iColour++) {
	    		final RadioButton radioButton = new RadioButton(getActivity());
	    		final ColourDrawable draw = new ColourDrawable(getActivity(), MaterialColours.getPrimaryColours()[iColour]);
	    		radioButton.setCompoundDrawablesWithIntrinsicBounds(null, null, draw, null);
	    		radioButton.setCompoundDrawablePadding(20);
	    		radioButton.setPadding(0, 0, 0, 10);
	    		radioGroupPrimaryColours.addView(radioButton);
	    	}

	    	// Both listeners are registered before setInitialColour, so its checks set off the
	    	// chain: checking a primary runs updateSecondaryColours, which checks a secondary,
	    	// which runs updateChosenColour.
	    	radioGroupSecondaryColours.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	    	    public void onCheckedChanged(RadioGroup group, int checkedId) {
	    	        updateChosenColour();
	    	    }
	    	});
	    	radioGroupPrimaryColours.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	    	    public void onCheckedChanged(RadioGroup group, int checkedId) {
	    	        updateSecondaryColours();
	    	    }
	    	});
	    	// Checks the starting buttons only after the listeners are in place, so chosenColour
	    	// is computed here as well.
	    	setInitialColour();
	    	// After the view has been created and we know the preferred view size, we catch the view's show event in order to 
	    	// ensure that the selected colour is visible inside the scroll view.
	    	view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                        int oldLeft, int oldTop, int oldRight, int oldBottom) {
                	// Expects a checked button in each group, which setInitialColour guarantees
                	// through the listener chain. Each column's direct parent must be a
                	// ScrollView.
                	View viewChecked = radioGroupPrimaryColours.findViewById(radioGroupPrimaryColours.getCheckedRadioButtonId());
                	ScrollView scrollView = (ScrollView)radioGroupPrimaryColours.getParent();
                	scrollView.scrollTo(0,  viewChecked.getTop());
                	viewChecked = radioGroupSecondaryColours.findViewById(radioGroupSecondaryColours.getCheckedRadioButtonId());
                	scrollView = (ScrollView)radioGroupSecondaryColours.getParent();
                	scrollView.scrollTo(0,  viewChecked.getTop());
                    // Removing the listener makes the scroll happen only once, after the first
                    // layout, and leaves later user scrolling alone.
                    v.removeOnLayoutChangeListener(this);
                }
	    	});
	    	return view;
	    }

	    private void setInitialColour() {
	    	// A null result means the colour has no palette position, and the default first button
	    	// is used instead.
	    	int[] colourIndices = MaterialColours.getIndices(initialColour);
	    	if (colourIndices != null) {
	    		// Check the indicated buttons
	    		((RadioButton)radioGroupPrimaryColours.getChildAt(colourIndices[0])).setChecked(true);
	    		((RadioButton)radioGroupSecondaryColours.getChildAt(colourIndices[1])).setChecked(true);
	    	} else {
	    		// Check the first button in the first column by default
	    		((RadioButton)radioGroupPrimaryColours.getChildAt(0)).setChecked(true);
	    	}
	    }

	    /**
	     * Rebuilds the secondary column for the checked primary colour. It tries to keep the
	     * previously checked shade index in the PRO edition, and uses the fixed index 5 in the
	     * free edition.
	     */
	    private void updateSecondaryColours() {
	    	View viewChecked = radioGroupPrimaryColours.findViewById(radioGroupPrimaryColours.getCheckedRadioButtonId());
	    	int iPrimaryColour = radioGroupPrimaryColours.indexOfChild(viewChecked);
	    	int iSecondaryColour = 5;
	    	// In PRO edition, we may have found a secondary colour before. The PRO edition makes the secondary colours available, the 
	    	// free version doesn't. In order to stay on this colour, we store its index before we flush it. 
	    	if (IS_PRO) {
	    		viewChecked = radioGroupSecondaryColours.findViewById(radioGroupSecondaryColours.getCheckedRadioButtonId());
		    	iSecondaryColour = radioGroupSecondaryColours.indexOfChild(viewChecked);
	    		// indexOfChild returns -1 when nothing is checked yet, for example on the first
	    		// build, so the index falls back to the first shade.
	    		if (iSecondaryColour < 0) {
	    			iSecondaryColour = 0;
	    		}
	    	}
	    	// The old index was read above, because clearing the group removes the checked button.
	    	radioGroupSecondaryColours.removeAllViews();
	    	for (int iColour=0; iColour<MaterialColours.getSecondaryColours(iPrimaryColour).length; iColour++) {
	    		final RadioButton radioButton = new RadioButton(getActivity());
	    		final ColourDrawable draw = new ColourDrawable(getActivity(), MaterialColours.getSecondaryColours(iPrimaryColour)[iColour]);
	    		radioButton.setCompoundDrawablesWithIntrinsicBounds(null, null, draw, null);
	    		radioButton.setCompoundDrawablePadding(20);
	    		radioButton.setPadding(0, 0, 0, 10);
	    		radioGroupSecondaryColours.addView(radioButton);
	    	}
	    	((TextView)view.findViewById(R.id.colour_secondary_title)).setText(MaterialColours.getPrimaryColourName(iPrimaryColour));
	    	// The stored secondary colour index may be higher than the number of secondary colours of the selected primary
	    	// colour, so we limit it to the current number of secondary colours.
	    	iSecondaryColour = Math.min(iSecondaryColour, radioGroupSecondaryColours.getChildCount() - 1);
			((RadioButton)radioGroupSecondaryColours.getChildAt(iSecondaryColour)).setChecked(true);
	    }

	    /**
	     * Maps the checked primary index and a shade index to a colour. The shade index is the
	     * checked secondary one in PRO, and always 5 in the free edition.
	     */
	    private void updateChosenColour() {
	    	View viewChecked = radioGroupPrimaryColours.findViewById(radioGroupPrimaryColours.getCheckedRadioButtonId());
	    	int iPrimaryColour = radioGroupPrimaryColours.indexOfChild(viewChecked);
	    	int iSecondaryColour = 5;
	    	if (IS_PRO) {
	    		viewChecked = radioGroupSecondaryColours.findViewById(radioGroupSecondaryColours.getCheckedRadioButtonId());
		    	iSecondaryColour = radioGroupSecondaryColours.indexOfChild(viewChecked);
	    		if (iSecondaryColour < 0) {
	    			iSecondaryColour = 0;
	    		}
	    	}
	    	chosenColour = MaterialColours.getColour(iPrimaryColour, iSecondaryColour);
	    }
	    
	    public int getChosenColour() {
	    	return this.chosenColour;
	    }
	}
	 
	/**
	 * Each button is matched by identity against the view found in the activity's layout. Both
	 * "get pro" buttons open the same dialog.
	 */
	public void onButtonClicked(final View view) {
		if (view == findViewById(R.id.apply_colour_selection)) {
			// Returns the cached page instance that the pager shows, so the colour read here is
			// the one the user selected.
			FragmentColourSelection fragment = (FragmentColourSelection)this.pagerAdapter.getItem(0);
	    	int colour = fragment.getChosenColour();
	    	// Pass the result value to the parent activity
	    	Intent resultValue = new Intent();
	    	resultValue.putExtra("colour", colour);
            // The result must be set before finish for the caller to receive it.
            setResult(RESULT_OK, resultValue);
            finish();
		} else if (view == findViewById(R.id.apply_colour_custom)) {
			FragmentColourCustom fragment = (FragmentColourCustom)this.pagerAdapter.getItem(1);
	    	int colour = fragment.getChosenColour();
	    	// Pass the result value to the parent activity
	    	Intent resultValue = new Intent();
	    	resultValue.putExtra("colour", colour);
            setResult(RESULT_OK, resultValue);
            finish();
		} else if (view == findViewById(R.id.button_get_pro_1)) {
			getPro();
		} else if (view == findViewById(R.id.button_get_pro_2)) {
			getPro();
		}
	}
	
	/**
	 * The OK button has no listener and only dismisses the dialog. Being cancelable lets the back
	 * key close it too.
	 */
	private void getPro() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.pro_version);
		builder.setMessage(R.string.explanation_pro_feature_soon);
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.ok, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
