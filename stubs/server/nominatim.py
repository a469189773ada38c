"""Stand-in for the Nominatim geocoder (nominatim.openstreetmap.org): /search matches the query
against the names of a small gazetteer of Thai places (stubs/data/gazetteer.json), /reverse gives
the nearest place to a point. The switch nominatim=down makes the search answer 503 Service
Unavailable, as an unreachable server would fail the call."""
import math
import standin

HOST = "nominatim.openstreetmap.org"


def place(p):
    return {"lat": str(p["lat"]), "lon": str(p["lon"]), "display_name": p["display_name"]}


def search(req):
    if standin.STATE.get("nominatim") == "down":
        return (503, "text/plain", "service unavailable")
    q = req.arg("q").strip().lower()
    limit = int(req.arg("limit", "10") or 10)
    found = [p for p in standin.data("gazetteer.json") if q and q in p["display_name"].lower()]
    return [place(p) for p in found[:limit]]


def reverse(req):
    lat, lon = float(req.arg("lat")), float(req.arg("lon"))
    k = math.cos(math.radians(lat))
    nearest = min(standin.data("gazetteer.json"), key=lambda p: (p["lat"] - lat) ** 2 + ((p["lon"] - lon) * k) ** 2)
    return place(nearest)


ROUTES = {HOST + "/search": search, HOST + "/reverse": reverse}
