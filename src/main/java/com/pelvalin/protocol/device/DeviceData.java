/*
 * Models one device feature reading or command: the feature name, its namespace, a main value, an
 * optional passcode, a map of extra attributes and a timestamp. The parser constructor reads these
 * from a single start tag and chooses, per feature, which attributes go into value and which into
 * the map. DeviceExtension writes them back as attributes of one empty element. The two
 * convertTimestamp methods translate between Date and the timestamp strings, falling back to the
 * current time for missing or unparseable input.
 */
package com.pelvalin.protocol.device;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;

public class DeviceData
{
	private static final Logger logger =
			LoggerFactory.getLogger(DeviceData.class);

	// Hermess timestamps with six fractional digits
	public static final String TIMESTAMP_HERMESS =
			"yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'";
	// Hermess timestamps with precision of seconds (new)
	public static final String TIMESTAMP_HERMESS_NEW =
			"yyyy-MM-dd'T'HH:mm:ss'Z'";

	/**
	 * 27 is 19 characters for the date and time to the second, plus a dot, six fraction digits and
	 * 'Z'; 20 drops the dot and the fraction. convertTimestamp chooses its parse path by comparing
	 * the input length against these two.
	 */
	private static final byte TIMESTAMP_HERMESS_LENGTH = 27;
	private static final byte TIMESTAMP_HERMESS_NEW_LENGTH = 20;

	/**
	 * Several keys share one string: both timestamp keys are "timestamp", and the plain, battery
	 * and color value keys are all "value".
	 */
	public static final String KEY_TIMESTAMP = "timestamp";
	public static final String KEY_FEATURE_VALUE = "value";
	public static final String KEY_FEATURE_TIMESTAMP = "timestamp";
	public static final String KEY_FEATURE_PASSCODE = "passcode";
	public static final String KEY_FEATURE_BATTERY_STATUS = "status";
	public static final String KEY_FEATURE_BATTERY_VALUE = "value";
	public static final String KEY_FEATURE_EVENT_NAME = "name";
	public static final String KEY_FEATURE_ARM_MODE = "mode";
	public static final String KEY_FEATURE_COLOR_HUE = "hue";
	public static final String KEY_FEATURE_COLOR_SATURATION = "saturation";
	public static final String KEY_FEATURE_COLOR_VALUE = "value";
	public static final String KEY_FEATURE_VELOCITY_X = "x";
	public static final String KEY_FEATURE_VELOCITY_Y = "y";
	public static final String KEY_FEATURE_DIM_CONTROL_TYPE = "type";
	public static final String KEY_FEATURE_ACCESS_CODE = "code";
	public static final String KEY_FEATURE_ACCESS_PERMISSION = "permission";
	public static final String KEY_FEATURE_GPS_LATITUDE = "latitude";
	public static final String KEY_FEATURE_GPS_LONGITUDE = "longitude";
	public static final String KEY_FEATURE_GPS_ELEVATION = "elevation";
	public static final String KEY_FEATURE_GPS_ANGLE = "angle";
	public static final String KEY_FEATURE_GPS_SPEED = "speed";
	public static final String KEY_FEATURE_GPS_SATELLITES = "satellites";

	/** Device state values. */
	public static final String VALUE_ON = "on";
	public static final String VALUE_OFF = "off";

	public static final String VALUE_ALARM = "alarm";
	public static final String VALUE_NOT_ALARM = "not alarm";

	public static final String VALUE_CLOSE = "close";
	public static final String VALUE_OPEN = "open";

	public static final String VALUE_INACTIVE = "inactive";
	public static final String VALUE_ACTIVE = "active";

	public static final String VALUE_OCCUPIED = "occupied";
	public static final String VALUE_NOT_OCCUPIED = "not occupied";

	public static final String VALUE_ACCEPTED = "accepted";
	public static final String VALUE_NOT_ACCEPTED = "not accepted";

	public static final String VALUE_ENABLE = "enable";
	public static final String VALUE_DISABLE = "disable";

	public static final String VALUE_CLOSED = "closed";

	public static final String VALUE_CHARGING = "charging";
	public static final String VALUE_DISCHARGING = "discharging";
	public static final String VALUE_IDLE = "idle";

	public static final String TYPE_UP = "up";
	public static final String TYPE_DOWN = "down";

	/** Base hermess namespace. */
	public static final String NAMESPACE_DEVICE = "urn:hermess:device";

