/*
 * Keeps an integer momentum that accelerate raises and decelerate lowers, by an amount derived
 * from the time since the previous call, along with a copy of a Matrix.
 */
package app.tiles;

import android.graphics.Matrix;

public class MomentumTracker {
    private int momentum = 0;
    private long lastTime = 0;
    private Matrix matrix;

    private int computeVelocity() {
        if (lastTime == 0) {
            return 0;
        }
        // Velocity works out to 255 × elapsed ms / 600. For example, 300 ms after the last call
        // gives 600/300 = 2 and round(127.5) = 128; when lastTime is 0, it returns 0.
        float timeInSeconds = 600.0f / (System.currentTimeMillis() - lastTime);
        return Math.round(255 / timeInSeconds);
    }

    public void decelerate() {
        int delta = computeVelocity();
        momentum -= Math.max(0, delta);
        lastTime = System.currentTimeMillis();
    }

    public int getMomentum() {
        return momentum;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public void accelerate() {
        int delta = computeVelocity();
        // The increase is capped at 255 per call.
        momentum += Math.min(delta, 255);
        lastTime = System.currentTimeMillis();
    }

    public void setMomentum(int momentum) {
        this.momentum = momentum;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public void setMatrix(Matrix matrix) {
        // Stores a copy, so later changes to the caller's matrix do not affect this one.
        this.matrix = new Matrix(matrix);
    }
}
