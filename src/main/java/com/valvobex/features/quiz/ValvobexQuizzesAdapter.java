/*
 * Draws the quiz list from a list object the activity sets, one row per entry. Each row has a
 * title, an optional description, and a button labelled unlock or play according to the lock flag.
 * Rows are recycled through a holder kept in the view's tag, so the three text views are looked up
 * once per inflated row.
 */
package com.valvobex.features.quiz;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valvobex.api.ValvobexQuiz;
import com.valvobex.general.ValvobexResources;

import java.util.List;

public class ValvobexQuizzesAdapter extends BaseAdapter
{

	private LayoutInflater inflater;
	private List items;
	private ValvobexQuizzesActivity activity;
	
	/**
	 * Caches the three text views of one row so that recycled rows skip findViewById.
	 */
	static class ViewHolder 
	{
        public TextView title;
        public TextView subtitle;
        public TextView button;
    }
	private ViewHolder viewHolder;

	public ValvobexQuizzesAdapter(ValvobexQuizzesActivity activity)
	{
		inflater = LayoutInflater.from(activity);
		this.activity = activity;
	}
	
	public int getCount() 
	{
		// There are zero rows until setItems supplies a list, so the list view draws nothing
		// before the quizzes arrive.
		return items==null ? 0 : items.size();
	}

	public Object getItem(int position) 
	{
		return null;
	}

	public long getItemId(int position) 
	{
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
        if (convertView == null)
        {
        	ViewGroup v = (ViewGroup)inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_quiz_item"), null);
            viewHolder = new ViewHolder();
            viewHolder.title = (TextView)v.findViewById(ValvobexResources.getResourceId("id/valvobexText1"));
            viewHolder.subtitle = (TextView)v.findViewById(ValvobexResources.getResourceId("id/valvobexText2"));
            viewHolder.button = (TextView)v.findViewById(ValvobexResources.getResourceId("id/valvobexQuizButton"));
            v.setTag(viewHolder);
            convertView = v;
        }
        else 
        {
            // A recycled row carries the holder that was stored when it was inflated.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        
        if(items==null)
        	return convertView;
        
        ValvobexQuiz quiz = (ValvobexQuiz)items.get(position);
        // A null name leaves whatever title the recycled row showed before.
        if(quiz.name!=null)
        	viewHolder.title.setText(quiz.name);
    	// A null or empty description hides the subtitle with GONE, which frees its space. Rows
    	// that do have one set it visible again, because a recycled row may carry the hidden
    	// state.
    	if(quiz.description!=null && !quiz.description.equals(""))
        {
        	viewHolder.subtitle.setVisibility(View.VISIBLE);
    		viewHolder.subtitle.setText(quiz.description);
        }
        else viewHolder.subtitle.setVisibility(View.GONE);
        
        if(quiz.isLocked)
        	viewHolder.button.setText(activity.getString(ValvobexResources.getResourceId("string/valvobex_text_unlock")));
        else viewHolder.button.setText(activity.getString(ValvobexResources.getResourceId("string/valvobex_text_play")));
        
        return convertView;
	}
	
	/**
	 * This stores the reference itself, so the caller must notify the adapter afterwards for the
	 * rows to redraw.
	 */
	public void setItems(List l)
	{
		this.items = l;
	}

}
