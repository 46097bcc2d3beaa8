/*
 * A home-screen widget provider that links widget events to the app's device layer through
 * in-process broadcasts. onReceive first binds WidgetPersistency to the application's object
 * store. It then dispatches on the intent action. A feature-state change is routed by its
 * UpdateManager intent type to one of these: sending a value, stepping a locally held value,
 * sending that held value, toggling an alert, or opening a dialog activity. An alarm clears a
 * feature's update time. Requests to devices leave through sendLocalBroadcast as ActionType plus
 * feature identity.
 */
package com.pelvalin.widget;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelvalin.logger.Log;
import com.pelvalin.widget.activity.ActivityColorPicker;
import com.pelvalin.widget.activity.ActivityPasscode;
import com.pelvalin.widget.activity.ActivitySelection;
import com.pelvalin.widget.manager.UpdateManager;
import com.pelvalin.widget.storage.WidgetDescription;
import com.pelvalin.widget.storage.WidgetFeature;
import com.pelvalin.widget.storage.WidgetID;

import io.objectbox.BoxStore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CardWidgetProvider extends AppWidgetProvider {

  private static final String TAG = CardWidgetProvider.class.getName();
  private static final String BOX_STORE = "boxStore";
  /**
   * Upper bound for stepped demand values, and the divisor that scales a held "demand-dim" value
   * before sending, e.g. 40 becomes 0.4.
   */
  private static final float VALUE_MAX_DEMAND = 100f;
  private static final float VALUE_MIN_DEMAND = 0f;

  /**
   * Action of every local broadcast sent here; LocalBroadcastManager delivers them only to
   * receivers in this process registered for this exact string.
   */
  public static final String ACTION
      = "com.pelvalin.widget.action.COMMON";

  /**
   * Set as the action on the passcode and selection dialog intents; the color picker intent does
   * not get it.
   */
  public static final String INTENT_TYPE_START_ACTIVITY = "startNewActivity";

  public CardWidgetProvider() {
  }

  /**
   * Replays requests for every stored feature of the user's widgets. SUBSCRIBE is sent when the
   * feature is subscribable and GET when it is gettable. A feature that cannot be read instead has
   * its failed flag, state, update time and alert cleared on the loaded object.
   */
  public static void resubscribeWidgetsToDevices(@NonNull Context context,
                                                 @Nullable String username) {
    Log.i(TAG, "[resubscribeWidgetsToDevices]");
    // A null or empty username returns before storage is touched.
    if (TextUtils.isEmpty(username)) {
      return;
    }
    List<WidgetDescription> descriptions = WidgetPersistency
        .loadWidgetDescriptions(username);
    if (descriptions == null || descriptions.isEmpty()) {
      return;
    }
    for (WidgetDescription data : descriptions) {
      List<WidgetFeature> features = data.getFeatures();
      for (WidgetFeature widgetFeature : features) {
        String feature = widgetFeature.getFeature();

        // The two checks are independent: "access" is subscribed but not read, "camera" is read
        // but not subscribed, and "tag" gets neither and is only reset.
        if (isSubscribableFeature(feature)) {
          sendLocalBroadcast(context, ActionType.SUBSCRIBE, widgetFeature);
        }

        if (isGettableFeature(feature)) {
          sendLocalBroadcast(context, ActionType.GET, widgetFeature);
        } else {
          widgetFeature.setFailed(false);
          widgetFeature.setState("");
          widgetFeature.setUpdateTime("");
          widgetFeature.setAlertShowing(false);
        }
      }
    }
  }

  /**
   * Packs a request into an ACTION intent. The type travels as the enum name, e.g. "SET". Null
   * passcode, value or attributes are put as null extras, and attributes go under the key
   * "attribute".
   */
  public static void sendLocalBroadcast(@NonNull Context context,
                                        ActionType type,
                                        String jid,
                                        String namespace,
                                        String feature,
                                        @Nullable String passcode,
                                        @Nullable String data,
                                        @Nullable HashMap<String, String> attributes) {
    Intent localIntent = new Intent(ACTION);
    localIntent.putExtra("type", type.name());
    localIntent.putExtra("jid", jid);
    localIntent.putExtra("namespace", namespace);
    localIntent.putExtra("feature", feature);
    localIntent.putExtra("value", data);
    localIntent.putExtra("attribute", attributes);
    localIntent.putExtra("passcode", passcode);
    LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
  }

  /**
   * For each removed widget id, finds its stored description and sends UNSUBSCRIBE for its
   * subscribable features. It then drops the matching WidgetID from the description and saves it.
   * Ids without a description, or whose WidgetID is not in the list, are skipped.
   */
  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    super.onDeleted(context, appWidgetIds);
    for (int currentId : appWidgetIds) {
      WidgetDescription data = WidgetPersistency.getWidgetDescriptorByWidgetId(currentId);
      if (data == null) {
        Log.e(TAG, "[onDeleted] description is null");
        continue;
      }
      unsubscribe(context, data.getFeatures());
      WidgetID widgetID = getElementByWidgetId(data.getWidgetIds(), currentId);
      if (widgetID == null) {
        continue;
      }
      // The removal is made on the relation list first, so that applyChangesToDb writes it before
      // the description itself is saved.
      data.getWidgetIds().remove(widgetID);
      data.getWidgetIds().applyChangesToDb();
      WidgetPersistency.saveWidgetDescription(data);
    }
  }

  @Override
  public void onReceive(final Context context, final Intent intent) {
    // The base class routes standard widget broadcasts to callbacks such as onDeleted, so they run
    // before the store binding below in this same call.
    super.onReceive(context, intent);
    // The host application exposes its BoxStore through a field looked up by name; a receiver's
    // context is not the application itself
    try {
      Field boxStoreField = context.getApplicationContext().getClass().getDeclaredField(BOX_STORE);
      // Persistency is bound only when the field really is a BoxStore. getDeclaredField looks only
      // at the application's own class, not its superclasses. A missing field, or a private one
      // read without setAccessible, is only printed, and handling goes on.
      if (boxStoreField.getType() == BoxStore.class) {
        WidgetPersistency.init(((BoxStore) boxStoreField.get(context.getApplicationContext())).boxFor(WidgetDescription.class));
      }
    } catch (NoSuchFieldException | IllegalAccessException e) {
      e.printStackTrace();
    }

    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if (TextUtils.isEmpty(action)) {
      return;
    }
    Log.i(TAG, "[onReceive] action: " + action);
    switch (action) {
      // feature, jid and namespace are required here; value, username and featureStates may be
      // absent, and a missing type arrives as 0.
      case "com.pelvalin.widget.WIDGET_FEATURE_STATE_CHANGED": {
        String value = intent.getStringExtra("value");
        String feature = intent.getStringExtra("feature");
        String namespace = intent.getStringExtra("namespace");
        String jid = intent.getStringExtra("jid");
        String username = intent.getStringExtra("username");
        int type = intent.getIntExtra("type", 0);
        ArrayList<String> stateList = intent.getStringArrayListExtra("featureStates");
        if (TextUtils.isEmpty(feature) || TextUtils.isEmpty(jid) || TextUtils.isEmpty(namespace)) {
          break;
        }

        Log.w(TAG, "onReceive: type = " + type);

        switch (UpdateManager.IntentType.getType(type)) {
          case INSTANT:
            sendData(context, jid, feature, namespace, value);
            break;
          case UPDATE_LOCAL:
            updateLocalValue(context, jid, feature, value, username);
            break;
          case SEND_SAVED:
            sendTemporaryData(context, jid, feature, namespace, username);
            break;
          case ALERT:
            showAlertBox(context, jid, feature, username);
            break;
          case DIALOG:
            // "color" needs value to be an integer string: a null or non-numeric value makes
            // Integer.parseInt throw NumberFormatException. Any other feature opens a list of the
            // given states with value as the current one.
            switch (feature) {
              case "color":
                showColorPickerDialog(context, jid, namespace, Integer.parseInt(value));
                break;
              default:
                showSelectionDialog(context, jid, feature, namespace, stateList, value);
                break;
            }
            break;
          case PASSCODE_REQUIRED:
            showPasscodeRequiredDialog(context, jid, feature, namespace, username);
            break;
          default:
            Log.w(TAG, "[onReceive] Unhandled intent type. The type is: " + type);
            break;
        }

        break;
      }
      // Clears the update time of the first stored feature matching jid and feature for this user.
      case "com.pelvalin.widget.ALARM": {
        String feature = intent.getStringExtra("feature");
        String jid = intent.getStringExtra("jid");
        String username = intent.getStringExtra("username");
        resetFeature(context, username, jid, feature);
        break;
      }
      default: {
        Log.i(TAG, "[onReceive] unhandled intent action. The action is: " + action);
      }
    }
  }

  /**
   * Returns false only for the six names listed; any other string, including unknown ones, counts
   * as readable. The argument must be non-null, since switching on a null String throws
   * NullPointerException.
   */
  public static boolean isGettableFeature(String feature) {
    switch (feature) {
      case "access":
      case "dim-control":
      case "event":
      case "reset":
      case "trigger":
      case "tag":
        return false;
      default:
        return true;
    }
  }

  /**
   * Returns false only for the six names listed; everything else is subscribed and later
   * unsubscribed. A null argument throws NullPointerException.
   */
  static boolean isSubscribableFeature(String feature) {
    switch (feature) {
      case "camera":
      case "dim-step":
      case "microphone":
      case "tag":
      case "velocity":
      case "zoom":
        return false;
      default:
        return true;
    }
  }

  /**
   * Sends only the feature's identity, with no passcode, value or attributes.
   */
  static void sendLocalBroadcast(Context context, ActionType action, WidgetFeature feature) {
    sendLocalBroadcast(context, action,
        feature.getJid(),
        feature.getNamespace(),
        feature.getFeature(),
        null,
        null,
        null);
  }

  /**
   * Sends UNSUBSCRIBE for exactly the features that resubscribeWidgetsToDevices would subscribe.
   */
  static void unsubscribe(Context context, List<WidgetFeature> features) {
    Log.i(TAG, "[unsubscribe]");
    for (WidgetFeature widgetFeature : features) {
      String feature = widgetFeature.getFeature();

      if (isSubscribableFeature(feature)) {
        sendLocalBroadcast(context, ActionType.UNSUBSCRIBE, widgetFeature);
      }
    }
  }

  /**
   * Linear search that returns the first id entry equal to currentId, or null when none matches.
   */
  @Nullable
  private WidgetID getElementByWidgetId(List<WidgetID> widgetIDS, int currentId) {
    for (WidgetID widgetID : widgetIDS) {
      if (widgetID.getWidgetId() == currentId) {
        return widgetID;
      }
    }
    return null;
  }

  /**
   * Stops at the first feature matching both jid and feature, so equal features in other
   * descriptions keep their update time. The match is written through the description's feature
   * list and saved on its own, and then that description's widgets are redrawn. A null jid or
   * feature throws NullPointerException on the first comparison.
   */
  private void resetFeature(@NonNull Context context,
                            String username,
                            String jid,
                            String feature) {
    List<WidgetDescription> descriptions = WidgetPersistency
        .loadWidgetDescriptions(username);
    if (descriptions == null || descriptions.isEmpty()) {
      return;
    }
    for (WidgetDescription data : descriptions) {
      for (WidgetFeature widgetFeature : data.getFeatures()) {
        if (jid.equals(widgetFeature.getJid())
            && feature.equals(widgetFeature.getFeature())) {
          widgetFeature.setUpdateTime("");
          data.getFeatures().applyChangesToDb();
          WidgetPersistency.saveFeatureDescription(widgetFeature);
          UpdateManager.getInstance().updateWidgetsFeatureState(context,
              data.getWidgetIds(),
              widgetFeature,
              username);
          return;
        }
      }
    }
  }

  /**
   * A SET request whose payload is the given value, with no passcode or attributes.
   */
  private void sendData(@NonNull Context context,
                        String jid,
                        String feature,
                        String namespace,
                        @Nullable String data) {
    sendLocalBroadcast(context, ActionType.SET, jid, namespace, feature, null, data, null);
  }

  /**
   * Sends the held value of the first matching feature whose temporary value is non-empty; matches
   * with an empty value are passed over. For "demand-dim" the value is divided by
   * VALUE_MAX_DEMAND, e.g. "57.0" becomes "0.57". Afterwards the use flag is cleared on the loaded
   * object only. A null list returns; an empty one sends nothing.
   */
  private void sendTemporaryData(@NonNull Context context,
                                 @NonNull String jid,
                                 String feature,
                                 String namespace,
                                 String username) {
    List<WidgetDescription> descriptions = WidgetPersistency
        .loadWidgetDescriptions(username);
    if (descriptions == null) {
      return;
    }
    for (WidgetDescription data : descriptions) {
      for (WidgetFeature widgetFeature : data.getFeatures()) {
        if (jid.equals(widgetFeature.getJid())
            && widgetFeature.getFeature()
            .equals(feature)) {
          if (!TextUtils.isEmpty(widgetFeature.getTemporaryValue())) {
            if (feature.equals("demand-dim")) {
              sendData(context,
                  jid,
                  feature,
                  namespace,
                  String.valueOf(Float.valueOf(widgetFeature.getTemporaryValue())
                      / VALUE_MAX_DEMAND));
            } else {
              sendData(context, jid, feature, namespace, widgetFeature.getTemporaryValue());
            }
            widgetFeature.setUseTemporaryValue(false);
            return;
          }
        }
      }
    }
  }

  /**
   * Has no early return, so every matching feature in every description flips its alert flag and
   * is marked failed. The widgets of each match are redrawn, and two calls in a row hide an alert
   * again.
   */
  private void showAlertBox(Context context, String jid, String feature, String username) {
    List<WidgetDescription> descriptions = WidgetPersistency
        .loadWidgetDescriptions(username);
    if (descriptions == null || descriptions.isEmpty()) {
      return;
    }
    for (WidgetDescription data : descriptions) {
      for (int i = 0; i < data.getFeatures().size(); i++) {
        WidgetFeature widgetFeature = data.getFeatures().get(i);
        if (jid.equals(widgetFeature.getJid())
            && feature.equals(widgetFeature.getFeature())) {
          widgetFeature.setAlertShowing(!widgetFeature.getAlertShowing());
          widgetFeature.setFailed(true);
          UpdateManager.getInstance().updateWidgetsFeatureState(context,
              data.getWidgetIds(),
              widgetFeature,
              username);
        }
      }
    }
  }

  /**
   * Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK. CLEAR_TASK
   * also finishes any activities already in that task, so the picker opens alone.
   */
  private void showColorPickerDialog(Context context,
                                     String jid,
                                     String namespace,
                                     int color) {
    Intent dialog = new Intent(context.getApplicationContext(), ActivityColorPicker.class);
    dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    dialog.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    dialog.putExtra("value", color);
    dialog.putExtra("jid", jid);
    dialog.putExtra("namespace", namespace);
    context.getApplicationContext().startActivity(dialog);
  }

  /**
   * Starts from the receiver's context with NEW_TASK; the userHash argument is passed on under the
   * "username" key.
   */
  private void showPasscodeRequiredDialog(Context context,
                                          String jid,
                                          String feature,
                                          String namespace,
                                          String userHash) {
    Intent dialog = new Intent(context.getApplicationContext(), ActivityPasscode.class);
    dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    dialog.setAction(INTENT_TYPE_START_ACTIVITY);
    dialog.putExtra("jid", jid);
    dialog.putExtra("feature", feature);
    dialog.putExtra("namespace", namespace);
    dialog.putExtra("username", userHash);
    context.startActivity(dialog);
  }

  /**
   * Hands the state list and current value to the selection screen; a null list is passed on as a
   * null extra.
   */
  private void showSelectionDialog(Context context, String jid,
                                   String feature, String namespace,
                                   ArrayList<String> stateList, String currentState) {
    Intent dialog = new Intent(context.getApplicationContext(), ActivitySelection.class);
    dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    dialog.setAction(INTENT_TYPE_START_ACTIVITY);
    dialog.putStringArrayListExtra("featureStates", stateList);
    dialog.putExtra("jid", jid);
    dialog.putExtra("feature", feature);
    dialog.putExtra("namespace", namespace);
    dialog.putExtra("value", currentState);
    context.startActivity(dialog);
  }

  /**
   * Builds a FeatureUpdater for the given jid, feature and username, whose updateFeature steps a
   * feature's held value. "positive" adds one and "negative" subtracts one, and any other value
   * keeps the rounded number.
   */
  private void updateLocalValue(Context context,
                                String jid,
                                String feature,
                                String value,
                                String username) {

    new UpdateManager.FeatureUpdater(context, jid, feature, username) {
      // Size of one step; with rounding first, results stay whole numbers.
      final float valueStep = 1f;

      @Override
      public boolean updateFeature(WidgetFeature widgetFeature) {
        boolean modified = false;
        String temporaryValue = widgetFeature.getTemporaryValue();
        float val;
        // An empty held value leaves the feature untouched and returns false.
        if (!TextUtils.isEmpty(temporaryValue)) {
          // Rounds before stepping, e.g. "49.6" becomes 50, then "positive" gives 51.
          val = Math.round(Float.parseFloat(temporaryValue));

          switch (value) {
            case "positive":
              val += valueStep;
              // Going past the bound falls back to the rounded original rather than clamping:
              // "99.6" rounds to 100, +1 gives 101, and the result is 100.
              if (val > VALUE_MAX_DEMAND) {
                val = Math.round(Float.parseFloat(temporaryValue));
              }
              break;
            case "negative":
              val -= valueStep;
              // Same fallback at the low end: "0.4" rounds to 0, -1 gives -1, and the result is 0.
              if (val < CardWidgetProvider.VALUE_MIN_DEMAND) {
                val = Math.round(Float.parseFloat(temporaryValue));
              }
              break;
          }

          // Stored as a float string such as "51.0"; this is the value that SEND_SAVED later
          // sends.
          widgetFeature.setTemporaryValue(String.valueOf(val));

          widgetFeature.setUseTemporaryValue(true);
          modified = true;
        }
        return modified;
      }
    };
  }
}
