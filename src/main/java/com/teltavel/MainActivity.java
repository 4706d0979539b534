/*
 * Shows the main screen. Without a network connection it opens MyBooksActivity and closes;
 * otherwise it fetches the category list, builds a toolbar row of buttons (Home, each category,
 * Free) and loads the home rows. Toolbar clicks dispatch by category id to loaders, which resize
 * the menu holder, show or hide the subcategory bar, move the highlight with repairButtons and
 * start an HttpGetAsync subclass whose onPostExecute parses a semicolon-separated reply into views
 * in llMainContent. Subcategory buttons lead to item lists, and tapping an item row or image opens
 * FirstPageActivity for that item. The shared loadOnProgress flag is raised when a load starts and
 * cleared once its reply is rendered, while actCategory records which toolbar button is
 * highlighted. The drawer offers login, registration, logout, settings, terms of use and privacy
 * policy, and it is redrawn whenever login state changes or another activity returns.
 */
package com.teltavel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltavel.connects.HttpGetAsync;
import com.teltavel.connects.ImageDownloaderToView;
import com.teltavel.types.MenuCat;
import com.teltavel.types.PreItem;

import java.util.ArrayList;

public class MainActivity extends Activity {

	/**
	 * Raised by every loader and task before a request and lowered at the end of each task's
	 * onPostExecute; mainMenuClick ignores toolbar taps while it is true.
	 */
	public boolean loadOnProgress = false;

	private String[] leftMenuItems;
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	/**
	 * Same object as this, assigned in onCreate after the network check and used by the inner
	 * tasks and listeners as their context.
	 */
	private Activity cont;

	/**
	 * Id of the highlighted toolbar category: 0 for Home, -99 for Free, otherwise the server's
	 * category id. Starting at 0 makes the Home button come out highlighted when the toolbar is
	 * built.
	 */
	private int actCategory = 0;
	/**
	 * Id of the subcategory whose items were last requested, -1 before any.
	 */
	int actSubCategory = -1;
	/**
	 * Content area that each loading task clears in onPreExecute and refills in onPostExecute.
	 */
	LinearLayout llMainContent;
	/**
	 * Toolbar row that MakeToolBar fills with category buttons.
	 */
	LinearLayout mainMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because the window rejects feature requests once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		//Jump to My Books Activity when there is no internet connection!
		if (!TeltavelHelpers.isNetworkAvailable(this)) {
			Intent inoff = new Intent();
			inoff.setClass(this, MyBooksActivity.class);
			startActivity(inoff);
			// finish() plus return keeps the setup below from running against a screen that is
			// being closed.
			finish();
			return;
		}