	/** Namespace features. */
	public static final String ALARM_FEATURE = "alarm";
	public static final String TAMPER_FEATURE = "tamper";
	public static final String LUX_FEATURE = "lux";
	public static final String OPEN_CLOSE_FEATURE = "open-close";
	public static final String VELOCITY_FEATURE = "velocity";
	public static final String MICROPHONE_FEATURE = "microphone";
	public static final String ARM_FEATURE = "arm";
	public static final String DIM_FEATURE = "dim";
	public static final String COLOR_FEATURE = "color";
	public static final String SWITCH_FEATURE = "switch";
	public static final String DEMAND_TEMPERATURE_FEATURE =
			"demand-temperature";
	public static final String DEMAND_DIM_FEATURE = "demand-dim";
	public static final String HUMIDITY_FEATURE = "humidity";
	public static final String PRESSURE_FEATURE = "pressure";
	public static final String ENERGY_FEATURE = "energy";
	public static final String POWER_FEATURE = "power";
	public static final String WINDOW_DOOR_FEATURE = "window-door";
	public static final String STATE_FEATURE = "state";
	public static final String OCCUPANCY_FEATURE = "occupancy";
	public static final String SCHEDULER_FEATURE = "scheduler";
	public static final String BATTERY_FEATURE = "battery";
	public static final String SPEED_FEATURE = "speed";
	public static final String VOLTAGE_FEATURE = "voltage";
	public static final String CURRENT_FEATURE = "current";
	public static final String ACCESS_FEATURE = "access";
	public static final String EVENT_FEATURE = "event";
	public static final String CAMERA_FEATURE = "camera";
	public static final String ANALOG_FEATURE = "analog";
	public static final String DIM_STEP_FEATURE = "dim-step";
	public static final String DIM_CONTROL_FEATURE = "dim-control";
	public static final String GPS_FEATURE = "gps";
	public static final String ZOOM_FEATURE = "zoom";
	public static final String ENABLE_FEATURE = "enable";
	public static final String RESET_FEATURE = "reset";
	public static final String FAN_FEATURE = "fan";
	public static final String TAG_FEATURE = "tag";
	public static final String TEMPERATURE_FEATURE = "temperature";
	public static final String TRIGGER_FEATURE = "trigger";
	public static final String HISTORY_FEATURE = "history";

	/**
	 * These equal VALUE_DISCHARGING, VALUE_CHARGING and VALUE_IDLE.
	 */
	public static final String BATTERY_STATUS_DISCHARGING = "discharging";
	public static final String BATTERY_STATUS_CHARGING = "charging";
	public static final String BATTERY_STATUS_IDLE = "idle";

	public static final String KEY_FEATURE_ARM_DISARM = "disarm";
	public static final String KEY_FEATURE_ARM_NO_DELAY = "no delay";
	public static final String KEY_FEATURE_ARM_AWAY = "away";
	public static final String KEY_FEATURE_ARM_AWAY_NO_DELAY = "away no delay";
	public static final String KEY_FEATURE_ARM_STAY = "stay";
	public static final String KEY_FEATURE_ARM_STAY_NO_DELAY = "stay no delay";

	private String feature = null;
	private String value = null;
	private String passcode = null;
	/**
	 * Starts as an empty map, and the parser's default case and the two-argument constructor keep
	 * it that way. The five- and six-argument constructors and setAttributes replace it with the
	 * caller's map reference, which may be null. DeviceExtension.toXML skips a null map.
	 */
	private Map<String, String> attributes = new HashMap<String, String>();
	/**
	 * Stays null only through the two-argument constructor or setTimestamp(Date); every String
	 * path goes through convertTimestamp, which never returns null.
	 */
	private Date timestamp;
	private String namespace;

	/**
	 * Leaves value, passcode and timestamp null and the map empty, so DeviceExtension writes a
	 * bare element carrying only its namespace.
	 */
	public DeviceData(String feature, String namespace)
	{
		this.feature = feature;
		this.namespace = namespace;
	}

	/**
	 * Stores the given map and Date as references, not copies, so later changes made by the caller
	 * show up here.
	 */
	public DeviceData(String feature, String namespace,
			String passcode, String value,
			Map<String, String> attributes, Date timestamp)
	{
		this.feature = feature;
		this.value = value;
		this.passcode = passcode;
		this.attributes = attributes;
		this.timestamp = timestamp;
		this.namespace = namespace;
	}

