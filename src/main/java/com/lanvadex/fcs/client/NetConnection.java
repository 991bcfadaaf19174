/*
 * Manages a client connection over RTMP. connect parses the URI, replaces any open RtmpTransport
 * with a new one and keeps the stream it returns; call encodes a TCCommand, queues it on that
 * stream and asks the transport to write. Replies and status events, including connect failures,
 * pass through one MessageDispatcher: sinks register with it, and call uses it to allocate
 * transaction IDs. The audio and video settings are read only when connect runs, so they must be
 * set before it. A static name-to-class registry is shared by every instance.
 */
package com.lanvadex.fcs.client;

import com.lanvadex.fcs.common.MessageDispatcher;
import com.lanvadex.fcs.common.OnResultHandler;
import com.lanvadex.fcs.common.RtmpTransport;
import com.lanvadex.fcs.common.StatusInfo;
import com.lanvadex.fcs.shared.TCCommand;
import com.lanvadex.fcs.util.ThreadPool;
import com.lanvadex.fcs.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to communicate with RTMP and Flash client.
 * This is somewhat similar to flash.net.NetConnection
 */
public class NetConnection
{
    /**
     * Bit flags for SetVideoProps, combined with bitwise OR; SUPPORT_VID_ALL covers all seven
     * bits, and SUPPORT_VID_SORENSON | SUPPORT_VID_VP6 gives 0x14.
     */
    public static interface SupportVideoProps
    {
        public static final int SUPPORT_VID_UNUSED = 0x0001;
        public static final int SUPPORT_VID_JPEG = 0x0002;
        public static final int SUPPORT_VID_SORENSON = 0x0004;
        public static final int SUPPORT_VID_HOMEBREW = 0x0008;
        public static final int SUPPORT_VID_VP6 = 0x0010;
        public static final int SUPPORT_VID_VP6ALPHA = 0x0020;
        public static final int SUPPORT_VID_HOMEBREWV2 = 0x0040;
        public static final int SUPPORT_VID_ALL = 0x007F;
    };

    /**
     * Bit flags for SetAudioProps, combined the same way; SUPPORT_SND_ALL sets all nine bits from
     * 0x0001 up to 0x0100.
     */
    public static interface SupportSoundProps
    {
        public static final int SUPPORT_SND_NONE = 0x0001;
        public static final int SUPPORT_SND_ADPCM = 0x0002;
        public static final int SUPPORT_SND_MP3 = 0x0004;
        public static final int SUPPORT_SND_INTEL = 0x0008;
        public static final int SUPPORT_SND_UNUSED = 0x0010;
        public static final int SUPPORT_SND_NELLY8 = 0x0020;
        public static final int SUPPORT_SND_NELLY = 0x0040;
        public static final int SUPPORT_SND_G711A = 0x0080;
        public static final int SUPPORT_SND_G711U = 0x0100;
        public static final int SUPPORT_SND_ALL = 0x01FF;
    };

    /**
     * These two static maps form a process-wide registry that registerClass and unregisterClass
     * update together. If a name is registered again with a different class, the name map replaces
     * its class, while the class map keeps an entry for each class.
     */
    static public Map<String, Class> _name2ClassMap = new HashMap<String, Class>();
    static public Map<Class, String> _class2NameMap = new HashMap<Class, String>();

    String _uri = null;

    String _type = null;

    /**
     * The two props are read only inside connect, while _objectEncoding is also read by each call
     * when it builds a command.
     */
    int _audioProps = 0, _videoProps = 0, _objectEncoding = 0;

    MessageDispatcher _messageDispatcher = new MessageDispatcher();
    RtmpTransport _rtmpTransport = null;
    RtmpTransport.Stream _rtmpStream = null;

    /**
     * Shared by all instances and created by whichever constructor runs first.
     */
    private static Logger _log = null;

    public NetConnection()
    {
        if (_log == null)
        {
            _log = LoggerFactory.getLogger(NetConnection.class);
        }
    }

    public NetConnection(String type)
    {
        _type = type;

        if (_log == null)
        {
            _log = LoggerFactory.getLogger(NetConnection.class);
        }
    }

    public void SetAudioProps(int props)
    {
        _audioProps = props;
    }

    public void SetVideoProps(int props)
    {
        _videoProps = props;
    }

    public void SetObjectEncoding(int objectEncoding)
    {
        _objectEncoding = objectEncoding;
    }

    public static void registerClass(String name, Class cls)
    {
        _name2ClassMap.put(name, cls);
        _class2NameMap.put(cls, name);
    }

    public static Class getRegisteredClass(String name)
    {
        return _name2ClassMap.get(name);
    }

    public static String getRegisteredName(Class cls)
    {
        return _class2NameMap.get(cls);
    }

    /**
     * The two removals are independent, so the name and class passed here need not have been
     * registered as a pair.
     */
    public static void unregisterClass(String name, Class cls)
    {
        _name2ClassMap.remove(name);
        _class2NameMap.remove(cls);
    }

