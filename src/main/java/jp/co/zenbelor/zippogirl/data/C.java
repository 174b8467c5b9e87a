package jp.co.zenbelor.zippogirl.data;

import java.net.URLEncoder;

import jp.co.zenbelor.zippogirl.GCMIntentService;

/**
 * URLs of the store server. The base URL is a setting: the system property "zippogirl.server",
 * by default a port on this machine.
 */
public class C {
    public static String getServerUrl() {
        return System.getProperty("zippogirl.server", "http://localhost:8480");
    }

    public static String getLibraryUrl(final int stamp) {
        return String.format("%s/library?stamp=%d", getServerUrl(), stamp);
    }

    public static String getThumbnailUrl(final int bookId) {
        return String.format("%s/thumbnail?book_id=%d", getServerUrl(), bookId);
    }

    public static String getPageUrl(final int pageId, final int width, final int height) {
        return String.format("%s/page?page_id=%d&width=%d&height=%d", getServerUrl(), pageId, width, height);
    }

    /**
     * Book id 0 reports the device alone.
     */
    public static String getDeviceUrl(final int bookId) {
        String registrationId = GCMIntentService.mRegistrationId != null ? GCMIntentService.mRegistrationId : "";
        try {
            registrationId = URLEncoder.encode(registrationId, "UTF-8");
        } catch (Exception e) {}

        return String.format("%s/device?registration_id=%s&book_id=%d", getServerUrl(), registrationId, bookId);
    }

    public static String getBannerUrl(final int bookId, final int size) {
        return String.format("%s/banner?book_id=%d&size=%d", getServerUrl(), bookId, size);
    }
}
