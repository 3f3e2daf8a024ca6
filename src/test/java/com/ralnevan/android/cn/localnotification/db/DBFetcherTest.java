/*
 * Exercises DBFetcher's storage by request code. Saving with a code already present replaces that
 * row, and rows outlive closing the shared DBHelper. Lookups of absent codes return null, and
 * delAll empties the table.
 */
package com.ralnevan.android.cn.localnotification.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.ralnevan.android.cn.localnotification.entity.LocalNotificationEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBFetcherTest {

    /**
     * A minimal entity: request code, title and hour 9; other fields keep their defaults.
     */
    private static LocalNotificationEntity entity(int code, String title) {
        LocalNotificationEntity e = new LocalNotificationEntity();
        e.setRequestCode(code);
        e.setTitle(title);
        e.setHour(9);
        return e;
    }

    @Test
    public void findsByRequestCodeReplacesSameCodeAndKeepsThemAcrossReopen() {
        Context context = RuntimeEnvironment.getApplication();
        DBFetcher fetcher = new DBFetcher(context);
        fetcher.saveNotificationEntity(entity(1, "a"));
        fetcher.saveNotificationEntity(entity(2, "b"));
        // Code 1 again: replaces "a" with "c" rather than adding a third row.
        fetcher.saveNotificationEntity(entity(1, "c"));
        // Closing the helper makes the new fetcher read what was actually written.
        DBHelper.getInstance(context).close();

        fetcher = new DBFetcher(context);
        assertEquals(2, fetcher.getAllNotifications().size());
        assertEquals("c", fetcher.getNotificationByRequestCode(1).getTitle());
        assertEquals("b", fetcher.getNotificationByRequestCode(2).getTitle());
        assertNull(fetcher.getNotificationByRequestCode(3));
        // Code 0 gets no special treatment: absent until saved, then found like any other and
        // counted as a third row.
        assertNull("0 matches no other code", fetcher.getNotificationByRequestCode(0));
        fetcher.saveNotificationEntity(entity(0, "z"));
        assertEquals("z", fetcher.getNotificationByRequestCode(0).getTitle());
        assertEquals(3, fetcher.getAllNotifications().size());
        fetcher.delAll();
        assertEquals(0, fetcher.getAllNotifications().size());
    }
}