	/**
	 * passcode stays null, and a null or malformed timestamp string becomes the current time
	 * through convertTimestamp.
	 */
	public DeviceData(String feature, String namespace, String value,
			Map<String, String> attributes,
			String timestamp)
	{
		this.feature = feature;
		this.namespace = namespace;
		this.value = value;
		this.attributes = attributes;
		this.timestamp = convertTimestamp(timestamp);
	}

	/**
	 * Reads only the attributes of the start tag the parser is on and does not advance it. A
	 * missing timestamp attribute becomes the current time, and a missing attribute that is read
	 * into the map is stored as a null value.
	 */
	public DeviceData(XmlPullParser parser)
	{
		this.feature = parser.getName();
		this.namespace = parser.getNamespace();
		this.timestamp = convertTimestamp(
				parser.getAttributeValue("", KEY_FEATURE_TIMESTAMP));
		this.passcode = parser.getAttributeValue("", KEY_FEATURE_PASSCODE);

		// Eight features get their own handling. Every other feature name, matched against the
		// element's local name, takes its main value from the value attribute.
		switch (parser.getName())
		{
			// Battery keeps value null and puts status and value in the map. Because the map key
			// is also "value", DeviceExtension writes that attribute once, from the map. Example:
			// status='charging' value='80' gives value null and the map {status=charging,
			// value=80}.
			case BATTERY_FEATURE:
				this.attributes = new HashMap<String, String>();
				this.attributes.put(KEY_FEATURE_BATTERY_STATUS, parser.getAttributeValue
						("", KEY_FEATURE_BATTERY_STATUS));
				this.attributes.put(KEY_FEATURE_BATTERY_VALUE, parser.getAttributeValue
						("", KEY_FEATURE_BATTERY_VALUE));
				break;

			// The event's name attribute becomes its main value.
			case EVENT_FEATURE:
				this.value = parser.getAttributeValue("", KEY_FEATURE_EVENT_NAME);
				break;

			case ARM_FEATURE:
				this.attributes = new HashMap<String, String>();
				this.attributes.put(KEY_FEATURE_ARM_MODE, parser.getAttributeValue
						("", KEY_FEATURE_ARM_MODE));
				break;

			// Like battery, color keeps value null because its value attribute lives in the map
			// under "value".
			case COLOR_FEATURE:
				this.attributes = new HashMap<String, String>();
				this.attributes.put(KEY_FEATURE_COLOR_HUE, parser.getAttributeValue
						("", KEY_FEATURE_COLOR_HUE));
				this.attributes.put(KEY_FEATURE_COLOR_SATURATION, parser.getAttributeValue
						("", KEY_FEATURE_COLOR_SATURATION));
				this.attributes.put(KEY_FEATURE_COLOR_VALUE, parser.getAttributeValue
						("", KEY_FEATURE_COLOR_VALUE));
				break;

			case VELOCITY_FEATURE:
				this.attributes = new HashMap<String, String>();
				this.attributes.put(KEY_FEATURE_VELOCITY_X, parser.getAttributeValue
						("", KEY_FEATURE_VELOCITY_X));
				this.attributes.put(KEY_FEATURE_VELOCITY_Y, parser.getAttributeValue
						("", KEY_FEATURE_VELOCITY_Y));
				break;

			// dim-control keeps type in the map but uses its value attribute as the main value, so
			// the two are written as separate attributes.
			case DIM_CONTROL_FEATURE:
				this.attributes = new HashMap<String, String>();
				this.attributes.put(KEY_FEATURE_DIM_CONTROL_TYPE, parser.getAttributeValue
						("", KEY_FEATURE_DIM_CONTROL_TYPE));
				this.value = parser.getAttributeValue("", KEY_FEATURE_VALUE);
				break;

			// The permission attribute becomes the main value, and the code goes into the map.
			case ACCESS_FEATURE:
				this.attributes = new HashMap<String, String>();
				this.attributes.put(KEY_FEATURE_ACCESS_CODE, parser.getAttributeValue
						("", KEY_FEATURE_ACCESS_CODE));
				this.value = parser.getAttributeValue("", KEY_FEATURE_ACCESS_PERMISSION);
				break;

			// All six GPS attributes go into the map, and value stays null.
			case GPS_FEATURE:
				this.attributes = new HashMap<String, String>();
				this.attributes.put(KEY_FEATURE_GPS_LATITUDE, parser.getAttributeValue
						("", KEY_FEATURE_GPS_LATITUDE));
				this.attributes.put(KEY_FEATURE_GPS_LONGITUDE, parser.getAttributeValue
						("", KEY_FEATURE_GPS_LONGITUDE));
				this.attributes.put(KEY_FEATURE_GPS_ELEVATION, parser.getAttributeValue
						("", KEY_FEATURE_GPS_ELEVATION));
				this.attributes.put(KEY_FEATURE_GPS_ANGLE, parser.getAttributeValue
						("", KEY_FEATURE_GPS_ANGLE));
				this.attributes.put(KEY_FEATURE_GPS_SPEED, parser.getAttributeValue
						("", KEY_FEATURE_GPS_SPEED));
				this.attributes.put(KEY_FEATURE_GPS_SATELLITES, parser.getAttributeValue
						("", KEY_FEATURE_GPS_SATELLITES));
				break;

			default:
				this.value = parser.getAttributeValue("", KEY_FEATURE_VALUE);
				break;
		}
	}

