package com.tridium.webstart.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The rules by which the launcher lets pages of other hosts load.
 */
class UrlWhitelistTest
{
  @Test
  void regexEntryMatchesAnywhereInTheUrl()
  {
    // A regex entry is searched for anywhere in the URL, not matched whole.
    UrlWhitelist list = new UrlWhitelist("regex:station\\d\\.example");
    assertTrue(list.test("https://station1.example/ord"));
    assertFalse(list.test("https://stationX.example/ord"));
  }

  @Test
  void hostMatchesItselfAndItsSubdomainsOnly()
  {
    UrlWhitelist list = new UrlWhitelist("vendor.example");
    assertTrue(list.test("http://vendor.example/"));
    assertTrue(list.test("https://www.vendor.example:8443/a"));
    // User info before the host is ignored.
    assertTrue(list.test("https://operator@www.vendor.example/docs"));
    assertFalse(list.test("http://notvendor.example/"));
    // The suffix must be dot-bounded, and a longer host that only starts with the entry is
    // refused.
    assertFalse(list.test("http://vendor.example.other.test/"));
  }

  @Test
  void protocolAndPortMustMatchWithTheDefaultPortFilledIn()
  {
    UrlWhitelist list = new UrlWhitelist("https://vendor.example:443");
    // A URL without a port takes https's default 443, which matches the entry.
    assertTrue(list.test("https://vendor.example/docs"));
    assertFalse(list.test("https://vendor.example:8443/docs"));
    assertFalse(list.test("http://vendor.example/docs"));
  }

  @Test
  void pathIsAPrefix()
  {
    UrlWhitelist list = new UrlWhitelist("vendor.example/docs");
    assertTrue(list.test("http://vendor.example/docs/page.html"));
    assertFalse(list.test("http://vendor.example/shop"));
  }

  @Test
  void nullAndEmptyListAllowNothing()
  {
    assertFalse(new UrlWhitelist("vendor.example").test(null));
    // An empty list disables the whitelist, and a disabled one admits nothing.
    UrlWhitelist empty = new UrlWhitelist("", null);
    assertFalse(empty.isEnabled());
    assertFalse(empty.test("http://vendor.example/"));
  }

  @Test
  void defaultInstanceTakesTheConfiguredListAndTheGivenUrls()
  {
    // Without the property the built-in list admits this host. Setting the property replaces that
    // list, as the last check shows.
    assertTrue(UrlWhitelist.getDefaultInstance().test("https://modules.example/x"));
    System.setProperty("niagara.webbrowser.urlWhitelist", "intranet.example");
    try
    {
      UrlWhitelist list = UrlWhitelist.getDefaultInstance("http://127.0.0.1:8080");
      assertTrue(list.test("http://docs.intranet.example/"));
      assertTrue(list.test("http://127.0.0.1:8080/station"));
      assertFalse(list.test("https://modules.example/x"));
    }
    finally
    {
      // System properties outlive the test, so this is cleared in finally.
      System.clearProperty("niagara.webbrowser.urlWhitelist");
    }
  }
}
