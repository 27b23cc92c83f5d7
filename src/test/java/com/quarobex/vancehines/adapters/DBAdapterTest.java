/*
 * Checks that DBAdapter's update calls skip an entry with an empty field without stopping, and
 * that running the same detail update twice stores one product row. Models are read back through
 * getBikeList. Product rows are counted directly in the database file, opened read-only.
 */
package com.quarobex.vancehines.adapters;

import static org.junit.Assert.assertEquals;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.quarobex.sounds.HostedTest;
import com.quarobex.vancehines.models.BikeList;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class DBAdapterTest extends HostedTest {

    /**
     * Builds a model row the way DownloadService does, with data version 1.0 and category
     * Cruisers.
     */
    private static BikeList model(String productID, String name, String picture) {
        BikeList model = new BikeList();
        model.setData_version("1.0");
        model.setModel("Cruisers");
        model.setProductID(productID);
        model.setBikeName(name);
        model.setBikeImageUrl(picture);
        return model;
    }

    @Test
    public void entriesWithAnEmptyFieldNeitherStopTheUpdateNorRepeat() {
        // Blue Comet has a null picture and must be left out. Ironhowl, which comes after it, must
        // still be stored.
        DBAdapter.bikeModelsUpdate(new ArrayList<>(List.of(model("CR-100", "Blue Comet", null), model("CR-200", "Ironhowl", "cGljdHVyZQ=="))));
        List<String> cached = new ArrayList<>();
        for (BikeList stored : DBAdapter.getBikeList()) {
            cached.add(stored.getBikeName());
        }
        assertEquals(List.of("Ironhowl"), cached);

        BikeList details = model("TR-300", "Long Meadow", null);
        details.setImage("cGljdHVyZQ==");
        details.setSounds("https://sounds.example/media/tr-300-idle.wav");
        details.setDescription("Two-into-one system");
        details.setDragID("1802-0201");
        details.setTuckerID("112-3201");
        details.setPrice("1099.00");
        details.setBuyNow("0");
        // This detail has no buyNowLinks. After two identical updates there must still be exactly
        // one TR-300 row.
        ArrayList<BikeList> withoutLinks = new ArrayList<>(List.of(details));
        DBAdapter.detailedBikeUpdate(withoutLinks);
        DBAdapter.detailedBikeUpdate(withoutLinks);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(DBAdapter.DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(1, DatabaseUtils.queryNumEntries(db, DBAdapter.MODELS_INFO_TABLE, "product_id = ?", new String[]{"TR-300"}));
        db.close();
    }
}
