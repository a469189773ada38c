"""Stand-in for the RTIC traffic tile server (app.rtic-thai.info/apis/?api=tiles&zoom=&x=&y=), a
renderer, so plain: each tile is a transparent 256 px PNG with coloured traffic marks (green
flowing, orange slow, red jammed) drawn from the tile's zoom, x and y; tiles outside Thailand are
empty."""
import math, random, struct, zlib

HOST = "app.rtic-thai.info"
SIZE = 256
THAILAND = (5.46, 97.16, 20.52, 105.64)  # south, west, north, east
COLOURS = [(0, 170, 0), (255, 150, 0), (220, 0, 0)]


def tile_bounds(z, x, y):
    n = 2 ** z
    lat = lambda t: math.degrees(math.atan(math.sinh(math.pi * (1 - 2 * t / n))))
    return lat(y + 1), x / n * 360 - 180, lat(y), (x + 1) / n * 360 - 180


def png(pixels):
    raw = b"".join(b"\x00" + bytes(pixels[r * SIZE * 4:(r + 1) * SIZE * 4]) for r in range(SIZE))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", SIZE, SIZE, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def render(z, x, y):
    pixels = bytearray(SIZE * SIZE * 4)
    s, w, n, e = tile_bounds(z, x, y)
    if n < THAILAND[0] or s > THAILAND[2] or e < THAILAND[1] or w > THAILAND[3]:
        return png(pixels)
    rnd = random.Random("%d/%d/%d" % (z, x, y))
    for _ in range(rnd.randint(2, 4)):
        colour = bytes(rnd.choice(COLOURS) + (255,))
        at, start = rnd.randrange(8, SIZE - 12), rnd.randrange(0, SIZE // 2)
        end = rnd.randrange(start + 32, SIZE + 1)
        horizontal = rnd.random() < 0.5
        for width in range(4):
            for p in range(start, end):
                col, row = (p, at + width) if horizontal else (at + width, p)
                pixels[(row * SIZE + col) * 4:(row * SIZE + col) * 4 + 4] = colour
    return png(pixels)


def tiles(req):
    if req.arg("api") != "tiles":
        return 404, "text/plain", "unknown api"
    z, x, y = int(req.arg("zoom")), int(req.arg("x")), int(req.arg("y"))
    if not (0 <= x < 2 ** z and 0 <= y < 2 ** z):
        return 404, "text/plain", "no such tile"
    return 200, "image/png", render(z, x, y)


ROUTES = {HOST + "/apis/": tiles}
