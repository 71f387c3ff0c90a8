/*
 * Welcome screen whose continue button opens PermissionsActivity and whose privacy line is styled
 * as a link that opens PrivacyPolicyDialog.
 */
package com.sellelio.companion.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.sellelio.companion.R;
import com.sellelio.companion.util.PrivacyPolicyDialog;

public class GetStartedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_started);

        MaterialButton btnContinue = findViewById(R.id.btn_continue);
        btnContinue.setOnClickListener(v -> {
            startActivity(new Intent(GetStartedActivity.this, PermissionsActivity.class));
        });

        TextView tvPrivacyPolicy = findViewById(R.id.tv_privacy_policy);
        if (tvPrivacyPolicy != null) {
            String text = "By continuing, you agree to our Privacy Policy";
            SpannableString ss = new SpannableString(text);

            ForegroundColorSpan linkBlue = new ForegroundColorSpan(0xFF2563EB);
            // Offsets 32 to 46 cover exactly "Privacy Policy": the prefix "By continuing, you
            // agree to our " is 32 characters and the phrase is 14. Changing the text without
            // updating both spans misplaces the styling or makes setSpan throw.
            ss.setSpan(linkBlue, 32, 46, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new UnderlineSpan(), 32, 46, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            tvPrivacyPolicy.setText(ss);
            // The whole TextView is clickable, not only the styled words.
            tvPrivacyPolicy.setOnClickListener(v -> PrivacyPolicyDialog.show(this));
        }
    }
}
