/*
 * Stand-in for the app's store server, which can't be had here (JDK only). It serves the catalogue
 * kept beside it (catalogue.json and its images) over HTTP on a port of this machine, and computes
 * every answer from that catalogue and the request; the protocol is the one the app's code reads.
 * Run alone: java -cp target/classes store.StoreServer [port]
 */
package store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StoreServer {
    private static final int CELL_SIZE = 256;
    private static final int THUMBNAIL_SIZE = 120;

    private final File mDirectory;
    private final List<Object> mBooks;
    private final HttpServer mServer;

    /** Each device report as "registration_id book_id", in the order received. */
    public final List<String> mDevices = Collections.synchronizedList(new ArrayList<String>());

    @SuppressWarnings("unchecked")
    public StoreServer(File directory, int port) throws IOException {
        mDirectory = directory;
        String text = new String(Files.readAllBytes(new File(directory, "catalogue.json").toPath()), StandardCharsets.UTF_8);
        mBooks = (List<Object>) ((Map<String, Object>) new Json(text).value()).get("books");
        mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    public String getUrl() {
        return "http://localhost:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StoreServer server = new StoreServer(new File("stubs/store"), args.length > 0 ? Integer.parseInt(args[0]) : 8480);
        System.out.println("store stand-in at " + server.getUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    query.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
        }
        String path = exchange.getRequestURI().getPath();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String type = "application/octet-stream";
        try {
            if (path.equals("/library")) {
                body.write("TKM_OK:".getBytes(StandardCharsets.UTF_8));
                body.write(library(number(query, "stamp")).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/thumbnail")) {
                Map<String, Object> book = book(number(query, "book_id"));
                body.write("TKM_OK:".getBytes(StandardCharsets.UTF_8));
                body.write(Files.readAllBytes(new File(mDirectory, (String) book.get("cover")).toPath()));
            } else if (path.equals("/page")) {
                Map<String, Object> page = page(number(query, "page_id"));
                int width = number(query, "width"), height = number(query, "height");
                if (width <= 0 || height <= 0) {
                    throw new IllegalArgumentException("bad size " + width + "x" + height);
                }
                body.write("TKM_OK:".getBytes(StandardCharsets.UTF_8));
                cells(page, width, height, body);
            } else if (path.equals("/device")) {
                String report = query.get("registration_id") + " " + number(query, "book_id");
                mDevices.add(report);
                System.out.println("store stand-in: device " + report);
                body.write("TKM_OK:".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/banner")) {
                Map<String, Object> book = book(number(query, "book_id"));
                type = "text/html; charset=utf-8";
                body.write(String.format("<html><body style=\"margin:0;background:#ffe0b2\"><a href=\"http://www.example.com/books/%s\">"
                        + "%s by %s (%d px)</a></body></html>", book.get("book_id"), book.get("title"), book.get("author"),
                        number(query, "size")).getBytes(StandardCharsets.UTF_8));
            } else {
                throw new IllegalArgumentException("unknown call " + path);
            }
        } catch (Exception e) {
            body.reset();
            body.write(("TKM_NG:" + e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.size());
        OutputStream out = exchange.getResponseBody();
        body.writeTo(out);
        out.close();
    }

    /** Every book; those updated after the stamp are renewed and sent whole. */
    @SuppressWarnings("unchecked")
    private String library(int stamp) {
        List<Object> books = new ArrayList<Object>();
        for (Object item : mBooks) {
            Map<String, Object> book = new LinkedHashMap<String, Object>((Map<String, Object>) item);
            if (((Number) book.get("updated_at")).intValue() > stamp) {
                book.put("renewed", true);
                book.put("page_count", ((List<Object>) book.get("pages")).size());
            } else {
                book = new LinkedHashMap<String, Object>();
                book.put("book_id", ((Map<String, Object>) item).get("book_id"));
                book.put("renewed", false);
            }
            books.add(book);
        }
        Map<String, Object> library = new LinkedHashMap<String, Object>();
        library.put("books", books);
        return Json.write(library);
    }

    /**
     * The thumbnail cell (scale 0, column 0, row 1), then the page fitted into width x height at
     * scale 100, cut into columns and rows of at most CELL_SIZE pixels.
     */
    private void cells(Map<String, Object> page, int width, int height, ByteArrayOutputStream out) throws IOException {
        String format = (String) page.get("format");
        BufferedImage image = ImageIO.read(new File(mDirectory, (String) page.get("image")));
        cell(out, 0, 0, 1, fit(image, THUMBNAIL_SIZE, THUMBNAIL_SIZE), format);
        BufferedImage fitted = fit(image, width, height);
        for (int col = 0; col * CELL_SIZE < fitted.getWidth(); col++) {
            for (int row = 0; row * CELL_SIZE < fitted.getHeight(); row++) {
                int w = Math.min(CELL_SIZE, fitted.getWidth() - col * CELL_SIZE);
                int h = Math.min(CELL_SIZE, fitted.getHeight() - row * CELL_SIZE);
                cell(out, 100, col, row, fitted.getSubimage(col * CELL_SIZE, row * CELL_SIZE, w, h), format);
            }
        }
    }

    private static void cell(ByteArrayOutputStream out, int scale, int col, int row, BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ImageIO.write(image, format.equals("jpg") ? "jpeg" : format, data);
        int size = data.size();
        out.write(new byte[] { (byte) scale, (byte) col, (byte) row,
                               (byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24) });
        data.writeTo(out);
    }

    private static BufferedImage fit(BufferedImage image, int width, int height) {
        double scale = Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
        int w = Math.max(1, (int) (image.getWidth() * scale)), h = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage fitted = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = fitted.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        return fitted;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> book(int bookId) {
        for (Object book : mBooks) {
            if (((Number) ((Map<String, Object>) book).get("book_id")).intValue() == bookId) {
                return (Map<String, Object>) book;
            }
        }
        throw new IllegalArgumentException("unknown book " + bookId);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> page(int pageId) {
        for (Object book : mBooks) {
            for (Object page : (List<Object>) ((Map<String, Object>) book).get("pages")) {
                if (((Number) ((Map<String, Object>) page).get("page_id")).intValue() == pageId) {
                    return (Map<String, Object>) page;
                }
            }
        }
        throw new IllegalArgumentException("unknown page " + pageId);
    }

    private static int number(Map<String, String> query, String name) {
        try {
            return Integer.parseInt(query.get(name));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad " + name);
        }
    }
}
