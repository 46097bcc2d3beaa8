/*
 * Holds a user profile parsed from a JSON object, together with the login name it was fetched for.
 * The JSON constructor gives most text fields an empty-string default and gives the names the
 * literal text "null". Groups get a placeholder entry when missing. The picture address is built
 * from the shared RESTClient's scheme and server address, so that client must be set up before a
 * User is parsed. Apart from construction, setInternalAddress is the only way to change a value.
 */
package com.pelvalin.integratech.rest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {

    /**
     * Parsed with the device's default locale. A value that does not match this pattern leaves dob
     * null.
     */
    private static final String DATE_FORMAT_DOB = "yyyy-MM-dd";
    public static final String KEY_USER_ACTIVE = "active";
    private static final String KEY_USER_ADDRESS = "address";
    private static final String KEY_USER_DOB = "dob";
    private static final String KEY_USER_EMAIL = "email";
    private static final String KEY_USER_FIRST_NAME = "firstName";
    private static final String KEY_USER_GENDER = "gender";
    private static final String KEY_USER_GOOGLE = "google";
    private static final String KEY_USER_GROUPS = "groups";
    private static final String KEY_USER_GROUP_ID = "id";
    private static final String KEY_USER_GROUP_NAME = "name";
    private static final String KEY_USER_LANGUAGE = "language";
    private static final String KEY_USER_LAST_NAME = "lastName";
    private static final String KEY_USER_MOBILE = "mobile";
    private static final String KEY_USER_PHONE = "phone";
    private static final String KEY_USER_PICTURE = "picture";
    private static final String KEY_USER_SKYPE = "skype";
    private static final String KEY_USER_TITLE = "title";
    private static final String KEY_USER_WEBSITE = "website";
    private static final String KEY_USER_YAHOO = "yahoo";
    public static final String VALUE_USER_GENDER_FEMALE = "f";
    public static final String VALUE_USER_GENDER_MALE = "m";

    private boolean active;
    private String address;
    private Date dob;
    private String email;
    private String firstName;
    private String gender;
    private String googleId;
    private ArrayList<Group> group;
    /**
     * Not part of the JSON or of the copy constructor; only setInternalAddress sets it.
     */
    private String internalAddress;
    private String language;
    private String lastName;
    private String mobileNumber;
    private String phoneNumber;
    private String picture;
    private String skypeId;
    private String title;
    private String userName;
    private String website;
    private String yahooId;

    /**
     * Copies the profile fields but not language, internalAddress or active, which keep their
     * defaults of null, null and false. The group list and the dob Date are shared with the
     * source.
     */
    public User(User user) {
        this.userName = user.userName;
        this.firstName = user.firstName;
        this.lastName = user.lastName;
        this.title = user.title;
        this.email = user.email;
        this.website = user.website;
        this.phoneNumber = user.phoneNumber;
        this.mobileNumber = user.mobileNumber;
        this.group = user.group;
        this.gender = user.gender;
        this.dob = user.dob;
        this.address = user.address;
        this.skypeId = user.skypeId;
        this.yahooId = user.yahooId;
        this.googleId = user.googleId;
        this.picture = user.picture;
    }

    public User(JSONObject jsonObject, String username) throws JSONException {
        // Keeps the text before the first "@": "name@host" gives "name", and a value without "@"
        // is kept whole.
        this.userName = username.split("@")[0];

        if (!jsonObject.isNull(KEY_USER_FIRST_NAME)) {
            firstName = jsonObject.getString(KEY_USER_FIRST_NAME);
        } else {
            // An absent name becomes the four-letter text "null", so getFullName returns "null
            // null" when both names are missing.
            firstName = "null";
        }

        if (!jsonObject.isNull(KEY_USER_LAST_NAME)) {
            lastName = jsonObject.getString(KEY_USER_LAST_NAME);
        } else {
            lastName = "null";
        }

        if (!jsonObject.isNull(KEY_USER_TITLE)) {
            title = jsonObject.getString(KEY_USER_TITLE);
        } else {
            title = "";
        }

        if (!jsonObject.isNull(KEY_USER_LANGUAGE)) {
            language = jsonObject.getString(KEY_USER_LANGUAGE);
        } else {
            language = "";
        }

        if (!jsonObject.isNull(KEY_USER_EMAIL)) {
            email = jsonObject.getString(KEY_USER_EMAIL);
        } else {
            email = "";
        }

        if (!jsonObject.isNull(KEY_USER_WEBSITE)) {
            website = jsonObject.getString(KEY_USER_WEBSITE);
        } else {
            website = "";
        }

        if (!jsonObject.isNull(KEY_USER_PHONE)) {
            phoneNumber = jsonObject.getString(KEY_USER_PHONE);
        } else {
            phoneNumber = "";
        }

        if (!jsonObject.isNull(KEY_USER_MOBILE)) {
            mobileNumber = jsonObject.getString(KEY_USER_MOBILE);
        } else {
            mobileNumber = "";
        }

        // The list is never empty. A missing groups key gives one placeholder group ("", 0), and
        // any array entry without a name becomes such a placeholder even if it has an id.
        group = new ArrayList<>();
        if (!jsonObject.isNull(KEY_USER_GROUPS)) {
            JSONArray jsonArrayGroups = jsonObject.getJSONArray(KEY_USER_GROUPS);
            for (int i = 0; i < jsonArrayGroups.length(); i++) {
                if (!jsonArrayGroups.getJSONObject(i).isNull(KEY_USER_GROUP_NAME)) {
                    // When the name is present the id must be too, because getInt throws
                    // JSONException otherwise.
                    group.add(new Group(jsonArrayGroups.getJSONObject(i).getString(KEY_USER_GROUP_NAME), jsonArrayGroups.getJSONObject(i).getInt(KEY_USER_GROUP_ID)));
                } else {
                    group.add(new Group("", 0));
                }
            }
        } else {
            group.add(new Group("", 0));
        }

        if (!jsonObject.isNull(KEY_USER_GENDER)) {
            gender = jsonObject.getString(KEY_USER_GENDER);
        } else {
            gender = "";
        }

        // Unlike the text fields, a missing dob stays null instead of getting a default.
        if (!jsonObject.isNull(KEY_USER_DOB)) {
            try {
                //YYYY-MM-DD
                dob = new SimpleDateFormat(DATE_FORMAT_DOB, Locale.getDefault()).parse(jsonObject.getString(KEY_USER_DOB));
            } catch (ParseException e) {
                dob = null;
            }
        }

        if (!jsonObject.isNull(KEY_USER_ADDRESS)) {
            address = jsonObject.getString(KEY_USER_ADDRESS);
        } else {
            address = "";
        }
        if (!jsonObject.isNull(KEY_USER_SKYPE)) {
            skypeId = jsonObject.getString(KEY_USER_SKYPE);
        } else {
            skypeId = "";
        }

        if (!jsonObject.isNull(KEY_USER_YAHOO)) {
            yahooId = jsonObject.getString(KEY_USER_YAHOO);
        } else {
            yahooId = "";
        }

        if (!jsonObject.isNull(KEY_USER_GOOGLE)) {
            googleId = jsonObject.getString(KEY_USER_GOOGLE);
        } else {
            googleId = "";
        }
        if (!jsonObject.isNull(KEY_USER_PICTURE)) {
            // The JSON value is appended after the client's scheme and server address. These are
            // read from the RESTClient singleton at construction time, so a later change of server
            // does not affect users already built.
            picture = RESTClient.getInstance().getBaseScheme() + RESTClient.getInstance().getServerAddress() + jsonObject.getString(KEY_USER_PICTURE);
        } else {
            picture = "";
        }
    }

    public String getAddress() {
        return address;
    }

    public Date getDob() {
        return dob;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    /**
     * Joins the two names with one space, so an empty first name gives a leading space.
     */
    public String getFullName() {
        return getFirstName() + " " + getLastName();
    }

    public String getGender() {
        return gender;
    }

    public String getGoogleId() {
        return googleId;
    }

    public ArrayList<Group> getGroup() {
        return group;
    }

    public String getInternalAddress() {
        return internalAddress;
    }

    public String getLanguage() {
        return language;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPicture() {
        return picture;
    }

    public String getSkypeId() {
        return skypeId;
    }

    public String getTitle() {
        return title;
    }

    public String getUserName() {
        return userName;
    }

    public String getWebsite() {
        return website;
    }

    public String getYahooId() {
        return yahooId;
    }

    public void setInternalAddress(String address) {
        internalAddress = address;
    }

    /**
     * An inner class, so each Group is bound to the User that created it.
     */
    public class Group {
        private int id;
        private String name;

        public Group(String name, int id) {
            this.name = name;
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
