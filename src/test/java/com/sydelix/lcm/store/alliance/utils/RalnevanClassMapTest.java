/*
 * Checks RalnevanClassMap, which maps a channel name to the class name of its utility. The app's
 * manifest meta-data names duoku, and named channels map to their constants. An unknown name is
 * derived, "new_chan" giving com.sydelix.newchan.NewChanUtility, the same again on a second call.
 * An empty name gives null, and so does reading the channel without meta-data. The second test
 * checks the public channel constants.
 */
package com.sydelix.lcm.store.alliance.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RalnevanClassMapTest {

    @Test
    public void mapsKnownChannelsDerivesUnknownOnesAndReadsTheManifestChannel() {
        RalnevanClassMap map = new RalnevanClassMap();
        String channel = map.getChannelName(RuntimeEnvironment.getApplication());
        assertEquals(RalnevanClassMap.DUOKU, channel);
        assertEquals("com.sydelix.duoku.DuokuUtility", map.get(channel));
        assertEquals(RalnevanClassMap.NINEONE_UTILITYPATH, map.getUtilityClassName("nine_one"));
        assertEquals("com.sydelix.newchan.NewChanUtility", map.get("new_chan"));
        assertEquals("com.sydelix.newchan.NewChanUtility", map.get("new_chan"));
        assertNull(map.get(""));
        Context app = RuntimeEnvironment.getApplication();
        // Clears the package's meta-data in Robolectric's package manager, so getChannelName has
        // nothing to read.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        assertNull("no meta-data: no channel", map.getChannelName(app));
    }

    @Test
    public void mapsEveryChannelToItsUtilityClass() throws Exception {
        RalnevanClassMap map = new RalnevanClassMap();
        for (Field f : RalnevanClassMap.class.getFields()) {
            String name = f.getName();
            // Utility paths, CHANNEL_ names, ALLIANCE_VERSION and NONNAKED are not channel names;
            // every other public field must be a static String naming a mapped channel.
            if (name.endsWith("_UTILITYPATH") || name.startsWith("CHANNEL_") || name.equals("ALLIANCE_VERSION")
                    || name.equals("NONNAKED")) continue;
            String channel = (String) f.get(null);
            // The mapped class must take the com.sydelix.<package>.<Name>Utility form.
            assertTrue(channel, map.containsKey(channel) && map.get(channel).matches("com\\.sydelix\\.\\w+\\.\\w+Utility"));
        }
        assertEquals(RalnevanClassMap.WDJ_UTILITYPATH, map.get(RalnevanClassMap.WDJ));
        assertEquals(RalnevanClassMap.QIHOO_UTILITYPATH, map.get(RalnevanClassMap.QIHOO));
        // Some channels share another's utility: NEWDUOKU maps to BAIDU_UTILITYPATH and
        // YINGYONGBAO to TENCENT_UTILITYPATH.
        assertEquals(RalnevanClassMap.BAIDU_UTILITYPATH, map.get(RalnevanClassMap.NEWDUOKU));
        assertEquals(RalnevanClassMap.TENCENT_UTILITYPATH, map.get(RalnevanClassMap.YINGYONGBAO));
    }
}
