"""An HTTPS server on this machine for the example script: echoes each GET and POST with an
x-server-signature header, and answers /slow only after five seconds.
    python3 example/https_server.py CERT.pem KEY.pem [PORT]"""
import hashlib, http.server, ssl, sys, time


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path == "/slow":
            time.sleep(5)
        length = int(self.headers.get("Content-Length") or 0)
        body = (f"{self.command} {self.path} ".encode() + self.rfile.read(length))
        self.send_response(200)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(body)))
        self.send_header("X-Server-Signature", hashlib.sha256(body).hexdigest())
        self.end_headers()
        self.wfile.write(body)

    do_POST = do_GET


context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(sys.argv[1], sys.argv[2])
server = http.server.ThreadingHTTPServer(("127.0.0.1", int(sys.argv[3]) if len(sys.argv) > 3 else 8443), Handler)
server.socket = context.wrap_socket(server.socket, server_side=True)
server.serve_forever()
