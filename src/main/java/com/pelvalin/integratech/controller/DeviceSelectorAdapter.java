/*
 * Shows devices as rows with a name and a checkbox on alternating background colors, and reports
 * each checkbox click through ItemSelectionChange. Which devices appear checked comes from a map
 * keyed by JID that is handed in with setDevicesList; the adapter only reads it, so the caller
 * must update the map and rebind to reflect a click. Neither setDevicesList nor setType notifies
 * the view, so a refresh is also the caller's job.
 */
package com.pelvalin.integratech.controller;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelvalin.integratech.R;
import com.pelvalin.integratech.rest.Device;
import com.pelvalin.protocol.virt.Parameter;

import java.util.HashMap;
import java.util.List;

public class DeviceSelectorAdapter extends RecyclerView.Adapter<DeviceSelectorAdapter.ViewHolder> {
  private List<Device> devicesList;
  private ItemSelectionChange itemSelectionChange;
  /**
   * Null until setDevicesList is called; null and empty both count as no selection.
   */
  private HashMap<String, Device> selectedDevices;
  private Parameter.Type type;

  public interface ItemSelectionChange {
    void onSelectionChange(Device device, boolean select);
  }

  public DeviceSelectorAdapter(@NonNull List<Device> devicesList, ItemSelectionChange itemSelectionChange, Parameter.Type type) {
    this.devicesList = devicesList;
    this.itemSelectionChange = itemSelectionChange;
    this.type = type;
  }

  @Override
  public int getItemCount() {
    return devicesList.size();
  }

  @Override
  public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
    viewHolder.container.setBackgroundColor(getBackground(viewHolder.container.getContext(), position));
    Device device = devicesList.get(position);
    viewHolder.deviceName.setText(device.getName());
    // Checked and enabled states are reset on every bind because holders are recycled between
    // devices.
    viewHolder.checkBox.setChecked(false);

    /* a JID parameter takes a single device, so only the selected one stays enabled */
    if (type == Parameter.Type.JID && selectedDevices != null && !selectedDevices.isEmpty()) {
      viewHolder.checkBox.setEnabled(false);
    } else {
      viewHolder.checkBox.setEnabled(true);
    }
    if (selectedDevices != null && !selectedDevices.isEmpty()) {
      // Example with type JID and selection {"a"}: the row for "a" is checked and re-enabled,
      // while the row for "b" stays unchecked and disabled.
      for (String deviceJid : selectedDevices.keySet()) {
        if (device.getJid().equals(deviceJid)) {
          viewHolder.checkBox.setChecked(true);
          viewHolder.checkBox.setEnabled(true);
        }
      }
    }

    // The listener is replaced on each bind so a recycled holder reports its current device,
    // together with the box's state after the click.
    viewHolder.checkBox.setOnClickListener(v -> itemSelectionChange.onSelectionChange(device, viewHolder.checkBox.isChecked()));
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int type) {
    View  view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.virt_device_selector_list, viewGroup, false);
    return new ViewHolder(view);
  }

  public void setDevicesList(List<Device> devicesList, HashMap<String, Device> selectedDevices) {
    this.devicesList = devicesList;
    this.selectedDevices = selectedDevices;
  }

  public void setType(Parameter.Type type) {
    this.type = type;
  }

  private int getBackground(Context context, int pos) {
    // Even positions take the even color, so rows 0 and 2 share a shade.
    return  ContextCompat.getColor(context, pos % 2 == 0 ?
        R.color.fragment_history_list_item_even : R.color.fragment_history_list_item_odd);
  }

  static class ViewHolder extends RecyclerView.ViewHolder {
    TextView deviceName;
    CheckBox checkBox;
    View container;

    ViewHolder(View view) {
      super(view);
      checkBox = view.findViewById(R.id.virt_device_selector_checkbox);
      deviceName = view.findViewById(R.id.virt_device_selector_text);
      container = view.findViewById(R.id.virt_device_selector_container);
    }
  }
}
