/*
 * Shows one post with its replies. On first creation it loads the post from the local posts table
 * by the parentpostid argument. It fills a header layout with the author, an avatar or initial,
 * the time, the text, an optional picture and the like and comment counters, then hands that
 * header to an ActivityFeedView for the thread. The feed view is kept in a field, so later
 * onCreateView calls reuse it, and onResume forwards to it.
 */
package com.melvovio.app.modules.activityfeed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.AutosalonBrussels20143240.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.activityfeed.view.ActivityFeedView;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PostDetailFragment extends BaseFragment{

	/**
	 * Built once per fragment instance and returned again whenever onCreateView runs on this
	 * instance.
	 */
	private ActivityFeedView afv;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if(afv == null){
			String eventid = getArguments().getString("eventid");
			String postid = getArguments().getString("parentpostid");
			TCObject post = DB.getFirstObject("posts", "postid", postid);
			
			View headerview = inflater.inflate(R.layout.cell_feed_header, null, false);

			final ImageView img = (ImageView) headerview.findViewById(R.id.image);
			final TextView initial = (TextView)headerview.findViewById(R.id.initial);
			final ImageView icon = (ImageView) headerview.findViewById(R.id.icon);
			TextView lblName = (TextView) headerview.findViewById(R.id.name);
			TextView date = (TextView) headerview.findViewById(R.id.time);
			TextView text = (TextView)headerview.findViewById(R.id.text);

			TextView likeTxt = (TextView) headerview.findViewById(R.id.likesTxt);
			ImageView likes = (ImageView) headerview.findViewById(R.id.likes);
			TextView commentTxt = (TextView) headerview.findViewById(R.id.commentsTxt);
			ImageView comments = (ImageView) headerview.findViewById(R.id.comments);
			ImageView share = (ImageView) headerview.findViewById(R.id.share);
			
			// Only picture posts show the image; FIT_CENTER with the height cap lifted lets it
			// keep its aspect ratio instead of being cut to a maximum height.
			if(post.get("type").equals("picture")){
				img.setScaleType(ImageView.ScaleType.FIT_CENTER);
				img.setMaxHeight(Integer.MAX_VALUE);
				img.setVisibility(View.VISIBLE);
				new FastImageLoader().DisplayImage(post.get("url"), img);
			} else
				img.setVisibility(View.GONE);

			// The text "null", which is also the fallback given here, means no avatar: the icon is
			// hidden and the uppercased initial of "firstname name" is shown. Otherwise the
			// initial is hidden and the avatar is loaded.
			String imageurl = post.get("imageurl","null");
			if(imageurl.equals("null")){
				icon.setVisibility(View.GONE);
				initial.setText(Converter.getInitial((post.get("firstname")+" "+post.get("name")).toUpperCase(Locale.getDefault())));
			} else{
				initial.setVisibility(View.GONE);
				new FastImageLoader().DisplayImage(imageurl, icon);
			}

			// Creation times are read as GMT in the form yyyy-MM-dd HH:mm:ss. If parsing fails, d
			// keeps the current time, so the time-ago label is computed from now.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.getDefault());
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date d = new Date();
			try {
				d = sdf.parse(post.get("timestampcreated"));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			lblName.setText(post.get("firstname")+" "+post.get("name"));
			date.setText(Dateparser.getTimeAgo(d.getTime(),getActivity()));
			text.setText(post.get("text"));
			
			likeTxt.setText(post.get("numberoflikes", "0"));
			likeTxt.setTextColor(LO.getLo("seperatorBackgroundColor"));
			// A liked value of "1" picks the liked drawable and any other value the plain one. The
			// counters and all three icons share the separator color.
			likes.setImageDrawable(UI.getColorOverlay(post.get("liked","0").equals("1")?R.drawable.liked:R.drawable.likes,LO.getLo("seperatorBackgroundColor")));
			commentTxt.setText(post.get("numberofcomments", "0"));
			commentTxt.setTextColor(LO.getLo("seperatorBackgroundColor"));
			comments.setImageDrawable(UI.getColorOverlay(R.drawable.comments,LO.getLo("seperatorBackgroundColor")));
			share.setImageDrawable(UI.getColorOverlay(R.drawable.icon_share_big,LO.getLo("seperatorBackgroundColor")));
			
			UI.setFont((ViewGroup) headerview);
			
			afv = new ActivityFeedView(getActivity(), eventid, null, postid, headerview);
		} else{
			// A View can have only one parent, so the cached feed view is detached from its old
			// container before it is returned again.
			if(afv.getParent() != null)
				((ViewGroup)afv.getParent()).removeView(afv);
		}
		
		return afv;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// afv is set in onCreateView, which the fragment lifecycle runs before onResume.
		afv.onResume();
	}
	
}
