package app.net.lbs.link;

/**
 * Callbacks for link errors and closes, including user kicks.
 */
public interface LinkCallback {
  public void onLinkError(int errorCode, int linkId);
    public void onLinkClosed(int errorCode, boolean isUserKick);
}
