/*
 * Shows a book full screen one page image at a time, and lets the reader step through pages or
 * zoom into slide regions given as four corner points per page. onCreate reads the item's XML from
 * TeltavelDataSource, readxml turns it into an XMLDocument of pages and slides, and loadSimplePage
 * displays the saved page. Gestures reach MyGestureListener, which calls nextPage, prevPage,
 * getSlide or zoomOutFromSlide; these update actPage, actSlide and slidemode and hand off to
 * loadNextPage, loadNextSlide or the zoom methods, which animate the shared ImageView activ.
 * Transitions install their new view as activ only when an animation ends, and AnimationInProgress
 * holds off input until then. Each page image load also saves the page and slide back to the data
 * source.
 */
package com.teltavel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import sqllite.TeltavelDataSource;

/**
 * While slidemode is true, activ shows a masked copy of picts zoomed onto slide actSlide; while it
 * is false, activ shows the whole page picts fitted to the screen.
 */
public class ViewerActivity extends Activity {
	RelativeLayout rlMain;
	RelativeLayout rlTop;
	Activity cont;
	TeltavelDataSource ds;
	/**
	 * lastPage holds the saved page index from the data source, or -1 when there is none.
	 */
	long lastPage, lastSlide;
	long bookid;
	/**
	 * Reading direction, 1 or -1: a forward step adds it to actPage or actSlide and a backward
	 * step subtracts it; it is read from and saved to TeltavelConfigs.
	 */
	int direction = 1;
	ImageButton btnDirection;
	View.OnTouchListener gestureListener;
	
	/**
	 * Item identifier from the launching intent; together with the user id it keys the book XML
	 * and the saved position.
	 */
	String itemid;
	
