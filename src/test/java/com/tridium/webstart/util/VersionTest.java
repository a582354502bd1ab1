package com.tridium.webstart.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Versions order part by part; a missing version is refused.
 */
class VersionTest
{
  @Test
  void ordersPartByPart()
  {
    assertTrue(new Version("4.14.0.1").compareTo(new Version("4.15.0.0")) < 0);
    // Parts compare as numbers, so 10 beats 9.
    assertTrue(new Version("4.10").compareTo(new Version("4.9.1")) > 0);
    // Missing trailing parts count as zero.
    assertEquals(0, new Version("4.7").compareTo(new Version("4.7.0")));
    // Leading blanks are trimmed.
    assertEquals("4.15.0.0", new Version(" 4.15.0.0").toString());
  }

  @Test
  void missingOrMalformedVersionIsRefused()
  {
    assertThrows(IllegalArgumentException.class, () -> new Version(null));
    assertThrows(IllegalArgumentException.class, () -> new Version("4.x"));
  }
}
