/*
 * Downloads book thumbnails and pages into each book's cache directory through a static queue that
 * callers fill with add. watchQueue marks a waiting entry in progress and starts this
 * IntentService with that entry's details. onHandleIntent then writes into a temporary private
 * file, renames it into place, broadcasts the outcome under ACTION, drops the entry and calls
 * watchQueue for the next one. Removing an entry, for example with clearQueue, cancels its
 * download at the next chunk, and a cancelled download sends no broadcast. A page arrives as a
 * series of cells, each saved and announced on its own before the page file itself.
 */
package jp.co.zenbelor.zippogirl.misc;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import jp.co.zenbelor.zippogirl.data.Book;
import jp.co.zenbelor.zippogirl.data.C;
import jp.co.zenbelor.zippogirl.data.Page;
import jp.co.zenbelor.zippogirl.data.Preferences;

public class DownloadService extends IntentService {

	public static final String 			ACTION = "jp.co.zenbelor.zippogirl.misc.DownloadService";
    /**
     * Temporary name for the file being written; an IntentService handles its intents one at a
     * time, so two downloads of this service never write it at once.
     */
    private static final String 		FILENAME = "_dl_";
    
    /**
     * Waiting and running entries in order; the first entry not in progress is started next. It is
     * read and changed only under the class lock, by the static synchronized methods and the
     * synchronized blocks in isInQueue and removeTarget.
     */
    private static ArrayList<Entry> 	mQueue = new ArrayList<Entry>();
    
    /**
     * Copied from the current intent's extras at the start of onHandleIntent; the download methods
     * read these fields rather than the intent.
     */
    private int 						mResourceType;
    private int							mBookId;
    private int							mPageId;
    private int							mPageSequence;
    private String						mPageFormat;
    private String						mUrlString;
    private String 						mTargetFile;
    
    /**
     * One queued download; a page id of 0 marks a download not tied to a page, such as a
     * thumbnail.
     */
    private static class Entry {
    	public int						mResourceType;
    	public int						mBookId;
    	public int						mPageId;
    	public int						mPageSequence;
    	public String					mPageFormat;
    	public String					mUrlString;
    	public String 					mTargetPath;
    	public boolean 					mInProgress;
    	
    	public Entry(int resourceType, Book book, Page page, String urlString, File targetFile) {
    		this.mResourceType = resourceType;
    		this.mBookId = book.mBookId;
    		if (page != null) {
    			this.mPageId = page.mPageId;
    			this.mPageSequence = page.mSequence;
    			this.mPageFormat = page.mFormat;
    		} else {
    			this.mPageId = 0;
    			this.mPageSequence = 0;
    			this.mPageFormat = null;
    		}
    		this.mUrlString = urlString;
    		this.mTargetPath = targetFile.getAbsolutePath();
    		this.mInProgress = false;
    	}
    	
    	/**
    	 * Matches on resource type and book; a null page matches only entries whose page id is 0.
    	 */
    	public boolean isMatched(int resourceType, Book book, Page page) {
    		return (resourceType == this.mResourceType) && (book.mBookId == this.mBookId) 
    				&& ((page == null && this.mPageId == 0) || (page != null && page.mPageId == this.mPageId));
    	}

    	/**
    	 * Form used by the running service, which knows only the ids carried by its intent.
    	 */
    	public boolean isMatched(int resourceType, int bookId, int pageId) {
    		return (resourceType == this.mResourceType) && (bookId == this.mBookId) 
    				&& (pageId == this.mPageId);
    	}
    }
    
