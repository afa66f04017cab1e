/*
 * Caches data in a local SQLite database named SADATABASE across four tables: bitmaps keyed by
 * image type id, menu bitmaps keyed by URL, web service responses keyed by request URL with an
 * expiry time, and recent searches stored as Simple XML text. Each public operation takes the
 * connection from open() and returns it through close(), and a per-instance count closes the
 * database only when the last outstanding operation ends. The schema version comes from the
 * db_version_number string resource, and a version rise drops and recreates all four tables.
 * getDefaultInstace returns null until instanciateDefaultInstace has run.
 */
package com.lorranix.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.lorranix.android.lib.R;
import com.lorranix.android.xml.BrandInfoImage;
import com.lorranix.android.xml.IconImage;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.InterstitialSplashImage;
import com.lorranix.android.xml.LoginSplashImage;
import com.lorranix.android.xml.MenuImage;
import com.lorranix.android.xml.RecentSearch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Simplified Helper class for managing creation and version based upgrades of
 * Application's DataBase (for Caching, save searched etc..). please note: with
 * every change to DB structure increment DB version against the R.string.db_version_number
 */
public class DBhelper {
	
	private static final String TAG = "DBhelper";
	public static final String KEY_URL = "image_url";
	public static final String KEY_IMG = "image";
	public static final String KEY_ID = "id";
	public static final String KEY_LASTMODIFIED ="last_modified";
	public static final String KEY_XSITYPE ="xsi";
	
	public static final String REQUEST = "url";
	public static final String EXPIRATION = "expiration";
	public static final String XMLDATA="response";

	/**
	 * Same column name as KEY_ID, which is why updateSearch can match recent-search rows through
	 * KEY_ID.
	 */
	public static final String SEARCH_ID="id";
	/**
	 * These strings are column names in stored tables. Changing one needs a higher
	 * db_version_number so that onUpgrade rebuilds the schema, because existing tables keep their
	 * old columns.
	 */
	public static final String SEARCH_LAST_MODIFIED="lastmodifed";
	public static final String SEARCHXML="xmlObject";
	/**
	 * The trimming SQL in insertSearch writes 24 as a literal instead of reading this field, so
	 * the two must change together.
	 */
	public static final int MAX_SEARCH_HISTORY=24;
	
	//Table names can not contain dots
	private static final String IMAGES_TABLE = "tbl_images";
	private static final String MENU_IMAGES_TABLE = "tbl_menu_images";
	private static final String XML_CASHE_TABLE = "tbl_refine_options";
	private static final String RECENT_SEARCHES_TABLE="tbl_recent_searches";

	/**
	 * id holds the image type number from Image.getType rather than a generated key, so each type
	 * has one row. url is unique, so inserting a second type with a URL already stored fails and
	 * insert returns -1.
	 */
	private static final String CREATE_IMAGES_TABLE = "create table "
			+ IMAGES_TABLE + " (" + KEY_ID + " integer primary key , " + KEY_IMG
			+ " blob not null, " + KEY_URL + " text not null unique, " 
			+ KEY_LASTMODIFIED	+ " text not null, " + KEY_XSITYPE + " text  null);";
	
	private static final String CREATE_MENU_IMAGES_TABLE = "create table "
			+ MENU_IMAGES_TABLE + " (" + KEY_IMG
			+ " blob not null, " + KEY_URL + " text not null unique, " 
			+ KEY_LASTMODIFIED	+ " text not null, " + KEY_XSITYPE + " text  null);";
	
	
	/**
	 * request is the primary key, so a second insert for a URL already cached fails rather than
	 * replacing the row. getCacheXMLResponse deletes expired rows, which lets the next insert
	 * succeed.
	 */
	private static final String CREATE_REFINEOPT_TABLE = "create table "
			+ XML_CASHE_TABLE + " ("
			+ REQUEST + " text primary key , " 
			+ EXPIRATION + " integer , " 
			+ XMLDATA + " text not null);";

	private static final String CREATE_RECENT_SEARCHES_TABLE = "create table "
			+ RECENT_SEARCHES_TABLE + " ("
			+ SEARCH_ID + " integer primary key autoincrement , " 
			+ SEARCH_LAST_MODIFIED + " integer , " 
			+ SEARCHXML + " varchar not null);";
	
