#!/usr/bin/env python3
"""Stand-in for the module on the far end of a serial port (the device itself is not rebuilt).

Usage: python3 stubs/module.py CONFIG.json
Opens a pty in raw mode, links its path to the config's "port" and answers frames as the module
would: "ack" with "nak" and then a "report" for each key in "keys"; "info" and "query" with the
config's values of those names (no answer when the config lacks them). It prints "ready", then
each command it gets; each JSON line on its standard input is sent as a frame too.
"""
import json
import os
import pty
import re
import sys
import threading
import tty

FRAME = re.compile(rb"<STX;[0-9A-Fa-f]{4};(.*?);[0-9A-Fa-f]{4};ETX>", re.S)


def frame(data):
    """A whole frame as the app builds one: length and payload XOR in 4 hex digits each."""
    payload = json.dumps(data, ensure_ascii=False).encode()
    check = 0
    for byte in payload:
        check ^= byte
    return b"<STX;%04X;%s;%04X;ETX>" % (len(payload) + 20, payload, check)


with open(sys.argv[1], encoding="utf-8") as file:
    config = json.load(file)
master, slave = pty.openpty()
tty.setraw(slave)
if os.path.lexists(config["port"]):
    os.remove(config["port"])
os.symlink(os.ttyname(slave), config["port"])
threading.Thread(target=lambda: [os.write(master, frame(json.loads(line))) for line in sys.stdin],
                 daemon=True).start()
print("ready", flush=True)
received = b""
while True:
    received += os.read(master, 4096)
    while match := FRAME.search(received):
        received = received[match.end():]
        request = json.loads(match.group(1))
        cmd, msg_id = request["cmd"], request.get("msgId", 0)
        print(cmd, flush=True)
        if cmd == "ack":
            os.write(master, frame({"cmd": "nak", "msgId": msg_id}))
            for key in config.get("keys", []):
                os.write(master, frame({"cmd": "report", "msgId": msg_id, "keyValue": key}))
        elif cmd in ("info", "query") and cmd in config:
            os.write(master, frame({"cmd": cmd, "msgId": msg_id, "params": config[cmd]}))
