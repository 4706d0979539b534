/*
 * Shows a full-screen, swipeable series of preview page images for the item passed in the intent.
 * onCreate splits the comma-separated preview list, builds one ImageView per entry with a
 * placeholder, starts a download into each, and shows the first one. Horizontal flings call
 * nextPage or prevPage, which clamp actPage and call showPage to slide the outgoing view (activ)
 * off while the incoming view slides on; vertical flings show or hide the top bar. The direction
 * field, 1 or -1 and saved through TeltavelConfigs, reverses both the page step and the slide
 * sides. AnimationInProgress counts running animations, and flings and button clicks are ignored
 * while it is not zero.
 */
package com.teltavel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.teltavel.connects.ImageDownloaderToView;
import com.teltavel.types.FirstPageItem;

import java.util.ArrayList;

public class PreViewerActivity extends Activity {

    RelativeLayout rlMain, rlTop;
    Activity cont;

    ImageButton btnDirection;
    FirstPageItem lfpi;
    View.OnTouchListener gestureListener;

    /**
     * Either 1 or -1: it multiplies the page step in nextPage and prevPage and picks the slide
     * sides in showPage.
     */
    int direction = 1;
    /**
     * Index into ivPages of the page on screen, kept within 0 to size-1 by clamping.
     */
    int actPage = 0;

    /**
     * The view currently in rlMain; it is replaced by the incoming view only after its out
     * animation ends.
     */
    ImageView activ = null;
    ImageView nextiv = null;

    /**
     * Each animation start adds one and each end subtracts one, so the value is zero only when no
     * slide is running; a new slide cannot begin mid-transition.
     */
    int AnimationInProgress = 0;

    private GestureDetectorCompat mDetector;
    ArrayList<ImageView> ivPages = new ArrayList<ImageView>();
    Paint p;