	private static final String DATABASE_NAME = "SADATABASE";

	private DatabaseHelper mDbHelper;
	private final Context mCtx;

	private static DBhelper instance;

	private int mOpenCount;

	/**
	 * This Handles the creation and version based upgrades of DataBase,
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * When the resource version is higher than the stored one, SQLiteOpenHelper calls
		 * onUpgrade on the next getWritableDatabase.
		 */
		DatabaseHelper(Context ctx, int pDbVersionNumber) {
			super(ctx, DATABASE_NAME, null, pDbVersionNumber);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_IMAGES_TABLE);
			db.execSQL(CREATE_MENU_IMAGES_TABLE);
			db.execSQL(CREATE_REFINEOPT_TABLE);
			db.execSQL(CREATE_RECENT_SEARCHES_TABLE);
			Log.i(TAG, "Created [" + IMAGES_TABLE+","+MENU_IMAGES_TABLE+ "," + XML_CASHE_TABLE+", " + RECENT_SEARCHES_TABLE + "] Tables");

		}

		/**
		 * Ignores both version numbers and rebuilds from scratch, so all cached images, responses
		 * and searches are lost; resetSQLCache reuses this.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + IMAGES_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + MENU_IMAGES_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + XML_CASHE_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + RECENT_SEARCHES_TABLE);
			Log.i(TAG, "Tables Dropped.");
			onCreate(db);
		}
	}

	private DBhelper(Context ctx) {

		// Integer.parseInt throws NumberFormatException if the resource text is not a plain
		// integer, so construction fails before any database work.
		int pDbVersionNumber = Integer.parseInt(ctx.getString(R.string.db_version_number));
		mCtx = ctx;
		mDbHelper = new DatabaseHelper(mCtx, pDbVersionNumber);

	}

	/**
	 * Each new instance has its own helper and open count, so its connections are not coordinated
	 * with the default instance.
	 */
	public static DBhelper getNewInstace(Context ctx) {
		return new DBhelper(ctx);
	}

	public static void instanciateDefaultInstace(Context ctx) {
		instance = new DBhelper(ctx);
	}

	public static DBhelper getDefaultInstace() {
		if (instance != null)
			return instance;
		return null;
	}

	/**
	 * Operations share one connection, closed when the last open operation finishes. Locking covers
	 * this instance only, not other DBhelper instances.
	 */
	private synchronized SQLiteDatabase open() throws SQLException {
		// SQLiteOpenHelper returns its cached database while it is still open, so overlapping
		// operations on this instance share one connection.
		SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
		mOpenCount++;
		return mDb;
	}

	private synchronized void close(SQLiteDatabase mDb) {
		// The decrement happens before the test. With two operations in flight the count runs 2,
		// then 1 (the database stays open), then 0 (it is closed). Each open() must be matched by
		// exactly one close(), or the count never returns to zero at the right moment.
		if (--mOpenCount == 0 && mDb != null && mDb.isOpen())
			mDb.close();
	}

	/**
	 * Persists Web Aservice Responses to local DataBase acts as intermediate
	 * cache
	 * 
	 * @param request
	 *            - web service URL.
	 * @param xml
	 *            - Web Service Response.
	 * @param expires
	 *            - expiration time.
	 */
	public void insertXMLResponse(String request, StringBuilder xml,long expires) {

		SQLiteDatabase mDb = open();
		try {

			ContentValues initialValues = new ContentValues();
			initialValues.put(REQUEST, request);
			initialValues.put(XMLDATA, xml.toString());
			// expires is an absolute time in epoch milliseconds, compared with
			// System.currentTimeMillis on read. For example, passing now plus 3600000 keeps the
			// response usable for one hour.
			initialValues.put(EXPIRATION, expires);

			// insert returns -1 when the row cannot be added, such as when the request is already
			// cached, and the existing row is left as it was.
			long rowId = (int)mDb.insert(XML_CASHE_TABLE, null, initialValues);
			Log.i(TAG,"Response cached to Row "+rowId);
		} finally {
			close(mDb);
		}

	}

	/**
	 * @param request
	 *            - web service URL. to fetch from cache.
	 * @return StringBuilder- Web Service Response Cached. or null if no data
	 *         Cached/Cache expired.
	 */

	public StringBuilder getCacheXMLResponse(String request) {

		SQLiteDatabase mDb = open();
		
		Cursor mCursor = mDb.query(true, XML_CASHE_TABLE, new String[] { REQUEST,
				EXPIRATION, XMLDATA }, REQUEST + "=?",
		        new String[] {
				request }, null, null, null, null);

		try {
			if (mCursor.moveToFirst()) {
				
				String XML = mCursor.getString(mCursor
						.getColumnIndex(XMLDATA));
				long expires = mCursor.getLong(mCursor
						.getColumnIndex(EXPIRATION));
				Log.i(TAG,"Cache Data Expires on:"+new Date(expires));
				
				// The comparison is strict, so at exactly the expiry millisecond the entry counts
				// as expired. An expired row is deleted here and null is returned, so the caller
				// fetches fresh data and can cache it again.
				if (System.currentTimeMillis() < expires) {
					return new StringBuilder(XML);
				} else {
					Log.i(TAG,"Cache Data Expired, cleaning");
					mDb.delete(XML_CASHE_TABLE, REQUEST + "=?", new String[] {
							request });
					Log.i(TAG,"Cache Data Expired, cleaning done.");
				}
			}else
				Log.i(TAG,"No Cache for:"+request);

		} finally {
			mCursor.close();
			close(mDb);
		}

		return null;
	}

	/**
	 * Serializes first, then trims the history, then inserts. Any exception is logged and
	 * swallowed, leaving the search's dBID unchanged.
	 */
	public void insertSearch(RecentSearch search){
		SQLiteDatabase mDb = open();
		Serializer serializer = new Persister();
		StringWriter sw=new StringWriter();
		try{
			//serialize
			serializer.write(search, sw);
			
			ContentValues initialValues = new ContentValues();
			initialValues.put(SEARCH_LAST_MODIFIED, System.currentTimeMillis());
			initialValues.put(SEARCHXML, sw.toString());
			
			// drop the oldest entry once the history holds more than 24 searches
			String cmd ="delete from "+RECENT_SEARCHES_TABLE+
				"  where "+ SEARCH_LAST_MODIFIED +" = (select min("+SEARCH_LAST_MODIFIED+") from "+RECENT_SEARCHES_TABLE+") and (select count("+SEARCH_LAST_MODIFIED+") from "+RECENT_SEARCHES_TABLE+")>24";
			// The delete runs before the insert and only when more than 24 rows exist, so the
			// table settles at 25 rows. With 24 rows nothing is deleted and the insert makes 25;
			// with 25 rows the oldest goes and the insert restores 25. Rows sharing the minimum
			// timestamp are deleted together.
			mDb.execSQL(cmd);
			
			long rowId = mDb.insert(RECENT_SEARCHES_TABLE, null, initialValues);
			// Storing the new row id on the object lets updateSearch rewrite this same row later.
			search.setdBID(rowId);
			Log.i(TAG," Cached. row Id:"+rowId);
		}catch(Exception e){
			Log.i(TAG,"Failed to persist RecentSearch Object",e);
		}finally{
			close(mDb);
		}
	}
	
	public void updateSearch(RecentSearch search){
		SQLiteDatabase mDb = open();
		Serializer serializer = new Persister();
		StringWriter sw=new StringWriter();
		try{
			//serialize
			serializer.write(search, sw);
			
			ContentValues initialValues = new ContentValues();
			initialValues.put(SEARCH_LAST_MODIFIED, System.currentTimeMillis());
			initialValues.put(SEARCHXML, sw.toString());
			
			// Rewrites the XML and refreshes the timestamp, which makes the row the newest for
			// trimming and ordering. If dBID matches no row, nothing is written and no insert
			// follows.
			mDb.update(RECENT_SEARCHES_TABLE, initialValues, KEY_ID + "=?", new String[]{search.getdBID()+""});
			
		}catch(Exception e){
			Log.i(TAG,"Failed to persist RecentSearch Object",e);
		}finally{
			close(mDb);
		}
	}
	
	
	public Set<RecentSearch> getRecentSearches() {

		SQLiteDatabase mDb = open();
		// A TreeSet with no comparator orders by RecentSearch's compareTo. Callers therefore see
		// that order rather than the query's descending timestamp order, and searches that compare
		// equal collapse into one.
		Set<RecentSearch> searches= new TreeSet<RecentSearch>();
		Serializer serializer = new Persister();
		
		Cursor mCursor = mDb.query(true, RECENT_SEARCHES_TABLE, new String[] { SEARCH_ID,
				SEARCHXML }, null,
		        null, null, null, SEARCH_LAST_MODIFIED+" desc", null);

		try {
			if (mCursor.moveToFirst()) {
				do{
					int id = mCursor.getInt(0);
					// An exception on any row ends the loop, but the rows read before it are still
					// returned.
					RecentSearch rSearch=serializer.read(RecentSearch.class,new ByteArrayInputStream(mCursor.getString(1).getBytes()));
					rSearch.setdBID(id);
					searches.add(rSearch);
				}while(mCursor.moveToNext());				
			}

		}catch(Exception e){
			Log.i(TAG,"Problem in de seralizing RecentSearch",e);
		} finally {
			mCursor.close();
			close(mDb);
		}
		return searches;
	}

	

	public void insertOrUpdateImage(Image image) {
		
		SQLiteDatabase mDb = open();
		try {

			ByteArrayOutputStream blob = new ByteArrayOutputStream();
			image.getImageBitMap().compress(Bitmap.CompressFormat.PNG, 100, blob);

			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_ID, image.getType());
			initialValues.put(KEY_IMG, blob.toByteArray());
			initialValues.put(KEY_URL, image.getImageURL());
			initialValues.put(KEY_LASTMODIFIED, image.getLastModifed());
			initialValues.put(KEY_XSITYPE, image.getXsiType());

			// update returns the number of rows changed. Zero means this type has no row yet, so
			// the same values are inserted instead.
			if(mDb.update(IMAGES_TABLE, initialValues, KEY_ID + "=?", new String[]{image.getType()+""})<1){
				long rowId = (int)mDb.insert(IMAGES_TABLE, null, initialValues);
				Log.i(TAG,"Image:"+image.getImageURL()+" Cached. row Id:"+rowId);
			}else
			{
				Log.i(TAG,"Image:"+image.getImageURL()+" Updated to cache.");
			}
		} finally {
			close(mDb);
		}

	}

	/**
	 * 
	 * @param id
	 *            - image type id.
	 * @return the cached image, or null if none is cached.
	 * @throws SQLException
	 */
	public Image getCachedImage(int id) throws SQLException {
		SQLiteDatabase mDb = open();
		Image image =null;
		Cursor mCursor = mDb.query(true, IMAGES_TABLE, new String[] { KEY_IMG,
				KEY_URL, KEY_LASTMODIFIED, KEY_XSITYPE }, KEY_ID + "=?",
		        new String[] { id+"" }, null, null, null, null);

		try {
			if (mCursor.moveToFirst()) {

				byte[] bai = mCursor.getBlob(mCursor
						.getColumnIndex(KEY_IMG));
				Bitmap img = BitmapFactory.decodeByteArray(bai, 0, bai.length);

				String url = mCursor.getString(mCursor
						.getColumnIndex(KEY_URL));
				String lastModified = mCursor.getString(mCursor
						.getColumnIndex(KEY_LASTMODIFIED));
				String xsiType = mCursor.getString(mCursor
						.getColumnIndex(KEY_XSITYPE));
				image = this.createImageObj(id);
				image.setImageURL(url);
				image.setImageBitMap(img);
				image.setLastModifed(lastModified);
				image.setXsiType(xsiType);


				Log.i(TAG, "Image:" + image.getImageURL()+ " fetced from cache.");
			} else
				return null;

		} finally {
			mCursor.close();
			close(mDb);
		}

		return image;
	}
	
	/**
	 * Creates the Image subclass matching the given image type id.
	 */
	private Image createImageObj(int id){
		switch(id){
		case 10:
			return new BrandInfoImage();
		case 11:
			return new IconImage();
		case 12:
			return new InterstitialSplashImage();
		case 13:
			return new LoginSplashImage();
		case 14:
			return new MenuImage();
			default:
				return new Image(0);
		}
			
	}
	
	public Image getCachedImage(String imageUrl) {
		return null;
	}

	public void insertOrUpdateMenuImage(MenuImage image) {
		
		SQLiteDatabase mDb = open();
		try {

			ByteArrayOutputStream blob = new ByteArrayOutputStream();
			image.getImageBitMap().compress(Bitmap.CompressFormat.PNG, 100, blob);

			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_IMG, blob.toByteArray());
			initialValues.put(KEY_URL, image.getImageURL());
			initialValues.put(KEY_LASTMODIFIED, image.getLastModifed());
			initialValues.put(KEY_XSITYPE, image.getXsiType());

			// Rows are matched by URL. String concatenation turns a null URL into the text null,
			// which then becomes the match value.
			if(mDb.update(MENU_IMAGES_TABLE, initialValues, KEY_URL + "=?", new String[]{image.getImageURL()+""})<1){
				long rowId = (int)mDb.insert(MENU_IMAGES_TABLE, null, initialValues);
				Log.i(TAG,"Image:"+image.getImageURL()+" Cached. row Id:"+rowId);
			}else
			{
				Log.i(TAG,"Image:"+image.getImageURL()+" Updated to cache.");
			}
		} finally {
			close(mDb);
		}

	}

	public Image getCachedMenuImage(String imageUrl) {

		SQLiteDatabase mDb = open();
		Image image =null;
		Cursor mCursor = mDb.query(true, MENU_IMAGES_TABLE, new String[] { KEY_IMG,
				KEY_URL, KEY_LASTMODIFIED, KEY_XSITYPE }, KEY_URL + "=?",
		        new String[] { imageUrl+"" }, null, null, null, null);

		try {
			if (mCursor.moveToFirst()) {

				byte[] bai = mCursor.getBlob(mCursor
						.getColumnIndex(KEY_IMG));
				Bitmap img = BitmapFactory.decodeByteArray(bai, 0, bai.length);

				String lastModified = mCursor.getString(mCursor
						.getColumnIndex(KEY_LASTMODIFIED));
				String xsiType = mCursor.getString(mCursor
						.getColumnIndex(KEY_XSITYPE));
				// The id is always 14, so every cached menu image comes back as a MenuImage, with
				// its URL taken from the argument.
				image = this.createImageObj(14);
				image.setImageURL(imageUrl);
				image.setImageBitMap(img);
				image.setLastModifed(lastModified);
				image.setXsiType(xsiType);


				Log.i(TAG, "Image:" + image.getImageURL()+ " fetced from cache.");
			} else
				return null;

		} finally {
			mCursor.close();
			close(mDb);
		}

		return image;
	
	}
	
	public void resetSQLCache() {
		SQLiteDatabase mDb = open();
		try {
			// Calls onUpgrade directly to drop and recreate all four tables. The 1 and 2 are
			// ignored there, and the stored schema version does not change.
			mDbHelper.onUpgrade(mDb, 1, 2);
		} finally {
			close(mDb);
		}

	}
	
	/**
	 * Drops and recreates only the response cache table, keeping cached images and recent
	 * searches. Errors are logged, not thrown.
	 */
	public void clearOldSession(){
		
		SQLiteDatabase db=null;
		try{
			 Log.i(TAG, "Clearing DB: affected tables"+ DBhelper.XML_CASHE_TABLE);

			db = open();
			db.execSQL("DROP TABLE IF EXISTS "+DBhelper.XML_CASHE_TABLE);
			db.execSQL(CREATE_REFINEOPT_TABLE);

		}catch(Exception ex){
			Log.e(TAG+":ClearOldSessionData", ex.getMessage(),ex);
		}finally{
			// db stays null when open() throws, so close runs only after a successful open and the
			// count stays balanced.
			if(db !=null)
				close(db);
		}
		
	}

}
