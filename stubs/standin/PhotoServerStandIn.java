/*
 * Stand-in for the photo servers that the sync reaches over HTTPS, which can't be reached here:
 * the app's photo server (photos.example) and the Graph host (graph.facebook.com). One loopback
 * server that the JVM's proxy setting points at for every host: it takes the CONNECT, speaks TLS
 * with a certificate made at its start (trusted through HttpsURLConnection's default socket
 * factory) and answers one request a connection from the profiles registered with it.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * One loopback server, reached through a proxy and a trusted certificate set for the whole JVM,
 * answers every HTTPS host with solid-colour PNGs for registered profile ids and 404 for anything
 * else.
 */
public final class PhotoServerStandIn {

    public static final int INSTAGRAM_PICTURE_SIZE = 150;
    private static final Pattern GRAPH_PICTURE = Pattern.compile("/([^/]+)/picture");
    private static final Map<String, Integer> colours = new ConcurrentHashMap<>();
    private static SSLSocketFactory serverSockets;

    private PhotoServerStandIn() {
    }

    /** Starts the server once and points the JVM's HTTPS connections at it. */
    public static synchronized void start() throws IOException {
        if (serverSockets != null) {
            return;
        }
        final HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("photos.example")
                .addSubjectAlternativeName("graph.facebook.com")
                .build();
        serverSockets = new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        final ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, listener.getLocalSocketAddress());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        final Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    final Socket socket = listener.accept();
                    new Thread(() -> serve(socket)).start();
                }
            } catch (IOException ignored) {
            }
        }, "PhotoServerStandIn");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The server knows this profile id from now on and draws its pictures in this colour. */
    public static void addProfile(String id, int rgb) {
        colours.put(id, rgb);
    }

    private static void serve(Socket socket) {
        try (Socket tunnel = socket) {
            final String host = readHead(tunnel.getInputStream()).split(" ")[1].split(":")[0];
            tunnel.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            try (SSLSocket tls = (SSLSocket) serverSockets.createSocket(tunnel, host, tunnel.getPort(), true)) {
                tls.setUseClientMode(false);
                final URI request = URI.create(readHead(tls.getInputStream()).split(" ")[1]);
                answer(tls.getOutputStream(), host, request.getPath(), query(request.getRawQuery()));
            }
        } catch (IOException ignored) {
        }
    }

    private static void answer(OutputStream out, String host, String path, Map<String, String> query) throws IOException {
        final Matcher graphPicture = GRAPH_PICTURE.matcher(path);
        if (host.equals("photos.example") && path.equals("/fb/fbapibaseurl")) {
            respond(out, "text/plain", "https://graph.facebook.com/".getBytes(StandardCharsets.UTF_8));
        } else if (host.equals("photos.example") && path.equals("/insta/getprofilepicurl")) {
            final String id = query.get("instaid");
            final String url = colours.containsKey(id) ? "https://photos.example/insta/picture/" + id : "";
            respond(out, "text/plain", url.getBytes(StandardCharsets.UTF_8));
        } else if (host.equals("photos.example") && path.startsWith("/insta/picture/")) {
            respond(out, "image/png", picture(path.substring("/insta/picture/".length()), INSTAGRAM_PICTURE_SIZE, INSTAGRAM_PICTURE_SIZE));
        } else if (host.equals("graph.facebook.com") && graphPicture.matches() && !query.getOrDefault("access_token", "").isEmpty()) {
            // Width and height must both be given here, though the real service does not need
            // them; without them parseInt throws and the connection closes with no reply.
            respond(out, "image/png", picture(graphPicture.group(1), Integer.parseInt(query.get("width")), Integer.parseInt(query.get("height"))));
        } else {
            respond(out, "text/plain", null);
        }
    }

    /** A PNG of that size in the profile's colour, or null for an unknown profile. */
    private static byte[] picture(String id, int width, int height) throws IOException {
        final Integer rgb = colours.get(id);
        if (rgb == null) {
            return null;
        }
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        final Graphics graphics = image.getGraphics();
        graphics.setColor(new Color(rgb));
        graphics.fillRect(0, 0, width, height);
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** A null body answers 404. */
    private static void respond(OutputStream out, String contentType, byte[] body) throws IOException {
        final String status = body == null ? "404 Not Found" : "200 OK";
        final byte[] content = body == null ? new byte[0] : body;
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + contentType + "\r\nContent-Length: " + content.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(content);
        out.flush();
    }

    /** Reads up to the blank line, byte by byte, so that nothing after it is taken. */
    private static String readHead(InputStream in) throws IOException {
        final StringBuilder head = new StringBuilder();
        while (head.length() < 4 || !head.substring(head.length() - 4).equals("\r\n\r\n")) {
            final int b = in.read();
            if (b < 0) {
                throw new EOFException();
            }
            head.append((char) b);
        }
        return head.toString();
    }

    private static Map<String, String> query(String rawQuery) {
        final Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                final String[] nameAndValue = pair.split("=", 2);
                query.put(nameAndValue[0], nameAndValue.length > 1 ? nameAndValue[1] : "");
            }
        }
        return query;
    }
}
