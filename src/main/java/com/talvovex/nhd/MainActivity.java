/*
 * Hosts a full-screen WebView page from the app's bundled assets and gives its scripts a native
 * bridge, the object _nb, for speech, audio capture, location, files in an audio folder, sharing
 * and a native bottom tab bar. onCreate builds the edge-to-edge window, the WebView and the hidden
 * tab bar, loads the entry page, then starts text-to-speech and asks for microphone and location
 * permissions. Bridge calls arrive off the main thread, so UI, speech and location work is posted
 * to the main-thread handler h. Location fixes and tab changes reach the page by evaluating
 * JavaScript or by reloading its URL with a tab query, and onDestroy releases the listener,
 * WebView, speech engine and recorder.
 */
package com.talvovex.nhd;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {
    /**
     * The only page surface; onDestroy destroys it and sets it to null.
     */
    private WebView wv;
    private TextToSpeech tts;
    /**
     * Becomes true only after the engine reports SUCCESS and the language is set; until then speak
     * does nothing.
     */
    private boolean ttsReady = false;
    private AudioRecord audioRecord;
    /**
     * Written by the bridge thread and read in the recorder thread's loop; clearing it is what
     * ends that loop.
     */
    private volatile boolean audioRecording = false;
    private LocationManager lm;
    private LocationListener gpsListener;
    /**
     * Set true once a listener is built, and false when no location permission is held or both
     * providers refuse registration.
     */
    private boolean gpsRun = false;

    /**
     * Name of the window function that receives each fix; startGpsUpdates replaces it, and the
     * listener reads it again on every fix.
     */
    private String gpsCallbackName = "onGpsUpdate";
    /**
     * Pending file-chooser callback; onActivityResult answers it once for request 10001 and then
     * clears it.
     */
    private ValueCallback<Uri[]> uploadMessage;
    private Handler h = new Handler(Looper.getMainLooper());
    private ExecutorService exe = Executors.newSingleThreadExecutor();
    /**
     * Raw PCM temp file written by the recorder thread, then read and deleted by
     * stopNativeRecording.
     */
    private String audioFilePath;
    private Thread audioThread;

    private LinearLayout navBar;
    /**
     * Tab views in display order, each tagged with its tab key; updateTabStyle scans this list.
     */
    private ArrayList<View> navItems = new ArrayList<>();

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Window win = getWindow();
        // Content draws behind the system bars; the insets listener below decides which view
        // absorbs the bottom inset.
        WindowCompat.setDecorFitsSystemWindows(win, false);
        win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        win.setStatusBarColor(android.graphics.Color.TRANSPARENT);
        win.setNavigationBarColor(android.graphics.Color.parseColor("#ffffff"));
        int flags;
        // The light status-bar icon flag needs API 23 and the light navigation-bar flag needs API
        // 26, so each is added only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                  | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        win.getDecorView().setSystemUiVisibility(flags);
        // On API 28 and later the window may extend into the short-edge display cutout; the field
        // is set through the helper.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = win.getAttributes();
            ActivityApiHelper.setLayoutInDisplayCutoutMode(lp, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            win.setAttributes(lp);
        }

        // Vertical column: the WebView on top and the native tab bar beneath it.
        android.widget.LinearLayout root = new android.widget.LinearLayout(this);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        root.setBackgroundColor(android.graphics.Color.parseColor("#ff8c3d"));
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        /* WebView */
        wv = new WebView(this);
        // Height 0 with weight 1 makes the WebView take whatever height the tab bar leaves.
        wv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        wv.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            wv.setForceDarkAllowed(false);
        }
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setAllowFileAccess(true);
        wv.getSettings().setAllowContentAccess(true);
        wv.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        wv.getSettings().setLoadWithOverviewMode(true);
        wv.getSettings().setUseWideViewPort(true);
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setDisplayZoomControls(false);
        wv.getSettings().setDatabaseEnabled(true);
        // Loads bypass the HTTP cache, so each page load fetches its resources again.
        wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        wv.getSettings().setDefaultTextEncodingName("utf-8");
        wv.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // Page scripts reach WebBridge as window._nb; only its @JavascriptInterface methods are
        // callable from there.
        wv.addJavascriptInterface(new WebBridge(), "_nb");
        wv.setWebChromeClient(new android.webkit.WebChromeClient() {
            @Override
            public boolean onConsoleMessage(android.webkit.ConsoleMessage consoleMessage) {
                // Forwards page console output to the log under tag WV; returning true marks the
                // message as handled.
                android.util.Log.d("WV", consoleMessage.message() + " -- " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber());
                return true;
            }
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Holds the page's callback until the chosen file comes back through
                // onActivityResult with request code 10001.
                uploadMessage = filePathCallback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.setType("*/*");
                startActivityForResult(Intent.createChooser(i, "选择文件"), 10001);
                return true;
            }
        });
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                android.util.Log.d("WV", "onPageStarted: " + url);
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                android.util.Log.e("WV", "onReceivedError: " + errorCode + " - " + description + " - " + failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                android.util.Log.d("WV", "onPageFinished: " + url);
                // Runs after every page load; the _nbPlus flag keeps the helpers from being added
                // twice to the same window. sp forwards text to speak, and tk returns the stored
                // driver_token or an empty string.
                view.evaluateJavascript("if(!window._nbPlus){window._nbPlus=true;var _nb=window._nb;" +
                    "_nb.sp=function(t){_nb.speak(t);};" +
                    "_nb.tk=function(){return localStorage.getItem('driver_token')||'';};" +
                    "}",null);
            }
        });

        // Converts 56 dp to pixels; at density 2.75 this gives 154 px.
        int navH = (int)(56 * getResources().getDisplayMetrics().density);
        navBar = new LinearLayout(this);
        navBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, navH));
        navBar.setOrientation(LinearLayout.HORIZONTAL);
        navBar.setBackgroundColor(android.graphics.Color.parseColor("#2e7d32"));
        navBar.setGravity(Gravity.CENTER);

        String[][] navTabs = {
            {"🏠","首页","home"},
            {"📋","订单","orders"},
            {"👤","我的","profile"}
        };
        // Each row holds an icon, a label and the key that becomes the item's tag and its URL tab
        // value.
        for(int i=0;i<navTabs.length;i++){
            final String[] tab = navTabs[i];
            LinearLayout item = new LinearLayout(this);
            item.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER);
            item.setPadding(0,4,0,4);

            TextView icon = new TextView(this);
            icon.setText(tab[0]);
            icon.setTextSize(20);
            icon.setTextColor(0xFFFFFFFF);
            icon.setGravity(Gravity.CENTER);

            TextView label = new TextView(this);
            label.setText(tab[1]);
            label.setTextSize(10);
            label.setTextColor(0xFFFFFFFF);
            label.setGravity(Gravity.CENTER);

            item.addView(icon);
            item.addView(label);
            item.setTag(tab[2]);
            // A click highlights the tab first and then reloads the page with the matching tab
            // query.
            item.setOnClickListener(v -> {
                updateTabStyle(tab[2]);
                switchTab(tab[2]);
            });
            navItems.add(item);
            navBar.addView(item);
        }
        root.addView(wv);
        // The bar stays hidden until the page calls _nb.showNav.
        navBar.setVisibility(View.GONE);
        root.addView(navBar);
        updateTabStyle("home");

        setContentView(root);
        getWindow().setNavigationBarColor(android.graphics.Color.parseColor("#ffffff"));

        root.setFitsSystemWindows(false);
        // Root and WebView get zero padding so the page runs under the system bars, while the
        // bottom inset goes to the tab bar as padding so its labels sit above the navigation bar.
        // The insets are returned consumed so children get no further inset handling.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            int bottom = insets.getSystemWindowInsetBottom();
            v.setPadding(0, 0, 0, 0);
            wv.setPadding(0, 0, 0, 0);
            wv.setClipToPadding(false);
            wv.setFitsSystemWindows(false);
            navBar.setPadding(0, 0, 0, bottom);
            return Build.VERSION.SDK_INT>=Build.VERSION_CODES.R?android.view.WindowInsets.CONSUMED:insets.consumeSystemWindowInsets();
        });
        // Asks for an insets dispatch so the listener runs for the first layout.
        root.requestApplyInsets();
        String entryUrl = getIntent().getStringExtra("url");
        if (entryUrl != null && entryUrl.startsWith("file:///android_asset/") && !Uri.parse(entryUrl).getPath().contains("..")) {
            wv.loadUrl(entryUrl);
        } else {
            wv.loadUrl("file:///android_asset/www/index.html");
        }
        
        // Speech setup starts before the permission prompt; location updates begin only once
        // permission arrives, through onRequestPermissionsResult.
        initTTS();checkPerms();
    }

    /**
     * Engine setup is asynchronous; if it fails, ttsReady stays false and every speak call is
     * silently dropped.
     */
    private void initTTS(){tts=new TextToSpeech(this,s->{if(s==TextToSpeech.SUCCESS){tts.setLanguage(Locale.CHINESE);ttsReady=true;}});}
    /**
     * Runs only on API 23 and later and collects just the permissions not yet granted, asking for
     * all of them in one request with code 100; when all three are already held, nothing is
     * requested.
     */
    private void checkPerms(){if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){java.util.List<String>p=new java.util.ArrayList<>();if(ActivityApiHelper.checkPermission(this,Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED)p.add(Manifest.permission.RECORD_AUDIO);if(ActivityApiHelper.checkPermission(this,Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED)p.add(Manifest.permission.ACCESS_FINE_LOCATION);if(ActivityApiHelper.checkPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED)p.add(Manifest.permission.ACCESS_COARSE_LOCATION);if(!p.isEmpty())ActivityApiHelper.requestPermissions(this,p.toArray(new String[0]),100);}}

    /**
     * For request 100, each granted location permission calls startGPS. If fine and coarse are
     * both granted it runs twice, and the second run removes the listener the first one registered
     * before adding its own.
     */
    @Override public void onRequestPermissionsResult(int rc,String[]perms,int[]res){super.onRequestPermissionsResult(rc,perms,res);if(rc==100){for(int i=0;i<perms.length;i++){if(res[i]==PackageManager.PERMISSION_GRANTED){String perm=perms[i];if(perm.equals(Manifest.permission.ACCESS_FINE_LOCATION)||perm.equals(Manifest.permission.ACCESS_COARSE_LOCATION)){startGPS();}}}}}

    private void startGpsUpdates(String cb){
        // All work is posted to the main thread because bridge calls arrive off it and the
        // listeners are tied to the main looper.
        h.post(()->{
            try{
                // A null or blank name falls back to onGpsUpdate, and other names are trimmed, so
                // " track " becomes "track".
                gpsCallbackName=(cb==null || cb.trim().isEmpty())?"onGpsUpdate":cb.trim();
                lm=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
                if(lm==null)return;
                boolean hasFine=ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED;
                boolean hasCoarse=ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED;
                if(!hasFine && !hasCoarse){gpsRun=false;return;}
                // Removing the previous listener means repeated calls replace the watch rather
                // than stack several listeners.
                if(gpsListener!=null){
                    try{lm.removeUpdates(gpsListener);}catch(Exception ignored){}
                }
                gpsListener=new LocationListener(){
                    @Override public void onLocationChanged(Location loc){
                        // Builds a JSON object literal by concatenation, e.g.
                        // {"lat":31.2,"lng":121.5,"acc":12.0}.
                        String js="{\"lat\":"+loc.getLatitude()+",\"lng\":"+loc.getLongitude()+",\"acc\":"+loc.getAccuracy()+"}";
                        String cbName=(gpsCallbackName==null || gpsCallbackName.isEmpty())?"onGpsUpdate":gpsCallbackName;
                        // The function is called only if the page defines it, and the name is
                        // placed into the script text exactly as stored.
                        wv.evaluateJavascript("if(window['"+cbName+"'])window['"+cbName+"']("+js+")",null);
                    }
                    @Override public void onStatusChanged(String p,int s,Bundle e){}
                    @Override public void onProviderEnabled(String p){}
                    @Override public void onProviderDisabled(String p){}
                };
                gpsRun=true;
                // 先推送一次最近已知位置
                try{
                    // The newest cached fix, from GPS and otherwise from network, is sent at once
                    // so the page need not wait for the first live update.
                    Location last=lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if(last==null) last=lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if(last!=null) gpsListener.onLocationChanged(last);
                }catch(Exception ignored){}
                // 注册定位监听：优先GPS，失败则回退网络定位
                try{
                    // Updates at most every 2000 ms with no minimum distance. If GPS registration
                    // throws, network is tried, and if that also throws the watch is marked
                    // stopped.
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,2000L,0,gpsListener, Looper.getMainLooper());
                }catch(Exception gpsError){
                    try{
                        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,2000L,0,gpsListener, Looper.getMainLooper());
                    }catch(Exception networkError){
                        gpsRun=false;
                        Log.e("GPS","startGpsUpdates",networkError);
                        return;
                    }
                }
                // 同时注册网络定位
                try{
                    // Network is registered as well, so both providers feed the same listener and
                    // callback.
                    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,2000L,0,gpsListener, Looper.getMainLooper());
                }catch(Exception ignored){}
            }catch(Exception e){gpsRun=false;Log.e("GPS","startGpsUpdates",e);}
        });
    }

    @JavascriptInterface
    public void startGPS(){
        startGpsUpdates("onGpsUpdate");
    }

    @JavascriptInterface
    public void startWatchingPosition(String callbackName){
        startGpsUpdates(callbackName);
    }

    /**
     * Decodes base64 and writes it into files/audio, replacing any file with that name. The
     * resolved path must begin with the audio folder plus a separator, so a name like "../x"
     * resolves outside and returns without writing.
     */
    @JavascriptInterface public void saveFile(String n,String b){
        try{
            File d=new File(getFilesDir(),"audio");
            if(!d.exists())d.mkdirs();
            File f=new File(d,n);
            // 只允许写入 audio 目录内
            if(!f.getCanonicalPath().startsWith(d.getCanonicalPath()+File.separator))return;
            FileOutputStream o=new FileOutputStream(f);
            try{o.write(android.util.Base64.decode(b,android.util.Base64.DEFAULT));}
            finally{o.close();}
        }catch(Exception e){Log.e("FILE","save",e);}
    }

    /**
     * Applies the same folder rule as saveFile. Returns the content as base64 with line breaks
     * (DEFAULT), or an empty string when the path is rejected or missing or reading fails.
     */
    @JavascriptInterface public String loadFile(String n){
        try{
            File f=new File(new File(getFilesDir(),"audio"),n);
            // 只允许读取 audio 目录内
            if(!f.getCanonicalPath().startsWith(new File(getFilesDir(),"audio").getCanonicalPath()+File.separator))return "";
            if(!f.exists())return "";
            FileInputStream i=new FileInputStream(f);
            ByteArrayOutputStream b=new ByteArrayOutputStream();
            byte[]buf=new byte[4096];int l;
            while((l=i.read(buf))!=-1)b.write(buf,0,l);
            i.close();
            return android.util.Base64.encodeToString(b.toByteArray(),android.util.Base64.DEFAULT);
        }catch(Exception e){return "";}
    }

    /**
     * Drops any existing query and sets only the tab, so index.html?tab=home&x=1 becomes
     * index.html?tab=orders; unknown keys do nothing.
     */
    private void switchTab(String tab){
        if(tab.equals("home")){
            wv.loadUrl(wv.getUrl().split("\\?")[0]+"?tab=home");
        }else if(tab.equals("orders")){
            wv.loadUrl(wv.getUrl().split("\\?")[0]+"?tab=orders");
        }else if(tab.equals("profile")){
            wv.loadUrl(wv.getUrl().split("\\?")[0]+"?tab=profile");
        }
    }
    /**
     * Registered as _nb; its methods run on the WebView's bridge thread, not the main thread.
     */
    private class WebBridge{
        @JavascriptInterface
        public void speak(String text){h.post(()->{if(ttsReady&&tts!=null)tts.speak(text,TextToSpeech.QUEUE_FLUSH,null,null);});}
        @JavascriptInterface
        public void showNav(){h.post(()->{if(navBar!=null)navBar.setVisibility(View.VISIBLE);});}
        @JavascriptInterface
        public void hideNav(){h.post(()->{if(navBar!=null)navBar.setVisibility(View.GONE);});}
        @JavascriptInterface
        public void startNativeRecording(){
            if(audioRecording)return;
            try{
                int sr=16000,ch=AudioFormat.CHANNEL_IN_MONO,fmt=AudioFormat.ENCODING_PCM_16BIT;
                int bs=AudioRecord.getMinBufferSize(sr,ch,fmt);
                if(bs<=0)bs=4096;
                audioRecord=new AudioRecord(MediaRecorder.AudioSource.MIC,sr,ch,fmt,bs*2);
                if(audioRecord.getState()!=AudioRecord.STATE_INITIALIZED){
                    audioRecord=null;return;
                }
                audioRecord.startRecording();
                // If recording did not actually start, the recorder is released and nothing else
                // changes.
                if(audioRecord.getRecordingState()!=AudioRecord.RECORDSTATE_RECORDING){
                    audioRecord.release();audioRecord=null;return;
                }
                // One fixed file path, overwritten by each new recording.
                audioFilePath=getFilesDir()+"/voice_temp.pcm";
                audioRecording=true;
                // The thread keeps its own reference, and in its finally block it closes the file
                // and stops and releases that recorder.
                AudioRecord rec=audioRecord;
                int rbs=bs;
                audioThread=new Thread(()->{
                    FileOutputStream out=null;
                    try{out=new FileOutputStream(audioFilePath);
                        byte[]buf=new byte[rbs];
                        // Loops until the flag is cleared and writes only the bytes each read
                        // returned.
                        while(audioRecording){int r=rec.read(buf,0,rbs);if(r>0)out.write(buf,0,r);}
                    }catch(Exception e){Log.e("REC","thr",e);
                    }finally{
                        try{if(out!=null)out.close();}catch(Exception e){}
                        try{rec.stop();}catch(Exception e){}
                        try{rec.release();}catch(Exception e){}
                    }
                });audioThread.start();
            }catch(Exception e){Log.e("REC","start",e);audioRecording=false;}
        }
        @JavascriptInterface
        public String stopNativeRecording(){
            audioRecording=false;
            try{if(audioThread!=null)audioThread.join();}catch(Exception e){}
            try{
                File f=new File(audioFilePath);
                if(!f.exists()||f.length()<100)return "";
                FileInputStream fis=new FileInputStream(f);
                byte[]buf=new byte[(int)f.length()];
                new java.io.DataInputStream(fis).readFully(buf);fis.close();
                f.delete();
                return android.util.Base64.encodeToString(buf,android.util.Base64.NO_WRAP);
            }catch(Exception e){Log.e("REC","stop",e);return "";}
        }
        @JavascriptInterface
        public void startGPS(){
            startGpsUpdates("onGpsUpdate");
        }
        @JavascriptInterface
        public void saveFile(String n,String b){
            try{
                File d=new File(getFilesDir(),"audio");
                if(!d.exists())d.mkdirs();
                File f=new File(d,n);
                // 只允许写入 audio 目录内
                if(!f.getCanonicalPath().startsWith(d.getCanonicalPath()+File.separator))return;
                FileOutputStream o=new FileOutputStream(f);
                try{o.write(android.util.Base64.decode(b,android.util.Base64.DEFAULT));}
                finally{o.close();}
            }catch(Exception e){Log.e("FILE","save",e);}
        }
        @JavascriptInterface
        public String loadFile(String n){
            try{
                File f=new File(new File(getFilesDir(),"audio"),n);
                // 只允许读取 audio 目录内
                if(!f.getCanonicalPath().startsWith(new File(getFilesDir(),"audio").getCanonicalPath()+File.separator))return "";
                if(!f.exists())return "";
                FileInputStream i=new FileInputStream(f);
                ByteArrayOutputStream b=new ByteArrayOutputStream();
                byte[]buf=new byte[4096];int l;
                while((l=i.read(buf))!=-1)b.write(buf,0,l);
                i.close();
                return android.util.Base64.encodeToString(b.toByteArray(),android.util.Base64.DEFAULT);
            }catch(Exception e){return "";}
        }

        @JavascriptInterface
        public void startWatchingPosition(String callbackName){
            startGpsUpdates(callbackName);
        }

        @JavascriptInterface
        public void shareText(String title,String text){
            h.post(()->{
                try{
                    Intent i=new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_SUBJECT,title==null?"":title);
                    i.putExtra(Intent.EXTRA_TEXT,text==null?"":text);
                    startActivity(Intent.createChooser(i,(title==null||title.isEmpty())?"分享":title));
                }catch(Exception e){Log.e("SHARE","shareText",e);}
            });
        }

        @JavascriptInterface
        public void openExternalUrl(String url){
            h.post(()->{
                try{
                    if(url==null||url.trim().isEmpty())return;
                    Intent i=new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                    startActivity(i);
                }catch(Exception e){Log.e("OPEN","openExternalUrl",e);}
            });
        }
    }

    /**
     * The tab whose tag matches gets the darker background and all others are cleared; an unknown
     * key clears every tab.
     */
    private void updateTabStyle(String active){
        for(int i=0;i<navItems.size();i++){
            View item=navItems.get(i);
            if(item.getTag()!=null&&item.getTag().equals(active)){
                item.setBackgroundColor(android.graphics.Color.parseColor("#1b5e20"));
            }else{
                item.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            }
        }
    }

    /* ============= 生命周期 ============= */
    @Override protected void onActivityResult(int rc,int res,Intent data){super.onActivityResult(rc,res,data);if(rc==10001&&uploadMessage!=null){Uri r=(data!=null&&res==RESULT_OK)?data.getData():null;uploadMessage.onReceiveValue(r==null?null:new Uri[]{r});uploadMessage=null;}}
    /**
     * Removes the location listener first, then destroys the WebView and shuts down speech.
     * Clearing the flag makes the worker loop exit, and the recorder held in the field is then
     * stopped and released.
     */
    @Override protected void onDestroy(){if(lm!=null&&gpsListener!=null){try{lm.removeUpdates(gpsListener);}catch(Exception e){}}if(wv!=null){wv.destroy();wv=null;}if(tts!=null){tts.stop();tts.shutdown();tts=null;}audioRecording=false;if(audioRecord!=null){try{audioRecord.stop();}catch(Exception e){}audioRecord.release();audioRecord=null;}super.onDestroy();}
}
