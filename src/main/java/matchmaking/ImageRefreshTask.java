/*
 * Saves the target's card, flag and text through its fragment without adding a photo.
 */
package matchmaking;

class ImageRefreshTask implements Runnable {
    final ImageLoadTarget target;

    ImageRefreshTask(ImageLoadTarget target) {
        this.target = target;
    }

    @Override
    public void run() {
        target.fragment.saveProfile(target.card, target.flag, target.text);
    }
}
