package unnamed;

import java.util.Vector;

/**
 * Callback interface notified about the results of an {@link HttpRequest}.
 */
public interface ResponseHandler {

  /**
   * Called with a request.
   *
   * @param request the HttpRequest
   */
  void handleResponse(HttpRequest request);

  /**
   * Called when a list of result items is available.
   *
   * @param id the request index
   * @param request the originating HttpRequest
   * @param items the result items
   */
  void handleItems(int id, HttpRequest request, Vector items);

  /**
   * Called when a result is available as a text string.
   *
   * @param id the request index
   * @param request the originating HttpRequest
   * @param text the text
   */
  void handleText(int id, HttpRequest request, String text);

}
