/*
 * Looks up drug-drug interactions in a packed binary table held in one or more "INT" resource
 * blobs. The constructor loads the blobs, and checkInteractions passes every pair of distinct IDs
 * in a set to checkFile. checkFile finds each drug's record list through a directory in the first
 * blob, expands multi-drug items into their components by recursion and collects the matches. The
 * matches are returned sorted by significance level.
 */
package com.quanetix.android.resource;

import android.content.Context;

import com.quanetix.android.index.IndexEntry;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class InteractionFile {
	
	private byte[][] files = null;
	
	private boolean debug = false;
	
	public InteractionFile (Context context, String filename) {
		ResourceDB rdb = ResourceDB.getResourceDB(context);
		ResourceRec rec = rdb.getResourceByExtra(context, filename, "INT");
		if (rec != null) {
			byte[] bs = rec.getBlob();
			// Byte 1 of the first blob is the file count; the remaining blobs are found under the
			// file name with 1, 2 and so on appended, and a missing one leaves a one-byte
			// placeholder.
			int nextRec = 1,
			numberOfFiles = bs[nextRec];
			files = new byte[numberOfFiles][1];
			files[0] = new byte[bs.length];
			System.arraycopy(bs, 0, files[0], 0, bs.length);
			for (; nextRec < numberOfFiles; ++nextRec) {
				rec = rdb.getResourceByExtra(context, filename + nextRec, "INT");
				if (rec != null) {
					bs = rec.getBlob();
					files[nextRec] = new byte[bs.length];
					System.arraycopy(bs, 0, files[nextRec], 0, bs.length);
				}
			}
		}
	}
	public class DIComparator implements Comparator<Object> {
		public int compare (Object o1, Object o2) {
			DrugInteraction d1 = (DrugInteraction)o1,
			d2 = (DrugInteraction)o2;
			// Levels built by checkFile come from one unsigned byte, 0 to 255, so the subtraction
			// cannot overflow.
			return d1.getSignif() - d2.getSignif();
		}
	}
	public Vector<DrugInteraction> checkInteractions(Set<IndexEntry> medSet) {
		if (files == null) return null;
		Vector<DrugInteraction> interactions = new Vector<DrugInteraction>();
		Set<IndexEntry> multiSet = new HashSet<IndexEntry>(medSet);
		Object[] original = medSet.toArray();
		// 1st pass expands multi-drug items of the original set into a copy of it
		for (int i = 0; i < original.length; ++i) {
			IndexEntry entry = (IndexEntry)original[i];
			isMulti(multiSet, entry.getId(), true);
		}
		for (int i = 0; i < original.length; ++i) {
			// check whether original[i] is a multi-drug item
			IndexEntry entry = (IndexEntry)original[i];
			isMulti(medSet, entry.getId(), false);
			for (int j = i + 1; j < original.length; ++j) {
				IndexEntry nextentry = (IndexEntry)original[j];
				// Because j starts after i, each unordered pair is checked once.
				if (entry.getId() != nextentry.getId())
					checkFile((IndexEntry)original[i], (IndexEntry)original[j], interactions);
			}
		}
		DIComparator d = new DIComparator();
		Collections.sort(interactions, d);
		return interactions;
	}
	
	/**
	 * Checks the interactions for two drugs and adds any that are found to interactions.
	 * Multi-drug items are expanded into their single drugs.
	 * @param entry1 first drug to check
	 * @param entry2 2nd drug to check
	 * @param interactions receives the interactions found
	 * @return an error message if not initialized, otherwise null
	 */
	private String checkFile (IndexEntry entry1, IndexEntry entry2, Vector<DrugInteraction> interactions) {
		// file[0] is header record
		// after that come the coded descriptions
		if (files == null) return "<message>Not initialized</message>";
		// Header layout: byte 0 version, 1 file count, 2 to 5 group count, 6 record size in bytes,
		// 7 to 10 a value added to every journal code, then the per-drug directory.
		byte[] hrec = files[0];
		int version = unsignedByteToInt(hrec[0]),
		numberOfFiles = unsignedByteToInt(hrec[1]),
		numberOfDrugGroups = getInt(hrec[2], hrec[3], hrec[4], hrec[5]),
		recordSize = unsignedByteToInt(hrec[6]),
		journalAdj = getInt(hrec[7], hrec[8], hrec[9], hrec[10]);
		if (debug) {
			System.out.println("Version:" + version);
			System.out.println("Number of files:" + numberOfFiles);
			System.out.println("Number of Drug Group Codes:" + numberOfDrugGroups);
			System.out.println("Size of one record:" + recordSize);
			System.out.println("Adjustment to make to Journals Codes:" + journalAdj);
		}
		// Directory entries are six bytes starting at byte 11, indexed by ID - 1: a two-byte ID, a
		// record count, a file number and a two-byte offset. Example: ID 3 gives off 12, so its
		// entry spans bytes 23 to 28.
		int off1 = (entry1.getId() - 1) * 6,
		off2 = (entry2.getId() - 1) * 6;
		int di1 = getShort(hrec[off1 + 11], hrec[off1 + 12]),
		di2 = getShort(hrec[off2 + 11], hrec[off2 + 12]);
		if (di1 != entry1.getId() || di2 != entry2.getId())
			System.out.println("PROBLEMS");
		int recordCount1 = unsignedByteToInt(hrec[off1 + 13]),
		recordCount2 = unsignedByteToInt(hrec[off2 + 13]),
		fileNum1 = unsignedByteToInt(hrec[off1 + 14]),
		fileNum2 = unsignedByteToInt(hrec[off2 + 14]),
		offset1 = getShort(hrec[off1 + 15], hrec[off1 + 16]),
		offset2 = getShort(hrec[off2 + 15], hrec[off2 + 16]);
		byte[] file1 = files[fileNum1],
		file2 = files[fileNum2];
		int drugCode = -1;
		// A third byte of 0xff in a drug's first record marks a multi-drug item, whose records
		// hold component IDs instead of interactions.
		boolean isMulti1 = unsignedByteToInt(file1[offset1 + 2]) == 0xff ? true : false,
		isMulti2 = unsignedByteToInt(file2[offset2 + 2]) == 0xff ? true : false;
		if (isMulti2 && !isMulti1) {
			// always use the single drug as entry1
			return checkFile(entry2, entry1, interactions);
		}
		else if (isMulti2) {
			// When entry2 is multi, entry1 is checked against each component, which keeps entry2's
			// name so that results show the item rather than the component.
			for (int count = 0, point = offset2; count < recordCount2; ++count, point += recordSize) {
				drugCode = getShort(file2[point], file2[point + 1]);
				checkFile(entry1, new IndexEntry(entry2.getName(), drugCode, -1, 0, null), interactions);
			}
			return null;
		}
		for (int count = 0, point = offset1; count < recordCount1; ++count, point += recordSize) {
			drugCode = getShort(file1[point], file1[point + 1]);
			// Here entry2 is single, so entry2's records are searched for each component of
			// entry1.
			if (isMulti1) {
				checkFile(entry2, new IndexEntry(entry1.getName(), drugCode, -1, 0, null), interactions);
			}
			else {
				// A single drug's record holds a two-byte partner ID, a level byte and a two-byte
				// journal code; only records naming entry2 produce a result, so only entry1's list
				// is searched.
				int code = unsignedByteToInt(file1[point + 2]),
				journalCode = getShort(file1[point + 3], file1[point + 4]) + journalAdj;
				if (drugCode == entry2.getId()) {
					DrugInteraction di = new DrugInteraction(entry1.getName(), entry2.getName(), journalCode, code);
					interactions.add(di);
				}
			}
		}
		return null;
	}
	private boolean isMulti(Set<IndexEntry> medSet, int drugCode, boolean removeMulti) {
		byte[][] files = this.files;
		// Reads the same directory entry and marker as checkFile; with removeMulti set, it adds
		// one entry per component ID to the given set.
		byte[] hrec = files[0];
		int recordSize = unsignedByteToInt(hrec[6]),
		offset = (drugCode - 1) * 6,
		recordCount = unsignedByteToInt(hrec[offset + 13]),
		fileNum = unsignedByteToInt(hrec[offset + 14]),
		point = getShort(hrec[offset + 15], hrec[offset + 16]);
		byte[] file = this.files[fileNum];
		if (unsignedByteToInt(file[point + 2]) == 0xff) {
			if (removeMulti) {
				for (int count = 0; count < recordCount; ++count, point += recordSize) {
					int code = getShort(file[point], file[point + 1]);
					IndexEntry entry = new IndexEntry("multi-drug item", code, -1, 0, null);
					medSet.add(entry);
				}
			}
			return true;
		}
		return false;
	}
	/**
	 * Big-endian: bytes 00 00 01 02 give 258.
	 */
	private int getInt (byte b3, byte b2, byte b1, byte b0) {
		int ret = unsignedByteToInt(b3);
		ret = ((ret << 8) | unsignedByteToInt(b2));
		ret = ((ret << 8) | unsignedByteToInt(b1));
		ret = ((ret << 8) | unsignedByteToInt(b0));
		return ret;
	}
	private int getShort (byte b1, byte b0) {
		int ret = unsignedByteToInt(b1);
		ret = (ret << 8) | unsignedByteToInt(b0);
		return ret;
	}
	
	/**
	 * Masking keeps 0xff as 255 rather than -1, which the marker test and counts above 127 need.
	 */
	private static int unsignedByteToInt(byte b) {
		return (int) b & 0xFF;
	}
}