	/**
	 * Sets up the full-screen viewer, resolves the book, restores the saved page, parses the book
	 * XML and shows the page without animation. Every step after readxml reads navigator, so
	 * parsing has to finish first.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, which follows.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.activity_imageviewer);
	
		cont = this;
		
		btnDirection = (ImageButton) findViewById(R.id.btnViewPageDirection);
		
		rlTop = (RelativeLayout) findViewById(R.id.rlViewTopBar);
		rlMain = (RelativeLayout) findViewById(R.id.rlViewContainer);
		
		
		// Placeholder background until the document's canvas colour is known after parsing.
		rlMain.setBackgroundColor(Color.parseColor("#FFFFFF"));
		hideHeader();
		
		// The stored direction is kept, and changeDirection(false) only sets the button icon to
		// match it and writes it back.
		direction = TeltavelConfigs.getDirection(cont);
		
		changeDirection(false);
		
		Intent in = getIntent();
		itemid = in.getStringExtra("itemid");
		
		
		// -1 marks a missing extra; the book id is then looked up from the item id for the current
		// user.
		bookid = in.getLongExtra("bookid", -1);
		
		ds = new TeltavelDataSource(this);
		
		if (bookid == -1)
			bookid = ds.getBookIdFromOrderId(TeltavelConfigs.getUserId(cont), itemid);
		
		
		
		mDetector = new GestureDetectorCompat(this, new MyGestureListener());
		
		// Every touch on the container goes to the gesture detector; returning true consumes
		// ACTION_DOWN so the rest of the gesture keeps arriving, which tap and fling detection
		// need.
		rlMain.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) { 
			    mDetector.onTouchEvent(event);
			    
			    
			    return true;
			}
		});
		
		// A saved page of -1 means none, so actPage keeps its default of 0.
		lastPage = ds.getLastPage(TeltavelConfigs.getUserId(this), itemid);
		if (lastPage != -1) actPage = (int)lastPage;
		lastSlide = -1;
		if (lastSlide != -1) {
			actSlide = (int)lastSlide;
			slidemode = true;
		}
		xml = ds.getBookXML(TeltavelConfigs.getUserId(this), itemid);
		// Anything before the first '<', such as leading whitespace, is cut off so the pull parser
		// starts at markup.
		int start = xml.indexOf("<");
		xml = xml.substring(start);
		try {
			readxml();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		
		
		// The document's canvas colour, or the default "white" when the XML gives none, fills the
		// area around the fitted page.
		rlMain.setBackgroundColor(Color.parseColor(navigator.canvas));
		
		// Paint for covering the page outside a slide: the canvas colour at alpha 240 of 255, so
		// the masked area is mostly but not fully opaque, with white when the colour can't be
		// parsed.
		p = new Paint();
		try
		{
			p.setColor(Color.parseColor(navigator.canvas));
		} catch (Exception e)
		{
			p.setColor(Color.WHITE);
		}
		
		p.setAlpha(240);
		
		// true loads the bitmap for actPage and installs the first ImageView as activ; later calls
		// with false depend on activ having been set here.
		loadSimplePage(true);
	}
	
	
	/**
	 * Animates from the view in activ to a new view of page actPage, which the caller has already
	 * changed. direction 1 pushes the old view out to the left and brings the new one in from the
	 * right; any other value does the opposite. activ must be non-null.
	 */
	void loadNextPage(int direction)
	{
		if (AnimationInProgress > 0) return;
		
		// Loading the page also records actPage and actSlide as the reader's last position.
		picts = ds.loadPageBitmapByName(bookid, navigator.pages.get(actPage).filename);
		ds.setLastPageSlide(TeltavelConfigs.getUserId(cont), itemid, actPage, actSlide);
		// The matrix scales the document size into the display, keeping aspect and centring; e.g.
		// a 1000x1500 document on a 1080x1920 screen scales by 1.08 to 1080x1620 and is shifted
		// down 150 pixels.
		final Point size = getDisplaySize(getWindowManager().getDefaultDisplay());
		RectF drawableRect = new RectF(0, 0, navigator.width, navigator.height);
		RectF viewRect = new RectF(0, 0,size.x, size.y);
		
		Matrix matrix = new Matrix();
		matrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
		
		TranslateAnimation seout, sein;
		
		if (direction == 1)
		{
			seout = new TranslateAnimation(Animation.ABSOLUTE,
					0, Animation.ABSOLUTE, -size.x,
					Animation.ABSOLUTE, 0, Animation.ABSOLUTE,0);
			
			sein = new TranslateAnimation(Animation.ABSOLUTE,
					size.x, Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, 0, Animation.ABSOLUTE,0);
		} else
		{
			seout = new TranslateAnimation(Animation.ABSOLUTE,
					0, Animation.ABSOLUTE, size.x,
					Animation.ABSOLUTE, 0, Animation.ABSOLUTE,0);
			
			sein = new TranslateAnimation(Animation.ABSOLUTE,
					-size.x, Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, 0, Animation.ABSOLUTE,0);

		}
			
		
		
		seout.setDuration(300);
		sein.setDuration(300);
		
			
		// niv is final so the end callback below can install it as activ.
		final ImageView niv = new ImageView(cont);
		
		// The outgoing animation's end performs the swap: activ leaves the layout and niv becomes
		// activ.
		seout.setAnimationListener(new AnimationListener()
		{
			
			@Override
			public void onAnimationStart(Animation animation)
			{
				AnimationInProgress++;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				AnimationInProgress--;
				
				// The removal is posted, so it runs after this callback returns instead of
				// detaching the animating view from inside its own animation callback.
				Handler mHandler = new Handler();
				mHandler.post(new Runnable()
				{
					public void run()
					{
						
						rlMain.removeView(activ);
						activ = null;
						activ = niv;
						
					}
				});
			}
			});
		
		// The incoming animation only maintains the counter; both animations must end before
		// AnimationInProgress is back to 0.
		sein.setAnimationListener(new AnimationListener()
		{
			
			@Override
			public void onAnimationStart(Animation animation)
			{
				AnimationInProgress++;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				AnimationInProgress--;
			}
			});
		
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		
		niv.setLayoutParams(p);
		niv.setScaleType(ImageView.ScaleType.MATRIX);
		niv.setImageBitmap(picts);
		niv.setImageMatrix(matrix);
		
		// niv is added last and so drawn above activ; both are visible while they slide.
		rlMain.addView(niv);
		
		activ.startAnimation(seout);
		niv.startAnimation(sein);
		
		
	}
	
	
	/**
	 * Moves from pageA to slide slideB on pageB, loading pageB's image when the pages differ, and
	 * shows slideB zoomed and masked in a new view. anim 2 fades the new view in already zoomed
	 * while the old one fades out; anim 1 slides the new view in from the side set by direction
	 * while it zooms. Other anim values leave everything unchanged.
	 */
	void loadNextSlide(int pageA, int slideA, int pageB, int slideB, int anim, int direction)
	{
		
		if (anim == 2)
		{
			// Only a page change reloads picts and saves the position; on the same page the loaded
			// bitmap is reused.
			if (pageA != pageB)
			{
			picts = ds.loadPageBitmapByName(bookid, navigator.pages.get(pageB).filename);
			ds.setLastPageSlide(TeltavelConfigs.getUserId(cont), itemid, pageB, slideB);
			actPage = pageB;
			
			}
			actSlide = slideB;
			
			
			Point size = getDisplaySize(getWindowManager().getDefaultDisplay());
			
			RectF drawableRect = new RectF(0, 0, navigator.width, navigator.height);
			RectF viewRect = new RectF(0, 0,size.x, size.y);
			
			Matrix matrix = new Matrix();
			matrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
			
			final ImageView niv = new ImageView(cont);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			niv.setLayoutParams(lp);
			niv.setScaleType(ImageView.ScaleType.MATRIX);
			niv.setImageMatrix(matrix);
			
			
			// The slide corners go through the fit matrix; mapVectors applies its scale but not
			// its centring offset, and since the page corners in npn are mapped the same way, the
			// differences used below still hold.
			XMLSlides sb = navigator.pages.get(pageB).slides.get(slideB);
			float npo[] = new float[8];
			npo[0] = sb.x1;
			npo[1] = sb.y1;
			npo[2] = sb.x2;
			npo[3] = sb.y2;
			npo[4] = sb.x3;
			npo[5] = sb.y3;
			npo[6] = sb.x4;
			npo[7] = sb.y4;
			
			matrix.mapVectors(npo);
			
			float npn[] = new float[4];
			npn[0] = 0;
			npn[1] = 0;
			npn[2] = navigator.width;
			npn[3] = navigator.height;
			
			matrix.mapVectors(npn);
			
			
			
			// Bounding box of the mapped corners, so a four-corner shape of any form zooms as its
			// enclosing rectangle.
			float maxx2 = Math.max(Math.max(npo[0], npo[2]), 
					Math.max(npo[4], npo[6]));
			float maxy2 = Math.max(Math.max(npo[1], npo[3]), 
					Math.max(npo[5], npo[7]));
			float minx2 = Math.min(Math.min(npo[0], npo[2]), 
					Math.min(npo[4], npo[6]));
			float miny2 = Math.min(Math.min(npo[1], npo[3]), 
					Math.min(npo[5], npo[7]));
			
			
			
			// p1 is the box centre and p2 the page centre, both in scaled page units; as the
			// fitted page is centred on screen, p2 - p1 is the shift that puts the slide centre on
			// the screen centre.
			PointF p1 = midPoint(minx2, miny2, maxx2, maxy2);
			PointF p2 = midPoint(npn[0], npn[1], npn[2], npn[3]);
			
			
			
			// Each factor is how far the box must grow to fill that screen side, and the smaller
			// one is used so the whole box fits; e.g. at fit scale 1.08 on 1080x1920 a 400x400
			// slide maps to 432x432, factx = 2.5, facty ≈ 4.44, so the zoom is 2.5.
			float factx = size.x / (maxx2 - minx2);
			float facty = size.y / (maxy2 - miny2);
			ScaleAnimation zoomIn;
			
			if (factx < facty)
			{
				
			
				// Scaling pivots on the screen centre, where the shift has put the slide centre,
				// so the slide stays centred as it grows.
				zoomIn = new ScaleAnimation(1f, factx, 1f, factx,
						size.x / 2, size.y / 2);
			} else
			{
				zoomIn = new ScaleAnimation(1f, facty, 1f, facty,
						size.x / 2, size.y / 2);
			}
			
			// Zero duration applies the zoom at once; the fade is the only visible motion in this
			// mode.
			zoomIn.setDuration(0);
			
			TranslateAnimation ta = new TranslateAnimation(Animation.ABSOLUTE,
					0, Animation.ABSOLUTE, p2.x - p1.x,
					Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
					p2.y - p1.y);
			ta.setDuration(0);
			
			
			
			
			
			
			
			// aa fades the new view in; ba below fades the old one out, both over 300 ms.
			Animation aa = new AlphaAnimation(0f, 1f);
			aa.setDuration(300);
			
			Animation ba = new AlphaAnimation(1f, 0f);
			ba.setDuration(300);
			
			
			// true makes the set's children share one interpolator.
			AnimationSet as = new AnimationSet(true);
			as.addAnimation(aa);
			as.addAnimation(ta);
			as.addAnimation(zoomIn);
			
			// Fill-after keeps the zoomed, opaque end state on niv and the transparent end state
			// on activ once the animations stop.
			as.setFillEnabled(true);
			ba.setFillEnabled(true);
			
			as.setFillAfter(true);
			ba.setFillAfter(true);
			
			// getConfig() can return null; ARGB_8888 is then used for the copy.
			Bitmap.Config bitmapConfig = picts.getConfig();
            if(bitmapConfig == null) {
              bitmapConfig = Bitmap.Config.ARGB_8888;
            }
			
			// Drawing goes on a mutable copy, so picts stays unmasked for zooming back out.
			Bitmap npict = picts.copy(bitmapConfig, true);
			Canvas canvas = new Canvas(npict);
			
			// Mask everything outside the slide's bounding box
			float maxx = Math.max(Math.max(sb.x1, sb.x2), 
					Math.max(sb.x3, sb.x4));
			float maxy = Math.max(Math.max(sb.y1, sb.y2), 
					Math.max(sb.y3, sb.y4));
			float minx = Math.min(Math.min(sb.x1, sb.x2), 
					Math.min(sb.x3, sb.x4));
			float miny = Math.min(Math.min(sb.y1, sb.y2), 
					Math.min(sb.y3, sb.y4));
			
			// The bands are drawn in document units, which the fit matrix also treats as bitmap
			// pixels: above miny, below maxy, and the left and right strips between them.
			canvas.drawRect(0, 0, navigator.width, miny, p);
			canvas.drawRect(0, maxy, navigator.width, navigator.height, p);
			canvas.drawRect(0, miny, minx, maxy, p);
			canvas.drawRect(maxx, miny, navigator.width, maxy, p);
			
			
			niv.setImageBitmap(npict);
			
			// niv goes on top of activ, which stays until its fade-out ends.
			rlMain.addView(niv);
			
			// In this mode the fade-out's end performs the swap, posted to run after the callback.
			ba.setAnimationListener(new AnimationListener()
			{

				@Override
				public void onAnimationStart(Animation animation)
				{
					AnimationInProgress++;
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					AnimationInProgress--;
					
					Handler mHandler = new Handler();
					mHandler.post(new Runnable()
					{
						public void run()
						{
							
							rlMain.removeView(activ);
							activ = null;
							activ = niv;
							
						}
					});
					
				}
				
				
			});
			
			// Here the incoming set only maintains the counter.
			as.setAnimationListener(new AnimationListener()
			{

				@Override
				public void onAnimationStart(Animation animation)
				{
					AnimationInProgress++;
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					AnimationInProgress--;
					
					
					
				}
				
				
			});
			
			
			// Both start together; AnimationInProgress reaches 2 and returns to 0 when both have
			// ended.
			niv.startAnimation(as);
			activ.startAnimation(ba);
			
		}
		
		// anim 1 uses the same bounding-box zoom, but animated over 300 ms and combined with a
		// slide-in while the old view slides out.
		if (anim == 1)
		{
			if (pageA != pageB)
			{
				picts = ds.loadPageBitmapByName(bookid, navigator.pages.get(pageB).filename);
				ds.setLastPageSlide(TeltavelConfigs.getUserId(cont), itemid, pageB, slideB);
				actPage = pageB;
				
			}
				actSlide = slideB;
				
				
				Point size = getDisplaySize(getWindowManager().getDefaultDisplay());
				
				RectF drawableRect = new RectF(0, 0, navigator.width, navigator.height);
				RectF viewRect = new RectF(0, 0,size.x, size.y);
				
				Matrix matrix = new Matrix();
				matrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
				
				XMLSlides sb = navigator.pages.get(pageB).slides.get(slideB);
				float npo[] = new float[8];
				npo[0] = sb.x1;
				npo[1] = sb.y1;
				npo[2] = sb.x2;
				npo[3] = sb.y2;
				npo[4] = sb.x3;
				npo[5] = sb.y3;
				npo[6] = sb.x4;
				npo[7] = sb.y4;
				
				matrix.mapVectors(npo);
				
				float npn[] = new float[4];
				npn[0] = 0;
				npn[1] = 0;
				npn[2] = navigator.width;
				npn[3] = navigator.height;
				
				matrix.mapVectors(npn);
				
				
				
				float maxx2 = Math.max(Math.max(npo[0], npo[2]), 
						Math.max(npo[4], npo[6]));
				float maxy2 = Math.max(Math.max(npo[1], npo[3]), 
						Math.max(npo[5], npo[7]));
				float minx2 = Math.min(Math.min(npo[0], npo[2]), 
						Math.min(npo[4], npo[6]));
				float miny2 = Math.min(Math.min(npo[1], npo[3]), 
						Math.min(npo[5], npo[7]));
				
				
				
				PointF p1 = midPoint(minx2, miny2, maxx2, maxy2);
				PointF p2 = midPoint(npn[0], npn[1], npn[2], npn[3]);
				
				
				
				float factx = size.x / (maxx2 - minx2);
				float facty = size.y / (maxy2 - miny2);
				ScaleAnimation zoomIn;
				
				if (factx < facty)
				{
					
				
					zoomIn = new ScaleAnimation(1f, factx, 1f, factx,
							size.x / 2, size.y / 2);
				} else
				{
					zoomIn = new ScaleAnimation(1f, facty, 1f, facty,
							size.x / 2, size.y / 2);
				}
				
				// Zoom and centring shift share the 300 ms of the slide, so the new view is seen
				// zooming while it moves in.
				zoomIn.setDuration(300);
				
				TranslateAnimation ta = new TranslateAnimation(Animation.ABSOLUTE,
						0, Animation.ABSOLUTE, p2.x - p1.x,
						Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
						p2.y - p1.y);
				ta.setDuration(300);
				
				
				
				
				
				
				
				
				AnimationSet as = new AnimationSet(true);
				as.addAnimation(ta);
				as.addAnimation(zoomIn);
				
				as.setFillEnabled(true);
				
				
				as.setFillAfter(true);
				
				
				Bitmap.Config bitmapConfig = picts.getConfig();
	            if(bitmapConfig == null) {
	              bitmapConfig = Bitmap.Config.ARGB_8888;
	            }
				
	            
	            Bitmap npict = picts.copy(bitmapConfig, true);
				Canvas canvas = new Canvas(npict);
				
				float maxx = Math.max(Math.max(sb.x1, sb.x2), 
						Math.max(sb.x3, sb.x4));
				float maxy = Math.max(Math.max(sb.y1, sb.y2), 
						Math.max(sb.y3, sb.y4));
				float minx = Math.min(Math.min(sb.x1, sb.x2), 
						Math.min(sb.x3, sb.x4));
				float miny = Math.min(Math.min(sb.y1, sb.y2), 
						Math.min(sb.y3, sb.y4));
				
				canvas.drawRect(0, 0, navigator.width, miny, p);
				canvas.drawRect(0, maxy, navigator.width, navigator.height, p);
				canvas.drawRect(0, miny, minx, maxy, p);
				canvas.drawRect(maxx, miny, navigator.width, maxy, p);
				
				
				final ImageView niv = new ImageView(cont);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				
				niv.setLayoutParams(lp);
				niv.setScaleType(ImageView.ScaleType.MATRIX);
				niv.setImageMatrix(matrix);
				
				
				niv.setImageBitmap(npict);
				
				rlMain.addView(niv);
				
				// direction 1 moves the old view out to the left and the new one in from the
				// right; any other value does the reverse.
				TranslateAnimation seout, sein;
				
				if (direction == 1)
				{
					seout = new TranslateAnimation(Animation.ABSOLUTE,
							0, Animation.ABSOLUTE, -size.x,
							Animation.ABSOLUTE, 0, Animation.ABSOLUTE,0);
					
					sein = new TranslateAnimation(Animation.ABSOLUTE,
							size.x, Animation.ABSOLUTE, 0,
							Animation.ABSOLUTE, 0, Animation.ABSOLUTE,0);
				} else
				{
					seout = new TranslateAnimation(Animation.ABSOLUTE,
							0, Animation.ABSOLUTE, size.x,
							Animation.ABSOLUTE, 0, Animation.ABSOLUTE,0);
					
					sein = new TranslateAnimation(Animation.ABSOLUTE,
							-size.x, Animation.ABSOLUTE, 0,
							Animation.ABSOLUTE, 0, Animation.ABSOLUTE,0);

				}
				
				sein.setDuration(300);
				seout.setDuration(300);
				
				// Here the incoming set carries the swap, because seout only maintains the
				// counter.
				as.setAnimationListener(new AnimationListener()
				{

					@Override
					public void onAnimationStart(Animation animation)
					{
						AnimationInProgress++;
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						AnimationInProgress--;
						
						Handler mHandler = new Handler();
						mHandler.post(new Runnable()
						{
							public void run()
							{
								
								rlMain.removeView(activ);
								activ = null;
								activ = niv;
								
							}
						});
						
					    
					}
					
					
				});
				
				seout.setAnimationListener(new AnimationListener()
				{

					@Override
					public void onAnimationStart(Animation animation)
					{
						AnimationInProgress++;
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						AnimationInProgress--;
						
						
						
					}
					
					
				});
				
				// sein joins the set after the zoom parts, so niv moves in horizontally while
				// zooming; it has no listener of its own and the set's listener covers it.
				as.addAnimation(sein);
				activ.startAnimation(seout);
				niv.startAnimation(as);
				
			
		}
		
		
	}
	
