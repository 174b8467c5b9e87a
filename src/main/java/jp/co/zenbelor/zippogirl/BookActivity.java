/*
 * Shows one book as swipeable page images in a ViewPager, with fading head and foot panels, a page
 * seek bar, a banner WebView and a timed slideshow. openBook loads the book whose id Preferences
 * holds, reads its pages from SQLite, installs a fresh pager adapter and queues every page with
 * DownloadService; when no book is found it asks LibraryListActivity for one. Pager swipes, seek
 * bar moves, index results and slideshow ticks all end in openPage. When its fixed flag is set,
 * openPage moves both controls under the mOnPaging guard, refreshes the page views, saves the last
 * page and queues that page. Download broadcasts received between onStart and onStop refresh
 * matching page views and the progress bar.
 */
package jp.co.zenbelor.zippogirl;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.co.zenbelor.zippogirl.data.Book;
import jp.co.zenbelor.zippogirl.data.Bookmark;
import jp.co.zenbelor.zippogirl.data.C;
import jp.co.zenbelor.zippogirl.data.Link;
import jp.co.zenbelor.zippogirl.data.Page;
import jp.co.zenbelor.zippogirl.data.Preferences;
import jp.co.zenbelor.zippogirl.misc.AsyncDeviceThread;
import jp.co.zenbelor.zippogirl.misc.DownloadReceiver;
import jp.co.zenbelor.zippogirl.misc.DownloadService;
import jp.co.zenbelor.zippogirl.misc.OpenHelper;

/**
 * Receives taps and link hits from each BookImageView, and download results from DownloadReceiver.
 */
public class BookActivity extends Activity implements BookImageView.OnEventListener, DownloadReceiver.OnEventListener {

