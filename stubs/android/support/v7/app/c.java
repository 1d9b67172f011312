/*
 * Stand-in for the support library's AlertDialog under its shrunk name `c`, with its Builder as the
 * nested `a`, as the screens call them. Each call is handed on to the real
 * android.support.v7.app.AlertDialog.Builder.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

    public static class a extends AlertDialog.Builder {

        public a(Context context) {
            super(context);
        }

        public a a() {
            setCancelable(true);
            return this;
        }

        public a a(View view) {
            setView(view);
            return this;
        }

        public a a(DialogInterface.OnClickListener listener) {
            setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        public a b(DialogInterface.OnClickListener listener) {
            setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            setOnCancelListener(listener);
            return this;
        }

        public a b(CharSequence message) {
            setMessage(message);
            return this;
        }

        public AlertDialog b() {
            return create();
        }
    }
}
