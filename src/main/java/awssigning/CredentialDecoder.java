/*
 * The key argument is never read, so callers get their first argument back.
 */
package awssigning;

/** Where the code's hidden credentials would be decoded: it hands the text back unchanged. */
public class CredentialDecoder {
    public static String decode(String text, String key) {
        return text;
    }
}
