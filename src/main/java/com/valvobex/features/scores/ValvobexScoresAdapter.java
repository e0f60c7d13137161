/*
 * Backs the scores list with two lists shown one after the other: top scores first, then the
 * user's area. getCount adds the two sizes, and getItem maps a list position into one list or the
 * other. getView reuses rows through a ViewHolder kept in the view tag. It fills in name, image,
 * formatted score, rank, a separator before the first user-area row and a register prompt. Tapping
 * a name or image opens sign-up or a profile. setScores only swaps the lists, so the caller must
 * call notifyDataSetChanged afterwards.
 */
package com.valvobex.features.scores;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.api.ValvobexScore;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.features.profile.ValvobexSignUpRootActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;

import java.text.DecimalFormat;
import java.util.List;

/**
 * The adapter for the scores list (leaderboard or highscores)
 *
 */
public class ValvobexScoresAdapter extends BaseAdapter {
	/**
	 * Raw lists whose elements getView casts to ValvobexScore; null counts as empty.
	 */
	private List topScores;
	private List userArea;
	/**
	 * Reassigned on every getView call to the holder of the row being bound.
	 */
	private ViewHolder viewHolder;
	/**
	 * Groups digits in threes; in an English locale 1234567 prints as "1,234,567".
	 */
	private DecimalFormat formatter = new DecimalFormat("###,###,###,###");
	private LayoutInflater inflater;
	private ValvobexImageRepositoryListener updateListListener;
	Activity activity;

    public ValvobexScoresAdapter(ValvobexScoresActivity act) {
    	inflater = LayoutInflater.from(act);
		activity = act;
		updateListListener = ValvobexDisplayUtils.getUpdateListListener(activity, this);
    }

	@Override
    public int getCount() {
        // For example, 10 top scores and 5 user-area entries give 15 rows.
        return (topScores != null ? topScores.size() : 0) + (userArea != null ? userArea.size() : 0); 
    }

    @Override
    public Object getItem(int position) {
    	int topScoresSize = topScores != null ? topScores.size() : 0;
    	// With 10 top scores, position 12 maps to userArea.get(2).
    	if (position < topScoresSize) {
    		return topScores.get(position);
    	} else if (userArea != null) {
    		return userArea.get(position - topScoresSize);
    	} else {
    		return null;
    	}
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Make a view for the list item, and fill it up
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v;

        // Lookups happen only when a row is first inflated; the holder is stored in the view's tag
        // for recycled rows.
        if (convertView == null) {
            v = inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_score_item"), null);
            viewHolder = new ViewHolder();
            viewHolder.userImage = (ImageView)v.findViewById(ValvobexResources.getResourceId("id/valvobexListItemImage"));
            viewHolder.text1 = (TextView)v.findViewById(ValvobexResources.getResourceId("id/valvobexListItemText1"));
            viewHolder.text2 = (TextView)v.findViewById(ValvobexResources.getResourceId("id/valvobexListItemText2"));
            viewHolder.text3 = (TextView)v.findViewById(ValvobexResources.getResourceId("id/valvobexListItemText3"));
            viewHolder.text4 = (TextView)v.findViewById(ValvobexResources.getResourceId("id/valvobexListItemText4"));
            viewHolder.sectionSeparator = (ImageView)v.findViewById(ValvobexResources.getResourceId("id/valvobexSearch"));
            v.setTag(viewHolder);
        } else {
            v = convertView;
            viewHolder = (ViewHolder)v.getTag();
        }

        final ValvobexScore item = (ValvobexScore)getItem(position);

		// A null item returns the row without binding any data.
		if (item == null) {
			return v;
		}
		
		int topScoresSize = topScores != null ? topScores.size() : 0;
        // With 10 top scores the separator shows only on position 10, the first user-area row;
        // with no top scores it never shows.
        if (topScoresSize == 0 || position != topScoresSize) { // Separator only on the first item after the top scores
			viewHolder.sectionSeparator.setVisibility(View.GONE);
		} else {
			viewHolder.sectionSeparator.setVisibility(View.VISIBLE);
		}
                
        // When the score has no user, the image and name of the row are left as they were.
        if (item.user != null) {
        	ValvobexDisplayUtils.getUserImage(item.user, viewHolder.userImage, updateListListener);
        	if (item.user.isAnonymous()) { // Anonymous name
        		viewHolder.text1.setText(activity.getString(ValvobexResources.getResourceId("string/valvobex_text_guest")));
        	} else {
        		viewHolder.text1.setText(ValvobexDisplayUtils.getDisplayName(item.user));
        	}
        }
    	// The prompt row is visible only for the current user's own entry while that user is
    	// anonymous.
    	if (item.user != null && item.user.isMe() && item.user.isAnonymous()) { // Call to register
    		viewHolder.text4.setVisibility(View.VISIBLE);
    	} else {
    		viewHolder.text4.setVisibility(View.GONE);
    	}
        String scoreStr = formatter.format(item.score);
        viewHolder.text2.setText(scoreStr);
        // Shows the rank carried by the score, not the row's position in the list.
        viewHolder.text3.setText("" + item.position);
		viewHolder.text1.setTextColor(ValvobexDisplayUtils.getLeadingColor());
        
        // A new listener is made on each bind so it captures this row's item, replacing the
        // previous one on recycled views.
        View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (item.user != null) {
					// The entry is treated as the current user's when it equals the stored
					// preference user; an anonymous current user goes to sign-up, and any other
					// user opens their profile for a result.
					if (item.user.equals(ValvobexPreferences.instance.user) && item.user.isAnonymous()) {
						Intent intent = new Intent(activity, ValvobexSignUpRootActivity.class);
						activity.startActivity(intent);
					} else {
						Intent intent = new Intent(activity, ValvobexProfileActivity.class);
						intent.putExtra("user", new ValvobexUserIdentifier(item.user));
						activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
					}
				}
			}
		};
		viewHolder.text1.setOnClickListener(clickListener);
		viewHolder.userImage.setOnClickListener(clickListener);

        return v;
    }

    class ViewHolder {
        public ImageView userImage;
        public TextView text1;
        public TextView text2;
        public TextView text3;
        public TextView text4;
        public ImageView sectionSeparator;
    }

	/**
	 * Keeps the given lists without copying and does not notify the list; ValvobexScoresActivity
	 * calls notifyDataSetChanged right after.
	 */
	public void setScores(List topScores, List userArea) {
		this.topScores = topScores;
		this.userArea = userArea;
	}

}
