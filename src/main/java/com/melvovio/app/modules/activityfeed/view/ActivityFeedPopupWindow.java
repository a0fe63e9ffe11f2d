/*
 * Shows a small popup with share, like and reply buttons for one feed post, opened by
 * ActivityFeedView on a long press. The constructor inflates and styles the content and measures
 * it at a fixed 160dp width, so getHeight can report a height before the popup is shown.
 * setTCObject must then supply the post before any button is tapped. Share and reply open other
 * screens and close the popup. Like sends a request, asks the owning feed to reload and keeps the
 * popup open with its label flipped.
 */
package com.melvovio.app.modules.activityfeed.view;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.AutosalonBrussels20143240.R;
import com.melvovio.app.modules.activityfeed.util.ActivityFeedRequest;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;

/**
 * <p>Title: ActivityFeedPopupWindow</p>
 * <p>Description: Popup to handle activity interaction</p>
 */
public class ActivityFeedPopupWindow extends PopupWindow implements View.OnClickListener{

    private FragmentActivity act;
    /**
     * Owning feed, told to reload after a successful like.
     */
    private ActivityFeedView afv;
    private TextView like, reply;
    /**
     * Post currently shown; every button action reads it, so it must be set before a click.
     */
    private TCObject tco;
    private ProgressDialog dialog;
    private View v;

    /**
     * Constructor
     * @param act
     * @param afv
     */
    public ActivityFeedPopupWindow(FragmentActivity act, ActivityFeedView afv) {
        super(act);
        this.act = act;
        this.afv = afv;

        v = LayoutInflater.from(act).inflate(R.layout.view_activity_feed_popup, null);
        this.setWidth(Converter.convertDpToPixel(160, act));

        TextView share = (TextView) v.findViewById(R.id.share);
        like = (TextView) v.findViewById(R.id.like);
        reply = (TextView) v.findViewById(R.id.reply);

        // Both gradient colours are the same, which gives a flat rounded fill; the same drawable
        // instance backs all three buttons.
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.BL_TR, new int[]{
                LO.getLo("seperatorBackgroundColor"),
                LO.getLo("seperatorBackgroundColor")
        });
        bg.setCornerRadius(Converter.convertDpToPixel(6, act));

        share.setTextColor(LO.getLo("separatorTextColor"));
        share.setBackgroundDrawable(bg);
        share.setOnClickListener(this);

        like.setTextColor(LO.getLo("separatorTextColor"));
        like.setBackgroundDrawable(bg);
        like.setOnClickListener(this);

        reply.setTextColor(LO.getLo("separatorTextColor"));
        reply.setBackgroundDrawable(bg);
        reply.setOnClickListener(this);

        // Measured here because getHeight is asked for before the popup is on screen; the width
        // matches the 160dp popup width so text wraps as it will when shown.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(Converter.convertDpToPixel(160, act), View.MeasureSpec.EXACTLY);
        // In UNSPECIFIED mode the size part sets no limit, so the content measures to its natural
        // height.
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
        v.measure(widthMeasureSpec, heightMeasureSpec);

        setContentView(v);
    }

    /**
     * Set new TCObject and adjust view accordingly
     * @param tco
     */
    public void setTCObject(TCObject tco){
        this.tco = tco;

        // A null post is still stored but leaves the buttons as they were.
        if(tco != null){
            // Posts that carry a parentpostid are replies and get no reply button; otherwise the
            // button is made visible again in case an earlier call hid it.
            if(tco.has("parentpostid")){
                reply.setVisibility(View.GONE);
            } else {
                reply.setVisibility(View.VISIBLE);
            }

            // liked is stored as the text "1"; a missing value counts as "0", so the label reads
            // Like.
            like.setText(tco.get("liked", "0").equals("1") ? R.string.Unlike : R.string.Like);
        }
    }

    /**
     * Reports the height measured in the constructor, which the feed uses to centre the popup over
     * a row before the popup has been laid out.
     */
    @Override
    public int getHeight() {
        return v.getMeasuredHeight();
    }

    @Override
    public void onClick(View v) {

        // Any other id matches no case and does nothing.
        switch(v.getId()){
            case R.id.share:
                share();
                break;
            case R.id.like:
                like();
                break;
            case R.id.reply:
                reply();
                break;
        }

    }

    /**
     * Open Share intent
     */
    private void share() {
        // Plain-text send of the post body, which lets the user pick the target app.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.putExtra(Intent.EXTRA_TEXT, tco.get("text"));

        act.startActivity(intent);
        dismiss();
    }

    /**
     * Like post
     */
    private void like(){
        // The dialog cannot be cancelled, so the user cannot start a second like while one is
        // pending.
        dialog = new ProgressDialog(act);
        dialog.setMessage(act.getString(R.string.loading));
        dialog.setCancelable(false);
        dialog.show();

        // The last argument asks to like when the post is not liked yet and to unlike otherwise;
        // for example, liked "1" sends false.
        ActivityFeedRequest.like(act, new ActivityFeedRequest.ActivityFeedListener() {
            @Override
            public void onSucces() {
                if(dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                }
                afv.onResume();
                // The popup stays open, so its button now offers the other way.
                tco.put("liked", tco.get("liked", "0").equals("1") ? "0" : "1");
                setTCObject(tco);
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

    /**
     * Reply to a post
     */
    private void reply(){
        // Opens the detail screen with this post's id as parentpostid, the same target as tapping
        // the row in the feed, then closes the popup.
        Intent intent = new Intent();
        intent.putExtra("eventid", tco.get("eventid"));
        intent.putExtra("parentpostid", tco.get("postid"));

        Navigation.open(act, intent, Navigation.ACTIVITY_DETAIL, act.getString(R.string.detail));
        dismiss();
    }

}
