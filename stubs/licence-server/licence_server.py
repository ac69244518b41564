#!/usr/bin/env python3
"""Stand-in for the IPTVBoss licence server (used by BossAuthAPI for /validate and /activate).

It refuses every request: any method on any path gets HTTP 403 with
{"valid": false, "message": "Licence refused by the stand-in licence server."}.
No licence is ever confirmed, so a program pointed at it runs as free.

Usage: python3 licence_server.py [port]      (default port 8790, bound to 127.0.0.1)
Point IPTVBoss at it with the Java system property -Diptvboss.licenceServer=http://localhost:PORT
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

REFUSAL = json.dumps({"valid": False, "message": "Licence refused by the stand-in licence server."}).encode()


class RefuseEverything(BaseHTTPRequestHandler):
    def _refuse(self):
        length = int(self.headers.get("Content-Length") or 0)
        if length:
            self.rfile.read(length)
        self.send_response(403)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(REFUSAL)))
        self.end_headers()
        self.wfile.write(REFUSAL)

    do_GET = do_POST = do_PUT = do_DELETE = do_PATCH = _refuse

    def log_message(self, fmt, *args):
        sys.stderr.write("licence stand-in: refused %s\n" % self.requestline)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8790
    HTTPServer(("127.0.0.1", port), RefuseEverything).serve_forever()