    /**
     * Holds the instance lock for the whole attempt, so connect and close exclude each other. A
     * failure is not thrown but dispatched as an error StatusInfo with code
     * NetConnection.Connect.Failed. args must not be null because its length is read for the log
     * message; the shorter overloads pass a new array.
     */
    public void connect(String uristr, Object[] args)
    {
        synchronized (this)
        {
            // An existing transport is detached and closed first, so one instance never holds two
            // transports at once.
            if (_rtmpTransport != null)
            {
                _log.info("RTMP Transport already open, closing.");
                _rtmpTransport.detach();
                _rtmpTransport.close();
                _rtmpTransport = null;
            }

            StringBuffer msg = new StringBuffer("Connecting to " + uristr);
            for (int i = 0; i < args.length; i++)
            {
                msg.append(", " + args[i]);
            }
            msg.append(" Encoding: ").append(_objectEncoding);
            _log.info(msg.toString());

            Util.URI uri = Util.parseURI(uristr);

            // A null result from parseURI leaves no transport behind and is reported only through
            // the dispatcher.
            if (uri == null)
            {
                StatusInfo sinfo = new StatusInfo("error", "NetConnection.Connect.Failed", null, null);
                _log.warn("rtmpt/rtmps is not supported at the moment");
                _messageDispatcher.dispatch(sinfo);
            }
            else
            {
                try
                {
                    _rtmpTransport = new RtmpTransport(_type);
                    // The transport receives this instance's dispatcher, so incoming replies and
                    // status events go to the same dispatcher that call registers its handlers
                    // with.
                    _rtmpStream = _rtmpTransport.connect(uri, _audioProps, _videoProps, _objectEncoding, args, _messageDispatcher);
                }
                catch (IOException iox)
                {
                    // Clearing the field makes isConnected report false and getURI return null
                    // after a failed attempt.
                    _rtmpTransport.detach();
                    _rtmpTransport = null;

                    StatusInfo sinfo = new StatusInfo("error", "NetConnection.Connect.Failed", null, null);
                    _log.error("NetConnection Connect Failed: " + iox.getMessage());
                    _messageDispatcher.dispatch(sinfo);
                }
            }
        }
    }

    public synchronized void close()
    {
        // The field is cleared before closing, so methods that read it afterwards treat the
        // connection as closed.
        RtmpTransport  rt = _rtmpTransport;
        if (rt != null)
        {
            _rtmpTransport = null;
            rt.close();
        }
    }

    /**
     * The handler is registered and its transaction ID is set on the command before sending, so a
     * reply can be matched to it. A method named ping, in any letter case, uses the dispatcher's
     * separate ping registration. If no stream exists, the handler is still registered but nothing
     * is queued.
     */
    public void call(String method, OnResultHandler orh, Object[] args)
    {
        TCCommand cmd = new TCCommand(_objectEncoding);
        cmd.setMethodName(method);
        if ("ping".equalsIgnoreCase(method))
            cmd.setTrxID(_messageDispatcher.registerPingResponseObject(orh));
        else
            cmd.setTrxID(_messageDispatcher.registerResponseObject(orh));

        if (args != null)
        {
            for (int i = 0; i < args.length; i++)
            {
                cmd.setUserArg(args[i]);
            }
        }

        // Each field is read once into a local, so a concurrent close that clears it cannot slip
        // in between the null check and the use. Queueing comes before triggerWrite so that the
        // write finds the message.
        RtmpTransport.Stream  rs = _rtmpStream;
        if( rs != null )
            rs.queueMessage(cmd.getCommandResponse());

        RtmpTransport rt = _rtmpTransport;
        if( rt != null )
            rt.triggerWrite();
    }

    public void registerSink(Object sink)
    {
        _messageDispatcher.registerSink(sink);
    }

    public void unregisterSink(Object sink)
    {
        _messageDispatcher.unregisterSink(sink);
    }

    public Util.URI getURI()
    {
        RtmpTransport rt = _rtmpTransport;
        if( rt != null )
            return rt.getURI();
        return null;
    }

    public boolean isConnected()
    {
        RtmpTransport rt = _rtmpTransport;
        if( rt != null )
            return rt.isConnected();
        return false;
    }

    public void connect(String uri)
    {
        connect(uri, new Object[0]);
    }

    public void connect(String uri, Object arg0)
    {
        connect(uri, new Object[] { arg0 });
    }

    public void connect(String uri, Object arg0, Object arg1)
    {
        connect(uri, new Object[] { arg0, arg1 });
    }

    public void connect(String uri, Object arg0, Object arg1, Object arg2)
    {
        connect(uri, new Object[] { arg0, arg1, arg2 });
    }

    public void call(String method, OnResultHandler orh)
    {
        call(method, orh, new Object[0]);
    }

    public void call(String method, OnResultHandler orh, Object arg0)
    {
        call(method, orh, new Object[] { arg0 });
    }

    public void call(String method, OnResultHandler orh, Object arg0, Object arg1)
    {
        call(method, orh, new Object[] { arg0, arg1 });
    }

    public void call(String method, OnResultHandler orh, Object arg0, Object arg1, Object arg2)
    {
        call(method, orh, new Object[] { arg0, arg1, arg2 });
    }

    /**
     * Reads the transport without a null check, so this needs a connection whose transport is
     * open.
     */
    public ThreadPool.Stats getStats(String which)
    {
        return _rtmpTransport.getStats(which);
    }

    public String getVersion()
    {
        return "FCSj/1.13";
    }
}
