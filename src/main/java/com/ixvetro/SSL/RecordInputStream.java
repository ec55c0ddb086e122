/*
 * Presents an SSL connection's application data as an InputStream. Chunks come from computeIS,
 * which takes records from the socket's Record and returns their application data. It also answers
 * close_notify, starts renegotiation on a HELLO_REQUEST or ClientHello and closes the socket on
 * errors. Unread bytes sit in data between position and length. hasMoreData turns false when the
 * record layer finishes or disable is called, after which reads report end of stream, while
 * socketClose makes reads, skip and available throw.
 */
package com.ixvetro.SSL;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

class RecordInputStream extends InputStream {
    private SSLSocket socket;
    private byte[] data;
    private int length;
    private int position;
    private boolean currentlyEmptyingIS = false;
    private boolean closed = false;
    private boolean hasMoreData = true;


    public RecordInputStream(SSLSocket socket) {
	this.socket = socket;
	data = new byte[0];
    }


    /**
     * Pending handshake and alert records are processed first without blocking, so the count
     * covers buffered bytes plus the application data the record layer reports.
     */
    public int available() throws IOException {
	checkClosed();

	if (!hasMoreData) {
	    return 0;
	}

	// clear out the socket of any pending alert and handshake records, but not application data
	if (socket.getRecord().isAvailable()) {
	    while(socket.getRecord().isAvailable() && (socket.getRecord().isHandshakeType() || socket.getRecord().isAlertType())) {
		computeIS(false);
	    }
	}
	
	return (length - position) + socket.getRecord().availability();
    }

    public void close() throws IOException {
	socket.close();
    }

    public boolean isClosed() {
        return closed;
    }
    
    private void checkClosed() throws IOException {
	if (closed) 
	    throw new IOException("Stream closed");      
    }
	
    public int read() throws IOException {
	checkClosed();	

	if (!hasMoreData) {
	    return -1;
	}

	// computeIS can return an empty array, e.g. during a handshake or after a close_notify, so the
	// loop retries until bytes arrive or the stream ends.
	while(length - position == 0) {
	    if (!hasMoreData) {
		return -1;
	    }	

	    data = computeIS(true);

	    length = data.length;	    
	    position = 0;
	}
	
	return data[position++] & 0x00ff;
    }

    public int read(byte[] dest) throws IOException {
	return read(dest, 0, dest.length);
    }

    /**
     * Blocks only for the first chunk, then takes records only while application data is already
     * waiting, so it may return fewer than len bytes. With 3 bytes buffered and len 10 it returns
     * those 3 plus whatever waiting records give. It returns -1 only when the stream has ended and
     * nothing was copied.
     */
    public int read(byte[] dest, int off, int len) throws IOException {
	checkClosed();

	if (off < 0) {
	    throw(new IndexOutOfBoundsException("Offset parameter cannnot be negative: " + off));
	}
	if (len < 0) {
	    throw(new IndexOutOfBoundsException("Length parameter cannnot be negative: " + len));
	}
	if ((off + len) > dest.length) {
	    throw(new IndexOutOfBoundsException("Length + Offset is larger than the length of the destination array"));
	}

	if (!hasMoreData) {
	    return -1;
	}

	int bytesReadTotal = 0;
	int bytesRead;
	if(length - position < len) {
	    // must block until data is available
	    if (length - position == 0) {
		// empty stream; as in read(), computeIS can return an empty array without ending the stream
		do {
		    data = computeIS(true);
		} while (data.length == 0 && hasMoreData);
		// If the stream ended while waiting, data is empty and nothing is copied, so the call
		// returns -1.
		length = data.length;
		position = 0;

		if (len > length) {
		    bytesRead = length;
		} else {
		    bytesRead = len;
		}

		System.arraycopy(data, position, dest, off, bytesRead);

		off = off + bytesRead;
		len -= bytesRead;
		bytesReadTotal += bytesRead;
		position = bytesRead;
	    } else {
		// partial data available in stream, copy data from stream
		System.arraycopy(data, position, dest, off, length - position);

		int remaining = length - position;
		off = off + remaining;
		len -= remaining;
		bytesReadTotal += remaining;
		position = length;
	    }

	    // return if no data can be read without blocking while handshaking is not in progress
	    while(len > 0 && socket.getRecord().availability() > 0 && !socket.getRecord().isHandshakeType() && !socket.getRecord().isAlertType()) {
		// Each pass replaces the buffer; bytes of the record beyond len stay in data from position
		// onward.
		data = computeIS(true);
		length = data.length;
		position = 0;

		if (len > length) {
		    bytesRead = length;
		} else {		    
		    bytesRead = len;
		}

		System.arraycopy(data, position, dest, off, bytesRead);

		off = off + bytesRead;
		len -= bytesRead;
		bytesReadTotal += bytesRead;
		position = bytesRead;
	    }
	} else {
	    System.arraycopy(data, position, dest, off, len);
	    position += len;
	    bytesReadTotal += len;
	}

	if (!hasMoreData && (bytesReadTotal == 0) && (len > 0)) {
	    bytesReadTotal = -1;
	}

	return bytesReadTotal;
    }
    
