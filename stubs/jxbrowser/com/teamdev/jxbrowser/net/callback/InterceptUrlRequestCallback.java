// Stand-in for JxBrowser 7.17 (TeamDev): request interception.
package com.teamdev.jxbrowser.net.callback;

import com.teamdev.jxbrowser.net.UrlRequest;
import com.teamdev.jxbrowser.net.UrlRequestJob;

/**
 * Answers a request of a registered scheme itself, or lets it go to the network.
 */
public interface InterceptUrlRequestCallback
{
  Response on(Params params);

  /**
   * The request and a maker of the job answering it.
   */
  interface Params
  {
    UrlRequest urlRequest();

    UrlRequestJob newUrlRequestJob(UrlRequestJob.Options options);
  }

  /**
   * The answering job, or null to proceed to the network.
   */
  record Response(UrlRequestJob job)
  {
    public static Response intercept(UrlRequestJob job)
    {
      return new Response(job);
    }

    public static Response proceed()
    {
      return new Response(null);
    }
  }
}
