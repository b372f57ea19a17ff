/*
 * Shows a confirmation dialog for leaving one shop, identified by an id and a name, with a
 * checkbox that switches the button's label and background. Pressing the button with the box
 * checked runs IscriviNegozio with a false flag and the host's listener. With the box unchecked,
 * it fires an HTTP request that logs an abort event to the usage link. The dialog is dismissed on
 * both paths, and the host activity must implement IscriviNegozio.finishListener.
 */
package com.telvinia.TelviNia.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.telvinia.TelviNia.R;
import com.telvinia.TelviNia.utils.AsyncHttpRequest;
import com.telvinia.TelviNia.utils.Constants;
import com.telvinia.TelviNia.utils.IscriviNegozio;
import com.telvinia.TelviNia.utils.Utility;

public class UnsubscribeShopDialogFragment extends DialogFragment {

    private Activity ctx;
    private String c2Id;
    private String c2name;

    private IscriviNegozio.finishListener mListener;

    /**
     * Both values go into the argument bundle; onCreate reads them back under the same keys.
     */
    public static UnsubscribeShopDialogFragment newInstance(String c2Id,String c2name) {
        UnsubscribeShopDialogFragment f = new UnsubscribeShopDialogFragment();

        Bundle args = new Bundle();
        args.putString("c2Id",c2Id);
        args.putString("c2name",c2name);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        c2Id = getArguments().getString("c2Id");
        c2name = getArguments().getString("c2name");
    }

    // Override the Fragment.onAttach() method to instantiate the finishListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Instantiate the finishListener so we can send events to the host
            mListener = (IscriviNegozio.finishListener) activity;
            // ctx and mListener are later handed to IscriviNegozio, which runs after this dialog
            // has been dismissed.
            ctx = activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    /**
     * The checkbox listener picks the label: checked shows cancellarmi_text, unchecked shows
     * non_cancellarmi_text.
     */
    final CharSequence cancellarmi_text = "Si, grazie";
    final CharSequence non_cancellarmi_text = "No, grazie";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());



        // Get the layout inflater
        LayoutInflater inflater= getActivity().getLayoutInflater();


        // Passing null as the root view here is fine, since the view is going
        // to be the body of the dialog, which doesn't include the outer dialog
        // container and title
        final View v= inflater.inflate(R.layout.unsubscribe_shop,null);


       final  CheckBox canc_choice = (CheckBox) v.findViewById(R.id.canc_choice);

       final Button choice = (Button) v.findViewById(R.id.choice);

        // Keeps the button's look in step with the checkbox; before the first toggle, the layout
        // decides how the button looks.
        canc_choice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    choice.setText(cancellarmi_text);
                    choice.setBackgroundResource(R.drawable.reg_iscriviti);
                } else {
                    choice.setText(non_cancellarmi_text);
                    choice.setBackgroundResource(R.drawable.reg_iscriviti_off);

                }

            }
        });


        choice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(canc_choice.isChecked()) {

                    //rimuove la carta
                    IscriviNegozio iscr = new IscriviNegozio(ctx,c2Id,c2name,false,mListener);
                    // The host listener is passed into IscriviNegozio, so the host is notified by
                    // that task and not by this fragment.
                    iscr.execute();

                } else {
                    //Non si cancellano le carte
                    String uuid = Utility.LoadUIIDFromDb(ctx);
                    // The event name is a fixed prefix plus the id; for example, id "42" gives
                    // "C2newsDeleteAbort_42".
                    String evnt = "C2newsDeleteAbort_"+c2Id;
                    String link = Constants.LINK_UsoApp + "so=android" +
                            "&event=" + evnt;
                    AsyncHttpRequest mHttpRequest = new AsyncHttpRequest();
                    // The request is started and not awaited, and its response is never read here.
                    mHttpRequest.execute(link);
                }
                // Runs on both paths, so the dialog always closes right after the press, while any
                // started task goes on in the background.
                dismiss();


            }
        });


        builder.setView(v);
        return builder.create();
    }
}
