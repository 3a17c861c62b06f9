// Stand-in for the CloudFront distribution (a remote service): an HTTPS server on localhost that
// serves the files of a folder and refuses URLs whose canned-policy signature or Expires fails.
package cloudfront;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Key-Pair-Id is never read and one fixed public key checks every URL, while CloudFront needs
 * Key-Pair-Id to pick the key and refuses a URL without it.
 */
public class CloudFrontServer {
    private final File folder;
    private final int port;
    private final PublicKey publicKey;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** When set, files go out chunked, with no Content-Length, as from a server compressing in transit. */
    public volatile boolean chunked = false;

    /**
     * Starts serving folder on https://localhost:port/. The public key is read from the file named
     * by the system property cloudfront.publickey, by default stubs/cloudfront/public_key.der
     * (relative to the project root).
     */
    public CloudFrontServer(File folder, int port, File keystoreP12, char[] password) throws Exception {
        this.folder = folder;
        this.port = port;
        File keyFile = new File(System.getProperty("cloudfront.publickey", "stubs/cloudfront/public_key.der"));
        publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Files.readAllBytes(keyFile.toPath())));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystoreP12)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static CloudFrontServer start(File folder, int port, File keystoreP12, char[] password) throws Exception {
        return new CloudFrontServer(folder, port, keystoreP12, password);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        File file = new File(folder, path.substring(1));
        int status = !signatureHolds(path, query.get("Expires"), query.get("Signature")) ? 403
                : !file.isFile() ? 404 : 200;
        if (status != 200) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, chunked ? 0 : file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private boolean signatureHolds(String path, String expires, String signature) {
        try {
            long seconds = Long.parseLong(expires);
            if (seconds * 1000 <= System.currentTimeMillis()) {
                return false;
            }
            // The Resource is always scheme, host, port and path with no query string, so other
            // parameters on the URL are not covered by the signature, while CloudFront's canned
            // policy signs the whole URL, leaving out only Expires, Signature and Key-Pair-Id.
            String policy = "{\"Statement\":[{\"Resource\":\"https://localhost:" + port + path
                    + "\",\"Condition\":{\"DateLessThan\":{\"AWS:EpochTime\":" + seconds + "}}}]}";
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            verifier.update(policy.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder()
                    .decode(signature.replace('-', '+').replace('_', '=').replace('~', '/')));
        } catch (Exception e) {
            return false;  // missing or malformed Expires or Signature
        }
    }

    /** args: folder [port]; the keystore comes from -Dcloudfront.keystore (password changeit). */
    public static void main(String[] args) throws Exception {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 18443;
        start(new File(args[0]), port, new File(System.getProperty("cloudfront.keystore")), "changeit".toCharArray());
        System.out.println("Serving " + args[0] + " on https://localhost:" + port + "/");
    }
}
