/*
 * Stand-in for the Facebook Android SDK 4.x AppInviteContent: Facebook is a sign-in and social service that can't
 * be had here. Only the members the app calls (the invitation's app link and preview image) and their getters,
 * which the tests read.
 */
package com.facebook.share.model;

public final class AppInviteContent {

	private final String applinkUrl;
	private final String previewImageUrl;

	private AppInviteContent(Builder builder) {
		this.applinkUrl = builder.applinkUrl;
		this.previewImageUrl = builder.previewImageUrl;
	}

	public String getApplinkUrl() {
		return applinkUrl;
	}

	public String getPreviewImageUrl() {
		return previewImageUrl;
	}

	public static class Builder {
		private String applinkUrl;
		private String previewImageUrl;

		public Builder setApplinkUrl(String applinkUrl) {
			this.applinkUrl = applinkUrl;
			return this;
		}

		public Builder setPreviewImageUrl(String previewImageUrl) {
			this.previewImageUrl = previewImageUrl;
			return this;
		}

		public AppInviteContent build() {
			return new AppInviteContent(this);
		}
	}
}
