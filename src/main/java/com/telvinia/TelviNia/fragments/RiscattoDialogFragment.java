/*
 * Shows a confirmation dialog for one card id, where a checkbox switches the action button between
 * a reset label and a cancel label. Pressing the button while the box is checked starts
 * RiscattoTask, which clears the card's local data in MyDb and reports the reset to a server link
 * carrying the device uuid, location and card id. The dialog closes as soon as the button is
 * pressed. The task then works with the activity stored in onAttach and reports completion through
 * RiscattoFinishListener, which the host activity must implement.
 */
package com.telvinia.TelviNia.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.telvinia.TelviNia.R;
import com.telvinia.TelviNia.utils.Constants;
import com.telvinia.TelviNia.utils.JSONParser;
import com.telvinia.TelviNia.utils.MyDb;
import com.telvinia.TelviNia.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class RiscattoDialogFragment extends DialogFragment {

    private Activity ctx;
    private String c2Id;

    // Use this instance of the interface to deliver action events
    private RiscattoFinishListener mListener;


      public interface RiscattoFinishListener {
          public void finishRefresh();
      }


    /**
     * Puts the id in the fragment's argument bundle so it survives fragment recreation; onCreate
     * reads it back under the same "c2Id" key.
     */
    public static RiscattoDialogFragment newInstance(String c2Id) {
        RiscattoDialogFragment f = new RiscattoDialogFragment();

        // Supply the card id as an argument.
        Bundle args = new Bundle();
        args.putString("c2Id", c2Id);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the bundle set in newInstance, so the fragment should be created through that
        // factory.
        c2Id = getArguments().getString("c2Id");
    }

    // Override the Fragment.onAttach() method to instantiate the RiscattoFinishListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the RiscattoFinishListener so we can send events to the host
            mListener = (RiscattoFinishListener) activity;
            // The activity is kept as context for RiscattoTask, which keeps running after the
            // dialog is dismissed and uses it for the database, the progress dialog and posting
            // work to the UI thread.
            ctx = activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    /**
     * The checkbox listener picks one of these two labels: checked shows cancella_text, unchecked
     * shows non_cancellare_text.
     */
    final CharSequence cancella_text = "Cancella  bollini";
    final CharSequence non_cancellare_text = "Annulla";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());



        LayoutInflater inflater= getActivity().getLayoutInflater();


        // Passing null as the root view here is fine, since the view is going
        // to be the body of the dialog, which doesn't include the outer dialog
        // container and title
        final View v= inflater.inflate(R.layout.riscatto_bollin,null);


        final CheckBox canc_choice = (CheckBox) v.findViewById(R.id.canc_choice);

        final Button choice = (Button) v.findViewById(R.id.choice);


        // Keeps the button's look in step with the checkbox; until the box is first toggled, the
        // label and background come from the layout.
        canc_choice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    choice.setText(cancella_text);
                    choice.setBackgroundResource(R.drawable.reg_iscriviti);
                } else {
                    choice.setText(non_cancellare_text);
                    choice.setBackgroundResource(R.drawable.reg_iscriviti_off);

                }

            }
        });


        choice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only a checked box starts the reset; in both cases the button then closes the
                // dialog, so an unchecked box makes it act as a cancel button.
                if(canc_choice.isChecked()) {

                    //resetta le carte
                    RiscattoTask task = new RiscattoTask();
                    task.execute();
                    //alla fine si fa il refresh

                }
                dismiss();


            }
        });


        builder.setView(v);
        return builder.create();
    }

    /**
     * onPreExecute shows a progress dialog on the UI thread, doInBackground clears the database
     * and calls the server off the main thread, and onPostExecute hides the progress dialog and
     * tells the host to refresh.
     */
    private class RiscattoTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progDialog;


        @Override
        protected void onPreExecute() {
            progDialog = new ProgressDialog(ctx);
            progDialog.setCancelable(true);
            progDialog.setMessage(getString(R.string.loading_data));
            progDialog.setCanceledOnTouchOutside(false);
            // The last setting wins, so the user cannot dismiss the progress dialog before the
            // task ends.
            progDialog.setCancelable(false);
            progDialog.setIndeterminateDrawable(ctx.getResources().getDrawable(R.drawable.progress));
            progDialog.show();


        }

        @Override
        protected Void doInBackground(Void... params) {
            // The local card data is cleared before the server is contacted, so the local reset
            // stays in place even when the request fails or returns no JSON.
            MyDb db = MyDb.getInstance(ctx);

            //pulizia db
            db.updateCardDataNumber(c2Id, "[]", "$$0");

            /**
             *
             * Costruisce il link per aggiornare lo stato delle carte nel server
             */


            String uuid = Utility.LoadUIIDFromDb(ctx);
            // "0,0" is sent when setupGPS returns no location; otherwise latitude 45.5 and
            // longitude 9.25 become "45.5,9.25".
            String gps = "0,0";
            Location mLoc = Utility.setupGPS(ctx,false);
            if (mLoc!=null) {
                String mLat = Double.toString(mLoc.getLatitude());
                String mLng = Double.toString(mLoc.getLongitude());
                gps=mLat+","+mLng;
            }

            try {
                // The parameters are appended directly after the base link, in the order uuid,
                // gps, card.
                String LINK_resetcarta = Constants.LINK_ResetCarta +
                        "uuid=" + uuid +
                        "&gps=" + gps +
                        "&card=" + c2Id;

                JSONParser jParser = new JSONParser();

                JSONObject json = jParser.getJSONFromUrl(LINK_resetcarta, false);
                // A result of "OK" hands the whole response to syncSuccessOperation, and "ER"
                // sends the user to registration; a null response or any other result leaves the
                // task to finish normally.
                if (json!=null) {

                    String res = json.getString("result");
                    if (res.equals("OK")) {
                        Utility.syncSuccessOperation(json, ctx);
                    } else if (res.equals("ER")) {
                        // The redirect changes the UI, so it is posted to the UI thread instead of
                        // running on the background thread.
                        ctx.runOnUiThread(new Runnable() {
                            public void run() {
                                Utility.redirect2Register(ctx);
                            }
                        });
                    }
                }
            } catch (JSONException e) {

            }



            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progDialog.setCancelable(false);

            if (progDialog.isShowing()) {
                progDialog.dismiss();
            }
            //faccio l'update


            if (mListener != null) {
                // Called whatever the server answered, so the host refreshes after every reset
                // attempt.
                mListener.finishRefresh();
            }


        }

    }


}
