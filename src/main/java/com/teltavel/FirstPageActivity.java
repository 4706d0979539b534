/*
 * Shows the first page of a book fetched by id. onCreate clears the views, and loadItem sends an
 * HTTP GET to the book-load script with the "itemid" extra. GetItemFirstPage parses the
 * semicolon-separated reply into the shared lfpi item and fills the views. It also starts a
 * thumbnail download and, when the reply lists other issues, a GetOtherIssues request that builds
 * a strip of clickable thumbnails. For logged-in users, the Get button's tag holds a mode chosen
 * from the local database and the price; its listener uses the mode to download, read or pay.
 * getThisBook records the book locally and calls the add-to-my-books script, and GetThisBook then
 * opens the my-books screen.
 */
package com.teltavel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltavel.connects.HttpGetAsync;
import com.teltavel.connects.ImageDownloaderToView;
import com.teltavel.types.FirstPageItem;

import sqllite.TeltavelDataSource;

public class FirstPageActivity extends Activity {

	/**
	 * This activity, used by the nested request classes and listeners as the context for intents,
	 * dialogs, config lookups and view lookups.
	 */
	public Activity cont;
	/**
	 * Shared state: GetItemFirstPage fills it, and the click handlers, getThisBook and the child
	 * screens it is passed to all read it.
	 */
	public FirstPageItem lfpi;

	TeltavelDataSource datasrc;

	Button btnGet;

	TextView tvIssue;
	TextView tvIssueTitle;
	TextView tvCategory;
	TextView tvPrice;
	TextView tvVolume;
	TextView tvMainTitle;
	TextView tvDescription;
	TextView tvVolumeTitle;

	ImageView ivInfo;

	ImageView ivThumb;

	LinearLayout llIssueContainer;

	/**
	 * The id from the launching intent; it is also used to build the main thumbnail URL and to
	 * leave the current book out of the other-issues strip.
	 */
	String itemid;

