/*
 * Lets the user turn file logging on or off and keeps three things in step: the checkbox, the
 * logger's file flag and the boolean preference "file_login". onCreate binds the views, then shows
 * the box as checked only when the storage-write permission is granted and the preference is true.
 * Checking the box asks for that permission and enables logging at once; a denied or cancelled
 * request turns logging off and unchecks the box.
 */
package com.pelvalin.integratech.account;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.AppCompatCheckBox;
import android.widget.CompoundButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.pelvalin.integratech.R;
import com.pelvalin.logger.Log;

public class DeveloperOptionsDialog extends AppCompatActivity {

  /**
   * Matched in onRequestPermissionsResult to pick out this activity's own storage request.
   */
  private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION = 1;

  private SharedPreferences sharedPref;

  @BindView(R.id.dialog_developer_options_file_logging_enable)
  AppCompatCheckBox fileLoggingCheckBox;

  @OnClick(R.id.dialog_developer_options_button_send)
  protected void onClick() {
    finish();
  }

  @OnCheckedChanged(R.id.dialog_developer_options_file_logging_enable)
  protected void OnCheckChanged(CompoundButton compoundButton, boolean isChecked) {
    if (isChecked) {
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION);
    }
    // Runs without waiting for the permission answer, so logging is enabled while the request is
    // pending.
    toggleStoragePermission(isChecked);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_developer_options);
    ButterKnife.bind(this);

    sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    checkAndUpdateFileLoggingCheckBox();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    if (requestCode == REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION) {
      // An empty result array, as on a cancelled request, falls to the denial branch.
      if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        toggleStoragePermission(true);
      } else {
        toggleStoragePermission(false);
        // Unchecking fires OnCheckChanged with false, which writes the same off state again.
        fileLoggingCheckBox.setChecked(false);
      }
    }
  }

  private void checkAndUpdateFileLoggingCheckBox() {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        && sharedPref.getBoolean("file_login", false)) {
      fileLoggingCheckBox.setChecked(true);
      toggleStoragePermission(true);
    } else {
      fileLoggingCheckBox.setChecked(false);
      toggleStoragePermission(false);
    }
  }

  private void toggleStoragePermission(boolean isEnabled) {
    // Writes the flag to the logger and the preference together; apply stores the preference
    // asynchronously.
    SharedPreferences.Editor editor = sharedPref.edit();
    Log.setLogToFile(isEnabled);
    editor.putBoolean("file_login", isEnabled);
    editor.apply();
  }
}
