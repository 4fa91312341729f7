/*
 * Checks CanProtocol's byte-level building and parsing of speed, speed-command, loco, addressed
 * and status-config frames, and its rejection of a frame with the wrong length. It also checks
 * that DeviceRegistry classifies a device from a status-config frame plus one data fragment.
 */
package app.can;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.definition.Device;

import org.junit.jupiter.api.Test;

class CanProtocolTest {

    @Test
    void speedFrameCarriesUidAndClampedSpeedAndParsesBack() {
        // The requested speed of 5000 is out of range and is clamped.
        byte[] raw = CanProtocol.buildSpeedFrame(0x4006, 5000);

        // After four header bytes comes the data length 06, then the uid 00 00 40 06, then the
        // clamped speed 03 FF (1023), then two padding bytes, for 13 bytes in all.
        assertEquals("00 08 BF 46 06 00 00 40 06 03 FF 00 00", CanProtocol.bytesToHex(raw));
        CanProtocol.Frame frame = CanProtocol.parseFrame(raw);
        assertEquals(CanProtocol.LOC_SPEED, frame.getCommand());
        // Six data bytes: four for the uid and two for the speed.
        assertEquals(6, frame.getLength());
        assertEquals(0x4006, frame.getUid());

        // the speed command and the loco frame (a direction command) carry their command and the uid too
        assertEquals("00 08 BF 46 08 00 00 40 06 01 F4 00 00",
                CanProtocol.bytesToHex(CanProtocol.buildSpeedCommand(0x4006, 500, 0, 1, 0)));
        assertEquals("00 0A BF 46 06 00 00 40 06 02 00 00 00", CanProtocol.bytesToHex(CanProtocol.buildLocFrame(0x4006, 0, 2)));
    }

    @Test
    void addressedFrameKeepsItsCommand() {
        CanProtocol.Frame frame = CanProtocol.parseFrame(
                CanProtocol.buildAddressedFrame(CanProtocol.LOC_FUNCTION, 1, 0x30, 0x04, 0));

        assertEquals(CanProtocol.LOC_FUNCTION, frame.getCommand());
        assertEquals(8, frame.getLength());
        // The third and fourth arguments are the high and low uid bytes, so 0x30 and 0x04 give
        // 0x3004.
        assertEquals(0x3004, frame.getUid());
        // Payload index 4, just after the four uid bytes, holds the value 1 passed as the second
        // argument.
        assertEquals(1, frame.getPayload()[4]);
    }

    @Test
    void parseFrameRejectsWrongLength() {
        // Twelve bytes is one short of the 13-byte frames the other tests build.
        assertThrows(IllegalArgumentException.class, () -> CanProtocol.parseFrame(new byte[12]));
    }

    @Test
    void statusConfigFragmentsClassifyTheDevice() {
        DeviceRegistry registry = new DeviceRegistry();
        // The uid 0x12345678 is given with a fragment index of 0.
        byte[] closing = CanProtocol.buildStatusConfigFrame(0x12345678, 0);
        Device device = registry.deviceFor(CanProtocol.parseFrame(closing));

        // Fragment 1 holds the article number as zero-padded ASCII, and the device type is derived
        // from it.
        device.addFragment(1, new byte[] {'6', '0', '1', '7', '5', 0, 0, 0});

        assertEquals(DeviceType.BOOSTER, device.getType());
        assertEquals("60175", device.getArticle());
        // The status data begins with the uid bytes, high byte first, padded with zeros.
        assertArrayEquals(new byte[] {0x12, 0x34, 0x56, 0x78, 0, 0, 0, 0}, device.getStatusData());
    }
}