	// --- INIT ------------------------------- //
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_book_first_page);

		datasrc = new TeltavelDataSource(this);

		cont = this;

		itemid = getIntent().getStringExtra("itemid");

		btnGet = (Button) findViewById(R.id.btnFirstPageGet);

		tvIssue = (TextView) findViewById(R.id.tvFirstPageIssue);
		tvIssueTitle = (TextView) findViewById(R.id.tvFirstPageIssueTitle);
		tvCategory = (TextView) findViewById(R.id.tvFirstPageCategory);
		tvPrice = (TextView) findViewById(R.id.tvFirstPagePrice);
		tvVolume = (TextView) findViewById(R.id.tvFirstPageVolume);
		tvMainTitle = (TextView) findViewById(R.id.tvFirstPageMainTitle);
		tvDescription = (TextView) findViewById(R.id.tvFirstPageDescription);
		tvVolumeTitle = (TextView) findViewById(R.id.tvFirstPageVolumeTitle);

		ivThumb = (ImageView) findViewById(R.id.ivFirstPageTumb);

		lfpi = new FirstPageItem();
		// Starting with an empty string makes a tap on the thumbnail do nothing until a reply has
		// set previews, because onClick checks for "".
		lfpi.previews = "";

		loadItem(itemid);
	}

	// --- CLICK ------------------------------- //
	public void onClick(View v) {

		int id = v.getId();
		switch (id) {

		case R.id.btnBookFirstPageBack:
			finish();
			lfpi = null;
			break;

		case R.id.ivFirstPageTumb:
			// The previewer opens only once the reply has given a non-empty previews field.
			if (!"".equals(lfpi.previews)) {
				Intent inp = new Intent();
				inp.setClass(this, PreViewerActivity.class);
				inp.putExtra("FirstPageItem", lfpi);
				startActivityForResult(inp, 0);
			}
			break;

		case R.id.ivFirstPageAbout:
			Intent in = new Intent();
			in.setClass(this, AboutPageActivity.class);
			in.putExtra("FirstPageItem", lfpi);
			startActivityForResult(in, 0);
			break;

		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any child started from here that returns result code 1 triggers adding the book;
		// requestCode is not checked.
		if (resultCode == 1) {
			getThisBook(lfpi.itemid);

		}
	}

	// --- MY FUNCTITONS ------------------------------- //
	void loadItem(String _itemid) {

		// Resets the thumbnail and texts so values from an earlier display are not shown while the
		// new request is pending.
		ivThumb.setImageResource(R.drawable.item_image_bg);

		tvDescription.setText("");
		tvCategory.setText("");
		tvVolumeTitle.setText("");
		tvVolume.setText("");
		tvIssue.setText("");
		tvIssueTitle.setText("");
		tvMainTitle.setText("");

		GetItemFirstPage gifp = new GetItemFirstPage(cont);
		// Example: with item id 42 the URL is baseUrl followed by
		// "sitecore/php_main/mob_book_load.php?param1=42".
		String params = String.format("%ssitecore/php_main/mob_book_load.php?param1=%s", TeltavelConstants.baseUrl, _itemid);
		gifp.execute(params);

	}

	public void getThisBook(String itemid) {

		// Empty volume and issue titles are written back into lfpi as "0". A non-numeric title
		// makes parseInt throw, and the empty catch leaves the number at 0: "12" gives 12, while
		// "IV" gives 0.
		if (lfpi.volume_title.compareTo("") == 0)
			lfpi.volume_title = "0";

		if (lfpi.issue_title.compareTo("") == 0)
			lfpi.issue_title = "0";

		int vt = 0;
		try {
			vt = Integer.parseInt(lfpi.volume_title);
		} catch (Exception ex) {

		}

		int it = 0;
		try {
			it = Integer.parseInt(lfpi.issue_title);
		} catch (Exception ex) {

		}

		// The local record is written before the server request is sent, and GetThisBook opens the
		// my-books screen whatever text the server returns.
		datasrc.insertBook(TeltavelConfigs.getUserId(cont), itemid, lfpi.label, lfpi.volume, vt, lfpi.issue, it,
				lfpi.description, lfpi.chapter);

		GetThisBook gtb = new GetThisBook(cont);

		// Email and password are URL-encoded so that characters such as & or spaces do not break
		// the query string.
		String params = String.format("%ssitecore/php_main/mob_addtomybooks.php?param1=%s&logon_name=%s&logon_pass=%s",
				TeltavelConstants.baseUrl, itemid, Uri.encode(TeltavelConfigs.getUserEmail(cont)),
				Uri.encode(TeltavelConfigs.getUserPassword(cont)));
		gtb.execute(params);

	}

	// --------------------------------- OTHER CLASSES --------------------
	class GetItemFirstPage extends HttpGetAsync {

		public GetItemFirstPage(Activity _context) {
			super(_context);
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {

			// The apostrophe and quote entities are removed, not decoded, so those characters
			// vanish from every field.
			String s = result.replace("&#039;", "").replace("&quot;", "");

			// The -1 limit keeps trailing empty fields, so a reply ending in empty columns still
			// passes the check. Indices up to 34 are read unconditionally, which is why at least
			// 35 fields are required.
			String[] resA = s.split(";", -1);

			if (resA.length < 35) {
				TeltavelHelpers.alert(context, "Error", "Sorry, something went wrong! Please check your internet connection!");
				super.onPostExecute(s);
				return;
			}

			lfpi.itemid = resA[0];
			lfpi.label = resA[3];
			lfpi.thumb = resA[4];
			lfpi.issue_title = resA[24];
			lfpi.issue = resA[13];
			lfpi.category = resA[25];
			lfpi.volume_title = resA[26];
			lfpi.volume = resA[11];

			// Field 36 is optional: with only 35 or 36 fields there is no index 36, so chapter is
			// empty.
			if (resA.length > 36)
				lfpi.chapter = resA[36];
			else
				lfpi.chapter = "";

			lfpi.other_issues = resA[14];
			lfpi.translator = resA[16];
			lfpi.publisher = resA[17];
			lfpi.releaseDate = resA[21];
			lfpi.artists = resA[28];
			lfpi.colors = resA[29];
			lfpi.writers = resA[30];
			lfpi.languages = resA[31];
			lfpi.other_languages = resA[32];
			lfpi.page_count = resA[33];
			lfpi.age_rating = resA[34];
			lfpi.added = resA[7];

			lfpi.previews = resA[8];

			lfpi.description = resA[22];

			// Related issues are requested only when field 14 is non-empty; its value goes into
			// the URL between single quotes, as it stands.
			if (lfpi.other_issues.compareTo("") != 0) {
				GetOtherIssues gios = new GetOtherIssues(cont);
				String query = String.format("%ssitecore/php_main/mob_other_issue.php?param1='%s'", TeltavelConstants.baseUrl, lfpi.other_issues);
				gios.execute(query);

			}

			lfpi.price = "";

			// Field 27 equal to "FREE" wins. Otherwise field 6 is used, unless it is "0.00", in
			// which case field 5 is used. Example: field 5 "9.99" and field 6 "0.00" give
			// moneyStart, "9.99" and moneyEnd joined by single spaces.
			if (resA[27].compareTo("FREE") == 0)
				lfpi.price = "FREE";
			else {
				if (resA[6].compareTo("0.00") == 0)
					lfpi.price = String.format("%s %s %s", TeltavelConstants.moneyStart, resA[5], TeltavelConstants.moneyEnd);
				else
					lfpi.price = String.format("%s %s %s", TeltavelConstants.moneyStart, resA[6], TeltavelConstants.moneyEnd);
			}

			tvPrice.setText(lfpi.price);

			if (TeltavelConstants.loggedIn) {

				boolean haveThisBook;

				// button settings
				BuyButtonTag btnTag = new BuyButtonTag();
				btnTag.id = resA[0];

				// if have this book
				if (datasrc.getLastPage(TeltavelConfigs.getUserId(cont), lfpi.itemid) != -1)
					haveThisBook = true;
				else
					haveThisBook = false;

				// button modes: 0 download, 1 buy, 2 read, 3 my books
				if (haveThisBook) {
					// Owned books show Read when downloaded and Get otherwise; unowned books show
					// Get when free and Buy when priced. Mode 3 is handled by the listener but
					// never set here.
					if (datasrc.bookIsDownloaded(TeltavelConfigs.getUserId(cont), lfpi.itemid)) {
						btnGet.setClickable(true);
						btnTag.mode = 2;
						btnGet.setTag(btnTag);
						btnGet.setText(getResources().getString(R.string.read_this_book_btn));
					} else {
						btnGet.setClickable(true);
						btnTag.mode = 0;
						btnGet.setTag(btnTag);
						btnGet.setText(getResources().getString(R.string.get_this_book));
					}
				} else {
					if (lfpi.price.compareTo("FREE") == 0) {
						btnGet.setClickable(true);
						btnTag.mode = 0;
						btnGet.setTag(btnTag);
						btnGet.setText(getResources().getString(R.string.get_this_book));
					} else {
						btnGet.setClickable(true);
						btnTag.mode = 1;
						btnGet.setTag(btnTag);
						btnGet.setText(getResources().getString(R.string.buy_book));
					}
				}

				// The listener takes its state from the button tag rather than lfpi, so it acts on
				// the id from field 0 of the reply that set the tag.
				btnGet.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						BuyButtonTag tag = (BuyButtonTag) v.getTag();

						Intent in = new Intent();

						switch (tag.mode) {
						case 3:
							in.setClass(cont, MyBooksActivity.class);
							startActivity(in);
							finish();
							break;
						case 0:
							getThisBook(tag.id);
							break;
						case 2:
							in.setClass(cont, ViewerActivity.class);
							in.putExtra("itemid", tag.id);
							// The stored book id is looked up only at click time and sent along
							// with the item id.
							tag.bookid = datasrc.getBookIdFromOrderId(TeltavelConfigs.getUserId(cont), tag.id);
							in.putExtra("bookid", tag.bookid);
							startActivityForResult(in, 4);
							break;
						case 1:

							// Payment runs in a web view on the order-start script with the user's
							// credentials; if that screen returns result code 1, onActivityResult
							// adds the book.
							in.setClass(cont, PaypalWebViewActivity.class);

							String url = String.format(
									"%ssitecore/php_main/mob_orderstart.php?param1=%s&logon_name=%s&logon_pass=%s",
									TeltavelConstants.baseUrl, tag.id, Uri.encode(TeltavelConfigs.getUserEmail(cont)),
									Uri.encode(TeltavelConfigs.getUserPassword(cont)));

							in.putExtra("url", url);
							in.putExtra("itemid", tag.id);
							in.putExtra("title", "PayPal");
							startActivityForResult(in, 3);

							break;
						}

					}
				});

			} else {

				// Guests get an unclickable button with a login prompt and no listener.
				btnGet.setClickable(false);
				btnGet.setText(getResources().getString(R.string.you_must_logged_in));

			}

			ivThumb.setImageResource(R.drawable.item_image_bg);
			tvDescription.setText(lfpi.description);
			tvCategory.setText(lfpi.category);
			tvVolumeTitle.setText(lfpi.volume_title);
			tvVolume.setText(lfpi.volume);
			tvIssue.setText(lfpi.issue);
			tvIssueTitle.setText(lfpi.issue_title);
			tvMainTitle.setText(lfpi.label);
			ivThumb.setScaleType(ImageView.ScaleType.FIT_CENTER);

			ImageDownloaderToView idtv = new ImageDownloaderToView(ivThumb);
			// The thumbnail path uses the activity's itemid, not the id from the reply.
			String s1 = String.format(TeltavelConstants.baseUrl + "items/%s/tb/%s", itemid, lfpi.thumb);
			idtv.execute(s1);

			super.onPostExecute(s);
		}
	}

	class GetOtherIssues extends HttpGetAsync {

		public GetOtherIssues(Activity _context) {
			super(_context);
		}

		@Override
		protected void onPostExecute(String result) {

			TextView oi = (TextView) cont.findViewById(R.id.tvFPOtherIssues);
			HorizontalScrollView sv = (HorizontalScrollView) cont.findViewById(R.id.hsvFPOtherIssues);

			// An empty or "fail" reply leaves the strip and its label hidden.
			if (result.compareTo("") != 0 && result.compareTo("fail") != 0) {
				result = result.replace("&#039;", "");
				result = result.replace("&quot;", "");

				String[] resA = result.split(";");

				LinearLayout ll = (LinearLayout) cont.findViewById(R.id.llOtherIssuesContainer);
				ll.removeAllViews();

				int count = 0;

				// pairs of item id and thumbnail name
				for (int i = 0; i + 1 < resA.length; i += 2) {

					// The loop stops when i + 1 reaches the length, so with five fields it reads
					// pairs (0,1) and (2,3) and ignores field 4.
					String oid = resA[i];
					String thumb = resA[i + 1];

					// The book being shown is left out of its own strip, and count only counts
					// thumbnails actually added.
					if (oid.compareTo(itemid) != 0) {

						View v = getLayoutInflater().inflate(R.layout.home_images_item, null);
						ImageView iv = (ImageView) v.findViewById(R.id.ivHomeImage);
						iv.setImageResource(R.drawable.item_image_bg);
						iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
						iv.setClickable(true);
						iv.setTag(oid);

						iv.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								Intent in = new Intent();
								in.setClass(cont, FirstPageActivity.class);
								// Each thumbnail opens a new FirstPageActivity for its id, stacked
								// on top of this one.
								in.putExtra("itemid", (String) v.getTag());

								cont.startActivityForResult(in, 0);

							}
						});

						ImageDownloaderToView idtv = new ImageDownloaderToView(iv);
						idtv.execute(String.format("%sitems/%s/tb/%s", TeltavelConstants.baseUrl, oid, thumb));

						ll.addView(v);

						count++;
					}

					// The label and scroll view become visible once at least one thumbnail has
					// been added; nothing here hides them again.
					if (count > 0) {
						oi.setVisibility(View.VISIBLE);
						sv.setVisibility(View.VISIBLE);
					}

				}

			}

			super.onPostExecute(result);
		}

	}

	class GetThisBook extends HttpGetAsync {

		public GetThisBook(Activity _context) {
			super(_context);
		}

		@Override
		protected void onPostExecute(String result) {

			// Opens my-books and closes this page whatever the reply text is.
			Intent i = new Intent();
			i.setClass(context, MyBooksActivity.class);
			startActivity(i);

			context.finish();

			super.onPostExecute(result);
		}
	}

	/**
	 * State attached to the Get button. id is the item id from the reply, mode selects the action
	 * (0 download, 1 buy, 2 read, 3 my books), and bookid is filled only when reading.
	 */
	public class BuyButtonTag {
		public String id;
		public int mode;
		public long bookid;
	}

}
