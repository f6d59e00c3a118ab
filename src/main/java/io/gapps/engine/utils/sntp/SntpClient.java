/*
 * Performs one SNTP exchange over UDP port 123 and stores the results for the getters. getOffset
 * and getRoundTripDelay report the last successful call; after a failure they keep earlier values,
 * which are zero before any success. Timestamps are converted between Java epoch milliseconds and
 * 64-bit NTP timestamps, which count seconds since 1900 plus a 32-bit fraction.
 */
package io.gapps.engine.utils.sntp;

import android.os.SystemClock;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Simple SNTP client for retrieving network time.
 */
public class SntpClient 
{
    private static final String TAG = "SntpClient";
    private static final int ORIGINATE_TIME_OFFSET = 24;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;
    private static final int NTP_PACKET_SIZE = 48;
    private static final int VN_SHIFT = 3;
    private static final int VERSION_NUMBER = 3;
    private static final int MODE_CLIENT = 3;
    /**
     * 70 years of 365 days plus 17 leap days, in seconds: 25567 days × 86400 = 2,208,988,800.
     */
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;
    private long mOffset;
    private long mRoundTripDelay;
    private long mElapsedAtSync;

    public boolean requestTime(String ntpServerHost, int timeout) { 
        DatagramSocket socket = null;
        boolean result;

        try
        {  socket = new DatagramSocket();
           // Timeout is in milliseconds for receive; a timeout exception is caught below and makes
           // the method return false.
           socket.setSoTimeout(timeout);

           InetAddress address = InetAddress.getByName(ntpServerHost);
           byte[] buffer = new byte[NTP_PACKET_SIZE];
           DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, 123);

           // Mode 3 sits in the low three bits and version 3 in bits 3–5: 3 | 24 = 27.
           buffer[0] = MODE_CLIENT | (VERSION_NUMBER << VN_SHIFT);
           final long requestTime = System.currentTimeMillis();
           final long requestTicks = SystemClock.elapsedRealtime();
           // The server copies this transmit value back as the originate timestamp read below.
           writeTimestamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
           socket.send(request);

           // read the response
           DatagramPacket response = new DatagramPacket(buffer, buffer.length);
           socket.receive(response);
           final long responseTicks = SystemClock.elapsedRealtime();
           // Derived from the monotonic elapsed clock, so a wall-clock change during the exchange
           // does not skew it.
           final long responseTime = requestTime + (responseTicks - requestTicks);

           // extract the results
           final long originateTime = readTimestampMillis(buffer, ORIGINATE_TIME_OFFSET);
           final long receiveTime = readTimestampMillis(buffer, RECEIVE_TIME_OFFSET);
           final long transmitTime = readTimestampMillis(buffer, TRANSMIT_TIME_OFFSET);
           // Local elapsed time minus the time the server held the packet: 120 ms elapsed with 20
           // ms at the server gives 100 ms.
           final long roundTripTime = responseTicks - requestTicks - (transmitTime - receiveTime);
           // The usual offset ((T2−T1)+(T3−T4))/2 is added to responseTime, so the stored value is
           // the estimated server time at the response. For T1=1000, T2=1600, T3=1610, T4=1100 the
           // offset is 555, stored as 1655.
           mOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2 + responseTime;

           mElapsedAtSync = responseTicks;
           mRoundTripDelay = roundTripTime;
           result = true;
        }
        catch (Exception e)
        {  Log.d(TAG, "myApp request time failed: " + e); 
           result = false;
        }
        finally 
        { if (socket != null) socket.close(); 
        }

        return result;
    }

    public long getRoundTripDelay()
    { return mRoundTripDelay;
    }

    public long getOffset()
    { return mOffset;
    }

    private void writeTimestamp(byte[] buffer, int offset, long time)
    {  long seconds = time / 1000L;
       long milliseconds = time - seconds * 1000L;
       seconds += OFFSET_1900_TO_1970;

       // write seconds in big endian format
       buffer[offset++] = (byte)(seconds >> 24);
       buffer[offset++] = (byte)(seconds >> 16);
       buffer[offset++] = (byte)(seconds >> 8);
       buffer[offset++] = (byte)(seconds >> 0);

       // Milliseconds scaled to a 32-bit binary fraction: 500 ms gives 0x80000000.
       long fraction = milliseconds * 0x100000000L / 1000L;
       buffer[offset++] = (byte)(fraction >> 24);
       buffer[offset++] = (byte)(fraction >> 16);
       buffer[offset++] = (byte)(fraction >> 8);

       // low order bits should be random data
       buffer[offset++] = (byte)(Math.random() * 255.0);
    }

    private long readTimestampMillis(byte[] buffer, int offset)
    {  long seconds = readUnsignedInt(buffer, offset);
       long fraction = readUnsignedInt(buffer, offset + 4);
       // Reverses writeTimestamp: a fraction of 0x80000000 gives 500 ms, and subtracting the
       // 1900–1970 seconds gives Unix-epoch milliseconds.
       return ((seconds - OFFSET_1900_TO_1970) * 1000) + (fraction * 1000L) / 0x100000000L;
    }

    private long readUnsignedInt(byte[] buffer, int offset)
    {  long b0 = buffer[offset];
       long b1 = buffer[offset + 1];
       long b2 = buffer[offset + 2];
       long b3 = buffer[offset + 3];
       // Java bytes are signed; this maps negative bytes to 128–255, for example −1 to 255.
       if ((b0 & 0x80) == 0x80) b0 = 128 + (b0 & 0x7f);
       if ((b1 & 0x80) == 0x80) b1 = 128 + (b1 & 0x7f);
       if ((b2 & 0x80) == 0x80) b2 = 128 + (b2 & 0x7f);
       if ((b3 & 0x80) == 0x80) b3 = 128 + (b3 & 0x7f);
       // Big-endian assembly in a long, so values of 2^31 and above stay positive.
       return (b0 << 24L) + (b1 << 16L) + (b2 << 8L) + b3;                         
    }
}
