/*
 * Builds and shows a wallet of cards in an expandable list, with a user card from the users table
 * first and then each stored card from fetchCardbk, whose contents depend on the first two
 * characters of its card number. onCreate wires the footer, both refresh gestures, the NFC manager
 * and one broadcast receiver, then fills mItems and creates the adapter. Sync completion and stamp
 * broadcasts make MyReceiver rebuild the list and stop the refresh indicators, while image-update
 * broadcasts replace one card's contents in place. Expanding a card can start NFC for it and
 * collapsing stops it. Callbacks from the card adapters open FullScreenActivity, and results from
 * an external scanner are passed to Utility.analyseQRCode.
 */
package com.telvinia.TelviNia.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renbevex.smarttagsample.Common;
import com.telvinia.TelviNia.App;
import com.telvinia.TelviNia.R;
import com.telvinia.TelviNia.adapters.JazzyCardViewPagerAdapter;
import com.telvinia.TelviNia.adapters.ListCardItemAdapter;
import com.telvinia.TelviNia.adapters.StampAdapter;
import com.telvinia.TelviNia.fragments.RiscattoDialogFragment;
import com.telvinia.TelviNia.fragments.UsaCreditiDialogFragment;
import com.telvinia.TelviNia.model.CardContentItem;
import com.telvinia.TelviNia.model.CardItem;
import com.telvinia.TelviNia.utils.Alert;
import com.telvinia.TelviNia.utils.Alerts;
import com.telvinia.TelviNia.utils.Constants;
import com.telvinia.TelviNia.utils.DropboxCloudManager;
import com.telvinia.TelviNia.utils.MyDb;
import com.telvinia.TelviNia.utils.NFCManager;
import com.telvinia.TelviNia.utils.Sincronizzazione;
import com.telvinia.TelviNia.utils.Utility;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.expandablelistitem.ExpandableListItemAdapter;

import it.willycode.slidingactivities.SlidingActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Activity that also acts as the listener for NFC toasts, stamp clicks, redeem and use-credits
 * dialogs, and full-screen requests from the card pager adapter, so those components call back
 * into this instance.
 */
