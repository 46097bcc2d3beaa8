/*
 * Shows virtual device instances grouped by domain, lets the user filter them by domain and by
 * name, create new instances from definitions, and remove or toggle existing ones. Loading is a
 * chain of asynchronous callbacks: onCreateView requests the domains, the domain receiver rebuilds
 * the per-domain lists and requests the definitions, the definition receiver stores them by id and
 * requests the instances, and the instance receiver sorts the instances into domains and asks the
 * node manager for each one's live state. virtualDevicesList and the definition map are the shared
 * state that the spinner, the domain dialog, the search view and the adapter read, keyed by the
 * selected spinner item. View changes are posted through runOnUiThread so that they run on the UI
 * thread whichever thread delivers a callback. onDestroy drops views and listeners, and the
 * definition receiver returns early once errorView is null.
 */
package com.pelvalin.integratech.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvalin.integratech.FragmentStateManager;
import com.pelvalin.integratech.R;
import com.pelvalin.integratech.controller.VirtualDevicesAdapter;
import com.pelvalin.integratech.data.VirtualDeviceDefinition;
import com.pelvalin.integratech.data.VirtualDeviceDefinition.VirtualDeviceDefinitionData;
import com.pelvalin.integratech.data.VirtualDeviceInstance;
import com.pelvalin.integratech.data.VirtualDeviceInstanceData;
import com.pelvalin.integratech.rest.RESTClient;
import com.pelvalin.integratech.view.VirtualDeviceParameterDialog;
import com.pelvalin.logger.Log;
import com.pelvalin.protocol.error.Error;
import com.pelvalin.protocol.virt.Argument;
import com.pelvalin.protocol.virt.InstanceIQ;
import com.pelvalin.protocol.virt.Parameter;
import com.pelvalin.virt.VirtualNodeManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for VirtualDevicesAdapter, so row actions such as removal, state toggles,
 * parameter editing and error messages come back here and are forwarded to the node manager, the
 * REST client or the state manager.
 */
public class VirtualDeviceFragment extends Fragment implements VirtualDevicesAdapter.VirtualDeviceListener {

    static final String TAG = VirtualDeviceFragment.class.getName();

    /**
     * Separates the local part of a jid from its domain. split treats it as a regex, but "@" has
     * no special meaning there, so "lamp@kitchen" splits into "lamp" and "kitchen".
     */
    @SuppressWarnings("FieldCanBeLocal")
    private static final String JID_SEPARATOR = "@";
    /**
     * Key of the pseudo-domain that is inserted first in the domain list; its list holds every
     * instance, and the add button is hidden while it is selected.
     */
    private static final String KEY_ALL_DOMAINS = "ALL";

    /*
     * Show the instances of the domain picked in the domains dialog
     */
    DialogInterface.OnClickListener onClickListener;

    /*
     * Show the domains dialog
     */
    private View.OnTouchListener domainsTouchListener = new View.OnTouchListener() {
        // Replaces the spinner's own dropdown with the domain dialog that is built in onCreateView
        // and filled by the instance receiver.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The dialog opens only when the finger lifts, so a single tap shows it once rather
            // than on both the down and the up event.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Show the dialog allowing the user to pick a Virtual Device domain.
                builderDomains.show();
            }

