/*
 * Full-screen block page that GuardService opens when the app in front breaks a bedtime or
 * daily-limit rule. It shows the text passed in the "reason" extra and offers two exits: the home
 * screen, or a parent PIN that grants ten minutes of extra time through Store. The back key also
 * leads to the home screen, so the blocked app underneath is never simply revealed. Only a correct
 * PIN finishes the page in place.
 */
package com.selvera.guardian;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class BlockActivity extends Activity {
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.rgb(18, 18, 22));
        // 24dp of padding converted to pixels; at density 2.0 this gives 48.
        int p = (int)(24 * getResources().getDisplayMetrics().density);
        root.setPadding(p, p, p, p);

        TextView tv = new TextView(this);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(20);
        tv.setGravity(Gravity.CENTER);
        String reason = getIntent().getStringExtra("reason");
        // A launch without the extra gets a generic message instead of showing null.
        if (reason == null) reason = "التطبيق ده متوقف دلوقتي.";
        tv.setText("حارس مدى\n\n" + reason + "\n\nده إعداد من الأسرة على الجهاز ده. لو محتاج وقت زيادة اطلب من ولي الأمر.");
        root.addView(tv);

        Button home = new Button(this);
        home.setText("رجوع للشاشة الرئيسية");
        home.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { goHome(); }
        });
        root.addView(home);

        Button pin = new Button(this);
        pin.setText("ولي الأمر: فتح ١٠ دقايق بالرقم السري");
        pin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { askPin(); }
        });
        root.addView(pin);

        setContentView(root);
    }

    private void goHome() {
        // أخرجه من التطبيق المحجوب ورجّعه للشاشة الرئيسية
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
        // Finishing removes the page so it is not left waiting; if the blocked app is reopened,
        // the service's next check launches it again.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Plain finish would uncover the blocked app, so back goes to the home screen instead.
        goHome();
    }

    private void askPin() {
        final EditText in = new EditText(this);
        // Numeric password input masks the typed digits.
        in.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        new AlertDialog.Builder(this)
            .setTitle("الرقم السري")
            .setView(in)
            .setPositiveButton("فتح", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    if (Store.checkPin(BlockActivity.this, in.getText().toString())) {
                        // 10*60*1000 = 600000 ms ahead; GuardService skips every check while the
                        // clock is before this stamp.
                        Store.setTempUntil(BlockActivity.this, System.currentTimeMillis() + 10*60*1000);
                        finish(); // رجوع للتطبيق الأصلي
                    } else {
                        // A wrong PIN only shows a toast and leaves the block page in place, so
                        // the parent can tap again.
                        Toast.makeText(BlockActivity.this, "الرقم غلط", Toast.LENGTH_SHORT).show();
                    }
                }
            })
            .setNegativeButton("لغي", null)
            .show();
    }
}
