/*
 * Turns a path into a URL. Paths containing file:, http: or mailto: anywhere are used as given;
 * others are joined to an optional base directory and then to the base URL. For URLs other than
 * file:, spaces become %20, and for file: URLs, %20 becomes spaces. A test connection that reports
 * no content type switches the URL to the space-decoded form. Connection errors are ignored, so
 * url is set even when the target cannot be reached; openStream opens it.
 */
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class ResourceLocator {
    URL url;
    
    ResourceLocator(URL base, String url) throws IOException {
        resolve(base, url);
    }
    
    /**
     * Joins basePath and url with exactly one slash, for example "skins" and "/a.skn" give
     * "skins/a.skn"; a null basePath counts as empty.
     */
    ResourceLocator(URL base, String basePath, String url) throws IOException {
        if (basePath == null) {
            basePath = "";
        }
        if (url.indexOf("file:") == -1 && url.indexOf("http:") == -1 && url.indexOf("mailto:") == -1) {
            if (!basePath.endsWith("/")) {
                basePath = new StringBuffer().append(basePath).append("/").toString();
            }
            // 47 is the '/' character.
            if (url.indexOf(47) == 0) {
                url = url.substring(1);
            }
            resolve(base, new StringBuffer().append(basePath).append(url).toString());
        } else {
            resolve(base, url);
        }
    }
    
    public String toString() {
        return url.toString();
    }
    
    private void resolve(URL base, String path) throws IOException {
        String toParse = path;
        // relative paths are resolved against the base URL
        if (toParse.indexOf("file:") == -1 && toParse.indexOf("http:") == -1 && toParse.indexOf("mailto:") == -1) {
            if (toParse.indexOf("/") == 0) {
                toParse = toParse.substring(1);
            }
            // A relative path with no base URL cannot be resolved and fails with IOException.
            if (base == null) {
                throw new IOException(new StringBuffer().append("JURLSCv1:Error creating URL ").append(path).toString());
            }
            toParse = new StringBuffer().append(base.toString()).append(toParse).toString();
        }
        String urlString;
        if (toParse.indexOf("file:") != 0) {
            urlString = encodeSpaces(toParse);
        } else {
            urlString = decodeSpaces(toParse);
        }
        url = new URL(urlString);
        try {
            URLConnection connection = url.openConnection();
            connection.connect();
            if (connection.getContentType() == null) {
                String altUrl = decodeSpaces(toParse);
                url = new URL(altUrl);
            }

            connection = null;
            System.gc();
        } catch (Exception e) {
        } 
    }
    
    /**
     * Replaces each "%20" with a space, rescanning from the start after each replacement.
     */
    private String decodeSpaces(String str) {
        int index;
        String result = str;
        while ((index = result.indexOf("%20")) != -1) {
            result = new StringBuffer().append(result.substring(0, index)).append(" ").append(result.substring(index + 3)).toString();
        }
        return result;
    }
    
    /**
     * Replaces each space (character 32) with "%20".
     */
    private String encodeSpaces(String str) {
        int index;
        String result = str;
        while ((index = result.indexOf(32)) != -1) {
            result = new StringBuffer().append(result.substring(0, index)).append("%20").append(result.substring(index + 1)).toString();
        }
        return result;
    }
    
    InputStream openStream() throws IOException {
        return url.openStream();
    }
}
