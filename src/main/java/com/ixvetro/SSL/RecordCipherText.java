/*
 * Frames SSL/TLS records. updateOut compresses and encrypts an outgoing fragment with the current
 * write cipher, and output writes it behind a five-byte header. input reads a standard record and
 * inputV2 reads one with an SSLv2-style two-byte header; each then decrypts it and checks its MAC.
 * The cipher is looked up in the session's current cipher spec on each call. The sequence number
 * from the connection state advances only after a record has been written or accepted, and a read
 * time-out rewinds the stream to the record start so the record can be read again.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.CipherException;
import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

class RecordCipherText
    extends RecordCompressed
    implements Streamable
{
    // maximum length of SSLCipherText.fragment: 2^14 + 2^11 = 18432
    static final int MAX_LENGTH = 18432;

    private SessionState sessionState;    
    private ConnectionState connectionState;
    private byte[] encryptedDataIn;
    private byte[] MACIn;
    /**
     * Set by updateOut and written by output; length() reports its size, 0 before the first
     * updateOut.
     */
    private byte[] encryptedDataOut;
    private byte[] MACOut;

    public RecordCipherText(ProtocolVersion protocolVersion,
                            SessionState sessionState,
                            ConnectionState connectionState)
        throws java.io.IOException
    {
        super(protocolVersion, sessionState.getCompressionMethod());
        this.sessionState = sessionState;
        this.connectionState = connectionState;
    }

    public final SessionState getSessionState() {
        return sessionState;
    }
    
    public final ConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * Uses the current out sequence number, which only output advances, so each call must be
     * followed by output before the next, or two records would be MACed with the same number.
     */
    public void updateOut(int type, byte[] data)
        throws CipherException, IOException
    {
        super.updateCompressedOut(type, data);
        encryptedDataOut = getSessionState().getCurrentCS().getWriteCipher().digestAndEncrypt(getCompressedDataOut(), getConnectionState().getSeqOut(), type, getCompressedDataOut().length);
        if (encryptedDataOut.length > MAX_LENGTH) {
            throw new IllegalStateException("SSLCipherText.fragment too large.");
        }
        if (sessionState.getDebug()) sessionState.debugln(new StringBuffer().append("MAC: ").append(Utils.toHexString(getSessionState().getCurrentCS().getWriteCipher().getMACValue())).append("\nSending ").append(encryptedDataOut.length).append(" bytes : ").append(Utils.toHexString(encryptedDataOut)).toString());
    }

    /**
     * The stream must be a BufferedInputStreamFixJDK118, since getType casts it. Any failure
     * leaves the in sequence number unchanged.
     */
    public void input(InputStream in)
        throws IOException
    {
        short fragmentLength;
        // inputting Lengths: 
        // ContentType.type: 1 byte
        // SSLPlainText.ProtocolVersion: 2 bytes
        // SSLPlainText.length: 2 bytes
        // 5 bytes

        try {
            // Marks the record start so a time-out in header or body can reset to it; getType
            // marks the same position again, leaving the mark there.
            in.mark(18438);
            if(getType((BufferedInputStreamFixJDK118)in) == -1)
                {
                    throw new NoMoreDataException("Tried to receive another message, but stream has no more data.");
                }

            setTypeIn(in.read());
            setProtocolVersionIn(new ProtocolVersion(in));
            fragmentLength = Utils.inputShort(in);

            // fragmentLength is a signed short, so a stated length of 32768 or more reads as
            // negative and is rejected too; 18432 is the largest length accepted.
            if (fragmentLength < 0 || fragmentLength > MAX_LENGTH) {
                throw new AlertException("Input SSLCipherText.fragment too large.", "TLS1", (new Alert(Alert.Level.FATAL, Alert.Error.RECORD_OVERFLOW)));
            }

            encryptedDataIn = new byte[fragmentLength];
            Utils.inputByteArray(encryptedDataIn, in);
            // Moves the mark past the consumed record so a later reset cannot replay it.
            in.mark(18438);
        } catch (java.io.InterruptedIOException ex) {
            in.reset();
            throw ex;
        }
         
        byte[] decryptedData = null;
        try {
            // verifyMAC below takes no arguments, so it checks the result kept by this call; the
            // two must stay in this order.
            decryptedData = getSessionState().getCurrentCS().getReadCipher().digestAndDecrypt(encryptedDataIn, getConnectionState().getSeqIn(), getTypeIn());
            super.input(decryptedData);
        } catch (CipherException e) {
            // Carries one alert per protocol, DECRYPTION_FAILED for TLS1 and HANDSHAKE_FAILURE for
            // SSL3; the stream catching it sends the one matching the outgoing version.
            AlertException ae = new AlertException(e.toString(), "TLS1", new Alert(Alert.Level.FATAL, Alert.Error.DECRYPTION_FAILED));
            ae.addAlert("SSL3", new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
            throw ae;
        }

        if (!getSessionState().getCurrentCS().getReadCipher().verifyMAC()) {
            // The trailing 1 is the exception type that the streams turn into a BadMACException.
            throw new AlertException("Received Bad MAC", "SSL_TLS", (new Alert(Alert.Level.FATAL, Alert.Error.BAD_RECORD_MAC)), 1);
        }

        if (sessionState.getDebug()) sessionState.debugln(new StringBuffer().append("Received ").append(fragmentLength).append(" bytes: ").append(Utils.toHexString(encryptedDataIn)).append("\nReceived MAC: ").append(Utils.toHexString(getSessionState().getCurrentCS().getReadCipher().getMACValue())).toString());

        connectionState.incrSeqIn();
    }

    /**
     * The header's high bit is set and its low 15 bits give the body length, e.g. 0x80 0x2E gives
     * 46. The three body bytes read as type and version are put back in front of the rest, so the
     * cipher gets the whole 46-byte body.
     */
    public void inputV2(InputStream in) throws IOException {
        int length;
        try {
            in.mark(18438);
            if(getType((BufferedInputStreamFixJDK118)in) == -1)
                {
                    throw new NoMoreDataException("Tried to receive another message, but stream has no more data.");
                }

            length = Utils.inputByte(in);
            length = ((length & 0x7f) << 8) | (Utils.inputByte(in) & 0xff);

            if (length > MAX_LENGTH) {
                throw new AlertException("Input SSLCipherText.fragment too large.", "TLS1", (new Alert(Alert.Level.FATAL, Alert.Error.RECORD_OVERFLOW)));
            }

            // Shorter bodies could not hold the type and version, and length-3 below would be
            // negative.
            if (length < 3) {
                throw new AlertException("Input SSLCipherText.fragment too short.", "SSL_TLS", (new Alert(Alert.Level.FATAL, Alert.Error.UNEXPECTED_MESSAGE)));
            }

            setTypeIn(in.read());
            setProtocolVersionIn(new ProtocolVersion(in));

            UnsyncByteArrayOutputStream body = new UnsyncByteArrayOutputStream();
            byte[] rest = new byte[length-3];
            Utils.inputByteArray(rest, in);
            body.write(getTypeIn());
            getProtocolVersionIn().output(body);
            body.write(rest);

            encryptedDataIn = body.toByteArray();
        } catch (java.io.InterruptedIOException ex) {
            in.reset();
            throw ex;
        }
        byte[] decryptedData = null;
        try {
            decryptedData = getSessionState().getCurrentCS().getReadCipher().digestAndDecrypt(encryptedDataIn, getConnectionState().getSeqIn(), getTypeIn());
            super.input(decryptedData);
        } catch (CipherException e) {
            AlertException ae = new AlertException(e.toString(), "TLS1", new Alert(Alert.Level.FATAL, Alert.Error.DECRYPTION_FAILED));
            ae.addAlert("SSL3", new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
            throw ae;
        }
        if (sessionState.getDebug()) sessionState.debugln(new StringBuffer().append("SSL2 packet received = ").append(length).append(" bytes: ").append(Utils.toHexString(encryptedDataIn)).append("\nReceived MAC: ").append(Utils.toHexString(getSessionState().getCurrentCS().getReadCipher().getMACValue())).toString());
        if (!getSessionState().getCurrentCS().getReadCipher().verifyMAC()) {
            throw new AlertException("Received Bad MAC", "SSL_TLS", (new Alert(Alert.Level.FATAL, Alert.Error.BAD_RECORD_MAC)));
        }
        connectionState.incrSeqIn();
    }

    /**
     * A first byte with the high bit set starts a two-byte header with a 15-bit length (0x80 0x31
     * gives 49). Otherwise a three-byte header gives a 14-bit length and a padding length, e.g.
     * 0x00 0x40 0x05 gives 59 record bytes followed by 5 padding bytes that are skipped. A
     * time-out, a short read or a parse failure resets the stream to the header.
     */
    protected ServerHelloV2 readServerHelloV2(InputStream is)
        throws IOException
    {
            int paddingLength = 0;
            int recordLength;
            int firstByte;

            // The mark must cover header, record and padding so every reset returns to the first
            // header byte.
            is.mark(32769);
            byte[] record;
            try {
                if ((firstByte = is.read()) == -1) {
                    throw new IOException("InputStream has no more data to be read");
                } else {
                    if ((firstByte & 0x80) != 0) {
                        recordLength = ((firstByte & 0x7f) << 8) | is.read();
                    } else {
                        // 3-byte header: length, then padding length
                        recordLength = ((firstByte & 0x3f) << 8) | is.read();
                        paddingLength = is.read();
                        recordLength -= paddingLength;
                    }
                }

                if (recordLength < 0) {
                    throw new IOException("Invalid record length: " + recordLength);
                }

                // read in the record
                record = new byte[recordLength];

                try {
                    Utils.inputByteArray(record, is);
                    // ignore any padding
                    if (paddingLength > 0) {
                        byte[] padding = new byte[paddingLength];
                        Utils.inputByteArray(padding, is);
                    }
                } catch (java.io.InterruptedIOException e) {
                    // a time-out goes to the handler below, so the read can be retried
                    throw e;
                } catch (IOException e) {
                    is.reset();
                    throw new IOException(new StringBuffer().append("Stream closed before entire record could be received.  expected ").append(recordLength).append(" bytes").toString());
                }
            } catch (java.io.InterruptedIOException ex) {
                is.reset();
                throw ex;
            }

            ServerHelloV2 sh2 = new ServerHelloV2();
            try {
                sh2.input(new UnsyncByteArrayInputStream(record));
            } catch (IOException e) {
                is.reset();
                throw e;
            }
        return sh2;
    }
    
    /**
     * Must follow updateOut, whose fragment it writes; the sequence number advances after the
     * flush, ready for the next updateOut.
     */
    public void output(OutputStream out) throws IOException {
        out.write(getTypeOut());
        getProtocolVersionOut().output(out);
        Utils.outputShort(encryptedDataOut.length, out);
        out.write(encryptedDataOut);
        out.flush();
        connectionState.incrSeqOut();
    }

    /**
     * Sends the hello unencrypted; the first header byte carries the 0x80 flag and the length's
     * high bits, e.g. a length of 46 gives 0x80 0x2E. Header and body are built in memory so they
     * go out in one write.
     */
    public void outputClientHelloV2(OutputStream out,
                                    ClientHelloV2 ch2)
        throws IOException
    {
        int recordLength = ch2.length();
        UnsyncByteArrayOutputStream recordOS = new UnsyncByteArrayOutputStream();

        byte[] length = new byte[2];
        length[0] |= 0x80;
        length[0] = (byte)(length[0] | (recordLength >> 8));
        length[1] = (byte)recordLength;
        recordOS.write(length);

        ch2.output(recordOS);

        out.write(recordOS.toByteArray());
        out.flush();
        connectionState.incrSeqOut();
    }
    
    public int length() {
        if (encryptedDataOut != null) {
            return encryptedDataOut.length;
        } else {
            return 0;
        }
    }

    /**
     * Returns the record type byte, or -1 at end of stream, without consuming it; the reset in
     * finally also runs when read throws. It replaces any mark the caller set elsewhere.
     */
    public static int getType(BufferedInputStreamFixJDK118 is)
        throws IOException
    {
        is.mark(18438);
        try {
            return is.read();
        } finally {
            is.reset();
        }
    }

    // peeks at the next record: -1 if its header is incomplete, 0 if its body
    // isn't fully available yet, otherwise an estimate of its cleartext length
    public int getLengthInput(BufferedInputStreamFixJDK118 in)
        throws IOException
    {
        // Everything read below is undone by the reset in finally, so the mark limit must cover
        // the header and the whole fragment skipped past.
        in.mark(18438);

        try {
            // inputting Lengths: 
            // ContentType.type: 1 byte
            // SSLPlainText.ProtocolVersion.major: 1 byte
            // SSLPlainText.ProtocolVersion.minor: 1 byte
            // SSLPlainText.length: 2 bytes
            // 5 bytes

            if (in.read() == -1) {
                // no type
                return -1;
            } else if (in.read() == -1) {
                // no major version
                return -1;
            } else if (in.read() == -1) {
                // no minor version
                return -1;
            }

            int lengthMSB, lengthLSB;
            if ((lengthMSB = in.read()) == -1) {
                // no length part 1
                return -1;
            } else if ((lengthLSB = in.read()) == -1) {
                // no length part 2
                return -1;
            }

            short fragmentLength = Utils.bytesToShort(lengthMSB, lengthLSB);

            // Counts the body by skipping what available reports until the stated length is
            // reached; if available reports 0 first, the body has not fully arrived.
            int arraySize = in.available();
            if (arraySize < fragmentLength) {
                int totalAvailable = arraySize;
                while (totalAvailable < fragmentLength) {
                    in.skip(arraySize);
                    arraySize = in.available();
                    totalAvailable += arraySize;
                    if (arraySize == 0) {
                        // no data at the moment
                        return 0;
                    }
                }
            }
       
            // Subtracts the MAC and, where the IV is longer than one byte, the IV as well: length
            // 64 with a 20-byte MAC and a 16-byte IV gives 28, or 44 without an IV. A record with
            // 1 to ivSize bytes left after the MAC reports 1.
            SSLCipher readCipher = sessionState.getCurrentCS().getReadCipher();
            fragmentLength -= readCipher.getMAClength();
            int ivSize = readCipher.getIVSize();

            if (ivSize > 1) {
                if (fragmentLength > ivSize) {
                    return fragmentLength - ivSize;
                } else if (fragmentLength > 0) {
                    return 1;
                } else {
                    return 0;
                }
            } else {
                return fragmentLength;
            }
        } finally {
            in.reset();
        }
    }


}