            // Returning true consumes every touch event, so the spinner never opens its own popup
            // and selection changes go only through onClickListener.
            return true;
        }
    };

    /*
     *  ############################
     *  ##     Data Structures    ##
     *  ############################
     */

    // List of all the existing instances of the VirtualDeviceDefinitions grouped by domain in an ArrayMap of [domain-VirtualDeviceInstanceData list]
    final ArrayMap<String, ArrayList<VirtualDeviceInstanceData>> virtualDevicesList = new ArrayMap<>();

    // For storing the VirtualDeviceDefinitionData objects retrieved by using RESTClient
    final ArrayMap<Integer, VirtualDeviceDefinitionData> virtualDeviceDefinitionDatas = new ArrayMap<>();

    /**
     * Copy of the domain names with "ALL" at index 0, in the same order as the spinner adapter, so
     * a position picked in the domain dialog maps to the same spinner position.
     */
    ArrayList<String> domainsList;

    /*
     * Create a new Virtual Device Instance
     */
    private View.OnClickListener addInstanceListener = new View.OnClickListener() {
        // Offers only the definitions whose jid domain equals the selected spinner item. Because
        // the map is keyed by name, two definitions with the same name collapse into one entry,
        // and the one put later is kept.
        @Override
        public void onClick(View v) {
            // The key represents the definition name and the value is the data related to the definition
            final ArrayMap<String, VirtualDeviceDefinitionData> virtualDevices = new ArrayMap<>();

            // I retrieve only those definitions which have the same domain of the selected one and I store them in an ArrayMap
            for (VirtualDeviceDefinitionData definitionData : virtualDeviceDefinitionDatas.values())
                if (definitionData.getJid().split(JID_SEPARATOR)[1].equals(domains.getSelectedItem().toString()))
                    virtualDevices.put(definitionData.getName(), definitionData);

            // We have to provide an adapter for ArrayList, ArrayMap is not compatible
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(v.getContext(),
                    android.R.layout.simple_list_item_1,
                    new ArrayList<>(virtualDevices.keySet()));

            // Create a dialog containing a list of definition names from which the user can choose
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.main_alert_dialog);
            builder.setTitle(R.string.definition_dialog_title);

            // Position i indexes the dialog list built from the map's key set, and ArrayMap
            // iterates its keys in index order, so valueAt(i) returns the definition whose name
            // was tapped.
            DialogInterface.OnClickListener onClickListenerArray = (dialogInterface, i) -> {
                selectedDefinition = virtualDevices.valueAt(i);

                // Parameters are fetched from the node manager each time a definition is picked.
                // The picker stays open until they arrive, and on error it stays open with an
                // error dialog shown on top.
                virtualNodeManager.retrieveDefinitionParameters(selectedDefinition.getJid(), new VirtualNodeManager.DefinitionListener() {
                    @Override
                    public void onDefinition(List<Parameter> parameters) {
                        definitionDialog.dismiss();
                        selectedDefinition.setParameters(parameters);

                        virtualDeviceParameterDialog.setParameters(null, selectedDefinition);

                        // The switch to the parameter screen is posted to the UI thread because
                        // this callback is delivered by the node manager.
                        getActivity().runOnUiThread(() -> FragmentStateManager.getInstance().setState(FragmentStateManager.FragmentState.VIRTUAL_PARAMETER, virtualDeviceParameterDialog));
                    }

                    @Override
                    public void onError(List<Error> errors) {
                        for (Error error : errors)
                            Log.e(TAG, "[retrieveDefinitionParameters - onError] " + error);

                        showErrorDialog(getString(R.string.error_virtual_definition_list));
                    }
                });
            };

            // Marks the first name as checked; a tap on any row, including the first, fires
            // onClickListenerArray.
            builder.setSingleChoiceItems(arrayAdapter, 0, onClickListenerArray);

            // Kept in a field so that the parameter callback can dismiss it once the definition's
            // parameters arrive.
            definitionDialog = builder.create();
            definitionDialog.show();
        }
    };

    /**
     * The list's top padding, read once in onCreateView and reused for all four sides whenever
     * showActionButton resets the list padding.
     */
    private int defaultPadding;
    // UI
    private ListView virtualDevicesListView;

    /*
     * This object gets notified when there are changes in the domains list
     */
    RESTClient.DomainReceiver domainReceiver = new RESTClient.DomainReceiver() {
        // First step of the load chain. It also reruns after an instance is added, and each run
        // rebuilds every per-domain list from scratch, while definitions are only overwritten by
        // id.
        @Override
        public void onDomain(ArrayList<String> domainsArray) {
            // Since the domains are changed, I clean the list
            virtualDevicesList.clear();

            // Add the default choice
            domainsArray.add(0, KEY_ALL_DOMAINS);

            // Initialize the domains spinner
            ArrayAdapter<String> listAdapterDomains = new ArrayAdapter<>(getContext(), R.layout.simple_domain_item, domainsArray);
            getActivity().runOnUiThread(() -> domains.setAdapter(listAdapterDomains));

            // Create an empty list for each domain
            for (String domain : domainsArray)
                virtualDevicesList.put(domain, new ArrayList<>());

            // The per-domain lists exist before the definitions are requested below, so each known
            // domain already has a list when the instances arrive. This copy keeps "ALL" first and
            // becomes the domain dialog's list.
            domainsList = new ArrayList<>(domainsArray);

            // Retrieve, asynchronously, all the available VirtualDeviceDefinitionData
            RESTClient.getInstance().getVirtualDeviceDefinitions(virtualDeviceDefinitionReceiver);
        }

        @Override
        public void onError(int code, String message) {
            // A domains failure ends the chain, so neither definitions nor instances are
            // requested, and the error text replaces the progress bar.
            showErrorLayout(getString(R.string.error_unable_get_domains));
        }
    };

    /**
     * Builder for the domain picker. It is created in onCreateView but gets its items only when
     * instances arrive, so a touch before that shows a dialog without a list.
     */
    AlertDialog.Builder builderDomains;

    Spinner domains;

    ProgressBar progressBar;

    TextView errorView;

    View spinnerSeparator;

    /*
     * String dialog for virtual device instance
     */
    AlertDialog definitionDialog;

    /**
     * Definition chosen in the add dialog. addVirtualDevice reads its jid, so it must be set
     * before that method runs.
     */
    VirtualDeviceDefinitionData selectedDefinition;
    private FloatingActionButton addInstance;
    /**
     * Created in onCreateView and shared with the adapter and the parameter dialog, so all of them
     * send requests through the same node manager.
     */
    VirtualNodeManager virtualNodeManager;
    VirtualDevicesAdapter virtualDevicesAdapter;

    /*
     * Object that gets notified when something changes in the VirtualDeviceDefinitionData
     */
    RESTClient.VirtualDeviceDefinitionReceiver virtualDeviceDefinitionReceiver = new RESTClient.VirtualDeviceDefinitionReceiver() {
        @Override
        public void onVirtualDeviceDefinition(VirtualDeviceDefinition virtualDeviceDefinition) {
            // onDestroy nulls the views, so this check drops a response that arrives after the
            // fragment is gone.
            if (errorView == null)
                return;

            // Keyed by id because instances refer to their definition through getDefinitionId; a
            // definition with a repeated id replaces the earlier one.
            for (VirtualDeviceDefinitionData virtualDeviceDefinitionData : virtualDeviceDefinition.getVirtualDeviceDefinitionData())
                virtualDeviceDefinitionDatas.put(virtualDeviceDefinitionData.getId(), virtualDeviceDefinitionData);

            virtualDevicesAdapter.setVirtualDeviceDefinitionDatas(virtualDeviceDefinitionDatas);

            // At this point all the Definitions are already downloaded and we need to fetch the list of the instances
            RESTClient.getInstance().getVirtualDevicesInstances(virtualDeviceInstanceReceiver);
        }

        @Override
        public void onError(int code, String message) {
            if (errorView == null)
                return;

            showErrorLayout(getString(R.string.error_unable_get_virtual_devices));
        }
    };

    /*
     * Object notified when something changes in the instances list
     */
    RESTClient.VirtualDeviceInstanceReceiver virtualDeviceInstanceReceiver = new RESTClient.VirtualDeviceInstanceReceiver() {
        // Each instance object goes into two lists, the "ALL" list and its own domain's list, so
        // state that retrieveInstancesData later writes on it shows in both.
        @Override
        public void onVirtualDeviceInstance(VirtualDeviceInstance virtualDeviceInstance) {
            // Add every instance to the list of all domains
            virtualDevicesList.get(KEY_ALL_DOMAINS).addAll(virtualDeviceInstance.getVirtualDeviceInstanceData());

            for (VirtualDeviceInstanceData virtualDeviceInstanceData : virtualDeviceInstance.getVirtualDeviceInstanceData()) {
                // The domain is the jid segment after the first "@": "lamp@kitchen" gives
                // "kitchen". The jid must contain "@", or the index 1 lookup throws.
                final String domain = virtualDeviceInstanceData.getJid().split(JID_SEPARATOR)[1];

                // An instance whose domain was not in the domain response is listed only under
                // "ALL".
                if (virtualDevicesList.containsKey(domain)) {
                    final ArrayList<VirtualDeviceInstanceData> ref = virtualDevicesList.get(domain);
                    ref.add(virtualDeviceInstanceData);
                }
            }

            // Built from domainsList so that its order matches the spinner's; it becomes the
            // domain dialog's list.
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getContext(),
                    android.R.layout.simple_list_item_1,
                    new ArrayList<>(domainsList));

            getActivity().runOnUiThread(() -> {
                // With nothing selected, the spinner is set to position size - 1. With spinner
                // entries "ALL", "kitchen" and "garage" there are three keys, so the spinner lands
                // on position 2, "garage".
                if (domains.getSelectedItem() == null)
                    domains.setSelection(virtualDevicesList.size() - 1);

                // The add button appears only for a concrete domain, because new instances are
                // filtered against the selected domain.
                showActionButton(!domains.getSelectedItem().toString().equals(KEY_ALL_DOMAINS));

                // The first row is marked as checked whatever the spinner shows; tapping a row
                // runs onClickListener with that row's position.
                builderDomains.setSingleChoiceItems(arrayAdapter, 0, onClickListener);
            });

            // Live state is requested for every instance before the list is filled below; each
            // reply later refills the adapter again.
            retrieveInstancesData();

            // The check is on definitions, not instances. With no definitions the empty text is
            // shown; with definitions but no instances the list is shown empty.
            if (virtualDeviceDefinitionDatas.isEmpty())
                showEmptyLayout();
            else
                getActivity().runOnUiThread(() -> {
                    // Shows only the selected domain's list, and the spinner and separator are
                    // made visible here once the data has loaded.
                    virtualDevicesAdapter.clear();
                    virtualDevicesAdapter.addAll(virtualDevicesList.get(domains.getSelectedItem().toString()));

                    domains.setVisibility(View.VISIBLE);
                    spinnerSeparator.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                });
        }

        @Override
        public void onError(int code, String message) {
            showErrorLayout(getString(R.string.error_virtual_instances));
        }
    };

    VirtualDeviceParameterDialog virtualDeviceParameterDialog;

    /**
     * The constructor only assigns the domain-dialog listener. It runs before any view exists, and
     * the lambda reads domains and the adapter only when a row is tapped.
     */
    public VirtualDeviceFragment() {
        onClickListener = (dialogInterface, i) -> {
            // Keeps the spinner in step with the dialog: both lists put "ALL" at position 0 and
            // share the same domain order.
            domains.setSelection(i);

            virtualDevicesAdapter.clear();

            // Handles a tap before any domain has loaded; once the map is filled, every spinner
            // entry has a list.
            if (!virtualDevicesList.isEmpty()) {
                virtualDevicesAdapter.addAll(virtualDevicesList.get(domains.getSelectedItem().toString()));
            }

            showActionButton(!domains.getSelectedItem().toString().equals(KEY_ALL_DOMAINS));

            virtualDevicesAdapter.notifyDataSetChanged();
            dialogInterface.dismiss();
        };
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The options menu is rebuilt only while the state manager reports this screen as active,
        // so another screen's menu is left alone.
        if (FragmentStateManager.getInstance().isState(FragmentStateManager.FragmentState.VIRTUAL_DEVICE)) {
            // Cleared first so that the search item is not added twice when the menu is recreated.
            menu.clear();

            if (getActivity() != null)
                getActivity().getMenuInflater().inflate(R.menu.overflow_menu_fragment_search, menu);

            // Assumes the inflated menu has an action_search item whose action view is a
            // SearchView.
            SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String newText) {
                    // Before the first domain load there is nothing to filter, so the query is
                    // consumed and ignored.
                    if (domains.getSelectedItem() == null)
                        return true;

                    virtualDevicesAdapter.clear();

                    // An empty submit restores the whole domain. Otherwise names are matched with
                    // a case-sensitive contains: "Lamp" keeps "Lamp1" and "MyLamp" but not
                    // "lamp2".
                    if (newText.isEmpty()) {
                        virtualDevicesAdapter.addAll(virtualDevicesList.get(domains.getSelectedItem().toString()));
                    } else
                        for (VirtualDeviceInstanceData virtualDeviceInstanceData : virtualDevicesList.get(domains.getSelectedItem().toString()))
                            if (virtualDeviceInstanceData.getName().contains(newText))
                                virtualDevicesAdapter.add(virtualDeviceInstanceData);

                    virtualDevicesAdapter.notifyDataSetChanged();

                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Typing does not filter. Only clearing the field restores the full list;
                    // filtering happens on submit.
                    if (newText.isEmpty() && domains.getSelectedItem() != null) {
                        virtualDevicesAdapter.clear();
                        virtualDevicesAdapter.addAll(virtualDevicesList.get(domains.getSelectedItem().toString()));
                    }

                    return true;
                }
            });
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.virtual_device_fragment, container, false);

        AppCompatActivity appCompatActivity = ((AppCompatActivity) getActivity());

        errorView = view.findViewById(R.id.fragment_virtual_device_view_error);

        domains = view.findViewById(R.id.virtual_devices_list_domains);

        addInstance = view.findViewById(R.id.virtual_device_add_instance);

        progressBar = view.findViewById(R.id.progressBar);

        spinnerSeparator = view.findViewById(R.id.view);

        // Views are looked up first because this call needs errorView and progressBar; false gives
        // the loading look, with the progress bar visible and the error text hidden.
        changeLayoutVisibility(false);

        addInstance.setOnClickListener(addInstanceListener);

        // Created before the spinner's touch listener is attached, since that listener shows this
        // builder.
        builderDomains = new AlertDialog.Builder(getActivity());
        builderDomains.setTitle(R.string.create_instance_dialog_title);

        domains.setOnTouchListener(domainsTouchListener);

        // Assign Toolbar for the custom options menu
        Toolbar myToolbar = view.findViewById(R.id.activity_home_toolbar);
        myToolbar.setTitle(R.string.title_virtual_device);
        // Makes this fragment's toolbar the activity's action bar, so the options menu built in
        // onCreateOptionsMenu appears on it.
        appCompatActivity.setSupportActionBar(myToolbar);

        setHasOptionsMenu(true);

        // Get and display the domains, sends request asynchronously
        RESTClient.getInstance().getDomains(domainReceiver);

        // this is what holds the actual list of virtual devices
        virtualDevicesListView = view.findViewById(R.id.virtual_devices_list_view);

        virtualNodeManager = new VirtualNodeManager();

        // build the view that's used when populating parameters
        virtualDeviceParameterDialog = new VirtualDeviceParameterDialog();
        // The parameter dialog gets the same node manager that is passed to the adapter below.
        virtualDeviceParameterDialog.init(virtualNodeManager);

        // array adapter used to switch out virtual devices based on domains selected
        virtualDevicesAdapter = new VirtualDevicesAdapter(getActivity().getApplicationContext(),
                R.layout.fragment_virtual_device_list_item,
                // start with empty array
                new ArrayList<>(),
                virtualNodeManager,
                virtualDeviceParameterDialog,
                this);

        virtualDevicesListView.setAdapter(virtualDevicesAdapter);

        // Saved so that showActionButton can restore the list's original padding after adding room
        // for the button.
        defaultPadding = virtualDevicesListView.getPaddingTop();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        onClickListener = null;

        domainsTouchListener = null;

        virtualDeviceInstanceReceiver = null;

        virtualDeviceDefinitionReceiver = null;

        domainReceiver = null;

        addInstanceListener = null;

        // Views are dropped here, and the definition receiver reads errorView == null as the sign
        // that the fragment has been destroyed.
        domains = null;

        errorView = null;

        spinnerSeparator = null;

        addInstance = null;

        virtualDevicesListView = null;

        builderDomains = null;

        progressBar = null;

        definitionDialog = null;

        virtualDeviceParameterDialog = null;

        virtualDevicesAdapter = null;

        domainsList = null;

        domainsTouchListener = null;

        selectedDefinition = null;
    }

    @Override
    public void onFragmentStateChange(VirtualDeviceParameterDialog virtualDeviceParameterDialog) {
        // Same switch to the parameter screen as after picking a definition, triggered here from a
        // row through the adapter.
        getActivity().runOnUiThread(() -> FragmentStateManager.getInstance().setState(FragmentStateManager.FragmentState.VIRTUAL_PARAMETER, virtualDeviceParameterDialog));
    }

    @Override
    public void onRemove(final VirtualDeviceInstanceData virtualDeviceInstanceData) {
        // Removal runs in two stages: the node manager destroys the instance, and only on success
        // is the REST record removed and then the row dropped from the adapter.
        try {
            virtualNodeManager.destroyInstance(virtualDeviceInstanceData.getJid(), new VirtualNodeManager.OperationListener() {
                @Override
                public void onError(List<Error> errors) {
                    for (Error error : errors)
                        Log.e(TAG, "[destroyInstance - onError] " + error.getStanzaError());

                    showErrorDialog(getString(R.string.error_destroy_instance));
                }

                @Override
                public void onSuccess() {
                    getActivity().runOnUiThread(() -> RESTClient.getInstance().removeVirtualDeviceInstance(virtualDeviceInstanceData, new RESTClient.RemoveVirtualDeviceInstanceReceiver() {
                        @Override
                        public void onError(int code, String message) {
                            Log.e(TAG, "onVirtualDeviceRemove onError: " + message);

                            showErrorDialog(getString(R.string.error_destroy_instance));
                        }

                        @Override
                        public void onRemove() {
                            getActivity().runOnUiThread(() -> {
                                virtualDevicesAdapter.remove(virtualDeviceInstanceData);
                                virtualDevicesAdapter.notifyDataSetChanged();
                            });
                        }
                    }));
                }
            });
        } catch (IllegalArgumentException | IllegalStateException illegalArgumentException) {
            // Exceptions thrown while starting the destroy request are shown as a dialog with
            // their message; failures reported later come through onError instead.
            showErrorDialog(illegalArgumentException.getMessage());
        }
    }

    @Override
    public void onShowErrorDialog(String message) {
        showErrorDialog(message);
    }

    @Override
    public void onStateChange(VirtualDeviceInstanceData virtualDeviceInstanceData, boolean status, VirtualNodeManager.OperationListener operationListener) {
        // Forwards a row's toggle straight to the node manager; the operationListener supplied by
        // the adapter receives the result.
        virtualNodeManager.changeState(virtualDeviceInstanceData.getJid(), status, operationListener);
    }

    private void addVirtualDevice(String domain, String name) {
        // The new jid puts the domain argument before "@" and the definition jid's domain after
        // it: domain "lamp1" with definition jid "dimmer@kitchen" gives "lamp1@kitchen".
        // selectedDefinition must be set.
        getActivity().runOnUiThread(() -> RESTClient.getInstance().addVirtualDeviceInstance(new VirtualDeviceInstanceData(name, domain + "@" + selectedDefinition.getJid().split("@")[1], selectedDefinition.getId()), new RESTClient.AddVirtualDeviceInstanceReceiver() {
            @Override
            public void onAdded(VirtualDeviceInstanceData virtualDeviceInstanceData) {
                // After a successful add, the whole chain reruns from the domains, which rebuilds
                // every list with the new instance included.
                RESTClient.getInstance().getDomains(domainReceiver);
            }

            @Override
            public void onError(int code, String message) {
                Log.e(TAG, "onError: ");
                showErrorDialog(getString(R.string.error_add_instance));
            }
        }));
    }

    private void changeLayoutVisibility(boolean status) {
        // true shows the error text and hides the progress bar; false does the reverse.
        getActivity().runOnUiThread(() -> {
            errorView.setVisibility(status ? View.VISIBLE : View.GONE);
            progressBar.setVisibility(status ? View.GONE : View.VISIBLE);
        });
    }

    final void retrieveInstancesData() {
        VirtualDeviceDefinitionData virtualDeviceDefinitionData;

        // Walks the "ALL" list, which holds every instance, so each one is requested once even
        // though it also sits in a domain list.
        for (VirtualDeviceInstanceData virtualDeviceInstanceData : virtualDevicesList.get(KEY_ALL_DOMAINS)) {
            // ArrayMap.get returns null for an unknown id, so an instance whose definition was not
            // downloaded gets null definition data.
            virtualDeviceDefinitionData = virtualDeviceDefinitionDatas.get(virtualDeviceInstanceData.getDefinitionId());

            virtualDeviceInstanceData.setDefinitionData(virtualDeviceDefinitionData);

            virtualNodeManager.retrieveInstance(virtualDeviceInstanceData.getJid(), new VirtualNodeManager.InstanceListener() {
                @Override
                public void onError(List<Error> errors) {
                    for (Error error : errors)
                        Log.e(TAG, "[retrieveInstancesData - onError] " + error.getStanzaError());

                    // The flag is set on the shared object, so the refreshed row shows it in every
                    // list that contains the instance.
                    virtualDeviceInstanceData.setError(true);

                    getActivity().runOnUiThread(() -> virtualDevicesAdapter.notifyDataSetChanged());
                }

                @Override
                public void onInstance(InstanceIQ.State state, String name, List<Argument> arguments, String jid) {
                    virtualDeviceInstanceData.setState(state);
                    virtualDeviceInstanceData.setError(false);
                    // A fresh map on each reply, so arguments from an earlier reply do not remain;
                    // among arguments with the same name, the last one is kept.
                    virtualDeviceInstanceData.setArguments(new ArrayMap<>());

                    for (Argument argument : arguments)
                        virtualDeviceInstanceData.getArguments().put(argument.getName(), argument);

                    // Each successful reply rebuilds the whole visible list from the selected
                    // domain, so with n instances the list is refilled n times.
                    getActivity().runOnUiThread(() -> {
                        virtualDevicesAdapter.clear();
                        virtualDevicesAdapter.addAll(virtualDevicesList.get(domains.getSelectedItem().toString()));

                        domains.setVisibility(View.VISIBLE);
                        spinnerSeparator.setVisibility(View.VISIBLE);
                        errorView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        virtualDevicesAdapter.notifyDataSetChanged();
                    });
                }
            });
        }
    }

    final void showActionButton(boolean status) {
        getActivity().runOnUiThread(() -> {
            if (status) {
                // Bottom padding is 1.4 times the button height, truncated to int: a 40 px button
                // gives 56 px. The other sides keep defaultPadding.
                addInstance.setVisibility(View.VISIBLE);
                // add padding at the bottom to avoid covering up any virtual device row
                virtualDevicesListView.setPadding(defaultPadding, defaultPadding, defaultPadding, (int) (addInstance.getHeight() * 1.4));
            } else {
                addInstance.setVisibility(View.GONE);
                // removing bottom padding
                virtualDevicesListView.setPadding(defaultPadding, defaultPadding, defaultPadding, defaultPadding);
            }
        });
    }

    final void showEmptyLayout() {
        // Reuses the error view to show the empty message, with the progress bar hidden.
        changeLayoutVisibility(true);
        getActivity().runOnUiThread(() -> errorView.setText(getString(R.string.error_no_virtual_devices)));
    }

    final void showErrorDialog(String error) {
        // The dialog is built on the UI thread because callers include node manager and REST
        // callbacks; the OK button only closes it.
        getActivity().runOnUiThread(() -> new AlertDialog.Builder(getContext(), R.style.main_alert_dialog)
                .setTitle(getString(R.string.error))
                .setMessage(error)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.cancel())
                .show());
    }

    final void showErrorLayout(String error) {
        // The visibility change and the text change are two separate posts to the UI thread and
        // run in the order they were posted.
        changeLayoutVisibility(true);
        getActivity().runOnUiThread(() -> errorView.setText(error));
    }
}
