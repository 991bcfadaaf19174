/*
 * Serializes one RTMP command into a TCMessage. The setters collect its parts in any order.
 * getCommandResponse writes the name, transaction id and command object with an AMF0 writer, then
 * the arguments. It builds new writers on each call and leaves the parts unchanged.
 */
package com.lanvadex.fcs.shared;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a command message: method name, transaction id, command object and arguments. The
 * first three are AMF0; the arguments use the object encoding (type 20 for AMF0, type 17 for
 * AMF3, whose body starts with a 0x00 byte).
 */
public class TCCommand {
	int _objectEncoding;
	String _methodName = null;
	Integer _trxID = 0;
	Map<String, Object> _commandObject = null;
	List<Object> _args = new ArrayList<>();

	public TCCommand(int objectEncoding) {
		_objectEncoding = objectEncoding;
	}

	public void setMethodName(String name) {
		_methodName = name;
	}

	public void setTrxID(Integer trxID) {
		// A null id is sent as 0.
		_trxID = (trxID == null) ? 0 : trxID;
	}

	/**
	 * Puts key and value into the command object.
	 */
	public void setResponseData(String key, Object value) {
		if (_commandObject == null)
			_commandObject = new LinkedHashMap<>();
		_commandObject.put(key, value);
	}

	/**
	 * Appends an argument.
	 */
	public void setUserArg(Object arg) {
		_args.add(arg);
	}

	public TCMessage getCommandResponse() {
		boolean amf3 = (_objectEncoding == 3);
		TCJavaSerializer js = new TCJavaSerializer(0);
		if (amf3)
			js.PutByte((byte) 0);
		js.PutVar(_methodName, false);
		// AMF0 numbers are doubles, so the id goes as one: 5 becomes 5.0.
		js.PutVar(Double.valueOf(_trxID.intValue()), false);
		// Without a setResponseData call, the command object is written as AMF0 null.
		js.PutVar(_commandObject, false);
		// AMF0 arguments continue the same reference table as the command object.
		TCJavaSerializer args = amf3 ? new TCJavaSerializer(_objectEncoding) : js;
		// For AMF3, args is a fresh writer with encoding 3, so its PutVar switches non-scalar
		// values to AMF3 behind the switch marker.
		for (Object arg : _args)
			args.PutVar(arg, false);
		TCMessage msg = new TCMessage();
		msg.setMsgID(amf3 ? 17 : 20);
		msg.write(js.GetBuf(), js.GetPos());
		if (args != js)
			msg.write(args.GetBuf(), args.GetPos());
		return msg;
	}
}
