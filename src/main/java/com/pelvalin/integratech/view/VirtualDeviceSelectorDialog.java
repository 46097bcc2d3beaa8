/*
 * Dialog fragment for ticking devices for one parameter across a paged, searchable list and
 * handing the chosen jids back. init must run before the view is created. It stores the parameter,
 * the selection map and the total, and it creates or retargets the adapter that onCreateView
 * attaches. Search, the two paging arrows and the page-size selector each request a page from
 * RESTClient using itemsOnPage, searchedQuery and offset, with results sent to the receiver from
 * setDeviceListReceiver. Ticking a device edits the selection map in place, and save passes its
 * keys to changeJidListener.
 */
package com.pelvalin.integratech.view;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.pelvalin.integratech.R;
import com.pelvalin.integratech.controller.DeviceSelectorAdapter;
import com.pelvalin.integratech.controller.VirtualDevicesAdapter;
import com.pelvalin.integratech.rest.Device;
import com.pelvalin.integratech.rest.RESTClient;
import com.pelvalin.integratech.utility.paginate.PaginateView;
import com.pelvalin.protocol.virt.Parameter;

import java.util.HashMap;
import java.util.List;

public class VirtualDeviceSelectorDialog extends DialogFragment {

    /**
     * Page size until the user picks another in the PaginateView count selector.
     */
    private static final int DEFAULT_NUMBER_OF_ITEMS = 20;

    int itemsOnPage = DEFAULT_NUMBER_OF_ITEMS;
    /**
     * Zero-based index of the first device on the current page. It is reset to 0 by a new search
     * and by onDestroyView.
     */
    int offset;

    private Parameter parameter;
    private VirtualDevicesAdapter.ChangeJidListener changeJidListener;
    DeviceSelectorAdapter adapter;
    /**
     * Keyed by jid. It is the caller's own map, so ticks made here are visible to the caller as
     * well.
     */
    private HashMap<String, Device> selectedDevices;
    Toolbar toolbar;
    /**
     * Upper bound for the right arrow, taken from init.
     */
    private int total;
    /**
     * Null until the first search, and sent with every later page request so that paging keeps the
     * filter.
     */
    public String searchedQuery;
    RESTClient.DeviceListReceiver deviceListReceiver;

    public int getItemsOnPage() {
        return itemsOnPage;
    }

    public void init(Activity activity, List<Device> devices,
                     HashMap<String, Device> selectedDevices, @NonNull Parameter parameter, int totalDevice, VirtualDevicesAdapter.ChangeJidListener changeJidListener) {

        this.changeJidListener = changeJidListener;

        this.selectedDevices = selectedDevices;
        this.parameter = parameter;
        this.total = totalDevice;
        // On later calls the existing adapter keeps its selection listener and only its type
        // changes. The device list is replaced either way just below.
        if (adapter == null) {
            this.adapter = new DeviceSelectorAdapter(devices, itemSelectionChange, parameter.getType());
        } else {
            adapter.setType(parameter.getType());
        }
        this.parameter = parameter;
        this.adapter.setDevicesList(devices, selectedDevices);

        // Going through runOnUiThread keeps the adapter refresh on the UI thread whatever thread
        // calls init.
        activity.runOnUiThread(() -> adapter.notifyDataSetChanged());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(R.style.main_alert_dialog, R.style.main_theme);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.dialog_virtual_device_selector, container, false);
        this.toolbar = root.findViewById(R.id.virt_device_selector_toolbar);
        toolbar.setOnMenuItemClickListener(onMenuItemClickListener);
        this.toolbar.inflateMenu(R.menu.virt_device_selector_menu);
        this.toolbar.setNavigationIcon(R.drawable.ic_menu_back_white);
        this.toolbar.setNavigationOnClickListener(toolbarBack);

        MenuItem item = this.toolbar.getMenu().findItem(R.id.virt_action_search);
        item.setVisible(true);
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setOnQueryTextListener(searchViewListener);

        // parameter and adapter both come from init, so init has to have run before the view is
        // built.
        toolbar.setTitle(parameter.getName());

        RecyclerView paginateRecyclerView = root.findViewById(R.id.paginate_recycler_view);
        PaginateView paginateView = root.findViewById(R.id.fragment_history_paginate_view);
        paginateView.setLeftArrowClickListener(leftArrowClickListener);
        paginateView.setRightArrowClickListener(rightArrowClickListener);
        paginateView.setEventCountSelectListener(eventCountListener);
        paginateRecyclerView.setAdapter(adapter);
        paginateRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter.notifyDataSetChanged();
        // Keeps the soft keyboard hidden when the dialog opens, even though a search field is
        // present.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next showing starts at the first page again, while itemsOnPage and searchedQuery are
        // kept.
        offset = 0;
    }

    View.OnClickListener toolbarBack = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    private final SearchView.OnQueryTextListener searchViewListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
            searchedQuery = query;
            offset = 0;
            RESTClient.getInstance().getDeviceList(itemsOnPage, query, offset, true, deviceListReceiver);
            // Returning true marks the submit as handled, so SearchView takes no default action.
            // The search starts at the first page.
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            return false;
        }
    };

    private View.OnClickListener leftArrowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clamps at the first page. For example, offset 10 with 20 per page goes to 0, and
            // offset 40 goes to 20. A request is still sent when already at 0.
            if (offset - itemsOnPage < 0) {
                offset = 0;
            } else {
                offset = offset - itemsOnPage;
            }
            RESTClient.getInstance().getDeviceList(itemsOnPage, searchedQuery, offset, true, deviceListReceiver);
        }
    };

    private View.OnClickListener rightArrowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Moves only while another page starts before total. For example, with 45 devices and
            // 20 per page, the offset goes 0, 20, 40, and at 40 nothing is requested.
            if (offset + itemsOnPage < total) {
                offset = offset + itemsOnPage;
                RESTClient.getInstance().getDeviceList(itemsOnPage, searchedQuery, offset, true, deviceListReceiver);
            }
        }
    };

    private final AdapterView.OnItemSelectedListener eventCountListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The selector's entries are parsed as integers. The offset is not reset, so the new
            // page size starts at the current offset.
            itemsOnPage = Integer.valueOf(parent.getSelectedItem().toString());
            RESTClient.getInstance().getDeviceList(itemsOnPage, searchedQuery, offset, true, deviceListReceiver);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Unchecking removes the device's jid if present, and checking adds or replaces the entry.
     */
    DeviceSelectorAdapter.ItemSelectionChange itemSelectionChange = (device, checked) -> {
        if (!checked) {
            for (String jid : selectedDevices.keySet()) {
                if (device.getJid().equals(jid)) {
                    // The break right after remove matters, because continuing over the key set
                    // after removing from the map could throw ConcurrentModificationException.
                    selectedDevices.remove(device.getJid());
                    break;
                }
            }
        } else {
            selectedDevices.put(device.getJid(), device);
        }
        // Refreshes the list on the UI thread so that checkboxes reflect the updated selection.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    };

    Toolbar.OnMenuItemClickListener onMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.virt_device_selector_save:
                    // The key set is a live view of selectedDevices, not a copy. Saving does not
                    // dismiss the dialog.
                    changeJidListener.onChangeJid(selectedDevices.keySet());
                    break;
            }
            // Every menu item is reported as handled, including ones other than save.
            return true;
        }
    };

    /**
     * Must be set before any search or paging, since each page request passes this receiver.
     */
    public void setDeviceListReceiver(RESTClient.DeviceListReceiver deviceListReceiver) {
        this.deviceListReceiver = deviceListReceiver;
    }

}
