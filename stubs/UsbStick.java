/*
 * Stand-in for a USB stick: attach() puts a bulk-only mass-storage device into Robolectric's USB
 * manager, and this shadow of its UsbDeviceConnection answers the SCSI commands of the bulk
 * transfers (INQUIRY, TEST UNIT READY, REQUEST SENSE, READ CAPACITY, READ(10), WRITE(10)) from a
 * FAT32 image file, as a stick answers them from its flash.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Shadow of UsbDeviceConnection that answers bulk-only mass-storage traffic from the image file
 * opened by attach() instead of a real device; attach() must run first, because every connection
 * shares the static image.
 */
@Implements(UsbDeviceConnection.class)
public class UsbStick {
    static final int BLOCK = 512;
    static RandomAccessFile image;

    private ByteBuffer dataIn;
    private long writePos;
    private int writeLeft, tag;

    public static UsbDevice attach(Context context, String imagePath) throws IOException {
        image = new RandomAccessFile(imagePath, "rw");
        UsbInterface intf = new UsbInterface(0, 0, "stick", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 80);
        intf.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 100);
        config.setInterfaces(new UsbInterface[]{intf});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "stub", "stick",
                "1.0", new UsbConfiguration[]{config}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /**
     * Reports success for any interface without checks, whereas Android's claimInterface can
     * return false.
     */
    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    /**
     * Does nothing, while Android's close releases the connection.
     */
    @Implementation
    protected void close() {
    }

    /** GET MAX LUN: one logical unit. */
    @Implementation
    protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
        // Ignores type, request, value and index, so every control transfer gets a zero first byte
        // and the full length, whereas Android sends it to the device.
        if (buffer != null && length > 0) buffer[0] = 0;
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        try {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                if (dataIn != null && dataIn.hasRemaining()) {
                    int n = Math.min(length, dataIn.remaining());
                    dataIn.get(buffer, offset, n);
                    return n;
                }
                ByteBuffer csw = ByteBuffer.wrap(buffer, offset, 13).order(ByteOrder.LITTLE_ENDIAN);
                csw.putInt(0x53425355).putInt(tag).putInt(0).put((byte) 0);
                return 13;
            }
            if (writeLeft > 0) {
                int n = Math.min(length, writeLeft);
                image.seek(writePos);
                image.write(buffer, offset, n);
                writePos += n;
                writeLeft -= n;
                return n;
            }
            ByteBuffer cbw = ByteBuffer.wrap(buffer, offset, length).order(ByteOrder.LITTLE_ENDIAN);
            tag = cbw.getInt(offset + 4);
            ByteBuffer cb = ByteBuffer.wrap(buffer, offset + 15, 16).order(ByteOrder.BIG_ENDIAN);
            dataIn = null;
            switch (buffer[offset + 15] & 0xff) {
                case 0x12: // INQUIRY: direct-access, removable
                    dataIn = ByteBuffer.allocate(36).put(1, (byte) 0x80).put(4, (byte) 31);
                    break;
                case 0x03: // REQUEST SENSE: no sense
                    dataIn = ByteBuffer.allocate(18).put(0, (byte) 0x70).put(7, (byte) 10);
                    break;
                case 0x25: // READ CAPACITY(10): last block and block size
                    dataIn = ByteBuffer.allocate(8).putInt((int) (image.length() / BLOCK - 1)).putInt(BLOCK);
                    dataIn.flip();
                    break;
                case 0x28: { // READ(10)
                    byte[] data = new byte[(cb.getShort(offset + 15 + 7) & 0xffff) * BLOCK];
                    image.seek((cb.getInt(offset + 15 + 2) & 0xffffffffL) * BLOCK);
                    image.readFully(data);
                    dataIn = ByteBuffer.wrap(data);
                    break;
                }
                case 0x2a: // WRITE(10)
                    writePos = (cb.getInt(offset + 15 + 2) & 0xffffffffL) * BLOCK;
                    writeLeft = (cb.getShort(offset + 15 + 7) & 0xffff) * BLOCK;
                    break;
                default: // TEST UNIT READY and the rest: no data, good status
            }
            return length;
        } catch (IOException e) {
            return -1;
        }
    }
}
