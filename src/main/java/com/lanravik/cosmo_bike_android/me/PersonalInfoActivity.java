/*
 * Lets the signed-in user view and edit their profile: photo, names, email, country, language,
 * phone, civility, age, height, weight and a metric or imperial unit choice. On resume it binds
 * ProfileService and CosmoRestService; once the profile service connects it reads the connected
 * user and then binds CosmoBikeRestService, whose connection loads the country and language lists
 * and builds the form only once. Pressing the validation view copies the form into the shared user
 * object and sends it through the CosmoRestService binder. A local USER_UPDATE_ACTION broadcast
 * then refreshes the user through the profile binder and opens Home2Activity. onPause unregisters
 * the receiver and unbinds every service that bound successfully, so each resume runs the chain
 * again.
 */
package com.lanravik.cosmo_bike_android.me;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lanravik.cosmo_bike_android.Home2Activity;
import com.lanravik.cosmo_bike_android.R;
import com.lanravik.cosmo_bike_android.model.UserConnected;
import com.lanravik.cosmo_bike_android.profile.ProfileService;
import com.lanravik.cosmo_bike_android.rest.CosmoBikeRestService;
import com.lanravik.cosmo_bike_android.rest.CosmoRestService;
import com.lanravik.cosmo_bike_android.rest.RestObjects;
import com.lanravik.cosmo_bike_android.util.Constants;
import com.lanravik.cosmo_bike_android.util.FormatUtils;
import com.lanravik.cosmo_bike_android.util.LocaleHelper;
import com.lanravik.cosmo_bike_android.view.countrycodepicker.CountryCodePicker;
import com.lanravik.cosmo_bike_android.view.countrycodepicker.CountryParam;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class PersonalInfoActivity extends AppCompatActivity {
    private static final String TAG = PersonalInfoActivity.class.getSimpleName();
    /**
     * Assigned first in initView, so a null value here means the form has not been built yet; the
     * delayed initView call checks this.
     */
    private TextView meValidation;

    private CircleImageView profileImage;
    private EditText lastNameEdit;
    private EditText firstNameEdit;
    private EditText emailEdit;
    private Spinner countrySpinner;
    private Spinner languageSpinner;
    private CountryCodePicker countryCodePicker;
    private EditText editPhoneNumber;
    private Spinner civilitySpinner;
    private EditText ageEdit;
    private EditText heightEdit;
    private EditText weightEdit;
    private TextView meThirdPartWeight;
    private TextView meThirdPartWeightKg;
    private TextView meThirdPartWeight2;
    private TextView meThirdPartWeightLb;
    private TextView meThirdPartHeight;
    private TextView meThirdPartHeightCm;
    private TextView meThirdPartHeight2;
    private TextView meThirdPartHeightIn;
    private TextView meThirdPartDistance;
    private TextView meThirdPartDistanceKm;
    private TextView meThirdPartDistance2;
    private TextView meThirdPartDistanceMi;
    private ToggleButton unitChooseImage;


    // Binders
    private ProfileService.LocalBinder profileBinder;
    private CosmoRestService.LocalBinder cosmoRestBinder;
    private CosmoBikeRestService.LocalBinder cosmoBikeRestBinder;
    /**
     * Each flag stores what bindService returned, so onPause unbinds only connections that
     * actually bound and the next onResume knows to bind again.
     */
    private boolean shouldUnbindProfileService = false;
    private boolean shouldUnbindCosmoRestService = false;
    private boolean shouldUnbindCosmoBikeRestService = false;

    /**
     * The user being edited, read from RestObjects when ProfileService connects; saveUser writes
     * the form straight into this object before sending it.
     */
    private UserConnected userConnected;
    private RestObjects restObjects;
    /**
     * Backs the country spinner and the phone code picker; replaced by the RestObjects list when
     * CosmoBikeRestService connects, which happens before initView builds the adapters.
     */
    private List<CountryParam> countries = new ArrayList<>();
    /**
     * Language codes shown in the language spinner; the same list object is handed to its adapter,
     * so the contents are changed in place rather than replaced.
     */
    private List<String> languages = new ArrayList<>();
    /**
     * Civility codes 0, 1 and 2, added in onCreate; the spinner shows each through a string
     * resource named with the civility prefix followed by the code.
     */
    private List<Integer> civilities = new ArrayList<>();

    /**
     * Holds the picked image as a string until save; null means no new picture was chosen, and
     * saveUser then keeps the user's current image URI.
     */
    private String newImageUri = null;
    /**
     * True for the km, kg and cm units and false for miles, lb and inches; one toggle sets all
     * three units together.
     */
    private boolean isKm = true;
    /**
     * Guards saveUser against double submission; it is cleared when the phone check fails or when
     * the update broadcast arrives, so taps in between are ignored.
     */
    private boolean saving = false;

    /**
     * Request code passed with the image chooser intent and matched again in onActivityResult.
     */
    private static final int REQUEST_GET_SINGLE_FILE = 13;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info);
        restObjects = RestObjects.getInstance();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The title is hidden and the up arrow is shown; tapping the arrow arrives as
        // android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        civilities.add(0);
        civilities.add(1);
        civilities.add(2);
    }

    private final ServiceConnection profileServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            profileBinder = (ProfileService.LocalBinder) service;
            // The user is taken here, before the bike service is bound, so it is already set when
            // the languages fallback and initView run.
            userConnected = RestObjects.getInstance().getUserConnected();
            // Skips a second bind while the earlier CosmoBikeRestService binding is still held,
            // for example if the profile service reconnects.
            if (!shouldUnbindCosmoBikeRestService) {
                shouldUnbindCosmoBikeRestService = bindService(new Intent(PersonalInfoActivity.this, CosmoBikeRestService.class), cosmoBikeRestServiceConnection, BIND_AUTO_CREATE);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            profileBinder = null;
        }

    };

    private final ServiceConnection cosmoRestServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cosmoRestBinder = (CosmoRestService.LocalBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cosmoRestBinder = null;
        }

    };

    private final ServiceConnection cosmoBikeRestServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cosmoBikeRestBinder = (CosmoBikeRestService.LocalBinder) service;
            // Takes the list reference from RestObjects, so the country spinner and code picker
            // built afterwards share that same list.
            countries = RestObjects.getInstance().getCountries();

            // If the config is missing or has no languages entry, the earlier list contents are
            // kept; otherwise they are replaced by the configured list.
            if (RestObjects.getInstance().getAppBikeConfig() != null && RestObjects.getInstance().getAppBikeConfig().containsKey(CosmoBikeRestService.LANGUAGES_ATTRIBUTE_NAME)) {
                languages.clear();
                languages.addAll((List<String>) RestObjects.getInstance().getAppBikeConfig().get(CosmoBikeRestService.LANGUAGES_ATTRIBUTE_NAME));
            }

            // Fallback so the spinner can still offer the user's own language; if the config gave
            // nothing and no user is connected, the list stays empty.
            if (languages.isEmpty() && userConnected != null) {
                languages.add(userConnected.getLanguage());
            }
            // Build the views shortly after the services are first bound; a later resume keeps
            // them with the user's edits
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            // initView runs only once, because it sets meValidation; later
                            // reconnections after a pause leave the existing views and their edits
                            // alone.
                            if (meValidation == null) {
                                initView();
                            }
                        }
                    },
                    300);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cosmoBikeRestBinder = null;
        }

    };

    @Override
    protected void onResume() {
        super.onResume();
        // Binding starts here, not in onCreate, so that it pairs with the unbinding in onPause.
        // Each resume runs the whole chain again; initView only runs after the first.
        if (!shouldUnbindProfileService) {
            shouldUnbindProfileService = bindService(new Intent(PersonalInfoActivity.this, ProfileService.class), profileServiceConnection, BIND_AUTO_CREATE);
        }
        if (!shouldUnbindCosmoRestService) {
            shouldUnbindCosmoRestService = bindService(new Intent(PersonalInfoActivity.this, CosmoRestService.class), cosmoRestServiceConnection, BIND_AUTO_CREATE);
        }
        // Registered on each resume and unregistered in onPause, so the update broadcast is only
        // handled while the screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastUpdateReceiver, broadcastUpdateIntentFilter());
    }

    @Override
    protected void onPause() {
        // Removed before the services are unbound, so no update broadcast can reach the receiver
        // once the binders are gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastUpdateReceiver);

        // Each flag is reset after unbinding so the next onResume binds that service again.
        if (shouldUnbindProfileService) {
            unbindService(profileServiceConnection);
            shouldUnbindProfileService = false;
        }
        if (shouldUnbindCosmoRestService) {
            unbindService(cosmoRestServiceConnection);
            shouldUnbindCosmoRestService = false;
        }
        if (shouldUnbindCosmoBikeRestService) {
            unbindService(cosmoBikeRestServiceConnection);
            shouldUnbindCosmoBikeRestService = false;
        }
        super.onPause();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Resources are resolved through the context returned by LocaleHelper, and that includes
        // the string lookups done by the spinner adapters.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick with the matching request code changes the picture; a cancelled
        // chooser leaves both the image and newImageUri as they were.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_GET_SINGLE_FILE) {
                // Any exception, such as a result with no intent, is swallowed, which keeps the
                // previous picture and pending URI.
                try {
                    final Uri selectedUri = data.getData();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The preview and the pending URI are updated together; the user
                            // object only receives the URI when saveUser runs.
                            newImageUri = selectedUri.toString();
                            profileImage.setImageURI(selectedUri);
                        }
                    });
                } catch (Exception ignored) {
                }

            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow behaves like the back button and does not save anything.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    ////////////////////////////////////////////////////////////
    // Private process
    ////////////////////////////////////////////////////////////

    private void initView() {
        meValidation = (TextView) findViewById(R.id.me_validation);
        // Saving starts from this view, which is also what the once-only check in the delayed
        // initView call looks for.
        meValidation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveUser();
            }
        });
        profileImage = (CircleImageView) findViewById(R.id.user_profile_img);
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks any app that can provide image content; the chooser result comes back to
                // onActivityResult with REQUEST_GET_SINGLE_FILE.
                Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
                getIntent.setType("image/*");
                startActivityForResult(Intent.createChooser(getIntent, getString(R.string.me_first_part_select_picture)), REQUEST_GET_SINGLE_FILE);
            }
        });
        lastNameEdit = (EditText) findViewById(R.id.user_lastname);
        firstNameEdit = (EditText) findViewById(R.id.user_firstname);
        emailEdit = (EditText) findViewById(R.id.user_email);

        countrySpinner = (Spinner) findViewById(R.id.user_country);
        // Each adapter supplies getTextItemValue, which yields the text appended to its resource
        // prefix; countries are keyed by their name code.
        countrySpinner.setAdapter(new CustomArrayAdapter<CountryParam>(PersonalInfoActivity.this, countries, Constants.COUNTRY_PREFIX_STRINGS) {
            @Override
            public String getTextItemValue(int position) {
                return getItem(position).getNameCode();
            }
        });


        languageSpinner = (Spinner) findViewById(R.id.user_language);
        languageSpinner.setAdapter(new CustomArrayAdapter<String>(PersonalInfoActivity.this, languages, Constants.LANGUAGE_PREFIX_STRINGS) {
            @Override
            public String getTextItemValue(int position) {
                return getItem(position);
            }
        });

        countryCodePicker = (CountryCodePicker) findViewById(R.id.user_country_code_phone);
        // The picker offers the same country list as the country spinner and falls back to the
        // "fr" name code as its default.
        countryCodePicker.setCustomMasterCountriesList(countries);
        countryCodePicker.setDefaultCountryUsingNameCode("fr");
        countryCodePicker.setAutoDetectedCountry(true);
        editPhoneNumber = (EditText) findViewById(R.id.user_phone);
        editPhoneNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Validation runs only when the field loses focus; it shows an error but does not
                // stop the user from leaving the field.
                if (!hasFocus) {
                    if (!countryCodePicker.isValidFullNumber()) {
                        editPhoneNumber.setError(getString(R.string.error_invalid_phone));
                    }
                }
            }
        });
        // Registers the phone field with the picker; the validity checks on focus loss and on save
        // call the picker rather than reading the field themselves.
        countryCodePicker.registerCarrierNumberEditText(editPhoneNumber);

        civilitySpinner = (Spinner) findViewById(R.id.user_civility);
        civilitySpinner.setAdapter(new CustomArrayAdapter<Integer>(PersonalInfoActivity.this, civilities, Constants.CIVILITY_PREFIX_STRINGS) {
            @Override
            public String getTextItemValue(int position) {
                return getItem(position).toString();
            }
        });
        ageEdit = (EditText) findViewById(R.id.user_age);
        heightEdit = (EditText) findViewById(R.id.user_height);
        weightEdit = (EditText) findViewById(R.id.user_weight);
        meThirdPartWeight = (TextView) findViewById(R.id.me_third_part_weight);
        meThirdPartWeightKg = (TextView) findViewById(R.id.me_third_part_weight_kg);
        meThirdPartWeight2 = (TextView) findViewById(R.id.me_third_part_weight_2);
        meThirdPartWeightLb = (TextView) findViewById(R.id.me_third_part_weight_lb);
        meThirdPartHeight = (TextView) findViewById(R.id.me_third_part_height);
        meThirdPartHeightCm = (TextView) findViewById(R.id.me_third_part_height_cm);
        meThirdPartHeight2 = (TextView) findViewById(R.id.me_third_part_height_2);
        meThirdPartHeightIn = (TextView) findViewById(R.id.me_third_part_height_in);
        meThirdPartDistance = (TextView) findViewById(R.id.me_third_part_distance);
        meThirdPartDistanceKm = (TextView) findViewById(R.id.me_third_part_distance_km);
        meThirdPartDistance2 = (TextView) findViewById(R.id.me_third_part_distance_2);
        meThirdPartDistanceMi = (TextView) findViewById(R.id.me_third_part_distance_mi);
        unitChooseImage =(ToggleButton) findViewById(R.id.unit_choose);
        unitChooseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked means imperial units: a checked toggle sets isKm to false, the
                        // same mapping used when the toggle is first set from the user's units.
                        if (unitChooseImage.isChecked()) {
                            isKm = false;
                        } else {
                            isKm = true;
                        }
                        switchUnits(isKm);
                    }
                });
            }
        });

        // With no connected user every field stays empty and isKm keeps its current value, which
        // starts as true.
        if (userConnected != null) {
            if (!TextUtils.isEmpty(userConnected.getProfileImgUri())) {
                Uri profileImgUri = Uri.parse(userConnected.getProfileImgUri());
                profileImage.setImageURI(profileImgUri);
            }
            if (userConnected.getLastName() != null) {
                lastNameEdit.setText(userConnected.getLastName());
            }
            if (userConnected.getFirstName() != null) {
                firstNameEdit.setText(userConnected.getFirstName());
            }
            emailEdit.setText(userConnected.getEmail());
            if (!TextUtils.isEmpty(userConnected.getCountry())) {
                // indexOf relies on CountryParam equality with an instance built from the stored
                // name code; if nothing matches it returns -1.
                countrySpinner.setSelection(countries.indexOf(new CountryParam(userConnected.getCountry())));
            }
            if (!TextUtils.isEmpty(userConnected.getLanguage())) {
                // The stored language must appear in the languages list for a match; if it does
                // not, indexOf returns -1.
                languageSpinner.setSelection(languages.indexOf(userConnected.getLanguage()));
            }
            if (!TextUtils.isEmpty(userConnected.getSenderPhone())) {
                countryCodePicker.setFullNumber(userConnected.getSenderPhone());
            }
            if (userConnected.getCivility() != null) {
                civilitySpinner.setSelection(civilities.indexOf(userConnected.getCivility()));
            }
            // Null numbers are run through the FormatUtils nullable formatters rather than being
            // put into the fields directly.
            ageEdit.setText(FormatUtils.formatNullableInteger(userConnected.getAge()));
            heightEdit.setText(FormatUtils.formatNullableInteger(userConnected.getHeight()));
            weightEdit.setText(FormatUtils.formatNullableFloat(userConnected.getWeight()));

            // A missing distance unit counts as km; for example null gives true, DISTANCE_UNIT_KM
            // gives true, and DISTANCE_UNIT_MILES gives false.
            isKm = (userConnected.getDistanceUnit() == null || Constants.DISTANCE_UNIT_KM.equals(userConnected.getDistanceUnit()));
        }
        // The toggle is set before switchUnits so the toggle and the bolded labels agree from the
        // start.
        unitChooseImage.setChecked(!isKm);
        switchUnits(isKm);
    }

    /**
     * The chosen system's labels are bolded while keeping their current typeface family; the other
     * system's labels are reset to the default typeface in normal style.
     */
    private void switchUnits(boolean isKmUnit) {
        if (isKmUnit) {
            meThirdPartWeight.setTypeface(meThirdPartWeight.getTypeface(), Typeface.BOLD);
            meThirdPartWeightKg.setTypeface(meThirdPartWeightKg.getTypeface(), Typeface.BOLD);
            meThirdPartHeight.setTypeface(meThirdPartHeight.getTypeface(), Typeface.BOLD);
            meThirdPartHeightCm.setTypeface(meThirdPartHeightCm.getTypeface(), Typeface.BOLD);
            meThirdPartDistance.setTypeface(meThirdPartDistance.getTypeface(), Typeface.BOLD);
            meThirdPartDistanceKm.setTypeface(meThirdPartDistanceKm.getTypeface(), Typeface.BOLD);

            meThirdPartWeight2.setTypeface(null, Typeface.NORMAL);
            meThirdPartWeightLb.setTypeface(null, Typeface.NORMAL);
            meThirdPartHeight2.setTypeface(null, Typeface.NORMAL);
            meThirdPartHeightIn.setTypeface(null, Typeface.NORMAL);
            meThirdPartDistance2.setTypeface(null, Typeface.NORMAL);
            meThirdPartDistanceMi.setTypeface(null, Typeface.NORMAL);
        } else {
            meThirdPartWeight.setTypeface(null, Typeface.NORMAL);
            meThirdPartWeightKg.setTypeface(null, Typeface.NORMAL);
            meThirdPartHeight.setTypeface(null, Typeface.NORMAL);
            meThirdPartHeightCm.setTypeface(null, Typeface.NORMAL);
            meThirdPartDistance.setTypeface(null, Typeface.NORMAL);
            meThirdPartDistanceKm.setTypeface(null, Typeface.NORMAL);

            meThirdPartWeight2.setTypeface(meThirdPartWeight2.getTypeface(), Typeface.BOLD);
            meThirdPartWeightLb.setTypeface(meThirdPartWeightLb.getTypeface(), Typeface.BOLD);
            meThirdPartHeight2.setTypeface(meThirdPartHeight2.getTypeface(), Typeface.BOLD);
            meThirdPartHeightIn.setTypeface(meThirdPartHeightIn.getTypeface(), Typeface.BOLD);
            meThirdPartDistance2.setTypeface(meThirdPartDistance2.getTypeface(), Typeface.BOLD);
            meThirdPartDistanceMi.setTypeface(meThirdPartDistanceMi.getTypeface(), Typeface.BOLD);
        }
    }

    private void saveUser() {
        Log.d(TAG, "saveUser");
        if (!saving) {
            saving = true;
            // An empty phone field is allowed through; for example, an empty field passes, but
            // "123" that the picker rejects shows the error and clears saving so the user can
            // retry.
            if (!countryCodePicker.isValidFullNumber() && !TextUtils.isEmpty(editPhoneNumber.getText().toString())) {
                editPhoneNumber.setError(getString(R.string.error_invalid_phone));
                saving = false;
            } else {
                if (newImageUri != null) {
                    userConnected.setProfileImgUri(newImageUri);
                }
                userConnected.setLastName(lastNameEdit.getText().toString());
                userConnected.setFirstName(firstNameEdit.getText().toString());
                // The country is stored as its name code, which is the same code initView turns
                // back into a CountryParam to restore the selection.
                userConnected.setCountry(((CountryParam) countrySpinner.getSelectedItem()).getNameCode());
                userConnected.setLanguage(languageSpinner.getSelectedItem().toString());
                // The selected language is turned into a string by concatenation and passed to
                // LocaleHelper along with this activity.
                LocaleHelper.setLocale(this, "" + languageSpinner.getSelectedItem());

                // An empty phone field never updates senderPhone, so the previously stored number
                // is kept.
                if (countryCodePicker.isValidFullNumber()) {
                    userConnected.setSenderPhone(countryCodePicker.getFullNumberWithPlus());
                }

                userConnected.setCivility((Integer) civilitySpinner.getSelectedItem());
                // Text fields are parsed back through FormatUtils, which works alongside the
                // nullable formatters used when filling the form.
                userConnected.setAge(FormatUtils.getInteger(ageEdit.getText().toString()));
                userConnected.setHeight(FormatUtils.getInteger(heightEdit.getText().toString()));
                userConnected.setWeight(FormatUtils.getFloat(weightEdit.getText().toString()));
                // One flag sets all three units: km, kg and cm when true, or miles, lb and inches
                // when false.
                if (isKm) {
                    userConnected.setDistanceUnit(Constants.DISTANCE_UNIT_KM);
                    userConnected.setWeightUnit(Constants.WEIGHT_UNIT_KG);
                    userConnected.setHeightUnit(Constants.HEIGHT_UNIT_CM);
                } else {
                    userConnected.setDistanceUnit(Constants.DISTANCE_UNIT_MILES);
                    userConnected.setWeightUnit(Constants.WEIGHT_UNIT_LB);
                    userConnected.setHeightUnit(Constants.HEIGHT_UNIT_IN);
                }

                Log.i(TAG, "User to save " + userConnected);
                // The request goes out through the CosmoRestService binder; completion is handled
                // by the receiver listening for USER_UPDATE_ACTION, which also clears saving.
                cosmoRestBinder.updateUser(userConnected);
            }
        }
    }

    ////////////////////////////////////////////////////////////
    // Receivers and broadcast intents
    ////////////////////////////////////////////////////////////

    private final BroadcastReceiver broadcastUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the update action is acted on; this matches the single action registered in
            // broadcastUpdateIntentFilter.
            if (CosmoRestService.USER_UPDATE_ACTION.equals(intent.getAction())) {
                // The edited user is passed back to the profile binder before saving is cleared
                // and Home2Activity is started.
                profileBinder.refreshUserConnected(userConnected, true);
                saving = false;
                startActivity(new Intent(PersonalInfoActivity.this, Home2Activity.class));
            }

        }
    };

    /**
     * Builds a fresh filter each time it is called; onResume calls it for every registration.
     */
    private IntentFilter broadcastUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CosmoRestService.USER_UPDATE_ACTION);
        return intentFilter;
    }

    /**
     * Shows each item as a localized string whose resource name is the prefix plus
     * getTextItemValue, falling back to that raw text when no such resource exists. The closed
     * spinner view and each drop-down row are built the same way.
     */
    private abstract class CustomArrayAdapter<T> extends ArrayAdapter<T> {
        private List<T> valueCodes;
        private String resourcePrefix;

        public CustomArrayAdapter(@NonNull Context context, List<T> valueCodes, String resourcePrefix) {
            // Layout id 0 is passed because both views inflate listitem_text_only themselves; the
            // adapter keeps the given list, so changes made to it later show up in the spinner.
            super(context, 0, valueCodes);
            this.valueCodes = valueCodes;
            this.resourcePrefix = resourcePrefix;
        }


        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.listitem_text_only, parent, false);
            }
            TextView listItemText = (TextView) convertView.findViewById(R.id.list_item_text);
            try {
                // getIdentifier returns 0 when no string resource has that name; setText(0) then
                // throws Resources.NotFoundException, and the catch shows the raw value instead.
                int stringId =
                        getResources().getIdentifier(resourcePrefix + getTextItemValue(position), "string", getPackageName());
                listItemText.setText(stringId);
            } catch (Resources.NotFoundException e) {
                listItemText.setText(getTextItemValue(position));
            }
            return convertView;
        }

        /**
         * Returns the key text for the item at position; subclasses choose it, such as a name
         * code, a language code or a civility number.
         */
        public abstract String getTextItemValue(int position);

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.listitem_text_only, parent, false);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.list_item_text);
            try {
                int stringId =
                        getResources().getIdentifier(resourcePrefix + getTextItemValue(position), "string", getPackageName());
                textView.setText(stringId);
            } catch (Resources.NotFoundException e) {
                textView.setText(getTextItemValue(position));
            }
            return convertView;
        }
    }

}
