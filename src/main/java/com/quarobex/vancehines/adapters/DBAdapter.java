/*
 * Stores bike data it is handed in a local SQLite database and reads it back as BikeList objects,
 * all through static methods sharing one DataBaseHelper. init must run before any other call,
 * because open() reaches the helper and turns every failure, including a helper that is still
 * unset, into an SQLException. tbl_models_info holds three kinds of rows, told apart by which
 * columns are null: category rows with no product_id, model rows with an image_url, and detail
 * rows with images but no image_url. Each of the three update methods for that table writes one
 * kind, and each fetch method selects its kind by the same null pattern. Image and sound rows live
 * in their own tables, keyed by product_id. Three fetch methods return static lists that the next
 * call clears and refills.
 */
package com.quarobex.vancehines.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.quarobex.vancehines.models.BikeList;

import java.util.ArrayList;

import timber.log.Timber;

public class DBAdapter {

    public static final String LOG_TAG = "DBAdapter";
    public static final boolean DEBUG = true;

    public static final String MODELS_INFO_TABLE = "tbl_models_info";
    public static final String IMAGES_TABLE = "tbl_images";

    /**
     * Fetch methods read columns by position from SELECT *, so this column order fixes the
     * indices: data_version 1, models 2, product_id 3, name 4, image_url 5, images 6, and so on
     * through buy_now_links 13. Adding or reordering a column shifts every getString index below.
     */
    private static final String MODELS_INFO_CREATE = "create table " + MODELS_INFO_TABLE + "(version real, data_version real, models text, product_id text, name text, image_url blob, images blob, " +
            "sounds blob, description text, drag_id text ,trucker_id text,price real ,buy_now text ,buy_now_links text)";

    private static final String IMAGES_TABLE_CREATE = "create table " + IMAGES_TABLE + "(_id integer primary key autoincrement, product_id text, images blob)";
    public static final String SOUNDS_TABLE = "tbl_sounds";
    private static final String SOUNDS_TABLE_CREATE = "create table " + SOUNDS_TABLE + "(_id integer primary key autoincrement, product_id text, sounds blob, sounds_name text)";
    public static final String KEY_VERSION = "version";
    public static final String KEY_DATA_VERSION = "data_version";
    public static final String KEY_MODELS = "models";
    public static final String KEY_PRODUCT_ID = "product_id";
    public static final String KEY_NAME = "name";
    public static final String KEY_IMAGE_URL = "image_url";
    public static final String KEY_IMAGES = "images";
    public static final String KEY_SOUNDS = "sounds";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_DRAG_ID = "drag_id";
    public static final String KEY_TRUCKER_ID = "trucker_id";
    public static final String KEY_PRICE = "price";
    public static final String KEY_BUY_NOW = "buy_now";
    public static final String KEY_BUY_NOW_LINKS = "buy_now_links";
    public static final String KEY_SOUNDS_NAME = "sounds_name";


    // *** database information ***
    public static final String DATABASE_NAME = "DB_QuaroBex";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which drops and recreates all three
     * tables and so discards every stored row.
     */
    public static final int DATABASE_VERSION = 1;


    /**
     * onUpgrade drops only the tables listed here, so a new table must be added to this array to
     * be dropped on upgrade.
     */
    private static final String[] ALL_TABLES = {MODELS_INFO_TABLE, IMAGES_TABLE, SOUNDS_TABLE};

    /**
     * fetchSoundArray and fetchUserSearchResults both return this same object, so a call to either
     * clears and refills a list a caller may still hold from the other.
     */
    private static ArrayList<BikeList> MyDbFetchList = new ArrayList<>();

    // return modals array
    private static ArrayList<BikeList> bikeLists = new ArrayList<>();
    /**
     * Set once by init and used by every static method; it is null until init runs.
     */
    private static DataBaseHelper DBHelper;
    private String product_id;

    protected DBAdapter() {
    }

    /**
     * Only the first call creates the helper; contexts passed on later calls are ignored.
     */
    public static void init(Context context) {
        if (DBHelper == null) {
            DBHelper = new DataBaseHelper(context);
        }
    }

