import com.teamdev.jxbrowser.net.HttpHeader;
import com.teamdev.jxbrowser.net.HttpStatus;
import com.teamdev.jxbrowser.net.UrlRequestJob;
import com.teamdev.jxbrowser.net.callback.InterceptUrlRequestCallback;

import java.nio.charset.StandardCharsets;

/**
 * Jx Browser utilities
 */
public final class JxBrowserUtil
{
  private JxBrowserUtil()
  {
  }
  
  /**
   * Send html string to frame 
   * @param content html to send
   * @param params intercepted request parameters
   * @return Response type of intercepted
   */
  public static InterceptUrlRequestCallback.Response sendHtml(String content, InterceptUrlRequestCallback.Params params)
  {
    // The UTF-8 charset in the header must match the encoding used for the bytes written below.
    UrlRequestJob job =
      params.newUrlRequestJob(
        UrlRequestJob.Options.newBuilder(HttpStatus.OK)
                             .addHttpHeader(HttpHeader.of("Content-Type", "text/html; charset=UTF-8"))
                             .build()
      );
    job.write(content.getBytes(StandardCharsets.UTF_8));
    // The body is written before complete() is called, because completing the job ends the
    // response.
    job.complete();
    return InterceptUrlRequestCallback.Response.intercept(job);
  }
  
  /**
   * Send http status code to frame
   * @param status status to send
   * @param params intercepted request parameters
   * @return Response type of intercepted
   */
  public static InterceptUrlRequestCallback.Response sendStatus(HttpStatus status, InterceptUrlRequestCallback.Params params)
  {
    UrlRequestJob job =
      params.newUrlRequestJob(
        UrlRequestJob.Options.newBuilder(status)
                             .build()
      );
    // Completes right away, so the response carries only the status and no body.
    job.complete();
    return InterceptUrlRequestCallback.Response.intercept(job);
  }
  
  /**
   * Returns true if null, empty string, about:blank, or starts with https://workbench/
   * @param location Browser Location
   * @return Is location empty
   */
  public static boolean isEmptyLocation(String location)
  {
    return location == null
      || location.isEmpty()
      || "about:blank".equals(location)
      || location.startsWith(WORKBENCH_HOST);
  }
  
  
  public static final String WORKBENCH_HOST = "https://workbench/";
}
