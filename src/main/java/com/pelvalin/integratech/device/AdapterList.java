/*
 * Builds the choice list for a single-choice dialog: for the id "arm" it fills an ArrayAdapter
 * with items that pair each raw state from the arm_states array with its localized label, then
 * sorts them by that label. Any other id leaves the adapter empty. getItemAt turns a selected
 * position back into the raw state string.
 */
package com.pelvalin.integratech.device;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Adapter;
import android.widget.ArrayAdapter;

import com.pelvalin.integratech.R;

import java.util.Comparator;

public class AdapterList {

    private final ArrayAdapter<AdapterItem> states;

    public AdapterList(@NonNull Context context, @NonNull String id, @NonNull String deviceClass){

        states = new ArrayAdapter<>(context, R.layout.select_dialog_singlechoice);

        // "arm" is the only id with entries.
        switch(id){
            case "arm":
                for(String stateId : context.getResources().getStringArray(R.array.arm_states)){
                    states.add(new AdapterItem(stateId, context.getString(getTranslatedStringId(stateId))));
                }
                // Sorting by the translated text makes the order depend on the locale, and
                // positions passed to getItemAt refer to this sorted order.
                states.sort(new AdapterItemComparator());
                break;
        }
    }

    public Adapter getAdapter(){
        return states;
    }

    @Nullable
    public String getItemAt(int position){
        // An out-of-range position throws instead of returning null.
        if(position < 0 || position >= states.getCount()){
            throw new ArrayIndexOutOfBoundsException();
        }
        AdapterItem item = states.getItem(position);
        return item == null ? null : item.getState();
    }

    /**
     * Any state other than away, stay or disarm gets the generic unknown-value label.
     */
    private int getTranslatedStringId(String value){
        int id;
        switch(value){
            case "away":
                id = R.string.state_away;
                break;
            case "stay":
                id = R.string.state_stay;
                break;
            case "disarm":
                id = R.string.state_disarm;
                break;
            default:
                id = R.string.label_unknown_value;
                break;
        }
        return id;
    }

    private class AdapterItemComparator implements Comparator<AdapterItem>{

        @Override
        public int compare(AdapterItem adapterItem, AdapterItem t1) {
            return adapterItem.translatedState.compareTo(t1.translatedState);
        }
    }

    private class AdapterItem{

        private final String state;
        private final String translatedState;

        AdapterItem(String state, String translatedState){
            this.state = state;
            this.translatedState = translatedState;
        }

        @Nullable
        public String getState() {
            return state;
        }

        /**
         * ArrayAdapter shows each item's toString, so the list displays the translated label while
         * getState keeps the raw value.
         */
        @Override
        public String toString() {
            return translatedState;
        }
    }
}
