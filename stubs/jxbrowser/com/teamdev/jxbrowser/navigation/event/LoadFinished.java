// Stand-in for JxBrowser 7.17 (TeamDev): the load-finished event.
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.navigation.Navigation;

/**
 * Fired after a page has been shown.
 */
public record LoadFinished(Navigation navigation)
{
}
