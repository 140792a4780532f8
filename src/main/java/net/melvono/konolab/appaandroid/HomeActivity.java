/*
 * Runs the app's home screen: a news grid fed by a paged feed, a swiping gallery of the feed items
 * whose section is "liste", a sliding side menu, and buttons that open category feeds, social
 * pages or mail. A feed page is parsed on a background thread by update, which hands the result to
 * the UI thread; there it replaces or extends the shared messages list and advances page, and
 * updateDisplay then builds the pager and grid adapters over those lists. Pull-to-refresh runs
 * GetDataTask, which reloads from page one when pulled from the top and appends the next page when
 * pulled from the bottom. PagerThread advances the gallery on a timer; onPause stops it and
 * onResume or updateDisplay recreates it, and onResume also starts a settings fetch and a remote
 * licence check.
 */
package net.melvono.konolab.appaandroid;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.LinePageIndicator;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

import tv.rentefen.feedparser.FeedParser;
import tv.rentefen.feedparser.FeedParserFactory;
import tv.rentefen.feedparser.Message;
import tv.rentefen.feedparser.ParserType;
import tv.rentefen.utils.Dialog;
import tv.rentefen.utils.ImageLoaderCaching;
import tv.rentefen.utils.Stackoverflow;
import tv.rentefen.utils.Utils;

/**
 * Fields are shared between background threads and UI callbacks: messages, galleries and page
 * change only inside runnables that update posts to the UI thread, while page is also read off the
 * UI thread when update builds its URL and when GetDataTask decides whether a load is a reload.
 */
public class HomeActivity extends FragmentActivity {

    /**
     * Next feed page to request, starting at 1. It goes up only after a successful load, so a
     * failed load asks for the same page again. A pull from the top resets it to 1, and a value of
     * 2 inside updateDisplay means page one has just loaded.
     */
    private int page = 1;
    /**
     * Base feed address; update appends the page as a query parameter, so page 3 requests the base
     * followed by ?paged=3.
     */
    private static String URL2 = "http://www.notiziario.example/feed/appHome2/";
    private MyGridView gridView;
    /**
     * messages holds every loaded item in feed order and backs the grid; a page-1 load replaces
     * it, later pages are appended, and it becomes null when a page-1 load fails. galleries is the
     * subset of page-1 items whose section is "liste" and backs the top pager.
     */
    public List<Message> messages, galleries;
    private PullToRefreshScrollView scroll;
    private BaseAdapter adapter;
    private WebView wv;
    private ImageLoaderCaching ilc;

    ViewPager pager;
    LinePageIndicator lIndicator;

    ImageButton ig, fb, tw, contatti;
    SlidingMenu menu;
    View menuV;

    /**
     * Auto-advance thread for the pager. A Thread can be started only once, so onPause sets this
     * to null and onResume or updateDisplay create a fresh one when they find it null.
     */
    private PagerThread myThread;
    private static int seconds = 0;
    private Tracker mTracker;

