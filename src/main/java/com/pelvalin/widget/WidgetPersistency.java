package com.pelvalin.widget;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelvalin.logger.Log;
import com.pelvalin.widget.storage.WidgetDescription;
import com.pelvalin.widget.storage.WidgetDescription_;
import com.pelvalin.widget.storage.WidgetFeature;
import com.pelvalin.widget.storage.WidgetID;

import io.objectbox.Box;

import java.util.List;

/**
 * The persistency class that uses the local ObjectBox database from android.
 */

public class WidgetPersistency
{
	private static final String TAG = WidgetPersistency.class.getName();
	/** The item entity using the ObjectBox system */
	@Nullable
	private static Box<WidgetDescription> widgetDescriptionsBox;

	/** Prevents the creation of the instances */
	private WidgetPersistency()
	{
		// The purpose of this class is to provide static methods
		// for an easy access
	}

	/**
	 * Attaches the {@link WidgetDescription} to the box.
	 * <p>
	 * See {@link Box#attach(Object)}
	 * </p>
	 *
	 * @param entity the entity to attach
	 */
	public static void attach(WidgetDescription entity)
	{
		// Every method here logs and skips the work when init was never called; none throw for
		// that.
		if (widgetDescriptionsBox == null)
		{
			invalidWidgetDescriptionBox("attach");
		}
		else
		{
			widgetDescriptionsBox.attach(entity);
		}
	}

	/**
	 * Returns the {@link WidgetDescription} that contains the widget id.
	 *
	 * @param widgetId
	 * 		the widget id to search
	 *
	 * @return the found {@link WidgetDescription}
	 */
	@Nullable
	public static WidgetDescription getWidgetDescriptorByWidgetId(int widgetId)
	{
		if (widgetDescriptionsBox == null)
		{
			invalidWidgetDescriptionBox("getWidgetDescriptorByWidgetId");
			return null;
		}

		// Scans every description of every user; the first one holding the id wins.
		List<WidgetDescription> descriptions = widgetDescriptionsBox.query().build().find();
		for (WidgetDescription d : descriptions)
		{
			List<WidgetID> widgetIDS = d.getWidgetIds();
			for (WidgetID w : widgetIDS)
			{
				if (w.getWidgetId() == widgetId)
				{
					return d;
				}
			}
		}
		return null;
	}

	/**
	 * Initializes the {@link WidgetPersistency} class with the specified {@link Box}.
	 * Later calls are ignored once the box is set.
	 *
	 * @param widgetDescriptionBox
	 * 		the WidgetDescription box to use
	 *
	 * @throws IllegalArgumentException
	 * 		when the WidgetDescription Box is <code>null</code>
	 */
	public static void init(Box<WidgetDescription> widgetDescriptionBox)
			throws IllegalArgumentException
	{
		if (widgetDescriptionBox == null)
		{
			throw new IllegalArgumentException("The widget description can not be null!");
		}
		// The first box set stays; later calls are ignored even when they pass a different box.
		if (widgetDescriptionsBox == null)
		{
			widgetDescriptionsBox = widgetDescriptionBox;
		}
		else
		{
			Log.d(TAG, "The widget description box is already initialized.");
		}
	}

	@Nullable
	public static List<WidgetDescription> loadWidgetDescriptions(@Nullable String username)
	{
		// A null username falls back to the descriptions of all users.
		if (username == null)
		{
			Log.e(TAG, "[loadWidgetDescriptions] The username is empty!");
			return loadWidgetDescriptions();
		}

		if (widgetDescriptionsBox == null)
		{
			invalidWidgetDescriptionBox("loadWidgetDescriptions");
			return null;
		}
		else
		{
			// Only descriptions whose username property matches exactly.
			return widgetDescriptionsBox.query().equal(WidgetDescription_.username, username).build().find();
		}
	}

	/**
	 * Removes the {@link WidgetDescription}.
	 *
	 * @param entity the entity to be removed
	 */
	public static void removeWidgetDescription(@NonNull WidgetDescription entity)
	{
		if (widgetDescriptionsBox == null)
		{
			invalidWidgetDescriptionBox("removeWidgetDescription");
		}
		else
		{
			widgetDescriptionsBox.remove(entity);
		}
	}

	/**
	 * Saves the {@link WidgetFeature} in the database.
	 *
	 * @param feature the entity to save
	 */
	public static void saveFeatureDescription(WidgetFeature feature)
	{
		if (widgetDescriptionsBox == null)
		{
			invalidWidgetDescriptionBox("saveFeatureDescription");
		}
		else
		{
			// Features live in their own box from the same store; attaching comes before put.
			Box<WidgetFeature> entityBox = widgetDescriptionsBox.getStore().boxFor(WidgetFeature.class);
			entityBox.attach(feature);
			entityBox.put(feature);
		}
	}

	/**
	 * Saves the {@link WidgetDescription} object in the local database.
	 *
	 * @param entity the entity to be saved
	 *
	 * @return the entity id or -1 if something went wrong
	 */
	public static long saveWidgetDescription(@NonNull WidgetDescription entity)
	{
		if (widgetDescriptionsBox == null)
		{
			invalidWidgetDescriptionBox("saveWidgetDescription");
			// -1 tells the caller nothing was stored.
			return -1;
		}
		else
		{
			return widgetDescriptionsBox.put(entity);
		}
	}

	/**
	 * Saves the {@link List list of WidgetDescriptions} to the local database.
	 *
	 * @param widgets
	 * 		the list of widgets to be saved
	 */
	public static void saveWidgetDescriptions(@NonNull List<WidgetDescription> widgets)
	{
		if (widgetDescriptionsBox == null)
		{
			invalidWidgetDescriptionBox("saveWidgetDescriptions");
		}
		else
		{
			widgetDescriptionsBox.put(widgets);
		}
	}

	private static void invalidWidgetDescriptionBox(@NonNull String methodName)
	{
		Log.e(TAG, "[" + methodName + "] The widget description box is null. Are you" +
				" initialized the WidgetPersistency class?");
	}

	/**
	 * Returns every stored description regardless of user.
	 */
	@Nullable
	private static List<WidgetDescription> loadWidgetDescriptions()
	{
		if (widgetDescriptionsBox == null)
		{
			invalidWidgetDescriptionBox("loadWidgetDescriptions");
			return null;
		}
		else
		{
			return widgetDescriptionsBox.query().build().find();
		}
	}
}
