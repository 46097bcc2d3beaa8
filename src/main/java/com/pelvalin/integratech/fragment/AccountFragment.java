package com.pelvalin.integratech.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pelvalin.integratech.FragmentStateManager;
import com.pelvalin.integratech.Home;
import com.pelvalin.integratech.R;
import com.pelvalin.integratech.rest.User;
import com.pelvalin.integratech.utility.ImageDownloader;
import com.pelvalin.logger.Log;
import com.pelvalin.resources.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * {@link Fragment} subclass used to initialize and handle the execution and logic
 * of the info portion of the application
 */
public class AccountFragment extends Fragment {

    private static final String TAG = AccountFragment.class.getName();
    private static final String DATE_FORMAT_DOB = "dd / MMMM / yyyy";

    /**
     * This is static, so it is shared by all instances. It is set in onCreate from the screen size
     * bucket.
     */
    private static boolean isTablet;

    private View accountFragmentView;

    @BindView(R.id.activity_info_name)
    TextView name;
    @BindView(R.id.activity_info_title)
    TextView title;
    @BindView(R.id.activity_info_profile_picture)
    ImageView userProfilePicture;
    @BindView(R.id.activity_info_internal_address)
    TextView internalAddress;
    @BindView(R.id.activity_info_listview_dob)
    TextView dob;
    @BindView(R.id.activity_info_listview_gender)
    TextView gender;
    @BindView(R.id.activity_info_listview_language)
    TextView language;
    @BindView(R.id.activity_info_listview_email)
    TextView email;
    @BindView(R.id.activity_info_listview_website)
    TextView website;
    @BindView(R.id.activity_info_listview_phone)
    TextView phone;
    @BindView(R.id.activity_info_listview_mobile)
    TextView mobile;
    @BindView(R.id.activity_info_listview_groups)
    TextView groups;
    @BindView(R.id.activity_info_listview_address)
    TextView address;
    @BindView(R.id.activity_info_listview_skype)
    TextView skype;
    @BindView(R.id.activity_info_listview_gmail)
    TextView gmail;
    @BindView(R.id.activity_info_listview_yahoo)
    TextView yahoo;
    @BindView(R.id.activity_info_skype_layout)
    LinearLayout layoutSkype;
    @BindView(R.id.activity_info_google_layout)
    LinearLayout layoutGoogle;
    @BindView(R.id.activity_info_yahoo_layout)
    LinearLayout layoutYahoo;
    @BindView(R.id.activity_home_toolbar)
    Toolbar toolbar;
    @BindView(R.id.layout_orientation)
    LinearLayout orientationLayout;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;

    private User loggedUser;
    private Drawable downloadedUserProfilePicture;
    private Drawable profilePicture;

    /**
     * Method to get the user listener implementation
     *
     * @return the {@link Home.UserListener} implementation
     */
    public Home.UserListener getUserListener() {
        // This returns null once onDestroy has run.
        return userListener;
    }

