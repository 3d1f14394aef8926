/*
 * Callback that receives the updated list of per-feed new-item counts.
 */
package app.content;

import java.util.List;

public interface FeedListener {
	void onItemsChanged(List counts);
}