	/**
	 * Shows the current page fitted to the screen with no animation. With reloadImage it loads
	 * actPage's bitmap, saves the position and replaces activ with a new view; without it, it only
	 * refits activ to the current display size, which needs activ to exist and keeps its bitmap.
	 */
	void loadSimplePage(boolean reloadImage)
	{
		if (reloadImage)
		{
	
			picts = ds.loadPageBitmapByName(bookid, navigator.pages.get(actPage).filename);
			ds.setLastPageSlide(TeltavelConfigs.getUserId(cont), itemid, actPage, actSlide);
		}
		
		Point size = getDisplaySize(getWindowManager().getDefaultDisplay());
		                                      
		RectF drawableRect = new RectF(0, 0, navigator.width, navigator.height);
		RectF viewRect = new RectF(0, 0,size.x, size.y);
		
		Matrix matrix = new Matrix();
		matrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
		
		if (reloadImage)
		{
			ImageView niv = new ImageView(cont);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			
			niv.setLayoutParams(p);
			niv.setScaleType(ImageView.ScaleType.MATRIX);
			niv.setImageBitmap(picts);
			niv.setImageMatrix(matrix);
			
			// The new view is added before the old one is removed, so the container is never
			// empty; on the first call activ is null and nothing is removed.
			rlMain.addView(niv);
			
			if (activ != null)
			rlMain.removeView(activ);
			
			activ = niv;
		} else
		{
			activ.setScaleType(ImageView.ScaleType.MATRIX);
			activ.setImageMatrix(matrix);
		}
		
		

	}
	
