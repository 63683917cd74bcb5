package app.net.lbs.link;

/**
 * Callbacks for each request: sent, then answered or timed out.
 */
public interface LinkCallback {
  public void onRequestSent(int seq, int uri);
    public void onRequestEnded(int seq, boolean answered);
}
