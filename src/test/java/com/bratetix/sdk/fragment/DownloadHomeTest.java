/*
 * Robolectric tests that drive the download home fragment inside a small host activity against a
 * local HTTP server, which serves one JSON description per item at /info/<name> and its bytes at
 * /media/<name>. Each test registers items with item(), then opens the home through FragmentMgr
 * with a URL list. The helpers wait for the bound DownloadService to go idle and for the store to
 * fill. They then lay out the RecyclerView to read or tap rows, or press buttons, popup menu
 * entries and dialog buttons. The server, the item map, the hold latch and the listener are
 * per-test state that the handlers and the helpers share.
 */
package com.bratetix.sdk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bratetix.sdk.media.BratetixStorage;
import com.bratetix.sdk.media.Singletons;
import com.bratetix.sdk.media.content.BratetixContent;
import com.bratetix.sdk.media.content.BratetixContentDBHelper;
import com.bratetix.sdk.video.download.DownloadService;
import com.bratetix.sdk.web.BratetixWebView;
import com.bratetix.sdk.web.R;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadHomeTest {

    /**
     * The frame is given R.id.fragment_layout before it becomes the content view. The FragmentMgr
     * built here is not kept: the tests reach a manager only through FragmentMgr.getIntrance().
     */
    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout layout = new FrameLayout(this);
            layout.setId(R.id.fragment_layout);
            setContentView(layout);
            new FragmentMgr(this, new BratetixWebView(this));
        }
    }

    /**
     * Records each content key that the fragment asks to play, so tests can assert on the played
     * order. Nothing is written to the parcel, so the test only sees played when the Bundle hands
     * the fragment this same object.
     */
    static class Player implements DownloadHome.Listener {
        final List<String> played = new ArrayList<String>();

        public void onPlayerStart(String contentKey) {
            played.add(contentKey);
        }

        public void onFinish() {
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
        }
    }

    private HttpServer mServer;
    private String mBase;
    /**
     * Keyed by the item name that follows /info/ in the request path; the /info/ handler answers
     * with the JSON stored here.
     */
    private final HashMap<String, JSONObject> mInfo = new HashMap<String, JSONObject>();
    /**
     * Counted down only in tearDown, so a "hold" media response stalls for up to 5 s after each
     * chunk for the whole test.
     */
    private final CountDownLatch mHold = new CountDownLatch(1);
    private final Player mPlayer = new Player();
    private Host mActivity;

    @Before
    public void setUp() throws Exception {
        Singletons.forget(BratetixStorage.class, BratetixContentDBHelper.class);
        // Port 0 lets the system choose a free port; mBase reads back the chosen port so every URL
        // the tests build points at this server.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
        mServer.createContext("/info/", exchange -> {
            // substring(6) drops the "/info/" prefix, so "/info/slow" looks up "slow" in mInfo.
            JSONObject info = mInfo.get(exchange.getRequestURI().getPath().substring(6));
            byte[] body = info.toString().getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mServer.createContext("/media/", exchange -> {
            // substring(7) drops "/media/", so "/media/b" serves media("b"), while a name ending
            // in ".mpd" gets the DASH manifest instead.
            String name = exchange.getRequestURI().getPath().substring(7);
            byte[] body = name.endsWith(".mpd") ? MPD.getBytes("UTF-8") : media(name);
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            try {
                // The body goes out in 1000-byte chunks with a flush after each, so the client can
                // report partial progress. "slow" (6000 bytes, 6 chunks) takes about 720 ms in
                // all, and "hold" stalls on mHold between chunks.
                for (int i = 0; i < body.length; i += 1000) {
                    out.write(body, i, Math.min(1000, body.length - i));
                    out.flush();
                    if (name.equals("slow")) Thread.sleep(120);
                    if (name.equals("hold")) mHold.await(5, TimeUnit.SECONDS);
                }
            } catch (Exception e) {
                // the client went away
            }
            exchange.close();
        });
        mServer.start();

        // The service is created once, and its binder is registered for DownloadService's
        // component, so a bind from the fragment receives this instance's binder.
        DownloadService service = Robolectric.setupService(DownloadService.class);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class), service.onBind(null));
        // setup() carries the activity through create, start and resume, so a FragmentMgr exists
        // before any test adds a fragment.
        mActivity = Robolectric.buildActivity(Host.class).setup().get();
    }

    @After
    public void tearDown() {
        // Releases any "hold" response still waiting before the server is stopped with no grace
        // delay.
        mHold.countDown();
        mServer.stop(0);
    }

    /**
     * A static 10-second DASH manifest with a single 8x8 video representation whose media is the
     * relative URL v.mp4.
     */
    private static final String MPD = "<MPD xmlns='urn:mpeg:dash:schema:mpd:2011' type='static' mediaPresentationDuration='PT10S'>"
            + "<Period><AdaptationSet mimeType='video/mp4'><Representation id='v' bandwidth='1000' width='8' height='8' codecs='avc1'>"
            + "<BaseURL>v.mp4</BaseURL></Representation></AdaptationSet></Period></MPD>";

    private static byte[] media(String name) {
        // "slow" and "hold" are 6000 bytes; any other name is sized by its first letter's place in
        // "bac". For example "b" is 100*(0+2)=200, "a" is 300, "c" is 400, and a letter not found
        // gives 100*(-1+2)=100.
        int size = name.equals("slow") || name.equals("hold") ? 6000 : 100 * ("bac".indexOf(name.charAt(0)) + 2);
        byte[] body = new byte[size];
        // Each byte is i*7 plus the first letter, so the content is deterministic and differs
        // between names. This is what lets the download test compare stored files byte for byte.
        for (int i = 0; i < size; i++) body[i] = (byte) (i * 7 + name.charAt(0));
        return body;
    }

    /** Serves the media info of a content whose media is /media/name. */
    private void item(String name, String course, long startAt, int duration, String expiration) throws Exception {
        // The single-quoted JSON describes one item whose key is "mck-" plus the name and whose
        // file_size is the length that media(name) returns. The expiration text is spliced in raw,
        // so it must itself be a JSON value such as "{}".
        mInfo.put(name, new JSONObject("{'result':{'common':{'apis':{}},'items':[{'attr':{'media_content_key':'mck-" + name
                + "','course':'" + course + "','start_at':" + startAt + ",'duration':" + duration
                + ",'file_size':" + media(name).length + ",'expiration_info':" + expiration
                + "},'file':{'media_url':'" + mBase + "/media/" + name + "'}}]}}"));
    }

    /**
     * Each round advances the main looper by 50 ms of fake time, then sleeps 10 ms of real time so
     * the server and service threads can make progress. The rounds stop after at most 500 (about 5
     * s of sleep). idle(() -> true) therefore skips the loop and only runs the final 50 ms
     * advance.
     */
    private void idle(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(done.getAsBoolean());
    }

    private DownloadHome open(String urlList) throws Exception {
        Bundle data = new Bundle();
        data.putParcelable("FRAGMENT_DOWNLOAD_LIST_LISTENER", mPlayer);
        if (urlList != null) data.putString("FRAGMENT_DOWNLOAD_URL_LIST", urlList);
        // Fragment id 2 is the download home here; 3 is the settings screen and 4 the details
        // screen, as the tests below find them.
        FragmentMgr.getIntrance().addFragment(2, data, true);
        // Waiting on the store size as well as the service matters: the service can read as idle
        // before the first download starts, and the size check stops the wait from ending then.
        idle(() -> !DownloadService.isDownloading() && BratetixStorage.getInstance(mActivity).getDownloadContentList().size() >= count(urlList));
        return (DownloadHome) FragmentMgr.getIntrance().findFragment(2);
    }

    private static int count(String urlList) {
        // Counts the "url" keys. For example, "[{'url':'A'},{'url':'B'}]" splits into 3 pieces and
        // gives 2, and null gives 0 because no URL list is sent.
        return urlList == null ? 0 : urlList.split("url").length - 1;
    }

    /** Downloads the named items into the root folder and opens the download home. */
    private DownloadHome download(String... names) throws Exception {
        StringBuilder urls = new StringBuilder("[");
        // A comma goes in only once the builder holds more than the opening "[". download("a","b")
        // builds "[{'url':'<base>/info/a'},{'url':'<base>/info/b'}]".
        for (String name : names) urls.append(urls.length() > 1 ? "," : "").append("{'url':'").append(mBase).append("/info/").append(name).append("'}");
        return open(urls.append("]").toString());
    }

    private RecyclerView list(DownloadHome dh) {
        return dh.getView().findViewById(R.id.contents_list);
    }

    private List<String> titles(DownloadHome dh) {
        RecyclerView rv = list(dh);
        // Measuring and laying out at 1000x5000 makes the RecyclerView bind view holders for the
        // rows. Without this, findViewHolderForAdapterPosition would return null.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 5000);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(dh, i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private View row(DownloadHome dh, int pos) {
        RecyclerView rv = list(dh);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 5000);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private void click(DownloadHome dh, int id) throws Exception {
        dh.getView().findViewById(id).performClick();
        idle(() -> true);
    }

    private void menu(DownloadHome dh, int textId) throws Exception {
        click(dh, R.id.btn_more_menu);
        // The popup's list is either a child with android.R.id.list or the content view itself,
        // and both shapes are handled. The entry is matched by its visible text.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) popup.getContentView().findViewById(android.R.id.list);
        if (items == null) items = (ListView) popup.getContentView();
        String text = mActivity.getString(textId);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(text)) {
                items.performItemClick(null, i, i);
            }
        }
        idle(() -> true);
    }

    private void confirm(String text) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A null text leaves the dialog's input untouched. button1 is the dialog's positive
        // button.
        if (text != null) ((EditText) dialog.findViewById(R.id.folder_name)).setText(text);
        dialog.findViewById(android.R.id.button1).performClick();
        idle(() -> true);
    }

    /** Opens the download home on the URL list and collects the percentages its download dialog shows. */
    private List<String> percentsShown(String urlList, int stored) throws Exception {
        Bundle data = new Bundle();
        data.putParcelable("FRAGMENT_DOWNLOAD_LIST_LISTENER", mPlayer);
        data.putString("FRAGMENT_DOWNLOAD_URL_LIST", urlList);
        FragmentMgr.getIntrance().addFragment(2, data, true);
        List<String> shown = new ArrayList<String>();
        idle(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                RecyclerView rows = dialog.findViewById(R.id.contents_list);
                rows.measure(0, 0);
                rows.layout(0, 0, 1000, 1000);
                for (int i = 0; i < rows.getChildCount(); i++) {
                    String percent = ((TextView) rows.getChildAt(i).findViewById(R.id.percent)).getText().toString();
                    if (!shown.contains(percent)) shown.add(percent);
                }
            }
            return !DownloadService.isDownloading() && BratetixStorage.getInstance(mActivity).getDownloadContentList().size() == stored;
        });
        return shown;
    }

    @Test
    public void homeOpenedAfterOneWasLeftGetsProgress() throws Exception {
        item("a", "A", 1, 1, "{}");
        download("a");
        FragmentMgr.getIntrance().popBackStack();
        item("slow", "Slow", 1, 60, "{}");
        // stored is 2 because "a" from the first home is still in the store beside "slow".
        List<String> shown = percentsShown("[{'url':'" + mBase + "/info/slow'}]", 2);
        // Any value besides 0% and 100% shows that progress updates reached the dialog of a home
        // opened after an earlier one was popped.
        assertTrue(shown.toString(), shown.stream().anyMatch(p -> !p.equals("0%") && !p.equals("100%")));
    }

    @Test
    public void downloadsEachUrlWithProgressAndListsThem() throws Exception {
        item("slow", "Slow", 1, 60, "{}");
        item("b", "Bee", 2, 30, "{}");
        // "slow" goes to the root and "b" into folder x/y; only "slow" is slow enough for
        // intermediate percentages to be seen.
        List<String> shown = percentsShown("[{'url':'" + mBase + "/info/slow'},{'url':'" + mBase + "/info/b','folder':'x/y'}]", 2);
        assertTrue(shown.toString(), shown.stream().anyMatch(p -> !p.equals("0%") && !p.equals("100%")));

        for (BratetixContent content : BratetixStorage.getInstance(mActivity).getDownloadContentList()) {
            assertTrue(content.isCompleted());
            // substring(4) strips "mck-" to recover the served name. ISO-8859-1 maps each byte to
            // one char, so comparing the strings compares the bytes.
            String name = content.getMediaContentKey().substring(4);
            assertEquals(new String(media(name), "ISO-8859-1"),
                    new String(Files.readAllBytes(new File(content.getLocalMediaUrl()).toPath()), "ISO-8859-1"));
        }
        DownloadHome dh = (DownloadHome) FragmentMgr.getIntrance().findFragment(2);
        // The root lists folder x before the item; titles are the items' course values.
        assertEquals(List.of("x", "Slow"), titles(dh));
        row(dh, 0).performClick();
        // The first tap enters x, whose only row is folder y; the second tap enters y, so the path
        // reads /x/y and the one item is Bee.
        row(dh, 0).performClick();
        idle(() -> true);
        assertEquals("/x/y", ((TextView) dh.getView().findViewById(R.id.history_title)).getText().toString());
        assertEquals(List.of("Bee"), titles(dh));
    }

    @Test
    public void emptyStoreShowsNoDownloadListAndBlockShowsItsMessage() throws Exception {
        DownloadHome dh = open(null);
        TextView empty = dh.getView().findViewById(R.id.no_list);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(mActivity.getString(R.string.no_download_list), empty.getText().toString());
        FragmentMgr.getIntrance().popBackStack();

        item("a", "A", 1, 1, "{}");
        download("a");
        FragmentMgr.getIntrance().popBackStack();
        // With the block flag set, the empty-list text shows the stored block message, and no rows
        // are listed even though "a" is stored.
        PreferenceManager.getDefaultSharedPreferences(mActivity).edit()
                .putBoolean(mActivity.getString(R.string.preference_content_block_key), true)
                .putString(mActivity.getString(R.string.preference_content_block_msg_key), "blocked").commit();
        dh = open(null);
        assertEquals("blocked", ((TextView) dh.getView().findViewById(R.id.no_list)).getText().toString());
        assertEquals(0, list(dh).getAdapter().getItemCount());
    }

    @Test
    public void liftedBlockShowsTheFoldersKeptFromBeforeIt() throws Exception {
        item("a", "A", 1, 1, "{}");
        // Downloads "a" into folder x; opening the home again while the block is set must not lose
        // that folder.
        open("[{'url':'" + mBase + "/info/a','folder':'x'}]");
        FragmentMgr.getIntrance().popBackStack();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
        pref.edit().putBoolean(mActivity.getString(R.string.preference_content_block_key), true).commit();
        open(null);
        FragmentMgr.getIntrance().popBackStack();
        pref.edit().putBoolean(mActivity.getString(R.string.preference_content_block_key), false).commit();
        assertEquals(List.of("x"), titles(open(null)));
    }

    @Test
    public void itemWithNeitherCourseNorSubCourseIsListedFirst() throws Exception {
        item("a", "", 1, 1, "{}");
        item("b", "B", 1, 1, "{}");
        // Downloaded as b then a, yet the item with an empty course (title "") comes first.
        assertEquals(List.of("", "B"), titles(download("b", "a")));
    }

    @Test
    public void poppingTheHomeUnderTheSettingsResumesThePage() throws Exception {
        open(null);
        FragmentMgr mgr = FragmentMgr.getIntrance();
        mgr.addFragment(3, true);
        idle(() -> true);
        // Popping fragment 2 while settings (3) sits above it empties the whole back stack and
        // leaves the web view focusable.
        mgr.popFragment(2);
        assertEquals(0, mActivity.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(mgr.mBratetixWebView.isFocusable());
    }

    @Test
    public void foldersAddCutPasteRenameAndDelete() throws Exception {
        item("a", "A", 1, 1, "{}");
        item("b", "B", 1, 1, "{}");
        DownloadHome dh = download("a", "b");
        click(dh, R.id.btn_add_folder);
        confirm("f");
        // The new folder is listed before the items.
        assertEquals(List.of("f", "A", "B"), titles(dh));

        click(dh, R.id.btn_edit_menu);
        ((CheckBox) row(dh, 1).findViewById(R.id.check)).setChecked(true);
        menu(dh, R.string.cut);
        row(dh, 0).performClick();
        idle(() -> true);
        menu(dh, R.string.paste);
        assertEquals(List.of("A"), titles(dh));
        // a cut cancelled here leaves rename offered in the parent folder below
        click(dh, R.id.btn_edit_menu);
        ((CheckBox) row(dh, 0).findViewById(R.id.check)).setChecked(true);
        menu(dh, R.string.cut);
        menu(dh, R.string.cancel);
        // Back leaves f for the root, where f and the remaining item B are listed.
        assertTrue(dh.onBackPressed());
        assertEquals(List.of("f", "B"), titles(dh));

        click(dh, R.id.btn_edit_menu);
        ((CheckBox) row(dh, 0).findViewById(R.id.check)).setChecked(true);
        menu(dh, R.string.rename);
        confirm("g");
        assertEquals(List.of("g", "B"), titles(dh));

        click(dh, R.id.btn_edit_menu);
        ((CheckBox) row(dh, 1).findViewById(R.id.check)).setChecked(true);
        // Row 1 is B; deleting it also removes it from storage, so the lookup of mck-b returns
        // false.
        menu(dh, R.string.delete);
        assertEquals(List.of("g"), titles(dh));
        assertFalse(BratetixStorage.getInstance(mActivity).getBratetixContent(new BratetixContent(), "mck-b"));

        // the tree is kept: a new download home shows the same folders
        FragmentMgr.getIntrance().popBackStack();
        // A fresh home built from storage shows the renamed folder with A still inside.
        dh = open(null);
        assertEquals(List.of("g"), titles(dh));
        row(dh, 0).performClick();
        idle(() -> true);
        assertEquals(List.of("A"), titles(dh));
    }

    @Test
    public void sortOrdersSetOnTheSettingsScreenOrderTheList() throws Exception {
        // start_at and duration differ per item: A 100/20, B 300/30, C 200/10.
        item("a", "A", 100, 20, "{}");
        item("b", "B", 300, 30, "{}");
        item("c", "C", 200, 10, "{}");
        DownloadHome dh = download("a", "b", "c");
        assertEquals(List.of("A", "B", "C"), titles(dh));

        // Type 1 matches start_at 300,200,100; type 2 matches duration 10,20,30; and type 3
        // matches duration 30,20,10.
        String[][] orders = {{"A", "B", "C"}, {"B", "C", "A"}, {"C", "A", "B"}, {"B", "A", "C"}};
        for (int type = 0; type < 4; type++) {
            click(dh, R.id.btn_setting);
            View settings = FragmentMgr.getIntrance().findFragment(3).getView();
            Spinner sort = settings.findViewById(R.id.sort_type);
            sort.setSelection(type);
            // The listener is also called directly, so the choice is applied at once rather than
            // whenever the spinner reports the selection.
            sort.getOnItemSelectedListener().onItemSelected(sort, null, type, type);
            FragmentMgr.getIntrance().popBackStack();
            idle(() -> true);
            assertEquals(List.of(orders[type]), titles(dh));
        }

        click(dh, R.id.btn_setting);
        View settings = FragmentMgr.getIntrance().findFragment(3).getView();
        ((CheckBox) settings.findViewById(R.id.sort_order)).setChecked(false);
        ((CheckBox) settings.findViewById(R.id.hw_codec)).setChecked(false);
        Spinner seek = settings.findViewById(R.id.seek_interval);
        // Spinner position 2 is stored as a seek interval of 15, against the default of 10 read
        // below.
        seek.getOnItemSelectedListener().onItemSelected(seek, null, 2, 2);
        FragmentMgr.getIntrance().popBackStack();
        idle(() -> true);
        assertEquals(List.of("C", "A", "B"), titles(dh));

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
        assertFalse(pref.getBoolean("is_hwcodec", true));
        assertEquals(15, pref.getInt(mActivity.getString(R.string.preference_seek_interval_key), 10));
    }

    @Test
    public void cancelStopsADownload() throws Exception {
        item("hold", "H", 1, 1, "{}");
        Bundle data = new Bundle();
        data.putParcelable("FRAGMENT_DOWNLOAD_LIST_LISTENER", mPlayer);
        data.putString("FRAGMENT_DOWNLOAD_URL_LIST", "[{'url':'" + mBase + "/info/hold'}]");
        FragmentMgr.getIntrance().addFragment(2, data, true);
        // A one-element array lets the polling lambda hand the dialog's list back to the test.
        RecyclerView[] rows = new RecyclerView[1];
        idle(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog == null) return false;
            rows[0] = dialog.findViewById(R.id.contents_list);
            rows[0].measure(0, 0);
            rows[0].layout(0, 0, 1000, 1000);
            // Waiting for one row while the service is busy guarantees that cancel hits a download
            // in flight, since the "hold" body is stalled.
            return rows[0].getChildCount() == 1 && DownloadService.isDownloading();
        });
        rows[0].getChildAt(0).findViewById(R.id.btn_cancel).performClick();
        idle(() -> !DownloadService.isDownloading());
        assertEquals(0, rows[0].getAdapter().getItemCount());
        BratetixContent content = new BratetixContent();
        assertTrue(BratetixStorage.getInstance(mActivity).getBratetixContent(content, "mck-hold"));
        // After cancel the content stays stored but is not complete.
        assertFalse(content.isCompleted());
    }

    @Test
    public void tapPlaysItsKeyAndAnExpiredOneAsksFirst() throws Exception {
        item("a", "A", 1, 1, "{}");
        // B's expiration info (count 0 of 3, with refresh_popup) makes a tap ask first. Nothing
        // plays until the dialog's positive button is pressed.
        item("b", "B", 1, 1, "{'total_count':3,'count':0,'refresh_popup':true}");
        DownloadHome dh = download("a", "b");
        row(dh, 0).performClick();
        idle(() -> true);
        assertEquals(List.of("mck-a"), mPlayer.played);

        row(dh, 1).performClick();
        idle(() -> true);
        assertEquals(List.of("mck-a"), mPlayer.played);
        confirm(null);
        assertEquals(List.of("mck-a", "mck-b"), mPlayer.played);
    }

    @Test
    public void detailsScreenOpensForAnItemAndPlays() throws Exception {
        // A duration of 90 appears on the details screen as 0:01:30.
        item("a", "A", 1, 90, "{}");
        DownloadHome dh = download("a");
        row(dh, 0).findViewById(R.id.btn_detail).performClick();
        idle(() -> true);
        View detail = FragmentMgr.getIntrance().findFragment(4).getView();
        assertEquals("A", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.info)).getText().toString().contains("0:01:30"));
        detail.findViewById(R.id.btn_play).performClick();
        assertEquals(List.of("mck-a"), mPlayer.played);
    }

    @Test
    public void drmItemGoesThroughTheDrmDownloaderWhoseLicenceIsRefused() throws Exception {
        item("drm.mpd", "D", 1, 1, "{}");
        // The /licence path has no handler on the server, so the licence request is not answered
        // with a licence.
        mInfo.get("drm.mpd").getJSONObject("result").getJSONArray("items").getJSONObject(0)
                .put("drm", new JSONObject().put("license_url", mBase + "/licence"));
        DownloadHome dh = download("drm.mpd");
        // The wait ends once a dialog's text contains the code (-7001); the item stays stored but
        // incomplete.
        idle(() -> ShadowDialog.getLatestDialog() != null && text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("(-7001)"));
        BratetixContent content = new BratetixContent();
        assertTrue(BratetixStorage.getInstance(mActivity).getBratetixContent(content, "mck-drm.mpd"));
        assertFalse(content.isCompleted());
    }

    private static String text(View view) {
        // Concatenates the text of every TextView in the tree, depth first, with a newline after
        // each child.
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        String text = "";
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                text += text(((android.view.ViewGroup) view).getChildAt(i)) + "\n";
        return text;
    }
}
