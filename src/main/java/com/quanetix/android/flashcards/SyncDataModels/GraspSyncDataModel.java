/*
 * Read-only holder for a sync response: the subscription changes, per-deck subscriber and like
 * counts, the user's screen name and category ids. It also holds courses twice, as an id-to-name
 * map and as a list of GraspCourse objects. Fields are package-private and exposed only through
 * getters.
 */
package com.quanetix.android.flashcards.SyncDataModels;

import com.quanetix.android.flashcards.Models.GraspCourse;

import java.util.List;
import java.util.Map;

public class GraspSyncDataModel {

    public GraspDecksSyncSubsDataModel getSync() {
        return sync;
    }

    public List<GraspSyncCountsDataModel> getCounts() {
        return counts;
    }

    public String getScreenname() {
        return screenname;
    }

    public List<Integer> getGraspCategories() {
        return graspCategories;
    }

    public Map<Integer, String> getGraspCourses() {
        return graspCourses;
    }

    public List<GraspCourse> getGraspCoursesSortable() {
        return graspCoursesSortable;
    }

    GraspDecksSyncSubsDataModel sync;

    List<GraspSyncCountsDataModel> counts;

    String screenname;

    List<Integer> graspCategories;

    Map<Integer,String> graspCourses;

    List<GraspCourse> graspCoursesSortable;


    /**
     * One entry per deck key, with that deck's subscription and like totals.
     */
    public static class GraspSyncCountsDataModel {
        String deckKey;
        int subs;
        int likes;

        public String getDeckKey() {
            return deckKey;
        }

        public int getSubs() {
            return subs;
        }

        public int getLikes() {
            return likes;
        }
    }

}
