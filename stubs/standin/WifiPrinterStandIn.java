/*
 * Stand-in for a Wi-Fi receipt printer, a device that can't be had here. It listens on a loopback
 * TCP port, reads the library's frames (PrinterPacketUtil's framing), checks each frame's CRC and
 * answers each request: its type code, its model name, its status byte, or acceptance. It keeps the
 * print data it is sent so that a run can show it. answer() is the whole answering logic, so a USB
 * printer under Robolectric can answer through it too.
 */
package standin;

import com.dorvinix.printerlib.PrinterPacketUtil;
import com.dorvinix.printerlib.image.ImageCommand;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.zip.CRC32;

public class WifiPrinterStandIn {

  /** The type of buildPacket's print data frames. */
  private static final int DATA_PACKET = 0x17;

  /** Type code answered to a type request (0 to 5). */
  public volatile int typeCode = 0;
  public volatile String model = "StandIn-80";
  /** Status byte answered to a status request, as PrinterPacketUtil.parseStatus reads it. */
  public volatile int status = 0;

  private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
  private ServerSocket server;

  /** Listens on 127.0.0.1 at port (0 for any free port) and returns the port. */
  public int start(int port) throws IOException {
    server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    Thread acceptor = new Thread(() -> {
      try {
        while (true) {
          Socket client = server.accept();
          Thread connection = new Thread(() -> serve(client));
          connection.setDaemon(true);
          connection.start();
        }
      } catch (IOException closed) {
        // stop() closed the server
      }
    });
    acceptor.setDaemon(true);
    acceptor.start();
    return server.getLocalPort();
  }

  public void stop() throws IOException {
    server.close();
  }

  /** The print data received so far. */
  public synchronized byte[] printed() {
    return printed.toByteArray();
  }

  /** The answer frame to one request frame. */
  public synchronized byte[] answer(byte[] frame) {
    int len = frame.length;
    int num = frame[2] & 0xff;
    int type = frame[1] & 0xff;
    CRC32 crc = new CRC32();
    crc.update(frame, 0, len - 4);
    long sent = (frame[len - 4] & 0xffL) | (frame[len - 3] & 0xffL) << 8 | (frame[len - 2] & 0xffL) << 16 | (frame[len - 1] & 0xffL) << 24;
    byte[] content = new byte[0];
    if (crc.getValue() != sent) {
      return PrinterPacketUtil.buildPacketWithType(new byte[]{0x01, 0x01}, num, type);
    } else if (type == DATA_PACKET) {
      printed.write(frame, 5, len - 9);
    } else if (type == ImageCommand.PACKET_PRINTER_TYPE) {
      content = new byte[]{(byte) typeCode};
    } else if (type == ImageCommand.PACKET_MODEL) {
      content = model.getBytes(Charset.forName("GB2312"));
    } else if (type == ImageCommand.PACKET_STATUS) {
      content = new byte[]{(byte) status};
    }
    // Response code 0 (accepted), then the connection flags (connected), then the content.
    byte[] data = new byte[content.length + 2];
    data[1] = 0x01;
    System.arraycopy(content, 0, data, 2, content.length);
    return PrinterPacketUtil.buildPacketWithType(data, num, type);
  }

  private void serve(Socket client) {
    try (Socket s = client) {
      DataInputStream input = new DataInputStream(s.getInputStream());
      OutputStream output = s.getOutputStream();
      byte[] head = new byte[5];
      while (true) {
        input.readFully(head);
        byte[] frame = new byte[5 + ((head[3] & 0xff) | (head[4] & 0xff) << 8)];
        System.arraycopy(head, 0, frame, 0, 5);
        input.readFully(frame, 5, frame.length - 5);
        output.write(answer(frame));
      }
    } catch (IOException closed) {
      // the library closed the connection
    }
  }
}
