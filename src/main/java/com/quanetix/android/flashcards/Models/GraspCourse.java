/*
 * Holds a course's id, name and sort position as read-only values. toString returns the name, so
 * the object can be shown directly as its own label.
 */
package com.quanetix.android.flashcards.Models;

/**
 * Is responsible for representing a course for Grasp
 */

public class GraspCourse {

    private int id;
    private String courseName;
    private int sortOrder;

    public GraspCourse(int courseId, String courseName,  int sortOrder){
        this.id = courseId;
        this.courseName = courseName;
        this.sortOrder = sortOrder;
    }

    public int getId() {
        return id;
    }

    public String getCourseName() {
        return courseName;
    }

    public int getSortOrder() { return sortOrder; }

    @Override
    public String toString(){
        return this.courseName;
    }
}
