/*
 * Builds a settings screen from an XML preference resource and keeps its switches, summaries and
 * dialog in step with the default shared preferences. onCreatePreferences wires every entry and
 * registers the fragment as a change listener. onPause unregisters that listener and onResume
 * registers it again. onSharedPreferenceChanged applies the side effects (file logging,
 * keep-screen-on) and writes the switch states back. The resubscribe interval is edited in a
 * stepper dialog, and the default-view summary is looked up in a list of views that setViews
 * supplies. The launcher entry is refreshed on creation, on resume and after it is clicked.
 */
package com.pelvalin.integratech.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.preference.TwoStatePreference;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvalin.integratech.BuildConfig;
import com.pelvalin.integratech.FragmentStateManager;
import com.pelvalin.integratech.R;
import com.pelvalin.integratech.rest.View;
import com.pelvalin.logger.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class PreferenceSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Public keys that findPreference resolves against the preference XML and that other code can
     * use to read the stored values.
     */
    public static final String KEY_FILE_LOGIN = "file_login";

    public static final String KEY_WAKE_STATE = "wake_state";

    public static final String KEY_RESUBSCRIBE_INTERVAL = "resubscribe_interval";

    public static final String KEY_STAY_CONNECTED = "stay_connected";

    private static final String TAG = PreferenceSettingsFragment.class.getName();

    /**
     * Repeat period in milliseconds for the long-press timers, so a held button steps about 6 to 7
     * times per second.
     */
    private static final int LONG_CLICK_PERIOD = 150;

    /**
     * Inclusive lower bound of the interval picker. Single taps and held presses both stop
     * stepping at this value.
     */
    private static final int MIN_NUMBER_PICKER_VALUE = 1;

    /**
     * Inclusive upper bound of the interval picker, applied the same way as the minimum.
     */
    private static final int MAX_NUMBER_PICKER_VALUE = 100;

    private static final String KEY_DEFAULT_VIEW = "default_view";

    /**
     * Assigned from the context's package name in onCreatePreferences. It is static, so it is
     * shared by every instance of the fragment.
     */
    private static String KEY_PACKAGE_NAME;

    private static final String KEY_RESET_LAUNCHER = "default_launcher";

    private static final String KEY_GROUP_APPLICATION = "group_application";

    /**
     * Request code passed to requestPermissions. onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 1001;

    /**
     * The application context's default preferences, assigned in onCreatePreferences and read and
     * written by the interval dialog.
     */
    SharedPreferences sharedPreferences;

    Preference preferenceResubscribeInterval;

    private TwoStatePreference fileLoginSwitch;

    private TwoStatePreference wakeOnSwitch;

    private TwoStatePreference stayConnectedSwitch;

    /**
     * Supplied through setViews. It names the default view in the summary and is handed on when
     * the default-view entry is clicked.
     */
    private List<View> views;

    private Preference removeApplicationAsDefault;

    /**
     * Each click builds a new dialog. The current value exists only as the TextView's text, which
     * every button handler parses back to an int.
     */
    private final Preference.OnPreferenceClickListener preferenceClickListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            android.view.View.OnLongClickListener longClickListener;
            android.view.View.OnClickListener clickListener;

            AlertDialog.Builder numberPickerDialog = new AlertDialog.Builder(getActivity(), R.style.main_alert_dialog);

            numberPickerDialog.setTitle(R.string.preference_resubscribe_title_dialog);

            ConstraintLayout mainLayout = (ConstraintLayout) getActivity().getLayoutInflater().inflate(R.layout.number_picker, null, false);
            mainLayout.setPadding(20, 20, 20, 20);

            TextView textViewValue = mainLayout.findViewById(R.id.card_item_setter_value);
            ImageView imageViewSubstract = mainLayout.findViewById(R.id.card_item_setter_negative);
            ImageView imageViewIncrement = mainLayout.findViewById(R.id.card_item_setter_positive);

            // The editor is created when the dialog opens but only applied by Save, so Cancel or
            // dismissing writes nothing.
            SharedPreferences.Editor editor = sharedPreferences.edit();

            // Starts from the stored interval, or from the integer resource default when nothing
            // is stored yet.
            textViewValue.setText(String.valueOf(sharedPreferences.getInt(KEY_RESUBSCRIBE_INTERVAL, getContext().getResources().getInteger(R.integer.period_resubscribe_default))));

            clickListener = new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    // A single tap steps down by one but holds at the minimum. For example, 5
                    // becomes 4 and 1 stays 1.
                    int value = Integer.parseInt((String) textViewValue.getText());
                    textViewValue.setText(String.valueOf(value > MIN_NUMBER_PICKER_VALUE ? value - 1 : value));
                }
            };

            // A held press starts a timer that fires immediately and then every LONG_CLICK_PERIOD
            // ms. Returning true consumes the press, so the tap listener does not also fire when
            // the button is released.
            longClickListener = new android.view.View.OnLongClickListener() {
                @Override
                public boolean onLongClick(android.view.View view) {
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The timer ends itself once the button is no longer pressed or the
                            // minimum is reached. For example, holding from 10 steps down to 1,
                            // and the next tick cancels.
                            if(view.isPressed()) {
                                int value = Integer.parseInt((String)textViewValue.getText());
                                if(value > MIN_NUMBER_PICKER_VALUE) {
                                    final int temp = value-1;
                                    // The tick runs on the timer's own thread, so the text change
                                    // is posted to the UI thread with the new value captured.
                                    getActivity().runOnUiThread(()->textViewValue.setText(String.valueOf(temp)));
                                } else {
                                    timer.cancel();
                                }
                            } else {
                                timer.cancel();
                            }
                        }
                    },0, LONG_CLICK_PERIOD);
                    return true;
                }
            };

            imageViewSubstract.setOnClickListener(clickListener);

            imageViewSubstract.setOnLongClickListener(longClickListener);

            // The listener variables are reused for the increment button. The decrement button
            // keeps the instances already attached to it.
            clickListener = new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    int value = Integer.parseInt((String) textViewValue.getText());
                    // Mirrors the decrement. For example, 99 becomes 100 and 100 stays 100.
                    textViewValue.setText(String.valueOf(value < MAX_NUMBER_PICKER_VALUE ? value + 1 : value));
                }
            };

            longClickListener = new android.view.View.OnLongClickListener() {
                @Override
                public boolean onLongClick(android.view.View view) {
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if(view.isPressed()) {
                                int value = Integer.parseInt((String)textViewValue.getText());
                                if(value < MAX_NUMBER_PICKER_VALUE) {
                                    final int temp = value+1;
                                    getActivity().runOnUiThread(()->textViewValue.setText(String.valueOf(temp)));
                                } else {
                                    timer.cancel();
                                }
                            } else {
                                timer.cancel();
                            }
                        }
                    },0, LONG_CLICK_PERIOD);
                    return true;
                }
            };

            imageViewIncrement.setOnClickListener(clickListener);

            imageViewIncrement.setOnLongClickListener(longClickListener);

            numberPickerDialog.setView(mainLayout);

            numberPickerDialog.setPositiveButton(getString(R.string.label_save), (dialogInterface, i) -> {
                // Save stores the number shown in the dialog. This write also reaches
                // onSharedPreferenceChanged, where the key matches no case.
                editor.putInt(KEY_RESUBSCRIBE_INTERVAL, Integer.parseInt((String) textViewValue.getText()));
                editor.apply();
                // The summary is rebuilt from the stored value. apply() updates the in-memory
                // preferences before returning, so the value just saved is read back.
                preferenceResubscribeInterval.setSummary(getString(R.string.preference_resubscribe_summary_prefix) + sharedPreferences.getInt(KEY_RESUBSCRIBE_INTERVAL, 0) + getString(R.string.preference_resubscribe_summary_suffix));
            });

            numberPickerDialog.setNegativeButton((android.R.string.cancel), (dialogInterface, i) -> dialogInterface.dismiss());

            numberPickerDialog.show();

            return true;
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is replaced only while the settings state is active. The settings item is then
        // hidden, since the user is already on this screen.
        if (FragmentStateManager.getInstance().isState(FragmentStateManager.FragmentState.SETTINGS)) {
            menu.clear();
            if (getActivity() != null) {
                getActivity().getMenuInflater().inflate(R.menu.overflow_menu_fragment, menu);
            }
            MenuItem menuItem = menu.findItem(R.id.overflow_menu_settings);
            menuItem.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The launcher click handler below depends on this value, so it is set before that handler
        // can run.
        KEY_PACKAGE_NAME = getContext().getPackageName();

        setPreferencesFromResource(R.xml.fragment_preference, rootKey);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Registration starts here. onPause unregisters the listener and onResume registers it
        // again.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        removeApplicationAsDefault = findPreference(KEY_RESET_LAUNCHER);
        removeApplicationAsDefault.setOnPreferenceClickListener((preference) -> {
            // Clears this package's preferred-activity choices, which drops it as the chosen home
            // app. The entry is then refreshed to show the new state.
            getActivity().getPackageManager().clearPackagePreferredActivities(KEY_PACKAGE_NAME);
            setLauncherPreference();
            return true;
        });
        setLauncherPreference();

        Preference preference = findPreference(KEY_DEFAULT_VIEW);
        preference.setOnPreferenceClickListener((prefs) -> {
            // Switches the state manager to default-view selection, passing the current views list
            // along.
            FragmentStateManager.getInstance().setState(FragmentStateManager.FragmentState.SETTINGS_VIEWS, this.views);
            return true;
        });
        // A viewId of zero or less falls back to the view flagged as default. A positive id needs
        // an exact match.
        preference.setSummary(getViewNameById(DefaultViewFragment.viewId));

        preferenceResubscribeInterval = findPreference(KEY_RESUBSCRIBE_INTERVAL);
        // Opens the number picker dialog on click
        preferenceResubscribeInterval.setOnPreferenceClickListener(preferenceClickListener);
        // The summary falls back to the resource default when no interval has been stored.
        preferenceResubscribeInterval.setSummary(getString(R.string.preference_resubscribe_summary_prefix) + sharedPreferences.getInt(PreferenceSettingsFragment.KEY_RESUBSCRIBE_INTERVAL, getResources().getInteger(R.integer.period_resubscribe_default)) + getString(R.string.preference_resubscribe_summary_suffix));

        fileLoginSwitch = (SwitchPreferenceCompat) findPreference(KEY_FILE_LOGIN);

        // The switch shows on only when the stored flag is true and write-storage permission is
        // granted. For example, if the stored flag is true but the permission was revoked, it
        // shows off.
        fileLoginSwitch.setChecked(getContext().checkCallingOrSelfPermission(WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && sharedPreferences.getBoolean(KEY_FILE_LOGIN, false));

        wakeOnSwitch = (SwitchPreferenceCompat) findPreference(KEY_WAKE_STATE);
        wakeOnSwitch.setChecked(sharedPreferences.getBoolean(KEY_WAKE_STATE, false));

        stayConnectedSwitch = (SwitchPreferenceCompat) findPreference(KEY_STAY_CONNECTED);
        // Stay-connected defaults to on when unset, unlike the file-logging and wake switches.
        stayConnectedSwitch.setChecked(sharedPreferences.getBoolean(KEY_STAY_CONNECTED, true));
    }

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setting the layout manager to align the fragment below the Toolbar

        // inflate the AppBar layout
        CoordinatorLayout appBarLayout = (CoordinatorLayout) inflater.inflate(R.layout.app_bar_main, container, false);

        // The app bar fills the width and wraps its content height, so it sits above the
        // preference list in the vertical layout built below.
        appBarLayout.setLayoutParams(new CoordinatorLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // get the preference view layout
        android.view.View preferenceView = super.onCreateView(inflater, container, savedInstanceState);

        // add a new linear layout to hold both
        LinearLayout linearLayout = new LinearLayout(inflater.getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(appBarLayout);
        linearLayout.addView(preferenceView);

        // The toolbar comes from this fragment's own inflated app bar. It is installed as the
        // support action bar each time the view is created.
        Toolbar toolbar = appBarLayout.findViewById(R.id.activity_home_toolbar);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.title_fragment_settings);
        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);

        return linearLayout;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so preference changes are not handled while the
        // fragment is paused.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            // permissions and grantResults are parallel arrays, so one index walks both together.
            int index = 0;
            for (String permission : permissions) {
                switch (permission) {
                    case WRITE_EXTERNAL_STORAGE:
                        // A grant turns file logging on and a denial turns it off, and the switch
                        // is set to match. For example, a denial after switching logging on flips
                        // the switch back off.
                        Log.setLogToFile(grantResults[index] == PackageManager.PERMISSION_GRANTED);
                        fileLoginSwitch.setChecked(grantResults[index] == PackageManager.PERMISSION_GRANTED);
                        break;
                    default:
                        break;
                }
                index++;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // Refreshes the launcher entry, since the default home app may have changed while the
        // screen was away.
        setLauncherPreference();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each case reads the switch's current state and writes it back under the same key. Keys
        // with no case, such as the resubscribe interval, apply an empty editor.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        switch (key) {
            case KEY_FILE_LOGIN:
                final boolean isLogging = fileLoginSwitch.isChecked();
                if (isLogging) {
                    // Switching logging on asks for storage permission, but logging is enabled on
                    // the next line before the grant is known. The permission result then sets
                    // logging and the switch again.
                    requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSIONS);
                }
                Log.setLogToFile(isLogging);
                editor.putBoolean(key, isLogging);
                break;
            case KEY_STAY_CONNECTED:
                editor.putBoolean(key, stayConnectedSwitch.isChecked());
                break;
            case KEY_WAKE_STATE:
                final boolean wakeOn = wakeOnSwitch.isChecked();
                if (wakeOn) {
                    // The flag goes on the hosting activity's window, so keep-screen-on takes
                    // effect at once.
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                editor.putBoolean(key, wakeOn);
                break;
        }
        editor.apply();
    }

    // Sets the views used to resolve the default view name
    public void setViews(List<View> views) {
        this.views = views;
    }

    /**
     * Returns an empty string without logging when the list is null or empty. When no view
     * matches, it logs a warning and returns an empty string. For example, id 3 with views 1 and 2
     * logs and returns "".
     */
    private String getViewNameById(int viewId) {
        if (views == null || views.isEmpty()) {
            return "";
        } else {
            if (viewId <= 0) {
                for (View view : views) {
                    if (view.isDefault()) {
                        return view.getName();
                    }
                }
            } else {
                for (View view : views) {
                    if (view.getId() == viewId) {
                        return view.getName();
                    }
                }
            }
            Log.w(TAG, "[getViewNameById] No view name for the following view id = " + viewId);
            return "";
        }
    }

    /**
     * The title and enabled state follow whether this package resolves as the home app. Outside
     * launcher mode the entry is removed from its group after being updated.
     */
    private void setLauncherPreference() {
        if (PreferenceSettingsFragment.isDefaultLauncher(getActivity())) {
            removeApplicationAsDefault.setEnabled(true);
            removeApplicationAsDefault.setTitle(R.string.preference_default_launcher_title_default);
        } else {
            removeApplicationAsDefault.setTitle(R.string.preference_default_launcher_title_not_default);
            removeApplicationAsDefault.setEnabled(false);
        }

        // Only a build made to be the home screen offers it.
        if (!BuildConfig.LAUNCHER_MODE) {
            PreferenceGroup preferenceGroup = (PreferenceGroup) findPreference(KEY_GROUP_APPLICATION);
            preferenceGroup.removePreference(removeApplicationAsDefault);
        }
    }

    /**
     * Resolves the default handler for a home intent and compares its package with this app's own
     * package. A null activity returns false.
     */
    public static boolean isDefaultLauncher(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        if (activity == null) {
            return false;
        }
        ResolveInfo resolveInfo = activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

        return activity.getPackageName().equals(resolveInfo.activityInfo.packageName);
    }

}
