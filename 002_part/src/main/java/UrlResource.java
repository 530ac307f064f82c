/*
 * Resolves a string into a URL against a context URL and opens streams from it. load decides
 * whether the string is absolute, joins relative strings to the context, adjusts spaces, and keeps
 * whichever form the connection accepts.
 */
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class UrlResource {
	URL url;

	private void load(URL context, String urlString) throws IOException {
		String fullSpec = urlString;
		// Only strings containing "file:", "http:" or "mailto:" anywhere count as absolute. Any
		// other string needs a context and is appended to its text after one leading slash is
		// removed.
		if (fullSpec.indexOf("file:") == -1
				&& fullSpec.indexOf("http:") == -1
				&& fullSpec.indexOf("mailto:") == -1) {
			if (fullSpec.indexOf("/") == 0) {
				fullSpec = fullSpec.substring(1);
			}
			if (context == null) {
				throw new IOException("JURLSCv1:Error creating URL "
						+ urlString);
			} else {
				fullSpec = context.toString() + fullSpec;
			}
		}
		String buildSpec;
		// Non-file specs get their spaces encoded as %20; file specs get %20 turned back into
		// spaces.
		if (fullSpec.indexOf("file:") != 0) {
			buildSpec = encodeSpaces(fullSpec);
		} else {
			buildSpec = decodeSpaces(fullSpec);
		}
		url = new URL(buildSpec);
		// A test connection that reports no content type switches the URL to the space-decoded
		// form; connection errors are ignored and the URL already built is kept.
		try {
			URLConnection c = url.openConnection();
			c.connect();
			if (c.getContentType() == null) {
				buildSpec = decodeSpaces(fullSpec);
				url = new URL(buildSpec);
			}
			c = null;
			System.gc();
		} catch (Exception e) {
		}
	}

	private String encodeSpaces(String s) {
		String fixed = s;
		while (true) {
			int spaceIdx = fixed.indexOf(' ');
			if (spaceIdx == -1) {
				break;
			}
			fixed = fixed.substring(0, spaceIdx) + "%20"
					+ fixed.substring(spaceIdx + 1);
		}
		return fixed;
	}

	private String decodeSpaces(String s) {
		String fixed = s;
		while (true) {
			int spaceIdx = fixed.indexOf("%20");
			if (spaceIdx == -1) {
				break;
			}
			fixed = fixed.substring(0, spaceIdx) + " " + fixed.substring(spaceIdx + 3);
		}
		return fixed;
	}

	UrlResource(URL context, String s) throws IOException {
		load(context, s);
	}

	/**
	 * s is a base path, with null meaning empty; a relative s2 is joined to it with exactly one
	 * slash before load resolves the result against context.
	 */
	UrlResource(URL context, String s, String s2) throws IOException {
		String modifiedContext = s;
		if (modifiedContext == null) {
			modifiedContext = "";
		}
		if (s2.indexOf("file:") == -1 && s2.indexOf("http:") == -1
				&& s2.indexOf("mailto:") == -1) {
			if (!modifiedContext.endsWith("/")) {
				modifiedContext += "/";
			}
			if (s2.indexOf(47) == 0) {
				s2 = s2.substring(1);
			}
			load(context, modifiedContext + s2);
		} else {
			load(context, s2);
		}
	}

	public String toString() {
		return url.toString();
	}

	InputStream openStream() throws IOException {
		return url.openStream();
	}
}
