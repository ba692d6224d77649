/*
 * Stand-in for the Facebook SDK's AppInviteContent and its Builder.
 */
package com.facebook.share.model;

/**
 * Keeps both URLs but gives no getters for them, unlike the Facebook SDK's AppInviteContent, which
 * returns them through getApplinkUrl and getPreviewImageUrl.
 */
public final class AppInviteContent {
    private final String _applinkUrl;
    private final String _previewImageUrl;

    private AppInviteContent(Builder builder) {
        _applinkUrl = builder._applinkUrl;
        _previewImageUrl = builder._previewImageUrl;
    }

    public static class Builder {
        private String _applinkUrl;
        private String _previewImageUrl;

        public Builder setApplinkUrl(String applinkUrl) {
            _applinkUrl = applinkUrl;
            return this;
        }

        public Builder setPreviewImageUrl(String previewImageUrl) {
            _previewImageUrl = previewImageUrl;
            return this;
        }

        public AppInviteContent build() {
            return new AppInviteContent(this);
        }
    }
}
