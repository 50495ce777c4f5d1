package com.tortavia.clingsdk.bleservice;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Parses BLE advertisement data into service UUIDs and the local name.
 */
public class AdvertisementParser {
    private static final String TAG = AdvertisementParser.class.getSimpleName();

    /**
     * Holds the service UUIDs and local name found in an advertisement.
     */
    public static class ParsedAdvertisement {
        private List<UUID> serviceUuids;
        private String localName;

        public ParsedAdvertisement(List<UUID> serviceUUIDs, String localName) {
            this.serviceUuids = serviceUUIDs;
            this.localName = localName;
        }

        public String getLocalName() {
            return localName;
        }
    }

    /**
     * Walks the advertisement records, each laid out as
     * (length) (type) (data), where length counts the type byte and the data.
     */
    public static ParsedAdvertisement parse(byte[] advertisement) {
        List<UUID> serviceUuids = new ArrayList<>();
        String localName = null;
        if (advertisement == null) {
            return new ParsedAdvertisement(serviceUuids, localName);
        }

        ByteBuffer buffer = ByteBuffer.wrap(advertisement).order(ByteOrder.LITTLE_ENDIAN);
        // Needs at least a length byte, a type byte and one data byte. One or two trailing bytes
        // are ignored.
        while (buffer.remaining() > 2) {
            int length = buffer.get() & 0xFF;
            // A zero length ends the meaningful data. A length past the end of the buffer stops
            // parsing before a read can overflow.
            if (length == 0 || length > buffer.remaining())
                break;

            byte type = buffer.get();
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    // Length includes the type byte. Length 5 means four data bytes, so the loop
                    // reads two UUIDs (5→3→1).
                    while (length > 2) {
                        // expand the 16-bit UUID into the 128-bit base UUID
                        serviceUuids.add(UUID.fromString(String.format(
                                "%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
                        length -= 2;
                    }
                    break;

                case 0x06: // Partial list of 128-bit UUIDs
                case 0x07: // Complete list of 128-bit UUIDs
                    // Length 17 holds exactly one 128-bit UUID. The low half comes first because
                    // the buffer is little-endian.
                    while (length > 16) {
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        serviceUuids.add(new UUID(msb, lsb));
                        length -= 16;
                    }
                    break;
                // Complete local name: length - 1 bytes, decoded as UTF-8. A later 0x09 record
                // replaces an earlier one.
                case 0x09:
                    byte[] b = new byte[length - 1];
                    buffer.get(b);
                    try {
                        localName = new String(b, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;
                default: // skip it
                    // The type byte is already consumed, so only length - 1 data bytes remain to
                    // skip.
                    buffer.position(buffer.position() + length - 1);
                    break;
            }
        }
        return new ParsedAdvertisement(serviceUuids, localName);
    }
}