	/**
	 * Minimum fling speed, in pixels per second as GestureDetector reports it, on the axis that
	 * decides a swipe.
	 */
	final int VELOCITY = 1000;
	
	/**
	 * Returns the display size in pixels. Display.getSize needs API 13; on older platforms the
	 * call throws NoSuchMethodError and the deprecated getWidth and getHeight are used.
	 */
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
	
	/**
	 * Refits activ to the display, then jumps straight to slide actSlide with no visible
	 * animation; used when the screen size changes in slide mode.
	 */
	void simpleShowSlide()
	{
		loadSimplePage(false);
		zoomToSlide(actSlide, false);
		slidemode = true;
	}
	
	/**
	 * Animates from the zoom on preSlide to the zoom on actSlide within the current page.
	 */
	void simpleShowSlide2(int preSlide)
	{
		
		zoomToSlide2(preSlide, actSlide, true);
		slidemode = true;
	}
	
	/**
	 * Zooms activ from the whole page onto slide ind of actPage and masks the rest. Unlike
	 * loadNextSlide it treats (x1,y1) and (x3,y3) as opposite corners instead of boxing all four.
	 * slow gives 300 ms; otherwise the zoom applies at once. The animation starts from scale 1 and
	 * no shift, that is from the unzoomed page.
	 */
	void zoomToSlide(int ind, boolean slow)
	{
		XMLSlides s = navigator.pages.get(actPage).slides.get(ind);
		
		Point size = getDisplaySize(getWindowManager().getDefaultDisplay());
		
		RectF srcRect = new RectF(0, 0, navigator.width, navigator.height);
		RectF destRect = new RectF(0, 0, size.x, size.y);
		Matrix matrix = new Matrix();
		matrix.setRectToRect(srcRect, destRect, Matrix.ScaleToFit.CENTER);
		
		// Page corners are mapped like the slide corners, so both leave out the centring offset
		// and their difference is a screen shift.
		float np[] = new float[4];
		np[0] = 0;
		np[1] = 0;
		np[2] = navigator.width;
		np[3] = navigator.height;
		
		matrix.mapVectors(np);
		
		float f[] = new float[8];
		f[0] = s.x1;
		f[1] = s.y1;
		f[2] = s.x2;
		f[3] = s.y2;
		f[4] = s.x3;
		f[5] = s.y3;
		f[6] = s.x4;
		f[7] = s.y4;
		
		matrix.mapVectors(f);
		
		PointF p1 = midPoint(f[0], f[1], f[4], f[5]);
		PointF p2 = midPoint(np[0], np[1], np[2], np[3]);
		
		// Factors follow the corner-1-to-corner-3 span; e.g. x1 = 200 and x3 = 600 at fit scale
		// 1.08 give a span of 432 and factx = 1080 / 432 = 2.5.
		float factx = size.x / (f[4] - f[0]);
		float facty = size.y / (f[5] - f[1]);
		
		TranslateAnimation ta = new TranslateAnimation(Animation.ABSOLUTE,
				0, Animation.ABSOLUTE, p2.x - p1.x,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
				p2.y - p1.y);
		ScaleAnimation zoomIn;
		
		if (factx < facty)
		{
			
		
			zoomIn = new ScaleAnimation(1f, factx, 1f, factx,
					size.x / 2, size.y / 2);
		} else
		{
			zoomIn = new ScaleAnimation(1f, facty, 1f, facty,
					size.x / 2, size.y / 2);
		}
		
		AnimationSet as = new AnimationSet(true);
		
		if (slow)
		{
			ta.setDuration(300);
			zoomIn.setDuration(300);
		} else
		{
			ta.setDuration(0);
			zoomIn.setDuration(0);
		}
		
		as.addAnimation(ta);
		as.addAnimation(zoomIn);
		
		as.setFillEnabled(true);
		
		
		as.setFillAfter(true);
		
		Bitmap.Config bitmapConfig = picts.getConfig();
        if(bitmapConfig == null) {
          bitmapConfig = Bitmap.Config.ARGB_8888;
        }
		
		Bitmap npict = picts.copy(bitmapConfig, true);
		Canvas canvas = new Canvas(npict);
		// Mask bands use the same corner pair: above y1, below y3, and left of x1 and right of x3
		// between those rows.
		canvas.drawRect(0, 0, navigator.width, s.y1, p);
		canvas.drawRect(0, s.y3, navigator.width, navigator.height, p);
		canvas.drawRect(0, s.y1, s.x1, s.y3, p);
		canvas.drawRect(s.x3, s.y1, navigator.width, s.y3, p);
		
		
		// The masked copy replaces activ's bitmap; picts keeps the plain page for
		// zoomOutFromSlide.
		activ.setImageBitmap(npict);
		
		activ.startAnimation(as);
		
		slidemode = true;
	}
	
