/*
 * A scrolling grid of numbered question cells, three per row, built from an Exam's question count.
 * populate clears and refills the inner vertical layout, so it can be called again when the count
 * changes. Clicking a cell sends a Message whose arg1 is the zero-based question index to the
 * handler passed in.
 */
package com.quanetix.android.exams;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quanetix.android.R;

public class QuestionsGridView extends ScrollView {
	
	private LinearLayout ll;
	
	
	public QuestionsGridView(Context context) {
		super(context);
		
		ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		addView(ll);
		
	}
	
	public void populate(Context context, Exam exam, LayoutInflater inflater, final Handler questionItemClickHandler) {
		
		final int numQuestions = exam.getNumQuestions();
		ll.removeAllViews();
	
		final int NUM_COLUMNS = 3;
		// integer division with + 1 for case of remainder
		final int numLinearLayoutRows = (numQuestions/NUM_COLUMNS) + (numQuestions%NUM_COLUMNS == 0 ? 0 : 1);
		int qNum = 0;
		
		RelativeLayout relLayout;
		LinearLayout tempLinLayout;
		
		// Example: 7 questions give 7/3 = 2 rows plus 1 for the remainder, so 3 rows and 9 cells;
		// 0 questions give no rows and an empty grid.
		for (int i = 0; i < numLinearLayoutRows; i++) {
			
        	tempLinLayout = new LinearLayout(getContext());
        	
        	for (int j = 0; j < NUM_COLUMNS; j++) {
        		
                relLayout = (RelativeLayout) inflater.inflate(R.layout.exam_q_grid_item_rl, null);

                final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Equal weight on every cell shares the row's spare width evenly across the three
                // columns.
                params.weight = 1;
        		if (qNum < numQuestions) {
        			
                    final TextView qItemBtn = (TextView) (relLayout.findViewById(R.id.tv));
                    // The label is 1-based, while the message carries the 0-based index.
                    qItemBtn.setText("" + (qNum + 1));
                    
                    // A final copy is needed because qNum keeps changing and the listener runs
                    // later.
                    final int questionNum = qNum;
                    relLayout.setOnClickListener(new OnClickListener() {
                    	
                    	public void onClick(android.view.View arg0) {
                    		
                    		Message m = new Message();
                    		m.arg1 = questionNum;
                    		questionItemClickHandler.sendMessage(m);
                    		
                    	};
                    	
                    });
                    
        		} else {
        			
        			// just hide it as invisible for placeholder
        			RelativeLayout outerRl = (RelativeLayout) relLayout.findViewById(R.id.outer_rl);
        			// INVISIBLE, unlike GONE, keeps the cell's space, so the real cells in the
        			// last row stay aligned with the columns above.
        			outerRl.setVisibility(View.INVISIBLE);

        		}
                tempLinLayout.addView(relLayout, params);
        		
                qNum++;
        		
        	}
        	ll.addView(tempLinLayout);
			
		}
		
	}

}
