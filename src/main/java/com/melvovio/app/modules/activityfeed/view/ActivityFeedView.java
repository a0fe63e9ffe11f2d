/*
 * Lists the posts of an event, the posts of a session or the replies to one post, built from the
 * local posts table. The list can carry an optional header and, for logged-in users, a leading
 * placeholder cell for writing a new post. init must run before use, and only the two
 * FragmentActivity constructors call it. setupList reads the database and fills or refreshes the
 * adapter, while onResume asks ActivityFeedRequest for fresh posts and getPostsListener rebuilds
 * the list from the database when that succeeds. Taps open a post's detail or the add-post screen,
 * long presses open ActivityFeedPopupWindow, and the like and share icons in each row act through
 * IconClickListener.
 */
package com.melvovio.app.modules.activityfeed.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.AutosalonBrussels20143240.R;
import com.melvovio.app.modules.activityfeed.util.ActivityFeedRequest;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.usermodule.UserModule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ActivityFeedView extends ListView implements AdapterView.OnItemClickListener {

    private FragmentActivity act;
    private ActivityAdapter adapter;
    /**
     * Which of these is non-null selects the query in setupList: parentpostid is checked first,
     * then sessionid, then eventid.
     */
    private String eventid, sessionid, parentpostid;
    /**
     * Shared by every IconClickListener; each like replaces it with a new dialog.
     */
    private ProgressDialog dialog;
    private View headerview;

    /**
     * Constructor
     * @param act
     * @param eventid
     */
    public ActivityFeedView(FragmentActivity act, String eventid, String sessionid, String parentpostid) {
        super(act);
        init(act, eventid, sessionid, parentpostid);
    }

    /**
     * Constructor
     * @param act
     * @param eventid
     * @param sessionid
     */
    public ActivityFeedView(FragmentActivity act, String eventid, String sessionid, String parentpostid, View headerview) {
        super(act);
        init(act, eventid, sessionid, parentpostid, headerview);
    }

    /**
     * Constructor
     * @param context
     * @param attrs
     */
    public ActivityFeedView(Context context, AttributeSet attrs) {
        // Leaves the view without an activity, ids or adapter until init is called.
        super(context, attrs);
    }

    /**
     * Constructor
     * @param context
     * @param attrs
     * @param defStyle
     */
    public ActivityFeedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Initialize view
     * @param act
     * @param eventid
     * @param sessionid
     * @param parentpostid
     */
    public void init(FragmentActivity act, String eventid, String sessionid, String parentpostid){
        init(act, eventid, sessionid, parentpostid, null);
    }

    /**
     * Initialize view
     * @param act
     * @param eventid
     * @param sessionid
     * @param parentpostid
     * @param headerview
     */
    public void init(FragmentActivity act, String eventid, String sessionid, String parentpostid, View headerview){
        this.act = act;

        // 0dp converts to 0px, so rows are drawn with no dividers.
        setDividerHeight(Converter.convertDpToPixel(0, act));
        setOnItemClickListener(this);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                // The header row yields no TCObject and the placeholder cell is a bare Object, so
                // neither opens the popup; returning false leaves the press unhandled.
                Object obj = parent.getItemAtPosition(position);
                if(!(obj instanceof TCObject))
                    return false;

                // getHeight here returns the size measured in the popup constructor. For a row
                // 100px high and a popup 60px high the offset is -80, so the popup spans 20px to
                // 80px from the row's top and is centred on the row's middle at 50px.
                ActivityFeedPopupWindow popup = new ActivityFeedPopupWindow(act, ActivityFeedView.this);
                popup.setTCObject((TCObject) obj);
                // centred over the row
                popup.showAsDropDown(v, 0, -(v.getHeight() + popup.getHeight()) / 2);
                return true;
            }
        });

        this.eventid = eventid;
        this.sessionid = sessionid;
        this.parentpostid = parentpostid;
        this.headerview = headerview;


        // The first list comes from the database alone; fresh data is fetched only when onResume
        // is called.
        setupList();
    }

    public void onResume(){

        // On success, getPostsListener calls setupList, so the list is rebuilt from the database
        // rather than from anything the listener receives.
        ActivityFeedRequest.getPosts(act, getPostsListener, eventid, sessionid, parentpostid);

    }

    /**
     * Escapes single quotes for use inside a quoted SQL literal
     */
    private static String escape(String value) {
        // Doubles each quote so the value stays inside its quoted literal, for example O'Neil
        // becomes O''Neil; null passes through, and String.format then writes the text null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Setup list
     */
    private void setupList(){

        // The element type decides the cell: a bare Object is the add-post placeholder and each
        // TCObject is a post.
        ArrayList<Object> posts = new ArrayList<Object>();

        // placeholder item for the "add post" cell
        if(UserModule.isLoggedIn(getContext())){
            posts.add(new Object());
        }

        if (parentpostid != null) {
            // Replies to one post, newest first.
            posts.addAll(DB.getListFromDb("posts", "parentpostid", parentpostid, "timestampcreated DESC"));
        } else if (sessionid != null) {
            // Here the text 'null' in parentpostid marks a top-level post, so only session posts
            // that are not replies match.
            posts.addAll(DB.getQueryFromDb(String.format("SELECT * FROM posts WHERE sessionid == '%1$s' AND parentpostid == 'null' ORDER BY timestampcreated DESC", escape(sessionid))));
        } else {
            // Event-wide posts are those stored with the text 'null' in both sessionid and
            // parentpostid.
            posts.addAll(DB.getQueryFromDb(String.format("SELECT * FROM posts WHERE eventid == '%1$s' AND sessionid == 'null' AND parentpostid == 'null' ORDER BY timestampcreated DESC", escape(eventid))));
        }

        // The header is added only on the first build, before the adapter is set. Later builds
        // swap the item list in place, so the header is never added twice.
        if(adapter == null){
            if (headerview != null){
                addHeaderView(headerview);
            }

            adapter = new ActivityAdapter(getContext(), posts);
            setAdapter(adapter);
        } else{
            adapter.setListItems(posts);
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // getItemAtPosition counts the header, which maps to null and matches neither branch, so
        // tapping it does nothing.
        Object obj = parent.getItemAtPosition(position);

        if(obj instanceof TCObject){
            TCObject tco = (TCObject) obj;

            Intent intent = new Intent();
            intent.putExtra("eventid", tco.get("eventid"));
            intent.putExtra("parentpostid", tco.get("postid"));

            Navigation.open(act, intent, Navigation.ACTIVITY_DETAIL, act.getString(R.string.detail));
        } else if(obj instanceof Object){

            Intent intent = new Intent();
            intent.putExtra("eventid", eventid);
            intent.putExtra("sessionid", sessionid);
            intent.putExtra("parentpostid", parentpostid);
            intent.putExtra("adjustResize", true);

            Navigation.open(act, intent, Navigation.ACTIVITY_ADD_POST, "");
        }
    }

    /**
     * Activity Adapter
     */
    private class ActivityAdapter extends ArrayAdapter<Object>{

        /**
         * The list the adapter actually reads. getCount and getItem use it instead of the list
         * given to the superclass, so setListItems can replace it wholesale.
         */
        private ArrayList<Object> items = new ArrayList<Object>();
        private LayoutInflater li;
        private FastImageLoader fil;

        private SimpleDateFormat format;
        private Drawable likesDrawable, likedDrawable, commentsDrawable, shareDrawable, notificationDrawable;

        public ActivityAdapter(Context context, List<Object> objects) {
            super(context, 0, objects);

            this.items.addAll(objects);
            li = LayoutInflater.from(context);
            fil = new FastImageLoader();

            // Post timestamps are parsed in this pattern as GMT, so the computed age does not
            // depend on the device's time zone.
            format = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.getDefault());
            format.setTimeZone(TimeZone.getTimeZone("GMT"));

            // Tinted once here and shared by all cells.
            likesDrawable = UI.getColorOverlay(R.drawable.likes, LO.getLo("actionImageOverlayColor"));
            likedDrawable = UI.getColorOverlay(R.drawable.liked, LO.getLo("actionImageOverlayColor"));
            commentsDrawable = UI.getColorOverlay(R.drawable.comments, LO.getLo("actionImageOverlayColor"));
            shareDrawable = UI.getColorOverlay(R.drawable.icon_share_big, LO.getLo("actionImageOverlayColor"));
            // The notification icon takes the action colour only when that colour is white;
            // otherwise it uses the navbar colour.
            if (LO.getLo("actionImageOverlayColor") == Color.WHITE){
                notificationDrawable = UI.getColorOverlay(R.drawable.notification, LO.getLo("actionImageOverlayColor"));
            } else {
                notificationDrawable = UI.getColorOverlay(R.drawable.notification, LO.getLo("navbarColor"));
            }
        }

        public void setListItems(ArrayList<Object> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public View getView(int i, View v, ViewGroup viewGroup) {
            Object o = getItem(i);

            if(o instanceof TCObject){
                TCObject post = (TCObject) o;
                // Each call inflates a new cell and does not reuse the recycled view passed in.
                v = li.inflate(R.layout.cell_feed, viewGroup, false);

                ImageView imagetype = (ImageView) v.findViewById(R.id.imagetype);
                ImageView image = (ImageView) v.findViewById(R.id.image);
                TextView initial = (TextView) v.findViewById(R.id.initial);
                ImageView icon = (ImageView) v.findViewById(R.id.icon);
                TextView name = (TextView) v.findViewById(R.id.name);
                TextView time = (TextView) v.findViewById(R.id.time);
                TextView text = (TextView) v.findViewById(R.id.text);
                TextView likesTxt = (TextView) v.findViewById(R.id.likesTxt);
                ImageView likes = (ImageView) v.findViewById(R.id.likes);
                TextView commentsTxt = (TextView) v.findViewById(R.id.commentsTxt);
                ImageView comments = (ImageView) v.findViewById(R.id.comments);
                ImageView share = (ImageView) v.findViewById(R.id.share);

                imagetype.setImageDrawable(notificationDrawable);

                //adjust view for detail. no connecting line
                if (parentpostid != null) {
                    v.findViewById(R.id.leftview).setVisibility(View.GONE);
                }

                // Only picture posts show the attached image from url.
                if(post.get("type").equals("picture")){
                    fil.DisplayImage(post.get("url"), image);
                    image.setVisibility(View.VISIBLE);
                } else {
                    image.setVisibility(View.GONE);
                }

                // A missing imageurl, or one holding the text "null", shows the initial of the
                // uppercased full name in place of an avatar.
                String imageurl = post.get("imageurl", "null");
                if(imageurl.equals("null")){
                    icon.setVisibility(View.GONE);
                    initial.setText(Converter.getInitial((post.get("firstname") + " " + post.get("name")).toUpperCase(Locale.getDefault())));
                } else {
                    initial.setVisibility(View.GONE);
                    fil.DisplayImage(imageurl, icon, icon.getLayoutParams().height, icon.getLayoutParams().width);
                }

                // If the timestamp does not parse, parsed keeps the current time, so the age is
                // computed from now.
                Date parsed = new Date();
                try {
                    parsed = format.parse(post.get("timestampcreated"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                name.setText(post.get("firstname") + " " + post.get("name"));
                time.setText(Dateparser.getTimeAgo(parsed.getTime(), act));
                text.setText(post.get("text"));
                likesTxt.setText(post.get("numberoflikes", "0"));
                likesTxt.setTextColor(LO.getLo("seperatorBackgroundColor"));
                likes.setImageDrawable(post.get("liked", "0").equals("1") ? likedDrawable : likesDrawable);
                commentsTxt.setText(post.get("numberofcomments", "0"));
                commentsTxt.setTextColor(LO.getLo("seperatorBackgroundColor"));
                comments.setImageDrawable(commentsDrawable);
                share.setImageDrawable(shareDrawable);

                // Logged-out users get no listener on these icons; each logged-in icon gets its
                // own listener bound to this row's post.
                likesTxt.setOnClickListener(UserModule.isLoggedIn(act) ? new IconClickListener(post) : null);
                likes.setOnClickListener(UserModule.isLoggedIn(act) ? new IconClickListener(post) : null);
                share.setOnClickListener(UserModule.isLoggedIn(act) ? new IconClickListener(post) : null);

                // Replies hide the actions block.
                if(post.has("parentpostid")){
                    v.findViewById(R.id.actions).setVisibility(View.GONE);
                }

            } else if(o instanceof Object){
                // Placeholder cell for writing a new post.
                v = li.inflate(R.layout.cell_feed_mind, viewGroup, false);

                //adjust view for detail. adjust comment text
                if(ActivityFeedView.this.parentpostid != null){
                    ((TextView) v.findViewById(R.id.text)).setLines(4);
                    ((TextView) v.findViewById(R.id.text)).setText(R.string.Comment);
                }

                ImageView icon = (ImageView) v.findViewById(R.id.icon);

                if(UserModule.isLoggedIn(getContext())){
                    // The logged-in attendee's row supplies the avatar; without an imageurl the
                    // icon keeps the visibility set by the layout.
                    TCObject attendee = DB.getFirstObject("attendees", "id", UserModule.getAttendeeId(getContext()));
                    if(attendee.has("imageurl")){
                        icon.setVisibility(View.VISIBLE);
                        fil.DisplayImage(attendee.get("imageurl"), icon, icon.getLayoutParams().height, icon.getLayoutParams().width);
                    }
                }
            }

            // Applies the app font to either cell type before returning it.
            UI.setFont((ViewGroup) v);
            return v;
        }
    }

    /**
     * Listener which handles the interaction with this post. ie, like
     */
    private class IconClickListener implements View.OnClickListener{
        /**
         * The post this row's icons act on, captured when the cell was built.
         */
        private TCObject tco;

        public IconClickListener(TCObject tco){
            this.tco = tco;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.likesTxt:
                // Both the like count and the like icon trigger a like.
                case R.id.likes:
                    like();
                    break;
                case R.id.share:
                    share();
                    break;
            }
        }

        /**
         * Open share intent
         */
        private void share() {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            intent.putExtra(Intent.EXTRA_TEXT, tco.get("text"));

            act.startActivity(intent);
        }

        /**
         * Like post
         */
        private void like(){
            dialog = new ProgressDialog(act);
            dialog.setMessage(act.getString(R.string.loading));
            dialog.setCancelable(false);
            dialog.show();

            // Sends a like when the post is not liked and an unlike when liked is "1". On success
            // the whole feed is fetched again through onResume instead of only this row being
            // updated.
            ActivityFeedRequest.like(act, new ActivityFeedRequest.ActivityFeedListener() {
                @Override
                public void onSucces() {
                    if(dialog != null && dialog.isShowing()){
                        dialog.dismiss();
                    }
                    ActivityFeedView.this.onResume();
                }

                @Override
                public void onFail() {
                    if(dialog != null && dialog.isShowing()){
                        dialog.dismiss();
                    }
                    Toast.makeText(act,act.getString(R.string.somethingwrong), Toast.LENGTH_SHORT).show();
                }
            }, tco.get("eventid"), tco.get("postid"), !tco.get("liked", "0").equals("1"));
        }
    }

    /**
     * Field initialisers run before the constructor body, so this listener already exists when
     * init and onResume run. A failed fetch leaves the list as it was last built from the
     * database.
     */
    private ActivityFeedRequest.ActivityFeedListener getPostsListener = new ActivityFeedRequest.ActivityFeedListener() {
        @Override
        public void onSucces() {
            setupList();
        }

        @Override
        public void onFail() {}
    };
}
