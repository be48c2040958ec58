/*
 * Checks the room rules of RemoteLanLocalRelay by connecting LanMember clients straight to a fresh
 * relay, on a system-picked port, in each test. The tests cover the member limit and reuse of
 * freed numbers, owner-only actions, packet routing, and the listing and removal of a room.
 * Assertions read both the frames members receive and the relay's currentRoom and rooms snapshots.
 */
package com.ixronor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The room rules of the relay a phone runs (and the stand-in relay reuses), spoken to over the protocol. */
public class RemoteLanLocalRelayTest {
    private RemoteLanLocalRelay relay;
    private int port;

    @Before public void start() throws Exception {
        relay = new RemoteLanLocalRelay();
        port = relay.start(0);
    }

    @After public void stop() { relay.stop(); }

    @Test public void aFifthMemberIsRefusedAndALeaverFreesThePlace() throws Exception {
        LanMember owner = new LanMember(port, "满员房", "房主", "");
        LanMember b = new LanMember(port, "满员房", "乙", "");
        new LanMember(port, "满员房", "丙", "");
        new LanMember(port, "满员房", "丁", "");
        // Four members fill the room, so the fifth gets status 0, with the refusal in detail.
        LanMember fifth = new LanMember(port, "满员房", "戊", "");
        assertEquals(0, fifth.status);
        assertTrue(fifth.detail, fifth.detail.contains("房间已满"));

        // A member leaves by sending -4. The owner's -1 frame shows that the relay has handled it.
        b.send(-4);
        owner.await(-1);
        // Polls the member count for up to 100 × 20 ms, about 2 s, before joining again.
        for (int i = 0; i < 100 && relay.currentRoom().members != 3; i++) Thread.sleep(20);
        LanMember again = new LanMember(port, "满员房", "戊", "");
        assertEquals(1, again.status);
        // The new member gets the number the leaver freed.
        assertEquals(b.number, again.number);
    }

    @Test public void onlyTheOwnerChangesNotePasswordAndMembers() throws Exception {
        LanMember owner = new LanMember(port, "规矩房", "房主", "");
        LanMember guest = new LanMember(port, "规矩房", "客人", "");
        guest.send(-8, owner.number);
        // Each refused owner action comes back as a -6 frame with result 0 and a reason; the
        // owner's own -6 below carries 1.
        assertEquals(Arrays.asList(-6, 0, "只有房主可以移出成员"), guest.await(-6));
        guest.send(-5, "改备注");
        assertEquals(Arrays.asList(-6, 0, "只有房主可以修改房间备注"), guest.await(-6));
        guest.send(-10, "0000");
        assertEquals(Arrays.asList(-6, 0, "只有房主可以设置房间密码"), guest.await(-6));
        // The refused actions left the member count and the empty note unchanged.
        assertEquals(2, relay.currentRoom().members);
        assertEquals("", relay.currentRoom().note);

        owner.send(-10, "8888");
        assertEquals(1, owner.await(-6).get(1));
        assertEquals("房间密码错误", new LanMember(port, "规矩房", "路人", "").detail);
        assertEquals(1, new LanMember(port, "规矩房", "朋友", "8888").status);

        owner.send(-8, guest.number);
        assertEquals("你已被房主移出房间", guest.await(-9).get(1));
        // After the -9 notice the relay drops the guest's connection, which queues the closed
        // marker.
        guest.await("closed");
        // Member lists may still name the guest for a while, so -7 frames are read until the guest
        // is gone.
        List<Object> members = owner.await(-7);
        while (((List<?>) members.get(1)).contains("客人")) members = owner.await(-7);
        assertEquals(Arrays.asList("房主", "朋友"), members.get(1));
    }

    @Test public void packetsGoToTheirDestinationAndBroadcastsToEveryOtherMember() throws Exception {
        LanMember a = new LanMember(port, "转发房", "甲", "");
        LanMember b = new LanMember(port, "转发房", "乙", "");
        LanMember c = new LanMember(port, "转发房", "丙", "");
        a.sendPacket(LanMember.ipv4(a.number, 10, 88, 0, c.number, "给丙"));
        assertEquals("给丙", c.awaitPacket());
        // Host number 255 is the broadcast address of 10.88.0.x.
        b.sendPacket(LanMember.ipv4(b.number, 10, 88, 0, 255, "大家好"));
        assertEquals("大家好", a.awaitPacket());
        assertEquals("大家好", c.awaitPacket());
        // Neither the packet for 丙 nor b's own broadcast reached b: the first packet b gets is this one.
        a.sendPacket(LanMember.ipv4(a.number, 10, 88, 0, b.number, "回乙"));
        assertEquals("回乙", b.awaitPacket());
    }

    @Test public void aRoomIsListedWithItsStateUntilItsLastMemberLeaves() throws Exception {
        LanMember owner = new LanMember(port, "列表房", "房主", "abc");
        LanMember guest = new LanMember(port, "列表房", "乙", "abc");
        // One room is listed; its name, owner, password flag, 2 members and limit of 4 are checked
        // as one list.
        RemoteLanLocalRelay.PublishedRoomSnapshot room = relay.rooms().get(0);
        assertEquals(Arrays.asList("列表房", "房主", true, 2, 4), Arrays.asList(room.name, room.owner, room.hasPassword, room.members, room.limit));
        // The owner leaves by frame and the guest by closing its socket. Once both are gone the
        // room must disappear.
        owner.send(-4);
        guest.close();
        for (int i = 0; i < 100 && relay.currentRoom() != null; i++) Thread.sleep(20);
        assertNull(relay.currentRoom());
    }
}