    //---opens the database---
    private synchronized static SQLiteDatabase open() throws SQLException {

        // A failure to open is thrown on with its cause; callers here use the result directly.
        SQLiteDatabase db = null;
        try {
            db = DBHelper.getWritableDatabase();
        } catch (Exception e) {
            throw new SQLException("cannot open " + DATABASE_NAME, e);
        }
        return db;
    }

    /**
     * Counts the tbl_models_info rows that match selection. A null argument is bound as NULL, which
     * "IS ?" matches, where "= ?" matches nothing and a null String argument cannot be bound.
     */
    private static long countRows(SQLiteDatabase db, String selection, Object[] args) {
        SQLiteStatement count = db.compileStatement("SELECT count(*) FROM " + MODELS_INFO_TABLE + " WHERE " + selection);
        try {
            // SQLite parameter positions start at 1, hence i + 1.
            for (int i = 0; i < args.length; i++) {
                DatabaseUtils.bindObjectToProgram(count, i + 1, args[i]);
            }
            return count.simpleQueryForLong();
        } finally {
            count.close();
        }
    }

    public static void bikeCatagoryUpdate(ArrayList<BikeList> ml) {

        // getInformation returns every row of tbl_models_info, so moveToFirst fails only when the
        // table is completely empty. Categories are therefore written only into an empty table,
        // and a list passed while any row of any kind exists is dropped.
        Cursor c = DBHelper.getInformation(DBHelper);

        if (!c.moveToFirst()) {
            SQLiteDatabase db = open();
            for (int i = 0; i < ml.size(); i++) {

                ContentValues dataValues = new ContentValues();
                // Category rows set only data_version and models; their null product_id is what
                // fetchCatagoreyData selects on.
                dataValues.put("data_version", ml.get(i).getData_version());
                dataValues.put("models", ml.get(i).getBikeName());

                db.insert(MODELS_INFO_TABLE, null, dataValues);
            }
        }
        c.close();

    }

    public static void bikeModelsUpdate(ArrayList<BikeList> ml) {
        try {
            String data_version;
            String model;
            String product_id;
            String name;
            String url;
            SQLiteDatabase db = open();
            for (int i = 0; i < ml.size(); i++) {
                data_version = ml.get(i).getData_version();
                model = ml.get(i).getModel();
                product_id = ml.get(i).getProductID();
                name = ml.get(i).getBikeName();
                // An entry is inserted only when no row has the same data_version, product_id,
                // name and image_url, and never when its url is null. models is not compared, so
                // an entry that differs only in models is skipped.
                url = ml.get(i).getBikeImageUrl();

                // query database on specified columns
                long c = countRows(db, "data_version IS ? AND product_id IS ? AND name IS ? AND image_url IS ?",
                        new Object[]{data_version, product_id, name, url});
                 /* If the count is "0" or less than "0" then the below code will execute */
                if (c <= 0 && url != null) {

                    ContentValues values = new ContentValues();
                    values.put("data_version", data_version);
                    values.put("models", model);
                    values.put("product_id", product_id);
                    values.put("name", name);
                    values.put("image_url", url);
                    db.insert(MODELS_INFO_TABLE, null, values);
                }
            }
        } catch (Exception e) {
            // Any failure, including one from open, is only logged. Rows inserted before it stay,
            // because no transaction wraps the loop.
            Timber.d(e);
        }
    }

