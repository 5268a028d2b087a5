#!/usr/bin/env python3
"""Stand-in for the log server: takes the POSTed report, checks the Y-FENVIVAN-COM header against
the uppercase hex MD5 of the body's first line, keeps the body in the folder given (default
target/logs) and answers 200, or 403 on a bad signature. Listens on 127.0.0.1:PORT (default 8089);
the app's fixed address reaches it through the JVM's proxy setting (-Dhttp.proxyHost=127.0.0.1
-Dhttp.proxyPort=8089), since a proxied request comes here with the whole URL."""
import hashlib, http.server, os, sys, time

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
KEEP = sys.argv[2] if len(sys.argv) > 2 else 'target/logs'


class Handler(http.server.BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        first = body.split(b'\n', 1)[0]
        ok = self.headers.get('Y-FENVIVAN-COM') == hashlib.md5(first).hexdigest().upper()
        if ok:
            os.makedirs(KEEP, exist_ok=True)
            name = os.path.join(KEEP, 'report-%d.txt' % time.time_ns())
            open(name, 'wb').write(body)
            print('kept %s from %s (%d bytes): %s' % (name, self.path, len(body), first.decode()), flush=True)
        else:
            print('refused %s: bad signature' % self.path, flush=True)
        self.send_response(200 if ok else 403)
        self.end_headers()


http.server.HTTPServer(('127.0.0.1', PORT), Handler).serve_forever()
