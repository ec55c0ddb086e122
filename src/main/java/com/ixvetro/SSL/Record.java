package com.ixvetro.SSL;

import com.ixvetro.crypto.CipherException;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

/**
 * The record holds incoming SSL Records consisting of
 * Protocol Version + Length + Message.
 */
final class Record {
	/**
	 * Creates the record object.
	 */
	public Record(ProtocolVersion protocolVersion, SessionState sessionState, 
		ConnectionState connectionState, InputStream is, OutputStream os) 
		throws IOException {
		recordCipher 
			= new RecordCipherText(protocolVersion, sessionState, connectionState);
		bosBuffer = new UnsyncByteArrayOutputStream();
		setIS(is);
		setOS(os);
		status = OPENED;
	}
	
	/**
	 * Creates a record object without IS and OS streams.
	 * Streams must be set later.
	 */
	public Record(ProtocolVersion protocolVersion, SessionState sessionState, 
		ConnectionState connectionState) throws IOException {
		recordCipher 
			= new RecordCipherText(protocolVersion, sessionState, connectionState);
		bosBuffer = new UnsyncByteArrayOutputStream();
		status = OPENED;
	}
	
	/**
	 * Sets the input stream.
	 */
	public final void setIS(InputStream is) {
		this.is = new BufferedInputStreamFixJDK118(is);
		this.is.mark(1);
		socketInputStream = is;
	}
	
	/**
	 * Sets the output stream.
	 */
	public final void setOS(OutputStream os) {
		this.os = new BufferedOutputStream(os, OUTPUT_BUFFER_SIZE);
		socketOutputStream = os;
	}
	
	/**
	 * Returns the input stream.
	 */
	public final InputStream getIS() {
		return socketInputStream;
	}
	
	/**
	 * Returns the output stream.
	 */
	public final OutputStream getOS() {
		return socketOutputStream;
	} 
	
