/*
 * Shows details handed over by the launching activity (reference number, mobile, merchant code and
 * three status messages) in six text views, and on the done button returns a result whose message
 * depends on the "b2" and "b3" extras. The extras are read once in onCreate into fields, which the
 * click listener reads later.
 */
package com.teldevik.onboardinglib.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.teldevik.onboardinglib.R;

public class DetailShowFino extends AppCompatActivity {
    /**
     * Views bound in onCreate before any text is set; they must exist in the inflated layout.
     */
    TextView refNoTT, mobileTT, merchantCodeTT, bank1TT, bank2TT,bank3TT;
    /**
     * b2 and b3 keep the two bank states so the click listener can read them after onCreate
     * returns.
     */
    String refno, mobile, mcode, msg1, msg2, status3message, b2, b3;
    String status1message,status2message;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_show_fino);

        refNoTT = findViewById(R.id.refNoTT);
        mobileTT = findViewById(R.id.mobileTT);
        merchantCodeTT = findViewById(R.id.merchantCodeTT);
        bank1TT = findViewById(R.id.bank1TT);
        bank2TT = findViewById(R.id.bank2TT);
        bank3TT = findViewById(R.id.bank3TT);

        Button doneBtn = findViewById(R.id.doneBtn);

        Intent intent = getIntent();

        // Each value is taken by its string key from the starting intent, and a missing key yields
        // null.
        refno = intent.getStringExtra("ref");
        mobile = intent.getStringExtra("mobile");
        mcode = intent.getStringExtra("mcode");
        status1message = intent.getStringExtra("status1message");
        status2message = intent.getStringExtra("status2message");
        status3message = intent.getStringExtra("status3message");
        msg1 = intent.getStringExtra("msg1");
        msg2 = intent.getStringExtra("msg2");
        b2 = intent.getStringExtra("b2");
        b3 = intent.getStringExtra("b3");

        // The three bank views show the status message extras, not the raw b2/b3 states.
        refNoTT.setText(refno);
        mobileTT.setText(mobile);
        merchantCodeTT.setText(mcode);
        bank1TT.setText(status1message);
        bank2TT.setText(status2message);
        bank3TT.setText(status3message);

        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resultIntent = new Intent();

                // Every branch returns status false and response 0 and differs only in the
                // message. finish() does not leave onClick, but with both states "Active" the two
                // later checks are false, so one result is set.
                if (b2.equalsIgnoreCase("Active") && b3.equalsIgnoreCase("Active")) {
                    resultIntent.putExtra("status", false);
                    resultIntent.putExtra("response", 0);
                    resultIntent.putExtra("message", "All Banks are activated");
                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
                // Only b3 active, for example b2 "Pending" and b3 "active", matches
                // case-insensitively and reports Bank3.
                if (b2.equalsIgnoreCase("Active") != true) {
                    if (b3.equalsIgnoreCase("Active")) {
                        resultIntent.putExtra("status", false);
                        resultIntent.putExtra("response", 0);
                        resultIntent.putExtra("message", "Bank3 is Activated");
                        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        setResult(Activity.RESULT_OK, resultIntent);
                        finish();
                    }
                }
                // Only b2 active reports Bank2; if neither is "Active", no branch runs and the
                // screen stays open with no result.
                if (b3.equalsIgnoreCase("Active") != true) {
                    if (b2.equalsIgnoreCase("Active")) {
                        resultIntent.putExtra("status", false);
                        resultIntent.putExtra("response", 0);
                        resultIntent.putExtra("message", "Bank2 is Activated");
                        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        setResult(Activity.RESULT_OK, resultIntent);
                        finish();
                    }
                }
            }
        });


    }
}
