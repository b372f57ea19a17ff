/*
 * Shows a captured card photo so the user can keep or discard it. The image arrives as raw bytes
 * in the starting intent, or as a "bitmap" extra when the bytes are absent. GetPicTask decodes it
 * off the UI thread behind a progress dialog. Keeping it returns the same bytes along with the
 * "fronte" and "retro" flags, while discarding it returns RESULT_CANCELED.
 */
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

public class CardPhotoAcceptActivity extends Activity
{
    public static String CACHE_ID = "cache_id";
    private static final String TAG = CardPhotoAcceptActivity.class.getSimpleName();
    private byte[] mBuffer;
    private ImageView foto;
    private Typeface FolksBold;
    private boolean isFronte;
    private boolean isRetro;
    private Bitmap image;

    @Override public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(R.layout.photo_accept_portrait);

        FolksBold = Typeface.createFromAsset(getAssets(), "Folks-Bold.ttf");

        TextView title = (TextView)findViewById(R.id.title);
        // When both "fronte" and "retro" are true, the second check runs last, so the title reads
        // "Foto retro".
        isFronte = getIntent().getBooleanExtra("fronte", false);
        isRetro = getIntent().getBooleanExtra("retro", false);
        if (isFronte) {
            title.setText("Foto fronte");
        }
        if (isRetro) {
            title.setText("Foto retro");
        }
        title.setTypeface(FolksBold);

        ImageButton leftMenuButton = (ImageButton) findViewById (R.id.left_menu);
        leftMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onBackPressed();
            }
        });
        Button scarta = (Button) findViewById(R.id.discard);
        Button usa = (Button) findViewById(R.id.use);
        foto = (ImageView) findViewById(R.id.foto);
        scarta.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        usa.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                Intent returnIntent = new Intent();
                // Returns the same bytes that came in the starting intent; when they were absent,
                // this extra is null.
                returnIntent.putExtra("raw_bytes", mBuffer);
                returnIntent.putExtra("fronte", isFronte);
                returnIntent.putExtra("retro", isRetro);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
        // Read before execute so the background task sees the buffer, since GetPicTask reads
        // mBuffer from its worker thread.
        mBuffer = getIntent().getByteArrayExtra("raw_bytes");
        GetPicTask gpt = new GetPicTask();
        gpt.execute();
    }

    /**
     * Decodes buffer as an encoded image, and with a null buffer falls back to a "bitmap"
     * Parcelable extra. Returns null when neither source yields an image.
     */
    public Bitmap getPic(byte[] buffer)
    {
        Bitmap bmp = null;
        if ( buffer == null ) {
            Bundle b = this.getIntent().getExtras();
            if ( b != null )
                bmp = b.getParcelable("bitmap");
        }
        else {
            bmp = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
        }

        if ( bmp != null )
            Log.i(TAG, "getPic() WxH:" + bmp.getWidth() + "x" + bmp.getHeight());
        else
            Log.i(TAG, "getPic(): Bitmap is null..");
        return bmp;
    }



    /**
     * onPreExecute shows a blocking dialog on the UI thread, doInBackground decodes into the image
     * field, and onPostExecute then dismisses the dialog and displays the result.
     */
    class GetPicTask extends AsyncTask<Void, Integer, Void>
    {
        ProgressDialog progressDialog;
        boolean running;

        @Override protected Void doInBackground(Void... params)
        {
            image = getPic(mBuffer);
            return null;

        }

        @Override protected void onPreExecute()
        {
            super.onPreExecute();

            running = true;
            progressDialog = new ProgressDialog(CardPhotoAcceptActivity.this);
            progressDialog.setCancelable(true);
            progressDialog.setMessage(getString(R.string.loading_data));
            progressDialog.setCanceledOnTouchOutside(false);
            // This later false overrides the earlier true, so the dialog cannot be dismissed with
            // the back key while decoding runs.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
            progressDialog.show();
        }

        @Override protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // A null image leaves the ImageView empty instead of failing.
            foto.setImageBitmap(image);
        }

    }


}
