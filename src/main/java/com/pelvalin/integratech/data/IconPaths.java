/*
 * Builds image paths for a bundle's card and icon from a server address and the bundle's property
 * map. The constructor fixes the card path and picks a first icon: the plain ".png" when there are
 * no suffixes or a camera feature is listed, and otherwise the "_nc" variant. Later calls to
 * setIconViewPath(BundleData, FeatureData) collect one value per suffix index. Once the count
 * matches the bundle's suffix size, they rebuild the icon path from those values. equals and
 * hashCode ignore the current icon path.
 */
package com.pelvalin.integratech.data;

import android.text.TextUtils;

import com.pelvalin.integratech.rest.Bundle;
import com.pelvalin.logger.Log;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeMap;

public class IconPaths
{
    public static final String PARTIAL_PATH_VIEW_MAP = "/media/view_maps/";
    private static final String PARTIAL_PATH_VIEW_ICON = "/static/device/img/bundle_icons/";
    private static final String PARTIAL_PATH_VIEW_CARD = "/static/device/img/";
    private static final String ICON_SEPARATOR = "_";
    private static final String ICON_DEFAULT_EXTENSION = ".png";
    private final String partialCardViewPath;
    private String partialIconViewPath;
    private String cardViewPath;
    private String iconViewPath;
    private static final String VALUE_NOT_CONNECTED = "nc";
    private final TreeMap<Integer, String> iconViewContainer = new TreeMap<>();
    private static final String TAG = IconPaths.class.getName();

    IconPaths(String address,
              EnumMap<Bundle.PropertyType,
                      Bundle.BundleProperty> propertyMap)
    {
        // Plain concatenation: the address and the constant are joined without adding or trimming
        // slashes.
        partialIconViewPath = address + PARTIAL_PATH_VIEW_ICON;
        partialCardViewPath = address + PARTIAL_PATH_VIEW_CARD;
        // Without CARD_ICON the card path stays null, but getNotConnectedCardViewPath still works
        // from the partial path.
        if (propertyMap.containsKey(Bundle.PropertyType.CARD_ICON))
        {
            cardViewPath = partialCardViewPath + propertyMap.get(Bundle.PropertyType.CARD_ICON).getCardIcon();
        }
        if (propertyMap.containsKey(Bundle.PropertyType.ICON))
        {
            // An empty or null icon name stops construction here, so the icon path stays null and
            // the partial icon path holds no icon name.
            if (TextUtils.isEmpty(propertyMap.get(Bundle.PropertyType.ICON).getIcon()))
            {
                return;
            }
            // From here on the partial path ends with the icon name and is the base for every
            // suffixed and not-connected path.
            partialIconViewPath += propertyMap.get(Bundle.PropertyType.ICON).getIcon();
            if (propertyMap.get(Bundle.PropertyType.ICON).getSuffixList().isEmpty())
            {
                iconViewPath = partialIconViewPath + ICON_DEFAULT_EXTENSION;
            }
            else
            {
                Iterator<Bundle.BundleProperty.FeatureArray> iterator =
                        propertyMap.get(Bundle.PropertyType.ICON).getSuffixList().iterator();
                // Scans every feature of every suffix entry, and the first simple one ends
                // construction. For example, an entry listing the camera feature gives "icon.png",
                // while entries without it give "icon_nc.png".
                while (iterator.hasNext())
                {
                    for (String feature : iterator.next().getFeatureList())
                    {
                        // for only simple views the plain view will be chosen
                        // for other cases not_connected will be drawn
                        if (isSimpleIconView(feature))
                        {
                            iconViewPath = partialIconViewPath + ICON_DEFAULT_EXTENSION;
                            return;
                        }
                    }
                }
                iconViewPath = partialIconViewPath + ICON_SEPARATOR + VALUE_NOT_CONNECTED + ICON_DEFAULT_EXTENSION;
            }
        }
    }

    /**
     * Only the camera feature counts as simple.
     */
    static boolean isSimpleIconView(String featureName)
    {
        switch(featureName)
        {
            case "urn:hermess:monitoring:camera": return true;
            default: return false;
        }
    }

