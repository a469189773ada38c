#!/usr/bin/env python3
"""Stand-in server for the outside hosts the app calls (run and tests only; not the real services).

Listens on 127.0.0.1 ports 80 (HTTP) and 443 (HTTPS). Each module beside this file that defines
ROUTES ({"host/path": handler}) serves those hosts and paths; a handler takes a Request and returns
(status, content type, body) or a dict/list sent as JSON. The TLS key and the trust store the app's
JVM reads (.standin/trust.p12, password changeit) are made at start by openssl and keytool.
Every request is recorded; GET /_standin/requests?path=P on any host lists those whose path is P,
and GET /_standin/set?name=value sets a switch in STATE (tests use it, e.g. a WAP subscription).

Usage: python3 stubs/server/standin.py [--pidfile FILE]
"""
import glob, importlib.util, json, os, ssl, subprocess, sys, threading, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
STUBS = os.path.dirname(HERE)
KEYS = os.path.join(os.path.dirname(STUBS), ".standin")
STATE = {}
REQUESTS = []
ROUTES = {}


def data(name):
    """Loads a JSON data file from stubs/data."""
    with open(os.path.join(STUBS, "data", name), encoding="utf-8") as f:
        return json.load(f)


def data_bytes(name):
    with open(os.path.join(STUBS, "data", name), "rb") as f:
        return f.read()


class Request:
    def __init__(self, host, path, query, body, headers):
        self.host, self.path, self.body, self.headers = host, path, body, headers
        self.query = {k: v[0] for k, v in query.items()}

    def arg(self, name, default=""):
        return self.query.get(name, default)


def control(req):
    if req.path == "/_standin/requests":
        return [r for r in REQUESTS if r["path"] == req.arg("path", r["path"])]
    STATE.update(req.query)
    return {"state": STATE}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def handle_any(self):
        url = urllib.parse.urlsplit(self.path)
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        query = urllib.parse.parse_qs(url.query, keep_blank_values=True)
        if self.command == "POST" and "form-urlencoded" in (self.headers.get("Content-Type") or ""):
            query.update(urllib.parse.parse_qs(body.decode("utf-8"), keep_blank_values=True))
        req = Request(host, url.path, query, body, self.headers)
        if url.path.startswith("/_standin/"):
            handler = control
        else:
            REQUESTS.append({"host": host, "path": url.path, "query": req.query})
            handler = ROUTES.get(host + url.path)
        if handler is None:
            status, ctype, out = 404, "text/plain", b"not found"
        else:
            try:
                result = handler(req)
            except Exception as e:  # a broken request answers 500, as a real server would
                result = (500, "text/plain", str(e))
            if isinstance(result, tuple):
                status, ctype, out = result
            else:
                status, ctype, out = 200, "application/json; charset=utf-8", json.dumps(result, ensure_ascii=False)
        if isinstance(out, str):
            out = out.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(out)

    do_GET = do_POST = do_HEAD = handle_any

    def log_message(self, fmt, *args):
        sys.stderr.write("standin: %s %s\n" % (self.headers.get("Host"), fmt % args))


def host_names():
    with open(os.path.join(STUBS, "hosts")) as f:
        return [l.split()[1] for l in f if l.strip() and not l.startswith("#")]


def make_keys():
    os.makedirs(KEYS, exist_ok=True)
    key, cert, trust = (os.path.join(KEYS, n) for n in ("key.pem", "cert.pem", "trust.p12"))
    san = ",".join("DNS:" + h for h in host_names())
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30",
                    "-subj", "/CN=standin", "-addext", "subjectAltName=" + san,
                    "-keyout", key, "-out", cert], check=True, capture_output=True)
    if os.path.exists(trust):
        os.remove(trust)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "standin", "-file", cert,
                    "-keystore", trust, "-storetype", "PKCS12", "-storepass", "changeit"],
                   check=True, capture_output=True)
    return cert, key


def load_routes():
    for path in sorted(glob.glob(os.path.join(HERE, "*.py"))):
        name = os.path.splitext(os.path.basename(path))[0]
        if name == "standin":
            continue
        spec = importlib.util.spec_from_file_location(name, path)
        module = importlib.util.module_from_spec(spec)
        spec.loader.exec_module(module)
        ROUTES.update(getattr(module, "ROUTES", {}))


def main():
    sys.modules["standin"] = sys.modules[__name__]
    load_routes()
    cert, key = make_keys()
    http = ThreadingHTTPServer(("127.0.0.1", 80), Handler)
    https = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    https.socket = ctx.wrap_socket(https.socket, server_side=True, do_handshake_on_connect=False)
    if "--pidfile" in sys.argv:
        with open(sys.argv[sys.argv.index("--pidfile") + 1], "w") as f:
            f.write(str(os.getpid()))
    threading.Thread(target=https.serve_forever, daemon=True).start()
    print("standin: serving %d routes on 127.0.0.1:80 and :443" % len(ROUTES), flush=True)
    http.serve_forever()


if __name__ == "__main__":
    main()
