/*
 * A full-screen dialog with a transparent background, built from the permission popup layout,
 * whose only way out is its OK button: the button runs the optional confirm listener and then
 * dismisses the dialog.
 */
package app.webview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;

import kr.co.quarizo.mobile.R;

public class ConfirmDialog extends Dialog {
    private OnConfirmListener confirmListener;
    private Button okButton;

    public ConfirmDialog(Context context) {
        super(context);
    }

    public void setConfirmListener(OnConfirmListener listener) {
        confirmListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_popup);

        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back presses and outside touches don't close it, so OK is the only way the listener can
        // run.
        setCancelable(false);

        okButton = findViewById(R.id.btn_ok);
        okButton.setOnClickListener( (view) -> onOkClicked(view) );
    }

    private void onOkClicked(View view) {
        OnConfirmListener listener = confirmListener;

        // Without a listener, OK just dismisses the dialog.
        if (listener != null) {
            listener.onConfirm();
        }

        dismiss();
    }

    public interface OnConfirmListener {
        void onConfirm();
    }
}
