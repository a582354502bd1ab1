// Stand-in for JxBrowser 7.17 (TeamDev): a frame of a page.
package com.teamdev.jxbrowser.frame;

/**
 * The frame of the page shown, with its HTML.
 */
public record Frame(String html)
{
}
