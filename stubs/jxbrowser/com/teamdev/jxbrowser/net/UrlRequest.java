// Stand-in for JxBrowser 7.17 (TeamDev): a URL request.
package com.teamdev.jxbrowser.net;

/**
 * A request for a URL.
 */
public record UrlRequest(String url)
{
}
