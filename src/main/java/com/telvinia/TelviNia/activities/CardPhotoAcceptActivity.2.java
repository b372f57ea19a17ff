package com.telvinia.TelviNia.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvinia.TelviNia.R;

public class CardPhotoAcceptActivity extends Activity {
	private static final String TAG = CardPhotoAcceptActivity.class.getSimpleName();

    public static String CACHE_ID = "cache_id";

    private boolean isFronte;
    private boolean isRetro;
    private Bitmap image;
    private ImageView foto;
    private Typeface FolksBold;
    private byte[] mBuffer;

    @Override
    public void onCreate(Bundle icicle) {
       super.onCreate(icicle);

       setContentView(R.layout.photo_accept_portrait);

        FolksBold = Typeface.createFromAsset(getAssets(), "Folks-Bold.ttf");

        final TextView title = (TextView) findViewById(R.id.title);

        isFronte = getIntent().getBooleanExtra("fronte", false);
        isRetro = getIntent().getBooleanExtra("retro", false);


        if (isFronte) {
            title.setText("Foto fronte");
        }
        if (isRetro) {
            title.setText("Foto retro");
        }

        title.setTypeface(FolksBold);

        ImageButton leftMenuButton = (ImageButton) findViewById(R.id.left_menu);
        leftMenuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              onBackPressed();
            }
          });

        Button scarta = (Button) findViewById(R.id.discard);
        Button usa = (Button) findViewById(R.id.use);
        foto = (ImageView) findViewById(R.id.foto);

        scarta.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        usa.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("raw_bytes", mBuffer);
                intent.putExtra("fronte", isFronte);
                intent.putExtra("retro", isRetro);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        mBuffer = getIntent().getByteArrayExtra("raw_bytes");

        new GetPicTask().execute();
    }

	public Bitmap getPic(byte[] mBuffer) {

		Bitmap b = null;
		if (mBuffer == null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null)
				b = (Bitmap) extras.getParcelable("bitmap");
		} else {
			b = BitmapFactory.decodeByteArray(mBuffer, 0, mBuffer.length);
		}

		if (b != null)
			Log.i(TAG, "getPic() WxH:" + b.getWidth() + "x" + b.getHeight());
		else
			Log.i(TAG, "getPic(): Bitmap is null..");

		return b;
	}

    class GetPicTask extends AsyncTask<Void,Integer,Void> {
        boolean running;
        ProgressDialog progressDialog;

        @Override
        protected Void doInBackground(Void... arg0) {
            image = getPic(mBuffer);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            running = true;

            progressDialog = new ProgressDialog(CardPhotoAcceptActivity.this);
            progressDialog.setCancelable(true);
            progressDialog.setMessage(getString(R.string.loading_data));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();

            foto.setImageBitmap(image);
        }
    }
}
