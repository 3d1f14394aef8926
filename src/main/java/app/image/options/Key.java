/*
 * Contract for objects that feed disk-cache digests and define equality, encoding strings as
 * UTF-8.
 */
package app.image.options;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public interface Key {

    Charset CHARSET = Charset.forName("UTF-8");

    void updateDiskCacheKey(MessageDigest messageDigest);

    boolean equals(Object o);

    int hashCode();
}