    /**
     * Queues a book's thumbnail (type 1) or one page (type 2) and returns true when an entry was
     * added or moved. It returns false for any other type, for type 2 with a null page, for a file
     * already in the cache, for an entry already running, and for a waiting duplicate when isPrior
     * is false. With isPrior, a waiting duplicate is moved to the front rather than added again.
     */
    public static synchronized boolean add(Context context, int resourceType, Book book, Page page, boolean isPrior) {
    	File 			dir = context.getFileStreamPath(Book.getCacheDirectory(book.mBookId));
    	File 			file = null;
    	String 			urlString = null;
    	
    	if (resourceType == 1) {
    		file = new File(dir, Book.getThumbnailCacheFile());
    		urlString = C.getThumbnailUrl(book.mBookId);
    	} else if (resourceType == 2) {
    		if (page != null) {
        		// The stored window width and height are passed with the page id when the page URL
        		// is built.
        		Point 		windowSize = Preferences.getInstance().mWindowSize;
        		file = new File(dir, Book.getPageCacheFile(page.mSequence));
        		urlString = C.getPageUrl(page.mPageId, windowSize.x, windowSize.y);
    		}
    	}

    	if (file != null) {
    		if (urlString != null) {
    			// Only the file's presence counts as cached; a page file is written only after all
    			// its cells have been saved.
    			if (!file.exists()) {	// not yet in cache
    				boolean 	found = false;
    				Entry		target = null;

    				for (Entry e : mQueue) {
    					if (e.isMatched(resourceType, book, page)) {	// already in queue
    						if (!e.mInProgress) {
    							if (isPrior) {
    								target = e;
    								break;
    							} else {
    								found = true;
    								break;
    							}
    						} else {
    							/*
    							 * already in progress.
    							 */
    							return false;
    						}
    					}
    				}
    				
    				// A new entry goes to the front or the back; either way, watchQueue may start
    				// it at once if fewer than two entries are running.
    				if (!found) {
    					if (target != null) {
    						mQueue.remove(target);
    						mQueue.add(0, target);
    					} else {
	    					Entry 	e = new Entry(resourceType, book, page, urlString, file);
	    					if (isPrior) {
	    						mQueue.add(0, e);	// add to the top of the queue
	    					} else {
	    						mQueue.add(e);
	    					}
    					}
    					
    					watchQueue(context);
    					return true;
    				} else {
    					return false;
    				}
    			}
    		}
    	}
    	
    	return false;
    }

    /**
     * Clearing also cancels running downloads, which poll isInQueue on every chunk and stop
     * without a broadcast.
     */
    public static synchronized void clearQueue() {
    	mQueue.clear();
    }
    
    public static synchronized int countQueueEntries() {
    	return mQueue.size();
    }
    
    /**
     * Starts the first waiting entry unless two are already in progress, and marks it in progress
     * as it is started. The service handles intents in turn, so a second started entry waits in
     * the service's own intent queue until the first one finishes.
     */
    private static synchronized void watchQueue(Context context) {
    	int				n = 0;
    	Entry			next = null;
    	
    	for (Entry e : mQueue) {
    		if (e.mInProgress) {
    			n += 1;
    		} else {
    			if (next == null) {
    				next = e;
    			}
    		}
    	}
    	
    	if (n >= 2) {
    		Log.d("DS", "2 services already executed.");
    	} else {
    		// A queue that is empty or holds only running entries starts nothing.
    		if (next != null) {
    			Intent			intent = new Intent(context, DownloadService.class);
    			
    			intent.putExtra("resource_type", next.mResourceType);
    			intent.putExtra("book_id", next.mBookId);
    			intent.putExtra("page_id", next.mPageId);
    			intent.putExtra("page_sequence", next.mPageSequence);
    			intent.putExtra("page_format", next.mPageFormat);
    			intent.putExtra("download_url", next.mUrlString);
    			intent.putExtra("target_file", next.mTargetPath);
    			context.startService(intent);
    			next.mInProgress = true;
    			
    			Log.d("DS", "new service entried.");
    		}
    	}
    }

    public DownloadService() {
        super(DownloadService.ACTION);
    }
    
    /**
     * Runs on the service's worker thread, once for each started entry.
     */
    @Override
    protected void onHandleIntent(Intent intent){
    	Log.d("XePub", "onHandleIntent()");

    	mResourceType = intent.getIntExtra("resource_type", 0);
    	mBookId = intent.getIntExtra("book_id", 0);
    	mPageId = intent.getIntExtra("page_id", 0);
    	mPageSequence = intent.getIntExtra("page_sequence", 0);
        mPageFormat = intent.getStringExtra("page_format");
        mUrlString = intent.getStringExtra("download_url");
        mTargetFile = intent.getStringExtra("target_file");
        
        // A null format, pdf and mp4 are stored as one plain file; any other format arrives as
        // cells.
        boolean 		plainFile = mPageFormat == null || mPageFormat.compareTo("pdf") == 0 
        		|| mPageFormat.compareTo("mp4") == 0;
        
        if (plainFile) {
        	downloadPlainFile();
        } else {
        	downloadPageFile();
        }

        // Starts the next waiting entry whether this download succeeded, failed or was cancelled.
        watchQueue(getApplicationContext());
    }