    /**
     * Interrupting wakes PagerThread from its sleep, which ends its loop; clearing the field makes
     * the next resume build a new thread.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (myThread != null) {
            myThread.interrupt();
            myThread = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On the first resume after onCreate the feed is usually still loading, so a new unstarted
        // thread is made here and the early return below leaves it for updateDisplay to start.
        if (myThread == null) {
            myThread = new PagerThread();
        } else {
            myThread.interrupt();
        }

        // Stops here until gallery items exist. Returning here also skips the settings fetch and
        // licence check below, so they run only on resumes after the gallery has loaded.
        if (galleries == null || galleries.size() == 0) return;

        // isAlive prevents a second start call on the same Thread, which would throw
        // IllegalThreadStateException.
        if (!myThread.isAlive()) {
            myThread.start();
        }
        // checkLimit starts its own thread and returns at once, so it doesn't hold up the licence
        // check.
        checkLimit();
        if(Utils.isConnected(getApplicationContext())){
            // The licence request blocks on the network, so it runs on its own thread; the result
            // goes back to the UI thread because only that thread may show the toast and finish
            // the activity.
            new Thread(){
                @Override
                public void run() {
                    final boolean result = checkLicense();
                    Log.e("", "" + result);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A false licence result tells the user the licence has expired and
                            // closes the home screen; any true result leaves the screen as it is.
                            if (!result) {
                                Toast.makeText(HomeActivity.this, "Licenza scaduta", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }
                    });

                }
            }.start();
        }
    }

    // Falls back to a valid licence when the check can't be made
    public static boolean checkLicense() {
        // check starts true and is overwritten only when the response parses and holds a boolean
        // verifica field; a failed download, unparsable JSON or a missing field all leave it true.
        // The call blocks on Utils.getURL, so callers run it off the UI thread as onResume does.
        boolean check = true;
        String url = "http://www.licenze.example/mobile/licenza2.json";
        String json;
        try {
            json = Utils.getURL(url);
            JSONObject licenza = new JSONObject(json);
            check = licenza.getBoolean("verifica");
        } catch (Exception e) {
            Log.e("frighfreigf", "" + e.getMessage());
        }
        return check;
    }

    /**
     * Downloads the settings document and stores its ads.maxVideoEvents value through
     * Utils.saveLimit. Nothing is stored when offline, when the response is null, or when the ads
     * object or its integer field is missing, which raises JSONException.
     */
    private void checkLimit() {
        if(Utils.isConnected(getApplicationContext())){
            new Thread(){
                @Override
                public void run() {
                    String json;
                    String url = "http://www.notiziario.example/applicazione/appSettings.json";

                    json = Utils.getURL(url);
                    if(json !=  null){
                        try {
                            JSONObject obj = new JSONObject(json);
                            // For a response such as {"ads":{"maxVideoEvents":3}} this reads 3 and
                            // saves it.
                            int newLimit = obj.getJSONObject("ads").getInt("maxVideoEvents");
                            Utils.saveLimit(HomeActivity.this, newLimit);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("Notiziario", e.getMessage());
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Sets up views and menu, starts the first feed load when online, and always shows the store
     * dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // the pager's pages are made anew from the feed: saved ones can't be restored
        super.onCreate(null);
        // Enters with the same slide-in-from-right transition the app uses when opening article
        // and feed screens.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        setContentView(R.layout.activity_home);

        gridView = (MyGridView) findViewById(R.id.gridView);
        scroll = (PullToRefreshScrollView) findViewById(R.id.scrollView2);
        // BOTH enables pulls from the top, which reload page one, and from the bottom, which
        // append the next page.
        scroll.setMode(PullToRefreshBase.Mode.BOTH);

        pager = (ViewPager) findViewById(R.id.pager);
        lIndicator = (LinePageIndicator) findViewById(R.id.lines);

        // Buttons and menu are wired before any data arrives, so they work even when the first
        // load fails or never starts.
        init();

        // Offline, no load starts and the grid and pager stay empty; the dialog below still shows.
        if (Utils.isConnected(getApplicationContext())) {
            Dialog.showLoadingDialog(this);
            new Thread() {
                @Override
                public void run() {
                    // update queues its list change on the UI thread before this thread queues the
                    // runnable below, and the UI thread runs them in that order, so messages
                    // already holds the new result when it is checked there.
                    update();
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Dialog.hideLoadingDialog();
                            // messages is null only when page one failed to load or parse;
                            // otherwise updateDisplay builds the pager and grid.
                            if (messages == null)
                                Toast.makeText(HomeActivity.this, "Errore di connessione", Toast.LENGTH_LONG).show();
                            else
                                updateDisplay();
                        }
                    });

                }
            }.start();
        }

        // Shown on every creation of the activity, online or not; Scarica opens the store listing
        // in whatever app handles that address, and Annulla only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Attenzione")
                .setMessage("L' app Notiziario sta traslocando. Scarica la nuova versione per restare sempre aggiornato!")
                .setPositiveButton("Scarica", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.notiziario"));
                        startActivity(intent);
                    }
                })
                .setNegativeButton("Annulla", null)
                .show();
    }

