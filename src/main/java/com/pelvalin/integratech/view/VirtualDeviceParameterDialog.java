/*
 * Provides one screen that either creates a new virtual device instance from a chosen definition
 * or edits the arguments of an existing instance. setParameters picks the mode: a non-null
 * definition means create mode, which adds a name field; otherwise the existing instance's devices
 * referenced by JID parameters are fetched over REST first, and the rows are built on the UI
 * thread afterwards. Each parameter type gets its own editor row, and every editor writes its
 * pending value into temporaryArguments under the parameter name. The toolbar save action turns
 * that map into an argument list for VirtualNodeManager, returns to the virtual device state on
 * success and shows an alert on failure. init must run before saving or picking JIDs, and
 * onDestroyView clears the mode, so setParameters is needed again before the view is rebuilt.
 */
package com.pelvalin.integratech.view;

import android.app.DatePickerDialog;
import android.app.FragmentManager;
import android.app.TimePickerDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvalin.integratech.FragmentStateManager;
import com.pelvalin.integratech.R;
import com.pelvalin.integratech.data.VirtualDeviceDefinition;
import com.pelvalin.integratech.data.VirtualDeviceInstanceData;
import com.pelvalin.integratech.rest.RESTClient;
import com.pelvalin.logger.Log;
import com.pelvalin.protocol.timestamp.Timestamp;
import com.pelvalin.protocol.virt.Argument;
import com.pelvalin.protocol.virt.Parameter;
import com.pelvalin.resources.Toast;
import com.pelvalin.virt.VirtualNodeManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class VirtualDeviceParameterDialog extends Fragment {
    static final String TAG = VirtualDeviceParameterDialog.class.getName();
    private static final String DEFAULT_STRING_VALUE = "-";
    /**
     * Letters used by convertMillisecondToISO to build ISO 8601 duration text such as P1DT2H.
     */
    private static final char KEY_DURATION_PERIOD = 'P';
    private static final char KEY_DURATION_MINUTES = 'M';
    private static final char KEY_DURATION_SECONDS = 'S';
    private static final char KEY_DURATION_HOURS = 'H';
    private static final char KEY_DURATION_DAYS = 'D';
    private static final char KEY_DURATION_TIME = 'T';
    /**
     * Values are shown to the user in this pattern and stored in the ISO pattern below; the shown
     * one uses the default locale and time zone.
     */
    private static final String USER_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String ISO8601_TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final SimpleDateFormat formatter = new SimpleDateFormat(USER_TIMESTAMP_FORMAT, Locale.getDefault());
    private static final SimpleDateFormat formatter_ISO8601 = new SimpleDateFormat(ISO8601_TIMESTAMP_FORMAT, Locale.getDefault());

    static {
        // The stored pattern ends in 'Z', so its values are read and written in UTC.
        formatter_ISO8601.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Separator used both to join JID lists and to split them again, so stored lists look like
     * "a@x, b@y".
     */
    private static final String STRING_SEPARATOR = ", ";
    /**
     * Splitting a definition JID on this gives its domain part as the second piece.
     */
    private static final String JID_SEPARATOR = "@";
    private static final String VIRTUAL_DEVICE_SELECTOR_TAG = "virt_dialog_selector";
    /**
     * Pending argument values keyed by parameter name, rebuilt on every createParametersLayout.
     * Editors first put a default, then overwrite it on each text change. Save reads all values
     * from here, and the edit success path walks it by index.
     */
    final ArrayMap<String, Argument> temporaryArguments = new ArrayMap<>();
    /**
     * Device cache keyed by JID, filled from getDevicesByJid before the edit rows are built;
     * parseJidFormat reads display names from it, and an empty cache makes JID rows show an error
     * text.
     */
    final HashMap<String, com.pelvalin.integratech.rest.Device> devices = new HashMap<>();
    /**
     * The instance being edited; used only when selectedDefinition is null.
     */
    VirtualDeviceInstanceData virtualDevice;
    /**
     * One selector dialog shared by every JID row; created in init.
     */
    VirtualDeviceSelectorDialog virtualDeviceSelectorDialog;
    /**
     * Exists only in create mode, where instanceDialog creates it.
     */
    private EditText instanceName;
    /**
     * Non-null means create mode; it takes precedence over virtualDevice.
     */
    private VirtualDeviceDefinition.VirtualDeviceDefinitionData selectedDefinition;
    /**
     * Leaves without saving; pending values in temporaryArguments are dropped when the next layout
     * clears them.
     */
    private View.OnClickListener navigationBack = view -> FragmentStateManager.getInstance().setState(FragmentStateManager.FragmentState.VIRTUAL_DEVICE, null);
    private VirtualNodeManager virtualNodeManager;
    /**
     * Last date and time picked in any date row; each row also keeps its own copy for storing.
     */
    private Timestamp timestamp;
    private Toolbar.OnMenuItemClickListener onMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Only the save item does work, but every item click is reported as handled.
            if (item.getItemId() == R.id.virt_device_selector_save) {
                // Edit mode sends the pending values for the existing instance.
                if (selectedDefinition == null) {
                    changeArguments(virtualDevice);
                } else {
                    final String instanceNameString = instanceName.getText().toString();
                    // The name must be longer than three characters: "Lamp" (4) passes, "Fan" (3)
                    // gets the short-name toast.
                    if (instanceNameString.length() > 3) {
                        ArrayList<Argument> arguments = new ArrayList<>(temporaryArguments.values());
                        createInstance(arguments, instanceNameString);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.virtual_device_name_short), Toast.LENGTH_SHORT).show();
                    }
                }
            }
            return true;
        }
    };

    /**
     * Creates in two steps: VirtualNodeManager creates the node, then onAdded registers it with
     * the REST backend under a JID built from the returned id and the definition JID's domain. If
     * the manager rejects the call at once with IllegalArgumentException or IllegalStateException,
     * the exception message is shown in the error dialog.
     */
    private void createInstance(ArrayList<Argument> arguments, final String instanceNameString) {
        try {
            virtualNodeManager.createInstance(
                    selectedDefinition.getJid(),
                    arguments,
                    new VirtualNodeManager.AddListener() {
                        @Override
                        public void onAdded(String id, String name) {
                            // For id "abc" and definition JID "def@host" the instance JID becomes
                            // "abc@host"; split takes the piece after the first '@', up to any
                            // next '@'.
                            RESTClient.getInstance().addVirtualDeviceInstance(
                                    new VirtualDeviceInstanceData(instanceNameString, id + JID_SEPARATOR + selectedDefinition.getJid().split(JID_SEPARATOR)[1], selectedDefinition.getId()),
                                    new RESTClient.AddVirtualDeviceInstanceReceiver() {
                                        @Override
                                        public void onAdded(VirtualDeviceInstanceData deviceInstance) {
                                            // Fragment state is changed through runOnUiThread
                                            // because this arrives in a REST callback.
                                            getActivity().runOnUiThread(() -> FragmentStateManager.getInstance().setState(FragmentStateManager.FragmentState.VIRTUAL_DEVICE, null));
                                        }

                                        @Override
                                        public void onError(int i, @Nullable String s) {
                                            Log.e(TAG, "onError: ");
                                            // The same generic message is shown whether the REST
                                            // registration or the node creation failed.
                                            showErrorDialog(getString(R.string.error_add_instance));
                                        }
                                    });
                        }

                        @Override
                        public void onError(List<com.pelvalin.protocol.error.Error> errors) {
                            // Every reported error is logged, but only one dialog is shown for the
                            // whole list.
                            for (com.pelvalin.protocol.error.Error error : errors) {
                                Log.e(TAG, "onError: " + error);
                            }
                            showErrorDialog(getString(R.string.error_add_instance));
                        }
                    });
        } catch (IllegalArgumentException | IllegalStateException e) {
            showErrorDialog(e.getMessage());
        }
    }

    /**
     * Each call replaces the selector dialog, so rows built earlier and rows built later share
     * whichever instance is current.
     */
    public void init(VirtualNodeManager manager) {
        virtualNodeManager = manager;
        virtualDeviceSelectorDialog = new VirtualDeviceSelectorDialog();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Sets up the toolbar, then builds rows for whichever mode setParameters chose. In edit mode
     * the rows wait for the device lookup, and they are built even when that lookup fails. If
     * neither a definition nor an instance is set, only the empty container is returned.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.virt_device_parameter_container, container, false);

        Toolbar toolbar = view.findViewById(R.id.virt_device_parameter_dialog_toolbar);
        toolbar.inflateMenu(R.menu.virt_device_selector_menu);
        toolbar.setOnMenuItemClickListener(onMenuItemClickListener);

        toolbar.setNavigationIcon(R.drawable.ic_menu_back_white);
        // Back navigation discards pending edits.
        toolbar.setNavigationOnClickListener(navigationBack);

        final LinearLayout layout = view.findViewById(R.id.virtual_device_selector_container);
        if (selectedDefinition != null) {
            instanceDialog(layout, selectedDefinition.getParameters());
        } else {
            if (virtualDevice != null) {
                // The callbacks below use this local copy, so they still have the instance if
                // onDestroyView nulls the field before the REST reply arrives.
                final VirtualDeviceInstanceData device = virtualDevice;
                toolbar.setTitle(virtualDevice.getName());
                List<String> jids = new ArrayList<>();
                // Only JID and JID_LIST arguments are collected, so the lookup asks for exactly
                // the devices whose names the JID rows display.
                for (Parameter parameter : virtualDevice.getDefinitionData().getParameters()) {
                    if (!isJidOrJidListParameter(parameter)) {
                        continue;
                    }
                    // A stored value "a@x, b@y" adds two JIDs to the lookup.
                    jids.addAll(Arrays.asList(virtualDevice.getArguments().get(parameter.getName()).getValue().split(", ")));
                }
                // The page size is the JID count, so every collected JID can come back in one
                // reply.
                RESTClient.getInstance().getDevicesByJid(
                        jids,
                        jids.size(),
                        new RESTClient.DeviceReceiver() {
                            @Override
                            public void onDevice(List<com.pelvalin.integratech.rest.Device> devices) {
                                for (com.pelvalin.integratech.rest.Device device : devices) {
                                    VirtualDeviceParameterDialog.this.devices.put(device.getJid(), device);
                                }
                                buildParametersLayoutOnUiThread(layout, device);
                            }

                            @Override
                            public void onError(int code, @Nullable String message) {
                                Log.e(TAG, "getDevicesByJid onError: code: " + code + " message: " + message);
                                // Rows are still built on failure; the JID rows then show the
                                // error text because the device cache stayed empty.
                                buildParametersLayoutOnUiThread(layout, device);
                            }
                        }
                );
            }
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        selectedDefinition = null;
        virtualDevice = null;
    }

    /**
     * Passing a non-null definition selects create mode even if data is also given.
     */
    public void setParameters(VirtualDeviceInstanceData data,
                              VirtualDeviceDefinition.VirtualDeviceDefinitionData definitionData) {
        virtualDevice = data;
        selectedDefinition = definitionData;
    }

    /**
     * Checks for an activity both before posting and when the runnable runs, so nothing is built
     * once the fragment has lost its activity in between.
     */
    private void buildParametersLayoutOnUiThread(final LinearLayout layout, final VirtualDeviceInstanceData device) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (getActivity() != null) {
                createParametersLayout(layout, device.getDefinitionData().getParameters(), device);
            }
        });
    }

    /**
     * Makes the row vertical and the name block full width, so the name sits above its editor
     * rather than beside it.
     */
    private static void buildLayoutParams(LinearLayout layout, View view) {
        layout.setOrientation(LinearLayout.VERTICAL);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
    }

    /**
     * Splits the value into whole days, hours, minutes and seconds and writes only the non-zero
     * parts, dropping the leftover milliseconds. For 90061000 ms (one day, one hour, one minute
     * and one second) the result is "P1DT1H1M1S"; 3600000 gives "PT1H". The 'T' is always added,
     * so 86400000 gives "P1DT" and 0 gives "PT".
     */
    private static String convertMillisecondToISO(long millis) {
        int seconds = (int) (millis / 1000L) % 60;
        int minutes = (int) ((millis / (1000 * 60)) % 60);
        int hours = (int) ((millis / (1000 * 60 * 60)) % 24);
        int days = (int) ((millis / (1000 * 60 * 60 * 24)));

        String isoClock = "" + KEY_DURATION_PERIOD;
        if (days > 0) {
            isoClock += String.valueOf(days) + KEY_DURATION_DAYS;
        }
        isoClock += KEY_DURATION_TIME;
        if (hours > 0) {
            isoClock += String.valueOf(hours) + KEY_DURATION_HOURS;
        }
        if (minutes > 0) {
            isoClock += String.valueOf(minutes) + KEY_DURATION_MINUTES;
        }
        if (seconds > 0) {
            isoClock += String.valueOf(seconds) + KEY_DURATION_SECONDS;
        }

        return isoClock;
    }

    /**
     * Chooses the editor by parameter type. Types not listed get an empty View, so the row still
     * appears with only its name. Each editor also seeds temporaryArguments with its own starting
     * value.
     */
    private View buildParameterRow(VirtualDeviceInstanceData device, Parameter parameter) {
        final String parameterName = parameter.getName();

        View view;
        switch (parameter.getType()) {
            case DURATION:
                view = parseDurationValue(device, parameterName);
                break;
            case STRING:
            case JSON:
            case INT:
            case FLOAT:
                view = parseStringFormatValue(device, parameter);
                break;
            case JID:
            case JID_LIST:
                view = parseJidFormat(device, parameter);
                break;
            case DATETIME:
                view = parseDateFormat(device, parameter);
                break;

            default:
                view = new View(getActivity());
        }
        return view;
    }

    /**
     * Sends every pending value for the instance's JID. On success the in-memory instance takes
     * copies of exactly those arguments, so reopening it shows what was sent, and the screen
     * returns to the device list. Errors are logged one by one and then reported in a single
     * dialog.
     */
    private void changeArguments(final VirtualDeviceInstanceData virtualDevice) {
        final ArrayList<Argument> arguments = new ArrayList<>(temporaryArguments.values());
        virtualNodeManager.changeArguments(virtualDevice.getJid(), arguments, new VirtualNodeManager.OperationListener() {
            @Override
            public void onError(List<com.pelvalin.protocol.error.Error> errorList) {
                for (com.pelvalin.protocol.error.Error error : errorList) {
                    Log.e(TAG, "[changeArguments - onError] " + error);
                }
                showErrorDialog(getString(R.string.error_instance_change_arguments));
            }

            @Override
            public void onSuccess() {
                // Clearing first drops any argument that is no longer in the pending map.
                virtualDevice.getArguments().clear();
                for (int i = 0; i < temporaryArguments.size(); i++) {
                    Argument argument = temporaryArguments.valueAt(i);
                    virtualDevice.getArguments().put(argument.getName(), argument);
                }
                // Runs via runOnUiThread because it is called from a manager callback.
                getActivity().runOnUiThread(() -> FragmentStateManager.getInstance().setState(FragmentStateManager.FragmentState.VIRTUAL_DEVICE, null));
            }
        });
    }

    boolean isJidOrJidListParameter(Parameter parameter) {
        return parameter.getType() == Parameter.Type.JID || parameter.getType() == Parameter.Type.JID_LIST;
    }

    /**
     * Builds one row per parameter inside a scroll view and reseeds temporaryArguments from
     * scratch. The editor is built before the existing value is copied in. Editors put their
     * default ("-" or "") after setting their text, and before their text watcher is attached, so
     * the copy on the following lines is what restores an existing value. Without it, an unedited
     * field would be saved as the default.
     */
    final void createParametersLayout(final LinearLayout layout, final List<Parameter> parametersList, @Nullable final VirtualDeviceInstanceData selectedItem) {
        final ScrollView scrollView = new ScrollView(getActivity());
        final LinearLayout linearLayout = new LinearLayout(getActivity());

        Log.i(TAG, "[createParametersLayout]");
        // Clearing prevents values from an earlier build or a different instance from being saved.
        temporaryArguments.clear();

        linearLayout.setOrientation(LinearLayout.VERTICAL);
        for (Parameter parameter : parametersList) {
            LinearLayout hlayout = new LinearLayout(getActivity());
            hlayout.setWeightSum(3f);
            LinearLayout parameterBlock = new LinearLayout(getActivity());
            parameterBlock.setGravity(Gravity.CENTER_VERTICAL);

            TextView parameterName = new TextView(getActivity());
            parameterName.setTypeface(null, Typeface.BOLD);

            final View parameterContainer = buildParameterRow(selectedItem, parameter);

            // Overwrites the editor's default with the stored value; in create mode selectedItem
            // is null and the defaults stay.
            if (selectedItem != null && selectedItem.getArguments().get(parameter.getName()) != null) {
                temporaryArguments.put(parameter.getName(), new Argument(parameter.getName(), selectedItem.getArguments().get(parameter.getName()).getValue()));
            }

            parameterName.setText(parameter.getName());
            // JID rows carry their own name label from their inflated layout, so a second one is
            // not added here.
            if (!isJidOrJidListParameter(parameter)) {
                parameterBlock.addView(parameterName);
            }
            hlayout.addView(parameterBlock);
            buildLayoutParams(hlayout, parameterBlock);
            hlayout.addView(parameterContainer);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            hlayout.setLayoutParams(params);
            linearLayout.addView(hlayout);
        }

        scrollView.addView(linearLayout);
        layout.addView(scrollView);
    }

    /**
     * Create mode puts the name field above the parameter rows in one vertical container. Rows get
     * a null instance, so every editor starts empty with its default pending value.
     */
    private void instanceDialog(LinearLayout layout, List<Parameter> parametersList) {
        instanceName = new EditText(getActivity());
        instanceName.setHint(R.string.virtual_device_create_hint);
        instanceName.setGravity(Gravity.CENTER);

        LinearLayout container = new LinearLayout(getActivity());
        container.setOrientation(LinearLayout.VERTICAL);
        container.addView(instanceName);

        createParametersLayout(container, parametersList, null);
        layout.addView(container);
    }

    /**
     * Shows an existing value converted from UTC ISO text into the user pattern, or the raw text
     * if it does not parse. Tapping the calendar icon opens a date picker, then a time picker. The
     * chosen local time becomes a Timestamp that updates the text, and the text watcher stores it
     * in ISO form. Until a pick happens, the pending value stays "-" or the copied stored value.
     */
    private View parseDateFormat(VirtualDeviceInstanceData device, Parameter parameter) {
        final String parameterName = parameter.getName();
        final EditText dateText = new EditText(getActivity());
        if (device != null && device.getArguments().get(parameterName) != null) {
            try {
                // Stored values use the ISO pattern in UTC and are shown in the user pattern, in
                // the device's default time zone.
                Date date = formatter_ISO8601.parse(device.getArguments().get(parameterName).getValue());
                dateText.setText(formatter.format(date));
            } catch (ParseException e) {
                Log.e(TAG, "parseDateFormat: " + e);
                dateText.setText(device.getArguments().get(parameterName).getValue());
            }
        }
        dateText.setHint(parameterName);
        dateText.setGravity(Gravity.CENTER);

        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        dateText.setLayoutParams(params);
        dateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_my_calendar, 0);

        // Taken when the row is built, so the pickers open on the current date and time.
        final Calendar calendar = Calendar.getInstance();
        // Holds the pick for this row only; a one-element array lets the lambdas assign it, while
        // context.timestamp is shared by all rows.
        final Timestamp[] pickedTimestamp = new Timestamp[1];
        final VirtualDeviceParameterDialog context = this;
        DatePickerDialog.OnDateSetListener onDateSetListener = (view, year, month, dayOfMonth) -> new TimePickerDialog(
                context.getActivity(),
                R.style.Theme_DateTimePicker,
                (view1, hourOfDay, minute) -> {
                    // Built in the default time zone with seconds at zero; the ISO formatter later
                    // writes the value in UTC.
                    GregorianCalendar calendar1 = new GregorianCalendar(year, month, dayOfMonth, hourOfDay, minute);
                    context.timestamp = new Timestamp(calendar1.getTimeInMillis());
                    pickedTimestamp[0] = context.timestamp;

                    // A picker result can arrive after the fragment has lost its activity; in that
                    // case the text is not updated, and so the pending value is not either.
                    if (context.getActivity() == null) {
                        return;
                    }

                    context.getActivity().runOnUiThread(() -> {
                        try {
                            dateText.setText(formatter.format(context.timestamp.toTime()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                },
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), true).show();

        final DatePickerDialog datePickerDialog = new DatePickerDialog(
                getActivity(),
                R.style.Theme_DateTimePicker,
                onDateSetListener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        // Placeholder until a date is picked; createParametersLayout overwrites it with a stored
        // value if one exists.
        temporaryArguments.put(parameterName, new Argument(parameterName, DEFAULT_STRING_VALUE));
        dateText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The stored value comes from the last timestamp picked for this field, not from
                // the typed text, and is rewritten in the ISO pattern.
                if (pickedTimestamp[0] != null) {
                    temporaryArguments.put(parameterName, new Argument(parameterName, formatter_ISO8601.format(pickedTimestamp[0].toTime())));
                }
            }
        });
        // The picker opens only when the calendar icon on the right is tapped
        dateText.setOnTouchListener((v, event) -> {
            // Index 2 of getCompoundDrawables is the right-hand drawable (left, top, right,
            // bottom). A release counts as on the icon when its X lies within the icon's width of
            // the view's right edge.
            final int DRAWABLE_RIGHT = 2;

            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (event.getRawX() >= (dateText.getRight() - dateText.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                    datePickerDialog.show();
                    // Consuming the touch keeps the tap from reaching the text field; any other
                    // touch returns false, so normal editing still works.
                    return true;
                }
            }
            return false;
        });

        return dateText;
    }

    /**
     * Shows the stored duration text as is. Tapping the timer icon opens a picker whose result is
     * converted by convertMillisecondToISO and written into the field. Unlike the date row,
     * whatever text ends up in the field, typed or picked, is stored directly.
     */
    private View parseDurationValue(VirtualDeviceInstanceData device, final String parameterName) {
        EditText durationText = new EditText(getActivity());
        // Also checks that the argument map exists before reading from it.
        if (device != null && device.getArguments() != null && device.getArguments().get(parameterName) != null) {
            durationText.setText(device.getArguments().get(parameterName).getValue());
        }
        durationText.setHint(parameterName);
        durationText.setGravity(Gravity.CENTER);

        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        durationText.setLayoutParams(params);
        durationText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_timer, 0);

        final VirtualDeviceParameterDialog context = this;
        // The picker opens only when the timer icon on the right is tapped
        durationText.setOnTouchListener((v, event) -> {
            final int DRAWABLE_RIGHT = 2;

            // A new picker is made on every touch event, always starting at 0, so it does not
            // reflect the current text.
            DurationPicker picker = new DurationPicker(context.getActivity(), R.style.main_alert_dialog, (view1, duration) -> durationText.setText(convertMillisecondToISO(duration)), 0L);

            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (event.getRawX() >= (durationText.getRight() - durationText.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                    picker.show();
                    return true;
                }
            }
            return false;
        });

        // Placeholder until the text changes; a stored value replaces it in
        // createParametersLayout.
        temporaryArguments.put(parameterName, new Argument(parameterName, DEFAULT_STRING_VALUE));
        durationText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                temporaryArguments.put(parameterName, new Argument(parameterName, editable.toString()));
            }
        });

        return durationText;
    }

    /**
     * Builds a JID row with a label, the selected device names and an add button. In create mode
     * the pending value starts as an empty string, and the selection callback later changes that
     * same Argument in place. In edit mode the stored list is split and each JID is looked up in
     * the device cache: a known device adds its name, an unknown one adds nothing. deviceMap,
     * which this row shares with the selector, is seeded with the current selection.
     */
    private View parseJidFormat(VirtualDeviceInstanceData device, final Parameter parameter) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.virtual_device_jid_item, null, false);
        final String parameterName = parameter.getName();
        final HashMap<String, com.pelvalin.integratech.rest.Device> deviceMap = new HashMap<>();
        TextView deviceName = view.findViewById(R.id.virtual_device_list_jid_item_name);

        deviceName.setText(parameterName);

        final TextView jid = view.findViewById(R.id.virtual_device_list_jid_item);
        if (device == null) {
            // This entry must exist, because the selection callback calls setValue on it instead
            // of putting a new one.
            temporaryArguments.put(parameterName, new Argument(parameterName, ""));
        } else {
            List<String> jids = Arrays.asList(device.getArguments().get(parameterName).getValue().split(STRING_SEPARATOR));
            if (devices.isEmpty()) {
                jid.setText(getString(R.string.error_virtual_device));
            } else {
                for (String jidListValue : jids) {
                    final com.pelvalin.integratech.rest.Device selected = devices.get(jidListValue);
                    deviceMap.put(jidListValue, selected);
                    if (getActivity() != null) {
                        // This row is built on the UI thread, so runOnUiThread runs each update at
                        // once and in list order.
                        getActivity().runOnUiThread(() -> {
                            // The first name replaces the empty text; later names are appended
                            // after the separator. For names "Lamp" and "Fan" the row reads "Lamp,
                            // Fan".
                            if (jid.getText().length() > 2) {
                                jid.setText(new StringBuilder()
                                        .append(jid.getText())
                                        .append(selected != null ? STRING_SEPARATOR + selected.getName() : "")
                                        .toString());
                            } else {
                                jid.setText(selected != null ? selected.getName() : "");
                            }
                            jid.setHint(parameterName);
                        });
                    }
                }
            }
            // The raw stored list is kept as the pending value until the user picks again.
            temporaryArguments.put(parameterName, new Argument(parameterName, device.getArguments().get(parameterName).getValue()));
        }
        ImageView button = view.findViewById(R.id.virtual_device_add_jid);
        // Each page of devices re-initialises the shared selector with this row's deviceMap, its
        // parameter and the total count. If the dialog is already shown under its tag, it is only
        // re-initialised and not shown a second time.
        final RESTClient.DeviceListReceiver receiver = new RESTClient.DeviceListReceiver() {
            @Override
            public void onDeviceList(int count, List<com.pelvalin.integratech.rest.Device> devices) {
                // Names are read from deviceMap, so every selected JID needs an entry there.
                virtualDeviceSelectorDialog.init(getActivity(), devices, deviceMap, parameter, count, selected -> {
                    StringBuilder jidList = new StringBuilder();
                    StringBuilder nameList = new StringBuilder();
                    for (String jid : selected) {
                        // Only the first JID gets no separator: selecting "a@x" then "b@y" stores
                        // "a@x, b@y".
                        if (jidList.length() > 1) {
                            jidList.append(STRING_SEPARATOR);
                            nameList.append(STRING_SEPARATOR);
                        }
                        jidList.append(jid);
                        nameList.append(deviceMap.get(jid).getName());
                    }
                    jid.setText(nameList.toString());
                    virtualDeviceSelectorDialog.dismiss();
                    // Updates the pending Argument in place; the text shows names while the stored
                    // value keeps the JIDs.
                    temporaryArguments.get(parameterName).setValue(jidList.toString());
                });
                FragmentManager manager = getActivity().getFragmentManager();
                if (manager.findFragmentByTag(VIRTUAL_DEVICE_SELECTOR_TAG) == null) {
                    virtualDeviceSelectorDialog.show(getActivity().getFragmentManager(), VIRTUAL_DEVICE_SELECTOR_TAG);
                }
            }

            // A failed list fetch shows nothing and leaves the row unchanged.
            @Override
            public void onError(int code, @Nullable String message) {

            }
        };

        // Registers this row's receiver with the dialog, then requests the first page (offset 0)
        // using the dialog's page size.
        button.setOnClickListener(view1 -> {
            virtualDeviceSelectorDialog.setDeviceListReceiver(receiver);
            RESTClient.getInstance().getDeviceList(
                    virtualDeviceSelectorDialog.getItemsOnPage(),
                    0,
                    true,
                    receiver);
        });

        return view;
    }

    /**
     * STRING, JSON, INT and FLOAT share one plain text field. INT gets a number keyboard and FLOAT
     * a decimal one, but each value is still stored as the full text after every edit.
     */
    private View parseStringFormatValue(VirtualDeviceInstanceData device, Parameter parameter) {
        EditText editText = new EditText(getActivity());

        final String parameterName = parameter.getName();
        if (device != null && device.getArguments().get(parameterName) != null) {
            editText.setText(device.getArguments().get(parameterName).getValue());
        }
        editText.setHint(parameterName);
        editText.setGravity(Gravity.CENTER);

        if (parameter.getType() == Parameter.Type.INT) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        if (parameter.getType() == Parameter.Type.FLOAT) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        editText.setLayoutParams(params);

        // Placeholder until edited; createParametersLayout replaces it with any stored value.
        temporaryArguments.put(parameterName, new Argument(parameterName, DEFAULT_STRING_VALUE));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                temporaryArguments.put(parameterName, new Argument(parameterName, editable.toString()));
            }
        });
        return editText;
    }

    /**
     * Posts an alert with the given message to the UI thread, so callers from manager or REST
     * callbacks can use it directly; the OK button only closes the alert.
     */
    private void showErrorDialog(String error) {
        getActivity().runOnUiThread(() -> new AlertDialog.Builder(VirtualDeviceParameterDialog.this.getActivity(), R.style.main_alert_dialog)
                .setTitle(VirtualDeviceParameterDialog.this.getString(R.string.error))
                .setMessage(error)
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> dialogInterface.cancel()).show());
    }

}
