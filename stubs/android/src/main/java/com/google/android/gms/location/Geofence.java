// Stand-in for Google Play services' Geofence: a circular region watched for transitions.
package com.google.android.gms.location;

/**
 * A circular region, named by its request id.
 */
public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    /** Builds a {@link Geofence}. */
    final class Builder {
        private String mRequestId;
        private double mLatitude;
        private double mLongitude;
        private float mRadius;
        private long mExpirationDuration = NEVER_EXPIRE;
        private int mTransitionTypes;

        public Builder setRequestId(String requestId) {
            mRequestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            mExpirationDuration = durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            mTransitionTypes = transitionTypes;
            return this;
        }

        public Geofence build() {
            // Only the request id is checked, and expiration defaults to NEVER_EXPIRE. Play
            // services' build() also throws when the region, the transition types or the
            // expiration duration was not set.
            if (mRequestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            return new Fence(mRequestId, mLatitude, mLongitude, mRadius, mExpirationDuration,
                    mTransitionTypes);
        }
    }

    /** The built geofence. */
    final class Fence implements Geofence {
        private final String mRequestId;
        private final double mLatitude;
        private final double mLongitude;
        private final float mRadius;
        private final long mExpirationDuration;
        private final int mTransitionTypes;

        private Fence(String requestId, double latitude, double longitude, float radius,
                long expirationDuration, int transitionTypes) {
            mRequestId = requestId;
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radius;
            mExpirationDuration = expirationDuration;
            mTransitionTypes = transitionTypes;
        }

        @Override
        public String getRequestId() {
            return mRequestId;
        }

        @Override
        public String toString() {
            return "Geofence[" + mRequestId + " " + mLatitude + "," + mLongitude + " r=" + mRadius
                    + " expires=" + mExpirationDuration + " transitions=" + mTransitionTypes + "]";
        }
    }
}