    public static void detailedBikeUpdate(ArrayList<BikeList> ml) {

        String data_version;
        String model;
        String product_id;
        String name;
        String images;
        String sounds;
        String description;
        String drag_id;
        String trucker_id;
        String price;
        String buy_now;
        String buy_now_links;

        // There is no catch here, so an SQLException from open or from a count reaches the caller.
        SQLiteDatabase db = open();

        for (int i = 0; i < ml.size(); i++) {
            data_version = ml.get(i).getData_version();
            model = ml.get(i).getModel();
            product_id = ml.get(i).getProductID();
            name = ml.get(i).getBikeName();
            images = ml.get(i).getImage();
            sounds = ml.get(i).getSounds();
            description = ml.get(i).getDescription();
            drag_id = ml.get(i).getDragID();
            trucker_id = ml.get(i).getTuckerID();
            price = ml.get(i).getPrice();
            buy_now = ml.get(i).getBuyNow();
            buy_now_links = ml.get(i).getBuyNowLinks();

            // query database on specified columns
            long c = countRows(db, "data_version IS ? AND product_id IS ? AND name IS ? AND images IS ?" +
                            " AND sounds IS ? AND description IS ? AND drag_id IS ? AND trucker_id IS ? AND price IS ? AND buy_now IS ? AND buy_now_links IS ?",
                    new Object[]{data_version, product_id, name, images, sounds, description, drag_id, trucker_id, price, buy_now, buy_now_links});


                //If the count is "0" or less than "0" then the below code will execute

                if (c <= 0) {
                    // image_url is left unset, so detail rows keep it null.
                    // fetchDetailedBikeInfoData requires that null, and it keeps these rows out of
                    // fetchBikeModelsData and getBikeList. Duplicates are judged on eleven
                    // columns, not including models.
                    ContentValues values = new ContentValues();
                    values.put("data_version", data_version);
                    values.put("models", model);
                    values.put("product_id", product_id);
                    values.put("name", name);
                    values.put("images", images);
                    values.put("sounds", sounds);
                    values.put("description", description);
                    values.put("drag_id", drag_id);
                    values.put("trucker_id", trucker_id);
                    values.put("price", price);
                    values.put("buy_now", buy_now);
                    values.put("buy_now_links", buy_now_links);
                    db.insert(MODELS_INFO_TABLE, null, values);

                }
            }

    }

    public static void bikeImagesUpdate(ArrayList<BikeList> ml) {
        // ml must hold at least one entry, and only its first product id is checked. Inserting
        // happens only while no row is stored for it.
        SQLiteDatabase db = open();
        // query database on specified columns
        Cursor c = db.query(IMAGES_TABLE, null, "product_id = ? ", new String[]{ml.get(0).getProductID()}, null, null, null);
        if (c.getCount() <= 0) {
            // Each entry is inserted with its own product id, so a list mixing product ids stores
            // every entry even though only the first id was checked.
            for (int i = 0; i < ml.size(); i++) {
                ContentValues values = new ContentValues();
                values.put("product_id", ml.get(i).getProductID());
                values.put("images", ml.get(i).getImage());
                db.insert(IMAGES_TABLE, null, values);
            }
        }
        c.close();


    }

    public static void bikeSoundsUpdates(ArrayList<BikeList> ml) {
        try {
            // Same precondition and no-row rule as bikeImagesUpdate.
            SQLiteDatabase db = open();
            // query database on specified columns
            Cursor c = db.query(SOUNDS_TABLE, null, "product_id = ? ", new String[]{ml.get(0).getProductID()}, null, null, null);
            if (c.getCount() <= 0) {
                for (int i = 0; i < ml.size(); i++) {
                    ContentValues values = new ContentValues();
                    values.put("product_id", ml.get(i).getProductID());
                    // fetchSoundArray reads this column back with getBlob and passes the bytes to
                    // setEncode_sounds.
                    values.put("sounds", ml.get(i).getEncode_sounds());
                    values.put("sounds_name", ml.get(i).getSounds_name());
                    db.insert(SOUNDS_TABLE, null, values);
                }
            }
            c.close();
        } catch (Exception e) {
            // Any failure is only logged here, including the IndexOutOfBoundsException from
            // ml.get(0) on an empty list.
            Timber.d(e);
        }
    }

