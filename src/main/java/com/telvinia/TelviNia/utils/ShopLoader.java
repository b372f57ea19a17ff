/*
 * Loads nearby shops from a web endpoint and hands them to a listener as a list of Shop items. A
 * start overload sets the category, refresh and long-task flags, then setupLink finds a position
 * and passes it to Load. The position comes from the cached one, a live GPS fix, or the last saved
 * location if the user agrees. Load builds the query URL and runs LoadShopItemsTask, which fetches
 * and parses JSON off the main thread and reduces the outcome to a result code. onPostExecute then
 * delivers either the parsed shops or one error-flagged Shop whose name carries the message. The
 * loader and its inner task share the position, URL, flags and result lists through fields, so
 * each new Load cancels any unfinished task.
 */
package com.telvinia.TelviNia.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;

import com.telvinia.TelviNia.R;
import com.telvinia.TelviNia.model.Shop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopLoader {
    /**
     * Set by the id-based start overloads and never cleared in this class, so once true every
     * later fetch by this loader uses the JSONParser overload that takes MAX_LENGHT.
     */
    private boolean LONG_TASK;
    private LoadShopItemsTask mLoadShopItemsTask;
    /**
     * Built by Load and read by doInBackground; the task is executed with no arguments, so this
     * URL must be set before execute.
     */
    private String LINK_Shop;
    private OnShopItemsLoadFinishListener mListener;
    /**
     * Filled only in the success branch of the task, then extended with the colored and grey lists
     * before being handed to the listener.
     */
    private ArrayList<Shop> AllDeviceItemsList;
    private ArrayList<Shop> ColorDevicesList;
    /**
     * Every parsed shop goes into ColorDevicesList, gray ones included, so nothing in this class
     * adds to GreyDevicesList; it is only reset and appended after the colored list.
     */
    private ArrayList<Shop> GreyDevicesList;
    private Activity mCtx;
    /**
     * A "lat,lng" string written by Load; once non-null, setupLink reuses it instead of asking for
     * a new GPS fix.
     */
    String myGps;
    String uuid;
    private String CATEGORY = "";
    /**
     * Value sent as the URL's c parameter; null unless given to the three-argument constructor, in
     * which case Load fills it with the first position it uses and keeps it.
     */
    String cGps;
    private final String NO_CATEGORY = "no_category";
    private boolean FORCE_REFRESH;
    private final String NO_ID = "no_id";
    String dLng;
    String dLat;

    public ShopLoader(Activity ctx, OnShopItemsLoadFinishListener listener) {
        LONG_TASK = false;
        mCtx = ctx;
        mListener = listener;
        // The device uuid is read from the database once and sent with every request this loader
        // makes.
        uuid = Utility.LoadUIIDFromDb(mCtx);
        ColorDevicesList = new ArrayList<>();
        GreyDevicesList = new ArrayList<>();
        cGps = null;
    }

    /**
     * Without forceRefresh, Load only fetches when the local shop table is empty, so when shops
     * are cached the listener gets no callback at all.
     */
    public void start(boolean forceRefresh) {
        this.CATEGORY = NO_CATEGORY;
        FORCE_REFRESH = forceRefresh;
        setupLink(NO_ID);
    }

    /**
     * An id lookup always fetches and switches this loader to the long-task request.
     */
    public void start(String id) {
        this.CATEGORY = NO_CATEGORY;
        LONG_TASK = true;
        FORCE_REFRESH = true;
        setupLink(id);
    }

    /**
     * The categoria argument is not read; any value selects the "_pj" category suffix.
     */
    public void start(Constants.CategoriaNegozi categoria) {
        this.CATEGORY = "_pj";
        FORCE_REFRESH = true;
        setupLink(NO_ID);
    }

    public void start(Constants.CategoriaNegozi categoria, String id) {
        this.CATEGORY = "_pj";
        LONG_TASK = true;
        FORCE_REFRESH = true;
        setupLink(id);
    }

    /**
     * True when fetchNEGOZI returns at least one row; the cursor is closed before returning.
     */
    private boolean shopsPresentsInDb() {
        boolean present = false;

        MyDb db = MyDb.getInstance(mCtx);
        Cursor c = db.fetchNEGOZI();
        if (c.getCount() != 0) present = true;
        c.close();

        return present;
    }

    /**
     * Sends a one-element list holding an error-flagged placeholder, so the listener still gets a
     * callback when no position is available.
     */
    public void loadNoGPSItem() {
        Shop tmp = new Shop();
        tmp.setHasError(true);
        tmp.setC2name("Nessuna posizione GPS conosciuta");
        AllDeviceItemsList = new ArrayList<>();
        AllDeviceItemsList.add(tmp);
        mListener.OnShopItemsLoadFinish(AllDeviceItemsList);
    }

    /**
     * Its fields hold result codes and the distance reported by the server; doInBackground returns
     * one of these codes and onPostExecute maps it to a message.
     */
    private class LoadShopItemsTask extends AsyncTask<String, String, String> {

        private final static String ESITO_WEB_LOGIN = "web_login";
        private final static String ESITO_NO_ITEM = "no_item";
        private final static String ESITO_NO_ITEM_MAX_DISTANCE = "no_item_max_distance";
        private final static String ESITO_NO_INTERNET = "no_internet";
        private final static String ESITO_LIMIT = "limit";
        private final static String ESITO_REDIRECT = "redirect";
        private final static String ESITO_SUCCESS = "success";
        private JSONParser jParser;
        private int max_distance;
        /**
         * Caps how many shops are parsed and is also the value passed to JSONParser on long tasks.
         */
        private final static int MAX_LENGHT = 60000;
        /**
         * Only set false when the thread is interrupted during the per-shop sleep, which happens
         * when Load cancels this task with cancel(true).
         */
        private volatile boolean running = true;

        @Override
        protected void onPreExecute() {
            GreyDevicesList = new ArrayList<>();
        }

        @Override
        protected String doInBackground(String... arg0) {
            String esito;

            if (!running) {
                esito = "";
            } else if (!Utility.isInternetOn(mCtx)) {
                esito = ESITO_NO_INTERNET;
            } else {
                jParser = new JSONParser();
                JSONObject json;
                System.out.println(LINK_Shop);

                // Long tasks call the overload taking MAX_LENGHT; all others call the boolean
                // overload with false.
                if (LONG_TASK) {
                    json = jParser.getJSONFromUrl(LINK_Shop, MAX_LENGHT);
                } else {
                    json = jParser.getJSONFromUrl(LINK_Shop, false);
                }
                // Checked again after the blocking fetch because the task may have been replaced
                // meanwhile; an empty string matches none of the cases in onPostExecute.
                if (!running) {
                    esito = "";
                } else if (json != null) {
                    try {

                        // A web_login key wins over an error key, and an error key is reported as
                        // no internet.
                        if (!json.isNull(ESITO_WEB_LOGIN)) {
                            esito = ESITO_WEB_LOGIN;
                        } else if (!json.isNull("error")) {
                            esito = ESITO_NO_INTERNET;
                        } else {
                            int success = json.getInt("success");

                            // success codes: 0 means nothing within maxdistance km, 1 carries the
                            // shop array, 2 means the daily request limit, 3 an unknown user; any
                            // other value counts as no shops.
                            if (success == 0) {
                                max_distance = json.getInt("maxdistance");
                                GreyDevicesList = new ArrayList<>();
                                ColorDevicesList = new ArrayList<>();
                                esito = ESITO_NO_ITEM_MAX_DISTANCE;
                            } else if (success == 1) {
                                final JSONArray shops = json
                                        .getJSONArray("c2company");
                                AllDeviceItemsList = new ArrayList<>();
                                GreyDevicesList = new ArrayList<>();
                                ColorDevicesList = new ArrayList<>();

                                int max_lenth = shops.length();

                                // Takes the smaller of the array length and MAX_LENGHT: 70000
                                // entries parse 60000 shops, 50 entries parse all 50.
                                if (max_lenth < MAX_LENGHT)
                                    max_lenth = shops.length();
                                else
                                    max_lenth = MAX_LENGHT;

                                for (int i = 0; i < max_lenth; i++) {

                                    try {
                                        // The 1 ms pause gives cancel(true) a point to interrupt
                                        // the loop; an interrupt makes the task return an empty
                                        // result and drop the partial list.
                                        Thread.sleep(1);
                                    } catch (InterruptedException e) {
                                        running = false;
                                    }
                                    if (!running) {
                                        return "";
                                    }
                                    // getString throws JSONException when any field is missing,
                                    // which abandons the whole list and reports no shops.
                                    JSONObject c = shops.getJSONObject(i);
                                    Shop shop = new Shop();
                                    shop.setC2id(c.getString("c2id"));
                                    shop.setC2gps(c.getString("c2gps"));
                                    shop.setC2typeid(c.getString("c2typeid"));
                                    shop.setC2promoid(c.getString("c2promoid"));
                                    shop.setC2eternal(c.getString("c2external"));
                                    shop.setC2card(c.getString("c2card"));
                                    shop.setC2shadow(c.getString("c2shadow"));
                                    shop.setC2name(Html.fromHtml(
                                            c.getString("c2name")).toString());
                                    shop.setC2maxdiscount(c
                                            .getString("c2maxdiscount"));
                                    shop.setMygps(myGps);

                                    // For example, c2card "3,7,9" splits into three ids; if the
                                    // user's card ids include "7", one id remains after retainAll
                                    // and the shop takes the color for its c2typeid.
                                    String[] cardIds = shop.getC2card().split(",");
                                    List<String> idList = new ArrayList<>(
                                            Arrays.asList(cardIds));

                                    // shops accepting one of the user's cards get their type color
                                    idList.retainAll(Constants.UserCardId);
                                    if (!idList.isEmpty()) {
                                        int color = Utility
                                                .findShopColor(shop.getC2typeid());
                                        shop.setShopColor(color);
                                    } else {
                                        int color = mCtx.getResources().getColor(
                                                R.color.gray);
                                        shop.setShopColor(color);
                                    }
                                    // The server's order is kept and gray shops are added to this
                                    // same list.
                                    ColorDevicesList.add(shop);
                                }
                                esito = ESITO_SUCCESS;
                            } else if (success == 2) {
                                GreyDevicesList = new ArrayList<>();
                                ColorDevicesList = new ArrayList<>();
                                // Alert
                                Alert.OkListener okListener = new Alert.OkListener() {

                                    @Override
                                    public void yesClicked() {
                                    }

                                    @Override
                                    public String getOK() {
                                        return "Si";
                                    }

                                    @Override
                                    public String getCancel() {
                                        return "No";
                                    }
                                };
                                // The dialog must be built on the UI thread because doInBackground
                                // runs on a worker thread; its yes action does nothing.
                                mCtx.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Alert alert = new Alert(
                                                mCtx,
                                                "Numero di richieste giornaliere superato",
                                                "Hai superato il numero di richieste giornalieri, vuoi aumentare i tuoi limiti? ",
                                                okListener);
                                        alert.show();
                                    }
                                });
                                // end alert
                                esito = ESITO_LIMIT;
                            } else if (success == 3) {
                                GreyDevicesList = new ArrayList<>();
                                ColorDevicesList = new ArrayList<>();
                                esito = ESITO_REDIRECT;
                            } else {
                                GreyDevicesList = new ArrayList<>();
                                ColorDevicesList = new ArrayList<>();
                                esito = ESITO_NO_ITEM;
                            }
                        }
                    } catch (JSONException e) {
                        // Any malformed response clears both lists and ends up as the no-shops
                        // message.
                        Log.d("SHOPLOADER", e.getMessage());
                        GreyDevicesList = new ArrayList<>();
                        ColorDevicesList = new ArrayList<>();
                        esito = ESITO_NO_ITEM;
                    }
                } else
                    esito = ESITO_NO_INTERNET;
            }
            return esito;
        }

        @Override
        protected void onPostExecute(String result) {

            // The error placeholder is built for every result but only delivered when both lists
            // are empty.
            Shop tmp = new Shop();
            tmp.setHasError(true);
            if (result != null) {
                if (result.equals(ESITO_NO_INTERNET)) {
                    tmp.setC2name("Nessuna connesione internet");
                } else if (result.equals(ESITO_NO_ITEM)) {
                    tmp.setC2name("Nessun negozio");
                } else if (result.equals(ESITO_NO_ITEM_MAX_DISTANCE)) {
                    tmp.setC2name("Nessun negozio entro " + max_distance + " Km");
                } else if (result.endsWith(ESITO_WEB_LOGIN)) {
                    tmp.setC2name("accedi a Internet via Web Login");
                    // The web-login dialog is offered only when the active network is WiFi; on
                    // other networks only the message item is shown.
                    ConnectivityManager cm = (ConnectivityManager) mCtx
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    boolean isWiFi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
                    if (isWiFi)
                        Utility.webLoginDialog(mCtx);

                } else if (result.equals(ESITO_REDIRECT)) {
                    tmp.setC2name("Utente Sconociuto");
                    mCtx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utility.redirect2Register(mCtx);
                        }
                    });
                }
                // A cancelled task delivers nothing, so only the most recent task reaches the
                // listener.
                if (!mLoadShopItemsTask.isCancelled()) {
                    if (mListener != null) {
                        if (GreyDevicesList.isEmpty()
                                && ColorDevicesList.isEmpty()) {
                            AllDeviceItemsList = new ArrayList<>();
                            AllDeviceItemsList.add(tmp);
                            mListener
                                    .OnShopItemsLoadFinish(AllDeviceItemsList);
                        } else {
                            // Colored shops come first, then grey ones, added after the entries
                            // already in AllDeviceItemsList.
                            AllDeviceItemsList.addAll(ColorDevicesList);
                            AllDeviceItemsList.addAll(GreyDevicesList);
                            mListener
                                    .OnShopItemsLoadFinish(AllDeviceItemsList);
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    /**
     * Lets the caller fix the c parameter instead of taking it from the first position used.
     */
    public ShopLoader(Activity ctx, OnShopItemsLoadFinishListener listener,
                      String gps) {
        this(ctx, listener);
        cGps = gps;
    }

    /**
     * Resolves coordinates and then calls Load with them; without a cached position the lookup may
     * wait on the user's answer, so Load can run later from a dialog callback.
     */
    private void setupLink(final String id) {

        if (myGps != null) {

            // myGps is always written by Load as "lat,lng", so the split yields latitude then
            // longitude.
            String[] coords = myGps.split(",");
            Load(coords[0], coords[1], id);

        } else {
            // Runs on the UI thread because the GPS setup and the alerts are done there.
            mCtx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Location mLoc = Utility.setupGPS(mCtx, true);

                    if (mLoc == null) {// no current GPS fix: offer the last saved position
                        String title = "Posizione GPS sconosciuta";
                        String message = "Non troviamo la tua posizione, vuoi usare l'ultima salvata ?";
                        Alert.BListener okLis = new Alert.BListener() {
                            @Override
                            public String getB() {
                                return "SI";
                            }

                            @Override
                            public void bClicked() {

                                // The saved position comes back as latitude and longitude; if
                                // either is null, the user sees a notice and the listener gets the
                                // no-GPS placeholder.
                                String[] loc = Utility
                                        .loadLocationFromDb(mCtx);
                                dLat = loc[0];
                                dLng = loc[1];

                                if (dLat != null && dLng != null)
                                    Load(dLat, dLng, id);
                                else {
                                    String ok = "OK";
                                    Alert alert = new Alert(mCtx,
                                            "Posizione sconosciuta",
                                            "nessuna posizione registrata", ok);

                                    alert.show();
                                    loadNoGPSItem();
                                }
                            }
                        };

                        // Declining the saved position also ends with the no-GPS placeholder, so
                        // the listener is still called.
                        Alert.BListener noLis = new Alert.BListener() {

                            @Override
                            public String getB() {
                                return "NO";
                            }

                            @Override
                            public void bClicked() {
                                loadNoGPSItem();
                            }
                        };
                        Alert alert = new Alert(mCtx, title, message, okLis, noLis);

                        alert.show();
                    } else {
                        String mLat = Double.toString(mLoc.getLatitude());
                        String mLng = Double.toString(mLoc.getLongitude());

                        Load(mLat, mLng, id);
                    }
                }
            });
        }

    }

    public void Load(String mLat, String mLng, String id) {

        // Cached here, so later start calls on this loader skip the GPS lookup and reuse this
        // position.
        myGps = mLat + "," + mLng;

        String cardId;
        // The search radius is always sent as "1.0".
        String raggio = "1.0";
        // An id of "42" becomes card=[]42; NO_ID sends an empty card value. The category works the
        // same way: "_pj" becomes categ=[]_pj.
        if (id.equals(NO_ID))
            cardId = "";
        else
            cardId = "[]" + id;
        String category;
        if (CATEGORY.equals(NO_CATEGORY)) {
            category = "";
        } else
            category = "[]" + CATEGORY;

        if (cGps == null)
            cGps = myGps;

        // For example, Load("45.1", "9.2", NO_ID) with no category and no fixed c value appends
        // uuid=…&gps=45.1,9.2&c=45.1,9.2&n=&i=&r=1.0&q=&categ=&card= to the endpoint.
        LINK_Shop = Constants.LINK_MarkerMappa + "uuid=" + uuid + "&gps="
                + mLat + "," + mLng + "&c=" + cGps + "&n=&i=&r="
                + raggio + "&q=&categ=" + category + "&card=" + cardId;

        if (mLat != null || mLng != null) {

            // An unfinished earlier task is cancelled with interruption so its results are
            // discarded before the new one starts.
            if (mLoadShopItemsTask != null
                    && mLoadShopItemsTask.getStatus() != AsyncTask.Status.FINISHED)
                mLoadShopItemsTask.cancel(true);

            if (FORCE_REFRESH) {
                mLoadShopItemsTask = new LoadShopItemsTask();
                mLoadShopItemsTask.execute();
            } else {
                if (!shopsPresentsInDb()) {
                    mLoadShopItemsTask = new LoadShopItemsTask();
                    mLoadShopItemsTask.execute();
                }
            }
        }
    }

    /**
     * Receives either the parsed shops or a single Shop with hasError set whose name holds the
     * message to show.
     */
    public interface OnShopItemsLoadFinishListener {
        void OnShopItemsLoadFinish(ArrayList<Shop> result);
    }

}
