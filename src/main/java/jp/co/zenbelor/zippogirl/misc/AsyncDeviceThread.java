/*
 * Sends one request on its own thread to the URL C.getDeviceUrl returns for a book id, reads the
 * whole response and discards it; any failure is ignored and nothing is reported back.
 */
package jp.co.zenbelor.zippogirl.misc;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import jp.co.zenbelor.zippogirl.data.Book;
import jp.co.zenbelor.zippogirl.data.C;

public class AsyncDeviceThread extends Thread {
	
    private int			mBookId;
    
	public AsyncDeviceThread(Book book) {
		super();
		
		// A null book sends the request with id 0.
		if (book != null) {
			this.mBookId = book.mBookId;
		} else {
			this.mBookId = 0;
		}
	}
	
	@Override
	public void run() {
		InputStream is = null;
		try {
			URL url = new URL(C.getDeviceUrl(mBookId));
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			
			is = connection.getInputStream();
			byte[] buffer = new byte[8192];
			while (is.read(buffer) >= 0) {
			}
		} catch (Exception e) {
			// nop
		}
		if (is != null) {
			try { is.close(); } catch (Exception e) {}
		}
	}
}
