package com.lanvadex.fcs.client;

import com.lanvadex.fcs.common.Message;
import com.lanvadex.fcs.common.MessageDispatcher;
import com.lanvadex.fcs.common.OnMessageHandler;
import com.lanvadex.fcs.common.StatusInfo;
import com.lanvadex.fcs.common.SyncInfo;
import com.lanvadex.fcs.shared.Globals;
import com.lanvadex.fcs.shared.TCJavaSerializer;
import com.lanvadex.fcs.shared.TCMessage;
import com.lanvadex.fcs.util.Util;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A SharedObject instance is a handle to a specific Shared Object identified by
 * name and remote path, and synchronized over a NetConnection.
 */
public class SharedObject implements Globals {

    /**
     * Storage interface - custom storage object for specifying store actions
     */
    public interface Storage {
        public Data load();
        public void store(Data data);
        public void remove();
    }

    public static class Slot implements Cloneable, Serializable {
        private static final long serialVersionUID = -9138801207589819709L;
        public int state = 0;
        public Object value = null;

        Slot(int s, Object v) {
            state = s;
            value = v;
        }
    }
	/**
	 * Data structure used with Storage to persist SharedObject data including
	 * shared object name, shared object path, magic, version, slots.
	 */
	public static class Data {
        public String name;
        public String path;
        public int magic;
        public long version;
        public Map<String, Slot> slots;
        public Data(String name, String path, int magic, long version, Map<String, Slot> slots) {
            this.name = name;
            this.path = path;
            this.magic = magic;
            this.version = version;
            this.slots = slots;
        }
    }

	/**
	 * constant value for specifying that SharedObject should persist only on the server (never locally)
	 */ 
    public static final Storage ON_SERVER_ONLY = new Storage() {
        public Data load()
        {
            return null;
        }
        public void store(Data data)
        {
        }
        public void remove()
        {
        }
    };

    /**
     * Bit flags sent in the persistence field of every header.
     */
    static final int kPersistClient         = (1 << 0);
    static final int kPersistServer         = (1 << 1);
    static final int kSharedLocal           = (1 << 2);

    static final int kUnsupportedVersion    = 1;

    static final int kSerializationVersion  = 4;

    /**
     * Slot states. kDirty and kWait combine to 3 when a slot is changed while awaiting
     * acknowledgement.
     */
    static final int kValid                 = 0;
    static final int kDirty                 = 1;
    static final int kWait                  = 2;

    /**
     * A name containing any of these characters is rejected by isNameLegal.
     */
    static final String _illegalChars       = "~&\\;:\"',<>? #";

    /**
     * getRemote returns a reference to a Shared Object residing on a server,
     * creating the local handle if it does not already exist.
     * <ul>
     * <li>If the storageOption parameter value is a Storage implementation, the
     * shared object persists on the server and locally through that Storage</li>
     * <li>If the storageOption parameter is ON_SERVER_ONLY, then the
     * resulting shared object persists only on the server (never on the client)</li>
     * <li>If the storageOption parameter is null, the shared object is not persistent</li>
     * </ul>
     * @param name the name of the shared object.
     * @param remotePath
     * @param storageOption
     * @return SharedObject, or null if the name or path is invalid
     */
    public static synchronized SharedObject getRemote(String name, String remotePath, Storage storageOption) {
        return getRemote(name, Util.parseURI(remotePath), storageOption);
    }