    public static ArrayList<BikeList> fetchCatagoreyData() {

        ArrayList<BikeList> bikeLists = new ArrayList<>();
        String data_version;
        String bike_name;
        Cursor c;
        SQLiteDatabase db = open();
        //Fetching all data from database
        String query = "SELECT * FROM " + MODELS_INFO_TABLE + " WHERE product_id IS NULL";

        c = db.rawQuery(query, null);

        // Returns null rather than an empty list when no category row exists, so callers must
        // check for null.
        if (c.getCount() != 0) {
            c.moveToFirst();
            do {
                // The WHERE clause already requires a null product_id, so this test holds for
                // every row returned.
                if (c.getString(3) == null) {
                    data_version = c.getString(1);
                    bike_name = c.getString(2); //Catagory name

                    BikeList bl = new BikeList();
                    bl.setData_version(data_version);
                    bl.setBikeName(bike_name);
                    bikeLists.add(bl);
                }
            } while (c.moveToNext());

        } else {
            c.close();
            return null;
        }

        c.close();
        return bikeLists;
    }


    public static ArrayList<BikeList> fetchBikeModelsData(Context context, String bike) {

        ArrayList<BikeList> bikeLists = new ArrayList<>();
        String data_version;
        String model_Name;
        String model;
        String productID;
        String image_URL_Name;
        Cursor c;
        SQLiteDatabase db = open();
        //Fetching all data from database
        try {
            // Selects the model rows of one category: bike is matched against models, and
            // requiring both product_id and image_url leaves out category rows and detail rows.
            c = db.rawQuery("SELECT * FROM " + MODELS_INFO_TABLE + " WHERE models =? AND product_id IS NOT NULL AND image_url IS NOT NULL ", new String[]{bike});

            // The result is null when the category has no models. If the query or a read throws,
            // the list built so far is returned instead, and it may be empty.
            if (c.getCount() != 0) {
                c.moveToFirst();
                do {
                    data_version = c.getString(1);
                    model_Name = c.getString(4); //End Model Name
                    productID = c.getString(3); //Product ID
                    model = c.getString(2);
                    image_URL_Name = c.getString(5);    //Model image name
                    BikeList bl = new BikeList();
                    bl.setData_version(data_version);
                    bl.setBikeName(model_Name);
                    bl.setProductID(productID);
                    bl.setModel(model);
                    bl.setBikeImageUrl(image_URL_Name);
                    bikeLists.add(bl);
                } while (c.moveToNext());
            } else {
                c.close();
                return null;
            }
            c.close();
        } catch (Exception e) {
            Timber.d(e);
        }

        return bikeLists;
    }


    //Return detailed info of a product
    public static ArrayList<BikeList> fetchDetailedBikeInfoData(Context context, String bike_catagory, String modelName, String productId) {

        ArrayList<BikeList> bikeLists = new ArrayList<>();
        String data_version;
        String model_Name;
        String model;
        String productID;
        String images;
        String sounds;
        String description;
        String drag_id;
        String tucker_id;
        String price;
        String buy_now;
        String buy_now_links;
        Cursor c;
        SQLiteDatabase db = open();

        //Fetching all data from database
        try {
            // Only detail rows match, meaning rows with images and no image_url. Only the first
            // match is read, so the list holds at most one entry; the result is null when nothing
            // matches.
            c = db.rawQuery("SELECT * FROM " + MODELS_INFO_TABLE + " WHERE product_id =? AND images IS NOT NULL AND image_url IS NULL ", new String[]{productId});

            if (c.getCount() != 0) {
                c.moveToFirst();
                data_version = c.getString(1);
                model_Name = c.getString(4); //End Model Name
                model = c.getString(2);
                productID = c.getString(3); //Product ID
                images = c.getString(6); //Images
                sounds = c.getString(7); //Sound
                description = c.getString(8); //Description
                drag_id = c.getString(9); //Drag ID
                tucker_id = c.getString(10); //Tucker ID
                price = c.getString(11); //Price
                buy_now = c.getString(12); //Buy Now
                buy_now_links = c.getString(13); //Buy Now Links
                BikeList bl = new BikeList();
                bl.setData_version(data_version);
                bl.setBikeName(model_Name);
                bl.setModel(model);
                bl.setProductID(productID);
                bl.setImage(images);
                bl.setSounds(sounds);
                bl.setDescription(description);
                bl.setDragID(drag_id);
                bl.setTuckerID(tucker_id);
                bl.setPrice(price);
                bl.setBuyNow(buy_now);
                bl.setBuyNowLinks(buy_now_links);
                bikeLists.add(bl);

            } else {
                c.close();
                return null;
            }
            c.close();
        } catch (Exception e) {
            Timber.d(e);
        }
        return bikeLists;
    }