    /**
     * Follows the same rule as read, so it can skip fewer than n, and returns 0 once the stream
     * has ended.
     */
    public long skip(long n) throws IOException {
	checkClosed();

	if (!hasMoreData) {
	    return 0;
	}

	long bytesReadTotal = 0;
	long bytesSkipped;
	if(length - position < n) {
	    // must block until data is available
	    if (length - position == 0) {
		// empty stream
		data = computeIS(true);
		length = data.length;

		if (n > length) {
		    bytesSkipped = length;
		} else {
		    bytesSkipped = n;
		}

		n -= bytesSkipped;
		bytesReadTotal += bytesSkipped;

		position = (int) bytesSkipped;
	    } else {
		// partial data available in stream, discard it

		long remaining = length -position;
		n -= remaining;
		bytesReadTotal += remaining;

		// Zeroing both empties the buffer for the next reads.
		position = 0;
		length = 0;
	    }

	    // return if no data can be read without blocking while handshaking is not in progress
	    while(n > 0 && socket.getRecord().availability() > 0 && !socket.getRecord().isHandshakeType() && !socket.getRecord().isAlertType()) {
		data = computeIS(true);
		length = data.length;
		position = 0;

		if (n > length) {
		    bytesSkipped = length;
		} else {		    
		    bytesSkipped = n;
		}
		
		n -= bytesSkipped;
		bytesReadTotal += bytesSkipped;

		position = (int) bytesSkipped;
	    }
	} else {
	    position += n;
	    bytesReadTotal += n;
	}

	return bytesReadTotal;
    }

    /**
     * Appends the next chunk to the unread bytes. currentlyEmptyingIS lets computeIS read records
     * although a handshake is in progress.
     */
    synchronized void emptyIS() throws IOException {
	if (closed) {
	    return;
	}

	currentlyEmptyingIS = true;

	byte[] buffer = computeIS(true);

	byte[] joined = new byte[(length - position) + buffer.length];

	System.arraycopy(data, position, joined, 0, length-position);
	System.arraycopy(buffer, 0, joined,  (length - position),  buffer.length);

	data = joined;
	position = 0;
	length = data.length;

	currentlyEmptyingIS = false;
    }
    