  /**
   * Null until openBook finds the chosen book; most handlers return early while it is null.
   */
  private Book mBook;
  /**
   * Pages in adapter order; openPage reads the page for sequence n at index n - 1.
   */
  private ArrayList<Page> mPages;
  private DownloadReceiver mDownloadReceiver;
  /**
   * True until the first window focus gain, which opens the book.
   */
  private boolean mInitial;
  /**
   * Whether the banner may appear; cleared by its close corner, set again whenever the panels are
   * shown, and read by BannerClient.
   */
  private boolean mBanner;
  /**
   * Window width in pixels divided by scaledDensity; it goes into the banner URL and sets the
   * banner height.
   */
  private int mBannerSize;
  /**
   * While set, taps don't toggle the panels and page links stay hidden.
   */
  private boolean mSlideshow;
  /**
   * Set while openPage moves the pager or seek bar itself, so the change listeners those moves
   * fire don't call openPage again.
   */
  private boolean mOnPaging;
  /**
   * Posts slideshow ticks on the main thread; onStop drops them.
   */
  private Handler mSlideshowHandler;

  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // The banner layout, and the banner size the first page's banner URL carries, are recomputed
    // on every focus change. The book is opened on the first focus gain only, not in onCreate.
    onPanelVisibilityChanged(View.VISIBLE);
    if (mInitial) {
      mInitial = false;
      openBook();
    }
  }

  /**
   * Back during a slideshow only stops it and hides the panels. Otherwise the activity finishes
   * and its task moves back, and false reports the key as not handled. Other keys get default
   * handling.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result = true;
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (mSlideshow) {
        mSlideshow = false;
        fadeOutPanel();
      } else {
        finish();
        moveTaskToBack(true);
        result = false;
      }
    } else {
      result = super.onKeyDown(keyCode, event);
    }
    return result;
  }

  /**
   * The head panel's visibility decides the direction of the toggle, and both panels always change
   * together.
   */
  public void onTapAction() {
    if (mSlideshow) {
      return;
    }
    if (findViewById(R.id.head_panel).getVisibility() == View.VISIBLE) {
      fadeOutPanel();
    } else {
      fadeInPanel();
    }
  }

  /**
   * A new MediaPlayer plays the click sound once it is prepared and releases itself on completion;
   * if loading the asset throws, it is released at once. The link's mStatement opens as a URI
   * whether or not the sound loaded.
   */
  public void onLinkAction(Link link) {
    MediaPlayer mediaPlayer = new MediaPlayer();
    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      public void onPrepared(MediaPlayer mp) {
        mp.start();
      }
    });
    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      public void onCompletion(MediaPlayer mp) {
        mp.release();
      }
    });
    try {
      AssetFileDescriptor afd = getResources().getAssets().openFd("link_sound.mp3");
      mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      afd.close();
      mediaPlayer.prepareAsync();
    } catch (Exception e) {
      Log.d("DBG", e.toString());
      mediaPlayer.release();
    }
    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.mStatement)));
  }

  /**
   * Broadcasts for another book, or arriving before any book is open, are ignored; book_id
   * defaults to 0.
   */
  public void onDownloadSuccess(Intent intent) {
    if (mBook == null) {
      return;
    }
    int bookId = intent.getIntExtra("book_id", 0);
    if (bookId != mBook.mBookId) {
      return;
    }
    int pageId = intent.getIntExtra("page_id", 0);
    BookPagerView pager = (BookPagerView)findViewById(R.id.book_pager);
    BookImageView current = (BookImageView)pager.getCurrentPageView();
    int childCount = pager.getChildCount();
    // Only views the pager holds right now are refreshed; views for other pages are built fresh
    // when the adapter instantiates them.
    for (int i = 0; i < childCount; i++) {
      View child = pager.getChildAt(i);
      if (!(child instanceof BookImageView)) {
        continue;
      }
      BookImageView bookImageView = (BookImageView)child;
      if (bookImageView.getPage().mPageId != pageId) {
        continue;
      }
      bookImageView.update(false);
    }
    // The check uses the visible page, not the downloaded one, so the spinner hides only once the
    // shown page is on disk.
    File cacheDirectory = getFileStreamPath(Book.getCacheDirectory(mBook.mBookId));
    File cacheFile = new File(cacheDirectory, Book.getPageCacheFile(current.getPage().mSequence));
    if (cacheFile.exists()) {
      findViewById(R.id.progress_box).setVisibility(View.GONE);
    }
    ProgressBar progressBar = (ProgressBar)findViewById(R.id.download_progress);
    // Progress counts pages no longer queued; with 20 pages and 5 entries left the bar reads 15 of
    // 20.
    int queueEntries = DownloadService.countQueueEntries();
    if (queueEntries == 0) {
      progressBar.setVisibility(View.GONE);
    } else {
      progressBar.setMax(mBook.mPageCount);
      progressBar.setProgress(mBook.mPageCount - queueEntries);
      progressBar.setVisibility(View.VISIBLE);
    }
  }

  public void onDownloadFailuer(Intent intent) {
  }

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_book);
    mBook = null;
    mPages = null;
    mDownloadReceiver = new DownloadReceiver(this);
    mInitial = true;
    mBanner = true;
    mSlideshow = false;
    mOnPaging = false;
    mSlideshowHandler = new Handler();
    ViewPager pager = (ViewPager)findViewById(R.id.book_pager);
    // While a swipe runs, onPageSelected updates only the page label. Once scrolling settles to
    // idle, the full openPage runs for getCurrentItem() + 1, so position 0 is sequence 1.
    pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      public void onPageSelected(int position) {
        if (!mOnPaging) {
          openPage(position + 1, false);
        }
      }
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }
      public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
          ViewPager pager = (ViewPager)findViewById(R.id.book_pager);
          openPage(pager.getCurrentItem() + 1, true);
        }
      }
    });
    findViewById(R.id.download_progress).setVisibility(View.GONE);
    ((SeekBar)findViewById(R.id.page_seeker)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onStartTrackingTouch(SeekBar seekBar) {
      }
      public void onStopTrackingTouch(SeekBar seekBar) {
        if (!mOnPaging) {
          openPage(seekBar.getProgress() + 1, true);
        }
      }
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!mOnPaging) {
          openPage(progress + 1, false);
        }
      }
    });
    findViewById(R.id.library_button).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        Intent intent = new Intent(BookActivity.this, LibraryListActivity.class);
        // Shares request code 2 with openBook; the result code carries the chosen book id.
        startActivityForResult(intent, 2);
      }
    });
    findViewById(R.id.index_button).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        if (mBook == null) {
          return;
        }
        Intent intent = null;
        // Style 3 opens the photo grid index, any other style the page list; both answer with a
        // page sequence under code 3.
        if (mBook.mStyle == 3) {
          intent = new Intent(BookActivity.this, IndexPhotoGridActivity.class);
        } else {
          intent = new Intent(BookActivity.this, IndexPageListActivity.class);
        }
        intent.putExtra("book_id", mBook.mBookId);
        startActivityForResult(intent, 3);
      }
    });
    findViewById(R.id.reload_button).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
      }
    });
    findViewById(R.id.information_button).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        Intent intent = new Intent(BookActivity.this, InformationActivity.class);
        startActivity(intent);
      }
    });
    findViewById(R.id.bookmark_button).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        onBookmarkButton();
      }
    });
    findViewById(R.id.facebook_button).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        // If no app handles the app URI, startActivity throws ActivityNotFoundException and the
        // website opens instead.
        try {
          Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://feed"));
          startActivity(appIntent);
        } catch (Exception e) {
          Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com"));
          startActivity(webIntent);
        }
      }
    });
    findViewById(R.id.twitter_button).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        try {
          Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://post?message=%40example_app%20"));
          startActivity(appIntent);
        } catch (Exception e) {
          Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.twitter.com"));
          startActivity(webIntent);
        }
      }
    });
    findViewById(R.id.slideshow_button).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        if (mBook == null) {
          return;
        }
        // The flag is set before fading the panels, so taps during the fade can't bring them back;
        // the first page advance comes after 5000 ms.
        mSlideshow = true;
        fadeOutPanel();
        findViewById(R.id.book_banner).setVisibility(View.GONE);
        startSlideshow();
      }
    });
    WebView bannerView = (WebView)findViewById(R.id.book_banner);
    bannerView.setWebViewClient(new BannerClient());
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  /**
   * The receiver is registered only while the activity is started, matching the unregister in
   * onStop.
   */
  protected void onStart() {
    super.onStart();
    IntentFilter filter = new IntentFilter("jp.co.zenbelor.zippogirl.misc.DownloadService");
    registerReceiver(mDownloadReceiver, filter);
    // A slideshow stopped with the activity goes on when it starts again.
    if (mSlideshow) {
      startSlideshow();
    }
  }

  protected void onStop() {
    super.onStop();
    unregisterReceiver(mDownloadReceiver);
    // mSlideshow stays set here, so the slideshow resumes on the next onStart.
    mSlideshowHandler.removeCallbacksAndMessages(null);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    // A result code of 0, which is also RESULT_CANCELED, means no book was picked. A failed save
    // is ignored, leaving the choice only in the in-memory Preferences.
    case 2:
      if (resultCode != 0) {
        Preferences.getInstance().mBookId = resultCode;
        try { Preferences.getInstance().save(this); } catch (Exception e) {}
        openBook();
      }
      break;
    case 3:
      // The result code is a page sequence, accepted only within 1 to mPageCount; RESULT_OK (-1)
      // falls outside this range and is dropped.
      if (resultCode != 0) {
        if (resultCode >= 1 && resultCode <= mBook.mPageCount) {
          openPage(resultCode, true);
        }
      }
      break;
    }
  }

  /**
   * Builds one BookImageView per page when the pager asks for it, and reports 0 pages while the
   * list is null.
   */
  private class ItemAdapter extends PagerAdapter {

    private BookActivity mActivity;
    private BookImageView.OnEventListener mOnEventListener;
    private ArrayList<Page> mPages;

    public ItemAdapter(BookActivity activity, BookImageView.OnEventListener onEventListener, ArrayList<Page> pages) {
      mActivity = activity;
      mOnEventListener = onEventListener;
      mPages = pages;
    }

    @Override
    public int getCount() {
      return mPages != null ? mPages.size() : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      BookImageView bookImageView = null;
      // An out-of-range position adds nothing and returns null.
      if (position >= 0 && position < mPages.size()) {
        Page page = mPages.get(position);
        bookImageView = new BookImageView(mActivity, mOnEventListener, page);
        container.addView(bookImageView);
      }
      return bookImageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View)object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      // instantiateItem returns the view itself as the key, so a view matches only its own object.
      return object.equals(view);
    }
  }

  /**
   * A stored id of 0, or an id not found in the database, sends the user to the library picker and
   * opens nothing. On success the last page is clamped into range: 0 becomes 1, and 25 in a
   * 20-page book becomes 20. The book is marked read and opened and saved before the database
   * closes.
   */
  private void openBook() {
    OpenHelper openHelper = new OpenHelper(this);
    SQLiteDatabase db = openHelper.getWritableDatabase();
    int bookId = Preferences.getInstance().mBookId;
    if (bookId != 0) {
      mBook = Book.get(db, bookId);
    } else {
      mBook = null;
    }
    if (mBook == null) {
      Intent intent = new Intent(this, LibraryListActivity.class);
      startActivityForResult(intent, 2);
    } else {
      mPages = Page.collect(db, mBook.mBookId);
      ((TextView)findViewById(R.id.title_text)).setText(mBook.mTitle);
      findViewById(R.id.download_progress).setVisibility(View.GONE);
      ViewPager pager = (ViewPager)findViewById(R.id.book_pager);
      ItemAdapter itemAdapter = new ItemAdapter(this, this, mPages);
      pager.setAdapter(itemAdapter);
      pager.invalidate();
      mBook.mLastPage = Math.max(mBook.mLastPage, 1);
      mBook.mLastPage = Math.min(mBook.mLastPage, mBook.mPageCount);
      mBook.mRead = true;
      mBook.mOpened = true;
      mBook.save(db);
    }
    db.close();
    openHelper.close();
    // openPage opens its own helper, so it runs after this database is closed.
    if (mBook != null) {
      openPage(mBook.mLastPage, true);
      // The queue is rebuilt on every open. One entry goes in per page, and only the page matching
      // mLastPage gets the true flag.
      DownloadService.clearQueue();
      for (Page page : mPages) {
        if (page.mSequence == mBook.mLastPage) {
          DownloadService.add(this, 2, mBook, page, true);
        } else {
          DownloadService.add(this, 2, mBook, page, false);
        }
      }
      // The device thread starts only once GCMIntentService holds a registration id.
      if (GCMIntentService.mRegistrationId != null) {
        AsyncDeviceThread asyncDeviceThread = new AsyncDeviceThread(mBook);
        asyncDeviceThread.start();
      }
    }
  }

  /**
   * Takes a 1-based sequence; the pager item and seek bar progress are sequence - 1. Without
   * fixed, only the page label changes.
   */
  private void openPage(int sequence, boolean fixed) {
    if (mBook == null) {
      return;
    }
    BookPagerView pager = (BookPagerView)findViewById(R.id.book_pager);
    if (fixed) {
      // Guards against onPageSelected, fired by this move, calling back into openPage.
      mOnPaging = true;
      pager.setCurrentItem(sequence - 1, true);
      mOnPaging = false;
    }
    BookImageView current = (BookImageView)pager.getCurrentPageView();
    TextView pageCountText = (TextView)findViewById(R.id.page_text);
    pageCountText.setText(String.format("%d/%d", sequence, mBook.mPageCount));
    if (fixed) {
      mOnPaging = true;
      SeekBar seeker = (SeekBar)findViewById(R.id.page_seeker);
      // A max of pageCount - 1 maps progress 0 to 19 onto sequences 1 to 20 in a 20-page book.
      seeker.setMax(mBook.mPageCount - 1);
      seeker.setProgress(sequence - 1);
      mOnPaging = false;
    }
    if (fixed) {
      int childCount = pager.getChildCount();
      for (int i = 0; i < childCount; i++) {
        // Links are hidden on every child. The current view gets update(false) only when it
        // already holds the sequence; every other child gets update(true).
        BookImageView child = (BookImageView)pager.getChildAt(i);
        child.hideLinks();
        if (child != current || child.getPage().mSequence != sequence) {
          child.update(true);
        }
      }
      if (current.getPage().mSequence == sequence) {
        current.update(false);
      }
      if (!mSlideshow) {
        current.showLinks();
      }
      // The spinner box shows while the visible page has no cache file; onDownloadSuccess hides it
      // once the file arrives.
      File cacheDirectory = getFileStreamPath(Book.getCacheDirectory(mBook.mBookId));
      File cacheFile = new File(cacheDirectory, Book.getPageCacheFile(current.getPage().mSequence));
      if (cacheFile.exists()) {
        findViewById(R.id.progress_box).setVisibility(View.GONE);
      } else {
        findViewById(R.id.progress_box).setVisibility(View.VISIBLE);
      }
    }
    if (fixed) {
      View bookmarkButton = findViewById(R.id.bookmark_button);
      // A nonzero mMarkedAt means the page is bookmarked, so the button offers removal.
      if (current.getPage().mMarkedAt != 0) {
        bookmarkButton.setBackgroundResource(R.drawable.book_bookmark_remove_button);
      } else {
        bookmarkButton.setBackgroundResource(R.drawable.book_bookmark_add_button);
      }
    }
    if (fixed && !mSlideshow) {
      WebView bannerView = (WebView)findViewById(R.id.book_banner);
      // The banner reloads on each full page open outside a slideshow. A touch in the top-right
      // square, whose side is book_banner_close_button_size, hides it and is consumed. With a 720
      // px wide view and a 48 px size, that is x at least 672 and y at most 48; other touches
      // reach the WebView.
      bannerView.loadUrl(C.getBannerUrl(mBook.mBookId, mBannerSize));
      bannerView.setOnTouchListener(new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent event) {
          Resources resources = getResources();
          int closeButtonSize = resources.getDimensionPixelSize(R.dimen.book_banner_close_button_size);
          if (event.getX() >= view.getWidth() - closeButtonSize && event.getY() <= closeButtonSize) {
            view.setVisibility(View.GONE);
            mBanner = false;
            return true;
          }
          return false;
        }
      });
    }
    if (fixed) {
      OpenHelper openHelper = new OpenHelper(this);
      // Saving the last page here lets openBook resume at it, and the slideshow advances from it.
      mBook.mLastPage = sequence;
      mBook.save(openHelper.getWritableDatabase());
      openHelper.close();
    }
    if (fixed) {
      // The page just opened is queued with the true flag.
      Page page = mPages.get(sequence - 1);
      DownloadService.add(this, 2, mBook, page, true);
    }
  }

  private void startSlideshow() {
    mSlideshowHandler.postDelayed(new Runnable() {
      public void run() {
        if (mSlideshow) {
          // Advances one page every 5000 ms and wraps from the last page back to 1. Each tick
          // schedules the next one until mSlideshow is cleared or the activity stops.
          int sequence = mBook.mLastPage + 1;
          if (sequence > mBook.mPageCount) {
            sequence = 1;
          }
          openPage(sequence, true);
          startSlideshow();
        }
      }
    }, 5000);
  }

  /**
   * The panels become visible as the fade starts so it can be seen; when it ends, the banner moves
   * above the foot panel and shows again. One Animation object drives both panels.
   */
  private void fadeInPanel() {
    Animation animation = AnimationUtils.loadAnimation(this, R.anim.overlay_fade_in);
    animation.setAnimationListener(new Animation.AnimationListener() {
      public void onAnimationStart(Animation animation) {
        findViewById(R.id.head_panel).setVisibility(View.VISIBLE);
        findViewById(R.id.foot_panel).setVisibility(View.VISIBLE);
      }
      public void onAnimationRepeat(Animation animation) {
      }
      public void onAnimationEnd(Animation animation) {
        onPanelVisibilityChanged(View.VISIBLE);
      }
    });
    findViewById(R.id.head_panel).startAnimation(animation);
    findViewById(R.id.foot_panel).startAnimation(animation);
  }

  /**
   * The panels stay laid out until the fade ends, then go GONE and the banner drops to the bottom.
   */
  private void fadeOutPanel() {
    Animation animation = AnimationUtils.loadAnimation(this, R.anim.overlay_fade_out);
    animation.setAnimationListener(new Animation.AnimationListener() {
      public void onAnimationStart(Animation animation) {
      }
      public void onAnimationRepeat(Animation animation) {
      }
      public void onAnimationEnd(Animation animation) {
        findViewById(R.id.head_panel).setVisibility(View.GONE);
        findViewById(R.id.foot_panel).setVisibility(View.GONE);
        onPanelVisibilityChanged(View.GONE);
      }
    });
    findViewById(R.id.head_panel).startAnimation(animation);
    findViewById(R.id.foot_panel).startAnimation(animation);
  }

  /**
   * The banner height scales the base dimension by width over the bucket reached, 1024, 768, 480
   * or else 320. A 1080 px window at scaledDensity 3.0 gives 360, which falls in the 320 bucket,
   * so a 150 px base becomes 168 px.
   */
  private void onPanelVisibilityChanged(int visibility) {
    DisplayMetrics displayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    mBannerSize = (int)(displayMetrics.widthPixels / displayMetrics.scaledDensity);
    Resources resources = getResources();
    float bannerSize = resources.getDimensionPixelSize(R.dimen.book_banner_height);
    int bannerHeight;
    if (mBannerSize >= 1024) {
      bannerHeight = (int)((float)mBannerSize / 1024 * bannerSize);
    } else if (mBannerSize >= 768) {
      bannerHeight = (int)((float)mBannerSize / 768 * bannerSize);
    } else if (mBannerSize >= 480) {
      bannerHeight = (int)((float)mBannerSize / 480 * bannerSize);
    } else {
      bannerHeight = (int)((float)mBannerSize / 320 * bannerSize);
    }
    View bannerView = findViewById(R.id.book_banner);
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bannerHeight);
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    if (visibility == View.VISIBLE) {
      layoutParams.addRule(RelativeLayout.ABOVE, R.id.foot_panel);
    } else {
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    }
    bannerView.setLayoutParams(layoutParams);
    // Showing the panels also undoes a banner close.
    if (visibility == View.VISIBLE) {
      bannerView.setVisibility(View.VISIBLE);
      mBanner = true;
    }
  }

  /**
   * Marks or unmarks the visible page depending on its mMarkedAt. The button art is then picked
   * from mMarkedAt as read after the call.
   */
  private void onBookmarkButton() {
    if (mBook == null) {
      return;
    }
    BookPagerView pager = (BookPagerView)findViewById(R.id.book_pager);
    BookImageView current = (BookImageView)pager.getCurrentPageView();
    Page page = current.getPage();
    OpenHelper openHelper = new OpenHelper(this);
    if (page.mMarkedAt == 0) {
      Bookmark.mark(openHelper.getWritableDatabase(), page);
    } else {
      Bookmark.unmark(openHelper.getWritableDatabase(), page);
    }
    openHelper.close();
    View bookmarkButton = findViewById(R.id.bookmark_button);
    if (page.mMarkedAt != 0) {
      bookmarkButton.setBackgroundResource(R.drawable.book_bookmark_remove_button);
    } else {
      bookmarkButton.setBackgroundResource(R.drawable.book_bookmark_add_button);
    }
  }

  /**
   * Link clicks inside the banner open in an external viewer. The view hides while a page loads
   * and reappears on finish only while mBanner is set, so a closed banner stays hidden across
   * reloads.
   */
  private class BannerClient extends WebViewClient {

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      return true;
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      view.setVisibility(View.GONE);
    }

    public void onPageFinished(WebView view, String url) {
      if (mBanner) {
        view.setVisibility(View.VISIBLE);
      }
    }
  }
}
