/*
 * Pulls a video stored as a blob in a category's SQLite database and caches it as a file under the
 * temp data dir's videos/ folder. The category's SQLiteRec supplies the database file name, and
 * the row is found in table dt by its name column. Small blobs are read in one query; larger ones
 * are read in substr chunks so that no single query returns more than SQL_SPAN bytes. Database and
 * I/O failures are printed and swallowed, so construction can succeed with no file written while
 * fileUri is still set.
 */
package com.quanetix.android.videos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.sync.SQLiteRec;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SQLStyleVideo extends ContentVideo {

    // Reads the "data" blob of the row in table "dt" whose "name" is the given file name,
    // in chunks of SQL_SPAN bytes when it is larger than that.


    public SQLStyleVideo(Context context, String catSheetId, String fileName) {
        int SQL_SPAN = 1000000;

        // A non-numeric id throws NumberFormatException, which none of the catches below handle.
        int catId = Integer.parseInt(catSheetId);
        CategoriesDB catDB = CategoriesDB.getCategoriesDB(context);
        SQLiteRec rec = catDB.getSQLiteRec(catId);
        // With no record for the category, fileName and fileUri stay null, so getFileUri returns
        // null.
        if (rec != null) {
            // Category "7" and name "clip.mp4" give the cached name "7-clip.mp4", keeping equal
            // names from different categories apart; the queries below still use the bare name.
            this.fileName = catSheetId + "-" + fileName;
            File dataDir = new File(UBActivity.getDataTempDir(context));
            File f = new File(dataDir, VIDEO_DIR_NAME + this.fileName);
            fileUri = Uri.fromFile(f);
            if (!f.exists()) {
                String dbPath = UBActivity.getDataDir(context) + rec.getDBName();
                SQLiteDatabase db = null;
                Cursor c = null;
                try {
                    byte[] blob = null;
                    db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
                    if (db != null) {
                        String sql = "dt";
                        String[] nameArgs = new String[]{fileName};
                        // Only length(data) is fetched first, to choose between one read and
                        // chunked reads; a missing row leaves length 0, which takes the
                        // single-query path, finds nothing and leaves blob null.
                        c = db.query(sql, new String[]{"length(data)"}, "name=?", nameArgs, null, null, null);
                        c.moveToFirst();
                        int length = 0;
                        if (c.getCount() > 0) {
                            length = c.getInt(0);
                        }
                        if (length <= SQL_SPAN) {
                            c = db.query(sql, new String[]{"*"}, "name=?", nameArgs, null, null, null);
                            c.moveToFirst();
                            if (c.getCount() > 0) {
                                blob = c.getBlob(c.getColumnIndexOrThrow("data"));
                            }
                        } else {
                            byte[] fullBlob = new byte[length];
                            // SQLite substr is 1-based, so p starts at 1 while pos indexes
                            // fullBlob from 0; both advance by the bytes actually returned. For
                            // length 2,500,000, the chunks at p=1 and p=1,000,001 take 1,000,000
                            // bytes each, then at p=2,000,001 the span would pass the end, so the
                            // last query reads the remaining 500,000 bytes.
                            for (int p = 1, pos = 0; p <= length; ) {
                                String sqlSub = "substr(data, " + p + ")";
                                if (p + SQL_SPAN > length) {
                                    // Without a length argument substr reads to the end of the
                                    // blob.
                                    c = db.query(sql, new String[]{sqlSub}, "name=?", nameArgs, null, null, null);
                                } else {
                                    c = db.query(sql, new String[]{"substr(data, " + p + ", " + SQL_SPAN + ")"}, "name=?", nameArgs, null, null, null);
                                }
                                c.moveToFirst();
                                byte[] subBytes = c.getBlob(0);
                                System.arraycopy(subBytes, 0, fullBlob, pos, subBytes.length);
                                pos += subBytes.length;
                                p += subBytes.length;
                            }
                            blob = fullBlob;
                        }

                        // Blob is null when no row matched, and then no file is created.
                        if (blob != null) {
                            // Make videos/ dir
                            File vdir = new File(dataDir, VIDEO_DIR_NAME);
                            vdir.mkdirs();

                            FileOutputStream fos = new FileOutputStream(f);
                            fos.write(blob);
                            fos.flush();
                            fos.close();
                        }
                    }
                } catch (SQLiteException se) {
                    se.printStackTrace();
                } catch (FileNotFoundException fnfe) {
                    fnfe.printStackTrace();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                } catch (IllegalStateException ise) {
                    ise.printStackTrace();
                } finally {
                    if (c != null) {
                        c.close();
                    }
                    if (db != null) {
                        db.close();
                    }
                }
            }
        }
    }

    private void checkBlob() {

    }
}
