/*
 * Built with the CallForwardActivity that shows it, and keeps it as a typed reference, so OK can
 * call forwardCall directly with the number trimmed of surrounding spaces. The layout and both
 * button listeners are set up in onCreate, which Dialog runs when the dialog is first shown.
 */
package com.dradalix.pbx.ui.util;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.dradalix.pbx.R;
import com.dradalix.pbx.ui.CallForwardActivity;

/**
 * Asks for the number calls are forwarded to. OK hands the typed number to the activity, which
 * stores it and sends the request; Cancel only closes the dialog.
 */
public class CustomDialogueClass extends Dialog implements View.OnClickListener {

    private CallForwardActivity activity;
    EditText numberField;
    Button okButton, cancelButton;

    public CustomDialogueClass(CallForwardActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because requesting a window feature after the content
        // is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_call_forward);

        numberField = (EditText) findViewById(R.id.forward_number);
        okButton = (Button) findViewById(R.id.forward_ok);
        cancelButton = (Button) findViewById(R.id.forward_cancel);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forward_ok:
                activity.forwardCall(numberField.getText().toString().trim());
                break;
            case R.id.forward_cancel:
                break;
        }
        // Both buttons close the dialog. An empty trimmed number is still handed to forwardCall.
        dismiss();
    }
}
