/*
 * Turns a resource URL into a CloudFront signed URL. loadPrivateKey parses the RSA key, and
 * getSignedUrl signs a canned policy for the URL and expiry with it. The two methods share no
 * state, so one loaded key can be reused for many URLs.
 */
package awssigning;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;

/** Signs CloudFront URLs with a canned policy. */
public class CloudFrontSigner {
    /** Reads an RSA private key in PKCS#8 DER form and closes the stream. */
    public static PrivateKey loadPrivateKey(InputStream in) throws IOException, GeneralSecurityException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        try {
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(bytes.toByteArray()));
    }

    public static String getSignedUrl(String url, String keyPairId, PrivateKey key, Date expires)
            throws GeneralSecurityException {
        // Expiry is cut to whole seconds, for example 5,999 ms gives 5. The same value goes into
        // both the signed policy and the Expires parameter.
        long seconds = expires.getTime() / 1000;
        String policy = "{\"Statement\":[{\"Resource\":\"" + url
                + "\",\"Condition\":{\"DateLessThan\":{\"AWS:EpochTime\":" + seconds + "}}}]}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update(policy.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the signature on one line. The replacements turn '+', '=' and '/' into
        // '-', '_' and '~', which need no escaping in a query string.
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP)
                .replace('+', '-').replace('=', '_').replace('/', '~');
        // The parameters start with '?', so url must carry no query of its own.
        return url + "?Expires=" + seconds
                + "&Signature=" + signature + "&Key-Pair-Id=" + keyPairId;
    }
}