	/**
	 * Reverse of zoomToSlide for actSlide: shift and scale run from the slide's zoom back to
	 * identity, the unmasked picts is put back and slide mode ends. actSlide keeps its value.
	 */
	void zoomOutFromSlide(boolean slow)
	{
		XMLSlides s = navigator.pages.get(actPage).slides.get(actSlide);
		
		Point size = getDisplaySize(getWindowManager().getDefaultDisplay());
		
		RectF srcRect = new RectF(0, 0, navigator.width, navigator.height);
		RectF destRect = new RectF(0, 0, size.x, size.y);
		Matrix matrix = new Matrix();
		matrix.setRectToRect(srcRect, destRect, Matrix.ScaleToFit.CENTER);
		
		float np[] = new float[4];
		np[0] = 0;
		np[1] = 0;
		np[2] = navigator.width;
		np[3] = navigator.height;
		
		matrix.mapVectors(np);
		
		float f[] = new float[8];
		f[0] = s.x1;
		f[1] = s.y1;
		f[2] = s.x2;
		f[3] = s.y2;
		f[4] = s.x3;
		f[5] = s.y3;
		f[6] = s.x4;
		f[7] = s.y4;
		
		matrix.mapVectors(f);
		
		PointF p1 = midPoint(f[0], f[1], f[4], f[5]);
		PointF p2 = midPoint(np[0], np[1], np[2], np[3]);
		
		float factx = size.x / (f[4] - f[0]);
		float facty = size.y / (f[5] - f[1]);
		
		// From and to values are swapped relative to zoomToSlide, so the view starts exactly where
		// the slide zoom left it.
		TranslateAnimation ta = new TranslateAnimation(Animation.ABSOLUTE,
				p2.x - p1.x, Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, p2.y - p1.y, Animation.ABSOLUTE,
				0);
		ScaleAnimation zoomIn;
		
		if (factx < facty)
		{
			
		
			zoomIn = new ScaleAnimation(factx, 1f, factx, 1f,
					size.x / 2, size.y / 2);
		} else
		{
			zoomIn = new ScaleAnimation(facty, 1f, facty, 1f,
					size.x / 2, size.y / 2);
		}
		
		AnimationSet as = new AnimationSet(true);
		
		if (slow)
		{
			ta.setDuration(300);
			zoomIn.setDuration(300);
		} else
		{
			ta.setDuration(0);
			zoomIn.setDuration(0);
		}
		
		as.addAnimation(ta);
		as.addAnimation(zoomIn);
		
		as.setFillEnabled(true);
		
		
		as.setFillAfter(true);
		
		// The plain bitmap is set as the zoom-out starts, so the mask vanishes at its beginning.
		activ.startAnimation(as);
		activ.setImageBitmap(picts);
		slidemode = false;
	}
	
	/**
	 * Animates from the zoom on slide ind1 straight to the zoom on slide ind2, both on actPage,
	 * without passing through the whole page. Only ind2 is masked.
	 */
	void zoomToSlide2(int ind1, int ind2, boolean slow)
	{
		XMLSlides s1 = navigator.pages.get(actPage).slides.get(ind1);
		XMLSlides s2 = navigator.pages.get(actPage).slides.get(ind2);
		
		Point size = getDisplaySize(getWindowManager().getDefaultDisplay());
		
		RectF srcRect = new RectF(0, 0, navigator.width, navigator.height);
		RectF destRect = new RectF(0, 0, size.x, size.y);
		Matrix matrix = new Matrix();
		matrix.setRectToRect(srcRect, destRect, Matrix.ScaleToFit.CENTER);
		
		float np[] = new float[4];
		np[0] = 0;
		np[1] = 0;
		np[2] = navigator.width;
		np[3] = navigator.height;
		
		matrix.mapVectors(np);
		
		float f1[] = new float[8];
		f1[0] = s1.x1;
		f1[1] = s1.y1;
		f1[2] = s1.x2;
		f1[3] = s1.y2;
		f1[4] = s1.x3;
		f1[5] = s1.y3;
		f1[6] = s1.x4;
		f1[7] = s1.y4;
		
		float f2[] = new float[8];
		f2[0] = s2.x1;
		f2[1] = s2.y1;
		f2[2] = s2.x2;
		f2[3] = s2.y2;
		f2[4] = s2.x3;
		f2[5] = s2.y3;
		f2[6] = s2.x4;
		f2[7] = s2.y4;
		
		matrix.mapVectors(f1);
		matrix.mapVectors(f2);
		
		PointF p11 = midPoint(f1[0], f1[1], f1[4], f1[5]);
		PointF p21 = midPoint(f2[0], f2[1], f2[4], f2[5]);
		PointF p2 = midPoint(np[0], np[1], np[2], np[3]);
		
		float factx1 = size.x / (f1[4] - f1[0]);
		float facty1 = size.y / (f1[5] - f1[1]);
		float factx2 = size.x / (f2[4] - f2[0]);
		float facty2 = size.y / (f2[5] - f2[1]);
		
		// The shift runs from the offset that centres ind1 to the one that centres ind2.
		TranslateAnimation ta = new TranslateAnimation(Animation.ABSOLUTE,
				p2.x - p11.x, Animation.ABSOLUTE, p2.x - p21.x,
				Animation.ABSOLUTE, p2.y - p11.y, Animation.ABSOLUTE,
				p2.y - p21.y);
		ScaleAnimation zoomIn;
		
		// Each slide's factor is the smaller of its x and y factors: the outer test picks ind2's
		// end value, the inner one ind1's start value.
		if (factx2 < facty2)
		{
			
			if (factx1 < facty1)
			{
				zoomIn = new ScaleAnimation(factx1, factx2, factx1, factx2,
						size.x / 2, size.y / 2);
			} else
			{
				zoomIn = new ScaleAnimation(facty1, factx2, facty1, factx2,
						size.x / 2, size.y / 2);
			}
			
		} else
		{
			if (factx1 < facty1)
			{
				zoomIn = new ScaleAnimation(factx1, facty2, factx1, facty2,
						size.x / 2, size.y / 2);
			} else
			{
				zoomIn = new ScaleAnimation(facty1, facty2, facty1, facty2,
						size.x / 2, size.y / 2);
			}
		}
		
		AnimationSet as = new AnimationSet(true);
		
		if (slow)
		{
			ta.setDuration(300);
			zoomIn.setDuration(300);
		} else
		{
			ta.setDuration(0);
			zoomIn.setDuration(0);
		}
		
		as.addAnimation(ta);
		as.addAnimation(zoomIn);
		
		as.setFillEnabled(true);
		
		
		as.setFillAfter(true);
		
		Bitmap.Config bitmapConfig = picts.getConfig();
        if(bitmapConfig == null) {
          bitmapConfig = Bitmap.Config.ARGB_8888;
        }
		
		Bitmap npict = picts.copy(bitmapConfig, true);
		Canvas canvas = new Canvas(npict);
		canvas.drawRect(0, 0, navigator.width, s2.y1, p);
		canvas.drawRect(0, s2.y3, navigator.width, navigator.height, p);
		canvas.drawRect(0, s2.y1, s2.x1, s2.y3, p);
		canvas.drawRect(s2.x3, s2.y1, navigator.width, s2.y3, p);
		
		
		activ.setImageBitmap(npict);
		
		activ.startAnimation(as);
		
		slidemode = true;
	}
	
	
	/**
	 * Midpoint of the segment between two points; e.g. (0,0) and (1080,1620) give (540,810).
	 */
	PointF midPoint(float x1, float y1, float x2, float y2)
	{
		PointF ret = new PointF();
		
		ret.x = ((x2 - x1) / 2) + x1;
		ret.y = ((y2 - y1) / 2) + y1;
		
		return ret;
	}
	
