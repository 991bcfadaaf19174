/*
 * Wraps one RTMP stream opened on a NetConnection's transport. Each playback, publishing and
 * buffer method forwards to that stream, and returns false, 0 or nothing once close has cleared
 * it. Incoming messages go through a private dispatcher, which drops data messages whose first
 * value names one of the stream's own operations and passes the rest to the base
 * MessageDispatcher, where registerSink adds receivers. The constructor needs a connection whose
 * transport exists, meaning connect has succeeded and close has not run since.
 */
package com.lanvadex.fcs.client;

import com.lanvadex.fcs.common.MessageDispatcher;
import com.lanvadex.fcs.common.OnMessageHandler;
import com.lanvadex.fcs.common.RtmpTransport;
import com.lanvadex.fcs.shared.TCJavaSerializer;
import com.lanvadex.fcs.shared.TCMessage;

import java.util.HashSet;
import java.util.Set;

public class NetStream
{
    NetConnection _nc = null;
    /**
     * A data message named after one of the stream's own methods (_reserved) doesn't reach the
     * sinks; other messages are dispatched as usual.
     */
    MessageDispatcher _md = new MessageDispatcher()
    {
        // Only message types 18 and 15 are inspected; a type-15 message has one leading byte
        // skipped before its first value is read. Because of the length check, a type-15 message
        // of length 1 is passed on without parsing. The value is decoded with the transport's
        // object encoding, so a type-18 message whose first value is the string play returns here
        // and never reaches super.dispatch.
        public void dispatch(RtmpTransport t, TCMessage m)
        {
            int off = (m.getMsgID() == 15) ? 1 : 0;
            if ((m.getMsgID() == 18 || off == 1) && m.getMsgLen() > off)
            {
                TCJavaSerializer js = new TCJavaSerializer(m.getMsgBuffer(), m.getMsgLen(), t.getObjectEncoding());
                js.SetPos(off);
                if (_reserved.contains(js.GetVar(false)))
                    return;
            }
            super.dispatch(t, m);
        }
    };
    RtmpTransport.Stream _stream = null;
    double _bufsize = 0.1;
    double _buflen = 0.0;
    double _time = 0.0;

    /**
     * Shared by all streams and filled once in the static block; any name missing from this set
     * passes the dispatcher's filter.
     */
    static final Set<String> _reserved = new HashSet<String>();

    static {
        _reserved.add("publish");
        _reserved.add("play");
        _reserved.add("receiveAudio");
        _reserved.add("receiveVideo");
        _reserved.add("pause");
        _reserved.add("seek");
        _reserved.add("close");
        _reserved.add("attachAudio");
        _reserved.add("attachVideo");
        _reserved.add("send");
        _reserved.add("call");
        _reserved.add("onStatus");
        _reserved.add("setBufferTime");
    }

    public NetStream(NetConnection nc)
    {
        _nc = nc;
        // The stream is bound to _md when it is created, so incoming messages are filtered from
        // the start.
        _stream = nc._rtmpTransport.createStream(_md);
    }

    public void close()
    {
        // Clearing the field before closing means every later call sees a closed stream.
        RtmpTransport.Stream strm = _stream;
        if (strm != null)
        {
            _stream = null;
            strm.close();
        }
    }

    public boolean publish(String name, String profile)
    {
        RtmpTransport.Stream strm = _stream;
        if (strm == null)
            return false;
        return strm.publish(name, profile);
    }

    public boolean send(String method, Object[] args)
    {
        RtmpTransport.Stream strm = _stream;
        if (strm == null)
            return false;
        return strm.send(method, args);
    }

    /**
     * Sends a raw message of the given type, with the time given in seconds.
     */
    public boolean sendMessage(double time, int type, byte[] msg)
    {
        RtmpTransport.Stream strm = _stream;
        if (strm == null)
            return false;
        // Seconds are converted to milliseconds with truncation, so a time of 0.0015 becomes 1.
        return strm.sendMessage(new TCMessage(type, (long) (time * 1000), msg));
    }

    public boolean play(String whatToPlay, double start, double duration, /* Optional */
    boolean flush , /* = True*/
    boolean local /* = False*/)
    {
        RtmpTransport.Stream strm = _stream;
        if (strm == null)
            return false;
        return strm.play(whatToPlay, start, duration, flush, local);
    }

    public boolean play(String whatToPlay)
    {
        // These defaults are forwarded unchanged to the stream's play.
        return play(whatToPlay,/* start = */-2.0,
                               /* duration = */-1.0,
                               /* flush = */true,
                               /* local = */false);
    }

    public boolean seek(double offset)
    {
        RtmpTransport.Stream strm = _stream;
        if (strm == null)
            return false;
        return strm.seek(offset);
    }

    public boolean pause(boolean shouldPause)
    {
        RtmpTransport.Stream strm = _stream;
        if (strm == null)
            return false;
        return strm.pause(shouldPause);
    }

    public void receive(int type, boolean recv)
    {
        RtmpTransport.Stream strm = _stream;
        if (strm != null)
            strm.receive(type, recv);
    }

    public void setBufferTime(double bufferTime)
    {
        RtmpTransport.Stream strm = _stream;
        if (strm != null)
            strm.setBufferTime(bufferTime);
    }

    public double getBufferTime()
    {
        RtmpTransport.Stream strm = _stream;
        if (strm == null)
            return 0;
        return strm.getBufferTime();
    }

    public double getBufferLength()
    {
        RtmpTransport.Stream strm = _stream;
        if (strm == null)
            return 0;
        return strm.getBufferLength();
    }

    /**
     * Returns 0 without consulting the stream.
     */
    public double getCurrentFPS()
    {
        return 0;
    }

    public double getTime()
    {
        RtmpTransport.Stream strm = _stream;
        if (strm == null)
            return 0;
        return strm.getTime();
    }

    public void registerSink(Object sink)
    {
        MessageDispatcher md = _md;
        if (md != null)
            md.registerSink(sink);
    }

    public void unregisterSink(OnMessageHandler sink)
    {
        MessageDispatcher md = _md;
        if (md != null)
            md.unregisterSink(sink);
    }
}
