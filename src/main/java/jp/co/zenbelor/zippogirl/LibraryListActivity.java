/*
 * Shows the stored books in a ListView. Each row is filled from the database, and cache progress
 * arrives from a background AsyncCacheThread as AsyncCacheHandler messages. Reported completion
 * values are kept in mCompletions so that rows rebuilt by getView can restore their buttons, and
 * DownloadService broadcasts refresh the thumbnails of rows on screen. Picking a readable book
 * finishes the activity with the book id as its result code; details go through
 * LibraryBookActivity (request 2) and a reload goes through SplashActivity (request 1).
 * mAsyncCacheThread is cleared when the handler receives message 51 or 99, and the back key or
 * opening a book sets its mCancelled flag while it is still set.
 */
package jp.co.zenbelor.zippogirl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.zenbelor.zippogirl.data.Book;
import jp.co.zenbelor.zippogirl.data.Preferences;
import jp.co.zenbelor.zippogirl.misc.AsyncCacheThread;
import jp.co.zenbelor.zippogirl.misc.DownloadReceiver;
import jp.co.zenbelor.zippogirl.misc.DownloadService;
import jp.co.zenbelor.zippogirl.misc.OpenHelper;

public class LibraryListActivity extends Activity 
	implements DownloadReceiver.OnEventListener {

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_library_list, menu);
		return true;
	}
	
	/**
	 * The reload item starts SplashActivity with splash_mode false under request code 1, and
	 * onActivityResult handles the reply. Returns true for every item, including unknown ones.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_item_reload) {
			Intent intent = new Intent(this, SplashActivity.class);
			intent.putExtra("splash_mode", false);
			startActivityForResult(intent, 1);
		}
		return true;
	}
	
	/**
	 * Back is consumed while a cache thread is referenced, after flagging it cancelled. It is also
	 * consumed when Preferences holds book id 0, so the list cannot be left without a book;
	 * otherwise the stored id becomes the result code and default handling goes on.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mAsyncCacheThread != null) {
				mAsyncCacheThread.mCancelled = true;
				result = true;
			} else {
				int bookId = Preferences.getInstance().mBookId;
				if (bookId == 0) {
					result = true;
				} else {
					setResult(bookId);
					result = super.onKeyDown(keyCode, event);
				}
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	/**
	 * Only rows on screen are scanned, because off-screen rows reload their thumbnail in getView
	 * when rebuilt.
	 */
	public void onDownloadSuccess(Intent intent) {
		int bookId = intent.getIntExtra("book_id", 0);
		ListView listView = (ListView)findViewById(R.id.book_list);
		int count = listView.getChildCount();
		for (int i = 0; i < count; i++) {
			View view = listView.getChildAt(i);
			int position = listView.getPositionForView(view);
			if (position != ListView.INVALID_POSITION) {
				Book book = (Book)listView.getItemAtPosition(position);
				if ((book != null) && (book.mBookId == bookId)) {
					updateThumbnail(book, view);
					view.invalidate();
				}
			}
		}
	}
	
	public void onDownloadFailuer(Intent intent) {
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_library_list);
		// The result stays RESULT_CANCELED (0) unless openBook, onActivityResult or the back key
		// sets a book id, so a nonzero result is a book id.
		setResult(RESULT_CANCELED);
		ItemAdapter itemAdapter = new ItemAdapter(this);
		mCompletions = new HashMap<Book, Integer>();
		mDownloadReceiver = new DownloadReceiver(this);
		ListView listView = (ListView)findViewById(R.id.book_list);
		listView.setAdapter(itemAdapter);
		startCaching(itemAdapter);
	}
	
	/**
	 * Queues each book's cover and starts the cache thread over the adapter's list.
	 */
	private void startCaching(ItemAdapter itemAdapter) {
		// Created on the main thread in onCreate or onActivityResult, so handleMessage runs there
		// and may touch views. Every book is queued with DownloadService before the thread starts,
		// and the thread receives the adapter's current list.
		AsyncCacheHandler asyncCacheHandler = new AsyncCacheHandler(this);
		mAsyncCacheThread = new AsyncCacheThread(this, 
				asyncCacheHandler, itemAdapter.mBooks);
		int count = itemAdapter.getCount();
		for (int i = 0; i < count; i++) {
			Book book = (Book)itemAdapter.getItem(i);
			DownloadService.add(this, 
					1, book, null, false);
		}
		mAsyncCacheThread.start();
	}
	
	protected void onStart() {
		super.onStart();
		// Listens for broadcasts whose action is the DownloadService class name; onStop
		// unregisters the receiver, so the two calls stay paired.
		IntentFilter intentFilter = new IntentFilter(DownloadService.class.getName());
		registerReceiver(mDownloadReceiver, intentFilter);
	}
	
	protected void onStop() {
		super.onStop();
		unregisterReceiver(mDownloadReceiver);
	}
	
	/**
	 * Request 2 comes from describeBook: a nonzero code is a book id chosen there, passed up after
	 * cancelling caching, while zero just redraws rows. Request 1 comes from the reload menu and,
	 * on RESULT_OK, rereads all books and starts a new cache thread.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 2) {
			// from LibraryBookActivity
			if (resultCode != 0) {
				if (mAsyncCacheThread != null) {
					mAsyncCacheThread.mCancelled = true;
				}
				setResult(resultCode);
				finish();
			} else {
				ListView listView = (ListView)findViewById(R.id.book_list);
				ItemAdapter itemAdapter = (ItemAdapter)listView.getAdapter();
				itemAdapter.refresh(false);
				listView.invalidate();
			}
		} else if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				ListView listView = (ListView)findViewById(R.id.book_list);
				ItemAdapter itemAdapter = (ItemAdapter)listView.getAdapter();
				itemAdapter.refresh(true);
				listView.invalidate();
				startCaching(itemAdapter);
			}
		}
	}
	
	private void describeBook(int id) {
		Intent intent = new Intent(this, LibraryBookActivity.class);
		intent.putExtra("book_id", id);
		startActivityForResult(intent, 2);
	}
	
	/**
	 * Cancelling only sets a flag on the thread; the activity finishes at once with the id as its
	 * result code.
	 */
	private void openBook(int id) {
		if (mAsyncCacheThread != null) {
			mAsyncCacheThread.mCancelled = true;
		}
		setResult(id);
		finish();
	}
	
	/**
	 * Reads the thumbnail from the book's cache directory under the app's private files. If the
	 * file is missing or decoding throws, the image stays null, the ImageView is cleared and the
	 * progress box is shown instead.
	 */
	private void updateThumbnail(Book book, View item) {
		String dirName = Book.getCacheDirectory(book.mBookId);
		File dirFile = getFileStreamPath(dirName);
		File thumbnailFile = new File(dirFile, Book.getThumbnailCacheFile());
		Bitmap image = null;
		if (thumbnailFile.exists()) {
			try {
				FileInputStream imageStream = new FileInputStream(thumbnailFile);
				image = BitmapFactory.decodeStream(imageStream);
				imageStream.close();
			} catch (Exception exception) {
				// NOP
			}
		}
		ImageView imageView = (ImageView)item.findViewById(R.id.thumbnail_image);
		imageView.setImageBitmap(image);
		if (image != null) {
			item.findViewById(R.id.progress_box).setVisibility(View.INVISIBLE);
		} else {
			item.findViewById(R.id.progress_box).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * A negative completion means reuse the stored value: getView passes -1 and returns early if
	 * no progress was ever recorded, leaving the row's cache progress visible. A value of zero or
	 * more from the handler is stored first, e.g. arg2 100 is kept for later rebuilds of that row.
	 */
	private void updateItem(View item, Book targetBook, int completion) {
		if (completion < 0) {
			Integer value = mCompletions.get(targetBook);
			if (value == null) {
				return;
			} else {
				completion = value;
			}
		} else {
			mCompletions.put(targetBook, completion);
		}
		// With no row given, visible rows are matched by book id; an off-screen book gets no
		// drawing here, and getView restores it later from mCompletions.
		if (item == null) {
			ListView listView = (ListView)findViewById(R.id.book_list);
			int count = listView.getChildCount();
			for (int i = 0; i < count; i++) {
				View view = listView.getChildAt(i);
				int position = listView.getPositionForView(view);
				if (position != ListView.INVALID_POSITION) {
					Book book = (Book)listView.getItemAtPosition(position);
					if (book.mBookId == targetBook.mBookId) {
						item = view;
						break;
					}
				}
			}
		}
		if (item != null) {
			ImageView thumbnailImage = (ImageView)item.findViewById(R.id.thumbnail_image);
			if (thumbnailImage != null) {
				// The cover opens the book only if it is not closed, its price is 0 and completion
				// is exactly 100; otherwise any old listener is removed.
				if ((!targetBook.mClosed) && (targetBook.mPrice == 0) && (completion == 100)) {
					thumbnailImage.setTag(targetBook.mBookId);
					thumbnailImage.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							int id = (Integer)v.getTag();
							openBook(id);
						}
					});
				} else {
					thumbnailImage.setOnClickListener(null);
				}
			}
			View commandButton = item.findViewById(R.id.command_button);
			if (commandButton != null) {
				// Closed books get a red inert button, fully cached books a gray inert one, and
				// all others a green one that opens the detail screen.
				if (targetBook.mClosed) {
					commandButton.setBackgroundResource(R.drawable.library_list_button_red);
					commandButton.setOnClickListener(null);
				} else if (completion == 100) {
					commandButton.setBackgroundResource(R.drawable.library_list_button_gray);
					commandButton.setOnClickListener(null);
				} else {
					commandButton.setBackgroundResource(R.drawable.library_list_button_green);
					commandButton.setTag(targetBook.mBookId);
					commandButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							int id = (Integer)v.getTag();
							describeBook(id);
						}
					});
				}
				commandButton.setVisibility(View.VISIBLE);
			}
			// Any recorded completion, even 0, hides the row's cache progress view.
			item.findViewById(R.id.cache_progress).setVisibility(View.GONE);
		}
	}
	
	/**
	 * arg1 is divided by 1048576 and formatted with size_format, e.g. 3145728 becomes 3.0. The
	 * thread reference is also cleared, so later back presses no longer flag a thread.
	 */
	private void updateSize(int size) {
		TextView textView = (TextView)findViewById(R.id.size_text);
		Resources resources = getResources();
		String format = resources.getString(R.string.size_format);
		textView.setText(String.format(format, 
				(float)size / 1048576));
		mAsyncCacheThread = null;
	}
	
	private void removeThread() {
		mAsyncCacheThread = null;
	}

	/**
	 * Row positions index mBooks, which Book.collectAll loads from a readable database that is
	 * closed right after; getItemId returns the position itself.
	 */
	private class ItemAdapter extends BaseAdapter {
		public ItemAdapter(Context context) {
			mContext = context;
			mLayoutInflater = LayoutInflater.from(context);
			OpenHelper openHelper = new OpenHelper(context);
			SQLiteDatabase database = openHelper.getReadableDatabase();
			mBooks = Book.collectAll(database);
			openHelper.close();
		}
		
		/**
		 * refresh(false) only redraws from the current list; refresh(true) first replaces mBooks
		 * with a fresh database read.
		 */
		public void refresh(boolean reloadFlag) {
			if (reloadFlag) {
				OpenHelper openHelper = new OpenHelper(mContext);
				SQLiteDatabase database = openHelper.getReadableDatabase();
				mBooks = Book.collectAll(database);
				openHelper.close();
			}
			notifyDataSetChanged();
		}
		
		public int getCount() {
			return mBooks.size();
		}
		
		public Object getItem(int position) {
			// Out-of-range positions yield null, and getView then leaves the row's fields
			// untouched.
			return ((position >= 0) && (position < mBooks.size())) ? 
					mBooks.get(position) : null;
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = mLayoutInflater.inflate(R.layout.view_library_list_item, null);
			}
			Book book = (Book)getItem(position);
			if (book != null) {
				updateThumbnail(book, view);
				// Mark image: library_new when the book is neither read nor closed, library_up
				// when read but neither opened nor closed, and none when opened or closed.
				if (book.mRead || book.mClosed) {
					if (book.mOpened || book.mClosed) {
						ImageView markImage = 
								(ImageView)view.findViewById(R.id.mark_image);
						markImage.setImageBitmap(null);
					} else {
						ImageView markImage =
								(ImageView)view.findViewById(R.id.mark_image);
						markImage.setImageResource(R.drawable.library_up);
					}
				} else {
					ImageView markImage =
							(ImageView)view.findViewById(R.id.mark_image);
					markImage.setImageResource(R.drawable.library_new);
				}
				TextView titleText = (TextView)view.findViewById(R.id.title_text);
				titleText.setText(book.mTitle);
				TextView authorText = (TextView)view.findViewById(R.id.author_text);
				authorText.setText(book.mAuthor);
				TextView dateText = (TextView)view.findViewById(R.id.date_text);
				dateText.setText(book.getReleasedOnString());
				TextView priceText = (TextView)view.findViewById(R.id.price_text);
				priceText.setText(book.getPriceString(mContext));
				// A recycled row is reset to its start state, command button hidden and cache
				// progress shown, before updateItem with -1 restores any stored completion.
				view.findViewById(R.id.command_button).setVisibility(View.GONE);
				view.findViewById(R.id.cache_progress).setVisibility(View.VISIBLE);
				View detailButton = view.findViewById(R.id.arrow_button);
				detailButton.setTag(book.mBookId);
				detailButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						int id = (Integer)v.getTag();
						describeBook(id);
					}
				});
			}
			updateItem(view, book, -1);
			return view;
		}
		
		private ArrayList<Book> mBooks;
		private Context mContext;
		private LayoutInflater mLayoutInflater;
	}
	
	private static class AsyncCacheHandler extends Handler {
		public AsyncCacheHandler(LibraryListActivity activity) {
			mLibraryListActivity = activity;
		}
		
		/**
		 * 51 passes arg1 to updateSize, 52 passes the Book in obj and completion in arg2 to
		 * updateItem, which finds the row by id, and 99 clears the thread reference; other codes
		 * are ignored.
		 */
		public void handleMessage(Message msg) {
			if (msg.what == 51) {
				mLibraryListActivity.updateSize(msg.arg1);
			} else if (msg.what == 52) {
				Book book = (Book)msg.obj;
				mLibraryListActivity.updateItem(null, book, msg.arg2);
			} else if (msg.what == 99) {
				mLibraryListActivity.removeThread();
			}
		}
		
		private LibraryListActivity mLibraryListActivity;
	}

	private DownloadReceiver mDownloadReceiver;
	private AsyncCacheThread mAsyncCacheThread;
	/**
	 * Last reported completion per Book object, written by updateItem from handler messages and
	 * read back when getView rebuilds a row.
	 */
	private HashMap<Book, Integer> mCompletions;
}
