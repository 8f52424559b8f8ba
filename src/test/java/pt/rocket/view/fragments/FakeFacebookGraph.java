/*
 * Stand-in for the Facebook Graph API in tests: not the real service. It answers the Graph requests
 * the served Facebook SDK sends for a signed-in person ("me" and the profile picture edge) with
 * fixed JSON, so the app's own sign-in code runs without the network. Every other https address
 * fails as it would without a network. Installed once per JVM as the URL stream handler factory;
 * the person is kept in a system property because test classes live in several class loaders.
 */
package pt.rocket.view.fragments;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

class FakeFacebookGraph {

    /** Makes the Graph answer "me" with this person (JSON with id, email, first_name…). */
    static void signIn(String personJson) {
        System.setProperty("fakegraph.me", personJson);
        if (System.getProperty("fakegraph.installed") == null) {
            System.setProperty("fakegraph.installed", "1");
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) {
                    return new Answer(u);
                }
            } : null);
        }
    }

    private static class Answer extends HttpURLConnection {
        Answer(URL url) {
            super(url);
        }

        private String body() throws IOException {
            if (!"graph.facebook.com".equals(url.getHost())) throw new UnknownHostException(url.getHost());
            String path = url.getPath();
            if (path.endsWith("/me")) return System.getProperty("fakegraph.me");
            if (path.endsWith("/picture")) {
                String[] seg = path.split("/");
                return "{\"data\":{\"url\":\"http://localhost:8080/img/fb-" + seg[seg.length - 2] + ".png\"}}";
            }
            return "{}";
        }

        @Override
        public void connect() throws IOException {
            body();
        }

        @Override
        public int getResponseCode() throws IOException {
            body();
            return 200;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return new ByteArrayInputStream(body().getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public OutputStream getOutputStream() {
            return new ByteArrayOutputStream();
        }

        @Override
        public String getContentType() {
            return "application/json";
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}
