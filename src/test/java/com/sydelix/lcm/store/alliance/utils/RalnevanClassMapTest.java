package com.sydelix.lcm.store.alliance.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
    }
}
