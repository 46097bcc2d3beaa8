/*
 * Stores widget descriptions for two users in the app's ObjectBox store. It then checks that
 * loading by user returns only the first description, with its title, feature and widget id, and
 * that lookup by widget id finds the same description. init hands WidgetPersistency the box before
 * any other call.
 */
package com.pelvalin.widget;

import static org.junit.Assert.assertEquals;

import com.pelvalin.integratech.AppTest;
import com.pelvalin.widget.storage.WidgetDescription;
import com.pelvalin.widget.storage.WidgetFeature;
import com.pelvalin.widget.storage.WidgetID;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

public class WidgetPersistencyTest extends AppTest {

    @Test
    public void savedDescriptionLoadsBackForItsUserOnly() {
        WidgetPersistency.init(application().boxStore.boxFor(WidgetDescription.class));

        WidgetDescription description = new WidgetDescription(7, "anna@example.org", "Living room", null);
        // The description is attached before its features and widget ids are added and before it
        // is saved.
        WidgetPersistency.attach(description);
        description.addFeatures(Collections.singletonList(
                new WidgetFeature(0, "Lamp", "switch", "urn:hermess:device", "Living room")));
        description.getWidgetIds().add(new WidgetID(42));
        WidgetPersistency.saveWidgetDescription(description);
        // A second user's description, so the load below must filter by user to return exactly
        // one.
        WidgetPersistency.saveWidgetDescription(new WidgetDescription(8, "bob@example.org", "Garage", null));

        List<WidgetDescription> loaded = WidgetPersistency.loadWidgetDescriptions("anna@example.org");
        assertEquals(1, loaded.size());
        assertEquals("Living room", loaded.get(0).getTitle());
        assertEquals("Lamp", loaded.get(0).getFeatures().get(0).getLabel());
        assertEquals(42, loaded.get(0).getWidgetIds().get(0).getWidgetId());
        assertEquals(loaded.get(0).getTitle(), WidgetPersistency.getWidgetDescriptorByWidgetId(42).getTitle());
    }
}
