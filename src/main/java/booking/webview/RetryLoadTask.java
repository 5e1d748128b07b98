/*
 * Runnable that PageWebViewClient posts 1 second after load, calling the adapter's autofill for
 * its position.
 */
package booking.webview;

class RetryLoadTask implements Runnable {
    final PageWebViewClient client;

    RetryLoadTask(PageWebViewClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        client.adapter.autofill(client.position);
    }
}
