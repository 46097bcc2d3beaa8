/*
 * Lets the user pick the protocol, port and host for an account and returns them to the calling
 * activity in a result Intent. onCreate fills the fields from the launching Intent's key_protocol,
 * key_port and key_host extras, or uses the HTTPS default port. It then attaches watchers that
 * flag bad input while it is typed. The default-port check box and the protocol spinner share the
 * port field: while the box is checked, the field is disabled and holds the selected protocol's
 * default port. Send checks port and host again before returning RESULT_OK with the same three
 * keys.
 */
package com.pelvalin.integratech.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatSpinner;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.OnItemSelected;

import com.pelvalin.integratech.R;
import com.pelvalin.network.Protocol;

public class AccountAdvancedActivity extends AppCompatActivity {
    @BindView(R.id.activity_account_advanced_check_box_default_port)
    AppCompatCheckBox defaultPortCheckBox;
    @BindView(R.id.activity_account_advanced_edit_text_host)
    EditText hostEditText;
    @BindView(R.id.activity_account_advanced_edit_text_port)
    EditText portEditText;
    @BindView(R.id.activity_account_advanced_spinner_protocol)
    AppCompatSpinner protocolSpinner;
    /**
     * Sets the first spinner selection and the first default port; only a key_protocol extra
     * replaces it.
     */
    private Protocol activeProtocol = Protocol.HTTPS;

    @OnClick(R.id.activity_account_advanced_button_clear)
    protected void clearData() {
        // Custom result code telling the caller to clear the advanced options
        setResult(-3);
        finish();
    }

    @OnCheckedChanged(R.id.activity_account_advanced_check_box_default_port)
    protected void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking the box overwrites any typed port, so with HTTP selected the field becomes
        // "80". Unchecking keeps the current text and only re-enables editing.
        if (isChecked)
            portEditText.setText(String.valueOf(getProtocolDefaultPort((Protocol) protocolSpinner.getSelectedItem())));

        portEditText.setEnabled(!isChecked);
    }

    @OnClick(R.id.activity_account_advanced_button_send)
    protected void onClick() {
        Intent intent = new Intent();

        // Only empty text, exactly "0" and text that is not an int stop the send here. The
        // watcher's range errors do not
        // block it.
        if (portEditText.getText().toString().isEmpty() ||
                "0".equals(portEditText.getText().toString())) {
            portEditText.setError(getString(R.string.label_port_invalid));

            return;
        }

        int port;

        try {
            port = Integer.parseInt(String.valueOf(portEditText.getText()));
        } catch (NumberFormatException ex) {
            portEditText.setError(getString(R.string.label_port_invalid));

            return;
        }

        intent.putExtra("key_port", port);
        // The protocol is sent lower-cased, the form that onCreate reads back through
        // Protocol.getProtocol when the screen is reopened with these extras.
        intent.putExtra("key_protocol", protocolSpinner.getSelectedItem().toString().toLowerCase());

        // Only a space is rejected, so an empty host passes and is sent as an empty string.
        if (hostEditText.getText().toString().contains(" ")) {
            hostEditText.setError(getString(R.string.label_host_invalid));

            return;
        }

        intent.putExtra("key_host", hostEditText.getText().toString().toLowerCase());

        setResult(RESULT_OK, intent);

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_advanced_options);

        ButterKnife.bind(this);

        // The adapter lists every Protocol constant in declaration order, so an index into
        // getEnumConstants is also a spinner position.
        ArrayAdapter<Protocol> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, activeProtocol.getDeclaringClass().getEnumConstants());

        protocolSpinner.setAdapter(adapter);

        Bundle bundle = getIntent().getExtras();

        if (null != bundle) {
            if (bundle.containsKey("key_protocol"))
                activeProtocol = Protocol.getProtocol(bundle.getString("key_protocol"));

            if (bundle.containsKey("key_port")) {
                int port = bundle.getInt("key_port", -1);

                // With HTTP, port 80 counts as the default, so the box is checked and the field
                // locked; port 8080 leaves the field editable. A missing port reads as -1, which
                // matches no default.
                boolean isDefaultPort = port == getProtocolDefaultPort(activeProtocol);

                portEditText.setEnabled(!isDefaultPort);
                // A change of state here reaches onCheckedChanged, which writes the default for
                // whatever item the spinner holds before the selection below. Setting the text
                // afterwards restores the port that was passed in.
                defaultPortCheckBox.setChecked(isDefaultPort);
                portEditText.setText(String.valueOf(port));
            }

            if (bundle.containsKey("key_host"))
                hostEditText.setText(bundle.getString("key_host"));
        } else {
            portEditText.setText(String.valueOf(getProtocolDefaultPort(activeProtocol)));
        }

        protocolSpinner.setSelection(getPosition((Protocol[]) activeProtocol.getDeclaringClass().getEnumConstants()), true);

        portEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // onTextChanged runs before afterTextChanged, so the old error is dropped here,
                // and a new one is set only if the new text is still bad.
                if (!TextUtils.isEmpty(s))
                    portEditText.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    portEditText.setError(getString(R.string.label_required_field));

                    return;
                }

                // port stays 0 when parsing fails, for example on text too long for an int, so the
                // range check repeats the invalid-port error. "8080" passes, while "0" and "65536"
                // (above 0xFFFF) are flagged.
                int port = 0;

                try {
                    port = Integer.parseInt(s.toString());
                } catch (NumberFormatException ex) {
                    portEditText.setError(getString(R.string.label_port_invalid));
                }

                if (( port == 0 ) || ( port > 0xFFFF ))
                    portEditText.setError(getString(R.string.label_port_invalid));
            }
        });

        hostEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().contains(" "))
                    hostEditText.setError(getString(R.string.label_host_invalid));
            }
        });
    }

    @OnItemSelected(R.id.activity_account_advanced_spinner_protocol)
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The port follows the protocol only while the box is checked; with the box unchecked, a
        // custom port survives a protocol change.
        if (defaultPortCheckBox.isChecked())
            portEditText.setText(String.valueOf(getProtocolDefaultPort((Protocol) parent.getItemAtPosition(position))));
    }

    /**
     * Searches for activeProtocol by identity and falls back to position 0 when no constant
     * matches.
     */
    private int getPosition(Protocol[] protocols) {
        for (int i = 0; i < protocols.length; i++)
        if (protocols[i] == activeProtocol) return i;

        return 0;
    }

    /**
     * Returns 80 for HTTP, and 443 for HTTPS, null or any other constant.
     */
    private short getProtocolDefaultPort(@Nullable Protocol protocol) {
        if (null == protocol) return 443;

        switch (protocol) {
            case HTTP:
                return 80;
            case HTTPS:
                return 443;
            default:
                return 443;
        }
    }
}
