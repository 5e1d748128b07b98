/*
 * Runnable that PageWebViewClient posts 2 seconds after a page finishes loading, hiding that
 * page's contentLayout.
 */
package booking.webview;

import android.view.View;

class HideOverlayTask implements Runnable {
    final PageWebViewClient client;

    HideOverlayTask(PageWebViewClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        client.adapter.getPage(client.position).contentLayout.setVisibility(View.GONE);
    }
}
