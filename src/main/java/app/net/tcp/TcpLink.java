/*
 * Drives one non-blocking TCP connection through an optional SOCKS5 proxy handshake and an
 * optional key exchange, then splits the decrypted byte stream into length-prefixed packets that
 * it hands to the owning LbsLink. The selector thread calls finishConnect, onReadable and
 * onWritable, while state2 moves from 1 (connecting) through 2 to 4 (proxy greeting, auth, connect
 * reply) and 5 (key exchange) to 6 (open), with 7 meaning closed. Each handshake step re-arms a
 * single timeout task on the daemon handler, and that task reports an error if the link has not
 * reached state 6 in time. Outgoing data goes through send, which parks any unwritten tail in
 * pendingSendBuffer under sendLock until the next writable event. Failure paths such as timeouts,
 * write errors and bad replies call onError, which closes the channel and posts a LinkErrorTask to
 * the listener.
 */
package app.net.tcp;

import android.os.Handler;
import android.os.SystemClock;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.NoConnectionPendingException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import sg.lorlelia.common.annotation.Nullable;
import sg.bigo.opensdk.rtm.internal.proxy.ProxyInfo;
import sg.bigo.opensdk.rtm.rtmexchangekey.TcpNativeExchangeKeyImpl;
import sg.bigo.opensdk.utils.Log;

import app.audio2.MediaUtil;
import app.config2.LibraryConfig;
import app.device.SdkHandlers;
import app.device.NetworkUtils;
import app.net.lbs.link.LbsDataTask;
import app.net.lbs.link.LbsLink;
import app.net.lbs.link.LinkErrorTask;
import y.y.y.a.z.proxy.ProxyManager;
import app.protocol.ByteOrders;
import app.protocol.TimeoutPolicy;
import app.protocol.marker.ProtocolMarker;
import session.stat.SessionStatManager;

/**
 * Implements NioHandler so NioRunner can dispatch selector events to it; wherever the listener
 * inherited from ProxyConnection is used, it is cast to LbsLink.
 */
