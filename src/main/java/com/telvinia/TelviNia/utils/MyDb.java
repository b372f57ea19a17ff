/*
 * Keeps one local SQLite database for the app, with fifteen tables holding cached map areas,
 * shops, promotions, loyalty cards and the user record, and gives each table its own small set of
 * insert, fetch and delete-all methods. Callers get the shared helper from getInstance, which also
 * opens the writable handle stored in mDb; every data method goes through mDb, so after close()
 * getInstance must be called again before any other method. Each table's columns are spelled
 * twice, once in its CREATE TABLE string and once in a nested metadata class, and the two
 * spellings must stay equal. All values are stored as text, including flags, counters and amounts.
 */
package com.telvinia.TelviNia.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class MyDb extends SQLiteOpenHelper {

	/**
	 * File name that SQLiteOpenHelper opens under the app's database directory; changing it makes
	 * the helper start from a new, empty database instead of the existing one.
	 */
	private static final String DB_NAME = "menopercentodb";
	/**
	 * Opening a file whose stored version is lower than this value makes SQLiteOpenHelper call
	 * onUpgrade with the old and new numbers; onUpgrade only reacts to the pair 1 and 2, so any
	 * other version change runs no schema statements.
	 */
	private static final int DB_VERSION = 2;
	Context mContext;
	/**
	 * Writable handle shared by every data method; open() sets it and getInstance refreshes it on
	 * each call, so it is never read before the first getInstance.
	 */
	SQLiteDatabase mDb;
	/**
	 * Lazily created single helper; only getInstance reads or writes it, and that method is
	 * synchronized, so two threads cannot create two helpers.
	 */
	private static MyDb instance; 
	
	/**
	 * Every CREATE string uses IF NOT EXISTS, so executing it against a database that already has
	 * the table does nothing instead of failing; onUpgrade depends on this for negoziiscriti.
	 */
	private static final String CENTRIRAGGI_TABLE_CREATE =
			"CREATE TABLE IF NOT EXISTS centriraggi (" +
					"_id integer primary key autoincrement, " +
					"data text not null, " +
					"raggio text not null, " +
					"centro text not null" +
					");";

	/**
	 * Latitude is stored in the column spelled lan; insertPOS_UTENTE passes its lat argument there
	 * and lon into lon.
	 */
	private static final String POS_UTENTE_TABLE_CREATE =
			"CREATE TABLE IF NOT EXISTS pos_utente (" +
					"_id integer primary key autoincrement, " +
					"lan text not null," +
					"lon text not null" +
					");";

	private static final String ZOOM123_TABLE_CREATE =
			"CREATE TABLE IF NOT EXISTS zoom123 (" +
					"_id integer primary key autoincrement, " +
					"data text not null, " +
					"lan text not null," +
					"lon text not null," +
					"numero text not null," +
					"livello text not null" +
					");";
	private static final String ZOOMCITTA_TABLE_CREATE =
			"CREATE TABLE IF NOT EXISTS zoomcitta (" +
					"_id integer primary key autoincrement, " +
					"data text not null, " +
					"lan text not null," +
					"lon text not null," +
					"numero text not null," +
					"livello text not null" +
					");";
	/**
	 * Same five-column layout as centroraggiolocali below; the two tables are filled and cleared
	 * by separate method groups.
	 */
	private static final String CENTRORAGGIOREGIONI_TABLE_CREATE =
			"CREATE TABLE IF NOT EXISTS centroraggioregioni (" +
					"_id integer primary key autoincrement, " +
					"lan text not null," +
					"lon text not null,"+
					"data text not null,"+
					"nparsing text not null"+
					");";

	private static final String CENTRORAGGIOLOCALI_TABLE_CREATE =
			"CREATE TABLE IF NOT EXISTS centroraggiolocali (" +
					"_id integer primary key autoincrement, " +
					"lan text not null," +
					"lon text not null,"+
					"data text not null,"+
					"nparsing text not null"+
					");";
	
	
	/**
	 * Every column here is NOT NULL, so passing null for any argument of insertNEGOZI makes SQLite
	 * reject the row; SQLiteDatabase.insert then returns -1 rather than throwing, and insertNEGOZI
	 * discards that result.
	 */
	private static final String NEGOZI_TABLE_CREATE =
					"CREATE TABLE IF NOT EXISTS Negozi (" +
					"_id integer primary key autoincrement, " +
					"idn text not null, " +
					"gps text not null, " +
					"c2typeid text not null, " +
					"c2promoid text not null, " +
					"c2external text not null," +
					"c2card text not null," +
					"c2shadow text not null," +
					"c2name text not null," +
					"c2maxdiscount text not null," +
					"logo text not null,"+
					"data text not null,"+
					"parsing text not null"+
					");";


	/**
	 * Only c2id is NOT NULL, so insertNegozioIscritto accepts a null name but not a null id. This
	 * string is executed both by onCreate and by onUpgrade.
	 */
	private static final String NEGOZI_ISCRITI_TABLE_CREATE =
			"CREATE TABLE IF NOT EXISTS negoziiscriti (" +
					"_id integer primary key autoincrement, " +
					"c2id text not null," +
					"c2name text" +
					");";

	/**
	 * Only cardID is NOT NULL, which lets the several insert and save methods fill different
	 * subsets of columns and leave the rest null. Nothing makes cardID unique, so inserting the
	 * same id twice yields two rows, and every method that filters on cardID then reads, updates
	 * or deletes both.
	 */
	private static final String CARD_TABLE_CREATE =
					"CREATE TABLE IF NOT EXISTS card (" +
					"_id integer primary key autoincrement, " +
					"cardID text not null, " +
					"cardname text, " +
					"cardc1name text, " +
					"cardc1note text, " +
					"cardmaxstamp text, " +
					"carddescr text, " +
					"carddescrlink text, " +
					"cardlogolink text, " +
					"cardlogohilink text, " +
					"cardbackground text, " +
					"cardexpire text, " +
					"cardholder text, " +
					"cardonserver text, " +
					"cardpoint text, " +
					"cardpointall text, " +
					"cardsaved text, " +
					"cardsavedall text, " +
					"cardlock text, " +
					"cardnumber text, " +
					"carddata text " +
					");";

	/**
	 * The update methods for this table pass no where clause, so they change every row; insertUser
	 * never fills userc2alert, which stays null.
	 */
	private static final String USER_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS user (" +
                    "_id integer primary key autoincrement, " +
                    "userid text not null, " +
                    "usertype text, " +
                    "userdevice text, " +
                    "userc2number text, " +
                    "usersaved text, " +
                    "usersavedall text, " +
                    "usercoin text, " +
                    "userdresearch text, " +
                    "userresearchlimit text, " +
                    "usercardlimit text, " +
                    "usermail text, " +
                    "usermailadv text, " +
                    "userphone text, " +
                    "userphoneadv text, " +
                    "usertime text, " +
                    "usercity text, " +
                    "userlegaltime text, " +
                    "usercardver text, " +
                    "userbackupver text, " +
                    "userc2alert text " +
                    ");";

	/**
	 * Twenty-three NOT NULL text columns besides _id: nine descriptive fields and s1 to s14, so
	 * every argument of insertLOCALIUSER must be non-null for the row to be stored.
	 */
	private static final String LOCALIUSER_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS LOCALIUSER (" +
                    "_id integer primary key autoincrement, " +
                    "data text not null, " +
                    "name text not null, " +
                    "adress text not null, " +
                    "city text not null," +
                    "tel text not null," +
                    "descr text not null," +
                    "site text not null," +
                    "lan text not null," +
                    "lon text not null," +
                    "s1 text not null," +
                    "s2 text not null," +
                    "s3 text not null," +
                    "s4 text not null," +
                    "s5 text not null," +
                    "s6 text not null," +
                    "s7 text not null," +
                    "s8 text not null," +
                    "s9 text not null," +
                    "s10 text not null," +
                    "s11 text not null," +
                    "s12 text not null," +
                    "s13 text not null," +
                    "s14 text not null" +
                    ");";


	private static final String ABBIGLIAMENTO_TABLE_CREATE =
					 "CREATE TABLE IF NOT EXISTS ABBIGLIAMENTO (" +
					 "_id integer primary key autoincrement, " +
					 "data text not null, " +
					 "name text not null, " +
					 "adress text not null, " +
					 "city text not null," +
					 "tel text not null," +
					 "site text not null," +
					 "lan text not null," +
					 "lon text not null," +
					 "username text not null," +
					 "commenti text not null" +
					 ");";

	
	/**
	 * Same column layout as centriraggi, but filled and read only through the REGISTRAZIONE
	 * methods.
	 */
	private static final String REGISTRAZIONE_TABLE_CREATE =
					 "CREATE TABLE IF NOT EXISTS REGISTRAZIONE (" +
					 "_id integer primary key autoincrement, " +
					 "data text not null, " +
					 "raggio text not null, " +
					 "centro text not null" +
					 ");";

	private static final String PARCHITEMA_TABLE_CREATE =
					 "CREATE TABLE IF NOT EXISTS Parchitema (" +
					 "_id integer primary key autoincrement, " +
					 "data text not null, " +
					 "name text not null, " +
					 "adress text not null, " +
					 "city text not null," +
					 "tel text not null," +
					 "descr text not null," +
					 "site text not null," +
					 "lan text not null," +
					 "lon text not null," +
					 "tipo text not null," +
					 "servizi text not null" +
					 ");";

	/**
	 * The column named id is a separate text value from the autoincrement _id key;
	 * insertPROMOZIONI writes its promoid argument into it.
	 */
	private static final String PROMOZIONI_TABLE_CREATE =
			"CREATE TABLE IF NOT EXISTS PROMOZIONI (" +
					"_id integer primary key autoincrement, " +
					"id text not null, " +
					"promotype text not null, " +
					"promopriority text not null, " +
					"cardid text not null," +
					"c2id text not null," +
					"data text not null," +
					"day text not null," +
					"weekday text not null," +
					"name text not null," +
					"txt text not null," +
					"imglink text not null, " +
					"cliclink text not null" +
					");";


	/**
	 * Wraps the passed context's application context, so the helper does not hold on to the
	 * caller's own context. open() runs on every call, not only on the first, so a handle closed
	 * through close() is reopened here; the same object is returned each time.
	 */
	public static synchronized MyDb getInstance(Context context) {
 
        if (instance == null) {
            instance = new MyDb(context.getApplicationContext());
        }
        instance.open();
        return instance;
 
    }
	
	/**
	 * Private so that getInstance is the only way to build the helper. SQLiteOpenHelper creates or
	 * upgrades the file only on the first getWritableDatabase call, not here.
	 */
	private MyDb(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}	

	/**
	 * On the first call getWritableDatabase creates the file and runs onCreate, or runs onUpgrade
	 * if the stored version is lower; once open, later calls return the same cached handle.
	 */
	public void open() {
		mDb = getWritableDatabase();
	}

	/**
	 * Closes only the handle in mDb; the singleton stays set, and the next getInstance reopens it.
	 */
	public void close() {
		mDb.close();
	}
	
	/**
	 * Column names for REGISTRAZIONE; the constants must match REGISTRAZIONE_TABLE_CREATE. ID is
	 * not used by the methods shown.
	 */
	static final class REGISTRAZIONEMetaData {
		static final String REGISTRAZIONE_TABLE = "REGISTRAZIONE";
		static final String ID = BaseColumns._ID;
		static final String PRODUCT_RAGGIO="raggio";
		static final String PRODUCT_DATA="data";
		static final String PRODUCT_CENTRO="centro";
	}
 
	/**
	 * Passing a null where clause to delete removes every row. This is the only data method
	 * synchronized on the helper; the others take no lock of their own.
	 */
	public synchronized void REGISTRAZIONEdeleteall() {
		mDb.delete(REGISTRAZIONEMetaData.REGISTRAZIONE_TABLE, null, null);
	}	
	
	/**
	 * Column values come from ContentValues keyed by the metadata constants, so argument order
	 * maps as data, raggio, centro; a null argument breaks that column's NOT NULL rule and the
	 * insert returns -1, which is ignored here.
	 */
	public void insertREGISTRAZIONE(String data,String raggio,String centro){
		ContentValues cv = new ContentValues();
		cv.put(REGISTRAZIONEMetaData.PRODUCT_DATA, data);
        cv.put(REGISTRAZIONEMetaData.PRODUCT_RAGGIO, raggio);
        cv.put(REGISTRAZIONEMetaData.PRODUCT_CENTRO, centro);
        mDb.insert(REGISTRAZIONEMetaData.REGISTRAZIONE_TABLE, null, cv);
	}	
	
	/**
	 * Returns every row and column with no ordering. Like every fetch method here, the caller owns
	 * the returned Cursor and has to close it.
	 */
	public Cursor fetchREGISTRAZIONE() {
		return mDb.query(REGISTRAZIONEMetaData.REGISTRAZIONE_TABLE, null, null, null, null, null, null);
	}

	static final class CENTRIRAGGIMetaData {
		static final String CENTRIRAGGI_TABLE = "centriraggi";
		static final String ID = BaseColumns._ID;
		static final String PRODUCT_RAGGIO="raggio";
		static final String PRODUCT_DATA="data";
		static final String PRODUCT_CENTRO="centro";
	}

	/**
	 * Clears only the centriraggi table, despite the general name; the other tables have their own
	 * delete-all methods.
	 */
	public void deleteall() {
		mDb.delete(CENTRIRAGGIMetaData.CENTRIRAGGI_TABLE, null, null);
	}	
	
	/**
	 * The selection has one placeholder, so param should hold exactly one value, the row's _id as
	 * text: {"3"} returns the row whose _id is 3, or an empty cursor if none exists.
	 */
	public Cursor perquery(String param[]) {
		String selection = "_id = ?";
		return mDb.query(CENTRIRAGGIMetaData.CENTRIRAGGI_TABLE, null, selection, param, null, null, null);
	}

	
	/**
	 * Same argument order and behavior as insertREGISTRAZIONE, but writes into centriraggi.
	 */
	public void insertCentriRaggi(String data,String raggio,String centro){
		ContentValues cv = new ContentValues();
		cv.put(CENTRIRAGGIMetaData.PRODUCT_DATA, data);
        cv.put(CENTRIRAGGIMetaData.PRODUCT_RAGGIO, raggio);
        cv.put(CENTRIRAGGIMetaData.PRODUCT_CENTRO, centro);
        mDb.insert(CENTRIRAGGIMetaData.CENTRIRAGGI_TABLE, null, cv);
	}
	
	public Cursor fetchCentriRaggi() {
		return mDb.query(CENTRIRAGGIMetaData.CENTRIRAGGI_TABLE, null, null, null, null, null, null);
	}

	/**
	 * The constants spell the columns lan and lon to match POS_UTENTE_TABLE_CREATE; ID is not used
	 * by the methods shown.
	 */
	static final class POS_UTENTEMetaData {
		static final String POS_UTENTE = "pos_utente";
		static final String ID = BaseColumns._ID;
		static final String MUSEI_LAN="lan";
		static final String MUSEI_LON="lon";
	}

	/**
	 * Removes every stored position; with no where clause, any row in pos_utente is dropped.
	 */
	public void deleteallPOS_UTENTE() {
		mDb.delete(POS_UTENTEMetaData.POS_UTENTE, null, null);
	}

	/**
	 * Stores one position row; the lat argument lands in the lan column. Nothing removes older
	 * rows, so callers that want only the latest position clear the table first with
	 * deleteallPOS_UTENTE.
	 */
	public void insertPOS_UTENTE(String lat,String lon){
		ContentValues cv = new ContentValues();
        cv.put(POS_UTENTEMetaData.MUSEI_LAN, lat);
        cv.put(POS_UTENTEMetaData.MUSEI_LON, lon);
        mDb.insert(POS_UTENTEMetaData.POS_UTENTE, null, cv);
	}
	
	public Cursor fetchPOS_UTENTE() {
		return mDb.query(POS_UTENTEMetaData.POS_UTENTE, null, null, null, null, null, null);
	}
	

	/**
	 * The constant names do not match their columns: MUSEI_RAGGIO names the lon column and
	 * MUSEI_CENTRO names lan. The insert method pairs them so that lat ends up in lan and lon in
	 * lon.
	 */
	static final class CENTRORAGGIOREGIONIMetaData {
		static final String CENTRORAGGIOREGIONI = "centroraggioregioni";
		static final String ID = BaseColumns._ID;
		static final String MUSEI_RAGGIO="lon";
		static final String MUSEI_CENTRO="lan";
		static final String MUSEI_DATA="data";
		static final String MUSEI_PARSING="nparsing";
	}

	public void deleteallCENTRORAGGIOREGIONI() {
		mDb.delete(CENTRORAGGIOREGIONIMetaData.CENTRORAGGIOREGIONI, null, null);
	}

	/**
	 * Writes lat to MUSEI_CENTRO (column lan), lon to MUSEI_RAGGIO (column lon), then data and
	 * nparsing; all four are NOT NULL.
	 */
	public void insertCENTRORAGGIOREGIONI(String lat,String lon,String data,String pars){
		ContentValues cv = new ContentValues();
        cv.put(CENTRORAGGIOREGIONIMetaData.MUSEI_CENTRO, lat);
        cv.put(CENTRORAGGIOREGIONIMetaData.MUSEI_RAGGIO, lon);
		cv.put(CENTRORAGGIOREGIONIMetaData.MUSEI_DATA, data);
		cv.put(CENTRORAGGIOREGIONIMetaData.MUSEI_PARSING,pars);
        mDb.insert(CENTRORAGGIOREGIONIMetaData.CENTRORAGGIOREGIONI, null, cv);
	}
	
	public Cursor fetchCENTRORAGGIOREGIONI() {
		return mDb.query(CENTRORAGGIOREGIONIMetaData.CENTRORAGGIOREGIONI, null, null, null, null, null, null);
	}
	

	/**
	 * Same name-to-column pairing as CENTRORAGGIOREGIONIMetaData: MUSEI_RAGGIO is lon,
	 * MUSEI_CENTRO is lan.
	 */
	static final class CENTRORAGGIOLOCALIMetaData {
		static final String CENTRORAGGIOLOCALI = "centroraggiolocali";
		static final String ID = BaseColumns._ID;
		static final String MUSEI_RAGGIO="lon";
		static final String MUSEI_CENTRO="lan";
		static final String MUSEI_DATA="data";
		static final String MUSEI_PARSING="nparsing";
	}

	public void deleteallCENTRORAGGIOLOCALI() {
		mDb.delete(CENTRORAGGIOLOCALIMetaData.CENTRORAGGIOLOCALI, null, null);
	}

	
	/**
	 * Mirrors insertCENTRORAGGIOREGIONI but targets centroraggiolocali; for example, lat "45.1"
	 * and lon "9.2" are stored as lan "45.1", lon "9.2".
	 */
	public void insertCENTRORAGGIOLOCALI(String lat,String lon,String data,String pars){
		ContentValues cv = new ContentValues();
        cv.put(CENTRORAGGIOLOCALIMetaData.MUSEI_CENTRO, lat);
        cv.put(CENTRORAGGIOLOCALIMetaData.MUSEI_RAGGIO, lon);
		cv.put(CENTRORAGGIOLOCALIMetaData.MUSEI_DATA, data);
		cv.put(CENTRORAGGIOLOCALIMetaData.MUSEI_PARSING,pars);
        mDb.insert(CENTRORAGGIOLOCALIMetaData.CENTRORAGGIOLOCALI, null, cv);
	}
	
	public Cursor fetchCENTRORAGGIOLOCALI() {
		return mDb.query(CENTRORAGGIOLOCALIMetaData.CENTRORAGGIOLOCALI, null, null, null, null, null, null);
	}
	

	static final class ZOOM123MetaData {
		static final String ZOOM123_TABLE = "zoom123";
		static final String ID = BaseColumns._ID;
		static final String ZOOM123_LAN="lan";
		static final String ZOOM123_DATA = "data";
		static final String ZOOM123_LON="lon";
		static final String ZOOM123_NUMERO="numero";
		static final String ZOOM123_LIVELLO="livello";
		
	}

	/**
	 * Clears the zoom123 table, not a table matching the method's own name.
	 */
	public void deleteallParchicitta() {
		mDb.delete(ZOOM123MetaData.ZOOM123_TABLE, null, null);
	}

	/**
	 * Argument order is data, lan, lon, numero, livello; all five columns are NOT NULL, so any
	 * null argument makes the insert return -1, which is discarded.
	 */
	public void insertZOOM123(String data,String lan,String lon,String numero,String livello){
		ContentValues cv = new ContentValues();
		cv.put(ZOOM123MetaData.ZOOM123_DATA, data);
        cv.put(ZOOM123MetaData.ZOOM123_LAN, lan);
        cv.put(ZOOM123MetaData.ZOOM123_LON, lon);		
        cv.put(ZOOM123MetaData.ZOOM123_NUMERO, numero);
        cv.put(ZOOM123MetaData.ZOOM123_LIVELLO, livello);
        mDb.insert(ZOOM123MetaData.ZOOM123_TABLE, null, cv);
	}
	
	public Cursor fetchZOOM123() {
		return mDb.query(ZOOM123MetaData.ZOOM123_TABLE, null, null, null, null, null, null);
	}
	
	static final class ZOOMCITTAMetaData {
		static final String ZOOMCITTA_TABLE = "zoomcitta";
		static final String ID = BaseColumns._ID;
		static final String ZOOMCITTA_LAN="lan";
		static final String ZOOMCITTA_DATA = "data";
		static final String ZOOMCITTA_LON="lon";
		static final String ZOOMCITTA_NUMERO="numero";
		static final String ZOOMCITTA_LIVELLO="livello";
		
	}

	/**
	 * Clears every row of zoomcitta; unlike the others in this group its name has no "all", but it
	 * removes all rows the same way.
	 */
	public void deleteZOOMCITTA() {
		mDb.delete(ZOOMCITTAMetaData.ZOOMCITTA_TABLE, null, null);
	}

	public void insertZOOMCITTA(String data,String lan,String lon,String numero,String livello){
		ContentValues cv = new ContentValues();
		cv.put(ZOOMCITTAMetaData.ZOOMCITTA_DATA, data);
        cv.put(ZOOMCITTAMetaData.ZOOMCITTA_LAN, lan);
        cv.put(ZOOMCITTAMetaData.ZOOMCITTA_LON, lon);		
        cv.put(ZOOMCITTAMetaData.ZOOMCITTA_NUMERO, numero);
        cv.put(ZOOMCITTAMetaData.ZOOMCITTA_LIVELLO, livello);
        mDb.insert(ZOOMCITTAMetaData.ZOOMCITTA_TABLE, null, cv);
	}
	
	public Cursor fetchZOOMCITTA() {
		return mDb.query(ZOOMCITTAMetaData.ZOOMCITTA_TABLE, null, null, null, null, null, null);
	}
	
	/**
	 * NEGOZI_ID maps to the _id row key, not to the idn column; the remaining constants match
	 * NEGOZI_TABLE_CREATE one to one.
	 */
	static final class NEGOZIMetaData {
		static final String NEGOZI_TABLE = "Negozi";
		static final String NEGOZI_ID = BaseColumns._ID;
		static final String NEGOZI_IDN = "idn";
		static final String NEGOZI_GPS="gps";
		static final String NEGOZI_C2TYPEID = "c2typeid";
		static final String NEGOZI_C2PROMOID = "c2promoid";
		static final String NEGOZI_C2EXTERNAL="c2external";
		static final String NEGOZI_C2CARD="c2card";
		static final String NEGOZI_C2SHADOW="c2shadow";
		static final String NEGOZI_C2NAME="c2name";
		static final String NEGOZI_C2MAXDISCOUNT="c2maxdiscount";
		static final String NEGOZI_LOGO="logo";
		static final String NEGOZI_DATA="data";
		static final String NEGOZI_PARSING="parsing";

	}
 
	public void deleteallNEGOZI() {
		mDb.delete(NEGOZIMetaData.NEGOZI_TABLE, null, null);
	}	
	
	/**
	 * Twelve positional strings, mapped in the same order as the table's columns from idn to
	 * parsing; swapping two arguments of the same type is not caught and silently stores values in
	 * the wrong columns.
	 */
	public void insertNEGOZI(String idn,String gps,String c2typeid,String c2promoid,String c2external,String c2card,String c2shadow,String c2name,String c2maxdiscount,String logo,String data,String parsing){
		ContentValues cv = new ContentValues();
		cv.put(NEGOZIMetaData.NEGOZI_IDN, idn);
        cv.put(NEGOZIMetaData.NEGOZI_GPS, gps);
        cv.put(NEGOZIMetaData.NEGOZI_C2TYPEID,c2typeid);
        cv.put(NEGOZIMetaData.NEGOZI_C2PROMOID,c2promoid);
        cv.put(NEGOZIMetaData.NEGOZI_C2EXTERNAL,c2external);
        cv.put(NEGOZIMetaData.NEGOZI_C2CARD,c2card);
        cv.put(NEGOZIMetaData.NEGOZI_C2SHADOW,c2shadow);
        cv.put(NEGOZIMetaData.NEGOZI_C2NAME,c2name);
        cv.put(NEGOZIMetaData.NEGOZI_C2MAXDISCOUNT,c2maxdiscount);
        cv.put(NEGOZIMetaData.NEGOZI_LOGO,logo);
        cv.put(NEGOZIMetaData.NEGOZI_DATA,data);
        cv.put(NEGOZIMetaData.NEGOZI_PARSING,parsing);
        
        mDb.insert(NEGOZIMetaData.NEGOZI_TABLE, null, cv);
	}
	
	public Cursor fetchNEGOZI() {
		return mDb.query(NEGOZIMetaData.NEGOZI_TABLE, null, null, null, null, null, null);
	}

	/**
	 * Reads negoziiscriti using NegoziIscritiMetaData, declared further down in this class;
	 * returns every row, unordered.
	 */
	public Cursor fetchNegoziIscriti() {
		return mDb.query(NegoziIscritiMetaData.TABLE, null, null, null, null, null, null);
	}


	/**
	 * Column names for Parchitema; note the address constant is spelled adress in the column,
	 * matching the CREATE string.
	 */
	static final class ParchitemaMetaData {
		static final String PARCHITEMA_TABLE = "Parchitema";
		static final String ID = BaseColumns._ID;
		static final String PARCHITEMA_DATA_KEY = "data";
		static final String PARCHITEMA_NAME = "name";
		static final String PARCHITEMA_ADDRESS = "adress";
		static final String PARCHITEMA_CITY = "city";
		static final String PARCHITEMA_TEL = "tel";
		static final String PARCHITEMA_DESCR = "descr";
		static final String PARCHITEMA_SITE = "site";
		static final String PARCHITEMA_LAN = "lan";
		static final String PARCHITEMA_LON = "lon";
		static final String PARCHITEMA_TIPO = "tipo";
		final static String PARCHITEMA_SERVIZI="servizi";
	}
 
	public void deleteallParchitema() {
		mDb.delete(ParchitemaMetaData.PARCHITEMA_TABLE, null, null);
	}	
	
	/**
	 * The lat argument is stored in the lan column; all eleven columns are NOT NULL, so each
	 * argument must be non-null for the row to be kept.
	 */
	public void insertParchitema(String data,String name,String address,String city,String tel,String descr,String site,String lat,String lon,String tipo,String servizi){
		ContentValues cv = new ContentValues();
		cv.put(ParchitemaMetaData.PARCHITEMA_DATA_KEY, data);
        cv.put(ParchitemaMetaData.PARCHITEMA_NAME, name);
        cv.put(ParchitemaMetaData.PARCHITEMA_ADDRESS,address);
        cv.put(ParchitemaMetaData.PARCHITEMA_CITY,city);
        cv.put(ParchitemaMetaData.PARCHITEMA_TEL,tel);
        cv.put(ParchitemaMetaData.PARCHITEMA_DESCR, descr);
        cv.put(ParchitemaMetaData.PARCHITEMA_SITE, site);
        cv.put(ParchitemaMetaData.PARCHITEMA_LAN, lat);
        cv.put(ParchitemaMetaData.PARCHITEMA_LON, lon);
        cv.put(ParchitemaMetaData.PARCHITEMA_TIPO, tipo);
        cv.put(ParchitemaMetaData.PARCHITEMA_SERVIZI, servizi);
        
        mDb.insert(ParchitemaMetaData.PARCHITEMA_TABLE, null, cv);
	}
	
	public Cursor fetchParchitema() {
		return mDb.query(ParchitemaMetaData.PARCHITEMA_TABLE, null, null, null, null, null, null);
	}
	
		/**
		 * The s1 to s14 constants map one to one to the s1 to s14 columns; the others match
		 * LOCALIUSER_TABLE_CREATE, including the adress spelling.
		 */
		static final class LOCALIUSERMetaData {
			static final String LOCALIUSER_TABLE = "LOCALIUSER";
			static final String ID = BaseColumns._ID;
			static final String LOCALIUSER_DATA_KEY = "data";
			static final String LOCALIUSER_NAME = "name";
			static final String LOCALIUSER_ADDRESS = "adress";
			static final String LOCALIUSER_CITY = "city";
			static final String LOCALIUSER_TEL = "tel";
			static final String LOCALIUSER_DESCR = "descr";
			static final String LOCALIUSER_SITE = "site";
			static final String LOCALIUSER_LAN = "lan";
			static final String LOCALIUSER_LON="lon";
			static final String LOCALIUSER_S1 = "s1";
			static final String LOCALIUSER_S2 = "s2";
			static final String LOCALIUSER_S3 = "s3";
			static final String LOCALIUSER_S4 = "s4";
			static final String LOCALIUSER_S5 = "s5";
			static final String LOCALIUSER_S6 = "s6";
			static final String LOCALIUSER_S7 = "s7";
			static final String LOCALIUSER_S8 = "s8";
			static final String LOCALIUSER_S9 = "s9";
			static final String LOCALIUSER_S10 = "s10";
			static final String LOCALIUSER_S11 = "s11";
			static final String LOCALIUSER_S12 = "s12";
			static final String LOCALIUSER_S13 = "s13";
			static final String LOCALIUSER_S14 = "s14";
		}
		
		public void deleteallLOCALIUSER() {
			mDb.delete(LOCALIUSERMetaData.LOCALIUSER_TABLE, null, null);
		}	

		/**
		 * Twenty-three positional strings in column order: the nine descriptive values, then s1 to
		 * s14. The result of insert is discarded, so a row rejected for a null value goes
		 * unnoticed.
		 */
		public void insertLOCALIUSER(String data,String name,String address,String city,String tel,String descr,String site,String lat,String lon,String s1,String s2,String s3,String s4,String s5,String s6,String s7,String s8,String s9,String s10,String s11,String s12,String s13,String s14){
			ContentValues cv = new ContentValues();
			cv.put(LOCALIUSERMetaData.LOCALIUSER_DATA_KEY, data);
	        cv.put(LOCALIUSERMetaData.LOCALIUSER_NAME, name);
	        cv.put(LOCALIUSERMetaData.LOCALIUSER_ADDRESS,address);
	        cv.put(LOCALIUSERMetaData.LOCALIUSER_CITY,city);
	        cv.put(LOCALIUSERMetaData.LOCALIUSER_TEL,tel);
	        cv.put(LOCALIUSERMetaData.LOCALIUSER_DESCR, descr);
	        cv.put(LOCALIUSERMetaData.LOCALIUSER_SITE, site);
	        cv.put(LOCALIUSERMetaData.LOCALIUSER_LAN, lat);
	        cv.put(LOCALIUSERMetaData.LOCALIUSER_LON, lon);
	        cv.put(LOCALIUSERMetaData.LOCALIUSER_S1, s1);
	        cv.put(LOCALIUSERMetaData.LOCALIUSER_S2, s2);
	        cv.put(LOCALIUSERMetaData.LOCALIUSER_S3, s3);
	        cv.put(LOCALIUSERMetaData.LOCALIUSER_S4, s4);
	        cv.put(LOCALIUSERMetaData.LOCALIUSER_S5, s5);
	        cv.put(LOCALIUSERMetaData.LOCALIUSER_S6, s6);
	        cv.put(LOCALIUSERMetaData.LOCALIUSER_S7, s7);
	        cv.put(LOCALIUSERMetaData.LOCALIUSER_S8, s8);
	        cv.put(LOCALIUSERMetaData.LOCALIUSER_S9, s9);
	        cv.put(LOCALIUSERMetaData.LOCALIUSER_S10, s10);
	        cv.put(LOCALIUSERMetaData.LOCALIUSER_S11, s11);
	        cv.put(LOCALIUSERMetaData.LOCALIUSER_S12, s12);
	        cv.put(LOCALIUSERMetaData.LOCALIUSER_S13, s13);
	        cv.put(LOCALIUSERMetaData.LOCALIUSER_S14, s14);
	        
	        mDb.insert(LOCALIUSERMetaData.LOCALIUSER_TABLE, null, cv);
		}	
		
		/**
		 * Deletes the LOCALIUSER row whose _id equals param[0] and returns how many rows were
		 * removed: {"5"} returns 1 if row 5 existed, otherwise 0.
		 */
		public int deletename(String param[]) {
			String selection = "_id = ?";
			return mDb.delete(LOCALIUSERMetaData.LOCALIUSER_TABLE, selection, param);
		}
		
		public Cursor fetchLOCALIUSER() {
			return mDb.query(LOCALIUSERMetaData.LOCALIUSER_TABLE, null, null, null, null, null, null);
		}
		
		/**
		 * Column names for ABBIGLIAMENTO, matching its CREATE string, including username and
		 * commenti.
		 */
		static final class ABBIGLIAMENTOMetaData {
			static final String ABBIGLIAMENTO_TABLE = "ABBIGLIAMENTO";
			static final String ID = BaseColumns._ID;
			static final String ABBIGLIAMENTO_DATA_KEY = "data";
			static final String ABBIGLIAMENTO_NAME = "name";
			static final String ABBIGLIAMENTO_ADDRESS = "adress";
			static final String ABBIGLIAMENTO_CITY = "city";
			static final String ABBIGLIAMENTO_TEL = "tel";
			static final String ABBIGLIAMENTO_SITE = "site";
			static final String ABBIGLIAMENTO_LAN = "lan";
			static final String ABBIGLIAMENTO_LON="lon";
			static final String ABBIGLIAMENTO_USERNAME = "username";
			static final String ABBIGLIAMENTO_COMMENTI = "commenti";
		}
		
		public void deleteallABBIGLIAMENTO() {
			mDb.delete(ABBIGLIAMENTOMetaData.ABBIGLIAMENTO_TABLE, null, null);
		}
		
		/**
		 * Ten positional strings in column order; lat goes to lan. All columns are NOT NULL, so
		 * null arguments make the insert fail with -1, which is ignored.
		 */
		public void insertABBIGLIAMENTO(String data,String name,String address,String city,String tel,String site,String lat,String lon,String username,String commenti){
			ContentValues cv = new ContentValues();
			cv.put(ABBIGLIAMENTOMetaData.ABBIGLIAMENTO_DATA_KEY, data);
	        cv.put(ABBIGLIAMENTOMetaData.ABBIGLIAMENTO_NAME, name);
	        cv.put(ABBIGLIAMENTOMetaData.ABBIGLIAMENTO_ADDRESS,address);
	        cv.put(ABBIGLIAMENTOMetaData.ABBIGLIAMENTO_CITY,city);
	        cv.put(ABBIGLIAMENTOMetaData.ABBIGLIAMENTO_TEL,tel);
	        cv.put(ABBIGLIAMENTOMetaData.ABBIGLIAMENTO_SITE, site);
	        cv.put(ABBIGLIAMENTOMetaData.ABBIGLIAMENTO_LAN, lat);
	        cv.put(ABBIGLIAMENTOMetaData.ABBIGLIAMENTO_LON, lon);
	        cv.put(ABBIGLIAMENTOMetaData.ABBIGLIAMENTO_USERNAME, username);
	        cv.put(ABBIGLIAMENTOMetaData.ABBIGLIAMENTO_COMMENTI, commenti);
	        
	        mDb.insert(ABBIGLIAMENTOMetaData.ABBIGLIAMENTO_TABLE, null, cv);
		}	
		
		public Cursor fetchABBIGLIAMENTO() {
			return mDb.query(ABBIGLIAMENTOMetaData.ABBIGLIAMENTO_TABLE, null, null, null, null, null, null);
		}

	/**
	 * PROMOZIONI_PROMOID names the text column id, which is distinct from the _id key held in ID.
	 */
	static class PROMOZIONIMetaData {


		static final String PROMOZIONI_TABLE = "PROMOZIONI";
		static final String ID = BaseColumns._ID;
		static final String PROMOZIONI_DATE = "data";
		static final String	 PROMOZIONI_PROMOID= "id";
		static final String PROMOZIONI_PROMOTYPE = "promotype";
		static final String   PROMOZIONI_PROMOPRIORITY="promopriority";
		static final String PROMOZIONI_CARDID = "cardid";
		static final String PROMOZIONI_C2ID = "c2id";
		static final String PROMOZIONI_TXT="txt";
		static final String PROMOZIONI_DAY = "day";
		static final String PROMOZIONI_WEEKDAY="weekday";
		static final String PROMOZIONI_NAME="name";
		static final String PROMOZIONI_IMGLINK="imglink";
		static final String PROMOZIONI_CLICLINK="cliclink";

	}

	public void deleteallPROMOZIONI() {
		mDb.delete(PROMOZIONIMetaData.PROMOZIONI_TABLE, null, null);
	}

	/**
	 * The prompriority argument goes to promopriority and week to weekday; the other arguments map
	 * to columns with matching names. All twelve are NOT NULL.
	 */
	public void insertPROMOZIONI(String promoid,String promotype,String prompriority,String cardid,String c2id,String date,String day,String week,String name,String txt,String imglink,String cliclink){
		ContentValues cv = new ContentValues();
		cv.put(PROMOZIONIMetaData.PROMOZIONI_PROMOID, promoid);
		cv.put(PROMOZIONIMetaData.PROMOZIONI_PROMOTYPE, promotype);
		cv.put(PROMOZIONIMetaData.PROMOZIONI_PROMOPRIORITY, prompriority);
		cv.put(PROMOZIONIMetaData.PROMOZIONI_CARDID, cardid);
		cv.put(PROMOZIONIMetaData.PROMOZIONI_C2ID, c2id);
		cv.put(PROMOZIONIMetaData.PROMOZIONI_DATE, date);
		cv.put(PROMOZIONIMetaData.PROMOZIONI_DAY, day);
		cv.put(PROMOZIONIMetaData.PROMOZIONI_WEEKDAY, week);
		cv.put(PROMOZIONIMetaData.PROMOZIONI_NAME, name);
		cv.put(PROMOZIONIMetaData.PROMOZIONI_TXT, txt);
		cv.put(PROMOZIONIMetaData.PROMOZIONI_IMGLINK, imglink);
		cv.put(PROMOZIONIMetaData.PROMOZIONI_CLICLINK, cliclink);

		mDb.insert(PROMOZIONIMetaData.PROMOZIONI_TABLE, null, cv);
	}

	public Cursor fetchPROMOZIONI() {
		return mDb.query(PROMOZIONIMetaData.PROMOZIONI_TABLE, null, null, null, null, null, null);
	}

	/**
	 * Public, unlike most metadata classes here. ID refers to the c2id column, while _ID is the
	 * autoincrement row key.
	 */
	public static class NegoziIscritiMetaData {


		public static final String TABLE = "negoziiscriti";
		public static final String _ID = BaseColumns._ID;
		public static final String ID = "c2id";
		public static final String NAME = "c2name";


	}


	/**
	 * Clears every subscribed-shop row; callers that rebuild the list call this before
	 * reinserting.
	 */
	public void cancellaTuttiNegoziIscriti() {
		mDb.delete(NegoziIscritiMetaData.TABLE, null, null);
	}

	/**
	 * Deletes every row whose c2id equals id, so duplicate entries for the same id are removed
	 * together; a null id fails when the argument is bound.
	 */
	public void cancellaNegozioIscritto(String id) {
		mDb.delete(NegoziIscritiMetaData.TABLE, NegoziIscritiMetaData.ID+"=?", new String[] {id});
	}

	/**
	 * Returns the new row's _id, or -1 if the insert is rejected, for example when id is null and
	 * the NOT NULL rule on c2id fails.
	 */
	public long insertNegozioIscritto(String id,String name){
		ContentValues cv = new ContentValues();
		cv.put(NegoziIscritiMetaData.ID, id);
		cv.put(NegoziIscritiMetaData.NAME, name);
		long esito = mDb.insert(NegoziIscritiMetaData.TABLE, null, cv);
		return esito;
	}



	/**
	 * Column names for the user table; C2ALERT exists in the schema but no method shown writes it.
	 */
	public static class UserMetaData {


		public static final String TABLE = "user";
		public static final String _ID = BaseColumns._ID;
		public static final String ID = "userid";
		public static final String TYPE = "usertype";
		public static final String DEVICE = "userdevice";
		public static final String C2NUMBER = "userc2number";
		public static final String SAVED = "usersaved";
		public static final String SAVEDALL = "usersavedall";
		public static final String COIN = "usercoin";
		public static final String RESEARCH = "userdresearch";
		public static final String RESEARCHLIMIT = "userresearchlimit";
		public static final String CARDLIMIT = "usercardlimit";
		public static final String MAIL = "usermail";
		public static final String MAILADV = "usermailadv";
		public static final String PHONE = "userphone";
		public static final String PHONEADV = "userphoneadv";
		public static final String TIME = "usertime";
		public static final String CITY = "usercity";
		public static final String LEGALTIME = "userlegaltime";
		public static final String CARDVER = "usercardver";
		public static final String BACKUPVER = "userbackupver";
		public static final String C2ALERT = "userc2alert";

	}

	public void deleteallUsers() {
		mDb.delete(UserMetaData.TABLE, null, null);
	}


	/**
	 * Nineteen positional strings mapped to every user column except userc2alert. Returns the new
	 * row id, or -1 if rejected; a null id breaks the NOT NULL rule on userid.
	 */
	public long insertUser(String id,String uType,String uDev,String uC2Num,String uSaved,String uSavedAll,String uCoin,String uRes,String uResLimit,String uCardLimit,String uMail,String uMailAdv,String uPhone,String uPhoneAdv,String uTime,String uCity,String uLegalTime,String uCardVer,String uBckVer){
		ContentValues cv = new ContentValues();
		cv.put(UserMetaData.ID, id);
		cv.put(UserMetaData.TYPE, uType);
		cv.put(UserMetaData.DEVICE, uDev);
		cv.put(UserMetaData.C2NUMBER, uC2Num);
		cv.put(UserMetaData.SAVED, uSaved);
		cv.put(UserMetaData.SAVEDALL, uSavedAll);
		cv.put(UserMetaData.COIN, uCoin);
		cv.put(UserMetaData.RESEARCH, uRes);
		cv.put(UserMetaData.RESEARCHLIMIT, uResLimit);
		cv.put(UserMetaData.CARDLIMIT, uCardLimit);
		cv.put(UserMetaData.MAIL, uMail);
		cv.put(UserMetaData.MAILADV, uMailAdv);
		cv.put(UserMetaData.PHONE, uPhone);
		cv.put(UserMetaData.PHONEADV, uPhoneAdv);
		cv.put(UserMetaData.TIME, uTime);
		cv.put(UserMetaData.CITY, uCity);
		cv.put(UserMetaData.LEGALTIME, uLegalTime);
		cv.put(UserMetaData.CARDVER, uCardVer);
		cv.put(UserMetaData.BACKUPVER, uBckVer);

		long esito = mDb.insert(UserMetaData.TABLE, null, cv);
		return esito;
	}

	public Cursor fetchUsers() {
		return mDb.query(UserMetaData.TABLE, null, null, null, null, null, null);
	}

	/**
	 * ID is the cardID text column used as the lookup key by almost every card method; _ID is the
	 * autoincrement key and is not used by them.
	 */
	public static class CardMetaData {


		public static final String TABLE = "card";
		public static final String _ID = BaseColumns._ID;
		public static final String ID = "cardID";
		public static final String NAME = "cardname";
		public static final String C1NAME = "cardc1name";
		public static final String C1NOTE = "cardc1note";
		public static final String MAXSTAMP = "cardmaxstamp";
		public static final String DESCR = "carddescr";
		public static final String DESCRLINK = "carddescrlink";
		public static final String LOGOLINK = "cardlogolink";
		public static final String LOGOHILINK = "cardlogohilink";
		public static final String BACKGROUND = "cardbackground";
		public static final String EXPIRE = "cardexpire";
		public static final String HOLDER = "cardholder";
		public static final String ONSERVER = "cardonserver";
		public static final String POINT = "cardpoint";
		public static final String POINTALL = "cardpointall";
		public static final String SAVED = "cardsaved";
		public static final String SAVEDALL = "cardsavedall";
		public static final String CARD_LOCK = "cardlock";
		public static final String NUMBER = "cardnumber";
		public static final String DATA = "carddata";

	}


	public void deleteallCard() {
		mDb.delete(CardMetaData.TABLE, null, null);
	}

	/**
	 * Deletes every card whose cardholder text equals the argument: passing "false" removes only
	 * rows stored with holder "false" and keeps those with "true" or null.
	 */
	public void deleteCardsNotOwned(String cardholder) {
		mDb.delete(CardMetaData.TABLE, CardMetaData.HOLDER+"=?", new String[] {cardholder});
	}
	/**
	 * Removes every row with that cardID; since cardID is not unique, duplicate rows go together.
	 */
	public void deleteCardsFromId(String id) {
		mDb.delete(CardMetaData.TABLE, CardMetaData.ID+"=?", new String[] {id});
	}

	/**
	 * Stores the lock flag as the text "true" or "false". Holder, onserver, counters, number and
	 * data are not written, so they remain null in the new row.
	 */
	public void insertCard (String cardId,String cardname,String cardc1name,String cardc1note,String cardmaxstamp,String cardexpire,String carddescr,String carddescrlink,String cardlogolink,String cardlogohilink,String cardbackground,boolean cardlock){

		ContentValues cv = new ContentValues();
		cv.put (CardMetaData.ID, cardId);
		cv.put (CardMetaData.NAME, cardname);
		cv.put (CardMetaData.C1NAME, cardc1name);
		cv.put (CardMetaData.C1NOTE, cardc1note);
		cv.put (CardMetaData.MAXSTAMP, cardmaxstamp);
		cv.put (CardMetaData.EXPIRE, cardexpire);
		cv.put (CardMetaData.DESCR, carddescr);
		cv.put (CardMetaData.DESCRLINK, carddescrlink);
		cv.put (CardMetaData.LOGOLINK, cardlogolink);
		cv.put (CardMetaData.LOGOHILINK, cardlogohilink);
		cv.put (CardMetaData.BACKGROUND, cardbackground);
		cv.put (CardMetaData.CARD_LOCK, Boolean.toString(cardlock));

		mDb.insert(CardMetaData.TABLE, null, cv);
	}

	/**
	 * Inserts a card with zeroed counters: maxstamp, point and pointall as "0", saved and savedall
	 * as "0.0", data as "[]", holder "true", onserver "false". An expiry equal to "nessuna" in any
	 * letter case is left out, so expire stays null; an empty cardNumber also leaves number null.
	 * Both strings must be non-null or equalsIgnoreCase/equals throws. Returns the row id, or -1.
	 */
	public long saveUserCardFromUser (String cardId,String cardname,String cardexpire,String cardbackground,String cardNumber){

		ContentValues cv = new ContentValues();
		cv.put (CardMetaData.ID, cardId);
		cv.put (CardMetaData.NAME, cardname);
		cv.put (CardMetaData.MAXSTAMP, "0");

		if(!cardexpire.equalsIgnoreCase("nessuna")){
			cv.put (CardMetaData.EXPIRE, cardexpire);
		}
		cv.put (CardMetaData.POINT, "0");
		cv.put (CardMetaData.POINTALL, "0");
		cv.put (CardMetaData.SAVED, "0.0");
		cv.put (CardMetaData.SAVEDALL, "0.0");
		cv.put (CardMetaData.BACKGROUND, cardbackground);
		cv.put (CardMetaData.HOLDER, "true");
		cv.put (CardMetaData.ONSERVER, "false");
		if (!cardNumber.equals("")){
			cv.put (CardMetaData.NUMBER, cardNumber);
		}
		cv.put (CardMetaData.DATA, "[]");


		return mDb.insert(CardMetaData.TABLE, null, cv);
	}

	/**
	 * Like saveUserCardFromUser but onserver is "true" and the server fields are written. Counters
	 * and data are set only when cardNumber is non-empty: with "" the number, point, pointall,
	 * saved, savedall and data columns stay null. cardlock is stored exactly as given.
	 */
	public void saveUserCardFromServer (String cardId,String cardname,String cardexpire,String cardbackground,String cardNumber,
										String maxStamp,String c1Name,String c1Note,String cardDescr,String cardDescrLink,String logoLink
			,String logoHiLink,String cardlock){

		ContentValues cv = new ContentValues();
		cv.put (CardMetaData.ID, cardId);
		cv.put (CardMetaData.NAME, cardname);
		cv.put (CardMetaData.C1NAME, c1Name);
		cv.put (CardMetaData.C1NOTE, c1Note);
		cv.put (CardMetaData.MAXSTAMP, maxStamp);
		if(!cardexpire.equalsIgnoreCase("nessuna")){
			cv.put (CardMetaData.EXPIRE, cardexpire);
		}

		cv.put (CardMetaData.DESCR, cardDescr);
		cv.put (CardMetaData.DESCRLINK, cardDescrLink);
		cv.put (CardMetaData.LOGOLINK, logoLink);
		cv.put (CardMetaData.LOGOHILINK, logoHiLink);
		cv.put (CardMetaData.BACKGROUND, cardbackground);
		cv.put (CardMetaData.HOLDER, "true");
		cv.put (CardMetaData.ONSERVER, "true");
		if (!cardNumber.equals("")){
			cv.put (CardMetaData.NUMBER, cardNumber);
			cv.put (CardMetaData.POINT, "0");
			cv.put (CardMetaData.POINTALL, "0");
			cv.put (CardMetaData.SAVED, "0.0");
			cv.put (CardMetaData.SAVEDALL, "0.0");
			cv.put (CardMetaData.DATA, "[]");
		}

		cv.put(CardMetaData.CARD_LOCK,cardlock);

		mDb.insert(CardMetaData.TABLE, null, cv);
	}



	/**
	 * Updates every row whose cardID matches. An expiry of "nessuna" in any case is stored as ""
	 * rather than left null. With a non-empty number, blank counters default: point "" and
	 * pointAll "12" become "0" and "12"; saved "" becomes "0.0". With an empty number, only the
	 * number column is set, to the constant from Constants, and the counters and data are left as
	 * they were.
	 */
	public void updateCard (String cardId,String cardname,String cardc1name,String cardc1note,String cardmaxstamp,String cardexpire,String carddescr,String carddescrlink,String cardlogolink,String cardlogohilink,String cardbackground,String cardnumber,String point,String pointAll,String saved,String savedall,String cdata){

		ContentValues cv = new ContentValues();
		cv.put (CardMetaData.NAME, cardname);
		cv.put (CardMetaData.C1NAME, cardc1name);
		cv.put (CardMetaData.C1NOTE, cardc1note);
		cv.put (CardMetaData.MAXSTAMP, cardmaxstamp);

		if(!cardexpire.equalsIgnoreCase("nessuna")){
			cv.put (CardMetaData.EXPIRE, cardexpire);
		}else{
			cv.put (CardMetaData.EXPIRE, "");
		}

		cv.put (CardMetaData.DESCR, carddescr);
		cv.put (CardMetaData.DESCRLINK, carddescrlink);
		cv.put (CardMetaData.LOGOLINK, cardlogolink);
		cv.put (CardMetaData.LOGOHILINK, cardlogohilink);
		cv.put (CardMetaData.BACKGROUND, cardbackground);

		if (!cardnumber.equals("")){
			cv.put (CardMetaData.NUMBER, cardnumber);
			if (point.equals("")){
				cv.put (CardMetaData.POINT, "0");
			}else{
				cv.put (CardMetaData.POINT, point);
			}
			if (pointAll.equals("")){
				cv.put (CardMetaData.POINTALL, "0");
			}else{
				cv.put (CardMetaData.POINTALL, pointAll);
			}
			if (saved.equals("")){
				cv.put (CardMetaData.SAVED, "0.0");
			}else{
				cv.put (CardMetaData.SAVED, saved);
			}
			if (savedall.equals("")){
				cv.put (CardMetaData.SAVEDALL, "0.0");
			}else{
				cv.put (CardMetaData.SAVEDALL, savedall);
			}
			cv.put (CardMetaData.DATA, cdata);
		}else{
			cv.put (CardMetaData.NUMBER, Constants.CardType.CardNumberYesNo.first2Chars);
		}

		mDb.update(CardMetaData.TABLE, cv, CardMetaData.ID+"=?", new String[] {cardId});
	}



	/**
	 * Writes the descriptive fields and the lock flag as "true"/"false"; unlike the overload
	 * above, cardexpire is stored verbatim, with no special handling for "nessuna", and holder,
	 * onserver, number and counters are untouched.
	 */
	public void updateCard (String cardId,String cardname,String cardc1name,String cardc1note,String cardmaxstamp,String cardexpire,String carddescr,String carddescrlink,String cardlogolink,String cardlogohilink,String cardbackground,boolean cardlock){

		ContentValues cv = new ContentValues();
		cv.put (CardMetaData.NAME, cardname);
		cv.put (CardMetaData.C1NAME, cardc1name);
		cv.put (CardMetaData.C1NOTE, cardc1note);
		cv.put (CardMetaData.MAXSTAMP, cardmaxstamp);
		cv.put (CardMetaData.EXPIRE, cardexpire);
		cv.put (CardMetaData.DESCR, carddescr);
		cv.put (CardMetaData.DESCRLINK, carddescrlink);
		cv.put (CardMetaData.LOGOLINK, cardlogolink);
		cv.put (CardMetaData.LOGOHILINK, cardlogohilink);
		cv.put (CardMetaData.BACKGROUND, cardbackground);
		cv.put(CardMetaData.CARD_LOCK,Boolean.toString(cardlock));

		mDb.update(CardMetaData.TABLE, cv, CardMetaData.ID+"=?", new String[] {cardId});
	}

	/**
	 * Changes only the two status columns for the matching cardID; no row is touched if the id is
	 * absent.
	 */
	public void  updateCard (String cardId,String holder,String onserver){

		ContentValues cv = new ContentValues();

		cv.put (CardMetaData.HOLDER, holder);
		cv.put (CardMetaData.ONSERVER, onserver);

		mDb.update(CardMetaData.TABLE, cv,CardMetaData.ID+"=?", new String[] {cardId});
	}

	/**
	 * Replaces the data and number columns together for the given cardID, leaving the counters
	 * unchanged.
	 */
	public void  updateCardDataNumber (String cardId,String carddata,String cardnumber){

		ContentValues cv = new ContentValues();

		cv.put (CardMetaData.DATA, carddata);
		cv.put (CardMetaData.NUMBER, cardnumber);

		mDb.update(CardMetaData.TABLE, cv,CardMetaData.ID+"=?", new String[] {cardId});
	}

	/**
	 * Writes data, saved and savedall for the given cardID in one update, so the three values
	 * change together.
	 */
	public void  updateCardDataSaved (String cardId,String carddata,String cSaved,String cSavedAll){

		ContentValues cv = new ContentValues();

		cv.put (CardMetaData.DATA, carddata);
		cv.put (CardMetaData.SAVED, cSaved);
		cv.put (CardMetaData.SAVEDALL, cSavedAll);

		mDb.update(CardMetaData.TABLE, cv,CardMetaData.ID+"=?", new String[] {cardId});
	}

	/**
	 * No where clause, so every user row gets both values; returns true when at least one row
	 * changed, false when the user table is empty.
	 */
	public boolean  updateUcardVerUbckVer (String uCardVerValue,String uBckVerValue){

		ContentValues cv = new ContentValues();

		cv.put (UserMetaData.CARDVER, uCardVerValue);
		cv.put (UserMetaData.BACKUPVER, uBckVerValue);

		int res = mDb.update(UserMetaData.TABLE, cv, null, null);

		if(res>0){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Same as updateUcardVerUbckVer but changes only userbackupver, again on every user row.
	 */
	public boolean  updateUbckVer (String uBckVerValue){

		ContentValues cv = new ContentValues();

		cv.put (UserMetaData.BACKUPVER, uBckVerValue);

		int res = mDb.update(UserMetaData.TABLE, cv, null, null);

		if(res>0){
			return true;
		}else{
			return false;
		}
	}


	/**
	 * Inserts a card with holder, onserver, counters, number, expire, background and data all
	 * supplied by the caller; the c1name, c1note, maxstamp, description, link and lock columns are
	 * left null.
	 */
	public void insertCard(String cardId,String cardname,String cardholder,String cardonserver,String cardpoint,String cardpointall,String cardsaved,String cardsavedall,String cardnumber,String cardexpire,String cardbackground,String carddata){

		ContentValues cv = new ContentValues();
		cv.put (CardMetaData.ID, cardId);
		cv.put (CardMetaData.NAME, cardname);
		cv.put (CardMetaData.HOLDER, cardholder);
		cv.put (CardMetaData.ONSERVER, cardonserver);
		cv.put (CardMetaData.POINT, cardpoint);
		cv.put (CardMetaData.POINTALL, cardpointall);
		cv.put (CardMetaData.SAVED, cardsaved);
		cv.put (CardMetaData.SAVEDALL, cardsavedall);
		cv.put (CardMetaData.NUMBER, cardnumber);
		cv.put (CardMetaData.EXPIRE, cardexpire);
		cv.put (CardMetaData.BACKGROUND, cardbackground);
		cv.put (CardMetaData.DATA, carddata);
		cv.put(CardMetaData.ONSERVER, cardonserver);

		mDb.insert(CardMetaData.TABLE, null, cv);
	}

	/**
	 * Rewrites onserver and holder on every card whose current onserver equals the old value; for
	 * example, old "false" with new "true" and "true" flips all cards not yet marked as on the
	 * server.
	 */
	public void  updateUsercardholderCardonserver (String cardonserverOldValue,String cardonserverNewValue,String cardholderNewValue){

		ContentValues cv = new ContentValues();

		cv.put (CardMetaData.ONSERVER, cardonserverNewValue);
		cv.put (CardMetaData.HOLDER, cardholderNewValue);


		mDb.update(CardMetaData.TABLE, cv,CardMetaData.ONSERVER+"=?", new String[] {cardonserverOldValue});
	}


	/**
	 * The literal text "null" means keep the existing column: cardpoint "null" leaves point as it
	 * was, while "7" stores "7". Java null arguments throw on equals. If every argument is "null",
	 * the ContentValues is empty, and SQLiteDatabase.update rejects it with
	 * IllegalArgumentException.
	 */
	public void updateUserCard(String cardId,String cardname,String cardholder,String cardonserver,String cardpoint,String cardpointall,String cardsaved,String cardsavedall,String cardnumber,String cardexpire,String cardbackground,String carddata){

		ContentValues cv = new ContentValues();


		if (!cardname.equals("null")){cv.put (CardMetaData.NAME, cardname);}
		if (!cardholder.equals("null")){cv.put (CardMetaData.HOLDER, cardholder);}
		if (!cardonserver.equals("null")){cv.put (CardMetaData.ONSERVER, cardonserver);}
		if (!cardpoint.equals("null")){cv.put (CardMetaData.POINT, cardpoint);}
		if (!cardpointall.equals("null")){cv.put (CardMetaData.POINTALL, cardpointall);}
		if (!cardsaved.equals("null")){cv.put (CardMetaData.SAVED, cardsaved);}
		if (!cardsavedall.equals("null")){cv.put (CardMetaData.SAVEDALL, cardsavedall);}
		if (!cardnumber.equals("null")){cv.put (CardMetaData.NUMBER, cardnumber);}
		if (!cardexpire.equals("null")){cv.put (CardMetaData.EXPIRE, cardexpire);}
		if (!cardbackground.equals("null")){cv.put (CardMetaData.BACKGROUND, cardbackground);}
		if (!carddata.equals("null")){cv.put (CardMetaData.DATA, carddata);}



		mDb.update(CardMetaData.TABLE, cv,CardMetaData.ID+"=?", new String[] {cardId});
	}

	/**
	 * No where clause: sets onserver and holder to the given values on every card row.
	 */
	public void updateUsercardholderCardonserver(String cardonserverNewValue,String cardholderNewValue){

		ContentValues cv = new ContentValues();

		cv.put (CardMetaData.ONSERVER, cardonserverNewValue);
		cv.put (CardMetaData.HOLDER, cardholderNewValue);


		mDb.update(CardMetaData.TABLE, cv,null, null);
	}


	/**
	 * Returns every row whose cardID equals id; this can be more than one row, because cardID is
	 * not unique.
	 */
	public Cursor fetchCard(String id) {
		return mDb.query(CardMetaData.TABLE, null, CardMetaData.ID+"=?", new String[] {id}, null, null, null);
	}

	public Cursor fetchCards() {
		return mDb.query(CardMetaData.TABLE, null, null, null, null, null, null);
	}
	/**
	 * Selects cards matching both the holder and the onserver texts, for example "true" and
	 * "false" for held cards not marked as on the server.
	 */
	public Cursor fetchCardbk(String cardholderOldValue,String cardonserverOldValue) {
		return mDb.query(CardMetaData.TABLE, null, CardMetaData.HOLDER + "=? AND "+CardMetaData.ONSERVER +"=?", new String[] {cardholderOldValue,cardonserverOldValue}, null, null, null);
	}

	/**
	 * Matches cardIDs starting with A (SQLite LIKE ignores ASCII case, so a lowercase a matches
	 * too) whose holder is "true", sorted by cardID descending as text: "A9" comes before "A10"
	 * because '9' sorts after '1'.
	 */
	public Cursor fetchUserCards() {
		return mDb.query(CardMetaData.TABLE, null, CardMetaData.ID + " LIKE ? AND "+CardMetaData.HOLDER +"=?", new String[] {"A%","true"}, null, null, CardMetaData.ID + " DESC",null);
	}

	/**
	 * Returns every card whose holder text equals the argument, in no particular order.
	 */
	public Cursor  fetchCardbk (String cardholderValue){
		return mDb.query(CardMetaData.TABLE, null,CardMetaData.HOLDER + "=?", new String[] {cardholderValue}, null, null, null);
	}


	/**
	 * Called by SQLiteOpenHelper only when the database file is first created, inside a
	 * transaction it manages; it executes all fifteen CREATE strings, so a new table needs its
	 * string added here as well.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
				db.execSQL(CENTRIRAGGI_TABLE_CREATE);
				db.execSQL(POS_UTENTE_TABLE_CREATE);
				db.execSQL(ZOOM123_TABLE_CREATE);
				db.execSQL(ZOOMCITTA_TABLE_CREATE);
				db.execSQL(CENTRORAGGIOREGIONI_TABLE_CREATE);
				db.execSQL(CENTRORAGGIOLOCALI_TABLE_CREATE);
				db.execSQL(NEGOZI_TABLE_CREATE);
		        db.execSQL(NEGOZI_ISCRITI_TABLE_CREATE);
				db.execSQL(CARD_TABLE_CREATE);
				db.execSQL(USER_TABLE_CREATE);
				db.execSQL(LOCALIUSER_TABLE_CREATE);
				db.execSQL(ABBIGLIAMENTO_TABLE_CREATE);
				db.execSQL(PROMOZIONI_TABLE_CREATE);
				db.execSQL(REGISTRAZIONE_TABLE_CREATE);
				db.execSQL(PARCHITEMA_TABLE_CREATE);

	}
	 /**
	  * Runs inside getWritableDatabase when the stored version is lower than DB_VERSION.
	  */
	 @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	 // Only the step from 1 to 2 does anything: it adds negoziiscriti, and IF NOT EXISTS keeps
	 // this harmless if the table is already present. Any other version pair changes no tables.
	 if(oldVersion==1 && newVersion==2){
		 db.execSQL(NEGOZI_ISCRITI_TABLE_CREATE);
	 }

	 }



}
