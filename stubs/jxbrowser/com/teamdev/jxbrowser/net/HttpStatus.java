// Stand-in for JxBrowser 7.17 (TeamDev): an HTTP status.
package com.teamdev.jxbrowser.net;

/**
 * HTTP status with its code.
 */
public enum HttpStatus
{
  /**
   * Only five statuses here; JxBrowser's HttpStatus lists many more.
   */
  OK(200), FOUND(302), FORBIDDEN(403), NOT_FOUND(404), INTERNAL_SERVER_ERROR(500);

  HttpStatus(int code)
  {
    this.code = code;
  }

  public int code()
  {
    return code;
  }

  private final int code;
}
