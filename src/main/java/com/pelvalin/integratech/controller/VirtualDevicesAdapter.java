/*
 * Binds each virtual device instance to a list row showing its name (red when the instance reports
 * an error), its definition name, a switch for the ACTIVE state, a remove button and an arguments
 * button. Row actions are not carried out here: they are handed to the VirtualDeviceListener given
 * at construction. Parameter lookups go through the VirtualNodeManager and use the definition map
 * installed by setVirtualDeviceDefinitionDatas. That map starts empty, so the arguments button
 * does nothing until the map holds entries for the instances' definition ids.
 */
package com.pelvalin.integratech.controller;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.pelvalin.integratech.R;
import com.pelvalin.integratech.data.VirtualDeviceDefinition;
import com.pelvalin.integratech.data.VirtualDeviceInstanceData;
import com.pelvalin.integratech.view.VirtualDeviceParameterDialog;
import com.pelvalin.logger.Log;
import com.pelvalin.protocol.error.Error;
import com.pelvalin.protocol.virt.InstanceIQ;
import com.pelvalin.protocol.virt.Parameter;
import com.pelvalin.virt.VirtualNodeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class VirtualDevicesAdapter extends ArrayAdapter<VirtualDeviceInstanceData>
{
    final static String TAG = VirtualDevicesAdapter.class.getName();
    /**
     * Created without a Looper argument, so it binds to the Looper of the thread that constructs
     * the adapter. That thread must have a Looper, or the constructor throws.
     */
    Handler handler = new Handler();

    VirtualDeviceListener instanceListener;
    VirtualDeviceParameterDialog virtualDeviceParameterDialog;
    private VirtualNodeManager virtualNodeManager;

    /**
     * Keyed by definition id and read through each instance's getDefinitionId() when its arguments
     * button is pressed. The setter replaces the whole map rather than merging into it.
     */
    private ArrayMap<Integer, VirtualDeviceDefinition.VirtualDeviceDefinitionData> virtualDeviceDefinitionDatas = new ArrayMap<>();

    public VirtualDevicesAdapter(@NonNull Context context, @LayoutRes int resource,
            ArrayList<VirtualDeviceInstanceData> virtualDeviceInstanceDatas,
            VirtualNodeManager virtualNodeManager,
            VirtualDeviceParameterDialog virtualDeviceParameterDialog,
            VirtualDeviceListener virtualDeviceInstanceListener)
    {
        super(context, resource, virtualDeviceInstanceDatas);

        this.virtualNodeManager = virtualNodeManager;
        this.instanceListener = virtualDeviceInstanceListener;
        this.virtualDeviceParameterDialog = virtualDeviceParameterDialog;
    }

    @Override
    public @NonNull View getView(int position, View convertView, @NonNull ViewGroup parent)
    {
        // A new row is inflated only when there is no recycled view. A recycled row still carries
        // the previous item's text, color, switch state and listeners, so each of these is
        // reassigned below.
        if (convertView == null)
        {
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.fragment_virtual_device_list_item, parent, false);
        }

        TextView name = convertView.findViewById(R.id.fragment_virtual_device_list_name);
        if (name.getTag() == null)
        {
            name.setTag(name.getTextColors());
        }
        Button arguments = convertView.findViewById(R.id.fragment_virtual_device_list_arguments);
        Switch state = convertView.findViewById(R.id.fragment_virtual_device_list_state);
        TextView definition = convertView.findViewById(R.id.fragment_virtual_device_list_definition);
        Button remove = convertView.findViewById(R.id.fragment_virtual_device_list_icon_remove);

        // Alternates the row color by position, and the arguments button gets the same color so it
        // blends into its row.
        convertView.setBackgroundColor(getBackground(position));

        // Kept as a named reference because inside the anonymous listener classes below, `this`
        // refers to the listener rather than the adapter.
        VirtualDevicesAdapter adapter = this;

        final VirtualDeviceInstanceData virtualDeviceInstanceData = getItem(position);
        if (virtualDeviceInstanceData != null)
        {
            name.setText(virtualDeviceInstanceData.getName());
            if (virtualDeviceInstanceData.getDefinitionData() != null)
            {
                definition.setText(virtualDeviceInstanceData.getDefinitionData().getName());
            }
            else
            {
                // Cleared explicitly so a recycled row does not keep showing the previous item's
                // definition name.
                definition.setText("");
            }
            if (virtualDeviceInstanceData.isError())
            {
                name.setTextColor(getContext().getResources().getColor(android.R.color.holo_red_dark));
            }
            else
            {
                name.setTextColor((ColorStateList) name.getTag());
            }
            arguments.setBackgroundColor(getBackground(position));
            if (virtualDeviceInstanceData.getState() == InstanceIQ.State.ACTIVE)
            {
                state.setChecked(true);
            }
            else
            {
                state.setChecked(false);
            }
            remove.setOnClickListener((v) -> {
                AlertDialog.Builder adb = new AlertDialog.Builder(adapter.getContext(), R.style.main_alert_dialog);
                adb.setMessage(R.string.warning_remove_instance);
                adb.setPositiveButton(android.R.string.yes, (d, w) -> adapter.instanceListener.onRemove(virtualDeviceInstanceData));
                adb.setNegativeButton(android.R.string.no, (d, w) -> d.dismiss());
                adb.show();
            });
            // The tag records which item this switch currently shows. The success callback checks
            // it by identity, so a late reply cannot flip the switch after the row has been
            // recycled for another item.
            state.setTag(virtualDeviceInstanceData);
            // Returning true consumes every touch, so the switch never toggles by itself and only
            // changes when an operation succeeds. The requested value is the opposite of the
            // current checked state, and the request is sent only on ACTION_UP.
            state.setOnTouchListener((v, m) -> {
                final boolean requested = !state.isChecked();
                VirtualNodeManager.OperationListener activateListener = new VirtualNodeManager.OperationListener()
                {
                    @Override
                    public void onSuccess()
                    {
                        // Posted to the Handler, which runs on the thread that created the
                        // adapter. It sets the requested value if the row still shows this item.
                        handler.post(() ->
                        {
                            if (state.getTag() == virtualDeviceInstanceData)
                            {
                                state.setChecked(requested);
                            }
                        });
                    }

                    @Override
                    public void onError(List<Error> errors)
                    {
                        // Errors are only logged, so the switch keeps its previous value.
                        for (Error error : errors)
                        {
                            Log.e(TAG, "[onStateChange - onError] error: " + error);
                        }
                    }
                };

                if (m.getAction() == MotionEvent.ACTION_UP)
                    adapter.instanceListener.onStateChange(virtualDeviceInstanceData, requested, activateListener);
                return true;
            });
            arguments.setOnClickListener((v) -> {
                // Instances whose definition id has no entry in the map are ignored without any
                // feedback.
                if (adapter.virtualDeviceDefinitionDatas.get(virtualDeviceInstanceData.getDefinitionId()) == null)
                {
                    return;
                }
                // Asks for the definition's parameters using its JID. On success the parameters
                // are stored, the dialog is filled and the listener is asked to show the dialog;
                // on failure an error message is shown.
                adapter.virtualNodeManager.retrieveDefinitionParameters(
                        adapter.virtualDeviceDefinitionDatas.get(virtualDeviceInstanceData.getDefinitionId()).getJid(),
                        new VirtualNodeManager.DefinitionListener()
                        {
                            @Override
                            public void onDefinition(List<Parameter> parameters)
                            {
                                // Stored on the instance's own definition data before the dialog
                                // is filled, because the dialog reads the parameters from the
                                // instance.
                                virtualDeviceInstanceData.getDefinitionData().setParameters(parameters);
                                adapter.virtualDeviceParameterDialog.setParameters(virtualDeviceInstanceData, null);
                                adapter.instanceListener.onFragmentStateChange(adapter.virtualDeviceParameterDialog);
                            }
                            @Override
                            public void onError(List<Error> errors)
                            {
                                for (Error error : errors)
                                {
                                    Log.e(TAG, "onError: getParameters: " + error.getStanzaError());
                                }
                                adapter.instanceListener.onShowErrorDialog(adapter.getContext()
                                        .getString(R.string.error_definition_parameters));
                            }
                        });
            });
        }

        return convertView;
    }

    // Utility methods
    public void setVirtualDeviceDefinitionDatas(ArrayMap<Integer, VirtualDeviceDefinition.VirtualDeviceDefinitionData> virtualDeviceDefinitionDatas)
    {
        this.virtualDeviceDefinitionDatas = virtualDeviceDefinitionDatas;
    }

    /**
     * Even positions take the even color and odd positions the odd one; for example, position 3
     * gives 3 % 2 = 1, so the odd color.
     */
    private int getBackground(int position)
    {
        int background = ContextCompat.getColor(getContext(), R.color.fragment_history_list_item_even);
        if (position % 2 != 0)
        {
            background = ContextCompat.getColor(getContext(), R.color.fragment_history_list_item_odd);
        }
        return background;
    }

    // Structures
    public interface VirtualDeviceListener
    {
        /**
         * The listener receives the requested state, and it must call the given OperationListener,
         * because the switch changes only in its onSuccess.
         */
        void onStateChange(VirtualDeviceInstanceData virtualDeviceInstanceData, boolean state,
                           VirtualNodeManager.OperationListener operationListener);
        void onRemove(VirtualDeviceInstanceData virtualDeviceInstanceData);
        void onFragmentStateChange(VirtualDeviceParameterDialog virtualDeviceParameterDialog);
        void onShowErrorDialog(String error);
    }

    public interface ChangeJidListener
    {
        void onChangeJid(Set<String> ids);
    }
}