    /**
     * Overridden method to refresh the user data and the layout orientation on configuration changes
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Tablets follow the current orientation and phones are always vertical. Replaying the
        // cached user refreshes the views after the change.
        if (isTablet) {
            if (loggedUser != null) {
                userListener.onUser(loggedUser);
                accountFragmentView.invalidate();
            }
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                orientationLayout.setOrientation(LinearLayout.VERTICAL);
            } else {
                orientationLayout.setOrientation(LinearLayout.HORIZONTAL);
            }
        } else {
            orientationLayout.setOrientation(LinearLayout.VERTICAL);
        }
    }

    /**
     * Overridden method to hook up the fragment until the onDestroy is called
     *
     * @param savedInstanceState holder for previous state caught on super call
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The mask keeps only the size bucket, so both LARGE and XLARGE screens count as tablets.
        int screenSize = getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

        isTablet =  screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        profilePicture = ContextCompat.getDrawable(getContext(), R.drawable.profile_pic);
    }

    /**
     * Overridden method to inflate the specific fragment menu
     *
     * @param menu the fragment menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is replaced only while the ACCOUNT state is active. The account entry is hidden
        // because this is already that screen.
        if (FragmentStateManager.getInstance().isState(FragmentStateManager.FragmentState.ACCOUNT)) {
            menu.clear();
            if (getActivity() != null) getActivity().getMenuInflater().inflate(R.menu.overflow_menu_fragment, menu);
            MenuItem item = menu.findItem(R.id.overflow_menu_account);
            item.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Overridden method to hook up the activity until the onDestroy is called
     *
     * @param savedInstanceState holder for previous state caught on super call
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountFragmentView = inflater.inflate(R.layout.activity_info, container, false);
        ButterKnife.bind(this, accountFragmentView);

        // The progress bar stays visible until onUser or onError hides it.
        progressBar.setVisibility(View.VISIBLE);

        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        toolbar.setTitle(R.string.title_fragment_info_my_profile);
        appCompatActivity.setSupportActionBar(toolbar);

        setHasOptionsMenu(true);

        if (isTablet) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                orientationLayout.setOrientation(LinearLayout.VERTICAL);
            } else {
                orientationLayout.setOrientation(LinearLayout.HORIZONTAL);
            }
        } else {
            orientationLayout.setOrientation(LinearLayout.VERTICAL);
        }

        return accountFragmentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        userListener = null;
    }

    /**
     * Method used to download user icon via URL
     *
     * @param url the string representation of the url
     */
    private void downloadIcon(String url, final ImageView imageView) {
        // Nothing is downloaded for an empty URL, a missing view, or a view whose tag already
        // equals the URL.
        if (TextUtils.isEmpty(url) || imageView == null || url.equals(imageView.getTag())) return;
        ImageDownloader.download(this, url, new SimpleTarget<Drawable>() {
            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                imageView.setImageDrawable(profilePicture);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                // The drawable is cached so later onUser calls reuse it instead of downloading
                // again.
                downloadedUserProfilePicture = resource;
                imageView.setImageDrawable(downloadedUserProfilePicture);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Generates a clickable item for a specific link
     * (depending on the given intent extra text, given intent action and given uri)
     *
     * @param textView    the view containing the text
     * @param extraPutStr the extra text to be attached to the intent
     * @param action      intent action
     * @param uri         intent uri
     */
    private void generateClickableItem(final TextView textView, final String extraPutStr, final String action, final Uri uri) {
        textView.setText(extraPutStr);
        Linkify.addLinks(textView, Linkify.ALL);
        // The intent starts only if some activity can handle it, so a device with no matching app
        // ignores the click.
        textView.setOnClickListener(view -> {
            Intent intent = new Intent(action, uri);
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            }
        });
    }

    /**
     * Generates a clickable item for a specific link
     * (depending on the given intent extra text and given intent action)
     *
     * @param textView         the view containing the text
     * @param layout           the view representing the container of the text
     * @param extraPutStr      the extra text to be attached to the intent
     * @param action           intent action
     * @param uri              the URI of the link
     */
    private void generateClickableItem(final TextView textView, final LinearLayout layout, final String extraPutStr,
                                       final String action, final Uri uri) {
        // The text "null" is shown as empty, and the click does nothing for an empty value.
        textView.setText((extraPutStr.equals("null")) ? "" : extraPutStr);
        layout.setOnClickListener(view -> {
            if (TextUtils.isEmpty(extraPutStr)) return;
            Intent intent = new Intent(action);
            intent.setData(uri);
            // The mailto: URI carries no recipient, so the address is passed as an EXTRA_EMAIL
            // array.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{extraPutStr});
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            }
        });

        Linkify.addLinks(textView, Linkify.ALL);
    }

    /**
     * Returns the user friendly language string
     *
     * @param language the abbreviation to match to the language label
     * @return the language label
     */
    private int getUserFriendlyLanguageString(String language) {
        // Any code other than "ro" shows the English label.
        if (language.equals("ro")) {
            return R.string.label_language_ro;
        }
        return R.string.label_language_en;
    }

    /**
     * Sets the phone number and opens the dialer with it on click
     *
     * @param textView UI element needed for set the number
     * @param number   phone or mobile number of the user
     */
    private void setPhoneNumber(final TextView textView, final String number) {
        textView.setText(number);
        textView.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            // ACTION_DIAL only opens the dialer with the number filled in; it does not place the
            // call.
            intent.setData(Uri.parse("tel:" + number));
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            }
        });
        Linkify.addLinks(textView, Linkify.ALL);
    }

    /**
     * UserListener implementation used to receive the responses of user info requests
     */
    private Home.UserListener userListener = new Home.UserListener() {

        /**
         * Overridden method called when a user request fails
         *
         * @param responseCode the code if rest default router fails
         */
        @Override
        public void onError(int responseCode) {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(getActivity().getApplicationContext(),
                    getString(R.string.error_rest_no_answer) + "\n"
                            + getString(R.string.error_code) + responseCode,
                                1).show();
        }

        /**
         * Overridden method used for event triggering when getting the user
         *
         * @param user object to initialize data
         */
        @Override
        public void onUser(User user) {
            // A null user only hides the progress bar; the views keep their previous content.
            if (user == null) {
                progressBar.setVisibility(View.GONE);
                Log.e(TAG, "[onUser] user is null");
                return;
            }

            // The user is kept so onConfigurationChanged can replay it.
            loggedUser = user;

            name.setText(user.getFirstName().equals("null") & user.getLastName().equals("null") ? "" : user.getFirstName() + ", " + user.getLastName());
            title.setText(user.getTitle());
            internalAddress.setText(user.getInternalAddress());
            language.setText(getUserFriendlyLanguageString(user.getLanguage()));
            if (TextUtils.isEmpty(name.getText())) name.setText(user.getUserName());

            Date dateOfBirth = user.getDob();
            if (dateOfBirth != null) {
                // The month is written as a full name in the device locale, for example "05 /
                // March / 1990".
                SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_DOB, Locale.getDefault());
                dob.setText(formatter.format(dateOfBirth));
            }

            // Any value other than "m" is shown as female.
            gender.setText(user.getGender().equals("m") ? getString(R.string.label_gender_male) : getString(R.string.label_gender_female));

            generateClickableItem(email, user.getEmail(), Intent.ACTION_SENDTO, Uri.parse("mailto:" + user.getEmail()));
            generateClickableItem(website, user.getWebsite(), Intent.ACTION_VIEW, Uri.parse(loggedUser.getWebsite()));
            setPhoneNumber(phone, loggedUser.getPhoneNumber());
            setPhoneNumber(mobile, loggedUser.getMobileNumber());

            StringBuilder stringBuilder = new StringBuilder();
            for (User.Group group : user.getGroup()) {
                stringBuilder.append(group.getName());
                stringBuilder.append(", ");
            }
            // This drops the trailing ", ", so groups A and B give "A, B, " and then "A, B". An
            // empty list gives "null", which is displayed as an empty string.
            StringBuilder builder = stringBuilder.length() > 0 ? new StringBuilder(stringBuilder.substring(0, stringBuilder.length() - 2)) : new StringBuilder("null");

            groups.setText(builder.toString().equals("null") ? "" : builder.toString());
            address.setText(user.getAddress());
            // The skype: URI carries a ?call query for the handling app.
            generateClickableItem(skype, layoutSkype, user.getSkypeId(), Intent.ACTION_VIEW, Uri.parse("skype:" + loggedUser.getSkypeId() + "?call"));
            generateClickableItem(gmail, layoutGoogle, user.getGoogleId(), Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            generateClickableItem(yahoo, layoutYahoo, user.getYahooId(), Intent.ACTION_SENDTO, Uri.parse("mailto:"));

            // The picture is downloaded at most once per fragment instance. An empty picture URL
            // just hides the progress bar.
            if (downloadedUserProfilePicture == null) {
                if (user.getPicture().length() != 0) {
                    downloadIcon(user.getPicture(), userProfilePicture);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            } else {
                userProfilePicture.setImageDrawable(downloadedUserProfilePicture);
                progressBar.setVisibility(View.GONE);
            }
        }
    };
}
