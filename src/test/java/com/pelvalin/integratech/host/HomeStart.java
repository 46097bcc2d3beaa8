package com.pelvalin.integratech.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvalin.integratech.Home;
import com.pelvalin.integratech.R;
import com.pelvalin.integratech.account.AccountAdvancedActivity;
import com.pelvalin.integratech.account.AuthenticatorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app started as a user starts it, with Robolectric as its host: Home from the launcher, the sign-in screen it
 * opens, the server typed into the advanced options and the user's name and password into the form, then the main
 * screen, which is printed and drawn to target/home.png. The REST replacement, prosody and the device stand-in must
 * run (stubs/start.sh). Run it with
 * {@code mvn test -Dtest=HomeStart -Dsignin.user=anna@home.test -Dsignin.password=anna-pass}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeStart {

    /**
     * Where stubs/start.sh serves the REST replacement.
     */
    public static final String REST_HOST = "127.0.0.1";
    public static final int REST_PORT = 8089;

    @Test
    public void run() throws Exception {
        Home home = signIn(System.getProperty("signin.user", "anna@home.test"),
                System.getProperty("signin.password", "anna-pass"));
        if (!Host.runUntil(() -> {
            List<String> cards = cardTexts(home);
            return !cards.isEmpty() && cards.stream().noneMatch(card -> card.contains("N/A"));
        }, 20000)) {
            System.out.println("(N/A: no value has come for that feature)");
        }
        System.out.println(describe(home));
        View screen = home.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen drawn to target/home.png");
        Host.stopServices();
    }

    /**
     * Starts Home and signs in on the screen it opens; returns Home once its navigation holds the views.
     */
    public static Home signIn(String user, String password) throws Exception {
        Home home = Robolectric.buildActivity(Home.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        AuthenticatorActivity signIn = send(user, password);
        if (!Host.runUntil(signIn::isFinishing, 20000)) {
            throw new AssertionError("still on the sign-in screen: "
                    + ((TextView) signIn.findViewById(R.id.authenticator_activity_error_message)).getText());
        }
        if (!Host.runUntil(() -> home.isFinishing() || !texts(home.findViewById(R.id.activity_home_navigation_tree)).isEmpty(), 20000)) {
            throw new AssertionError("no views in the navigation");
        }
        return home;
    }

    /**
     * On the sign-in screen that the started app opens: the user's name and password, the server in the advanced
     * options, then the sign-in button.
     */
    public static AuthenticatorActivity send(String user, String password) throws Exception {
        Host.runUntil(() -> false, 200);
        AuthenticatorActivity signIn = Host.startNextActivity(AuthenticatorActivity.class);
        send(signIn, user, password);
        return signIn;
    }

    /**
     * On the given sign-in screen: the user's name and password, the server in the advanced options, then the
     * sign-in button.
     */
    public static void send(AuthenticatorActivity signIn, String user, String password) {
        // A new user name clears the server of the advanced options, so it is typed first.
        ((TextView) signIn.findViewById(R.id.usernameEditText)).setText(user);
        ((TextView) signIn.findViewById(R.id.passwordEditText)).setText(password);
        // The account keeps the password, so that its authenticator can sign in again for each new token.
        ((CheckBox) signIn.findViewById(R.id.radioButtonSavePassword)).setChecked(true);
        // ButterKnife takes a click again once the main looper has run.
        signIn.findViewById(R.id.activity_authenticator_image_advanced_dialog).performClick();
        ShadowActivity.IntentForResult request = Shadows.shadowOf(signIn).getNextStartedActivityForResult();
        AccountAdvancedActivity advanced = Robolectric.buildActivity(AccountAdvancedActivity.class, request.intent)
                .setup().get();
        ShadowLooper.idleMainLooper();
        ((TextView) advanced.findViewById(R.id.activity_account_advanced_edit_text_host)).setText(REST_HOST);
        ((TextView) advanced.findViewById(R.id.activity_account_advanced_edit_text_port)).setText(String.valueOf(REST_PORT));
        Spinner protocol = advanced.findViewById(R.id.activity_account_advanced_spinner_protocol);
        for (int i = 0; i < protocol.getCount(); i++) {
            if ("http".equalsIgnoreCase(protocol.getItemAtPosition(i).toString())) {
                protocol.setSelection(i);
            }
        }
        advanced.findViewById(R.id.activity_account_advanced_button_send).performClick();
        ShadowActivity advancedShadow = Shadows.shadowOf(advanced);
        Shadows.shadowOf(signIn).receiveResult(request.intent, advancedShadow.getResultCode(),
                advancedShadow.getResultIntent());
        ShadowLooper.idleMainLooper();

        signIn.findViewById(R.id.buttonLogin).performClick();
    }

    /**
     * The title, the views of the drawer and what each card shows.
     */
    public static String describe(Activity home) {
        StringBuilder out = new StringBuilder();
        out.append("title: ").append(((android.support.v7.widget.Toolbar) home.findViewById(R.id.activity_home_toolbar)).getTitle())
                .append("\nviews: ").append(texts(home.findViewById(R.id.activity_home_navigation_tree)));
        for (String card : cardTexts(home)) {
            out.append("\ncard: ").append(card);
        }
        return out.toString();
    }

    /**
     * What each card of the device list shows, its texts joined.
     */
    public static List<String> cardTexts(Activity home) {
        List<String> cards = new ArrayList<>();
        ViewGroup list = home.findViewById(R.id.device_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            cards.add(String.join(" | ", texts(list.getChildAt(i))));
        }
        return cards;
    }

    /**
     * The texts of the shown text views under a view, in the order of the tree.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
