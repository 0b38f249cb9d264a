/*
 * Loads integer codes from record zero of an index database, stored as a 4-byte count followed by
 * that many 4-byte values, and finds a code's position in that list.
 */
package com.quanetix.android.category;

import android.util.Log;

import com.quanetix.android.utility.DatabaseFile;
import com.quanetix.android.utility.PalmHelper;

// holds the list of codes stored in the first record of an index database

public class CodeIndex
{
  /**
   * With count zero, a database that fails to open gives size 0 and every lookup -1.
   */
  private int[] array = new int[1];
  private int count = 0;

  public CodeIndex(String catname, String appPackage, String qis, String pdbDir)
  {
    // get handle of data
    DatabaseFile icat = new DatabaseFile(catname + "_" + qis, appPackage, qis, false, 0, pdbDir);
    if (icat.isOK())
    {
      // add the data
      count = 0;
      // If no records exist the array stays null, but count is zero so getPosition never reads it.
      array = null;
      if (icat.getNumberOfRecords() > 0)
      {
        byte[] arr = icat.get(0).getRecordBytes();
        count = PalmHelper.getInt(arr[0], arr[1], arr[2], arr[3]);
        array = new int[count];
        int pos = 4;
        for (int i = 0; i < count; i++)
        {
          // Value i starts at byte 4 + 4*i; the third code (i = 2) reads bytes 12 to 15.
          array[i] = PalmHelper.getInt(arr[pos], arr[pos+1], arr[pos+2], arr[pos+3]);
          pos += 4;
        }
      }
      else
        Log.e("ub", "no records in i database");
    }
    else
      Log.e("ub", "problem opening i database");
  }

  public int size() { return count; }
  public int getPosition(int code)
  {
    for (int i = 0; i < count; i++)
      if (array[i] == code)
        return i;
    // Linear scan, so a duplicated code returns its first position.
    return -1;
  }

}
