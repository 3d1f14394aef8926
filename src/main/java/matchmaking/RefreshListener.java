/*
 * Single callback an observer implements to be told to refresh.
 */
package matchmaking;

public interface RefreshListener {

	void onRefresh();

}