    /**
     * getRemote returns a reference to a Shared Object residing on a server,
     * creating the local handle if it does not already exist.
     * <ul>
     * <li>If the storageOption parameter value is a Storage implementation, the
     * shared object persists on the server and locally through that Storage</li>
     * <li>If the storageOption parameter is ON_SERVER_ONLY, then the
     * resulting shared object persists only on the server (never on the client)</li>
     * <li>If the storageOption parameter is null, the shared object is not persistent</li>
     * </ul>
     * @param name the name of the shared object.
     * @param remoteURI
     * @param storageOption
     * @return SharedObject, or null if the name or path is invalid
     */
    public static synchronized SharedObject getRemote(String name, Util.URI remoteURI, Storage storageOption) {

        if (!isNameLegal(name)) {
            return null;
        }

        // Only whether storageOption is null enters the key. ON_SERVER_ONLY and a custom Storage
        // map to the same handle, and the existing object keeps the storage of its first caller.
        Handle h = new Handle(name, remoteURI, storageOption != null);
        if (!h.valid()) {
            return null;
        }

        SharedObject so = _sharedObjects.get(h);
        if (so == null) {
            _sharedObjects.put(h, so = new SharedObject(name, remoteURI, storageOption));
        }

        return so;
    }

    SharedObject(String name, Util.URI remoteURI, Storage storageOption) {
        _name = name;
        _remoteURI = remoteURI;
        _storage = storageOption;

        // Any non-null storage persists on the server. Only a custom Storage also loads and
        // persists locally.
        if (_storage != null) {
            _flags |= kPersistServer;

            if (_storage != ON_SERVER_ONLY) {
                Data data = _storage.load();
                // A null load leaves version at -1 and magic at 0, but kPersistClient is still
                // set.
                if (data != null) {
                    _magic = data.magic;
                    _version = data.version;
                    _data.putAll(data.slots);
                }
                _flags |= kPersistClient;
            }
        }

        // The logger is static and created with the first instance. Code that can run earlier
        // checks it for null.
        if (_log == null) {
            _log = LoggerFactory.getLogger(SharedObject.class);
        }
    }

    /**
     * Removes the specified SharedObject from the registry and from its storage.
     * @param name the name of the shared object to delete.
     * @param remoteURI
     * @param storageOption
     * @return true if the shared object was found and removed
     */
    public static synchronized boolean remove(String name, Util.URI remoteURI, Storage storageOption) {

        Handle h = new Handle(name, remoteURI, storageOption != null);
        if (!h.valid()) {
            return false;
        }

        SharedObject so = _sharedObjects.get(h);
        if (so == null) {
            return false;
        }

        // Stored data is removed before the object is unregistered. For ON_SERVER_ONLY this call
        // does nothing.
        if (so._storage != null) {
            so._storage.remove();
        }

        _sharedObjects.remove(h);

        return true;
    }

    public synchronized boolean connect(NetConnection nc) {
        //check if invalid
        if (nc == null) {
            return false;
        }
        //check if we're already connected
        if (_nc != null) {
            // Reconnecting first closes the old connection, which may push pending changes and a
            // closing event over it.
            close();
        }
        //check if shared object URI's are different
        if (!_remoteURI.equalsIgnoreProto(nc.getURI())) {
            // On a URI mismatch the object stays disconnected, because close already cleared _nc.
            return false;
        }
        _nc = nc;
        //add ourselves as a message listener for this nc.
        MessageHandler mh = _msgHandlers.get(nc);
        if (mh == null) {
            // One handler per connection serves all shared objects on it. Weak keys let the entry
            // go once the connection is otherwise unreachable.
            _msgHandlers.put(nc, mh = new MessageHandler(nc.getURI(), _nc._objectEncoding));
        }
        //register the message handler for this added handler
        _nc._messageDispatcher.registerContainerSink(mh);

        //create the connect msg
        TCJavaSerializer js = new TCJavaSerializer(_nc._objectEncoding);
        //Put the header using the java serializer
        putHeader(js);
        //Put the event header using the java serializer
        js.PutByte((byte) 1);
        //Put the length using the java serializer
        js.PutDWord(0);
        // Event 1 carries an empty payload. _waitForUseSuccess holds back slot updates until event
        // 11 confirms the use.
        TCMessage pMsg = new TCMessage();
        pMsg.setMsgID(19);
        pMsg.write(js.GetBuf(), js.GetPos());

        //set wait connect success boolean
        _waitForUseSuccess = true;
        
        //add message to server
        _nc._rtmpStream.queueMessage(pMsg);
        return true;
    }

