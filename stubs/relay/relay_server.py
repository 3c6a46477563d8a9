#!/usr/bin/env python3
"""Stand-in for the relay server that RelayApi talks to (the real relay cannot be had here).

Keeps pages and push tokens in memory and renders each page's cells as a PNG of glyphs that
GlyphCodec.decodePage reads back: page margin 16, tiles 218x186 with gap 10, a dark marker at
tile+5 for a filled cell, 410 glyphs of 10 bits (most significant first) at pitch 10x8 in 20
columns inside a 10 px tile margin, each glyph 4x3 cells of 2 px from the app's catalog.json.
Files under --files DIR are served at /files/NAME (the update feed and its APK).

Usage: python3 stubs/relay/relay_server.py [--port 8787] [--files DIR]
"""
import argparse
import base64
import json
import os
import struct
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

CATALOG = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "..", "src", "main", "assets", "catalog.json")
MARGIN, TILE_W, TILE_H, GAP, TILE_MARGIN = 16, 218, 186, 10, 10
GLYPHS, COLS, BITS = 410, 20, 10

pages = {}   # tag -> {page_id: manifest}
pushes = {}  # tag -> {device_id: token}


def load_glyphs():
    with open(CATALOG, encoding="utf-8") as f:
        return ["".join(item["g"]) for item in json.load(f)["items"]]


def glyph_indices(token):
    value = int.from_bytes(token, "big") << (GLYPHS * BITS - len(token) * 8)
    return [(value >> (BITS * (GLYPHS - 1 - i))) & 0x3FF for i in range(GLYPHS)]


def render(manifest, glyphs):
    w, h = manifest["grid"]["w"], manifest["grid"]["h"]
    width = 2 * MARGIN + w * TILE_W + (w - 1) * GAP
    height = 2 * MARGIN + h * TILE_H + (h - 1) * GAP
    pix = bytearray(b"\xff" * (width * height))

    def dark(x, y, size_x, size_y):
        for yy in range(y, y + size_y):
            pix[yy * width + x:yy * width + x + size_x] = b"\x00" * size_x

    for key, token_b64 in manifest.get("cells", {}).items():
        idx = int(key)
        tx = MARGIN + (idx % w) * (TILE_W + GAP)
        ty = MARGIN + (idx // w) * (TILE_H + GAP)
        dark(tx + 3, ty + 3, 4, 4)
        for i, g in enumerate(glyph_indices(base64.b64decode(token_b64))):
            gx = tx + TILE_MARGIN + (i % COLS) * 10
            gy = ty + TILE_MARGIN + (i // COLS) * 8
            for c, bit in enumerate(glyphs[g]):
                if bit == "1":
                    dark(gx + (c % 4) * 2, gy + (c // 4) * 2, 2, 2)
    rows = b"".join(b"\x00" + bytes(pix[y * width:(y + 1) * width]) for y in range(height))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 0, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, obj=None, body=None, kind="application/json"):
        data = body if body is not None else json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        try:
            return json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        except ValueError:
            return None

    def parts(self):
        return [p for p in self.path.split("?")[0].split("/") if p]

    def do_POST(self):
        req = self.body()
        if not isinstance(req, dict) or not req.get("tag"):
            return self.reply(400, {"detail": "bad request"})
        if self.parts() == ["api", "v1", "send"]:
            manifest = req.get("manifest")
            if not isinstance(manifest, dict) or not manifest.get("page_id") or "grid" not in manifest:
                return self.reply(400, {"detail": "manifest needs page_id and grid"})
            pages.setdefault(req["tag"], {})[manifest["page_id"]] = manifest
            return self.reply(200, {"ok": True})
        if self.parts() == ["api", "v1", "push", "register"]:
            if not req.get("token") or not req.get("device_id"):
                return self.reply(400, {"detail": "token and device_id required"})
            pushes.setdefault(req["tag"], {})[req["device_id"]] = req["token"]
            print("push registered tag=%s device=%s token=%s" % (req["tag"], req["device_id"], req["token"]), flush=True)
            return self.reply(200, {"ok": True})
        self.reply(404, {"detail": "not found"})

    def do_GET(self):
        p = self.parts()
        if len(p) == 4 and p[:3] == ["api", "v1", "inbox"]:
            listed = [{"page_id": k, "manifest": m} for k, m in pages.get(p[3], {}).items()]
            return self.reply(200, {"pages": listed})
        if len(p) == 5 and p[:3] == ["api", "v1", "inbox"]:
            manifest = pages.get(p[3], {}).get(p[4])
            if manifest is None:
                return self.reply(404, {"detail": "page not found"})
            png = render(manifest, self.server.glyphs)
            return self.reply(200, {"manifest": manifest, "png_b64": base64.b64encode(png).decode()})
        if len(p) == 2 and p[0] == "files" and self.server.files:
            path = os.path.join(self.server.files, os.path.basename(p[1]))
            if os.path.isfile(path):
                with open(path, "rb") as f:
                    return self.reply(200, body=f.read(), kind="application/octet-stream")
        self.reply(404, {"detail": "not found"})

    def do_DELETE(self):
        p = self.parts()
        if len(p) == 5 and p[:3] == ["api", "v1", "inbox"] and p[4] in pages.get(p[3], {}):
            del pages[p[3]][p[4]]
            return self.reply(200, {"ok": True})
        self.reply(404, {"detail": "page not found"})


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8787)
    parser.add_argument("--files")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.glyphs = load_glyphs()
    server.files = args.files
    print("relay stand-in on http://127.0.0.1:%d" % server.server_port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
