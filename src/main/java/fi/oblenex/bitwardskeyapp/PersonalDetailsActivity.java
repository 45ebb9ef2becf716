/*
 * Shows the signed-in user's profile in eight text fields and sends edits back to the service.
 * Each onResume asks HomeActivity.sessionManager for the profile. The callback stores it in
 * userProfile and fills the fields through fillField. The save button reads seven of the fields
 * and compares them with userProfile. Only when something differs does it write them into that
 * same object and pass the object to the service returned by KeyAppUtil.initAccessService. The
 * field lookups in onCreate happen before the load in onResume, because the activity lifecycle
 * always runs onCreate first.
 */
package fi.oblenex.bitwardskeyapp;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.res.Device;
import app.res.ResourceException;
import app.res.OblenexService;

import fi.oblenex.service.common.AppUtil;
import fi.oblenex.service.common.ServiceModule;
import fi.stanley.stanleyapp.R;

public class PersonalDetailsActivity extends AppCompatActivity implements ServiceModule {

    EditText firstNameEdit;
    EditText lastNameEdit;
    EditText addressEdit;
    EditText zipCodeEdit;
    EditText cityEdit;
    EditText countryEdit;
    EditText emailEdit;
    EditText phoneNumberEdit;

    Context appContext;
    /**
     * Null until a load succeeds. It is also the object that saveProfile edits and sends. After a
     * save attempt it holds the new values whether or not the server accepted them, so the next
     * comparison in saveUserProfile is made against those values.
     */
    Device userProfile = null;

    public void backToSettingPage(View view) {
        finish();
    }

    /**
     * Runs on every onResume, so a successful load overwrites anything typed but not yet saved,
     * for example when returning from another screen.
     */
    public void loadUserProfile() {
        try {
            HomeActivity.sessionManager.getUserProfile(new OblenexService.DeviceCallback() {
                @Override
                public void onSuccess(Device profile) {
                    userProfile = profile;
                    fillField(firstNameEdit, userProfile.getFirstName());
                    fillField(lastNameEdit, userProfile.getLastName());
                    fillField(addressEdit, userProfile.getStreetAddress());
                    fillField(zipCodeEdit, userProfile.getZipcode());
                    fillField(cityEdit, userProfile.getCity());
                    fillField(countryEdit, userProfile.getCountry());
                    fillField(emailEdit, userProfile.getEmail());
                    fillField(phoneNumberEdit, userProfile.getPhoneNumber());
                }

                @Override
                public void onError(int errorCode) {

                }
            });
        } catch (ResourceException e) {
            AppUtil.logError("PersonalDetailsActivity", e.getMessage(), e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the auth-expired message shown in saveProfile's error callback.
        appContext = getApplicationContext();
        setContentView(R.layout.activity_personal_details);
        firstNameEdit = findViewById(R.id.first_name);
        lastNameEdit = findViewById(R.id.last_name);
        addressEdit = findViewById(R.id.address);
        zipCodeEdit = findViewById(R.id.zip_code);
        cityEdit = findViewById(R.id.city);
        countryEdit = findViewById(R.id.country);
        emailEdit = findViewById(R.id.email);
        phoneNumberEdit = findViewById(R.id.phone_number);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadUserProfile();
    }

    public void saveUserProfile(View view) {
        // toggleSoftInput flips the keyboard's visibility: it hides the keyboard if it is open
        // when save is tapped, and can show it if it was closed.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        String firstName = firstNameEdit.getText().toString();
        String lastName = lastNameEdit.getText().toString();
        String address = addressEdit.getText().toString();
        String zipCode = zipCodeEdit.getText().toString();
        String city = cityEdit.getText().toString();
        String country = countryEdit.getText().toString();
        String phoneNumber = phoneNumberEdit.getText().toString();

        // Sends only if at least one of the seven editable values differs from the loaded profile.
        // Email is filled in but never compared or sent. Without a profile from loadUserProfile
        // (not loaded yet, or the load failed) there is nothing to compare or save.
        if (userProfile == null) {
            Toast.makeText(this, getString(R.string.failed_to_edit_personal_info), Toast.LENGTH_SHORT).show();
            return;
        }
        // String.equals returns false when the getter returns null, so a field that loaded as null
        // counts as changed. Example: the city came back null, fillField left it empty, and the
        // user edits nothing. Then "" is compared with null, the condition holds, and the save
        // sends "" as the city.
        if (!((firstName.equals(userProfile.getFirstName()) && (lastName.equals(userProfile.getLastName())) && (address.equals(userProfile.getStreetAddress())) && (zipCode.equals(userProfile.getZipcode())) && (city.equals(userProfile.getCity())) && (country.equals(userProfile.getCountry())) && (phoneNumber.equals(userProfile.getPhoneNumber()))))) {
            saveProfile(firstName, lastName, address, zipCode, city, country, phoneNumber);
        } else {
            Toast.makeText(this, getString(R.string.please_edit_personal_information), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Precondition: userProfile is non-null, which saveUserProfile checks first. The seven values
     * are written into userProfile before the request, then the whole object is sent, including
     * its email, which is left as loaded. The callback only reports the outcome with a toast.
     */
    private void saveProfile(String firstName, String lastName, String address, String zipCode, String city, String country, String phoneNumber) {
        try {
            userProfile.setFirstName(firstName);
            userProfile.setLastName(lastName);
            userProfile.setStreetAddress(address);
            userProfile.setZipcode(zipCode);
            userProfile.setCity(city);
            userProfile.setCountry(country);
            userProfile.setPhoneNumber(phoneNumber);
            KeyAppUtil.initAccessService(PersonalDetailsActivity.this).updateUserProfile(userProfile, new OblenexService.DeviceCallback() {
                @Override
                public void onSuccess(Device profile) {
                    Toast.makeText(PersonalDetailsActivity.this, "Successfully updated user profile.", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError(int errorCode) {
                    // 29: the auth token has expired
                    if (errorCode == 29) {
                        Toast.makeText(PersonalDetailsActivity.this, appContext.getString(R.string.auth_token_expired_login_again), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(PersonalDetailsActivity.this, getString(R.string.failed_to_edit_personal_info), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (ResourceException e) {
            AppUtil.logError("PersonalDetailsActivity", e.getMessage(), e);
        }
    }

    /**
     * A null value leaves the field empty with the not-available string as its hint, so the
     * placeholder is never saved as the value. The field is cleared before the value is appended,
     * so old text never remains.
     */
    private void fillField(EditText editText, String value) {
        String notAvailable = getString(R.string.not_available);
        if (value != null) {
            editText.setText("");
            editText.append(value);
        } else {
            editText.setText("");
            editText.setHint(notAvailable);
        }
    }
}
