// Stand-in for CameraX's resolution selector (CameraX is not served by any reachable registry).
package androidx.camera.core.resolutionselector;

/**
 * Builds a selector that keeps only the resolution strategy, dropping the aspect ratio strategy
 * that CameraX applies.
 */
public final class ResolutionSelector {
    private final ResolutionStrategy resolutionStrategy;

    private ResolutionSelector(Builder builder) {
        resolutionStrategy = builder.resolutionStrategy;
    }

    public ResolutionStrategy getResolutionStrategy() {
        return resolutionStrategy;
    }

    public static final class Builder {
        private AspectRatioStrategy aspectRatioStrategy;
        private ResolutionStrategy resolutionStrategy;

        public Builder setAspectRatioStrategy(AspectRatioStrategy strategy) {
            aspectRatioStrategy = strategy;
            return this;
        }

        public Builder setResolutionStrategy(ResolutionStrategy strategy) {
            resolutionStrategy = strategy;
            return this;
        }

        public ResolutionSelector build() {
            return new ResolutionSelector(this);
        }
    }
}
