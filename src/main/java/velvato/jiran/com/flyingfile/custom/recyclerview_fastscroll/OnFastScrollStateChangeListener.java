package velvato.jiran.com.flyingfile.custom.recyclerview_fastscroll;

/**
 * Receives the start and end of a fast-scroll gesture, so a listener sees one stop for every
 * start.
 */
public interface OnFastScrollStateChangeListener {
  /** Called when fast scrolling begins */
  void onFastScrollStart();

  /** Called when fast scrolling ends */
  void onFastScrollStop();
}
