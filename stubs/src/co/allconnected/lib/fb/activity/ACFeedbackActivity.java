/* Stand-in for the maker's feedback library: a text box and Send, which hands the text and the
   "user_id"/"token" extras to the analytics stand-in and closes. */
package co.allconnected.lib.fb.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import co.allconnected.lib.stat.StatTracker;

import java.util.HashMap;
import java.util.Map;

public class ACFeedbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        final EditText text = new EditText(this);
        text.setHint("Your feedback");
        page.addView(text);
        Button send = new Button(this);
        send.setText("Send");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> params = new HashMap<>();
                params.put("text", text.getText().toString());
                params.put("user_id", String.valueOf(getIntent().getLongExtra("user_id", 0)));
                params.put("token", getIntent().getStringExtra("token"));
                StatTracker.logEvent(ACFeedbackActivity.this, "user_feedback", params);
                finish();
            }
        });
        page.addView(send);
        setContentView(page);
    }
}
