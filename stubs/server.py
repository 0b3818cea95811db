#!/usr/bin/env python3
"""Stand-in for the test server, which can't be had here.

Usage: python3 stubs/server.py PORT
Listens on 127.0.0.1:PORT and answers each POSTed JSON object with a DtuResult: one check per
field, passed when its value is not empty, and "result" true when all pass. It prints each
object it gets.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        fields = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
        print(json.dumps(fields, ensure_ascii=False), flush=True)
        checks = [{"name": name, "checkResult": bool(value)} for name, value in fields.items()]
        body = json.dumps({"result": all(c["checkResult"] for c in checks), "checkList": checks}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


server = HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
print("listening on port", server.server_port, flush=True)
server.serve_forever()