    /**
     * Minimum fling speed, in pixels per second along the swipe axis, for a fling to count.
     */
    final int VELOCITY = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_imageviewer);
        cont = this;
        lfpi = (FirstPageItem)getIntent().getSerializableExtra("FirstPageItem");
        btnDirection = (ImageButton) findViewById(R.id.btnViewPageDirection);
        rlTop = (RelativeLayout) findViewById(R.id.rlViewTopBar);
        rlMain = (RelativeLayout) findViewById(R.id.rlViewContainer);
        rlMain.setBackgroundColor(Color.parseColor("#FFFFFF"));
        hideHeader();
        direction = TeltavelConfigs.getDirection(cont);
        // Passing false refreshes the button icon without flipping the loaded direction; the value
        // is also saved back.
        changeDirection(false);

        mDetector = new GestureDetectorCompat(this,new MyGestureListener());

        rlMain.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // All events go to the detector, and returning true keeps the layout receiving the
                // rest of each gesture so that onFling can fire.
                mDetector.onTouchEvent(event);

                return true;
            }
        });


        // Each comma-separated entry becomes one page, loaded from baseUrl +
        // items/<itemid>/pages/<entry>, in list order.
        String items[] = lfpi.previews.split(",");
        for (int i=0; i< items.length; i++) {
            ImageView iv = new ImageView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            iv.setLayoutParams(lp);
            iv.setScaleType(ImageView.ScaleType.CENTER);
            // Placeholder shown until the download for this page finishes.
            iv.setImageResource(R.drawable.item_image_bg);
            ivPages.add(iv);

            ImageDownloaderToView idtv = new ImageDownloaderToView(ivPages.get(i));
            String ss = String.format("%sitems/%s/pages/%s",TeltavelConstants.baseUrl,  lfpi.itemid, items[i]);
            idtv.execute(new String[] { ss });

        }



        rlMain.setBackgroundColor(Color.parseColor("#FFFFFF"));

        p = new Paint();
        p.setColor(Color.WHITE);

        loadFirstPage();

    }

    public void loadFirstPage() {
        // The first entry is shown without animation and becomes the outgoing view for the first
        // showPage.
        activ = ivPages.get(0);

        rlMain.removeAllViews();
        rlMain.addView(activ);
    }

    public void nextPage() {
        int lastPage = actPage;
        // Example: with direction -1 on page 2, nextPage moves to page 1. At either end the clamp
        // leaves actPage unchanged, so showPage is not called.
        actPage += direction;
        if (actPage < 0) actPage = 0;
        if (actPage >= ivPages.size()) actPage = ivPages.size()-1;
        if (lastPage != actPage) showPage(lastPage, actPage);

    }

    public void prevPage() {
        int lastPage = actPage;
        actPage -= direction;
        if (actPage < 0) actPage = 0;
        if (actPage >= ivPages.size()) actPage = ivPages.size()-1;
        if (lastPage != actPage) showPage(lastPage, actPage);
    }

    @SuppressLint("NewApi")
    private static Point getDisplaySize(final Display display) {
        final Point point = new Point();
        try {
            display.getSize(point);
        } catch (NoSuchMethodError ignore) {
            point.x = display.getWidth();
            point.y = display.getHeight();
        }
        return point;
    }

    public void showPage(int from, int to) {
        final Point size = getDisplaySize(getWindowManager().getDefaultDisplay());
        int width = size.x;
        TranslateAnimation out;
        TranslateAnimation in;
        // Trace for direction 1 going from page 0 to page 1: out moves from 0 to -width (exits
        // left) and in starts at +width (enters from the right). Direction -1 mirrors this, and
        // moving backwards mirrors it again.
        if (from < to ) {
            //To next
            if (direction == 1) {
                out = new TranslateAnimation( 0, -width, 0,0);
            } else {
                out = new TranslateAnimation( 0, width, 0,0);
            }
            if (direction == 1) {
                in = new TranslateAnimation( width, 0,0,0);
            } else {
                in = new TranslateAnimation( -width, 0,0,0);
            }

        } else {
            if (direction == -1) {
                out = new TranslateAnimation( 0, -width, 0,0);
            } else {
                out = new TranslateAnimation( 0, width, 0,0);
            }
            if (direction == -1) {
                in = new TranslateAnimation( width, 0,0,0);

            } else {
                in = new TranslateAnimation( -width, 0,0,0);
            }
        }
        final ImageView ivto = ivPages.get(to);
        // The incoming view is added on top before the animations start, so both views are visible
        // during the slide.
        rlMain.addView(ivto);

        in.setDuration(300);
        in.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                AnimationInProgress++;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AnimationInProgress--;
            }
        });

        out.setDuration(300);
        out.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                AnimationInProgress++;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AnimationInProgress--;

                // Removal is posted rather than done inside the callback, so the view is not taken
                // out of the layout while its animation is still finishing.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    public void run() {

                        // When this runs, activ is still the outgoing view; after removal the
                        // incoming view becomes activ and is the outgoing view of the next slide.
                        rlMain.removeView(activ);
                        activ = null;
                        activ = ivto;
                    }
                });


            }
        });

        ivto.startAnimation(in);
        activ.startAnimation(out);
    }

    class MyGestureListener extends GestureDetector.SimpleOnGestureListener{

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            try{
                if (AnimationInProgress == 0) {
                    // L2R
                    if (((e1.getRawX() < e2.getRawX()))&& ((Math.abs((int) velocityX) > VELOCITY))) {
                        prevPage();
                    }
                    // R2L
                    else if(((e1.getRawX() > e2.getRawX()))&& ((Math.abs((int) velocityX) > VELOCITY))){
                        nextPage();
                    }
                    // T2B
                    else if( ((e1.getRawY() < e2.getRawY())&& ((Math.abs((int) velocityY) > VELOCITY)))) {
                        showHeader();
                    }
                    // B2T
                    else if( ((e1.getRawY() > e2.getRawY())&& ((Math.abs((int) velocityY) > VELOCITY)))) {
                        hideHeader();
                    }
                }
            }
            catch(Exception e)
            {

            }
            return true;

        }

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    void hideHeader() {
        rlTop.setVisibility(View.GONE);
    }

    void showHeader() {
        rlTop.setVisibility(View.VISIBLE);

    }


    /**
     * true flips the direction, false only refreshes the icon; in both cases the value is saved.
     */
    void changeDirection(boolean modify) {

        if (modify) direction *= -1;

        if (direction == -1) {
            btnDirection.setImageResource(R.drawable.play_icon_right);
        } else {
            btnDirection.setImageResource(R.drawable.playicon);
        }
        TeltavelConfigs.saveDirection(cont, direction);
    }


    public void onClick(View v) {
        // Clicks are ignored while a slide runs; the view id picks the action.
        if (AnimationInProgress != 0) return;
        int id = v.getId();
        switch (id) {
            case R.id.btnViewBack:
                this.finish();
                break;
            case R.id.btnViewPageDirection:
                changeDirection(true);
                break;
        }
    }


}
