/*
 * Downloads one database file from a server into a local file named from the group name and CR. It
 * opens the output stream first, creating the directory and file if the open fails. It then passes
 * the stream to PalmHelper.readBinaryUrlToFile to fill it, and returns whether that call
 * succeeded.
 */
package com.quanetix.android.sync;

import com.quanetix.android.utility.PalmHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FastDB
{

	public boolean updateWholeDB(SyncStatus st, String dbDirectory,
			String isDM, String id, String groupName, String edm, String db,
			String CR, String proxyServer, boolean magicAuthKey)
	{
		// The request URL has the form <isDM>cogniq/update/data/<db>/<edm>.edm?id=<id>&cr=<CR>, so
		// isDM must already end with a separator.
		String compositeURL = isDM + "cogniq" + "/update/data/" + db + "/"
				+ edm + ".edm" + "?id=" + id + "&cr=" + CR;

		// Adds a trailing separator so that joining the directory and file name forms a valid
		// path.
		if (dbDirectory.endsWith("" + File.separatorChar) == false)
			dbDirectory = dbDirectory + File.separatorChar;

		// Replaces ':' and '/' with 'a' so the group name cannot add path segments; for example
		// "x:y/z" becomes "xayaz".
		groupName = groupName.replace(':', 'a');
		groupName = groupName.replace('/', 'a');

		String groupFileName = groupName + "_" + CR + ".pdb";
		
		String filename = dbDirectory + groupFileName;

		FileOutputStream iosFileWriter = null;
		try {
			try
			{
				// The leading separator makes the path start at the root. If the open fails, the
				// directories and file are created and the open is retried once.
				iosFileWriter = new FileOutputStream(File.separator + filename);
			}
			catch (IOException ioex)
			{
				new File(File.separator + dbDirectory).mkdirs();
				new File(File.separator + filename).createNewFile();
				iosFileWriter = new FileOutputStream(File.separator + filename);
			}
			boolean successful = PalmHelper.readBinaryUrlToFile(
					iosFileWriter, compositeURL, null, proxyServer,
					magicAuthKey);
			
			if (successful == false)
			{
				if (st != null)
					st.reportError("problem reading file", true);
				iosFileWriter.flush();
				iosFileWriter.close();
				return (false);
			}
			iosFileWriter.flush();
			iosFileWriter.close();
			return (true);
		}
		catch (Exception e)
		{
			// Any exception, including a failed retry, is reported as "Unable to open file"
			// whatever its cause. The stream is then closed quietly.
			if (st != null)
				st.reportError(filename + ":Unable to open file.", true);
			if (iosFileWriter != null)
			{
				try
				{
					iosFileWriter.close();
				}
				catch (Exception c)
				{
				}
			}
			return (false);
		}

	}

}
