"""Stand-in for the POI feeds the lists of the map screen read, from stubs/data/poi_feeds.json and
stubs/data/places.json, with a plain coloured PNG for each thumbnail or camera snapshot:
- CCTV cameras (app.cctv-service.example): Thai names as UTF-8 bytes under a content type without
  charset, as the app's parser expects;
- special events (app.traffic-service.example), in the language asked for; the switch
  special_events=none makes the feed empty (no events now);
- E85, LPG and NGV stations (app.traffic-service.example, traffic-app.example, poi.example), of
  the type asked for (any case); the switch fuel_ignore_type=1 serves every type;
- NPD parkings (app.tsquare.example), in the language asked for;
- a GeoNames-style nearby-Wikipedia service (api.geonames.example): articles in the language asked
  for within radius km of lat,lng;
- a Wongnai-style restaurant search (api.wongnai.example): restaurants within radius metres of
  lat,lng, names in the language asked for.
The switch feeds=down makes every feed answer 503 Service Unavailable, as an unreachable server
would fail the call."""
import json, math, struct, zlib
import standin

FEEDS = standin.data("poi_feeds.json")
PLACES = standin.data("places.json")
TRAFFIC_APP = "/tsquare-traffic-app/"


def png(rgb, size=16):
    raw = b"".join(b"\0" + bytes(rgb) * size for _ in range(size))
    chunk = lambda kind, body: struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    body = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))
    return 200, "image/png", body


def metres(lat1, lng1, lat2, lng2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lng2 - lng1) / 2) ** 2
    return 6371000 * 2 * math.asin(math.sqrt(a))


def local(value, lang):
    """A {"en": .., "th": ..} text in the language asked for, English for any other."""
    return value.get(lang, value["en"]) if isinstance(value, dict) else value


def image(url, rgb):
    """Serves a plain PNG at url from now on, and returns url (a feed names its images as it serves them)."""
    standin.ROUTES[url.split("://", 1)[1]] = lambda req: png(rgb)
    return url


def cctv(req):
    cameras = {c["id"]: {"name": c["name"], "name_th": c["name_th"], "list": c["list"],
                         "url": image("https://app.cctv-service.example/traffic-app/snapshot/%s.png" % c["id"], (90, 100, 120)),
                         "point": {"lat": c["lat"], "lng": c["lng"]}} for c in FEEDS["cctv"]}
    return 200, "text/html", json.dumps([cameras], ensure_ascii=False)


def events(req):
    lang = req.arg("lang")
    found = [] if standin.STATE.get("special_events") == "none" else FEEDS["events"]
    return [{"Event": [dict(e, name=local(e["name"], lang), description=local(e["description"], lang)) for e in found]}]


COLOURS = {"E85": (40, 160, 60), "LPG": (230, 140, 30), "NGV": (30, 150, 150)}


def stations(req):
    kind, lang = req.arg("type").upper(), req.arg("lang")
    found = [s for s in FEEDS["stations"] if standin.STATE.get("fuel_ignore_type") == "1" or s["type"] == kind]
    return [{"Gasoline": [dict(s, name=local(s["name"], lang), description=local(s["description"], lang),
                               thumbnail=image("https://app.traffic-service.example" + TRAFFIC_APP + "images/station_%d.png" % s["no"],
                                               COLOURS[s["type"]])) for s in found]}]


def parkings(req):
    lang = req.arg("lang")
    return [{"Parkings": [dict({k: local(v, lang) for k, v in p.items()},
                               thumbnail=image("https://app.tsquare.example" + TRAFFIC_APP + "images/parking_%d.png" % p["id"], (40, 90, 200)))
                          for p in FEEDS["parkings"]]}]


def wikipedia(req):
    lat, lng, lang = float(req.arg("lat")), float(req.arg("lng")), req.arg("lang", "en")
    radius, rows = float(req.arg("radius", "10")), int(req.arg("maxRows", "10"))
    found = []
    for w in PLACES["wikipedia"]:
        km = metres(lat, lng, w["lat"], w["lng"]) / 1000
        if w["lang"] == lang and km <= radius:
            found.append({"title": w["title"], "summary": w["summary"], "lat": w["lat"], "lng": w["lng"], "lang": lang,
                          "wikipediaUrl": w["wikipediaUrl"], "distance": "%.4f" % km,
                          "thumbnailImg": image("http://api.geonames.example/img/wikipedia/%s.png" % w["thumbnail"], (200, 200, 200))})
    return {"geonames": found[:rows]}


def restaurants(req):
    lat, lng, lang, radius = float(req.arg("lat")), float(req.arg("lng")), req.arg("lang"), float(req.arg("radius", "5000"))
    return {"restaurants": [{"name": local(r["name"], lang), "category": local(r["category"], lang), "lat": r["lat"], "lng": r["lng"],
                             "rating": r["rating"], "url": "https://www.wongnai.example/restaurants/" + r["slug"],
                             "thumbnail": image("https://api.wongnai.example/photos/%s.png" % r["slug"], (210, 40, 50))}
                            for r in PLACES["restaurants"] if metres(lat, lng, r["lat"], r["lng"]) <= radius]}


def up(feed):
    return lambda req: (503, "text/plain", "service unavailable") if standin.STATE.get("feeds") == "down" else feed(req)


ROUTES = {url: up(feed) for url, feed in {
    "app.cctv-service.example/traffic-app/getCCTV.php": cctv,
    "app.traffic-service.example" + TRAFFIC_APP + "get_special_event3.php": events,
    "app.traffic-service.example" + TRAFFIC_APP + "get_oil_station.php": stations,
    "traffic-app.example" + TRAFFIC_APP + "get_oil_station.php": stations,
    "poi.example" + TRAFFIC_APP + "get_oil_station.php": stations,
    "app.tsquare.example" + TRAFFIC_APP + "get_npd_parking.php": parkings,
    "api.geonames.example/findNearbyWikipediaJSON": wikipedia,
    "api.wongnai.example/restaurants.json": restaurants,
}.items()}
