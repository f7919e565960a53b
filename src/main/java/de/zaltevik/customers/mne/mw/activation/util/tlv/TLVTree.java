/*
 * Parses BER-TLV bytes into a tree: one- and multi-byte tags (7F49), short and long lengths. A
 * constructed object (bit 0x20 of its first tag byte) holds its parsed children; a primitive one
 * has none. Any structure that runs past its bytes, or bytes left over after the root object,
 * throw ToolsException.
 */
package de.zaltevik.customers.mne.mw.activation.util.tlv;

import java.util.Arrays;
import java.util.Vector;

public class TLVTree {

    private int tag;
    private byte[] value;
    private Vector<TLVTree> children;
    /** Bytes the object took from the input: tag, length and value. */
    private int encodedLength;

    public TLVTree(byte[] tlv) throws ToolsException {
        this(tlv, 0, tlv.length);
        if (encodedLength != tlv.length) {
            throw new ToolsException("Bytes left after the TLV object");
        }
    }

    private TLVTree(byte[] data, int offset, int end) throws ToolsException {
        int pos = offset;
        if (pos >= end) {
            throw new ToolsException("TLV object missing");
        }
        tag = data[pos++] & 0xFF;
        if ((tag & 0x1F) == 0x1F) {
            do {
                if (pos >= end) {
                    throw new ToolsException("TLV tag truncated");
                }
                tag = (tag << 8) | (data[pos] & 0xFF);
            } while ((data[pos++] & 0x80) == 0x80);
        }
        if (pos >= end) {
            throw new ToolsException("TLV length missing");
        }
        int length = data[pos++] & 0xFF;
        if (length > 0x80) {
            int lengthBytes = length & 0x7F;
            if (lengthBytes > 3 || pos + lengthBytes > end) {
                throw new ToolsException("TLV length truncated");
            }
            length = 0;
            for (int i = 0; i < lengthBytes; i++) {
                length = (length << 8) | (data[pos++] & 0xFF);
            }
        } else if (length == 0x80) {
            throw new ToolsException("Indefinite TLV length");
        }
        if (pos + length > end) {
            throw new ToolsException("TLV value runs past the data");
        }
        value = Arrays.copyOfRange(data, pos, pos + length);
        encodedLength = pos + length - offset;
        if (isConstructed(tag)) {
            children = new Vector<>();
            int child = pos;
            while (child < pos + length) {
                TLVTree tree = new TLVTree(data, child, pos + length);
                children.add(tree);
                child += tree.encodedLength;
            }
        }
    }

    /** Bit 0x20 of the first tag byte marks a constructed object, e.g. 30, 31, 7C and 7F49. */
    public static boolean isConstructed(int tag) {
        int first = tag;
        while (first > 0xFF) {
            first >>= 8;
        }
        return (first & 0x20) == 0x20;
    }

    public int getTag() {
        return tag;
    }

    public byte[] getValue() {
        return value;
    }

    /** The children of a constructed object, null for a primitive one. */
    public Vector<TLVTree> getChildren() {
        return children;
    }
}