    public static ArrayList<BikeList> fetchImageArray(String productId) {

        SQLiteDatabase db = open();
        //Fetching all data from database
        String query = "SELECT * FROM " + IMAGES_TABLE + " WHERE product_id =? ";

        Cursor c = db.rawQuery(query, new String[]{productId});

        BikeList bl;
        ArrayList<BikeList> bikeLists = new ArrayList<>();

        // A new list is built on each call and is empty, not null, when nothing matches. Each
        // entry carries the product id in its data_version field, not in productID.
        if (c.getCount() != 0) {
            bikeLists.clear();
            c.moveToFirst();
            do {

                String product_id = c.getString(1);
                String image = c.getString(2); //Images

                bl = new BikeList();
                bl.setData_version(product_id);
                bl.setImage(image);
                bikeLists.add(bl);

            } while (c.moveToNext());
        } else {
	        bikeLists.clear();
        }
        c.close();

        return bikeLists;

    }

    public static ArrayList<BikeList> fetchSoundArray(String productId) {

        BikeList bl;
        SQLiteDatabase db = open();
        //Fetching all data from database
        String query = "SELECT * FROM " + SOUNDS_TABLE + " WHERE product_id =? ";
        Cursor c = db.rawQuery(query, new String[]{productId});
        if (c.getCount() != 0) {
            // This clears whatever fetchUserSearchResults last returned, since both methods share
            // MyDbFetchList. As in fetchImageArray, the product id goes into data_version.
            MyDbFetchList.clear();
            c.moveToFirst();

            do {
                String product_id = c.getString(1);
                byte[] encoded_sounds = c.getBlob(2);
                String sounds_name = c.getString(3);

                bl = new BikeList();
                bl.setData_version(product_id);
                bl.setEncode_sounds(encoded_sounds);
                bl.setSounds_name(sounds_name);
                MyDbFetchList.add(bl);

            } while (c.moveToNext());

        } else {
	        MyDbFetchList.clear();
        }
        c.close();
        return MyDbFetchList;

    }

    public static ArrayList<BikeList> fetchUserSearchResults(String searchString) {

        BikeList bl;
        Cursor c;
        SQLiteDatabase db = open();

        // AND binds tighter than OR, so the image_url and images conditions apply only to the
        // third pattern and to the product_id branch. Rows matched by the first two patterns are
        // filtered only by the image_url check below. For searchString "Street", the arguments are
        // "%Street" (ends with), "%Street%" (contains), "Street%" (starts with) and the exact
        // product id "Street". A % or _ in the search text acts as a wildcard.
        String query = "SELECT * FROM " + MODELS_INFO_TABLE + " WHERE (((name LIKE ?) OR (name LIKE ?) OR (name LIKE ?) AND image_url IS NOT NULL AND images IS NULL ) OR (product_id = ? AND image_url IS NOT NULL AND images IS NULL )) ";
        c = db.rawQuery(query, new String[]{"%" + searchString, "%" + searchString + "%", searchString + "%", searchString});

        if (c.getCount() != 0) {
            MyDbFetchList.clear();
            c.moveToFirst();
            do {
                String data_version = c.getString(1);
                String models = c.getString(2);
                String productID = c.getString(3);
                String modelName = c.getString(4);
                String image_url = c.getString(5);

                // Keeps model rows only; detail rows matched by name have a null image_url.
                if (image_url != null) {
                    bl = new BikeList();
                    bl.setData_version(data_version);
                    bl.setBikeName(modelName);
                    bl.setProductID(productID);
                    bl.setModel(models);
                    bl.setBikeImageUrl(image_url);
                    MyDbFetchList.add(bl);
                }

            } while (c.moveToNext());

        } else {
	        MyDbFetchList.clear();
        }
        c.close();

        return MyDbFetchList;

    }

