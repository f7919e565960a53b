/*
 * The protocol that opened the secure channel: BAC-style 3DES after the IAS-ECC device
 * authentication, or PACE with the password type of its key reference (bit 0x20 set for Chip
 * Authentication Mapping).
 */
package de.zaltevik.customers.mne.mw.activation.util.securechannel;

public enum SecureChannelProtocol {
    BAC(0x00),
    PACE_MRZ(0x01),
    PACE_CAN(0x02),
    PACE_PIN(0x03),
    PACE_PUK(0x04),
    PACE_CAM_MRZ(0x21),
    PACE_CAM_CAN(0x22),
    PACE_CAM_PIN(0x23),
    PACE_CAM_PUK(0x24);

    private final int id;

    SecureChannelProtocol(int id) {
        this.id = id;
    }

    /** The protocol of a PACE key reference, e.g. 0x02 gives PACE_CAN and 0x22 PACE_CAM_CAN. */
    public static SecureChannelProtocol getFromId(byte id) {
        for (SecureChannelProtocol protocol : values()) {
            if (protocol.id == id) {
                return protocol;
            }
        }
        throw new IllegalArgumentException("Unknown PACE key reference " + id);
    }
}
