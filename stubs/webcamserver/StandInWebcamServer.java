/*
 * Stand-in for the public webcams, which can't be reached here: a small HTTP server on loopback
 * that serves a JPEG it generates, an MJPEG stream of generated frames, a redirect to the JPEG and
 * the JPEG sent with status 403. Tests and tries point webcams at it; the app's code is unchanged.
 * Run alone: java -cp target/classes webcamserver.StandInWebcamServer [port]
 */
package webcamserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class StandInWebcamServer {
    private static final String BOUNDARY = "frame";

    private final HttpServer server;

    private int frame;

    private final AtomicInteger openStreams = new AtomicInteger();

    private StandInWebcamServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the server on loopback; port 0 takes a free one. */
    public static StandInWebcamServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StandInWebcamServer webcams = new StandInWebcamServer(server);
        server.createContext("/", webcams::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in webcam server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return webcams;
    }

    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    /** MJPEG streams being sent now: one ends when its client closes it. */
    public int openStreams() {
        return openStreams.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if ("/image.jpg".equals(path) || "/forbidden.jpg".equals(path)) {
                byte[] jpeg = nextFrame();
                exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
                exchange.sendResponseHeaders("/image.jpg".equals(path) ? 200 : 403, jpeg.length);
                exchange.getResponseBody().write(jpeg);
            } else if ("/redirect".equals(path)) {
                exchange.getResponseHeaders().set("Location", url("/image.jpg"));
                exchange.sendResponseHeaders(302, -1);
            } else if ("/mjpeg".equals(path)) {
                openStreams.incrementAndGet();
                exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace;boundary=" + BOUNDARY);
                exchange.sendResponseHeaders(200, 0);
                OutputStream out = exchange.getResponseBody();
                // Frames until the client goes away, five a second.
                for (int i = 0; i < 3000; i++) {
                    byte[] jpeg = nextFrame();
                    out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes("US-ASCII"));
                    out.write(jpeg);
                    out.write("\r\n".getBytes("US-ASCII"));
                    out.flush();
                    Thread.sleep(200);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (IOException | InterruptedException e) {
            // the client closed the stream
        } finally {
            if ("/mjpeg".equals(path)) {
                openStreams.decrementAndGet();
            }
            exchange.close();
        }
    }

    /** A 320x240 JPEG whose colour and bar move with each frame. */
    private synchronized byte[] nextFrame() throws IOException {
        int n = frame++;
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(40, 90 + n * 16 % 120, 160));
        graphics.fillRect(0, 0, 320, 240);
        graphics.setColor(Color.ORANGE);
        graphics.fillRect(n * 20 % 320, 100, 40, 40);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        StandInWebcamServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in webcams: " + server.url("/image.jpg") + " " + server.url("/mjpeg"));
    }
}
