/*
 * Loads the trackers.json asset from the module-relative path src/main/assets, so the test depends
 * on the working directory being the module root. It checks that TrackerModel splits the content
 * into per-category lists of named services together with their domains.
 */
package com.talretor.securebrowser.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TrackerModelTest {

    @Test
    public void shippedTrackerListGivesServicesPerCategory() throws Exception {
        TrackerModel model = new TrackerModel(new String(Files.readAllBytes(Paths.get("src/main/assets/trackers.json")),
                StandardCharsets.UTF_8));

        TrackerDataModel first = model.getAnalytics().get(0);
        assertEquals("Google Analytics", first.getTrackerName());
        // The entry carries the analytics tag of the list it was read into.
        assertEquals(model.getAnalyticsTag(), first.getTrackerType());
        assertTrue(first.getTrackerDataList().contains("google-analytics.com"));
        assertTrue(model.getContent().size() > 0 && model.getSocial().size() > 0 && model.getDisconnect().size() > 0);
    }
}
