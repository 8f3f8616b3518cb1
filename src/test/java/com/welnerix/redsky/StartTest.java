/*
 * Starts the activity and asks the Updates plugin for info through the bridge, expecting the
 * installed build's version name 1.0 and version code 1.
 */
package com.welnerix.redsky;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void startsAndAnswersUpdatesInfoThroughTheBridge() throws Exception {
        start();
        JSONObject info = call("Updates", "info", "{}").getJSONObject("data");
        assertEquals("1.0", info.getString("version"));
        assertEquals(1, info.getInt("code"));
    }
}