		leftMenuItems = getResources().getStringArray(R.array.left_menu_items);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.left_drawer);
		// The adapter has to exist before login() or logout() run just below, since both call
		// notifyDataSetInvalidated on it.
		lmAdapter = new LeftMenuAdapter(leftMenuItems, this);
		drawerList.setAdapter(lmAdapter);
		drawerList.setOnItemClickListener(lmMenuOnClickListener);
		// Must be set before logout() below, which passes cont to saveLogin.
		cont = this;

		// A stored user id of -1 means nobody is logged in; logout() writes that same -1 back
		// together with empty strings.
		if (TeltavelConfigs.getUserId(this) != -1) {
			login();
		} else {
			logout();
		}
		
		llMainContent = (LinearLayout) findViewById(R.id.mainScreenElements);
		mainMenu = (LinearLayout) findViewById(R.id.mainCatBarItems);
		// Must exist before the toolbar reply arrives, because createMainMenuItem appends to it.
		mainCats = new ArrayList<MenuCat>();
		MakeToolBar mtb = new MakeToolBar(this);
		// MakeToolBar builds the toolbar from this reply and then calls loadMainElements, so the
		// home rows only load after the buttons exist.
		mtb.execute(String.format("%ssitecore/php_main/mob_categorylist.php?param1='0'", TeltavelConstants.baseUrl));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reapplies the highlight to the current category and the drawer's login state after
		// returning from another activity.
		if (!mainCats.isEmpty())
			repairButtons(actCategory);
		lmAdapter.notifyDataSetInvalidated();
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Records the category in mainCats and adds its button to ll. Style 0, 1 or 2 selects the
	 * left, center or right drawable, using the pressed variant when id equals actCategory; any
	 * other style leaves the default background.
	 */
	void createMainMenuItem(LinearLayout ll, String title, String url, int id, int style) {
		MenuCat item = new MenuCat();
		item.id = id;
		item.title = title;
		item.url = url;
		mainCats.add(item);
		Button btn1 = new Button(this);
		// Converts 40 dp to pixels so the button height matches across screen densities.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
		btn1.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, (int) px));
		btn1.setText(item.title);
		// Button ids: 999 for the free category, otherwise derived from the category id
		if (id == -99) {
			btn1.setId(999);
		} else {
			// Category 5 gets id 1050 and Home (0) gets 1000. repairButtons recomputes ids with
			// the same formula to find these buttons again.
			btn1.setId(id * 10 + 1000);
		}
		btn1.setTextSize(15);
		// The tag carries the MenuCat so mainMenuClick can dispatch on its id.
		btn1.setTag(item);
		btn1.setOnClickListener(mainMenuClick);
		if (style == 0) {
			if (actCategory == item.id)
				btn1.setBackgroundResource(R.drawable.main_menu_item_left_pressed);
			else
				btn1.setBackgroundResource(R.drawable.main_menu_button_left);
		}
		if (style == 1) {
			if (actCategory == item.id)
				btn1.setBackgroundResource(R.drawable.main_menu_item_center_pressed);
			else
				btn1.setBackgroundResource(R.drawable.main_menu_button_center);
		}
		if (style == 2) {
			if (actCategory == item.id)
				btn1.setBackgroundResource(R.drawable.main_menu_item_right_pressed);
			else
				btn1.setBackgroundResource(R.drawable.main_menu_button_right);
		}
		// Blue marks the active category and white the others, the same colors repairButtons
		// applies.
		if (actCategory == item.id) {
			btn1.setTextColor(Color.parseColor("#058BFF"));
		} else {
			btn1.setTextColor(Color.parseColor("#FFFFFF"));
		}

		btn1.setPressed(false);
		ll.addView(btn1);
	}

	/**
	 * Dispatches on the tagged category id: -99 loads free items, 0 loads the home rows, and
	 * anything else loads that category's subcategory list.
	 */
	View.OnClickListener mainMenuClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!loadOnProgress) {
				loadOnProgress = true;
				MenuCat mc = (MenuCat) v.getTag();
				switch (mc.id) {
				case -99:
					loadFreeCategoryElements();
					break;
				case 0:
					loadMainElements();
					break;
				default:
					loadSubCategoryList(mc);
					break;
				}
			}
		}
	};

	/**
	 * Reuses the subCats list, collapses the menu holder, hides the subcategory bar, moves the
	 * highlight to mc and requests the subcategory list, which GetSubCategoryList turns into
	 * buttons.
	 */
	void loadSubCategoryList(MenuCat mc) {
		loadOnProgress = true;
		if (subCats != null)
			subCats.clear();
		else
			subCats = new ArrayList<MenuCat>();
		LinearLayout mainMenuH = (LinearLayout) cont.findViewById(R.id.llMenuHolder);
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getResources()
				.getDisplayMetrics());
		// 110 dp fits the toolbar alone; loadSubCategoryElements uses 160 dp so the visible
		// subcategory bar also fits.
		mainMenuH.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, (int) px));
		mainMenuH.invalidate();

		RelativeLayout rl = (RelativeLayout) cont.findViewById(R.id.subCatBar);
		rl.setVisibility(View.GONE);
		// The highlight moves before the request starts. When called from btnSubCatBack with the
		// current category, it resets and then re-highlights the same button.
		repairButtons(mc.id);

		GetSubCategoryList gs = new GetSubCategoryList(cont);
		gs.execute(TeltavelConstants.baseUrl + "sitecore/php_main/mob_categorylist_nev.php?param1=" + mc.id);
	}

	/**
	 * Shows the subcategory bar titled with smc and lists that subcategory's items. The caller
	 * label "category" turns an empty reply into "There is no item in this category".
	 */
	void loadSubCategoryElements(MenuCat mc, MenuCat smc) {

		LinearLayout mainMenuH = (LinearLayout) cont.findViewById(R.id.llMenuHolder);
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, getResources()
				.getDisplayMetrics());
		mainMenuH.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, (int) px));

		loadOnProgress = true;
		actSubCategory = -1;

		RelativeLayout rl = (RelativeLayout) cont.findViewById(R.id.subCatBar);
		TextView tv = (TextView) findViewById(R.id.tvSubCatTitle);
		tv.setText(smc.title);
		rl.setVisibility(View.VISIBLE);
		actSubCategory = smc.id;
		// Cleared here and again in GetItemsList.onPreExecute before the reply is rendered.
		llMainContent.removeAllViews();
		GetItemsList gf = new GetItemsList(cont, "category");
		gf.execute(TeltavelConstants.baseUrl + "sitecore/php_main/mob_comics_load.php?param1=" + smc.id);
	}

	/**
	 * Passes an empty caller label, so an empty reply shows the plain "There is no item" message.
	 */
	void loadFreeCategoryElements() {
		loadOnProgress = true;
		repairButtons(-99);
		LinearLayout mainMenuH = (LinearLayout) cont.findViewById(R.id.llMenuHolder);
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getResources()
				.getDisplayMetrics());
		mainMenuH.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, (int) px));
		RelativeLayout rl = (RelativeLayout) cont.findViewById(R.id.subCatBar);
		rl.setVisibility(View.GONE);
		GetItemsList gfi = new GetItemsList(cont, "");
		gfi.execute(TeltavelConstants.baseUrl + "sitecore/php_main/mob_comics_free_load.php");
	}

	/**
	 * Highlights Home, collapses the holder to 110 dp, hides the subcategory bar and fetches the
	 * home sections rendered by GetMainItems.
	 */
	void loadMainElements() {
		loadOnProgress = true;
		repairButtons(0);
		LinearLayout mainMenuH = (LinearLayout) cont.findViewById(R.id.llMenuHolder);
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getResources()
				.getDisplayMetrics());
		mainMenuH.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, (int) px));

		RelativeLayout rl = (RelativeLayout) cont.findViewById(R.id.subCatBar);
		rl.setVisibility(View.GONE);

		GetMainItems gm = new GetMainItems(this);
		gm.execute(TeltavelConstants.baseUrl + "sitecore/php_main/mob_home.php");
	}

	/**
	 * Resets the button of the current actCategory to its unpressed drawable by position (0 left,
	 * -99 right, others center), highlights the button for `to` and stores `to`. For example,
	 * going from 5 to -99 resets button 1050 to center and sets button 999 to right-pressed. Both
	 * buttons must already be in the toolbar, because findViewById returns null for an id with no
	 * view and the calls below would then throw.
	 */
	void repairButtons(int to) {
		int from = actCategory;
		int id = from * 10 + 1000;
		if (from == -99)
			id = 999;
		Button btn1 = (Button) findViewById(id);

		if (from == 0) {
			btn1.setBackgroundResource(R.drawable.main_menu_button_left);
		} else if (from != -99) {
			btn1.setBackgroundResource(R.drawable.main_menu_button_center);
		} else {
			btn1.setBackgroundResource(R.drawable.main_menu_button_right);
		}
		btn1.setPressed(false);
		btn1.setTextColor(Color.parseColor("#FFFFFF"));

		id = to * 10 + 1000;
		if (to == -99)
			id = 999;
		Button btn = (Button) findViewById(id);
		if (to == 0) {
			btn.setBackgroundResource(R.drawable.main_menu_item_left_pressed);
		} else if (to != -99) {
			btn.setBackgroundResource(R.drawable.main_menu_item_center_pressed);
		} else {
			btn.setBackgroundResource(R.drawable.main_menu_item_right_pressed);
		}
		btn.setTextColor(Color.parseColor("#058BFF"));

		actCategory = to;
	}

	LeftMenuAdapter lmAdapter;

	/**
	 * Dispatches on the item id the adapter reports: 1 login, 2 register, 3 logout, 4 settings, 6
	 * and 7 web pages. Any other id does nothing. Every activity is started with request code 0,
	 * so onActivityResult re-syncs the highlight and drawer on return. Logout leaves the drawer
	 * open.
	 */
	AdapterView.OnItemClickListener lmMenuOnClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			Intent in = new Intent();

			if (id == 1) {
				drawerLayout.closeDrawer(drawerList);
				in.setClass(cont, LoginActivity.class);
				MainActivity.this.startActivityForResult(in, 0);
			}
			if (id == 2) {
				drawerLayout.closeDrawer(drawerList);
				in.setClass(cont, RegisterActivity.class);
				MainActivity.this.startActivityForResult(in, 0);
			}
			if (id == 3) {
				logout();
			}
			if (id == 4) {
				drawerLayout.closeDrawer(drawerList);
				in.setClass(cont, UserSettingsActivity.class);
				MainActivity.this.startActivityForResult(in, 0);
			}
			if (id == 6) {
				drawerLayout.closeDrawer(drawerList);
				in.putExtra("title", "Term of use");
				in.putExtra("url", TeltavelConstants.baseUrl + TeltavelConstants.termOfUseURL);
				in.setClass(cont, WebViewActivity.class);
				MainActivity.this.startActivityForResult(in, 0);
			}
			if (id == 7) {
				drawerLayout.closeDrawer(drawerList);
				in.putExtra("title", "Privacy Policy");
				in.putExtra("url", TeltavelConstants.baseUrl + TeltavelConstants.privacyPolicyURL);
				in.setClass(cont, WebViewActivity.class);
				MainActivity.this.startActivityForResult(in, 0);
			}
		}
	};

	/**
	 * Handles the top bar buttons by view id. btnSubCatBack looks up the MenuCat of the current
	 * category in mainCats and reloads its subcategory list without checking loadOnProgress.
	 */
	public void onClick(View v) {

		int id = v.getId();

		switch (id) {
		case R.id.btnMenu:
			drawerLayout.openDrawer(drawerList);
			break;
		case R.id.btnSearch:
			Intent in = new Intent();
			in.setClass(this, SearchActivity.class);
			MainActivity.this.startActivityForResult(in, 0);
			break;
		case R.id.btnMyBooks:
			Intent in2 = new Intent();
			in2.setClass(this, MyBooksActivity.class);
			MainActivity.this.startActivityForResult(in2, 0);
			break;
		case R.id.btnSubCatBack:
			for (MenuCat mc : mainCats) {
				if (mc.id == actCategory) {
					loadSubCategoryList(mc);
					break;
				}
			}
			break;
		}
	}

	/**
	 * Stores user id -1 with empty strings and redraws the drawer so its rows reflect the
	 * logged-out state.
	 */
	public void logout() {
		TeltavelConfigs.saveLogin(cont, -1, "", "");
		lmAdapter.notifyDataSetInvalidated();
	}

	public void login() {
		TeltavelConstants.loggedIn = true;
		lmAdapter.notifyDataSetInvalidated();
	}

	/**
	 * Lists items from a reply of eight fields per item: id, thumbnail, cost1, cost2, title,
	 * description, cost type and age. The caller label is appended to the empty-list message.
	 */
	class GetItemsList extends HttpGetAsync {

		public GetItemsList(Activity _context,String _caller) {
			super(_context);
			caller = _caller;
		}

		String caller;

		@Override
		protected void onPreExecute() {
			loadOnProgress = true;
			llMainContent.removeAllViews();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			String s = result.replace("&#039;", "").replace("&quot;", "");
			// The -1 limit keeps trailing empty fields, so an item whose last field is empty still
			// occupies all eight slots.
			String[] al = s.split(";", -1);
			int length = al.length;
			// The loop stops while a full record remains, dropping any incomplete tail: 17 fields
			// give items at 0 and 8, and i=16 stops because 23 is not below 17. A reply of 2 to 7
			// fields renders no rows and no message.
			if (length >= 2) {
				for (int i = 0; i + 7 < length; i += 8) {
					PreItem fi = new PreItem();
					fi.id = al[i];
					fi.thumb = al[i + 1];
					fi.cost1 = al[i + 2];
					fi.cost2 = al[i + 3];
					fi.book = al[i + 4];
					fi.description = al[i + 5];
					fi.costType = al[i + 6];
					fi.age = al[i + 7];

					View rowItem = getLayoutInflater().inflate(R.layout.free_item_pre, null);
					ImageView icon = (ImageView) rowItem.findViewById(R.id.ivThumb);
					TextView tvAgeRating = (TextView) rowItem.findViewById(R.id.tvAgeRating);
					TextView tvTitle = (TextView) rowItem.findViewById(R.id.tvTitle);
					TextView tvCost = (TextView) rowItem.findViewById(R.id.tvCost);
					// This is an exact string match, so "0.00" shows the free label while "0" is
					// displayed as is.
					if (fi.cost1.compareTo("0.00") == 0) {
						tvCost.setText(cont.getResources().getString(R.string.free));
					} else {
						tvCost.setText(fi.cost1);
					}
					TextView tvDescription = (TextView) rowItem.findViewById(R.id.tvDescription);
					icon.setImageResource(R.drawable.item_image_bg);
					icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
					ImageDownloaderToView idtv = new ImageDownloaderToView(icon);
					// The placeholder drawable stays until the thumbnail at
					// baseUrl/items/<id>/tb/<thumb> has been downloaded into the view.
					String s1 = String.format(TeltavelConstants.baseUrl + "items/%s/tb/%s", fi.id, fi.thumb);
					idtv.execute(s1);
					tvTitle.setText(fi.book);
					tvAgeRating.setText("AGE: " + fi.age);
					tvDescription.setText(fi.description);

					// The row tag holds the item id, which the click handler sends to
					// FirstPageActivity under request code 2.
					rowItem.setTag(fi.id);
					rowItem.setClickable(true);
					rowItem.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							String itemid = (String) v.getTag();
							Intent in = new Intent();
							in.setClass(cont, FirstPageActivity.class);
							in.putExtra("itemid", itemid);
							cont.startActivityForResult(in, 2);
						}
					});
					llMainContent.addView(rowItem);
				}
				loadOnProgress = false;
			} else {
				View contentView = getLayoutInflater().inflate(R.layout.category_list_item, null);
				Button btn = (Button) contentView.findViewById(R.id.etListItem);
				String msg = "There is no item";
				if(caller !="")msg+=" in this "+ caller;
				btn.setText(msg);
				llMainContent.addView(contentView);
				loadOnProgress = false;
			}

			// The base class receives the cleaned text, not the raw reply.
			super.onPostExecute(s);
		}

	}

	/**
	 * Turns a reply of triples (numeric id, url, title) into subcategory buttons. parseInt and the
	 * reads at i+1 and i+2 expect whole triples, and split(";") without a limit drops trailing
	 * empty fields.
	 */
	class GetSubCategoryList extends HttpGetAsync {

		public GetSubCategoryList(Activity _context) {
			super(_context);
		}

		String url_param;
		MenuCat aktMc;

		public void setMC(MenuCat mc) {
			this.aktMc = mc;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadOnProgress = true;
			llMainContent.removeAllViews();
		}

		@Override
		protected void onPostExecute(String result) {
			String s = result.replace("&#039;", "").replace("&quot;", "");
			String[] al = s.split(";");

			int length = al.length;
			if (length > 1) {

				for (int i = 0; i < length; i += 3) {
					MenuCat mc = new MenuCat();
					mc.id = Integer.parseInt(al[i]);
					mc.url = al[i + 1];
					mc.title = al[i + 2];
					subCats.add(mc);

					View contentView = getLayoutInflater().inflate(R.layout.category_list_item, null);
					Button btn = (Button) contentView.findViewById(R.id.etListItem);
					btn.setText(mc.title);
					// Pairs the parent category with the subcategory so the click can pass both to
					// loadSubCategoryElements.
					SubCatButtonTags sbt = new SubCatButtonTags();
					sbt.mc = this.aktMc;
					sbt.msc = mc;
					btn.setTag(sbt);
					btn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							SubCatButtonTags scbt = (SubCatButtonTags) v.getTag();
							loadSubCategoryElements(scbt.mc, scbt.msc);
						}
					});

					llMainContent.addView(contentView);
				}
				loadOnProgress = false;
			} else {
				View contentView = getLayoutInflater().inflate(R.layout.category_list_item, null);
				Button btn = (Button) contentView.findViewById(R.id.etListItem);
				String msg = "There is no item";
				btn.setText(msg);
				llMainContent.addView(contentView);
				loadOnProgress = false;
			}

			super.onPostExecute(s);
		}

		class SubCatButtonTags {
			MenuCat mc;
			MenuCat msc;
		}
	}

	ArrayList<MenuCat> subCats;
	ArrayList<MenuCat> mainCats;

	/**
	 * Builds home rows from a reply whose semicolon-separated sections each hold '#'-separated
	 * pairs of item id and thumbnail. The first four sections get fixed headings by index and
	 * later ones none. For example, a section "12#a.jpg#15#b.jpg" yields images for items 12 and
	 * 15.
	 */
	class GetMainItems extends HttpGetAsync {

		public GetMainItems(Activity _context) {
			super(_context);
		}

		@Override
		protected void onPreExecute() {
			loadOnProgress = true;
			llMainContent.removeAllViews();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			String s = result.replace("&#039;", "").replace("&quot;", "");
			String[] al = s.split(";");
			int length = al.length;
			if (length > 1) {
				for (int i = 0; i < length; i += 1) {
					View contentView = getLayoutInflater().inflate(R.layout.layout_home_row, null);
					TextView tvTitle = (TextView) contentView.findViewById(R.id.etListItem);
					switch (i) {
					case 0:
						tvTitle.setText("Freshly added");
						break;
					case 1:
						tvTitle.setText("Editors pick");
						break;
					case 2:
						tvTitle.setText("Free");
						break;
					case 3:
						tvTitle.setText("Best Sellers");
						break;
					default:
						break;
					}
					
					String[] content=al[i].split("#");
					LinearLayout llImageList = (LinearLayout) contentView.findViewById(R.id.llHomeRowItems);
					// Steps over id/thumbnail pairs and reads content[c+1], so each section needs
					// an even number of fields.
					for(int c=0;c<content.length;c+=2){
						View rowItem = getLayoutInflater().inflate(R.layout.home_images_item, null);
						ImageView icon = (ImageView) rowItem.findViewById(R.id.ivHomeImage);
						icon.setImageResource(R.drawable.item_image_bg);
						icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
						ImageDownloaderToView idtv = new ImageDownloaderToView(icon);
						idtv.execute(String.format(TeltavelConstants.baseUrl + "items/%s/tb/%s", content[c], content[c+1]));
						icon.setClickable(true);
						// The tag holds the item id, opened the same way as a GetItemsList row.
						icon.setTag(content[c]);
						icon.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v){
								String itemid = (String) v.getTag();
								Intent in = new Intent();
								in.setClass(cont, FirstPageActivity.class);
								in.putExtra("itemid", itemid);
								cont.startActivityForResult(in, 2);
							}
						});
						llImageList.addView(rowItem);
					}
					llMainContent.addView(contentView);
				}
				loadOnProgress = false;
			} else {
				View contentView = getLayoutInflater().inflate(R.layout.category_list_item, null);
				Button btn = (Button) contentView.findViewById(R.id.etListItem);
				String msg = "There is no item";
				btn.setText(msg);
				llMainContent.addView(contentView);
				loadOnProgress = false;
			}
			super.onPostExecute(s);
		}
	}

	// TOOLBAR
	class MakeToolBar extends HttpGetAsync {
		public MakeToolBar(Activity _context) {
			super(_context);
		}

		/**
		 * Adds Home first (left style), each parsed category in center style and Free last (right
		 * style), so the drawables match the button positions. Records are triples of id, url and
		 * title.
		 */
		@Override
		protected void onPostExecute(String result) {
			String s = result.replace("&#039;", "").replace("&quot;", "");
			String[] resa = s.split(";");
			int mid;
			if (resa.length > 1) {
				createMainMenuItem(mainMenu, "Home", "home", 0, 0);
				for (int i = 0; i < resa.length; i += 3) {
					// A non-numeric id leaves mid at -1 and the record is skipped; a server id of
					// -1 is skipped the same way.
					mid = -1;
					try {
						mid = Integer.parseInt(resa[i]);
					} catch (Exception ex) {

					}
					if (mid != -1) {
						createMainMenuItem(mainMenu, resa[i + 2], resa[i + 1], mid, 1);
					}
				}
				createMainMenuItem(mainMenu, "Free", "free", -99, 2);
				// Runs only after the buttons exist, because loadMainElements calls repairButtons,
				// which looks up button 1000.
				loadMainElements();
			} else {
				// With a reply of one field or none, no toolbar is built and no content is loaded.
				TeltavelHelpers.alert(context, "Error", "Sorry, something went wrong! Please check your internet connection!");
			}
			super.onPostExecute(s);
		}
	}
}
