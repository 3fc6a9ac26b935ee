/*
 * Keeps an in-memory list of favorite field keys and mirrors it to a per-account text file, one
 * key per line. Adding or removing a key marks the list dirty, and doSaveFavs writes the file only
 * while that flag is set, clearing it after a successful write. doLoadFavs appends the file's
 * lines to whatever the list already holds and does not touch the dirty flag.
 */
package me.evvazo.gpsexplorer.FMS;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import me.evvazo.gpsexplorer.Model.GPSAccount;


public class FMSFavObj implements FMSFavDelegate {
    /**
     * Dirty flag that is cleared only by a successful save, so a failed write is retried on the
     * next doSaveFavs call.
     */
    boolean mNeedSave = false;
    ArrayList<String> favoriteFields = new ArrayList<String>();

    public FMSFavObj() {
    }

    public ArrayList<String> getFavoriteFields() {
        return favoriteFields;
    }

    public int getSize() {
        return favoriteFields.size();
    }

    @Override
    public void addFavoriteWithKey(String key) {
        // There is no duplicate check, so adding the same key twice stores it twice.
        favoriteFields.add(key);
        mNeedSave = true;
    }

    @Override
    public void removeFavoriteWithKey(String key) {
        // ArrayList.remove(Object) drops only the first equal entry, so one copy of a duplicated
        // key survives.
        favoriteFields.remove(key);
        mNeedSave = true;
    }

    @Override
    public boolean isKeyInFavorites(String key) {
        for (String ele : favoriteFields) {
            if (ele.equals(key)) {
                return true;
            }
        }
        return false;
    }

    void doSaveFavs(GPSAccount account) {

        if (mNeedSave) {
            try {
                String filename = account.fmsFavFilePath();
                File file = new File(filename);

                // if file doesnt exists, then create it
                if (!file.exists()) {
                    file.createNewFile();
                }

                // FileWriter without append truncates the file, so a successful write replaces its
                // contents with exactly the current list.
                FileWriter fw = new FileWriter(file.getAbsoluteFile());
                BufferedWriter bw = new BufferedWriter(fw);
                try {
                    for (String field : favoriteFields) {
                        bw.write(field);
                        bw.newLine();
                    }
                } finally {
                    bw.close();
                }
                mNeedSave = false;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void doLoadFavs(GPSAccount account) {

        String filename = account.fmsFavFilePath();
        File file = new File(filename);

        try {
            // A missing or unreadable file lands in the catch below and leaves the list as it was.
            FileReader fr = new FileReader(file);
            BufferedReader br = new BufferedReader(fr);
            try {
                String field_str;
                while ((field_str = br.readLine()) != null) {
                    // Lines are appended rather than replacing existing entries, so loading twice
                    // doubles every key.
                    favoriteFields.add(field_str);
                }
            } finally {
                br.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
