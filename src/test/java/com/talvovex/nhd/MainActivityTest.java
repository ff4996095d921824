/*
 * Robolectric tests that drive MainActivity through the JavaScript bridge it registers on its
 * WebView under the name "_nb", as the bundled page would. Each test calls start to build a fresh
 * activity, then calls bridge methods through nb, which also runs the main looper so that work
 * they post is done before the assertions. The view helpers find views by their position in the
 * layout: child 0 of the root is the WebView and child 1 is the nav bar. Recording runs on its own
 * thread, so the recording tests wait on latches and keep that thread in recorder so the destroy
 * test can join it.
 */
package com.talvovex.nhd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so that a test can move the activity on through later lifecycle steps, as the destroy
     * test does.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The object registered as "_nb". It is held as Object because its class is never named here,
     * and its methods are found only by reflection.
     */
    private Object bridge;
    /**
     * The thread that read from the fake audio source. It is set by the provider in record and
     * stays null in tests that never record.
     */
    private Thread recorder;

    private void start(Intent intent) {
        // setup() runs the lifecycle up to a resumed, visible activity, so the WebView, its
        // clients and the bridge already exist when the next lines read them.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        bridge = shadowOf(webView()).getJavascriptInterface("_nb");
        // Startup intents are dropped so that getNextStartedActivity in a test returns only what a
        // bridge call started.
        shadowOf(activity).clearNextStartedActivities();
    }

    /** Calls the bridge as the page's JavaScript does, then runs what it posted to the main thread. */
    private Object nb(String name, String... args) throws Exception {
        // Every bridge parameter is a String, so the method is found by its name and by how many
        // arguments are passed. For example, nb("saveFile", name, data) looks up saveFile(String,
        // String). Any other signature throws NoSuchMethodException.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(name, types);
        // Only annotated methods can be reached from page script, so calling an unannotated one
        // here would test something the page cannot do.
        assertTrue(name, m.isAnnotationPresent(JavascriptInterface.class));
        // Lets invoke succeed even when the bridge's own class is not public.
        m.setAccessible(true);
        Object result = m.invoke(bridge, (Object[]) args);
        // Bridge calls arrive off the main thread in a real WebView and may post their effects.
        // Running the looper here makes those effects visible to the assertion that follows.
        idle();
        return result;
    }

    private static void idle() {
        // Runs only the tasks queued on the main looper. It does not wait for background threads,
        // which is why the recording tests also use latches.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a recording fed from source; returns once the recorder has read from it. */
    private List<AudioRecord> record(ShadowAudioRecord.AudioRecordSource source) throws Exception {
        // The provider adds to this list on the recording thread while the test thread reads it,
        // so the list must allow concurrent access.
        List<AudioRecord> records = new CopyOnWriteArrayList<>();
        CountDownLatch reading = new CountDownLatch(1);
        // The provider is called on the thread that reads from the AudioRecord. That lets it
        // capture the thread and signal that reading has begun.
        ShadowAudioRecord.setSourceProvider(record -> {
            records.add(record);
            recorder = Thread.currentThread();
            reading.countDown();
            return source;
        });
        nb("startNativeRecording");
        // The five-second bound makes the test fail rather than hang if recording never starts
        // reading.
        assertTrue(reading.await(5, TimeUnit.SECONDS));
        return records;
    }

    private ViewGroup root() {
        // The first child of the content frame is the activity's own layout. The helpers below
        // depend on the order of its children.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private WebView webView() {
        return (WebView) root().getChildAt(0);
    }

    private ViewGroup navBar() {
        return (ViewGroup) root().getChildAt(1);
    }

    private String lastJs() {
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    private LocationManager locationManager() {
        return activity.getSystemService(LocationManager.class);
    }

    private static Location fix(String provider, double lat, double lng, float acc) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(acc);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    private void grantLocation() {
        // The grant goes to the application shadow, so only permission checks made after this call
        // see it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void startOpensBundledPageWithBridgeAndAsksForPermissions() throws Exception {
        start(null);
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView()).getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open("www/index.html")) {
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("_nb.showNav()"));
        }
        assertEquals(View.GONE, navBar().getVisibility());
        assertNotNull(bridge);
        // The permission request is expected to hold exactly these three permissions, in this
        // order.
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // A url extra that points into the bundled asset page is loaded together with its query.
        // An outside https address is ignored, and the default page is loaded instead.
        start(new Intent().putExtra("url", "file:///android_asset/www/index.html?tab=orders"));
        assertEquals("file:///android_asset/www/index.html?tab=orders", shadowOf(webView()).getLastLoadedUrl());
        start(new Intent().putExtra("url", "https://example.com/app"));
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void pageHooksAreAddedAndConsoleAndErrorsAreLogged() {
        start(null);
        // The page-finished callback is called directly. The script it evaluates is expected to
        // define _nb.sp as a forwarder to speak and to read driver_token from localStorage.
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), "file:///android_asset/www/index.html");
        assertTrue(lastJs().contains("_nb.sp=function(t){_nb.speak(t);}"));
        assertTrue(lastJs().contains("localStorage.getItem('driver_token')"));

        // Console output is logged under tag WV as "message -- source:line", so this call should
        // log "hello -- index.html:7". A load error is logged at ERROR level and includes its
        // description.
        shadowOf(webView()).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("hello", "index.html", 7, ConsoleMessage.MessageLevel.LOG));
        shadowOf(webView()).getWebViewClient().onReceivedError(webView(), -2, "net down", "https://example.com/");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("WV");
        assertTrue(logs.stream().anyMatch(l -> l.msg.equals("hello -- index.html:7")));
        assertTrue(logs.stream().anyMatch(l -> l.type == Log.ERROR && l.msg.contains("net down")));
    }

    @Test
    public void speakWaitsForTheEngineThenSpeaksInChinese() throws Exception {
        start(null);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Speaking before the engine reports success is dropped, not queued. After init, the
        // spoken list holds only the two later phrases.
        nb("speak", "太早");
        assertNull(shadowOf(tts).getLastSpokenText());

        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Locale.CHINESE, shadowOf(tts).getCurrentLanguage());
        nb("speak", "你好");
        nb("speak", "再见");
        assertEquals(List.of("你好", "再见"), shadowOf(tts).getSpokenTextList());
    }

    @Test
    public void navShowsHidesAndTabsReloadWithTheirQuery() throws Exception {
        start(null);
        nb("showNav");
        assertEquals(View.VISIBLE, navBar().getVisibility());
        nb("hideNav");
        assertEquals(View.GONE, navBar().getVisibility());

        String[] tabs = {"home", "orders", "profile"};
        // Tabs 1 and 2 are clicked in turn. After each click, the page must reload with
        // ?tab=<name>, and only the clicked button may have a nonzero background color. For
        // example, clicking index 2 loads ?tab=profile and leaves buttons 0 and 1 at color 0.
        // Every button background must be a ColorDrawable, or the cast fails.
        for (int i : new int[] {1, 2}) {
            navBar().getChildAt(i).performClick();
            assertEquals("file:///android_asset/www/index.html?tab=" + tabs[i], shadowOf(webView()).getLastLoadedUrl());
            for (int j = 0; j < tabs.length; j++) {
                int color = ((ColorDrawable) navBar().getChildAt(j).getBackground()).getColor();
                assertEquals(tabs[j], i == j, color != 0);
            }
        }
    }

    @Test
    public void recordingReturnsPcmInBase64AndDeletesTheFile() throws Exception {
        start(null);
        // Stopping when no recording is running returns an empty string.
        assertEquals("", nb("stopNativeRecording"));

        // There are 300 bytes: the first 150 are zero and the last 150 are one. Two 150-byte reads
        // deliver them, so the result shows that the chunks were appended in order.
        byte[] pcm = new byte[300];
        Arrays.fill(pcm, 150, 300, (byte) 1);
        AtomicInteger reads = new AtomicInteger();
        CountDownLatch fed = new CountDownLatch(1);
        List<AudioRecord> records = record(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                // Every read after the second returns 0 bytes and releases fed. The test therefore
                // waits until both chunks have been consumed before it stops the recording.
                int n = reads.getAndIncrement();
                if (n >= 2) {
                    fed.countDown();
                    return 0;
                }
                System.arraycopy(pcm, n * 150, buf, offset, 150);
                return 150;
            }
        });
        assertTrue(fed.await(5, TimeUnit.SECONDS));
        // The result must be the standard Base64 of all 300 bytes. The temporary file
        // voice_temp.pcm must be gone after stopping.
        assertEquals(Base64.getEncoder().encodeToString(pcm), nb("stopNativeRecording"));
        assertFalse(new File(activity.getFilesDir(), "voice_temp.pcm").exists());

        AudioRecord record = records.get(0);
        // The recorder must be opened at 16000 Hz, mono, with 16-bit PCM.
        assertEquals(16000, record.getSampleRate());
        assertEquals(AudioFormat.CHANNEL_IN_MONO, record.getChannelConfiguration());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, record.getAudioFormat());
        assertEquals("", nb("stopNativeRecording"));
    }

    @Test
    public void locationSendsLastFixThenEachNewFixToTheCallback() throws Exception {
        start(null);
        LocationManager lm = locationManager();
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 31.25, 121.5, 5f));
        // Without location permission, nothing is evaluated, so the last script is still null.
        nb("startWatchingPosition", "onFix");
        assertNull(lastJs());

        grantLocation();
        nb("startWatchingPosition", "onFix");
        // The last known location is sent at once as JSON with lat, lng and acc. The call is
        // guarded by a check that the named window function exists, and accuracy is printed as a
        // float, so 5f becomes 5.0.
        assertEquals("if(window['onFix'])window['onFix']({\"lat\":31.25,\"lng\":121.5,\"acc\":5.0})", lastJs());
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 31.5, 121.75, 3f));
        // Location updates reach the callback through the main looper. Both the GPS update and the
        // network update must be forwarded.
        idle();
        assertTrue(lastJs().endsWith("({\"lat\":31.5,\"lng\":121.75,\"acc\":3.0})"));
        shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 30.5, 120.25, 40f));
        idle();
        assertTrue(lastJs().endsWith("({\"lat\":30.5,\"lng\":120.25,\"acc\":40.0})"));

        // A blank callback name falls back to onGpsUpdate.
        nb("startWatchingPosition", " ");
        assertTrue(lastJs().startsWith("if(window['onGpsUpdate'])window['onGpsUpdate']({"));
    }

    @Test
    public void grantingLocationAtStartStartsIt() {
        start(null);
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                fix(LocationManager.NETWORK_PROVIDER, 22.5, 114.0, 30f));
        grantLocation();
        // Request code 100 starts location tracking as long as some result grants location, even
        // when the audio permission is denied. The last known network location then goes to the
        // default onGpsUpdate.
        activity.onRequestPermissionsResult(100,
                new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals("if(window['onGpsUpdate'])window['onGpsUpdate']({\"lat\":22.5,\"lng\":114.0,\"acc\":30.0})", lastJs());
    }

    @Test
    public void filesAreSavedAndLoadedInsideAudioOnly() throws Exception {
        start(null);
        // saveFile writes the decoded bytes under filesDir/audio. loadFile returns Base64, which
        // is decoded here with the MIME decoder because it tolerates line breaks.
        nb("saveFile", "a.pcm", Base64.getEncoder().encodeToString("one".getBytes()));
        nb("saveFile", "b.pcm", Base64.getEncoder().encodeToString("two".getBytes()));
        assertTrue(new File(activity.getFilesDir(), "audio/a.pcm").exists());
        assertEquals("one", new String(Base64.getMimeDecoder().decode((String) nb("loadFile", "a.pcm"))));
        assertEquals("two", new String(Base64.getMimeDecoder().decode((String) nb("loadFile", "b.pcm"))));

        // A name that climbs out with ".." is not written. Loading "../secret" returns "" even
        // though the file exists, and so does loading a file that is missing.
        nb("saveFile", "../out.pcm", Base64.getEncoder().encodeToString("out".getBytes()));
        assertFalse(new File(activity.getFilesDir(), "out.pcm").exists());
        Files.write(new File(activity.getFilesDir(), "secret").toPath(), "x".getBytes());
        assertEquals("", nb("loadFile", "../secret"));
        assertEquals("", nb("loadFile", "missing.pcm"));
    }

    @Test
    public void shareOpensChooserForPlainText() throws Exception {
        start(null);
        // Each row holds the title, the text and the expected chooser title. A blank title gives
        // the chooser the default title "分享", while the subject extra stays empty.
        for (String[] share : new String[][] {{"订单", "第一条", "订单"}, {"", "第二条", "分享"}}) {
            nb("shareText", share[0], share[1]);
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals(share[2], chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
            assertEquals(share[0], send.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals(share[1], send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void openExternalUrlViewsTheLinkAndSkipsABlankOne() throws Exception {
        start(null);
        // Web links and tel links alike open with ACTION_VIEW, using the parsed link as the
        // intent's data. A blank link starts nothing.
        for (String url : new String[] {"https://example.com/a", "tel:10086"}) {
            nb("openExternalUrl", url);
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(url), view.getData());
        }
        nb("openExternalUrl", " ");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void fileInputGetsThePickedUriOrNullWhenCancelled() {
        start(null);
        WebChromeClient chrome = shadowOf(webView()).getWebChromeClient();
        List<Uri[]> picked = new ArrayList<>();
        Uri uri = Uri.parse("content://media/1");
        // Each round opens a chooser wrapping a GET_CONTENT intent for any type, with request code
        // 10001. An OK result passes the callback an array holding the picked uri. A cancelled
        // result passes null, even though the returned intent carries a uri.
        for (int result : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            assertTrue(chrome.onShowFileChooser(webView(), picked::add, null));
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(10001, started.requestCode);
            assertEquals("选择文件", started.intent.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
            Intent get = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
            assertEquals("*/*", get.getType());
            shadowOf(activity).receiveResult(started.intent, result, new Intent().setData(uri));
        }
        assertArrayEquals(new Uri[] {uri}, picked.get(0));
        assertNull(picked.get(1));
    }

    @Test
    public void destroyStopsLocationWebViewSpeechAndRecorder() throws Exception {
        start(null);
        grantLocation();
        nb("startGPS");
        // An empty source uses the default AudioRecordSource reads. The call only needs recording
        // to be running when the activity is destroyed.
        List<AudioRecord> records = record(new ShadowAudioRecord.AudioRecordSource() {});
        WebView wv = webView();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The listener must be registered before destroy, so that an empty list afterwards shows
        // it was removed.
        assertFalse(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());

        controller.destroy();
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
        assertTrue(shadowOf(wv).wasDestroyCalled());
        assertTrue(shadowOf(tts).isShutdown());
        // A released recorder reports STATE_UNINITIALIZED. Joining the thread with a timeout, then
        // checking that it has ended, shows that the read loop stops once the recording is torn
        // down.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, records.get(0).getState());
        recorder.join(5000);
        assertFalse(recorder.isAlive());
    }
}
