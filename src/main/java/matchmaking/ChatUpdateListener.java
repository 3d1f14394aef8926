package matchmaking;

/**
 * A chat screen that follows the matchmaking updates (messages, contact requests, badges) of the MatchmakingManager.
 */
public interface ChatUpdateListener extends MatchmakingListener {
}