public class PortaFoglio extends SlidingActivity
        implements NFCManager.ToastListener, StampAdapter.StampClickListener,
        RiscattoDialogFragment.RiscattoFinishListener, UsaCreditiDialogFragment.UsaCreditiFinishListener,
        JazzyCardViewPagerAdapter.fullScreenListener {

    public static double CardImgFactor = 2.76;
    /**
     * Divisor for the stamp image size in the stamp branch; for example, smallerDimension 650
     * gives 650 / 6.5 = 100 pixels.
     */
    public static double StampImgFactor = 6.5;
    /**
     * Id given to the user card; onItemExpanded compares against it so that only this card may
     * start NFC when its code description carries one of the marked prefixes.
     */
    protected static final String TELVINIA = "-111";
    /**
     * Static reference set in onCreate and passed to Alerts in onResume and onPause, so it always
     * points to the most recently created instance.
     */
    static PortaFoglio thisActivity;
    private Typeface HeldustryFTRegular;
    JSONArray card = null;
    JSONArray user = null;
    JSONArray usercard = null;
    private MyDb db;
    protected App mMyApp;
    /**
     * nfc
     */
    private NFCManager mNFCListManager;
    private static int CardImgWidth;
    /**
     * Side length from Utility.getCodeDimmension, used for every generated code bitmap and for the
     * stamp size. It is static and must be set before refreshCardsOnTheList runs, which is why
     * onCreate assigns it before building the list.
     */
    private static int smallerDimension;
    private MyReceiver receiver;
    /**
     * Intermediate copy of the card rows as string maps, replaced on each refresh, so the cursor
     * can be fully read before any bitmaps or files are loaded.
     */
    private ArrayList<HashMap<String, String>> cards;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Backing list for the adapter. refreshCardsOnTheList clears and refills it, and
     * updateCardImages changes an element's contents in place.
     */
    ArrayList<CardItem> mItems = new ArrayList<CardItem>();
    private ListCardItemAdapter listAdapter;
    private ImageButton rightMenuButton;
    private ImageView refreshMenuButton;
    private ListView mCardListView;

    /**
     * Wraps listAdapter so that list items fade in; it is rebuilt together with listAdapter in
     * createAdapter.
     */
    private AlphaInAnimationAdapter alphaInAnimationAdapter;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.portafoglio);
        thisActivity = this;
        // Font loaded once from assets and applied to the footer title.
        HeldustryFTRegular = Typeface.createFromAsset(getAssets(),
                "HeldustryFTRegular.ttf");

        mCardListView = (ListView) findViewById(R.id.cardslistview);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

        /**
         * added footer
         */
        LayoutInflater inflaterFooter = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the footer gets AbsListView.LayoutParams explicitly below;
        // a ListView footer needs that params type.
        View footerView = inflaterFooter.inflate(R.layout.portafoglio_footer,
                null, false);

        TextView footerText = (TextView) footerView
                .findViewById(R.id.title);
        footerText.setTypeface(HeldustryFTRegular);

        // The cast requires the footer layout's background to be a GradientDrawable; its fill is
        // then set to the gray color.
        GradientDrawable gd = (GradientDrawable) footerView.getBackground();
        /**
         * change color of footer
         */
        gd.setColor(this.getResources().getColor(R.color.gray));
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
        footerView.setLayoutParams(params);

        ProgressBar p = new ProgressBar(this);
        mCardListView.setEmptyView(p);
        mCardListView.addFooterView(footerView);
        /**
         * end of footer
         */

        rightMenuButton = (ImageButton) findViewById(R.id.right_menu);
        refreshMenuButton = (ImageView) findViewById(R.id.update);

        /**
         * nfc
         */
        mNFCListManager = new NFCManager(this);
        mNFCListManager.setActivity(this);
        mNFCListManager.setmToastListener(this);
        CardImgWidth = Utility.getCodeDimmension(this);

        // The right menu button works like the back key.
        rightMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Starts a sync that reports through lis, and spins the refresh icon with an infinite
        // repeat while showing the swipe indicator. Both keep running until MyReceiver handles a
        // sync or stamp broadcast.
        refreshMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Sincronizzazione(PortaFoglio.this, true, lis).execute();
                Animation rotation = AnimationUtils.loadAnimation(PortaFoglio.this, R.anim.rotate);
                rotation.setRepeatCount(Animation.INFINITE);
                refreshMenuButton.startAnimation(rotation);
                mSwipeRefreshLayout.setRefreshing(true);
            }
        });

        /**
         * Swype down
         */
        mSwipeRefreshLayout
                .setColorSchemeResources(R.color.red_telvinia,
                        R.color.red_telvinia, R.color.red_telvinia);

        // A pull-down starts the same sync with the same listener but does not rotate the menu
        // icon; the layout shows its own indicator.
        mSwipeRefreshLayout
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh() {
                            new Sincronizzazione(PortaFoglio.this, true, lis).execute();
                    }
                });

        // Tapping the footer opens CardEditActivity for adding a card.
        footerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PortaFoglio.this,
                        CardEditActivity.class);
                startActivity(intent);
            }
        });

        /**
         * broadcast
         */
        db = MyDb.getInstance(this);
        // One receiver instance is registered four times, once per action; MyReceiver tells them
        // apart by the intent action.
        final IntentFilter filter = new IntentFilter(Constants.synchroBroadCastFilter);
        final IntentFilter filter1 = new IntentFilter(Constants.idmBroadCastFilter);
        final IntentFilter filter2 = new IntentFilter(Constants.RegisterBroadCastFilter);
        final IntentFilter filter3 = new IntentFilter(Constants.addBolliniBroadCastFilter);
        receiver = new MyReceiver();
        registerReceiver(receiver, filter);
        registerReceiver(receiver, filter1);
        registerReceiver(receiver, filter2);
        registerReceiver(receiver, filter3);
        /**
         * end
         */
        smallerDimension = Utility.getCodeDimmension(this);
        // Dropbox sync runs only when the constant flag is on and the manager reports a login. An
        // IOException becomes a red toast, and the list is still built afterwards.
        if (Constants.DropBoxSync) {
            DropboxCloudManager dbm = DropboxCloudManager.getDropboxManager(
                    getApplicationContext(), PortaFoglio.this);
            if (dbm.isLoggedIn()) {
                try {
                    dbm.dropboxSync();
                } catch (IOException e) {
                    Utility.showRedToastMessage(this, "Sincronizzazione con Dropbox non riuscita");
                }
            }
        }
        refreshCardsOnTheList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A single unregisterReceiver call drops all four registrations made in onCreate, because
        // Android removes every filter registered for that receiver.
        unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While in the foreground the activity is recorded as current and taken off Alerts;
        // onPause registers it again before calling super.
        App.setCurrentActivity(this);
        Alerts.unregister(thisActivity);
    }

    @Override
    protected void onPause() {
        Alerts.register(thisActivity);
        super.onPause();
    }

    /**
     * carica tutte le card sul listview, effettua controlli di fattibilita e
     * tipiche modalita di fallimento, al fine di garantire che i metodi di
     * lettura successivi abbiano dati non invalidi o nulli.
     */
    private void refreshCardsOnTheList() {
        Cursor c;
        // Cleared first so that repeated calls, from broadcasts or finishRefresh, do not duplicate
        // cards.
        mItems.clear();
        /**
         * scheda utente
         */
        String name = "TelviNia";
        String color = "FF2500";
        // Only the first user row is read. A stored mail equal to the literal string "null" shows
        // as not entered.
        c = db.fetchUsers();
        int idIndex = c.getColumnIndex("userid");
        int mailIndex = c.getColumnIndex("usermail");
        if (c.getCount() != 0) {
            c.moveToFirst();
            String mail = c.getString(mailIndex);
            String idUser = c.getString(idIndex);
            String subtitle;
            if (!mail.equals("null")) {
                subtitle = "E-mail: " + mail;
            } else {
                subtitle = "E-mail: Non inserita";
            }
            ArrayList<CardContentItem> it = new ArrayList<CardContentItem>();
            // The bitmap is generated from idUser prefixed with two spaces, while the item
            // description stores the code type's two-character prefix followed by idUser.
            // onItemExpanded later looks for such prefixes in that description.
            Bitmap bmp1 = Utility.getBitmapCodeFromCardId("  " + idUser,
                    Constants.CardType.QRCODE.first2Chars, smallerDimension);
            Bitmap bmp2 = Utility.getBitmapCodeFromCardId("  " + idUser,
                    Constants.CardType.CODE128EAN128.first2Chars, smallerDimension);
            it.add(new CardContentItem(bmp1, Constants.CardType.QRCODE.first2Chars
                    + idUser));// qr code
            it.add(new CardContentItem(bmp2, Constants.CardType.CODE128EAN128.first2Chars
                    + idUser));// barcode
            // The user card uses the TELVINIA id, the literal "null" as its expiry and the fixed
            // color "#FF2500".
            CardItem tmpCard = new CardItem(TELVINIA, name, subtitle,
                    "null", "#" + color, it, false);
            if (tmpCard != null)
                mItems.add(tmpCard);
        }
        c.close();
        /**
         * schede registrate
         */

        cards = new ArrayList<HashMap<String, String>>();
        String cardholderValue = "true";
        // Cards are fetched with the value "true", and the column indexes are resolved once before
        // the rows are read.
        c = db.fetchCardbk(cardholderValue);
        int cardnameIndex = c.getColumnIndex("cardname");
        int cardbackgroundIndex = c.getColumnIndex("cardbackground");
        int cardpointallIndex = c.getColumnIndex("cardpointall");
        int cardsavedIndex = c.getColumnIndex("cardsaved");
        int cardsavedallIndex = c.getColumnIndex("cardsavedall");
        int cardexpireIndex = c.getColumnIndex("cardexpire");
        int cardnumberIndex = c.getColumnIndex("cardnumber");
        int cardmaxstampIndex = c.getColumnIndex("cardmaxstamp");
        int carddataIndex = c.getColumnIndex("carddata");
        idIndex = c.getColumnIndex("cardID");

        // The first loop copies every row into a map. The second loop builds the CardItems, and
        // the cursor is closed only after both.
        if (c.getCount() != 0) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                HashMap<String, String> card = new HashMap<String, String>();
                card.put("cardname", c.getString(cardnameIndex));
                card.put("cardbackground", c.getString(cardbackgroundIndex));
                card.put("cardnumber", c.getString(cardnumberIndex));
                card.put("cardpointall", c.getString(cardpointallIndex));
                card.put("cardsaved", c.getString(cardsavedIndex));
                card.put("cardsavedall", c.getString(cardsavedallIndex));
                card.put("cardexpire", c.getString(cardexpireIndex));
                card.put("cardmaxstamp", c.getString(cardmaxstampIndex));
                card.put("carddata", c.getString(carddataIndex));
                card.put("cardID", c.getString(idIndex));

                cards.add(card);
                c.moveToNext();
            }

            int p = 0;
            for (HashMap<String, String> mCard : cards) {
                p++;
                // Logs progress as position over total, for example "3/7".
                Log.d("usercard", p + "/" + cards.size());

                String cname = mCard.get("cardname");
                String colorb = mCard.get("cardbackground");
                String cNumber = mCard.get("cardnumber");
                String cPointAll = mCard.get("cardpointall");
                String cSaved = mCard.get("cardsaved");
                String cSavedAll = mCard.get("cardsavedall");
                String cExpire = mCard.get("cardexpire");
                String cMaxStamp = mCard.get("cardmaxstamp");
                String cData = mCard.get("carddata");
                String cId = mCard.get("cardID");

                ArrayList<CardContentItem> items = new ArrayList<CardContentItem>();
                String subtitle;

                // An empty or null number becomes "@@" so that substring(0, 2) has two characters.
                // Missing points and savings default to "0" and missing credit to "0.00".
                if (cNumber == null || cNumber.equals(""))
                    cNumber = "@@";
                if (cPointAll == null)
                    cPointAll = "0";
                if (cSavedAll == null)
                    cSavedAll = "0";
                if (cSaved == null)
                    cSaved = "0.00";

                // The two-character prefix picks the branch. The stamp, yes-no and cashback types
                // each get their own layout, and any other prefix is treated as a plain code card.
                String CardType = cNumber.substring(0, 2);
                CardItem tmpCard;
                if (CardType.equals(Constants.CardType.RaccoltaBollini.first2Chars)) {

                    // The stamp count is the number after the prefix. For example, count "3" with
                    // cardmaxstamp "10" gives "Hai 3 bollini su 10", num 3 and maxnum 10. A
                    // non-numeric value makes Integer.valueOf throw NumberFormatException.
                    subtitle = "Hai "
                            + cNumber.substring(2)
                            + " bollini su "
                            + cMaxStamp;

                    int num = Integer.valueOf(cNumber.substring(2));
                    int maxnum = Integer.valueOf(cMaxStamp);
                    int[] res = Utility.DisegnoStampCard(num, maxnum);

                    // With zero stamps only a hint text is added. Otherwise the stamp grid and the
                    // carddata text are added only when a back image loads and res[2] is not zero.
                    if (num == 0) {
                        String noBollini = "Chiedi alla cassa come aggiungere bollini";
                        items.add(new CardContentItem(noBollini, false, true, false, false));
                    } else {
                        CardContentItem retro = Utility.LoadRetroImageFromSD(cId, this);
                        if (retro != null && res[2] != 0) {
                            items.add(new CardContentItem(cId, res[0], res[1],
                                    res[2], (int) (smallerDimension / StampImgFactor),
                                    retro.getImg()));
                            items.add(new CardContentItem(cData, false, false, false, true));
                        }
                    }
                    // The front image and the description file are appended after the stamp
                    // content when they exist.
                    CardContentItem front = Utility.LoadFrontImageFromSD(cId, this);
                    if (front != null) {
                        items.add(front);
                    }

                    String descr = Utility.LoadDescrFromSD(this, cId);
                    if (descr != null) {
                        items.add(new CardContentItem(descr, false, true, false, false));
                    }


                    tmpCard = new CardItem(cId, cname, subtitle, cExpire,
                            "#" + colorb, items);
                } else if (CardType.equals(Constants.CardType.CardNumberYesNo.first2Chars)) {
                    subtitle = cPointAll + "pt - " + cSavedAll + "€ Risparmiati";
                    String number = cNumber.substring(2);
                    if (!number.equals("")) {
                        items.add(new CardContentItem(number, false, false, true, false));
                    }

                    ArrayList<CardContentItem> imgs = Utility
                            .LoadImagesFromSD(this, cId);

                    items.addAll(imgs);

                    String descr = Utility.LoadDescrFromSD(this, cId);
                    if (descr != null) {
                        items.add(new CardContentItem(descr, false, true, false, false));
                    }
                    tmpCard = new CardItem(cId, cname, subtitle, cExpire,
                            "#" + colorb, items);
                } else if (CardType.equals(Constants.CardType.CASHBACK.first2Chars)
                        || CardType.equals(Constants.CardType.CASHBACK1.first2Chars)) {
                    subtitle = cSavedAll + "€ Risparmiati";
                    String desc = "Hai " + cSaved + " crediti disponibili.";

                    items.add(new CardContentItem(cId, desc, CardType, cSaved, cSavedAll, true));
                    items.add(new CardContentItem(cData, false, false, false, true));

                    cNumber = cNumber.substring(2);
                    Bitmap bmp = Utility.getBitmapCodeFromCardId(cNumber,
                            cNumber.substring(0, 2), smallerDimension);
                    items.add(new CardContentItem(bmp, cNumber));

                    ArrayList<CardContentItem> imgs = Utility
                            .LoadImagesFromSD(this, cId);
                    items.addAll(imgs);

                    String descr = Utility.LoadDescrFromSD(this, cId);
                    if (descr != null) {
                        items.add(new CardContentItem(descr, false, true, false, false));
                    }
                    tmpCard = new CardItem(cId, cname, subtitle, cExpire, "#" + colorb, items);
                } else {
                    subtitle = cPointAll + "pt - " + cSavedAll + "€ Risparmiati";

                    Bitmap bmp = Utility.getBitmapCodeFromCardId(cNumber,
                            CardType, smallerDimension);
                    items.add(new CardContentItem(bmp, cNumber));

                    ArrayList<CardContentItem> imgs = Utility
                            .LoadImagesFromSD(this, cId);
                    items.addAll(imgs);

                    String descr = Utility.LoadDescrFromSD(this, cId);
                    if (descr != null) {
                        items.add(new CardContentItem(descr, false, true,
                                false, false));
                    }
                    tmpCard = new CardItem(cId, cname, subtitle, cExpire,
                            "#" + colorb, items);
                }
                if (tmpCard != null)
                    mItems.add(tmpCard);
            }
        }
        c.close();
        // A new adapter replaces the list's adapter on every refresh, so listAdapter always wraps
        // the current mItems.
        createAdapter();
    }

    /**
     * Builds the adapter chain (card adapter, fade-in wrapper, ListView) and installs the expand
     * and collapse handling that starts and stops NFC.
     */
    private void createAdapter() {
        listAdapter = new ListCardItemAdapter(PortaFoglio.this, mItems);
        alphaInAnimationAdapter = new AlphaInAnimationAdapter(listAdapter);
        alphaInAnimationAdapter.setAbsListView(mCardListView);
        // The first visible items wait 500 ms before fading in.
        alphaInAnimationAdapter.getViewAnimator().setInitialDelayMillis(500);
        mCardListView.setAdapter(alphaInAnimationAdapter);

        // The ListViewAnimations expandable adapter allows at most one expanded item at a time;
        // expanding another collapses the earlier one.
        listAdapter.setLimit(1);

        listAdapter
                .setExpandCollapseListener(new ExpandableListItemAdapter.ExpandCollapseListener() {

                    @Override
                    public void onItemExpanded(int position) {
                        listAdapter.getLis().expand(position);

                        // NFC is stopped before deciding, so at most the newly expanded card keeps
                        // it running.
                        mNFCListManager.stopNfcAdapter();
                        CardItem item = listAdapter.getItem(position);

                        boolean NFC = false;
                        if (item.getId().equals(TELVINIA))
                            NFC = true;

                        ArrayList<CardContentItem> contents = item.getContents();
                        // Only the first content item that has a code decides, and the loop breaks
                        // there even when its description is null. Descriptions containing "$$",
                        // "@@", the QR prefix, "**QR" or "*+QR" start NFC only for the user card,
                        // and any other code starts it for every card. For example, a card stored
                        // with an empty number has the description "@@" and never starts NFC.
                        for (CardContentItem c : contents) {
                            if (c.HAS_CODE) {
                                String n = c.getCardDesc();
                                if (n != null) {
                                    if (n.contains("$$") || n.contains("@@") || n.contains(Constants.CardType.QRCODE.first2Chars)
                                            || n.contains("**QR") || n.contains("*+QR")) {
                                        if (NFC) {
                                            Common.addLogi("start adapter");
                                            mNFCListManager.startNfcAdapter();
                                            mNFCListManager.onClick(item);
                                        }
                                    } else {
                                        Common.addLogi("start adapter");
                                        mNFCListManager.startNfcAdapter();
                                        mNFCListManager.onClick(item);
                                    }
                                }
                                break;
                            }
                        }
                    }

                    @Override
                    public void onItemCollapsed(int position) {
                        // Collapsing always stops NFC, guarded against a missing manager.
                        listAdapter.getLis().collapse(position);
                        Common.addLogi("stop adapter");
                        if (mNFCListManager != null)
                            mNFCListManager.stopNfcAdapter();
                    }
                });
    }

    /**
     * Sync and stamp broadcasts rebuild the list and stop the refresh icon and swipe indicator.
     * Register broadcasts redirect to registration. Image broadcasts update one card whose id
     * comes from the "c2card" extra with "_back" removed, so "42_back" becomes "42".
     */
    public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Constants.synchroBroadCastFilter) ||
                    intent.getAction().equals(Constants.addBolliniBroadCastFilter)) {
                Utility.showNotification();
                refreshCardsOnTheList();
                listAdapter.notifyDataSetChanged();
                DateUtils.formatDateTime(getApplicationContext(),
                        System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                refreshMenuButton.clearAnimation();
                mSwipeRefreshLayout.setRefreshing(false);


            } else if (intent.getAction().equals(Constants.RegisterBroadCastFilter)) {
                Utility.redirect2Register(PortaFoglio.this);
            } else if (intent.getAction().equals(Constants.idmBroadCastFilter)) {
                updateCardImages(intent.getStringExtra("c2card").replace("_back", ""));
            }
        }
    }

    /**
     * Replaces the contents of the first card whose id matches with contents rebuilt from its
     * database row, then notifies the adapter even when nothing matched.
     */
    public void updateCardImages(String cardId) {
        for (CardItem card : mItems) {
            if (card.getId().equals(cardId)) {
                card.setContents(Utility.getContentItem(Utility.getCardFromDb(this, cardId), this));
                break;
            }
        }
        listAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        Common.addLogi("onNewIntent");
        // NFC intents that reach the running activity are handed to the manager.
        mNFCListManager.mangageNfcIntent(intent);
    }

    @Override
    public void toastThisMsg(String msg) {
        Utility.showRedToastMessage(this, msg);
    }

    /**
     * Sync callback. Both paths broadcast the shop and sync actions, and the sync action is what
     * makes MyReceiver refresh this list and stop the refresh animations.
     */
    Sincronizzazione.SincrofinishListener lis = new Sincronizzazione.SincrofinishListener() {

        @Override
        public void finishWithRedirect() {
            // notify the register redirect
            Intent intent = new Intent();
            // The register action is sent first, so this activity's receiver starts the
            // registration redirect before the shop and sync broadcasts go out.
            intent.setAction(Constants.RegisterBroadCastFilter);
            sendBroadcast(intent);

            // notify the shop
            intent = new Intent(Constants.ShopBroadCastFilter);
            sendBroadcast(intent);
            // refresh this activity
            intent = new Intent(Constants.synchroBroadCastFilter);
            sendBroadcast(intent);
        }

        @Override
        public void finish() {
            Intent intent = new Intent();
            intent.setAction(Constants.synchroBroadCastFilter);
            sendBroadcast(intent);
            intent = new Intent(Constants.ShopBroadCastFilter);
            sendBroadcast(intent);
        }

    };

    /**
     * metodi di RiscattoFinish Listener
     */
    @Override
    public void finishRefresh() {
        // Rebuilds the list after a redemption and tells the shop screen to update; the refresh
        // indicators are not touched here.
        Utility.showNotification();

        refreshCardsOnTheList();
        // aggiorna shop activity
        final Intent intent = new Intent();
        intent.setAction(Constants.ShopBroadCastFilter);
        sendBroadcast(intent);
    }

    @Override
    public void addBollini() {
        // The scanner is launched only on devices with a camera, with request code 0. If no app
        // handles the scan action, the same warning alert is shown as for a device without a
        // camera.
        final PackageManager packageManager = getPackageManager();
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            final Intent intent = new Intent(
                    "com.google.zxing.client.android.SCAN");
            intent.putExtra("SCAN_MODE", "SCAN_MODE");
            try {
                startActivityForResult(intent, 0);
            } catch (ActivityNotFoundException e) {
                final Alert a = new Alert(this, "Attenzione", "Non puoi usare questa funzione su questo dispositivo.", "OK");
                a.show();
            }
        } else {
            final String title = "Attenzione";
            final String msg = "Non puoi usare questa funzione su questo dispositivo.";
            final Alert a = new Alert(this, title, msg, "OK");
            a.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 0 matches addBollini. A successful scan passes the text and its format to
        // Utility.analyseQRCode, and a cancel is only logged.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                final String contents = intent.getStringExtra("SCAN_RESULT");
                final String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
                Utility.analyseQRCode(contents, format, this);
            } else if (resultCode == RESULT_CANCELED) {
                // Handle cancel
                Log.i("App", "Scan unsuccessful");
            }
        }
    }

    /**
     * implements
     */
    @Override
    public void fullScreen(String data) {
        Intent i = new Intent();
        i.setClass(this, FullScreenActivity.class);
        // Unlike the other full-screen methods, this one sets no "FROM" extra.
        i.putExtra("fullscreen_text", data);
        startActivity(i);
    }

    @Override
    public void codeFullScreen(String data, String name) {
        Intent i = new Intent();
        i.setClass(this, FullScreenActivity.class);
        i.putExtra("code", data);
        i.putExtra("c2name", name);
        i.putExtra("FROM", PortaFoglio.class.getSimpleName());
        startActivity(i);
    }

    @Override
    public void ImageFullScreen(Bitmap img) {
        Intent i = new Intent();
        i.setClass(this, FullScreenActivity.class);
        i.putExtra("img", true);
        // The bitmap is handed over through FullScreenActivity's static field instead of the
        // intent, and it is set before startActivity so the new activity can read it.
        FullScreenActivity.bitmap = img;
        i.putExtra("FROM", PortaFoglio.class.getSimpleName());
        startActivity(i);
    }

    @Override
    public void StampFullScreen(String cardDesc, Bitmap img, int cardcolor,
                                String id) {
        Intent i = new Intent();
        i.setClass(this, FullScreenActivity.class);
        i.putExtra("fullscreen_stamp", cardDesc);
        i.putExtra("color", cardcolor);
        i.putExtra("c2id", id);
        // As in ImageFullScreen, the stamp bitmap goes through the static field, while the
        // description, color and card id travel as extras.
        FullScreenActivity.bitmap = img;
        i.putExtra("FROM", PortaFoglio.class.getSimpleName());
        startActivity(i);

    }

    @Override
    public void StampListFullScreen(String cardDesc) {
        Intent i = new Intent();
        i.setClass(this, FullScreenActivity.class);
        i.putExtra("full_stamp_list", cardDesc);
        i.putExtra("FROM", PortaFoglio.class.getSimpleName());
        startActivity(i);
    }

    @Override
    public void TextFullScreen(String cardDesc) {
        Intent i = new Intent();
        i.setClass(this, FullScreenActivity.class);
        i.putExtra("fullscreen_text", cardDesc);
        i.putExtra("FROM", PortaFoglio.class.getSimpleName());
        startActivity(i);
    }

    @Override
    public void addCredits() {
        // Using credits follows the same scan flow as adding stamps.
        addBollini();
    }
}
