/*
 * Back callback whose mode picks the action; mode 2, the one PageViewClient registers, takes the
 * WebView of the PaginaWeb one step back in its history.
 */
package callbacks;

import android.window.OnBackInvokedCallback;

import twa.launcher.PaginaWeb;

public final class BackPressCallback implements OnBackInvokedCallback {
    public final int mode;
    public final PaginaWeb pagina;

    public BackPressCallback(int mode, PaginaWeb pagina) {
        this.mode = mode;
        this.pagina = pagina;
    }

    @Override
    public final void onBackInvoked() {
        if (mode == 2 && pagina.webView != null) {
            pagina.webView.goBack();
        }
    }
}