    public boolean equals(Object o)
    {
        if (o != null && this.getClass() == o.getClass())
        {
            IconPaths paths = (IconPaths) o;
            if (this.partialCardViewPath != null ? !this.partialCardViewPath.equals(paths.partialCardViewPath)
                    : paths.partialCardViewPath != null)
            {
                return false;
            }
            else if (this.cardViewPath != null ? !this.cardViewPath.equals(paths.cardViewPath)
                    : paths.cardViewPath != null)
            {
                return false;
            }
            else
            {
                return this.partialIconViewPath != null ? this.partialIconViewPath.equals(paths.partialIconViewPath)
                        : paths.partialIconViewPath == null;
            }
        }
        else
        {
            return false;
        }
    }

    public String getCardViewPath()
    {
        return this.cardViewPath;
    }

    public String getIconViewPath()
    {
        return this.iconViewPath;
    }

    public String getNotConnectedCardViewPath()
    {
        return partialCardViewPath + ICON_SEPARATOR + VALUE_NOT_CONNECTED + ICON_DEFAULT_EXTENSION;
    }

    public String getNotConnectedIconViewPath()
    {
        return partialIconViewPath + ICON_SEPARATOR + VALUE_NOT_CONNECTED + ICON_DEFAULT_EXTENSION;
    }

    public int hashCode()
    {
        int result = this.partialCardViewPath != null ? this.partialCardViewPath.hashCode() : 0;
        result = 31 * result + (this.cardViewPath != null ? this.cardViewPath.hashCode() : 0);
        result = 31 * result + (this.partialIconViewPath != null ? this.partialIconViewPath.hashCode() : 0);
        return result;
    }

    public void setIconViewPath(String iconViewPath)
    {
        this.iconViewPath = iconViewPath;
    }

    /**
     * Example with suffix size 2: a feature with index 1 and value "on" stores one entry (1 is not
     * 2, so no change); then index 0 with "12.50" makes two entries, and the TreeMap's order gives
     * base_12.50_on.png. Negative indices are never stored. The container is never cleared, so a
     * repeated index overwrites its value and rebuilds the path.
     */
    public void setIconViewPath(BundleData bundleData, BundleData.DeviceData.FeatureData HmsFeatureData)
    {
        StringBuilder stringBuilder = new StringBuilder(partialIconViewPath);

        if (HmsFeatureData.getSuffixIndex() >= 0)
        {
            iconViewContainer.put(HmsFeatureData.getSuffixIndex(), getFeatureValue(HmsFeatureData));
        }
        // Until every suffix index has a value, the icon path keeps whatever the constructor or an
        // earlier call set.
        if (iconViewContainer.size() == bundleData.getSuffixSize())
        {
            for (String value : iconViewContainer.values())
            {
                stringBuilder.append(ICON_SEPARATOR).append(value);
            }
            iconViewPath = stringBuilder.append(ICON_DEFAULT_EXTENSION).toString();
        }
    }

    private String getFeatureValue(BundleData.DeviceData.FeatureData HmsFeatureData)
    {
        String value;
        switch (HmsFeatureData.getName())
        {
            // Camera and microphone add an empty value, so their separator is still appended with
            // nothing after it.
            case "camera": value = ""; break;
            case "microphone": value = ""; break;
            case "arm":
                // The arm feature contributes its "mode" attribute converted to text.
                value = String.valueOf(HmsFeatureData.getAttributes().get("mode"));
                break;
            default:
                if (HmsFeatureData.isNeedScaling())
                {
                    try
                    {
                        float floatValue = Float.parseFloat(HmsFeatureData.getValue());
                        // Scaled values are divided by 100 with two decimals: "1250" gives
                        // "12.50" in every locale. Unparseable input
                        // yields "".
                        value = String.format(Locale.US, "%.2f", floatValue / 100);
                    }
                    catch (NumberFormatException e)
                    {
                        Log.w(TAG, "[getFeatureValue] Cannot format value. " + e);
                        value = "";
                    }
                }
                else
                {
                    // Unscaled values are used as given and are normalised below.
                    value = HmsFeatureData.getValue();
                }
                break;
        }
        // Spaces are removed and "N/A" becomes "nc"; for example, "N/A" becomes "nc" and "1 2"
        // becomes "12".
        return value.replaceAll(" ", "").replace("N/A", VALUE_NOT_CONNECTED);
    }
}
