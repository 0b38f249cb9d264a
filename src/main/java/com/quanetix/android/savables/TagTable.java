/*
 * Keeps a many-to-many link between tag names and record key strings in two SQLite tables: tags
 * maps each unique name to an integer id, and tag_matches holds (tag_id, key_string) pairs. The
 * constructor creates the tables, and the public methods add or remove links, query them, and list
 * tags. The removal paths first collect the tag ids they touch, then delete any of those tags that
 * has no links left. Each public method other than the constructor closes the database it is given
 * (when non-null) before returning, so every call needs its own open handle.
 */
package com.quanetix.android.savables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.record.RecordDB;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TagTable {

    /* A "tag" can be associated with a set of unbound records,
     * thus creating a "many to many" relationship.
     */

	// TABLES
	private enum Table {
		tags,
        tag_matches
	}
	
    // COLUMNS
    private enum TagsTableCols {
    	tag_id,
    	tag_name
    }
    /**
     * tag_id here has the same name as TagsTableCols.tag_id, and several queries rely on that,
     * using one enum's name against the other table.
     */
    private enum TagMatchesTableCols {
    	tag_id,
        key_string
    }


    /**
     * CREATE TABLE IF NOT EXISTS makes repeated construction harmless; existing tables and rows
     * are left as they are.
     */
    public TagTable ( SQLiteDatabase readableDB ) {
        // CREATE TABLES
    	String TagsTableColsList = " ("
        		+ TagsTableCols.tag_id.name() + " INTEGER PRIMARY KEY, "
                + TagsTableCols.tag_name.name() + " STRING UNIQUE);";
        // The composite primary key lets a record be linked to a given tag at most once.
        String TagMatchesTableColsList = " ("
        		+ TagMatchesTableCols.tag_id.name() + " INTEGER, "
                + TagMatchesTableCols.key_string.name() + " STRING, "
                + "PRIMARY KEY(" + TagMatchesTableCols.tag_id.name()
                + ", " + TagMatchesTableCols.key_string.name() + "));";

        String sql = "CREATE TABLE IF NOT EXISTS ";
        readableDB.execSQL(sql + Table.tags.name() + TagsTableColsList);
        readableDB.execSQL(sql + Table.tag_matches.name() + TagMatchesTableColsList);
    }

    
    /**
     * Returns the tags rows whose names appear in tag_names, bound as query arguments and
     * positioned on the first row; the caller must close the cursor.
     */
    private Cursor selectSet ( ArrayList<String> tag_names, SQLiteDatabase writableDB ) {
    	String placeholders = RecordDB.makePlaceholders( tag_names.size() );
    	String query_statement =
    			"SELECT * FROM " + Table.tags.name()
        		+ " WHERE " + TagsTableCols.tag_name.name()
        		+ " IN (" + ( placeholders == null ? "" : placeholders ) + ")";
		String[] tag_names_array = 
				tag_names.toArray( new String[ tag_names.size() ]);
		Cursor cur =  writableDB.rawQuery( query_statement, tag_names_array );
		cur.moveToFirst();
		return cur;
    }
    
    
    /**
     * For each name, reuses the existing tag id or allocates a new one and inserts the tag, then
     * links it to recKey. Returns true once at least one name is processed, so an empty list gives
     * false. An SQLException ends the loop and is swallowed, and the result reflects only the
     * names handled before it.
     */
    public boolean addTagsToDB (
    		SQLiteDatabase writableDB, String recKey, ArrayList<String> tagNames ) {
        if ( writableDB == null )
            return false;

        boolean result = false;
        try {

	        int count = tagNames.size();
	        for ( int x = 0; x < count; ++x ) {
	
	        	// see if tag_name exists in Tags
	    		int tag_id = -1;
	    		Cursor cur = writableDB.query( Table.tags.name(),
	    				new String[] { "*" },
	    				TagsTableCols.tag_name.name() + "=?",
	    				new String[] { tagNames.get( x ) }, null, null, null );
	    		cur.moveToFirst();
	    		if ( cur.getCount () > 0 ) {
	    			tag_id = cur.getInt(
	    					cur.getColumnIndexOrThrow
	    						(TagsTableCols.tag_id.name() ));
	    			cur.close( );
	    		} else {
	    			// get next available id 
	    			cur = writableDB.query( Table.tags.name(),
	    					new String[] { "max(" + TagsTableCols.tag_id.name() + ")" }
	    					, null, null, null, null, null);
	    			cur.moveToFirst();
	    	    	// New ids are one past the current maximum; with existing ids 3 and 7 the new
	    	    	// tag gets id 8.
	    	    	tag_id = cur.getInt( 0 ) + 1;
	    	    	cur.close( );
	    			ContentValues tVal = new ContentValues();
	                tVal.put(TagsTableCols.tag_id.name(), tag_id );
	                tVal.put(TagsTableCols.tag_name.name(), tagNames.get( x ) );
	                writableDB.insert( Table.tags.name(),
	                   	   TagsTableCols.tag_name.name(), tVal);
	    		}
	
	            // add record to matches table
	    		ContentValues cv = new ContentValues();
	            cv.put(TagMatchesTableCols.tag_id.name(), tag_id );
	            cv.put(TagMatchesTableCols.key_string.name(), recKey );
	            // CONFLICT_IGNORE makes tagging a record that already has this tag a no-op instead
	            // of an error from the primary key.
	            writableDB.insertWithOnConflict( Table.tag_matches.name(), null, cv,
	            		SQLiteDatabase.CONFLICT_IGNORE );
	            
	            result = true;
	        }
	        
        } catch( SQLException e ) {
    	} finally {
    		// Closes the database even after an error, so callers cannot reuse this handle.
    		writableDB.close();
    	}
    	
    	return result;
    }

    
    public boolean removeRecFromSpecificTags (
    		SQLiteDatabase writableDB, String recKey, ArrayList<String> tagNames ) {
        if ( writableDB == null )
            return false;
        
        boolean result = false;
        ArrayList<Integer> usedTags = new ArrayList<Integer>();
        // Names missing from the tags table produce no row and are skipped, so result is true only
        // if at least one named tag exists.
        Cursor cur = selectSet( tagNames, writableDB );
        
        int count = cur.getCount ();
        try {
	        String deleteClause =
	        		TagMatchesTableCols.tag_id.name() + "=? AND " +
	                TagMatchesTableCols.key_string.name() + "=?";
	        
	        for ( int x = 0; x < count; ++x ) {
	        	int tag_id =
	        			cur.getInt(
	        		    	cur.getColumnIndexOrThrow
	        		    		(TagsTableCols.tag_id.name() ));
	            // The id is passed as a string argument to match the first placeholder; recKey
	            // fills the second.
	            String[] selectionArgs = new String[]{ tag_id + "", recKey };
	            writableDB.delete( Table.tag_matches.name(),
	            		deleteClause, selectionArgs );
	            result = true;
	            // Collected so that tags left without links can be removed afterwards.
	            usedTags.add( tag_id );
	            cur.moveToNext( );
	        }
        } catch( SQLException e ) {
		} finally {
			// clean up
			if ( cur != null ) {
				cur.close( );
			}
			// get rid of tags that have no associations, and close db
			cleanUnusedTagsFromTagsTable( writableDB, usedTags );
			writableDB.close();
		}
		return result;
    }


    public boolean removeRecFromAllTags ( SQLiteDatabase writableDB, String recKey ) {
        if ( writableDB == null )
            return false;
        
        // save these, so we can clean out unused rows from TagsTable
    	ArrayList<Integer> removedTags = getTagIdsForRec (writableDB, recKey );
        try {
            String deleteClause = TagMatchesTableCols.key_string.name() + "=?";
            String[] selectionArgs = new String[]{recKey};
            writableDB.delete(Table.tag_matches.name(), deleteClause, selectionArgs);
        } catch (SQLException e) {
            // Returning here still runs the finally block, so cleanup and close happen on failure
            // too.
            return false;
        } finally {
            // get rid of tags that have no associations
        	cleanUnusedTagsFromTagsTable( writableDB, removedTags );
            writableDB.close();
        }
        return true;
    }


    /**
     * Empties both tables, removing every tag and every link, then closes the database.
     */
    public void removeAll ( SQLiteDatabase writableDB ) {
        if ( writableDB == null )
            return;
        try {
        	writableDB.delete(Table.tags.name(), null, null);
        	writableDB.delete(Table.tag_matches.name(), null, null);
        } catch ( SQLException e ) {
            return;
        } finally {
            writableDB.close();
        }
    }

    
    /**
     * For each given id, counts the remaining links in tag_matches and deletes the tag row when
     * there are none. An SQLException stops the loop, leaving any remaining ids unchecked.
     */
    private void cleanUnusedTagsFromTagsTable( SQLiteDatabase writableDB, ArrayList<Integer> usedTags ) {

    	String deleteClause = TagMatchesTableCols.tag_id.name() + "=?";

		try {
	    	for ( Integer val : usedTags ) {
	    		String[] selectionArgs = new String[] { val + "" };
	
	    		// See if there are any remaining links to tag id
				Cursor cur = writableDB.query( Table.tag_matches.name(),
						new String[] { "*" },
						deleteClause, selectionArgs, null, null, null );
				cur.moveToFirst();
				int count = cur.getCount();
				cur.close();
				if ( count == 0 ) {
					// clean this tag out of TagsTable
					deleteClause = TagsTableCols.tag_id.name() + "=?";
		            writableDB.delete(Table.tags.name(), deleteClause, selectionArgs);
				}
	    	}
		} catch (SQLException e) {
		}
    	
    }
    
    /**
     * Looks up the id for tagName, then collects every key_string linked to that id. An unknown
     * name or a null database gives an empty list.
     */
    public ArrayList<String> getRecsForTag ( SQLiteDatabase readableDB, String tagName ) {
        // get tag id
    	Cursor cur = null;
    	// records to return for this tag
        ArrayList<String> result = new ArrayList<String>();
        if ( readableDB == null )
            return result;
        try {
        	int tag_id = -1;
        	// get tag_id for tag
        	cur = readableDB.query (
	    			Table.tags.name(),
	    			new String[]{ TagsTableCols.tag_id.name() },
	    			TagsTableCols.tag_name.name() + "=?",
	    			new String[]{ tagName }, null, null, null);
	        cur.moveToFirst ();
	        if ( cur.getCount() > 0 ) {
	        	tag_id =
	        		cur.getInt(cur.getColumnIndexOrThrow(TagsTableCols.tag_id.name ()));
	        } 
	        cur.close ( );
	        // if tag_id is valid, get keyStrings for tag id	        
	        if ( tag_id != -1 ) {
	        	cur = readableDB.query (
		    			Table.tag_matches.name(),
		    			new String[]{ TagMatchesTableCols.key_string.name() },
		    			TagMatchesTableCols.tag_id.name() + "=?",
		    			new String[]{ tag_id + "" }, null, null, null);
		        // return result
		        cur.moveToFirst();
		        int count = cur.getCount ();
		        for ( int x = 0; x < count; ++x ) {
		            String keyStr = cur.getString(cur.getColumnIndexOrThrow(TagMatchesTableCols.key_string.name ()));
		            result.add (keyStr);
		            cur.moveToNext ();
		        }
	        }
        } catch ( SQLException e ) {
        } finally {
        	if ( cur != null ) {
                cur.close ( );
        	}
            readableDB.close();
        }
        return result;
    }


    /**
     * True when recKey has at least one link in tag_matches. Any error, including a non-SQL
     * Throwable, is swallowed and yields false.
     */
    public boolean getIsTagged ( SQLiteDatabase readableDB, String recKey ) {
        if ( readableDB == null )
            return false;
        boolean result = false;
        Cursor cur = null;
        try {
            String selection = 
            		TagMatchesTableCols.key_string.name() + "=?";
            String[] selectionArgs = new String[]{recKey};
	        cur = readableDB.query ( Table.tag_matches.name(),
	        		new String[] { "*" }, selection, selectionArgs, null, null, null );
	        cur.moveToFirst();
	        int count = cur.getCount();
	        if ( count > 0 ) {
	            result = true;
	        }
        } catch (SQLException e) {
        } catch (Throwable e) {
        } finally {
            if ( cur != null ) {
                cur.close();
            }
            readableDB.close();
        }
        return result;
    }
   
    
    /**
     * Does not close the database, unlike the public methods, because removeRecFromAllTags keeps
     * using it for the delete and cleanup.
     */
    private ArrayList<Integer> getTagIdsForRec (
    		SQLiteDatabase readableDB, String recKey) {
    	// for the input recKey, return list of tags associated with it
        ArrayList<Integer> tags = new ArrayList<Integer>();
        Cursor cur = null;
        try {
	        cur = readableDB.query ( Table.tag_matches.name(),
	        		new String[]{ TagsTableCols.tag_id.name() },
	        		TagMatchesTableCols.key_string.name() + "=?", new String[]{recKey},
	        		null, null, null );
	        cur.moveToFirst();
	        int count = cur.getCount();
            for ( int x = 0; x < count; ++x ) {
            	int tagId = cur.getInt(
	    					cur.getColumnIndexOrThrow
	    						(TagsTableCols.tag_id.name() ));
            	tags.add( tagId );
                cur.moveToNext();
            }
        } catch(SQLException e) {
        } finally {
        	if ( cur != null ) {
                cur.close();
        	}
        }
        return tags;
    }
    
    
    /**
     * Joins tags to tag_matches on tag_id and keeps the names linked to recKey, sorted
     * case-insensitively. DISTINCT guards against repeated names in the output.
     */
    public List<String> getTagsForSavable ( SQLiteDatabase readableDB, String recKey ) {
        // get the tags for the input Rec Key. Returns an empty array,
        // if no matches.
    	Cursor cur = null;
        List<String> result = new ArrayList<String>();
        if ( readableDB == null )
            return result;
        try {
        	List<String> columns = new ArrayList<String>();
	        String sql =
	                String.format ( "SELECT DISTINCT %s FROM %s t " +
	                	"INNER JOIN %s tt " +
	                    "ON t.%s = tt.%s WHERE tt.%s = ? ORDER BY %s COLLATE NOCASE ASC",
	                        TagsTableCols.tag_name.name(),
	                        Table.tags.name(),
	                        Table.tag_matches.name(),
	                        TagsTableCols.tag_id.name(),
	                        TagMatchesTableCols.tag_id.name(),
	                        TagMatchesTableCols.key_string.name(),
	                        TagsTableCols.tag_name.name()
	                );
	            String[] queryArgs = new String[]{ recKey };
	            cur = readableDB.rawQuery ( sql, queryArgs );
	            if (null != cur) {
	                cur.moveToFirst ();
	                int count = cur.getCount ();
	                for ( int x = 0; x < count; ++x ) {
	                    String tagName = cur.getString (
	                                cur.getColumnIndexOrThrow(
	                                        TagsTableCols.tag_name.name ()
	                            ));
	                    result.add( tagName );
	                    cur.moveToNext ();
	                }
	                cur.close( );
	            }
        } catch( SQLException e ) {
        }
        finally {
	    	if ( cur != null ) {
	            cur.close ( );
	    	}
            readableDB.close();
        }

        return result;
       
    }
   
    
    /**
     * Appends every tag name in the database to tagNames and returns a parallel list of whether
     * recKey is linked to each one. Index i of the result matches the i-th appended name, so the
     * caller should pass an empty list. A null database gives null, and an error leaves both lists
     * partly filled.
     */
    public ArrayList<Boolean> getTagsForSavable ( SQLiteDatabase readableDB,
    		String recKey, ArrayList<String> tagNames ) {

        if ( readableDB == null )
            return null;

        ArrayList<Boolean> result = new ArrayList<Boolean>();

        try {

        	ArrayList<Integer> tagIds = new ArrayList<Integer>();
        	// populate tag names and tag ids from the db
	        Cursor cur = readableDB.query( Table.tags.name(),
	        		new String[]
	        				{ TagsTableCols.tag_id.name(), TagsTableCols.tag_name.name() },
	        		null, null, null, null,
	        		TagsTableCols.tag_name.name() + " COLLATE NOCASE ASC" );
            cur.moveToFirst();
            int count = cur.getCount();
            for ( int x = 0; x < count; ++x ) {
            	int tagId = 
            			cur.getInt(cur.getColumnIndexOrThrow( TagsTableCols.tag_id.name()));
            	tagIds.add( tagId );
                String tagName =
                		cur.getString(cur.getColumnIndexOrThrow
                		( TagsTableCols.tag_name.name ()));
                tagNames.add( tagName );
                cur.moveToNext();
            }
            cur.close();
            // for each tag, see if associated with input recKey
            String sql = 
            		TagMatchesTableCols.tag_id.name() + "=? AND " +
    	            TagMatchesTableCols.key_string.name() + "=?";
            // One query per tag: a row for this (tag_id, recKey) pair means the record carries
            // that tag.
            for ( Integer tagId : tagIds ) {
            	String[] selectionArgs = new String[]{ tagId + "", recKey };
            	cur = readableDB.query ( Table.tag_matches.name(),
            			new String[]{ "*" }, sql, selectionArgs, null, null, null );
                cur.moveToFirst();
                boolean tagged = false;
                if ( cur.getCount() > 0 ) {
                	tagged = true;
                }
                result.add( tagged );
                cur.close();
            }
        } catch( SQLException e ) {
        } catch( Throwable e ) {
        } finally {
            readableDB.close();
        }
        return result;
    }


    /**
     * Returns every tag name sorted case-insensitively, or null, rather than an empty list, when
     * the database is null.
     */
    public ArrayList<String> getAllTags( SQLiteDatabase readableDB ) {
        ArrayList<String> tagNames = new ArrayList<String>();
        Cursor cur = null;
        if ( readableDB == null )
            return null;
        
        try {
	        cur = readableDB.query(
	        		Table.tags.name(),
	        		new String[] { TagsTableCols.tag_name.name() },
	        		null, null, null, null,
	                TagsTableCols.tag_name.name () + " COLLATE NOCASE ASC"
	        );
	        
	        cur.moveToFirst();
	        int count = cur.getCount();
	        for ( int x = 0; x < count; ++x ) {
	            // Column 0 is safe here because tag_name is the only column requested.
	            String tagName = cur.getString(0);
	            tagNames.add(tagName);
	            cur.moveToNext();
	        }
	        cur.close();
        } catch(SQLException e) {
        } catch(Throwable e) {
        } finally {
        	if ( cur != null ) {
        		cur.close();
        	}
            readableDB.close();
        }
        return tagNames;
    }
}