public class TcpLink
  extends ProxyConnection
  implements NioHandler
{
  /**
   * Shared by every link: counts key-exchange timeouts in a row. Reaching 3 sets
   * LibraryConfig.enabled and restarts the count, and any key response in state 5 resets it to 0.
   */
  public static final AtomicInteger connectTimeoutCount = new AtomicInteger(0);
  /**
   * Shared by every link: holds at most 4 sendItems lists, taken from links whose unwritten tail
   * exceeded 10240 bytes, and drops the oldest first. The lists are stored by reference, not
   * copied.
   */
  public static LinkedList<LinkedList<SendItem>> sendQueues = new LinkedList<>();
  public SocketChannel channel;
  public final int connectTimeout;
  /**
   * Runs timeoutTask on the daemon handler's thread, not on the selector thread.
   */
  public Handler handler = SdkHandlers.getDaemonHandler();
  public String linkKey;
  @Nullable
  public SessionStatManager listener2;
  /**
   * Guards pendingSendBuffer and sendItems between send and onWritable.
   */
  public final Object sendLock = new Object();
  /**
   * Unwritten bytes waiting for the next writable event; null when nothing waits, and close sets
   * it back to null.
   */
  public ByteBuffer pendingSendBuffer;
  /**
   * Set once a read reports end of stream or fails; the code here never clears it.
   */
  public AtomicBoolean readClosed = new AtomicBoolean(false);
  /**
   * Reused for every channel read, so at most 8192 bytes are handled per readable event.
   */
  public ByteBuffer readBuffer = ByteBuffer.allocate(8192);
  /**
   * Accumulates decrypted bytes until a whole packet is present; it grows in 8192-byte steps when
   * an incoming chunk does not fit.
   */
  public ByteBuffer packetBuffer = ByteBuffer.allocate(32768);
  public final int readTimeout;
  /**
   * Send history for diagnostics, newest last. It is capped at 128 entries for direct sends and
   * 256 when merging with pending data.
   */
  public LinkedList<SendItem> sendItems = new LinkedList<>();
  public Runnable timeoutTask = new Runnable()
  {
    @Override
    public void run()
    {
      // A timeout during the key exchange counts toward the shared counter, so three such timeouts
      // in a row, with no key response in between, set LibraryConfig.enabled.
      if (TcpLink.this.state2 == 5) {
        if (TcpLink.connectTimeoutCount.incrementAndGet() >= 3)
        {
          LibraryConfig.enabled = true;
          TcpLink.connectTimeoutCount.set(0);
        }
      }
      // Any state before 6 means the handshake did not finish, so the link fails with code 0; in
      // state 6 or 7 the task does nothing.
      if (TcpLink.this.state2 < 6)
      {
        Log.e("tobsdk-net-tcp", "TCP connecting timeout " + TcpLink.this.address);
        if (TcpLink.this.listener2 != null) {
          TcpLink.this.listener2.markConnError(TcpLink.this.linkKey, (byte)101);
        }
        TcpLink.this.onError(0, null);
      }
    }
  };
  /**
   * 0 new, 1 connecting, 2 waiting for the SOCKS5 method reply, 3 waiting for the auth reply, 4
   * waiting for the connect reply, 5 waiting for the key response, 6 open, 7 closed. The timeout
   * and onError compare it with < 6 and < 4, so the order of these values matters.
   */
  public int state2 = 0;
  /**
   * Updated when a handshake reply arrives in states 2, 3 and 5.
   */
  public long lastReadTime;
  /**
   * Set when the proxy accepts the greeting without auth, or after a successful auth step.
   */
  public long proxyConnectedTime;
  /**
   * Counts packets passed through the framing loop in state 6, whether or not a listener receives
   * them.
   */
  public int packetCount;
  
  /**
   * Both timeouts are read from TimeoutPolicy once here: connectTimeout covers the TCP connect and
   * readTimeout covers each later handshake step.
   */
  public TcpLink(InetSocketAddress address, ProxyInfo proxyInfo, ConnectListener listener, ProtocolMarker config, String linkKey, SessionStatManager statManager)
  {
    super(address, proxyInfo, listener, config);
    this.connectTimeout = TimeoutPolicy.getConnectTimeout();
    this.readTimeout = TimeoutPolicy.getReadTimeout();
    this.linkKey = linkKey;
    this.listener2 = statManager;
  }
  
  /**
   * Opens the socket and starts a non-blocking connect to the address, or to the proxy when there
   * is one; the selector thread finishes it in finishConnect. False when the connect could not
   * start.
   */
  public boolean connect()
  {
    // With a proxy, the socket connects to the proxy and the real address is sent later in the
    // SOCKS5 connect request; the port keeps only its low 16 bits, so it falls in 0..65535.
    InetSocketAddress target = this.address;
    if (this.proxyInfo != null) {
      target = new InetSocketAddress(this.proxyInfo.getInetAddress(), this.proxyInfo.getProxyPort() & 0xFFFF);
    }
    Log.i("tobsdk-net-tcp", "TCP connecting to: " + target + " proxy=" + this.proxyInfo + " connId = " + this.id + ", linkkey=" + this.linkKey);
    try
    {
      this.connectTime = SystemClock.elapsedRealtime();
      this.channel = SocketChannel.open();
      this.channel.configureBlocking(false);
      // state2 is set before the timeout is armed so that a firing timeout sees state 1 and
      // reports failure.
      this.state2 = 1;
      scheduleTimeout(this.connectTimeout);
      if (this.channel.connect(target))
      {
        // a local connect may complete at once, and then no connect event comes
        if (finishConnect()) {
          // A false result here comes from one of finishConnect's failure paths, so nothing is
          // registered.
          NioRunner.INSTANCE.register(this, SelectionKey.OP_WRITE | SelectionKey.OP_READ);
        }
      }
      else
      {
        // OP_CONNECT makes the selector thread call finishConnect when the connect completes or
        // fails.
        NioRunner.INSTANCE.register(this, SelectionKey.OP_CONNECT);
      }
      // True only means the attempt started; the result arrives later through the listener or
      // onError.
      return true;
    }
    catch (Exception e)
    {
      Log.e("tobsdk-net-tcp", "TCP connect failed " + target + " connId = " + this.id + ", linkkey=" + this.linkKey, e);
      // The timeout was already armed above, so it is cancelled before code 11 is reported.
      cancelTimeout();
      if (this.listener2 != null) {
        this.listener2.markConnError(this.linkKey, (byte)11);
      }
      onError(11, e.getMessage());
      return false;
    }
  }

  /**
   * Removes any posted timeoutTask; it has no effect when none is posted.
   */
  public final void cancelTimeout()
  {
    Handler handler = this.handler;
    if (handler != null) {
      handler.removeCallbacks(this.timeoutTask);
    }
  }
  
  /**
   * Writes one buffer, or, when buffer is null, whatever waits in pendingSendBuffer. Returns the
   * bytes written, 0 when data was only queued, -1 on failure or an unconnected channel, and -2
   * when both are null. Buffers need a backing array and data from index 0 to capacity, because
   * capacity, not remaining, measures what is written and copied.
   */
  public final int send(ByteBuffer buffer)
  {
    // This check runs outside sendLock, so pendingSendBuffer is examined again once the lock is
    // held.
    if ((buffer == null) && (this.pendingSendBuffer == null))
    {
      Log.e("tobsdk-net-tcp", "buf mSendBuf all empty ");
      return -2;
    }
    try
    {
      if ((this.channel != null) && (this.channel.isConnected()))
      {
        ByteBuffer toWrite = null;
        synchronized (this.sendLock)
        {
          SendItem sendItem = null;
          // Data already waits, so new data is appended after it instead of being written, which
          // keeps bytes from reaching the socket out of order.
          if (this.pendingSendBuffer != null)
          {
            Log.w("tobsdk-net-tcp", "send buffer data len: " + this.pendingSendBuffer.capacity());
            if (buffer != null)
            {
              // Example: 300 pending bytes and a 100-byte buffer give a 400-byte merged buffer,
              // with the pending bytes first.
              ByteBuffer merged = ByteBuffer.allocate(this.pendingSendBuffer.capacity() + buffer.capacity());
              toWrite = merged;
              merged.put(this.pendingSendBuffer);
              merged.put(buffer);
              merged.flip();
              sendItem = new SendItem();
              sendItem.time = System.currentTimeMillis();
              sendItem.uri = MediaUtil.readHeaderInt(buffer);
              sendItem.len = buffer.capacity();
              sendItem.blocked = true;
              // In this branch the history is capped at 256 entries; the direct-send branch below
              // caps it at 128.
              if (this.sendItems.size() >= 256) {
                this.sendItems.removeFirst();
              }
              this.sendItems.addLast(sendItem);
            }
            else
            {
              // Reached from onWritable: the waiting bytes are taken out and written below.
              toWrite = this.pendingSendBuffer;
            }
            this.pendingSendBuffer = null;
          }
          // Nothing was pending, so the new buffer is written directly and recorded as not
          // blocked.
          if (toWrite == null)
          {
            if (buffer != null)
            {
              sendItem = new SendItem();
              sendItem.time = System.currentTimeMillis();
              sendItem.uri = MediaUtil.readHeaderInt(buffer);
              sendItem.len = buffer.capacity();
              sendItem.blocked = false;
              if (this.sendItems.size() >= 128)
              {
                Log.w("tobsdk-net-tcp", "remove first sendItem, exceed 128 items");
                this.sendItems.removeFirst();
              }
              this.sendItems.addLast(sendItem);
            }
            toWrite = buffer;
          }
          else if (buffer != null)
          {
            // pending data and new data were merged; keep them queued for the next writable event
            this.pendingSendBuffer = toWrite;
            return 0;
          }
          if (toWrite != null)
          {
            // A non-blocking write may take only part of the buffer, or nothing at all when the
            // socket's send buffer is full.
            int written = this.channel.write(toWrite);
            Log.d("tobsdk-net-tcp", "write to server " + written);
            if (written < 0) {
              return written;
            }
            // Example: if 12000 bytes of a 20000-byte buffer are written, 8000 are left and kept;
            // had only 5000 been written, the 15000 left would exceed 10240 and fail the link with
            // code 8.
            if (written != toWrite.capacity())
            {
              Log.w("tobsdk-net-tcp", "send data partly: " + written + "/" + toWrite.capacity());
              int remaining = toWrite.capacity() - written;
              if (remaining > 10240)
              {
                Log.e("tobsdk-net-tcp", "send buffer over limit");
                // The link's send history is kept in the shared sendQueues before the link is torn
                // down.
                if (!sendQueues.contains(this.sendItems))
                {
                  if (sendQueues.size() >= 4) {
                    sendQueues.removeFirst();
                  }
                  sendQueues.addLast(this.sendItems);
                }
                if (this.listener2 != null) {
                  this.listener2.markConnError(this.linkKey, (byte)8);
                }
                onError(8, null);
                return -1;
              }
              // The unwritten tail is copied from the backing array starting at offset written.
              this.pendingSendBuffer = ByteBuffer.allocate(remaining);
              this.pendingSendBuffer.put(toWrite.array(), written, remaining);
              this.pendingSendBuffer.flip();
              // Interest 5 is OP_READ (1) plus OP_WRITE (4), so onWritable runs once the socket
              // can take more data.
              NioRunner.INSTANCE.register(this, 5);
              // Marks the send just recorded as blocked because part of it is still waiting.
              if (sendItem != null) {
                sendItem.blocked = true;
              }
            }
            return written;
          }
          // Reached only when the pending buffer seen by the unlocked check was taken by another
          // caller before the lock was held; nothing is written.
          Log.e("tobsdk-net-tcp", "TCP doSend crypt failed");
          return 0;
        }
      }
      Log.e("tobsdk-net-tcp", "TCP trying to write null or not connected channel " + this.address + " connId = " + this.id + ", linkkey=" + this.linkKey);
      return -1;
    }
    catch (IOException e)
    {
      // A failed write ends the link with code 9; the NullPointerException case below only logs
      // and returns -1 without closing.
      Log.e("tobsdk-net-tcp", "TCP doSend exception, " + this.address + " proxy=" + this.proxyInfo + ", linkkey=" + this.linkKey, e);
      if (this.listener2 != null) {
        this.listener2.markConnError(this.linkKey, (byte)9);
      }
      onError(9, e.getMessage());
      return -1;
    }
    catch (NullPointerException e)
    {
      Log.e("tobsdk-net-tcp", "TCP doSend exception, " + this.address + " proxy=" + this.proxyInfo + ", linkkey=" + this.linkKey, e);
      return -1;
    }
  }
  
  // Handles incoming data according to the link state: SOCKS5 handshake, key exchange, then framed packets.
  public final void handleData(ByteBuffer buffer)
  {
    // State 2: the proxy answered the SOCKS5 greeting with a version byte, skipped here, and the
    // chosen method. Each handshake branch reads its whole reply from this single read.
    if (this.state2 == 2)
    {
      cancelTimeout();
      buffer.get();
      byte method = buffer.get();
      this.lastReadTime = SystemClock.elapsedRealtime();
      // 0xFF (-1 as a signed byte) is the SOCKS5 reply for no acceptable method, so the link fails
      // with code 5.
      if (method == -1)
      {
        Log.e("tobsdk-net-tcp", "TCP socks5 exchange cmd failed connId = " + this.id);
        if (this.listener2 != null) {
          this.listener2.markConnError(this.linkKey, (byte)5);
        }
        onError(5, null);
        return;
      }
      // Auth was chosen: the code sends the username/password request (version 1, then each field
      // prefixed by its one-byte length) and waits in state 3. A failed write is only logged, and
      // the armed timeout then ends the link.
      if (this.proxyInfo.isAuthEnabled())
      {
        String userName = this.proxyInfo.getUserName();
        String password = this.proxyInfo.getPassword();
        try
        {
          SocketChannel socketChannel = this.channel;
          byte[] userNameBytes = userName.getBytes();
          byte[] passwordBytes = password.getBytes();
          // Example: user "ab" and password "xyz" take 1 + 1 + 2 + 1 + 3 = 8 bytes, matching the 2
          // + 3 + 3 allocated.
          ByteBuffer request = ByteBuffer.allocate(userNameBytes.length + 3 + passwordBytes.length);
          request.order(ByteOrders.ORDER);
          request.put((byte)1);
          request.put((byte)userNameBytes.length);
          request.put(userNameBytes);
          request.put((byte)passwordBytes.length);
          request.put(passwordBytes);
          request.flip();
          socketChannel.write(request);
        }
        catch (IOException e)
        {
          Log.w("tobsdk-net-tcp", "send socks auth failed", e);
        }
        this.state2 = 3;
        scheduleTimeout(this.readTimeout);
      }
      else
      {
        // No auth: the proxy is usable now, so the listener is told and the connect request for
        // the real address goes out at once.
        this.proxyConnectedTime = SystemClock.elapsedRealtime();
        if (this.listener != null) {
          ((LbsLink)this.listener).onProxyConnected(this);
        }
        sendSocksConnect();
        this.state2 = 4;
        scheduleTimeout(this.readTimeout);
      }
    }
    else if (this.state2 == 3)
    {
      cancelTimeout();
      buffer.get();
      byte status = buffer.get();
      this.lastReadTime = SystemClock.elapsedRealtime();
      // The second byte of the auth reply is the status; any non-zero value is a rejected login
      // and fails with code 3.
      if (status != 0)
      {
        Log.e("tobsdk-net-tcp", "TCP socks5 auth failed connId = " + this.id + " , status = " + (status & 0xFF));
        if (this.listener2 != null) {
          this.listener2.markConnError(this.linkKey, (byte)3);
        }
        onError(3, null);
        return;
      }
      this.proxyConnectedTime = SystemClock.elapsedRealtime();
      if (this.listener != null) {
        ((LbsLink)this.listener).onProxyConnected(this);
      }
      sendSocksConnect();
      this.state2 = 4;
      scheduleTimeout(this.readTimeout);
    }
    else if (this.state2 == 4)
    {
      cancelTimeout();
      byte[] boundAddress = new byte[4];
      // State 4: the connect reply holds version, reply code, reserved byte, address type, bound
      // address and port. For address types 1 (4 bytes) and 3 (length-prefixed name), the address
      // is consumed so that the port read lines up.
      buffer.get();
      byte reply = buffer.get();
      buffer.get();
      byte addressType = buffer.get();
      if (addressType == 1)
      {
        buffer.get(boundAddress);
      }
      else if (addressType == 3)
      {
        byte[] domain = new byte[buffer.get()];
        buffer.get(domain);
        new String(domain);
      }
      buffer.getShort();
      // A non-zero reply code means the proxy could not reach the target, which fails the link
      // with code 4.
      if (reply != 0)
      {
        Log.e("tobsdk-net-tcp", "TCP socks5 connect failed connId = " + this.id + ", reply = " + reply);
        if (this.listener2 != null) {
          this.listener2.markConnError(this.linkKey, (byte)4);
        }
        onError(4, null);
        return;
      }
      this.proxyInfo.getProxyIp();
      NetworkUtils.bytesToInt(boundAddress);
      // With a key-exchange config, the tunnel is now handled like a fresh direct connection,
      // following the same steps as the end of finishConnect.
      if (this.config != null)
      {
        ByteBuffer request;
        try
        {
          request = ((TcpNativeExchangeKeyImpl)this.config).createKeyRequest();
        }
        catch (Exception e)
        {
          Log.e("tobsdk-net-tcp", "TCP getCryptKey failed connId = " + this.id + ", linkkey=" + this.linkKey, e);
          if (this.listener2 != null) {
            this.listener2.markConnError(this.linkKey, (byte)6);
          }
          onError(6, e.getMessage());
          return;
        }
        // A null request skips the exchange and opens the link directly in state 6.
        if (request != null)
        {
          this.state2 = 5;
          scheduleTimeout(this.readTimeout);
          if (this.listener2 != null) {
            this.listener2.markConnProc(this.linkKey, (byte)4);
          }
          if (this.config != null) {
            request = ((TcpNativeExchangeKeyImpl)this.config).encryptBuffer(request);
          }
          send(request);
        }
        else
        {
          this.state2 = 6;
          if (this.listener != null)
          {
            SystemClock.elapsedRealtime();
            ((LbsLink)this.listener).onConnected(this);
          }
        }
      }
      else
      {
        this.state2 = 6;
        if (this.listener != null)
        {
          SystemClock.elapsedRealtime();
          ((LbsLink)this.listener).onConnected(this);
        }
      }
    }
    else if (this.state2 == 5)
    {
      // Any key response, good or bad, clears the shared timeout counter.
      connectTimeoutCount.set(0);
      this.lastReadTime = SystemClock.elapsedRealtime();
      boolean handled = false;
      if (this.config != null)
      {
        // Result 0 opens the link; 2 sends a new encrypted request; 3 and 4 send a new request
        // without encryptBuffer. Anything else, or a retry that yields no request or throws, fails
        // the link with code 7.
        int result = ((TcpNativeExchangeKeyImpl)this.config).processKeyResponse(buffer);
        Log.i("tobsdk-net-tcp", "readCryptKey result res " + result + " connId = " + this.id);
        if (result == 0)
        {
          this.state2 = 6;
          cancelTimeout();
          if (this.listener != null)
          {
            SystemClock.elapsedRealtime();
            ((LbsLink)this.listener).onConnected(this);
          }
          handled = true;
        }
        else if (result == 2)
        {
          Log.w("tobsdk-net-tcp", "TCP readCryptKey time stamp error, will retry " + this.id + ", data.len=" + buffer.limit());
          try
          {
            ByteBuffer request = ((TcpNativeExchangeKeyImpl)this.config).createKeyRequest();
            if (request != null)
            {
              this.state2 = 5;
              if (this.listener2 != null) {
                this.listener2.markConnProc(this.linkKey, (byte)4);
              }
              scheduleTimeout(this.readTimeout);
              if (this.config != null) {
                request = ((TcpNativeExchangeKeyImpl)this.config).encryptBuffer(request);
              }
              send(request);
              handled = true;
            }
          }
          catch (Exception e)
          {
            Log.e("tobsdk-net-tcp", "TCP getCryptKey failed 2 connId = " + this.id, e);
          }
        }
        else if ((result == 3) || (result == 4))
        {
          Log.w("tobsdk-net-tcp", "TCP readCryptKey gen fail(3) or demotion(4), error = " + result + ", will switch proto , connId=" + this.id);
          try
          {
            ByteBuffer request = ((TcpNativeExchangeKeyImpl)this.config).createKeyRequest();
            if (request != null)
            {
              this.state2 = 5;
              scheduleTimeout(this.readTimeout);
              send(request);
              handled = true;
            }
          }
          catch (Exception e)
          {
            Log.e("tobsdk-net-tcp", "TCP getCryptKey failed " + result + " connId = " + this.id, e);
          }
        }
      }
      else
      {
        Log.w("tobsdk-net-tcp", "onExchangeKey not have mExchangeKeyHandler, should not call onExchangeKey connId= " + this.id);
      }
      if (!handled)
      {
        Log.e("tobsdk-net-tcp", "TCP readCryptKey failed connId = " + this.id + ", data.len=" + buffer.limit());
        if (this.listener2 != null) {
          this.listener2.markConnError(this.linkKey, (byte)7);
        }
        onError(7, null);
      }
    }
    else if (this.state2 == 6)
    {
      // State 6: each chunk is decrypted first; a null result is logged and the chunk is dropped
      // without closing the link.
      if (this.config != null) {
        buffer = ((TcpNativeExchangeKeyImpl)this.config).decryptBuffer(buffer);
      }
      if (buffer != null)
      {
        // The buffer stays in write mode between reads, so remaining() is capacity minus the bytes
        // held.
        if (this.packetBuffer.remaining() < buffer.limit())
        {
          // The new size is held plus incoming plus 8192, rounded down to a multiple of 8192,
          // which always fits. Example: 30000 held and 5000 arriving give (8192 + 35000) / 8192 *
          // 8192 = 40960.
          ByteBuffer grown = ByteBuffer.allocate((8192 + this.packetBuffer.position() + buffer.limit()) / 8192 * 8192);
          this.packetBuffer.flip();
          grown.put(this.packetBuffer);
          this.packetBuffer = grown;
        }
        this.packetBuffer.put(buffer);
        buffer.clear();
        // The order is set before getInt(0) so that the length prefix is read little-endian even
        // after the buffer has been replaced by a grown one.
        this.packetBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // each packet starts with its total length as a little-endian int
        int position;
        int length;
        // Loops while a full length field is held and the held bytes cover the declared length, so
        // several packets in one chunk are each delivered and a partial packet waits for more
        // data.
        while ((this.packetBuffer.position() >= 4) && ((position = this.packetBuffer.position()) >= (length = this.packetBuffer.getInt(0))))
        {
          // A length below 4 cannot cover its own prefix, and a length of 0 would never consume
          // bytes; the held data is discarded and the link fails with code 2.
          if (length < 4)
          {
            Log.e("tobsdk-net-tcp", "TCP receive invalid packet length " + length + " connId = " + this.id + ", linkkey=" + this.linkKey);
            this.packetBuffer.clear();
            if (this.listener2 != null) {
              this.listener2.markConnError(this.linkKey, (byte)2);
            }
            onError(2, null);
            return;
          }
          this.packetCount += 1;
          // flip followed by limit(length) exposes exactly one packet, starting at index 0, for
          // the copy.
          this.packetBuffer.flip();
          this.packetBuffer.limit(length);
          if (this.listener != null)
          {
            ByteBuffer packet = ByteBuffer.allocate(length);
            packet.order(ByteOrder.LITTLE_ENDIAN);
            packet.put(this.packetBuffer);
            packet.flip();
            LbsLink lbsLink = (LbsLink)this.listener;
            // The uri is read from the packet header; the packet is posted to the LbsLink's
            // handler, or dropped with a warning when the link has no owner.
            int uri = MediaUtil.readHeaderInt(packet);
            Log.v("tobsdk-net-lbs", "onData uri=" + uri + ", len=" + packet.limit());
            if (lbsLink.owner != null) {
              lbsLink.handler.post(new LbsDataTask(lbsLink, uri, packet));
            } else {
              Log.w("tobsdk-net-lbs", "LbsLink.onData UriDataHandler not found for uri=" + uri);
            }
          }
          // Returns to write mode: position(length), limit(position) and compact move the leftover
          // bytes to the front. Example: 10 held bytes with a 6-byte packet leave 4 bytes at
          // indices 0..3, with position 4.
          this.packetBuffer.position(length);
          this.packetBuffer.limit(position);
          this.packetBuffer.compact();
        }
      }
      else
      {
        Log.w("tobsdk-net-tcp", "TCP receive data decrypt error");
      }
    }
    else
    {
      Log.w("tobsdk-net-tcp", "TCP receive data in invalid conn");
    }
  }
  
  /**
   * Replaces any posted timeout, so each link has only one timeout pending and each handshake step
   * gets a fresh delay.
   */
  public final void scheduleTimeout(long delay)
  {
    this.handler.removeCallbacks(this.timeoutTask);
    this.handler.postDelayed(this.timeoutTask, delay);
  }
  
  /**
   * Builds the 10-byte SOCKS5 connect request: version 5, command 1 (connect), reserved 0, address
   * type 1, then the target's address bytes 0..3 and its port.
   */
  public final void sendSocksConnect()
  {
    int addressType = 1;
    byte[] addressBytes = this.address.getAddress().getAddress();
    int port = (short)this.address.getPort();
    // The address and port bytes are assembled in reverse and then written with ByteOrders.ORDER,
    // so their order on the wire depends on that order. Example: port 8080 (0x1F90) becomes
    // 0x901F.
    int swappedPort = (short)((port & 0xFF) << 8 | port >> 8 & 0xFF);
    int ip = (addressBytes[3] & 0xFF) << 24 | (addressBytes[2] & 0xFF) << 16 | (addressBytes[1] & 0xFF) << 8 | addressBytes[0] & 0xFF;
    try
    {
      SocketChannel socketChannel = this.channel;
      ByteBuffer request = ByteBuffer.allocate(10);
      request.order(ByteOrders.ORDER);
      request.put((byte)5);
      request.put((byte)1);
      request.put((byte)0);
      request.put((byte)addressType);
      request.putInt(ip);
      request.putShort((short)swappedPort);
      request.flip();
      socketChannel.write(request);
    }
    catch (IOException e)
    {
      Log.w("tobsdk-net-tcp", "send socks connect failed", e);
    }
  }
  
  /**
   * Sends the SOCKS5 greeting offering one method: 2 (username/password) when the proxy has auth
   * enabled, else 0 (no auth). A failed write is only logged, and the timeout that finishConnect
   * arms next ends the link.
   */
  public final void sendSocksExchange()
  {
    byte[] methods;
    if (this.proxyInfo.isAuthEnabled()) {
      methods = new byte[] { 2 };
    } else {
      methods = new byte[] { 0 };
    }
    try
    {
      SocketChannel socketChannel = this.channel;
      ByteBuffer request = ByteBuffer.allocate(methods.length + 2);
      request.order(ByteOrders.ORDER);
      request.put((byte)5);
      request.put((byte)(methods.length & 0xFF));
      request.put(methods);
      request.flip();
      socketChannel.write(request);
    }
    catch (IOException e)
    {
      Log.w("tobsdk-net-tcp", "send socks exchange failed", e);
    }
  }
  
  /**
   * Completes a pending connect and starts the next stage: the SOCKS5 greeting when a proxy is
   * set, else the key exchange when config yields a request, else the open link in state 6.
   * Returns false on failure or while still connecting; only the still-connecting case skips
   * onError.
   */
  @Override
  public boolean finishConnect()
  {
    try
    {
      if (!this.channel.isConnectionPending() && !this.channel.isConnected())
      {
        Log.e("tobsdk-net-tcp", "TCP is not in connection pending state.");
        cancelTimeout();
        onError(12, null);
        if (this.listener2 != null) {
          this.listener2.markConnError(this.linkKey, (byte)12);
        }
        return false;
      }
      // False means the connect has not completed yet, and the connect timeout keeps running.
      if (!this.channel.finishConnect())
      {
        Log.e("tobsdk-net-tcp", "TCP still connecting..." + this.address + " proxy=" + this.proxyInfo + " connId = " + this.id + ", linkkey=" + this.linkKey);
        return false;
      }
      Log.i("tobsdk-net-tcp", "TCP Connected to: " + this.address + " proxy=" + this.proxyInfo + " connId = " + this.id + ", linkkey=" + this.linkKey);
      // The connect timeout is cancelled; each following stage arms its own read timeout, except
      // the direct open in state 6.
      cancelTimeout();
      this.lastUpdateTime = SystemClock.elapsedRealtime();
      if (this.proxyInfo != null)
      {
        if (this.listener2 != null) {
          this.listener2.markConnProc(this.linkKey, (byte)3);
        }
        sendSocksExchange();
        this.state2 = 2;
        scheduleTimeout(this.readTimeout);
        return true;
      }
      if (this.config != null)
      {
        ByteBuffer request;
        try
        {
          request = ((TcpNativeExchangeKeyImpl)this.config).createKeyRequest();
        }
        catch (Exception e)
        {
          Log.e("tobsdk-net-tcp", "TCP getCryptKey failed connId = " + this.id + ", linkkey=" + this.linkKey, e);
          onError(6, e.getMessage());
          if (this.listener2 != null) {
            this.listener2.markConnError(this.linkKey, (byte)6);
          }
          return false;
        }
        if (request != null)
        {
          this.state2 = 5;
          scheduleTimeout(this.readTimeout);
          if (this.listener2 != null) {
            this.listener2.markConnProc(this.linkKey, (byte)4);
          }
          Log.i("tobsdk-net-tcp", "send exchangekey to server, connId = " + this.id + " kReadTimeout is " + this.readTimeout);
          if (this.config != null) {
            request = ((TcpNativeExchangeKeyImpl)this.config).encryptBuffer(request);
          }
          send(request);
          return true;
        }
      }
      this.state2 = 6;
      if (this.listener == null) {
        return true;
      }
      SystemClock.elapsedRealtime();
      ((LbsLink)this.listener).onConnected(this);
      return true;
    }
    catch (IOException e)
    {
      Log.e("tobsdk-net-tcp", "TCP onConnected exception  connId = " + this.id + ", linkkey=" + this.linkKey, e);
      cancelTimeout();
      onError(10, e.getMessage());
      return false;
    }
    catch (NoConnectionPendingException e)
    {
      Log.e("tobsdk-net-tcp", "TCP onConnected exception  connId = " + this.id + ", linkkey=" + this.linkKey, e);
      cancelTimeout();
      onError(10, e.getMessage());
      return false;
    }
    catch (NullPointerException e)
    {
      Log.e("tobsdk-net-tcp", "TCP onConnected exception  connId = " + this.id + ", linkkey=" + this.linkKey, e);
      cancelTimeout();
      onError(10, e.getMessage());
      return false;
    }
  }
  
  @Override
  public SelectableChannel getChannel()
  {
    return this.channel;
  }
  
  /**
   * Ends the link on any failure. While a proxy handshake is unfinished (state below 4), the
   * address from the LbsLink's connection.proxyInfo is marked as failed for the current network.
   * The link is then closed and a LinkErrorTask is posted to the listener's handler.
   */
  public void onError(int code, String message)
  {
    Log.e("tobsdk-net-tcp", "TCP error happens: " + this.address + " proxy=" + this.proxyInfo + " connId= " + this.id + ", linkkey=" + this.linkKey);
    if ((this.listener != null) && (this.proxyInfo != null) && (this.state2 < 4))
    {
      LbsLink lbsLink = (LbsLink)this.listener;
      ProxyInfo failedProxy = lbsLink.connection.proxyInfo;
      Log.w("tobsdk-net-lbs", "failed to connect proxy: " + failedProxy);
      ProxyManager proxyManager = lbsLink.proxyCache;
      // Under the ProxyManager's monitor, the failed address is removed from singleAddress if it
      // was the one selected for this network, and added once to that network's list in
      // preferredAddresses.
      synchronized (proxyManager)
      {
        Log.i("tobsdk-net-proxy", "onProxyError " + failedProxy);
        String networkLabel = NetworkUtils.getNetworkLabel(proxyManager.context);
        InetAddress inetAddress = failedProxy.getInetAddress();
        ArrayList<InetAddress> failedList = proxyManager.preferredAddresses.get(networkLabel);
        if (failedList == null)
        {
          failedList = new ArrayList<>();
          proxyManager.preferredAddresses.put(networkLabel, failedList);
        }
        InetAddress selected = proxyManager.singleAddress.get(networkLabel);
        if ((selected != null) && (selected.equals(inetAddress))) {
          proxyManager.singleAddress.remove(networkLabel);
        }
        if (!failedList.contains(inetAddress)) {
          failedList.add(inetAddress);
        }
      }
    }
    // close runs before the error task is posted, so the listener sees an already closed link.
    close();
    if (this.listener != null)
    {
      LbsLink lbsLink = (LbsLink)this.listener;
      Log.w("tobsdk-net-lbs", "failed to connect " + lbsLink.address.toString() + ", proxyInfo: " + lbsLink.proxyInfo);
      lbsLink.handler.post(new LinkErrorTask(lbsLink));
    }
  }
  
  /**
   * Reads at most one readBuffer of data per selector event and passes it to handleData in read
   * mode.
   */
  @Override
  public void onReadable()
  {
    if (this.channel == null)
    {
      Log.e("tobsdk-net-tcp", "TCP trying to read null channel " + this.address + " proxy=" + this.proxyInfo + " connId = " + this.id + ", linkkey=" + this.linkKey);
      return;
    }
    SystemClock.elapsedRealtime();
    try
    {
      this.readBuffer.clear();
      int i = this.channel.read(this.readBuffer);
      // A result of -1 is end of stream; 0 is handled the same way, as a closed connection with
      // code 1.
      if (i <= 0)
      {
        Log.e("tobsdk-net-tcp", "TCP read -1, server close conn: " + this.address + " proxy=" + this.proxyInfo + ", linkkey=" + this.linkKey);
        this.readClosed.set(true);
        if (this.listener2 != null) {
          this.listener2.markConnError(this.linkKey, (byte)1);
        }
        onError(1, null);
        return;
      }
      SystemClock.elapsedRealtime();
      // Counts raw bytes as read from the socket, before any decryption.
      this.bytesReceived += i;
      this.readBuffer.flip();
      handleData(this.readBuffer);
      return;
    }
    catch (IOException e)
    {
      Log.e("tobsdk-net-tcp", "TCP onRead exception @" + this.address + " proxy=" + this.proxyInfo + ", linkkey=" + this.linkKey, e);
      this.readClosed.set(true);
      if (this.listener2 != null) {
        this.listener2.markConnError(this.linkKey, (byte)2);
      }
      onError(2, e.getMessage());
      return;
    }
    catch (NullPointerException e)
    {
      Log.e("tobsdk-net-tcp", "TCP onRead exception @" + this.address + " proxy=" + this.proxyInfo + ", linkkey=" + this.linkKey, e);
    }
  }
  
  /**
   * Only the length is read under sendLock; send(null) takes the lock again, so if another thread
   * emptied the buffer in between, nothing is written.
   */
  @Override
  public void onWritable()
  {
    int capacity;
    synchronized (this.sendLock)
    {
      if (this.pendingSendBuffer == null) {
        return;
      }
      capacity = this.pendingSendBuffer.capacity();
    }
    Log.i("tobsdk-net-tcp", "onWrite send buffer, len:" + capacity);
    send(null);
  }
  
  /**
   * Runs once, because state 7 turns repeat calls into no-ops. With a live selector, the channel
   * is closed while holding the runner's lock; otherwise it is closed directly. Close errors are
   * only logged, and the channel, timeout and pending data are cleared either way.
   */
  @Override
  public void close()
  {
    if (this.state2 != 7)
    {
      Log.i("tobsdk-net-tcp", "TCP close channel: " + this.address + " proxy=" + this.proxyInfo + " connId= " + this.id + ", linkkey=" + this.linkKey);
      SocketChannel socketChannel = this.channel;
      if (socketChannel != null)
      {
        NioRunner runner = NioRunner.INSTANCE;
        try
        {
          if (runner.mSelector == null)
          {
            socketChannel.close();
          }
          else
          {
            // wake the selector so the channel can be closed while it is not selecting
            runner.mLock.lock();
            try
            {
              runner.mSelector.wakeup();
              runner.mSelector.keys();
              socketChannel.close();
            }
            finally
            {
              runner.mLock.unlock();
            }
          }
        }
        catch (Exception e)
        {
          Log.w("NIORunner", "close socket channel throws exception", e);
        }
        this.channel = null;
      }
      cancelTimeout();
      this.state2 = 7;
      this.pendingSendBuffer = null;
      SystemClock.elapsedRealtime();
    }
  }
  
  /**
   * One send record: wall-clock time, the header uri, the buffer's capacity in bytes, and whether
   * the data had to wait behind pending bytes or was only partly written.
   */
  public static class SendItem
  {
    public long time;
    public int uri;
    public int len;
    public boolean blocked;
    
    @Override
    public String toString()
    {
      // The uri is printed unsigned, so -1 appears as 4294967295.
      return "SendItem{time=" + this.time + ", uri=" + (this.uri & 0xFFFFFFFFL) + ", len=" + this.len + ", blocked=" + this.blocked + '}';
    }
  }
}
