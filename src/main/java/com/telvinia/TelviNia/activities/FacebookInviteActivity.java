package com.telvinia.TelviNia.activities;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

/**
 * Invita gli amici a TelviNia con il dialogo di invito di Facebook (dalla notifica "Invita gli Amici"), poi si chiude.
 */
public class FacebookInviteActivity extends Activity {

	/** App link dell'invito */
	public static final String APP_LINK_URL = "http://www.deal-links.example/app";
	/** Immagine di anteprima dell'invito */
	public static final String PREVIEW_IMAGE_URL = "http://www.deal-links.example/app/invito.png";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AppInviteDialog.canShow()) {
			AppInviteContent content = new AppInviteContent.Builder()
					.setApplinkUrl(APP_LINK_URL)
					.setPreviewImageUrl(PREVIEW_IMAGE_URL)
					.build();
			AppInviteDialog.show(this, content);
		}
		finish();
	}
}