    public synchronized void close() {
        if ((_flags & kPersistClient) != 0) {
            // The local copy is stored first, so it is saved even when the server send is skipped.
            updateLocal();
        }

        // Pending dirty slots are queued before the closing event, so they precede it on the
        // stream.
        if ((_flags & kSharedLocal) == 0) {
            //update anything that is local
            updateServer();
            if (_nc != null) {
                //create the closing message
                TCJavaSerializer js = new TCJavaSerializer(_nc._objectEncoding);
                //Put the header using the java serializer
                putHeader(js);
                //Put the event header using the java serializer
                js.PutByte((byte) 2);
                //Put the size (always zero for this event)
                js.PutDWord(0);
                TCMessage pMsg = new TCMessage();
                pMsg.setMsgID(19);
                pMsg.write(js.GetBuf(), js.GetPos());
                _nc._rtmpStream.queueMessage(pMsg);
            }
        }

        // Resetting the flag lets a later connect start a fresh use handshake.
        _waitForUseSuccess = false;
        _nc = null;
    }

    public synchronized int getSize() {
        // The bytes of each slot's name and value, encoded as they are sent.
        TCJavaSerializer js = new TCJavaSerializer(_nc != null ? _nc._objectEncoding : 0);
        for (Entry<String, Slot> e : _data.entrySet())
            js.PutVar(e.getKey(), e.getValue().value, false);
        return js.GetPos();
    }

    public synchronized boolean flush() {
        updateLocal();
        return false;
    }

    /**
     * Sends a message from a shared local object to all its current connected
     * clients.
     * @return True if the message was sent successfully
     */
    public boolean send(String methodName, Object[] args) {
        // Nothing is sent while not connected.
        if (_nc == null) {
            return false;
        }

    	//create message
        TCJavaSerializer js = new TCJavaSerializer(_nc._objectEncoding);
        //Put the header using the java serializer
        putHeader(js);
        //Put the event header using the java serializer
        js.PutByte((byte) 6);
        
        //save off current position to update length later
        int savPos = js.GetPos();
        // Overwritten once the payload size is known.
        js.PutDWord(0); //placeholder for the length
        //Put the method name using the java serializer
        js.PutVar(methodName, false);
        
        //Put the arguments
        for (int i=0; i < args.length; i++) {
        	js.PutVar(args[i], false);
        }
        
        //write length
        int lastPos = js.GetPos();
        js.SetPos(savPos);
        // Back-patches the placeholder the same way: the written length is the payload size after
        // the 4-byte field.
        js.PutDWord(lastPos - savPos - 4);
        js.SetPos(lastPos);
        
        //send message
        TCMessage pMsg = new TCMessage();
        pMsg.setMsgID(19);
        pMsg.write(js.GetBuf(), js.GetPos());

        //add message to server
        _nc._rtmpStream.queueMessage(pMsg);

        return true;
    }

    /**
     * Specifies whether property changes on this SharedObject are sent to the
     * server immediately (value = true), or only when update() is called
     * (value = false). By default, value is true.
     * @param autoUpdate
     */
    public synchronized void setAutoUpdate(boolean autoUpdate) {
        _autoUpdate = autoUpdate;
    }

    public boolean isAutoUpdate() {
        return _autoUpdate;
    }

 	/**
	 * Sends to the remote shared object any dirty slots that have been
	 * modified since the last update.
     * @see setAutoUpdate
     */
    public synchronized void update() {
        updateServer();
    }

    /**
     * Update event information handler.
     * @param sink - event sink to notify about changes
     */
    public void registerSink(OnMessageHandler sink) {
        _md.registerSink(sink);
    }

    public void unregisterSink(Object sink) {
        _md.unregisterSink(sink);
    }

    public synchronized Object getProperty(String name) {
        Slot slot = _data.get(name);
        return (slot == null) ? null : slot.value;
    }

