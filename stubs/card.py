#!/usr/bin/env python3
"""Stand-in for the LED screen's Wi-Fi control card (a device), for runs and tests on this machine.

Listens on 127.0.0.1 at the given port. Each well-formed frame (head 0x78, CRC-16/Modbus over all but
the last three bytes, tail 0xA5; data length in bytes 5 and 6) is answered with one reply frame of the
same command: to Read_Version (0x12) the 157-byte device info, to every other command an empty one.
A malformed frame gets no answer. Each frame received is printed with its command, data length and data.
Given SPLIT_MS, each reply goes out in two pieces that many milliseconds apart, as over a slow link.

    python3 stubs/card.py PORT MODEL VERSION PASSWORD_TAG [SPLIT_MS]      e.g. 8899 ZH-5W 1.2.3 0xAA 200
"""
import socketserver
import sys
import time

SEND_HEAD, REPLY_HEAD, VERSION, TAIL = 0x78, 0x79, 0x01, 0xA5
READ_VERSION, SCAN_FREQUENCY = 0x12, 16


def crc16(data):
    crc = 0xFFFF
    for b in data:
        crc ^= b
        for _ in range(8):
            crc = (crc >> 1) ^ 0xA001 if crc & 1 else crc >> 1
    return crc


def frame(head, cmd, data=b""):
    body = bytes([head, VERSION, 1, 0, cmd, len(data) & 0xFF, len(data) >> 8, 0, 0, 0, 0]) + data
    crc = crc16(body)
    return body + bytes([crc & 0xFF, crc >> 8, TAIL])


def device_info(model, version, tag):
    info = bytearray(143)  # bytes 11..153 of the reply
    info[0:8] = model.encode("ascii")[:8].ljust(8, b" ")
    major, minor, patch = (int(n) for n in version.split("."))
    info[8], info[9], info[11] = major, minor, patch
    info[123 - 11] = tag
    info[131 - 11] = SCAN_FREQUENCY
    return bytes(info)


class Card(socketserver.BaseRequestHandler):
    def handle(self):
        buffer = b""
        while True:
            chunk = self.request.recv(4096)
            if not chunk:
                return
            buffer += chunk
            while buffer:
                if buffer[0] != SEND_HEAD:
                    buffer = buffer[1:]
                    continue
                if len(buffer) < 14:
                    break
                end = 14 + (buffer[5] | buffer[6] << 8)
                if len(buffer) < end:
                    break
                received, buffer = buffer[:end], buffer[end:]
                crc = crc16(received[:-3])
                if received[-3:] != bytes([crc & 0xFF, crc >> 8, TAIL]):
                    print("bad frame: " + received.hex(" "), flush=True)
                    continue
                cmd, data = received[4], received[11:-3]
                print(("cmd 0x%02X len %d data %s" % (cmd, len(data), data.hex(" "))).rstrip(), flush=True)
                reply = self.server.info if cmd == READ_VERSION else b""
                reply = frame(REPLY_HEAD, cmd, reply)
                if self.server.split_ms:
                    self.request.sendall(reply[:len(reply) // 2])
                    time.sleep(self.server.split_ms / 1000)
                    reply = reply[len(reply) // 2:]
                self.request.sendall(reply)


if __name__ == "__main__":
    port, model, version, tag = sys.argv[1:5]
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    server = socketserver.ThreadingTCPServer(("127.0.0.1", int(port)), Card)
    server.daemon_threads = True
    server.info = device_info(model, version, int(tag, 0))
    server.split_ms = int(sys.argv[5]) if len(sys.argv) > 5 else 0
    print("card %s %s listening on 127.0.0.1:%s" % (model, version, port), flush=True)
    server.serve_forever()
