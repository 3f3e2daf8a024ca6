/*
 * Runs the customer-service chat through the console. Before each test the app logs in with one
 * click, takes the first user id the server made, and shows the menubar, whose 客服 button opens the
 * chat. The tests cover the newest page with its time labels and pulling older messages, empty and
 * real text, and polling without duplicate rows. They also cover picked images shown as thumbnails
 * with a dialog and downloaded by key, and resending failed messages. rows reads the list
 * adapter's chat beans, and list finds the MessageListView by its resource name.
 */
package com.sydelix.lcm.customerserviceprovider.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ralnevan.standin.console.StartConsole;
import com.sydelix.lcm.customerserviceprovider.beans.ChatBean;
import com.sydelix.lcm.customerserviceprovider.ui.MessageListView;
import com.sydelix.lcm.customerserviceprovider.utils.Res;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LcmChatFragmentTest {

    private StartConsole console;
    private String user;

    @Before
    public void openChat() throws Exception {
        console = StartConsole.open();
        console.exec("initSDK");
        console.exec("click ralnevan_login_auto_btn");
        // The server keeps chat messages per user id; this is the id the checks read.
        user = console.server().getUserIds().get(0);
        console.exec("setMenuToolBarVisibility TRUE");
    }

    @After
    public void close() {
        console.close();
    }

    private static int count(String out, String text) {
        // The -1 limit keeps trailing empty strings, so a match at the end counts: splitting "a x
        // b x" on "x" gives three pieces, that is two matches.
        return out.split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    private MessageListView list() {
        Activity a = console.topActivity();
        // The view id is looked up by name at runtime from the app's resources.
        return (MessageListView) a.findViewById(a.getResources().getIdentifier("chat_msg_list", "id", a.getPackageName()));
    }

    /** The contents of the chat's rows, and those showing their time. */
    private String rows() {
        StringBuilder all = new StringBuilder(), timed = new StringBuilder();
        ListAdapter adapter = list().getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            ChatBean.ChatListBean m = (ChatBean.ChatListBean) adapter.getItem(i);
            all.append(m.getContent()).append(' ');
            if (m.isShowTimeEnable()) timed.append(m.getContent()).append(' ');
        }
        // Returns "all | timed"; each part ends with a space after its last content.
        return all + "| " + timed;
    }

    @Test
    public void opensNewestPageWithTimesAndPullsOlderOnes() throws Exception {
        // m1 to m11 are aged by 3600 seconds, so an hour lies between m11 and m12.
        for (int i = 1; i <= 11; i++) console.server().addServiceChatMessage(user, "m" + i);
        console.server().ageChatMessages(user, 3600);
        console.server().addServiceChatMessage(user, "m12");
        String out = console.exec("click 客服");
        assertTrue(out, out.contains("activity: com.sydelix.lcm.customerserviceprovider.CustomerServiceProvider"));
        assertTrue(out, out.contains("TextView#chat_text: \"m12\"\n  ImageView#send_image"));   // scrolled to the end
        // The chat opens on the newest ten, m3 to m12; the first row shows its time, and so does
        // m12 after the hour's gap.
        assertEquals("m3 m4 m5 m6 m7 m8 m9 m10 m11 m12 | m3 m12 ", rows());   // m12 came an hour after m11

        // pulling down: SwipeRefreshLayout calls its listener when its spinner's view animation ends, which
        // Robolectric never draws, so the pull's end is played here by calling the listener the chat set
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list())).onRefresh();
        // A console command between the pull and the read lets the older page's load finish.
        console.exec("type content");
        // The pull adds m1 and m2, and the time label moves to the new first row, m1.
        assertEquals("m1 m2 m3 m4 m5 m6 m7 m8 m9 m10 m11 m12 | m1 m12 ", rows());
    }

    @Test
    public void sendsTextAndPollsWithoutDuplicates() throws Exception {
        console.exec("click 客服");
        // Only spaces and a newline: the send is refused with the 请输入内容 toast.
        String out = console.exec("type content  \n ");
        out = console.exec("click send");
        assertTrue(out, out.contains("toast: " + "请输入内容"));
        console.exec("type content hello");
        out = console.exec("click send");
        assertTrue(out, out.contains("chat_text: \"hello\"") && !out.contains("ImageView#chat_failed"));
        // The server stores each player message prefixed with "player: ".
        assertEquals("[player: hello]", console.server().getChatMessages(user).toString());

        console.server().addServiceChatMessage(user, "how can we help?");
        // Waits 10.5 seconds of real time so the chat's polling can fetch the new service message;
        // each of the two messages must then appear in exactly one row.
        Thread.sleep(10500);
        out = console.exec("type content");
        assertEquals(out, 1, count(out, "\"hello\""));
        assertEquals(out, 1, count(out, "\"how can we help?\""));
    }

    private String picture() throws Exception {
        File file = new File(console.topActivity().getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(file);
        // A 300 by 200 PNG in the cache directory gives the picker a real image file.
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getAbsolutePath();
    }

    /** Chooses the file in the photo picker that the chat's image button opens. */
    private String pick(String path) throws Exception {
        console.exec("click send_image");
        console.exec("type photopicker_path " + path);
        return console.exec("click photopicker_choose");
    }

    @Test
    public void sendsPickedImageAsThumbnailThatEnlarges() throws Exception {
        console.exec("click 客服");
        console.exec("click send_image");
        // Leaving the picker with back sends nothing, so no image row appears.
        String out = console.exec("back");                 // the picker returns nothing
        assertTrue(out, out.contains("activity: com.sydelix.lcm.customerserviceprovider.CustomerServiceProvider")
                && !out.contains("chat_image"));

        out = pick(picture());
        // The picked image shows as a clickable thumbnail, and its send did not fail.
        assertTrue(out, out.contains("ThumbImageView#chat_image (clickable)") && !out.contains("ImageView#chat_failed"));
        assertTrue(console.server().getChatMessages(user).get(0).startsWith("player: "));
        out = console.exec("click chat_image");
        assertTrue(out, out.contains("dialog: com.sydelix.lcm.customerserviceprovider.ui.ImageScaleDialog"));

        // Two backs close the dialog and the chat; reopening reads the history, where the image is
        // downloaded from the server by its key.
        console.exec("back");
        console.exec("back");
        out = console.exec("click 客服");                 // from the history: downloaded by its key
        assertTrue(out, out.contains("ThumbImageView#chat_image (clickable)"));
        assertTrue(console.server().getRequests().toString().contains("GET /cs/picDownload?imageKey="));

        // A missing path is still sent, fails, and its thumbnail falls back to the default image.
        out = pick("/no/such/image.png");                // sent as it is, which fails, and its thumbnail fails to load
        assertTrue(out, out.contains("ImageView#chat_failed"));
        ListView rows = list().getListView();
        ImageView thumb = (ImageView) rows.getChildAt(rows.getChildCount() - 1).findViewById(
                Res.getId(rows.getContext(), "chat_image"));
        // Robolectric's shadow bitmap records which resource it was decoded from; the last row's
        // thumbnail must come from custom_default_image.
        int shown = shadowOf(((BitmapDrawable) thumb.getDrawable()).getBitmap()).getCreatedFromResId();
        assertEquals("custom_default_image", rows.getResources().getResourceEntryName(shown));
    }

    @Test
    public void failedTextAndImageResendWhenAsked() throws Exception {
        console.exec("click 客服");
        // With the server unreachable, both the text and the picked image fail and show
        // chat_failed.
        console.server().setReachable(false);
        console.exec("type content hi");
        console.exec("click send");
        String out = pick(picture());
        assertEquals(out, 2, count(out, "ImageView#chat_failed"));
        console.server().setReachable(true);
        // Each click resends one failed message; after two, none is left and the server holds
        // both.
        console.exec("click chat_failed");
        out = console.exec("click chat_failed");
        assertFalse(out, out.contains("ImageView#chat_failed"));
        assertEquals(2, console.server().getChatMessages(user).size());
        assertTrue(console.server().getChatMessages(user).contains("player: hi"));
    }
}