    /**
     * Blocks on the network parse, so it must run off the UI thread, as in onCreate's thread and
     * GetDataTask. The feed URL is set on the factory's static state immediately before the parser
     * is obtained, since getParser works from that setting.
     */
    private void update() {
        FeedParserFactory.setFeedUrl(URL2 + "?paged=" + page);
        FeedParser parser = FeedParserFactory.getParser(this, ParserType.DOM);
        // got is null when the load or parse fails; it is final so the UI runnable below can read
        // it.
        final List<Message> got = parser.parse();

        // the lists that the pager and the grid show change on the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Page 1 replaces everything: with 10 items of which 3 have section "liste",
                // messages gets all 10, galleries gets those 3 in feed order, and page becomes 2.
                // If got is null, messages becomes null, galleries keeps its previous list and
                // page stays 1.
                if (page == 1) {
                    messages = got;
                    if (messages == null) return;
                    galleries = new ArrayList<>();
                    for (Message m : messages)
                        if (m.getSez().equals("liste"))
                            galleries.add(m);
                } else {
                    // Later pages are appended: with 10 items loaded and 10 more arriving,
                    // messages grows to 20 and page goes from 2 to 3. Items from these pages never
                    // enter galleries, and a null result leaves page unchanged so the next bottom
                    // pull asks for the same page.
                    if (got == null) return;
                    messages.addAll(got);
                }
                page++;
            }
        });
    }

    /**
     * Builds the pager adapter, grid adapter and their listeners from scratch over the current
     * lists. It is called after page one loads, from onCreate or a top pull, while appended pages
     * only notify the grid adapter. Must run on the UI thread.
     */
    protected void updateDisplay() {


        // The pager is set up only when gallery items exist; otherwise it keeps whatever adapter
        // it had before, none on the first load.
        if (galleries != null && galleries.size() > 0) {

            // onResume usually ran before the feed arrived and returned early, so the auto-advance
            // thread is created or started here once there is something to advance.
            if (myThread == null) {
                myThread = new PagerThread();
            }
            if (!myThread.isAlive()) {
                myThread.start();
            }

            pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

                @Override
                public Fragment getItem(final int pos) {

                    Fragment fragment = new Fragment() {
                        @Nullable
                        @Override
                        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                            View view = inflater.inflate(R.layout.fragment_image, null);

                            ImageView image = (ImageView) view.findViewById(R.id.imageView);
                            TextView cat = (TextView) view.findViewById(R.id.textView8), title = (TextView) view.findViewById(R.id.textView7);

                            Message m = galleries.get(pos);
                            cat.setText(m.getCat());
                            title.setText(m.getTitle());

                            // Each known category has a fixed colour, and any other category keeps
                            // the default set here. The names are all different, so at most one of
                            // the checks below matches.
                            int color = Color.parseColor("#FEAB00");

                            if (m.getCat().equals("attualita"))
                                color = Color.parseColor("#0087C5");

                            if (m.getCat().equals("curiosita"))
                                color = Color.parseColor("#D33E3B");

                            if (m.getCat().equals("sesso"))
                                color = Color.parseColor("#E40B82");

                            if (m.getCat().equals("scienza"))
                                color = Color.parseColor("#AA38D5");

                            if (m.getCat().equals("sport"))
                                color = Color.parseColor("#3670B3");

                            if (m.getCat().equals("storia"))
                                color = Color.parseColor("#F58532");

                            cat.setBackgroundColor(color);
                            title.setBackgroundColor(color);

                            // Picasso loads the picture asynchronously into the page's image view.
                            Picasso.with(HomeActivity.this).load(m.getImage()).into(image);

                            image.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Takes the item from the pager's current position, which is
                                    // the page on screen when its image is tapped, and opens it in
                                    // WebViewActivity with its HTML and link under
                                    // package-prefixed keys.
                                    Message m = galleries.get(pager.getCurrentItem());
                                    Intent intent = new Intent(HomeActivity.this, WebViewActivity.class);
                                    intent.putExtra(getPackageName() + "/html", m.getContent());
                                    intent.putExtra(getPackageName() + "/link", m.getLink().toString());
                                    startActivity(intent);


                                    // Called after startActivity so the slide animation applies to
                                    // the transition just started.
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                }
                            });

                            return view;
                        }
                    };

                    return fragment;
                }

                @Override
                public int getCount() {
                    // The count follows galleries at the moment the pager asks; galleries is
                    // rebuilt only by page-1 loads.
                    return galleries.size();
                }
            });

            lIndicator.setSelectedColor(Color.WHITE);
            lIndicator.setUnselectedColor(getResources().getColor(R.color.grey));
            lIndicator.setViewPager(pager);
            // Keeps up to three pages on each side of the current one alive; with four or fewer
            // gallery items every page stays built.
            pager.setOffscreenPageLimit(3);
        }

        ilc = new ImageLoaderCaching(this, "/img", true, null);
        // The same listener serves both pull directions; getCurrentMode tells them apart.
        scroll.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

            @Override
            public void onRefresh(PullToRefreshBase refreshView) {
                // Do work to refresh the list here.
                String label = DateUtils.formatDateTime(getApplicationContext(),
                        System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);

                refreshView.getLoadingLayoutProxy()
                        .setLastUpdatedLabel(label);

                // A pull from the top resets to the first page so the load replaces the lists. A
                // pull from the bottom keeps page as it is, so the next page is fetched and
                // appended.
                if (scroll.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START)
                    page = 1;
                // GetDataTask loads off the UI thread and ends the refresh animation when it
                // finishes.
                new GetDataTask().execute();
            }
        });

        // The grid adapter reads messages directly at draw time, so every change to that list must
        // be followed by a notify or a new adapter, as GetDataTask and updateDisplay do.
        adapter = new BaseAdapter() {

            @Override
            public View getView(int pos, View convert, ViewGroup viewG) {


                // pos is an index into messages in feed order, matching the item click handler
                // below.
                Message m = messages.get(pos);

                // A recycled cell is reused as is; every field below is reset so no value from the
                // cell's previous item remains.
                if (convert == null)
                    convert = getLayoutInflater().inflate(R.layout.grid_item_news, null);

                ImageView imageView = (ImageView) convert.findViewById(R.id.imageView1);
                TextView category = (TextView) convert.findViewById(R.id.cat), title = (TextView) convert.findViewById(R.id.title);

                category.setText(m.getCat());
                title.setText(m.getTitle());

                // Same category colours as the pager, except that here the title text is coloured
                // while the category label gets the background.
                int color = Color.parseColor("#FEAB00");

                if (m.getCat().equals("attualita"))
                    color = Color.parseColor("#0087C5");

                if (m.getCat().equals("curiosita"))
                    color = Color.parseColor("#D33E3B");

                if (m.getCat().equals("sesso"))
                    color = Color.parseColor("#E40B82");

                if (m.getCat().equals("scienza"))
                    color = Color.parseColor("#AA38D5");

                if (m.getCat().equals("sport"))
                    color = Color.parseColor("#00a637");

                if (m.getCat().equals("storia"))
                    color = Color.parseColor("#F58532");

                category.setBackgroundColor(color);
                title.setTextColor(color);

                // Height and padding come from Utils.getPixel on every call, recycled cells
                // included, so each cell has the same fixed size.
                convert.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Utils.getPixel(HomeActivity.this, 150)));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                convert.setPadding(Utils.getPixel(HomeActivity.this, 4), Utils.getPixel(HomeActivity.this, 6),
                        Utils.getPixel(HomeActivity.this, 4), Utils.getPixel(HomeActivity.this, 3));

                // An item with a null or empty image URL cancels any pending load on the recycled
                // view and clears it, so a picture queued for the cell's previous item doesn't
                // show up on this one.
                if (m.getImage() != null && !m.getImage().equals(""))
                    Picasso.with(HomeActivity.this).load(m.getImage()).into(imageView);
                else {
                    Picasso.with(HomeActivity.this).cancelRequest(imageView);
                    imageView.setImageDrawable(null);
                }

                return convert;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public int getCount() {
                // Returns 0 while messages is null, so after a failed reload the notify in
                // GetDataTask shows an empty grid.
                return messages != null ? messages.size() : 0;
            }
        };

        gridView.setAdapter(adapter);
        scroll.setMode(PullToRefreshBase.Mode.BOTH);

        // Opens the tapped item the same way as the gallery pager, with its HTML and link under
        // the same keys.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                Message m = messages.get(pos);
                Intent intent = new Intent(HomeActivity.this, WebViewActivity.class);
                intent.putExtra(getPackageName() + "/html", m.getContent());
                intent.putExtra(getPackageName() + "/link", m.getLink().toString());
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        // page is 2 here only right after page one has loaded, from onCreate or a top pull, so the
        // content scrolls back to the top then; appended pages never reach this method.
        if (page == 2) {
            new Thread() {
                @Override
                public void run() {

                    try {
                        // The one-second wait runs on its own thread so the UI thread isn't
                        // blocked, and the scroll is then posted back to it; an interrupt only
                        // ends the wait early.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            ((ScrollView) scroll.getRefreshableView()).smoothScrollTo(0, 0);

                        }
                    });


                }
            }.start();


        }

    }


    /**
     * Wires the sliding menu and every navigation button; it only sets listeners and needs no feed
     * data, so it runs before the first load.
     */
    private void init() {
        ImageButton button = (ImageButton) findViewById(R.id.imageButton1);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The true argument makes the menu animate open or closed.
                menu.toggle(true);

            }
        });

        menuV = getLayoutInflater().inflate(R.layout.menu_view, null);

        // configure the SlidingMenu
        menu = new SlidingMenu(this);
        // The menu slides in from the left and can be dragged open only from the screen margin.
        menu.setMode(SlidingMenu.LEFT);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        menu.setFadeDegree(0.35f);
        menu.setBehindScrollScale(0.25f);
        // This later call replaces the 0.35 set above it, so a fade degree of 0.25 is in effect.
        menu.setFadeDegree(0.25f);
        // Attaching wraps the activity content so it slides aside to reveal menuV.
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        menu.setMenu(menuV);

        fb = (ImageButton) menuV.findViewById(R.id.imageButton12);
        tw = (ImageButton) menuV.findViewById(R.id.imageButton13);
        ig = (ImageButton) menuV.findViewById(R.id.imageButton14);
        contatti = (ImageButton) menuV.findViewById(R.id.imageButton15);

        fb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent;
                try {
                    // getPackageInfo throws NameNotFoundException when the app isn't installed,
                    // which drops into the catch and opens the page's web address instead; when it
                    // is installed, the app's own URI scheme is opened in a new task.
                    getPackageManager().getPackageInfo("com.facebook.katana", 0);
                    intent = new Intent("android.intent.action.VIEW", Uri.parse("fb://page/100000000000000"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } catch (Exception e) {
                    intent = new Intent("android.intent.action.VIEW", Uri.parse("https://facebook.com/NotiziarioOfficial"));

                }

                startActivity(intent);
            }
        });

        ig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String action = "http://instagram.com/_u/notiziariotv/";


                Intent likeIng = new Intent(Intent.ACTION_VIEW);
                try {

                    // When the app package is installed, the intent is pinned to it with
                    // setPackage and the method returns. A NameNotFoundException is swallowed, so
                    // control falls through to the plain web address below, which any handler may
                    // open.
                    if (getPackageManager().getPackageInfo("com.instagram.android", 0) != null) {

                        if (action.endsWith("/")) {
                            action = action.substring(0, action.length() - 1);
                        }
                        action = action.substring(action.lastIndexOf("/") + 1);
                        likeIng.setData(Uri.parse("http://instagram.com/_u/notiziariotv/"));
                        likeIng.setPackage("com.instagram.android");

                        startActivity(likeIng);
                        return;
                    }

                } catch (PackageManager.NameNotFoundException e) {
                }

                likeIng.setData(Uri.parse("https://instagram.com/notiziariotv/"));
                startActivity(likeIng);
            }
        });

        tw.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the profile page in whatever app handles that web address.
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.twitter.com/notiziariotv"));
                startActivity(intent);
            }
        });
        contatti.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The message/rfc822 type asks the chooser for apps that handle mail, with the
                // recipient prefilled and the subject and body left empty.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@notiziario.example"});
                startActivity(Intent.createChooser(i, "Scrivici..."));
            }
        });

        // Each category button opens NewsGridActivity with a type code and a feed URL under the
        // package-prefixed /type and /url keys. The buttons below follow the same pattern, each
        // with its own code and feed.
        Button attualita = (Button) findViewById(R.id.button);
        attualita.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(HomeActivity.this, NewsGridActivity.class);
                intent.putExtra(getPackageName() + "/type", 3);
                intent.putExtra(getPackageName() + "/url", "http://www.notiziario.example/feed/appAttualita/");
                startActivity(intent);
            }
        });
        Button curiosita = (Button) findViewById(R.id.button2);
        curiosita.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, NewsGridActivity.class);
                intent.putExtra(getPackageName() + "/type", 4);
                intent.putExtra(getPackageName() + "/url", "http://www.notiziario.example/feed/appCuriosita/");
                startActivity(intent);
            }
        });

        Button intrattenimento = (Button) findViewById(R.id.button3);
        intrattenimento.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(HomeActivity.this, NewsGridActivity.class);
                intent.putExtra(getPackageName() + "/type", 5);
                intent.putExtra(getPackageName() + "/url", "http://www.notiziario.example/feed/appIntrattenimento/");
                startActivity(intent);
            }
        });

        Button scienza = (Button) findViewById(R.id.button4);
        scienza.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(HomeActivity.this, NewsGridActivity.class);
                intent.putExtra(getPackageName() + "/type", 6);
                intent.putExtra(getPackageName() + "/url", "http://www.notiziario.example/feed/appScienza/");
                startActivity(intent);
            }
        });
        Button sesso = (Button) findViewById(R.id.button5);
        sesso.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(HomeActivity.this, NewsGridActivity.class);
                intent.putExtra(getPackageName() + "/type", 7);
                intent.putExtra(getPackageName() + "/url", "http://www.notiziario.example/feed/appSesso/");
                startActivity(intent);
            }
        });
        Button sport = (Button) findViewById(R.id.button6);
        sport.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(HomeActivity.this, NewsGridActivity.class);
                intent.putExtra(getPackageName() + "/type", 8);
                intent.putExtra(getPackageName() + "/url", "http://www.notiziario.example/feed/appSport/");
                startActivity(intent);
            }
        });
        Button storia = (Button) findViewById(R.id.button7);
        storia.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(HomeActivity.this, NewsGridActivity.class);
                intent.putExtra(getPackageName() + "/type", 9);
                intent.putExtra(getPackageName() + "/url", "http://www.notiziario.example/feed/appStoria/");
                startActivity(intent);
            }
        });

        // Tapping the header toggles the menu with the library's default animation.
        LinearLayout head = (LinearLayout) findViewById(R.id.imageButton);

        head.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                menu.toggle();
            }
        });

        // Lists, video and gallery layouts open NewsGridActivity the same way as the category
        // buttons, with type codes 0, 1 and 2.
        LinearLayout liste = (LinearLayout) findViewById(R.id.imageButton2);

        liste.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, NewsGridActivity.class);
                intent.putExtra(getPackageName() + "/type", 0);
                intent.putExtra(getPackageName() + "/url", "http://www.notiziario.example/feed/appListe/");
                startActivity(intent);
            }
        });

        LinearLayout video = (LinearLayout) findViewById(R.id.imageButton3);

        video.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, NewsGridActivity.class);
                intent.putExtra(getPackageName() + "/type", 1);
                intent.putExtra(getPackageName() + "/url", "http://www.notiziario.example/feed/appVideo2/");
                startActivity(intent);
            }
        });

        LinearLayout gallery = (LinearLayout) findViewById(R.id.imageButton4);

        gallery.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, NewsGridActivity.class);
                intent.putExtra(getPackageName() + "/type", 2);
                intent.putExtra(getPackageName() + "/url", "http://www.notiziario.example/feed/appGallerie/");
                startActivity(intent);
            }
        });

        LinearLayout fatti = (LinearLayout) findViewById(R.id.imageButton5);

        fatti.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Unlike the category screens, this feed is downloaded here, under the loading
                // dialog, before the next screen opens; offline, only a toast shows.
                if (Utils.isConnected(getApplicationContext())) {
                    Dialog.showLoadingDialog(HomeActivity.this);
                    new Thread() {
                        @Override
                        public void run() {
                            // The factory URL is static, so it is set immediately before the
                            // parser is obtained; this feed uses the SAX parser, while the MDT
                            // feed below uses DOM.
                            FeedParserFactory.setFeedUrl("http://www.notiziario.example/feed/appFatti/");
                            FeedParser parser = FeedParserFactory.getParser(HomeActivity.this, ParserType.SAX);
                            // The cast to ArrayList lets the list go into the intent through
                            // putExtra's Serializable overload.
                            final ArrayList<Message> messages = (ArrayList<Message>) parser.parse();
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Dialog.hideLoadingDialog();

                                    // The dialog is hidden first in both outcomes; a null result
                                    // means the download or parse failed.
                                    if (messages == null)
                                        Toast.makeText(HomeActivity.this, "Errore di connessione", Toast.LENGTH_LONG).show();
                                    else {
                                        Intent intent = new Intent(HomeActivity.this, FattiAssurdiActivity.class);
                                        // The key is the package name directly followed by
                                        // "fatti", with no slash, unlike the other extras;
                                        // FattiAssurdiActivity has to read exactly this key, which
                                        // both this feed and the MDT feed use.
                                        intent.putExtra(getPackageName() + "fatti", messages);
                                        startActivity(intent);

                                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                                    }
                                }
                            });

                        }
                    }.start();
                } else
                    Toast.makeText(HomeActivity.this, "Connessione assente", Toast.LENGTH_LONG).show();
            }
        });

        // Same flow as the layout above, with a different feed and the DOM parser, and the result
        // goes to the same screen under the same key.
        LinearLayout mdt = (LinearLayout) findViewById(R.id.imageButton6);

        mdt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (Utils.isConnected(getApplicationContext())) {
                    Dialog.showLoadingDialog(HomeActivity.this);
                    new Thread() {
                        @Override
                        public void run() {
                            FeedParserFactory.setFeedUrl("http://www.notiziario.example/feed/appMDT/");
                            FeedParser parser = FeedParserFactory.getParser(HomeActivity.this, ParserType.DOM);
                            final ArrayList<Message> messages = (ArrayList<Message>) parser.parse();
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Dialog.hideLoadingDialog();
                                    if (messages == null)
                                        Toast.makeText(HomeActivity.this, "Errore di connessione", Toast.LENGTH_LONG).show();
                                    else {
                                        Intent intent = new Intent(HomeActivity.this, FattiAssurdiActivity.class);
                                        intent.putExtra(getPackageName() + "fatti", messages);
                                        startActivity(intent);

                                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                                    }
                                }
                            });

                        }
                    }.start();
                } else
                    Toast.makeText(HomeActivity.this, "Connessione assente", Toast.LENGTH_LONG).show();
            }
        });

        // Opens VIPActivity with the usual slide transition and passes no extras.
        LinearLayout vip = (LinearLayout) findViewById(R.id.imageButton0);

        vip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, VIPActivity.class);
                startActivity(intent);

                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });


        // The image buttons below repeat the header layouts' actions: menu toggle, lists, video,
        // galleries, and the two feeds that are downloaded before their screen opens.
        ImageButton m = (ImageButton) findViewById(R.id.imageButton20);
        m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menu.toggle();
            }
        });

        ImageButton liste2 = (ImageButton) findViewById(R.id.imageButton21);
        liste2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, NewsGridActivity.class);
                intent.putExtra(getPackageName() + "/type", 0);
                intent.putExtra(getPackageName() + "/url", "http://www.notiziario.example/feed/appListe/");
                startActivity(intent);
            }
        });

        ImageButton video2 = (ImageButton) findViewById(R.id.imageButton22);

        video2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, NewsGridActivity.class);
                intent.putExtra(getPackageName() + "/type", 1);
                intent.putExtra(getPackageName() + "/url", "http://www.notiziario.example/feed/appVideo2/");
                startActivity(intent);
            }
        });

        ImageButton gallery2 = (ImageButton) findViewById(R.id.imageButton23);


        gallery2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, NewsGridActivity.class);
                intent.putExtra(getPackageName() + "/type", 2);
                intent.putExtra(getPackageName() + "/url", "http://www.notiziario.example/feed/appGallerie/");
                startActivity(intent);
            }
        });

        ImageButton fatti2 = (ImageButton) findViewById(R.id.imageButton24);

        fatti2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (Utils.isConnected(getApplicationContext())) {
                    Dialog.showLoadingDialog(HomeActivity.this);
                    new Thread() {
                        @Override
                        public void run() {
                            FeedParserFactory.setFeedUrl("http://www.notiziario.example/feed/appFatti/");
                            FeedParser parser = FeedParserFactory.getParser(HomeActivity.this, ParserType.SAX);
                            final ArrayList<Message> messages = (ArrayList<Message>) parser.parse();
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Dialog.hideLoadingDialog();

                                    if (messages == null)
                                        Toast.makeText(HomeActivity.this, "Errore di connessione", Toast.LENGTH_LONG).show();
                                    else {
                                        Intent intent = new Intent(HomeActivity.this, FattiAssurdiActivity.class);
                                        intent.putExtra(getPackageName() + "fatti", messages);
                                        startActivity(intent);

                                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                                    }
                                }
                            });

                        }
                    }.start();
                } else
                    Toast.makeText(HomeActivity.this, "Connessione assente", Toast.LENGTH_LONG).show();
            }
        });

        ImageButton mdt2 = (ImageButton) findViewById(R.id.imageButton25);

        mdt2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (Utils.isConnected(getApplicationContext())) {
                    Dialog.showLoadingDialog(HomeActivity.this);
                    new Thread() {
                        @Override
                        public void run() {
                            FeedParserFactory.setFeedUrl("http://www.notiziario.example/feed/appMDT/");
                            FeedParser parser = FeedParserFactory.getParser(HomeActivity.this, ParserType.DOM);
                            final ArrayList<Message> messages = (ArrayList<Message>) parser.parse();
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Dialog.hideLoadingDialog();
                                    if (messages == null)
                                        Toast.makeText(HomeActivity.this, "Errore di connessione", Toast.LENGTH_LONG).show();
                                    else {
                                        Intent intent = new Intent(HomeActivity.this, FattiAssurdiActivity.class);
                                        intent.putExtra(getPackageName() + "fatti", messages);
                                        startActivity(intent);

                                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                                    }
                                }
                            });

                        }
                    }.start();
                } else
                    Toast.makeText(HomeActivity.this, "Connessione assente", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Downloads a document and runs it through the Stackoverflow parser. The finally block closes
     * the stream whether parsing succeeds or throws, and any call that doesn't throw returns an
     * empty string.
     */
    private String loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {
        InputStream stream = null;
        // Instantiate the parser
        Stackoverflow stackOverflowXmlParser = new Stackoverflow();

        // Makes sure that the InputStream is closed after the app is
        // finished using it.
        try {
            stream = downloadUrl(urlString);
            stackOverflowXmlParser.parse(stream);
        } finally {
            if (stream != null) {
                stream.close();
            }
        }

        return "";

    }

    /**
     * Opens a GET connection with a 15-second connect timeout and a 10-second read timeout and
     * returns its body stream. A timeout or HTTP failure surfaces as an IOException, and the
     * caller owns the stream and must close it.
     */
    private InputStream downloadUrl(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
// Starts the query
        conn.connect();
        return conn.getInputStream();

    }

    /**
     * Runs on every start, so each return to this screen sends another screen view. The cast
     * requires the application object to be a MyApplication.
     */
    @Override
    public void onStart() {
        super.onStart();

// Get tracker.
        mTracker = ((MyApplication)this.getApplication()).getDefaultTracker();

// Set screen name.
        mTracker.setScreenName("Home");

// Send a screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Performs one pull-to-refresh load on the AsyncTask background thread, then ends the refresh
     * animation; its String[] result is always null.
     */
    private class GetDataTask extends AsyncTask<Void, Void, String[]> {

        @Override
        protected void onPostExecute(String[] result) {

            // Stops the pull indicator whether the load succeeded or failed.
            scroll.onRefreshComplete();

            super.onPostExecute(result);
        }

        @Override
        protected String[] doInBackground(Void... params) {
            // reload is read before update because the runnable that update queues increments
            // page; page 1 here means a top-pull reload, and any higher value means an append.
            final boolean reload = page == 1;
            update();
            // Queued after update's runnable, so the lists have already changed by the time this
            // runs on the UI thread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // A failed reload leaves messages null, so the notify empties the grid before
                    // the toast. A failed append leaves messages as it was, so it takes the else
                    // branch and only notifies, with no toast.
                    if (messages == null) {
                        adapter.notifyDataSetChanged();
                        Toast.makeText(HomeActivity.this, "Errore di connessione", Toast.LENGTH_LONG).show();
                    } else {
                        // A reload rebuilds the pager and grid through updateDisplay, while an
                        // append only redraws the grid with the longer list.
                        if (reload) {
                            updateDisplay();
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            });

            return null;
        }


    }

    // Advances the gallery pager every five seconds until interrupted
    class PagerThread extends Thread {

        @Override
        public void run() {
            // The loop ends only through an interrupt. One that arrives outside the sleep leaves
            // the interrupt flag set, so the next sleep throws at once and the loop still ends.
            while (true) {
                try {
                    sleep(5000);

                } catch (InterruptedException e) {
                    Log.e("", "" + e.getMessage());
                    break;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Wraps to the first page after the last one: with 4 pages, position 3
                        // goes to (3+1) % 4 = 0. The thread is started only once galleries is
                        // non-empty.
                        int pos = (pager.getCurrentItem() + 1) % pager.getAdapter().getCount();
                        // The true argument makes the pager scroll smoothly to the new page.
                        pager.setCurrentItem(pos, true);


                    }
                });
            }
        }
    }

}