	/**
	 * Hit-tests a screen point against the slides of actPage and zooms onto the one under it. The
	 * point is converted to document units by assuming the page fills the screen width in
	 * portrait, or the height in landscape, and is centred on the other axis. Nothing happens when
	 * no slide contains the point or the page has only one slide.
	 */
	@SuppressLint("NewApi")
	void getSlide(float x, float y)
	{
		Display display = getWindowManager().getDefaultDisplay();
    	Point size = getDisplaySize(display);
    	
		int width = size.x;
		int height = size.y;
		
		float newy, newx;
		
		// Map the touch point from screen to page coordinates
		if (height > width)
		{
			// Portrait: e.g. a 1000x1500 document on 1080x1920 gives ratio 0.926, newHeight 1620
			// and diff 150, so a tap at (540,960) maps to (500,750), the page centre.
			float ratio = ((float)this.navigator.width / (float)width);
			float newHeight = this.navigator.height / ratio;
			float diff = Math.abs(height-newHeight) / 2;
			
			newy = (y - diff) * ratio;
			
			newx = (x)*ratio;
		} else
		{
			
			// Landscape: the same conversion with the axes swapped, removing the horizontal margin
			// instead.
			float ratio = ((float) this.navigator.height / (float)height);
			float newWidth = this.navigator.width / ratio;
			float diff = Math.abs(width-newWidth) / 2;
			
			newx = (x - diff) * ratio;
			newy = (y)*ratio;
		}
		int sind = -1;
		
		for (int i = 0;i < this.navigator.pages.get(actPage).slides.size();i++)
		{
			XMLSlides xs = this.navigator.pages.get(actPage).slides.get(i);
			// Here a slide spans x1 to x2 and y1 to y4, borders excluded; where slides overlap,
			// the highest index wins because later matches overwrite sind.
			if (newx > xs.x1 && newx < xs.x2 && newy > xs.y1 && newy < xs.y4)
				sind = i;
		}
		
		// Pages with a single slide stay in page mode.
		if (sind != -1 && this.navigator.pages.get(actPage).slides.size() > 1)
		{
			actSlide = sind;
			slidemode = true;
			zoomToSlide(sind, true);
		}
	}
	
	
	
	
	/**
	 * Top-bar button handler; ignored while a transition runs.
	 */
	public void onClick(View v)
	{
		if (AnimationInProgress != 0) return;

		int id = v.getId();
	
		switch (id)
		{
			case R.id.btnViewBack:
				{
					// Back releases the page bitmap before finishing.
					if (picts != null)
						picts.recycle();
					picts = null;
					finish();
					break;
				}
				
				
			case R.id.btnViewPageDirection:
				{
					changeDirection(true);
					break;
				}
		}
	}
	
	/**
	 * Flips the reading direction when modify is true, sets the matching button icon (-1 shows
	 * play_icon_right) and saves the direction whether or not it changed.
	 */
	void changeDirection(boolean modify)
	{
		if (modify)
			direction *= -1;
		if (direction == -1)
			btnDirection.setImageResource(R.drawable.play_icon_right);
		else
			btnDirection.setImageResource(R.drawable.playicon);
		
		TeltavelConfigs.saveDirection(cont, direction);
	}
	
	/**
	 * Hides the top bar; a downward fling shows it again through showHeader.
	 */
	void hideHeader()
	{
		rlTop.setVisibility(View.GONE);
		
	}
	
