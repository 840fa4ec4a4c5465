/*
 * Shows a fixed error message with OK, copy and more buttons. Pressing more hides that button,
 * reveals copy and replaces the message with the stack text from the intent extra "stack".
 */
package com.app.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ndu.IE2024timing.R;

public class ErrorActivity extends Activity implements View.OnClickListener {
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Keeps the dialog-style screen open when the user touches outside it.
    setFinishOnTouchOutside(false);
    setContentView(R.layout.show_error);
    ((TextView)findViewById(R.id.error_text)).setText(R.string.error_text);
    ((Button)findViewById(R.id.error_btn_ok)).setOnClickListener(this);
    ((Button)findViewById(R.id.error_btn_copy)).setOnClickListener(this);
    ((Button)findViewById(R.id.error_btn_more)).setOnClickListener(this);
  }
  
  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.error_btn_ok) {
      finish();
    } else if (v.getId() == R.id.error_btn_copy) {
      // Copies whatever the error text view shows at that moment, which is the stack text after
      // more was pressed.
      Clipboard.setClip(this, "text", null, ((TextView)findViewById(R.id.error_text)).getText().toString(), null, null, false);
    } else if (v.getId() == R.id.error_btn_more) {
      v.setVisibility(View.GONE);
      ((Button)findViewById(R.id.error_btn_copy)).setVisibility(View.VISIBLE);
      // getStringExtra returns null when the launching intent carries no "stack" extra.
      String stack = getIntent().getStringExtra("stack");
      ((TextView)findViewById(R.id.error_text)).setText(stack);
    } 
  }
}
