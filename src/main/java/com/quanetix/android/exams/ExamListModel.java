/*
 * Adapts a list of Exam objects to list rows, getting an exam_list_item_rl layout through
 * ListModel and filling its title, description and progress text views.
 */
package com.quanetix.android.exams;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.model.ListModel;

import java.util.ArrayList;

public class ExamListModel extends ListModel {
	/**
	 * Backs getCount and getItem; the constructor creates it empty.
	 */
	private ArrayList<Exam> exams;
	private Activity activity;
	
	public ExamListModel(Activity a, ContentCategory category) {
		super();
		activity = a;
		exams = new ArrayList<Exam>();
	}

	public int getCount() {
		return exams.size();
	}

	public Object getItem(int position) {
		return exams.get(position);
	}

	/**
	 * The position doubles as the item id, so ids follow list order rather than exam identity.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is handed to ListModel's helper, which supplies the layout whose child views
		// are filled below.
		RelativeLayout rl = getRelativeLayout(activity, convertView, R.layout.exam_list_item_rl);
        TextView title = (TextView)rl.findViewById(R.id.exam_title_tv), 
        descr = (TextView)rl.findViewById(R.id.exam_descr_tv), 
        progress = (TextView)rl.findViewById(R.id.exam_progress_tv);
        Exam exam = (Exam) getItem(position);
        title.setText(exam.title);
    	descr.setText(exam.description);
    	progress.setText("0%");
    	return rl;
	}
}
