/*
 * Holds a study percentage and a test percentage fixed at construction, with read-only getters.
 */
package com.quanetix.android.exams;

public class ExamProg {
	private float studyPercent, testPerent;

	public ExamProg(float s, float t) {
		studyPercent = s;
		testPerent = t;
	}
	
	public float getStudyPercent() {
		return studyPercent;
	}
	public float getTestPerent() {
		return testPerent;
	}
}
