// Stand-in for JxBrowser 7.17 (TeamDev): the answer to an intercepted request.
package com.teamdev.jxbrowser.net;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The answer to an intercepted request: status, headers and the bytes written.
 */
public final class UrlRequestJob
{
  public UrlRequestJob(Options options)
  {
    this.options = options;
  }

  public void write(byte[] data)
  {
    body.writeBytes(data);
  }

  public void complete()
  {
    done.countDown();
  }

  /**
   * Stand-in plumbing: waits for complete(), then gives the bytes written, or a
   * status page for an empty non-OK answer.
   */
  public String html() throws InterruptedException
  {
    done.await();
    HttpStatus s = options.status();
    return body.size() == 0 && s != HttpStatus.OK
      ? "<html><body><h2>" + s.code() + " " + s + "</h2></body></html>"
      : body.toString(StandardCharsets.UTF_8);
  }

  /**
   * Status and headers of a job.
   */
  public record Options(HttpStatus status, List<HttpHeader> headers)
  {
    public static Builder newBuilder(HttpStatus status)
    {
      return new Builder(new Options(status, new ArrayList<>()));
    }

    /**
     * Builds Options.
     */
    public static final class Builder
    {
      private Builder(Options options)
      {
        this.options = options;
      }

      public Builder addHttpHeader(HttpHeader header)
      {
        options.headers.add(header);
        return this;
      }

      public Options build()
      {
        return options;
      }

      private final Options options;
    }
  }

  private final Options options;
  private final ByteArrayOutputStream body = new ByteArrayOutputStream();
  private final CountDownLatch done = new CountDownLatch(1);
}
