"""Stand-in for the T-Square ad service (app.tsquare.example/imobile-api/): image and text ads by
index from stubs/data/ads.json, with their total count; touches of image ads are recorded. The ad
images (ads/<id>.png) are plain generated banners, one colour per ad; each image ad's link answers a
plain HTML page of its id and title."""
import html
import struct
import urllib.parse
import zlib
import standin

HOST = "app.tsquare.example"
API = HOST + "/imobile-api/"


def pick(kind, req):
    ads = standin.data("ads.json")[kind]
    return len(ads), ads[int(req.arg("index", "0")) % len(ads)]


def advertise_image(req):
    total, ad = pick("images", req)
    return {"total": str(total), "id": ad["id"], "image": "https://%s/ads/%s.png" % (HOST, ad["id"]),
            "link": ad["link"], "promotion": str(ad["promotion"])}


def advertise_text(req):
    total, ad = pick("texts", req)
    return {"total": str(total), "id": ad["id"], "text": ad["text"]}


def png(width, height, rgb):
    raw = (b"\0" + bytes(rgb) * width) * height
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def banner(ad):
    return lambda req: (200, "image/png", png(320, 50, bytes.fromhex(ad["colour"])))


def promotion_page(ad):
    page = ("<html><head><title>%s</title></head><body><h1>%s</h1><p>Ad %s</p></body></html>"
            % (html.escape(ad["title"]), html.escape(ad["title"]), html.escape(ad["id"])))
    return lambda req: (200, "text/html; charset=utf-8", page)


def link_route(ad):
    url = urllib.parse.urlsplit(ad["link"])
    return url.netloc + url.path


ROUTES = {API + "advertise_image.php": advertise_image, API + "advertise_text.php": advertise_text,
          API + "advertise_touch.php": lambda req: {"result": "1"}}
for ad in standin.data("ads.json")["images"]:
    ROUTES["%s/ads/%s.png" % (HOST, ad["id"])] = banner(ad)
    ROUTES[link_route(ad)] = promotion_page(ad)