    public synchronized void setProperty(String slotName, Object value) {
        Slot slot = _data.get(slotName);
        if (slot == null) {
            slot = new Slot(kValid, value);
            _data.put(slotName, slot);
        }
        // OR keeps a kWait bit. A slot changed while awaiting acknowledgement (state 3) is held
        // until the acknowledgement clears kWait.
        slot.state = slot.state | kDirty;
        // A null value requests removal of the slot on the next send.
        slot.value = value;
        if (_autoUpdate) {
        	// Only this slot is sent. Other dirty slots wait for update() or the next
        	// acknowledgement.
        	updateServer (slotName, slot);
        }
    }

    public synchronized void setProperties(Map<Object,Object> props) {
    	Map<String,Slot> changedSlots = new HashMap<String,Slot>();
    	Slot slot;
    	String slotName;
    	Iterator<Entry<Object, Object>> it = props.entrySet().iterator(); 
        while (it.hasNext()) {
        	Entry<Object,Object> e = it.next();
        	// Keys must be Strings. Any other key throws ClassCastException partway through,
        	// leaving earlier entries already changed.
        	slotName = (String) e.getKey();
        	slot = _data.get(slotName);
            if (slot == null) {
                slot = new Slot(kValid, e.getValue());
                _data.put(slotName, slot);
            }
            slot.state = slot.state | kDirty;
            slot.value = e.getValue();
            changedSlots.put(slotName, slot);
        }	
        if (_autoUpdate) {
            // All changed slots are sent together in one message.
            updateServer (changedSlots.entrySet());
        }
    }

    /**
     * A handle is used to uniquely identify the shared object by name, remote
     * path (ignoring protocol), and persistence.
     */
    static class Handle {
        String _name = null;
        Util.URI _remotePath = null;
        boolean _persistent = false;

        Handle(String name, Util.URI remotePath, boolean persist) {
            _name = name;
            _remotePath = remotePath;
            _persistent = persist;
        }

        boolean valid() {
            // This must hold before the handle is used as a map key, because hashCode and equals
            // dereference the name and path.
            return _name != null && _remotePath != null;
        }

        public int hashCode() {
            // Hashing on the name alone stays consistent with equals, which also requires equal
            // names. The path is compared ignoring protocol, so it is left out of the hash.
            return _name.hashCode();
        }

        public boolean equals(Object object) {
            if (!(object instanceof Handle)) {
                return false;
            }
            Handle other = (Handle) object;
            return _name.equals(other._name) &&
                    _remotePath.equalsIgnoreProto(other._remotePath) &&
                    _persistent == other._persistent;
        }

        public String toString() {
            return "{" + _name + ", " + _remotePath + ", " + _persistent + "}";
        }
    }

    static class MessageHandler implements OnMessageHandler {

        Util.URI _remotePath;
        private int _objectEncoding = 0;

        public MessageHandler(Util.URI remotePath, int objectEncoding) {
            _remotePath = remotePath;
            _objectEncoding = objectEncoding;
        }

        public boolean onMessage(Message m) {
            //pull apart for the message
            if (_log != null) {
                _log.info("Got container msg");
            }

            TCMessage msg = (TCMessage) m;
            TCJavaSerializer js = new TCJavaSerializer(msg.getMsgBuffer(), msg.getMsgLen(), _objectEncoding);
            // Bounds the events of this message, starting after the serializer's initial position.
            int endPos = js.GetPos() + msg.getMsgLen();
            //read shared object name
            String soname = js.GetString(2);
            int resetPos = js.GetPos();
            js.GetDWord();
            int flags = js.GetDWord();
            // Version and flags are only peeked at. Resetting the position lets processMessage
            // read the header from the version field onward.
            js.SetPos(resetPos);
            // Persistence in the lookup key comes from the server's kPersistServer bit, so a
            // message only reaches an object registered with the same persistence choice.
            Handle h = new Handle(soname, _remotePath, (flags & SharedObject.kPersistServer) != 0);
            SharedObject so = _sharedObjects.get(h);
            if (so != null) {
                so.processMessage(msg, js, endPos);
            }
            return true;
        }