	/**
	 * Parses a timestamp string as UTC. Null input, any length other than 20 or 27, and any parse
	 * or number failure are logged and yield the current time, so the result is never null.
	 */
	public static Date convertTimestamp(String timestamp)
	{
		SimpleDateFormat sdf;

		if (timestamp == null)
		{
			logger.error("[convertTimestamp] The given paramter is null. Returned the " +
					"current time.");
			return new Date();
		}

		int length = timestamp.length();

		if (length == TIMESTAMP_HERMESS_NEW_LENGTH)
		{
			// A new SimpleDateFormat per call avoids sharing one instance, since that class is not
			// thread-safe; UTC matches the trailing 'Z'.
			sdf = new SimpleDateFormat(TIMESTAMP_HERMESS_NEW, Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			try
			{
				return sdf.parse(timestamp);
			}
			catch (Exception e)
			{
				logger.error("[convertTimestamp] " + e);
			}
		}
		else if (length == TIMESTAMP_HERMESS_LENGTH)
		{
			sdf = new SimpleDateFormat(TIMESTAMP_HERMESS_NEW, Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			try
			{
				// Characters 0–18 are parsed with 'Z' appended, and characters 20–22 are then
				// added as milliseconds. A fraction of .123456 therefore adds 123 ms and drops the
				// last three digits. Non-digits there make parseInt throw, which leads to the
				// current-time fallback.
				Date date = sdf.parse(timestamp.substring(0, 19) + "Z");
				return new Date(date.getTime()
						+ Integer.parseInt(timestamp.substring(20, 23)));
			}
			catch (Exception e)
			{
				logger.error("[convertTimestamp] " + e);
			}
		}

		logger.warn("[convertTimestamp] Returning the current time");
		return new Date();
	}

	/**
	 * Formats as UTC with milliseconds followed by a literal "000Z", giving a 27-character string
	 * that the String overload parses back to the same millisecond. For example, 123 ms is written
	 * as ".123000Z".
	 */
	public static String convertTimestamp(Date date)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000Z'",
				Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(date);
	}

	public String getFeature()
	{
		return feature;
	}

	public void setFeature(String feature)
	{
		this.feature = feature;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public String getPasscode()
	{
		return passcode;
	}

	public void setPasscode(String passcode)
	{
		this.passcode = passcode;
	}

	/**
	 * Returns the live map, not a copy, so changes made through it alter what DeviceExtension
	 * serializes.
	 */
	public Map<String, String> getAttributes()
	{
		return attributes;
	}

	public void setAttributes(Map<String, String> attributes)
	{
		this.attributes = attributes;
	}

	public Date getTimestamp()
	{
		return timestamp;
	}

	/**
	 * Goes through convertTimestamp, so null or malformed input stores the current time instead of
	 * null.
	 */
	public void setTimestamp(String timestamp)
	{
		this.timestamp = convertTimestamp(timestamp);
	}

	/**
	 * Stores the Date as given, null included, and DeviceExtension then omits the timestamp
	 * attribute.
	 */
	public void setTimestamp(Date timestamp)
	{
		this.timestamp = timestamp;
	}

	public String getNamespace()
	{
		return namespace;
	}

	public void setNamespace(String namespace)
	{
		this.namespace = namespace;
	}
}