	void showHeader()
	{
		rlTop.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Forward step, called on a leftward fling and ignored during a transition. In slide mode it
	 * moves actSlide by direction and, past either end of the page, continues on the next page in
	 * that direction; in page mode it moves actPage by direction, clamped to the valid range, and
	 * animates only if the page changed.
	 */
	void nextPage()
	{
		if (AnimationInProgress > 0) return;

		
		if (slidemode)
		{
			int dSlide = actSlide;
			// The transition comes from the slide being left, so its trans_next decides how the
			// next slide appears.
			int animation = navigator.pages.get(actPage).slides.get(dSlide).trans_next;
			actSlide += direction;
			// -2: past the last slide, -1: before the first slide
			if (actSlide >= navigator.pages.get(actPage).slides.size())
				actSlide = -2;
			else if (actSlide < 0)
				actSlide = -1;
			
			if (dSlide != actSlide)
			{
				if (actSlide < 0)
				{
					int nextPage = actPage + direction;
					
					if (nextPage < navigator.pages.size() && nextPage >= 0 && !navigator.pages.get(nextPage).slides.isEmpty())
					{
						// Entering a page backwards lands on its last slide, forwards on its
						// first; e.g. with three slides and direction 1, actSlide 2 becomes 3,
						// turns into -2, and loadNextSlide opens slide 0 of actPage + 1.
						int nextSlide = (actSlide == -1) ? navigator.pages.get(nextPage).slides.size() - 1 : 0;
						loadNextSlide(actPage, dSlide, nextPage, nextSlide, animation, direction);
					} else
					{
						// With no page with slides in that direction, it stays on the slide it shows.
						actSlide = dSlide;
					}
				} else
				{
					// Within a page, trans_next 1 pans and zooms between the two slides on the
					// same view and 2 crossfades to a new view; direction is passed as 1 because
					// the crossfade doesn't use it.
					if (animation == 1)
					{
						simpleShowSlide2(dSlide);
					}
					if (animation == 2)
						loadNextSlide(actPage, dSlide, actPage, actSlide, animation, 1);
				}
			}
		} else
		{
			int dPage = actPage;
			actPage += direction;
			if (actPage >= navigator.pages.size())
				actPage = navigator.pages.size()-1;
			if (actPage < 0)
				actPage = 0;
			// The page animation always pushes left here, matching the leftward swipe, whatever
			// the reading direction.
			if (dPage != actPage)
				loadNextPage(1);
		}
	}
	
	/**
	 * Backward step, called on a rightward fling; mirrors nextPage with -direction, so with
	 * direction 1 it goes to the previous slide or page.
	 */
	void prevPage()
	{
		if (AnimationInProgress > 0) return;

		if (slidemode)
		{
			int dSlide = actSlide;
			int animation = navigator.pages.get(actPage).slides.get(dSlide).trans_next;
			actSlide -= direction;
			if (actSlide >= navigator.pages.get(actPage).slides.size())
				actSlide = -2;
			else if (actSlide < 0)
				actSlide = -1;
			if (dSlide != actSlide)
			{
				{
					if (actSlide < 0)
					{
						// Before the first slide actSlide is -1 and the neighbouring page opens on
						// its last slide; past the last, on its first.
						int nextPage = actPage - direction;
						
						if (nextPage < navigator.pages.size() && nextPage >= 0 && !navigator.pages.get(nextPage).slides.isEmpty())
						{
							int nextSlide = (actSlide == -1) ? navigator.pages.get(nextPage).slides.size() - 1 : 0;
							// -direction makes the outgoing view leave to the right when direction
							// is 1.
							loadNextSlide(actPage, dSlide, nextPage, nextSlide, animation, -direction);
						} else
						{
							actSlide = dSlide;
						}
					} else
					{
						if (animation == 1)
						{
							simpleShowSlide2(dSlide);
						}
						if (animation == 2)
							loadNextSlide(actPage, dSlide, actPage, actSlide, animation, 1);
					}
				}
			}
		} else
		{
			int dPage = actPage;
			actPage -= direction;
			
			if (actPage >= navigator.pages.size())
				actPage = navigator.pages.size()-1;
			if (actPage < 0)
				actPage = 0;
			// Page mode always animates rightward here, matching the rightward swipe.
			if (dPage != actPage)
				loadNextPage(-1);
		}
	}
	
	
	/**
	 * Refits after a configuration change such as rotation: the whole page in page mode, or the
	 * current slide zoom applied instantly in slide mode. Both calls read the display size anew.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (!slidemode)
		{
			loadSimplePage(false);
		} else
		{
			simpleShowSlide();
		}
	}
	
	/**
	 * Releases the page bitmap before leaving.
	 */
	@Override
	public void onBackPressed()
	{
		if (picts != null)
			picts.recycle();
		picts = null;
		super.onBackPressed();
	}
	/**
	 * Also releases the bitmap when the activity is destroyed by other paths.
	 */
	@Override 
	protected void onDestroy() {
		if (picts != null)
			picts.recycle();
		picts = null;
		super.onDestroy(); 
	}
	
	/**
	 * Parses xml into navigator with a pull parser. document sets canvas, size and id; each page
	 * appends an XMLPages and resets the slide index; each slide appends an XMLSlides to the
	 * latest page; x1 to y4 and trans_next store their text as integers on the latest slide. Any
	 * exception stops parsing and is printed, leaving the pages read so far, so a slide before any
	 * page ends the parse.
	 */
	void readxml() throws IOException
	{
		try {
		XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
		XmlPullParser parser = xmlFactoryObject.newPullParser();
		
		parser.setInput(new StringReader(xml));
		
		int event = parser.getEventType();
		
		// Indexes of the latest page and slide, -1 until their first tag.
		int aktpage=-1;
		int aktslide=-1;
		
		// Element whose text is expected next; TEXT is stored only while it names a coordinate or
		// trans_next.
		String actelement = "slide";
		
		while (event != XmlPullParser.END_DOCUMENT)
		{
			// getName is null outside tag events, and it is only compared in the START_TAG case.
			String name = parser.getName();
			switch (event)
			{
			case XmlPullParser.START_TAG:
				if (name.compareTo("document") == 0)
				{
					String canvas = parser.getAttributeValue(null, "canvas");
					if (canvas != null)
						this.navigator.canvas = canvas;
					
					try
					{
						// A missing or non-numeric width or height becomes 0, replacing the 1000
						// and 1500 defaults.
						this.navigator.width = Integer.parseInt(parser.getAttributeValue(null, "width"));
					} catch (Exception e)
					{
						this.navigator.width = 0;
					}
					
					try
					{
						this.navigator.height = Integer.parseInt(parser.getAttributeValue(null, "height"));
					} catch (Exception e)
					{
						this.navigator.height = 0;
					}
					
					this.navigator.id = parser.getAttributeValue(null, "id");
				}
				
				if (name.compareTo("page") == 0)
				{
					aktpage++;
					aktslide=-1;
					this.navigator.pages.add(new XMLPages());
					try
					{
						this.navigator.pages.get(aktpage).number = Integer.parseInt(parser.getAttributeValue(null, "number"));
					} catch (Exception e)
					{
						this.navigator.pages.get(aktpage).number = 0;
					}
					this.navigator.pages.get(aktpage).filename = parser.getAttributeValue(null, "filename");
				}
				
				if (name.compareTo("slide") == 0)
				{
					aktslide++;
					this.navigator.pages.get(aktpage).slides.add(new XMLSlides());
					try
					{
						this.navigator.pages.get(aktpage).slides.get(aktslide).number = Integer.parseInt(parser.getAttributeValue(null, "number"));
					} catch (Exception e)
					{
						this.navigator.pages.get(aktpage).slides.get(aktslide).number = 0;
					}
				}
				
				// Structural tags such as page and slide reach the final else, which clears
				// actelement.
				if (name.compareTo("x1") == 0)
				{
					actelement = "x1";
				}
				
				else if (name.compareTo("x2") == 0)
				{
					actelement = "x2";
				}
				
				else if (name.compareTo("x3") == 0)
				{
					actelement = "x3";
				}
				
				else if (name.compareTo("x4") == 0)
				{
					actelement = "x4";
				}
				
				else if (name.compareTo("y1") == 0)
				{
					actelement = "y1";
				}
				
				else if (name.compareTo("y2") == 0)
				{
					actelement = "y2";
				}
				
				else if (name.compareTo("y3") == 0)
				{
					actelement = "y3";
				}
				
				else if (name.compareTo("y4") == 0)
				{
					actelement = "y4";
				}
				
				else if (name.compareTo("trans_next") == 0)
				{
					actelement = "trans_next";
				}
				
				else
				{
					actelement = "";
				}
				
				break;
			// Clearing on every end tag keeps whitespace between elements from being parsed into
			// the last field.
			case XmlPullParser.END_TAG:
				actelement = "";
				break;
			case XmlPullParser.TEXT:
				String text = parser.getText();
				// Text that isn't an integer, such as a decimal value, stores 0.
				if (actelement.compareTo("x1") == 0)
				{
					try
					{
						this.navigator.pages.get(aktpage).slides.get(aktslide).x1 = Integer.parseInt(text);
					} catch (Exception e)
					{
						this.navigator.pages.get(aktpage).slides.get(aktslide).x1 = 0;
					}
				}
				
				// y1
				
				if (actelement.compareTo("y1") == 0)
				{
					try
					{
						this.navigator.pages.get(aktpage).slides.get(aktslide).y1 = Integer.parseInt(text);
					} catch (Exception e)
					{
						this.navigator.pages.get(aktpage).slides.get(aktslide).y1 = 0;
					}
				}
				
				// x2
				
				if (actelement.compareTo("x2") == 0)
				{
					try
					{
						this.navigator.pages.get(aktpage).slides.get(aktslide).x2 = Integer.parseInt(text);
					} catch (Exception e)
					{
						this.navigator.pages.get(aktpage).slides.get(aktslide).x2 = 0;
					}
				}
				
				// y2
				
				if (actelement.compareTo("y2") == 0)
				{
					try
					{
						this.navigator.pages.get(aktpage).slides.get(aktslide).y2 = Integer.parseInt(text);
					} catch (Exception e)
					{
						this.navigator.pages.get(aktpage).slides.get(aktslide).y2 = 0;
					}
				}
				
				// x3
				
				if (actelement.compareTo("x3") == 0)
				{
					try
					{
						this.navigator.pages.get(aktpage).slides.get(aktslide).x3 = Integer.parseInt(text);
					} catch (Exception e)
					{
						this.navigator.pages.get(aktpage).slides.get(aktslide).x3 = 0;
					}
				}
				
				// y3
				
				if (actelement.compareTo("y3") == 0)
				{
					try
					{
						this.navigator.pages.get(aktpage).slides.get(aktslide).y3 = Integer.parseInt(text);
					} catch (Exception e)
					{
						this.navigator.pages.get(aktpage).slides.get(aktslide).y3 = 0;
					}
				}
				
				// x4
				
				if (actelement.compareTo("x4") == 0)
				{
					try
					{
						this.navigator.pages.get(aktpage).slides.get(aktslide).x4 = Integer.parseInt(text);
					} catch (Exception e)
					{
						this.navigator.pages.get(aktpage).slides.get(aktslide).x4 = 0;
					}
				}
				
				// y4
				
				if (actelement.compareTo("y4") == 0)
				{
					try
					{
						this.navigator.pages.get(aktpage).slides.get(aktslide).y4 = Integer.parseInt(text);
					} catch (Exception e)
					{
						this.navigator.pages.get(aktpage).slides.get(aktslide).y4 = 0;
					}
				}
				
				if (actelement.compareTo("trans_next") == 0)
				{
					try
					{
						this.navigator.pages.get(aktpage).slides.get(aktslide).trans_next = Integer.parseInt(text);
					} catch (Exception e)
					{
						this.navigator.pages.get(aktpage).slides.get(aktslide).trans_next = 0;
					}
				}
			break;
			}
			
			event = parser.next();
		}
		
	
	} catch (Exception e) {
		e.printStackTrace();
	}
	}

	String xml;
	/**
	 * activ is the view on screen; transitions replace it with a new view when their animation
	 * ends.
	 */
	ImageView activ=null, nextiv=null;
	private GestureDetectorCompat mDetector;
	/**
	 * Its defaults remain only where the XML leaves a value unset.
	 */
	XMLDocument navigator = new XMLDocument();
	
	/**
	 * Document-wide settings: canvas colour, size in document units, id and the pages in order.
	 */
	class XMLDocument
	{
		public String canvas = "white";
		
		public int height = 1500;
		public int width = 1000;
		
		public String id = "0000";
		
		public ArrayList<XMLPages> pages = new ArrayList<XMLPages>();
		
		public XMLDocument()
		{
			
		}
	}
	
	/**
	 * One zoom region: number, four corner points in document units and the transition used when
	 * leaving it.
	 */
	class XMLSlides
	{
		public int number=0;
		
		public int x1,y1,x2,y2,x3,y3,x4,y4;
		
		/**
		 * 1 when the XML gives no trans_next, selecting the animated transition; 2 selects the
		 * crossfade.
		 */
		public int trans_next = 1;
		
		public XMLSlides()
		{
			
		}
	}
	
	/**
	 * One page: number, the file name passed to loadPageBitmapByName, and its slides in XML order.
	 */
	class XMLPages
	{
		int number=0;
		public String filename="";
		
		public ArrayList<XMLSlides> slides = new ArrayList<XMLSlides>();
		
		public XMLPages()
		{
			
		}
	}
		
	
	/**
	 * actSlide is -1 until a slide is chosen; actPage indexes navigator.pages, not the number
	 * attribute.
	 */
	int actSlide = -1, actPage=0;
	
	boolean slidemode = false;
	/**
	 * Unmasked bitmap of actPage; each zoom makes its masked copy from it.
	 */
	Bitmap picts;
	
	/**
	 * Count of running animations. Every start listener adds one and every end listener removes
	 * one. Page turns, clicks, taps and flings are ignored while it is non-zero, so a new transition
	 * never starts before activ has been swapped.
	 */
	int AnimationInProgress=0;
	
	RectF lastTransition=null;
	RectF lastScale=null;
	
	
	
	/**
	 * Mask paint set up in onCreate.
	 */
	Paint p;
	
	/**
	 * Turns gestures on the container into viewer actions; each handler does nothing while
	 * AnimationInProgress is non-zero.
	 */
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		
		/**
		 * Single and double taps act alike: in page mode they pick the slide under the finger, in
		 * slide mode they zoom back out. Exceptions are swallowed.
		 */
		@Override
	    public boolean onDoubleTap(MotionEvent event) {
			if (AnimationInProgress != 0) return true;
			try
			{
				if (!slidemode)
					getSlide(event.getX(),event.getY());
				else
					zoomOutFromSlide(true);
			} catch (Exception e) {}
			return super.onDoubleTap(event);
		}
		
		/**
		 * GestureDetector reports a confirmed single tap only when no second tap follows.
		 */
		@Override
	    public boolean onSingleTapConfirmed(MotionEvent event)
	    {
			if (AnimationInProgress != 0) return true;
			try
			{
				if (!slidemode)
					getSlide(event.getX(),event.getY());
				else
					zoomOutFromSlide(true);
			} catch (Exception e) {}
			return super.onSingleTapConfirmed(event);
	    }

	    /**
	     * Horizontal motion is tested first, so a fast diagonal fling turns the page rather than
	     * showing or hiding the top bar. Velocities are truncated to int before comparing with
	     * VELOCITY.
	     */
	    @Override
	    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
	        try
	        {
	        	if (AnimationInProgress != 0) return true;

	        	// X-Achse
	        	if (event1.getRawX() < event2.getRawX() && Math.abs((int)velocityX) > VELOCITY)
	        	{
	        	  //Swipe right

	        		prevPage();
	        	
	        	  
	        	}
	        	else if (event1.getRawX() > event2.getRawX() && Math.abs((int)velocityX) > VELOCITY)
	        	{
	        	  //Swipe left

	        		nextPage();
	        	
	        	 
	        	}
	        	// Y-Achse
	        	else if (event1.getRawY() < event2.getRawY() && Math.abs((int)velocityY) > VELOCITY)
	        	{
	        	 //Swipe down
	        		showHeader();
	        	}
	        	else if (event1.getRawY() > event2.getRawY() && Math.abs((int)velocityY) > VELOCITY)
	        	{
	        	  //Swipe up
	        		hideHeader();
	        	}
	        	
	        } catch (Exception exception) {
	        }
	        // The fling is reported as handled whether or not it triggered anything.
	        return true; 
	    }
	}
}