    public static void clearTable() {
        SQLiteDatabase db = open();
        // These drops have no IF EXISTS, so a call made when a table is already missing throws.
        // Until createTableForUpdateVersion runs, every query and insert in this class fails.
        db.execSQL("Drop table " + MODELS_INFO_TABLE);
        db.execSQL("Drop table " + IMAGES_TABLE);
        db.execSQL("Drop table " + SOUNDS_TABLE);
    }

    public static void createTableForUpdateVersion() {
        SQLiteDatabase db = open();
        // These plain CREATE statements throw if a table still exists, so this call must follow
        // clearTable.
        db.execSQL(MODELS_INFO_CREATE);
        db.execSQL(IMAGES_TABLE_CREATE);
        db.execSQL(SOUNDS_TABLE_CREATE);
    }

    private static class DataBaseHelper extends SQLiteOpenHelper {

        public DataBaseHelper(Context context) {
            // Passing DATABASE_VERSION makes SQLiteOpenHelper call onCreate for a new database
            // file and onUpgrade when the stored version is lower.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }


        @Override
        public void onCreate(SQLiteDatabase db) {

            try {
                db.execSQL(MODELS_INFO_CREATE);
                db.execSQL(IMAGES_TABLE_CREATE);
                db.execSQL(SOUNDS_TABLE_CREATE);
            } catch (Exception ex) {
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // No data survives an upgrade: every table is dropped and recreated empty, whatever
            // oldVersion was.
            for (String table : ALL_TABLES) {
                db.execSQL("DROP TABLE IF EXISTS " + table);
            }
            onCreate(db);

        }

        /**
         * Opens the database for reading through the helper passed in, which bikeCatagoryUpdate
         * passes as DBHelper itself, and returns every row of tbl_models_info. The caller must
         * close the cursor.
         */
        public Cursor getInformation(DataBaseHelper db) {
            SQLiteDatabase SQ = db.getReadableDatabase();
            String[] columns = {KEY_VERSION, KEY_DATA_VERSION, KEY_MODELS, KEY_PRODUCT_ID, KEY_NAME, KEY_IMAGE_URL, KEY_IMAGES, KEY_SOUNDS, KEY_DESCRIPTION,
                    KEY_DRAG_ID, KEY_TRUCKER_ID,KEY_PRICE,KEY_BUY_NOW,KEY_BUY_NOW_LINKS};

            return SQ.query(MODELS_INFO_TABLE, columns, null, null, null, null, null);

        }

    }

    /**
     * Returns the static bikeLists, so each call clears and refills the list handed out by the
     * previous call. Only rows with an image_url, which are model rows, are included, in the order
     * the table returns them.
     */
    public static ArrayList<BikeList> getBikeList() {
        SQLiteDatabase db = open();

        Cursor c = db.rawQuery("SELECT * FROM " + MODELS_INFO_TABLE, null);
        int count = c.getCount();
        try {
            if (count > 0) {
                bikeLists.clear();
                c.moveToFirst();
                do {
                    String Image_URL_Name = c.getString(5);    //Model image name
                    if (Image_URL_Name != null) {
                        BikeList bl = new BikeList();
                        bl.setData_version(c.getString(1));
                        bl.setModel(c.getString(2));
                        bl.setProductID(c.getString(3));
                        bl.setBikeName(c.getString(4));
                        bl.setBikeImageUrl(Image_URL_Name);
                        bikeLists.add(bl);
                    }
                } while (c.moveToNext());
            } else {
                bikeLists.clear();
            }
        } catch (Exception e) {
            Timber.d(e);
        } finally {
            // Runs even when a read throws, so the cursor is closed on every path past the query.
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return bikeLists;
    }
}
