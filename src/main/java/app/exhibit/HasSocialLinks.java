package app.exhibit;

import java.util.List;

/**
 * Represents a source for social links of an entry.
 */
public interface HasSocialLinks {

    /**
     * Returns social links for this entry.
     */
    public List getSocialLinks();
}