	/**
	 * Sends a message to the output stream as a record.
	 */
	private void sendMessage(int type, byte[] messageArray) throws IOException {
		checkStatus();
		try {
			// split the message into fragments of at most 16384 bytes
			int numberBlocks = (messageArray.length - 1) 
				/ 16384; 
			int index = 0;
			for (int i = 0; i < numberBlocks; i++) {
				System.arraycopy(messageArray, index, buffMaxSize, 0, 
					16384);
				index += 16384;
				// buffMaxSize is shared and overwritten on each pass, so each fragment is written
				// to os before the next copy.
				recordCipher.updateOut(type, buffMaxSize);
				recordCipher.output(os);
			}
			byte[] buffLast = new byte[messageArray.length - index];
			System.arraycopy(messageArray, index, buffLast, 0, 
				(messageArray.length - index));  
			recordCipher.updateOut(type, buffLast);
			recordCipher.output(os);
			// os buffers only 256 bytes, so the flush pushes the final fragment out.
			os.flush();
		} 
		catch (CipherException e) {
			// A cipher failure becomes a fatal alert chosen by protocol: internal error under
			// TLS1, handshake failure under SSL3.
			AlertException ae = new AlertException(e.toString(), "TLS1",
				new Alert(Alert.Level.FATAL, Alert.Error.INTERNAL_ERROR));
			ae.addAlert("SSL3", 
				new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
			throw ae;
		}
	}

	/**
	 * Sends a message to the output stream as a record.
	 */
	public void send(Message message) throws IOException {
		sendMessage(message.getType(), Utils.toBytes(message));
	}
		  
	/**
	 * Sends a message to the output stream as a record.
	 */
	public void send(Message message, HandshakeParams params) throws IOException {
		int messageType = message.getType();
		byte [] messageArray = Utils.toBytes(message);
		sendMessage(messageType, messageArray);
		// Only handshake messages feed the handshake bytes in params.
		if (messageType == Message.HANDSHAKE) {
			HandshakeMessage handshakeMessage = (HandshakeMessage) message;
			if (handshakeMessage.getBody().getHandshakeType() 
				!= HandshakeBody.HELLO_REQUEST) {
				// add all Handshake messages except Hello Request
				// to handshake messages bytes
				params.addMessage(messageArray);
			}		
		}
	}

	/**
	 * Sends the given SSLv2 ClientHello to the output stream as a record.
	 */
	public void sendClientHelloV2(ClientHelloV2 hello, HandshakeParams params) 
		throws IOException {			
		UnsyncByteArrayOutputStream bos 
			= new UnsyncByteArrayOutputStream(hello.length());
		hello.output(bos);
		// The encoded hello goes into the handshake bytes before it is written.
		params.addMessage(bos.toByteArray());		
		recordCipher.outputClientHelloV2(os, hello);			
	}
	
	/**
	 * Adds a message to internal buffer to be sent later through sendBufferedMessages() method.
	 */
	public void addToSend(Message message, HandshakeParams params) 
		throws IOException {
		// A record carries a single content type, so pending messages of another type go out
		// before this one is buffered.
		if ((bosBuffer.size() > 0) && (typeBuffer != message.getType())) {	
			sendBufferedMessages();	
		}
		byte [] messageArray = Utils.toBytes(message);
		bosBuffer.write(messageArray);
		typeBuffer = message.getType();
		if (typeBuffer == Message.HANDSHAKE) {
			HandshakeMessage handshakeMessage = (HandshakeMessage) message;
			if (handshakeMessage.getBody().getHandshakeType() 
				!= HandshakeBody.HELLO_REQUEST) {
				// add all Handshake messages except Hello Request
				// to handshake messages bytes
				params.addMessage(messageArray);
			}		
		}
	}
	
	/**
	 * Sends buffered messages.
	 */
	public void sendBufferedMessages() throws IOException {
		if (bosBuffer.size() > 0) {
			sendMessage(typeBuffer, bosBuffer.toByteArray());
		}
		// The buffer is cleared even when nothing was sent, so typeBuffer alone never triggers a
		// send.
		bosBuffer.reset();		
	}		  
	
	/**
	 * Reads a SSL record (assumed to be non-null) and places it in the InputStream
	 * associated with this object.
	 */
	public void receiveMessage() throws IOException {
		checkStatus();
		// Reads another record while no decoded data is pending. It also keeps reading while a
		// full 5-byte header is buffered and both the current and the next record are handshake,
		// so consecutive handshake records are appended to bis before parsing.
		while ((bis == null) || (bis.available() == 0) 
			|| ((is.available() >= 5) && (recordCipher.getTypeIn() == Message.HANDSHAKE)
			&& (recordCipher.getTypeIn() == RecordCipherText.getType(is)))) {
			recordCipher.input(is);
			byte [] byteArray = recordCipher.getDataIn();
			if (bis != null) {
				bis.add(byteArray);
			}
			else {
				bis = new SSLByteArrayInputStream(byteArray);
				bis.setRecordLayer(this);
			}
		}
	}
	
	/**
	 * Receives a SSL message from the input stream.
	 */
	public Message receive() throws IOException {
		receiveMessage();
		return Message.inputInstance(recordCipher.getTypeIn(), bis);	
	}
	
	/**
	 * Receives a SSL message from the input stream.
	 * Verifies if the message is syntactically correct.
	 */
	public Message receive(HandshakeParams params) throws IOException {
		receiveMessage();
		if (recordCipher.getTypeIn() != Message.HANDSHAKE)
			return Message.inputInstance(recordCipher.getTypeIn(), bis);	
		else {
			// From here, bytes consumed while parsing are collected so getOSBufferAndReset can
			// return the exact received encoding.
			bis.setRecordOS(true);
			Message message = Message.inputInstance(recordCipher.getTypeIn(), 
				bis, recordCipher.getProtocolVersionIn(), recordCipher.getSessionState(), 
				recordCipher.getConnectionState(), params);
			HandshakeMessage handshakeMessage = (HandshakeMessage) message;
			if (handshakeMessage.getBody().getHandshakeType() 
				!= HandshakeBody.HELLO_REQUEST) {
				// add all Handshake messages except Hello Request
				// to handshake messages bytes
				params.addMessage(bis.getOSBufferAndReset());
			}
			if (recordCipher.getSessionState().getDebug()) {
				recordCipher.getSessionState().debugln("received: " 
					+ handshakeMessage.getBody());
			}
			return message;
		}
	}
	
	/**
	 * Receives a SSLv2 Handshake message from the input stream.
	 */
	public Message receiveV2(HandshakeParams params) throws IOException {
		checkStatus();
		if ((bis == null) || (bis.available() == 0)) {
			recordCipher.inputV2(is);
			byte [] byteArray = recordCipher.getDataIn();
			if (bis != null) {
				bis.add(byteArray);
			}
			else {
				bis = new SSLByteArrayInputStream(byteArray);
				bis.setRecordLayer(this);
			}
		}
		bis.setRecordOS(true);
		Message message = Message.inputInstance(recordCipher.getTypeIn(), 
			bis, recordCipher.getProtocolVersionIn(), recordCipher.getSessionState(), 
			recordCipher.getConnectionState(), params);
		// Unlike receive(params), every SSLv2 message is added, with no Hello Request exception.
		params.addMessage(bis.getOSBufferAndReset());
		if (recordCipher.getSessionState().getDebug()) {
			recordCipher.getSessionState().debugln("received: " + message);	
		}
		return message;
	}
	
	/**
	 * Reads remaining records from input stream.
	 */
	public final void emptyIS(RecordInputStream ris) throws IOException {
		// Drains records until the next one is handshake and no non-handshake data is left in bis.
		while ((RecordCipherText.getType(is) != Message.HANDSHAKE) 
			|| ((bis.available() > 0) 
			&& (recordCipher.getTypeIn() != Message.HANDSHAKE))) {
			ris.emptyIS();
		}
	}
	
	/**
	 * Returns the session state.
	 */
	public final SessionState getSessionState() {
		return recordCipher.getSessionState();
	}
	
	/**
	 * Returns the connection state.
	 */
	public final ConnectionState getConnectionState() {
		return recordCipher.getConnectionState();
	}
	
	/**
	 * Sets the <code>version</code> of the protocol to be used on the output object.
	 */
	public final void setProtocolVersionOut(ProtocolVersion version) {
		recordCipher.setProtocolVersionOut(version);
	}
	
	/**
	 * Gets the version of the protocol used on the output object.
	 */
	public final ProtocolVersion getProtocolVersionOut() {
		return recordCipher.getProtocolVersionOut();
	}	
	
	/**
	 * Gets the version of the protocol used on the input object.
	 */
	public final ProtocolVersion getProtocolVersionIn() {
		return recordCipher.getProtocolVersionIn();
	}	
	
	/**
	 * Sets the status.
	 */
	public final void setStatus(int status) {
		this.status = status;
	}
	
	/**
	 * Gets the status.
	 */
	public final int getStatus() {
		return status;
	}
	
	/**
	 * Sets closeNotifySent.
	 */
	public final void setCloseSent(boolean closeNotifySent) {
		this.closeSent = closeNotifySent;
	}
	
	/**
	 * Checks the status of the record.
	 */
	public final void checkStatus() throws IOException {
		if ((status != OPENED) || (os == null) || (is == null))
			throw new SSLException("Connection closed");
	}
	
	/**
	 * Verifies if closeNotify was sent.
	 */
	public final boolean isCloseSent() {
		return closeSent;
	}
	
	/**
	 * Returns a boolean value indicating if the record is not open or its input
	 * stream has no more data.
	 */
	public final boolean isFinished() throws IOException {
		if (status != OPENED) {
			return true;
		}
		// The mark and the reset in finally make this a peek: the single byte read is never
		// consumed.
		is.mark(18438);
		try {	
			if ((bis != null) && (bis.available() > 0)) {
				return false;
			}
			else if (is.read() == -1) {
				return true;
			}
	    		}
		catch (SocketException e) {
			return true;
		}
		catch (EOFException e) {
			return true;
		}		
		finally {
			is.reset();
		}
		return false;
	}
	
	/**
	 * Returns a boolean value indicating if the incoming record being processed
	 * has the Handshake Type.
	 */
	public final boolean isHandshakeType() throws IOException {
		// Data already decoded into bis takes precedence over the first byte of the next raw
		// record.
		if ((bis != null) && (bis.available() > 0)) {
			if (recordCipher.getTypeIn() == Message.HANDSHAKE) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			is.mark(18438);
			int firstByte = 0;
			try {
				firstByte = is.read();
				if (firstByte == Message.HANDSHAKE) {
					return true;
				}
				else {
					return false;
				}
		    	}
		    	finally {
				// No reset after end of stream (read returned -1).
				if (firstByte != -1) {
					is.reset();
				}
		    	}
		}
	}
	
	/**
	 * Returns a boolean value indicating if the incoming record being processed
	 * is a NO_CIPHER error.
	 */
	public final boolean isNoCipherErrorV2() throws IOException {
		is.mark(18438);
		try {
			int readByte = is.read();
			if (readByte == -1) {
				return false;
			}
			// SSLv2 header: with the high bit set the header has 2 bytes, otherwise 3. A match
			// requires the rest of the buffered input to be exactly the expected bytes. Any other
			// byte returns false, and the finally reset leaves the stream unread.
			if ((readByte & 128) != 0) { // 2-bytes Length
				if (is.available() != 4) {
					return false;
				}
				if ((readByte & 127) != 0) { // Padding
					return false;
				}
				readByte = is.read(); // Message Type
				if (readByte != 3) {
					return false;
				}	
				readByte = is.read(); // Error Type
				if (readByte != 0) {
					return false;
				}
				readByte = is.read(); // Error Type
				if (readByte != 0) {
					return false;
				}
				readByte = is.read(); // Error Code
				if (readByte != 1) {			
					return false;
				}
			}
			else { // 3-bytes Length
				// The 3-byte header form carries one extra zero byte, so five bytes must remain.
				if (is.available() != 5) {
					return false;
				}
				if ((readByte & 63) != 0) { // Padding
					return false;
				}
				readByte = is.read(); // Message Type
				if (readByte != 3) {
					return false;
				}	
				readByte = is.read(); // Error Type
				if (readByte != 0) {
					return false;
				}
				readByte = is.read(); // Error Type
				if (readByte != 0) {
					return false;
				}
				readByte = is.read(); // Error Type
				if (readByte != 0) {
					return false;
				}
				readByte = is.read(); // Error Code
				if (readByte != 1) {			
					return false;
				}
			}			
	    	}
	    	finally {
	    		is.reset();
	    	}
	    	return true;
	}
	
	/**
	 * Returns a boolean value indicating if the incoming record being processed
	 * is to be read as an SSLv2 message rather than an SSLv3 or TLS1 ServerHello.
	 */
	public final boolean isServerHelloV2() throws IOException {
		is.mark(18438);
		try {
			int readByte = is.read();
			if (readByte == -1) {
				return false;
			}
			// Anything not starting with the handshake content type is read as SSLv2.
			if (readByte != Message.HANDSHAKE) {
				return true;
			}
			readByte = is.read();
			if (readByte == -1) {
				return false;
			}
			// SSLv3 and TLS records carry major version 3.
			if (readByte != 0x03) {	
				return true;
			}
			// This byte and the next two are skipped without checks. Input that ends before the
			// message type gives false.
			readByte = is.read(); // length
			if (readByte == -1) {
				return false;
			}
			readByte = is.read(); // length
			if (readByte == -1) {
				return false;
			}
			readByte = is.read(); // length
			if (readByte == -1) {
				return false;
			}	
			readByte = is.read(); // message type
			if (readByte == -1) {
				return false;
			}
			// Handshake type 2 (ServerHello) means an SSLv3/TLS reply. Types 0 and 1 are read as
			// SSLv2. Any other value gives false.
			if (readByte == HandshakeBody.SERVER_HELLO) {
				return false;
			}
			if ((readByte == 0) || (readByte == 1)) {
				return true;
			}
		}
		finally {
			is.reset();
		}
		return false;
	}
	
	/**
	 * Reads an SSLv2 ServerHello message or an SSLv2 Error message.
	 */
	protected ServerHelloV2 readServerHelloV2() throws IOException {
		return recordCipher.readServerHelloV2(is);
	}
	
	/**
	 * Returns a boolean value indicating if the next available incoming record has the 
	 * Alert Type.
	 */
	public final boolean isAlertType() throws IOException {
		if ((bis != null) && (bis.available() > 0)) {
			if (recordCipher.getTypeIn() == Message.ALERT) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			is.mark(18438);
			int firstByte = 0;
			try {
				firstByte = is.read();
				if (firstByte == Message.ALERT) {
					return true;
				}
				else {
					return false;
				}
		    	}
		    	finally {
				if (firstByte != -1) {
					is.reset();
				}
		    	}
		}
	}
	
	/**
	 * Returns a boolean value indicating if there is input data on record's IS buffer.
	 */
	public final boolean isAvailable() throws IOException {
		// Looks only at the raw buffered stream, not at data already decoded into bis.
		return !(is.available() <= 0);
	}
	
	/**
	 * Returns the <code>available</code> data length.
	 */
	public final int availability() throws IOException {
		if (status != OPENED) {
			return 0;
		}
		else if (is.available() >= 5) {
			return recordCipher.getLengthInput(is);
		}
		return 0;
	}

	/**
	 * Returns the <code>SessionParams</code> of the session's status.
	 */
	public final SessionParams getSessionParams() {
		return getSessionState().getSessionParams(getProtocolVersionOut());
	}

	/**
	 * Sets the <code>SessionParams</code>.
	 */
	public final void setSessionParams(SessionParams sessionParams) throws IOException {
		recordCipher.setProtocolVersionOut(sessionParams.getProtocolVersion());
		getSessionState().setSessionParams(sessionParams);
	}

	/**
	 * Gets the buffered input stream.
	 */
	final BufferedInputStreamFixJDK118 getBufferedInputStream() {
		return is;
	}

	/**
	 * Erases this record object's data.
	 */
	public void erase() throws IOException {
		// Flushing before close writes any buffered output. The session and connection state are
		// erased only after both streams are closed.
		os.flush();
		os.close();
		is.close();
		if (getSessionState() != null)
			getSessionState().erase();
		if (getConnectionState() != null)
			getConnectionState().erase();
	}
	
	// fields
	public static final int OPENED = 1;
	public static final int CLOSED = 2;
	public static final int ABORTED = 3;
	
	/**
	 * Small buffer. sendMessage flushes after each message.
	 */
	private static final int OUTPUT_BUFFER_SIZE = 256; // Stream outBuff size
	private int status;
	private boolean closeSent;
	private RecordCipherText recordCipher;
	private Message messageIn, messageOut;
	private BufferedInputStreamFixJDK118 is; // Buffered input stream header + length
	private BufferedOutputStream os; 
	private InputStream socketInputStream;
	private OutputStream socketOutputStream;
	private SSLByteArrayInputStream bis; // Input stream
	private UnsyncByteArrayOutputStream bosBuffer; 
	private int typeBuffer;
	private byte [] buffMaxSize = new byte[16384]; // 2^14			
}
