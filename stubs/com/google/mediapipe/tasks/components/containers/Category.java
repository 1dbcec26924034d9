// Stand-in for MediaPipe's classification category (tasks-vision is not served by any reachable
// registry): a name and a score.
package com.google.mediapipe.tasks.components.containers;

public final class Category {
    private final String categoryName;
    private final float score;

    public Category(String categoryName, float score) {
        this.categoryName = categoryName;
        this.score = score;
    }

    public String categoryName() {
        return categoryName;
    }

    public float score() {
        return score;
    }
}