    /**
     * block decides whether alerts and renegotiation are passed over to keep waiting for data, or
     * end the call with an empty array; a close_notify ends it either way.
     */
    byte[] computeIS(boolean block) throws IOException {
	// The handshake is asked first: isFinished peeks at the stream that another thread's
	// handshake reads.
	if (socket.handshakeInProgress() && !currentlyEmptyingIS) {
	    return new byte[0];
	} else if (socket.getRecord().isFinished()) {
	    hasMoreData = false;
	    return new byte[0];
	}

	Message recordReceived; 

	try {
	    while(!socket.getRecord().isFinished()) {
		    recordReceived = socket.getRecord().receive();

		    switch (recordReceived.getType()) {
		    case Message.APPLICATION_DATA:
			return ((ApplicationData)recordReceived).getData();
		    case Message.ALERT:
			Alert alertReceived = (Alert)recordReceived;
			if (alertReceived.getError().getValue() == Alert.Error.CLOSE_NOTIFY.getValue()) {
			    // receiving close notify
			    if (socket.getRecord().getSessionState().getDebug()) socket.getRecord().getSessionState().debugln("Close notify received: " + alertReceived);

			    // The reply is best effort; afterwards both streams are shut and the record
			    // secrets erased.
			    socket.setCloseNotifyReceived();
			    try {
				socket.sendCloseNotify();
			    } catch (IOException ioe) {
				if (socket.getRecord().getSessionState().getDebug()) socket.getRecord().getSessionState().debugln("Peer did wait to receive the close notify message response");
			    }
			    socket.disableOutputStream();
			    socket.disableInputStream();
			    socket.eraseRecordSecrets();
			    return new byte[0];
			} 

			if (block) {
			    // do nothing
			} else {
			    return new byte[0];
			}
			break;
		    case Message.CHANGE_CIPHER_SPEC: 
			throw new SSLException("Unexpected message: " + recordReceived);
		    case Message.HANDSHAKE:
			HandshakeBody body = ((HandshakeMessage)recordReceived).getBody();
			if (body.getHandshakeType() == HandshakeBody.HELLO_REQUEST) {
			    socket.renegotiate();
			} else if (body.getHandshakeType() == HandshakeBody.CLIENT_HELLO) {
			    socket.renegotiateServer(recordReceived);
			} else {
			    // Thrown inside the try, so the AlertException handler below sends
			    // UNEXPECTED_MESSAGE and closes the socket.
			    throw new AlertException("Unexpected message: " + recordReceived, "SSL_TLS", (new Alert(Alert.Level.FATAL, Alert.Error.UNEXPECTED_MESSAGE)));
			}

			// data drained by emptyIS during the handshake comes first; callers replace the buffer
			if (block && length > position) {
			    byte[] drained = new byte[length - position];
			    System.arraycopy(data, position, drained, 0, drained.length);
			    position = length;
			    return drained;
			}

			if (block) {
			    // do nothing
			} else {
			    return new byte[0];
			}			
		    }
	    }
	} catch (AlertException e) {
	    // closing the connection... will want to send the alerts
	    if (socket.getRecord().getProtocolVersionOut().equals(ProtocolVersion.TLS1)) {
		if (e.getAlertSSL_TLS() != null) {
		    socket.getRecord().send(e.getAlertSSL_TLS());		
		} else if (e.getAlertTLS1() != null) {
		    socket.getRecord().send(e.getAlertTLS1());
		}
	    } else {
		if (e.getAlertSSL_TLS() != null) {
		    socket.getRecord().send(e.getAlertSSL_TLS());		
		} else if (e.getAlertSSL3() != null) {
		    socket.getRecord().send(e.getAlertSSL3());
		}
	    }

	    socket.internalClose();
	    
	    socket.getRecord().setStatus(Record.ABORTED);
	    if (e.getExceptionType() == 0) {
		throw new SSLException(e.toString());
	    } else if (e.getExceptionType() == 1) {
		throw new BadMACException(e.toString());
	    } else {
		throw new RuntimeException(e.toString());	    
	    }
	} catch (InterruptedIOException e) { 
            throw e;
        } catch (NoMoreDataException e) {
            // End of stream without close_notify aborts with EOFException unless the parameters
            // ignore it, in which case it is handled like a close_notify without a reply.
            if (!socket.getParams().getIgnoreUnexpectedEOF()) {
                socket.internalClose();
                socket.getRecord().setStatus(Record.ABORTED);
                throw new EOFException("End of stream encountered without receiving expected close notify message from peer");
            } else {
                socket.disableOutputStream();
                socket.disableInputStream();
                socket.eraseRecordSecrets();
                return new byte[0];
            }
	} catch (IOException e) {
	    socket.internalClose();

	    socket.getRecord().setStatus(Record.ABORTED);
	    throw e;
	}

	// Reached when the record layer finishes inside the loop.
	return new byte[0];
    }

    /**
     * Reads then return -1 rather than throw; socketClose also sets closed so they throw.
     */
    void disable() {
	hasMoreData = false;
    }

    void socketClose() throws IOException {
	hasMoreData = false;
	closed = true;
    }
}