        public void onUnhandledMessage(Message m) {
        }
    }

    /**
     * Inner class, so each instance belongs to a SharedObject. The codes used are change, reject,
     * success, clear and delete.
     */
    class SyncInfoImpl implements SyncInfo {
        public String _code;
        public String _name;
        public Object _oldValue;

        public String getCode() {
            return _code;
        }

        public String getName() {
            return _name;
        }

        public Object getOldValue() {
            return _oldValue;
        }

        public SyncInfoImpl(String code, String name, Object oldValue) {
            _code = code;
            _name = name;
            _oldValue = oldValue;
        }

        public String toString() {
            return "{" + _code + ", " + _name + ", " + _oldValue + "}";
        }
    }

    static boolean isNameLegal(String name) {
        if (name == null || name.length() == 0) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isISOControl(c)) {
                return false;
            }
            if (_illegalChars.indexOf(c) >= 0) {
                return false;
            }
        }
        // Empty path segments such as "a//b" are rejected.
        if (name.indexOf("//") >= 0) {
            return false;
        }
        // Rejects "../" at the start or right after a slash, wherever it occurs. For example,
        // "../x", "a/../b" and "a../b/../c" fail, while "a../b" passes because the character
        // before it is 'a'.
        for (int n = name.indexOf("../"); n >= 0; n = name.indexOf("../", n + 1)) {
            if (n == 0) {
                return false;
            }
            if (n > 0 && name.charAt(n - 1) == '/') {
                return false;
            }
        }
        return true;
    }

    synchronized boolean processMessage(TCMessage msg, TCJavaSerializer js, int endPos) {
        if (_log != null) {
            _log.info(this + ": processMessage called");
        }

        // Messages that arrive while not connected are dropped without being parsed.
        if (_nc == null) {
            return false;
        }

        //pull from the serialized message the following
        //DWORD: version
        _version = js.GetDWord() & 0xFFFFFFFFL;

        //DWORD: persistence flags
        js.GetDWord();
        //DWORD: magic
        // The magic from each server message replaces ours and is echoed in every later header.
        _magic = js.GetDWord();

        String[] ps = new String[1];
        List<Object> syncInfoList = new LinkedList<Object>();

        boolean clearWaitFlag = false;
        boolean boolCallOnSync = false;

        //process each event in the message
        while (js.GetPos() < endPos) {
            //BYTE: Event type
            int eventType = (js.GetByte() & 0xFF);

            //DWORD: Event data length
            int dataLen = js.GetDWord();
            //until the use is acknowledged, skip every other event
            if (_waitForUseSuccess && eventType != 11) {
                // Until event 11 arrives, every other event is skipped by its declared length, so
                // no slot or status change is applied early.
                js.SetPos(js.GetPos() + dataLen);
                continue;
            }

            switch (eventType) {

            //kEventChange
            //in two parts: UTF-8 string key and serialized object.
            case 4: {
                if (_log != null) {
                    _log.info("eventType: kEventChange");
                }
                Object slotValue = js.GetVar(ps, true);
                // GetVar fills ps[0] with the key read together with the value.
                String slotName = ps[0];

                Slot slot = _data.get(slotName);

                SyncInfoImpl syncInfo = new SyncInfoImpl("change", slotName, null);

                if (slot != null) {
                    syncInfo._oldValue = slot.value;
                    slot.value = slotValue;
                    // A server change to a slot with pending local edits is reported as "reject".
                    // The server value replaces the local one and the slot becomes valid again.
                    if (slot.state != kValid) {
                        syncInfo._code = "reject";
                        //Stop parallel message, wait response
                        if ((slot.state & kWait) != 0) {
                            // A rejected slot that was awaiting acknowledgement releases the send
                            // lock, so other dirty slots can go out.
                            clearWaitFlag = true;
                        }
                        slot.state = kValid;
                    }
                } else {
                    slot = new Slot(kValid, slotValue);
                }
                syncInfoList.add(syncInfo);
                _data.put(slotName, slot);
                _saveNeeded = true;
                break;
            }

            //kEventSuccess
            //payload is a list of UTF-8 slot names whose updates were accepted.
            case 5: {
                if (_log != null) {
                    _log.info("eventType: kEventSuccess");
                }
                int pos = js.GetPos();
                // pos is the current position, so this is true only when dataLen is 0; an empty
                // success event still raises onSync.
                boolCallOnSync = js.GetPos() == pos + dataLen;
                clearWaitFlag = true;
                _saveNeeded = true;
                while (js.GetPos() < pos + dataLen) {
                    String slotName = js.GetString(2);

                    Slot slot = _data.get(slotName);
                    if (slot != null) {
                        assert (slot.state != kValid);
                        assert ((slot.state & kDirty) == 0);
                        // Only slots exactly in wait state are reported. A slot changed again
                        // while waiting (kDirty|kWait, state 3) keeps kDirty after the bit is
                        // cleared below and is resent by updateServer after the loop.
                        if (slot.state == kWait) {
                            syncInfoList.add(new SyncInfoImpl("success", slotName, null));
                            if (slot.value == null) {
                                // A null value was a request to delete the slot, so the slot is
                                // dropped locally once the server accepts it.
                                _data.remove(slotName);
                            }
                        }
                        //clear wait state
                        slot.state &= ~kWait;
                    }
                }
                break;
            }

            //kEventSendMsg
            //the message is dispatched synchronously while processing.
            case 6:
                if (_log != null) {
                    _log.info("eventType: kEventSendMsg");
                }
                dispatchSendMsg(js.GetBuf(), js.GetPos(), dataLen);
                // dispatchSendMsg reads the payload with its own serializer, so this position is
                // advanced past it here.
                js.SetPos(js.GetPos() + dataLen);
                break;

            //kEventStatus
            //Event payload is the code and level strings
            case 7: {
                if (_log != null) {
                    _log.info("eventType: kEventStatus");
                }
                clearWaitFlag = true;
                String code = js.GetString(2);
                String level = js.GetString(2);
                // Status events are dispatched at once instead of being collected for onSync.
                _md.dispatch(new StatusInfo(level, code, null, null));
                break;
            }

            //kEventClear
            //Event payload is not present
            case 8:
                if (_log != null) {
                    _log.info("eventType: kEventClear");
                }
                // Clearing drops every slot, including those awaiting acknowledgement, so the
                // pending wait is released too.
                _data.clear();
                clearWaitFlag = true;
                boolCallOnSync = true;
                syncInfoList.add(new SyncInfoImpl("clear", null, null));
                _saveNeeded = true;
                break;

            //kEventRemove
            //String name
            case 9: {
                if (_log != null) {
                    _log.info("eventType: kEventRemove");
                }
                String slotName = js.GetString(2);
                Slot slot = _data.get(slotName);
                if (slot != null) {
                    syncInfoList.add(new SyncInfoImpl("delete", slotName, slot.value));
                    _data.remove(slotName);
                    // A deleted slot that was awaiting acknowledgement releases the send lock.
                    if ((slot.state & kWait) != 0) {
                        clearWaitFlag = true;
                    }
                }
                _saveNeeded = true;
                break;
            }

            //kEventUseSuccess
            case 11:
                if (_log != null) {
                    _log.info("eventType: kEventUseSuccess");
                }
                _waitForUseSuccess = false;
                boolCallOnSync = true;
                clearWaitFlag = true;
                break;

            default:
                if (_log != null) {
                    _log.warn("eventType: Unknown event " + eventType);
                }
                assert (false);
                // Unknown events are skipped by their declared length, so the events after them
                // stay readable.
                js.SetPos(js.GetPos() + dataLen);
                break;
            }
        }

        // onSync is raised once per message, carrying every change collected from its events.
        if (!syncInfoList.isEmpty() || boolCallOnSync) {
            _md.dispatchSync(syncInfoList);
            _saveNeeded = true;
        }

        if (clearWaitFlag) {
            _waitingForOnSync = false;
            // Clearing the wait lets updateServer send the slots that became dirty while a send
            // was outstanding.
            updateServer();
        }

        return true;
    }

    void dispatchSendMsg(byte[] buffer, int offset, int length) {
        // The limit of offset + length keeps every read inside this event's payload.
        TCJavaSerializer js = new TCJavaSerializer(buffer, offset + length, _nc._objectEncoding);
        js.SetPos(offset);
        Object methodName = js.GetVar(false);
        List<Object> argsList = new LinkedList<Object>();
        while (js.GetPos() < offset + length) {
            argsList.add(js.GetVar(false));
        }
        // The method name must be a String not listed in _illegalNames. Anything else is dropped
        // without notice.
        if (methodName != null && methodName instanceof String && !_illegalNames.contains(methodName)) {
            _md.dispatch(_nc._rtmpTransport, (String) methodName, null, argsList.toArray());
        }
    }

    void updateLocal() {
        if (_storage != null && _storage != ON_SERVER_ONLY) {
            // Data receives the live _data map, so later slot changes are visible through it
            // unless the storage copies it.
            _storage.store(new Data(_name, _remoteURI.toString(), _magic, _version, _data));
        }
    }

	/**
	 * Puts the header using the java serializer.
	 * @param js
	 */
    void putHeader(TCJavaSerializer js) {

        //UTF-8: shared object name
        js.PutString(_name);
        //DWORD: version
        js.PutDWord((int) _version);
        //DWORD: persistence flags
        js.PutDWord(_flags);
        //DWORD: magic
        js.PutDWord(_magic);
    }

    /**
     * Returns true if anything was written to the serializer.
     * @param js
     * @param slotName
     * @param slot
     * @return
     */
    boolean putSlot(TCJavaSerializer js, String slotName, Slot slot) {
        if (slot == null) {
            return false;
        }
        // Slots awaiting acknowledgement are never written twice.
        if ((slot.state & kWait) != 0) {
            return false;
        }
        if ((slot.state & kDirty) != 0) {
            // This is an assignment, not an OR: a dirty slot becomes exactly kWait. A valid slot
            // passed in is still written but keeps kValid.
            slot.state = kWait;
        }

        //a null value requests removal of the slot, otherwise a change
        int event = (slot.value == null) ? 10 : 3;

        js.PutByte((byte) event);
        int savPos = js.GetPos();
        js.PutDWord(0); //Put the length using the java serializer

        if (event == 10) {
            js.PutString(slotName);
        } else {
            js.PutVar(slotName, slot.value, false);
        }

        int lastPos = js.GetPos();
        js.SetPos(savPos);
        // Length excludes the 4-byte field itself. For example, savPos 20 and a 10-byte payload
        // give lastPos 34 and length 34 - 20 - 4 = 10.
        js.PutDWord(lastPos - savPos - 4);
        js.SetPos(lastPos);

        return true;
    }

    /**
     * Returns true if anything was written to the serializer.
     * @param js
     * @param slots
     * @return
     */
    boolean putSlots(TCJavaSerializer js, Collection<Entry<String,Slot>> slots) {
        boolean result = false;
        Iterator<Entry<String, Slot>> it = slots.iterator();
        while (it.hasNext()) {
        	Entry<String, Slot> e = it.next();
            if (putSlot(js, e.getKey(), e.getValue())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Updates server if there are changes made by the client.
     */
    void updateServer() {
        List<Map.Entry<String, Slot>> slots = new LinkedList<Map.Entry<String, Slot>>();
        //gather the difference from our internal
        Iterator<Entry<String,Slot>> it = _data.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, Slot> e = it.next();
            
            Slot slot = e.getValue();
            // This is an exact comparison. Slots in wait state, including kDirty|kWait, are left
            // until the acknowledgement clears kWait.
            if (slot.state == kDirty) {
                slots.add(e);
            }
        }        
        //now write that data to the server
        updateServer(slots);
    }

    /**
     * Updates server.
     * @param slots
     */
    void updateServer(Collection<Entry<String,Slot>> slots) {
        // Nothing is sent while not connected, while awaiting use success, or while a previous
        // update is unacknowledged, so at most one update is outstanding. Slots stay dirty and are
        // picked up later by updateServer().
        if (_nc == null || _waitForUseSuccess || _waitingForOnSync) {
            return;
        }
        TCJavaSerializer js = new TCJavaSerializer(_nc._objectEncoding);

        //Put the header using the java serializer
        putHeader(js);

        if (putSlots(js, slots)) {
            TCMessage pMsg = new TCMessage();
            pMsg.setMsgID(19);
            pMsg.write(js.GetBuf(), js.GetPos());

            //set waiting for on sync
            _waitingForOnSync = true;
            //add message to server object
            _nc._rtmpStream.queueMessage(pMsg);
        }
    }

    /**
     * Updates server.
     * @param slotName
     * @param slot
     */
    void updateServer(String slotName, Slot slot) {
        if (_nc == null || _waitForUseSuccess || _waitingForOnSync) {
            return;
        }
        TCJavaSerializer js = new TCJavaSerializer(_nc._objectEncoding);

        //Put the header using the java serializer
        putHeader(js);

        if (putSlot(js, slotName, slot)) {
            TCMessage pMsg = new TCMessage();
            pMsg.setMsgID(19);
            pMsg.write(js.GetBuf(), js.GetPos());

            //set waiting for on sync
            _waitingForOnSync = true;
            //add message to server object
            _nc._rtmpStream.queueMessage(pMsg);
        }
    }

    /**
     * Method names that incoming send messages are not dispatched to.
     */
    static final Set<String> _illegalNames = new HashSet<String>();
    static {
        // These names are reserved for the shared object's own methods and callbacks, so incoming
        // send messages never reach handlers with these names.
        _illegalNames.add("connect");
        _illegalNames.add("send");
        _illegalNames.add("flush");
        _illegalNames.add("close");
        _illegalNames.add("getSize");
        _illegalNames.add("setFps");
        _illegalNames.add("onSync");
        _illegalNames.add("onStatus");
        _illegalNames.add("data");
        _illegalNames.add("deleteAll");
        _illegalNames.add("getDiskUsage");
    }

    /**
     * Instance of logger.
     */
    private static Logger _log;
    
    /**
     * All shared objects by name, {path, persistence}
     */
    static Map<Handle, SharedObject> _sharedObjects = new HashMap<Handle, SharedObject>();

    /**
     * The message handler registered for each net connection, used to
     * dispatch received messages on that connection to the shared objects.
     */
    static Map<NetConnection, MessageHandler> _msgHandlers = new WeakHashMap<NetConnection, MessageHandler>();
    
    String _name = null;
    int _flags = 0;
    int _magic = 0;
    /**
     * -1 means not loaded. In headers the int cast writes it as 0xFFFFFFFF, and the unsigned mask
     * in processMessage reads that back as 4294967295.
     */
    long _version = -1;
    Util.URI _remoteURI = null;
    Storage _storage = null;    
    NetConnection _nc = null;
    MessageDispatcher _md = new MessageDispatcher();
    Map<String, Slot> _data = new HashMap<String, Slot>();

    /**
     * Set by connect and cleared by event 11 or close. While set, only event 11 is processed.
     */
    boolean _waitForUseSuccess = false;
    /**
     * Set when an update is queued and cleared by any event that sets clearWaitFlag.
     */
    boolean _waitingForOnSync = false;
    boolean _saveNeeded = false;
    boolean _autoUpdate = true;
}