    /**
     * Streams the body into the temporary file and, on success, renames it onto the target path.
     */
    private void downloadPlainFile() {
    	FileOutputStream 	fos = null;
        BufferedOutputStream bos = null;
        String 				error = null;
        boolean 			succeeded = false;
        
        boolean 			inQueue = true;
        try {
            fos = openFileOutput(DownloadService.FILENAME, Context.MODE_PRIVATE);
            bos = new BufferedOutputStream(fos, 8192);

            byte[] 			buffer = new byte[8192];
            int 			readBytes;

            Downloader 		downloader = new Downloader();
            downloader.open(mUrlString);
            while ((readBytes = downloader.read(buffer)) >= 0) {
            	// Checked before each chunk is written; if the entry has left the queue, the
            	// partial file is abandoned and nothing is broadcast or removed.
            	inQueue = isInQueue();
            	if (!inQueue) {
            		break;
            	}
                if (readBytes > 0) {
                    bos.write(buffer, 0, readBytes);
                }
            }
            bos.flush();
            bos.close();
            bos = null;
            fos.close();
            fos = null;

            // After a cancel the server's answer is not read, so succeeded stays false.
            if (inQueue) {
	            succeeded = downloader.isSucceeded();
	            if (!succeeded) {
	                error = downloader.getError();
	            }
            }
        } catch (Exception e) {
            error = e.getLocalizedMessage();
            succeeded = false;
        }
        
        // A failure, unlike a cancel, leaves inQueue true, so it is broadcast too, with
        // download_result false and the error text.
        if (inQueue) {
	        File 	file = new File(mTargetFile);
			File 	tempFile = getFileStreamPath(DownloadService.FILENAME);
			if (succeeded) {
				// On failure the temporary file keeps its name and is overwritten by the next
				// download.
				tempFile.renameTo(file);
			}
			
			Intent 	localIntent = new Intent(DownloadService.ACTION);
			localIntent.putExtra("resource_type", mResourceType);
			localIntent.putExtra("book_id", mBookId);
			localIntent.putExtra("page_id", mPageId);
			localIntent.putExtra("page_sequence", mPageSequence);
			localIntent.putExtra("download_result", succeeded);
			localIntent.putExtra("download_error", error);
			sendBroadcast(localIntent);
			
			removeTarget();
        } else {
            Log.d("DownloadService.onHandleIntent", String.format("%s download cancelled", mTargetFile));
        }

        // Still set only when an exception struck before the streams were closed above.
        if (bos != null) {
            try {
                bos.close();
            } catch (Exception e) {
            }
        }
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads the page body as a run of cells, each a 7-byte header followed by its payload, and
     * saves and announces each payload as its own cell file. A non-null bos means a payload is
     * being written; null means header bytes are expected. byteCount and byteRead carry over
     * between chunks, so a header or a payload may be split across reads.
     */
    private void downloadPageFile() {
    	File 				dir = getFileStreamPath(Book.getCacheDirectory(mBookId));
    	FileOutputStream 	fos = null;
        BufferedOutputStream bos = null;
        String 				error = null;
        boolean 			succeeded = false;
        
        boolean 			inQueue = true;
        try {
            fos = openFileOutput(DownloadService.FILENAME, Context.MODE_PRIVATE);
            bos = new BufferedOutputStream(fos, 8192);

            byte[] 			buffer = new byte[8192];
            byte[] 			header = new byte[7];
            // byteCount counts header bytes gathered so far, and byteRead counts payload bytes of
            // the current cell, which also set the XOR key.
            int 			byteCount = 0, byteRead = 0, readBytes, count;
            int				scale = 0, col = 0, row = 0, size = 0, outsize, c;
            Downloader 		downloader = new Downloader();
            downloader.open(mUrlString);
            while ((readBytes = downloader.read(buffer)) >= 0) {
            	inQueue = isInQueue();
            	if (!inQueue) {
            		break;
            	}

            	count = 0;
            	// One chunk can end one cell and begin the next, so the loop alternates between
            	// payload and header until the chunk is used up.
            	while (count < readBytes) {
	            	if (bos != null) {
	            		// Takes no more than the cell still needs: with size 10000, byteRead 8000
	            		// and 8192 bytes left in the chunk, 2000 are written and the other 6192
	            		// start the next header.
	            		outsize = Math.min((size - byteRead), readBytes - count);
	            		if (outsize > 0) {
		                    for (c = 0; c < outsize; c += 1) {
		                    	// Each payload byte is XORed with 112 plus its offset in the cell
		                    	// modulo 16, so offsets 0, 15 and 16 use 112, 127 and 112; offsets
		                    	// count from the start of the cell, not the chunk.
		                    	buffer[count + c] ^= ((byteRead + c) % 16 + 112);
		                    }
		
	            			byteRead += outsize;
	            			bos.write(buffer, count, outsize);
	            			count += outsize;
	            		}
	            		
	            		// A finished cell is renamed to its cell file name and announced with its
	            		// scale, column and row, and the following bytes are read as a header.
	            		if (byteRead == size) {
	            			bos.flush();
	            			bos.close();
	            			bos = null;
	
	                        fos.close();
	                        fos = null;
	                        
	                        String cellName = Book.getPageCellCacheFile(mPageSequence, mPageFormat, scale, col, row);
	                    	File cellFile = new File(dir, cellName);
	        				File tempFile = getFileStreamPath(DownloadService.FILENAME);
	        				tempFile.renameTo(cellFile);
	        				
	        				Intent localIntent = new Intent(DownloadService.ACTION);
	        				localIntent.putExtra("resource_type", mResourceType);
	        				localIntent.putExtra("book_id", mBookId);
	        				localIntent.putExtra("page_id", mPageId);
	        				localIntent.putExtra("page_sequence", mPageSequence);
	        				localIntent.putExtra("cell_scale", scale);
	        				localIntent.putExtra("cell_column", col);
	        				localIntent.putExtra("cell_row", row);
	        				localIntent.putExtra("download_result", true);
	        				localIntent.putExtra("download_error", (String) null);
	        				sendBroadcast(localIntent);
	            		}
	            	} else {
	            		// cell header: scale, column, row, then little-endian size
	                	while ((byteCount < 7) && (count < readBytes)) {
	                		header[byteCount++] = buffer[count++];
	                	}
	                	
	                	if (byteCount == 7) {
	                		byteCount = 0;
	                		byteRead = 0;
	                		// Header bytes are signed, so a value above 127 comes out negative.
	                		scale = header[0];
	                		col = header[1];
	                		row = header[2];
	                		ByteBuffer 		buf = ByteBuffer.allocate(4);
	                		buf.order(ByteOrder.LITTLE_ENDIAN);
	                		buf.put(header, 3, 4);
	                		buf.rewind();
	                		size = buf.getInt();
	                		
	                        // A cell whose size is zero or less opens no file and is never saved
	                        // or announced; the next bytes are read as another header.
	                        if (size > 0) {
	                            fos = openFileOutput(DownloadService.FILENAME, Context.MODE_PRIVATE);
	                            bos = new BufferedOutputStream(fos, 8192);
	                        }
	                	}
	            	}
            	}
            }

            // Closes a cell left unfinished when the stream ended or was cancelled; its partial
            // temporary file is not renamed.
            if (bos != null) {
                bos.flush();
                bos.close();
                bos = null;
            }
            if (fos != null) {
                fos.close();
                fos = null;
            }

            if (inQueue) {
	            succeeded = downloader.isSucceeded();
	            if (succeeded) {
		        	// Opening with MODE_PRIVATE empties the temporary file, so the page target
		        	// becomes an empty marker; add and the cache percentage in AsyncCacheThread
		        	// treat its presence as the page being cached.
		        	FileOutputStream file = openFileOutput(DownloadService.FILENAME, Context.MODE_PRIVATE);
		        	file.close();
		        	
		        	File pageFile = new File(mTargetFile);
					File tempFile = getFileStreamPath(DownloadService.FILENAME);
					tempFile.renameTo(pageFile);
	            } else {
	                error = downloader.getError();
	            }
            }
        } catch (Exception e) {
            error = e.getLocalizedMessage();
            succeeded = false;
        }
        
        // This final broadcast carries no cell extras; on success it follows one broadcast for
        // each saved cell.
        if (inQueue) {
			Intent 	localIntent = new Intent(DownloadService.ACTION);
			localIntent.putExtra("resource_type", mResourceType);
			localIntent.putExtra("book_id", mBookId);
			localIntent.putExtra("page_id", mPageId);
			localIntent.putExtra("page_sequence", mPageSequence);
			localIntent.putExtra("download_result", succeeded);
			localIntent.putExtra("download_error", error);
			sendBroadcast(localIntent);
			
			removeTarget();
        } else {
            Log.d("DownloadService.onHandleIntent", String.format("%s download cancelled", mTargetFile));
        }

        if (bos != null) {
            try {
                bos.close();
            } catch (Exception e) {
            }
        }
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
            }
        }
    }
    
    /**
     * Tells whether this download's entry is still queued, which is how a cancel reaches the
     * worker thread.
     */
    private boolean isInQueue() {
    	boolean 		result = false;
    	
    	// The queue is shared with the UI thread; every use of it holds the class lock.
    	synchronized (DownloadService.class) {
	    	for (Entry e : mQueue) {
	    		if (e.isMatched(mResourceType, mBookId, mPageId)) {
	    			result = true;
	    			break;
	    		}
	    	}
    	}
    	
    	return result;
    }
    
    /**
     * Drops this download's entry; if it is already gone, nothing is removed.
     */
    private void removeTarget() {
    	Entry 		target = null;

    	synchronized (DownloadService.class) {
	    	for (Entry e : mQueue) {
	    		if (e.isMatched(mResourceType, mBookId, mPageId)) {
	    			target = e;
	    			break;
	    		}
	    	}

			mQueue.remove(target);
    	}
    }
}
