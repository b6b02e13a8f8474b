/*
 * Shows a phone-number field and a call button; a press turns the typed text into a sip: URI and
 * starts whatever activity handles ACTION_CALL for it.
 */
package com.alvavan.sip.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alvavan.spice.R;

public class SimpleDialer extends Activity implements View.OnClickListener {

    private Button btnCall;

    private EditText phone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialer);

        phone = (EditText) findViewById(R.id.phoneEditText);

        btnCall = (Button) findViewById(R.id.btnCall);
        btnCall.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
      super.onResume();
    }

    @Override
    public void onClick(View v) {

        String target = "";
        String url = "";
        target = phone.getText().toString();
        // The text goes in exactly as typed, with no trimming or checks, so spaces or an empty
        // field reach Uri.parse unchanged.
        url = "sip:" + target;
        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(url)));
    }

}
