// Stand-in for android.net.http.AndroidHttpClient (gone from Android with Apache HTTP): only getUngzippedContent.
package android.net.http;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public final class AndroidHttpClient {
	/** The entity's content, unzipped when its Content-Encoding is gzip. */
	public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
		InputStream in = entity.getContent();
		Header encoding = entity.getContentEncoding();
		// Unzips only when the encoding equals gzip, ignoring case, while Android's version unzips
		// whenever the value contains gzip.
		if (in == null || encoding == null || !"gzip".equalsIgnoreCase(encoding.getValue()))
			return in;
		return new GZIPInputStream(in);
	}
}
