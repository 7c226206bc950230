/*
 * Checks the after-delete handler of shutdown profiles. Given the deleted profile's document, it
 * removes every shutdownprofiletodevices link whose sourceId is that profile and keeps the links
 * of other profiles.
 */
package com.valtarex.taf.plugin.shutdownmgr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valtarex.mtp.core.generic.handlers.OnAfterDelete;

import org.junit.jupiter.api.Test;

/**
 * After the host deletes a shutdown profile, its links to devices go.
 */
class ProfileDeletedTest extends PluginTestSupport
{
  @Test
  void removesOnlyTheLinksOfTheDeletedProfile()
  {
    seed("{shutdownprofiles: [{_id: 'profile1'}, {_id: 'profile2'}],"
        + "shutdownprofiletodevices: [{sourceId: 'profile1', targetId: 'srv1'}, {sourceId: 'profile1', targetId: 'srv2'},"
        + "{_id: 'link3', sourceId: 'profile2', targetId: 'srv3'}]}");
    // The profile is deleted before the handler is called, matching a handler that runs after the
    // delete.
    factory.get("shutdownprofiles").delete("profile1");

    context.getBean("shutdownProfileHandler", OnAfterDelete.class).onAfterDelete(json("{_id: 'profile1'}"));

    // Both profile1 links are removed, and only link3 of profile2 is left.
    assertEquals(1, all("shutdownprofiletodevices").size());
    assertEquals("link3", all("shutdownprofiletodevices").get(0).path("_id").asText());
  }
}
